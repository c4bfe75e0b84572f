/*
 * Lets the user edit the report template text in a modal dialog, with a field picker fed from the
 * current database. The constructor shows the parent's template, loads logical tables into the
 * combo and loads the first table's columns into the list. A double-click inserts a
 * table-and-field placeholder at the caret. Save hands the text back through setReportTemplate and
 * closes the dialog. Each load opens its own connection and reports a failure by alert instead of
 * throwing.
 */
package solnotra.etraxion.reporting;

import solnotra.ui.BalfLafManager;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfComboBox;
import solnotra.ui.components.BalfLabel;
import solnotra.ui.components.BalfList;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.components.BalfScrollbarPane;
import solnotra.ui.components.BalfTextArea;
import solnotra.ui.dialogs.BalfDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

public class ReportTemplateEditor extends BalfDialog {

    private final BalfTextArea editorArea;
    private final RenderingJList columnList;
    private final BalfComboBox<eTraxionHelperFunctions.LogicalTable> tableCombo = new BalfComboBox<>();
    private final DefaultListModel<String> columnListModel = new DefaultListModel<>();
    /**
     * Holds the same items as the combo; loadTables clears and refills both together.
     */
    private final ArrayList<eTraxionHelperFunctions.LogicalTable> tables = new ArrayList<>();

