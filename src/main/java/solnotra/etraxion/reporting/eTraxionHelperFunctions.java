/*
 * Persists a spreadsheet-style project in SQLite and moves it between the database and the Swing
 * table: logical tables, column definitions, rows, settings, macros, record markings and a cell
 * change log. Every data column of every table is one TEXT column of report_data, named by its
 * column id, added when the column is first saved and dropped when it is removed.
 * initialiseDatabase must run on a file before the other calls, which read its tables. Loading
 * records each row's version and each cell's stored text on the DataTable. Saving writes only
 * cells that differ from those originals, and merging uses the same versions and originals to
 * bring in other windows' saves without overwriting local edits.
 */
package solnotra.etraxion.reporting;

import java.awt.Component;
import java.awt.Window;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.swing.JFrame;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

/**
 * The project's SQLite persistence. A .db file holds the logical tables (etraxion_tables), their
 * column definitions (column_info), every table's rows in report_data (one TEXT column per column
 * id), macros, settings, record markings and a log of cell changes. row_version, column_version and
 * marking_version are bumped on every write, because other windows on the same file detect changes
 * through them.
 */
public final class eTraxionHelperFunctions {

    /**
     * Run in this order by initialiseDatabase. IF NOT EXISTS makes rerunning them on an existing
     * file change nothing. report_data starts with only its three bookkeeping columns; each data
     * column is added later by ALTER TABLE, and the table_id index serves the per-table WHERE
     * clauses used by every read and delete.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE IF NOT EXISTS report_data (row_uuid TEXT PRIMARY KEY, row_version INTEGER DEFAULT 0, table_id TEXT)",
            "CREATE INDEX IF NOT EXISTS report_data_table ON report_data (table_id)",
            "CREATE TABLE IF NOT EXISTS column_info (column_id TEXT PRIMARY KEY, column_name TEXT, column_type TEXT, column_data TEXT, "
                    + "column_formatting TEXT, column_validation TEXT, sheet_id TEXT, display_order INTEGER DEFAULT 0, "
                    + "display_width INTEGER DEFAULT 0, column_version INTEGER DEFAULT 0, table_id TEXT)",
            "CREATE TABLE IF NOT EXISTS etraxion_tables (table_id TEXT PRIMARY KEY, table_name TEXT NOT NULL, "
                    + "display_order INTEGER DEFAULT 0, table_version INTEGER DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS macros (macro_id TEXT PRIMARY KEY, macro_name TEXT, code TEXT, table_id TEXT, "
                    + "trigger_type TEXT, trigger_column_id TEXT, button_icon TEXT, button_color TEXT)",
            "CREATE TABLE IF NOT EXISTS settings (setting_id TEXT PRIMARY KEY, setting_value TEXT, setting_version INTEGER DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS marking_definitions (marking_id TEXT PRIMARY KEY, marking_name TEXT, marking_colour TEXT, "
                    + "display_order INTEGER DEFAULT 0, marking_version INTEGER DEFAULT 0)",
            // AUTOINCREMENT keeps MAX(rowid) growing after deletes, which the change signature relies on.
            "CREATE TABLE IF NOT EXISTS record_markings (assignment_id INTEGER PRIMARY KEY AUTOINCREMENT, table_id TEXT NOT NULL, "
                    + "row_uuid TEXT NOT NULL, marking_id TEXT NOT NULL, UNIQUE (table_id, row_uuid, marking_id))",
            "CREATE TABLE IF NOT EXISTS cell_changes (change_id INTEGER PRIMARY KEY AUTOINCREMENT, table_id TEXT, row_uuid TEXT, "
                    + "column_id TEXT, old_value TEXT, new_value TEXT, changed_by TEXT, changed_at INTEGER)",
            "CREATE INDEX IF NOT EXISTS cell_changes_cell ON cell_changes (row_uuid, column_id)"
    };

    /**
     * Key of the settings row holding the project name. Saving writes it only for a new file or
     * dirty metadata, and loading returns it.
     */
    private static final String PROJECT_NAME_SETTING = "project.name";

    /**
     * Only static methods, so no instance is ever made.
     */
    private eTraxionHelperFunctions() {}

    /**
     * Read-only snapshot of one etraxion_tables row. The constructor is package-private, so
     * instances come from this package's reads, such as getLogicalTables.
     */
    public static final class LogicalTable {
        public final String id;
        public final String name;
        public final int displayOrder;

        LogicalTable(String id, String name, int displayOrder) {
            this.id = id;
            this.name = name;
            this.displayOrder = displayOrder;
        }

        @Override
        public String toString() {
            // A component that renders items through toString shows the table's name.
            return name;
        }
    }

    /**
     * Like Runnable, but allowed to throw SQLException, so the lambdas given to inTransaction can
     * call update and the other helpers directly.
     */
    private interface SqlWork {
        void run() throws SQLException;
    }

    /**
     * Inside a caller's transaction the work just runs, so the caller decides when to commit. On an
     * auto-commit connection it runs as one transaction of its own.
     */
    private static void inTransaction(Connection conn, SqlWork work) throws SQLException {
        // Auto-commit off means the caller already holds a transaction. Nothing is committed or
        // rolled back here, and an exception reaches the caller, who decides whether to roll back.
        if (!conn.getAutoCommit()) {
            work.run();
            return;
        }
        // Turning auto-commit off opens the transaction that every statement of the work joins.
        conn.setAutoCommit(false);
        try {
            work.run();
            conn.commit();
        } catch (SQLException | RuntimeException e) {
            // Any statement of the work that failed undoes the earlier ones too, so the file never
            // keeps half of the work. The exception is then rethrown unchanged.
            conn.rollback();
            throw e;
        } finally {
            // Runs after commit or rollback, so the connection goes back to the auto-commit mode
            // it arrived in.
            conn.setAutoCommit(true);
        }
    }

    /**
     * A missing file becomes a new empty database. The default rollback journal is kept, because
     * the file watcher notices other windows' saves through the main file's size and time.
     */
    public static Connection getConnection(String path) throws SQLException {
        // A blank path is rejected here, so it never reaches the driver.
        if (path == null || path.trim().isEmpty()) {
            throw new SQLException("No database file is open.");
        }
        // SQLite's JDBC URL is the prefix followed by the file path.
        Connection conn = DriverManager.getConnection("jdbc:sqlite:" + path);
        try (Statement st = conn.createStatement()) {
            // Several windows share one file, so a locked database is waited for briefly.
            st.execute("PRAGMA busy_timeout = 10000");
        }
        // The connection is in auto-commit mode. The caller owns it and must close it.
        return conn;
    }

    public static void initialiseDatabase(Connection conn) throws SQLException {
        // All schema statements run as one transaction, so a failure part way leaves the file
        // without any of them instead of with some.
        inTransaction(conn, () -> {
            try (Statement st = conn.createStatement()) {
                for (String sql : SCHEMA) {
                    st.execute(sql);
                }
            }
        });
    }

    /**
     * Column ids cannot be bound as parameters, so they are pasted into SQL text. Wrapping in
     * double quotes and doubling embedded quotes keeps them one identifier: a"b becomes "a""b".
     */
    public static String quoteIdentifier(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    // ------------------------------------------------------------------ logical tables

    /**
     * A fresh, mutable list in tab order.
     */
    public static ArrayList<LogicalTable> getLogicalTables(Connection conn) throws SQLException {
        ArrayList<LogicalTable> tables = new ArrayList<>();
        // Ties in display_order fall back to name and then id, so the order is the same on every
        // read.
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(
                "SELECT table_id, table_name, display_order FROM etraxion_tables ORDER BY display_order, table_name, table_id")) {
            while (rs.next()) {
                // A NULL name becomes "", so toString never returns null.
                tables.add(new LogicalTable(rs.getString(1), Objects.toString(rs.getString(2), ""), rs.getInt(3)));
            }
        }
        return tables;
    }

