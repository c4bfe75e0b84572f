package solnotra.etraxion.reporting;

import java.util.List;

import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.event.RowSorterEvent;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * Keeps data-entry's trailing blank row available after ordinary sort and filter operations.
 */
final class PinnedTrailingRowSorter extends TableRowSorter<TableModel> {

    private final DataTable table;
    /**
     * All sorting and filtering is done by this inner sorter. This class only appends the trailing
     * blank row as one extra view row.
     */
    private final TableRowSorter<TableModel> delegate;
    private RowFilter<? super TableModel, ? super Integer> applicationFilter;
    private int[] lastViewToModel = new int[0];
    /**
     * Model index of the pinned blank row, or -1. It is worked out only when this sorter is told
     * that rows were added or removed: the table asks for conversions after the model has changed
     * but before the sorter hears of it, and those answers must still describe the old rows.
     */
    private int pinnedRow = -1;

    PinnedTrailingRowSorter(DataTable table) {
        super(table.getModel());
        this.table = table;
        this.delegate = new TableRowSorter<>(table.getModel());
        findPinnedRow();
        // Delegate events are re-fired from this sorter so the table receives them. Every
        // non-sort-order event is reported as a view change, carrying the previous mapping.
        delegate.addRowSorterListener(event -> {
            if (event.getType() == RowSorterEvent.Type.SORT_ORDER_CHANGED) {
                fireSortOrderChanged();
            } else {
                fireViewChanged();
            }
        });
        // The wrapper filter is installed from the start, so the pinned row is never shown twice.
        setRowFilter(null);
        // This initial snapshot gives the first fireViewChanged an old mapping to report.
        this.lastViewToModel = currentViewToModel();
    }

    @Override
    public void toggleSortOrder(int column) {
        delegate.toggleSortOrder(column);
    }

    @Override
    public void setSortKeys(List<? extends RowSorter.SortKey> keys) {
        delegate.setSortKeys(keys);
    }

    @Override
    public List<? extends RowSorter.SortKey> getSortKeys() {
        return delegate.getSortKeys();
    }

    @Override
    public void sort() {
        delegate.sort();
    }

    @Override
    public void setRowFilter(RowFilter<? super TableModel, ? super Integer> filter) {
        this.applicationFilter = filter;
        delegate.setRowFilter(new RowFilter<TableModel, Integer>() {
            @Override
            public boolean include(Entry<? extends TableModel, ? extends Integer> entry) {
                int modelRow = entry.getIdentifier();
                // This wrapper keeps the pinned row out of the delegate, so it is never sorted or
                // filtered into the middle of the view.
                if (modelRow == pinnedRow) return false;
                return applicationFilter == null || applicationFilter.include(entry);
            }
        });
    }

    @Override
    public RowFilter<? super TableModel, ? super Integer> getRowFilter() {
        // Returns the caller's filter, not the wrapper.
        return applicationFilter;
    }

    @Override
    public int convertRowIndexToModel(int index) {
        int sortedRows = delegate.getViewRowCount();
        // The index just past the delegate's rows is the pinned blank row. With 10 model rows, the
        // last one blank and 3 filtered out, the delegate shows 6 rows and view index 6 maps to
        // model row 9.
        if (hasTrailingBlankRow() && index == sortedRows) {
            return pinnedRow;
        }
        return delegate.convertRowIndexToModel(index);
    }

    @Override
    public int convertRowIndexToView(int index) {
        if (hasTrailingBlankRow() && index == pinnedRow) return delegate.getViewRowCount();
        return delegate.convertRowIndexToView(index);
    }

    @Override
    public int getViewRowCount() {
        return delegate.getViewRowCount() + (hasTrailingBlankRow() ? 1 : 0);
    }

    @Override
    public int getModelRowCount() {
        return delegate.getModelRowCount();
    }

    @Override
    public void modelStructureChanged() {
        findPinnedRow();
        delegate.modelStructureChanged();
    }

    @Override
    public void allRowsChanged() {
        findPinnedRow();
        delegate.allRowsChanged();
    }

    @Override
    public void rowsInserted(int firstRow, int endRow) {
        findPinnedRow();
        delegate.rowsInserted(firstRow, endRow);
        // A blank row that was pinned last before rows were added after it is an ordinary row now,
        // so the delegate has to filter it again.
        if (firstRow > 0) {
            filterAgain(firstRow - 1);
        }
    }

    @Override
    public void rowsDeleted(int firstRow, int endRow) {
        findPinnedRow();
        delegate.rowsDeleted(firstRow, endRow);
        // A blank row that is last now is pinned, so the delegate has to filter it out.
        if (pinnedRow >= 0) {
            filterAgain(pinnedRow);
        }
    }

    @Override
    public void rowsUpdated(int firstRow, int endRow) {
        delegate.rowsUpdated(firstRow, endRow);
    }

    @Override
    public void rowsUpdated(int firstRow, int endRow, int column) {
        delegate.rowsUpdated(firstRow, endRow, column);
    }

    /**
     * Snapshot of view-to-model indices, passed to fireRowSorterChanged as the previous mapping.
     */
    private int[] currentViewToModel() {
        int ordinaryRows = delegate.getViewRowCount();
        int[] rows = new int[ordinaryRows + (hasTrailingBlankRow() ? 1 : 0)];
        for (int row = 0; row < ordinaryRows; row++) {
            rows[row] = delegate.convertRowIndexToModel(row);
        }
        if (hasTrailingBlankRow()) {
            rows[rows.length - 1] = pinnedRow;
        }
        return rows;
    }

    private void fireViewChanged() {
        // The old mapping must be captured before it is recomputed.
        int[] oldRows = lastViewToModel;
        lastViewToModel = currentViewToModel();
        fireRowSorterChanged(oldRows);
    }

    private boolean hasTrailingBlankRow() {
        return pinnedRow >= 0;
    }

    /**
     * The delegate ignores rowsUpdated unless it sorts on updates, so that is switched on for this
     * one row.
     */
    private void filterAgain(int modelRow) {
        delegate.setSortsOnUpdates(true);
        delegate.rowsUpdated(modelRow, modelRow);
        delegate.setSortsOnUpdates(false);
    }

    private void findPinnedRow() {
        int last = table.getModel().getRowCount() - 1;
        pinnedRow = isTrailingBlankRow(last) ? last : -1;
    }

    /**
     * A row counts only if it is the last model row, is blank, and has no existing row id. An
     * empty model gives row -1 and returns false.
     */
    private boolean isTrailingBlankRow(int row) {
        return row >= 0 && row == table.getModel().getRowCount() - 1
                && table.rowIsBlank(row) && table.getExistingRowId(row) == null;
    }
}
