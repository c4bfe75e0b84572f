// Replacement of the missing solnotra.ui library: table.
package solnotra.ui.components;

import javax.swing.JTable;
import javax.swing.table.TableModel;

public class BalfTable extends JTable {
  public BalfTable(TableModel model) {
    super(model);
  }
}
