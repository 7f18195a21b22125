/*
 * Plain record of when an exchange cart is exchanged: the cart, the customer, the day and the
 * delivery scheme. Each is set and read without checks.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;

/**
 * Day and delivery scheme on which an exchange cart is exchanged at a customer.
 */
public class ExchangeCartSchedule extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private ExchangeCart exchangeCart;
	/**
	 * The customer is held here as well as on the cart, and nothing in this class keeps the two
	 * equal.
	 */
	private Customer customer;
	private Day day;
	private DeliveryScheme deliveryScheme;

	public ExchangeCartSchedule() {
		super();
	}

	public ExchangeCartSchedule(long id) {
		super(id);
	}

	public ExchangeCart getExchangeCart() {
		return exchangeCart;
	}

	public void setExchangeCart(ExchangeCart exchangeCart) {
		this.exchangeCart = exchangeCart;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Day getDay() {
		return day;
	}

	public void setDay(Day day) {
		this.day = day;
	}

	public DeliveryScheme getDeliveryScheme() {
		return deliveryScheme;
	}

	public void setDeliveryScheme(DeliveryScheme deliveryScheme) {
		this.deliveryScheme = deliveryScheme;
	}
}
