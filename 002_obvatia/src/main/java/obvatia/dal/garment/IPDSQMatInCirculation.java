package obvatia.dal.garment;

import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.garment.SQMatInCirculation;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

/**
 * Persistence contract for SQMatInCirculation; the methods report database failures as ServerArchipelException.
 */
public interface IPDSQMatInCirculation extends IPersistenceDelegate<SQMatInCirculation> {

	/**
	 * Week bounds come both as dates and as lastYearSQMats/lastWeekSQMats; callers must keep them
	 * consistent.
	 */
	public ArrayList getLinesToInvoiceForCustomer(long customerID, long invoiceBusinessUnitID, Date fromDateStartWeek, Date toDateEndWeek, int lastYearSQMats, int lastWeekSQMats, ArrayList sqSubTypesRegularOrCombined) throws ServerArchipelException;

	/**
	 * Adds the customer's activities to the overload above; keep both overloads in step.
	 */
	public ArrayList getLinesToInvoiceForCustomer(long customerID, long invoiceBusinessUnitID, Date fromDateStartWeek, Date toDateEndWeek, int lastYearSQMats, int lastWeekSQMats, ArrayList sqSubTypesRegularOrCombined, ArrayList<CustomerActivities> custActivities) throws ServerArchipelException;

	/**
	 * The SQ mat record of the week (currentRecord true) or the record it is compared with (false,
	 * the previous week's, or the reference record with useReferenceSQMats). A sizeDefinitionID
	 * and an invoiceBusinessUnitID of -1 match any. Null when there is none.
	 */
	public SQMatInCirculation getCurrentOrPreviousRecord(SQProcessHelper sqHelperSQMats, int year, int week, long dipID, long productID, long sizeDefinitionID, long finishingMethodID, boolean currentRecord, long invoiceBusinessUnitID, ArrayList sizesInvoicedPerCPFM, boolean firstWeekMonthlyInvoice, boolean useReferenceSQMats, Date startDate, Date endDate) throws ServerArchipelException;
}
