/*
 * Drives ForumActivity screens through Robolectric against an in-process forum that is reset
 * before each test. setUp signs in on MainActivity with ForumTestSupport.mainLogin, builds the
 * index from the intent MainActivity started, and waits for a known section to appear. Each test
 * then moves from that index, either by clicking the home item or a board row, and builds the next
 * ForumActivity from the captured intent. Helpers force measure and layout passes so RecyclerView
 * binds rows the assertions can read. The @After hook waits for background requests so one test's
 * work does not run into the next.
 */
package com.lannorix.cloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

/** The home feed, the butter board and the deferred covers, each reached from the index MainActivity hands off to. */
@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {
    /**
     * The ForumActivity built from MainActivity's hand-off; every test starts its navigation and
     * ad checks from here.
     */
    private ForumActivity index;
    private RecyclerView indexList;

    @Before
    public void setUp() throws Exception {
        ForumTestSupport.freshForum();
        // Building the index from the intent mainLogin returns reproduces the real hand-off,
        // including whatever extras MainActivity put on it, instead of launching ForumActivity
        // bare.
        index = Robolectric.buildActivity(ForumActivity.class,
                ForumTestSupport.mainLogin(ForumTestSupport.USER, ForumTestSupport.PASSWORD)).setup().get();
        indexList = index.findViewById(R.id.listRecyclerView);
        // Waiting for a known section name means the index data has arrived, so position 0 and the
        // board rows are bound before any test reads or clicks them.
        ForumTestSupport.idleUntil("sections", () -> ForumTestSupport.find(indexList, "娱乐分享区") != null);
    }

    @After
    public void settle() {
        // Runs after every test so requests started by that test's screens finish and post their
        // results while its Robolectric environment still exists.
        ForumTestSupport.settle();
    }

    private ForumActivity open(Intent intent) {
        return Robolectric.buildActivity(ForumActivity.class, intent).setup().get();
    }

    /**
     * The cast holds only while listRecyclerView's adapter is a ThreadAdapter, as it is on the
     * home and board screens used here.
     */
    private static ThreadAdapter threads(ForumActivity screen) {
        return (ThreadAdapter) ((RecyclerView) screen.findViewById(R.id.listRecyclerView)).getAdapter();
    }

    /**
     * The snapshot holds threads only, not the header, so an index in this list is one less than
     * the adapter position (see notice below); order is kept so list comparisons check order too.
     */
    private static List<String> tids(ThreadAdapter adapter) {
        List<String> tids = new ArrayList<>();
        for (ThreadItem item : adapter.getItemsSnapshot()) {
            tids.add(item.tid);
        }
        return tids;
    }

    /**
     * Drains the main looper, then measures and lays out the list at its current size, so posted
     * adapter changes and scrollToPosition take effect and findViewHolderForAdapterPosition can
     * find bound holders.
     */
    private static void layout(RecyclerView list) {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(0, 0, list.getWidth(), list.getHeight());
    }

    private static View header(RecyclerView list) {
        // Layout is repeated inside the wait because the header holder at position 0 may only
        // exist once the screen's data has been posted; idleUntil fails the test if it never
        // shows.
        ForumTestSupport.idleUntil("the header", () -> {
            layout(list);
            return list.findViewHolderForAdapterPosition(0) != null;
        });
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    /**
     * Throws if the id is missing or is not a TextView, which makes a layout change fail loudly.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * The home item starts a new ForumActivity rather than switching the index in place; the class
     * check catches a different target before open builds it.
     */
    private ForumActivity openHome() {
        index.findViewById(R.id.itemHome).performClick();
        Intent intent = shadowOf(index).getNextStartedActivity();
        assertEquals(ForumActivity.class.getName(), intent.getComponent().getClassName());
        return open(intent);
    }

    private static void assertOpensTheAd(ForumActivity screen, View ad) {
        // performClick returns true only when a click listener ran; the started intent must be
        // ACTION_VIEW on ForumEndpoints.defaultAd(), so the ad opens outside the app.
        assertTrue(ad.performClick());
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(ForumEndpoints.defaultAd(), intent.getDataString());
    }

    @Test
    public void homeFeedShowsTheIndexStatsAndLatencyListsNoticesAndNewestThreadsWithTheirPreviewsAndOpensThemAndTheAd() {
        // Position 0 of the index list is the ad row, already bound because setUp waited for the
        // sections.
        assertOpensTheAd(index, indexList.findViewHolderForAdapterPosition(0).itemView);
        ForumActivity home = openHome();
        RecyclerView list = home.findViewById(R.id.listRecyclerView);
        ThreadAdapter adapter = threads(home);
        // Home first lists only the notices, tids 13 and 14, in that order.
        ForumTestSupport.idleUntil("notices", () -> tids(adapter).equals(Arrays.asList("13", "14")));
        View header = header(list);
        assertEquals("今日 24帖", text(header, R.id.homeTodayNumber));
        assertEquals("会员 4", text(header, R.id.homeMembersNumber));
        // The badge's number comes from measured request time, so only its pattern is checked; the
        // message shows the real text if it fails.
        assertTrue(text(header, R.id.homeLatencyBadge), text(header, R.id.homeLatencyBadge).matches("社区 \\d+ms"));
        assertEquals(View.GONE, header.findViewById(R.id.boardTabHot).getVisibility());
        assertOpensTheAd(home, header.findViewById(R.id.homeAdImage));

        // Switching to the Latest tab replaces the notices with the first page of 20 newest
        // threads, starting at tid 201.
        header.findViewById(R.id.boardTabLatest).performClick();
        ForumTestSupport.idleUntil("newest threads", () -> adapter.getThreadItemCount() == 20);
        assertEquals(Arrays.asList("201", "202", "203", "204", "205"), tids(adapter).subList(0, 5));
        // Scrolling to the last adapter position and laying out triggers the next page: 20 rows
        // become 40, and only on the third page does notice 13 appear among the newest threads.
        list.scrollToPosition(adapter.getItemCount() - 1);
        layout(list);
        ForumTestSupport.idleUntil("page 2", () -> adapter.getThreadItemCount() == 40);
        list.scrollToPosition(adapter.getItemCount() - 1);
        layout(list);
        ForumTestSupport.idleUntil("page 3", () -> tids(adapter).contains("13"));
        // Adding 1 turns the snapshot index into an adapter position, because the header takes
        // position 0.
        int notice = 1 + tids(adapter).indexOf("13");
        list.scrollToPosition(notice);
        // The like count arrives in a later request, so each pass requests a fresh layout until
        // the rebound row shows 80.
        ForumTestSupport.idleUntil("the notice's likes", () -> {
            list.requestLayout();
            layout(list);
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(notice);
            return row != null && text(row.itemView, R.id.likeText).equals("80");
        });
        assertEquals("发帖前请先阅读各版版规，求助请写清机型和系统版本。",
                text(list.findViewHolderForAdapterPosition(notice).itemView, R.id.summaryText));

        // Back at the top, position 1 is the first thread, 201; clicking it must open
        // ThreadDetailActivity with that tid in extra_tid.
        list.scrollToPosition(0);
        layout(list);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(ThreadDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("201", opened.getStringExtra("extra_tid"));
    }

    private List<String> chips(View card) {
        // Every child of butterTags is read as a TextView chip, in the order they were added.
        LinearLayout tags = card.findViewById(R.id.butterTags);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < tags.getChildCount(); i++) {
            shown.add(((TextView) tags.getChildAt(i)).getText().toString());
        }
        return shown;
    }

    @Test
    public void butterBoardShowsResourceThreadsAsCardsWithTheirTags() {
        // boardRow scrolls the index until the 黄油资源 row is on screen; clicking it starts the
        // board's ForumActivity, which open builds.
        ForumTestSupport.boardRow(indexList, "黄油资源").performClick();
        ForumActivity board = open(shadowOf(index).getNextStartedActivity());
        RecyclerView list = board.findViewById(R.id.listRecyclerView);
        // The board has 5 threads; tags are filled after the cards, so a second wait lasts until
        // the first card has chips.
        ForumTestSupport.idleUntil("cards", () -> threads(board).getThreadItemCount() == 5);
        ForumTestSupport.idleUntil("tags", () -> {
            layout(list);
            return !chips(list.findViewHolderForAdapterPosition(1).itemView).isEmpty();
        });
        View card = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("星之旅人：像素冒险", text(card, R.id.butterTitle));
        assertEquals("像素风冒险，手绘场景，支持中文。", text(card, R.id.butterSummary));
        assertEquals(Arrays.asList("RPG", "冒险", "像素"), chips(card));
    }

    /** For each cover on screen, whether it is drawn (not the placeholder). */
    private static List<Boolean> coversOnScreen(RecyclerView list) {
        // Lays the list out first so getChildAt reflects the current scroll position, not a stale
        // one.
        layout(list);
        List<Boolean> drawn = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ImageView cover = list.getChildAt(i).findViewById(R.id.coverImage);
            // CENTER_CROP marks a loaded cover; hidden or missing cover views are skipped so rows
            // without images don't count.
            if (cover != null && cover.isShown()) drawn.add(cover.getScaleType() == ImageView.ScaleType.CENTER_CROP);
        }
        return drawn;
    }

    @Test
    public void aFlingDefersCoversAndTheStopLoadsTheRowsOnScreen() {
        ForumActivity home = openHome();
        RecyclerView list = home.findViewById(R.id.listRecyclerView);
        ThreadAdapter adapter = threads(home);
        ForumTestSupport.idleUntil("notices", () -> adapter.getThreadItemCount() == 2);
        header(list).findViewById(R.id.boardTabLatest).performClick();
        // Waits until the fifth thread's imageUrl is resolved, then settles, so no cover request
        // is still in flight when the fling starts.
        ForumTestSupport.idleUntil("covers resolved", () -> adapter.getThreadItemCount() == 20
                && !ThreadItem.isPendingImageUrl(adapter.getItemsSnapshot().get(4).imageUrl));
        ForumTestSupport.settle();

        // Frames run only as the test moves the clock, so the fling is caught while it settles.
        ShadowChoreographer.setPaused(true);
        // fling returns true only if the list actually started flinging with that velocity.
        assertTrue(list.fling(0, 3000));
        LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
        // Advances 16 ms frames, at most 60, until the first visible row reaches position 3, so
        // the list has moved away from the top but has not stopped.
        for (int frame = 0; frame < 60 && rows.findFirstVisibleItemPosition() < 3; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        // The list must still be settling; otherwise the check below would test an idle list.
        assertEquals(RecyclerView.SCROLL_STATE_SETTLING, list.getScrollState());
        ForumTestSupport.settle();
        List<Boolean> held = coversOnScreen(list);
        assertFalse("no cover row on screen", held.isEmpty());
        // While the fling settles, no cover on screen may be loaded: loading waits for the scroll
        // to stop.
        assertFalse(held.toString(), held.contains(true));

        // stopScroll moves the list to the idle state; resuming frames and advancing 100 ms lets
        // the stop be handled, after which every cover on screen must load and their count must
        // match the held ones.
        list.stopScroll();
        ShadowChoreographer.setPaused(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ForumTestSupport.idleUntil("covers on screen", () -> {
            List<Boolean> drawn = coversOnScreen(list);
            return drawn.size() == held.size() && !drawn.contains(false);
        });
    }
}
