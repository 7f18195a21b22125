/*
 * Adds the assigned product and its product details to a unique residential item, and turns that
 * state into two other records without changing the item. makeScan builds an unsaved
 * ResidentialItemScan stamped with the current time and with the session's business unit and
 * workstation; the ResidentialItemScan constructor then copies that snapshot.
 * makeRaggedResidentialItem builds a RaggedResidentialItem that keeps this item's ID and takes the
 * status passed in. Everything else is plain getters and setters.
 */
package obvatia.bl.pwb;

import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Color;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.session.UserSession;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * Unique residential item with a product assigned (a labelled garment of a resident).
 */
public class UniqueResidentialItemProduct extends UniqueResidentialItem {

	private static final long serialVersionUID = 1L;

	private ClientDeliveryNoteLineScan clientDeliveryNoteLineScan;
	private Product product;
	private FinishingMethod finishingMethod;
	private Color specificColor;
	private WashingProcess specificWashingProcess;
	/**
	 * java.sql.Date, a date with no time of day.
	 */
	private Date assignDate;
	private SizeDefinition sizeDefinition;
	private BusinessUnit internalProcessingBusinessUnit;
	/**
	 * Plain int count that starts at 0 and is not checked for range.
	 */
	private int numberOfImages;

	public UniqueResidentialItemProduct() {
		super();
	}

	public UniqueResidentialItemProduct(long id) {
		super(id);
	}

	public ClientDeliveryNoteLineScan getClientDeliveryNoteLineScan() {
		return clientDeliveryNoteLineScan;
	}

	public void setClientDeliveryNoteLineScan(ClientDeliveryNoteLineScan clientDeliveryNoteLineScan) {
		this.clientDeliveryNoteLineScan = clientDeliveryNoteLineScan;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public Color getSpecificColor() {
		return specificColor;
	}

	public void setSpecificColor(Color specificColor) {
		this.specificColor = specificColor;
	}

	public WashingProcess getSpecificWashingProcess() {
		return specificWashingProcess;
	}

	public void setSpecificWashingProcess(WashingProcess specificWashingProcess) {
		this.specificWashingProcess = specificWashingProcess;
	}

	public Date getAssignDate() {
		return assignDate;
	}

	public void setAssignDate(Date assignDate) {
		this.assignDate = assignDate;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public BusinessUnit getInternalProcessingBusinessUnit() {
		return internalProcessingBusinessUnit;
	}

	public void setInternalProcessingBusinessUnit(BusinessUnit internalProcessingBusinessUnit) {
		this.internalProcessingBusinessUnit = internalProcessingBusinessUnit;
	}

	public int getNumberOfImages() {
		return numberOfImages;
	}

	public void setNumberOfImages(int numberOfImages) {
		this.numberOfImages = numberOfImages;
	}

	/**
	 * Builds the scan record of this item for the given session and transaction type, stamped
	 * now: business unit and workstation of the session, the item's customer, client, product
	 * and status, and the ABS year, week and day of today. The scan is not stored here.
	 */
	public ResidentialItemScan makeScan(UserSession userSession, TransactionType transactionType) {
		ResidentialItemScan scan = new ResidentialItemScan();
		// A single clock reading feeds scanTimestamp, the persistence timestamp and the year, week
		// and day number, so they cannot fall on different days even when the scan is built just
		// before midnight.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		scan.setScanTimestamp(now);
		scan.setTimestamp(now);
		// The scan refers to this object itself, not to a copy.
		scan.setUniqueResidentialItem(this);
		scan.setPrimaryID(getPrimaryid());
		scan.setClient(getClient());
		// With no client, the scan's client is null and its customer and department room stay null
		// as well.
		if (getClient() != null) {
			scan.setCustomer(getClient().getCustomer());
			// Only a ClientResident supplies a department room; for any other kind of client that
			// field stays null.
			if (getClient() instanceof ClientResident) {
				scan.setDepartmentRoom(((ClientResident) getClient()).getDepartmentRoom());
			}
		}
		scan.setStatus(getStatus());
		scan.setStay(getStay());
		scan.setProduct(product);
		scan.setSizeDefinition(sizeDefinition);
		scan.setFinishingMethod(finishingMethod);
		// A null session is accepted, and the business unit and scan station are then left null.
		if (userSession != null) {
			scan.setBusinessUnit(userSession.getBusinessUnit());
			scan.setScanStation(userSession.getWorkstationCode());
		}
		// The same instant is turned into a java.util.Date for the ABSUtil year, week and day
		// calculations.
		java.util.Date today = new java.util.Date(now.getTime());
		scan.setYear(ABSUtil.getYearNumber(today));
		scan.setWeek(ABSUtil.getWeekNumber(today));
		scan.setDayNo(ABSUtil.getABSDayOfWeek(today));
		// The employee number is always 0 here; a caller that needs a real employee must set it
		// afterwards.
		scan.setEmployeeNumber(0L);
		scan.setTransactionType(transactionType);
		return scan;
	}

	/**
	 * Ragged item made of this item when it goes out of circulation: same ID, label, client,
	 * product and business units, with the given (ragged) status. The item itself is not changed.
	 */
	public RaggedResidentialItem makeRaggedResidentialItem(Status ragStatus) {
		// Reuses this item's ID, so the ragged record has the same key as the item.
		RaggedResidentialItem ragged = new RaggedResidentialItem(getID());
		ragged.setPrimaryid(getPrimaryid());
		ragged.setClient(getClient());
		ragged.setProduct(product);
		ragged.setSizeDefinition(sizeDefinition);
		ragged.setFinishingMethod(finishingMethod);
		// getBusinessunit is the inherited accessor with a lower-case u; the internal processing
		// unit is copied separately on the next line.
		ragged.setBusinessunit(getBusinessunit());
		ragged.setInternalProcessingBusinessUnit(internalProcessingBusinessUnit);
		// The status comes from the argument, not from the item; specific color, washing process,
		// assign date, image count and delivery-note scan are not carried over.
		ragged.setStatus(ragStatus);
		ragged.setStay(getStay());
		// The rag date is the moment of this call, not a value taken from the item.
		ragged.setRagDate(new Timestamp(System.currentTimeMillis()));
		return ragged;
	}
}
