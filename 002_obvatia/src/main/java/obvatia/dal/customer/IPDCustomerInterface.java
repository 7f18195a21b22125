/*
 * Declares persistence for CustomerInterface objects. Beyond the statement-based createOrStore, it
 * adds loading, a store on a unique index, an update by customer and debtor numbers, an export and
 * a plant update.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerInterface;
import obvatia.bl.plant.Plant;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;

public interface IPDCustomerInterface extends IPersistenceDelegate<CustomerInterface> {

	/**
	 * Returns nothing; it works on the PersistentObject passed in and declares plain Exception.
	 */
	public void loadInfoOnRecNum(PersistentObject po) throws Exception;

	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception;

	public void storeOnUniqueIndex(PersistentObject newObj) throws Exception;

	/**
	 * Takes two long numbers rather than IDs of persistent objects, and returns an int.
	 */
	public int updateBillCust(long custNr, long debtorNr) throws Exception;

	/**
	 * Takes the Plant, Customer and CustomerInterface objects together with a free String status.
	 */
	public void exportCustomerInterface(Plant plant, Customer cust, CustomerInterface custInterface, String status) throws ServerArchipelException;

	/**
	 * Identifies the plant by a String code, whereas exportCustomerInterface takes a Plant object.
	 */
	public void updatePlantForCustomer(String plantCode, long custNo) throws ServerArchipelException;
}
