/*
 * Builds a dashboard of widgets from one saved setting in the current database: category bar
 * charts, record counts, numeric average, lowest and highest values, and free-text messages. The
 * constructor parses the setting into the ordered charts list and then renders it. Every later
 * change (add, remove, move, resize, recolour) edits that list or a definition in place, writes
 * the whole list back with saveCharts and rebuilds every tile with refreshTiles. Each data tile
 * opens its own connection and queries report_data rows for its table id. Two nested modal dialogs
 * hand back a new definition or a bar colour through a getter once setVisible returns, and the
 * shared loadFailed flag stops saving after a failed load.
 */
package solnotra.etraxion.reporting;

import solnotra.ui.BalfLafManager;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfComboBox;
import solnotra.ui.components.BalfLabel;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.components.BalfScrollbarPane;
import solnotra.ui.components.BalfTextArea;
import solnotra.ui.components.BalfTextField;
import solnotra.ui.dialogs.BalfDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.data.category.DefaultCategoryDataset;

public class DashboardDialog extends BalfDialog {
    /**
     * Stored value holds one component per line with seven pipe-separated fields: type constant
     * name, table id, column id, Base64url title, Base64url message, width and colour.
     */
    private static final String SETTING_KEY = "dashboard.components";
    /**
     * Read only when the primary setting is empty; saveCharts writes only SETTING_KEY, so the next
     * save moves the data over to the newer key.
     */
    private static final String LEGACY_CHARTS_SETTING_KEY = "dashboard.categoryCharts";
    private final ReportBuilderMain parent;
    /**
     * The limits are multiples of the step (11 and 41 steps of 20), so snapping a clamped width to
     * the step keeps it inside the range.
     */
    private static final int MINIMUM_WIDGET_WIDTH = 220;
    private static final int MAXIMUM_WIDGET_WIDTH = 820;
    private static final int WIDGET_WIDTH_STEP = 20;
    /**
     * Added to each tile's preferred height to leave room for the footer that holds the resize
     * grip and the action buttons.
     */
    private static final int EDITOR_FOOTER_HEIGHT = 76;
    private static final String DEFAULT_CHART_COLOUR = "#284B63";
    /**
     * refreshTiles replaces this panel's layout each time, because the empty state swaps it for a
     * BorderLayout.
     */
    private final JPanel tiles = new DashboardViewPanel.WrappingPanel(12, 12);
    /**
     * List order is both display order and saved order; ChartDefinition has no equals, so indexOf
     * and remove match by identity.
     */
    private final ArrayList<ChartDefinition> charts = new ArrayList<>();
    /**
     * Set only when loading throws and never cleared, so saving stays off for the life of this
     * dialog.
     */
    private boolean loadFailed;

    /**
     * Stored lines hold name(), so renaming a constant makes valueOf throw on load and those lines
     * are dropped. The label is shown in the chooser and is used as the default widget name.
     */
    private enum ComponentType {
        CHART("Category chart"), RECORD_COUNT("Number of records"), NUMERIC_AVERAGE("Average value"),
        NUMERIC_MINIMUM("Lowest value"), NUMERIC_MAXIMUM("Highest value"), MESSAGE("Message");
        private final String label;

        ComponentType(String label) {
            this.label = label;
        }

        public String toString() {
            return label;
        }

        /**
         * The chart and the three numeric statistics read one column, while a record count reads
         * only the table.
         */
        boolean needsColumn() {
            return this != RECORD_COUNT && this != MESSAGE;
        }

        /**
         * Only a message widget is independent of any table.
         */
        boolean needsTable() {
            return this != MESSAGE;
        }
    }

    /**
     * Table and column ids are empty strings when the type does not use them. Width and colour are
     * mutable because the resize drag and the colour editor change them in place before saving.
     */
    private static final class ChartDefinition {
        final ComponentType type;
        final String tableId;
        final String columnId;
        final String title;
        final String message;
        int width;
        String colour;

        ChartDefinition(ComponentType type, String tableId, String columnId, String title, String message) {
            // New definitions start at the type's default width (420 for charts and messages, 300
            // for statistics) with the default colour.
            this(type, tableId, columnId, title, message, defaultWidth(type), DEFAULT_CHART_COLOUR);
        }

        ChartDefinition(ComponentType type, String tableId, String columnId, String title, String message,
                int width, String colour) {
            this.type = type;
            this.tableId = tableId;
            this.columnId = columnId;
            this.title = title;
            this.message = message;
            // A zero or negative width, which includes the 0 that parseWidth returns for an
            // unreadable stored value, falls back to the default before clamping and snapping.
            this.width = normaliseWidth(width <= 0 ? defaultWidth(type) : width);
            // Anything that is not a six-digit hex colour is replaced with the default, so
            // chartColour can always decode the stored value.
            this.colour = normaliseColour(colour);
        }
    }

    /**
     * Combo item that shows the column's display name and keeps its id for storage.
     */
    private static final class ColumnChoice {
        final String id;
        final String name;

        ColumnChoice(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String toString() {
            return name;
        }
    }