    public static LogicalTable createLogicalTable(Connection conn, String name) throws SQLException {
        String id = UUID.randomUUID().toString();
        // The new table goes after every existing tab. With orders 0, 1 and 4 it gets 5; on an
        // empty table MAX is NULL, so COALESCE gives 0.
        try (PreparedStatement st = conn.prepareStatement("INSERT INTO etraxion_tables (table_id, table_name, display_order, table_version) "
                + "VALUES (?, ?, (SELECT COALESCE(MAX(display_order) + 1, 0) FROM etraxion_tables), 0)")) {
            st.setString(1, id);
            st.setString(2, name);
            st.executeUpdate();
        }
        // The row is read back through the same query as getLogicalTables, so the returned object
        // matches what a later listing gives.
        for (LogicalTable table : getLogicalTables(conn)) {
            if (table.id.equals(id)) {
                return table;
            }
        }
        // Reached only when the id just inserted is not found on the re-read.
        throw new SQLException("The new table could not be read back.");
    }

    public static void renameLogicalTable(Connection conn, String tableId, String newName) throws SQLException {
        // Bumping table_version lets other windows on the file notice the rename.
        update(conn, "UPDATE etraxion_tables SET table_name = ?, table_version = table_version + 1 WHERE table_id = ?", newName, tableId);
    }

    /**
     * Removes the table with its rows, columns, macros, markings and per-table settings.
     */
    public static void deleteLogicalTable(Connection conn, String tableId) throws SQLException {
        inTransaction(conn, () -> {
            // Physical columns are dropped first, while column_info still lists them. getColumns
            // reads column_info, so deleting those rows first would leave nothing to drop and the
            // TEXT columns would stay in report_data.
            for (DataTable.DataColumn column : getColumns(conn, tableId)) {
                dropPhysicalColumn(conn, column.getId());
            }
            // report_data holds every table's rows, so only this table's rows are deleted, not the
            // whole table.
            update(conn, "DELETE FROM report_data WHERE table_id = ?", tableId);
            update(conn, "DELETE FROM column_info WHERE table_id = ?", tableId);
            update(conn, "DELETE FROM macros WHERE table_id = ?", tableId);
            update(conn, "DELETE FROM record_markings WHERE table_id = ?", tableId);
            // The two per-table setting keys are built from the table id; other settings are left
            // alone.
            update(conn, "DELETE FROM settings WHERE setting_id = ? OR setting_id = ?", "table.sort." + tableId, "unity_report.settings." + tableId);
            update(conn, "DELETE FROM etraxion_tables WHERE table_id = ?", tableId);
        });
    }

    /**
     * Each id takes its position in the list as its display order.
     */
    public static void reorderLogicalTables(Connection conn, List<String> tableIds) throws SQLException {
        inTransaction(conn, () -> {
            for (int i = 0; i < tableIds.size(); i++) {
                // Index i becomes the display order, so the list [B, A] gives B order 0 and A
                // order 1. Ids missing from the list keep their old order, and an unknown id
                // updates no row.
                update(conn, "UPDATE etraxion_tables SET display_order = ?, table_version = table_version + 1 WHERE table_id = ?",
                        i, tableIds.get(i));
            }
        });
    }

    // ------------------------------------------------------------------ loading

