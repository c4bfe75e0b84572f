/*
 * Collects a link configuration for a table by loading candidate source tables and their columns
 * from the database, then letting the user pick a link mode, a source table and a display column
 * in a form. The single static method opens one connection and drops the current table and any
 * table that would form a link cycle. It caches every remaining table's columns and works out
 * which tables suit synchronised mode given the table's existing linked source. Two refresh
 * routines keep the table and column lists consistent with the chosen mode, and the confirm
 * handler stores the result in a one-element array that the method returns once the dialog closes.
 */
package solnotra.etraxion.reporting;

import solnotra.ui.BalfLafManager;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfComboBox;
import solnotra.ui.components.BalfLabel;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.dialogs.BalfDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.JFrame;

/**
 * Provides the configuration dialogue used when linking a column
 * from another table.
 */
final class LinkColumnConfigDialog {
    /**
     * Private constructor, because the class only offers the static show method.
     */
    private LinkColumnConfigDialog() {}

    /**
     * Displays the link configuration dialogue.
     *
     * @param parent component used to locate the owning window
     * @param databasePath current database file path
     * @param currentTableId identifier of the table receiving a linked column
     * @return selected configuration, or {@code null} if cancelled or invalid
     */
    static LinkColumnConfig show(Component parent, String databasePath, String currentTableId) {
        // The owner frame is resolved before anything else so that every alert, including the one
        // in the catch block, and the dialog itself can be parented to it.
        final JFrame owner = eTraxionHelperFunctions.findOwningFrame(parent);
        // Without a saved file there is no database to read tables from, so the user is told and
        // null is returned before any connection is attempted.
        if (databasePath == null) {
            BalfLafManager.showAlert(owner, "Save the database before creating a linked column.",
                    "Error");
            return null;
        }
        // The connection is closed automatically when the method returns; because the dialog is
        // shown inside this block, the connection stays open until the user closes the dialog.
        try (final Connection conn = eTraxionHelperFunctions.getConnection(databasePath)) {
            final ArrayList<eTraxionHelperFunctions.LogicalTable> tables =
                    eTraxionHelperFunctions.getLogicalTables(conn);
            // A table cannot be linked to itself, so it is dropped before any other filtering.
            tables.removeIf(table -> table.id.equals(currentTableId));
            // This is the table's current linked source, if any; null means it has none, which
            // makes every candidate acceptable for synchronised mode below.
            final String existingSource = eTraxionHelperFunctions
                    .getLinkedSourceTableId(conn, currentTableId);
            // Iterating from the end lets remove(index) run without shifting entries that have not
            // yet been checked; for example, removing index 2 of 4 leaves indices 0 and 1 in place
            // for the next steps.
            for (int index = tables.size() - 1; index >= 0; index--) {
                if (eTraxionHelperFunctions.wouldCreateLinkCycle(
                        conn, currentTableId, tables.get(index).id)) {
                    tables.remove(index);
                }
            }
            // Returning here means the form is never built when nothing can be linked.
            if (tables.isEmpty()) {
                BalfLafManager.showAlert(owner,
                        "There are no tables that can be linked without creating a circular link.",
                        "Link unavailable");
                return null;
            }
            // Columns for every remaining table are read once up front, keyed by table id in
            // candidate order, so switching tables in the form needs no further database access.
            final LinkedHashMap<String, ArrayList<DataTable.DataColumn>> columnsByTable =
                    new LinkedHashMap<>();
            for (eTraxionHelperFunctions.LogicalTable table : tables) {
                columnsByTable.put(table.id,
                        eTraxionHelperFunctions.getColumns(conn, table.id));
            }
            // These are the ids of tables allowed in synchronised mode. With no existing source
            // every candidate is added; otherwise only those the helper reports as compatible with
            // that source are added.
            final HashSet<String> compatibleSynchronisedTables = new HashSet<>();
            for (eTraxionHelperFunctions.LogicalTable candidate : tables) {
                if (existingSource != null
                        && !eTraxionHelperFunctions.areSynchronisedSourcesCompatible(
                        conn, existingSource, candidate.id)) {
                    continue;
                }
                compatibleSynchronisedTables.add(candidate.id);
            }
            final BalfDialog dialog = new BalfDialog(owner, "Configure Linked Column", true);
            dialog.setTitleBarColours(new Color(0x28, 0x4B, 0x63), Color.WHITE);
            final BalfPanel content = new BalfPanel(new BorderLayout(12, 12));
            content.setBorder(BorderFactory.createEmptyBorder(18, 20, 16, 20));
            final BalfPanel form = new BalfPanel(new GridBagLayout());
            final GridBagConstraints constraints = new GridBagConstraints();
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1;
            constraints.gridx = 0;
            // The gap below each label is 5 pixels and below each combo 13 (8 for the last combo),
            // so labels sit close to the control they describe while each control is spaced from
            // the next label.
            constraints.insets = new Insets(0, 0, 5, 0);
            final BalfComboBox<LinkColumnConfig.Mode> modeCombo = new BalfComboBox<>();
            modeCombo.addItem(LinkColumnConfig.Mode.SYNCHRONISED);
            modeCombo.addItem(LinkColumnConfig.Mode.LOOKUP);
            final BalfComboBox<eTraxionHelperFunctions.LogicalTable> tableCombo =
                    new BalfComboBox<>();
            final BalfComboBox<DataTable.DataColumn> columnCombo = new BalfComboBox<>();
            final BalfLabel status = new BalfLabel("", Color.BLACK);
            constraints.gridy = 0;
            form.add(new BalfLabel("Link behaviour:", Color.BLACK), constraints);
            constraints.gridy = 1;
            constraints.insets = new Insets(0, 0, 13, 0);
            form.add(modeCombo, constraints);
            constraints.gridy = 2;
            constraints.insets = new Insets(0, 0, 5, 0);
            form.add(new BalfLabel("Table to link to:", Color.BLACK), constraints);
            constraints.gridy = 3;
            constraints.insets = new Insets(0, 0, 13, 0);
            form.add(tableCombo, constraints);
            constraints.gridy = 4;
            constraints.insets = new Insets(0, 0, 5, 0);
            form.add(new BalfLabel("Column to display automatically:", Color.BLACK), constraints);
            constraints.gridy = 5;
            constraints.insets = new Insets(0, 0, 8, 0);
            form.add(columnCombo, constraints);
            constraints.gridy = 6;
            constraints.insets = new Insets(0, 0, 0, 0);
            form.add(status, constraints);
            final BalfButton cancel = new BalfButton("Cancel", 10);
            final BalfButton confirm = new BalfButton("Link Column", 10);
            final BalfPanel buttons = new BalfPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
            buttons.add(cancel);
            buttons.add(confirm);
            // A one-element array lets the confirm lambda store the result in a local the method
            // returns; it stays null on cancel or when the window is closed another way.
            final LinkColumnConfig[] selectedConfig = {null};
            // Repopulates the column list from the cached columnsByTable for the selected table.
            // It then enables the column list and the confirm button only when at least one column
            // exists, so confirm cannot produce a config without a source column.
            Runnable refreshColumns = () -> {
                columnCombo.removeAllItems();
                final eTraxionHelperFunctions.LogicalTable selectedTable =
                        (eTraxionHelperFunctions.LogicalTable) tableCombo.getSelectedItem();
                final ArrayList<DataTable.DataColumn> columns = selectedTable == null ? null
                        : columnsByTable.get(selectedTable.id);
                if (columns != null) {
                    for (DataTable.DataColumn column : columns) {
                        columnCombo.addItem(column);
                    }
                }
                final boolean available = columnCombo.getItemCount() > 0;
                columnCombo.setEnabled(available);
                confirm.setEnabled(available);
                // An empty table list in synchronised mode also lands here, since a null table
                // selection yields no columns.
                if (!available) {
                    status.setText("The selected table has no columns.");
                } else if (modeCombo.getSelectedItem() == LinkColumnConfig.Mode.SYNCHRONISED) {
                    status.setText("The source table will control this table's rows.");
                } else {
                    status.setText("Each row can independently choose a source record.");
                }
            };
            // Rebuilds the table list for the current mode, restoring the previous selection by id
            // when that table is still listed, and always finishes by refreshing the columns.
            Runnable refreshTables = () -> {
                // The selection is captured before the list is cleared, because removeAllItems
                // discards it.
                final Object previous = tableCombo.getSelectedItem();
                tableCombo.removeAllItems();
                final boolean synchronised =
                        modeCombo.getSelectedItem() == LinkColumnConfig.Mode.SYNCHRONISED;
                for (eTraxionHelperFunctions.LogicalTable candidate : tables) {
                    // In synchronised mode only tables in compatibleSynchronisedTables are
                    // offered; lookup mode offers every candidate.
                    if (synchronised && !compatibleSynchronisedTables.contains(candidate.id)) {
                        continue;
                    }
                    tableCombo.addItem(candidate);
                }
                // Matching by id rather than by object keeps the user's choice when switching
                // modes; if that table was filtered out, the selection is left as the combo sets
                // it.
                if (previous instanceof eTraxionHelperFunctions.LogicalTable) {
                    final String previousId =
                            ((eTraxionHelperFunctions.LogicalTable) previous).id;
                    for (int index = 0; index < tableCombo.getItemCount(); index++) {
                        if (Objects.equals(previousId,
                                tableCombo.getItemAt(index).id)) {
                            tableCombo.setSelectedIndex(index);
                            break;
                        }
                    }
                }
                // Called explicitly so that the columns and status text follow the final table
                // selection and mode, even when only the mode changed.
                refreshColumns.run();
            };
            modeCombo.addActionListener(event -> refreshTables.run());
            tableCombo.addActionListener(event -> refreshColumns.run());
            cancel.addActionListener(event -> dialog.dispose());
            // Only a complete selection produces a result; the config carries the chosen mode, the
            // source table id and exactly one display column id.
            confirm.addActionListener(event -> {
                final eTraxionHelperFunctions.LogicalTable source =
                        (eTraxionHelperFunctions.LogicalTable) tableCombo.getSelectedItem();
                final DataTable.DataColumn sourceColumn =
                        (DataTable.DataColumn) columnCombo.getSelectedItem();
                if (source != null && sourceColumn != null) {
                    final LinkColumnConfig config = new LinkColumnConfig();
                    config.mode = (LinkColumnConfig.Mode) modeCombo.getSelectedItem();
                    config.sourceTableId = source.id;
                    config.displayColumnIds.add(sourceColumn.getId());
                    selectedConfig[0] = config;
                    dialog.dispose();
                }
            });
            content.add(form, BorderLayout.CENTER);
            content.add(buttons, BorderLayout.SOUTH);
            dialog.setContentPane(content);
            dialog.setSubmitButton(confirm);
            dialog.setSize(540, 360);
            dialog.setLocationRelativeTo(owner);
            // Fills the table and column lists for the initial mode after all listeners are
            // attached and before the dialog is shown.
            refreshTables.run();
            dialog.setVisible(true);
            // Read after setVisible returns, so the value is whatever the confirm handler stored
            // before disposing the dialog.
            return selectedConfig[0];
        } catch (Exception error) {
            BalfLafManager.showAlert(owner,
                    "Could not configure the link: " + error.getMessage(),
                    "Link configuration error");
            return null;
        }
    }
}
