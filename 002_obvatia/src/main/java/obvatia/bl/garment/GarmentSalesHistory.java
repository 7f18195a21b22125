/*
 * Holds one garment sales record: the item and product sold, the customer, department and wearer
 * employment it went to, the stock room it came from, and its price, discount, amount, currency
 * and period. Every value is a plain field with a getter and setter, and nothing is computed.
 * Related fields, such as the amount and the price, or the date and the year, week and day, match
 * only if callers set them that way. Unset references read null and unset numbers read zero.
 */
package obvatia.bl.garment;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;

/**
 * Garment sales history of the garment module, with the values its persistence delegate loads and stores.
 */
public class GarmentSalesHistory extends PersistentObject {

	/**
	 * Version number used by Java serialization; changing it breaks reading instances serialized
	 * under the old value.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Two separate BusinessUnit references, one for invoicing and one for processing (below); they
	 * may be the same object or differ, and nothing here links them.
	 */
	private BusinessUnit invoiceBusinessUnit;
	private UniqueItem uniqueItem;
	private int quantity;
	/**
	 * A Timestamp, so it carries the time of day; the year, week and day fields below are separate
	 * ints and aren't derived from it.
	 */
	private Timestamp salesdate;
	private boolean customerRelated;
	/**
	 * Stored as a double exactly as given; nothing in this class uses it in a calculation, so its
	 * scale is set by the code that fills it.
	 */
	private double resValPercentage;
	/**
	 * A bare int status code, unlike GDTransaction, which uses a Status object; no values are
	 * defined here.
	 */
	private int status;
	private int year;
	private int week;
	private int day;
	private WorkOrderLine workOrderLine;
	private Product product;
	private WearerEmployment wearerEmployment;
	private BusinessUnit processBusinessUnit;
	private SizeDefinition sizeDefinition;
	private double salesPrice;
	private double discountPercentage;
	/**
	 * Not computed from salesPrice, discountPercentage or quantity: it holds whatever setAmount
	 * was given. Like the other doubles it is binary floating point, so amounts such as 0.1 aren't
	 * exact.
	 */
	private double amount;
	private DistributionPoint distributionPoint;
	private Customer customer;
	private Department department;
	private QualityGrade qualityGrade;
	private StockRoom stockRoom;
	private Currency currency;
	private ReasonCode reasonCode;
	/**
	 * A String held apart from the uniqueItem reference; setting one doesn't change the other.
	 */
	private String primaryID;

	public GarmentSalesHistory() {
		super();
	}

	public GarmentSalesHistory(long id) {
		super(id);
	}

	public BusinessUnit getInvoiceBusinessUnit() {
		return invoiceBusinessUnit;
	}

	public void setInvoiceBusinessUnit(BusinessUnit invoiceBusinessUnit) {
		this.invoiceBusinessUnit = invoiceBusinessUnit;
	}

	public UniqueItem getUniqueItem() {
		return uniqueItem;
	}

	public void setUniqueItem(UniqueItem uniqueItem) {
		this.uniqueItem = uniqueItem;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public Timestamp getSalesdate() {
		return salesdate;
	}

	/**
	 * Keeps the caller's Timestamp instance, not a copy, so mutating that object afterwards
	 * changes this record's date.
	 */
	public void setSalesdate(Timestamp salesdate) {
		this.salesdate = salesdate;
	}

	public boolean isCustomerRelated() {
		return customerRelated;
	}

	public void setCustomerRelated(boolean customerRelated) {
		this.customerRelated = customerRelated;
	}

	public double getResValPercentage() {
		return resValPercentage;
	}

	public void setResValPercentage(double resValPercentage) {
		this.resValPercentage = resValPercentage;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getWeek() {
		return week;
	}

	public void setWeek(int week) {
		this.week = week;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public WorkOrderLine getWorkOrderLine() {
		return workOrderLine;
	}

	public void setWorkOrderLine(WorkOrderLine workOrderLine) {
		this.workOrderLine = workOrderLine;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public WearerEmployment getWearerEmployment() {
		return wearerEmployment;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment) {
		this.wearerEmployment = wearerEmployment;
	}

	public BusinessUnit getProcessBusinessUnit() {
		return processBusinessUnit;
	}

	public void setProcessBusinessUnit(BusinessUnit processBusinessUnit) {
		this.processBusinessUnit = processBusinessUnit;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public double getSalesPrice() {
		return salesPrice;
	}

	public void setSalesPrice(double salesPrice) {
		this.salesPrice = salesPrice;
	}

	public double getDiscountPercentage() {
		return discountPercentage;
	}

	public void setDiscountPercentage(double discountPercentage) {
		this.discountPercentage = discountPercentage;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Department getDepartment() {
		return department;
	}

	public void setDepartment(Department department) {
		this.department = department;
	}

	public QualityGrade getQualityGrade() {
		return qualityGrade;
	}

	public void setQualityGrade(QualityGrade qualityGrade) {
		this.qualityGrade = qualityGrade;
	}

	public StockRoom getStockRoom() {
		return stockRoom;
	}

	public void setStockRoom(StockRoom stockRoom) {
		this.stockRoom = stockRoom;
	}

	public Currency getCurrency() {
		return currency;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}

}
