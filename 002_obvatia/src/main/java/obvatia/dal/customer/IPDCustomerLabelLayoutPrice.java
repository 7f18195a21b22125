/*
 * Declares persistence for CustomerLabelLayoutPrice as an IPDPOChild, with a price lookup at a
 * given date, loading by id and layout type, and a removal per customer.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerLabelLayoutPrice;
import obvatia.bl.garment.IPOPrice;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

public interface IPDCustomerLabelLayoutPrice extends IPDPOChild<CustomerLabelLayoutPrice> {

	/**
	 * Returns the IPOPrice interface type rather than a CustomerLabelLayoutPrice.
	 */
	public IPOPrice getActualPrice(long customerId, Date atDate, int labelLayoutPriceId) throws ServerArchipelException;

	public ArrayList loadAll(long id, int labelLayoutTypeId) throws ServerArchipelException;

	public void removeCustomerLabelLayoutPriceForFuture(long idCustomer) throws ServerArchipelException;

}
