/*
 * Builds a Swing dashboard from component definitions saved as a setting in the current database.
 * Each saved line becomes one tile: a free-text message, a record count, a numeric average,
 * minimum or maximum, or a bar chart of value frequencies. refresh() throws away every tile and
 * rebuilds them all. It runs from the toolbar button and on every dark-mode change, because tile
 * colours are read from the look-and-feel only when a tile is built. Tiles sit in a WrappingPanel
 * that breaks them into rows at the viewport width, so only vertical scrolling is needed.
 */
package solnotra.etraxion.reporting;

import solnotra.etraxion.reporting.DataTable.DataColumn;
import solnotra.etraxion.reporting.eTraxionHelperFunctions.LogicalTable;
import solnotra.ui.BalfLafManager;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfLabel;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.components.BalfScrollbarPane;
import solnotra.ui.components.BalfTextArea;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.data.category.DefaultCategoryDataset;

final class DashboardViewPanel extends BalfPanel {
	/**
	 * Setting holding the newline-separated component lines; addComponent documents their format.
	 */
	private static final String SETTING_KEY = "dashboard.components";
	private final ReportBuilderMain parent;
	private final Runnable close;
	private final JPanel widgets = new WrappingPanel(14, 14);
	/**
	 * The constructor only builds the frame. The widgets panel stays empty until refresh() is
	 * first called, and the × button just runs the supplied close callback.
	 */
	DashboardViewPanel(ReportBuilderMain parent, Runnable close) {
		super(new BorderLayout(0, 10));
		this.parent = parent;
		this.close = close;
		setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
		BalfPanel toolbar = new BalfPanel(new BorderLayout());
		BalfLabel title = new BalfLabel("Dashboard", Color.BLACK);
		title.setFont(title.getFont().deriveFont(Font.BOLD, 20f));
		toolbar.add(title, BorderLayout.WEST);
		BalfPanel actions = new BalfPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
		BalfButton refresh = new BalfButton("Refresh", 0);
		BalfButton closeButton = new BalfButton("×", 0);
		closeButton.setPreferredSize(new Dimension(42, 34));
		refresh.addActionListener(event -> refresh());
		closeButton.addActionListener(event -> close.run());
		actions.add(refresh);
		actions.add(closeButton);
		toolbar.add(actions, BorderLayout.EAST);
		add(toolbar, BorderLayout.NORTH);
		BalfScrollbarPane scroll = new BalfScrollbarPane(widgets);
		scroll.setFocusBorderEnabled(false);
		// Horizontal scrolling is turned off because WrappingPanel tracks the viewport width and
		// wraps tiles instead.
		scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		add(scroll, BorderLayout.CENTER);
		// Colours are fixed at tile creation, so a theme switch needs a full rebuild to take
		// effect.
		BalfLafManager.getInstance().addDarkModeListener(enabled -> refresh());
	}

	/**
	 * Opens a fresh connection on each call, and try-with-resources closes it once all tiles are
	 * built.
	 */
	void refresh() {
		widgets.removeAll();
		// Without a saved database file there is nothing to connect to, so only the hint label is
		// shown.
		if (parent.getCurrentDatabasePath() == null) {
			empty("Save the database before opening a dashboard.");
			return;
		}
		try (Connection connection = eTraxionHelperFunctions.getConnection(parent.getCurrentDatabasePath())) {
			String saved = eTraxionHelperFunctions.getSetting(connection, SETTING_KEY);
			if (saved == null || saved.trim().isEmpty()) {
				empty("No dashboard components yet. Use Tools → Dashboard Editor to add some.");
			}
			else {
				// The \R split accepts \n, \r\n and \r. Each line yields at most one tile, in
				// saved order, and addComponent silently skips malformed lines.
				for (String line : saved.split("\\R")) addComponent(connection, line);
			}
		}
		catch (SQLException ignored) {
			// An SQLException from any line stops the remaining lines. Tiles already added stay,
			// and this message is appended after them.
			empty("The dashboard could not be loaded.");
		}
		// Children were replaced after the panel may already be visible, so layout and painting
		// must be redone.
		revalidate();
		repaint();
	}

