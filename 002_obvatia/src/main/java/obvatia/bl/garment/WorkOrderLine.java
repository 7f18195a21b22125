/*
 * Holds one work order line's state as plain fields: its parent work order, product and size, the
 * quantities ordered, filled, cancelled, picked and returned, prices and discount, dates, integer
 * status codes and several child lists. Every accessor only reads or assigns its field, with no
 * validation and no derived values, so amounts such as the total net amount are stored as given
 * rather than computed here. Beyond the accessors, the class backs the overridden db-flag
 * accessors with its own field, narrows makeCopy to its own type, and looks up an entry in its
 * modification list by sequence number.
 */
package obvatia.bl.garment;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;

/**
 * Work order line of the garment module, with the values its persistence delegate loads and stores.
 */
public class WorkOrderLine extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * Back-reference to the owning order; setWorkOrder only assigns it, so nothing here registers
	 * the line with that order.
	 */
	private WorkOrder workOrder;
	private Product product;
	private SizeDefinition sizeDefinition;
	private ReasonCode reasonCode;
	/**
	 * The quantity fields are independent ints that start at 0; no setter checks a range or keeps
	 * one in step with another, so a filled quantity of 5 against an ordered quantity of 3 is
	 * accepted unchanged.
	 */
	private int quantityOrdered;
	private int quantityFilled;
	private int quantityCancelled;
	private PurchaseOrderLine purchaseOrderLine;
	private int wearerGarmentBudgetValue;
	/**
	 * Stored as given; nothing in this class combines it with salesPrice or the quantities.
	 */
	private double discount;
	private int prewash;
	/**
	 * Date fields use java.sql.Date, so a caller holding a java.util.Date must convert it before
	 * calling these setters; each date starts as null.
	 */
	private Date expectedDate;
	private Date internalShippingDate;
	/**
	 * Status-style ints such as this one, availability, auxiliaryStatus, executedBy and
	 * replaceOption have no constants or checks in this class and start at 0.
	 */
	private int approvalStatus;
	private QualityGrade requestedGrade;
	private boolean codeUniquely;
	private FinishingMethod finishingMethod;
	private boolean salesItem;
	private int qtyFirstDelivery;
	private int qtyMounted;
	private double salesPrice;
	private boolean startService;
	private boolean toBeMounted;
	private RentalQuantityAdjustment rentalQuantityAdjustment;
	private Employee salesEmployee1;
	private Employee salesEmployee2;
	private int quantityReturned;
	private int quantityToBeCredited;
	private Date completionDate;
	/**
	 * Child lists start empty so their getters return non-null until a setter stores null; the raw
	 * ArrayList type lets elements of any type in.
	 */
	private ArrayList allEmblems = new ArrayList();
	private String instructions;
	/**
	 * Integer rather than int, so unlike the int fields it can be null, which is its value until
	 * set.
	 */
	private Integer fulfillmentGroup;
	private int quantityPicked;
	private Date startRentDate;
	private ArrayList allWorkOrderLineModification = new ArrayList();
	private Supplier defaultSupplier;
	private int salesPriceOrigin;
	private int manualPriceChange;
	private EmblemTemplate emblemTemplate;
	private int quantityPendingOrder;
	private int quantitySubstitute;
	private Date SLADeliveryDate;
	private ArrayList allStockRooms = new ArrayList();
	private int availability;
	private int quantityPhaseIn;
	private int executedBy;
	private int initialIssued;
	private int replenishmentSequenceNumber;
	private int polSequenceNumber;
	/**
	 * Stored, not derived: nothing here recomputes it when salesPrice, discount or a quantity
	 * changes.
	 */
	private double totalNetAmount;
	private boolean directEmbroidery;
	private int replaceOption;
	/**
	 * Two separate WearerInventory references; quantityPhaseIn is stored independently of
	 * phaseInWearerInventory and nothing keeps them consistent.
	 */
	private WearerInventory oldWearerInventory;
	private WearerInventory phaseInWearerInventory;
	private int auxiliaryStatus;
	private ArrayList garmentSalesHistoryIDs = new ArrayList();
	private boolean fromPLPC;
	private int qtyReserved;
	/**
	 * Holds the PurchaseRequest object itself, not a numeric key, despite the ID suffix in the
	 * accessor names.
	 */
	private PurchaseRequest purchaseRequestID;
	/**
	 * Starts as a single space rather than the char default of zero.
	 */
	private char dbFlag = ' ';

	public WorkOrderLine() {
		super();
	}

	public WorkOrderLine(long id) {
		super(id);
	}

	public WorkOrder getWorkOrder() {
		return workOrder;
	}

	public void setWorkOrder(WorkOrder workOrder) {
		this.workOrder = workOrder;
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

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}

	public int getQuantityOrdered() {
		return quantityOrdered;
	}

	public void setQuantityOrdered(int quantityOrdered) {
		this.quantityOrdered = quantityOrdered;
	}

	public int getQuantityFilled() {
		return quantityFilled;
	}

	public void setQuantityFilled(int quantityFilled) {
		this.quantityFilled = quantityFilled;
	}

	public int getQuantityCancelled() {
		return quantityCancelled;
	}

	public void setQuantityCancelled(int quantityCancelled) {
		this.quantityCancelled = quantityCancelled;
	}

	public PurchaseOrderLine getPurchaseOrderLine() {
		return purchaseOrderLine;
	}

	public void setPurchaseOrderLine(PurchaseOrderLine purchaseOrderLine) {
		this.purchaseOrderLine = purchaseOrderLine;
	}

	public int getWearerGarmentBudgetValue() {
		return wearerGarmentBudgetValue;
	}

	public void setWearerGarmentBudgetValue(int wearerGarmentBudgetValue) {
		this.wearerGarmentBudgetValue = wearerGarmentBudgetValue;
	}

	public double getDiscount() {
		return discount;
	}

	public void setDiscount(double discount) {
		this.discount = discount;
	}

	public int getPrewash() {
		return prewash;
	}

	public void setPrewash(int prewash) {
		this.prewash = prewash;
	}

	public Date getExpectedDate() {
		return expectedDate;
	}

	public void setExpectedDate(Date expectedDate) {
		this.expectedDate = expectedDate;
	}

	public Date getInternalShippingDate() {
		return internalShippingDate;
	}

	public void setInternalShippingDate(Date internalShippingDate) {
		this.internalShippingDate = internalShippingDate;
	}

	public int getApprovalStatus() {
		return approvalStatus;
	}

	public void setApprovalStatus(int approvalStatus) {
		this.approvalStatus = approvalStatus;
	}

	public QualityGrade getRequestedGrade() {
		return requestedGrade;
	}

	public void setRequestedGrade(QualityGrade requestedGrade) {
		this.requestedGrade = requestedGrade;
	}

	public boolean isCodeUniquely() {
		return codeUniquely;
	}

	public void setCodeUniquely(boolean codeUniquely) {
		this.codeUniquely = codeUniquely;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public boolean isSalesItem() {
		return salesItem;
	}

	public void setSalesItem(boolean salesItem) {
		this.salesItem = salesItem;
	}

	public int getQtyFirstDelivery() {
		return qtyFirstDelivery;
	}

	public void setQtyFirstDelivery(int qtyFirstDelivery) {
		this.qtyFirstDelivery = qtyFirstDelivery;
	}

	public int getQtyMounted() {
		return qtyMounted;
	}

	public void setQtyMounted(int qtyMounted) {
		this.qtyMounted = qtyMounted;
	}

	public double getSalesPrice() {
		return salesPrice;
	}

	public void setSalesPrice(double salesPrice) {
		this.salesPrice = salesPrice;
	}

	public boolean isStartService() {
		return startService;
	}

	public void setStartService(boolean startService) {
		this.startService = startService;
	}

	public boolean isToBeMounted() {
		return toBeMounted;
	}

	public void setToBeMounted(boolean toBeMounted) {
		this.toBeMounted = toBeMounted;
	}

	public RentalQuantityAdjustment getRentalQuantityAdjustment() {
		return rentalQuantityAdjustment;
	}

	public void setRentalQuantityAdjustment(RentalQuantityAdjustment rentalQuantityAdjustment) {
		this.rentalQuantityAdjustment = rentalQuantityAdjustment;
	}

	public Employee getSalesEmployee1() {
		return salesEmployee1;
	}

	public void setSalesEmployee1(Employee salesEmployee1) {
		this.salesEmployee1 = salesEmployee1;
	}

	public Employee getSalesEmployee2() {
		return salesEmployee2;
	}

	public void setSalesEmployee2(Employee salesEmployee2) {
		this.salesEmployee2 = salesEmployee2;
	}

	public int getQuantityReturned() {
		return quantityReturned;
	}

	public void setQuantityReturned(int quantityReturned) {
		this.quantityReturned = quantityReturned;
	}

	public int getQuantityToBeCredited() {
		return quantityToBeCredited;
	}

	public void setQuantityToBeCredited(int quantityToBeCredited) {
		this.quantityToBeCredited = quantityToBeCredited;
	}

	public Date getCompletionDate() {
		return completionDate;
	}

	public void setCompletionDate(Date completionDate) {
		this.completionDate = completionDate;
	}

	/**
	 * Returns the live list, not a copy, so adding to it changes this line directly.
	 */
	public ArrayList getAllEmblems() {
		return allEmblems;
	}

	/**
	 * Keeps the caller's list object itself, so later changes the caller makes to it show through
	 * here; passing null makes getAllEmblems return null.
	 */
	public void setAllEmblems(ArrayList allEmblems) {
		this.allEmblems = allEmblems;
	}

	public String getInstructions() {
		return instructions;
	}

	public void setInstructions(String instructions) {
		this.instructions = instructions;
	}

	public Integer getFulfillmentGroup() {
		return fulfillmentGroup;
	}

	public void setFulfillmentGroup(Integer fulfillmentGroup) {
		this.fulfillmentGroup = fulfillmentGroup;
	}

	public int getQuantityPicked() {
		return quantityPicked;
	}

	public void setQuantityPicked(int quantityPicked) {
		this.quantityPicked = quantityPicked;
	}

	public Date getStartRentDate() {
		return startRentDate;
	}

	public void setStartRentDate(Date startRentDate) {
		this.startRentDate = startRentDate;
	}

	public ArrayList getAllWorkOrderLineModification() {
		return allWorkOrderLineModification;
	}

	/**
	 * A null passed here is tolerated by getModification, which then returns null for every
	 * sequence number.
	 */
	public void setAllWorkOrderLineModification(ArrayList allWorkOrderLineModification) {
		this.allWorkOrderLineModification = allWorkOrderLineModification;
	}

	public Supplier getDefaultSupplier() {
		return defaultSupplier;
	}

	public void setDefaultSupplier(Supplier defaultSupplier) {
		this.defaultSupplier = defaultSupplier;
	}

	public int getSalesPriceOrigin() {
		return salesPriceOrigin;
	}

	public void setSalesPriceOrigin(int salesPriceOrigin) {
		this.salesPriceOrigin = salesPriceOrigin;
	}

	public int getManualPriceChange() {
		return manualPriceChange;
	}

	public void setManualPriceChange(int manualPriceChange) {
		this.manualPriceChange = manualPriceChange;
	}

	public EmblemTemplate getEmblemTemplate() {
		return emblemTemplate;
	}

	public void setEmblemTemplate(EmblemTemplate emblemTemplate) {
		this.emblemTemplate = emblemTemplate;
	}

	public int getQuantityPendingOrder() {
		return quantityPendingOrder;
	}

	public void setQuantityPendingOrder(int quantityPendingOrder) {
		this.quantityPendingOrder = quantityPendingOrder;
	}

	public int getQuantitySubstitute() {
		return quantitySubstitute;
	}

	public void setQuantitySubstitute(int quantitySubstitute) {
		this.quantitySubstitute = quantitySubstitute;
	}

	public Date getSLADeliveryDate() {
		return SLADeliveryDate;
	}

	public void setSLADeliveryDate(Date SLADeliveryDate) {
		this.SLADeliveryDate = SLADeliveryDate;
	}

	public ArrayList getAllStockRooms() {
		return allStockRooms;
	}

	public void setAllStockRooms(ArrayList allStockRooms) {
		this.allStockRooms = allStockRooms;
	}

	public int getAvailability() {
		return availability;
	}

	public void setAvailability(int availability) {
		this.availability = availability;
	}

	public int getQuantityPhaseIn() {
		return quantityPhaseIn;
	}

	public void setQuantityPhaseIn(int quantityPhaseIn) {
		this.quantityPhaseIn = quantityPhaseIn;
	}

	public int getExecutedBy() {
		return executedBy;
	}

	public void setExecutedBy(int executedBy) {
		this.executedBy = executedBy;
	}

	public int getInitialIssued() {
		return initialIssued;
	}

	public void setInitialIssued(int initialIssued) {
		this.initialIssued = initialIssued;
	}

	public int getReplenishmentSequenceNumber() {
		return replenishmentSequenceNumber;
	}

	public void setReplenishmentSequenceNumber(int replenishmentSequenceNumber) {
		this.replenishmentSequenceNumber = replenishmentSequenceNumber;
	}

	public int getPolSequenceNumber() {
		return polSequenceNumber;
	}

	public void setPolSequenceNumber(int polSequenceNumber) {
		this.polSequenceNumber = polSequenceNumber;
	}

	public double getTotalNetAmount() {
		return totalNetAmount;
	}

	public void setTotalNetAmount(double totalNetAmount) {
		this.totalNetAmount = totalNetAmount;
	}

	public boolean isDirectEmbroidery() {
		return directEmbroidery;
	}

	public void setDirectEmbroidery(boolean directEmbroidery) {
		this.directEmbroidery = directEmbroidery;
	}

	public int getReplaceOption() {
		return replaceOption;
	}

	public void setReplaceOption(int replaceOption) {
		this.replaceOption = replaceOption;
	}

	public WearerInventory getOldWearerInventory() {
		return oldWearerInventory;
	}

	public void setOldWearerInventory(WearerInventory oldWearerInventory) {
		this.oldWearerInventory = oldWearerInventory;
	}

	public WearerInventory getPhaseInWearerInventory() {
		return phaseInWearerInventory;
	}

	public void setPhaseInWearerInventory(WearerInventory phaseInWearerInventory) {
		this.phaseInWearerInventory = phaseInWearerInventory;
	}

	public int getAuxiliaryStatus() {
		return auxiliaryStatus;
	}

	public void setAuxiliaryStatus(int auxiliaryStatus) {
		this.auxiliaryStatus = auxiliaryStatus;
	}

	/**
	 * Elements come back as raw Objects; nothing in this class fixes their type.
	 */
	public ArrayList getGarmentSalesHistoryIDs() {
		return garmentSalesHistoryIDs;
	}

	public void setGarmentSalesHistoryIDs(ArrayList garmentSalesHistoryIDs) {
		this.garmentSalesHistoryIDs = garmentSalesHistoryIDs;
	}

	public boolean isFromPLPC() {
		return fromPLPC;
	}

	public void setFromPLPC(boolean fromPLPC) {
		this.fromPLPC = fromPLPC;
	}

	public int getQtyReserved() {
		return qtyReserved;
	}

	public void setQtyReserved(int qtyReserved) {
		this.qtyReserved = qtyReserved;
	}

	public PurchaseRequest getPurchaseRequestID() {
		return purchaseRequestID;
	}

	public void setPurchaseRequestID(PurchaseRequest purchaseRequestID) {
		this.purchaseRequestID = purchaseRequestID;
	}

	/**
	 * Backed by this class's own dbFlag field rather than by any state in the supertype.
	 */
	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	/**
	 * Narrows the return type so callers need no cast; the cast succeeds only if the superclass
	 * copy has WorkOrderLine as its runtime class, otherwise a ClassCastException is thrown.
	 */
	@Override
	public WorkOrderLine makeCopy() {
		return (WorkOrderLine) super.makeCopy();
	}

	/**
	 * Modification of this line with the given sequence number (1 to 3), null when the line has
	 * none at that position.
	 */
	public WorkOrderLineModification getModification(short sequenceNumber) {
		// A null list, possible through setAllWorkOrderLineModification, is treated as having no
		// modifications.
		if (allWorkOrderLineModification == null) {
			return null;
		}
		// Linear scan in list order, so with duplicates the first match wins: for entries with
		// sequence numbers 1, 2, 2 a request for 2 returns the earlier of the two entries numbered
		// 2.
		for (Object o : allWorkOrderLineModification) {
			// The raw list admits any element type; an element that is not a
			// WorkOrderLineModification throws ClassCastException here and ends the search.
			WorkOrderLineModification modification = (WorkOrderLineModification) o;
			// Null entries are skipped instead of failing, and the short argument is compared
			// numerically with each entry's sequence number.
			if (modification != null && modification.getSequenceNumber() == sequenceNumber) {
				return modification;
			}
		}
		// Reached when the list is empty or no entry matches, for example a request for 3 against
		// entries numbered 1 and 2.
		return null;
	}

}
