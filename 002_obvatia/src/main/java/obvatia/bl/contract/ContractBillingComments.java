/*
 * A data holder for one billing comment, created empty or with an id and then filled through
 * setters, with no behaviour of its own.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

import java.sql.Date;

/**
 * Billing comment of a contract, printed on invoices of the given type within the start and end
 * date.
 */
public class ContractBillingComments extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Contract contract;
	private String description;
	/**
	 * The start and end dates are stored independently; nothing here checks that startDate comes
	 * before endDate or that either is set.
	 */
	private Date endDate;
	private Date startDate;
	/**
	 * The invoice type is a bare int with no values defined in this class; it is 0 until set.
	 */
	private int type;

	public ContractBillingComments() {
		super();
	}

	public ContractBillingComments(long id) {
		super(id);
	}

	public Contract getContract() {
		return contract;
	}

	public void setContract(Contract contract) {
		this.contract = contract;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
