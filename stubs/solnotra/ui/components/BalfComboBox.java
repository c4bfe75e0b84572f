// Replacement of the missing solnotra.ui library: combo box.
package solnotra.ui.components;

import javax.swing.JComboBox;

public class BalfComboBox<E> extends JComboBox<E> {
  public BalfComboBox() {
  }

  public BalfComboBox(E[] items) {
    super(items);
  }
}
