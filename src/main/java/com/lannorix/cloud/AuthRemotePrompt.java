/*
 * Shows an optional notice on the login or register screen, with its text taken from the remote
 * app config. loadAndShow hands the work to the given executor, which downloads the config JSON
 * and picks the dialog block for the mode. It then resolves enabled, title and message through
 * ordered key lists, falling back to built-in defaults. A successful parse is saved to shared
 * preferences, and any failure in download, parse or save falls back to that saved copy. The
 * result is posted to the UI thread and shown only when it is enabled and has a non-empty message.
 */
package com.lannorix.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

final class AuthRemotePrompt {
    /**
     * Used whenever neither the remote config nor the cache yields a non-empty title or message,
     * and when readCached rejects a cached notice.
     */
    private static final String DEFAULT_MESSAGE = "尽量使用qq邮箱注册\n加载较长时间请使用VPN工具";
    private static final String DEFAULT_TITLE = "温馨提示";
    private static final String KEY_ENABLED = "auth_prompt_enabled";
    private static final String KEY_MESSAGE = "auth_prompt_message";
    private static final String KEY_TITLE = "auth_prompt_title";
    /**
     * The preference file and these three keys hold the last successfully parsed config, and
     * readCached reads the same keys back.
     */
    private static final String PREFS_NAME = "dz34_login";

    /**
     * Carries the resolved prompt settings from the worker thread to the UI thread; all fields are
     * final and set once in the constructor.
     */
    private static final class AuthPromptConfig {
        final boolean enabled;
        final String message;
        final String title;

        AuthPromptConfig(boolean enabled, String title, String message) {
            this.enabled = enabled;
            this.title = title;
            this.message = message;
        }
    }

    private AuthRemotePrompt() {
    }

    static void loadAndShow(final Activity activity, ExecutorService executorService, final String mode) {
        // Without both an activity and an executor nothing runs, so there is no fetch, no cache
        // write and no prompt.
        if (activity == null || executorService == null) {
            return;
        }
        // Keeps the network call off the main thread; fetchAndShow posts back to the UI thread
        // itself.
        executorService.execute(() -> fetchAndShow(activity, mode));
    }

    // Runs on the executor: loads the remote config (falling back to the cached one) and shows it on the UI thread.
    private static void fetchAndShow(final Activity activity, final String mode) {
        AuthPromptConfig config;
        try {
            config = parse(fetchConfig(), mode);
            // Saving happens only after a successful parse and inside the try, so a failed save
            // also sends control to readCached, and the freshly parsed config is not shown.
            cache(activity, config);
        } catch (Throwable th) {
            config = readCached(activity);
        }
        // Copied into an effectively final local so the lambda below can capture it.
        final AuthPromptConfig shown = config;
        activity.runOnUiThread(() -> show(activity, shown));
    }

    private static String fetchConfig() throws Exception {
        // A plain GET with 5-second connect and read timeouts; HttpURLConnection throws from
        // getInputStream on HTTP error statuses, and fetchAndShow turns that into the cached
        // fallback.
        HttpURLConnection connection = (HttpURLConnection) new URL(ForumEndpoints.appConfig()).openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 DZ34Native/AuthPrompt");
        try (InputStream input = connection.getInputStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            // Reads 4 KB chunks until read returns -1, then decodes the whole body as UTF-8 at
            // once, so multi-byte characters split across chunks stay intact.
            while (true) {
                int read = input.read(buffer);
                if (read != -1) {
                    output.write(buffer, 0, read);
                } else {
                    return output.toString("UTF-8");
                }
            }
        } finally {
            // Runs after try-with-resources has closed both streams, on success and on error
            // alike.
            connection.disconnect();
        }
    }

    private static AuthPromptConfig parse(String json, String mode) throws Exception {
        // A null body parses as an empty object, which yields enabled true, DEFAULT_TITLE and
        // DEFAULT_MESSAGE.
        JSONObject root = new JSONObject(json == null ? "{}" : json.trim());
        // Any mode other than "register", including null, is treated as login. The mode-specific
        // block wins, then authDialog, then loginRegisterDialog, and dialog may still end up null.
        JSONObject dialog = root.optJSONObject("register".equals(mode) ? "registerDialog" : "loginDialog");
        JSONObject shared = root.optJSONObject("authDialog");
        if (shared == null) {
            shared = root.optJSONObject("loginRegisterDialog");
        }
        if (dialog == null) {
            dialog = shared;
        }
        String prefix = "register".equals(mode) ? "register" : "login";
        // The first key present in either object decides; for mode register the first two keys
        // tried are registerDialogEnabled and showRegisterDialog.
        boolean enabled = firstBoolean(root, dialog, true, prefix + "DialogEnabled", "show" + upperFirst(prefix) + "Dialog", "authDialogEnabled", "loginRegisterDialogEnabled", "authPromptEnabled", "enabled", "show");
        String title = firstString(root, dialog, prefix + "DialogTitle", "authDialogTitle", "loginRegisterDialogTitle", "authPromptTitle");
        String message = firstString(root, dialog, prefix + "DialogMessage", prefix + "DialogContent", "authDialogMessage", "authDialogContent", "loginRegisterDialogMessage", "loginRegisterDialogContent", "authPromptMessage", "authPromptContent", "authNotice");
        if (TextUtils.isEmpty(title)) {
            title = DEFAULT_TITLE;
        }
        if (TextUtils.isEmpty(message)) {
            message = DEFAULT_MESSAGE;
        }
        // Defaults are applied before normalize, so a title made only of whitespace or br tags can
        // still come out empty here.
        return new AuthPromptConfig(enabled, normalize(title), normalize(message));
    }

