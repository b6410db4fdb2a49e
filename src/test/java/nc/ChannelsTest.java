/*
 * Drives the phone's screens through the Phone helpers, against the shared local FeedServer. The
 * tests check that feeds can be added by address or ticked from the known-channel list, deleted
 * along with their stored files, edited through Properties, and kept across a restart. Each test
 * but the last starts with Phone.startToList. The last test reads the bundled OPML directly
 * through OpmlImporter and OpmlParser.
 */
package nc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import feedserver.FeedServer;
import unnamed.Article;
import unnamed.Channel;
import unnamed.ContentFilter;
import unnamed.ImagePaths;
import unnamed.OpmlImporter;
import unnamed.OpmlParser;

/** Adding, deleting and editing feeds, and keeping them. */
public class ChannelsTest {
    private static final FeedServer server = Phone.server();

    @Test
    public void aFeedAddedByUrlIsListedAtOnceAndLoaded() {
        Phone.startToList();
        Phone.addFeed("News", server.url("news.xml").substring("http://".length()));
        assertEquals(Arrays.asList("News"), Phone.rows());
        Article feed = Phone.feeds().get(0);
        assertEquals(server.url("news.xml"), feed.url);

        // Only after the refresh does the feed hold its three stories, with changed left false.
        Phone.waitForRefresh();
        assertEquals(3, feed.getItemCount());
        assertFalse(feed.changed);
    }

    @Test
    public void tickedKnownChannelsAreAddedToTheirGroupsAndNotOfferedAgain() {
        Phone.startToList();
        Phone.fire("Add");
        Phone.fire("Next");
        // On the known-channel form, index 2 is the News label and 3 is its boxes, while 6 is the
        // Technology label and 8 is its boxes. Ticking the first box of each adds BBC News - World
        // and Slashdot.
        Form form = (Form) Phone.current();
        assertEquals("News", ((StringItem) form.get(2)).getText());
        assertEquals("BBC News - World", ((ChoiceGroup) form.get(3)).getString(0));
        assertEquals("Technology", ((StringItem) form.get(6)).getText());
        ((ChoiceGroup) form.get(3)).setSelectedIndex(0, true);
        ((ChoiceGroup) form.get(8)).setSelectedIndex(0, true);
        Phone.fire("Done");
        assertEquals(Arrays.asList("BBC News - World", "Slashdot"), Phone.rows());
        assertEquals("Technology", ((Channel) NewsCopier.feedStore.channels.elementAt(1)).title);

        // The known feed is left out, so the first box of News now stands for the second feed.
        Phone.fire("Add");
        Phone.fire("Next");
        form = (Form) Phone.current();
        assertEquals("NPR News", ((ChoiceGroup) form.get(3)).getString(0));
        ((ChoiceGroup) form.get(3)).setSelectedIndex(0, true);
        Phone.fire("Done");
        assertEquals(Arrays.asList("BBC News - World", "NPR News", "Slashdot"), Phone.rows());

        // An Add finished with nothing ticked, and an Add cancelled after ticking, must both leave
        // the three feeds unchanged.
        Phone.fire("Add");
        Phone.fire("Next");
        Phone.fire("Done");
        Phone.fire("Add");
        Phone.fire("Next");
        ((ChoiceGroup) ((Form) Phone.current()).get(3)).setSelectedIndex(0, true);
        Phone.fire("Cancel");
        assertEquals(3, Phone.rows().size());
    }

    @Test
    public void previousKeepsTheChosenMethod() {
        Phone.startToList();
        Phone.fire("Add");
        // Picks the second entry of the method group at index 2. Next then shows a form whose
        // first item is a text field, and Previous must bring back that same choice.
        Phone.choose((ChoiceGroup) ((Form) Phone.current()).get(2), 1, true);
        Phone.fire("Next");
        assertTrue(((Form) Phone.current()).get(0) instanceof TextField);
        Phone.fire("Previous");
        assertEquals(1, ((ChoiceGroup) ((Form) Phone.current()).get(2)).getSelectedIndex());
    }

    @Test
    public void deleteRemovesTheFeedItsFilesAndItsRow() {
        Phone.startToList();
        Phone.addFeed("News", server.url("news.xml"));
        Phone.addFeed("Tech", server.url("tech.xml"));
        Phone.addFeed("Broken", server.url("error.xml"));
        Phone.waitForRefresh();
        Article news = Phone.feeds().get(0);
        assertTrue(ContentFilter.exists(ImagePaths.storiesPath(news.id)));

        // Deleting the last row (index 2) moves the selection to the new last row, 1. Deleting row
        // 0 keeps the selection at 0.
        NewsCopier.listScreen.setSelectedIndex(2);
        Phone.fire("Delete");
        assertEquals(Arrays.asList("News", "Tech"), Phone.rows());
        assertEquals(1, NewsCopier.listScreen.getSelectedIndex());

        NewsCopier.listScreen.setSelectedIndex(0);
        Phone.fire("Delete");
        assertEquals(Arrays.asList("Tech"), Phone.rows());
        assertEquals(0, NewsCopier.listScreen.getSelectedIndex());
        // Deleting News must also remove its stored stories and its feed image.
        assertFalse(ContentFilter.exists(ImagePaths.storiesPath(news.id)));
        assertFalse(ContentFilter.exists(ImagePaths.feedImagePath(news.id)));
    }

