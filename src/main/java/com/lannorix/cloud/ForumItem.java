/*
 * Holds one forum's id, name, thread count text and icon URL in final public fields, for the
 * adapters and click listeners.
 */
package com.lannorix.cloud;

public class ForumItem {
    public final String fid;
    public final String name;
    public final String threads;
    public final String iconUrl;

    public ForumItem(String fid, String name, String threads, String iconUrl) {
        this.fid = fid; this.name = name; this.threads = threads; this.iconUrl = iconUrl;
    }
}
