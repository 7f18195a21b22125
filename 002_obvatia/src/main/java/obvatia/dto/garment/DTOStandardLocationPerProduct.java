/*
 * Describes a standard stockroom location for a product. It links a DTOCodeDesc product, a
 * DTONumber customer and a nested DTOStockroomLocation. It adds the active, customerOwned and
 * definePerSize flags, an allowed grade, a priority, a merchandise type number, a standard truck
 * load, the current stock, and user and timestamp fields.
 */
package obvatia.dto.garment;

import java.io.Serializable;
import java.sql.Timestamp;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.DTONumber;

/**
 * Standard location per product data (transfer object).
 */
public class DTOStandardLocationPerProduct implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The value is stored as given, and no method in this class computes or updates it.
	 */
	private int currentStock;
	private DTONumber dtoCustomer;
	private DTOCodeDesc dtoProduct;
	/**
	 * The location is a nested DTOStockroomLocation, unlike the flat codes in DTOPickList and
	 * DTOStockTransaction. It is null until set, so callers must check it before reading its
	 * codes.
	 */
	private DTOStockroomLocation stockRoomLocation;
	/**
	 * Booleans default to false, so a new instance is inactive, not customer owned and not defined
	 * per size until its setters are called.
	 */
	private boolean active;
	/**
	 * A single String, not a list, and the class does not check it against any grade.
	 */
	private String allowedGrade;
	private boolean customerOwned;
	private boolean definePerSize;
	/**
	 * A plain int with no range enforced, and nothing in this class orders instances by it.
	 */
	private int priority;
	private int productTypeOfMerchandise;
	private int standardTruckLoad;
	private long systemUserID;
	private Timestamp timestamp;
	private long id;

	public DTOStandardLocationPerProduct() {
	}

	/**
	 * Sets only the ID, leaving the three nested objects and the timestamp null and all numbers 0.
	 */
	public DTOStandardLocationPerProduct(long id) {
		this.id = id;
	}

	public int getCurrentStock() {
		return currentStock;
	}

	public void setCurrentStock(int currentStock) {
		this.currentStock = currentStock;
	}

	public DTONumber getDtoCustomer() {
		return dtoCustomer;
	}

	public void setDtoCustomer(DTONumber dtoCustomer) {
		this.dtoCustomer = dtoCustomer;
	}

	public DTOCodeDesc getDtoProduct() {
		return dtoProduct;
	}

	public void setDtoProduct(DTOCodeDesc dtoProduct) {
		this.dtoProduct = dtoProduct;
	}

	public DTOStockroomLocation getStockRoomLocation() {
		return stockRoomLocation;
	}

	public void setStockRoomLocation(DTOStockroomLocation stockRoomLocation) {
		this.stockRoomLocation = stockRoomLocation;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getAllowedGrade() {
		return allowedGrade;
	}

	public void setAllowedGrade(String allowedGrade) {
		this.allowedGrade = allowedGrade;
	}

	public boolean isCustomerOwned() {
		return customerOwned;
	}

	public void setCustomerOwned(boolean customerOwned) {
		this.customerOwned = customerOwned;
	}

	public boolean isDefinePerSize() {
		return definePerSize;
	}

	public void setDefinePerSize(boolean definePerSize) {
		this.definePerSize = definePerSize;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getProductTypeOfMerchandise() {
		return productTypeOfMerchandise;
	}

	public void setProductTypeOfMerchandise(int productTypeOfMerchandise) {
		this.productTypeOfMerchandise = productTypeOfMerchandise;
	}

	public int getStandardTruckLoad() {
		return standardTruckLoad;
	}

	public void setStandardTruckLoad(int standardTruckLoad) {
		this.standardTruckLoad = standardTruckLoad;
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

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}
}
