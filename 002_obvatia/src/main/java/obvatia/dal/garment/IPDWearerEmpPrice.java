package obvatia.dal.garment;

import obvatia.bl.garment.WearerEmpPrice;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;

/**
 * Persistence contract for WearerEmpPrice; the methods report database failures as ServerArchipelException.
 */
public interface IPDWearerEmpPrice extends IPersistenceDelegate<WearerEmpPrice> {

	/**
	 * A lookup needs both weID and startDate.
	 */
	public WearerEmpPrice getWearerEmpPrice(long weID, Date startDate) throws ServerArchipelException;
}
