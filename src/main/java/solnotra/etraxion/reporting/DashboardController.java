/*
 * Tracks whether the workspace shows the dashboard view in place of the table tabs and adjusts the
 * surrounding chrome to match. open, restore and the view's own close callback set the flag, and
 * reset clears it. openEditor shows the editor dialog and refreshes the view only while the
 * dashboard is open. applyWorkspaceChrome hides the tabs and macro toolbar and disables menus and
 * title-bar controls whenever the flag is set.
 */
package solnotra.etraxion.reporting;

import solnotra.etraxion.reporting.menu.MenuController;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.components.BalfTabPane;

import java.sql.Connection;

/**
 * Owns workspace-level Dashboard state and editor access.
 */
final class DashboardController {
    static final String TABLE_STATE = "dashboard";
    private static final String COMPONENTS_SETTING = "dashboard.components";

    private final ReportBuilderMain owner;
    private final BalfTabPane tableTabs;
    private final BalfPanel macroToolbar;
    private final MenuController menuController;
    private final Runnable hideTransientUi;
    private final Runnable workspaceStateChanged;
    private final DashboardViewPanel view;
    private boolean open;

    DashboardController(
            ReportBuilderMain owner,
            BalfTabPane tableTabs,
            BalfPanel macroToolbar,
            MenuController menuController,
            Runnable hideTransientUi,
            Runnable workspaceStateChanged) {
        this.owner = owner;
        this.tableTabs = tableTabs;
        this.macroToolbar = macroToolbar;
        this.menuController = menuController;
        this.hideTransientUi = hideTransientUi;
        this.workspaceStateChanged = workspaceStateChanged;
        // The view receives close as its callback, so dismissing the panel clears the flag and
        // notifies the workspace.
        this.view = new DashboardViewPanel(owner, this::close);
    }

    DashboardViewPanel getView() {
        return view;
    }

    boolean isOpen() {
        return open;
    }

    void open() {
        // Transient UI is hidden before the flag flips and the view refreshes; the workspace is
        // notified last.
        hideTransientUi.run();
        open = true;
        view.refresh();
        workspaceStateChanged.run();
    }

    void openEditor() {
        DashboardDialog dashboard = new DashboardDialog(owner);
        dashboard.setTitle("Dashboard Editor");
        dashboard.setVisible(true);
        // Only a showing dashboard is refreshed here; a hidden one refreshes when open or restore
        // runs.
        if (open) {
            view.refresh();
        }
    }

    void restore(Connection connection) {
        String components = eTraxionHelperFunctions.getSetting(connection, COMPONENTS_SETTING);
        // A saved, non-blank component list reopens the dashboard on load; a null, empty or
        // whitespace-only setting leaves it closed.
        open = components != null && !components.trim().isEmpty();
        if (open) {
            view.refresh();
        }
    }

    void reset() {
        // Unlike close, reset does not run the workspace-changed callback.
        open = false;
    }

    void applyWorkspaceChrome(boolean macroToolbarHasButtons) {
        boolean tableMode = !open;
        tableTabs.setVisible(tableMode);
        // The macro toolbar shows only in table mode and only when it has buttons.
        macroToolbar.setVisible(tableMode && macroToolbarHasButtons);
        menuController.setEnabled(tableMode, owner.getJMenuBar());
        // Without a title bar, only the tabs, toolbar and menus change.
        if (owner.getTitleBar() != null) {
            owner.getTitleBar().setSearchBoxEnabled(tableMode);
            owner.getTitleBar().setRightPanelButtonsEnabled(tableMode);
            owner.getTitleBar().setTitleBarLabelEnabled(tableMode);
        }
    }

    private void close() {
        open = false;
        workspaceStateChanged.run();
    }
}
