/*
 * Keeps downloaded images as files in the app cache directory under img_cache, one file per URL,
 * named by the URL's MD5 hex. load returns the cached bitmap or downloads one, loadFromDisk only
 * reads, and refresh always downloads into a .tmp file and swaps it in only when its bytes differ.
 * Each download is tried once without a referer and cookie, then once with them. Errors are caught
 * and returned as null or an unchanged result rather than thrown.
 */
package com.lannorix.cloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

public final class ImageDiskCache {
    /**
     * changed is true only when new bytes replaced the cache file; a null bitmap means no usable
     * image was fetched.
     */
    public static final class RefreshResult {
        public final Bitmap bitmap;
        public final boolean changed;
        private RefreshResult(Bitmap bitmap, boolean changed) {
            this.bitmap = bitmap;
            this.changed = changed;
        }
    }
    private ImageDiskCache() {}

    public static Bitmap load(Context context, String url, String userAgent) {
        return load(context, url, userAgent, null, null);
    }

    public static Bitmap load(Context context, String url, String userAgent, String referer, String cookie) {
        if (url == null || url.isEmpty()) return null;
        try {
            File dir = new File(context.getCacheDir(), "img_cache");
            // If the directory cannot be created, the method returns null without trying to
            // download.
            if (!dir.exists() && !dir.mkdirs()) return null;
            // Uses the same name that cacheFile builds, so loadFromDisk and refresh find this
            // file.
            File target = new File(dir, md5(url) + ".img");
            if (target.exists()) {
                Bitmap cached = BitmapFactory.decodeFile(target.getAbsolutePath());
                if (cached != null) return cached;
                // Deleting a file that will not decode lets the download below replace it.
                target.delete();
            }
            Bitmap downloaded = downloadToFile(url, target, userAgent, null, null)
                    ? BitmapFactory.decodeFile(target.getAbsolutePath())
                    : null;
            // Retry with referer and cookie when the plain request gives no image.
            if (downloaded == null) {
                target.delete();
                // When referer and cookie are both null or empty, downloadToFile sends no extra
                // headers, so this retry repeats the first request.
                downloaded = downloadToFile(url, target, userAgent, referer, cookie)
                        ? BitmapFactory.decodeFile(target.getAbsolutePath())
                        : null;
            }
            // Leaves no undecodable file behind to be found on the next call.
            if (downloaded == null) target.delete();
            return downloaded;
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static Bitmap loadFromDisk(Context context, String url) {
        if (context == null || url == null || url.isEmpty()) return null;
        try {
            File target = cacheFile(context, url);
            // A zero-length file counts as a miss, and nothing is downloaded here.
            if (!target.exists() || target.length() <= 0) return null;
            Bitmap cached = BitmapFactory.decodeFile(target.getAbsolutePath());
            if (cached != null) return cached;
            target.delete();
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static RefreshResult refresh(Context context, String url, String userAgent, String referer, String cookie) {
        if (context == null || url == null || url.isEmpty()) return new RefreshResult(null, false);
        try {
            File dir = new File(context.getCacheDir(), "img_cache");
            if (!dir.exists() && !dir.mkdirs()) return new RefreshResult(null, false);
            File target = cacheFile(context, url);
            File temp = new File(dir, md5(url) + ".tmp");
            // Removes any leftover temp file before downloading into it.
            temp.delete();
            Bitmap downloaded = downloadToFile(url, temp, userAgent, null, null)
                    ? BitmapFactory.decodeFile(temp.getAbsolutePath())
                    : null;
            if (downloaded == null) {
                temp.delete();
                downloaded = downloadToFile(url, temp, userAgent, referer, cookie)
                        ? BitmapFactory.decodeFile(temp.getAbsolutePath())
                        : null;
            }
            if (downloaded == null) {
                temp.delete();
                return new RefreshResult(null, false);
            }
            // For identical bytes, the existing file is kept and unchanged is reported, but the
            // decoded bitmap is still returned.
            if (target.exists() && sameFile(target, temp)) {
                temp.delete();
                return new RefreshResult(downloaded, false);
            }
            replaceFile(temp, target);
            return new RefreshResult(downloaded, true);
        } catch (Throwable ignored) {
            return new RefreshResult(null, false);
        }
    }

    /**
     * Only builds the path; unlike load and refresh, it does not create the directory.
     */
    private static File cacheFile(Context context, String url) {
        File dir = new File(context.getCacheDir(), "img_cache");
        return new File(dir, md5(url) + ".img");
    }

    private static boolean downloadToFile(String urlString, File target, String userAgent, String referer, String cookie) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlString).openConnection();
            // Connecting and reading each give up after 5 seconds.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setInstanceFollowRedirects(true);
            // Skips any HTTP response cache, so each call really fetches.
            conn.setUseCaches(false);
            conn.setRequestProperty("User-Agent", userAgent != null ? userAgent : "Mozilla/5.0");
            conn.setRequestProperty("Accept", "image/*,*/*;q=0.8");
            if (referer != null && !referer.isEmpty()) conn.setRequestProperty("Referer", referer);
            if (cookie != null && !cookie.isEmpty()) conn.setRequestProperty("Cookie", cookie);
            conn.connect();
            // Only 2xx status codes count as success; redirects were already followed above.
            if (conn.getResponseCode() < 200 || conn.getResponseCode() >= 300) return false;
            // Reject pages and API errors served instead of an image.
            String ct = conn.getContentType();
            if (ct != null) {
                String low = ct.toLowerCase();
                if (low.contains("text/html") || low.contains("application/json")) return false;
            }
            // Overwrites the target; if reading fails partway, the method returns false and the
            // callers delete the file.
            try (InputStream is = conn.getInputStream(); FileOutputStream fos = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = is.read(buffer)) != -1) fos.write(buffer, 0, len);
            }
            // An empty body counts as failure.
            return target.exists() && target.length() > 0;
        } catch (Throwable ignored) {
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Reports the files as equal only when their lengths match and every read returns the same
     * bytes in the same chunk sizes; any I/O error reports them as different.
     */
    private static boolean sameFile(File a, File b) {
        if (a == null || b == null || !a.exists() || !b.exists()) return false;
        if (a.length() != b.length()) return false;
        try (FileInputStream ia = new FileInputStream(a); FileInputStream ib = new FileInputStream(b)) {
            byte[] ba = new byte[8192];
            byte[] bb = new byte[8192];
            int ra;
            while ((ra = ia.read(ba)) != -1) {
                int rb = ib.read(bb);
                if (ra != rb) return false;
                for (int i = 0; i < ra; i++) {
                    if (ba[i] != bb[i]) return false;
                }
            }
            // The second file must also be at its end for the files to count as equal.
            return ib.read() == -1;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // Moves source over target, copying when rename fails; source is always removed.
    private static void replaceFile(File source, File target) {
        try {
            // With the target deleted first, a failed rename and a failed copy leave no cache
            // file, rather than the old one.
            target.delete();
            if (source.renameTo(target)) return;
            try (FileInputStream is = new FileInputStream(source);
                 FileOutputStream os = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = is.read(buffer)) != -1) os.write(buffer, 0, len);
            }
        } catch (Throwable ignored) {
        } finally {
            source.delete();
        }
    }

    /**
     * Produces 32 lowercase hex characters, two per digest byte. If hashing fails, it falls back
     * to the decimal hashCode, which can be negative.
     */
    private static String md5(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(input.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Throwable ignored) {
            return String.valueOf(input.hashCode());
        }
    }
}
