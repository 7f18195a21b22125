/*
 * Declares the persistence-delegate contract for UniqueItemMBYO. It groups invoice lines by
 * WearerInventory and offers delete, move and update operations over date ranges for each wearer
 * inventory.
 */
package obvatia.dal.scan;

import obvatia.bl.garment.WearerInventory;
import obvatia.bl.scan.UniqueItemMBYO;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Map;

public interface IPDUniqueItemMBYO extends IPersistenceDelegate<UniqueItemMBYO> {

	@SuppressWarnings("rawtypes")
	public Map<WearerInventory, ArrayList<UniqueItemMBYO>> getLinesToInvoice(long businessUnitID, Date date) throws ServerArchipelException;

	public void updateMBYOInvoiceLine(ArrayList<UniqueItemMBYO> lines) throws ServerArchipelException;

	/**
	 * Deletes the lines from fromDate on; updateAllMBYOforWinv instead moves them to a new start date.
	 */
	public void deleteAllMBYOforWinv(long wearerInventoryID, Date fromDate) throws ServerArchipelException;

	public void updateAllMBYOforWinv(long wearerInventoryID, Date newFromDate, Date fromDate, boolean charged) throws ServerArchipelException;

	/**
	 * activate and forceUpdate are separate flags applied over the fromDate to toDate range of one
	 * wearer inventory.
	 */
	public void updateMBYO(long wearerInventoryID, Date fromDate, Date toDate, boolean activate, boolean forceUpdate) throws ServerArchipelException;

	public void deleteAllMBYOforReplacementWorkOrder(long businessUnitID) throws ServerArchipelException;
}
