/*
 * Shows a child process's stdout and stderr in a read-only rich-text area and lets the user type a
 * reply line. runProcess starts the process, opens a writer to its stdin, and starts one reader
 * thread per stream plus a waiter thread. Every change to the area goes through Platform.runLater,
 * so the area and inputStart are touched only on the FX thread, while the volatile fields cross
 * threads. Each line read re-opens input, inputStart marks where the editable tail begins, and
 * Enter sends that tail to the process. When the process ends, the waiter clears its state, posts
 * the exit message and runs the finished listeners on the FX thread.
 */
package solnotra.console;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.paint.Color;

import org.fxmisc.flowless.VirtualizedScrollPane;
import org.fxmisc.richtext.InlineCssTextArea;

/**
 * JavaFX rich-text console that renders ANSI colours from command-line tools
 * and accepts interactive keyboard input.
 */
public class InteractiveConsoleFX extends VirtualizedScrollPane<InlineCssTextArea>
{
    /**
     * Each kind maps to one colour in style; classify picks the kind from the raw line's ANSI
     * colour code, or else uses the stream's fallback.
     */
    public enum OutputKind { OUTPUT, KEY, WARNING, ERROR, INPUT, ADDITIONAL }

    private final InlineCssTextArea area;
    private final List<Runnable> finishedListeners = new ArrayList<>();

    private volatile Process process;
    private volatile BufferedWriter input;
    /**
     * Set by a reader thread after every line that arrives, and cleared on Enter or when the
     * process ends, so the user can answer only after some output.
     */
    private volatile boolean acceptingInput;
    /**
     * Document offset where the user's current input begins; text before it is program output and
     * is protected from typing and Backspace.
     */
    private int inputStart;

    public InteractiveConsoleFX()
    {
        super(new InlineCssTextArea());

        area = getContent();

        area.setEditable(false);
        area.setStyle("-fx-background-color: black; -fx-font-family: Menlo; -fx-font-size: 12px;");
        area.setWrapText(true);

        // A filter, so Enter and Backspace are handled before the area inserts a newline or
        // deletes output.
        area.addEventFilter(KeyEvent.KEY_PRESSED, e -> handleKeyPressed(e));
        // Typed characters are dropped while input is closed or while the caret is in the output
        // part, so earlier text cannot be altered.
        area.addEventFilter(KeyEvent.KEY_TYPED, e ->
        {
            if (!acceptingInput || area.getCaretPosition() < inputStart)
            {
                e.consume();
            }
        });
    }

    public Process getProcess()
    {
        return process;
    }

    public void destroyCurrentProcess()
    {
        // Read once into a local because the waiter thread may set the field to null between the
        // check and the destroy call.
        Process current = process;

        if (current != null)
        {
            current.destroy();
        }
    }

    public void addProcessFinishedListener(Runnable listener)
    {
        if (listener != null)
        {
            // Duplicates are kept, so a listener added twice runs twice for each finished process.
            finishedListeners.add(listener);
        }
    }

    public void setContentPadding(Insets padding)
    {
        area.setPadding(padding == null ? Insets.EMPTY : padding);
    }

    public void clear()
    {
        Platform.runLater(() ->
        {
            area.clear();
            // Resetting inputStart together with the text keeps the protected region from pointing
            // past the end of the empty area.
            inputStart = 0;
        });
    }

    public void append(String text, OutputKind kind)
    {
        if (text != null && !text.isEmpty())
        {
            Platform.runLater(() ->
            {
                boolean wasEditable = area.isEditable();
                // The area is opened for the append and then stays editable only if it was before
                // and input is still accepted; Enter clears acceptingInput first, so the newline
                // it appends leaves the area read-only.
                area.setEditable(true);

                area.appendText(text);

                // Only the new span is styled: with 10 characters present and "ok\n" appended, the
                // length becomes 13 and the range 10..13 gets the colour.
                area.setStyle(area.getLength() - text.length(), area.getLength(), style(kind));

                // Text the user had typed before this output arrived now lies before inputStart
                // and becomes protected output.
                inputStart = area.getLength();

                area.moveTo(area.getLength());
                area.requestFollowCaret();

                area.setEditable(wasEditable && acceptingInput);
            });
        }
    }

    public Process runProcess(ProcessBuilder builder) throws IOException
    {
        return runProcess(builder, null);
    }

