/*
 * Runs a forum search screen with two modes, threads and users, using DiscuzApiClient with the
 * login cookie kept in shared preferences. A query from the input box goes through doSearch on one
 * background thread, and the results come back on the UI thread to replace the active adapter's
 * list. Thread results load more pages as the list nears its end. Each batch of thread results is
 * merged with a per-thread stats cache stored as JSON in the same preferences. Up to six of those
 * threads then get their preview and like count refetched in parallel, and the results are written
 * back to the cache.
 */
package com.lannorix.cloud;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity {

    /**
     * One preferences file holds two things: the login cookie, read at start and again before each
     * search, and the search stats cache under KEY_CACHE_SEARCH_STATS.
     */
    private static final String PREFS_NAME = "dz34_login";
    private static final String KEY_COOKIE = "cookie";
    private static final String KEY_CACHE_SEARCH_STATS = "cache_search_thread_stats";

    private static final String SITE_URL = ForumEndpoints.site();

    private final DiscuzApiClient apiClient = new DiscuzApiClient();
    /**
     * Single thread, so a search and a page load run one after another in the order they were
     * submitted.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    /**
     * Two threads for the preview and like fetches started for each result batch, kept apart so
     * they do not queue behind searches.
     */
    private final ExecutorService previewExecutor = Executors.newFixedThreadPool(2);

    private TextView tabPosts;
    private TextView tabUsers;
    private View tabLinePosts;
    private View tabLineUsers;
    private View orderBar;
    private TextView orderByDateline;
    private TextView orderByLastpost;

    private EditText input;
    private TextView searchBtn;
    private RecyclerView recycler;
    private View emptyView;
    private TextView emptyText;

    private View loadingPanel;
    private TextView loadingText;

    private ThreadAdapter threadAdapter;
    private UserSearchAdapter userAdapter;
    private LinearLayoutManager layoutManager;

    private int currentTab = 0; // 0=posts, 1=users

    /**
     * Last page of thread results shown. Each search resets it to 1, and it advances only when a
     * later page comes back non-empty.
     */
    private int currentPage = 1;
    /**
     * loading covers a fresh search and loadingMore covers a page load. Either one stops the
     * scroll listener from starting another page, and hasMore turns false once a page comes back
     * empty.
     */
    private boolean loading = false;
    private boolean loadingMore = false;
    private boolean hasMore = false;

    /**
     * Query of the last accepted search. It stays empty until then, which keeps tab switches,
     * order switches and scrolling from searching.
     */
    private String currentQuery = "";
    private String currentOrderBy = "dateline";
    private String forumName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiChrome.useLightStatusBar(this);
        setContentView(R.layout.activity_search);

        // Used only as the forum label passed to the detail screen. A missing extra becomes empty,
        // so the label falls back to a fixed text.
        forumName = getIntent().getStringExtra("forumName");
        if (forumName == null)
            forumName = "";

        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Loads the saved session cookie into the client so that searches are made as the
        // logged-in user.
        apiClient.importCookieHeader(sp.getString(KEY_COOKIE, ""));

        input = findViewById(R.id.searchInput);
        searchBtn = findViewById(R.id.searchButton);
        tabPosts = findViewById(R.id.tabPosts);
        tabUsers = findViewById(R.id.tabUsers);
        orderBar = findViewById(R.id.orderBar);
        orderByDateline = findViewById(R.id.orderByDateline);
        orderByLastpost = findViewById(R.id.orderByLastpost);
        tabLinePosts = findViewById(R.id.tabLinePosts);
        tabLineUsers = findViewById(R.id.tabLineUsers);
        recycler = findViewById(R.id.searchRecycler);
        emptyView = findViewById(R.id.emptyPanel);
        emptyText = findViewById(R.id.emptyText);
        loadingPanel = findViewById(R.id.loadingPanel);
        loadingText = findViewById(R.id.loadingText);

        threadAdapter = new ThreadAdapter();
        threadAdapter.setShowCoverImages(false);
        userAdapter = new UserSearchAdapter();

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        // The thread adapter is attached first. switchTab later swaps adapters on this same
        // recycler.
        recycler.setAdapter(threadAdapter);

        threadAdapter.setOnThreadClickListener(this::openThreadDetail);

        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
                // Only downward scrolls can bring the end into view, so upward scrolls skip the
                // check.
                if (dy <= 0)
                    return;
                if (currentTab != 0)
                    return; // only posts support pagination
                if (loading || loadingMore || !hasMore)
                    return;
                if (TextUtils.isEmpty(currentQuery))
                    return;

                int total = threadAdapter.getItemCount();
                int visible = layoutManager.findLastVisibleItemPosition();
                // Triggers when the last visible row is within three of the end. For example, with
                // 20 rows, position 17 loads more and position 16 does not.
                if (total > 0 && visible >= total - 3) {
                    loadMorePosts();
                }
            }
        });

        findViewById(R.id.backButton).setOnClickListener(v -> finish());
        searchBtn.setOnClickListener(v -> doSearch());
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                doSearch();
                return true;
            }
            return false;
        });

        tabPosts.setOnClickListener(v -> switchTab(0));
        tabUsers.setOnClickListener(v -> switchTab(1));
        orderByDateline.setOnClickListener(v -> switchOrder("dateline"));
        orderByLastpost.setOnClickListener(v -> switchOrder("lastpost"));

        // The tab is already 0 here, so no animation runs, and with no query yet no search is
        // made. The call only sets the posts-tab look and the empty prompt.
        switchTab(0);
        updateOrderUi();
    }

    private void switchTab(int tab) {
        int previousTab = currentTab;
        currentTab = tab;

        boolean postsTab = tab == 0;
        // Animates only when the tab actually changes, so tapping the active tab does not pulse
        // it.
        animateTabSelection(postsTab ? tabPosts : tabUsers, previousTab != tab);
        tabPosts.setTextColor(postsTab ? 0xFF2B313A : 0xFF8D96A3);
        tabUsers.setTextColor(postsTab ? 0xFF8D96A3 : 0xFF2B313A);
        tabLinePosts.setVisibility(postsTab ? View.VISIBLE : View.INVISIBLE);
        tabLineUsers.setVisibility(postsTab ? View.INVISIBLE : View.VISIBLE);
        // Ordering applies only to thread search, so its bar is hidden on the users tab.
        orderBar.setVisibility(postsTab ? View.VISIBLE : View.GONE);

        recycler.setAdapter(postsTab ? threadAdapter : userAdapter);

        // The empty prompt for the new tab is shown before any results arrive. A rerun search
        // hides it again if it finds something.
        emptyView.setVisibility(View.VISIBLE);
        emptyText.setText(getString(postsTab ? R.string.search_empty_posts : R.string.search_empty_users));

        // doSearch reads the input box, not currentQuery, so the rerun uses whatever text is there
        // now and goes through the login check again.
        if (!TextUtils.isEmpty(currentQuery)) {
            doSearch();
        }
    }

    private void switchOrder(String orderBy) {
        // Any value other than "lastpost" becomes "dateline". Choosing the order already in use
        // does nothing.
        String next = "lastpost".equals(orderBy) ? "lastpost" : "dateline";
        if (TextUtils.equals(currentOrderBy, next))
            return;
        currentOrderBy = next;
        updateOrderUi();
        // User search has no ordering, so only a posts-tab query is rerun.
        if (currentTab == 0 && !TextUtils.isEmpty(currentQuery)) {
            doSearch();
        }
    }

    private void updateOrderUi() {
        boolean lastpost = "lastpost".equals(currentOrderBy);
        // Always animates, including on the first call from onCreate.
        animateTabSelection(lastpost ? orderByLastpost : orderByDateline, true);
        orderByDateline.setBackgroundResource(lastpost ? 0 : R.drawable.bg_board_tab_selected);
        orderByLastpost.setBackgroundResource(lastpost ? R.drawable.bg_board_tab_selected : 0);
        orderByDateline.setTextColor(lastpost ? 0xFF7C8794 : 0xFF1687F8);
        orderByLastpost.setTextColor(lastpost ? 0xFF1687F8 : 0xFF7C8794);
    }

    private void animateTabSelection(View target, boolean animate) {
        if (target == null || !animate)
            return;
        // Cancelling first lets rapid taps restart the pulse from the reduced scale instead of
        // stacking animations.
        target.animate().cancel();
        target.setScaleX(0.94f);
        target.setScaleY(0.94f);
        target.setAlpha(0.72f);
        target.animate()
                .scaleX(1f)
                .scaleY(1f)
                .alpha(1f)
                .setDuration(180L)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .start();
    }

    private void doSearch() {
        // If no auth cookie can be found, the login screen opens and nothing is searched.
        if (!ensureLoginBeforeSearch())
            return;
        // The text is trimmed, so a whitespace-only input is rejected with the toast just like an
        // empty one.
        String query = input.getText() == null ? "" : input.getText().toString().trim();
        if (TextUtils.isEmpty(query)) {
            Toast.makeText(this, "请输入搜索内容", Toast.LENGTH_SHORT).show();
            return;
        }

        currentQuery = query;
        currentPage = 1;
        hasMore = false;
        // Set before the request so the scroll listener cannot start a page load, and so any page
        // result still in flight is dropped when it arrives.
        loading = true;
        showLoading(getString(R.string.search_loading));

        ioExecutor.execute(() -> {
            try {
                // The posts tab fetches the first page in the chosen order. The users tab always
                // asks for page 1, since it has no paging.
                if (currentTab == 0) {
                    List<ThreadItem> searchItems = apiClient.searchThreads(SITE_URL, "", query, currentPage,
                            currentOrderBy);
                    runOnUiThread(() -> {
                        // Cached counts fill in zero or blank fields before display. The merged
                        // list is then saved back so later searches can reuse it.
                        List<ThreadItem> merged = mergeCachedStats(searchItems);
                        threadAdapter.replaceAll(merged);
                        writeStatsCache(merged);
                        prefetchLikes(merged);
                        // Any non-empty first page allows paging; an empty one leaves hasMore
                        // false.
                        hasMore = !merged.isEmpty();
                        loading = false;
                        hideLoading();
                        emptyView.setVisibility(merged.isEmpty() ? View.VISIBLE : View.GONE);
                    });
                } else {
                    List<DiscuzApiClient.SearchUser> users = apiClient.searchUsers(SITE_URL, query, 1);
                    runOnUiThread(() -> {
                        userAdapter.replaceAll(users);
                        loading = false;
                        hideLoading();
                        emptyView.setVisibility(users.isEmpty() ? View.VISIBLE : View.GONE);
                    });
                }
            } catch (Throwable t) {
                // Throwable is caught, so any failure, including a runtime error from parsing,
                // ends with the message on the empty panel instead of a loading panel left on
                // screen.
                runOnUiThread(() -> {
                    loading = false;
                    hideLoading();
                    emptyView.setVisibility(View.VISIBLE);
                    emptyText.setText("搜索失败：" + (t.getMessage() == null ? "unknown" : t.getMessage()));
                });
            }
        });
    }

    private void loadMorePosts() {
        // Set right away on the UI thread, so further scroll events do not queue duplicate page
        // requests.
        loadingMore = true;
        showLoading("正在加载更多...");
        // Page number and query are captured now. currentPage moves forward only after a non-empty
        // page arrives.
        int nextPage = currentPage + 1;
        String query = currentQuery;
        ioExecutor.execute(() -> {
            try {
                List<ThreadItem> pageItems = apiClient.searchThreads(SITE_URL, "", query, nextPage, currentOrderBy);
                runOnUiThread(() -> {
                    loadingMore = false;
                    // A search started since this page was asked for replaces the list, so the
                    // page is dropped and the search's loading panel stays.
                    if (loading) return;
                    hideLoading();
                    // An empty page ends paging for this query, and currentPage stays where it
                    // was.
                    if (pageItems.isEmpty()) {
                        hasMore = false;
                        return;
                    }
                    currentPage = nextPage;
                    hasMore = true;
                    List<ThreadItem> merged = mergeCachedStats(pageItems);
                    threadAdapter.appendAll(merged);
                    // The whole list snapshot is saved, not only the new page.
                    writeStatsCache(threadAdapter.getItemsSnapshot());
                    prefetchLikes(merged);
                });
            } catch (Throwable t) {
                runOnUiThread(() -> {
                    // A failure leaves hasMore as it was, so the next downward scroll near the end
                    // asks for the same page number again.
                    loadingMore = false;
                    hideLoading();
                    Toast.makeText(this, "加载更多失败：" + (t.getMessage() == null ? "unknown" : t.getMessage()),
                            Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    private void openThreadDetail(ThreadItem item) {
        Intent detail = new Intent(this, ThreadDetailActivity.class);
        detail.putExtra("extra_tid", item.tid);
        // The current cookie is passed along so the detail screen uses the same session.
        detail.putExtra("extra_cookie", apiClient.exportCookieHeader());
        // Falls back to a fixed label when no forum name came in with the intent.
        detail.putExtra("extra_forum_name",
                TextUtils.isEmpty(forumName) ? "搜索结果" : forumName);
        // A preview image is passed only when there is a URL and ThreadItem.isPendingImageUrl does
        // not flag it.
        if (!TextUtils.isEmpty(item.imageUrl) && !ThreadItem.isPendingImageUrl(item.imageUrl)) {
            detail.putExtra("extra_preview_image_url", item.imageUrl);
        }
        startActivity(detail);
    }

    private void prefetchLikes(List<ThreadItem> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        // Only the first six items with a tid are fetched. Null or tid-less items are skipped
        // without counting toward the limit, so with one null at the head, items two to seven are
        // fetched.
        int limit = 6;
        int count = 0;
        for (ThreadItem item : items) {
            if (item == null || TextUtils.isEmpty(item.tid)) {
                continue;
            }
            if (count >= limit) {
                break;
            }
            count++;
            // Each task captures its own item, and at most two run at once on previewExecutor.
            previewExecutor.execute(() -> {
                // A failure in either fetch silently drops the update for that thread, and its row
                // keeps the values it already had.
                try {
                    DiscuzApiClient.ThreadPreview preview = apiClient.fetchThreadPreviewForList(
                            SITE_URL,
                            item.tid,
                            true);
                    // Like state is fetched with the uid parsed from the cookie, which is empty if
                    // none is found.
                    DiscuzApiClient.ThreadRecommendState state = apiClient.fetchThreadRecommendState(
                            SITE_URL,
                            item.tid,
                            readLoginUidFromCookie());
                    runOnUiThread(() -> {
                        if (preview != null) {
                            // The preview's dateline wins unless it is blank. The like count from
                            // the recommend state wins over the preview's count when present.
                            threadAdapter.updatePreview(
                                    item.tid,
                                    preview.summary,
                                    preview.imageUrl,
                                    preview.imageUrls,
                                    TextUtils.isEmpty(preview.dateline) ? item.dateline : preview.dateline,
                                    preview.author,
                                    preview.authorId,
                                    preview.authorRole,
                                    preview.replies,
                                    preview.views,
                                    state != null ? state.count : preview.likes,
                                    true);
                        }
                        // Runs even when the preview fetch returned null, so a like count alone
                        // still reaches the list.
                        if (state != null) {
                            threadAdapter.updateLikes(item.tid, state.count);
                        }
                        // The full snapshot is written after each thread's update, so every
                        // completed fetch ends up cached.
                        writeStatsCache(threadAdapter.getItemsSnapshot());
                    });
                } catch (Throwable ignored) {
                }
            });
        }
    }

    private List<ThreadItem> mergeCachedStats(List<ThreadItem> source) {
        if (source == null || source.isEmpty()) {
            // Null becomes a new empty list so callers can use isEmpty and replaceAll. An empty
            // list is returned as is.
            return source == null ? new ArrayList<>() : source;
        }
        JSONObject cache = readStatsCache();
        // With no cache, the original list is returned unchanged rather than copied.
        if (cache.length() == 0) {
            return source;
        }
        ArrayList<ThreadItem> out = new ArrayList<>();
        for (ThreadItem item : source) {
            if (item == null || TextUtils.isEmpty(item.tid)) {
                out.add(item);
                continue;
            }
            // Cache keys are trimmed tids, matching what writeStatsCache stores.
            JSONObject cached = cache.optJSONObject(item.tid.trim());
            if (cached == null) {
                out.add(item);
                continue;
            }

            // A server count is kept unless it is zero or blank. For example, replies "0" with a
            // cached "12" shows 12, while "1,234" is kept. A field missing from the cache falls
            // back to the item's own value.
            String replies = isZeroCount(item.replies) ? cached.optString("replies", item.replies) : item.replies;
            String views = isZeroCount(item.views) ? cached.optString("views", item.views) : item.views;
            String likes = isZeroCount(item.likes) ? cached.optString("likes", item.likes) : item.likes;
            // The author role comes from the cache only when the item has none.
            String role = TextUtils.isEmpty(item.authorRole) ? cached.optString("authorRole", "") : item.authorRole;

            // A new ThreadItem is built instead of changing the original, and every other field is
            // copied as is.
            out.add(new ThreadItem(
                    item.tid,
                    item.subject,
                    item.summary,
                    item.imageUrl,
                    item.imageUrls,
                    item.author,
                    item.authorId,
                    role,
                    item.avatarUrl,
                    replies,
                    views,
                    likes,
                    item.dateline,
                    item.favoriteId));
        }
        return out;
    }

    private void writeStatsCache(List<ThreadItem> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        try {
            // Starts from the stored cache so entries from earlier searches are kept. Each tid's
            // entry is replaced whole with the current values.
            JSONObject cache = readStatsCache();
            for (ThreadItem item : items) {
                if (item == null || TextUtils.isEmpty(item.tid)) {
                    continue;
                }
                JSONObject obj = new JSONObject();
                obj.put("replies", item.replies);
                obj.put("views", item.views);
                obj.put("likes", item.likes);
                obj.put("authorRole", item.authorRole);
                cache.put(item.tid.trim(), obj);
            }
            // apply() writes to disk asynchronously but updates the in-memory preferences at once,
            // so the next readStatsCache in this process sees the new value.
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                    .edit()
                    .putString(KEY_CACHE_SEARCH_STATS, cache.toString())
                    .apply();
        } catch (Throwable ignored) {
        }
    }

    private JSONObject readStatsCache() {
        try {
            SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            String raw = sp.getString(KEY_CACHE_SEARCH_STATS, "");
            if (TextUtils.isEmpty(raw)) {
                return new JSONObject();
            }
            // Corrupt or non-object JSON throws and is caught, giving an empty cache, so merging
            // then changes nothing.
            return new JSONObject(raw);
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    private String readLoginUidFromCookie() {
        String cookie = apiClient.exportCookieHeader();
        if (TextUtils.isEmpty(cookie)) {
            return "";
        }
        // Matches every cookie whose name ends in "_auth", case-insensitively, and captures its
        // value up to the next semicolon. For example, "pre_auth=abc; x=1" captures "abc".
        Matcher authMatcher = Pattern.compile("(?i)(?:^|;\\s*)[^=]*_auth=([^;]+)").matcher(cookie);
        while (authMatcher.find()) {
            String authValue = authMatcher.group(1);
            if (TextUtils.isEmpty(authValue)) {
                continue;
            }
            // %09 and %7C are the URL-encoded tab and pipe. The uid is the first digit run wrapped
            // in either one, with the tab form checked first, so an auth value "a%09123%09b" gives
            // 123.
            Matcher tabAuth = Pattern.compile("%09([0-9]+)%09").matcher(authValue);
            if (tabAuth.find()) {
                return tabAuth.group(1);
            }
            Matcher pipeAuth = Pattern.compile("%7C([0-9]+)%7C").matcher(authValue);
            if (pipeAuth.find()) {
                return pipeAuth.group(1);
            }
        }
        // No matching cookie, or no digit run in any auth value, gives an empty uid.
        return "";
    }

    private boolean isZeroCount(String raw) {
        // Commas are stripped first, so "0", " 0 " and blank count as zero, while "1,000" becomes
        // 1000 and does not. A value like "00" is not treated as zero.
        String value = raw == null ? "" : raw.replace(",", "").trim();
        return TextUtils.isEmpty(value) || "0".equals(value);
    }

    private void showLoading(String text) {
        loadingPanel.setVisibility(View.VISIBLE);
        loadingText.setText(text);
    }

    private void hideLoading() {
        loadingPanel.setVisibility(View.GONE);
    }

    private boolean ensureLoginBeforeSearch() {
        // A cookie already loaded into the client is enough, so no preferences are read.
        if (apiClient.hasAuthCookie()) {
            return true;
        }
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Re-reads the stored cookie, which may have been saved since onCreate loaded it.
        String cached = sp.getString(KEY_COOKIE, "");
        if (!TextUtils.isEmpty(cached)) {
            apiClient.importCookieHeader(cached);
            if (apiClient.hasAuthCookie()) {
                return true;
            }
        }
        // Without an auth cookie the login screen opens and this search is abandoned, so the user
        // must search again afterwards.
        startActivity(new Intent(this, LoginActivity.class));
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts running tasks and drops queued ones, so no new network work
        // starts once the screen is gone.
        ioExecutor.shutdownNow();
        previewExecutor.shutdownNow();
    }
}
