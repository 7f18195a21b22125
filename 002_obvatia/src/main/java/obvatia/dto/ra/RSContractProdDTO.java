/*
 * Serializable holder for one product line on an RS contract: the product, size and finishing
 * method ids, the rent, wash, sales and replacement prices, and a set of billing and handling
 * flags and codes. RSContractsDTO carries a list of these in its rsContractProducList. Every field
 * is set one at a time after the no-argument constructor, and none is checked or derived here.
 */
package obvatia.dto.ra;

import java.io.Serializable;

/**
 * RS contract prod data exchanged with the Route Assistant app.
 */
public class RSContractProdDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Ids are primitive longs, so any id that is never set reads as 0.
	 */
	private long contractProduct_id;
	private long finishingMethod_id;
	private long product_id;
	/**
	 * The four prices are boxed Double and start null, which lets a missing price differ from 0.0;
	 * a caller that unboxes one into double must check for null first or get a
	 * NullPointerException.
	 */
	private Double rentPrice;
	private Double replacementPrice;
	private long rsContract_id;
	private Double salesPrice;
	private long sizeDefinition_id;
	/**
	 * Shares its name with ProductDTO.typeOfMerchandise, but the two are set independently and
	 * nothing copies one into the other.
	 */
	private int typeOfMerchandise;
	private Double washPrice;
	/**
	 * Billing method, delayed even exchange, inventory billing type, minimumTurnararound and price
	 * usage are raw ints with no range check; their meanings are not defined in this class.
	 */
	private int billingMethod;
	/**
	 * A boolean flag despite the plural name, not a count; unset reads as false.
	 */
	private boolean changesPerWeek;
	private int delayedEvenExchange;
	private int inventoryBillingType;
	private int minimumTurnararound;
	private boolean mountedProduct;
	private int priceUsage;
	/**
	 * Set by whoever fills the DTO; it is not looked up from product_id here.
	 */
	private String productDescription;
	/**
	 * A boolean, not a frequency value; like every boolean here it defaults to false.
	 */
	private boolean rentPriceFrequency;
	private boolean sizeBillingGroup;
	/**
	 * Primitive double, unlike the boxed prices above, so it cannot be null and reads 0.0 when
	 * unset.
	 */
	private double src;
	private boolean straightEvenReturnYN;
	private boolean uniquelyCoded;

	public RSContractProdDTO() {
	}

	public long getContractProduct_id() {
		return contractProduct_id;
	}

	public void setContractProduct_id(long contractProduct_id) {
		this.contractProduct_id = contractProduct_id;
	}

	public long getFinishingMethod_id() {
		return finishingMethod_id;
	}

	public void setFinishingMethod_id(long finishingMethod_id) {
		this.finishingMethod_id = finishingMethod_id;
	}

	public long getProduct_id() {
		return product_id;
	}

	public void setProduct_id(long product_id) {
		this.product_id = product_id;
	}

	public Double getRentPrice() {
		return rentPrice;
	}

	public void setRentPrice(Double rentPrice) {
		this.rentPrice = rentPrice;
	}

	public Double getReplacementPrice() {
		return replacementPrice;
	}

	public void setReplacementPrice(Double replacementPrice) {
		this.replacementPrice = replacementPrice;
	}

	public long getRsContract_id() {
		return rsContract_id;
	}

	public void setRsContract_id(long rsContract_id) {
		this.rsContract_id = rsContract_id;
	}

	public Double getSalesPrice() {
		return salesPrice;
	}

	public void setSalesPrice(Double salesPrice) {
		this.salesPrice = salesPrice;
	}

	public long getSizeDefinition_id() {
		return sizeDefinition_id;
	}

	public void setSizeDefinition_id(long sizeDefinition_id) {
		this.sizeDefinition_id = sizeDefinition_id;
	}

	public int getTypeOfMerchandise() {
		return typeOfMerchandise;
	}

	public void setTypeOfMerchandise(int typeOfMerchandise) {
		this.typeOfMerchandise = typeOfMerchandise;
	}

	public Double getWashPrice() {
		return washPrice;
	}

	public void setWashPrice(Double washPrice) {
		this.washPrice = washPrice;
	}

	public int getBillingMethod() {
		return billingMethod;
	}

	public void setBillingMethod(int billingMethod) {
		this.billingMethod = billingMethod;
	}

	public boolean isChangesPerWeek() {
		return changesPerWeek;
	}

	public void setChangesPerWeek(boolean changesPerWeek) {
		this.changesPerWeek = changesPerWeek;
	}

	public int getDelayedEvenExchange() {
		return delayedEvenExchange;
	}

	public void setDelayedEvenExchange(int delayedEvenExchange) {
		this.delayedEvenExchange = delayedEvenExchange;
	}

	public int getInventoryBillingType() {
		return inventoryBillingType;
	}

	public void setInventoryBillingType(int inventoryBillingType) {
		this.inventoryBillingType = inventoryBillingType;
	}

	public int getMinimumTurnararound() {
		return minimumTurnararound;
	}

	public void setMinimumTurnararound(int minimumTurnararound) {
		this.minimumTurnararound = minimumTurnararound;
	}

	public boolean isMountedProduct() {
		return mountedProduct;
	}

	public void setMountedProduct(boolean mountedProduct) {
		this.mountedProduct = mountedProduct;
	}

	public int getPriceUsage() {
		return priceUsage;
	}

	public void setPriceUsage(int priceUsage) {
		this.priceUsage = priceUsage;
	}

	public String getProductDescription() {
		return productDescription;
	}

	public void setProductDescription(String productDescription) {
		this.productDescription = productDescription;
	}

	public boolean isRentPriceFrequency() {
		return rentPriceFrequency;
	}

	public void setRentPriceFrequency(boolean rentPriceFrequency) {
		this.rentPriceFrequency = rentPriceFrequency;
	}

	public boolean isSizeBillingGroup() {
		return sizeBillingGroup;
	}

	public void setSizeBillingGroup(boolean sizeBillingGroup) {
		this.sizeBillingGroup = sizeBillingGroup;
	}

	public double getSrc() {
		return src;
	}

	public void setSrc(double src) {
		this.src = src;
	}

	public boolean isStraightEvenReturnYN() {
		return straightEvenReturnYN;
	}

	public void setStraightEvenReturnYN(boolean straightEvenReturnYN) {
		this.straightEvenReturnYN = straightEvenReturnYN;
	}

	public boolean isUniquelyCoded() {
		return uniquelyCoded;
	}

	public void setUniquelyCoded(boolean uniquelyCoded) {
		this.uniquelyCoded = uniquelyCoded;
	}
}
