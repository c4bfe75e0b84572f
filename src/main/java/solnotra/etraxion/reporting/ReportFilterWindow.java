/*
 * Shows a modal dialog with one multi-select list per visible column of a DataTable, each listing
 * that column's distinct display values in sorted order. The selected values are kept per column
 * name. The constructor copies the caller's filters, builds the lists, restores earlier selections
 * and adds listeners that write each finished selection into the shared map. The caller reads that
 * map through getSelectedFilters once the dialog has closed.
 */
package solnotra.etraxion.reporting;

import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfList;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.components.BalfScrollbarPane;
import solnotra.ui.dialogs.BalfDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumn;

public class ReportFilterWindow extends BalfDialog {

    /**
     * Maps a column name to its chosen display values. Listeners update it as the user selects,
     * not on Apply, so it holds the latest choices however the dialog closes, and the getter
     * returns this map itself.
     */
    private final Map<String, Set<String>> selectedFilters = new HashMap<>();

    public ReportFilterWindow(JFrame parent, DataTable table, Map<String, Set<String>> currentFilters) {
        super(parent, "Select Filters", true);
        this.setTitleBarColours(new Color(40, 75, 99), Color.white);

        // Copy existing filters to preserve them
        if (currentFilters != null) {
            // Each set is copied, so selection changes here never alter the caller's sets; entries
            // for columns not shown in the table are kept untouched.
            for (Map.Entry<String, Set<String>> entry : currentFilters.entrySet()) {
                selectedFilters.put(entry.getKey(), new HashSet<>(entry.getValue()));
            }
        }

        BalfPanel content = new BalfPanel(new BorderLayout());

        BalfPanel centerPanel = new BalfPanel(new GridLayout(0, 1, 10, 10));



        // Loops over view columns, so hidden columns get no list; the model index maps each one
        // back to its name and its data.
        for (int col = 0; col < table.getColumnCount(); col++) {
            TableColumn tableColumn = table.getColumnModel().getColumn(col);
            int modelColumn = tableColumn.getModelIndex();
            String colName = table.getModel().getColumnName(modelColumn);

            BalfPanel filterPanel = new BalfPanel(new BorderLayout());
            filterPanel.setBorder(BorderFactory.createTitledBorder(colName));

            // A TreeSet drops duplicates and sorts, so values B, A, B list as A, B. Every model
            // row is read, including rows the current view hides.
            Set<String> uniqueValues = new TreeSet<>();
            for (int modelRow = 0; modelRow < table.getModel().getRowCount(); modelRow++) {
                uniqueValues.add(table.getDisplayValueForFiltering(modelRow, modelColumn));
            }

            BalfList<String> valueList = new BalfList<>(uniqueValues.toArray(new String[0]));
            valueList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

            // Restore existing selection if available
            Set<String> selectedValues = selectedFilters.get(colName);
            // Stored values that no longer occur in the column are not selected, but they stay in
            // the map until the user changes this list.
            if (selectedValues != null) {
                ArrayList<Integer> selectedIndices = new ArrayList<>();
                for (int index = 0; index < valueList.getModel().getSize(); index++) {
                    if (selectedValues.contains(valueList.getModel().getElementAt(index))) {
                        selectedIndices.add(index);
                    }
                }
                valueList.setSelectedIndices(selectedIndices.stream().mapToInt(i -> i).toArray());
            }


            BalfScrollbarPane scrollPane = new BalfScrollbarPane(valueList);
            filterPanel.add(scrollPane, BorderLayout.CENTER);

            centerPanel.add(filterPanel);

            // Added after the selection is restored, so restoring does not fire it. Only the last
            // event of a drag is handled, and deselecting everything removes the column's entry so
            // no filter is sent for it.
            valueList.addListSelectionListener(e -> {
                if (!e.getValueIsAdjusting()) {
                    Set<String> values = new HashSet<>(valueList.getSelectedValuesList());
                    if (values.isEmpty()) {
                        selectedFilters.remove(colName);
                    } else {
                        selectedFilters.put(colName, values);
                    }
                }
            });
        }

        content.add(new BalfScrollbarPane(centerPanel), BorderLayout.CENTER);

        BalfButton applyButton = new BalfButton("Apply Filter", 15);
        // Apply only closes the dialog, because the map already holds the selections.
        applyButton.addActionListener(e -> {
            setVisible(false);
            dispose();
        });

        BalfPanel bottomPanel = new BalfPanel();
        bottomPanel.add(applyButton);

        BalfButton clearFilterButton = new BalfButton("Clear Filter", 15);
        clearFilterButton.addActionListener(e -> {
            selectedFilters.clear(); // Clear map so that NO filters are sent
            setVisible(false);
            dispose();
        });
        bottomPanel.add(clearFilterButton);

        content.add(bottomPanel, BorderLayout.SOUTH);

        setContentPane(content);
    }

    public Map<String, Set<String>> getSelectedFilters() {
        return selectedFilters;
    }
}
