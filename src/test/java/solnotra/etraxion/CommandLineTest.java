/*
 * Starts eTraxion, or the test class's own main, in a child JVM whose user.home is a fresh
 * temporary folder. Each run captures everything the child printed and appends its exit code, and
 * the tests check that output and the settings file the child leaves behind. When main runs in the
 * child, it calls eTraxion.main while printing each window that opens. It then exits 0 once the
 * report builder shows, 1 on any dialog, and 2 after 30 seconds with neither.
 */
package solnotra.etraxion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import solnotra.etraxion.reporting.ReportBuilderMain;

/** Each test starts eTraxion in a child JVM whose user.home is a fresh folder (a first run). */
class CommandLineTest {

    /**
     * JUnit gives each test method its own empty folder here, so every test starts from a first
     * run.
     */
    @TempDir
    Path home;

    /** Runs main of the class in a child JVM; gives what it printed, then "exit=N". */
    private String run(Class<?> main, String... args) throws Exception {
        // The child uses the same java executable and class path as the test JVM.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), main.getName()));
        command.addAll(List.of(args));
        File log = home.resolve("output.txt").toFile();
        // Standard error is merged into the log file, so both streams appear in the returned text
        // in the order they were written.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log);
        // With this variable gone from the child's environment, the tests expect the settings
        // folder under home's .local/share.
        builder.environment().remove("XDG_DATA_HOME");
        Process process = builder.start();
        // A child still running after 60 seconds is killed; the next waitFor then gives the killed
        // process's exit code.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        // The log is read only after the child has ended, so it holds all of its output.
        return Files.readString(log.toPath()) + "exit=" + process.waitFor();
    }

    private boolean guiPropertiesWritten() {
        return Files.isRegularFile(home.resolve(".local/share/examplevendor/etraxion/gui.properties"));
    }

