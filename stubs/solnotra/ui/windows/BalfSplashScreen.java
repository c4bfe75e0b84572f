// Replacement of the missing solnotra.ui library: splash window shown for a given time.
package solnotra.ui.windows;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.lang.reflect.InvocationTargetException;

public class BalfSplashScreen extends JWindow {
  /** The window icon, if any, is used for the taskbar; the application name is not shown. */
  public BalfSplashScreen(String appName, String title, String copyright, String loadingText, ImageIcon logo, Color background, ImageIcon icon) {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    panel.setBackground(background);
    panel.setBorder(BorderFactory.createEmptyBorder(25, 40, 20, 40));
    panel.add(label(null, logo, 0f));
    panel.add(label(title, null, 26f));
    panel.add(label(loadingText, null, 13f));
    panel.add(label(copyright, null, 11f));
    setContentPane(panel);
    if (icon != null) setIconImage(icon.getImage());
    pack();
    setLocationRelativeTo(null);
  }

  private static JLabel label(String text, ImageIcon icon, float size) {
    JLabel label = new JLabel(text, icon, JLabel.CENTER);
    label.setAlignmentX(Component.CENTER_ALIGNMENT);
    label.setForeground(Color.WHITE);
    label.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));
    if (size > 0) label.setFont(label.getFont().deriveFont(Font.BOLD, size));
    return label;
  }

  /**
   * Shows the splash for the given milliseconds, then closes it. Called off the event thread, it
   * returns once that time has passed, the event thread being free meanwhile to paint the splash.
   */
  public void showFor(int milliseconds) {
    try {
      SwingUtilities.invokeAndWait(() -> setVisible(true));
      Thread.sleep(milliseconds);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } catch (InvocationTargetException e) {
      throw new IllegalStateException(e.getCause());
    }
    SwingUtilities.invokeLater(this::dispose);
  }
}
