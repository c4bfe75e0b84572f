package solnotra.etraxion.reporting;

import solnotra.etraxion.FileWatcherThread;
import solnotra.parsers.json.MalformedJSONException;
import solnotra.ui.BalfLafManager;
import solnotra.ui.components.BalfTabPane;
import solnotra.ui.dialogs.BalfFileChooser;
import solnotra.ui.windows.BalfWindow;
import solnotra.zpe.gui.ZPEMacroEditor;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;

public class ReportBuilderMain extends BalfWindow
{

    private final BalfWindow _frame = this;

    ZPEMacroEditor.Handle macroInterface;
    private boolean macroToolbarHasButtonMacros;
    private DashboardController dashboardController;
    private DataTable table;
    private DefaultTableModel tableModel;
    private PinnedTrailingRowSorter tableSorter;
    private boolean restoringTableSort;
    private FileWatcherThread fileWatcher;
    private long lastLocalSave;
    private String observedExternalState = "";
    private boolean databaseMetadataDirty;
    private BalfTabPane tableTabs = new BalfTabPane(BalfTabPane.TabStyle.SIMPLE);
    private boolean changingTableTabs;
    private String password;


    private void copySelectedColumnStructure()
    {
        int selectedColumn = table.getSelectedColumn();

        if (selectedColumn < 0 || selectedColumn >= table.getColumnData().size()) {
            BalfLafManager.showAlert(
                    this,
                    "Select the column whose structure you want to copy.",
                   "Copy Column Structure"
            );
            return;
        }

        String sourceName = table.getColumnData().get(selectedColumn).getName();

        String newName = BalfLafManager.showInput(
                this,
                "Name for the copied column:",
                "Copy Column Structure"
        );

        if (newName == null) {
            return;
        }

        // Whitespace-only names are treated as empty.
        newName = newName.trim();

        if (newName.isEmpty()) {
            BalfLafManager.showAlert(
                    this,
                    "A column name is required.",
                    "Copy Column Structure"
            );
            return;
        }

        // Names are compared case-insensitively against all columns that are not removed,
        // including ones hidden from getColumnData.
        for (DataTable.DataColumn column : table.getFullColumnData()) {
            if (!column.isRemoved() && column.getName().equalsIgnoreCase(newName)) {
                BalfLafManager.showAlert(
                        this,
                        "A column named '" + newName + "' already exists.",
                        "Copy Column Structure"
                );
                return;
            }
        }

        table.copyColumnStructure(selectedColumn, newName);
        getFooter().setStatusText("Copied structure from '" + sourceName + "' to '" + newName + "'.");
        updateEmptyTableState();
    }

    private final CardLayout tableStateLayout = new CardLayout();
    private final JPanel tableStatePanel = new JPanel(tableStateLayout);
    private String visibleTableState = "";

    private void updateEmptyTableState()
    {
        if (tableStatePanel == null || table == null) {
            return;
        }

        // Workspace chrome is applied before choosing a card. An open dashboard takes precedence
        // over the empty and data states.
        dashboardController.applyWorkspaceChrome(macroToolbarHasButtonMacros);

        if (dashboardController.isOpen()) {
            showTableState("dashboard");
            return;
        }

        updateEmptyTablePrompt();

        String state =
                table.getColumnData().isEmpty()
                        ? "empty"
                        : "data";

        showTableState(state);
    }

    private void showTableState(String state)
    {
        // Skips the layout switch and revalidate when the card is already showing.
        if (Objects.equals(visibleTableState, state)) {
            return;
        }

        visibleTableState = state;
        tableStateLayout.show(tableStatePanel, state);
        tableStatePanel.revalidate();
        tableStatePanel.repaint();
    }

    private boolean hasTableEntries()
    {
        for (int row = 0; row < tableModel.getRowCount(); row++) {
            // A row that already has an id counts as an entry even when all its cells are blank.
            if (table.getExistingRowId(row) != null) {
                return true;
            }

            for (int column = 0; column < tableModel.getColumnCount(); column++) {
                Object value = tableModel.getValueAt(row, column);

                if (value != null && !value.toString().trim().isEmpty()) {
                    return true;
                }
            }
        }

        return false;
    }

