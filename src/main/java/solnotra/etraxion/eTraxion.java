/*
 * Starts the program and routes its first command-line argument. "-r" opens the report builder
 * window, "-z" hands the remaining arguments to ZPE, "--version" prints version details as text or
 * JSON and exits, and no arguments starts the GUI after a splash screen. Before routing, start
 * copies standard output into ReportBuilderMain.outputLines and creates the install directory.
 * Version strings join the constants here with the build fields of eTraxionBuildInformation.
 * checkForUpdate fetches JSON from UPDATE_PATH and compares it with the running version, and
 * setToolbar picks the taskbar icon by platform.
 */
package solnotra.etraxion;

import solnotra.etraxion.reporting.ReportBuilderMain;
import solnotra.helpers.HelperFunctions;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.ui.BalfLafManager;
import solnotra.ui.windows.BalfSplashScreen;
import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.awt.Color;
import java.awt.Image;
import java.awt.Taskbar;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Objects;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

/**
 * Holds only static state and static methods, which start and the other methods share.
 */
public class eTraxion {

    // The major version number of the program
    public static final String VERSION_NUMBER_MAJOR = "1.1";

    // The minor version number of the program
    public static final String VERSION_NUMBER_MINOR = "4";

    /**
     * A friendly version name.
     */
    public static final String VERSION_NAME = "Waldron";

    /**
     * The version date.
     */
    public static final String VERSION_DATE = "July 2026";

    /**
     * Set from "--experimental" only when at least one argument is given, so a launch with no
     * arguments leaves it false.
     */
    public static boolean EXPERIMENTAL = false;
    /**
     * Both icons load when the class initialises, and requireNonNull throws if an image resource
     * is missing from the classpath, so the class then fails to load.
     */
    public static ImageIcon standardIcon = new ImageIcon(Objects.requireNonNull(eTraxion.class.getResource("/files/etraxion_mini_shadow.png")));
    public static ImageIcon macIcon = new ImageIcon(Objects.requireNonNull(eTraxion.class.getResource("/files/etraxion_logo_macos.png")));

    /**
     * Always ends with "/" so callers can append a file name directly, as start does with
     * "gui.properties".
     */
    public final static String INSTALL_PATH = HelperFunctions.getAppDataDirectory("examplevendor/etraxion", System.getProperty("user.home") + "/jb/etraxion/").getAbsolutePath() + "/";


    // The system property etraxion.update.url points Check for Updates at another version file or server.
    static String UPDATE_PATH = System.getProperty("etraxion.update.url", "https://www.etraxion-vendor.example/projects/education/etraxion/version.php?verbose=true");

    /**
     * Delegates straight to start, so start can also be called without going through main.
     */
    public static void main(String[] args) {
        start(args);
    }


    /**
     *
     * @param args The command line arguments
     */
    public static void start(String[] args) {

        // What the program prints still reaches the console, and each line is also kept for the
        // output viewer, from the first line printed on.
        PrintStream console = System.out;
        // The wrapping PrintStream is created with autoflush on, and every byte goes to the
        // original console before it is buffered here.
        System.setOut(new PrintStream(new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            // Synchronized so that bytes from threads printing at the same time cannot mix inside
            // the one shared line buffer.
            @Override
            public synchronized void write(int b) {
                console.write(b);
                // A line is decoded only once its '\n' arrives, so a multi-byte character split
                // across writes still decodes whole. Carriage returns are dropped, so "a\r\n" is
                // stored as "a".
                if (b == '\n') {
                    // Locks on the list itself, so any reader that also synchronizes on it sees
                    // each added line complete.
                    synchronized (ReportBuilderMain.outputLines) {
                        ReportBuilderMain.outputLines.add(line.toString(Charset.defaultCharset()).replace("\r", ""));
                    }
                    // Clearing after storing starts the next line empty, and the '\n' itself is
                    // never stored.
                    line.reset();
                } else {
                    // Text with no newline after it stays in this buffer and is not added to
                    // outputLines until a later '\n'.
                    line.write(b);
                }
            }

            // Passes the flush on, so a line printed without a newline reaches the console too.
            @Override
            public void flush() {
                console.flush();
            }
        }, true));

        // Creates the install directory, parents included, before anything reads or writes
        // gui.properties inside it. The message is printed only when mkdirs reports success.
        File f = new File(INSTALL_PATH);
        if(!f.exists()){
            boolean r = f.mkdirs();
            if(r){
                System.out.println("Created " + INSTALL_PATH);
            }
        }


        // Starts as an empty map, so if parsing throws, every later containsKey check returns
        // false.
        HashMap<String, String> argv = new HashMap<>();
        try{
            argv = HelperFunctions.generateArgumentMap(args);
        }
        catch (HelperFunctions.NoArgumentValueProvided e){

        }

