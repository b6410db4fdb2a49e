package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import nc.NewsCopier;

/**
* Handles adding a new channel
*/
public final class AddChannelWizard implements CommandListener {


    //##################################################################
    //#                                                                #
    //# CONSTANTS                                                      #
    //#                                                                #
    //##################################################################

    //Wizard steps
    /**
    * Method screen
    */
    private static final int STEP_METHOD = 0;
    /**
    * Selection screen
    */
    private static final int STEP_SELECT = 1;
    /**
    * URL screen
    */
    private static final int STEP_URL = 2;
    /**
    * Step without a screen
    */
    private static final int STEP_OPTIONS = 3;


    //##################################################################
    //#                                                                #
    //# VARIABLES                                                      #
    //#                                                                #
    //##################################################################

    /**
    * Current step
    */
    private int step = STEP_METHOD;

    /**
    * Method selection form
    */
    private MethodForm methodForm = null;

    /**
    * URL input screen
    */
    private UrlForm urlForm = null;

    /**
    * Selection screen
    */
    private SelectForm selectForm = null;

    /**
    * Returning Displayable
    */
    private Displayable returnDisplayable = null;


    //##################################################################
    //#                                                                #
    //# CONSTRUCTION                                                   #
    //#                                                                #
    //##################################################################

    /**
    * Constructor
    */
    public AddChannelWizard() {

        //Call initial reset
        reset();

        return;
    }


    //##################################################################
    //#                                                                #
    //# SETUP                                                          #
    //#                                                                #
    //##################################################################

    /**
    * Creates wizard
    */
    public final boolean createWizard() {

        // The title depends on the UI mode: mode 0 prefixes the app name, and all three step forms
        // share the same title. Call this before start(); until it runs the forms are null,
        // showStep() returns false and nothing is shown.
        String title = null;

        //Calculate title
        if(NewsCopier.getPlatform() == 0) {
            title = NewsCopier.getAppName() + " - " + "Add Channel";
        }
        else {
            title = "Add Channel";
        }

        //Create method form
        methodForm = new MethodForm(title);

        //Create items
        methodForm.createItems(this);

        //Create source (URL) form
        urlForm = new UrlForm(title);

        //Create items
        urlForm.createItems(this);

        //Create selection form
        selectForm = new SelectForm(title);

        //Create items
        selectForm.createItems(this);

        // Always returns true. The createItems() methods catch their own exceptions, so a form can
        // exist with missing items.
        return true;
    }

    /**
    * Starts the wizard
    */
    public final boolean start() {

        //Remember the Displayable to return to
        if(NewsCopier.getPlatform() == 0) {
            // Cancel and Done return to this Displayable. In mode 0 that is whatever was current
            // when the wizard started; in other modes it is always the channel screen's list. If
            // it is null, restoreDisplay() does nothing and the wizard screen stays up.
            returnDisplayable = NewsCopier.display.getCurrent();
        }
        else {
            returnDisplayable = NewsCopier.mainScreen.list;
        }

        //Show first step
        showStep(STEP_METHOD);

        return true;
    }


    //##################################################################
    //#                                                                #
    //# COMMAND LISTENER                                               #
    //#                                                                #
    //##################################################################

    /**
    * Processes all commands
    *
    * @param item The command
    * @param displayable The Displayable
    */
    public final void commandAction(Command command, Displayable displayable) {

        //Command's label
        String commandName = command.getLabel();

        //Handle command
        if(commandName.equals("Cancel") == true) {

            //Go to original Displayable
            restoreDisplay();
        }
        else {
            // Only MethodForm adds a Next command, and goNext() only acts on STEP_METHOD.
            if((commandName.equals("Next") == true) ||
                (commandName.equals("Next Screen") == true)) {

                //Go to next item
                goNext();
            }
            else {
                // Previous is only added in UI mode 0. In other modes the URL and selection steps
                // can be left only through Done or Cancel.
                if((commandName.equals("Previous") == true) ||
                    (commandName.equals("Previous Screen") == true)) {

                    //Go to previous item
                    goPrevious();
                }
                else {
                    // Done saves only the form of the current step and then returns to the
                    // remembered Displayable.
                    if(commandName.equals("Done") == true) {

                        //Finish
                        finish();
                    }
                }
            }
        }

        return;
    }


