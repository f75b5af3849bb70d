/*
 * Provides a login screen that can remember the username and password, and opens ForumActivity
 * once the server reports a successful login. Captcha fetches and logins run on one background
 * thread through a single DiscuzApiClient. Each result returns to the views through safeUi, which
 * drops it once the activity is finishing or destroyed. Click actions are wrapped by runSafely, so
 * an exception thrown synchronously becomes a status message. On success the client's cookie
 * header goes to ForumActivity as an intent extra, and this activity stays on the back stack.
 */
package com.lannorix.cloud;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity {
    /**
     * Same preference file as LoginActivity. persistCredentials writes the remember flag, username
     * and password keys, and restoreCredentials reads them.
     */
    private static final String PREFS_NAME = "dz34_login";
    private static final String KEY_REMEMBER = "remember";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String TAG = "DZ34App";
    /**
     * Extra key under which the cookie header is sent to ForumActivity. It is public so the key
     * can be shared with that activity.
     */
    public static final String EXTRA_COOKIE = "extra_cookie";
    private static final String SITE_URL = ForumEndpoints.site();

    private final DiscuzApiClient apiClient = new DiscuzApiClient();
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    /**
     * Volatile because background tasks read it through safeUi, while onDestroy sets it on the
     * main thread.
     */
    private volatile boolean isDestroyed = false;

    private EditText usernameInput;
    private EditText passwordInput;
    private EditText captchaInput;
    private CheckBox rememberCheck;
    private ImageView captchaImage;
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiChrome.useLightStatusBar(this);
        setContentView(R.layout.activity_main);

        // The previous default handler is captured so that the new one can log the thread name and
        // then still pass the exception on, keeping the platform's normal crash handling.
        Thread.UncaughtExceptionHandler systemHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            Log.e(TAG, "Uncaught exception in thread: " + t.getName(), e);
            if (systemHandler != null) systemHandler.uncaughtException(t, e);
        });

        usernameInput = findViewById(R.id.usernameInput);
        passwordInput = findViewById(R.id.passwordInput);
        captchaInput = findViewById(R.id.captchaInput);
        rememberCheck = findViewById(R.id.rememberCheck);
        captchaImage = findViewById(R.id.captchaImage);
        statusText = findViewById(R.id.statusText);
        TextView fixedSiteLabel = findViewById(R.id.fixedSiteLabel);
        if (fixedSiteLabel != null) {
            fixedSiteLabel.setText(getString(R.string.status_site_fixed, SITE_URL));
        }
        Button loginButton = findViewById(R.id.loginButton);
        Button refreshCaptchaButton = findViewById(R.id.refreshCaptchaButton);

        // Both actions go through runSafely. An exception thrown before the work reaches the
        // executor is shown in the status line instead of escaping the click handler.
        refreshCaptchaButton.setOnClickListener(v -> runSafely(this::loadCaptcha));
        loginButton.setOnClickListener(v -> runSafely(this::login));
        restoreCredentials();

        loadCaptcha();
    }

    /**
     * Each call shows the loading status, then either the server's captcha message or the failure
     * reason. Unlike LoginActivity, no controls are disabled in the meantime.
     */
    private void loadCaptcha() {
        setStatus(getString(R.string.status_loading_captcha));
        ioExecutor.execute(() -> {
            try {
                DiscuzApiClient.CaptchaData captchaData = apiClient.initCaptcha(SITE_URL);
                Bitmap bitmap = BitmapFactory.decodeByteArray(
                    captchaData.imageBytes,
                    0,
                    captchaData.imageBytes.length
                );
                safeUi(() -> {
                    captchaImage.setImageBitmap(bitmap);
                    setStatus(captchaData.message);
                });
            } catch (Throwable t) {
                Log.e(TAG, "captcha load failed", t);
                safeUi(() -> setStatus(getString(R.string.status_captcha_failed, safeError(t))));
            }
        });
    }

    private void login() {
        String username = usernameInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        String captcha = captchaInput.getText().toString().trim();

        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password) || TextUtils.isEmpty(captcha)) {
            setStatus(getString(R.string.status_need_credentials_and_captcha));
            return;
        }

        setStatus(getString(R.string.status_logging_in));
        ioExecutor.execute(() -> {
            try {
                String result = apiClient.loginWithCaptcha(SITE_URL, username, password, captcha);
                // The raw server text is shown first. If it contains the success phrase, the jump
                // message replaces it; any other text stays visible as the failure reason.
                safeUi(() -> {
                    setStatus(result);
                    if (result.contains("登录成功")) {
                        setStatus(getString(R.string.status_login_success_jump_forums));
                        // Credentials are saved only after a successful login. The fields are read
                        // as they stand when the reply arrives.
                        persistCredentials();
                        // ForumActivity receives the session as a cookie header string, taken from
                        // the same client that performed the login.
                        Intent intent = new Intent(this, ForumActivity.class);
                        intent.putExtra(EXTRA_COOKIE, apiClient.exportCookieHeader());
                        startActivity(intent);
                    }
                });
            } catch (Throwable t) {
                Log.e(TAG, "login failed", t);
                safeUi(() -> setStatus(getString(R.string.status_login_failed, safeError(t))));
            }
        });
    }

    /**
     * The status_prefix resource is prepended to every status message.
     */
    private void setStatus(String message) {
        statusText.setText(getString(R.string.status_prefix) + message);
    }

    /**
     * Checked once before posting, to skip the work when the activity is already going away.
     * Checked again on the UI thread, because the activity may be destroyed between posting and
     * running.
     */
    private void safeUi(Runnable runnable) {
        if (isDestroyed || isFinishing()) {
            return;
        }
        runOnUiThread(() -> {
            if (isDestroyed || isFinishing()) {
                return;
            }
            runnable.run();
        });
    }

    private String safeError(Throwable throwable) {
        if (throwable == null) {
            return "unknown";
        }
        String message = throwable.getMessage();
        return TextUtils.isEmpty(message) ? throwable.getClass().getSimpleName() : message;
    }

    /**
     * Runs the action on the calling thread, then logs and shows any throwable instead of letting
     * it reach the click dispatcher.
     */
    private void runSafely(Runnable runnable) {
        try {
            runnable.run();
        } catch (Throwable t) {
            Log.e(TAG, "ui action failed", t);
            setStatus(getString(R.string.status_action_failed, safeError(t)));
        }
    }

    /**
     * The checkbox mirrors the stored flag, which is false when none is stored. The fields are
     * filled only when the flag is set, with empty strings for missing keys.
     */
    private void restoreCredentials() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        boolean remember = prefs.getBoolean(KEY_REMEMBER, false);
        rememberCheck.setChecked(remember);
        if (remember) {
            usernameInput.setText(prefs.getString(KEY_USERNAME, ""));
            passwordInput.setText(prefs.getString(KEY_PASSWORD, ""));
        }
    }

    /**
     * With remember unchecked, the stored username and password are removed. So unchecking the box
     * and logging in again forgets a previously saved pair.
     */
    private void persistCredentials() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        boolean remember = rememberCheck.isChecked();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_REMEMBER, remember);
        if (remember) {
            editor.putString(KEY_USERNAME, usernameInput.getText().toString().trim());
            editor.putString(KEY_PASSWORD, passwordInput.getText().toString());
        } else {
            editor.remove(KEY_USERNAME);
            editor.remove(KEY_PASSWORD);
        }
        editor.apply();
    }

    @Override
    protected void onDestroy() {
        // Set before super.onDestroy, so any task finishing during teardown already sees it and
        // posts nothing.
        isDestroyed = true;
        super.onDestroy();
        ioExecutor.shutdownNow();
    }
}
