package solnotra.etraxion.reporting;

import solnotra.etraxion.FileWatcherThread;
import solnotra.etraxion.eTraxion;
import solnotra.etraxion.reporting.menu.MenuController;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfContextMenu;
import solnotra.ui.components.BalfLabel;
import solnotra.ui.components.BalfMenuBar;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.components.BalfScrollbarPane;
import solnotra.ui.components.BalfTabPane;
import solnotra.ui.dialogs.OutputViewer;
import solnotra.ui.windows.BalfWindow;
import solnotra.utilities.RecentFilesManager;
import solnotra.zpe.gui.ZPEMacroEditor;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Menu;
import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JWindow;
import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;
import javax.swing.undo.UndoManager;

/**
 * Main report builder window. Most fields hold Swing components and timers, so they should be read
 * and changed only on the event dispatch thread.
 */
public class ReportBuilderMain extends BalfWindow {

    /**
     * Static, so every window instance shares this one list.
     */
    private static final List<String> outputLines = new ArrayList<>();
    /**
     * An autosave waits for 3000 ms (3 s) without further changes.
     */
    private static final int AUTOSAVE_IDLE_DELAY_MS = 3000;
    /**
     * A failed or blocked autosave is tried again after 10000 ms (10 s).
     */
    private static final int AUTOSAVE_RETRY_DELAY_MS = 10000;
    // Card names used by tableStateLayout
    private static final String TABLE_STATE_DATA = "data";
    /**
     * These names must match the names the cards were added under. CardLayout.show silently
     * ignores a name it does not know.
     */
    private static final String TABLE_STATE_EMPTY = "empty";
    private static final String TABLE_STATE_NO_ENTRIES = "noEntries";
    /**
     * Sort settings are stored under keys that begin with this prefix.
     */
    private static final String TABLE_SORT_SETTING_PREFIX = "table.sort.";
    static OutputViewer outputViewer;

    private final UndoManager undoManager = new UndoManager();
    /**
     * Inside anonymous listeners "this" means the listener, so this field is used to reach the
     * window.
     */
    private final BalfWindow _frame = this;
    private final BalfPanel macroToolbar = new BalfPanel();
    private final CardLayout tableStateLayout = new CardLayout();
    /**
     * Built on tableStateLayout, so cards must be switched through that same layout instance.
     */
    private final JPanel tableStatePanel = new JPanel(tableStateLayout);
    private BalfLabel emptyTableMessage;
    private BalfButton emptyTableAction;
    private final ArrayList<eTraxionHelperFunctions.LogicalTable> logicalTables = new ArrayList<>();
    private final ArrayList<MacroDefinition> currentTableMacros = new ArrayList<>();
    /**
     * Runs macros one at a time, in the order they are submitted. Its worker thread is not a
     * daemon, so it keeps the JVM alive until the executor is shut down.
     */
    private final ExecutorService macroExecutor = Executors.newSingleThreadExecutor();
    /**
     * Atomic because it is read and set from both the UI thread and the macro worker thread.
     */
    private final AtomicBoolean macroRunning = new AtomicBoolean(false);
    private final Map<String, Map<String, Set<String>>> tableFilters = new HashMap<>();
    private final Map<String, Set<String>> markingFilters = new HashMap<>();
    private final ArrayList<RecordMarking> recordMarkings = new ArrayList<>();
    private final boolean suppressMacroEvents = false;
    BalfMenuBar.CheckBoxMenuItem showMapPreview;
    BalfMenuBar.MenuItem undoMenuItem;
    BalfMenuBar.MenuItem redoMenuItem;
    RecentFilesManager recentFilesManager;
    String currentFile = null;
    Color borderColor = new Color(30, 60, 80);
    MapViewSelector floatingOptionsWindow;
    ReportView linkedReporter = null;
    ImageIcon logoFull;
    ImageIcon logoMain;
    String template = "";
    BalfMenuBar.Menu fileMenu;
    BalfMenuBar.Menu recentFiles;
    Menu recentItems;
    Properties guiProperties;
    boolean propertiesChanged = false;
    BalfScrollbarPane scrollPane;
    BalfMenuBar.CheckBoxMenuItem useMacMenuBarMenuItem;
    boolean useMacMenuBar;
    HashMap<String, String> macros = new HashMap<String, String>();
    String themePath = eTraxion.INSTALL_PATH + "theme.blt";
    ReportBuilderMain _this;
    ZPEMacroEditor.Handle macroInterface;
    BalfMenuBar.Menu macrosMenu;
    boolean aboutAdded = false;
    boolean monitorForUndo = true;
    private boolean macroToolbarHasButtonMacros;
    /**
     * Starts empty, which matches none of the card names, so the first state change never counts
     * as already visible.
     */
    private String visibleTableState = "";
    private DashboardController dashboardController;
    private BalfMenuBar menuBar;
    private MenuController menuController;
    private DataTable table;
    private RecordMarkingColumn markingColumn;
    private DefaultTableModel tableModel;
    private PinnedTrailingRowSorter tableSorter;
    private boolean restoringTableSort;
    private String tableSearchText = "";
    private Map<String, Set<String>> recordMarkingAssignments = new HashMap<>();
    private BalfMenuBar.Menu addMarkingMenu;
    private BalfContextMenu.Menu contextAddMarkingMenu;
    private BalfContextMenu markingColumnMenu;
    private BalfMenuBar.CheckBoxMenuItem darkModeItem;
    private boolean tableQuickActionsEnabled;
    private JPopupMenu tableQuickActionsPopup;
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
    private FileWatcherThread fileWatcher;
    private long lastLocalSave;
    private boolean externalRefreshRunning;
    private boolean rebuildingRecentFiles;
    private String observedExternalState = "";
    private boolean externalRefreshPending;
    private Timer deferredExternalRefreshTimer;
    private Timer autosaveTimer;
    private Timer columnWidthAutosaveTimer;
    private boolean autosaveInProgress;
    private boolean autosaveDirtyObserved;
    private long autosaveObservedRevision = -1;
    private long autosaveLastChangeAt;
    private boolean databaseMetadataDirty;
    private Color projectAccentColour = RenameDialog.DEFAULT_COLOUR;
    private boolean autoSaveEnabled = true;
    private BalfMenuBar.CheckBoxMenuItem autoSaveItem;
    private BalfMenuBar.MenuItem collaborationStatusItem;
    private QueryConsolePanel queryConsole;
    private BalfTabPane tableTabs = new BalfTabPane(BalfTabPane.TabStyle.SIMPLE);
    private boolean changingTableTabs;
    private String password;
    private JWindow hoverReportPreviewWindow;
    private JEditorPane hoverReportPreviewPane;
}
