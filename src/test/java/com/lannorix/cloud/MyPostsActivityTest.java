/*
 * Tests MyPostsActivity in its posts, replies and favorites modes against a forum reset before
 * each test, with the session put into the dz34_login prefs by ForumTestSupport.signIn. The
 * create, start and open helpers split the lifecycle, so a test can read what the screen shows
 * from the prefs cache right after onCreate, then resume it and wait for the fresh list. Each mode
 * keeps its rows under its own cache key, and tests check those caches after loading, paging and
 * deleting. Broadcasts, touch swipes and a private cookie parser reached by reflection cover the
 * remaining paths.
 */
package com.lannorix.cloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyPostsActivityTest {
    private static final String SUFFIX = "（帖子被删除）";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Same prefs file the screen reads its session and caches from, so edits here change what it
     * loads.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("dz34_login", Context.MODE_PRIVATE);
    private MyPostsActivity activity;
    private RecyclerView recycler;

    @Before
    public void setUp() {
        ForumTestSupport.freshForum();
    }

    @After
    public void settle() {
        ForumTestSupport.settle();
    }

    /** Only creates the screen for a mode: what the cache holds is shown before any idle. */
    private ActivityController<MyPostsActivity> create(String mode) {
        Intent intent = new Intent(context, MyPostsActivity.class).putExtra(MyPostsActivity.EXTRA_MODE, mode);
        ActivityController<MyPostsActivity> controller = Robolectric.buildActivity(MyPostsActivity.class, intent).create();
        // Also sets activity and recycler, so the other helpers always act on the most recently
        // created screen.
        activity = controller.get();
        recycler = activity.findViewById(R.id.myPostsRecycler);
        return controller;
    }

    private void start(String mode) {
        // Runs the rest of the lifecycle; visible() attaches the window so the RecyclerView can
        // lay out rows.
        create(mode).start().postCreate(null).resume().visible();
    }

    private void open(String mode) {
        start(mode);
        idleLoaded();
    }

    private void idleLoaded() {
        // Done only when the loading panel is gone and at least one row exists; a screen that
        // loads an empty list makes this time out.
        ForumTestSupport.idleUntil("the list", () -> activity.findViewById(R.id.loadingPanel).getVisibility() == View.GONE && !rows().isEmpty());
    }

    private List<ThreadItem> rows() {
        return ((ThreadAdapter) recycler.getAdapter()).getItemsSnapshot();
    }

    private List<String> tids() {
        List<String> tids = new ArrayList<>();
        for (ThreadItem item : rows()) tids.add(item.tid);
        return tids;
    }

    /**
     * Looks rows up by tid rather than position, and fails with the tid when it is absent.
     */
    private ThreadItem row(String tid) {
        for (ThreadItem item : rows()) if (tid.equals(item.tid)) return item;
        throw new AssertionError("no row " + tid);
    }

    private View view(int position) {
        // The footer that paging adds from inside a layout pass leaves the list waiting for one.
        recycler.scrollToPosition(position);
        recycler.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private JSONArray cache(String key) throws Exception {
        // A missing key reads as an empty array, so a cleared cache has length 0.
        return new JSONArray(prefs.getString(key, "[]"));
    }

    @Test
    public void eachModeListsItsThreadsAndFavouritesGoByButtonAndBySwipe() throws Exception {
        ForumTestSupport.signIn(context);
        open(MyPostsActivity.MODE_POSTS);
        assertEquals("我的帖子", ((TextView) activity.findViewById(R.id.pageTitle)).getText().toString());
        // The posts are listed as 3, 5, 8, 2, and thread 3 is marked as awaiting review.
        assertEquals(Arrays.asList("3", "5", "8", "2"), tids());
        assertTrue(row("3").auditing);
        open(MyPostsActivity.MODE_REPLIES);
        assertEquals(Arrays.asList("9", "4", "7"), tids());

        open(MyPostsActivity.MODE_FAVORITES);
        assertEquals(Arrays.asList("10", "7", "4"), tids());
        // The likes are fetched after the list; waiting for row 10 to show 60 means the delete
        // below runs after that request has finished.
        ForumTestSupport.idleUntil("the likes prefetch", () -> "60".equals(row("10").likes));
        view(0).findViewById(R.id.deleteButton).performClick();
        ForumTestSupport.idleUntil("the delete", () -> rows().size() == 2);
        assertEquals("已删除收藏", ShadowToast.getTextOfLatestToast());

        View card = view(0).findViewById(R.id.cardForeground);
        // A drag from x 300 to x 100 at y 20 moves the first card's foreground 200 px left, the
        // swipe that exposes its delete button.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_UP, 100}}) {
            card.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], e[1], 20, 0));
        }
        ForumTestSupport.idleUntil("the swiped card", () -> view(0).findViewById(R.id.cardForeground).getTranslationX() < 0);
        view(0).findViewById(R.id.deleteButton).performClick();
        ForumTestSupport.idleUntil("the second delete", () -> rows().size() == 1);
        // After two deletes the favorites cache holds only the one row left.
        assertEquals(1, cache("cache_my_favorite_threads").length());

        prefs.edit().remove("cache_my_favorite_threads").commit(); // what the forum now holds
        // With the cache cleared, only what the forum returns is shown, so a single row 4 confirms
        // both deletes reached the forum.
        open(MyPostsActivity.MODE_FAVORITES);
        assertEquals(Collections.singletonList("4"), tids());
    }

    @Test
    public void nextPagesLoadOnScrollAndTheCacheHoldsEveryLoadedPage() throws Exception {
        String cookie = ForumTestSupport.signIn(context);
        DiscuzApiClient client = new DiscuzApiClient();
        client.importCookieHeader(cookie);
        // 25 new replies plus the seeded threads 9, 4 and 7 make 28 reply threads: a first page of
        // 20 and a second of 8.
        for (int tid = 101; tid <= 125; tid++) client.postReply(ForumEndpoints.site(), String.valueOf(tid), "顶 " + tid);

        open(MyPostsActivity.MODE_REPLIES);
        assertEquals(20, rows().size());
        // Scrolling to the last row triggers page 2, and the cache then holds all 28 rows, not
        // just the first page.
        recycler.scrollToPosition(19);
        ForumTestSupport.idleUntil("page 2", () -> rows().size() == 28);
        assertEquals(28, cache("cache_my_reply_threads").length());

        // Only create runs here, so 28 rows can come only from the cache.
        create(MyPostsActivity.MODE_REPLIES); // the next open shows the cache at once
        assertEquals(28, rows().size());
    }

    @Test
    public void rowsOpenTheThreadWithPendingExtrasAndThePrefetchedImage() throws Exception {
        String cookie = ForumTestSupport.signIn(context);
        open(MyPostsActivity.MODE_POSTS);
        // Waits until tid 2's preview image is resolved so the click passes a real URL in
        // extra_preview_image_url.
        ForumTestSupport.idleUntil("the preview of tid 2", () -> !ThreadItem.isPendingImageUrl(row("2").imageUrl));

        // This list has no header, so position 3 is tid 2 in the 3, 5, 8, 2 order; a normal thread
        // carries no pending extras.
        view(3).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ThreadDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("2", detail.getStringExtra("extra_tid"));
        assertEquals(cookie, detail.getStringExtra("extra_cookie"));
        assertEquals("我的帖子", detail.getStringExtra("extra_forum_name"));
        assertEquals(ForumEndpoints.attachment("2"), detail.getStringExtra("extra_preview_image_url"));
        assertFalse(detail.hasExtra("extra_pending_review"));

        // Position 0 is thread 3, which is awaiting review; its intent carries the pending flag
        // with its subject, message and author.
        view(0).performClick();
        detail = shadowOf(activity).getNextStartedActivity();
        assertTrue(detail.getBooleanExtra("extra_pending_review", false));
        assertEquals("等待审核：自制小工具合集", detail.getStringExtra("extra_pending_subject"));
        assertEquals("这是我自己写的几个小工具，等待版主审核。", detail.getStringExtra("extra_pending_message"));
        assertEquals("tester", detail.getStringExtra("extra_pending_author"));
    }

    @Test
    public void cachedRowsShowAtOnceThenLendTheirCountsAndMarksToTheFreshOnes() throws Exception {
        ForumTestSupport.signIn(context);
        // The cached posts are 5 (old subject, counts, auditing), 8 (subject already marked
        // deleted) and 2 (auditing); 2 is also in the local deleted set.
        prefs.edit().putString("cache_my_posts_threads", "[{tid:'5',subject:'旧',replies:'4',views:'1',auditing:true},"
                        + "{tid:'8',subject:'旧" + SUFFIX + "'},{tid:'2',auditing:true}]")
                .putStringSet("local_deleted_thread_ids", new HashSet<>(Collections.singletonList("2"))).commit();
        ActivityController<MyPostsActivity> controller = create(MyPostsActivity.MODE_POSTS);
        // Before any idle the three cached rows show, with the cached subject for 5.
        assertEquals(Arrays.asList("5", "8", "2"), tids());
        assertEquals("旧", row("5").subject);
        controller.start().postCreate(null).resume().visible();
        ForumTestSupport.idleUntil("the fresh list", () -> rows().size() == 4);

        // After the fresh load, 5 keeps its auditing mark, 8 and 2 carry the deleted suffix on
        // their fresh subjects, 2 loses auditing because it is deleted, and 3 is auditing.
        assertEquals("4", row("5").replies);
        assertEquals("640", row("5").views);
        assertTrue(row("5").auditing);
        assertEquals("大家好，新人报到" + SUFFIX, row("8").subject);
        assertEquals("安卓手机清理工具推荐，亲测好用" + SUFFIX, row("2").subject);
        assertFalse(row("2").auditing);
        assertTrue(row("3").auditing);

        // The tid is padded with spaces, so the receiver must trim it; it marks 3 as deleted,
        // clears its auditing, adds it to the local set and rewrites the cache.
        activity.sendBroadcast(new Intent("com.lannorix.cloud.ACTION_AUDIT_THREAD_REMOVED").putExtra("extra_removed_tid", " 3 "));
        ForumTestSupport.idleUntil("the removed mark", () -> row("3").subject.endsWith(SUFFIX));
        assertFalse(row("3").auditing);
        assertEquals(new HashSet<>(Arrays.asList("2", "3")), prefs.getStringSet("local_deleted_thread_ids", null));
        assertTrue(cache("cache_my_posts_threads").toString().contains("自制小工具合集" + SUFFIX));
    }

    @Test
    public void withoutASessionItSendsToLoginAndWithAStaleOneKeepsWhatItShows() throws Exception {
        // Without a stored cookie, onCreate finishes the screen and starts LoginActivity.
        create(MyPostsActivity.MODE_POSTS);
        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        ForumTestSupport.signIn(context);
        // Resetting the forum drops its session while the prefs still hold the old cookie.
        ForumTestSupport.freshForum(); // the forum forgets the session
        prefs.edit().putString("cache_my_favorite_threads", "[{tid:'10',subject:'缓存',favoriteId:'3'}]").commit();
        start(MyPostsActivity.MODE_FAVORITES);
        // The failure shows as a toast with the forum's text, the cached row stays, and the empty
        // panel stays hidden.
        ForumTestSupport.idleUntil("the failure", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("加载失败：请先登录后才能继续浏览", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("10"), tids());
        assertEquals(View.GONE, activity.findViewById(R.id.emptyPanel).getVisibility());

        // Posts have no cache, so the same failure is shown in the empty text instead.
        start(MyPostsActivity.MODE_POSTS);
        TextView empty = activity.findViewById(R.id.emptyText);
        ForumTestSupport.idleUntil("the failure", () -> "加载失败".contentEquals(empty.getText()));
    }

    @Test
    public void aFailedDeleteKeepsTheRowAndReopensItsButton() throws Exception {
        String cookie = ForumTestSupport.signIn(context);
        open(MyPostsActivity.MODE_FAVORITES);
        // A second client with the same cookie deletes favorite 3 first, so the screen's own
        // delete fails on the forum.
        DiscuzApiClient elsewhere = new DiscuzApiClient();
        elsewhere.importCookieHeader(cookie);
        elsewhere.deleteFavorite(ForumEndpoints.site(), "3");

        view(0).findViewById(R.id.deleteButton).performClick();
        ForumTestSupport.idleUntil("the failure", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("删除失败：指定的收藏不存在或已被删除", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("10", "7", "4"), tids());
        // The row stays and its card stays swiped open, so the delete button can be tapped again.
        assertTrue(view(0).findViewById(R.id.cardForeground).getTranslationX() < 0);
    }

    @Test // the uid only reaches fetchThreadRecommendState, which the forum answers alike for everyone
    public void theLoginUidIsReadFromTheAuthCookieInTabOrPipeForm() throws Exception {
        // The method is private and takes no arguments; it reads the cookie from prefs each time
        // it is called.
        Method read = MyPostsActivity.class.getDeclaredMethod("readLoginUidFromCookie");
        read.setAccessible(true);
        // Cases: tab form (%09) in an _auth cookie, pipe form (%7C) in an upper-case _AUTH name,
        // two auth cookies where 78 comes from b_auth, and a case where the separators sit only in
        // lx_saltkey, which yields an empty string.
        String[][] cases = {{"lx_saltkey=s; lx_auth=ab%0912%09cd", "12"}, {"X_AUTH=ab%7C34%7Ccd", "34"},
                {"a_auth=%7c5%7c; b_auth=q%0978%09", "78"}, {"a_auth=abc; lx_saltkey=%0912%09", ""}};
        for (String[] c : cases) {
            prefs.edit().putString("cookie", c[0]).commit();
            create(MyPostsActivity.MODE_POSTS);
            // The cookie is the failure message, so a failing case shows its input.
            assertEquals(c[0], c[1], read.invoke(activity));
        }
    }
}