    //##################################################################
    //#                                                                #
    //# RESET                                                          #
    //#                                                                #
    //##################################################################

    /**
    * Resets all variables
    */
    private void reset() {

        //Wizard step
        step = STEP_METHOD;

        //Step forms
        methodForm = null;
        urlForm = null;
        selectForm = null;

        //Returning Displayable
        returnDisplayable = null;

        return;
    }


    //##################################################################
    //#                                                                #
    //# UTILITY                                                        #
    //#                                                                #
    //##################################################################

    /**
    * Shows the corresponding Displayable for
    * the requested step
    *
    * @param requestedStep The step to show
    * @return <code>true</code> when the function succeeds,
    * <code>false</code> otherwise
    */
    private boolean showStep(int requestedStep) {

        //Determine corresponding Displayable
        if(requestedStep == STEP_METHOD) {
            // A null form returns false and leaves step unchanged, so a failed show never moves
            // the wizard onto a screen it is not displaying.
            if(methodForm == null) {
                return false;
            }
            else {
                //Show Displayable
                methodForm.show();
            }
        }
        else if(requestedStep == STEP_SELECT) {
            if(selectForm == null) {
                return false;
            }
            else {
                //Show Displayable
                selectForm.show();
            }
        }
        else if(requestedStep == STEP_URL) {
            if(urlForm == null) {
                return false;
            }
            else {
                //Show Displayable
                urlForm.show();
            }
        }
        else if(requestedStep != STEP_OPTIONS) {
            return false;
        }

        //Update current step
        step = requestedStep;

        return true;
    }

    /**
    * Goes to recent Displayable
    */
    private void restoreDisplay() {

        //If the returning Displayable is not null
        if(returnDisplayable != null) {
            //Go to Displayable
            NewsCopier.display.setCurrent(returnDisplayable);
        }

        return;
    }


    //##################################################################
    //#                                                                #
    //# WIZARD CONTROL                                                 #
    //#                                                                #
    //##################################################################

    /**
    * Goes to the next screen
    */
    private void goNext() {

        //Determine current step
        switch(step) {
            // The method screen does not pick the next step itself. handleSelection() reads the
            // chosen option and calls showStep() with the matching step.
            case STEP_METHOD: {
                //Call selection handler
                methodForm.handleSelection();

                break;
            }

            // These steps offer Done instead of Next, so Next does nothing here.
            case STEP_SELECT: {
                break;
            }

            case STEP_URL: {
                break;
            }

            case STEP_OPTIONS: {
                break;
            }
        }

        return;
    }

    /**
    * Goes to the previous screen
    */
    private void goPrevious() {

        //Determine current step
        switch(step) {
            // The method step is the first screen, so Previous has nowhere to go.
            case STEP_METHOD: {
                break;
            }

            // Both later steps return to the method screen. MethodForm keeps selectedIndex, so the
            // earlier choice is preselected again.
            case STEP_SELECT: {
                //Call back
                selectForm.back();

                break;
            }

            case STEP_URL: {
                //Call back
                urlForm.back();

                break;
            }

            case STEP_OPTIONS: {
                break;
            }
        }

        return;
    }

    /**
    * Finishes the procedure
    */
    private void finish() {

        //Determine current step
        switch(step) {
            // Done on the method step saves nothing and only closes the wizard.
            case STEP_METHOD: {
                break;
            }

            case STEP_SELECT: {
                //Call save
                if(selectForm != null) {
                    // The null checks let finish() still close the wizard when createWizard() was
                    // never called.
                    selectForm.save();
                }

                break;
            }

            case STEP_URL: {
                //Call save
                if(urlForm != null) {
                    urlForm.save();
                }

                break;
            }

            case STEP_OPTIONS: {
                break;
            }
        }

        //Go to original Displayable
        restoreDisplay();

        return; 
    }


