/*
 * Comparator that groups garment sales history lines of one product and one size together, keyed
 * on their IDs, and orders each group by sales date through ABSUtil.compareTimestamps.
 */
package obvatia.bl.invgen.comparator;

import java.util.Comparator;

import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.util.ABSUtil;

/**
 * Orders garment sales history lines by product, then size, then sales date.
 */
public class ComparatorSalesHistoryLines implements Comparator<GarmentSalesHistory> {

	@Override
	public int compare(GarmentSalesHistory gsh1, GarmentSalesHistory gsh2) {
		// Products and sizes are tested with equals first; only when they differ do their IDs
		// decide the order.
		if (!gsh1.getProduct().equals(gsh2.getProduct()))
			return Long.compare(gsh1.getProduct().getID(), gsh2.getProduct().getID());
		if (!gsh1.getSizeDefinition().equals(gsh2.getSizeDefinition()))
			return Long.compare(gsh1.getSizeDefinition().getID(), gsh2.getSizeDefinition().getID());
		return ABSUtil.compareTimestamps(gsh1.getSalesdate(), gsh2.getSalesdate(), false);
	}
}