    private void addNewTableEntry()
    {
        if (table.getColumnData().isEmpty()) {
            updateEmptyTableState();
            return;
        }

        // An existing trailing blank row without a row id is reused. Otherwise a new row is
        // appended, so repeated calls do not pile up blank rows.
        int modelRow = tableModel.getRowCount() - 1;

        if (modelRow < 0 || !isBlankTableRow(modelRow) || table.getExistingRowId(modelRow) != null) {
            tableModel.addRow(new Object[tableModel.getColumnCount()]);
            modelRow = tableModel.getRowCount() - 1;
        }

        // Called for its effect on the row. The returned id is not used here.
        table.getRowId(modelRow);
        updateEmptyTableState();
        int viewRow = table.convertRowIndexToView(modelRow);

        // convertRowIndexToView returns -1 when the row is filtered out of view. In that case
        // there is nothing to select or edit.
        if (viewRow < 0) {
            return;
        }

        table.changeSelection(viewRow, 0, false, false);
        table.scrollRectToVisible(table.getCellRect(viewRow, 0, true));
        table.editCellAt(viewRow, 0);

        Component editor = table.getEditorComponent();

        if (editor != null) {
            editor.requestFocusInWindow();
        }
    }

    private boolean isBlankTableRow(int row)
    {
        for (int column = 0; column < tableModel.getColumnCount(); column++) {
            Object value = tableModel.getValueAt(row, column);

            if (value != null && !value.toString().trim().isEmpty()) {
                return false;
            }
        }

        return true;
    }

    private boolean hasChangedColumns()
    {
        for (DataTable.DataColumn column : table.getFullColumnData()) {
            if (column.isChanged() || column.isRemoved() || column.isNewlyCreated()) {
                return true;
            }
        }

        return false;
    }

    private void autoSizeColumnsWithoutStoredWidths()
    {
        // A single column with a stored width blocks auto-sizing of every column, so saved layouts
        // are never overwritten.
        for (DataTable.DataColumn column : table.getFullColumnData()) {
            if (column.getDisplayWidth() > 0) {
                return;
            }
        }

        table.autoResizeColumnWidths();
    }

    private void saveCurrentTableSortOrder()
    {
        // Sort order is persisted only for .db files, and never while a restore is in progress.
        if (restoringTableSort || currentFile == null || !currentFile.endsWith(".db") || tableSorter == null) {
            return;
        }

        String tableId = table.getLogicalTableId();

        if (tableId == null || tableId.isEmpty()) {
            return;
        }

        // Stored as "columnId,ORDER" pairs separated by ';'.
        StringBuilder encoded = new StringBuilder();

        for (RowSorter.SortKey key : tableSorter.getSortKeys()) {
            int column = key.getColumn();

            // Keys pointing past the visible columns are dropped rather than written.
            if (column < 0 || column >= table.getColumnData().size()) {
                continue;
            }

            if (encoded.length() > 0) {
                encoded.append(';');
            }

            encoded.append(table.getColumnData().get(column).getId())
                    .append(',')
                    .append(key.getSortOrder().name());
        }

        try (Connection conn = eTraxionHelperFunctions.getConnection(currentFile)) {
            eTraxionHelperFunctions.saveSetting(
                    conn,
                    "table.sort." + tableId,
                    encoded.toString()
            );
            // Stamped after every successful write of the sort setting. The watcher is
            // acknowledged after the write.
            lastLocalSave = System.currentTimeMillis();
            if (fileWatcher != null) {
                fileWatcher.acknowledgeCurrentState();
            }
        } catch (SQLException ignored) {
        }
    }

    private void restoreSavedTableSortOrder(Connection conn)
    {
        if (tableSorter == null) {
            return;
        }

        ArrayList<RowSorter.SortKey> keys = new ArrayList<>();
        String stored = eTraxionHelperFunctions.getSetting(
                conn,
                "table.sort." + table.getLogicalTableId()
        );

        if (stored != null && !stored.isEmpty()) {
            for (String token : stored.split(";")) {
                // The limit of 2 keeps everything after the first comma in the order part. Tokens
                // without a comma are skipped.
                String[] parts = token.split(",", 2);

                if (parts.length != 2) {
                    continue;
                }

                // Stored ids that match no current column are ignored silently.
                for (int column = 0; column < table.getColumnData().size(); column++) {
                    if (!parts[0].equals(table.getColumnData().get(column).getId())) {
                        continue;
                    }

                    // An unknown SortOrder name drops only that key. The loop still breaks,
                    // because the column id has been matched.
                    try {
                        keys.add(new RowSorter.SortKey(column, SortOrder.valueOf(parts[1])));
                    } catch (IllegalArgumentException ignored) {
                    }

                    break;
                }
            }
        }

        // Set while the restored keys are applied, so that saveCurrentTableSortOrder, which
        // returns early on this flag, does not write them straight back to the settings.
        restoringTableSort = true;

        try {
            tableSorter.setSortKeys(keys);
        } finally {
            restoringTableSort = false;
        }
    }