	private void empty(String message) {
		BalfLabel label = new BalfLabel(message, Color.BLACK);
		label.setBorder(BorderFactory.createEmptyBorder(40, 0, 20, 0));
		widgets.add(label);
	}

	// Line format: type|table|column[|title|message[|width[|colour]]], title and message URL-safe Base64
	private void addComponent(Connection connection, String line) throws SQLException {
		// The -1 limit keeps trailing empty fields. For example, "RECORD_COUNT|t1|" yields 3 parts
		// and is accepted; without the limit it would yield 2 and be rejected.
		String[] parts = line.split("\\|", -1);
		// Counts of 4, or 8 and above, match no form of the format and are dropped without notice.
		if (parts.length != 3 && parts.length != 5 && parts.length != 6 && parts.length != 7) return;
		String type = parts[0];
		String title = parts.length >= 5 ? decode(parts[3]) : "";
		String message = parts.length >= 5 ? decode(parts[4]) : "";
		int width = parts.length >= 6 ? parseWidth(parts[5], defaultWidth(type)) : defaultWidth(type);
		// The default "#284B63" decodes to (40,75,99), the same colour chartColour uses as its
		// fallback.
		Color chartColour = parts.length >= 7 ? chartColour(parts[6]) : chartColour("#284B63");
		// Message tiles never touch the database and ignore the table and column fields.
		if ("MESSAGE".equals(type)) {
			widgets.add(messageTile(title, message, width));
			return;
		}
		LogicalTable table = findTable(connection, parts[1]);
		// Record counts need no column, so the lookup is skipped; every other type needs both the
		// table and the column to resolve.
		DataColumn column = "RECORD_COUNT".equals(type) ? null : findColumn(connection, parts[1], parts[2]);
		// An unknown table id, or an unknown column for a non-count type, drops the tile silently.
		if (table == null || column == null && !"RECORD_COUNT".equals(type)) return;
		if ("CHART".equals(type)) {
			DefaultCategoryDataset values = categories(connection, table.id, column);
			// No chart title and no category-axis label are set; the value axis reads "Count".
			JFreeChart chart = ChartFactory.createBarChart(null, null, "Count", values);
			style(chart, chartColour);
			BalfPanel tile = titled(title.isEmpty() ? table.name + " — " + column.getName() : title);
			ChartPanel chartPanel = new ChartPanel(chart, false);
			chartPanel.setBackground(widgetBackground());
			chartPanel.setOpaque(true);
			chartPanel.setMinimumSize(new Dimension(1, chartHeight(width)));
			// Subtracting 20 allows for the tile's 10px padding on each side. For example, width
			// 420 gives a 400×252 chart inside a 420×322 tile.
			chartPanel.setPreferredSize(new Dimension(Math.max(160, width - 20), chartHeight(width)));
			tile.add(chartPanel, BorderLayout.CENTER);
			// The extra 70px covers the heading row, the accent line, the gaps and the border
			// padding above the chart.
			tile.setPreferredSize(new Dimension(width, chartHeight(width) + 70));
			widgets.add(tile);
		}
		else {
			BalfPanel tile = statistic(connection, type, table, column, title, width);
			widgets.add(tile);
		}
	}

	/**
	 * Any type other than RECORD_COUNT, NUMERIC_AVERAGE and NUMERIC_MINIMUM reaches the final
	 * branch and shows the maximum.
	 */
	private BalfPanel statistic(Connection connection, String type, LogicalTable table, DataColumn column, String title, int width) throws SQLException {
		BalfPanel tile = titled(title.isEmpty() ? "RECORD_COUNT".equals(type) ? table.name + " — records" : table.name + " — " + column.getName() : title);
		String value;
		String caption;
		if ("RECORD_COUNT".equals(type)) {
			value = String.valueOf(count(connection, table.id));
			caption = "records";
		}
		else {
			ArrayList<Double> numbers = numeric(connection, table.id, column);
			// When no value parses as a number, the tile shows an em dash with the caption "0
			// numeric values".
			if (numbers.isEmpty()) value = "—";
			else if ("NUMERIC_AVERAGE".equals(type)) {
				double sum = 0;
				for (double number : numbers) sum += number;
				// For example, values 2, 3 and 4 average to 3.0, which prints as "3"; values 1 and
				// 2 give 1.5, which prints as "1.50".
				value = format(sum / numbers.size());
			}
			else if ("NUMERIC_MINIMUM".equals(type)) value = format(Collections.min(numbers));
			else value = format(Collections.max(numbers));
			caption = numbers.size() + " numeric values";
		}
		BalfLabel number = new BalfLabel(value, Color.BLACK);
		number.setOpaque(true);
		number.setBackground(widgetBackground());
		number.setHorizontalAlignment(SwingConstants.CENTER);
		number.setFont(number.getFont().deriveFont(Font.BOLD, 30f));
		BalfLabel sub = new BalfLabel(caption, Color.BLACK);
		sub.setOpaque(true);
		sub.setBackground(widgetBackground());
		sub.setHorizontalAlignment(SwingConstants.CENTER);
		tile.add(number, BorderLayout.CENTER);
		tile.add(sub, BorderLayout.SOUTH);
		tile.setPreferredSize(new Dimension(width, 150));
		return tile;
	}

