/*
 * Converts letters typed as a phone number into keypad digits, shows the result formatted as a
 * North American number while typing, and dials it, all behind a trial and licence gate. The
 * constructor prepares stored app data and shows a splash canvas; startApp then creates or updates
 * the stored record and chooses which screen MainForm builds. That record is read by position
 * everywhere: index 2 holds "valid" or "invalid", index 3 the unique id, index 5 the application
 * id sent with purchase requests, and index 7 the launch count. Commands from the splash and the
 * form arrive in commandAction, which dials, validates an unlock key, starts server registration
 * or opens the purchase page. MainForm and SplashScreen reach the outer instance's fields
 * directly, and each MainForm init method appends to the same form, so the form is cleared before
 * a second init runs.
 */
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Owns the commands, text fields and string items that MainForm and SplashScreen read through
 * their app reference, so an item appended by one init method is the same object another screen
 * shows.
 */
public final class QWERTYConvert extends MIDlet implements CommandListener {

    /**
     * Shown only on the expired-trial form; commandAction then compares privateKey with a key
     * derived from the stored id.
     */
    private final Command validateKey = new Command("Validate Key", Command.OK, 1);
    /**
     * Shown only on the PROD registration form; commandAction stores regCodeEntry as the id and
     * starts server validation.
     */
    private final Command registerApplication = new Command("Validate", Command.OK, 2);
    private final Command exitCmd = new Command("Exit", Command.EXIT, 2);
    private final Command dialCmd = new Command("Dial", Command.SCREEN, 1);
    /**
     * Opens the purchase page with the stored id and application id as query parameters.
     */
    private final Command regCmd = new Command("Purchase Licence", Command.SCREEN, 1);

    /**
     * Limited to 12 numeric characters; commandAction rejects any entry of another length.
     */
    private TextField regCodeEntry = new TextField("Enter the registration code provided to you via SMS and email: ", "", 12, TextField.NUMERIC);
    /**
     * Accepts any characters so letters can be typed; getVal reduces them to keypad digits before
     * formatting or dialling.
     */
    private TextField qwertyNumb = new TextField("Type your number here:", "", 16, TextField.ANY);
    /**
     * Compared as a plain string with the decimal response key, so an entry with extra leading
     * zeros does not match.
     */
    private TextField privateKey = new TextField("Enter the unlock code here:", "", 13, TextField.NUMERIC);
    /**
     * itemStateChanged writes the formatted number into the label, not the text.
     */
    public StringItem numericNumb = new StringItem("", "");
    public StringItem activateWarning = new StringItem("", "");
    public StringItem warningMsg = new StringItem("", "");
    public StringItem unlockwarningMsg = new StringItem("", "");

    private NonInteractiveGaugeRunnable nonInteractive;
    public SplashScreen sp;
    private Display display;
    /**
     * Position returned by append for the progress gauge; run deletes the item at this index when
     * validation fails.
     */
    private int gaugeIndex;
    /**
     * Built in the field initializer, before the constructor body runs, because the SplashScreen
     * constructor reads this form's width and height.
     */
    private MainForm mainForm = new MainForm(this);
    public appData apd = new appData();
    /**
     * Guards only screen building in startApp; the record update above it runs on every call.
     */
    public boolean Initialized = false;
    /**
     * One more than this value is the number of usable trial launches; with 4, launches 1 to 5
     * work.
     */
    public int numTrialsAllowed = 4;
    /**
     * Read from the application descriptor; only "TRIAL" and "PROD" keep the app running.
     */
    String buildType = this.getAppProperty("BUILD");

    public QWERTYConvert() {
        // Runs before the splash is created because SplashScreen.paint reads isAPPDATAfileEmpty
        // and the stored record.
        apd.initApp();        
        sp = new SplashScreen(this);
        Display.getDisplay(this).setCurrent(sp);
    }

