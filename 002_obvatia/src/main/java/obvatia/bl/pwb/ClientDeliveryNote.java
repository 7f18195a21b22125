/*
 * Holds one client delivery note: numbering, customer, client and batch, delivery address copies,
 * route and stop, several business units, weighing data, timestamps, and links to invoice, packing
 * note and other notes. Fields are read and written as given, with no derivation between them. Its
 * lines sit in a raw list that starts empty. addClientDeliveryNoteLine appends to that list and
 * recreates it if a setter left it null, while getClientDeliveryNoteLines hands out the list
 * itself. Two fields point to other ClientDeliveryNote objects, so notes can refer to each other.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.WeighingCategory;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * Delivery note of one client (resident) in a batch: the items of the client washed and
 * delivered together, with weights, route stop and invoice link.
 */
public class ClientDeliveryNote extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * noteNumber and sequenceNumber are separate primitives; neither is assigned or checked here,
	 * and both read 0 when unset.
	 */
	private long noteNumber;
	private int sequenceNumber;
	/**
	 * Boxed Integer, so it can be null, unlike the primitive int presort number on Client;
	 * unboxing a null here throws NullPointerException.
	 */
	private Integer presortNumber;
	private PackingNote packingNote;
	private InvoiceLine invoiceLine;
	private Customer customer;
	private BusinessUnit processBU;
	private DeliveryPoint deliveryPoint;
	private Date deliveryDate;
	private String name;
	private Date movedDate;
	private double weightPrice;
	/**
	 * Raw list created with the object, so a fresh note has zero lines rather than null; entries
	 * come back as Object and need a cast.
	 */
	private ArrayList clientDeliveryNoteLines = new ArrayList();
	/**
	 * street, zipCode, city, state and roomNumber are plain strings on the note itself, so
	 * changing them does not touch any address elsewhere, and the reverse.
	 */
	private String street;
	private String zipCode;
	private String city;
	/**
	 * closingDate and closingUserID are both nullable types. creationUserID, by contrast, is a
	 * primitive long and reads 0 when unset.
	 */
	private Timestamp closingDate;
	private Long closingUserID;
	private Route route;
	/**
	 * Boxed Integer, so it can be null; it is stored apart from route and stop, and nothing keeps
	 * the three in step.
	 */
	private Integer stopNumber;
	private RouteControl routeControl;
	private Stop stop;
	private BusinessUnit invoiceBU;
	/**
	 * Separate field from zipCode; nothing here copies one into the other, so each must be set on
	 * its own.
	 */
	private String zipCodeNotNull;
	private String state;
	private String roomNumber;
	private int origin;
	private WeighingCategory weighingCategory;
	/**
	 * tareWeight, grossWeight and invoiceWeight are independent doubles, and no net weight is
	 * worked out here. A caller wanting gross minus tare, for example 12.5 minus 2.0 giving 10.5,
	 * computes it itself.
	 */
	private double tareWeight;
	private double grossWeight;
	/**
	 * Integer count of decimals stored beside the weights; this class never rounds the weight
	 * fields with it.
	 */
	private int weightDecimals;
	/**
	 * String, not a number, so leading zeros or letters are kept as given.
	 */
	private String weightSequenceNumber;
	private Timestamp weighingTimestamp;
	private Timestamp startInscan;
	private Timestamp startOutscan;
	private Timestamp creationDate;
	private long creationUserID;
	private int boxNumber;
	private String remark;
	private double invoiceWeight;
	/**
	 * status, emptied and origin are int codes stored as given, with no range check; each reads 0
	 * when unset.
	 */
	private int status;
	private int emptied;
	private BusinessUnit internalProcessingBU;
	private ClientLink movedFromClient;
	private Date originalDeliveryDate;
	/**
	 * Points to another note; the setter accepts any note, including this one, and no check stops
	 * chains or loops through this field or additionalToNote.
	 */
	private ClientDeliveryNote correctionClientDelNote;
	private Batch batch;
	private Client client;
	/**
	 * Boxed Double, so a note whose tax amount was never set reads null rather than 0.0.
	 */
	private Double taxAmount;
	private ClientDeliveryNote additionalToNote;
	private long numberOfLabels;
	/**
	 * One string for possibly several invoice numbers; this class does not split or join them.
	 */
	private String invoiceNumbers;
	private CostCenter costCenter;

	public ClientDeliveryNote() {
		super();
	}

	public ClientDeliveryNote(long id) {
		super(id);
	}

	public long getNoteNumber() {
		return noteNumber;
	}

	public void setNoteNumber(long noteNumber) {
		this.noteNumber = noteNumber;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public Integer getPresortNumber() {
		return presortNumber;
	}

	public void setPresortNumber(Integer presortNumber) {
		this.presortNumber = presortNumber;
	}

	public PackingNote getPackingNote() {
		return packingNote;
	}

	public void setPackingNote(PackingNote packingNote) {
		this.packingNote = packingNote;
	}

	public InvoiceLine getInvoiceLine() {
		return invoiceLine;
	}

	public void setInvoiceLine(InvoiceLine invoiceLine) {
		this.invoiceLine = invoiceLine;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public BusinessUnit getProcessBU() {
		return processBU;
	}

	public void setProcessBU(BusinessUnit processBU) {
		this.processBU = processBU;
	}

	public DeliveryPoint getDeliveryPoint() {
		return deliveryPoint;
	}

	public void setDeliveryPoint(DeliveryPoint deliveryPoint) {
		this.deliveryPoint = deliveryPoint;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getMovedDate() {
		return movedDate;
	}

	public void setMovedDate(Date movedDate) {
		this.movedDate = movedDate;
	}

	public double getWeightPrice() {
		return weightPrice;
	}

	public void setWeightPrice(double weightPrice) {
		this.weightPrice = weightPrice;
	}

	/**
	 * Returns the stored list itself, not a copy, so adding through it bypasses
	 * addClientDeliveryNoteLine; the result is null after setClientDeliveryNoteLines(null).
	 */
	public ArrayList getClientDeliveryNoteLines() {
		return clientDeliveryNoteLines;
	}

	/**
	 * Stores the given list as is, null included; later adds through addClientDeliveryNoteLine
	 * still work because that method recreates a missing list.
	 */
	public void setClientDeliveryNoteLines(ArrayList clientDeliveryNoteLines) {
		this.clientDeliveryNoteLines = clientDeliveryNoteLines;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public Timestamp getClosingDate() {
		return closingDate;
	}

	public void setClosingDate(Timestamp closingDate) {
		this.closingDate = closingDate;
	}

	public Long getClosingUserID() {
		return closingUserID;
	}

	public void setClosingUserID(Long closingUserID) {
		this.closingUserID = closingUserID;
	}

	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public Integer getStopNumber() {
		return stopNumber;
	}

	public void setStopNumber(Integer stopNumber) {
		this.stopNumber = stopNumber;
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

	public BusinessUnit getInvoiceBU() {
		return invoiceBU;
	}

	public void setInvoiceBU(BusinessUnit invoiceBU) {
		this.invoiceBU = invoiceBU;
	}

	public String getZipCodeNotNull() {
		return zipCodeNotNull;
	}

	public void setZipCodeNotNull(String zipCodeNotNull) {
		this.zipCodeNotNull = zipCodeNotNull;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getRoomNumber() {
		return roomNumber;
	}

	public void setRoomNumber(String roomNumber) {
		this.roomNumber = roomNumber;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public WeighingCategory getWeighingCategory() {
		return weighingCategory;
	}

	public void setWeighingCategory(WeighingCategory weighingCategory) {
		this.weighingCategory = weighingCategory;
	}

	public double getTareWeight() {
		return tareWeight;
	}

	public void setTareWeight(double tareWeight) {
		this.tareWeight = tareWeight;
	}

	public double getGrossWeight() {
		return grossWeight;
	}

	public void setGrossWeight(double grossWeight) {
		this.grossWeight = grossWeight;
	}

	public int getWeightDecimals() {
		return weightDecimals;
	}

	public void setWeightDecimals(int weightDecimals) {
		this.weightDecimals = weightDecimals;
	}

	public String getWeightSequenceNumber() {
		return weightSequenceNumber;
	}

	public void setWeightSequenceNumber(String weightSequenceNumber) {
		this.weightSequenceNumber = weightSequenceNumber;
	}

	public Timestamp getWeighingTimestamp() {
		return weighingTimestamp;
	}

	public void setWeighingTimestamp(Timestamp weighingTimestamp) {
		this.weighingTimestamp = weighingTimestamp;
	}

	public Timestamp getStartInscan() {
		return startInscan;
	}

	public void setStartInscan(Timestamp startInscan) {
		this.startInscan = startInscan;
	}

	public Timestamp getStartOutscan() {
		return startOutscan;
	}

	public void setStartOutscan(Timestamp startOutscan) {
		this.startOutscan = startOutscan;
	}

	public Timestamp getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Timestamp creationDate) {
		this.creationDate = creationDate;
	}

	public long getCreationUserID() {
		return creationUserID;
	}

	public void setCreationUserID(long creationUserID) {
		this.creationUserID = creationUserID;
	}

	public int getBoxNumber() {
		return boxNumber;
	}

	public void setBoxNumber(int boxNumber) {
		this.boxNumber = boxNumber;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public double getInvoiceWeight() {
		return invoiceWeight;
	}

	public void setInvoiceWeight(double invoiceWeight) {
		this.invoiceWeight = invoiceWeight;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getEmptied() {
		return emptied;
	}

	public void setEmptied(int emptied) {
		this.emptied = emptied;
	}

	public BusinessUnit getInternalProcessingBU() {
		return internalProcessingBU;
	}

	public void setInternalProcessingBU(BusinessUnit internalProcessingBU) {
		this.internalProcessingBU = internalProcessingBU;
	}

	public ClientLink getMovedFromClient() {
		return movedFromClient;
	}

	public void setMovedFromClient(ClientLink movedFromClient) {
		this.movedFromClient = movedFromClient;
	}

	public Date getOriginalDeliveryDate() {
		return originalDeliveryDate;
	}

	public void setOriginalDeliveryDate(Date originalDeliveryDate) {
		this.originalDeliveryDate = originalDeliveryDate;
	}

	public ClientDeliveryNote getCorrectionClientDelNote() {
		return correctionClientDelNote;
	}

	public void setCorrectionClientDelNote(ClientDeliveryNote correctionClientDelNote) {
		this.correctionClientDelNote = correctionClientDelNote;
	}

	public Batch getBatch() {
		return batch;
	}

	public void setBatch(Batch batch) {
		this.batch = batch;
	}

	public Client getClient() {
		return client;
	}

	public void setClient(Client client) {
		this.client = client;
	}

	public Double getTaxAmount() {
		return taxAmount;
	}

	public void setTaxAmount(Double taxAmount) {
		this.taxAmount = taxAmount;
	}

	public ClientDeliveryNote getAdditionalToNote() {
		return additionalToNote;
	}

	public void setAdditionalToNote(ClientDeliveryNote additionalToNote) {
		this.additionalToNote = additionalToNote;
	}

	public long getNumberOfLabels() {
		return numberOfLabels;
	}

	public void setNumberOfLabels(long numberOfLabels) {
		this.numberOfLabels = numberOfLabels;
	}

	public String getInvoiceNumbers() {
		return invoiceNumbers;
	}

	public void setInvoiceNumbers(String invoiceNumbers) {
		this.invoiceNumbers = invoiceNumbers;
	}

	public CostCenter getCostCenter() {
		return costCenter;
	}

	public void setCostCenter(CostCenter costCenter) {
		this.costCenter = costCenter;
	}

	/**
	 * Adds a line to the lines of this note; the list is created on first use.
	 */
	public void addClientDeliveryNoteLine(ClientDeliveryNoteLine line) {
		// Needed because the setter can leave the list null; without this check the next add would
		// throw NullPointerException.
		if (clientDeliveryNoteLines == null) {
			clientDeliveryNoteLines = new ArrayList();
		}
		// Appends without checking for duplicates or null, so the same line added twice counts
		// twice. The line's own clientDeliveryNote is left unchanged, and linking back is up to
		// the caller. Example: after setClientDeliveryNoteLines(null), the first call creates a
		// list of size 1 and a second call makes it size 2.
		clientDeliveryNoteLines.add(line);
	}
}
