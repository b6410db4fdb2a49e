package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * A feed: its address and settings, its stories and their counts.
 */
public final class Article {
    /** Unique and kept for the feed's life; it names the feed's stored files. */
    public int id = 0;
    public String title = null;
    public String url = null;
    public int unreadCount = 0;
    /** 0 all stories read, 1 unread stories, 2 loading failed. */
    public int status = 0;
    /** When set, label is shown instead of the stories. */
    public boolean hasLabel = false;
    public String label = "";
    /** To be loaded by the next FeedStore.refresh(false). */
    public boolean changed = false;
    /** The feed's own image: url is its stored path, null when the feed has none. */
    public Enclosure enclosure = new Enclosure(null, null);
    public Vector items = new Vector();
    /** The time of the last successful load, 0 for never. */
    public long lastUpdated = 0;
    private String userName = "";
    private String password = "";
    private boolean showImages = false;
    private boolean preloadImages = false;
    private boolean offline = false;
    private boolean podcast = false;

    public Article(int id, String title, String url) {
        this.id = id;
        this.title = title;
        this.url = url;
    }

    public final int getItemCount() {
        return items.size();
    }

    public final Story getItem(int index) {
        return (Story) items.elementAt(index);
    }

    /**
     * Counts the stories. Every story is listed, so all and listed stories count the same.
     */
    public final int countItems(boolean all) {
        return items.size();
    }

    /**
     * Sets the unread count; the status follows it unless loading failed.
     */
    public final void applyStoryCount(int count) {
        unreadCount = count;
        if (hasLabel) {
            status = 2;
        } else {
            status = (count > 0) ? 1 : 0;
        }
    }

    /**
     * Recounts the unread stories. With clearCache the files stored for the stories go too.
     */
    public final void refreshStories(boolean clearCache) {
        int unread = 0;
        for (int i = 0; i < items.size(); i += 1) {
            Story story = getItem(i);
            if (!story.read) {
                unread += 1;
            }
            if (clearCache) {
                removeStoryFiles(i);
                if (story.hasEnclosure()) {
                    ContentFilter.removeCached(ImagePaths.podcastPath(id, story));
                }
            }
        }
        applyStoryCount(unread);
    }

    /**
     * Removes the page and images stored for the story at index.
     */
    final void removeStoryFiles(int index) {
        ContentFilter.removeCached(ImagePaths.storyPath(id, index));
        ContentFilter.removeCached(ImagePaths.imagePath(id, index, 0));
        ContentFilter.removeCached(ImagePaths.pathFor(id, index, 0));
    }

    public final String getLastUpdatedText() {
        if (lastUpdated == 0) {
            return "Never";
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(lastUpdated));
        StringBuffer text = new StringBuffer();
        text.append(calendar.get(Calendar.YEAR)).append('-');
        appendTwoDigits(text, calendar.get(Calendar.MONTH) + 1).append('-');
        appendTwoDigits(text, calendar.get(Calendar.DAY_OF_MONTH)).append(' ');
        appendTwoDigits(text, calendar.get(Calendar.HOUR_OF_DAY)).append(':');
        appendTwoDigits(text, calendar.get(Calendar.MINUTE));
        return text.toString();
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getUserName() {
        return userName;
    }

    public final void setUserName(String userName) {
        this.userName = (userName == null) ? "" : userName;
    }

    public final String getPassword() {
        return password;
    }

    public final void setPassword(String password) {
        this.password = (password == null) ? "" : password;
    }

    public final boolean showsImages() {
        return showImages;
    }

    public final void setShowImages(boolean showImages) {
        this.showImages = showImages;
    }

    public final boolean preloadsImages() {
        return preloadImages;
    }

    public final void setPreloadImages(boolean preloadImages) {
        this.preloadImages = preloadImages;
    }

    public final boolean isOffline() {
        return offline;
    }

    public final void setOffline(boolean offline) {
        this.offline = offline;
    }

    public final boolean isPodcast() {
        return podcast;
    }

    public final void setPodcast(boolean podcast) {
        this.podcast = podcast;
    }

    private static StringBuffer appendTwoDigits(StringBuffer text, int value) {
        if (value < 10) {
            text.append('0');
        }
        return text.append(value);
    }
}
