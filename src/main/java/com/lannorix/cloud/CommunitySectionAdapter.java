/*
 * Feeds a RecyclerView whose row 0 is always an ad banner and whose later rows each show one
 * community section as a two-column grid of forums. setSections and setAd replace the shared state
 * and notify the adapter. getItemViewType picks the row kind by position, and onBindViewHolder
 * maps every later position back to a section index. Forum clicks from each inner ForumMiniAdapter
 * are forwarded to the listener from setClickListener, which is read at tap time, so setting it
 * after binding still works. The ad image is copied and wrapped so that it draws with rounded
 * corners.
 */
package com.lannorix.cloud;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class CommunitySectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface OnForumClickListener { void onForumClick(ForumItem item); }
    /**
     * Row kind codes returned by getItemViewType; they only need to differ from each other.
     */
    private static final int TYPE_AD = 0;
    private static final int TYPE_SECTION = 1;
    /**
     * Owned by the adapter: setSections copies the caller's elements in, so later changes to the
     * caller's list do not show until setSections is called again.
     */
    private final List<CommunitySection> sections = new ArrayList<>();
    /**
     * May be null, in which case forum taps do nothing.
     */
    private OnForumClickListener clickListener;
    /**
     * Null means onBindViewHolder falls back to the bundled default ad drawable.
     */
    private Drawable adDrawable;
    private View.OnClickListener adClickListener;

    /**
     * Clearing first means an empty list leaves only the ad row, while a null list throws from
     * addAll.
     */
    public void setSections(List<CommunitySection> data) { sections.clear(); sections.addAll(data); notifyDataSetChanged(); }
    public void setClickListener(OnForumClickListener l) { this.clickListener = l; }
    public void setAd(Drawable adDrawable, View.OnClickListener adClickListener) {
        this.adDrawable = adDrawable;
        this.adClickListener = adClickListener;
        // Only row 0 is rebound, because the ad always sits at position 0.
        notifyItemChanged(0);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inf = LayoutInflater.from(parent.getContext());
        // viewType comes from getItemViewType, so TYPE_AD is only created for position 0.
        if (viewType == TYPE_AD) {
            View v = inf.inflate(R.layout.item_community_ad, parent, false);
            return new AdVH(v);
        }
        View v = inf.inflate(R.layout.item_community_section, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_AD) {
            AdVH ad = (AdVH) holder;
            ad.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ad.image.setAdjustViewBounds(true);
            Drawable d = adDrawable != null ? adDrawable : ContextCompat.getDrawable(ad.image.getContext(), R.drawable.community_default_ad);
            // roundDrawable returns null when both the set and the default drawable are missing,
            // which leaves the image empty.
            ad.image.setImageDrawable(roundDrawable(ad.image, d));
            ad.itemView.setOnClickListener(adClickListener);
            return;
        }
        VH vh = (VH) holder;
        // Position 0 is the ad, so sections start at index position - 1.
        CommunitySection section = sections.get(position - 1);
        vh.title.setText(section.title);
        // A new inner adapter and layout manager are built on each bind, so nothing from the
        // section a recycled holder showed before carries over.
        ForumMiniAdapter innerAdapter = new ForumMiniAdapter();
        // The lambda reads the field when tapped rather than capturing the current listener.
        innerAdapter.setClickListener(item -> { if (clickListener != null) clickListener.onForumClick(item); });
        vh.inner.setLayoutManager(new GridLayoutManager(vh.itemView.getContext(), 2));
        vh.inner.setAdapter(innerAdapter);
        innerAdapter.setItems(section.forums);
    }

    @Override
    public int getItemCount() { return sections.size() + 1; }

    @Override
    public int getItemViewType(int position) { return position == 0 ? TYPE_AD : TYPE_SECTION; }

    /**
     * Takes a fresh copy from the ConstantState so that mutate does not change other users of the
     * same drawable; without a constant state, the original is mutated instead. Corners use a
     * radius of 10dp.
     */
    private Drawable roundDrawable(View anchor, Drawable d) {
        if (d == null) return null;
        Drawable.ConstantState cs = d.getConstantState();
        Drawable copy = cs != null ? cs.newDrawable(anchor.getResources()).mutate() : d.mutate();
        return new RoundedClipDrawable(copy, dp(anchor, 10));
    }

    private int dp(View anchor, int value) {
        float density = anchor.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel: at density 2.625, 10 * 2.625 + 0.5 = 26.75,
        // which truncates to 26.
        return (int) (value * density + 0.5f);
    }

    static class VH extends RecyclerView.ViewHolder { TextView title; RecyclerView inner; VH(@NonNull View v){super(v);title=v.findViewById(R.id.sectionTitle);inner=v.findViewById(R.id.sectionForumsRecycler);} }
    static class AdVH extends RecyclerView.ViewHolder { ImageView image; AdVH(@NonNull View v){super(v);image=v.findViewById(R.id.communityAdImage);} }

    /** Draws the wrapped drawable clipped to a rounded rectangle. */
    private static class RoundedClipDrawable extends Drawable {
        private final Drawable inner;
        private final float radius;
        /**
         * Rebuilt only in onBoundsChange, so draw can reuse it without allocating.
         */
        private final Path clipPath = new Path();
        private final RectF boundsF = new RectF();

        RoundedClipDrawable(Drawable inner, float radius) {
            this.inner = inner;
            this.radius = radius;
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            // The inner drawable fills the same rectangle that the clip path outlines.
            inner.setBounds(bounds);
            boundsF.set(bounds);
            clipPath.reset();
            clipPath.addRoundRect(boundsF, radius, radius, Path.Direction.CW);
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            // Saving and restoring to this count keeps the clip from affecting anything drawn
            // later on the same canvas.
            int save = canvas.save();
            canvas.clipPath(clipPath);
            inner.draw(canvas);
            canvas.restoreToCount(save);
        }

        @Override public void setAlpha(int alpha) { inner.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter colorFilter) { inner.setColorFilter(colorFilter); }
        /**
         * Reported as translucent because the clipped corners are left transparent.
         */
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
        /**
         * Passing the inner intrinsic size through lets adjustViewBounds size the ad view from the
         * real image.
         */
        @Override public int getIntrinsicWidth() { return inner.getIntrinsicWidth(); }
        @Override public int getIntrinsicHeight() { return inner.getIntrinsicHeight(); }
    }
}
