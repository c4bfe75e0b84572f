// Replacement of the missing solnotra.ui library: editor of a properties file.
package solnotra.ui.dialogs;

import solnotra.ui.BalfLafManager;
import solnotra.ui.components.BalfButton;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;
import java.util.TreeSet;

/** Lists the given properties; Save writes the rows with a non-blank name to the file. */
public class BalfPropertiesManager extends BalfDialog {
  public BalfPropertiesManager(JFrame owner, Properties properties, File file, Color background, Color foreground) {
    super(owner, "Properties - " + file.getName(), true);
    setTitleBarColours(background, foreground);
    DefaultTableModel model = new DefaultTableModel(new Object[] {"Property", "Value"}, 0);
    for (String key : new TreeSet<>(properties.stringPropertyNames())) model.addRow(new Object[] {key, properties.getProperty(key)});
    JTable table = new JTable(model);
    BalfButton add = new BalfButton("Add", 0);
    BalfButton remove = new BalfButton("Remove", 0);
    BalfButton save = new BalfButton("Save", 0);
    BalfButton cancel = new BalfButton("Cancel", 0);
    add.addActionListener(e -> model.addRow(new Object[] {"", ""}));
    remove.addActionListener(e -> {
      if (table.isEditing()) table.getCellEditor().cancelCellEditing();
      if (table.getSelectedRow() >= 0) model.removeRow(table.getSelectedRow());
    });
    save.addActionListener(e -> {
      if (table.isEditing()) table.getCellEditor().stopCellEditing();
      Properties edited = new Properties();
      for (int row = 0; row < model.getRowCount(); row++) {
        String key = String.valueOf(model.getValueAt(row, 0)).trim();
        if (!key.isEmpty()) edited.setProperty(key, String.valueOf(model.getValueAt(row, 1)));
      }
      try (OutputStream output = new FileOutputStream(file)) {
        edited.store(output, null);
        dispose();
      } catch (IOException ex) {
        BalfLafManager.showAlert(this, ex.getMessage(), "Could not save");
      }
    });
    cancel.addActionListener(e -> dispose());
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(add);
    buttons.add(remove);
    buttons.add(cancel);
    buttons.add(save);
    JPanel panel = new JPanel(new BorderLayout(8, 8));
    panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    panel.add(new JScrollPane(table), BorderLayout.CENTER);
    panel.add(buttons, BorderLayout.SOUTH);
    setContentPane(panel);
  }
}
