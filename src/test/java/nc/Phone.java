package nc;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;

import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Runs the MIDlet in MicroEmulator, headless and in this JVM, and works its screens as a user
 * would: it reads what they show and fires their commands by label.
 */
final class Phone {
    private static final String BROWSER = "MIDlet requests that the device handle the following URL: ";

    /** The addresses handed to the phone's browser. */
    static final java.util.List<String> browsed = Collections.synchronizedList(new ArrayList<>());

    static {
        try {
            System.setProperty("user.home",
                    Files.createTempDirectory("phone").toAbsolutePath().toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Message.addListener((level, title, text, error) -> {
            if (text.startsWith(BROWSER)) {
                browsed.add(text.substring(BROWSER.length()));
            }
        });
    }

    private Phone() {
    }

    private static feedserver.FeedServer server;

    /** The feed server stand-in on a free loopback port, started with the first call. */
    static synchronized feedserver.FeedServer server() {
        try {
            if (server == null) {
                server = feedserver.FeedServer.start(0);
            }
            return server;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the MIDlet with an empty store and continues past the welcome to the list. */
    static void startToList() {
        start();
        fire("Continue");
        feedserver.FeedServer.requests.clear();
    }

    /** Starts the MIDlet on a phone with an empty store. */
    static Displayable start() {
        File store = org.microemu.app.Config.getConfigPath();
        File[] suites = store.listFiles();
        for (int i = 0; (suites != null) && (i < suites.length); i += 1) {
            for (File file : suites[i].listFiles()) {
                file.delete();
            }
        }
        return restart();
    }

    /** Starts the MIDlet again, with what it stored before. */
    static Displayable restart() {
        NewsCopier.display = null;
        Headless.main(new String[] { "--quiet", "--rms", "file", "--appclassloader", "system",
                "nc.NewsCopier" });
        waitUntil(() -> NewsCopier.display != null);
        settle();
        return current();
    }

    /** Waits until the screen changes that the phone was asked for have been made. */
    static void settle() {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        NewsCopier.display.callSerially(done::countDown);
        try {
            done.await(5, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static Displayable current() {
        return NewsCopier.display.getCurrent();
    }

    /** Adds a feed through the wizard's URL screen, from the channel list. */
    static void addFeed(String title, String address) {
        fire("Add");
        choose((javax.microedition.lcdui.ChoiceGroup) ((Form) current()).get(2), 1, true);
        fire("Next");
        ((javax.microedition.lcdui.TextField) ((Form) current()).get(0)).setString(title);
        ((javax.microedition.lcdui.TextField) ((Form) current()).get(1)).setString(address);
        fire("Done");
    }

    /** From the channel list, reads the first story of the feed at row, then exits. */
    static void readFirstStoryAndExit(int row) {
        select(row);
        select(0);
        fire("Back");
        fire("Back");
        fire("Exit");
    }

    /** The feeds of every group, in the channel list's order. */
    static java.util.List<unnamed.Article> feeds() {
        java.util.List<unnamed.Article> feeds = new ArrayList<>();
        for (Object group : NewsCopier.feedStore.channels) {
            for (Object feed : ((unnamed.Channel) group).articles) {
                feeds.add((unnamed.Article) feed);
            }
        }
        return feeds;
    }

    static void waitForRefresh() {
        waitUntil(() -> !NewsCopier.feedStore.refreshing);
        settle();
    }

    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The labels of the commands the current screen offers. */
    static java.util.List<String> labels() {
        java.util.List<String> labels = new ArrayList<>();
        for (Command command : commands(current())) {
            labels.add(command.getLabel());
        }
        return labels;
    }

    /** The labels of the commands the current screen offers, in no order. */
    static java.util.Set<String> labelSet() {
        return new java.util.TreeSet<>(labels());
    }

    static java.util.Set<String> set(String... labels) {
        return new java.util.TreeSet<>(java.util.Arrays.asList(labels));
    }

    /** Fires the current screen's command of that label. */
    static void fire(String label) {
        Displayable screen = current();
        for (Command command : commands(screen)) {
            if (command.getLabel().equals(label)) {
                ((CommandListener) call(Displayable.class, screen, "getCommandListener"))
                        .commandAction(command, screen);
                if (!label.equals("Exit")) {
                    settle();
                }
                return;
            }
        }
        throw new AssertionError("no " + label + " on " + screen.getTitle() + ": " + labels());
    }

    /** Fires the default command of the current form's item of that label. */
    static void fireItem(String label) {
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i += 1) {
            Item item = form.get(i);
            Command command = (Command) field(Item.class, item, "defaultCommand");
            if ((command != null) && command.getLabel().equals(label)) {
                ((ItemCommandListener) field(Item.class, item, "commandListener"))
                        .commandAction(command, item);
                settle();
                return;
            }
        }
        throw new AssertionError("no item command " + label);
    }

    /** Sets the choice of a form's choice group as a user would, telling the form of it. */
    static void choose(javax.microedition.lcdui.ChoiceGroup group, int index, boolean selected) {
        group.setSelectedIndex(index, selected);
        Object listener = field(Form.class, current(), "itemStateListener");
        if (listener != null) {
            ((javax.microedition.lcdui.ItemStateListener) listener).itemStateChanged(group);
        }
    }

    /** Selects row index of the current list and fires its select command. */
    static void select(int index) {
        List list = (List) current();
        list.setSelectedIndex(index, true);
        fire(((Command) field(List.class, list, "selCommand")).getLabel());
    }

    /** The rows of the current list. */
    static java.util.List<String> rows() {
        List list = (List) current();
        java.util.List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.size(); i += 1) {
            rows.add(list.getString(i));
        }
        return rows;
    }

    /** The text of the current form's items that show text. */
    static String text() {
        Form form = (Form) current();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < form.size(); i += 1) {
            if (form.get(i) instanceof javax.microedition.lcdui.StringItem) {
                text.append(((javax.microedition.lcdui.StringItem) form.get(i)).getText()).append('|');
            }
        }
        return text.toString();
    }

    @SuppressWarnings("unchecked")
    private static java.util.List<Command> commands(Displayable screen) {
        java.util.List<Command> commands = new ArrayList<>(
                (Vector<Command>) call(Displayable.class, screen, "getCommands"));
        if (screen instanceof List) {
            commands.add((Command) field(List.class, screen, "selCommand"));
        }
        return commands;
    }

    private static Object call(Class<?> type, Object target, String name) {
        try {
            Method method = type.getDeclaredMethod(name);
            method.setAccessible(true);
            return method.invoke(target);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Object field(Class<?> type, Object target, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
