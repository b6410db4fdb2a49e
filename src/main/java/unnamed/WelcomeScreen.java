/*
 * Shows a logo and an introductory text. initContent builds the items and attaches the commands,
 * and show makes the form current. The text gains an evaluation paragraph when
 * NewsCopier.getLicenseType() is 0, and a "press 'Continue'" hint on platform 0.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import nc.NewsCopier;

public final class WelcomeScreen extends Form {
    public ImageItem logoItem = null;
    public StringItem textItem = null;

    public WelcomeScreen(String title) {
        super(title);
        clearFields();
    }

    /**
     * Commands are attached before the logo loads, so they stay present even if loading the logo
     * or building the text throws. Exceptions are swallowed and true is always returned.
     */
    public final boolean initContent(CommandListener commandListener) {
        try {
            logoItem = new ImageItem(null, null,
                    Item.LAYOUT_CENTER, "");
            logoItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_CENTER);
            textItem = new StringItem(null, null, Item.PLAIN);
            // Platform 2 keeps the text item's default layout; other platforms center it.
            if (NewsCopier.getPlatform() != 2) {
                textItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_CENTER);
            }

            append(logoItem);
            append(new StringItem(null, "\n", Item.PLAIN));
            append(textItem);

            addCommands(commandListener);
            logoItem.setImage(NewsCopier.loadImage(NewsCopier.getLogoPath(this)));

            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(FormatUtil.replacePlaceholder(
                    "Welcome to %s.\n\n", NewsCopier.getAppName()));
            stringBuffer.append("This RSS newsreader puts the latest"
                    + " headlines, weather, sports, business, and entertainment"
                    + " news right in your hands.\n\n"
                    + "You just need to select what news feeds (Channels)"
                    + " you are interested in.");
            if (NewsCopier.getLicenseType() == 0) {
                stringBuffer.append("\n\n");
                stringBuffer.append("You may evaluate the program for "
                        + 15 + " days.\n\n"
                        + "After that, if you want continue using the"
                        + " program, you must REGISTER it.");
            }
            if (NewsCopier.getPlatform() == 0) {
                stringBuffer.append("\n\n");
                stringBuffer.append("To get started, please press 'Continue'.");
            }
            textItem.setText(stringBuffer.toString());
        } catch (Exception e) {
        }
        return true;
    }

    public final boolean show() {
        NewsCopier.display.setCurrent(this);
        return true;
    }

    private void clearFields() {
        logoItem = null;
        textItem = null;
    }

    /**
     * Platform 0 gets Continue then Exit. Other platforms get Exit, except on platform 1, then
     * Continue, so platform 1 shows only Continue.
     */
    private void addCommands(CommandListener commandListener) {
        if (NewsCopier.getPlatform() == 0) {
            addCommand(new Command(
                    "Continue", "Continue", Command.ITEM, 0));
            addCommand(new Command("Exit", "Exit", Command.EXIT, 0));
        } else {
            if (NewsCopier.getPlatform() != 1) {
                this.addCommand(new Command("Exit", "Exit", Command.EXIT, 0));
            }
            this.addCommand(new Command("Continue", "Continue", Command.ITEM, 0));
        }
        setCommandListener(commandListener);
    }
}
