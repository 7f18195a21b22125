/*
 * Describes one product, size and quality grade as flat values: codes and descriptions as strings,
 * quantities as longs, and the size definition, quality and customer as numeric ids instead of
 * object references. A new instance has null strings, zero numbers and false flags until its
 * setters are called.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Product per location of the garment module, with the values its persistence delegate loads and stores.
 */
public class ProductPerLocation extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String productCode;
	private String productDescription;
	private String sizeCode;
	private String sizeDescription;
	private String qualityGradeCode;
	/**
	 * Two separate counts kept as longs; nothing here derives one from the other or from volume.
	 */
	private long quantity;
	private long quantityNonUnique;
	/**
	 * An int, unlike the long quantities, so it is limited to 2147483647.
	 */
	private int volume;
	private boolean customerOwned;
	/**
	 * The customer id and the customer number are independent values; 0 in either means never set,
	 * which this class cannot tell apart from a real 0.
	 */
	private long customerID;
	private long customerNumber;
	private long sizeDefinitionID;
	private long qualityID;
	/**
	 * With two leading capitals, JavaBeans introspection keeps the property name derived from
	 * isOOS as OOS rather than lowercasing it.
	 */
	private boolean OOS;

	public ProductPerLocation() {
		super();
	}

	public ProductPerLocation(long id) {
		super(id);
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

	public String getSizeCode() {
		return sizeCode;
	}

	public void setSizeCode(String sizeCode) {
		this.sizeCode = sizeCode;
	}

	public String getSizeDescription() {
		return sizeDescription;
	}

	public void setSizeDescription(String sizeDescription) {
		this.sizeDescription = sizeDescription;
	}

	public String getQualityGradeCode() {
		return qualityGradeCode;
	}

	public void setQualityGradeCode(String qualityGradeCode) {
		this.qualityGradeCode = qualityGradeCode;
	}

	public long getQuantity() {
		return quantity;
	}

	public void setQuantity(long quantity) {
		this.quantity = quantity;
	}

	public long getQuantityNonUnique() {
		return quantityNonUnique;
	}

	public void setQuantityNonUnique(long quantityNonUnique) {
		this.quantityNonUnique = quantityNonUnique;
	}

	public int getVolume() {
		return volume;
	}

	public void setVolume(int volume) {
		this.volume = volume;
	}

	public boolean isCustomerOwned() {
		return customerOwned;
	}

	public void setCustomerOwned(boolean customerOwned) {
		this.customerOwned = customerOwned;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public long getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(long customerNumber) {
		this.customerNumber = customerNumber;
	}

	public long getSizeDefinitionID() {
		return sizeDefinitionID;
	}

	public void setSizeDefinitionID(long sizeDefinitionID) {
		this.sizeDefinitionID = sizeDefinitionID;
	}

	public long getQualityID() {
		return qualityID;
	}

	public void setQualityID(long qualityID) {
		this.qualityID = qualityID;
	}

	public boolean isOOS() {
		return OOS;
	}

	public void setOOS(boolean OOS) {
		this.OOS = OOS;
	}

}
