/*
 * Shows one row of a DataTable as an editable form, with the fields that ConnectedRecordSession
 * returns for that row grouped under table headings, above the individual report generated for the
 * row. refreshForm rebuilds every input from the current row and records a FieldBinding for each
 * one. commit then writes an edited value either into the grid cell or through the session, and
 * regenerates the report. Buttons and ALT+Left/Right commit all bindings before moving to another
 * row. The updating, locked and closing flags gate commit so that rebuilding, a locked report or
 * disposal write nothing.
 */
package solnotra.etraxion.reporting;

import solnotra.helpers.HelperFunctions;
import solnotra.ui.BalfLafManager;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfComboBox;
import solnotra.ui.components.BalfLabel;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.components.BalfScrollbarPane;
import solnotra.ui.components.BalfTextArea;
import solnotra.ui.components.BalfTextField;
import solnotra.ui.dialogs.BalfDialog;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class RecordViewDialog extends BalfDialog
{
	/**
	 * currentRow is a view index into this table; it is converted to a model index wherever a row
	 * id is needed.
	 */
	private final DataTable table;
	private final ReportBuilderMain parent;

	private final BalfPanel formPanel = new BalfPanel(new GridBagLayout());

	/**
	 * Holds one binding per input currently on the form; refreshForm clears it, so bindings from
	 * the previous row are dropped.
	 */
	private final ArrayList<FieldBinding> bindings = new ArrayList<>();

	private final BalfTextArea reportView = new BalfTextArea("", Color.black);

	private final BalfButton previousButton = new BalfButton("Previous", 7);
	private final BalfButton nextButton = new BalfButton("Next", 7);

	/**
	 * Stays null if opening the session failed; the form then shows a message and commit can only
	 * write to the grid.
	 */
	private ConnectedRecordSession session;
	private int currentRow;
	/**
	 * True while refreshForm removes and rebuilds inputs, so any commit fired during the rebuild
	 * (for example a focus-lost event) is ignored.
	 */
	private boolean updating;
	private boolean locked;
	/**
	 * Set in dispose after the final commitAll, so focus-lost events fired during teardown do not
	 * write a second time.
	 */
	private boolean closing;

	public RecordViewDialog(ReportBuilderMain parent, DataTable table)
	{
		super(parent, "Record View", true);
		setTitleBarColours(new java.awt.Color(40, 75, 99), java.awt.Color.white);
		this.table = table;
		this.parent = parent;
		// Starts on the selected row, or on row 0 when getSelectedRow returns -1.
		this.currentRow = table.getSelectedRow() >= 0 ? table.getSelectedRow() : 0;

		try
		{
			// If this throws, session stays null and the dialog still opens.
			session = new ConnectedRecordSession(table);
		}
		catch (SQLException exception)
		{
			BalfLafManager.showAlert(parent, "The connected record could not be opened: " + exception.getMessage(),
					"Record View");
		}

		BalfPanel root = new BalfPanel(new BorderLayout());
		root.setBorder(new EmptyBorder(10, 10, 10, 10));

		BalfScrollbarPane formScroll = new BalfScrollbarPane(formPanel);
		formScroll.setFocusBorderEnabled(false);
		formScroll.setHorizontalScrollBarPolicy(BalfScrollbarPane.HORIZONTAL_SCROLLBAR_NEVER);
		formScroll.setPreferredSize(new Dimension(760, 390));
		root.add(formScroll, BorderLayout.NORTH);

		reportView.setLineWrap(true);
		reportView.setWrapStyleWord(true);
		reportView.setEditable(false);
		reportView.setFont(new Font(HelperFunctions.getBestAvailableFont(false), Font.PLAIN, 12));
		BalfScrollbarPane reportScroll = new BalfScrollbarPane(reportView);
		reportScroll.setFocusBorderEnabled(false);
		reportScroll.setPreferredSize(new Dimension(760, 150));
		BalfPanel reportPanel = new BalfPanel(new BorderLayout());
		reportPanel.setBorder(new EmptyBorder(8, 0, 8, 0));
		reportPanel.add(reportScroll, BorderLayout.CENTER);
		root.add(reportPanel, BorderLayout.CENTER);

		BalfPanel actions = new BalfPanel(new BorderLayout());
		BalfPanel topActions = new BalfPanel(new FlowLayout(FlowLayout.CENTER));
		BalfButton regenerate = new BalfButton("Regenerate Bank Comments", 7);
		// Regenerating changes table data for the current row, so the form and report are reloaded
		// from it.
		regenerate.addActionListener(event ->
		{
			table.regenerateCommentBankCommentsForRow(currentRow);
			refreshForm();
		});
		BalfButton lock = new BalfButton("Lock Report", 7);
		lock.addActionListener(event ->
		{
			// Locking disables the inputs and also makes commit return early.
			locked = !locked;
			lock.setText(locked ? "Unlock Report" : "Lock Report");
			setInputsEnabled(!locked);
		});
		topActions.add(regenerate);
		topActions.add(lock);
		actions.add(topActions, BorderLayout.NORTH);

		BalfPanel navigation = new BalfPanel(new FlowLayout(FlowLayout.CENTER));
		previousButton.addActionListener(event -> move(-1));
		nextButton.addActionListener(event -> move(1));
		navigation.add(previousButton);
		navigation.add(nextButton);
		actions.add(navigation, BorderLayout.SOUTH);

		root.add(actions, BorderLayout.SOUTH);

		setContentPane(root);
		setSubmitButton(nextButton);
		// The form is built before pack so the preferred size includes the fields.
		refreshForm();
		pack();
		setLocationRelativeTo(parent);
	}

	/**
	 * Ignores moves past either end; for example move(-1) on row 0 returns without committing.
	 * Edits are committed before currentRow changes, because commit uses currentRow to decide
	 * which cell or record receives the value.
	 */
	private void move(int delta)
	{
		int next = currentRow + delta;
		if (next < 0 || next >= table.getRowCount())
		{
			return;
		}
		commitAll();
		currentRow = next;
		table.setRowSelectionInterval(currentRow, currentRow);
		refreshForm();
	}

	private void refreshForm()
	{
		updating = true;
		bindings.clear();
		formPanel.removeAll();
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.insets = new Insets(5, 8, 5, 8);
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.gridwidth = 2;
		formPanel.add(new BalfLabel("Press ALT + Left or ALT + Right to go between records.", Color.black), constraints);

		if (session == null || currentRow < 0 || currentRow >= table.getRowCount())
		{
			addMessage("No record is selected.", ++constraints.gridy);
		}
		else
		{
			// Row ids are looked up by model index, so the view row is converted first.
			int modelRow = table.convertRowIndexToModel(currentRow);
			String anchorRowId = table.getExistingRowId(modelRow);
			try
			{
				String lastTable = null;
				// A heading is added whenever a field's tableId differs from the previous field's,
				// so consecutive fields of one table share a heading.
				for (ConnectedRecordSession.Field field : session.fieldsFor(table.getLogicalTableId(), anchorRowId))
				{
					if (!field.tableId.equals(lastTable))
					{
						lastTable = field.tableId;
						constraints.gridy++;
						constraints.gridx = 0;
						constraints.gridwidth = 2;
						BalfLabel heading = new BalfLabel(field.tableName, Color.black);
						heading.setFont(heading.getFont().deriveFont(Font.BOLD));
						formPanel.add(heading, constraints);
					}
					// gridy is advanced before use so each field sits on a new grid row below any
					// heading.
					addField(field, ++constraints.gridy);
				}
			}
			catch (SQLException exception)
			{
				addMessage("The connected records could not be read.", ++constraints.gridy);
			}
		}

		updateReport();
		// Rebuilt inputs follow the lock, so a locked report stays read-only on every record.
		setInputsEnabled(!locked);
		// With 3 rows, row 0 disables Previous and row 2 disables Next.
		previousButton.setEnabled(currentRow > 0);
		nextButton.setEnabled(currentRow < table.getRowCount() - 1);
		formPanel.revalidate();
		formPanel.repaint();
		// Cleared only after the rebuild has finished, so commits resume for the new inputs.
		updating = false;
	}

	private void addMessage(String message, int row)
	{
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = row;
		constraints.gridwidth = 2;
		constraints.anchor = GridBagConstraints.WEST;
		formPanel.add(new BalfLabel(message, Color.black), constraints);
	}

	/**
	 * The label takes column 0 at a fixed width of 180; the input takes column 1 with weightx 1,
	 * so it absorbs any extra width.
	 */
	private void addField(ConnectedRecordSession.Field field, int row) throws SQLException
	{
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridy = row;
		constraints.insets = new Insets(4, 8, 4, 8);
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;

		constraints.gridx = 0;
		constraints.weightx = 0;
		BalfLabel label = new BalfLabel(field.column.getName(), Color.black);
		label.setPreferredSize(new Dimension(180, label.getPreferredSize().height));
		formPanel.add(label, constraints);

		JComponent input = createInput(field);
		constraints.gridx = 1;
		constraints.weightx = 1;
		formPanel.add(input, constraints);

		FieldBinding binding = new FieldBinding(field, input);
		bindings.add(binding);
		installCommitHandlers(binding);
	}

	/**
	 * Fields of the table's own logical table are read from the grid at currentRow; all other
	 * fields are read through the session. Map, list and comment-bank columns get a combo box,
	 * TEXTAREA columns a wrapping text area, and anything else a one-line text field.
	 */
	private JComponent createInput(ConnectedRecordSession.Field field) throws SQLException
	{
		DataTable.ColumnType type = field.column.getType();
		String raw = field.tableId.equals(table.getLogicalTableId()) ? activeValue(field.column.getId())
				: session.read(field);
		if (type == DataTable.ColumnType.MAP || type == DataTable.ColumnType.LIST
				|| type == DataTable.ColumnType.COMMENT_BANK)
		{
			BalfComboBox<String> combo = new BalfComboBox<>();
			populateChoices(combo, field.column);
			// Comment-bank cells select their band ("1" to "4"). Other combo types select the raw
			// value. A stored value that is not among the choices, such as an empty cell, is added
			// so the combo shows it and a commit keeps it.
			String selected = commentBand(raw == null ? "" : raw, type);
			combo.setSelectedItem(selected);
			if (!selected.equals(combo.getSelectedItem()))
			{
				combo.addItem(selected);
				combo.setSelectedItem(selected);
			}
			return combo;
		}
		if (type == DataTable.ColumnType.TEXTAREA)
		{
			BalfTextArea area = new BalfTextArea(raw == null ? "" : raw, Color.black);
			area.setLineWrap(true);
			area.setWrapStyleWord(true);
			area.setPreferredSize(new Dimension(440, 96));
			return area;
		}
		BalfTextField bfield = new BalfTextField(20, Color.black);
		bfield.setText(raw == null ? "" : raw);
		return bfield;
	}

	/**
	 * Comment-bank columns always offer "1" to "4". Map columns offer their keys and list columns
	 * their items. If the JSON data is of another type, no choices are added. Any exception stops
	 * filling, leaving the items added so far.
	 */
	private void populateChoices(BalfComboBox<String> combo, DataTable.DataColumn column)
	{
		try
		{
			if (column.getType() == DataTable.ColumnType.COMMENT_BANK)
			{
				for (int i = 1; i <= 4; i++)
				{
					combo.addItem(String.valueOf(i));
				}
				return;
			}
			ZPEType data = column.getJsonData();
			if (column.getType() == DataTable.ColumnType.MAP && data instanceof ZPEMap)
			{
				for (ZPEType key : ((ZPEMap) data).keySet())
				{
					combo.addItem(key.toString());
				}
			}
			else if (column.getType() == DataTable.ColumnType.LIST && data instanceof ZPEList)
			{
				for (ZPEType item : (ZPEList) data)
				{
					combo.addItem(item.toString());
				}
			}
		}
		catch (Exception ignored)
		{
		}
	}

	/**
	 * Only comment-bank cells are parsed, and only to extract the band. A cell that does not parse
	 * into a CommentBankValue is returned unchanged.
	 */
	private String commentBand(String raw, DataTable.ColumnType type)
	{
		if (type != DataTable.ColumnType.COMMENT_BANK)
		{
			return raw;
		}
		Object parsed = DataTable.parseCommentBankCell(raw);
		if (parsed instanceof DataTable.CommentBankValue)
		{
			return ((DataTable.CommentBankValue) parsed).band;
		}
		return raw;
	}

	/**
	 * Finds the grid column with this id and reads it at currentRow; a missing column or a null
	 * cell yields "".
	 */
	private String activeValue(String columnId)
	{
		for (int column = 0; column < table.getColumnData().size(); column++)
		{
			if (table.getColumnData().get(column).getId().equals(columnId))
			{
				Object value = table.getValueAt(currentRow, column);
				return value == null ? "" : value.toString();
			}
		}
		return "";
	}

	/**
	 * Combo boxes commit on every selection, and every input commits when it loses focus.
	 * ALT+Left/Right navigates from inside any input, and the key event is consumed so the input
	 * does not also handle it.
	 */
	private void installCommitHandlers(FieldBinding binding)
	{
		if (binding.input instanceof JComboBox)
		{
			((JComboBox<?>) binding.input).addActionListener(event -> commit(binding));
		}
		binding.input.addFocusListener(new FocusAdapter()
		{
			@Override
			public void focusLost(FocusEvent event)
			{
				commit(binding);
			}
		});
		binding.input.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent event)
			{
				if (!event.isAltDown())
				{
					return;
				}
				if (event.getKeyCode() == KeyEvent.VK_LEFT)
				{
					move(-1);
					event.consume();
				}
				else if (event.getKeyCode() == KeyEvent.VK_RIGHT)
				{
					move(1);
					event.consume();
				}
			}
		});
	}

	/**
	 * Iterates a copy because commit can call refreshForm, which clears bindings; walking the live
	 * list would then throw ConcurrentModificationException.
	 */
	private void commitAll()
	{
		for (FieldBinding binding : new ArrayList<>(bindings))
		{
			commit(binding);
		}
	}

	/**
	 * A value rejected by the column's validate triggers an alert, then refreshForm reloads the
	 * stored values, which discards the rejected input.
	 */
	private void commit(FieldBinding binding)
	{
		if (updating || locked || closing)
		{
			return;
		}
		String value = valueOf(binding.input);
		String error = binding.field.column.validate(value);
		if (error != null)
		{
			BalfLafManager.showAlert(parent, error, "Value Not Allowed");
			refreshForm();
			return;
		}
		try
		{
			// Only a field of this table on the current anchor row is written into the grid; every
			// other field goes through the session.
			if (binding.field.tableId.equals(table.getLogicalTableId())
					&& binding.field.rowId.equals(anchorRowId()))
			{
				int column = activeColumn(binding.field.column.getId());
				// A column id not present in the grid gives -1, and the value is not written.
				if (column >= 0)
				{
					table.setValueAt(value, currentRow, column);
				}
			}
			else if (session != null)
			{
				session.write(binding.field, value);
			}
			updateReport();
		}
		catch (SQLException exception)
		{
			BalfLafManager.showAlert(parent, "The value could not be saved: " + exception.getMessage(),
					"Record View");
		}
	}

	/**
	 * Looks up the same row id that refreshForm used to fetch the fields, taken from the current
	 * view row's model index.
	 */
	private String anchorRowId()
	{
		int modelRow = table.convertRowIndexToModel(currentRow);
		return table.getExistingRowId(modelRow);
	}

	/**
	 * Returns an index into getColumnData, which is then used directly as the grid column for
	 * setValueAt.
	 */
	private int activeColumn(String columnId)
	{
		for (int i = 0; i < table.getColumnData().size(); i++)
		{
			if (table.getColumnData().get(i).getId().equals(columnId))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Any component type not handled here reads as "".
	 */
	private String valueOf(JComponent input)
	{
		if (input instanceof JTextField)
		{
			return ((JTextField) input).getText();
		}
		if (input instanceof JTextArea)
		{
			return ((JTextArea) input).getText();
		}
		if (input instanceof JComboBox)
		{
			Object selected = ((JComboBox<?>) input).getSelectedItem();
			return selected == null ? "" : selected.toString();
		}
		return "";
	}

	/**
	 * An out-of-range row clears the report instead of generating one.
	 */
	private void updateReport()
	{
		if (currentRow < 0 || currentRow >= table.getRowCount())
		{
			reportView.setText("");
			return;
		}
		reportView.setText(ReportGenerator.produceIndividualReport(parent.template, currentRow, table,
				table.getColumnData()));
	}

	private void setInputsEnabled(boolean enabled)
	{
		for (FieldBinding binding : bindings)
		{
			binding.input.setEnabled(enabled);
		}
	}

	/**
	 * Pending edits are committed while closing is still false. Only then is closing set, so later
	 * focus-lost events do nothing, and the session is closed.
	 */
	@Override
	public void dispose()
	{
		commitAll();
		closing = true;
		if (session != null)
		{
			session.close();
		}
		super.dispose();
	}

	/**
	 * Pairs a session field with the input that edits it, so commit knows both the value source
	 * and its destination.
	 */
	private static final class FieldBinding
	{
		final ConnectedRecordSession.Field field;
		final JComponent input;

		FieldBinding(ConnectedRecordSession.Field field, JComponent input)
		{
			this.field = field;
			this.input = input;
		}
	}
}
