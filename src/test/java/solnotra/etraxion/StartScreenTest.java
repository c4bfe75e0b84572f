/*
 * Tests the start screen's two buttons by running this class's main in a separate JVM, because
 * pressing Exit ends the process that runs it. The test starts the child with the current java
 * binary and classpath and a temporary user.home, and writes its combined output to a file. It
 * keeps only the lines the child prints on purpose and compares them with the expected ones. If
 * Exit failed to end the child, the child would print "still running" and exit with status 3, and
 * both assertions would fail.
 */
package solnotra.etraxion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import solnotra.etraxion.reporting.ReportBuilderMain;

class StartScreenTest {

    /**
     * Searches the component tree depth first and returns the first button whose text contains the
     * given text, or null if none does, so a missing label makes the caller's doClick throw.
     */
    private static AbstractButton button(Component root, String text) {
        if (root instanceof AbstractButton button && button.getText().contains(text)) return button;
        if (root instanceof Container container) {
            for (Component child : container.getComponents()) {
                AbstractButton found = button(child, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Child side: opens a start screen, clicks "Use Report Writer", lists the windows, then clicks "Exit" on a second one. */
    public static void main(String[] args) throws Exception {
        // Each step runs on the event dispatch thread and invokeAndWait blocks until it finishes,
        // so the second screen is built only after the first click and its printout are done.
        SwingUtilities.invokeAndWait(() -> {
            StartScreen first = new StartScreen();
            first.setVisible(true);
            // The window listing runs in the same task right after the click, so it shows what the
            // click left open; the Report Builder's title is printed instead of its toString.
            button(first, "Use Report Writer").doClick();
            for (Window window : Window.getWindows()) {
                if (window.isShowing()) System.out.println("showing: " + (window instanceof ReportBuilderMain main ? main.getTitle() : window));
            }
            System.out.println("start screen closed: " + !first.isDisplayable());
        });
        SwingUtilities.invokeAndWait(() -> {
            StartScreen second = new StartScreen();
            second.setVisible(true);
            button(second, "Exit").doClick();
        });
        System.out.println("still running");
        // Runs only if Exit returned instead of ending the JVM; the extra line and the status of 3
        // make the parent's assertions fail.
        System.exit(3);
    }

    // Job 82 (Exit ends the JVM, so both buttons are pressed in a child JVM)
    @Test
    void reportWriterOpensTheReportBuilderAndExitQuits(@TempDir Path home) throws Exception {
        Path log = home.resolve("output.txt");
        // user.home points into the temporary folder, so anything the child resolves under
        // user.home goes there.
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Duser.home=" + home,
                "-cp", System.getProperty("java.class.path"), StartScreenTest.class.getName()).redirectErrorStream(true).redirectOutput(log.toFile());
        // The child inherits the parent's environment except XDG_DATA_HOME.
        builder.environment().remove("XDG_DATA_HOME");
        Process process = builder.start();
        // A hung child is killed after 60 seconds so the test cannot wait forever; its log then
        // lacks the expected lines.
        if (!process.waitFor(60, TimeUnit.SECONDS)) process.destroyForcibly();
        List<String> lines = new ArrayList<>(Files.readAllLines(log));
        // Output and errors share one log, so anything that is not one of the child's three
        // markers is dropped before comparing.
        lines.removeIf(line -> !line.startsWith("showing") && !line.startsWith("start screen") && !line.startsWith("still"));
        // The whole log is the failure message, so a failing run shows everything the child
        // printed.
        assertEquals(List.of("showing: eTraxion :: Report Builder", "start screen closed: true"), lines, Files.readString(log));
        assertEquals(0, process.waitFor());
    }
}
