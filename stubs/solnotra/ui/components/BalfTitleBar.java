// Replacement of the missing solnotra.ui library: custom title bar of undecorated windows and dialogs.
package solnotra.ui.components;

import solnotra.ui.UITheme;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.function.Consumer;

public class BalfTitleBar extends JPanel {
  private final JLabel iconLabel = new JLabel();
  private final JLabel label = new BalfFooter.ChromeLabel(this);
  private final JPanel centre = clear(new FlowLayout(FlowLayout.CENTER, 0, 5));
  private final JPanel rightButtons = clear(new FlowLayout(FlowLayout.RIGHT, 2, 2));
  private BalfSearchBox searchBox;
  private Consumer<MouseEvent> labelListener;
  private MouseEvent pendingClick;
  private ActionListener closeListener;

  public static class rightPanelButton extends JButton {
    public rightPanelButton(ImageIcon icon) {
      super(icon);
      setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
      setContentAreaFilled(false);
      setFocusPainted(false);
    }
  }

  /** Frames get minimise and maximise buttons; every window gets a close button. */
  public BalfTitleBar(Window window, String text, Color background, Color foreground, ImageIcon icon) {
    super(new BorderLayout());
    setBackground(background);
    setForeground(foreground);
    iconLabel.setIcon(icon);
    label.setText(text);
    label.setFont(label.getFont().deriveFont(Font.BOLD, 13f));
    JPanel left = clear(new FlowLayout(FlowLayout.LEFT, 8, 6));
    left.add(iconLabel);
    left.add(label);
    JPanel right = clear(new FlowLayout(FlowLayout.RIGHT, 0, 2));
    right.add(rightButtons);
    if (window instanceof Frame) {
      Frame frame = (Frame) window;
      right.add(windowButton("\u2013", e -> frame.setExtendedState(Frame.ICONIFIED)));
      right.add(windowButton("\u25a1", e -> frame.setExtendedState(
          (frame.getExtendedState() & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH ? Frame.NORMAL : Frame.MAXIMIZED_BOTH)));
    }
    right.add(windowButton("\u00d7", e -> {
      if (closeListener != null) closeListener.actionPerformed(e);
      else window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
    }));
    add(left, BorderLayout.WEST);
    add(centre, BorderLayout.CENTER);
    add(right, BorderLayout.EAST);

    // A single click is handed over once the double-click interval has passed without a second
    // click; a double-click is handed over as a double-click only.
    Object interval = Toolkit.getDefaultToolkit().getDesktopProperty("awt.multiClickInterval");
    Timer singleClick = new Timer(interval instanceof Integer ? (Integer) interval : 500, e -> {
      if (labelListener != null && label.isEnabled()) labelListener.accept(pendingClick);
    });
    singleClick.setRepeats(false);
    label.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (labelListener == null || !label.isEnabled()) return;
        singleClick.stop();
        if (e.getClickCount() == 1) {
          pendingClick = e;
          singleClick.start();
        } else if (e.getClickCount() == 2) {
          labelListener.accept(e);
        }
      }
    });
    // Dragging the bar moves the window.
    MouseAdapter drag = new MouseAdapter() {
      private Point offset;

      @Override
      public void mousePressed(MouseEvent e) {
        offset = new Point(e.getXOnScreen() - window.getX(), e.getYOnScreen() - window.getY());
      }

      @Override
      public void mouseDragged(MouseEvent e) {
        if (offset != null) window.setLocation(e.getXOnScreen() - offset.x, e.getYOnScreen() - offset.y);
      }
    };
    addMouseListener(drag);
    addMouseMotionListener(drag);
  }

  private static JPanel clear(LayoutManager layout) {
    JPanel panel = new JPanel(layout);
    panel.setOpaque(false);
    return panel;
  }

  private JButton windowButton(String text, ActionListener action) {
    JButton button = new JButton(text) {
      @Override
      public Color getForeground() {
        return BalfTitleBar.this.getForeground();
      }
    };
    button.setBorderPainted(false);
    button.setContentAreaFilled(false);
    button.setFocusPainted(false);
    button.setFont(button.getFont().deriveFont(Font.PLAIN, 15f));
    button.addActionListener(action);
    return button;
  }

  public void setLabelText(String text) {
    label.setText(text);
  }

  public String getLabelText() {
    return label.getText();
  }

  public void setIcon(ImageIcon icon) {
    iconLabel.setIcon(icon);
  }

  public void setTitleBarLabelListener(Consumer<MouseEvent> listener) {
    labelListener = listener;
  }

  /** Replaces the default close action, which sends the window a closing event. */
  public void setCloseListener(ActionListener listener) {
    closeListener = listener;
  }

  public BalfSearchBox addSearchBox() {
    if (searchBox == null) {
      searchBox = new BalfSearchBox();
      centre.add(searchBox);
      revalidate();
    }
    return searchBox;
  }

  public void addRightButton(rightPanelButton button) {
    rightButtons.add(button);
    revalidate();
  }

  public void setSearchBoxEnabled(boolean enabled) {
    if (searchBox != null) searchBox.setEnabled(enabled);
  }

  public void setRightPanelButtonsEnabled(boolean enabled) {
    for (Component button : rightButtons.getComponents()) button.setEnabled(enabled);
  }

  public void setTitleBarLabelEnabled(boolean enabled) {
    label.setEnabled(enabled);
  }

  @Override
  public Color getBackground() {
    return UITheme.colour("background", super.getBackground());
  }

  @Override
  public Color getForeground() {
    return UITheme.colour("foreground", super.getForeground());
  }
}
