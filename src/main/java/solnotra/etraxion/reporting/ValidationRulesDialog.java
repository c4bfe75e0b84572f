/*
 * Modal dialog that edits the input limits of one data column. The constructor copies the column's
 * current ValidationRules into checkboxes and text fields, builds a two-column form, and wires the
 * Save, Clear Limits and Cancel buttons. The Input type combo switches between text mode (length
 * limits and a pattern) and numeric mode (value limits, whole numbers and a percentage total) by
 * hiding the other mode's rows. Save parses and checks the visible fields and writes a fresh rules
 * object to the column as JSON. Clear Limits writes an empty string, and Cancel closes without
 * writing.
 */
package solnotra.etraxion.reporting;

import solnotra.ui.BalfLafManager;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfComboBox;
import solnotra.ui.components.BalfLabel;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.components.BalfTextField;
import solnotra.ui.dialogs.BalfDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class ValidationRulesDialog extends BalfDialog {
  /**
   * The combo box is filled with these constants, and they are compared by equals to decide
   * numeric mode, so both places must use the same strings.
   */
  private static final String TEXT = "Text";
  private static final String NUMBER = "Number";

  private final DataTable.DataColumn column;
  private final JCheckBox required = checkBox("A value is required");
  private final BalfComboBox<String> inputType = new BalfComboBox<>(new String[]{TEXT, NUMBER});
  private final JCheckBox wholeNumber = checkBox("Only allow whole numbers");
  private final JCheckBox showPercentage = checkBox("Show numbers as percentages of:");
  private final BalfTextField minimumLength = field();
  private final BalfTextField maximumLength = field();
  private final BalfTextField minimumValue = field();
  private final BalfTextField maximumValue = field();
  private final BalfTextField percentageOf = field();
  private final BalfTextField pattern = field();
  /**
   * These labels are assigned in the constructor by addRow and stay null until then, so
   * refreshInputMode can run only after the form is built.
   */
  private BalfLabel minimumLengthLabel;
  private BalfLabel maximumLengthLabel;
  private BalfLabel minimumValueLabel;
  private BalfLabel maximumValueLabel;
  private BalfLabel patternLabel;
  private BalfLabel percentageTotalLabel;
  private BalfLabel patternHint;

  public ValidationRulesDialog(JFrame owner, String columnName, DataTable.DataColumn column) {
    super(owner, "Input Limits for " + columnName, true);
    this.column = column;
    setTitleBarColours(new Color(40, 75, 99), Color.WHITE);

    required.setForeground(foreground());
    wholeNumber.setForeground(foreground());
    showPercentage.setForeground(foreground());

    // Fields are filled before any listener is attached, so setSelectedItem on the combo cannot
    // trigger refreshInputMode while the labels are still null.
    DataTable.ValidationRules rules = column.getValidation();
    required.setSelected(rules.required);
    inputType.setSelectedItem(rules.numeric ? NUMBER : TEXT);
    wholeNumber.setSelected(rules.wholeNumber);
    minimumLength.setText(text(rules.minimumLength));
    maximumLength.setText(text(rules.maximumLength));
    minimumValue.setText(text(rules.minimumValue));
    maximumValue.setText(text(rules.maximumValue));
    percentageOf.setText(text(rules.percentageOf));
    // There is no separate flag for the percentage checkbox: it is ticked exactly when a
    // percentage total is already stored.
    showPercentage.setSelected(rules.percentageOf != null);
    pattern.setText(rules.pattern == null ? "" : rules.pattern);

    BalfPanel form = new BalfPanel(new GridBagLayout());
    form.setBorder(BorderFactory.createEmptyBorder(16, 20, 10, 20));
    addWide(form, required, 0);
    addRow(form, "Input type:", inputType, 1);
    addWide(form, wholeNumber, 2);
    minimumLengthLabel = addRow(form, "Minimum text length:", minimumLength, 3);
    maximumLengthLabel = addRow(form, "Maximum text length:", maximumLength, 4);
    minimumValueLabel = addRow(form, "Minimum numeric value:", minimumValue, 5);
    maximumValueLabel = addRow(form, "Maximum numeric value:", maximumValue, 6);
    addWide(form, showPercentage, 7);
    percentageTotalLabel = addRow(form, "Percentage total:", percentageOf, 8);
    patternLabel = addRow(form, "Required pattern:", pattern, 9);
    patternHint = new BalfLabel("Pattern is optional and uses a regular expression, for example [A-Z0-9]+.", foreground());
    patternHint.setFont(patternHint.getFont().deriveFont(Font.PLAIN, 12f));
    addWide(form, patternHint, 10);

    inputType.addActionListener(event -> refreshInputMode());
    showPercentage.addActionListener(event -> percentageOf.setEnabled(showPercentage.isSelected()));

    BalfButton save = new BalfButton("Save", 0);
    BalfButton clear = new BalfButton("Clear Limits", 0);
    BalfButton cancel = new BalfButton("Cancel", 0);
    setSubmitButton(save);
    save.addActionListener(event -> save());
    clear.addActionListener(event -> {
      // Clear Limits writes an empty string straight away, so nothing typed in the fields is
      // parsed or checked.
      column.setValidationRules("");
      dispose();
    });
    cancel.addActionListener(event -> dispose());

    BalfPanel buttons = new BalfPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
    buttons.setBorder(BorderFactory.createEmptyBorder(0, 20, 16, 20));
    buttons.add(clear);
    buttons.add(cancel);
    buttons.add(save);

    BalfPanel content = new BalfPanel(new BorderLayout());
    content.add(form, BorderLayout.CENTER);
    content.add(buttons, BorderLayout.SOUTH);
    setContentPane(content);
    // Visibility is set before pack, so the packed size covers only the rows of the active mode.
    refreshInputMode();
    pack();
    // Keeps the packed size when it is larger, but never goes below 570 by 440.
    setSize(Math.max(570, getWidth()), Math.max(440, getHeight()));
    setLocationRelativeTo(owner);
  }

  /**
   * Hidden fields keep their text, so switching modes back and forth loses nothing, and save
   * ignores whichever mode is hidden. The closing pack resizes the dialog to the visible rows,
   * which can make it smaller than the constructor's minimum.
   */
  private void refreshInputMode() {
    boolean numeric = NUMBER.equals(inputType.getSelectedItem());
    wholeNumber.setVisible(numeric);
    minimumValueLabel.setVisible(numeric);
    minimumValue.setVisible(numeric);
    maximumValueLabel.setVisible(numeric);
    maximumValue.setVisible(numeric);
    showPercentage.setVisible(numeric);
    percentageTotalLabel.setVisible(numeric);
    percentageOf.setVisible(numeric);
    // The percentage field is editable only when numeric mode is on and the box is ticked.
    // Otherwise the checkbox listener toggles it.
    percentageOf.setEnabled(numeric && showPercentage.isSelected());

    minimumLengthLabel.setVisible(!numeric);
    minimumLength.setVisible(!numeric);
    maximumLengthLabel.setVisible(!numeric);
    maximumLength.setVisible(!numeric);
    patternLabel.setVisible(!numeric);
    pattern.setVisible(!numeric);
    patternHint.setVisible(!numeric);
    getContentPane().revalidate();
    getContentPane().repaint();
    pack();
  }

  /**
   * Builds a new rules object, so limits belonging to the hidden mode are stored as null rather
   * than as stale text. Any error shows an alert and leaves the dialog open for correction.
   */
  private void save() {
    try {
      boolean numeric = NUMBER.equals(inputType.getSelectedItem());
      DataTable.ValidationRules rules = new DataTable.ValidationRules();
      rules.required = required.isSelected();
      rules.numeric = numeric;
      rules.wholeNumber = numeric && wholeNumber.isSelected();
      rules.minimumLength = numeric ? null : integer(minimumLength, "Minimum text length");
      rules.maximumLength = numeric ? null : integer(maximumLength, "Maximum text length");
      rules.minimumValue = numeric ? decimal(minimumValue, "Minimum numeric value") : null;
      rules.maximumValue = numeric ? decimal(maximumValue, "Maximum numeric value") : null;
      rules.percentageOf = numeric && showPercentage.isSelected() ? decimal(percentageOf, "Percentage total") : null;
      // In numeric mode the pattern is an empty string rather than null, so the isEmpty check
      // below cannot fail on null.
      rules.pattern = numeric ? "" : pattern.getText().trim();

      // Only text lengths must be non-negative. Numeric limits such as -40 are allowed.
      if ((rules.minimumLength != null && rules.minimumLength < 0) || (rules.maximumLength != null && rules.maximumLength < 0)) {
        throw new IllegalArgumentException("Text lengths cannot be negative.");
      }
      // Example: a minimum of 5 and a maximum of 3 stops here with an alert. Equal values such as
      // 3 and 3 pass.
      if (rules.minimumLength != null && rules.maximumLength != null && rules.minimumLength > rules.maximumLength) {
        throw new IllegalArgumentException("Minimum text length cannot exceed maximum text length.");
      }
      if (rules.minimumValue != null && rules.maximumValue != null && rules.minimumValue > rules.maximumValue) {
        throw new IllegalArgumentException("Minimum numeric value cannot exceed maximum numeric value.");
      }
      // A total of "0" or "-100" is rejected. A blank field leaves percentageOf null and skips
      // this check.
      if (rules.percentageOf != null && rules.percentageOf <= 0) {
        throw new IllegalArgumentException("Percentage total must be greater than zero.");
      }
      if (!rules.pattern.isEmpty()) {
        // The compiled pattern is discarded: the call only checks the syntax, and a bad pattern
        // reaches the PatternSyntaxException catch.
        Pattern.compile(rules.pattern);
      }

      // The column is written only after every check has passed.
      column.setValidationRules(rules.toJson());
      dispose();
    } catch (NumberFormatException exception) {
      BalfLafManager.showAlert((JFrame) getOwner(), exception.getMessage(), "Invalid Limit");
    } catch (PatternSyntaxException exception) {
      BalfLafManager.showAlert((JFrame) getOwner(), "The required pattern is not valid.", "Invalid Pattern");
    } catch (IllegalArgumentException exception) {
      BalfLafManager.showAlert((JFrame) getOwner(), exception.getMessage(), "Invalid Limit");
    }
  }

  /**
   * Puts the label in column 0 with weight 0 and the field in column 1 with weight 1, so only the
   * field grows when the dialog widens. The label is returned so that refreshInputMode can hide it
   * together with its field.
   */
  private BalfLabel addRow(JPanel panel, String labelText, JComponent component, int row) {
    BalfLabel labelComponent = new BalfLabel(labelText, foreground());
    GridBagConstraints label = constraints(0, row);
    label.weightx = 0;
    label.insets = new Insets(6, 0, 6, 18);
    panel.add(labelComponent, label);

    GridBagConstraints field = constraints(1, row);
    field.weightx = 1;
    field.fill = GridBagConstraints.HORIZONTAL;
    field.insets = new Insets(6, 0, 6, 0);
    panel.add(component, field);
    return labelComponent;
  }

  /**
   * Spans both grid columns, for checkboxes and the hint that have no separate label.
   */
  private void addWide(JPanel panel, JComponent component, int row) {
    GridBagConstraints constraints = constraints(0, row);
    constraints.gridwidth = 2;
    constraints.weightx = 1;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.insets = new Insets(5, 0, 5, 0);
    panel.add(component, constraints);
  }

  private GridBagConstraints constraints(int column, int row) {
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = column;
    constraints.gridy = row;
    // WEST keeps labels and checkboxes left-aligned instead of centred in their cells.
    constraints.anchor = GridBagConstraints.WEST;
    return constraints;
  }

  private static BalfTextField field() {
    return new BalfTextField(18, Color.BLACK);
  }

  private static JCheckBox checkBox(String text) {
    JCheckBox box = new JCheckBox(text);
    box.setOpaque(false);
    return box;
  }

  /**
   * Uses the look-and-feel manager's dark foreground in dark mode, and near-black otherwise.
   */
  private Color foreground() {
    return BalfLafManager.getInstance().isDarkModeEnabled() ? BalfLafManager.getInstance().getDarkColorForeground() : new Color(30, 30, 30);
  }

  /**
   * A blank field returns null, meaning no limit. Input such as "12.5" is rethrown with a message
   * naming the field, for example "Minimum text length must be a whole number.", which save shows
   * as it stands.
   */
  private Integer integer(BalfTextField field, String name) {
    String value = field.getText().trim();
    if (value.isEmpty()) {
      return null;
    }
    try {
      return Integer.valueOf(value);
    } catch (NumberFormatException exception) {
      throw new NumberFormatException(name + " must be a whole number.");
    }
  }

  /**
   * Double.valueOf accepts forms such as "1e3", which gives 1000.0. A blank field gives null,
   * meaning no limit.
   */
  private Double decimal(BalfTextField field, String name) {
    String value = field.getText().trim();
    if (value.isEmpty()) {
      return null;
    }
    try {
      return Double.valueOf(value);
    } catch (NumberFormatException exception) {
      throw new NumberFormatException(name + " must be numeric.");
    }
  }

  /**
   * Null becomes an empty field. A stored Double such as 5 is shown as "5.0".
   */
  private static String text(Object value) {
    return value == null ? "" : value.toString();
  }
}
