/*
 * Shows forum tiles from a list the adapter owns, filling in a name, a heat line built from the
 * thread text, and an icon. The icon is chosen in order: a bundled icon when BoardLocalizer
 * returns a non-zero resource, then a bitmap already in the in-memory LRU cache, then a Glide load
 * with a gallery placeholder. Taps go to the listener from setClickListener, which is read at tap
 * time.
 */
package com.lannorix.cloud;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.collection.LruCache;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

public class ForumMiniAdapter extends RecyclerView.Adapter<ForumMiniAdapter.VH> {
    public interface OnForumClickListener { void onForumClick(ForumItem item); }
    private final List<ForumItem> items = new ArrayList<>();
    /**
     * The default LruCache sizeOf counts each entry as 1, so this holds up to 100 bitmaps keyed by
     * URL.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<>(100);
    private OnForumClickListener clickListener;

    /**
     * Copies the caller's elements in; a null list throws from addAll.
     */
    public void setItems(List<ForumItem> data) { items.clear(); items.addAll(data); notifyDataSetChanged(); }
    public void setClickListener(OnForumClickListener l) { this.clickListener = l; }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_forum_compact, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        ForumItem item = items.get(position);
        holder.name.setText(item.name);
        // String concatenation turns a null thread value into the text "null".
        holder.meta.setText(item.threads + " 热度");
        holder.itemView.setOnClickListener(v -> { if (clickListener != null) clickListener.onForumClick(item); });
        // Prefer a bundled icon for known boards over the remote one.
        int localIcon = BoardLocalizer.resolveLocalIconRes(item.name);
        // Zero means BoardLocalizer has no bundled icon for this name.
        if (localIcon != 0) {
            holder.icon.setImageResource(localIcon);
            return;
        }

        // The placeholder is set first so a recycled holder never keeps the previous row's icon
        // when this item has no URL.
        holder.icon.setImageResource(android.R.drawable.ic_menu_gallery);
        // The tag records which URL this holder was last bound to.
        holder.icon.setTag(item.iconUrl);
        if (item.iconUrl != null && !item.iconUrl.isEmpty()) {
            Bitmap cached = cache.get(item.iconUrl);
            if (cached != null) {
                holder.icon.setImageBitmap(cached);
            } else {
                // Glide ties the request to the view, and into replaces any earlier request on it;
                // DiskCacheStrategy.ALL keeps both the source and the decoded results on disk.
                Glide.with(holder.icon)
                        .load(item.iconUrl)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(android.R.drawable.ic_menu_gallery)
                    .error(android.R.drawable.ic_menu_gallery)
                    .into(holder.icon);
            }
        }
    }

    @Override
    public int getItemCount() { return items.size(); }

    static class VH extends RecyclerView.ViewHolder {
        ImageView icon; TextView name; TextView meta;
        VH(@NonNull View v) { super(v); icon=v.findViewById(R.id.forumIcon); name=v.findViewById(R.id.forumName); meta=v.findViewById(R.id.forumMeta); }
    }

}
