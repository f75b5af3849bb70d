/*
 * Runs a sign-up screen. It fetches a captcha image on one background thread, checks the form
 * locally, and sends it through the API client. If the server reply reads as a success, it saves
 * the client's cookie header and the username to private preferences and closes with RESULT_OK.
 * Network calls run on ioExecutor, and view changes go back through runOnUiThread. Before a fetch,
 * setCaptchaLoading disables the controls, and setCaptchaReady sets them from the outcome. Every
 * server or exception message passes through normalizeRegisterError before it is shown.
 */
package com.lannorix.cloud;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RegisterActivity extends AppCompatActivity {
    /**
     * Resolved once when the class loads and passed to both the captcha fetch and the registration
     * call.
     */
    private static final String SITE_URL = ForumEndpoints.site();
    /**
     * A successful sign-up stores the cookie header and the username under these keys in this
     * private preferences file.
     */
    private static final String PREFS_NAME = "dz34_login";
    private static final String KEY_COOKIE = "cookie";
    private static final String KEY_USERNAME = "username";

    /**
     * The captcha fetch, the registration post and exportCookieHeader all use this one client
     * object, so any session state it keeps carries across them.
     */
    private final DiscuzApiClient apiClient = new DiscuzApiClient();
    /**
     * With a single thread, tasks run one at a time in the order submitted. A captcha refresh
     * queued after a registration therefore waits for that registration to finish.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();

    private EditText usernameInput;
    private EditText emailInput;
    private EditText passwordInput;
    private EditText confirmInput;
    private EditText captchaInput;
    private ImageView captchaImage;
    private TextView statusText;
    private Button refreshCaptchaButton;
    private Button registerButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiChrome.useLightStatusBar(this);
        setContentView(R.layout.activity_register);

        usernameInput = findViewById(R.id.usernameInput);
        emailInput = findViewById(R.id.emailInput);
        passwordInput = findViewById(R.id.passwordInput);
        confirmInput = findViewById(R.id.confirmPasswordInput);
        captchaInput = findViewById(R.id.captchaInput);
        captchaImage = findViewById(R.id.captchaImage);
        statusText = findViewById(R.id.statusText);
        refreshCaptchaButton = findViewById(R.id.refreshCaptchaButton);
        registerButton = findViewById(R.id.registerButton);

        findViewById(R.id.backButton).setOnClickListener(v -> finish());
        findViewById(R.id.goLoginText).setOnClickListener(v -> finish());
        refreshCaptchaButton.setOnClickListener(v -> loadCaptcha(true));
        registerButton.setOnClickListener(v -> doRegister());

        // This uses the same executor, so it is queued ahead of the first captcha fetch below.
        AuthRemotePrompt.loadAndShow(this, ioExecutor, "register");
        loadCaptcha(true);
    }

    /**
     * A showToast of false only skips the status messages. Failures always set the status line and
     * show a dialog.
     */
    private void loadCaptcha(boolean showToast) {
        if (showToast) {
            setStatus("正在加载验证码...");
        }
        setCaptchaLoading(true);
        ioExecutor.execute(() -> {
            try {
                DiscuzApiClient.CaptchaData captcha = apiClient.initRegisterCaptcha(SITE_URL);
                // If the bytes cannot be decoded as an image, decodeByteArray returns null and the
                // image view is cleared.
                Bitmap bitmap = BitmapFactory.decodeByteArray(captcha.imageBytes, 0, captcha.imageBytes.length);
                runOnUiThread(() -> {
                    captchaImage.setImageBitmap(bitmap);
                    setCaptchaReady(true);
                    if (showToast) {
                        setStatus(captcha.message);
                    }
                });
            } catch (Throwable error) {
                // Any throwable lands here, including a decode error. The captcha field and the
                // register button stay disabled, while refresh is re-enabled so the user can
                // retry.
                runOnUiThread(() -> {
                    setCaptchaReady(false);
                    String message = "验证码加载失败：" + normalizeRegisterError(safeError(error));
                    setStatus(message);
                    showPrompt("验证码提示", message);
                });
            }
        });
    }

    /**
     * Keeps register from being tapped while no captcha has finished loading.
     */
    private void setCaptchaLoading(boolean loading) {
        if (captchaInput != null) {
            captchaInput.setEnabled(!loading);
        }
        if (registerButton != null) {
            registerButton.setEnabled(!loading);
        }
        if (refreshCaptchaButton != null) {
            refreshCaptchaButton.setEnabled(!loading);
        }
    }

    private void setCaptchaReady(boolean ready) {
        if (captchaInput != null) {
            captchaInput.setEnabled(ready);
        }
        if (registerButton != null) {
            registerButton.setEnabled(ready);
        }
        if (refreshCaptchaButton != null) {
            refreshCaptchaButton.setEnabled(true);
        }
    }

    private void doRegister() {
        // Username, email and captcha are trimmed. Passwords are kept exactly as typed, so spaces
        // count.
        String username = usernameInput.getText().toString().trim();
        String email = emailInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        String confirm = confirmInput.getText().toString();
        String captchaCode = captchaInput.getText().toString().trim();

        // The first failing check decides the message: empty fields, then a password mismatch,
        // then the email format.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(email) || TextUtils.isEmpty(password) || TextUtils.isEmpty(confirm) || TextUtils.isEmpty(captchaCode)) {
            failBeforeSubmit("请完整填写用户名、Email、密码和验证码");
            return;
        }
        if (!password.equals(confirm)) {
            failBeforeSubmit("两次输入的密码不一致");
            return;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            failBeforeSubmit("Email 格式不正确");
            return;
        }

        setStatus("正在注册...");
        registerButton.setEnabled(false);
        ioExecutor.execute(() -> {
            try {
                String result = apiClient.registerWithCaptcha(SITE_URL, username, password, email, captchaCode);
                String normalizedResult = normalizeRegisterError(result);
                // A reply counts as success only if it contains 成功 or, ignoring case, "succeed".
                // Otherwise the normalized text is thrown and normalized again in the catch below.
                // A reply of "seccode_invalid" becomes 验证码错误或已过期，请重新输入, and the second pass maps
                // that to the same text.
                if (!result.contains("成功") && !result.toLowerCase().contains("succeed")) throw new RuntimeException(normalizedResult);

                // apply() commits in memory now and writes to disk asynchronously. This runs
                // before the UI thread calls finish().
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                        .edit()
                        .putString(KEY_COOKIE, apiClient.exportCookieHeader())
                        .putString(KEY_USERNAME, username)
                        .apply();

                runOnUiThread(() -> {
                    registerButton.setEnabled(true);
                    setStatus("注册成功，已自动登录");
                    // RESULT_OK tells the caller that the account exists and its cookie was saved.
                    setResult(RESULT_OK);
                    finish();
                });
            } catch (Throwable error) {
                runOnUiThread(() -> {
                    // After onDestroy the executor is shut down and takes no captcha load.
                    if (isDestroyed()) return;
                    registerButton.setEnabled(true);
                    String message = "注册失败：" + normalizeRegisterError(safeError(error));
                    setStatus(message);
                    showPrompt("注册失败", message);
                    // Clears the old code and loads a new image for the next attempt. Passing
                    // false keeps the failure message on the status line.
                    captchaInput.setText("");
                    loadCaptcha(false);
                });
            }
        });
    }

    private void failBeforeSubmit(String message) {
        setStatus(message);
        showPrompt("注册提示", message);
    }

    /**
     * The rules are tried in order: empty input, then timeout, then captcha errors, then undefined
     * action, then a tagged inner message, and finally the raw text cut to 220 characters. For
     * example, "Read timed out" returns the timeout advice.
     */
    private String normalizeRegisterError(String raw) {
        if (TextUtils.isEmpty(raw)) return "请检查注册信息后重试";
        // Non-breaking spaces and runs of whitespace collapse to single spaces, so "  a\n b "
        // becomes "a b". This also removes newlines before the regexes in
        // extractReadableRegisterMessage run.
        String text = raw.replace('\u00a0', ' ').replaceAll("\\s+", " ").trim();
        String lower = text.toLowerCase();
        if (lower.contains("timeout") || lower.contains("timed out")) {
            return "网络小船没靠岸\n\n注册超时，请检查网络连接。\n如果当前线路访问较慢，可以开启 VPN 后再次尝试。";
        }
        if ("invalid".equals(lower) || lower.contains("seccode_invalid") || lower.contains("captcha invalid")
                || text.contains("验证码填写错误") || text.contains("验证码输入错误") || text.contains("验证码错误")
                || text.contains("验证码错误或已过期")) {
            return "验证码错误或已过期，请重新输入";
        }
        if (text.contains("未定义操作") || lower.contains("undefined_action")) {
            return "注册提交失败，请刷新验证码后重试";
        }
        String inner = extractReadableRegisterMessage(text);
        if (!TextUtils.isEmpty(inner)) return inner;
        return text.length() > 220 ? text.substring(0, 220) : text;
    }

    private String extractReadableRegisterMessage(String text) {
        // Tags are tried in this order, and the first one present with a non-empty remainder wins.
        // Everything from the first "if(" or "<script" onward is cut off, so "注册失败：用户名已存在 if(x)"
        // yields 用户名已存在.
        String[] tags = new String[]{"注册失败：", "注册失败:", "注册失败", "错误：", "错误:"};
        for (String tag : tags) {
            int start = text.indexOf(tag);
            if (start >= 0) {
                String candidate = text.substring(start + tag.length()).trim();
                candidate = candidate.replaceAll("if\\(.*", "").replaceAll("<script.*", "").trim();
                if (!TextUtils.isEmpty(candidate)) return candidate;
            }
        }
        return "";
    }

    private void showPrompt(String title, String message) {
        // Results can arrive after finish() or onDestroy, and a dialog is not shown then.
        if (isFinishing() || isDestroyed()) return;
        // An empty message is shown as 操作失败.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(TextUtils.isEmpty(message) ? "操作失败" : message)
                .setPositiveButton("知道了", null)
                .show();
    }

    private void setStatus(String message) {
        if (statusText != null) statusText.setText(message);
    }

    /**
     * If there is no message, the class's simple name is used instead. A message-less
     * SocketTimeoutException lowercases to text containing "timeout", so normalizeRegisterError
     * turns it into the timeout advice.
     */
    private String safeError(Throwable error) {
        if (error == null) return "unknown";
        String msg = error.getMessage();
        return TextUtils.isEmpty(msg) ? error.getClass().getSimpleName() : msg;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts the running task and drops any queued ones.
        ioExecutor.shutdownNow();
    }
}
