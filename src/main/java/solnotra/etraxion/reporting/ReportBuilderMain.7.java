package solnotra.etraxion.reporting;

import solnotra.etraxion.FileWatcherThread;
import solnotra.etraxion.eTraxion;
import solnotra.helpers.FileHelperFunctions;
import solnotra.helpers.HelperFunctions;
import solnotra.ui.BalfLafManager;
import solnotra.ui.components.BalfContextMenu;
import solnotra.ui.components.BalfMenuBar;
import solnotra.ui.windows.BalfWindow;
import solnotra.utilities.RecentFilesManager;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import javax.swing.JOptionPane;
import javax.swing.RowSorter;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;

public class ReportBuilderMain extends BalfWindow {

	private final BalfWindow _frame = this;
	private final ArrayList<eTraxionHelperFunctions.LogicalTable> logicalTables = new ArrayList<>();
	RecentFilesManager recentFilesManager;
	String currentFile = null;
	String template = "";
	private DashboardController dashboardController;
	private DataTable table;
	private DefaultTableModel tableModel;
	private BalfContextMenu.MenuItem hideColumnContextItem;
	private BalfMenuBar.MenuItem hideColumnItem;
	private BalfMenuBar.MenuItem showAllHiddenColumnsItem;



	private FileWatcherThread fileWatcher;
	private long lastLocalSave;
	private boolean externalRefreshRunning;
	private String observedExternalState = "";
	private boolean externalRefreshPending;
	private Timer deferredExternalRefreshTimer;
	private boolean databaseMetadataDirty;
	private BalfMenuBar.MenuItem collaborationStatusItem;
	private String password;

	/**
	 * A path that does not exist is ignored silently. Every later failure is shown as an alert.
	 */
	void openFile(String s){
		if(!new File(s).exists()){
			return;
		}
		dashboardController.reset();
		String name;
		Connection conn;
		try{
			if(s.endsWith(".db")){
				table.setDatabasePath(s);
				try(Connection sqliteConnection = eTraxionHelperFunctions.getConnection(s)){
					conn = sqliteConnection;
					eTraxionHelperFunctions.initialiseDatabase(conn);
					ArrayList<eTraxionHelperFunctions.LogicalTable> availableTables =
							eTraxionHelperFunctions.getLogicalTables(conn);
					// With no logical tables, the default table id is used.
					table.setLogicalTableId(availableTables.isEmpty()
							? "00000000-0000-0000-0000-000000000001"
							: availableTables.get(0).id);
					loadMacros(conn);
					name = eTraxionHelperFunctions.loadGenericTableData(conn, this, tableModel, table);
					loadRecordMarkings(conn);
					loadProjectAccentColour(conn);
					restoreSavedTableSortOrder(conn);
					applyCurrentTableQuery();
				}

			} else if(s.endsWith(".pdb")){
				table.setDatabasePath(null);
				String tmpPassword = "";
				PasswordEntryDialog dialog = new PasswordEntryDialog(null);
				dialog.setVisible(true);
				// Cancelling returns after the dashboard has already been reset.
				if (dialog.isConfirmed()){
					tmpPassword = dialog.getPassword();
				} else {
					return;
				}
				// The encrypted file is decrypted into a temporary database that is removed afterwards
				File tmpFile = new File(eTraxion.INSTALL_PATH + "/tmp.db");

				try {
					byte[] content = FileHelperFunctions.readFile(s);
					// The password is padded to 16 before use as the key.
					byte[] decrypted = (byte[])HelperFunctions.readEncryptedObject(content, HelperFunctions.padString(tmpPassword, 16));
					FileHelperFunctions.writeByteFile(tmpFile.getAbsolutePath(), decrypted);
					try(Connection sqliteConnection = eTraxionHelperFunctions.getConnection(tmpFile.getAbsolutePath())){
						conn = sqliteConnection;
						eTraxionHelperFunctions.initialiseDatabase(conn);
						loadMacros(conn);
						name = eTraxionHelperFunctions.loadGenericTableData(conn, this, tableModel, table);
						loadRecordMarkings(conn);
						loadProjectAccentColour(conn);
						restoreSavedTableSortOrder(conn);
						applyCurrentTableQuery();
					}
				} finally {
					if(tmpFile.exists()){
						tmpFile.delete();
					}
				}
			} else{
				BalfLafManager.showAlert(_frame, "Error. Opening this file was unsuccessful. This file could have a different format to the data format (error 0x1).", "Error opening file.");
				return;
			}
			autoSizeColumnsWithoutStoredWidths();
			table.removeToLastRow();
			if(name != null && getTitleBar() != null){
				getTitleBar().setLabelText(name);
			}
			// The old watcher is stopped before switching files. Only .db files get a new one.
			if(fileWatcher != null){
				fileWatcher.shutdown();
				fileWatcher = null;
			}
			currentFile = s;
			recentFilesManager.addRecentFile(s);
			updateRecentFiles();
			hideColumnContextItem.setEnabled(false);
			hideColumnItem.setEnabled(false);
			showAllHiddenColumnsItem.setEnabled(false);
			table.clearHiddenColumns();
			table.reload();
			if(s.endsWith(".db")){
				try(Connection collaborationConnection = eTraxionHelperFunctions.getConnection(s)){
					reloadLogicalTableTabs(collaborationConnection);
					dashboardController.restore(collaborationConnection);
					observedExternalState = currentTableStateSignature(collaborationConnection);
				}
				// Starts the 2000 ms window in which refreshExternalChanges ignores file events.
				lastLocalSave = System.currentTimeMillis();
				fileWatcher = new FileWatcherThread(s, () -> SwingUtilities.invokeLater(this::refreshExternalChanges), count -> SwingUtilities.invokeLater(() -> updateCollaborationStatus(count)));
				// Acknowledged before start so the file as just loaded is not reported as an
				// external change.
				fileWatcher.acknowledgeCurrentState();
				fileWatcher.start();
			}
			databaseMetadataDirty = false;
			updateEmptyTableState();
		}catch(Exception e){
			BalfLafManager.showAlert(this, "Error opening file: " + e.getMessage(), "Error opening file.");
		}
	}


