/*
 * Keeps the record of one outscan as a flat set of fields: references to customer, department,
 * delivery and distribution points, product, size and item through link objects, plus counts,
 * codes and the moment of the scan. Each getter returns its field and each setter stores the given
 * value with no check or conversion, so callers fill the record field by field in any order. Unset
 * object fields stay null, numbers 0 and flags false, which code that reads a scan has to
 * tolerate.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * Delivery (outscan) of an item: which item, product and size went out, to which customer, department, distribution point and wearer, on which route and packing note.
 */
public class DeliveryScan extends PersistentObject {

	/**
	 * Serialization version; changing it stops instances serialized with the old value from being
	 * read back.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Batch number is kept as text and is null when no batch is set.
	 */
	private String batchNumber;
	/**
	 * Two business units are held, this one and internalProcessingBU; they are independent fields
	 * and nothing stops both from naming the same unit.
	 */
	private BusinessUnit businessUnit;
	/**
	 * Flags read false until set; for example isFromStock() returns false on a scan built by
	 * either constructor until setFromStock(true) is called.
	 */
	private boolean chargeWashing;
	private CustomerLink customerLink;
	private DeliveryPointLink deliveryPointLink;
	private DepartmentLink departmentLink;
	private DistributionPointLink distributionPointLink;
	private FinishingMethod finishingMethod;
	private boolean fromStock;
	private BusinessUnit internalProcessingBU;
	private Locker locker;
	/**
	 * Counts are plain ints with no range check; a negative value passed to a setter is stored as
	 * given.
	 */
	private int numberOfDispatchCards;
	/**
	 * Held as an int rather than a boolean, so it can carry more than two values; this class gives
	 * none of them a meaning.
	 */
	private int outScanNoDelivery;
	private PackingNote packingNote;
	/**
	 * Planned delivery is a java.sql.Date, while the moment of the scan is kept in scanTimeStamp
	 * as a java.sql.Timestamp with time of day.
	 */
	private Date plannedDeliveryDate;
	private PlantDepartment plantDepartment;
	/**
	 * The previous stay is held as a Stay object, not an ID, and is null until set.
	 */
	private Stay previousStay;
	private ProductLink productLink;
	/**
	 * Reason code is plain text here, while IssueHistory holds its reason as a ReasonCode object.
	 */
	private String reasonCode;
	private RouteControl routeControl;
	/**
	 * Station is a code string; no format is checked.
	 */
	private String scanStation;
	private Timestamp scanTimeStamp;
	private SizeDefinitionLink sizeDefinitionLink;
	private int totalNumberOfPieces;
	/**
	 * The item is referenced through a UniqueItemLink rather than a UniqueItem, in line with the
	 * other link fields.
	 */
	private UniqueItemLink uniqueItemLink;
	private WearerEmploymentLink wearerEmploymentLink;

	/**
	 * Passes nothing to PersistentObject and leaves every field at its Java default.
	 */
	public DeliveryScan() {
		super();
	}

	/**
	 * Passes the ID to PersistentObject; all other fields still start at their defaults and must
	 * be set one by one.
	 */
	public DeliveryScan(long id) {
		super(id);
	}

	public String getBatchNumber() {
		return batchNumber;
	}

