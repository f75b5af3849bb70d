/*
 * Signs a user in to the forum site with a username, password and captcha image, then returns a
 * success result to the activity that started it. Network calls go through one DiscuzApiClient on
 * a single background thread, and results reach the views through runOnUiThread. A captcha is
 * fetched when the screen opens, when refresh is pressed and after each failed login, and the
 * controls stay disabled while it loads. On success the session cookie, username and user id are
 * written to shared preferences, and the cached profile entries are cleared before the activity
 * finishes with RESULT_OK. A successful registration also ends this screen with RESULT_OK.
 */
package com.lannorix.cloud;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LoginActivity extends AppCompatActivity {
    /**
     * Preference file also used by MainActivity, which reads the same username key. The cache_me
     * keys hold profile values that every successful login here removes.
     */
    private static final String PREFS_NAME = "dz34_login";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_COOKIE = "cookie";
    private static final String KEY_ME_UID = "cache_me_uid";
    private static final String KEY_ME_NAME = "cache_me_name";
    private static final String KEY_ME_FANS = "cache_me_fans";
    private static final String KEY_ME_FOLLOWS = "cache_me_follows";
    private static final String KEY_ME_CREDITS = "cache_me_credits";
    private static final String KEY_ME_AVATAR = "cache_me_avatar";
    private static final String KEY_ME_EMAIL = "cache_me_email";
    private static final String KEY_ME_INTRO = "cache_me_intro";
    private static final String KEY_ME_YUNBI = "cache_me_yunbi";
    private static final String SITE_URL = ForumEndpoints.site();

    /**
     * One client serves both the captcha call and the login call, so any session state it keeps
     * between them is shared. exportCookieHeader is read from this same client after login.
     */
    private final DiscuzApiClient apiClient = new DiscuzApiClient();
    /**
     * A single thread runs captcha loads and logins one at a time, in the order they were
     * submitted. onDestroy shuts it down.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    /**
     * Registered in a field initializer because the activity result API requires registration
     * before the activity starts. A registration that returns RESULT_OK ends this screen with
     * RESULT_OK too, but without the username extra that doLogin sets.
     */
    private final ActivityResultLauncher<Intent> registerLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            if (result.getResultCode() == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
    );

    private EditText usernameInput;
    private EditText passwordInput;
    private EditText captchaInput;
    private ImageView captchaImage;
    private TextView statusText;
    private Button refreshCaptchaButton;
    private Button loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiChrome.useLightStatusBar(this);
        setContentView(R.layout.activity_login);

        usernameInput = findViewById(R.id.usernameInput);
        passwordInput = findViewById(R.id.passwordInput);
        captchaInput = findViewById(R.id.captchaInput);
        captchaImage = findViewById(R.id.captchaImage);
        statusText = findViewById(R.id.statusText);
        refreshCaptchaButton = findViewById(R.id.refreshCaptchaButton);
        loginButton = findViewById(R.id.loginButton);
        TextView goRegister = findViewById(R.id.goRegisterText);
        findViewById(R.id.backButton).setOnClickListener(v -> finish());

        refreshCaptchaButton.setOnClickListener(v -> loadCaptcha(true));
        loginButton.setOnClickListener(v -> doLogin());
        goRegister.setOnClickListener(v -> registerLauncher.launch(new Intent(this, RegisterActivity.class)));

        AuthRemotePrompt.loadAndShow(this, ioExecutor, "login");

        loadCaptcha(true);
    }

    /**
     * announceStatus decides whether the status line shows the loading text and the server's
     * captcha message. After a failed login it is false, so the error prompt stays visible.
     * Failures are shown whatever the flag.
     */
    private void loadCaptcha(boolean announceStatus) {
        if (announceStatus) {
            setStatus("正在加载验证码...");
        }
        setCaptchaLoading(true);
        ioExecutor.execute(() -> {
            try {
                DiscuzApiClient.CaptchaData data = apiClient.initCaptcha(SITE_URL);
                // If the bytes do not form an image, decodeByteArray returns null, and the image
                // view is then cleared rather than an exception thrown.
                Bitmap bitmap = BitmapFactory.decodeByteArray(data.imageBytes, 0, data.imageBytes.length);
                runOnUiThread(() -> {
                    captchaImage.setImageBitmap(bitmap);
                    setCaptchaReady(true);
                    if (announceStatus) {
                        setStatus(data.message);
                    }
                });
            } catch (Throwable t) {
                runOnUiThread(() -> {
                    // On failure, captcha entry and login stay disabled but refresh is enabled, so
                    // the only way forward is another fetch.
                    setCaptchaReady(false);
                    setStatus("验证码加载失败：" + safeError(t));
                });
            }
        });
    }

    /**
     * Disables all three controls while a captcha is in flight, so login cannot be tapped until
     * the new image arrives. The null checks allow calls before the views are bound.
     */
    private void setCaptchaLoading(boolean loading) {
        if (captchaInput != null) {
            captchaInput.setEnabled(!loading);
        }
        if (loginButton != null) {
            loginButton.setEnabled(!loading);
        }
        if (refreshCaptchaButton != null) {
            refreshCaptchaButton.setEnabled(!loading);
        }
    }

    /**
     * Unlike setCaptchaLoading, this re-enables refresh whatever the outcome. ready only controls
     * captcha entry and the login button.
     */
    private void setCaptchaReady(boolean ready) {
        if (captchaInput != null) {
            captchaInput.setEnabled(ready);
        }
        if (loginButton != null) {
            loginButton.setEnabled(ready);
        }
        if (refreshCaptchaButton != null) {
            refreshCaptchaButton.setEnabled(true);
        }
    }

    /**
     * Username and captcha are trimmed, but the password is used as typed, so any spaces in it are
     * kept. If any field is empty, the method stops here and shows both a status line and a
     * dialog.
     */
    private void doLogin() {
        String username = usernameInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        String captcha = captchaInput.getText().toString().trim();
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password) || TextUtils.isEmpty(captcha)) {
            setStatus("请填写账号、密码、验证码");
            showPrompt("请填写账号、密码、验证码");
            return;
        }

        setStatus("登录中...");
        ioExecutor.execute(() -> {
            try {
                String result = apiClient.loginWithCaptcha(SITE_URL, username, password, captcha);
                // Success is judged by whether the returned text contains the word for success.
                // Any other text is thrown, so the catch block below sorts it into a prompt like
                // any other error.
                if (!result.contains("成功")) {
                    throw new RuntimeException(result);
                }

                // The uid lookup runs on the same client after login. An exception here also lands
                // in the catch block, even though login already passed. A null uid is stored as an
                // empty string.
                String uid = apiClient.fetchLoginUid(SITE_URL);
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                // The profile cache keys are removed so that no values from an earlier account
                // remain for this one. apply writes in the background.
                prefs.edit()
                    .putString(KEY_COOKIE, apiClient.exportCookieHeader())
                    .putString(KEY_USERNAME, username)
                    .putString(KEY_ME_UID, uid == null ? "" : uid)
                    .remove(KEY_ME_NAME)
                    .remove(KEY_ME_FANS)
                    .remove(KEY_ME_FOLLOWS)
                    .remove(KEY_ME_CREDITS)
                    .remove(KEY_ME_AVATAR)
                    .remove(KEY_ME_EMAIL)
                    .remove(KEY_ME_INTRO)
                    .remove(KEY_ME_YUNBI)
                    .apply();

                runOnUiThread(() -> {
                    setStatus("登录成功，正在加载用户信息...");
                    // Callers get the username back as an extra, under the same key name used in
                    // preferences.
                    Intent data = new Intent();
                    data.putExtra(KEY_USERNAME, username);
                    setResult(RESULT_OK, data);
                    finish();
                });
            } catch (Throwable t) {
                runOnUiThread(() -> {
                    // After onDestroy the executor is shut down and takes no captcha load.
                    if (isDestroyed()) return;
                    String errorText = safeError(t);
                    // Matching uses the raw text for Chinese keywords and a lower-cased copy for
                    // English ones. Branch order sets priority. For example, "Read timed out"
                    // lower-cases to contain "timed out" and gets the network prompt. A message
                    // naming both the password and the captcha gets the credentials prompt,
                    // because that branch is checked first.
                    String normalized = errorText == null ? "" : errorText.toLowerCase();
                    String prompt;
                    if (normalized.contains("timeout") || normalized.contains("timed out")) {
                        prompt = "网络小船没靠岸\n\n登录超时，请检查网络连接。\n如果当前线路访问较慢，可以开启 VPN 后再次尝试。";
                    } else if (errorText.contains("用户名") || errorText.contains("密码") || normalized.contains("username") || normalized.contains("password") || errorText.contains("登录失败")) {
                        prompt = "登录失败：用户名或密码错误";
                    } else if (errorText.contains("验证码") || normalized.contains("captcha") || normalized.contains("seccode")) {
                        prompt = "登录失败：验证码错误";
                    } else {
                        prompt = "登录失败：" + errorText;
                    }
                    setStatus(prompt);
                    showPrompt(prompt);
                    // Each failed attempt quietly fetches a fresh captcha, so the old code is not
                    // reused and the prompt stays on the status line.
                    loadCaptcha(false);
                });
            }
        });
    }

    /**
     * Does nothing once the activity is finishing. An empty message falls back to a generic
     * failure text.
     */
    private void showPrompt(String message) {
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
            .setTitle("登录提示")
            .setMessage(TextUtils.isEmpty(message) ? "操作失败" : message)
            .setPositiveButton("知道了", null)
            .show();
    }

    private void setStatus(String message) {
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Returns the exception's message, or its simple class name when the message is empty; a
     * NullPointerException without a message yields "NullPointerException". It never returns null,
     * which the keyword checks in doLogin depend on.
     */
    private String safeError(Throwable t) {
        if (t == null) {
            return "unknown";
        }
        String message = t.getMessage();
        return TextUtils.isEmpty(message) ? t.getClass().getSimpleName() : message;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow attempts to interrupt a running captcha or login task and discards any
        // queued ones.
        ioExecutor.shutdownNow();
    }
}
