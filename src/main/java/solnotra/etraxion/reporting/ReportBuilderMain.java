/*
 * Runs the main report-builder window. The constructor builds the menus, a DataTable over a
 * DefaultTableModel, its row sorter, its key bindings and its listeners, and almost every later
 * action is a listener that calls one of the private methods below. Cell edits flow from the model
 * to several listeners: one records undo edits, one starts triggered macros on a single worker
 * thread, and one feeds the one-second autosave timer that calls saveFile. Each open .db file is
 * read and written through eTraxionHelperFunctions, split into logical tables shown as tabs, and
 * watched by a FileWatcherThread whose events reach refreshExternalChanges, which merges other
 * users' writes when the stored state signature differs. Flags such as monitorForUndo,
 * changingTableTabs, restoringTableSort and externalRefreshRunning are switched on around
 * programmatic changes so that listeners ignore them, and every reload of table data clears the
 * sort first and restores the saved sort afterwards.
 */
package solnotra.etraxion.reporting;

import solnotra.etraxion.FileWatcherThread;
import solnotra.etraxion.eTraxion;
import solnotra.etraxion.reporting.menu.MenuController;
import solnotra.helpers.FileHelperFunctions;
import solnotra.helpers.HelperFunctions;
import solnotra.helpers.macOS;
import solnotra.parsers.json.MalformedJSONException;
import solnotra.ui.BalfLafManager;
import solnotra.ui.BalfMessageChecker;
import solnotra.ui.UITheme;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfContextMenu;
import solnotra.ui.components.BalfLabel;
import solnotra.ui.components.BalfMenuBar;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.components.BalfScrollbarPane;
import solnotra.ui.components.BalfSearchBox;
import solnotra.ui.components.BalfTabPane;
import solnotra.ui.components.BalfTitleBar;
import solnotra.ui.dialogs.BalfAboutDialog;
import solnotra.ui.dialogs.BalfFileChooser;
import solnotra.ui.dialogs.BalfPropertiesManager;
import solnotra.ui.dialogs.OutputViewer;
import solnotra.ui.windows.BalfWindow;
import solnotra.utilities.RecentFilesManager;
import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.gui.ZPEMacroEditor;
import solnotra.zpe.gui.editor.ZPEChangelogDialog;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Taskbar;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

/**
 * Nearly all behaviour is wired inside the constructor as listeners and key bindings; the methods
 * further down are what those listeners call, and they share the fields below rather than passing
 * state to each other.
 */
public class ReportBuilderMain extends BalfWindow {

    /**
     * Shared by all windows. The output viewer is rebuilt from this list each time it is opened.
     * eTraxion.start fills it with each line the program prints.
     */
    public static final List<String> outputLines = new ArrayList<>();
    /**
     * Milliseconds that edits must stay unchanged before a timed autosave commits them; the
     * autosave timer ticks once a second and compares the current time with autosaveLastChangeAt
     * against this value.
     */
    private static final int AUTOSAVE_IDLE_DELAY_MS = 3000;
    /**
     * Milliseconds to wait after a failed save. attemptAutosave moves autosaveLastChangeAt forward
     * by this value minus the idle delay, so a failure at t=0 sets it to 7000 and the next save
     * waits until the current time reaches 10000 (10000 - 7000 = 3000, the idle delay).
     */
    private static final int AUTOSAVE_RETRY_DELAY_MS = 10000;
    // Card names used by tableStateLayout
    private static final String TABLE_STATE_DATA = "data";
    private static final String TABLE_STATE_EMPTY = "empty";
    private static final String TABLE_STATE_NO_ENTRIES = "noEntries";
    /**
     * Key prefix for a table's stored sort in the database settings. The full key is this prefix
     * plus the logical table id, for example "table.sort." followed by the id, and the value holds
     * "columnId,ORDER" pairs.
     */
    private static final String TABLE_SORT_SETTING_PREFIX = "table.sort.";
    /**
     * Replaced by a new viewer each time Show Output Viewer is chosen, so each viewer starts from
     * the lines in outputLines at that moment.
     */
    static OutputViewer outputViewer;

    /**
     * Holds cell edits, pastes, cleared cells, removed rows and deleted columns. It is emptied
     * whenever another file or logical table is loaded, because its edits refer to row and column
     * positions of the table shown before.
     */
    private final UndoManager undoManager = new UndoManager();
    /**
     * The same object as this, kept for use as the owner of alerts inside lambdas and inner
     * classes.
     */
    private final BalfWindow _frame;
    /**
     * Vertical strip on the right of the main content with one button for each BUTTON macro;
     * rebuildCurrentMacroMenu refills it and it stays hidden when there are no such macros or
     * while the dashboard is open.
     */
    private final BalfPanel macroToolbar;
    /**
     * Switches the centre of the window between the table, the two empty-state prompts and the
     * dashboard, using the TABLE_STATE_* card names and DashboardController.TABLE_STATE.
     */
    private final CardLayout tableStateLayout = new CardLayout();
    private final JPanel tableStatePanel;
    private BalfLabel emptyTableMessage;
    private BalfButton emptyTableAction;
    /**
     * Logical tables in tab order, so the tab at index i always describes the table at index i.
     * reloadLogicalTableTabs rebuilds both together, and saveLogicalTableOrder moves entries to
     * follow a dragged tab.
     */
    private final ArrayList<eTraxionHelperFunctions.LogicalTable> logicalTables = new ArrayList<>();
    /**
     * Macros loaded for the current logical table. saveCurrentMacroScopes splits this list into
     * macros of the current table and macros for all tables when it writes them back.
     */
    private final ArrayList<MacroDefinition> currentTableMacros;
    /**
     * A single worker thread, so macros run one at a time and off the event thread.
     */
    private final ExecutorService macroExecutor = Executors.newSingleThreadExecutor();
    /**
     * True while a macro is running. Both runMacro and runTriggeredMacros drop a new run instead
     * of queueing it while this is set, and handleMacroTableEvent ignores model events during a
     * run so a macro's own writes start no further macros.
     */
    private final AtomicBoolean macroRunning = new AtomicBoolean(false);
    /**
     * Column filters for each logical table id, keyed by column name, each holding the display
     * values that are allowed; a row must match one value in every filtered column.
     */
    private final Map<String, Map<String, Set<String>>> tableFilters = new HashMap<>();
    /**
     * Marking filter for each logical table id: the marking ids chosen, of which a row needs at
     * least one to stay visible.
     */
    private final Map<String, Set<String>> markingFilters = new HashMap<>();
    /**
     * Marking definitions loaded from the open database; the same list object is passed to the
     * table, so it is cleared and refilled rather than replaced.
     */
    private final ArrayList<RecordMarking> recordMarkings = new ArrayList<>();
    private final boolean suppressMacroEvents = false;
    /**
     * When checked, updateReporter shows the option window for map and comment bank columns as the
     * selection moves.
     */
    BalfMenuBar.CheckBoxMenuItem showMapPreview;
    BalfMenuBar.MenuItem undoMenuItem;
    BalfMenuBar.MenuItem redoMenuItem;
    RecentFilesManager recentFilesManager;
    /**
     * Path of the open database, or null for an unsaved project; saving, markings, macros, tables
     * and autosave all check it first.
     */
    String currentFile = null;
    Color borderColor = new Color(30, 60, 80);
    /**
     * Created on the first map preview and reused, with its options replaced for each new cell.
     */
    MapViewSelector floatingOptionsWindow;
    /**
     * Created the first time Open Report View is used; after that updateReporter refreshes its
     * content on every selection change.
     */
    ReportView linkedReporter = null;
    ImageIcon logoFull;
    ImageIcon logoMain;
    /**
     * Report template text, "" when there is none; it is saved under the "template" setting and
     * compared by setReportTemplate before marking anything dirty.
     */
    String template = "";
    BalfMenuBar.Menu fileMenu;
    BalfMenuBar.Menu recentFiles;
    /**
     * Taskbar copy of the recent files menu, using AWT items because the taskbar menu is an AWT
     * PopupMenu.
     */
    Menu recentItems;
    /**
     * In-memory copy of gui.properties; setProperty changes it and flags it, and saveGUISettings
     * writes it out.
     */
    Properties guiProperties;
    /**
     * saveGUISettings writes the file only while this is true.
     */
    boolean propertiesChanged = false;
    BalfScrollbarPane scrollPane;
    BalfMenuBar.CheckBoxMenuItem useMacMenuBarMenuItem;
    /**
     * Read from the USE_MAC_MENUBAR setting; when true the menu bar is installed as a system menu
     * bar at the end of the constructor.
     */
    boolean useMacMenuBar;
    /**
     * Macro name to macro code, handed to the macro editor; loadMacros and configureMacro keep it
     * in step with currentTableMacros.
     */
    HashMap<String, String> macros = new HashMap<String, String>();
    String themePath = eTraxion.INSTALL_PATH + "theme.blt";
    ReportBuilderMain _this;
    /**
     * Created by the first openMacroEditor call and reused; it is disposed and set to null on a
     * table switch, or when a macro of the current scope is deleted, so the next open builds a
     * fresh one.
     */
    ZPEMacroEditor.Handle macroInterface;
    // The macro of another table last opened from Manage Macros ▸ Edit; its Save goes to its own table.
    MacroDefinition otherTableMacro;
    BalfMenuBar.Menu macrosMenu;
    /**
     * True when the macOS About handler was installed, in which case the Help menu leaves out its
     * own About item unless the Mac menu bar is off and the handler failed.
     */
    boolean aboutAdded = false;
    /**
     * While false the undo listener records nothing. Code that builds its own undo edit saves the
     * old value, turns this off and restores the saved value in a finally block, so nested calls
     * leave it as they found it.
     */
    boolean monitorForUndo = true;
    /**
     * Written by the model's setValueAt just before every write and read by the undo listener
     * right after, so it always holds the value the last written cell had before that write.
     */
    private Object previousCellValue;
    private boolean macroToolbarHasButtonMacros;
    /**
     * Name of the card shown last; it starts as "" so the first showTableState call always
     * switches card.
     */
    private String visibleTableState = "";
    private DashboardController dashboardController;
    private BalfMenuBar menuBar;
    private MenuController menuController;
    private DataTable table;
    private RecordMarkingColumn markingColumn;
    private DefaultTableModel tableModel;
    /**
     * Sorter that the table uses for sorting and for every row filter built in
     * applyCurrentTableQuery.
     */
    private PinnedTrailingRowSorter tableSorter;
    /**
     * While true, sort key changes are not written to the database; it is set when sort keys are
     * cleared or restored by code rather than by the user.
     */
    private boolean restoringTableSort;
    /**
     * Trimmed search box text, re-read on every key release; empty means no text search.
     */
    private String tableSearchText = "";
    /**
     * Row id to the ids of the markings assigned to that row in the current logical table.
     */
    private Map<String, Set<String>> recordMarkingAssignments = new HashMap<>();
    private BalfMenuBar.Menu addMarkingMenu;
    private BalfContextMenu.Menu contextAddMarkingMenu;
    private BalfContextMenu markingColumnMenu;
    private BalfMenuBar.CheckBoxMenuItem darkModeItem;
    /**
     * Width and height in pixels of each quick action button.
     */
    private static final int TABLE_QUICK_ACTION_SIZE = 60;
    private boolean tableQuickActionsEnabled;
    private JPopupMenu tableQuickActionsPopup;
    /**
     * Table point of the last mouse press, used to place the quick actions popup; null until the
     * table is first clicked.
     */
    private Point lastTableMousePoint;
    private BalfContextMenu.MenuItem hideColumnContextItem;
    private BalfMenuBar.MenuItem cutItem;
    private BalfMenuBar.MenuItem copyItem;
    private BalfMenuBar.MenuItem duplicateUpMenuItem;
    private BalfMenuBar.MenuItem duplicateDownMenuItem;
    private BalfContextMenu.MenuItem cutItemContextItem;
    private BalfContextMenu.MenuItem copyItemContextItem;
    private BalfMenuBar.MenuItem hideColumnItem;
    private BalfMenuBar.MenuItem showAllHiddenColumnsItem;
    /**
     * Watcher for the open .db file; openFile shuts down the old one before starting one for the
     * new path, and encrypted files get none.
     */
    private FileWatcherThread fileWatcher;
    /**
     * Time of the last write this window made; external refreshes within 2000 ms of it are skipped
     * so the window does not react to its own write.
     */
    private long lastLocalSave;
    /**
     * True during refreshExternalChanges; it blocks re-entry, autosave and column width saves
     * while remote data is being loaded.
     */
    private boolean externalRefreshRunning;
    /**
     * True while the recent files menus are rebuilt, so a listener fired during the rebuild opens
     * nothing.
     */
    private boolean rebuildingRecentFiles;
    /**
     * State signature last seen for the current table, taken after each own write or refresh; an
     * external event whose signature matches it is ignored.
     */
    private String observedExternalState = "";
    /**
     * Set when an external refresh had to be put off; the deferred refresh timer runs it once
     * editing has finished.
     */
    private boolean externalRefreshPending;
    private Timer deferredExternalRefreshTimer;
    private Timer autosaveTimer;
    private Timer columnWidthAutosaveTimer;
    private boolean autosaveInProgress;
    private boolean autosaveDirtyObserved;
    /**
     * Table change revision seen at the last autosave check; -1 until the first check, so the
     * first revision seen always counts as new.
     */
    private long autosaveObservedRevision = -1;
    private long autosaveLastChangeAt;
    /**
     * Set when the template, accent colour, project name or macros change. Those are stored as
     * settings and macro rows, not table changes, so this flag forces the next save to write them
     * and makes autosave see unsaved work.
     */
    private boolean databaseMetadataDirty;
    private Color projectAccentColour = RenameDialog.DEFAULT_COLOUR;
    /**
     * Read from AUTO_SAVE, which defaults to on when the setting is missing.
     */
    private boolean autoSaveEnabled = true;
    private BalfMenuBar.CheckBoxMenuItem autoSaveItem;
    private BalfMenuBar.MenuItem collaborationStatusItem;
    private QueryConsolePanel queryConsole;
    private BalfTabPane tableTabs = new BalfTabPane(BalfTabPane.TabStyle.SIMPLE);
    /**
     * While true, tab selection changes do not switch tables and tab moves are not saved; it is
     * set around every tab change made by code.
     */
    private boolean changingTableTabs;
    /**
     * Password of an encrypted project, or null. While set, saves write an encrypted .pdb file,
     * external refreshes are skipped and other tables are not loaded for macros.
     */
    private String password;
    /**
     * Borderless window built on first use and reused for every row preview.
     */
    private JWindow hoverReportPreviewWindow;
    private JEditorPane hoverReportPreviewPane;

  public ReportBuilderMain(int rounding) {
    super("eTraxion :: Report Builder", rounding, new Color(40, 75, 99), Color.white, new ImageIcon(eTraxion.standardIcon.getImage().getScaledInstance(20, 20, Image.SCALE_SMOOTH)));

    // These final fields must be assigned before the try block so that they are set on every path,
    // including when a later step throws.
    _frame = this;
    macros = new HashMap<>();
    macroToolbar = new BalfPanel();
    tableStatePanel = new JPanel(tableStateLayout);
    currentTableMacros = new ArrayList<>();
    tableSearchText = "";
    projectAccentColour = RenameDialog.DEFAULT_COLOUR;
    autoSaveEnabled = true;
    tableTabs = new BalfTabPane(BalfTabPane.TabStyle.SIMPLE);

    try {
      _this = this;
      String path = eTraxion.INSTALL_PATH + "gui.properties";
      File settingsFile = new File(path);
      // When no settings file exists an empty one is written first. propertiesChanged is raised
      // for that one call only, because saveGUISettings writes nothing while it is false.
      if (!settingsFile.exists()) {
        propertiesChanged = true;
        saveGUISettings(new Properties());
        propertiesChanged = false;
      }

      try {
        guiProperties = HelperFunctions.readProperties(eTraxion.INSTALL_PATH + "/gui.properties");
      } catch (IOException ignored) {
        // An unreadable settings file leaves every setting at its default.
        guiProperties = new Properties();
      }

      if (HelperFunctions.isMac() && useMacMenuBar) {
        System.setProperty("apple.laf.useScreenMenuBar", "true");
      }

      setTitle("eTraxion :: Report Builder");

      // The tab pane is replaced here, before anything adds it to the layout, so the setting only
      // needs to be read once at startup.
      if (guiProperties.containsKey("USE_STANDARD_TABS") && guiProperties.get("USE_STANDARD_TABS").equals("true")) {
        tableTabs = new BalfTabPane(BalfTabPane.TabStyle.DEFAULT);
      }

      menuController = new MenuController();
      menuBar = menuController.getMenuBar();
      fileMenu = menuController.menu("File");
      recentFiles = menuController.menu("Recent files");
      recentFiles.setFadedOnNoItems(true);
      recentItems = new Menu("Recent Items");
      getContentPane().setBackground(borderColor);
      getContentPane().setMinimumSize(new Dimension(600, 400));

      // Any value other than "true" turns the Mac menu bar off.
      if (guiProperties.containsKey("USE_MAC_MENUBAR")) {
        useMacMenuBar = (guiProperties.get("USE_MAC_MENUBAR").toString().equals("true"));
      }

      if (useMacMenuBar) {
        useMacMenuBar(menuBar);
      }

      setMenu(menuBar);
      getMenu().setPaneColour(new Color(5, 78, 159));

      // The custom title bar and its listeners exist only when the system UI is off; with the
      // system UI the window uses the platform frame.
      if (!BalfLafManager.getInstance().isSystemUI()) {
        applyProjectAccentColour(projectAccentColour);
        setTitleBarText("Untitled");
        // A double click opens the project's folder in the system file browser; other clicks open
        // the dialog that renames the project and picks its accent colour.
        getTitleBar().setTitleBarLabelListener(e -> {
          if (e.getClickCount() == 2) {
            if (currentFile != null) {
              File folder = new File(currentFile).getParentFile();
              if (Desktop.isDesktopSupported()) {
                try {
                  Desktop.getDesktop().open(folder);
                } catch (IOException ignored) {
                }
              }
            }
          } else {
            RenameDialog.Result result = RenameDialog.showProjectAppearanceDialog(this, getTitleBar().getLabelText(), projectAccentColour);
            if (result != null) {
              getTitleBar().setLabelText(result.name);
              // The new name and colour are saved as database metadata, so the flag makes the next
              // save or autosave write them.
              applyProjectAccentColour(result.colour);
              databaseMetadataDirty = true;
            }
          }
        });

        // The close button runs the exit handler, which saves the window's size and position with
        // closeUp and ends the process.
        getTitleBar().setCloseListener(e -> {
          exitEvent();
        });
      }

      URL logoFullUrl = ReportBuilderMain.class.getResource("/files/etraxion_logo_big.png");
      assert logoFullUrl != null;
      // The large logo is drawn from the macOS icon scaled to 100 by 100 pixels and is shown in
      // the changelog dialog.
      logoFull = new ImageIcon(eTraxion.macIcon.getImage().getScaledInstance(100, 100, Image.SCALE_SMOOTH));

      URL logoMainUrl = ReportBuilderMain.class.getResource("/files/etraxion_mini_shadow.png");
      assert logoMainUrl != null;
      // The small logo, scaled to 200 by 200 pixels, appears in the About dialog.
      logoMain = new ImageIcon(new ImageIcon(logoMainUrl).getImage().getScaledInstance(200, 200, Image.SCALE_SMOOTH));

      if (HelperFunctions.isMac()) {
        setIconImage(eTraxion.macIcon.getImage());
      } else {
        setIconImage(eTraxion.standardIcon.getImage());
      }

      // Not every platform supports setting a taskbar icon, so a failure here is ignored.
      try {
        if (Taskbar.isTaskbarSupported()) {
          Taskbar taskbar = Taskbar.getTaskbar();
          if (HelperFunctions.isMac()) {
            taskbar.setIconImage(eTraxion.macIcon.getImage());
          } else {
            taskbar.setIconImage(eTraxion.standardIcon.getImage());
          }
        }
      } catch (Exception ignored) {
      }

      // Sets the platform look and feel with anti-aliased text; failures leave the default look
      // and feel.
      try {
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        UIManager.put("swing.aatext", Boolean.TRUE);
        System.setProperty("awt.useSystemAAFontSettings", "lcd");
      } catch (Exception ignored) {
      }

      getTitleBar().setIcon(new ImageIcon(eTraxion.macIcon.getImage().getScaledInstance(20, 20, Image.SCALE_SMOOTH)));

      // The platform shortcut modifier, Command on macOS and Control elsewhere, used for all menu
      // accelerators below.
      int modifierKey = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();

      setSize(800, 600);
      // The frame never closes by itself; every close request goes through exitEvent, which can
      // offer to save or keep the window open.
      setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
      // Closing the window itself (the system UI's frame, or the system's close key) runs the
      // exit handler too, so unsaved changes are offered for saving first.
      addWindowListener(new WindowAdapter() {
        @Override
        public void windowClosing(WindowEvent e) {
          exitEvent();
        }
      });
      setLocationRelativeTo(null);
      readStandardProperties(guiProperties);

      // DARK_MODE "true" turns dark mode on, "system" follows the operating system setting, and
      // any other value turns it off; with no setting the current mode is kept.
      if (guiProperties.containsKey("DARK_MODE") && !BalfLafManager.getInstance().isSystemUI()) {
        if (guiProperties.get("DARK_MODE").equals("true")) {
          switchOnDarkMode();
        } else if (guiProperties.get("DARK_MODE").equals("system") && HelperFunctions.isDarkMode()) {
          switchOnDarkMode();
        } else {
          switchOffDarkMode();
        }
      }

      BalfMessageChecker.checkForMessage(this, "eTraxion");

      // On macOS, About, Preferences and Quit come from the application menu handlers; a failure
      // to install them is ignored and aboutAdded stays false.
      if (HelperFunctions.isMac()) {
        try {
          macOS.addAboutDialog(this::showAbout);
          aboutAdded = true;
        } catch (Exception ignored) {
        }

        try {
          macOS.addPreferencesDialog(this::editeTraxionSettings);
          macOS.addQuitHandler(this::exitEvent);
        } catch (Exception ignored) {
        }
      }

      BalfMenuBar.MenuItem newItem = menuController.item("New");
      newItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, modifierKey));

