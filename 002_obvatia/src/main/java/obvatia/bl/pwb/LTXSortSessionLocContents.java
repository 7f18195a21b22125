/*
 * Captures what was sorted into one location of a sort session: a back link to that location, the
 * client and its delivery note, and text and number copies of customer, department, delivery point
 * and room data. Each value is stored and returned exactly as given, with no lookups behind the
 * getters.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

/**
 * Contents of a location of an LTX sort session: the delivery note, client and department
 * sorted there.
 */
public class LTXSortSessionLocContents extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Client client;
	/**
	 * Customer name, department description, delivery point code, room and search name are
	 * separate text copies beside the client reference; setting the client does not refresh them,
	 * so the two can differ if only one is changed.
	 */
	private String customerName;
	private String departmentDescription;
	private String deliveryPointCode;
	private ClientDeliveryNote clientDeliveryNote;
	private String room;
	/**
	 * Client and department numbers are longs that default to 0 when not set and are kept apart
	 * from any id held by the client object.
	 */
	private long clientNumber;
	private String clientSearchName;
	private long departmentNumber;
	/**
	 * Back reference to the owning session location; setting it does not add this object to
	 * anything held by that location.
	 */
	private LTXSortSessionLocation ltxSortSessionLocation;

	public LTXSortSessionLocContents() {
		super();
	}

	public LTXSortSessionLocContents(long id) {
		super(id);
	}

	public Client getClient() {
		return client;
	}

	public void setClient(Client client) {
		this.client = client;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getDepartmentDescription() {
		return departmentDescription;
	}

	public void setDepartmentDescription(String departmentDescription) {
		this.departmentDescription = departmentDescription;
	}

	public String getDeliveryPointCode() {
		return deliveryPointCode;
	}

	public void setDeliveryPointCode(String deliveryPointCode) {
		this.deliveryPointCode = deliveryPointCode;
	}

	public ClientDeliveryNote getClientDeliveryNote() {
		return clientDeliveryNote;
	}

	public void setClientDeliveryNote(ClientDeliveryNote clientDeliveryNote) {
		this.clientDeliveryNote = clientDeliveryNote;
	}

	public String getRoom() {
		return room;
	}

	public void setRoom(String room) {
		this.room = room;
	}

	public long getClientNumber() {
		return clientNumber;
	}

	public void setClientNumber(long clientNumber) {
		this.clientNumber = clientNumber;
	}

	public String getClientSearchName() {
		return clientSearchName;
	}

	public void setClientSearchName(String clientSearchName) {
		this.clientSearchName = clientSearchName;
	}

	public long getDepartmentNumber() {
		return departmentNumber;
	}

	public void setDepartmentNumber(long departmentNumber) {
		this.departmentNumber = departmentNumber;
	}

	public LTXSortSessionLocation getLtxSortSessionLocation() {
		return ltxSortSessionLocation;
	}

	public void setLtxSortSessionLocation(LTXSortSessionLocation ltxSortSessionLocation) {
		this.ltxSortSessionLocation = ltxSortSessionLocation;
	}
}
