/*
 * Keeps a residential item that was ragged, with its label id, client, product, size, finishing
 * method, status, stay, two business units, image count, ragging time and the delivery note line
 * scan it came from. Besides plain accessors, one method turns part of these fields into a fresh
 * scan record for a session and transaction type. It copies item data and adds the current time
 * and calendar numbers.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.session.UserSession;
import obvatia.util.ABSUtil;

import java.sql.Timestamp;

/**
 * Residential item taken out of circulation (ragged): kept with its label, client and product
 * after the unique item is removed.
 */
public class RaggedResidentialItem extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Scan of the delivery note line this item is linked to; makeScan does not copy it onto the
	 * new scan.
	 */
	private ClientDeliveryNoteLineScan clientDeliveryNoteLineScan;
	/**
	 * Two business units are kept, a plain one and one for internal processing; makeScan uses
	 * neither and takes the unit from the session instead.
	 */
	private BusinessUnit businessunit;
	private BusinessUnit internalProcessingBusinessUnit;
	private Client client;
	private Product product;
	private int numberOfImages;
	private String primaryid;
	private Status status;
	private Stay stay;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	/**
	 * Time the item was ragged; kept apart from the scan time, which makeScan takes from the
	 * clock.
	 */
	private Timestamp ragDate;

	public RaggedResidentialItem() {
		super();
	}

	public RaggedResidentialItem(long id) {
		super(id);
	}

	public ClientDeliveryNoteLineScan getClientDeliveryNoteLineScan() {
		return clientDeliveryNoteLineScan;
	}

	public void setClientDeliveryNoteLineScan(ClientDeliveryNoteLineScan clientDeliveryNoteLineScan) {
		this.clientDeliveryNoteLineScan = clientDeliveryNoteLineScan;
	}

	public BusinessUnit getBusinessunit() {
		return businessunit;
	}

	public void setBusinessunit(BusinessUnit businessunit) {
		this.businessunit = businessunit;
	}

	public BusinessUnit getInternalProcessingBusinessUnit() {
		return internalProcessingBusinessUnit;
	}

	public void setInternalProcessingBusinessUnit(BusinessUnit internalProcessingBusinessUnit) {
		this.internalProcessingBusinessUnit = internalProcessingBusinessUnit;
	}

	public Client getClient() {
		return client;
	}

	public void setClient(Client client) {
		this.client = client;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public int getNumberOfImages() {
		return numberOfImages;
	}

	public void setNumberOfImages(int numberOfImages) {
		this.numberOfImages = numberOfImages;
	}

	public String getPrimaryid() {
		return primaryid;
	}

	public void setPrimaryid(String primaryid) {
		this.primaryid = primaryid;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public Stay getStay() {
		return stay;
	}

	public void setStay(Stay stay) {
		this.stay = stay;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public Timestamp getRagDate() {
		return ragDate;
	}

	public void setRagDate(Timestamp ragDate) {
		this.ragDate = ragDate;
	}

	/**
	 * Builds the scan record of this item for the given session and transaction type, stamped
	 * now: business unit and workstation of the session, the item's customer, client, product
	 * and status, and the ABS year, week and day of today. The scan is not stored here.
	 */
	public ResidentialItemScan makeScan(UserSession userSession, TransactionType transactionType) {
		ResidentialItemScan scan = new ResidentialItemScan();
		// One timestamp is taken once and used for scan time, record time and the calendar fields
		// below, so all of them describe the same instant even across midnight.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		scan.setScanTimestamp(now);
		scan.setTimestamp(now);
		
		// Only some fields reach the scan: the business units, image count, rag date and delivery
		// note line scan of this item are left out.
		scan.setPrimaryID(primaryid);
		scan.setClient(getClient());
		// Customer is filled only when a client is set; with no client, both client and customer
		// stay null on the scan.
		if (getClient() != null) {
			scan.setCustomer(getClient().getCustomer());
			// Only a ClientResident carries a department room, so other client kinds leave that
			// field unset.
			if (getClient() instanceof ClientResident) {
				scan.setDepartmentRoom(((ClientResident) getClient()).getDepartmentRoom());
			}
		}
		scan.setStatus(getStatus());
		scan.setStay(getStay());
		scan.setProduct(product);
		scan.setSizeDefinition(sizeDefinition);
		scan.setFinishingMethod(finishingMethod);
		// A null session is accepted: business unit and scan station then stay unset instead of
		// raising an error.
		if (userSession != null) {
			scan.setBusinessUnit(userSession.getBusinessUnit());
			scan.setScanStation(userSession.getWorkstationCode());
		}
		// Converts the same instant to java.util.Date for the ABSUtil helpers, which supply the
		// year, week and weekday numbers of that moment.
		java.util.Date today = new java.util.Date(now.getTime());
		scan.setYear(ABSUtil.getYearNumber(today));
		scan.setWeek(ABSUtil.getWeekNumber(today));
		scan.setDayNo(ABSUtil.getABSDayOfWeek(today));
		// Employee number is always 0 on scans built here.
		scan.setEmployeeNumber(0L);
		scan.setTransactionType(transactionType);
		return scan;
	}
}