	/**
	 * The dialog starts with the current key columns selected. Cancelling or choosing nothing
	 * keeps the existing key.
	 */
	private void setPrimaryKey(){
		ArrayList<Integer> i = new ArrayList<>();
		for(String c : table.getPrimaryKeyColumns()){
			i.add(table.findColumn(c));
		}
		ColumnSelectionDialog c = new ColumnSelectionDialog("Select the keys to compose the unique key from:", this, table, i, false);
		c.setVisible(true);
		ArrayList<String> selectedColumns = new ArrayList<String>();
		if(c.getSelectedColumns() != null && !c.getSelectedColumns().isEmpty()){
			for(Map.Entry<Integer, String> col : c.getSelectedColumns().entrySet()){
				selectedColumns.add(col.getValue());
			}
			table.setPrimaryKeyColumns(selectedColumns, false);
		}

	}


	boolean saveFile(String fullPath){
		return saveFile(fullPath, true);
	}

	/**
	 * With a password, the whole table is rebuilt into tmp.db and written encrypted to the .pdb
	 * path. Without one, changes are saved in place in the shared .db.
	 */
	private boolean saveFile(String fullPath, boolean showErrors){

		Connection conn;
		File targetFile = new File(fullPath);
		// A missing or zero-length target is treated as new, which forces all metadata to be
		// written.
		boolean newFile = !targetFile.exists() || targetFile.length() == 0L;
		File tempFile = new File(fullPath + ".tmp");

		// Checked before saving, because purgeRemovedColumns below drops the removed columns this
		// check depends on.
		boolean linkStructureChanged = false;
		for(DataTable.DataColumn column : table.getFullColumnData()){
			if(column.getType() == DataTable.ColumnType.LINK && (column.isChanged() || column.isNewlyCreated() || column.isRemoved())){
				linkStructureChanged = true;
				break;
			}
		}

		if(password != null){
			tempFile = new File(eTraxion.INSTALL_PATH + "/tmp.db");
			if(tempFile.exists()){
				tempFile.delete();
			}

			try(Connection encryptedConnection = eTraxionHelperFunctions.getConnection(tempFile.getAbsolutePath())){
				conn = encryptedConnection;
				eTraxionHelperFunctions.initialiseDatabase(conn);
				eTraxionHelperFunctions.saveCellsTableFullRebuild(getTitleBar().getLabelText(), table, conn, table.getFullColumnData());
				saveCurrentMacroScopes(conn);
				eTraxionHelperFunctions.saveSetting(conn, "template", template);
				eTraxionHelperFunctions.saveSetting(conn, "appearance.accent", projectAccentColourSetting());
			}catch(SQLException e){
				if(showErrors){
					BalfLafManager.showAlert(_frame, "SQL exception " + e.getMessage(), "Error saving file.");
				}
				return false;
			}

			try {
				byte[] content = FileHelperFunctions.readFile(tempFile.getAbsolutePath());
				byte[] encrypted = HelperFunctions.writeEncryptedObject(content, HelperFunctions.padString(password, 16));
				FileHelperFunctions.writeByteFile(fullPath.replace(".db", ".pdb"), encrypted);
				tempFile.delete();
				currentFile = fullPath;
				table.clearUpdatedRows();
				databaseMetadataDirty = false;
				return true;
			} catch (Exception e) {
				return false;
			}

		} else {

			try(Connection databaseConnection = eTraxionHelperFunctions.getConnection(targetFile.getAbsolutePath())){
				conn = databaseConnection;
				eTraxionHelperFunctions.initialiseDatabase(conn);

				// Cells, macros and settings commit together or are all rolled back.
				conn.setAutoCommit(false);
				try{
					eTraxionHelperFunctions.saveCellsTableWithDynamicColumns(getTitleBar().getLabelText(), table, conn, table.getFullColumnData(), newFile, databaseMetadataDirty);
					// Macros and settings are rewritten only for a new file or after local
					// metadata edits. Otherwise the stored values are left as they are.
					if(newFile || databaseMetadataDirty){
						saveCurrentMacroScopes(conn);
						eTraxionHelperFunctions.saveSetting(conn, "template", template);
						eTraxionHelperFunctions.saveSetting(conn, "appearance.accent", projectAccentColourSetting());
					}
					conn.commit();
					// Recorded on the same connection right after commit, so the watcher sees this
					// save as already observed and does not merge it back in.
					observedExternalState = currentTableStateSignature(conn);
				} catch(SQLException exception){
					conn.rollback();
					throw exception;
				}
			}catch(SQLException ex){
				if(showErrors){
					BalfLafManager.showAlert(_frame, "Could not save the shared database: " + ex.getMessage(), "Error saving file");
				}
				return false;
			}

			// Bookkeeping happens only after a successful commit.
			currentFile = fullPath;
			table.setDatabasePath(fullPath);
			if(newFile){
				nameInitialLogicalTable(targetFile);
			}
			table.purgeRemovedColumns();
			table.clearUpdatedRows();
			table.clearDeletedRowIds();
			databaseMetadataDirty = false;
			updateEmptyTableState();
			lastLocalSave = System.currentTimeMillis();
			if(fileWatcher != null){
				fileWatcher.acknowledgeCurrentState();
			}
			// If the display cannot be refreshed, the save still counts as successful.
			if(linkStructureChanged){
				try(Connection refreshConnection = eTraxionHelperFunctions.getConnection(fullPath)){
					eTraxionHelperFunctions.configureLinkColumns(refreshConnection, table, table.getColumnData());
					observedExternalState = currentTableStateSignature(refreshConnection);
					table.revalidate();
					table.repaint();
				}catch(SQLException exception){
					if(showErrors){
						BalfLafManager.showAlert(_frame, "The LINK was saved, but its display could not be refreshed: " + exception.getMessage(), "Linked table refresh");
					}
				}
			}
			return true;
		}
	}