    @Test
    public void propertiesShowTheFeedsSettingsAndKeepOnlyDoneChanges() {
        Phone.startToList();
        Phone.addFeed("News", server.url("news.xml"));
        Phone.waitForRefresh();
        Article feed = Phone.feeds().get(0);

        Phone.fire("Properties");
        Form form = (Form) Phone.current();
        assertEquals("News", ((TextField) form.get(0)).getString());
        assertEquals(server.url("news.xml"), ((TextField) form.get(1)).getString());
        // Once the feed is refreshed, the form's last item no longer reads "Never".
        assertNotEquals("Never", ((StringItem) form.get(form.size() - 1)).getText());
        // Done with no edits leaves changed false.
        Phone.fire("Done");
        assertFalse(feed.changed);

        Phone.fire("Properties");
        ((TextField) form.get(0)).setString("Discarded");
        // Cancel discards the typed title.
        Phone.fire("Cancel");
        assertEquals("News", feed.title);

        // The fields are the title at 0, the address at 1, a choice at 3, the user name and
        // password at 4 and 5, and choices at 7 and 8. The asserts show that ticking 7 and 8 turns
        // on both showsImages and preloadsImages.
        Phone.fire("Properties");
        ((TextField) form.get(0)).setString("World");
        Phone.choose((ChoiceGroup) form.get(3), 0, true);
        ((TextField) form.get(4)).setString(FeedServer.USER);
        ((TextField) form.get(5)).setString(FeedServer.PASSWORD);
        Phone.choose((ChoiceGroup) form.get(7), 0, true);
        Phone.choose((ChoiceGroup) form.get(8), 0, true);
        Phone.fire("Done");
        assertEquals(Arrays.asList("World"), Phone.rows());
        assertTrue(feed.changed);
        assertEquals(FeedServer.USER, feed.getUserName());
        assertTrue(feed.showsImages() && feed.preloadsImages());

        // The renamed feed is opened again, and its form must show the saved title and password.
        Phone.select(0);
        Phone.fire("Properties");
        assertEquals("World", ((TextField) form.get(0)).getString());
        assertEquals(FeedServer.PASSWORD, ((TextField) form.get(5)).getString());
        ((TextField) form.get(0)).setString("Headlines");
        Phone.fire("Done");
        // The screen reached after Done carries the new title followed by the counts 3/3.
        assertEquals("Headlines (3/3)", Phone.current().getTitle());
    }

    @Test
    public void feedsGroupsSettingsAndStoriesAreKeptAcrossARestart() {
        Phone.startToList();
        Phone.fire("Add");
        Phone.fire("Next");
        ((ChoiceGroup) ((Form) Phone.current()).get(8)).setSelectedIndex(0, true);
        Phone.fire("Done");
        Phone.addFeed("News", server.url("news.xml"));
        Phone.waitForRefresh();
        Phone.feeds().get(1).setOffline(true);
        Phone.readFirstStoryAndExit(1);

        Phone.restart();
        Phone.fire("Continue");
        // After the restart the order of the feeds, the group title, the offline flag, the stories
        // and their read flags must all come back. With one of three stories read, unreadCount is
        // 2.
        assertEquals(Arrays.asList("Slashdot", "News"), Phone.rows());
        assertEquals("Technology", ((Channel) NewsCopier.feedStore.channels.elementAt(0)).title);
        Article news = Phone.feeds().get(1);
        assertTrue(news.isOffline());
        assertEquals(3, news.getItemCount());
        assertTrue(news.getItem(0).read);
        assertFalse(news.getItem(1).read);
        assertEquals(2, news.unreadCount);
    }

    @Test
    public void theKnownChannelsAreGroupsOfFeeds() {
        Vector channels = new Vector();
        OpmlParser parser = new OpmlParser();
        parser.setChannels(channels);
        OpmlImporter importer = new OpmlImporter();
        // The leading "/" makes load read the bundled resource rather than a stored file.
        assertTrue(importer.load("/nc/xml/rss_import.opml"));
        assertTrue(importer.parse(parser.handler));

        List<String> titles = new java.util.ArrayList<>();
        for (Object group : channels) {
            titles.add(((Channel) group).title);
            for (Object feed : ((Channel) group).articles) {
                assertTrue(((Article) feed).url.startsWith("http://"));
            }
        }
        assertEquals(Arrays.asList("News", "Technology", "Sports", "Business"), titles);
        // Slashdot is the second feed of Technology, the second group.
        assertEquals("Slashdot", ((Channel) channels.elementAt(1)).articleAt(1).title);
    }
}