      BalfMenuBar.MenuItem openItem = menuController.item("Open");
      openItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, modifierKey));

      BalfMenuBar.MenuItem importDataFromCsv = menuController.item("Import Data from CSV");
      BalfMenuBar.MenuItem importStructureFromConfigurationFile = menuController.item("Import Columns from Configuration File");
      BalfMenuBar.MenuItem importStructureFromExistingDatabaseFile = menuController.item("Import Structure from Existing Database File");

      BalfMenuBar.MenuItem saveItem = menuController.item("Save");
      saveItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, modifierKey));

      BalfMenuBar.MenuItem saveAsItem = menuController.item("Save As");
      saveAsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, modifierKey | InputEvent.SHIFT_DOWN_MASK));
      autoSaveItem = menuController.checkItem("Auto Save");
      // The setting is read before the menu item is shown, so the check mark matches the stored
      // value.
      autoSaveEnabled = !guiProperties.containsKey("AUTO_SAVE") || guiProperties.getProperty("AUTO_SAVE").equals("true");
      autoSaveItem.setSelected(autoSaveEnabled);
      autoSaveItem.addActionListener(e -> {
        autoSaveEnabled = autoSaveItem.isSelected();
        setProperty("AUTO_SAVE", String.valueOf(autoSaveEnabled));
        saveGUISettings(guiProperties);
      });
      // Hidden and disabled until updateCollaborationStatus reports more than one active user.
      collaborationStatusItem = menuController.item("Collaboration: no file open");
      collaborationStatusItem.setEnabled(false);
      collaborationStatusItem.setVisible(false);

      BalfMenuBar.MenuItem exportDataToCsv = menuController.item("Export table to CSV");
      exportDataToCsv.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, modifierKey));
      BalfMenuBar.MenuItem exportStructureToConfigurationFile = menuController.item("Export database structure to configuration file");

      BalfMenuBar.MenuItem passwordProtect = menuController.item("Password Protect");

      BalfMenuBar.MenuItem editeTraxionProperties = menuController.item("Edit eTraxion Properties");
      BalfMenuBar.MenuItem generationPropertiesItem = menuController.item("Generation Properties…");
      BalfMenuBar.MenuItem exitItem = menuController.item("Exit");

      // Quit is Command+Q on macOS and Alt+F4 elsewhere.
      if (HelperFunctions.isMac()) {
        exitItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, modifierKey));
      } else {
        exitItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, KeyEvent.ALT_DOWN_MASK));
      }

      // Recent files are kept in their own properties file, separate from gui.properties.
      recentFilesManager = new RecentFilesManager(eTraxion.INSTALL_PATH + "/etraxion.props", "eTraxion");

      BalfMenuBar.Menu importMenu = menuController.menu("Import");
      importMenu.add(importDataFromCsv);
      importMenu.add(importStructureFromConfigurationFile);
      importMenu.add(importStructureFromExistingDatabaseFile);

      BalfMenuBar.Menu exportMenu = menuController.menu("Export");
      exportMenu.add(exportDataToCsv);
      exportMenu.add(exportStructureToConfigurationFile);

      fileMenu.add(newItem);
      fileMenu.add(menuController.separator());
      fileMenu.add(openItem);
      fileMenu.add(recentFiles);
      fileMenu.add(importMenu);
      fileMenu.add(menuController.separator());
      fileMenu.add(saveItem);
      fileMenu.add(saveAsItem);
      fileMenu.add(autoSaveItem);
      fileMenu.add(collaborationStatusItem);
      fileMenu.add(exportMenu);
      fileMenu.add(menuController.separator());
      fileMenu.add(generationPropertiesItem);
      fileMenu.add(menuController.separator());
      fileMenu.add(passwordProtect);

      // On macOS the properties and exit items come from the application menu instead, so they are
      // only added to the File menu elsewhere.
      if (!HelperFunctions.isMac()) {
        fileMenu.add(menuController.separator());
        fileMenu.add(editeTraxionProperties);
        fileMenu.add(menuController.separator());
        fileMenu.add(exitItem);
      }

      menuBar.add(fileMenu);

      // Fills both recent file menus before the window is shown.
      updateRecentFiles();

      BalfMenuBar.Menu editMenu = menuController.menu("Edit");
      undoMenuItem = menuController.item("Undo");
      undoMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, modifierKey));

      redoMenuItem = menuController.item("Redo");
      redoMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, modifierKey));

      cutItem = menuController.item("Cut");
      cutItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, modifierKey));

      copyItem = menuController.item("Copy");
      copyItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, modifierKey));

      BalfMenuBar.MenuItem pasteItem = menuController.item("Paste");
      pasteItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, modifierKey));

      BalfMenuBar.MenuItem findItem = menuController.item("Find");
      findItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, modifierKey));

      BalfMenuBar.MenuItem emojis = menuController.item("Emojis");

      // Command+Control+Space on macOS and Control+Shift+E elsewhere open the emoji window for the
      // selected cell.
      if (HelperFunctions.isMac()) {
        emojis.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, KeyEvent.CTRL_DOWN_MASK | KeyEvent.META_DOWN_MASK));
      } else {
        emojis.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK));
      }

      editMenu.add(undoMenuItem);
      editMenu.add(redoMenuItem);
      editMenu.add(menuController.separator());
      editMenu.add(cutItem);
      editMenu.add(copyItem);
      editMenu.add(pasteItem);
      editMenu.add(menuController.separator());
      editMenu.add(findItem);
      editMenu.add(menuController.separator());
      editMenu.add(emojis);

      menuBar.add(editMenu);

      BalfMenuBar.Menu viewMenu = menuController.menu("View");
      BalfMenuBar.CheckBoxMenuItem showRowSelection = menuController.checkItem("Show Row Selection");
      BalfMenuBar.CheckBoxMenuItem showColumnSelection = menuController.checkItem("Show Column Selection");
      BalfMenuBar.CheckBoxMenuItem enableRowFocus = menuController.checkItem("Enable Row Focus");
      BalfMenuBar.CheckBoxMenuItem showCellBorders = menuController.checkItem("Show Cell Borders");
      BalfMenuBar.CheckBoxMenuItem reviewMode = menuController.checkItem("Review Changes from Other Users");
      BalfMenuBar.CheckBoxMenuItem viewRawData = menuController.checkItem("View Raw Data");
      BalfMenuBar.CheckBoxMenuItem showTableQuickActions = menuController.checkItem("Show Table Quick Actions");
      showMapPreview = menuController.checkItem("Show Map Previews");

      darkModeItem = menuController.checkItem("Dark Mode");

      // The check marks mirror the state the look-and-feel manager already has at startup.
      if (BalfLafManager.getInstance().isDarkModeEnabled()) {
        darkModeItem.setSelected(true);
      }

      BalfMenuBar.CheckBoxMenuItem useSystemUiMenuItem = menuController.checkItem("Use System UI");

      if (BalfLafManager.getInstance().isSystemUI()) {
        useSystemUiMenuItem.setSelected(true);
      }

      BalfMenuBar.MenuItem chooseATheme = menuController.item("Choose a Theme");

      hideColumnItem = menuController.item("Hide Column(s)");
      hideColumnItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_H, modifierKey | KeyEvent.SHIFT_DOWN_MASK));
      hideColumnItem.setEnabled(false);

      showAllHiddenColumnsItem = menuController.item("Show All Hidden Column(s)");
      showAllHiddenColumnsItem.setEnabled(false);

      BalfMenuBar.MenuItem filterMenu = menuController.item("Filter");

      viewMenu.add(showRowSelection);
      viewMenu.add(showColumnSelection);
      viewMenu.add(enableRowFocus);
      viewMenu.add(showCellBorders);
      viewMenu.add(reviewMode);
      viewMenu.add(viewRawData);
      viewMenu.add(showTableQuickActions);
      viewMenu.add(menuController.separator());
      viewMenu.add(showMapPreview);
      viewMenu.add(menuController.separator());

      // Dark mode and themes only apply to the custom UI, so these items are left out with the
      // system UI.
      if (!BalfLafManager.getInstance().isSystemUI()) {
        viewMenu.add(darkModeItem);
      }

      viewMenu.add(useSystemUiMenuItem);

      if (!BalfLafManager.getInstance().isSystemUI()) {
        viewMenu.add(chooseATheme);
      }

      // The Mac menu bar item exists only on macOS; the listener below is added under the same
      // check.
      if (HelperFunctions.isMac()) {
        useMacMenuBarMenuItem = menuController.checkItem("Use Mac Menubar");

        if (useMacMenuBar) {
          useMacMenuBarMenuItem.setSelected(true);
        }
      }

      if (HelperFunctions.isMac()) {
        viewMenu.add(useMacMenuBarMenuItem);
      }

      viewMenu.add(menuController.separator());
      viewMenu.add(hideColumnItem);
      viewMenu.add(showAllHiddenColumnsItem);
      viewMenu.add(menuController.separator());
      viewMenu.add(filterMenu);

      menuBar.add(viewMenu);

      BalfMenuBar.Menu reporting = menuController.menu("Reporting");
      BalfMenuBar.MenuItem openReportTemplateItem = menuController.item("Open Report Template Editor");
      BalfMenuBar.MenuItem generateAllReportItem = menuController.item("Generate List of Reports");
      generateAllReportItem.setToolTipText("Generate all reports. Use this feature to generate a single list of everyone's reports.");
      BalfMenuBar.MenuItem mailMergeReports = menuController.item("Mail Merge Reports");
      mailMergeReports.setToolTipText("Create a mail merge of reports. Use this feature to generate an individual report for each person.");
      BalfMenuBar.CheckBoxMenuItem useReportPreviewPopups = menuController.checkItem("Use Report Preview Popups");
      BalfMenuBar.MenuItem openReportView = menuController.item("Open Report View");
      BalfMenuBar.Menu bankReportMenu = menuController.menu("Comment Bank Comments");
      BalfMenuBar.MenuItem regenerateAllCommentBankCommentsItem = menuController.item("Regenerate All");
      BalfMenuBar.MenuItem regenerateCommentBankCommentsItem = menuController.item("Regenerate For This Row");
      BalfMenuBar.MenuItem recordViewMenuItem = menuController.item("Open Record View");
      BalfMenuBar.MenuItem dashboardMenuItem = menuController.item("Open Dashboard");

      reporting.add(openReportTemplateItem);
      reporting.add(generateAllReportItem);
      reporting.add(menuController.separator());
      reporting.add(mailMergeReports);
      reporting.add(menuController.separator());
      reporting.add(useReportPreviewPopups);
      reporting.add(openReportView);
      reporting.add(menuController.separator());
      reporting.add(bankReportMenu);
      reporting.add(menuController.separator());
      reporting.add(recordViewMenuItem);
      reporting.add(dashboardMenuItem);
      bankReportMenu.add(regenerateAllCommentBankCommentsItem);
      bankReportMenu.add(regenerateCommentBankCommentsItem);

      menuBar.add(reporting);

      BalfMenuBar.Menu generation = menuController.menu("Generation");
      BalfMenuBar.MenuItem submitUnityReportsItem = menuController.item("Submit Unity Reports");
      BalfMenuBar.MenuItem unityReportProducerItem = menuController.item("Unity Report Producer");

      generation.add(submitUnityReportsItem);
      generation.add(menuController.separator());
      generation.add(unityReportProducerItem);
      menuBar.add(generation);

      BalfMenuBar.Menu tableMenu = menuController.menu("Table");
      BalfMenuBar.MenuItem newTableItem = menuController.item("New Table");
      BalfMenuBar.MenuItem renameTableItem = menuController.item("Rename Table");
      BalfMenuBar.MenuItem deleteTableItem = menuController.item("Delete Table");

      tableMenu.add(newTableItem);
      tableMenu.add(renameTableItem);
      tableMenu.add(deleteTableItem);
      tableMenu.add(menuController.separator());

      BalfMenuBar.MenuItem editColumnData = menuController.item("Edit Column Data");
      editColumnData.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_K, modifierKey));
      tableMenu.add(editColumnData);

      newTableItem.addActionListener(e -> createLogicalTable());
      renameTableItem.addActionListener(e -> renameCurrentLogicalTable());
      deleteTableItem.addActionListener(e -> deleteCurrentLogicalTable());

      BalfMenuBar.MenuItem insertColumn = menuController.item("Insert Column");
      insertColumn.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, modifierKey));
      tableMenu.add(insertColumn);
      BalfMenuBar.MenuItem copyColumnStructure = menuController.item("Copy Column Structure");
      copyColumnStructure.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, modifierKey | InputEvent.ALT_DOWN_MASK));
      tableMenu.add(copyColumnStructure);
      BalfMenuBar.MenuItem deleteSelectedColumnsItem = menuController.item("Delete Selected Column(s)");
      tableMenu.add(deleteSelectedColumnsItem);
      deleteSelectedColumnsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, modifierKey | InputEvent.SHIFT_DOWN_MASK));

      tableMenu.add(menuController.separator());

      BalfMenuBar.MenuItem addNewEntryItem = menuController.item("Add New Entry");
      addNewEntryItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, modifierKey));
      tableMenu.add(addNewEntryItem);

      BalfMenuBar.MenuItem removeSelectedEntriesItem = menuController.item("Remove Selected Entries");
      removeSelectedEntriesItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, modifierKey | InputEvent.SHIFT_DOWN_MASK));
      tableMenu.add(removeSelectedEntriesItem);

      tableMenu.add(menuController.separator());

      duplicateUpMenuItem = menuController.item("Duplicate up");
      duplicateUpMenuItem.setEnabled(false);
      tableMenu.add(duplicateUpMenuItem);
      duplicateUpMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.ALT_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK));

      duplicateDownMenuItem = menuController.item("Duplicate down");
      duplicateDownMenuItem.setEnabled(false);
      tableMenu.add(duplicateDownMenuItem);
      duplicateDownMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.ALT_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK));

      tableMenu.add(menuController.separator());

      BalfMenuBar.MenuItem formattingRules = menuController.item("Formatting Rules");
      BalfMenuBar.MenuItem inputLimits = menuController.item("Input Limits");

      tableMenu.add(formattingRules);
      tableMenu.add(inputLimits);

      menuBar.add(tableMenu);

      BalfMenuBar.Menu toolsMenu = menuController.menu("Tools");

      BalfMenuBar.Menu markingsMenu = menuController.menu("Markings");
      BalfMenuBar.MenuItem manageMarkingsItem = menuController.item("Manage Markings");
      BalfMenuBar.MenuItem filterByMarkingItem = menuController.item("Filter by Marking");
      // Hidden until markings exist; rebuildAddMarkingMenus shows it when at least one marking is
      // defined.
      addMarkingMenu = menuController.menu("Add Marking");

      markingsMenu.add(manageMarkingsItem);
      markingsMenu.add(filterByMarkingItem);
      markingsMenu.add(addMarkingMenu);
      addMarkingMenu.setVisible(false);

      toolsMenu.add(markingsMenu);
      toolsMenu.add(menuController.separator());

      manageMarkingsItem.addActionListener(event -> manageRecordMarkings());
      filterByMarkingItem.addActionListener(event -> filterByRecordMarking());
      // The marking items are rebuilt each time the menu opens, so their check marks and enabled
      // state follow the row selected at that moment.
      markingsMenu.addMenuListener(new MenuListener() {
        @Override
        public void menuSelected(MenuEvent event) {
          rebuildAddMarkingMenus();
        }

        @Override
        public void menuDeselected(MenuEvent event) {
        }

        @Override
        public void menuCanceled(MenuEvent event) {
        }
      });

      BalfMenuBar.MenuItem queryConsoleItem = menuController.item("Query Console");
      queryConsoleItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_J, modifierKey));
      toolsMenu.add(queryConsoleItem);
      toolsMenu.add(menuController.separator());

      BalfMenuBar.MenuItem macroEditorItem = menuController.item("Open ZPE Macro Interface Editor");
      toolsMenu.add(macroEditorItem);

      macrosMenu = menuController.menu("Macros");
      macrosMenu.setFadedOnNoItems(true);
      toolsMenu.add(macrosMenu);
      BalfMenuBar.MenuItem manageMacrosItem = menuController.item("Manage Macros");
      toolsMenu.add(manageMacrosItem);

      toolsMenu.add(menuController.separator());

      BalfMenuBar.MenuItem dashboardEditorItem = menuController.item("Dashboard Editor");
      toolsMenu.add(dashboardEditorItem);
      toolsMenu.add(menuController.separator());

      BalfMenuBar.Menu usefulTools = menuController.menu("Useful tools");

      BalfMenuBar.MenuItem sexToPronoun = menuController.item("Convert sex to pronoun");
      usefulTools.add(sexToPronoun);

      BalfMenuBar.MenuItem subjectPronounToObjectPronoun = menuController.item("Convert subject pronoun to object pronoun");
      usefulTools.add(subjectPronounToObjectPronoun);

      toolsMenu.add(usefulTools);

      BalfMenuBar.Menu pluginsMenu = menuController.menu("Plugins");
      pluginsMenu.setFadedOnNoItems(true);
      toolsMenu.add(pluginsMenu);
      toolsMenu.add(menuController.separator());

      BalfMenuBar.MenuItem generateChartOnColumnDataItem = menuController.item("Generate Chart on Column Data");
      BalfMenuBar.MenuItem generateChartOnRowDataItem = menuController.item("Generate Chart on Row Data");
      toolsMenu.add(generateChartOnColumnDataItem);
      toolsMenu.add(generateChartOnRowDataItem);

      menuBar.add(toolsMenu);

      BalfMenuBar.Menu helpMenu = menuController.menu("Help");
      BalfMenuBar.MenuItem showOutputViewerItem = menuController.item("Show Output Viewer");
      helpMenu.add(showOutputViewerItem);
      helpMenu.add(menuController.separator());

      BalfMenuBar.MenuItem aboutItem = menuController.item("About");
      // The Help menu gets its own About item unless macOS already provides one through the
      // application menu.
      if (!HelperFunctions.isMac() || (!useMacMenuBar && !aboutAdded)) {
        helpMenu.add(aboutItem);
        helpMenu.add(menuController.separator());
      }

      BalfMenuBar.MenuItem openProgramFolder = menuController.item("Open eTraxion Folder");
      // Failures to open the install folder are ignored.
      openProgramFolder.addActionListener(e -> {
        try {
          Desktop.getDesktop().open(new File(eTraxion.INSTALL_PATH));
        } catch (Exception ignored) {
        }
      });
      helpMenu.add(openProgramFolder);
      helpMenu.add(menuController.separator());

      BalfMenuBar.MenuItem websiteItem = menuController.item("Visit my website");
      helpMenu.add(websiteItem);
      BalfMenuBar.MenuItem goToProgramTrackerMenuItem = menuController.item("Go to eTraxion Tracker");
      goToProgramTrackerMenuItem.addActionListener(e -> {

        try {
          HelperFunctions.openWebsite("https://www.projectsite.example/projects/education/etraxion/tracker/");
        } catch (Exception ignored) {
        }
      });
      helpMenu.add(goToProgramTrackerMenuItem);
      BalfMenuBar.MenuItem provideFeedbackItem = menuController.item("Provide Feedback");
      helpMenu.add(provideFeedbackItem);
      provideFeedbackItem.addActionListener(e -> {
        try {
          HelperFunctions.openWebsite("https://www.projectsite.example/contact/?subject=etraxion%20Feedback");
        } catch (URISyntaxException | IOException ex) {
          BalfLafManager.showAlert(_frame, "Could not load the website.", "Failure");
        }
      });

      BalfMenuBar.MenuItem checkForUpdate = menuController.item("Check For Updates");
      helpMenu.add(checkForUpdate);
      checkForUpdate.addActionListener(e -> {
        // The result of the update check is shown either way.
        if (eTraxion.checkForUpdate()) {
          BalfLafManager.showAlert(_frame, "An update is available.", "Update");
        } else {
          BalfLafManager.showAlert(_frame, "No updates are available right now.", "Update");
        }
      });

      helpMenu.add(menuController.separator());

      BalfMenuBar.MenuItem changeLogView = menuController.item("View changelog");
      helpMenu.add(changeLogView);
      changeLogView.addActionListener(e -> {
        String changelog;
        try {
          // If the bundled changelog cannot be read an empty changelog is shown.
          changelog = HelperFunctions.getResource("/files/etraxion_changelog.txt");
        } catch (Exception ex) {
          changelog = "";
        }
        // The changelog is shown in an option pane with no buttons, made modal for the whole
        // application.
        JOptionPane optionPane = new JOptionPane(
            new ZPEChangelogDialog(_frame, changelog, "eTraxion changelog").getContentPane(),
            JOptionPane.PLAIN_MESSAGE,
            JOptionPane.DEFAULT_OPTION,
            logoFull,
            new String[]{}
        );

        JDialog changelogDialog = optionPane.createDialog(this, "eTraxion changelog");
        changelogDialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        changelogDialog.setVisible(true);
      });

      helpMenu.add(menuController.separator());

      BalfMenuBar.MenuItem saveDemoConfig = menuController.item("Save demo config");
      // Writes the demo configuration bundled with the program to a file the user picks.
      saveDemoConfig.addActionListener(e -> {
        File selectedFile = BalfFileChooser.showSaveDialog(
            this,
            "Save Demo Config",
            new FileNameExtensionFilter("JSON files (*.json)", "json"),
            new Color(40, 75, 99),
            Color.white,
            "eTraxion",
            null
        );

        if (selectedFile != null) {
          String data = "";
          try {
            data = HelperFunctions.getResource("/files/demoConfig.config");
          } catch (IOException ex) {
            BalfLafManager.showAlert(_frame, "Could not load the demo config file.", "Failure");
          }
          try {
            FileHelperFunctions.writeFile(selectedFile.getAbsolutePath(), data, false);
          } catch (IOException ex) {
            BalfLafManager.showAlert(_frame, "Could not save the demo config file.", "Failure");
          }
        }
      });

      helpMenu.add(saveDemoConfig);

      menuBar.add(helpMenu);

      // The table starts with no columns; columns arrive from the opened database or the new
      // column dialog.
      String[] columnHeaders = new String[]{};

      // Create table model and table
      // Each write keeps the value the cell held before it, so the undo listener records the real
      // "before" value whichever code made the change.
      tableModel = new DefaultTableModel(0, columnHeaders.length) {
        @Override
        public void setValueAt(Object aValue, int row, int column) {
          previousCellValue = getValueAt(row, column);
          super.setValueAt(aValue, row, column);
        }
      };
      tableModel.setColumnIdentifiers(columnHeaders);

      table = new DataTable(tableModel);
      // Model listeners run on every model change. This one starts triggered macros, the next
      // re-checks which card to show once the change is complete, and the one after notes the edit
      // for autosave.
      tableModel.addTableModelListener(this::handleMacroTableEvent);
      tableModel.addTableModelListener(event -> SwingUtilities.invokeLater(this::updateEmptyTableState));
      // Only cell updates count for autosave: structure changes and header row events are skipped,
      // as is anything while the table is not tracking changes.
      tableModel.addTableModelListener(event -> {
        if (event.getType() == javax.swing.event.TableModelEvent.UPDATE
            && event.getFirstRow() != javax.swing.event.TableModelEvent.HEADER_ROW
            && table.isTrackingChanges()) {
          SwingUtilities.invokeLater(this::noteAutosaveChange);
        }
      });
      // Adding a column saves at once instead of waiting for the idle delay.
      table.setColumnAddedListener(this::requestImmediateAutosave);
      table.setLinkNavigationListener(this::navigateToLinkedRecord);
      table.setLinkRenderersRefreshListener(this::refreshLinkRenderers);
      table.getTableHeader().setReorderingAllowed(true);
      configureColumnWidthAutosave();
      // The sorter keeps the trailing blank row pinned at the end; its listener stores the new
      // order whenever the user changes the sort.
      tableSorter = new PinnedTrailingRowSorter(table);
      table.setRowSorter(tableSorter);
      tableSorter.addRowSorterListener(event -> {
        if (event.getType() == RowSorterEvent.Type.SORT_ORDER_CHANGED) {
          saveCurrentTableSortOrder();
        }
      });
      // Shows a report preview beside the selected row when preview popups are on and a template
      // exists; it hides the popup for blank rows, empty selections and while the selection is
      // still adjusting.
      table.getSelectionModel().addListSelectionListener(e -> {
        if (e.getValueIsAdjusting()) {
          return;
        }
        if (!useReportPreviewPopups.isSelected() || template == null || template.trim().isEmpty()) {
          hideReportPreviewPopup();
          return;
        }
        int viewRow = table.getSelectedRow();
        if (viewRow < 0 || viewRow >= table.getRowCount()) {
          hideReportPreviewPopup();
          return;
        }
        // The view row is converted to a model row because sorting and filtering reorder the view.
        // The blank-row check works on model data; the report takes the view row and converts it itself.
        int modelRow = table.convertRowIndexToModel(viewRow);
        if (table.rowIsBlank(modelRow)) {
          hideReportPreviewPopup();
          return;
        }
        // The report is produced for the selected row from the current template and the table's
        // column data.
        String report = ReportGenerator.produceIndividualReport(
            template,
            viewRow,
            table,
            table.getColumnData());
        // The popup is anchored at the row's right edge, half way down the row: for a row 800
        // pixels wide and 24 high this is 800 pixels right and 12 down from the row's screen
        // corner, and showReportPreviewPopup adds 16 more to each.
        Rectangle rowRect = table.getCellRect(viewRow, 0, true);
        Point screenLocation = rowRect.getLocation();
        SwingUtilities.convertPointToScreen(screenLocation, table);
        screenLocation.x += rowRect.width;
        screenLocation.y += Math.max(0, rowRect.height / 2);
        showReportPreviewPopup(report, screenLocation);
      });
      BalfSearchBox searchBox;
      // The search box goes in the title bar when it is shown, and in the menu bar with the system
      // UI, which keeps the title bar out of the window.
      if (!BalfLafManager.getInstance().isSystemUI()) {
        searchBox = getTitleBar().addSearchBox();
      } else {
        searchBox = menuBar.addSearchBox();
      }

      searchBox.setPreferredSize(new Dimension(300, searchBox.getHeight()));
      searchBox.setPlaceholder("Search for something");
      // Every key release re-reads the box and reapplies the combined row filter, so results
      // follow the text as it is typed.
      searchBox.addKeyListener(new KeyAdapter() {
        @Override
        public void keyReleased(KeyEvent e) {
          ReportBuilderMain.this.tableSearchText = searchBox.getText().trim();
          applyCurrentTableQuery();
        }
      });

      // Get input map and action map
      InputMap im = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
      ActionMap am = table.getActionMap();

      // Binding the save shortcut to an action key that has no action overrides whatever binding
      // the table would otherwise use for that key.
      im.put(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), "none");
      // Cut copies the selection to the clipboard and then clears it as a single undoable edit.
      im.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), "Cut");
      am.put("Cut", new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
          table.copyTableSelectionToClipboard();
          clearSelectedCellsWithUndo();
        }
      });

      im.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), "Copy");
      am.put("Copy", new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
          table.copyTableSelectionToClipboard();
        }
      });

      im.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), "Paste");
      // Paste goes through pasteClipboardWithUndo so the whole paste is undone in one step.
      am.put("Paste", new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
          pasteClipboardWithUndo();
        }
      });
      im.put(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), "Find");
      // Find opens the same dialog as the Edit menu item.
      am.put("Find", new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
          findItem.doClick();
        }
      });

      // The preview popup is positioned in screen coordinates, so it is hidden when the window is
      // resized.
      addComponentListener(new ComponentAdapter() {
        @Override
        public void componentResized(ComponentEvent e) {
          hideReportPreviewPopup();
        }
      });

      // Columns keep their own widths and the table scrolls horizontally instead of squeezing them
      // into the window.
      table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
      table.setCellSelectionEnabled(true);
      table.setRowSelectionAllowed(true);
      table.setColumnSelectionAllowed(true);
      table.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
      table.setIntercellSpacing(new Dimension(0, 0));
      Font headerFont = UIManager.getFont("TableHeader.font");
      // Rows are the 14 point font size plus 10 pixels, which is 24 pixels high.
      Font customFont = new Font(headerFont.getName(), Font.PLAIN, 14);
      table.setFont(customFont);
      table.setRowHeight(customFont.getSize() + 10);
      table.getTableHeader().setFont(new Font(headerFont.getName(), Font.BOLD, 14));
      table.getTableHeader().setPreferredSize(new Dimension(0, 50));
      table.getTableHeader().setReorderingAllowed(true);
      table.getTableHeader().setDefaultRenderer(new DataTable.HeaderRenderer(table));

      BalfPanel mainContent = new BalfPanel(new BorderLayout());
      scrollPane = new BalfScrollbarPane();
      scrollPane.setViewportView(table);
      // The marking column sits in the scroll pane's row header and is shown only while the table
      // has marking definitions.
      markingColumn = new RecordMarkingColumn(table);
      table.addPropertyChangeListener("recordMarkings", event -> updateMarkingColumnVisibility());
      updateMarkingColumnVisibility();
      tableStatePanel.setOpaque(false);
      tableStatePanel.add(scrollPane, TABLE_STATE_DATA);
      tableStatePanel.add(buildEmptyTablePanel(), TABLE_STATE_EMPTY);
      tableStatePanel.add(buildEmptyEntriesPanel(), TABLE_STATE_NO_ENTRIES);
      // The dashboard shares the tabs, the macro toolbar and the menus with the table view; it is
      // handed the callbacks that hide the preview and re-check the visible card.
      dashboardController = new DashboardController(
          this,
          tableTabs,
          macroToolbar,
          menuController,
          this::hideReportPreviewPopup,
          this::updateEmptyTableState);
      tableStatePanel.add(dashboardController.getView(), DashboardController.TABLE_STATE);
      tableTabs.setPreferredSize(new Dimension(100, 40));
      // Selecting a tab loads that logical table, unless code is changing the tabs itself.
      tableTabs.addTabSelectionListener(tab -> {
        if (!changingTableTabs) {
          switchToSelectedLogicalTable();
        }
      });
      tableTabs.setReorderingEnabled(true);
      tableTabs.addTabOrderListener((fromIndex, toIndex, movedTab) -> saveLogicalTableOrder(fromIndex, toIndex));
      // A new window shows a single Untitled tab until a database is opened or saved.
      showUntitledTableTab();
      mainContent.add(tableTabs, BorderLayout.NORTH);
      mainContent.add(tableStatePanel, BorderLayout.CENTER);
      configureMacroToolbar();
      mainContent.add(macroToolbar, BorderLayout.EAST);
      updateEmptyTableState();
      // The console reads the database path on demand and its close callback hides it and lays the
      // window out again.
      queryConsole = new QueryConsolePanel(this, this::getCurrentDatabasePath,
          () -> {
            queryConsole.setVisible(false);
            mainContent.revalidate();
            mainContent.repaint();
          });
      queryConsole.setVisible(false);
      mainContent.add(queryConsole, BorderLayout.SOUTH);
      // The menu item toggles the console and focuses its query field when the console is shown.
      queryConsoleItem.addActionListener(event -> {
        boolean show = !queryConsole.isVisible();
        queryConsole.setVisible(show);
        mainContent.revalidate();
        mainContent.repaint();
        if (show) {
          queryConsole.focusQuery();
        }
      });
      scrollPane.setFocusBorderEnabled(false);
      add(mainContent, BorderLayout.CENTER);

      // Each stored view setting updates the check mark and the table together; a missing setting
      // keeps the table's default.
      if (guiProperties.containsKey("ROW_SELECTION")) {
        showRowSelection.setSelected(guiProperties.get("ROW_SELECTION").equals("true"));
        table.setRowHighlight(showRowSelection.isSelected());
      }

      if (guiProperties.containsKey("COLUMN_SELECTION")) {
        showColumnSelection.setSelected(guiProperties.get("COLUMN_SELECTION").equals("true"));
        table.setColumnHighlight(showColumnSelection.isSelected());
      }

      if (guiProperties.containsKey("ENABLE_ROW_FOCUS")) {
        enableRowFocus.setSelected(guiProperties.get("ENABLE_ROW_FOCUS").equals("true"));
        table.setRowFocusMode(enableRowFocus.isSelected());
      }

      showCellBorders.setSelected(guiProperties.containsKey("SHOW_CELL_BORDERS")
          && guiProperties.get("SHOW_CELL_BORDERS").equals("true"));
      table.setCellBordersVisible(showCellBorders.isSelected());
      reviewMode.setSelected(guiProperties.containsKey("REVIEW_MODE")
          && guiProperties.get("REVIEW_MODE").equals("true"));
      table.setReviewMode(reviewMode.isSelected());
      // Quick actions are off unless the setting is stored as true.
      tableQuickActionsEnabled = guiProperties.containsKey("SHOW_TABLE_QUICK_ACTIONS")
          && Boolean.parseBoolean(guiProperties.getProperty("SHOW_TABLE_QUICK_ACTIONS"));
      showTableQuickActions.setSelected(tableQuickActionsEnabled);

      if (!BalfLafManager.getInstance().isSystemUI()) {
        getFooter().setText("<html>&copy; Example Author 2025 - 2026 version 1.1.4 (<em>Waldron</em>) build " + eTraxion.getBuildVersion() + "</html>");
      }

      // Adds an open item and the recent files to the taskbar menu where the platform supports it;
      // failures are ignored.
      try {
        if (Taskbar.isTaskbarSupported()) {
          Toolkit.getDefaultToolkit();
          final Taskbar taskbar = Taskbar.getTaskbar();
          if (taskbar.isSupported(Taskbar.Feature.MENU)) {
            PopupMenu taskbarMenu = new PopupMenu();
            MenuItem openReports = new MenuItem("Open Reports file");
            openReports.addActionListener((ActionEvent e) -> {
              // Setting always-on-top and then clearing it brings the window in front of other
              // windows before the open dialog appears.
              _frame.setAlwaysOnTop(true);
              _frame.toFront();
              _frame.requestFocus();
              _frame.setAlwaysOnTop(false);
              openFrom();
            });
            taskbarMenu.add(openReports);
            taskbarMenu.add(recentItems);
            taskbar.setMenu(taskbarMenu);
          }
        }
      } catch (Exception ignored) {

      }

      BalfContextMenu popupMenu = new BalfContextMenu(new Color(244, 244, 244), new Color(50, 50, 50), new Color(230, 230, 230), new Color(174, 174, 174));
      cutItemContextItem = new BalfContextMenu.MenuItem("Cut", popupMenu);
      copyItemContextItem = new BalfContextMenu.MenuItem("Copy", popupMenu);
      popupMenu.add(cutItemContextItem);
      popupMenu.add(copyItemContextItem);
      popupMenu.add(new BalfContextMenu.Separator(popupMenu));

      BalfContextMenu.MenuItem deleteItemContextItem = new BalfContextMenu.MenuItem("Delete Row", popupMenu);
      hideColumnContextItem = new BalfContextMenu.MenuItem("Hide column", popupMenu);
      popupMenu.add(deleteItemContextItem);
      popupMenu.add(hideColumnContextItem);
      contextAddMarkingMenu = new BalfContextMenu.Menu("Add Marking", popupMenu);
      contextAddMarkingMenu.setVisible(false);
      popupMenu.add(contextAddMarkingMenu);
      markingColumnMenu = new BalfContextMenu(new Color(244, 244, 244), new Color(50, 50, 50), new Color(230, 230, 230), new Color(174, 174, 174));

      // Runs when the column selection settles. Cut, copy and hide need at least one selected
      // column, the duplicate items need at least two selected rows, and input limits need exactly
      // one selected column that is not a LINK column.
      table.getColumnModel().getSelectionModel().addListSelectionListener(e -> {
        if (!e.getValueIsAdjusting()) {
          updateReporter();
          hideColumnItem.setEnabled(table.getSelectedColumnCount() > 0);
          hideColumnContextItem.setEnabled(table.getSelectedColumnCount() > 0);
          cutItem.setEnabled(table.getSelectedColumnCount() > 0);
          copyItem.setEnabled(table.getSelectedColumnCount() > 0);
          cutItemContextItem.setEnabled(table.getSelectedColumnCount() > 0);
          copyItemContextItem.setEnabled(table.getSelectedColumnCount() > 0);
          duplicateUpMenuItem.setEnabled(table.getSelectedRowCount() > 1);
          duplicateDownMenuItem.setEnabled(table.getSelectedRowCount() > 1);

          int selectedColumn = table.getSelectedColumn();
          boolean selectedLinkedColumn = selectedColumn >= 0
              && selectedColumn < table.getColumnData().size()
              && table.getColumnData().get(selectedColumn).getType() == DataTable.ColumnType.LINK;
          inputLimits.setEnabled(table.getSelectedColumnCount() == 1 && !selectedLinkedColumn);
        }
      });

      // A change of selected row refreshes the map preview and the linked report view.
      table.getSelectionModel().addListSelectionListener(e -> {
        if (!e.getValueIsAdjusting()) {
          int selectedRow = table.getSelectedRow();
          if (selectedRow != -1) {
            updateReporter();
          }
        }
      });

      // Extending the rows within the same column fires no column selection event.
      table.getSelectionModel().addListSelectionListener(e -> {
        duplicateUpMenuItem.setEnabled(table.getSelectedRowCount() > 1);
        duplicateDownMenuItem.setEnabled(table.getSelectedRowCount() > 1);
      });

      // Add action listeners
      newItem.addActionListener(e -> {
        if (table.hasChanges()) {
          boolean result = BalfLafManager.showConfirm(this, "Do you want to save your changes?", "Save Changes");
          if (result) {
            boolean saved;
            if (currentFile != null) {
              saved = saveFile(currentFile);
            } else {
              saved = saveAs();
            }
            // A failed or cancelled save keeps the project and its unsaved changes.
            if (!saved) {
              return;
            }
          }
        }
        // Replacing the data vector with empty arrays removes all rows and all columns at once.
        tableModel.setDataVector(new Object[][]{}, new Object[]{});
        undoManager.discardAllEdits();
        updateUndoMenuItem();
        macros.clear();
        currentTableMacros.clear();
        rebuildCurrentMacroMenu();
        getTitleBar().setLabelText("Untitled");
        applyProjectAccentColour(RenameDialog.DEFAULT_COLOUR);
        currentFile = null;
        table.setDatabasePath(null);
        password = null;
        template = "";
        // This is the same id openFile falls back to when a database lists no logical tables.
        table.setLogicalTableId("00000000-0000-0000-0000-000000000001");
        databaseMetadataDirty = false;
        showUntitledTableTab();
      });

      openItem.addActionListener(e -> openFrom());
      // Imports rows from a CSV file into the current table and resizes the columns to fit the new
      // data.
      importDataFromCsv.addActionListener(e -> {
        File selectedFile = BalfFileChooser.showOpenDialog(
            this,
            "Import from CSV",
            new FileNameExtensionFilter("Comma Separated Values files (*.csv)", "csv"),
            new Color(40, 75, 99),
            Color.white,
            "eTraxion",
            null
        );

        if (selectedFile != null) {
          String filePath = selectedFile.getAbsolutePath();

          boolean imported = eTraxionHelperFunctions.importFromCsv(filePath, table);

          table.autoResizeColumnWidths();
          if (imported) {
            BalfLafManager.showAlert(_frame, "Data imported successfully.", "Success");
          } else {
            BalfLafManager.showAlert(_frame, "Could not import data from the CSV file.", "Failure");
          }
        }

        // This runs whether or not a file was chosen or the import succeeded.
        table.removeToLastRow();
      });

      // Reads the structure of another database as JSON and uses it to create a new empty database
      // in a file the user picks.
      importStructureFromExistingDatabaseFile.addActionListener(e -> {
        File selectedFile = BalfFileChooser.showOpenDialog(
            this,
            "Open Existing eTraxion Database",
            new FileNameExtensionFilter("eTraxion Database Files (*.db)", "db"),
            new Color(40, 75, 99),
            Color.white,
            "eTraxion",
            null
        );

        if (selectedFile != null) {
          String filePath = selectedFile.getAbsolutePath();

          if (!new File(filePath).exists()) {
            BalfLafManager.showAlert(_frame, "File not found.", "Error");
          } else {
            try (Connection source = eTraxionHelperFunctions.getConnection(filePath)) {
              String structure = StructureConfiguration.exportToJson(source);
              createDatabaseFromStructure(structure, "Imported eTraxion Structure");
            } catch (SQLException ex) {
              BalfLafManager.showAlert(_frame, ex.getMessage(), "Could not import structure");
            }
          }
        }


      });
      // Creates a new empty database from a JSON structure file.
      importStructureFromConfigurationFile.addActionListener(e -> {
        File selectedFile = BalfFileChooser.showOpenDialog(
            this,
            "Open Structure Configuration",
            new FileNameExtensionFilter("JSON files (*.json)", "json"),
            new Color(40, 75, 99),
            Color.white,
            "eTraxion",
            null
        );

        if (selectedFile != null) {
          try {
            String fileContent = FileHelperFunctions.readFileAsString(selectedFile.getAbsolutePath(), "utf-8");
            createDatabaseFromStructure(fileContent, "Imported eTraxion Structure");
          } catch (IOException ex) {
            BalfLafManager.showAlert(_frame, ex.getMessage(), "Error");
          }
        }


      });

      // Saving an open file reports success; an unsaved project goes to Save As instead.
      saveItem.addActionListener(e -> {
        if (currentFile != null) {
          boolean saved = saveFile(currentFile);
          if (saved) {
            BalfLafManager.showAlert(_frame, "Successfully saved file.", "Success");
          }
        } else {
          saveAs();
        }
      });

      saveAsItem.addActionListener(e -> saveAs());

      // Writes the table as CSV text to a chosen file and reports success or the error message.
      exportDataToCsv.addActionListener(e -> {
        File selectedFile = BalfFileChooser.showSaveDialog(
            this,
            "Export Data to CSV",
            new FileNameExtensionFilter("Comma Separated Values files (*.csv)", "csv"),
            new Color(40, 75, 99),
            Color.white,
            "eTraxion",
            null
        );

        if (selectedFile != null) {
          String csvText = eTraxionHelperFunctions.toCSV(table);
          try {
            FileHelperFunctions.writeFile(selectedFile.getAbsolutePath(), csvText, false);
            BalfLafManager.showAlert(_frame, "Successfully exported data to CSV.", "Success");
          } catch (IOException ex) {
            BalfLafManager.showAlert(_frame, ex.getMessage(), "Error. The export was unsuccessful.");
          }
        }
      });
      // The structure is read from the saved file, so pending changes are saved first; if that
      // save fails nothing is exported.
      exportStructureToConfigurationFile.addActionListener(e -> {
        if (currentFile == null) {
          BalfLafManager.showAlert(_frame, "Save the database before exporting its structure.", "Structure export");
          return;
        }
        if ((table.getUpdatedRowCount() > 0 || hasChangedColumns() || databaseMetadataDirty) && !saveFile(currentFile)) {
          return;
        }
        File selectedFile = BalfFileChooser.showSaveDialog(
            this,
            "Export Structure to File",
            new FileNameExtensionFilter("JSON files (*.json)", "json"),
            new Color(40, 75, 99),
            Color.white,
            "eTraxion",
            null
        );

        if (selectedFile != null) {
          try (Connection connection = eTraxionHelperFunctions.getConnection(currentFile)) {
            String output = StructureConfiguration.exportToJson(connection);
            FileHelperFunctions.writeFile(selectedFile.getAbsolutePath(), output, false);
            BalfLafManager.showAlert(_frame, "Exported to JSON File", "Success");
          } catch (IOException | SQLException ex) {
            BalfLafManager.showAlert(_frame, ex.getMessage(), "Structure export failed");
          }
        }
      });
      // Only stores the password; the next save writes the encrypted file.
      passwordProtect.addActionListener(e -> {
        PasswordEntryDialog dialog = new PasswordEntryDialog(this);
        dialog.setVisible(true);
        if (dialog.isConfirmed()) {
          password = dialog.getPassword();
        }
      });
      editeTraxionProperties.addActionListener(e -> editeTraxionSettings());
      exitItem.addActionListener(e -> {
        exitEvent();
      });

      // The undo and redo items act only when the manager allows it, then relabel both items.
      undoMenuItem.addActionListener(e -> {
        if (undoManager.canUndo()) {
          undoManager.undo();
        }
        updateUndoMenuItem();
      });

      redoMenuItem.addActionListener(e -> {
        if (undoManager.canRedo()) {
          undoManager.redo();
        }
        updateUndoMenuItem();
      });

      cutItem.addActionListener(e -> {
        table.copyTableSelectionToClipboard();
        clearSelectedCellsWithUndo();
      });
      copyItem.addActionListener(e -> table.copyTableSelectionToClipboard());

      pasteItem.addActionListener(e -> {
        pasteClipboardWithUndo();
      });

      findItem.addActionListener(e -> {
        FindReplaceDialog findDialog = new FindReplaceDialog(this, table);
        openDialog(findDialog, 600, 500);
      });

      // Starts editing the selected cell if needed and opens the emoji window for its text editor;
      // cells with other editors are refused.
      emojis.addActionListener(e -> {

        int row = table.getSelectedRow();
        int col = table.getSelectedColumn();

        if (row != -1 && col != -1) {
          table.convertColumnIndexToModel(col);

          if (!table.isEditing()) {
            table.editCellAt(row, col);
          }

          Component editorComponent = table.getEditorComponent();

          if (editorComponent instanceof JTextComponent) {
            JTextComponent textComponent = (JTextComponent) editorComponent;
            textComponent.requestFocusInWindow();
            openEmojiWindow(textComponent);
          } else {
            BalfLafManager.showAlert(_frame, "The selected cell does not use a text editor.", "Invalid cell editor");
          }
        } else {
          BalfLafManager.showAlert(_frame, "You must select a text cell first.", "No cell selected");
        }
      });

      // Each view toggle applies to the table at once and is written to gui.properties at once.
      showColumnSelection.addActionListener(e -> {
        table.setColumnHighlight(showColumnSelection.isSelected());
        setProperty("COLUMN_SELECTION", "" + showColumnSelection.isSelected());
        saveGUISettings(guiProperties);
      });

      showRowSelection.addActionListener(e -> {
        table.setRowHighlight(showRowSelection.isSelected());
        setProperty("ROW_SELECTION", "" + showRowSelection.isSelected());
        saveGUISettings(guiProperties);
      });
      enableRowFocus.addActionListener(e -> {
        table.setRowFocusMode(enableRowFocus.isSelected());
        setProperty("ENABLE_ROW_FOCUS", "" + enableRowFocus.isSelected());
        saveGUISettings(guiProperties);
      });
      showCellBorders.addActionListener(e -> {
        table.setCellBordersVisible(showCellBorders.isSelected());
        setProperty("SHOW_CELL_BORDERS", Boolean.toString(showCellBorders.isSelected()));
        saveGUISettings(guiProperties);
      });
      reviewMode.addActionListener(e -> {
        table.setReviewMode(reviewMode.isSelected());
        setProperty("REVIEW_MODE", Boolean.toString(reviewMode.isSelected()));
        saveGUISettings(guiProperties);
      });
      showTableQuickActions.addActionListener(e -> {
        tableQuickActionsEnabled = showTableQuickActions.isSelected();
        setProperty("SHOW_TABLE_QUICK_ACTIONS", Boolean.toString(tableQuickActionsEnabled));
        saveGUISettings(guiProperties);
        if (!tableQuickActionsEnabled && tableQuickActionsPopup != null) {
          tableQuickActionsPopup.setVisible(false);
        }
      });
      // Raw data view changes how LINK cells display, so the link renderers are configured again.
      viewRawData.addActionListener(e -> {
        table.setRawDataView(viewRawData.isSelected());
        refreshLinkRenderers();
      });

      darkModeItem.addActionListener(e -> {
        BalfLafManager.getInstance().toggleDarkMode(darkModeItem.isSelected());
        setProperty("DARK_MODE", "" + darkModeItem.isSelected());
        saveGUISettings(guiProperties);
      });

      // The system UI setting applies only on the next start.
      useSystemUiMenuItem.addActionListener(e -> {
        setProperty("USE_SYSTEM_UI", "" + useSystemUiMenuItem.isSelected());
        saveGUISettings(guiProperties);
        BalfLafManager.showAlert(_frame, "This will happen on the next start.", "System UI");
      });

      // Works as a toggle: with a theme set it removes it and deletes the saved theme file,
      // otherwise it loads a theme and saves it so the next start loads it again.
      chooseATheme.addActionListener(e -> {
        if (BalfLafManager.getInstance().getTheme() != null) {
          BalfLafManager.getInstance().setTheme(null);
          File themeFile = new File(themePath);
          if (themeFile.exists()) {
            themeFile.delete();
          }
          chooseATheme.setText("Choose a Theme");
        } else {
          UITheme theme = openThemeUsingDialog();
          if (theme != null) {
            BalfLafManager.showAlert(_frame, "Theme loaded.", "Success");
            chooseATheme.setText("Remove current Theme");
            try {
              theme.saveToFile(themePath);
            } catch (IOException ex) {

            }
          } else {
            BalfLafManager.showAlert(_frame, "Failed to load.", "Error");
          }
        }
      });

      // The item is disabled after one change because the menu bar setting takes effect only on
      // restart.
      if (HelperFunctions.isMac()) {
        useMacMenuBarMenuItem.addActionListener(e -> {
          setProperty("USE_MAC_MENUBAR", Boolean.toString(useMacMenuBarMenuItem.isSelected()));
          useMacMenuBarMenuItem.setEnabled(false);
          saveGUISettings(guiProperties);
          BalfLafManager.showAlert(_frame, "This will happen on the next start.", "macOS Menubar");
        });
      }

      hideColumnItem.addActionListener(e -> {
        if (table.getSelectedColumnCount() > 0) {
          table.hideSelectedColumns();
          showAllHiddenColumnsItem.setEnabled(true);
        } else {
          BalfLafManager.showAlert(_frame, "You must selected at least one column.", "Invalid column selection");
        }
      });

      showAllHiddenColumnsItem.addActionListener(e -> table.showAllHiddenColumns());

      // The filter window is given the current table's existing filters, and its selections are
      // read once openDialog returns. An empty result removes the table's entry; otherwise a copy
      // is stored so later changes to the returned map do not alter it.
      filterMenu.addActionListener(e -> {

        hideReportPreviewPopup();
        String tableId = currentFilterTableId();
        ReportFilterWindow filterWindow = new ReportFilterWindow(this, table, tableFilters.get(tableId));
        openDialog(filterWindow, 500, 600);
        Map<String, Set<String>> filters = filterWindow.getSelectedFilters();
        if (filters.isEmpty()) {
          tableFilters.remove(tableId);
        } else {
          tableFilters.put(tableId, copyFilters(filters));
        }
        applyCurrentTableQuery();

        if (getFooter() != null) {
          if (!filters.isEmpty()) {
            getFooter().setStatusText("Filter applied");
          } else {
            getFooter().setStatusText("");
          }
        }

      });

      openReportTemplateItem.addActionListener(e -> {
        hideReportPreviewPopup();
        openDialog(new ReportTemplateEditor(this), 700, 450);
      });

      // Generate List of Reports, Mail Merge Reports and the title bar buttons all hide the
      // preview popup before opening their own windows.
      generateAllReportItem.addActionListener(e -> generateReports());
      mailMergeReports.addActionListener(e -> {
        hideReportPreviewPopup();
        openDialog(new MailMergeDialog(this, table), 600, 400);
      });
      generationPropertiesItem.addActionListener(e -> {
        hideReportPreviewPopup();
        UnityReportDialogs.openSettings(this, table);
      });
      submitUnityReportsItem.addActionListener(e -> {
        hideReportPreviewPopup();
        UnityReportDialogs.submit(this, table, template);
      });
      unityReportProducerItem.addActionListener(e -> UnityReportDialogs.produce(this));
      useReportPreviewPopups.addActionListener(e -> {
        if (!useReportPreviewPopups.isSelected()) {
          hideReportPreviewPopup();
        }
      });

      openReportView.addActionListener(e -> openReportView());

      // Regenerates the randomly chosen comments in every comment bank column, leaving the chosen
      // band in each cell as it is, and reports how many were regenerated.
      regenerateAllCommentBankCommentsItem.addActionListener(e -> {
        int result = javax.swing.JOptionPane.showConfirmDialog(
            this,
            "This will regenerate the randomly selected comments for all comment bank columns.\n\n"
                + "The visible band/number selected in each cell will not change.\n\n"
                + "Continue?",
            "Regenerate Comment Bank Comments",
            javax.swing.JOptionPane.OK_CANCEL_OPTION,
            javax.swing.JOptionPane.QUESTION_MESSAGE);
        if (result == javax.swing.JOptionPane.OK_OPTION) {
          int regenerated = table.regenerateCommentBankComments();
          table.repaint();
          updateReporter();
          BalfLafManager.showAlert(
              this,
              regenerated + " comment bank comment(s) regenerated.",
              "Regenerate Comment Bank Comments");
        }
      });

      // Same as Regenerate All, but only for the selected row.
      regenerateCommentBankCommentsItem.addActionListener(e -> {
        if (table.getSelectedRow() == -1) {
          BalfLafManager.showAlert(_frame, "You must select a row to regenerate the comment bank comments.", "Invalid selection");
          return;
        }

        int result = javax.swing.JOptionPane.showConfirmDialog(
            this,
            "This will regenerate the randomly selected comments for all comment bank columns.\n\n"
                + "The visible band/number selected in each cell will not change.\n\n"
                + "Continue?",
            "Regenerate Comment Bank Comments",
            javax.swing.JOptionPane.OK_CANCEL_OPTION,
            javax.swing.JOptionPane.QUESTION_MESSAGE);
        if (result == javax.swing.JOptionPane.OK_OPTION) {
          int regenerated = table.regenerateCommentBankCommentsForRow(table.getSelectedRow());
          table.repaint();
          updateReporter();
          BalfLafManager.showAlert(
              this,
              regenerated + " comment bank comment(s) regenerated.",
              "Regenerate Comment Bank Comments");
        }
      });

      // Opens the column editor modally for the selected column; comment bank comments are
      // regenerated only when the editor saved a change to comment bank data.
      editColumnData.addActionListener(e -> {
        if (table.getSelectedColumn() > -1) {
          hideReportPreviewPopup();
          // The model keeps a renamed column's old name until the file is reopened.
          ColumnInfoEditorDialog columnEditor = new ColumnInfoEditorDialog(this, table,
              table.getColumnData().get(table.getSelectedColumn()).getName(), table.getSelectedColumn(),
              table.getColumnData().get(table.getSelectedColumn()));
          columnEditor.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
          columnEditor.setVisible(true);
          if (columnEditor.wasSaved() && columnEditor.wasCommentBankDataChanged()) {
            table.regenerateCommentBankComments();
          }
        } else {
          BalfLafManager.showAlert(_frame, "No column selected.", "Error");
        }
      });

      insertColumn.addActionListener(e -> {
        showNewColumnDialog();
      });
      copyColumnStructure.addActionListener(e -> copySelectedColumnStructure());
      // Deletes the selected columns, asking for each one. The indexes are sorted and walked from
      // the highest down, so deleting a column never shifts the position of one still to be
      // deleted: a selection of columns 2 and 5 deletes 5 first, then 2.
      deleteSelectedColumnsItem.addActionListener(e -> {
        int[] selectedColumns = table.getSelectedColumns();
        if (selectedColumns.length > 0) {
          Arrays.sort(selectedColumns);
          java.util.List<DataTable.DataColumn> removedColumns = new java.util.ArrayList<>();
          for (int i = selectedColumns.length - 1; i >= 0; i--) {
            int column = selectedColumns[i];
            String columnName = String.valueOf(table.getColumnModel().getColumn(column).getHeaderValue());
            boolean result = BalfLafManager.showConfirm(_frame, "Are you sure that you want to delete the column " + columnName + "?", "Confirm column deletion");
            if (result) {
              DataTable.DataColumn removedColumn = table.getColumnData().get(column);
              if (table.deleteColumn(column)) {
                removedColumns.add(removedColumn);
              }
            }
          }
          // Only columns that were confirmed and actually deleted go into the single undo edit.
          if (!removedColumns.isEmpty()) {
            // Undo re-adds the removed columns in reverse order of removal, leftmost first, so
            // each goes back beside the columns already in place, then reloads the table. Redo
            // deletes them by name rather than by index, because the positions may have changed
            // since the first delete.
            undoManager.addEdit(new AbstractUndoableEdit() {
              @Override
              public void undo() throws CannotUndoException {
                super.undo();
                for (int i = removedColumns.size() - 1; i >= 0; i--) {
                  table.readdDeletedColumn(removedColumns.get(i));
                }
                table.reload();
                ReportBuilderMain.this.updateUndoMenuItem();
              }

              @Override
              public void redo() throws CannotRedoException {
                super.redo();
                for (DataTable.DataColumn restoredColumn : removedColumns) {
                  table.deleteColumnByName(restoredColumn.getName());
                }
                table.reload();
                ReportBuilderMain.this.updateUndoMenuItem();
              }

              @Override
              public String getPresentationName() {
                return "Remove Columns(s)";
              }
            });
            updateUndoMenuItem();
          }
        } else {
          BalfLafManager.showAlert(_frame, "No column selected.", "Error");
        }
      });
      // Command or Control with Shift and Backspace runs the same delete as the menu item.
      im.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | KeyEvent.SHIFT_DOWN_MASK), "DeleteColumns");
      am.put("DeleteColumns", new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
          deleteSelectedColumnsItem.doClick();
        }
      });
      addNewEntryItem.addActionListener(e -> addNewTableEntry());
      // Removes the selected rows and records one undo edit for all of them. Each row's values,
      // model index and row id are saved before removal, so undo can put the row back with its id
      // and the same index.
      removeSelectedEntriesItem.addActionListener(e -> {
        int[] selectedRows = table.getSelectedRows();
        if (selectedRows.length == 0) {
          BalfLafManager.showAlert(_frame, "You must select an entry first", "Select an entry");
        } else {
          java.util.List<Object[]> removedRows = new java.util.ArrayList<>();
          java.util.List<Integer> removedRowIndexes = new java.util.ArrayList<>();
          java.util.List<String> removedRowIds = new java.util.ArrayList<>();
          // Rows are removed from the last selected row back to the first. Undo then reinserts
          // them in reverse order of removal: removing model rows 7 and then 3 saves [7, 3], and
          // undo inserts at 3 and then at 7, which rebuilds the original order.
          for (int i = selectedRows.length - 1; i >= 0; i--) {
            int row = table.convertRowIndexToModel(selectedRows[i]);
            int columnCount = tableModel.getColumnCount();
            Object[] rowData = new Object[columnCount];
            for (int j = 0; j < columnCount; j++) {
              rowData[j] = tableModel.getValueAt(row, j);
            }
            removedRows.add(rowData);
            removedRowIndexes.add(row);
            removedRowIds.add(table.getExistingRowId(row));
            tableModel.removeRow(row);
          }
          undoManager.addEdit(new AbstractUndoableEdit() {
            @Override
            public void undo() throws CannotUndoException {
              super.undo();
              for (int i = removedRows.size() - 1; i >= 0; i--) {
                tableModel.insertRow(removedRowIndexes.get(i), removedRows.get(i));
                table.restoreDeletedRowId(removedRowIndexes.get(i), removedRowIds.get(i));
              }
              updateUndoMenuItem();
            }

            @Override
            public void redo() throws CannotRedoException {
              super.redo();
              for (int i = 0; i < removedRowIndexes.size(); i++) {
                tableModel.removeRow(removedRowIndexes.get(i));
              }
              updateUndoMenuItem();
            }

            @Override
            public String getPresentationName() {
              return "Remove Entries(s)";
            }
          });
          updateUndoMenuItem();
        }
      });
      // The quick actions popup reuses the remove entries item, so both share the same undo
      // handling.
      createTableQuickActionsPopup(removeSelectedEntriesItem);
      // In each selected column, copies the value of the last selected row into every selected
      // row.
      duplicateUpMenuItem.addActionListener(e -> {
        for (int col : table.getSelectedColumns()) {
          int sourceRow = table.getSelectedRows()[table.getSelectedRows().length - 1];
          Object value = table.getValueAt(sourceRow, col);
          for (int row = table.getSelectedRows().length - 1; row >= 0; row--) {
            table.setValueAt(value, table.getSelectedRows()[row], col);
          }
        }
      });
      // In each selected column, copies the value of the first selected row into the selected rows
      // below it.
      duplicateDownMenuItem.addActionListener(e -> {
        for (int col : table.getSelectedColumns()) {
          int sourceRow = table.getSelectedRows()[0];
          Object value = table.getValueAt(sourceRow, col);
          for (int row = 1; row < table.getSelectedRows().length; row++) {
            table.setValueAt(value, table.getSelectedRows()[row], col);
          }
        }
      });
      // Opens the formatting rules for the single selected column and repaints so new rules show
      // at once.
      formattingRules.addActionListener(e -> {
        if (table.getSelectedColumnCount() == 1) {
          hideReportPreviewPopup();
          String name = table.getColumnName(table.getSelectedColumn());
          FormatRuleEditor ruleDialog = new FormatRuleEditor(this, name,
              table.getColumnData().get(table.getSelectedColumn()));
          ruleDialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
          ruleDialog.setSize(800, 500);
          ruleDialog.setLocationRelativeTo(_this);
          ruleDialog.setVisible(true);
          table.repaint();
        } else {
          BalfLafManager.showAlert(_frame, "You must select a column", "Error");
        }
      });

      // Validation rules are refused for LINK columns, matching the enabled state set by the
      // column selection listener.
      inputLimits.addActionListener(e -> {
        if (table.getSelectedColumnCount() == 1
            && table.getColumnData().get(table.getSelectedColumn()).getType() != DataTable.ColumnType.LINK) {
          hideReportPreviewPopup();
          int column = table.getSelectedColumn();
          ValidationRulesDialog dialog = new ValidationRulesDialog(this, table.getColumnName(column), table.getColumnData().get(column));
          dialog.setVisible(true);
        } else {
          BalfLafManager.showAlert(_frame, "You must select a column", "Error");
        }
      });

      macroEditorItem.addActionListener(e -> {
        openMacroEditor(null, null);
      });

      manageMacrosItem.addActionListener(e -> openMacroManager());
      // In the selected column, "m" or "male" becomes "he" and "f" or "female" becomes "she",
      // ignoring case; other values and empty cells stay as they are, and with no selected column
      // nothing changes.
      sexToPronoun.addActionListener(e -> {
        int col = table.getSelectedColumn();
        for (int i = 0; col >= 0 && i < table.getRowCount(); i++) {
          Object cell = table.getValueAt(i, col);
          if (cell != null) {
            if (cell.toString().equalsIgnoreCase("m") || cell.toString().equalsIgnoreCase("male")) {
              table.setValueAt("he", i, col);
            } else if (cell.toString().equalsIgnoreCase("f") || cell.toString().equalsIgnoreCase("female")) {
              table.setValueAt("she", i, col);
            }
          }
        }
      });
      // In the selected column, "he", "she" and "they" become "him", "her" and "them", ignoring
      // case.
      subjectPronounToObjectPronoun.addActionListener(e -> {
        int col = table.getSelectedColumn();
        for (int i = 0; col >= 0 && i < table.getRowCount(); i++) {
          Object cell = table.getValueAt(i, col);
          if (cell != null) {
            if (cell.toString().equalsIgnoreCase("he")) {
              table.setValueAt("him", i, col);
            } else if (cell.toString().equalsIgnoreCase("she")) {
              table.setValueAt("her", i, col);
            } else if (cell.toString().equalsIgnoreCase("they")) {
              table.setValueAt("them", i, col);
            }
          }
        }
      });
      generateChartOnColumnDataItem.addActionListener(e -> {
        hideReportPreviewPopup();
        ColumnChartView.showChart(table, table.getSelectedColumn(),
            table.getColumnName(table.getSelectedColumn()));
      });
      // Charts the selected row data over the columns picked in the dialog; a cancelled dialog
      // returns null and no chart is shown.
      generateChartOnRowDataItem.addActionListener(e -> {
        ColumnSelectionDialog dialog = new ColumnSelectionDialog("Select the columns to generate a chart on:", this,
            table, true);
        dialog.setVisible(true);
        java.util.Map<Integer, String> selectedColumns = dialog.getSelectedColumns();
        if (selectedColumns != null) {
          RowChartView.showChart(table, selectedColumns);
        }
      });

      recordViewMenuItem.addActionListener(e -> {
        hideReportPreviewPopup();
        RecordViewDialog recordDialog = new RecordViewDialog(this, table);
        recordDialog.setVisible(true);
        recordDialog.setSize(new Dimension(700, 600));
      });

      dashboardMenuItem.addActionListener(e -> dashboardController.open());

      dashboardEditorItem.addActionListener(e -> dashboardController.openEditor());

      websiteItem.addActionListener(e -> {
        try {
          HelperFunctions.openWebsite("https://www.projectsite.example/projects/education/etraxion/");
        } catch (URISyntaxException | IOException ex) {
          throw new RuntimeException(ex);
        }
      });

      // A new viewer is built from the shared output lines each time.
      showOutputViewerItem.addActionListener(e -> {
        outputViewer = new OutputViewer(ReportBuilderMain.outputLines);
        outputViewer.setVisible(true);
      });


      aboutItem.addActionListener(e -> {
        hideReportPreviewPopup();
        showAbout();
      });

      // The title bar gets report and template buttons only with the custom UI.
      if (!BalfLafManager.getInstance().isSystemUI()) {
        BalfTitleBar.rightPanelButton generateReportsButton = new BalfTitleBar.rightPanelButton(
            new ImageIcon(Objects.requireNonNull(getClass().getResource("/files/reports.png"))));
        generateReportsButton.setToolTipText("Generate Reports");
        generateReportsButton.addActionListener(e -> generateReports());
        getTitleBar().addRightButton(generateReportsButton);

        BalfTitleBar.rightPanelButton templateEditorButton = new BalfTitleBar.rightPanelButton(
            new ImageIcon(Objects.requireNonNull(getClass().getResource("/files/template.png"))));
        templateEditorButton.setToolTipText("Open template editor");
        templateEditorButton.addActionListener(e -> openDialog(new ReportTemplateEditor(this), 700, 450));
        getTitleBar().addRightButton(templateEditorButton);
      }

      cutItemContextItem.addActionListener(e -> {
        table.copyTableSelectionToClipboard();
        clearSelectedCellsWithUndo();
      });
      copyItemContextItem.addActionListener(e -> table.copyTableSelectionToClipboard());
      // Removes the model row behind the selected view row; the view index is converted because
      // sorting and filtering reorder the view.
      deleteItemContextItem.addActionListener(e -> {
        int selectedRow = table.getSelectedRow();
        if (selectedRow != -1) {
          ((DefaultTableModel) table.getModel()).removeRow(table.convertRowIndexToModel(selectedRow));
        }
      });
      hideColumnContextItem.addActionListener(e -> {
        if (table.getSelectedColumnCount() > 0) {
          table.hideSelectedColumn();
          showAllHiddenColumnsItem.setEnabled(true);
        } else {
          BalfLafManager.showAlert(_frame, "You must selected a column.", "Invalid column selection");
        }
      });

      // A popup trigger selects the row under the pointer, or clears the selection outside any
      // row, then rebuilds the marking items for that row before showing the menu.
      table.addMouseListener(new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
          showPopup(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
          showPopup(e);
        }

        // Both press and release are checked because platforms differ in which of the two is the
        // popup trigger.
        private void showPopup(MouseEvent e) {
          if (e.isPopupTrigger()) {
            int row = table.rowAtPoint(e.getPoint());
            if (row >= 0 && row < table.getRowCount()) {
              table.setRowSelectionInterval(row, row);
            } else {
              table.clearSelection();
            }
            rebuildAddMarkingMenus();
            popupMenu.show(e.getComponent(), e.getX(), e.getY());
          }
        }
      });

      // A left click or a popup trigger on the marking column opens the marking menu for the row
      // at that height.
      markingColumn.addMouseListener(new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent event) {
          if (SwingUtilities.isLeftMouseButton(event) || event.isPopupTrigger()) {
            showMarkingMenu(event);
          }
        }

        @Override
        public void mouseReleased(MouseEvent event) {
          if (event.isPopupTrigger()) {
            showMarkingMenu(event);
          }
        }

        private void showMarkingMenu(MouseEvent event) {
          if (recordMarkings.isEmpty()) {
            return;
          }
          // The marking column sits beside the table, so only the vertical position picks the row
          int row = table.rowAtPoint(new Point(0, event.getY()));
          if (row >= 0 && row < table.getRowCount()) {
            table.setRowSelectionInterval(row, row);
            rebuildAddMarkingMenus();
            markingColumnMenu.show(markingColumn, event.getX(), event.getY());
          }
        }
      });

      // Typing while a cell is selected starts editing it. In a combo box a digit picks that
      // option counting from 1, so "3" selects index 2 and "0" or a digit beyond the item count
      // changes nothing; a letter selects the last item whose text starts with it, ignoring case.
      // In a text field the typed character replaces the old text.
      table.addKeyListener(new KeyAdapter() {
        @Override
        public void keyTyped(KeyEvent e) {
          char keyChar = e.getKeyChar();
          if (Character.isDigit(keyChar)) {
            int selectedRow = table.getSelectedRow();
            int selectedCol = table.getSelectedColumn();
            if (selectedRow != -1 && selectedCol != -1) {
              table.editCellAt(selectedRow, selectedCol);
              Component editor = table.getEditorComponent();
              if (editor instanceof JComboBox) {
                JComboBox<?> comboBox = (JComboBox<?>) editor;
                // Digits pick the matching option, counting from 1
                int index = Character.getNumericValue(keyChar);
                if (index > 0 && index <= comboBox.getItemCount()) {
                  comboBox.setSelectedIndex(index - 1);
                }
                comboBox.requestFocusInWindow();
                e.consume();
              } else if (editor instanceof JTextField) {
                beginOverwritingTextEdit((JTextField) editor, keyChar, e);
              }
            }
          } else if (Character.isAlphabetic(keyChar)) {
            String code = ("" + keyChar).toUpperCase();
            int selectedRow = table.getSelectedRow();
            int selectedCol = table.getSelectedColumn();
            if (selectedRow != -1 && selectedCol != -1) {
              table.editCellAt(selectedRow, selectedCol);
              Component editor = table.getEditorComponent();
              if (editor instanceof JComboBox) {
                JComboBox<?> comboBox = (JComboBox<?>) editor;
                for (int i = 0; i < comboBox.getItemCount(); i++) {
                  Object item = comboBox.getItemAt(i);
                  if (item != null) {
                    String text = item.toString();
                    if (text.toLowerCase().startsWith(code.toLowerCase())) {
                      comboBox.setSelectedIndex(i);
                    }
                  }
                }
                comboBox.requestFocusInWindow();
                e.consume();
              } else if (editor instanceof JTextField) {
                beginOverwritingTextEdit((JTextField) editor, keyChar, e);
              }
            }
          }
        }
      });

      // Delete or Backspace clears the selected cells when no cell is being edited; with the Meta
      // key down the key is left alone for the column delete binding.
      table.addKeyListener(new KeyAdapter() {
        @Override
        public void keyPressed(KeyEvent e) {
          if (table.isEditing()) {
            return;
          }
          if (!e.isMetaDown() && (e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE)) {
            clearSelectedCellsWithUndo();
            e.consume();
          }
        }
      });

      // Updates which table items are enabled, shows the quick actions after the selection event
      // has finished, and while a row filter is active puts the selected row's id in the footer.
      table.getSelectionModel().addListSelectionListener(e -> {
        if (!e.getValueIsAdjusting()) {
          int selectedRow = table.getSelectedRow();
          int selectedCol = table.getSelectedColumn();
          editColumnData.setEnabled(selectedCol > -1);
          deleteSelectedColumnsItem.setEnabled(selectedCol != -1);
          removeSelectedEntriesItem.setEnabled(selectedRow != -1);
          SwingUtilities.invokeLater(this::showTableQuickActionsForSelection);
          if (!BalfLafManager.getInstance().isSystemUI() && selectedRow != -1 && tableSorter != null
              && tableSorter.getRowFilter() != null) {
            getFooter().setStatusText("Filter Applied | \ud83d\udd11 " + table.getExistingRowId(table.convertRowIndexToModel(selectedRow)));
          }
        }
      });

      // The undo listener is added after the other model listeners so it sees each change after
      // they do.
      startUndoService();

      // A theme saved by Choose a Theme is loaded again at startup; a failure leaves the default
      // look.
      if (new File(themePath).exists()) {
        try {
          UITheme theme = UITheme.loadFromFile(themePath);
          setTheme(theme);
          chooseATheme.setText("Remove current Theme");
        } catch (Exception ex) {

        }
      }

      // On macOS with the Mac menu bar on, the menus move to the system menu bar; otherwise they
      // stay in the window.
      if (HelperFunctions.isMac() && useMacMenuBar) {
        setJMenuBar(menuBar.toJMenuBar());
      } else {
        setMenu(menuBar);
      }
    } catch (Throwable t) {
      t.printStackTrace();
      BalfLafManager.showAlert(_frame, t.toString(), "Startup error");
    }
    // The window is shown even after a startup error, so the user still sees it and the error
    // alert.
    setVisible(true);
    if (BalfLafManager.getInstance().isUsingExperimentalFeatures()) {
      addCustomMacApplicationMenuItems();
    }
    // Autosave starts only after the window is visible and fully built.
    startAutosaveService();
  }

  @Override
  public String toString() {
    // Reports whether the window is displayable rather than describing it.
    return String.valueOf(this.isDisplayable());
  }

  /**
   * Gets the SQLite path currently backing the document.
   *
   * @return path to the database file, or null for an unsaved document
   */
  String getCurrentDatabasePath() {
    return currentFile;
  }

  /**
   * Stores a new report template and persists it immediately because template changes are
   * stored in the database metadata rather than as in-memory table changes.
   *
   * @param value template text to save
   */
  void setReportTemplate(String value) {
    String normalisedValue = value == null ? "" : value;
    // An unchanged template returns early, so closing the editor without edits marks nothing dirty
    // and starts no save.
    if (Objects.equals(template, normalisedValue)) {
      return;
    }
    template = normalisedValue;
    databaseMetadataDirty = true;
    requestImmediateAutosave();
  }

  /**
   * Replaces a focused query-field value when printable input starts editing: the typed
   * character overwrites the old text and the insertion point is placed at the end.
   *
   * @param field active query text field
   * @param typedCharacter printable or IME character that initiated editing
   * @param event key event to consume
   */
  private void beginOverwritingTextEdit(JTextField field, char typedCharacter, KeyEvent event) {
    // The typed character becomes the whole text, so typing a key on a selected cell replaces its
    // old value.
    field.setText(String.valueOf(typedCharacter));

    Runnable placeCaretAtEnd = () -> {
      int end = field.getDocument().getLength();
      field.setCaretPosition(end);
      field.select(end, end);
    };

    // Some component/L&F combinations select all after the listener chain returns.  This
    // listener defers the final caret position until that selection step has completed.
    FocusAdapter endCaretAfterDelayedSelectAll = new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent focusEvent) {
        field.removeFocusListener(this);
        SwingUtilities.invokeLater(placeCaretAtEnd);
      }
    };
    field.addFocusListener(endCaretAfterDelayedSelectAll);
    field.requestFocusInWindow();

    // Do not leave a listener behind if the field already owned focus and gained nothing.
    SwingUtilities.invokeLater(() -> {
      if (field.isFocusOwner()) {
        field.removeFocusListener(endCaretAfterDelayedSelectAll);
        placeCaretAtEnd.run();
      }
    });
    // Consuming the event stops the table's own key handling from acting on the same character.
    event.consume();
  }

  /**
   * Starts the repeating one-second timer that checks for work to save. It runs on the event
   * thread, so a save it starts blocks the window until it finishes.
   */
  private void startAutosaveService() {
    autosaveTimer = new javax.swing.Timer(1000, e -> attemptAutosave());
    autosaveTimer.setRepeats(true);
    autosaveTimer.start();
  }

  /**
   * Saves column widths after a resize. Each margin change restarts a one-shot 450 ms timer, so a
   * drag saves once, 450 ms after the last event, and never during an external refresh, with no
   * file open or while the dashboard is open.
   */
  private void configureColumnWidthAutosave() {
    // Resizing a column can fire several events per second during a drag; wait until the
    // resize settles before saving.
    columnWidthAutosaveTimer = new javax.swing.Timer(450, event -> requestImmediateAutosave());
    columnWidthAutosaveTimer.setRepeats(false);
    table.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
      @Override
      public void columnMarginChanged(ChangeEvent e) {
        if (externalRefreshRunning || currentFile == null || dashboardController.isOpen()) {
          return;
        }
        columnWidthAutosaveTimer.restart();
      }

      @Override
      public void columnAdded(TableColumnModelEvent e) {
      }

      @Override
      public void columnRemoved(TableColumnModelEvent e) {
      }

      @Override
      public void columnMoved(TableColumnModelEvent e) {
      }

      @Override
      public void columnSelectionChanged(ListSelectionEvent e) {
      }
    });
  }

  /**
   * Reports unsaved work of any kind: table changes, database metadata, or columns that are
   * changed, removed or new.
   */
  private boolean hasDatabaseChanges() {
    if (table == null) {
      return false;
    }
    if (table.hasChanges()) {
      return true;
    }
    // Metadata such as the report template may have changed without any table change.
    if (databaseMetadataDirty) {
      return true;
    }
    for (DataTable.DataColumn column : table.getFullColumnData()) {
      if (column.isChanged() || column.isRemoved() || column.isNewlyCreated()) {
        return true;
      }
    }
    return false;
  }

  private void attemptAutosave() {
    attemptAutosave(false);
  }

  private void requestImmediateAutosave() {
    // Let the component event currently updating its model finish before saving it.
    SwingUtilities.invokeLater(() -> attemptAutosave(true));
  }

  /**
   * Records the table revision and the time of the latest edit, so the idle wait in
   * attemptAutosave counts from that edit rather than from the next timer tick.
   */
  private void noteAutosaveChange() {
    if (!autoSaveEnabled || currentFile == null || externalRefreshRunning || table == null
            || !table.hasChanges()) {
      return;
    }
    autosaveDirtyObserved = true;
    autosaveObservedRevision = table.getChangeRevision();
    autosaveLastChangeAt = System.currentTimeMillis();
  }

  /**
   * Saves the open file when it has changes. A timed call saves only after the same revision has
   * been seen on two checks and no edit has happened for the idle delay: an edit noted at 0 ms is
   * saved on the tick at about 3000 ms. An immediate call skips both waits but still stops while
   * auto save is off, no file is open, a save or refresh is running, or the table has focus.
   */
  private void attemptAutosave(boolean immediate) {
    if (!autoSaveEnabled || currentFile == null || autosaveInProgress || externalRefreshRunning
            || table == null) {
      return;
    }

    // Never interrupt the user's current cell edit.
    if (tableHasUserFocus()) {
      return;
    }

    // With nothing to save, the observed state is reset to the current revision, so the next edit
    // starts a fresh wait.
    boolean dirty = hasDatabaseChanges();
    if (!dirty) {
      autosaveDirtyObserved = false;
      autosaveObservedRevision = table.getChangeRevision();
      return;
    }

    long revision = table.getChangeRevision();
    if (!immediate && (!autosaveDirtyObserved || revision != autosaveObservedRevision)) {
      // A new change has started; wait until it has remained unchanged for one full sample
      // interval before committing it.
      autosaveDirtyObserved = true;
      autosaveObservedRevision = revision;
      autosaveLastChangeAt = System.currentTimeMillis();
      return;
    }
    if (!immediate
            && System.currentTimeMillis() - autosaveLastChangeAt < AUTOSAVE_IDLE_DELAY_MS) {
      // Wait until edits have been idle for three seconds.
      return;
    }

    // The flag keeps a timer tick or immediate request from starting a second save while saveFile
    // is running.
    autosaveInProgress = true;
    boolean saved;
    try {
      // Autosave passes false, so a failed save shows no alert and is retried later.
      saved = saveFile(currentFile, false);
    } finally {
      autosaveInProgress = false;
    }
    if (saved) {
      autosaveDirtyObserved = false;
      autosaveObservedRevision = table.getChangeRevision();
    } else {
      // Back off for ten seconds after a failed save.
      autosaveLastChangeAt = System.currentTimeMillis() + AUTOSAVE_RETRY_DELAY_MS - AUTOSAVE_IDLE_DELAY_MS;
    }
  }

  /**
   * Builds one row filter from the search text, the column filters and the marking filter of the
   * current table, and a row must pass every part that is active. With none active the filter is
   * removed so every row shows.
   */
  private void applyCurrentTableQuery() {
    if (tableSorter == null) {
      return;
    }

    Map<String, Set<String>> filters = tableFilters.get(currentFilterTableId());
    boolean hasSearch = tableSearchText != null && !tableSearchText.isEmpty();
    boolean hasFilters = filters != null && !filters.isEmpty();
    Set<String> selectedMarkings = markingFilters.get(currentFilterTableId());
    boolean hasMarkingFilter = selectedMarkings != null && !selectedMarkings.isEmpty();
    if (!hasSearch && !hasFilters && !hasMarkingFilter) {
      tableSorter.setRowFilter(null);
      return;
    }

    tableSorter.setRowFilter(new RowFilter<TableModel, Integer>() {
      @Override
      public boolean include(Entry<? extends TableModel, ? extends Integer> entry) {
        if (hasSearch
                && !entryMatchesSearch(entry, tableSearchText)) {
          return false;
        }
        if (hasFilters) {
          for (Map.Entry<String, Set<String>> filter : filters.entrySet()) {
            // Filters are stored by column name, so a filter on a column that no longer exists
            // hides every row.
            int modelColumn = findModelColumn(entry.getModel(), filter.getKey());
            if (modelColumn < 0 || !filter.getValue()
                    .contains(displayValue(entry, modelColumn))) {
              return false;
            }
          }
        }
        if (hasMarkingFilter) {
          // The entry's identifier is the model row, which is what the row id lookup needs.
          String rowId = table.getExistingRowId(entry.getIdentifier().intValue());
          Set<String> assigned = rowId == null ? null : recordMarkingAssignments.get(rowId);
          return assigned != null && !Collections.disjoint(assigned, selectedMarkings);
        }
        return true;
      }
    });
  }

  /** Uses the query interpreter only when operators/conditions are present; otherwise search text. */
  private boolean entryMatchesSearch(
          RowFilter.Entry<? extends TableModel, ? extends Integer> entry, String query) {
    if (isStructuredSearch(query)) {
      return matchesQuery(entry, query);
    }
    String target = query.toLowerCase(Locale.ROOT);
    for (int column = 0; column < entry.getValueCount(); column++) {
      if (displayValue(entry, column).toLowerCase(Locale.ROOT).contains(target)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Treats the query as structured when it has " AND " or " OR " in any case, " starts with " or "
   * ends with ", or an operator with text on both sides. "Score > 5" and "a=b" are structured;
   * "smith" and "hello!" are plain, because the operator pattern needs a character after the
   * operator.
   */
  private boolean isStructuredSearch(String query) {
    String upperQuery = query.toUpperCase(Locale.ROOT);
    String lowerQuery = query.toLowerCase(Locale.ROOT);
    return upperQuery.contains(" AND ") || upperQuery.contains(" OR ")
            || query.matches("^.+\\s*(>=|<=|>|<|=|!)\\s*.+$")
            || lowerQuery.contains(" starts with ") || lowerQuery.contains(" ends with ");
  }

  /**
   * Filters compare the text the table shows for a cell, not the stored value, so what is typed
   * matches what is seen; a null identifier gives "".
   */
  private String displayValue(
          RowFilter.Entry<? extends TableModel, ? extends Integer> entry, int modelColumn) {
    Integer modelRow = entry.getIdentifier();
    return modelRow == null ? "" : table.getDisplayValueForFiltering(modelRow.intValue(), modelColumn);
  }

  /**
   * Returns the first model column whose name matches, ignoring case, or -1 when none does.
   */
  private int findModelColumn(TableModel model, String name) {
    for (int column = 0; column < model.getColumnCount(); column++) {
      if (model.getColumnName(column).equalsIgnoreCase(name)) {
        return column;
      }
    }
    return -1;
  }

  /**
   * Filters of a project without a table id are kept under the "__untitled__" key.
   */
  private String currentFilterTableId() {
    String id = table == null ? null : table.getLogicalTableId();
    return id == null || id.isEmpty() ? "__untitled__" : id;
  }

  /** Loads marking definitions/assignments and reflects them in the table and menus. */
  private void loadRecordMarkings(Connection connection) throws SQLException {
    recordMarkings.clear();
    recordMarkings.addAll(eTraxionHelperFunctions.getRecordMarkings(connection));
    recordMarkingAssignments =
            eTraxionHelperFunctions.getRecordMarkingAssignments(connection, table.getLogicalTableId());
    table.setRecordMarkings(recordMarkings, recordMarkingAssignments);
    markingFilters.computeIfPresent(currentFilterTableId(), (id, selected) -> {
      Set<String> valid = new HashSet<>();
      for (RecordMarking marking : recordMarkings) {
        if (selected.contains(marking.id)) {
          valid.add(marking.id);
        }
      }
      return valid.isEmpty() ? null : valid;
    });
    rebuildAddMarkingMenus();
  }

  /** Opens the definition dialog and ensures all available marking values are loaded. */
  private void manageRecordMarkings() {
    if (currentFile == null) {
      BalfLafManager.showAlert(this, "Save the project before creating markings.", "Markings");
      return;
    }
    if (!RecordMarkingDialogs.manage(this, currentFile)) {
      return;
    }
    try (Connection connection = eTraxionHelperFunctions.getConnection(currentFile)) {
      loadRecordMarkings(connection);
      applyCurrentTableQuery();
      observedExternalState = currentTableStateSignature(connection);
    } catch (SQLException ex) {
      BalfLafManager.showAlert(this, ex.getMessage(), "Markings");
    }
  }

  /** Selects marking values to use as an inclusive row filter on the active table. */
  private void filterByRecordMarking() {
    if (recordMarkings.isEmpty()) {
      BalfLafManager.showAlert(this, "Create a marking first.", "Markings");
      return;
    }
    String tableId = currentFilterTableId();
    Set<String> result = RecordMarkingDialogs.chooseFilter(
            this, recordMarkings, markingFilters.getOrDefault(tableId, Collections.emptySet()));
    if (result == null) {
      return;
    }
    if (result.isEmpty()) {
      markingFilters.remove(tableId);
    } else {
      markingFilters.put(tableId, result);
    }
    applyCurrentTableQuery();
    if (getFooter() != null) {
      getFooter().setStatusText(result.isEmpty() ? "" : "Marking filter applied");
    }
  }

  /** Shows the row-header marking column only when this table has marking values. */
  private void updateMarkingColumnVisibility() {
    if (scrollPane == null || markingColumn == null || table == null) {
      return;
    }
    if (table.hasRecordMarkingDefinitions()) {
      if (scrollPane.getRowHeader() == null
              || scrollPane.getRowHeader().getView() != markingColumn) {
        scrollPane.setRowHeaderView(markingColumn);
      }
    } else {
      scrollPane.setRowHeaderView(null);
    }
    scrollPane.revalidate();
    scrollPane.repaint();
  }

  /** Rebuilds the row-specific assignment menu for the current table and selection. */
  private void rebuildAddMarkingMenus() {
    if (addMarkingMenu == null || contextAddMarkingMenu == null || markingColumnMenu == null) {
      return;
    }
    addMarkingMenu.removeAll();
    contextAddMarkingMenu.removeAll();
    markingColumnMenu.removeAll();

    boolean available = !recordMarkings.isEmpty();
    addMarkingMenu.setVisible(available);
    contextAddMarkingMenu.setVisible(available);

    int viewRow = table == null ? -1 : table.getSelectedRow();
    String rowId =
            viewRow < 0 ? null : table.getExistingRowId(table.convertRowIndexToModel(viewRow));
    Set<String> assigned = rowId == null ? Collections.emptySet()
            : recordMarkingAssignments.getOrDefault(rowId, Collections.emptySet());
    for (final RecordMarking marking : recordMarkings) {
      BalfMenuBar.CheckBoxMenuItem topItem = menuController.checkItem(marking.name);
      topItem.setIcon(new RecordMarkingDialogs.DotIcon(marking.colour, 10));
      topItem.setSelected(assigned.contains(marking.id));
      topItem.setEnabled(rowId != null);
      // The menu bar item toggles from the assignment captured at build time, while the two
      // context items use their own new check state.
      topItem.addActionListener(
              e -> toggleRecordMarking(rowId, marking, !assigned.contains(marking.id)));
      addMarkingMenu.add(topItem);

      BalfContextMenu.CheckBoxMenuItem contextItem = new BalfContextMenu.CheckBoxMenuItem(
              marking.name, contextAddMarkingMenu.getContextMenu());
      contextItem.setIcon(new RecordMarkingDialogs.DotIcon(marking.colour, 10));
      contextItem.setSelected(assigned.contains(marking.id));
      contextItem.setEnabled(rowId != null);
      contextItem.addActionListener(
              e -> toggleRecordMarking(rowId, marking, contextItem.isSelected()));
      contextAddMarkingMenu.add(contextItem);

      BalfContextMenu.CheckBoxMenuItem columnItem =
              new BalfContextMenu.CheckBoxMenuItem(marking.name, markingColumnMenu);
      columnItem.setIcon(new RecordMarkingDialogs.DotIcon(marking.colour, 10));
      columnItem.setSelected(assigned.contains(marking.id));
      columnItem.setEnabled(rowId != null);
      columnItem.addActionListener(
              e -> toggleRecordMarking(rowId, marking, columnItem.isSelected()));
      markingColumnMenu.add(columnItem);
    }
  }

  /** Applies one marking assignment and immediately refreshes every linked presentation. */
  private void toggleRecordMarking(String rowId, RecordMarking marking, boolean assigned) {
    if (currentFile == null || rowId == null) {
      return;
    }
    try (Connection connection = eTraxionHelperFunctions.getConnection(currentFile)) {
      eTraxionHelperFunctions.setRecordMarkingAssignment(
              connection, table.getLogicalTableId(), rowId, marking.id, assigned);
      loadRecordMarkings(connection);
      applyCurrentTableQuery();
      observedExternalState = currentTableStateSignature(connection);
    } catch (SQLException ex) {
      BalfLafManager.showAlert(this, ex.getMessage(), "Markings");
    }
  }

  /**
   * Copies the sets as well as the map, so changes to the source's sets do not reach the stored
   * filters.
   */
  private Map<String, Set<String>> copyFilters(Map<String, Set<String>> source) {
    Map<String, Set<String>> result = new HashMap<>();
    for (Map.Entry<String, Set<String>> entry : source.entrySet()) {
      result.put(entry.getKey(), new HashSet<>(entry.getValue()));
    }
    return result;
  }

  /**
   * Tests a table row against a query of conditions joined by AND and OR.
   *
   * <p>Keywords and comparisons are case-insensitive. For example, to filter a student column
   * use <code>STUDENT = 1234</code>.</p>
   *
   * <p>
   *   AND and OR are allowed, with <code>OR</code> being the lowest in the order, such that
   *   <code>Student = 123 AND Surname = Smith OR Surname = Jones</code> will display all pupils
   *   with a student number 123 and the surname 'Smith', as well as any rows with the surname Jones.
   * </p>
   *
   * @param row   A table entry reference to use to get the columns.
   * @param query The query string to test against.
   *
   * @return true if the row should be displayed, otherwise false.
   */
  private boolean matchesQuery(
          RowFilter.Entry<? extends TableModel, ? extends Integer> row, String query) {

    // Split by OR (Lowest precedence)
    String[] orClauses = query.split("(?i)\\s+OR\\s+");

    // Splitting needs whitespace on both sides of OR and AND, so words that contain them, such as
    // "Colour = orange", are not split; (?i) makes the keywords case-insensitive.
    for (String orClause : orClauses) {
      // Split by AND (Higher precedence)
      String[] andClauses = orClause.split("(?i)\\s+AND\\s+");

      boolean allAndsMet = true;
      for (String clause : andClauses) {
        if (!matchesCondition(row, clause.trim())) {
          allAndsMet = false;
          break;
        }
      }

      if (allAndsMet) return true; // One OR block is fully satisfied
    }

    return false;
  }

  /**
   * Mirrors a dragged tab in logicalTables and writes the whole id order. Moving index 0 to 2
   * turns [A, B, C] into [B, C, A]. If the write fails the tabs are rebuilt from the database,
   * putting the dragged tab back where it is stored.
   */
  private void saveLogicalTableOrder(int fromIndex, int toIndex) {
    if (changingTableTabs || currentFile == null || fromIndex < 0 || toIndex < 0
            || fromIndex >= logicalTables.size() || toIndex >= logicalTables.size()) {
      return;
    }

    eTraxionHelperFunctions.LogicalTable moved = logicalTables.remove(fromIndex);
    logicalTables.add(toIndex, moved);
    ArrayList<String> tableIds = new ArrayList<>();
    for (eTraxionHelperFunctions.LogicalTable logicalTable : logicalTables) {
      tableIds.add(logicalTable.id);
    }

    try (Connection conn = eTraxionHelperFunctions.getConnection(currentFile)) {
      eTraxionHelperFunctions.reorderLogicalTables(conn, tableIds);
      lastLocalSave = System.currentTimeMillis();
      observedExternalState = currentTableStateSignature(conn);
      // Acknowledging the watcher and storing the signature mark this write as this window's own.
      if (fileWatcher != null) {
        fileWatcher.acknowledgeCurrentState();
      }
    } catch (SQLException exception) {
      BalfLafManager.showAlert(this,
              "The new table order could not be saved: " + exception.getMessage(),
              "Could not reorder tables");
      try (Connection conn = eTraxionHelperFunctions.getConnection(currentFile)) {
        reloadLogicalTableTabs(conn);
      } catch (SQLException ignored) {
      }
    }
  }

  /** Evaluates a condition applied within the <code>matchesQuery</code> method.  */
  private boolean matchesCondition(
          RowFilter.Entry<? extends TableModel, ? extends Integer> row, String condition) {

    // 1. Handle STARTS WITH
    Matcher startsWithMatcher =
            Pattern.compile("^(.+?)\\s+(?i:starts with)\\s+(.+)$").matcher(condition);
    // STARTS WITH and ENDS WITH are tried before the operators, so a value containing "=" after
    // them is still read as a prefix or suffix. The lazy column group stops at the first keyword,
    // and the comparison ignores case and trims the cell text.
    if (startsWithMatcher.matches()) {
      String columnName = startsWithMatcher.group(1).trim();
      String prefix = startsWithMatcher.group(2).trim();

      int columnIndex = -1;
      TableModel model = row.getModel();
      for (int i = 0; i < model.getColumnCount(); i++) {
        if (model.getColumnName(i).equalsIgnoreCase(columnName)) {
          columnIndex = i;
          break;
        }
      }
      if (columnIndex == -1) return false;

      String cellText = displayValue(row, columnIndex).trim();
      return cellText.toLowerCase().startsWith(prefix.toLowerCase());
    }

    // 2. Handle ENDS WITH
    Matcher endsWithMatcher =
            Pattern.compile("^(.+?)\\s+(?i:ends with)\\s+(.+)$").matcher(condition);
    if (endsWithMatcher.matches()) {
      String columnName = endsWithMatcher.group(1).trim();
      String suffix = endsWithMatcher.group(2).trim();

      int columnIndex = -1;
      TableModel model = row.getModel();
      for (int i = 0; i < model.getColumnCount(); i++) {
        if (model.getColumnName(i).equalsIgnoreCase(columnName)) {
          columnIndex = i;
          break;
        }
      }
      if (columnIndex == -1) return false;

      String cellText = displayValue(row, columnIndex).trim();
      return cellText.toLowerCase().endsWith(suffix.toLowerCase());
    }

    // 3. Handle Standard Operators
    Matcher matcher = Pattern.compile("^(.+?)\\s*(>=|<=|>|<|=|!)\\s*(.+)$").matcher(condition);
    if (!matcher.matches()) return false;

    String columnName = matcher.group(1).trim();
    String operator = matcher.group(2).trim();
    String expectedValue = matcher.group(3).trim();
    int columnIndex = -1;
    TableModel model = row.getModel();
    for (int i = 0; i < model.getColumnCount(); i++) {
      if (model.getColumnName(i).equalsIgnoreCase(columnName)) {
        columnIndex = i;
        break;
      }
    }
    if (columnIndex == -1) return false;
    String cellText = displayValue(row, columnIndex).trim();
    Double cellNum = tryParseDouble(cellText);
    Double expectedNum = tryParseDouble(expectedValue);
    // When both sides parse as numbers they compare numerically, so cell "72" passes "Score >=
    // 50". "!" means not equal.
    if (cellNum != null && expectedNum != null) {
      switch (operator) {
        case ">":
          return cellNum > expectedNum;
        case ">=":
          return cellNum >= expectedNum;
        case "<":
          return cellNum < expectedNum;
        case "<=":
          return cellNum <= expectedNum;
        case "=":
          return cellNum.equals(expectedNum);
        case "!":
          return !cellNum.equals(expectedNum);
      }
    }
    // Otherwise only "=" and "!" compare text, ignoring case; ">" and the other ordering operators
    // on text such as "Grade > B" always give false.
    switch (operator) {
      case "=":
        return cellText.equalsIgnoreCase(expectedValue);
      case "!":
        return !cellText.equalsIgnoreCase(expectedValue);
    }
    return false;
  }

    /**
     * Returns the parsed number, or null when the text is not a number: "12.5" gives 12.5 and
     * "12a" gives null.
     */
    private Double tryParseDouble(String value)
    {
        try{
            return Double.parseDouble(value);
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     * On macOS only, adds two website items between separators to the application menu, using a
     * one-shot timer that runs 750 ms after this call.
     */
    private void addCustomMacApplicationMenuItems() {
        if (!HelperFunctions.isMac()) {
            return;
        }

        macOS.setAllowMenuMutation(true);
        Timer timer = new Timer(750, e -> {
            macOS.addApplicationMenuSeparator();
            macOS.addApplicationMenuItem("Go to devsite.example", () -> {
                try {
                    HelperFunctions.openWebsite("https://www.devsite.example/projects/zpe/");
                } catch (Exception ex) {
                    BalfLafManager.showAlert(_frame, "An error was encountered whilst trying to open the website.", "Error");
                }
            });

            macOS.addApplicationMenuItem("Contact Alex Morgan", () -> {
                try {
                    HelperFunctions.openWebsite("https://www.devsite.example/contact/");
                } catch (Exception ex) {
                    BalfLafManager.showAlert(_frame, "An error was encountered whilst trying to open the website.", "Error");
                }
            });
            macOS.addApplicationMenuSeparator();
        });
        timer.setRepeats(false);
        timer.start();
    }
    /// /////////////////////////////////////////////////
    /// RECENT FILE MENU ///////////////////////////////
    /// /////////////////////////////////////////////////

    private void updateRecentFiles(){
        rebuildingRecentFiles = true;
        try {
            recentItems.removeAll();
            recentFiles.removeAll();
            for(String filePath : recentFilesManager.getRecentFiles()) {
                BalfMenuBar.MenuItem item = menuController.item(filePath);
                MenuItem menuItem = new MenuItem(filePath);
                item.addActionListener(e -> openRecentFile(filePath));
                menuItem.addActionListener(e -> openRecentFile(filePath));
                recentFiles.add(item);
                recentItems.add(menuItem);
            }
        } finally {
            rebuildingRecentFiles = false;
        }
    }

    /**
     * Choosing the file that is already open does nothing; otherwise the path is recorded as
     * recent again and opened.
     */
    private void openRecentFile(String filePath){
        if(rebuildingRecentFiles || Objects.equals(filePath, currentFile)){
            return;
        }

        recentFilesManager.addRecentFile(filePath);
        openFile(filePath);
    }

    // Provide a dedicated actions popup for table selections
    private void createTableQuickActionsPopup(BalfMenuBar.MenuItem removeSelectedEntriesItem) {
        tableQuickActionsPopup = new JPopupMenu();
        tableQuickActionsPopup.setFocusable(false);
        tableQuickActionsPopup.setBorder(BorderFactory.createEmptyBorder());
        tableQuickActionsPopup.setOpaque(false);

        BalfPanel actions = new BalfPanel();
        actions.setLayout(new FlowLayout(FlowLayout.LEADING, 0, 0));
        actions.setBorder(BorderFactory.createEmptyBorder());

        BalfButton deleteEntities = new BalfButton("<html><center>Delete<br>entities</center></html>", 0);
        if(table.getSelectedRowCount() == 1)
        {
            deleteEntities.setText("<html><center>Delete<br>entity</center></html>");
        }
        deleteEntities.setIcon(new TrashIcon(20));
        deleteEntities.setVerticalTextPosition(SwingConstants.BOTTOM);
        deleteEntities.setHorizontalTextPosition(SwingConstants.CENTER);
        deleteEntities.setIconTextGap(1);
        deleteEntities.setFont(deleteEntities.getFont().deriveFont(Font.PLAIN, 8f));
        deleteEntities.setPreferredSize(new Dimension(TABLE_QUICK_ACTION_SIZE, TABLE_QUICK_ACTION_SIZE));
        deleteEntities.setMinimumSize(new Dimension(TABLE_QUICK_ACTION_SIZE, TABLE_QUICK_ACTION_SIZE));
        deleteEntities.setMaximumSize(new Dimension(TABLE_QUICK_ACTION_SIZE, TABLE_QUICK_ACTION_SIZE));
        deleteEntities.setToolTipText("Remove the selected row or rows");
        deleteEntities.addActionListener(e -> {
            tableQuickActionsPopup.setVisible(false);
            removeSelectedEntriesItem.doClick();
        });
        actions.add(deleteEntities);

        tableQuickActionsPopup.add(actions);

        // Remember where the user last clicked to position the popup naturally near the click
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                lastTableMousePoint = e.getPoint();
            }
        });

    }

    // Show quick actions popup near the current selection (or last click)
    private void showTableQuickActionsForSelection() {
        if (tableQuickActionsPopup == null) return;
        if (!tableQuickActionsEnabled || table.isEditing() || table.getSelectedRowCount() == 0) {
            tableQuickActionsPopup.setVisible(false);
            return;
        }

        // Prefer last click point; otherwise position near the selected cell's bottom-right
        Point location = lastTableMousePoint;
        if (location == null) {
            int row = table.getSelectedRow();
            int column = Math.max(0, table.getSelectedColumn());
            Rectangle cell = table.getCellRect(row, column, true);
            location = new Point(cell.x + cell.width, cell.y + cell.height);
        }

        // Keep the popup on-screen within table visible bounds
        Dimension preferredSize = tableQuickActionsPopup.getPreferredSize();
        Rectangle visible = table.getVisibleRect();
        int x = Math.max(visible.x, Math.min(location.x + 10, visible.x + visible.width - preferredSize.width));
        int y = Math.max(visible.y, Math.min(location.y + 10, visible.y + visible.height - preferredSize.height));

        tableQuickActionsPopup.show(table, x, y);
    }

    /**
     * Enables and labels undo and redo from the manager. The manager's names begin with "Undo " or
     * "Redo ", which is stripped and added back so the label reads, for example, "Undo Cell Edit".
     */
    private void updateUndoMenuItem(){
        if(undoMenuItem == null){
            return;
        }

        if(undoManager.canUndo()) {
            undoMenuItem.setEnabled(true);
            undoMenuItem.setText("Undo " + undoManager.getUndoPresentationName().replace("Undo ", ""));
        }
        else{
            undoMenuItem.setEnabled(false);
            undoMenuItem.setText("Undo");
        }

        if(redoMenuItem == null){
            return;
        }

        if(undoManager.canRedo()) {
            redoMenuItem.setEnabled(true);
            redoMenuItem.setText("Redo " + undoManager.getRedoPresentationName().replace("Redo ", ""));
        }
        else{
            redoMenuItem.setEnabled(false);
            redoMenuItem.setText("Redo");
        }

    }

    /**
     * Turns the undo listener off during the paste so each pasted cell is not recorded on its own,
     * then records one edit holding every change and the row counts before and after, so undo also
     * removes rows the paste added.
     */
    private void pasteClipboardWithUndo() {
        boolean previousMonitoringState = monitorForUndo;
        monitorForUndo = false;
        try {
            DataTable.PasteResult paste = table.pasteClipboardIntoTable();
            if (!paste.changes.isEmpty()) {
                undoManager.addEdit(new CellChangesUndoableEdit(table, paste.changes, this, "Paste", paste.rowCountBeforePaste, paste.rowCountAfterPaste));
                updateUndoMenuItem();
            }
        } finally {
            monitorForUndo = previousMonitoringState;
        }
    }

    /**
     * Clears the selected cells as one undoable edit. Cells that are already null are skipped, and
     * when every selected cell is null nothing is changed or recorded.
     */
    private void clearSelectedCellsWithUndo() {
        int[] selectedRows = table.getSelectedRows();
        int[] selectedColumns = table.getSelectedColumns();
        if (selectedRows.length == 0 || selectedColumns.length == 0) {
            return;
        }

        List<DataTable.CellChange> changes = new ArrayList<>();
        for (int viewRow : selectedRows) {
            int modelRow = table.convertRowIndexToModel(viewRow);
            for (int viewColumn : selectedColumns) {
                int modelColumn = table.convertColumnIndexToModel(viewColumn);
                Object before = tableModel.getValueAt(modelRow, modelColumn);
                if (before != null) {
                    changes.add(new DataTable.CellChange(modelRow, modelColumn, before, null));
                }
            }
        }
        if (changes.isEmpty()) {
            return;
        }

        boolean previousMonitoringState = monitorForUndo;
        monitorForUndo = false;
        try {
            for (DataTable.CellChange change : changes) {
                applyUndoValue(change.row, change.col, null);
            }
        } finally {
            monitorForUndo = previousMonitoringState;
        }

        undoManager.addEdit(new CellChangesUndoableEdit(table, changes, this, "Clear Cells"));
        updateUndoMenuItem();
    }

    /**
     * Writes a value at model indexes without recording it for undo, marks the row for saving, and
     * recomputes calculated cells in that row. A row hidden by a filter has view index -1, and its
     * calculated cells are not recomputed.
     */
    private void applyUndoValue(int row, int column, Object value) {
        boolean previousMonitoringState = monitorForUndo;
        monitorForUndo = false;
        try {
            tableModel.setValueAt(value, row, column);
            // A restored or cleared value is a change to save, as a typed one is.
            table.markRowUpdated(row);
            // The row's calculated cells are worked out again from the restored value.
            int viewRow = table.convertRowIndexToView(row);
            for (int i = 0; viewRow >= 0 && i < table.getColumnCount(); i++) {
                table.evaluateCalculatedColumn(i, viewRow);
            }
        } finally {
            monitorForUndo = previousMonitoringState;
        }
    }



    // Undo/Redo Support
    private void startUndoService() {
        // Track changes AFTER they happen. The value before each one is kept by the table model.
        tableModel.addTableModelListener(e -> {
            if (e.getType() == TableModelEvent.UPDATE) {
                int row = e.getFirstRow();
                int col = e.getColumn();
                // Edits made by undo, redo, paste or clear switch monitorForUndo off first, so
                // their own model events are not recorded again as new edits. The bounds check
                // drops whole-table or out-of-range events, such as a first row of -1.
                // Calculated cells follow the cells they are computed from, so they get no edits
                // of their own.
                int viewCol = table.convertColumnIndexToView(col);
                boolean calculated = viewCol >= 0 && viewCol < table.getColumnData().size()
                        && table.getColumnData().get(viewCol).getType() == DataTable.ColumnType.CALCULATED;
                if (monitorForUndo && !calculated && row >= 0 && col >= 0 && row < tableModel.getRowCount() && col < tableModel.getColumnCount()) {
                    final Object newValue = tableModel.getValueAt(row, col);
                    final Object oldValue = previousCellValue;

                    // Writing the same value again records nothing, so re-entering a cell's
                    // existing text leaves the undo history unchanged.
                    if (!Objects.equals(oldValue, newValue)) {
                        undoManager.addEdit(new AbstractUndoableEdit() {
                            final Object before = oldValue;
                            final Object after = newValue;

                            @Override
                            public void undo() throws CannotUndoException {
                                super.undo();
                                applyUndoValue(row, col, before);
                                // An entry typed into the spare row goes with the spare row made for it.
                                table.ensureTrailingBlankRow();
                            }

                            @Override
                            public void redo() throws CannotRedoException {
                                super.redo();
                                applyUndoValue(row, col, after);
                                table.ensureTrailingBlankRow();
                            }

                            @Override
                            public String getPresentationName() {
                                return "Cell Edit";
                            }
                        });
                        updateUndoMenuItem();
                    }
                }
            }
        });

// Key Bindings
        InputMap im = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap am = table.getActionMap();

        // The table bindings do the same as the Edit menu items, so the shortcuts work while the
        // table or its editor has focus.
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), "Undo");
        am.put("Undo", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (undoManager.canUndo()) undoManager.undo();
                updateUndoMenuItem();
            }
        });

        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), "Redo");
        am.put("Redo", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (undoManager.canRedo()) undoManager.redo();
                updateUndoMenuItem();
            }
        });
    }

    /**
     * Asks for a destination and saves there. An open unencrypted .db is copied by an exact
     * rebuild; anything else is written by saveFile. Returns true only after a successful save,
     * which also records the path as recent.
     */
    private boolean saveAs() {
        File selectedFile = BalfFileChooser.showSaveDialog(this, "Save File", new FileNameExtensionFilter("eTraxion Database Files (*.db)", "db"),
                new Color(40, 75, 99), Color.white, "eTraxion", null);

        if (selectedFile != null) {
            String fullPath = selectedFile.getAbsolutePath();
            boolean saved;
            if (currentFile != null && password == null && currentFile.toLowerCase().endsWith(".db")) {
                saved = saveDatabaseAsExactRebuild(fullPath);
            } else {
                saved = saveFile(fullPath);
            }
            if (!saved) {
                return false;
            }
            recentFilesManager.addRecentFile(fullPath);
            updateRecentFiles();

            BalfLafManager.showAlert(_frame, "Successfully saved file.", "Success");
            return true;
        }
        return false;
    }

    /**
     * Saves pending changes into the current file, copies that database to the destination, and
     * opens the copy. Choosing the current file just saves it. Success means openFile switched
     * currentFile to the copy; a failed copy or open returns false with the original still open.
     */
    private boolean saveDatabaseAsExactRebuild(String destinationPath) {
        try {
            File source = new File(currentFile).getCanonicalFile();
            File destination = new File(destinationPath).getCanonicalFile();
            if (source.equals(destination)) {
                return saveFile(currentFile);
            }
            if (!saveFile(currentFile, true)) {
                return false;
            }

            eTraxionHelperFunctions.rebuildDatabaseCopy(source.getAbsolutePath(), destination.getAbsolutePath());
            openFile(destination.getAbsolutePath());
            return destination.getAbsolutePath().equals(currentFile);
        } catch (SQLException | IOException exception) {
            BalfLafManager.showAlert(_frame, "Could not rebuild the database copy: " + exception.getMessage(), "Error saving file");
            return false;
        }
    }



    /**
     * Opens the properties editor on gui.properties and reloads the file afterwards.
     */
    private void editeTraxionSettings(){
        try {
            openDialog(new BalfPropertiesManager(this, HelperFunctions.readProperties(eTraxion.INSTALL_PATH + "/gui.properties"), new File(eTraxion.INSTALL_PATH + "/gui.properties"), new Color(40, 75, 99), Color.white), 800, 500);
            // The dialog saved the file itself. Reading it again keeps its edits when Exit writes
            // the window size.
            guiProperties = HelperFunctions.readProperties(eTraxion.INSTALL_PATH + "/gui.properties");
        } catch (IOException ex) {
            BalfLafManager.showAlert(_frame, "An error was encountered whilst trying to open the eTraxion properties file.", "Error");
        }
    }

    /**
     * Closes the program after the optional save, storing the window's size and position through
     * closeUp first.
     */
    private void exitEvent(){
        // The prompt appears only when the table has unsaved changes. Answering no exits without
        // saving; a failed or cancelled save keeps the window open.
        if(table.hasChanges()){
            boolean result = BalfLafManager.showConfirm(this, "Do you want to save your changes?", "Save Changes");

            if(result){
                boolean saved;
                if(currentFile != null){
                    saved = saveFile(currentFile);
                }
                else{
                    saved = saveAs();
                }
                if(!saved){
                    return;
                }
            }
        }

        closeUp();
        System.exit(0);
    }

    /**
     * Shows version and build information for this program and for the ZPE runtime it uses, with a
     * button that opens the project website.
     */
    private void showAbout(){
        String msg = "";
        msg += "eTraxion version 1.1.4."+ eTraxion.getBuildVersion() + " [Waldron]\n";
        msg += "Built on: " + eTraxion.getBuildDate() + " at " + eTraxion.getBuildTime() + "\n";
        msg += "Copyright Alex Morgan 2025 - 2026\n";
        msg += "\n";
        msg += "Powered by: \n";
        msg += "ZPE version 1.14.9."+ ZPE.getBuildVersion() + " [Spurriergate]\n";
        msg += "Built on: " + ZPE.getBuildDate() + " at " + ZPE.getBuildTime() + "\n";
        msg += "Copyright Alex Morgan 2011 - 2026";
        msg += "\n\nFor more information visit\nhttps://www.devsite.example/projects/education/etraxion/";

        BalfButton btnVisitWebsiteButton = new BalfButton("Visit website", 15);
        btnVisitWebsiteButton.addActionListener(e -> {
            try {
                HelperFunctions.openWebsite("https://www.devsite.example/projects/education/etraxion/");
            } catch (Exception ex) {
                BalfLafManager.showAlert(_frame, "Could not open the devsite.example website", "Failure");
            }
        });

        openDialog(new BalfAboutDialog(this, "eTraxion", msg, btnVisitWebsiteButton, logoMain, new Color(40, 75, 99), Color.white), 600, 600);
    }

    private void switchOnDarkMode(){
        BalfLafManager.getInstance().toggleDarkMode(true);
    }

    private void switchOffDarkMode(){
        BalfLafManager.getInstance().toggleDarkMode(false);
    }

    /**
     * Asks for a .docx file, then for the columns to include, writes every row's report into it
     * and opens it with the default application. Cancelling the column dialog shows an alert
     * instead of writing anything.
     */
    void generateReports(){
        hideReportPreviewPopup();

        File selectedFile = BalfFileChooser.showSaveDialog(this, "Save File", new FileNameExtensionFilter("Microsoft Word files (*.docx)", "docx"), new Color(40, 75, 99), Color.white, "eTraxion", null);

        if (selectedFile != null) {
            String fullPath = selectedFile.getAbsolutePath();
            ColumnSelectionDialog dialog = new ColumnSelectionDialog("Select columns to include in the report:", this, this.table, true);
            dialog.setVisible(true);
            Map<Integer, String> selectedColumns = dialog.getSelectedColumns();
            if(selectedColumns != null) {
                ReportGenerator.exportTableToWord(template, table, new File(fullPath), selectedColumns, table.getColumnData());
                //open the file
                if (Desktop.isDesktopSupported()) {
                    try {
                        Desktop.getDesktop().open(new File(fullPath));
                    } catch (IOException ignored) {
                    }
                }
            }else{
                BalfLafManager.showAlert(_frame, "No columns were picked.", "Failure");
            }
        }
    }

    /**
     * Shows the selected row's report, or "No row selected", in a report window that is created
     * once and reused.
     */
    private void openReportView(){
        String report = "No row selected";
        if(table.getSelectedRow() > -1){
            report = ReportGenerator.produceIndividualReport(template, table.getSelectedRow(), table, table.getColumnData());
        }

        if(linkedReporter == null){
            linkedReporter = new ReportView(this, report);
            linkedReporter.setVisible(true);
        }
        else{
            linkedReporter.setContent(report);
            linkedReporter.setVisible(true);
        }

    }

    private void loadMacros(Connection conn){
        // Both collections are cleared first so macros from a previously loaded table do not
        // linger. If loading fails they stay empty and the menu is rebuilt empty.
        macros.clear();
        currentTableMacros.clear();
        try {
            currentTableMacros.addAll(eTraxionHelperFunctions.getMacros(conn, table.getLogicalTableId()));
            for (MacroDefinition macro : currentTableMacros) {
                macros.put(macro.name, macro.code);
            }
            rebuildCurrentMacroMenu();
        } catch (SQLException e) {
            System.err.println(e.getMessage());
            rebuildCurrentMacroMenu();
        }
    }

  /**
   * Writes the current table's macros and the all-tables macros as two separate groups. Macros
   * scoped to any other table id are left out of both.
   */
  private void saveCurrentMacroScopes(Connection connection) throws SQLException {
    ArrayList<MacroDefinition> currentTable = new ArrayList<>();
    ArrayList<MacroDefinition> allTables = new ArrayList<>();
    for (MacroDefinition macro : currentTableMacros) {
      // "__all_tables__" marks macros that apply to every table
      if (MacroDefinition.ALL_TABLES_ID.equals(macro.tableId)) {
        allTables.add(macro);
      } else if (Objects.equals(macro.tableId, table.getLogicalTableId())) {
        currentTable.add(macro);
      }
    }
    eTraxionHelperFunctions.saveMacros(connection, table.getLogicalTableId(), currentTable);
    eTraxionHelperFunctions.saveMacros(connection, MacroDefinition.ALL_TABLES_ID, allTables);
  }

  /**
   * Returns the first macro with exactly this name, case sensitive, or null.
   */
  private MacroDefinition findCurrentMacro(String name) {
    for (MacroDefinition macro : currentTableMacros) {
      if (macro.name.equals(name)) return macro;
    }
    return null;
  }

  /**
   * Opens the macro editor, building it once. Its runtime gets XLSX and DOCX structures plus
   * Table, Database and Window objects for this window, and it is given the live macros map. A
   * null name means it was opened from the Tools menu, which clears otherTableMacro so that Save
   * goes to the current table.
   */
  private void openMacroEditor(String macroName, String macroCode) {
    hideReportPreviewPopup();
    if (macroName == null) otherTableMacro = null;
    if (macroInterface == null) {
      ZPERuntimeEnvironment runtime = new ZPERuntimeEnvironment(3);
      runtime.addStructure("XLSX", (environment, parent) -> new XLSXWorkbook(environment, parent, table));
      runtime.addStructure("DOCX", (environment, parent) -> new DOCXDocument(environment, parent));
      WindowObject macroWindow = new WindowObject(runtime, ZPEKit.getGlobalFunction(runtime), this);
      macroInterface = ZPEMacroEditor.create(runtime, new ZPEObject[]{
              new TableObject(runtime, ZPEKit.getGlobalFunction(runtime), table),
              new DatabaseObject(runtime, ZPEKit.getGlobalFunction(runtime), this),
              macroWindow
      }, macros);
      macroWindow.setDialogOwner(macroInterface.getDialogOwner());
      // Save As New asks for a name; a blank or cancelled name saves nothing, and otherwise the
      // macro type dialog decides how the macro is triggered.
      macroInterface.onSaveAsNew(code -> {
        String name = BalfLafManager.showInput(this, "Enter the macro name", "Macro");
        if (name == null || name.trim().isEmpty()) return;
        configureMacro(name.trim(), code, null);
      });
      // When the macro being edited belongs to another table, its code is written straight to the
      // database by id and nothing in this table changes. Otherwise the macro is looked up in the
      // current list and reconfigured; a name that is not found saves nothing.
      macroInterface.onSaveExisting((currentName, code) -> {
        if (otherTableMacro != null && otherTableMacro.name.equals(currentName) && !Objects.equals(otherTableMacro.tableId, table.getLogicalTableId())) {
          try (Connection connection = eTraxionHelperFunctions.getConnection(currentFile)) {
            eTraxionHelperFunctions.updateMacroCode(connection, otherTableMacro.id, code);
            otherTableMacro.code = code;
            lastLocalSave = System.currentTimeMillis();
          } catch (SQLException saveError) {
            BalfLafManager.showAlert(this, "The macro could not be saved: " + saveError.getMessage(), "Could not save macro");
          }
          return;
        }
        MacroDefinition existing = findCurrentMacro(currentName);
        if (existing != null) configureMacro(currentName, code, existing);
      });
      macroInterface.setTraverseAction(() -> {
        table.invalidate();
        table.repaint();
      });
    }
    macroInterface.open(this, macroName, macroCode);
  }

  /**
   * Lists the macros of every table in a dialog with two callbacks, one for delete and one for
   * edit, whose return values tell the dialog whether the action went ahead.
   */
  private void openMacroManager() {
    if (currentFile == null) {
      BalfLafManager.showAlert(this, "Save or open a database before managing its macros.", "No database open");
      return;
    }
    try (Connection conn = eTraxionHelperFunctions.getConnection(currentFile)) {
      ArrayList<MacroDefinition> allMacros = eTraxionHelperFunctions.getAllMacros(conn);
      HashMap<String, String> tableNames = new HashMap<>();
      for (eTraxionHelperFunctions.LogicalTable logicalTable : logicalTables) tableNames.put(logicalTable.id, logicalTable.name);
      tableNames.put(MacroDefinition.ALL_TABLES_ID, "All tables");
      MacroManagerDialog dialog = new MacroManagerDialog(this, allMacros, tableNames, macro -> {
        if (!BalfLafManager.showConfirm(this, "Delete the macro “" + macro.name + "” from “" + tableNames.getOrDefault(macro.tableId, "Unknown table") + "”?\n\nThis cannot be undone.", "Delete Macro")) {
          return false;
        }
        try (Connection deleteConnection = eTraxionHelperFunctions.getConnection(currentFile)) {
          eTraxionHelperFunctions.deleteMacro(deleteConnection, macro.id);
          lastLocalSave = System.currentTimeMillis();
          // Deleting a macro of the current table or of all tables reloads the current macros and
          // drops the editor, so it cannot save over the deleted macro.
          if (Objects.equals(macro.tableId, table.getLogicalTableId()) || MacroDefinition.ALL_TABLES_ID.equals(macro.tableId)) {
            loadMacros(deleteConnection);
            if (macroInterface != null) {
              macroInterface.dispose();
              macroInterface = null;
            }
          }
          return true;
        } catch (SQLException deleteError) {
          BalfLafManager.showAlert(this, "The macro could not be deleted: " + deleteError.getMessage(), "Could not delete macro");
          return false;
        }
      }, macro -> {
        // A macro of another table can only be edited if that table can be loaded; getMacroTable
        // gives null for encrypted projects or failed loads.
        if (!MacroDefinition.ALL_TABLES_ID.equals(macro.tableId) && getMacroTable(macro.tableId) == null) {
          BalfLafManager.showAlert(this, "The macro's table could not be opened.", "Could not edit macro");
          return false;
        }
        otherTableMacro = Objects.equals(macro.tableId, table.getLogicalTableId()) || MacroDefinition.ALL_TABLES_ID.equals(macro.tableId) ? null : macro;
        // The editor is opened on a later event, so the manager's callback returns before it
        // appears.
        SwingUtilities.invokeLater(() -> openMacroEditor(macro.name, macro.code));
        return true;
      });
      openDialog(dialog, 640, 510);
    } catch (SQLException exception) {
      BalfLafManager.showAlert(this, "The macros could not be loaded: " + exception.getMessage(), "Could not manage macros");
    }
  }

  /**
   * Shows the macro type dialog, filled from the existing macro or defaulting to a BUTTON macro,
   * and stores the result. An existing macro is updated in place, so it is already in
   * currentTableMacros; a new one is added. Icon and colour are kept only for button macros, and
   * the metadata flag with an immediate autosave writes the macros out.
   */
  private void configureMacro(String name, String code, MacroDefinition existing) {
    MacroTypeDialog dialog = new MacroTypeDialog(_frame, table.getColumnData(), existing == null ? null : existing.buttonIcon, existing == null ? null : existing.buttonColor, existing == null ? MacroTypeDialog.MacroType.BUTTON : MacroTypeDialog.MacroType.valueOf(existing.trigger.name()), existing == null ? null : existing.columnId, existing != null && MacroDefinition.ALL_TABLES_ID.equals(existing.tableId));
    openDialog(dialog, 440, 535);
    if (!dialog.isConfirmed()) return;
    MacroDefinition.Trigger trigger;
    switch (dialog.getSelectedType()) {
      case TABLE_CHANGED:
        trigger = MacroDefinition.Trigger.TABLE_CHANGED;
        break;
      case COLUMN_CHANGED:
        trigger = MacroDefinition.Trigger.COLUMN_CHANGED;
        break;
      case BUTTON:
      default:
        trigger = MacroDefinition.Trigger.BUTTON;
        break;
    }
    String macroTableId = dialog.isSelectedAllTables() ? MacroDefinition.ALL_TABLES_ID : table.getLogicalTableId();
    MacroDefinition macro = existing == null ? new MacroDefinition(null, name, code, macroTableId, trigger, dialog.getSelectedColumnId(), dialog.getSelectedButtonIcon(), dialog.getSelectedButtonColor()) : existing;
    macro.name = name;
    macro.code = code;
    macro.tableId = macroTableId;
    macro.trigger = trigger;
    macro.columnId = dialog.getSelectedColumnId();
    macro.buttonIcon = trigger == MacroDefinition.Trigger.BUTTON ? dialog.getSelectedButtonIcon() : null;
    macro.buttonColor = trigger == MacroDefinition.Trigger.BUTTON ? dialog.getSelectedButtonColor() : null;
    if (existing == null) currentTableMacros.add(macro);
    macros.put(name, code);
    rebuildCurrentMacroMenu();
    databaseMetadataDirty = true;
    requestImmediateAutosave();
  }

  /**
   * Rebuilds the Macros menu and the toolbar from the BUTTON macros of the current list. Each
   * button gets the macro's icon and colour, with a fallback colour when the stored one cannot be
   * decoded, and text in black or white to suit it. The final glue keeps the buttons at the top of
   * the strip.
   */
  private void rebuildCurrentMacroMenu() {
    macrosMenu.removeAll();
    macroToolbar.removeAll();
    boolean hasButtonMacros = false;
    for (MacroDefinition macro : currentTableMacros) {
      if (macro.trigger != MacroDefinition.Trigger.BUTTON) continue;
      hasButtonMacros = true;
      BalfMenuBar.MenuItem button = menuController.item(macro.name);
      button.addActionListener(event -> runMacro(macro.code, null));
      macrosMenu.add(button);

      BalfButton toolbarButton = new BalfButton("", -1);
      toolbarButton.setIcon(MacroEmojiIcons.get(macro.buttonIcon, 24));
      Color buttonColor;
      try {
        buttonColor = Color.decode(macro.buttonColor);
      } catch (NumberFormatException ignored) {
        buttonColor = new Color(40, 75, 99);
      }
      toolbarButton.disableDarkMode();
      toolbarButton.setBackground(buttonColor);
      toolbarButton.setForeground(contrastingTextColor(buttonColor));
      toolbarButton.setToolTipText(macro.name);
      toolbarButton.setFont(toolbarButton.getFont().deriveFont(Font.PLAIN, 22f));
      toolbarButton.setFocusable(false);
      toolbarButton.setAlignmentX(Component.CENTER_ALIGNMENT);
      toolbarButton.setPreferredSize(new Dimension(44, 44));
      toolbarButton.setMinimumSize(new Dimension(44, 44));
      toolbarButton.setMaximumSize(new Dimension(44, 44));
      toolbarButton.addActionListener(event -> runMacro(macro.code, null));
      macroToolbar.add(toolbarButton);
      macroToolbar.add(Box.createVerticalStrut(6));
    }
    macroToolbar.add(Box.createVerticalGlue());
    macroToolbarHasButtonMacros = hasButtonMacros;
    macroToolbar.setVisible(!dashboardController.isOpen() && macroToolbarHasButtonMacros);
    macroToolbar.revalidate();
    macroToolbar.repaint();

    macroToolbar.setBackground(new Color(226, 241, 255));
  }

  /**
   * Lays the toolbar out top to bottom, 58 pixels wide, and hides it until rebuildCurrentMacroMenu
   * finds button macros.
   */
  private void configureMacroToolbar() {
    macroToolbar.setLayout(new BoxLayout(macroToolbar, BoxLayout.Y_AXIS));
    macroToolbar.setBorder(BorderFactory.createEmptyBorder(8, 6, 8, 6));
    macroToolbar.setPreferredSize(new Dimension(58, 1));
    macroToolbar.setBackground(new Color(200, 200, 200));
    macroToolbar.setVisible(false);
  }

  /**
   * Picks black or white text from the perceived brightness of the background. For (40, 75, 99)
   * the weighted sum is 11.96 + 44.03 + 11.29 = 67.3, below 150, so the text is white; plain white
   * gives 255 and black text.
   */
  private Color contrastingTextColor(Color background) {
    double luminance = 0.299 * background.getRed() + 0.587 * background.getGreen() + 0.114 * background.getBlue();
    return luminance >= 150 ? Color.BLACK : Color.WHITE;
  }

  /**
   * Builds fresh Table, Database and Window objects for each run on that run's runtime; Event is
   * present only for macros started by a table change.
   */
  private Map<String, ZPEType> createMacroVariables(ZPERuntimeEnvironment runtime, MacroEventObject event) {
    runtime.addStructure("XLSX", (environment, parent) -> new XLSXWorkbook(environment, parent, table));
    runtime.addStructure("DOCX", (environment, parent) -> new DOCXDocument(environment, parent));
    Map<String, ZPEType> variables = new HashMap<>();
    variables.put("Table", new TableObject(runtime, ZPEKit.getGlobalFunction(runtime), table));
    variables.put("Database", new DatabaseObject(runtime, ZPEKit.getGlobalFunction(runtime), this));
    variables.put("Window", new WindowObject(runtime, ZPEKit.getGlobalFunction(runtime), this));
    if (event != null) variables.put("Event", event);
    return variables;
  }

  private void handleMacroTableEvent(TableModelEvent event) {
    // Only UPDATE events for a single in-range cell pass, and only while the table tracks changes.
    // ALL_COLUMNS (-1), header-change rows (-1) and hidden columns are rejected. For a multi-row
    // update, only its first row is used.
    if (event.getType() != TableModelEvent.UPDATE || !table.isTrackingChanges() || macroRunning.get() || event.getFirstRow() < 0 || event.getColumn() < 0 || event.getFirstRow() >= table.getModel().getRowCount() || event.getColumn() >= table.getColumnData().size() || table.convertColumnIndexToView(event.getColumn()) < 0) return;
    int row = event.getFirstRow();
    int column = event.getColumn();
    // The event gives a model column, while getColumnData is in view order (columns can be dragged).
    DataTable.DataColumn columnMetadata = table.getColumnData().get(table.convertColumnIndexToView(column));
    // Rows with no id yet have no stored value, so their old value is null.
    String rowId = table.getExistingRowId(row);
    Object oldValue = rowId == null ? null : table.getOriginalCellValue(rowId, columnMetadata.getId());
    Object newValue = table.getModel().getValueAt(row, column);
    String tableName = "";
    for (eTraxionHelperFunctions.LogicalTable logicalTable : logicalTables) {
      if (logicalTable.id.equals(table.getLogicalTableId())) {
        tableName = logicalTable.name;
        break;
      }
    }
    // COLUMN_CHANGED macros run only for their own column id, TABLE_CHANGED macros run for every
    // cell, and BUTTON macros are never triggered here.
    ArrayList<MacroDefinition> matchingMacros = new ArrayList<>();
    for (MacroDefinition macro : currentTableMacros) {
      if (macro.trigger == MacroDefinition.Trigger.BUTTON) continue;
      if (macro.trigger == MacroDefinition.Trigger.COLUMN_CHANGED && !Objects.equals(macro.columnId, columnMetadata.getId())) continue;
      matchingMacros.add(macro);
    }
    runTriggeredMacros(matchingMacros, tableName, columnMetadata.getName(), rowId, row, oldValue, newValue);
  }

  /**
   * Runs the matching macros one after another in a single worker task, each in its own runtime
   * with an Event describing the change. Nothing runs when no macros match or another macro is
   * already running, and an exception from a macro ends the task.
   */
  private void runTriggeredMacros(List<MacroDefinition> matchingMacros, String tableName, String columnName, String rowId, int row, Object oldValue, Object newValue) {
    if (matchingMacros.isEmpty() || !macroRunning.compareAndSet(false, true)) return;
    macroExecutor.submit(() -> {
      try {
        for (MacroDefinition macro : matchingMacros) {
          ZPERuntimeEnvironment runtime = new ZPERuntimeEnvironment(3);
          MacroEventObject event = new MacroEventObject(runtime, ZPEKit.getGlobalFunction(runtime), tableName, columnName, rowId, row, oldValue, newValue);
          ZPEKit.interpret(runtime, macro.code, new ZPEType[0], false, createMacroVariables(runtime, event), false);
        }
      } catch (Exception ignored) {
      } finally {
        macroRunning.set(false);
      }
    });
  }

  /**
   * A null colour falls back to the default; the colour is applied to the title bar glow and to
   * every table tab.
   */
  private void applyProjectAccentColour(Color colour) {
    projectAccentColour = colour == null ? RenameDialog.DEFAULT_COLOUR : colour;
    setTitleBarGlowColour(projectAccentColour);
    for (int index = 0; index < tableTabs.getTabCount(); index++) {
      BalfTabPane.BalfTab tab = tableTabs.getTabAt(index);
      if (tab != null) tab.setCustomBackground(projectAccentColour);
    }
    tableTabs.repaint();
  }

  /**
   * Reads the "appearance.accent" setting as a colour such as "#284B63"; a missing, blank or
   * unreadable value gives the default colour.
   */
  private void loadProjectAccentColour(Connection connection) {
    String savedColour = eTraxionHelperFunctions.getSetting(connection, "appearance.accent");
    try {
      applyProjectAccentColour(savedColour == null || savedColour.trim().isEmpty() ? RenameDialog.DEFAULT_COLOUR : Color.decode(savedColour));
    } catch (NumberFormatException exception) {
      applyProjectAccentColour(RenameDialog.DEFAULT_COLOUR);
    }
  }

  /**
   * Formats the accent as six hex digits with the alpha bits masked off, so (40, 75, 99) becomes
   * "#284B63".
   */
  private String projectAccentColourSetting() {
    return String.format("#%06X", projectAccentColour.getRGB() & 0xFFFFFF);
  }

  /**
   * Reloads the logical tables and rebuilds every tab, keeping the current table's tab selected,
   * or the first tab when that table is gone. The flag keeps the rebuilt tabs from triggering a
   * table switch.
   */
  private void reloadLogicalTableTabs(Connection conn) throws SQLException {
    changingTableTabs = true;
    try {
      String selectedId = table.getLogicalTableId();
      logicalTables.clear();
      logicalTables.addAll(eTraxionHelperFunctions.getLogicalTables(conn));
      while (tableTabs.getTabCount() > 0) tableTabs.removeTabAt(tableTabs.getTabCount() - 1);
      int selectedIndex = 0;
      for (int index = 0; index < logicalTables.size(); index++) {
        eTraxionHelperFunctions.LogicalTable item = logicalTables.get(index);
        JPanel tabContent = new JPanel();
        tabContent.setOpaque(false);
        tableTabs.addTab(item.name, tabContent, projectAccentColour, Color.WHITE, true, false);
        if (item.id.equals(selectedId)) selectedIndex = index;
      }
      if (!logicalTables.isEmpty()) tableTabs.setSelectedIndex(selectedIndex);
      tableTabs.revalidate();
      tableTabs.repaint();
    } finally {
      changingTableTabs = false;
    }
  }

  /**
   * Replaces all tabs with one Untitled tab and empties logicalTables, so tab switching and
   * reordering have no tables to act on.
   */
  private void showUntitledTableTab() {
    changingTableTabs = true;
    try {
      logicalTables.clear();
      while (tableTabs.getTabCount() > 0) tableTabs.removeTabAt(tableTabs.getTabCount() - 1);
      JPanel content = new JPanel();
      content.setOpaque(false);
      tableTabs.addTab("Untitled", content, projectAccentColour, Color.WHITE, true, false);
      tableTabs.setSelectedIndex(0);
    } finally {
      changingTableTabs = false;
    }
  }

  /**
   * Builds the prompt shown when the table has no columns. Its button decides at click time: with
   * no saved file it runs Save As, otherwise it opens the new column dialog.
   */
  private JComponent buildEmptyTablePanel() {
    BalfPanel emptyPanel = new BalfPanel(new GridBagLayout());
    emptyPanel.setOpaque(true);
    JPanel prompt = new JPanel();
    prompt.setOpaque(false);
    prompt.setLayout(new BoxLayout(prompt, BoxLayout.Y_AXIS));
    emptyTableMessage = new BalfLabel("");
    emptyTableMessage.setAlignmentX(Component.CENTER_ALIGNMENT);
    emptyTableMessage.setFont(emptyTableMessage.getFont().deriveFont(Font.BOLD, 18f));
    emptyTableAction = new BalfButton("", 15);
    emptyTableAction.setAlignmentX(Component.CENTER_ALIGNMENT);
    emptyTableAction.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    emptyTableAction.addActionListener(e -> {
      if (currentFile == null) saveAs();
      else showNewColumnDialog();
    });
    prompt.add(emptyTableMessage);
    prompt.add(Box.createVerticalStrut(14));
    prompt.add(emptyTableAction);
    emptyPanel.add(prompt);
    updateEmptyTablePrompt();
    return emptyPanel;
  }

  /**
   * The prompt text and button label follow whether the project has been saved yet.
   */
  private void updateEmptyTablePrompt() {
    if (emptyTableMessage == null || emptyTableAction == null) return;
    boolean databaseHasBeenSaved = currentFile != null;
    emptyTableMessage.setText(databaseHasBeenSaved ? "Add a column to get started" : "Create a new database before adding columns");
    emptyTableAction.setText(databaseHasBeenSaved ? "Add Column" : "Create Database");
  }

  /**
   * Builds the prompt shown when the table has columns but no entries.
   */
  private JComponent buildEmptyEntriesPanel() {
    BalfPanel emptyPanel = new BalfPanel(new GridBagLayout());
    emptyPanel.setOpaque(true);
    JPanel prompt = new JPanel();
    prompt.setOpaque(false);
    prompt.setLayout(new BoxLayout(prompt, BoxLayout.Y_AXIS));
    BalfLabel message = new BalfLabel("Add an entry to get started");
    message.setAlignmentX(Component.CENTER_ALIGNMENT);
    message.setFont(message.getFont().deriveFont(Font.BOLD, 18f));
    BalfButton addEntryButton = new BalfButton("Add Entry", 15);
    addEntryButton.setAlignmentX(Component.CENTER_ALIGNMENT);
    addEntryButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    addEntryButton.addActionListener(e -> addNewTableEntry());
    prompt.add(message);
    prompt.add(Box.createVerticalStrut(14));
    prompt.add(addEntryButton);
    emptyPanel.add(prompt);
    return emptyPanel;
  }

  /**
   * After the dialog closes the visible card is checked again, so adding the first column switches
   * away from the empty prompt.
   */
  private void showNewColumnDialog() {
    hideReportPreviewPopup();
    NewColumnEditorDialog dialog = new NewColumnEditorDialog(this, table, table.getColumnData());
    dialog.setVisible(true);
    updateEmptyTableState();
  }

    /**
     * Copies the selected column's structure into a new column under a name the user gives. The
     * name is trimmed and must differ, ignoring case, from every column that is not marked
     * removed, hidden ones included.
     */
    private void copySelectedColumnStructure()
    {
        int selectedColumn = table.getSelectedColumn();

        if (selectedColumn < 0 || selectedColumn >= table.getColumnData().size()) {
            BalfLafManager.showAlert(
                    this,
                    "Select the column whose structure you want to copy.",
                   "Copy Column Structure"
            );
            return;
        }

        String sourceName = table.getColumnData().get(selectedColumn).getName();

        String newName = BalfLafManager.showInput(
                this,
                "Name for the copied column:",
                "Copy Column Structure"
        );

        if (newName == null) {
            return;
        }

        newName = newName.trim();

        if (newName.isEmpty()) {
            BalfLafManager.showAlert(
                    this,
                    "A column name is required.",
                    "Copy Column Structure"
            );
            return;
        }

        for (DataTable.DataColumn column : table.getFullColumnData()) {
            if (!column.isRemoved() && column.getName().equalsIgnoreCase(newName)) {
                BalfLafManager.showAlert(
                        this,
                        "A column named '" + newName + "' already exists.",
                        "Copy Column Structure"
                );
                return;
            }
        }

        table.copyColumnStructure(selectedColumn, newName);
        getFooter().setStatusText("Copied structure from '" + sourceName + "' to '" + newName + "'.");
        updateEmptyTableState();
    }

    /**
     * Picks the card to show: the dashboard when it is open, the empty-table prompt with no
     * columns, the table when it has entries, and the no-entries prompt otherwise.
     */
    private void updateEmptyTableState()
    {
        if (tableStatePanel == null || table == null) {
            return;
        }

        dashboardController.applyWorkspaceChrome(macroToolbarHasButtonMacros);

        if (dashboardController.isOpen()) {
            showTableState(DashboardController.TABLE_STATE);
            return;
        }

        updateEmptyTablePrompt();

        String state =
                table.getColumnData().isEmpty()
                        ? TABLE_STATE_EMPTY
                        : hasTableEntries() ? TABLE_STATE_DATA : TABLE_STATE_NO_ENTRIES;

        showTableState(state);
    }

    /**
     * Does nothing when the card is already showing, so repeated checks after every model change
     * cost no relayout.
     */
    private void showTableState(String state)
    {
        if (Objects.equals(visibleTableState, state)) {
            return;
        }

        visibleTableState = state;
        tableStateLayout.show(tableStatePanel, state);
        tableStatePanel.revalidate();
        tableStatePanel.repaint();
    }

    /**
     * A row counts as an entry when it has a stored id or any cell holding non-blank text, so the
     * trailing blank row alone does not count.
     */
    private boolean hasTableEntries()
    {
        for (int row = 0; row < tableModel.getRowCount(); row++) {
            if (table.getExistingRowId(row) != null) {
                return true;
            }

            for (int column = 0; column < tableModel.getColumnCount(); column++) {
                Object value = tableModel.getValueAt(row, column);

                if (value != null && !value.toString().trim().isEmpty()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Adds an entry and starts editing its first cell. The last row is reused when it is blank and
     * has no id; otherwise a new row is appended. With no columns only the empty state is
     * refreshed.
     */
    private void addNewTableEntry()
    {
        if (table.getColumnData().isEmpty()) {
            updateEmptyTableState();
            return;
        }

        int modelRow = tableModel.getRowCount() - 1;

        if (modelRow < 0 || !isBlankTableRow(modelRow) || table.getExistingRowId(modelRow) != null) {
            tableModel.addRow(new Object[tableModel.getColumnCount()]);
            modelRow = tableModel.getRowCount() - 1;
        }

        // The call gives the row an id.
        table.getRowId(modelRow);
        // With an id the row is no longer the pinned blank row, so it is filtered into view again.
        tableSorter.sort();
        updateEmptyTableState();
        int viewRow = table.convertRowIndexToView(modelRow);

        // A row hidden by the active filter has no view index and is not selected or edited.
        if (viewRow < 0) {
            return;
        }

        table.changeSelection(viewRow, 0, false, false);
        table.scrollRectToVisible(table.getCellRect(viewRow, 0, true));
        table.editCellAt(viewRow, 0);

        Component editor = table.getEditorComponent();

        if (editor != null) {
            editor.requestFocusInWindow();
        }
    }

    /**
     * Cells that are null or only whitespace count as blank.
     */
    private boolean isBlankTableRow(int row)
    {
        for (int column = 0; column < tableModel.getColumnCount(); column++) {
            Object value = tableModel.getValueAt(row, column);

            if (value != null && !value.toString().trim().isEmpty()) {
                return false;
            }
        }

        return true;
    }

    private boolean hasChangedColumns()
    {
        for (DataTable.DataColumn column : table.getFullColumnData()) {
            if (column.isChanged() || column.isRemoved() || column.isNewlyCreated()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Auto-sizes the columns only when none has a stored width, so widths saved by any column keep
     * all columns as they were loaded.
     */
    private void autoSizeColumnsWithoutStoredWidths()
    {
        for (DataTable.DataColumn column : table.getFullColumnData()) {
            if (column.getDisplayWidth() > 0) {
                return;
            }
        }

        table.autoResizeColumnWidths();
    }

    /**
     * Stores the user's sort for the current table in the open .db file, for example
     * "c1,ASCENDING;c4,DESCENDING"; with no sort keys an empty value is stored. Sorts applied by
     * code, unsaved projects and encrypted projects are skipped, and write errors are ignored.
     */
    private void saveCurrentTableSortOrder()
    {
        if (restoringTableSort || currentFile == null || !currentFile.endsWith(".db") || tableSorter == null) {
            return;
        }

        String tableId = table.getLogicalTableId();

        if (tableId == null || tableId.isEmpty()) {
            return;
        }

        // Stored as "columnId,ORDER" pairs separated by ';'.
        StringBuilder encoded = new StringBuilder();

        for (RowSorter.SortKey key : tableSorter.getSortKeys()) {
            // Keys hold model columns; the column data is in view order.
            int column = table.convertColumnIndexToView(key.getColumn());

            if (column < 0 || column >= table.getColumnData().size()) {
                continue;
            }

            if (encoded.length() > 0) {
                encoded.append(';');
            }

            encoded.append(table.getColumnData().get(column).getId())
                    .append(',')
                    .append(key.getSortOrder().name());
        }

        try (Connection conn = eTraxionHelperFunctions.getConnection(currentFile)) {
            eTraxionHelperFunctions.saveSetting(
                    conn,
                    TABLE_SORT_SETTING_PREFIX + tableId,
                    encoded.toString()
            );
            lastLocalSave = System.currentTimeMillis();
            if (fileWatcher != null) {
                fileWatcher.acknowledgeCurrentState();
            }
        } catch (SQLException ignored) {
        }
    }

    /**
     * Reads the stored sort of the current table and applies it. Column ids that no longer exist
     * and order names that are not valid are skipped, and with nothing stored the sort is cleared.
     * The flag stops this change from being saved again.
     */
    private void restoreSavedTableSortOrder(Connection conn)
    {
        if (tableSorter == null) {
            return;
        }

        ArrayList<RowSorter.SortKey> keys = new ArrayList<>();
        String stored = eTraxionHelperFunctions.getSetting(
                conn,
                TABLE_SORT_SETTING_PREFIX + table.getLogicalTableId()
        );

        if (stored != null && !stored.isEmpty()) {
            for (String token : stored.split(";")) {
                String[] parts = token.split(",", 2);

                if (parts.length != 2) {
                    continue;
                }

                for (int column = 0; column < table.getColumnData().size(); column++) {
                    if (!parts[0].equals(table.getColumnData().get(column).getId())) {
                        continue;
                    }

                    try {
                        keys.add(new RowSorter.SortKey(column, SortOrder.valueOf(parts[1])));
                    } catch (IllegalArgumentException ignored) {
                    }

                    break;
                }
            }
        }

        restoringTableSort = true;

        try {
            tableSorter.setSortKeys(keys);
        } finally {
            restoringTableSort = false;
        }
    }

    /**
     * Clears the sort without storing the empty sort, so loading new rows does not overwrite the
     * sort saved for a table.
     */
    private void clearTableSortBeforeModelReload()
    {
        if (tableSorter == null) {
            return;
        }

        restoringTableSort = true;
        try {
            tableSorter.setSortKeys(Collections.emptyList());
        } finally {
            restoringTableSort = false;
        }
    }

    private void switchToSelectedLogicalTable()
    {
        switchToSelectedLogicalTable(true);
    }

    /**
     * Loads the table of the selected tab. A cell edit that cannot be stopped, or a failed save of
     * pending changes, puts the previous tab back and stops. Loading clears the sort, switches the
     * id and loads the data, then markings, the saved sort, filters, the blank row, the signature
     * and the macros, and finally empties the undo history because its edits belong to the table
     * shown before.
     */
    private void switchToSelectedLogicalTable(boolean disposeMacroInterface)
    {
        if (table.isEditing()) {
            TableCellEditor editor = table.getCellEditor();

            if (editor != null && !editor.stopCellEditing()) {
                reselectCurrentTableTab();
                return;
            }
        }

        int selectedTab = tableTabs.getSelectedIndex();

        if (changingTableTabs || currentFile == null || selectedTab < 0 || selectedTab >= logicalTables.size()) {
            return;
        }

        eTraxionHelperFunctions.LogicalTable selectedTable = logicalTables.get(selectedTab);

        if (selectedTable.id.equals(table.getLogicalTableId())) {
            return;
        }

        if ((table.getUpdatedRowCount() > 0 || hasChangedColumns() || databaseMetadataDirty)
                && !saveFile(currentFile)) {
            reselectCurrentTableTab();
            return;
        }

        try (Connection conn = eTraxionHelperFunctions.getConnection(currentFile)) {
            clearTableSortBeforeModelReload();
            table.setLogicalTableId(selectedTable.id);
            eTraxionHelperFunctions.loadGenericTableData(conn, this, tableModel, table);
            loadRecordMarkings(conn);
            restoreSavedTableSortOrder(conn);
            applyCurrentTableQuery();
            table.ensureTrailingBlankRow();
            updateEmptyTableState();
            table.revalidate();
            table.repaint();
            observedExternalState = currentTableStateSignature(conn);
            if (fileWatcher != null) {
                fileWatcher.acknowledgeCurrentState();
            }
            loadMacros(conn);

            if (disposeMacroInterface && macroInterface != null) {
                macroInterface.dispose();
                macroInterface = null;
            }

            autoSizeColumnsWithoutStoredWidths();
            undoManager.discardAllEdits();
            updateUndoMenuItem();

            table.reload();
        } catch (SQLException ex) {
            BalfLafManager.showAlert(_frame, ex.getMessage(), "Could not switch table");
        }
    }

    /**
     * Selects the tab of the table shown again, after a switch away from it was abandoned.
     */
    private void reselectCurrentTableTab()
    {
        changingTableTabs = true;
        try {
            for (int index = 0; index < logicalTables.size(); index++) {
                if (logicalTables.get(index).id.equals(table.getLogicalTableId())) {
                    tableTabs.setSelectedIndex(index);
                }
            }
        } finally {
            changingTableTabs = false;
        }
    }

    /**
     * Number of logical tables, in tab order.
     */
    int getMacroTableCount()
    {
        return logicalTables.size();
    }

    /**
     * Name of the table at a tab index, or null when the index is out of range.
     */
    String getMacroTableName(int index)
    {
        return index >= 0 && index < logicalTables.size()
                ? logicalTables.get(index).name
                : null;
    }

    DataTable getMacroCurrentTable()
    {
        return table;
    }

    DataTable getMacroTable(int index)
    {
        if (index >= 0 && index < logicalTables.size()) {
            return getMacroTable(logicalTables.get(index).id);
        }

        return null;
    }

    /**
     * The current table is returned as it is. Any other table is loaded into a new DataTable on
     * each call, so it is separate from the window's table. Null comes back for unknown ids,
     * unsaved or encrypted projects, and failed loads.
     */
    DataTable getMacroTable(String id)
    {
        if (id == null) {
            return null;
        }

        boolean exists = logicalTables.stream().anyMatch(logicalTable ->
                id.equals(logicalTable.id));

        if (!exists) {
            return null;
        }

        if (id.equals(table.getLogicalTableId())) {
            return table;
        }

        if (currentFile == null || password != null) {
            return null;
        }

        DefaultTableModel macroTableModel = new DefaultTableModel();
        DataTable macroTable = new DataTable(macroTableModel);
        macroTable.setDatabasePath(currentFile);
        macroTable.setLogicalTableId(id);

        try (Connection connection = eTraxionHelperFunctions.getConnection(currentFile)) {
            eTraxionHelperFunctions.loadGenericTableData(
                    connection,
                    this,
                    macroTableModel,
                    macroTable,
                    false
            );
            return macroTable;
        } catch (SQLException exception) {
            System.err.println("Could not load macro table: " + exception.getMessage());
            return null;
        }
    }

    /**
     * Opens the tab of a linked record's source table and selects that record. If the switch does
     * not happen, for example because a save failed, it stops; the source column falls back to the
     * first column when its id is not found, and an alert reports a missing table or row.
     */
    private void navigateToLinkedRecord(String sourceTableId, String sourceRowId,
                                        String sourceColumnId)
    {
        int sourceTab = -1;

        for (int index = 0; index < logicalTables.size(); index++) {
            if (logicalTables.get(index).id.equals(sourceTableId)) {
                sourceTab = index;
                break;
            }
        }

        if (sourceTab < 0) {
            BalfLafManager.showAlert(
                    _frame,
                    "The linked source table no longer exists.",
                    "Linked record"
            );
            return;
        }

        tableTabs.setSelectedIndex(sourceTab);
        switchToSelectedLogicalTable();

        if (!sourceTableId.equals(table.getLogicalTableId())) {
            return;
        }

        int sourceColumn = 0;
        ArrayList<DataTable.DataColumn> sourceColumns = table.getColumnData();

        for (int column = 0; column < sourceColumns.size(); column++) {
            if (Objects.equals(sourceColumnId, sourceColumns.get(column).getId())) {
                sourceColumn = column;
                break;
            }
        }

        for (int modelRow = 0; modelRow < table.getModel().getRowCount(); modelRow++) {
            if (!Objects.equals(sourceRowId, table.getExistingRowId(modelRow))) {
                continue;
            }

            int viewRow = table.convertRowIndexToView(modelRow);

            if (viewRow >= 0 && table.getColumnCount() > 0) {
                table.changeSelection(viewRow, sourceColumn, false, false);
                table.scrollRectToVisible(table.getCellRect(viewRow, sourceColumn, true));
            }

            return;
        }

        BalfLafManager.showAlert(
                _frame,
                "The linked source record has been deleted.",
                "Linked record"
        );
    }

    /**
     * Sets up how LINK columns display, using data from the open file; failures are only printed
     * to the error stream.
     */
    private void refreshLinkRenderers()
    {
        if (currentFile == null || table == null || table.getColumnCount() == 0) {
            return;
        }

        try (Connection connection = eTraxionHelperFunctions.getConnection(currentFile)) {
            eTraxionHelperFunctions.configureLinkColumns(
                    connection,
                    table,
                    table.getColumnData()
            );
            table.repaint();
        } catch (SQLException exception) {
            System.err.println(
                    "Could not refresh linked columns yet: " + exception.getMessage()
            );
        }
    }

    /**
     * Creates a new logical table and switches to it. Password-protected projects are refused, an
     * unsaved project goes through Save As first, and a blank name cancels.
     */
    private void createLogicalTable()
    {
        if (password != null) {
            BalfLafManager.showAlert(
                    this,
                    "New tables cannot be added while this database is password protected.",
                    "Could not add table"
            );
            return;
        }

        if (currentFile == null && (!saveAs() || currentFile == null)) {
            return;
        }

        String name = BalfLafManager.showInput(this, "Enter a new table name.", "New Table");

        if (name == null || name.trim().isEmpty()) {
            return;
        }

        try (Connection conn = eTraxionHelperFunctions.getConnection(currentFile)) {
            eTraxionHelperFunctions.LogicalTable created =
                    eTraxionHelperFunctions.createLogicalTable(conn, name.trim());
            reloadLogicalTableTabs(conn);

            for (int i = 0; i < logicalTables.size(); i++) {
                if (logicalTables.get(i).id.equals(created.id)) {
                    tableTabs.setSelectedIndex(i);
                    switchToSelectedLogicalTable();
                    break;
                }
            }
        } catch (SQLException ex) {
            BalfLafManager.showAlert(this, ex.getMessage(), "Could not create table");
        }
    }

    /**
     * Renames the selected table in the database and rebuilds the tabs; a blank or cancelled name
     * changes nothing.
     */
    private void renameCurrentLogicalTable()
    {
        int index = tableTabs.getSelectedIndex();

        if (currentFile == null || index < 0 || index >= logicalTables.size()) {
            return;
        }

        eTraxionHelperFunctions.LogicalTable current = logicalTables.get(index);
        String name = RenameDialog.showRenameDialog(this, current.name);

        if (name == null || name.trim().isEmpty()) {
            return;
        }

        try (Connection conn = eTraxionHelperFunctions.getConnection(currentFile)) {
            eTraxionHelperFunctions.renameLogicalTable(conn, current.id, name.trim());
            reloadLogicalTableTabs(conn);
        } catch (SQLException ex) {
            BalfLafManager.showAlert(this, ex.getMessage(), "Could not rename table");
        }
    }

    /**
     * Deletes the selected table and all of its data after confirmation, and refuses when it is
     * the only table. The table at the same index is shown next, or the new last one: deleting
     * index 2 of three tables shows index 1.
     */
    private void deleteCurrentLogicalTable()
    {
        int index = tableTabs.getSelectedIndex();

        if (currentFile == null || index < 0 || logicalTables.size() <= 1) {
            return;
        }

        eTraxionHelperFunctions.LogicalTable current = logicalTables.get(index);

        boolean confirmed = BalfLafManager.showConfirm(
                this,
                "Delete \u201c" + current.name
                        + "\u201d and all of its data?\n\n"
                        + "This cannot be undone.",
                "Delete Table"
        );

        if (!confirmed) {
            return;
        }

        try (Connection conn = eTraxionHelperFunctions.getConnection(currentFile)) {
            eTraxionHelperFunctions.deleteLogicalTable(conn, current.id);
            ArrayList<eTraxionHelperFunctions.LogicalTable> remaining =
                    eTraxionHelperFunctions.getLogicalTables(conn);

            if (remaining.isEmpty()) {
                throw new SQLException("A database must contain at least one table.");
            }

            int nextIndex = Math.min(index, remaining.size() - 1);
            // As in switchToSelectedLogicalTable, the next table gets its own saved sort.
            clearTableSortBeforeModelReload();
            table.setLogicalTableId(remaining.get(nextIndex).id);
            eTraxionHelperFunctions.loadGenericTableData(conn, this, tableModel, table);
            loadRecordMarkings(conn);
            restoreSavedTableSortOrder(conn);
            applyCurrentTableQuery();
            undoManager.discardAllEdits();
            updateUndoMenuItem();
            reloadLogicalTableTabs(conn);
            // The final tab selection is made with the flag on, because the table has already been
            // loaded.
            changingTableTabs = true;

            try {
                tableTabs.setSelectedIndex(nextIndex);
            } finally {
                changingTableTabs = false;
            }
        } catch (SQLException ex) {
            BalfLafManager.showAlert(this, ex.getMessage(), "Could not delete table");
        }
    }

    /**
     * Opens a .db file picked in a dialog.
     */
    private void openFrom()
    {
        File selectedFile = BalfFileChooser.showOpenDialog(
                this,
                "Open eTraxion Database",
                new FileNameExtensionFilter("eTraxion Database Files (*.db)", "db"),
                new Color(40, 75, 99),
                Color.white,
                "eTraxion",
                null
        );

        if (selectedFile != null) {
            openFile(selectedFile.getAbsolutePath());
        }
    }

    /**
     * Imports a JSON structure into a file the user picks and opens it. An existing file is only
     * used after the user agrees to replace its contents, and an import error leaves the current
     * project open.
     */
    private void createDatabaseFromStructure(String structure, String dialogTitle)
    {
        File destination = BalfFileChooser.showSaveDialog(
                this,
                dialogTitle,
                new FileNameExtensionFilter("eTraxion Database Files (*.db)", "db"),
                new Color(40, 75, 99),
                Color.white,
                "eTraxion",
                null
        );

        if (destination == null) {
            return;
        }

        if (destination.exists()) {
            int response = JOptionPane.showConfirmDialog(
                    this,
                    "Replace \u201c" + destination.getName() + "\u201d with an empty database using this structure?\n\n"
                            + "All data currently in that file will be deleted.",
                    "Replace Database",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE
            );

            if (response != JOptionPane.YES_OPTION) {
                return;
            }
        }

        try (Connection connection =
                     eTraxionHelperFunctions.getConnection(destination.getAbsolutePath())) {
            StructureConfiguration.importJson(connection, structure);
        } catch (SQLException | MalformedJSONException exception) {
            BalfLafManager.showAlert(
                    _frame,
                    exception.getMessage(),
                    "Could not create database from structure"
            );
            return;
        }

        openFile(destination.getAbsolutePath());
        BalfLafManager.showAlert(
                _frame,
                "The complete database structure was imported successfully.",
                "Structure imported"
        );
    }

	/**
	 * Opens a .db file directly or a .pdb file after asking for its password; a path that does not
	 * exist is ignored, and other extensions show an error. Once loaded, the undo history, title,
	 * watcher, recent files and hidden columns are reset for the new file, and .db files also get
	 * tabs, the dashboard and a new file watcher.
	 */
	void openFile(String path){
		if(!new File(path).exists()){
			return;
		}
		dashboardController.reset();
		String name;
		try{
			// The table id must be set before macros and data load, because both read the current
			// logical table id.
			if(path.endsWith(".db")){
				table.setDatabasePath(path);
				try(Connection conn = eTraxionHelperFunctions.getConnection(path)){
					eTraxionHelperFunctions.initialiseDatabase(conn);
					ArrayList<eTraxionHelperFunctions.LogicalTable> availableTables =
							eTraxionHelperFunctions.getLogicalTables(conn);
					table.setLogicalTableId(availableTables.isEmpty()
							? "00000000-0000-0000-0000-000000000001"
							: availableTables.get(0).id);
					loadMacros(conn);
					// Else the reload's cleared sort is stored over the table's saved one.
					clearTableSortBeforeModelReload();
					name = eTraxionHelperFunctions.loadGenericTableData(conn, this, tableModel, table);
					loadRecordMarkings(conn);
					loadProjectAccentColour(conn);
					restoreSavedTableSortOrder(conn);
					applyCurrentTableQuery();
				}
				// A plain .db saves unencrypted, whatever password the file before it had.
				password = null;

			} else if(path.endsWith(".pdb")){
				table.setDatabasePath(null);
				String tmpPassword = "";
				PasswordEntryDialog dialog = new PasswordEntryDialog(null);
				dialog.setVisible(true);
				if (dialog.isConfirmed()){
					tmpPassword = dialog.getPassword();
				} else {
					return;
				}
				// The encrypted file is decrypted into a temporary database that is removed afterwards
				File tmpFile = new File(eTraxion.INSTALL_PATH + "/tmp.db");

				try {
					byte[] content = FileHelperFunctions.readFile(path);
					// The password is padded to 16 characters before being used for decryption.
					byte[] decrypted = (byte[])HelperFunctions.readEncryptedObject(content, HelperFunctions.padString(tmpPassword, 16));
					FileHelperFunctions.writeByteFile(tmpFile.getAbsolutePath(), decrypted);
					try(Connection conn = eTraxionHelperFunctions.getConnection(tmpFile.getAbsolutePath())){
						eTraxionHelperFunctions.initialiseDatabase(conn);
						loadMacros(conn);
						name = eTraxionHelperFunctions.loadGenericTableData(conn, this, tableModel, table);
						loadRecordMarkings(conn);
						loadProjectAccentColour(conn);
						restoreSavedTableSortOrder(conn);
						applyCurrentTableQuery();
						reloadLogicalTableTabs(conn);
					}
					// Later saves and autosaves of this file encrypt with the same password.
					password = tmpPassword;
				} finally {
					if(tmpFile.exists()){
						tmpFile.delete();
					}
				}
			} else{
				BalfLafManager.showAlert(_frame, "Error. Opening this file was unsuccessful. This file could have a different format to the data format (error 0x1).", "Error opening file.");
				return;
			}
			// From here the steps are shared by both file types and run only after a successful
			// load.
			autoSizeColumnsWithoutStoredWidths();
			table.removeToLastRow();
			// Edits of the table shown before can't be undone into this one.
			undoManager.discardAllEdits();
			updateUndoMenuItem();
			if(name != null && getTitleBar() != null){
				getTitleBar().setLabelText(name);
			}
			// The old watcher is stopped before currentFile changes, so its events cannot refresh
			// the new file.
			if(fileWatcher != null){
				fileWatcher.shutdown();
				fileWatcher = null;
			}
			currentFile = path;
			recentFilesManager.addRecentFile(path);
			updateRecentFiles();
			hideColumnContextItem.setEnabled(false);
			hideColumnItem.setEnabled(false);
			showAllHiddenColumnsItem.setEnabled(false);
			table.clearHiddenColumns();
			table.reload();
			if(path.endsWith(".db")){
				try(Connection collaborationConnection = eTraxionHelperFunctions.getConnection(path)){
					reloadLogicalTableTabs(collaborationConnection);
					dashboardController.restore(collaborationConnection);
					observedExternalState = currentTableStateSignature(collaborationConnection);
				}
				lastLocalSave = System.currentTimeMillis();
				// Watcher callbacks are passed to the event thread, because they update Swing
				// components.
				fileWatcher = new FileWatcherThread(path, () -> SwingUtilities.invokeLater(this::refreshExternalChanges), count -> SwingUtilities.invokeLater(() -> updateCollaborationStatus(count)));
				fileWatcher.acknowledgeCurrentState();
				fileWatcher.start();
			}
			databaseMetadataDirty = false;
			updateEmptyTableState();
		}catch(Exception e){
			BalfLafManager.showAlert(this, "Error opening file: " + e.getMessage(), "Error opening file.");
		}
	}


	private void setPrimaryKey(){
		ArrayList<Integer> keyColumnIndices = new ArrayList<>();
		for(String c : table.getPrimaryKeyColumns()){
			keyColumnIndices.add(table.findColumn(c));
		}
		ColumnSelectionDialog dialog = new ColumnSelectionDialog("Select the keys to compose the unique key from:", this, table, keyColumnIndices, false);
		dialog.setVisible(true);
		ArrayList<String> selectedColumns = new ArrayList<String>();
		if(dialog.getSelectedColumns() != null && !dialog.getSelectedColumns().isEmpty()){
			for(Map.Entry<Integer, String> col : dialog.getSelectedColumns().entrySet()){
				selectedColumns.add(col.getValue());
			}
			table.setPrimaryKeyColumns(selectedColumns, false);
		}

	}


	/**
	 * Saves to a path and shows any errors to the user.
	 */
	boolean saveFile(String fullPath){
		return saveFile(fullPath, true);
	}

	/**
	 * Saves the project and returns whether it worked. A new or zero-length target gets all
	 * metadata and macros written; otherwise metadata is written only while databaseMetadataDirty
	 * is set. Encrypted projects are rebuilt in a temporary database and written encrypted, and
	 * plain files are written in one transaction that is rolled back on error.
	 */
	private boolean saveFile(String fullPath, boolean showErrors){

		File targetFile = new File(fullPath);
		boolean newFile = !targetFile.exists() || targetFile.length() == 0L;
		File tempFile = new File(fullPath + ".tmp");

		// Link column changes are found before saving, because the save clears the changed and new
		// flags that show them.
		boolean linkStructureChanged = false;
		for(DataTable.DataColumn column : table.getFullColumnData()){
			if(column.getType() == DataTable.ColumnType.LINK && (column.isChanged() || column.isNewlyCreated() || column.isRemoved())){
				linkStructureChanged = true;
				break;
			}
		}

		if(password != null){
			tempFile = new File(eTraxion.INSTALL_PATH + "/tmp.db");
			if(tempFile.exists()){
				tempFile.delete();
			}

			try(Connection conn = eTraxionHelperFunctions.getConnection(tempFile.getAbsolutePath())){
				eTraxionHelperFunctions.initialiseDatabase(conn);
				eTraxionHelperFunctions.saveCellsTableFullRebuild(getTitleBar().getLabelText(), table, conn, table.getFullColumnData());
				// The rebuild names the table "Report"; it keeps its own name.
				for(eTraxionHelperFunctions.LogicalTable logicalTable : logicalTables){
					if(logicalTable.id.equals(table.getLogicalTableId())){
						eTraxionHelperFunctions.renameLogicalTable(conn, logicalTable.id, logicalTable.name);
					}
				}
				saveCurrentMacroScopes(conn);
				eTraxionHelperFunctions.saveSetting(conn, "template", template);
				eTraxionHelperFunctions.saveSetting(conn, "appearance.accent", projectAccentColourSetting());
			}catch(SQLException e){
				if(showErrors){
					BalfLafManager.showAlert(_frame, "SQL exception " + e.getMessage(), "Error saving file.");
				}
				return false;
			}

			try {
				byte[] content = FileHelperFunctions.readFile(tempFile.getAbsolutePath());
				byte[] encrypted = HelperFunctions.writeEncryptedObject(content, HelperFunctions.padString(password, 16));
				// The encrypted copy is written under the same name with ".db" replaced by ".pdb".
				FileHelperFunctions.writeByteFile(fullPath.replace(".db", ".pdb"), encrypted);
				tempFile.delete();
				currentFile = fullPath;
				table.clearUpdatedRows();
				databaseMetadataDirty = false;
				return true;
			} catch (Exception e) {
				return false;
			}

		} else {

			// Saving into a missing file creates it through the connection, so new files and
			// existing ones share this path.
			try(Connection conn = eTraxionHelperFunctions.getConnection(targetFile.getAbsolutePath())){
				eTraxionHelperFunctions.initialiseDatabase(conn);

				conn.setAutoCommit(false);
				try{
					eTraxionHelperFunctions.saveCellsTableWithDynamicColumns(getTitleBar().getLabelText(), table, conn, table.getFullColumnData(), newFile, databaseMetadataDirty);
					if(newFile || databaseMetadataDirty){
						saveCurrentMacroScopes(conn);
						eTraxionHelperFunctions.saveSetting(conn, "template", template);
						eTraxionHelperFunctions.saveSetting(conn, "appearance.accent", projectAccentColourSetting());
					}
					conn.commit();
					observedExternalState = currentTableStateSignature(conn);
				} catch(SQLException exception){
					conn.rollback();
					throw exception;
				}
			}catch(SQLException ex){
				if(showErrors){
					BalfLafManager.showAlert(_frame, "Could not save the shared database: " + ex.getMessage(), "Error saving file");
				}
				return false;
			}

			// Only after the commit are the file, path and dirty flags updated; a failed save
			// keeps every change marked as unsaved.
			currentFile = fullPath;
			table.setDatabasePath(fullPath);
			if(newFile){
				nameInitialLogicalTable(targetFile);
			}
			table.purgeRemovedColumns();
			table.clearUpdatedRows();
			table.clearDeletedRowIds();
			databaseMetadataDirty = false;
			updateEmptyTableState();
			lastLocalSave = System.currentTimeMillis();
			// The watcher is told the new state is this window's own write, so it does not raise a
			// refresh for it.
			if(fileWatcher != null){
				fileWatcher.acknowledgeCurrentState();
			}
			if(linkStructureChanged){
				try(Connection refreshConnection = eTraxionHelperFunctions.getConnection(fullPath)){
					eTraxionHelperFunctions.configureLinkColumns(refreshConnection, table, table.getColumnData());
					observedExternalState = currentTableStateSignature(refreshConnection);
					table.revalidate();
					table.repaint();
				}catch(SQLException exception){
					if(showErrors){
						BalfLafManager.showAlert(_frame, "The LINK was saved, but its display could not be refreshed: " + exception.getMessage(), "Linked table refresh");
					}
				}
			}
			return true;
		}
	}

	/**
	 * Names the first table after the database file: "School.db" gives "School" and
	 * "reports.v2.db" gives "reports.v2". The rename applies only when the file holds a single
	 * table with the fallback id and the name "Report", so a table the user named keeps its name.
	 */
	private void nameInitialLogicalTable(File databaseFile){
		String filename = databaseFile.getName();
		int extension = filename.lastIndexOf('.');
		String tableName = extension > 0 ? filename.substring(0, extension) : filename;
		if(tableName.trim().isEmpty()){
			tableName = "Table 1";
		}
		try(Connection connection = eTraxionHelperFunctions.getConnection(databaseFile.getAbsolutePath())){
			ArrayList<eTraxionHelperFunctions.LogicalTable> tables = eTraxionHelperFunctions.getLogicalTables(connection);
			if(tables.size() == 1 && "00000000-0000-0000-0000-000000000001".equals(tables.get(0).id)
					&& "Report".equals(tables.get(0).name)){
				eTraxionHelperFunctions.renameLogicalTable(connection, "00000000-0000-0000-0000-000000000001", tableName);
			}
			reloadLogicalTableTabs(connection);
		}catch(SQLException exception){
			System.err.println("Could not name the first table: " + exception.getMessage());
		}
	}

	/**
	 * Shows the number of active users in the File menu and footer when more than one user has the
	 * file open, and hides the menu item otherwise.
	 */
	private void updateCollaborationStatus(int count){
		if(collaborationStatusItem == null){
			return;
		}
		if(count > 1){
			collaborationStatusItem.setText("Collaboration: " + count + " users active");
			collaborationStatusItem.setVisible(true);
			getFooter().setStatusText(" Collaborative database \u2014 " + count + " users active");
		}else{
			collaborationStatusItem.setVisible(false);
		}
	}

	/**
	 * Skipped while a refresh is already running, because openFile and the dialogs below can
	 * re-enter here. Also skipped with no file open, for encrypted files, within 2000 ms of a
	 * local save so the app does not react to its own write.
	 */
	private void refreshExternalChanges(){
		if(externalRefreshRunning || currentFile == null || password != null
				|| System.currentTimeMillis() - lastLocalSave < 2000L){
			return;
		}
		externalRefreshRunning = true;
		try(Connection connection = eTraxionHelperFunctions.getConnection(currentFile)){
			// The selection is saved by row and column id, because reloaded rows can change
			// position.
			int selectedViewRow = table.getSelectedRow();
			String selectedRowId = selectedViewRow < 0 ? null
					: table.getExistingRowId(table.convertRowIndexToModel(selectedViewRow));
			String selectedColumnId = selectedColumnId();
			ArrayList<eTraxionHelperFunctions.LogicalTable> databaseTables =
					eTraxionHelperFunctions.getLogicalTables(connection);
			boolean tabsChanged = !logicalTablesMatch(databaseTables);
			boolean currentTableExists = false;
			for(eTraxionHelperFunctions.LogicalTable databaseTable : databaseTables){
				if(databaseTable.id.equals(table.getLogicalTableId())){
					currentTableExists = true;
					break;
				}
			}
			// When another user deleted the table on screen, the first remaining table is loaded
			// in its place.
			if(!currentTableExists && !databaseTables.isEmpty()){
				BalfLafManager.showAlert(this,
						"Another user deleted the table you were viewing. eTraxion will open the first available table.",
						"Shared table deleted");
				table.setLogicalTableId(databaseTables.get(0).id);
				eTraxionHelperFunctions.loadGenericTableData(connection, this, tableModel, table);
				loadRecordMarkings(connection);
				applyCurrentTableQuery();
				reloadLogicalTableTabs(connection);
				observedExternalState = currentTableStateSignature(connection);
				return;
			}

			String incomingState = currentTableStateSignature(connection);
			// Equal signatures and unchanged tabs mean nothing new was written since this window
			// last looked.
			if(!tabsChanged && Objects.equals(observedExternalState, incomingState)){
				return;
			}

			// A running edit or column drag puts the refresh off until it ends.
			if(table.isEditing() || isTableColumnDragActive()){
				deferExternalRefreshUntilEditingCompletes();
				return;
			}
			if(tabsChanged){
				reloadLogicalTableTabs(connection);
			}

			// Local changes to the template or accent colour win; remote values are only taken
			// while none are pending.
			if(!databaseMetadataDirty){
				String remoteTemplate = eTraxionHelperFunctions.getSetting(connection, "template");
				template = remoteTemplate == null ? "" : remoteTemplate;
				loadProjectAccentColour(connection);
			}

			ArrayList<DataTable.DataColumn> localColumns = table.getColumnData();
			List<? extends RowSorter.SortKey> sortKeys = table.getRowSorter() == null
					? Collections.emptyList() : new ArrayList<>(table.getRowSorter().getSortKeys());
			ArrayList<DataTable.DataColumn> remoteColumns =
					eTraxionHelperFunctions.getColumns(connection, table.getLogicalTableId());
			HashSet<String> remoteColumnIds = new HashSet<>();
			for(DataTable.DataColumn remoteColumn : remoteColumns){
				remoteColumnIds.add(remoteColumn.getId());
			}
			ArrayList<String> deletedColumnNames = new ArrayList<>();
			// Columns are treated as deleted remotely only when the remote table has fewer
			// columns; the user is asked first, and keeping their columns ends the refresh.
			if(remoteColumns.size() < localColumns.size()){
				for(DataTable.DataColumn localColumn : localColumns){
					if(!remoteColumnIds.contains(localColumn.getId())){
						deletedColumnNames.add(localColumn.getName());
					}
				}
			}
			if(!deletedColumnNames.isEmpty()){
				String joinedNames = String.join(", ", deletedColumnNames);
				Object[] choices = {"Delete Column" + (deletedColumnNames.size() == 1 ? "" : "s"),
						"Keep My Columns"};
				int choice = JOptionPane.showOptionDialog(this,
						"Another user deleted " + (deletedColumnNames.size() == 1
								? "the column \u201c" : "these columns: \u201c") + joinedNames
								+ "\u201d.\n\nAccepting this change will remove the column"
								+ (deletedColumnNames.size() == 1 ? "" : "s")
								+ " and the data stored in " + (deletedColumnNames.size() == 1
								? "it." : "them."),
						"Shared column deletion", JOptionPane.DEFAULT_OPTION,
						JOptionPane.WARNING_MESSAGE, null, choices, choices[1]);
				if(choice != 0){
					return;
				}
			}
			// Columns are compared in position by id, name, type and data; any difference counts
			// as a structure change.
			boolean structureChanged = remoteColumns.size() != localColumns.size();
			if(!structureChanged){
				for(int index = 0; index < remoteColumns.size(); index++){
					DataTable.DataColumn remote = remoteColumns.get(index);
					DataTable.DataColumn local = localColumns.get(index);
					if(!Objects.equals(remote.getId(), local.getId())
							|| !Objects.equals(remote.getName(), local.getName())
							|| remote.getType() != local.getType()
							|| !Objects.equals(remote.getData(), local.getData())){
						structureChanged = true;
						break;
					}
				}
			}
			// With local changes pending, a remote structure change is not applied now; the
			// refresh is marked pending and an immediate autosave is requested.
			if(structureChanged && hasDatabaseChanges()){
				externalRefreshPending = true;
				requestImmediateAutosave();
				return;
			}
			if(structureChanged){
				table.applyRemoteColumns(remoteColumns);
			}
			// When rows cannot be merged cell by cell, the file is reopened if there are no local
			// changes; otherwise the user chooses between reloading and keeping their changes.
			boolean merged = eTraxionHelperFunctions.mergeExternalRows(connection, table, this);
			if(!merged){
				boolean hasLocalChanges = table.getUpdatedRowCount() > 0;
				for(DataTable.DataColumn column : table.getFullColumnData()){
					hasLocalChanges |= column.isChanged() || column.isRemoved() || column.isNewlyCreated();
				}
				if(!hasLocalChanges){
					openFile(currentFile);
					return;
				}
				Object[] choices = {"Reload Database", "Keep My Changes"};
				int choice = JOptionPane.showOptionDialog(this,
						"Another user changed the table structure. Cell-by-cell merging is not safe.",
						"Shared database changed", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
						null, choices, choices[1]);
				if(choice == 0){
					openFile(currentFile);
					return;
				}
			}
			eTraxionHelperFunctions.configureLinkColumns(connection, table, table.getColumnData());
			loadRecordMarkings(connection);
			applyCurrentTableQuery();
			// The previous sort is applied again after the merge, and the selection is restored by
			// id.
			if(table.getRowSorter() != null && !sortKeys.isEmpty()){
				table.getRowSorter().setSortKeys(sortKeys);
			}
			restoreSelectedCell(selectedRowId, selectedColumnId);
			observedExternalState = currentTableStateSignature(connection);
			table.repaint();
		}catch(SQLException ex){
			System.err.println("Could not refresh shared database yet: " + ex.getMessage());
		}finally{
			externalRefreshRunning = false;
			if(fileWatcher != null){
				fileWatcher.acknowledgeCurrentState();
			}
		}
	}

	/**
	 * A single 200 ms repeating timer, created once and reused. It fires the pending refresh only
	 * when no cell is being edited nor a column dragged and at least 2000 ms have passed since the
	 * last local save.
	 */
	private void deferExternalRefreshUntilEditingCompletes(){
		externalRefreshPending = true;
		if(deferredExternalRefreshTimer == null){
			deferredExternalRefreshTimer = new Timer(200, event -> {
				if(externalRefreshRunning || table == null || table.isEditing() || isTableColumnDragActive()
						|| System.currentTimeMillis() - lastLocalSave < 2000L){
					return;
				}
				deferredExternalRefreshTimer.stop();
				if(externalRefreshPending){
					externalRefreshPending = false;
					refreshExternalChanges();
				}
			});
			deferredExternalRefreshTimer.setRepeats(true);
		}
		if(!deferredExternalRefreshTimer.isRunning()){
			deferredExternalRefreshTimer.start();
		}
	}

	/**
	 * Any focus inside the table counts, as do cell editing and column drags, so autosave waits
	 * while the user is working in the table, not only while a cell is being edited.
	 */
	private boolean tableHasUserFocus(){
		if(isTableColumnDragActive()){
			return true;
		}
		if(table == null){
			return false;
		}
		Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		return table.isEditing()
				|| focusOwner == table
				|| focusOwner == table.getTableHeader()
				|| (focusOwner != null && SwingUtilities.isDescendingFrom(focusOwner, table));
	}

	private boolean isTableColumnDragActive(){
		return table != null && table.getTableHeader() != null
				&& table.getTableHeader().getDraggedColumn() != null;
	}

	/**
	 * Compares ids, names and display order position by position, so a changed order alone counts
	 * as a difference.
	 */
	private boolean logicalTablesMatch(List<eTraxionHelperFunctions.LogicalTable> databaseTables){
		if(databaseTables.size() != logicalTables.size()){
			return false;
		}
		for(int index = 0; index < databaseTables.size(); index++){
			eTraxionHelperFunctions.LogicalTable remote = databaseTables.get(index);
			eTraxionHelperFunctions.LogicalTable local = logicalTables.get(index);
			if(!Objects.equals(remote.id, local.id)
					|| !Objects.equals(remote.name, local.name)
					|| remote.displayOrder != local.displayOrder){
				return false;
			}
		}
		return true;
	}

  /**
   * Builds one string that changes whenever the current table's rows, the list of tables, the
   * current table's columns, the template, the accent colour or the markings change. It starts
   * with the table id, then for the rows appends count, sum and maximum of row versions and the
   * highest rowid, for example "|3:7:4:12". Two equal signatures are treated as no change at all.
   */
  private String currentTableStateSignature(Connection connection) throws SQLException {
    StringBuilder signature = new StringBuilder();
    signature.append(table.getLogicalTableId());

    try (PreparedStatement stmt = connection.prepareStatement(
      "SELECT COUNT(*), COALESCE(SUM(row_version), 0), COALESCE(MAX(row_version), 0), COALESCE(MAX(rowid), 0) "
        + "FROM report_data WHERE table_id = ?")) {
      stmt.setString(1, table.getLogicalTableId());
      try (ResultSet rs = stmt.executeQuery()) {
        if (rs.next()) {
          signature.append('|')
            .append(rs.getLong(1)).append(':')
            .append(rs.getLong(2)).append(':')
            .append(rs.getLong(3)).append(':')
            .append(rs.getLong(4));
        }
      }
    }

    for (eTraxionHelperFunctions.LogicalTable logicalTable : eTraxionHelperFunctions.getLogicalTables(connection)) {
      signature.append('|')
        .append(logicalTable.id).append(':')
        .append(logicalTable.name).append(':')
        .append(logicalTable.displayOrder);
    }

    try (PreparedStatement stmt = connection.prepareStatement(
      "SELECT column_id, column_name, column_type, column_version, display_order FROM column_info "
        + "WHERE table_id = ? ORDER BY display_order, column_id")) {
      stmt.setString(1, table.getLogicalTableId());
      try (ResultSet rs = stmt.executeQuery()) {
        while (rs.next()) {
          signature.append('|')
            .append(rs.getString(1)).append(':')
            .append(rs.getString(2)).append(':')
            .append(rs.getString(3)).append(':')
            .append(rs.getLong(4)).append(':')
            .append(rs.getInt(5));
        }
      }
    }

    signature.append("|template=").append(eTraxionHelperFunctions.getSetting(connection, "template"));
    signature.append("|accent=").append(eTraxionHelperFunctions.getSetting(connection, "appearance.accent"));

    try (PreparedStatement stmt = connection.prepareStatement(
      "SELECT COUNT(*), COALESCE(SUM(marking_version), 0), COALESCE(MAX(rowid), 0) FROM marking_definitions");
      ResultSet rs = stmt.executeQuery()) {
      if (rs.next()) {
        signature.append("|markings=")
          .append(rs.getLong(1)).append(':')
          .append(rs.getLong(2)).append(':')
          .append(rs.getLong(3));
      }
    }

    try (PreparedStatement stmt = connection.prepareStatement(
      "SELECT COUNT(*), COALESCE(MAX(rowid), 0) FROM record_markings WHERE table_id = ?")) {
      stmt.setString(1, table.getLogicalTableId());
      try (ResultSet rs = stmt.executeQuery()) {
        if (rs.next()) {
          signature.append("|recordMarkings=")
            .append(rs.getLong(1)).append(':')
            .append(rs.getLong(2));
        }
      }
    }

    return signature.toString();
  }

  /**
   * Returns the id of the selected column, or null when no column is selected or the index is out
   * of range.
   */
  private String selectedColumnId() {
    int viewIndex = table.getSelectedColumn();
    if (viewIndex < 0) {
      return null;
    }
    int modelIndex = table.convertColumnIndexToModel(viewIndex);
    ArrayList<DataTable.DataColumn> data = table.getColumnData();
    if (modelIndex < 0 || modelIndex >= data.size()) {
      return null;
    }
    return data.get(modelIndex).getId();
  }

  /**
   * Selects and scrolls to the cell with these row and column ids; nothing happens when either id
   * is null, not found, or not visible.
   */
  private void restoreSelectedCell(String rowId, String columnId) {
    if (rowId == null || columnId == null) {
      return;
    }
    int modelRow = -1;
    for (int r = 0; r < table.getRowCount(); r++) {
      if (rowId.equals(table.getExistingRowId(r))) {
        modelRow = r;
        break;
      }
    }
    int modelCol = -1;
    ArrayList<DataTable.DataColumn> data = table.getColumnData();
    for (int c = 0; c < data.size(); c++) {
      if (columnId.equals(data.get(c).getId())) {
        modelCol = c;
        break;
      }
    }
    if (modelRow < 0 || modelCol < 0) {
      return;
    }
    int viewRow = table.convertRowIndexToView(modelRow);
    int viewCol = table.convertColumnIndexToView(modelCol);
    if (viewRow >= 0 && viewCol >= 0) {
      table.changeSelection(viewRow, viewCol, false, false);
      table.scrollRectToVisible(table.getCellRect(viewRow, viewCol, true));
    }
  }//restoreSelectedCell()

  /**
   * Keeps the map preview and the linked report view in step with the selection. For map and
   * comment bank columns the preview lists each option with its template text filled in for the
   * selected row, and marks the option matching the cell's value; other cells hide it.
   */
  private void updateReporter() {
    int r = table.getSelectedRow();
    int c = table.getSelectedColumn();
    if (r != -1 && c != -1 && showMapPreview != null && showMapPreview.isSelected()) {
      TableColumn col = table.getColumnModel().getColumn(c);
      TableCellEditor e = col.getCellEditor();
      if (e instanceof DefaultCellEditor) {
        DefaultCellEditor d = (DefaultCellEditor) e;
        Component comp = d.getComponent();
        if (comp instanceof DataTable.MapComboBox || comp instanceof DataTable.BankComboBox) {
          JComboBox<String> box = (JComboBox<String>) comp;
          int selected = -1;
          DataTable.DataColumn dat = table.getColumnData().get(c);
          ZPEMap data = ((ZPEMap) dat.getJsonData());
          for (int i = 0; i < data.size(); i++) {
            try {
              String s = Objects.requireNonNull(table.getValueAt(r, c)).toString();
              if (box.getItemAt(i).equals(s)) {
                selected = i;
                break;
              }
            } catch (Exception ex) {

            }
          }

          HashMap<String, String> colData = new HashMap<>();
          HashMap<Integer, ZPEType> columnDataMap = ReportGenerator.parseColumnData(table.getColumnData());
          for (ZPEType s : data) {
            colData.put(s.toString(), ReportGenerator.parseTemplate(data.get(s).toString(), table, table.getSelectedRow(), columnDataMap));
          }
          if (floatingOptionsWindow == null) {
            floatingOptionsWindow = new MapViewSelector(this, table, colData, selected);
          } else {
            floatingOptionsWindow.setOptions(colData, selected);
          }
          floatingOptionsWindow.setVisible(true);
          floatingOptionsWindow.setAlwaysOnTop(true);
        } else {
          if (floatingOptionsWindow != null) {
            floatingOptionsWindow.setVisible(false);
          }
        }
      } else {
        if (floatingOptionsWindow != null) {
          floatingOptionsWindow.setVisible(false);
        }
      }
    } else {
      if (floatingOptionsWindow != null) {
        floatingOptionsWindow.setVisible(false);
      }
    }

    // The linked report view, once open, is refreshed and shown again on every selection change.
    if (linkedReporter != null) {
      String report = ReportGenerator.produceIndividualReport(template, table.getSelectedRow(), table, table.getColumnData());
      if (linkedReporter != null) {
        linkedReporter.setContent(report);
        if (!linkedReporter.isVisible()) {
          linkedReporter.setVisible(true);
        }
      }
    }
  }//updateReporter()

  /**
   * Writes the properties to gui.properties in the install folder; an error is logged instead of
   * shown.
   */
  public void saveGUISettings(Properties props) {
    if (propertiesChanged) {
      String path = eTraxion.INSTALL_PATH + "gui.properties";
      try (OutputStream output = new FileOutputStream(path)) {
        props.store(output, "This is a list of properties for the ZPE GUI editor and can be modified manually.");
      } catch (Exception e) {
        ZPE.log("Error saving GUI settings. " + e.getMessage());
      }
    }
  }//saveGUISettings()

  /**
   * Stores the window's normal size and position, even while maximised, plus whether it is
   * maximised, so the next start can restore both.
   */
  public void closeUp() {
    setProperty("HEIGHT", _frame.getNormalFrameSize().getHeight() + "");
    setProperty("WIDTH", _frame.getNormalFrameSize().getWidth() + "");
    setProperty("XPOS", _frame.getNormalFrameLocation().getX() + "");
    setProperty("YPOS", _frame.getNormalFrameLocation().getY() + "");
    if (isMaximised()) {
      setProperty("MAXIMISED", "true");
    } else {
      setProperty("MAXIMISED", "false");
    }
    if (!guiProperties.containsKey("USE_STANDARD_TABS")) {
      guiProperties.setProperty("USE_STANDARD_TABS", "false");
    }
    saveGUISettings(guiProperties);
  }//closeUp()

  /**
   * Changes a setting in memory and marks the settings for writing; nothing reaches the file until
   * saveGUISettings runs.
   */
  public void setProperty(String name, String value) {
    guiProperties.setProperty(name, value);
    propertiesChanged = true;
  }//setProperty()

  /**
   * Shows the report in a rounded, non-focusable window near the row, so the table keeps focus.
   * The size follows the content within limits: width between 360 and 560 pixels and height
   * between 90 and 260, so content 600 by 50 gives 560 by 90. When the window would pass the right
   * or bottom edge of the screen it is moved to the other side of the anchor point.
   */
  private void showReportPreviewPopup(String report, Point screenLocation) {
    if (hoverReportPreviewWindow == null) {
      hoverReportPreviewWindow = new JWindow(this);
      hoverReportPreviewWindow.setFocusableWindowState(false);
      hoverReportPreviewWindow.setAlwaysOnTop(false);
      hoverReportPreviewWindow.setBackground(new Color(0, 0, 0, 0));

      JPanel roundedPanel = new JPanel(new BorderLayout()) {
        @Override
        protected void paintComponent(Graphics g) {
          Graphics2D g2 = (Graphics2D) g.create();
          g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
          int arc = 18;
          g2.setColor(new Color(255, 255, 255));
          g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, arc, arc);
          g2.setColor(new Color(200, 200, 200));
          g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, arc, arc);
          g2.dispose();
        }
      };
      roundedPanel.setOpaque(false);
      roundedPanel.setBorder(BorderFactory.createEmptyBorder(14, 18, 18, 22));

      hoverReportPreviewPane = new JEditorPane();
      hoverReportPreviewPane.setContentType("text/html");
      hoverReportPreviewPane.setEditable(false);
      hoverReportPreviewPane.setOpaque(false);
      hoverReportPreviewPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
      hoverReportPreviewPane.putClientProperty("JEditorPane.honorDisplayProperties", true);
      hoverReportPreviewPane.setFont(new Font(HelperFunctions.getBestAvailableFont(false), Font.PLAIN, 12));

      JScrollPane scrollPane = new JScrollPane(hoverReportPreviewPane);
      scrollPane.setBorder(BorderFactory.createEmptyBorder());
      scrollPane.setOpaque(false);
      scrollPane.getViewport().setOpaque(false);
      scrollPane.getVerticalScrollBar().setOpaque(false);
      scrollPane.getHorizontalScrollBar().setOpaque(false);
      scrollPane.setPreferredSize(new Dimension(520, 170));

      roundedPanel.add(scrollPane, BorderLayout.CENTER);
      hoverReportPreviewWindow.setContentPane(roundedPanel);
    }

    hoverReportPreviewPane.setText(toHtmlReportPreview(report));
    hoverReportPreviewPane.setCaretPosition(0);
    hoverReportPreviewWindow.pack();
    int preferredWidth = Math.min(560, Math.max(360, hoverReportPreviewPane.getPreferredSize().width + 40));
    int preferredHeight = Math.min(260, Math.max(90, hoverReportPreviewPane.getPreferredSize().height + 36));
    hoverReportPreviewWindow.setSize(preferredWidth, preferredHeight);

    int x = screenLocation.x + 16;
    int y = screenLocation.y + 16;

    GraphicsConfiguration gc = getGraphicsConfiguration();
    if (gc != null) {
      Rectangle screenBounds = gc.getBounds();
      Dimension popupSize = hoverReportPreviewWindow.getSize();
      if (x + popupSize.width > screenBounds.x + screenBounds.width) {
        x = screenLocation.x - popupSize.width - 16;
      }
      if (y + popupSize.height > screenBounds.y + screenBounds.height) {
        y = screenLocation.y - popupSize.height - 16;
      }
    }

    hoverReportPreviewWindow.setLocation(x, y);
    hoverReportPreviewWindow.setVisible(true);
  }//showReportPreviewPopup()

  /**
   * Hides the preview popup if it has been built; it is kept for reuse.
   */
  private void hideReportPreviewPopup() {
    if (hoverReportPreviewWindow != null) {
      hoverReportPreviewWindow.setVisible(false);
    }
  }//hideReportPreviewPopup()

  private String toHtmlReportPreview(String report) {
    if (report == null) {
      report = "";
    }
    // A report that is already HTML is used as it is; plain text is
    // escaped and its line breaks are converted.
    boolean alreadyHtml = report.trim().toLowerCase().startsWith("<html");
    if (!alreadyHtml) {
      // "&" is replaced first so the entities added after it are not escaped again. For example,
      // "a<b\nc" becomes "a&lt;b<br>c".
      report = report
        .replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
        .replace("\n", "<br>");
    }

    return "<html><body style='font-family:\"Instrument Sans\", sans-serif; "
      + "font-size:12px; color:#2b2b2b; margin:0; padding:0;'>"
      + "<div style='line-height:1.35;'>"
      + report
      + "</div>"
      + "</body></html>";
  }//toHtmlReportPreview()

  /**
   * Runs a macro on the worker thread. A request made while another macro runs is dropped.
   */
  private void runMacro(String code, MacroEventObject event) {
    if (!macroRunning.compareAndSet(false, true)) {
      return;
    }
    macroExecutor.submit(() -> {
      try {
        ZPERuntimeEnvironment runtime = new ZPERuntimeEnvironment(3);
        ZPEKit.interpret(runtime, code, new ZPEType[0], false, createMacroVariables(runtime, event), false);
      } catch (Exception e) {
        //Macro errors are ignored
      } finally {
        macroRunning.set(false);
      }
    });
  }//runMacro()

  /**
   * Trash can icon drawn on a 16 unit grid and scaled to the requested size, so 20 pixels uses a
   * scale of 1.25; it uses the component's foreground colour, which makes it follow light and dark
   * themes.
   */
  private static final class TrashIcon implements Icon {

    private final int size;

    TrashIcon(int size) {
      this.size = size;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
      Graphics2D g2 = (Graphics2D) g.create();
      try {
        g2.setColor(c.getForeground());
        g2.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

        float scale = size / 16f;
        g2.translate(x, y);
        g2.scale(scale, scale);

        g2.drawRoundRect(4, 5, 8, 9, 1, 1);
        g2.drawLine(3, 4, 13, 4);
        g2.drawLine(6, 2, 10, 2);
        g2.drawLine(7, 7, 7, 12);
        g2.drawLine(10, 7, 10, 12);
      } finally {
        g2.dispose();
      }
    }

    @Override
    public int getIconWidth() {
      return size;
    }

    @Override
    public int getIconHeight() {
      return size;
    }
  }//TrashIcon

  /**
   * One undoable edit for a group of cell changes, such as a paste or a cleared selection. The row
   * counts are -1 when the edit did not add or remove rows, and then they are left alone.
   */
  private static class CellChangesUndoableEdit extends AbstractUndoableEdit {

    private final DataTable table;
    private final List<DataTable.CellChange> changes;
    private final ReportBuilderMain rb;
    private final String presentationName;
    private final int rowCountBefore;
    private final int rowCountAfter;

    CellChangesUndoableEdit(DataTable table, List<DataTable.CellChange> changes, ReportBuilderMain rb, String presentationName) {
      this(table, changes, rb, presentationName, -1, -1);
    }

    CellChangesUndoableEdit(DataTable table, List<DataTable.CellChange> changes, ReportBuilderMain rb, String presentationName,
      int rowCountBefore, int rowCountAfter) {
      this.table = table;
      this.changes = changes;
      this.rb = rb;
      this.presentationName = presentationName;
      this.rowCountBefore = rowCountBefore;
      this.rowCountAfter = rowCountAfter;
    }

    /**
     * For a paste that took the table from 5 to 8 rows, undo keeps at least 8 rows, writes the old
     * values back and then trims to 5.
     */
    @Override
    public void undo() throws CannotUndoException {
      // Undo first adds back rows the edit removed, so the old values have rows to land on, then
      // restores the old values and trims or pads the rows.
      super.undo();
      restoreRowCount(Math.max(rowCountBefore, table.getModel().getRowCount()));
      apply(false);
      restoreRowCount(rowCountBefore);
    }

    @Override
    public void redo() throws CannotRedoException {
      super.redo();
      // Redo adds the rows first so changes to re-added rows have rows to land on, and trims
      // rows the edit removed only after its values are written.
      restoreRowCount(Math.max(rowCountAfter, table.getModel().getRowCount()));
      apply(true);
      restoreRowCount(rowCountAfter);
    }

    /**
     * Writes either the before or the after values through applyUndoValue, so rows are marked for
     * saving and calculated cells are recomputed, with undo recording turned off.
     */
    private void apply(boolean redo) {
      boolean prev = rb.monitorForUndo;
      rb.monitorForUndo = false;
      try {
        for (DataTable.CellChange change : changes) {
          Object value = redo ? change.after : change.before;
          rb.applyUndoValue(change.row, change.col, value);

        }
      } finally {
        rb.monitorForUndo = prev;

      }
    }

    /**
     * Adds or removes rows at the end until the model has the target count. Change tracking is off
     * meanwhile, so these rows are not seen as user edits, and added rows are filled with "".
     */
    private void restoreRowCount(int targetRowCount) {
      if (targetRowCount < 0 || table.getModel() instanceof DefaultTableModel == false) {
        return;
      }

      DefaultTableModel model = (DefaultTableModel) table.getModel();
      boolean prevTrack = table.isTrackingChanges();
      table.setTrackingChanges(false);
      try {
        while (model.getRowCount() > targetRowCount) {
          model.removeRow(model.getRowCount() - 1);
        }

        while (model.getRowCount() < targetRowCount) {
          Object[] row = new Object[model.getColumnCount()];
          Arrays.fill(row, "");
          model.addRow(row);
        }
      } finally {
        table.setTrackingChanges(prevTrack);
      }
    }

    @Override
    public String getPresentationName() {
      return presentationName;
    }
  }//CellChangesUndoableEdit
}//ReportBuilderMain
