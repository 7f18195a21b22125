/*
 * Mutable bean for one charge of fabric: the charge text and its date, a consumed count, and
 * references to the fabric, the supplier and the stock room, each held as given.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.StockRoom;

import java.sql.Date;

/**
 * Fabric Charge business object of the product catalogue, as loaded and stored by its persistence delegate.
 */
public class FabricCharge extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Text kept apart from chargeDate; neither setter touches the other field.
	 */
	private String charge;
	private Date chargeDate;
	/**
	 * A short, so -32768 to 32767; defaults to 0, and this class never changes it except through
	 * the setter.
	 */
	private short consumed;
	private Fabric fabric;
	private StockRoom stockRoom;
	private Supplier supplier;

	public FabricCharge() {
		super();
	}

	public FabricCharge(long id) {
		super(id);
	}

	public short getConsumed() {
		return consumed;
	}

	public void setConsumed(short consumed) {
		this.consumed = consumed;
	}

	public StockRoom getStockRoom() {
		return stockRoom;
	}

	public void setStockRoom(StockRoom stockRoom) {
		this.stockRoom = stockRoom;
	}

	public Date getChargeDate() {
		return chargeDate;
	}

	/**
	 * Keeps the caller's mutable java.sql.Date reference rather than a copy.
	 */
	public void setChargeDate(Date chargeDate) {
		this.chargeDate = chargeDate;
	}

	public String getCharge() {
		return charge;
	}

	public void setCharge(String charge) {
		this.charge = charge;
	}

	public Supplier getSupplier() {
		return supplier;
	}

	public void setSupplier(Supplier supplier) {
		this.supplier = supplier;
	}

	public Fabric getFabric() {
		return fabric;
	}

	public void setFabric(Fabric fabric) {
		this.fabric = fabric;
	}
}
