/*
 * Declares the persistence-delegate contract for RepairHistory. It adds queries by unique item,
 * customer and date, invoicing queries over a business unit and customer, and a step that sets
 * lines against an InvoiceHeader. Most queries return a raw ArrayList, so the element type is
 * fixed only by the implementation and callers cast each element.
 */
package obvatia.dal.scan;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.bl.scan.RepairHistory;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;

public interface IPDRepairHistory extends IPersistenceDelegate<RepairHistory> {

	public ArrayList getRepairsForUniqueItem(long uniqueItemID, long customerID, Date date) throws ServerArchipelException;

	/**
	 * Three getLinesToInvoice overloads exist: one takes a fromDate to toDate range, one a single
	 * endDate, and one the range plus a raw list of flags. All three take the same BusinessUnit
	 * and Customer arguments.
	 */
	public ArrayList getLinesToInvoice(BusinessUnit businessUnit, Customer customer, Date fromDate, Date toDate) throws ServerArchipelException;

	public ArrayList getLinesToInvoice(BusinessUnit businessUnit, Customer customer, Date endDate) throws ServerArchipelException;

	public ArrayList getLinesToInvoice(BusinessUnit businessUnit, Customer customer, Date fromDate, Date toDate, ArrayList flags) throws ServerArchipelException;

	/**
	 * Takes the lines as a raw ArrayList, the same type the getLinesToInvoice overloads return.
	 */
	public void setLinesToInvoiced(ArrayList lines, InvoiceHeader invoice) throws ServerArchipelException;

	public ArrayList getLinesStralforsExport_Repairs(long businessUnitID, long customerID, Language language) throws ServerArchipelException;

	public ArrayList getAllRepairHistoriesForTsServiceRegistration(long uniqueItemID, long businessUnitID, Date currentDate, long customerID) throws ServerArchipelException;

	public ArrayList getAllVarServHistoryForUniqueItem(long uniqueItemID) throws ServerArchipelException;

	/**
	 * Returns a long rather than a boolean. The received date comes in as a long, not as the
	 * java.sql.Date used by the other queries here.
	 */
	public long existsRepairHistoryForUniqueItemAndDate(long uniqueItemID, long receivedDate) throws ServerArchipelException;

	public RepairHistory getRepairHistoryForOutOfCirculation(OutOfCirculationHistory oFC3CyHistory, long oFCRepairTypeID, boolean isReceivedDate, boolean activeTreatment) throws ServerArchipelException;

	@SuppressWarnings("rawtypes")
	public ArrayList dynamicGetCollection(SelectionCriteria selectionCriteria) throws ServerArchipelException;

}
