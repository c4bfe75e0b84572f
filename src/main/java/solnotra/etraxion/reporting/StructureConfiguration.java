/*
 * Serialises the structural configuration (tables, columns, macros and settings) to a JSON
 * document tagged with a format name and version, and rebuilds that configuration from such a
 * document. Export runs one query per section through exportRows, which turns every row into a map
 * of named string values. Import checks the format tag and the required sections, then, inside one
 * transaction, empties the configuration tables, recreates report_data with only its base columns,
 * and inserts the sections in order. Each imported column also adds a TEXT column to report_data.
 * Any failure rolls back, and the caller's auto-commit mode is restored.
 */
package solnotra.etraxion.reporting;

import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** Converts eTraxion's structural configuration to and from JSON. */
final class StructureConfiguration {
    /**
     * Written as the export's "version" field; importJson checks only the format tag and section
     * presence.
     */
    private static final int FORMAT_VERSION = 6;

    private StructureConfiguration(){}

    /**
     * Creates the schema first, so exporting an empty database yields empty sections rather than a
     * query error. The ORDER BY clauses make repeated exports of unchanged data produce the same
     * text.
     */
    static String exportToJson(Connection conn) throws SQLException {
        eTraxionHelperFunctions.initialiseDatabase(conn);
        ZPEMap root = new ZPEMap();
        root.put(string("format"), string("eTraxion-structure"));
        root.put(string("version"), new ZPENumber(FORMAT_VERSION));

        // Field names are matched to SELECT columns by position, so a column added to the query
        // needs a name at the same position.
        root.put(string("tables"), exportRows(conn,
                "SELECT table_id, table_name, display_order FROM etraxion_tables ORDER BY display_order, table_name",
                "id", "name", "display_order"));
        root.put(string("columns"), exportRows(conn,
                "SELECT column_id, column_name, column_type, column_data, column_formatting, column_validation, "
                        + "sheet_id, display_order, display_width, table_id FROM column_info ORDER BY table_id, display_order",
                "id", "name", "type", "data", "formatting", "validation", "sheet_id", "display_order", "display_width", "table_id"));
        root.put(string("macros"), exportRows(conn,
                "SELECT macro_id, macro_name, code, table_id, trigger_type, trigger_column_id, button_icon, button_color "
                        + "FROM macros ORDER BY table_id, macro_name",
                "id", "name", "code", "table_id", "trigger_type", "trigger_column_id", "button_icon", "button_color"));
        root.put(string("settings"), exportRows(conn,
                "SELECT setting_id, setting_value FROM settings ORDER BY setting_id", "id", "value"));
        return new ZenithJSONParser().jsonEncode(root);
    }

