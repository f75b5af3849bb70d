/*
 * Covers ForumActivity in its two roles against the test forum. The first is the index reached
 * from the login hand-off, with community sections, boards, entry points and the account entry
 * that opens the user's profile. The second is a single board's thread list with its header, sort
 * tabs, paging and thread clicks. Loads are asynchronous, so steps wait with idleUntil. Started
 * activities are not launched, so each test builds the next screen from the captured intent and
 * returns results by hand. One test makes the forum unreachable through a proxy to find the
 * built-in boards. Another calls BoardLocalizer directly to check how remote board names map to
 * local ones.
 */
package com.lannorix.cloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ForumActivityTest {
    private Context context;

    @Before
    public void setUp() {
        ForumTestSupport.freshForum();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void settle() {
        ForumTestSupport.settle();
    }

    /**
     * The board row's meta line, for example "3 热度".
     */
    private static String meta(View row) {
        return ((TextView) row.findViewById(R.id.forumMeta)).getText().toString();
    }

    /** Scrolls and lays the list out at once, so a page request shows as the loading footer before any answer. */
    private static void scrollTo(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // Forcing measure and layout at the current size makes the list bind the new positions now
        // instead of on a later frame.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(0, 0, list.getWidth(), list.getHeight());
    }

    /** Taps 我的主页 and returns the profile it asks for. */
    private static Intent openMe(ForumActivity index) {
        shadowOf(index).clearNextStartedActivities(); // the started list is shared, newest first
        index.findViewById(R.id.meProfileBlock).performClick();
        // The profile may be started only after asynchronous work, so the helper waits until a
        // start is recorded.
        ForumTestSupport.idleUntil("profile", () -> shadowOf(index).peekNextStartedActivityForResult() != null);
        Intent opened = shadowOf(index).getNextStartedActivityForResult().intent;
        assertEquals(UserProfileActivity.class.getName(), opened.getComponent().getClassName());
        return opened;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void loginHandsOffToTheIndexWhoseBoardsAndEntriesOpenTheirScreens() {
        // mainLogin returns the intent that MainActivity passes on to the index, with the session
        // cookie as an extra.
        Intent handOff = ForumTestSupport.mainLogin(ForumTestSupport.USER, ForumTestSupport.PASSWORD);

        ForumActivity index = Robolectric.buildActivity(ForumActivity.class, handOff).setup().get();
        // The index stores the cookie it was handed in preferences.
        assertEquals(handOff.getStringExtra(MainActivity.EXTRA_COOKIE),
                context.getSharedPreferences("dz34_login", Context.MODE_PRIVATE).getString("cookie", ""));
        RecyclerView list = index.findViewById(R.id.listRecyclerView);
        ForumTestSupport.idleUntil("sections", () -> ForumTestSupport.find(list, "娱乐分享区") != null);
        assertNotNull(((ImageView) list.findViewById(R.id.communityAdImage)).getDrawable());
        // The forum lists fid 53 as 王者/吃鸡 with its 3 threads: it shows as 游戏辅助.
        View board = ForumTestSupport.boardRow(list, "游戏辅助");
        assertEquals("3 热度", meta(board));
        board.performClick();
        // A board click starts another ForumActivity for that fid under the local board name.
        Intent opened = shadowOf(index).getNextStartedActivity();
        assertEquals("53", opened.getStringExtra(ForumActivity.EXTRA_FID));
        assertEquals("游戏辅助", opened.getStringExtra(ForumActivity.EXTRA_FORUM_NAME));
        assertEquals(ForumActivity.class.getName(), opened.getComponent().getClassName());

        index.findViewById(R.id.itemMyFav).performClick();
        opened = shadowOf(index).getNextStartedActivity();
        assertEquals(MyPostsActivity.class.getName(), opened.getComponent().getClassName());
        // The favorites entry opens MyPostsActivity in favorites mode.
        assertEquals(MyPostsActivity.MODE_FAVORITES, opened.getStringExtra(MyPostsActivity.EXTRA_MODE));
        // MainActivity keeps no name without 记住账号密码; the entry shows the forum's account.
        ForumTestSupport.idleUntil("account", () -> "tester".equals(text(index, R.id.meName)));
        opened = openMe(index);
        // The signed-in account's uid is 1.
        assertEquals("1", opened.getStringExtra(UserProfileActivity.EXTRA_UID));
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, opened).setup().get();
        assertEquals("tester", text(profile, R.id.profileName));
        assertEquals("1", text(profile, R.id.profileFollows));
        // Follows and credits come from the forum's data for this account.
        assertEquals("128", text(profile, R.id.profileCredits));
    }

    @Test
    public void aLaterAccountOpensItsOwnProfileWhoseEditedNameTheEntryKeeps() throws Exception {
        ForumTestSupport.signIn(context); // tester through LoginActivity: cache_me_uid 1
        ForumActivity index = Robolectric.buildActivity(ForumActivity.class, ForumTestSupport.mainLogin("小鹿", "deer2024")).setup().get();
        Intent opened = openMe(index); // at once, before the forum's answer is shown
        // The profile asked for is uid 3, not the 1 cached by the earlier sign-in.
        assertEquals("3", opened.getStringExtra(UserProfileActivity.EXTRA_UID));
        ForumTestSupport.idleUntil("account", () -> "小鹿".equals(text(index, R.id.meName)));

        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, opened).setup().get();
        profile.findViewById(R.id.profileEditButton).performClick();
        Intent edit = shadowOf(profile).getNextStartedActivityForResult().intent;
        EditProfileActivity editor = Robolectric.buildActivity(EditProfileActivity.class, edit).setup().get();
        ((TextView) editor.findViewById(R.id.editProfileName)).setText("鹿鹿");
        editor.findViewById(R.id.editProfileSave).performClick();
        ForumTestSupport.idleUntil("saved", editor::isFinishing);
        // The results travel up the chain by hand: from the editor to the profile, then from the
        // profile to the index.
        shadowOf(profile).receiveResult(edit, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        shadowOf(index).receiveResult(opened, Activity.RESULT_OK, shadowOf(profile).getResultIntent());
        assertEquals("鹿鹿", text(index, R.id.meName));
        // A later tap on the entry passes the edited name on to the profile.
        assertEquals("鹿鹿", openMe(index).getStringExtra(UserProfileActivity.EXTRA_NAME));
    }

    @Test
    public void indexShowsTheDefaultBoardsWhenTheForumCannotBeReached() throws Exception {
        int deadPort;
        // Binding port 0 and closing the socket leaves a port that was just free, so connections
        // through it are expected to fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        ProxySelector saved = ProxySelector.getDefault();
        // Requests that consult the default ProxySelector now go to the dead port, so forum
        // requests fail and the index must fall back.
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", deadPort)));
        try {
            ForumActivity index = Robolectric.buildActivity(ForumActivity.class).setup().get();
            RecyclerView list = index.findViewById(R.id.listRecyclerView);
            ForumTestSupport.idleUntil("sections", () -> ForumTestSupport.find(list, "娱乐分享区") != null);
            // The built-in board shows its default figure, not the forum's 3.
            assertEquals("5036 热度", meta(ForumTestSupport.boardRow(list, "游戏辅助")));
        } finally {
            // Restored so that later tests use normal networking.
            ProxySelector.setDefault(saved);
        }
    }

    @Test
    public void boardShowsHeaderReordersByTabPagesToTheEndAndOpensThreads() throws Exception {
        ForumTestSupport.signIn(context);
        ForumActivity board = Robolectric.buildActivity(ForumActivity.class, new Intent(context, ForumActivity.class)
                .putExtra(ForumActivity.EXTRA_FID, "2").putExtra(ForumActivity.EXTRA_FORUM_NAME, "精品软件")).setup().get();
        RecyclerView list = board.findViewById(R.id.listRecyclerView);
        ThreadAdapter adapter = (ThreadAdapter) list.getAdapter();
        // The first page holds 20 threads; getThreadItemCount counts threads only, while
        // getItemCount also counts the header and any footer.
        ForumTestSupport.idleUntil("page 1", () -> adapter.getThreadItemCount() == 20);
        // Scrolling to the top ensures the header's view holder is bound before it is read.
        scrollTo(list, 0);
        View header = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("精品软件", ((TextView) header.findViewById(R.id.headerName)).getText().toString());
        // The forum's notices (pinned for the whole forum) come before the board's own pinned thread.
        assertEquals("【公告】论坛新人必读", ((TextView) header.findViewById(R.id.fixedThreadTitle1)).getText().toString());
        assertEquals("【版规】精品软件版发帖须知", ((TextView) header.findViewById(R.id.fixedThreadTitle3)).getText().toString());
        // 全部 orders by last post: the thread with the latest reply leads, and its image is fetched.
        assertEquals("2", adapter.getItemsSnapshot().get(0).tid);
        // The row first carries an empty or pending image value; the test waits for the real
        // address to arrive later.
        ForumTestSupport.idleUntil("cover of tid 2", () -> {
            String url = adapter.getItemsSnapshot().get(0).imageUrl;
            return !url.isEmpty() && !ThreadItem.isPendingImageUrl(url);
        });

        header.findViewById(R.id.boardTabLatest).performClick();
        // The 最新 tab reloads from page 1, and tid 125 leads it.
        ForumTestSupport.idleUntil("最新", () -> adapter.getThreadItemCount() == 20 && "125".equals(adapter.getItemsSnapshot().get(0).tid));
        scrollTo(list, adapter.getItemCount() - 1);
        // Page 2 adds 6 threads, for 26 in all, and tid 2 comes last.
        ForumTestSupport.idleUntil("page 2", () -> adapter.getThreadItemCount() == 26);
        assertEquals("2", adapter.getItemsSnapshot().get(25).tid);
        scrollTo(list, adapter.getItemCount() - 1);
        // Just after the scroll the count is 28: the header, 26 threads and the loading footer,
        // before any answer.
        assertEquals("footer of page 3", 28, adapter.getItemCount());
        // The empty page 3 removes the footer, leaving the header and 26 threads, so the count is
        // 27.
        ForumTestSupport.idleUntil("empty page 3", () -> adapter.getItemCount() == 27);
        scrollTo(list, 0);
        scrollTo(list, adapter.getItemCount() - 1);
        // Scrolling away and back to the end sends no new request after an empty page, so the
        // footer does not return.
        assertEquals("no request after the empty page", 27, adapter.getItemCount());

        scrollTo(list, 0);
        // Position 1 is the first thread after the header, here tid 125.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent opened = shadowOf(board).getNextStartedActivity();
        assertEquals(ThreadDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("125", opened.getStringExtra("extra_tid"));
        assertEquals("精品软件", opened.getStringExtra("extra_forum_name"));
        assertTrue(opened.getStringExtra("extra_cookie").contains("auth="));
        // The header is looked up again because scrolling may have rebound it to another view.
        header = list.findViewHolderForAdapterPosition(0).itemView;
        header.findViewById(R.id.headerBackButton).performClick();
        assertTrue(board.isFinishing());
    }

    @Test
    public void localizerKeepsTheFirstForumPerAliasFoldsModNamesAndDropsUnknownForums() {
        // 原神/大世界 and 游戏辅助 both map to 游戏辅助, and only the first (140) is kept. The padded MOD name
        // is trimmed and folded to 直装辅助, and 站务公告 has no local board, so it is dropped.
        List<CommunitySection> remote = Arrays.asList(new CommunitySection("远端", Arrays.asList(
                new ForumItem("140", "原神/大世界", "7", ""),
                new ForumItem("141", "游戏辅助", "9", ""),
                new ForumItem("150", " 直装 MOD ", "3", ""),
                new ForumItem("160", "站务公告", "1", ""))));
        Map<String, String> fids = new HashMap<>();
        for (CommunitySection section : BoardLocalizer.localizeSections(remote)) {
            for (ForumItem item : section.forums) fids.put(item.name, item.fid);
        }
        assertEquals("140", fids.get("游戏辅助"));
        assertEquals("150", fids.get("直装辅助"));
        assertFalse(fids.containsValue("160"));
        // Local boards with no remote match keep their built-in fid, giving 17 distinct board
        // names in all.
        assertEquals("2", fids.get("精品软件"));
        assertEquals(17, fids.size());
    }
}
