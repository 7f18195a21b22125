package obvatia.dal.garment;

import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.garment.SQSetInCirculation;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

/**
 * Persistence contract for SQSetInCirculation; the methods report database failures as ServerArchipelException.
 */
public interface IPDSQSetInCirculation extends IPersistenceDelegate<SQSetInCirculation> {

	/**
	 * Takes only a date range, with no year/week pair and no sub-type list, unlike the item and
	 * mat variants.
	 */
	public ArrayList getLinesToInvoiceForCustomer(long customerID, long invoiceBusinessUnitID, Date fromDateStartWeek, Date toDateEndWeek) throws ServerArchipelException;

	/**
	 * Adds the customer's activities to the overload above; change both together.
	 */
	public ArrayList getLinesToInvoiceForCustomer(long customerID, long invoiceBusinessUnitID, Date fromDateStartWeek, Date toDateEndWeek, ArrayList<CustomerActivities> custActivities) throws ServerArchipelException;

	/**
	 * The SQ set record of the week for the wearer employment (currentRecord true) or the previous
	 * one (false). A sizeDefinitionID and an invoiceBusinessUnitID of -1 match any. Null when there
	 * is none.
	 */
	public SQSetInCirculation getCurrentOrPreviousRecord(SQProcessHelper sqHelperSQSets, int year, int week, long wearerEmploymentID, long dipID, long productID, long sizeDefinitionID, long finishingMethodID, int changesPerWeek, boolean currentRecord, long invoiceBusinessUnitID, ArrayList sizesInvoicedPerCPFM, Date startDate, Date endDate) throws ServerArchipelException;

	/**
	 * Whether a positive correction of the employment charges of the week may be invoiced for the
	 * wearer employment and product (a sizeDefinitionID of -1 matches any size).
	 */
	public boolean checkValidityOfCorrection(int year, int week, long wearerEmploymentID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	/**
	 * True when the status quo of the customer's sets in circulation was run on wearer level for the
	 * weeks from start year/week to end year/week.
	 */
	public boolean existInfoOnWearerLevel(long customerID, int startYear, int startWeek, int endYear, int endWeek) throws ServerArchipelException;
}
