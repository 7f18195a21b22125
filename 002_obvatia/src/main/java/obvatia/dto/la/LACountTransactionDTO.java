/*
 * Records one count transaction at a consumption point as a Serializable bean. It carries entered
 * and scanned quantities, norm and standard delivery quantities, a difference value, a
 * replenishment schedule, a requested delivery date, a timestamp and a type code. No field is
 * derived from another here, so mDiff holds whatever the filling code sets; it is not computed
 * from the quantities.
 */
package obvatia.dto.la;

import java.io.Serializable;

/**
 * LA count transaction data exchanged with the Linen Assistant app.
 */
public class LACountTransactionDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long consumptionPointID;
	private long customerID;
	private long enteredQuantity;
	/**
	 * Because the accessors are getMDiff and setMDiff, JavaBeans introspection names this property
	 * MDiff: a name whose first two letters are upper case is not decapitalized.
	 */
	private long mDiff;
	private long normStockQty;
	/**
	 * This is a String while standardDelQty is a long; the text is stored as given and never
	 * parsed here.
	 */
	private String overruleStandardDelQty;
	private long productListPerDistributionPointID;
	private long replenishmentSchedule;
	/**
	 * Both requestedDelDate and transactionTimestamp are raw longs rather than Date objects, and
	 * this class gives them no unit or conversion.
	 */
	private long requestedDelDate;
	private long scannedQuantity;
	private long standardDelQty;
	private long transactionTimestamp;
	/**
	 * An int code that defaults to 0; this class defines no set of allowed values.
	 */
	private int transactionType;

	public LACountTransactionDTO() {
	}

	public long getConsumptionPointID() {
		return consumptionPointID;
	}

	public void setConsumptionPointID(long consumptionPointID) {
		this.consumptionPointID = consumptionPointID;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public long getEnteredQuantity() {
		return enteredQuantity;
	}

	public void setEnteredQuantity(long enteredQuantity) {
		this.enteredQuantity = enteredQuantity;
	}

	public long getMDiff() {
		return mDiff;
	}

	public void setMDiff(long mDiff) {
		this.mDiff = mDiff;
	}

	public long getNormStockQty() {
		return normStockQty;
	}

	public void setNormStockQty(long normStockQty) {
		this.normStockQty = normStockQty;
	}

	public String getOverruleStandardDelQty() {
		return overruleStandardDelQty;
	}

	public void setOverruleStandardDelQty(String overruleStandardDelQty) {
		this.overruleStandardDelQty = overruleStandardDelQty;
	}

	public long getProductListPerDistributionPointID() {
		return productListPerDistributionPointID;
	}

	public void setProductListPerDistributionPointID(long productListPerDistributionPointID) {
		this.productListPerDistributionPointID = productListPerDistributionPointID;
	}

	public long getReplenishmentSchedule() {
		return replenishmentSchedule;
	}

	public void setReplenishmentSchedule(long replenishmentSchedule) {
		this.replenishmentSchedule = replenishmentSchedule;
	}

	public long getRequestedDelDate() {
		return requestedDelDate;
	}

	public void setRequestedDelDate(long requestedDelDate) {
		this.requestedDelDate = requestedDelDate;
	}

	public long getScannedQuantity() {
		return scannedQuantity;
	}

	public void setScannedQuantity(long scannedQuantity) {
		this.scannedQuantity = scannedQuantity;
	}

	public long getStandardDelQty() {
		return standardDelQty;
	}

	public void setStandardDelQty(long standardDelQty) {
		this.standardDelQty = standardDelQty;
	}

	public long getTransactionTimestamp() {
		return transactionTimestamp;
	}

	public void setTransactionTimestamp(long transactionTimestamp) {
		this.transactionTimestamp = transactionTimestamp;
	}

	public int getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(int transactionType) {
		this.transactionType = transactionType;
	}
}
