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

	public ArrayList getLinesToInvoiceForCustomer(long customerID, long id, Date fromDateStartWeek, Date toDateEndWeek, int lastYearSQMats, int lastWeekSQMats, ArrayList sqSubTypesRegularOrCombined) throws ServerArchipelException;

	public ArrayList getLinesToInvoiceForCustomer(long customerID, long id, Date fromDateStartWeek, Date toDateEndWeek, int lastYearSQMats, int lastWeekSQMats, ArrayList sqSubTypesRegularOrCombined, ArrayList<CustomerActivities> custActivities) throws ServerArchipelException;
}