    /**
     * The description and buttons sit across the top, and the tiles sit in a vertical scroll pane
     * below them.
     */
    public DashboardDialog(ReportBuilderMain parent) {
        super(parent, "Dashboard", true);
        this.parent = parent;
        setTitleBarColours(new Color(40,75,99), Color.WHITE);
        BalfPanel content = new BalfPanel(new BorderLayout(0, 10));
        content.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
        BalfPanel toolbar = new BalfPanel(new BorderLayout());
        BalfLabel description = new BalfLabel("Build a dashboard from category charts and headline statistics.", Color.BLACK);
        toolbar.add(description, BorderLayout.WEST);
        BalfPanel buttons = new BalfPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        BalfButton add = new BalfButton("Add component", 0);
        BalfButton refresh = new BalfButton("Refresh", 0);
        add.addActionListener(event -> addComponent());
        // Refresh re-runs every tile's queries, so it picks up data changed elsewhere without
        // reloading the definitions.
        refresh.addActionListener(event -> refreshTiles());
        buttons.add(refresh);
        buttons.add(add);
        toolbar.add(buttons, BorderLayout.EAST);
        content.add(toolbar, BorderLayout.NORTH);
        BalfScrollbarPane scroll = new BalfScrollbarPane(tiles);
        scroll.setFocusBorderEnabled(false);
        // With horizontal scrolling turned off, tiles have to wrap to the viewport width instead
        // of extending sideways.
        scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        content.add(scroll, BorderLayout.CENTER);
        setContentPane(content);
        setPreferredSize(new Dimension(920, 680));
        setSize(new Dimension(920, 680));
        setLocationRelativeTo(parent);
        // Definitions must be loaded before the first refresh, or the dialog would open showing
        // the empty-state message.
        loadCharts();
        refreshTiles();
        // Tiles are rebuilt when dark mode toggles because chart colours and widget backgrounds
        // are read at build time.
        BalfLafManager.getInstance().addDarkModeListener(enabled -> refreshTiles());
    }

    private void addComponent() {
        // Components are stored in the database's settings, so there is nowhere to keep them until
        // the database has a path.
        if (parent.getCurrentDatabasePath() == null) {
            BalfLafManager.showAlert(parent, "Save the database before creating a dashboard.", "Dashboard");
            return;
        }
        DashboardChartDialog chooser = new DashboardChartDialog(parent, parent.getCurrentDatabasePath());
        // The chooser is modal, so setVisible blocks until it is disposed; a null definition
        // afterwards means the user cancelled or the input did not validate.
        chooser.setVisible(true);
        ChartDefinition definition = chooser.getDefinition();
        if (definition == null) {
            return;
        }
        // New components go to the end of the list, and so to the last tile position.
        charts.add(definition);
        saveCharts();
        refreshTiles();
    }

