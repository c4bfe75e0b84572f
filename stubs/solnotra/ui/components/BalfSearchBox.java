// Replacement of the missing solnotra.ui library: search box of a title bar or menu bar.
package solnotra.ui.components;

import java.awt.Color;
import java.awt.Dimension;

public class BalfSearchBox extends BalfTextField {
  BalfSearchBox() {
    super(15, Color.BLACK);
    // Sized at once, so callers can read the height before the first layout.
    setSize(getPreferredSize());
  }

  @Override
  public Dimension getMaximumSize() {
    return getPreferredSize();
  }
}