        // Any first argument other than "-r", "-z" or "--version" leads to nothing beyond setting
        // EXPERIMENTAL.
        if(args.length > 0) {


            // Because this is a map lookup, the flag is found whatever its position among the
            // arguments.
            EXPERIMENTAL = argv.containsKey("--experimental");


            if (args[0].equals("-r")) {

                System.out.println("Welcome to Sam Carter's eTraxion application.");

                // Set system properties for improved font rendering
                System.setProperty("awt.useSystemAAFontSettings", "lcd");
                System.setProperty("swing.aatext", "true");

                // Builds and shows the window on the Event Dispatch Thread.
                SwingUtilities.invokeLater(() -> {

                    ReportBuilderMain app = new ReportBuilderMain(20);
                    eTraxion.setToolbar(app);
                    app.setVisible(true);
                });
            } else if (args[0].equals("-z")) {

                // Drops the "-z" flag. For example, ["-z", "a", "b"] becomes ["a", "b"], and "-z"
                // alone gives an empty array.
                String[] zpeArgs = new String[args.length - 1];
                System.arraycopy(args, 1, zpeArgs, 0, args.length - 1);

                // Anything ZPE throws is printed here and not rethrown, so start returns normally.
                try {
                    ZPE.main(zpeArgs);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (args[0].equals("--version")) {

                // With "--json", one JSON object is printed instead of the text line.
                if (argv.containsKey("--json")) {
                    ZenithJSONParser parser = new ZenithJSONParser();
                    ZPEMap props = new ZPEMap();
                    props.put(new ZPEString("name"), new ZPEString(getVersionName()));
                    props.put(new ZPEString("version"), new ZPEString(eTraxion.getVersionNumber()));
                    props.put(new ZPEString("date"), new ZPEString(eTraxion.VERSION_DATE));
                    props.put(new ZPEString("major_version"), new ZPEString(eTraxion.VERSION_NUMBER_MAJOR));
                    props.put(new ZPEString("minor_version"), new ZPEString(eTraxion.VERSION_NUMBER_MINOR));
                    // The build is stored as a number, while every other field is a string.
                    props.put(new ZPEString("build"), new ZPENumber(eTraxion.getBuildVersion()));
                    props.put(new ZPEString("build_date"), new ZPEString(eTraxion.getBuildDate()));
                    props.put(new ZPEString("build_time"), new ZPEString(eTraxion.getBuildTime()));

                    System.out.println(parser.jsonEncode(props));
                    // Exits right after printing, so no GUI starts.
                    System.exit(0);
                } else {
                    // Uses print rather than println. With "--verbose", the detail lines follow
                    // after the blank lines.
                    System.out.print("eTraxion version " + ZPEHelperFunctions.setConsoleEffectToCyan(eTraxion.getVersionNumber()) + " \"" + ZPEHelperFunctions.setConsoleEffectToItalic(eTraxion.getVersionName()) + "\" " + eTraxion.getVersionDate() + " [" + eTraxion.getBuildDate() + " @ " + eTraxion.getBuildTime() + "]");

                    if (argv.containsKey("--verbose")) {
                        HelperFunctions.printBlankLines(2);
                        System.out.println("Package version major                  : " + eTraxion.VERSION_NUMBER_MAJOR);
                        System.out.println("Package version minor                  : " + eTraxion.VERSION_NUMBER_MINOR);
                        System.out.println("Package build version                  : " + eTraxion.getBuildVersion());
                        System.out.println("Package build date/time                : " + eTraxion.getBuildDate() + " @ " + eTraxion.getBuildTime());
                        System.out.println("Runtime version name                   : " + eTraxion.getVersionName());
                        System.out.println("Runtime date                           : " + eTraxion.getVersionDate());
                        System.out.println("Zenith Parsing Engine version          : 1.6");
                    }
                    System.exit(0);
                }
            }
        }
        else{

            // Set system properties for improved font rendering
            System.setProperty("awt.useSystemAAFontSettings", "lcd");
            System.setProperty("swing.aatext", "true");

            ImageIcon logo;

            // Chooses the macOS-specific logo on a Mac and the standard one elsewhere.
            if (HelperFunctions.isMac()) {
                logo = macIcon;
            } else {
                logo = standardIcon;
            }

            //Create the GUI properties file
            String path = eTraxion.INSTALL_PATH + "gui.properties";
            Properties guiProperties = new Properties();
            File file = new File(path);
            // On first run, an empty properties file is written so that the read below finds a
            // file.
            if(!file.exists()){
                try (FileOutputStream output = new FileOutputStream(path)) {
                    guiProperties = new Properties();
                    guiProperties.store(output, "");
                }
                catch (IOException e){

                }
            }

            //Read these properties
            try {
                // If the read fails, guiProperties keeps the empty instance made above, and the
                // look and feel is left unchanged.
                guiProperties = HelperFunctions.readProperties(path);
            }
            catch (IOException e){

            }

            //Apply the look and feel setting
            if(guiProperties.containsKey("USE_SYSTEM_UI")){
                // Only the exact string "true" turns the system UI on. Any other value, such as
                // "TRUE" or "yes", turns it off.
                boolean useSystemUI = guiProperties.get("USE_SYSTEM_UI").toString().equals("true");
                BalfLafManager.getInstance().setSystemUI(useSystemUI);
            }

            // Any failure building or showing the splash screen is printed, and startup continues
            // to the main window.
            try {

                BalfSplashScreen  splashScreen = new BalfSplashScreen(
                        "eTraxion",
                        "eTraxion",
                        "Copyright Sam Carter 2025",
                        "Loading eTraxion",
                        new ImageIcon(Objects.requireNonNull(eTraxion.class.getResource("/files/etraxion_logo_white.png"))),
                        new Color(40, 75, 99),
                        logo
                );

                splashScreen.showFor(1000);
            }
            catch (Exception e){
                e.printStackTrace();
            }

            // Use invokeLater to ensure UI is created on the Event Dispatch Thread
            SwingUtilities.invokeLater(() -> {

                ReportBuilderMain app = new ReportBuilderMain(20);
                eTraxion.setToolbar(app);
            });

        }
    }


    /**
     * Gets the version.
     *
     * @return the version number.
     */
    public static String getVersionNumber() {
        // Joins major, minor and build with dots. For example, major "1.1", minor "4" and build
        // "6661" give "1.1.4.6661".
        return VERSION_NUMBER_MAJOR + "." + VERSION_NUMBER_MINOR + "." + getBuildVersion();
    }

    public static int getBuildVersion() {
        // Parses the build string from eTraxionBuildInformation into an int.
        return HelperFunctions.stringToInteger(eTraxionBuildInformation.build);
    }

    public static String getBuildDate() {
        return eTraxionBuildInformation.date;
    }

    public static String getBuildTime() {
        return eTraxionBuildInformation.time;
    }


    /**
     * Gets the version name.
     *
     * @return the version name.
     */
    public static String getVersionName() {
        return VERSION_NAME;
    }

    public static String getVersionDate() {
        return VERSION_DATE;
    }


    /**
     * @param window, the JFrame object that is the main window in use.
     **/
    public static void setToolbar(ReportBuilderMain window) {

        // Every exception is swallowed, so a failure to set the icon never stops startup.
        try {
            if (Taskbar.isTaskbarSupported()) {
                var taskbar = Taskbar.getTaskbar();

                // Sets the icon only where the platform taskbar supports icon images, picking the
                // macOS icon on a Mac.
                if (taskbar.isSupported(Taskbar.Feature.ICON_IMAGE)) {
                    if (HelperFunctions.isMac()) {
                        Image image = eTraxion.macIcon.getImage();
                        taskbar.setIconImage(image);
                    } else {
                        //Just the standard icon
                        Image image = standardIcon.getImage();
                        taskbar.setIconImage(image);
                    }
                }

            }
        } catch (Exception ignored) {
        }
    }


    /**
     * These fields hold the values last fetched by checkForUpdate and start empty.
     */
    private static String updateVersionNumber = "";
    private static String updateVersionNumberMajor = "";
    private static String updateVersionNumberMinor = "";
    private static String updateVersionNumberBuild = "";
    private static String updateVersionName = "";

    /**
     * Returns true only when the fetched version is newer than the running one. A non-map response
     * or any exception gives false.
     */
    public static boolean checkForUpdate() {
        try {

            var out = ZPEHelperFunctions.urlToJson(UPDATE_PATH);

            if(!(out instanceof ZPEMap)){
                return false;
            }

            // The fields are overwritten only when the response has a "number" key. Otherwise the
            // values held from before, empty at first, are the ones compared below.
            if(((ZPEMap) out).containsKey(new ZPEString("number"))){

                ZPEMap results = (ZPEMap)out;

                eTraxion.updateVersionNumber = results.get(new ZPEString("number")).toString();
                eTraxion.updateVersionNumberMajor = results.get(new ZPEString("major_version")).toString();
                eTraxion.updateVersionNumberMinor = results.get(new ZPEString("minor_version")).toString();
                eTraxion.updateVersionNumberBuild = results.get(new ZPEString("build_version")).toString();
                eTraxion.updateVersionName = results.get(new ZPEString("name")).toString();

            }

            // The major part is compared as a double, so "1.1" parses to 1.1, while minor and
            // build are compared as ints.
            double newMajorVersion = HelperFunctions.stringToDouble(eTraxion.updateVersionNumberMajor);
            int newMinorVersion = HelperFunctions.stringToInteger(eTraxion.updateVersionNumberMinor);
            int newBuildVersion = HelperFunctions.stringToInteger(eTraxion.updateVersionNumberBuild);

            double currentMajorVersion = HelperFunctions.stringToDouble(VERSION_NUMBER_MAJOR);
            int currentMinorVersion = HelperFunctions.stringToInteger(VERSION_NUMBER_MINOR);
            // The running build comes from the same parse that getVersionNumber uses.
            int currentBuildVersion = getBuildVersion();

            // Compares major, then minor, then build. For example, an equal major of 1.1 with a
            // new minor of 5 against 4 gives true, whatever the build.
            if (
                    (newMajorVersion > currentMajorVersion) ||
                            (newMajorVersion == currentMajorVersion && newMinorVersion > currentMinorVersion) ||
                            (newMajorVersion == currentMajorVersion && newMinorVersion == currentMinorVersion && newBuildVersion > currentBuildVersion)
            ) {
                return true;
            } else {
                return false;
            }

        } catch (Exception e) {
            return false;
        }
    }
}
