package obvatia.dal.plant;

import obvatia.bl.plant.CostPriceListDetail;
import obvatia.bl.plant.CostPriceListPerPlant;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

/**
 * Persistence of the cost price lists linked to a plant, and the lookup of the cost price detail that applies.
 */
public interface IPDCostPriceListPerPlant extends IPersistenceDelegate<CostPriceListPerPlant> {

	/**
	 * Returns the plant's links for the price type whose window contains date, keeping only links
	 * whose price list is active and sorting by ascending priority. Returns null rather than an
	 * empty list.
	 */
	ArrayList<CostPriceListPerPlant> getActiveCostPriceLists(long plantID, Date date, int priceType) throws ServerArchipelException;

	/**
	 * Finds the detail for the product, size and finishing method on the date. This overload takes
	 * the plant and price type; the one below takes a list of price lists.
	 */
	CostPriceListDetail getCostPriceListDetail(long plantID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, int priceType) throws ServerArchipelException;

	/**
	 * Returns the first matching detail in list order, so with a sorted list the lowest priority
	 * value wins. Returns null if the list is null or empty, or if no list has a match.
	 */
	CostPriceListDetail getCostPriceListDetail(ArrayList priceLists, long productID, long sizeDefinitionID, long finishingMethodID, Date date) throws ServerArchipelException;
}
