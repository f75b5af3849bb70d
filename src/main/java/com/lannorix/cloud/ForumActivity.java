/*
 * Runs one of three screens, picked in onCreate from its extras: the board index, one board's
 * thread list, or the home feed. The index loads its sections on the io thread and keeps the
 * signed-in account's name, avatar and counts in shared preferences, asking the forum again once
 * per session cookie on resume. Board and home screens share one ThreadAdapter. loadThreads
 * fetches pages on the io thread and drops stale answers by a generation counter, scrolling near
 * the end asks for the next page, and resolvePendingImages fills row previews on a separate pool.
 * Both executors are stopped in onDestroy.
 */
package com.lannorix.cloud;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Without EXTRA_FID: the forum index, the boards in sections plus the entry points to the user's
 * own screens. With EXTRA_FID: that board's threads under its board header (the 黄油资源 board as
 * butter cards). With EXTRA_HOME: the home feed, the forum's notices and newest threads under the
 * home header.
 */
public class ForumActivity extends AppCompatActivity {
    public static final String EXTRA_FID = "extra_fid";
    public static final String EXTRA_FORUM_NAME = "extra_forum_name";
    public static final String EXTRA_HOME = "extra_home";

    /**
     * Preferences file shared with the other screens: the session cookie sits under KEY_COOKIE and
     * the cached account under the cache_me_ keys, which forgetMe clears together.
     */
    private static final String PREFS_NAME = "dz34_login";
    private static final String KEY_COOKIE = "cookie";
    private static final String KEY_ME_UID = "cache_me_uid";
    private static final String KEY_ME_NAME = "cache_me_name";
    private static final String KEY_ME_AVATAR = "cache_me_avatar";
    private static final String KEY_ME_FANS = "cache_me_fans";
    private static final String KEY_ME_FOLLOWS = "cache_me_follows";
    private static final String KEY_ME_CREDITS = "cache_me_credits";
    // The profile's extras and the keys they are cached under.
    private static final String[][] ME_EXTRAS = {
            {UserProfileActivity.EXTRA_FANS, KEY_ME_FANS},
            {UserProfileActivity.EXTRA_FOLLOWS, KEY_ME_FOLLOWS},
            {UserProfileActivity.EXTRA_CREDITS, KEY_ME_CREDITS},
            {UserProfileActivity.EXTRA_YUNBI, "cache_me_yunbi"},
            {UserProfileActivity.EXTRA_EMAIL, "cache_me_email"},
            {UserProfileActivity.EXTRA_INTRO, "cache_me_intro"}
    };
    private static final String SITE_URL = ForumEndpoints.site();
    // Indexed by tab: 全部 (last post), 最新, 热门.
    private static final String[] TAB_ORDERS = {"", "dateline", "heats"};
    /**
     * Compared exactly with the EXTRA_FORUM_NAME extra, not the fid; only that board gets butter
     * cards and has every row's preview fetched.
     */
    private static final String BUTTER_BOARD = "黄油资源";

    /**
     * One client per screen; its cookie jar is filled from the session cookie in onCreate and
     * again in refreshMe.
     */
    private final DiscuzApiClient apiClient = new DiscuzApiClient();
    /**
     * A single thread, so requests run in the order they are queued: on the home feed,
     * measureLatency's stats request is queued before the first page, so noticeFid is set before
     * the notices request reads it.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    /**
     * Two threads for the per-row preview fetches, so they do not queue behind page loads on
     * ioExecutor.
     */
    private final ExecutorService previewExecutor = Executors.newFixedThreadPool(2);

