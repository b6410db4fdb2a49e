package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import nc.NewsCopier;

/**
* Channel item screen
*/
public final class ChannelItemScreen {


    //##################################################################
    //#                                                                #
    //# VARIABLES                                                      #
    //#                                                                #
    //##################################################################

    /**
    * List to display items in
    */
    public List list = null;

    /**
    * The channel this list holds
    */
    public Article channel = null;

    /**
    * The index of the requested channel
    */
    public int channelIndex = -1;

    /**
    * Next button
    */
    private Command nextCommand = null;

    /**
    * Previous button
    */
    private Command previousCommand = null;

    /**
    * Channel refresh
    */
    private Command refreshCommand = null;

    /**
    * Stop channel refresh
    */
    private Command stopRefreshCommand = null;


    //##################################################################
    //#                                                                #
    //# SETUP                                                          #
    //#                                                                #
    //##################################################################

    /**
    * Creates list
    * @param listener Command listener
    */
    public final boolean createList(CommandListener listener) {

        //Create new list
        list = new List(NewsCopier.getAppName(), 
            List.IMPLICIT);

        //Set fit policy by UI mode
        if(NewsCopier.getPlatform() == 1) {
            // The wrap policy here is the reverse of the wizard's: mode 1 truncates and the other
            // modes wrap. appendLabel() later forces wrapping on, and populate() does not set it
            // back.
            list.setFitPolicy(List.TEXT_WRAP_OFF);
        }
        else {
            list.setFitPolicy(List.TEXT_WRAP_ON);
        }

        //Add commands
        addCommands(listener);

        return true;
    }

    /**
    * Sets the list to be displayed
    */
    public final boolean show() {

        //Go to form
        NewsCopier.display.setCurrent(list);

        return true;
    }

    /**
    * Assigns a channel
    *
    * @param requestedIndex The requested index of the channel
    * @param requestedChannel The requested channel
    */
    public final void setChannel(int requestedIndex, Article requestedChannel) {

        //Assign
        this.channelIndex = requestedIndex;
        // Assigning a channel only updates the title. populate() must be called to replace the
        // list entries.
        this.channel = requestedChannel;

        //Update title
        updateTitle();

        return;
    }

    /**
    * Populates list
    *
    * @return <code>false</code> when the function fails, 
    * <code>true</code> otherwise
    */
    public final boolean populate() {

        //Assume success
        boolean success = true;

        //Item's slot
        Story item = null;

        //Make sure channel is not null
        if(channel == null) {
            // Returns false without touching the list when no channel is assigned.
            return false;
        }

        // The list is cleared first, so an exception partway leaves only some entries, and false
        // is returned.
        try {

            //Clear items
            clearItems();

            //If no label is present
            if(channel.hasLabel == false) {

                //Process all items
                for(int i = 0; i < channel.getItemCount();
                    i++) {

                    //Get item
                    item = channel.getItem(i);

                    //If item is not null
                    if(item != null) {

                        //Append item to list, at the next row
                        applyItem(list.size(), item, true, false, false);
                    }
                }
            }
            else {

                //Append label
                appendLabel(channel.label);
            }

            //Update commands
            updateCommands();
        }
        catch(Exception e) {
            success = false;
        }

        return success;
    }

    /**
    * Returns currently selected item
    *
    * @return The item
    */
    public final Story getSelectedItem() {

        //Item index
        int itemIndex = 0;

        //Item slot
        Story item = null;

        //Check if list is empty
        if((channel == null) ||
            (list == null)) {

            //Return slot
            return null;
        }

        //Set index
        itemIndex = list.getSelectedIndex();

        //Check index
        if(itemIndex == -1) {
            // -1 means the list has no selection, for example when it is empty.
            return null;
        }

        //Iterate through all items
        for(int i = 0, e = 0; i < channel.getItemCount(); i++) {

            //Get channel item
            item = channel.getItem(i);

            //If the item is not null
            if(item != null) {

                //Check index
                if(e == itemIndex) {
                    return item;
                }
                else {
                    //Next index
                    e++;
                }
            }
        }

        return null;
    }

