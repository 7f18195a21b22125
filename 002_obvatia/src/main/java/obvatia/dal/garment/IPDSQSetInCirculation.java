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

	public ArrayList getLinesToInvoiceForCustomer(long customerID, long id, Date fromDateStartWeek, Date toDateEndWeek) throws ServerArchipelException;

	public ArrayList getLinesToInvoiceForCustomer(long customerID, long id, Date fromDateStartWeek, Date toDateEndWeek, ArrayList<CustomerActivities> custActivities) throws ServerArchipelException;
}