    /**
     * Child side of the window tests: runs eTraxion.main, printing each window as it opens, then
     * the texts showing in the report builder once it is up (or a dialog it raised).
     */
    public static void main(String[] args) throws Exception {
        // The listener is added before eTraxion.main runs, so even the first window to open, such
        // as the splash screen, gets reported.
        Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
            if (e.getID() == WindowEvent.WINDOW_OPENED) {
                System.out.println("opened: " + e.getSource().getClass().getSimpleName() + texts((Window) e.getSource()));
            }
        }, AWTEvent.WINDOW_EVENT_MASK);
        eTraxion.main(args);
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            for (Window window : Window.getWindows()) {
                // Any showing dialog, error or otherwise, ends the child with exit code 1 after
                // printing its title and texts.
                if (window instanceof Dialog dialog && dialog.isShowing()) {
                    System.out.println("dialog: " + dialog.getTitle() + texts(dialog));
                    System.exit(1);
                }
                if (window instanceof ReportBuilderMain builder && builder.isShowing()) {
                    // Swing components are read on the event dispatch thread, and the print
                    // finishes before the exit.
                    SwingUtilities.invokeAndWait(() -> System.out.println("window: " + builder.getTitle() + texts(builder)));
                    System.out.println("experimental=" + eTraxion.EXPERIMENTAL);
                    System.exit(0);
                }
            }
            Thread.sleep(100);
        }
        System.out.println("no window");
        // Exit code 2 means neither a dialog nor the report builder showed within 30 seconds.
        System.exit(2);
    }

    /**
     * Walks the component tree depth first and adds " | text" for each showing label or button;
     * containers are searched whether or not they show.
     */
    private static String texts(Component component) {
        StringBuilder text = new StringBuilder();
        if (component.isShowing() && component instanceof JLabel label) text.append(" | ").append(label.getText());
        if (component.isShowing() && component instanceof AbstractButton button) text.append(" | ").append(button.getText());
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) text.append(texts(child));
        }
        return text.toString();
    }

    // Job 1
    @Test
    void noArgumentsShowSplashThenUntitledEmptyWindow() throws Exception {
        String out = run(CommandLineTest.class);
        assertTrue(out.contains("opened: BalfSplashScreen") && out.contains("Loading eTraxion"), out);
        assertTrue(out.contains("window: eTraxion :: Report Builder") && out.contains("| Untitled"), out);
        assertTrue(out.contains("| Create a new database before adding columns | Create Database"), out);
        assertTrue(out.endsWith("exit=0") && guiPropertiesWritten(), out);
    }

    // Job 2 (issue 11 item 3: the first run with -r writes gui.properties and builds the whole window)
    @Test
    void reportBuilderOpensDirectlyOnFirstRun() throws Exception {
        String out = run(CommandLineTest.class, "-r");
        // With -r the welcome line is printed but no splash window opens.
        assertTrue(out.contains("Welcome to") && !out.contains("BalfSplashScreen"), out);
        assertTrue(out.contains("window: eTraxion :: Report Builder") && out.contains("| Untitled"), out);
        assertTrue(out.contains("| Create a new database before adding columns | Create Database"), out);
        assertTrue(out.endsWith("exit=0") && guiPropertiesWritten(), out);

        // A settings file that cannot be read leaves the settings at their defaults.
        Path settings = home.resolve(".local/share/examplevendor/etraxion/gui.properties");
        // A directory with the settings file's name makes it impossible to read as a file.
        Files.delete(settings);
        Files.createDirectory(settings);
        out = run(CommandLineTest.class, "-r");
        assertTrue(out.contains("| Create a new database before adding columns | Create Database") && out.endsWith("exit=0"), out);
    }

    // Job 3
    @Test
    void scriptFileRunsThroughTheScriptEngine() throws Exception {
        // Expects args[0] to be "World" and 6 * 7 to print as 42.
        Path script = Files.writeString(home.resolve("hello.zpe"), "print('Hello ' + args[0] + ', ' + (6 * 7));\n");
        String out = run(eTraxion.class, "-z", script.toString(), "World");
        assertTrue(out.contains("Hello World, 42\n") && out.endsWith("exit=0"), out);
    }

    // Job 4
    @Test
    void versionPrintsAndExits() throws Exception {
        String out = run(eTraxion.class, "--version");
        assertTrue(out.contains("eTraxion version \u001B[36m1.1.4.6661\u001B[0m") && out.contains("July 2026 [09-08-2026 @ 09:09:47]"), out);
        // The plain --version output leaves out the detailed table that --verbose prints.
        assertFalse(out.contains("Package version major"), out);
        assertTrue(out.endsWith("exit=0"), out);

        out = run(eTraxion.class, "--version", "--json");
        assertTrue(out.contains("{\"name\":\"Waldron\",\"version\":\"1.1.4.6661\",\"date\":\"July 2026\",\"major_version\":\"1.1\","
                + "\"minor_version\":\"4\",\"build\":6661,\"build_date\":\"09-08-2026\",\"build_time\":\"09:09:47\"}"), out);
        assertTrue(out.endsWith("exit=0"), out);

        out = run(eTraxion.class, "--version", "--verbose");
        assertTrue(out.contains("Package version major                  : 1.1\n") && out.contains("Runtime version name                   : Waldron\n")
                && out.contains("Zenith Parsing Engine version          : 1.6\n"), out);
        assertTrue(out.endsWith("exit=0"), out);
    }

    // Job 5
    @Test
    void experimentalFlagAndOtherFirstArgumentsChangeNothing() throws Exception {
        // Only the first-run line is printed, and with no window open the JVM ends by itself.
        assertEquals("Created " + home.resolve(".local/share/examplevendor/etraxion") + "/\nexit=0", run(eTraxion.class, "--experimental"));
        // The folder already exists from the first run, so no "Created" line appears, and with
        // "-x" first the later --version has no effect.
        assertEquals("exit=0", run(eTraxion.class, "-x", "--version"));
        // The child's main runs with "-r --experimental", so the builder opens and the child
        // reports eTraxion.EXPERIMENTAL as true.
        String out = run(CommandLineTest.class, "-r", "--experimental");
        assertTrue(out.contains("window: eTraxion :: Report Builder") && out.contains("| Create Database") && out.contains("experimental=true"), out);
    }
}
