/*
 * Holds one dispenser's settings as plain values with a getter and setter each, plus a link to the
 * DeliveryPoint object it is attached to; nothing is checked or derived, so unset numbers read 0,
 * the flag reads false and the rest read null.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryPoint;

/**
 * Garment dispenser of the garment module, with the values its persistence delegate loads and stores.
 */
public class GarmentDispenser extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private int interfaceType;
	private String code;
	/**
	 * A dispenser whose flag was never set reads false, the same as one explicitly set to false.
	 */
	private boolean useSecondaryID;
	private int dispenserNumber;
	private String description;
	/**
	 * The setter keeps the caller's DeliveryPoint instance, not a copy, so later changes to that
	 * object are visible here.
	 */
	private DeliveryPoint deliveryPoint;

	public GarmentDispenser() {
		super();
	}

	public GarmentDispenser(long id) {
		super(id);
	}

	public int getInterfaceType() {
		return interfaceType;
	}

	public void setInterfaceType(int interfaceType) {
		this.interfaceType = interfaceType;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public boolean isUseSecondaryID() {
		return useSecondaryID;
	}

	public void setUseSecondaryID(boolean useSecondaryID) {
		this.useSecondaryID = useSecondaryID;
	}

	public int getDispenserNumber() {
		return dispenserNumber;
	}

	public void setDispenserNumber(int dispenserNumber) {
		this.dispenserNumber = dispenserNumber;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public DeliveryPoint getDeliveryPoint() {
		return deliveryPoint;
	}

	public void setDeliveryPoint(DeliveryPoint deliveryPoint) {
		this.deliveryPoint = deliveryPoint;
	}

}
