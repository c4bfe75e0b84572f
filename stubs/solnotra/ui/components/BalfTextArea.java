// Replacement of the missing solnotra.ui library: text area.
package solnotra.ui.components;

import javax.swing.JTextArea;
import java.awt.Color;

public class BalfTextArea extends JTextArea {
  public BalfTextArea(String text, Color foreground) {
    super(text);
    setForeground(foreground);
  }

  public BalfTextArea(int rows, int columns, Color foreground) {
    super(rows, columns);
    setForeground(foreground);
  }
}