	/**
	 * A read-only, word-wrapping text area that scrolls inside a fixed 210px tile height.
	 */
	private BalfPanel messageTile(String title, String text, int width) {
		BalfPanel tile = titled(title.isEmpty() ? "Message" : title);
		BalfTextArea message = new BalfTextArea("", Color.BLACK);
		message.setEditable(false);
		message.setLineWrap(true);
		message.setWrapStyleWord(true);
		message.setText(text);
		BalfScrollbarPane scroll = new BalfScrollbarPane(message);
		scroll.setFocusBorderEnabled(false);
		tile.add(scroll, BorderLayout.CENTER);
		tile.setPreferredSize(new Dimension(width, 210));
		return tile;
	}

	private BalfPanel titled(String title) {
		return createWidgetTile(title, null);
	}

	/**
	 * Stacks a heading (the title row over a 3px accent line) at the top of the tile; callers put
	 * the body in CENTER. The optional actions component sits at the right of the title and is
	 * made transparent.
	 */
	static BalfPanel createWidgetTile(String title, JComponent actions) {
		BalfPanel tile = new BalfPanel(new BorderLayout(0, 6));
		// The surface colour is read once, so the tile and its heading panels all share exactly
		// the same background.
		Color surface = widgetBackground();
		configureWidgetSurface(tile, surface);
		tile.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createLineBorder(widgetBorder()),
			BorderFactory.createEmptyBorder(10, 10, 10, 10)));
		BalfPanel heading = new BalfPanel(new BorderLayout(0, 5));
		configureWidgetSurface(heading, surface);
		BalfPanel titleRow = new BalfPanel(new BorderLayout(8, 0));
		configureWidgetSurface(titleRow, surface);
		GradientTitleLabel label = new GradientTitleLabel(title);
		label.setFont(label.getFont().deriveFont(Font.BOLD, 16f));
		label.setToolTipText(title);
		JPanel accentLine = new JPanel();
		accentLine.setOpaque(false);
		accentLine.setPreferredSize(new Dimension(1, 3));
		accentLine.setBorder(BorderFactory.createMatteBorder(0, 0, 3, 0, new Color(119, 79, 246)));
		titleRow.add(label, BorderLayout.WEST);
		if (actions != null) {
			actions.setOpaque(false);
			titleRow.add(actions, BorderLayout.EAST);
		}
		heading.add(titleRow, BorderLayout.NORTH);
		heading.add(accentLine, BorderLayout.SOUTH);
		tile.add(heading, BorderLayout.NORTH);
		return tile;
	}

	static void configureWidgetSurface(BalfPanel panel) {
		configureWidgetSurface(panel, widgetBackground());
	}

	/**
	 * Makes the panel opaque with the given colour and calls disableDarkMode on it.
	 */
	private static void configureWidgetSurface(BalfPanel panel, Color surface) {
		panel.setOpaque(true);
		panel.setBackground(surface);
		panel.disableDarkMode();
	}

	/**
	 * Sixty percent of the width, clamped to 180–300. For example, 220 gives 132 and is raised to
	 * 180; 420 gives 252; 820 gives 492 and is capped at 300.
	 */
	static int chartHeight(int width) {
		return Math.max(180, Math.min(300, Math.round(width * 0.6f)));
	}

	/**
	 * Read on every call, so it reflects the theme active at that moment.
	 */
	static Color widgetBackground() {
		return BalfLafManager.getInstance().isDarkModeEnabled() ? new Color(47, 52, 60) : new Color(245, 247, 251);
	}

	static Color widgetBorder() {
		return BalfLafManager.getInstance().isDarkModeEnabled() ? new Color(78, 84, 92) : new Color(210, 214, 220);
	}

	/**
	 * Overrides doLayout and computes its preferred size with the same row-wrapping rule, so the
	 * scroll pane learns the real wrapped height. The FlowLayout passed to super is therefore
	 * never used for placement.
	 */
	static final class WrappingPanel extends BalfPanel implements Scrollable {
		private final int horizontalGap;
		private final int verticalGap;
		WrappingPanel(int horizontalGap, int verticalGap) {
			super(new FlowLayout(FlowLayout.LEFT, horizontalGap, verticalGap));
			this.horizontalGap = horizontalGap;
			this.verticalGap = verticalGap;
		}

		@Override
		public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}

		@Override
		public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
			return 18;
		}

		@Override
		public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
			// A page step is the visible extent minus one 18px unit, leaving a strip of overlap,
			// and is never less than 18.
			return orientation == SwingConstants.VERTICAL ? Math.max(18, visibleRect.height - 18) : Math.max(18, visibleRect.width - 18);
		}

		@Override
		public boolean getScrollableTracksViewportWidth() {
			// Forces the panel to the viewport's width; together with wrapping, this removes any
			// need for horizontal scrolling.
			return true;
		}

		@Override
		public boolean getScrollableTracksViewportHeight() {
			// Height is free to exceed the viewport, which is what produces vertical scrolling.
			return false;
		}

		@Override
		public Dimension getPreferredSize() {
			int width = getAvailableWidth();
			// Before any width is known, it falls back to the flow layout's own preferred size.
			if (width <= 0) return super.getPreferredSize();
			Insets insets = getInsets();
			// A gap is reserved on both sides. For example, a 900px viewport with no insets leaves
			// 872px: two 420px tiles plus a 14px gap (854) fit on one row, and a third wraps.
			int usableWidth = Math.max(1, width - insets.left - insets.right - horizontalGap * 2);
			int rowWidth = 0;
			int rowHeight = 0;
			// Starts with the top gap; each finished row then adds its height plus the gap below
			// it.
			int contentHeight = verticalGap;
			for (Component component : getComponents()) {
				if (!component.isVisible()) continue;
				Dimension size = component.getPreferredSize();
				// The rowWidth > 0 test puts a tile wider than the usable width on a row of its
				// own instead of starting an empty row first.
				if (rowWidth > 0 && rowWidth + horizontalGap + size.width > usableWidth) {
					contentHeight += rowHeight + verticalGap;
					rowWidth = 0;
					rowHeight = 0;
				}
				rowWidth += (rowWidth == 0 ? 0 : horizontalGap) + size.width;
				rowHeight = Math.max(rowHeight, size.height);
			}
			// Closes the last row. With no visible children, the height is just one gap plus the
			// insets.
			if (rowHeight > 0) contentHeight += rowHeight + verticalGap;
			return new Dimension(width, contentHeight + insets.top + insets.bottom);
		}

		@Override
		public void doLayout() {
			Insets insets = getInsets();
			// Must repeat getPreferredSize's wrapping rule exactly, or the tiles placed here won't
			// match the height reported to the scroll pane.
			int usableWidth = Math.max(1, getWidth() - insets.left - insets.right - horizontalGap * 2);
			int x = insets.left + horizontalGap;
			int y = insets.top + verticalGap;
			int rowWidth = 0;
			int rowHeight = 0;
			for (Component component : getComponents()) {
				if (!component.isVisible()) continue;
				Dimension size = component.getPreferredSize();
				if (rowWidth > 0 && rowWidth + horizontalGap + size.width > usableWidth) {
					x = insets.left + horizontalGap;
					y += rowHeight + verticalGap;
					rowWidth = 0;
					rowHeight = 0;
				}
				// Tiles keep their preferred size and are never stretched to fill the row.
				component.setBounds(x, y, size.width, size.height);
				x += size.width + horizontalGap;
				rowWidth += (rowWidth == 0 ? 0 : horizontalGap) + size.width;
				rowHeight = Math.max(rowHeight, size.height);
			}
		}

		private int getAvailableWidth() {
			Container parent = getParent();
			if (parent instanceof JViewport && parent.getWidth() > 0) return parent.getWidth();
			return getWidth();
		}
	}

	/**
	 * Paints its text itself with a horizontal gradient. paintComponent does not call super, so
	 * the normal JLabel text painting never runs, and the foreground is set fully transparent.
	 */
	static final class GradientTitleLabel extends JLabel {
		GradientTitleLabel(String text) {
			super(text);
			setOpaque(false);
			setHorizontalAlignment(SwingConstants.LEFT);
			setForeground(new Color(0, 0, 0, 0));
		}

		@Override
		protected void paintComponent(Graphics graphics) {
			// Draws on a copy so the hints and paint do not leak into the caller's Graphics; the
			// copy is disposed in finally.
			Graphics2D g = (Graphics2D) graphics.create();
			try {
				g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				FontMetrics metrics = g.getFontMetrics(getFont());
				Insets insets = getInsets();
				int textWidth = metrics.stringWidth(getText());
				int x = insets.left;
				if (getHorizontalAlignment() == SwingConstants.CENTER) x = (getWidth() - textWidth) / 2;
				else if (getHorizontalAlignment() == SwingConstants.RIGHT) x = getWidth() - insets.right - textWidth;
				// Centres the font's line box vertically inside the insets, then adds the ascent
				// to find the baseline.
				int y = insets.top + (getHeight() - insets.top - insets.bottom - metrics.getHeight()) / 2 + metrics.getAscent();
				boolean dark = BalfLafManager.getInstance().isDarkModeEnabled();
				Color start = dark ? new Color(151, 129, 255) : new Color(77, 67, 208);
				Color end = dark ? new Color(255, 119, 186) : new Color(225, 44, 132);
				// Math.max keeps the two gradient points apart when the text is empty.
				g.setPaint(new GradientPaint(x, 0, start, x + Math.max(1, textWidth), 0, end));
				g.setFont(getFont());
				g.drawString(getText(), x, y);
			}
			finally {
				g.dispose();
			}
		}
	}

	/**
	 * Linear scan of every logical table on each call; returns null when no id matches.
	 */
	private LogicalTable findTable(Connection connection, String id) throws SQLException {
		for (LogicalTable table : eTraxionHelperFunctions.getLogicalTables(connection))
			if (table.id.equals(id)) return table;
		return null;
	}

	private DataColumn findColumn(Connection connection, String tableId, String columnId) throws SQLException {
		for (DataColumn column : eTraxionHelperFunctions.getColumns(connection, tableId))
			if (column.getId().equals(columnId)) return column;
		return null;
	}

	private int count(Connection connection, String tableId) throws SQLException {
		// COUNT(*) always returns one row, so the 0 fallback covers only an empty result set.
		try (PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM report_data WHERE table_id = ?")) {
			statement.setString(1, tableId);
			try (ResultSet results = statement.executeQuery()) {
				return results.next() ? results.getInt(1) : 0;
			}
		}
	}

	private ArrayList<Double> numeric(Connection connection, String tableId, DataColumn column) throws SQLException {
		ArrayList<Double> out = new ArrayList<>();
		// The column id is spliced in through quoteIdentifier, while the table id is bound as a
		// parameter.
		String sql = "SELECT " + eTraxionHelperFunctions.quoteIdentifier(column.getId()) + " FROM report_data WHERE table_id = ?";
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			statement.setString(1, tableId);
			try (ResultSet results = statement.executeQuery()) {
				while (results.next()) {
					try {
						// A null cell makes Double.parseDouble throw NullPointerException; the
						// broad catch skips that as well.
						out.add(Double.parseDouble(results.getString(1)));
					}
					catch (Exception ignored) {
						// Non-numeric and empty values are skipped
					}
				}
			}
		}
		return out;
	}

	private DefaultCategoryDataset categories(Connection connection, String tableId, DataColumn column) throws SQLException {
		// The LinkedHashMap keeps first-seen order, so bars appear in the order their values first
		// occur. Keys are not trimmed, so "A" and " A" become separate bars.
		LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();
		String sql = "SELECT " + eTraxionHelperFunctions.quoteIdentifier(column.getId()) + " FROM report_data WHERE table_id = ?";
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			statement.setString(1, tableId);
			try (ResultSet results = statement.executeQuery()) {
				while (results.next()) {
					String value = results.getString(1);
					if (value == null || value.trim().isEmpty()) continue;
					counts.put(value, counts.getOrDefault(value, 0) + 1);
				}
			}
		}
		DefaultCategoryDataset set = new DefaultCategoryDataset();
		// One series, "Count", with one category column per distinct value.
		for (Map.Entry<String, Integer> item : counts.entrySet()) set.addValue(item.getValue(), "Count", item.getKey());
		return set;
	}

	private String format(double value) {
		// Whole values print without decimals, others with two. Locale.UK guarantees a dot as the
		// separator: 3.0 becomes "3" and 1.5 becomes "1.50".
		return Math.rint(value) == value ? String.valueOf((long) value) : String.format(Locale.UK, "%.2f", value);
	}

	private int defaultWidth(String type) {
		return "CHART".equals(type) || "MESSAGE".equals(type) ? 420 : 300;
	}

	private int parseWidth(String value, int fallback) {
		try {
			// Only parsed widths are normalised; fallback defaults are returned as they are.
			return normaliseWidth(Integer.parseInt(value));
		}
		catch (NumberFormatException ignored) {
			return fallback;
		}
	}

	private int normaliseWidth(int width) {
		// Clamps to 220–820, then rounds to the nearest 20. For example, 333 becomes 340, 1000
		// becomes 820 and 50 becomes 220.
		int bounded = Math.max(220, Math.min(820, width));
		return Math.round(bounded / 20f) * 20;
	}

	private Color chartColour(String value) {
		try {
			// Only "#" followed by exactly six hex digits is decoded; anything else, including
			// null, gets the fallback colour.
			return value != null && value.matches("#[0-9a-fA-F]{6}") ? Color.decode(value) : new Color(40, 75, 99);
		}
		catch (NumberFormatException ignored) {
			return new Color(40, 75, 99);
		}
	}

	private String decode(String value) {
		if (value == null || value.isEmpty()) return "";
		try {
			// Uses the URL-safe alphabet. Invalid input yields an empty string, so the caller's
			// default title or an empty message is used.
			return new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException ignored) {
			return "";
		}
	}

	/**
	 * Applies the current theme's colours to the chart background, legend, plot and both axes. The
	 * renderer cast requires a chart built by a bar-chart factory.
	 */
	static void style(JFreeChart chart, Color barColour) {
		boolean dark = BalfLafManager.getInstance().isDarkModeEnabled();
		Color background = widgetBackground();
		Color text = dark ? new Color(235, 237, 241) : new Color(35, 35, 35);
		Color grid = dark ? new Color(78, 84, 92) : new Color(220, 220, 220);
		chart.setBackgroundPaint(background);
		if (chart.getLegend() != null) {
			chart.getLegend().setBackgroundPaint(background);
			chart.getLegend().setItemPaint(text);
		}
		CategoryPlot plot = chart.getCategoryPlot();
		plot.setBackgroundPaint(background);
		// The outline matches the background, so the plot shows no visible frame.
		plot.setOutlinePaint(background);
		plot.setRangeGridlinePaint(grid);
		plot.getDomainAxis().setTickLabelPaint(text);
		plot.getDomainAxis().setLabelPaint(text);
		plot.getDomainAxis().setAxisLinePaint(text);
		plot.getDomainAxis().setTickMarkPaint(text);
		plot.getRangeAxis().setTickLabelPaint(text);
		plot.getRangeAxis().setLabelPaint(text);
		plot.getRangeAxis().setAxisLinePaint(text);
		plot.getRangeAxis().setTickMarkPaint(text);
		BarRenderer renderer = (BarRenderer) plot.getRenderer();
		// StandardBarPainter gives flat fills, with outlines turned off on the next line.
		renderer.setBarPainter(new StandardBarPainter());
		renderer.setDrawBarOutline(false);
		// Series 0 is the single "Count" series that categories builds.
		renderer.setSeriesPaint(0, barColour);
	}
}