    /**
     * For each key, dialog is checked before root, and a present key ends the search even if its
     * value is unrecognised; in that case fallback is returned and later keys are not tried.
     */
    private static boolean firstBoolean(JSONObject root, JSONObject dialog, boolean fallback, String... keys) {
        for (String key : keys) {
            if (dialog != null && dialog.has(key)) {
                return readBoolean(dialog, key, fallback);
            }
            if (root.has(key)) {
                return readBoolean(root, key, fallback);
            }
        }
        return fallback;
    }

    private static boolean readBoolean(JSONObject root, String key, boolean fallback) {
        Object value = root.opt(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // The number is truncated first, so 0.5 gives 0 and therefore false, while 2 gives
            // true.
            return ((Number) value).intValue() != 0;
        }
        // Matches trimmed, lower-cased text; a missing value or any text outside both lists
        // returns fallback.
        String text = value == null ? "" : String.valueOf(value).trim().toLowerCase();
        if ("1".equals(text) || "true".equals(text) || "yes".equals(text) || "on".equals(text) || "开".equals(text) || "开启".equals(text)) {
            return true;
        }
        if ("0".equals(text) || "false".equals(text) || "no".equals(text) || "off".equals(text) || "关".equals(text) || "关闭".equals(text)) {
            return false;
        }
        return fallback;
    }

    /**
     * Unlike firstBoolean, an empty value does not stop the search: it falls through from dialog
     * to root and then to the next key, and "" is returned only when every key is empty.
     */
    private static String firstString(JSONObject root, JSONObject dialog, String... keys) {
        for (String key : keys) {
            String value = dialog == null ? "" : dialog.optString(key, "");
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
            String rootValue = root.optString(key, "");
            if (!TextUtils.isEmpty(rootValue)) {
                return rootValue;
            }
        }
        return "";
    }

    private static String normalize(String value) {
        if (value == null) {
            return "";
        }
        // Turns literal backslash escapes and br tags into real newlines, then trims. The
        // backslash-r backslash-n pair is replaced first, so it becomes one newline rather than
        // two.
        return value.replace("\\r\\n", "\n").replace("\\n", "\n").replace("\\r", "\n").replace("<br />", "\n").replace("<br/>", "\n").replace("<br>", "\n").trim();
    }

    private static String upperFirst(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        // Example: "login" becomes "Login", which gives the key showLoginDialog.
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    private static void cache(Context context, AuthPromptConfig config) {
        if (context == null || config == null) {
            return;
        }
        // apply writes to disk asynchronously, so the worker thread does not wait on storage.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLED, config.enabled).putString(KEY_TITLE, config.title).putString(KEY_MESSAGE, config.message).apply();
    }

    private static AuthPromptConfig readCached(Context context) {
        if (context == null) {
            return defaultConfig();
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Missing keys give enabled true and the default texts, which matches defaultConfig.
        boolean enabled = prefs.getBoolean(KEY_ENABLED, true);
        String title = prefs.getString(KEY_TITLE, DEFAULT_TITLE);
        String message = prefs.getString(KEY_MESSAGE, DEFAULT_MESSAGE);
        // A cached startup notice is not a valid auth prompt; fall back to the defaults.
        if (isProbablyStartupNotice(title, message)) {
            title = DEFAULT_TITLE;
            message = DEFAULT_MESSAGE;
        }
        return new AuthPromptConfig(enabled, TextUtils.isEmpty(title) ? DEFAULT_TITLE : title, TextUtils.isEmpty(message) ? DEFAULT_MESSAGE : message);
    }

    private static boolean isProbablyStartupNotice(String title, String message) {
        String text = (title == null ? "" : title) + "\n" + (message == null ? "" : message);
        // Joining title and message lets a single contains check cover both fields.
        return text.contains("秋月社区APP") || text.contains("APP3.0.0");
    }

    private static AuthPromptConfig defaultConfig() {
        return new AuthPromptConfig(true, DEFAULT_TITLE, DEFAULT_MESSAGE);
    }

    private static void show(Activity activity, AuthPromptConfig config) {
        // A disabled config or an empty message shows nothing; only the message reaches the
        // dialog, and the title is not passed on.
        if (activity == null || config == null || !config.enabled || TextUtils.isEmpty(config.message)) {
            return;
        }
        AppPromptDialog.show(activity, config.message, null);
    }
}
