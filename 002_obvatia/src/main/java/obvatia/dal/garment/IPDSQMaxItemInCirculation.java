/*
 * Declares two overloads that fetch the max-item status quo lines to invoice for a customer and
 * invoice business unit over a date range. Only one of them takes customer activities. No default
 * bridges the two, so implementations provide both.
 */
package obvatia.dal.garment;

import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.garment.SQMaxItemInCirculation;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

/**
 * Persistence contract for SQMaxItemInCirculation; the methods report database failures as ServerArchipelException.
 */
public interface IPDSQMaxItemInCirculation extends IPersistenceDelegate<SQMaxItemInCirculation> {

	/**
	 * Bounded by the first and last day of the billing period, with no activity list.
	 */
	public ArrayList getLinesToInvoiceForCustomer(long customerID, long invoiceBusinessUnitID, Date firstDayOfBillingPeriod, Date lastDayOffBillingPeriod) throws ServerArchipelException;

	/**
	 * Adds a list of customer activities to the selection, on top of the customer, unit and
	 * week-based date range.
	 */
	public ArrayList getLinesToInvoiceForCustomer(long customerID, long invoiceBusinessUnitID, Date fromDateStartWeek, Date toDateEndWeekMaxItem, ArrayList<CustomerActivities> custActivities) throws ServerArchipelException;
}
