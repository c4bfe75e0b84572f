package solnotra.etraxion.reporting;

import solnotra.etraxion.eTraxion;
import solnotra.etraxion.reporting.menu.MenuController;
import solnotra.helpers.HelperFunctions;
import solnotra.helpers.macOS;
import solnotra.ui.BalfLafManager;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfMenuBar;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.dialogs.BalfAboutDialog;
import solnotra.ui.dialogs.BalfFileChooser;
import solnotra.ui.dialogs.BalfPropertiesManager;
import solnotra.ui.windows.BalfWindow;
import solnotra.utilities.RecentFilesManager;
import solnotra.zpe.core.ZPE;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.TableModelEvent;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

public class ReportBuilderMain extends BalfWindow{

    private DefaultTableModel tableModel;
    private final UndoManager undoManager = new UndoManager();
    private static final int TABLE_QUICK_ACTION_SIZE = 60;
    private boolean tableQuickActionsEnabled;
    private JPopupMenu tableQuickActionsPopup;
    private Point lastTableMousePoint;
    private boolean rebuildingRecentFiles;
    private final BalfWindow _frame = this;
    private final ArrayList<MacroDefinition> currentTableMacros = new ArrayList<>();
    BalfMenuBar.MenuItem undoMenuItem;
    BalfMenuBar.MenuItem redoMenuItem;
    RecentFilesManager recentFilesManager;
    String currentFile = null;
    ReportView linkedReporter = null;
    ImageIcon logoMain;
    String template = "";
    BalfMenuBar.Menu recentFiles;
    Menu recentItems;
    HashMap<String, String> macros = new HashMap<>();
    boolean monitorForUndo = true;
    private MenuController menuController;
    private DataTable table;
    private String password;

    private static final class TrashIcon implements Icon {
        private final int size;

        TrashIcon(int size) {
            this.size = size;
        }

        @Override
        public void paintIcon(Component component, Graphics graphics, int x, int y) {
            // A copy of the Graphics is drawn on, so the translate and scale do not leak into the
            // caller's context. It is disposed in finally.
            Graphics2D g2 = (Graphics2D) graphics.create();
            try {
                g2.setColor(component.getForeground());
                g2.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                // The icon is drawn on a 16-unit grid and scaled to fit, so a size of 20 gives a
                // scale of 1.25.
                float scale = size / 16f;
                g2.translate(x, y);
                g2.scale(scale, scale);
                g2.drawRoundRect(4, 5, 8, 9, 1, 1);
                g2.drawLine(3, 4, 13, 4);
                g2.drawLine(6, 2, 10, 2);
                g2.drawLine(7, 7, 7, 12);
                g2.drawLine(10, 7, 10, 12);
            } finally {
                g2.dispose();
            }
        }

        @Override
        public int getIconWidth() {
            return size;
        }

        @Override
        public int getIconHeight() {
            return size;
        }
    }

    private Double tryParseDouble(String value)
    {
        try{
            // Returns null instead of throwing when the input is null or not a number.
            return Double.parseDouble(value);
        }
        catch(Exception e)
        {
            return null;
        }
    }

    private void addCustomMacApplicationMenuItems() {
        if (!HelperFunctions.isMac()) {
            return;
        }

        macOS.setAllowMenuMutation(true);
        // A single-shot timer adds the application-menu items once, 750 ms after this runs.
        Timer timer = new Timer(750, e -> {
            macOS.addApplicationMenuSeparator();
            macOS.addApplicationMenuItem("Go to devsite.example", () -> {
                try {
                    HelperFunctions.openWebsite("https://www.devsite.example/projects/zpe/");
                } catch (Exception ex) {
                    BalfLafManager.showAlert(_frame, "An error was encountered whilst trying to open the website.", "Error");
                }
            });

            macOS.addApplicationMenuItem("Contact Alex Morgan", () -> {
                try {
                    HelperFunctions.openWebsite("https://www.devsite.example/contact/");
                } catch (Exception ex) {
                    BalfLafManager.showAlert(_frame, "An error was encountered whilst trying to open the website.", "Error");
                }
            });
            macOS.addApplicationMenuSeparator();
        });
        timer.setRepeats(false);
        timer.start();
    }
    /// /////////////////////////////////////////////////
    /// RECENT FILE MENU ///////////////////////////////
    /// /////////////////////////////////////////////////

