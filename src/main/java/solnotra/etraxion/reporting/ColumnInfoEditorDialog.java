/*
 * Provides a modal editor for one column of a DataTable: its display name plus the type-specific
 * settings (list items, lookup pairs, a calculation, banded comments or a link configuration). The
 * column type comes from the column being edited and is shown in a disabled combo box, and a
 * CardLayout panel shows the editor whose card name matches that type's key. On Save, saveData
 * serialises the active editor into a JSON-style string, a new DataColumn is built around it and
 * handed to DataTable.editColumnData, and the saved flags are set. Callers read those flags
 * through wasSaved and wasCommentBankDataChanged once the dialog has closed.
 */
package solnotra.etraxion.reporting;

import solnotra.helpers.FileHelperFunctions;
import solnotra.ui.BalfLafManager;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfComboBox;
import solnotra.ui.components.BalfLabel;
import solnotra.ui.components.BalfList;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.components.BalfScrollbarPane;
import solnotra.ui.components.BalfTable;
import solnotra.ui.components.BalfTextArea;
import solnotra.ui.components.BalfTextField;
import solnotra.ui.dialogs.BalfDialog;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPEString;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

import javax.swing.DefaultListModel;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

public class ColumnInfoEditorDialog extends BalfDialog {

    private final BalfTextField columnNameField = new BalfTextField(Color.black);

    /**
     * Item order matters: loadExistingColumnData selects by index (0 = TEXT through 6 = TEXTAREA),
     * saveData checks index 5 for LINK, and each value doubles as the CardLayout card name.
     */
    private final BalfComboBox<ColumnTypeItem> columnTypeCombo = new BalfComboBox<>(new ColumnTypeItem[]{
            new ColumnTypeItem("Text", "TEXT"),
            new ColumnTypeItem("Dropdown List", "LIST"),
            new ColumnTypeItem("Value Lookup", "MAP"),
            new ColumnTypeItem("Calculated Column", "CALCULATED"),
            new ColumnTypeItem("Comment Bank", "COMMENT_BANK"),
            new ColumnTypeItem("Link to Another Table", "LINK"),
            new ColumnTypeItem("Large Text Area", "TEXTAREA")
    });

    private final BalfPanel columnDataPanel = new BalfPanel(new CardLayout());

    /**
     * One-based position written to the saved column, e.g. columnNumber 0 becomes displayOrder 1.
     */
    int displayOrder;

    private final BalfPanel textPanel = new BalfPanel();
    private final BalfTextArea calculateTextField = new BalfTextArea("", Color.black);
    private final DefaultListModel<String> listModel = new DefaultListModel<>();
    private final BalfTable mapTable = new BalfTable(new DefaultTableModel(new Object[]{"Display Name", "Value"}, 0));
    private final BalfTable commentBankTable = new BalfTable(new DefaultTableModel(new Object[]{"Band", "Comment"}, 0));

    private BalfButton importButton;
    private boolean saved = false;
    private boolean commentBankDataChanged = false;
    /**
     * Data the column had when the dialog opened, with null stored as "". A LINK save reuses it,
     * and Save compares against it to detect comment bank edits.
     */
    private final String originalColumnData;

    JFrame parent;
    private final DataTable dataTable;

