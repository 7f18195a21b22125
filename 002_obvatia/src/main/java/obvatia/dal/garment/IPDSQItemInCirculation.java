package obvatia.dal.garment;

import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.SQItemInCirculation;
import obvatia.bl.garment.WearerEmployment;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

/**
 * Persistence contract for SQItemInCirculation; the methods report database failures as ServerArchipelException.
 */
public interface IPDSQItemInCirculation extends IPersistenceDelegate<SQItemInCirculation> {

	/**
	 * Raw ArrayList with the same parameters as getRealQtyInCirculationPerPLPC; that method
	 * returns a single int instead of a list.
	 */
	public ArrayList getAllRealQtyInCirculationPerPLPC(ProductListPerCustomer plpc, Date startDateForILA, Date endUnderUse, long dpID) throws ServerArchipelException;

	/**
	 * An int count for one customer at the invoice date; compare getMaxInventoryForCustomer, which
	 * takes the same arguments.
	 */
	public int getInCircInventoryForCustomer(long customerID, Date invoiceDate) throws ServerArchipelException;

	/**
	 * The week range is given twice, as dates and as lastYear/lastWeek; callers must pass values
	 * that agree. sqSubTypesRegularOrCombined is a raw list.
	 */
	public ArrayList getLinesToInvoiceForCustomer(long customerID, long invoiceBusinessUnitID, Date fromDateStartWeek, Date toDateEndWeek, int lastYear, int lastWeek, ArrayList sqSubTypesRegularOrCombined) throws ServerArchipelException;

	/**
	 * Same as the overload above, plus a typed list of the customer's activities; change both
	 * together.
	 */
	public ArrayList getLinesToInvoiceForCustomer(long customerID, long invoiceBusinessUnitID, Date fromDateStartWeek, Date toDateEndWeek, int lastYear, int lastWeek, ArrayList sqSubTypesRegularOrCombined, ArrayList<CustomerActivities> custActivities) throws ServerArchipelException;

	/**
	 * Per product, size and finishing method, unlike getInCircInventoryForCustomer, which returns
	 * one total.
	 */
	public ArrayList<CustomerProdSizeFM> getLinesToInvoiceForCustomerPerPSFM(long customerID, Date invoiceDate) throws ServerArchipelException;

	/**
	 * Same arguments as getLinesToInvoiceForCustomerPerPSFM; only the maximum-quantity basis
	 * differs by name.
	 */
	public ArrayList<CustomerProdSizeFM> getLinesToInvoiceForCustomerPerPSFM_MaxQty(long customerID, Date invoiceDate) throws ServerArchipelException;

	/**
	 * Raw ArrayList; today is passed in, so the reference date is chosen by the caller.
	 */
	public ArrayList getLinesToRecordLostCustomer(long customerID, Date today) throws ServerArchipelException;

	/**
	 * Same arguments as getInCircInventoryForCustomer, but from the maximum rather than the
	 * in-circulation count.
	 */
	public int getMaxInventoryForCustomer(long customerID, Date invoiceDate) throws ServerArchipelException;

	/**
	 * Same parameters as getAllRealQtyInCirculationPerPLPC, but returns a single int instead of a
	 * list.
	 */
	public int getRealQtyInCirculationPerPLPC(ProductListPerCustomer plpc, Date startDate, Date endUnderUse, long dpID) throws ServerArchipelException;

	/**
	 * The SQ item record of the week for the wearer employment (currentRecord true) or the record
	 * it is compared with (false: the previous one, per month/year with monthlyAnnual, or the
	 * reference record with useReferenceSQItems). A sizeDefinitionID and an invoiceBusinessUnitID
	 * of -1 match any. Null when there is none.
	 */
	public SQItemInCirculation getCurrentOrPreviousRecord(SQProcessHelper sqHelperSQItems, int year, int week, WearerEmployment wemp, long wearerEmploymentID, long dpID, long productID, long sizeDefinitionID, long finishingMethodID, boolean currentRecord, long invoiceBusinessUnitID, ArrayList lstInvoiced, boolean monthlyAnnual, boolean useReferenceSQItems, Date startDate, Date endDate) throws ServerArchipelException;

	/**
	 * True when the status quo of the customer's items in circulation was run on wearer level for the
	 * weeks from start year/week to end year/week.
	 */
	public boolean existInfoOnWearerLevel(long customerID, int startYear, int startWeek, int endYear, int endWeek) throws ServerArchipelException;
}
