/*
 * Drives the story form through downloading, playing, stopping and deleting podcasts, using the
 * feed served on the local HTTP server. Before each test, the store is emptied, the "News" feed is
 * added, its refresh is awaited and its headline list is opened, so each test begins by picking a
 * story row. Results are checked in four ways: the podcast commands the form offers, whether
 * ContentFilter holds a file at the ImagePaths path, the player's fields read by reflection, and
 * the story icon NewsCopier picks. NewsCopier.player is shared state, so one test writes its state
 * directly to see each command set.
 */
package nc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import feedserver.FeedServer;
import unnamed.Article;
import unnamed.ContentFilter;
import unnamed.ImagePaths;
import unnamed.PodcastPlayer;
import unnamed.Story;
import unnamed.StoryForm;

/** Downloading, playing, stopping and deleting podcasts. */
public class PodcastTest {
    /**
     * Phone.server() starts the server once on a free loopback port, and every test class shares
     * it.
     */
    private static final FeedServer server = Phone.server();
    private Article feed;

    @Before
    public void startPhone() {
        Phone.startToList();
        Phone.addFeed("News", server.url("news.xml"));
        Phone.waitForRefresh();
        // Read after the refresh, so the feed already holds its three parsed stories.
        feed = Phone.feeds().get(0);
        // Opens the feed's headline list, where each test selects a story by row.
        Phone.select(0);
    }

    /** Checks the podcast commands that the story form offers beside the others. */
    private static void assertPodcastCommands(String... expected) {
        // Only the podcast commands are compared. removeAll ignores labels the form lacks, such as
        // Previous on the first story, so if the form shows Back, Next, Read Online and Download
        // Podcast, the set left is {Download Podcast}.
        Set<String> labels = Phone.labelSet();
        labels.removeAll(Phone.set("Back", "Read Online", "Next", "Previous"));
        assertEquals(Phone.set(expected), labels);
    }

    private String stored(int index) {
        // The stored podcast's path depends on the feed id and the story, so each story has its
        // own file.
        return ImagePaths.podcastPath(feed.id, feed.getItem(index));
    }

    @Test
    public void aDownloadCanBeStoppedOrStoresThePodcast() {
        Phone.select(1);
        assertPodcastCommands("Download Podcast");
        Phone.fire("Download Podcast");
        assertPodcastCommands("Stop Download");
        Phone.fire("Stop Download");
        assertPodcastCommands("Download Podcast");
        // Waiting for the server to see the request, and then for 2.5 s more, gives an unstopped
        // transfer time to finish, so the absent file shows the stop took effect.
        Phone.waitUntil(() -> FeedServer.requests.contains("/slow.mp3"));
        try {
            Thread.sleep(2500);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        assertFalse(ContentFilter.exists(stored(1)));

        Phone.fire("Previous");
        // Before its podcast is stored, story 0 gets the plain item icon, and once the file exists
        // it gets the podcast icon.
        assertEquals("/nc/img/rssitem_n.png", NewsCopier.getImagePath(feed, feed.getItem(0)));
        Phone.fire("Download Podcast");
        // The download runs in the background, so the labels are polled every 20 ms for up to 15 s
        // until Play Podcast appears.
        Phone.waitUntil(() -> Phone.labels().contains("Play Podcast"));
        assertPodcastCommands("Play Podcast", "Delete Podcast");
        assertTrue(ContentFilter.exists(stored(0)));
        assertEquals("/nc/img/rssitem_p.png", NewsCopier.getImagePath(feed, feed.getItem(0)));
    }

    @Test
    public void aStoredPodcastPlaysAndStops() {
        Phone.select(0);
        Phone.fire("Download Podcast");
        Phone.waitUntil(() -> Phone.labels().contains("Play Podcast"));
        Phone.fire("Play Podcast");
        assertEquals("Playing Podcast...", Phone.current().getTicker().getString());
        // The player's inner object is reached by reflection, so the test can check that it plays
        // exactly the bytes stored for story 0.
        Object played = Phone.field(PodcastPlayer.class, NewsCopier.player, "player");
        assertArrayEquals(ContentFilter.read(stored(0)),
                (byte[]) Phone.field(played.getClass(), played, "data"));
        assertPodcastCommands("Stop Podcast");
        Phone.fire("Stop Podcast");
        assertNull(Phone.current().getTicker());
        assertPodcastCommands("Play Podcast", "Delete Podcast");
    }

    @Test
    public void aPodcastThePlayerCannotPlayCanOnlyBeDeleted() {
        // Story 2's podcast downloads, but after Play the form offers only Delete, which is the
        // same command set that state 3 gives below.
        Phone.select(2);
        Phone.fire("Download Podcast");
        Phone.waitUntil(() -> Phone.labels().contains("Play Podcast"));
        Phone.fire("Play Podcast");
        assertPodcastCommands("Delete Podcast");
        Phone.fire("Delete Podcast");
        assertFalse(ContentFilter.exists(stored(2)));
        assertPodcastCommands("Download Podcast");
        assertEquals("/nc/img/rssitem_n.png", NewsCopier.getImagePath(feed, feed.getItem(2)));
    }

    @Test
    public void podcastFeedsStoreTheirPodcastsAtRefresh() {
        // Marking the feed as a podcast feed makes a refresh store every story's enclosure, so all
        // three stories have a file afterwards.
        feed.setPodcast(true);
        Phone.fire("Refresh");
        Phone.waitForRefresh();
        for (int i = 0; i < 3; i += 1) {
            assertTrue(ContentFilter.exists(stored(i)));
        }
    }

    @Test
    public void theStoryFormOffersTheCommandsOfEachPlayerState() {
        Phone.select(0);
        StoryForm form = (StoryForm) Phone.current();
        assertPodcastCommands("Download Podcast");
        // Writing the state and calling redrawCommands skips any real download. With no file
        // stored yet, state 1 offers Stop Download.
        NewsCopier.player.state = 1;
        form.redrawCommands();
        assertPodcastCommands("Stop Download");

        // A one-byte file makes the podcast count as stored, so state 0 now gives Play and Delete
        // instead of Download.
        ContentFilter.write(stored(0), new byte[] { 1 });
        String[][] expected = { { "Play Podcast", "Delete Podcast" }, { "Stop Download" },
                { "Stop Podcast" }, { "Delete Podcast" } };
        for (int state = 0; state < 4; state += 1) {
            NewsCopier.player.state = state;
            form.redrawCommands();
            assertPodcastCommands(expected[state]);
        }

        Story story = feed.getItem(0);
        // With the state left at 3 from the loop, clearing the enclosure removes every podcast
        // command.
        story.enclosure = null;
        form.redrawCommands();
        assertPodcastCommands();
    }
}
