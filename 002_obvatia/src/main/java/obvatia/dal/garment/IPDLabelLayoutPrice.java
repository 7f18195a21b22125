package obvatia.dal.garment;

import obvatia.bl.garment.IPOPrice;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;

/**
 * Persistence contract for LabelLayoutPrice; the methods report database failures as ServerArchipelException.
 */
public interface IPDLabelLayoutPrice {

	/**
	 * The price is looked up for the label layout as of the given end date.
	 */
	public IPOPrice getActualPrice(long labelLayoutID, Date endDate) throws ServerArchipelException;
}