    private void clearTableSortBeforeModelReload()
    {
        if (tableSorter == null) {
            return;
        }

        // Clearing the keys is not a user sort change, so the flag keeps it from overwriting the
        // stored order with an empty string.
        restoringTableSort = true;
        try {
            tableSorter.setSortKeys(Collections.emptyList());
        } finally {
            restoringTableSort = false;
        }
    }

    private void switchToSelectedLogicalTable()
    {
        switchToSelectedLogicalTable(true);
    }

    private void switchToSelectedLogicalTable(boolean disposeMacroInterface)
    {
        // A pending cell edit is committed first. If the editor refuses to stop, for example
        // because of an invalid value, the switch is abandoned so the edit is not lost.
        if (table.isEditing()) {
            TableCellEditor editor = table.getCellEditor();

            if (editor != null && !editor.stopCellEditing()) {
                return;
            }
        }

        int selectedTab = tableTabs.getSelectedIndex();

        if (changingTableTabs || currentFile == null || selectedTab < 0 || selectedTab >= logicalTables.size()) {
            return;
        }

        eTraxionHelperFunctions.LogicalTable selectedTable = logicalTables.get(selectedTab);

        if (selectedTable.id.equals(table.getLogicalTableId())) {
            return;
        }

        // Unsaved rows, column changes or metadata are saved before leaving the table. A failed or
        // cancelled save keeps the current table selected.
        if ((table.getUpdatedRowCount() > 0 || hasChangedColumns() || databaseMetadataDirty)
                && !saveFile(currentFile)) {
            return;
        }

        try (Connection conn = eTraxionHelperFunctions.getConnection(currentFile)) {
            // Sort keys hold column indices for the table being left. They are cleared before the
            // model is reloaded so they cannot be applied to the new table's columns. The saved
            // order for the new table is restored after loading.
            clearTableSortBeforeModelReload();
            table.setLogicalTableId(selectedTable.id);
            eTraxionHelperFunctions.loadGenericTableData(conn, this, tableModel, table);
            loadRecordMarkings(conn);
            restoreSavedTableSortOrder(conn);
            applyCurrentTableQuery();
            table.ensureTrailingBlankRow();
            updateEmptyTableState();
            table.revalidate();
            table.repaint();
            // The signature is taken after the reload, so the stored state matches the table now
            // shown.
            observedExternalState = currentTableStateSignature(conn);
            if (fileWatcher != null) {
                fileWatcher.acknowledgeCurrentState();
            }
            loadMacros(conn);

            // Callers pass false to keep the macro interface open across the switch.
            if (disposeMacroInterface && macroInterface != null) {
                macroInterface.dispose();
                macroInterface = null;
            }

            autoSizeColumnsWithoutStoredWidths();

            table.reload();
        } catch (SQLException ex) {
            BalfLafManager.showAlert(_frame, ex.getMessage(), "Could not switch table");
        }
    }

    int getMacroTableCount()
    {
        return logicalTables.size();
    }

    String getMacroTableName(int index)
    {
        // Out-of-range indices give null rather than an exception.
        return index >= 0 && index < logicalTables.size()
                ? logicalTables.get(index).name
                : null;
    }

    DataTable getMacroCurrentTable()
    {
        return table;
    }

    DataTable getMacroTable(int index)
    {
        if (index >= 0 && index < logicalTables.size()) {
            return getMacroTable(logicalTables.get(index).id);
        }

        return null;
    }

    DataTable getMacroTable(String id)
    {
        if (id == null) {
            return null;
        }

        boolean exists = logicalTables.stream().anyMatch(logicalTable ->
                id.equals(logicalTable.id));

        if (!exists) {
            return null;
        }

        if (id.equals(table.getLogicalTableId())) {
            return table;
        }

        // Password protected databases expose only the table already loaded. Other tables are not
        // opened for macros.
        if (currentFile == null || password != null) {
            return null;
        }

        // Other tables are loaded into a separate model and DataTable, so the visible table and
        // its model are not touched.
        DefaultTableModel macroTableModel = new DefaultTableModel();
        DataTable macroTable = new DataTable(macroTableModel);
        macroTable.setDatabasePath(currentFile);
        macroTable.setLogicalTableId(id);

        try (Connection connection = eTraxionHelperFunctions.getConnection(currentFile)) {
            eTraxionHelperFunctions.loadGenericTableData(
                    connection,
                    this,
                    macroTableModel,
                    macroTable,
                    false
            );
            return macroTable;
        } catch (SQLException exception) {
            System.err.println("Could not load macro table: " + exception.getMessage());
            return null;
        }
    }

