package obvatia.dal.scan;

import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.scan.NonGarmentMBYO;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

/**
 * Persistence delegate for the merchandise buy-out (MBYO) of non-garment products.
 */
public interface IPDNonGarmentMBYO extends IPersistenceDelegate<NonGarmentMBYO> {

	/**
	 * MBYO lines of the customer not invoiced yet up to the date.
	 */
	public ArrayList<NonGarmentMBYO> getLinesToInvoice(long customerID, Date date) throws ServerArchipelException;

	/**
	 * Stores the invoice line of each invoiced MBYO line.
	 */
	public void updateMBYOInvoiceLine(ArrayList<NonGarmentMBYO> lines) throws ServerArchipelException;

	/**
	 * Creates the MBYO lines of the product list line that becomes inactive on the date.
	 */
	public void createMBYOForPLPC(ProductListPerCustomer plpc, Date dateInactive) throws ServerArchipelException;

	/**
	 * Deletes the MBYO lines of the product list line from the date on.
	 */
	public void deleteAllMBYOforPLPC(long plpcID, Date fromDate) throws ServerArchipelException;
}
