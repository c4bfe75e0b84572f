/*
 * Builds a modal dialog that defines one new column for a DataTable: a name, a type, and
 * type-specific data gathered on a CardLayout panel. The card is keyed by the value of the
 * selected ColumnTypeItem. The list model, map table, comment-bank table and calculated text area
 * all hold state on the dialog, and saveData later reads the one that matches the chosen type.
 * Save turns that state into a JSON-like string, or raw text for calculated columns, and passes
 * the new column to the table before the dialog closes. Import reads a text file line by line into
 * whichever collection the current type uses.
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

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

public class NewColumnEditorDialog extends BalfDialog {

    /**
     * Kept only so saveData can ask a ReportBuilderMain parent for its current database path when
     * building a LINK column.
     */
    private final JFrame parentFrame;

    private final BalfTextField columnNameField = new BalfTextField(Color.black);
    /**
     * Each item's second argument must match a card name added to columnDataPanel and a type
     * string that DataTable.DataColumn.setTypeFromString accepts. The first item, TEXT, is the
     * initial selection.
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
    private final BalfPanel textPanel = new BalfPanel();
    /**
     * Read only on save, and only when the saved column's type is TEXT.
     */
    private final JCheckBox configureInputLimits = new JCheckBox("Configure input limits now");

    private final BalfTextArea calculateTextField = new BalfTextArea("", Color.black);

    /**
     * Backs the LIST card and also receives imported lines for any type that is neither MAP nor
     * COMMENT_BANK.
     */
    private final DefaultListModel<String> listModel = new DefaultListModel<>();

    private final BalfTable mapTable = new BalfTable(new DefaultTableModel(new Object[]{"Display Name", "Value"}, 0));
    private final BalfTable commentBankTable = new BalfTable(new DefaultTableModel(new Object[]{"Band", "Comment"}, 0));

    private final DataTable dataTable;
    /**
     * Set once in the constructor to one past the existing column count; for example, three
     * existing columns give a new column order of 4.
     */
    int displayOrder;

    /**
     * Left package-visible and non-final because switchColumnDataPanel may run before it is
     * assigned.
     */
    BalfButton importButton;

    public NewColumnEditorDialog(JFrame parent, DataTable table, ArrayList<DataTable.DataColumn> columnData) {
        super(parent, "Add New Column", true);
        setTitleBarColours(new Color(40, 75, 99), Color.white);

        parentFrame = parent;
        this.dataTable = table;

        BalfPanel content = new BalfPanel(new BorderLayout());
        displayOrder = columnData.size() + 1;

        BalfPanel formPanel = new BalfPanel(new GridBagLayout());
        formPanel.setBorder(new EmptyBorder(10,10, 10, 10));

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.fill = GridBagConstraints.HORIZONTAL;

        gbc.gridx = 0;
        gbc.gridy = 0;

        // The first form row lands on gridy 1, because gridy is incremented before each label is
        // added.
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

        gbc.gridx = 0;
        gbc.gridy++;
        formPanel.add(new BalfLabel("Column Data:", Color.black), gbc);

        gbc.gridx = 1;
        formPanel.add(columnDataPanel, gbc);

        content.add(formPanel, BorderLayout.CENTER);
        formPanel.setOpaque(false);
        content.setOpaque(false);

        textPanel.setLayout(new BoxLayout(textPanel, BoxLayout.Y_AXIS));
        textPanel.setOpaque(false);
        BalfLabel textHint = new BalfLabel("No extra configuration needed.", Color.black);
        textHint.setAlignmentX(Component.LEFT_ALIGNMENT);
        configureInputLimits.setOpaque(false);
        configureInputLimits.setAlignmentX(Component.LEFT_ALIGNMENT);
        textPanel.add(textHint);
        textPanel.add(Box.createVerticalStrut(6));
        textPanel.add(configureInputLimits);

        BalfList<String> listBox = new BalfList<>(listModel);
        BalfPanel listPanel = new BalfPanel(new BorderLayout());

        listPanel.add(new BalfScrollbarPane(listBox), BorderLayout.CENTER);
        listPanel.setOpaque(false);
        BalfButton addItemBtn = new BalfButton("Add Item", 30);

        // Items are trimmed before they are added, and input that is null or only whitespace is
        // ignored; duplicate items are kept.
        addItemBtn.addActionListener(e -> {
            String input = BalfLafManager.showInput(parent, "Add new list item:", "Add new item");

            if (input != null && !input.trim().isEmpty()) {
                listModel.addElement(input.trim());
            }
        });

        listPanel.add(addItemBtn, BorderLayout.SOUTH);
        columnTypeCombo.setFocusable(false);

        BalfPanel mapPanel = new BalfPanel(new BorderLayout());
        mapPanel.setOpaque(false);

        BalfScrollbarPane mapScrollPane = new BalfScrollbarPane(mapTable);
        BalfPanel mapButtons = new BalfPanel();
        mapButtons.setOpaque(false);

        BalfButton addMapItemBtn = new BalfButton("Add Item", 15);
        addMapItemBtn.addActionListener(e -> {
            MapDataEntry mapD = new MapDataEntry(parent);
            openDialog(mapD, 400, 200);

            String k = mapD.getKey();
            String v = mapD.getValue();

            // An entry is added only when OK was pressed and both the key and the value are
            // non-empty after openDialog returns.
            if (mapD.isConfirmed() && !k.isEmpty() && !v.isEmpty()) {
                DefaultTableModel m = (DefaultTableModel) mapTable.getModel();
                // The trimmed key is looked up, so adding an existing key replaces its value
                // rather than adding a second row.
                int row = findRow(k.trim());
                if (row == -1) {
                    m.addRow(new Object[]{k.trim(), v.trim()});
                } else {
                    mapTable.setValueAt(v.trim(), row, 1);
                }
            }
        });

        BalfButton deleteMapItemBtn = new BalfButton("Delete Item(s)", 15);
        deleteMapItemBtn.addActionListener(e -> {
            DefaultTableModel m = (DefaultTableModel) mapTable.getModel();
            int[] rows = mapTable.getSelectedRows();

            // Rows are removed from the highest index down, so earlier removals do not shift the
            // rows still to be removed. For example, a selection of {3, 1} is sorted to {1, 3},
            // then row 3 is removed, then row 1.
            Arrays.sort(rows);

            for (int i = rows.length - 1; i >= 0; i--) m.removeRow(rows[i]);
        });

        mapButtons.add(addMapItemBtn);
        mapButtons.add(deleteMapItemBtn);

        mapPanel.add(mapScrollPane, BorderLayout.CENTER);
        mapPanel.add(mapButtons, BorderLayout.SOUTH);

        BalfPanel calculatedPanel = new BalfPanel(new BorderLayout());

        BalfScrollbarPane calculatedScrollPane = new BalfScrollbarPane(calculateTextField);

        calculatedPanel.add(calculatedScrollPane, BorderLayout.CENTER);
        calculateTextField.setOpaque(false);

        BalfPanel commentBankPanel = createCommentBankPanel();

        // Card names reuse the type strings. LINK has no card, and CardLayout.show ignores a name
        // it does not know, so the previously shown card stays visible when LINK is picked.
        columnDataPanel.add(textPanel, "TEXT");
        columnDataPanel.add(listPanel, "LIST");
        columnDataPanel.add(mapPanel, "MAP");
        columnDataPanel.add(calculatedPanel, "CALCULATED");
        columnDataPanel.add(commentBankPanel, "COMMENT_BANK");
        columnDataPanel.add(new BalfLabel("Multi-line text with automatic word wrapping.", Color.black), "TEXTAREA");
        commentBankPanel.setOpaque(false);

        columnTypeCombo.addActionListener(e -> switchColumnDataPanel());

        // Runs before importButton is created, which is why switchColumnDataPanel checks it for
        // null.
        switchColumnDataPanel();

        BalfPanel buttonPanel = new BalfPanel();
        BalfButton saveButton = new BalfButton("Save", 30);
        BalfButton cancelButton = new BalfButton("Cancel", 30);
        importButton = new BalfButton("Import", 30);

        setSubmitButton(saveButton);

        cancelButton.addActionListener(
                e -> dispose()
        );

        // saveData returns null only when the LINK configuration dialog is cancelled; in that case
        // the dialog stays open. The column is added to the table before the optional
        // validation-rules dialog opens, and this dialog is disposed afterwards.
        saveButton.addActionListener(e -> {
            DataTable.DataColumn saved = saveData();
            if (saved != null) {
                table.addColumnData(saved);
                if ("TEXT".equals(saved.getTypeAsString()) && configureInputLimits.isSelected()) {
                    ValidationRulesDialog limits = new ValidationRulesDialog(parent, saved.getName(), saved);
                    limits.setVisible(true);
                }
                dispose();
            }
        });

        importButton.addActionListener(
                e -> importColumnData()
        );

        buttonPanel.add(saveButton);
        buttonPanel.add(cancelButton);
        buttonPanel.add(importButton);
        buttonPanel.setOpaque(false);
        // Sets the initial state by hand, because the earlier switchColumnDataPanel call ran while
        // importButton was still null; disabled matches the initial TEXT selection.
        importButton.setEnabled(false);

        content.add(buttonPanel, BorderLayout.SOUTH);
        setContentPane(content);

        pack();
        // Packs to the preferred size first, then enforces a minimum of 620 by 430 pixels.
        setSize(Math.max(getWidth(), 620), Math.max(getHeight(), 430));
        setLocationRelativeTo(parent);

    }

    /**
     * Builds the COMMENT_BANK card. Each row is a band from 1 to 4 plus the comment text, and
     * buildCommentBankJson later groups these rows by band.
     */
    private BalfPanel createCommentBankPanel() {
        BalfPanel panel = new BalfPanel(new BorderLayout());
        BalfPanel buttons = new BalfPanel();
        // The band values are strings, so rows added here compare equal to the
        // String.valueOf(band) check in buildCommentBankJson.
        BalfComboBox<String> bandCombo = new BalfComboBox<>(new String[]{"1", "2", "3", "4"});
        BalfButton addCommentBtn = new BalfButton("Add Comment", 15);

        addCommentBtn.addActionListener(e -> {
            BalfTextArea input = new BalfTextArea(6, 35, Color.black);
            input.setLineWrap(true);
            input.setWrapStyleWord(true);
            int result = JOptionPane.showConfirmDialog(
                    this,
                    new BalfScrollbarPane(input),
                    "Add comment for band " + bandCombo.getSelectedItem(),
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.PLAIN_MESSAGE
            );

            // The comment is trimmed and stored under the band selected when the button was
            // pressed; an empty or cancelled entry adds nothing.
            if (result == JOptionPane.OK_OPTION && !input.getText().trim().isEmpty()) {
                DefaultTableModel model = (DefaultTableModel) commentBankTable.getModel();
                model.addRow(new Object[]{bandCombo.getSelectedItem(), input.getText().trim()});
            }
        });

        BalfButton deleteCommentBtn = new BalfButton("Delete Comment(s)", 15);
        deleteCommentBtn.addActionListener(e -> {
            DefaultTableModel model = (DefaultTableModel) commentBankTable.getModel();
            int[] rows = commentBankTable.getSelectedRows();
            // Rows are deleted in descending index order for the same reason as the map delete
            // button.
            Arrays.sort(rows);
            for (int i = rows.length - 1; i >= 0; i--) model.removeRow(rows[i]);
        });

        buttons.add(new BalfLabel("Band:", Color.black));
        buttons.add(bandCombo);
        buttons.add(addCommentBtn);
        buttons.add(deleteCommentBtn);

        panel.add(new BalfScrollbarPane(commentBankTable), BorderLayout.CENTER);
        panel.add(buttons, BorderLayout.SOUTH);

        return panel;
    }

    private void switchColumnDataPanel() {
        String selected = getSelectedColumnType();
        if (selected == null) selected = "TEXT";

        CardLayout cl = (CardLayout) (columnDataPanel.getLayout());
        cl.show(columnDataPanel, selected);

        if (importButton != null) {
            // Import is enabled only for types whose data is a collection of entries read from lines.
            importButton.setEnabled(!selected.equals("TEXT") && !selected.equals("TEXTAREA") && !selected.equals("CALCULATED")
                    && !selected.equals("LINK"));
        }

    }


    /**
     * The chooser accepts only .txt files. Each line splits on any line break, and blank lines are
     * skipped. MAP lines need a "key:value" form, COMMENT_BANK lines need "band:comment", and any
     * other type appends the trimmed line to the list model.
     */
    private void importColumnData() {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("Open File");
        fileChooser.setFileFilter(new FileNameExtensionFilter("Text Files (*.txt)", "txt"));

        // A null parent centres the chooser on the screen rather than on this dialog.
        int result = fileChooser.showOpenDialog(null);

        if (result == JFileChooser.APPROVE_OPTION) {
            File selectedFile = fileChooser.getSelectedFile();
            try {
                String fileString = FileHelperFunctions.readFileAsString(selectedFile.getAbsolutePath());

                for (String line : fileString.split("\\R")) {
                    if (!line.trim().isEmpty()) {
                        if (Objects.equals(getSelectedColumnType(), "MAP")) {
                            // The split keeps only the first colon, so "Grade A: 90:100" gives the
                            // key "Grade A" and the value "90:100". A line with no colon is
                            // skipped, and an existing key gets its value replaced.
                            String[] values = line.split(":", 2);
                            if (values.length >= 2) {
                                DefaultTableModel m = (DefaultTableModel) mapTable.getModel();

                                int row = findRow(values[0].trim());
                                if (row == -1) {
                                    m.addRow(new Object[]{values[0].trim(), values[1].trim()});
                                } else {
                                    mapTable.setValueAt(values[1].trim(), row, 1);
                                }
                            }
                        } else if (Objects.equals(getSelectedColumnType(), "COMMENT_BANK")) {
                            importCommentBankLine(line);
                        } else {
                            listModel.addElement(line.trim());
                        }

                    }
                }
            } catch (IOException ex) {
                // A read failure is rethrown unchecked, so it propagates out of the button's
                // action listener.
                throw new RuntimeException(ex);
            }

        }
    }

    /**
     * Skips a line that has no colon, whose trimmed band is not exactly one of "1" to "4", or
     * whose comment is empty. For example, "2: Good effort" adds the row ("2", "Good effort").
     */
    private void importCommentBankLine(String line) {
        String[] values = line.split(":", 2);
        if (values.length < 2) return;

        String band = values[0].trim();
        String comment = values[1].trim();

        if (!band.equals("1") && !band.equals("2") && !band.equals("3") && !band.equals("4")) return;
        if (comment.isEmpty()) return;

        DefaultTableModel model = (DefaultTableModel) commentBankTable.getModel();
        model.addRow(new Object[]{band, comment});
    }


    /**
     * Builds the column's data string from the card of the selected type. LIST gives an array of
     * quoted strings, MAP gives an object of quoted pairs, CALCULATED gives the text area contents
     * unescaped, and COMMENT_BANK gives an object keyed by band. TEXT and TEXTAREA leave the data
     * empty. Each call produces a new random UUID as the column id.
     */
    public DataTable.DataColumn saveData() {
        StringBuilder data = new StringBuilder();

        if (Objects.equals(getSelectedColumnType(), "LIST")) {
            data.append("[");

            for (int i = 0; i < listModel.getSize(); i++) {
                String item = listModel.getElementAt(i);

                // Two items, a and b, give ["a","b"], and an empty list gives [].
                data.append("\"").append(escapeJson(item)).append("\"");

                if (i + 1 < listModel.getSize()) {
                    data.append(",");
                }
            }

            data.append("]");
        } else {
            if (Objects.equals(getSelectedColumnType(), "MAP")) {
                data.append("{");

                // Two rows, x→1 and y→2, give {"x" : "1","y" : "2"}.
                for (int i = 0; i < mapTable.getRowCount(); i++) {
                    // Both the add and import paths keep keys unique through findRow, so the
                    // emitted object has no repeated keys from them.
                    data.append("\"").append(escapeJson(mapTable.getValueAt(i, 0).toString())).append("\" : ");
                    data.append("\"").append(escapeJson(mapTable.getValueAt(i, 1).toString())).append("\"");

                    if (i + 1 < mapTable.getRowCount()) {
                        data.append(",");
                    }
                }

                data.append("}");
            } else {
                if (Objects.equals(getSelectedColumnType(), "CALCULATED")) {
                    data.append(calculateTextField.getText());
                } else if (Objects.equals(getSelectedColumnType(), "COMMENT_BANK")) {
                    data.append(buildCommentBankJson());
                } else if (Objects.equals(getSelectedColumnType(), "LINK")) {
                    // The database path is passed only when the parent frame is a
                    // ReportBuilderMain; otherwise the link dialog receives null.
                    String databasePath = parentFrame instanceof ReportBuilderMain ? ((ReportBuilderMain) parentFrame).getCurrentDatabasePath() : null;
                    LinkColumnConfig config = LinkColumnConfigDialog.show(this, databasePath, dataTable.getLogicalTableId());
                    // Returning null here tells the Save handler to keep the dialog open.
                    if (config == null) return null;
                    data.append(config.toJson());
                }
            }
        }

        DataTable.DataColumn value = new DataTable.DataColumn(UUID.randomUUID().toString());
        // The name is taken exactly as typed, without trimming or an emptiness check.
        value.setName(columnNameField.getText());
        value.setTypeFromString(Objects.requireNonNull(getSelectedColumnType()));
        value.setData(data.toString());
        value.setDisplayOrder(displayOrder);

        return value;
    }

    /**
     * Always writes all four band keys, even empty ones, keeping each band's comments in table
     * order. For example, a single band-2 comment "Nice" gives {"1" : [],"2" : ["Nice"],"3" :
     * [],"4" : []}.
     */
    private String buildCommentBankJson() {
        StringBuilder data = new StringBuilder();
        data.append("{");

        for (int band = 1; band <= 4; band++) {
            if (band > 1) data.append(",");
            data.append("\"").append(band).append("\" : [");

            boolean first = true;
            for (int row = 0; row < commentBankTable.getRowCount(); row++) {
                Object bandValue = commentBankTable.getValueAt(row, 0);
                Object commentValue = commentBankTable.getValueAt(row, 1);

                // Rows with a missing cell are skipped rather than written as null.
                if (bandValue == null || commentValue == null || !bandValue.toString().equals(String.valueOf(band))) {
                    continue;
                }

                if (!first) data.append(",");
                data.append("\"").append(escapeJson(commentValue.toString())).append("\"");
                first = false;
            }

            data.append("]");
        }

        data.append("}");
        return data.toString();
    }

    /**
     * Backslashes are doubled first so that the backslashes added by the later replacements are
     * not doubled again. For example, the input a"b becomes a\"b. A null input yields an empty
     * string.
     */
    private String escapeJson(String value) {
        if (value == null) return "";
        return value.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }


    /**
     * Returns the index of the first row whose key column exactly matches value, case-sensitively,
     * or -1 when no row matches.
     */
    private int findRow(String value) {

        for (int i = 0; i < mapTable.getRowCount(); i++) {
            String v = mapTable.getValueAt(i, 0).toString();
            if (v.equals(value)) {
                return i;
            }
        }

        return -1;

    }

    /**
     * Falls back to "TEXT" when nothing is selected, so callers receive a type string that is not
     * null.
     */
    private String getSelectedColumnType() {
        Object selected = columnTypeCombo.getSelectedItem();
        if (selected instanceof ColumnTypeItem) {
            return ((ColumnTypeItem) selected).getValue();
        }
        return "TEXT";
    }

    /**
     * Pairs a display label with a type code. toString supplies the label, which the combo box
     * shows, while getValue supplies the code used for card names and saving.
     */
    private static class ColumnTypeItem {
        private final String label;
        private final String value;

        public ColumnTypeItem(String label, String value) {
            this.label = label;
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return label;
        }
    }

}
