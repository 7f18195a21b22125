/*
 * Declares persistence for CustomerStmtHandlingPrice rows as children through IPDPOChild. It adds
 * a createOrStore with a parent ID, a price lookup on a date, and a bulk delete.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerStmtHandlingPrice;
import obvatia.bl.garment.IPOPrice;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface IPDCustomerStmtHandlingPrice extends IPDPOChild<CustomerStmtHandlingPrice> {

	/**
	 * Declares only SQLException and needs the parent ID passed explicitly.
	 */
	public long createOrStore(java.sql.PreparedStatement stmt,long parentID,PersistentObject po,long sysUserID,boolean createOperation) throws SQLException;

	/**
	 * Returns IPOPrice for one parent ID on one date.
	 */
	public IPOPrice getActualPrice(long parentID, Date date) throws ServerArchipelException;

	/**
	 * Takes a customer ID, while the two methods above take a parent ID.
	 */
	public void deleteAllPrices(long customerID) throws ServerArchipelException;
}
