package unnamed;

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

/**
 * This class manages a form that is used to configure the connection
 * settings by the subscriber.
 * <p>
 * This screen displays various choices on how the device should access
 * network resources: through a Mobile Data System (MDS), directly over
 * TCP/IP, or through a WAP gateway.
 * Each available routing option is offered either as an entry of a single
 * choice group or as its own choice group.
 */
public final class ConnectionSettingsForm extends Form implements CommandListener, ItemStateListener {
    /** A label for display items in this form. */
    private StringItem  channelLabel;
    /** A choice group for current channel options. */
    // Used when multiple choice-group mode is not active.
    private ChoiceGroup channelChoice;
    /** An explicit gateway address. */
    private TextField   gatewayIpField;
    /** An explicit gateway port. */
    private TextField   gatewayPortField;
    /** An explicit gateway APN. */
    private TextField   gatewayApnField;

    /** A choice group for the Mobile Data System option. */
    // Used only in multiple choice-group mode.
    private ChoiceGroup mdsChoice;
    /** A choice group for the TCP/IP network option. */
    // Used only in multiple choice-group mode.
    private ChoiceGroup tcpChoice;
    /** A choice group for the WAP gateway option. */
    // Used only in multiple choice-group mode.
    private ChoiceGroup wapChoice;

    /** The screen that was shown before this form. */
    private Displayable previousDisplay;
    /** The current index in the form of where to insert new items. */
    private int         insertIndex;
    /** Whether multiple choice-group mode is active. */
    private boolean     multiChoiceMode;

    /**
     * Instantiate this form, and initialize its data.
     *
     * @param title  The form's title.
     */
    public ConnectionSettingsForm(String title) {
        super(title);

        // clearFields leaves multiChoiceMode false. buildContent, addCommands, itemStateChanged,
        // loadSettings and saveSettings all test the same platform-0-and-multiChoiceMode
        // condition, so the mode must not change after buildContent, or they would use groups that
        // were never built.
        clearFields();
    }

