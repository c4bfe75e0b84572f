/*
 * Collects a .docx template path, an output folder, a per-report folder option, a file name prefix
 * and the columns used to name the files. Generate checks that the template and folder are filled
 * in and turns the chosen list positions into model column indices. It then calls
 * ReportGenerator.generateIndividualReports. The dialog closes only when that call succeeds; an
 * IOException is shown and the dialog stays open.
 */
package solnotra.etraxion.reporting;

import solnotra.ui.BalfLafManager;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfLabel;
import solnotra.ui.components.BalfList;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.components.BalfScrollbarPane;
import solnotra.ui.components.BalfTextField;
import solnotra.ui.dialogs.BalfDialog;
import solnotra.ui.dialogs.BalfFileChooser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.ListSelectionModel;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Modal dialog that fills a .docx template once per non-blank row, through
 * ReportGenerator.generateIndividualReports.
 */
public class MailMergeDialog extends BalfDialog {
  private final JFrame owner;
  private final DataTable table;
  /**
   * The template and folder paths are plain text fields, so they can also be typed in directly
   * instead of browsed for.
   */
  private final BalfTextField template = new BalfTextField(24, Color.BLACK);
  private final BalfTextField folder = new BalfTextField(24, Color.BLACK);
  private final JCheckBox individualFolders = new JCheckBox("Put each report in its own folder");
  private final BalfTextField prefix = new BalfTextField(24, Color.BLACK);
  /**
   * Lists the view column names, so position i here is view column i.
   */
  private final BalfList<String> nameColumns;

  public MailMergeDialog(JFrame owner, DataTable table) {
    super(owner, "Mail Merge Reports", true);
    this.owner = owner;
    this.table = table;
    setTitleBarColours(new Color(40, 75, 99), Color.WHITE);

    String[] columns = new String[table.getColumnCount()];
    for (int i = 0; i < columns.length; i++) {
      columns[i] = table.getColumnName(i);
    }
    nameColumns = new BalfList<>(columns);
    // More than one column can be chosen to build the file names.
    nameColumns.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    prefix.setText("report");
    individualFolders.setOpaque(false);
    individualFolders.setForeground(foreground());

    BalfButton browseTemplate = new BalfButton("Browse", 0);
    browseTemplate.addActionListener(event -> {
      // A null result means the chooser was cancelled, and the field keeps its old text.
      File file = BalfFileChooser.showOpenDialog(owner, "Choose Word Template", new FileNameExtensionFilter("Microsoft Word files (*.docx)", "docx"), new Color(40, 75, 99), Color.WHITE, "eTraxion", null);
      if (file != null) {
        template.setText(file.getAbsolutePath());
      }
    });
    BalfButton browseFolder = new BalfButton("Browse", 0);
    browseFolder.addActionListener(event -> {
      File file = BalfFileChooser.showFolderDialog(owner, "Choose Output Folder", new Color(40, 75, 99), Color.WHITE, "eTraxion", null);
      if (file != null) {
        folder.setText(file.getAbsolutePath());
      }
    });
    BalfScrollbarPane columnScroll = new BalfScrollbarPane(nameColumns);
    columnScroll.setFocusBorderEnabled(false);

    BalfPanel form = new BalfPanel(new GridBagLayout());
    form.setBorder(BorderFactory.createEmptyBorder(14, 16, 8, 16));
    // Each call adds one grid row: label in column 0, field in column 1, and an optional Browse
    // button in column 2.
    addRow(form, 0, "Template (.docx):", template, browseTemplate);
    addRow(form, 1, "Output folder:", folder, browseFolder);
    // The empty label keeps the check box in the field column, lined up with the other fields.
    addRow(form, 2, "", individualFolders, null);
    addRow(form, 3, "File name prefix:", prefix, null);
    addRow(form, 4, "Name files by:", columnScroll, null);

    BalfButton generate = new BalfButton("Generate", 0);
    BalfButton cancel = new BalfButton("Cancel", 0);
    generate.addActionListener(event -> generate());
    cancel.addActionListener(event -> dispose());
    BalfPanel buttons = new BalfPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
    buttons.setBorder(BorderFactory.createEmptyBorder(0, 16, 14, 16));
    buttons.add(cancel);
    buttons.add(generate);

    BalfPanel content = new BalfPanel(new BorderLayout());
    content.add(form, BorderLayout.CENTER);
    content.add(buttons, BorderLayout.SOUTH);
    setContentPane(content);
    setSubmitButton(generate);
  }

  private void generate() {
    // Trimmed text is checked, so a path of only spaces counts as missing. The dialog stays open
    // for correction.
    if (template.getText().trim().isEmpty() || folder.getText().trim().isEmpty()) {
      BalfLafManager.showAlert(owner, "Choose a template and an output folder.", "Mail Merge");
      return;
    }
    // List positions are view column indices; generateIndividualReports takes model indices.
    ArrayList<Integer> names = new ArrayList<>();
    for (int index : nameColumns.getSelectedIndices()) {
      // Example: if the user dragged model column 3 to the front, choosing the first list entry
      // passes 3.
      names.add(table.convertColumnIndexToModel(index));
    }
    try {
      // If no naming column is chosen, an empty list is passed.
      ReportGenerator.generateIndividualReports(template.getText().trim(), folder.getText().trim(), table, table.getColumnData(),
          individualFolders.isSelected(), prefix.getText().trim(), names);
      BalfLafManager.showAlert(owner, "The reports were created in " + folder.getText().trim(), "Mail Merge");
      // The dialog closes only after success; on an IOException it stays open, so the user can
      // change the paths and try again.
      dispose();
    } catch (IOException exception) {
      BalfLafManager.showAlert(owner, "The reports could not be created: " + exception.getMessage(), "Mail Merge");
    }
  }

  private void addRow(BalfPanel form, int row, String label, JComponent field, JComponent button) {
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = row;
    constraints.insets = new Insets(5, 0, 5, 10);
    constraints.anchor = GridBagConstraints.NORTHWEST;
    form.add(new BalfLabel(label, foreground()), constraints);
    constraints.gridx = 1;
    constraints.weightx = 1;
    // The column list takes the spare height.
    constraints.weighty = field instanceof BalfScrollbarPane ? 1 : 0;
    // The field fills its cell both ways. weightx 1 gives it the spare width.
    constraints.fill = GridBagConstraints.BOTH;
    form.add(field, constraints);
    if (button != null) {
      constraints.gridx = 2;
      // The same constraints object is reused, so the button keeps fill and weighty but takes no
      // spare width and has no right inset.
      constraints.weightx = 0;
      constraints.insets = new Insets(5, 0, 5, 0);
      form.add(button, constraints);
    }
  }

  /**
   * Uses the dark-mode foreground when dark mode is on, otherwise near-black, as the other dialogs
   * do.
   */
  private Color foreground() {
    return BalfLafManager.getInstance().isDarkModeEnabled() ? BalfLafManager.getInstance().getDarkColorForeground() : new Color(30, 30, 30);
  }
}
