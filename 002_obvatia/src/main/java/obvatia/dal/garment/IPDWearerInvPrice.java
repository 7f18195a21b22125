/*
 * Declares date-based price lookups for a wearer inventory ID. One returns the price as the
 * IPOPrice interface, and the other returns the WearerInvPrice record for a start date.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.IPOPrice;
import obvatia.bl.garment.WearerInvPrice;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;

/**
 * Persistence contract for WearerInvPrice; the methods report database failures as ServerArchipelException.
 */
public interface IPDWearerInvPrice extends IPersistenceDelegate<WearerInvPrice> {

	public IPOPrice getActualPrice(long wiID, Date dateRoute) throws ServerArchipelException;

	public WearerInvPrice getWearerInvPrice(long wiID, Date startDate) throws ServerArchipelException;
}