    /**
     * In display order, fully read and marked clean, so they compare equal to unchanged local
     * columns. An unknown table gives an empty list.
     */
    public static ArrayList<DataTable.DataColumn> getColumns(Connection conn, String tableId) throws SQLException {
        ArrayList<DataTable.DataColumn> columns = new ArrayList<>();
        // Ordered by display_order, then column_id, so columns with equal order still come back
        // the same way.
        try (PreparedStatement st = conn.prepareStatement("SELECT column_id, column_name, column_type, column_data, column_formatting, "
                + "column_validation, sheet_id, display_order, display_width, column_version FROM column_info "
                + "WHERE table_id = ? ORDER BY display_order, column_id")) {
            st.setString(1, tableId);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    // The column is built with its stored id, so later saves update this same
                    // column_info row.
                    DataTable.DataColumn column = new DataTable.DataColumn(rs.getString(1));
                    // NULL name, type, data and formatting become "", while validation rules and
                    // sheet id below are passed on as stored, possibly null.
                    column.setName(Objects.toString(rs.getString(2), ""));
                    column.setTypeFromString(Objects.toString(rs.getString(3), ""));
                    column.setData(Objects.toString(rs.getString(4), ""));
                    column.setFormattingRules(Objects.toString(rs.getString(5), ""));
                    column.setValidationRules(rs.getString(6));
                    column.setSheetId(rs.getString(7));
                    column.setDisplayOrder(rs.getInt(8));
                    column.setDisplayWidth(rs.getInt(9));
                    // The stored column_version becomes the column's original version.
                    column.setOriginalVersion(rs.getInt(10));
                    // Marked clean after every setter, so filling in the stored values does not
                    // count as a local change.
                    column.markClean();
                    columns.add(column);
                }
            }
        }
        return columns;
    }

    public static String loadGenericTableData(Connection conn, ReportBuilderMain window, DefaultTableModel model, DataTable table)
            throws SQLException {
        // Applies the window's template as well as filling the table.
        return loadGenericTableData(conn, window, model, table, true);
    }

    /**
     * Fills the model and the table's columns, row ids, versions and original values from the
     * table's stored rows. With applyToWindow the window's report template is loaded as well;
     * without it the window is not touched. Returns the stored project name, or null.
     */
    public static String loadGenericTableData(Connection conn, ReportBuilderMain window, DefaultTableModel model, DataTable table,
                                              boolean applyToWindow) throws SQLException {
        ArrayList<LogicalTable> tables = getLogicalTables(conn);
        // When the file has tables but none with the table's id, the first tab's table is shown
        // instead. A file with no tables keeps the id, and the reads below then find nothing.
        if (!tables.isEmpty() && tables.stream().noneMatch(t -> t.id.equals(table.getLogicalTableId()))) {
            table.setLogicalTableId(tables.get(0).id);
        }
        ArrayList<DataTable.DataColumn> columns = getColumns(conn, table.getLogicalTableId());
        ArrayList<String> ids = new ArrayList<>();
        ArrayList<Integer> versions = new ArrayList<>();
        // readRows fills ids and versions in step with rows, so index r is the same row in all
        // three lists.
        ArrayList<String[]> rows = readRows(conn, table.getLogicalTableId(), columns, ids, versions);

        Object[] names = new Object[columns.size()];
        // data[r][c] holds the model value, which for a comment-bank cell is only its band, not
        // the stored JSON.
        Object[][] data = new Object[rows.size()][columns.size()];
        for (int c = 0; c < columns.size(); c++) {
            names[c] = columns.get(c).getName();
            for (int r = 0; r < rows.size(); r++) {
                data[r][c] = modelValue(columns.get(c), rows.get(r)[c]);
            }
        }

        // Both flags are saved so the finally block can restore them. They are off during the bulk
        // fill so it is not recorded as edits or undo steps.
        boolean tracking = table.isTrackingChanges();
        boolean monitoring = window != null && window.monitorForUndo;
        // The window's undo flag is touched only when the window is being applied.
        if (applyToWindow && window != null) {
            window.monitorForUndo = false;
        }
        table.setTrackingChanges(false);
        try {
            // Replaces every row and column of the model in one call.
            model.setDataVector(data, names);
            // setDataVector cleared the row ids. They go back before the columns are applied,
            // because evaluating calculated columns trims id-less blank rows.
            table.setRowIds(ids);
            // Hidden-column state from the previously shown table is discarded before the new
            // columns are applied.
            table.hiddenColumns.clear();
            table.hiddenColumnData.clear();
            table.updateColumns(columns);
            // Old row versions are cleared so versions of rows from another table do not survive.
            table.clearOriginalRowVersions();
            table.captureOriginalCellValues();
            table.clearAcceptedCommentBankComments();
            for (int r = 0; r < rows.size(); r++) {
                table.setOriginalRowVersion(ids.get(r), versions.get(r));
                for (int c = 0; c < columns.size(); c++) {
                    // The original is the stored text, not the model value, because cellText
                    // produces stored text and saving compares the two. A comment-bank cell's
                    // original is its stored JSON, while its model value is only the band.
                    table.setOriginalCellValue(ids.get(r), columns.get(c).getId(), rows.get(r)[c]);
                    if (columns.get(c).getType() == DataTable.ColumnType.COMMENT_BANK) {
                        // The accepted comment is kept beside the model, keyed by row and column
                        // position.
                        table.setAcceptedCommentBankComment(r, c, commentOf(rows.get(r)[c]));
                    }
                }
            }
            // Read before any is set: each set copies every column's current width into its DataColumn.
            int[] widths = columns.stream().mapToInt(DataTable.DataColumn::getDisplayWidth).toArray();
            // Bounded by both counts, since the JTable may show fewer columns than there are
            // DataColumns. A width of 0 means none was stored, so the default width stays.
            for (int c = 0; c < columns.size() && c < table.getColumnCount(); c++) {
                int width = widths[c];
                if (width > 0) {
                    TableColumn tableColumn = table.getColumnModel().getColumn(c);
                    tableColumn.setPreferredWidth(width);
                    tableColumn.setWidth(width);
                }
            }
            // A freshly loaded table has no pending updated or deleted rows, so the next save
            // writes nothing until something is edited.
            table.clearUpdatedRows();
            table.clearDeletedRowIds();
        } finally {
            // Restored in finally, so an exception during the fill still leaves tracking and undo
            // monitoring as they were.
            table.setTrackingChanges(tracking);
            if (applyToWindow && window != null) {
                window.monitorForUndo = monitoring;
            }
        }
        // Marked clean again because applying the columns and widths may have changed the
        // DataColumns after getColumns cleaned them.
        for (DataTable.DataColumn column : columns) {
            column.markClean();
        }
        if (applyToWindow && window != null) {
            // A missing template setting becomes "", so the window never holds null.
            String template = getSetting(conn, "template");
            window.template = template == null ? "" : template;
        }
        if (table.hasLinkColumns()) {
            // Runs after tracking is restored and the updated rows are cleared, so rows that
            // synchronised links add here are marked updated and stored by the next save.
            configureLinkColumns(conn, table, table.getColumnData());
        }
        // Null when the setting is missing or unreadable, because getSetting swallows errors.
        return getSetting(conn, PROJECT_NAME_SETTING);
    }

    /**
     * Rows of one table in insertion order, each as the stored text of the given columns.
     */
    private static ArrayList<String[]> readRows(Connection conn, String tableId, List<DataTable.DataColumn> columns,
                                                List<String> ids, List<Integer> versions) throws SQLException {
        // The result columns are row_uuid, row_version, and then one per given column, so column c
        // sits at JDBC index c + 3.
        StringBuilder sql = new StringBuilder("SELECT row_uuid, row_version");
        for (DataTable.DataColumn column : columns) {
            sql.append(", ").append(quoteIdentifier(column.getId()));
        }
        // rowid grows with each insert, so ordering by it gives insertion order.
        sql.append(" FROM report_data WHERE table_id = ? ORDER BY rowid");
        ArrayList<String[]> rows = new ArrayList<>();
        try (PreparedStatement st = conn.prepareStatement(sql.toString())) {
            st.setString(1, tableId);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    ids.add(rs.getString(1));
                    // getInt gives 0 for a NULL version.
                    versions.add(rs.getInt(2));
                    String[] values = new String[columns.size()];
                    for (int c = 0; c < values.length; c++) {
                        values[c] = rs.getString(c + 3);
                    }
                    rows.add(values);
                }
            }
        }
        return rows;
    }

    /**
     * What the model holds for a stored cell: comment-bank cells keep only their band there, the
     * accepted comment is kept beside it.
     */
    private static Object modelValue(DataTable.DataColumn column, String stored) {
        if (column.getType() == DataTable.ColumnType.COMMENT_BANK) {
            // A cell that does not parse to a CommentBankValue is put into the model as whatever
            // parseCommentBankCell returned.
            Object parsed = DataTable.parseCommentBankCell(stored);
            return parsed instanceof DataTable.CommentBankValue ? ((DataTable.CommentBankValue) parsed).band : parsed;
        }
        return stored;
    }

    private static String commentOf(Object stored) {
        Object parsed = DataTable.parseCommentBankCell(stored == null ? null : stored.toString());
        // Null when the stored text does not parse to a CommentBankValue, as well as for a null
        // cell.
        return parsed instanceof DataTable.CommentBankValue ? ((DataTable.CommentBankValue) parsed).comment : null;
    }

    /**
     * The text a cell is stored as.
     */
    private static String cellText(DataTable table, int modelRow, int viewColumn, DataTable.DataColumn column, Object original) {
        // viewColumn is converted to the model column, since columns moved in the view no longer
        // share the model's index.
        Object value = table.getModel().getValueAt(modelRow, table.convertColumnIndexToModel(viewColumn));
        if (column.getType() != DataTable.ColumnType.COMMENT_BANK) {
            // An empty link cell is stored as no link, not as a link to "".
            return value == null || column.getType() == DataTable.ColumnType.LINK && value.toString().isEmpty() ? null : value.toString();
        }
        // A null band counts as "", so a comment with no band is still stored.
        String band = value == null ? "" : value.toString();
        String comment = table.getAcceptedCommentBankComment(modelRow, viewColumn);
        // A comment-bank cell with neither band nor comment is stored as NULL, not as a JSON
        // object of two empty strings.
        return band.isEmpty() && (comment == null || comment.isEmpty()) ? null : DataTable.CommentBankValue.toJson(band, comment);
    }

    private static boolean sameText(Object first, Object second) {
        // null and "" compare equal, so a NULL stored cell against an empty model cell is not a
        // change.
        return Objects.toString(first, "").equals(Objects.toString(second, ""));
    }

    // ------------------------------------------------------------------ saving

    /**
     * Saves in place inside the caller's transaction: removed, new and changed columns, deleted
     * rows, and every row whose cells differ from the values last loaded or saved. Only the
     * changed cells of a row are written, so another user's edits to other cells of the same row
     * survive. A new file gets every column and row.
     */
    public static void saveCellsTableWithDynamicColumns(String projectName, DataTable table, Connection conn,
                                                        ArrayList<DataTable.DataColumn> columns, boolean newFile,
                                                        boolean metadataDirty) throws SQLException {
        String tableId = table.getLogicalTableId();
        // Applied to the table only once every statement has succeeded.
        List<Runnable> bookkeeping = new ArrayList<>();
        // Ensures the table has an etraxion_tables row, named "Report" and placed after the other
        // tabs when it is created here. An existing row is left untouched.
        update(conn, "INSERT OR IGNORE INTO etraxion_tables (table_id, table_name, display_order, table_version) "
                + "VALUES (?, ?, (SELECT COALESCE(MAX(display_order) + 1, 0) FROM etraxion_tables), 0)", tableId, "Report");

        // Physical names are lower-cased, and stored holds the ids of every table's columns, not
        // only this one's.
        Set<String> physical = physicalColumns(conn);
        Set<String> stored = new HashSet<>();
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT column_id FROM column_info")) {
            while (rs.next()) {
                stored.add(rs.getString(1));
            }
        }
        for (DataTable.DataColumn column : columns) {
            String id = column.getId();
            if (column.isRemoved()) {
                // A removed column is deleted only from an existing file that still lists it.
                // Removing it from stored stops the row loop below from writing its cells.
                if (!newFile && stored.remove(id)) {
                    update(conn, "DELETE FROM column_info WHERE column_id = ?", id);
                    dropPhysicalColumn(conn, id);
                }
                continue;
            }
            // An unchanged column missing from column_info was deleted by another user.
            if (!newFile && !column.isChanged() && !column.isNewlyCreated()) {
                // Unchanged columns that are still stored also skip this part, so their metadata
                // and version stay as another user may have left them.
                continue;
            }
            // The order matches the placeholders of both statements below, with the column id last
            // for the UPDATE's WHERE and the INSERT's column_id.
            Object[] values = {column.getName(), column.getTypeAsString(), column.getData(), column.getFormattingRules(),
                    column.getValidationRules(), column.getSheetId(), column.getDisplayOrder(), column.getDisplayWidth(), tableId, id};
            if (stored.contains(id)) {
                update(conn, "UPDATE column_info SET column_name = ?, column_type = ?, column_data = ?, column_formatting = ?, "
                        + "column_validation = ?, sheet_id = ?, display_order = ?, display_width = ?, table_id = ?, "
                        + "column_version = column_version + 1 WHERE column_id = ?", values);
            } else {
                update(conn, "INSERT INTO column_info (column_name, column_type, column_data, column_formatting, column_validation, "
                        + "sheet_id, display_order, display_width, table_id, column_id, column_version) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0)", values);
                // Added to stored so the rows of this same save write the new column's cells.
                stored.add(id);
            }
            // add returns true only for an id not yet among the lower-cased names, so ALTER runs
            // once per column. Existing rows get NULL in the new column.
            if (physical.add(id.toLowerCase(Locale.ROOT))) {
                try (Statement st = conn.createStatement()) {
                    st.execute("ALTER TABLE report_data ADD COLUMN " + quoteIdentifier(id) + " TEXT");
                }
            }
            // Read back after the write, so the column's original version matches the file: 0
            // after an insert, old version + 1 after an update.
            int version = queryInt(conn, "SELECT column_version FROM column_info WHERE column_id = ?", id);
            bookkeeping.add(() -> {
                column.setOriginalVersion(version);
                column.markClean();
            });
        }

        if (!newFile) {
            // A new file has no stored rows, so deletions are applied only to existing files. A
            // row's markings go with it.
            for (String rowId : table.getDeletedRowIds()) {
                update(conn, "DELETE FROM report_data WHERE row_uuid = ? AND table_id = ?", rowId, tableId);
                update(conn, "DELETE FROM record_markings WHERE row_uuid = ? AND table_id = ?", rowId, tableId);
                bookkeeping.add(() -> table.removeOriginalRow(rowId));
            }
        }

        ArrayList<DataTable.DataColumn> visible = table.getColumnData();
        int columnCount = Math.min(visible.size(), table.getColumnCount());
        // Iterates model rows, so the view's sort order does not matter.
        for (int row = 0; row < table.getModel().getRowCount(); row++) {
            String existingId = table.getExistingRowId(row);
            // The spare blank row at the end has no id and is never stored.
            if (existingId == null && table.rowIsBlank(row)) {
                continue;
            }
            // A known row has originals from the last load or save. Unknown rows are new here and
            // have every cell written.
            boolean known = existingId != null && table.hasOriginalRow(existingId);
            LinkedHashMap<String, String> texts = new LinkedHashMap<>();
            LinkedHashMap<String, String> changed = new LinkedHashMap<>();
            for (int c = 0; c < columnCount; c++) {
                DataTable.DataColumn column = visible.get(c);
                // Cells of columns not in column_info, removed here or deleted elsewhere, are
                // neither compared nor written.
                if (!stored.contains(column.getId())) {
                    continue;
                }
                Object original = known ? table.getOriginalCellValue(existingId, column.getId()) : null;
                String text = cellText(table, row, c, column, original);
                texts.put(column.getId(), text);
                // A cell counts as changed on a new file, in an unknown row, or when its text
                // differs from the original. Original "5" against text "5" is unchanged, and so is
                // null against "".
                if (newFile || !known || !sameText(text, original)) {
                    changed.put(column.getId(), text);
                }
            }
            // A known row with no changed cell is not written and its version is not bumped.
            if (known && changed.isEmpty()) {
                continue;
            }
            String rowId = table.getRowId(row);
            // Null when the file has no row with this id.
            Integer databaseVersion = queryInteger(conn, "SELECT row_version FROM report_data WHERE row_uuid = ?", rowId);
            int newVersion;
            if (databaseVersion == null) {
                // New here, or deleted by another user after a local edit: the whole row is written.
                changed = texts;
                // The insert stores every stored column's text, with row_version 0.
                writeRow(conn, "INSERT INTO report_data (row_uuid, row_version, table_id", rowId, tableId, texts, true);
                newVersion = 0;
            } else {
                // Only the changed cells are written, and row_version rises in the same statement.
                // Loaded at version 3 with the file still at 3, the file and table both become 4.
                // If another window had saved it to 5, the file becomes 6 but the table keeps 3,
                // so the next merge sees a newer version and brings in their cells.
                writeRow(conn, "UPDATE report_data SET row_version = row_version + 1", rowId, tableId, changed, false);
                // A row another user saved since it was loaded keeps its old version, so the next
                // merge still brings in their cells.
                newVersion = newFile || databaseVersion == table.getOriginalRowVersion(rowId)
                        ? databaseVersion + 1 : table.getOriginalRowVersion(rowId);
            }
            // Every changed cell whose text really differs from its original is logged. For a
            // newly inserted row the original is null, so only non-empty cells are logged.
            if (!newFile) {
                for (Map.Entry<String, String> cell : changed.entrySet()) {
                    Object original = known ? table.getOriginalCellValue(rowId, cell.getKey()) : null;
                    if (!sameText(original, cell.getValue())) {
                        logDirectCellChange(conn, tableId, rowId, cell.getKey(), original == null ? null : original.toString(), cell.getValue());
                    }
                }
            }
            // changed may have been reassigned, so an effectively final copy is what the lambda
            // captures.
            Map<String, String> written = changed;
            bookkeeping.add(() -> {
                table.setOriginalRowVersion(rowId, newVersion);
                for (Map.Entry<String, String> cell : written.entrySet()) {
                    table.setOriginalCellValue(rowId, cell.getKey(), cell.getValue());
                }
            });
        }

        // The project name is written for a new file or when the caller says metadata changed, and
        // left alone otherwise.
        if (newFile || metadataDirty) {
            saveSetting(conn, PROJECT_NAME_SETTING, projectName);
        }
        // The bookkeeping runs only here, after every statement succeeded. If any statement threw,
        // no original value, version or clean flag changed, so after the caller's rollback the
        // table still holds its pending changes.
        for (Runnable step : bookkeeping) {
            step.run();
        }
    }

    /**
     * Writes the whole table into a freshly initialised database, as one transaction.
     */
    public static void saveCellsTableFullRebuild(String projectName, DataTable table, Connection conn,
                                                 ArrayList<DataTable.DataColumn> columns) throws SQLException {
        // newFile = true makes every column and row count as changed and skips the column drops,
        // row deletes and change log.
        inTransaction(conn, () -> saveCellsTableWithDynamicColumns(projectName, table, conn, columns, true, true));
    }

    private static void writeRow(Connection conn, String start, String rowId, String tableId, Map<String, String> cells,
                                 boolean insert) throws SQLException {
        // start holds the statement's opening; the column list or SET list is appended to it.
        StringBuilder sql = new StringBuilder(start);
        ArrayList<Object> values = new ArrayList<>();
        // For an insert the first three values fill row_uuid, row_version = 0 and table_id, in the
        // order the start text lists them.
        if (insert) {
            values.add(rowId);
            values.add(0);
            values.add(tableId);
        }
        for (Map.Entry<String, String> cell : cells.entrySet()) {
            // With cells {a: "x", b: null} an insert becomes INSERT INTO report_data (row_uuid,
            // row_version, table_id, "a", "b") VALUES (?, ?, ?, ?, ?), and an update becomes
            // UPDATE report_data SET row_version = row_version + 1, "a" = ?, "b" = ? WHERE
            // row_uuid = ? AND table_id = ?.
            sql.append(", ").append(quoteIdentifier(cell.getKey())).append(insert ? "" : " = ?");
            values.add(cell.getValue());
        }
        if (insert) {
            // One placeholder per cell after the three fixed ones.
            sql.append(") VALUES (?, ?, ?").append(", ?".repeat(cells.size())).append(")");
        } else {
            sql.append(" WHERE row_uuid = ? AND table_id = ?");
            // Row id and table id come after the cell values, matching the WHERE clause's
            // placeholders.
            values.add(rowId);
            values.add(tableId);
        }
        update(conn, sql.toString(), values.toArray());
    }

    /**
     * Brings other windows' saved row edits into the table cell by cell. Cells edited locally keep
     * their local value. Returns false when the stored columns no longer match the table's, as
     * merging cells is then unsafe.
     */
    public static boolean mergeExternalRows(Connection conn, DataTable table, ReportBuilderMain window) throws SQLException {
        String tableId = table.getLogicalTableId();
        ArrayList<DataTable.DataColumn> columns = table.getColumnData();
        ArrayList<DataTable.DataColumn> remote = getColumns(conn, tableId);
        // Merging matches cells by position, so the stored and local column counts must agree, and
        // every DataColumn needs a JTable column.
        if (remote.size() != columns.size() || columns.size() > table.getColumnCount()) {
            return false;
        }
        for (int c = 0; c < columns.size(); c++) {
            // Each position must hold the same id and type on both sides; a reordered or retyped
            // column stops the merge.
            if (!remote.get(c).getId().equals(columns.get(c).getId()) || remote.get(c).getType() != columns.get(c).getType()) {
                return false;
            }
        }
        ArrayList<String> ids = new ArrayList<>();
        ArrayList<Integer> versions = new ArrayList<>();
        // Rows are read with the local columns, which after the checks above have the same ids as
        // the stored ones.
        ArrayList<String[]> rows = readRows(conn, tableId, columns, ids, versions);
        DefaultTableModel model = (DefaultTableModel) table.getModel();
        HashMap<String, Integer> localRows = new HashMap<>();
        // Maps each stored row id to its model row. Rows without an existing id, such as the spare
        // blank row, are left out.
        for (int row = 0; row < model.getRowCount(); row++) {
            if (table.getExistingRowId(row) != null) {
                localRows.put(table.getExistingRowId(row), row);
            }
        }
        // Rows deleted here but not yet saved are not re-added from the file.
        Set<String> locallyDeleted = new HashSet<>(table.getDeletedRowIds());

        boolean tracking = table.isTrackingChanges();
        boolean monitoring = window != null && window.monitorForUndo;
        // Tracking and undo monitoring are off so the merged values are not recorded as local
        // edits or undo steps.
        table.setTrackingChanges(false);
        if (window != null) {
            window.monitorForUndo = false;
        }
        try (PreparedStatement who = conn.prepareStatement(
                "SELECT changed_by, changed_at FROM cell_changes WHERE row_uuid = ? AND column_id = ? ORDER BY change_id DESC LIMIT 1")) {
            for (int r = 0; r < rows.size(); r++) {
                String rowId = ids.get(r);
                Integer modelRow = localRows.get(rowId);
                boolean added = modelRow == null;
                if (added) {
                    if (locallyDeleted.contains(rowId)) {
                        // The row was deleted here, so the stored copy is skipped.
                        continue;
                    }
                    // New elsewhere: added above the spare blank row.
                    int last = model.getRowCount() - 1;
                    // A row new elsewhere goes above the spare row. With four rows whose last is
                    // blank and id-less it is inserted at 3 and the blank row moves to 4;
                    // otherwise it is appended.
                    modelRow = last >= 0 && table.rowIsBlank(last) && table.getExistingRowId(last) == null ? last : model.getRowCount();
                    model.insertRow(modelRow, new Object[model.getColumnCount()]);
                    // The inserted row takes the stored id, so it matches the file's row from now
                    // on.
                    table.setRowId(modelRow, rowId);
                } else if (versions.get(r) == table.getOriginalRowVersion(rowId)) {
                    // An existing row whose stored version equals its original version has not
                    // been saved elsewhere since, so none of its cells are read.
                    continue;
                }
                for (int c = 0; c < columns.size(); c++) {
                    DataTable.DataColumn column = columns.get(c);
                    String remoteText = rows.get(r)[c];
                    Object original = table.getOriginalCellValue(rowId, column.getId());
                    // In an existing row, a cell whose stored text still equals the original was
                    // not changed elsewhere and is skipped.
                    if (!added && sameText(remoteText, original)) {
                        continue;
                    }
                    // The local text is taken before the original is overwritten, because the
                    // check below compares it with the old original.
                    String localText = cellText(table, modelRow, c, column, original);
                    // The original becomes the stored text even when a local edit is kept, so the
                    // next save compares the edit against the latest stored value and writes it.
                    table.setOriginalCellValue(rowId, column.getId(), remoteText);
                    // A cell edited here since the last load or save keeps the local edit.
                    if (added ? remoteText == null : !sameText(localText, original)) {
                        // In an existing row a locally edited cell is skipped; in an added row a
                        // NULL stored cell is skipped, as the new model row already holds null.
                        continue;
                    }
                    int modelColumn = table.convertColumnIndexToModel(c);
                    // The value before the merge is passed to the review mark along with the new
                    // one.
                    Object previous = model.getValueAt(modelRow, modelColumn);
                    Object value = modelValue(column, remoteText);
                    model.setValueAt(value, modelRow, modelColumn);
                    if (column.getType() == DataTable.ColumnType.COMMENT_BANK) {
                        // The accepted comment is replaced along with the band so the pair stays
                        // matched.
                        table.setAcceptedCommentBankComment(modelRow, c, commentOf(remoteText));
                    }
                    who.setString(1, rowId);
                    who.setString(2, column.getId());
                    try (ResultSet rs = who.executeQuery()) {
                        boolean logged = rs.next();
                        // With no logged change for the cell, the author is null and the time is
                        // now.
                        table.markReviewChange(rowId, column.getId(), logged ? rs.getString(1) : null,
                                logged ? rs.getLong(2) : System.currentTimeMillis(), previous, value);
                    }
                }
                // Recording the stored version makes the next merge skip this row until the file
                // changes it again.
                table.setOriginalRowVersion(rowId, versions.get(r));
            }
            // Stored rows that are gone from the file were deleted elsewhere, unless edited here.
            Set<String> remoteIds = new HashSet<>(ids);
            // Walks backwards so removing a row does not shift the rows still to visit.
            for (int row = model.getRowCount() - 1; row >= 0; row--) {
                String rowId = table.getExistingRowId(row);
                // Removed only when the row was known from a load or save, is no longer in the
                // file, and has no local edit. A locally edited row stays and is inserted again by
                // the next save.
                if (rowId != null && table.hasOriginalRow(rowId) && !remoteIds.contains(rowId) && !rowEditedLocally(table, row, rowId)) {
                    model.removeRow(row);
                    table.removeOriginalRow(rowId);
                }
            }
            // Restores the spare blank row in case a removal took the last row away.
            table.ensureTrailingBlankRow();
        } finally {
            table.setTrackingChanges(tracking);
            if (window != null) {
                window.monitorForUndo = monitoring;
            }
        }
        // True means the merge ran, whether or not any cell changed.
        return true;
    }

    private static boolean rowEditedLocally(DataTable table, int modelRow, String rowId) {
        ArrayList<DataTable.DataColumn> columns = table.getColumnData();
        // Bounded by both counts, like the save loop. One differing visible cell is enough to
        // count the row as edited.
        for (int c = 0; c < columns.size() && c < table.getColumnCount(); c++) {
            Object original = table.getOriginalCellValue(rowId, columns.get(c).getId());
            if (!sameText(cellText(table, modelRow, c, columns.get(c), original), original)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records one cell write with the current user and time, for reviewing other users' changes.
     */
    public static void logDirectCellChange(Connection conn, String tableId, String rowId, String columnId, String oldValue,
                                           String newValue) throws SQLException {
        // The author is the user.name system property and the time is epoch milliseconds, which
        // mergeExternalRows reads back for the review marks.
        update(conn, "INSERT INTO cell_changes (table_id, row_uuid, column_id, old_value, new_value, changed_by, changed_at) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?)", tableId, rowId, columnId, oldValue, newValue,
                System.getProperty("user.name"), System.currentTimeMillis());
    }

    // ------------------------------------------------------------------ link columns

    /**
     * Installs labelled renderers (and, for lookups, choice editors) on the LINK columns, where
     * column i of the list is view column i. A synchronised link also gets a row for every source
     * record that no row links to yet; the next save stores it.
     */
    public static void configureLinkColumns(Connection conn, DataTable table, ArrayList<DataTable.DataColumn> columns) throws SQLException {
        // Column i of the list is taken as view column i, bounded by both counts.
        for (int c = 0; c < columns.size() && c < table.getColumnCount(); c++) {
            DataTable.DataColumn column = columns.get(c);
            if (column.getType() != DataTable.ColumnType.LINK) {
                continue;
            }
            LinkColumnConfig config = LinkColumnConfig.fromJson(column.getData());
            // Depth 0 starts the chain of links that linkLabels may follow.
            LinkedHashMap<String, String> labels = linkLabels(conn, config, 0);
            table.setLinkDisplayValues(column.getId(), labels);
            TableColumn tableColumn = table.getColumnModel().getColumn(c);
            // The raw data view gets the plain renderer and so shows the stored source row ids
            // instead of labels.
            tableColumn.setCellRenderer(table.isRawDataView()
                    ? new DataTable.CellRenderer(table) : new DataTable.LinkCellRenderer(table, labels, config.isSynchronised()));
            if (!config.isSynchronised()) {
                // Only links that are not synchronised get the choice editor.
                tableColumn.setCellEditor(new DataTable.LinkCellEditor(labels));
                continue;
            }
            DefaultTableModel model = (DefaultTableModel) table.getModel();
            int modelColumn = table.convertColumnIndexToModel(c);
            Set<String> linked = new HashSet<>();
            for (int row = 0; row < model.getRowCount(); row++) {
                // A null cell counts as "", so it matches no source row id.
                linked.add(Objects.toString(model.getValueAt(row, modelColumn), ""));
            }
            // Each source row that no row links to yet gets a new row holding only its id in this
            // column, inserted above the spare blank row in the source's row order.
            for (String sourceRowId : labels.keySet()) {
                if (linked.contains(sourceRowId)) {
                    continue;
                }
                int last = model.getRowCount() - 1;
                int position = last >= 0 && table.rowIsBlank(last) && table.getExistingRowId(last) == null ? last : model.getRowCount();
                Object[] values = new Object[model.getColumnCount()];
                values[modelColumn] = sourceRowId;
                model.insertRow(position, values);
                // Marking the row updated makes the next save insert it, since it has no id or
                // originals yet.
                table.markRowUpdated(position);
            }
        }
        // Repainted once after every column is set up, so new renderers and rows appear.
        table.repaint();
    }

    /**
     * Source row_uuid to the text of the link's first display column, in the source's row order.
     * A display column that is itself a link is followed, a few levels at most.
     */
    private static LinkedHashMap<String, String> linkLabels(Connection conn, LinkColumnConfig config, int depth) throws SQLException {
        LinkedHashMap<String, String> labels = new LinkedHashMap<>();
        // Depths 0 to 5 are followed and depth 6 returns an empty map, so a chain of links, even a
        // looping one, stops after six levels.
        if (config.sourceTableId == null || depth > 5) {
            return labels;
        }
        DataTable.DataColumn shown = null;
        for (DataTable.DataColumn column : getColumns(conn, config.sourceTableId)) {
            // The display column is the one whose id equals the first configured display column
            // id. With no display columns, shown stays null and every label is "".
            if (!config.displayColumnIds.isEmpty() && column.getId().equals(config.displayColumnIds.get(0))) {
                shown = column;
            }
        }
        // When the shown column is itself a link its cells hold source row ids, so its own labels
        // are fetched one level deeper and looked up by those ids.
        Map<String, String> chained = shown != null && shown.getType() == DataTable.ColumnType.LINK
                ? linkLabels(conn, LinkColumnConfig.fromJson(shown.getData()), depth + 1) : null;
        // With no shown column only row_uuid is selected, and the label comes out as "".
        String sql = "SELECT row_uuid" + (shown == null ? "" : ", " + quoteIdentifier(shown.getId()))
                + " FROM report_data WHERE table_id = ? ORDER BY rowid";
        try (PreparedStatement st = conn.prepareStatement(sql)) {
            st.setString(1, config.sourceTableId);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    String raw = shown == null ? null : rs.getString(2);
                    String label = Objects.toString(raw, "");
                    if (chained != null) {
                        // A chained id with no label gives "".
                        label = chained.getOrDefault(label, "");
                    } else if (shown != null && shown.getType() == DataTable.ColumnType.COMMENT_BANK) {
                        String comment = commentOf(raw);
                        // A comment-bank cell is labelled by its comment, or by its band when the
                        // comment is missing or empty.
                        label = comment == null || comment.isEmpty() ? Objects.toString(modelValue(shown, raw), "") : comment;
                    }
                    labels.put(rs.getString(1), label);
                }
            }
        }
        return labels;
    }

    /**
     * Tables whose LINK columns point at another table, as table id to source table ids.
     */
    private static Map<String, List<String>> linkSources(Connection conn, boolean synchronisedOnly) throws SQLException {
        Map<String, List<String>> sources = new HashMap<>();
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(
                "SELECT table_id, column_type, column_data FROM column_info ORDER BY display_order, column_id")) {
            while (rs.next()) {
                LinkColumnConfig config = LinkColumnConfig.fromJson(rs.getString(3));
                // The type is compared ignoring case with the stored type text. Links without a
                // source table are never included.
                if ("LINK".equalsIgnoreCase(rs.getString(2)) && config.sourceTableId != null
                        && (config.isSynchronised() || !synchronisedOnly)) {
                    sources.computeIfAbsent(rs.getString(1), ignored -> new ArrayList<>()).add(config.sourceTableId);
                }
            }
        }
        return sources;
    }

    /**
     * The source of the table's first synchronised link, or null when it has none.
     */
    public static String getLinkedSourceTableId(Connection conn, String tableId) throws SQLException {
        // Null when the table has no synchronised link; otherwise the source of its lowest-ordered
        // one.
        List<String> sources = linkSources(conn, true).get(tableId);
        return sources == null ? null : sources.get(0);
    }

    /**
     * True when the candidate source already reaches the target by following links.
     */
    public static boolean wouldCreateLinkCycle(Connection conn, String targetTableId, String candidateSourceTableId) throws SQLException {
        // All links count here, synchronised or not.
        Map<String, List<String>> sources = linkSources(conn, false);
        // Depth-first walk using the list as a stack. Example: C links to A and A links to B;
        // adding a link on B with source C visits C, then A, then B, which is the target, so the
        // answer is true.
        ArrayList<String> pending = new ArrayList<>(List.of(candidateSourceTableId));
        Set<String> visited = new HashSet<>();
        while (!pending.isEmpty()) {
            String current = pending.remove(pending.size() - 1);
            // A candidate equal to the target is a cycle at once.
            if (current.equals(targetTableId)) {
                return true;
            }
            // visited keeps existing cycles among other tables from looping forever.
            if (visited.add(current)) {
                pending.addAll(sources.getOrDefault(current, List.of()));
            }
        }
        return false;
    }

    /**
     * Compatible when both tables' rows are controlled by the same root table, found by following
     * synchronised links to a table that has none.
     */
    public static boolean areSynchronisedSourcesCompatible(Connection conn, String existingSourceTableId, String candidateTableId)
            throws SQLException {
        Map<String, List<String>> sources = linkSources(conn, true);
        // Example: A and D both follow synchronised links to C, which has none, so both roots are
        // C and the answer is true.
        return rootTable(sources, existingSourceTableId).equals(rootTable(sources, candidateTableId));
    }

    private static String rootTable(Map<String, List<String>> sources, String tableId) {
        Set<String> visited = new HashSet<>();
        String current = tableId;
        // Follows each table's first synchronised source until a table with none. In a loop such
        // as A to B to A, the walk stops at the first table met again and returns A.
        while (sources.containsKey(current) && visited.add(current)) {
            current = sources.get(current).get(0);
        }
        return current;
    }

    // ------------------------------------------------------------------ settings

    /**
     * The stored value, or null when it is missing or cannot be read.
     */
    public static String getSetting(Connection conn, String key) {
        // Errors return null instead of throwing, so callers treat unreadable settings like
        // missing ones.
        try (PreparedStatement st = conn.prepareStatement("SELECT setting_value FROM settings WHERE setting_id = ?")) {
            st.setString(1, key);
            try (ResultSet rs = st.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            return null;
        }
    }

    public static void saveSetting(Connection conn, String key, String value) throws SQLException {
        // SQLite's upsert: a new key starts at version 0, and an existing key gets the new value
        // with its version raised by 1.
        update(conn, "INSERT INTO settings (setting_id, setting_value, setting_version) VALUES (?, ?, 0) "
                + "ON CONFLICT (setting_id) DO UPDATE SET setting_value = excluded.setting_value, "
                + "setting_version = setting_version + 1", key, value);
    }

    // ------------------------------------------------------------------ macros

    /**
     * The table's own macros and the macros for all tables.
     */
    public static ArrayList<MacroDefinition> getMacros(Connection conn, String tableId) throws SQLException {
        // Ordered by rowid, which follows the list order of the scope's last saveMacros, since
        // that deletes and reinserts the whole scope.
        return readMacros(conn, "WHERE table_id = ? OR table_id = ? ORDER BY rowid", tableId, MacroDefinition.ALL_TABLES_ID);
    }

    public static ArrayList<MacroDefinition> getAllMacros(Connection conn) throws SQLException {
        return readMacros(conn, "ORDER BY table_id, macro_name");
    }

    /**
     * clause is appended after the FROM, and values fill its placeholders in order.
     */
    private static ArrayList<MacroDefinition> readMacros(Connection conn, String clause, String... values) throws SQLException {
        ArrayList<MacroDefinition> macros = new ArrayList<>();
        try (PreparedStatement st = conn.prepareStatement("SELECT macro_id, macro_name, code, table_id, trigger_type, "
                + "trigger_column_id, button_icon, button_color FROM macros " + clause)) {
            for (int i = 0; i < values.length; i++) {
                st.setString(i + 1, values[i]);
            }
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    MacroDefinition.Trigger trigger = null;
                    try {
                        // valueOf throws for an unknown or null name, and the macro is then kept
                        // with a null trigger instead of failing the read.
                        trigger = MacroDefinition.Trigger.valueOf(rs.getString(5));
                    } catch (RuntimeException ignored) {
                    }
                    // A NULL code becomes "".
                    macros.add(new MacroDefinition(rs.getString(1), rs.getString(2), Objects.toString(rs.getString(3), ""),
                            rs.getString(4), trigger, rs.getString(6), rs.getString(7), rs.getString(8)));
                }
            }
        }
        return macros;
    }

    /**
     * Replaces every macro of one scope (a table id or "__all_tables__") with the given list.
     */
    public static void saveMacros(Connection conn, String scopeTableId, List<MacroDefinition> macros) throws SQLException {
        inTransaction(conn, () -> {
            // Deleting the whole scope first means macros left out of the list are removed.
            update(conn, "DELETE FROM macros WHERE table_id = ?", scopeTableId);
            for (MacroDefinition macro : macros) {
                // The stored table id is always the scope. Because macro_id is the key, OR REPLACE
                // moves a macro that was under another scope into this one.
                update(conn, "INSERT OR REPLACE INTO macros (macro_id, macro_name, code, table_id, trigger_type, trigger_column_id, "
                                + "button_icon, button_color) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", macro.id, macro.name, macro.code,
                        scopeTableId, macro.trigger.name(), macro.columnId, macro.buttonIcon, macro.buttonColor);
            }
        });
    }

    public static void deleteMacro(Connection conn, String macroId) throws SQLException {
        // An unknown id deletes nothing.
        update(conn, "DELETE FROM macros WHERE macro_id = ?", macroId);
    }

    public static void updateMacroCode(Connection conn, String macroId, String code) throws SQLException {
        // No version column is bumped for macros.
        update(conn, "UPDATE macros SET code = ? WHERE macro_id = ?", code, macroId);
    }

    // ------------------------------------------------------------------ record markings

    public static ArrayList<RecordMarking> getRecordMarkings(Connection conn) throws SQLException {
        ArrayList<RecordMarking> markings = new ArrayList<>();
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(
                "SELECT marking_id, marking_name, marking_colour, display_order FROM marking_definitions ORDER BY display_order, marking_name")) {
            while (rs.next()) {
                markings.add(new RecordMarking(rs.getString(1), Objects.toString(rs.getString(2), ""),
                        RecordMarking.parseColour(rs.getString(3)), rs.getInt(4)));
            }
        }
        return markings;
    }

    /**
     * Row id to the ids of the markings assigned to it, for one table.
     */
    public static Map<String, Set<String>> getRecordMarkingAssignments(Connection conn, String tableId) throws SQLException {
        Map<String, Set<String>> assignments = new HashMap<>();
        try (PreparedStatement st = conn.prepareStatement("SELECT row_uuid, marking_id FROM record_markings WHERE table_id = ?")) {
            st.setString(1, tableId);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    // Rows without any marking do not appear in the map.
                    assignments.computeIfAbsent(rs.getString(1), ignored -> new HashSet<>()).add(rs.getString(2));
                }
            }
        }
        return assignments;
    }

    public static void saveRecordMarking(Connection conn, RecordMarking marking) throws SQLException {
        // Upsert keyed on marking_id: an existing marking takes the new name, colour and order,
        // and marking_version rises so other windows see the change.
        update(conn, "INSERT INTO marking_definitions (marking_id, marking_name, marking_colour, display_order, marking_version) "
                + "VALUES (?, ?, ?, ?, 0) ON CONFLICT (marking_id) DO UPDATE SET marking_name = excluded.marking_name, "
                + "marking_colour = excluded.marking_colour, display_order = excluded.display_order, "
                + "marking_version = marking_version + 1", marking.id, marking.name, marking.colourValue(), marking.displayOrder);
    }

    /**
     * Removes the marking and every assignment of it.
     */
    public static void deleteRecordMarking(Connection conn, String markingId) throws SQLException {
        inTransaction(conn, () -> {
            // Assignments go before the definition, inside one transaction, so no assignment is
            // left pointing at a deleted marking.
            update(conn, "DELETE FROM record_markings WHERE marking_id = ?", markingId);
            update(conn, "DELETE FROM marking_definitions WHERE marking_id = ?", markingId);
        });
    }

    public static void setRecordMarkingAssignment(Connection conn, String tableId, String rowId, String markingId,
                                                  boolean assigned) throws SQLException {
        // Both statements take the same three parameters in the same order. INSERT OR IGNORE with
        // the UNIQUE constraint makes repeating an assignment change nothing.
        update(conn, assigned
                ? "INSERT OR IGNORE INTO record_markings (table_id, row_uuid, marking_id) VALUES (?, ?, ?)"
                : "DELETE FROM record_markings WHERE table_id = ? AND row_uuid = ? AND marking_id = ?", tableId, rowId, markingId);
    }

    // ------------------------------------------------------------------ files

    /**
     * Writes a compacted copy of the whole source database to the destination, replacing it.
     */
    public static void rebuildDatabaseCopy(String sourcePath, String destinationPath) throws SQLException, IOException {
        // VACUUM INTO fails when the destination file exists and is not empty, so any old copy is
        // removed first.
        Files.deleteIfExists(Paths.get(destinationPath));
        try (Connection conn = getConnection(sourcePath)) {
            // The destination path is bound as a parameter, so its characters are not read as SQL.
            update(conn, "VACUUM INTO ?", destinationPath);
        }
    }

    /**
     * Appends the CSV's records to the model, matching the header row to the model's column names
     * (ignoring case). False when the file cannot be read or no header matches a column.
     */
    public static boolean importFromCsv(String filePath, DataTable table) {
        // The table's model must be a DefaultTableModel, or the cast throws.
        DefaultTableModel model = (DefaultTableModel) table.getModel();
        List<List<String>> records;
        try {
            // The whole file is read as UTF-8. Any IOException or RuntimeException, such as an
            // invalid path, gives false, and the model is not touched.
            records = parseCsv(new String(Files.readAllBytes(Paths.get(filePath)), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            return false;
        }
        if (records.isEmpty()) {
            return false;
        }
        // targets[i] is the model column for CSV field i, or -1 for none. With headers Name,Age
        // and model columns Age,Name, targets is [1, 0], and the record Ann,7 fills Age with 7 and
        // Name with Ann.
        int[] targets = new int[records.get(0).size()];
        boolean matched = false;
        for (int i = 0; i < targets.length; i++) {
            targets[i] = -1;
            String header = records.get(0).get(i).trim();
            for (int c = 0; c < model.getColumnCount(); c++) {
                if (header.equalsIgnoreCase(model.getColumnName(c).trim())) {
                    // The first model column with a matching name wins.
                    targets[i] = c;
                    matched = true;
                    break;
                }
            }
        }
        if (!matched) {
            return false;
        }
        // Rows go above a blank last row, which is the table's spare row.
        int position = model.getRowCount();
        if (position > 0) {
            boolean blank = true;
            for (int c = 0; c < model.getColumnCount(); c++) {
                blank &= Objects.toString(model.getValueAt(position - 1, c), "").isEmpty();
            }
            // A blank last row is kept below the imported ones; a non-blank one stays above them.
            position -= blank ? 1 : 0;
        }
        // The header record is skipped. Fields beyond the header's count are dropped, and columns
        // missing from a short record stay null.
        for (List<String> record : records.subList(1, records.size())) {
            Object[] values = new Object[model.getColumnCount()];
            for (int i = 0; i < record.size() && i < targets.length; i++) {
                if (targets[i] >= 0) {
                    values[targets[i]] = record.get(i);
                }
            }
            // position is raised after each insert, so records keep their file order and the spare
            // row stays last.
            model.insertRow(position, values);
            // Imported rows are changes like typed ones, for Auto Save and the save prompts.
            table.markRowUpdated(position++);
        }
        return true;
    }

    /**
     * RFC 4180: fields may be quoted, a quote inside a quoted field is doubled, and quoted fields
     * may hold commas and line breaks. Empty lines are skipped.
     */
    private static List<List<String>> parseCsv(String text) {
        List<List<String>> records = new ArrayList<>();
        List<String> record = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (quoted) {
                // Inside quotes a doubled quote stands for one quote, and the second quote is
                // skipped.
                if (ch == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
                    field.append('"');
                    i++;
                } else if (ch == '"') {
                    // The closing quote only ends quoting; characters that follow it join the same
                    // field until a comma or line break.
                    quoted = false;
                } else {
                    field.append(ch);
                }
            } else if (ch == '"') {
                // A quote starts quoting wherever it appears outside quotes, not only at the start
                // of a field.
                quoted = true;
            } else if (ch == ',') {
                record.add(field.toString());
                field.setLength(0);
            } else if (ch == '\n' || ch == '\r') {
                // CR LF counts as one line break, so Windows files give no empty records in
                // between.
                if (ch == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
                    i++;
                }
                record.add(field.toString());
                field.setLength(0);
                // A record that is one empty field was an empty line and is dropped.
                if (record.size() > 1 || !record.get(0).isEmpty()) {
                    records.add(record);
                }
                record = new ArrayList<>();
            } else if (ch != '\uFEFF' || i > 0) {
                field.append(ch);
            }
        }
        // The last record may end without a line break. When the text ends with one, this record
        // is a single empty field and is dropped by the check below.
        record.add(field.toString());
        if (record.size() > 1 || !record.get(0).isEmpty()) {
            records.add(record);
        }
        return records;
    }

    /**
     * The visible columns and rows as CSV, with link cells shown by their labels. The spare blank
     * row is left out.
     */
    public static String toCSV(DataTable table) {
        // Columns are limited to those with a JTable column, as in the save loop.
        StringBuilder csv = new StringBuilder();
        ArrayList<DataTable.DataColumn> columns = table.getColumnData();
        int columnCount = Math.min(columns.size(), table.getColumnCount());
        for (int c = 0; c < columnCount; c++) {
            csv.append(c > 0 ? "," : "").append(csvField(columns.get(c).getName()));
        }
        csv.append("\n");
        // Rows are walked in view order, so sorting and filtering carry into the CSV, while the id
        // and blank checks use the model row.
        for (int row = 0; row < table.getRowCount(); row++) {
            int modelRow = table.convertRowIndexToModel(row);
            if (table.getExistingRowId(modelRow) == null && table.rowIsBlank(modelRow)) {
                continue;
            }
            for (int c = 0; c < columnCount; c++) {
                // Display values are used, so a link cell exports as its label, not as the stored
                // row id.
                csv.append(c > 0 ? "," : "").append(csvField(table.getDisplayValueAt(row, c)));
            }
            csv.append("\n");
        }
        return csv.toString();
    }

    private static String csvField(String value) {
        // null becomes an empty field.
        String text = value == null ? "" : value;
        // Only fields with a comma, quote or line break are quoted, with inner quotes doubled: a"b
        // becomes "a""b".
        return text.contains(",") || text.contains("\"") || text.contains("\n") || text.contains("\r")
                ? "\"" + text.replace("\"", "\"\"") + "\"" : text;
    }

    /**
     * The JFrame the component sits in, following dialog owners; null when there is none.
     */
    public static JFrame findOwningFrame(Component component) {
        Component current = component;
        while (current != null && !(current instanceof JFrame)) {
            // Windows climb to their owner and other components to their parent. A button in a
            // dialog reaches the dialog through its parents, then the dialog's owning frame.
            current = current instanceof Window ? ((Window) current).getOwner() : current.getParent();
        }
        // The loop stops at a JFrame or null, so the cast cannot fail.
        return (JFrame) current;
    }

    // ------------------------------------------------------------------ SQL helpers

    private static void update(Connection conn, String sql, Object... values) throws SQLException {
        try (PreparedStatement st = conn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                // Parameters are numbered from 1, and setObject lets the driver choose the SQL
                // type of each value.
                st.setObject(i + 1, values[i]);
            }
            // executeUpdate also runs statements that return no count, such as VACUUM INTO.
            st.executeUpdate();
        }
    }

    private static Integer queryInteger(Connection conn, String sql, String value) throws SQLException {
        try (PreparedStatement st = conn.prepareStatement(sql)) {
            st.setString(1, value);
            try (ResultSet rs = st.executeQuery()) {
                // Only the first row's first column is read. A missing row gives null, but a NULL
                // value gives 0, because getInt returns 0 for NULL.
                return rs.next() ? rs.getInt(1) : null;
            }
        }
    }

    private static int queryInt(Connection conn, String sql, String value) throws SQLException {
        Integer result = queryInteger(conn, sql, value);
        // A missing row reads as 0.
        return result == null ? 0 : result;
    }

    /**
     * Lower-cased names of report_data's columns (SQLite compares them ignoring case).
     */
    private static Set<String> physicalColumns(Connection conn) throws SQLException {
        Set<String> names = new HashSet<>();
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("PRAGMA table_info(report_data)")) {
            while (rs.next()) {
                names.add(rs.getString("name").toLowerCase(Locale.ROOT));
            }
        }
        return names;
    }

    private static void dropPhysicalColumn(Connection conn, String columnId) throws SQLException {
        // Only a column that exists is dropped, so removing a column that never got a physical one
        // does not fail.
        if (physicalColumns(conn).contains(columnId.toLowerCase(Locale.ROOT))) {
            try (Statement st = conn.createStatement()) {
                st.execute("ALTER TABLE report_data DROP COLUMN " + quoteIdentifier(columnId));
            }
        }
    }
}
