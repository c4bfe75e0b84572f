package solnotra.etraxion.reporting;
import solnotra.etraxion.eTraxion;
import solnotra.etraxion.reporting.menu.MenuController;
import solnotra.helpers.FileHelperFunctions;
import solnotra.helpers.HelperFunctions;
import solnotra.helpers.macOS;
import solnotra.ui.BalfLafManager;
import solnotra.ui.BalfMessageChecker;
import solnotra.ui.UITheme;
import solnotra.ui.components.BalfContextMenu;
import solnotra.ui.components.BalfMenuBar;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.components.BalfScrollbarPane;
import solnotra.ui.components.BalfSearchBox;
import solnotra.ui.components.BalfTabPane;
import solnotra.ui.components.BalfTitleBar;
import solnotra.ui.dialogs.BalfFileChooser;
import solnotra.ui.dialogs.OutputViewer;
import solnotra.ui.windows.BalfWindow;
import solnotra.utilities.RecentFilesManager;
import solnotra.zpe.gui.editor.ZPEChangelogDialog;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.Taskbar;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.event.RowSorterEvent;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.JTextComponent;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

public class ReportBuilderMain extends BalfWindow {

  /**
   * Shared by all windows. The output viewer is rebuilt from this list each time it is opened.
   */
  private static final List<String> outputLines = new ArrayList<>();
  static OutputViewer outputViewer;
  private final UndoManager undoManager = new UndoManager();
  /**
   * Kept for lambdas and anonymous classes that need the window as a parent component.
   */
  private final BalfWindow _frame;
  private final BalfPanel macroToolbar;

  private final JPanel tableStatePanel;
  private final ArrayList<MacroDefinition> currentTableMacros;
  /**
   * Filter selections are kept per logical table id, in the shape the filter window returns. A
   * table with no entry here has no filter.
   */
  private final Map<String, Map<String, Set<String>>> tableFilters = new HashMap<>();
  private final ArrayList<RecordMarking> recordMarkings = new ArrayList<>();
  BalfMenuBar.CheckBoxMenuItem showMapPreview;
  BalfMenuBar.MenuItem undoMenuItem;
  BalfMenuBar.MenuItem redoMenuItem;
  RecentFilesManager recentFilesManager;
  /**
   * Null means the project has never been saved. Save then falls back to Save As, and structure
   * export is refused.
   */
  String currentFile = null;
  Color borderColor = new Color(30, 60, 80);
  ImageIcon logoFull;
  ImageIcon logoMain;
  /**
   * An empty or blank template disables report preview popups.
   */
  String template = "";
  BalfMenuBar.Menu fileMenu;
  BalfMenuBar.Menu recentFiles;
  Menu recentItems;
  Properties guiProperties;
  BalfScrollbarPane scrollPane;
  BalfMenuBar.CheckBoxMenuItem useMacMenuBarMenuItem;
  boolean useMacMenuBar;
  HashMap<String, String> macros;
  String themePath = eTraxion.INSTALL_PATH + "theme.blt";
  ReportBuilderMain _this;
  BalfMenuBar.Menu macrosMenu;
  boolean aboutAdded = false;
  private DashboardController dashboardController;
  private BalfMenuBar menuBar;
  private MenuController menuController;
  private DataTable table;
  private RecordMarkingColumn markingColumn;
  private DefaultTableModel tableModel;
  private PinnedTrailingRowSorter tableSorter;
  private String tableSearchText;
  private BalfMenuBar.Menu addMarkingMenu;
  private BalfContextMenu.Menu contextAddMarkingMenu;
  private BalfContextMenu markingColumnMenu;
  private BalfMenuBar.CheckBoxMenuItem darkModeItem;
  private boolean tableQuickActionsEnabled;
  private JPopupMenu tableQuickActionsPopup;
  private BalfContextMenu.MenuItem hideColumnContextItem;
  private BalfMenuBar.MenuItem cutItem;
  private BalfMenuBar.MenuItem copyItem;
  private BalfMenuBar.MenuItem duplicateUpMenuItem;
  private BalfMenuBar.MenuItem duplicateDownMenuItem;
  private BalfContextMenu.MenuItem cutItemContextItem;
  private BalfContextMenu.MenuItem copyItemContextItem;
  private BalfMenuBar.MenuItem hideColumnItem;
  private BalfMenuBar.MenuItem showAllHiddenColumnsItem;
  private boolean databaseMetadataDirty;
  private Color projectAccentColour;
  private boolean autoSaveEnabled;
  private BalfMenuBar.CheckBoxMenuItem autoSaveItem;
  private BalfMenuBar.MenuItem collaborationStatusItem;
  private QueryConsolePanel queryConsole;
  private BalfTabPane tableTabs;
  /**
   * While this is true, tab selection events come from code changing the tabs. The listener below
   * then skips switchToSelectedLogicalTable.
   */
  private boolean changingTableTabs;
  private String password;

