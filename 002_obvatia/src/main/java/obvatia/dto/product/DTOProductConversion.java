package obvatia.dto.product;

import java.sql.Date;
import java.io.Serializable;

/**
 * Result of a product conversion lookup: the product and size a customer's product (and size) is converted to, and whether the source is being phased out.
 */
public class DTOProductConversion implements Serializable {

	/**
	 * The version ID is fixed: added fields come back as 0, false or null from older data, but a
	 * changed field type does not read.
	 */
	private static final long serialVersionUID = 1L;

	/** Conversion line the result comes from. */
	private long productConversionID;

	/** Product that is converted. */
	private long fromProductID;

	/** Size of the converted product; -1 for all sizes. */
	private long fromSizeDefinitionID;

	/** Product delivered instead. */
	private long toProductID;

	/** Size delivered instead; -1 keeps the original size. */
	private long toSizeDefinitionID;

	/** Finishing method delivered instead; -1 keeps the original one. */
	private long toFinishingMethodID;

	/** True when the source product is phased out (no new deliveries). */
	private boolean phaseOut;

	/** Date from which the conversion applies. */
	private Date startDate;

	/**
	 * Leaves the size and finishing method IDs at 0, not -1. The -1 meanings in the field comments
	 * must be set explicitly.
	 */
	public DTOProductConversion() {
	}

	public long getProductConversionID() {
		return productConversionID;
	}

	public void setProductConversionID(long productConversionID) {
		this.productConversionID = productConversionID;
	}

	public long getFromProductID() {
		return fromProductID;
	}

	public void setFromProductID(long fromProductID) {
		this.fromProductID = fromProductID;
	}

	public long getFromSizeDefinitionID() {
		return fromSizeDefinitionID;
	}

	public void setFromSizeDefinitionID(long fromSizeDefinitionID) {
		this.fromSizeDefinitionID = fromSizeDefinitionID;
	}

	public long getToProductID() {
		return toProductID;
	}

	public void setToProductID(long toProductID) {
		this.toProductID = toProductID;
	}

	public long getToSizeDefinitionID() {
		return toSizeDefinitionID;
	}

	public void setToSizeDefinitionID(long toSizeDefinitionID) {
		this.toSizeDefinitionID = toSizeDefinitionID;
	}

	public long getToFinishingMethodID() {
		return toFinishingMethodID;
	}

	public void setToFinishingMethodID(long toFinishingMethodID) {
		this.toFinishingMethodID = toFinishingMethodID;
	}

	/**
	 * Defaults to false. isPhaseOut and setPhaseOut give the bean property "phaseOut".
	 */
	public boolean isPhaseOut() {
		return phaseOut;
	}

	public void setPhaseOut(boolean phaseOut) {
		this.phaseOut = phaseOut;
	}

	public Date getStartDate() {
		return startDate;
	}

	/**
	 * java.sql.Date holds only the day. The setter keeps the caller's instance, so later changes
	 * to it show up here.
	 */
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
}
