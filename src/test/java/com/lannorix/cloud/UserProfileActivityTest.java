/*
 * Robolectric tests of UserProfileActivity for uid 1 ("tester") and for a uid the forum has no
 * profile for. The header is first filled from the Intent extras, then replaced by what the
 * forum's profile data and page return, with results cached in the "dz34_login" preferences the
 * tests read and seed. The tests also cover the posts and favourites tabs, opening a favourite,
 * and an intro edited locally that outranks the forum's for 15 seconds. create() stops after
 * onCreate so the header can be checked before any loading; open() runs the full start, postCreate
 * and resume sequence.
 */
package com.lannorix.cloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UserProfileActivityTest {
    private static final String REMOTE_INTRO = "喜欢折腾安卓的新人";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the app writes its login and profile cache into, so tests can read
     * the cache keys and backdate timestamps.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("dz34_login", Context.MODE_PRIVATE);
    private UserProfileActivity activity;

    @Before
    public void setUp() {
        ForumTestSupport.freshForum();
    }

    @After
    public void settle() {
        ForumTestSupport.settle();
    }

    /** Creates the screen for tester: the header shows what the extras say before any idle. */
    private ActivityController<UserProfileActivity> create() {
        Intent intent = new Intent(context, UserProfileActivity.class)
                .putExtra(UserProfileActivity.EXTRA_UID, "1").putExtra(UserProfileActivity.EXTRA_NAME, "tester");
        // Only create() runs, so nothing from the forum has arrived yet when the caller reads the
        // header.
        ActivityController<UserProfileActivity> controller = Robolectric.buildActivity(UserProfileActivity.class, intent).create();
        activity = controller.get();
        return controller;
    }

    private void open() {
        create().start().postCreate(null).resume().visible();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private RecyclerView recycler() {
        return activity.findViewById(R.id.profileRecycler);
    }

    private List<String> tids() {
        List<String> tids = new ArrayList<>();
        // Reads the adapter's items rather than views, so tids are seen without a layout pass.
        for (ThreadItem item : ((ThreadAdapter) recycler().getAdapter()).getItemsSnapshot()) tids.add(item.tid);
        return tids;
    }

    private void idleExtras() {
        // Credits of "128" only come from the forum, so seeing them means the profile extras have
        // loaded.
        ForumTestSupport.idleUntil("the profile extras", () -> "128".equals(text(R.id.profileCredits)));
    }

    @Test
    public void headerFromExtrasThenTheProfilePageFollowersAndBothTabs() throws Exception {
        String cookie = ForumTestSupport.signIn(context);
        ActivityController<UserProfileActivity> controller = create();
        assertEquals("tester", text(R.id.profileName));
        assertEquals("@tester", text(R.id.profileAccount));
        // Before any forum data the intro shows the default text and the account shows "@" plus
        // the name.
        assertEquals("这个人暂未介绍自己", text(R.id.profileIntro));
        controller.start().postCreate(null).resume().visible();

        idleExtras();
        assertEquals("36", text(R.id.profileYunbi));
        assertEquals(REMOTE_INTRO, text(R.id.profileIntro));
        assertEquals("tester@lannorix.test", text(R.id.profileAccount)); // decoded from data-cfemail
        assertEquals("3", text(R.id.profileFans));
        // The decoded email is cached per uid under a v2 key.
        assertEquals("tester@lannorix.test", prefs.getString("cache_me_email_v2_uid_1", ""));
        // Posts tab order is expected as tids 3, 5, 8, 2.
        ForumTestSupport.idleUntil("the posts tab", () -> tids().equals(Arrays.asList("3", "5", "8", "2")));

        activity.findViewById(R.id.profileTabPosts).performClick(); // the second tab: favourites
        ForumTestSupport.idleUntil("the favourites tab", () -> tids().equals(Arrays.asList("10", "7", "4")));
        // A layout pass plus an idle main looper makes the view holder for position 0 exist before
        // it is clicked.
        recycler().requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        recycler().findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ThreadDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("10", detail.getStringExtra("extra_tid"));
        assertEquals("我的收藏", detail.getStringExtra("extra_forum_name"));
        // The opened thread carries the signed-in cookie returned by signIn.
        assertEquals(cookie, detail.getStringExtra("extra_cookie"));
    }

    @Test
    public void anEditedIntroOutranksTheForumsForFifteenSeconds() throws Exception {
        ForumTestSupport.signIn(context);
        open();
        idleExtras();
        activity.findViewById(R.id.profileEditButton).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditProfileActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("1", edit.getStringExtra("extra_uid"));
        assertEquals("tester", edit.getStringExtra("extra_name"));
        // The editor's result hands back the new intro, which the header shows at once.
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("result_intro", "刚改的简介"));
        assertEquals("刚改的简介", text(R.id.profileIntro));
        // The profile screen sets its own result so its caller also learns the new intro.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("刚改的简介", shadowOf(activity).getResultIntent().getStringExtra("result_intro"));

        // A new activity instance; the forum still returns the old intro, but the local edit wins.
        open(); // the forum still has the old intro
        idleExtras();
        assertEquals("刚改的简介", text(R.id.profileIntro));
        assertEquals("刚改的简介", prefs.getString("cache_me_intro_uid_1", ""));

        long editedAt = prefs.getLong("cache_me_intro_local_edit_at", 0L);
        // Backdating the edit by 16,000 ms puts it past the 15-second window, so the next load
        // shows the forum's intro again.
        prefs.edit().putLong("cache_me_intro_local_edit_at", editedAt - 16_000L).commit();
        open();
        idleExtras();
        assertEquals(REMOTE_INTRO, text(R.id.profileIntro));
    }

    @Test
    public void aUserWithoutAProfileKeepsTheExtrasAndTheCachedEmailOfThatAccount() throws Exception {
        ForumTestSupport.signIn(context);
        // One email cached for uid 99 and another under the generic v2 key; the screen must show
        // the one for uid 99.
        prefs.edit().putString("cache_me_email_uid_99", "old@lannorix.test").putString("cache_me_email_v2", "other@lannorix.test").commit();
        Intent intent = new Intent(context, UserProfileActivity.class).putExtra(UserProfileActivity.EXTRA_UID, "99")
                .putExtra(UserProfileActivity.EXTRA_NAME, "幽灵").putExtra(UserProfileActivity.EXTRA_CREDITS, "7");
        activity = Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
        ForumTestSupport.idleUntil("the posts tab", () -> tids().size() == 4); // queued behind the extras
        // The forum has no profile for uid 99, so the account line falls back to that uid's cached
        // email.
        assertEquals("old@lannorix.test", text(R.id.profileAccount));
        assertEquals("7", text(R.id.profileCredits));
        // Credits stay at the extras' "7", followers show 0, and no credits are cached for a
        // missing profile.
        assertEquals("0", text(R.id.profileFans));
        assertFalse(prefs.contains("cache_me_credits"));
    }
}