  /**
   * Builds the whole window: menus, table, tabs, panels, shortcuts and restored settings. Any
   * Throwable during the build is printed and shown as a startup alert. The window is then still
   * shown and autosave still starts.
   */
  public ReportBuilderMain(int rounding) {
    super("eTraxion :: Report Builder", rounding, new Color(40, 75, 99), Color.white, new ImageIcon(eTraxion.standardIcon.getImage().getScaledInstance(20, 20, Image.SCALE_SMOOTH)));

    _frame = this;
    macros = new HashMap<>();
    macroToolbar = new BalfPanel();
    // Cards named "data", "empty", "noEntries" and "dashboard" are added to this panel further
    // down.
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
      // Creates an empty settings file on first run so the read below finds a file.
      if (!settingsFile.exists()) {
        saveGUISettings(new Properties());
      }

      try {
        guiProperties = HelperFunctions.readProperties(eTraxion.INSTALL_PATH + "/gui.properties");
      } catch (IOException ignored) {
      }

      if (HelperFunctions.isMac() && useMacMenuBar) {
        System.setProperty("apple.laf.useScreenMenuBar", "true");
      }

      setTitle("eTraxion :: Report Builder");

      // The tab style has to be chosen here, before tableTabs is handed to the dashboard
      // controller and added to the layout below.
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

      if (guiProperties.containsKey("USE_MAC_MENUBAR")) {
        useMacMenuBar = (guiProperties.get("USE_MAC_MENUBAR").toString().equals("true"));
      }

      if (useMacMenuBar) {
        useMacMenuBar(menuBar);
      }

      setMenu(menuBar);
      getMenu().setPaneColour(new Color(5, 78, 159));

      if (!BalfLafManager.getInstance().isSystemUI()) {
        applyProjectAccentColour(projectAccentColour);
        setTitleBarText("Untitled");
        // A double click opens the folder holding the current file, if there is one. Any other
        // click count opens the name and colour dialog.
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
              applyProjectAccentColour(result.colour);
              // The project name and colour count as database metadata. Setting this flag makes a
              // later structure export save the file first.
              databaseMetadataDirty = true;
            }
          }
        });

        // The close button runs the exit handler, then closeUp, then ends the process.
        getTitleBar().setCloseListener(e -> {
          exitEvent();
          closeUp();
          System.exit(0);
        });
      }

      URL logoFullUrl = ReportBuilderMain.class.getResource("/files/etraxion_logo_big.png");
      assert logoFullUrl != null;
      logoFull = new ImageIcon(eTraxion.macIcon.getImage().getScaledInstance(100, 100, Image.SCALE_SMOOTH));

      URL logoMainUrl = ReportBuilderMain.class.getResource("/files/etraxion_mini_shadow.png");
      assert logoMainUrl != null;
      logoMain = new ImageIcon(new ImageIcon(logoMainUrl).getImage().getScaledInstance(200, 200, Image.SCALE_SMOOTH));

      if (HelperFunctions.isMac()) {
        setIconImage(eTraxion.macIcon.getImage());
      } else {
        setIconImage(eTraxion.standardIcon.getImage());
      }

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

      try {
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        UIManager.put("swing.aatext", Boolean.TRUE);
        System.setProperty("awt.useSystemAAFontSettings", "lcd");
      } catch (Exception ignored) {
      }

      getTitleBar().setIcon(new ImageIcon(eTraxion.macIcon.getImage().getScaledInstance(20, 20, Image.SCALE_SMOOTH)));

      // This mask is Command on macOS and Control elsewhere, so one accelerator definition serves
      // both.
      int modifierKey = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();

      setSize(800, 600);
      setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      setLocationRelativeTo(null);
      readStandardProperties(guiProperties);

      // DARK_MODE "true" forces dark mode on, and "system" follows the OS setting. Any other value
      // turns it off. With the key absent, or when using the system UI, nothing is changed.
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

      // On macOS, About, Preferences and Quit are wired to the application menu. aboutAdded
      // records whether the About hook succeeded, so the Help menu can leave out its own About
      // item.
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
      // Auto save is on when the key is missing. Any stored value other than "true" turns it off.
      autoSaveEnabled = !guiProperties.containsKey("AUTO_SAVE") || guiProperties.getProperty("AUTO_SAVE").equals("true");
      autoSaveItem.setSelected(autoSaveEnabled);
      autoSaveItem.addActionListener(e -> {
        autoSaveEnabled = autoSaveItem.isSelected();
        setProperty("AUTO_SAVE", String.valueOf(autoSaveEnabled));
        saveGUISettings(guiProperties);
      });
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

      // On macOS, properties and quit come from the application menu hooks above, so they are left
      // out of File.
      if (!HelperFunctions.isMac()) {
        fileMenu.add(menuController.separator());
        fileMenu.add(editeTraxionProperties);
        fileMenu.add(menuController.separator());
        fileMenu.add(exitItem);
      }

      menuBar.add(fileMenu);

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

      // On macOS this matches the system emoji shortcut. Elsewhere Ctrl+Shift+E is used.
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

      if (!BalfLafManager.getInstance().isSystemUI()) {
        viewMenu.add(darkModeItem);
      }

      viewMenu.add(useSystemUiMenuItem);

      if (!BalfLafManager.getInstance().isSystemUI()) {
        viewMenu.add(chooseATheme);
      }

      // This item exists only on macOS. Every later use is guarded by the same isMac check, so it
      // stays null on other platforms.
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
      addMarkingMenu = menuController.menu("Add Marking");

      markingsMenu.add(manageMarkingsItem);
      markingsMenu.add(filterByMarkingItem);
      markingsMenu.add(addMarkingMenu);
      // Hidden until rebuildAddMarkingMenus fills it, which runs each time the Markings menu is
      // opened.
      addMarkingMenu.setVisible(false);

      toolsMenu.add(markingsMenu);
      toolsMenu.add(menuController.separator());

      // The add-marking submenus are rebuilt whenever the menu opens, so they list the current
      // markings.
      manageMarkingsItem.addActionListener(event -> manageRecordMarkings());
      filterByMarkingItem.addActionListener(event -> filterByRecordMarking());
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

      BalfMenuBar.Menu plugginsMenu = menuController.menu("Plugins");
      plugginsMenu.setFadedOnNoItems(true);
      toolsMenu.add(plugginsMenu);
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
      // Outside macOS, About always goes in Help. On macOS it goes there only when the screen menu
      // bar is off and the application-menu About wasn't installed.
      if (!HelperFunctions.isMac() || (!useMacMenuBar && !aboutAdded)) {
        helpMenu.add(aboutItem);
        helpMenu.add(menuController.separator());
      }

      BalfMenuBar.MenuItem openProgramFolder = menuController.item("Open eTraxion Folder");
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
          changelog = HelperFunctions.getResource("/files/etraxion_changelog.txt");
        } catch (Exception ex) {
          changelog = "";
        }
        // An empty options array leaves the option pane without buttons. If the changelog resource
        // can't be read, the dialog shows empty text.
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

      String[] columnHeaders = new String[]{};

      // Create table model and table
      tableModel = new DefaultTableModel(0, columnHeaders.length);
      tableModel.setColumnIdentifiers(columnHeaders);

      table = new DataTable(tableModel);
      tableModel.addTableModelListener(this::handleMacroTableEvent);
      // The empty and no-entries state is re-evaluated after the model event has been fully
      // handled, not in the middle of it.
      tableModel.addTableModelListener(event -> SwingUtilities.invokeLater(this::updateEmptyTableState));
      tableModel.addTableModelListener(event -> {
        // An UPDATE whose first row is HEADER_ROW signals a structure change, not a cell edit.
        // Only real cell edits made while the table is tracking changes mark the project for
        // autosave. The call is deferred so it runs after every model listener has seen the event.
        if (event.getType() == javax.swing.event.TableModelEvent.UPDATE
            && event.getFirstRow() != javax.swing.event.TableModelEvent.HEADER_ROW
            && table.isTrackingChanges()) {
          SwingUtilities.invokeLater(this::noteAutosaveChange);
        }
      });
      // Adding a column asks for an immediate autosave instead of only noting a pending change.
      table.setColumnAddedListener(this::requestImmediateAutosave);
      table.setLinkNavigationListener(this::navigateToLinkedRecord);
      table.setLinkRenderersRefreshListener(this::refreshLinkRenderers);
      table.getTableHeader().setReorderingAllowed(true);
      configureColumnWidthAutosave();
      // Sort order changes are saved for the current table as soon as they happen.
      tableSorter = new PinnedTrailingRowSorter(table);
      table.setRowSorter(tableSorter);
      tableSorter.addRowSorterListener(event -> {
        if (event.getType() == RowSorterEvent.Type.SORT_ORDER_CHANGED) {
          saveCurrentTableSortOrder();
        }
      });
      // Preview popups need the option ticked and a non-blank template. Any other state, including
      // a cleared selection or a blank row, hides the popup. Adjusting events are skipped so the
      // report is built once per completed selection change.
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
        // The report and the blank-row check both work on model data.
        int modelRow = table.convertRowIndexToModel(viewRow);
        if (table.rowIsBlank(modelRow)) {
          hideReportPreviewPopup();
          return;
        }
        String report = ReportGenerator.produceIndividualReport(
            template,
            modelRow,
            table,
            table.getColumnData());
        // The popup is anchored to the right edge of the row's first cell, halfway down it. For
        // example, a cell at screen (200, 300) that is 120 wide and 24 high puts the popup at
        // (320, 312).
        Rectangle rowRect = table.getCellRect(viewRow, 0, true);
        Point screenLocation = rowRect.getLocation();
        SwingUtilities.convertPointToScreen(screenLocation, table);
        screenLocation.x += rowRect.width;
        screenLocation.y += Math.max(0, rowRect.height / 2);
        showReportPreviewPopup(report, screenLocation);
      });
      BalfSearchBox searchBox;
      // The search box goes in the title bar when there is one, and in the menu bar otherwise.
      if (getTitleBar() != null) {
        searchBox = getTitleBar().addSearchBox();
      } else {
        searchBox = menuBar.addSearchBox();
      }

      searchBox.setPreferredSize(new Dimension(300, searchBox.getHeight()));
      searchBox.setPlaceholder("Search for something");
      searchBox.addKeyListener(new KeyAdapter() {
        @Override
        public void keyReleased(KeyEvent e) {
          // Every key release stores the trimmed text and re-runs the current table query.
          ReportBuilderMain.this.tableSearchText = searchBox.getText().trim();
          applyCurrentTableQuery();
        }
      });

      // Get input map and action map
      InputMap im = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
      ActionMap am = table.getActionMap();

      // Mapping the save shortcut to "none", which has no action in the action map, stops any
      // inherited table binding from acting on that keystroke.
      im.put(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), "none");
      // Cut, copy and paste are rebound so they go through the clipboard helpers that record undo
      // edits, instead of the table's default transfer actions.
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
      am.put("Paste", new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
          pasteClipboardWithUndo();
        }
      });
      im.put(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), "Find");
      am.put("Find", new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
          findItem.doClick();
        }
      });

      // The preview popup is placed in screen coordinates, so it would be left floating in the
      // wrong spot after a resize.
      addComponentListener(new ComponentAdapter() {
        @Override
        public void componentResized(ComponentEvent e) {
          hideReportPreviewPopup();
        }
      });

      // With auto-resize off, columns keep the widths they were given and the table scrolls
      // horizontally when they don't fit.
      table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
      table.setCellSelectionEnabled(true);
      table.setRowSelectionAllowed(true);
      table.setColumnSelectionAllowed(true);
      table.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
      table.setIntercellSpacing(new Dimension(0, 0));
      Font headerFont = UIManager.getFont("TableHeader.font");
      // The body uses the header font's family at 14 pt, so each row is 14 + 10 = 24 px high.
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
      markingColumn = new RecordMarkingColumn(table);
      // The marking column's visibility follows the table's "recordMarkings" property. It is also
      // set once here for the initial state.
      table.addPropertyChangeListener("recordMarkings", event -> updateMarkingColumnVisibility());
      updateMarkingColumnVisibility();
      tableStatePanel.setOpaque(false);
      tableStatePanel.add(scrollPane, "data");
      tableStatePanel.add(buildEmptyTablePanel(), "empty");
      tableStatePanel.add(buildEmptyEntriesPanel(), "noEntries");
      dashboardController = new DashboardController(
          this,
          tableTabs,
          macroToolbar,
          menuController,
          this::hideReportPreviewPopup,
          this::updateEmptyTableState);
      tableStatePanel.add(dashboardController.getView(), "dashboard");
      tableTabs.setPreferredSize(new Dimension(100, 40));
      tableTabs.addTabSelectionListener(tab -> {
        // Ignored while the tabs are being changed programmatically, so rebuilding the tab strip
        // doesn't switch the active table.
        if (!changingTableTabs) {
          switchToSelectedLogicalTable();
        }
      });
      tableTabs.setReorderingEnabled(true);
      // A drag that reorders the tabs is persisted through the moved indexes.
      tableTabs.addTabOrderListener((fromIndex, toIndex, movedTab) -> saveLogicalTableOrder(fromIndex, toIndex));
      showUntitledTableTab();
      mainContent.add(tableTabs, BorderLayout.NORTH);
      mainContent.add(tableStatePanel, BorderLayout.CENTER);
      configureMacroToolbar();
      mainContent.add(macroToolbar, BorderLayout.EAST);
      updateEmptyTableState();
      // The console reads the database path through a supplier, so it always follows the currently
      // open file. Its close callback hides it and re-lays out the main panel.
      queryConsole = new QueryConsolePanel(this, this::getCurrentDatabasePath,
          () -> {
            queryConsole.setVisible(false);
            mainContent.revalidate();
            mainContent.repaint();
          });
      queryConsole.setVisible(false);
      mainContent.add(queryConsole, BorderLayout.SOUTH);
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

      // Row selection, column selection and row focus keep the table's defaults when their keys
      // are absent. Cell borders and review mode default to off and are always applied.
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
      // parseBoolean ignores case, unlike the equals("true") checks used for the other view
      // settings.
      tableQuickActionsEnabled = guiProperties.containsKey("SHOW_TABLE_QUICK_ACTIONS")
          && Boolean.parseBoolean(guiProperties.getProperty("SHOW_TABLE_QUICK_ACTIONS"));
      showTableQuickActions.setSelected(tableQuickActionsEnabled);

      if (!BalfLafManager.getInstance().isSystemUI()) {
        getFooter().setText("<html>&copy; Example Author 2025 - 2026 version 1.1.4 (<em>Waldron</em>) build " + eTraxion.getBuildVersion() + "</html>");
      }

      // A dock or taskbar menu is added only where the platform supports it. Any failure is
      // ignored.
      try {
        if (Taskbar.isTaskbarSupported()) {
          Toolkit.getDefaultToolkit();
          final Taskbar taskbar = Taskbar.getTaskbar();
          if (taskbar.isSupported(Taskbar.Feature.MENU)) {
            PopupMenu taskbarMenu = new PopupMenu();
            MenuItem openReports = new MenuItem("Open Reports file");
            openReports.addActionListener((ActionEvent e) -> {
              // Setting always-on-top briefly pulls the window in front of other applications
              // before the open dialog appears, then the flag is cleared again.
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

      // Cut and copy need at least one selected column. Duplicate up and down need more than one
      // selected row, one as the source and the rest as targets. Input limits needs exactly one
      // selected column that isn't a link column. The index is bounds-checked against the column
      // data before its type is read.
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

      table.getSelectionModel().addListSelectionListener(e -> {
        if (!e.getValueIsAdjusting()) {
          int selectedRow = table.getSelectedRow();
          if (selectedRow != -1) {
            updateReporter();
          }
        }
      });

      table.getSelectionModel().addListSelectionListener(e -> {
      });

      // Add action listeners
      newItem.addActionListener(e -> {
        if (table.hasChanges()) {
          boolean result = BalfLafManager.showConfirm(this, "Do you want to save your changes?", "Save Changes");
          if (result) {
            if (currentFile != null) {
              saveFile(currentFile);
            } else {
              saveAs();
            }
          }
        }
        tableModel.setDataVector(new Object[][]{}, new Object[]{});
        macros.clear();
        currentTableMacros.clear();
        rebuildCurrentMacroMenu();
        getTitleBar().setLabelText("Untitled");
        applyProjectAccentColour(RenameDialog.DEFAULT_COLOUR);
        currentFile = null;
        // The fresh project always starts on this fixed logical table id.
        table.setLogicalTableId("00000000-0000-0000-0000-000000000001");
        databaseMetadataDirty = false;
        showUntitledTableTab();
      });

      openItem.addActionListener(e -> openFrom());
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

          // The CSV is imported into the existing model. Column widths are recomputed whether or
          // not the import succeeded.
          boolean imported = eTraxionHelperFunctions.importFromCsv(filePath, tableModel);

          table.autoResizeColumnWidths();
          if (imported) {
            BalfLafManager.showAlert(_frame, "Data imported successfully.", "Success");
          } else {
            BalfLafManager.showAlert(_frame, "Could not import data from the CSV file.", "Failure");
          }
        }

        table.removeToLastRow();
      });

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

          // The chooser can return a path typed by the user, so the file's existence is checked
          // before connecting.
          if (!new File(filePath).exists()) {
            BalfLafManager.showAlert(_frame, "File not found.", "Error");
          } else {
            // The source database is closed once its structure has been read. A new database is
            // then built from that structure, the same way as importing a JSON configuration.
            try (Connection source = eTraxionHelperFunctions.getConnection(filePath)) {
              String structure = StructureConfiguration.exportToJson(source);
              createDatabaseFromStructure(structure, "Imported eTraxion Structure");
            } catch (SQLException ex) {
              BalfLafManager.showAlert(_frame, ex.getMessage(), "Could not import structure");
            }
          }
        }


      });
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
      exportStructureToConfigurationFile.addActionListener(e -> {
        if (currentFile == null) {
          BalfLafManager.showAlert(_frame, "Save the database before exporting its structure.", "Structure export");
          return;
        }
        // The structure is read from the database file on disk. Pending row, column or name/colour
        // changes are therefore saved first. If that save fails, the export stops so a stale
        // structure isn't written.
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
      passwordProtect.addActionListener(e -> {
        PasswordEntryDialog dialog = new PasswordEntryDialog(this);
        dialog.setVisible(true);
        if (dialog.isConfirmed()) {
          // A cancelled dialog keeps the previous password.
          password = dialog.getPassword();
        }
      });
      editeTraxionProperties.addActionListener(e -> editeTraxionSettings());
      exitItem.addActionListener(e -> {
        exitEvent();
      });

      // The undo and redo items are refreshed after every attempt, so their enabled state follows
      // the undo manager.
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

      // Cut copies the selection first, then clears it as an undoable edit.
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
      viewRawData.addActionListener(e -> {
        table.setRawDataView(viewRawData.isSelected());
        refreshLinkRenderers();
      });

      // This writes "true" or "false", never "system". Once toggled here, the OS-following setting
      // is replaced.
      darkModeItem.addActionListener(e -> {
        BalfLafManager.getInstance().toggleDarkMode(darkModeItem.isSelected());
        setProperty("DARK_MODE", "" + darkModeItem.isSelected());
        saveGUISettings(guiProperties);
      });

      // The system UI choice is read only at startup, so it takes effect after a restart.
      useSystemUiMenuItem.addActionListener(e -> {
        setProperty("USE_SYSTEM_UI", "" + useSystemUiMenuItem.isSelected());
        saveGUISettings(guiProperties);
        BalfLafManager.showAlert(_frame, "This will happen on the next start.", "System UI");
      });

      chooseATheme.addActionListener(e -> {
        // A loaded theme is replaced by none and its saved file is deleted. With no theme, a
        // chosen one is loaded and written to themePath so it is restored at startup. If that
        // write fails, the theme lasts for this session only.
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

      if (HelperFunctions.isMac()) {
        useMacMenuBarMenuItem.addActionListener(e -> {
          setProperty("USE_MAC_MENUBAR", Boolean.toString(useMacMenuBarMenuItem.isSelected()));
          // After one change the item is disabled, because the new setting applies only after a
          // restart.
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

      filterMenu.addActionListener(e -> {

        hideReportPreviewPopup();
        String tableId = currentFilterTableId();
        // The filter selection is read as soon as openDialog returns, so this depends on the
        // filter window being modal. An empty selection removes the table's entry, meaning no
        // filter. A non-empty one is stored through copyFilters under the current table's id.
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

      // Only the randomly picked comment text is redrawn. The band or number chosen in each cell
      // stays the same.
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

      regenerateCommentBankCommentsItem.addActionListener(e -> {
        // Regenerating for a row needs a selected row. The count reported is whatever the table
        // says it regenerated.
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

      editColumnData.addActionListener(e -> {
        if (table.getSelectedColumn() > -1) {
          hideReportPreviewPopup();
          ColumnInfoEditorDialog columnEditor = new ColumnInfoEditorDialog(this, table,
              table.getColumnName(table.getSelectedColumn()), table.getSelectedColumn(),
              table.getColumnData().get(table.getSelectedColumn()));
          columnEditor.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
          columnEditor.setVisible(true);
          // Comment bank comments are redrawn only when the column dialog was saved with changed
          // comment bank data.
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
      deleteSelectedColumnsItem.addActionListener(e -> {
        // Indexes are sorted ascending and walked from the end, so deleting one column never
        // shifts the index of a column still waiting to be deleted. For example, a selection of
        // [5, 2] becomes [2, 5], and column 5 is removed before column 2. Each column asks for its
        // own confirmation. Only columns that were confirmed and that deleteColumn reports as
        // removed go into the undo edit.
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
          if (!removedColumns.isEmpty()) {
            // Undo re-adds the removed columns in the order they were removed, then reloads the
            // table. Redo deletes them by name rather than by index, because the positions may
            // have changed since the first delete.
            undoManager.addEdit(new AbstractUndoableEdit() {
              @Override
              public void undo() throws CannotUndoException {
                super.undo();
                for (DataTable.DataColumn restoredColumn : removedColumns) {
                  table.readdDeletedColumn(restoredColumn);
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
      // This binding clicks the menu item, so keyboard deletion goes through the same per-column
      // confirmation and undo edit.
      im.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | KeyEvent.SHIFT_DOWN_MASK), "DeleteColumns");
      am.put("DeleteColumns", new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
          deleteSelectedColumnsItem.doClick();
        }
      });
      addNewEntryItem.addActionListener(e -> addNewTableEntry());
      removeSelectedEntriesItem.addActionListener(e -> {
        int[] selectedRows = table.getSelectedRows();
        if (selectedRows.length == 0) {
          BalfLafManager.showAlert(_frame, "You must select an entry first", "Select an entry");
        } else {
          java.util.List<Object[]> removedRows = new java.util.ArrayList<>();
          java.util.List<Integer> removedRowIndexes = new java.util.ArrayList<>();
          java.util.List<String> removedRowIds = new java.util.ArrayList<>();
          // Rows are taken from the end of the view selection. Each view index is converted to a
          // model index before removal, so the rows can be deleted while the view is sorted or
          // filtered. The cell values, model index and existing row id are all captured before
          // removeRow, so the row can be rebuilt later.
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
              // Undo walks the lists backwards and reinserts the last-removed row first. This puts
              // each row back at the model index it was taken from. Each restored row also gets
              // its stored row id back, not a new one.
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
      createTableQuickActionsPopup(removeSelectedEntriesItem);
      duplicateUpMenuItem.addActionListener(e -> {
        // For each selected column, the value in the last selected row is copied into every
        // selected row. For example, with rows 3, 4 and 5 selected, row 5's value is written to 5,
        // 4 and 3.
        for (int col : table.getSelectedColumns()) {
          int sourceRow = table.getSelectedRows()[table.getSelectedRows().length - 1];
          Object value = table.getValueAt(sourceRow, col);
          for (int row = table.getSelectedRows().length - 1; row >= 0; row--) {
            table.setValueAt(value, table.getSelectedRows()[row], col);
          }
        }
      });
      duplicateDownMenuItem.addActionListener(e -> {
        // For each selected column, the value in the first selected row is copied into the other
        // selected rows.
        for (int col : table.getSelectedColumns()) {
          int sourceRow = table.getSelectedRows()[0];
          Object value = table.getValueAt(sourceRow, col);
          for (int row = 1; row < table.getSelectedRows().length; row++) {
            table.setValueAt(value, table.getSelectedRows()[row], col);
          }
        }
      });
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
      sexToPronoun.addActionListener(e -> {
        // Works on the selected column across all view rows. "m" or "male" becomes "he" and "f" or
        // "female" becomes "she", compared case-insensitively. Empty and other values are left as
        // they are.
        int col = table.getSelectedColumn();
        for (int i = 0; i < table.getRowCount(); i++) {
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
      subjectPronounToObjectPronoun.addActionListener(e -> {
        // "he", "she" and "they" become "him", "her" and "them", compared case-insensitively.
        // Anything else in the selected column is left unchanged.
        int col = table.getSelectedColumn();
        for (int i = 0; i < table.getRowCount(); i++) {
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

      showOutputViewerItem.addActionListener(e -> {
        outputViewer = new OutputViewer(ReportBuilderMain.outputLines);
        outputViewer.setVisible(true);
      });


      aboutItem.addActionListener(e -> {
        hideReportPreviewPopup();
        showAbout();
      });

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
      // Removes only the lead selected row, converted to its model index.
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

      // Both press and release are checked because platforms differ in which of these events is
      // the popup trigger. A right-click on a row selects just that row. A right-click below the
      // last row clears the selection.
      table.addMouseListener(new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
          showPopup(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
          showPopup(e);
        }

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
          // With no markings defined, clicks on the marking column do nothing. A left click opens
          // the menu as well as the platform popup trigger.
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

      // Typing a digit or letter on a selected cell starts editing it. Combo box editors jump to
      // an option and take focus. Text field editors are handed to beginOverwritingTextEdit along
      // with the typed key.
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
                int index = 0;
                // Every option starting with the typed letter, compared case-insensitively,
                // overwrites the selection, so the last matching option is the one left selected.
                for (int i = 0; i < comboBox.getItemCount(); i++) {
                  Object item = comboBox.getItemAt(i);
                  if (item != null) {
                    String text = item.toString();
                    if (text.toLowerCase().startsWith(code.toLowerCase())) {
                      comboBox.setSelectedIndex(index);
                    }
                  }
                  index++;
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

      table.addKeyListener(new KeyAdapter() {
        @Override
        public void keyPressed(KeyEvent e) {
          if (table.isEditing()) {
            return;
          }
          // Delete and Backspace clear the selected cells with an undo edit only when no cell is
          // being edited, so they still delete text inside an editor. Presses with Meta held are
          // left for other shortcuts.
          if (!e.isMetaDown() && (e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE)) {
            clearSelectedCellsWithUndo();
            e.consume();
          }
        }
      });

      // The status text shows the selected row's id only when a row filter is active and the
      // custom UI is in use. The quick actions popup is positioned after the selection has
      // settled.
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
            getFooter().setStatusText("Filter Applied | \ud83d\udd11 " + table.getRowId(selectedRow));
          }
        }
      });

      startUndoService();

      // A theme saved earlier is restored at startup. A file that fails to load is ignored and the
      // default look is kept.
      if (new File(themePath).exists()) {
        try {
          UITheme theme = UITheme.loadFromFile(themePath);
          setTheme(theme);
          chooseATheme.setText("Remove current Theme");
        } catch (Exception ex) {

        }
      }

      // The menu bar is installed last, once every menu has been filled. With the macOS screen
      // menu bar on, it is converted to a JMenuBar.
      if (HelperFunctions.isMac() && useMacMenuBar) {
        setJMenuBar(menuBar.toJMenuBar());
      } else {
        setMenu(menuBar);
      }
    } catch (Throwable t) {
      t.printStackTrace();
      BalfLafManager.showAlert(_frame, t.toString(), "Startup error");
    }
    // These run outside the try, so the window appears and autosave starts even after a startup
    // error.
    setVisible(true);
    if (BalfLafManager.getInstance().isUsingExperimentalFeatures()) {
      addCustomMacApplicationMenuItems();
    }
    startAutosaveService();
  }
}
