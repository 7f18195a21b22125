package obvatia.util;

import java.util.ArrayList;

/**
 * Turns a business object into table row data for a client table, so the server sends only the
 * cell values the table shows.
 */
public interface ITableRowHelper {

    /**
     * The row data for the object: the cell values of its row, in column order.
     */
    ArrayList mapObjectToRow(Object object);
}
