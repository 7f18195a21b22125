/*
 * Ties a StockTransaction to the WorkOrderLine it was booked for, together with the quantity. The
 * setters store their values as given.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Work order stock transaction of the garment module, with the values its persistence delegate loads and stores.
 */
public class WorkOrderStockTransaction extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private StockTransaction stockTransaction;
	private WorkOrderLine workOrderLine;
	/**
	 * An int with no sign or range enforced here; callers decide what values are valid.
	 */
	private int quantity;

	public WorkOrderStockTransaction() {
		super();
	}

	public WorkOrderStockTransaction(long id) {
		super(id);
	}

	public StockTransaction getStockTransaction() {
		return stockTransaction;
	}

	public void setStockTransaction(StockTransaction stockTransaction) {
		this.stockTransaction = stockTransaction;
	}

	public WorkOrderLine getWorkOrderLine() {
		return workOrderLine;
	}

	public void setWorkOrderLine(WorkOrderLine workOrderLine) {
		this.workOrderLine = workOrderLine;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

}
