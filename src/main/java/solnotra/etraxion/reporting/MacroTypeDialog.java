/*
 * Shows a modal dialog that asks the user whether a macro runs from a toolbar button, on any
 * change in a table, or when one chosen column changes. The constructor builds every widget up
 * front, and one visibility routine shows only those that fit the chosen type. Button macros get
 * an emoji grid, a colour list and an all-tables checkbox. Column macros get a column list. The
 * result fields are written only when OK passes its check, so callers should test isConfirmed
 * before reading the getters; Cancel leaves them at their defaults.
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
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class MacroTypeDialog extends BalfDialog {
    /**
     * Emoji offered in the grid, in grid order; the first entry is the default when the caller
     * passes no current icon.
     */
    private static final String[] BUTTON_ICONS = {
            "\ud83d\ude80", "\ud83d\udcca", "\ud83d\udcc8", "\ud83d\udcc9", "\ud83d\udcdd", "\ud83d\udccb",
            "\ud83d\udd0d", "\ud83d\udd14", "\ud83d\udca1", "\ud83c\udfaf", "\u2705", "\u274c",
            "\u26a1", "\ud83d\udd12", "\ud83d\udd13", "\ud83d\udcbe", "\ud83d\udce4", "\ud83d\udce5",
            "\ud83e\uddee", "\ud83c\udf93", "\ud83d\udc64", "\ud83d\udc65", "\ud83c\udfc6", "\u2b50",
            "\ud83d\ude42", "\ud83d\udd27", "\u2699"
    };

    /**
     * Each constant's label is returned by toString, so the type combo shows the label text rather
     * than the constant name.
     */
    public enum MacroType {
        BUTTON("Button macro"),
        TABLE_CHANGED("Any change in this table"),
        COLUMN_CHANGED("A selected column changes");

        private final String label;

        MacroType(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Stays false unless the OK handler finishes, so closing via Cancel or the window reports no
     * choice.
     */
    private boolean confirmed = false;
    private MacroType selectedType;
    private String selectedColumnId;
    /**
     * Icon, colour and all-tables are only filled for BUTTON; for other types OK stores null, null
     * and false.
     */
    private String selectedButtonIcon;
    private String selectedButtonColor;
    private boolean selectedAllTables;

    public MacroTypeDialog(JFrame owner) {
        this(owner, null);
    }

    public MacroTypeDialog(JFrame owner, List<DataTable.DataColumn> columns) {
        this(owner, columns, null, null);
    }

    public MacroTypeDialog(JFrame owner, List<DataTable.DataColumn> columns, String currentButtonIcon) {
        this(owner, columns, currentButtonIcon, null);
    }

    public MacroTypeDialog(JFrame owner, List<DataTable.DataColumn> columns, String currentButtonIcon, String currentButtonColor) {
        // Defaults for the shorter constructors: BUTTON type, no current column and the all-tables
        // box unticked.
        this(owner, columns, currentButtonIcon, currentButtonColor, MacroType.BUTTON, null, false);
    }

    public MacroTypeDialog(JFrame owner, List<DataTable.DataColumn> columns, String currentButtonIcon, String currentButtonColor,
                           MacroType currentType, String currentColumnId, boolean currentAllTables) {
        super(owner, "Choose macro type", true);

        BalfPanel content = new BalfPanel(new BorderLayout(10, 10));
        content.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));

        BalfLabel prompt = new BalfLabel("What type of macro have you created?", Color.BLACK);
        content.add(prompt, BorderLayout.NORTH);

        BalfComboBox<MacroType> typeCombo = new BalfComboBox<>();
        typeCombo.addItem(MacroType.BUTTON);
        typeCombo.addItem(MacroType.TABLE_CHANGED);
        typeCombo.addItem(MacroType.COLUMN_CHANGED);
        // A null current type falls back to BUTTON.
        typeCombo.setSelectedItem(currentType == null ? MacroType.BUTTON : currentType);

        BalfComboBox<DataTable.DataColumn> columnCombo = new BalfComboBox<>();
        // A null column list leaves the column combo empty, and then a COLUMN_CHANGED choice can
        // never be confirmed.
        if (columns != null) {
            for (DataTable.DataColumn c : columns) {
                // LINK columns are never offered; the column whose id equals currentColumnId is
                // preselected, and if none matches (or the id is null) the combo's own default
                // selection stands.
                if (c.getType() != DataTable.ColumnType.LINK) {
                    columnCombo.addItem(c);
                    if (c.getId().equals(currentColumnId)) {
                        columnCombo.setSelectedItem(c);
                    }
                }
            }
        }
        // Hidden at first; updateSelectors shows it only for COLUMN_CHANGED.
        columnCombo.setVisible(false);

        JCheckBox allTablesCheckBox = new JCheckBox("Available on all tables");
        allTablesCheckBox.setOpaque(false);
        allTablesCheckBox.setSelected(currentAllTables);
        // Switches the checkbox text between white and black as dark mode is toggled, so it stays
        // readable on either background.
        BalfLafManager.getInstance().addDarkModeListener(darkEnabled -> {
            if (darkEnabled) {
                allTablesCheckBox.setForeground(Color.white);
            } else {
                allTablesCheckBox.setForeground(Color.black);
            }
        });

        BalfLabel iconLabel = new BalfLabel("Toolbar emoji:", Color.BLACK);
        List<String> iconChoices = new ArrayList<>(Arrays.asList(BUTTON_ICONS));
        String initialIcon = BUTTON_ICONS[0];
        // A non-blank current icon is trimmed and preselected; if it is not one of the built-in
        // choices it is added as an extra last cell, e.g. 27 built-ins plus one gives 28 cells.
        if (currentButtonIcon != null && !currentButtonIcon.trim().isEmpty()) {
            String existingIcon = currentButtonIcon.trim();
            if (!iconChoices.contains(existingIcon)) {
                iconChoices.add(existingIcon);
            }
            initialIcon = existingIcon;
        }
        // One-element array so the button lambdas can change the chosen emoji, which a plain local
        // would not allow.
        final String[] selectedEmoji = {initialIcon};
        // Zero rows with seven columns lets the grid add rows as needed: 27 icons fill four rows,
        // the last holding six.
        JPanel emojiGrid = new JPanel(new GridLayout(0, 7, 6, 6));
        emojiGrid.setOpaque(false);
        emojiGrid.setPreferredSize(new Dimension(390, 386));
        emojiGrid.setMinimumSize(new Dimension(320, 360));
        // LinkedHashMap keeps the buttons in insertion order and maps each to its icon string for
        // the highlight pass.
        Map<BalfButton, String> emojiButtons = new LinkedHashMap<>();
        // Both backgrounds are read once here, so a later dark-mode change does not recolour the
        // grid cells.
        Color normalEmojiBackground = BalfLafManager.getInstance().isDarkModeEnabled()
                ? BalfLafManager.getInstance().getDarkColorInputBackground()
                : new Color(245, 246, 248);
        Color selectedEmojiBackground = BalfLafManager.getInstance().getHighlightColor();
        // Marks only the button whose icon equals the current selection and resets all others, so
        // exactly one cell is highlighted at a time.
        Runnable updateEmojiSelection = () -> {
            for (Map.Entry<BalfButton, String> entry : emojiButtons.entrySet()) {
                boolean selected = entry.getValue().equals(selectedEmoji[0]);
                entry.getKey().setBackground(selected ? selectedEmojiBackground : normalEmojiBackground);
                entry.getKey().repaint();
            }
        };
        for (String icon : iconChoices) {
            BalfButton emojiButton = new BalfButton("", 8);
            emojiButton.disableDarkMode();
            emojiButton.setIcon(MacroEmojiIcons.get(icon, 26));
            emojiButton.setPreferredSize(new Dimension(44, 82));
            emojiButton.addActionListener(e -> {
                selectedEmoji[0] = icon;
                updateEmojiSelection.run();
            });
            emojiButtons.put(emojiButton, icon);
            emojiGrid.add(emojiButton);
        }
        // Applies the initial highlight before the user clicks anything.
        updateEmojiSelection.run();
        final JPanel emojiRow = new JPanel(new BorderLayout(0, 6));
        emojiRow.setOpaque(false);
        emojiRow.add(iconLabel, BorderLayout.NORTH);
        emojiRow.add(emojiGrid, BorderLayout.CENTER);

        BalfLabel buttonColorLabel = new BalfLabel("Button colour:", Color.BLACK);
        BalfComboBox<ColorChoice> buttonColorCombo = new BalfComboBox<>();
        ColorChoice[] colorChoices = new ColorChoice[]{
                new ColorChoice("eTraxion blue", "#284B63"),
                new ColorChoice("Pink", "#FF0054"),
                new ColorChoice("Red", "#C62828"),
                new ColorChoice("Orange", "#EF6C00"),
                new ColorChoice("Amber", "#F9A825"),
                new ColorChoice("Green", "#2E7D32"),
                new ColorChoice("Teal", "#00796B"),
                new ColorChoice("Blue", "#1565C0"),
                new ColorChoice("Indigo", "#3949AB"),
                new ColorChoice("Purple", "#7B1FA2"),
                new ColorChoice("Grey", "#546E7A")
        };
        // Matches the caller's colour to a choice by hex value, ignoring case; a null or unknown
        // colour matches nothing and the combo's default selection stands.
        for (ColorChoice choice : colorChoices) {
            buttonColorCombo.addItem(choice);
            if (choice.value.equalsIgnoreCase(currentButtonColor)) {
                buttonColorCombo.setSelectedItem(choice);
            }
        }
        final JPanel colorRow = new JPanel(new BorderLayout(8, 0));
        colorRow.setOpaque(false);
        colorRow.add(buttonColorLabel, BorderLayout.WEST);
        colorRow.add(buttonColorCombo, BorderLayout.CENTER);

        // TABLE_CHANGED leaves only the type combo visible. The revalidate lets the layout reclaim
        // or restore space for rows that were hidden or shown.
        Runnable updateSelectors = () -> {
            MacroType selectedType = (MacroType) typeCombo.getSelectedItem();
            columnCombo.setVisible(selectedType == MacroType.COLUMN_CHANGED);
            emojiRow.setVisible(selectedType == MacroType.BUTTON);
            colorRow.setVisible(selectedType == MacroType.BUTTON);
            allTablesCheckBox.setVisible(selectedType == MacroType.BUTTON);
            content.revalidate();
            content.repaint();
        };

        typeCombo.addActionListener(e -> updateSelectors.run());

        // Five stacked rows share one column; only the emoji row gets vertical weight, so it takes
        // any spare height.
        BalfPanel comboPanel = new BalfPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.weightx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(0, 0, 8, 0);
        constraints.gridy = 0;
        comboPanel.add(typeCombo, constraints);
        constraints.gridy = 1;
        comboPanel.add(columnCombo, constraints);
        constraints.gridy = 2;
        constraints.weighty = 0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        comboPanel.add(allTablesCheckBox, constraints);
        constraints.gridy = 3;
        constraints.weighty = 1;
        constraints.fill = GridBagConstraints.BOTH;
        comboPanel.add(emojiRow, constraints);
        constraints.gridy = 4;
        constraints.weighty = 0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        // The last row drops the bottom gap that the earlier rows use.
        constraints.insets = new Insets(0, 0, 0, 0);
        comboPanel.add(colorRow, constraints);
        content.add(comboPanel, BorderLayout.CENTER);
        // Run after every row has been added so the first view matches the preselected type.
        updateSelectors.run();

        BalfPanel buttonRow = new BalfPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        BalfButton cancel = new BalfButton("Cancel", 10);
        cancel.addActionListener(e -> dispose());
        BalfButton ok = new BalfButton("OK", 10);
        // For COLUMN_CHANGED with no column selected, the handler returns without closing, so the
        // dialog stays open for another choice.
        ok.addActionListener(e -> {
            selectedType = (MacroType) typeCombo.getSelectedItem();
            DataTable.DataColumn selectedColumn = (DataTable.DataColumn) columnCombo.getSelectedItem();
            if (selectedType == MacroType.COLUMN_CHANGED && selectedColumn == null) {
                return;
            }

            selectedColumnId = selectedColumn == null ? null : selectedColumn.getId();
            selectedButtonIcon = selectedType == MacroType.BUTTON ? selectedEmoji[0] : null;
            ColorChoice selectedColor = (ColorChoice) buttonColorCombo.getSelectedItem();
            selectedButtonColor = selectedType == MacroType.BUTTON && selectedColor != null ? selectedColor.value : null;
            selectedAllTables = selectedType == MacroType.BUTTON && allTablesCheckBox.isSelected();
            confirmed = true;
            dispose();
        });
        buttonRow.add(cancel);
        buttonRow.add(ok);
        content.add(buttonRow, BorderLayout.SOUTH);

        setContentPane(content);
        // Fixed size rather than pack, sized to fit the emoji grid's preferred size plus the other
        // rows.
        setSize(470, 430);
        setLocationRelativeTo(owner);
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public MacroType getSelectedType() {
        return selectedType;
    }

    public String getSelectedColumnId() {
        return selectedColumnId;
    }

    public String getSelectedButtonIcon() {
        return selectedButtonIcon;
    }

    public boolean isSelectedAllTables() {
        return selectedAllTables;
    }
    public String getSelectedButtonColor() {
        return selectedButtonColor;
    }

    /**
     * Pairs a display name with a hex colour string; the combo shows the name and OK stores the
     * hex value.
     */
    private static final class ColorChoice {
        private final String label;
        private final String value;

        private ColorChoice(String label, String value) {
            this.label = label;
            this.value = value;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
