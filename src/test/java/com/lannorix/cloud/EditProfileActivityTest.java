/*
 * Drives the profile editor under Robolectric against the test forum: opening it from a profile,
 * picking images, saving or going back, and handing the result back to the profile. setUp writes a
 * small PNG into the cache directory. pick returns that PNG as the user's choice for either picker
 * by answering the screen's ACTION_GET_CONTENT request. Saving is asynchronous, so tests wait
 * until the editor is finishing. They then check what the profile shows and what is left in the
 * dz34_login preferences, where the app keeps cached account data such as the uid and the stored
 * cover path.
 */
package com.lannorix.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditProfileActivityTest {
    private Application app;
    private SharedPreferences prefs;
    private File png;

    @Before
    public void setUp() throws Exception {
        ForumTestSupport.freshForum();
        app = RuntimeEnvironment.getApplication();
        // The file where the app caches account data; tests read keys such as cache_me_uid and
        // cache_profile_bg_path from it.
        prefs = app.getSharedPreferences("dz34_login", 0);
        png = new File(app.getCacheDir(), "picked.png");
        // A real 8×8 PNG, so that image decoding and file copies work on actual image bytes.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
    }

    @After
    public void settle() {
        ForumTestSupport.settle();
    }

    @Test
    public void editFromProfileIsShownThereAndKeptByTheForum() throws Exception {
        // Signs in so the forum accepts the save and the cached uid belongs to a real account.
        ForumTestSupport.signIn(app);
        String uid = prefs.getString("cache_me_uid", "");
        UserProfileActivity profile = openProfile(uid, prefs.getString("username", ""));
        profile.findViewById(R.id.profileEditButton).performClick();
        // The edit button starts the editor for a result; building the editor from that same
        // intent gives it exactly the extras the profile passes.
        IntentForResult edit = shadowOf(profile).getNextStartedActivityForResult();
        EditProfileActivity editor = Robolectric.buildActivity(EditProfileActivity.class, edit.intent).setup().get();
        assertEquals(prefs.getString("username", ""), text(editor, R.id.editProfileName));
        pick(editor, R.id.editProfileAvatarPicker);
        pick(editor, R.id.editProfileCoverPicker);
        ((TextView) editor.findViewById(R.id.editProfileName)).setText("新名字");
        ((TextView) editor.findViewById(R.id.editProfileIntro)).setText("新头衔");
        editor.findViewById(R.id.editProfileSave).performClick();
        // The save runs asynchronously; finishing is the sign that it succeeded.
        ForumTestSupport.idleUntil("saved", editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        ImageView avatar = profile.findViewById(R.id.profileAvatar);
        ImageView cover = profile.findViewById(R.id.profileHeaderCover);
        // Robolectric does not launch started activities, so the editor's result has to be handed
        // to the profile explicitly.
        shadowOf(profile).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        assertEquals("新名字", text(profile, R.id.profileName));
        assertEquals("新头衔", text(profile, R.id.profileIntro));
        // The avatar is stored locally under the uid and the new name.
        assertNotNull(LocalAvatarStore.load(app, uid, "新名字"));
        // Robolectric's legacy graphics name the file a drawn bitmap was decoded from.
        ForumTestSupport.idleUntil("stored avatar shown", () -> avatar.getDrawable() instanceof BitmapDrawable
                && shadowOf(((BitmapDrawable) avatar.getDrawable()).getBitmap()).getDescription().contains("/avatars/uid_"));
        ForumTestSupport.idleUntil("stored cover shown", () -> cover.getVisibility() == View.VISIBLE && cover.getDrawable() != null);
        // The cover is stored as a byte-for-byte copy of the picked file, at the path kept in
        // preferences.
        assertArrayEquals(Files.readAllBytes(png.toPath()), Files.readAllBytes(Paths.get(prefs.getString("cache_profile_bg_path", ""))));

        // A later visit (past the profile's 15 s guard for local edits) reads the intro from the forum.
        prefs.edit().remove("cache_me_intro_local_edit_at").commit();
        UserProfileActivity again = openProfile(uid, "新名字");
        // The intro comes back from the forum with the edited value, which shows that the save
        // reached the forum.
        ForumTestSupport.idleUntil("intro from the forum", () -> "新头衔".equals(text(again, R.id.profileIntro)));
    }

    @Test
    public void refusedSaveSaysWhyAndKeepsTheScreen() {
        // openEditor does not sign in, so the forum refuses any change that needs an account.
        EditProfileActivity editor = openEditor();
        pick(editor, R.id.editProfileAvatarPicker);
        ((TextView) editor.findViewById(R.id.editProfileIntro)).setText("新头衔");
        editor.findViewById(R.id.editProfileSave).performClick();
        ForumTestSupport.idleUntil("refusal shown", () -> ShadowToast.getTextOfLatestToast() != null);
        // The refusal text from the forum is shown after the save-failed prefix.
        assertEquals("保存失败：请先登录后才能继续浏览", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        assertTrue(editor.findViewById(R.id.editProfileSave).isEnabled());
        // A refused save stores no avatar locally.
        assertNull(LocalAvatarStore.load(app, "7", "旧名"));
    }

    @Test
    public void unchangedIntroIsNotSentSoACoverAloneSavesSignedOut() {
        EditProfileActivity editor = openEditor();
        pick(editor, R.id.editProfileCoverPicker);
        editor.findViewById(R.id.editProfileSave).performClick();
        ForumTestSupport.idleUntil("saved", editor::isFinishing);
        Intent result = shadowOf(editor).getResultIntent();
        // The intro equals the one the editor was opened with, so it is not sent, and a cover-only
        // save succeeds without signing in.
        assertEquals("旧头衔", result.getStringExtra("result_intro"));
        assertTrue(result.getBooleanExtra("result_cover_changed", false));
        // The default is true, so a missing extra would fail this check.
        assertFalse(result.getBooleanExtra("result_avatar_changed", true));
        assertTrue(new File(prefs.getString("cache_profile_bg_path", "")).isFile());
    }

    @Test
    public void backCancelsAndTheProfileKeepsItsState() {
        UserProfileActivity profile = openProfile("7", "旧名");
        profile.findViewById(R.id.profileEditButton).performClick();
        IntentForResult edit = shadowOf(profile).getNextStartedActivityForResult();
        EditProfileActivity editor = Robolectric.buildActivity(EditProfileActivity.class, edit.intent).setup().get();
        ((TextView) editor.findViewById(R.id.editProfileName)).setText("新名字");
        editor.findViewById(R.id.editProfileBack).performClick();
        assertTrue(editor.isFinishing());
        // Back finishes the editor without setting an OK result.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        shadowOf(profile).receiveResult(edit.intent, Activity.RESULT_CANCELED, shadowOf(editor).getResultIntent());
        assertEquals("旧名", text(profile, R.id.profileName));
        // After a canceled edit the profile sets no OK result for its own caller.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(profile).getResultCode());
    }

    private UserProfileActivity openProfile(String uid, String name) {
        Intent intent = new Intent(app, UserProfileActivity.class)
                .putExtra(UserProfileActivity.EXTRA_UID, uid)
                .putExtra(UserProfileActivity.EXTRA_NAME, name);
        return Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
    }

    private EditProfileActivity openEditor() {
        Intent intent = new Intent(app, EditProfileActivity.class)
                .putExtra("extra_uid", "7")
                .putExtra("extra_name", "旧名")
                .putExtra("extra_intro", "旧头衔");
        return Robolectric.buildActivity(EditProfileActivity.class, intent).setup().get();
    }

    /**
     * Asserts that the picker asks for any image through ACTION_GET_CONTENT, then answers as if
     * the user chose the test PNG.
     */
    private void pick(Activity activity, int pickerId) {
        activity.findViewById(pickerId).performClick();
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        assertEquals("image/*", request.intent.getType());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
