package com.lannorix.cloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Avatar images kept on the device, one file per uid (or per name when the uid is unknown). */
final class LocalAvatarStore {
    private LocalAvatarStore() {}

    static Bitmap load(Context context, String uid, String name) {
        Bitmap bitmap = decode(file(context, "uid_", uid));
        return bitmap != null ? bitmap : decode(file(context, "name_", name));
    }

    /** Shows the account's avatar kept on the device, else the one at url, round. */
    static void show(ImageView view, String uid, String name, String url) {
        Bitmap local = load(view.getContext(), uid, name);
        Glide.with(view)
                .load(local != null ? local : url)
                .apply(new RequestOptions()
                        .circleCrop()
                        .placeholder(R.drawable.default_user_avatar)
                        .error(R.drawable.default_user_avatar))
                .into(view);
    }

    /** Keeps the picked image under the uid (under the name when the uid is unknown), where load finds it. */
    static void save(Context context, String uid, String name, Uri image) throws IOException {
        File target = file(context, "uid_", uid);
        copy(context, image, target != null ? target : file(context, "name_", name));
    }

    static void copy(Context context, Uri source, File target) throws IOException {
        target.getParentFile().mkdirs();
        try (InputStream in = context.getContentResolver().openInputStream(source);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) out.write(buffer, 0, len);
        }
    }

    private static File file(Context context, String prefix, String key) {
        if (TextUtils.isEmpty(key) || "0".equals(key.trim())) return null;
        return new File(new File(context.getFilesDir(), "avatars"), prefix + Integer.toHexString(key.trim().hashCode()) + ".png");
    }

    private static Bitmap decode(File file) {
        return file != null && file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }
}