    /**
    * Sets selected index
    *
    * @param requestedIndex The index to select
    */
    public final void setSelectedIndex(int requestedIndex) {

        //Check list
        if(list == null) {
            return;
        }

        //Select the index
        list.setSelectedIndex(requestedIndex, true);

        return;
    }

    /**
    * Gets selected index
    *
    * @return list.getSelectedIndex
    * @return -1 when the function fails
    */
    public final int getSelectedIndex() {

        //Check list
        if(list == null) {
            return -1;
        }

        return list.getSelectedIndex();
    }

    /**
    * Updates an item
    *
    * @param itemIndex The index of the item
    * @param requestedItem The item to apply
    * @param updateImage Update image
    * @param updateText Update text
    * @return <code>true</code> when the function succeeds
    * <code>false</code> then the function fails
    */
    public final boolean updateItem(int itemIndex, Story requestedItem,
        boolean updateImage, boolean updateText) {

        //Success
        boolean success = true;

        //Apply item
        success = applyItem(itemIndex, requestedItem, false, updateImage,
            updateText);

        //Update title
        updateTitle();

        return success;
    }

    /**
    * Refreshes all items
    */
    public final void refreshItems() {

        //Item
        Story item = null;

        //Check lists
        if((channel == null) ||
            (list == null)) {
            return;
        }

        //Update all items, each at its row
        for(int i = 0, row = 0; i < channel.getItemCount();
            i++) {

            //Get item
            item = channel.getItem(i);

            //If item is not null
            if(item != null) {

                //Update
                updateItem(row++, item, true, true);
            }
        }

        return;
    }

    /**
    * Returns previous item
    *
    * @param baseItem The base item
    * @return The item, or <code>null</code>
    * when no more items are available
    */
    public final Story getPreviousItem(Story baseItem) {

        //Item
        Story item = null;

        //Make sure channel is not null
        if(channel == null) {
            return null;
        }

        //Find base item
        for(int i = 0; i < channel.getItemCount(); i++) {

            //Get item
            item = channel.getItem(i);

            //If item is not null
            if(item != null) {

                //If the base item matches
                if(item == baseItem) {

                    //If the index is 0
                    if(i == 0) {
                        return null;
                    }

                    //Return previous item, past empty slots
                    for(int p = i - 1; p >= 0; p--) {
                        if(channel.getItem(p) != null) {
                            return channel.getItem(p);
                        }
                    }
                    return null;
                }
            }
        }

        return null;
    }

    /**
    * Returns next item
    *
    * @param baseItem The base item
    * @return The item, or <code>null</code>
    * when no more items are available
    */
    public final Story getNextItem(Story baseItem) {

        //Item
        Story item = null;

        //Make sure channel is not null
        if(channel == null) {
            return null;
        }

        //Find base item
        for(int i = 0; i < channel.getItemCount(); i++) {

            //Get item
            item = channel.getItem(i);

            //If item is not null
            if(item != null) {

                //If the base item matches
                if(item == baseItem) {

                    //If the index is the last
                    if(i == (channel.getItemCount() - 1)) {
                        return null;
                    }

                    //Return next item, past empty slots
                    for(int n = i + 1; n < channel.getItemCount(); n++) {
                        if(channel.getItem(n) != null) {
                            return channel.getItem(n);
                        }
                    }
                    return null;
                }
            }
        }

        return null;
    }

    /**
    * Updates title
    */
    public final void refreshTitle() {
        updateTitle();
    }

    /**
    * Updates commands
    */
    public final void refreshCommands() {
        updateCommands();
    }

    /**
    * Returns the item next to the selected one
    *
    * @param previous <code>true</code> for the item before it,
    * <code>false</code> for the item after it
    * @return The item, or <code>null</code>
    * when no more items are available
    */
    public final Story getNeighbour(boolean previous) {

        //Selected item
        Story item = getSelectedItem();

        if(previous == true) {
            return getPreviousItem(item);
        }
        return getNextItem(item);
    }

    /**
    * Shows a status text on the list
    *
    * @param text The text, empty to remove it
    */
    public final void showStatus(String text) {
        NewsCopier.showStatus(text, list);
    }


    //##################################################################
    //#                                                                #
    //# UTILITY                                                        #
    //#                                                                #
    //##################################################################

