/*
 * Tests feed refreshes against the local HTTP server: loading and failing feeds, stopping a
 * refresh, the headline screen, credentials, connection suffixes and stored state after a restart.
 * Adding a feed is followed by waitForRefresh, and FeedServer.requests is often cleared after
 * that, so the recorded paths belong only to the refresh that follows. Assertions read each feed's
 * status, label, counts and stories from the store through Phone.feeds, the titles and row fonts
 * on screen, and the request paths the server records. Settings entered on the Properties and
 * Options forms change the requests of later refreshes.
 */
package nc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

import feedserver.FeedServer;
import unnamed.Article;
import unnamed.ContentFilter;
import unnamed.ImagePaths;
import unnamed.Story;

/** Refreshing feeds over HTTP and the headline screen. */
public class RefreshTest {
    /**
     * Phone.server() starts the server once and shares it across test classes.
     */
    private static final FeedServer server = Phone.server();

    @Before
    public void startPhone() {
        Phone.startToList();
    }

    @Test
    public void refreshAllLoadsEveryFeedAndLabelsTheFailures() {
        Phone.addFeed("News", server.url("news.xml"));
        Phone.addFeed("Broken", server.url("error.xml"));
        Phone.addFeed("Page", server.url("notrss.html"));
        // This address gives row 3 the "could not be reached" label, and because it names no local
        // server path, no request for it is expected below.
        Phone.addFeed("Gone", "localhost:1/news.xml");
        Phone.waitForRefresh();
        FeedServer.requests.clear();

        Phone.fire("Refresh All");
        // While the refresh runs, the list offers Stop Refresh in place of Refresh All.
        assertTrue(Phone.labels().contains("Stop Refresh"));
        assertFalse(Phone.labels().contains("Refresh All"));
        Phone.waitForRefresh();
        // containsAll checks which paths were requested without depending on the order the feeds
        // were fetched in.
        assertTrue(FeedServer.requests.containsAll(Arrays.asList("/news.xml", "/error.xml",
                "/notrss.html")));
        int[] statuses = new int[4];
        for (int i = 0; i < 4; i += 1) {
            statuses[i] = Phone.feeds().get(i).status;
        }
        // The feed that loaded ends at status 1 and the three failures at 2. The loaded row is
        // shown bold and the failed row plain.
        assertTrue(Arrays.equals(new int[] { 1, 2, 2, 2 }, statuses));
        assertEquals(Font.STYLE_BOLD, ((List) Phone.current()).getFont(0).getStyle());
        assertEquals(Font.STYLE_PLAIN, ((List) Phone.current()).getFont(1).getStyle());

        assertLabel(1, "The Channel could not be loaded (HTTP 500).");
        assertLabel(2, "The Channel is not a valid RSS feed.");
        assertLabel(3, "The Channel could not be reached.");
    }

    private static void assertLabel(int row, String label) {
        // Selecting a failed feed opens a list whose only row is that feed's failure label.
        Phone.select(row);
        assertEquals(Arrays.asList(label), Phone.rows());
        Phone.fire("Back");
    }

    @Test
    public void stopRefreshEndsTheRefreshAfterTheCurrentFeed() {
        Phone.addFeed("Slow", server.url("slownews.xml"));
        Phone.addFeed("Tech", server.url("tech.xml"));
        Phone.waitForRefresh();
        FeedServer.requests.clear();

        Phone.fire("Refresh All");
        // Stop is fired only once the slow feed's request has reached the server, so it lands in
        // the middle of the refresh.
        Phone.waitUntil(() -> FeedServer.requests.contains("/slownews.xml"));
        Phone.fire("Stop Refresh");
        Phone.waitForRefresh();
        // The refresh ended after the slow feed, so Tech, which is next in line, was never
        // requested.
        assertFalse(FeedServer.requests.contains("/tech.xml"));
        // The command swap back to Refresh All can lag behind the cleared refreshing flag, so it
        // is polled separately.
        Phone.waitUntil(() -> Phone.labels().contains("Refresh All"));
        assertEquals(3, Phone.feeds().get(0).getItemCount());
    }

