/*
 * Parses a small SELECT-style query language, turns it into parameterised SQL over the shared
 * report_data rows, runs it and returns column labels with every row's values in memory. execute
 * drives the steps in a fixed order: Parser tokenises and builds a ParsedQuery, Metadata.load
 * resolves the table name to an id and its columns, compile emits SQL text plus a parameter list,
 * and execute binds the table id first and then those parameters. Display names are mapped to
 * stored column ids. COMMENT_BANK and LINK columns expand into JSON extraction or correlated
 * subqueries, so selecting, filtering and ordering all see the resolved value.
 */
package solnotra.etraxion.reporting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Runs a small eTraxion query DSL against report_data. */
final class LimitedQueryEngine {
    /**
     * Holds only static members, so no instances are created.
     */
    private LimitedQueryEngine() {}

    /**
     * Every JDBC resource is closed by try-with-resources, and all result rows are read into lists
     * before returning.
     */
    static QueryResult execute(String dbPath, String query)
        throws SQLException, QueryException {
        // A null, empty or whitespace-only path is refused before any parsing or connection work.
        if (dbPath == null || dbPath.trim().isEmpty()) {
            throw new QueryException("Open a database before running a query.");
        }
        // Parsing happens before the connection is opened, so a syntax error never touches the
        // database.
        ParsedQuery parsed = new Parser(query).parse();
        try (Connection connection = eTraxionHelperFunctions.getConnection(dbPath)) {
            Metadata metadata = Metadata.load(connection, parsed.table);
            CompiledQuery compiled = compile(parsed, metadata);
            try (PreparedStatement statement = connection
                .prepareStatement(compiled.sql)) {
                // Placeholder 1 is always the table id from compile's "WHERE r.table_id = ?", so
                // compiled parameters start at 2; they must be bound in the order compile appended
                // them.
                int index = 1;
                statement.setString(index++, metadata.tableId);
                for (Object value : compiled.parameters) {
                    // Values are a String or Double from predicates, or the Integer LIMIT, and
                    // setObject passes each with its own type.
                    statement.setObject(index++, value);
                }
                try (ResultSet resultSet = statement.executeQuery()) {
                    ResultSetMetaData resultMetadata = resultSet.getMetaData();
                    List<String> columns = new ArrayList<>();
                    // Labels are the AS aliases from compile, so they carry the stored display
                    // names rather than the query's spelling.
                    for (int i = 1; i <= resultMetadata.getColumnCount(); i++) {
                        columns.add(resultMetadata.getColumnLabel(i));
                    }
                    List<List<Object>> rows = new ArrayList<>();
                    while (resultSet.next()) {
                        List<Object> row = new ArrayList<>();
                        for (int i = 1; i <= columns.size(); i++) {
                            // getObject keeps whatever Java type the driver returns; no conversion
                            // is done here.
                            row.add(resultSet.getObject(i));
                        }
                        rows.add(row);
                    }
                    return new QueryResult(columns, rows);
                }
            }
        }
    }

    /**
     * Builds the clauses in SQL order and appends each parameter as its placeholder is written,
     * which keeps the list aligned with the ? marks. Example: "SELECT Name FROM Pupils WHERE Age >
     * 10 LIMIT 5" becomes SELECT <Name expr> AS "Name" FROM report_data r WHERE r.table_id = ? AND
     * CAST(NULLIF(TRIM(<Age expr>), '') AS REAL) > ? LIMIT ?, with parameters [10.0, 5].
     */
    private static CompiledQuery compile(ParsedQuery parsed, Metadata metadata)
        throws QueryException {
        StringBuilder sql = new StringBuilder("SELECT ");
        if (parsed.distinct) {
            sql.append("DISTINCT ");
        }
        List<String> requested = parsed.columns;
        // "*" expands to the table's columns in display_order, since the LinkedHashMap was filled
        // in that order; each key is looked up again below by its normalised name.
        if (requested.size() == 1 && "*".equals(requested.get(0))) {
            requested = new ArrayList<>(metadata.columnsByDisplayName.keySet());
        }
        // The parser always demands at least one name, so this is reached only when "*" meets a
        // table with no column_info rows.
        if (requested.isEmpty()) {
            throw new QueryException("Select at least one column.");
        }
        for (int i = 0; i < requested.size(); i++) {
            // An unknown name throws a QueryException here, before any SQL is sent.
            Column column = metadata.column(requested.get(i));
            if (i > 0) {
                sql.append(", ");
            }
            // The alias is the stored column name, quoted, so result labels keep their stored case
            // even if the query used other casing.
            sql
                .append(metadata.expression(column))
                .append(" AS ")
                .append(quote(column.name));
        }
        // report_data holds rows of every table, and the filter keeps one table's rows; the alias
        // r must match the default row alias in Metadata.expression.
        sql.append(" FROM report_data r WHERE r.table_id = ?");
        List<Object> parameters = new ArrayList<>();
        if (parsed.where != null) {
            sql.append(" AND ");
            // A combined condition is always emitted inside parentheses, so "a OR b" stays within
            // the table-id filter instead of escaping it.
            compileExpression(parsed.where, metadata, sql, parameters);
        }
        if (parsed.orderColumn != null) {
            // Ordering uses the same resolved expression as the select list, so LINK and
            // COMMENT_BANK columns sort by their displayed value, not the raw cell.
            Column order = metadata.column(parsed.orderColumn);
            sql
                .append(" ORDER BY ")
                .append(metadata.expression(order))
                .append(parsed.descending ? " DESC" : " ASC");
        }
        if (parsed.limit != null) {
            // The limit is bound rather than inlined; LIMIT 0 is accepted and yields no rows.
            sql.append(" LIMIT ?");
            parameters.add(parsed.limit);
        }
        return new CompiledQuery(sql.toString(), parameters);
    }

