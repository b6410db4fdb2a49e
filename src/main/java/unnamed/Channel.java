/*
 * A titled group of feeds kept in the order they were added; FeedStore saves and walks groups and
 * feeds in this order.
 */
package unnamed;

import java.util.Vector;

/**
 * A group of feeds.
 */
public final class Channel {
    public String title = null;
    public Vector articles = new Vector();

    public Channel(String title) {
        this.title = title;
    }

    public final int articleCount() {
        return articles.size();
    }

    public final Article articleAt(int index) {
        return (Article) articles.elementAt(index);
    }
}
