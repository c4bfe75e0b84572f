/*
 * Loads a column's format rules into an editable three-column table, with a theme drop-down, and
 * offers add and remove buttons. Saving first commits any cell being edited, then skips rows with
 * no rule text and parses each priority. A bad priority stops the save with an alert. Otherwise
 * the rules are encoded as a JSON array and handed to the column, and the dialog closes. Cancel
 * closes without changing the column.
 */
package solnotra.etraxion.reporting;

import solnotra.parsers.json.ZenithJSONParser;
import solnotra.ui.BalfLafManager;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfComboBox;
import solnotra.ui.components.BalfLabel;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.components.BalfScrollbarPane;
import solnotra.ui.components.BalfTable;
import solnotra.ui.dialogs.BalfDialog;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JFrame;
import javax.swing.table.DefaultTableModel;

/**
 * Edits one column's formatting rules: a rule such as "> 10 or = 5 and < 20", a colour theme and
 * a priority. Save writes them to the column as a JSON list of {"rule", "theme", "priority"}.
 */
public class FormatRuleEditor extends BalfDialog {
  /**
   * These are the only choices the Theme column's drop-down editor offers.
   */
  private static final String[] THEMES = {"information", "success", "focus", "warning", "concern", "neutral"};

  private final JFrame owner;
  private final DataTable.DataColumn column;
  /**
   * Priorities are kept as strings in the model and parsed only when saving.
   */
  private final DefaultTableModel model = new DefaultTableModel(new Object[]{"Rule", "Theme", "Priority"}, 0);
  private final BalfTable rules = new BalfTable(model);

  public FormatRuleEditor(JFrame owner, String columnName, DataTable.DataColumn column) {
    super(owner, "Formatting Rules for " + columnName, true);
    this.owner = owner;
    this.column = column;
    setTitleBarColours(new Color(40, 75, 99), Color.WHITE);

    // Edits change only this model; the column keeps its old rules until save succeeds.
    for (DataTable.FormatRule rule : column.getFormatRules()) {
      model.addRow(new Object[]{rule.rule, rule.theme, String.valueOf(rule.priority)});
    }
    // Column 1 is Theme, so its cells are edited through a combo box of THEMES.
    rules.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(new BalfComboBox<>(THEMES)));
    rules.setRowHeight(26);
    BalfScrollbarPane scroll = new BalfScrollbarPane(rules);
    scroll.setFocusBorderEnabled(false);

    Color foreground = BalfLafManager.getInstance().isDarkModeEnabled() ? BalfLafManager.getInstance().getDarkColorForeground() : new Color(30, 30, 30);
    BalfLabel hint = new BalfLabel("Example rule: > 10 or = 5 and < 20", foreground);

    BalfButton add = new BalfButton("Add Rule", 0);
    BalfButton remove = new BalfButton("Remove Rule", 0);
    BalfButton save = new BalfButton("Save", 0);
    BalfButton cancel = new BalfButton("Cancel", 0);
    // A new row starts with empty rule text, so save drops it unless text is typed in. Its theme
    // starts as "neutral" and its priority as "0".
    add.addActionListener(event -> model.addRow(new Object[]{"", "neutral", "0"}));
    remove.addActionListener(event -> {
      // Any open cell edit is discarded before the row is removed.
      if (rules.isEditing()) {
        rules.getCellEditor().cancelCellEditing();
      }
      // getSelectedRow is -1 when no row is selected, so the button then does nothing.
      if (rules.getSelectedRow() > -1) {
        model.removeRow(rules.getSelectedRow());
      }
    });
    save.addActionListener(event -> save());
    cancel.addActionListener(event -> dispose());
    BalfPanel buttons = new BalfPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
    buttons.add(add);
    buttons.add(remove);
    buttons.add(cancel);
    buttons.add(save);

    BalfPanel content = new BalfPanel(new BorderLayout(0, 10));
    content.setBorder(BorderFactory.createEmptyBorder(14, 16, 14, 16));
    content.add(hint, BorderLayout.NORTH);
    content.add(scroll, BorderLayout.CENTER);
    content.add(buttons, BorderLayout.SOUTH);
    setContentPane(content);
    setSubmitButton(save);
  }

  private void save() {
    // Stopping the edit writes the value in the open cell into the model, so the text typed last
    // is included in the save.
    if (rules.isEditing()) {
      rules.getCellEditor().stopCellEditing();
    }
    ArrayList<DataTable.FormatRule> list = new ArrayList<>();
    for (int row = 0; row < model.getRowCount(); row++) {
      String rule = String.valueOf(model.getValueAt(row, 0)).trim();
      // Rows with no rule text are dropped.
      if (rule.isEmpty()) {
        continue;
      }
      try {
        // The priority is trimmed before parsing, so " 5 " is accepted, but "5.5" or an empty cell
        // is not.
        list.add(new DataTable.FormatRule(rule, String.valueOf(model.getValueAt(row, 1)), Integer.parseInt(String.valueOf(model.getValueAt(row, 2)).trim())));
      } catch (NumberFormatException exception) {
        BalfLafManager.showAlert(owner, "The priority of \"" + rule + "\" must be a whole number.", "Invalid Priority");
        // Returning here leaves the dialog open and the column unchanged, even when earlier rows
        // were valid.
        return;
      }
    }
    ZenithJSONParser parser = new ZenithJSONParser();
    StringBuilder json = new StringBuilder("[");
    for (DataTable.FormatRule rule : list) {
      ZPEMap map = new ZPEMap();
      map.put(new ZPEString("rule"), new ZPEString(rule.rule));
      map.put(new ZPEString("theme"), new ZPEString(rule.theme));
      map.put(new ZPEString("priority"), new ZPENumber(rule.priority));
      // json.length() > 1 is true once anything follows "[", so commas go only between entries.
      // Two rules give "[{...},{...}]" and no rules give "[]".
      json.append(json.length() > 1 ? "," : "").append(parser.jsonEncode(map));
    }
    // The whole JSON replaces the column's previous rule set.
    column.setFormattingRules(json.append("]").toString());
    dispose();
  }
}
