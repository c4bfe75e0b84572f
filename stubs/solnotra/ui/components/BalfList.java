// Replacement of the missing solnotra.ui library: list.
package solnotra.ui.components;

import javax.swing.JList;
import javax.swing.ListModel;

public class BalfList<E> extends JList<E> {
  public BalfList(E[] items) {
    super(items);
  }

  public BalfList(ListModel<E> model) {
    super(model);
  }
}
