/*
 * Declares persistence for CustomerInventoryCount: fetching bag tag dates from a start date,
 * reading counts for a list of those dates, and saving a list of counts for one customer and one
 * bag tag date.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerInventoryCount;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;

public interface IPDCustomerInventoryCount extends IPersistenceDelegate<CustomerInventoryCount> {
	
	public ArrayList<Date> getLast6BagTagsDatesForCustomer(long customerId, Date from) throws ServerArchipelException;
	
	/**
	 * bagTagDates is a raw ArrayList, while getLast6BagTagsDatesForCustomer returns an
	 * ArrayList<Date> that can be passed in here.
	 */
	public ArrayList getCustomerInventoryCountForDates(ArrayList bagTagDates, long customerId, Date dateFrom, SelectionCriteria sc) throws ServerArchipelException;
	
	public void saveCustomerInventoryCount(long customerId,Date bagTagDate, ArrayList<CustomerInventoryCount> customerInventoryCountList) throws ServerArchipelException;

}