    @Override
    protected void startApp() {        
        // First launch of a TRIAL build creates a record with a random id; first launch of PROD
        // creates one with an empty id; later launches of either only increase the launch count.
        if (apd.isAPPDATAfileEmpty == true && buildType.equals("TRIAL")) {
            System.out.println("creating basic profile");
            Random generator = new Random();
            generator.setSeed(System.currentTimeMillis());//uses timestamp and returns a positive/negative long
            long uniqueIdt = generator.nextLong();
            if (uniqueIdt < 0) {//get positive long number          
                uniqueIdt = uniqueIdt * -1;//set positive long number
            }
            // Takes the 11 characters after the first digit of the decimal value and puts '9' in
            // front, e.g. 4821937465012345678 gives "982193746501".
            String uniqueId = '9' + Long.toString(uniqueIdt).substring(1, 12);//12-digit id starting with 9
            System.out.println("uniqueId: " + uniqueId);

            // Arguments fill indices 0 to 7 of the record: status "invalid" at 2, the new id at 3,
            // application id "1" at 5 and launch count 1 at 7.
            apd.storeAppData("", "", "invalid", uniqueId, "www.appvendor.example", "1", "0.5.0.0", 1);
            apd.isAPPDATAfileEmpty = false;
        } else if (apd.isAPPDATAfileEmpty == true && buildType.equals("PROD")) {
            // The id stays empty here; a PROD user supplies it later through regCodeEntry.
            apd.storeAppData("", "", "invalid", "", "www.appvendor.example", "1", "0.5.0.0", 1);
            apd.isAPPDATAfileEmpty = false;
        } else if (buildType.equals("TRIAL") || buildType.equals("PROD")) {
            // Rewrites every field unchanged except the launch count, which grows by one per
            // start.
            Vector origList = apd.loadAppData();
            int appCount = Integer.parseInt(origList.elementAt(7).toString());
            appCount += 1;//increment app usage count
            apd.updateAppData(origList.elementAt(0).toString(), origList.elementAt(1).toString(), origList.elementAt(2).toString(), origList.elementAt(3).toString(),
                    origList.elementAt(4).toString(), origList.elementAt(5).toString(), origList.elementAt(6).toString(), appCount);
            System.out.println("App count: " + appCount);
        } else {
            //invalid build type
            System.out.println("Unknown app closing...");
            // Any other BUILD value closes the store and ends the MIDlet before any screen is
            // built.
            destroyApp(false);
            notifyDestroyed();
            return;
        }
        // Reloaded after the writes above so the first launch also sees count 1 and status
        // "invalid".
        Vector Data = apd.loadAppData();
        int appCount = Integer.parseInt(Data.elementAt(7).toString());
        String newISGN = Data.elementAt(2).toString();

        if (Initialized == false) {
            // Trace with numTrialsAllowed 4: the first launch stores 1, each later launch adds 1,
            // so the sixth launch has count 6, which is more than 5, and gets the expired form.
            if (appCount > (this.numTrialsAllowed + 1) && newISGN.equals("invalid") && buildType.equals("TRIAL")) {
                display = Display.getDisplay(this);
                mainForm.setListener(this);
                mainForm.initTrialExpiredForm();
            } else if (buildType.equals("PROD") && newISGN.equals("invalid")) {
                display = Display.getDisplay(this);
                mainForm.setListener(this);
                System.out.println("PROD FIRST TIME");
                mainForm.initPRODRegistration();
            } else if (newISGN.equals("valid")) {
                display = Display.getDisplay(this);
                mainForm.setListener(this);
                mainForm.initMainApplication();
            } else {
                display = Display.getDisplay(this);
                mainForm.setListener(this);
                mainForm.initTrialApplication();
            }
        }
        Initialized = true;
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Closes the record store; commandAction and startApp call this before notifyDestroyed.
        apd.closeAppData();
    }