    @Test
    public void theHeadlineScreenListsStoriesMovesBetweenFeedsAndMarksThem() {
        Phone.addFeed("News", server.url("news.xml"));
        Phone.addFeed("Tech", server.url("tech.xml"));
        Phone.waitForRefresh();

        Phone.select(0);
        // The title reads as unread/total, so 3 of 3 stories are unread on the first visit.
        assertEquals("News (3/3)", Phone.current().getTitle());
        assertEquals(Arrays.asList("Markets rally & bonds hold", "Storm warning for the coast",
                "Local team wins the cup"), Phone.rows());
        assertEquals(Font.STYLE_BOLD, ((List) Phone.current()).getFont(2).getStyle());
        assertTrue(Phone.labels().contains("Next"));
        assertFalse(Phone.labels().contains("Previous"));

        FeedServer.requests.clear();
        // Refresh on the headline screen fetches only the shown feed, as the request checks below
        // confirm.
        Phone.fire("Refresh");
        assertTrue(Phone.labels().contains("Stop Refresh"));
        Phone.waitForRefresh();
        Phone.waitUntil(() -> Phone.labels().contains("Refresh"));
        assertTrue(FeedServer.requests.contains("/news.xml"));
        assertFalse(FeedServer.requests.contains("/tech.xml"));

        Phone.fire("Next");
        assertEquals("Tech (2/2)", Phone.current().getTitle());
        // Next moves the headline screen to Tech and also moves the channel list's selection to
        // row 1.
        assertEquals(1, NewsCopier.listScreen.getSelectedIndex());
        assertTrue(Phone.labels().contains("Previous"));
        assertFalse(Phone.labels().contains("Next"));
        Phone.fire("Previous");

        Phone.fire("Mark as Read");
        // Mark as Read drops the unread count to 0, makes rows plain and sets the feed's status to
        // 0. Mark as Unread restores 3/3.
        assertEquals("News (0/3)", Phone.current().getTitle());
        assertEquals(Font.STYLE_PLAIN, ((List) Phone.current()).getFont(0).getStyle());
        assertEquals(0, Phone.feeds().get(0).status);
        Phone.fire("Mark as Unread");
        assertEquals("News (3/3)", Phone.current().getTitle());
        Phone.fire("Mark as Read");
        Phone.fire("Back");
        assertEquals(Arrays.asList("News", "Tech"), Phone.rows());
        // Back in the channel list, the feed that was read is plain, while Tech, still unread,
        // stays bold.
        assertEquals(Font.STYLE_PLAIN, ((List) Phone.current()).getFont(0).getStyle());
        assertEquals(Font.STYLE_BOLD, ((List) Phone.current()).getFont(1).getStyle());
    }

    @Test
    public void aPrivateFeedLoadsWithItsUserNameAndPasswordOnly() {
        Phone.addFeed("Members", server.url("private.xml"));
        Phone.waitForRefresh();
        Article feed = Phone.feeds().get(0);
        // Without credentials the server answers 401, and that answer becomes the feed's label.
        assertEquals("The Channel could not be loaded (HTTP 401).", feed.label);

        setCredentials(FeedServer.USER, "wrong");
        // A wrong password still fails with status 2. The right one loads the single story, sets
        // status 1 and clears the label.
        assertEquals(2, feed.status);
        setCredentials(FeedServer.USER, FeedServer.PASSWORD);
        assertEquals(1, feed.status);
        assertEquals(1, feed.getItemCount());
        assertFalse(feed.hasLabel);
    }

    private static void setCredentials(String user, String password) {
        Phone.fire("Properties");
        Form form = (Form) Phone.current();
        // Choice 0 of item 3 is ticked only when it is not already set. The user and password
        // fields are items 4 and 5.
        if (!((ChoiceGroup) form.get(3)).isSelected(0)) {
            Phone.choose((ChoiceGroup) form.get(3), 0, true);
        }
        ((TextField) form.get(4)).setString(user);
        ((TextField) form.get(5)).setString(password);
        Phone.fire("Done");
        // The feed is refreshed again so that the new credentials are used.
        Phone.fire("Refresh All");
        Phone.waitForRefresh();
    }

    @Test
    public void theConnectionChoiceSetsTheRequestSuffix() {
        // Choice 1 is set before the feed is added, so the very first request already carries its
        // suffix.
        setConnection(1, false);
        Phone.addFeed("News", server.url("news.xml"));
        Phone.waitForRefresh();
        setConnection(2, true);
        Phone.fire("Refresh All");
        Phone.waitForRefresh();
        setConnection(0, false);
        Phone.fire("Refresh All");
        Phone.waitForRefresh();
        // Paths other than the feed's are dropped, such as an image request, leaving the three
        // feed requests in the order they were made.
        FeedServer.requests.removeIf(path -> !path.startsWith("/news.xml"));
        // Choice 1 appends ";deviceside=true". Choice 2 appends that plus the gateway IP, port and
        // APN fields. Choice 0 appends nothing.
        assertEquals(Arrays.asList("/news.xml;deviceside=true",
                "/news.xml;deviceside=true;WapGatewayIP=gateway;WapGatewayPort=9201;"
                        + "WapGatewayAPN=apn", "/news.xml"), FeedServer.requests);
        assertEquals(1, Phone.feeds().get(0).status);
    }

