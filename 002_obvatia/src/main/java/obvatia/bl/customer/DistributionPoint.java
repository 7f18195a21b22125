/*
 * Holds one distribution point of a department as a mutable data object, with remarks for delivery
 * and packing notes, delivery and cost links, and a change flag. Most members are plain get/set
 * pairs. The two date-taking getters return a remark only while its end date has not passed.
 * makeDistributionPointLink copies the ID, number and description, plus a department link, into a
 * new DistributionPointLink for use on transactions.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.util.ABSUtil;

import java.sql.Date;

/**
 * A distribution (consumption) point of a department of a customer, where products are delivered
 * and counted.
 */
public class DistributionPoint extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' or 'X' loaded and unchanged.
	 */
	private char dbFlag = ' ';

	private int combinedTransportationNr;
	private CostCenter costCenter;
	/**
	 * End date read by getRemarkOnDeliveryNote(Date). When null, the delivery remark never
	 * expires.
	 */
	private Date deliverRemarkEndDate;
	private DeliveryPoint deliveryPoint;
	private Department department;
	private String description;
	private CustomerBudgetProtection distribPointBgProtection;
	/**
	 * Kept apart from number below. makeDistributionPointLink reads number, not this field, when
	 * it fills the link's distributionPointNumber.
	 */
	private long distributionPointNumber;
	private String driverInstruction;
	private String legacyDistributionPointNumber;
	/**
	 * End date read by getRemarkOnPackingNote(Date). When null, the packing remark never expires.
	 */
	private Date packRemarkEndDate;
	private String proofOfVisitBarcode;
	private String remarkOnDeliveryNote;
	private String remarkOnPackingNote;
	private long transferId;
	private boolean active;
	private boolean counted;
	/**
	 * Stays null on a plain point. makeDistributionPointLink sets it on the link it builds, from
	 * the point's department.
	 */
	private DepartmentLink departmentLink;
	private long number;

	public DistributionPoint() {
		super();
	}

	public DistributionPoint(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public int getCombinedTransportationNr() {
		return combinedTransportationNr;
	}

	public void setCombinedTransportationNr(int combinedTransportationNr) {
		this.combinedTransportationNr = combinedTransportationNr;
	}

	public CostCenter getCostCenter() {
		return costCenter;
	}

	public void setCostCenter(CostCenter costCenter) {
		this.costCenter = costCenter;
	}

	public Date getDeliverRemarkEndDate() {
		return deliverRemarkEndDate;
	}

	public void setDeliverRemarkEndDate(Date deliverRemarkEndDate) {
		this.deliverRemarkEndDate = deliverRemarkEndDate;
	}

	public DeliveryPoint getDeliveryPoint() {
		return deliveryPoint;
	}

	public void setDeliveryPoint(DeliveryPoint deliveryPoint) {
		this.deliveryPoint = deliveryPoint;
	}

	public Department getDepartment() {
		return department;
	}

	public void setDepartment(Department department) {
		this.department = department;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public CustomerBudgetProtection getDistribPointBgProtection() {
		return distribPointBgProtection;
	}

	public void setDistributionPointBgProtection(CustomerBudgetProtection distribPointBgProtection) {
		this.distribPointBgProtection = distribPointBgProtection;
	}

	public long getDistributionPointNumber() {
		return distributionPointNumber;
	}

	public void setDistributionPointNumber(long distributionPointNumber) {
		this.distributionPointNumber = distributionPointNumber;
	}

	public String getDriverInstruction() {
		return driverInstruction;
	}

	public void setDriverInstruction(String driverInstruction) {
		this.driverInstruction = driverInstruction;
	}

	public String getLegacyDistributionPointNumber() {
		return legacyDistributionPointNumber;
	}

	public void setLegacyDistributionPointNumber(String legacyDistributionPointNumber) {
		this.legacyDistributionPointNumber = legacyDistributionPointNumber;
	}

	public Date getPackRemarkEndDate() {
		return packRemarkEndDate;
	}

	public void setPackRemarkEndDate(Date packRemarkEndDate) {
		this.packRemarkEndDate = packRemarkEndDate;
	}

	public String getProofOfVisitBarcode() {
		return proofOfVisitBarcode;
	}

	public void setProofOfVisitBarcode(String proofOfVisitBarcode) {
		this.proofOfVisitBarcode = proofOfVisitBarcode;
	}

	public String getRemarkOnDeliveryNote() {
		return remarkOnDeliveryNote;
	}

	public void setRemarkOnDeliveryNote(String remarkOnDeliveryNote) {
		this.remarkOnDeliveryNote = remarkOnDeliveryNote;
	}

	public String getRemarkOnPackingNote() {
		return remarkOnPackingNote;
	}

	public void setRemarkOnPackingNote(String remarkOnPackingNote) {
		this.remarkOnPackingNote = remarkOnPackingNote;
	}

	public long getTransferId() {
		return transferId;
	}

	public void setTransferId(long transferId) {
		this.transferId = transferId;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isCounted() {
		return counted;
	}

	public void setCounted(boolean counted) {
		this.counted = counted;
	}

	public DepartmentLink getDepartmentLink() {
		return departmentLink;
	}

	public void setDepartmentLink(DepartmentLink departmentLink) {
		this.departmentLink = departmentLink;
	}

	public long getNumber() {
		return number;
	}

	public void setNumber(long number) {
		this.number = number;
	}

	/**
	 * The delivery note remark as long as it is valid on the date: a remark with an end date
	 * before the date is no longer printed (null is returned).
	 */
	public String getRemarkOnDeliveryNote(java.util.Date date) {
		// Either a null date or a null end date skips the check, so the remark is returned as is.
		// Only a positive comparison result hides the remark; zero or a negative result keeps it.
		if (date != null && deliverRemarkEndDate != null && ABSUtil.compareSQLDates(date, deliverRemarkEndDate) > 0) {
			return null;
		}
		return remarkOnDeliveryNote;
	}

	/**
	 * The packing note remark as long as it is valid on the date: a remark with an end date
	 * before the date is no longer printed (null is returned).
	 */
	public String getRemarkOnPackingNote(java.util.Date date) {
		// Same rule as the delivery remark, applied to the packing note fields: a missing date or
		// end date always returns the remark.
		if (date != null && packRemarkEndDate != null && ABSUtil.compareSQLDates(date, packRemarkEndDate) > 0) {
			return null;
		}
		return remarkOnPackingNote;
	}

	/**
	 * Link record (the point as used on transactions) for this distribution point: same ID and
	 * number, and the link of its department.
	 */
	public DistributionPointLink makeDistributionPointLink() {
		// Each call builds a fresh link that shares this point's ID. Fields not copied below, such
		// as the remarks, flags, cost center and the link's distributionPoint reference, keep
		// their defaults.
		DistributionPointLink link = new DistributionPointLink(getID());
		// The link's distributionPointNumber comes from this point's number field, not from its
		// own distributionPointNumber.
		link.setDistributionPointNumber(number);
		link.setDescription(getDescription());
		// With no department, the link gets no department link and its getter returns null.
		if (department != null) {
			// The department link reuses the department's ID. The department's number goes into
			// departmentNumber and its description is copied; the department's other properties
			// are not copied.
			DepartmentLink departmentLink = new DepartmentLink(department.getID());
			departmentLink.setDepartmentNumber(department.getNumber());
			departmentLink.setDescription(department.getDescription());
			link.setDepartmentLink(departmentLink);
		}
		return link;
	}
}
