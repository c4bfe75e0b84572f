// Replacement of the missing solnotra.ui library: main window with title bar, menu and footer.
package solnotra.ui.windows;

import solnotra.ui.BalfLafManager;
import solnotra.ui.UITheme;
import solnotra.ui.components.BalfFooter;
import solnotra.ui.components.BalfMenuBar;
import solnotra.ui.components.BalfTitleBar;
import solnotra.ui.dialogs.BalfFileChooser;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.JTextComponent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * Title bar (not shown with the system UI, which keeps the native frame), menu below it, content
 * pane, footer. getContentPane() is the area between menu and footer.
 */
public class BalfWindow extends JFrame {
  private static final int[] EMOJI = {0x1F600, 0x1F602, 0x1F60A, 0x1F60D, 0x1F60E, 0x1F622, 0x1F621, 0x1F44D, 0x1F44E, 0x1F64F,
      0x1F44F, 0x1F389, 0x1F525, 0x2B50, 0x2705, 0x274C, 0x2764, 0x1F4A1, 0x1F4CC, 0x1F4CE, 0x1F4C5, 0x1F4C8, 0x1F4CA, 0x1F511,
      0x1F512, 0x1F4AC, 0x1F4E7, 0x1F3E0, 0x1F697, 0x1F4DE, 0x23F0, 0x1F6A9};
  private final JPanel top = new JPanel(new BorderLayout());
  private final BalfTitleBar titleBar;
  private final BalfFooter footer;
  private Container content;
  private BalfMenuBar menu;
  private Rectangle normalBounds;

  /** The rounding is passed to the footer as padding; the frame itself stays rectangular. */
  public BalfWindow(String title, int rounding, Color titleBackground, Color titleForeground, ImageIcon icon) {
    super(title);
    // With the system UI the title bar still holds the project name, but the native frame is shown.
    titleBar = new BalfTitleBar(this, title, titleBackground, titleForeground, icon);
    footer = new BalfFooter("", titleBackground, titleForeground, rounding, this);
    JPanel frame = new JPanel(new BorderLayout());
    if (!BalfLafManager.getInstance().isSystemUI()) {
      setUndecorated(true);
      top.add(titleBar, BorderLayout.NORTH);
      frame.setBorder(BorderFactory.createLineBorder(titleBackground));
      footer.add(resizeGrip(titleForeground));
    }
    if (icon != null) setIconImage(icon.getImage());
    frame.add(top, BorderLayout.NORTH);
    frame.add(content = new JPanel(new BorderLayout()), BorderLayout.CENTER);
    frame.add(footer, BorderLayout.SOUTH);
    getRootPane().setContentPane(frame);
    // Remembers the bounds while the window is neither maximised nor minimised.
    addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent e) {
        if (getExtendedState() == NORMAL) normalBounds = getBounds();
      }

