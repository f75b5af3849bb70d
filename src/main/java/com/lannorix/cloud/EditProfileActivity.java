package com.lannorix.cloud;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EditProfileActivity extends AppCompatActivity {
    private static final String PREFS_NAME = "dz34_login";
    private static final String KEY_PROFILE_BG_PATH = "cache_profile_bg_path";
    private static final String SITE_URL = ForumEndpoints.site();

    private ImageView avatarView;
    private ImageView coverView;
    private EditText nameInput;
    private EditText introInput;
    private Button saveButton;
    private String uid = "";
    private String originalIntro = "";
    private Uri pickedAvatar;
    private Uri pickedCover;

    private final DiscuzApiClient apiClient = new DiscuzApiClient();
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    private final ActivityResultLauncher<String> avatarPicker = registerForActivityResult(
            new ActivityResultContracts.GetContent(),
            uri -> {
                if (uri == null) return;
                pickedAvatar = uri;
                Glide.with(this).load(uri).apply(new RequestOptions().circleCrop()).into(avatarView);
            }
    );
    private final ActivityResultLauncher<String> coverPicker = registerForActivityResult(
            new ActivityResultContracts.GetContent(),
            uri -> {
                if (uri == null) return;
                pickedCover = uri;
                Glide.with(this).load(uri).centerCrop().into(coverView);
            }
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiChrome.useLightStatusBar(this);
        setContentView(R.layout.activity_edit_profile);

        Intent intent = getIntent();
        uid = safe(intent.getStringExtra("extra_uid"));
        String name = safe(intent.getStringExtra("extra_name"));
        originalIntro = safe(intent.getStringExtra("extra_intro"));
        String cookie = safe(intent.getStringExtra("extra_cookie"));
        if (!TextUtils.isEmpty(cookie)) {
            apiClient.importCookieHeader(cookie);
        }

        avatarView = findViewById(R.id.editProfileAvatar);
        coverView = findViewById(R.id.editProfileCover);
        nameInput = findViewById(R.id.editProfileName);
        introInput = findViewById(R.id.editProfileIntro);
        saveButton = findViewById(R.id.editProfileSave);

        nameInput.setText(name);
        introInput.setText(originalIntro);
        LocalAvatarStore.show(avatarView, uid, name, safe(intent.getStringExtra("extra_avatar_url")));
        File bgFile = new File(getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(KEY_PROFILE_BG_PATH, ""));
        if (bgFile.isFile()) {
            Glide.with(this)
                    .load(bgFile)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .centerCrop()
                    .into(coverView);
        }

        findViewById(R.id.editProfileBack).setOnClickListener(v -> finish());
        findViewById(R.id.editProfileAvatarPicker).setOnClickListener(v -> avatarPicker.launch("image/*"));
        findViewById(R.id.editProfileCoverPicker).setOnClickListener(v -> coverPicker.launch("image/*"));
        saveButton.setOnClickListener(v -> save());
    }

    private void save() {
        String name = nameInput.getText().toString().trim();
        String intro = introInput.getText().toString().trim();
        Uri avatar = pickedAvatar;
        Uri cover = pickedCover;
        saveButton.setEnabled(false);
        ioExecutor.execute(() -> {
            try {
                // Only a changed intro goes to the forum, so the profile's placeholder text is never sent.
                if (!intro.equals(originalIntro)) {
                    apiClient.updateProfileIntro(SITE_URL, intro);
                }
                if (avatar != null) {
                    LocalAvatarStore.save(this, uid, name, avatar);
                }
                if (cover != null) {
                    File coverFile = new File(getFilesDir(), "profile_bg");
                    LocalAvatarStore.copy(this, cover, coverFile);
                    getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
                            .putString(KEY_PROFILE_BG_PATH, coverFile.getAbsolutePath())
                            .apply();
                }
                runOnUiThread(() -> {
                    Intent result = new Intent();
                    result.putExtra("result_name", name);
                    result.putExtra("result_intro", intro);
                    result.putExtra("result_avatar_changed", avatar != null);
                    result.putExtra("result_cover_changed", cover != null);
                    setResult(RESULT_OK, result);
                    finish();
                });
            } catch (Throwable t) {
                runOnUiThread(() -> {
                    saveButton.setEnabled(true);
                    String message = t.getMessage();
                    Toast.makeText(this, "保存失败：" + (TextUtils.isEmpty(message) ? t.getClass().getSimpleName() : message),
                            Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    private String safe(String value) {
        return value == null ? "" : value.trim();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ioExecutor.shutdownNow();
    }
}
