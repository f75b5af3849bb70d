/*
 * Shows small inline image previews for [attach] or [attachimg] tags holding a numeric id inside
 * an EditText, and only edits text and spans. install attaches a TextWatcher so that each edit
 * calls render, which removes every preview span and lays a fixed-size placeholder ImageSpan over
 * each tag, then queues a background load for each tag. A load first tries a source registered for
 * that id in a shared static map, filled by insertAttachAtBottom and registerRemoteImages, and
 * otherwise fetches the attachment URL through ImageDiskCache. The scaled bitmap is swapped in on
 * the UI thread only if the same tag text still sits at the same offsets. A per-editor flag, held
 * weakly, switches previews off and on.
 */
package com.lannorix.cloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.widget.EditText;

import java.io.InputStream;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 附件图片在编辑器内显示小版预览，不执行上传逻辑。
 */
final class AttachImageEditHelper {
    private static final String KEY_COOKIE = "cookie";
    private static final String PREFS_NAME = "dz34_login";
    /**
     * Case-insensitive and dot-all; group 2 is the id. The opening and closing tag names need not
     * match, and whitespace is allowed after the closing slash.
     */
    private static final Pattern ATTACH_PATTERN = Pattern.compile("(?is)\\[(attachimg|attach)\\]([0-9]+)\\[/\\s*(attachimg|attach)\\]");
    /**
     * Box limits in dp, converted to pixels per editor before use.
     */
    private static final int MAX_PREVIEW_W = 150;
    private static final int MAX_PREVIEW_H = 96;
    /**
     * Two worker threads shared by every editor, so at most two images load at once.
     */
    private static final ExecutorService IMAGE_EXECUTOR = Executors.newFixedThreadPool(2);
    /**
     * Maps an id to a content Uri string or an http(s) URL. It is static, so entries outlive a
     * single editor, and concurrent because worker threads read it.
     */
    private static final Map<String, String> LOCAL_ATTACH_IMAGES = new ConcurrentHashMap<>();
    /**
     * Weak keys let editors be collected; every access is synchronized because WeakHashMap is not
     * thread-safe.
     */
    private static final Map<EditText, Boolean> PREVIEW_ENABLED = new WeakHashMap<>();

    private AttachImageEditHelper() {}

