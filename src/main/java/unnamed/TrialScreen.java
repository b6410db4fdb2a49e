/*
 * Shows a logo and a trial-period message. state and day choose the text, and state also chooses
 * the commands at the moment the screen is shown. initContent must run before setState or setDay,
 * because the message is written to textItem, which initContent creates. The constructor defaults
 * are state 3 and day 1.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import nc.NewsCopier;

public final class TrialScreen extends Form {
    /**
     * Read by both updateText and addCommands; values other than 1 and 3 give the ended-trial text
     * and no Continue command.
     */
    public int state = -1;
    public int day = -1;
    public ImageItem imageItem = null;
    public StringItem textItem = null;

    public TrialScreen(String title) {
        super(title);
        clearFields();
    }

    /**
     * Builds logo, spacer and text, loads the logo from NewsCopier.getLogoPath, and writes the
     * message for the current state and day. Exceptions are swallowed and true is always returned.
     */
    public final boolean initContent() {
        try {
            imageItem = new ImageItem(null, null,
                    Item.LAYOUT_CENTER, "");
            imageItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_CENTER);
            textItem = new StringItem(null, null, Item.PLAIN);
            // Platform 2 keeps the text item's default layout; other platforms center it.
            if (NewsCopier.getPlatform() != 2) {
                textItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_CENTER);
            }

            append(imageItem);
            append(new StringItem(null, "\n", Item.PLAIN));
            append(textItem);

            imageItem.setImage(NewsCopier.loadImage(NewsCopier.getLogoPath(this)));
            updateText();
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Commands are chosen from state at this call; a later setState changes the text but not the
     * commands.
     */
    public final boolean showWithCommands(CommandListener commandListener) {
        addCommands(commandListener);
        NewsCopier.display.setCurrent(this);
        return true;
    }

    /**
     * Rewrites the message at once, which needs textItem from initContent.
     */
    public final void setState(int state) {
        this.state = state;
        updateText();
    }

    public final void setDay(int day) {
        this.day = day;
        updateText();
    }

    private void clearFields() {
        state = 3;
        day = 1;
        imageItem = null;
        textItem = null;
    }

    /**
     * Platform 0 puts Exit last. Other platforms put Exit first and leave it out on platform 1.
     * Buy Now is offered in every case.
     */
    private void addCommands(CommandListener commandListener) {
        // states 1 and 3 mean the trial is still running
        if ((state == 1)
                || (state == 3)) {
            if (NewsCopier.getPlatform() == 0) {
                addCommand(new Command(
                        "Continue", "Continue", Command.ITEM, 0));
                addCommand(new Command(
                        "Buy Now", "Buy Now", Command.ITEM, 1));
                addCommand(new Command(
                        "Exit", "Exit", Command.EXIT, 0));
            } else {
                if (NewsCopier.getPlatform() != 1) {
                    this.addCommand(new Command(
                            "Exit", "Exit", Command.EXIT, 0));
                }
                addCommand(new Command(
                        "Continue", "Continue", Command.ITEM, 0));
                addCommand(new Command("Buy Now", "Buy Now", Command.ITEM, 1));
            }
        } else {
            if (NewsCopier.getPlatform() == 0) {
                addCommand(new Command("Buy Now", "Buy Now", Command.ITEM, 0));
                addCommand(new Command("Exit", "Exit", Command.EXIT, 0));
            } else {
                if (NewsCopier.getPlatform() != 1) {
                    this.addCommand(new Command("Exit", "Exit", Command.EXIT, 0));
                }
                addCommand(new Command("Buy Now", "Buy Now", Command.ITEM, 0));
            }
        }
        setCommandListener(commandListener);
    }

    /**
     * Example: state 1 and day 4 give "You are now on day 4 of your 15 day trial period.",
     * followed by the registration line with the app name filled into "%s" and then the Continue
     * line. The 15-day length is a constant in both messages.
     */
    private void updateText() {
        StringBuffer stringBuffer = new StringBuffer();

        if ((state == 1)
                || (state == 3)) {
            stringBuffer.append("You are now on day ");
            stringBuffer.append(day);
            stringBuffer.append(" of your ");
            stringBuffer.append(15);
            stringBuffer.append(" day trial period.");
            stringBuffer.append(FormatUtil.replacePlaceholder(
                    "\n\nTo find out how to register"
                    + " %s please press 'Buy Now'.",
                    NewsCopier.getAppName()));
            stringBuffer.append("\n\nTo continue your evaluation,"
                    + " press 'Continue'.");
        } else {
            stringBuffer.append("You have reached the end of your ");
            stringBuffer.append(15);
            stringBuffer.append(FormatUtil.replacePlaceholder(
                    " day trial period.\n\nWe hope you have enjoyed using"
                    + " %s.", NewsCopier.getAppName()));
            stringBuffer.append("\n\nIf you want to continue use the"
                    + " program, you must REGISTER it.\n\n"
                    + "Please press 'Buy Now' to register the program.");
        }
        textItem.setText(stringBuffer.toString());
    }
}
