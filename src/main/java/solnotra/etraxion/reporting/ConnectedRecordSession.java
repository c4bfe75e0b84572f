/*
 * Opens one database connection, loads every logical table and its columns, and builds a graph of
 * link columns so that edits to a multi-table record reach the right rows. The constructor builds
 * that graph first. fieldsFor then walks it from an anchor row, keeping one row per table, and
 * returns each row's plain visible columns. read and write act on single cells of the shared
 * report_data table through the same connection, with write bumping row_version and logging the
 * change. Callers close the session to release the connection.
 */
package solnotra.etraxion.reporting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Resolves the connected rows that form one logical record.
 *
 * <p>Link columns store row UUIDs, so a record can span tables without needing shared values.
 * Outgoing links are followed forwards and incoming links are found by looking up the first row
 * of each linking table that points back to the current row.</p>
 */
final class ConnectedRecordSession implements AutoCloseable {
    /**
     * Describes one editable cell in a connected record.
     */
    static final class Field {
        final String tableId;
        final String tableName;
        final String rowId;
        final DataTable.DataColumn column;
        Field(String tableId, String tableName, String rowId, DataTable.DataColumn column) {
            this.tableId = tableId;
            this.tableName = tableName;
            this.rowId = rowId;
            this.column = column;
        }
    }

    /**
     * One link column seen from both ends: the table that owns the column (target), the table
     * whose row UUIDs it stores (source), and the column id; the same instance is added to both
     * outgoing and incoming.
     */
    private static final class LinkEdge {
        final String targetTableId;
        final String sourceTableId;
        final String linkColumnId;
        LinkEdge(String targetTableId, String sourceTableId, String linkColumnId) {
            this.targetTableId = targetTableId;
            this.sourceTableId = sourceTableId;
            this.linkColumnId = linkColumnId;
        }
    }

    /**
     * A row reached during the walk, named by its table id and row UUID.
     */
    private static final class RowState {
        final String tableId;
        final String rowId;
        RowState(String tableId, String rowId) {
            this.tableId = tableId;
            this.rowId = rowId;
        }
    }

    private final Connection connection;
    /**
     * Insertion-ordered, so tables keep the order getLogicalTables returned; read later for each
     * table's display name.
     */
    private final Map<String, eTraxionHelperFunctions.LogicalTable> tables = new LinkedHashMap<>();
    private final Map<String, ArrayList<DataTable.DataColumn>> columns = new HashMap<>();
    /**
     * outgoing is keyed by the table owning the link column, incoming by the table it points to,
     * so the walk can move in either direction from any row.
     */
    private final Map<String, ArrayList<LinkEdge>> outgoing = new HashMap<>();
    private final Map<String, ArrayList<LinkEdge>> incoming = new HashMap<>();

    ConnectedRecordSession(DataTable table) throws SQLException {
        this.connection = eTraxionHelperFunctions.getConnection(table.getDatabasePath());
        // A failure while building the graph leaves no session to close, so the connection is
        // closed here.
        try {
            for (eTraxionHelperFunctions.LogicalTable source : eTraxionHelperFunctions.getLogicalTables(connection)) {
                tables.put(source.id, source);
                ArrayList<DataTable.DataColumn> tableColumns = eTraxionHelperFunctions.getColumns(connection, source.id);
                columns.put(source.id, tableColumns);
                for (DataTable.DataColumn column : tableColumns) {
                    if (column.getType() != DataTable.ColumnType.LINK) {
                        continue;
                    }
                    LinkColumnConfig config = LinkColumnConfig.fromJson(column.getData());
                    // A link column with no configured source table points nowhere and adds no
                    // edge.
                    if (config.sourceTableId == null || config.sourceTableId.isEmpty()) {
                        continue;
                    }
                    LinkEdge edge = new LinkEdge(source.id, config.sourceTableId, column.getId());
                    outgoing.computeIfAbsent(source.id, unused -> new ArrayList<>()).add(edge);
                    incoming.computeIfAbsent(config.sourceTableId, unused -> new ArrayList<>()).add(edge);
                }
            }
        } catch (SQLException | RuntimeException exception) {
            close();
            throw exception;
        }
    }

    ArrayList<Field> fieldsFor(String anchorTableId, String anchorRowId) throws SQLException {
        ArrayList<Field> fields = new ArrayList<>();
        // An anchor without a row id has no connected record, so an empty list is returned without
        // querying.
        if (anchorRowId == null || anchorRowId.isEmpty()) {
            return fields;
        }
        for (RowState state : connectedRows(anchorTableId, anchorRowId).values()) {
            eTraxionHelperFunctions.LogicalTable table = tables.get(state.tableId);
            // A table id taken from a link config may not be among the loaded tables; rows of such
            // tables contribute no fields.
            if (table == null) {
                continue;
            }
            for (DataTable.DataColumn column : columns.getOrDefault(state.tableId, new ArrayList<>())) {
                // Hidden, link and calculated columns are left out, leaving only cells a user
                // edits directly.
                if (!column.isHidden() && column.getType() != DataTable.ColumnType.LINK
                        && column.getType() != DataTable.ColumnType.CALCULATED) {
                    fields.add(new Field(state.tableId, table.name, state.rowId, column));
                }
            }
        }
        return fields;
    }

