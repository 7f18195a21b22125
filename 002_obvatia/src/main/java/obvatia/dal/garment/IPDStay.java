package obvatia.dal.garment;

import obvatia.bl.garment.Stay;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.SQLException;
import java.util.Hashtable;

/**
 * Persistence delegate for Stay, implemented by PDStay.
 */
public interface IPDStay extends IPersistenceDelegate<Stay> {

	/**
	 * Method getInnitialCollection.
	 *
	 * @return Hashtable
	 *
	 * @throws Exception
	 */
	public Hashtable<Integer, Hashtable<Integer, Long>> getInnitialCollection() throws Exception;

	/**
	 * getStayID
	 *
	 * @param stayType integer
	 * @param stayNr   integer
	 *
	 * @return long value
	 *
	 * @throws ServerArchipelException
	 */
	public long getStayID(int stayType, int stayNr) throws ServerArchipelException;

	/**
	 * getAllStaysForSpecialScans
	 *
	 * @return String value
	 *
	 * @throws ServerArchipelException
	 */
	public String getAllStaysForSpecialScans() throws ServerArchipelException;

	/**
	 * Returns the stay id of the entry that should be used for printing the labels
	 *
	 * @return the stay id, or -1 if there is none
	 *
	 * @throws SQLException
	 */
	public long getStayForPrintLabels() throws SQLException;
}