    /**
     * Allocate and initialize all variable parts of the form and add them
     * to the container.
     *
     * @return true always; any failure while building is ignored.
     */
    public final boolean buildContent() {
        // Any exception ends the build early. Items appended before the failure stay, insertIndex
        // may keep its old value, and true is still returned.
        try {
            //--- Build the items of the form
            // The general content label is the same regardless of the
            // platform.
            channelLabel = new StringItem("Download Channels via", null, Item.PLAIN);
            channelLabel.setLayout(Item.LAYOUT_2);
            NewsCopier.setItemFont(channelLabel, true, Font.STYLE_ITALIC,
                              true, Font.SIZE_SMALL);
            // Multiple choice-group mode: each option gets its own
            // multi-selection choice group.
            if ((NewsCopier.getPlatform() == 0) && multiChoiceMode) {
                // Each group holds exactly one element, so an option is checked or unchecked
                // through index 0 of its own group.
                mdsChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
                mdsChoice.append("Mobile Data System (MDS)", null);
                tcpChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
                tcpChoice.append("Direct TCP/IP", null);
                wapChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
                wapChoice.append("WAP Gateway", null);
            }
            // Otherwise, the options are offered in a choice group
            // that only allows one option to be selected.
            else {
                // Entry order fixes the indices 0 MDS, 1 TCP, 2 WAP. These map to connectionType
                // 0, 2 and 1 in loadSettings and saveSettings.
                channelChoice = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE);
                channelChoice.append("Mobile Data System (MDS)", null);
                channelChoice.append("Direct TCP/IP", null);
                channelChoice.append("WAP Gateway", null);
            }
            // The gateway fields are built but not appended here; they enter the form only through
            // setGatewayFieldsVisible(true). Each is limited to 80 characters, and TextField.ANY
            // does not restrict the port to digits.
            gatewayIpField = new TextField("WAP Gateway IP:", null, 80, TextField.ANY);
            gatewayIpField.setLayout(Item.LAYOUT_2);
            gatewayPortField = new TextField("WAP Gateway Port:", null, 80, TextField.ANY);
            gatewayPortField.setLayout(Item.LAYOUT_2);
            gatewayApnField = new TextField("WAP Gateway APN:", null, 80, TextField.ANY);
            gatewayApnField.setLayout(Item.LAYOUT_2);

            //--- Append the allocated items to the form
            append(channelLabel);
            append(new StringItem(null, "\n"));
            // In multiple choice-group mode, the separate choice groups
            // are added.
            if ((NewsCopier.getPlatform() == 0) && multiChoiceMode) {
                // Prepare the item(s) for display.
                append(mdsChoice);
                append(tcpChoice);
                append(wapChoice);
            }
            // Otherwise, a choice group with support for only
            // one selection is added.
            else
                append(channelChoice);
            // insertIndex is the index of the final spacer. Single mode: label 0, spacer 1,
            // channelChoice 2, spacer 3, spacer 4, so insertIndex is 4. Multiple mode: the three
            // groups take 2 to 4, so insertIndex is 6. Gateway fields inserted there come before
            // that last spacer.
            append(new StringItem(null, "\n"));
            // Keep track of the current insert index. Any new items will be
            // inserted after this location.
            insertIndex = append(new StringItem(null, "\n"));

            //--- Add a listener to detect changes in choice groups
            setItemStateListener(this);

            //--- Add any additional commands as necessary
            addCommands();
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Switch the display to this form.
     *
     * @return true always.
     */
    public final boolean showForm() {
        //--- Check what to change for connection options
        // Keep track of the previous display object, so it can be restored
        // later.
        previousDisplay = NewsCopier.display.getCurrent();

        //--- Prepare to show this form with the current data
        // We need to populate the form fields with the correct connection
        // information.
        loadSettings();

        //--- Show this form
        NewsCopier.display.setCurrent(this);
        return true;
    }

    /**
     * Process commands for this form.
     *
     * @param command  The command that was issued.
     * @param disp     The screen that received the command.
     */
    public final void commandAction(Command command, Displayable disp) {
        String  cmdStr = command.getLabel();

        // Done stores the edits and Cancel discards them; both return to the previous screen. The
        // labels must match those created in addCommands.
        if (cmdStr.equals("Done")) {
            exitForm(true);
        } else if (cmdStr.equals("Cancel"))
            exitForm(false);
    }

    /**
     * Update the UI when the state of an item changes.
     *
     * @param item  The UI element being updated.
     */
    public final void itemStateChanged(Item item) {
        //--- Multiple choice-group mode
        // The choice groups are distinct entities, so the others have to be
        // deselected here to keep only one option selected at a time.
        if ((NewsCopier.getPlatform() == 0) && multiChoiceMode) {
            // The gateway fields show be shown if the WAP gateway option is
            // selected.
            boolean[]  selected;

            // Find out which connection option changed
            if (item == mdsChoice) {
                // The group has one element, so selected has length 1 and selected[0] is the MDS
                // state. Unchecking MDS checks TCP instead, so one option stays checked.
                selected = new boolean[mdsChoice.size()];
                mdsChoice.getSelectedFlags(selected);
                if (selected[0]) {
                    //--- Deselect other options
                    tcpChoice.setSelectedIndex(0, false);
                    wapChoice.setSelectedIndex(0, false);
                    setGatewayFieldsVisible(false);
                } else {
                    //--- Select the TCP option
                    // This is done to ensure that a selection is always made.
                    tcpChoice.setSelectedIndex(0, true);
                    wapChoice.setSelectedIndex(0, false);
                    setGatewayFieldsVisible(false);
                }
            } else if (item == tcpChoice) {
                selected = new boolean[tcpChoice.size()];
                tcpChoice.getSelectedFlags(selected);
                // Unchecking TCP falls back to MDS rather than leaving nothing checked.
                if (selected[0]) {
                    //--- Deselect other options
                    mdsChoice.setSelectedIndex(0, false);
                    wapChoice.setSelectedIndex(0, false);
                    setGatewayFieldsVisible(false);
                } else {
                    //--- Select the MDS option
                    // This is done to ensure that a selection is always made.
                    mdsChoice.setSelectedIndex(0, true);
                    wapChoice.setSelectedIndex(0, false);
                    setGatewayFieldsVisible(false);
                }
            } else if (item == wapChoice) {
                selected = new boolean[wapChoice.size()];
                wapChoice.getSelectedFlags(selected);
                // Checking WAP clears the other two and shows the gateway fields. Unchecking it
                // falls back to MDS and hides them.
                if (selected[0]) {
                    //--- Deselect other options
                    mdsChoice.setSelectedIndex(0, false);
                    tcpChoice.setSelectedIndex(0, false);
                    setGatewayFieldsVisible(true);
                } else {
                    //--- Select the MDS option
                    // This is done to ensure that a selection is always made.
                    mdsChoice.setSelectedIndex(0, true);
                    tcpChoice.setSelectedIndex(0, false);
                    setGatewayFieldsVisible(false);
                }
            }
        }
        // Otherwise, the choice options are already
        // mutually exclusive.
        else {
            if (item == channelChoice) {
                // Indices follow the append order in buildContent; only index 2, WAP, shows the
                // gateway fields. An index of -1 matches no case and changes nothing.
                switch (channelChoice.getSelectedIndex()) {
                case 0:
                    setGatewayFieldsVisible(false);

                    break;

                case 1:
                    setGatewayFieldsVisible(false);

                    break;

                case 2:
                    setGatewayFieldsVisible(true);

                    break;
                }
            }
        }
    }

    /**
     * Clear all the fields of this object to make it ready to use a new form.
     */
    private void clearFields() {
        //--- Clear all fields
        channelLabel = null;
        channelChoice = null;
        gatewayIpField = null;
        gatewayPortField = null;
        gatewayApnField = null;
        mdsChoice = null;
        tcpChoice = null;
        previousDisplay = null;
        insertIndex = 0;
        multiChoiceMode = false;
    }

    /**
     * Add the standard commands to this form.
     */
    private void addCommands() {
        //--- Add the Done and Cancel commands
        if ((NewsCopier.getPlatform() == 0) && multiChoiceMode) {
            // Labels must match the strings tested in commandAction.
            addCommand(new Command("Done", "Done", Command.SCREEN, 0));
            addCommand(new Command("Cancel", "Cancel", Command.EXIT, 0));
        } else {
            addCommand(new Command("Cancel", "Cancel", Command.EXIT, 0));
            addCommand(new Command("Done", "Done", Command.SCREEN, 0));
        }

        //--- Set the command listener for the command events
        setCommandListener(this);
    }

    /**
     * Exit the form by restoring the display to the previous screen.
     * If specified, also store the settings.
     *
     * @param  commitChanges  Whether the changes made to the options in this
     *                        form should be stored.
     */
    private void exitForm(boolean commitChanges) {
        //--- Commit any pending changes
        if (commitChanges)
            saveSettings();

        //--- Return to the previous display
        if (previousDisplay != null)
            NewsCopier.display.setCurrent(previousDisplay);
    }

    /**
     * Populate the form from the current connection settings.
     */
    private void loadSettings() {
        //--- Determine which connection type to show
        // The connection type determines what information is show and which
        // option is selected.
        if (NewsCopier.settings.connectionType == 0) {
            // showForm calls this before the form becomes current, so the choices reflect stored
            // settings each time it opens. connectionType 0 is MDS, 2 is TCP and 1 is WAP. Any
            // other value leaves selections and field visibility as they were.
            if ((NewsCopier.getPlatform() == 0) && multiChoiceMode) {
                mdsChoice.setSelectedIndex(0, true);
                tcpChoice.setSelectedIndex(0, false);
                wapChoice.setSelectedIndex(0, false);
            } else
                channelChoice.setSelectedIndex(0, true);
            // For non-WAP types the gateway fields are emptied, so switching to WAP in this
            // session starts from blank fields, not the stored values.
            gatewayIpField.setString("");
            gatewayPortField.setString("");
            gatewayApnField.setString("");
            setGatewayFieldsVisible(false);
        } else if (NewsCopier.settings.connectionType == 2) {
            if ((NewsCopier.getPlatform() == 0) && multiChoiceMode) {
                mdsChoice.setSelectedIndex(0, false);
                tcpChoice.setSelectedIndex(0, true);
                wapChoice.setSelectedIndex(0, false);
            } else
                channelChoice.setSelectedIndex(1, true);
            gatewayIpField.setString("");
            gatewayPortField.setString("");
            gatewayApnField.setString("");
            setGatewayFieldsVisible(false);
        } else if (NewsCopier.settings.connectionType == 1)
        {
            // The WAP gateway option is special in that some additional
            // fields need to be initialized.
            if ((NewsCopier.getPlatform() == 0) && multiChoiceMode) {
                mdsChoice.setSelectedIndex(0, false);
                tcpChoice.setSelectedIndex(0, false);
                wapChoice.setSelectedIndex(0, true);
            } else
                channelChoice.setSelectedIndex(2, true);
            // Stored gateway values are loaded only when WAP is the saved type.
            gatewayIpField.setString(NewsCopier.settings.gatewayIp);
            gatewayPortField.setString(NewsCopier.settings.gatewayPort);
            gatewayApnField.setString(NewsCopier.settings.gatewayApn);

            // Only show the WAP gateway fields if this
            // network type is active.
            setGatewayFieldsVisible(true);
        }
    }

    /**
     * Read the data from the input fields and store it in the connection
     * settings.
     */
    private void saveSettings() {
        //--- Determine what connection option is set
        // The WAP gateway data fields are only saved if the WAP gateway
        // option is selected.
        if ((NewsCopier.getPlatform() == 0) && multiChoiceMode) {
            if (mdsChoice.getSelectedIndex() == 0)
                NewsCopier.settings.connectionType = 0;
            else if (tcpChoice.getSelectedIndex() == 0)
                NewsCopier.settings.connectionType = 2;
            else {
                NewsCopier.settings.connectionType = 1;
                NewsCopier.settings.gatewayIp = gatewayIpField.getString();
                NewsCopier.settings.gatewayPort = gatewayPortField.getString();
                NewsCopier.settings.gatewayApn = gatewayApnField.getString();
            }
        } else {
            // Index 0 maps to connectionType 0, index 1 to 2, and anything else to 1.
            if (channelChoice.getSelectedIndex() == 0)
                NewsCopier.settings.connectionType = 0;
            else if (channelChoice.getSelectedIndex() == 1)
                NewsCopier.settings.connectionType = 2;
            else {
                // Gateway values are stored as typed, empty strings included. Choosing MDS or TCP
                // leaves the previously stored gateway values untouched.
                NewsCopier.settings.connectionType = 1;
                NewsCopier.settings.gatewayIp = gatewayIpField.getString();
                NewsCopier.settings.gatewayPort = gatewayPortField.getString();
                NewsCopier.settings.gatewayApn = gatewayApnField.getString();
            }
        }
    }

    /**
     * Show or hide the gateway setting form items. This effectively disables
     * the ability to enter the gateway setting information if that is not
     * required.
     *
     * @param  visible  Whether the gateway settings should be showing.
     */
    private void setGatewayFieldsVisible(boolean visible) {
        // Try to ensure that the index does not go out of range.
        try {
            //--- Show or hide the gateway fields
            int  fieldIndex = insertIndex;

            // The fields are inserted at insertIndex in IP, port, APN order, ahead of the trailing
            // spacer. Any exception here is swallowed, and the form keeps whatever state it
            // reached.
            if (visible) {
                insert(fieldIndex++, gatewayIpField);
                insert(fieldIndex++, gatewayPortField);
                insert(fieldIndex, gatewayApnField);
            } else if (NewsCopier.indexOf(this, gatewayIpField) != -1) {
                // Each delete shifts the following items down one place, so deleting the same
                // index three times removes IP, port and APN in turn. Hidden fields stay as they
                // are, and so does the trailing spacer.
                delete(fieldIndex);
                delete(fieldIndex);
                delete(fieldIndex);
            }
        } catch (Exception e) {
        }
    }
}
