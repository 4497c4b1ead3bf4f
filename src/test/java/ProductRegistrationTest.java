/*
 * Runs the PROD build against a registration server started as a separate Java process, whose
 * output lines collect in received. The emulator reaches that server only through the
 * http.proxyHost and http.proxyPort properties: the host is set once, and each test sets the port.
 * The server prints one line per POST, so the size of received shows whether the phone sent
 * anything.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The PROD build in MicroEmulator, registering with the registration server's stand-in in stubs/. */
public class ProductRegistrationTest {

    static final String PROD = "jad/QWERTYConvert-PROD.jad";
    static Process standIn;
    static int standInPort;
    /**
     * Synchronized because the reader thread appends to it while the tests read it.
     */
    static final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    /** Starts the stand-in as the README does: java stubs/RegistrationServer.java PORT */
    @BeforeClass
    public static void startStandIn() throws IOException {
        standInPort = freePort();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Runs the server's source file with the java of the running JVM, merging stderr into
        // stdout so the reader thread sees both.
        standIn = new ProcessBuilder(java, "stubs/RegistrationServer.java", Integer.toString(standInPort)).redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(standIn.getInputStream()));
        new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null;) {
                    received.add(line);
                }
            } catch (IOException ended) {
            }
        }).start();
        // Blocks until the server prints its first line, so no test posts before it listens;
        // waitFor treats false as not yet and gives up after 15 s.
        Phone.waitFor(() -> received.size() > 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.destroy();
        // Both properties are cleared so that later test classes in the same JVM do not send HTTP
        // through the proxy.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    static int freePort() throws IOException {
        // Binding port 0 lets the OS pick a free port, and closing the socket on return leaves
        // that port free.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Before
    public void newPhone() {
        Phone.reset();
        // Set before every test because the connection-failure test points it at a different port.
        System.setProperty("http.proxyPort", Integer.toString(standInPort));
    }

    @Test
    public void aTooShortCodeIsRefusedOnTheFormAndNothingIsSent() {
        int linesBefore = received.size();
        Form form = Phone.startToForm(PROD);
        assertEquals("Product Registration", form.getTitle());
        Phone.type("12345");
        Phone.press("Validate");
        assertTrue(Phone.text(form).contains("Warning: Entered key is too short please check"));
        QWERTYConvert app = (QWERTYConvert) MIDletBridge.getCurrentMIDlet();
        // Element 3 of the record holds the registration code; it stays empty when the form
        // refuses the code.
        assertEquals("", app.apd.loadAppData().elementAt(3));
        assertEquals(linesBefore, received.size());
    }

    @Test
    public void theStandInRefusesTheCodeAndTheRecordStaysInvalid() {
        Form form = Phone.startToForm(PROD);
        QWERTYConvert app = (QWERTYConvert) MIDletBridge.getCurrentMIDlet();
        Phone.type("000012345678");
        Phone.press("Validate");
        Alert alert = Phone.waitForScreen(Alert.class);
        assertEquals("Warning!", alert.getTitle());
        assertTrue(alert.getString(), alert.getString().startsWith("Invalid key, please check and try again. \n"));
        // The server prints the posted fields with & turned into spaces, so this checks that the
        // code was sent as field 2, next to 1=1.
        assertTrue(received.contains("received POST 2=000012345678 1=1"));
        Phone.waitFor(() -> !Phone.text(form).contains("Please Wait")); // the gauge leaves the form
        Vector record = app.apd.loadAppData();
        assertEquals("invalid", record.elementAt(2));
        assertEquals("000012345678", record.elementAt(3));

        assertEquals("Product Registration", Phone.startToForm(PROD).getTitle());
    }

    @Test
    public void withNoServerTheConnectionFailureIsReported() throws IOException {
        // Nothing listens on a fresh port from freePort, so the connection fails.
        System.setProperty("http.proxyPort", Integer.toString(freePort()));
        Phone.startToForm(PROD);
        Phone.type("000012345678");
        Phone.press("Validate");
        Alert alert = Phone.waitForScreen(Alert.class);
        assertEquals("Error!", alert.getTitle());
        assertTrue(alert.getString(), alert.getString().startsWith("Connection to the server failed. \n"));
    }
}
