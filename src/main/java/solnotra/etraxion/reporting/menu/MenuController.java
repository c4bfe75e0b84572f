/*
 * Builds one menu bar whose colours are chosen from the look-and-feel mode when the controller is
 * constructed. It hands out menu, item, check-item and separator objects, each constructed with
 * that bar. It can also switch the top-level menus of that bar, and optionally of a second native
 * bar, on or off together.
 */
package solnotra.etraxion.reporting.menu;

import solnotra.ui.BalfLafManager;
import solnotra.ui.components.BalfMenuBar;

import java.awt.Color;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.KeyStroke;

/**
 * Owns a single BalfMenuBar and creates the menus and items bound to it.
 */
public final class MenuController {
    /**
     * Light grey background and black text for the system look and feel; the two BALF_ constants
     * below are the pair used otherwise.
     */
    private static final Color SYSTEM_BACKGROUND = new Color(240, 240, 240);
    private static final Color SYSTEM_FOREGROUND = Color.BLACK;
    private static final Color BALF_BACKGROUND = new Color(40, 75, 99);
    private static final Color BALF_FOREGROUND = Color.WHITE;

    private final BalfMenuBar menuBar;

    /**
     * A single isSystemUI() query picks the whole pair, so background and foreground always come
     * from the same scheme.
     */
    public MenuController() {
        boolean systemUi = BalfLafManager.getInstance().isSystemUI();
        menuBar = new BalfMenuBar(
            systemUi ? SYSTEM_BACKGROUND : BALF_BACKGROUND,
            systemUi ? SYSTEM_FOREGROUND : BALF_FOREGROUND
        );
    }

    public BalfMenuBar getMenuBar() {
        return menuBar;
    }

    public BalfMenuBar.Menu menu(String text) {
        return new BalfMenuBar.Menu(text, menuBar);
    }

    public BalfMenuBar.MenuItem item(String text) {
        return new BalfMenuBar.MenuItem(text, menuBar);
    }

    /**
     * Goes through item(text) so the accelerator is set on an item built with the same bar as
     * every other item.
     */
    public BalfMenuBar.MenuItem item(String text, KeyStroke accelerator) {
        BalfMenuBar.MenuItem item = item(text);
        item.setAccelerator(accelerator);
        return item;
    }

    public BalfMenuBar.CheckBoxMenuItem checkItem(String text) {
        return new BalfMenuBar.CheckBoxMenuItem(text, menuBar);
    }

    public BalfMenuBar.Separator separator() {
        return new BalfMenuBar.Separator(menuBar);
    }

    /**
     * Applies the state to the owned bar and then to nativeMenuBar; the identity check avoids a
     * second pass when the caller passes the owned bar itself, and a null native bar is ignored.
     */
    public void setEnabled(boolean enabled, JMenuBar nativeMenuBar) {
        setTopLevelMenusEnabled(menuBar, enabled);
        if (nativeMenuBar != null && nativeMenuBar != menuBar) {
            setTopLevelMenusEnabled(nativeMenuBar, enabled);
        }
    }

    /**
     * Only direct top-level menus change; JMenuBar.getMenu returns null for a child that is not a
     * JMenu, which the loop skips. The repaint shows the new enabled look at once.
     */
    private void setTopLevelMenusEnabled(JMenuBar target, boolean enabled) {
        if (target == null) {
            return;
        }
        for (int index = 0; index < target.getMenuCount(); index++) {
            JMenu menu = target.getMenu(index);
            if (menu != null) {
                menu.setEnabled(enabled);
            }
        }
        target.repaint();
    }
}
