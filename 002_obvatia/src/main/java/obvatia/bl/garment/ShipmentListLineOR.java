/*
 * Holds one line of a ShipmentListOR. The line gives a product, size and finishing method, the
 * quantity shipped in a numbered transport unit, and a sterile value. Each value has a plain
 * getter and setter with no checks.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * Shipment list line or of the garment module, with the values its persistence delegate loads and stores.
 */
public class ShipmentListLineOR extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * ShipmentListOR keeps no collection of its lines, so this link runs only from line to list.
	 */
	private ShipmentListOR shipmentListOR;
	private int transportUnitNumber;
	/**
	 * An int, not a boolean, and any value is stored as given.
	 */
	private int sterile;
	/**
	 * Defaults to 0 when never set.
	 */
	private int quantityShipped;
	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;

	public ShipmentListLineOR() {
		super();
	}

	public ShipmentListLineOR(long id) {
		super(id);
	}

	public ShipmentListOR getShipmentListOR() {
		return shipmentListOR;
	}

	public void setShipmentListOR(ShipmentListOR shipmentListOR) {
		this.shipmentListOR = shipmentListOR;
	}

	public int getTransportUnitNumber() {
		return transportUnitNumber;
	}

	public void setTransportUnitNumber(int transportUnitNumber) {
		this.transportUnitNumber = transportUnitNumber;
	}

	public int getSterile() {
		return sterile;
	}

	public void setSterile(int sterile) {
		this.sterile = sterile;
	}

	public int getQuantityShipped() {
		return quantityShipped;
	}

	public void setQuantityShipped(int quantityShipped) {
		this.quantityShipped = quantityShipped;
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

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

}