    //##################################################################
    //#                                                                #
    //# STEP FORMS                                                     #
    //#                                                                #
    //##################################################################

    /**
    * Form to choose how new channels are added
    */
    private final class MethodForm extends Form {

        /**
         * Selection text
         */
        private StringItem textItem = null;

        /**
         * Selection item
         */
        private ChoiceGroup choiceGroup = null;

        /**
         * Selected index
         */
        private int selectedIndex = 0;

        //##################################################################
        //#                                                                #
        //# CONSTRUCTION                                                   #
        //#                                                                #
        //##################################################################

        {
            //Reset
            reset();
        }

        /**
        * Constructor
        * @param title Form title
        */
        public MethodForm(String title) {
            // The form's items are created later by createItems(), not here.
            super(title);
        }

        //##################################################################
        //#                                                                #
        //# SETUP                                                          #
        //#                                                                #
        //##################################################################

        /**
        * Creates items
        * @param listener Command listener
        */
        public final boolean createItems(CommandListener listener) {

            // Exceptions are swallowed and the method always returns true. If creation fails
            // partway, the fields created so far stay set.
            try {

                //Create empty string item
                textItem = new StringItem(null, null, StringItem.PLAIN);
                // LAYOUT_2 makes the MIDP 2 layout rules apply to this item, so LAYOUT_LEFT takes
                // effect.
                textItem.setLayout(Item.LAYOUT_2 |
                    Item.LAYOUT_LEFT);

                //Create new choice group
                choiceGroup = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE);

                //Set fit policy
                choiceGroup.setFitPolicy(ChoiceGroup.TEXT_WRAP_ON);

                //Add selection text
                append(textItem);

                //Add break if break items are used
                if(NewsCopier.useBreakItems() == true) {

                    //Add break
                    append(new StringItem(null, "\n", StringItem.PLAIN));
                }

                //Add choice group
                append(choiceGroup);

                //Add commands
                addCommands(listener);
            }
            catch(Exception e) {
                //Ignore
            }

            return true;
        }

        /**
        * Shows form
        */
        public final boolean show() {
            
            // The text and choices are rebuilt on every show. deleteAll() runs before the appends
            // so that returning with Previous does not duplicate the options.
            try {
                
                //Check if break items are used
                if(NewsCopier.useBreakItems() == true) {

                    //Update selection text
                    textItem.setText("How do you want " + "to add new " +
                        "Channels?");
                }
                else {

                    //Update selection text with trailing breaks
                    textItem.setText("How do you want " + "to add new " +
                        "Channels?" + "\n\n");
                }

                //Delete all previous items
                choiceGroup.deleteAll();

                //Add new items
                choiceGroup.append("Select from " + "a list of known " +
                    "Channels", null);
                // The order of these options must match handleSelection(): index 0 leads to
                // STEP_SELECT and index 1 leads to STEP_URL.
                choiceGroup.append("Enter the " + "Channel's URL",
                    null);

                //Set selected item
                choiceGroup.setSelectedIndex(selectedIndex, true);
            }
            catch(Exception e) {
                //Ignore
            }
            
            //Set form
            NewsCopier.display.setCurrent(this);

            return true;
        }

        /**
        * Handles selection of an item
        */
        public final void handleSelection() {

            //Get selected item
            selectedIndex = choiceGroup.getSelectedIndex();

            //Switch selected item
            switch(selectedIndex) {
                //Selection from list
                case 0: {

                    //Show next
                    showStep(STEP_SELECT);

                    break;
                }

                //URL entry
                case 1: {

                    //Show next
                    showStep(STEP_URL);

                    break;      
                }
            }

            return;
        }

