/*
 * Serializable holder for a product's id, code, description, group id, sort group, merchandise
 * type and active flag.
 */
package obvatia.dto.ra;

import java.io.Serializable;

/**
 * Product data exchanged with the Route Assistant app.
 */
public class ProductDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Unset means false, so a product built without setActiveYN reads as inactive.
	 */
	private boolean activeYN;
	private long id;
	private String productCode;
	private String productDesc;
	/**
	 * Holds only the group's id, not a group object; turning it into a group is left to the
	 * caller.
	 */
	private long productGroupID;
	/**
	 * A string, unlike productGroupID, stored exactly as set.
	 */
	private String productSortGroup;
	/**
	 * Raw int with no range check; its values are not defined in this class.
	 */
	private int typeOfMerchandise;

	public ProductDTO() {
	}

	public boolean isActiveYN() {
		return activeYN;
	}

	public void setActiveYN(boolean activeYN) {
		this.activeYN = activeYN;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public String getProductDesc() {
		return productDesc;
	}

	public void setProductDesc(String productDesc) {
		this.productDesc = productDesc;
	}

	public long getProductGroupID() {
		return productGroupID;
	}

	public void setProductGroupID(long productGroupID) {
		this.productGroupID = productGroupID;
	}

	public String getProductSortGroup() {
		return productSortGroup;
	}

	public void setProductSortGroup(String productSortGroup) {
		this.productSortGroup = productSortGroup;
	}

	public int getTypeOfMerchandise() {
		return typeOfMerchandise;
	}

	public void setTypeOfMerchandise(int typeOfMerchandise) {
		this.typeOfMerchandise = typeOfMerchandise;
	}
}
