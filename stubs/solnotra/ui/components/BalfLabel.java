// Replacement of the missing solnotra.ui library: label.
package solnotra.ui.components;

import solnotra.ui.BalfLafManager;

import javax.swing.JLabel;
import java.awt.Color;

public class BalfLabel extends JLabel {
  private final boolean followsDarkMode;

  /** Without a given colour, the label turns light in dark mode. */
  public BalfLabel(String text) {
    super(text);
    followsDarkMode = true;
  }

  public BalfLabel(String text, Color foreground) {
    super(text);
    followsDarkMode = false;
    setForeground(foreground);
  }

  @Override
  public Color getForeground() {
    return followsDarkMode && BalfLafManager.getInstance().isDarkModeEnabled()
        ? BalfLafManager.getInstance().getDarkColorForeground() : super.getForeground();
  }
}
