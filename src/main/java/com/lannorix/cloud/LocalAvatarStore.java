package com.lannorix.cloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.File;

/** Avatar images kept on the device, one file per uid (or per name when the uid is unknown). */
final class LocalAvatarStore {
    private LocalAvatarStore() {}

    static Bitmap load(Context context, String uid, String name) {
        Bitmap bitmap = decode(file(context, "uid_", uid));
        return bitmap != null ? bitmap : decode(file(context, "name_", name));
    }

    private static File file(Context context, String prefix, String key) {
        if (TextUtils.isEmpty(key) || "0".equals(key.trim())) return null;
        return new File(new File(context.getFilesDir(), "avatars"), prefix + Integer.toHexString(key.trim().hashCode()) + ".png");
    }

    private static Bitmap decode(File file) {
        return file != null && file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }
}