    /**
     * Commands are matched by identity against the final fields, so only these instances trigger
     * their branches.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == exitCmd) {
            destroyApp(false);
            notifyDestroyed();
        } else if (c == registerApplication) {
            // Loaded first so the update below can write back every other field unchanged.
            Vector origList = apd.loadAppData();
                // Cleared on each attempt so a warning from a previous wrong length does not
                // linger after a correct entry.
                activateWarning.setLabel("");
                activateWarning.setText("");
                String entered = regCodeEntry.getString();
                if (entered.length() < 12) {
                    activateWarning.setLabel("Warning: ");
                    activateWarning.setText("Entered key is too short please check");

                } else if (entered.length() > 12) {
                    activateWarning.setText("Entered key is too long please check!");
                } else {
                    // The entered code replaces the stored id at index 3; status and launch count
                    // are rewritten as they were.
                    String UUID = "";
                    UUID = entered;
                    System.out.println("UUID: " + UUID);

                    apd.updateAppData(origList.elementAt(0).toString(), origList.elementAt(1).toString(), origList.elementAt(2).toString(),
                            UUID, origList.elementAt(4).toString(), origList.elementAt(5).toString(),
                            origList.elementAt(6).toString(), Integer.parseInt(origList.elementAt(7).toString()));
                    activateWarning.setLabel("");
                    activateWarning.setText("");

                    display = Display.getDisplay(this);
                    // Progress gauge with maximum 20 shown while the registration check runs; its
                    // constructor starts its own animation thread.
                    nonInteractive = new NonInteractiveGaugeRunnable(this, "Please Wait", 20, 0);
                    new Thread(nonInteractive).start();
                    // A spacer and then the gauge go at the end of the registration form; the
                    // gauge index is kept so a failed check can remove it.
                    mainForm.append(" ");
                    gaugeIndex = mainForm.append(nonInteractive);
                    System.out.println("Int I: " + gaugeIndex);

                    try {
                        // Shows the form and runs the check on a new thread, so commandAction
                        // returns without waiting for it.
                        mainForm.initServerRegistration();
                    } catch (Exception Ex) {
                        System.out.println("Exception - Platform request thrown: ");
                        System.out.print(Ex);
                    }
                }
        } else if (c == validateKey) {
            unlockwarningMsg.setLabel("");
            unlockwarningMsg.setText("");
            Vector origList = apd.loadAppData();
            // The key is derived from the stored id: the first 7 characters and the rest are
            // parsed as two numbers, each x becomes x ^ (x >> 2) because >> binds tighter than ^,
            // and the two results are added. Example: id "900000000012" gives 9000000 ^ 2250000 =
            // 11206992 and 12 ^ 3 = 15, so the expected key is "11207007".
            String UUID = origList.elementAt(3).toString();
            System.out.println("Unique ID" + UUID);
            String smallBStr = UUID.substring(7);
            int tempB = Integer.parseInt(smallBStr);
            System.out.println("temp B initial: " + tempB);
            String smallCStr = UUID.substring(0, 7);
            int tempA = Integer.parseInt(smallCStr);
            System.out.println("temp A initial: " + tempA);
            tempB = tempB ^ tempB >> 2;
            tempA = tempA ^ tempA >> 2;
            int tempC = tempA + tempB;
            String responseKey = Integer.toString(tempC);
            String entered = privateKey.getString();
            if (entered.equals(responseKey)) {
                System.out.println("Key valid");
                // Status at index 2 becomes "valid" and the whole record is written back, so the
                // next startApp opens the full application.
                origList.removeElementAt(2);
                origList.insertElementAt("valid", 2);
                apd.updateAppData(origList.elementAt(0).toString(), origList.elementAt(1).toString(), origList.elementAt(2).toString(),
                        origList.elementAt(3).toString(), origList.elementAt(4).toString(), origList.elementAt(5).toString(), origList.elementAt(6).toString(), Integer.parseInt(origList.elementAt(7).toString()));
                System.out.println(origList);

                display = Display.getDisplay(this);
                // Removes the expired form's items and commands before initMainApplication appends
                // its own to the same form.
                mainForm.deleteAll();
                mainForm.removeCommand(validateKey);
                mainForm.removeCommand(exitCmd);
                mainForm.removeCommand(regCmd);

                mainForm.setListener(this);
                display.setCurrent(mainForm);
                mainForm.initMainApplication();
            } else {
                unlockwarningMsg.setLabel("Warning: ");
                unlockwarningMsg.setText("Incorrect Key! Please try again.");
            }

        } else if (c == regCmd) {
            try {
                Vector origList = apd.loadAppData();
                // Appends the stored id and the application id at index 5 as query parameters; any
                // failure of the platform request is ignored.
                String regURL = "http://www.appvendor.example/unlock.php?UUID=" + origList.elementAt(3).toString() + "&APPID=" + origList.elementAt(5);
                this.platformRequest(regURL);
            } catch (Exception E) {            
            }
        } else if (c == dialCmd) {
            // Dials the converted digits only when 11 digits start with 1, 10 characters start
            // with anything else, or the text starts with # or *. Example: "1800CALLNOW" becomes
            // "18002255669" and is dialled; "555" and other lengths do nothing.
            String entered = getVal(qwertyNumb);
            if (entered.length() != 0) {
                if (entered.charAt(0) == '1' && entered.length() == 11) {
                    numericNumb.setLabel("\nCalling: " + entered);
                    try {
                        this.platformRequest("tel:" + entered);
                    } catch (IllegalStateException Ex) {
                    } catch (Exception Ex) {
                    }
                } else if (entered.charAt(0) != '1' && entered.length() == 10) {
                    numericNumb.setLabel("\nCalling: " + entered);
                    try {
                        this.platformRequest("tel:" + entered);
                    } catch (IllegalStateException Ex) {
                    } catch (Exception Ex) {
                    }
                } else if (entered.charAt(0) == '#' || entered.charAt(0) == '*') {
                    numericNumb.setLabel("\nCalling: " + entered);
                    try {
                        this.platformRequest("tel:" + entered);
                    } catch (IllegalStateException Ex) {
                    } catch (Exception Ex) {
                    }
                }
            }
        }

    }

    /**
     * Maps each letter, in either case, to its keypad digit (PQRS to 7, WXYZ to 9, three letters
     * for each other key), keeps digits, # and *, and drops everything else, such as spaces and
     * hyphens; an empty field gives "".
     */
    private String getVal(TextField tf) {
        String digits = "";
        String tfval = tf.getString();
        for (int i = 0; i < tfval.length(); i++) {
            char ch = tfval.charAt(i);
            if (ch == 'a' || ch == 'b' || ch == 'c' || ch == 'A' || ch == 'B' || ch == 'C') {
                digits += "2";
            } else if (ch == 'd' || ch == 'e' || ch == 'f' || ch == 'D' || ch == 'E' || ch == 'F') {
                digits += "3";
            } else if (ch == 'g' || ch == 'h' || ch == 'i' || ch == 'G' || ch == 'H' || ch == 'I') {
                digits += "4";
            } else if (ch == 'j' || ch == 'k' || ch == 'l' || ch == 'J' || ch == 'K' || ch == 'L') {
                digits += "5";
            } else if (ch == 'm' || ch == 'n' || ch == 'o' || ch == 'M' || ch == 'N' || ch == 'O') {
                digits += "6";
            } else if (ch == 'p' || ch == 'q' || ch == 'r' || ch == 's' || ch == 'P' || ch == 'Q' || ch == 'R' || ch == 'S') {
                digits += "7";
            } else if (ch == 't' || ch == 'u' || ch == 'v' || ch == 'T' || ch == 'U' || ch == 'V') {
                digits += "8";
            } else if (ch == 'w' || ch == 'x' || ch == 'y' || ch == 'z' || ch == 'W' || ch == 'X' || ch == 'Y' || ch == 'Z') {
                digits += "9";
            } else if (ch == '1' || ch == '2' || ch == '3' || ch == '4' || ch == '5' || ch == '6' || ch == '7' || ch == '8' || ch == '9' || ch == '0' || ch == '#' || ch == '*') {
                digits += ch;
            }
        }
        return digits;
    }

