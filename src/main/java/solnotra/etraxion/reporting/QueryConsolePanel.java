/*
 * Builds a query console panel: a text field for a query, a table of results and a status line.
 * Pressing Enter or Run reads the database path from the supplier on a SwingWorker thread and
 * passes it with the trimmed text to LimitedQueryEngine.execute. On the event thread it then
 * rebuilds the read-only table from the returned columns and rows, or shows the error in the
 * status line. Every colour helper reads the current dark-mode state on each call, so the
 * dark-mode listener only has to reapply styling and repaint. The Close button and the Escape key
 * both hand control back through the caller's closeAction.
 */
package solnotra.etraxion.reporting;

import solnotra.helpers.HelperFunctions;
import solnotra.ui.BalfLafManager;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfLabel;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.components.BalfScrollbarPane;
import solnotra.ui.components.BalfTable;
import solnotra.ui.components.BalfTextField;
import solnotra.ui.dialogs.BalfDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.sql.SQLException;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

final class QueryConsolePanel extends BalfPanel {
	private final JFrame owner;
	private final Supplier<String> databasePath;
	private final BalfTextField query = new BalfTextField(Color.BLACK);
	/**
	 * Cells refuse edits so the results stay read-only; the model's columns are rebuilt on every
	 * successful query.
	 */
	private final DefaultTableModel resultsModel = new DefaultTableModel() {
		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};
	private final BalfTable results = new BalfTable(resultsModel);
	private final BalfScrollbarPane resultScroll = new BalfScrollbarPane(results);
	private final BalfLabel status = new BalfLabel("Ready", foreground());
	/**
	 * Kept as a field because execute disables it while a query runs and done() enables it again.
	 */
	private final BalfButton run = new BalfButton("Run", 0);

