/*
 * Maps exchange-cart cycle objects to and from rows of their table through the inherited delegate.
 * The constructor names the table and its columns, values gives the column values in that same
 * order, and fill reads them back. The one query lists the lines of one container.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ExchangeCartCycle;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the cycle of the exchange carts (table EXCHANGECARTCYCLE): the products
 * with size, finishing method and quantity an exchange cart's container is filled with.
 */
@Repository
public class PDExchangeCartCycle extends AbsDeliveryPD<ExchangeCartCycle> implements IPDExchangeCartCycle {

	public PDExchangeCartCycle() {
		// The order of these column names must match both the array built in values and the row
		// indexes read in fill.
		super("EXCHANGECARTCYCLE", "CONTAINER_ID", "PRODUCT_ID", "SIZEDEFINITION_ID", "FINISHINGMETHOD_ID", "QUANTITY");
	}

	@Override
	protected ExchangeCartCycle newObject() {
		return new ExchangeCartCycle();
	}

	@Override
	protected Object[] values(ExchangeCartCycle c) {
		return new Object[] { ref(c.getContainer()), ref(c.getProduct()), ref(c.getSizeDefinition()), ref(c.getFinishingMethod()),
				Integer.valueOf(c.getQuantity()) };
	}

	@Override
	protected void fill(Object[] row, ExchangeCartCycle c) {
		// Row values start at index 1, each index following the constructor's column list; a null
		// reference column leaves the reference null instead of building an object with no ID.
		c.setContainer(row[1] == null ? null : new Container(asLong(row[1])));
		c.setProduct(row[2] == null ? null : new Product(asLong(row[2])));
		c.setSizeDefinition(row[3] == null ? null : new SizeDefinition(asLong(row[3])));
		c.setFinishingMethod(row[4] == null ? null : new FinishingMethod(asLong(row[4])));
		c.setQuantity(asInt(row[5]));
	}

	@Override
	public List<ExchangeCartCycle> getProductsLinkedToExchangeCart(long containerID) throws ServerArchipelException {
		// Ordering by the key gives repeated reads of the same container the same line order.
		return list("where T.CONTAINER_ID = ? order by T.EXCHANGECARTCYCLE_ID", containerID);
	}
}
