/*
 * Links a contract to a general discount list with a price type, a priority and a start and end
 * date, all kept as plain fields with no validation. The dbFlag starts as a space, so nothing in
 * this class marks a new or edited link; callers set 'I', 'U' or 'D' themselves.
 */
package obvatia.bl.contract;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.GeneralDiscountList;

import java.sql.Date;

/**
 * General discount list used by a contract, with its priority and validity.
 */
public class ContractDiscountList extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' or 'X' loaded and unchanged.
	 */
	private char dbFlag = ' ';

	private Contract contract;
	private Date endDate;
	private GeneralDiscountList generalDiscountList;
	/**
	 * Price type and priority are shorts holding whatever codes the caller stores. This class
	 * never compares the priorities of several discount lists of one contract.
	 */
	private short priceType;
	private short priority;
	private Date startDate;

	public ContractDiscountList() {
		super();
	}

	public ContractDiscountList(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public Contract getContract() {
		return contract;
	}

	public void setContract(Contract contract) {
		this.contract = contract;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public GeneralDiscountList getGeneralDiscountList() {
		return generalDiscountList;
	}

	public void setGeneralDiscountList(GeneralDiscountList generalDiscountList) {
		this.generalDiscountList = generalDiscountList;
	}

	public short getPriceType() {
		return priceType;
	}

	public void setPriceType(short priceType) {
		this.priceType = priceType;
	}

	public short getPriority() {
		return priority;
	}

	public void setPriority(short priority) {
		this.priority = priority;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
}
