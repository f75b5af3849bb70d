/*
 * Checks the hint dialog that the login and register screens show from the app config served by
 * the test forum. Each test sets a config body, and hintOn then builds the screen under
 * Robolectric, waits for its captcha and reads the dialog's text. The expectations cover the order
 * in which config sources and keys are tried, enable flags, line-break handling, blank messages,
 * and the fallback from a bad response to the last good config and then to a built-in default.
 */
package com.lannorix.cloud;

import static com.lannorix.cloud.ForumTestSupport.idleUntil;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The hint dialog on the login and register screens, from the app config the stand-in serves. */
@RunWith(RobolectricTestRunner.class)
public class AuthRemotePromptTest {
    /**
     * The built-in hint that is expected when no usable config has been loaded.
     */
    private static final String DEFAULT_MESSAGE = "尽量使用qq邮箱注册\n加载较长时间请使用VPN工具";
    private StandInForum forum;

    @Before
    public void setUp() {
        forum = ForumTestSupport.freshForum();
    }

    @After
    public void settle() {
        ForumTestSupport.settle();
    }

    /** Opens the screen and returns the hint it showed, or null; its captcha is loaded after the hint. */
    private static String hintOn(Class<? extends Activity> screen) {
        // Remembering the latest dialog before the launch lets the helper tell whether this screen
        // showed one; an unchanged latest dialog means no hint.
        Dialog before = ShadowDialog.getLatestDialog();
        Activity a = Robolectric.buildActivity(screen).setup().get();
        ImageView captcha = a.findViewById(R.id.captchaImage);
        // The screen loads its captcha after deciding on the hint, so a drawn captcha means the
        // hint decision has already been made.
        idleUntil("the captcha", () -> captcha.getDrawable() != null);
        Dialog hint = ShadowDialog.getLatestDialog();
        if (hint == before) return null;
        assertTrue(hint.isShowing());
        // Relies on the dialog layout: the message is the first child of the first view inside the
        // content frame.
        ViewGroup shell = (ViewGroup) ((ViewGroup) hint.findViewById(android.R.id.content)).getChildAt(0);
        return ((TextView) shell.getChildAt(0)).getText().toString();
    }

    @Test
    public void loginAndRegisterShowTheirOwnHint() {
        assertEquals("验证码不区分大小写，看不清可点“刷新验证码”换一张\n连续输错 5 次密码将锁定 15 分钟", hintOn(LoginActivity.class));
        assertEquals("用户名注册后不可修改\n请使用常用邮箱注册，便于找回密码", hintOn(RegisterActivity.class));
    }

    @Test
    public void modeObjectThenAuthDialogThenLoginRegisterDialogAndRootKeysByListOrder() {
        forum.setAppConfig("{\"authDialog\":{\"authDialogMessage\":\"共享提示\"},"
                + "\"loginRegisterDialog\":{\"authDialogMessage\":\"旧的共享提示\"},"
                + "\"registerDialog\":{\"registerDialogContent\":\"注册专用\"}}");
        // The authDialog object wins over loginRegisterDialog for login, while register takes the
        // content key of its own registerDialog object.
        assertEquals("共享提示", hintOn(LoginActivity.class));
        assertEquals("注册专用", hintOn(RegisterActivity.class));

        forum.setAppConfig("{\"loginDialog\":{\"authNotice\":\"对象里的通用键\"},\"loginDialogMessage\":\"根上的登录键\"}");
        // A loginDialogMessage at the root is chosen over an authNotice inside the loginDialog
        // object.
        assertEquals("根上的登录键", hintOn(LoginActivity.class));
    }

    @Test
    public void theFirstEnabledKeyPresentDecides() {
        forum.setAppConfig("{\"loginDialogEnabled\":\"maybe\",\"registerDialog\":{\"showRegisterDialog\":\"关\"},"
                + "\"enabled\":false,\"authNotice\":\"提示\"}");
        // For login, the first enable key present is loginDialogEnabled with a value that does not
        // turn the hint off, so the later root enabled:false is not consulted. For register, a 关
        // value in registerDialog hides the hint.
        assertEquals("提示", hintOn(LoginActivity.class));
        assertNull(hintOn(RegisterActivity.class));
    }

    @Test
    public void breaksAndEscapedNewlinesBecomeLinesAndABlankMessageShowsNothing() {
        // After Java and JSON unescaping, the login message contains <br />, a literal
        // backslash-r-backslash-n, a literal backslash-n, <br/> and a real newline. Each of these
        // becomes one line break, and the outer spaces are trimmed. A message that is only <br> is
        // blank, so no dialog is shown.
        forum.setAppConfig("{\"loginDialogMessage\":\" 一<br />二\\\\r\\\\n三\\\\n四<br/>五\\n六 \","
                + "\"registerDialogMessage\":\"<br>\"}");
        assertEquals("一\n二\n三\n四\n五\n六", hintOn(LoginActivity.class));
        assertNull(hintOn(RegisterActivity.class));
    }

    @Test
    public void aBadResponseFallsBackToTheLastGoodConfigElseTheDefault() {
        forum.setAppConfig("<html>502 Bad Gateway</html>");
        // A non-JSON body with no earlier good config leaves the default.
        assertEquals(DEFAULT_MESSAGE, hintOn(LoginActivity.class));
        forum.setAppConfig("{\"authNotice\":\"上次的好配置\"}");
        assertEquals("上次的好配置", hintOn(LoginActivity.class));
        forum.setAppConfig("<html>502 Bad Gateway</html>");
        // After one good config, a later bad response keeps that config's message, even for the
        // other screen.
        assertEquals("上次的好配置", hintOn(RegisterActivity.class));
    }
}
