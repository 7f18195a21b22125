/*
 * Records a new sequence number for one product list entry at a consumption point, with a
 * timestamp, as a Serializable bean.
 */
package obvatia.dto.la;

import java.io.Serializable;

/**
 * LA product seq changes transaction data exchanged with the Linen Assistant app.
 */
public class LAProductSeqChangesTransactionDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long consumptionPointID;
	private long productListPerDistributionPointID;
	/**
	 * This is an int, matching sequenceNumber in LAProductsPerDistributionPointDTO, so the value
	 * copies across without a cast.
	 */
	private int sequenceNumber;
	/**
	 * A raw long rather than a Date; this class gives it no unit or conversion.
	 */
	private long transactionTimestamp;

	public LAProductSeqChangesTransactionDTO() {
	}

	public long getConsumptionPointID() {
		return consumptionPointID;
	}

	public void setConsumptionPointID(long consumptionPointID) {
		this.consumptionPointID = consumptionPointID;
	}

	public long getProductListPerDistributionPointID() {
		return productListPerDistributionPointID;
	}

	public void setProductListPerDistributionPointID(long productListPerDistributionPointID) {
		this.productListPerDistributionPointID = productListPerDistributionPointID;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public long getTransactionTimestamp() {
		return transactionTimestamp;
	}

	public void setTransactionTimestamp(long transactionTimestamp) {
		this.transactionTimestamp = transactionTimestamp;
	}
}