    private void navigateToLinkedRecord(String sourceTableId, String sourceRowId,
                                        String sourceColumnId)
    {
        int sourceTab = -1;

        for (int index = 0; index < logicalTables.size(); index++) {
            if (logicalTables.get(index).id.equals(sourceTableId)) {
                sourceTab = index;
                break;
            }
        }

        if (sourceTab < 0) {
            BalfLafManager.showAlert(
                    _frame,
                    "The linked source table no longer exists.",
                    "Linked record"
            );
            return;
        }

        tableTabs.setSelectedIndex(sourceTab);
        switchToSelectedLogicalTable();

        // The switch can be refused by the editor or by a failed save. Navigation stops if the
        // source table did not become current.
        if (!sourceTableId.equals(table.getLogicalTableId())) {
            return;
        }

        // Falls back to the first column when the linked column id is no longer present.
        int sourceColumn = 0;
        ArrayList<DataTable.DataColumn> sourceColumns = table.getColumnData();

        for (int column = 0; column < sourceColumns.size(); column++) {
            if (Objects.equals(sourceColumnId, sourceColumns.get(column).getId())) {
                sourceColumn = column;
                break;
            }
        }

        for (int modelRow = 0; modelRow < table.getModel().getRowCount(); modelRow++) {
            if (!Objects.equals(sourceRowId, table.getExistingRowId(modelRow))) {
                continue;
            }

            int viewRow = table.convertRowIndexToView(modelRow);

            // The row may be filtered out of view. It is then not selected, but the deleted-record
            // alert is not shown either.
            if (viewRow >= 0 && table.getColumnCount() > 0) {
                table.changeSelection(viewRow, sourceColumn, false, false);
                table.scrollRectToVisible(table.getCellRect(viewRow, sourceColumn, true));
            }

            return;
        }

        // Reached only when no row carries the linked row id.
        BalfLafManager.showAlert(
                _frame,
                "The linked source record has been deleted.",
                "Linked record"
        );
    }

    private void refreshLinkRenderers()
    {
        if (currentFile == null || table == null || table.getColumnCount() == 0) {
            return;
        }

        try (Connection connection = eTraxionHelperFunctions.getConnection(currentFile)) {
            eTraxionHelperFunctions.configureLinkColumns(
                    connection,
                    table,
                    table.getColumnData()
            );
            table.repaint();
        } catch (SQLException exception) {
            System.err.println(
                    "Could not refresh linked columns yet: " + exception.getMessage()
            );
        }
    }

    private final ArrayList<eTraxionHelperFunctions.LogicalTable> logicalTables =
            new ArrayList<>();
    String currentFile = null;

    private void createLogicalTable()
    {
        if (password != null) {
            BalfLafManager.showAlert(
                    this,
                    "New tables cannot be added while this database is password protected.",
                    "Could not add table"
            );
            return;
        }

        // A new table needs a database file. An unsaved workspace must be saved first, and
        // cancelling Save As aborts.
        if (currentFile == null && (!saveAs() || currentFile == null)) {
            return;
        }

        String name = BalfLafManager.showInput(this, "Enter a new table name.", "New Table");

        if (name == null || name.trim().isEmpty()) {
            return;
        }

        try (Connection conn = eTraxionHelperFunctions.getConnection(currentFile)) {
            eTraxionHelperFunctions.LogicalTable created =
                    eTraxionHelperFunctions.createLogicalTable(conn, name.trim());
            reloadLogicalTableTabs(conn);

            for (int i = 0; i < logicalTables.size(); i++) {
                if (logicalTables.get(i).id.equals(created.id)) {
                    tableTabs.setSelectedIndex(i);
                    switchToSelectedLogicalTable();
                    break;
                }
            }
        } catch (SQLException ex) {
            BalfLafManager.showAlert(this, ex.getMessage(), "Could not create table");
        }
    }

