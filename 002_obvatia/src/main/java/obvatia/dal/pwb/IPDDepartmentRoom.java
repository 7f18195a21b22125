/*
 * Declares data access for DepartmentRoom records, held as children of a parent through
 * IPDPOChild, with lookups by department, room number and ID; every method may fail with
 * ServerArchipelException.
 */
package obvatia.dal.pwb;

import obvatia.bl.pwb.DepartmentRoom;
import obvatia.bl.pwb.DepartmentRoomWeb;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Data access for DepartmentRoom, implemented by PDDepartmentRoom.
 */
public interface IPDDepartmentRoom extends IPDPOChild<DepartmentRoom> {

	public DepartmentRoom getDepartmentByNumber(long departmentID, String roomNumber) throws ServerArchipelException;

	public boolean existsClientResident(long roomID) throws ServerArchipelException;

	/**
	 * Returns DepartmentRoomWeb objects rather than DepartmentRoom, given a customer, a
	 * department, an int status and an active-only flag.
	 */
	public ArrayList<DepartmentRoomWeb> getDepartmentRoomsForWeb(long customerID, long departmentID, int status, boolean activeOnly) throws ServerArchipelException;

	public ArrayList<DepartmentRoom> getDepartmentRoomsByDepartment(long departmentID) throws ServerArchipelException;

	public DepartmentRoom getDepartmentRoomDetails(long departmentRoomID) throws ServerArchipelException;
}
