/*
 * Shows one thread's subject and posts, fetched on a single io thread with the session cookie
 * passed in the extras, and lets the user reply with image attachments. loadThread fills the list
 * once; a reply posts and then reloads the whole thread so the new post appears. Each picked image
 * is uploaded first, its attachment id kept in attachedAids and its tag put in the reply box, and
 * the ids go with the next reply. When a thread opened under review turns out to be gone,
 * showRemoved tells MyPostsActivity.
 */
package com.lannorix.cloud;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows one thread and its posts, with a reply box. A thread opened under review is shown from
 * the extras at once; if the forum then answers it is gone, MyPostsActivity is told by broadcast.
 */
public class ThreadDetailActivity extends AppCompatActivity {
    private static final String SITE_URL = ForumEndpoints.site();
    /**
     * Sent only by showRemoved; the receiver must register this same action string.
     */
    private static final String ACTION_AUDIT_THREAD_REMOVED = "com.lannorix.cloud.ACTION_AUDIT_THREAD_REMOVED";

    private final DiscuzApiClient apiClient = new DiscuzApiClient();
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    private final PostAdapter adapter = new PostAdapter();
    /**
     * Ids of images uploaded since the last successful reply; a failed reply keeps them so a retry
     * sends them again.
     */
    private final List<String> attachedAids = new ArrayList<>();
    /**
     * GetContent gives null when the picker is cancelled, which uploadImage ignores.
     */
    private final ActivityResultLauncher<String> imagePicker = registerForActivityResult(
            new ActivityResultContracts.GetContent(),
            this::uploadImage
    );

    private TextView subjectText;
    private TextView statusText;
    private ImageView previewImage;
    private EditText replyInput;
    private View sendReplyButton;
    private String tid;
    /**
     * Keeps the review notice in statusText after the thread loads, and is the only case in which
     * a removal is broadcast.
     */
    private boolean pendingReview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiChrome.useLightStatusBar(this);
        setContentView(R.layout.activity_thread_detail);

        Intent intent = getIntent();
        tid = intent.getStringExtra("extra_tid");
        String cookie = intent.getStringExtra("extra_cookie");
        // Without a cookie the thread is loaded with no session.
        if (!TextUtils.isEmpty(cookie)) {
            apiClient.importCookieHeader(cookie);
        }
        pendingReview = intent.getBooleanExtra("extra_pending_review", false);

