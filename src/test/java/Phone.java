import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Supplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.DeviceFactory;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.ui.CommandUI;

/** Drives the MIDlet in MicroEmulator without a window, as a user of the phone would. */
final class Phone {

    static final String URL_REQUEST = "MIDlet requests that the device handle the following URL: ";
    /** What the MIDlet handed to the device (platformRequest), and the emulator's error messages. */
    static final List<String> requests = new ArrayList<>();
    static final List<String> errors = new ArrayList<>();

    static {
        // Recognises device URL requests by the message text's prefix. The lock on requests guards
        // errors too. Registered once per class load, so both lists keep growing across tests
        // until reset.
        Message.addListener((level, title, text, throwable) -> {
            synchronized (requests) {
                if (text.startsWith(URL_REQUEST)) {
                    requests.add(text.substring(URL_REQUEST.length()));
                } else if (level == Message.ERROR) {
                    errors.add(title + ": " + text);
                }
            }
        });
    }

    /** A new phone: no record store, nothing requested yet. */
    static void reset() {
        // The record store lives here because start passes "--rms file", so deleting it makes the
        // next start a first run.
        deleteAll(new File(System.getProperty("user.home"), ".microemulator"));
        synchronized (requests) {
            requests.clear();
            errors.clear();
        }
    }

    private static void deleteAll(File file) {
        File[] inside = file.listFiles();
        // listFiles gives null for a plain file or a missing directory, which ends the recursion
        // there.
        for (int i = 0; inside != null && i < inside.length; i++) {
            deleteAll(inside[i]);
        }
        file.delete();
    }

    /** Starts the MIDlet with the given JAD and waits for its first screen. */
    static MIDlet start(String jad) {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--propertiesjad", jad, "QWERTYConvert"});
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // If startApp already ended the MIDlet, no screen will ever appear, and waiting would only
        // time out after 15 s.
        if (MIDletBridge.getMIDletContext(midlet) != null) { // else it ended in startApp
            waitFor(() -> display().getCurrent());
        }
        return midlet;
    }

    static String lastRequest() {
        synchronized (requests) {
            return requests.isEmpty() ? null : requests.get(requests.size() - 1);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    /** The commands on the soft keys of the current screen. */
    static List<Command> softKeys() {
        List<Command> commands = new ArrayList<>();
        for (Object ui : display().getCurrentUI().getCommandsUI()) {
            commands.add(((CommandUI) ui).getCommand());
        }
        return commands;
    }

    /** Presses the soft key that carries the command with this label. */
    static void press(String label) {
        for (Command command : softKeys()) {
            if (command.getLabel().equals(label)) {
                // The command is delivered with the screen that is current at the moment of the
                // press.
                display().commandAction(command, current());
                return;
            }
        }
        throw new AssertionError("no soft key " + label + " on " + current());
    }

    /** Types the text key by key into the focused text field. */
    static void type(String text) {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (char c : text.toCharArray()) {
            // The last button that gives c in lower-case ABC mode wins. If none does, key stays
            // null.
            J2SEButton key = null;
            for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
                J2SEButton button = (J2SEButton) e.nextElement();
                if (button.isChar(c, InputMethod.INPUT_ABC_LOWER)) {
                    key = button;
                }
            }
            input.buttonPressed(key, c);
            input.buttonReleased(key, c);
        }
    }

    /** The texts the splash screen draws. */
    static List<String> splashText(QWERTYConvert app) {
        final List<String> text = new ArrayList<>();
        // Records only the strings drawn. Colours, fills and images are dropped, so the list is in
        // drawing order.
        app.sp.paint(new Graphics() {
            Font font = Font.getDefaultFont();
            public void setColor(int rgb) { }
            public void fillRect(int x, int y, int width, int height) { }
            public void drawImage(Image img, int x, int y, int anchor) { }
            public void setFont(Font f) { font = f; }
            public Font getFont() { return font; }
            public void drawString(String s, int x, int y, int anchor) { text.add(s); }
        });
        return text;
    }

    /** Starts the MIDlet, passes its splash screen with a key and returns the form behind it. */
    static Form startToForm(String jad) {
        start(jad);
        // KEY_NUM5 dismisses the splash without waiting out its timer.
        display().keyPressed(Canvas.KEY_NUM5);
        return waitForScreen(Form.class);
    }

    /** What a form shows: the labels and texts of its items, a line each. */
    static String text(Form form) {
        StringBuilder text = new StringBuilder(form.getTitle());
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            // A label of null is appended as the text "null".
            text.append('\n').append(item.getLabel());
            if (item instanceof StringItem) {
                text.append(((StringItem) item).getText());
            }
        }
        return text.toString();
    }

    /** Waits up to 15 s for a value that is not null (or not false). */
    static <T> T waitFor(Supplier<T> value) {
        // 15000 ms polled every 50 ms gives up to 300 tries.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            T v = value.get();
            // Boolean.FALSE counts as not yet, so a supplier can return a condition.
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    static Displayable current() {
        return display().getCurrent();
    }

    static <T> T waitForScreen(Class<T> kind) {
        return waitFor(() -> {
            Displayable screen = current();
            // Null until the current screen is of the wanted kind, which keeps waitFor polling.
            return kind.isInstance(screen) ? kind.cast(screen) : null;
        });
    }
}
