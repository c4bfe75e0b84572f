/*
 * Provides a find-and-replace dialog over one DataTable, with an optional case-sensitive mode.
 * Find Next walks the cells row by row from just after the previous hit, compares each cell's
 * display text, and selects and highlights the first match. lastRow and lastCol carry that
 * position between clicks. Replace rewrites only the selected cell and Replace All rewrites every
 * matching cell; both work on stored values and skip link columns.
 */
package solnotra.etraxion.reporting;

import solnotra.ui.BalfLafManager;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfLabel;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.components.BalfTextField;
import solnotra.ui.dialogs.BalfDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JCheckBox;
import javax.swing.JFrame;

public class FindReplaceDialog extends BalfDialog
{
	private final DataTable table;

	private final BalfTextField searchField;
	private final BalfTextField replaceField;
	private final JCheckBox matchCase;

	private final BalfButton findNextButton;
	private final BalfButton replaceButton;
	private final BalfButton replaceAllButton;

	/**
	 * Search cursor holding the cell of the last hit. lastCol starts at -1 so that a fresh search
	 * begins at column 0 of row 0.
	 */
	private int lastRow = 0, lastCol = -1;

	private JFrame frame;

	public FindReplaceDialog(JFrame parent, DataTable table) {
		super(parent, "Find & Replace", true);

		this.setTitleBarColours(new Color(40, 75, 99), Color.white);

		this.table = table;
		this.frame = parent;

		BalfPanel content = new BalfPanel(new BorderLayout());

		searchField = new BalfTextField(15, Color.black);
		replaceField = new BalfTextField(15, Color.black);
		matchCase = new JCheckBox("Match case");

		findNextButton = new BalfButton("Find Next", 15);
		replaceButton = new BalfButton("Replace", 15);
		replaceAllButton = new BalfButton("Replace All", 15);

		BalfPanel fieldPanel = new BalfPanel(new GridLayout(3, 2, 5, 5));
		fieldPanel.add(new BalfLabel("Find:", Color.black));
		fieldPanel.add(searchField);
		fieldPanel.add(new BalfLabel("Replace with:", Color.black));
		fieldPanel.add(replaceField);
		// The grid has room for six components but gets five, so the cell after the checkbox stays
		// empty.
		fieldPanel.add(matchCase);

		BalfPanel buttonPanel = new BalfPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(findNextButton);
		buttonPanel.add(replaceButton);
		buttonPanel.add(replaceAllButton);

		this.setSubmitButton(findNextButton);

		content.add(fieldPanel, BorderLayout.CENTER);
		content.add(buttonPanel, BorderLayout.SOUTH);

		findNextButton.addActionListener(e -> findNext());
		replaceButton.addActionListener(e -> replace());
		replaceAllButton.addActionListener(e -> replaceAll());

		setContentPane(content);
	}

	/**
	 * Case-insensitive mode lower-cases both sides with the default locale and tests containment,
	 * so a cell holding "Total" matches a search for "TOT".
	 */
	private boolean isMatch(String cellValue, String searchText) {
		return matchCase.isSelected()
				? cellValue.contains(searchText)
				: cellValue.toLowerCase().contains(searchText.toLowerCase());
	}

	/**
	 * Link cells store a row id, not the text they show, so replacing leaves them out.
	 */
	private boolean isLinkColumn(int col) {
		return col < table.getColumnData().size() && table.getColumnData().get(col).getType() == DataTable.ColumnType.LINK;
	}

	private void findNext() {
		String searchText = searchField.getText();
		if (searchText.isEmpty()) return;

		int rowCount = table.getRowCount();
		int colCount = table.getColumnCount();

		for (int row = lastRow; row < rowCount; row++) {
			// Only the row of the last hit resumes after its column; later rows start at 0. After
			// a hit at row 2, column 3, the scan goes on at (2,4), then (3,0).
			for (int col = (row == lastRow ? lastCol + 1 : 0); col < colCount; col++) {
				// Matching uses the displayed text, which can differ from the stored value that
				// replace and replaceAll read.
				Object val = table.getDisplayValueAt(row, col);
				if (val != null && isMatch(val.toString(), searchText)) {
					table.changeSelection(row, col, false, false);
					table.setHighlightedCoordinate(row, col);
					lastRow = row;
					lastCol = col;
					return;
				}
			}
		}

		BalfLafManager.showAlert(frame,
				"No more matches found.",
				"Find");

		// Resetting after the alert makes the next Find Next wrap round to the top-left cell. It
		// also recovers when rows were removed and lastRow is past the end, since the loop then
		// runs zero times.
		lastRow = 0;
		lastCol = -1;
	}

	private void replace() {
		int row = table.getSelectedRow();
		int col = table.getSelectedColumn();

		// A value of -1 means no row or column is selected, so there is nothing to replace.
		if (row == -1 || col == -1) {
			return;
		}

		Object val = table.getValueAt(row, col);
		if (val == null || isLinkColumn(col)) return;

		String search = searchField.getText();
		String replace = replaceField.getText();
		if (search.isEmpty()) return;

		String cellText = val.toString();
		// Because this check reads the stored value, a cell that Find Next selected through its
		// display text is left alone unless its stored text matches too.
		if (isMatch(cellText, search)) {
			// The case-insensitive branch quotes both the search and the replacement, so
			// characters such as . or $1 are taken literally, and (?iu) ignores case under Unicode
			// rules. Both branches replace every occurrence in the cell.
			String updated = matchCase.isSelected()
					? cellText.replace(search, replace)
					: cellText.replaceAll("(?iu)" + Pattern.quote(search), Matcher.quoteReplacement(replace));
			table.setValueAt(updated, row, col);
		}
	}

	private void replaceAll() {
		String search = searchField.getText();
		String replace = replaceField.getText();
		if (search.isEmpty()) return;

		int rowCount = table.getRowCount();
		int colCount = table.getColumnCount();
		int replacements = 0;

		for (int row = 0; row < rowCount; row++) {
			for (int col = 0; col < colCount; col++) {
				Object val = table.getValueAt(row, col);
				if (val != null && !isLinkColumn(col) && isMatch(val.toString(), search)) {
					String updated = matchCase.isSelected()
							? val.toString().replace(search, replace)
							: val.toString().replaceAll("(?iu)" + Pattern.quote(search), Matcher.quoteReplacement(replace));
					table.setValueAt(updated, row, col);
					// Counts cells, not occurrences: a cell holding "aaa" searched for "a" adds
					// one.
					replacements++;
				}
			}
		}

		BalfLafManager.showAlert(frame,
				replacements + " replacements made.",
				"Replacements made");
	}

	/**
	 * Puts the cursor back so the next Find Next starts from row 0, column 0.
	 */
	public void reset() {
		lastRow = 0;
		lastCol = -1;
	}

}
