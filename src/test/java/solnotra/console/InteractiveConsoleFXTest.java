/*
 * Drives an InteractiveConsoleFX on a real JavaFX stage by running shell commands through it,
 * faking keystrokes and polling the text area until expected output appears. Every read or change
 * of the area goes through fx, which runs the work on the FX application thread and blocks the
 * test thread until it finishes. The test first checks that coloured process output is shown as
 * plain text with per-character styles. It then checks that input typed after a process is
 * destroyed goes to the newly started process.
 */
package solnotra.console;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.fxmisc.richtext.InlineCssTextArea;
import org.junit.jupiter.api.Test;

class InteractiveConsoleFXTest {

    /**
     * Runs the action on the FX thread and waits at most ten seconds; a slower action makes get
     * throw TimeoutException and fails the test.
     */
    private static <T> T fx(Callable<T> action) throws Exception {
        FutureTask<T> task = new FutureTask<>(action);
        Platform.runLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    private static void waitForText(InlineCssTextArea area, String text) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // Re-reads the text through fx every 50 ms for up to 15 seconds.
        while (!fx(area::getText).contains(text)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("No '" + text + "' in: " + fx(area::getText));
            Thread.sleep(50);
        }
    }

    private static void key(InlineCssTextArea area, javafx.event.EventType<KeyEvent> type, String character, KeyCode code) {
        // The event is fired straight at the area with no modifier keys, so it does not depend on
        // which node has focus.
        area.fireEvent(new KeyEvent(type, character, "", code, false, false, false, false));
    }

    /** Types the text into the area, then presses Enter. */
    private static void typeLine(InlineCssTextArea area, String text) throws Exception {
        // All characters and the Enter press go in one FX task, so no other FX work runs between
        // them.
        fx(() -> {
            for (char c : text.toCharArray()) key(area, KeyEvent.KEY_TYPED, String.valueOf(c), KeyCode.UNDEFINED);
            key(area, KeyEvent.KEY_PRESSED, "", KeyCode.ENTER);
            return null;
        });
    }

    // Job 81
    @Test
    void showsColouredOutputAndSendsTheTypedAnswer() throws Exception {
        try {
            // Platform.startup throws IllegalStateException when the toolkit is already running,
            // which is ignored.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
        }
        // Keeps the FX runtime alive after the window is hidden at the end.
        Platform.setImplicitExit(false);
        InteractiveConsoleFX console = fx(() -> {
            Stage stage = new Stage();
            stage.setScene(new Scene(new InteractiveConsoleFX(), 500, 300));
            stage.show();
            return (InteractiveConsoleFX) stage.getScene().getRoot();
        });
        InlineCssTextArea area = console.getContent();
        console.runProcess(new ProcessBuilder("sh", "-c",
                "printf '\\033[31mDisk full\\033[0m\\nName?\\n'; read name; printf '\\033[32mHello %s\\033[0m\\n' \"$name\""));

        // Types only after the prompt shows, so the answer reaches the waiting read.
        waitForText(area, "Name?\n");
        typeLine(area, "Ann");
        waitForText(area, "exited");

        // The escape sequences are removed from the text, and the typed "Ann" appears in the area
        // too.
        assertEquals("Disk full\nName?\nAnn\nHello Ann\n\nProcess exited with code 0.\n", fx(area::getText));
        // Index 1 is the 'i' of "Disk full"; index 11 is the 'a' of "Name?" (after the 10
        // characters of "Disk full\n"); index 20 is the 'H' of "Hello" (after 16 + "Ann\n").
        assertEquals("-fx-fill: #dc3c3c;", fx(() -> area.getStyleOfChar(1)));   // red
        assertEquals("-fx-fill: #ffffff;", fx(() -> area.getStyleOfChar(11)));  // plain
        assertEquals("-fx-fill: #00c800;", fx(() -> area.getStyleOfChar(20)));  // green

        // Issue 25 find 1: a process started before the destroyed one's waiter wakes still gets
        // what is typed (the destroyed one's output pipe stays open a second longer).
        console.runProcess(new ProcessBuilder("sh", "-c", "sleep 1 & exec sleep 30"));
        console.destroyCurrentProcess();
        console.runProcess(new ProcessBuilder("sh", "-c", "echo Name?; read name; echo Hello $name"));
        // The first process already printed "exited with code 0", so the wait targets 143, the
        // code of the destroyed process.
        waitForText(area, "exited with code 143");
        typeLine(area, "Bo");
        waitForText(area, "Hello Bo");
        fx(() -> {
            console.getScene().getWindow().hide();
            return null;
        });
    }
}
