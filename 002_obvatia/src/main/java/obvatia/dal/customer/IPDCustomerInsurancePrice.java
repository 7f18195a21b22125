/*
 * Declares persistence for CustomerInsurancePrice rows as children through IPDPOChild. It adds a
 * createOrStore that takes the parent ID, and a price lookup for a parent on a date.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerInsurancePrice;
import obvatia.bl.garment.IPOPrice;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface IPDCustomerInsurancePrice extends IPDPOChild<CustomerInsurancePrice> {

	/**
	 * Declares only SQLException, not the broader Exception used by the non-child createOrStore
	 * variants.
	 */
	public long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID, boolean createOperation) throws SQLException;

	/**
	 * Returns the IPOPrice type, not CustomerInsurancePrice.
	 */
	public IPOPrice getActualPrice(long parentID, Date date) throws ServerArchipelException;
}