    private RecyclerView recycler;
    private LinearLayoutManager layoutManager;
    private ThreadAdapter threadAdapter;
    private ThreadAdapter.BoardHeaderData header;
    private String fid = "";
    private String forumName = "";
    /**
     * Indexes TAB_ORDERS and tells the header which tab button is selected.
     */
    private int selectedTab = 0;
    /**
     * The last page that returned threads; the next page asked for is one past it.
     */
    private int currentPage = 1;
    private boolean loading = false;
    /**
     * Cleared when a page comes back empty or a load fails, which stops maybeLoadMore until the
     * next refresh.
     */
    private boolean hasMore = true;
    /**
     * Raised by every loadThreads call; an answer carrying an older number is ignored on arrival.
     */
    private int loadGeneration = 0;
    private boolean home = false;
    private boolean butterBoard = false;
    // Read by the home feed's notices request on the io thread, after the stats request set it there.
    private volatile String noticeFid = "";
    /**
     * Filled from the stats request on the UI thread; empty until it answers.
     */
    private String todayPosts = "";
    private String members = "";
    /**
     * Null until the first measurement, then the text of the latency badge.
     */
    private String latencyText = null;
    // The session the cached account belongs to, and the one the forum was last asked about.
    private String meCookie = "";
    private String meAskedCookie = "";

    // The profile hands back an edited name; the forum keeps none, so the cache holds it.
    private final ActivityResultLauncher<Intent> profileLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // A cancelled or dataless return leaves the cache as it is; an empty name also
                // keeps the cached one, but the entry is redrawn either way.
                if (result.getResultCode() != RESULT_OK || result.getData() == null) return;
                String name = safe(result.getData().getStringExtra("result_name"));
                if (!name.isEmpty()) {
                    getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString(KEY_ME_NAME, name).apply();
                }
                showMe();
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiChrome.useLightStatusBar(this);
        setContentView(R.layout.activity_forum);

        // The cookie handed over at login is saved where the other screens read it; a board
        // opened from the index has none and reads it back.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Read before the intent's cookie is saved, so after a new login the first refreshMe sees
        // a different cookie and drops the earlier account's cache.
        meCookie = prefs.getString(KEY_COOKIE, "");
        String cookie = getIntent().getStringExtra(MainActivity.EXTRA_COOKIE);
        if (!TextUtils.isEmpty(cookie)) {
            prefs.edit().putString(KEY_COOKIE, cookie).apply();
        } else {
            cookie = prefs.getString(KEY_COOKIE, "");
        }
        if (!TextUtils.isEmpty(cookie)) {
            // Without a cookie the client makes its requests with no session.
            apiClient.importCookieHeader(cookie);
        }

