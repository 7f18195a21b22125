/*
 * Links a product to a stockroom and a customer, with a customer-owned marker held as a String and
 * an integer grade category. The class only stores these references and values through getters and
 * setters, and the ID constructor leaves all of them null or zero.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.product.Product;

/**
 * Stock room product of the garment module, with the values its persistence delegate loads and stores.
 */
public class StockRoomProduct extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Product product;
	private Customer customer;
	/**
	 * A String here, while the stock service passes customer ownership as a boolean; no conversion
	 * happens in this class.
	 */
	private String customerOwned;
	private int supplyChainPerGradeCategory;
	/**
	 * Spelled stockroom, so its accessors are getStockroom and setStockroom, unlike getStockRoom
	 * on StockRoomLocation.
	 */
	private StockRoom stockroom;

	public StockRoomProduct() {
		super();
	}

	public StockRoomProduct(long id) {
		super(id);
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public String getCustomerOwned() {
		return customerOwned;
	}

	public void setCustomerOwned(String customerOwned) {
		this.customerOwned = customerOwned;
	}

	public int getSupplyChainPerGradeCategory() {
		return supplyChainPerGradeCategory;
	}

	public void setSupplyChainPerGradeCategory(int supplyChainPerGradeCategory) {
		this.supplyChainPerGradeCategory = supplyChainPerGradeCategory;
	}

	public StockRoom getStockroom() {
		return stockroom;
	}

	public void setStockroom(StockRoom stockroom) {
		this.stockroom = stockroom;
	}

}
