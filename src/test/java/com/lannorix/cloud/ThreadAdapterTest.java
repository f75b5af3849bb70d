/*
 * Robolectric tests of ThreadAdapter alone, hosted in a RecyclerView inside a bare
 * AppCompatActivity. The list is filled through replaceAll, setBoardHeader and the update methods.
 * Rows are then read back after a manual measure and layout pass, since no frames are drawn.
 * Clicks and the thread, favourite-delete and header listeners are recorded as strings in calls,
 * in order, so each test can compare the whole sequence. The covered areas are cover loading,
 * board and home headers, butter-card summaries and tags, favourite swipe and delete, and how
 * partial updates merge into rows.
 */
package com.lannorix.cloud;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThreadAdapterTest {
    private ThreadAdapter adapter;
    /**
     * Listener log shared by every test: "open tid" for thread clicks, and the names passed to
     * log() for header buttons.
     */
    private final List<String> calls = new ArrayList<>();
    private RecyclerView rv;

    @Before
    public void setUp() {
        ForumTestSupport.freshForum();
        adapter = new ThreadAdapter();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        rv = new RecyclerView(activity);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        rv.setAdapter(adapter);
        activity.setContentView(rv);
        // Thread taps are logged as "open " plus the tid, so a test can tell which row was opened.
        adapter.setOnThreadClickListener(item -> calls.add("open " + item.tid));
    }

    @After
    public void settle() {
        ForumTestSupport.settle();
    }

    private static ThreadItem t(String tid, String summary, String role, String fav) {
        // Replies are "7", views "70" and likes "3". role is the author's badge text, and a
        // non-empty fav marks the row as a favourite with that id.
        return new ThreadItem(tid, "S" + tid, summary, "", "amy", "5", role, "", "7", "70", "3", "昨天", fav, false);
    }

    private View row(int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // Measures and lays the list out at 1080 by 2400 pixels, enough for every row these tests
        // use.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 2400);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private int vis(int position, int id) {
        return row(position).findViewById(id).getVisibility();
    }

    private View.OnClickListener log(String name) {
        return v -> calls.add(name);
    }

    private void click(int position, int... ids) {
        for (int id : ids) assertTrue(row(position).findViewById(id).performClick());
    }

    private void touch(View card, int... actionsAndX) {
        for (int i = 0; i < actionsAndX.length; i += 2) {
            // Takes action and x in pairs, with y fixed at 50. For example, DOWN 600, MOVE 300, UP
            // 300 drags 300 pixels to the left.
            card.dispatchTouchEvent(MotionEvent.obtain(0, 0, actionsAndX[i], actionsAndX[i + 1], 50, 0));
        }
    }

    private static ThreadItem cover(String tid, String imageUrl) {
        return new ThreadItem(tid, "S" + tid, "", imageUrl, "amy", "5", "", "", "0", "0", "0", "", "", false);
    }

    private boolean coverShown(int position) {
        ImageView cover = row(position).findViewById(R.id.coverImage);
        // A loaded cover is shown with CENTER_CROP, whereas the placeholder for a pending image
        // uses CENTER, as checked in the first test.
        return cover.getVisibility() == VISIBLE && cover.getScaleType() == ImageView.ScaleType.CENTER_CROP;
    }

    @Test
    public void deferredCoversLoadOnlyForPriorityRowsUntilDeferralEnds() {
        adapter.setDeferCoverImages(true);
        // The spaces around " 1 " show that priority tids are trimmed before they are matched
        // against "1".
        adapter.setPriorityCoverTids(Collections.singleton(" 1 "));
        adapter.replaceAll(Arrays.asList(cover("1", ForumEndpoints.attachment("1")),
                cover("2", ForumEndpoints.attachment("2")), cover("3", ThreadItem.PENDING_IMAGE_URL)));

        ForumTestSupport.idleUntil("the priority cover", () -> coverShown(0));
        assertFalse(coverShown(1));
        // Row 2 still shows its image container, holding the centred placeholder for a pending
        // image.
        assertEquals(VISIBLE, vis(2, R.id.coverImageContainer));
        assertEquals(ImageView.ScaleType.CENTER, ((ImageView) row(2).findViewById(R.id.coverImage)).getScaleType());

        // Turning deferral off lets row 1's held cover load. Row 2 has no real URL to load.
        adapter.setDeferCoverImages(false);
        ForumTestSupport.idleUntil("the deferred cover", () -> coverShown(1));
        assertFalse(coverShown(2));
    }

    @Test
    public void boardHeaderShowsBoardAndPinnedThreadsAndTabsCallTheirListeners() {
        ThreadItem auditing = new ThreadItem("p3", "规则", "", "", "a", "1", "", "", "0", "0", "0", "", "", true);
        adapter.setBoardHeader(new ThreadAdapter.BoardHeaderData("测试板", "今日 3 帖", "",
                Arrays.asList(t("p1", "", "", ""), t("p2", "", "", ""), auditing),
                log("back"), 0, log("all"), log("latest"), log("hot")));
        adapter.replaceAll(Arrays.asList(t("9", "", "", "")));

        // The header takes adapter position 0, so thread rows start at position 1.
        assertEquals("测试板", text(0, R.id.headerName));
        assertEquals("测试板", text(0, R.id.headerTopTitle));
        assertEquals("今日 3 帖", text(0, R.id.headerStats));
        assertEquals("Sp1", text(0, R.id.fixedThreadTitle1));
        assertEquals("Sp2", text(0, R.id.fixedThreadTitle2));
        assertEquals("规则（审核中）", text(0, R.id.fixedThreadTitle3));
        assertEquals(VISIBLE, vis(0, R.id.boardTabHot));
        // Each click must be handled (performClick returns true) and is logged in order.
        // fixedThreadRow2 opens pinned thread p2.
        click(0, R.id.headerBackButton, R.id.boardTabAll, R.id.boardTabLatest, R.id.boardTabHot, R.id.fixedThreadRow2);
        assertEquals(Arrays.asList("back", "all", "latest", "hot", "open p2"), calls);
        assertEquals("S9", text(1, R.id.subjectText));

        // Replacing the pinned list with one thread hides the now unused second and third rows.
        adapter.setBoardFixedThreads(Arrays.asList(t("p1", "", "", "")));
        assertEquals(VISIBLE, vis(0, R.id.fixedThreadRow1));
        assertEquals(GONE, vis(0, R.id.fixedThreadRow2));
        assertEquals(GONE, vis(0, R.id.fixedThreadRow3));
    }

    @Test
    public void homeHeaderShowsCountsAndOnlyTwoTabs() {
        adapter.setBoardHeader(ThreadAdapter.BoardHeaderData.home("12", "345", null, null, log("ad"),
                log("ping"), 1, log("all"), log("latest")));
        assertEquals("今日 12帖", text(0, R.id.homeTodayNumber));
        assertEquals("会员 345", text(0, R.id.homeMembersNumber));
        // No latency has been measured yet, so the badge shows dashes.
        assertEquals("社区 --ms", text(0, R.id.homeLatencyBadge));
        // The home form renames the first two tabs and hides the third.
        assertEquals("公告", text(0, R.id.boardTabAll));
        assertEquals("最新主题", text(0, R.id.boardTabLatest));
        assertEquals(GONE, vis(0, R.id.boardTabHot));
        click(0, R.id.boardTabAll, R.id.boardTabLatest, R.id.homeLatencyBadge, R.id.homeAdImage);
        assertEquals(Arrays.asList("all", "latest", "ping", "ad"), calls);
    }

    private List<String> chips(int position) {
        LinearLayout tags = row(position).findViewById(R.id.butterTags);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < tags.getChildCount(); i++) shown.add(((TextView) tags.getChildAt(i)).getText().toString());
        return shown;
    }

    @Test
    public void butterCardsShowSummaryWithoutLabelLinesAndTheFirstTagLineAsChips() {
        adapter.setButterCardMode(true);
        adapter.replaceAll(Arrays.asList(
                t("1", "像素&amp;冒险 标签：RPG、冒险，#像素 rpg 2G 策略 解谜 动作 大小：2G<br>第二行\r密码：abcd\n标签：忽略", "", ""),
                t("2", "只有正文<br/>第二段", "", "")));

        // &amp; is decoded, the tag, size and password labels are cut out, and the <br> and \r
        // breaks are joined with a space.
        assertEquals("像素&冒险 第二行", text(0, R.id.butterSummary));
        // Tags are split on 、，# and spaces, and only the first label line gives chips. The result
        // is five chips, without the lower-case rpg, the 2G or the later 标签 line.
        assertEquals(Arrays.asList("RPG", "冒险", "像素", "策略", "解谜"), chips(0));
        assertEquals("只有正文 第二段", text(1, R.id.butterSummary));
        // A summary without a tag label shows no chip row.
        assertEquals(GONE, vis(1, R.id.butterTags));
        row(1).performClick();
        assertEquals(Arrays.asList("open 2"), calls);
    }

    @Test // fails: the "密码：" label splits "解压密码：" and leaves "解压" in the summary
    public void butterSummaryDropsTheWholeUnzipPasswordLine() {
        adapter.setButterCardMode(true);
        adapter.replaceAll(Arrays.asList(t("1", "正文<br>解压密码：1234", "", "")));
        assertEquals("正文", text(0, R.id.butterSummary));
    }

    @Test // fails: isBadButterTag matches its version pattern against a key stripped of dots
    public void butterTagsLeaveOutVersionNumbers() {
        adapter.setButterCardMode(true);
        adapter.replaceAll(Arrays.asList(t("1", "标签：RPG v1.2", "", "")));
        assertEquals(Arrays.asList("RPG"), chips(0));
    }

    @Test
    public void favouriteRowsOfferDeleteAndSwipeOpenWhileNormalRowsShowTheirAuthor() {
        ThreadItem fav = t("2", "", "", "f9");
        adapter.replaceAll(Arrays.asList(t("1", "", "", ""), fav));
        // The delete listener gets the adapter position and the item, here position 1 and the fav
        // item itself.
        adapter.setOnFavoriteDeleteClickListener((pos, it) -> calls.add("delete " + pos + " " + (it == fav)));

        assertEquals(GONE, vis(0, R.id.deleteButton));
        assertEquals(VISIBLE, vis(0, R.id.authorRow));
        assertEquals("amy", text(0, R.id.authorText));
        // A favourite row swaps its author row for the delete button.
        assertEquals(GONE, vis(1, R.id.authorRow));
        assertEquals(VISIBLE, vis(1, R.id.deleteButton));
        click(1, R.id.deleteButton);
        assertEquals(Arrays.asList("delete 1 true"), calls);

        // Dragging 300 pixels to the left swipes the favourite card open, shifting its foreground
        // left.
        touch(row(1).findViewById(R.id.cardForeground), MotionEvent.ACTION_DOWN, 600, MotionEvent.ACTION_MOVE, 300, MotionEvent.ACTION_UP, 300);
        assertTrue(row(1).findViewById(R.id.cardForeground).getTranslationX() < 0);
        row(0).performClick(); // while a favourite is open a tap only closes it
        assertEquals(0f, row(1).findViewById(R.id.cardForeground).getTranslationX(), 0f);
        // The tap on row 0 only closed the open card, so calls still holds just the delete.
        assertEquals(1, calls.size());

        // While its id is being deleted, the row shows a progress label and disables the button.
        adapter.setDeletingFavoriteId("f9");
        assertEquals("删除中...", text(1, R.id.deleteButton));
        assertFalse(row(1).findViewById(R.id.deleteButton).isEnabled());
    }

    @Test
    public void aTapOnAnotherFavouriteWhileOneIsOpenAndACancelledGestureOpenNothing() {
        adapter.replaceAll(Arrays.asList(t("1", "", "", "f1"), t("2", "", "", "f2")));
        touch(row(0).findViewById(R.id.cardForeground), MotionEvent.ACTION_DOWN, 600, MotionEvent.ACTION_MOVE, 300, MotionEvent.ACTION_UP, 300);
        assertTrue(row(0).findViewById(R.id.cardForeground).getTranslationX() < 0);

        // A tap on another favourite while one is open closes the open one and does not open the
        // tapped thread.
        touch(row(1).findViewById(R.id.cardForeground), MotionEvent.ACTION_DOWN, 600, MotionEvent.ACTION_UP, 600);
        assertEquals(0f, row(0).findViewById(R.id.cardForeground).getTranslationX(), 0f);
        // A cancelled gesture opens nothing either.
        touch(row(1).findViewById(R.id.cardForeground), MotionEvent.ACTION_DOWN, 600, MotionEvent.ACTION_CANCEL, 600);
        assertEquals(Collections.emptyList(), calls);

        // With nothing open, a plain tap on a favourite card opens its thread.
        touch(row(1).findViewById(R.id.cardForeground), MotionEvent.ACTION_DOWN, 600, MotionEvent.ACTION_UP, 600);
        assertEquals(Arrays.asList("open 2"), calls);
    }

    @Test
    public void aRowBoundAgainWhileItsCoverLoadsShowsTheCoverWhenItArrives() {
        synchronized (StandInForum.start()) { // the forum holds its answer until the row is bound again
            adapter.replaceAll(Arrays.asList(cover("1", ForumEndpoints.attachment("1"))));
            row(0);
            // Rebinding row 0 while its cover request is held, so the image must still reach the
            // row's new binding when it arrives.
            adapter.updateLikes("1", "4");
            row(0);
        }
        ForumTestSupport.idleUntil("the cover", () -> coverShown(0));
    }

    @Test
    public void aRowsThreeCoversOutlastLikesRolesAndRememberedCounts() {
        List<String> three = Arrays.asList("a.jpg", "b.jpg", "c.jpg");
        // This constructor takes a list of image URLs as well as the first cover.
        ThreadItem shots = new ThreadItem("1", "S1", "", "a.jpg", three, "amy", "5", "", "", "7", "70", "3", "", "", false);
        adapter.replaceAll(Arrays.asList(shots, t("2", "", "", "")));
        adapter.updateLikes("1", "4");
        // Merging likes keeps all three image URLs.
        assertEquals(three, adapter.getItemsSnapshot().get(0).imageUrls);
        adapter.updatePreview("2", "", "", "", "amy", "5", "版主", "", "", ""); // the role reaches amy's other row
        assertEquals(three, adapter.getItemsSnapshot().get(0).imageUrls);
        adapter.updatePreview("1", "", "", "", "", "", "", "9", "90", "");
        adapter.replaceAll(Arrays.asList(shots)); // a reload: the remembered counts and role go back on
        assertEquals(three, adapter.getItemsSnapshot().get(0).imageUrls);
    }

    @Test
    public void previewAndLikesUpdatesMergeOnlyKnownValues() {
        adapter.replaceAll(Arrays.asList(t("1", "", "版主", ""), t("2", "", "版主", "")));
        // Empty strings and "0" leave the current values alone, so replies stay 7 and likes stay
        // 3, and the padded " 1 " is trimmed.
        adapter.updatePreview(" 1 ", "新摘要", "", "", "bob", "", "", "0", "", "0", false);
        adapter.updatePreview("1", "", "", "", "bob", "0", "", "", "1,204", "", false);
        assertEquals("新摘要", text(0, R.id.summaryText));
        assertEquals("amy", text(0, R.id.authorText));
        assertEquals("7", text(0, R.id.commentText));
        // The comma in "1,204" is dropped before the value is shown.
        assertEquals("1204", text(0, R.id.viewText));
        assertEquals("3", text(0, R.id.likeText));
        assertEquals("版主", text(0, R.id.authorRoleBadge));

        // The final true forces the role badge to clear even though the given role is empty.
        adapter.updatePreview("1", "", "", "", "amy", "5", "", "", "", "", true);
        assertEquals(GONE, vis(0, R.id.authorRoleBadge));
        assertEquals(GONE, vis(1, R.id.authorRoleBadge)); // the forced clear reaches the same author's rows

        adapter.updateLikes("1", "0");
        // Unlike updatePreview, updateLikes sets a "0" as given.
        assertEquals("0", text(0, R.id.likeText));
    }
}
