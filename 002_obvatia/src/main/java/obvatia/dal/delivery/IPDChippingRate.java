package obvatia.dal.delivery;

import obvatia.bl.delivery.ChippingRate;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

/**
 * All access to the database regarding the chipping rates (share of chipped items) per product.
 */
public interface IPDChippingRate extends IPersistenceDelegate<ChippingRate> {

	/**
	 * Delivered and scanned totals per business unit and product of the plant for the formula type.
	 */
	public List<ChippingRate> collectDataForChippingPercentageFormula(long plantID, int formulaType) throws ServerArchipelException;
}
