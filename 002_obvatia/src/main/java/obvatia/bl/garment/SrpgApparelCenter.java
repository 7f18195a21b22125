/*
 * Collects one stock situation row for a supplier, product and size in a stock room: physical,
 * reserved and ordered quantities, the linked work order, buyer code and per-grade reservation,
 * plus two working lists. No method computes anything; values arrive through the setters and are
 * read back unchanged, so a sum such as sumWolOrdered holds whatever the caller stored. Both list
 * fields start as empty ArrayLists, so their getters return a list, not null, unless a setter is
 * given null.
 */
package obvatia.bl.garment;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;

/**
 * Srpg apparel center of the garment module, with the values its persistence delegate loads and stores.
 */
public class SrpgApparelCenter extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Supplier supplier;
	private StockDefinitionPerItem stockDefinitionPerItem;
	private StockRoom stockRoom;
	private Product product;
	private SizeDefinition sizeDefinition;
	/**
	 * The on-hand and reserved counts are int while the ordered count below is long; mixing them
	 * in arithmetic widens the result to long, e.g. 5 + 3L yields 8L.
	 */
	private int qtyPhysicalOnStock;
	private int qtyReserved;
	private long qtyOrdererd;
	private WorkOrder workOrder;
	private String buyerCode;
	private StockReservationPerGrade stockReservationPerGrade;
	private int sumWolOrdered;
	/**
	 * Raw ArrayList; its element type is not fixed here, so callers cast on read.
	 */
	private ArrayList workOrderLines = new ArrayList();
	/**
	 * Filled independently of workOrderLines; nothing here keeps the two lists aligned.
	 */
	private ArrayList workOrderNumbersForLog = new ArrayList();

	public SrpgApparelCenter() {
		super();
	}

	public SrpgApparelCenter(long id) {
		super(id);
	}

	public Supplier getSupplier() {
		return supplier;
	}

	public void setSupplier(Supplier supplier) {
		this.supplier = supplier;
	}

	public StockDefinitionPerItem getStockDefinitionPerItem() {
		return stockDefinitionPerItem;
	}

	public void setStockDefinitionPerItem(StockDefinitionPerItem stockDefinitionPerItem) {
		this.stockDefinitionPerItem = stockDefinitionPerItem;
	}

	public StockRoom getStockRoom() {
		return stockRoom;
	}

	public void setStockRoom(StockRoom stockRoom) {
		this.stockRoom = stockRoom;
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

	public int getQtyPhysicalOnStock() {
		return qtyPhysicalOnStock;
	}

	public void setQtyPhysicalOnStock(int qtyPhysicalOnStock) {
		this.qtyPhysicalOnStock = qtyPhysicalOnStock;
	}

	public int getQtyReserved() {
		return qtyReserved;
	}

	public void setQtyReserved(int qtyReserved) {
		this.qtyReserved = qtyReserved;
	}

	public long getQtyOrdererd() {
		return qtyOrdererd;
	}

	public void setQtyOrdererd(long qtyOrdererd) {
		this.qtyOrdererd = qtyOrdererd;
	}

	public WorkOrder getWorkOrder() {
		return workOrder;
	}

	public void setWorkOrder(WorkOrder workOrder) {
		this.workOrder = workOrder;
	}

	public String getBuyerCode() {
		return buyerCode;
	}

	public void setBuyerCode(String buyerCode) {
		this.buyerCode = buyerCode;
	}

	public StockReservationPerGrade getStockReservationPerGrade() {
		return stockReservationPerGrade;
	}

	public void setStockReservationPerGrade(StockReservationPerGrade stockReservationPerGrade) {
		this.stockReservationPerGrade = stockReservationPerGrade;
	}

	public int getSumWolOrdered() {
		return sumWolOrdered;
	}

	public void setSumWolOrdered(int sumWolOrdered) {
		this.sumWolOrdered = sumWolOrdered;
	}

	/**
	 * Returns the live list, not a copy, so adding to the result changes this object's state.
	 */
	public ArrayList getWorkOrderLines() {
		return workOrderLines;
	}

	/**
	 * Stores the given reference itself; later changes the caller makes to that list show through
	 * this object.
	 */
	public void setWorkOrderLines(ArrayList workOrderLines) {
		this.workOrderLines = workOrderLines;
	}

	public ArrayList getWorkOrderNumbersForLog() {
		return workOrderNumbersForLog;
	}

	public void setWorkOrderNumbersForLog(ArrayList workOrderNumbersForLog) {
		this.workOrderNumbersForLog = workOrderNumbersForLog;
	}

}
