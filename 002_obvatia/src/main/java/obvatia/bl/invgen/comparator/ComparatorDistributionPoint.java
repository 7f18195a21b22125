package obvatia.bl.invgen.comparator;

import java.util.Comparator;

import obvatia.bl.customer.DistributionPoint;

/**
 * Orders distribution points by their number, so the lines per distribution point (cost center)
 * are created in the same order on every run.
 */
public class ComparatorDistributionPoint implements Comparator<DistributionPoint> {

	@Override
	public int compare(DistributionPoint dp1, DistributionPoint dp2) {
		int result = Long.compare(dp1.getDistributionPointNumber(), dp2.getDistributionPointNumber());
		// Equal numbers fall back to the ID, so the order does not depend on the input order.
		if (result == 0) {
			result = Long.compare(dp1.getID(), dp2.getID());
		}
		return result;
	}
}
