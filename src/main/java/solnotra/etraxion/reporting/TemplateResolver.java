/*
 * Fills ${...} placeholders in report text with values from one chosen row of a DataTable and from
 * database rows that link columns connect to it. The constructor records that anchor row, opens a
 * connection and loads every logical table, its columns and its link edges into the maps below.
 * render then replaces each placeholder: unqualified fields come from the displayed table, and
 * table-qualified fields come from a breadth-first search of the link graph followed by cell
 * queries. The connection stays open for the resolver's lifetime and is released by close.
 */
package solnotra.etraxion.reporting;

import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPEString;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves report templates from the anchor row outward through saved link table metadata.
 */
final class TemplateResolver implements AutoCloseable {

    /**
     * Group 1 is a modifier of up to two '!' or '?' characters, group 2 an optional table name
     * ended by "::", and group 3 the field name; "${!!Pupils::Name}" gives "!!", "Pupils", "Name",
     * while "${Name}" gives an empty modifier and a null table.
     */
    static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([!?]{0,2})(?:([^{}]+?)::)?([^{}]+)}");
    private final DataTable anchorTable;
    private final int anchorViewRow;
    private final ArrayList<DataTable.DataColumn> anchorColumns;
    private final Connection connection;
    private final String anchorTableId;
    private final String anchorRowId;
    /**
     * Keys are lower-cased table names, and loadMetadata uses putIfAbsent, so when two tables
     * share a name the first one loaded is the one found by name.
     */
    private final Map<String, eTraxionHelperFunctions.LogicalTable> tablesByName = new LinkedHashMap<>();
    private final Map<String, eTraxionHelperFunctions.LogicalTable> tablesById = new HashMap<>();
    private final Map<String, ArrayList<DataTable.DataColumn>> columnsByTable = new HashMap<>();
    /**
     * Both edge maps hold the same LinkEdge objects: outgoing is keyed by the table that owns the
     * link column, incoming by the table the link points at.
     */
    private final Map<String, ArrayList<LinkEdge>> outgoingEdges = new HashMap<>();
    private final Map<String, ArrayList<LinkEdge>> incomingEdges = new HashMap<>();

    /**
     * A link column in targetTableId whose cells hold row ids from sourceTableId; findConnectedRow
     * walks it forwards by reading the cell and backwards by querying for it.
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
     * One row of one logical table, used as a search node; findConnectedRow marks it visited under
     * the key "tableId:rowId".
     */
    private static final class RowState {
        final String tableId;
        final String rowId;

        RowState(String tableId, String rowId) {
            this.tableId = tableId;
            this.rowId = rowId;
        }
    }

    TemplateResolver(DataTable table, int viewRow, ArrayList<DataTable.DataColumn> columns) {
        this.anchorTable = table;
        this.anchorViewRow = viewRow;
        this.anchorColumns = columns;
        this.anchorTableId = table.getLogicalTableId();
        // The view row is converted to a model row only when it is in range; otherwise anchorRowId
        // stays null, and qualified lookups into other tables then give "".
        int modelRow = viewRow >= 0 && viewRow < table.getRowCount() ? table.convertRowIndexToModel(viewRow) : -1;
        this.anchorRowId = modelRow >= 0 ? table.getExistingRowId(modelRow) : null;

        Connection opened = null;
        try {
            if (table.getDatabasePath() != null) {
                opened = eTraxionHelperFunctions.getConnection(table.getDatabasePath());
                loadMetadata(opened);
            }
        } catch (SQLException ignored) {
            if (opened != null) {
                try { opened.close(); } catch (SQLException ignore) {}
            }
            opened = null;
        }
        this.connection = opened;
    }

    private void loadMetadata(Connection conn) throws SQLException {
        for (eTraxionHelperFunctions.LogicalTable lt : eTraxionHelperFunctions.getLogicalTables(conn)) {
            tablesById.put(lt.id, lt);
            tablesByName.putIfAbsent(lt.name.toLowerCase(Locale.ROOT), lt);

            ArrayList<DataTable.DataColumn> columns = eTraxionHelperFunctions.getColumns(conn, lt.id);
            columnsByTable.put(lt.id, columns);

            for (DataTable.DataColumn column : columns) {
                if (column.getType() != DataTable.ColumnType.LINK) {
                    continue;
                }

                LinkColumnConfig config = LinkColumnConfig.fromJson(column.getData());
                // Link columns with no source table produce no edge, so the search cannot travel
                // through them.
                if (config.sourceTableId == null || config.sourceTableId.isEmpty()) {
                    continue;
                }

                LinkEdge edge = new LinkEdge(lt.id, config.sourceTableId, column.getId());
                outgoingEdges.computeIfAbsent(lt.id, ignored -> new ArrayList<>()).add(edge);
                incomingEdges.computeIfAbsent(config.sourceTableId, ignored -> new ArrayList<>()).add(edge);
            }
        }
    }

    String render(String template) {
        return render(template, 0);
    }

    private String render(String template, int depth) {
        // Nested values are rendered again only to depth 5; text seen at depth 6 is returned as it
        // is, which stops values that expand to themselves from recursing forever.
        if (template == null || template.isEmpty() || depth > 5) {
            return template == null ? "" : template;
        }

        Matcher matcher = PLACEHOLDER.matcher(template);
        StringBuffer output = new StringBuffer();
        while (matcher.find()) {
            String modifier = matcher.group(1);
            String tableName = matcher.group(2);
            String fieldName = matcher.group(3);

            String value = tableName == null
                ? readAnchorValue(fieldName)
                : readQualifiedValue(tableName, fieldName);

            // Embedded placeholders are expanded before the modifier is applied, so "!!"
            // upper-cases the fully expanded text.
            if (value.contains("${")) {
                value = render(value, depth + 1);
            }
            // quoteReplacement makes '$' and '\' in a value literal instead of group references.
            matcher.appendReplacement(output, Matcher.quoteReplacement(applyModifier(value, modifier)));
        }
        matcher.appendTail(output);
        return output.toString();
    }

    private String readQualifiedValue(String tableName, String fieldName) {
        eTraxionHelperFunctions.LogicalTable target = tablesByName.get(tableName.trim().toLowerCase(Locale.ROOT));
        if (target == null) {
            return "";
        }
        // A qualifier naming the anchor's own table reads from the displayed table rather than
        // from the database.
        if (target.id.equals(anchorTableId)) {
            return readAnchorValue(fieldName);
        }
        if (connection == null || anchorRowId == null) {
            return "";
        }
        try {
            // Any SQL failure during the search or the read collapses to "", so one bad
            // placeholder does not stop the rest of the template.
            RowState state = findConnectedRow(target.id);
            return state == null ? "" : readDatabaseValue(state.tableId, state.rowId, fieldName, new HashSet<>());
        } catch (SQLException ignored) {
            return "";
        }
    }

    private String readAnchorValue(String fieldName) {
        // The loop index is passed straight to getDisplayValueAt as the table column, so
        // anchorColumns must be in the same order as the table's columns; the first name match
        // wins.
        for (int column = 0; column < anchorColumns.size(); column++) {
            DataTable.DataColumn metadata = anchorColumns.get(column);
            if (!metadata.getName().equalsIgnoreCase(fieldName.trim())) {
                continue;
            }
            String value = anchorTable.getDisplayValueAt(anchorViewRow, column);
            // A non-empty accepted comment-bank comment replaces the displayed value; if there is
            // none, the displayed value is returned.
            if (metadata.getType() == DataTable.ColumnType.COMMENT_BANK) {
                String accepted = anchorTable.getAcceptedCommentBankComment(anchorTable.convertRowIndexToModel(anchorViewRow), column);
                if (accepted != null && !accepted.isEmpty()) {
                    return accepted;
                }
            }
            if (metadata.getType() == DataTable.ColumnType.MAP) {
                return mapDisplayValue(metadata, value);
            }
            return value == null ? "" : value;
        }
        return "";
    }

    /**
     * Breadth-first search from the anchor row, so the row returned is one reached in the fewest
     * link hops, with ties decided by edge order; the visited set stops cycles between linked
     * rows.
     */
    private RowState findConnectedRow(String targetTableId) throws SQLException {
        ArrayDeque<RowState> pending = new ArrayDeque<>();
        Set<String> visited = new HashSet<>();
        pending.add(new RowState(anchorTableId, anchorRowId));

        while (!pending.isEmpty()) {
            RowState current = pending.removeFirst();
            if (!visited.add(current.tableId + ":" + current.rowId)) {
                continue;
            }
            if (targetTableId.equals(current.tableId)) {
                return current;
            }

            // Outgoing: the current row's link cell names the row it points to; null or empty
            // cells are skipped.
            for (LinkEdge edge : outgoingEdges.getOrDefault(current.tableId, new ArrayList<>())) {
                String sourceRowId = readRawCell(current.rowId, edge.linkColumnId);
                if (sourceRowId != null && !sourceRowId.isEmpty()) {
                    pending.addLast(new RowState(edge.sourceTableId, sourceRowId));
                }
            }

            // For each row, only the first incoming edge from a given target table is queried, so
            // a second link column in that table pointing here is not followed.
            Set<String> visitedTargets = new HashSet<>();
            for (LinkEdge edge : incomingEdges.getOrDefault(current.tableId, new ArrayList<>())) {
                if (!visitedTargets.add(edge.targetTableId)) {
                    continue;
                }
                String linkedRowId = findIncomingRow(edge, current.rowId);
                if (linkedRowId != null) {
                    pending.addLast(new RowState(edge.targetTableId, linkedRowId));
                }
            }
        }
        return null;
    }

    private String findIncomingRow(LinkEdge edge, String sourceRowId) throws SQLException {
        // The column id is placed in the SQL as a quoted identifier because identifiers cannot be
        // bound parameters; ORDER BY rowid LIMIT 1 picks one row when several link to the same
        // source row.
        String sql = "SELECT row_uuid FROM report_data WHERE table_id = ? AND "
            + eTraxionHelperFunctions.quoteIdentifier(edge.linkColumnId) + " = ? ORDER BY rowid LIMIT 1";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, edge.targetTableId);
            statement.setString(2, sourceRowId);
            try (ResultSet results = statement.executeQuery()) {
                return results.next() ? results.getString(1) : null;
            }
        }
    }

    /**
     * A link column resolves to the first display column of its source table; for example, raw
     * "r7" with display column "c1" records "src:r7:c1" in visited and then reads c1 of row r7.
     */
    private String readDatabaseValue(String tableId, String rowId, String fieldName, Set<String> visited)
        throws SQLException {
        DataTable.DataColumn column = findColumn(tableId, fieldName);
        if (column == null) {
            return "";
        }
        String raw = readRawCell(rowId, column.getId());
        if (raw == null) {
            return "";
        }

        if (column.getType() == DataTable.ColumnType.LINK) {
            LinkColumnConfig config = LinkColumnConfig.fromJson(column.getData());
            if (config.displayColumnIds.isEmpty()) {
                return "";
            }
            String key = config.sourceTableId + ":" + raw + ":" + config.displayColumnIds.get(0);
            // A chain that returns to a link cell it already followed gives "" instead of looping.
            if (!visited.add(key)) {
                return "";
            }
            DataTable.DataColumn displayed = findColumnById(config.sourceTableId, config.displayColumnIds.get(0));
            return displayed == null
                ? ""
                : readDatabaseValueByColumn(config.sourceTableId, raw, displayed, visited);
        }

        return formatDatabaseValue(column, raw);
    }

    /**
     * Same as readDatabaseValue, but with the column already resolved, so each hop along a chain
     * of link columns reads one cell.
     */
    private String readDatabaseValueByColumn(String tableId, String rowId, DataTable.DataColumn column,
        Set<String> visited) throws SQLException {
        String raw = readRawCell(rowId, column.getId());
        if (raw == null) {
            return "";
        }
        // A display column that is itself a link is followed on to its own source table until a
        // non-link column is reached, or a link cell already followed, which gives "".
        if (column.getType() == DataTable.ColumnType.LINK) {
            LinkColumnConfig config = LinkColumnConfig.fromJson(column.getData());
            if (config.displayColumnIds.isEmpty() || !visited.add(config.sourceTableId + ":" + raw + ":" + config.displayColumnIds.get(0))) {
                return "";
            }
            DataTable.DataColumn displayed = findColumnById(config.sourceTableId, config.displayColumnIds.get(0));
            return displayed == null
                ? ""
                : readDatabaseValueByColumn(config.sourceTableId, raw, displayed, visited);
        }
        return formatDatabaseValue(column, raw);
    }

    private String formatDatabaseValue(DataTable.DataColumn column, String raw) {
        // A parsed comment-bank cell gives its comment, falling back to its band when the comment
        // is empty, or "" when both are missing; a cell that does not parse falls through to the
        // raw text.
        if (column.getType() == DataTable.ColumnType.COMMENT_BANK) {
            Object parsed = DataTable.parseCommentBankCell(raw);
            if (parsed instanceof DataTable.CommentBankValue) {
                DataTable.CommentBankValue value = (DataTable.CommentBankValue) parsed;
                return value.comment == null || value.comment.isEmpty()
                    ? Objects.toString(value.band, "")
                    : value.comment;
            }
        }
        if (column.getType() == DataTable.ColumnType.MAP) {
            return mapDisplayValue(column, raw);
        }
        return raw;
    }

    /**
     * The column's JSON data is treated as a map from stored value to display text; a missing key,
     * non-map data or any exception returns the raw value, and a null raw value gives "".
     */
    private String mapDisplayValue(DataTable.DataColumn column, String raw) {
        try {
            ZPEType data = column.getJsonData();
            if (data instanceof ZPEMap) {
                ZPEType mapped = ((ZPEMap) data).get(new ZPEString(raw));
                if (mapped != null) {
                    return mapped.toString();
                }
            }
        } catch (Exception ignored) {
        }
        return raw == null ? "" : raw;
    }

    /**
     * Matches names case-insensitively after trimming the requested name, as readAnchorValue does,
     * and returns the first match.
     */
    private DataTable.DataColumn findColumn(String tableId, String name) {
        for (DataTable.DataColumn column : columnsByTable.getOrDefault(tableId, new ArrayList<>())) {
            if (column.getName().equalsIgnoreCase(name.trim())) {
                return column;
            }
        }
        return null;
    }

    private DataTable.DataColumn findColumnById(String tableId, String id) {
        for (DataTable.DataColumn column : columnsByTable.getOrDefault(tableId, new ArrayList<>())) {
            if (column.getId().equals(id)) {
                return column;
            }
        }
        return null;
    }

    /**
     * Returns null both when no row has that uuid and when the cell is SQL NULL, and callers turn
     * either case into "".
     */
    private String readRawCell(String rowId, String columnId) throws SQLException {
        String sql = "SELECT " + eTraxionHelperFunctions.quoteIdentifier(columnId)
            + " FROM report_data WHERE row_uuid = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, rowId);
            try (ResultSet results = statement.executeQuery()) {
                return results.next() ? results.getString(1) : null;
            }
        }
    }

    /**
     * "!" and "?" delegate to ReportGenerator, "!!" and "??" change the whole value's case in the
     * root locale, and any other modifier, such as "" or "!?", leaves the value unchanged;
     * "${!!Name}" with "Ada" gives "ADA".
     */
    private static String applyModifier(String value, String modifier) {
        String safe = value == null ? "" : value;
        if ("!".equals(modifier)) {
            return ReportGenerator.capitalise(safe);
        }
        if ("?".equals(modifier)) {
            return ReportGenerator.lowerFirst(safe);
        }
        if ("!!".equals(modifier)) {
            return safe.toUpperCase(Locale.ROOT);
        }
        if ("??".equals(modifier)) {
            return safe.toLowerCase(Locale.ROOT);
        }
        return safe;
    }

    @Override
    public void close() {
        // Only a connection that was opened and kept is closed, and an error while closing is
        // ignored.
        if (connection != null) {
            try { connection.close(); } catch (SQLException ignored) {}
        }
    }
}
