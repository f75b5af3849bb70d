/*
 * Robolectric tests of the two login screens, MainActivity and LoginActivity, run against
 * StandInForum. The static helpers type into fields, wait for a new captcha and type the code
 * StandInForum last drew, wait for an alert prompt after a click, and wait for the next started
 * screen. SearchActivityTest reaches them through the same package. Each test first loads a
 * captcha, then checks what a failed or successful login leaves in the status text, dialogs,
 * result and the shared login preferences.
 */
package com.lannorix.cloud;

import static com.lannorix.cloud.ForumTestSupport.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The main login and the login for a result, against the stand-in forum. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private StandInForum forum;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // A fresh forum per test also gives a fresh captcha sequence and failure count.
        forum = ForumTestSupport.freshForum();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("dz34_login", Context.MODE_PRIVATE);
    }

    @After
    public void settle() {
        ForumTestSupport.settle();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static Drawable captchaShown(Activity a) {
        return ((ImageView) a.findViewById(R.id.captchaImage)).getDrawable();
    }

    /** Waits for a captcha image other than old and types the code the stand-in drew on it. */
    static void enterNewCaptcha(Activity a, Drawable old) {
        // The drawable is compared by identity, so a refreshed captcha counts as new even when it
        // looks the same.
        idleUntil("a new captcha", () -> captchaShown(a) != null && captchaShown(a) != old);
        // lastCaptcha is the code of the most recent image, which is why the wait for that image
        // comes first.
        type(a, R.id.captchaInput, StandInForum.start().lastCaptcha());
    }

    /** Clicks and returns the message of the alert prompt that follows. */
    static String promptAfterClick(Activity a, int id) {
        // The dialog shown before the click is remembered, so the wait below accepts only a prompt
        // raised by this click.
        Dialog before = ShadowDialog.getLatestDialog();
        a.findViewById(id).performClick();
        idleUntil("a prompt", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static Intent awaitStarted(Activity a) {
        // peek leaves the intent queued. The following get then takes it off, so later checks see
        // only newer intents.
        idleUntil("the next screen", () -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void mainLoginOpensTheForumWithTheSessionAndRemembersIt() {
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
        // A recording handler is made the default before the activity starts. Whatever handler the
        // activity installs can then be checked for passing a crash on to the previous one.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        RuntimeException crash = new RuntimeException("崩溃");
        // The crash is sent to the handler that is the default now, which is the one the activity
        // installed, if it installed one.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        // The real handler is restored before any assertion can throw, so later tests run with it.
        Thread.setDefaultUncaughtExceptionHandler(system);
        assertEquals(Collections.singletonList(crash), crashes); // the system's handler still ends the process
        enterNewCaptcha(a, null);
        a.findViewById(R.id.loginButton).performClick();
        // With empty fields the main screen reports in its status text. It shows no dialog and
        // sends no request.
        assertEquals("状态：请填写账号、密码和验证码", text(a, R.id.statusText));

        type(a, R.id.usernameInput, "tester");
        type(a, R.id.passwordInput, "secret123");
        ((CheckBox) a.findViewById(R.id.rememberCheck)).setChecked(true);
        a.findViewById(R.id.loginButton).performClick();
        Intent forumIntent = awaitStarted(a);
        assertEquals(ForumActivity.class.getName(), forumIntent.getComponent().getClassName());
        String cookie = forumIntent.getStringExtra(MainActivity.EXTRA_COOKIE);
        // The uid 1 sits between URL-encoded tabs in the auth cookie.
        assertTrue(cookie, cookie.contains("_auth=") && cookie.contains("%091%09"));
        assertEquals("状态：登录成功，正在进入论坛...", text(a, R.id.statusText));
        // With remember checked, a successful login stores the flag, the username and the
        // password.
        assertTrue(prefs.getBoolean("remember", false));
        assertEquals("tester", prefs.getString("username", null));
        assertEquals("secret123", prefs.getString("password", null));
    }

    @Test
    public void mainRestoresRememberedCredentialsAndForgetsThemOnlyAfterASuccess() {
        prefs.edit().putBoolean("remember", true).putString("username", "tester").putString("password", "secret123").commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("tester", text(a, R.id.usernameInput));
        assertEquals("secret123", text(a, R.id.passwordInput));
        CheckBox remember = a.findViewById(R.id.rememberCheck);
        assertTrue(remember.isChecked());
        enterNewCaptcha(a, null);

        // Unchecking remember has no effect on the preferences until a login succeeds, as the
        // failed attempt below shows.
        remember.setChecked(false);
        type(a, R.id.passwordInput, "wrong");
        a.findViewById(R.id.loginButton).performClick();
        // The wrong password leaves 4 attempts in the forum's count.
        idleUntil("the failure", () -> text(a, R.id.statusText).equals("状态：登录失败，您还可以尝试 4 次"));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(prefs.getBoolean("remember", false));
        assertEquals("secret123", prefs.getString("password", null));

        Drawable old = captchaShown(a);
        // A captcha is used once, so a new one is fetched before the second try.
        a.findViewById(R.id.refreshCaptchaButton).performClick();
        enterNewCaptcha(a, old);
        type(a, R.id.passwordInput, "secret123");
        a.findViewById(R.id.loginButton).performClick();
        awaitStarted(a);
        // The successful login with remember unchecked removes the flag and both credentials.
        assertFalse(prefs.getBoolean("remember", true));
        assertFalse(prefs.contains("username") || prefs.contains("password"));

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("", text(again, R.id.usernameInput));
        assertFalse(((CheckBox) again.findViewById(R.id.rememberCheck)).isChecked());
    }

    @Test
    public void loginSavesTheSessionAndReturnsOk() {
        // Cached profile data from an earlier account should be dropped by a new login.
        prefs.edit().putString("cache_me_name", "someone before").commit();
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        enterNewCaptcha(a, null);
        type(a, R.id.usernameInput, "tester");
        type(a, R.id.passwordInput, "secret123");
        a.findViewById(R.id.loginButton).performClick();
        // LoginActivity finishes itself on success, so isFinishing marks the end of the request.
        idleUntil("the login", a::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("tester", shadowOf(a).getResultIntent().getStringExtra("username"));
        assertTrue(prefs.getString("cookie", "").contains("%091%09"));
        assertEquals("tester", prefs.getString("username", null));
        // The uid cached for the signed-in user is the same 1 that the cookie carries.
        assertEquals("1", prefs.getString("cache_me_uid", null));
        assertFalse(prefs.contains("cache_me_name"));
    }

    @Test
    public void loginPromptsForMissingFieldsWrongPasswordAndWrongCaptcha() throws Exception {
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity a = screen.get();
        enterNewCaptcha(a, null);
        type(a, R.id.usernameInput, "tester");
        // Only the username is filled in, so the login is refused with a prompt.
        assertEquals("请填写账号、密码、验证码", promptAfterClick(a, R.id.loginButton));

        type(a, R.id.passwordInput, "nope");
        Drawable old = captchaShown(a);
        assertEquals("登录失败：用户名或密码错误", promptAfterClick(a, R.id.loginButton));
        // A failed login fetches a new captcha, so the next try needs the new code.
        enterNewCaptcha(a, old);

        type(a, R.id.passwordInput, "secret123");
        // A code that differs from the drawn one makes the forum reject the captcha.
        type(a, R.id.captchaInput, "0000");
        old = captchaShown(a);
        assertEquals("登录失败：验证码错误", promptAfterClick(a, R.id.loginButton));
        assertEquals("登录失败：验证码错误", text(a, R.id.statusText));
        enterNewCaptcha(a, old);
        assertFalse(a.isFinishing());
        // No failure so far has stored a cookie or closed the screen.
        assertFalse(prefs.contains("cookie"));

        type(a, R.id.captchaInput, "0000");
        // The request for this wrong captcha is still out when the screen is destroyed.
        a.findViewById(R.id.loginButton).performClick();
        leaveBeforeTheAnswer(screen);
    }

    /** Leaves the screen while its request is out; the failure that comes back then asks for no new captcha. */
    static void leaveBeforeTheAnswer(ActivityController<?> screen) throws InterruptedException {
        // Gives the background request time to be sent before the screen goes away.
        Thread.sleep(200);
        screen.pause().stop().destroy();
        // Waits for the request's failure to come back after the screen is gone.
        ForumTestSupport.settle();
        // Runs anything the failure posted to the main thread against the destroyed screen. The
        // test passes as long as nothing throws here.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
