// Replacement of the missing solnotra.ui library: dialog with a custom title bar unless the system UI is used.
package solnotra.ui.dialogs;

import solnotra.ui.BalfLafManager;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfTitleBar;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;

public class BalfDialog extends JDialog {
  private BalfTitleBar titleBar;
  private Container content;

  public BalfDialog(JFrame owner, String title, boolean modal) {
    super(owner, title, modal);
    if (!BalfLafManager.getInstance().isSystemUI()) {
      setUndecorated(true);
      titleBar = new BalfTitleBar(this, title, new Color(40, 75, 99), Color.WHITE, null);
      JPanel frame = new JPanel(new BorderLayout());
      frame.setBorder(BorderFactory.createLineBorder(Color.GRAY));
      frame.add(titleBar, BorderLayout.NORTH);
      frame.add(content = new JPanel(new BorderLayout()), BorderLayout.CENTER);
      getRootPane().setContentPane(frame);
    }
  }

  /** With the title bar, the content pane is the area below it. */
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

  @Override
  public void setTitle(String title) {
    super.setTitle(title);
    if (titleBar != null) titleBar.setLabelText(title);
  }

  public void setTitleBarColours(Color background, Color foreground) {
    if (titleBar != null) {
      titleBar.setBackground(background);
      titleBar.setForeground(foreground);
    }
  }

  /** The button pressed by Enter. */
  public void setSubmitButton(BalfButton button) {
    getRootPane().setDefaultButton(button);
  }

  /** Sizes, centres and shows the dialog; returns when a modal dialog closes. */
  public void openDialog(JDialog dialog, int width, int height) {
    dialog.setSize(width, height);
    dialog.setLocationRelativeTo(this);
    dialog.setVisible(true);
  }
}
