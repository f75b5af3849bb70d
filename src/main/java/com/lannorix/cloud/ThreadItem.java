/*
 * Holds the display fields of one thread row as public final values that are set once by the
 * constructors. The two shorter constructors both delegate to the full one. One fills auditing
 * with false, and the other passes a null image list. The full constructor turns a null image list
 * into an empty one, so imageUrls is never null. isPendingImageUrl tells when imageUrl is the
 * placeholder rather than a real address.
 */
package com.lannorix.cloud;

import java.util.ArrayList;
import java.util.List;

/**
 * One thread row. imageUrl may be the pending placeholder (see isPendingImageUrl) while the row is
 * known to have an image whose address is not known yet.
 */
public class ThreadItem {
    /**
     * Matched by prefix in isPendingImageUrl, so this text followed by anything else also counts
     * as pending.
     */
    static final String PENDING_IMAGE_URL = "pending://thread-image";

    public final String tid;
    public final String subject;
    public final String summary;
    public final String imageUrl;
    /**
     * Never null after construction. A non-null list passed in is stored as given, not copied, so
     * later changes to it show here.
     */
    public final List<String> imageUrls;
    public final String author;
    public final String authorId;
    public final String authorRole;
    public final String avatarUrl;
    /**
     * Counts are held as text; nothing in this class parses or checks them.
     */
    public final String replies;
    public final String views;
    public final String likes;
    public final String dateline;
    public final String favoriteId;
    public final boolean auditing;

    public ThreadItem(String tid, String subject, String summary, String imageUrl, List<String> imageUrls,
                      String author, String authorId, String authorRole, String avatarUrl,
                      String replies, String views, String likes, String dateline, String favoriteId,
                      boolean auditing) {
        this.tid = tid;
        this.subject = subject;
        this.summary = summary;
        this.imageUrl = imageUrl;
        this.imageUrls = imageUrls == null ? new ArrayList<>() : imageUrls;
        this.author = author;
        this.authorId = authorId;
        this.authorRole = authorRole;
        this.avatarUrl = avatarUrl;
        this.replies = replies;
        this.views = views;
        this.likes = likes;
        this.dateline = dateline;
        this.favoriteId = favoriteId;
        this.auditing = auditing;
    }

    /**
     * Same as the full constructor with auditing set to false.
     */
    public ThreadItem(String tid, String subject, String summary, String imageUrl, List<String> imageUrls,
                      String author, String authorId, String authorRole, String avatarUrl,
                      String replies, String views, String likes, String dateline, String favoriteId) {
        this(tid, subject, summary, imageUrl, imageUrls, author, authorId, authorRole, avatarUrl,
                replies, views, likes, dateline, favoriteId, false);
    }

    /**
     * Passes a null image list, which the full constructor replaces with a new empty list.
     */
    public ThreadItem(String tid, String subject, String summary, String imageUrl,
                      String author, String authorId, String authorRole, String avatarUrl,
                      String replies, String views, String likes, String dateline, String favoriteId,
                      boolean auditing) {
        this(tid, subject, summary, imageUrl, null, author, authorId, authorRole, avatarUrl,
                replies, views, likes, dateline, favoriteId, auditing);
    }

    /**
     * Returns false for null. It returns true for the placeholder itself or any string that begins
     * with it, for example the placeholder with "#2" appended.
     */
    public static boolean isPendingImageUrl(String url) {
        return url != null && url.startsWith(PENDING_IMAGE_URL);
    }
}