    private void renameCurrentLogicalTable()
    {
        int index = tableTabs.getSelectedIndex();

        if (currentFile == null || index < 0 || index >= logicalTables.size()) {
            return;
        }

        eTraxionHelperFunctions.LogicalTable current = logicalTables.get(index);
        String name = RenameDialog.showRenameDialog(this, current.name);

        if (name == null || name.trim().isEmpty()) {
            return;
        }

        try (Connection conn = eTraxionHelperFunctions.getConnection(currentFile)) {
            eTraxionHelperFunctions.renameLogicalTable(conn, current.id, name.trim());
            // Only the tab names are reloaded. The table data is unaffected by a rename.
            reloadLogicalTableTabs(conn);
        } catch (SQLException ex) {
            BalfLafManager.showAlert(this, ex.getMessage(), "Could not rename table");
        }
    }

    private void deleteCurrentLogicalTable()
    {
        int index = tableTabs.getSelectedIndex();

        // The last remaining table can never be deleted.
        if (currentFile == null || index < 0 || logicalTables.size() <= 1) {
            return;
        }

        eTraxionHelperFunctions.LogicalTable current = logicalTables.get(index);

        boolean confirmed = BalfLafManager.showConfirm(
                this,
                "Delete \u201c" + current.name
                        + "\u201d and all of its data?\n\n"
                        + "This cannot be undone.",
                "Delete Table"
        );

        if (!confirmed) {
            return;
        }

        try (Connection conn = eTraxionHelperFunctions.getConnection(currentFile)) {
            eTraxionHelperFunctions.deleteLogicalTable(conn, current.id);
            ArrayList<eTraxionHelperFunctions.LogicalTable> remaining =
                    eTraxionHelperFunctions.getLogicalTables(conn);

            // Guards the one-table rule in case the database ends up empty anyway. The exception
            // is reported through the same alert.
            if (remaining.isEmpty()) {
                throw new SQLException("A database must contain at least one table.");
            }

            // Stays at the same position, or moves to the new last table. Deleting index 3 of 4
            // leaves 3 tables, so index 2 is selected.
            int nextIndex = Math.min(index, remaining.size() - 1);
            table.setLogicalTableId(remaining.get(nextIndex).id);
            eTraxionHelperFunctions.loadGenericTableData(conn, this, tableModel, table);
            loadRecordMarkings(conn);
            applyCurrentTableQuery();
            reloadLogicalTableTabs(conn);
            // Suppresses switchToSelectedLogicalTable, which returns early on this flag, because
            // the new table's data is already loaded above.
            changingTableTabs = true;

            try {
                tableTabs.setSelectedIndex(nextIndex);
            } finally {
                changingTableTabs = false;
            }
        } catch (SQLException ex) {
            BalfLafManager.showAlert(this, ex.getMessage(), "Could not delete table");
        }
    }

    private void openFrom()
    {
        File selectedFile = BalfFileChooser.showOpenDialog(
                this,
                "Open eTraxion Database",
                new FileNameExtensionFilter("eTraxion Database Files (*.db)", "db"),
                new Color(40, 75, 99),
                Color.white,
                "eTraxion",
                null
        );

        if (selectedFile != null) {
            openFile(selectedFile.getAbsolutePath());
        }
    }

    private void createDatabaseFromStructure(String structure, String dialogTitle)
    {
        File destination = BalfFileChooser.showSaveDialog(
                this,
                dialogTitle,
                new FileNameExtensionFilter("eTraxion Database Files (*.db)", "db"),
                new Color(40, 75, 99),
                Color.white,
                "eTraxion",
                null
        );

        if (destination == null) {
            return;
        }

        // Replacing an existing file needs explicit confirmation, because the import wipes its
        // data.
        if (destination.exists()) {
            int response = JOptionPane.showConfirmDialog(
                    this,
                    "Replace \u201c" + destination.getName() + "\u201d with an empty database using this structure?\n\n"
                            + "All data currently in that file will be deleted.",
                    "Replace Database",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE
            );

            if (response != JOptionPane.YES_OPTION) {
                return;
            }
        }

        try (Connection connection =
                     eTraxionHelperFunctions.getConnection(destination.getAbsolutePath())) {
            StructureConfiguration.importJson(connection, structure);
        } catch (SQLException | MalformedJSONException exception) {
            BalfLafManager.showAlert(
                    _frame,
                    exception.getMessage(),
                    "Could not create database from structure"
            );
            return;
        }

        // The file is opened only after the structure import succeeded. On failure the error is
        // shown and the current file stays open.
        openFile(destination.getAbsolutePath());
        BalfLafManager.showAlert(
                _frame,
                "The complete database structure was imported successfully.",
                "Structure imported"
        );
    }


}
