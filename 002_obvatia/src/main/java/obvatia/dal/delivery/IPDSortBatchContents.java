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

	/**
	 * Contents of the sort batch for this export, for the given date.
	 */
	public ArrayList getSortBatcheContentsForExportToLuumaki(long sortBatchID, Date date) throws ServerArchipelException;

	/**
	 * The sort batch contents of the unique item for an outscan of the given scan type.
	 */
	public SortBatchContents getSortBatchContentsForOutscan(long uniqueItemID, int scanType) throws ServerArchipelException;
}