	public void setBatchNumber(String batchNumber) {
		this.batchNumber = batchNumber;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public boolean isChargeWashing() {
		return chargeWashing;
	}

	public void setChargeWashing(boolean chargeWashing) {
		this.chargeWashing = chargeWashing;
	}

	public CustomerLink getCustomerLink() {
		return customerLink;
	}

	public void setCustomerLink(CustomerLink customerLink) {
		this.customerLink = customerLink;
	}

	public DeliveryPointLink getDeliveryPointLink() {
		return deliveryPointLink;
	}

	public void setDeliveryPointLink(DeliveryPointLink deliveryPointLink) {
		this.deliveryPointLink = deliveryPointLink;
	}

	public DepartmentLink getDepartmentLink() {
		return departmentLink;
	}

	public void setDepartmentLink(DepartmentLink departmentLink) {
		this.departmentLink = departmentLink;
	}

	public DistributionPointLink getDistributionPointLink() {
		return distributionPointLink;
	}

	public void setDistributionPointLink(DistributionPointLink distributionPointLink) {
		this.distributionPointLink = distributionPointLink;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public boolean isFromStock() {
		return fromStock;
	}

	public void setFromStock(boolean fromStock) {
		this.fromStock = fromStock;
	}

	public BusinessUnit getInternalProcessingBU() {
		return internalProcessingBU;
	}

	public void setInternalProcessingBU(BusinessUnit internalProcessingBU) {
		this.internalProcessingBU = internalProcessingBU;
	}

	public Locker getLocker() {
		return locker;
	}

	public void setLocker(Locker locker) {
		this.locker = locker;
	}

	public int getNumberOfDispatchCards() {
		return numberOfDispatchCards;
	}

	public void setNumberOfDispatchCards(int numberOfDispatchCards) {
		this.numberOfDispatchCards = numberOfDispatchCards;
	}

	public int getOutScanNoDelivery() {
		return outScanNoDelivery;
	}

	public void setOutScanNoDelivery(int outScanNoDelivery) {
		this.outScanNoDelivery = outScanNoDelivery;
	}

	public PackingNote getPackingNote() {
		return packingNote;
	}

	public void setPackingNote(PackingNote packingNote) {
		this.packingNote = packingNote;
	}

	public Date getPlannedDeliveryDate() {
		return plannedDeliveryDate;
	}

	public void setPlannedDeliveryDate(Date plannedDeliveryDate) {
		this.plannedDeliveryDate = plannedDeliveryDate;
	}

	public PlantDepartment getPlantDepartment() {
		return plantDepartment;
	}

	public void setPlantDepartment(PlantDepartment plantDepartment) {
		this.plantDepartment = plantDepartment;
	}

	public Stay getPreviousStay() {
		return previousStay;
	}

	public void setPreviousStay(Stay previousStay) {
		this.previousStay = previousStay;
	}

	public ProductLink getProductLink() {
		return productLink;
	}

	public void setProductLink(ProductLink productLink) {
		this.productLink = productLink;
	}

	public String getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(String reasonCode) {
		this.reasonCode = reasonCode;
	}

	public RouteControl getRouteControl() {
		return routeControl;
	}

	public void setRouteControl(RouteControl routeControl) {
		this.routeControl = routeControl;
	}

	public String getScanStation() {
		return scanStation;
	}

	public void setScanStation(String scanStation) {
		this.scanStation = scanStation;
	}

	/**
	 * Returns the stored Timestamp itself; Timestamp is mutable, so a caller that changes it
	 * changes this scan too.
	 */
	public Timestamp getScanTimeStamp() {
		return scanTimeStamp;
	}

	/**
	 * Stores the caller's Timestamp without copying it; the same holds for the Date given to
	 * setPlannedDeliveryDate.
	 */
	public void setScanTimeStamp(Timestamp scanTimeStamp) {
		this.scanTimeStamp = scanTimeStamp;
	}

	public SizeDefinitionLink getSizeDefinitionLink() {
		return sizeDefinitionLink;
	}

	public void setSizeDefinitionLink(SizeDefinitionLink sizeDefinitionLink) {
		this.sizeDefinitionLink = sizeDefinitionLink;
	}

	public int getTotalNumberOfPieces() {
		return totalNumberOfPieces;
	}

	public void setTotalNumberOfPieces(int totalNumberOfPieces) {
		this.totalNumberOfPieces = totalNumberOfPieces;
	}

	public UniqueItemLink getUniqueItemLink() {
		return uniqueItemLink;
	}

	public void setUniqueItemLink(UniqueItemLink uniqueItemLink) {
		this.uniqueItemLink = uniqueItemLink;
	}

	public WearerEmploymentLink getWearerEmploymentLink() {
		return wearerEmploymentLink;
	}

	public void setWearerEmploymentLink(WearerEmploymentLink wearerEmploymentLink) {
		this.wearerEmploymentLink = wearerEmploymentLink;
	}
}