    /**
     * Clears the list first and then rebuilds it from the setting. With no database path the list
     * simply stays empty.
     */
    private void loadCharts() {
        charts.clear();
        if (parent.getCurrentDatabasePath() == null) {
            return;
        }
        try (Connection connection = eTraxionHelperFunctions.getConnection(parent.getCurrentDatabasePath())) {
            String value = eTraxionHelperFunctions.getSetting(connection, SETTING_KEY);
            if (value == null || value.trim().isEmpty()) {
                value = eTraxionHelperFunctions.getSetting(connection, LEGACY_CHARTS_SETTING_KEY);
            }
            if (value == null || value.trim().isEmpty()) {
                return;
            }
            // One component per line; older formats with fewer fields are still accepted
            for (String line : value.split("\\R")) {
                // The -1 limit keeps trailing empty fields, so "CHART|t1|" splits into three
                // fields with an empty column id rather than two.
                String[] values = line.split("\\|", -1);
                // Three fields are type, table and column; an unknown type name makes valueOf
                // throw, and only that line is skipped.
                if (values.length == 3) {
                    try {
                        ComponentType type = ComponentType.valueOf(values[0]);
                        charts.add(new ChartDefinition(type, values[1], values[2], "", ""));
                    } catch (IllegalArgumentException ignored) {
                    }
                } else if (values.length == 2 && !values[0].isEmpty() && !values[1].isEmpty()) {
                    charts.add(new ChartDefinition(ComponentType.CHART, values[0], values[1], "", ""));
                } else if (values.length == 5 || values.length == 6 || values.length == 7) {
                    try {
                        charts.add(new ChartDefinition(ComponentType.valueOf(values[0]), values[1], values[2],
                                decode(values[3]), decode(values[4]), values.length >= 6 ? parseWidth(values[5]) : 0,
                                values.length >= 7 ? values[6] : DEFAULT_CHART_COLOUR));
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
        } catch (SQLException exception) {
            // Nothing was read, so saving the empty list would delete the stored components.
            loadFailed = true;
            // The alert tells the user that later edits are not written, matching the check at the
            // top of saveCharts.
            BalfLafManager.showAlert(parent, "The dashboard could not be loaded, so changes to it will not be saved: "
                    + exception.getMessage(), "Dashboard");
        }
    }

    private void saveCharts() {
        // Skipping the save after a failed load keeps the stored components from being overwritten
        // by the list that never loaded.
        if (parent.getCurrentDatabasePath() == null || loadFailed) {
            return;
        }
        StringBuilder value = new StringBuilder();
        for (ChartDefinition chart : charts) {
            // Newlines go only between entries, so the stored value has no trailing line break.
            if (value.length() > 0) {
                value.append('\n');
            }
            // Title and message are Base64url encoded, so user text containing a pipe or a line
            // break cannot split fields or lines; a null column id is written as an empty field.
            value.append(chart.type.name()).append('|').append(chart.tableId).append('|')
                    .append(chart.columnId == null ? "" : chart.columnId).append('|')
                    .append(encode(chart.title)).append('|').append(encode(chart.message))
                    .append('|').append(chart.width).append('|').append(chart.colour);
        }
        try (Connection connection = eTraxionHelperFunctions.getConnection(parent.getCurrentDatabasePath())) {
            eTraxionHelperFunctions.saveSetting(connection, SETTING_KEY, value.toString());
        } catch (SQLException exception) {
            BalfLafManager.showAlert(parent, "The dashboard could not be saved: " + exception.getMessage(), "Dashboard");
        }
    }

    /**
     * Discards every tile and builds new ones from the current list, so each call repeats all the
     * database queries.
     */
    private void refreshTiles() {
        tiles.removeAll();
        if (charts.isEmpty()) {
            BalfLabel empty = new BalfLabel("No components yet. Click Add component to get started.", Color.BLACK);
            empty.setHorizontalAlignment(SwingConstants.CENTER);
            tiles.setLayout(new BorderLayout());
            tiles.add(empty, BorderLayout.CENTER);
        } else {
            tiles.setLayout(new FlowLayout(FlowLayout.LEFT, 12, 12));
            // Iterates over a copy, so the loop is not affected if the list changes while tiles
            // are being built.
            for (ChartDefinition definition : new ArrayList<>(charts)) {
                JComponent tile = createTile(definition);
                // A null tile means the table or column no longer exists or a query failed; the
                // definition stays in the list and is still saved.
                if (tile != null) {
                    tiles.add(tile);
                }
            }
        }
        // Swing does not lay out again after removeAll and add on its own, so revalidate and
        // repaint are needed for the change to show.
        tiles.revalidate();
        tiles.repaint();
    }

    /**
     * Returns null instead of throwing when the table or column is missing or a query fails, and
     * refreshTiles then skips the widget.
     */
    private JComponent createTile(ChartDefinition definition) {
        try (Connection connection = eTraxionHelperFunctions.getConnection(parent.getCurrentDatabasePath())) {
            if (definition.type == ComponentType.MESSAGE) {
                return createMessageTile(definition);
            }
            // Tables and columns are looked up by id each time, so a removed table or field hides
            // the widget.
            eTraxionHelperFunctions.LogicalTable table = findTable(connection, definition.tableId);
            DataTable.DataColumn column = definition.type.needsColumn()
                    ? findColumn(connection, definition.tableId, definition.columnId) : null;
            if (table == null || definition.type.needsColumn() && column == null) {
                return null;
            }
            // A custom title wins; otherwise the name is built, for example "Orders — records" for
            // a count or "Orders — Status" for a column widget. A record count has no column,
            // which is why it takes the separate branch.
            String name = definition.title != null && !definition.title.trim().isEmpty()
                    ? definition.title
                    : definition.type == ComponentType.RECORD_COUNT ? table.name + " — records"
                    : table.name + " — " + column.getName();
            // Two-column button grid: Left and Right, then Colour (charts only) and Remove, giving
            // chart tiles a 2x2 block and other tiles three buttons.
            BalfPanel titleActions = new BalfPanel(new java.awt.GridLayout(0, 2, 6, 6));
            configureWidgetSurface(titleActions);
            addOrderButtons(titleActions, definition);
            if (definition.type == ComponentType.CHART) {
                BalfButton options = new BalfButton("Colour", 0);
                options.setToolTipText("Chart options");
                options.addActionListener(event -> editChartColour(definition));
                titleActions.add(options);
            }
            BalfButton remove = new BalfButton("Remove", 0);
            remove.setToolTipText("Remove widget");
            // Removing goes through the same save-then-rebuild path as every other edit, so the
            // stored setting always matches what is shown.
            remove.addActionListener(event -> {
                charts.remove(definition);
                saveCharts();
                refreshTiles();
            });
            titleActions.add(remove);
            BalfPanel tile = DashboardViewPanel.createWidgetTile(name, null);
            if (definition.type == ComponentType.CHART) {
                // Bar chart with no title and no category-axis label, a value axis named "Count"
                // and one series built from the column's value counts.
                JFreeChart chart = ChartFactory.createBarChart(null, null, "Count", categoryDataset(connection, definition.tableId, column));
                styleChart(chart, chartColour(definition.colour));
                ChartPanel panel = new ChartPanel(chart, false);
                panel.setOpaque(true);
                panel.setBackground(DashboardViewPanel.widgetBackground());
                panel.setMinimumSize(new Dimension(1, DashboardViewPanel.chartHeight(definition.width)));
                // Preferred width leaves a 20-pixel margin inside the tile but never goes below
                // 160, and both sizes take their height from the tile width.
                panel.setPreferredSize(new Dimension(Math.max(160, definition.width - 20), DashboardViewPanel.chartHeight(definition.width)));
                tile.add(panel, BorderLayout.CENTER);
            } else {
                tile.add(createStatValue(connection, definition, column), BorderLayout.CENTER);
            }
            // Chart tiles get 70 pixels on top of the chart height for the title, while statistic
            // tiles use a fixed 190.
            makeResizable(tile, definition, definition.type == ComponentType.CHART, definition.type == ComponentType.CHART ? DashboardViewPanel.chartHeight(definition.width) + 70 : 190, titleActions);
            return tile;
        } catch (SQLException ignored) {
        }
        return null;
    }

    /**
     * Message widgets need no database, so they are built apart from the data tiles; the title
     * falls back to "Message" when blank.
     */
    private JComponent createMessageTile(ChartDefinition definition) {
        BalfPanel titleActions = new BalfPanel(new java.awt.GridLayout(0, 2, 6, 6));
        configureWidgetSurface(titleActions);
        addOrderButtons(titleActions, definition);
        BalfButton remove = new BalfButton("Remove", 0);
        remove.setToolTipText("Remove widget");
        remove.addActionListener(event -> {
            charts.remove(definition);
            saveCharts();
            refreshTiles();
        });
        titleActions.add(remove);

        BalfPanel tile = DashboardViewPanel.createWidgetTile(definition.title != null && !definition.title.trim().isEmpty() ? definition.title : "Message", null);

        // The text is read-only here and wraps at word boundaries; it can be changed only by
        // adding a new component.
        BalfTextArea message = new BalfTextArea("", Color.BLACK);
        message.setEditable(false);
        message.setLineWrap(true);
        message.setWrapStyleWord(true);
        message.setText(definition.message == null ? "" : definition.message);
        tile.add(new BalfScrollbarPane(message), BorderLayout.CENTER);
        // Messages use a fixed 240-pixel body, and only the width follows the resize drag.
        makeResizable(tile, definition, false, 240, titleActions);
        return tile;
    }

    private void makeResizable(BalfPanel tile, ChartDefinition definition, boolean chart, int initialHeight, JComponent actions) {
        // Preferred height is the body height plus the fixed footer height, so the footer never
        // squeezes the content.
        tile.setPreferredSize(new Dimension(definition.width, initialHeight + EDITOR_FOOTER_HEIGHT));
        BalfPanel footer = new BalfPanel(new BorderLayout(0, 6));
        configureWidgetSurface(footer);
        footer.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));

        BalfPanel grip = new BalfPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        configureWidgetSurface(grip);
        grip.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.E_RESIZE_CURSOR));
        grip.setToolTipText("Drag left or right to resize this widget");
        grip.setPreferredSize(new Dimension(86, 30));
        BalfLabel gripLabel = new BalfLabel("↔ Resize", Color.BLACK);
        gripLabel.setToolTipText(grip.getToolTipText());
        grip.add(gripLabel);
        footer.add(grip, BorderLayout.NORTH);
        // The button panel is made transparent so the footer's widget background shows through
        // behind it.
        actions.setOpaque(false);

