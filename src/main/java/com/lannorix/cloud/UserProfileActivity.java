/*
 * Shows a forum user's profile screen. The header is filled first from launch extras and then
 * refreshed in the background by scraping the user's profile page and asking the API client for
 * the follower count, with the results cached in one private preferences file. A two-tab list of
 * the user's own threads and favorites shows a cached copy at once and then replaces it with a
 * fresh first page. A request token ensures only the latest request for the still-selected tab
 * updates the adapter. All network and cache work runs on a single-thread executor in submission
 * order, and every UI callback first checks that the screen is still alive; profile editing is
 * delegated to another screen whose result updates the views, the local intro cache and this
 * screen's own result.
 */
package com.lannorix.cloud;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserProfileActivity extends AppCompatActivity {

    /**
     * Keys a caller puts in the launch intent. onCreate reads each value as a string and trims it,
     * and an empty value falls back to a default there.
     */
    public static final String EXTRA_UID = "extra_uid";
    public static final String EXTRA_NAME = "extra_name";
    public static final String EXTRA_AVATAR_URL = "extra_avatar_url";
    public static final String EXTRA_FANS = "extra_fans";
    public static final String EXTRA_FOLLOWS = "extra_follows";
    public static final String EXTRA_EMAIL = "extra_email";
    public static final String EXTRA_CREDITS = "extra_credits";
    public static final String EXTRA_YUNBI = "extra_yunbi";
    public static final String EXTRA_INTRO = "extra_intro";

    /**
     * Private preferences file shared by the session cookie, the profile field caches and both
     * thread list caches below.
     */
    private static final String PREFS_NAME = "dz34_login";
    private static final String KEY_ME_INTRO = "cache_me_intro";
    /**
     * Holds the time of the last local intro edit. LOCAL_PROFILE_GUARD_MS is the 15,000 ms window
     * during which shouldKeepLocalIntro prefers that local intro over a different remote one.
     */
    private static final String KEY_ME_INTRO_LOCAL_EDIT_AT = "cache_me_intro_local_edit_at";
    private static final long LOCAL_PROFILE_GUARD_MS = 15_000L;
    private static final String KEY_ME_CREDITS = "cache_me_credits";
    private static final String KEY_ME_EMAIL = "cache_me_email";
    /**
     * The email is written under both key names, and bindProfileEmailOrAccount reads this one
     * before the older key.
     */
    private static final String KEY_ME_EMAIL_V2 = "cache_me_email_v2";
    private static final String KEY_ME_YUNBI = "cache_me_yunbi";
    /**
     * Absolute path of a cover image file; loadProfileCover shows the header cover only while that
     * file exists.
     */
    private static final String KEY_PROFILE_BG_PATH = "cache_profile_bg_path";
    private static final String KEY_CACHE_PROFILE_POSTS = "cache_profile_posts";
    private static final String KEY_CACHE_PROFILE_FAVORITES = "cache_profile_favorites";
    private static final String SITE_URL = ForumEndpoints.site();

    private ImageView avatarView;
    private ImageView headerCoverView;
    private View headerCoverFadeView;
    private TextView nameView;
    private TextView accountView;
    private TextView introView;
    private TextView fansView;
    private TextView creditsView;
    private TextView yunbiView;
    private TextView tabPosts;
    private TextView tabFavorites;
    private View tabPostsLine;
    private View tabFavoritesLine;
    private TextView emptyText;
    private ThreadAdapter adapter;
    /**
     * With one thread, background tasks never overlap and run in the order they were submitted;
     * onDestroy shuts it down.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    /**
     * Set in onDestroy; posted UI callbacks check it so they never touch views after teardown.
     */
    private boolean destroyed = false;
    private final DiscuzApiClient apiClient = new DiscuzApiClient();
    /**
     * An empty or "0" uid gives no per-account cache suffix and skips the profile extras refresh.
     */
    private String uid = "";
    /**
     * Cookie header read from preferences; it is imported into apiClient and also sent by
     * fetchPlainText.
     */
    private String cookie = "";
    /**
     * 0 selects the user's own threads, 1 selects favorites.
     */
    private int currentTab = 0;
    /**
     * Raised by every loadProfileThreads call; a response is applied only if its token still
     * equals this value.
     */
    private int profileListRequestToken = 0;

    private final ActivityResultLauncher<Intent> editProfileLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // A cancelled edit or a result without data leaves both the views and this
                // screen's result untouched.
                if (result == null || result.getResultCode() != RESULT_OK || result.getData() == null) return;
                Intent data = result.getData();
                String nextName = safe(data.getStringExtra("result_name"));
                String nextIntro = safe(data.getStringExtra("result_intro"));
                boolean avatarChanged = data.getBooleanExtra("result_avatar_changed", false);
                boolean coverChanged = data.getBooleanExtra("result_cover_changed", false);
                // An empty name or intro keeps the current text. The empty email argument makes
                // bindProfileEmailOrAccount fall back to a cached email, and then to "@" plus the
                // new name.
                if (!TextUtils.isEmpty(nextName)) {
                    nameView.setText(nextName);
                    bindProfileEmailOrAccount(nextName, "");
                }
                if (!TextUtils.isEmpty(nextIntro)) {
                    introView.setText(nextIntro);
                    // Also stores the edit time, so a profile refresh within the guard window does
                    // not overwrite this text with an older remote intro.
                    cacheLocalIntro(nextIntro);
                }
                if (avatarChanged) {
                    // With an empty URL, loadProfileAvatar tries the locally stored bitmap first
                    // and then the avatar URL derived from uid.
                    loadProfileAvatar("", nextName);
                }
                if (coverChanged) {
                    loadProfileCover();
                }
                // Passes the edit outcome back to whoever started this screen, using the same
                // values received, including empty strings.
                Intent resultIntent = new Intent();
                resultIntent.putExtra("result_name", nextName);
                resultIntent.putExtra("result_intro", nextIntro);
                resultIntent.putExtra("result_avatar_changed", avatarChanged);
                resultIntent.putExtra("result_cover_changed", coverChanged);
                setResult(RESULT_OK, resultIntent);
            }
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiChrome.useLightStatusBar(this);
        setContentView(R.layout.activity_user_profile);

        Intent intent = getIntent();
        uid = safe(intent.getStringExtra(EXTRA_UID));
        String name = safe(intent.getStringExtra(EXTRA_NAME));
        String avatarUrl = safe(intent.getStringExtra(EXTRA_AVATAR_URL));
        String fans = safe(intent.getStringExtra(EXTRA_FANS));
        String follows = safe(intent.getStringExtra(EXTRA_FOLLOWS));
        String credits = safe(intent.getStringExtra(EXTRA_CREDITS));
        String yunbi = safe(intent.getStringExtra(EXTRA_YUNBI));
        String email = safe(intent.getStringExtra(EXTRA_EMAIL));
        String intro = safe(intent.getStringExtra(EXTRA_INTRO));
        // Defaults shown until the background refresh or an edit supplies real values.
        if (TextUtils.isEmpty(name)) name = "Memoir";
        if (TextUtils.isEmpty(intro)) intro = "\u8fd9\u4e2a\u4eba\u6682\u672a\u4ecb\u7ecd\u81ea\u5df1";

        avatarView = findViewById(R.id.profileAvatar);
        headerCoverView = findViewById(R.id.profileHeaderCover);
        headerCoverFadeView = findViewById(R.id.profileHeaderCoverFade);
        nameView = findViewById(R.id.profileName);
        accountView = findViewById(R.id.profileAccount);
        introView = findViewById(R.id.profileIntro);
        fansView = findViewById(R.id.profileFans);
        TextView followsView = findViewById(R.id.profileFollows);
        creditsView = findViewById(R.id.profileCredits);
        yunbiView = findViewById(R.id.profileYunbi);
        tabPosts = findViewById(R.id.profileTabResource);
        tabFavorites = findViewById(R.id.profileTabPosts);
        tabPostsLine = findViewById(R.id.profileTabPostsLine);
        tabFavoritesLine = findViewById(R.id.profileTabRepliesLine);
        emptyText = findViewById(R.id.profileEmptyText);
        RecyclerView recyclerView = findViewById(R.id.profileRecycler);

        // Cover images are turned off for list rows, and a row click opens the thread detail
        // screen.
        adapter = new ThreadAdapter();
        adapter.setShowCoverImages(false);
        adapter.setOnThreadClickListener(this::openThreadDetail);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        cookie = prefs.getString("cookie", "");
        // Importing the stored cookie gives API calls the same logged-in session that
        // fetchPlainText sends.
        if (!TextUtils.isEmpty(cookie)) {
            apiClient.importCookieHeader(cookie);
        }

        avatarView.setClipToOutline(true);
        loadProfileCover();
        nameView.setText(name);
        bindProfileEmailOrAccount(name, email);
        introView.setText(intro);
        // Missing counts show "0" until refreshProfileExtras replaces them.
        fansView.setText(TextUtils.isEmpty(fans) ? "0" : fans);
        followsView.setText(TextUtils.isEmpty(follows) ? "0" : follows);
        creditsView.setText(TextUtils.isEmpty(credits) ? "0" : credits);
        yunbiView.setText(TextUtils.isEmpty(yunbi) ? "0" : yunbi);
        // Derives the URL here as well as in loadProfileAvatar, so the edit button can pass the
        // derived URL on.
        if (TextUtils.isEmpty(avatarUrl) && !TextUtils.isEmpty(uid)) {
            avatarUrl = ForumEndpoints.avatar(uid, "big", true);
        }
        loadProfileAvatar(avatarUrl, name);

        findViewById(R.id.profileBackButton).setOnClickListener(v -> finish());
        findViewById(R.id.profileMoreButton).setOnClickListener(v ->
                Toast.makeText(this, "\u6b63\u5728\u5f00\u53d1\u4e2d", Toast.LENGTH_SHORT).show());
        // Captured once, so the edit screen always receives this initial URL, even after an avatar
        // change.
        final String finalAvatarUrl = avatarUrl;
        findViewById(R.id.profileEditButton).setOnClickListener(v -> {
            Intent editIntent = new Intent(this, EditProfileActivity.class);
            editIntent.putExtra("extra_uid", uid);
            editIntent.putExtra("extra_name", nameView.getText().toString());
            editIntent.putExtra("extra_intro", introView.getText().toString());
            editIntent.putExtra("extra_avatar_url", finalAvatarUrl);
            editIntent.putExtra("extra_cookie", apiClient.exportCookieHeader());
            editProfileLauncher.launch(editIntent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        });
        tabPosts.setOnClickListener(v -> switchTab(0));
        tabFavorites.setOnClickListener(v -> switchTab(1));

        // Both calls queue on the single executor, so the extras scrape finishes before the thread
        // list request starts.
        refreshProfileExtras(uid);
        loadProfileThreads();
    }


    /**
     * Picks a source in this order: a bitmap LocalAvatarStore holds for uid and name, then the
     * given or uid-derived URL, then the default drawable when there is no URL at all.
     */
    private void loadProfileAvatar(String avatarUrl, String name) {
        Bitmap localBitmap = LocalAvatarStore.load(this, uid, name);
        if (localBitmap != null) {
            Glide.with(this)
                    .load(localBitmap)
                    .apply(new RequestOptions().circleCrop())
                    .into(avatarView);
            return;
        }
        if (TextUtils.isEmpty(avatarUrl) && !TextUtils.isEmpty(uid)) {
            avatarUrl = ForumEndpoints.avatar(uid, "big", true);
        }
        if (TextUtils.isEmpty(avatarUrl)) {
            avatarView.setImageResource(R.drawable.default_user_avatar);
            return;
        }
        Glide.with(this)
                .load(avatarUrl)
                .apply(new RequestOptions()
                        .circleCrop()
                        .placeholder(R.drawable.default_user_avatar)
                        .error(R.drawable.default_user_avatar))
                .into(avatarView);
    }

    /**
     * Reads the stored cover path on each call, so an edit that replaced the file shows the new
     * image when this runs again.
     */
    private void loadProfileCover() {
        if (headerCoverView == null) return;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String bgPath = prefs.getString(KEY_PROFILE_BG_PATH, "");
        File bgFile = TextUtils.isEmpty(bgPath) ? null : new File(bgPath);
        if (bgFile != null && bgFile.exists()) {
            headerCoverView.setVisibility(View.VISIBLE);
            if (headerCoverFadeView != null) headerCoverFadeView.setVisibility(View.VISIBLE);
            // Signature tied to path and mtime so a replaced cover file is reloaded
            Glide.with(this)
                    .load(bgFile)
                    .signature(new ObjectKey(bgFile.getAbsolutePath() + "_" + bgFile.lastModified()))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .centerCrop()
                    .into(headerCoverView);
        } else {
            // With no stored path or a missing file, the cover and its fade are hidden and the
            // drawable is cleared, so an earlier cover does not linger.
            headerCoverView.setVisibility(View.GONE);
            if (headerCoverFadeView != null) headerCoverFadeView.setVisibility(View.GONE);
            headerCoverView.setImageDrawable(null);
        }
    }

    /**
     * Tapping the selected tab does nothing. Otherwise the tab styling is updated and the list is
     * cleared before reloading, and the reload bumps the token so any reply for the previous tab
     * is dropped.
     */
    private void switchTab(int tab) {
        if (currentTab == tab) return;
        currentTab = tab;
        tabPosts.setTextColor(tab == 0 ? 0xFF83760F : 0xFF6B6258);
        tabFavorites.setTextColor(tab == 1 ? 0xFF83760F : 0xFF6B6258);
        if (tabPostsLine != null) tabPostsLine.setVisibility(tab == 0 ? View.VISIBLE : View.INVISIBLE);
        if (tabFavoritesLine != null) tabFavoritesLine.setVisibility(tab == 1 ? View.VISIBLE : View.INVISIBLE);
        emptyText.setText(tab == 0 ? "TA \u8fd8\u6ca1\u6709\u53d1\u5e03\u5e16\u5b50" : "TA \u8fd8\u6ca1\u6709\u6536\u85cf\u5185\u5bb9");
        adapter.setLoadingFooter(false);
        adapter.replaceAll(new ArrayList<>());
        emptyText.setVisibility(View.GONE);
        loadProfileThreads();
    }

    /**
     * Shows the tab's cached list synchronously, then fetches page 1 on the executor. The fresh
     * result is applied only if the screen is alive, the token is unchanged and the same tab is
     * still selected.
     */
    private void loadProfileThreads() {
        if (adapter == null) return;
        final int tab = currentTab;
        // Token lets stale responses from earlier requests be ignored
        final int requestToken = ++profileListRequestToken;
        // The cache is read on the UI thread, so the list appears before any network work.
        List<ThreadItem> cached = readProfileThreadsCache(tab);
        if (!cached.isEmpty()) {
            adapter.replaceAll(cached);
            emptyText.setVisibility(View.GONE);
        } else {
            // With no cache, the favorites tab shows the empty text at once, while the posts tab
            // shows a loading footer instead.
            emptyText.setVisibility(tab == 1 ? View.VISIBLE : View.GONE);
            adapter.setLoadingFooter(tab == 0);
        }
        ioExecutor.execute(() -> {
            try {
                List<ThreadItem> items = tab == 0
                        ? apiClient.fetchMyThreads(SITE_URL, 1)
                        : apiClient.fetchMyFavorites(SITE_URL, 1);
                // The cache is written before the UI checks, so even a stale reply refreshes the
                // cache for its own tab; an empty list is stored, a null one is not.
                writeProfileThreadsCache(tab, items);
                runOnUiThread(() -> {
                    if (destroyed || isFinishing()) return;
                    // Example: tapping tab 1 and then tab 0 gives tokens 2 and 3, so a late reply
                    // carrying token 2 is ignored.
                    if (requestToken != profileListRequestToken || tab != currentTab) return;
                    adapter.setLoadingFooter(false);
                    adapter.replaceAll(items);
                    // Both a null and an empty result show the empty text.
                    emptyText.setVisibility(items == null || items.isEmpty() ? View.VISIBLE : View.GONE);
                });
            } catch (Throwable ignored) {
                // On failure, any cached rows stay visible; the empty text appears only when the
                // adapter holds nothing.
                runOnUiThread(() -> {
                    if (destroyed || isFinishing()) return;
                    if (requestToken != profileListRequestToken || tab != currentTab) return;
                    adapter.setLoadingFooter(false);
                    emptyText.setVisibility(adapter.getThreadItemCount() == 0 ? View.VISIBLE : View.GONE);
                });
            }
        });
    }

    private void openThreadDetail(ThreadItem item) {
        // Items without a tid cannot be opened. The label passed on depends on the current tab,
        // and a preview image is passed only when the URL is set and not a pending placeholder.
        if (item == null || TextUtils.isEmpty(item.tid)) return;
        Intent intent = new Intent(this, ThreadDetailActivity.class);
        intent.putExtra("extra_tid", item.tid);
        intent.putExtra("extra_cookie", apiClient.exportCookieHeader());
        intent.putExtra("extra_forum_name", currentTab == 0 ? "\u6211\u7684\u5e16\u5b50" : "\u6211\u7684\u6536\u85cf");
        if (!TextUtils.isEmpty(item.imageUrl) && !ThreadItem.isPendingImageUrl(item.imageUrl)) {
            intent.putExtra("extra_preview_image_url", item.imageUrl);
        }
        startActivity(intent);
    }

    private void refreshProfileExtras(String refreshUid) {
        // Skips an empty or "0" uid, the same values that give no per-account cache suffix.
        if (TextUtils.isEmpty(refreshUid) || "0".equals(refreshUid)) return;
        ioExecutor.execute(() -> {
            try {
                // Intro, credits, the second stat and email all come from this one profile page;
                // the follower count comes from a separate API call.
                String homeHtml = fetchPlainText(SITE_URL + "/home.php?mod=space&uid=" + refreshUid + "&do=profile");
                String remoteIntro = extractCustomTitle(homeHtml);
                String remoteCredits = extractProfileStat(homeHtml, "\u79ef\u5206");
                String remoteYunbi = extractProfileStat(homeHtml, "\u4e91\u5e01");
                String remoteFans = apiClient.fetchFollowerCount(SITE_URL, refreshUid);

                SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
                String accountSuffix = accountCacheSuffix(refreshUid);
                // During the guard window, the locally cached intro replaces a differing remote
                // one. If that key were missing, the remote value itself would be the fallback.
                if (!TextUtils.isEmpty(remoteIntro) && shouldKeepLocalIntro(remoteIntro)) {
                    remoteIntro = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(KEY_ME_INTRO, remoteIntro);
                }
                // Each non-empty field is written under the global key and, when uid gives a
                // suffix, under the per-account key. Empty results never overwrite cached values.
                if (!TextUtils.isEmpty(remoteIntro)) {
                    editor.putString(KEY_ME_INTRO, remoteIntro);
                    if (!TextUtils.isEmpty(accountSuffix)) editor.putString(KEY_ME_INTRO + accountSuffix, remoteIntro);
                }
                if (!TextUtils.isEmpty(remoteCredits)) {
                    editor.putString(KEY_ME_CREDITS, remoteCredits);
                    if (!TextUtils.isEmpty(accountSuffix)) editor.putString(KEY_ME_CREDITS + accountSuffix, remoteCredits);
                }
                if (!TextUtils.isEmpty(remoteYunbi)) {
                    editor.putString(KEY_ME_YUNBI, remoteYunbi);
                    if (!TextUtils.isEmpty(accountSuffix)) editor.putString(KEY_ME_YUNBI + accountSuffix, remoteYunbi);
                }
                // The follower count is cached only under the global key.
                if (!TextUtils.isEmpty(remoteFans)) editor.putString("cache_me_fans", remoteFans);

                String remoteEmail = extractEmail(homeHtml);
                if (!TextUtils.isEmpty(remoteEmail)) {
                    editor.putString(KEY_ME_EMAIL, remoteEmail);
                    editor.putString(KEY_ME_EMAIL_V2, remoteEmail);
                    if (!TextUtils.isEmpty(accountSuffix)) editor.putString(KEY_ME_EMAIL + accountSuffix, remoteEmail);
                    if (!TextUtils.isEmpty(accountSuffix)) editor.putString(KEY_ME_EMAIL_V2 + accountSuffix, remoteEmail);
                }
                // apply writes asynchronously; the UI update below does not wait for it.
                editor.apply();
                final String finalRemoteIntro = remoteIntro;
                // Only non-empty values replace text, so fields the scrape could not find keep the
                // launch values.
                runOnUiThread(() -> {
                    if (destroyed || isFinishing()) return;
                    if (!TextUtils.isEmpty(remoteEmail)) bindProfileEmailOrAccount(nameView.getText().toString(), remoteEmail);
                    if (!TextUtils.isEmpty(finalRemoteIntro)) introView.setText(finalRemoteIntro);
                    if (!TextUtils.isEmpty(remoteCredits)) creditsView.setText(remoteCredits);
                    if (!TextUtils.isEmpty(remoteYunbi)) yunbiView.setText(remoteYunbi);
                    if (!TextUtils.isEmpty(remoteFans)) fansView.setText(remoteFans);
                });
            } catch (Throwable ignored) {
            }
        });
    }

    /**
     * Serializes every item field into a JSON array stored under the tab's key, replacing the
     * previous cache. Serialization or storage errors are ignored, which leaves the old cache as
     * it was.
     */
    private void writeProfileThreadsCache(int tab, List<ThreadItem> items) {
        // A null list leaves the existing cache for this tab untouched.
        if (items == null) return;
        try {
            JSONArray array = new JSONArray();
            for (ThreadItem item : items) {
                JSONObject object = new JSONObject();
                object.put("tid", item.tid);
                object.put("subject", item.subject);
                object.put("summary", item.summary);
                object.put("imageUrl", item.imageUrl);
                JSONArray imageUrls = new JSONArray();
                // A null image list is stored as an empty array.
                if (item.imageUrls != null) {
                    for (String imageUrl : item.imageUrls) imageUrls.put(imageUrl);
                }
                object.put("imageUrls", imageUrls);
                object.put("author", item.author);
                object.put("authorId", item.authorId);
                object.put("authorRole", item.authorRole);
                object.put("avatarUrl", item.avatarUrl);
                object.put("replies", item.replies);
                object.put("views", item.views);
                object.put("likes", item.likes);
                object.put("dateline", item.dateline);
                object.put("favoriteId", item.favoriteId);
                array.put(object);
            }
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                    .edit()
                    .putString(profileThreadsCacheKey(tab), array.toString())
                    .apply();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Rebuilds items from the tab's JSON cache, filling missing fields with defaults such as "0"
     * for counts. A missing cache or any parse error yields an empty list rather than a partial
     * one.
     */
    private List<ThreadItem> readProfileThreadsCache(int tab) {
        try {
            String text = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(profileThreadsCacheKey(tab), "");
            if (TextUtils.isEmpty(text)) return new ArrayList<>();
            JSONArray array = new JSONArray(text);
            ArrayList<ThreadItem> result = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                result.add(new ThreadItem(
                        object.optString("tid", ""),
                        object.optString("subject", ""),
                        object.optString("summary", ""),
                        object.optString("imageUrl", ""),
                        jsonStringArray(object.optJSONArray("imageUrls")),
                        object.optString("author", ""),
                        object.optString("authorId", "0"),
                        object.optString("authorRole", ""),
                        object.optString("avatarUrl", ""),
                        object.optString("replies", "0"),
                        object.optString("views", "0"),
                        object.optString("likes", "0"),
                        object.optString("dateline", ""),
                        object.optString("favoriteId", "")
                ));
            }
            return result;
        } catch (Throwable ignored) {
            return new ArrayList<>();
        }
    }

    /**
     * Keeps at most three non-empty trimmed strings. For example, ["a", " ", "b", "c", "d"] gives
     * [a, b, c], and a null array gives an empty list.
     */
    private List<String> jsonStringArray(JSONArray array) {
        ArrayList<String> result = new ArrayList<>();
        if (array == null) return result;
        for (int i = 0; i < array.length() && result.size() < 3; i++) {
            String value = array.optString(i, "").trim();
            if (!value.isEmpty()) result.add(value);
        }
        return result;
    }

    /**
     * Any tab value other than 0 maps to the favorites key.
     */
    private String profileThreadsCacheKey(int tab) {
        return tab == 0 ? KEY_CACHE_PROFILE_POSTS : KEY_CACHE_PROFILE_FAVORITES;
    }

    /**
     * Sends a GET with 5-second connect and read timeouts that follows redirects, and decodes the
     * whole body as UTF-8 regardless of the response charset. HttpURLConnection throws from
     * getInputStream on error status codes, and the caller's catch absorbs that.
     */
    private String fetchPlainText(String absoluteUrl) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(absoluteUrl).openConnection();
        try {
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 DZ34Native/Profile");
            // The stored session makes the forum show what only the owner sees, such as the email.
            if (!TextUtils.isEmpty(cookie)) connection.setRequestProperty("Cookie", cookie);
            // Copies the stream in 4096-byte chunks until read returns -1.
            try (InputStream inputStream = connection.getInputStream(); ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                byte[] tmp = new byte[4096];
                int len;
                while ((len = inputStream.read(tmp)) != -1) {
                    buffer.write(tmp, 0, len);
                }
                return buffer.toString("UTF-8");
            }
        } finally {
            // Runs on success and on failure, so the connection is always released.
            connection.disconnect();
        }
    }

    /**
     * Matches the first occurrence of the label in the pattern, followed by any spaces or &nbsp;
     * and a closing em tag, and captures lazily up to the next closing li. DOTALL lets the match
     * span lines; no match returns "".
     */
    private String extractCustomTitle(String html) {
        if (html == null) html = "";
        Matcher m = Pattern.compile("\u81ea\u5b9a\u4e49\u5934\u8854(?:&nbsp;|\\s)*</em>(.*?)</li>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(html);
        return m.find() ? cleanHtmlText(m.group(1)) : "";
    }

    /**
     * Pattern.quote makes the label literal. The capture is the first run of characters that are
     * neither '<' nor whitespace, so "<em>L</em> 120 pts" yields "120".
     */
    private String extractProfileStat(String html, String label) {
        if (html == null) html = "";
        Matcher m = Pattern.compile("<em>\\s*" + Pattern.quote(label) + "\\s*</em>\\s*([^<\\s]+)", Pattern.CASE_INSENSITIVE).matcher(html);
        return m.find() ? cleanHtmlText(m.group(1)) : "";
    }

    /**
     * Searches only the first list item labelled Email. Encoded data-cfemail hex is decoded first;
     * otherwise the stripped text is returned only if it contains "@"; anything else gives "".
     */
    private String extractEmail(String html) {
        if (html == null) html = "";
        Matcher liMatcher = Pattern.compile("<em>\\s*Email\\s*</em>(.*?)</li>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(html);
        if (liMatcher.find()) {
            String itemHtml = liMatcher.group(1);
            Matcher cfMatcher = Pattern.compile("data-cfemail=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE).matcher(itemHtml);
            if (cfMatcher.find()) return decodeCfEmail(cfMatcher.group(1));
            String plain = cleanHtmlText(itemHtml);
            if (plain.contains("@")) return plain;
        }
        return "";
    }

    /**
     * Looks up values in this order: the given email, the per-account new key, the per-account old
     * key, the global new key, the global old key, and finally "@" plus the name. When uid yields
     * no suffix, only the global keys are tried.
     */
    private void bindProfileEmailOrAccount(String name, String email) {
        if (accountView == null) return;
        String value = safe(email);
        if (TextUtils.isEmpty(value)) {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            String suffix = accountCacheSuffix(uid);
            if (!TextUtils.isEmpty(suffix)) value = prefs.getString(KEY_ME_EMAIL_V2 + suffix, "");
            if (TextUtils.isEmpty(value) && !TextUtils.isEmpty(suffix)) value = prefs.getString(KEY_ME_EMAIL + suffix, "");
            if (TextUtils.isEmpty(value)) value = prefs.getString(KEY_ME_EMAIL_V2, "");
            if (TextUtils.isEmpty(value)) value = prefs.getString(KEY_ME_EMAIL, "");
        }
        accountView.setText(TextUtils.isEmpty(value) ? "@" + safe(name) : value);
    }

    /**
     * Decodes entities before stripping tags and collapsing whitespace. For example,
     * "<b>a&amp;b</b>\n  c" becomes "a&b c".
     */
    private String cleanHtmlText(String html) {
        if (html == null) html = "";
        // The &nbsp; entity is handled here because htmlDecodeBasic does not. After tags are
        // stripped, whitespace runs collapse to one space.
        return htmlDecodeBasic(html).replace("&nbsp;", " ").replaceAll("<[^>]+>", "").replaceAll("\\s+", " ").trim();
    }

    /**
     * Handles only these five entities; any other entity is left as written.
     */
    private String htmlDecodeBasic(String s) {
        return s.replace("&amp;", "&")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&#39;", "'");
    }

    // Hex string whose first byte is the XOR key for the remaining bytes
    private String decodeCfEmail(String encoded) {
        // The string must have an even length of at least 4 characters, or "" is returned. For
        // example, "0a6b6c" uses key 0x0a: 0x6b^0x0a is 0x61 'a' and 0x6c^0x0a is 0x66 'f', giving
        // "af". Non-hex input throws inside the try and also returns "".
        try {
            encoded = encoded == null ? "" : encoded.trim();
            if (encoded.length() < 4 || encoded.length() % 2 != 0) return "";
            int key = Integer.parseInt(encoded.substring(0, 2), 16);
            StringBuilder sb = new StringBuilder();
            for (int i = 2; i < encoded.length(); i += 2) {
                sb.append((char) (Integer.parseInt(encoded.substring(i, i + 2), 16) ^ key));
            }
            return sb.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }


    /**
     * Turns null into "" and trims, so callers can use isEmpty checks without null handling.
     */
    private String safe(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Writes the global intro, the per-account intro when uid yields a suffix, and the edit time
     * in a single apply.
     */
    private void cacheLocalIntro(String intro) {
        String suffix = accountCacheSuffix(uid);
        SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .edit()
                .putString(KEY_ME_INTRO, intro)
                .putLong(KEY_ME_INTRO_LOCAL_EDIT_AT, System.currentTimeMillis());
        if (!TextUtils.isEmpty(suffix)) editor.putString(KEY_ME_INTRO + suffix, intro);
        editor.apply();
    }

    // A recent local edit wins over a differing remote intro for a short window
    private boolean shouldKeepLocalIntro(String remoteIntro) {
        // Returns true only when an edit time exists, less than 15,000 ms have passed, and the
        // local intro is non-empty and differs from the remote one. For example, a differing
        // remote intro fetched 10 s after an edit is overridden, while one fetched 20 s after is
        // kept.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        long localEditAt = prefs.getLong(KEY_ME_INTRO_LOCAL_EDIT_AT, 0L);
        if (localEditAt <= 0L) return false;
        if (System.currentTimeMillis() - localEditAt > LOCAL_PROFILE_GUARD_MS) return false;
        String localIntro = prefs.getString(KEY_ME_INTRO, "");
        return !TextUtils.isEmpty(localIntro) && !TextUtils.equals(localIntro, remoteIntro);
    }
    /**
     * Builds the per-account key suffix. For example, " 42 " gives "_uid_42", while null, "" and
     * "0" give "".
     */
    private String accountCacheSuffix(String value) {
        if (value == null) value = "";
        value = value.trim();
        return TextUtils.isEmpty(value) || "0".equals(value) ? "" : ("_uid_" + value);
    }

    @Override
    protected void onDestroy() {
        // The flag is set before shutdown so callbacks already posted to the UI thread see it.
        // shutdownNow interrupts a running task and discards queued ones.
        destroyed = true;
        ioExecutor.shutdownNow();
        super.onDestroy();
    }
}
