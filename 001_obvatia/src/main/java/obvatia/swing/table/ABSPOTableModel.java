package obvatia.swing.table;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.table.AbstractTableModel;

/**
 * Base of the table models over a list of objects (usually persistent objects), one per row.
 * Subclasses give the columns and the cell values.
 */
public abstract class ABSPOTableModel extends AbstractTableModel implements IABSTableModel {

    private static final long serialVersionUID = 1L;

    protected ArrayList rows = new ArrayList();

    public void setCollection(Collection collection) {
        // The collection is copied, so later changes to the caller's collection do not reach the
        // rows.
        rows = (collection == null) ? new ArrayList() : new ArrayList(collection);
        fireTableDataChanged();
    }

    /**
     * Returns the live list; changes made through it fire no table events.
     */
    public ArrayList getCollection() {
        return rows;
    }

    public Object getObjectAt(int row) {
        return rows.get(row);
    }

    public int getRowCount() {
        return rows.size();
    }

    public void addObject(Object obj) {
        rows.add(obj);
        // New objects always go to the end, so the event names the last index.
        fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
    }

    public void removeObjectAt(int row) {
        // An index out of range throws before any event is fired.
        rows.remove(row);
        fireTableRowsDeleted(row, row);
    }
}