        footer.add(actions, BorderLayout.SOUTH);
        tile.add(footer, BorderLayout.SOUTH);

        // Dragging resizes the tile live; the new width is persisted when the mouse is released
        MouseAdapter resize = new MouseAdapter() {
            private int startScreenX;
            private int startWidth;

            @Override
            public void mousePressed(MouseEvent event) {
                // Screen coordinates keep the drag distance independent of where the grip itself
                // ends up as the tile is laid out again.
                startScreenX = event.getXOnScreen();
                // The starting width is read from the definition, which holds the last snapped
                // value.
                startWidth = definition.width;
            }

            @Override
            public void mouseDragged(MouseEvent event) {
                // For example, a start width of 420 dragged 37 pixels right gives 457, which snaps
                // to 460 (457/20 is 22.85 and rounds to 23); dragging 300 pixels left gives 120,
                // which is clamped to 220.
                int width = normaliseWidth(startWidth + event.getXOnScreen() - startScreenX);
                // Because widths snap to 20-pixel steps, the tile is laid out again only when the
                // drag crosses into a new step.
                if (width == definition.width) {
                    return;
                }
                definition.width = width;
                // Chart height is worked out again from the new width, while other tiles keep
                // their fixed body height.
                tile.setPreferredSize(new Dimension(width, (chart ? DashboardViewPanel.chartHeight(width) + 70 : initialHeight) + EDITOR_FOOTER_HEIGHT));
                tiles.revalidate();
                tiles.repaint();
            }

            @Override
            public void mouseReleased(MouseEvent event) {
                // The width is saved on release, even after a click with no movement, and the
                // rebuild renders the chart again at its final size.
                saveCharts();
                refreshTiles();
            }
        };
        grip.addMouseListener(resize);
        grip.addMouseMotionListener(resize);
        // The label has its own tooltip, which makes it take mouse events itself, so it needs the
        // same listener for drags that start on the text.
        gripLabel.addMouseListener(resize);
        gripLabel.addMouseMotionListener(resize);
    }