    private void updateRecentFiles(){
        // Set inside try/finally so the flag is cleared even if the rebuild throws.
        rebuildingRecentFiles = true;
        try {
            // Both menus are emptied and refilled from the same list, so they always show the same
            // files in the same order with no duplicates.
            recentItems.removeAll();
            recentFiles.removeAll();
            for(String filePath : recentFilesManager.getRecentFiles()) {
                BalfMenuBar.MenuItem item = menuController.item(filePath);
                MenuItem menuItem = new MenuItem(filePath);
                item.addActionListener(e -> openRecentFile(filePath));
                menuItem.addActionListener(e -> openRecentFile(filePath));
                recentFiles.add(item);
                recentItems.add(menuItem);
            }
        } finally {
            rebuildingRecentFiles = false;
        }
    }

    private void openRecentFile(String filePath){
        // Selecting an item while the menus are being rebuilt, or selecting the file that is
        // already open, does nothing.
        if(rebuildingRecentFiles || Objects.equals(filePath, currentFile)){
            return;
        }

        recentFilesManager.addRecentFile(filePath);
        openFile(filePath);
    }

    // Provide a dedicated actions popup for table selections
    private void createTableQuickActionsPopup(BalfMenuBar.MenuItem removeSelectedEntriesItem) {
        tableQuickActionsPopup = new JPopupMenu();
        tableQuickActionsPopup.setFocusable(false);
        tableQuickActionsPopup.setBorder(BorderFactory.createEmptyBorder());
        tableQuickActionsPopup.setOpaque(false);

        BalfPanel actions = new BalfPanel();
        actions.setLayout(new FlowLayout(FlowLayout.LEADING, 0, 0));
        actions.setBorder(BorderFactory.createEmptyBorder());

        BalfButton deleteEntities = new BalfButton("<html><center>Delete<br>entities</center></html>", 0);
        // The label switches to the singular form when exactly one row is selected.
        if(table.getSelectedRowCount() == 1)
        {
            deleteEntities.setText("<html><center>Delete<br>entity</center></html>");
        }
        deleteEntities.setIcon(new TrashIcon(20));
        deleteEntities.setVerticalTextPosition(SwingConstants.BOTTOM);
        deleteEntities.setHorizontalTextPosition(SwingConstants.CENTER);
        deleteEntities.setIconTextGap(1);
        deleteEntities.setFont(deleteEntities.getFont().deriveFont(Font.PLAIN, 8f));
        deleteEntities.setPreferredSize(new Dimension(TABLE_QUICK_ACTION_SIZE, TABLE_QUICK_ACTION_SIZE));
        deleteEntities.setMinimumSize(new Dimension(TABLE_QUICK_ACTION_SIZE, TABLE_QUICK_ACTION_SIZE));
        deleteEntities.setMaximumSize(new Dimension(TABLE_QUICK_ACTION_SIZE, TABLE_QUICK_ACTION_SIZE));
        deleteEntities.setToolTipText("Remove the selected row or rows");
        deleteEntities.addActionListener(e -> {
            tableQuickActionsPopup.setVisible(false);
            // The popup reuses the menu item's action, so both routes run the same removal code.
            removeSelectedEntriesItem.doClick();
        });
        actions.add(deleteEntities);

        tableQuickActionsPopup.add(actions);

        // Remember where the user last clicked to position the popup naturally near the click
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                lastTableMousePoint = e.getPoint();
            }
        });

    }

    // Show quick actions popup near the current selection (or last click)
    private void showTableQuickActionsForSelection() {
        if (tableQuickActionsPopup == null) return;
        // The popup is hidden, not just left alone, when quick actions are off, a cell is being
        // edited, or nothing is selected.
        if (!tableQuickActionsEnabled || table.isEditing() || table.getSelectedRowCount() == 0) {
            tableQuickActionsPopup.setVisible(false);
            return;
        }

        // Prefer last click point; otherwise position near the selected cell's bottom-right
        Point location = lastTableMousePoint;
        // With no earlier click, the popup anchors at the bottom-right corner of the selected
        // cell.
        if (location == null) {
            int row = table.getSelectedRow();
            // getSelectedColumn returns -1 when no column is selected, so it falls back to column
            // 0.
            int column = Math.max(0, table.getSelectedColumn());
            Rectangle cell = table.getCellRect(row, column, true);
            location = new Point(cell.x + cell.width, cell.y + cell.height);
        }

        // Keep the popup on-screen within table visible bounds
        Dimension preferredSize = tableQuickActionsPopup.getPreferredSize();
        Rectangle visible = table.getVisibleRect();
        // The popup is placed 10 px below and right of the point, clamped inside the visible area.
        // For example, with a visible x of 0, a width of 300, a popup width of 60 and a click at x
        // 280, min(290, 240) gives 240.
        int x = Math.max(visible.x, Math.min(location.x + 10, visible.x + visible.width - preferredSize.width));
        int y = Math.max(visible.y, Math.min(location.y + 10, visible.y + visible.height - preferredSize.height));

        tableQuickActionsPopup.show(table, x, y);
    }

    private void updateUndoMenuItem(){
        if(undoMenuItem == null){
            return;
        }

        if(undoManager.canUndo()) {
            undoMenuItem.setEnabled(true);
            // UndoManager already puts "Undo " in front of the name, so it is stripped and added
            // back once, giving for example "Undo Cell Edit".
            undoMenuItem.setText("Undo " + undoManager.getUndoPresentationName().replace("Undo ", ""));
        }
        else{
            undoMenuItem.setEnabled(false);
            undoMenuItem.setText("Undo");
        }

        if(redoMenuItem == null){
            return;
        }

        if(undoManager.canRedo()) {
            redoMenuItem.setEnabled(true);
            redoMenuItem.setText("Redo " + undoManager.getRedoPresentationName().replace("Redo ", ""));
        }
        else{
            redoMenuItem.setEnabled(false);
            redoMenuItem.setText("Redo");
        }

    }

    private void pasteClipboardWithUndo() {
        // The earlier flag value is restored rather than set to true, so a caller that had already
        // turned monitoring off keeps it off.
        boolean previousMonitoringState = monitorForUndo;
        monitorForUndo = false;
        try {
            DataTable.PasteResult paste = table.pasteClipboardIntoTable();
            if (!paste.changes.isEmpty()) {
                // All cells changed by one paste go into a single edit, with the row counts before
                // and after, so one undo reverts the whole paste.
                undoManager.addEdit(new CellChangesUndoableEdit(table, paste.changes, this, "Paste", paste.rowCountBeforePaste, paste.rowCountAfterPaste));
                updateUndoMenuItem();
            }
        } finally {
            monitorForUndo = previousMonitoringState;
        }
    }

    private void clearSelectedCellsWithUndo() {
        int[] selectedRows = table.getSelectedRows();
        int[] selectedColumns = table.getSelectedColumns();
        if (selectedRows.length == 0 || selectedColumns.length == 0) {
            return;
        }

        List<DataTable.CellChange> changes = new ArrayList<>();
        for (int viewRow : selectedRows) {
            // Selection indices are view indices. They are converted so the right model cells are
            // read and cleared when the table is sorted or its columns are moved.
            int modelRow = table.convertRowIndexToModel(viewRow);
            for (int viewColumn : selectedColumns) {
                int modelColumn = table.convertColumnIndexToModel(viewColumn);
                Object before = tableModel.getValueAt(modelRow, modelColumn);
                // Only cells that hold a value are recorded. A selection that is already all null
                // adds no edit at all.
                if (before != null) {
                    changes.add(new DataTable.CellChange(modelRow, modelColumn, before, null));
                }
            }
        }
        if (changes.isEmpty()) {
            return;
        }

        // Cells are nulled with monitoring off, so the model listener adds no per-cell edits, and
        // the single "Clear Cells" edit below covers them all.
        boolean previousMonitoringState = monitorForUndo;
        monitorForUndo = false;
        try {
            for (DataTable.CellChange change : changes) {
                tableModel.setValueAt(null, change.row, change.col);
            }
        } finally {
            monitorForUndo = previousMonitoringState;
        }

        undoManager.addEdit(new CellChangesUndoableEdit(table, changes, this, "Clear Cells"));
        updateUndoMenuItem();
    }

    private void applyUndoValue(int row, int column, Object value) {
        boolean previousMonitoringState = monitorForUndo;
        monitorForUndo = false;
        try {
            tableModel.setValueAt(value, row, column);
        } finally {
            monitorForUndo = previousMonitoringState;
        }
    }



    // Undo/Redo Support
    private void startUndoService() {
        // A one-element array acts as a mutable cell shared by the listeners below. It holds the
        // value a cell had when a key or mouse press reached it, before the editor commits the new
        // one.
        Object[] previousValueHolder = new Object[1];

        // Add listener to track previous value BEFORE change
        table.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                int row = table.getSelectedRow();
                int col = table.getSelectedColumn();
                if (row != -1 && col != -1) {
                    previousValueHolder[0] = table.getValueAt(row, col);
                }
            }
        });

        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                int row = table.rowAtPoint(e.getPoint());
                int col = table.columnAtPoint(e.getPoint());
                if (row != -1 && col != -1) {
                    previousValueHolder[0] = table.getValueAt(row, col);
                }
            }
        });

        // Track changes AFTER they happen
        tableModel.addTableModelListener(e -> {
            // Only UPDATE events are tracked here, so row inserts and deletes never become
            // undoable edits through this listener.
            if (e.getType() == TableModelEvent.UPDATE) {
                int row = e.getFirstRow();
                int col = e.getColumn();
                // Edits made by undo, redo, paste or clear switch monitorForUndo off first, so
                // their own model events are not recorded again as new edits. The bounds check
                // drops whole-table or out-of-range events, such as a first row of -1.
                if (monitorForUndo && row >= 0 && col >= 0 && row < tableModel.getRowCount() && col < tableModel.getColumnCount()) {
                    final Object newValue = tableModel.getValueAt(row, col);
                    final Object oldValue = previousValueHolder[0];

                    // If the value is unchanged, for example when a cell is opened and committed
                    // as it was, nothing is recorded and the undo history stays as it is.
                    if (!Objects.equals(oldValue, newValue)) {
                        undoManager.addEdit(new AbstractUndoableEdit() {
                            final Object before = oldValue;
                            final Object after = newValue;

                            @Override
                            public void undo() throws CannotUndoException {
                                super.undo();
                                // applyUndoValue turns monitoring off while writing, so undoing
                                // does not record a fresh "Cell Edit" on top of the history.
                                applyUndoValue(row, col, before);
                            }

                            @Override
                            public void redo() throws CannotRedoException {
                                super.redo();
                                applyUndoValue(row, col, after);
                            }

                            @Override
                            public String getPresentationName() {
                                return "Cell Edit";
                            }
                        });
                        updateUndoMenuItem();
                    }
                }
            }
        });

