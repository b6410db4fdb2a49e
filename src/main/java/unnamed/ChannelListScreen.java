/*
 * Shows the feed store's articles as one implicit list, with one row per Article that has a status
 * icon and a title drawn bold while the article has unread items. reloadList, getSelectedArticle,
 * findPreviousArticle, findNextArticle and refreshAllItems all walk NewsCopier.feedStore.channels
 * in the same order. Each skips null entries and channels other than feedStore.channelIndex, and
 * with filtering also articles that have no unread items. A row number therefore maps back to an
 * article only while the channel index and filter flag stay the same. initList must run first, and
 * updateCommands re-syncs the row-dependent commands after each change in row count.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import nc.NewsCopier;

public final class ChannelListScreen {
    /**
     * Created by initList; the public instance methods other than initList and show check it for
     * null, directly or through setListItem and updateCommands, so early calls return false, null
     * or -1, or do nothing.
     */
    public List channelList = null;
    /**
     * Used only off platform 0, where it becomes the select command while the list has rows;
     * platform 0 instead gets a fixed select command in addCommands.
     */
    private Command showCommand = null;
    /**
     * This and the next three commands are built in addCommands but attached only by
     * updateCommands, once the list has rows.
     */
    private Command deleteCommand = null;
    private Command propertiesCommand = null;
    private Command refreshAllCommand = null;
    private Command stopRefreshCommand = null;

    /**
     * The list must exist before addCommands attaches commands to it. Text wrapping is off on
     * platform 1 and on elsewhere. Always returns true.
     */
    public final boolean initList(CommandListener commandListener) {
        channelList = new List(NewsCopier.getAppName(), List.IMPLICIT);

        if (NewsCopier.getPlatform() == 1) {
            channelList.setFitPolicy(List.TEXT_WRAP_OFF);
        } else {
            channelList.setFitPolicy(List.TEXT_WRAP_ON);
        }

        addCommands(commandListener);
        return true;
    }

    public final boolean show() {
        NewsCopier.display.setCurrent(channelList);
        return true;
    }

    /**
     * Clears every row, then appends one row per visible article in channel order. Returns false
     * when there is no list, when the channel vector is missing (the list is then left empty), or
     * when any step throws.
     */
    public final boolean reloadList(boolean filterArticles) {
        boolean result = true;
        Vector channels = null;
        Channel channel = null;
        Article article = null;
        if (channelList == null) {
            return false;
        }
        try {
            clearList();
            channels = NewsCopier.feedStore.channels;
            if (channels == null) {
                return false;
            }

            int itemIndex = 0;
            for (int i = 0; i < ImagePaths.channelCount(channels); i += 1) {
                channel = ImagePaths.channelAt(i, channels);
                if (channel == null) {
                    continue;
                }
                // a channel index of -1 means every channel is shown
                if ((NewsCopier.feedStore.channelIndex != -1)
                        && (i != NewsCopier.feedStore.channelIndex)) {
                    continue;
                }

                for (int j = 0; j < channel.articleCount(); j += 1) {
                    article = channel.articleAt(j);
                    if (article == null) {
                        continue;
                    }
                    // Articles with unreadCount 0 get no row when filtering; getSelectedArticle
                    // must get the same flag so that its count matches these rows.
                    if (filterArticles
                            && article.unreadCount == 0) {
                        continue;
                    }

                    // Append mode ignores the position and places the row at the end, using the
                    // index that List.append returns.
                    setListItem(itemIndex, article, true, false, false);
                    itemIndex += 1;
                }
            }

            updateCommands();
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Repeats reloadList's walk, counting only articles that would have a row. Example: with
     * channelIndex -1, channel 0 showing two articles and channel 1 showing one, row 2 is channel
     * 1's first article. Returns null with no list, no selection, no channel vector, or a row past
     * the visible articles.
     */
    public final Article getSelectedArticle(boolean filterArticles) {
        Vector channels = null;
        Channel channel = null;
        Article article = null;
        if (channelList == null) {
            return null;
        }
        int selectedItemIndex = channelList.getSelectedIndex();
        if (selectedItemIndex == -1) {
            return null;
        }
        channels = NewsCopier.feedStore.channels;
        if (channels == null) {
            return null;
        }

        int itemIndex = 0;
        for (int i = 0; i < ImagePaths.channelCount(channels); i += 1) {
            channel = ImagePaths.channelAt(i, channels);
            if (channel == null) {
                continue;
            }
            if ((NewsCopier.feedStore.channelIndex != -1)
                    && (i != NewsCopier.feedStore.channelIndex)) {
                continue;
            }

            for (int j = 0; j < channel.articleCount(); j += 1) {
                article = channel.articleAt(j);
                if (article == null) {
                    continue;
                }
                if (filterArticles
                        && article.unreadCount == 0) {
                    continue;
                }

                if (itemIndex == selectedItemIndex) {
                    return article;
                }
                itemIndex += 1;
            }
        }
        return null;
    }

    public final void setSelectedIndex(int selectedIndex) {
        if (channelList == null) {
            return;
        }
        channelList.setSelectedIndex(selectedIndex, true);
    }

    public final int getSelectedIndex() {
        if (channelList == null) {
            return -1;
        }
        return channelList.getSelectedIndex();
    }

    /**
     * The 0 passed as the position is replaced by the index from List.append. Commands are
     * re-synced because the row count grew.
     */
    public final boolean appendArticle(Article article) {
        boolean result = setListItem(0, article, true, true, true);
        updateCommands();
        return result;
    }

    /**
     * Reloads the icon only when imageChanged and rebuilds the title only when textChanged,
     * otherwise keeping the row's current image or text; the font is reapplied either way. The row
     * count is unchanged, so commands are not touched.
     */
    public final boolean insertArticle(int position, Article article,
            boolean imageChanged, boolean textChanged) {
        return setListItem(position, article, false, imageChanged, textChanged);
    }

    /**
     * Keeps a selection near the deleted row. Example: with 5 rows, deleting row 4 leaves 4 rows
     * and selects row 3, while deleting row 2 selects the row that moved up into slot 2. When no
     * rows remain, nothing is selected and updateCommands removes the row commands.
     */
    public final boolean deleteArticle(int index) {
        if (channelList == null) {
            return false;
        }
        channelList.delete(index);

        int articleCount = channelList.size();
        if (articleCount > 0) {
            if (index <= (articleCount - 1)) {
                channelList.setSelectedIndex(index, true);
            } else {
                channelList.setSelectedIndex(index - 1, true);
            }
        }
        updateCommands();
        return true;
    }

    // Returns the visible article before currentArticle and stores its list index.
    public static Article findPreviousArticle(Article currentArticle,
            boolean filterArticles, IndexHolder itemIndex) {
        Article article = null;
        Vector channels = null;
        Channel channel = null;
        Article visibleArticle = null;
        channels = NewsCopier.feedStore.channels;
        if (channels == null) {
            return null;
        }

        int listIndex = 0;
        for (int i = 0; i < ImagePaths.channelCount(channels); i += 1) {
            channel = ImagePaths.channelAt(i, channels);
            if (channel == null) {
                continue;
            }
            if ((NewsCopier.feedStore.channelIndex != -1)
                    && (i != NewsCopier.feedStore.channelIndex)) {
                continue;
            }

            for (int j = 0; j < channel.articleCount(); j += 1) {
                visibleArticle = channel.articleAt(j);
                if (visibleArticle == null) {
                    continue;
                }
                if (filterArticles
                        && visibleArticle.unreadCount == 0) {
                    continue;
                }

                // article still holds the previous visible entry, hence listIndex - 1. Example:
                // with rows A, B, C and currentArticle C, it stores 1 and returns B; with
                // currentArticle A, it stores -1 and returns null.
                if (visibleArticle == currentArticle) {
                    itemIndex.index = listIndex - 1;
                    return article;
                }
                article = visibleArticle;
                listIndex += 1;
            }
        }
        // Reached when currentArticle is not visible; itemIndex is left unchanged.
        return null;
    }

    // Returns the visible article after currentArticle and stores its list index.
    public static Article findNextArticle(Article currentArticle,
            boolean filterArticles, IndexHolder itemIndex) {
        // Starts as null, so a null currentArticle matches at the first visible entry, which is
        // returned with index 0.
        Article article = null;
        Vector channels = null;
        Channel channel = null;
        Article visibleArticle = null;
        channels = NewsCopier.feedStore.channels;
        if (channels == null) {
            return null;
        }

        int listIndex = 0;
        for (int i = 0; i < ImagePaths.channelCount(channels); i += 1) {
            channel = ImagePaths.channelAt(i, channels);
            if (channel == null) {
                continue;
            }
            if ((NewsCopier.feedStore.channelIndex != -1)
                    && (i != NewsCopier.feedStore.channelIndex)) {
                continue;
            }

            for (int j = 0; j < channel.articleCount(); j += 1) {
                visibleArticle = channel.articleAt(j);
                if (visibleArticle == null) {
                    continue;
                }
                if (filterArticles
                        && visibleArticle.unreadCount == 0) {
                    continue;
                }

                // Article is the entry visited just before visibleArticle, so a match at list
                // index 3 stores 4 for the following one.
                if (article == currentArticle) {
                    itemIndex.index = listIndex;
                    return visibleArticle;
                }
                article = visibleArticle;
                listIndex += 1;
            }
        }
        // Reached when currentArticle is the last visible entry or is not visible at all;
        // itemIndex is left unchanged.
        return null;
    }

    /**
     * Ignores the unread filter. It applies the countItems(false) result when countItems(true) is
     * 0, and otherwise calls refreshStories. It changes no list row itself.
     */
    public static void refreshAllItems(boolean clearCache) {
        Vector channels = null;
        Channel channel = null;
        channels = NewsCopier.feedStore.channels;
        if (channels == null) {
            return;
        }

        for (int i = 0; i < ImagePaths.channelCount(channels); i += 1) {
            channel = ImagePaths.channelAt(i, channels);
            if (channel == null) {
                continue;
            }
            if ((NewsCopier.feedStore.channelIndex != -1)
                    && (i != NewsCopier.feedStore.channelIndex)) {
                continue;
            }

            for (int j = 0; j < channel.articleCount(); j += 1) {
                Article article = channel.articleAt(j);
                if (article == null) {
                    continue;
                }
                int storyCount = article.countItems(false);
                if (article.countItems(true) == 0) {
                    article.applyStoryCount(storyCount);
                } else {
                    article.refreshStories(clearCache);
                }
            }
        }
    }

    /**
     * Re-syncs commands with the row count and the refreshing flag; rows are not rebuilt.
     */
    public final void refresh() {
        updateCommands();
    }

    private void clearList() {
        if (channelList == null) {
            return;
        }
        channelList.deleteAll();
    }

    /**
     * Platform 0 gets an ITEM select command right away, plus Options and Exit. Other platforms
     * get no Options, and Exit only when the platform is not 1.
     */
    private void addCommands(CommandListener commandListener) {
        if (NewsCopier.getPlatform() == 0) {
            channelList.setSelectCommand(new Command(
                    "Show", "Show Channel", Command.ITEM, 0));

            channelList.addCommand(new Command(
                    "Add", "Add Channel", Command.SCREEN, 1));
            deleteCommand = new Command(
                    "Delete", "Delete Channel", Command.SCREEN, 2);
            propertiesCommand = new Command(
                    "Properties", "Channel Properties", Command.SCREEN, 3);
            refreshAllCommand = new Command(
                    "Refresh All", "Refresh All Channels", Command.SCREEN, 4);
            stopRefreshCommand = new Command(
                    "Stop Refresh", "Stop Refresh", Command.SCREEN, 5);

            channelList.addCommand(new Command(
                    "Options", "Options", Command.SCREEN, 6));
            channelList.addCommand(new Command(
                    "About", "About", Command.SCREEN, 7));

            channelList.addCommand(new Command(
                    "Exit", "Exit", Command.EXIT, 0));
        } else {
            if (NewsCopier.getPlatform() != 1) {
                channelList.addCommand(new Command(
                        "Exit", "Exit", Command.EXIT, 0));
            }

            showCommand = new Command("Show", "Show Channel", Command.SCREEN, 0);

            channelList.addCommand(new Command(
                    "Add", "Add Channel", Command.SCREEN, 1));
            deleteCommand = new Command(
                    "Delete", "Delete Channel", Command.SCREEN, 2);
            propertiesCommand = new Command(
                    "Properties", "Channel Properties", Command.SCREEN, 3);
            refreshAllCommand = new Command(
                    "Refresh All", "Refresh All Channels", Command.SCREEN, 4);
            stopRefreshCommand = new Command(
                    "Stop Refresh", "Stop Refresh", Command.SCREEN, 5);

            channelList.addCommand(new Command(
                    "About", "About", Command.SCREEN, 6));
        }

        channelList.setCommandListener(commandListener);
    }

    /**
     * With rows, this attaches delete and properties plus exactly one of refresh-all or
     * stop-refresh, chosen by feedStore.refreshing. With an empty list, it removes all four. LCDUI
     * ignores adding a command that is already present, so repeated calls do not duplicate menu
     * entries.
     */
    private void updateCommands() {
        if (channelList == null) {
            return;
        }

        if (channelList.size() > 0) {
            if (NewsCopier.getPlatform() != 0) {
                // setSelectCommand also adds showCommand to the list, which is why the empty-list
                // branch removes it explicitly.
                channelList.setSelectCommand(showCommand);
            }

            channelList.addCommand(deleteCommand);
            channelList.addCommand(propertiesCommand);
            if (!NewsCopier.feedStore.refreshing) {
                channelList.addCommand(refreshAllCommand);
                channelList.removeCommand(stopRefreshCommand);
            } else {
                channelList.addCommand(stopRefreshCommand);
                channelList.removeCommand(refreshAllCommand);
            }
        } else {
            if (NewsCopier.getPlatform() != 0) {
                channelList.removeCommand(showCommand);
            }

            channelList.removeCommand(deleteCommand);
            channelList.removeCommand(propertiesCommand);
            channelList.removeCommand(refreshAllCommand);
            channelList.removeCommand(stopRefreshCommand);
        }
    }

    /**
     * In append mode, position becomes the index that List.append returns, so applyFont styles the
     * new row. Otherwise, the row at position is rewritten, keeping its image or text wherever the
     * matching flag is false. Any exception, such as a bad position, gives false.
     */
    private boolean setListItem(int position, Article article,
            boolean appendItem, boolean newImage, boolean newText) {
        boolean result = true;
        Image icon = null;
        String text = null;
        if (channelList == null) {
            return false;
        }
        try {
            if (appendItem) {
                text = itemTitle(article);
                icon = NewsCopier.loadImage(iconPath(article));
                position = channelList.append(text, icon);
            } else {
                if (newImage) {
                    icon = NewsCopier.loadImage(iconPath(article));
                } else {
                    icon = channelList.getImage(position);
                }

                if (newText) {
                    text = itemTitle(article);
                } else {
                    text = channelList.getString(position);
                }

                channelList.set(position, text, icon);
            }

            applyFont(position, article);
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    /**
     * The raw title is passed through TextUtil.clean with flags true and false before it is shown.
     */
    private static String itemTitle(Article article) {
        StringBuffer temp = null;
        String result = null;

        temp = new StringBuffer();
        temp.append(article.title);
        result = temp.toString();
        result = TextUtil.clean(result, true, false);
        return result;
    }

    /**
     * Chooses one of three bundled icons by article.status 0, 1 or 2; any other status passes an
     * empty path to NewsCopier.loadImage.
     */
    private static String iconPath(Article article) {
        String image = null;
        switch (article.status) {
        case 0:
            image = "/nc/img/channel_n.png";
            break;
        case 1:
            image = "/nc/img/channel_u.png";
            break;
        case 2:
            image = "/nc/img/channel_e.png";
            break;
        default:
            image = "";
            break;
        }
        return image;
    }

    /**
     * Keeps the row's face and size but switches the style: bold while unreadCount is nonzero,
     * plain at zero. Skips a -1 position, a null article, or a row with no font.
     */
    private void applyFont(int position, Article article) {
        if ((position == -1) || (article == null)) {
            return;
        }
        Font oldFont = channelList.getFont(position);
        if (oldFont != null) {
            int fontStyle = (article.unreadCount == 0) ? Font.STYLE_PLAIN
                    : Font.STYLE_BOLD;
            Font newFont = Font.getFont(oldFont.getFace(), fontStyle, oldFont
                    .getSize());
            if (newFont != null) {
                channelList.setFont(position, newFont);
            }
        }
    }
}
