// Replacement of the missing solnotra.ui library: about dialog showing a logo, a title and a text.
package solnotra.ui.dialogs;

import solnotra.ui.components.BalfButton;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;

public class BalfAboutDialog extends BalfDialog {
  /** The extra button, if any, is shown beside Close. */
  public BalfAboutDialog(JFrame owner, String title, String text, BalfButton extraButton, ImageIcon logo, Color background, Color foreground) {
    super(owner, "About " + title, true);
    setTitleBarColours(background, foreground);
    JLabel heading = new JLabel(title, logo, SwingConstants.CENTER);
    heading.setHorizontalTextPosition(SwingConstants.CENTER);
    heading.setVerticalTextPosition(SwingConstants.BOTTOM);
    heading.setFont(heading.getFont().deriveFont(Font.BOLD, 20f));
    JTextArea body = new JTextArea(text);
    body.setEditable(false);
    body.setLineWrap(true);
    body.setWrapStyleWord(true);
    BalfButton close = new BalfButton("Close", 0);
    close.addActionListener(e -> dispose());
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    if (extraButton != null) buttons.add(extraButton);
    buttons.add(close);
    JPanel panel = new JPanel(new BorderLayout(10, 10));
    panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
    panel.add(heading, BorderLayout.NORTH);
    panel.add(new JScrollPane(body), BorderLayout.CENTER);
    panel.add(buttons, BorderLayout.SOUTH);
    setContentPane(panel);
    setSubmitButton(close);
  }
}
