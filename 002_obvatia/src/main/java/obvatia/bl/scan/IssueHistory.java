/*
 * Keeps one issue as flat fields: what went out (unique item or product, size and quantity, plus a
 * substitute product and size), to whom (customer, wearer employment, distribution point), from
 * where (stock room and location, work order, workstation) and the money fields. Each accessor
 * reads or writes one field without checks or derived values; unset references are null, numbers 0
 * and flags false, except fromNonUniqueStock, which is a Boolean and starts as null.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.sql.Date;

/**
 * History of an issue: an item or a quantity of non-unique items given to a wearer, department or distribution point, with the preparation charge.
 */
public class IssueHistory extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Three money fields are kept apart, amount, prepCharge and specialSizeChargePrice, all
	 * doubles; no method here sums them or derives one from another.
	 */
	private double amount;
	/**
	 * Assign date and circulation date are java.sql.Date objects stored and returned without
	 * copies.
	 */
	private Date assignDate;
	private Customer customer;
	private boolean customerOwned;
	private DistributionPoint distributionPoint;
	/**
	 * Three business units are held, forBusinessUnit, processBusinessUnit and
	 * invoicedBusinessUnit; they are independent and may point at the same unit.
	 */
	private BusinessUnit forBusinessUnit;
	/** null when not known */
	private Boolean fromNonUniqueStock;
	private Date inCircDate;
	/**
	 * Issue grade and original grade are separate QualityGrade references, so a record can hold a
	 * grade that differs from the original one.
	 */
	private QualityGrade issueGrade;
	/**
	 * Issue status is a plain int with no range check and reads 0 until set.
	 */
	private int issueStatus;
	private QualityGrade originalGrade;
	private StockDefinitionPerItem originalStockDefPerItem;
	private double prepCharge;
	private BusinessUnit processBusinessUnit;
	private Product product;
	private int quantity;
	/**
	 * Reason is held as a ReasonCode object, while DeliveryScan keeps its reason as a String.
	 */
	private ReasonCode reasonCode;
	private SizeDefinition sizeDefinition;
	/**
	 * Special size charge status fits in a byte, range -128 to 127; the setter stores whatever
	 * byte it gets.
	 */
	private byte specialSizeChargeStatus;
	private StockRoom stockRoom;
	private StockRoomLocation stockRoomLocation;
	/**
	 * Substitute product and size stand beside product and sizeDefinition; the class keeps all
	 * four and does not choose between them.
	 */
	private Product substituteProduct;
	private SizeDefinition substituteSizeDefinition;
	/**
	 * Both uniqueItem and quantity exist and nothing here makes them exclusive, so a record may
	 * set the item and leave quantity at 0.
	 */
	private UniqueItem uniqueItem;
	private WearerEmployment wearerEmployment;
	private WorkOrder workOrder;
	private String workstationCode;
	/**
	 * Price of the special size charge; its status is held separately in specialSizeChargeStatus.
	 */
	private double specialSizeChargePrice;
	/** issued free of charge */
	private boolean freeOfCharge;
	private BusinessUnit invoicedBusinessUnit;
	/** the item came from stock not related to a customer */
	private boolean fromGeneralStock;

	/**
	 * Leaves every field at its default: references and fromNonUniqueStock null, numbers 0, flags
	 * false.
	 */
	public IssueHistory() {
		super();
	}

	/**
	 * Passes the ID to PersistentObject; the other fields still start at their defaults.
	 */
	public IssueHistory(long id) {
		super(id);
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public Date getAssignDate() {
		return assignDate;
	}

	public void setAssignDate(Date assignDate) {
		this.assignDate = assignDate;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	/**
	 * Returns the same field as isCustomerOwned; changing one getter without the other would make
	 * them disagree.
	 */
	public boolean getCustomerOwned() {
		return customerOwned;
	}

	public boolean isCustomerOwned() {
		return customerOwned;
	}

	public void setCustomerOwned(boolean customerOwned) {
		this.customerOwned = customerOwned;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public BusinessUnit getForBusinessUnit() {
		return forBusinessUnit;
	}

	public void setForBusinessUnit(BusinessUnit forBusinessUnit) {
		this.forBusinessUnit = forBusinessUnit;
	}

	/**
	 * Returns the Boolean as stored, so it may be null; unboxing it into a boolean without a null
	 * check throws NullPointerException.
	 */
	public Boolean getFromNonUniqueStock() {
		return fromNonUniqueStock;
	}

	/**
	 * Accepts null, which makes the value unknown again; Boolean.TRUE and Boolean.FALSE record the
	 * two known cases.
	 */
	public void setFromNonUniqueStock(Boolean fromNonUniqueStock) {
		this.fromNonUniqueStock = fromNonUniqueStock;
	}

	public Date getInCircDate() {
		return inCircDate;
	}

	public void setInCircDate(Date inCircDate) {
		this.inCircDate = inCircDate;
	}

	public QualityGrade getIssueGrade() {
		return issueGrade;
	}

	public void setIssueGrade(QualityGrade issueGrade) {
		this.issueGrade = issueGrade;
	}

	public int getIssueStatus() {
		return issueStatus;
	}

	public void setIssueStatus(int issueStatus) {
		this.issueStatus = issueStatus;
	}

	public QualityGrade getOriginalGrade() {
		return originalGrade;
	}

	public void setOriginalGrade(QualityGrade originalGrade) {
		this.originalGrade = originalGrade;
	}

	public StockDefinitionPerItem getOriginalStockDefPerItem() {
		return originalStockDefPerItem;
	}

	public void setOriginalStockDefPerItem(StockDefinitionPerItem originalStockDefPerItem) {
		this.originalStockDefPerItem = originalStockDefPerItem;
	}

	public double getPrepCharge() {
		return prepCharge;
	}

	public void setPrepCharge(double prepCharge) {
		this.prepCharge = prepCharge;
	}

	public BusinessUnit getProcessBusinessUnit() {
		return processBusinessUnit;
	}

	public void setProcessBusinessUnit(BusinessUnit processBusinessUnit) {
		this.processBusinessUnit = processBusinessUnit;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public byte getSpecialSizeChargeStatus() {
		return specialSizeChargeStatus;
	}

	public void setSpecialSizeChargeStatus(byte specialSizeChargeStatus) {
		this.specialSizeChargeStatus = specialSizeChargeStatus;
	}

	public StockRoom getStockRoom() {
		return stockRoom;
	}

	public void setStockRoom(StockRoom stockRoom) {
		this.stockRoom = stockRoom;
	}

	public StockRoomLocation getStockRoomLocation() {
		return stockRoomLocation;
	}

	public void setStockRoomLocation(StockRoomLocation stockRoomLocation) {
		this.stockRoomLocation = stockRoomLocation;
	}

	public Product getSubstituteProduct() {
		return substituteProduct;
	}

	public void setSubstituteProduct(Product substituteProduct) {
		this.substituteProduct = substituteProduct;
	}

	public SizeDefinition getSubstituteSizeDefinition() {
		return substituteSizeDefinition;
	}

	public void setSubstituteSizeDefinition(SizeDefinition substituteSizeDefinition) {
		this.substituteSizeDefinition = substituteSizeDefinition;
	}

	public UniqueItem getUniqueItem() {
		return uniqueItem;
	}

	public void setUniqueItem(UniqueItem uniqueItem) {
		this.uniqueItem = uniqueItem;
	}

	public WearerEmployment getWearerEmployment() {
		return wearerEmployment;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment) {
		this.wearerEmployment = wearerEmployment;
	}

	public WorkOrder getWorkOrder() {
		return workOrder;
	}

	public void setWorkOrder(WorkOrder workOrder) {
		this.workOrder = workOrder;
	}

	public String getWorkstationCode() {
		return workstationCode;
	}

	public void setWorkstationCode(String workstationCode) {
		this.workstationCode = workstationCode;
	}

	public double getSpecialSizeChargePrice() {
		return specialSizeChargePrice;
	}

	public void setSpecialSizeChargePrice(double specialSizeChargePrice) {
		this.specialSizeChargePrice = specialSizeChargePrice;
	}

	public boolean isFreeOfCharge() {
		return freeOfCharge;
	}

	public void setFreeOfCharge(boolean freeOfCharge) {
		this.freeOfCharge = freeOfCharge;
	}

	public BusinessUnit getInvoicedBusinessUnit() {
		return invoicedBusinessUnit;
	}

	public void setInvoicedBusinessUnit(BusinessUnit invoicedBusinessUnit) {
		this.invoicedBusinessUnit = invoicedBusinessUnit;
	}

	public boolean isFromGeneralStock() {
		return fromGeneralStock;
	}

	public void setFromGeneralStock(boolean fromGeneralStock) {
		this.fromGeneralStock = fromGeneralStock;
	}
}
