/*
 * Builds a modal check-box list of the table's view column names, ticked at the start from
 * selectAll or a preselected index list. OK sets a confirmed flag before closing, and Cancel only
 * closes. The caller reads the ticked columns once the modal setVisible call has returned. The
 * result maps each ticked view index to its name, or is null.
 */
package solnotra.etraxion.reporting;

import solnotra.ui.BalfLafManager;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfLabel;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.components.BalfScrollbarPane;
import solnotra.ui.dialogs.BalfDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JFrame;

/**
 * Modal dialog listing the table's view columns as check boxes. The ticked columns are read with
 * getSelectedColumns after setVisible returns.
 */
public class ColumnSelectionDialog extends BalfDialog {
  /**
   * The check boxes are added in column order, so a box's list position equals its view column
   * index, and getSelectedColumns relies on this.
   */
  private final ArrayList<JCheckBox> boxes = new ArrayList<>();
  /**
   * This flag is set only by the OK button, so closing the window or pressing Cancel leaves it
   * false.
   */
  private boolean confirmed = false;

  public ColumnSelectionDialog(String prompt, JFrame owner, DataTable table, boolean selectAll) {
    // With an empty preselection list, selectAll alone decides whether the boxes start ticked.
    this(prompt, owner, table, new ArrayList<>(), selectAll);
  }

  /**
   * Indices are view column indices. selectAll ticks every column at the start; otherwise only
   * the preselected ones are ticked.
   */
  public ColumnSelectionDialog(String prompt, JFrame owner, DataTable table, ArrayList<Integer> preselected, boolean selectAll) {
    super(owner, "Select Columns", true);
    setTitleBarColours(new Color(40, 75, 99), Color.WHITE);

    Color foreground = BalfLafManager.getInstance().isDarkModeEnabled() ? BalfLafManager.getInstance().getDarkColorForeground() : new Color(30, 30, 30);
    // Zero rows and one column means one row per check box, with 4 px between the rows.
    BalfPanel list = new BalfPanel(new GridLayout(0, 1, 0, 4));
    for (int i = 0; i < table.getColumnCount(); i++) {
      JCheckBox box = new JCheckBox(table.getColumnName(i));
      box.setOpaque(false);
      box.setForeground(foreground);
      box.setSelected(selectAll || preselected.contains(i));
      boxes.add(box);
      list.add(box);
    }
    BalfPanel listHolder = new BalfPanel(new BorderLayout());
    // Putting the list at NORTH keeps the boxes at their preferred height instead of stretching
    // them to fill a tall scroll area.
    listHolder.add(list, BorderLayout.NORTH);
    BalfScrollbarPane scroll = new BalfScrollbarPane(listHolder);
    scroll.setFocusBorderEnabled(false);

    BalfButton ok = new BalfButton("OK", 0);
    BalfButton cancel = new BalfButton("Cancel", 0);
    // confirmed must be set before dispose, because dispose ends the modal wait and the caller may
    // read the selection straight away.
    ok.addActionListener(event -> {
      confirmed = true;
      dispose();
    });
    cancel.addActionListener(event -> dispose());
    BalfPanel buttons = new BalfPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
    buttons.add(cancel);
    buttons.add(ok);

    BalfPanel content = new BalfPanel(new BorderLayout(0, 10));
    content.setBorder(BorderFactory.createEmptyBorder(14, 16, 14, 16));
    content.add(new BalfLabel(prompt, foreground), BorderLayout.NORTH);
    content.add(scroll, BorderLayout.CENTER);
    content.add(buttons, BorderLayout.SOUTH);
    setContentPane(content);
    setSubmitButton(ok);
    setSize(420, 460);
    setLocationRelativeTo(owner);
  }

  /**
   * View column index to column name, in ascending index order. Null when the dialog was
   * cancelled or no column was ticked.
   */
  public Map<Integer, String> getSelectedColumns() {
    TreeMap<Integer, String> selected = new TreeMap<>();
    // confirmed is part of the loop condition, so a cancelled dialog adds nothing and returns
    // null. Example: ticking columns 0 and 2 after OK gives {0=name0, 2=name2}.
    for (int i = 0; confirmed && i < boxes.size(); i++) {
      if (boxes.get(i).isSelected()) {
        selected.put(i, boxes.get(i).getText());
      }
    }
    return selected.isEmpty() ? null : selected;
  }
}
