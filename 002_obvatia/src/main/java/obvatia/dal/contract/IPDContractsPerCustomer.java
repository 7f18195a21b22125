package obvatia.dal.contract;

import obvatia.bl.contract.Competitor;
import obvatia.bl.contract.ContractsPerCustomer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GainLostReason;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.ArrayList;

/**
 * Contracts of a customer (customer level contracts, without contract module).
 */
public interface IPDContractsPerCustomer extends IPDPOChild<ContractsPerCustomer> {

	/**
	 * With full info set, the referenced objects (sales person, account manager, contact
	 * person, reasons and competitors) are loaded too.
	 */
	public ArrayList<ContractsPerCustomer> loadAll(long customerID, boolean fullInfo) throws ServerArchipelException;

	/**
	 * Contract of the customer active on the date, null when there is none.
	 */
	public ContractsPerCustomer getActiveContract(long customerID, Date date) throws ServerArchipelException;

	/**
	 * Most recently started contract of the customer that is active today, null when none.
	 */
	public ContractsPerCustomer getYoungestAndActiveContract(long customerID) throws ServerArchipelException;

	/**
	 * Most recently started contract of the customer that is active on the date, null when none.
	 */
	public ContractsPerCustomer getYoungestAndActiveContract(long customerID, Date date) throws ServerArchipelException;

	/**
	 * True when the customer has a contract with anniversary price adjustment whose next
	 * anniversary date falls on or before the date.
	 */
	public boolean hasAniversaryPrice(long customerID, Date date) throws ServerArchipelException;

	/**
	 * Ends every contract of the customer still active at the inactive date, with the lost
	 * reason and competitor.
	 */
	public void setContractsPerCustomerInactive(ProxyCallbackProgressListener proxyPL, Customer customer, Date inactiveDate,
			GainLostReason lostReason, Competitor competitor) throws ServerArchipelException;

	/**
	 * Points the contracts of the replaced contact person to the new one.
	 */
	public void updateContractsPerCustForReplacedPerson(long oldContactPersonID, long newContactPersonID) throws ServerArchipelException;
}
