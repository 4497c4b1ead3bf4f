/*
 * Runs the TRIAL JAD through Phone and checks the start counter, the expired-trial screen, the
 * conversion of letters to keypad digits, dialing, the vendor page requests and exit. Phone.reset
 * runs only before each test, so all starts within one test share a record store and count down
 * the trials together.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The TRIAL build (and a JAD of an unknown build) in MicroEmulator. */
public class TrialBuildTest {

    static final String TRIAL = "jad/QWERTYConvert-TRIAL.jad";

    @Before
    public void newPhone() {
        Phone.reset();
    }

    @Test
    public void firstStartCreatesTheProfileAndTheSplashGivesWayToTheFormAfterTenSeconds() {
        QWERTYConvert app = (QWERTYConvert) Phone.start(TRIAL);
        Vector record = app.apd.loadAppData();
        // A fresh profile gets a 12-digit id starting with 9 in element 3, "invalid" in element 2
        // and "1" in element 7.
        assertTrue(record.toString(), record.elementAt(3).toString().matches("9\\d{11}"));
        assertEquals("invalid", record.elementAt(2));
        assertEquals("1", record.elementAt(7));
        assertTrue(Phone.splashText(app).contains("Remaining Trials:5/5"));

        // No key is pressed here: the splash gives way on its own, within the 15 s that waitFor
        // allows.
        Form form = Phone.waitForScreen(Form.class);
        assertEquals("QWERTY Convert TRIAL (5/5)", form.getTitle());
        assertEquals("Type your number here:", ((TextField) form.get(2)).getLabel());
        assertEquals(Arrays.asList("Dial", "Exit"), Phone.softKeys().stream().map(Command::getLabel).collect(Collectors.toList()));
    }

    @Test
    public void everyStartCountsAndTheSixthShowsTrialExpired() {
        for (int left = 5; left >= 1; left--) {
            // Starts one to five show 5/5 down to 1/5, because each start counts against the
            // trial.
            assertEquals("QWERTY Convert TRIAL (" + left + "/5)", Phone.startToForm(TRIAL).getTitle());
        }
        QWERTYConvert app = (QWERTYConvert) Phone.start(TRIAL);
        assertTrue(Phone.splashText(app).contains("Remaining Trials:0/5"));
        // The character '5' has the same code as Canvas.KEY_NUM5, the key startToForm presses to
        // leave the splash.
        Phone.display().keyPressed('5');
        Form form = Phone.waitForScreen(Form.class);
        String id = app.apd.loadAppData().elementAt(3).toString();
        assertEquals("Trial Expired!", form.getTitle());
        // The key offered is the profile id from element 3 with 1 appended.
        assertTrue(Phone.text(form), Phone.text(form).contains("enter this key to purchase full version: " + id + "1"));

        Phone.type("1234");
        Phone.press("Validate Key");
        assertTrue(Phone.text(form).contains("Warning: Incorrect Key! Please try again."));
        assertEquals("Trial Expired!", form.getTitle());
        assertEquals("invalid", app.apd.loadAppData().elementAt(2));
    }

    @Test
    public void purchaseLicenceOnTheExpiredTrialOpensTheVendorsUnlockPage() {
        for (int start = 1; start <= 6; start++) {
            Phone.startToForm(TRIAL);
        }
        QWERTYConvert app = (QWERTYConvert) MIDletBridge.getCurrentMIDlet();
        String id = app.apd.loadAppData().elementAt(3).toString();
        Phone.press("Purchase Licence");
        // lastRequest stays null until the platformRequest reaches the Message listener, so
        // waitFor polls for it.
        assertEquals("http://www.appvendor.example/unlock.php?UUID=" + id + "&APPID=1", Phone.waitFor(() -> Phone.lastRequest()));
    }

    @Test
    public void numbersAreConvertedAndFormattedAsTyped() {
        Form form = Phone.startToForm(TRIAL);
        Phone.type("1800flow");
        // Letters are mapped to keypad digits (f, l, o, w to 3, 5, 6, 9), and the 11 digits of
        // 1800flowers show as 1 (800) 356-9377; a twelfth digit brings the limit warning.
        assertTrue(Phone.text(form).contains("Phone Number: \n 1 (800) 356-9"));
        Phone.type("ers");
        assertTrue(Phone.text(form).contains("Phone Number: \n 1 (800) 356-9377"));
        assertFalse(Phone.text(form).contains("Number exceeds"));
        Phone.type("2");
        assertTrue(Phone.text(form).contains("Warning: Number exceeds 11-Digit limit!"));

        form = Phone.startToForm(TRIAL);
        Phone.type("FLOWERS1");
        // FLOWERS1 gives the digits 35693771, shown after a 1 as 1 (356) 937-71, while *#06# is
        // shown unchanged.
        assertTrue(Phone.text(form).contains("Phone Number: \n 1 (356) 937-71"));
        form = Phone.startToForm(TRIAL);
        Phone.type("*#06#");
        assertTrue(Phone.text(form).contains("Phone Number: \n *#06#"));
    }

    @Test
    public void dialHandsOnlyValidNumbersToTheDevice() {
        Form form = Phone.startToForm(TRIAL);
        Phone.type("1800");
        // Dial on the incomplete 1800 requests nothing, so after flowers is typed the list holds
        // exactly one request.
        Phone.press("Dial");
        Phone.type("flowers");
        Phone.press("Dial");
        assertEquals("tel:18003569377", Phone.waitFor(() -> Phone.lastRequest()));
        assertEquals(Collections.singletonList("tel:18003569377"), Phone.requests);
        assertTrue(Phone.text(form).contains("Calling: 18003569377"));

        Phone.startToForm(TRIAL);
        Phone.type("8003569377");
        Phone.press("Dial");
        Phone.startToForm(TRIAL);
        Phone.type("*#06#");
        Phone.press("Dial");
        // Requests arrive through the listener asynchronously, so the test waits until all three
        // are in before comparing.
        Phone.waitFor(() -> Phone.requests.size() == 3);
        assertEquals(Arrays.asList("tel:18003569377", "tel:8003569377", "tel:*#06#"), Phone.requests);
    }

    @Test
    public void gotoAdOnTheSplashOpensTheVendorsPageAndShowsTheForm() {
        Phone.start(TRIAL);
        Phone.press("GOTO AD!");
        assertEquals("http://www.appvendor.example", Phone.waitFor(() -> Phone.lastRequest()));
        assertEquals("QWERTY Convert TRIAL (5/5)", Phone.waitForScreen(Form.class).getTitle());
    }

    @Test
    public void exitClosesTheRecordStoreAndEndsTheMIDlet() throws Exception {
        Phone.startToForm(TRIAL);
        QWERTYConvert app = (QWERTYConvert) MIDletBridge.getCurrentMIDlet();
        Phone.press("Exit");
        // A null context means the MIDlet was destroyed, and the closed record store then throws
        // RecordStoreNotOpenException.
        assertNull(MIDletBridge.getMIDletContext(app));
        try {
            app.apd.rStore.getNumRecords();
            fail("record store still open");
        } catch (RecordStoreNotOpenException closed) {
        }
    }

    @Test
    public void anUnknownBuildClosesTheMIDletWithoutAnError() {
        MIDlet app = Phone.start("src/test/resources/QWERTYConvert-BETA.jad");
        assertNull(MIDletBridge.getMIDletContext(app));
        // Phone.errors collects only ERROR-level messages, so an empty list means the emulator
        // reported no error.
        assertEquals(Collections.emptyList(), Phone.errors);
    }
}
