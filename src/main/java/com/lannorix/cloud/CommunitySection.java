/*
 * Holds one section's title and forum list; the list is stored by reference, not copied.
 */
package com.lannorix.cloud;

import java.util.List;

public class CommunitySection {
    public final List<ForumItem> forums;
    public final String title;

    public CommunitySection(String title, List<ForumItem> forums) {
        this.title = title;
        this.forums = forums;
    }
}
