/*
 * Data holder for one product's chipping figures in one business unit and week: delivered and
 * scanned counts plus a stored rate, each only read and written through getters and setters.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;

/**
 * Share of the delivered items of a product that were scanned (chipped), per business unit.
 */
public class ChippingRate extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private BusinessUnit businessUnit;
	private Product product;
	private int totalDelivered;
	private int totalScanned;
	/**
	 * Week and year are separate ints with no checks, so a week number only makes sense together
	 * with the year stored beside it.
	 */
	private int week;
	private int year;
	/**
	 * The rate is stored as given and never recomputed from totalScanned and totalDelivered. For
	 * example, 45 scanned of 60 delivered is 0.75 as a fraction or 75 as a percent; the scale is
	 * whatever the setter receives, so callers must keep all three values consistent.
	 */
	private double chippingRate;

	public ChippingRate() {
		super();
	}

	public ChippingRate(long id) {
		super(id);
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public int getTotalDelivered() {
		return totalDelivered;
	}

	public void setTotalDelivered(int totalDelivered) {
		this.totalDelivered = totalDelivered;
	}

	public int getTotalScanned() {
		return totalScanned;
	}

	public void setTotalScanned(int totalScanned) {
		this.totalScanned = totalScanned;
	}

	public int getWeek() {
		return week;
	}

	public void setWeek(int week) {
		this.week = week;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public double getChippingRate() {
		return chippingRate;
	}

	public void setChippingRate(double chippingRate) {
		this.chippingRate = chippingRate;
	}
}
