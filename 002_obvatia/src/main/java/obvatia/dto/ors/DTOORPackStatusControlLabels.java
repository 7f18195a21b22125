/*
 * Holds one product-level status row as a mutable, serializable JavaBean of 35 fields. It carries
 * counts such as ordered, needed, assembled, sterilized, labels and queued for printing, and the
 * IDs of the product, finishing method and size definition plus two more long IDs. It also has two
 * int flags and code and description pairs for product, group, size, finishing method, treatment
 * type, washing process, expiration code and label layout. Each field has only a plain getter and
 * setter, so the counts are stored as given and relations such as toBeAssembled or notYetReady
 * against ordered are neither computed nor checked here.
 */
package obvatia.dto.ors;

import java.io.Serializable;

/**
 * OR pack status control labels data (transfer object).
 */
public class DTOORPackStatusControlLabels implements Serializable {

	/**
	 * Fixed at 1. Default serialization matches fields by name, so the declaration order, which
	 * here runs alphabetically in two blocks, can change freely without breaking older streams.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Counts are long and default to 0, so a count that was never filled cannot be told apart from
	 * zero.
	 */
	private long assembled;
	private String deliveryPointCode;
	private long labels;
	private long minimumActiveStockLevel;
	private long notYetReady;
	private long ordered;
	private long productFinishingMethodID;
	private long productID;
	/**
	 * An int rather than a boolean; any value is accepted, and this class defines no meaning for
	 * the values.
	 */
	private int productORPackSterile;
	private long productSizeDefinitionID;
	/**
	 * The labels and queued-for-printing counts are stored separately from assembled and
	 * sterilized; none is derived from another.
	 */
	private long queuedForPrinting;
	private long sterilized;
	private long toBeAssembled;
	private long toBeSterilized;
	/**
	 * The code and description pairs start here; each half is set on its own, so a code may be
	 * present with a null description.
	 */
	private String expirationCodeCode;
	private String expirationCodeDescription;
	private String finishingMethodColor;
	/**
	 * intBUID and procBUID are two separate long IDs; introspection names their properties intBUID
	 * and procBUID because the second letter is lower case.
	 */
	private long intBUID;
	private String labelLayoutCode;
	private String labelLayoutDescription;
	/**
	 * The caller sets needed directly; it is not calculated here from ordered,
	 * minimumActiveStockLevel or assembled.
	 */
	private long needed;
	private long procBUID;
	/**
	 * The second int flag; like productORPackSterile it has no range check, so callers must agree
	 * on its values.
	 */
	private int producedOrOnDeposit;
	private String productCode;
	private String productDescription;
	private String productFinishingMethodCode;
	private String productFinishingMethodDescription;
	private String productGroupCode;
	private String productGroupDescription;
	private String productSizeCode;
	private String productSizeDescription;
	private String treatmentTypeCode;
	private String treatmentTypeDescription;
	private String washingProcessCode;
	private String washingProcessDescription;

	/**
	 * The no-argument constructor gives every count and flag 0 and every string null.
	 */
	public DTOORPackStatusControlLabels() {
	}

	public long getAssembled() {
		return assembled;
	}

	public void setAssembled(long assembled) {
		this.assembled = assembled;
	}

	public String getDeliveryPointCode() {
		return deliveryPointCode;
	}

	public void setDeliveryPointCode(String deliveryPointCode) {
		this.deliveryPointCode = deliveryPointCode;
	}

	public long getLabels() {
		return labels;
	}

	public void setLabels(long labels) {
		this.labels = labels;
	}

	/**
	 * Stored alongside the counts but never compared with them here; it reads 0 when unset.
	 */
	public long getMinimumActiveStockLevel() {
		return minimumActiveStockLevel;
	}

	public void setMinimumActiveStockLevel(long minimumActiveStockLevel) {
		this.minimumActiveStockLevel = minimumActiveStockLevel;
	}

	public long getNotYetReady() {
		return notYetReady;
	}

	public void setNotYetReady(long notYetReady) {
		this.notYetReady = notYetReady;
	}

	public long getOrdered() {
		return ordered;
	}

	public void setOrdered(long ordered) {
		this.ordered = ordered;
	}

	public long getProductFinishingMethodID() {
		return productFinishingMethodID;
	}

	public void setProductFinishingMethodID(long productFinishingMethodID) {
		this.productFinishingMethodID = productFinishingMethodID;
	}

	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	/**
	 * Returns the raw int, so callers that read it as true or false must choose their own rule for
	 * values other than 0 and 1.
	 */
	public int getProductORPackSterile() {
		return productORPackSterile;
	}

	public void setProductORPackSterile(int productORPackSterile) {
		this.productORPackSterile = productORPackSterile;
	}

	public long getProductSizeDefinitionID() {
		return productSizeDefinitionID;
	}

	public void setProductSizeDefinitionID(long productSizeDefinitionID) {
		this.productSizeDefinitionID = productSizeDefinitionID;
	}

