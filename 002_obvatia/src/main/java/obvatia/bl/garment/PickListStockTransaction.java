/*
 * Links a PickListLine to a StockTransaction with a quantity, each held as set.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Pick list stock transaction of the garment module, with the values its persistence delegate loads and stores.
 */
public class PickListStockTransaction extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private PickListLine pickListLine;
	/**
	 * An int with no sign or range check, so a negative quantity is stored as given.
	 */
	private int quantity;
	/**
	 * Kept as a reference to the caller's StockTransaction, not a copy.
	 */
	private StockTransaction stockTransaction;

	public PickListStockTransaction() {
		super();
	}

	public PickListStockTransaction(long id) {
		super(id);
	}

	public PickListLine getPickListLine() {
		return pickListLine;
	}

	public void setPickListLine(PickListLine pickListLine) {
		this.pickListLine = pickListLine;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public StockTransaction getStockTransaction() {
		return stockTransaction;
	}

	public void setStockTransaction(StockTransaction stockTransaction) {
		this.stockTransaction = stockTransaction;
	}

}
