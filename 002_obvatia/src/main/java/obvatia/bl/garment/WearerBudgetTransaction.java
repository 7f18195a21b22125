/*
 * Records one change to a wearer employment's budget: the date, the actual and reserved amounts,
 * the budget and reserved adjustments, an origin code, an optional product, work order number,
 * remark and web user. fillDefaultValues prepares a new record dated now with all four amounts at
 * zero. The caller then sets the links and adjustments through the setters before the record is
 * stored.
 */
package obvatia.bl.garment;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.product.Product;

/**
 * Wearer budget transaction of the garment module, with the values its persistence delegate loads and stores.
 */
public class WearerBudgetTransaction extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Date transactionDate;
	private int actualBudget;
	private int actualReserved;
	private int reservedAdjustment;
	/**
	 * A byte code that is stored and returned unchanged; nothing here checks its range.
	 */
	private byte origin;
	private WearerEmployment wearerEmployment;
	private int budgetAdjustment;
	private Product product;
	private long workWorderNumber;
	private String remark;
	private WEBUser webUser;

	public WearerBudgetTransaction() {
		super();
	}

	public WearerBudgetTransaction(long id) {
		super(id);
	}

	public Date getTransactionDate() {
		return transactionDate;
	}

	public void setTransactionDate(Date transactionDate) {
		this.transactionDate = transactionDate;
	}

	public int getActualBudget() {
		return actualBudget;
	}

	public void setActualBudget(int actualBudget) {
		this.actualBudget = actualBudget;
	}

	public int getActualReserved() {
		return actualReserved;
	}

	public void setActualReserved(int actualReserved) {
		this.actualReserved = actualReserved;
	}

	public int getReservedAdjustment() {
		return reservedAdjustment;
	}

	public void setReservedAdjustment(int reservedAdjustment) {
		this.reservedAdjustment = reservedAdjustment;
	}

	public byte getOrigin() {
		return origin;
	}

	public void setOrigin(byte origin) {
		this.origin = origin;
	}

	public WearerEmployment getWearerEmployment() {
		return wearerEmployment;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment) {
		this.wearerEmployment = wearerEmployment;
	}

	public int getBudgetAdjustment() {
		return budgetAdjustment;
	}

	public void setBudgetAdjustment(int budgetAdjustment) {
		this.budgetAdjustment = budgetAdjustment;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public long getWorkWorderNumber() {
		return workWorderNumber;
	}

	public void setWorkWorderNumber(long workWorderNumber) {
		this.workWorderNumber = workWorderNumber;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public WEBUser getWebUser() {
		return webUser;
	}

	public void setWebUser(WEBUser webUser) {
		this.webUser = webUser;
	}

	/**
	 * Values of a new budget transaction: dated today with all amounts zero.
	 */
	public void fillDefaultValues() {
		// java.sql.Date keeps the full millisecond value passed in, not midnight. The time of day
		// stays inside the object even though toString prints only the date.
		transactionDate = new Date(System.currentTimeMillis());
		// Only the date and the four amounts are reset. origin, product, remark, webUser,
		// wearerEmployment and workWorderNumber keep their previous values, so calling this on a
		// filled object leaves those links in place.
		actualBudget = 0;
		actualReserved = 0;
		reservedAdjustment = 0;
		budgetAdjustment = 0;
	}

}