    private void addOrderButtons(BalfPanel actions, ChartDefinition definition) {
        BalfButton moveLeft = new BalfButton("Left", 0);
        moveLeft.setToolTipText("Move widget left");
        // An offset of -1 moves the widget one position earlier in the list, and +1 moves it one
        // later.
        moveLeft.addActionListener(event -> moveWidget(definition, -1));
        BalfButton moveRight = new BalfButton("Right", 0);
        moveRight.setToolTipText("Move widget right");
        moveRight.addActionListener(event -> moveWidget(definition, 1));
        actions.add(moveLeft);
        actions.add(moveRight);
    }

    private void moveWidget(ChartDefinition definition, int offset) {
        int current = charts.indexOf(definition);
        int destination = current + offset;
        // Moves past either end do nothing; for example, Left on the first widget gives a
        // destination of -1 and returns.
        if (current < 0 || destination < 0 || destination >= charts.size()) {
            return;
        }
        // Swapping with the neighbour and then saving keeps the stored order the same as the
        // display order.
        java.util.Collections.swap(charts, current, destination);
        saveCharts();
        refreshTiles();
    }

    /**
     * Gives the panel the widget background and turns off the look-and-feel's dark-mode handling
     * for it, so the background is not changed afterwards.
     */
    private void configureWidgetSurface(BalfPanel panel) {
        panel.setOpaque(true);
        panel.setBackground(DashboardViewPanel.widgetBackground());
        panel.disableDarkMode();
    }

    private void editChartColour(ChartDefinition definition) {
        // The colour dialog is modal, and a null selection means it was cancelled or closed.
        ChartColourDialog chooser = new ChartColourDialog(parent, definition.colour);
        chooser.setVisible(true);
        String selected = chooser.getSelectedColour();
        if (selected == null) {
            return;
        }
        // Only the definition's colour changes; the rebuild then renders the chart again with the
        // new bar paint.
        definition.colour = selected;
        saveCharts();
        refreshTiles();
    }

    private static int defaultWidth(ComponentType type) {
        return type == ComponentType.CHART || type == ComponentType.MESSAGE ? 420 : 300;
    }