	/**
	 * For example, "sales.db" gives "sales". A leading-dot name such as ".db" is kept whole, and a
	 * blank result becomes "Table 1".
	 */
	private void nameInitialLogicalTable(File databaseFile){
		String filename = databaseFile.getName();
		int extension = filename.lastIndexOf('.');
		String tableName = extension > 0 ? filename.substring(0, extension) : filename;
		if(tableName.trim().isEmpty()){
			tableName = "Table 1";
		}
		try(Connection connection = eTraxionHelperFunctions.getConnection(databaseFile.getAbsolutePath())){
			ArrayList<eTraxionHelperFunctions.LogicalTable> tables = eTraxionHelperFunctions.getLogicalTables(connection);
			// Only a sole table that still has the default id and the name "Report" is renamed.
			if(tables.size() == 1 && "00000000-0000-0000-0000-000000000001".equals(tables.get(0).id)
					&& "Report".equals(tables.get(0).name)){
				eTraxionHelperFunctions.renameLogicalTable(connection, "00000000-0000-0000-0000-000000000001", tableName);
			}
			reloadLogicalTableTabs(connection);
		}catch(SQLException exception){
			System.err.println("Could not name the first table: " + exception.getMessage());
		}
	}

	private void updateCollaborationStatus(int count){
		if(collaborationStatusItem == null){
			return;
		}
		// A count of 1 or less hides the menu item, but the footer text is left as it was.
		if(count > 1){
			collaborationStatusItem.setText("Collaboration: " + count + " users active");
			collaborationStatusItem.setVisible(true);
			getFooter().setStatusText(" Collaborative database \u2014 " + count + " users active");
		}else{
			collaborationStatusItem.setVisible(false);
		}
	}

