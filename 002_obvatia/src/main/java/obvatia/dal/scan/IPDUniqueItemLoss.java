/*
 * Declares the persistence-delegate contract for UniqueItemLoss. It covers returned-date updates,
 * fetching lines to invoice and setting them invoiced, and a lost-and-found DTO query by date.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.UniqueItemLoss;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.rest.LostAndFoundDTO;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public interface IPDUniqueItemLoss extends IPersistenceDelegate<UniqueItemLoss> {

	public void updateReturnedDateForInscan(long uniqueItemID, Date returnedDate) throws ServerArchipelException;

	/**
	 * hasZeroCharge is an int, not a boolean. The result is a raw HashMap whose key and value
	 * types the signature leaves open.
	 */
	public HashMap getUniqueItemLossToInvoice(long businessUnitID, Date fromDate, Date toDate, int hasZeroCharge) throws ServerArchipelException;

	public void setLinesInvoiced(ArrayList lines, long invoiceID, boolean active) throws ServerArchipelException;

	public List<LostAndFoundDTO> getLostAndFoundInfo(Date date) throws ServerArchipelException;

	public void updateUniqueItemLossReturnedDate(long locationID) throws ServerArchipelException;
}
