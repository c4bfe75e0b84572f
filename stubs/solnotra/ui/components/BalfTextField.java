// Replacement of the missing solnotra.ui library: text field with an optional placeholder.
package solnotra.ui.components;

import javax.swing.JTextField;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

public class BalfTextField extends JTextField {
  private String placeholder;

  public BalfTextField(int columns, Color foreground) {
    super(columns);
    setForeground(foreground);
  }

  public BalfTextField(Color foreground) {
    setForeground(foreground);
  }

  /** Drawn while the field is empty; never part of getText(). */
  public void setPlaceholder(String placeholder) {
    this.placeholder = placeholder;
    repaint();
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    if (placeholder != null && getText().isEmpty()) {
      Insets insets = getInsets();
      FontMetrics metrics = g.getFontMetrics(getFont());
      g.setColor(Color.GRAY);
      g.drawString(placeholder, insets.left + 2, insets.top + metrics.getAscent() + (getHeight() - insets.top - insets.bottom - metrics.getHeight()) / 2);
    }
  }
}
