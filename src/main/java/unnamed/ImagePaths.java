package unnamed;

import java.util.Vector;

/**
 * Access to the channel vector, and the short names under which ContentFilter stores a feed's
 * files (a record store name has at most 32 characters).
 */
public final class ImagePaths {
    public static int channelCount(Vector channels) {
        return channels.size();
    }

    public static Channel channelAt(int index, Vector channels) {
        return (Channel) channels.elementAt(index);
    }

    /** The stored page of story index of feed id. */
    public static String storyPath(int id, int index) {
        return "p" + id + "_" + index;
    }

    /** Image number of the stored page of story index. */
    public static String imagePath(int id, int index, int number) {
        return "i" + id + "_" + index + "_" + number;
    }

    /** Image number of the description of story index. */
    public static String pathFor(int id, int index, int number) {
        return "e" + id + "_" + index + "_" + number;
    }

    /** The feed's own image. */
    public static String feedImagePath(int id) {
        return "f" + id;
    }

    /** The story's podcast, named by its address so that it stays with the story. */
    public static String podcastPath(int id, Story story) {
        return "c" + id + "_" + Integer.toHexString(story.enclosure.url.hashCode());
    }

    /** The feed's stories. */
    public static String storiesPath(int id) {
        return "s" + id;
    }

    /** The feed's document as last downloaded. */
    public static String downloadPath(int id) {
        return "d" + id;
    }
}
