/*
 * Keeps the groups in channels and flattens them through feeds() in group order, which sets both
 * the refresh order and the scope of hasUrl. refresh starts a worker thread on run, which asks
 * nextFeed for one feed at a time until none is wanted or stopping is set. refreshAll, stopping
 * and refreshing are shared between that thread and the command handlers, with refresh and
 * nextFeed synchronized on the store. Each loaded feed is stored at once: one record holds the
 * groups and feed settings, one record per feed its stories, and load reads them back in the exact
 * order they are written.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import nc.NewsCopier;

/**
 * The feeds in their groups: adding, storing (RMS) and refreshing them over HTTP in a background
 * thread.
 */
public final class FeedStore implements Runnable {
    /**
     * Name of the record holding nextId, the groups and each feed's settings; stories go in a
     * record of their own per feed.
     */
    private static final String PATH = "feeds";

    /** The groups (Channel), each holding its feeds. */
    public Vector channels = new Vector();
    /** The group shown in the channel list, -1 for all. */
    public int channelIndex = -1;
    /**
     * Set by refresh and cleared only by nextFeed when no feed is left, both under the store's
     * lock.
     */
    public boolean refreshing = false;
    /**
     * Widened by a refresh(true) that arrives while a refresh runs.
     */
    private boolean refreshAll = false;
    /**
     * Read only between feeds, by nextFeed, so the feed being loaded always finishes first.
     */
    private boolean stopping = false;
    /**
     * Saved and restored with the groups, so ids keep rising across runs.
     */
    private int nextId = 1;

