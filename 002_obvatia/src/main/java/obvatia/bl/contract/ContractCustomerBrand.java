package obvatia.bl.contract;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;

import java.sql.Date;

/**
 * Link of a contract customer to a contract brand, valid from the start to the end date of the
 * customer in the contract.
 */
public class ContractCustomerBrand extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' or 'X' loaded and unchanged.
	 */
	private char dbFlag = ' ';

	/**
	 * The brand is held by ID only and stays 0 until set, while the customer and the contract are
	 * held as objects.
	 */
	private long contractBrandID;
	private Customer customer;
	/**
	 * These dates are stored here and are not read from the customer's ContractCustomer entry.
	 * Nothing here keeps them in step or checks their order.
	 */
	private Date endDateCustomerContract;
	private Date startDateCustomerContract;
	private Contract contract;

	public ContractCustomerBrand() {
		super();
	}

	public ContractCustomerBrand(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	/**
	 * Accepts any char. The flag starts as ' ', so a new link is not marked for insert until it is
	 * set to 'I'.
	 */
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public long getContractBrandID() {
		return contractBrandID;
	}

	public void setContractBrandID(long contractBrandID) {
		this.contractBrandID = contractBrandID;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Date getEndDateCustomerContract() {
		return endDateCustomerContract;
	}

	public void setEndDateCustomerContract(Date endDateCustomerContract) {
		this.endDateCustomerContract = endDateCustomerContract;
	}

	public Date getStartDateCustomerContract() {
		return startDateCustomerContract;
	}

	public void setStartDateCustomerContract(Date startDateCustomerContract) {
		this.startDateCustomerContract = startDateCustomerContract;
	}

	public Contract getContract() {
		return contract;
	}

	public void setContract(Contract contract) {
		this.contract = contract;
	}
}
