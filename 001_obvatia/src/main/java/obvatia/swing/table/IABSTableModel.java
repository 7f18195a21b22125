package obvatia.swing.table;

import java.util.Collection;

import javax.swing.table.TableModel;

/**
 * Table model over a list of objects, one object per row.
 */
public interface IABSTableModel extends TableModel {

    /** Replaces the rows; null empties the table. */
    void setCollection(Collection collection);

    /** The object of the row. */
    Object getObjectAt(int row);

    /** Name of the object property shown in the column, null when the column has none. */
    String getColumnProperty(int col);

    /** Replaces the object of the row. */
    void updateObject(int row, Object obj);
}