        findViewById(R.id.backButton).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.pageTitle)).setText(intent.getStringExtra("extra_forum_name"));
        subjectText = findViewById(R.id.subjectText);
        statusText = findViewById(R.id.statusText);
        previewImage = findViewById(R.id.coverImage);
        replyInput = findViewById(R.id.replyInput);
        sendReplyButton = findViewById(R.id.sendReplyButton);

        RecyclerView recycler = findViewById(R.id.postRecycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);

        AttachImageEditHelper.install(replyInput);
        sendReplyButton.setOnClickListener(v -> sendReply());
        findViewById(R.id.attachImageButton).setOnClickListener(v -> imagePicker.launch("image/*"));

        String previewUrl = intent.getStringExtra("extra_preview_image_url");
        // The list's preview image stands in until the forum answers; it stays up if the load
        // fails.
        if (!TextUtils.isEmpty(previewUrl)) {
            previewImage.setVisibility(View.VISIBLE);
            Glide.with(this).load(previewUrl).into(previewImage);
        }

        // A thread under review is not in the forum's lists yet, so the extras are all there is to
        // show until the forum answers.
        if (pendingReview) {
            subjectText.setText(intent.getStringExtra("extra_pending_subject"));
            List<PostItem> pending = new ArrayList<>();
            pending.add(new PostItem("", intent.getStringExtra("extra_pending_author"), "", "", "",
                    intent.getStringExtra("extra_pending_message")));
            adapter.replaceAll(pending);
            statusText.setText("帖子审核中，仅自己可见");
        } else {
            statusText.setText("正在加载...");
        }
        loadThread();
    }

    private void loadThread() {
        ioExecutor.execute(() -> {
            try {
                DiscuzApiClient.ThreadDetail detail = apiClient.fetchThreadDetail(SITE_URL, tid);
                runOnUiThread(() -> {
                    previewImage.setVisibility(View.GONE);
                    // A null detail means the forum has no such thread.
                    if (detail == null) {
                        showRemoved();
                        return;
                    }
                    subjectText.setText(detail.subject);
                    adapter.replaceAll(detail.posts);
                    // For a thread under review the 审核中 notice is left in place.
                    if (!pendingReview) statusText.setText("");
                });
            } catch (Throwable throwable) {
                // On failure the extras, or the loading text's replacement, stay as they are.
                runOnUiThread(() -> statusText.setText("加载失败：" + safeError(throwable)));
            }
        });
    }

    private void showRemoved() {
        statusText.setText("帖子不存在或已被删除");
        // Only a thread opened under review is reported as removed.
        if (!pendingReview) return;
        // MyPostsActivity's receiver is not exported, so the broadcast is addressed to this app.
        Intent removed = new Intent(ACTION_AUDIT_THREAD_REMOVED);
        removed.setPackage(getPackageName());
        // MyPostsActivity gets the tid of the thread that is gone.
        removed.putExtra("extra_removed_tid", tid);
        sendBroadcast(removed);
    }

    private void sendReply() {
        // Trimmed, so a reply of spaces only counts as empty.
        String message = replyInput.getText().toString().trim();
        if (message.isEmpty()) {
            Toast.makeText(this, "请输入回复内容", Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabled to prevent a second send until either branch turns it back on.
        sendReplyButton.setEnabled(false);
        // A snapshot taken on the UI thread; uploads finishing later are not part of this reply.
        String[] aids = attachedAids.toArray(new String[0]);
        ioExecutor.execute(() -> {
            try {
                apiClient.postReply(SITE_URL, tid, message, aids);
                // Runs only if the post did not throw; the thread is reloaded so the list shows
                // the new reply.
                DiscuzApiClient.ThreadDetail detail = apiClient.fetchThreadDetail(SITE_URL, tid);
                runOnUiThread(() -> {
                    sendReplyButton.setEnabled(true);
                    replyInput.setText("");
                    // The box and the attachment ids are cleared only after a successful post.
                    attachedAids.clear();
                    // A null detail keeps the list as it was.
                    if (detail != null) adapter.replaceAll(detail.posts);
                    Toast.makeText(this, "回复成功", Toast.LENGTH_SHORT).show();
                });
            } catch (Throwable throwable) {
                runOnUiThread(() -> {
                    sendReplyButton.setEnabled(true);
                    Toast.makeText(this, "回复失败：" + safeError(throwable), Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    // Uploads the picked image to the forum, then puts its tag on its own line in the reply box,
    // previewed from the picked Uri; the reply takes the attachment along when it is sent.
    private void uploadImage(Uri uri) {
        if (uri == null) return;
        String name = uri.getLastPathSegment();
        // Example: a last segment "photo.png" is used as is; one with no dot, such as "1234",
        // becomes image.jpg.
        String fileName = name != null && name.contains(".") ? name : "image.jpg";
        ioExecutor.execute(() -> {
            // The stream is closed by try-with-resources once the upload returns or fails.
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                if (in == null) throw new Exception("无法读取图片");
                String aid = apiClient.uploadImage(SITE_URL, tid, in, fileName);
                runOnUiThread(() -> {
                    // The id is kept for the next reply, and the tag, for example
                    // [attach]123[/attach], is shown with the picked Uri as its preview.
                    attachedAids.add(aid);
                    AttachImageEditHelper.insertAttachAtBottom(replyInput, "[attach]" + aid + "[/attach]", uri.toString());
                });
            } catch (Throwable throwable) {
                runOnUiThread(() -> Toast.makeText(this, "图片上传失败：" + safeError(throwable), Toast.LENGTH_SHORT).show());
            }
        });
    }

    private String safeError(Throwable throwable) {
        // getMessage can be null; null or empty gives the generic retry hint.
        String message = throwable == null ? "" : throwable.getMessage();
        return TextUtils.isEmpty(message) ? "请稍后重试" : message;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Queued requests are dropped and a running one interrupted.
        ioExecutor.shutdownNow();
    }

    /**
     * Holds its own copy of the posts; replaceAll treats a null list as empty.
     */
    private static class PostAdapter extends RecyclerView.Adapter<PostAdapter.Holder> {
        private final List<PostItem> posts = new ArrayList<>();

        void replaceAll(List<PostItem> items) {
            posts.clear();
            if (items != null) posts.addAll(items);
            // Every row is rebound, since the whole list may have changed.
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_post_native, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            PostItem post = posts.get(position);
            holder.authorText.setText(post.author);
            holder.timeText.setText(post.dateline);
            holder.messageText.setText(post.message);
            // ThreadAdapter's badge binding is reused so post authors look the same as in the
            // lists.
            ThreadAdapter.bindAuthorRoleBadge(holder.authorRoleBadge, post.authorRole);
            Glide.with(holder.avatar)
                    .load(post.avatarUrl)
                    .apply(new RequestOptions()
                            .circleCrop()
                            .placeholder(R.drawable.default_user_avatar)
                            .error(R.drawable.default_user_avatar))
                    .into(holder.avatar);
            // Holders are recycled, so the previous post's images are removed before this post's
            // are added.
            holder.imageBox.removeAllViews();
            for (String url : post.images) {
                ImageView image = new ImageView(holder.imageBox.getContext());
                image.setAdjustViewBounds(true);
                // Full width with the height following the image, as setAdjustViewBounds keeps its
                // aspect ratio.
                holder.imageBox.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                Glide.with(image).load(url).into(image);
            }
            // Hidden when the post has no images, so it takes no space.
            holder.imageBox.setVisibility(post.images.isEmpty() ? View.GONE : View.VISIBLE);
        }

        @Override
        public int getItemCount() {
            return posts.size();
        }

        /**
         * Looks up the row's views once so binding does not search for them again.
         */
        static class Holder extends RecyclerView.ViewHolder {
            final ImageView avatar;
            final TextView authorText;
            final TextView authorRoleBadge;
            final TextView timeText;
            final TextView messageText;
            final LinearLayout imageBox;

            Holder(View v) {
                super(v);
                avatar = v.findViewById(R.id.avatar);
                authorText = v.findViewById(R.id.authorText);
                authorRoleBadge = v.findViewById(R.id.authorRoleBadge);
                timeText = v.findViewById(R.id.timeText);
                messageText = v.findViewById(R.id.messageText);
                imageBox = v.findViewById(R.id.postImages);
            }
        }
    }
}