    /**
    * Clears items
    */
    private void clearItems() {

        //Make sure list is not null
        if(list == null) {
            return;
        }

        //Delete all items
        list.deleteAll();

        return;
    }

    /**
    * Adds commands
    *
    * @param listener Command listener
    */
    private void addCommands(CommandListener listener) {

        // In mode 0 the select command is an ITEM command and Back is added last. In other modes
        // Back is added first and the select command is a SCREEN command.
        if(NewsCopier.getPlatform() == 0) {

            //Set select command
            list.setSelectCommand(new Command("Show",
                "Show Headline", Command.ITEM, 0));

            //Add next
            nextCommand = new Command("Next", "Next Channel",
                    Command.SCREEN, 1);
            list.addCommand(nextCommand);

            //Add previous
            previousCommand = new Command("Previous",
                    "Previous Channel", Command.SCREEN, 2);
            list.addCommand(previousCommand);

            //Add mark all as read
            list.addCommand(new Command("Mark as Read",
                    "Mark All as Read", Command.SCREEN, 3));

            //Add mark all as unread
            list.addCommand(new Command("Mark as Unread",
                    "Mark All as Unread", Command.SCREEN, 4));

            //Add properties
            list.addCommand(new Command("Properties",
                    "Channel Properties", Command.SCREEN, 5));

            //Create refresh (added in updateCommands)
            refreshCommand = new Command("Refresh",
                "Refresh Channel", Command.SCREEN, 6);

            //Create stop refresh (added in updateCommands)
            stopRefreshCommand = new Command("Stop Refresh",
                "Stop Refresh", Command.SCREEN, 7);

            //Add back
            list.addCommand(new Command("Back", "Back", Command.EXIT, 
                0));
        }
        else {

            //Add back
            list.addCommand(new Command("Back", "Back", Command.EXIT, 
                0));

            //Set select command
            list.setSelectCommand(new Command("Show",
                "Show Headline", Command.SCREEN, 0));

            //Add next
            nextCommand = new Command("Next", "Next Channel",
                    Command.SCREEN, 1);
            list.addCommand(nextCommand);

            //Add previous
            previousCommand = new Command("Previous",
                    "Previous Channel", Command.SCREEN, 2);
            list.addCommand(previousCommand);

            //Add mark all as read
            list.addCommand(new Command("Mark as Read",
                    "Mark All as Read", Command.SCREEN, 3));

            //Add mark all as unread
            list.addCommand(new Command("Mark as Unread",
                    "Mark All as Unread", Command.SCREEN, 4));

            //Add properties
            list.addCommand(new Command("Properties",
                    "Channel Properties", Command.SCREEN, 5));

            //Create refresh (added in updateCommands)
            refreshCommand = new Command("Refresh",
                "Refresh Channel", Command.SCREEN, 6);

            //Create stop refresh (added in updateCommands)
            stopRefreshCommand = new Command("Stop Refresh",
                "Stop Refresh", Command.SCREEN, 7);
        }

        //Set command listener
        list.setCommandListener(listener);

        return;
    }

    /**
    * Updates commands
    */
    private void updateCommands() {

        //Check list
        if(list == null) {
            return;
        }

        //What screen command should be enabled?
        if(NewsCopier.feedStore.getAdjacentChannel(false) != null) {
            //Add
            list.addCommand(nextCommand);
        }
        else {
            //Remove
            list.removeCommand(nextCommand);
        }
        if(NewsCopier.feedStore.getAdjacentChannel(true) != null) {
            //Add
            list.addCommand(previousCommand);
        }
        else {
            //Remove
            list.removeCommand(previousCommand);
        }

        //What refresh command should be enabled?
        if(NewsCopier.feedStore.refreshing == false) {
            //Add
            list.addCommand(refreshCommand);

            //Remove
            list.removeCommand(stopRefreshCommand);
        }
        else {
            //Add
            list.addCommand(stopRefreshCommand);

            //Remove
            list.removeCommand(refreshCommand);
        }

        return;
    }

