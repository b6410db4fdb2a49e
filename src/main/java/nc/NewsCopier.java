/*
 * Sets up the program on the first startApp call: loads settings and stored feeds into static
 * fields, builds every screen once, then opens the welcome screen on the first run or the trial
 * screen afterwards. The static fields are how the other classes reach the display, store, player
 * and the two list screens, so they must be filled before any screen or refresh runs.
 * commandAction routes each command by its label and by the displayable that raised it to one
 * handler per screen; the story form and the stored-page screen share one handler. A podcast
 * download runs on its own thread and is tracked in podcastDownload so stopPodcast can cancel it.
 */
package nc;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

import unnamed.AboutForm;
import unnamed.AddChannelWizard;
import unnamed.Article;
import unnamed.ChannelItemScreen;
import unnamed.ChannelListScreen;
import unnamed.ConnectionSettingsForm;
import unnamed.ContentFilter;
import unnamed.FeedEditForm;
import unnamed.FeedStore;
import unnamed.ImageDownloader;
import unnamed.ImagePaths;
import unnamed.IndexHolder;
import unnamed.PodcastPlayer;
import unnamed.Settings;
import unnamed.Story;
import unnamed.StoryForm;
import unnamed.StoryScreen;
import unnamed.TrialScreen;
import unnamed.WelcomeScreen;

/**
 * The MIDlet: starts the screens, guards the trial and handles the screens' commands.
 */
public class NewsCopier extends MIDlet implements CommandListener {
    /** The length of the evaluation, as the trial and welcome texts give it. */
    private static final int TRIAL_DAYS = 15;
    /**
     * Milliseconds in one day (86,400,000); dividing the clock by it gives a whole day number for
     * the trial count.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Filled by startApp; every screen is shown through it.
     */
    public static Display display = null;
    /** The running MIDlet; it hands addresses to the phone's browser. */
    public static NewsCopier browser = null;
    /**
     * Loaded by startApp before the start day is checked, and saved again on the first run and on
     * exit.
     */
    public static Settings settings = null;
    /**
     * Its state field is shared with this class: 0 idle, 1 while a podcast downloads, 2 when play
     * returned true, 3 when it returned false.
     */
    public static PodcastPlayer player = null;
    /**
     * Loaded once in startApp and saved with every story on exit.
     */
    public static FeedStore feedStore = null;
    /** The headline screen of one feed. */
    public static ChannelItemScreen mainScreen = null;
    /** The list of feeds. */
    public static ChannelListScreen listScreen = null;

    /**
     * Built only on the first run; commandAction compares the raised displayable with it.
     */
    private WelcomeScreen welcomeScreen = null;
    /**
     * Built only on later runs; compared with the raised displayable like welcomeScreen.
     */
    private TrialScreen trialScreen = null;
    private AboutForm aboutForm = null;
    private ConnectionSettingsForm connectionForm = null;
    private FeedEditForm feedEditForm = null;
    private StoryForm storyForm = null;
    private StoryScreen storyScreen = null;
    /**
     * The podcast download thread now running, or null; stopPodcast sets its cancelled flag
     * through this reference.
     */
    private ImageDownloader podcastDownload = null;
    /**
     * startApp may be called again after a pause; this flag keeps the stores and screens from
     * being built a second time.
     */
    private boolean started = false;

    /**
     * This and the flag methods that follow each return a constant, so callers get the same answer
     * for the whole run.
     */
    public static int getPlatform() {
        return 0;
    }

    /** 1: the full edition, with authentication, images, offline reading and podcasts. */
    public static int getMode() {
        return 1;
    }

    public static boolean isFullLayout() {
        return true;
    }

    public static boolean isReversed() {
        return false;
    }

    public static boolean useBreakItems() {
        return true;
    }

    public static boolean supportsHyperlinks() {
        return true;
    }

    public static String getAppName() {
        return "NewsCopier";
    }

    /** 0: unregistered. Nothing registers the program. */
    public static int getLicenseType() {
        return 0;
    }

    /**
     * At least 240 pixels across counts as wide: a 240-wide screen is wide, a 176-wide one is not.
     */
    public static boolean hasWideScreen(Displayable displayable) {
        return displayable.getWidth() >= 240;
    }

    public static int getScreenHeight(Displayable displayable) {
        return displayable.getHeight();
    }

    /**
     * The same resource path whatever displayable is passed.
     */
    public static String getLogoPath(Displayable displayable) {
        return "/nc/img/logo.png";
    }

    /**
     * The story's icon: with its podcast stored, unread or read.
     */
    public static String getImagePath(Article feed, Story story) {
        // A stored podcast outranks the read state, so a read story whose podcast is stored still
        // gets the podcast icon.
        if (feedStore.isDownloadable(feed, story)) {
            return "/nc/img/rssitem_p.png";
        }
        return story.read ? "/nc/img/rssitem_n.png" : "/nc/img/rssitem_u.png";
    }

