/*
 * Holds one lot number together with the business unit, product and size definition it belongs to,
 * each with an ID, code and description. It also carries two int quantities. It is a serializable
 * bean with a no-argument constructor, a plain getter and setter per field, and no validation or
 * derived values.
 */
package obvatia.dto.ors;

import java.io.Serializable;

/**
 * Product lot number data (transfer object).
 */
public class DTOProductLotNumber implements Serializable {

	/**
	 * A fixed version value, so serialized forms stay accepted when fields are added. Added fields
	 * read back at their defaults.
	 */
	private static final long serialVersionUID = 1L;

	private String businessUnitCode;
	private String businessUnitDescription;
	/**
	 * The IDs are primitive longs. An object built through the no-argument constructor reports 0
	 * for each ID until its setter is called.
	 */
	private long businessUnitID;
	private String lotNumber;
	private String productCode;
	private String productDescription;
	private long productID;
	/**
	 * quantityVLR and quantityVLU are stored separately and accept any int, including negatives.
	 * This class neither sums nor compares them.
	 */
	private int quantityVLR;
	private int quantityVLU;
	private String sizeDefinitionCode;
	private String sizeDefinitionDescription;
	private long sizeDefinitionID;

	/**
	 * Leaves the String fields null and the numeric fields 0, so callers must set every value they
	 * later read.
	 */
	public DTOProductLotNumber() {
	}

	public String getBusinessUnitCode() {
		return businessUnitCode;
	}

	public void setBusinessUnitCode(String businessUnitCode) {
		this.businessUnitCode = businessUnitCode;
	}

	public String getBusinessUnitDescription() {
		return businessUnitDescription;
	}

	public void setBusinessUnitDescription(String businessUnitDescription) {
		this.businessUnitDescription = businessUnitDescription;
	}

	public long getBusinessUnitID() {
		return businessUnitID;
	}

	public void setBusinessUnitID(long businessUnitID) {
		this.businessUnitID = businessUnitID;
	}

	public String getLotNumber() {
		return lotNumber;
	}

	public void setLotNumber(String lotNumber) {
		this.lotNumber = lotNumber;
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

	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public int getQuantityVLR() {
		return quantityVLR;
	}

	public void setQuantityVLR(int quantityVLR) {
		this.quantityVLR = quantityVLR;
	}

	public int getQuantityVLU() {
		return quantityVLU;
	}

	public void setQuantityVLU(int quantityVLU) {
		this.quantityVLU = quantityVLU;
	}

	public String getSizeDefinitionCode() {
		return sizeDefinitionCode;
	}

	public void setSizeDefinitionCode(String sizeDefinitionCode) {
		this.sizeDefinitionCode = sizeDefinitionCode;
	}

	public String getSizeDefinitionDescription() {
		return sizeDefinitionDescription;
	}

	public void setSizeDefinitionDescription(String sizeDefinitionDescription) {
		this.sizeDefinitionDescription = sizeDefinitionDescription;
	}

	public long getSizeDefinitionID() {
		return sizeDefinitionID;
	}

	public void setSizeDefinitionID(long sizeDefinitionID) {
		this.sizeDefinitionID = sizeDefinitionID;
	}
}
