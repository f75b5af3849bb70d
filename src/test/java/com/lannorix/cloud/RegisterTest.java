/*
 * Tests RegisterActivity against a forum reset before each test, using helpers from SignInTest to
 * type, read text, wait for captchas and catch the prompt a click produces. The prefs in
 * dz34_login show whether a registration stored a session. One test follows the link from
 * LoginActivity, where a cancelled result keeps login open and an OK result finishes it. The
 * others check that field checks run before any request, and how the forum's failure texts are
 * rewritten, including reflection on the private normalizeRegisterError.
 */
package com.lannorix.cloud;

import static com.lannorix.cloud.ForumTestSupport.idleUntil;
import static com.lannorix.cloud.SignInTest.captchaShown;
import static com.lannorix.cloud.SignInTest.enterNewCaptcha;
import static com.lannorix.cloud.SignInTest.promptAfterClick;
import static com.lannorix.cloud.SignInTest.text;
import static com.lannorix.cloud.SignInTest.type;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import java.lang.reflect.Method;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Register, reached from the login screen's link, against the stand-in forum. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        ForumTestSupport.freshForum();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("dz34_login", Context.MODE_PRIVATE);
    }

    @After
    public void settle() {
        ForumTestSupport.settle();
    }

    /**
     * Overwrites all four fields, so a later call can replace an earlier bad value such as the
     * e-mail.
     */
    private static void fill(Activity a, String name, String email, String password, String confirm) {
        type(a, R.id.usernameInput, name);
        type(a, R.id.emailInput, email);
        type(a, R.id.passwordInput, password);
        type(a, R.id.confirmPasswordInput, confirm);
    }

    @Test
    public void registerFromTheLoginLinkSignsInAndFinishesBoth() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.goRegisterText).performClick();
        Intent cancelled = shadowOf(login).getNextStartedActivity();
        // A cancelled result from register must leave the login screen open.
        shadowOf(login).receiveResult(cancelled, Activity.RESULT_CANCELED, null);
        assertFalse(login.isFinishing());

        login.findViewById(R.id.goRegisterText).performClick();
        Intent toRegister = shadowOf(login).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), toRegister.getComponent().getClassName());
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class, toRegister).setup().get();
        enterNewCaptcha(a, null);
        fill(a, "newbie", "newbie@lannorix.test", "pass1234", "pass1234");
        a.findViewById(R.id.registerButton).performClick();
        // Finishing is how the screen signals success, so the wait ends on it instead of on a
        // toast.
        idleUntil("the registration", a::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("注册成功，已自动登录", text(a, R.id.statusText));
        // The stored cookie holds 5 between encoded tabs (%09), the auth form
        // readLoginUidFromCookie reads in MyPostsActivityTest.
        assertTrue(prefs.getString("cookie", "").contains("%095%09"));
        assertEquals("newbie", prefs.getString("username", null));
        // Passing RESULT_OK back to login makes it finish with RESULT_OK as well.
        shadowOf(login).receiveResult(toRegister, Activity.RESULT_OK, null);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void registerChecksItsFieldsBeforeAsking() {
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        enterNewCaptcha(a, null);
        fill(a, "newbie", "newbie@lannorix.test", "pass1234", "");
        // With confirm empty, the completeness message comes first; a trailing space in confirm is
        // not trimmed and counts as a mismatch.
        assertEquals("请完整填写用户名、Email、密码和验证码", promptAfterClick(a, R.id.registerButton));
        type(a, R.id.confirmPasswordInput, "pass1234 ");
        assertEquals("两次输入的密码不一致", promptAfterClick(a, R.id.registerButton));
        fill(a, "newbie", "newbie.lannorix.test", "pass1234", "pass1234");
        assertEquals("Email 格式不正确", promptAfterClick(a, R.id.registerButton));
        // None of the three checks stored a session, so no registration went through.
        assertFalse(prefs.contains("cookie"));
    }

    @Test
    public void registerNormalisesTheForumsFailureText() throws Exception {
        ActivityController<RegisterActivity> screen = Robolectric.buildActivity(RegisterActivity.class).setup();
        RegisterActivity a = screen.get();
        enterNewCaptcha(a, null);
        fill(a, "tester", "fresh@lannorix.test", "pass1234", "pass1234");
        // Keeps the current captcha drawable so enterNewCaptcha can wait for a new one after the
        // failure.
        Drawable old = captchaShown(a);
        assertEquals("注册失败：该用户名已被注册", promptAfterClick(a, R.id.registerButton));
        // A failed registration clears the captcha field.
        assertEquals("", text(a, R.id.captchaInput));
        enterNewCaptcha(a, old);

        type(a, R.id.usernameInput, "newbie");
        // A wrong code must be rejected, with the same text in the prompt and the status line, and
        // the screen stays open.
        type(a, R.id.captchaInput, "0000");
        assertEquals("注册失败：验证码错误或已过期，请重新输入", promptAfterClick(a, R.id.registerButton));
        assertEquals("注册失败：验证码错误或已过期，请重新输入", text(a, R.id.statusText));
        assertFalse(a.isFinishing());

        // Texts the stand-in never sends; the app passes the forum's reply through this same method.
        Method normalize = RegisterActivity.class.getDeclaredMethod("normalizeRegisterError", String.class);
        normalize.setAccessible(true);
        // The forum's generic refusal becomes a hint to refresh the captcha, the script tail and
        // the 注册失败： prefix are stripped, and a timeout becomes a network message.
        assertEquals("注册提交失败，请刷新验证码后重试", normalize.invoke(a, "抱歉，未定义操作，请返回"));
        assertEquals("用户名包含被系统屏蔽的字符", normalize.invoke(a,
                "注册失败：用户名包含被系统屏蔽的字符 if(typeof errorhandle_register=='function') {errorhandle_register('x');}"));
        assertTrue(((String) normalize.invoke(a, "seccode_invalid: Read timed out")).startsWith("网络小船没靠岸"));

        // Submits once more and hands the controller to leaveBeforeTheAnswer, so the screen is
        // left before the forum answers.
        type(a, R.id.captchaInput, "0000");
        a.findViewById(R.id.registerButton).performClick();
        SignInTest.leaveBeforeTheAnswer(screen);
    }
}
