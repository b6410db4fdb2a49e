package unnamed;

/**
 * A file that belongs to a feed or a story: its address (or stored path) and its MIME type.
 */
public final class Enclosure {
    public String url = null;
    public String type = null;

    public Enclosure(String url, String type) {
        this.url = url;
        this.type = type;
    }
}
