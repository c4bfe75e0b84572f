// Stand-in for the missing solnotra.helpers library (macOS): application-menu handlers through java.awt.Desktop.
package solnotra.helpers;

import java.awt.Desktop;

public class macOS {

    private static Desktop desktopFor(Desktop.Action action) {
        return Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(action) ? Desktop.getDesktop() : null;
    }

    public static void addAboutDialog(Runnable handler) {
        Desktop d = desktopFor(Desktop.Action.APP_ABOUT);
        if (d != null) d.setAboutHandler(e -> handler.run());
    }

    public static void addPreferencesDialog(Runnable handler) {
        Desktop d = desktopFor(Desktop.Action.APP_PREFERENCES);
        if (d != null) d.setPreferencesHandler(e -> handler.run());
    }

    /** The handler decides; if it returns without ending the program, the quit is cancelled. */
    public static void addQuitHandler(Runnable handler) {
        Desktop d = desktopFor(Desktop.Action.APP_QUIT_HANDLER);
        if (d != null) d.setQuitHandler((e, response) -> {
            handler.run();
            response.cancelQuit();
        });
    }

    // The JDK has no public API for extra application-menu entries, so these three do nothing (on every OS).
    public static void setAllowMenuMutation(boolean allow) {
    }

    public static void addApplicationMenuSeparator() {
    }

    public static void addApplicationMenuItem(String text, Runnable action) {
    }
}
