/*
 * Header record of a stock count schedule for one customer. Its StockCountDevice and
 * StockCountScheduleDist rows point back to it through their own schedule references, because this
 * class holds no list of them.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;

import java.sql.Time;

/**
 * Schedule of the stock counts (replenishments) of a customer: code, description, how the
 * delivery day is determined and the replenishment type.
 */
public class StockCountSchedule extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String code;
	private String description;
	private Customer customer;
	/**
	 * Delivery day determination and replenishment type are bare ints stored unchecked; no values
	 * for them are defined here.
	 */
	private int deliveryDayDetermination;
	private int replenishmentType;
	/**
	 * The packing deadline is a time of day without a date, held as a java.sql.Time and null until
	 * set.
	 */
	private Time packingDeadLine;

	public StockCountSchedule() {
		super();
	}

	public StockCountSchedule(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public int getDeliveryDayDetermination() {
		return deliveryDayDetermination;
	}

	public void setDeliveryDayDetermination(int deliveryDayDetermination) {
		this.deliveryDayDetermination = deliveryDayDetermination;
	}

	public int getReplenishmentType() {
		return replenishmentType;
	}

	public void setReplenishmentType(int replenishmentType) {
		this.replenishmentType = replenishmentType;
	}

	public Time getPackingDeadLine() {
		return packingDeadLine;
	}

	public void setPackingDeadLine(Time packingDeadLine) {
		this.packingDeadLine = packingDeadLine;
	}
}