	QueryConsolePanel(JFrame owner, Supplier<String> databasePath, Runnable closeAction) {
		super(new BorderLayout(8, 8));
		this.owner = owner;
		this.databasePath = databasePath;
		setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(1, 0, 0, 0, divider()),
				new EmptyBorder(10, 12, 10, 12)
		));
		setPreferredSize(new Dimension(100, 245));

		query.setPlaceholder("Enter a query");
		BalfPanel queryBar = new BalfPanel(new BorderLayout(8, 0));
		queryBar.setOpaque(false);
		query.setToolTipText("Enter a read-only eTraxion query. Use quotes around names containing spaces.");
		queryBar.add(query, BorderLayout.CENTER);

		BalfPanel actions = new BalfPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
		actions.setOpaque(false);
		BalfButton information = new BalfButton("ℹ", 0);
		information.setToolTipText("Supported query commands");
		information.setPreferredSize(new Dimension(56, 34));
		information.setFont(information.getFont().deriveFont(Font.BOLD, 16f));
		BalfButton close = new BalfButton("Close", 0);
		actions.add(run);
		actions.add(information);
		actions.add(close);
		queryBar.add(actions, BorderLayout.EAST);

		results.setFillsViewportHeight(true);
		results.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		resultScroll.setFocusBorderEnabled(false);
		configureResultsTable();
		status.setBorder(new EmptyBorder(0, 2, 0, 0));
		status.setFont(status.getFont().deriveFont(Font.PLAIN, 12f));

		add(queryBar, BorderLayout.NORTH);
		add(resultScroll, BorderLayout.CENTER);
		add(status, BorderLayout.SOUTH);

		run.addActionListener(event -> execute());
		information.addActionListener(event -> showInformation());
		close.addActionListener(event -> closeAction.run());
		// A text field fires its action listeners on Enter, so Enter runs the same path as the Run
		// button.
		query.addActionListener(event -> execute());
		// Escape closes the console only while the query field has keyboard focus.
		query.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
					closeAction.run();
				}
			}
		});

		// The border is rebuilt here because the divider colour is fixed into the border object
		// when it is created. The table colours are fixed in the same way, so
		// configureResultsTable runs again too.
		BalfLafManager.getInstance().addDarkModeListener(enabled -> {
			configureResultsTable();
			status.setForeground(foreground());
			setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createMatteBorder(1, 0, 0, 0, divider()),
					new EmptyBorder(10, 12, 10, 12)
			));
			revalidate();
			repaint();
		});
	}

	/**
	 * invokeLater defers the focus request until pending events have been handled. selectAll lets
	 * new typing replace the previous query.
	 */
	void focusQuery() {
		SwingUtilities.invokeLater(() -> {
			query.requestFocusInWindow();
			query.selectAll();
		});
	}

	/**
	 * Empty or blank input only sets an error status and never starts a worker.
	 */
	private void execute() {
		String text = query.getText().trim();
		if (text.isEmpty()) {
			setStatus("Enter a query first.", true);
			return;
		}

		// Run stays disabled until done() runs, whether the query succeeded or threw.
		run.setEnabled(false);
		setStatus("Running query…", false);
		new SwingWorker<LimitedQueryEngine.QueryResult, Void>() {
			@Override
			protected LimitedQueryEngine.QueryResult doInBackground() throws SQLException, LimitedQueryEngine.QueryException {
				// This runs off the event thread, so the supplier is read at execution time and
				// the engine's SQLException or QueryException is captured by the worker.
				return LimitedQueryEngine.execute(databasePath.get(), text);
			}

			@Override
			protected void done() {
				// get() wraps a background failure in an ExecutionException, so the cause is
				// unwrapped to show the engine's own message. An exception with no cause is shown
				// as itself, and a null message falls back to the generic text.
				run.setEnabled(true);
				try {
					showResults(get());
				} catch (Exception exception) {
					Throwable cause = exception.getCause() == null ? exception : exception.getCause();
					setStatus(cause.getMessage() == null ? "The query could not be run." : cause.getMessage(), true);
				}
			}
		}.execute();
	}

	/**
	 * Clearing both rows and columns first means a previous result with more columns leaves
	 * nothing behind. Each column name is added, then each row list becomes an array in the same
	 * order.
	 */
	private void showResults(LimitedQueryEngine.QueryResult queryResult) {
		resultsModel.setRowCount(0);
		resultsModel.setColumnCount(0);
		for (String column : queryResult.columns) {
			resultsModel.addColumn(column);
		}
		for (List<Object> row : queryResult.rows) {
			resultsModel.addRow(row.toArray());
		}
		// With auto-resize off and every column 150 pixels wide, a ten-column result is 1500
		// pixels wide and scrolls horizontally instead of being squeezed.
		results.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		for (int column = 0; column < results.getColumnCount(); column++) {
			results.getColumnModel().getColumn(column).setPreferredWidth(150);
		}
		configureResultsTable();
		// The count wording follows the size: 1 gives "1 row", while 0 or 3 give "0 rows" or "3
		// rows".
		setStatus(queryResult.rows.size() + (queryResult.rows.size() == 1 ? " row" : " rows"), false);
	}

	/**
	 * Colours come from the current mode on each call, and fresh renderer instances are installed
	 * for cells and the header.
	 */
	private void configureResultsTable() {
		Color background = tableBackground();
		Color foreground = foreground();
		Color selection = BalfLafManager.getInstance().isDarkModeEnabled()
				? new Color(54, 78, 101) : new Color(220, 235, 248);
		results.setFont(BalfLafManager.getBalfLafFont().deriveFont(Font.PLAIN, 13f));
		results.setRowHeight(28);
		results.setShowGrid(false);
		results.setIntercellSpacing(new Dimension(0, 0));
		results.setBackground(background);
		results.setForeground(foreground);
		results.setSelectionBackground(selection);
		results.setSelectionForeground(foreground);
		results.setDefaultRenderer(Object.class, new ResultCellRenderer());

		JTableHeader header = results.getTableHeader();
		header.setFont(BalfLafManager.getBalfLafFont().deriveFont(Font.BOLD, 13f));
		header.setPreferredSize(new Dimension(0, 32));
		header.setOpaque(false);
		header.setBackground(headerBackground());
		header.setForeground(foreground);
		header.setBorder(BorderFactory.createEmptyBorder());
		header.setDefaultRenderer(new ResultHeaderRenderer());
		resultScroll.setBorder(BorderFactory.createEmptyBorder());
		resultScroll.setBackground(panelBackground());
		resultScroll.getViewport().setBackground(panelBackground());
		// JTable sets up its enclosing scroll pane's column header only when it is added to a
		// displayed hierarchy, so this viewport can be null on the first call from the
		// constructor.
		JViewport columnHeader = resultScroll.getColumnHeader();
		if (columnHeader != null) {
			columnHeader.setOpaque(false);
			columnHeader.setBackground(panelBackground());
		}
	}

	/**
	 * Draws a bottom line under every header cell and a right-hand line after every cell except
	 * the last. With three columns, columns 0 and 1 get a divider and column 2 does not.
	 */
	private static class ResultHeaderRenderer extends DefaultTableCellRenderer {
		ResultHeaderRenderer() {
			setHorizontalAlignment(CENTER);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus,
				int row, int column) {
			JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, selected, focus, row, column);
			label.setHorizontalAlignment(CENTER);
			label.setFont(BalfLafManager.getBalfLafFont().deriveFont(Font.BOLD, 13f));
			label.setForeground(foreground());
			label.setBackground(headerBackground());
			label.setBorder(BorderFactory.createMatteBorder(0, 0, 1,
					column == table.getColumnCount() - 1 ? 0 : 1, cellDivider()));
			return label;
		}
	}

	/**
	 * Passing false for focus suppresses the focus border, and the border is then replaced with 8
	 * pixels of side padding. Unselected even rows use the table background and odd rows use the
	 * alternate shade, giving stripes.
	 */
	private static class ResultCellRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus,
				int row, int column) {
			JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, selected, false, row, column);
			label.setFont(BalfLafManager.getBalfLafFont().deriveFont(Font.PLAIN, 13f));
			label.setForeground(foreground());
			label.setBackground(selected ? table.getSelectionBackground()
					: row % 2 == 0 ? tableBackground() : alternateBackground());
			label.setBorder(new EmptyBorder(0, 8, 0, 8));
			return label;
		}
	}

	/**
	 * The help text is HTML, so the comparison operators are written as entities to keep them from
	 * being read as tags.
	 */
	private void showInformation() {
		BalfDialog dialog = new BalfDialog(owner, "Supported Queries", true);
		dialog.setTitleBarColours(new Color(40, 75, 99), Color.WHITE);
		String help = "<html><div style='width:520px'><b>Supported form</b><br>SELECT [DISTINCT] columns FROM table [WHERE conditions] [ORDER BY column ASC|DESC] [LIMIT number]<br><br><b>WHERE supports</b><br>=, !=, &lt;&gt;, &lt;, &lt;=, &gt;, &gt;=, LIKE, IS NULL, IS NOT NULL, AND, OR and parentheses.<br><br><b>Names containing spaces</b><br>Put double quotes around table or column names, such as &quot;Test 1&quot;. Text values use single quotes.<br><br><b>Examples</b><br>SELECT * FROM Personal WHERE Registration = '3L1'<br>SELECT Forename, Surname, &quot;Test 1&quot; FROM Report WHERE &quot;Test 1&quot; &gt; 5 ORDER BY Surname<br>SELECT DISTINCT Registration FROM Personal ORDER BY Registration<br><br>Queries are read-only. JOIN, GROUP BY, calculations and all commands which change data are currently deliberately unsupported.</div></html>";
		BalfPanel content = new BalfPanel(new BorderLayout());
		content.setBorder(new EmptyBorder(18, 22, 18, 22));
		content.add(new BalfLabel(help, foreground()), BorderLayout.CENTER);

		BalfButton okay = new BalfButton("Okay", 0);
		okay.addActionListener(event -> dialog.dispose());
		dialog.setSubmitButton(okay);

		BalfButton moreInfo = new BalfButton("More information", 0);
		moreInfo.addActionListener(event -> {
			try {
				HelperFunctions.openWebsite("https://docs.example/projects/education/etraxion/sql/");
			} catch (Exception exception) {
				// A failure to open the page is reported in an alert instead of propagating out of
				// the button handler.
				BalfLafManager.showAlert(owner, "Could not open the website: " + exception.getMessage(), "eTraxion SQL");
			}
		});

		BalfPanel buttons = new BalfPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.setOpaque(false);
		buttons.add(moreInfo);
		buttons.add(okay);
		content.add(buttons, BorderLayout.SOUTH);

		dialog.setContentPane(content);
		dialog.pack();
		// Packing sets the natural size, and this only enlarges it. A packed size of 580 by 400
		// becomes 620 by 430, while 700 by 500 is kept.
		dialog.setSize(Math.max(620, dialog.getWidth()), Math.max(430, dialog.getHeight()));
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
	}

	/**
	 * Error messages use a light red in dark mode and a dark red otherwise; other messages use the
	 * normal foreground.
	 */
	private void setStatus(String message, boolean error) {
		status.setText(message);
		status.setForeground(error
				? (BalfLafManager.getInstance().isDarkModeEnabled() ? new Color(255, 170, 170) : new Color(150, 35, 35))
				: foreground());
	}

	/**
	 * These static helpers take no cached state, so renderers calling them on every paint always
	 * follow the current mode.
	 */
	private static Color foreground() {
		return BalfLafManager.getInstance().isDarkModeEnabled()
				? BalfLafManager.getInstance().getDarkColorForeground() : new Color(30, 30, 30);
	}

	private static Color divider() {
		return BalfLafManager.getInstance().isDarkModeEnabled() ? new Color(75, 80, 86) : new Color(205, 210, 216);
	}

	private static Color tableBackground() {
		return BalfLafManager.getInstance().isDarkModeEnabled()
				? BalfLafManager.getInstance().getDarkColorInputBackground() : Color.WHITE;
	}

	private static Color alternateBackground() {
		// In dark mode the stripe is derived from the input background by darker(), so it follows
		// that colour whenever it changes.
		return BalfLafManager.getInstance().isDarkModeEnabled() ? tableBackground().darker() : new Color(248, 249, 250);
	}

	private static Color headerBackground() {
		return BalfLafManager.getInstance().isDarkModeEnabled() ? new Color(40, 40, 40) : new Color(236, 236, 236);
	}

	private static Color panelBackground() {
		return BalfLafManager.getInstance().isDarkModeEnabled()
				? BalfLafManager.getInstance().getDarkColorBackground() : new Color(247, 248, 250);
	}

	private static Color cellDivider() {
		return BalfLafManager.getInstance().isDarkModeEnabled() ? new Color(54, 54, 54) : new Color(210, 213, 217);
	}
}
