/*
 * Links an exchange cart to the billing stop where it is delivered on a given date, as a plain
 * mutable record.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.Stop;

import java.sql.Date;

/**
 * Stop at which an exchange cart is delivered on a date.
 */
public class ExchangeCartDeliveryStop extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private ExchangeCart exchangeCart;
	private Stop stop;
	/**
	 * This is a java.sql.Date, so only the day is kept; it is null until set.
	 */
	private Date deliveryDate;

	public ExchangeCartDeliveryStop() {
		super();
	}

	public ExchangeCartDeliveryStop(long id) {
		super(id);
	}

	public ExchangeCart getExchangeCart() {
		return exchangeCart;
	}

	public void setExchangeCart(ExchangeCart exchangeCart) {
		this.exchangeCart = exchangeCart;
	}

	public Stop getStop() {
		return stop;
	}

	public void setStop(Stop stop) {
		this.stop = stop;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}
}
