/*
 * Holds a contract customer together with the start and end dates of its purchase order link.
 * Unlike the link classes that implement IPOChild, it has no dbFlag field.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

import java.sql.Date;

/**
 * Link of a contract customer to a contract purchase order, valid from the start to the end date.
 */
public class ContractPOCustomer extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Refers to the ContractCustomer object itself, not to a separate customer and contract pair
	 * as ContractCustomerQM does.
	 */
	private ContractCustomer contractCustomer;
	/**
	 * Both dates start null and are stored as given, with no check on their order.
	 */
	private Date startDateContractPOCustomer;
	private Date endDateContractPOCustomer;

	public ContractPOCustomer() {
		super();
	}

	public ContractPOCustomer(long id) {
		super(id);
	}

	public ContractCustomer getContractCustomer() {
		return contractCustomer;
	}

	public void setContractCustomer(ContractCustomer contractCustomer) {
		this.contractCustomer = contractCustomer;
	}

	public Date getStartDateContractPOCustomer() {
		return startDateContractPOCustomer;
	}

	public void setStartDateContractPOCustomer(Date startDateContractPOCustomer) {
		this.startDateContractPOCustomer = startDateContractPOCustomer;
	}

	public Date getEndDateContractPOCustomer() {
		return endDateContractPOCustomer;
	}

	public void setEndDateContractPOCustomer(Date endDateContractPOCustomer) {
		this.endDateContractPOCustomer = endDateContractPOCustomer;
	}
}