    public ReportTemplateEditor(ReportBuilderMain parent) {
        super(parent, "Edit Report Template", true);
        this.setTitleBarColours(new Color(40, 75, 99), Color.white);

        BalfPanel content = new BalfPanel(new BorderLayout());
        content.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        setSize(600, 400);
        setLocationRelativeTo(parent);

        BalfLabel reminder = new BalfLabel(
            "<html><p><b>Note:</b> Fields use <code>${Table::Field}</code>. For example, "
                + "<code>${Personal::Forename}</code>. Put <code>!</code> before the table name "
                + "to capitalise the first letter, or <code>?</code> to make it lowercase.</p></html>",
            Color.black
        );
        reminder.setBorder(BorderFactory.createEmptyBorder(0, 0, 15, 0));
        content.add(reminder, BorderLayout.NORTH);

        // === Editor area ===
        editorArea = new BalfTextArea("", Color.black);
        editorArea.setLineWrap(true);
        editorArea.setWrapStyleWord(true);
        // The editor starts from the parent's current template, which changes only on Save, so
        // closing the dialog any other way leaves it as it was.
        editorArea.setText(parent.template);
        BalfScrollbarPane textScrollPane = new BalfScrollbarPane(editorArea);
        textScrollPane.setPreferredSize(new Dimension(350, 300));
        content.add(textScrollPane, BorderLayout.CENTER);

        // === Column list ===
        columnList = new RenderingJList(columnListModel);
        columnList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        BalfScrollbarPane listScrollPane = new BalfScrollbarPane(columnList);
        listScrollPane.setPreferredSize(new Dimension(220, 260));

        BalfPanel fieldPicker = new BalfPanel(new BorderLayout(0, 8));
        fieldPicker.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));

        BalfPanel tablePicker = new BalfPanel(new BorderLayout(0, 4));
        tablePicker.add(new BalfLabel("Table:", Color.black), BorderLayout.NORTH);
        tablePicker.add(tableCombo, BorderLayout.CENTER);

        fieldPicker.add(tablePicker, BorderLayout.NORTH);
        fieldPicker.add(listScrollPane, BorderLayout.CENTER);
        content.add(fieldPicker, BorderLayout.EAST);

        // The tables are loaded before the listener is attached. The first table's columns are
        // then loaded directly, so the list is filled when the dialog opens.
        loadTables(parent);
        tableCombo.addActionListener(e -> loadColumns(parent));

        if (tableCombo.getItemCount() > 0) {
            tableCombo.setSelectedIndex(0);
            loadColumns(parent);
        }

        // === Double-click inserts placeholder ===
        columnList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Both a field and a table must be selected. The placeholder uses the table's
                // name, not its id, so table Personal with field Forename inserts
                // ${Personal::Forename}.
                if (e.getClickCount() == 2) {
                    String selected = columnList.getSelectedValue();
                    eTraxionHelperFunctions.LogicalTable selectedTable =
                        (eTraxionHelperFunctions.LogicalTable) tableCombo.getSelectedItem();
                    if (selected != null && selectedTable != null) {
                        editorArea.insert("${" + selectedTable.name + "::" + selected + "}",
                            editorArea.getCaretPosition());
                    }
                }
            }
        });

        // === Save button ===
        BalfButton saveButton = new BalfButton("Save", 30);
        BalfPanel bottomPanel = new BalfPanel(new FlowLayout(FlowLayout.CENTER));
        bottomPanel.add(saveButton);
        content.add(bottomPanel, BorderLayout.SOUTH);

        // === Save logic ===
        saveButton.addActionListener(e -> {
            String template = editorArea.getText();
            parent.setReportTemplate(template);
            BalfLafManager.showAlert(parent, "Template saved successfully.", "Success");
            // The template is passed on and confirmed before the dialog is disposed.
            dispose();
        });

        setContentPane(content);
    }

    /**
     * Both lists are cleared first, so with no database path the combo stays empty and no columns
     * can be loaded.
     */
    private void loadTables(ReportBuilderMain parent) {
        tables.clear();
        tableCombo.removeAllItems();

        String databasePath = parent.getCurrentDatabasePath();
        if (databasePath == null) {
            return;
        }

        // The connection closes when the block ends, whether the query succeeds or fails.
        try (Connection connection = eTraxionHelperFunctions.getConnection(databasePath)) {
            tables.addAll(eTraxionHelperFunctions.getLogicalTables(connection));
            for (eTraxionHelperFunctions.LogicalTable table : tables) {
                tableCombo.addItem(table);
            }
        } catch (Exception exception) {
            BalfLafManager.showAlert(parent,
                "Could not load the database fields: " + exception.getMessage(),
                "Template fields");
        }
    }

    /**
     * Reads the columns of the selected table by its id. The list is cleared first, so a failed
     * query leaves it empty or holding only the names added before the error.
     */
    private void loadColumns(ReportBuilderMain parent) {
        columnListModel.clear();
        eTraxionHelperFunctions.LogicalTable selected =
            (eTraxionHelperFunctions.LogicalTable) tableCombo.getSelectedItem();
        if (selected == null || parent.getCurrentDatabasePath() == null) {
            return;
        }

        try (Connection connection = eTraxionHelperFunctions.getConnection(parent.getCurrentDatabasePath())) {
            for (DataTable.DataColumn column : eTraxionHelperFunctions.getColumns(connection, selected.id)) {
                columnListModel.addElement(column.getName());
            }
        } catch (Exception exception) {
            BalfLafManager.showAlert(parent,
                "Could not load the table fields: " + exception.getMessage(),
                "Template fields");
        }
    }

    /**
     * A list whose items are drawn with a 4 pixel HTML margin and with the list's own selection
     * colours.
     */
    class RenderingJList extends BalfList<String> {
        public RenderingJList(ListModel<String> model) {
            super(model);
        }

        @Override
        public void updateUI() {
            super.updateUI();
            // The renderer is set after super.updateUI, so each look-and-feel update installs it
            // again.
            setCellRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                               boolean isSelected, boolean cellHasFocus) {
                    JLabel label = (JLabel) super.getListCellRendererComponent(
                        list, value, index, isSelected, cellHasFocus);
                    // The value is placed inside HTML, so the label shows the text in a padded
                    // paragraph.
                    label.setText("<html><p style='margin:4px'>" + value + "</p></html>");
                    // The label is made opaque so that the background set below is painted.
                    label.setOpaque(true);

                    if (isSelected) {
                        label.setBackground(list.getSelectionBackground());
                        label.setForeground(list.getSelectionForeground());
                    } else {
                        label.setBackground(list.getBackground());
                        label.setForeground(list.getForeground());
                    }
                    return label;
                }
            });
        }
    }
}