    public Process runProcess(ProcessBuilder builder, Consumer<Process> processStarted) throws IOException
    {
        // The clear is queued on the FX thread before the readers start, so the old text is gone
        // before any new line is shown.
        clear();
        process = builder.start();
        final Process active = process;

        try
        {
            if (processStarted != null)
            {
                // The callback sees the process before the stdin writer and the readers exist; if
                // it throws, the process is destroyed and no readers, waiter or finished listeners
                // are started.
                processStarted.accept(active);
            }
        }
        catch (RuntimeException exception)
        {
            active.destroy();
            throw exception;
        }

        input = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));

        Thread output = drain(process.getInputStream(), OutputKind.OUTPUT);
        Thread errors = drain(process.getErrorStream(), OutputKind.ERROR);

        // The waiter receives both reader threads so it can join them before reporting the exit.
        new Thread(() -> waitFor(active, output, errors), "interactive-console-process").start();

        return active;
    }

    protected void onProcessFinished(int exitCode, long elapsedMillis)
    {
        // Runs on the waiter thread, and append moves the text onto the FX thread; elapsedMillis
        // counts from when the waiter began waiting.
        append("\nProcess exited with code " + exitCode + ".\n", OutputKind.KEY);        
    }

    /**
     * Checks the raw line before the escape codes are stripped, in the order red, green, yellow,
     * cyan, so the first listed code found wins: "ESC[33mwarn" gives WARNING, while a combined
     * code such as "ESC[1;31m" matches none and falls back.
     */
    protected OutputKind classify(String raw, OutputKind fallback)
    {
        if (raw.contains("\u001B[31m"))
        {
            return OutputKind.ERROR;
        }

        if (raw.contains("\u001B[32m"))
        {
            return OutputKind.KEY;  
        }

        if (raw.contains("\u001B[33m"))
        {
            return OutputKind.WARNING;
        }

        if (raw.contains("\u001B[36m"))
        {
            return OutputKind.INPUT;
        }

        return fallback;
    }

    private void handleKeyPressed(KeyEvent event)
    {
        if (!acceptingInput)
        {
            event.consume();
            return;
        }

        // A key pressed while the caret is in the output part only moves the caret to the end, and
        // the key itself is discarded.
        if (area.getCaretPosition() < inputStart)
        {
            area.moveTo(area.getLength());
            event.consume();
            return;
        }

        // Backspace at inputStart would delete the last output character, so it is swallowed.
        if (event.getCode() == KeyCode.BACK_SPACE && area.getCaretPosition() <= inputStart)
        {
            event.consume();
            return;
        }

        if (event.getCode() == KeyCode.ENTER)
        {
            event.consume();
            submitInput();
        }
    }

    private void submitInput()
    {
        // Read before the newline is appended: after output "Name?\n" (inputStart 6) and typing
        // "Ann", text 6..9 gives "Ann", which is sent with a line separator.
        String line = area.getText(inputStart, area.getLength());

        append("\n", OutputKind.INPUT);
        acceptingInput = false;
        area.setEditable(false);

        try
        {
            // After the process has finished, input is null, so a late Enter writes nothing.
            if (input != null)
            {
                input.write(line);
                input.newLine();
                input.flush();
            }
        }
        catch (IOException exception)
        {
            append("[Could not write to process]\n", OutputKind.ERROR);
        }
    }

    private Thread drain(InputStream stream, OutputKind fallback)
    {
        Thread drainer = new Thread(() ->
        {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream)))
            {
                String line;
                while ((line = reader.readLine()) != null)
                {
                    // Removes colour sequences such as ESC[32m and ESC[0m before display, so
                    // "ESC[32mDoneESC[0m" shows as "Done" in the KEY colour; readLine returns null
                    // at end of stream, which ends the thread.
                    append(line.replaceAll("\\u001B\\[[;\\d]*m", "") + "\n", classify(line, fallback));
                    acceptingInput = true;
                    Platform.runLater(() -> area.setEditable(true));
                }
            }
            catch (IOException ignored)
            {
            }
        }, "interactive-console-output");
        drainer.start();
        return drainer;
    }

    private void waitFor(Process active, Thread output, Thread errors)
    {
        long start = System.currentTimeMillis();
        try
        {
            int exit = active.waitFor();
            // The last lines are shown before the exit message, and input is not re-opened after it.
            output.join();
            errors.join();
            // A newer runProcess may already have replaced the field; only this process's own
            // reference, writer and input state are cleared.
            if (process == active)
            {
                process = null;
                input = null;
                acceptingInput = false;
                Platform.runLater(() -> area.setEditable(false));
            }
            // Called even when a newer process is current, so an older run still reports its own
            // exit.
            onProcessFinished(exit, System.currentTimeMillis() - start);

            // Iterates over a copy, so a listener registered meanwhile does not disturb the loop;
            // each listener is queued after the exit message.
            for (Runnable listener : new ArrayList<>(finishedListeners))
            {
                Platform.runLater(listener);
            }
        }
        catch (InterruptedException exception)
        {
            Thread.currentThread().interrupt();
        }
    }

    private String style(OutputKind kind)
    {
        Color colour = kind == OutputKind.KEY ? Color.rgb(0, 200, 0) 
            : kind == OutputKind.WARNING ? Color.ORANGE 
            : kind == OutputKind.ERROR ? Color.rgb(220, 60, 60) 
            : kind == OutputKind.INPUT ? Color.CYAN
            : kind == OutputKind.ADDITIONAL ? Color.LIGHTGRAY : Color.WHITE;

        // Color.toString gives "0x" followed by RRGGBBAA, so characters 2..8 are the RGB part:
        // Color.CYAN, "0x00ffffff", becomes "-fx-fill: #00ffff;".
        return "-fx-fill: #" + colour.toString().substring(2, 8) + ";";
    }
}
