/*
 * Describes one entry on a consumption point's product list as a Serializable bean. It holds the
 * entry's own list id, the ids of the consumption point, customer product, product, size
 * definition and finishing method, a sequence number, and the norm and standard delivery
 * quantities.
 */
package obvatia.dto.la;

import java.io.Serializable;

/**
 * LA products per distribution point data exchanged with the Linen Assistant app.
 */
public class LAProductsPerDistributionPointDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The same field name appears as a long in LACountTransactionDTO and
	 * LAProductSeqChangesTransactionDTO, so the value carries over to them without conversion.
	 */
	private long productListPerDistributionPointID;
	private long consumptionPointID;
	private long customerProductID;
	private long productID;
	private long sizeDefinitionID;
	private long finishingMethodID;
	private int sequenceNumber;
	/**
	 * Both quantities are longs like the same-named fields in LACountTransactionDTO. The
	 * overruleStandardDelQty text held there has no counterpart in this class.
	 */
	private long normStockQty;
	private long standardDelQty;

	public LAProductsPerDistributionPointDTO() {
	}

	public long getProductListPerDistributionPointID() {
		return productListPerDistributionPointID;
	}

	public void setProductListPerDistributionPointID(long productListPerDistributionPointID) {
		this.productListPerDistributionPointID = productListPerDistributionPointID;
	}

	public long getConsumptionPointID() {
		return consumptionPointID;
	}

	public void setConsumptionPointID(long consumptionPointID) {
		this.consumptionPointID = consumptionPointID;
	}

	public long getCustomerProductID() {
		return customerProductID;
	}

	public void setCustomerProductID(long customerProductID) {
		this.customerProductID = customerProductID;
	}

	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public long getSizeDefinitionID() {
		return sizeDefinitionID;
	}

	public void setSizeDefinitionID(long sizeDefinitionID) {
		this.sizeDefinitionID = sizeDefinitionID;
	}

	public long getFinishingMethodID() {
		return finishingMethodID;
	}

	public void setFinishingMethodID(long finishingMethodID) {
		this.finishingMethodID = finishingMethodID;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public long getNormStockQty() {
		return normStockQty;
	}

	public void setNormStockQty(long normStockQty) {
		this.normStockQty = normStockQty;
	}

	public long getStandardDelQty() {
		return standardDelQty;
	}

	public void setStandardDelQty(long standardDelQty) {
		this.standardDelQty = standardDelQty;
	}
}
