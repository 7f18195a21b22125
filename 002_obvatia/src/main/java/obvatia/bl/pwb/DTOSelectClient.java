/*
 * Carries one result row of a client lookup as a flat persistent bean: client number and name, a
 * flag, resident services participation, department number and description, and room, short count,
 * row and position codes as strings. Apart from the flag, every field is a plain value rather than
 * a link to a client, department or room object. Later changes to those objects therefore do not
 * show up here.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.Flag;

/**
 * Client as found by a short-code search: client number and name, department, room and sort
 * location.
 */
public class DTOSelectClient extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private long clientNumber;
	private String clientName;
	private Flag flag;
	private boolean clientResidentServicesParticipant;
	/**
	 * Department number as a long, 0 when unset, while the room is held as a string.
	 */
	private long departmentNo;
	private String departmentDescription;
	/**
	 * String, so room numbers with letters or leading zeros survive unchanged.
	 */
	private String roomNo;
	private String shortCountCode;
	private String rowCode;
	private String positionCode;

	public DTOSelectClient() {
		super();
	}

	public DTOSelectClient(long id) {
		super(id);
	}

	public long getClientNumber() {
		return clientNumber;
	}

	public void setClientNumber(long clientNumber) {
		this.clientNumber = clientNumber;
	}

	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public Flag getFlag() {
		return flag;
	}

	public void setFlag(Flag flag) {
		this.flag = flag;
	}

	public boolean isClientResidentServicesParticipant() {
		return clientResidentServicesParticipant;
	}

	public void setClientResidentServicesParticipant(boolean clientResidentServicesParticipant) {
		this.clientResidentServicesParticipant = clientResidentServicesParticipant;
	}

	public long getDepartmentNo() {
		return departmentNo;
	}

	public void setDepartmentNo(long departmentNo) {
		this.departmentNo = departmentNo;
	}

	public String getDepartmentDescription() {
		return departmentDescription;
	}

	public void setDepartmentDescription(String departmentDescription) {
		this.departmentDescription = departmentDescription;
	}

	public String getRoomNo() {
		return roomNo;
	}

	public void setRoomNo(String roomNo) {
		this.roomNo = roomNo;
	}

	public String getShortCountCode() {
		return shortCountCode;
	}

	public void setShortCountCode(String shortCountCode) {
		this.shortCountCode = shortCountCode;
	}

	public String getRowCode() {
		return rowCode;
	}

	public void setRowCode(String rowCode) {
		this.rowCode = rowCode;
	}

	public String getPositionCode() {
		return positionCode;
	}

	public void setPositionCode(String positionCode) {
		this.positionCode = positionCode;
	}
}
