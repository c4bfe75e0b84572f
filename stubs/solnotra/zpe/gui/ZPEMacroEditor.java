// Stand-in for the missing ZPE script engine: a plain macro editor dialog (macros are JavaScript here).
package solnotra.zpe.gui;

import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.interfaces.ZPEType;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class ZPEMacroEditor {
  public static Handle create(ZPERuntimeEnvironment runtime, ZPEObject[] objects, HashMap<String, String> macros) {
    return new Handle(runtime, objects, macros);
  }

  public static class Handle {
    private final JDialog dialog = new JDialog((Frame) null, "Macro editor");
    private final DefaultListModel<String> names = new DefaultListModel<>();
    private final JList<String> list = new JList<>(names);
    private final JTextArea code = new JTextArea(20, 60);
    private final JLabel status = new JLabel(" ");
    private final ZPERuntimeEnvironment runtime;
    private final ZPEObject[] objects;
    private final HashMap<String, String> macros;
    private String currentName;
    private Consumer<String> saveAsNew;
    private BiConsumer<String, String> saveExisting;
    private Runnable traverseAction;

    Handle(ZPERuntimeEnvironment runtime, ZPEObject[] objects, HashMap<String, String> macros) {
      this.runtime = runtime;
      this.objects = objects;
      this.macros = macros;
      code.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
      list.addListSelectionListener(e -> {
        String name = list.getSelectedValue();
        if (!e.getValueIsAdjusting() && name != null && !name.equals(currentName)) {
          currentName = name;
          code.setText(macros.get(name));
        }
      });
      JButton run = new JButton("Run");
      JButton save = new JButton("Save");
      JButton saveNew = new JButton("Save as new");
      run.addActionListener(e -> run());
      save.addActionListener(e -> {
        // A macro that was never saved has no name to save under.
        if (currentName == null) {
          saveNew.doClick();
        } else if (saveExisting != null) {
          saveExisting.accept(currentName, code.getText());
          refresh();
        }
      });
      saveNew.addActionListener(e -> {
        if (saveAsNew != null) {
          saveAsNew.accept(code.getText());
          refresh();
        }
      });
      JPanel buttons = new JPanel();
      buttons.add(run);
      buttons.add(save);
      buttons.add(saveNew);
      JPanel south = new JPanel(new BorderLayout());
      status.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
      south.add(status, BorderLayout.CENTER);
      south.add(buttons, BorderLayout.EAST);
      dialog.add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(list), new JScrollPane(code)));
      dialog.add(south, BorderLayout.SOUTH);
      dialog.pack();
    }

    // Runs off the event thread, with each object bound under its structure name.
    private void run() {
      String source = code.getText();
      Map<String, ZPEType> variables = new HashMap<>();
      for (ZPEObject object : objects) {
        variables.put(object.getName(), object);
      }
      status.setText("Running...");
      new Thread(() -> {
        String result;
        try {
          ZPEKit.interpret(runtime, source, new ZPEType[0], false, variables, false);
          result = "Finished.";
        } catch (Exception e) {
          result = "Error: " + e.getMessage();
        }
        String message = result;
        SwingUtilities.invokeLater(() -> {
          status.setText(message);
          if (traverseAction != null) {
            traverseAction.run();
          }
        });
      }, "macro-editor-run").start();
    }

    private void refresh() {
      names.clear();
      new TreeSet<>(macros.keySet()).forEach(names::addElement);
      list.setSelectedValue(currentName, true);
    }

    public Window getDialogOwner() {
      return dialog;
    }

    public void onSaveAsNew(Consumer<String> action) {
      saveAsNew = action;
    }

    public void onSaveExisting(BiConsumer<String, String> action) {
      saveExisting = action;
    }

    public void setTraverseAction(Runnable action) {
      traverseAction = action;
    }

    public void open(JFrame owner, String name, String macroCode) {
      currentName = name;
      refresh();
      code.setText(macroCode == null ? "" : macroCode);
      status.setText(" ");
      dialog.setLocationRelativeTo(owner);
      dialog.setVisible(true);
    }

    public void dispose() {
      dialog.dispose();
    }
  }
}
