package obvatia.bl.pwb;

import obvatia.bl.customer.Department;

import java.sql.Date;
import java.util.ArrayList;

/**
 * Client living in a residence (resident of a care home); its items are washed per resident.
 */
public class ClientResident extends Client {

	private static final long serialVersionUID = 1L;

	private ClientCategory clientCategory;
	private Date birthDate;
	/**
	 * Null until set. A resident without a date here is not marked in any other way by this class.
	 */
	private Date deceseadDate;
	/**
	 * getDepartmentByTypeOfClient reads the department through this room, so a null room gives a
	 * null department.
	 */
	private DepartmentRoom departmentRoom;
	private boolean laundryServicesParticipant;
	/**
	 * Raw ArrayList, so the element type is not checked and readers must cast each entry. It
	 * starts empty rather than null.
	 */
	private ArrayList allContactPersons = new ArrayList();
	private String labelName;
	private int numberOfLocations;

	public ClientResident() {
		super();
	}

	public ClientResident(long id) {
		super(id);
	}

	public ClientCategory getClientCategory() {
		return clientCategory;
	}

	public void setClientCategory(ClientCategory clientCategory) {
		this.clientCategory = clientCategory;
	}

	public Date getBirthDate() {
		return birthDate;
	}

	public void setBirthDate(Date birthDate) {
		this.birthDate = birthDate;
	}

	public Date getDeceseadDate() {
		return deceseadDate;
	}

	public void setDeceseadDate(Date deceseadDate) {
		this.deceseadDate = deceseadDate;
	}

	public DepartmentRoom getDepartmentRoom() {
		return departmentRoom;
	}

	public void setDepartmentRoom(DepartmentRoom departmentRoom) {
		this.departmentRoom = departmentRoom;
	}

	public boolean isLaundryServicesParticipant() {
		return laundryServicesParticipant;
	}

	public void setLaundryServicesParticipant(boolean laundryServicesParticipant) {
		this.laundryServicesParticipant = laundryServicesParticipant;
	}

	/**
	 * Returns the list itself, not a copy; changes to it change this resident.
	 */
	public ArrayList getAllContactPersons() {
		return allContactPersons;
	}

	/**
	 * Replaces the list reference; passing null makes the getter return null.
	 */
	public void setAllContactPersons(ArrayList allContactPersons) {
		this.allContactPersons = allContactPersons;
	}

	public String getLabelName() {
		return labelName;
	}

	public void setLabelName(String labelName) {
		this.labelName = labelName;
	}

	public int getNumberOfLocations() {
		return numberOfLocations;
	}

	public void setNumberOfLocations(int numberOfLocations) {
		this.numberOfLocations = numberOfLocations;
	}

	/**
	 * Per option of the client category: whether the option is used for this resident, as loaded
	 * by the client category delegate (null while the category is not loaded).
	 */
	public Boolean[] usedForOptionSelected;

	/**
	 * The department of the room the resident lives in; null while no room (or no department of
	 * the room) is known.
	 */
	@Override
	public Department getDepartmentByTypeOfClient() {
		return departmentRoom != null ? departmentRoom.getDepartment() : null;
	}
}