    /**
     * Exact string match across every group, so two spellings of one address both count as new.
     */
    public final boolean hasUrl(String url) {
        Vector feeds = feeds();
        for (int i = 0; i < feeds.size(); i += 1) {
            if (((Article) feeds.elementAt(i)).url.equals(url)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The stored group of that title, else a new one that addFeedTo stores with its first feed.
     */
    public final Channel findChannel(String title) {
        // The first group whose title matches exactly wins.
        for (int i = 0; i < ImagePaths.channelCount(channels); i += 1) {
            Channel channel = ImagePaths.channelAt(i, channels);
            if (channel.title.equals(title)) {
                return channel;
            }
        }
        // The new group is not attached here; addFeedTo adds it to channels only when a feed goes
        // into it.
        return new Channel(title);
    }

    /**
     * Adds a feed to the first group.
     */
    public final void addFeed(String url, String title) {
        // With no groups yet, a group titled "Channels" is made to hold the feed.
        addFeedTo(channels.isEmpty() ? findChannel("Channels")
                : ImagePaths.channelAt(0, channels), url, title);
    }

    /**
     * Stores a new feed in group, to be loaded by the next refresh(false), and lists it.
     */
    public final void addFeedTo(Channel group, String url, String title) {
        // Marked changed so the next refresh(false) loads it; until then it has no stories.
        Article feed = new Article(nextId, title, url);
        nextId += 1;
        feed.changed = true;
        if (!channels.contains(group)) {
            channels.addElement(group);
        }
        group.articles.addElement(feed);
        // The list follows the groups' order, so a feed in an earlier group needs a new list.
        if (group == channels.lastElement()) {
            NewsCopier.listScreen.appendArticle(feed);
        } else {
            // The whole list is rebuilt, keeping the current row selected when it still exists.
            NewsCopier.updateRows(NewsCopier.listScreen.getSelectedIndex());
        }
        // Stored right away, together with the raised nextId.
        saveFeeds(false);
    }

    /**
     * The feed listed before (previous) or after the one on the item screen, or null.
     */
    public final Article getAdjacentChannel(boolean previous) {
        IndexHolder index = new IndexHolder();
        if (previous) {
            return ChannelListScreen.findPreviousArticle(NewsCopier.mainScreen.channel, false,
                    index);
        }
        return ChannelListScreen.findNextArticle(NewsCopier.mainScreen.channel, false, index);
    }

    /**
     * Loads every feed (all) or the changed ones in a background thread. A call during a refresh
     * joins it: changed feeds are picked up as they come.
     */
    public final synchronized void refresh(boolean all) {
        // Example: refresh(true) arriving while a refresh(false) runs sets refreshAll, so the
        // running thread goes on to every feed; with no refresh running, refreshAll is set from
        // all alone.
        refreshAll = refreshAll || all;
        if (refreshing) {
            return;
        }
        refreshAll = all;
        // A fresh run clears any earlier stop request before its thread starts.
        stopping = false;
        refreshing = true;
        // The screens are told once when the run starts and again when it ends.
        showCommands();
        new Thread(this).start();
    }

    /**
     * Ends the refresh after the feed being loaded.
     */
    public final void stopRefresh() {
        stopping = true;
    }

    public final void run() {
        // Feeds loaded in this run; with refreshAll set it keeps each feed from being loaded
        // twice.
        Vector done = new Vector();
        Article feed = nextFeed(done);
        while (feed != null) {
            loadFeed(feed);
            // Cleared even when the load failed, so the next refresh(false) skips the feed unless
            // it is marked again.
            feed.changed = false;
            // Both records are written after every feed, so what has loaded is kept if the run is
            // stopped or the program ends midway.
            saveFeeds(false);
            saveStories(feed);
            NewsCopier.updateRows(NewsCopier.listScreen.getSelectedIndex());
            if (NewsCopier.mainScreen.channel == feed) {
                // The selection is read before populate rebuilds the list, and restored only when
                // that row still exists.
                int selected = NewsCopier.mainScreen.getSelectedIndex();
                NewsCopier.mainScreen.populate();
                NewsCopier.mainScreen.refreshTitle();
                if ((selected >= 0) && (selected < NewsCopier.mainScreen.list.size())) {
                    NewsCopier.mainScreen.setSelectedIndex(selected);
                }
            }
            done.addElement(feed);
            feed = nextFeed(done);
        }
        // Reached once nextFeed has returned null and cleared refreshing.
        showCommands();
    }

    /**
     * True when the story's podcast is stored.
     */
    public final boolean isDownloadable(Article feed, Story story) {
        // Stored means a record exists at the podcast's path; a story with no enclosure is never
        // counted.
        return story.hasEnclosure() && ContentFilter.exists(ImagePaths.podcastPath(feed.id, story));
    }

    /**
     * Stores the groups and feeds, and with withStories every feed's stories.
     */
    public final synchronized void saveFeeds(boolean withStories) {
        // Layout: nextId, group count, then per group its title, feed count and each feed as
        // writeFeed writes it.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            output.writeInt(nextId);
            output.writeInt(channels.size());
            for (int i = 0; i < ImagePaths.channelCount(channels); i += 1) {
                Channel channel = ImagePaths.channelAt(i, channels);
                output.writeUTF(channel.title);
                output.writeInt(channel.articleCount());
                for (int j = 0; j < channel.articleCount(); j += 1) {
                    writeFeed(output, channel.articleAt(j));
                    // With withStories each feed's stories record is rewritten too, as exit asks
                    // for.
                    if (withStories) {
                        saveStories(channel.articleAt(j));
                    }
                }
            }
            ContentFilter.write(PATH, bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    /**
     * Reads the groups, feeds and stories stored by saveFeeds.
     */
    public final void load() {
        // Nothing stored leaves the store empty, with nextId at 1.
        DataInputStream input = ContentFilter.readData(PATH);
        if (input == null) {
            return;
        }
        try {
            nextId = input.readInt();
            // The stored counts drive the loops, so groups and feeds come back in the order they
            // were saved.
            for (int i = input.readInt(); i > 0; i -= 1) {
                Channel channel = new Channel(input.readUTF());
                for (int j = input.readInt(); j > 0; j -= 1) {
                    channel.articles.addElement(readFeed(input));
                }
                channels.addElement(channel);
            }
        } catch (IOException e) {
        }
    }

    private synchronized Article nextFeed(Vector done) {
        Vector feeds = feeds();
        // Example: feeds A, B and C with only B changed under refresh(false): B is returned, then
        // null; if C is marked changed while B loads, the next call returns C. stopping ends the
        // search at once.
        for (int i = 0; !stopping && (i < feeds.size()); i += 1) {
            Article feed = (Article) feeds.elementAt(i);
            if ((refreshAll || feed.changed) && !done.contains(feed)) {
                return feed;
            }
        }
        // Clearing the flag under the same lock as refresh means a later refresh starts a new
        // thread instead of joining one about to end.
        refreshing = false;
        return null;
    }

    private void showCommands() {
        NewsCopier.listScreen.refresh();
        NewsCopier.mainScreen.refreshCommands();
    }

    /**
     * Downloads and parses the feed, keeps the read flags of the stories it already had, then
     * stores what the feed's settings ask for. A failure keeps the old stories behind a label.
     */
    private void loadFeed(Article feed) {
        ImageDownloader downloader = new ImageDownloader();
        // The feed is first downloaded to a scratch path and parsed from there.
        String path = ImagePaths.downloadPath(feed.id);
        RssHandler handler = new RssHandler();
        OpmlImporter importer = new OpmlImporter();
        String user = feed.getUserName();
        String password = feed.getPassword();
        if (!downloader.download(feed.url, path, user, password)) {
            // A response code of 0 is reported as unreachable, any other as a failed load with its
            // HTTP code.
            fail(feed, (downloader.responseCode == 0)
                    ? "The Channel could not be reached."
                    : "The Channel could not be loaded (HTTP " + downloader.responseCode + ").");
            return;
        }
        // Short-circuits: parsing runs only on a loaded file, and the document counts only if an
        // rss element was seen.
        boolean parsed = importer.load(path) && importer.parse(handler) && handler.rss;
        // The scratch file is deleted whether or not it parsed.
        ContentFilter.removeCached(path);
        if (!parsed) {
            fail(feed, "The Channel is not a valid RSS feed.");
            return;
        }

        Vector stories = handler.stories;
        // Stories are matched by link: every new story with an old story's link takes that story's
        // read flag.
        for (int i = 0; i < feed.getItemCount(); i += 1) {
            Story old = feed.getItem(i);
            boolean kept = false;
            for (int j = 0; j < stories.size(); j += 1) {
                Story story = (Story) stories.elementAt(j);
                if (story.url.equals(old.url)) {
                    story.read = old.read;
                    kept = true;
                }
            }
            // Pages and images are stored by index and fetched anew; podcasts stay with a kept
            // story.
            feed.removeStoryFiles(i);
            if (!kept && old.hasEnclosure()) {
                ContentFilter.removeCached(ImagePaths.podcastPath(feed.id, old));
            }
        }
        // The new stories replace the old list whole, and a successful load clears any earlier
        // failure label.
        feed.items = stories;
        feed.hasLabel = false;
        feed.label = "";
        feed.lastUpdated = System.currentTimeMillis();
        // With the label gone, the recount sets status to 1 or 0 from the unread count.
        feed.refreshStories(false);

        String imagePath = ImagePaths.feedImagePath(feed.id);
        // Cleared first so a feed whose image is gone or fails to download ends with no image
        // path.
        feed.enclosure.url = null;
        if ((handler.imageUrl != null)
                && downloader.download(handler.imageUrl, imagePath, user, password)) {
            feed.enclosure.url = imagePath;
        }
        for (int i = 0; i < feed.getItemCount(); i += 1) {
            Story story = feed.getItem(i);
            String storyPath = ImagePaths.storyPath(feed.id, i);
            StringHolder page = new StringHolder();
            // The page is stored only for offline feeds, and its first image fetched only when the
            // page was stored and read back.
            if (feed.isOffline() && downloader.download(story.url, storyPath, user, password)
                    && ContentFilter.readText(storyPath, page)) {
                downloadFirstImage(downloader, page.value, story.url,
                        ImagePaths.imagePath(feed.id, i, 0), feed);
            }
            // Preloaded images come from the story's description, resolved against the feed's own
            // address.
            if (feed.preloadsImages()) {
                downloadFirstImage(downloader, TextUtil.clean(story.description, true, false),
                        feed.url, ImagePaths.pathFor(feed.id, i, 0), feed);
            }
            // Podcasts already stored, such as those of kept stories, are not fetched again.
            if (feed.isPodcast() && story.hasEnclosure() && !isDownloadable(feed, story)) {
                downloader.download(story.enclosure.url,
                        ImagePaths.podcastPath(feed.id, story), user, password);
            }
        }
    }

    private static void fail(Article feed, String reason) {
        // The old stories stay; with hasLabel set, the recount gives status 2 whatever the unread
        // count.
        feed.hasLabel = true;
        feed.label = reason;
        feed.refreshStories(false);
    }

    /**
     * Stores the first image of html; a relative source is taken from base's server or folder.
     */
    private static void downloadFirstImage(ImageDownloader downloader, String html, String base,
            String dst, Article feed) {
        Vector images = HtmlParser.extractImages(html);
        if (images.isEmpty()) {
            return;
        }
        // Only the first image is taken.
        String source = (String) images.elementAt(0);
        if (source.indexOf("://") == -1) {
            int server = base.indexOf('/', base.indexOf("://") + 3);
            server = (server == -1) ? base.length() : server;
            source = source.startsWith("/") ? base.substring(0, server) + source
                    : base.substring(0, Math.max(base.lastIndexOf('/'), server)) + "/" + source;
        }
        downloader.download(source, dst, feed.getUserName(), feed.getPassword());
    }

    /**
     * A new vector on each call, in group order; a feed in two groups appears twice.
     */
    private Vector feeds() {
        Vector feeds = new Vector();
        for (int i = 0; i < ImagePaths.channelCount(channels); i += 1) {
            Channel channel = ImagePaths.channelAt(i, channels);
            for (int j = 0; j < channel.articleCount(); j += 1) {
                feeds.addElement(channel.articleAt(j));
            }
        }
        return feeds;
    }

    /**
     * The field order is the stored format; readFeed must read the same fields in the same order.
     */
    private static void writeFeed(DataOutputStream output, Article feed) throws IOException {
        output.writeInt(feed.id);
        output.writeUTF(feed.title);
        output.writeUTF(feed.url);
        output.writeUTF(feed.getUserName());
        output.writeUTF(feed.getPassword());
        output.writeBoolean(feed.showsImages());
        output.writeBoolean(feed.preloadsImages());
        output.writeBoolean(feed.isOffline());
        output.writeBoolean(feed.isPodcast());
        output.writeLong(feed.lastUpdated);
        output.writeBoolean(feed.hasLabel);
        output.writeUTF(feed.label);
        output.writeBoolean(feed.changed);
        // A missing image is written as an empty string, which readFeed turns back into null.
        output.writeUTF((feed.enclosure.url == null) ? "" : feed.enclosure.url);
    }

    private static Article readFeed(DataInputStream input) throws IOException {
        // Java evaluates arguments left to right, so id, title and url are read in their stored
        // order.
        Article feed = new Article(input.readInt(), input.readUTF(), input.readUTF());
        feed.setUserName(input.readUTF());
        feed.setPassword(input.readUTF());
        feed.setShowImages(input.readBoolean());
        feed.setPreloadImages(input.readBoolean());
        feed.setOffline(input.readBoolean());
        feed.setPodcast(input.readBoolean());
        feed.lastUpdated = input.readLong();
        feed.hasLabel = input.readBoolean();
        feed.label = input.readUTF();
        feed.changed = input.readBoolean();
        String image = input.readUTF();
        feed.enclosure.url = (image.length() == 0) ? null : image;

        // Each feed's stories come from its own record, written by saveStories; a feed without one
        // starts with no stories.
        DataInputStream stories = ContentFilter.readData(ImagePaths.storiesPath(feed.id));
        if (stories != null) {
            for (int i = stories.readInt(); i > 0; i -= 1) {
                Story story = new Story();
                story.title = stories.readUTF();
                story.url = stories.readUTF();
                story.description = stories.readUTF();
                story.published = stories.readUTF();
                story.read = stories.readBoolean();
                // This flag says whether the enclosure's url and type follow.
                if (stories.readBoolean()) {
                    story.enclosure = new Enclosure(stories.readUTF(), stories.readUTF());
                }
                feed.items.addElement(story);
            }
        }
        return feed;
    }

    private static void saveStories(Article feed) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            // Layout: story count, then per story title, link, description, date, read flag,
            // enclosure flag and, when that is set, enclosure url and type.
            output.writeInt(feed.getItemCount());
            for (int i = 0; i < feed.getItemCount(); i += 1) {
                Story story = feed.getItem(i);
                output.writeUTF(story.title);
                output.writeUTF(story.url);
                output.writeUTF(story.description);
                output.writeUTF(story.published);
                output.writeBoolean(story.read);
                output.writeBoolean(story.hasEnclosure());
                if (story.hasEnclosure()) {
                    output.writeUTF(story.enclosure.url);
                    output.writeUTF(story.enclosure.type);
                }
            }
            ContentFilter.write(ImagePaths.storiesPath(feed.id), bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    /**
     * Reads an RSS 2.0 document: the channel's image and, for each item, its title, link,
     * description, pubDate and enclosure.
     */
    private static final class RssHandler extends DefaultHandler {
        /**
         * Set when an rss element is seen; loadFeed rejects documents without it.
         */
        boolean rss = false;
        String imageUrl = null;
        Vector stories = new Vector();
        /**
         * The item being read, null outside any item, so channel-level title and link are not
         * stored.
         */
        private Story story = null;
        private boolean inImage = false;
        private StringBuffer text = new StringBuffer();

        public void startElement(String uri, String localName, String qName,
                Attributes attributes) {
            // Each start tag empties the buffer, so an element's value is only the text after its
            // last child tag.
            text.setLength(0);
            if (qName.equals("rss")) {
                rss = true;
            } else if (qName.equals("item")) {
                story = new Story();
            } else if (qName.equals("image") && (story == null)) {
                inImage = true;
            } else if (qName.equals("enclosure") && (story != null)
                    && (attributes.getValue("url") != null)) {
                String type = attributes.getValue("type");
                story.enclosure = new Enclosure(attributes.getValue("url"),
                        (type == null) ? "" : type);
            }
        }

        public void characters(char[] ch, int start, int length) {
            text.append(ch, start, length);
        }

        public void endElement(String uri, String localName, String qName) {
            String value = text.toString().trim();
            text.setLength(0);
            if (qName.equals("item")) {
                // Items are collected in document order.
                stories.addElement(story);
                story = null;
            } else if (qName.equals("image")) {
                inImage = false;
            } else if (story != null) {
                if (qName.equals("title")) {
                    story.title = value;
                } else if (qName.equals("link")) {
                    story.url = value;
                } else if (qName.equals("description")) {
                    story.description = value;
                } else if (qName.equals("pubDate")) {
                    story.published = value;
                }
            } else if (inImage && qName.equals("url")) {
                imageUrl = value;
            }
        }
    }
}
