/*
 * Defines how one product and size is stocked in a stock room: a default supplier, new and used
 * minimum and maximum quantities, customer ownership, consumption type and ranking, supply chain
 * settings, the linked stock room product and two lists. The list of StockReservationPerGrade
 * objects is typed while the supply chain rule list is raw. StockReservationPerGrade refers back
 * to this type through its own field, and its fromDTOStockReservationPerGrade builds a new
 * instance of this class from an id alone. All accessors store and return values directly.
 */
package obvatia.bl.garment;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;

/**
 * Stock definition per item of the garment module, with the values its persistence delegate loads and stores.
 */
public class StockDefinitionPerItem extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Supplier defaultSupplier;
	private Product product;
	private SizeDefinition sizeDefinition;
	/**
	 * Min and max quantities are longs set one at a time; no setter compares them, so a minimum
	 * above the maximum, such as minQtyNew 10 with maxQtyNew 5, is accepted here.
	 */
	private long minQtyNew;
	private long minQtyUsed;
	private StockRoom stockRoom;
	/**
	 * customerOwned and customer are set independently; true with a null customer, or false with a
	 * customer set, are both kept as given.
	 */
	private boolean customerOwned;
	private Customer customer;
	private long maxQtyNew;
	private long maxQtyUsed;
	private int productConsumptionType;
	private int productConsumptionRanking;
	/**
	 * The supply chain and consumption fields are ints with no bounds and read 0 until set.
	 */
	private int supplyChainPerGradeCategory;
	private StockRoomProduct stockroomProduct;
	private int supplyChainDefinition;
	/**
	 * Raw list; its element type is not fixed, so entries come back as Object.
	 */
	private ArrayList allSupplyChainRules = new ArrayList();
	/**
	 * Starts empty; the getter returns this same list object, so callers add reservations to it in
	 * place.
	 */
	private ArrayList<StockReservationPerGrade> allStockReservationsPerGrade = new ArrayList<>();

	public StockDefinitionPerItem() {
		super();
	}

	public StockDefinitionPerItem(long id) {
		super(id);
	}

	public Supplier getDefaultSupplier() {
		return defaultSupplier;
	}

	public void setDefaultSupplier(Supplier defaultSupplier) {
		this.defaultSupplier = defaultSupplier;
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

	public long getMinQtyNew() {
		return minQtyNew;
	}

	public void setMinQtyNew(long minQtyNew) {
		this.minQtyNew = minQtyNew;
	}

	public long getMinQtyUsed() {
		return minQtyUsed;
	}

	public void setMinQtyUsed(long minQtyUsed) {
		this.minQtyUsed = minQtyUsed;
	}

	public StockRoom getStockRoom() {
		return stockRoom;
	}

	public void setStockRoom(StockRoom stockRoom) {
		this.stockRoom = stockRoom;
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

	public long getMaxQtyNew() {
		return maxQtyNew;
	}

	public void setMaxQtyNew(long maxQtyNew) {
		this.maxQtyNew = maxQtyNew;
	}

	public long getMaxQtyUsed() {
		return maxQtyUsed;
	}

	public void setMaxQtyUsed(long maxQtyUsed) {
		this.maxQtyUsed = maxQtyUsed;
	}

	public int getProductConsumptionType() {
		return productConsumptionType;
	}

	public void setProductConsumptionType(int productConsumptionType) {
		this.productConsumptionType = productConsumptionType;
	}

	public int getProductConsumptionRanking() {
		return productConsumptionRanking;
	}

	public void setProductConsumptionRanking(int productConsumptionRanking) {
		this.productConsumptionRanking = productConsumptionRanking;
	}

	public int getSupplyChainPerGradeCategory() {
		return supplyChainPerGradeCategory;
	}

	public void setSupplyChainPerGradeCategory(int supplyChainPerGradeCategory) {
		this.supplyChainPerGradeCategory = supplyChainPerGradeCategory;
	}

	public StockRoomProduct getStockroomProduct() {
		return stockroomProduct;
	}

	public void setStockroomProduct(StockRoomProduct stockroomProduct) {
		this.stockroomProduct = stockroomProduct;
	}

	public int getSupplyChainDefinition() {
		return supplyChainDefinition;
	}

	public void setSupplyChainDefinition(int supplyChainDefinition) {
		this.supplyChainDefinition = supplyChainDefinition;
	}

	public ArrayList getAllSupplyChainRules() {
		return allSupplyChainRules;
	}

	public void setAllSupplyChainRules(ArrayList allSupplyChainRules) {
		this.allSupplyChainRules = allSupplyChainRules;
	}

	public ArrayList<StockReservationPerGrade> getAllStockReservationsPerGrade() {
		return allStockReservationsPerGrade;
	}

	/**
	 * Replaces the list reference; the reservations inside are not given a back reference to this
	 * definition here.
	 */
	public void setAllStockReservationsPerGrade(ArrayList<StockReservationPerGrade> allStockReservationsPerGrade) {
		this.allStockReservationsPerGrade = allStockReservationsPerGrade;
	}

}