    /**
     * One form whose content depends on which init method runs; it also serves as the item
     * listener for live formatting and as the Runnable for the registration check.
     */
    public static class MainForm extends Form implements ItemStateListener, Runnable {

        /**
         * Must be set through setListener before any init method, because each one passes it to
         * setCommandListener.
         */
        private CommandListener listener;
        private ItemStateListener itemlistener;
        private final QWERTYConvert app;

        MainForm(QWERTYConvert main) {
            super("");
            this.app = main;
        }

        public void setListener(CommandListener listen) {
            listener = listen;
        }

        public void setItemListener(ItemStateListener listen) {
            itemlistener = listen;
        }

        /**
         * Rebuilds the whole display from the current field text on every change, growing the
         * pattern "1 (AAA) BBB-CCCC" digit by digit. Input starting with 1 uses that 1 as the
         * prefix; input starting with 2 to 9 gets a "1" added. Examples: "18002255669" shows "1
         * (800) 225-5669" and "2255669" shows "1 (225) 566-9". Input starting with 0, # or * is
         * shown as converted.
         */
        public void itemStateChanged(Item item) {
            System.out.println("Test");
            String entered = this.app.getVal(this.app.qwertyNumb);
            String numb = "";
            String warning = "";
            // Cleared on every change so the warning disappears once the length is back within the
            // limit.
            app.warningMsg.setLabel(warning);
            app.warningMsg.setText(warning);
            if (entered.length() != 0) {
                if (entered.charAt(0) == '1') {
                    if (entered.length() == 1) {
                        numb = "1";
                    } else if (entered.length() == 2) {
                        numb = "1 (" + entered.charAt(1);
                    } else if (entered.length() == 3) {
                        numb = "1 (" + entered.charAt(1) + entered.charAt(2);
                    } else if (entered.length() == 4) {
                        numb = "1 (" + entered.charAt(1) + entered.charAt(2) + entered.charAt(3) + ")";
                    } else if (entered.length() == 5) {
                        numb = "1 (" + entered.charAt(1) + entered.charAt(2) + entered.charAt(3) + ")" + " " + entered.charAt(4);
                    } else if (entered.length() == 6) {
                        numb = "1 (" + entered.charAt(1) + entered.charAt(2) + entered.charAt(3) + ")" + " " + entered.charAt(4) + entered.charAt(5);
                    } else if (entered.length() == 7) {
                        numb = "1 (" + entered.charAt(1) + entered.charAt(2) + entered.charAt(3) + ")" + " " + entered.charAt(4) + entered.charAt(5) + entered.charAt(6);
                    } else if (entered.length() == 8) {
                        numb = "1 (" + entered.charAt(1) + entered.charAt(2) + entered.charAt(3) + ")" + " " + entered.charAt(4) + entered.charAt(5) + entered.charAt(6) + "-" + entered.charAt(7);
                    } else if (entered.length() == 9) {
                        numb = "1 (" + entered.charAt(1) + entered.charAt(2) + entered.charAt(3) + ")" + " " + entered.charAt(4) + entered.charAt(5) + entered.charAt(6) + "-" + entered.charAt(7) + entered.charAt(8);
                    } else if (entered.length() == 10) {
                        numb = "1 (" + entered.charAt(1) + entered.charAt(2) + entered.charAt(3) + ")" + " " + entered.charAt(4) + entered.charAt(5) + entered.charAt(6) + "-" + entered.charAt(7) + entered.charAt(8) + entered.charAt(9);
                    } else if (entered.length() == 11) {
                        numb = "1 (" + entered.charAt(1) + entered.charAt(2) + entered.charAt(3) + ")" + " " + entered.charAt(4) + entered.charAt(5) + entered.charAt(6) + "-" + entered.charAt(7) + entered.charAt(8) + entered.charAt(9) + entered.charAt(10);
                    } else {
                        // More than 11 digits: only the first 11 are shown and the warning is set.
                        numb = "1 (" + entered.charAt(1) + entered.charAt(2) + entered.charAt(3) + ")" + " " + entered.charAt(4) + entered.charAt(5) + entered.charAt(6) + "-" + entered.charAt(7) + entered.charAt(8) + entered.charAt(9) + entered.charAt(10);
                        warning = "Number exceeds 11-Digit limit!";
                        app.warningMsg.setLabel("Warning: ");
                        app.warningMsg.setText(warning);
                    }
                } else if (entered.charAt(0) == '2' || entered.charAt(0) == '3' || entered.charAt(0) == '4' || entered.charAt(0) == '5'
                        || entered.charAt(0) == '6' || entered.charAt(0) == '7' || entered.charAt(0) == '8' || entered.charAt(0) == '9') {
                    if (entered.length() == 1) {
                        numb = "1" + " (" + entered.charAt(0);
                    } else if (entered.length() == 2) {
                        numb = "1" + " (" + entered.charAt(0) + entered.charAt(1);
                    } else if (entered.length() == 3) {
                        numb = "1" + " (" + entered.charAt(0) + entered.charAt(1) + entered.charAt(2) + ")";
                    } else if (entered.length() == 4) {
                        numb = "1" + " (" + entered.charAt(0) + entered.charAt(1) + entered.charAt(2) + ")" + " " + entered.charAt(3);
                    } else if (entered.length() == 5) {
                        numb = "1" + " (" + entered.charAt(0) + entered.charAt(1) + entered.charAt(2) + ")" + " " + entered.charAt(3) + entered.charAt(4);
                    } else if (entered.length() == 6) {
                        numb = "1" + " (" + entered.charAt(0) + entered.charAt(1) + entered.charAt(2) + ")" + " " + entered.charAt(3) + entered.charAt(4) + entered.charAt(5);
                    } else if (entered.length() == 7) {
                        numb = "1" + " (" + entered.charAt(0) + entered.charAt(1) + entered.charAt(2) + ")" + " " + entered.charAt(3) + entered.charAt(4) + entered.charAt(5) + "-" + entered.charAt(6);
                    } else if (entered.length() == 8) {
                        numb = "1" + " (" + entered.charAt(0) + entered.charAt(1) + entered.charAt(2) + ")" + " " + entered.charAt(3) + entered.charAt(4) + entered.charAt(5) + "-" + entered.charAt(6) + entered.charAt(7);
                    } else if (entered.length() == 9) {
                        numb = "1" + " (" + entered.charAt(0) + entered.charAt(1) + entered.charAt(2) + ")" + " " + entered.charAt(3) + entered.charAt(4) + entered.charAt(5) + "-" + entered.charAt(6) + entered.charAt(7) + entered.charAt(8);
                    } else if (entered.length() == 10) {
                        numb = "1" + " (" + entered.charAt(0) + entered.charAt(1) + entered.charAt(2) + ")" + " " + entered.charAt(3) + entered.charAt(4) + entered.charAt(5) + "-" + entered.charAt(6) + entered.charAt(7) + entered.charAt(8) + entered.charAt(9);
                    } else {
                        // More than 10 digits without the leading 1: only the first 10 are shown
                        // and the warning is set.
                        numb = "1" + " (" + entered.charAt(0) + entered.charAt(1) + entered.charAt(2) + ")" + " " + entered.charAt(3) + entered.charAt(4) + entered.charAt(5) + "-" + entered.charAt(6) + entered.charAt(7) + entered.charAt(8) + entered.charAt(9);
                        warning = "Number exceeds 11-Digit limit!";
                        app.warningMsg.setLabel("Warning: ");

                        app.warningMsg.setText(warning);
                    }
                } else {
                    numb = entered;
                }
            }
            // The formatted number goes into the label; the item's text stays empty.
            app.numericNumb.setLabel("\nPhone Number: \n " + numb);
        }

