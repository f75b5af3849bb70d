/*
 * Robolectric tests of SearchActivity, driven through its search box, order buttons, user tab and
 * list the way a user would. Before each test a fresh forum is set up, and afterwards background
 * work is settled. Each test opens the screen, types a query and waits until the loading panel is
 * gone, then reads the ThreadAdapter rows or the started intents. The login state is shared with
 * the app through the same preferences file, so it can be written before the screen opens or
 * changed while it is open.
 */
package com.lannorix.cloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Same file the app keeps its login, cookie and cached thread stats in, so tests can seed it
     * and read it back.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("dz34_login", Context.MODE_PRIVATE);
    private SearchActivity activity;
    private RecyclerView recycler;

    @Before
    public void setUp() {
        // Resets the forum, so one test's sign-in or paging state cannot leak into the next.
        ForumTestSupport.freshForum();
    }

    @After
    public void settle() {
        ForumTestSupport.settle();
    }

    private void open() {
        // setup() runs create, start and resume, so the screen is ready for clicks once this
        // returns.
        activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        recycler = activity.findViewById(R.id.searchRecycler);
    }

    private ThreadAdapter threads() {
        return (ThreadAdapter) recycler.getAdapter();
    }

    private List<String> tids() {
        List<String> tids = new ArrayList<>();
        for (ThreadItem item : threads().getItemsSnapshot()) tids.add(item.tid);
        return tids;
    }

    private void search(String query) {
        ((EditText) activity.findViewById(R.id.searchInput)).setText(query);
        activity.findViewById(R.id.searchButton).performClick();
    }

    private void idleLoaded() {
        // The loading panel going back to GONE is the only signal used here that a search or page
        // request has finished.
        ForumTestSupport.idleUntil("the search", () -> activity.findViewById(R.id.loadingPanel).getVisibility() == View.GONE);
    }

    private void scrollToEnd() {
        // 100000 pixels is far past any list length here, so the last row comes into view and the
        // next page is requested.
        recycler.scrollBy(0, 100_000);
        idleLoaded();
    }

    private View view(int position) {
        recycler.requestLayout(); // binds what arrived since the last frame
        shadowOf(Looper.getMainLooper()).idle();
        // findViewHolderForAdapterPosition returns null for a row that has not been laid out,
        // hence the layout pass and idle first.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void searchesThreadsInBothOrdersWithPagingAndOpensThreadsAndUsers() throws Exception {
        String cookie = ForumTestSupport.signIn(context);
        open();
        search("分享");
        idleLoaded();
        // A page holds 20 threads, and thread "4" is 20th in the default order.
        assertEquals(20, tids().size());
        assertEquals(19, tids().indexOf("4"));
        // The list must stay at the fresh first page's 20 rows, so a page-2 answer that arrives
        // for an older search is not appended.
        recycler.scrollBy(0, 100_000); // page 2 is asked for, and the search is made again before it comes
        search("分享");
        idleLoaded();
        assertEquals(20, tids().size());
        recycler.scrollToPosition(0); // the new list is read from its top
        shadowOf(Looper.getMainLooper()).idle();
        scrollToEnd();
        // 27 results in all: 20 from page one plus 7 from page two.
        assertEquals(27, tids().size());
        scrollToEnd();
        // With all 27 loaded, a further scroll adds nothing.
        assertEquals(27, tids().size());

        activity.findViewById(R.id.orderByLastpost).performClick();
        idleLoaded();
        assertEquals(20, tids().size());
        // In last-post order the same thread "4" moves up to index 16.
        assertEquals(16, tids().indexOf("4"));
        view(0).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ThreadDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(tids().get(0), detail.getStringExtra("extra_tid"));
        assertEquals("搜索结果", detail.getStringExtra("extra_forum_name"));
        assertEquals(cookie, detail.getStringExtra("extra_cookie"));

        activity.findViewById(R.id.tabUsers).performClick(); // runs the query again for users: none
        idleLoaded();
        // The user search for the same query finds no one and shows zero rows.
        assertEquals(0, recycler.getAdapter().getItemCount());
        search("admin");
        idleLoaded();
        View row = view(0);
        assertEquals(1, recycler.getAdapter().getItemCount());
        assertEquals("admin", ((TextView) row.findViewById(R.id.authorText)).getText().toString());
        assertEquals("积分 9999  粉丝 1", ((TextView) row.findViewById(R.id.summaryText)).getText().toString());
        row.performClick(); // no screen shows another user's profile
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void signedOutItOpensLoginAndSignedInItRefusesAnEmptyQuery() throws Exception {
        open();
        search("分享");
        // With no login stored, a search opens LoginActivity instead of querying.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        ForumTestSupport.signIn(context); // a login made after the screen opened is read back from the prefs
        search("   ");
        // A query of only spaces counts as empty: a toast is shown, nothing is started and no
        // loading is shown.
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(View.GONE, activity.findViewById(R.id.loadingPanel).getVisibility());
    }

    @Test
    public void failuresShowTheForumsTextAndAFailedPageKeepsTheRows() throws Exception {
        ForumTestSupport.signIn(context);
        open();
        search("分享");
        idleLoaded();
        // Resetting the forum drops the signed-in session, so the next page request comes back
        // with the forum's login error.
        ForumTestSupport.freshForum(); // the forum forgets the session
        scrollToEnd();
        assertEquals("加载更多失败：请先登录后才能继续浏览", ShadowToast.getTextOfLatestToast());
        // The failed page leaves the first 20 rows in place.
        assertEquals(20, tids().size());

        search("分享");
        idleLoaded();
        // A failed new search shows the forum's message in the empty panel instead of a toast.
        assertEquals("搜索失败：请先登录后才能继续浏览", ((TextView) activity.findViewById(R.id.emptyText)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyPanel).getVisibility());
    }

    @Test
    public void cachedStatsFillOnlyZeroCountsAndTheCacheKeepsThreadsNoLongerShown() throws Exception {
        ForumTestSupport.signIn(context);
        prefs.edit().putString("cache_search_thread_stats",
                "{'5':{replies:'7',views:'1',likes:'3',authorRole:'1'},'999':{replies:'2'}}").commit();
        open();
        search("吃鸡");
        idleLoaded();
        assertEquals(Collections.singletonList("5"), tids());
        ThreadItem hit = threads().getItemsSnapshot().get(0);
        assertEquals("7", hit.replies); // the forum says 0
        // The forum's nonzero views (640) win over the cached 1, whereas its zero replies are
        // replaced by the cached 7.
        assertEquals("640", hit.views);
        ForumTestSupport.idleUntil("the likes prefetch", () -> "11".equals(threads().getItemsSnapshot().get(0).likes));

        JSONObject cache = new JSONObject(prefs.getString("cache_search_thread_stats", "{}"));
        assertEquals("7", cache.getJSONObject("5").getString("replies"));
        assertEquals("11", cache.getJSONObject("5").getString("likes"));
        // The cache entry for 999 survives even though that thread was not in this search.
        assertEquals("2", cache.getJSONObject("999").getString("replies"));
    }

    @Test // the uid only reaches fetchThreadRecommendState, which the forum answers alike for everyone
    public void theLoginUidIsReadFromTheAuthCookieInTabOrPipeForm() throws Exception {
        // The method is private, so reflection is used to call it.
        Method read = SearchActivity.class.getDeclaredMethod("readLoginUidFromCookie");
        read.setAccessible(true);
        String[][] cases = {{"lx_saltkey=s; lx_auth=ab%0912%09cd", "12"}, {"X_AUTH=ab%7C34%7Ccd", "34"},
                {"a_auth=%7c5%7c; b_auth=q%0978%09", "78"}, {"a_auth=abc; lx_saltkey=%0912%09", ""}};
        for (String[] c : cases) {
            prefs.edit().putString("cookie", c[0]).commit();
            // A new activity is built for each case after its cookie has been stored.
            open();
            // The cookie string is the assertion message, so a failure names its case.
            assertEquals(c[0], c[1], read.invoke(activity));
        }
    }
}
