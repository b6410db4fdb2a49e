/*
 * Shows one story of a feed: its title, plain text, published date, a thumbnail and, outside mode
 * 0, an offline image and the first embedded image. Call initialize once to build the items and
 * commands and attach the given listener, which handles all commands. setFeed and setItem set the
 * story and the title; refresh then rebuilds every item from the story and ends by showing or
 * hiding the navigation and podcast commands. Layout depends on NewsCopier.isFullLayout,
 * isReversed, getMode and the screen height.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import nc.NewsCopier;

public final class StoryForm extends Form {

    public Article feed;
    public Story item;
    /**
     * Zero-based position of the story, -1 until setItem; used in the title and in the local path
     * of the embedded image.
     */
    private int itemIndex;
    private ImageItem thumbnailItem;
    private StringItem contentItem;
    private StringItem bodyItem;
    private StringItem publishedItem;
    private ImageItem embeddedImageItem;
    private ImageItem offlineImageItem;
    /**
     * In full layout this spacer and offlineImageItem swap places depending on whether the story
     * has an enclosure.
     */
    private StringItem spacerItem;
    /**
     * Kept as fields so updateCommandState can add and remove the same Command objects.
     */
    private Command nextCommand;
    private Command previousCommand;
    private Command readOfflineCommand;
    private Command downloadCommand;
    private Command stopDownloadCommand;
    private Command playCommand;
    private Command stopPodcastCommand;
    private Command deletePodcastCommand;

    public StoryForm(String title) {
        super(title);
        clearFields();
    }

    /**
     * Returns true in every case.
     */
    public final boolean initialize(CommandListener commandListener) {
        try {
            createItems();
            createCommands(commandListener);
            return true;
        } catch (Exception e) {
        }
        return true;
        
    }

    public final boolean show() {
        NewsCopier.display.setCurrent(this);
        return true;
    }

    /**
     * Passed to NewsCopier.getScreenHeight in createItems.
     */
    public final Displayable asDisplayable() {
        return this;
    }

    public final void setFeed(Article rssChannel) {
        this.feed = rssChannel;
        updateTitle();
    }

    public final void setItem(int itemIndex, Story rssItem) {
        this.itemIndex = itemIndex;
        this.item = rssItem;
        updateTitle();
    }

    /**
     * Does nothing until both feed and item are set; otherwise deleteAll and createItems replace
     * every item with a new one before the story is loaded into them.
     */
    public final void refresh() {
        if (this.feed == null || item == null) {
            return;
        }
        deleteAll();
        createItems();

        String title = TextUtil.clean(item.title, true, false);
        String description = TextUtil.clean(item.description, true, false);
        Vector images = null;
        if (NewsCopier.getMode() != 0 && feed.showsImages()) {
            // Images are taken from the cleaned description before stripTags is applied to it for
            // the text.
            images = HtmlParser.extractImages(description);
        }
        String plainText = HtmlParser.stripTags(description);

        // The thumbnail comes from the feed's enclosure URL; on platforms other than 1 a bundled
        // image is shown when none loads, while platform 1 leaves the item empty.
        Enclosure enc = feed.enclosure;
        if (enc != null) {
            Image img = null;
            String path = enc.url;
            if (path != null && path != "") {
                img = NewsCopier.loadImage(path);
            }
            if (NewsCopier.getPlatform() != 1) {
                if (img == null) {
                    thumbnailItem.setImage(NewsCopier.loadImage("/nc/img/rssitem_n.png"));
                }
            }
            if (img != null) {
                thumbnailItem.setImage(img);
            }
        }

        // --- Form Data
        if (NewsCopier.isFullLayout()) {
            contentItem.setText(title);
            bodyItem.setText(plainText);
            String date = item.getPublished();
            if (date != "") {
                publishedItem.setText("Published: " + date);
            }
        } else {
            StringBuffer sb = new StringBuffer();
            sb.append(title);
            sb.append("\n\n");
            sb.append(plainText);
            String date = item.getPublished();
            if (date != "") {
                sb.append("\n\n");
                sb.append("Published: ");
                sb.append(date);
            }
            contentItem.setText(sb.toString());
        }

        if (NewsCopier.getMode() != 0) {

            if (item.hasEnclosure()) {
                String path = NewsCopier.getImagePath(feed, item);
                Image img = NewsCopier.loadImage(path);
                offlineImageItem.setImage(img);
            } else {
                offlineImageItem.setImage(null);
            }

            // createItems never appends offlineImageItem in full layout, so it is shown only by
            // taking the spacer's slot when the story has an enclosure.
            if (NewsCopier.isFullLayout()) {
                if (item.hasEnclosure()) {
                    int offlineImageIndex = NewsCopier.indexOf(this, spacerItem);
                    if (offlineImageIndex != -1) {
                        delete(offlineImageIndex);
                        insert(offlineImageIndex, offlineImageItem);
                    }
                } else {
                    int offlineImageIndex = NewsCopier.indexOf(this, offlineImageItem);
                    if (offlineImageIndex != -1) {
                        delete(offlineImageIndex);
                        insert(offlineImageIndex, spacerItem);
                    }
                }
            }
            
            // Only the first extracted image URL is used, stored locally at slot 0 for this feed
            // id and story index.
            boolean inlineImages = feed.showsImages();
            if (inlineImages) {
                if (images != null && images.size() > 0) {
                    String path = (String)images.elementAt(0);
                    String localPath = ImagePaths.pathFor(feed.id, itemIndex, 0);
                    boolean isCached;
                    // For preloaded feeds the file is only checked for; otherwise it is downloaded
                    // now, with the feed's credentials.
                    if (feed.preloadsImages()) {
                        isCached = ContentFilter.exists(localPath);
                    } else {
                        isCached = downloadImage(path, localPath, feed.getUserName(), feed.getPassword());
                    }
                    if (isCached) {
                        Image img = NewsCopier.loadImage(localPath);
                        int maxWidth = getWidth();
                        int maxHeight = getHeight();
                        // Images that fit are left alone. Larger ones are scaled to the form size
                        // minus a 10 px margin, e.g. a 400x200 image on a 240x300 form is bounded
                        // by 230x290. A stored file that is no image shows none.
                        if (img != null && (img.getWidth() > maxWidth ||
                            img.getHeight() > maxHeight))
                        {
                            img = FormatUtil.scaleImage(img, maxWidth - 10, maxHeight - 10, true);
                        }
                        embeddedImageItem.setImage(img);
                        // A file downloaded only for this view is removed after loading, so each
                        // refresh of such a feed downloads it again.
                        if (feed.preloadsImages() == false) {
                            ContentFilter.removeCached(localPath);
                        }
                    } else {
                        embeddedImageItem.setImage(null);
                    }
                } else {
                    embeddedImageItem.setImage(null);
                }
            } else {
                embeddedImageItem.setImage(null);
            }
        }
        updateCommandState();
    }

    /**
     * Re-evaluates the commands without rebuilding the items.
     */
    public final void redrawCommands() {
        updateCommandState();
    }

    /**
     * Reloads only the offline image; returns if no story is set or the item was never built.
     */
    public final void updateOfflineImage() {
        if (item == null || offlineImageItem == null) {
            return;
        }
        if (item.hasEnclosure()) {
            String path = NewsCopier.getImagePath(feed, item);
            Image img = NewsCopier.loadImage(path);
            offlineImageItem.setImage(img);
        } else {
            offlineImageItem.setImage(null);
        }
    }

    /**
     * itemIndex -1 keeps the position out of the title until setItem is called.
     */
    private void clearFields() {
        this.feed = null;
        this.item = null;
        this.itemIndex = -1;
        this.thumbnailItem = null;
        this.contentItem = null;
        this.bodyItem = null;
        this.publishedItem = null;
        this.nextCommand = null;
        this.previousCommand = null;
        this.readOfflineCommand = null;
        this.downloadCommand = null;
        this.stopDownloadCommand = null;
        this.playCommand = null;
        this.stopPodcastCommand = null;
        this.deletePodcastCommand = null;
    }

    /**
     * Builds the items for the current layout and returns true in every case; refresh relies on it
     * to produce fresh, empty items.
     */
    private boolean createItems() {
        try {

            thumbnailItem = new ImageItem(null, null, ImageItem.LAYOUT_LEFT, "");
            thumbnailItem.setLayout(Item.LAYOUT_2);
            contentItem = new StringItem(null, null, Item.PLAIN);
            int contentLayout = Item.LAYOUT_2 | Item.LAYOUT_LEFT;
            int height = NewsCopier.getScreenHeight(this.asDisplayable());
            // On screens under 480 px tall the text starts on a new line below the thumbnail; a
            // 320 px screen gets LAYOUT_NEWLINE_BEFORE.
            if (height < 480) {
                contentLayout |= Item.LAYOUT_NEWLINE_BEFORE;
            }
            contentItem.setLayout(contentLayout);
            if (NewsCopier.isFullLayout()) {
                NewsCopier.setItemFont(contentItem, true, Font.STYLE_BOLD, false, Font.SIZE_MEDIUM);
            }

            if (NewsCopier.isFullLayout()) {
                bodyItem = new StringItem(null, null, Item.PLAIN);
                bodyItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_LEFT);

                publishedItem = new StringItem(null, null, Item.PLAIN);
                publishedItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_LEFT);
                NewsCopier.setItemFont(publishedItem, true, Font.STYLE_ITALIC, true, Font.SIZE_SMALL);
            }

            if (NewsCopier.getMode() != 0) {

                embeddedImageItem = new ImageItem(null, null, ImageItem.LAYOUT_LEFT, "");
                embeddedImageItem.setLayout(Item.LAYOUT_2);

                offlineImageItem = new ImageItem(null, null, ImageItem.LAYOUT_LEFT, "");
                offlineImageItem.setLayout(Item.LAYOUT_2);
            }

            spacerItem = new StringItem(null, "\n\n", Item.PLAIN);

            append(thumbnailItem);
            append(contentItem);
            // Full layout order is thumbnail, text, spacer, body and embedded image (image first
            // when reversed), blank line, published date; the compact layout is thumbnail, text,
            // offline image and embedded image.
            if (NewsCopier.isFullLayout()) {

                append(spacerItem);

                if (NewsCopier.isReversed()) {
                    if (NewsCopier.getMode() != 0) {
                        append(embeddedImageItem);
                    }
                    append(bodyItem);
                } else {
                    append(bodyItem);
                    if (NewsCopier.getMode() != 0) {
                        append(embeddedImageItem);
                    }
                }

                append(new StringItem(null, "\n\n", Item.PLAIN));

                append(publishedItem);
            } else {
                if (NewsCopier.getMode() != 0) {
                    append(offlineImageItem);
                }
                if (NewsCopier.getMode() != 0) {
                    append(embeddedImageItem);
                }
            }

        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Platform 0 adds Back last and always offers Read Online. Other platforms add Back first and
     * offer Read Online only when supportsHyperlinks(). Screen commands get rising priorities.
     */
    private void createCommands(CommandListener commandListener) {
        // Each screen command takes the next priority; on platform 0 outside mode 0 that gives
        // Next 0, Previous 1, Read Offline 2, Read Online 3 and Download through Delete 4 to 8.
        int priority = 0;
        if (NewsCopier.getPlatform() == 0) {
            nextCommand = new Command("Next", "Next Headline", Command.SCREEN, priority++);
            addCommand(nextCommand);
            previousCommand = new Command("Previous", "Previous Headline", Command.SCREEN, priority++);
            addCommand(previousCommand);
            if (NewsCopier.getMode() != 0) {
                readOfflineCommand = new Command("Read Offline", "Read Story Offline", Command.SCREEN, priority++);
                addCommand(readOfflineCommand);
            }
            Command readOnlineCommand = new Command("Read Online", "Read Story Online", Command.SCREEN, priority++);
            addCommand(readOnlineCommand);
            // The podcast commands are only created here; updateCommandState decides which of them
            // are shown.
            if (NewsCopier.getMode() != 0) {
                downloadCommand = new Command("Download Podcast", "Download Podcast", Command.SCREEN, priority++);
                stopDownloadCommand = new Command("Stop Download", "Stop Download", Command.SCREEN, priority++);
                playCommand = new Command("Play Podcast", "Play Podcast", Command.SCREEN, priority++);
                stopPodcastCommand = new Command("Stop Podcast", "Stop Podcast", Command.SCREEN, priority++);
                deletePodcastCommand = new Command("Delete Podcast", "Delete Podcast", Command.SCREEN, priority);
            }
            Command backCommand = new Command("Back", "Back", Command.EXIT, 0);
            addCommand(backCommand);
        } else {
            Command backCommand = new Command("Back", "Back", Command.EXIT, 0);
            addCommand(backCommand);
            
            nextCommand = new Command("Next", "Next Headline", Command.SCREEN, priority++);
            addCommand(nextCommand);
            previousCommand = new Command("Previous", "Previous Headline", Command.SCREEN, priority++);
            addCommand(previousCommand);
            if (NewsCopier.getMode() != 0) {
                readOfflineCommand = new Command("Read Offline", "Read Story Offline", Command.SCREEN, priority++);
                addCommand(readOfflineCommand);
            }
            if (NewsCopier.supportsHyperlinks()) {
                Command readOnlineCommand = new Command("Read Online", "Read Story Online", Command.SCREEN, priority++);
                addCommand(readOnlineCommand);
            }
            if (NewsCopier.getMode() != 0) {
                downloadCommand = new Command("Download Podcast", "Download Podcast", Command.SCREEN, priority++);
                stopDownloadCommand = new Command("Stop Download", "Stop Download", Command.SCREEN, priority++);
                playCommand = new Command("Play Podcast", "Play Podcast", Command.SCREEN, priority++);
                stopPodcastCommand = new Command("Stop Podcast", "Stop Podcast", Command.SCREEN, priority++);
                deletePodcastCommand = new Command("Delete Podcast", "Delete Podcast", Command.SCREEN, priority);
            }
        }
        setCommandListener(commandListener);
    }

    /**
     * Next and Previous appear only when the main screen reports a neighbour story;
     * getNeighbour(false) controls Next and getNeighbour(true) controls Previous.
     */
    private void updateCommandState() {
        if (NewsCopier.mainScreen.getNeighbour(false) != null) {
            addCommand(nextCommand);
        } else {
            removeCommand(nextCommand);
        }
        if (NewsCopier.mainScreen.getNeighbour(true) != null) {
            addCommand(previousCommand);
        } else {
            removeCommand(previousCommand);
        }
        if (feed.isOffline()) {
            addCommand(readOfflineCommand);
        } else {
            removeCommand(readOfflineCommand);
        }
        if (NewsCopier.getMode() != 0) {
            // With a downloadable enclosure and player state not 1: state 3 shows only Delete,
            // state 2 only Stop Podcast, any other state Play and Delete; otherwise state 1 shows
            // Stop Download, any other state Download, and the playback commands are hidden.
            if (item != null && item.hasEnclosure()) {
                if (NewsCopier.feedStore.isDownloadable(feed, item) &&
                    NewsCopier.player.state != 1)
                {
                    removeCommand(downloadCommand);
                    removeCommand(stopDownloadCommand);
                    if (NewsCopier.player.state == 3) {
                        removeCommand(playCommand);
                        removeCommand(stopPodcastCommand);
                        addCommand(deletePodcastCommand);
                    } else if (NewsCopier.player.state == 2) {
                        removeCommand(playCommand);
                        addCommand(stopPodcastCommand);
                        removeCommand(deletePodcastCommand);
                    } else {
                        addCommand(playCommand);
                        removeCommand(stopPodcastCommand);
                        addCommand(deletePodcastCommand);
                    }
                } else {
                    if (NewsCopier.player.state != 1) {
                        addCommand(downloadCommand);
                        removeCommand(stopDownloadCommand);
                    } else {
                        removeCommand(downloadCommand);
                        addCommand(stopDownloadCommand);
                    }
                    // podcastNotDownloaded
                    removeCommand(playCommand);
                    removeCommand(stopPodcastCommand);
                    removeCommand(deletePodcastCommand);
                }
            } else {
                removeCommand(downloadCommand);
                removeCommand(stopDownloadCommand);
                removeCommand(playCommand);
                removeCommand(stopPodcastCommand);
                removeCommand(deletePodcastCommand);
            }
        }
    }

    /**
     * E.g. feed "News", itemIndex 2 and countItems(true) of 10 give "News (3/10)"; with itemIndex
     * -1 only the feed title is shown.
     */
    private void updateTitle() {
        if (feed == null) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        sb.append(feed.title);
        if (itemIndex != -1) {
            sb.append(" (");
            sb.append(itemIndex + 1);
            sb.append("/");
            sb.append(feed.countItems(true));
            sb.append(")");
        }
        setTitle(sb.toString());
    }

    /**
     * Shows a status line during the download and clears it on success or exception; returns the
     * downloader's result, or false when it throws.
     */
    private static boolean downloadImage(String srcFileName, String dstFileName,
                                         String userName, String password) {
        boolean ret = false;

        try {
            ImageDownloader imageDownloader = new ImageDownloader();
            NewsCopier.mainScreen.showStatus("Downloading image...");
            ret = imageDownloader.download(srcFileName, dstFileName, userName, password);
            NewsCopier.mainScreen.showStatus("");
        } catch (Exception e) {
            ret = false;
            NewsCopier.mainScreen.showStatus("");
        }
        return ret;
    }
}