    /**
     * Each call adds another watcher, so installing twice renders twice per edit. The posted
     * render covers text that was already there before install.
     */
    static void install(final EditText editText) {
        if (editText == null) return;
        editText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { render(editText); }
        });
        editText.post(() -> render(editText));
    }

    static void setPreviewEnabled(EditText editText, boolean enabled) {
        if (editText == null) return;
        synchronized (PREVIEW_ENABLED) { PREVIEW_ENABLED.put(editText, enabled); }
        render(editText);
    }

    /**
     * Every call rebuilds all spans and starts a new load for every tag, even tags already showing
     * an image. Each load gets the matched text and its offsets so the result can be checked
     * later. With previews off, only the clearing is done.
     */
    static void render(EditText editText) {
        if (editText == null || !(editText.getText() instanceof Editable)) return;
        Editable editable = editText.getText();
        if (!isPreviewEnabled(editText)) {
            clearAttachSpans(editable);
            editText.invalidate();
            return;
        }
        clearAttachSpans(editable);
        Matcher matcher = ATTACH_PATTERN.matcher(editable.toString());
        while (matcher.find()) {
            String aid = matcher.group(2);
            Drawable placeholder = new ColorDrawable(0xFFE8E1D6);
            int previewW = dp(editText, MAX_PREVIEW_W);
            int previewH = dp(editText, MAX_PREVIEW_H);
            placeholder.setBounds(0, 0, previewW, previewH);
            editable.setSpan(new AttachSpan(placeholder, aid), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            loadImage(editText, aid, matcher.group(0), matcher.start(), matcher.end(), previewW, previewH);
        }
    }

    /**
     * A missing entry counts as enabled, so previews are on unless turned off.
     */
    private static boolean isPreviewEnabled(EditText editText) {
        synchronized (PREVIEW_ENABLED) {
            Boolean value = PREVIEW_ENABLED.get(editText);
            return value == null || value;
        }
    }

    private static void clearAttachSpans(Editable editable) {
        AttachSpan[] spans = editable.getSpans(0, editable.length(), AttachSpan.class);
        for (AttachSpan span : spans) editable.removeSpan(span);
    }

    /**
     * Appends the tag on its own line. For example, "abc" becomes "abc\n[attach]12[/attach]\n",
     * while empty text becomes "[attach]12[/attach]\n". The local Uri is stored under the parsed
     * id, so the preview decodes the picked file instead of downloading it.
     */
    static void insertAttachAtBottom(EditText editText, String bbcode, String localUri) {
        if (editText == null || TextUtils.isEmpty(bbcode)) return;
        // 记录本地原图 URI，预览时优先读取。
        String aid = aidFromBbcode(bbcode);
        if (!TextUtils.isEmpty(aid) && !TextUtils.isEmpty(localUri)) LOCAL_ATTACH_IMAGES.put(aid, localUri);
        Editable editable = editText.getText();
        int insertAt = editable.length();
        CharSequence suffix = (insertAt > 0 && editable.charAt(insertAt - 1) != '\n') ? "\n" + bbcode + "\n" : bbcode + "\n";
        editable.insert(insertAt, suffix);
        editText.setSelection(editable.length());
        render(editText);
    }


    /**
     * Keys and values are trimmed; entries with an empty key or value are skipped, and a later
     * value for the same id replaces an earlier one.
     */
    static void registerRemoteImages(Map<String, String> images) {
        if (images == null || images.isEmpty()) return;
        for (Map.Entry<String, String> item : images.entrySet()) {
            String aid = item == null ? "" : item.getKey();
            String url = item == null ? "" : item.getValue();
            if (!TextUtils.isEmpty(aid) && !TextUtils.isEmpty(url)) LOCAL_ATTACH_IMAGES.put(aid.trim(), url.trim());
        }
    }


    /**
     * Looks first for the first exact occurrence of bbcode, then for the first tag whose id
     * matches, where the id comes from aid or else from bbcode. If nothing is found, only the
     * stored source for that id is dropped.
     */
    static void removeAttach(EditText editText, String bbcode, String aid) {
        if (editText == null || !(editText.getText() instanceof Editable)) return;
        Editable editable = editText.getText();
        String targetAid = !TextUtils.isEmpty(aid) ? aid.trim() : aidFromBbcode(bbcode);
        String raw = editable.toString();
        int start = -1;
        int end = -1;
        if (!TextUtils.isEmpty(bbcode)) {
            int index = raw.indexOf(bbcode);
            if (index >= 0) {
                start = index;
                end = index + bbcode.length();
            }
        }
        if ((start < 0 || end <= start) && !TextUtils.isEmpty(targetAid)) {
            Matcher matcher = ATTACH_PATTERN.matcher(raw);
            while (matcher.find()) {
                if (TextUtils.equals(targetAid, matcher.group(2))) {
                    start = matcher.start();
                    end = matcher.end();
                    break;
                }
            }
        }
        if (start < 0 || end <= start) {
            if (!TextUtils.isEmpty(targetAid)) LOCAL_ATTACH_IMAGES.remove(targetAid);
            return;
        }
        // Removes one adjacent newline, preferring the one before the tag:
        // "a\n[attach]5[/attach]\nb" becomes "a\nb".
        if (start > 0 && raw.charAt(start - 1) == '\n') start -= 1;
        else if (end < raw.length() && raw.charAt(end) == '\n') end += 1;
        editable.delete(start, end);
        if (!TextUtils.isEmpty(targetAid)) LOCAL_ATTACH_IMAGES.remove(targetAid);
        render(editText);
    }

    /**
     * Returns "" for null or tagless input, which callers treat as no id.
     */
    private static String aidFromBbcode(String bbcode) {
        Matcher matcher = ATTACH_PATTERN.matcher(bbcode == null ? "" : bbcode);
        return matcher.find() ? matcher.group(2) : "";
    }

    /**
     * A null bitmap from both sources leaves the placeholder in place. The finished drawable is
     * posted back, because spans must change on the UI thread.
     */
    private static void loadImage(EditText editText, String aid, String originalSegment, int start, int end, int maxW, int maxH) {
        String url = ForumEndpoints.attachment(aid);
        IMAGE_EXECUTOR.execute(() -> {
            Bitmap bitmap = loadLocalBitmap(editText, aid);
            if (bitmap == null) {
                String cookie = readCookie(editText.getContext());
                bitmap = ImageDiskCache.load(editText.getContext(), url, "Mozilla/5.0 DZ34Native/1.3", ForumEndpoints.site() + "/forum.php", cookie);
            }
            if (bitmap == null) return;
            Bitmap small = scaleToBox(bitmap, maxW, maxH);
            Drawable drawable = new BitmapDrawable(editText.getResources(), small);
            drawable.setBounds(0, 0, small.getWidth(), small.getHeight());
            editText.post(() -> replaceSpanIfTextStillMatches(editText, aid, originalSegment, start, end, drawable));
        });
    }

    /**
     * A null context or any failure reading preferences gives "", so the request goes out without
     * a cookie value.
     */
    private static String readCookie(Context context) {
        try {
            if (context == null) return "";
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_COOKIE, "");
        } catch (Throwable ignored) {
            return "";
        }
    }


    /**
     * 编辑器附件预览优先读本地 Uri；远程 URL 经 ImageDiskCache 加载。
     */
    private static Bitmap loadLocalBitmap(EditText editText, String aid) {
        // Values starting with http or https go through ImageDiskCache, just like remote loads.
        // Anything else is parsed as a Uri and read through the ContentResolver, and any exception
        // gives null, so the caller falls back to the attachment URL.
        String source = LOCAL_ATTACH_IMAGES.get(aid);
        if (TextUtils.isEmpty(source)) return null;
        if (source.startsWith("http://") || source.startsWith("https://")) {
            return ImageDiskCache.load(editText.getContext(), source, "Mozilla/5.0 DZ34Native/1.3", ForumEndpoints.site() + "/forum.php", readCookie(editText.getContext()));
        }
        try (InputStream stream = editText.getContext().getContentResolver().openInputStream(Uri.parse(source))) {
            return stream == null ? null : BitmapFactory.decodeStream(stream);
        } catch (Throwable ignored) {
            return null;
        }
    }
    private static void replaceSpanIfTextStillMatches(EditText editText, String aid, String originalSegment, int oldStart, int oldEnd, Drawable drawable) {
        // A load that ends after preview was turned off shows nothing.
        if (!isPreviewEnabled(editText)) return;
        Editable editable = editText.getText();
        // Offsets past the current end, which happens when the text got shorter, drop the result
        // without re-rendering.
        if (oldStart < 0 || oldEnd > editable.length() || oldStart >= oldEnd) return;
        CharSequence now = editable.subSequence(oldStart, oldEnd);
        if (!TextUtils.equals(now.toString(), originalSegment)) {
            // 旧范围的文本已变化时不盲替换，而是重新渲染全部附件。
            render(editText);
            return;
        }
        // Only this helper's spans in the exact range are replaced, so the placeholder gives way
        // to the image without touching other spans.
        AttachSpan[] oldSpans = editable.getSpans(oldStart, oldEnd, AttachSpan.class);
        for (AttachSpan span : oldSpans) editable.removeSpan(span);
        editable.setSpan(new AttachSpan(drawable, aid), oldStart, oldEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        editText.invalidate();
    }

    private static Bitmap scaleToBox(Bitmap source, int maxW, int maxH) {
        if (source == null) return null;
        // The source is fitted to the box by the tighter ratio. For example, 600x400 into 300x192
        // gives min(0.5, 0.48) = 0.48, so 288x192; 3000x3000 gives 0.064, which is raised to 0.1,
        // so 300x300.
        float scale = Math.min((float) maxW / source.getWidth(), (float) maxH / source.getHeight());
        // 只缩小不放大，且缩放比例不低于 0.1。
        scale = Math.max(0.10f, Math.min(1.0f, scale));
        int targetW = Math.max(1, Math.round(source.getWidth() * scale));
        int targetH = Math.max(1, Math.round(source.getHeight() * scale));
        return Bitmap.createScaledBitmap(source, targetW, targetH, true);
    }

    /**
     * Truncates toward zero instead of rounding.
     */
    private static int dp(EditText editText, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, editText.getResources().getDisplayMetrics());
    }

    /**
     * A type of its own lets getSpans find and remove only the preview spans, leaving other
     * ImageSpans in the text alone; a null aid is stored as "".
     */
    private static class AttachSpan extends ImageSpan {
        final String aid;
        AttachSpan(Drawable drawable, String aid) {
            super(drawable, ImageSpan.ALIGN_BOTTOM);
            this.aid = aid == null ? "" : aid;
        }
    }
}
