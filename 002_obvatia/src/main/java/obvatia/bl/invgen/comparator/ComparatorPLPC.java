package obvatia.bl.invgen.comparator;

import java.util.Comparator;

import obvatia.bl.customer.ProductListPerCustomer;

/**
 * Orders the product list lines of a customer: lines of a real size before the lines for all sizes
 * ("*"), then by the charge excess value.
 */
public class ComparatorPLPC implements Comparator<ProductListPerCustomer> {

	@Override
	public int compare(ProductListPerCustomer plpc1, ProductListPerCustomer plpc2) {
		// A null size code counts as a real size. The size definition itself must not be null.
		boolean allSizes1 = "*".equals(plpc1.getSizeDefinition().getCode());
		boolean allSizes2 = "*".equals(plpc2.getSizeDefinition().getCode());
		if (!allSizes1 && allSizes2)
			return -1;
		if (allSizes1 && !allSizes2)
			return 1;
		// Between lines of the same size kind, the lower charge excess comes first.
		return Integer.compare(plpc1.getChargeExcess(), plpc2.getChargeExcess());
	}
}