	/**
	 * Skipped while a refresh is already running, because openFile and the dialogs below can
	 * re-enter here. Also skipped with no file open, for encrypted files, within 2000 ms of a
	 * local save so the app does not react to its own write, and while a cell is selected.
	 */
	private void refreshExternalChanges(){
		if(externalRefreshRunning || currentFile == null || password != null
				|| System.currentTimeMillis() - lastLocalSave < 2000L){
			return;
		}
		if(table != null && table.getSelectedRow() >= 0 && table.getSelectedColumn() >= 0){
			return;
		}
		externalRefreshRunning = true;
		try(Connection connection = eTraxionHelperFunctions.getConnection(currentFile)){
			int selectedViewRow = table.getSelectedRow();
			String selectedRowId = selectedViewRow < 0 ? null
					: table.getExistingRowId(table.convertRowIndexToModel(selectedViewRow));
			String selectedColumnId = selectedColumnId();
			ArrayList<eTraxionHelperFunctions.LogicalTable> databaseTables =
					eTraxionHelperFunctions.getLogicalTables(connection);
			boolean tabsChanged = !logicalTablesMatch(databaseTables);
			boolean currentTableExists = false;
			for(eTraxionHelperFunctions.LogicalTable databaseTable : databaseTables){
				if(databaseTable.id.equals(table.getLogicalTableId())){
					currentTableExists = true;
					break;
				}
			}
			// The viewed table was deleted elsewhere, so the view switches to the first remaining
			// one. If every table is gone, the refresh carries on with the current id.
			if(!currentTableExists && !databaseTables.isEmpty()){
				BalfLafManager.showAlert(this,
						"Another user deleted the table you were viewing. eTraxion will open the first available table.",
						"Shared table deleted");
				table.setLogicalTableId(databaseTables.get(0).id);
				eTraxionHelperFunctions.loadGenericTableData(connection, this, tableModel, table);
				loadRecordMarkings(connection);
				applyCurrentTableQuery();
				reloadLogicalTableTabs(connection);
				observedExternalState = currentTableStateSignature(connection);
				return;
			}

			String incomingState = currentTableStateSignature(connection);
			if(!tabsChanged && Objects.equals(observedExternalState, incomingState)){
				return;
			}

			if(tableHasUserFocus()){
				deferExternalRefreshUntilEditingCompletes();
				return;
			}
			if(tabsChanged){
				reloadLogicalTableTabs(connection);
			}

			// Remote template and accent are adopted only when there are no unsaved local metadata
			// edits. A missing template becomes "".
			if(!databaseMetadataDirty){
				String remoteTemplate = eTraxionHelperFunctions.getSetting(connection, "template");
				template = remoteTemplate == null ? "" : remoteTemplate;
				loadProjectAccentColour(connection);
			}

			ArrayList<DataTable.DataColumn> localColumns = table.getColumnData();
			// Copied now so the sort order can be put back after reloading rows.
			List<? extends RowSorter.SortKey> sortKeys = table.getRowSorter() == null
					? Collections.emptyList() : new ArrayList<>(table.getRowSorter().getSortKeys());
			ArrayList<DataTable.DataColumn> remoteColumns =
					eTraxionHelperFunctions.getColumns(connection, table.getLogicalTableId());
			HashSet<String> remoteColumnIds = new HashSet<>();
			for(DataTable.DataColumn remoteColumn : remoteColumns){
				remoteColumnIds.add(remoteColumn.getId());
			}
			ArrayList<String> deletedColumnNames = new ArrayList<>();
			// Deletions are looked for only when the remote has fewer columns. Swapping one column
			// for another keeps the count equal, so it is not prompted here but still counts as a
			// structure change below.
			if(remoteColumns.size() < localColumns.size()){
				for(DataTable.DataColumn localColumn : localColumns){
					if(!remoteColumnIds.contains(localColumn.getId())){
						deletedColumnNames.add(localColumn.getName());
					}
				}
			}
			if(!deletedColumnNames.isEmpty()){
				String joinedNames = String.join(", ", deletedColumnNames);
				Object[] choices = {"Delete Column" + (deletedColumnNames.size() == 1 ? "" : "s"),
						"Keep My Columns"};
				int choice = JOptionPane.showOptionDialog(this,
						"Another user deleted " + (deletedColumnNames.size() == 1
								? "the column \u201c" : "these columns: \u201c") + joinedNames
								+ "\u201d.\n\nAccepting this change will remove the column"
								+ (deletedColumnNames.size() == 1 ? "" : "s")
								+ " and the data stored in " + (deletedColumnNames.size() == 1
								? "it." : "them."),
						"Shared column deletion", JOptionPane.DEFAULT_OPTION,
						JOptionPane.WARNING_MESSAGE, null, choices, choices[1]);
				// Any answer but the first, including closing the dialog (-1), keeps the local
				// columns and ends this refresh. observedExternalState is left unchanged, so the
				// next change event asks again.
				if(choice != 0){
					return;
				}
			}
			// Compared position by position, so reordering columns, renaming them, changing their
			// type or changing their data all count as a structure change.
			boolean structureChanged = remoteColumns.size() != localColumns.size();
			if(!structureChanged){
				for(int index = 0; index < remoteColumns.size(); index++){
					DataTable.DataColumn remote = remoteColumns.get(index);
					DataTable.DataColumn local = localColumns.get(index);
					if(!Objects.equals(remote.getId(), local.getId())
							|| !Objects.equals(remote.getName(), local.getName())
							|| remote.getType() != local.getType()
							|| !Objects.equals(remote.getData(), local.getData())){
						structureChanged = true;
						break;
					}
				}
			}
			// Unsaved local changes would be overwritten by the remote columns, so the refresh is
			// marked pending and an autosave requested instead.
			if(structureChanged && hasDatabaseChanges()){
				externalRefreshPending = true;
				requestImmediateAutosave();
				return;
			}
			if(structureChanged){
				table.applyRemoteColumns(remoteColumns);
			}
			// When rows cannot be merged, the file is reloaded outright if there are no local
			// edits. Otherwise the user chooses.
			boolean merged = eTraxionHelperFunctions.mergeExternalRows(connection, table, this);
			if(!merged){
				boolean hasLocalChanges = table.getUpdatedRowCount() > 0;
				for(DataTable.DataColumn column : table.getFullColumnData()){
					hasLocalChanges |= column.isChanged() || column.isRemoved() || column.isNewlyCreated();
				}
				if(!hasLocalChanges){
					openFile(currentFile);
					return;
				}
				Object[] choices = {"Reload Database", "Keep My Changes"};
				int choice = JOptionPane.showOptionDialog(this,
						"Another user changed the table structure. Cell-by-cell merging is not safe.",
						"Shared database changed", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
						null, choices, choices[1]);
				// Reloading discards local edits. Keeping them continues with the current rows.
				if(choice == 0){
					openFile(currentFile);
					return;
				}
			}
			eTraxionHelperFunctions.configureLinkColumns(connection, table, table.getColumnData());
			loadRecordMarkings(connection);
			applyCurrentTableQuery();
			if(table.getRowSorter() != null && !sortKeys.isEmpty()){
				table.getRowSorter().setSortKeys(sortKeys);
			}
			restoreSelectedCell(selectedRowId, selectedColumnId);
			observedExternalState = currentTableStateSignature(connection);
			table.repaint();
		}catch(SQLException ex){
			System.err.println("Could not refresh shared database yet: " + ex.getMessage());
		}finally{
			// Runs on every early return as well, so the flag is always cleared and the current
			// file state acknowledged.
			externalRefreshRunning = false;
			if(fileWatcher != null){
				fileWatcher.acknowledgeCurrentState();
			}
		}
	}

