package solnotra.etraxion.reporting;

import solnotra.helpers.ColourUtils;
import solnotra.helpers.HelperFunctions;
import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.ui.BalfLafManager;
import solnotra.ui.UIUtils;
import solnotra.ui.components.BalfComboBox;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPEString;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.RowSorter;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class DataTable extends JTable {

    /**
     * Link labels per column id: each inner map goes from a source row uuid to the text shown for
     * it, and getDisplayValueForFiltering reads it so filtering matches what the user sees rather
     * than the stored uuid.
     */
    private final Map<String, Map<String, String>> linkDisplayValues = new HashMap<>();

    /**
     * When true, CellRenderer skips the percentage display, so cells show their stored numbers
     * instead of "75%" style text.
     */
    private boolean rawDataView;

    /**
     * Record markings assigned to rows, keyed by row id; each set holds marking ids that
     * getRecordMarkingsForViewRow resolves against recordMarkingDefinitions, keeping the
     * definitions' order.
     */
    private Map<String, Set<String>> recordMarkingIds = Collections.emptyMap();
    private List<RecordMarking> recordMarkingDefinitions = Collections.emptyList();

    /**
     * setColumnType picks the cell editor from this value, and getTypeAsString and
     * setTypeFromString convert it to and from the stored text form.
     */
    public enum ColumnType {
        TEXT, LIST, MAP, CALCULATED, COMMENT_BANK, LINK, TEXTAREA
    }

    /**
     * One cell edit in model coordinates with its value before and after, as returned inside
     * PasteResult so a caller can replay or undo it.
     */
    public static class CellChange {
        public final int row;
        public final int col;
        public final Object before;
        public final Object after;

        public CellChange(int row, int col, Object before, Object after) {
            this.row = row;
            this.col = col;
            this.before = before;
            this.after = after;
        }
    }

    /**
     * A pending paste write captured in model coordinates in the first pass of
     * pasteClipboardIntoTable, so it still names the same cell if the view order changes while
     * earlier cells are written.
     */
    private static class PasteTarget {
        final int row;
        final int column;
        final Object value;

        PasteTarget(int row, int column, Object value) {
            this.row = row;
            this.column = column;
            this.value = value;
        }
    }

    /**
     * Comparing the two row counts tells a caller how many rows the paste appended, alongside the
     * per-cell changes.
     */
    public static class PasteResult {
        public final List<CellChange> changes;
        public final int rowCountBeforePaste;
        public final int rowCountAfterPaste;

        PasteResult(List<CellChange> changes, int rowCountBeforePaste, int rowCountAfterPaste) {
            this.changes = changes;
            this.rowCountBeforePaste = rowCountBeforePaste;
            this.rowCountAfterPaste = rowCountAfterPaste;
        }
    }

    /**
     * Row indices passed to markRowUpdated, in first-marked order and without duplicates; the
     * model listener drops deleted rows from it and moves later ones up so each index keeps naming
     * the same row.
     */
    private final LinkedHashSet<Integer> updatedRows = new LinkedHashSet<>();
    /**
     * Ids of rows removed from the model while tracking was on; restoreDeletedRowId takes an id
     * back out when a deletion is undone.
     */
    private final LinkedHashSet<String> deletedRowIds = new LinkedHashSet<>();
    /**
     * Version counter per row id; a missing id reads as 0 through getOriginalRowVersion, and
     * setRowId resets it to 0.
     */
    private final HashMap<String, Integer> originalRowVersions = new HashMap<>();

    /**
     * Row ids indexed by model row; a null entry means the row has no id yet, and getRowId assigns
     * a random UUID on first request.
     */
    private final ArrayList<String> rowUuids = new ArrayList<>();

    /**
     * Snapshot of cell values per row id, each keyed by column id, taken by
     * captureOriginalCellValues and remapped to new column ids by applyRemoteColumns.
     */
    private final HashMap<String, HashMap<String, Object>> originalCellValues = new HashMap<>();

    /**
     * Review markers keyed by reviewKey(row id, column id); a later markReviewChange for the same
     * cell replaces the earlier one, and a direct edit through setValueAt removes it.
     */
    private final HashMap<String, ReviewChange> reviewChanges = new HashMap<>();
    /**
     * Comments chosen for comment-bank cells, keyed by commentBankKey so they follow the row id
     * and column id rather than screen positions.
     */
    private final HashMap<String, String> acceptedCommentBankComments = new HashMap<>();

    /**
     * Rows and columns that highlightRow and highlightColumn mark; CellRenderer paints all of them
     * with the single colour pair stored in userHighlightedColor and
     * userHighlightedBackgroundColor.
     */
    private final ArrayList<Integer> userHighlightedRows = new ArrayList<>();
    private final ArrayList<Integer> userHighlightedColumns = new ArrayList<>();
    /**
     * One cell, in view coordinates, that CellRenderer paints with a fixed highlight; -1 in either
     * field means none, and setHighlightedCoordinate does not repaint by itself.
     */
    int highlightedRow = -1;
    int highlightedColumn = -1;
    boolean rowHighlight = false;
    boolean columnHighlight = false;
    /**
     * Primary-key column names; setPrimaryKeyColumns keeps only names that exist unless told to
     * skip the check, and getPrimaryKeyColumns filters again against the current columns.
     */
    ArrayList<String> primaryKeyFields;
    /**
     * View row to view columns painted green by CellRenderer; highlightCell adds and
     * clearHighlightedCell removes one entry.
     */
    HashMap<Integer, ArrayList<Integer>> highlightedCells = new HashMap<>();
    /**
     * The TableColumn of each column removed through deleteColumn, kept so readdDeletedColumn can
     * restore its width.
     */
    HashMap<DataColumn, TableColumn> deletedColumnMap = new HashMap<>();
    // The values a deleted column had, by model row, for readdDeletedColumn.
    HashMap<DataColumn, Object[]> deletedColumnValues = new HashMap<>();
    /**
     * Hidden TableColumns and their metadata, both keyed by the column's position among all
     * columns with hidden ones counted, so showAllHiddenColumns can put each back at that
     * position.
     */
    Map<Integer, TableColumn> hiddenColumns = new HashMap<>();
    Map<Integer, DataColumn> hiddenColumnData = new HashMap<>();
    /**
     * Increased on each tracked row update, deletion and restore; a caller can compare two
     * readings to tell whether anything changed in between.
     */
    private long changeRevision;


    /**
     * While false, the model listener records no deleted row ids, markRowUpdated records nothing
     * and setValueAt skips validation; applyRemoteColumns switches it off during its rebuild.
     */
    private boolean trackingChanges = true;

    private Runnable columnAddedListener;
    private Runnable linkRenderersRefreshListener;
    private LinkNavigationListener linkNavigationListener;
    /**
     * Default logical table id; setLogicalTableId falls back to the same constant for null or
     * empty input.
     */
    private String logicalTableId = "00000000-0000-0000-0000-000000000001";
    private String databasePath;
    /**
     * Column metadata for visible columns and for columns marked removed; hideSelectedColumn moves
     * a column's entry out into hiddenColumnData. getColumnData filters to the visible entries,
     * which must stay in view order because many methods index it with a view column.
     */
    private ArrayList<DataColumn> columnData = new ArrayList<>();

    /**
     * Installs the listeners that keep rowUuids and updatedRows in step with the model, redraw the
     * header on column selection, track hover, follow links on double-click, bind Tab and Enter
     * navigation, follow dark mode, and store column order and widths in the metadata.
     */
    public DataTable(TableModel t) {
        super(t);
        this.setDoubleBuffered(true);


        // Set to true to print a stack trace for each model event, showing which call produced it.
        boolean debugger = false;

        this.getModel().addTableModelListener((TableModelEvent e) -> {
            if (debugger) {
                System.out.println("TableModelListener");
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                for (StackTraceElement stackTraceElement : stackTrace) {
                    System.out.println(stackTraceElement);
                }
            }


            // A HEADER_ROW event is a structure change such as setDataVector; the ids are cleared
            // here, so callers that rebuild the model copy rowUuids first and put them back with
            // setRowIds.
            if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
                rowUuids.clear();
            } else if (e.getType() == TableModelEvent.INSERT) {
                for (int row = e.getFirstRow(); row <= e.getLastRow(); row++) {
                    rowUuids.add(Math.min(row, rowUuids.size()), null);
                }
            } else if (e.getType() == TableModelEvent.DELETE) {
                int deletedCount = e.getLastRow() - e.getFirstRow() + 1;
                LinkedHashSet<Integer> shiftedUpdatedRows = new LinkedHashSet<>();
                for (int updatedRow : updatedRows) {
                    if (updatedRow < e.getFirstRow()) {
                        shiftedUpdatedRows.add(updatedRow);
                    } else if (updatedRow > e.getLastRow()) {
                        shiftedUpdatedRows.add(updatedRow - deletedCount);
                    }
                }
                updatedRows.clear();
                updatedRows.addAll(shiftedUpdatedRows);

                // Walks from the last deleted row to the first so each removal leaves the lower
                // indices still to be visited unchanged.
                for (int row = e.getLastRow(); row >= e.getFirstRow(); row--) {
                    if (row >= 0 && row < rowUuids.size()) {
                        String rowId = rowUuids.get(row);
                        // Only rows that had an id are reported as deleted; a row without one was
                        // never given an identity, so there is nothing to delete elsewhere.
                        if (trackingChanges && rowId != null && !rowId.isEmpty()) {
                            deletedRowIds.add(rowId);
                            changeRevision++;
                        }
                        rowUuids.remove(row);
                    }
                }
            }

        });

        // HeaderRenderer colours selected columns, so the header is repainted once the column
        // selection settles, not on every intermediate event.
        this.getColumnModel().getSelectionModel().addListSelectionListener((ListSelectionEvent e) -> {
            if (!e.getValueIsAdjusting()) {
                JTableHeader header = this.getTableHeader();
                if (header != null) {
                    header.repaint();
                }
                this.repaint();
            }
        });

        this.setColumnSelectionAllowed(false);
        this.setRowSelectionAllowed(false);


        // The header is drawn non-opaque by its renderer; updateHeaderViewportBackground sets its
        // colour, and the hierarchy listener reruns it later because the enclosing scroll pane is
        // only found once the table sits inside one.
        this.getTableHeader().setDefaultRenderer(new HeaderRenderer(this));
        this.getTableHeader().setOpaque(false);
        updateHeaderViewportBackground();
        this.addHierarchyListener(e -> SwingUtilities.invokeLater(this::updateHeaderViewportBackground));






        // Hover state feeds LinkCellRenderer, which shades the hovered cell and shows the lock
        // icon on synchronised link cells.
        this.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent event) {
                updateRolloverCell(rowAtPoint(event.getPoint()), columnAtPoint(event.getPoint()));
            }
        });

        this.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(MouseEvent event) {
                updateRolloverCell(-1, -1);
            }

            // A left double-click on a link cell asks linkNavigationListener to open the source
            // record, passing the source table id, the stored row uuid and the first display
            // column id ("" when none); empty cells, a missing source table or no listener do
            // nothing.
            @Override
            public void mouseClicked(MouseEvent event) {
                if (event.getClickCount() != 2 || !SwingUtilities.isLeftMouseButton(event)) {
                    return;
                }
                int row = rowAtPoint(event.getPoint());
                int column = columnAtPoint(event.getPoint());
                ArrayList<DataColumn> columns = getColumnData();
                if (row < 0 || column < 0 || column >= columns.size() || columns.get(column).getType() != ColumnType.LINK) {
                    return;
                }
                Object sourceRowId = getValueAt(row, column);
                LinkColumnConfig config = LinkColumnConfig.fromJson(columns.get(column).getData());
                if (sourceRowId == null || sourceRowId.toString().isEmpty() || config.sourceTableId == null || config.sourceTableId.isEmpty() || linkNavigationListener == null) {
                    return;
                }
                String sourceColumnId = config.displayColumnIds.isEmpty() ? "" : config.displayColumnIds.get(0);
                linkNavigationListener.navigate(config.sourceTableId, sourceRowId.toString(), sourceColumnId);
                event.consume();
            }
        });

        // Tab moves right and wraps to the first column of the next row; on the very last cell it
        // appends a blank model row and moves to its first column.
        this.getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "tabMoveOrAddRow");
        this.getActionMap().put("tabMoveOrAddRow", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int row = DataTable.this.getSelectedRow();
                int col = DataTable.this.getSelectedColumn();

                if (row < 0 || col < 0) {
                    return;
                }

                // Appending relies on the model being a DefaultTableModel; the new row is sized by
                // the view's column count.
                if (row == DataTable.this.getRowCount() - 1 && col == DataTable.this.getColumnCount() - 1) {

                    ((DefaultTableModel) DataTable.this.getModel()).addRow(new Object[DataTable.this.getColumnCount()]);


                    DataTable.this.changeSelection(DataTable.this.getRowCount() - 1, 0, false, false);
                } else {

                    if (col < DataTable.this.getColumnCount() - 1) {
                        DataTable.this.changeSelection(row, col + 1, false, false);
                    } else {
                        DataTable.this.changeSelection(row + 1, 0, false, false);
                    }
                }
            }
        });

        // Enter moves down and Shift+Enter moves up, both in the same column and wrapping between
        // the first and last rows.
        this.getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enterMoveDownWrap");
        this.getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK), "enterMoveUpWrap");

        this.getActionMap().put("enterMoveDownWrap", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int row = DataTable.this.getSelectedRow();
                int col = DataTable.this.getSelectedColumn();

                if (row < 0 || col < 0) {
                    return;
                }

                if (row == DataTable.this.getRowCount() - 1) {
                    DataTable.this.changeSelection(0, col, false, false);
                } else {
                    DataTable.this.changeSelection(row + 1, col, false, false);
                }
            }
        });

        this.getActionMap().put("enterMoveUpWrap", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int row = DataTable.this.getSelectedRow();
                int col = DataTable.this.getSelectedColumn();

                if (row < 0 || col < 0) {
                    return;
                }

                if (row == 0) {
                    DataTable.this.changeSelection(DataTable.this.getRowCount() - 1, col, false, false);
                } else {
                    DataTable.this.changeSelection(row - 1, col, false, false);
                }
            }
        });

        // The dark-mode listener swaps the table background and recolours the header, because the
        // header colour comes from getHeaderBackgroundColour, which depends on the mode.
        BalfLafManager.getInstance().addDarkModeListener((eb) -> {

            if (eb) {
                switchOnDarkMode();
            } else {
                switchOffDarkMode();
            }
            updateHeaderViewportBackground();
            this.getTableHeader().repaint();
        });

        // After a drag, each visible column's display order is set from its header name and
        // position, then columnData is reordered to match, keeping getColumnData aligned with view
        // indices.
        this.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
            @Override
            public void columnMoved(TableColumnModelEvent e) {

                // Moves that end where they started change nothing, so they are ignored.
                if (e.getFromIndex() != e.getToIndex()) {
                    TableColumnModel tcm = DataTable.this.getColumnModel();
                    for (int i = 0; i < tcm.getColumnCount(); i++) {
                        TableColumn column = tcm.getColumn(i);
                        setColumnPositions(column.getHeaderValue().toString(), i);
                    }
                    updateColumnDataBasedOnVisualOrder();
                }
            }

            // Resizing writes each view column's width into the metadata at the same index;
            // setDisplayWidth only marks a column changed when the width really differs.
            @Override public void columnMarginChanged(ChangeEvent e) {
                TableColumnModel tcm = DataTable.this.getColumnModel();
                // The visible column data is in view order, like the column model.
                ArrayList<DataColumn> visibleColumns = DataTable.this.getColumnData();
                for (int viewColumn = 0; viewColumn < tcm.getColumnCount(); viewColumn++) {
                    if (viewColumn < visibleColumns.size()) {
                        visibleColumns.get(viewColumn).setDisplayWidth(tcm.getColumn(viewColumn).getWidth());
                    }
                }
            }
            @Override public void columnSelectionChanged(ListSelectionEvent e) {}
            @Override public void columnAdded(TableColumnModelEvent e) {}
            @Override public void columnRemoved(TableColumnModelEvent e) {}
        });
    }

    /**
     * Moves one element; toIndex may equal the size to append, and a forward move is shifted down
     * by one because the removal already moved the later items. Example: [a,b,c,d] moving 0 to 3
     * gives [b,c,a,d]; out-of-range or equal indices leave the list untouched.
     */
    public static <T> void moveItem(List<T> list, int fromIndex, int toIndex) {
        if (fromIndex == toIndex || fromIndex < 0 || fromIndex >= list.size() || toIndex < 0 || toIndex > list.size()) {
            return;
        }
        T item = list.remove(fromIndex);
        if (fromIndex < toIndex) {
            toIndex--;
        }
        list.add(toIndex, item);
    }

    /**
     * Null or blank text gives null; text wrapped in braces is decoded as a map whose band and
     * comment keys become a CommentBankValue, with missing keys read as ""; any failure to decode
     * or cast returns the original text, untrimmed.
     */
    public static Object parseCommentBankCell(String value) {
        if (value == null || value.trim().isEmpty()) return null;
        String trimmed = value.trim();



        if (trimmed.startsWith("{") && trimmed.endsWith("}")) {
            try {
                ZenithJSONParser parser = new ZenithJSONParser();
                ZPEMap map = (ZPEMap) parser.jsonDecode(trimmed, false);
                ZPEType band = map.get(new ZPEString("band"));
                ZPEType comment = map.get(new ZPEString("comment"));
                return new CommentBankValue(band == null ? "" : band.toString(), comment == null ? "" : comment.toString());
            } catch (Exception ignored) {
            }
        }

        return value;
    }

    /**
     * Identifies the cell's kind by the editor setColumnType installed, which is how CellRenderer
     * knows to draw the list arrow.
     */
    private static boolean isListComboBoxColumn(JTable table, int column) {
        TableColumn tableColumn = table.getColumnModel().getColumn(column);
        TableCellEditor editor = tableColumn.getCellEditor();
        if (editor instanceof DefaultCellEditor) {
            Component editorComponent = ((DefaultCellEditor) editor).getComponent();
            return editorComponent instanceof ListComboBox;
        }
        return false;
    }

    /**
     * Same test as isListComboBoxColumn, for the map editor.
     */
    private static boolean isMapComboBoxColumn(JTable table, int column) {
        TableColumn tableColumn = table.getColumnModel().getColumn(column);
        TableCellEditor editor = tableColumn.getCellEditor();
        if (editor instanceof DefaultCellEditor) {
            Component editorComponent = ((DefaultCellEditor) editor).getComponent();
            return editorComponent instanceof MapComboBox;
        }
        return false;
    }

    /**
     * Same test as isListComboBoxColumn, for the comment-bank editor.
     */
    private static boolean isBankComboBoxColumn(JTable table, int column) {
        TableColumn tableColumn = table.getColumnModel().getColumn(column);
        TableCellEditor editor = tableColumn.getCellEditor();
        if (editor instanceof DefaultCellEditor) {
            Component editorComponent = ((DefaultCellEditor) editor).getComponent();
            return editorComponent instanceof BankComboBox;
        }
        return false;
    }

    /**
     * Rule grammar. The lower-cased expression splits on "and", and each part splits on "or", but
     * not inside a word, so "= Brandon" stays whole. Every "and" part needs at least one true "or"
     * part. Two-character operators are tested before ">", "<" and "=", otherwise ">=" would read
     * as ">". A part with no operator means equality. Example: "> 10 or = 5 and < 20" is true for
     * 5 and 12, false for 25.
     */
    private static boolean evaluateCondition(Object value, String expression) {

        // The value is converted once and used by every numeric comparison below, so a text value
        // is compared as whatever HelperFunctions.stringToDouble gives for it; value must not be
        // null.
        double numericValue = HelperFunctions.stringToDouble(value.toString());

        // The lookarounds only reject a letter a to z on either side, which is enough because the
        // expression was lower-cased; spaces, digits and symbols count as boundaries.
        String[] andChunks = expression.toLowerCase().split("(?<![a-z])and(?![a-z])");

        for (String and : andChunks) {

            and = and.trim();

            boolean orResult = false;

            String[] orChunks = and.split("(?<![a-z])or(?![a-z])");

            for (String or : orChunks) {

                or = or.trim();

                // Each operand is the text after the operator, trimmed; the result ORs into
                // orResult, so one true part makes the whole "and" part true.
                if (or.startsWith(">=")) {
                    double operand = HelperFunctions.stringToDouble(or.substring(2).trim());
                    orResult = orResult || numericValue >= operand;
                } else if (or.startsWith("<=")) {
                    double operand = HelperFunctions.stringToDouble(or.substring(2).trim());
                    orResult = orResult || numericValue <= operand;
                } else if (or.startsWith("!=")) {
                    double operand = HelperFunctions.stringToDouble(or.substring(2).trim());
                    orResult = orResult || numericValue != operand;
                } else if (or.startsWith(">")) {
                    double operand = HelperFunctions.stringToDouble(or.substring(1).trim());
                    orResult = orResult || numericValue > operand;
                } else if (or.startsWith("<")) {
                    double operand = HelperFunctions.stringToDouble(or.substring(1).trim());
                    orResult = orResult || numericValue < operand;
                } else if (or.startsWith("=")) {


                    // A String value compares as text ignoring case, so "= pass" matches "Pass";
                    // CellRenderer passes numeric-looking cells as a Double, so those compare
                    // numerically here.
                    double operand = HelperFunctions.stringToDouble(or.substring(1).trim());

                    if (value instanceof String) {
                        orResult = orResult || ((String) value).equalsIgnoreCase(or.substring(1).trim());
                    } else {
                        orResult = orResult || numericValue == operand;
                    }


                } else {
                    double operand = HelperFunctions.stringToDouble(or);
                    orResult = orResult || numericValue == operand;
                }
            }
            if (!orResult) {
                return false;
            }
        }

        return true;
    }

    /**
     * Treats null and "" as the same, and values whose text matches as the same, so an Integer 5
     * equals "5"; setValueAt uses this to skip writes that would change nothing.
     */
    private static boolean cellValuesAreEquivalent(Object oldValue, Object newValue) {
        if (Objects.equals(oldValue, newValue)) {
            return true;
        }

        String oldText = oldValue == null ? "" : oldValue.toString();
        String newText = newValue == null ? "" : newValue.toString();

        return oldText.equals(newText);
    }

    /**
     * The first item is "(None)" with an empty uuid; the other items follow the map's own
     * iteration order.
     */
    static BalfComboBox<LinkChoice> createLinkChoiceComboBox(Map<String, String> labels) {
        BalfComboBox<LinkChoice> comboBox = new BalfComboBox<>();
        comboBox.addItem(new LinkChoice("", "(None)"));
        for (Map.Entry<String, String> entry : labels.entrySet()) {
            comboBox.addItem(new LinkChoice(entry.getKey(), entry.getValue()));
        }
        return comboBox;
    }

    /**
     * Selects the item whose uuid matches the value, treating null as ""; with no match the
     * "(None)" item at index 0 is selected.
     */
    static void selectLinkChoice(BalfComboBox<LinkChoice> comboBox, Object value) {
        String selectedUuid = value == null ? "" : value.toString();
        for (int index = 0; index < comboBox.getItemCount(); index++) {
            if (Objects.equals(selectedUuid, comboBox.getItemAt(index).rowUuid)) {
                comboBox.setSelectedIndex(index);
                return;
            }
        }
        comboBox.setSelectedIndex(0);
    }

    /**
     * Draws a blurred, faded copy of a renderer for row focus mode. The icon labels and plain
     * JLabels, CellRenderer included, are redrawn through a fresh JLabel plus their own icon,
     * because painting the component itself would call its paintComponent, which would come back
     * here.
     */
    private static void paintBlurredRenderer(JComponent component, Graphics g) {
        int width = component.getWidth();
        int height = component.getHeight();

        // A zero-sized component cannot back an image, so nothing is drawn.
        if (width <= 0 || height <= 0) {
            return;
        }

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D imageGraphics = image.createGraphics();


        imageGraphics.setColor(component.getBackground());
        imageGraphics.fillRect(0, 0, width, height);

        if (component instanceof BankCellLabel) {

            BankCellLabel label = (BankCellLabel) component;
            JLabel plainLabel = new JLabel(label.getText());
            copyLabelStyle(label, plainLabel);
            plainLabel.setSize(width, height);
            plainLabel.paint(imageGraphics);
            label.paintBankIcon(imageGraphics);

        } else if (component instanceof DropdownCellLabel) {

            DropdownCellLabel label = (DropdownCellLabel) component;
            JLabel plainLabel = new JLabel(label.getText());
            copyLabelStyle(label, plainLabel);
            plainLabel.setSize(width, height);
            plainLabel.paint(imageGraphics);
            label.paintDropdownIcon(imageGraphics);

        } else if (component instanceof MapCellLabel) {

            MapCellLabel label = (MapCellLabel) component;
            JLabel plainLabel = new JLabel(label.getText());
            copyLabelStyle(label, plainLabel);
            plainLabel.setSize(width, height);
            plainLabel.paint(imageGraphics);
            label.paintMapIcon(imageGraphics);

        } else if (component instanceof JLabel) {

            JLabel label = (JLabel) component;
            JLabel plainLabel = new JLabel(label.getText());
            copyLabelStyle(label, plainLabel);
            plainLabel.setSize(width, height);
            plainLabel.paint(imageGraphics);

        } else {

            component.paint(imageGraphics);
        }

        imageGraphics.dispose();

        // A 5 by 5 box kernel whose 25 weights of 1/25 sum to 1, so each pass replaces a pixel by
        // the average of its neighbourhood without changing overall brightness.
        float twentyFifth = 1.0f / 25.0f;

        float[] blurKernel = {
                twentyFifth, twentyFifth, twentyFifth, twentyFifth, twentyFifth,
                twentyFifth, twentyFifth, twentyFifth, twentyFifth, twentyFifth,
                twentyFifth, twentyFifth, twentyFifth, twentyFifth, twentyFifth,
                twentyFifth, twentyFifth, twentyFifth, twentyFifth, twentyFifth,
                twentyFifth, twentyFifth, twentyFifth, twentyFifth, twentyFifth
        };

        ConvolveOp blur = new ConvolveOp(new Kernel(5, 5, blurKernel), ConvolveOp.EDGE_NO_OP, null);
        // EDGE_NO_OP leaves a 2-pixel rim unfiltered and each pass spreads colour by 2 pixels; the
        // 16-pixel margin filled with the background keeps both effects outside the cropped area,
        // since four passes reach only 8 pixels.
        int padding = 16;

        BufferedImage paddedImage = new BufferedImage(width + padding * 2, height + padding * 2, BufferedImage.TYPE_INT_ARGB);
        Graphics2D paddedGraphics = paddedImage.createGraphics();
        paddedGraphics.setColor(component.getBackground());
        paddedGraphics.fillRect(0, 0, paddedImage.getWidth(), paddedImage.getHeight());
        paddedGraphics.drawImage(image, padding, padding, null);
        paddedGraphics.dispose();

        BufferedImage blurredImage = paddedImage;

        for (int i = 0; i < 4; i++) {
            blurredImage = blur.filter(blurredImage, null);
        }

        BufferedImage croppedBlurredImage = blurredImage.getSubimage(padding, padding, width, height);
        Graphics2D g2 = (Graphics2D) g.create();

        g2.drawImage(croppedBlurredImage, 0, 0, null);
        // A background-coloured layer at alpha 140 of 255 washes the blurred content out further
        // so the unselected rows recede.
        g2.setColor(new Color(
                component.getBackground().getRed(),
                component.getBackground().getGreen(),
                component.getBackground().getBlue(),
                140
        ));
        g2.fillRect(0, 0, width, height);
        g2.dispose();
    }

    private static void copyLabelStyle(JLabel source, JLabel target) {
        target.setOpaque(true);
        target.setBackground(source.getBackground());
        target.setForeground(source.getForeground());
        target.setFont(source.getFont());
        target.setHorizontalAlignment(source.getHorizontalAlignment());
        target.setVerticalAlignment(source.getVerticalAlignment());
        target.setBorder(source.getBorder());
        target.setIcon(source.getIcon());
        target.setIconTextGap(source.getIconTextGap());
    }

    /**
     * Gives a custom label the colours CellRenderer already worked out on the source component,
     * forcing left alignment and the computed border.
     */
    private static void applyRendererStyle(JLabel label, Component source, Border border, int fontStyle) {
        label.setOpaque(true);
        label.setBackground(source.getBackground());
        label.setForeground(source.getForeground());
        label.setFont(source.getFont().deriveFont(fontStyle));
        label.setHorizontalAlignment(SwingConstants.LEFT);
        label.setBorder(border);
    }


    /**
     * Rebuilds columnData in view order: each header takes the first visible, non-removed entry
     * with the same name, gets its view index as display order, and hidden or removed entries
     * follow in their previous order. A visible entry whose name matches no header is not carried
     * over.
     */
    private void updateColumnDataBasedOnVisualOrder() {
        List<DataColumn> newOrder = new ArrayList<>();
        List<DataColumn> remaining = new ArrayList<>(columnData);

        for (int viewCol = 0; viewCol < getColumnModel().getColumnCount(); viewCol++) {
            TableColumn tableColumn = getColumnModel().getColumn(viewCol);
            String visibleName = tableColumn.getHeaderValue().toString();

            Iterator<DataColumn> it = remaining.iterator();
            while (it.hasNext()) {
                DataColumn col = it.next();
                if (!col.isHidden() && !col.isRemoved() && visibleName.equals(col.getName())) {
                    col.setDisplayOrder(viewCol);
                    newOrder.add(col);
                    it.remove();
                    break;
                }
            }
        }

        for (DataColumn col : remaining) {
            if (col.isHidden() || col.isRemoved()) {
                newOrder.add(col);
            }

        }
        columnData.clear();
        columnData.addAll(newOrder);
    }

    /**
     * Sets the display order of the first visible, non-removed column with this name; later
     * columns sharing the name keep theirs.
     */
    private void setColumnPositions(String n, int pos) {
        for (DataColumn col : columnData) {
            if (!col.isHidden() && !col.isRemoved() && col.getName().equals(n)) {
                col.setDisplayOrder(pos);
                return;
            }
        }
    }

    /**
     * Returns a new list, empty when no keys were set, holding only the key names that still match
     * a column.
     */
    public ArrayList<String> getPrimaryKeyColumns() {
        ArrayList<String> pks = new ArrayList<>();
        if (primaryKeyFields == null) {
            return pks;
        }
        for (String k : primaryKeyFields) {
            if (this.findColumn(k) > -1) {
                pks.add(k);
            }
        }
        return pks;
    }

    /**
     * With ignoreCheck the given list itself is stored; otherwise a new list keeps only names
     * found among the current view columns.
     */
    public void setPrimaryKeyColumns(ArrayList<String> pk, boolean ignoreCheck) {

        if (ignoreCheck) {
            primaryKeyFields = pk;
        } else {
            ArrayList<String> pks = new ArrayList<>();

            for (String k : pk) {
                if (this.findColumn(k) > -1) {
                    pks.add(k);
                }
            }

            primaryKeyFields = pks;
        }
    }

    /**
     * Returns the view index of the first view column with exactly this name, or -1 when none
     * matches.
     */
    public int findColumn(String column) {
        for (int i = 0; i < this.getColumnCount(); i++) {
            if (this.getColumnName(i).equals(column)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Pads the id list with nulls up to the row, then assigns a random UUID to a row that has none
     * or an empty one, so every caller gets a stable id for that index.
     */
    public String getRowId(int row) {
        while (rowUuids.size() <= row) {
            rowUuids.add(null);
        }
        String id = rowUuids.get(row);
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
            rowUuids.set(row, id);
        }
        return id;
    }

    /**
     * Replaces every id; used after setDataVector has cleared them.
     */
    public void setRowIds(List<String> ids) {
        rowUuids.clear();
        rowUuids.addAll(ids);
    }

    /**
     * Unlike getRowId, never creates an id; null means the row has none or the index is out of
     * range.
     */
    public String getExistingRowId(int row) {
        return row >= 0 && row < rowUuids.size() ? rowUuids.get(row) : null;
    }

    /**
     * Only rows that already have an id are stored, each as column id to value for the visible
     * columns, replacing any earlier snapshot.
     */
    public void captureOriginalCellValues() {
        originalCellValues.clear();
        for (int row = 0; row < getRowCount(); row++) {
            String rowId = getExistingRowId(row);
            if (rowId != null) {
                HashMap<String, Object> values = new HashMap<>();
                for (int column = 0; column < getColumnCount(); column++) {
                    values.put(getColumnData().get(column).getId(), getValueAt(row, column));
                }
                originalCellValues.put(rowId, values);
            }
        }
    }

    /**
     * Null when either the row or the column is absent from the snapshot.
     */
    public Object getOriginalCellValue(String rowId, String columnId) {
        Map<String, Object> row = originalCellValues.get(rowId);
        return row == null ? null : row.get(columnId);
    }

    public boolean hasOriginalRow(String rowId) {
        return originalCellValues.containsKey(rowId);
    }

    /**
     * Creates the row's map on first use, so rows added after the snapshot can be recorded too.
     */
    public void setOriginalCellValue(String rowId, String columnId, Object value) {
        originalCellValues.computeIfAbsent(rowId, ignored -> new HashMap<>()).put(columnId, value);
    }

    /**
     * Drops both the snapshot and the version of a row.
     */
    public void removeOriginalRow(String rowId) {
        originalCellValues.remove(rowId);
        originalRowVersions.remove(rowId);
    }

    public boolean valuesAreEquivalent(Object first, Object second) {
        return cellValuesAreEquivalent(first, second);
    }

    /**
     * Calls JTable's setValueAt directly, so a value from elsewhere skips this class's validation,
     * change marking, review clearing, trailing-row upkeep and recalculation.
     */
    public void applyRemoteValue(Object value, int row, int column) {
        super.setValueAt(value, row, column);
    }

    public void setReviewMode(boolean reviewMode) {
        this.reviewMode = reviewMode;
        repaint();
    }

    public boolean isReviewMode() {
        return reviewMode;
    }

    /**
     * Null ids are ignored; the marker repaints at once so review mode shows it.
     */
    public void markReviewChange(String rowId, String columnId, String user, long changedAt, Object previousValue, Object newValue) {
        if (rowId == null || columnId == null) {
            return;
        }
        reviewChanges.put(reviewKey(rowId, columnId), new ReviewChange(user, changedAt, previousValue, newValue));
        repaint();
    }

    /**
     * The view row is converted to a model row to find its id, and the column indexes the visible
     * column data; a row without an id or an out-of-range column has no marker.
     */
    public ReviewChange getReviewChange(int row, int column) {
        String rowId = row < 0 ? null : getExistingRowId(convertRowIndexToModel(row));
        ArrayList<DataColumn> columns = getColumnData();
        if (rowId == null || column < 0 || column >= columns.size()) {
            return null;
        }
        return reviewChanges.get(reviewKey(rowId, columns.get(column).getId()));
    }

    /**
     * The NUL separator keeps different pairs apart, so row "a" with column "bc" and row "ab" with
     * column "c" give different keys.
     */
    private String reviewKey(String rowId, String columnId) {
        return rowId + "\0" + columnId;
    }

    /**
     * In review mode a changed cell's tooltip shows who changed it, when, and the old and new
     * values; String.valueOf shows a null value as "null". Other cells fall back to the normal
     * tooltip.
     */
    @Override
    public String getToolTipText(MouseEvent event) {
        int viewRow = rowAtPoint(event.getPoint());
        int viewColumn = columnAtPoint(event.getPoint());
        if (reviewMode) {
            ReviewChange change = getReviewChange(viewRow, viewColumn);
            if (change != null) {
                String when = new SimpleDateFormat("dd MMM yyyy HH:mm").format(new Date(change.changedAt));
                return "<html><b>Changed by " + escapeHtml(change.user) + "</b><br>" + when + "<br><small>"
                        + escapeHtml(String.valueOf(change.previousValue)) + " → " + escapeHtml(String.valueOf(change.newValue))
                        + "</small></html>";
            }
        }
        return super.getToolTipText(event);
    }

    /**
     * "&" is replaced first so the entities added by the later replacements are not escaped a
     * second time.
     */
    private static String escapeHtml(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void switchOnDarkMode() {

        this.setBackground(Color.decode("#282D37"));
    }

    private void switchOffDarkMode() {

        this.setBackground(Color.decode("#FFFFFF"));
    }

    /**
     * Repaints only the cell that lost the hover and the one that gained it, and does nothing when
     * the pointer stays in the same cell.
     */
    private void updateRolloverCell(int row, int column) {
        if (rolloverRow == row && rolloverColumn == column) {
            return;
        }
        int oldRow = rolloverRow;
        int oldColumn = rolloverColumn;
        rolloverRow = row;
        rolloverColumn = column;
        repaintCell(oldRow, oldColumn);
        repaintCell(rolloverRow, rolloverColumn);
    }

    /**
     * Out-of-range coordinates, including the -1 used for no hover, are ignored.
     */
    private void repaintCell(int row, int column) {
        if (row < 0 || column < 0 || row >= getRowCount() || column >= getColumnCount()) {
            return;
        }
        repaint(getCellRect(row, column, true));
    }

    public void setHighlightedCoordinate(int row, int column) {
        highlightedRow = row;
        highlightedColumn = column;
    }

    /**
     * Creates the row's column list on first use and repaints so CellRenderer shows the green
     * cell.
     */
    public void highlightCell(int row, int column) {
        if (!highlightedCells.containsKey(row)) {
            highlightedCells.put(row, new ArrayList<>());
        }

        highlightedCells.get(row).add(column);
        repaint();
    }

    /**
     * Removes the column as a value, not as an index, because it is boxed first.
     */
    public void clearHighlightedCell(int row, int column) {
        if (highlightedCells.containsKey(row)) {
            highlightedCells.get(row).remove(Integer.valueOf(column));
        }
        repaint();
    }

    /**
     * Returns a new list on each call, but the DataColumn objects in it are shared, so changes to
     * them are seen everywhere.
     */
    public ArrayList<DataColumn> getColumnData() {

        ArrayList<DataColumn> c = new ArrayList<>();

        for (DataColumn current : columnData) {
            if (!current.isHidden() && !current.isRemoved()) {
                c.add(current);
            }
        }

        return c;
    }

    /**
     * Returns the live list, hidden-by-flag and removed entries included; changes to it change the
     * table's metadata directly.
     */
    public ArrayList<DataColumn> getFullColumnData() {

        return columnData;
    }

    public boolean hasLinkColumns() {
        for (DataColumn column : getColumnData()) {
            if (column.getType() == ColumnType.LINK) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parses each link column's configuration on every call.
     */
    public boolean hasSynchronisedLinkColumns() {
        for (DataColumn column : getColumnData()) {
            if (column.getType() == ColumnType.LINK && LinkColumnConfig.fromJson(column.getData()).isSynchronised()) {
                return true;
            }
        }
        return false;
    }

    /**
     * After this, a removed column can no longer be brought back by readdDeletedColumn, since its
     * stored TableColumn and values are gone.
     */
    public void purgeRemovedColumns() {
        columnData.removeIf(DataColumn::isRemoved);
        deletedColumnMap.keySet().removeIf(DataColumn::isRemoved);
        deletedColumnValues.keySet().removeIf(DataColumn::isRemoved);
    }

    public String getLogicalTableId() {
        return logicalTableId;
    }



    /**
     * The definitions are copied and the assignments map is kept as given; the property change
     * fires with false to true so listeners are notified on every call.
     */
    public void setRecordMarkings(List<RecordMarking> definitions, Map<String, Set<String>> assignments) {
        recordMarkingDefinitions = definitions == null ? Collections.emptyList() : new ArrayList<>(definitions);
        recordMarkingIds = assignments == null ? Collections.emptyMap() : assignments;
        firePropertyChange("recordMarkings", false, true);
        repaint();
    }

    boolean hasRecordMarkingDefinitions() {
        return !recordMarkingDefinitions.isEmpty();
    }

    /**
     * The view row is converted to a model row to find its id; rows without an id or assignments
     * give an empty list.
     */
    List<RecordMarking> getRecordMarkingsForViewRow(int viewRow) {
        if (viewRow < 0 || viewRow >= getRowCount()) {
            return Collections.emptyList();
        }
        String rowId = getExistingRowId(convertRowIndexToModel(viewRow));
        Set<String> ids = rowId == null ? null : recordMarkingIds.get(rowId);
        if (ids == null || ids.isEmpty()) {
            return Collections.emptyList();
        }
        ArrayList<RecordMarking> result = new ArrayList<>();
        for (RecordMarking marking : recordMarkingDefinitions) {
            if (ids.contains(marking.id)) {
                result.add(marking);
            }
        }
        return result;
    }

    public void setLogicalTableId(String logicalTableId) {
        this.logicalTableId = logicalTableId == null || logicalTableId.isEmpty()
                ? "00000000-0000-0000-0000-000000000001"
                : logicalTableId;
    }

    public String getDatabasePath() {
        return databasePath;
    }

    public void setDatabasePath(String databasePath) {
        this.databasePath = databasePath;
    }

    public int getUpdatedRowCount() {
        return updatedRows.size();
    }

    public ArrayList<Integer> returnUpdatedRows() {
        return new ArrayList<>(updatedRows);
    }

    public void clearUpdatedRows() {
        updatedRows.clear();
    }

    public ArrayList<String> getDeletedRowIds() {
        return new ArrayList<>(deletedRowIds);
    }

    public void clearDeletedRowIds() {
        deletedRowIds.clear();
    }

    /**
     * Puts an id back on a row when a deletion is undone, padding the list as needed, and takes it
     * off the deleted list so it is not reported as deleted.
     */
    public void restoreDeletedRowId(int row, String rowId) {
        if (rowId == null || rowId.isEmpty()) {
            return;
        }
        while (rowUuids.size() <= row) {
            rowUuids.add(null);
        }
        rowUuids.set(row, rowId);
        deletedRowIds.remove(rowId);
        changeRevision++;
    }

    /**
     * Negative rows are ignored; a row already marked keeps its place but still raises the
     * revision.
     */
    public void markRowUpdated(int row) {
        if (trackingChanges && row >= 0) {
            updatedRows.add(row);
            changeRevision++;
        }
    }

    public long getChangeRevision() {
        return changeRevision;
    }

    public void setOriginalRowVersion(String rowUuid, int version) {
        originalRowVersions.put(rowUuid, version);
    }

    /**
     * Example: after setRowId the version is 0, and two calls to updateOriginalRowVersion make it
     * 2.
     */
    public int getOriginalRowVersion(String rowUuid) {
        Integer version = originalRowVersions.get(rowUuid);
        return version == null ? 0 : version;
    }

    public void updateOriginalRowVersion(String rowUuid) {
        originalRowVersions.put(rowUuid, getOriginalRowVersion(rowUuid) + 1);
    }

    public void clearOriginalRowVersions() {
        originalRowVersions.clear();
    }

    public boolean isTrackingChanges() {
        return trackingChanges;
    }

    public void setTrackingChanges(boolean trackingChanges) {
        this.trackingChanges = trackingChanges;
    }

    /**
     * Pads the list as needed, sets the id and starts its version at 0.
     */
    public void setRowId(int row, String rowUuid) {
        while (rowUuids.size() <= row) {
            rowUuids.add(null);
        }
        rowUuids.set(row, rowUuid);
        setOriginalRowVersion(rowUuid, 0);
    }

    /**
     * Keyed by the model row's id and the view column's id, so a comment stays with its row and
     * its column when rows are sorted, filtered or removed and when columns are moved, added or
     * deleted.
     */
    private String commentBankKey(int row, int column) {
        return getExistingRowId(row) + ":" + getColumnData().get(column).getId();
    }

    /**
     * The row here is a model row and the column a view column, as commentBankKey expects.
     */
    public void setAcceptedCommentBankComment(int row, int column, String comment) {
        // A row given a comment is an entry, so it gets its id now.
        if (comment != null && !comment.isEmpty()) {
            getRowId(row);
        }
        acceptedCommentBankComments.put(commentBankKey(row, column), comment);
    }

    public String getAcceptedCommentBankComment(int row, int column) {
        return acceptedCommentBankComments.get(commentBankKey(row, column));
    }

    public void clearAcceptedCommentBankComments() {
        acceptedCommentBankComments.clear();
    }

    /**
     * Runs regenerateCommentBankCommentsForColumn over every view column and returns the total
     * number of comments replaced.
     */
    public int regenerateCommentBankComments() {
        int regenerated = 0;
        for (int column = 0; column < getColumnCount(); column++) {
            regenerated += regenerateCommentBankCommentsForColumn(column);
        }
        return regenerated;
    }

    /**
     * The row is a view row; blank rows return 0. Each comment-bank cell with a band gets a new
     * random comment from that band, and the row is marked updated once per replaced comment.
     */
    public int regenerateCommentBankCommentsForRow(int row) {
        if (row < 0 || row >= getRowCount() || rowIsBlank(convertRowIndexToModel(row))) {
            return 0;
        }
        int regenerated = 0;
        for (int column = 0; column < getColumnCount(); column++) {
            DataColumn dataColumn = getColumnData().get(column);
            if (dataColumn.getType() != ColumnType.COMMENT_BANK) {
                continue;
            }
            Object cellValue = getValueAt(row, column);
            String band = extractCommentBankBand(cellValue);
            if (band == null || band.trim().isEmpty()) {
                continue;
            }
            String comment = pickRandomComment(dataColumn, band.trim());
            if (comment == null || comment.isEmpty()) {
                continue;
            }
            setAcceptedCommentBankComment(convertRowIndexToModel(row), column, comment);
            markRowUpdated(row);

            regenerated++;
        }
        return regenerated;
    }

    /**
     * The header colour depends only on dark mode; HeaderRenderer uses it for unselected columns.
     */
    private Color getHeaderBackgroundColour() {
        if (BalfLafManager.getInstance().isDarkModeEnabled()) {
            return new Color(40, 40, 40);
        }
        return new Color(40, 75, 99);
    }

    /**
     * Sets the header's colour and reinstalls it as the scroll pane's column header, making that
     * viewport non-opaque so the header colour is not covered.
     */
    private void updateHeaderViewportBackground() {
        JTableHeader header = getTableHeader();
        Color headerColour = getHeaderBackgroundColour();
        if (header != null) {
            header.setBackground(headerColour);
        }
        JScrollPane scrollPane = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, this);
        if (scrollPane != null) {
            scrollPane.setColumnHeaderView(header);
            JViewport columnHeader = scrollPane.getColumnHeader();
            columnHeader.setOpaque(false);
            columnHeader.repaint();
        }
    }








    /**
     * Pastes tab-separated text from the system clipboard starting at the selected cell, or the
     * top-left cell when nothing is selected, appending rows as needed and returning each changed
     * cell in model coordinates.
     */
    public PasteResult pasteClipboardIntoTable() {
        List<CellChange> changes = new ArrayList<>();
        int rowCountBeforePaste = getModel().getRowCount();

        int startRow = getSelectedRow();
        int startCol = getSelectedColumn();

        if (startRow < 0) startRow = 0;
        if (startCol < 0) startCol = 0;

        try {
            String clipboardData = (String) Toolkit.getDefaultToolkit()
                    .getSystemClipboard().getData(DataFlavor.stringFlavor);

            // Splits on any line break, keeping empty pieces, then drops one trailing empty piece
            // left by a final newline. Example: "a\tb\n" gives the single row "a\tb".
            String[] rows = clipboardData.split("\\R", -1);
            if (rows.length > 0 && rows[rows.length - 1].isEmpty()) {
                rows = Arrays.copyOf(rows, rows.length - 1);
            }

            TableModel model = getModel();

            // Columns beyond the table's right edge only raise a warning; the bounds check in the
            // first pass drops them.
            int availableColumns = getColumnCount() - startCol;
            int maxPasteColumns = 0;
            for (String row : rows) {
                maxPasteColumns = Math.max(maxPasteColumns, row.split("\t", -1).length);
            }
            if (maxPasteColumns > availableColumns) {
                BalfLafManager.showAlert(eTraxionHelperFunctions.findOwningFrame(this),
                        "The data you are pasting has " + maxPasteColumns + " columns, but only "
                                + availableColumns + " columns are available from the selected cell onwards.\n\n"
                                + "Extra columns will not be pasted.",
                        "Paste Warning");
            }

            // Appended rows are filled with "" so they fit the whole paste. Example: 10 rows,
            // start row 8 and 4 pasted lines append 2 rows.
            if (model instanceof DefaultTableModel) {
                DefaultTableModel dtm = (DefaultTableModel) model;
                int rowsToAppend = Math.max(0, (startRow + rows.length) - getRowCount());
                for (int row = 0; row < rowsToAppend; row++) {
                    Object[] emptyRow = new Object[dtm.getColumnCount()];
                    Arrays.fill(emptyRow, "");
                    dtm.addRow(emptyRow);
                }
            }

            // Targets are first fixed in model coordinates, then each is turned back into view
            // coordinates just before it is written, because the mapping between view and model
            // can change as cells are written; a target no longer in the view is skipped.
            try {
                List<PasteTarget> targets = new ArrayList<>();

                for (int i = 0; i < rows.length; i++) {
                    String[] cells = rows[i].split("\t", -1);

                    for (int j = 0; j < cells.length; j++) {
                        int viewRow = startRow + i;
                        int viewColumn = startCol + j;

                        if (viewRow >= getRowCount() || viewColumn >= getColumnCount()) {
                            continue;
                        }

                        int modelRow = convertRowIndexToModel(viewRow);
                        int modelColumn = convertColumnIndexToModel(viewColumn);

                        Object before = model.getValueAt(modelRow, modelColumn);
                        Object after = cells[j];

                        // Cells whose text is already equal are not written, so they produce no
                        // change entry.
                        if (!Objects.equals(before, after)) {
                            targets.add(new PasteTarget(modelRow, modelColumn, after));
                        }
                    }
                }

                for (PasteTarget target : targets) {
                    int viewRow = convertRowIndexToView(target.row);
                    int viewColumn = convertColumnIndexToView(target.column);
                    if (viewRow < 0 || viewColumn < 0) {
                        continue;
                    }
                    // The value is read again right before the write, because earlier writes may
                    // have changed it, for example through recalculation.
                    Object before = model.getValueAt(target.row, target.column);
                    setValueAt(target.value, viewRow, viewColumn);
                    // A blank written into the last entry can trim its own row; the change is
                    // still recorded, so Undo brings the entry back.
                    Object after = target.row < model.getRowCount() ? model.getValueAt(target.row, target.column) : target.value;
                    if (!Objects.equals(before, after)) {
                        changes.add(new CellChange(target.row, target.column, before, after));
                    }
                }
            } catch (Exception ignored) {
            }

        } catch (UnsupportedFlavorException | IOException ex) {
            // Clipboard content that is not text, or cannot be read, gives an alert and an empty
            // change list.
            BalfLafManager.showAlert(eTraxionHelperFunctions.findOwningFrame(this),
                    "Failed to paste", "Error");
        }
        // Read after the writes, so it includes appended rows and any trailing-row trimming.
        return new PasteResult(changes, rowCountBeforePaste, getModel().getRowCount());
    }

    /**
     * Walks every view row of one comment-bank column, skipping blank rows and cells without a
     * band, and stores a new random comment for each remaining cell; returns how many were
     * replaced.
     */
    public int regenerateCommentBankCommentsForColumn(int column) {
        if (column < 0 || column >= getColumnCount()) {
            return 0;
        }
        DataColumn dataColumn = getColumnData().get(column);
        if (dataColumn.getType() != ColumnType.COMMENT_BANK) {
            return 0;
        }

        int regenerated = 0;

        for (int row = 0; row < getRowCount(); row++) {
            if (rowIsBlank(convertRowIndexToModel(row))) {
                continue;
            }

            Object cellValue = getValueAt(row, column);
            String band = extractCommentBankBand(cellValue);

            if (band == null || band.trim().isEmpty()) {
                continue;
            }

            String comment = pickRandomComment(dataColumn, band.trim());

            if (comment == null || comment.isEmpty()) {
                continue;
            }

            setAcceptedCommentBankComment(convertRowIndexToModel(row), column, comment);
            markRowUpdated(row);
            regenerated++;
        }

        return regenerated;
    }

    /**
     * Accepts a CommentBankValue, stored JSON text or a plain band: the first two give their band,
     * anything else its own text; null gives "".
     */
    private String extractCommentBankBand(Object cellValue) {
        if (cellValue == null) {
            return "";
        }

        if (cellValue instanceof CommentBankValue) {
            return ((CommentBankValue) cellValue).band;
        }

        Object parsed = parseCommentBankCell(cellValue.toString());

        if (parsed instanceof CommentBankValue) {
            return ((CommentBankValue) parsed).band;
        }

        return cellValue.toString();
    }

    /**
     * The row is a view row; a JSON value is split so the band goes in the cell and the comment
     * goes to the accepted-comment store under the model row.
     */
    public void loadCommentBankCell(int row, int column, String value) {
        Object parsed = parseCommentBankCell(value);
        if (parsed instanceof CommentBankValue) {
            CommentBankValue cb = (CommentBankValue) parsed;
            setValueAt(cb.band, row, column);
            setAcceptedCommentBankComment(convertRowIndexToModel(row), column, cb.comment);
        } else {
            setValueAt(value, row, column);
        }
    }

    /**
     * A comment-bank cell is written as JSON with its band and accepted comment, an absent comment
     * becoming "". Example: band "A" with no comment gives {"band":"A","comment":""}. Other cells
     * become their text, or null.
     */
    public String serialiseCellValue(int row, int column, Object cellValue) {
        DataColumn columnMeta = getColumnData().get(column);
        if (columnMeta.getType() == ColumnType.COMMENT_BANK) {
            String band = cellValue != null ? cellValue.toString() : "";
            String comment = getAcceptedCommentBankComment(convertRowIndexToModel(row), column);
            return CommentBankValue.toJson(band, comment);
        }

        return cellValue != null ? cellValue.toString() : null;
    }

    /**
     * True while any row is marked updated or any row id is recorded as deleted.
     */
    public boolean hasChanges() {
        return !updatedRows.isEmpty() || !deletedRowIds.isEmpty();
    }

    /**
     * Copies the new definition onto the visible column at that view index and renames only its
     * header, not the model column, which is why currentColumnName reads headers.
     */
    public void editColumnData(int columnNumber, DataColumn d) {
        DataColumn target = getColumnData().get(columnNumber);
        String oldName = target.getName();
        target.setName(d.getName());
        target.setType(d.getType());
        target.setDisplayOrder(columnNumber);
        target.setData(d.getData());
        target.setFormattingRules(d.getFormattingRules());


        // Only the first rename records the old name, until markClean clears it. Example: renaming
        // Mark to Score and then to Total leaves oldName as Mark.
        if (target.getOldName().isEmpty()) {
            target.setOldName(oldName);
        }


        TableColumn column = this.getColumnModel().getColumn(columnNumber);
        column.setHeaderValue(d.getName());
        this.getTableHeader().repaint();
        // Reinstalls editors and renderers so a changed type takes effect at once.
        resetLook((DefaultTableModel) this.getModel());
        refreshLinkRenderers();

    }

    private void syncColumnDataToVisibleOrder() {
        updateColumnDataBasedOnVisualOrder();
    }

    /**
     * columnData is brought into view order first, because addColumnSafely ends with resetLook,
     * which pairs visible entries with view columns by index.
     */
    public void addColumnData(DataColumn data) {
        syncColumnDataToVisibleOrder();

        // A new column is marked newly created and changed, with a display order one past the
        // current last column.
        data.setNewlyCreated(true);
        data.setChanged(true);
        data.setDisplayOrder(this.getColumnCount());

        columnData.add(data);
        addColumnSafely(data.getName(), null);
        autoResizeColumnWidths();
        if (columnAddedListener != null) {
            columnAddedListener.run();
        }
        // Link renderers are refreshed after pending events, once the new column is fully in
        // place.
        SwingUtilities.invokeLater(this::refreshLinkRenderers);
    }

    /**
     * Creates a column with a new random id and the source's type, data, rules, sheet and width
     * but none of its values, since addColumnSafely fills a new column with "".
     */
    public void copyColumnStructure(int sourceColumn, String newName) {
        DataColumn source = getColumnData().get(sourceColumn);
        DataColumn copy = new DataColumn(UUID.randomUUID().toString());
        copy.setName(newName);
        copy.setType(source.getType());
        copy.setData(source.getData());
        copy.setFormattingRules(source.getFormattingRules());
        copy.setValidationRules(source.getValidationRules());
        copy.setSheetId(source.getSheetId());
        copy.setDisplayWidth(source.getDisplayWidth());
        addColumnData(copy);

        // The width is applied after addColumnData, because the model rebuild and
        // autoResizeColumnWidths there set widths of their own.
        int newColumn = getColumnCount() - 1;
        if (copy.getDisplayWidth() > 0 && newColumn >= 0) {
            getColumnModel().getColumn(newColumn).setPreferredWidth(copy.getDisplayWidth());
            getColumnModel().getColumn(newColumn).setWidth(copy.getDisplayWidth());
        }
    }

    public void setColumnAddedListener(Runnable listener) {
        columnAddedListener = listener;
    }

    public void setLinkNavigationListener(LinkNavigationListener listener) {
        linkNavigationListener = listener;
    }

    /**
     * Appends a model column holding values by model row (empty where values is null or short).
     */
    private void addColumnSafely(String newColumnName, Object[] values) {
        DefaultTableModel model = (DefaultTableModel) getModel();
        // setDataVector below fires a structure change. That clears rowUuids and rebuilds every
        // TableColumn from the model, in model order, at the default width. The ids, the on-screen
        // column order and the widths are captured first so all can be restored afterwards.
        ArrayList<String> existingRowIds = new ArrayList<>(rowUuids);
        List<String> visualOrder = new ArrayList<>();
        List<Integer> widths = new ArrayList<>();
        TableColumnModel currentColumnModel = getColumnModel();
        for (int i = 0; i < currentColumnModel.getColumnCount(); i++) {
            visualOrder.add(currentColumnModel.getColumn(i).getHeaderValue().toString());
            widths.add(currentColumnModel.getColumn(i).getWidth());
        }
        visualOrder.add(newColumnName);
        // The structure change also clears the sort keys. The new column goes last in the model,
        // so the keys are put back as they are.
        List<? extends RowSorter.SortKey> sortKeys = getRowSorter() == null
                ? Collections.emptyList() : new ArrayList<>(getRowSorter().getSortKeys());


        int rowCount = model.getRowCount();
        int oldColCount = model.getColumnCount();


        // Copies every model cell before setDataVector replaces the data.
        Object[][] oldData = new Object[rowCount][oldColCount];

        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < oldColCount; col++) {
                oldData[row][col] = model.getValueAt(row, col);
            }
        }


        // Existing columns keep the names shown in their headers.
        String[] newColumnNames = new String[oldColCount + 1];
        for (int i = 0; i < oldColCount; i++) {
            newColumnNames[i] = currentColumnName(i);
        }
        newColumnNames[oldColCount] = newColumnName;


        Object[][] newData = new Object[rowCount][oldColCount + 1];
        for (int row = 0; row < rowCount; row++) {
            System.arraycopy(oldData[row], 0, newData[row], 0, oldColCount);
            // values is indexed by model row; a null array or one shorter than the row count fills
            // the rest with "".
            newData[row][oldColCount] = values != null && row < values.length ? values[row] : "";
        }

        model.setDataVector(newData, newColumnNames);
        setRowIds(existingRowIds);
        // Passing the old column count means no column was removed, so no hidden column's model
        // index moves.
        keepHiddenColumnsHidden(oldColCount);
        // The rebuild may leave the last row non-blank or extra blank rows at the end, so the
        // single trailing blank row is restored.
        ensureTrailingBlankRow();
        // resetLook pairs columnData, in the old view order, with the view, so it runs once that
        // order is back.
        restoreVisualColumnOrder(visualOrder);
        resetLook(model);
        restoreColumnWidths(widths);
        updateColumnDataBasedOnVisualOrder();
        if (getRowSorter() != null) {
            getRowSorter().setSortKeys(sortKeys);
        }
        refreshLinkRenderers();




    }

    /**
     * Sets the view columns, from the first, to these widths.
     */
    private void restoreColumnWidths(List<Integer> widths) {
        for (int i = 0; i < widths.size(); i++) {
            getColumnModel().getColumn(i).setPreferredWidth(widths.get(i));
            getColumnModel().getColumn(i).setWidth(widths.get(i));
        }
    }

    /**
     * setDataVector makes a TableColumn for every model column, so those of hidden columns leave
     * the view again. The hidden TableColumns are kept; one after the removed model column moves
     * down by one. Example: Mark hidden at model column 1, column 0 removed: Mark is now model
     * column 0. Nothing was removed when removedModelColumn is the old column count.
     */
    private void keepHiddenColumnsHidden(int removedModelColumn) {
        for (TableColumn hidden : hiddenColumns.values()) {
            if (hidden.getModelIndex() > removedModelColumn) {
                hidden.setModelIndex(hidden.getModelIndex() - 1);
            }
            // setDataVector made a new TableColumn for the hidden model column; that new one is
            // found through its model index and taken out of the view, while the stored hidden
            // TableColumn stays in hiddenColumns for showAllHiddenColumns.
            removeColumn(getColumnModel().getColumn(convertColumnIndexToView(hidden.getModelIndex())));
        }
    }

    /**
     * Each name in turn is moved to its target index; places already filled stay fixed because
     * later moves come from higher indices. Example: wanted [B,A,C], current [A,B,C]: B moves from
     * 1 to 0 and the rest already fit. Missing names are skipped, and a repeated name matches its
     * first header.
     */
    private void restoreVisualColumnOrder(List<String> visualOrder) {
        TableColumnModel model = getColumnModel();
        for (int targetIndex = 0; targetIndex < visualOrder.size(); targetIndex++) {
            String targetName = visualOrder.get(targetIndex);
            for (int currentIndex = 0; currentIndex < model.getColumnCount(); currentIndex++) {
                String currentName = model.getColumn(currentIndex).getHeaderValue().toString();
                if (targetName.equals(currentName)) {
                    if (currentIndex != targetIndex) {
                        moveColumn(currentIndex, targetIndex);
                    }
                    break;
                }
            }
        }
    }

    /**
     * editColumnData renames only the header, so a shown column's name is taken from there.
     */
    private String currentColumnName(int modelColumn) {
        // A model column not in the view, such as a hidden one, has no header to read, so the
        // model's name is used.
        int viewColumn = convertColumnIndexToView(modelColumn);
        return viewColumn < 0 ? getModel().getColumnName(modelColumn) : getColumnModel().getColumn(viewColumn).getHeaderValue().toString();
    }

    /**
     * Reapplies renderers and editors from the current column metadata.
     */
    public void reload() {
        resetLook((DefaultTableModel) this.getModel());
    }

    /**
     * The map is copied; null is stored as an empty map, so every linked uuid then shows as
     * "Missing linked record" in getDisplayValueForFiltering.
     */
    public void setLinkDisplayValues(String columnId, Map<String, String> displayValues) {
        if (columnId == null) {
            return;
        }
        linkDisplayValues.put(columnId, displayValues == null ? Collections.emptyMap() : new HashMap<>(displayValues));
    }

    public boolean isRawDataView() {
        return rawDataView;
    }

    /**
     * Repaints only when the mode really changes.
     */
    public void setRawDataView(boolean rawDataView) {
        if (this.rawDataView == rawDataView) {
            return;
        }
        this.rawDataView = rawDataView;
        repaint();
    }

    /**
     * Takes model coordinates and returns the text a filter should match: a link column with
     * labels maps an empty value to "" and an unknown uuid to "Missing linked record"; other cells
     * and columns without labels give their own text.
     */
    public String getDisplayValueForFiltering(int modelRow, int modelColumn) {
        if (modelRow < 0 || modelRow >= getModel().getRowCount() || modelColumn < 0 || modelColumn >= getModel().getColumnCount()) {
            return "";
        }

        Object value = getModel().getValueAt(modelRow, modelColumn);
        ArrayList<DataColumn> columns = getColumnData();
        int viewColumn = convertColumnIndexToView(modelColumn);
        if (viewColumn >= 0 && viewColumn < columns.size() && columns.get(viewColumn).getType() == ColumnType.LINK) {
            Map<String, String> labels = linkDisplayValues.get(columns.get(viewColumn).getId());
            if (labels != null) {
                return value == null || value.toString().isEmpty() ? "" : labels.getOrDefault(value.toString(), "Missing linked record");
            }
        }

        return value == null ? "" : value.toString();
    }

    /**
     * One CellRenderer instance is shared by all non-link columns; link columns keep whatever
     * renderer they already have. The loop stops at the shorter of the view columns and the
     * visible metadata.
     */
    void resetLook(DefaultTableModel model) {
        CellRenderer borderRenderer = new CellRenderer(this);
        ArrayList<DataColumn> visibleColumns = getColumnData();

        for (int col = 0; col < this.getColumnCount() && col < visibleColumns.size(); col++) {
            DataColumn c = visibleColumns.get(col);
            TableColumn tableColumn = this.getColumnModel().getColumn(col);

            if (c.getType() != ColumnType.LINK) {
                tableColumn.setCellRenderer(borderRenderer);
            }

            setColumnType(c, col);
        }
        this.repaint();
    }

    /**
     * Installs the editor for a view column from its metadata. Map and comment-bank columns offer
     * their JSON keys, list columns their items; missing or mismatched JSON falls back to a plain
     * text editor because the cast or size call throws.
     */
    private void setColumnType(DataColumn column, int index) {

        if (column.getType() == ColumnType.MAP) {
            try {
                ZPEMap z = (ZPEMap) column.getJsonData();
                String[] dropdownOptions = new String[z.size()];
                int j = 0;
                for (ZPEType m : z.keySet()) {
                    dropdownOptions[j++] = m.toString();
                }
                this.getColumnModel().getColumn(index).setCellEditor(new DefaultCellEditor(new MapComboBox(dropdownOptions, null, this, z)));
            } catch (Exception ep) {
                getColumnModel().getColumn(index).setCellEditor(createTextCellEditor());
            }

        } else if (column.getType() == ColumnType.LIST) {

            try {
                ZPEList z = (ZPEList) column.getJsonData();
                String[] dropdownOptions = new String[z.size()];
                int j = 0;
                for (ZPEType m : z) {
                    dropdownOptions[j++] = m.toString();
                }
                this.getColumnModel().getColumn(index).setCellEditor(new DefaultCellEditor(new ListComboBox(dropdownOptions, null, this, z)));
            } catch (Exception ep) {
                getColumnModel().getColumn(index).setCellEditor(createTextCellEditor());
            }

        } else if (column.getType() == ColumnType.COMMENT_BANK) {
            try {
                ZPEMap z = (ZPEMap) column.getJsonData();
                String[] dropdownOptions = new String[z.size()];
                int j = 0;
                for (ZPEType m : z.keySet()) {
                    dropdownOptions[j++] = m.toString();
                }
                BankComboBox<String> combo = new BankComboBox<>(dropdownOptions, null, this, z);
                // Committing a band picks a random comment for it and stores it under the model
                // row before the value is written, so a comment is drawn again on every commit,
                // even for the same band.
                DefaultCellEditor editor = new DefaultCellEditor(combo) {
                    @Override
                    public boolean stopCellEditing() {
                        int row = DataTable.this.getEditingRow();
                        int col = DataTable.this.getEditingColumn();
                        String band = Objects.toString(combo.getSelectedItem(), "");
                        String comment = pickRandomComment(column, band);
                        if (row >= 0 && col >= 0) {
                            DataTable.this.setAcceptedCommentBankComment(DataTable.this.convertRowIndexToModel(row), col, comment);
                            DataTable.this.markRowUpdated(row);
                        }
                        return super.stopCellEditing();
                    }
                };
                this.getColumnModel().getColumn(index).setCellEditor(editor);
            } catch (Exception ep) {
                getColumnModel().getColumn(index).setCellEditor(createTextCellEditor());
            }

        } else if (column.getType() == ColumnType.CALCULATED) {
            JTextField label = new JTextField();
            label.setEditable(false);
            this.getColumnModel().getColumn(index).setCellEditor(new DefaultCellEditor(label));
            for (int i = 0; i < this.getRowCount(); i++) {
                evaluateCalculatedColumn(index, i);
            }
        } else if (column.getType() == ColumnType.LINK) {
            LinkColumnConfig config = LinkColumnConfig.fromJson(column.getData());
            TableCellEditor current = getColumnModel().getColumn(index).getCellEditor();
            if (config.isSynchronised()) {
                JTextField label = new JTextField();
                label.setEditable(false);
                getColumnModel().getColumn(index).setCellEditor(new DefaultCellEditor(label));
            } else if (!(current instanceof LinkCellEditor)) {
                getColumnModel().getColumn(index).setCellEditor(null);
            }
        } else if (column.getType() == ColumnType.TEXTAREA) {
            getColumnModel().getColumn(index).setCellRenderer(new TextAreaCellRenderer());
            getColumnModel().getColumn(index).setCellEditor(new TextAreaCellEditor());
        } else {
            getColumnModel().getColumn(index).setCellEditor(createTextCellEditor());
        }
    }

    /**
     * Builds the text editor used by most columns; it keeps the trailing blank row in step with
     * what is being typed and commits on Up or Down.
     */
    private DefaultCellEditor createTextCellEditor() {
        JTextField field = new JTextField();
        field.setMargin(new Insets(1, 0, 0, 0));

        field.getDocument().addDocumentListener(new DocumentListener() {
            private boolean updatePending;
            private int pendingRow;
            private boolean pendingHasText;

            private void updateTrailingRow() {
                int row = getEditingRow();
                // Only edits in the last two rows can affect the trailing blank row. Example: with
                // 10 rows, rows 8 and 9 qualify.
                if (row < 0 || row < getRowCount() - 2) {
                    return;
                }
                pendingRow = row;
                pendingHasText = !field.getText().isEmpty();
                // Several document events in one burst queue a single update, which uses the
                // latest row and text state.
                if (updatePending) {
                    return;
                }
                updatePending = true;
                SwingUtilities.invokeLater(() -> {
                    updatePending = false;
                    ensureTrailingBlankRowForActiveEdit(pendingRow, pendingHasText);
                });
            }

            @Override
            public void insertUpdate(DocumentEvent event) {
                updateTrailingRow();
            }

            @Override
            public void removeUpdate(DocumentEvent event) {
                updateTrailingRow();
            }

            @Override
            public void changedUpdate(DocumentEvent event) {
                updateTrailingRow();
            }
        });

        // The editor copies the font, colours and border the renderer gives the cell, rendered
        // with focus and not selected, so starting an edit does not visibly restyle it.
        DefaultCellEditor editor = new DefaultCellEditor(field) {
            @Override
            public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
                JTextField editor = (JTextField) super.getTableCellEditorComponent(table, value, isSelected, row, column);

                TableCellRenderer renderer = table.getCellRenderer(row, column);
                Component renderedCell = renderer.getTableCellRendererComponent(table, value, false, true, row, column);
                if (renderedCell instanceof JComponent) {
                    editor.setBorder(((JComponent) renderedCell).getBorder());
                }
                editor.setFont(renderedCell.getFont());
                editor.setBackground(renderedCell.getBackground());
                editor.setForeground(renderedCell.getForeground());
                editor.setCaretColor(renderedCell.getForeground());
                editor.setSelectionColor(UIUtils.getAccentColour());
                editor.setSelectedTextColor(ColourUtils.getReadableTextColour(UIUtils.getAccentColour()));
                return editor;
            }
        };
        installTextEditorRowNavigation(field, editor);
        return editor;
    }

    /**
     * Up and Down commit the current text and move to the row above or below instead of moving the
     * caret.
     */
    private void installTextEditorRowNavigation(JTextField field, DefaultCellEditor editor) {
        field.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "moveToPreviousTableRow");
        field.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "moveToNextTableRow");
        field.getActionMap().put("moveToPreviousTableRow", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                finishTextEditAndMove(editor, -1);
            }
        });
        field.getActionMap().put("moveToNextTableRow", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                finishTextEditAndMove(editor, 1);
            }
        });
    }

    /**
     * If the editor refuses to stop, nothing moves; the target row is clamped to the table.
     * Example: Up on row 0 stays on row 0.
     */
    private void finishTextEditAndMove(DefaultCellEditor editor, int rowOffset) {
        int row = getEditingRow();
        int column = getEditingColumn();
        if (row < 0 || column < 0 || !editor.stopCellEditing()) {
            return;
        }
        int targetRow = Math.max(0, Math.min(getRowCount() - 1, row + rowOffset));
        changeSelection(targetRow, column, false, false);
        scrollRectToVisible(getCellRect(targetRow, column, true));
        requestFocusInWindow();
    }

    /**
     * Looks up the band in the column's JSON map and returns one of its comments at random; a
     * missing band, a non-list entry, an empty list or any failure gives "".
     */
    private String pickRandomComment(DataColumn column, String band) {
        try {
            ZPEMap bank = (ZPEMap) column.getJsonData();

            ZPEType value = bank.get(new ZPEString(band));

            if (!(value instanceof ZPEList)) {
                return "";
            }

            ZPEList comments = (ZPEList) value;

            if (comments.isEmpty()) {
                return "";
            }

            int randomIndex = new Random().nextInt(comments.size());

            return comments.get(randomIndex).toString();

        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The given list becomes the live metadata list itself, so later changes through either
     * reference affect the table.
     */
    public void updateColumns(ArrayList<DataColumn> columnData) {
        this.columnData = columnData;
        resetLook((DefaultTableModel) this.getModel());
    }

    /**
     * Reshapes the model to a column list received from elsewhere. Each remote column takes the
     * values of the local visible column with the same id; one left unmatched takes the local
     * column at the same index if that is still unused. Example: local [A,B,C], remote [A,X,C]
     * gives X the values of B. Columns with no source are left null.
     */
    public void applyRemoteColumns(ArrayList<DataColumn> remoteColumns) {
        ArrayList<DataColumn> localColumns = getColumnData();
        int[] sourceColumns = new int[remoteColumns.size()];
        Arrays.fill(sourceColumns, -1);
        boolean[] usedLocalColumns = new boolean[localColumns.size()];
        for (int remoteIndex = 0; remoteIndex < remoteColumns.size(); remoteIndex++) {
            String remoteId = remoteColumns.get(remoteIndex).getId();
            for (int localIndex = 0; localIndex < localColumns.size(); localIndex++) {
                if (!usedLocalColumns[localIndex] && Objects.equals(remoteId, localColumns.get(localIndex).getId())) {
                    sourceColumns[remoteIndex] = localIndex;
                    usedLocalColumns[localIndex] = true;
                    break;
                }
            }
        }
        for (int remoteIndex = 0; remoteIndex < remoteColumns.size(); remoteIndex++) {
            if (sourceColumns[remoteIndex] == -1 && remoteIndex < localColumns.size() && !usedLocalColumns[remoteIndex]) {
                sourceColumns[remoteIndex] = remoteIndex;
                usedLocalColumns[remoteIndex] = true;
            }
        }

        DefaultTableModel model = (DefaultTableModel) getModel();
        ArrayList<String> existingRowIds = new ArrayList<>(rowUuids);
        Object[][] remappedData = new Object[model.getRowCount()][remoteColumns.size()];
        Object[] columnNames = new Object[remoteColumns.size()];
        for (int remoteIndex = 0; remoteIndex < remoteColumns.size(); remoteIndex++) {
            columnNames[remoteIndex] = remoteColumns.get(remoteIndex).getName();
            int sourceIndex = sourceColumns[remoteIndex];
            if (sourceIndex < 0 || sourceIndex >= model.getColumnCount()) {
                continue;
            }
            for (int row = 0; row < model.getRowCount(); row++) {
                // The local index is a view index, so it is converted to a model column before
                // reading.
                remappedData[row][remoteIndex] = model.getValueAt(row, convertColumnIndexToModel(sourceIndex));
            }
        }
        // Snapshot values are re-keyed from local to remote column ids in place; columns with no
        // source are dropped from each row's map.
        for (Map<String, Object> originalRow : originalCellValues.values()) {
            HashMap<String, Object> remappedOriginals = new HashMap<>();
            for (int remoteIndex = 0; remoteIndex < remoteColumns.size(); remoteIndex++) {
                int sourceIndex = sourceColumns[remoteIndex];
                if (sourceIndex >= 0 && sourceIndex < localColumns.size()) {
                    remappedOriginals.put(remoteColumns.get(remoteIndex).getId(), originalRow.get(localColumns.get(sourceIndex).getId()));
                }
            }
            originalRow.clear();
            originalRow.putAll(remappedOriginals);
        }

        // Tracking is off during the rebuild so the structure change and the new editors record no
        // updates or deletions; the previous setting is then restored.
        boolean wasTrackingChanges = trackingChanges;
        trackingChanges = false;
        model.setDataVector(remappedData, columnNames);
        setRowIds(existingRowIds);
        columnData = remoteColumns;
        resetLook(model);
        refreshLinkRenderers();
        trackingChanges = wasTrackingChanges;
    }

    /**
     * Returns the model index of the trailing blank row, adding it first if needed.
     */
    public int removeToLastRow() {
        ensureTrailingBlankRow();
        return getModel().getRowCount() - 1;
    }

    /**
     * Keeps exactly one transient blank row at the end: extra ones are trimmed, and one is
     * appended when the last row is not such a row. Example: [data, blank, blank, blank] becomes
     * [data, blank]. A blank row with an id counts as an entry, so a new blank row goes after it.
     */
    public void ensureTrailingBlankRow() {
        if (!(getModel() instanceof DefaultTableModel) || getColumnCount() == 0) {
            return;
        }
        DefaultTableModel model = (DefaultTableModel) getModel();
        while (model.getRowCount() > 1
                && isTransientBlankRow(model.getRowCount() - 1)
                && isTransientBlankRow(model.getRowCount() - 2)) {
            model.setRowCount(model.getRowCount() - 1);
        }
        if (model.getRowCount() == 0 || !isTransientBlankRow(model.getRowCount() - 1)) {
            model.addRow(new Object[model.getColumnCount()]);
        }
    }

    /**
     * Text being typed into the last row is not in the model yet, so the row still looks blank; a
     * new row is added ahead of the commit. Otherwise the normal rule applies, which can trim a
     * row whose text was deleted.
     */
    private void ensureTrailingBlankRowForActiveEdit(int editingRow, boolean editorHasText) {
        if (editorHasText && editingRow == getRowCount() - 1 && isTransientBlankRow(editingRow)) {
            ((DefaultTableModel) getModel()).addRow(new Object[getColumnCount()]);
            return;
        }
        ensureTrailingBlankRow();
    }

    /**
     * Takes a model row: blank, and never given an id.
     */
    private boolean isTransientBlankRow(int row) {
        return rowIsBlank(row) && getExistingRowId(row) == null;
    }

    /**
     * Takes a model row; a cell counts as blank when null or its text is empty. With no columns
     * every row counts as blank.
     */
    public boolean rowIsBlank(int row) {
        int rowBlanks = 0;

        for (int c = 0; c < this.getModel().getColumnCount(); c++) {
            Object cellValue = this.getModel().getValueAt(row, c);

            if (cellValue == null || cellValue.toString().isEmpty()) {
                rowBlanks++;
            }
        }

        return rowBlanks == this.getModel().getColumnCount();
    }

    /**
     * Each column becomes at least 60 pixels or the widest preferred width among its header and
     * all of its rendered cells, plus 60 pixels of padding. Example: a widest cell of 100 gives
     * 160. Every cell is prepared, so the cost grows with the row count.
     */
    public void autoResizeColumnWidths() {
        for (int col = 0; col < this.getColumnCount(); col++) {
            TableColumn column = this.getColumnModel().getColumn(col);
            int width = 60;

            // Header width
            TableCellRenderer headerRenderer = this.getTableHeader().getDefaultRenderer();
            Component headerComp = headerRenderer.getTableCellRendererComponent(this, column.getHeaderValue(), false, false, 0, col);
            width = Math.max(width, headerComp.getPreferredSize().width);

            // Cell widths
            for (int row = 0; row < this.getRowCount(); row++) {
                TableCellRenderer cellRenderer = this.getCellRenderer(row, col);
                Component comp = this.prepareRenderer(cellRenderer, row, col);
                width = Math.max(width, comp.getPreferredSize().width);
            }

            column.setPreferredWidth(width + 60);
        }
    }

    /**
     * Expects a column deleted through deleteColumn, which stored its TableColumn and values.
     * Clearing the removed flag restores its saved display order, which the column is moved back
     * to.
     */
    public void readdDeletedColumn(DataColumn columnData) {

        columnData.setRemoved(false);

        int displayOrder = columnData.getDisplayOrder();
        // The delete took the column out of the model, so its values go back in as the last model
        // column, at the kept TableColumn's width, then it is moved to its old position.
        int width = deletedColumnMap.remove(columnData).getWidth();
        addColumnSafely(columnData.getName(), deletedColumnValues.remove(columnData));

        int lastColumn = this.getColumnCount() - 1;
        getColumnModel().getColumn(lastColumn).setPreferredWidth(width);
        getColumnModel().getColumn(lastColumn).setWidth(width);
        this.moveColumn(lastColumn, displayOrder);

        refreshLinkRenderers();
    }

    /**
     * Compares header values with the name; when one matches, deleteColumn removes that view
     * column. Otherwise every metadata entry with that name is only marked removed and false is
     * returned.
     */
    public boolean deleteColumnByName(String name) {
        for (int i = 0; i < this.getColumnCount(); i++) {

            if (tableHeader.getColumnModel().getColumn(i).getHeaderValue().equals(name)) {
                return deleteColumn(i);
            }
        }

        for (DataColumn datum : columnData) {
            if (datum.getName().equals(name)) {
                datum.setRemoved(true);
            }
        }

        return false;
    }

    /**
     * Rebuilds the model without one column. setDataVector fires a structure change, so rowUuids
     * is cleared and put back, and the TableColumns are recreated from the model.
     */
    private void removeColumnFromModel(int modelColumnIndex) {
        DefaultTableModel model = (DefaultTableModel) getModel();
        ArrayList<String> existingRowIds = new ArrayList<>(rowUuids);
        // The new TableColumns come in model order at the default width, so the view order and
        // the widths are put back afterwards.
        List<String> visualOrder = new ArrayList<>();
        List<Integer> widths = new ArrayList<>();
        for (int i = 0; i < getColumnCount(); i++) {
            visualOrder.add(getColumnModel().getColumn(i).getHeaderValue().toString());
            widths.add(getColumnModel().getColumn(i).getWidth());
        }
        // The structure change also clears the sort keys. They are put back without the removed
        // column, and a key on a later model column moves down by one.
        List<RowSorter.SortKey> sortKeys = new ArrayList<>();
        if (getRowSorter() != null) {
            for (RowSorter.SortKey key : getRowSorter().getSortKeys()) {
                if (key.getColumn() != modelColumnIndex) {
                    int column = key.getColumn() > modelColumnIndex ? key.getColumn() - 1 : key.getColumn();
                    sortKeys.add(new RowSorter.SortKey(column, key.getSortOrder()));
                }
            }
        }

        int rowCount = model.getRowCount();
        int oldColCount = model.getColumnCount();

        Object[][] newData = new Object[rowCount][oldColCount - 1];
        Object[] newColumnNames = new Object[oldColCount - 1];

        int newCol = 0;

        for (int oldCol = 0; oldCol < oldColCount; oldCol++) {
            // Copies every column but the removed one, so later columns move left by one model
            // index.
            if (oldCol == modelColumnIndex) {
                continue;
            }

            newColumnNames[newCol] = currentColumnName(oldCol);

            for (int row = 0; row < rowCount; row++) {
                newData[row][newCol] = model.getValueAt(row, oldCol);
            }

            newCol++;
        }

        model.setDataVector(newData, newColumnNames);
        setRowIds(existingRowIds);
        keepHiddenColumnsHidden(modelColumnIndex);
        restoreVisualColumnOrder(visualOrder);
        restoreColumnWidths(widths);
        if (getRowSorter() != null) {
            getRowSorter().setSortKeys(sortKeys);
        }
    }

    /**
     * Takes a view column. Order matters: the entry is marked removed first so getColumnData no
     * longer lists it, then its TableColumn and values by model row are kept for
     * readdDeletedColumn, and only then are the view column and the model column removed.
     */
    public boolean deleteColumn(int column) {
        ArrayList<DataColumn> visibleColumns = getColumnData();
        if (column < 0 || column >= visibleColumns.size()) {
            return false;
        } else {
            DataColumn removedColumn = visibleColumns.get(column);
            removedColumn.setRemoved(true);
            // The TableColumn and the values are stored before removal so readdDeletedColumn can
            // put the column back at its width with its values.
            deletedColumnMap.put(removedColumn, columnModel.getColumn(column));
            int modelColumn = convertColumnIndexToModel(column);
            Object[] values = new Object[getModel().getRowCount()];
            for (int row = 0; row < values.length; row++) {
                values[row] = getModel().getValueAt(row, modelColumn);
            }
            deletedColumnValues.put(removedColumn, values);
            columnModel.removeColumn(columnModel.getColumn(column));
            removeColumnFromModel(modelColumn);
            // The model rebuild recreated the TableColumns, so renderers and editors are installed
            // again.
            reload();
            refreshLinkRenderers();
            return true;
        }
    }

    public void setLinkRenderersRefreshListener(Runnable listener) {
        linkRenderersRefreshListener = listener;
    }

    /**
     * Runs the refresh listener, when set, after column changes that may change link columns.
     */
    private void refreshLinkRenderers() {
        if (linkRenderersRefreshListener != null) {
            linkRenderersRefreshListener.run();
        }
    }

    /**
     * A shift-click does not start editing in combo-box or text-field columns, nor in columns with
     * no editor of their own. An edit started by a key moves the caret to the end, queued twice so
     * it runs after events already waiting, and only if the same cell is still being edited.
     */
    @Override
    public boolean editCellAt(int row, int column, EventObject e) {
        if (e instanceof MouseEvent) {
            MouseEvent mouseEvent = (MouseEvent) e;
            if (mouseEvent.isShiftDown()) {
                TableCellEditor editor = getColumnModel().getColumn(column).getCellEditor();

                // If the editor is a DefaultCellEditor, check its component
                if (editor instanceof DefaultCellEditor) {
                    DefaultCellEditor defaultEditor = (DefaultCellEditor) editor;
                    Component comp = defaultEditor.getComponent();

                    // Block if component is a dropdown or text box
                    if (comp instanceof JComboBox || comp instanceof JTextField) {
                        return false; // Do not start editing
                    }
                } else if (editor == null) {
                    // No editor → do NOT start editing
                    return false;
                }
            }

        }

        boolean editingStarted = super.editCellAt(row, column, e);

        if (editingStarted && e instanceof KeyEvent) {

            SwingUtilities.invokeLater(() ->
                    SwingUtilities.invokeLater(() -> {

                        if (isEditing()
                                && getEditingRow() == row
                                && getEditingColumn() == column) {

                            if (getEditorComponent() instanceof JTextField) {

                                JTextField field = (JTextField) getEditorComponent();
                                field.setCaretPosition(field.getDocument().getLength());
                            }
                        }

                    }));
        }

        return editingStarted;
    }

    /**
     * Synchronised link cells are never editable; any other cell is editable only while it is the
     * selected row and column.
     */
    @Override
    public boolean isCellEditable(int row, int column) {
        ArrayList<DataColumn> columns = getColumnData();
        if (column >= 0 && column < columns.size()
                && columns.get(column).getType() == ColumnType.LINK
                && LinkColumnConfig.fromJson(columns.get(column).getData()).isSynchronised()) {
            return false;
        }
        return getSelectedRow() == row && getSelectedColumn() == column;
    }

    /**
     * Hides the first selected view column: its metadata is flagged hidden and moved out of
     * columnData, and both are stored under the column's position among all columns.
     */
    public void hideSelectedColumn() {
        int colIndex = this.getSelectedColumns()[0];
        TableColumn hiddenColumn = columnModel.getColumn(colIndex);

        // The visible column data is in view order, like the column model.
        DataColumn data = getColumnData().get(colIndex);
        if (data != null) {
            data.setHidden(true);
        }

        columnModel.removeColumn(hiddenColumn);
        // Hidden columns are keyed by their position among all columns, hidden ones included.
        // showAllHiddenColumns restores them in ascending order of that position.
        int position = positionAmongAllColumns(colIndex);
        hiddenColumnData.put(position, data);
        columnData.remove(data);
        hiddenColumns.put(position, hiddenColumn);
    }

    /**
     * Counts in the columns already hidden at or before the view column. Example: with the column
     * at position 1 hidden, view column 2 is at position 3.
     */
    private int positionAmongAllColumns(int viewColumn) {
        List<Integer> hidden = new ArrayList<>(hiddenColumns.keySet());
        Collections.sort(hidden);
        int position = viewColumn;
        // Positions are visited in ascending order, so each one at or before the running position
        // pushes it on before later ones are compared. Example: hidden {1,2} and view column 1
        // give 2, then 3.
        for (int index : hidden) {
            if (index <= position) {
                position++;
            }
        }
        return position;
    }

    /**
     * Works from the highest selected index down; removing a column also drops its index from the
     * selection, so getSelectedColumns()[i] is the next lower selected column. The count is read
     * once at the start.
     */
    public void hideSelectedColumns() {

        for (int i = columnModel.getSelectedColumnCount() - 1; i >= 0; i--) {
            int colIndex = this.getSelectedColumns()[i];
            TableColumn hiddenColumn = columnModel.getColumn(colIndex);

            DataColumn data = getColumnData().get(colIndex);

            if (data != null) {
                data.setHidden(true);
            }

            columnModel.removeColumn(hiddenColumn);
            int position = positionAmongAllColumns(colIndex);
            hiddenColumnData.put(position, data);
            columnData.remove(data);
            hiddenColumns.put(position, hiddenColumn);
        }
    }

    /**
     * Restores hidden columns in ascending position order, each added last and then moved to its
     * position.
     */
    public void showAllHiddenColumns() {
        List<Integer> indices = new ArrayList<>(hiddenColumns.keySet());
        Collections.sort(indices);

        for (int index : indices) {
            TableColumn col = hiddenColumns.get(index);
            DataColumn dataCol = hiddenColumnData.get(index);
            this.addColumn(col);
            // Goes back at the end of columnData, and moving the column into place below puts
            // columnData back in view order (columnMoved).
            this.columnData.add(dataCol);
            dataCol.setHidden(false);
            // Each column is moved into place as soon as it is added, so the lower indices are
            // already back when a higher one is placed.
            int lastIndex = this.getColumnCount() - 1;
            // A position beyond the current column count leaves the column at the end.
            if (index >= 0 && index < this.getColumnCount()) {
                moveColumn(lastIndex, index);
            }
        }

        hiddenColumns.clear();
        hiddenColumnData.clear();
    }

    /**
     * Clears only the stored TableColumns; the metadata in hiddenColumnData is kept.
     */
    public void clearHiddenColumns() {
        hiddenColumns.clear();
    }

    /**
     * The header is repainted too because HeaderRenderer also reads the row and column highlight
     * flags.
     */
    public void setRowHighlight(boolean enabled) {
        rowHighlight = enabled;
        repaint();
        tableHeader.repaint();
    }

    public void setColumnHighlight(boolean enabled) {
        columnHighlight = enabled;
        repaint();
        tableHeader.repaint();
    }

    /**
     * Cell and header renderers both read this flag, so both are repainted.
     */
    public void setCellBordersVisible(boolean visible) {
        cellBordersVisible = visible;
        this.getTableHeader().repaint();
        this.repaint();
    }

    public boolean areCellBordersVisible() {
        return cellBordersVisible;
    }


    /**
     * One colour pair serves every user-highlighted row and column, and the latest highlight call
     * sets it. Example: highlighting row 2 in red and then column 4 in blue shows both in blue.
     */
    private Color userHighlightedColor = Color.GREEN;
    private Color userHighlightedBackgroundColor = Color.BLACK;

    public void highlightColumn(int column, Color foreground, Color background) {
        userHighlightedColumns.add(column);
        userHighlightedColor = foreground;
        userHighlightedBackgroundColor = background;
        repaint();
    }

    public void highlightRow(int row, Color foreground, Color background) {
        userHighlightedRows.add(row);
        userHighlightedColor = foreground;
        userHighlightedBackgroundColor = background;
        repaint();
    }

    /**
     * The cast removes the column number as a value, not the element at that index.
     */
    public void unhighlightColumn(int column) {
        userHighlightedColumns.remove((Integer) column);
        repaint();
    }

    public void unhighlightRow(int row) {
        userHighlightedRows.remove((Integer) row);
        repaint();
    }

    /**
     * In row focus mode, renderers draw every row except the selected one blurred.
     */
    private boolean rowFocus = false;
    private int rolloverRow = -1;
    private int rolloverColumn = -1;
    private boolean cellBordersVisible = false;
    private boolean reviewMode = false;

    public boolean getRowFocusMode() {
        return rowFocus;
    }

    public void setRowFocusMode(boolean rowFocusMode) {
        this.rowFocus = rowFocusMode;
        repaint();
    }

    /**
     * Order of steps: link choices become their uuid and synchronised link cells are refused, the
     * value is validated while tracking, an equivalent value is skipped, then the write,
     * trailing-row upkeep, review-marker clearing, and change marking with recalculation.
     */
    @Override
    public void setValueAt(Object aValue, int row, int column) {
        ArrayList<DataColumn> columns = getColumnData();
        if (column >= 0 && column < columns.size()
                && columns.get(column).getType() == ColumnType.LINK) {
            LinkColumnConfig config = LinkColumnConfig.fromJson(columns.get(column).getData());
            if (config.isSynchronised()) {
                return;
            }
            if (aValue instanceof LinkChoice) {
                aValue = ((LinkChoice) aValue).rowUuid;
            }
        }
        if (trackingChanges && column >= 0 && column < columns.size()) {
            // A rejected value beeps, shows an alert only while an editor is active in a JFrame,
            // and otherwise fails silently.
            String validationError = columns.get(column).validate(aValue);
            if (validationError != null) {
                Toolkit.getDefaultToolkit().beep();
                Window owner = SwingUtilities.getWindowAncestor(this);
                if (isEditing() && owner instanceof JFrame) {
                    BalfLafManager.showAlert((JFrame) owner, validationError, "Value Not Allowed");
                }
                return;
            }
        }
        Object oldValue = null;
        if (row >= 0 && row < getRowCount() && column >= 0 && column < getColumnCount()) {
            oldValue = getValueAt(row, column);
        }

        if (cellValuesAreEquivalent(oldValue, aValue)) {
            return;
        }

        // JTable converts the view coordinates to model ones for the write.
        super.setValueAt(aValue, row, column);
        // After each write the trailing blank row is kept right: text in the last row adds a new
        // blank row, and clearing a row can trim one.
        ensureTrailingBlankRow();

        String rowId = getExistingRowId(row);
        if (rowId != null && column >= 0 && column < columns.size()) {
            reviewChanges.remove(reviewKey(rowId, columns.get(column).getId()));
        }

        if (column >= 0 && column < getColumnData().size())
        {
            DataColumn dataColumn = getColumnData().get(column);

            // Writes into calculated columns come from evaluateCalculatedColumn, so they neither
            // mark the row updated nor trigger another recalculation.
            if (dataColumn.getType() != ColumnType.CALCULATED) {
                markRowUpdated(row);
                onCellUpdated(row);
            }
        }

    }

    private void onCellUpdated(int row) {
        reevaluateRow(row);
    }

    /**
     * Recomputes every calculated view column of the row after an edit.
     */
    private void reevaluateRow(int row) {
        for (int i = 0; i < this.getColumnCount(); i++) {
            if (getColumnData().get(i).getType() == ColumnType.CALCULATED) {
                evaluateCalculatedColumn(i, row);
            }
        }
    }

    /**
     * Builds the expression by replacing each column name in the stored text with that row's
     * value: null removes the name, numbers go in as they are, other text goes in quoted and
     * escaped. Example: "Mark * 2" with Mark "7" becomes "7 * 2". ZPEKit.runCode's result is
     * written back, and any failure writes "!ERROR".
     */
    public void evaluateCalculatedColumn(int column, int row) {
        DataColumn c = getColumnData().get(column);

        // The spare blank row gets no value, so it stays the spare row. A row whose entries were
        // undone or cleared loses the value worked out for them and is blank again.
        if (c.getType() == ColumnType.CALCULATED && hasNoEntries(row)) {
            setValueAt(null, row, column);
        } else if (c.getType() == ColumnType.CALCULATED) {

            String expression = c.getData();

            HashMap<String, Object> variables = new HashMap<>();

            // Calculated columns are left out so one result is never substituted into another
            // expression.
            for (int i = 0; i < this.getColumnCount(); i++) {
                if (getColumnData().get(i).getType() != ColumnType.CALCULATED) {
                    String name = getColumnData().get(i).getName();
                    Object value = this.getValueAt(row, i);
                    variables.put(name, value);
                }
            }
            // Hidden columns are out of the view, so their values are read from the model.
            for (Map.Entry<Integer, TableColumn> hidden : hiddenColumns.entrySet()) {
                // A hidden column's metadata is stored under the same position key as its
                // TableColumn, so both maps are read together.
                DataColumn hiddenData = hiddenColumnData.get(hidden.getKey());
                if (hiddenData.getType() != ColumnType.CALCULATED) {
                    Object value = getModel().getValueAt(convertRowIndexToModel(row), hidden.getValue().getModelIndex());
                    variables.put(hiddenData.getName(), value);
                }
            }

            for (Map.Entry<String, Object> entry : variables.entrySet()) {
                if (entry.getValue() == null) {
                    expression = expression.replace(entry.getKey(), "");
                    continue;
                }

                if (entry.getValue() instanceof Number || entry.getValue().toString().matches("-?\\d+(\\.\\d+)?")) {
                    expression = expression.replace(entry.getKey(), entry.getValue().toString());
                } else {

                    String val = entry.getValue().toString();
                    expression = expression.replace(entry.getKey(), "\"" + escapeScriptString(val) + "\"");
                }
            }

            try {
                this.setValueAt(ZPEKit.runCode(new ZPERuntimeEnvironment(), expression, null), row, column);
            } catch (Exception e) {
                this.setValueAt("!ERROR", row, column);
            }

        }
    }

    /**
     * True for a row with no id whose cells, calculated ones aside, are all empty.
     */
    private boolean hasNoEntries(int row) {
        if (getExistingRowId(convertRowIndexToModel(row)) != null) {
            return false;
        }
        for (int i = 0; i < getColumnCount(); i++) {
            Object value = getValueAt(row, i);
            if (getColumnData().get(i).getType() != ColumnType.CALCULATED && value != null && !value.toString().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Backslashes are escaped first so those added for quotes are not doubled.
     */
    private static String escapeScriptString(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Builds a choice box from the labels of the column's link renderer; any other column gets an
     * empty box.
     */
    BalfComboBox<LinkChoice> createLookupComboBox(int column) {
        if (column < 0 || column >= getColumnCount()) {
            return new BalfComboBox<>();
        }
        TableCellRenderer renderer = getColumnModel().getColumn(column).getCellRenderer();
        if (renderer instanceof LinkCellRenderer) {
            return createLinkChoiceComboBox(((LinkCellRenderer) renderer).labels);
        }
        return new BalfComboBox<>();
    }

    /**
     * Takes view coordinates; link cells give their label, and other cells their text or "" for
     * null.
     */
    public String getDisplayValueAt(int row, int column) {
        Object value = getValueAt(row, column);
        if (column >= 0 && column < getColumnCount()) {
            TableCellRenderer renderer = getColumnModel().getColumn(column).getCellRenderer();
            if (renderer instanceof LinkCellRenderer) {
                return ((LinkCellRenderer) renderer).getDisplayValue(value);
            }
        }
        return value == null ? "" : value.toString();
    }

    /**
     * Copies the selected rows and columns as tab-separated lines, each ending in a newline, using
     * display values so link cells copy labels. Example: a 2 by 2 selection gives "a\tb\nc\td\n",
     * which pasteClipboardIntoTable reads back as two rows.
     */
    public void copyTableSelectionToClipboard() {
        int[] selectedRows = getSelectedRows();
        int[] selectedCols = getSelectedColumns();

        if (selectedRows.length == 0 || selectedCols.length == 0) {
            return;
        }

        StringBuilder sb = new StringBuilder();

        for (int row : selectedRows) {
            for (int colIndex = 0; colIndex < selectedCols.length; colIndex++) {
                int col = selectedCols[colIndex];
                sb.append(getDisplayValueAt(row, col));

                if (colIndex < selectedCols.length - 1) {
                    sb.append("\t");
                }
            }

            sb.append("\n");
        }

        StringSelection selection = new StringSelection(sb.toString());
        Toolkit.getDefaultToolkit()
                .getSystemClipboard()
                .setContents(selection, selection);
    }

    /**
     * Clears each selected cell through setValueAt, so cells in columns whose rules require a
     * value are left unchanged while tracking is on.
     */
    public void deleteSelectedCells() {
        int[] rows = getSelectedRows();
        int[] cols = getSelectedColumns();

        if (rows.length == 0 || cols.length == 0) return;

        for (int row : rows) {
            for (int col : cols) {
                setValueAt(null, row, col);
            }
        }
    }

    /**
     * Called on a double-click on a link cell to open the linked record in its source table.
     */
    @FunctionalInterface
    public interface LinkNavigationListener {
        void navigate(String sourceTableId, String sourceRowId, String sourceColumnId);
    }

    /**
     * A blank or null user is stored as "Unknown user" so the tooltip always names someone.
     */
    public final static class ReviewChange {
        final String user;
        final long changedAt;
        final Object previousValue;
        final Object newValue;

        ReviewChange(String user, long changedAt, Object previousValue, Object newValue) {
            this.user = user == null || user.trim().isEmpty() ? "Unknown user" : user;
            this.changedAt = changedAt;
            this.previousValue = previousValue;
            this.newValue = newValue;
        }
    }

    /**
     * Layers colours in order, each able to override the one before: stripes, user highlights, the
     * highlighted coordinate, highlighted cells, format rules, review markers and selection; then
     * adds borders and swaps in the icon labels for dropdown columns.
     */
    public static class CellRenderer extends DefaultTableCellRenderer {

        private final DataTable dataTable;
        /**
         * Remembered for paintComponent, which paints the cell just prepared, to decide whether to
         * blur it.
         */
        private boolean rowSelected = false;

        public CellRenderer(DataTable table) {

            this.dataTable = table;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

            Color borderColor = BalfLafManager.getInstance().isDarkModeEnabled() ? new Color(51, 51, 51) : Color.LIGHT_GRAY;


            boolean listCell = isListComboBoxColumn(table, column);
            boolean mapCell = isMapComboBoxColumn(table, column);
            boolean bankCell = isBankComboBoxColumn(table, column);

            Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            if (comp instanceof JLabel) {
                JLabel label = (JLabel) comp;
                label.setHorizontalAlignment(SwingConstants.LEFT);
                label.setFont(label.getFont().deriveFont(Font.PLAIN));
            }

            // Unselected rows alternate by view row; user highlights replace the stripes on their
            // rows and columns.
            if (!isSelected) {
                if (BalfLafManager.getInstance().isDarkModeEnabled()) {
                    Color base = BalfLafManager.getInstance().getDarkColorInputBackground();
                    comp.setBackground(row % 2 == 0 ? base : base.darker());
                    comp.setForeground(BalfLafManager.getInstance().getDarkColorForeground());
                } else {
                    comp.setBackground(row % 2 == 0 ? new Color(255, 255, 255) : new Color(241, 241, 241));
                    comp.setForeground(new Color(31, 31, 31));
                }
                if (dataTable.userHighlightedRows.contains(row) || dataTable.userHighlightedColumns.contains(column)) {
                    comp.setForeground(dataTable.userHighlightedColor);
                    comp.setBackground(dataTable.userHighlightedBackgroundColor);
                }
            }

            if (row == dataTable.highlightedRow && column == dataTable.highlightedColumn) {
                comp.setBackground(new Color(40, 75, 99));
                comp.setForeground(Color.WHITE);
            }

            if (dataTable.highlightedCells.containsKey(row)) {
                ArrayList<Integer> d = dataTable.highlightedCells.get(row);
                if (d.contains(column)) {
                    comp.setBackground(new Color(52, 197, 72));
                    comp.setForeground(Color.WHITE);
                }
            }

            int[] selectedRows = table.getSelectedRows();
            int[] selectedColumns = table.getSelectedColumns();

            rowSelected = Arrays.stream(selectedRows).anyMatch(r -> r == row);
            boolean columnSelected = Arrays.stream(selectedColumns).anyMatch(c -> c == column);

            if (table instanceof DataTable) {

                DataTable dt = ((DataTable) table);

                if (column >= 0 && column < dt.getColumnData().size()) {

                    DataColumn colMeta = dt.getColumnData().get(column);

                    // Every matching rule is applied in list order, so a later match overwrites an
                    // earlier one. Numeric-looking values are passed as a Double, others as text;
                    // a rule that throws is skipped.
                    if (colMeta.getFormattingRules() != null && !colMeta.getFormattingRules().isEmpty())
                    {
                        for (DataTable.FormatRule formatRule : colMeta.formatRules)
                        {
                            String rule = formatRule.rule;

                            try {

                                if (value != null && (value instanceof Number || value.toString().matches("-?\\d+(\\.\\d+)?"))) {
                                    double num = Double.parseDouble(value.toString());
                                    if (evaluateCondition(num, rule)) {
                                        comp.setForeground(formatRule.getForegroundColour());
                                        comp.setBackground(formatRule.getBackgroundColour());
                                    }
                                } else {
                                    if (value != null && evaluateCondition(value.toString(), rule)) {
                                        comp.setForeground(formatRule.getForegroundColour());
                                        comp.setBackground(formatRule.getBackgroundColour());
                                    }
                                }
                            } catch (Exception ignored) {

                            }
                        }
                    }
                }
            }

            // In review mode a changed cell gets an amber border and, unless selected, an amber
            // fill.
            ReviewChange reviewChange = dataTable.reviewMode ? dataTable.getReviewChange(row, column) : null;
            if (reviewChange != null) {
                borderColor = new Color(232, 157, 0);
                if (!isSelected) {
                    comp.setBackground(BalfLafManager.getInstance().isDarkModeEnabled()
                            ? new Color(87, 67, 24) : new Color(255, 239, 189));
                    comp.setForeground(BalfLafManager.getInstance().isDarkModeEnabled()
                            ? new Color(255, 235, 184) : new Color(65, 45, 0));
                }
            }

            // The cell at both a selected row and a selected column is orange; otherwise a
            // selected row or column is green only when its highlight mode is on.
            if (rowSelected && columnSelected) {
                comp.setBackground(new Color(255, 102, 0));
                comp.setForeground(ColourUtils.getReadableTextColour(new Color(255, 102, 0)));
            } else if (rowSelected && dataTable.rowHighlight) {
                borderColor = new Color(0, 170, 0);
                comp.setBackground(new Color(187, 255, 196));
                comp.setForeground(Color.BLACK);

            } else if (columnSelected && dataTable.columnHighlight) {
                borderColor = new Color(0, 170, 0);
                comp.setBackground(new Color(187, 255, 196));
                comp.setForeground(Color.BLACK);
            }

            // With borders shown every cell gets a one-pixel frame; otherwise only the table's
            // outer edges get one. Example: row 0, column 0 gets a top and a left edge.
            int top = 0, left = 0, bottom = 0, right = 0;

            if (dataTable.areCellBordersVisible()) {
                right = 1;
                bottom = 1;
                left = 1;
                top = 1;
            } else {

                if (row == 0) top = 1;
                if (row == table.getRowCount() - 1) bottom = 1;
                if (column == 0) left = 1;
                if (column == table.getColumnCount() - 1) right = 1;
            }

            Border border = BorderFactory.createCompoundBorder(new MatteBorder(top, left, bottom, right, borderColor), BorderFactory.createEmptyBorder(0, 4, 0, 4) // smaller padding
            );

            // Dropdown-type columns return a new label each call, carrying the computed colours
            // and border and painting their own icon; the percentage display below does not apply
            // to them.
            if (bankCell) {
                BankCellLabel bankLabel = new BankCellLabel(Objects.toString(value, ""), rowSelected, dataTable.rowFocus);
                applyRendererStyle(bankLabel, comp, border, Font.PLAIN);
                return bankLabel;
            }

            if (mapCell) {
                MapCellLabel mapLabel = new MapCellLabel(Objects.toString(value, ""), rowSelected, dataTable.rowFocus);
                applyRendererStyle(mapLabel, comp, border, Font.PLAIN);
                return mapLabel;
            }

            if (listCell) {
                DropdownCellLabel listLabel = new DropdownCellLabel(Objects.toString(value, ""), rowSelected, dataTable.rowFocus);
                applyRendererStyle(listLabel, comp, border, Font.PLAIN);
                return listLabel;
            }

            // Example: with percentage_of 20, a stored 15 shows as "75%"; raw view shows 15.
            if (!dataTable.isRawDataView() && comp instanceof JLabel && column >= 0 && column < dataTable.getColumnData().size()) {
                ValidationRules rules = dataTable.getColumnData().get(column).getValidation();
                String percentage = rules.displayPercentage(value);
                if (percentage != null) {
                    ((JLabel) comp).setText(percentage);
                }
            }

            if (comp instanceof JComponent) {
                ((JComponent) comp).setBorder(border);
            }

            return comp;
        }

        /**
         * Fills the background explicitly before the normal painting, and blurs instead when row
         * focus is on and this row is not selected.
         */
        @Override
        protected void paintComponent(Graphics g) {

            if (!rowSelected && dataTable.rowFocus) {
                paintBlurredRenderer(this, g);
                return;
            }

            Graphics2D g2 = (Graphics2D) g.create();
            g2.setColor(getBackground());
            g2.fillRect(0, 0, getWidth(), getHeight());
            g2.dispose();
            super.paintComponent(g);
        }
    }


    /**
     * Centres header text; selected columns are green in column-highlight mode, otherwise orange,
     * or grey in dark mode, and other columns use the header colour.
     */
    public static class HeaderRenderer extends DefaultTableCellRenderer {

        DataTable table;

        public HeaderRenderer(DataTable table) {
            this.table = table;
            this.setHorizontalAlignment(SwingConstants.CENTER);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                       boolean hasFocus, int row, int column) {

            Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            Color borderColor = BalfLafManager.getInstance().isDarkModeEnabled() ? new Color(51, 51, 51) : Color.LIGHT_GRAY;

            int[] selectedColumns = table.getSelectedColumns();
            boolean columnSelected = Arrays.stream(selectedColumns).anyMatch(c -> c == column);
            if (columnSelected) {
                if (this.table.columnHighlight) {
                    comp.setBackground(new Color(187, 255, 196));
                    comp.setForeground(Color.black);
                    borderColor = Color.decode("#00aa00");
                } else {
                    if (BalfLafManager.getInstance().isDarkModeEnabled()) {
                        comp.setBackground(new Color(92, 92, 92));
                        comp.setForeground(Color.white);
                    } else {
                        comp.setBackground(new Color(255, 102, 0));
                        comp.setForeground(Color.white);
                    }
                }
            } else {
                comp.setBackground(this.table.getHeaderBackgroundColour());
                comp.setForeground(new Color(230, 230, 230));
            }


            // The empty border has the same one-pixel insets as the line border, so switching cell
            // borders on or off does not change the header height.
            if (comp instanceof JComponent) {
                ((JComponent) comp).setBorder(this.table.areCellBordersVisible() ? new LineBorder(borderColor, 1) : BorderFactory.createEmptyBorder(1, 1, 1, 1));
            }

            return comp;
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setColor(getBackground());
            g2.fillRect(0, 0, getWidth(), getHeight());
            g2.dispose();
            super.paintComponent(g);
        }
    }

    /**
     * Metadata for one column: its id is fixed, and most setters set the changed flag, which
     * markClean resets once saved.
     */
    public static class DataColumn {
        private final ArrayList<FormatRule> formatRules;
        private final String id;
        private String name;
        private ColumnType type;
        private String data;
        private String formattingRules;
        private String validationRules;
        private ValidationRules validation;
        private int displayOrder;
        private int displayWidth;
        private boolean hidden;
        private boolean remove;
        private String oldName;
        private ZPEType jsonData;
        private String sheetId = null;
        private int oldDisplayOrder;
        private int originalVersion;
        private boolean changed;
        private boolean newlyCreated;


        public DataColumn(String id) {
            this.formatRules = new ArrayList<>();
            this.id = id;
            this.oldDisplayOrder = -1;
            this.originalVersion = 0;
            this.changed = false;
            this.newlyCreated = false;
            this.type = ColumnType.TEXT;
            this.data = "";
            this.formattingRules = "";
            this.validationRules = "";
            this.validation = new ValidationRules();
            this.oldName = "";
            this.hidden = false;
            this.remove = false;
            this.name = "";
        }

        public ZPEType getJsonData() {
            return jsonData;
        }

        public String getValidationRules() {
            return validationRules;
        }

        public void setValidationRules(String validationRules) {
            this.validationRules = validationRules == null ? "" : validationRules;
            this.validation = ValidationRules.fromJson(this.validationRules);
            changed = true;
        }

        public ValidationRules getValidation() {
            return validation;
        }

        /**
         * Link and calculated columns accept any value; the others are checked against their
         * ValidationRules.
         */
        public String validate(Object value) {
            if (type == ColumnType.LINK || type == ColumnType.CALCULATED) {
                return null;
            }
            return validation.validate(value);
        }

        public int getOriginalVersion() {
            return originalVersion;
        }

        public void setOriginalVersion(int originalVersion) {
            this.originalVersion = originalVersion;
        }

        public void updateOriginalVersion() {
            originalVersion++;
        }

        public boolean isChanged() {
            return changed;
        }

        public void setChanged(boolean changed) {
            this.changed = changed;
        }

        public boolean isNewlyCreated() {
            return newlyCreated;
        }

        public void setNewlyCreated(boolean newlyCreated) {
            this.newlyCreated = newlyCreated;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
            this.changed = true;
        }

        @Override
        public String toString() {
            return this.name;
        }

        public ColumnType getType() {
            return type;
        }

        public void setType(ColumnType type) {
            this.type = type;
            this.changed = true;
        }

        public String getTypeAsString() {
            if (type == ColumnType.MAP) {
                return "MAP";
            }
            if (type == ColumnType.LIST) {
                return "LIST";
            }
            if (type == ColumnType.CALCULATED) {
                return "CALCULATED";
            }
            if (type == ColumnType.COMMENT_BANK) {
                return "COMMENT_BANK";
            }
            if (type == ColumnType.LINK) {
                return "LINK";
            }
            if (type == ColumnType.TEXTAREA) {
                return "TEXTAREA";
            }
            return "TEXT";
        }

        public String getData() {
            return data;
        }

        /**
         * Sets jsonData from the decoded text; empty data or a failed decode leaves jsonData as it
         * was.
         */
        public void setData(String data) {
            this.data = data;
            this.changed = true;
            ZenithJSONParser parser = new ZenithJSONParser();
            if (data != null && !data.isEmpty()) {
                try {
                    jsonData = parser.jsonDecode(data, false);
                } catch (Exception ignored) {
                }
            }
        }

        public String getFormattingRules() {
            return formattingRules;
        }

        /**
         * Rebuilds the rule list from a JSON list of maps holding rule, theme and priority; a
         * missing theme becomes "neutral" and a missing or non-integer priority becomes 0. Only
         * MalformedJSONException is caught, leaving the list empty.
         */
        public void setFormattingRules(String formattingRules) {

            this.formattingRules = formattingRules;
            this.changed = true;
            formatRules.clear();


            ZenithJSONParser parser = new ZenithJSONParser();

            try {
                if (formattingRules != null && !formattingRules.isEmpty()) {
                    ZPEList rules = (ZPEList) parser.jsonDecode(formattingRules, false);
                    for (ZPEType t : rules) {
                        ZPEMap d = (ZPEMap) t;
                        ZPEType themeValue = d.get(new ZPEString("theme"));
                        ZPEType priorityValue = d.get(new ZPEString("priority"));
                        int priority = 0;
                        if (priorityValue != null) {
                            try {
                                priority = Integer.parseInt(priorityValue.toString());
                            } catch (NumberFormatException ignored) {
                                priority = 0;
                            }
                        }
                        FormatRule rule = new FormatRule(
                                d.get(new ZPEString("rule")).toString(),
                                themeValue == null ? "neutral" : themeValue.toString(),
                                priority
                        );
                        formatRules.add(rule);
                    }
                }
            } catch (MalformedJSONException ignored) {
            }
        }

        public ArrayList<FormatRule> getFormatRules() {
            return formatRules;
        }

        public String getSheetId() {
            return sheetId;
        }

        public void setSheetId(String sheetId) {
            this.sheetId = sheetId;
            this.changed = true;
        }

        public int getDisplayOrder() {
            return displayOrder;
        }

        public void setDisplayOrder(int displayOrder) {

            this.displayOrder = displayOrder;
            this.changed = true;
        }

        public int getDisplayWidth() {
            return displayWidth;
        }

        /**
         * Negative widths become 0, and an unchanged width does not mark the column changed, since
         * margin events arrive often.
         */
        public void setDisplayWidth(int displayWidth) {
            int normalised = Math.max(0, displayWidth);
            if (this.displayWidth == normalised) return;
            this.displayWidth = normalised;
            this.changed = true;
        }

        public String getOldName() {
            return oldName;
        }

        public void setOldName(String name) {
            this.oldName = name;
            this.changed = true;
        }

        public boolean isHidden() {
            return hidden;
        }

        public void setHidden(boolean hidden) {
            this.hidden = hidden;
            this.changed = true;
        }

        public boolean isRemoved() {
            return this.remove;
        }

        /**
         * A removed column's display order becomes 9999 and its previous order is saved once, so
         * removing it twice keeps the real one. Example: order 3 becomes 9999 on removal and 3
         * again on restore; a column never removed keeps its order.
         */
        public void setRemoved(boolean removed) {
            this.remove = removed;
            this.changed = true;

            if (removed) {
                if (displayOrder != 9999) {
                    this.oldDisplayOrder = this.displayOrder;
                }
                this.displayOrder = 9999;
            } else {
                if (this.oldDisplayOrder != -1) {
                    this.displayOrder = this.oldDisplayOrder;
                }
            }


        }

        /**
         * Matching ignores case and accepts underscore or space spellings; any other text gives
         * TEXT. The argument must not be null.
         */
        public void setTypeFromString(String type) {
            if (type.equalsIgnoreCase("map")) {
                this.type = ColumnType.MAP;
            } else if (type.equalsIgnoreCase("list")) {
                this.type = ColumnType.LIST;
            } else if (type.equalsIgnoreCase("calculated")) {
                this.type = ColumnType.CALCULATED;
            } else if (type.equalsIgnoreCase("comment_bank") || type.equalsIgnoreCase("comment bank")) {
                this.type = ColumnType.COMMENT_BANK;
            } else if (type.equalsIgnoreCase("link")) {
                this.type = ColumnType.LINK;
            } else if (type.equalsIgnoreCase("textarea") || type.equalsIgnoreCase("text area")) {
                this.type = ColumnType.TEXTAREA;
            } else {
                this.type = ColumnType.TEXT;
            }
            this.changed = true;
        }

        /**
         * Called after saving: clears the changed and new flags and forgets the old name.
         */
        public void markClean() {
            this.changed = false;
            this.newlyCreated = false;
            this.oldName = "";
        }
    }

    /**
     * Parsed from and written to JSON by this class; null bounds mean no limit.
     */
    public static class ValidationRules {
        public boolean required;
        public boolean numeric;
        public boolean wholeNumber;
        public Integer minimumLength;
        public Integer maximumLength;
        public Double minimumValue;
        public Double maximumValue;
        public Double percentageOf;
        public String pattern = "";

        /**
         * Missing or empty JSON gives defaults; a failure part-way keeps the fields read before it
         * and leaves the rest at their defaults.
         */
        public static ValidationRules fromJson(String json) {
            ValidationRules rules = new ValidationRules();
            if (json == null || json.trim().isEmpty()) return rules;
            try {
                ZPEMap map = (ZPEMap) new ZenithJSONParser().jsonDecode(json, false);
                rules.required = bool(map, "required");
                rules.numeric = bool(map, "numeric");
                rules.wholeNumber = bool(map, "whole_number");
                rules.minimumLength = integer(map, "minimum_length");
                rules.maximumLength = integer(map, "maximum_length");
                rules.minimumValue = decimal(map, "minimum_value");
                rules.maximumValue = decimal(map, "maximum_value");
                rules.percentageOf = decimal(map, "percentage_of");
                ZPEType patternValue = map.get(new ZPEString("pattern"));
                rules.pattern = patternValue == null ? "" : patternValue.toString();
            } catch (Exception ignored) {
            }
            return rules;
        }

        private static boolean bool(ZPEMap map, String key) {
            ZPEType value = map.get(new ZPEString(key));
            return value != null && Boolean.parseBoolean(value.toString());
        }

        /**
         * An absent key gives null; text that is not an integer throws, which fromJson catches.
         */
        private static Integer integer(ZPEMap map, String key) {
            String value = value(map, key);
            return value.isEmpty() ? null : Integer.valueOf(value);
        }

        private static Double decimal(ZPEMap map, String key) {
            String value = value(map, key);
            return value.isEmpty() ? null : Double.valueOf(value);
        }

        private static String value(ZPEMap map, String key) {
            ZPEType value = map.get(new ZPEString(key));
            return value == null ? "" : value.toString();
        }

        private static void put(ZPEMap map, String key, Object value) {
            map.put(new ZPEString(key), new ZPEString(value == null ? "" : value.toString()));
        }

        /**
         * Whole values lose their decimal part. Example: 5.0 gives "5", 2.5 gives "2.5".
         */
        private static String displayNumber(double value) {
            return value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value);
        }

        /**
         * Null when no positive base is set or the value is blank or not a number. Example: 1 of 3
         * gives "33.33%", since at most two decimals are kept.
         */
        public String displayPercentage(Object value) {
            if (percentageOf == null || percentageOf <= 0 || value == null || value.toString().trim().isEmpty()) return null;
            try {
                double number = Double.parseDouble(value.toString().trim());
                return new DecimalFormat("0.##").format(number * 100.0 / percentageOf) + "%";
            } catch (NumberFormatException ignored) {
                return null;
            }
        }

        /**
         * Checks in order: required, then empty values pass, lengths, a numeric parse when any
         * number rule is set, whole number, minimum, maximum, and a full-text pattern match.
         * Example: minimum 0 and maximum 10 reject "12" with "The value cannot be greater than
         * 10."
         */
        public String validate(Object value) {
            String text = value == null ? "" : value.toString();
            if (required && text.trim().isEmpty()) return "A value is required.";
            if (text.isEmpty()) return null;
            if (minimumLength != null && text.length() < minimumLength) {
                return "The value must contain at least " + minimumLength + " characters.";
            }
            if (maximumLength != null && text.length() > maximumLength) {
                return "The value cannot contain more than " + maximumLength + " characters.";
            }

            Double number = null;
            if (numeric || wholeNumber || minimumValue != null || maximumValue != null) {
                try {
                    number = Double.parseDouble(text.trim());
                } catch (NumberFormatException exception) {
                    return "The value must be numeric.";
                }
            }
            if (wholeNumber && (number != null && number != Math.rint(number))) {
                return "The value must be a whole number.";
            }
            if (minimumValue != null && number != null && number < minimumValue) {
                return "The value cannot be less than " + displayNumber(minimumValue) + ".";
            }
            if (maximumValue != null && number != null && number > maximumValue) {
                return "The value cannot be greater than " + displayNumber(maximumValue) + ".";
            }
            if (pattern != null && !pattern.isEmpty()) {
                try {
                    if (!Pattern.matches(pattern, text)) return "The value does not match the required pattern.";
                } catch (PatternSyntaxException exception) {
                    return "The configured pattern is invalid.";
                }
            }
            return null;
        }

        /**
         * Every field is written as a string and nulls as "", which fromJson reads back as null,
         * so a round trip keeps the rules.
         */
        public String toJson() {
            ZPEMap map = new ZPEMap();
            map.put(new ZPEString("required"), new ZPEString(Boolean.toString(required)));
            map.put(new ZPEString("numeric"), new ZPEString(Boolean.toString(numeric)));
            map.put(new ZPEString("whole_number"), new ZPEString(Boolean.toString(wholeNumber)));
            put(map, "minimum_length", minimumLength);
            put(map, "maximum_length", maximumLength);
            put(map, "minimum_value", minimumValue);
            put(map, "maximum_value", maximumValue);
            put(map, "percentage_of", percentageOf);
            map.put(new ZPEString("pattern"), new ZPEString(pattern == null ? "" : pattern));
            return new ZenithJSONParser().jsonEncode(map);
        }
    }

    /**
     * One conditional formatting rule: the condition text for evaluateCondition and a theme that
     * selects its colours for the current mode.
     */
    public static class FormatRule {

        String rule;
        int priority;
        String theme;

        public FormatRule(String rule, String theme, int priority) {

            this.rule = rule;
            this.priority = priority;
            this.theme = theme == null ? "neutral" : theme;
        }

        public Color getForegroundColour()
        {
            switch (normalisedTheme()) {
                case "information":
                    return BalfLafManager.getInstance().isDarkModeEnabled()
                            ? new Color(170, 210, 245)
                            : new Color(20, 55, 90);
                case "success":
                    return BalfLafManager.getInstance().isDarkModeEnabled()
                            ? new Color(170, 230, 190)
                            : new Color(30, 90, 55);
                case "focus":
                    return BalfLafManager.getInstance().isDarkModeEnabled()
                            ? new Color(220, 190, 245)
                            : new Color(75, 45, 100);
                case "warning":
                    return BalfLafManager.getInstance().isDarkModeEnabled()
                            ? new Color(255, 215, 155)
                            : new Color(125, 80, 20);
                case "concern":
                    return BalfLafManager.getInstance().isDarkModeEnabled()
                            ? new Color(255, 190, 190)
                            : new Color(120, 45, 45);
                case "neutral":
                default:
                    return BalfLafManager.getInstance().isDarkModeEnabled()
                            ? new Color(225, 225, 225)
                            : new Color(40, 40, 40);
            }
        }

        public Color getBackgroundColour()
        {
            switch (normalisedTheme()) {
                case "information":
                    return BalfLafManager.getInstance().isDarkModeEnabled()
                            ? new Color(24, 48, 72)
                            : new Color(225, 238, 250);
                case "success":
                    return BalfLafManager.getInstance().isDarkModeEnabled()
                            ? new Color(24, 64, 40)
                            : new Color(226, 245, 232);
                case "focus":
                    return BalfLafManager.getInstance().isDarkModeEnabled()
                            ? new Color(54, 38, 70)
                            : new Color(240, 232, 247);
                case "warning":
                    return BalfLafManager.getInstance().isDarkModeEnabled()
                            ? new Color(82, 55, 20)
                            : new Color(255, 240, 210);
                case "concern":
                    return BalfLafManager.getInstance().isDarkModeEnabled()
                            ? new Color(75, 32, 32)
                            : new Color(250, 230, 230);
                case "neutral":
                default:
                    return BalfLafManager.getInstance().isDarkModeEnabled()
                            ? new Color(62, 62, 62)
                            : new Color(235, 235, 235);
            }
        }

        /**
         * Example: " Warning " gives "warning" and "Needs-Focus" gives "needs_focus", which
         * matches no case and uses the neutral colours.
         */
        private String normalisedTheme() {
            if (theme == null || theme.trim().isEmpty()) {
                return "neutral";
            }
            return theme.trim().toLowerCase().replace(" ", "_").replace("-", "_");
        }

    }

    /**
     * Combo box used as a cell editor: a digit n picks the nth item counting from 1 (0 does
     * nothing), another character picks the item equal to that single character, and Backspace or
     * Delete clears the editor text. Losing focus with text matching no item selects the first
     * item.
     */
    public static class DataTableComboBox extends BalfComboBox<String>
    {
        private final DataTable table;


        public DataTableComboBox(String[] items, String selected, DataTable table)
        {
            super(items);
            this.table = table;


            if(selected != null)
            {
                for(String item : items)
                {
                    if(item.equals(selected))
                    {
                        setSelectedItem(item);
                    }
                }
            }

            setEditable(false);


            JTextField editor = (JTextField) getEditor().getEditorComponent();

            editor.addKeyListener(new KeyAdapter() {


                @Override
                public void keyTyped(KeyEvent e) {
                    char keyChar = e.getKeyChar();


                    // Handle digit keys for numeric jumps
                    if (Character.isDigit(keyChar)) {

                        int index = Character.getNumericValue(keyChar);

                        if (index > 0 && index <= getItemCount()) {
                            setSelectedIndex(index - 1);
                            editor.setText(getItemAt(index - 1));
                        }

                        e.consume();

                    } else if (e.getKeyChar() ==  '\b' || e.getKeyChar() == '\u007F') {


                        editor.setText("");


                    } else {

                        // Handle other keys by selecting an item equal to the typed character
                        int matchIndex = -1;

                        String input = "" + keyChar;
                        for (int i = 0; i < getItemCount(); i++) {
                            if (getItemAt(i).equals(input)) {

                                matchIndex = i;
                                break;
                            }
                        }

                        if (matchIndex >= 0) {

                            setSelectedIndex(matchIndex);
                            editor.setText(getItemAt(matchIndex));
                        }

                        e.consume();
                    }
                }
            });

            editor.addFocusListener(new FocusAdapter()
            {
                @Override
                public void focusLost(FocusEvent e)
                {
                    String input = editor.getText();
                    boolean matchFound = false;

                    for(int i = 0; i < getItemCount(); i++)
                    {
                        if (getItemAt(i).equals(input))
                        {
                            matchFound = true;
                            break;
                        }
                    }

                    if (!matchFound)
                    {
                        if (getItemCount() > 0)
                        {
                            setSelectedIndex(0);
                            editor.setText(getItemAt(0));
                        }
                    }

                    editor.setForeground(Color.BLACK);
                }
            });
        }

    }

    /**
     * Holds the map behind its options; isMapComboBoxColumn recognises map columns by this editor
     * class.
     */
    public static class MapComboBox<S> extends DataTableComboBox
    {
        private final ZPEMap map;

        public MapComboBox(String[] items, String selectedItem, DataTable table, ZPEMap m)
        {
            super(items, selectedItem, table);
            map = m;
        }


    }

    /**
     * Holds the comment bank behind its bands; isBankComboBoxColumn recognises comment-bank
     * columns by this editor class.
     */
    public static class BankComboBox<S> extends DataTableComboBox
    {
        private final ZPEMap map;

        public BankComboBox(String[] items, String selectedItem, DataTable table, ZPEMap m)
        {
            super(items, selectedItem, table);
            map = m;
        }

    }

    /**
     * Holds the list behind its options; isListComboBoxColumn recognises list columns by this
     * editor class.
     */
    public static class ListComboBox<S> extends DataTableComboBox
    {
        private final ZPEList list;

        public ListComboBox(String[] items, String selectedItem, DataTable table, ZPEList l)
        {
            super(items, selectedItem, table);
            list = l;
        }

    }

    /**
     * A choice in a link combo box: the label is what the box shows, and an empty uuid stands for
     * no link.
     */
    public static final class LinkChoice {
        private final String rowUuid;
        private final String label;

        private LinkChoice(String rowUuid, String label) {
            this.rowUuid = rowUuid;
            this.label = label;
        }

        public String getRowUuid() {
            return rowUuid;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Edits a lookup link cell with a choice box; choosing "(None)" stores null rather than "".
     */
    public static class LinkCellEditor extends AbstractCellEditor implements TableCellEditor {
        private final BalfComboBox<LinkChoice> comboBox;

        public LinkCellEditor(Map<String, String> labels) {
            comboBox = createLinkChoiceComboBox(labels);
            // On a cell already selected the first click opens the dropdown, so the second one
            // arrives here: the double-click is handed back to the table, which follows the link.
            comboBox.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent event) {
                    if (event.getClickCount() == 2 && comboBox.getParent() != null) {
                        MouseEvent tableEvent = SwingUtilities.convertMouseEvent(comboBox, event, comboBox.getParent());
                        cancelCellEditing();
                        tableEvent.getComponent().dispatchEvent(tableEvent);
                    }
                }
            });
        }

        @Override
        public boolean isCellEditable(EventObject e) {
            // The second press of a double-click opens no dropdown, so the table's double-click
            // follows the link.
            return !(e instanceof MouseEvent) || ((MouseEvent) e).getClickCount() < 2;
        }

        @Override
        public Object getCellEditorValue() {
            LinkChoice choice = (LinkChoice) comboBox.getSelectedItem();
            return choice == null || choice.rowUuid.isEmpty() ? null : choice.rowUuid;
        }

        /**
         * Selects the choice whose uuid equals the cell value, falling back to "(None)" when none
         * does.
         */
        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            String selectedUuid = value == null ? "" : value.toString();
            for (int index = 0; index < comboBox.getItemCount(); index++) {
                LinkChoice choice = comboBox.getItemAt(index);
                if (Objects.equals(selectedUuid, choice.rowUuid)) {
                    comboBox.setSelectedIndex(index);
                    return comboBox;
                }
            }
            comboBox.setSelectedIndex(0);
            return comboBox;
        }
    }

    /**
     * Draws link cells with their own blue shading, hover highlight and selection colour; format
     * rules and review markers are not applied. The labels map is kept as given, not copied.
     */
    public static class LinkCellRenderer extends DefaultTableCellRenderer {
        private final DataTable dataTable;
        private final Map<String, String> labels;
        private final boolean synchronised;
        private final Icon lockIcon = new LinkLockIcon();

        public LinkCellRenderer(DataTable dataTable, Map<String, String> labels, boolean synchronised) {
            this.dataTable = dataTable;
            this.labels = labels;
            this.synchronised = synchronised;
            setOpaque(true);
            setIconTextGap(8);
            setToolTipText(synchronised
                    ? "Synchronised value — edit it in the source table"
                    : "Lookup value — choose a source record");
        }

        public String getDisplayValue(Object value) {
            String uuid = value == null ? null : value.toString();
            // null and "" (no link) show as empty text, and a uuid without a label shows "Missing linked record".
            return uuid == null || uuid.isEmpty() ? "" : labels.getOrDefault(uuid, "Missing linked record");
        }

        @Override
        protected void setValue(Object value) {
            super.setValue(getDisplayValue(value));
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            boolean dark = BalfLafManager.getInstance().isDarkModeEnabled();
            boolean hovered = dataTable.rolloverRow == row && dataTable.rolloverColumn == column;
            // The cell counts as selected when JTable says so or when it is the selected row and
            // column.
            boolean selectedCell = isSelected || dataTable.getSelectedRow() == row && dataTable.getSelectedColumn() == column;
            if (selectedCell) {
                label.setBackground(new Color(255, 102, 0));
                label.setForeground(ColourUtils.getReadableTextColour(new Color(255, 102, 0)));
            } else if (dark) {
                label.setBackground(hovered ? new Color(42, 57, 68)
                        : (row % 2 == 0 ? new Color(30, 42, 51) : new Color(26, 37, 45)));
                label.setForeground(new Color(218, 231, 239));
            } else {
                label.setBackground(hovered ? new Color(220, 237, 246)
                        : (row % 2 == 0 ? new Color(235, 245, 250) : new Color(229, 241, 247)));
                label.setForeground(new Color(35, 61, 76));
            }

            int top = 0, left = 0, bottom = 0, right = 0;
            if (dataTable.areCellBordersVisible()) {
                right = 1;
                bottom = 1;
                left = 1;
                top = 1;
            } else {
                if (row == 0) top = 1;
                if (row == table.getRowCount() - 1) bottom = 1;
                if (column == 0) left = 1;
                if (column == table.getColumnCount() - 1) right = 1;
            }
            Color borderColor = BalfLafManager.getInstance().isDarkModeEnabled() ? new Color(51, 51, 51) : Color.LIGHT_GRAY;
            Border border = BorderFactory.createCompoundBorder(
                    new MatteBorder(top, left, bottom, right, borderColor),
                    BorderFactory.createEmptyBorder(0, 4, 0, 4));
            label.setBorder(border);
            label.setHorizontalAlignment(SwingConstants.LEFT);
            // The lock appears only on a hovered synchronised cell, right of the text.
            label.setIcon(hovered && synchronised ? lockIcon : null);
            label.setHorizontalTextPosition(SwingConstants.LEFT);
            return label;
        }
    }

    /**
     * A 13 by 14 lock drawn in the component's foreground: an arc for the shackle, a rounded body,
     * and a keyhole cut in the background colour.
     */
    private static final class LinkLockIcon implements Icon {
        @Override public int getIconWidth() { return 13; }
        @Override public int getIconHeight() { return 14; }

        @Override
        public void paintIcon(Component component, Graphics graphics, int x, int y) {
            Graphics2D g2 = (Graphics2D) graphics.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(component.getForeground());
            g2.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g2.drawArc(x + 3, y + 1, 7, 8, 0, 180);
            g2.fillRoundRect(x + 1, y + 6, 11, 8, 3, 3);
            g2.setColor(component.getBackground());
            g2.fillOval(x + 6, y + 9, 2, 3);
            g2.dispose();
        }
    }

    /**
     * A comment-bank cell value: the chosen band and the comment picked for it; shown as the
     * comment when there is one, otherwise the band.
     */
    public static class CommentBankValue
    {
        public String band;
        public String comment;

        public CommentBankValue(String band, String comment)
        {
            this.band = band;
            this.comment = comment;
        }

        public static String toJson(String band, String comment)
        {
            return "{\"band\":\"" + escapeJson(band) + "\",\"comment\":\"" + escapeJson(comment) + "\"}";
        }

        /**
         * Backslashes are escaped first so those added for quotes and control characters are not
         * doubled; null becomes "".
         */
        private static String escapeJson(String value)
        {
            if (value == null) return "";
            return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
        }

        @Override
        public String toString()
        {
            return comment != null && !comment.isEmpty() ? comment : band;
        }

        public String toJson()
        {
            return toJson(band, comment);
        }

    }

    /**
     * Label for comment-bank cells, drawing a rounded box with three dots 8 pixels from the right
     * edge, blurred in row focus mode unless its row is selected.
     */
    public static class BankCellLabel extends JLabel {
        private final boolean rowSelected;
        private final boolean rowFocus;

        public BankCellLabel(String text, boolean rowSelected, boolean rowFocus) {
            super(text);
            this.rowSelected = rowSelected;
            this.rowFocus = rowFocus;
            setOpaque(true);
        }

        @Override
        protected void paintComponent(Graphics g) {
            if (!rowSelected && rowFocus) {
                paintBlurredRenderer(this, g);
                return;
            }

            super.paintComponent(g);
            paintBankIcon(g);
        }

        private void paintBankIcon(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            int size = 13;
            int x = getWidth() - size - 8;
            int y = (getHeight() - size) / 2;

            g2.setStroke(new BasicStroke(1.3f));
            g2.setColor(new Color(130, 130, 130));

            // Rounded outline
            g2.drawRoundRect(x, y, size, size - 2, 5, 5);

            // Three dots inside the outline
            int dotY = y + (size / 2);
            g2.fillOval(x + 3, dotY - 1, 2, 2);
            g2.fillOval(x + 6, dotY - 1, 2, 2);
            g2.fillOval(x + 9, dotY - 1, 2, 2);

            g2.dispose();
        }
    }

    /**
     * Label for map cells, drawing a right-pointing arrow near the right edge, blurred in row
     * focus mode unless its row is selected.
     */
    public static class MapCellLabel extends JLabel {
        private final boolean rowSelected;
        private final boolean rowFocus;

        public MapCellLabel(String text, boolean rowSelected, boolean rowFocus) {
            super(text);
            this.rowSelected = rowSelected;
            this.rowFocus = rowFocus;
            setOpaque(true);
        }

        @Override
        protected void paintComponent(Graphics g) {
            if (!rowSelected && rowFocus) {
                paintBlurredRenderer(this, g);
                return;
            }

            super.paintComponent(g);
            paintMapIcon(g);
        }

        private void paintMapIcon(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            int x = getWidth() - 16;
            int y = getHeight() / 2;

            g2.setStroke(new BasicStroke(1.6f));
            g2.setColor(new Color(120, 120, 120));

            // Horizontal line
            g2.drawLine(x - 6, y, x + 3, y);

            // Arrow head
            g2.drawLine(x, y - 4, x + 4, y);
            g2.drawLine(x, y + 4, x + 4, y);

            g2.dispose();
        }
    }

    /**
     * Label for list cells, drawing a down-pointing triangle 8 pixels from the right edge, blurred
     * in row focus mode unless its row is selected.
     */
    public static class DropdownCellLabel extends JLabel {
        private final boolean rowSelected;
        private final boolean rowFocus;

        public DropdownCellLabel(String text, boolean rowSelected, boolean rowFocus) {
            super(text);
            this.rowSelected = rowSelected;
            this.rowFocus = rowFocus;
            setOpaque(true);
        }

        @Override
        protected void paintComponent(Graphics g) {
            if (!rowSelected && rowFocus) {
                paintBlurredRenderer(this, g);
                return;
            }

            super.paintComponent(g);
            paintDropdownIcon(g);
        }

        private void paintDropdownIcon(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            int w = 8;
            int h = 5;
            int x = getWidth() - w - 8;
            int y = (getHeight() - h) / 2;

            g2.setColor(new Color(120, 120, 120));

            Polygon arrow = new Polygon();
            arrow.addPoint(x, y);
            arrow.addPoint(x + w, y);
            arrow.addPoint(x + (w / 2), y + h);

            g2.fillPolygon(arrow);
            g2.dispose();
        }
    }

    /**
     * Uses CellRenderer for colours, font and border. The row being edited gets this wrapping area
     * as it is; a selected row grows to fit the wrapped text; other rows go back to the default
     * height and show one line cut to fit.
     */
    private class TextAreaCellRenderer extends JTextArea implements TableCellRenderer {
        private final CellRenderer standardRenderer = new CellRenderer(DataTable.this);

        TextAreaCellRenderer() {
            setLineWrap(true);
            setWrapStyleWord(true);
            setOpaque(true);
            setMargin(new Insets(4, 0, 4, 0));
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            String text = value == null ? "" : value.toString();
            setText(text);
            Component standardCell = standardRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            setFont(standardCell.getFont());
            setBackground(standardCell.getBackground());
            setForeground(standardCell.getForeground());
            if (standardCell instanceof JComponent) {
                setBorder(((JComponent) standardCell).getBorder());
            }
            if (table.isEditing() && table.getEditingRow() == row) {
                return this;
            }
            if (table.isRowSelected(row)) {
                setText(text);
                int width = table.getColumnModel().getColumn(column).getWidth();
                // Sizing the area to the column width and a tall height lets its preferred height
                // report the wrapped text height.
                setSize(Math.max(1, width), Short.MAX_VALUE);
                int preferredHeight = Math.max(table.getRowHeight(), getPreferredSize().height);
                if (table.getRowHeight(row) != preferredHeight) {
                    table.setRowHeight(row, preferredHeight);
                }
                return this;
            }
            int normalHeight = table.getRowHeight();
            if (table.getRowHeight(row) != normalHeight) {
                table.setRowHeight(row, normalHeight);
            }
            if (standardCell instanceof JLabel) {
                JLabel label = (JLabel) standardCell;
                label.setText(truncateToFit(text, label, table.getColumnModel().getColumn(column).getWidth()));
            }
            return standardCell;
        }

        /**
         * Joins lines into one and finds, by binary search, the longest prefix that fits with
         * "..." after it; middle rounds up so the search moves forward. Example: 5 characters of
         * room for "abcdefgh..." gives "abcde...". With no room for "..." it returns "..." alone.
         */
        private String truncateToFit(String value, JLabel label, int cellWidth) {
            String singleLine = value.replace('\r', ' ').replace('\n', ' ');
            java.awt.Insets insets = label.getInsets();
            int availableWidth = cellWidth - insets.left - insets.right;
            Icon icon = label.getIcon();
            if (icon != null) {
                availableWidth -= icon.getIconWidth() + label.getIconTextGap();
            }
            java.awt.FontMetrics metrics = label.getFontMetrics(label.getFont());
            if (metrics.stringWidth(singleLine) <= availableWidth) {
                return singleLine;
            }
            String ellipsis = "...";
            int ellipsisWidth = metrics.stringWidth(ellipsis);
            if (availableWidth <= ellipsisWidth) {
                return ellipsis;
            }
            int low = 0;
            int high = singleLine.length();
            while (low < high) {
                int middle = (low + high + 1) / 2;
                String candidate = singleLine.substring(0, middle).stripTrailing();
                if (metrics.stringWidth(candidate) + ellipsisWidth <= availableWidth) {
                    low = middle;
                } else {
                    high = middle - 1;
                }
            }
            return singleLine.substring(0, low).stripTrailing() + ellipsis;
        }
    }

    /**
     * Edits a text-area cell in a wrapping text area; Ctrl+Enter commits, while plain Enter stays
     * with the area, and the row grows to fit as editing starts and stops.
     */
    private class TextAreaCellEditor extends AbstractCellEditor implements TableCellEditor {
        private final JTextArea area = new JTextArea();
        private int editingRow = -1;
        private int editingColumn = -1;

        TextAreaCellEditor() {
            area.setLineWrap(true);
            area.setWrapStyleWord(true);
            area.setMargin(new Insets(4, 0, 4, 0));
            area.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK), "finishMultiLineEdit");
            area.getActionMap().put("finishMultiLineEdit", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    stopCellEditing();
                }
            });
        }

        private void resizeEditingRowToContent() {
            if (editingRow < 0 || editingRow >= getRowCount()) {
                return;
            }
            if (editingColumn < 0 || editingColumn >= getColumnCount()) {
                return;
            }
            int width = getColumnModel().getColumn(editingColumn).getWidth();
            area.setSize(Math.max(1, width), Short.MAX_VALUE);
            int height = Math.max(getRowHeight(), area.getPreferredSize().height);
            if (getRowHeight(editingRow) != height) {
                setRowHeight(editingRow, height);
            }
        }

        @Override
        public boolean stopCellEditing() {
            resizeEditingRowToContent();
            return super.stopCellEditing();
        }

        @Override
        public Object getCellEditorValue() {
            return area.getText();
        }

        /**
         * Styled from the renderer drawn as selected and focused; the caret move to the end is
         * queued so it runs once the area is shown.
         */
        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            editingRow = row;
            editingColumn = column;
            area.setText(value == null ? "" : value.toString());
            area.setFont(table.getFont());
            TableCellRenderer renderer = table.getCellRenderer(row, column);
            Component renderedCell = renderer.getTableCellRendererComponent(table, value, true, true, row, column);
            if (renderedCell instanceof JComponent) {
                area.setBorder(((JComponent) renderedCell).getBorder());
            }
            area.setFont(renderedCell.getFont());
            area.setBackground(renderedCell.getBackground());
            area.setForeground(renderedCell.getForeground());
            area.setCaretColor(renderedCell.getForeground());
            area.setSelectionColor(UIUtils.getAccentColour());
            area.setSelectedTextColor(ColourUtils.getReadableTextColour(UIUtils.getAccentColour()));
            resizeEditingRowToContent();
            SwingUtilities.invokeLater(() -> area.setCaretPosition(area.getText().length()));
            return area;
        }
    }
}
