/*
 * Robolectric tests that open ThreadDetailActivity from a board row, from the my-posts list, or
 * straight from an Intent carrying a tid, and check its floors, replies, image uploads and
 * reply-box previews. Each test starts from ForumTestSupport.freshForum plus a signed-in account
 * (except UserProfileActivityTest-style variants) and ends with ForumTestSupport.settle. Loading
 * happens off the main thread, so every check that depends on the network waits through
 * ForumTestSupport.idleUntil instead of asserting at once. The helpers column and floorImages
 * force a layout pass on the RecyclerView before reading it, because rows exist as child views
 * only after one.
 */
package com.lannorix.cloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ThreadDetailActivityTest {

    @Before
    public void setUp() throws Exception {
        ForumTestSupport.freshForum();
        ForumTestSupport.signIn(RuntimeEnvironment.getApplication());
    }

    @After
    public void settle() {
        ForumTestSupport.settle();
    }

    /** The texts of one view id, row by row. */
    private static List<String> column(RecyclerView rv, int id) {
        // A fixed 1080x4000 measure and layout makes the RecyclerView create child views for its
        // rows; without it getChildCount can be 0. Only rows that fit in those 4000 pixels are
        // returned, so the list index equals the adapter position only for rows laid out from the
        // top.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Every laid-out row must hold a TextView with this id, or the cast or getText throws.
            texts.add(((TextView) rv.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens my threads, taps the row showing that subject and returns the Intent it starts. */
    private static Intent tapMyThread(MyPostsActivity list, String shownSubject) {
        RecyclerView rv = list.findViewById(R.id.myPostsRecycler);
        // The list loads in the background, so this polls until a row with that subject is laid
        // out before clicking it.
        ForumTestSupport.idleUntil("row " + shownSubject, () -> column(rv, R.id.subjectText).contains(shownSubject));
        // indexOf works on the texts of laid-out children, so it gives the child index to click,
        // not an adapter position.
        rv.getChildAt(column(rv, R.id.subjectText).indexOf(shownSubject)).performClick();
        // The Intent is read from Robolectric's queue of started activities; the caller builds
        // ThreadDetailActivity from it itself.
        return shadowOf(list).getNextStartedActivity();
    }

    /** The images a floor shows once they have loaded (width / height of each), waiting for that many. */
    private static List<Float> floorImages(RecyclerView rv, int row, int count) {
        List<Float> shapes = new ArrayList<>();
        ForumTestSupport.idleUntil(count + " images in row " + row, () -> {
            // Called only for its layout pass, so that getChildAt(row) below finds the row; the
            // texts are thrown away.
            column(rv, R.id.messageText);
            LinearLayout box = rv.getChildAt(row).findViewById(R.id.postImages);
            // Cleared on every poll so shapes from an earlier, partly loaded pass are not counted
            // twice.
            shapes.clear();
            for (int i = 0; i < box.getChildCount(); i++) {
                Drawable d = ((ImageView) box.getChildAt(i)).getDrawable();
                // An ImageView whose drawable is still null has not loaded yet and is skipped,
                // which keeps shapes.size() below count until all have loaded. A 40x10 picture
                // gives 40 / 10 = 4.0.
                if (d != null) shapes.add((float) d.getIntrinsicWidth() / d.getIntrinsicHeight());
            }
            // Done only when the box has exactly count image views, each has a drawable, and the
            // box is visible; with count 0, an empty hidden box also passes.
            return box.getChildCount() == count && shapes.size() == count && (count == 0 || box.getVisibility() == View.VISIBLE);
        });
        return shapes;
    }

    /** Taps the reply box's image button and answers the picker with that file. */
    private static void pickImage(ThreadDetailActivity detail, File picked) {
        detail.findViewById(R.id.attachImageButton).performClick();
        IntentForResult request = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        assertEquals("image/*", request.intent.getType());
        shadowOf(detail).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }

    @Test
    public void fromABoardRowRepliesWithAnAttachedImageThatTheNewFloorShows() throws Exception {
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "reply.png");
        // A 40x10 PNG has a 4:1 shape, unlike the 320x180 (16:9) images StandInForum draws for
        // attachments it holds no bytes for, so the final check can tell them apart.
        ImageIO.write(new BufferedImage(40, 10, BufferedImage.TYPE_INT_RGB), "png", png);
        ForumActivity board = Robolectric.buildActivity(ForumActivity.class, new Intent()
                .putExtra(ForumActivity.EXTRA_FID, "2").putExtra(ForumActivity.EXTRA_FORUM_NAME, "精品软件")).setup().get();
        RecyclerView rows = board.findViewById(R.id.listRecyclerView);
        // Waits for 20 thread rows in the board before clicking the row at adapter position 1.
        ForumTestSupport.idleUntil("board rows", () -> ((ThreadAdapter) rows.getAdapter()).getThreadItemCount() == 20);
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent opened = shadowOf(board).getNextStartedActivity();
        assertEquals("2", opened.getStringExtra("extra_tid"));
        ThreadDetailActivity detail = Robolectric.buildActivity(ThreadDetailActivity.class, opened).setup().get();
        RecyclerView posts = detail.findViewById(R.id.postRecycler);
        // Thread 2 starts with three floors; after the reply there must be four.
        ForumTestSupport.idleUntil("posts", () -> posts.getAdapter().getItemCount() == 3);

        EditText input = detail.findViewById(R.id.replyInput);
        input.setText("截图如下");
        pickImage(detail, png);
        // The picked image is uploaded and its aid inserted as its own line: text, newline,
        // [attach]aid[/attach], newline.
        ForumTestSupport.idleUntil("tag inserted", () -> input.getText().toString().matches("截图如下\n\\[attach]\\d+\\[/attach]\n"));
        // The preview span must switch to a BitmapDrawable decoded from the picked file.
        ForumTestSupport.idleUntil("preview from the picked file", () -> {
            ImageSpan[] spans = input.getText().getSpans(0, input.length(), ImageSpan.class);
            return spans.length == 1 && spans[0].getDrawable() instanceof BitmapDrawable;
        });
        detail.findViewById(R.id.sendReplyButton).performClick();
        ForumTestSupport.idleUntil("reply shown", () -> posts.getAdapter().getItemCount() == 4);
        // Index 3 is the new fourth floor; its text shows without the attach tag.
        assertEquals("截图如下", column(posts, R.id.messageText).get(3));
        // The new floor shows the picked image (4:1), not one the forum drew (16:9).
        assertEquals(Arrays.asList(4f), floorImages(posts, 3, 1));
    }

    @Test
    public void floorShowsItsInlineImageAndItsOtherAttachmentOnce() {
        ThreadDetailActivity detail = Robolectric.buildActivity(ThreadDetailActivity.class,
                new Intent().putExtra("extra_tid", "2")).setup().get();
        RecyclerView posts = detail.findViewById(R.id.postRecycler);
        ForumTestSupport.idleUntil("posts", () -> posts.getAdapter().getItemCount() == 3);
        assertEquals("用了一个月，清理缓存很干净，没有广告。\n\n下载地址见楼下。", column(posts, R.id.messageText).get(0));
        // Floor 0 must show exactly two images, so an attachment that appears both inline and in
        // the attachment list is not drawn twice; floor 1 has none and its box stays empty.
        assertEquals(2, floorImages(posts, 0, 2).size());
        assertEquals(0, floorImages(posts, 1, 0).size());
    }

    @Test
    public void refusedUploadSaysSoAndInsertsNoTag() throws Exception {
        // The file has a .png name but text content, so the forum's upload answer is -7 (not an
        // image).
        File notImage = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.png");
        Files.write(notImage.toPath(), "不是图片".getBytes("UTF-8"));
        // The cookie extra comes from the sign-in stored under "dz34_login" in setUp.
        ThreadDetailActivity detail = Robolectric.buildActivity(ThreadDetailActivity.class, new Intent().putExtra("extra_tid", "2")
                .putExtra("extra_cookie", RuntimeEnvironment.getApplication().getSharedPreferences("dz34_login", 0).getString("cookie", ""))).setup().get();
        EditText input = detail.findViewById(R.id.replyInput);
        input.setText("看图");
        pickImage(detail, notImage);
        ForumTestSupport.idleUntil("refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("图片上传失败：论坛未接受该文件（-7）", ShadowToast.getTextOfLatestToast());
        // A refused upload leaves the typed text as it was, with no tag added.
        assertEquals("看图", input.getText().toString());
    }

    @Test
    public void threadTappedInMyPostsShowsPostsAndTakesAReply() {
        MyPostsActivity list = Robolectric.buildActivity(MyPostsActivity.class).setup().get();
        ThreadDetailActivity detail = Robolectric.buildActivity(ThreadDetailActivity.class,
                tapMyThread(list, "安卓手机清理工具推荐，亲测好用")).setup().get();
        RecyclerView posts = detail.findViewById(R.id.postRecycler);
        ForumTestSupport.idleUntil("posts", () -> posts.getAdapter().getItemCount() == 3);
        assertEquals("我的帖子", text(detail, R.id.pageTitle));
        assertEquals("安卓手机清理工具推荐，亲测好用", text(detail, R.id.subjectText));
        // Authors in floor order; the badge column expects an empty badge for the plain member and
        // role names for the other two.
        assertEquals(Arrays.asList("tester", "小鹿", "admin"), column(posts, R.id.authorText));
        assertEquals(Arrays.asList("", "版主", "管理员"), column(posts, R.id.authorRoleBadge));
        // The forum sends the message as escaped HTML, so the screen must turn the entities back
        // into <, > and &.
        assertEquals("已加精，欢迎继续分享 <好软件> & 好心得。", column(posts, R.id.messageText).get(2));

        EditText input = detail.findViewById(R.id.replyInput);
        // Whitespace-only input is refused with a toast before any request, which is why the toast
        // is asserted without idling.
        input.setText("  ");
        detail.findViewById(R.id.sendReplyButton).performClick();
        assertEquals("请输入回复内容", ShadowToast.getTextOfLatestToast());

        input.setText("顶一下");
        detail.findViewById(R.id.sendReplyButton).performClick();
        ForumTestSupport.idleUntil("reply shown", () -> posts.getAdapter().getItemCount() == 4);
        assertEquals("顶一下", column(posts, R.id.messageText).get(3));
        assertEquals("tester", column(posts, R.id.authorText).get(3));
        // After a successful send the input is cleared.
        assertEquals("", input.getText().toString());

        detail.findViewById(R.id.backButton).performClick();
        // The back button finishes the activity.
        assertTrue(detail.isFinishing());
    }

    @Test
    public void pendingThreadShowsExtrasAndItsRemovalMarksTheRowInMyPosts() {
        MyPostsActivity list = Robolectric.buildActivity(MyPostsActivity.class).setup().get();
        Intent intent = tapMyThread(list, "等待审核：自制小工具合集（审核中）");
        // Rows of threads under review pass extras so the screen can show them without the forum's
        // copy.
        assertTrue(intent.getBooleanExtra("extra_pending_review", false));
        StandInForum.start().removeThread(3);
        ActivityController<ThreadDetailActivity> controller = Robolectric.buildActivity(ThreadDetailActivity.class, intent);
        // Only create() runs here: the status, subject and the single floor come from the Intent's
        // extras alone.
        ThreadDetailActivity detail = controller.create().get();
        RecyclerView posts = detail.findViewById(R.id.postRecycler);
        assertEquals("帖子审核中，仅自己可见", text(detail, R.id.statusText));
        assertEquals("等待审核：自制小工具合集", text(detail, R.id.subjectText));
        assertEquals(Arrays.asList(intent.getStringExtra("extra_pending_author")), column(posts, R.id.authorText));
        assertEquals(Arrays.asList(intent.getStringExtra("extra_pending_message")), column(posts, R.id.messageText));

        // Starting and resuming lets the screen query the forum, which now reports the thread
        // missing.
        controller.start().resume().visible();
        ForumTestSupport.idleUntil("removed", () -> text(detail, R.id.statusText).equals("帖子不存在或已被删除"));
        // MyPostsActivity's receiver is not exported, which Robolectric does not enforce: the package is checked here.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.lannorix.cloud.ACTION_AUDIT_THREAD_REMOVED", sent.getAction());
        assertEquals("com.lannorix.cloud", sent.getPackage());
        assertEquals("3", sent.getStringExtra("extra_removed_tid"));
        RecyclerView rows = list.findViewById(R.id.myPostsRecycler);
        // The still-open my-posts list gets the broadcast and relabels the row's subject suffix.
        ForumTestSupport.idleUntil("row marked", () -> column(rows, R.id.subjectText).contains("等待审核：自制小工具合集（帖子被删除）"));
    }

    @Test
    public void replyBoxShowsAttachPreviewsAndEditsTags() throws Exception {
        ThreadDetailActivity detail = Robolectric.buildActivity(ThreadDetailActivity.class,
                new Intent().putExtra("extra_tid", "2")).setup().get();
        EditText input = detail.findViewById(R.id.replyInput);
        // The tag follows "看图\n", three characters, so its preview span starts at offset 3.
        input.setText("看图\n[attach]2[/attach]");
        ImageSpan[] spans = input.getText().getSpans(0, input.length(), ImageSpan.class);
        assertEquals(1, spans.length);
        assertEquals(3, input.getText().getSpanStart(spans[0]));
        // Until the attachment has loaded, the span holds a ColorDrawable placeholder.
        assertTrue(spans[0].getDrawable() instanceof ColorDrawable);
        ForumTestSupport.idleUntil("preview loaded", () -> {
            ImageSpan[] now = input.getText().getSpans(0, input.length(), ImageSpan.class);
            return now.length == 1 && now[0].getDrawable() instanceof BitmapDrawable;
        });

        // Removing the tag also takes its preceding newline, leaving only "看图".
        AttachImageEditHelper.removeAttach(input, "[attach]2[/attach]", "");
        assertEquals("看图", input.getText().toString());
        // Inserting at the bottom adds a newline before the tag and one after it.
        AttachImageEditHelper.insertAttachAtBottom(input, "[attach]5[/attach]", "");
        assertEquals("看图\n[attach]5[/attach]\n", input.getText().toString());

        input.setText("[attach]2[/attach]");
        // Preview is switched off while the image request for aid 2 is still in flight.
        AttachImageEditHelper.setPreviewEnabled(input, false); // while the preview still loads
        // Real time passes so the background load can finish, then the main looper runs whatever
        // it posted; no span may appear after previews were disabled.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, input.getText().getSpans(0, input.length(), ImageSpan.class).length);
    }
}