// Key Bindings
        InputMap im = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap am = table.getActionMap();

        // The menu shortcut mask is Command on macOS and Control elsewhere.
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), "Undo");
        am.put("Undo", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (undoManager.canUndo()) undoManager.undo();
                updateUndoMenuItem();
            }
        });

        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), "Redo");
        am.put("Redo", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (undoManager.canRedo()) undoManager.redo();
                updateUndoMenuItem();
            }
        });
    }

    private boolean saveAs() {
        File selectedFile = BalfFileChooser.showSaveDialog(this, "Save File", new FileNameExtensionFilter("eTraxion Database Files (*.db)", "db"),
                new Color(40, 75, 99), Color.white, "eTraxion", null);

        if (selectedFile != null) {
            String fullPath = selectedFile.getAbsolutePath();
            boolean saved;
            // The exact-rebuild path applies only when the open file is a .db with no password.
            // Every other case falls back to a plain save to the new path.
            if (currentFile != null && password == null && currentFile.toLowerCase().endsWith(".db")) {
                saved = saveDatabaseAsExactRebuild(fullPath);
            } else {
                saved = saveFile(fullPath);
            }
            if (!saved) {
                return false;
            }
            recentFilesManager.addRecentFile(fullPath);
            updateRecentFiles();

            BalfLafManager.showAlert(_frame, "Successfully saved file.", "Success");
            return true;
        }
        return false;
    }

    private boolean saveDatabaseAsExactRebuild(String destinationPath) {
        try {
            File source = new File(currentFile).getCanonicalFile();
            File destination = new File(destinationPath).getCanonicalFile();
            // Canonical paths are compared, so a second spelling of the same file counts as a
            // plain save, not a copy onto itself.
            if (source.equals(destination)) {
                return saveFile(currentFile);
            }
            // The open file is saved first so the rebuilt copy includes unsaved edits. If that
            // save fails, no copy is made.
            if (!saveFile(currentFile, true)) {
                return false;
            }

            eTraxionHelperFunctions.rebuildDatabaseCopy(source.getAbsolutePath(), destination.getAbsolutePath());
            openFile(destination.getAbsolutePath());
            // Success means openFile actually switched currentFile to the new copy.
            return destination.getAbsolutePath().equals(currentFile);
        } catch (SQLException | IOException exception) {
            BalfLafManager.showAlert(_frame, "Could not rebuild the database copy: " + exception.getMessage(), "Error saving file");
            return false;
        }
    }



    private void editeTraxionSettings(){
        try {
            openDialog(new BalfPropertiesManager(this, HelperFunctions.readProperties(eTraxion.INSTALL_PATH + "/gui.properties"), new File(eTraxion.INSTALL_PATH + "/gui.properties"), new Color(40, 75, 99), Color.white), 800, 500);
        } catch (IOException ex) {
            BalfLafManager.showAlert(_frame, "An error was encountered whilst trying to open the eTraxion properties file.", "Error");
        }
    }

    private void exitEvent(){
        // The prompt appears only when the table has unsaved changes. The exit below happens
        // whatever the answer or the save result.
        if(table.hasChanges()){
            boolean result = BalfLafManager.showConfirm(this, "Do you want to save your changes?", "Save Changes");

            if(result){
                if(currentFile != null){
                    saveFile(currentFile);
                }
                else{
                    saveAs();
                }
            }
        }

        System.exit(0);
    }

    private void showAbout(){
        String msg = "";
        msg += "eTraxion version 1.1.4."+ eTraxion.getBuildVersion() + " [Waldron]\n";
        msg += "Built on: " + eTraxion.getBuildDate() + " at " + eTraxion.getBuildTime() + "\n";
        msg += "Copyright Alex Morgan 2025 - 2026\n";
        msg += "\n";
        msg += "Powered by: \n";
        msg += "ZPE version 1.14.9."+ ZPE.getBuildVersion() + " [Spurriergate]\n";
        msg += "Built on: " + ZPE.getBuildDate() + " at " + ZPE.getBuildTime() + "\n";
        msg += "Copyright Alex Morgan 2011 - 2026";
        msg += "\n\nFor more information visit\nhttps://www.devsite.example/projects/education/etraxion/";

        BalfButton btnVisitWebsiteButton = new BalfButton("Visit website", 15);
        btnVisitWebsiteButton.addActionListener(e -> {
            try {
                HelperFunctions.openWebsite("https://www.devsite.example/projects/education/etraxion/");
            } catch (Exception ex) {
                BalfLafManager.showAlert(_frame, "Could not open the devsite.example website", "Failure");
            }
        });

        openDialog(new BalfAboutDialog(this, "eTraxion", msg, btnVisitWebsiteButton, logoMain, new Color(40, 75, 99), Color.white), 600, 600);
    }

    private void switchOnDarkMode(){
        BalfLafManager.getInstance().toggleDarkMode(true);
    }

    private void switchOffDarkMode(){
        BalfLafManager.getInstance().toggleDarkMode(false);
    }

    void generateReports(){
        hideReportPreviewPopup();

        File selectedFile = BalfFileChooser.showSaveDialog(this, "Save File", new FileNameExtensionFilter("Microsoft Word files (*.docx)", "docx"), new Color(40, 75, 99), Color.white, "eTraxion", null);

        if (selectedFile != null) {
            String fullPath = selectedFile.getAbsolutePath();
            ColumnSelectionDialog dialog = new ColumnSelectionDialog("Select columns to include in the report:", this, this.table, true);
            dialog.setVisible(true);
            Map<Integer, String> selectedColumns = dialog.getSelectedColumns();
            // A null result means no columns were chosen, so no file is written.
            if(selectedColumns != null) {
                ReportGenerator.exportTableToWord(template, table, new File(fullPath), selectedColumns, table.getColumnData());
                //open the file
                if (Desktop.isDesktopSupported()) {
                    try {
                        Desktop.getDesktop().open(new File(fullPath));
                    } catch (IOException ignored) {
                    }
                }
            }else{
                BalfLafManager.showAlert(_frame, "No columns were picked.", "Failure");
            }
        }
    }

    private void openReportView(){
        String report = "No row selected";
        if(table.getSelectedRow() > -1){
            report = ReportGenerator.produceIndividualReport(template, table.getSelectedRow(), table, table.getColumnData());
        }

        // A single ReportView is kept and refilled, so repeated requests do not open more windows.
        if(linkedReporter == null){
            linkedReporter = new ReportView(this, report);
            linkedReporter.setVisible(true);
        }
        else{
            linkedReporter.setContent(report);
            linkedReporter.setVisible(true);
        }

    }

    private void loadMacros(Connection conn2){
        // Both collections are cleared first so macros from a previously loaded table do not
        // linger. If loading fails they stay empty and the menu is not rebuilt.
        macros.clear();
        currentTableMacros.clear();
        try {
            currentTableMacros.addAll(eTraxionHelperFunctions.getMacros(conn2, table.getLogicalTableId()));
            for (MacroDefinition macro : currentTableMacros) {
                // If two macros share a name, the later one wins in the map, while the list keeps
                // both.
                macros.put(macro.name, macro.code);
            }
            rebuildCurrentMacroMenu();
        } catch (SQLException e) {
            System.err.println(e.getMessage());
        }
    }
}