    String read(Field field) throws SQLException {
        return readRawCell(field.rowId, field.column.getId());
    }

    void write(Field field, String value) throws SQLException {
        // Captured before the update so the change log records the previous raw cell text.
        String oldValue = read(field);
        // Comment bank cells store JSON pairing a value with a comment; only the value part is
        // replaced and the stored comment is kept, or an empty comment is used when the current
        // text does not parse to a CommentBankValue.
        if (field.column.getType() == DataTable.ColumnType.COMMENT_BANK) {
            Object existing = DataTable.parseCommentBankCell(read(field));
            String comment = existing instanceof DataTable.CommentBankValue
                    ? ((DataTable.CommentBankValue) existing).comment : "";
            value = DataTable.CommentBankValue.toJson(value, comment);
        }
        // The column id is spliced in as a quoted identifier while the value and keys go through
        // bind parameters.
        String sql = "UPDATE report_data SET " + eTraxionHelperFunctions.quoteIdentifier(field.column.getId())
                + " = ?, row_version = row_version + 1 WHERE row_uuid = ? AND table_id = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, value);
            statement.setString(2, field.rowId);
            statement.setString(3, field.tableId);
            statement.executeUpdate();
        }
        // The logged new value is the text actually stored, which for comment bank cells is the
        // JSON form.
        eTraxionHelperFunctions.logDirectCellChange(connection, field.tableId, field.rowId,
                field.column.getId(), oldValue, value);
    }

    /**
     * Breadth-first walk: each row follows its outgoing links to the rows they name and asks each
     * linking table for the first row naming it back. Only the first row reached per table is
     * kept; for example, if b1 is linked from c1 and c2 in table C, only the one with the lower
     * rowid is reached.
     */
    private LinkedHashMap<String, RowState> connectedRows(String tableId, String rowId) throws SQLException {
        LinkedHashMap<String, RowState> resolved = new LinkedHashMap<>();
        ArrayDeque<RowState> pending = new ArrayDeque<>();
        Set<String> visited = new HashSet<>();
        pending.add(new RowState(tableId, rowId));
        while (!pending.isEmpty()) {
            RowState current = pending.removeFirst();
            // The key joins table and row id, so cycles between linked rows stop here while the
            // same UUID under different tables is still walked.
            if (!visited.add(current.tableId + ":" + current.rowId)) {
                continue;
            }
            // putIfAbsent keeps the nearest row for a table; a farther row of the same table is
            // still walked for its links but does not replace it.
            resolved.putIfAbsent(current.tableId, current);
            for (LinkEdge edge : outgoing.getOrDefault(current.tableId, new ArrayList<>())) {
                String sourceRowId = readRawCell(current.rowId, edge.linkColumnId);
                if (sourceRowId != null && !sourceRowId.isEmpty()) {
                    pending.addLast(new RowState(edge.sourceTableId, sourceRowId));
                }
            }
            // Several link columns in one table may point at the current table; only the first
            // edge per linking table is queried.
            Set<String> seenTargets = new HashSet<>();
            for (LinkEdge edge : incoming.getOrDefault(current.tableId, new ArrayList<>())) {
                if (!seenTargets.add(edge.targetTableId)) {
                    continue;
                }
                String targetRowId = findIncomingRow(edge, current.rowId);
                if (targetRowId != null) {
                    pending.addLast(new RowState(edge.targetTableId, targetRowId));
                }
            }
        }
        return resolved;
    }

    private String findIncomingRow(LinkEdge edge, String sourceRowId) throws SQLException {
        // ORDER BY rowid LIMIT 1 picks the lowest-rowid linking row, so the same row is chosen on
        // every call.
        String sql = "SELECT row_uuid FROM report_data WHERE table_id = ? AND "
                + eTraxionHelperFunctions.quoteIdentifier(edge.linkColumnId) + " = ? ORDER BY rowid LIMIT 1";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, edge.targetTableId);
            statement.setString(2, sourceRowId);
            try (ResultSet result = statement.executeQuery()) {
                return result.next() ? result.getString(1) : null;
            }
        }
    }

    /**
     * Looks the cell up by row UUID alone and returns its text, or null when no row matches or the
     * cell is SQL NULL.
     */
    private String readRawCell(String rowId, String columnId) throws SQLException {
        String sql = "SELECT " + eTraxionHelperFunctions.quoteIdentifier(columnId)
                + " FROM report_data WHERE row_uuid = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, rowId);
            try (ResultSet result = statement.executeQuery()) {
                return result.next() ? result.getString(1) : null;
            }
        }
    }

    @Override
    public void close() {
        // Errors on close are ignored, so the constructor's failure path can call close and still
        // rethrow its own exception.
        try {
            connection.close();
        } catch (SQLException ignored) {
        }
    }
}