    /**
     * Recursive walk of the WHERE tree: a combined node gives "(left OP right)", and a predicate
     * gives "target op ?". Parameters are appended left to right during the walk, which is the
     * same order the placeholders appear in the text.
     */
    private static void compileExpression(
        Expression expression,
        Metadata metadata,
        StringBuilder sql,
        List<Object> parameters
    ) throws QueryException {
        if (expression instanceof CombinedExpression) {
            CombinedExpression combined = (CombinedExpression) expression;
            sql.append("(");
            compileExpression(combined.left, metadata, sql, parameters);
            sql.append(" ").append(combined.operator).append(" ");
            compileExpression(combined.right, metadata, sql, parameters);
            sql.append(")");
            return;
        }
        Predicate predicate = (Predicate) expression;
        Column column = metadata.column(predicate.column);
        String target = metadata.expression(column);
        // Null tests take no value and add no parameter.
        if ("IS NULL".equals(predicate.operator) || "IS NOT NULL".equals(predicate.operator)) {
            sql.append(target).append(" ").append(predicate.operator);
            return;
        }
        // For numeric comparisons the cell is trimmed, an empty string becomes NULL, and the rest
        // is cast to REAL. So a cell " 12 " tested with Age > 9 compares 12.0 with 9.0. An empty
        // cell yields NULL, and the comparison then never selects the row.
        if (predicate.value instanceof Number) {
            sql.append("CAST(NULLIF(TRIM(").append(target).append("), '') AS REAL)");
        } else {
            // Text comparisons and LIKE use the expression as is, with the database's own text
            // comparison and pattern rules.
            sql.append(target);
        }
        sql.append(" ").append(predicate.operator).append(" ?");
        parameters.add(predicate.value);
    }

    /**
     * Wraps an identifier in double quotes and doubles any inner quote, so a"b becomes "a""b". It
     * is used for both column ids and output aliases.
     */
    private static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    /**
     * Result of execute: labels in select order, and rows that each hold one value per label.
     */
    static final class QueryResult {
        final List<String> columns;
        final List<List<Object>> rows;

        QueryResult(List<String> columns, List<List<Object>> rows) {
            this.columns = columns;
            this.rows = rows;
        }
    }

    /**
     * Carries user-facing messages for query mistakes, kept apart from SQLException, which signals
     * database failures.
     */
    static final class QueryException extends Exception {
        QueryException(String message) {
            super(message);
        }
    }

    /**
     * SQL text with its parameters; these bind from placeholder 2 onward, after the table id.
     */
    private static final class CompiledQuery {
        final String sql;
        final List<Object> parameters;

        CompiledQuery(String sql, List<Object> parameters) {
            this.sql = sql;
            this.parameters = parameters;
        }
    }

    /**
     * One column_info row: id is the physical column in report_data and is always quoted; name is
     * the display name used in queries; type selects the expansion in Metadata.expression; data
     * holds the LINK configuration parsed by LinkColumnConfig.
     */
    private static final class Column {
        final String id;
        final String name;
        final String type;
        final String data;

