/*
 * Holds the header of one packing note together with the lines and containers it carries, plus
 * many plain fields that other code reads and writes. Lines join the note through
 * addPackingNoteLine, which sets each line's back reference to this note before adding it; lines
 * placed straight into the list returned by getAllPackingNoteLines skip that step. The ID list
 * packingNoteLinesIds is a separate list that nothing here keeps in step with the lines. makeCopy
 * gives a copy its own lists, and createVO puts the ID, note number, origin, status code and
 * timestamp into a PackingNoteVO.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.PlantDepartment;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * Packing note (delivery note) of one distribution point for one delivery date: header of the
 * packing note lines, linked to the route control and stop that deliver it and to the invoice
 * that charges it.
 */
public class PackingNote extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Stored as long; the int overload of setNoteNumber and the two-argument constructor also
	 * write it.
	 */
	private long noteNumber;
	/** packing note this customer note is bundled in (0 when none) */
	private long bulkPackingNoteID;
	/**
	 * Kept alongside bulkPackingNoteID; nothing here checks that the ID and the number name the
	 * same note.
	 */
	private long bulkPackingNoteNumber;
	private long consignmentNoteID;
	private long consignmentNoteNr;
	private int correctedNoteNumber;
	/**
	 * Customer, department, distribution point and delivery point are independent references;
	 * setting one neither sets nor checks the others.
	 */
	private Customer customer;
	private Department department;
	private DistributionPoint distributionPoint;
	private DeliveryPoint deliveryPoint;
	private PlantDepartment plantDepartment;
	private Route route;
	private RouteControl routeControl;
	private Stop stop;
	/**
	 * A plain number stored apart from the stop reference; setStop does not update it, nor the
	 * reverse.
	 */
	private int stopNumber;
	/**
	 * May be null; createVO then passes a null status code.
	 */
	private Status status;
	private Employee employee;
	/**
	 * The processing, invoicing and internal processing business units are three separate
	 * references, and any of them may be null.
	 */
	private BusinessUnit processBU;
	private BusinessUnit invoiceBU;
	private BusinessUnit internalProcessingBU;
	/**
	 * Invoice header kept on the note; PackingNoteLine has its own invoiceHeader field, which this
	 * class neither compares nor sets.
	 */
	private InvoiceHeader invoiceHeaderShortCut;
	/**
	 * Plain int code, separate from status; nothing here ties the two together.
	 */
	private int invoiceStatus;
	private Date deliveryDate;
	private Date productionDate;
	private Date originalDate;
	private Date endDateForUse;
	private Date returnDateLoan;
	/**
	 * Holds a time of day only; the dates are separate fields, and nothing here combines them.
	 */
	private Time deadline;
	/**
	 * Creation time and creating user ID are stored as given; no constructor here fills them.
	 */
	private Timestamp creationTimestamp;
	private long creationSystemUserID;
	private int origin;
	/**
	 * A byte, so only values from -128 to 127 fit; larger values passed through a cast wrap
	 * around.
	 */
	private byte sequenceNumber;
	/**
	 * A short, so it holds values from -32768 to 32767.
	 */
	private short occupancy;
	private int containersNumber;
	/**
	 * Written directly by setNumberOfColli(int), or narrowed from a long by the long overload.
	 */
	private int numberOfColli;
	private int noOfGarmentsInLocker;
	private int noOfLockers;
	private int loadSequenceNr;
	private int combinedTransportationNr;
	private short packingNoteReportType;
	private String referenceNumber;
	private String remark;
	private String pnRemark;
	/**
	 * May be null; the lines carry their own freeOfChargeReason, which this class does not set.
	 */
	private ReasonCode freeOfChargeReason;
	private TransportArticle transportArticle;
	private WorkOrder salesNote;
	private ExportInfoVO dummyExportInfo;
	/**
	 * Day, week and year are separate ints; nothing here derives them from deliveryDate or checks
	 * them against it.
	 */
	private int dayNumber;
	private int week;
	private int year;
	/**
	 * Both totals are stored as given; nothing here sums them from the lines' amounts or derives
	 * one from the other.
	 */
	private double totalAmount;
	private double totalAmountExcludingVat;
	private boolean straightEvenReturn;
	private boolean cleanReturn;
	private boolean deliveryRemark;
	private boolean showOnInvoiceAppendix;
	private boolean emailMayBeSent;
	private boolean store;
	private boolean linkedNote;
	private boolean pickListPrinted;
	private boolean pricesCalculated;
	private boolean printConsignmentNote;
	private boolean shouldRestoreDeliveryVariations;
	private boolean cleanroomBatch;
	private Workstation cgpWorkstation;
	/**
	 * Only stored; nothing here applies it to the lines, which keep their own reduceQuantity.
	 */
	private int reduceFactor;
	/**
	 * An int, not a boolean; this class gives no meaning to its values.
	 */
	private int standardDeliveryIncluded;
	/**
	 * Starts empty, but setAllPNContainers accepts null, so readers other than makeCopy must allow
	 * for a null list.
	 */
	private ArrayList<PackingNoteContainer> allPNContainers = new ArrayList<PackingNoteContainer>();
	/**
	 * Starts empty, and setAllPackingNoteLines turns null into an empty list, so no method here
	 * leaves this field null.
	 */
	private ArrayList<PackingNoteLine> allPackingNoteLines = new ArrayList<PackingNoteLine>();
	/**
	 * IDs of lines, held apart from allPackingNoteLines: adding a line does not add its ID here,
	 * and adding an ID does not add a line.
	 */
	private ArrayList<Long> packingNoteLinesIds = new ArrayList<Long>();

	public PackingNote() {
		super();
	}

	public PackingNote(long id) {
		// Only the ID is set; noteNumber stays 0 until set.
		super(id);
	}

	public long getNoteNumber() {
		return noteNumber;
	}

	public void setNoteNumber(long noteNumber) {
		this.noteNumber = noteNumber;
	}

	public long getBulkPackingNoteID() {
		return bulkPackingNoteID;
	}

	public void setBulkPackingNoteID(long bulkPackingNoteID) {
		this.bulkPackingNoteID = bulkPackingNoteID;
	}

	public long getBulkPackingNoteNumber() {
		return bulkPackingNoteNumber;
	}

	public void setBulkPackingNoteNumber(long bulkPackingNoteNumber) {
		this.bulkPackingNoteNumber = bulkPackingNoteNumber;
	}

	public long getConsignmentNoteID() {
		return consignmentNoteID;
	}

	public void setConsignmentNoteID(long consignmentNoteID) {
		this.consignmentNoteID = consignmentNoteID;
	}

	public long getConsignmentNoteNr() {
		return consignmentNoteNr;
	}

	public void setConsignmentNoteNr(long consignmentNoteNr) {
		this.consignmentNoteNr = consignmentNoteNr;
	}

	public int getCorrectedNoteNumber() {
		return correctedNoteNumber;
	}

	public void setCorrectedNoteNumber(int correctedNoteNumber) {
		this.correctedNoteNumber = correctedNoteNumber;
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

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public DeliveryPoint getDeliveryPoint() {
		return deliveryPoint;
	}

	public void setDeliveryPoint(DeliveryPoint deliveryPoint) {
		this.deliveryPoint = deliveryPoint;
	}

	public PlantDepartment getPlantDepartment() {
		return plantDepartment;
	}

	public void setPlantDepartment(PlantDepartment plantDepartment) {
		this.plantDepartment = plantDepartment;
	}

	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public RouteControl getRouteControl() {
		return routeControl;
	}

	public void setRouteControl(RouteControl routeControl) {
		this.routeControl = routeControl;
	}

	public Stop getStop() {
		return stop;
	}

	public void setStop(Stop stop) {
		this.stop = stop;
	}

	public int getStopNumber() {
		return stopNumber;
	}

	public void setStopNumber(int stopNumber) {
		this.stopNumber = stopNumber;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public Employee getEmployee() {
		return employee;
	}

	public void setEmployee(Employee employee) {
		this.employee = employee;
	}

	public BusinessUnit getProcessBU() {
		return processBU;
	}

	public void setProcessBU(BusinessUnit processBU) {
		this.processBU = processBU;
	}

	public BusinessUnit getInvoiceBU() {
		return invoiceBU;
	}

	public void setInvoiceBU(BusinessUnit invoiceBU) {
		this.invoiceBU = invoiceBU;
	}

	public BusinessUnit getInternalProcessingBU() {
		return internalProcessingBU;
	}

	public void setInternalProcessingBU(BusinessUnit internalProcessingBU) {
		this.internalProcessingBU = internalProcessingBU;
	}

	public InvoiceHeader getInvoiceHeaderShortCut() {
		return invoiceHeaderShortCut;
	}

	public void setInvoiceHeaderShortCut(InvoiceHeader invoiceHeaderShortCut) {
		this.invoiceHeaderShortCut = invoiceHeaderShortCut;
	}

	public int getInvoiceStatus() {
		return invoiceStatus;
	}

	public void setInvoiceStatus(int invoiceStatus) {
		this.invoiceStatus = invoiceStatus;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public Date getProductionDate() {
		return productionDate;
	}

	public void setProductionDate(Date productionDate) {
		this.productionDate = productionDate;
	}

	public Date getOriginalDate() {
		return originalDate;
	}

	public void setOriginalDate(Date originalDate) {
		this.originalDate = originalDate;
	}

	public Date getEndDateForUse() {
		return endDateForUse;
	}

	public void setEndDateForUse(Date endDateForUse) {
		this.endDateForUse = endDateForUse;
	}

	public Date getReturnDateLoan() {
		return returnDateLoan;
	}

	public void setReturnDateLoan(Date returnDateLoan) {
		this.returnDateLoan = returnDateLoan;
	}

	public Time getDeadline() {
		return deadline;
	}

	public void setDeadline(Time deadline) {
		this.deadline = deadline;
	}

	public Timestamp getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public long getCreationSystemUserID() {
		return creationSystemUserID;
	}

	public void setCreationSystemUserID(long creationSystemUserID) {
		this.creationSystemUserID = creationSystemUserID;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public byte getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(byte sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public short getOccupancy() {
		return occupancy;
	}

	public void setOccupancy(short occupancy) {
		this.occupancy = occupancy;
	}

	public int getContainersNumber() {
		return containersNumber;
	}

	public void setContainersNumber(int containersNumber) {
		this.containersNumber = containersNumber;
	}

	public int getNumberOfColli() {
		return numberOfColli;
	}

	public void setNumberOfColli(int numberOfColli) {
		this.numberOfColli = numberOfColli;
	}

	public int getNoOfGarmentsInLocker() {
		return noOfGarmentsInLocker;
	}

	public void setNoOfGarmentsInLocker(int noOfGarmentsInLocker) {
		this.noOfGarmentsInLocker = noOfGarmentsInLocker;
	}

	public int getNoOfLockers() {
		return noOfLockers;
	}

	public void setNoOfLockers(int noOfLockers) {
		this.noOfLockers = noOfLockers;
	}

	public int getLoadSequenceNr() {
		return loadSequenceNr;
	}

	public void setLoadSequenceNr(int loadSequenceNr) {
		this.loadSequenceNr = loadSequenceNr;
	}

	public int getCombinedTransportationNr() {
		return combinedTransportationNr;
	}

	public void setCombinedTransportationNr(int combinedTransportationNr) {
		this.combinedTransportationNr = combinedTransportationNr;
	}

	public short getPackingNoteReportType() {
		return packingNoteReportType;
	}

	public void setPackingNoteReportType(short packingNoteReportType) {
		this.packingNoteReportType = packingNoteReportType;
	}

	public String getReferenceNumber() {
		return referenceNumber;
	}

	public void setReferenceNumber(String referenceNumber) {
		this.referenceNumber = referenceNumber;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getPnRemark() {
		return pnRemark;
	}

	public void setPnRemark(String pnRemark) {
		this.pnRemark = pnRemark;
	}

	public ReasonCode getFreeOfChargeReason() {
		return freeOfChargeReason;
	}

	public void setFreeOfChargeReason(ReasonCode freeOfChargeReason) {
		this.freeOfChargeReason = freeOfChargeReason;
	}

	public TransportArticle getTransportArticle() {
		return transportArticle;
	}

	public void setTransportArticle(TransportArticle transportArticle) {
		this.transportArticle = transportArticle;
	}

	public WorkOrder getSalesNote() {
		return salesNote;
	}

	public void setSalesNote(WorkOrder salesNote) {
		this.salesNote = salesNote;
	}

	public ExportInfoVO getDummyExportInfo() {
		return dummyExportInfo;
	}

	public void setDummyExportInfo(ExportInfoVO dummyExportInfo) {
		this.dummyExportInfo = dummyExportInfo;
	}

	public int getDayNumber() {
		return dayNumber;
	}

	public void setDayNumber(int dayNumber) {
		this.dayNumber = dayNumber;
	}

	public int getWeek() {
		return week;
	}

	public void setWeek(int week) {
		this.week = week;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public double getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(double totalAmount) {
		this.totalAmount = totalAmount;
	}

	public double getTotalAmountExcludingVat() {
		return totalAmountExcludingVat;
	}

	public void setTotalAmountExcludingVat(double totalAmountExcludingVat) {
		this.totalAmountExcludingVat = totalAmountExcludingVat;
	}

	public boolean isStraightEvenReturn() {
		return straightEvenReturn;
	}

	public void setStraightEvenReturn(boolean straightEvenReturn) {
		this.straightEvenReturn = straightEvenReturn;
	}

	public boolean isCleanReturn() {
		return cleanReturn;
	}

	public void setCleanReturn(boolean cleanReturn) {
		this.cleanReturn = cleanReturn;
	}

	public boolean isDeliveryRemark() {
		return deliveryRemark;
	}

	public void setDeliveryRemark(boolean deliveryRemark) {
		this.deliveryRemark = deliveryRemark;
	}

	public boolean isShowOnInvoiceAppendix() {
		return showOnInvoiceAppendix;
	}

	public void setShowOnInvoiceAppendix(boolean showOnInvoiceAppendix) {
		this.showOnInvoiceAppendix = showOnInvoiceAppendix;
	}

	public boolean isEmailMayBeSent() {
		return emailMayBeSent;
	}

	public void setEmailMayBeSent(boolean emailMayBeSent) {
		this.emailMayBeSent = emailMayBeSent;
	}

	public boolean isStore() {
		return store;
	}

	public void setStore(boolean store) {
		this.store = store;
	}

	public boolean isLinkedNote() {
		return linkedNote;
	}

	public void setLinkedNote(boolean linkedNote) {
		this.linkedNote = linkedNote;
	}

	public boolean isPickListPrinted() {
		return pickListPrinted;
	}

	public void setPickListPrinted(boolean pickListPrinted) {
		this.pickListPrinted = pickListPrinted;
	}

	public boolean isPricesCalculated() {
		return pricesCalculated;
	}

	public void setPricesCalculated(boolean pricesCalculated) {
		this.pricesCalculated = pricesCalculated;
	}

	public boolean isPrintConsignmentNote() {
		return printConsignmentNote;
	}

	public void setPrintConsignmentNote(boolean printConsignmentNote) {
		this.printConsignmentNote = printConsignmentNote;
	}

	public boolean isShouldRestoreDeliveryVariations() {
		return shouldRestoreDeliveryVariations;
	}

	public void setShouldRestoreDeliveryVariations(boolean shouldRestoreDeliveryVariations) {
		this.shouldRestoreDeliveryVariations = shouldRestoreDeliveryVariations;
	}

	public boolean isCleanroomBatch() {
		return cleanroomBatch;
	}

	public void setCleanroomBatch(boolean cleanroomBatch) {
		this.cleanroomBatch = cleanroomBatch;
	}

	public Workstation getCgpWorkstation() {
		return cgpWorkstation;
	}

	public void setCgpWorkstation(Workstation cgpWorkstation) {
		this.cgpWorkstation = cgpWorkstation;
	}

	public int getReduceFactor() {
		return reduceFactor;
	}

	public void setReduceFactor(int reduceFactor) {
		this.reduceFactor = reduceFactor;
	}

	public int getStandardDeliveryIncluded() {
		return standardDeliveryIncluded;
	}

	public void setStandardDeliveryIncluded(int standardDeliveryIncluded) {
		this.standardDeliveryIncluded = standardDeliveryIncluded;
	}

	public ArrayList<PackingNoteContainer> getAllPNContainers() {
		// Returns the live list, not a copy; callers that change it change this note.
		return allPNContainers;
	}

	public void setAllPNContainers(ArrayList<PackingNoteContainer> allPNContainers) {
		// Stores the given list as is, null included and without copying, so later changes through
		// the caller's reference show here.
		this.allPNContainers = allPNContainers;
	}

	public ArrayList<PackingNoteLine> getAllPackingNoteLines() {
		// Returns the live list; a line added through it keeps whatever packingNote it had, unlike
		// a line added with addPackingNoteLine.
		return allPackingNoteLines;
	}

	public ArrayList<Long> getPackingNoteLinesIds() {
		return packingNoteLinesIds;
	}

	public void setPackingNoteLinesIds(ArrayList<Long> packingNoteLinesIds) {
		// Stores the list as given, null included; makeCopy turns a null into an empty list on the
		// copy only.
		this.packingNoteLinesIds = packingNoteLinesIds;
	}

	/**
	 * Sets the ID through the PersistentObject constructor and the note number directly; every
	 * other field keeps its initial value.
	 */
	public PackingNote(long id, long noteNumber) {
		super(id);
		this.noteNumber = noteNumber;
	}

	/**
	 * Uses the given list as list of lines; null gives an empty list. Untyped lists are accepted
	 * as loaded by the persistence layer, they hold packing note lines only.
	 */
	@SuppressWarnings("unchecked")
	public void setAllPackingNoteLines(ArrayList allPackingNoteLines) {
		// The list object is kept, not copied, so later changes through the caller's reference
		// show in this note; the lines in it do not get their packingNote set here.
		this.allPackingNoteLines = allPackingNoteLines != null ? (ArrayList<PackingNoteLine>) allPackingNoteLines
				: new ArrayList<PackingNoteLine>();
	}

	/**
	 * Adds the line to this note and links the line to this note.
	 */
	public void addPackingNoteLine(PackingNoteLine packingNoteLine) {
		if (packingNoteLine == null) {
			return;
		}
		if (allPackingNoteLines == null) {
			allPackingNoteLines = new ArrayList<PackingNoteLine>();
		}
		// The back reference is set before the add, so the line points at this note even if it was
		// on another note before, and it stays in that other note's list. There is no duplicate
		// check: adding the same line twice lists it twice.
		packingNoteLine.setPackingNote(this);
		allPackingNoteLines.add(packingNoteLine);
	}

	/**
	 * int overload that widens to the long field; an argument of 42 stores 42L, the same as the
	 * long setter.
	 */
	public void setNoteNumber(int noteNumber) {
		this.noteNumber = noteNumber;
	}

	/**
	 * The long is cast to int, so only values within the int range are kept as given; for example
	 * 2147483648L would be stored as -2147483648.
	 */
	public void setNumberOfColli(long numberOfColli) {
		this.numberOfColli = (int) numberOfColli;
	}

	/**
	 * Light value object with the fields needed to update the status of this note later on.
	 */
	public PackingNoteVO createVO() {
		// The VO is built from the ID, note number and origin; the status code comes from status
		// only when a status is set.
		PackingNoteVO vo = new PackingNoteVO(getID(), noteNumber, origin);
		vo.setStatusCode(status != null ? status.getCode() : null);
		// Carries the timestamp inherited from PersistentObject as it stands at the moment of this
		// call.
		vo.setTimestamp(getTimestamp());
		return vo;
	}

	/**
	 * Copy of this note with its own line and container lists (the lines themselves are shared).
	 */
	@Override
	public PackingNote makeCopy() {
		// The cast requires super.makeCopy to return a PackingNote when called on a PackingNote.
		PackingNote copy = (PackingNote) super.makeCopy();
		// Each list on the copy is a fresh ArrayList, so adding or removing entries on one note
		// leaves the other alone; a null list becomes an empty one on the copy, while the original
		// keeps its null.
		copy.allPackingNoteLines = allPackingNoteLines != null ? new ArrayList<PackingNoteLine>(allPackingNoteLines)
				: new ArrayList<PackingNoteLine>();
		copy.allPNContainers = allPNContainers != null ? new ArrayList<PackingNoteContainer>(allPNContainers)
				: new ArrayList<PackingNoteContainer>();
		// Lines in the copied list keep packingNote set to the original note, because nothing here
		// calls setPackingNote on them.
		copy.packingNoteLinesIds = packingNoteLinesIds != null ? new ArrayList<Long>(packingNoteLinesIds)
				: new ArrayList<Long>();
		return copy;
	}
}
