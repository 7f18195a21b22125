/*
 * Plain data holder tying a customer and a contract to a quantity management group ID, with a
 * start and end date. Every getter returns the field its setter last stored, with no checks,
 * copying or derived values. The dbFlag field starts as a space, so a new object reads as
 * unchanged until a caller sets another flag.
 */
package obvatia.bl.contract;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;

import java.sql.Date;

/**
 * Link of a contract customer to a contract quantity management group.
 */
public class ContractCustomerQM extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' or 'X' loaded and unchanged.
	 */
	private char dbFlag = ' ';

	/**
	 * The group is referenced by a plain ID, not by an object as the contract and customer are, so
	 * a value that was never set reads as 0.
	 */
	private long contractQMID;
	private Contract contract;
	private Customer customer;
	/**
	 * Both dates are java.sql.Date and start null, and nothing here checks that the start comes
	 * before the end.
	 */
	private Date startDateCustomerContract;
	private Date endDateCustomerContract;

	public ContractCustomerQM() {
		super();
	}

	/**
	 * Passes the given ID to the superclass; every other field keeps its default: null references,
	 * 0 for the group ID and a space for the flag.
	 */
	public ContractCustomerQM(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public long getContractQMID() {
		return contractQMID;
	}

	public void setContractQMID(long contractQMID) {
		this.contractQMID = contractQMID;
	}

	public Contract getContract() {
		return contract;
	}

	public void setContract(Contract contract) {
		this.contract = contract;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Date getStartDateCustomerContract() {
		return startDateCustomerContract;
	}

	public void setStartDateCustomerContract(Date startDateCustomerContract) {
		this.startDateCustomerContract = startDateCustomerContract;
	}

	public Date getEndDateCustomerContract() {
		return endDateCustomerContract;
	}

	public void setEndDateCustomerContract(Date endDateCustomerContract) {
		this.endDateCustomerContract = endDateCustomerContract;
	}
}
