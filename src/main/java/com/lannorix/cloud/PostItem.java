/*
 * Holds one forum post's id, author details, time and text, plus a list of image addresses that
 * callers fill in after construction.
 */
package com.lannorix.cloud;

import java.util.ArrayList;
import java.util.List;

public class PostItem {
    public final String pid;
    public final String author;
    public final String authorId;
    public final String authorRole;
    public final String avatarUrl;
    public final String dateline;
    public final String message;
    /** The post's images: those in its text first, then its other image attachments. */
    public final List<String> images = new ArrayList<>();

    /**
     * Constructor without a role; the role is set to an empty string.
     */
    public PostItem(String pid, String author, String authorId, String avatarUrl, String dateline, String message) {
        this(pid, author, authorId, "", avatarUrl, dateline, message);
    }

    /**
     * A null role is stored as an empty string, so readers need no null check. The other fields
     * are stored as given, including nulls.
     */
    public PostItem(String pid, String author, String authorId, String authorRole, String avatarUrl, String dateline, String message) {
        this.pid = pid;
        this.author = author;
        this.authorId = authorId;
        this.authorRole = authorRole == null ? "" : authorRole;
        this.avatarUrl = avatarUrl;
        this.dateline = dateline;
        this.message = message;
    }
}
