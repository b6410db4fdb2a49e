/*
 * Tests the welcome screen, the trial period, About and Options. Phone.start deletes the stored
 * record files before launching, so a test begins on a first start, while Phone.restart keeps
 * them. The trial day comes from NewsCopier.settings.startDay, counted in whole days since the
 * epoch. A test writes that value and then fires Exit, so the restarted MIDlet reads it back.
 * Addresses the MIDlet asks the device to open reach Phone.browsed, which Phone collects from the
 * emulator's messages.
 */
package nc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start, the trial, About and Options. */
public class StartTest {
    /**
     * Milliseconds per day, used to convert the current time into the day number that startDay
     * holds.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void firstStartWelcomesThenListsNoChannelsAndExits() {
        // On an empty store, the welcome text appears with no trial day and no Buy Now command.
        Phone.start();
        String text = Phone.text();
        assertTrue(text, text.contains("Welcome to NewsCopier."));
        assertTrue(text, text.contains("You may evaluate the program for 15 days."));
        assertTrue(text, text.contains("To get started, please press 'Continue'."));
        assertEquals(Phone.set("Continue", "Exit"), Phone.labelSet());

        Phone.fire("Continue");
        assertEquals("NewsCopier", Phone.current().getTitle());
        assertEquals(Arrays.asList(), Phone.rows());
        assertEquals(Phone.set("Exit", "Add", "Options", "About", "Show"), Phone.labelSet());

        Phone.fire("Exit");
        // After Exit, the emulator's current MIDlet is no longer a NewsCopier.
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof NewsCopier);
    }

    @Test
    public void laterStartShowsTheTrialDayAndBuyNowOpensTheVendor() {
        Phone.start();
        Phone.fire("Exit");
        // The first start stored today as the start day, so a restart on the same day reports day
        // 1.
        Phone.restart();
        String text = Phone.text();
        assertTrue(text, text.contains("You are now on day 1 of your 15 day trial period."));
        assertEquals(Phone.set("Continue", "Buy Now", "Exit"), Phone.labelSet());

        Phone.fire("Buy Now");
        // Buy Now asks the device to open the vendor's address, which Phone.browsed records.
        Phone.waitUntil(() -> Phone.browsed.contains("http://www.vendor.example"));
        Phone.fire("Continue");
        assertEquals(Phone.set("Exit", "Add", "Options", "About", "Show"), Phone.labelSet());
    }

    @Test
    public void trialRunsForDaysOneToFifteenOnly() {
        Phone.start();
        // With startDay set to today minus 14, the MIDlet reports day 15, the last day, and still
        // offers Continue. Minus 15 ends the trial and leaves only Buy Now and Exit.
        assertTrialDay(14, "You are now on day 15 of your 15 day trial period.",
                "Continue", "Buy Now", "Exit");
        assertTrialDay(15, "You have reached the end of your 15 day trial period.",
                "Buy Now", "Exit");
        // A clock set back before the first start does not reopen the trial.
        assertTrialDay(-2, "You have reached the end of your 15 day trial period.",
                "Buy Now", "Exit");
    }

    private static void assertTrialDay(int daysAgo, String expected, String... commands) {
        NewsCopier.settings.startDay = (int) (System.currentTimeMillis() / DAY) - daysAgo;
        Phone.fire("Exit");
        Phone.restart();
        assertTrue(Phone.text(), Phone.text().contains(expected));
        assertEquals(Phone.set(commands), Phone.labelSet());
    }

    @Test
    public void aboutShowsTheProductAndOpensItsLink() {
        Phone.startToList();
        Phone.fire("About");
        String text = Phone.text();
        for (String part : new String[] { "NewsCopier", "Trial version 2.0.3",
                "Copyright \u00a9 2005-2007", "Example Vendor Inc.", "vendor.example" }) {
            assertTrue(text, text.contains(part));
        }
        // Fires the default command of the About form's link item, which opens the same address as
        // Buy Now.
        Phone.fireItem("Show Link");
        Phone.waitUntil(() -> Phone.browsed.contains("http://www.vendor.example"));
        Phone.fire("OK");
        assertEquals(Phone.set("Exit", "Add", "Options", "About", "Show"), Phone.labelSet());
    }

    @Test
    public void optionsKeepTheConnectionChoiceAcrossARestart() {
        Phone.startToList();
        Phone.fire("Options");
        Form form = (Form) Phone.current();
        ChoiceGroup choice = (ChoiceGroup) form.get(2);
        assertEquals("Mobile Data System (MDS)", choice.getString(choice.getSelectedIndex()));
        // With the default choice, only five items are shown, because the gateway fields are not
        // added yet.
        int hidden = form.size();
        // The label, the choice and the three spacers: hiding absent gateway fields deletes none.
        assertEquals(5, hidden);
        // Choosing index 2, the WAP gateway, inserts three fields at items 4 to 6, giving 8 items.
        // Choosing 1 removes them again.
        Phone.choose(choice, 2, true);
        assertEquals(hidden + 3, form.size());
        Phone.choose(choice, 1, true);
        assertEquals(hidden, form.size());
        Phone.choose(choice, 2, true);
        ((TextField) form.get(4)).setString("10.0.0.1");
        ((TextField) form.get(5)).setString("9201");
        ((TextField) form.get(6)).setString("apn");
        Phone.fire("Done");
        assertEquals("NewsCopier", Phone.current().getTitle());

        Phone.fire("Options");
        Phone.choose(choice, 1, true);
        // Cancel discards the switch to choice 1, so after the restart the stored gateway choice
        // and its three fields come back.
        Phone.fire("Cancel");
        Phone.fire("Exit");

        Phone.restart();
        Phone.fire("Continue");
        Phone.fire("Options");
        form = (Form) Phone.current();
        choice = (ChoiceGroup) form.get(2);
        assertEquals("WAP Gateway", choice.getString(choice.getSelectedIndex()));
        assertEquals("10.0.0.1", ((TextField) form.get(4)).getString());
        assertEquals("9201", ((TextField) form.get(5)).getString());
        assertEquals("apn", ((TextField) form.get(6)).getString());
    }
}
