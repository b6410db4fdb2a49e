/*
 * Drives the emulated phone against a local feed server to check story screens, thumbnails,
 * embedded and preloaded images, and stored pages read offline, and also calls the HTML and image
 * helpers directly. Each test begins at the feed list, and most build their feed through news(),
 * which sets the image and offline flags, refreshes, clears the server's request log and opens the
 * headlines. A test then reads the current screen through Phone.text(), Phone.labels() and
 * image().
 */
package nc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;

import feedserver.FeedServer;
import unnamed.Article;
import unnamed.ContentFilter;
import unnamed.FormatUtil;
import unnamed.HtmlParser;
import unnamed.ImagePaths;
import unnamed.StringHolder;
import unnamed.TextUtil;

/** Reading stories, their images and their stored pages. */
public class StoryTest {
    /**
     * One server serves the whole class, and its static request log is shared by every test, so
     * news() clears that log before a test inspects it.
     */
    private static final FeedServer server = Phone.server();

    @Before
    public void startPhone() {
        Phone.startToList();
    }

    /** Adds the sample news feed with these settings, loads it and shows its headlines. */
    private static Article news(boolean images, boolean preload, boolean offline) {
        Phone.addFeed("News", server.url("news.xml"));
        // Waits for the first load so that feeds().get(0) exists before its settings are changed.
        Phone.waitForRefresh();
        Article feed = Phone.feeds().get(0);
        feed.setShowImages(images);
        feed.setPreloadImages(preload);
        feed.setOffline(offline);
        // A second refresh runs with the new settings; with preloading on, this is when the images
        // get stored.
        Phone.fire("Refresh All");
        Phone.waitForRefresh();
        // Clearing here lets a test tell whether opening a story fetched an image.
        FeedServer.requests.clear();
        Phone.select(0);
        return feed;
    }

    /**
     * Casts the screen to a Form and the item to an ImageItem, so it throws if either is something
     * else; the tests read index 0 as the thumbnail, 4 as a story's image and 2 as a stored page's
     * image.
     */
    private static Image image(int index) {
        return ((ImageItem) ((Form) Phone.current()).get(index)).getImage();
    }

    @Test
    public void aStoryShowsItsTextMarksItReadAndMovesThroughTheFeed() {
        Article feed = news(false, false, false);
        Phone.select(0);
        assertEquals("News (1/3)", Phone.current().getTitle());
        assertNotNull(image(0));
        String text = Phone.text();
        // The assertions read Phone.text() as the screen's texts joined by "|", checking the
        // first, a middle and the last one.
        assertTrue(text, text.startsWith("Markets rally & bonds hold|"));
        assertTrue(text, text.contains("|Stocks rose & bonds held steady.|"));
        assertTrue(text, text.endsWith("|Published: Thu, 17 Dec 2026 09:30:00 GMT|"));
        assertTrue(feed.getItem(0).read);
        assertEquals(2, feed.unreadCount);
        // The story title gives its position (1 of 3), while the list title now counts unread
        // stories: 2 of 3 after reading one.
        assertEquals(Font.STYLE_PLAIN, NewsCopier.mainScreen.list.getFont(0).getStyle());
        assertEquals("News (2/3)", NewsCopier.mainScreen.list.getTitle());
        assertTrue(Phone.labels().contains("Next"));
        assertFalse(Phone.labels().contains("Previous"));

        Phone.fire("Next");
        assertEquals("News (2/3)", Phone.current().getTitle());
        assertEquals(1, NewsCopier.mainScreen.getSelectedIndex());
        // Only the first story in this sample carries a publish date.
        assertFalse(Phone.text().contains("Published"));
        Phone.fire("Next");
        assertFalse(Phone.labels().contains("Next"));
        Phone.fire("Previous");
        assertEquals(1, NewsCopier.mainScreen.getSelectedIndex());

        Phone.fire("Read Online");
        // The browser opens asynchronously, so the test polls until the page address appears.
        Phone.waitUntil(() -> Phone.browsed.contains(server.url("story2.html")));
        Phone.fire("Back");
        // All three stories have now been viewed, so 0 of 3 remain unread.
        assertEquals("News (0/3)", Phone.current().getTitle());
        Phone.fire("Back");
        assertEquals(Font.STYLE_PLAIN, ((List) Phone.current()).getFont(0).getStyle());
    }

    @Test
    public void aFeedWithoutImageShowsThePlaceholderThumbnail() {
        Phone.addFeed("Tech", server.url("tech.xml"));
        Phone.waitForRefresh();
        Phone.select(0);
        Phone.select(0);
        // The Tech feed has no image, yet the thumbnail item still holds a picture.
        assertNotNull(image(0));
    }

    @Test
    public void embeddedImagesAreDownloadedOnShowAndScaledToTheScreen() {
        Article feed = news(true, false, false);
        Phone.select(0);
        assertTrue(FeedServer.requests.contains("/image.png"));
        Image image = image(4);
        // The server's 320 x 160 picture must shrink to at most the screen width minus 10 and keep
        // its 2:1 aspect.
        assertTrue(image.getWidth() <= Phone.current().getWidth() - 10);
        assertEquals(image.getWidth() / 2, image.getHeight());
        // An image downloaded on show is not written to the store at path (feed, story 0, image
        // 0).
        assertFalse(ContentFilter.exists(ImagePaths.pathFor(feed.id, 0, 0)));

        // The setting applies to the next story shown, without a refresh, so item 4 holds no
        // image.
        feed.setShowImages(false);
        Phone.fire("Next");
        assertNull(image(4));
    }

