/*
 * Sorts internet orders by customer number, then department number, then distribution point
 * number, all read through each order's distribution point, and finally by order date. A missing
 * link counts as -1 rather than throwing, so orders with incomplete data sort ahead of complete
 * ones.
 */
package obvatia.bl.delivery;

import obvatia.bl.customer.DistributionPoint;

import java.util.Comparator;

/**
 * Orders internet orders by customer number, department number, distribution point number and
 * order date, so the orders of one department follow each other.
 */
public class ComparatorInternetOrderLines implements Comparator<InternetOrder> {

	@Override
	public int compare(InternetOrder order1, InternetOrder order2) {
		DistributionPoint dp1 = order1.getDistributionPoint();
		DistributionPoint dp2 = order2.getDistributionPoint();
		// Missing distribution point, department or customer yields -1 through the helpers. For
		// example, an order without a distribution point gets -1 on all three keys and sorts
		// before an order of customer 5.
		int result = Long.compare(customerNumber(dp1), customerNumber(dp2));
		if (result == 0) {
			result = Long.compare(departmentNumber(dp1), departmentNumber(dp2));
		}
		if (result == 0) {
			result = Long.compare(dp1 != null ? dp1.getDistributionPointNumber() : -1L,
					dp2 != null ? dp2.getDistributionPointNumber() : -1L);
		}
		if (result == 0) {
			// A null date sorts before any date and two null dates compare equal; compareTo is
			// reached only when both dates are present.
			if (order1.getDate() == null || order2.getDate() == null) {
				result = order1.getDate() == null ? (order2.getDate() == null ? 0 : -1) : 1;
			} else {
				result = order1.getDate().compareTo(order2.getDate());
			}
		}
		return result;
	}

	private static long customerNumber(DistributionPoint dp) {
		return dp != null && dp.getDepartment() != null && dp.getDepartment().getCustomer() != null
				? dp.getDepartment().getCustomer().getNumber() : -1L;
	}

	private static long departmentNumber(DistributionPoint dp) {
		return dp != null && dp.getDepartment() != null ? dp.getDepartment().getNumber() : -1L;
	}
}
