// Replacement of the missing solnotra.ui library: look-and-feel state and option dialogs.
package solnotra.ui;

import javax.swing.JOptionPane;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class BalfLafManager {
  private static final BalfLafManager INSTANCE = new BalfLafManager();
  private final List<Consumer<Boolean>> darkModeListeners = new ArrayList<>();
  private boolean darkMode;
  private boolean systemUI;
  private UITheme theme;

  public static BalfLafManager getInstance() {
    return INSTANCE;
  }

  public static Font getBalfLafFont() {
    return new Font(Font.SANS_SERIF, Font.PLAIN, 13);
  }

  public static void showAlert(Component owner, String message, String title) {
    JOptionPane.showMessageDialog(owner, message, title, JOptionPane.INFORMATION_MESSAGE);
  }

  public static boolean showConfirm(Component owner, String message, String title) {
    return JOptionPane.showConfirmDialog(owner, message, title, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
  }

  /** Returns null when cancelled. */
  public static String showInput(Component owner, String message, String title) {
    return JOptionPane.showInputDialog(owner, message, title, JOptionPane.QUESTION_MESSAGE);
  }

  public boolean isDarkModeEnabled() {
    return darkMode;
  }

  /** Every call is passed on to the listeners; windows are repainted so dark-aware components recolour. */
  public void toggleDarkMode(boolean enabled) {
    darkMode = enabled;
    for (Consumer<Boolean> listener : new ArrayList<>(darkModeListeners)) listener.accept(enabled);
    repaintAll();
  }

  public void addDarkModeListener(Consumer<Boolean> listener) {
    darkModeListeners.add(listener);
  }

  public boolean isSystemUI() {
    return systemUI;
  }

  public void setSystemUI(boolean systemUI) {
    this.systemUI = systemUI;
  }

  /** This stand-in has no experimental features. */
  public boolean isUsingExperimentalFeatures() {
    return false;
  }

  public UITheme getTheme() {
    return theme;
  }

  /** Null removes the theme. Themed components read it when painting. */
  public void setTheme(UITheme theme) {
    this.theme = theme;
    repaintAll();
  }

  public Color getDarkColorBackground() {
    return new Color(32, 33, 36);
  }

  public Color getDarkColorForeground() {
    return new Color(230, 232, 235);
  }

  public Color getDarkColorInputBackground() {
    return new Color(50, 52, 56);
  }

  public Color getHighlightColor() {
    return UITheme.colour("accent", new Color(5, 78, 159));
  }

  private static void repaintAll() {
    for (Window window : Window.getWindows()) window.repaint();
  }
}
