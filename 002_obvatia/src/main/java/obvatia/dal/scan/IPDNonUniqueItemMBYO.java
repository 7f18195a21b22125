/*
 * Declares persistence operations for NonUniqueItemMBYO on top of
 * IPersistenceDelegate<NonUniqueItemMBYO>. These cover invoice-line selection and update, deletes
 * and updates per wearer inventory bounded by dates, and a boolean check by plant.
 */
package obvatia.dal.scan;

import obvatia.bl.garment.WearerInventory;
import obvatia.bl.scan.NonUniqueItemMBYO;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;

public interface IPDNonUniqueItemMBYO extends IPersistenceDelegate<NonUniqueItemMBYO> {

	/**
	 * Groups results in a HashMap keyed by WearerInventory, so lookups by key depend on that
	 * class's equals and hashCode.
	 */
	HashMap<WearerInventory, ArrayList<NonUniqueItemMBYO>> getLinesToInvoice(long plantId, Date malfunctionFeeDate) throws ServerArchipelException;
	void updateMBYOInvoiceLine(ArrayList<NonUniqueItemMBYO> mappings) throws ServerArchipelException;
	void deleteAllMBYOforWinv(long wearerInventoryId, Date fromDate) throws ServerArchipelException;
	void updateAllMBYOforWinv(long plantId, Date updDate, Date fromDate, boolean forUpdated) throws ServerArchipelException;
    /**
     * activate and force are independent flags alongside the fromDate and toDate span.
     */
    void updateMBYO(long wearerInventoryId, Date fromDate, Date toDate, boolean activate, boolean force) throws ServerArchipelException;
    void deleteAllMBYOforReplacementWorkOrder(long workOrderId) throws ServerArchipelException;
    public boolean hasMBYONotCharged(long plantId) throws ServerArchipelException;
}
