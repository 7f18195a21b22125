/*
 * Describes a standard stock room location for one product: priority, whether it is customer owned
 * and for which customer, an allowed grade, active and per-size switches, a standard truck load
 * and current stock. The allSizes list starts empty and is held by reference, and the dbFlag
 * starts as a space. Nothing here ties customerOwned to customer or definePerSize to allSizes;
 * callers keep them consistent.
 */
package obvatia.bl.garment;

import java.util.ArrayList;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.product.Product;

/**
 * Standard location per product of the garment module, with the values its persistence delegate loads and stores.
 */
public class StandardLocationPerProduct extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	private Product product;
	/**
	 * Plain int with no bounds; it is 0 until set, as are the truck load and current stock.
	 */
	private int priority;
	private boolean customerOwned;
	private Customer customer;
	private String allowedGrade;
	private boolean definePerSize;
	private boolean active;
	private StockRoomLocation stockRoomLocation;
	/**
	 * Kept apart from the per-size loads in StandardLocationPerSize; no code here sums or compares
	 * them.
	 */
	private int standardTruckLoad;
	private int currentStock;
	/**
	 * Raw list shared with callers: getAllSizes hands out this same object and setAllSizes
	 * replaces it without copying, and a null passed in makes the getter return null.
	 */
	private ArrayList allSizes = new ArrayList();
	/**
	 * Space by default, changed only through setDbFlag.
	 */
	private char dbFlag = ' ';

	public StandardLocationPerProduct() {
		super();
	}

	public StandardLocationPerProduct(long id) {
		super(id);
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public boolean isCustomerOwned() {
		return customerOwned;
	}

	public void setCustomerOwned(boolean customerOwned) {
		this.customerOwned = customerOwned;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public String getAllowedGrade() {
		return allowedGrade;
	}

	public void setAllowedGrade(String allowedGrade) {
		this.allowedGrade = allowedGrade;
	}

	public boolean isDefinePerSize() {
		return definePerSize;
	}

	public void setDefinePerSize(boolean definePerSize) {
		this.definePerSize = definePerSize;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public StockRoomLocation getStockRoomLocation() {
		return stockRoomLocation;
	}

	public void setStockRoomLocation(StockRoomLocation stockRoomLocation) {
		this.stockRoomLocation = stockRoomLocation;
	}

	public int getStandardTruckLoad() {
		return standardTruckLoad;
	}

	public void setStandardTruckLoad(int standardTruckLoad) {
		this.standardTruckLoad = standardTruckLoad;
	}

	public int getCurrentStock() {
		return currentStock;
	}

	public void setCurrentStock(int currentStock) {
		this.currentStock = currentStock;
	}

	public ArrayList getAllSizes() {
		return allSizes;
	}

	public void setAllSizes(ArrayList allSizes) {
		this.allSizes = allSizes;
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

}
