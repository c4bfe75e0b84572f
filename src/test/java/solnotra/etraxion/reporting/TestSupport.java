/*
 * Lets tests drive the Swing program from a thread other than the event thread. Helpers run work
 * on the event thread and wait for it, search component trees for buttons, fields and menu items,
 * and read private fields and methods by reflection. A daemon thread polls for newly shown modal
 * dialogs. It answers each one on the event thread with the next handler queued by answer, first
 * in first out, and records the dialog's text in seenDialogs. A test therefore queues its answers
 * before the click that opens the dialogs, and close drops any that were not used.
 */
package solnotra.etraxion.reporting;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import solnotra.etraxion.eTraxion;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Drives the program as a user would: builds the window, clicks menu items and answers the modal
 * dialogs that appear, in the order they appear.
 */
final class TestSupport {

    /** Texts of every dialog that was answered or closed, newest last. */
    static final List<String> seenDialogs = Collections.synchronizedList(new ArrayList<>());
    /**
     * Handlers waiting for dialogs; each one is used once, by the next modal dialog the watcher
     * picks up.
     */
    private static final ConcurrentLinkedQueue<Consumer<Window>> answers = new ConcurrentLinkedQueue<>();
    /**
     * Dialogs already handed to a handler, so a dialog that stays showing across several scans is
     * answered only once. Weak keys let disposed dialogs be collected, and only the watcher thread
     * touches the set.
     */
    private static final Set<Window> handled = Collections.newSetFromMap(new WeakHashMap<>());

    static {
        // Started once, when the class is first used; as a daemon it does not keep the JVM alive
        // after the tests end.
        Thread watcher = new Thread(TestSupport::watchDialogs, "dialog-answerer");
        watcher.setDaemon(true);
        watcher.start();
    }

    private TestSupport() {
    }

    /** The next modal dialog is answered by this handler; one without a handler is closed. */
    static void answer(Consumer<Window> handler) {
        answers.add(handler);
    }

    static void clearAnswers() {
        // Drops handlers that were never used, so they cannot answer a dialog raised by a later
        // test.
        answers.clear();
    }

    static Consumer<Window> chooseFile(File file) {
        return window -> {
            // Fails with AssertionError if the window holds no file chooser; approveSelection then
            // finishes the chooser as its approve button would.
            JFileChooser chooser = find(window, JFileChooser.class);
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        };
    }

    /** Clicks the button with this text (Yes, No, OK, Cancel …). */
    static Consumer<Window> press(String buttonText) {
        return window -> button(window, buttonText).doClick();
    }

    /** Types text into the dialog's first text field, then clicks the button. */
    static Consumer<Window> type(String text, String buttonText) {
        return window -> {
            find(window, JTextComponent.class).setText(text);
            button(window, buttonText).doClick();
        };
    }

