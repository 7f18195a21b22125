package obvatia.dal.applicationaccess;

import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

/**
 * Persistence of the optima history per plant and date.
 */
public interface IPDOptimaHistory {

	/**
	 * The history rows of the plant for the date.
	 */
	public ArrayList getAllOptimaHistoryPerDate(long plantID, Date date) throws ServerArchipelException;

	/**
	 * Books a quantity of the product on the plant today: delivered (true) or produced (false).
	 */
	public void createOptimaHistory(long plantID, long productID, int quantity, boolean delivered) throws ServerArchipelException;
}
