// Replacement of the missing solnotra.ui library: window footer with text on the left and status on the right.
package solnotra.ui.components;

import solnotra.ui.UITheme;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import java.awt.Color;
import java.awt.Dimension;

public class BalfFooter extends JPanel {
  private final JLabel text = new ChromeLabel(this);
  private final JLabel status = new ChromeLabel(this);

  /** The rounding is used as side padding, to keep text clear of rounded corners. */
  public BalfFooter(String html, Color background, Color foreground, int rounding, JFrame owner) {
    setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
    setBackground(background);
    setForeground(foreground);
    setBorder(BorderFactory.createEmptyBorder(3, rounding / 2, 3, rounding / 2));
    text.setText(html);
    add(Box.createRigidArea(new Dimension(0, 18)));
    add(text);
    add(Box.createHorizontalGlue());
    add(status);
  }

  public void setText(String html) {
    text.setText(html);
  }

  public void setStatusText(String statusText) {
    status.setText(statusText);
  }

  @Override
  public Color getBackground() {
    return UITheme.colour("background", super.getBackground());
  }

  @Override
  public Color getForeground() {
    return UITheme.colour("foreground", super.getForeground());
  }

  /** A label painted in the foreground of its chrome (title bar or footer). */
  static class ChromeLabel extends JLabel {
    private final JPanel chrome;

    ChromeLabel(JPanel chrome) {
      this.chrome = chrome;
    }

    @Override
    public Color getForeground() {
      return chrome == null ? super.getForeground() : chrome.getForeground();
    }
  }
}
