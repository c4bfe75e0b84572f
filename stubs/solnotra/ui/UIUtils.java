// Replacement of the missing solnotra.ui library: small UI helpers.
package solnotra.ui;

import javax.swing.JFrame;
import javax.swing.JPanel;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

public class UIUtils {
  public static Color getAccentColour() {
    return BalfLafManager.getInstance().getHighlightColor();
  }

  /** A transparent panel painting a rounded rectangle in background, for a frame with a clear background. */
  public static JPanel roundFrame(JFrame frame, int radius, Color background) {
    JPanel panel = new JPanel() {
      @Override
      protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(background);
        g2.fillRoundRect(0, 0, getWidth(), getHeight(), radius, radius);
        g2.dispose();
      }
    };
    panel.setOpaque(false);
    return panel;
  }
}