    public ColumnInfoEditorDialog(JFrame parent, DataTable dataTable, String columnName, int columnNumber, DataTable.DataColumn columnData) {
        super(parent, "Edit Column Info", true);
        setTitleBarColours(new Color(40, 75, 99), Color.white);

        BalfPanel content = new BalfPanel(new BorderLayout());
        this.parent = parent;
        this.dataTable = dataTable;

        // Converts the zero-based column index to the one-based display order.
        displayOrder = columnNumber + 1;
        this.originalColumnData = columnData.getData() == null ? "" : columnData.getData();

        // --- Form fields ---
        columnNameField.setText(columnName);

        BalfPanel formPanel = new BalfPanel(new GridBagLayout());
        formPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx = 0;
        gbc.gridy = 0;

        gbc.gridx = 0;
        gbc.gridy++;
        formPanel.add(new BalfLabel("Column Name:", Color.black), gbc);
        gbc.gridx = 1;
        formPanel.add(columnNameField, gbc);

        gbc.gridx = 0;
        gbc.gridy++;
        formPanel.add(new BalfLabel("Column Type:", Color.black), gbc);
        gbc.gridx = 1;
        formPanel.add(columnTypeCombo, gbc);

        // The type cannot be changed here, so the selection made while loading decides which
        // editor card and which save format apply.
        columnTypeCombo.setEnabled(false);

        gbc.gridx = 0;
        gbc.gridy++;
        formPanel.add(new BalfLabel("Column Data:", Color.black), gbc);
        gbc.gridx = 1;
        formPanel.add(columnDataPanel, gbc);

        content.add(formPanel, BorderLayout.CENTER);

        // 1. Info panel
        textPanel.add(new BalfLabel("No extra configuration needed.", Color.black));

        // 2. List panel
        BalfList<String> listBox = new BalfList<>(listModel);


        BalfPanel listPanel = new BalfPanel(new BorderLayout());
        listPanel.add(new BalfScrollbarPane(listBox), BorderLayout.CENTER);

        columnTypeCombo.setFocusable(false);

        BalfButton addItemBtn = new BalfButton("Add Item", 30);
        // Blank input and Cancel are ignored, and entries are trimmed before they are added.
        // Duplicate items are not checked for.
        addItemBtn.addActionListener(e -> {
            String input = BalfLafManager.showInput(parent, "Add new list item", "Add new item");
            if (input != null && !input.trim().isEmpty()) {
                listModel.addElement(input.trim());
            }
        });
        listPanel.add(addItemBtn, BorderLayout.SOUTH);

        // 3. Map panel
        BalfPanel mapPanel = createMapPanel();

        // 4. Calculate panel
        BalfPanel calculatedPanel = new BalfPanel(new BorderLayout());
        BalfScrollbarPane calculateScrollPane = new BalfScrollbarPane(calculateTextField);
        calculatedPanel.add(calculateScrollPane, BorderLayout.CENTER);

        BalfPanel commentBankPanel = createCommentBankPanel();

        // Add all panels
        columnDataPanel.add(textPanel, "TEXT");
        columnDataPanel.add(listPanel, "LIST");
        columnDataPanel.add(mapPanel, "MAP");
        columnDataPanel.add(calculatedPanel, "CALCULATED");
        columnDataPanel.add(commentBankPanel, "COMMENT_BANK");
        columnDataPanel.add(new BalfLabel("Choose the source table and displayed fields when saving.", Color.black), "LINK");
        columnDataPanel.add(new BalfLabel("Multi-line text with automatic word wrapping.", Color.black), "TEXTAREA");

        // Registered before the existing data is loaded, so the setSelectedIndex calls made while
        // loading also fire switchColumnDataPanel. At that point importButton is still null, which
        // is why switchColumnDataPanel checks it.
        columnTypeCombo.addActionListener(e -> switchColumnDataPanel());

        // Load existing data
        loadExistingColumnData(columnData);

        // --- Buttons ---
        BalfPanel buttonPanel = new BalfPanel();
        BalfButton saveButton = new BalfButton("Save", 30);
        BalfButton cancelButton = new BalfButton("Cancel", 30);
        importButton = new BalfButton("Import", 30);

        setSubmitButton(saveButton);

        cancelButton.addActionListener(e -> dispose());
        // saveData returns null only when the LINK configuration dialog is cancelled. In that case
        // the editor stays open and nothing is written to the table.
        saveButton.addActionListener(e -> {
            String savedColumnData = saveData();
            if (savedColumnData == null) {
                return;
            }

            // The column id is the name lowercased with spaces removed, e.g. "Final Grade" becomes
            // "finalgrade". Other whitespace is kept.
            DataTable.DataColumn data = new DataTable.DataColumn(columnNameField.getText().toLowerCase().replace(" ", ""));
            data.setName(columnNameField.getText());
            data.setDisplayOrder(displayOrder);
            // getSelectedColumnType falls back to "TEXT" and never returns null, so this check
            // always passes.
            data.setTypeFromString(Objects.requireNonNull(getSelectedColumnType()));
            // Formatting rules are not editable here, so they are copied unchanged from the
            // original column.
            data.setFormattingRules(columnData.getFormattingRules());
            data.setData(savedColumnData);

            dataTable.editColumnData(columnNumber, data);
            saved = true;
            // Set only when the column was a comment bank and its serialised text differs from the
            // original. Reordering rows or any whitespace change in the text therefore also counts
            // as a change.
            commentBankDataChanged = columnData.getType() == DataTable.ColumnType.COMMENT_BANK
                    && !savedColumnData.equals(originalColumnData);

            dispose();
        });

        importButton.addActionListener(e -> importColumnData(columnData));

        buttonPanel.add(saveButton);
        buttonPanel.add(cancelButton);
        buttonPanel.add(importButton);

        // Runs after loading, so it sets the final enabled state: import is offered only for
        // lookup, list and comment bank columns.
        importButton.setEnabled(
                columnData.getType() == DataTable.ColumnType.MAP ||
                        columnData.getType() == DataTable.ColumnType.LIST ||
                        columnData.getType() == DataTable.ColumnType.COMMENT_BANK
        );

        content.add(buttonPanel, BorderLayout.SOUTH);

        setContentPane(content);
        pack();
        // Keeps the packed size but enforces a minimum of 620 by 430.
        setSize(Math.max(getWidth(), 620), Math.max(getHeight(), 430));
        setLocationRelativeTo(parent);
    }

