// Replacement of the missing solnotra.ui library: label.
package solnotra.ui.components;

import javax.swing.JLabel;
import java.awt.Color;

public class BalfLabel extends JLabel {
  public BalfLabel(String text) {
    super(text);
  }

  public BalfLabel(String text, Color foreground) {
    super(text);
    setForeground(foreground);
  }
}
