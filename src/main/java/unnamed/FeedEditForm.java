/*
 * Builds and runs a form that edits one feed's title and URL and, when NewsCopier.getMode() is
 * nonzero, its login, image, offline and podcast options. Call createItems once, then
 * setEditTarget, then show: show records the current screen, copies the feed's values into the
 * fields and displays the form. While the form is open, itemStateChanged inserts or removes the
 * credential fields and the preload choice just above their spacer items. Done runs saveChanges,
 * which writes the feed and persists the feed list only when a value differs, and finish then
 * returns to the recorded screen.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import nc.NewsCopier;

public final class FeedEditForm
    extends Form
    implements CommandListener, ItemStateListener 
{    
    
    private TextField titleField;
    private TextField urlField;
    private StringItem lastUpdatedItem;
    
    private ChoiceGroup authChoice;
    private TextField userNameField;
    private TextField passwordField;
    
    private ChoiceGroup showImagesChoice;
    private ChoiceGroup preloadImagesChoice;
    
    private ChoiceGroup offlineChoice;
    
    private ChoiceGroup podcastChoice;
    
    /**
     * Anchors for setAuthVisible and setPreloadVisible, which find them by identity with
     * NewsCopier.indexOf and insert the optional items just above them, so they must stay in the
     * form.
     */
    private StringItem authSpacer;
    private StringItem preloadSpacer;
    
    /**
     * Set by setEditTarget; feedIndex is -1 until then, and a null feed makes loadFields and
     * saveChanges do nothing.
     */
    private Article feed;
    private int feedIndex;
    
    private Displayable previousDisplayable;
    
    public FeedEditForm(String title) {
        super(title);
        clearFields();
    }

    /**
     * Builds every item and both commands and returns true in every case; call it once, because
     * each call appends another full set of items to the form.
     */
    public final boolean createItems() {
        try {
            
            // RSS Info
            titleField = new TextField("Title:", null, 80, TextField.ANY);
            titleField.setLayout(Item.LAYOUT_2);
            
            urlField = new TextField("URL:", null, 255, TextField.EMAILADDR);
            urlField.setLayout(Item.LAYOUT_2);
            // Replaces the EMAILADDR constraint given to the constructor, so the field ends up
            // with the URL constraint.
            urlField.setConstraints(TextField.URL);
            
            lastUpdatedItem = new StringItem("Last updated:", null, Item.PLAIN);
            lastUpdatedItem.setLayout(Item.LAYOUT_2);
            NewsCopier.setItemFont(lastUpdatedItem, true, Font.STYLE_ITALIC, true, Font.SIZE_SMALL);
            
            // In mode 0 the optional items are never created, and every later use of them sits
            // behind the same getMode check.
            if (NewsCopier.getMode() != 0) {
                // Authentication
                authChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
                authChoice.append("Requires Authentication", null);
                
                userNameField = new TextField("User Name:", null, 255, TextField.ANY);
                userNameField.setLayout(Item.LAYOUT_2);
                
                passwordField = new TextField("Passowrd:", null, 255, TextField.PASSWORD);
                passwordField.setLayout(Item.LAYOUT_2);
                
                // Layout
                showImagesChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
                showImagesChoice.append("Show Embedded images", null);
                
                preloadImagesChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
                preloadImagesChoice.append("Pre-download Embedded images", null);
                
                // Offline reading
                offlineChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
                offlineChoice.append("Pre-download Stories for Offline reading", null);
                
                // Podcasts
                podcastChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
                podcastChoice.append("Pre-download Podcasts", null);
                
                // Long labels wrap on platform 1 and are kept to one line on every other platform.
                if (NewsCopier.getPlatform() == 1) {
                    showImagesChoice.setFitPolicy(Choice.TEXT_WRAP_ON);
                    preloadImagesChoice.setFitPolicy(Choice.TEXT_WRAP_ON);
                    offlineChoice.setFitPolicy(Choice.TEXT_WRAP_ON);
                    podcastChoice.setFitPolicy(Choice.TEXT_WRAP_ON);
                } else {
                    showImagesChoice.setFitPolicy(Choice.TEXT_WRAP_OFF);
                    preloadImagesChoice.setFitPolicy(Choice.TEXT_WRAP_OFF);
                    offlineChoice.setFitPolicy(Choice.TEXT_WRAP_OFF);
                    podcastChoice.setFitPolicy(Choice.TEXT_WRAP_OFF);
                }
                
                authSpacer = new StringItem(null, "\n", Item.PLAIN);
                preloadSpacer = new StringItem(null, "\n", Item.PLAIN);
            }
            
            // Append components
            append(titleField);
            append(urlField);
            
            append(new StringItem(null, "\n", Item.PLAIN));
            
            // The user name, password and preload fields are not appended here; they appear only
            // when inserted above authSpacer or preloadSpacer.
            if (NewsCopier.getMode() != 0) {
                append(authChoice);
                append(authSpacer);

                append(showImagesChoice);
                append(preloadSpacer);

                append(offlineChoice);
                
                append(new StringItem(null, "\n", Item.PLAIN));
                
                append(podcastChoice);
                
                append(new StringItem(null, "\n", Item.PLAIN));
            }
            
            append(lastUpdatedItem);
            
            setItemStateListener(this);
            
            createCommands();
            
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * The previous screen is read before setCurrent(this), so finish goes back to the caller and
     * not to this form.
     */
    public final boolean show() {
        previousDisplayable = NewsCopier.display.getCurrent();
        loadFields();
        NewsCopier.display.setCurrent(this);
        return true;
    }

    public final void setEditTarget(int feedIndex, Article feed) {
        this.feedIndex = feedIndex;
        this.feed = feed;
    }
    
    /**
     * Commands are matched by label, so these strings must match the labels used in
     * createCommands.
     */
    public final void commandAction(Command command, Displayable displayable) {
        String label = command.getLabel();
        if (label.equals("Done")) {
            finish(true);
        } else if (label.equals("Cancel")) {
            finish(false);
        }
    }

    /**
     * Each choice holds one entry, so flags[0] is its tick state; ticking the login box inserts
     * the user name and password fields, and unticking the image box removes the preload choice.
     */
    public final void itemStateChanged(Item item) {
        if (NewsCopier.getMode() != 0) {
            if (item == authChoice) {
                boolean[] flags = new boolean[authChoice.size()];
                authChoice.getSelectedFlags(flags);
                setAuthVisible(flags[0]);
            }
            if (item == showImagesChoice) {
                boolean[] flags = new boolean[showImagesChoice.size()];
                showImagesChoice.getSelectedFlags(flags);
                setPreloadVisible(flags[0]);
            }
        }
    }
    
    /**
     * Leaves feedIndex at -1 and no feed target until setEditTarget is called.
     */
    private void clearFields() {
        titleField = null;
        urlField = null;
        lastUpdatedItem = null;
        userNameField = null;
        passwordField = null;
        showImagesChoice = null;
        preloadImagesChoice = null;
        offlineChoice = null;
        podcastChoice = null;
        authSpacer = null;
        preloadSpacer = null;
        feed = null;
        feedIndex = -1;
        previousDisplayable = null;
    }

    /**
     * Both commands have priority 0; only the order in which they are added depends on the
     * platform.
     */
    private void createCommands() {
        if (NewsCopier.getPlatform() == 0) {
            addCommand(new Command("Done", "Done", Command.SCREEN, 0));
            addCommand(new Command("Cancel", "Cancel", Command.EXIT, 0));
        } else {
            addCommand(new Command("Cancel", "Cancel", Command.EXIT, 0));
            addCommand(new Command("Done", "Done", Command.SCREEN, 0));
        }
        setCommandListener(this);
    }

    /**
     * Returns to the earlier screen whether or not anything was saved. The main screen and the
     * feed's row are updated only when saveChanges reports a change.
     */
    private void finish(boolean saveChanges) {
        if (saveChanges) {
            if (saveChanges()) {
                NewsCopier.mainScreen.setChannel(this.feedIndex, this.feed);
                NewsCopier.updateRows(this.feedIndex);
            }
        }
        if (previousDisplayable != null) {
            NewsCopier.display.setCurrent(previousDisplayable);
        }
    }
    
    /**
     * Returns early when no feed is set, leaving the fields as they are.
     */
    private void loadFields() {
        if (feed == null) {
            return;
        }
        
        // RSS Info
        titleField.setString(feed.title);
        urlField.setString(feed.url);
        lastUpdatedItem.setText(feed.getLastUpdatedText());
        
        if (NewsCopier.getMode() != 0) {
            // Authentication
            boolean authChecked = ((feed.getUserName() != null && feed.getUserName().length() > 0) &&
                                   (feed.getPassword() != null && feed.getPassword().length() > 0));
            authChoice.setSelectedIndex(0, authChecked);
            userNameField.setString(feed.getUserName());
            passwordField.setString(feed.getPassword());
            setAuthVisible(authChecked);
            
            // Layout
            showImagesChoice.setSelectedIndex(0, feed.showsImages());
            // With images off the preload choice is cleared, so the hidden choice never keeps a
            // stale tick that saveChanges would read.
            if (feed.showsImages() == true) {
                preloadImagesChoice.setSelectedIndex(0, feed.preloadsImages());
            } else {
                preloadImagesChoice.setSelectedIndex(0, false);
            }
            setPreloadVisible(feed.showsImages());
            
            // Offile reading
            offlineChoice.setSelectedIndex(0, feed.isOffline());
            
            // Podcasts
            podcastChoice.setSelectedIndex(0, feed.isPodcast());
        }
    }
    
    /**
     * Returns whether anything differed from the feed; with no feed it returns false and
     * saveChanges writes nothing.
     */
    private boolean saveChanges() {
        if (feed == null) {
            return false;
        }

        boolean changed = false;
        
        // RSS Info
        String title = titleField.getString();
        // The cleaned URL is used both for the comparison and as the stored value.
        String url = TextUtil.cleanUrl(urlField.getString());

        if (title.compareTo(feed.title) != 0 ||
            url.compareTo(feed.url) != 0)
        {
            changed = true;
        }

        // These defaults are the values written back when an option is off, and they stay unused
        // in mode 0.
        String userName = "";
        String password = "";
        
        boolean showImages = false;
        boolean preloadImages = false;
        
        boolean offline = false;
        
        boolean podcast = false;
        
        if (NewsCopier.getMode() != 0) {
            // Authentication
            boolean[] flags = new boolean[authChoice.size()];
            authChoice.getSelectedFlags(flags);
            boolean authRequired = flags[0];
            // With the login box unticked, the user name and password are saved as empty strings,
            // so the stored credentials are cleared even if the fields still hold text.
            if (authRequired) {
                userName = userNameField.getString();
                password = passwordField.getString();
            }
            
            // Layout
            flags = new boolean[showImagesChoice.size()];
            showImagesChoice.getSelectedFlags(flags);
            showImages = flags[0];
            
            flags = new boolean[preloadImagesChoice.size()];
            preloadImagesChoice.getSelectedFlags(flags);
            preloadImages = flags[0];
            
            // Offile reading
            flags = new boolean[offlineChoice.size()];
            offlineChoice.getSelectedFlags(flags);
            offline = flags[0];
            
            // Podcasts
            flags = new boolean[podcastChoice.size()];
            podcastChoice.getSelectedFlags(flags);
            podcast = flags[0];
            
            // The other settings are compared only while no change has been found, since one
            // difference is enough.
            if (changed == false) {
                if (userName.compareTo(feed.getUserName()) != 0 ||
                    password.compareTo(feed.getPassword()) != 0 ||
                    showImages != feed.showsImages() ||
                    preloadImages != feed.preloadsImages() ||
                    offline != feed.isOffline() ||
                    podcast != feed.isPodcast())
                {
                    changed = true;
                }
            }
        }
        
        // On any change every edited value is written, the feed is flagged as changed and the feed
        // list is stored once.
        if (changed == true) {
            feed.setTitle(title);
            feed.url = url;
            feed.changed = true;
            if (NewsCopier.getMode() != 0) {
                feed.setUserName(userName);
                feed.setPassword(password);
                feed.setShowImages(showImages);
                // Preloading is stored only together with showing images, the same rule loadFields
                // applies.
                if (showImages == true) {
                    feed.setPreloadImages(preloadImages);
                } else {
                    feed.setPreloadImages(false);
                }
                feed.setOffline(offline);
                feed.setPodcast(podcast);
            }
            NewsCopier.feedStore.saveFeeds(false);
        }
        return changed;
    }
    
    /**
     * Inserting the password and then the user name at the same index leaves the user name above
     * the password, both just before authSpacer. Removal only deletes slots that hold these
     * fields.
     */
    private void setAuthVisible(boolean visible) {
        try {
            int index = NewsCopier.indexOf(this, authSpacer);
            if (visible == true) {
                insert(index, passwordField);
                insert(index, userNameField);
            } else {
                // The bottom slot is removed first so the slot above keeps its index: with the
                // spacer at 4, the user name at 2 and the password at 3, deleting 3 leaves the
                // user name at 2, which is then deleted.
                Item item = get(index - 1);
                if (item == userNameField || item == passwordField) {
                    delete(index - 1);
                }
                item = get(index - 2);
                if (item == userNameField || item == passwordField) {
                    delete(index - 2);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Works like setAuthVisible, with a single item placed just above preloadSpacer.
     */
    private void setPreloadVisible(boolean visible) {
        try {
            int index = NewsCopier.indexOf(this, preloadSpacer);
            if (visible == true) {
                insert(index, preloadImagesChoice);
            } else {
                Item item = get(index - 1);
                if (item == preloadImagesChoice) {
                    delete(index - 1);
                }
            }
        } catch (Exception e) {
        }
    }
    
}