    @Test
    public void preloadedImagesAreStoredAtRefreshAndShownFromTheStore() {
        Article feed = news(true, true, false);
        assertTrue(ContentFilter.exists(ImagePaths.pathFor(feed.id, 0, 0)));
        Phone.select(0);
        // No request reaches the server, because the picture comes from the store.
        assertFalse(FeedServer.requests.contains("/image.png"));
        assertNotNull(image(4));

        // A stored file that is no image shows no picture, and the story still shows.
        ContentFilter.write(ImagePaths.pathFor(feed.id, 2, 0), new byte[] { 1 });
        Phone.fire("Next");
        Phone.fire("Next");
        // The title proves the third story still opened despite its broken stored image.
        assertEquals("News (3/3)", Phone.current().getTitle());
        assertNull(image(4));
    }

    @Test
    public void storedPagesAreReadOffline() {
        Article feed = news(false, true, true);
        // Images are off during the refresh and switched on only for reading.
        feed.setShowImages(true);
        Phone.select(0);
        Phone.fire("Read Offline");
        assertEquals("Markets Rally Today", Phone.current().getTitle());
        String text = Phone.text();
        assertTrue(text, text.startsWith("Stocks rise & bonds hold|"));
        assertTrue(text, text.contains("Shares rose in early trading.\n\nAnalysts expect calm"));
        // Script and tracking content of the stored page must not reach the screen.
        assertFalse(text, text.contains("tracking"));
        assertNotNull(image(2));

        Phone.fire("Next");
        assertEquals("Storm Warning", Phone.current().getTitle());
        assertNull(image(2));
        Phone.fire("Next");
        // The page has no image: the description's stored image stands in.
        assertNotNull(image(2));
        assertFalse(Phone.labels().contains("Next"));
        Phone.fire("Read Online");
        Phone.waitUntil(() -> Phone.browsed.contains(server.url("story3.html")));
        Phone.fire("Previous");
        assertEquals(1, NewsCopier.mainScreen.getSelectedIndex());

        // With story 1's stored page removed, the offline screen still opens, showing "null" where
        // the title and text would be.
        ContentFilter.removeCached(ImagePaths.storyPath(feed.id, 1));
        Phone.fire("Back");
        Phone.fire("Read Offline");
        assertEquals("null|\n|\n|null|", Phone.text());
    }

    @Test
    public void htmlGivesItsTitleHeadingKeywordsTextAndImages() {
        String html = "<html><head><title>Page &amp; Title</title><style>p {}</style>"
                + "<meta name=\"keywords\" content=\"a, b\"></head><body><p>Intro</p>"
                + "<h2 class=x>Main <i>point</i></h2><script>var s = 1;</script>"
                + "<p>One<br>Two &lt;3</p><IMG SRC='/a.png'><img alt=x src=b.png></body></html>";
        StringHolder title = new StringHolder();
        StringHolder heading = new StringHolder();
        StringHolder keywords = new StringHolder();
        // The call fills the three holders and returns the body text; style and script contents
        // are dropped, a br gives one newline, blocks are separated by a blank line, and entities
        // are decoded.
        String text = HtmlParser.parse(html, "Story", title, heading, keywords);
        assertEquals("Page & Title", title.value);
        assertEquals("Main point", heading.value);
        assertEquals("a, b", keywords.value);
        assertEquals("Intro\n\nMain point\n\nOne\nTwo <3", text);
        // Image sources come out in page order, whatever the tag case or attribute quoting.
        assertEquals(Arrays.asList("/a.png", "b.png"), HtmlParser.extractImages(html));

        StringHolder none = new StringHolder();
        // With no title the given fallback "Story" is used, and a missing heading or keywords
        // leave "".
        HtmlParser.parse("<p>plain</p>", "Story", title, none, none);
        assertEquals("Story", title.value);
        assertEquals("", none.value);
        assertEquals("A\nB", HtmlParser.stripTags("<div>A</div> <b>B</b>"));
        // Leading and trailing spaces are trimmed, inner runs of whitespace become one space, and
        // numeric and named entities are decoded.
        assertEquals("x y \u00e9 & z", TextUtil.clean("  x\n  y &#233; &amp;\tz ", true, false));
    }

    @Test
    public void scalingFitsTheLargerSideAndKeepsTheAspect() {
        // 200 x 100 fitted into 50 x 50: the width limits, giving 50 x 25; the tall image gives 25
        // x 50.
        Image wide = FormatUtil.scaleImage(Image.createImage(200, 100), 50, 50, true);
        assertEquals(Arrays.asList(50, 25), Arrays.asList(wide.getWidth(), wide.getHeight()));
        Image tall = FormatUtil.scaleImage(Image.createImage(100, 200), 50, 50, true);
        assertEquals(Arrays.asList(25, 50), Arrays.asList(tall.getWidth(), tall.getHeight()));
    }
}