    /**
     * Reports whether Save completed and the column was passed to editColumnData. It stays false
     * after Cancel or when the window is closed.
     */
    public boolean wasSaved() {
        return saved;
    }

    /**
     * True only after a successful save of a comment bank column whose data changed.
     */
    public boolean wasCommentBankDataChanged() {
        return commentBankDataChanged;
    }

    // ---------------- Helper Methods ----------------

    private BalfPanel createMapPanel() {
        // Builds the lookup editor: a two-column table of display name and value, with buttons to
        // add or update an entry and to delete the selected rows.
        BalfPanel mapPanel = new BalfPanel(new BorderLayout());

        BalfScrollbarPane mapScrollPane = new BalfScrollbarPane(mapTable);
        BalfButton addMapItemBtn = new BalfButton("Add Item", 15);
        addMapItemBtn.addActionListener(e -> {
            MapDataEntry mapD = new MapDataEntry(parent);
            openDialog(mapD, 400, 200);

            String k = mapD.getKey();
            String v = mapD.getValue();

            // An entry is ignored on Cancel, or if the key or value is empty. A key that already exists
            // (compared after trimming) gets its value replaced instead of a duplicate row, so
            // keys stay unique.
            if (mapD.isConfirmed() && !k.isEmpty() && !v.isEmpty()) {
                DefaultTableModel m = (DefaultTableModel) mapTable.getModel();

                int row;
                // Matching is exact and case-sensitive on the trimmed key (see findRow).
                if ((row = findRow(k.trim())) == -1) {
                    m.addRow(new Object[]{k.trim(), v.trim()});
                } else {
                    mapTable.setValueAt(v.trim(), row, 1);
                }
            }
        });

        BalfButton deleteMapItemBtn = new BalfButton("Delete Item(s)", 15);
        deleteMapItemBtn.addActionListener(e -> {
            DefaultTableModel m = ((DefaultTableModel) mapTable.getModel());

            int[] rows = mapTable.getSelectedRows();
            // Rows are sorted, then removed from the highest index down, so earlier indices stay
            // valid. For example, selection {1, 3} removes row 3 and then row 1.
            Arrays.sort(rows);

            for (int i = rows.length - 1; i >= 0; i--) {
                m.removeRow(rows[i]);
            }
        });

        BalfPanel mapButtons = new BalfPanel();
        mapButtons.add(addMapItemBtn);
        mapButtons.add(deleteMapItemBtn);

        mapPanel.add(mapScrollPane, BorderLayout.CENTER);
        mapPanel.add(mapButtons, BorderLayout.SOUTH);

        return mapPanel;
    }

