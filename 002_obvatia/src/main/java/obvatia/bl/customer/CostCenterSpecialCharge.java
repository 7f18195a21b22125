package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObjectDesc;

/**
 * Cost center special charge of the customer data, as loaded and stored by its persistence delegate.
 */
public class CostCenterSpecialCharge extends PersistentObjectDesc implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' or 'X' loaded and unchanged.
	 */
	private char dbFlag = ' ';

	private CostCenter costCenter;
	private String code;
	private boolean fixedAmount;
	private int frequency;
	private double maximumAmount;
	private double minimumAmount;
	private double newAmount;
	private double newPercentage;
	private Customer customer;

	public CostCenterSpecialCharge() {
		super();
	}

	public CostCenterSpecialCharge(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public CostCenter getCostCenter() {
		return costCenter;
	}

	public void setCostCenter(CostCenter costCenter) {
		this.costCenter = costCenter;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public boolean isFixedAmount() {
		return fixedAmount;
	}

	public void setFixedAmount(boolean fixedAmount) {
		this.fixedAmount = fixedAmount;
	}

	public int getFrequency() {
		return frequency;
	}

	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	public double getMaximumAmount() {
		return maximumAmount;
	}

	public void setMaximumAmount(double maximumAmount) {
		this.maximumAmount = maximumAmount;
	}

	public double getMinimumAmount() {
		return minimumAmount;
	}

	public void setMinimumAmount(double minimumAmount) {
		this.minimumAmount = minimumAmount;
	}

	public double getNewAmount() {
		return newAmount;
	}

	public void setNewAmount(double newAmount) {
		this.newAmount = newAmount;
	}

	public double getNewPercentage() {
		return newPercentage;
	}

	public void setNewPercentage(double newPercentage) {
		this.newPercentage = newPercentage;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}
}
