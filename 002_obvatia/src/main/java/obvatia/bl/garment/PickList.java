/*
 * Holds the header of one pick list: business unit, processing stockroom, status, route control,
 * the creating and picking users, and its codes and dates. Lines point back to it, since
 * PickListLine and PickListLineAS each hold a PickList reference, while this class keeps no list
 * of them. Every setter stores its value unchecked.
 */
package obvatia.bl.garment;

import java.sql.Date;
import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;

/**
 * Pick list of the garment module, with the values its persistence delegate loads and stores.
 */
public class PickList extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private BusinessUnit businessUnit;
	private StockRoom processingStockroom;
	/**
	 * Origin and pick list type are raw int codes with no range check here.
	 */
	private int origin;
	private Status status;
	private int pickListType;
	private SysUserProfile creationUser;
	/**
	 * Creation keeps a full Timestamp with time of day, while completionDate below is a
	 * java.sql.Date.
	 */
	private Timestamp creationTimestamp;
	private String areaCode;
	/**
	 * A string, not a MobileDevice reference, so it is not linked to a stored device object.
	 */
	private String mobileDevice;
	/**
	 * A number of its own, separate from the id passed to the PersistentObject constructor; 0
	 * until set.
	 */
	private long picklistNumber;
	private RouteControl routeControl;
	/**
	 * The picking user and the creating user are separate profiles; they may differ, match or be
	 * null.
	 */
	private SysUserProfile pickUser;
	private Date completionDate;

	public PickList() {
		super();
	}

	public PickList(long id) {
		super(id);
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public StockRoom getProcessingStockroom() {
		return processingStockroom;
	}

	public void setProcessingStockroom(StockRoom processingStockroom) {
		this.processingStockroom = processingStockroom;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public int getPickListType() {
		return pickListType;
	}

	public void setPickListType(int pickListType) {
		this.pickListType = pickListType;
	}

	public SysUserProfile getCreationUser() {
		return creationUser;
	}

	public void setCreationUser(SysUserProfile creationUser) {
		this.creationUser = creationUser;
	}

	public Timestamp getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	public String getMobileDevice() {
		return mobileDevice;
	}

	public void setMobileDevice(String mobileDevice) {
		this.mobileDevice = mobileDevice;
	}

	public long getPicklistNumber() {
		return picklistNumber;
	}

	public void setPicklistNumber(long picklistNumber) {
		this.picklistNumber = picklistNumber;
	}

	public RouteControl getRouteControl() {
		return routeControl;
	}

	public void setRouteControl(RouteControl routeControl) {
		this.routeControl = routeControl;
	}

	public SysUserProfile getPickUser() {
		return pickUser;
	}

	public void setPickUser(SysUserProfile pickUser) {
		this.pickUser = pickUser;
	}

	public Date getCompletionDate() {
		return completionDate;
	}

	public void setCompletionDate(Date completionDate) {
		this.completionDate = completionDate;
	}

}
