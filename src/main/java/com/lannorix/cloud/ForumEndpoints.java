/*
 * Builds a forum site's URLs from int tables that decode turns into text on each call. Every URL
 * starts with site(), which the system property "lannorix.site" overrides when set. The other
 * methods append a decoded path and, for avatars and attachments, caller values, with null turned
 * into an empty string. The noCache avatar overload appends one more decoded part only when its
 * flag is true.
 */
package com.lannorix.cloud;

final class ForumEndpoints {
    /**
     * Base of the per-position key: position i uses KEY + i * 31, so position 1 uses 121.
     */
    private static final int KEY = 90;
    private static final int[] SITE = {50, 13, 108, 71, 37, 79, 59, 28, 37, 6, 103, 1, 63, 4, 121, 82, 61, 71, 107, 73};
    private static final int[] FORUM = {117, 31, 119, 69, 35, 24, 58, 67, 58, 1};
    private static final int[] APP_CONFIG = {117, 24, 104, 71, 9, 22, 123, 93, 52, 24, 119, 1, 36, 30, 99, 69};
    private static final int[] APP = {117, 24, 104, 71};
    private static final int[] AVATAR_PREFIX = {117, 12, 123, 104, 37, 16, 102, 69, 55, 3, 63, 78, 56, 12, 120, 74, 56, 71, 120, 79, 54, 90, 113, 74, 38, 92};
    private static final int[] SIZE = {124, 10, 113, 77, 51, 72};
    private static final int[] TS_ONE = {124, 13, 107, 10, 103};
    private static final int[] ATTACHMENT_PREFIX = {117, 31, 119, 69, 35, 24, 58, 67, 58, 1, 47, 66, 33, 9, 49, 74, 62, 29, 105, 68, 46, 8, 97, 77, 54, 71, 97, 118, 90, 96};

    private ForumEndpoints() {}

    /**
     * The property is read on every call, so a change applies to the next URL built.
     */
    static String site() { return System.getProperty("lannorix.site", decode(SITE)); }
    static String forum() { return site() + decode(FORUM); }
    static String appConfig() { return site() + decode(APP_CONFIG); }
    static String defaultAd() { return site() + decode(APP); }
    /**
     * uid and size are inserted exactly as given, with no URL encoding.
     */
    static String avatar(String uid, String size) { return site() + decode(AVATAR_PREFIX) + safe(uid) + decode(SIZE) + safe(size); }
    static String avatar(String uid, String size, boolean noCache) { return avatar(uid, size) + (noCache ? decode(TS_ONE) : ""); }
    static String attachment(String value) { return site() + decode(ATTACHMENT_PREFIX) + safe(value); }

    // XORs each value with a position-dependent key to recover the characters.
    private static String decode(int[] values) {
        StringBuilder b = new StringBuilder(values.length);
        // Masking with 0x7f keeps each resulting char within the 7-bit range 0 to 127.
        for (int i = 0; i < values.length; i++) b.append((char) ((values[i] ^ (KEY + i * 31)) & 0x7f));
        return b.toString();
    }

    private static String safe(String value) { return value == null ? "" : value; }
}
