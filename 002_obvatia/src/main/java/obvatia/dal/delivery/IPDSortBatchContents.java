package obvatia.dal.delivery;

import obvatia.bl.delivery.SortBatchContents;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

/**
 * All access to the database regarding the contents (garments) of the sort batches.
 */
public interface IPDSortBatchContents extends IPersistenceDelegate<SortBatchContents> {

	public ArrayList getSortBatcheContentsForExportToLuumaki(long sortBatchID, Date date) throws ServerArchipelException;
}