        fid = safe(getIntent().getStringExtra(EXTRA_FID));
        forumName = safe(getIntent().getStringExtra(EXTRA_FORUM_NAME));
        home = getIntent().getBooleanExtra(EXTRA_HOME, false);
        // Only the index screen has an empty fid and no home flag; a home intent carries no fid
        // and goes to setUpBoard because home is true.
        butterBoard = BUTTER_BOARD.equals(forumName);
        recycler = findViewById(R.id.listRecyclerView);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        if (fid.isEmpty() && !home) {
            setUpIndex();
        } else {
            setUpBoard();
        }
    }

    private void setUpIndex() {
        CommunitySectionAdapter adapter = new CommunitySectionAdapter();
        adapter.setClickListener(this::openBoard);
        adapter.setAd(null, v -> openAd());
        recycler.setAdapter(adapter);

        findViewById(R.id.communitySearchButton).setOnClickListener(v -> startActivity(new Intent(this, SearchActivity.class)));
        findViewById(R.id.itemMyPosts).setOnClickListener(v -> openMyPosts(MyPostsActivity.MODE_POSTS));
        findViewById(R.id.itemMyReplies).setOnClickListener(v -> openMyPosts(MyPostsActivity.MODE_REPLIES));
        findViewById(R.id.itemMyFav).setOnClickListener(v -> openMyPosts(MyPostsActivity.MODE_FAVORITES));
        findViewById(R.id.meProfileBlock).setOnClickListener(v -> openMyProfile());
        findViewById(R.id.itemHome).setOnClickListener(v -> startActivity(new Intent(this, ForumActivity.class).putExtra(EXTRA_HOME, true)));

        // Any error from the section fetch or its localizing falls back to BoardLocalizer's
        // defaults, so the adapter gets a list either way.
        ioExecutor.execute(() -> {
            List<CommunitySection> sections;
            try {
                sections = BoardLocalizer.localizeSections(apiClient.fetchForumSections(SITE_URL));
            } catch (Throwable throwable) {
                sections = BoardLocalizer.defaultSections();
            }
            // A final copy for the lambda, since sections is assigned in two places.
            List<CommunitySection> shown = sections;
            runOnUiThread(() -> adapter.setSections(shown));
        });
    }

    private void openBoard(ForumItem item) {
        Intent intent = new Intent(this, ForumActivity.class);
        intent.putExtra(EXTRA_FID, item.fid);
        intent.putExtra(EXTRA_FORUM_NAME, item.name);
        startActivity(intent);
    }

    private void openAd() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ForumEndpoints.defaultAd())));
    }

    private void openMyPosts(String mode) {
        Intent intent = new Intent(this, MyPostsActivity.class);
        intent.putExtra(MyPostsActivity.EXTRA_MODE, mode);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the index has the account entry; running on each resume picks up a cookie changed
        // by a login on another screen.
        if (fid.isEmpty() && !home) refreshMe();
    }

    /**
     * The 我的主页 entry shows the cached account at once. A session new to this screen drops the
     * cache, which belonged to an earlier one, and the forum is asked once per session.
     */
    private void refreshMe() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String cookie = prefs.getString(KEY_COOKIE, "");
        // Example: stored cookie A with meCookie A keeps the cache; a new login stores B while
        // meCookie is still A, so the cache is cleared and meCookie becomes B.
        if (!cookie.equals(meCookie)) {
            meCookie = cookie;
            forgetMe(prefs);
        }
        showMe();
        // The forum is asked at most once per cookie while this activity lives; meAskedCookie
        // starts empty, so an empty cookie is never asked about.
        if (cookie.equals(meAskedCookie)) return;
        meAskedCookie = cookie;
        // Re-imported because the cookie may have changed since onCreate.
        apiClient.importCookieHeader(cookie);
        ioExecutor.execute(() -> {
            try {
                DiscuzApiClient.Account account = apiClient.fetchAccount(SITE_URL);
                // storeMe runs on the UI thread; a failed fetch is dropped and the cache keeps
                // what it held.
                runOnUiThread(() -> storeMe(account));
            } catch (Throwable ignored) {
            }
        });
    }

    /**
     * Clears all nine cache keys: uid, name, avatar and the six keys in ME_EXTRAS.
     */
    private void forgetMe(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit().remove(KEY_ME_UID).remove(KEY_ME_NAME).remove(KEY_ME_AVATAR);
        for (String[] extra : ME_EXTRAS) {
            editor.remove(extra[1]);
        }
        editor.apply();
    }

    // A name already cached for the same account is kept: it may be one edited on the profile.
    private void storeMe(DiscuzApiClient.Account account) {
        if (account == null) return;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Another uid clears everything first, so the name read next is empty and the forum's name
        // is used; for the same uid a cached name wins.
        if (!account.uid.equals(prefs.getString(KEY_ME_UID, ""))) forgetMe(prefs);
        String name = prefs.getString(KEY_ME_NAME, "");
        // Only uid, name, avatar, fans, follows and credits are written; the yunbi, email and
        // intro keys keep what they held or stay cleared.
        prefs.edit()
                .putString(KEY_ME_UID, account.uid)
                .putString(KEY_ME_NAME, name.isEmpty() ? account.name : name)
                .putString(KEY_ME_AVATAR, account.avatarUrl)
                .putString(KEY_ME_FANS, account.fans)
                .putString(KEY_ME_FOLLOWS, account.follows)
                .putString(KEY_ME_CREDITS, account.credits)
                .apply();
        showMe();
    }

    private void showMe() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // With nothing cached the entry reads 我的主页; LocalAvatarStore.show looks for a file by uid,
        // then by name, before it falls back to the cached url.
        String uid = prefs.getString(KEY_ME_UID, "");
        String name = prefs.getString(KEY_ME_NAME, "");
        ((TextView) findViewById(R.id.meName)).setText(name.isEmpty() ? "我的主页" : name);
        // An avatar picked on the profile is stored on this device and shown first.
        LocalAvatarStore.show(findViewById(R.id.meAvatar), uid, name, prefs.getString(KEY_ME_AVATAR, ""));
    }

    /**
     * The account cached for this session is used when there is one; otherwise the forum is asked.
     */
    private void openMyProfile() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // A cached uid is enough to open the profile without a request.
        if (!TextUtils.isEmpty(prefs.getString(KEY_ME_UID, ""))) {
            openProfile();
            return;
        }
        // Nothing cached: the account is fetched first, stored, and the profile opened from the
        // cache.
        ioExecutor.execute(() -> {
            try {
                DiscuzApiClient.Account account = apiClient.fetchAccount(SITE_URL);
                runOnUiThread(() -> {
                    storeMe(account);
                    openProfile();
                });
            } catch (Throwable throwable) {
                runOnUiThread(() -> Toast.makeText(this, "获取用户信息失败：" + safeError(throwable), Toast.LENGTH_SHORT).show());
            }
        });
    }

    private void openProfile() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String uid = prefs.getString(KEY_ME_UID, "");
        // Also reached after a fetch; a null account (ignored by storeMe) or an empty uid ends
        // here with the login prompt.
        if (TextUtils.isEmpty(uid)) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, UserProfileActivity.class);
        intent.putExtra(UserProfileActivity.EXTRA_UID, uid);
        intent.putExtra(UserProfileActivity.EXTRA_NAME, prefs.getString(KEY_ME_NAME, ""));
        intent.putExtra(UserProfileActivity.EXTRA_AVATAR_URL, prefs.getString(KEY_ME_AVATAR, ""));
        // Empty cached values are left out, so the profile sees those extras as absent rather than
        // blank.
        for (String[] extra : ME_EXTRAS) {
            String value = prefs.getString(extra[1], "");
            if (!value.isEmpty()) intent.putExtra(extra[0], value);
        }
        // Launched for a result so that an edited name comes back to profileLauncher.
        profileLauncher.launch(intent);
    }

    private void setUpBoard() {
        // The index's header bar is hidden; these screens draw their header through
        // threadAdapter.setBoardHeader instead.
        findViewById(R.id.communityHeaderBar).setVisibility(View.GONE);
        threadAdapter = new ThreadAdapter();
        threadAdapter.setOnThreadClickListener(this::openThreadDetail);
        threadAdapter.setButterCardMode(butterBoard);
        recycler.setAdapter(threadAdapter);
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Upward scrolls never page; RecyclerView also calls this with dy 0 after a layout
                // pass, which lets a short first page ask for more.
                if (dy >= 0) {
                    maybeLoadMore();
                }
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Covers wait while a fling settles; when it stops the rows on screen load first.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // When scrolling stops, the tids now on screen get their covers first, and
                    // paging is checked again.
                    threadAdapter.setPriorityCoverTids(visibleTids());
                    maybeLoadMore();
                }
                // Covers are deferred only while settling and resumed on idle and while dragging.
                threadAdapter.setDeferCoverImages(newState == RecyclerView.SCROLL_STATE_SETTLING);
            }
        });
        if (home) {
            // measureLatency is queued before loadThreads so the stats request sets noticeFid
            // before the notices request on the same thread.
            showHomeHeader();
            measureLatency();
        } else {
            // A placeholder with the extra's name; stats, icon and pinned threads arrive with page
            // 1.
            showBoardHeader(forumName, null, "", null);
        }
        loadThreads(true);
    }

    private void showBoardHeader(String name, String stats, String iconUrl, List<ThreadItem> pinned) {
        // Rebuilt on each call with the current selectedTab so the right tab button shows as
        // selected; its back button finishes the activity.
        header = new ThreadAdapter.BoardHeaderData(name, stats, iconUrl, pinned, v -> finish(), selectedTab,
                v -> selectTab(0), v -> selectTab(1), v -> selectTab(2));
        threadAdapter.setBoardHeader(header);
    }

    private void showHomeHeader() {
        // The home header has two tabs; tapping the latency badge measures again.
        header = ThreadAdapter.BoardHeaderData.home(todayPosts, members, latencyText, null, v -> openAd(), v -> measureLatency(),
                selectedTab, v -> selectTab(0), v -> selectTab(1));
        threadAdapter.setBoardHeader(header);
    }

    /**
     * The index stats request: its counts fill the home header and its duration is the latency badge.
     */
    private void measureLatency() {
        ioExecutor.execute(() -> {
            long start = System.nanoTime();
            try {
                DiscuzApiClient.IndexStats stats = apiClient.fetchIndexStats(SITE_URL);
                // Nanoseconds to milliseconds over the whole fetchIndexStats call; for example
                // 84,000,000 ns becomes 84 and the badge reads 社区 84ms.
                long took = (System.nanoTime() - start) / 1000000L;
                // Written on the io thread and read there by homePage; volatile because the field
                // is not confined to one thread.
                noticeFid = stats.firstFid;
                runOnUiThread(() -> {
                    todayPosts = stats.todayPosts;
                    members = stats.members;
                    latencyText = "社区 " + took + "ms";
                    showHomeHeader();
                });
            } catch (Throwable throwable) {
                runOnUiThread(() -> Toast.makeText(this, "测速失败：" + safeError(throwable), Toast.LENGTH_SHORT).show());
            }
        });
    }

    private Set<String> visibleTids() {
        Set<String> tids = new HashSet<>();
        // Both find calls return -1 when nothing is laid out, hence the clamp, and the loop then
        // does not run; positions without a thread item give null and are skipped.
        int last = layoutManager.findLastVisibleItemPosition();
        for (int p = Math.max(0, layoutManager.findFirstVisibleItemPosition()); p <= last; p++) {
            ThreadItem item = threadAdapter.getThreadItemAtAdapterPosition(p);
            if (item != null) tids.add(item.tid);
        }
        return tids;
    }

    private void selectTab(int tab) {
        selectedTab = tab;
        if (home) {
            showHomeHeader();
        } else {
            // The board's name, stats, icon and pinned threads are kept; only the selected tab
            // changes.
            showBoardHeader(header.name, header.stats, header.iconUrl, header.fixedThreads);
        }
        // The old tab's rows are cleared at once rather than left until the new page arrives.
        threadAdapter.replaceAll(new ArrayList<>());
        loadThreads(true);
    }

    /**
     * Page 1 (refresh, also after a tab switch) or the next page. A refresh supersedes a load in
     * flight: the older answer is dropped when it arrives.
     */
    private void loadThreads(boolean refresh) {
        // A next-page request while any load runs is ignored; a refresh always goes ahead and
        // supersedes it.
        if (loading && !refresh) return;
        if (refresh) {
            currentPage = 1;
            hasMore = true;
        }
        loading = true;
        threadAdapter.setLoadingFooter(true);
        final int generation = ++loadGeneration;
        // Example: with currentPage 3 a next-page load asks for page 4; a refresh always asks for
        // page 1.
        final int page = refresh ? 1 : currentPage + 1;
        // Captured on the UI thread so a later tab switch cannot change this request.
        final String orderBy = TAB_ORDERS[selectedTab];
        final int tab = selectedTab;
        ioExecutor.execute(() -> {
            try {
                DiscuzApiClient.BoardPage result = home ? homePage(tab, page) : apiClient.fetchBoardThreads(SITE_URL, fid, page, orderBy);
                runOnUiThread(() -> {
                    // A superseded answer leaves loading and the footer to the newer load.
                    if (generation != loadGeneration) return;
                    loading = false;
                    threadAdapter.setLoadingFooter(false);
                    if (refresh) {
                        // At most three pinned threads go to the header; with five, the first
                        // three are shown.
                        List<ThreadItem> pinned = result.pinned.subList(0, Math.min(3, result.pinned.size()));
                        // The name from the extra wins; the forum's own name is used only when the
                        // extra was empty.
                        if (!home) showBoardHeader(forumName.isEmpty() ? result.name : forumName, result.stats, result.iconUrl, pinned);
                        threadAdapter.replaceAll(result.threads);
                    } else {
                        threadAdapter.appendAll(result.threads);
                    }
                    // Example: page 4 comes back empty, so currentPage stays 3 and hasMore turns
                    // false, ending paging until a refresh.
                    if (!result.threads.isEmpty()) {
                        currentPage = page;
                    }
                    hasMore = !result.threads.isEmpty();
                    resolvePendingImages(result.threads);
                });
            } catch (Throwable throwable) {
                runOnUiThread(() -> {
                    if (generation != loadGeneration) return;
                    loading = false;
                    // No retry on scroll after a failure; a tab tap loads again.
                    hasMore = false;
                    threadAdapter.setLoadingFooter(false);
                    Toast.makeText(this, "加载失败：" + safeError(throwable), Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * Tab 公告: the forum's notices, all on the first page. Tab 最新主题: the newest threads of all boards.
     */
    private DiscuzApiClient.BoardPage homePage(int tab, int page) throws Exception {
        // Tab 0 pages past the first return this empty list, which ends paging through hasMore.
        List<ThreadItem> threads = new ArrayList<>();
        if (tab == 1) {
            threads = apiClient.fetchNewThreads(SITE_URL, page);
        } else if (page == 1) {
            threads = apiClient.fetchForumNotices(SITE_URL, noticeFid);
        }
        // No pinned threads or stats; on the home feed loadThreads does not rebuild the header
        // from this page.
        return new DiscuzApiClient.BoardPage("论坛首页", "", "", new ArrayList<>(), threads);
    }

    private void maybeLoadMore() {
        // Skips while a load runs, after paging has ended, or before any thread is listed.
        if (loading || !hasMore || threadAdapter.getThreadItemCount() == 0) return;
        // Loads when the last visible row is one of the last two adapter items, for example
        // position 20 or 21 of 22, or when the list cannot scroll further down.
        if (layoutManager.findLastVisibleItemPosition() >= threadAdapter.getItemCount() - 2
                || !recycler.canScrollVertically(1)) {
            loadThreads(false);
        }
    }

    /**
     * Rows listed with an image whose address the list does not give get it from the thread; the
     * butter cards get their summary (tags, password) and images from it too, and the home feed's
     * newest threads, listed from the guide page, their summary, images and counts.
     */
    private void resolvePendingImages(List<ThreadItem> items) {
        // The home feed's 最新主题 tab.
        boolean newest = home && selectedTab == 1;
        for (ThreadItem item : items) {
            // On the butter board and the newest tab every row is fetched; elsewhere only rows
            // whose image url is pending.
            if (!butterBoard && !newest && !ThreadItem.isPendingImageUrl(item.imageUrl)) continue;
            previewExecutor.execute(() -> {
                try {
                    DiscuzApiClient.ThreadPreview preview = apiClient.fetchThreadPreviewForList(SITE_URL, item.tid, true);
                    if (preview == null) return;
                    // Matched by tid on the UI thread; the summary goes only to butter and newest
                    // rows, the counts only to newest rows, and other rows get just their images.
                    runOnUiThread(() -> threadAdapter.updatePreview(item.tid, butterBoard || newest ? preview.summary : "", preview.imageUrl, preview.imageUrls,
                            "", "", "", "", newest ? preview.replies : "", newest ? preview.views : "", newest ? preview.likes : "", false));
                } catch (Throwable ignored) {
                }
            });
        }
    }

    private void openThreadDetail(ThreadItem item) {
        Intent intent = new Intent(this, ThreadDetailActivity.class);
        intent.putExtra("extra_tid", item.tid);
        // The current cookie goes along so the detail screen uses the same session.
        intent.putExtra("extra_cookie", apiClient.exportCookieHeader());
        intent.putExtra("extra_forum_name", header.name);
        startActivity(intent);
    }

    private String safeError(Throwable throwable) {
        // getMessage can be null; null or empty gives the generic retry hint.
        String message = throwable == null ? "" : throwable.getMessage();
        return TextUtils.isEmpty(message) ? "请稍后重试" : message;
    }

    private String safe(String value) {
        return value == null ? "" : value;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Queued fetches are dropped and running ones interrupted.
        ioExecutor.shutdownNow();
        previewExecutor.shutdownNow();
    }
}
