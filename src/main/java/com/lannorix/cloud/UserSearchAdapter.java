package com.lannorix.cloud;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/** SKELETON until issue 4 lands. */
public class UserSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public void replaceAll(List<DiscuzApiClient.SearchUser> users) { throw new UnsupportedOperationException("UserSearchAdapter: issue 4"); }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) { throw new UnsupportedOperationException("UserSearchAdapter: issue 4"); }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) { throw new UnsupportedOperationException("UserSearchAdapter: issue 4"); }

    @Override
    public int getItemCount() { return 0; }
}
