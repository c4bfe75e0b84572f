/*
 * Lists macros in a dialog, with one row per macro showing its icon, name, table and trigger, plus
 * Edit and Delete buttons. The dialog works on its own copy of the macro list. Deleting and
 * editing are handed to the caller's listeners, whose boolean results decide whether the rows are
 * rebuilt or the dialog closes. rebuildRows reconstructs every row from that copy, so it has to
 * run after each change to the list.
 */
package solnotra.etraxion.reporting;

import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfLabel;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.dialogs.BalfDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

final class MacroManagerDialog extends BalfDialog {
    /**
     * Called with the macro to delete; returning true means the deletion went ahead, so the row
     * should disappear.
     */
    interface DeleteListener {
        boolean delete(MacroDefinition macro);
    }

    /**
     * Returning true closes this dialog; false leaves it open with its rows unchanged.
     */
    interface EditListener {
        boolean edit(MacroDefinition macro);
    }

    private final BalfPanel macroRows = new BalfPanel();
    private final ArrayList<MacroDefinition> macros;
    private final Map<String, String> tableNames;
    private final DeleteListener deleteListener;
    private final EditListener editListener;

    MacroManagerDialog(JFrame owner, ArrayList<MacroDefinition> macros,
                       Map<String, String> tableNames, DeleteListener deleteListener,
                       EditListener editListener) {
        super(owner, "Manage Macros", true);
        // The list is copied so that removals after a delete change only this dialog's list, not
        // the caller's.
        this.macros = new ArrayList<>(macros);
        this.tableNames = tableNames;
        this.deleteListener = deleteListener;
        this.editListener = editListener;

        final BalfPanel content = new BalfPanel(new BorderLayout(0, 12));
        content.setBorder(BorderFactory.createEmptyBorder(18, 20, 16, 20));
        content.add(new BalfLabel("Manage table-specific and all-tables macros.", Color.BLACK),
                BorderLayout.NORTH);

        macroRows.setLayout(new BoxLayout(macroRows, BoxLayout.Y_AXIS));
        macroRows.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        final JScrollPane scrollPane = new JScrollPane(macroRows);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        content.add(scrollPane, BorderLayout.CENTER);

        final BalfPanel buttons = new BalfPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        final BalfButton close = new BalfButton("Close", 10);
        close.addActionListener(event -> dispose());
        buttons.add(close);
        content.add(buttons, BorderLayout.SOUTH);

        setContentPane(content);
        setMinimumSize(new Dimension(500, 340));
        // Rows are built once here; later rebuilds happen only after a confirmed delete.
        rebuildRows();
    }

    /**
     * Any trigger other than the two change triggers, including BUTTON and null, is labelled as a
     * toolbar button.
     */
    private static String triggerLabel(MacroDefinition.Trigger trigger) {
        if (trigger == MacroDefinition.Trigger.COLUMN_CHANGED) return "When a column changes";
        if (trigger == MacroDefinition.Trigger.TABLE_CHANGED) return "When the table changes";
        return "Toolbar button";
    }

    private void rebuildRows() {
        macroRows.removeAll();
        // With no macros, a single explanatory label takes the place of the rows.
        if (macros.isEmpty()) {
            final BalfLabel empty = new BalfLabel("There are no macros in this database.",
                    Color.BLACK);
            empty.setBorder(BorderFactory.createEmptyBorder(24, 8, 24, 8));
            empty.setAlignmentX(JComponent.LEFT_ALIGNMENT);
            macroRows.add(empty);
        } else {
            // Iterates over a copy of the list, and each row is followed by an 8-pixel gap.
            for (MacroDefinition macro : new ArrayList<>(macros)) {
                macroRows.add(createMacroRow(macro));
                macroRows.add(Box.createVerticalStrut(8));
            }
        }
        // revalidate and repaint are needed because components are swapped after the panel may
        // already be on screen.
        macroRows.revalidate();
        macroRows.repaint();
    }

    private JComponent createMacroRow(MacroDefinition macro) {
        final BalfPanel row = new BalfPanel(new BorderLayout(12, 0));
        row.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(120, 120, 120, 80)),
                BorderFactory.createEmptyBorder(10, 12, 10, 10)));
        // The unbounded width with a 68-pixel height cap stops BoxLayout from stretching rows
        // vertically to fill the scroll area.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 68));
        row.setAlignmentX(JComponent.LEFT_ALIGNMENT);

        final JLabel icon = new JLabel(MacroEmojiIcons.get(macro.buttonIcon, 30));
        icon.setPreferredSize(new Dimension(34, 34));
        row.add(icon, BorderLayout.WEST);

        final BalfPanel details = new BalfPanel();
        details.setLayout(new BoxLayout(details, BoxLayout.Y_AXIS));
        final BalfLabel name = new BalfLabel(macro.name, Color.BLACK);
        name.setFont(name.getFont().deriveFont(Font.BOLD));
        final BalfLabel table = new BalfLabel(
                "Table: " + tableNames.getOrDefault(macro.tableId, "Unknown table") +
                        "  •  " + triggerLabel(macro.trigger), Color.BLACK);
        table.setFont(table.getFont().deriveFont(Font.PLAIN, 12f));
        details.add(name);
        details.add(Box.createVerticalStrut(3));
        details.add(table);
        row.add(details, BorderLayout.CENTER);

        final BalfPanel actions = new BalfPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        final BalfButton edit = new BalfButton("Edit", 10);
        edit.setToolTipText("Open this macro in the macro editor");
        edit.addActionListener(event -> {
            if (editListener.edit(macro)) dispose();
        });
        actions.add(edit);
        final BalfButton delete = new BalfButton("Delete", 10);
        delete.disableDarkMode();
        delete.setBackground(new Color(190, 40, 40));
        delete.setForeground(Color.WHITE);
        delete.setToolTipText("Delete this macro");
        delete.addActionListener(event -> {
            // The row is removed only when the listener confirms; on false the list and the
            // display stay as they were.
            if (deleteListener.delete(macro)) {
                macros.remove(macro);
                rebuildRows();
            }
        });
        actions.add(delete);
        row.add(actions, BorderLayout.EAST);
        return row;
    }
}
