package unnamed;

/**
 * A story of a feed.
 */
public final class Story {
    public String title = "";
    /** The story's link. */
    public String url = "";
    public String description = "";
    public boolean read = false;
    /** The story's podcast, null when it has none. */
    public Enclosure enclosure = null;
    public String published = "";

    /**
     * The date as the feed gives it. The screens compare the result with "" by identity, so a
     * missing date is always the literal "".
     */
    public final String getPublished() {
        if ((published == null) || (published.length() == 0)) {
            return "";
        }
        return published;
    }

    /**
     * True when the story carries a podcast enclosure.
     */
    public final boolean hasEnclosure() {
        return enclosure != null;
    }
}
