/*
 * Records one customer contact as a persistent object: who created it, took it up, followed it up
 * and closed it, and when; its category, cause and resolution; and the customer, department, stop
 * and business unit it concerns. Each of those users is held twice, as a SysUserProfile reference
 * and as a separate name string, and no setter keeps the two in step. Every accessor stores or
 * returns exactly the value it is given.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.plant.BusinessUnit;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * A customer contact (call) registered by a user: category, cause, resolution, follow-up and status,
 * with the customer, department and stop it is about.
 */
public class Contact extends PersistentObject {

	/**
	 * Because it is fixed, the runtime does not derive a version from the field list, so adding a
	 * field keeps older serialized contacts readable, with the new field left at its default.
	 */
	private static final long serialVersionUID = 1L;

	private String attachment;
	private BusinessUnit businessUnit;
	/**
	 * A plain long that defaults to 0; nothing here assigns it or checks that it is unique.
	 */
	private long callNumber;
	/**
	 * The close, in-progress and new dates are java.sql.Date and carry no time of day, unlike
	 * followUpdate, which is a Timestamp.
	 */
	private Date closeDate;
	private SysUserProfile closedByUser;
	/**
	 * Kept apart from closedByUser, so setting the profile leaves this name untouched, and a
	 * caller that changes one must write the other.
	 */
	private String closedByUserName;
	private ContactCategory contactCategory;
	private ContactCause contactCause;
	private String contactNotes;
	private ContactPerson contactPerson;
	/**
	 * Separate from contactPerson, so a name can be stored with no ContactPerson linked, or can
	 * differ from the linked one.
	 */
	private String contactPersonName;
	private ContactResolution contactResolution;
	private ContactWav contactWav;
	private SysUserProfile createdByUser;
	private String createdByUserName;
	private CustomerLink customerLink;
	private DepartmentLink departmentLink;
	private SysUserProfile followUpByUser;
	private String followUpByUserName;
	private String followUpNotes;
	private Timestamp followUpdate;
	private SysUserProfile inProgressByUser;
	private String inProgressByUserName;
	private Date inprogressDate;
	private Date newDate;
	/**
	 * Priority and status are bare ints that start at 0; no range or set of allowed values is
	 * checked here, so any int is accepted.
	 */
	private int priority;
	private int status;
	private Stop stop;
	private boolean showOnRouteList;

	/**
	 * Leaves every field at its default: null references, 0 for the numbers and false for
	 * showOnRouteList.
	 */
	public Contact() {
		super();
	}

	/**
	 * Passes the id on to PersistentObject; all other fields start at the same defaults as with
	 * the no-argument constructor.
	 */
	public Contact(long id) {
		super(id);
	}

	public String getAttachment() {
		return attachment;
	}

	public void setAttachment(String attachment) {
		this.attachment = attachment;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public long getCallNumber() {
		return callNumber;
	}

	public void setCallNumber(long callNumber) {
		this.callNumber = callNumber;
	}

	public Date getCloseDate() {
		return closeDate;
	}

	/**
	 * Stores the caller's Date object itself, so later changes the caller makes to that object
	 * show through getCloseDate; the same holds for the other date setters.
	 */
	public void setCloseDate(Date closeDate) {
		this.closeDate = closeDate;
	}

	public SysUserProfile getClosedByUser() {
		return closedByUser;
	}

	/**
	 * Does not fill closedByUserName; passing null clears the profile link but keeps whatever name
	 * is stored.
	 */
	public void setClosedByUser(SysUserProfile closedByUser) {
		this.closedByUser = closedByUser;
	}

	public String getClosedByUserName() {
		return closedByUserName;
	}

	public void setClosedByUserName(String closedByUserName) {
		this.closedByUserName = closedByUserName;
	}

	public ContactCategory getContactCategory() {
		return contactCategory;
	}

	public void setContactCategory(ContactCategory contactCategory) {
		this.contactCategory = contactCategory;
	}

	public ContactCause getContactCause() {
		return contactCause;
	}

	public void setContactCause(ContactCause contactCause) {
		this.contactCause = contactCause;
	}

	public String getContactNotes() {
		return contactNotes;
	}

	public void setContactNotes(String contactNotes) {
		this.contactNotes = contactNotes;
	}

	public ContactPerson getContactPerson() {
		return contactPerson;
	}

	public void setContactPerson(ContactPerson contactPerson) {
		this.contactPerson = contactPerson;
	}

	public String getContactPersonName() {
		return contactPersonName;
	}

	public void setContactPersonName(String contactPersonName) {
		this.contactPersonName = contactPersonName;
	}

	public ContactResolution getContactResolution() {
		return contactResolution;
	}

	public void setContactResolution(ContactResolution contactResolution) {
		this.contactResolution = contactResolution;
	}

	public ContactWav getContactWav() {
		return contactWav;
	}

	public void setContactWav(ContactWav contactWav) {
		this.contactWav = contactWav;
	}

	public SysUserProfile getCreatedByUser() {
		return createdByUser;
	}

	public void setCreatedByUser(SysUserProfile createdByUser) {
		this.createdByUser = createdByUser;
	}

	public String getCreatedByUserName() {
		return createdByUserName;
	}

	public void setCreatedByUserName(String createdByUserName) {
		this.createdByUserName = createdByUserName;
	}

	public CustomerLink getCustomerLink() {
		return customerLink;
	}

	public void setCustomerLink(CustomerLink customerLink) {
		this.customerLink = customerLink;
	}

	public DepartmentLink getDepartmentLink() {
		return departmentLink;
	}

	public void setDepartmentLink(DepartmentLink departmentLink) {
		this.departmentLink = departmentLink;
	}

	public SysUserProfile getFollowUpByUser() {
		return followUpByUser;
	}

	public void setFollowUpByUser(SysUserProfile followUpByUser) {
		this.followUpByUser = followUpByUser;
	}

	public String getFollowUpByUserName() {
		return followUpByUserName;
	}

	public void setFollowUpByUserName(String followUpByUserName) {
		this.followUpByUserName = followUpByUserName;
	}

	public String getFollowUpNotes() {
		return followUpNotes;
	}

	public void setFollowUpNotes(String followUpNotes) {
		this.followUpNotes = followUpNotes;
	}

	public Timestamp getFollowUpdate() {
		return followUpdate;
	}

	public void setFollowUpdate(Timestamp followUpdate) {
		this.followUpdate = followUpdate;
	}

	public SysUserProfile getInProgressByUser() {
		return inProgressByUser;
	}

	public void setInProgressByUser(SysUserProfile inProgressByUser) {
		this.inProgressByUser = inProgressByUser;
	}

	public String getInProgressByUserName() {
		return inProgressByUserName;
	}

	public void setInProgressByUserName(String inProgressByUserName) {
		this.inProgressByUserName = inProgressByUserName;
	}

	public Date getInprogressDate() {
		return inprogressDate;
	}

	public void setInprogressDate(Date inprogressDate) {
		this.inprogressDate = inprogressDate;
	}

	public Date getNewDate() {
		return newDate;
	}

	public void setNewDate(Date newDate) {
		this.newDate = newDate;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Stop getStop() {
		return stop;
	}

	/**
	 * Only assigns the reference; the given Stop is not changed to point back at this contact.
	 */
	public void setStop(Stop stop) {
		this.stop = stop;
	}

	public boolean isShowOnRouteList() {
		return showOnRouteList;
	}

	public void setShowOnRouteList(boolean showOnRouteList) {
		this.showOnRouteList = showOnRouteList;
	}

}