    /**
     * A non-numeric width gives 0, which the definition constructor replaces with the type's
     * default.
     */
    private static int parseWidth(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private static int normaliseWidth(int width) {
        int effective = Math.max(MINIMUM_WIDGET_WIDTH, Math.min(MAXIMUM_WIDGET_WIDTH, width));
        return Math.round(effective / (float) WIDGET_WIDTH_STEP) * WIDGET_WIDTH_STEP;
    }

    /**
     * Accepts only "#" followed by exactly six hex digits in either case; a short form such as
     * "#abc" falls back to the default.
     */
    private static String normaliseColour(String colour) {
        return colour != null && colour.matches("#[0-9a-fA-F]{6}") ? colour : DEFAULT_CHART_COLOUR;
    }

    private static Color chartColour(String colour) {
        // Checking the value first means Color.decode always gets a well-formed hex string.
        return Color.decode(normaliseColour(colour));
    }

    private static String encode(String value) {
        // The URL-safe alphabet with no padding never produces a pipe or a line break, so encoded
        // text cannot break the stored format; null is stored as an empty string.
        return Base64.getUrlEncoder().withoutPadding().encodeToString((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
    }

    private static String decode(String value) {
        // An empty or null field, as in older three-field lines, decodes to an empty title or
        // message.
        if (value == null || value.isEmpty()) {
            return "";
        }
        try {
            return new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ignored) {
            return "";
        }
    }

    /**
     * A record count counts every row for the table; the other statistics use only the values in
     * the column that parse as numbers.
     */
    private JComponent createStatValue(Connection connection, ChartDefinition definition, DataTable.DataColumn column) throws SQLException {
        String value;
        String caption;
        if (definition.type == ComponentType.RECORD_COUNT) {
            value = String.valueOf(recordCount(connection, definition.tableId));
            caption = "records";
        } else {
            ArrayList<Double> values = numericValues(connection, definition.tableId, column);
            // With no numeric values a dash is shown instead of a number, and the caption reads
            // "No numeric values".
            if (values.isEmpty()) {
                value = "—";
            } else if (definition.type == ComponentType.NUMERIC_AVERAGE) {
                double total = 0;
                for (Double number : values) {
                    total += number;
                }
                // For example, values 2, 3 and 5 give 10 / 3, which is 3.333 and is shown as
                // "3.33".
                value = formatNumber(total / values.size());
            } else if (definition.type == ComponentType.NUMERIC_MINIMUM) {
                value = formatNumber(java.util.Collections.min(values));
            } else {
                value = formatNumber(java.util.Collections.max(values));
            }
            caption = values.isEmpty() ? "No numeric values" : values.size() + " numeric values";
        }
        BalfPanel body = new BalfPanel(new BorderLayout());
        configureWidgetSurface(body);
        BalfLabel number = new BalfLabel(value, Color.BLACK);
        number.setOpaque(true);
        number.setBackground(DashboardViewPanel.widgetBackground());
        number.setHorizontalAlignment(SwingConstants.CENTER);
        // The headline number is drawn in a large bold font, with the caption below it at the
        // normal size.
        number.setFont(number.getFont().deriveFont(Font.BOLD, 42f));
        BalfLabel explanation = new BalfLabel(caption, Color.BLACK);
        explanation.setOpaque(true);
        explanation.setBackground(DashboardViewPanel.widgetBackground());
        explanation.setHorizontalAlignment(SwingConstants.CENTER);
        body.add(number, BorderLayout.CENTER);
        body.add(explanation, BorderLayout.SOUTH);
        // The statistic body follows the tile width, using the same margin and 160-pixel floor as
        // the chart panel.
        body.setPreferredSize(new Dimension(Math.max(160, definition.width - 20), 140));
        return body;
    }

    private int recordCount(Connection connection, String tableId) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM report_data WHERE table_id = ?")) {
            statement.setString(1, tableId);
            try (ResultSet results = statement.executeQuery()) {
                // COUNT(*) always returns one row; the fallback to 0 covers only an empty result.
                return results.next() ? results.getInt(1) : 0;
            }
        }
    }

    private ArrayList<Double> numericValues(Connection connection, String tableId, DataTable.DataColumn column) throws SQLException {
        ArrayList<Double> numbers = new ArrayList<>();
        // A column name cannot be bound as a parameter, so the quoted id is built into the SQL and
        // only the table id is bound.
        String sql = "SELECT " + eTraxionHelperFunctions.quoteIdentifier(column.getId()) + " FROM report_data WHERE table_id = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, tableId);
            try (ResultSet values = statement.executeQuery()) {
                while (values.next()) {
                    // Values that are empty or not numeric are skipped
                    try {
                        // Null values make parseDouble throw, and the broad catch also skips text
                        // such as "1,5" or blanks.
                        numbers.add(Double.parseDouble(values.getString(1)));
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return numbers;
    }

    private String formatNumber(double number) {
        // Whole numbers show with no decimals, so 4.0 gives "4", while others are rounded to two
        // places; the UK locale keeps "." as the decimal separator.
        return Math.rint(number) == number ? String.valueOf((long) number)
                : String.format(java.util.Locale.UK, "%.2f", number);
    }

    /**
     * Counts each distinct non-blank value of the column, in the order values are first seen, and
     * turns the counts into one bar per value.
     */
    private DefaultCategoryDataset categoryDataset(Connection connection, String tableId,
            DataTable.DataColumn column) throws SQLException {
        Map<String, Integer> counts = new LinkedHashMap<>();
        String sql = "SELECT " + eTraxionHelperFunctions.quoteIdentifier(column.getId())
                + " FROM report_data WHERE table_id = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, tableId);
            try (ResultSet values = statement.executeQuery()) {
                while (values.next()) {
                    String value = values.getString(1);
                    if (value != null && !value.trim().isEmpty()) {
                        // Values are compared exactly as stored, so "Open" and "open " become
                        // separate bars; trimming is used only to skip blank values.
                        counts.put(value, counts.getOrDefault(value, 0) + 1);
                    }
                }
            }
        }
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            // Every bar belongs to the single "Count" series, which is series 0 and takes the
            // colour set in styleChart.
            dataset.addValue(entry.getValue(), "Count", entry.getKey());
        }
        return dataset;
    }

    private void styleChart(JFreeChart chart, Color barColour) {
        // Colours are read when the chart is built, which is why refreshTiles runs again when dark
        // mode changes.
        boolean dark = BalfLafManager.getInstance().isDarkModeEnabled();
        Color background = DashboardViewPanel.widgetBackground();
        Color text = dark ? new Color(230, 230, 230) : new Color(35, 35, 35);
        chart.setBackgroundPaint(background);
        // The legend is styled only when the chart has one.
        if (chart.getLegend() != null) {
            chart.getLegend().setBackgroundPaint(background);
            chart.getLegend().setItemPaint(text);
        }
        CategoryPlot plot = chart.getCategoryPlot();
        plot.setBackgroundPaint(background);
        plot.setOutlinePaint(background);
        plot.setRangeGridlinePaint(dark ? new Color(80, 85, 92) : new Color(220, 220, 220));
        plot.getDomainAxis().setLabelPaint(text);
        plot.getDomainAxis().setTickLabelPaint(text);
        plot.getRangeAxis().setLabelPaint(text);
        plot.getRangeAxis().setTickLabelPaint(text);
        BarRenderer renderer = (BarRenderer) plot.getRenderer();
        // A plain painter with no outline gives flat bars in exactly the chosen colour.
        renderer.setBarPainter(new StandardBarPainter());
        renderer.setDrawBarOutline(false);
        renderer.setSeriesPaint(0, barColour);
        if (chart.getLegend() != null) {
            chart.getLegend().setBackgroundPaint(background);
            chart.getLegend().setItemPaint(text);
        }

    }

    private eTraxionHelperFunctions.LogicalTable findTable(Connection connection, String id) throws SQLException {
        // Linear search by id; it returns null when the stored table id no longer exists.
        for (eTraxionHelperFunctions.LogicalTable table : eTraxionHelperFunctions.getLogicalTables(connection)) {
            if (table.id.equals(id)) {
                return table;
            }
        }
        return null;
    }

    private DataTable.DataColumn findColumn(Connection connection, String tableId, String columnId)
            throws SQLException {
        // Searches only the given table's columns, so a column id is matched within its table.
        for (DataTable.DataColumn column : eTraxionHelperFunctions.getColumns(connection, tableId)) {
            if (column.getId().equals(columnId)) {
                return column;
            }
        }
        return null;
    }

    /**
     * Combo item that shows a colour's display name and keeps its hex value for storage.
     */
    private static final class ChartColourChoice {
        private final String name;
        private final String value;

        private ChartColourChoice(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String toString() { return name; }
    }

    /**
     * Modal picker for a chart's bar colour; selectedColour stays null unless Apply is pressed
     * with an item selected.
     */
    private static final class ChartColourDialog extends BalfDialog {
        private final BalfComboBox<ChartColourChoice> colours = new BalfComboBox<>();
        private String selectedColour;

        private ChartColourDialog(ReportBuilderMain parent, String currentColour) {
            super(parent, "Chart options", true);
            setTitleBarColours(new Color(40,75,99), Color.WHITE);

            BalfPanel content = new BalfPanel(new BorderLayout(0, 14));
            content.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
            content.add(new BalfLabel("Bar colour", Color.BLACK), BorderLayout.NORTH);

            colours.addItem(new ChartColourChoice("eTraxion blue", "#284B63"));
            colours.addItem(new ChartColourChoice("Purple", "#774FF6"));
            colours.addItem(new ChartColourChoice("Pink", "#E22C84"));
            colours.addItem(new ChartColourChoice("Orange", "#E87516"));
            colours.addItem(new ChartColourChoice("Green", "#228B5A"));
            // Preselects the current colour, compared without regard to case; if it is not in the
            // list, the first item added stays selected.
            for (int index = 0; index < colours.getItemCount(); index++) {
                ChartColourChoice choice = colours.getItemAt(index);
                if (choice.value.equalsIgnoreCase(DashboardDialog.normaliseColour(currentColour))) {
                    colours.setSelectedIndex(index);
                    break;
                }
            }

            content.add(colours, BorderLayout.CENTER);
            BalfPanel actions = new BalfPanel(new FlowLayout(FlowLayout.RIGHT));
            BalfButton cancel = new BalfButton("Cancel", 0);
            BalfButton apply = new BalfButton("Apply", 0);
            cancel.addActionListener(event -> dispose());
            apply.addActionListener(event -> {
                ChartColourChoice chosen = (ChartColourChoice) colours.getSelectedItem();
                // The hex value returned here is already in the stored form, so it passes colour
                // normalisation unchanged.
                selectedColour = chosen == null ? null : chosen.value;
                dispose();
            });
            actions.add(cancel);
            actions.add(apply);
            content.add(actions, BorderLayout.SOUTH);

            setContentPane(content);
            setSubmitButton(apply);
            setSize(new Dimension(360, 190));
            setLocationRelativeTo(parent);
        }

        private String getSelectedColour() {
            return selectedColour;
        }
    }

    /**
     * Modal form for a new component; definition stays null unless select accepts the input.
     */
    private static final class DashboardChartDialog extends BalfDialog {
        private final String databasePath;
        private final BalfComboBox<ComponentType> types = new BalfComboBox<>();
        private final BalfComboBox<eTraxionHelperFunctions.LogicalTable> tables = new BalfComboBox<>();
        private final BalfComboBox<ColumnChoice> columns = new BalfComboBox<>();
        private final BalfTextField title = new BalfTextField(Color.BLACK);
        private final BalfTextArea message = new BalfTextArea("", Color.BLACK);
        private final BalfScrollbarPane messageScroll = new BalfScrollbarPane(message);
        private final BalfLabel tableLabel = new BalfLabel("Table", Color.BLACK);
        private final BalfLabel columnLabel = new BalfLabel("Field", Color.BLACK);
        private final BalfLabel messageLabel = new BalfLabel("Message", Color.BLACK);
        private ChartDefinition definition;

        DashboardChartDialog(ReportBuilderMain parent, String databasePath) {
            super(parent, "Add dashboard component", true);
            this.databasePath = databasePath;
            setTitleBarColours(new Color(40,75,99), Color.WHITE);
            BalfPanel content = new BalfPanel(new GridLayout(0, 1, 8, 8));
            content.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
            content.add(new BalfLabel("Component", Color.BLACK));
            content.add(types);
            content.add(new BalfLabel("Widget name", Color.BLACK));
            content.add(title);
            content.add(tableLabel);
            content.add(tables);
            content.add(columnLabel);
            content.add(columns);
            message.setLineWrap(true);
            message.setWrapStyleWord(true);
            content.add(messageLabel);
            content.add(messageScroll);
            BalfPanel actions = new BalfPanel(new FlowLayout(FlowLayout.RIGHT));
            BalfButton cancel = new BalfButton("Cancel", 0);
            BalfButton add = new BalfButton("Add component", 0);
            cancel.addActionListener(event -> dispose());
            add.addActionListener(event -> select());
            actions.add(cancel);
            actions.add(add);
            content.add(actions);
            setContentPane(content);
            setSubmitButton(add);
            // Types and tables are filled before their listeners are attached, so adding items
            // does not fire updates on a half-built form; loadTables fills the columns itself.
            for (ComponentType type : ComponentType.values()) {
                types.addItem(type);
            }
            loadTables();
            tables.addActionListener(event -> loadColumns());
            types.addActionListener(event -> updateColumnState());
            updateColumnState();
            setSize(new Dimension(440, 650));
            setLocationRelativeTo(parent);
        }

        private void loadTables() {
            try (Connection connection = eTraxionHelperFunctions.getConnection(databasePath)) {
                for (eTraxionHelperFunctions.LogicalTable table : eTraxionHelperFunctions.getLogicalTables(connection)) {
                    // Only tables with at least one selectable column are offered, and this
                    // applies to record counts too.
                    if (hasSelectableColumns(connection, table.id)) {
                        tables.addItem(table);
                    }
                }
            } catch (SQLException ignored) {
            }
            loadColumns();
        }

        /**
         * Uses the same filter as loadColumns, so any table listed here is sure to have a field to
         * choose.
         */
        private boolean hasSelectableColumns(Connection connection, String tableId) throws SQLException {
            for (DataTable.DataColumn column : eTraxionHelperFunctions.getColumns(connection, tableId)) {
                if (!column.isHidden() && column.getType() != DataTable.ColumnType.LINK
                        && column.getType() != DataTable.ColumnType.CALCULATED
                        && column.getType() != DataTable.ColumnType.TEXTAREA) {
                    return true;
                }
            }
            return false;
        }

        private void loadColumns() {
            // Clears the fields from the previous table before loading the current one.
            columns.removeAllItems();
            eTraxionHelperFunctions.LogicalTable table = (eTraxionHelperFunctions.LogicalTable) tables.getSelectedItem();
            if (table == null) {
                return;
            }
            try (Connection connection = eTraxionHelperFunctions.getConnection(databasePath)) {
                for (DataTable.DataColumn column : eTraxionHelperFunctions.getColumns(connection, table.id)) {
                    if (!column.isHidden() && column.getType() != DataTable.ColumnType.LINK
                            && column.getType() != DataTable.ColumnType.CALCULATED
                            && column.getType() != DataTable.ColumnType.TEXTAREA) {
                        columns.addItem(new ColumnChoice(column.getId(), column.getName()));
                    }
                }
            } catch (SQLException ignored) {
            }
        }

        private void updateColumnState() {
            ComponentType type = (ComponentType) types.getSelectedItem();
            // With no type selected, the table and field controls stay shown and enabled.
            boolean needsTable = type == null || type.needsTable();
            boolean needsColumn = type == null || type.needsColumn();
            tables.setEnabled(needsTable);
            columns.setEnabled(needsColumn);
            tableLabel.setVisible(needsTable);
            tables.setVisible(needsTable);
            columnLabel.setVisible(needsColumn);
            columns.setVisible(needsColumn);
            boolean isMessage = type == ComponentType.MESSAGE;
            messageLabel.setVisible(isMessage);
            message.setVisible(isMessage);
            messageScroll.setVisible(isMessage);
            // A default name is filled in only while the name is blank, so choosing Category chart
            // and then Message keeps "Category chart" as the name.
            if (title.getText().trim().isEmpty() && type != null) {
                title.setText(type.toString());
            }
            // Revalidating lets the layout account for the controls that were just shown or
            // hidden.
            revalidate();
        }

        private void select() {
            eTraxionHelperFunctions.LogicalTable table = (eTraxionHelperFunctions.LogicalTable) tables.getSelectedItem();
            ColumnChoice column = (ColumnChoice) columns.getSelectedItem();
            ComponentType type = (ComponentType) types.getSelectedItem();
            // Input that fails these checks leaves the dialog open with no message; a name is
            // always required, and a table or field only when the type uses it.
            if (type == null || title.getText().trim().isEmpty()
                    || type.needsTable() && table == null || type.needsColumn() && column == null) {
                return;
            }
            // The title is trimmed but the message text is kept exactly as typed; ids fall back to
            // empty strings when nothing is selected.
            definition = new ChartDefinition(type, table == null ? "" : table.id,
                    column == null ? "" : column.id, title.getText().trim(), message.getText());
            dispose();
        }

        ChartDefinition getDefinition() {
            return definition;
        }
    }
}
