package solnotra.etraxion.reporting;

import solnotra.helpers.HelperFunctions;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.components.BalfScrollbarPane;
import solnotra.ui.components.BalfTextArea;
import solnotra.ui.dialogs.BalfDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JFrame;

/**
 * Non-modal window beside the main window showing the selected row's report. The owner refills
 * it through setContent whenever the selection changes.
 */
public class ReportView extends BalfDialog {
  private final BalfTextArea text = new BalfTextArea("", Color.BLACK);

  public ReportView(JFrame owner, String report) {
    super(owner, "Report View", false);
    setTitleBarColours(new Color(40, 75, 99), Color.WHITE);
    // Showing it again after a selection change must not take the keyboard from the table.
    setAutoRequestFocus(false);

    text.setLineWrap(true);
    text.setWrapStyleWord(true);
    text.setEditable(false);
    text.setFont(new Font(HelperFunctions.getBestAvailableFont(false), Font.PLAIN, 12));
    BalfScrollbarPane scroll = new BalfScrollbarPane(text);
    scroll.setFocusBorderEnabled(false);
    BalfPanel content = new BalfPanel(new BorderLayout());
    content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    content.add(scroll, BorderLayout.CENTER);
    setContentPane(content);
    setContent(report);

    // Placed against the owner's right edge, kept on the owner's screen when the owner fills it.
    setSize(420, Math.max(400, owner.getHeight()));
    Rectangle screen = owner.getGraphicsConfiguration().getBounds();
    setLocation(Math.min(owner.getX() + owner.getWidth(), screen.x + screen.width - getWidth()), owner.getY());
  }

  public void setContent(String report) {
    text.setText(report == null ? "" : report);
    text.setCaretPosition(0);
  }
}
