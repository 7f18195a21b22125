/*
 * Describes one room of a department as a persistent child: its number string, owning department,
 * the distribution point it is tied to, an active flag, a sequence number and a sort order string.
 * Nothing here keeps the department and distribution point consistent with each other.
 */
package obvatia.bl.pwb;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;

/**
 * Room of a department of a residence, with the distribution point its items are delivered to.
 */
public class DepartmentRoom extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	private String roomNumber;
	private Department department;
	private DistributionPoint distributionPoint;
	private boolean active;
	/**
	 * A short, so values above 32767 cannot be held; a larger int cast down by the caller wraps
	 * around.
	 */
	private short sequenceNumber;
	/**
	 * Sort key kept as a string apart from sequenceNumber; nothing here orders rooms by either.
	 */
	private String sortOrder;
	private char dbFlag;

	public DepartmentRoom() {
		super();
	}

	public DepartmentRoom(long id) {
		super(id);
	}

	public String getRoomNumber() {
		return roomNumber;
	}

	public void setRoomNumber(String roomNumber) {
		this.roomNumber = roomNumber;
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

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public short getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(short sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public String getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(String sortOrder) {
		this.sortOrder = sortOrder;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