    /**
     * A path starting with "/" is a resource, any other a stored file; null when it cannot load.
     */
    public static Image loadImage(String path) {
        // Any failure gives null: a missing resource, bad image data, or a stored file that is not
        // there, since read then returns null and data.length throws inside the try.
        try {
            if (path.startsWith("/")) {
                return Image.createImage(path);
            }
            byte[] data = ContentFilter.read(path);
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * style and size are Font.STYLE_* and Font.SIZE_* values, used when their flag is set.
     */
    public static void setItemFont(StringItem item, boolean setStyle, int style,
            boolean setSize, int size) {
        // The face is always the system face; without its flag the style falls back to plain and
        // the size to medium.
        item.setFont(Font.getFont(Font.FACE_SYSTEM, setStyle ? style : Font.STYLE_PLAIN,
                setSize ? size : Font.SIZE_MEDIUM));
    }

    /**
     * Compares by identity, not equals; -1 when the item is not on the form.
     */
    public static int indexOf(Form form, Item item) {
        for (int i = 0; i < form.size(); i += 1) {
            if (form.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Shows text in a ticker on displayable; empty text removes it.
     */
    public static void showStatus(String text, Displayable displayable) {
        // The ticker is replaced on each call, not updated.
        displayable.setTicker((text.length() == 0) ? null : new Ticker(text));
    }

    /**
     * Rebuilds the channel list's rows and selects the row at index when there is one.
     */
    public static void updateRows(int index) {
        // reloadList rebuilds the rows, so the old index is reapplied only when still in range; -1
        // or an index past a shorter list leaves the list's own choice.
        listScreen.reloadList(false);
        if ((index >= 0) && (index < listScreen.channelList.size())) {
            listScreen.setSelectedIndex(index);
        }
    }

    /**
     * Hands the address to the phone's browser.
     */
    public void openUrl(String url) {
        try {
            // Failures such as a refused request are swallowed and the user gets no message.
            platformRequest(url);
        } catch (Exception e) {
        }
    }

    protected void startApp() {
        if (started) {
            return;
        }
        started = true;
        // The statics are filled before any screen is built, and settings and feeds are loaded
        // before the screens, because FeedStore and the handlers below reach the screens and store
        // through these fields.
        display = Display.getDisplay(this);
        browser = this;
        settings = new Settings();
        settings.load();
        player = new PodcastPlayer();
        feedStore = new FeedStore();
        feedStore.load();

        // Each screen is built once here and reused for the whole run; commandAction tells them
        // apart by identity.
        listScreen = new ChannelListScreen();
        listScreen.initList(this);
        mainScreen = new ChannelItemScreen();
        mainScreen.createList(this);
        storyForm = new StoryForm(getAppName());
        storyForm.initialize(this);
        storyScreen = new StoryScreen(getAppName());
        storyScreen.initForm(this);
        feedEditForm = new FeedEditForm("Channel Properties");
        feedEditForm.createItems();
        connectionForm = new ConnectionSettingsForm("Options");
        connectionForm.buildContent();
        aboutForm = new AboutForm("About");
        aboutForm.buildContent();
        ChannelListScreen.refreshAllItems(false);
        listScreen.reloadList(false);

        // Whole days since the epoch in UTC, by integer division.
        int today = (int) (System.currentTimeMillis() / DAY);
        // With no start day recorded (-1) this is the first run: today becomes the start day and
        // is saved at once, so every later launch takes the trial branch.
        if (settings.startDay == -1) {
            settings.startDay = today;
            settings.save();
            welcomeScreen = new WelcomeScreen(getAppName());
            welcomeScreen.initContent(this);
            welcomeScreen.show();
        } else if (getLicenseType() == 0) {
            // A clock set back before the start day does not reopen the trial.
            int day = today - settings.startDay + 1;
            trialScreen = new TrialScreen(getAppName());
            trialScreen.initContent();
            trialScreen.setDay(day);
            // The start day itself is day 1. Start 100, today 114: day 15, state 1; today 115: day
            // 16, state 2; clock set back to 98: day -1, also state 2.
            trialScreen.setState(((day >= 1) && (day <= TRIAL_DAYS)) ? 1 : 2);
            trialScreen.showWithCommands(this);
        } else {
            listScreen.show();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void commandAction(Command command, Displayable displayable) {
        // Commands are recognised by label text, so these strings must match exactly the labels
        // the screens give their commands.
        String label = command.getLabel();
        // Exit is honoured from any screen, since it is checked before the screen is.
        if (label.equals("Exit")) {
            exit();
        } else if ((displayable == welcomeScreen) || (displayable == trialScreen)) {
            if (label.equals("Continue")) {
                listScreen.show();
            } else if (label.equals("Buy Now")) {
                // Buy Now hands the vendor's page to the phone's browser.
                openUrl("http://www.vendor.example");
            }
        } else if (displayable == listScreen.channelList) {
            channelListAction(label);
        } else if (displayable == mainScreen.list) {
            headlineAction(label);
        } else {
            // Any other displayable is the story form or the stored-page screen; only the latter
            // counts as offline.
            storyAction(label, displayable == storyScreen);
        }
    }

    private void channelListAction(String label) {
        // feed is null when no feed row is selected; Show, Delete and Properties then do nothing.
        Article feed = listScreen.getSelectedArticle(false);
        int index = listScreen.getSelectedIndex();
        if (label.equals("Show") && (feed != null)) {
            // The row index goes with the feed so Next, Previous and updateRows can find the row
            // again.
            mainScreen.setChannel(index, feed);
            mainScreen.populate();
            mainScreen.show();
        } else if (label.equals("Add")) {
            AddChannelWizard wizard = new AddChannelWizard();
            wizard.createWizard();
            wizard.start();
        } else if (label.equals("Delete") && (feed != null)) {
            // Clearing with true deletes each story's page, images and podcast; the feed's image
            // and stories records follow, all before the feed leaves its groups.
            feed.refreshStories(true);
            ContentFilter.removeCached(ImagePaths.feedImagePath(feed.id));
            ContentFilter.removeCached(ImagePaths.storiesPath(feed.id));
            // The feed is taken out of every group, the first occurrence in each.
            for (int i = 0; i < ImagePaths.channelCount(feedStore.channels); i += 1) {
                ImagePaths.channelAt(i, feedStore.channels).articles.removeElement(feed);
            }
            // The feed list is saved before the row is removed from the screen.
            feedStore.saveFeeds(false);
            listScreen.deleteArticle(index);
        } else if (label.equals("Properties") && (feed != null)) {
            feedEditForm.setEditTarget(index, feed);
            feedEditForm.show();
        } else if (label.equals("Refresh All")) {
            // true reloads every feed, not only changed ones, and widens a refresh already
            // running.
            feedStore.refresh(true);
        } else if (label.equals("Stop Refresh")) {
            feedStore.stopRefresh();
        } else if (label.equals("Options")) {
            connectionForm.showForm();
        } else if (label.equals("About")) {
            aboutForm.showForm();
        }
    }

    private void headlineAction(String label) {
        Article feed = mainScreen.channel;
        if (label.equals("Show")) {
            Story story = mainScreen.getSelectedItem();
            // A feed whose load failed shows its label instead of stories, so Show does nothing
            // there.
            if ((story != null) && !feed.hasLabel) {
                showStory(mainScreen.getSelectedIndex(), story, false);
            }
        } else if (label.equals("Next") || label.equals("Previous")) {
            // The holder receives the found feed's row so the list's selection and the item screen
            // stay in step.
            IndexHolder index = new IndexHolder();
            Article next = label.equals("Next")
                    ? ChannelListScreen.findNextArticle(feed, false, index)
                    : ChannelListScreen.findPreviousArticle(feed, false, index);
            if (next != null) {
                listScreen.setSelectedIndex(index.index);
                mainScreen.setChannel(index.index, next);
                mainScreen.populate();
            }
        } else if (label.equals("Mark as Read") || label.equals("Mark as Unread")) {
            // Every story gets the same flag; the recount afterwards sets the unread count and
            // status the feed row shows.
            for (int i = 0; i < feed.getItemCount(); i += 1) {
                feed.getItem(i).read = label.equals("Mark as Read");
            }
            feed.refreshStories(false);
            mainScreen.refreshItems();
            updateRows(mainScreen.channelIndex);
        } else if (label.equals("Properties")) {
            feedEditForm.setEditTarget(mainScreen.channelIndex, feed);
            feedEditForm.show();
        } else if (label.equals("Refresh")) {
            // Marking the feed changed makes refresh(false) load it, together with any other feed
            // already marked.
            feed.changed = true;
            feedStore.refresh(false);
        } else if (label.equals("Stop Refresh")) {
            feedStore.stopRefresh();
        } else if (label.equals("Back")) {
            // The rows are updated before the list returns so counts changed by reading show at
            // once.
            updateRows(mainScreen.channelIndex);
            listScreen.show();
        }
    }

    /**
     * Commands of the story form and, with offline, of the stored page's screen.
     */
    private void storyAction(String label, boolean offline) {
        // storyForm.item is the story on show on either screen, as set by showStory.
        Story story = storyForm.item;
        // podcastPath stays null for a story with no enclosure.
        String podcastPath = story.hasEnclosure()
                ? ImagePaths.podcastPath(storyForm.feed.id, story) : null;
        if (label.equals("Next") || label.equals("Previous")) {
            // getNeighbour(true) gives the story above, false the one below; the index step
            // mirrors that choice.
            Story next = mainScreen.getNeighbour(label.equals("Previous"));
            if (next != null) {
                int step = label.equals("Previous") ? -1 : 1;
                // Passing offline on keeps the user on the same kind of screen while stepping
                // through stories.
                showStory(mainScreen.getSelectedIndex() + step, next, offline);
            }
        } else if (label.equals("Read Offline")) {
            readOffline();
        } else if (label.equals("Read Online")) {
            openUrl(story.url);
        } else if (label.equals("Back")) {
            // Back from the stored page returns to the story form; from the form it returns to the
            // headlines.
            if (offline) {
                storyForm.show();
            } else {
                mainScreen.show();
            }
        } else if (label.equals("Download Podcast")) {
            downloadPodcast(story, podcastPath);
        } else if (label.equals("Stop Download")) {
            stopPodcast();
        } else if (label.equals("Play Podcast")) {
            // State 2 lets stopPodcast stop this playback later.
            player.state = player.play(podcastPath, story.enclosure.type, storyForm) ? 2 : 3;
        } else if (label.equals("Stop Podcast")) {
            stopPodcast();
        } else if (label.equals("Delete Podcast")) {
            stopPodcast();
            // Playback or download is ended before the file is removed, then the offline icon and
            // headline icons are redrawn.
            ContentFilter.removeCached(podcastPath);
            storyForm.updateOfflineImage();
            mainScreen.refreshItems();
        }
        // Runs after every command so the form's commands follow the player state just set.
        storyForm.redrawCommands();
    }

    /**
     * Shows the story at index of the item screen's feed, marking it read.
     */
    private void showStory(int index, Story story, boolean offline) {
        Article feed = mainScreen.channel;
        // Whatever the previous story was playing or downloading ends before another story is
        // shown.
        stopPodcast();
        mainScreen.setSelectedIndex(index);
        // Only the first showing of an unread story recounts the feed and redraws its headline and
        // list row.
        if (!story.read) {
            story.read = true;
            feed.refreshStories(false);
            mainScreen.updateItem(index, story, true, false);
            updateRows(mainScreen.channelIndex);
        }
        // Feed, then story, then refresh: readOffline reads both back from the form.
        storyForm.setFeed(feed);
        storyForm.setItem(index, story);
        storyForm.refresh();
        if (offline) {
            readOffline();
        } else {
            storyForm.show();
        }
    }

    private void readOffline() {
        // Relies on showStory having set the form's feed and item.
        storyScreen.article = storyForm.feed;
        storyScreen.setStory(mainScreen.getSelectedIndex(), storyForm.item);
        storyScreen.refresh();
        storyScreen.show();
    }

    /**
     * Stores the story's podcast in the background; Stop Download ends it and keeps nothing.
     */
    private void downloadPodcast(final Story story, final String path) {
        // Each download gets its own downloader; keeping it in podcastDownload lets stopPodcast
        // flag it.
        final ImageDownloader download = new ImageDownloader();
        final Article feed = storyForm.feed;
        podcastDownload = download;
        // 1 marks a download in progress until the thread finishes.
        player.state = 1;
        new Thread(new Runnable() {
            public void run() {
                download.download(story.enclosure.url, path, feed.getUserName(),
                        feed.getPassword());
                // The flag is checked once download returns: a stopped download deletes whatever
                // was stored and leaves the state as stopPodcast set it.
                if (download.cancelled) {
                    ContentFilter.removeCached(path);
                    return;
                }
                podcastDownload = null;
                // Finished: the player is idle again and the form's commands and icons are redrawn
                // to show the stored podcast.
                player.state = 0;
                storyForm.redrawCommands();
                storyForm.updateOfflineImage();
                mainScreen.refreshItems();
            }
        }).start();
    }

    /**
     * Ends a podcast download or playback; the player is idle after it.
     */
    private void stopPodcast() {
        // Only the flag is set here; the thread sees it once its download returns.
        if (podcastDownload != null) {
            podcastDownload.cancelled = true;
            podcastDownload = null;
        }
        // player.stop runs only during playback (state 2); any other state is simply reset to
        // idle.
        if (player.state == 2) {
            player.stop();
        }
        player.state = 0;
    }

    private void exit() {
        // Refresh and podcast are stopped before saving, then every feed is saved with its
        // stories, and the settings, before the MIDlet ends.
        feedStore.stopRefresh();
        stopPodcast();
        feedStore.saveFeeds(true);
        settings.save();
        notifyDestroyed();
    }
}
