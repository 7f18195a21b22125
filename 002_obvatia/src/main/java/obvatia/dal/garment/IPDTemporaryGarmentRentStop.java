package obvatia.dal.garment;

import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;

/**
 * Persistence contract for TemporaryGarmentRentStop; the methods report database failures as ServerArchipelException.
 */
public interface IPDTemporaryGarmentRentStop {

	/**
	 * Takes java.sql.Date, so a java.util.Date must be converted first.
	 */
	public boolean isDateInStopPeriod(long customerID, Date invoiceDate) throws ServerArchipelException;
}