	/**
	 * A single 200 ms repeating timer, created once and reused. It fires the pending refresh only
	 * when focus has left the table and at least 2000 ms have passed since the last local save.
	 */
	private void deferExternalRefreshUntilEditingCompletes(){
		externalRefreshPending = true;
		if(deferredExternalRefreshTimer == null){
			deferredExternalRefreshTimer = new Timer(200, event -> {
				if(externalRefreshRunning || table == null || tableHasUserFocus()
						|| System.currentTimeMillis() - lastLocalSave < 2000L){
					return;
				}
				deferredExternalRefreshTimer.stop();
				if(externalRefreshPending){
					externalRefreshPending = false;
					refreshExternalChanges();
				}
			});
			deferredExternalRefreshTimer.setRepeats(true);
		}
		if(!deferredExternalRefreshTimer.isRunning()){
			deferredExternalRefreshTimer.start();
		}
	}

	/**
	 * A header column drag counts as focus, as does any editor or child component inside the
	 * table.
	 */
	private boolean tableHasUserFocus(){
		if(isTableColumnDragActive()){
			return true;
		}
		if(table == null){
			return false;
		}
		Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		return table.isEditing()
				|| focusOwner == table
				|| focusOwner == table.getTableHeader()
				|| (focusOwner != null && SwingUtilities.isDescendingFrom(focusOwner, table));
	}

	private boolean isTableColumnDragActive(){
		return table != null && table.getTableHeader() != null
				&& table.getTableHeader().getDraggedColumn() != null;
	}

	/**
	 * Order-sensitive: tabs must match by position in id, name and displayOrder.
	 */
	private boolean logicalTablesMatch(List<eTraxionHelperFunctions.LogicalTable> databaseTables){
		if(databaseTables.size() != logicalTables.size()){
			return false;
		}
		for(int index = 0; index < databaseTables.size(); index++){
			eTraxionHelperFunctions.LogicalTable remote = databaseTables.get(index);
			eTraxionHelperFunctions.LogicalTable local = logicalTables.get(index);
			if(!Objects.equals(remote.id, local.id)
					|| !Objects.equals(remote.name, local.name)
					|| remote.displayOrder != local.displayOrder){
				return false;
			}
		}
		return true;
	}

}
