// Replacement of the missing solnotra.ui library: static file dialogs over JFileChooser.
package solnotra.ui.dialogs;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;
import java.awt.Color;
import java.awt.Window;
import java.io.File;
import java.util.List;

/** Colours, application name and sidebar shortcuts are not used by this stand-in. All return null on cancel. */
public class BalfFileChooser {
  public static class SidebarShortcutItem {
  }

  public static File showOpenDialog(Window owner, String title, FileNameExtensionFilter filter, Color background, Color foreground,
                                    String appName, List<SidebarShortcutItem> shortcuts) {
    return show(owner, title, List.of(filter), JFileChooser.FILES_ONLY, false);
  }

  public static File showSaveDialog(Window owner, String title, FileNameExtensionFilter filter, Color background, Color foreground,
                                    String appName, List<SidebarShortcutItem> shortcuts) {
    return show(owner, title, List.of(filter), JFileChooser.FILES_ONLY, true);
  }

  public static File showSaveDialog(Window owner, String title, List<FileNameExtensionFilter> filters, Color background, Color foreground,
                                    String appName, List<SidebarShortcutItem> shortcuts) {
    return show(owner, title, filters, JFileChooser.FILES_ONLY, true);
  }

  public static File showSaveDialog(Window owner, String title, Color background, Color foreground, String appName) {
    return show(owner, title, List.of(), JFileChooser.FILES_ONLY, true);
  }

  public static File showFolderDialog(Window owner, String title, Color background, Color foreground, String appName,
                                      List<SidebarShortcutItem> shortcuts) {
    return show(owner, title, List.of(), JFileChooser.DIRECTORIES_ONLY, false);
  }

  private static File show(Window owner, String title, List<FileNameExtensionFilter> filters, int mode, boolean save) {
    JFileChooser chooser = new JFileChooser();
    chooser.setDialogTitle(title);
    chooser.setFileSelectionMode(mode);
    if (!filters.isEmpty()) {
      chooser.setAcceptAllFileFilterUsed(false);
      filters.forEach(chooser::addChoosableFileFilter);
      chooser.setFileFilter(filters.get(0));
    }
    int result = save ? chooser.showSaveDialog(owner) : chooser.showOpenDialog(owner);
    if (result != JFileChooser.APPROVE_OPTION) return null;
    File file = chooser.getSelectedFile();
    // A save name typed without an extension gets the one of the chosen filter.
    if (save && chooser.getFileFilter() instanceof FileNameExtensionFilter && !file.getName().contains(".")) {
      String extension = ((FileNameExtensionFilter) chooser.getFileFilter()).getExtensions()[0];
      if (!extension.equals("*")) file = new File(file.getPath() + "." + extension);
    }
    return file;
  }
}