    private BalfPanel createCommentBankPanel() {
        // Builds the comment bank editor. Each table row pairs a band from "1" to "4" with one
        // comment text.
        BalfPanel panel = new BalfPanel(new BorderLayout());

        BalfPanel buttons = new BalfPanel();
        // Bands are stored in the table as these strings, which buildCommentBankJson matches with
        // String.valueOf(band).
        BalfComboBox<String> bandCombo = new BalfComboBox<>(new String[]{"1", "2", "3", "4"});

        BalfButton addCommentBtn = new BalfButton("Add Comment", 15);
        addCommentBtn.addActionListener(e -> {
            BalfTextArea input = new BalfTextArea(6, 35, Color.black);
            input.setLineWrap(true);
            input.setWrapStyleWord(true);

            // Uses a wrapping text area inside a scroll pane, so long multi-line comments can be
            // entered. The comment is added under the band selected in the combo box.
            int result = JOptionPane.showConfirmDialog(
                    this,
                    new JScrollPane(input),
                    "Add comment for band " + bandCombo.getSelectedItem(),
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.PLAIN_MESSAGE
            );

            // Cancel and blank text are ignored. The stored comment is trimmed, but newlines
            // inside it are kept.
            if (result == JOptionPane.OK_OPTION && !input.getText().trim().isEmpty()) {
                DefaultTableModel model = (DefaultTableModel) commentBankTable.getModel();
                model.addRow(new Object[]{bandCombo.getSelectedItem(), input.getText().trim()});
            }
        });

        BalfButton deleteCommentBtn = new BalfButton("Delete Comment(s)", 15);
        deleteCommentBtn.addActionListener(e -> {
            DefaultTableModel model = (DefaultTableModel) commentBankTable.getModel();
            int[] rows = commentBankTable.getSelectedRows();
            Arrays.sort(rows);

            for (int i = rows.length - 1; i >= 0; i--) {
                model.removeRow(rows[i]);
            }
        });

        buttons.add(new BalfLabel("Band:", Color.black));
        buttons.add(bandCombo);
        buttons.add(addCommentBtn);
        buttons.add(deleteCommentBtn);

        panel.add(new JScrollPane(commentBankTable), BorderLayout.CENTER);
        panel.add(buttons, BorderLayout.SOUTH);

        return panel;
    }

    private void switchColumnDataPanel() {
        // Shows the card named by the selected type key, falling back to TEXT if there is no
        // selection.
        String selected = getSelectedColumnType();

        if (selected == null)
            selected = "TEXT";

        CardLayout cl = (CardLayout) columnDataPanel.getLayout();
        cl.show(columnDataPanel, selected);

        if (importButton != null) {
            // Import stays disabled for types with nothing to import: TEXT, TEXTAREA and
            // CALCULATED.
            importButton.setEnabled(!selected.equals("TEXT") && !selected.equals("TEXTAREA") && !selected.equals("CALCULATED"));
        }
    }

    private void loadExistingColumnData(DataTable.DataColumn columnData) {
        CardLayout cl = (CardLayout) columnDataPanel.getLayout();
        // Card names are the type keys, so this assumes getTypeAsString returns one of the keys
        // registered on columnDataPanel.
        cl.show(columnDataPanel, columnData.getTypeAsString());

        if (columnData.getType() == DataTable.ColumnType.MAP) {
            // Index 2 is the MAP item. Each key of the stored map and its value become one table
            // row, and the cell objects are turned into text with toString when saved.
            columnTypeCombo.setSelectedIndex(2);
            ZPEType jsonData = columnData.getJsonData();
            for (ZPEType i : (ZPEMap) jsonData) {
                ZPEString key = (ZPEString) i;
                ZPEString value = (ZPEString) ((ZPEMap) jsonData).get(key);
                ((DefaultTableModel) mapTable.getModel()).addRow(new Object[]{key, value});
            }

        } else if (columnData.getType() == DataTable.ColumnType.LIST) {
            // Index 1 is the LIST item.
            columnTypeCombo.setSelectedIndex(1);
            loadExistingListData(columnData);

        } else if (columnData.getType() == DataTable.ColumnType.CALCULATED) {
            columnTypeCombo.setSelectedIndex(3);
            // The calculation is stored and edited as raw text, with no JSON wrapping.
            calculateTextField.setText(columnData.getData());
        } else if (columnData.getType() == DataTable.ColumnType.COMMENT_BANK) {
            columnTypeCombo.setSelectedIndex(4);
            loadExistingCommentBankData(columnData);
        } else if (columnData.getType() == DataTable.ColumnType.LINK) {
            columnTypeCombo.setSelectedIndex(5);
        } else if (columnData.getType() == DataTable.ColumnType.TEXTAREA) {
            columnTypeCombo.setSelectedIndex(6);
        } else {
            // Every other type falls back to index 0, TEXT.
            columnTypeCombo.setSelectedIndex(0);
        }

        // Re-syncs the visible card and the import button with the final selection.
        switchColumnDataPanel();
    }