      @Override
      public void componentMoved(ComponentEvent e) {
        componentResized(e);
      }
    });
  }

  private JLabel resizeGrip(Color colour) {
    JLabel grip = new JLabel(" \u25e2");
    grip.setForeground(colour);
    grip.setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
    grip.addMouseMotionListener(new MouseAdapter() {
      @Override
      public void mouseDragged(MouseEvent e) {
        setSize(Math.max(300, e.getXOnScreen() - getX()), Math.max(200, e.getYOnScreen() - getY()));
      }
    });
    return grip;
  }

  @Override
  public Container getContentPane() {
    return content != null ? content : super.getContentPane();
  }

  @Override
  public void setContentPane(Container contentPane) {
    if (content == null) {
      super.setContentPane(contentPane);
      return;
    }
    Container frame = content.getParent();
    frame.remove(content);
    frame.add(content = contentPane, BorderLayout.CENTER);
    frame.revalidate();
  }

  public BalfTitleBar getTitleBar() {
    return titleBar;
  }

  public BalfFooter getFooter() {
    return footer;
  }

  public void setTitleBarText(String text) {
    titleBar.setLabelText(text);
  }

  /** Drawn as a coloured line under the title bar. */
  public void setTitleBarGlowColour(Color colour) {
    titleBar.setBorder(BorderFactory.createMatteBorder(0, 0, 3, 0, colour));
  }

  /** Below the title bar; with the system UI, or once used as the screen menu bar, as the frame's JMenuBar. */
  public void setMenu(BalfMenuBar menuBar) {
    if (menu != null) top.remove(menu);
    menu = menuBar;
    if (titleBar.getParent() == null || getJMenuBar() == menuBar) {
      setJMenuBar(menuBar);
    } else {
      top.add(menuBar, BorderLayout.CENTER);
      top.revalidate();
    }
  }

  public BalfMenuBar getMenu() {
    return menu;
  }

  /** Uses the screen menu bar on macOS; does nothing elsewhere. */
  public void useMacMenuBar(BalfMenuBar menuBar) {
    if (System.getProperty("os.name", "").toLowerCase().startsWith("mac")) {
      System.setProperty("apple.laf.useScreenMenuBar", "true");
      setJMenuBar(menuBar.toJMenuBar());
    }
  }

  /** Sizes, centres and shows the dialog; returns when a modal dialog closes. */
  public void openDialog(JDialog dialog, int width, int height) {
    dialog.setSize(width, height);
    dialog.setLocationRelativeTo(this);
    dialog.setVisible(true);
  }

  /** Applies WIDTH, HEIGHT, XPOS, YPOS and MAXIMISED, as numbers like "800.0" and "true"/"false". */
  public void readStandardProperties(Properties properties) {
    String width = properties.getProperty("WIDTH");
    String height = properties.getProperty("HEIGHT");
    String x = properties.getProperty("XPOS");
    String y = properties.getProperty("YPOS");
    if (width != null && height != null) setSize((int) Double.parseDouble(width), (int) Double.parseDouble(height));
    if (x != null && y != null) setLocation((int) Double.parseDouble(x), (int) Double.parseDouble(y));
    normalBounds = getBounds();
    if ("true".equals(properties.getProperty("MAXIMISED"))) setExtendedState(MAXIMIZED_BOTH);
  }

  public boolean isMaximised() {
    return (getExtendedState() & MAXIMIZED_BOTH) == MAXIMIZED_BOTH;
  }

  /** The size the window has, or had before it was maximised. */
  public Dimension getNormalFrameSize() {
    return normalBounds != null ? normalBounds.getSize() : getSize();
  }

  public Point getNormalFrameLocation() {
    return normalBounds != null ? normalBounds.getLocation() : getLocation();
  }

  /** A small window of emoji; a click inserts that emoji at the caret of target and closes it. */
  public void openEmojiWindow(JTextComponent target) {
    JDialog window = new JDialog(this, "Emoji", false);
    JPanel grid = new JPanel(new GridLayout(0, 8, 2, 2));
    grid.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    for (int codePoint : EMOJI) {
      String emoji = new String(Character.toChars(codePoint));
      JButton button = new JButton(emoji);
      button.setMargin(new Insets(2, 2, 2, 2));
      button.setFocusable(false);
      button.addActionListener(e -> {
        target.replaceSelection(emoji);
        window.dispose();
        target.requestFocusInWindow();
      });
      grid.add(button);
    }
    window.setContentPane(grid);
    window.pack();
    window.setLocationRelativeTo(this);
    window.setVisible(true);
  }

  /** Lets the user pick a theme file and applies it; null when cancelled or the file is no theme. */
  public UITheme openThemeUsingDialog() {
    File file = BalfFileChooser.showOpenDialog(this, "Choose a Theme", new FileNameExtensionFilter("Theme files (*.blt)", "blt"),
        null, null, null, null);
    if (file == null) return null;
    try {
      UITheme theme = UITheme.loadFromFile(file.getPath());
      setTheme(theme);
      return theme;
    } catch (IOException e) {
      return null;
    }
  }

  public void setTheme(UITheme theme) {
    BalfLafManager.getInstance().setTheme(theme);
  }
}
