package obvatia.dal.customer;

import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.customer.PlpcFixedWearers;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

/**
 * Child persistence delegate for the fixed wearer counts of a product list per customer.
 */
public interface IPDPlpcFixedWearers extends IPDPOChild<PlpcFixedWearers> {

	/**
	 * returns the fixed amount of wearers not linked to a cost center for all
	 * plpc's at this invoice date
	 * 
	 * @param customerId
	 * @param allDates
	 * @param invoiceDate
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList<CostCenterReport> getFixedWearerstoInvoicePerCostCenter(long customerId, ArrayList<Date> allDates,
			Date invoiceDate) throws ServerArchipelException;


}
