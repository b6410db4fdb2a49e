package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

import nc.NewsCopier;

/**
 * This class manages a form that is used to display the "About" information
 * for the current product.
 * <p>
 * This class displays information that is specific to the current product.
 * The information includes the name of the product, the version, a copyright,
 * the company that makes the product, and an optional URL link for more
 * information.
 */
public final class AboutForm extends Form implements CommandListener, ItemCommandListener
{
    /** An item to display the product's logo. */
    private ImageItem  logo;

    /** An item to display the product's name. */
    private StringItem nameItem;
    /** An item to display the product's version. */
    private StringItem versionItem;
    /** An item to display the product's copyright. */
    private StringItem copyrightItem;
    /** An item to display the product's company. */
    private StringItem companyItem;

    /** An item to display an optional URL link for the product. */
    private StringItem linkItem;

    /** The screen that was shown before this form. */
    private Displayable previousDisplay;

    /**
     * Instantiate this form, and initialize its data.
     *
     * @param title  The form's title.
     */
    public AboutForm(String title) {
        // The form starts with every item null; buildContent must run before showForm, or the form
        // is shown empty.
        super(title);

        clearFields();
    }

    /**
     * Allocate and initialize all variable parts of the form and add them
     * to the container.
     *
     * @return true always; any failure while building is ignored.
     */
    public final boolean buildContent() {
        // Any exception ends the build early. Items appended before the failure stay on the form,
        // later ones are missing, and true is still returned.
        try {
            //--- Construct the items in the form
            int  logoLayout, textLayout;

            //--- Allocate the items in the form
            // The first step is determine which layout is to be used; it
            // depends on the platform.
            if (NewsCopier.getPlatform() == 2) {
                // On platform 2, LAYOUT_NEWLINE_AFTER puts each item on its own row. On other
                // platforms items are only centered, so the "\n" spacer items appended below
                // supply the line breaks.
                logoLayout = Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER;
                textLayout = Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER;
            } else {
                logoLayout = Item.LAYOUT_2 | Item.LAYOUT_CENTER;
                textLayout = Item.LAYOUT_2 | Item.LAYOUT_CENTER;
            }
            // The image starts null with empty alt text; it is set only after all items are
            // appended.
            logo = new ImageItem(null, null, Item.LAYOUT_CENTER, "");
            logo.setLayout(logoLayout);
            nameItem = new StringItem(null, null, Item.PLAIN);
            nameItem.setLayout(textLayout);
            // Custom fonts are applied only off platform 2; platform 2 keeps the default font for
            // these items.
            if (NewsCopier.getPlatform() != 2)
                NewsCopier.setItemFont(nameItem, true, Font.STYLE_BOLD,
                                  false, Font.SIZE_MEDIUM);
            versionItem = new StringItem(null, null, Item.PLAIN);
            versionItem.setLayout(textLayout);
            if (NewsCopier.getPlatform() != 2)
                NewsCopier.setItemFont(versionItem, true, Font.STYLE_ITALIC,
                                  true, Font.SIZE_SMALL);
            copyrightItem = new StringItem(null, null, Item.PLAIN);
            copyrightItem.setLayout(textLayout);
            companyItem = new StringItem(null, null, Item.PLAIN);
            companyItem.setLayout(textLayout);

            // Only hyperlink-capable devices get the HYPERLINK appearance and the default command.
            // Otherwise the link is plain text with no command, so commandAction(Command, Item) is
            // never reached for it.
            if (NewsCopier.supportsHyperlinks()) {
                linkItem = new StringItem(null, null, Item.HYPERLINK);
                linkItem.setLayout(textLayout);
                if (NewsCopier.getPlatform() != 2)
                    NewsCopier.setItemFont(linkItem, true, Font.STYLE_UNDERLINED,
                                      false, Font.SIZE_MEDIUM);
                // Commands are dispatched by label, so these two strings must match the ones
                // tested in commandAction(Command, Item).
                linkItem.setDefaultCommand(new Command("Show Link",
                                                       "Show this Link",
                                                       Command.ITEM, 1));
                linkItem.setItemCommandListener(this);
            } else {
                linkItem = new StringItem(null, null, Item.PLAIN);
                linkItem.setLayout(textLayout);
            }

            //--- Append the allocated items to the form
            append(logo);
            // Platform 2 already breaks after the logo through LAYOUT_NEWLINE_AFTER, so the spacer
            // is added only elsewhere.
            if (NewsCopier.getPlatform() != 2)
                append(new StringItem(null, "\n"));
            append(nameItem);
            append(versionItem);
            append(new StringItem(null, "\n"));
            append(copyrightItem);
            append(companyItem);
            // Platforms 1 and 2 get no spacer before the link.
            if (NewsCopier.getPlatform() != 2 && NewsCopier.getPlatform() != 1)
                append(new StringItem(null, "\n"));
            append(linkItem);

            //--- Add the OK command to the form
            addOkCommand();

            //--- Initialize the items in the form
            logo.setImage(NewsCopier.loadImage(NewsCopier.getLogoPath(this)));

            String  prodName, verText;

            prodName = NewsCopier.getAppName();
            // The version text defaults to the trial wording and is replaced when getLicenseType()
            // is nonzero.
            verText = new StringBuffer().append("Trial").append(' ').append("version")
                                                        .append(' ').append("2.0.3").toString();
            if (NewsCopier.getLicenseType() != 0)
                verText = new StringBuffer().append("Registered").append(' ').append("version")
                                                                .append(' ').append("2.0.3").toString();

            nameItem.setText(prodName);
            versionItem.setText(verText);
            copyrightItem.setText(new StringBuffer().append("Copyright ")
                                                    .append(((char) 0x00A9)).append(' ')
                                                    .append("2005-2007").toString());
            companyItem.setText("Example Vendor Inc.");

		    // Narrow screens show a shorter link text; the address opened on "Show Link" is fixed
		    // and does not depend on this text.
		    if (NewsCopier.hasWideScreen(this)) {
                linkItem.setText("www.vendor.example");
            } else {
                linkItem.setText("vendor.example");
            }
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
        //--- Show this form
        // Keep track of the previous display object, so it can be restored
        // later.
        previousDisplay = NewsCopier.display.getCurrent();

        // previousDisplay is read before this form becomes current. If the form is already
        // showing, previousDisplay becomes the form itself, and OK then stays on it.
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

        // Matched by label, so the text must stay equal to the label given in addOkCommand.
        if (cmdStr.equals("OK")) {
            //--- Return to the previous display
            returnToPrevious();
        }
    }

    /**
     * Process commands for an item on this form.
     *
     * @param command  The command that was issued.
     * @param item     The item that received the command.
     */
    public final void commandAction(Command command, Item item) {
        String  cmdStr = command.getLabel();

        // Both the short and the long label of the link command are accepted.
        if (cmdStr.equals("Show Link") || cmdStr.equals("Show this Link")) {
    	    //--- Show the link
    	    NewsCopier.browser.openUrl("http://www.vendor.example");
	    }
    }

    /**
     * Clear all the fields of this object to make it ready to use a new form.
     */
    private void clearFields() {
        //--- Clear all fields
        logo = null;
        nameItem = null;
        versionItem = null;
        copyrightItem = null;
        companyItem = null;
        linkItem = null;
        previousDisplay = null;
    }

    /**
     * Add the standard commands to this form.
     */
    private void addOkCommand() {
        //--- Add the OK command
        addCommand(new Command("OK", "OK", Command.EXIT, 0));

        //--- Set the command listener for the command events
        setCommandListener(this);
    }

    /**
     * Returns the display to the previous screen when an OK command is
     * processed.
     */
    private void returnToPrevious() {
        //--- Return to the previous display
        if (previousDisplay != null)
            NewsCopier.display.setCurrent(previousDisplay);
    }
}
