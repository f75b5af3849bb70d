/*
 * Shows one list for the signed-in account (its own threads, its replies or its favorites, chosen
 * by the mode extra), with pull-to-refresh and paging as the list scrolls. Each page is fetched on
 * a single-thread executor. Threads whose ids are in a persisted removed-id set are marked, and on
 * refresh counts from a per-mode JSON cache in shared preferences are merged in before the adapter
 * is updated. A two-thread pool then fetches previews and like counts for up to six items. The
 * cache is rewritten from the adapter snapshot after each change, so a later open can show items
 * before the network returns.
 */
package com.lannorix.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyPostsActivity extends AppCompatActivity {
    /**
     * Intent extra key and its accepted values; any other value, or no value, falls back to
     * MODE_POSTS through normalizeMode.
     */
    public static final String EXTRA_MODE = "mode";
    public static final String MODE_POSTS = "posts";
    public static final String MODE_REPLIES = "replies";
    public static final String MODE_FAVORITES = "favorites";

    /**
     * One preferences file holds the saved session cookie, the removed-thread id set and the three
     * per-mode list caches.
     */
    private static final String PREFS_NAME = "dz34_login";
    private static final String KEY_COOKIE = "cookie";
    private static final String KEY_DELETED_THREAD_IDS = "local_deleted_thread_ids";
    private static final String SITE_URL = ForumEndpoints.site();
    /**
     * One cache key per mode, picked by currentCacheKey, so one mode never reads or overwrites
     * another mode's cached list.
     */
    private static final String KEY_CACHE_MY_POSTS = "cache_my_posts_threads";
    private static final String KEY_CACHE_MY_REPLIES = "cache_my_reply_threads";
    private static final String KEY_CACHE_MY_FAVORITES = "cache_my_favorite_threads";
    /**
     * Appended to a subject to mark a removed thread; every check uses contains, so adding it
     * twice still leaves one copy.
     */
    private static final String DELETED_SUFFIX = "（帖子被删除）";

    private final DiscuzApiClient apiClient = new DiscuzApiClient();
    /**
     * List loads and favorite deletions run here one at a time, so a delete never runs alongside a
     * page fetch.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    /**
     * Preview and like-count fetches run up to two at a time, separate from the list loads.
     */
    private final ExecutorService previewExecutor = Executors.newFixedThreadPool(2);

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recycler;
    private ThreadAdapter adapter;
    private View emptyPanel;
    private TextView emptyText;
    private View loadingPanel;
    private TextView loadingText;
    private TextView pageTitle;
    private LinearLayoutManager layoutManager;

    /**
     * Last page that returned items; a scroll load asks for currentPage + 1.
     */
    private int currentPage = 1;
    /**
     * Blocks overlapping loads; set on the UI thread before the task is queued and cleared only in
     * the UI-thread callbacks.
     */
    private boolean loading = false;
    /**
     * Cleared once a page comes back empty, which stops scroll paging until a refresh sets it
     * again.
     */
    private boolean hasMore = true;
    private String mode = MODE_POSTS;
    /**
     * Ignores null intents and any other action, then passes the removed thread id extra to
     * markAuditThreadDeletedLocal on the main thread.
     */
    private final BroadcastReceiver auditRemovedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            if (!"com.lannorix.cloud.ACTION_AUDIT_THREAD_REMOVED".equals(intent.getAction())) return;
            markAuditThreadDeletedLocal(intent.getStringExtra("extra_removed_tid"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiChrome.useLightStatusBar(this);
        setContentView(R.layout.activity_my_posts);
        // The mode stays fixed for the activity's lifetime, so the cache key, title and empty text
        // always agree.
        mode = normalizeMode(getIntent().getStringExtra(EXTRA_MODE));

        // The saved cookie is loaded into the client before the auth check below; without it a
        // fresh start would always go to the login screen.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String cookie = prefs.getString(KEY_COOKIE, "");
        if (!TextUtils.isEmpty(cookie)) {
            apiClient.importCookieHeader(cookie);
        }

        View backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(v -> finish());

        refreshLayout = findViewById(R.id.refreshLayout);
        recycler = findViewById(R.id.myPostsRecycler);
        emptyPanel = findViewById(R.id.emptyPanel);
        pageTitle = findViewById(R.id.pageTitle);
        emptyText = findViewById(R.id.emptyText);
        loadingPanel = findViewById(R.id.loadingPanel);
        loadingText = findViewById(R.id.loadingText);

        adapter = new ThreadAdapter();
        adapter.setShowCoverImages(false);
        adapter.setOnThreadClickListener(this::openThreadDetail);
        adapter.setOnFavoriteDeleteClickListener(this::deleteFavoriteItem);
        if (pageTitle != null) {
            pageTitle.setText(pageTitleText());
        }
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        recycler.setAdapter(adapter);
        // Both callbacks try paging: onScrolled for downward or zero-delta moves, and the idle
        // state for a list that stops at its end; maybeLoadMore filters the repeated calls.
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (dy >= 0) {
                    maybeLoadMore();
                }
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    maybeLoadMore();
                }
            }
        });
        refreshLayout.setOnRefreshListener(() -> loadPosts(true));

        // The check runs after the views are set up and returns before the receiver is registered;
        // onDestroy then unregisters a receiver that was never registered, and the catch there
        // absorbs the exception that causes.
        if (!apiClient.hasAuthCookie()) {
            startActivity(new Intent(this, LoginActivity.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            finish();
            return;
        }

        registerAuditRemovedReceiver();
        loadPosts(true);
    }

    private void registerAuditRemovedReceiver() {
        IntentFilter filter = new IntentFilter("com.lannorix.cloud.ACTION_AUDIT_THREAD_REMOVED");
        // From Android 13 a runtime receiver must state whether it is exported; not exported
        // limits it to broadcasts from within this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(auditRemovedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(auditRemovedReceiver, filter);
        }
    }

    /**
     * Loads page 1 (refresh) or the next page in the background and applies the result on the UI
     * thread. A refresh first shows the cached list if there is one, so the loading panel appears
     * only when nothing is listed and the user did not pull. If a load is already running, a
     * refresh just stops the pull spinner and returns, and the running load's result stays.
     */
    private void loadPosts(boolean refresh) {
        if (loading) {
            if (refresh) {
                refreshLayout.setRefreshing(false);
            }
            return;
        }
        if (refresh) {
            currentPage = 1;
            hasMore = true;
            adapter.closeFavoriteActions();
            // Read before anything changes: after a pull the footer stays hidden because the pull
            // spinner already shows progress.
            boolean pullToRefresh = refreshLayout != null && refreshLayout.isRefreshing();
            List<ThreadItem> cachedItems = readPostsCache();
            if (!cachedItems.isEmpty()) {
                adapter.replaceAll(cachedItems);
                adapter.setLoadingFooter(!pullToRefresh);
                emptyPanel.setVisibility(View.GONE);
            }
            if (adapter.getThreadItemCount() == 0) {
                if (refreshLayout == null || !refreshLayout.isRefreshing()) {
                    showLoading("正在加载...");
                } else {
                    hideLoading();
                }
            } else {
                hideLoading();
            }
        } else {
            adapter.closeFavoriteActions();
            adapter.setLoadingFooter(true);
        }
        loading = true;

        // The page is fixed here and captured by the task; currentPage moves only after a
        // non-empty result, so a failed page is requested again on the next scroll.
        final int page = refresh ? 1 : currentPage + 1;
        ioExecutor.execute(() -> {
            try {
                // Removed-thread marks are applied on the worker thread, reading the id set from
                // preferences, before the items reach the adapter.
                List<ThreadItem> items = applyDeletedMarks(isReplyMode()
                        ? apiClient.fetchMyReplies(SITE_URL, page)
                        : isFavoriteMode() ? apiClient.fetchMyFavorites(SITE_URL, page) : apiClient.fetchMyThreads(SITE_URL, page));
                // Saves any cookie changes from the request so later launches reuse them.
                persistCurrentCookie();
                runOnUiThread(() -> {
                    // Only a refresh merges cached counts, since page 1 replaces the list the
                    // cache mirrors; appended pages are used as returned.
                    List<ThreadItem> finalItems = refresh ? mergeCachedStats(items) : items;
                    loading = false;
                    hideLoading();
                    adapter.setLoadingFooter(false);
                    refreshLayout.setRefreshing(false);
                    if (refresh) {
                        adapter.replaceAll(finalItems);
                    } else {
                        adapter.appendAll(finalItems);
                    }
                    // The cache mirrors the whole adapter list, not just this page, so later pages
                    // are shown on the next open as well.
                    writePostsCache(adapter.getItemsSnapshot());
                    prefetchStats(finalItems);
                    if (!finalItems.isEmpty()) {
                        currentPage = page;
                    }
                    // An empty page ends paging; for example, page 3 returning nothing keeps
                    // currentPage at 2 and sets hasMore to false.
                    hasMore = !finalItems.isEmpty();
                    emptyPanel.setVisibility(adapter.getThreadItemCount() == 0 ? View.VISIBLE : View.GONE);
                    emptyText.setText(emptyTextValue());
                });
            } catch (Throwable throwable) {
                runOnUiThread(() -> {
                    loading = false;
                    hideLoading();
                    adapter.setLoadingFooter(false);
                    refreshLayout.setRefreshing(false);
                    emptyPanel.setVisibility(adapter.getThreadItemCount() == 0 ? View.VISIBLE : View.GONE);
                    emptyText.setText(adapter.getThreadItemCount() == 0 ? "加载失败" : emptyTextValue());
                    Toast.makeText(this, "加载失败：" + safeError(throwable), Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * Starts the next page when the last visible position is within two of the thread count, or
     * when the list cannot scroll further down. Example: with 20 threads, showing position 18
     * triggers a load because 18 >= 20 - 2. Nothing happens while a load runs, after an empty
     * page, or when no threads are listed.
     */
    private void maybeLoadMore() {
        if (loading || !hasMore || adapter.getThreadItemCount() == 0) return;
        boolean reachEnd = layoutManager.findLastVisibleItemPosition() >= adapter.getThreadItemCount() - 2
                || !recycler.canScrollVertically(1);
        if (reachEnd) {
            loadPosts(false);
        }
    }

    /**
     * Deletes one favorite on the server, then finds the row again by favoriteId rather than by
     * the tapped position, because the list can change while the request runs. Items with no
     * favoriteId, or whose favorite is already being deleted, are ignored, so a double tap sends
     * one request.
     */
    private void deleteFavoriteItem(int itemPos, ThreadItem item) {
        if (item == null || TextUtils.isEmpty(item.favoriteId) || adapter.isDeletingFavorite(item.favoriteId)) {
            return;
        }
        adapter.setDeletingFavoriteId(item.favoriteId);
        ioExecutor.execute(() -> {
            try {
                apiClient.deleteFavorite(SITE_URL, item.favoriteId);
                persistCurrentCookie();
                runOnUiThread(() -> {
                    int adapterPos = findAdapterPositionByFavoriteId(item.favoriteId);
                    if (adapterPos >= 0) {
                        adapter.removeThreadItemAtAdapterPosition(adapterPos);
                    }
                    // An empty string clears the deleting marker.
                    adapter.setDeletingFavoriteId("");
                    adapter.closeFavoriteActions();
                    emptyPanel.setVisibility(adapter.getThreadItemCount() == 0 ? View.VISIBLE : View.GONE);
                    emptyText.setText(emptyTextValue());
                    Toast.makeText(this, "已删除收藏", Toast.LENGTH_SHORT).show();
                    writePostsCache(adapter.getItemsSnapshot());
                });
            } catch (Throwable throwable) {
                // On failure the action menu for that favorite is opened again so the delete can
                // be retried.
                runOnUiThread(() -> {
                    adapter.setDeletingFavoriteId("");
                    adapter.openFavoriteActions(item.favoriteId);
                    writePostsCache(adapter.getItemsSnapshot());
                    Toast.makeText(this, "删除失败：" + safeError(throwable), Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * Linear search over the adapter snapshot. An empty id or no match gives NO_POSITION (-1), and
     * the caller then skips the removal.
     */
    private int findAdapterPositionByFavoriteId(String favoriteId) {
        if (TextUtils.isEmpty(favoriteId)) return RecyclerView.NO_POSITION;
        List<ThreadItem> items = adapter.getItemsSnapshot();
        for (int i = 0; i < items.size(); i++) {
            ThreadItem item = items.get(i);
            if (item != null && TextUtils.equals(favoriteId, item.favoriteId)) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    /**
     * Marks a removed thread in three places: the persisted id set (so later loads mark it too),
     * the live list and the cached list. Ids are trimmed before comparing, and a blank id does
     * nothing.
     */
    private void markAuditThreadDeletedLocal(String tid) {
        String normalizedTid = tid == null ? "" : tid.trim();
        if (normalizedTid.isEmpty()) return;

        markDeletedThreadId(normalizedTid);

        List<ThreadItem> current = adapter.getItemsSnapshot();
        List<ThreadItem> updatedRuntime = new ArrayList<>();
        boolean changed = false;
        for (int i = 0; i < current.size(); i++) {
            ThreadItem item = current.get(i);
            if (item == null) continue;
            if (normalizedTid.equals(safe(item.tid).trim())) {
                changed = true;
                updatedRuntime.add(withDeletedMark(item));
            } else {
                updatedRuntime.add(item);
            }
        }
        // The adapter is replaced only when an item matched.
        if (changed) {
            adapter.replaceAll(updatedRuntime);
        }

        // The cache is read on its own because it can hold items the live list lacks;
        // readPostsCache already applies marks, including the id saved above.
        List<ThreadItem> cached = readPostsCache();
        List<ThreadItem> updatedCache = new ArrayList<>();
        boolean cacheChanged = false;
        for (ThreadItem item : cached) {
            if (item == null) continue;
            if (normalizedTid.equals(safe(item.tid).trim())) {
                cacheChanged = true;
                updatedCache.add(withDeletedMark(item));
            } else {
                updatedCache.add(item);
            }
        }
        // The cache is rewritten from the cached list, not the live one.
        if (cacheChanged || changed) {
            writePostsCache(updatedCache);
            emptyPanel.setVisibility(adapter.getThreadItemCount() == 0 ? View.VISIBLE : View.GONE);
            emptyText.setText(emptyTextValue());
        }
    }

    /**
     * The stored set is copied before adding, because a set returned by getStringSet must not be
     * changed in place.
     */
    private void markDeletedThreadId(String tid) {
        if (TextUtils.isEmpty(tid)) return;
        Set<String> values = new HashSet<>(readDeletedThreadIds());
        values.add(tid.trim());
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .edit()
                .putStringSet(KEY_DELETED_THREAD_IDS, values)
                .apply();
    }

    private Set<String> readDeletedThreadIds() {
        Set<String> stored = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .getStringSet(KEY_DELETED_THREAD_IDS, null);
        return stored == null ? new HashSet<>() : new HashSet<>(stored);
    }

    /**
     * Returns the source list itself when nothing matches, otherwise a new list with marked
     * copies; null becomes an empty list. Null items are dropped only when at least one item is
     * marked.
     */
    private List<ThreadItem> applyDeletedMarks(List<ThreadItem> source) {
        if (source == null || source.isEmpty()) {
            return source == null ? new ArrayList<>() : source;
        }
        Set<String> deleted = readDeletedThreadIds();
        if (deleted.isEmpty()) {
            return source;
        }
        List<ThreadItem> marked = new ArrayList<>(source.size());
        boolean changed = false;
        for (ThreadItem item : source) {
            if (item == null) continue;
            if (deleted.contains(safe(item.tid).trim())) {
                marked.add(withDeletedMark(item));
                changed = true;
            } else {
                marked.add(item);
            }
        }
        return changed ? marked : source;
    }

    /**
     * Builds a copy with the suffix added once and auditing forced to false, so a removed thread
     * is never shown as under review.
     */
    private ThreadItem withDeletedMark(ThreadItem item) {
        if (item == null) return null;
        String subject = safe(item.subject).trim();
        if (!subject.contains(DELETED_SUFFIX)) {
            subject = subject + DELETED_SUFFIX;
        }
        return new ThreadItem(
                item.tid,
                subject,
                item.summary,
                item.imageUrl,
                item.imageUrls,
                item.author,
                item.authorId,
                item.authorRole,
                item.avatarUrl,
                item.replies,
                item.views,
                item.likes,
                item.dateline,
                item.favoriteId,
                false
        );
    }

    /**
     * Starts at most six background tasks, for the first six items that have a thread id, each
     * fetching a preview and the like state. In reply and favorite modes the summary and images
     * are passed blank, and favorites also blank the author fields. A recommend-state count
     * replaces the preview's like count when present. Errors are ignored and leave the item as it
     * was.
     */
    private void prefetchStats(List<ThreadItem> items) {
        if (items == null || items.isEmpty()) return;
        int started = 0;
        for (ThreadItem item : items) {
            if (item == null || TextUtils.isEmpty(item.tid)) {
                continue;
            }
            if (started >= 6) break;
            started++;
            previewExecutor.execute(() -> {
                try {
                    DiscuzApiClient.ThreadPreview preview = apiClient.fetchThreadPreviewForList(SITE_URL, item.tid, true);
                    DiscuzApiClient.ThreadRecommendState recommendState = apiClient.fetchThreadRecommendState(
                            SITE_URL,
                            item.tid,
                            readLoginUidFromCookie()
                    );
                    // A null preview also discards the like state, although both were fetched.
                    if (preview == null) return;
                    runOnUiThread(() -> {
                        adapter.updatePreview(
                                item.tid,
                                isReplyMode() || isFavoriteMode() ? "" : preview.summary,
                                isReplyMode() || isFavoriteMode() ? "" : preview.imageUrl,
                                isReplyMode() || isFavoriteMode() ? null : preview.imageUrls,
                                TextUtils.isEmpty(preview.dateline) ? item.dateline : preview.dateline,
                                isFavoriteMode() ? "" : preview.author,
                                isFavoriteMode() ? "" : preview.authorId,
                                isFavoriteMode() ? "" : preview.authorRole,
                                preview.replies,
                                preview.views,
                                recommendState == null ? preview.likes : recommendState.count,
                                true
                        );
                        if (recommendState != null) {
                            adapter.updateLikes(item.tid, recommendState.count);
                        }
                        // Each finished preview rewrites the whole cache, so the fetched stats
                        // survive the next open.
                        writePostsCache(adapter.getItemsSnapshot());
                    });
                } catch (Throwable ignored) {
                }
            });
        }
    }

    /**
     * Pairs each incoming item with the cached item that has the same trimmed tid. Counts that are
     * empty or "0" take the cached value; for example incoming replies "0" with cached "12" gives
     * "12". An empty role also takes the cached role. A cached subject with DELETED_SUFFIX marks
     * the new subject and clears auditing; otherwise auditing stays set if either side had it.
     * Items with no tid or no cache entry pass through unchanged.
     */
    private List<ThreadItem> mergeCachedStats(List<ThreadItem> incoming) {
        if (incoming == null || incoming.isEmpty()) {
            return incoming == null ? new ArrayList<>() : incoming;
        }
        List<ThreadItem> cached = readPostsCache();
        if (cached.isEmpty()) return incoming;

        HashMap<String, ThreadItem> cachedByTid = new HashMap<>();
        for (ThreadItem item : cached) {
            if (item != null && !TextUtils.isEmpty(item.tid)) {
                cachedByTid.put(item.tid.trim(), item);
            }
        }

        List<ThreadItem> merged = new ArrayList<>();
        for (ThreadItem item : incoming) {
            if (item == null || TextUtils.isEmpty(item.tid)) {
                merged.add(item);
                continue;
            }
            ThreadItem old = cachedByTid.get(item.tid.trim());
            if (old == null) {
                merged.add(item);
                continue;
            }
            boolean deleted = safe(old.subject).contains(DELETED_SUFFIX);
            merged.add(new ThreadItem(
                    item.tid,
                    deleted ? appendDeletedSuffix(item.subject) : item.subject,
                    item.summary,
                    item.imageUrl,
                    item.imageUrls,
                    item.author,
                    item.authorId,
                    TextUtils.isEmpty(item.authorRole) ? old.authorRole : item.authorRole,
                    item.avatarUrl,
                    isZeroCount(item.replies) ? old.replies : item.replies,
                    isZeroCount(item.views) ? old.views : item.views,
                    isZeroCount(item.likes) ? old.likes : item.likes,
                    item.dateline,
                    item.favoriteId,
                    !deleted && (item.auditing || old.auditing)
            ));
        }
        return merged;
    }

    private String appendDeletedSuffix(String subject) {
        String normalized = safe(subject).trim();
        if (normalized.contains(DELETED_SUFFIX)) {
            return normalized;
        }
        return normalized + DELETED_SUFFIX;
    }

    /**
     * Serialises the list as a JSON string under the current mode's key. A null or empty list
     * removes the key, so a later read returns nothing. If serialising fails, the previous cache
     * stays.
     */
    private void writePostsCache(List<ThreadItem> items) {
        if (items == null || items.isEmpty()) {
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().remove(currentCacheKey()).apply();
            return;
        }
        try {
            JSONArray array = new JSONArray();
            for (ThreadItem item : items) {
                if (item == null) continue;
                JSONObject object = new JSONObject();
                object.put("tid", item.tid);
                object.put("subject", item.subject);
                object.put("summary", item.summary);
                object.put("imageUrl", item.imageUrl);
                object.put("imageUrls", new JSONArray(item.imageUrls));
                object.put("author", item.author);
                object.put("authorId", item.authorId);
                object.put("authorRole", item.authorRole);
                object.put("avatarUrl", item.avatarUrl);
                object.put("replies", item.replies);
                object.put("views", item.views);
                object.put("likes", item.likes);
                object.put("dateline", item.dateline);
                object.put("favoriteId", item.favoriteId);
                object.put("auditing", item.auditing);
                array.put(object);
            }
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString(currentCacheKey(), array.toString()).apply();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Rebuilds items from the cached JSON, with missing fields defaulting to empty text or "0"
     * counts. Author fields are blanked for favorites, whether known by the mode or by a stored
     * favoriteId. jsonStringArray cuts image URLs to three. Any parse error returns an empty list,
     * and removed marks are applied before returning.
     */
    private List<ThreadItem> readPostsCache() {
        try {
            String value = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(currentCacheKey(), "");
            if (TextUtils.isEmpty(value)) {
                return new ArrayList<>();
            }
            JSONArray array = new JSONArray(value);
            List<ThreadItem> result = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                String favoriteId = object.optString("favoriteId", "");
                boolean favoriteTab = isFavoriteMode() || !TextUtils.isEmpty(favoriteId);
                result.add(new ThreadItem(
                        object.optString("tid", ""),
                        object.optString("subject", ""),
                        object.optString("summary", ""),
                        object.optString("imageUrl", ""),
                        jsonStringArray(object.optJSONArray("imageUrls")),
                        favoriteTab ? "" : object.optString("author", ""),
                        favoriteTab ? "" : object.optString("authorId", "0"),
                        favoriteTab ? "" : object.optString("authorRole", ""),
                        favoriteTab ? "" : object.optString("avatarUrl", ""),
                        object.optString("replies", "0"),
                        object.optString("views", "0"),
                        object.optString("likes", "0"),
                        object.optString("dateline", ""),
                        favoriteId,
                        object.optBoolean("auditing", false)
                ));
            }
            return applyDeletedMarks(result);
        } catch (Throwable ignored) {
            return new ArrayList<>();
        }
    }

    /**
     * Null, blank and "0" all count as no value; "00" is kept as a real value.
     */
    private boolean isZeroCount(String value) {
        String text = value == null ? "" : value.trim();
        return text.isEmpty() || "0".equals(text);
    }

    /**
     * Keeps the first three non-empty trimmed strings; blanks are skipped and do not count toward
     * the three.
     */
    private List<String> jsonStringArray(JSONArray array) {
        List<String> values = new ArrayList<>();
        if (array == null) return values;
        for (int i = 0; i < array.length(); i++) {
            String value = array.optString(i, "").trim();
            if (!value.isEmpty()) {
                values.add(value);
            }
            if (values.size() >= 3) {
                break;
            }
        }
        return values;
    }

    private String currentCacheKey() {
        if (isReplyMode()) {
            return KEY_CACHE_MY_REPLIES;
        }
        if (isFavoriteMode()) {
            return KEY_CACHE_MY_FAVORITES;
        }
        return KEY_CACHE_MY_POSTS;
    }

    private boolean isReplyMode() {
        return MODE_REPLIES.equals(mode);
    }

    private boolean isFavoriteMode() {
        return MODE_FAVORITES.equals(mode);
    }

    private String normalizeMode(String value) {
        if (MODE_REPLIES.equals(value)) {
            return MODE_REPLIES;
        }
        if (MODE_FAVORITES.equals(value)) {
            return MODE_FAVORITES;
        }
        return MODE_POSTS;
    }

    private String pageTitleText() {
        if (isReplyMode()) {
            return "我的回复";
        }
        if (isFavoriteMode()) {
            return "我的收藏";
        }
        return "我的帖子";
    }

    private String emptyTextValue() {
        if (isReplyMode()) {
            return "暂无回复";
        }
        if (isFavoriteMode()) {
            return "暂无收藏";
        }
        return "暂无帖子";
    }

    /**
     * Looks at cookies whose name ends in _auth and returns the first run of digits between
     * URL-encoded tabs (%09), or failing that between URL-encoded pipes (%7C). Example: a value
     * containing %09123%09 gives "123". Returns an empty string when there is no cookie or no
     * match.
     */
    private String readLoginUidFromCookie() {
        String cookieHeader = apiClient.exportCookieHeader();
        if (TextUtils.isEmpty(cookieHeader)) return "";
        Matcher matcher = Pattern.compile("(?i)(?:^|;\\s*)[^=]*_auth=([^;]+)").matcher(cookieHeader);
        while (matcher.find()) {
            String auth = matcher.group(1);
            if (TextUtils.isEmpty(auth)) continue;
            Matcher tab = Pattern.compile("%09([0-9]+)%09").matcher(auth);
            if (tab.find()) return tab.group(1);
            Matcher pipe = Pattern.compile("%7C([0-9]+)%7C").matcher(auth);
            if (pipe.find()) return pipe.group(1);
        }
        return "";
    }

    /**
     * Passes the thread id, the current cookie and the page title. Items still under review also
     * pass their subject, summary and author (defaulting when empty). The preview image goes along
     * only when it is set and not a pending placeholder.
     */
    private void openThreadDetail(ThreadItem item) {
        Intent intent = new Intent(this, ThreadDetailActivity.class);
        intent.putExtra("extra_tid", item.tid);
        intent.putExtra("extra_cookie", apiClient.exportCookieHeader());
        intent.putExtra("extra_forum_name", pageTitleText());
        if (item.auditing) {
            intent.putExtra("extra_pending_review", true);
            intent.putExtra("extra_pending_subject", item.subject);
            intent.putExtra("extra_pending_message", item.summary);
            intent.putExtra("extra_pending_author", TextUtils.isEmpty(item.author) ? "我" : item.author);
        }
        if (!TextUtils.isEmpty(item.imageUrl) && !ThreadItem.isPendingImageUrl(item.imageUrl)) {
            intent.putExtra("extra_preview_image_url", item.imageUrl);
        }
        startActivity(intent);
    }

    private void showLoading(String message) {
        loadingPanel.setVisibility(View.VISIBLE);
        loadingText.setText(message);
    }

    private void hideLoading() {
        loadingPanel.setVisibility(View.GONE);
    }

    /**
     * Writes only a non-empty header, so an empty export never overwrites the saved cookie.
     */
    private void persistCurrentCookie() {
        String cookieHeader = apiClient.exportCookieHeader();
        if (!TextUtils.isEmpty(cookieHeader)) {
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString(KEY_COOKIE, cookieHeader).apply();
        }
    }

    /**
     * Falls back to a generic retry text when the throwable is null or has no message.
     */
    private String safeError(Throwable throwable) {
        String message = throwable == null ? "" : throwable.getMessage();
        return TextUtils.isEmpty(message) ? "请稍后重试" : message;
    }

    private String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * shutdownNow drops queued tasks and interrupts running ones on both executors.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(auditRemovedReceiver);
        } catch (Throwable ignored) {
        }
        ioExecutor.shutdownNow();
        previewExecutor.shutdownNow();
    }
}
