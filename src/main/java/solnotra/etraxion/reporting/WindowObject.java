package solnotra.etraxion.reporting;

import solnotra.ui.BalfLafManager;
import solnotra.ui.dialogs.BalfFileChooser;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.IncorrectDataTypeException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEString;

import java.awt.Color;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The window object.
 * Gives scripts access to the report builder window.
 */
public class WindowObject extends ZPEStructure {

  /**
   * The window.
   */
  ReportBuilderMain window;
  /**
   * Parent for save dialogs opened by scripts. When it is null, the report builder window is used
   * instead.
   */
  private Window dialogOwner;

  /**
   * Instantiates a new Window Wrapper.
   *
   * @param z        the z
   * @param parent   the parent
   * @param window   the window
   */
  protected WindowObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent, ReportBuilderMain window) {
    super(z, parent, "Window");
    this.window = window;
    setId("Window");
  }

  /**
   * Methods static.
   */
  private static final class Methods {
    /**
     * Built once in a holder class that loads on first use, so every Window object shares one
     * method map.
     */
    static final Map<String, ZPEVariable> ALL = createNativeMethods(
            new save_Command(),
            new open_Command(),
            new alert_Command(),
            new set_status_text_Command(),
            new save_dialog_Command()
    );
  }

  /**
   * @return the static native methods
   */
  @Override
  protected Map<String, ZPEVariable> getStaticNativeMethods() {
    return Methods.ALL;
  }

  /**
   * Every command resolves its window through this check. Calling a method on any other object
   * type therefore raises a script error instead of a ClassCastException.
   */
  private static ReportBuilderMain getWindow(ZPEObject object) throws ZPERuntimeException {
    if (!(object instanceof WindowObject)) {
      throw new ZPERuntimeException("A Window method was called without a Window object.");
    }
    return ((WindowObject) object).window;
  }

  /**
   * Only save_dialog uses this owner; alert still parents its message on the report builder
   * window.
   */
  public void setDialogOwner(Window dialogOwner) {
    this.dialogOwner = dialogOwner;
  }

  private static Window getDialogOwner(ZPEObject object) throws ZPERuntimeException {
    WindowObject windowObject = (WindowObject) object;
    return windowObject.dialogOwner == null ? windowObject.window : windowObject.dialogOwner;
  }

  /**
   * The type Save command.
   */
  static final class save_Command implements ZPEObjectNativeMethod {

    /**
     * Return the parameter names
     *
     * @return array of string
     */
    @Override
    public String[] getParameterNames() {
      // These names are the keys that run reads from the parameters map, so renaming one means
      // changing run as well.
      return new String[]{"filename"};
    }

    /**
     * Return the parameter types
     *
     * @return array of string
     */
    @Override
    public String[] getParameterTypes() {
      return new String[]{"string"};
    }

    /**
     * The Save command.
     */
    save_Command() {

    }

    /**
     * Run.
     *
     * @param parameters the parameters
     * @param object     the object
     * @return the zpe type
     * @throws ZPERuntimeException      the zpe runtime exception
     * @throws ExitHalt                 the exit halt
     * @throws IncorrectDataTypeException the incorrect data type exception
     */
    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) throws ZPERuntimeException, ExitHalt, IncorrectDataTypeException {
      // The script receives true once saveFile returns; it sees a failure only if saveFile throws.
      String file = parameters.get("filename").toString();
      ReportBuilderMain window = getWindow(object);
      window.saveFile(file);
      return new ZPEBoolean(true);
    }

    /**
     * Gets required permission level.
     *
     * @return the required permission level
     */
    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    /**
     * Gets name.
     *
     * @return the name
     */
    @Override
    public String getName() {
      return "save";
    }

    /**
     * Get the Types of ZPETypes the function can return.
     *
     * @return byte[]
     */
    @Override
    public byte[] returnTypes() {
      // The same code is shared by the four commands whose run returns a boolean; save_dialog
      // declares a different one.
      return new byte[]{121};
    }
  }

  /**
   * The type Open command.
   */
  static final class open_Command implements ZPEObjectNativeMethod {

    /**
     * Return the parameter names
     *
     * @return array of string
     */
    @Override
    public String[] getParameterNames() {
      return new String[]{"filename"};
    }

    /**
     * Return the parameter types
     *
     * @return array of string
     */
    @Override
    public String[] getParameterTypes() {
      return new String[]{"string"};
    }

    /**
     * The open command.
     */
    open_Command() {

    }

    /**
     * Run.
     *
     * @param parameters the parameters
     * @param object     the object
     * @return the zpe type
     * @throws ZPERuntimeException      the zpe runtime exception
     * @throws ExitHalt                 the exit halt
     * @throws IncorrectDataTypeException the incorrect data type exception
     */
    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) throws ZPERuntimeException, ExitHalt, IncorrectDataTypeException {
      String file = parameters.get("filename").toString();
      ReportBuilderMain window = getWindow(object);
      window.openFile(file);
      return new ZPEBoolean(true);
    }

    /**
     * Gets required permission level.
     *
     * @return the required permission level
     */
    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    /**
     * Gets name.
     *
     * @return the name
     */
    @Override
    public String getName() {
      return "open";
    }

    /**
     * Get the Types of ZPETypes the function can return.
     *
     * @return byte[]
     */
    @Override
    public byte[] returnTypes() {
      return new byte[]{121};
    }
  }

  /**
   * The type Alert command.
   */
  static final class alert_Command implements ZPEObjectNativeMethod {

    /**
     * Return the parameter names
     *
     * @return array of string
     */
    @Override
    public String[] getParameterNames() {
      return new String[]{"text"};
    }

    /**
     * Return the parameter types
     *
     * @return array of string
     */
    @Override
    public String[] getParameterTypes() {
      return new String[]{"string"};
    }

    /**
     * The alert command.
     */
    alert_Command() {
    }

    /**
     * Run.
     *
     * @param parameters the parameters
     * @param object     the object
     * @return the zpe type
     * @throws ZPERuntimeException      the zpe runtime exception
     * @throws ExitHalt                 the exit halt
     * @throws IncorrectDataTypeException the incorrect data type exception
     */
    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) throws ZPERuntimeException, ExitHalt, IncorrectDataTypeException {
      // A missing text argument still shows an alert containing the literal text "null", and the
      // command returns true.
      ZPEType message = parameters.get("text");
      if (message == null) {
        BalfLafManager.showAlert(getWindow(object), "null", "Macro message");
        return new ZPEBoolean(true);
      }
      String sMessage = message.toString();
      BalfLafManager.showAlert(getWindow(object), sMessage, "Macro message");
      return new ZPEBoolean(true);
    }

    /**
     * Gets required permission level.
     *
     * @return the required permission level
     */
    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    /**
     * Gets name.
     *
     * @return the name
     */
    @Override
    public String getName() {
      return "alert";
    }

    /**
     * Get the Types of ZPETypes the function can return.
     *
     * @return byte[]
     */
    @Override
    public byte[] returnTypes() {
      return new byte[]{121};
    }
  }

  /**
   * The type Set status text command.
   */
  static final class set_status_text_Command implements ZPEObjectNativeMethod {

    /**
     * Return the parameter names
     *
     * @return array of string
     */
    @Override
    public String[] getParameterNames() {
      return new String[]{"text"};
    }

    /**
     * Return the parameter types
     *
     * @return array of string
     */
    @Override
    public String[] getParameterTypes() {
      return new String[]{"string"};
    }

    /**
     * The set status text command.
     */
    set_status_text_Command() {
    }

    /**
     * Run.
     *
     * @param parameters the parameters
     * @param object     the object
     * @return the zpe type
     * @throws ZPERuntimeException      the zpe runtime exception
     * @throws ExitHalt                 the exit halt
     * @throws IncorrectDataTypeException the incorrect data type exception
     */
    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) throws ZPERuntimeException, ExitHalt, IncorrectDataTypeException {

      ReportBuilderMain window = getWindow(object);
      // The argument's string form replaces the footer status text.
      window.getFooter().setStatusText(parameters.get("text").toString());
      return ZPEBoolean.TRUE();
    }

    /**
     * Gets required permission level.
     *
     * @return the required permission level
     */
    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    /**
     * Gets name.
     *
     * @return the name
     */
    @Override
    public String getName() {
      return "set_status_text";
    }

    /**
     * Get the Types of ZPETypes the function can return.
     *
     * @return byte[]
     */
    @Override
    public byte[] returnTypes() {
      return new byte[]{121};
    }
  }

  /**
   * The type save_dialog command.
   */
  static final class save_dialog_Command implements ZPEObjectNativeMethod {

    /**
     * Return the parameter names
     *
     * @return array of string
     */
    @Override
    public String[] getParameterNames() {
      // Names and types are matched by position, and run reads each value by these names.
      return new String[]{"title", "extension_pattern"};
    }

    /**
     * Return the parameter types
     *
     * @return array of string
     */
    @Override
    public String[] getParameterTypes() {
      return new String[]{"string", "string"};
    }

    /**
     * The save_dialog command.
     */
    save_dialog_Command() {
    }

    /**
     * Run.
     *
     * @param parameters the parameters
     * @param object     the object
     * @return the zpe type
     * @throws ZPERuntimeException      the zpe runtime exception
     * @throws ExitHalt                 the exit halt
     * @throws IncorrectDataTypeException the incorrect data type exception
     */
    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) throws ZPERuntimeException, ExitHalt, IncorrectDataTypeException {

      Color bg = Color.white;
      Color fg = Color.black;
      
      // getWindow throws for objects that are not Window objects, so this check only matters when
      // the window field is null. The colours then stay at a white background with black text.
      if (getWindow(object) != null) {
        // The chooser copies the title bar colours of the report builder window.
        bg = getWindow(object).getTitleBar().getBackground();
        fg = getWindow(object).getTitleBar().getForeground();
      }

      File f;

      // extension_pattern holds "Name:ext" entries separated by "|". For example,
      // "Report:csv|Text:txt" gives the filters "Report Files (*.csv)" and "Text Files (*.txt)".
      if(parameters.get("extension_pattern") != null) {
        String pattern = parameters.get("extension_pattern").toString();
        String[] types = pattern.split("\\|");

        ArrayList<FileNameExtensionFilter> extensions = new ArrayList<>();

        for (String entry : types) {
          // The split limit of 2 means only the first colon divides the name from the extension,
          // so "A:b:c" gives the name "A" and the extension "b:c". Entries with no colon are
          // skipped.
          String[] type = entry.split(":", 2);
          if (type.length == 2) {
            String name = type[0].trim();
            String ex = type[1].trim();
            FileNameExtensionFilter filter = new FileNameExtensionFilter(name + " Files (*." + ex + ")", ex);
            extensions.add(filter);
          }
        }

        // If no entry parsed, for example "csv" with no colon, a single "All files" filter is
        // added so the chooser always has at least one filter.
        if(extensions.isEmpty())
        {
          extensions.add(new FileNameExtensionFilter("All files", "*"));
        }

        // Both branches parent the chooser through getDialogOwner, so a dialog owner set by
        // setDialogOwner takes precedence over the main window.
        f = BalfFileChooser.showSaveDialog(getDialogOwner(object), parameters.get("title").toString(), extensions, bg, fg, "eTraxion", new ArrayList<BalfFileChooser.SidebarShortcutItem>());
      }
      else {
        f = BalfFileChooser.showSaveDialog(getDialogOwner(object), parameters.get("title").toString(), bg, fg, "eTraxion");
      }

      // When no file is returned, the script gets null instead of a string; otherwise it gets the
      // absolute path.
      if (f != null) {
        return new ZPEString(f.getAbsolutePath());
      } else {
        return null;
      }
    }

    /**
     * Gets required permission level.
     *
     * @return the required permission level
     */
    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    /**
     * Gets name.
     *
     * @return the name
     */
    @Override
    public String getName() {
      return "save_dialog";
    }

    /**
     * Get the Types of ZPETypes the function can return.
     *
     * @return byte[]
     */
    @Override
    public byte[] returnTypes() {
      // Differs from the other commands because run returns either a path string or null.
      return new byte[]{119};
    }
  }
}