    private void loadExistingListData(DataTable.DataColumn columnData) {
        // If the data is not a list, or reading it throws, the list is left empty and no error is
        // shown.
        try {
            ZPEType jsonData = columnData.getJsonData();
            if (jsonData instanceof ZPEList) {
                for (ZPEType item : (ZPEList) jsonData) {
                    listModel.addElement(item.toString());
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void loadExistingCommentBankData(DataTable.DataColumn columnData) {
        // Expects a map keyed "1" to "4", each holding a list of comments. Other keys and non-list
        // values are skipped, rows are added in band order, and any exception leaves the table as
        // it is.
        try {
            ZPEType jsonData = columnData.getJsonData();
            if (!(jsonData instanceof ZPEMap)) {
                return;
            }

            ZPEMap map = (ZPEMap) jsonData;
            for (int band = 1; band <= 4; band++) {
                ZPEType listValue = map.get(new ZPEString(String.valueOf(band)));
                if (listValue instanceof ZPEList) {
                    for (ZPEType comment : (ZPEList) listValue) {
                        ((DefaultTableModel) commentBankTable.getModel()).addRow(new Object[]{
                                String.valueOf(band),
                                comment.toString()
                        });
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void importColumnData(DataTable.DataColumn columnData) {
        // Appends entries from a .txt file to the editor for this column's type. Blank lines are
        // skipped and lines are split on any line break sequence.
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("Open File");
        fileChooser.setFileFilter(new FileNameExtensionFilter("Text Files (*.txt)", "txt"));

        // A null parent places the chooser independently of this dialog.
        int result = fileChooser.showOpenDialog(null);
        if (result == JFileChooser.APPROVE_OPTION) {
            File selectedFile = fileChooser.getSelectedFile();
            try {
                String fileString = FileHelperFunctions.readFileAsString(selectedFile.getAbsolutePath());
                for (String line : fileString.split("\\R")) {
                    if (!line.trim().isEmpty()) {
                        if (columnData.getType() == DataTable.ColumnType.MAP) {
                            // Splits at the first colon only, so "A: Excellent: top" gives key "A"
                            // and value "Excellent: top". Lines with no colon are dropped, and an
                            // existing key has its value replaced.
                            String[] values = line.split(":", 2);
                            if (values.length >= 2) {
                                DefaultTableModel m = (DefaultTableModel) mapTable.getModel();
                                int row;
                                if ((row = findRow(values[0].trim())) == -1) {
                                    m.addRow(new Object[]{values[0].trim(), values[1].trim()});
                                } else {
                                    mapTable.setValueAt(values[1].trim(), row, 1);
                                }
                            }
                        } else if (columnData.getType() == DataTable.ColumnType.COMMENT_BANK) {
                            importCommentBankLine(line);
                        } else {
                            // LIST columns take each trimmed line as one item, with no duplicate
                            // check.
                            listModel.addElement(line.trim());
                        }
                    }
                }
            } catch (IOException ex) {
                // Read errors are rethrown unchecked and are not shown to the user.
                throw new RuntimeException(ex);
            }
        }
    }

    private void importCommentBankLine(String line) {
        // Expects "band:comment", e.g. "2: Good effort" adds band "2" with comment "Good effort".
        // Lines with no colon, a band other than 1 to 4 after trimming, or an empty comment are
        // skipped.
        String[] values = line.split(":", 2);
        if (values.length < 2) {
            return;
        }

        String band = values[0].trim();
        String comment = values[1].trim();
        if (!band.equals("1") && !band.equals("2") && !band.equals("3") && !band.equals("4")) {
            return;
        }

        if (!comment.isEmpty()) {
            ((DefaultTableModel) commentBankTable.getModel()).addRow(new Object[]{band, comment});
        }
    }

    /**
     * Serialises the active editor according to the selected type. TEXT and TEXTAREA produce "",
     * CALCULATED returns its text unchanged, and LINK may open a configuration dialog, returning
     * null if that is cancelled.
     */
    public String saveData() {
        StringBuilder data = new StringBuilder();
        if (Objects.equals(getSelectedColumnType(), "LIST")) {
            // Produces a JSON array of strings, e.g. items a and b"c give ["a","b\"c"]. An empty
            // list gives [].
            data.append("[");
            for (int i = 0; i < listModel.getSize(); i++) {
                String item = listModel.getElementAt(i);
                data.append("\"").append(escapeJson(item)).append("\"");
                if ((i + 1) < listModel.getSize())
                    data.append(",");
            }
            data.append("]");
        } else if (Objects.equals(getSelectedColumnType(), "MAP")) {
            // Produces {"key" : "value","key2" : "value2"} in table order. An empty table gives
            // {}.
            data.append("{");
            for (int i = 0; i < mapTable.getRowCount(); i++) {
                data.append("\"").append(escapeJson(mapTable.getValueAt(i, 0).toString())).append("\" : ");
                data.append("\"").append(escapeJson(mapTable.getValueAt(i, 1).toString())).append("\"");
                if ((i + 1) < mapTable.getRowCount())
                    data.append(",");
            }
            data.append("}");
        } else if (Objects.equals(getSelectedColumnType(), "CALCULATED")) {
            data.append(calculateTextField.getText());
        } else if (Objects.equals(getSelectedColumnType(), "COMMENT_BANK")) {
            data.append(buildCommentBankJson());
        } else if (Objects.equals(getSelectedColumnType(), "LINK")) {
            // An already configured link is kept as it is, so the configuration dialog opens only
            // when the column has no link data yet.
            if (columnTypeCombo.getSelectedIndex() == 5 && originalColumnData != null && !originalColumnData.isEmpty()) {
                return originalColumnData;
            }

            // The database path is available only when the parent frame is a ReportBuilderMain.
            // Otherwise null is passed to the configuration dialog.
            String databasePath = parent instanceof ReportBuilderMain ? ((ReportBuilderMain) parent).getCurrentDatabasePath() : null;
            LinkColumnConfig config = LinkColumnConfigDialog.show(this, databasePath, dataTable.getLogicalTableId());
            if (config == null) {
                return null;
            }

            data.append(config.toJson());
        }

        return data.toString();
    }

    private String buildCommentBankJson() {
        // Always writes all four bands, even when they are empty. For example, a single row with
        // band "2" and comment "Nice" gives {"1" : [],"2" : ["Nice"],"3" : [],"4" : []}.
        StringBuilder data = new StringBuilder();
        data.append("{");
        for (int band = 1; band <= 4; band++) {
            if (band > 1) {
                data.append(",");
            }

            data.append("\"").append(band).append("\" : [");
            boolean first = true;
            // Scans the whole table once per band, so comments keep their table order within each
            // band.
            for (int row = 0; row < commentBankTable.getRowCount(); row++) {
                Object bandValue = commentBankTable.getValueAt(row, 0);
                Object commentValue = commentBankTable.getValueAt(row, 1);

                // Rows with a missing cell, or with a band other than the one being written, are
                // left out of this band's array.
                if (bandValue == null || commentValue == null || !bandValue.toString().equals(String.valueOf(band))) {
                    continue;
                }

                if (!first) {
                    data.append(",");
                }
                data.append("\"").append(escapeJson(commentValue.toString())).append("\"");
                first = false;
            }
            data.append("]");
        }
        data.append("}");
        return data.toString();
    }

    private String escapeJson(String value) {
        // Null becomes "".
        if (value == null) {
            return "";
        }

        // Backslashes are escaped first, so the backslashes added for quotes and control
        // characters are not doubled. Only backslash, quote, newline, carriage return and tab are
        // escaped.
        return value.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }

    private int findRow(String value) {
        // Returns the index of the first row whose key cell text equals value exactly
        // (case-sensitive), or -1 if there is none.
        for (int i = 0; i < mapTable.getRowCount(); i++) {
            String v = mapTable.getValueAt(i, 0).toString();
            if (v.equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Combo box entry pairing the label shown to the user, returned by toString, with the type key
     * used for card names and setTypeFromString.
     */
    private static class ColumnTypeItem {
        private final String display;
        private final String value;

        public ColumnTypeItem(String display, String value) {
            this.display = display;
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return display;
        }
    }

    private String getSelectedColumnType() {
        // Returns the selected item's type key, or "TEXT" when the selection is not a
        // ColumnTypeItem or nothing is selected.
        Object selected = columnTypeCombo.getSelectedItem();
        if (selected instanceof ColumnTypeItem) {
            return ((ColumnTypeItem) selected).getValue();
        }
        return "TEXT";
    }
}
