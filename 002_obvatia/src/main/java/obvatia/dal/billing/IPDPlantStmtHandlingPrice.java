package obvatia.dal.billing;

import obvatia.bl.garment.IPOPrice;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;

/**
 * Repository for the dated statement handling prices of a plant (used when a customer has no price of its own).
 */
public interface IPDPlantStmtHandlingPrice {

	/**
	 * Returns the price in force on the given date: the row with the latest start date not after
	 * that date. Returns null when no price has started yet.
	 */
	public IPOPrice getActualPrice(long plantID, Date date) throws ServerArchipelException;
}
