/*
 * Holds, for one truck, product and size, three quantities stored side by side; no method here
 * adds or compares them. The baseline link is the only nullable number. It is a Long, so an absent
 * row is null and cannot be mistaken for an ID of zero.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * Quantity of a product size in a truck: the standard load, the variation delivered on top of
 * it and the virtual quantity still in the truck.
 */
public class TruckReload extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Truck truck;
	private Product product;
	private SizeDefinition sizeDefinition;
	/**
	 * The baseline type is a bare int with no values defined here; it is stored next to the link
	 * ID but not checked against it.
	 */
	private int baseLineType;
	/** row the quantities are based on, null when none */
	private Long baseLineTableLinkID;
	private int standardQtyInTruck;
	private int variationQtyInTruck;
	/**
	 * The virtual quantity is set on its own, not computed from the other two. Standard 20 and
	 * variation 5 do not make it 25 unless a caller stores that.
	 */
	private int virtualQtyInTruck;

	public TruckReload() {
		super();
	}

	public TruckReload(long id) {
		super(id);
	}

	public Truck getTruck() {
		return truck;
	}

	public void setTruck(Truck truck) {
		this.truck = truck;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public int getBaseLineType() {
		return baseLineType;
	}

	public void setBaseLineType(int baseLineType) {
		this.baseLineType = baseLineType;
	}

	public Long getBaseLineTableLinkID() {
		return baseLineTableLinkID;
	}

	public void setBaseLineTableLinkID(Long baseLineTableLinkID) {
		this.baseLineTableLinkID = baseLineTableLinkID;
	}

	public int getStandardQtyInTruck() {
		return standardQtyInTruck;
	}

	public void setStandardQtyInTruck(int standardQtyInTruck) {
		this.standardQtyInTruck = standardQtyInTruck;
	}

	public int getVariationQtyInTruck() {
		return variationQtyInTruck;
	}

	public void setVariationQtyInTruck(int variationQtyInTruck) {
		this.variationQtyInTruck = variationQtyInTruck;
	}

	public int getVirtualQtyInTruck() {
		return virtualQtyInTruck;
	}

	public void setVirtualQtyInTruck(int virtualQtyInTruck) {
		this.virtualQtyInTruck = virtualQtyInTruck;
	}
}