    /**
    * Applies item to list
    *
    * @param itemIndex The index
    * @param requestedItem The item
    * @param appendNew Append the item instead of (over-)writing
    * it to the list
    * @param updateImage Update the item's image
    * @param updateText Update the item's text
    * @return <code>true</code> on success,
    * <code>false</code> otherwise
    */
    private boolean applyItem(int itemIndex, Story requestedItem, 
        boolean appendNew, boolean updateImage, boolean updateText) {

        //The image
        Image itemImage = null;

        //The title
        String itemTitle = null;

        //Check list
        if(list == null) {
            return false;
        }

        //If the item is to be appended
        if(appendNew == true) {
            //Create title
            itemTitle = getItemTitle(requestedItem);

            //Load image
            itemImage = NewsCopier.loadImage
                (NewsCopier.getImagePath(channel,
                requestedItem));

            //Append the item
            list.append(itemTitle, itemImage);
        }
        else {

            //Update image?
            if(updateImage == true) {
                //Load image
                itemImage = NewsCopier.loadImage
                    (NewsCopier.getImagePath(channel,
                    requestedItem));
            }
            else {
                //Get image
                itemImage = list.getImage(itemIndex);
            }

            //Update text?
            if(updateText == true) {
                //Create title
                itemTitle = getItemTitle(requestedItem);
            }
            else {
                //Get title
                itemTitle = list.getString(itemIndex);
            }

            //Over-write the item
            list.set(itemIndex, itemTitle, itemImage);
        }

        //Update item's font
        applyFont(itemIndex, requestedItem);

        return true;
    }

    /**
    * Appends label instead of items
    *
    * @param requestedMessage The message to display
    * @return <code>true</code> on success,
    * <code>false</code> otherwise
    */
    private boolean appendLabel(String requestedMessage) {

        //Check list
        if(list == null) {
            return false;
        }

        //Append item
        list.append(requestedMessage, 
            NewsCopier.loadImage
            (getDefaultImagePath()));

        //Set fit policy
        list.setFitPolicy(List.TEXT_WRAP_ON);

        return true;
    }

    /**
    * Gets item's title
    *
    * @param requestedItem The requested item
    * @return The title
    */
    private static String getItemTitle(Story requestedItem) {

        //The title
        String itemTitle = null;

        //Create title
        itemTitle = TextUtil.clean
            (requestedItem.title, true,
            false);

        return itemTitle;
    }

    /**
    * Returns default list item image path
    *
    * @return The path
    */
    private static String getDefaultImagePath() {

        //Image path
        String imagePath = null;

        imagePath = "/nc/img/channel_e.png";

        return imagePath;
    }

    /**
    * Updates title
    */
    private void updateTitle() {

        //The title
        String itemTitle = null;

        //Check list
        if((channel == null) ||
            (list == null)) {

            return;
        }

        //Allocate string buffer
        StringBuffer buffer = new StringBuffer();

        //Append title
        buffer.append(channel.title);

        //If the count is not zero
        if(channel.countItems(false) != 0) {

            //Add delimiter
            buffer.append(" (");

            //Add unread count
            buffer.append(channel.unreadCount);

            //Add delimiter
            buffer.append("/");

            //Add count
            buffer.append(channel.countItems(false));

            //Add delimiter
            buffer.append(")");
        }

        //Create title
        itemTitle = TextUtil.clean(buffer.toString(),
            true, false);

        //Update title
        list.setTitle(itemTitle);

        return;
    }

    /**
    * Update item's font
    *
    * @param itemIndex The index of the item
    * @param item The item this method represents
    */
    private void applyFont(int itemIndex, Story item) {

        //Font
        Font font = null;

        //Font style
        int fontStyle = 0;

        //The font
        Font itemFont = null;

        //Make sure the item is not null
        if((itemIndex == -1) ||
            (item == null)) {
            // Index -1 or a null item leaves the font unchanged.
            return;
        }

        //Get the current index font
        font = list.getFont(itemIndex);

        //If the font is not null
        if(font != null) {

            //Determine font style: read items plain, others bold
            if(item.read == true) {
                fontStyle = Font.STYLE_PLAIN;
            }
            else {
                fontStyle = Font.STYLE_BOLD;
            }

            //Create the font
            itemFont = Font.getFont(font.getFace(), 
                fontStyle, font.getSize());

            //If the font is not null
            if(itemFont != null) {

                //Apply
                list.setFont(itemIndex, itemFont);
            }
        }

        return;
    }
}