        /**
         * Shows the stored id followed by the application id as the purchase key, then the unlock
         * field and its warning line, with validate, exit and purchase commands.
         */
        public void initTrialExpiredForm() {
            Vector origList = app.apd.loadAppData();
            app.mainForm.setTitle("Trial Expired!");
            app.mainForm.append("You trial has expired please purchase full version!");
            try {
                // If the divider image cannot be loaded, a row of dashes is appended in its place.
                ImageItem divider = new ImageItem(" ", Image.createImage("/line.gif"), Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER, " ");
                app.mainForm.append(divider);
            } catch (Exception e) {
                app.mainForm.append("----------");
            }
            app.mainForm.append("Visit www.appvendor.example and enter this key to purchase full version: " + origList.elementAt(3).toString() + origList.elementAt(5).toString());

            try {
                ImageItem divider = new ImageItem(" ", Image.createImage("/line.gif"), Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER, " ");
                app.mainForm.append(divider);
            } catch (Exception e) {
                app.mainForm.append("----------");
            }
            app.mainForm.append(app.privateKey);
            System.out.println("trial loop finished");
            app.mainForm.append(" ");
            app.mainForm.append(app.unlockwarningMsg);
            app.mainForm.addCommand(app.validateKey);
            app.mainForm.addCommand(app.exitCmd);
            app.mainForm.addCommand(app.regCmd);
            app.mainForm.setCommandListener(this.listener);
        }

