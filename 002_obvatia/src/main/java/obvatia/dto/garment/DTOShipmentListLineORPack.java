/*
 * Records one packed unique item on a shipment list line. It holds the item's primary ID, the line
 * ID, the unique item ID, a sterile flag and a deposit stock location. It also holds DTOCode
 * values for stay, status, product, size definition and finishing method, plus a system user ID
 * and a timestamp.
 */
package obvatia.dto.garment;

import java.io.Serializable;
import java.sql.Timestamp;
import obvatia.dto.DTOCode;

/**
 * Shipment list line OR pack data (transfer object).
 */
public class DTOShipmentListLineORPack implements Serializable {

	/**
	 * Serializing an instance also serializes every non-null DTOCode and the Timestamp. If a field
	 * holds an object that is not Serializable, it fails with NotSerializableException.
	 */
	private static final long serialVersionUID = 1L;

	private long id;
	private String primaryID;
	/**
	 * A plain long holding the line's ID rather than a DTOShipmentListLineOR reference, so the two
	 * objects are linked only by matching IDs.
	 */
	private long shipmentlistlineORId;
	/**
	 * The code-valued fields hold DTOCode references and are null until set. The setters keep the
	 * object given, so later changes to it show through here.
	 */
	private DTOCode stay;
	private long uniqueItemID;
	/**
	 * false until set, so an instance whose flag was never filled reads as not sterile.
	 */
	private boolean sterile;
	private long buID;
	private String depositStockLocation;
	private long systemUserID;
	/**
	 * java.sql.Timestamp keeps nanoseconds. It is mutable and stored by reference, like the
	 * DTOCode fields.
	 */
	private Timestamp timestamp;
	private DTOCode status;
	private DTOCode product;
	private DTOCode sizeDefinition;
	private DTOCode finishingMethod;

	public DTOShipmentListLineORPack() {
	}

	/**
	 * Sets only the ID. Object fields stay null, numbers stay 0 and sterile stays false.
	 */
	public DTOShipmentListLineORPack(long id) {
		this.id = id;
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}

	public long getShipmentlistlineORId() {
		return shipmentlistlineORId;
	}

	public void setShipmentlistlineORId(long shipmentlistlineORId) {
		this.shipmentlistlineORId = shipmentlistlineORId;
	}

	public DTOCode getStay() {
		return stay;
	}

	public void setStay(DTOCode stay) {
		this.stay = stay;
	}

	public long getUniqueItemID() {
		return uniqueItemID;
	}

	public void setUniqueItemID(long uniqueItemID) {
		this.uniqueItemID = uniqueItemID;
	}

	public boolean isSterile() {
		return sterile;
	}

	public void setSterile(boolean sterile) {
		this.sterile = sterile;
	}

	public long getBuID() {
		return buID;
	}

	public void setBuID(long buID) {
		this.buID = buID;
	}

	public String getDepositStockLocation() {
		return depositStockLocation;
	}

	public void setDepositStockLocation(String depositStockLocation) {
		this.depositStockLocation = depositStockLocation;
	}

	public long getSystemUserID() {
		return systemUserID;
	}

	public void setSystemUserID(long systemUserID) {
		this.systemUserID = systemUserID;
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}

	public DTOCode getStatus() {
		return status;
	}

	public void setStatus(DTOCode status) {
		this.status = status;
	}

	public DTOCode getProduct() {
		return product;
	}

	public void setProduct(DTOCode product) {
		this.product = product;
	}

	public DTOCode getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(DTOCode sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public DTOCode getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(DTOCode finishingMethod) {
		this.finishingMethod = finishingMethod;
	}
}
