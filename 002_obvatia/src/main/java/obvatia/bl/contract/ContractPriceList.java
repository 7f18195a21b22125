package obvatia.bl.contract;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.GeneralPriceList;

import java.sql.Date;

/**
 * General price list used by a contract, with its priority, validity and whether it is agreed
 * with the customer.
 */
public class ContractPriceList extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' or 'X' loaded and unchanged.
	 */
	private char dbFlag = ' ';

	private Contract contract;
	private Date endDate;
	private GeneralPriceList generalPriceList;
	/**
	 * Price type and priority as shorts, stored without range checks.
	 */
	private short priceType;
	private short priority;
	private Date startDate;
	/**
	 * False by default, so a list is not agreed unless set.
	 */
	private boolean agreed;
	/**
	 * Null until set.
	 */
	private ContractCustomer contractCustomer;

	public ContractPriceList() {
		super();
	}

	public ContractPriceList(long id) {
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

	public GeneralPriceList getGeneralPriceList() {
		return generalPriceList;
	}

	public void setGeneralPriceList(GeneralPriceList generalPriceList) {
		this.generalPriceList = generalPriceList;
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

	public boolean isAgreed() {
		return agreed;
	}

	public void setAgreed(boolean agreed) {
		this.agreed = agreed;
	}

	public ContractCustomer getContractCustomer() {
		return contractCustomer;
	}

	public void setContractCustomer(ContractCustomer contractCustomer) {
		this.contractCustomer = contractCustomer;
	}

	/**
	 * Price list link with the given ID, agreed with the customer or not.
	 */
	public ContractPriceList(long id, boolean agreed) {
		// Sets only the ID and the agreed flag; all other fields keep their defaults and dbFlag
		// stays ' '.
		super(id);
		this.agreed = agreed;
	}
}