        /**
         * Only the registration field, its warning line and a hint; registerApplication and exit
         * are the commands.
         */
        public void initPRODRegistration() {
            app.mainForm.setTitle("Product Registration");
            app.mainForm.append(app.regCodeEntry);
            app.mainForm.append(app.activateWarning);
            app.mainForm.append("Or exit and register later");
            System.out.println("user enter reg key screen loaded");

            app.mainForm.addCommand(app.registerApplication);
            app.mainForm.addCommand(app.exitCmd);
            app.mainForm.setCommandListener(this.listener);
        }

        /**
         * Registers this form as its own item listener so every change to qwertyNumb reformats the
         * number.
         */
        public void initMainApplication() {
            app.mainForm.setTitle("QWERTY Convert Registered");
            app.mainForm.append("Type in number e.g. 1800-FLOWERS");
            try {
                ImageItem divider = new ImageItem(" ", Image.createImage("/line.gif"), Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER, " ");
                app.mainForm.append(divider);
            } catch (Exception e) {
                app.mainForm.append("----------");
            }
            app.mainForm.append(app.qwertyNumb);
            app.mainForm.append(app.numericNumb);
            app.mainForm.append("");
            app.mainForm.append(app.warningMsg);
            app.mainForm.addCommand(app.exitCmd);
            app.mainForm.addCommand(app.dialCmd);
            app.mainForm.setItemStateListener(this);
            app.mainForm.setCommandListener(this.listener);
        }

        public void initTrialApplication() {
            Vector appData = app.apd.loadAppData();
            int appCount = Integer.parseInt(appData.elementAt(7).toString());
            String numTrials = Integer.toString(app.numTrialsAllowed + 1);
            // Remaining launches use the literal 6, independent of numTrialsAllowed; with the
            // default 4, count 2 gives "(4/5)".
            app.mainForm.setTitle("QWERTY Convert TRIAL (" + (6 - appCount) + "/" + numTrials + ")");
            app.mainForm.append("Type in number e.g. 1800-FLOWERS");
            try {
                ImageItem divider = new ImageItem(" ", Image.createImage("/line.gif"), Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER, " ");
                app.mainForm.append(divider);
            } catch (Exception e) {
                app.mainForm.append("----------");
            }
            app.mainForm.append(app.qwertyNumb);
            app.mainForm.append(app.numericNumb);
            app.mainForm.append("");
            app.mainForm.append(app.warningMsg);
            app.mainForm.addCommand(app.exitCmd);
            app.mainForm.addCommand(app.dialCmd);
            app.mainForm.setItemStateListener(this);
            app.mainForm.setCommandListener(this.listener);
        }

