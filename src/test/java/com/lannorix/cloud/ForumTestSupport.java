package com.lannorix.cloud;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Shared by the tests: the in-process stand-in forum, a signed-in session, and waiting for background work. */
final class ForumTestSupport {
    static final String USER = "tester";
    static final String PASSWORD = "secret123";

    private ForumTestSupport() {}

    /** Starts the stand-in once per JVM (the site setting points at it) and gives it its seed data again. */
    static StandInForum freshForum() {
        StandInForum forum = StandInForum.start();
        forum.reset();
        return forum;
    }

    /** Signs USER in as LoginActivity does and keeps the session where the screens read it. */
    static String signIn(Context context) throws Exception {
        DiscuzApiClient client = new DiscuzApiClient();
        String site = ForumEndpoints.site();
        client.initCaptcha(site);
        String result = client.loginWithCaptcha(site, USER, PASSWORD, StandInForum.start().lastCaptcha());
        assertTrue(result, result.contains("登录成功"));
        String cookie = client.exportCookieHeader();
        context.getSharedPreferences("dz34_login", Context.MODE_PRIVATE).edit()
                .putString("cookie", cookie)
                .putString("username", USER)
                .putString("cache_me_uid", client.fetchLoginUid(site))
                .commit();
        return cookie;
    }

    /** Signs in on MainActivity, 记住账号密码 left unticked, and returns its hand-off to the index. */
    static Intent mainLogin(String user, String password) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView captcha = main.findViewById(R.id.captchaImage);
        ForumTestSupport.idleUntil("captcha", () -> captcha.getDrawable() != null);
        ((EditText) main.findViewById(R.id.usernameInput)).setText(user);
        ((EditText) main.findViewById(R.id.passwordInput)).setText(password);
        ((EditText) main.findViewById(R.id.captchaInput)).setText(StandInForum.start().lastCaptcha());
        main.findViewById(R.id.loginButton).performClick();
        ForumTestSupport.idleUntil("hand-off", () -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    /** The first TextView under view that shows text. */
    static TextView find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView hit = find(((ViewGroup) view).getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** The index's board row named text, scrolling the list until it shows. */
    static View boardRow(RecyclerView list, String text) {
        for (int p = 0; p < list.getAdapter().getItemCount(); p++) {
            list.scrollToPosition(p);
            shadowOf(Looper.getMainLooper()).idle();
            TextView hit = find(list, text);
            if (hit != null) return (View) hit.getParent().getParent();
        }
        throw new AssertionError("no board " + text);
    }

    /** Lets the screens' background requests finish and post their results within the test that started them. */
    static void settle() {
        idleUntil("background requests to finish", () -> StandInForum.start().quietFor(300));
    }

    /** Runs the main looper until the condition holds; background executors post their results there. */
    static void idleUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
