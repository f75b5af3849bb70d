/*
 * Feeds a RecyclerView with user search results. replaceAll swaps the whole list and forces a full
 * rebind. Each bound row shows the user's name and info text and a circular avatar that Glide
 * loads. Rows are read by position from the adapter's own list, which only replaceAll changes.
 */
package com.lannorix.cloud;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

/** The user rows of the search screen. */
public class UserSearchAdapter extends RecyclerView.Adapter<UserSearchAdapter.VH> {
    /**
     * Owned by the adapter: replaceAll copies the caller's elements in, so later changes to the
     * caller's list do not reach it.
     */
    private final List<DiscuzApiClient.SearchUser> users = new ArrayList<>();

    public void replaceAll(List<DiscuzApiClient.SearchUser> newUsers) {
        users.clear();
        users.addAll(newUsers);
        // Signals a full refresh, so every visible row rebinds with no per-item animation.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_search, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        DiscuzApiClient.SearchUser user = users.get(position);
        holder.name.setText(user.name);
        holder.info.setText(user.info);
        // Both the placeholder and the error image are the default avatar, so a row shows it while
        // loading and when the load fails.
        Glide.with(holder.avatar)
                .load(user.avatarUrl)
                .apply(new RequestOptions().circleCrop().placeholder(R.drawable.default_user_avatar).error(R.drawable.default_user_avatar))
                .into(holder.avatar);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    static class VH extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView name;
        final TextView info;

        VH(View v) {
            super(v);
            avatar = v.findViewById(R.id.avatar);
            // The row layout reuses the authorText and summaryText ids for the user's name and
            // info line.
            name = v.findViewById(R.id.authorText);
            info = v.findViewById(R.id.summaryText);
        }
    }
}