        public void initServerRegistration() {
            // Displays this form before the check starts on its own thread, so the gauge is
            // visible while the check runs.
            app.display.setCurrent(this);
            new Thread(this).start();
        }

        public void run() {
            // On failure only the gauge is removed and the registration form stays; on success the
            // form is cleared, the registration commands removed and the full application built.
            if (!app.apd.softwareValidate(app.display, "PROD")) {//validate the entered UUID
                app.mainForm.delete(app.gaugeIndex);
                System.out.println("Software NOT Validated");
            } else {
                System.out.println("Software Validated from RUN CMD");
                app.mainForm.deleteAll();
                app.mainForm.removeCommand(app.registerApplication);
                app.mainForm.removeCommand(app.exitCmd);
                app.display.setCurrent(app.mainForm);
                app.mainForm.initMainApplication();
            }
        }
    }

    /**
     * A non-interactive gauge that bounces between 0 and its maximum, one step per second, until
     * setDone is called.
     */
    public static class NonInteractiveGaugeRunnable extends Gauge implements Runnable {

        private int maxValue = 20;
        private int delta = 1;
        private boolean done = false;
        private final QWERTYConvert app;

        public NonInteractiveGaugeRunnable(QWERTYConvert app, String title, int maxValue, int initialValue) {
            super(title, false, maxValue, initialValue);
            this.app = app;
            this.maxValue = maxValue;
            // The animation starts on construction, so callers need not start a thread themselves.
            new Thread(this).start();
        }

        public void run() {
            while (!done) {
                // Direction flips at both ends: with maximum 20, reaching 20 sets delta to -1, and
                // counting back down to 0 sets it to 1 again.
                int value = getValue() + delta;
                if (value == maxValue) {
                    delta = -1;
                } else if (value == 0) {
                    delta = 1;
                }
                setValue(value);
                // Pause some time so that the changes of the gauge drawn
                // on the screen can be seen.
                try {
                    // One step per second; the current thread's sleep is used so an interrupt only
                    // ends this pause.
                    Thread.currentThread().sleep(1000);
                } catch (InterruptedException ie) {
                } //Ignore it
            }
        }

        /**
         * The loop reads done once per pass, so it stops after at most about one more second.
         */
        void setDone() {
            done = true;
        }
    }

    /**
     * Launch canvas that draws an image, the app name and the licence status; a key press, a tap,
     * a ten-second timer or either command switches to the main form.
     */
    static class SplashScreen extends Canvas implements CommandListener {

        Image im;
        private Timer timer;
        public Command gotoAD;
        private final QWERTYConvert app;

        SplashScreen(QWERTYConvert app) {
            this.app = app;
            im = null;
            timer = new Timer();
            gotoAD = new Command("GOTO AD!", Command.OK, 1);
            this.addCommand(gotoAD);
            this.setCommandListener(this);
            try {
                im = Image.createImage("/pic.jpg");
                // Scaled to fit within the form's width minus 50 and height minus 75 pixels; any
                // failure to load is caught silently.
                im = resizeImage(im, (app.mainForm.getWidth() - 50), (app.mainForm.getHeight() - 75));
            } catch (Exception ioException) {
            }
        }

        /**
         * Paints a white background, the image centred 10 pixels from the top, the title below it,
         * and one status line a small-font height lower.
         */
        public void paint(Graphics g) {
            int W = getWidth();
            int H = getHeight();
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, W, H);
            g.setColor(0, 0, 255);
            g.drawImage(im, getWidth() / 2, 10, g.HCENTER | g.TOP);
            Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            g.setFont(f);
            int h1 = f.getHeight();
            g.drawString("QWETRY Convert", W / 2, im.getHeight() + h1 + 20, Graphics.HCENTER | Graphics.BASELINE);
            Font f2 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
            g.setFont(f2);
            int h2 = f2.getHeight();
            try {
                int appCount = 0;
                String newISGN = "invalid";
                // Before startApp has written a record, count 0 and "invalid" are used.
                if (app.apd.isAPPDATAfileEmpty == false) {
                    Vector appData = app.apd.loadAppData();
                    appCount = Integer.parseInt(appData.elementAt(7).toString());
                    newISGN = appData.elementAt(2).toString();
                }
                if (app.buildType.equals("TRIAL") && newISGN.equals("invalid")) {
                    System.out.println("App load count 1: " + appCount);
                    // Caps the count at 6 so the remaining number never drops below 0: count 8
                    // shows "0/5".
                    if (appCount <= 5) {
                        appCount = appCount;
                    } else {
                        appCount = 6;
                    }
                    String numTrials = Integer.toString(app.numTrialsAllowed + 1);
                    g.drawString("Remaining Trials:" + (6 - appCount) + "/" + numTrials, W / 2, im.getHeight() + h1 + h2 + 20, Graphics.HCENTER | Graphics.BASELINE);
                } else if (app.buildType.equals("TRIAL") && newISGN.equals("valid")) {
                    g.drawString("Registered Software", W / 2, im.getHeight() + h1 + h2 + 20, Graphics.HCENTER | Graphics.BASELINE);
                } else if (app.buildType.equals("PROD") && newISGN.equals("invalid")) {
                    g.drawString("UnRegistered Software", W / 2, im.getHeight() + h1 + h2 + 20, Graphics.HCENTER | Graphics.BASELINE);
                } else {
                    g.drawString("Licensed Software", W / 2, im.getHeight() + h1 + h2 + 20, Graphics.HCENTER | Graphics.BASELINE);
                }
            } catch (Exception Ex) {
                System.out.println("Exception CANVAS - Platform request thrown: ");
                System.out.print(Ex);
            }

        }

