/*
 * Shows one story of an article. setStory picks the story and form title, and refresh reads the
 * stored page, parses it with HtmlParser, fills title, body and image items, then updates Next and
 * Previous. The public article field and setStory must both be set before refresh does anything,
 * and initForm must have run so the command fields exist. Items are rebuilt on each refresh, and
 * their arrangement depends on NewsCopier.isFullLayout.
 */
package unnamed;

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

public final class StoryScreen extends Form {
    public Article article = null;
    private Story story = null;
    /**
     * Stays -1 until setStory; together with article.id it builds the story and image paths.
     */
    private int storyIndex = -1;
    private StringItem titleItem = null;
    private StringItem bodyItem = null;
    private ImageItem imageItem = null;
    /**
     * Kept as fields so updateNavCommands can attach and detach the same objects.
     */
    private Command nextCommand = null;
    private Command previousCommand = null;

    public StoryScreen(String title) {
        super(title);
        clearFields();
    }

    /**
     * Exceptions from building items or commands are swallowed, so true is returned even if setup
     * stopped partway.
     */
    public final boolean initForm(CommandListener commandListener) {
        try {
            createItems();
            addCommands(commandListener);
        } catch (Exception ex) {
        }
        return true;
    }

    public final boolean show() {
        NewsCopier.display.setCurrent(this);
        return true;
    }

    public final Displayable getDisplayable() {
        return this;
    }

    /**
     * A null story or title leaves the current form title in place.
     */
    public final void setStory(int storyIndex, Story story) {
        this.storyIndex = storyIndex;
        this.story = story;
        if ((story != null) && (story.title != null)) {
            applyTitle(story.title);
        }
    }

    /**
     * A null article or story returns before anything changes. Items are recreated before the file
     * checks, so a missing or unreadable story file leaves blank items. Any exception ends the
     * refresh silently.
     */
    public final void refresh() {
        try {
            if ((article == null) || (story == null)) {
                return;
            }
            deleteAll();
            createItems();

            String path = null;
            String bodyText = null;
            StringHolder pageHolder = null;
            StringHolder titleHolder = null;
            StringHolder keywordsHolder = null;
            StringHolder headingHolder = null;

            path = ImagePaths.storyPath(article.id, storyIndex);
            if (!ContentFilter.exists(path)) {
                return;
            }

            pageHolder = new StringHolder();
            if (!ContentFilter.readText(path, pageHolder)) {
                return;
            }

            titleHolder = new StringHolder();
            headingHolder = new StringHolder();
            keywordsHolder = new StringHolder();
            // Returns the body text and fills the title, heading and keywords holders; story.title
            // is passed in as well.
            bodyText = HtmlParser.parse(pageHolder.value,
                    story.title, titleHolder, headingHolder, keywordsHolder);

            if (titleHolder.value != "") {
                applyTitle(titleHolder.value);
            }
            // Full layout puts heading and body in separate items. Compact layout has no bodyItem
            // on the form, so the heading, a blank line and the body are joined into titleItem.
            if (NewsCopier.isFullLayout()) {
                if (headingHolder.value != "") {
                    titleItem.setText(headingHolder.value);
                }
                bodyItem.setText(bodyText);
            } else {
                StringBuffer stringBuffer = new StringBuffer();
                if (headingHolder.value != "") {
                    stringBuffer.append(headingHolder.value);
                    stringBuffer.append("\n\n");
                }

                stringBuffer.append(bodyText);
                titleItem.setText(stringBuffer.toString());
            }

            // Image 0 of this story; loadImage falls back to a second path when this one yields no
            // image.
            path = ImagePaths.imagePath(article.id, storyIndex, 0);
            loadImage(path);
            updateNavCommands();
        } catch (Exception ex) {
        }
    }

    /**
     * Runs from the constructor, so refresh returns at once until article and a story are set.
     */
    private void clearFields() {
        article = null;
        story = null;
        storyIndex = -1;
        bodyItem = null;
        nextCommand = null;
        previousCommand = null;
    }

    /**
     * Full layout appends title, spacer, image, spacer and body, with a bold medium title. Compact
     * layout appends only title and image. A failure partway leaves whatever was already appended.
     */
    private void createItems() {
        try {
            titleItem = new StringItem(null, null, Item.PLAIN);
            titleItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_LEFT);
            if (NewsCopier.isFullLayout()) {
                NewsCopier.setItemFont(titleItem, true, Font.STYLE_BOLD, false, Font.SIZE_MEDIUM);
            }

            bodyItem = new StringItem(null, null, Item.PLAIN);
            bodyItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_LEFT);

            imageItem = new ImageItem(null, null, Item.LAYOUT_LEFT, "");
            imageItem.setLayout(Item.LAYOUT_2);

            append(titleItem);
            if (NewsCopier.isFullLayout()) {
                append(new StringItem(null, "\n", Item.PLAIN));
                append(imageItem);
                append(new StringItem(null, "\n", Item.PLAIN));
                append(bodyItem);
            } else {
                append(imageItem);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Both branches add the same four commands; only the position of Back in the order differs.
     */
    private void addCommands(CommandListener commandListener) {
        if (NewsCopier.getPlatform() == 0) {
            nextCommand = new Command("Next", "Next Story", Command.SCREEN, 0);
            addCommand(nextCommand);
            previousCommand = new Command(
                    "Previous", "Previous Story", Command.SCREEN, 1);
            addCommand(previousCommand);
            addCommand(new Command(
                    "Read Online", "Read Story Online", Command.SCREEN, 2));
            addCommand(new Command("Back", "Back", Command.EXIT, 0));
        } else {
            addCommand(new Command("Back", "Back", Command.EXIT, 0));
            nextCommand = new Command("Next", "Next Story", Command.SCREEN, 0);
            addCommand(nextCommand);
            previousCommand = new Command(
                    "Previous", "Previous Story", Command.SCREEN, 1);
            addCommand(previousCommand);
            addCommand(new Command(
                    "Read Online", "Read Story Online", Command.SCREEN, 2));
        }
        setCommandListener(commandListener);
    }

    /**
     * getNeighbour(false) is checked for Next and getNeighbour(true) for Previous. Each command
     * is shown only while a neighbour exists.
     */
    private void updateNavCommands() {
        if (NewsCopier.getPlatform() == 0) {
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
        } else {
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
        }
    }

    /**
     * Exceptions from setTitle are ignored.
     */
    private void applyTitle(String title) {
        if (title == null) {
            return;
        }
        try {
            setTitle(title);
        } catch (Exception ex) {
        }
    }

    /**
     * If the first path loads, it is shown; otherwise the fallback path's image is shown. When
     * neither path yields an image, the image item is cleared.
     */
    private void loadImage(String imagePath) {
        try {
            Image image = NewsCopier.loadImage(imagePath);

            if (image != null) {
                imageItem.setImage(image);
            } else {
                image = NewsCopier.loadImage(ImagePaths.pathFor(article.id, storyIndex, 0));
                imageItem.setImage(image);
            }
        } catch (Exception ex) {
        }
    }
}