    private static void setConnection(int index, boolean gateway) {
        Phone.fire("Options");
        Form form = (Form) Phone.current();
        // Item 2 holds the connection choice. Gateway fields 4 to 6 exist only while choice 2 is
        // selected.
        Phone.choose((ChoiceGroup) form.get(2), index, true);
        if (gateway) {
            ((TextField) form.get(4)).setString("gateway");
            ((TextField) form.get(5)).setString("9201");
            ((TextField) form.get(6)).setString("apn");
        }
        Phone.fire("Done");
    }

    @Test
    public void countsIconsAndFontsAreRightAfterARestart() {
        Phone.addFeed("News", server.url("news.xml"));
        Phone.addFeed("Broken", server.url("error.xml"));
        Phone.waitForRefresh();
        // Reading story 0 of News and exiting stores one read flag, so a restart should show 2 of
        // 3 unread.
        Phone.readFirstStoryAndExit(0);

        Phone.restart();
        Phone.fire("Continue");
        Article news = Phone.feeds().get(0);
        assertEquals(2, news.unreadCount);
        assertEquals(1, news.status);
        assertEquals(2, Phone.feeds().get(1).status);
        // After the restart, News is still bold because it has unread stories, and Broken is still
        // plain with its failed status.
        assertEquals(Font.STYLE_BOLD, ((List) Phone.current()).getFont(0).getStyle());
        assertEquals(Font.STYLE_PLAIN, ((List) Phone.current()).getFont(1).getStyle());
        Phone.select(0);
        assertEquals("News (2/3)", Phone.current().getTitle());
        // The story read before the restart still shows in the plain font.
        assertEquals(Font.STYLE_PLAIN, ((List) Phone.current()).getFont(0).getStyle());
    }

    @Test
    public void rssItemsEnclosuresAndTheChannelImageAreRead() {
        Phone.addFeed("News", server.url("news.xml"));
        Phone.addFeed("Tech", server.url("tech.xml"));
        Phone.waitForRefresh();
        Article news = Phone.feeds().get(0);
        Story first = news.getItem(0);
        assertEquals("Markets rally & bonds hold", first.title);
        assertEquals(server.url("story1.html"), first.url);
        assertEquals("<p>Stocks rose &amp; bonds held steady.</p><img src=\""
                + server.url("image.png") + "\">", first.description);
        assertEquals("Thu, 17 Dec 2026 09:30:00 GMT", first.getPublished());
        assertEquals(server.url("podcast.mp3"), first.enclosure.url);
        assertEquals("audio/mpeg", first.enclosure.type);
        assertSame("", news.getItem(1).getPublished());
        // The channel image is downloaded and stored at the feed's image path, and the feed's own
        // enclosure points at that stored file.
        assertEquals(ImagePaths.feedImagePath(news.id), news.enclosure.url);
        assertTrue(ContentFilter.exists(news.enclosure.url));

        Article tech = Phone.feeds().get(1);
        // Tech has no channel image, and its first story has no enclosure.
        assertEquals(null, tech.enclosure.url);
        assertFalse(tech.getItem(0).hasEnclosure());
    }

    @Test
    public void aRefreshKeepsTheReadFlagsOfKnownStories() {
        Phone.addFeed("News", server.url("news.xml"));
        Phone.waitForRefresh();
        Phone.select(0);
        // Row 1 is selected on NewsCopier.mainScreen directly, and Show opens that story and marks
        // it read.
        NewsCopier.mainScreen.setSelectedIndex(1);
        Phone.fire("Show");
        Phone.fire("Back");
        Phone.fire("Back");
        Article feed = Phone.feeds().get(0);
        Story before = feed.getItem(1);

        Phone.fire("Refresh All");
        Phone.waitForRefresh();
        // A refresh builds new Story objects, yet the known story keeps its read flag, leaving 2
        // of 3 unread.
        assertNotSame(before, feed.getItem(1));
        assertTrue(feed.getItem(1).read);
        assertFalse(feed.getItem(0).read || feed.getItem(2).read);
        assertEquals(2, feed.unreadCount);
    }
}
