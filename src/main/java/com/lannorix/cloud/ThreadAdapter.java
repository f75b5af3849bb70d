/*
 * Shows a forum thread list in a RecyclerView. Position 0 holds an optional header row, which is a
 * board header or a home header depending on BoardHeaderData.homeHeader. Thread rows follow in a
 * native card layout or a "butter" card layout, and a loading footer can follow them. An adapter
 * position is always headerCount() plus an index into items, and every notify call converts
 * through headerCount(). Partial updates arrive by tid, replace immutable ThreadItem copies, and
 * are remembered in maps that replaceAll/appendAll apply again. Covers load through an
 * entry-counted LRU, ImageDiskCache and a four-thread pool, falling back to Glide. Favorite cards
 * swipe to reveal a delete button, driven by openFavoriteId and deletingFavoriteId.
 */
package com.lannorix.cloud;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LruCache;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public class ThreadAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types returned by getItemViewType. TYPE_THREAD and TYPE_BUTTER_THREAD are both item
     * rows, and butterCardMode switches every item row between them at once.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_THREAD = 1;
    private static final int TYPE_LOADING = 2;
    private static final int TYPE_HOME_HEADER = 3;
    private static final int TYPE_BUTTER_THREAD = 4;

    /**
     * Called when a thread should open: from a native row tap, a swipeable favorite tap, a butter
     * card tap or a fixed header row tap.
     */
    public interface OnThreadClickListener {
        void onThreadClick(ThreadItem item);
    }

    /**
     * Receives the holder's binding adapter position read at click time, so the position is still
     * correct after rows were inserted or removed since the bind.
     */
    public interface OnFavoriteDeleteClickListener {
        void onFavoriteDeleteClick(int adapterPosition, ThreadItem item);
    }

    /**
     * Holds only the thread rows; the header and footer rows are not stored here. Entries are
     * never mutated, only replaced by new ThreadItem copies, so rows already handed to listeners
     * keep their old values.
     */
    private final List<ThreadItem> items = new ArrayList<>();
    /**
     * The androidx LruCache counts entries by default, so this keeps up to 120 cover bitmaps of
     * any size, keyed by normalized cover URL. It is read and written from both the UI thread and
     * the image workers.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<>(120);
    /**
     * Runs cover downloads and background refreshes. Each task reads the login cookie itself, so a
     * cookie saved after binding is still picked up.
     */
    private final ExecutorService imageExecutor =
            Executors.newFixedThreadPool(4);

    /**
     * Preference file and key from which each cover task reads the cookie sent with image
     * requests.
     */
    private static final String PREFS_NAME = "dz34_login";
    private static final String KEY_COOKIE = "cookie";
    private static final String SITE_REFERER = ForumEndpoints.forum();
    /**
     * Computed once when the class loads, so every avatar URL in one process shares the same ts
     * value. Glide caches each avatar once per process, and a new process fetches fresh avatars.
     */
    private static final String AVATAR_CACHE_BUSTER = String.valueOf(System.currentTimeMillis());

    private OnThreadClickListener clickListener;
    private OnFavoriteDeleteClickListener favoriteDeleteClickListener;
    private BoardHeaderData boardHeaderData;
    /**
     * Width of the revealed delete area. An open card is translated left by exactly this much, and
     * a swipe past 45% of it snaps open.
     */
    private static final int FAVORITE_DELETE_WIDTH_DP = 104;
    /**
     * favoriteId of the one card whose delete button is revealed; "" means no card is open. Only
     * one card can be open at a time.
     */
    private String openFavoriteId = "";
    /**
     * favoriteId whose deletion is running. That row shows a disabled "删除中..." button, stays
     * shifted open, and loses its swipe listener.
     */
    private String deletingFavoriteId = "";

    /**
     * When false, bindCoverImages shows no covers at all.
     */
    private boolean showCoverImages = true;
    /**
     * When true, rows whose tid is not in priorityCoverTids show only memory or disk hits and
     * start no network load.
     */
    private boolean deferCoverImages = false;
    private boolean butterCardMode = false;
    private boolean showLoadingFooter = false;
    /**
     * Trimmed tids whose covers may load from the network while deferCoverImages is on.
     */
    private final Set<String> priorityCoverTids = new HashSet<>();
    /**
     * Last non-zero reply and view counts per trimmed tid, applied again to items that arrive
     * through replaceAll or appendAll.
     */
    private final Map<String, ThreadStats> statsMemory = new HashMap<>();
    /**
     * Normalized author roles keyed by "uid:<id>" and by "name:<name>", so a role learned from one
     * row also reaches other rows by the same author.
     */
    private final Map<String, String> authorRoleMemory = new HashMap<>();
    /**
     * Non-attachment cover URLs whose worker download returned no bitmap; a later successful
     * download removes the entry. Workers write it, so it is a concurrent map.
     */
    private final Map<String, Boolean> failedCoverUrls = new ConcurrentHashMap<>();
    /**
     * URLs with a worker download in flight. A second row binding the same URL waits in
     * viewsAwaitingCover instead of starting another download.
     */
    private final Set<String> loadingCoverUrls =
            Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Views bound to a URL while its load was already running. Used on the UI thread only.
     */
    private final Set<ImageView> viewsAwaitingCover = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Immutable data for the header row. homeHeader picks between the board layout and the home
     * layout. fixedThreads is the one mutable part and is changed in place by
     * setBoardFixedThreads.
     */
    public static class BoardHeaderData {
        public final String name;
        public final String stats;
        public final String iconUrl;
        public final View.OnClickListener backClickListener;
        public final int selectedTab;
        public final View.OnClickListener allClickListener;
        public final View.OnClickListener latestClickListener;
        public final View.OnClickListener hotClickListener;
        public final String tabAllText;
        public final String tabLatestText;
        public final String tabHotText;
        public final boolean homeHeader;
        public final String homeTodayPosts;
        public final String homeMembers;
        public final String homeLatencyText;
        public final Drawable homeAdDrawable;
        public final View.OnClickListener homeAdClickListener;
        public final View.OnClickListener latencyClickListener;
        public final List<ThreadItem> fixedThreads = new ArrayList<>();

        /**
         * Nulls become defaults here: name "板块", a zero stats line, empty tab labels, "0" counts
         * and "社区 --ms" latency. The binders can then call setText without null checks. Listeners
         * and the drawable stay nullable.
         */
        private BoardHeaderData(String name,
                                String stats,
                                String iconUrl,
                                List<ThreadItem> fixedThreads,
                                View.OnClickListener backClickListener,
                                int selectedTab,
                                View.OnClickListener allClickListener,
                                View.OnClickListener latestClickListener,
                                View.OnClickListener hotClickListener,
                                String tabAllText,
                                String tabLatestText,
                                String tabHotText,
                                boolean homeHeader,
                                String homeTodayPosts,
                                String homeMembers,
                                String homeLatencyText,
                                Drawable homeAdDrawable,
                                View.OnClickListener homeAdClickListener,
                                View.OnClickListener latencyClickListener) {
            this.name = name == null ? "板块" : name;
            this.stats = stats == null ? "今日签到 0 人  帖子 0" : stats;
            this.iconUrl = iconUrl == null ? "" : iconUrl;
            // Copies the caller's list, so later changes to that list never reach the header; a
            // null list leaves it empty.
            if (fixedThreads != null) this.fixedThreads.addAll(fixedThreads);
            this.backClickListener = backClickListener;
            this.selectedTab = selectedTab;
            this.allClickListener = allClickListener;
            this.latestClickListener = latestClickListener;
            this.hotClickListener = hotClickListener;
            this.tabAllText = tabAllText == null ? "" : tabAllText;
            this.tabLatestText = tabLatestText == null ? "" : tabLatestText;
            this.tabHotText = tabHotText == null ? "" : tabHotText;
            this.homeHeader = homeHeader;
            this.homeTodayPosts = homeTodayPosts == null ? "0" : homeTodayPosts;
            this.homeMembers = homeMembers == null ? "0" : homeMembers;
            this.homeLatencyText = homeLatencyText == null ? "社区 --ms" : homeLatencyText;
            this.homeAdDrawable = homeAdDrawable;
            this.homeAdClickListener = homeAdClickListener;
            this.latencyClickListener = latencyClickListener;
        }

        /**
         * Board header with tab 0 selected and no tab listeners. It gets the default tab labels
         * through the next constructor.
         */
        public BoardHeaderData(String name,
                               String stats,
                               String iconUrl,
                               List<ThreadItem> fixedThreads,
                               View.OnClickListener backClickListener) {
            this(name, stats, iconUrl, fixedThreads, backClickListener, 0, null, null, null);
        }

        public BoardHeaderData(String name,
                               String stats,
                               String iconUrl,
                               List<ThreadItem> fixedThreads,
                               View.OnClickListener backClickListener,
                               int selectedTab,
                               View.OnClickListener allClickListener,
                               View.OnClickListener latestClickListener,
                               View.OnClickListener hotClickListener) {
            // Default labels for the all, latest and hot tabs. The non-empty hot label keeps the
            // hot tab visible.
            this(name, stats, iconUrl, fixedThreads, backClickListener, selectedTab,
                    allClickListener, latestClickListener, hotClickListener,
                    "全部", "最新", "热门");
        }

        public BoardHeaderData(String name,
                               String stats,
                               String iconUrl,
                               List<ThreadItem> fixedThreads,
                               View.OnClickListener backClickListener,
                               int selectedTab,
                               View.OnClickListener allClickListener,
                               View.OnClickListener latestClickListener,
                               View.OnClickListener hotClickListener,
                               String tabAllText,
                               String tabLatestText,
                               String tabHotText) {
            // Always a board header: homeHeader is false and the home-only fields get placeholder
            // values.
            this(name, stats, iconUrl, fixedThreads, backClickListener, selectedTab,
                    allClickListener, latestClickListener, hotClickListener,
                    tabAllText, tabLatestText, tabHotText, false, "", "", "社区 --ms",
                    null, null, null);
        }

        /**
         * Builds the home header. The hot label is "" and its listener is null, so bindHomeHeader
         * hides the hot tab and only the first two tabs ("公告", "最新主题") remain. There are no fixed
         * threads.
         */
        public static BoardHeaderData home(String todayPosts,
                                           String members,
                                           String latencyText,
                                           Drawable homeAdDrawable,
                                           View.OnClickListener homeAdClickListener,
                                           View.OnClickListener latencyClickListener,
                                           int selectedTab,
                                           View.OnClickListener allClickListener,
                                           View.OnClickListener latestClickListener) {
            return new BoardHeaderData("论坛首页", "", "", null, null, selectedTab,
                    allClickListener, latestClickListener, null, "公告", "最新主题", "",
                    true, todayPosts, members, latencyText, homeAdDrawable,
                    homeAdClickListener, latencyClickListener);
        }
    }

    /**
     * Remembered counts for one tid, both stored as normalized digit strings.
     */
    private static class ThreadStats {
        final String replies;
        final String views;

        ThreadStats(String replies, String views) {
            this.replies = replies;
            this.views = views;
        }
    }

    public void setOnThreadClickListener(OnThreadClickListener listener) {
        clickListener = listener;
    }

    public void setOnFavoriteDeleteClickListener(OnFavoriteDeleteClickListener listener) {
        favoriteDeleteClickListener = listener;
    }

    /**
     * Does nothing if this card is already open. Otherwise it rebinds the previously open row,
     * which slides closed, and the new row, which renders open. A null or empty id closes the open
     * card, because notifyFavoriteChanged ignores empty ids.
     */
    public void openFavoriteActions(String favoriteId) {
        if (favoriteId == null) favoriteId = "";
        if (TextUtils.equals(openFavoriteId, favoriteId)) return;
        String oldId = openFavoriteId;
        openFavoriteId = favoriteId;
        notifyFavoriteChanged(oldId);
        notifyFavoriteChanged(openFavoriteId);
    }

    /**
     * Clears the open id and rebinds only the row that was open.
     */
    public void closeFavoriteActions() {
        if (TextUtils.isEmpty(openFavoriteId)) return;
        String oldId = openFavoriteId;
        openFavoriteId = "";
        notifyFavoriteChanged(oldId);
    }

    /**
     * There is no equality check here, so it always rebinds the old and the new row. A null id
     * clears the deleting state.
     */
    public void setDeletingFavoriteId(String favoriteId) {
        String oldId = deletingFavoriteId;
        deletingFavoriteId = favoriteId == null ? "" : favoriteId;
        notifyFavoriteChanged(oldId);
        notifyFavoriteChanged(deletingFavoriteId);
    }

    /**
     * An empty id never counts as deleting, so items without a favoriteId never match the ""
     * default.
     */
    public boolean isDeletingFavorite(String favoriteId) {
        return !TextUtils.isEmpty(favoriteId) && TextUtils.equals(favoriteId, deletingFavoriteId);
    }

    /**
     * Turns a favoriteId into an adapter position by linear search and rebinds that row. Ids no
     * longer in items, such as a removed row, are ignored.
     */
    private void notifyFavoriteChanged(String favoriteId) {
        if (TextUtils.isEmpty(favoriteId)) return;
        int position = findFavoriteIndex(favoriteId);
        if (position >= 0) notifyItemChanged(headerCount() + position);
    }

    /**
     * Returns the first matching index, skipping null items, or -1 when none matches.
     */
    private int findFavoriteIndex(String favoriteId) {
        if (TextUtils.isEmpty(favoriteId)) return -1;
        for (int i = 0; i < items.size(); i++) {
            ThreadItem item = items.get(i);
            if (item != null && TextUtils.equals(favoriteId, item.favoriteId)) return i;
        }
        return -1;
    }

    /**
     * Always rebinds every row, even when the value did not change.
     */
    public void setShowCoverImages(boolean show) {
        showCoverImages = show;
        notifyDataSetChanged();
    }

    /**
     * Switches the view type of every item row, so a full data set change is needed to recreate
     * the holders in the other layout.
     */
    public void setButterCardMode(boolean enabled) {
        if (butterCardMode == enabled) return;
        butterCardMode = enabled;
        notifyDataSetChanged();
    }

    /**
     * Turning deferral on does not rebind, so rows already showing covers keep them and only later
     * binds defer. Turning it off rebinds everything, so deferred rows start loading.
     */
    public void setDeferCoverImages(boolean enabled) {
        if (deferCoverImages == enabled) return;
        deferCoverImages = enabled;
        if (!enabled) notifyDataSetChanged();
    }

    /**
     * Only tids that newly became priority cause rebinds, since removing a priority affects future
     * binds only. For example, a current set {1,2} and a new set {2,3} give added {3}, and only
     * the row with tid 3 is rebound.
     */
    public void setPriorityCoverTids(Set<String> tids) {
        Set<String> next = new HashSet<>();
        if (tids != null) {
            for (String tid : tids) {
                if (!TextUtils.isEmpty(tid)) next.add(tid.trim());
            }
        }
        if (priorityCoverTids.equals(next)) return;

        Set<String> added = new HashSet<>(next);
        added.removeAll(priorityCoverTids);
        priorityCoverTids.clear();
        priorityCoverTids.addAll(next);
        if (added.isEmpty()) return;

        for (int i = 0; i < items.size(); i++) {
            ThreadItem item = items.get(i);
            String tid = item != null && item.tid != null ? item.tid.trim() : "";
            if (added.contains(tid)) notifyItemChanged(headerCount() + i);
        }
    }

    /**
     * The position is computed before the flag changes. The footer always sits right after the
     * last item, so the same index serves for both insert and remove.
     */
    public void setLoadingFooter(boolean loadingFooter) {
        if (showLoadingFooter == loadingFooter) return;
        int position = headerCount() + items.size();
        showLoadingFooter = loadingFooter;
        if (loadingFooter) {
            notifyItemInserted(position);
        } else {
            notifyItemRemoved(position);
        }
    }

    /**
     * Replacing one header with another changes only row 0. Adding or removing a header shifts
     * every position by one, so those cases notify a full change.
     */
    public void setBoardHeader(BoardHeaderData data) {
        boolean hadHeader = boardHeaderData != null;
        boardHeaderData = data;
        if (hadHeader && data != null) {
            notifyItemChanged(0);
        } else {
            notifyDataSetChanged();
        }
    }

    public void clearBoardHeader() {
        if (boardHeaderData == null) return;
        boardHeaderData = null;
        notifyDataSetChanged();
    }

    /**
     * Mutates the current header's list in place and rebinds row 0; without a header it does
     * nothing.
     */
    public void setBoardFixedThreads(List<ThreadItem> fixedThreads) {
        if (boardHeaderData == null) return;
        boardHeaderData.fixedThreads.clear();
        if (fixedThreads != null) boardHeaderData.fixedThreads.addAll(fixedThreads);
        notifyItemChanged(0);
    }

    /**
     * Remembered stats and roles are applied before notifying, so the first bind already shows
     * them. newItems must not be null.
     */
    public void replaceAll(List<ThreadItem> newItems) {
        items.clear();
        items.addAll(newItems);
        applyRememberedStats();
        applyRememberedAuthorRoles();
        notifyDataSetChanged();
    }

    /**
     * Applies the remembered data again across all items, old and new, then rebinds everything.
     */
    public void appendAll(List<ThreadItem> moreItems) {
        items.addAll(moreItems);
        applyRememberedStats();
        applyRememberedAuthorRoles();
        notifyDataSetChanged();
    }

    public int getThreadItemCount() {
        return items.size();
    }

    /**
     * Copies the list; the ThreadItem objects themselves are shared.
     */
    public List<ThreadItem> getItemsSnapshot() {
        return new ArrayList<>(items);
    }

    /**
     * Returns null for the header, the footer and any position outside the items.
     */
    public ThreadItem getThreadItemAtAdapterPosition(int position) {
        int itemIndex = position - headerCount();
        if (itemIndex < 0 || itemIndex >= items.size()) return null;
        return items.get(itemIndex);
    }

    /**
     * Positions outside the thread rows are ignored, so the header and footer cannot be removed
     * here.
     */
    public void removeThreadItemAtAdapterPosition(int position) {
        int itemIndex = position - headerCount();
        if (itemIndex < 0 || itemIndex >= items.size()) return;
        items.remove(itemIndex);
        notifyItemRemoved(position);
    }

    /**
     * Clamps the target into the item range. For example, with a header present, position 0 gives
     * index 0, and the item appears at adapter position 1, below the header. A null item is
     * ignored.
     */
    public void insertThreadItemAtAdapterPosition(int position, ThreadItem item) {
        if (item == null) return;
        int itemIndex = position - headerCount();
        if (itemIndex < 0) itemIndex = 0;
        if (itemIndex > items.size()) itemIndex = items.size();
        items.add(itemIndex, item);
        notifyItemInserted(headerCount() + itemIndex);
    }

    /**
     * Forgets stats and roles only. Items already in the list keep the values applied to them.
     */
    public void clearRememberedStats() {
        statsMemory.clear();
        authorRoleMemory.clear();
    }

    /**
     * Each updatePreview overload fills its missing arguments with "", which means "keep the
     * current value", and they end at the full version with imageUrls null.
     */
    public void updatePreview(String tid, String summary, String imageUrl) {
        updatePreview(tid, summary, imageUrl, "");
    }

    public void updatePreview(String tid, String summary, String imageUrl, String dateline) {
        updatePreview(tid, summary, imageUrl, dateline, "", "");
    }

    public void updatePreview(String tid,
                              String summary,
                              String imageUrl,
                              String dateline,
                              String author,
                              String authorId) {
        updatePreview(tid, summary, imageUrl, dateline, author, authorId, "", "");
    }

    public void updatePreview(String tid,
                              String summary,
                              String imageUrl,
                              String dateline,
                              String author,
                              String authorId,
                              String replies,
                              String views) {
        updatePreview(tid, summary, imageUrl, dateline, author, authorId, replies, views, "");
    }

    public void updatePreview(String tid,
                              String summary,
                              String imageUrl,
                              String dateline,
                              String author,
                              String authorId,
                              String replies,
                              String views,
                              String likes) {
        // An empty authorRole is inserted before replies here, so without force the remembered or
        // current role is kept.
        updatePreview(tid, summary, imageUrl, dateline, author, authorId, "", replies, views, likes);
    }

    public void updatePreview(String tid,
                              String summary,
                              String imageUrl,
                              String dateline,
                              String author,
                              String authorId,
                              String authorRole,
                              String replies,
                              String views,
                              String likes) {
        updatePreview(tid, summary, imageUrl, dateline, author, authorId, authorRole,
                replies, views, likes, false);
    }

    public void updatePreview(String tid,
                              String summary,
                              String imageUrl,
                              String dateline,
                              String author,
                              String authorId,
                              String authorRole,
                              String replies,
                              String views,
                              String likes,
                              boolean forceAuthorRole) {
        // A null imageUrls list keeps the item's current image list.
        updatePreview(tid, summary, imageUrl, null, dateline, author, authorId,
                authorRole, replies, views, likes, forceAuthorRole);
    }

    /**
     * Merges fresh data into the first item whose trimmed tid matches. Empty strings keep old
     * values. Author name and id change only together and only when both are known. Counts go
     * through statValue, so "0" or non-numeric text keeps the old count. When nothing differs, no
     * rebind happens, but a known role still spreads to other rows by the same author.
     */
    public void updatePreview(String tid,
                              String summary,
                              String imageUrl,
                              List<String> imageUrls,
                              String dateline,
                              String author,
                              String authorId,
                              String authorRole,
                              String replies,
                              String views,
                              String likes,
                              boolean forceAuthorRole) {
        if (tid == null || tid.trim().isEmpty()) return;
        String targetTid = tid.trim();
        for (int i = 0; i < items.size(); i++) {
            ThreadItem item = items.get(i);
            // A null tid is treated as "", which never equals the trimmed non-empty target.
            String itemTid = item.tid == null ? "" : item.tid.trim();
            if (!targetTid.equals(itemTid)) continue;

            // Stats are remembered even when this row ends up unchanged, and only when at least
            // one count is non-zero.
            rememberStats(targetTid, replies, views);
            String nextSummary = !TextUtils.isEmpty(summary) ? summary : item.summary;
            String nextImageUrl = !TextUtils.isEmpty(imageUrl) ? imageUrl : item.imageUrl;
            List<String> nextImageUrls = imageUrls != null && !imageUrls.isEmpty() ? imageUrls : item.imageUrls;
            String nextDateline = !TextUtils.isEmpty(dateline) ? dateline : item.dateline;
            // Name and id are swapped as a pair. For example, author "张三" with authorId "0" counts
            // as unknown, so the row keeps both its old name and its old id.
            String nextAuthor = isUnknownAuthor(author, authorId) ? item.author : author;
            String nextAuthorId = isUnknownAuthor(author, authorId) ? item.authorId : authorId;
            // Besides choosing the role, this may write to or clear authorRoleMemory for this
            // author.
            String nextAuthorRole = resolveNextAuthorRole(nextAuthorId, nextAuthor, authorRole, item.authorRole, forceAuthorRole);
            // For example, "1,234" becomes "1234", while "0", "" or "abc" keep the item's current
            // count.
            String nextReplies = statValue(replies, item.replies);
            String nextViews = statValue(views, item.views);
            String nextLikes = statValue(likes, item.likes);
            // The avatar is rebuilt from the resulting author id. An empty id or "0" keeps the
            // stored avatarUrl.
            String nextAvatarUrl = !TextUtils.isEmpty(nextAuthorId) && !"0".equals(nextAuthorId)
                    ? ForumEndpoints.avatar(nextAuthorId, "middle")
                    : item.avatarUrl;

            // Every field is compared, with image lists compared by Objects.equals, which is
            // element-wise list equality. A full match skips the rebind.
            if (TextUtils.equals(nextSummary, item.summary)
                    && TextUtils.equals(nextImageUrl, item.imageUrl)
                    && Objects.equals(nextImageUrls, item.imageUrls)
                    && TextUtils.equals(nextDateline, item.dateline)
                    && TextUtils.equals(nextAuthor, item.author)
                    && TextUtils.equals(nextAuthorId, item.authorId)
                    && TextUtils.equals(nextAuthorRole, item.authorRole)
                    && TextUtils.equals(nextReplies, item.replies)
                    && TextUtils.equals(nextViews, item.views)
                    && TextUtils.equals(nextLikes, item.likes)) {
                // This row already holds these values, but other rows by the same author may not,
                // so a known role, or a forced empty one, is still spread to them.
                if (forceAuthorRole || !TextUtils.isEmpty(nextAuthorRole)) {
                    applyAuthorRoleToVisibleAuthor(nextAuthorId, nextAuthor, nextAuthorRole, forceAuthorRole, i);
                }
                return;
            }

            // tid, subject, favoriteId and auditing always come from the old item; the other
            // fields come from the merge above.
            items.set(i, new ThreadItem(item.tid, item.subject, nextSummary, nextImageUrl,
                    nextImageUrls, nextAuthor, nextAuthorId, nextAuthorRole, nextAvatarUrl,
                    nextReplies, nextViews, nextLikes, nextDateline, item.favoriteId, item.auditing));
            notifyItemChanged(headerCount() + i);
            applyAuthorRoleToVisibleAuthor(nextAuthorId, nextAuthor, nextAuthorRole, forceAuthorRole, i);
            return;
        }
    }

    /**
     * Only the counts can change. The empty author counts as unknown, so the author is kept, and
     * the empty role is not forced, so the role stays remembered or current.
     */
    public void updateStats(String tid, String replies, String views) {
        updatePreview(tid, "", "", "", "", "", replies, views);
    }

    /**
     * Unlike updatePreview, the likes value is normalized and written directly. For example, "abc"
     * or "0" replaces "12" with "0". Likes are not remembered, and tids with no match are ignored.
     */
    public void updateLikes(String tid, String likes) {
        if (tid == null || tid.trim().isEmpty()) return;
        String targetTid = tid.trim();
        String nextLikes = normalizeCount(likes);
        for (int i = 0; i < items.size(); i++) {
            ThreadItem item = items.get(i);
            String itemTid = item.tid == null ? "" : item.tid.trim();
            if (!targetTid.equals(itemTid)) continue;
            if (TextUtils.equals(nextLikes, item.likes)) return;
            items.set(i, new ThreadItem(item.tid, item.subject, item.summary, item.imageUrl, item.imageUrls,
                    item.author, item.authorId, item.authorRole, item.avatarUrl, item.replies,
                    item.views, nextLikes, item.dateline, item.favoriteId, item.auditing));
            notifyItemChanged(headerCount() + i);
            return;
        }
    }

    /**
     * Overlays statsMemory on the items without notifying; the caller notifies. statValue keeps
     * the item's own count where the remembered one is "0". For example, remembered replies "5"
     * and views "0" on an item with 3 and 40 give 5 and 40.
     */
    private void applyRememberedStats() {
        for (int i = 0; i < items.size(); i++) {
            ThreadItem item = items.get(i);
            if (item == null || TextUtils.isEmpty(item.tid)) continue;
            ThreadStats stats = statsMemory.get(item.tid.trim());
            if (stats == null) continue;

            String replies = statValue(stats.replies, item.replies);
            String views = statValue(stats.views, item.views);
            if (!TextUtils.equals(replies, item.replies) || !TextUtils.equals(views, item.views)) {
                items.set(i, new ThreadItem(item.tid, item.subject, item.summary, item.imageUrl, item.imageUrls,
                        item.author, item.authorId, item.authorRole, item.avatarUrl, replies, views,
                        item.likes, item.dateline, item.favoriteId, item.auditing));
            }
        }
    }

    /**
     * A remembered role replaces an item's role when the normalized forms differ. Items with no
     * remembered role keep their own. No notify happens here.
     */
    private void applyRememberedAuthorRoles() {
        for (int i = 0; i < items.size(); i++) {
            ThreadItem item = items.get(i);
            if (item == null) continue;
            String remembered = rememberedAuthorRole(item.authorId, item.author);
            // The comparison is on normalized forms, so an item holding "admin" with a remembered
            // "管理员" is left as it is.
            if (TextUtils.isEmpty(remembered) || TextUtils.equals(remembered, normalizeAuthorRole(item.authorRole))) {
                continue;
            }
            items.set(i, withAuthorRole(item, remembered));
        }
    }

    /**
     * Gives this role to every other row whose author matches by uid or, failing that, by name,
     * and rebinds each changed row. An empty role clears other rows' roles only when forced.
     */
    private void applyAuthorRoleToVisibleAuthor(String authorId,
                                                String author,
                                                String authorRole,
                                                boolean forceAuthorRole,
                                                int skipIndex) {
        String role = normalizeAuthorRole(authorRole);
        for (int i = 0; i < items.size(); i++) {
            if (i == skipIndex) continue;
            ThreadItem item = items.get(i);
            if (item == null || !sameAuthor(item.authorId, item.author, authorId, author)) continue;
            if (TextUtils.equals(normalizeAuthorRole(item.authorRole), role)) continue;
            if (TextUtils.isEmpty(role) && !forceAuthorRole) continue;
            items.set(i, withAuthorRole(item, role));
            notifyItemChanged(headerCount() + i);
        }
    }

    /**
     * Resolution order: a forced role is stored and used even when empty. A non-empty incoming
     * role is stored and used. Otherwise the remembered role is used, then the current item role.
     * For example, incoming "" that is not forced, with memory "uid:7" = "版主", gives "版主".
     */
    private String resolveNextAuthorRole(String nextAuthorId,
                                         String nextAuthor,
                                         String incomingRole,
                                         String fallbackRole,
                                         boolean forceAuthorRole) {
        String role = normalizeAuthorRole(incomingRole);
        if (forceAuthorRole) {
            // A forced empty role removes both memory keys for this author, so later lists stop
            // getting the old role.
            rememberAuthorRole(nextAuthorId, nextAuthor, role);
            return role;
        }
        if (!TextUtils.isEmpty(role)) {
            rememberAuthorRole(nextAuthorId, nextAuthor, role);
            return role;
        }
        String remembered = rememberedAuthorRole(nextAuthorId, nextAuthor);
        if (!TextUtils.isEmpty(remembered)) return remembered;
        return normalizeAuthorRole(fallbackRole);
    }

    /**
     * Writes the role under both the uid key and the name key, so later lookups by either one find
     * it; an empty role deletes both keys.
     */
    private void rememberAuthorRole(String authorId, String author, String authorRole) {
        String role = normalizeAuthorRole(authorRole);
        String uidKey = authorUidKey(authorId);
        String nameKey = authorNameKey(author);
        if (TextUtils.isEmpty(role)) {
            if (!TextUtils.isEmpty(uidKey)) authorRoleMemory.remove(uidKey);
            if (!TextUtils.isEmpty(nameKey)) authorRoleMemory.remove(nameKey);
            return;
        }
        if (!TextUtils.isEmpty(uidKey)) authorRoleMemory.put(uidKey, role);
        if (!TextUtils.isEmpty(nameKey)) authorRoleMemory.put(nameKey, role);
    }

    /**
     * The uid key wins when it has a role. The name lookup may return null, which callers treat as
     * empty through TextUtils.isEmpty.
     */
    private String rememberedAuthorRole(String authorId, String author) {
        String uidKey = authorUidKey(authorId);
        if (!TextUtils.isEmpty(uidKey)) {
            String role = authorRoleMemory.get(uidKey);
            if (!TextUtils.isEmpty(role)) return role;
        }
        String nameKey = authorNameKey(author);
        return TextUtils.isEmpty(nameKey) ? "" : authorRoleMemory.get(nameKey);
    }

    /**
     * Authors match when their uid keys are equal. Otherwise they match when their name keys are
     * equal, even if their uids differ. Blank or "0" ids and blank or "未知" names never match.
     */
    private boolean sameAuthor(String leftAuthorId, String leftAuthor, String rightAuthorId, String rightAuthor) {
        String leftUid = authorUidKey(leftAuthorId);
        String rightUid = authorUidKey(rightAuthorId);
        if (!TextUtils.isEmpty(leftUid) && leftUid.equals(rightUid)) return true;

        String leftName = authorNameKey(leftAuthor);
        String rightName = authorNameKey(rightAuthor);
        return !TextUtils.isEmpty(leftName) && leftName.equals(rightName);
    }

    /**
     * For example, " 42 " gives "uid:42", while "", null and "0" give "", meaning no usable uid.
     */
    private String authorUidKey(String authorId) {
        String safe = authorId == null ? "" : authorId.trim();
        return (safe.isEmpty() || "0".equals(safe)) ? "" : "uid:" + safe;
    }

    /**
     * A blank name and "未知" give "", so unknown authors are never keyed by name.
     */
    private String authorNameKey(String author) {
        String safe = author == null ? "" : author.trim();
        return (safe.isEmpty() || "未知".equals(safe)) ? "" : "name:" + safe;
    }

    /**
     * Copies the item with only the role changed, stored in normalized form.
     */
    private ThreadItem withAuthorRole(ThreadItem item, String authorRole) {
        return new ThreadItem(item.tid, item.subject, item.summary, item.imageUrl, item.imageUrls,
                item.author, item.authorId, normalizeAuthorRole(authorRole), item.avatarUrl,
                item.replies, item.views, item.likes, item.dateline, item.favoriteId, item.auditing);
    }

    /**
     * If both counts normalize to "0", any earlier memory for this tid is left untouched instead
     * of being overwritten.
     */
    private void rememberStats(String tid, String replies, String views) {
        String safeReplies = normalizeCount(replies);
        String safeViews = normalizeCount(views);
        if (!"0".equals(safeReplies) || !"0".equals(safeViews)) {
            statsMemory.put(tid, new ThreadStats(safeReplies, safeViews));
        }
    }

    /**
     * Returns the normalized new count when it is non-zero; otherwise the fallback, or "0" when
     * the fallback is empty.
     */
    private String statValue(String next, String fallback) {
        String safeNext = normalizeCount(next);
        if (!"0".equals(safeNext)) return safeNext;
        return TextUtils.isEmpty(fallback) ? "0" : fallback;
    }

    /**
     * Commas are removed, then the value must be ASCII digits only. For example, "1,024" gives
     * "1024", while "1.2万", "-5" and null give "0".
     */
    private String normalizeCount(String value) {
        String safe = value == null ? "" : value.replace(",", "").trim();
        if (!safe.matches("[0-9]+")) return "0";
        return safe;
    }

    /**
     * Shared with other classes through static access. An empty normalized role hides and clears
     * the badge. The administrator label gets the admin background, the intern label gets its own,
     * and the moderator label gets the default background.
     */
    static void bindAuthorRoleBadge(TextView badge, String authorRole) {
        if (badge == null) return;
        String role = normalizeAuthorRole(authorRole);
        if (TextUtils.isEmpty(role)) {
            badge.setVisibility(View.GONE);
            badge.setText("");
            return;
        }
        badge.setText(role);
        if ("管理员".equals(role)) {
            badge.setBackgroundResource(R.drawable.bg_role_admin);
        } else if ("实习版主".equals(role)) {
            badge.setBackgroundResource(R.drawable.bg_role_intern_moderator);
        } else {
            badge.setBackgroundResource(R.drawable.bg_role_moderator);
        }
        badge.setVisibility(View.VISIBLE);
    }

    /**
     * Whitespace is removed and case lowered before matching, so "Site Admin" matches "admin". The
     * numeric codes "1", "2" and "3" map to fixed labels. The result is one of three fixed labels
     * or "", which bindAuthorRoleBadge and the role memory rely on.
     */
    private static String normalizeAuthorRole(String authorRole) {
        String role = authorRole == null ? "" : authorRole.trim();
        role = role.replaceAll("\\s+", "").toLowerCase(Locale.ROOT);
        if (role.contains("\u7ba1\u7406\u5458") || role.contains("admin") || "1".equals(role)) {
            return "管理员";
        }
        if (role.contains("\u5b9e\u4e60\u7248\u4e3b")) {
            return "实习版主";
        }
        if (role.contains("\u7248\u4e3b") || role.contains("moderator") || "2".equals(role) || "3".equals(role)) {
            return "版主";
        }
        return "";
    }

    /**
     * The author is unknown when either the name or the id is missing, so one valid half alone is
     * never accepted.
     */
    private boolean isUnknownAuthor(String author, String authorId) {
        String safeAuthor = author == null ? "" : author.trim();
        String safeId = authorId == null ? "" : authorId.trim();
        return safeAuthor.isEmpty() || "未知".equals(safeAuthor) || safeId.isEmpty() || "0".equals(safeId);
    }

    /**
     * The loading footer is built in code; every other type is inflated from its own layout.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_board_header, parent, false);
            return new HeaderVH(view);
        }
        if (viewType == TYPE_HOME_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_header, parent, false);
            return new HomeHeaderVH(view);
        }
        if (viewType == TYPE_LOADING) {
            return new LoadingVH(createLoadingFooter(parent));
        }
        if (viewType == TYPE_BUTTER_THREAD) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_thread_butter, parent, false);
            return new ButterVH(view);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_thread_native, parent, false);
        return new VH(view);
    }

    /**
     * Holders are recycled, so each branch below sets every view state explicitly, visible and
     * gone alike.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        if (viewType == TYPE_HEADER) {
            bindHeader((HeaderVH) holder);
            return;
        }
        if (viewType == TYPE_HOME_HEADER) {
            bindHomeHeader((HomeHeaderVH) holder);
            return;
        }
        if (viewType == TYPE_LOADING) {
            return;
        }
        if (viewType == TYPE_BUTTER_THREAD) {
            // getItemViewType returns a thread type only for indexes inside items, so this lookup
            // stays in range.
            ThreadItem item = items.get(position - headerCount());
            bindButterThread((ButterVH) holder, item);
            return;
        }

        VH vh = (VH) holder;

        ThreadItem item = items.get(position - headerCount());
        boolean favorited = !TextUtils.isEmpty(item.favoriteId);
        // Both flags are taken from the adapter state at bind time. The delete click lambda
        // captures this bind's deleting flag and item.
        boolean open = favorited && TextUtils.equals(openFavoriteId, item.favoriteId);
        boolean deleting = favorited && TextUtils.equals(deletingFavoriteId, item.favoriteId);
        vh.deleteButton.setVisibility(favorited ? View.VISIBLE : View.GONE);
        vh.deleteButton.setAlpha(open || deleting ? 1f : 0f);
        vh.deleteButton.setText(deleting ? "删除中..." : "删除");
        vh.deleteButton.setEnabled(!deleting);
        // An open or deleting card is drawn already shifted by the full delete width, so the
        // reveal survives rebinds and recycling.
        vh.cardForeground.setTranslationX(open || deleting ? -favoriteDeleteWidth(vh.itemView) : 0f);
        vh.deleteButton.setOnClickListener(v -> {
            if (deleting || favoriteDeleteClickListener == null) return;
            // The position is read at click time. NO_POSITION, for a row being removed, skips the
            // callback.
            int bindingAdapterPosition = vh.getBindingAdapterPosition();
            if (bindingAdapterPosition == RecyclerView.NO_POSITION) return;
            favoriteDeleteClickListener.onFavoriteDeleteClick(bindingAdapterPosition, item);
        });
        bindFavoriteSwipe(vh, item, favorited, deleting);

        // Favorite cards hide the author row, so their avatar is cleared further down.
        if (favorited) {
            vh.authorRow.setVisibility(View.GONE);
        } else {
            vh.authorRow.setVisibility(View.VISIBLE);
            vh.authorText.setText(item.author);
            bindAuthorRoleBadge(vh.authorRoleBadge, item.authorRole);
        }
        String timeText = item.dateline == null ? "" : item.dateline.trim();
        vh.timeText.setText(timeText);
        vh.timeText.setVisibility(timeText.isEmpty() ? View.GONE : View.VISIBLE);
        vh.subjectText.setText(displaySubject(item));

        if (item.summary != null && !item.summary.isEmpty()) {
            vh.summaryText.setVisibility(View.VISIBLE);
            vh.summaryText.setText(flattenDisplayText(item.summary));
        } else {
            vh.summaryText.setVisibility(View.GONE);
        }

        // Counts shown are normalized, so a non-numeric stored value displays as "0".
        vh.viewText.setText(normalizeCount(item.views));
        vh.commentText.setText(normalizeCount(item.replies));
        vh.likeText.setText(normalizeCount(item.likes));

        // While any favorite card is open, a tap on any row only closes it. Swipeable cards
        // consume their own touches on cardForeground, so this mainly serves the other rows.
        vh.itemView.setOnClickListener(v -> {
            if (!TextUtils.isEmpty(openFavoriteId)) {
                closeFavoriteActions();
                return;
            }
            if (clickListener != null) {
                clickListener.onThreadClick(item);
            }
        });

        // The tag is set to "" so the next bind of this holder with a real avatar URL sees a
        // changed tag and resets the image.
        if (favorited) {
            vh.avatar.setImageDrawable(null);
            vh.avatar.setTag("");
        } else {
            // The tag holds the last bound avatar URL, and the default image is set only when the
            // URL changed. This keeps the current avatar from flashing when the same row is
            // rebound.
            String avatarUrl = freshAvatarUrl(item.avatarUrl);
            Object oldTag = vh.avatar.getTag();
            if (oldTag == null || !avatarUrl.equals(oldTag.toString())) {
                vh.avatar.setImageResource(R.drawable.default_user_avatar);
            }
            vh.avatar.setTag(avatarUrl);

            // The raw URL is checked before the cache parameter is added. An empty URL or the
            // no-avatar image leaves the default drawable with no Glide request.
            if (item.avatarUrl != null
                    && !item.avatarUrl.isEmpty()
                    && !item.avatarUrl.contains("/uc_server/images/noavatar_small.gif")) {
                Glide.with(vh.avatar)
                        .load(avatarUrl)
                        .apply(
                                new RequestOptions()
                                        .transform(new RoundedCorners(dp(vh.avatar.getContext(), 10)))
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .skipMemoryCache(false)
                        )
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .skipMemoryCache(false)
                        .dontAnimate()
                        .placeholder(R.drawable.default_user_avatar)
                        .error(R.drawable.default_user_avatar)
                        .into(vh.avatar);
            }
        }

        bindCoverImages(vh, item);
    }

    /**
     * Resets the container first, because the holder may still hold covers from another thread:
     * views removed, tag cleared, any pending Glide request on the first image cancelled. Anything
     * Glide throws here is ignored. Then it shows either a placeholder for a pending URL or up to
     * three covers. Only the first cover reuses the holder's image view; the others are created on
     * each bind.
     */
    private void bindCoverImages(VH vh, ThreadItem item) {
        vh.coverContainer.removeAllViews();
        vh.coverContainer.setVisibility(View.GONE);
        vh.coverImage.setVisibility(View.GONE);
        vh.coverImage.setTag(null);
        try {
            Glide.with(vh.coverImage).clear(vh.coverImage);
        } catch (Throwable ignored) {
        }
        if (item == null || !showCoverImages) return;
        // When ThreadItem reports the image as pending, only a placeholder is shown, tagged with
        // that value, and nothing is loaded.
        if (ThreadItem.isPendingImageUrl(item.imageUrl)) {
            vh.coverContainer.setVisibility(View.VISIBLE);
            vh.coverContainer.addView(vh.coverImage);
            vh.coverImage.setTag(item.imageUrl);
            showCoverPlaceholder(vh.coverImage);
            return;
        }

        List<String> coverUrls = normalizedCoverUrls(item);
        if (coverUrls.isEmpty()) return;

        vh.coverContainer.setVisibility(View.VISIBLE);
        // One cover fills the width at 150dp. Two or three share the width equally at 104dp with
        // 4dp gaps (see coverLayoutParams).
        int shownCount = Math.min(3, coverUrls.size());
        for (int i = 0; i < shownCount; i++) {
            ImageView imageView;
            if (i == 0) {
                imageView = vh.coverImage;
            } else {
                imageView = new ImageView(vh.itemView.getContext());
            }
            // addView throws if the child already has a parent, so the reused view is detached
            // from wherever it still sits.
            if (imageView.getParent() != null) {
                ((ViewGroup) imageView.getParent()).removeView(imageView);
            }
            LinearLayout.LayoutParams params = coverLayoutParams(vh.itemView.getContext(), shownCount, i);
            vh.coverContainer.addView(imageView, params);
            bindSingleCoverImage(imageView, vh, coverUrls.get(i), item);
        }
    }

    /**
     * Both the large cover and the avatar slot show the first cover URL. The summary and tags are
     * parsed from the same summary text.
     */
    private void bindButterThread(ButterVH vh, ThreadItem item) {
        if (item == null) return;
        vh.title.setText(displaySubject(item));
        vh.summary.setText(extractButterSummaryV2(item.summary));
        bindButterImage(vh.cover, item);
        bindButterImage(vh.avatar, item);
        bindButterTags(vh.tags, extractButterTagsV2(item.summary));
        vh.itemView.setOnClickListener(v -> {
            if (clickListener != null) clickListener.onThreadClick(item);
        });
    }

    /**
     * The URL is stored as the tag, and clicks are disabled so taps reach the card's own listener.
     * An empty or pending URL shows the fallback icon without loading.
     */
    private void bindButterImage(ImageView imageView, ThreadItem item) {
        List<String> coverUrls = normalizedCoverUrls(item);
        String url = coverUrls.isEmpty() ? "" : coverUrls.get(0);
        imageView.setTag(url);
        imageView.setOnClickListener(null);
        imageView.setClickable(false);
        imageView.setFocusable(false);
        if (TextUtils.isEmpty(url) || ThreadItem.isPendingImageUrl(url)) {
            imageView.setImageResource(R.drawable.ic_qy_image);
            return;
        }
        Glide.with(imageView)
                .asBitmap()
                .load(url)
                .apply(new RequestOptions()
                        .format(DecodeFormat.PREFER_RGB_565)
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.ic_qy_image)
                        .error(R.drawable.ic_qy_image))
                .dontAnimate()
                .into(imageView);
    }

    /**
     * Shows up to five pill tags, each 34dp high with an 8dp gap. The first is green, the second
     * yellow and the rest warm. An empty list hides the row.
     */
    private void bindButterTags(LinearLayout tags, List<String> values) {
        tags.removeAllViews();
        Context context = tags.getContext();
        if (values.isEmpty()) {
            tags.setVisibility(View.GONE);
            return;
        }
        tags.setVisibility(View.VISIBLE);
        if (values.isEmpty()) {
            values = new ArrayList<>();
            values.add("游戏");
        }
        for (int i = 0; i < Math.min(5, values.size()); i++) {
            TextView tag = new TextView(context);
            tag.setText(values.get(i));
            tag.setTextColor(0xFF3F3528);
            tag.setTextSize(13);
            tag.setGravity(Gravity.CENTER);
            tag.setSingleLine(true);
            tag.setPadding(dp(context, 12), 0, dp(context, 12), 0);
            tag.setBackgroundResource(i == 0 ? R.drawable.bg_butter_tag_green
                    : (i == 1 ? R.drawable.bg_butter_tag_yellow : R.drawable.bg_butter_tag_warm));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(context, 34));
            if (i > 0) params.leftMargin = dp(context, 8);
            tags.addView(tag, params);
        }
    }

    /**
     * Splits the normalized text into lines and drops tag lines and password lines, then joins the
     * rest with single spaces. For example, "Intro text<br>tag: rpg, action" becomes "Intro text".
     * Any line whose normalized form contains "pass" is dropped as a password line, including
     * lines where it sits inside a longer word.
     */
    private String extractButterSummaryV2(String html) {
        String decoded = normalizeButterPreviewLines(html == null ? "" : html);
        StringBuilder sb = new StringBuilder();
        for (String line : decoded.split("\\n+")) {
            String trimmed = line == null ? "" : line.trim();
            if (trimmed.isEmpty() || isButterPasswordLineV2(trimmed) || isButterTagLineV2(trimmed)) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(trimmed.replaceAll("\\s+", " "));
        }
        return sb.toString().replaceAll("\\s+", " ").trim();
    }

    /**
     * Only the first tag line is used. For example, "tag: rpg, action" yields ["rpg", "action"],
     * capped at six tags.
     */
    private List<String> extractButterTagsV2(String html) {
        ArrayList<String> tags = new ArrayList<>();
        String decoded = normalizeButterPreviewLines(html == null ? "" : html);
        for (String line : decoded.split("\\n+")) {
            String trimmed = line == null ? "" : line.trim();
            if (!isButterTagLineV2(trimmed)) continue;
            addReadableButterTags(tags, extractButterTagLineValueV2(trimmed));
            break;
        }
        return tags;
    }

    /**
     * Decodes entities, turns CR and every <br> form into newlines, then puts each known label on
     * its own line when it sits mid-line. For example, "Good game tag: rpg" becomes "Good
     * game\ntag: rpg". The lookbehinds skip a label at the very start of the text, right after a
     * newline, or right after either of the two escaped prefixes.
     */
    private String normalizeButterPreviewLines(String text) {
        String normalized = decodeSymbols(text == null ? "" : text)
                .replace('\r', '\n')
                .replaceAll("(?i)<br\\s*/?>", "\n");
        String[] labels = new String[]{
                "解压密码", "提取码", "密码", "标签",
                "剧情简介", "剧情", "简介", "介绍",
                "password", "pass", "tag"
        };
        for (String label : labels) {
            normalized = normalized.replaceAll("(?i)(?<!^)(?<!\\n)(?<!\u89e3\u538b)(?<!\u5267\u60c5)\\s*(" + Pattern.quote(label) + "\\s*[:：])", "\n$1");
        }
        return normalized;
    }

    /**
     * A line is a tag line when its normalized form contains the escaped label or "tag" anywhere,
     * case-insensitively.
     */
    private boolean isButterTagLineV2(String line) {
        String key = normalizeButterLine(line);
        return key.contains("\u6807\u7b7e") || key.contains("tag");
    }

    private boolean isButterPasswordLineV2(String line) {
        String key = normalizeButterLine(line);
        return key.contains("\u89e3\u538b\u5bc6\u7801")
                || key.contains("\u63d0\u53d6\u7801")
                || key.contains("\u5bc6\u7801")
                || key.contains("password")
                || key.contains("pass");
    }

    /**
     * Starts at whichever label comes first, the escaped one or a case-insensitive "tag", and
     * keeps only what follows the colon. Body markers are then cut off. For example, "Tags: rpg
     * action size 2GB" gives "rpg action".
     */
    private String extractButterTagLineValueV2(String line) {
        String text = line == null ? "" : line.trim();
        String lower = text.toLowerCase(Locale.ROOT);
        int tagStart = text.indexOf("\u6807\u7b7e");
        int englishTag = lower.indexOf("tag");
        if (tagStart < 0 || (englishTag >= 0 && englishTag < tagStart)) tagStart = englishTag;
        if (tagStart >= 0) text = text.substring(tagStart);
        // Math.max picks the later colon when both an ASCII and a fullwidth colon are present, and
        // whichever exists when only one is.
        int colon = Math.max(text.indexOf(':'), text.indexOf('\uff1a'));
        // With no colon, or a colon as the last character, only the label itself is stripped: two
        // characters for the escaped label, three for "tag".
        if (colon >= 0 && colon + 1 < text.length()) {
            text = text.substring(colon + 1);
        } else if (text.startsWith("\u6807\u7b7e")) {
            text = text.substring(2);
        } else if (text.toLowerCase(Locale.ROOT).startsWith("tag")) {
            text = text.substring(3);
        }
        return cutButterTagValueBeforeBody(text);
    }

    /**
     * Cuts at the earliest marker found. The search is case-sensitive, so "Size" with a capital
     * letter is not a cut point.
     */
    private String cutButterTagValueBeforeBody(String text) {
        String safe = text == null ? "" : text.trim();
        String[] markers = new String[]{
                "剧情简介", "剧情", "简介", "介绍", "内容", "说明",
                "大小", "版本", "解压密码", "提取码", "密码", "地址", "下载",
                "password", "pass", "size", "version"
        };
        int cut = -1;
        for (String marker : markers) {
            int index = safe.indexOf(marker);
            if (index >= 0 && (cut < 0 || index < cut)) cut = index;
        }
        if (cut >= 0) return safe.substring(0, cut).trim();
        return safe;
    }

    /**
     * Used for the native card summary. Entities are decoded and all line breaks and runs of
     * whitespace become single spaces.
     */
    private String flattenDisplayText(String text) {
        String safe = decodeSymbols(text == null ? "" : text);
        return safe.replace('\r', ' ')
                .replace('\n', ' ')
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * Flattens the text and removes everything from the escaped tag label with a colon to the end.
     * It then cuts at a remaining label unless that would leave nothing, and collapses whitespace.
     */
    private String extractButterSummary(String source) {
        String text = decodeSymbols(source == null ? "" : source)
                .replace('\n', ' ')
                .replace('\r', ' ')
                .trim();
        text = text.replaceAll("(?i)\u6807\u7b7e\\s*[:\uff1a].*$", "");
        text = text.trim();
        text = stripReadableTagLine(text);
        text = text.replaceAll("\\s+", " ");
        return text;
    }

    /**
     * The title argument is ignored; only the text after the tag line is returned.
     */
    private String extractButterSummary(String body, String title) {
        return extractSummaryAfterTagLine(body);
    }

    /**
     * Returns the non-empty lines after the line holding the first tag marker, joined by spaces.
     * It returns "" when there is no marker or when the marker's line is the last one.
     */
    private String extractSummaryAfterTagLine(String body) {
        String text = decodeSymbols(body == null ? "" : body).replace('\r', '\n');
        int tagStart = findFirstTagIndex(text);
        if (tagStart < 0) return "";

        int lineEnd = text.indexOf('\n', tagStart);
        if (lineEnd < 0 || lineEnd + 1 >= text.length()) return "";

        return firstNonEmptySummaryLines(text.substring(lineEnd + 1));
    }

    /**
     * Blank lines are skipped, and each kept line is trimmed and separated by one space.
     */
    private String firstNonEmptySummaryLines(String text) {
        StringBuilder sb = new StringBuilder();
        for (String line : (text == null ? "" : text).split("\\n+")) {
            String trimmed = line == null ? "" : line.trim();
            if (trimmed.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(trimmed);
        }
        return sb.toString().replaceAll("\\s+", " ").trim();
    }

    /**
     * Returns the earlier of the two escaped markers, or -1 when neither appears.
     */
    private int findFirstTagIndex(String text) {
        if (text == null) return -1;
        int chinese = text.indexOf("\u6807\u7b7e");
        int mojibake = text.indexOf("\u93cd\u56e9");
        if (chinese < 0) return mojibake;
        if (mojibake < 0) return chinese;
        return Math.min(chinese, mojibake);
    }

    /**
     * Returns the earliest boundary at or after tagStart, or -1 for a bad start or no boundary.
     * Repeated entries in the list do not change the result.
     */
    private int findTagEndWithoutNewline(String text, int tagStart) {
        if (text == null || tagStart < 0 || tagStart >= text.length()) return -1;
        String[] boundaries = new String[]{
                "\u6e38\u620f\u4ecb\u7ecd", "\u5267\u60c5\u7b80\u4ecb", "\u5267\u60c5", "\u7b80\u4ecb",
                "\u4ecb\u7ecd", "\u5185\u5bb9", "\u8bf4\u660e",
                "\u5267\u60c5", "\u7b80\u4ecb", "\u4ecb\u7ecd", "\u5185\u5bb9", "\u8bf4\u660e"
        };
        int end = -1;
        for (String boundary : boundaries) {
            int index = text.indexOf(boundary, tagStart);
            if (index >= 0 && (end < 0 || index < end)) end = index;
        }
        return end;
    }

    /**
     * title must not be null. Everything from the tag label on is removed, then password-like
     * labels along with the token after them, then a leading title when the title is non-empty.
     * The line is dropped entirely when shouldSkipButterSummaryLine rejects it.
     */
    private String cleanButterSummaryLine(String line, String title) {
        String text = line == null ? "" : line.trim();
        if (text.isEmpty()) return "";

        text = removeReadableTagTail(text);
        // Each pattern removes the label, an optional colon and the next run of non-space
        // characters. For example, "pass: 1234 fun" ends up as "fun" after whitespace is
        // collapsed.
        text = text.replaceAll("(?i)password\\s*[:\uff1a]?\\s*\\S+", " ");
        text = text.replaceAll("(?i)pass\\s*[:\uff1a]?\\s*\\S+", " ");
        text = text.replaceAll("\\u89e3\\u538b\\u5bc6\\u7801\\s*[:\\uff1a]?\\s*\\S+", " ");
        text = text.replaceAll("\\u63d0\\u53d6\\u7801\\s*[:\\uff1a]?\\s*\\S+", " ");
        text = text.replaceAll("\\u5bc6\\u7801\\s*[:\\uff1a]?\\s*\\S+", " ");
        if (!title.isEmpty()) {
            text = removeTitlePrefix(text, title);
            text = removeLooseTitle(text, title);
        }
        text = text.replaceAll("\\s+", " ").trim();
        if (shouldSkipButterSummaryLine(text, title)) return "";
        return text;
    }

    /**
     * The title is compared as given, so callers pass it already normalized. An empty normalized
     * line returns true before the title test, because every title contains "".
     */
    private boolean shouldSkipButterSummaryLine(String line, String title) {
        String normalized = normalizeButterLine(line);
        if (normalized.isEmpty()) return true;
        if (!title.isEmpty() && (normalized.equals(title) || normalized.contains(title) || title.contains(normalized))) return true;
        return normalized.contains("\u89e3\u538b\u5bc6\u7801")
                || normalized.contains("\u63d0\u53d6\u7801")
                || normalized.contains("\u5bc6\u7801")
                || normalized.contains("\u6807\u7b7e")
                || normalized.startsWith("password")
                || normalized.startsWith("pass");
    }

    /**
     * Keeps only the trimmed text before the first escaped tag label, or the whole text when the
     * label is absent.
     */
    private String removeReadableTagTail(String text) {
        String safe = text == null ? "" : text;
        int index = safe.indexOf("\u6807\u7b7e");
        if (index >= 0) {
            return safe.substring(0, index).trim();
        }
        return safe;
    }

    /**
     * title is expected in normalized form. Text that normalizes to exactly the title becomes "".
     * Text that starts with the title loses title.length() raw characters and then leading
     * punctuation. For example, "mygame: fun" with title "mygame" gives "fun".
     */
    private String removeLooseTitle(String text, String title) {
        if (text == null || text.isEmpty() || title.isEmpty()) return text == null ? "" : text;
        String normalizedText = normalizeButterLine(text);
        if (normalizedText.equals(title)) return "";
        if (!normalizedText.startsWith(title)) return text;

        String rest = text.substring(Math.min(text.length(), Math.max(0, title.length())));
        rest = rest.replaceFirst("^[\\s:\uff1a,\uff0c#\u3001\u3002.!\uff01?\uff1f_\\-+\uff0b/\\\\|\\[\\]\u3010\u3011()\uff08\uff09<>\u300a\u300b\"'\u201c\u201d\u2018\u2019]+", "");
        return rest.trim();
    }

    /**
     * Matches the title against the text one character at a time, skipping characters that
     * normalize to nothing, such as spaces and punctuation, and stops at the first mismatch. The
     * match only counts once at least min(title length, 10) title characters matched. For example,
     * title "abc" and text "A-b c: hello" match through "c", and the result is "hello".
     */
    private String removeTitlePrefix(String text, String title) {
        if (text == null || text.isEmpty() || title.isEmpty()) return text == null ? "" : text;
        StringBuilder consumed = new StringBuilder();
        int titleIndex = 0;
        int rawIndex = 0;
        boolean changed = false;
        for (int i = 0; i < text.length() && titleIndex < title.length(); i++) {
            String ch = normalizeButterLine(String.valueOf(text.charAt(i)));
            if (ch.isEmpty()) {
                rawIndex = i + 1;
                continue;
            }
            if (!title.startsWith(ch, titleIndex)) {
                consumed.append(text.substring(i));
                break;
            }
            titleIndex += ch.length();
            rawIndex = i + 1;
            // For example, a 20-character title needs its first 10 characters matched before the
            // prefix is removed; a 4-character title needs all 4.
            changed = titleIndex >= Math.min(title.length(), 10);
        }
        if (!changed) return text;
        String rest = text.substring(Math.min(rawIndex, text.length()));
        rest = rest.replaceFirst("^[\\s:\uff1a,\uff0c#\u3001\u3002.!\uff01?\uff1f_\\-+\uff0b/\\\\|\\[\\]\u3010\u3011()\uff08\uff09<>\u300a\u300b\"'\u201c\u201d\u2018\u2019]+", "");
        return rest.trim();
    }

    /**
     * Flattens the body, cuts it at the tag label, and removes a leading title when the normalized
     * body starts with the normalized title.
     */
    private String fallbackButterSummary(String body, String title) {
        String safeBody = decodeSymbols(body == null ? "" : body);
        safeBody = safeBody.replace('\r', ' ').replace('\n', ' ');
        safeBody = removeReadableTagTail(safeBody);
        safeBody = safeBody.replaceAll("\\s+", " ").trim();
        String normalizedTitle = normalizeButterLine(title);
        if (!normalizedTitle.isEmpty() && normalizeButterLine(safeBody).startsWith(normalizedTitle)) {
            safeBody = removeLooseTitle(safeBody, normalizedTitle);
        }
        return safeBody;
    }

    /**
     * Decodes entities, strips whitespace and the listed ASCII and fullwidth punctuation, then
     * lowercases. For example, "Tag: RPG!" becomes "tagrpg".
     */
    private String normalizeButterLine(String text) {
        String safe = decodeSymbols(text == null ? "" : text);
        return safe.replaceAll("[\\s:\uff1a,\uff0c#\u3001\u3002.!\uff01?\uff1f_\\-+\uff0b/\\\\|\\[\\]\u3010\u3011()\uff08\uff09<>\u300a\u300b\"'\u201c\u201d\u2018\u2019]", "")
                .toLowerCase(Locale.ROOT)
                .trim();
    }

    /**
     * Delegates to extractReadableButterTags.
     */
    private List<String> extractButterTags(String body) {
        return extractReadableButterTags(body);
    }

    /**
     * Cuts at the escaped tag label only when some text comes before it; otherwise the text is
     * returned whole.
     */
    private String stripReadableTagLine(String text) {
        if (text == null) return "";
        int index = text.indexOf("\u6807\u7b7e");
        if (index < 0) return text;
        String before = text.substring(0, index).trim();
        return before.isEmpty() ? text : before;
    }

    /**
     * Reads the line that holds the first tag marker and takes the value after the earliest
     * colon-like character. Without a colon it skips the label, and the value is split into at
     * most six tags.
     */
    private ArrayList<String> extractReadableButterTags(String html) {
        ArrayList<String> tags = new ArrayList<>();
        String safe = decodeSymbols(html == null ? "" : html).replace('\r', '\n');
        int index = findFirstTagIndex(safe);
        if (index >= 0) {
            int lineStart = safe.lastIndexOf('\n', index);
            int lineEnd = safe.indexOf('\n', index);
            String line = safe.substring(lineStart >= 0 ? lineStart + 1 : 0,
                    lineEnd < 0 ? safe.length() : lineEnd);
            int lineOffset = lineStart >= 0 ? lineStart + 1 : 0;
            String value = "";
            String tagLine = line.substring(Math.min(Math.max(0, index - lineOffset), line.length()));
            // When both ASCII and fullwidth colons exist, the later one is used, but the escaped
            // character found below wins if it comes earlier.
            int colon = Math.max(tagLine.indexOf(':'), tagLine.indexOf('\uff1a'));
            int mojibakeColon = tagLine.indexOf('\u951b');
            if (mojibakeColon >= 0 && (colon < 0 || mojibakeColon < colon)) colon = mojibakeColon;
            if (colon >= 0 && colon + 1 < tagLine.length()) {
                value = tagLine.substring(colon + 1);
            } else {
                // With no usable colon, the label length is that of the second escaped marker when
                // the line starts with it, otherwise two characters.
                int labelLength = tagLine.startsWith("\u93cd\u56e9") ? "\u93cd\u56e9".length() : 2;
                value = tagLine.substring(Math.min(labelLength, tagLine.length()));
            }
            addReadableButterTags(tags, value);
        }
        return tags;
    }

    /**
     * Two other separator characters are first turned into commas, then the value is split on '#',
     * commas and whitespace, stopping at six tags. For example, "#rpg，action 、RPG" yields ["rpg",
     * "action"], since "RPG" is a case-insensitive duplicate.
     */
    private void addReadableButterTags(ArrayList<String> tags, String value) {
        if (value == null) return;
        String safe = value.replace('\uff0c', ',').replace('\u3001', ',');
        for (String part : safe.split("[#,\\s]+")) {
            addButterTag(tags, part);
            if (tags.size() >= 6) return;
        }
    }

    /**
     * Same split as addReadableButterTags, done with one character class and no prior replacement;
     * also stops at six tags.
     */
    private void addButterTags(ArrayList<String> tags, String value) {
        if (value == null) return;
        for (String part : value.split("[#\uff0c,\u3001\\s]+")) {
            addButterTag(tags, part);
            if (tags.size() >= 6) return;
        }
    }

    /**
     * Cuts at the earliest heading found, or returns the text unchanged.
     */
    private String cutBeforeBodyHeading(String text) {
        if (text == null) return "";
        String[] headings = new String[]{"\u5267\u60c5", "\u7b80\u4ecb", "\u4ecb\u7ecd", "\u5185\u5bb9", "\u8bf4\u660e", "\u6e38\u620f\u4ecb\u7ecd", "\u5267\u60c5\u7b80\u4ecb"};
        int cut = -1;
        for (String heading : headings) {
            int index = text.indexOf(heading);
            if (index >= 0 && (cut < 0 || index < cut)) cut = index;
        }
        return cut >= 0 ? text.substring(0, cut) : text;
    }

    /**
     * Strips one leading '#' and skips empty or rejected values. Duplicates are skipped ignoring
     * case, so the first spelling is kept.
     */
    private void addButterTag(ArrayList<String> tags, String tag) {
        String value = tag == null ? "" : tag.trim();
        if (value.startsWith("#")) value = value.substring(1).trim();
        if (value.isEmpty() || isBadButterTag(value)) return;
        for (String item : tags) {
            if (item.equalsIgnoreCase(value)) return;
        }
        tags.add(value);
    }

    /**
     * Rejects empty values, values containing the escaped labels or the English words listed, size
     * tokens such as "2.5gb" or "700m", and dotted versions such as "v1.2" or "1.0.3". A bare
     * number like "2024" has no unit and no dot, so it is kept.
     */
    private boolean isBadButterTag(String tag) {
        String value = tag == null ? "" : tag.trim();
        if (value.isEmpty()) return true;
        String key = normalizeButterLine(value);
        if (key.isEmpty()) return true;
        return key.contains("\u5927\u5c0f")
                || key.contains("\u7248\u672c")
                || key.contains("\u89e3\u538b\u5bc6\u7801")
                || key.contains("\u63d0\u53d6\u7801")
                || key.contains("\u5bc6\u7801")
                || key.contains("\u5730\u5740")
                || key.contains("\u4e0b\u8f7d")
                || key.contains("password")
                || key.contains("pass")
                || key.contains("version")
                || key.contains("size")
                || key.matches("^[0-9]+(?:\\.[0-9]+)?(?:g|gb|m|mb|k|kb)$")
                || value.toLowerCase(Locale.ROOT).matches("^v?[0-9]+(?:\\.[0-9]+){1,3}$");
    }

    /**
     * Zero width with weight 1 splits the row equally. A single cover gets MATCH_PARENT and the
     * taller 150dp height instead.
     */
    private LinearLayout.LayoutParams coverLayoutParams(Context context, int total, int index) {
        int height = dp(context, total == 1 ? 150 : 104);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, height, 1f);
        if (total == 1) params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        if (index > 0) params.leftMargin = dp(context, 4);
        return params;
    }

    /**
     * imageUrls is preferred over imageUrl. Each URL is made absolute, filtered by
     * isThreadCoverImage and de-duplicated, and the list stops at three. A null imageUrl
     * normalizes to "" and is skipped.
     */
    private List<String> normalizedCoverUrls(ThreadItem item) {
        ArrayList<String> urls = new ArrayList<>();
        List<String> source = item.imageUrls != null && !item.imageUrls.isEmpty()
                ? item.imageUrls : Collections.singletonList(item.imageUrl);
        for (String src : source) {
            String url = normalizeForumUrl(src);
            if (!TextUtils.isEmpty(url) && isThreadCoverImage(url) && !urls.contains(url)) {
                urls.add(url);
            }
            if (urls.size() >= 3) break;
        }
        return urls;
    }

    /**
     * Lookup order: memory cache, disk cache (plus a background refresh unless deferred), the
     * defer check, joining an in-flight load, a worker download, then a Glide fallback. The
     * placeholder is shown first, so every path starts from the same state.
     */
    private void bindSingleCoverImage(ImageView imageView, VH vh, String coverUrl, ThreadItem item) {
        boolean attachmentImage = isAttachmentCoverUrl(coverUrl);
        imageView.setTag(coverUrl);
        showCoverPlaceholder(imageView);

        Bitmap memoryHit = cache.get(coverUrl);
        if (memoryHit != null) {
            showCoverBitmap(imageView, memoryHit);
            return;
        }

        // This disk read runs on the calling thread, which is the UI thread during binding.
        Bitmap diskHit = ImageDiskCache.loadFromDisk(vh.itemView.getContext(), coverUrl);
        if (diskHit != null) {
            cache.put(coverUrl, diskHit);
            showCoverBitmap(imageView, diskHit);
            if (!shouldDeferCoverImage(item)) {
                refreshCoverInBackground(imageView, coverUrl);
            }
            return;
        }

        if (shouldDeferCoverImage(item)) return;
        // Only one background load per URL runs at a time. If another row binds the same URL while
        // a load is running, that row does not start a second load and waits for that one. The
        // set is concurrent because worker threads remove entries from it.
        if (!loadingCoverUrls.add(coverUrl)) {
            viewsAwaitingCover.add(imageView);
            return;
        }
        // Runs on a pool thread. The holder's context is read here, so the task keeps the holder
        // alive until it ends.
        imageExecutor.execute(() -> {
            SharedPreferences prefs = vh.itemView.getContext()
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String cookie = prefs.getString(KEY_COOKIE, "");
            Bitmap bmp = ImageDiskCache.load(vh.itemView.getContext(), coverUrl,
                    "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Chrome/124.0 Mobile Safari/537.36",
                    SITE_REFERER,
                    cookie);

            // The memory cache is filled before the UI runnable is posted, so any row bound after
            // this point gets a memory hit instead of waiting.
            if (bmp != null) {
                cache.put(coverUrl, bmp);
                failedCoverUrls.remove(coverUrl);
                // Rows are recycled while the worker runs. The bitmap is shown only if the view's
                // tag still holds this URL, so an image never lands on a row that now shows
                // another thread. The main looper runs it even when the old view has left the
                // window, where a view's own post would wait.
                new Handler(Looper.getMainLooper()).post(() -> {
                    Object currentTag = imageView.getTag();
                    if (currentTag != null && coverUrl.equals(currentTag.toString())) {
                        showCoverBitmap(imageView, bmp);
                    }
                    for (ImageView waiting : viewsAwaitingCover) {
                        if (coverUrl.equals(String.valueOf(waiting.getTag()))) showCoverBitmap(waiting, bmp);
                    }
                });
            } else {
                // On failure the row falls back to Glide with a small RGB_565 decode (360x210,
                // center-cropped) and a 15% thumbnail, but only if the view still shows this URL.
                imageView.post(() -> {
                    Object currentTag = imageView.getTag();
                    if (currentTag != null && coverUrl.equals(currentTag.toString())) {
                        showCoverPlaceholder(imageView);
                        Glide.with(imageView)
                                .asBitmap()
                                .load(coverUrl)
                                .apply(
                                        new RequestOptions()
                                                .format(DecodeFormat.PREFER_RGB_565)
                                                .override(360, 210)
                                                .centerCrop()
                                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                                .placeholder(R.drawable.ic_qy_image)
                                                .error(R.drawable.ic_qy_image)
                                )
                                .listener(new RequestListener<Bitmap>() {
                                    @Override
                                    public boolean onLoadFailed(@Nullable GlideException e,
                                                                Object model,
                                                                Target<Bitmap> target,
                                                                boolean isFirstResource) {
                                        Object currentTag = imageView.getTag();
                                        if (currentTag != null && coverUrl.equals(currentTag.toString())) {
                                            showCoverPlaceholder(imageView);
                                        }
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Bitmap resource,
                                                                   Object model,
                                                                   Target<Bitmap> target,
                                                                   DataSource dataSource,
                                                                   boolean isFirstResource) {
                                        Object currentTag = imageView.getTag();
                                        if (currentTag != null && coverUrl.equals(currentTag.toString())) {
                                            imageView.setVisibility(View.VISIBLE);
                                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                        }
                                        return false;
                                    }
                                })
                                .thumbnail(0.15f)
                                .into(imageView);
                    }
                });
                // Attachment URLs are never recorded as failed.
                if (!attachmentImage) failedCoverUrls.put(coverUrl, true);
            }
            // Cleared after both success and failure, so a later bind of the same URL can start a
            // new download.
            loadingCoverUrls.remove(coverUrl);
        });
    }

    /**
     * The grey background set here stays under later bitmaps, because showCoverBitmap does not
     * change the background.
     */
    private void showCoverPlaceholder(ImageView imageView) {
        imageView.setVisibility(View.VISIBLE);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setBackgroundColor(0xFFEFEFEF);
        imageView.setImageResource(R.drawable.ic_qy_image);
    }

    private void showCoverBitmap(ImageView imageView, Bitmap bmp) {
        imageView.setVisibility(View.VISIBLE);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageBitmap(bmp);
    }

    /**
     * Defers only while deferral is on and the item's trimmed tid is not a priority tid; a null
     * item counts as tid "".
     */
    private boolean shouldDeferCoverImage(ThreadItem item) {
        if (!deferCoverImages) return false;
        String tid = item != null && item.tid != null ? item.tid.trim() : "";
        return !priorityCoverTids.contains(tid);
    }

    /**
     * The touch listener is replaced on every bind. Cards that are not favorites, or are being
     * deleted, get none, so a recycled holder never keeps a stale swipe.
     */
    private void bindFavoriteSwipe(VH vh, ThreadItem item, boolean favorited, boolean deleting) {
        vh.cardForeground.setOnTouchListener(null);
        if (!favorited || deleting) return;

        vh.cardForeground.setOnTouchListener(new View.OnTouchListener() {
            // Per-gesture state. A new listener instance, and so fresh state, is created on each
            // bind.
            private float downX;
            private float downY;
            private float startX;
            private boolean dragging;
            private boolean openAtDown;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Read on every event, so a density change between events is still handled.
                int deleteWidth = favoriteDeleteWidth(vh.itemView);
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getRawX();
                        downY = event.getRawY();
                        startX = v.getTranslationX();
                        dragging = false;
                        // Recorded before closing another card, so a tap that closes some other
                        // open card does not also open this thread.
                        openAtDown = !TextUtils.isEmpty(openFavoriteId);
                        if (!TextUtils.isEmpty(openFavoriteId)
                                && !TextUtils.equals(openFavoriteId, item.favoriteId)) {
                            closeFavoriteActions();
                        }
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        float deltaX = event.getRawX() - downX;
                        float deltaY = event.getRawY() - downY;
                        // A mostly vertical move beyond 8dp before any drag starts lets the parent
                        // intercept, so the list scrolls instead of the card.
                        if (!dragging && Math.abs(deltaY) > dp(v.getContext(), 8)
                                && Math.abs(deltaY) > Math.abs(deltaX)) {
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            return false;
                        }
                        if (!dragging && Math.abs(deltaX) > dp(v.getContext(), 8)
                                && Math.abs(deltaX) > Math.abs(deltaY)) {
                            dragging = true;
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                        }
                        if (dragging) {
                            // Translation is clamped to [-deleteWidth, 0], and button alpha
                            // follows the reveal. For example, with deleteWidth 312px (104dp at
                            // density 3), a start of 0 and deltaX of -100 give -100 and alpha
                            // about 0.32.
                            float next = Math.max(-deleteWidth, Math.min(0f, startX + deltaX));
                            v.setTranslationX(next);
                            vh.deleteButton.setAlpha(Math.abs(next) / deleteWidth);
                        }
                        return dragging;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (dragging) {
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            // Snaps open past 45% of the width. With 312px that means -140.4 or
                            // further, so a drag ending at -100 closes.
                            if (v.getTranslationX() <= -deleteWidth * 0.45f) {
                                openFavoriteActions(item.favoriteId);
                                // A card that was already open is not rebound, so it settles here.
                                v.animate().translationX(-deleteWidth).setDuration(120L).start();
                                vh.deleteButton.animate().alpha(1f).setDuration(120L).start();
                            } else {
                                closeFavoriteActions();
                                v.animate().translationX(0f).setDuration(120L).start();
                                vh.deleteButton.animate().alpha(0f).setDuration(120L).start();
                            }
                            return true;
                        }

                        // A plain tap while any favorite was open at touch down only closes it.
                        // A cancelled gesture, one the list took over, opens nothing. Otherwise it
                        // performs the click and opens the thread. This listener consumes the
                        // touches, so the item view's own click listener never sees them for
                        // swipeable cards.
                        if (openAtDown) {
                            closeFavoriteActions();
                            return true;
                        }
                        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) return true;

                        v.performClick();
                        if (clickListener != null) clickListener.onThreadClick(item);
                        return true;
                    default:
                        return false;
                }
            }
        });
    }

    /**
     * 104dp converted to pixels for this view's density.
     */
    private int favoriteDeleteWidth(View itemView) {
        return dp(itemView.getContext(), FAVORITE_DELETE_WIDTH_DP);
    }

    /**
     * Asks ImageDiskCache for a fresh copy. An unchanged result only fills the memory cache when
     * that entry was evicted. A changed result updates the cache and, if the view still shows this
     * URL, the image.
     */
    private void refreshCoverInBackground(ImageView imageView, String coverUrl) {
        imageExecutor.execute(() -> {
            SharedPreferences prefs = imageView.getContext()
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String cookie = prefs.getString(KEY_COOKIE, "");
            ImageDiskCache.RefreshResult result = ImageDiskCache.refresh(imageView.getContext(), coverUrl,
                    "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Chrome/124.0 Mobile Safari/537.36",
                    SITE_REFERER,
                    cookie);
            if (result.bitmap == null) return;

            // When the result is unchanged and the memory cache already holds the URL, nothing
            // happens.
            if (result.changed || cache.get(coverUrl) == null) {
                cache.put(coverUrl, result.bitmap);
                if (!result.changed) return;
                imageView.post(() -> {
                    Object currentTag = imageView.getTag();
                    if (currentTag != null && coverUrl.equals(currentTag.toString())) {
                        imageView.setImageBitmap(result.bitmap);
                    }
                });
            }
        });
    }

    /**
     * Binds the board header. A local icon resource found by board name wins. Otherwise the
     * network icon loads with 12dp corners over the gallery fallback.
     */
    private void bindHeader(HeaderVH vh) {
        BoardHeaderData data = boardHeaderData;
        if (data == null) return;

        vh.icon.setClipToOutline(true);
        vh.topTitle.setText(data.name);
        vh.name.setText(data.name);
        vh.stats.setText(data.stats);
        vh.tabAll.setText(data.tabAllText);
        vh.tabLatest.setText(data.tabLatestText);
        vh.tabHot.setText(data.tabHotText);

        int localIconRes = BoardLocalizer.resolveLocalIconRes(data.name);
        if (localIconRes != 0) {
            vh.icon.setImageResource(localIconRes);
        } else {
            vh.icon.setImageResource(android.R.drawable.ic_menu_gallery);
        }

        if (localIconRes == 0 && !TextUtils.isEmpty(data.iconUrl)) {
            Glide.with(vh.icon)
                    .load(data.iconUrl)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .apply(RequestOptions.bitmapTransform(new RoundedCorners(dp(vh.icon.getContext(), 12))))
                    .placeholder(android.R.drawable.ic_menu_gallery)
                    .error(android.R.drawable.ic_menu_gallery)
                    .into(vh.icon);
        }

        // The back button shows only when a listener exists.
        vh.backButton.setVisibility(data.backClickListener == null ? View.GONE : View.VISIBLE);
        if (data.backClickListener != null) {
            vh.backButton.setOnClickListener(data.backClickListener);
        }

        // Tab indexes: 0 is all, 1 latest, 2 hot. The hot tab is hidden when its label is empty.
        bindTab(vh.tabAll, data.selectedTab == 0, data.allClickListener);
        bindTab(vh.tabLatest, data.selectedTab == 1, data.latestClickListener);
        vh.tabHot.setVisibility(TextUtils.isEmpty(data.tabHotText) ? View.GONE : View.VISIBLE);
        bindTab(vh.tabHot, data.selectedTab == 2, data.hotClickListener);

        // Up to three fixed threads; rows beyond the list size are hidden and lose their click
        // listener.
        bindFixedRow(vh.row1, vh.title1, data.fixedThreads, 0);
        bindFixedRow(vh.row2, vh.title2, data.fixedThreads, 1);
        bindFixedRow(vh.row3, vh.title3, data.fixedThreads, 2);
    }

    /**
     * Binds the home header: today's posts and members with "0" defaults, the latency badge, the
     * tabs, and a rounded ad image.
     */
    private void bindHomeHeader(HomeHeaderVH vh) {
        BoardHeaderData data = boardHeaderData;
        if (data == null) return;

        vh.todayNumber.setText("今日 " + (TextUtils.isEmpty(data.homeTodayPosts) ? "0" : data.homeTodayPosts) + "帖");
        // The members and latency views are null-checked, so the home layout can work without
        // them.
        if (vh.membersNumber != null) {
            vh.membersNumber.setText("会员 " + (TextUtils.isEmpty(data.homeMembers) ? "0" : data.homeMembers));
        }
        if (vh.latencyBadge != null) {
            vh.latencyBadge.setText(TextUtils.isEmpty(data.homeLatencyText) ? "社区 --ms" : data.homeLatencyText);
            vh.latencyBadge.setOnClickListener(data.latencyClickListener);
        }

        vh.tabAll.setText(data.tabAllText);
        vh.tabLatest.setText(data.tabLatestText);
        vh.tabHot.setText(data.tabHotText);
        vh.tabHot.setVisibility(TextUtils.isEmpty(data.tabHotText) ? View.GONE : View.VISIBLE);
        bindTab(vh.tabAll, data.selectedTab == 0, data.allClickListener);
        bindTab(vh.tabLatest, data.selectedTab == 1, data.latestClickListener);
        bindTab(vh.tabHot, data.selectedTab == 2, data.hotClickListener);

        vh.adImage.setAdjustViewBounds(false);
        vh.adImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        vh.adImage.setClipToOutline(true);

        // The tag is compared by reference, so the rounded copy is rebuilt only when a different
        // drawable object arrives. The default token is a string literal, which Java interns, so
        // it is the same reference on every bind.
        Object adToken = data.homeAdDrawable != null ? data.homeAdDrawable : "default_home_ad";
        if (vh.adImage.getTag(R.id.home_ad_image_source_tag) != adToken) {
            Drawable adDrawable = data.homeAdDrawable != null
                    ? data.homeAdDrawable
                    : ContextCompat.getDrawable(vh.adImage.getContext(), R.drawable.community_default_ad);
            vh.adImage.setImageDrawable(roundDrawable(vh.adImage, adDrawable, 10));
            vh.adImage.setTag(R.id.home_ad_image_source_tag, adToken);
        }
        vh.adImage.setOnClickListener(data.homeAdClickListener);
    }

    /**
     * The selected tab gets the blue text and capsule background. Animation properties are reset
     * because animateTabCapsule leaves views in changed states. Clicking an unselected tab plays
     * the capsule animation before calling the listener. A null listener is allowed.
     */
    private void bindTab(TextView view, boolean selected, View.OnClickListener clickListener) {
        if (view == null) return;
        view.setTextColor(selected ? 0xFF1687F8 : 0xFF858C95);
        view.setBackgroundResource(selected ? R.drawable.bg_board_tab_selected : 0);
        view.setAlpha(1f);
        view.setScaleX(1f);
        view.setScaleY(1f);
        view.setTranslationX(0f);
        view.setOnClickListener(clickedView -> {
            if (!selected) {
                animateTabCapsule(view);
                if (clickListener != null) {
                    clickListener.onClick(clickedView);
                }
                return;
            }
            if (clickListener != null) {
                clickListener.onClick(clickedView);
            }
        });
    }

    /**
     * Draws a capsule on the parent's overlay that slides from the currently selected tab's bounds
     * to the target's bounds over 220ms. It fades from alpha 170 to 0 and is removed when the
     * animation ends. It is skipped before layout, when the target's width is still 0.
     */
    private void animateTabCapsule(TextView target) {
        if (!(target.getParent() instanceof ViewGroup)) return;
        if (target.getWidth() == 0) return;
        ViewGroup parent = (ViewGroup) target.getParent();
        Rect start = findSelectedTabBounds(target);
        Rect end = new Rect(target.getLeft(), target.getTop(), target.getRight(), target.getBottom());
        Drawable capsule = ContextCompat.getDrawable(target.getContext(), R.drawable.bg_board_tab_selected);
        if (capsule == null) return;
        Drawable moving = capsule.mutate();
        moving.setAlpha(170);
        parent.getOverlay().add(moving);

        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(220L);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            float t = (float) animation.getAnimatedValue();
            // Each edge is interpolated linearly in the eased t. For example, start.left 0,
            // end.left 200 and t 0.5 give 100.
            int left = Math.round(start.left + (end.left - start.left) * t);
            int top = Math.round(start.top + (end.top - start.top) * t);
            int right = Math.round(start.right + (end.right - start.right) * t);
            int bottom = Math.round(start.bottom + (end.bottom - start.bottom) * t);
            moving.setBounds(left, top, right, bottom);
            moving.setAlpha(Math.round(170 * (1f - t)));
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                parent.getOverlay().remove(moving);
            }
        });
        animator.start();
    }

    /**
     * The selected sibling is found by the text color bindTab gives it. With none found, the
     * target's own bounds are used, so the capsule only fades in place.
     */
    private Rect findSelectedTabBounds(TextView target) {
        if (!(target.getParent() instanceof ViewGroup)) {
            return new Rect(target.getLeft(), target.getTop(), target.getRight(), target.getBottom());
        }
        ViewGroup parent = (ViewGroup) target.getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!(child instanceof TextView) || child == target) continue;
            TextView item = (TextView) child;
            if (item.getCurrentTextColor() == 0xFF1687F8) {
                return new Rect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
            }
        }
        return new Rect(target.getLeft(), target.getTop(), target.getRight(), target.getBottom());
    }

    /**
     * Same color-based search as findSelectedTabBounds, returning the x position only.
     */
    private float findSelectedTabX(TextView target) {
        if (!(target.getParent() instanceof ViewGroup)) return target.getX();
        ViewGroup parent = (ViewGroup) target.getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!(child instanceof TextView) || child == target) continue;
            TextView item = (TextView) child;
            if (item.getCurrentTextColor() == 0xFF1687F8) {
                return child.getX();
            }
        }
        return target.getX();
    }

    /**
     * Binds one fixed thread row, showing the display subject; the click opens that thread through
     * clickListener.
     */
    private void bindFixedRow(View rowView, TextView titleView, List<ThreadItem> fixedThreads, int index) {
        if (fixedThreads == null || fixedThreads.size() <= index) {
            rowView.setVisibility(View.GONE);
            rowView.setOnClickListener(null);
            return;
        }
        final ThreadItem item = fixedThreads.get(index);
        rowView.setVisibility(View.VISIBLE);
        titleView.setText(displaySubject(item));
        rowView.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onThreadClick(item);
            }
        });
    }

    /**
     * Smileys, avatars, common images and other forum page links are rejected. Attachment links
     * are accepted before the page-link checks run. Anything else must be an absolute http(s) URL
     * ending in an image extension.
     */
    private boolean isThreadCoverImage(String url) {
        String value = url == null ? "" : url.toLowerCase();
        if (value.isEmpty()) return false;
        if (value.contains("static/image/smiley/")) return false;
        if (value.contains("/source/plugin/autoavatar/")) return false;
        if (value.contains("/static/image/common/")) return false;
        if (value.contains("/data/avatar/") || value.contains("/uc_server/data/avatar/")) return false;
        if (value.contains("avatar.php?")) return false;
        if (value.contains("noavatar") || value.contains("avatar_")) return false;
        if (value.contains("forum.php?mod=attachment") || value.contains("/forum.php?mod=attachment")) return true;
        if (value.contains("forum.php?") || value.contains("/forum.php?")) return false;
        if (value.contains("home.php?") || value.contains("/home.php?")) return false;
        if (value.contains("portal.php?") || value.contains("/portal.php?")) return false;
        if (value.contains("plugin.php?") || value.contains("/plugin.php?")) return false;
        return (value.startsWith("http://") || value.startsWith("https://"))
                && looksLikeDirectImageUrl(value);
    }

    /**
     * A deleted-thread marker wins over the auditing flag, and the "（审核中）" suffix is added only
     * when it is not already present.
     */
    private String displaySubject(ThreadItem item) {
        if (item == null) return "";
        String subject = item.subject == null ? "" : item.subject;
        if (subject.contains("（帖子被删除）")) {
            return subject;
        }
        if (item.auditing && !subject.contains("（审核中）")) {
            return subject + "（审核中）";
        }
        return subject;
    }

    /**
     * 判断 URL 是否已经明确指向常见图片资源。
     */
    private boolean looksLikeDirectImageUrl(String value) {
        String test = value == null ? "" : value;

        int q = test.indexOf('?');
        if (q >= 0) test = test.substring(0, q);

        int hash = test.indexOf('#');
        if (hash >= 0) test = test.substring(0, hash);

        return test.endsWith(".jpg")
                || test.endsWith(".jpeg")
                || test.endsWith(".png")
                || test.endsWith(".webp")
                || test.endsWith(".bmp");
    }

    /**
     * 判断是否为论坛附件地址。
     */
    private boolean isAttachmentCoverUrl(String value) {
        // A matching URL is never recorded in failedCoverUrls after a failed download.
        String test = value == null ? "" : value.toLowerCase();
        return test.contains("forum.php?mod=attachment")
                || test.contains("/forum.php?mod=attachment");
    }

    /**
     * 头像地址带单独的缓存参数。
     */
    private String freshAvatarUrl(String url) {
        // Any existing ts parameter is replaced with the process-wide buster. For example
        // "avatar.php?uid=5&ts=1&size=middle" becomes "avatar.php?uid=5&size=middle&ts=<buster>".
        // URLs that are not from avatar.php are returned unchanged apart from &amp; decoding.
        String safe = url == null ? "" : url.replace("&amp;", "&").trim();
        if (safe.isEmpty() || !safe.contains("/uc_server/avatar.php")) return safe;

        safe = safe.replaceAll("([?&])ts=[^&]*&?", "$1");
        // Drops a trailing '?' or '&' left by the removal. For example, "avatar.php?ts=1" becomes
        // "avatar.php" and then gets "?ts=" appended.
        safe = safe.replaceAll("[?&]$", "");
        String sep = safe.contains("?") ? "&" : "?";
        return safe + sep + "ts=" + AVATAR_CACHE_BUSTER;
    }

    /**
     * Makes forum image paths absolute. "//host/x" gains "https:", "/x" is joined to the site
     * root, and "x" gets a '/' in between. &amp; is decoded first.
     */
    private String normalizeForumUrl(String src) {
        if (TextUtils.isEmpty(src)) return "";

        String url = src.trim().replace("&amp;", "&");
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        if (url.startsWith("//")) {
            return "https:" + url;
        }
        if (url.startsWith("/")) {
            return ForumEndpoints.site() + url;
        }
        return ForumEndpoints.site() + "/" + url;
    }

    /**
     * &amp; is replaced first, so a doubly escaped "&amp;quot;" ends up as a plain quote.
     */
    private String decodeSymbols(String s) {
        if (s == null) return "";
        return s.replace("&amp;", "&")
                .replace("&quo;", "\"")
                .replace("&amp;quo;", "\"")
                .replace("&quot;", "\"")
                .replace("&#34;", "\"")
                .replace("&#39;", "'")
                .replace("&lt;", "<")
                .replace("&gt;", ">");
    }

    @Override
    public int getItemCount() {
        // For example, a header, 20 items and the footer give 22 rows, with the footer at position
        // 21.
        return headerCount() + items.size() + (showLoadingFooter ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // The header exists only at position 0 and only while boardHeaderData is set.
        if (position == 0 && boardHeaderData != null) {
            return boardHeaderData.homeHeader ? TYPE_HOME_HEADER : TYPE_HEADER;
        }
        if (showLoadingFooter && position == headerCount() + items.size()) {
            return TYPE_LOADING;
        }
        // Butter mode applies to every item row at once; there is no per-item choice.
        if (butterCardMode) {
            return TYPE_BUTTER_THREAD;
        }
        return TYPE_THREAD;
    }

    private int headerCount() {
        return boardHeaderData == null ? 0 : 1;
    }

    /**
     * Built in code: a 24dp spinner and a label centered in a row at least 72dp high.
     * onBindViewHolder leaves it untouched.
     */
    private View createLoadingFooter(ViewGroup parent) {
        Context context = parent.getContext();
        LinearLayout footer = new LinearLayout(context);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        footer.setLayoutParams(params);
        footer.setGravity(Gravity.CENTER);
        footer.setOrientation(LinearLayout.HORIZONTAL);
        footer.setPadding(0, dp(context, 14), 0, dp(context, 18));
        footer.setMinimumHeight(dp(context, 72));

        ProgressBar progressBar = new ProgressBar(context);
        footer.addView(progressBar, new LinearLayout.LayoutParams(dp(context, 24), dp(context, 24)));

        TextView text = new TextView(context);
        text.setText("正在加载帖子...");
        text.setTextColor(0xFF7B8491);
        text.setTextSize(15);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        textParams.setMarginStart(dp(context, 10));
        footer.addView(text, textParams);
        return footer;
    }

    /**
     * The drawable is copied through its constant state, and the copy is mutated, so the shared
     * original is not changed. Without a constant state the source itself is wrapped. A null
     * source returns null, which clears the image.
     */
    private Drawable roundDrawable(View host, Drawable source, int radiusDp) {
        if (source == null) return null;
        Drawable.ConstantState state = source.getConstantState();
        Drawable copy = state != null ? state.newDrawable(host.getResources()) : source;
        Drawable mutable = copy.mutate();
        return new RoundedClipDrawable(mutable, dp(host.getContext(), radiusDp));
    }

    /**
     * Wraps a drawable and clips its drawing to a rounded rectangle with the same bounds. The clip
     * path is rebuilt on each bounds change.
     */
    private static class RoundedClipDrawable extends Drawable {
        private final Drawable inner;
        private final float radius;
        private final Path clipPath = new Path();
        private final RectF bounds = new RectF();

        RoundedClipDrawable(Drawable inner, float radius) {
            this.inner = inner;
            this.radius = radius;
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            inner.setBounds(bounds);
            this.bounds.set(bounds);
            clipPath.reset();
            clipPath.addRoundRect(this.bounds, radius, radius, Path.Direction.CW);
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            // Saving and restoring keeps the clip from affecting what the canvas draws afterwards.
            int saved = canvas.save();
            canvas.clipPath(clipPath);
            inner.draw(canvas);
            canvas.restoreToCount(saved);
        }

        @Override
        public void setAlpha(int alpha) {
            inner.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            inner.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Reported as translucent because the clipped corners are transparent.
            return android.graphics.PixelFormat.TRANSLUCENT;
        }

        @Override
        public int getIntrinsicWidth() {
            return inner.getIntrinsicWidth();
        }

        @Override
        public int getIntrinsicHeight() {
            return inner.getIntrinsicHeight();
        }
    }

    /**
     * Rounds to the nearest pixel. For example, 10dp at density 1.5 gives 15 + 0.5, which
     * truncates to 15.
     */
    private int dp(Context c, int value) {
        return (int) (value * c.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Holds the board header's views, looked up once per holder.
     */
    static class HeaderVH extends RecyclerView.ViewHolder {
        ImageView backButton;
        ImageView icon;
        TextView topTitle;
        TextView name;
        TextView stats;
        TextView tabAll;
        TextView tabLatest;
        TextView tabHot;
        View row1;
        View row2;
        View row3;
        TextView title1;
        TextView title2;
        TextView title3;

        HeaderVH(View v) {
            super(v);
            backButton = v.findViewById(R.id.headerBackButton);
            icon = v.findViewById(R.id.headerIcon);
            topTitle = v.findViewById(R.id.headerTopTitle);
            name = v.findViewById(R.id.headerName);
            stats = v.findViewById(R.id.headerStats);
            tabAll = v.findViewById(R.id.boardTabAll);
            tabLatest = v.findViewById(R.id.boardTabLatest);
            tabHot = v.findViewById(R.id.boardTabHot);
            row1 = v.findViewById(R.id.fixedThreadRow1);
            row2 = v.findViewById(R.id.fixedThreadRow2);
            row3 = v.findViewById(R.id.fixedThreadRow3);
            title1 = v.findViewById(R.id.fixedThreadTitle1);
            title2 = v.findViewById(R.id.fixedThreadTitle2);
            title3 = v.findViewById(R.id.fixedThreadTitle3);
        }
    }

    /**
     * Uses the same tab ids as the board header layout, so bindTab and findSelectedTabBounds work
     * the same in both.
     */
    static class HomeHeaderVH extends RecyclerView.ViewHolder {
        ImageView adImage;
        TextView todayNumber;
        TextView membersNumber;
        TextView latencyBadge;
        TextView tabAll;
        TextView tabLatest;
        TextView tabHot;

        HomeHeaderVH(View v) {
            super(v);
            adImage = v.findViewById(R.id.homeAdImage);
            todayNumber = v.findViewById(R.id.homeTodayNumber);
            membersNumber = v.findViewById(R.id.homeMembersNumber);
            latencyBadge = v.findViewById(R.id.homeLatencyBadge);
            tabAll = v.findViewById(R.id.boardTabAll);
            tabLatest = v.findViewById(R.id.boardTabLatest);
            tabHot = v.findViewById(R.id.boardTabHot);
        }
    }

    /**
     * Holds the butter card's views. Cover and avatar show the same first cover URL.
     */
    static class ButterVH extends RecyclerView.ViewHolder {
        ImageView cover;
        ImageView avatar;
        TextView title;
        TextView summary;
        LinearLayout tags;

        ButterVH(View v) {
            super(v);
            cover = v.findViewById(R.id.butterCover);
            avatar = v.findViewById(R.id.butterAvatar);
            title = v.findViewById(R.id.butterTitle);
            summary = v.findViewById(R.id.butterSummary);
            tags = v.findViewById(R.id.butterTags);
        }
    }

    /**
     * The footer needs no bind, so this holder only wraps the view.
     */
    static class LoadingVH extends RecyclerView.ViewHolder {
        LoadingVH(View v) {
            super(v);
        }
    }

    /**
     * cardForeground is the layer that slides left to reveal deleteButton beneath it;
     * coverContainer holds up to three covers, the first being coverImage.
     */
    static class VH extends RecyclerView.ViewHolder {
        View cardForeground;
        TextView deleteButton;
        ImageView avatar;
        View authorRow;
        LinearLayout coverContainer;
        TextView authorText;
        TextView authorRoleBadge;
        TextView timeText;
        TextView subjectText;
        TextView summaryText;
        TextView viewText;
        TextView commentText;
        TextView likeText;
        ImageView coverImage;

        VH(View v) {
            super(v);
            cardForeground = v.findViewById(R.id.cardForeground);
            deleteButton = v.findViewById(R.id.deleteButton);
            authorRow = v.findViewById(R.id.authorRow);
            avatar = v.findViewById(R.id.avatar);
            coverContainer = v.findViewById(R.id.coverImageContainer);
            authorText = v.findViewById(R.id.authorText);
            authorRoleBadge = v.findViewById(R.id.authorRoleBadge);
            timeText = v.findViewById(R.id.timeText);
            subjectText = v.findViewById(R.id.subjectText);
            summaryText = v.findViewById(R.id.summaryText);
            viewText = v.findViewById(R.id.viewText);
            commentText = v.findViewById(R.id.commentText);
            likeText = v.findViewById(R.id.likeText);
            coverImage = v.findViewById(R.id.coverImage);
        }
    }
}
