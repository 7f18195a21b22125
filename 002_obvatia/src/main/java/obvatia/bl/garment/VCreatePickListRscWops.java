/*
 * Holds one row of stock-side pick-list values that a query fills: stockroom ids, the reservation
 * per grade, stock type, quality grade, product, size, work order, quantity and the ids of the
 * work order lines involved. Values go in through the setters and come out unchanged through the
 * getters. No method relates one field to another.
 */
package obvatia.bl.garment;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * VCreatePickListRscWops: read-only values of the garment module, filled by a query and passed to the caller.
 */
public class VCreatePickListRscWops extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The two stockrooms are kept as plain long ids, while the product, size, grade, work order
	 * and reservation are object references. A stockroom that was never set reads as 0, not null.
	 */
	private long stockroom_id;
	private long truckstockroom_id;
	private StockReservationPerGrade stockReservationPerGrade;
	/**
	 * stockType and delFromActive are plain ints that nothing here checks. Each keeps the value
	 * the query wrote, or 0 if it was never set.
	 */
	private int stockType;
	private WorkOrder workOrder;
	private int quantity;
	private int delFromActive;
	private QualityGrade qualityGrade;
	private Product product;
	private SizeDefinition sizeDefinition;
	/**
	 * Starts empty, so it is non-null until the setter is given null. The getter returns this same
	 * list, so changes made by a caller show up here. The setter stores the caller's list
	 * reference, not a copy.
	 */
	private ArrayList workOrderLineIDs = new ArrayList();

	public VCreatePickListRscWops() {
		super();
	}

	/**
	 * Passes the given id to PersistentObject's constructor; the no-argument form above leaves the
	 * id to that class's default.
	 */
	public VCreatePickListRscWops(long id) {
		super(id);
	}

	public long getStockroom_id() {
		return stockroom_id;
	}

	public void setStockroom_id(long stockroom_id) {
		this.stockroom_id = stockroom_id;
	}

	public long getTruckstockroom_id() {
		return truckstockroom_id;
	}

	public void setTruckstockroom_id(long truckstockroom_id) {
		this.truckstockroom_id = truckstockroom_id;
	}

	public StockReservationPerGrade getStockReservationPerGrade() {
		return stockReservationPerGrade;
	}

	public void setStockReservationPerGrade(StockReservationPerGrade stockReservationPerGrade) {
		this.stockReservationPerGrade = stockReservationPerGrade;
	}

	public int getStockType() {
		return stockType;
	}

	public void setStockType(int stockType) {
		this.stockType = stockType;
	}

	public WorkOrder getWorkOrder() {
		return workOrder;
	}

	public void setWorkOrder(WorkOrder workOrder) {
		this.workOrder = workOrder;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public int getDelFromActive() {
		return delFromActive;
	}

	public void setDelFromActive(int delFromActive) {
		this.delFromActive = delFromActive;
	}

	public QualityGrade getQualityGrade() {
		return qualityGrade;
	}

	public void setQualityGrade(QualityGrade qualityGrade) {
		this.qualityGrade = qualityGrade;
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

	public ArrayList getWorkOrderLineIDs() {
		return workOrderLineIDs;
	}

	public void setWorkOrderLineIDs(ArrayList workOrderLineIDs) {
		this.workOrderLineIDs = workOrderLineIDs;
	}

}
