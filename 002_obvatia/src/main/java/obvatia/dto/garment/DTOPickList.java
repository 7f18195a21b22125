/*
 * Carries one pick list line as a flat record. It holds the pick list's ID and number, the line
 * ID, the stockroom location as an ID plus area, row and location codes, the product, size and
 * grade, and the quantity to pick beside the quantity picked. Each value has its own accessor
 * pair, with no checks and no derived fields.
 */
package obvatia.dto.garment;

import java.io.Serializable;

/**
 * Pick list line to be picked on a picking assistant device.
 */
public class DTOPickList implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * These are three independent longs, all 0 until set, and none is derived from another.
	 */
	private long pickListID;
	private long pickListLineID;
	private long pickListNumber;
	/**
	 * The location is kept both as this ID and as the three codes below, each set separately. They
	 * agree only when the caller fills them from the same location.
	 */
	private long stockRoomLocationID;
	private String areaCode;
	private String rowCode;
	private String locationCode;
	private String productCode;
	private String productDescription;
	private String sizeCode;
	private String sizeDescription;
	/**
	 * Only the grade code is carried, with no grade description, unlike the product and size
	 * fields.
	 */
	private String gradeCode;
	/**
	 * Neither quantity is bounded by the other: the setters accept any int, so quantityPicked may
	 * exceed quantityToPick or go negative. The amount still open, for example 5 to pick and 3
	 * picked, is left for callers to work out as 5 - 3 = 2.
	 */
	private int quantityToPick;
	private int quantityPicked;

	public DTOPickList() {
	}

	public long getPickListID() {
		return pickListID;
	}

	public void setPickListID(long pickListID) {
		this.pickListID = pickListID;
	}

	public long getPickListLineID() {
		return pickListLineID;
	}

	public void setPickListLineID(long pickListLineID) {
		this.pickListLineID = pickListLineID;
	}

	public long getPickListNumber() {
		return pickListNumber;
	}

	public void setPickListNumber(long pickListNumber) {
		this.pickListNumber = pickListNumber;
	}

	public long getStockRoomLocationID() {
		return stockRoomLocationID;
	}

	public void setStockRoomLocationID(long stockRoomLocationID) {
		this.stockRoomLocationID = stockRoomLocationID;
	}

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	public String getRowCode() {
		return rowCode;
	}

	public void setRowCode(String rowCode) {
		this.rowCode = rowCode;
	}

	public String getLocationCode() {
		return locationCode;
	}

	public void setLocationCode(String locationCode) {
		this.locationCode = locationCode;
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

	public String getGradeCode() {
		return gradeCode;
	}

	public void setGradeCode(String gradeCode) {
		this.gradeCode = gradeCode;
	}

	public int getQuantityToPick() {
		return quantityToPick;
	}

	public void setQuantityToPick(int quantityToPick) {
		this.quantityToPick = quantityToPick;
	}

	public int getQuantityPicked() {
		return quantityPicked;
	}

	public void setQuantityPicked(int quantityPicked) {
		this.quantityPicked = quantityPicked;
	}
}