        //##################################################################
        //#                                                                #
        //# RESET                                                          #
        //#                                                                #
        //##################################################################

        /**
        * Resets current
        */
        private void reset() {

            // The instance initializer calls this, and it runs before createItems(). All fields
            // are therefore unset until createItems() assigns them.
            textItem = null;
            choiceGroup = null;

            selectedIndex = 0;

            return;
        }

        //##################################################################
        //#                                                                #
        //# UTILITY                                                        #
        //#                                                                #
        //##################################################################

        /**
        * Adds commands
        *
        * @param listener Command listener
        */
        private void addCommands(CommandListener listener) {

            //Order depends on UI mode
            if(NewsCopier.getPlatform() == 0) {
                //Add next
                addCommand(new Command("Next", "Next Screen", Command.SCREEN, 
                    0));

                //Add cancel
                addCommand(new Command("Cancel", "Cancel", 
                    Command.EXIT, 0));
            }
            else {
                //Add cancel
                addCommand(new Command("Cancel", "Cancel", 
                    Command.EXIT, 0));

                //Add next
                addCommand(new Command("Next", "Next Screen", Command.SCREEN, 
                    0));
            }

            //Add listener
            setCommandListener(listener);

            return;
        }
    }

    /**
    * Form to enter a channel's URL
    */
    private final class UrlForm extends Form {

        /**
         * Title input
         */
        private TextField titleField = null;

        /**
         * URL input
         */
        private TextField urlField = null;

        //##################################################################
        //#                                                                #
        //# CONSTRUCTION                                                   #
        //#                                                                #
        //##################################################################

        {
            //Reset
            reset();
        }

        /**
        * Constructor
        * @param title Form title
        */
        public UrlForm(String title) {
            super(title);
        }

        //##################################################################
        //#                                                                #
        //# SETUP                                                          #
        //#                                                                #
        //##################################################################

        /**
        * Creates items
        * @param listener Command listener
        */
        public final boolean createItems(CommandListener listener) {

            // Exceptions are swallowed and the method always returns true. The title accepts at
            // most 80 characters and the URL at most 255.
            try {

                //Create new title field
                titleField = new TextField("Title:", null, 80, 
                    TextField.ANY);

                //Create new URL field
                urlField = new TextField("URL:", null, 255, 
                    TextField.URL);

                //Add title
                append(titleField);

                //Add URL
                append(urlField);

                //Add commands
                addCommands(listener);
            }
            catch(Exception e) {
                //Ignore
            }

            return true;
        }

        /**
        * Shows form
        */
        public final boolean show() {

            //Set form
            NewsCopier.display.setCurrent(this);

            return true;
        }

        /**
        * Saves
        */
        public final boolean save() {

            //Add source
            NewsCopier.feedStore.addFeed(
                TextUtil.cleanUrl(urlField.getString()), 
                titleField.getString());

            //Refresh
            NewsCopier.feedStore.refresh(false);

            return true;
        }

        /**
        * Goes back
        */
        public final void back() {

            //Show previous
            showStep(STEP_METHOD);

            return;
        }

        //##################################################################
        //#                                                                #
        //# RESET                                                          #
        //#                                                                #
        //##################################################################

        /**
        * Resets current
        */
        private void reset() {

            titleField = null;
            urlField = null;

            return;
        }

        //##################################################################
        //#                                                                #
        //# UTILITY                                                        #
        //#                                                                #
        //##################################################################

        /**
        * Adds commands
        *
        * @param listener Command listener
        */
        private void addCommands(CommandListener listener) {

            //Order depends on UI mode
            if(NewsCopier.getPlatform() == 0) {
                //Add done
                addCommand(new Command("Done", "Done",
                    Command.SCREEN, 0));
                //Add previous
                addCommand(new Command("Previous",
                    "Previous Screen", Command.SCREEN, 1));
                //Add cancel
                addCommand(new Command("Cancel", "Cancel",
                    Command.EXIT, 0));
            }
            else {
                //Add cancel
                addCommand(new Command("Cancel", "Cancel",
                    Command.EXIT, 0));
                //Add done
                addCommand(new Command("Done", "Done",
                    Command.SCREEN, 0));
            }

            //Add listener
            setCommandListener(listener);

            return;
        }
    }

    /**
    * Form to select channels from a list of known ones
    */
    private final class SelectForm extends Form {

        /**
         * List of channels
         */
        private Vector channels = null;

        /**
        * Constructor
        * @param title Form title
        */
        public SelectForm(String title) {
            super(title);
        }

        //##################################################################
        //#                                                                #
        //# SETUP                                                          #
        //#                                                                #
        //##################################################################

        /**
        * Creates items
        * @param listener Command listener
        */
        public final boolean createItems(CommandListener listener) {

            // Only commands are added here. The items depend on the channel list and are built in
            // show().
            try {

                //Add commands
                addCommands(listener);
            }
            catch(Exception e) {
                //Ignore
            }

            return true;
        }

        /**
        * Shows form
        */
        public final boolean show() {

            // The channel list is reloaded and every item is rebuilt on each show. Articles saved
            // in a previous pass are therefore filtered out by hasUrl().
            try {

                //Load channel list
                channels = loadChannels();

                //Check UI mode
                if(NewsCopier.getPlatform() == 0) {
                    //Add flat items
                    addFlatItems();
                }
                else {
                    //Add grouped items
                    addGroupedItems();
                }
            }
            catch(Exception e) {
                //Ignore
            }

            //Set form
            NewsCopier.display.setCurrent(this);

            return true;
        }

        /**
        * Saves
        */
        public final boolean save() {

            //Check UI mode
            if(NewsCopier.getPlatform() == 0) {
                //Save new channels
                saveFirstSelections();
            }
            else {
                //Save new channels
                saveSelectedGroups();
            }

            return true;
        }

        /**
        * Goes back
        */
        public final void back() {

            //Show previous
            showStep(STEP_METHOD);

            return;
        }

        //##################################################################
        //#                                                                #
        //# UTILITY                                                        #
        //#                                                                #
        //##################################################################

        /**
        * Adds commands
        *
        * @param listener Command listener
        */
        private void addCommands(CommandListener listener) {

            //Order depends on UI mode
            if(NewsCopier.getPlatform() == 0) {
                //Add done
                addCommand(new Command("Done", "Done",
                    Command.SCREEN, 0));
                //Add previous
                addCommand(new Command("Previous",
                    "Previous Screen", Command.SCREEN, 1));
                //Add cancel
                addCommand(new Command("Cancel", "Cancel",
                    Command.EXIT, 0));
            }
            else {
                //Add cancel
                addCommand(new Command("Cancel", "Cancel",
                    Command.EXIT, 0));
                //Add done
                addCommand(new Command("Done", "Done",
                    Command.SCREEN, 0));
            }

            //Add listener
            setCommandListener(listener);

            return;
        }

        /**
        * Loads the Channels
        *
        * @return <code>channels</code> when the function succeeds, 
        * <code>null</code> otherwise
        */
        private Vector loadChannels() {

            //The channels
            Vector channels = null;

            // An exception returns null, and both item builders treat null as "no channels". If
            // the resource fails to load, the result is an empty vector and the form shows only
            // its intro text.
            try {

                //Create new vector
                channels = new Vector();

                //Create importer
                OpmlImporter importer = new OpmlImporter();

                //Create parser
                OpmlParser parser = new OpmlParser();

                //Set target list
                parser.setChannels(channels);

                //Check import
                if(importer.load("/nc/xml/rss_import.opml")
                    == true) {

                    //Parse nodes
                    importer.parse(parser.handler);
                }
            }
            catch(Exception e) {
                channels = null;
            }

            return channels;
        }

        /**
        * Adds grouped items (one choice group per channel)
        */
        private void addGroupedItems() {

            //Normal image
            Image normalImage = null;

            //String
            StringItem item = null;

            //Channel
            Channel channel = null;

            //Article
            Article article = null;

            // The grouped layout is fixed: form index 0 is the intro text and index 1 is the
            // break. Each non-null channel then adds a header StringItem followed by one MULTIPLE
            // ChoiceGroup. saveSelectedGroups() depends on this order.
            StringItem headerItem = null;
            ChoiceGroup group = null;

            // Example: two channels with 3 and 1 new articles give six items: intro, break, header
            // A, group A with 3 entries, header B, group B with 1 entry.
            try {

                //Delete all items
                deleteAll();

                //Load normal image
                normalImage = NewsCopier.loadImage
                    ("/nc/img/channel_n.png");

                //Create new item
                item = new StringItem(null, null, 
                    StringItem.PLAIN);

                //Set layout
                item.setLayout(
                    Item.LAYOUT_2 |
                    Item.LAYOUT_LEFT);

                //Set text
                item.setText
                    ((NewsCopier.hasWideScreen(this) == true) ?
                    ("Select the Channels " + "to add:") :
                    ("Select Channels:"));

                //Append item
                append(item);

                //Append break
                append(new StringItem(null, "\n", 
                    StringItem.PLAIN));

                //If the list is not null
                if(channels != null) {

                    //Add each new channel
                    for(int i = 0; i < ImagePaths.channelCount
                        (channels); i++) {

                        //Get channel
                        channel = ImagePaths.channelAt(i, channels);

                        //If the channel is not null
                        if(channel != null) {

                            //Add header item
                            headerItem = new StringItem(null,
                                null, StringItem.PLAIN);

                            //Set layout
                            headerItem.setLayout(
                                Item.LAYOUT_2 |
                                Item.LAYOUT_LEFT);

                            //Set font
                            NewsCopier.setItemFont
                                (headerItem, true, Font.STYLE_BOLD, false, Font.SIZE_MEDIUM);

                            //Set text
                            headerItem.setText
                                (TextUtil.clean
                                (channel.title, true,
                                false));

                            //Append item
                            append(headerItem);

                            //Create new group
                            group = new ChoiceGroup(null,
                                ChoiceGroup.MULTIPLE);

                            //Set fit policy by UI mode
                            if(NewsCopier.getPlatform() ==
                                1) {
                                // Only mode 1 wraps entry text. Every other mode truncates it.
                                group.setFitPolicy(
                                    ChoiceGroup.TEXT_WRAP_ON);
                            }
                            else {
                                group.setFitPolicy(
                                    ChoiceGroup.TEXT_WRAP_OFF);
                            }

                            //Append new group
                            append(group);

                            //Add each new items
                            for(int ii = 0; ii <
                                channel.articleCount(); ii++) {

                                //Get current item
                                article = channel.articleAt(ii);

                                //If the item is not null
                                if(article != null) {

                                    //Skip items whose URL
                                    //is already known
                                    if(NewsCopier.
                                        feedStore.hasUrl
                                        (article.url) == false) {

                                        //Append the item
                                        group.append(TextUtil.clean(
                                            article.title,
                                            true,
                                            false), normalImage);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch(Exception e) {
                //Ignore
            }

            return;
        }

        /**
        * Adds flat items (one choice group per item)
        */
        private void addFlatItems() {

            //Normal image
            Image normalImage = null;

            //String
            StringItem item = null;

            //Channel
            Channel channel = null;

            //Article
            Article article = null;

            // In the flat layout each non-null channel adds its header, followed by one
            // single-entry MULTIPLE ChoiceGroup for each new article. saveFirstSelections() reads
            // it back in this order.
            StringItem headerItem = null;
            ChoiceGroup group = null;

            // Example: channel A with 2 new articles and channel B with 1 give intro, break,
            // header A, group, group, header B, group, for 7 items in total.
            try {

                //Delete all items
                deleteAll();

                //Load normal image
                normalImage = NewsCopier.loadImage
                    ("/nc/img/channel_n.png");

                //Create new item
                item = new StringItem(null, null, 
                    StringItem.PLAIN);

                //Set layout
                item.setLayout(
                    Item.LAYOUT_2 |
                    Item.LAYOUT_LEFT);

                //Set text
                item.setText
                    ("Select the Channels " + "to add:");

                //Append item
                append(item);

                //Append break
                append(new StringItem(null, "\n", 
                    StringItem.PLAIN));

                //If the list is not null
                if(channels != null) {

                    //Add each new channel
                    for(int i = 0; i < ImagePaths.channelCount
                        (channels); i++) {

                        //Get channel
                        channel = ImagePaths.channelAt(i, channels);

                        //If the channel is not null
                        if(channel != null) {

                            //Add header item
                            headerItem = new StringItem(null,
                                null, StringItem.PLAIN);

                            //Set layout
                            headerItem.setLayout(
                                Item.LAYOUT_2 |
                                Item.LAYOUT_LEFT);

                            //Set font
                            NewsCopier.setItemFont
                                (headerItem, true, Font.STYLE_BOLD, false, Font.SIZE_MEDIUM);

                            //Set text
                            headerItem.setText
                                (TextUtil.clean
                                (channel.title, true,
                                false));

                            //Append item
                            append(headerItem);

                            //Add each new items
                            for(int ii = 0; ii <
                                channel.articleCount(); ii++) {

                                //Get current item
                                article = channel.articleAt(ii);

                                //If the item is not null
                                if(article != null) {

                                    //Skip items whose URL
                                    //is already known
                                    if(NewsCopier.
                                        feedStore.hasUrl
                                        (article.url) == false) {

                                        //Create new group
                                        group = new ChoiceGroup(
                                            null,
                                            ChoiceGroup.MULTIPLE);

                                        //Set fit policy by UI mode
                                        if(NewsCopier.getPlatform() == 
                                            1) {
                                            group.setFitPolicy(
                                                ChoiceGroup.TEXT_WRAP_ON);
                                        }
                                        else {
                                            group.setFitPolicy(
                                                ChoiceGroup.TEXT_WRAP_OFF);
                                        }

                                        //Append new group
                                        append(group);

                                        //Append the item
                                        group.append(TextUtil.clean(
                                            article.title,
                                            true,
                                            false), normalImage);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch(Exception e) {
                //Ignore
            }

            return;
        }


        /**
        * Saves the selected groups
        */
        private void saveSelectedGroups() {

            //The current index
            int index = 0;

            //Channel
            Channel channel = null;

            //String
            StringItem item = null;

            //Article
            Article article = null;

            //Current channel
            Channel currentChannel = null;

            // The form index walks the grouped layout: it starts at 2 and then advances by 2 for
            // each non-null channel, over the header and the group.
            Item formItem = null;
            ChoiceGroup group = null;

            boolean[] selections = null;

            // Any exception, such as a form index past the last item, ends the loop. Feeds added
            // before it stay added.
            try {

                //Skip the intro text
                index++;

                //Skip the break
                index++;

                //If the list is not null
                if(channels != null) {

                    //Reset
                    channel = null;

                    //Check each channel
                    for(int i = 0; i < ImagePaths.channelCount
                        (channels); i++) {

                        //Get channel
                        channel = ImagePaths.channelAt(i, channels);

                        //If the channel is not null
                        if(channel != null) {

                            //Get channel item
                            formItem = get(index);

                            //Update current channel
                            if(formItem instanceof StringItem) {

                                //Cast item
                                item = (StringItem)formItem;

                                //If the item is not null
                                if(item != null) {

                                    //Get channel
                                    currentChannel = 
                                        NewsCopier.feedStore.findChannel(
                                        item.getText());
                                }
                            }
                            else {
                                currentChannel = null;
                            }

                            //Increase
                            index++;

                            //Get selection item
                            formItem = get(index);

                            //Cast selection item
                            if(formItem instanceof ChoiceGroup) {
                                group = (ChoiceGroup)formItem;
                            }
                            else {
                                group = null;
                            }

                            //Increase
                            index++;

                            //If the item is not null
                            if(group != null) {

                                //Create new selections
                                selections = new boolean[group.size()];

                                //Get selected items
                                group.getSelectedFlags(selections);

                                //Index
                                int ii = 0;

                                //Reset
                                article = null;

                                //Check each item
                                for(int ri = 0; ri <
                                    channel.articleCount(); ri++) {

                                    //Get current article
                                    article = channel.articleAt(ri);

                                    //If the article is not null
                                    if(article != null) {

                                        //If article's URL is not known yet
                                        if(NewsCopier.
                                            feedStore.hasUrl
                                            (article.url) == false) {

                                            //Check selection
                                            if(selections[ii] == true) {

                                                //Add channel
                                                NewsCopier.feedStore
                                                    .addFeedTo
                                                    (currentChannel,
                                                    article.url,
                                                    article.title);
                                            }

                                            //Increase
                                            ii++;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch(Exception e) {
                //Ignore
            }

            return;
        }

        /**
        * Saves the selections of the flat form
        */
        private void saveFirstSelections() {

            //The current index
            int index = 0;

            //Channel
            Channel channel = null;

            //String
            StringItem item = null;

            //Article
            Article article = null;

            //Current channel
            Channel currentChannel = null;

            // The flat layout advances the form index once past each header and then once for each
            // new article, matching one single-entry group per article.
            Item formItem = null;
            ChoiceGroup group = null;

            boolean[] selections = null;

            // As in the grouped save, any exception stops the remaining adds without reporting.
            try {

                //Skip the intro text
                index++;

                //Skip the break
                index++;

                //If the list is not null
                if(channels != null) {

                    //Reset
                    channel = null;

                    //Check each channel
                    for(int i = 0; i < ImagePaths.channelCount
                        (channels); i++) {

                        //Get channel
                        channel = ImagePaths.channelAt(i, channels);

                        //If the channel is not null
                        if(channel != null) {

                            //Get channel item
                            formItem = get(index);

                            //Update current channel
                            if(formItem instanceof StringItem) {

                                //Cast item
                                item = (StringItem)formItem;

                                //If the item is not null
                                if(item != null) {

                                    //Get channel
                                    currentChannel = 
                                        NewsCopier.feedStore.findChannel(
                                        item.getText());
                                }
                            }
                            else {
                                currentChannel = null;
                            }

                            //Increase past the header
                            index++;

                            //Reset
                            article = null;

                            //Check each item
                            for(int ri = 0; ri <
                                channel.articleCount(); ri++) {

                                //Get current article
                                article = channel.articleAt(ri);

                                //If the article is not null
                                if(article != null) {

                                    //If article's URL is not known yet
                                    if(NewsCopier.
                                        feedStore.hasUrl
                                        (article.url) == false) {

                                        //Get selection item
                                        formItem = get(index);

                                        //Cast selection item
                                        if(formItem instanceof ChoiceGroup) {
                                            // Each flat group holds exactly one entry, so only
                                            // flag 0 is checked.
                                            group = (ChoiceGroup)formItem;
                                        }
                                        else {
                                            group = null;
                                        }

                                        //If the item is not null
                                        if(group != null) {

                                            //Create new selections
                                            selections =
                                                new boolean[group.size()];

                                            //Get selected items
                                            group.getSelectedFlags(
                                                selections);

                                            //Check selection
                                            if(selections[0] == true) {

                                                //Add channel
                                                NewsCopier.feedStore
                                                    .addFeedTo
                                                    (currentChannel,
                                                    article.url,
                                                    article.title);
                                            }
                                        }

                                        //Increase
                                        index++;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch(Exception e) {
                //Ignore
            }

            return;
        }
    }
}