    /**
     * A JSON array is built as a map keyed "0", "1", "2"… in row order. Every value is stored as
     * text, so display_order 3 becomes "3" and SQL NULL becomes "". On import, integer and
     * nullable turn these back into numbers and nulls.
     */
    private static ZPEMap exportRows(Connection conn, String sql, String... fields) throws SQLException {
        ZPEMap array = new ZPEMap();
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            int index = 0;
            while (rs.next()) {
                ZPEMap object = new ZPEMap();
                for (int i = 0; i < fields.length; i++) {
                    // JDBC column indexes start at 1, hence i + 1.
                    Object value = rs.getObject(i + 1);
                    object.put(string(fields[i]), string(value == null ? "" : value.toString()));
                }
                array.put(string(Integer.toString(index++)), object);
            }
        }
        return array;
    }

    /**
     * Replaces the whole current structure with the file's contents. Dropping report_data discards
     * all existing row data.
     */
    static void importJson(Connection conn, String json) throws SQLException, MalformedJSONException {
        ZPEType parsed = new ZenithJSONParser().jsonDecode(json, false);
        // Anything other than a JSON object, such as an array or a bare string, is rejected before
        // the database is touched.
        if (!(parsed instanceof ZPEMap root)) {
            throw new SQLException("The selected file is not an eTraxion structure.");
        }
        // Only tables and columns are mandatory; macros and settings may be absent.
        if (!"eTraxion-structure".equals(value(root, "format"))
                || !root.containsKey(string("tables")) || !root.containsKey(string("columns"))) {
            throw new SQLException("This is an old or incomplete configuration file. Please export it again using the current eTraxion.");
        }

        // Saved so that the finally block can restore the caller's mode whether the import commits
        // or rolls back.
        boolean originalAutoCommit = conn.getAutoCommit();
        conn.setAutoCommit(false);
        try {
            eTraxionHelperFunctions.initialiseDatabase(conn);
            try (Statement st = conn.createStatement()) {
                st.execute("DROP TABLE IF EXISTS report_data");
                st.execute("DELETE FROM column_info");
                st.execute("DELETE FROM macros");
                st.execute("DELETE FROM etraxion_tables");
                st.execute("DELETE FROM settings");
                // Recreated with only the fixed columns. importColumns adds one column per
                // imported column id.
                st.execute("CREATE TABLE report_data (row_uuid TEXT PRIMARY KEY, row_version INTEGER DEFAULT 0, table_id TEXT)");
            }

            importTables(conn, map(root, "tables"));
            importColumns(conn, map(root, "columns"));
            // Missing optional sections become empty maps, so their loops insert nothing.
            importMacros(conn, optionalMap(root, "macros"));
            importSettings(conn, optionalMap(root, "settings"));
            conn.commit();
        } catch (SQLException | RuntimeException e) {
            conn.rollback();
            throw e;
        } finally {
            conn.setAutoCommit(originalAutoCommit);
        }
    }

    /**
     * Every entry must be an object with a non-blank id and name and an integer display_order.
     * table_version always starts at 0.
     */
    private static void importTables(Connection conn, ZPEMap rows) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO etraxion_tables (table_id, table_name, display_order, table_version) VALUES (?, ?, ?, 0)")) {
            for (ZPEType key : rows) {
                ZPEMap row = (ZPEMap) rows.get(key);
                ps.setString(1, required(row, "id"));
                ps.setString(2, required(row, "name"));
                ps.setInt(3, integer(row, "display_order"));
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    /**
     * Rows are batched, but each ALTER TABLE runs at once inside the loop. A duplicate column id
     * therefore fails on the second ALTER, and importJson rolls the import back.
     */
    private static void importColumns(Connection conn, ZPEMap rows) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO column_info (column_id, column_name, column_type, column_data, column_formatting, "
                        + "column_validation, sheet_id, display_order, display_width, column_version, table_id) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 0, ?)");
             Statement alter = conn.createStatement()) {
            for (ZPEType key : rows) {
                ZPEMap row = (ZPEMap) rows.get(key);
                String id = required(row, "id");
                ps.setString(1, id);
                ps.setString(2, required(row, "name"));
                ps.setString(3, required(row, "type"));
                ps.setString(4, nullable(row, "data"));
                ps.setString(5, nullable(row, "formatting"));
                ps.setString(6, nullable(row, "validation"));
                ps.setString(7, nullable(row, "sheet_id"));
                ps.setInt(8, integer(row, "display_order"));
                // A blank or missing width is stored as 0, while display_order must be present.
                ps.setInt(9, integerOrDefault(row, "display_width", 0));
                ps.setString(10, required(row, "table_id"));
                ps.addBatch();
                // The id is passed through quoteIdentifier before being placed in the DDL text.
                alter.execute("ALTER TABLE report_data ADD COLUMN " + eTraxionHelperFunctions.quoteIdentifier(id) + " TEXT");
            }
            ps.executeBatch();
        }
    }

    /**
     * code and trigger_type use value, so a missing entry is stored as "" rather than NULL.
     */
    private static void importMacros(Connection conn, ZPEMap rows) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO macros (macro_id, macro_name, code, table_id, trigger_type, trigger_column_id, button_icon, button_color) VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
            for (ZPEType key : rows) {
                ZPEMap row = (ZPEMap) rows.get(key);
                ps.setString(1, required(row, "id"));
                ps.setString(2, required(row, "name"));
                ps.setString(3, value(row, "code"));
                ps.setString(4, required(row, "table_id"));
                ps.setString(5, value(row, "trigger_type"));
                ps.setString(6, nullable(row, "trigger_column_id"));
                String icon = nullable(row, "button_icon");
                // A blank or whitespace-only icon, or colour, falls back to a fixed default.
                ps.setString(7, icon == null || icon.trim().isEmpty() ? "⚙" : icon);
                String color = nullable(row, "button_color");
                ps.setString(8, color == null || color.trim().isEmpty() ? "#284B63" : color);
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    /**
     * Only the id is required; a missing value is stored as "".
     */
    private static void importSettings(Connection conn, ZPEMap rows) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO settings (setting_id, setting_value, setting_version) VALUES (?, ?, 0)")) {
            for (ZPEType key : rows) {
                ZPEMap row = (ZPEMap) rows.get(key);
                ps.setString(1, required(row, "id"));
                ps.setString(2, value(row, "value"));
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    /**
     * Maps null to "", which is how exportRows writes SQL NULL values.
     */
    private static ZPEString string(String value) {
        return new ZPEString(value == null ? "" : value);
    }

    /**
     * Fails both when the key is absent and when it holds a non-object value such as a string.
     */
    private static ZPEMap map(ZPEMap object, String key) throws SQLException {
        ZPEType value = object.get(string(key));
        if (!(value instanceof ZPEMap map)) {
            throw new SQLException("Configuration section “" + key + "” is missing.");
        }
        return map;
    }

    private static ZPEMap optionalMap(ZPEMap object, String key) throws SQLException {
        return object.containsKey(string(key)) ? map(object, key) : new ZPEMap();
    }

    /**
     * A missing key reads as ""; any other value is converted through toString.
     */
    private static String value(ZPEMap object, String key) {
        ZPEType value = object.get(string(key));
        return value == null ? "" : value.toString();
    }

    /**
     * A whitespace-only value counts as missing, but a valid value is returned untrimmed.
     */
    private static String required(ZPEMap object, String key) throws SQLException {
        String value = value(object, key);
        if (value.trim().isEmpty()) {
            throw new SQLException("A required “" + key + "” value is missing.");
        }
        return value;
    }

    /**
     * Only an exactly empty string becomes null; " " is kept as is.
     */
    private static String nullable(ZPEMap object, String key) {
        String value = value(object, key);
        return value.isEmpty() ? null : value;
    }

    /**
     * For example, "12" gives 12, while "1.5" or "abc" raises SQLException with the parse error
     * attached.
     */
    private static int integer(ZPEMap object, String key) throws SQLException {
        try {
            return Integer.parseInt(required(object, key));
        } catch (NumberFormatException nfe) {
            throw new SQLException("Invalid number in “" + key + "”.", nfe);
        }
    }

    /**
     * Examples: "" gives the fallback 0, "80" gives 80, and "wide" raises SQLException through
     * integer.
     */
    private static int integerOrDefault(ZPEMap object, String key, int fallback) throws SQLException {
        String value = value(object, key);
        return value.trim().isEmpty() ? fallback : integer(object, key);
    }
}
