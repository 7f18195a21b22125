package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

/**
 * Persistence of the peak numbers of logged-in users per application server.
 */
public interface IPDPeakUsers {

	/**
	 * Peak users of the server since the given date.
	 */
	public ArrayList getPeakUsers(String serverName, int serverPort, Date dateFrom) throws ServerArchipelException;

	/**
	 * Peak users of the server today.
	 */
	public PersistentObject getCurrentPeakUsers(String serverName, int serverPort) throws ServerArchipelException;

	/**
	 * Current peak users of every server.
	 */
	public ArrayList getActualPeakUsers() throws ServerArchipelException;

	/**
	 * Peak users of every server on the given date.
	 */
	public ArrayList getHistoryPeakUsers(Date date) throws ServerArchipelException;

	/**
	 * Numbers shown on the licence screen.
	 */
	public ArrayList<Integer> getDataForLicenseScreen() throws ServerArchipelException;
}