        /**
         * Scales with aspect ratio kept, the target's longer side deciding which side of the
         * source sets the scale, e.g. source 200x100 with target 190x245 gives 190x95. Pixels are
         * sampled nearest-neighbour in two passes, columns first, then rows.
         */
        protected Image resizeImage(Image src_i, int width, int height) {
            int sw = src_i.getWidth();
            int sh = src_i.getHeight();
            int anchor = Graphics.TOP | Graphics.LEFT;
            try
            {
                int nw = 0;
                int nh = 0;
                if (width > height) { //preserve aspect ratio
                    nw = (sw * height / sh);
                    nh = (sh * height / sh);
                } else {
                    nh = (sh * width / sw);
                    nw = (sw * width / sw);
                }//create a horizontally scaled image using the pixel grabbing technique
                Image tmp = Image.createImage(nw, sh);
                Graphics g = tmp.getGraphics();
                // Source columns per destination column as 16.16 fixed point; starting at half a
                // step samples column centres. Example: 200 to 190 gives ax 68985, and column 0
                // reads source column 34492 >> 16 = 0.
                int ax = 0x10000 * sw / nw;
                int cx = ax / 2;
                for (int x = 0; x < nw; x++) {
                    // The one-pixel clip keeps only the source column shifted under x, so each
                    // column is copied once.
                    g.setClip(x, 0, 1, sh);
                    g.drawImage(src_i, x - (cx >> 16), 0, anchor);
                    cx += ax;
                } //create the vertically scaled version.
                Image dst_i = Image.createImage(nw, nh);
                g = dst_i.getGraphics();
                // Same stepping on rows, taken from the horizontally scaled image.
                int ay = 0x10000 * sh / nh;
                int cy = ay / 2;
                for (int y = 0; y < nh; y++) {
                    g.setClip(0, y, nw, 1);
                    g.drawImage(tmp, 0, y - (cy >> 16), anchor);
                    cy += ay;
                }
                return dst_i;
            } catch (Exception ex) {
                // Any exception, such as a zero target size giving a zero step, returns null
                // instead of an image.
                return null;
            }
        }

        /**
         * Any key dismisses the splash at once.
         */
        protected void keyPressed(int k) {
            dismiss();
        }

        /**
         * Any tap dismisses the splash at once.
         */
        protected void pointerPressed(int x, int y) {
            dismiss();
        }

        protected void showNotify() {
            // Each time the canvas becomes visible, a dismissal is scheduled ten seconds later.
            timer.schedule(new CountDown(this), 10000);
        }

        private void dismiss() {
            // Cancelling the timer stops a pending countdown from dismissing the screen a second
            // time.
            timer.cancel();
            app.display.setCurrent(this.app.mainForm);
        }

        /**
         * Both branches dismiss the splash first, then ask the platform to open the vendor page,
         * ignoring any failure.
         */
        public void commandAction(Command c, Displayable d) {
            if (c == gotoAD) {
                try {
                    this.dismiss();
                    app.platformRequest("http://www.appvendor.example");
                } catch (Exception E) {
                }
            } else if (c == app.regCmd) {
                try {
                    this.dismiss();
                    app.platformRequest("http://www.appvendor.example");
                } catch (Exception E) {
                }
            }
        }

        /**
         * Timer task that dismisses the splash from the timer's thread once the delay ends.
         */
        private static class CountDown extends TimerTask {

            private final SplashScreen splash;

            private CountDown(SplashScreen splash) {
                this.splash = splash;
            }

            public void run() {
                splash.dismiss();
            }
        }
    }
}
