package obvatia.swing.table;

import javax.swing.JTable;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

/**
 * Table of the program's windows; sorting by column header and cell editing can be switched off.
 */
public class JABSTable extends JTable {

    private static final long serialVersionUID = 1L;

    private boolean editingAllowed = true;

    public JABSTable(IABSTableModel model, TableColumnModel columnModel) {
        super(model, columnModel);
        setSortingAllowed(true);
    }

    public void setSortingAllowed(boolean sortingAllowed) {
        // A new sorter is made each time, so switching sorting back on starts unsorted.
        setRowSorter(sortingAllowed ? new TableRowSorter(getModel()) : null);
    }

    public boolean isSortingAllowed() {
        return getRowSorter() != null;
    }

    public void setEditingAllowed(boolean editingAllowed) {
        this.editingAllowed = editingAllowed;
        // An edit in progress is cancelled and its value dropped, so no cell stays open for
        // editing.
        if (!editingAllowed && isEditing()) {
            getCellEditor().cancelCellEditing();
        }
    }

    public boolean isEditingAllowed() {
        return editingAllowed;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        // Both this flag and the model must allow editing.
        return editingAllowed && super.isCellEditable(row, column);
    }

    /**
     * The object of the view row (view order may differ from model order when sorted).
     */
    public Object getObjectAtViewRow(int viewRow) {
        // Without a sorter the indexes are the same; when sorted, view row 0 may be model row 5.
        return ((IABSTableModel) getModel()).getObjectAt(convertRowIndexToModel(viewRow));
    }
}