    private static void watchDialogs() {
        while (true) {
            try {
                // Polls instead of listening for window events, so a new dialog is picked up
                // within about 100 ms of showing.
                Thread.sleep(100);
                for (Window window : Window.getWindows()) {
                    // handled.add comes last, so a dialog is marked only once it is modal and
                    // showing, and the call returns false for a dialog answered earlier.
                    if (window instanceof Dialog dialog && dialog.isModal() && dialog.isShowing() && handled.add(window)) {
                        // Waits 150 ms after first seeing a dialog before queueing its answer; the
                        // rest of this scan waits too.
                        Thread.sleep(150);
                        // The handler runs on the event thread. While a modal dialog shows, its
                        // own event loop still dispatches this task, which is how a dialog opened
                        // inside a blocking click gets answered.
                        SwingUtilities.invokeLater(() -> {
                            // Recorded before the handler runs, so the text is that of the dialog
                            // as it first appeared, and it is kept even when the dialog is closed
                            // without an answer.
                            seenDialogs.add(texts(window));
                            Consumer<Window> handler = answers.poll();
                            try {
                                if (handler != null) {
                                    handler.accept(window);
                                } else {
                                    window.dispose();
                                }
                            } catch (RuntimeException e) {
                                // A handler that throws a RuntimeException has its trace printed
                                // and the dialog closed, so the test goes on instead of waiting on
                                // an open modal dialog.
                                e.printStackTrace();
                                window.dispose();
                            }
                        });
                    }
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Walks the tree depth first and collects the dialog's title, an option pane's message, and
     * the text of each label and text component, each followed by a newline; button texts are left
     * out. For example, a dialog titled Confirm that holds one label, Delete?, gives
     * "Confirm\nDelete?\n".
     */
    static String texts(Component component) {
        StringBuilder text = new StringBuilder();
        if (component instanceof Dialog dialog) {
            text.append(dialog.getTitle()).append('\n');
        }
        if (component instanceof JOptionPane pane && pane.getMessage() != null) {
            text.append(pane.getMessage()).append('\n');
        }
        if (component instanceof javax.swing.JLabel label) {
            text.append(label.getText()).append('\n');
        } else if (component instanceof JTextComponent field) {
            text.append(field.getText()).append('\n');
        }
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                text.append(texts(child));
            }
        }
        return text.toString();
    }

    static String lastDialog() {
        synchronized (seenDialogs) {
            // Locks the list because isEmpty, size and get are separate calls that another
            // thread's add could come between; the result is an empty string when no dialog has
            // been seen.
            return seenDialogs.isEmpty() ? "" : seenDialogs.get(seenDialogs.size() - 1);
        }
    }

    /**
     * Returns the first match in findAll's depth-first order, which puts a container before its
     * children.
     */
    static <T> T find(Component root, Class<T> type) {
        List<T> found = findAll(root, type);
        if (found.isEmpty()) {
            throw new AssertionError("No " + type.getSimpleName() + " in " + root);
        }
        return found.get(0);
    }

    /**
     * The root itself counts when it is of the type, and its children are searched recursively
     * after it.
     */
    static <T> List<T> findAll(Component root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        // A menu's items sit in its popup menu, not among its own components, so they are reached
        // through getMenuComponents.
        if (root instanceof JMenu menu) {
            for (Component child : menu.getMenuComponents()) {
                found.addAll(findAll(child, type));
            }
        } else if (root instanceof Container container) {
            for (Component child : container.getComponents()) {
                found.addAll(findAll(child, type));
            }
        }
        return found;
    }

    /**
     * Matches the text exactly, case included. Menu items count too, being buttons, and the first
     * one in tree order wins.
     */
    static AbstractButton button(Component root, String text) {
        for (AbstractButton button : findAll(root, AbstractButton.class)) {
            if (text.equals(button.getText())) {
                return button;
            }
        }
        throw new AssertionError("No button " + text);
    }

    /** A menu item of the window's menu bar, by its text, searching every menu. */
    static JMenuItem menuItem(ReportBuilderMain window, String text) {
        // findAll opens every submenu, so items nested in submenus are found as well.
        for (JMenuItem item : findAll(window.getMenu(), JMenuItem.class)) {
            if (text.equals(item.getText())) {
                return item;
            }
        }
        throw new AssertionError("No menu item " + text);
    }

    /** Clicks the item from another thread, so that a modal dialog it opens can be answered. */
    static void click(JMenuItem item) {
        // invokeAndWait returns only after doClick does. When the click opens a modal dialog, it
        // returns once a queued answer has closed that dialog; doClick(0) skips the pressed-look
        // delay.
        onEdt(() -> {
            item.doClick(0);
            return null;
        });
        // Lets events the click queued run before the test reads the results.
        flush();
    }

    /** Builds the window as eTraxion.start does, once the install folder exists. */
    static ReportBuilderMain openWindow() {
        new File(eTraxion.INSTALL_PATH).mkdirs();
        ReportBuilderMain window = onEdt(() -> {
            ReportBuilderMain main = new ReportBuilderMain(20);
            main.setVisible(true);
            return main;
        });
        // Lets work queued while the window was being shown finish before the window is returned.
        flush();
        return window;
    }

    static void close(ReportBuilderMain window) {
        // Unused answers are dropped first, so they cannot reach dialogs opened by the next test
        // class.
        clearAnswers();
        onEdt(() -> {
            // Windows owned by the main window are disposed before the main window itself.
            for (Window owned : window.getOwnedWindows()) {
                owned.dispose();
            }
            window.dispose();
            return null;
        });
    }

    /**
     * Must be called off the event thread, because invokeAndWait rejects calls made from it. An
     * exception thrown by the action, or any failure of invokeAndWait itself, is rethrown on the
     * caller's thread as AssertionError.
     */
    static <T> T onEdt(Callable<T> action) {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result.set(action.call());
                } catch (Exception e) {
                    failure.set(e);
                }
            });
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        if (failure.get() != null) {
            throw new AssertionError(failure.get());
        }
        return result.get();
    }

    /** Waits until the event queue has run what is already on it. */
    static void flush() {
        onEdt(() -> null);
    }

    static void waitFor(BooleanSupplier condition, String what) {
        // The deadline is 15 seconds from now. The condition runs on the event thread every 50 ms
        // and is checked before each deadline test, so a condition that becomes true at the
        // deadline still passes.
        long end = System.currentTimeMillis() + 15000;
        while (!onEdt(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            // Only fields declared on the object's own runtime class are found, not inherited
            // ones; a missing name fails as AssertionError.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            // The cast is unchecked, so a wrong T fails with ClassCastException only where the
            // caller uses the value.
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a private method of the window on the event thread. */
    static Object call(Object owner, String name, Object... args) {
        return onEdt(() -> {
            // Picks the first declared method with this name and argument count; when overloads
            // share a count, which one comes first is unspecified. An exception thrown by the
            // method fails the call as AssertionError.
            for (Method method : owner.getClass().getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(owner, args);
                }
            }
            throw new AssertionError("No method " + name);
        });
    }

    /** Thrown instead of ending the test JVM when the code calls System.exit. */
    static final class ExitTrapped extends SecurityException {
        /**
         * The code passed to System.exit, kept so tests can assert on it.
         */
        final int status;

        ExitTrapped(int status) {
            super("System.exit(" + status + ")");
            this.status = status;
        }
    }

    @SuppressWarnings("removal")
    static void trapExit() {
        // Every permission check passes except exit. Exit throws ExitTrapped from inside
        // System.exit, so the caller unwinds instead of the JVM stopping.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitTrapped(status);
            }
        });
    }
}
