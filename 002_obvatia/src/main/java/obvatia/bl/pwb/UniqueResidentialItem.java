/*
 * Persistent bean for one residential item. It holds the item's label, owning client, business
 * unit, current and previous status and stay, scan and change times, wash count, flags and last
 * outscan delivery note. Every member is a plain accessor with no checks or derived values.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * Residential item with its own label (primary ID), owned by a client, with its status, stay and
 * wash count.
 */
public class UniqueResidentialItem extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Held as java.sql.Date, so only a calendar day is kept, while the status, stay and outscan
	 * times below are Timestamps.
	 */
	private Date lastChangeDate;
	private String remark;
	/**
	 * Current and previous values are separate fields: setStatus does not move the old status into
	 * lastStatus, so callers must set both themselves. The same holds for stay and lastStay.
	 */
	private Status status;
	private Timestamp statusChangeDate;
	private Stay stay;
	private Timestamp lastStayDate;
	private Timestamp lastOutScanDate;
	private Client client;
	private Status lastStatus;
	private Stay lastStay;
	/**
	 * Starts at 0 and changes only through setNumberOfWashes; nothing here increments it or
	 * rejects negative values.
	 */
	private int numberOfWashes;
	/**
	 * Typed flag list created empty, so the getter returns null only after a caller passes null to
	 * the setter. The getter returns the live list, not a copy.
	 */
	private ArrayList<UniqueResidentialItemFlag> allUniqueResidentialItemFlags = new ArrayList<>();
	private BusinessUnit businessunit;
	/**
	 * Stored exactly as given; nothing here checks its format or uniqueness.
	 */
	private String primaryid;
	/**
	 * Kept independently of lastOutScanDate; setting one does not update the other.
	 */
	private ClientDeliveryNote lastOutscanDelNote;

	public UniqueResidentialItem() {
		super();
	}

	public UniqueResidentialItem(long id) {
		super(id);
	}

	public Date getLastChangeDate() {
		return lastChangeDate;
	}

	public void setLastChangeDate(Date lastChangeDate) {
		this.lastChangeDate = lastChangeDate;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public Timestamp getStatusChangeDate() {
		return statusChangeDate;
	}

	public void setStatusChangeDate(Timestamp statusChangeDate) {
		this.statusChangeDate = statusChangeDate;
	}

	public Stay getStay() {
		return stay;
	}

	public void setStay(Stay stay) {
		this.stay = stay;
	}

	public Timestamp getLastStayDate() {
		return lastStayDate;
	}

	public void setLastStayDate(Timestamp lastStayDate) {
		this.lastStayDate = lastStayDate;
	}

	public Timestamp getLastOutScanDate() {
		return lastOutScanDate;
	}

	public void setLastOutScanDate(Timestamp lastOutScanDate) {
		this.lastOutScanDate = lastOutScanDate;
	}

	public Client getClient() {
		return client;
	}

	public void setClient(Client client) {
		this.client = client;
	}

	public Status getLastStatus() {
		return lastStatus;
	}

	public void setLastStatus(Status lastStatus) {
		this.lastStatus = lastStatus;
	}

	public Stay getLastStay() {
		return lastStay;
	}

	public void setLastStay(Stay lastStay) {
		this.lastStay = lastStay;
	}

	public int getNumberOfWashes() {
		return numberOfWashes;
	}

	public void setNumberOfWashes(int numberOfWashes) {
		this.numberOfWashes = numberOfWashes;
	}

	public ArrayList<UniqueResidentialItemFlag> getAllUniqueResidentialItemFlags() {
		return allUniqueResidentialItemFlags;
	}

	public void setAllUniqueResidentialItemFlags(ArrayList<UniqueResidentialItemFlag> allUniqueResidentialItemFlags) {
		this.allUniqueResidentialItemFlags = allUniqueResidentialItemFlags;
	}

	public BusinessUnit getBusinessunit() {
		return businessunit;
	}

	public void setBusinessunit(BusinessUnit businessunit) {
		this.businessunit = businessunit;
	}

	public String getPrimaryid() {
		return primaryid;
	}

	public void setPrimaryid(String primaryid) {
		this.primaryid = primaryid;
	}

	public ClientDeliveryNote getLastOutscanDelNote() {
		return lastOutscanDelNote;
	}

	public void setLastOutscanDelNote(ClientDeliveryNote lastOutscanDelNote) {
		this.lastOutscanDelNote = lastOutscanDelNote;
	}
}
