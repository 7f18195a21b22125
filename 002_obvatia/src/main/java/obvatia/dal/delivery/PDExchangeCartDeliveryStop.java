/*
 * Stores, reads and checks the dates on which a cart, at a stop, is not exchanged, using the
 * inherited delegate. The constructor's column list, values and fill must keep one column order.
 * The one query tells whether any such row exists for a cart on a date.
 */
package obvatia.dal.delivery;

import obvatia.bl.billing.Stop;
import obvatia.bl.delivery.ExchangeCart;
import obvatia.bl.delivery.ExchangeCartDeliveryStop;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the delivery stops of the exchange carts (table
 * EXCHANGECARTDELIVERYSTOP): a date (and stop) on which a withdrawn cart is not exchanged.
 */
@Repository
public class PDExchangeCartDeliveryStop extends AbsDeliveryPD<ExchangeCartDeliveryStop> implements IPDExchangeCartDeliveryStop {

	public PDExchangeCartDeliveryStop() {
		super("EXCHANGECARTDELIVERYSTOP", "EXCHANGECART_ID", "STOP_ID", "DELIVERYDATE");
	}

	@Override
	protected ExchangeCartDeliveryStop newObject() {
		return new ExchangeCartDeliveryStop();
	}

	@Override
	protected Object[] values(ExchangeCartDeliveryStop s) {
		// The date goes in as held; only the cart and stop references go through ref.
		return new Object[] { ref(s.getExchangeCart()), ref(s.getStop()), s.getDeliveryDate() };
	}

	@Override
	protected void fill(Object[] row, ExchangeCartDeliveryStop s) {
		// Indexes 1 to 3 follow the constructor's column order.
		s.setExchangeCart(row[1] == null ? null : new ExchangeCart(asLong(row[1])));
		s.setStop(row[2] == null ? null : new Stop(asLong(row[2])));
		s.setDeliveryDate(asDate(row[3]));
	}

	@Override
	public boolean existDeliveryStopsForExchangeCart(long exchangeCartID, Date date) throws ServerArchipelException {
		// The date must equal DELIVERYDATE exactly; one matching row is enough to answer true.
		return exists("select 1 from EXCHANGECARTDELIVERYSTOP where EXCHANGECART_ID = ? and DELIVERYDATE = ?", exchangeCartID, date);
	}
}