        Column(String id, String name, String type, String data) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.data = data;
        }
    }

    /**
     * columnsByDisplayName covers only the queried table, keyed by normalised name. columnsById
     * covers every column in column_info, so link targets in other tables can be resolved.
     */
    private static final class Metadata {
        final String tableId;
        final LinkedHashMap<String, Column> columnsByDisplayName;
        final Map<String, Column> columnsById;

        Metadata(
            String tableId,
            LinkedHashMap<String, Column> columnsByDisplayName,
            Map<String, Column> columnsById
        ) {
            this.tableId = tableId;
            this.columnsByDisplayName = columnsByDisplayName;
            this.columnsById = columnsById;
        }

        /**
         * Runs three queries in turn: the table id by case-insensitive name, that table's columns
         * in display_order, then all columns everywhere. If several tables match the name, the
         * first row returned is used.
         */
        static Metadata load(Connection connection, String tableName)
            throws SQLException, QueryException {
            String tableId = null;
            try (
                PreparedStatement statement = connection.prepareStatement(
                    "SELECT table_id FROM etraxion_tables WHERE LOWER(table_name) = LOWER(?)"
                )
            ) {
                statement.setString(1, tableName);
                try (ResultSet resultSet = statement.executeQuery()) {
                    if (resultSet.next()) {
                        tableId = resultSet.getString(1);
                    }
                }
            }
            if (tableId == null) {
                throw new QueryException(
                    "Unknown table “" + tableName + "”."
                );
            }
            LinkedHashMap<String, Column> byName = new LinkedHashMap<>();
            HashMap<String, Column> byId = new HashMap<>();
            try (
                PreparedStatement statement = connection.prepareStatement(
                    "SELECT column_id, column_name, column_type, column_data FROM column_info WHERE table_id = ? ORDER BY display_order"
                )
            ) {
                statement.setString(1, tableId);
                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        Column column = new Column(
                            resultSet.getString(1),
                            resultSet.getString(2),
                            resultSet.getString(3),
                            resultSet.getString(4)
                        );
                        // Keys are lower-cased and trimmed, so lookups ignore case and surrounding
                        // spaces. If two names normalise alike, the later column replaces the
                        // earlier value in the map.
                        byName.put(normalise(column.name), column);
                        byId.put(column.id, column);
                    }
                }
            }
            // This pass fills byId with columns of all tables so LINK targets elsewhere resolve;
            // byName is not changed by it.
            try (
                PreparedStatement statement = connection.prepareStatement(
                    "SELECT column_id, column_name, column_type, column_data FROM column_info"
                );
                ResultSet resultSet = statement.executeQuery()
            ) {
                while (resultSet.next()) {
                    Column column = new Column(
                        resultSet.getString(1),
                        resultSet.getString(2),
                        resultSet.getString(3),
                        resultSet.getString(4)
                    );
                    byId.put(column.id, column);
                }
            }
            return new Metadata(tableId, byName, byId);
        }

        /**
         * Only columns of the queried table can be named, even though columnsById knows others.
         */
        Column column(String name) throws QueryException {
            Column column = columnsByDisplayName.get(normalise(name));
            if (column == null) {
                throw new QueryException(
                    "Unknown column “" + name + "”."
                );
            }
            return column;
        }

        /**
         * Starts from alias r, which compile uses for the outer report_data row, with an empty
         * path and depth 0.
         */
        String expression(Column column) {
            return expression(column, "r", new ArrayList<>(), 0);
        }

        /**
         * Returns SQL that yields a column's value for the row under rowAlias. A COMMENT_BANK cell
         * holding valid JSON gives its non-empty comment, else its band, else the whole cell; any
         * other cell is returned raw. A LINK cell holds a row_uuid, and it becomes a scalar
         * subquery reading the first display column of that row, which may itself expand. Example:
         * LINK A shows LINK B, which shows text C, giving nested subqueries with aliases linked0
         * and linked1.
         */
        private String expression(
            Column column,
            String rowAlias,
            List<String> visited,
            int depth
        ) {
            String cell = rowAlias + "." + LimitedQueryEngine.quote(column.id);
            if ("COMMENT_BANK".equalsIgnoreCase(column.type)) {
                return "(CASE WHEN json_valid(" + cell + ") THEN COALESCE(NULLIF(json_extract(" + cell + ", '$.comment'), ''), json_extract(" + cell + ", '$.band'), " + cell + ") ELSE " + cell + " END)";
            }
            // The visited path and the depth cap of 6 stop cyclic or very long chains; once either
            // applies, the raw cell is returned.
            if ("LINK".equalsIgnoreCase(column.type) && depth < 6 && !visited.contains(column.id)) {
                LinkColumnConfig config = LinkColumnConfig.fromJson(column.data);
                // With no display column configured, or a display id not found in column_info, the
                // raw stored value is used.
                if (config.displayColumnIds.isEmpty()) {
                    return cell;
                }
                Column target = columnsById.get(config.displayColumnIds.get(0));
                if (target == null) {
                    return cell;
                }
                List<String> nextVisited = new ArrayList<>(visited);
                nextVisited.add(column.id);
                // Each level gets its own alias, so a nested subquery does not shadow the row
                // alias of the level above.
                String alias = "linked" + depth;
                // A scalar subquery that finds no row yields NULL, so a dangling link reads as
                // empty.
                return "(SELECT " + expression(target, alias, nextVisited, depth + 1) + " FROM report_data " + alias + " WHERE " + alias + ".row_uuid = " + cell + ")";
            }
            return cell;
        }

        /**
         * Locale.ROOT keeps case mapping the same on every system locale.
         */
        private static String normalise(String value) {
            return value.toLowerCase(Locale.ROOT).trim();
        }
    }

    /**
     * Marker type for WHERE tree nodes, which are either CombinedExpression or Predicate.
     */
    private interface Expression {}

    /**
     * operator is "AND" or "OR" as set by the parser, and is written into the SQL verbatim.
     */
    private static final class CombinedExpression implements Expression {
        final Expression left;
        final String operator;
        final Expression right;

        CombinedExpression(Expression left, String operator, Expression right) {
            this.left = left;
            this.operator = operator;
            this.right = right;
        }
    }

    /**
     * operator is one of the checked comparison operators, or IS NULL or IS NOT NULL. value is a
     * String, a Double, or null for the null tests.
     */
    private static final class Predicate implements Expression {
        final String column;
        final String operator;
        final Object value;

        Predicate(String column, String operator, Object value) {
            this.column = column;
            this.operator = operator;
            this.value = value;
        }
    }

    /**
     * columns holds either a single "*" or the names as typed; a null where, orderColumn or limit
     * means that clause was absent.
     */
    private static final class ParsedQuery {
        boolean distinct;
        final List<String> columns = new ArrayList<>();
        String table;
        Expression where;
        String orderColumn;
        boolean descending;
        Integer limit;
    }

    /**
     * WORD covers both keywords and identifiers, bare or double-quoted; OPERATOR also covers ';'.
     */
    private enum TokenType {
        WORD,
        STRING,
        NUMBER,
        STAR,
        COMMA,
        LEFT,
        RIGHT,
        OPERATOR,
        END
    }

    private static final class Token {
        final TokenType type;
        final String text;

        Token(TokenType type, String text) {
            this.type = type;
            this.text = text;
        }
    }

    /**
     * Recursive-descent parser over a token list that always ends with END. Every advance follows
     * a match of a non-END type, so position never moves past END.
     */
    private static final class Parser {
        private final List<Token> tokens;
        private int position;

        /**
         * A null query is treated as empty and then fails at "Expected SELECT.".
         */
        Parser(String query) throws QueryException {
            this.tokens = tokenise(query == null ? "" : query.trim());
        }

        /**
         * Accepts, in this order only: SELECT [DISTINCT] (* | name, ...) FROM table [WHERE
         * condition] [ORDER BY name [ASC|DESC]] [LIMIT n] [;]. Keywords are matched
         * case-insensitively, and any leftover token is an error.
         */
        ParsedQuery parse() throws QueryException {
            ParsedQuery result = new ParsedQuery();
            keyword("SELECT");
            result.distinct = optionalKeyword("DISTINCT");
            // "*" must stand alone; "*, x" fails because FROM is then expected.
            if (optional(TokenType.STAR)) {
                result.columns.add("*");
            } else {
                result.columns.add(identifier());
                while (optional(TokenType.COMMA)) {
                    result.columns.add(identifier());
                }
            }
            keyword("FROM");
            result.table = identifier();
            if (optionalKeyword("WHERE")) {
                result.where = orExpression();
            }
            if (optionalKeyword("ORDER")) {
                keyword("BY");
                result.orderColumn = identifier();
                if (optionalKeyword("DESC")) {
                    result.descending = true;
                } else {
                    optionalKeyword("ASC");
                }
            }
            if (optionalKeyword("LIMIT")) {
                // Every failure gives the same message. "2.5" and an overflowing value make
                // Integer.valueOf throw, and "-5" parses but fails the sign check; each exception
                // is caught and rethrown as the one message.
                Token limitToken = take(TokenType.NUMBER, "LIMIT requires a whole number.");
                try {
                    result.limit = Integer.valueOf(limitToken.text);
                    if (result.limit < 0 || limitToken.text.contains(".")) {
                        throw new QueryException("LIMIT requires a non-negative whole number.");
                    }
                } catch (Exception exception) {
                    throw new QueryException("LIMIT requires a non-negative whole number.");
                }
            }
            // At most one trailing semicolon is accepted.
            optionalSemicolon();
            if (peek().type != TokenType.END) {
                throw new QueryException(
                    "Unsupported or unexpected text: “" + peek().text + "”."
                );
            }
            return result;
        }

        /**
         * AND binds tighter than OR, and both associate to the left. So a=1 OR b=2 AND c=3 parses
         * as a=1 OR (b=2 AND c=3) and compiles to "(a = ? OR (b = ? AND c = ?))".
         */
        private Expression orExpression() throws QueryException {
            Expression result = andExpression();
            while (optionalKeyword("OR")) {
                result = new CombinedExpression(result, "OR", andExpression());
            }
            return result;
        }

        private Expression andExpression() throws QueryException {
            Expression result = primary();
            while (optionalKeyword("AND")) {
                result = new CombinedExpression(result, "AND", primary());
            }
            return result;
        }

        /**
         * Either a parenthesised condition or a single comparison of one column with a literal;
         * comparing two columns is not accepted.
         */
        private Expression primary() throws QueryException {
            if (optional(TokenType.LEFT)) {
                Expression result = orExpression();
                take(TokenType.RIGHT, "A closing parenthesis is missing.");
                return result;
            }
            String column = identifier();
            if (optionalKeyword("IS")) {
                boolean negated = optionalKeyword("NOT");
                keyword("NULL");
                return new Predicate(
                    column,
                    negated ? "IS NOT NULL" : "IS NULL",
                    null
                );
            }
            // The operator is the LIKE keyword or an OPERATOR token. Tokens such as "!", ";" or
            // "=>" are refused by the pattern check below.
            String operator;
            if (optionalKeyword("LIKE")) {
                operator = "LIKE";
            } else {
                operator = take(
                    TokenType.OPERATOR,
                    "A comparison operator is required."
                ).text;
            }
            if (!operator.matches("=|!=|<>|<|<=|>|>=|LIKE")) {
                throw new QueryException(
                    "Unsupported comparison operator “" + operator + "”."
                );
            }
            // Quoted text becomes a String, and any number becomes a Double, which is what makes
            // compile use the REAL cast.
            Token value = peek();
            if (value.type == TokenType.STRING) {
                position++;
                return new Predicate(column, operator, value.text);
            }
            if (value.type == TokenType.NUMBER) {
                position++;
                // The tokeniser accepts several dots, so "1.2.3" is refused here as a query error.
                try {
                    return new Predicate(
                        column,
                        operator,
                        Double.valueOf(value.text)
                    );
                } catch (NumberFormatException exception) {
                    throw new QueryException("“" + value.text + "” is not a number.");
                }
            }
            throw new QueryException(
                "A text or numeric comparison value is required."
            );
        }

        /**
         * Any WORD is accepted, including a keyword, so a bare name such as FROM in a column slot
         * is taken as a name.
         */
        private String identifier() throws QueryException {
            return take(TokenType.WORD, "A table or column name is required.").text;
        }

        private void keyword(String expected) throws QueryException {
            if (!optionalKeyword(expected)) {
                throw new QueryException("Expected " + expected + ".");
            }
        }

        /**
         * Matches WORD tokens only, ignoring case, and advances only when they match.
         */
        private boolean optionalKeyword(String expected) {
            Token token = peek();
            if (token.type == TokenType.WORD && expected.equalsIgnoreCase(token.text)) {
                position++;
                return true;
            }
            return false;
        }

        private boolean optional(TokenType type) {
            if (peek().type == type) {
                position++;
                return true;
            }
            return false;
        }

        /**
         * Consumes a token of the required type or throws the given message without advancing.
         */
        private Token take(TokenType type, String message)
            throws QueryException {
            Token token = peek();
            if (token.type != type) {
                throw new QueryException(message);
            }
            position++;
            return token;
        }

        /**
         * Always in range, because the END token is never consumed.
         */
        private Token peek() {
            return tokens.get(position);
        }

        private void optionalSemicolon() {
            if (peek().type == TokenType.OPERATOR && ";".equals(peek().text)) {
                position++;
            }
        }

        /**
         * Scans the input once. Double quotes give a WORD, so names may contain spaces, and single
         * quotes give a STRING; in both, a doubled quote stands for one quote, so 'O''Brien'
         * becomes O'Brien.
         */
        private static List<Token> tokenise(String input)
            throws QueryException {
            ArrayList<Token> result = new ArrayList<>();
            int index = 0;
            while (index < input.length()) {
                char current = input.charAt(index);
                if (Character.isWhitespace(current)) {
                    index++;
                    continue;
                }
                if (current == '"') {
                    StringBuilder value = new StringBuilder();
                    index++;
                    boolean closed = false;
                    while (index < input.length()) {
                        char next = input.charAt(index++);
                        if (next == '"') {
                            if (index < input.length() && input.charAt(index) == '"') {
                                value.append('"');
                                index++;
                            } else {
                                closed = true;
                                break;
                            }
                        } else {
                            value.append(next);
                        }
                    }
                    if (!closed) {
                        throw new QueryException("An identifier quote is not closed.");
                    }
                    result.add(new Token(TokenType.WORD, value.toString()));
                    continue;
                }
                if (current == '\'') {
                    StringBuilder value = new StringBuilder();
                    index++;
                    boolean closed = false;
                    while (index < input.length()) {
                        char next = input.charAt(index++);
                        if (next == '\'') {
                            if (index < input.length() && input.charAt(index) == '\'') {
                                value.append('\'');
                                index++;
                            } else {
                                closed = true;
                                break;
                            }
                        } else {
                            value.append(next);
                        }
                    }
                    if (!closed) {
                        throw new QueryException("A text quote is not closed.");
                    }
                    result.add(new Token(TokenType.STRING, value.toString()));
                    continue;
                }
                // A minus sign starts a number only when a digit follows at once, so in "a=-3" the
                // tokens are "=" and "-3", while a lone "-" is an unsupported character.
                if (Character.isDigit(current) || (current == '-' && index + 1 < input.length() && Character.isDigit(input.charAt(index + 1)))) {
                    int start = index++;
                    while (index < input.length() && (Character.isDigit(input.charAt(index)) || input.charAt(index) == '.')) {
                        index++;
                    }
                    result.add(new Token(TokenType.NUMBER, input.substring(start, index)));
                    continue;
                }
                // Names start with a letter or underscore and continue with letters, digits or
                // underscores; Character.isLetter also accepts non-ASCII letters.
                if (Character.isLetter(current) || current == '_') {
                    int start = index++;
                    while (index < input.length()) {
                        char next = input.charAt(index);
                        if (Character.isLetterOrDigit(next) || next == '_') {
                            index++;
                        } else {
                            break;
                        }
                    }
                    result.add(new Token(TokenType.WORD, input.substring(start, index)));
                    continue;
                }
                if (current == '*') {
                    result.add(new Token(TokenType.STAR, "*"));
                    index++;
                    continue;
                }
                if (current == ',') {
                    result.add(new Token(TokenType.COMMA, ","));
                    index++;
                    continue;
                }
                if (current == '(') {
                    result.add(new Token(TokenType.LEFT, "("));
                    index++;
                    continue;
                }
                if (current == ')') {
                    result.add(new Token(TokenType.RIGHT, ")"));
                    index++;
                    continue;
                }
                // Takes one character from "=<>!;" and at most one more from "=<>", so "!=", "<="
                // and "<>" become single tokens. Other pairs also form tokens and are left for the
                // parser to refuse.
                if ("=<>!;".indexOf(current) >= 0) {
                    int start = index++;
                    if (index < input.length() && "=<>".indexOf(input.charAt(index)) >= 0) {
                        index++;
                    }
                    result.add(new Token(TokenType.OPERATOR, input.substring(start, index)));
                    continue;
                }
                throw new QueryException("Unsupported character “" + current + "”.");
            }
            // The END sentinel is always added, so empty input yields just END.
            result.add(new Token(TokenType.END, ""));
            return result;
        }
    }
}