	public long getQueuedForPrinting() {
		return queuedForPrinting;
	}

	public void setQueuedForPrinting(long queuedForPrinting) {
		this.queuedForPrinting = queuedForPrinting;
	}

	public long getSterilized() {
		return sterilized;
	}

	public void setSterilized(long sterilized) {
		this.sterilized = sterilized;
	}

	public long getToBeAssembled() {
		return toBeAssembled;
	}

	public void setToBeAssembled(long toBeAssembled) {
		this.toBeAssembled = toBeAssembled;
	}

	public long getToBeSterilized() {
		return toBeSterilized;
	}

	public void setToBeSterilized(long toBeSterilized) {
		this.toBeSterilized = toBeSterilized;
	}

	public String getExpirationCodeCode() {
		return expirationCodeCode;
	}

	public void setExpirationCodeCode(String expirationCodeCode) {
		this.expirationCodeCode = expirationCodeCode;
	}

	public String getExpirationCodeDescription() {
		return expirationCodeDescription;
	}

	public void setExpirationCodeDescription(String expirationCodeDescription) {
		this.expirationCodeDescription = expirationCodeDescription;
	}

	/**
	 * The colour is kept as a plain String, and its format is not checked.
	 */
	public String getFinishingMethodColor() {
		return finishingMethodColor;
	}

	public void setFinishingMethodColor(String finishingMethodColor) {
		this.finishingMethodColor = finishingMethodColor;
	}

	/**
	 * The getter name keeps BUID in capitals; bean tools see the property as intBUID.
	 */
	public long getIntBUID() {
		return intBUID;
	}

	public void setIntBUID(long intBUID) {
		this.intBUID = intBUID;
	}

	public String getLabelLayoutCode() {
		return labelLayoutCode;
	}

	public void setLabelLayoutCode(String labelLayoutCode) {
		this.labelLayoutCode = labelLayoutCode;
	}

	public String getLabelLayoutDescription() {
		return labelLayoutDescription;
	}

	public void setLabelLayoutDescription(String labelLayoutDescription) {
		this.labelLayoutDescription = labelLayoutDescription;
	}

	public long getNeeded() {
		return needed;
	}

	public void setNeeded(long needed) {
		this.needed = needed;
	}

	public long getProcBUID() {
		return procBUID;
	}

	public void setProcBUID(long procBUID) {
		this.procBUID = procBUID;
	}

	public int getProducedOrOnDeposit() {
		return producedOrOnDeposit;
	}

	public void setProducedOrOnDeposit(int producedOrOnDeposit) {
		this.producedOrOnDeposit = producedOrOnDeposit;
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public String getProductDescription() {
		return productDescription;
	}

	public void setProductDescription(String productDescription) {
		this.productDescription = productDescription;
	}

	public String getProductFinishingMethodCode() {
		return productFinishingMethodCode;
	}

	public void setProductFinishingMethodCode(String productFinishingMethodCode) {
		this.productFinishingMethodCode = productFinishingMethodCode;
	}

	public String getProductFinishingMethodDescription() {
		return productFinishingMethodDescription;
	}

	public void setProductFinishingMethodDescription(String productFinishingMethodDescription) {
		this.productFinishingMethodDescription = productFinishingMethodDescription;
	}

	public String getProductGroupCode() {
		return productGroupCode;
	}

	public void setProductGroupCode(String productGroupCode) {
		this.productGroupCode = productGroupCode;
	}

	public String getProductGroupDescription() {
		return productGroupDescription;
	}

	public void setProductGroupDescription(String productGroupDescription) {
		this.productGroupDescription = productGroupDescription;
	}

	public String getProductSizeCode() {
		return productSizeCode;
	}

	public void setProductSizeCode(String productSizeCode) {
		this.productSizeCode = productSizeCode;
	}

	public String getProductSizeDescription() {
		return productSizeDescription;
	}

	public void setProductSizeDescription(String productSizeDescription) {
		this.productSizeDescription = productSizeDescription;
	}

	public String getTreatmentTypeCode() {
		return treatmentTypeCode;
	}

	public void setTreatmentTypeCode(String treatmentTypeCode) {
		this.treatmentTypeCode = treatmentTypeCode;
	}

	public String getTreatmentTypeDescription() {
		return treatmentTypeDescription;
	}

	public void setTreatmentTypeDescription(String treatmentTypeDescription) {
		this.treatmentTypeDescription = treatmentTypeDescription;
	}

	public String getWashingProcessCode() {
		return washingProcessCode;
	}

	public void setWashingProcessCode(String washingProcessCode) {
		this.washingProcessCode = washingProcessCode;
	}

	public String getWashingProcessDescription() {
		return washingProcessDescription;
	}

	/**
	 * Last setter; like the others it stores the reference as given, including null.
	 */
	public void setWashingProcessDescription(String washingProcessDescription) {
		this.washingProcessDescription = washingProcessDescription;
	}
}
