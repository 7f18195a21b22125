/*
 * Holds the settings of one mobile device as plain fields, each read and written through its own
 * getter and setter with no checks, so any value, including null for the object and string fields,
 * is stored as given. Plant and packing assistant workstation are kept as object references, while
 * the other values are strings, booleans and one timestamp. A new instance starts with false flags
 * and null references until the setters fill them in.
 */
package obvatia.bl.garment;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.Plant;

/**
 * Mobile device of the garment module, with the values its persistence delegate loads and stores.
 */
public class MobileDevice extends PersistentObject {

	/**
	 * Fixed serial version, so deserialising needs the class to keep a compatible set of fields;
	 * changing this number makes instances serialised before the change fail with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	private String routeAssistantVersion;
	private boolean initialLoadRequired;
	/**
	 * A java.sql.Timestamp, so it keeps the time of day as well as the date, unlike java.sql.Date.
	 */
	private Timestamp lastLoadStartTimestamp;
	private String code;
	private boolean linenAssistant;
	/**
	 * With two leading capitals, JavaBeans introspection keeps the property name as IPAddress
	 * rather than lowercasing it, so tools that bind by property name must use that spelling.
	 */
	private String IPAddress;
	/**
	 * Only a reference is kept; the setter stores the caller's object itself, so later changes to
	 * that workstation show here.
	 */
	private Workstation packingAssistantWorkstation;
	private Plant plant;
	private boolean packingAssistant;
	/**
	 * Despite its name this is a boolean flag, not a version string like routeAssistantVersion,
	 * and its getter uses the get prefix rather than is.
	 */
	private boolean packingAssistantVersion;
	private boolean pickingAssistant;
	private boolean loadOffCycleCustomers;
	private String description;

	public MobileDevice() {
		super();
	}

	public MobileDevice(long id) {
		super(id);
	}

	public String getRouteAssistantVersion() {
		return routeAssistantVersion;
	}

	public void setRouteAssistantVersion(String routeAssistantVersion) {
		this.routeAssistantVersion = routeAssistantVersion;
	}

	public boolean isInitialLoadRequired() {
		return initialLoadRequired;
	}

	public void setInitialLoadRequired(boolean initialLoadRequired) {
		this.initialLoadRequired = initialLoadRequired;
	}

	public Timestamp getLastLoadStartTimestamp() {
		return lastLoadStartTimestamp;
	}

	public void setLastLoadStartTimestamp(Timestamp lastLoadStartTimestamp) {
		this.lastLoadStartTimestamp = lastLoadStartTimestamp;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public boolean isLinenAssistant() {
		return linenAssistant;
	}

	public void setLinenAssistant(boolean linenAssistant) {
		this.linenAssistant = linenAssistant;
	}

	public String getIPAddress() {
		return IPAddress;
	}

	public void setIPAddress(String IPAddress) {
		this.IPAddress = IPAddress;
	}

	public Workstation getPackingAssistantWorkstation() {
		return packingAssistantWorkstation;
	}

	public void setPackingAssistantWorkstation(Workstation packingAssistantWorkstation) {
		this.packingAssistantWorkstation = packingAssistantWorkstation;
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public boolean isPackingAssistant() {
		return packingAssistant;
	}

	public void setPackingAssistant(boolean packingAssistant) {
		this.packingAssistant = packingAssistant;
	}

	public boolean getPackingAssistantVersion() {
		return packingAssistantVersion;
	}

	public void setPackingAssistantVersion(boolean packingAssistantVersion) {
		this.packingAssistantVersion = packingAssistantVersion;
	}

	public boolean isPickingAssistant() {
		return pickingAssistant;
	}

	public void setPickingAssistant(boolean pickingAssistant) {
		this.pickingAssistant = pickingAssistant;
	}

	public boolean isLoadOffCycleCustomers() {
		return loadOffCycleCustomers;
	}

	public void setLoadOffCycleCustomers(boolean loadOffCycleCustomers) {
		this.loadOffCycleCustomers = loadOffCycleCustomers;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
