/*
 * Modal password prompt with OK and Cancel. OK sets a confirmed flag, and both buttons close the
 * dialog. After the modal setVisible returns, the caller checks isConfirmed before reading
 * getPassword.
 */
package solnotra.etraxion.reporting;

import solnotra.ui.BalfLafManager;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfLabel;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.dialogs.BalfDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPasswordField;

/**
 * Modal dialog asking for a database password. The owner may be null.
 */
public class PasswordEntryDialog extends BalfDialog {
  /**
   * The 20 sets the field's preferred width in columns, not a length limit.
   */
  private final JPasswordField passwordField = new JPasswordField(20);
  private boolean confirmed = false;

  public PasswordEntryDialog(JFrame owner) {
    super(owner, "Password", true);
    setTitleBarColours(new Color(40, 75, 99), Color.WHITE);

    Color foreground = BalfLafManager.getInstance().isDarkModeEnabled() ? BalfLafManager.getInstance().getDarkColorForeground() : new Color(30, 30, 30);
    BalfPanel input = new BalfPanel(new BorderLayout(10, 0));
    input.add(new BalfLabel("Password:", foreground), BorderLayout.WEST);
    input.add(passwordField, BorderLayout.CENTER);

    BalfButton ok = new BalfButton("OK", 0);
    BalfButton cancel = new BalfButton("Cancel", 0);
    // confirmed is set before dispose ends the modal wait, so the caller sees it.
    ok.addActionListener(event -> {
      confirmed = true;
      dispose();
    });
    cancel.addActionListener(event -> dispose());
    BalfPanel buttons = new BalfPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
    buttons.add(cancel);
    buttons.add(ok);

    BalfPanel content = new BalfPanel(new BorderLayout(0, 12));
    content.setBorder(BorderFactory.createEmptyBorder(16, 16, 14, 16));
    content.add(input, BorderLayout.CENTER);
    content.add(buttons, BorderLayout.SOUTH);
    setContentPane(content);
    setSubmitButton(ok);
    setSize(380, 150);
    setLocationRelativeTo(owner);
  }

  /**
   * This stays false after Cancel or after the window is closed.
   */
  public boolean isConfirmed() {
    return confirmed;
  }

  public String getPassword() {
    // The text is still readable after Cancel, so callers must check isConfirmed first.
    return new String(passwordField.getPassword());
  }
}
