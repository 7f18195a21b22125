/*
 * Logs one price change. It keeps the price, lock date and price index code both before and after
 * the change, the percentage and adjustment type used, and which customer, chain, product, size,
 * finishing method, weighing category, repair type or special charge the change concerns. It also
 * keeps a run type, the start date of the price update, a date for undoing a price update, and the
 * process job part linked to the record. The bean only stores these values and checks none of
 * them.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.AbsLogProcessJobPart;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.scan.RepairType;

import java.sql.Date;

/**
 * Price update history of the customer data, as loaded and stored by its persistence delegate.
 */
public class PriceUpdateHistory extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Adjustment type and run type are integer codes with no range check, and their meanings are
	 * not set out in this class.
	 */
	private int adjustmentType;
	/**
	 * Chain, customer, product and the other reference fields may each stay null, and nothing here
	 * requires any of them to be filled.
	 */
	private Chain chain;
	private Customer customer;
	private FinishingMethod finishingMethod;
	private Date newLockDate;
	/**
	 * The old and new values are set independently, so the bean does not check that the new price
	 * follows from the old price and the stored percentage.
	 */
	private double newPrice;
	private String newPriceIndexCode;
	private Date oldLockDate;
	private double oldPrice;
	private String oldPriceIndexCode;
	private double percentage;
	private Product product;
	private RepairType repairType;
	private int runType;
	private SizeDefinition sizeDefinition;
	private SpecialCharge specialCharge;
	/**
	 * The start date and undoPriceUpdateForDate are separate fields, and the undo date stays null
	 * unless it is set; nothing in this class decides whether a record is an undo.
	 */
	private Date startDatePriceUpdate;
	private Date undoPriceUpdateForDate;
	private WeighingCategory weighingCategory;
	/**
	 * Link to the process job part that goes with this record; it is null until it is set.
	 */
	private AbsLogProcessJobPart absLogProcessJobPart;

	public PriceUpdateHistory() {
		super();
	}

	public PriceUpdateHistory(long id) {
		super(id);
	}

	public int getAdjustmentType() {
		return adjustmentType;
	}

	public void setAdjustmentType(int adjustmentType) {
		this.adjustmentType = adjustmentType;
	}

	public Chain getChain() {
		return chain;
	}

	public void setChain(Chain chain) {
		this.chain = chain;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public Date getNewLockDate() {
		return newLockDate;
	}

	public void setNewLockDate(Date newLockDate) {
		this.newLockDate = newLockDate;
	}

	public double getNewPrice() {
		return newPrice;
	}

	public void setNewPrice(double newPrice) {
		this.newPrice = newPrice;
	}

	public String getNewPriceIndexCode() {
		return newPriceIndexCode;
	}

	public void setNewPriceIndexCode(String newPriceIndexCode) {
		this.newPriceIndexCode = newPriceIndexCode;
	}

	public Date getOldLockDate() {
		return oldLockDate;
	}

	public void setOldLockDate(Date oldLockDate) {
		this.oldLockDate = oldLockDate;
	}

	public double getOldPrice() {
		return oldPrice;
	}

	public void setOldPrice(double oldPrice) {
		this.oldPrice = oldPrice;
	}

	public String getOldPriceIndexCode() {
		return oldPriceIndexCode;
	}

	public void setOldPriceIndexCode(String oldPriceIndexCode) {
		this.oldPriceIndexCode = oldPriceIndexCode;
	}

	public double getPercentage() {
		return percentage;
	}

	public void setPercentage(double percentage) {
		this.percentage = percentage;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public RepairType getRepairType() {
		return repairType;
	}

	public void setRepairType(RepairType repairType) {
		this.repairType = repairType;
	}

	public int getRunType() {
		return runType;
	}

	public void setRunType(int runType) {
		this.runType = runType;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public SpecialCharge getSpecialCharge() {
		return specialCharge;
	}

	public void setSpecialCharge(SpecialCharge specialCharge) {
		this.specialCharge = specialCharge;
	}

	public Date getStartDatePriceUpdate() {
		return startDatePriceUpdate;
	}

	public void setStartDatePriceUpdate(Date startDatePriceUpdate) {
		this.startDatePriceUpdate = startDatePriceUpdate;
	}

	public Date getUndoPriceUpdateForDate() {
		return undoPriceUpdateForDate;
	}

	public void setUndoPriceUpdateForDate(Date undoPriceUpdateForDate) {
		this.undoPriceUpdateForDate = undoPriceUpdateForDate;
	}

	public WeighingCategory getWeighingCategory() {
		return weighingCategory;
	}

	public void setWeighingCategory(WeighingCategory weighingCategory) {
		this.weighingCategory = weighingCategory;
	}

	public AbsLogProcessJobPart getAbsLogProcessJobPart() {
		return absLogProcessJobPart;
	}

	public void setAbsLogProcessJobPart(AbsLogProcessJobPart absLogProcessJobPart) {
		this.absLogProcessJobPart = absLogProcessJobPart;
	}
}
