package obvatia.bl.garment;

/**
 * A price valid for a period, as returned by the getActualPrice lookups of the price persistence
 * delegates (customer, supplier, wearer and contract prices).
 */
public interface IPOPrice {

	/**
	 * A plain double, so prices carry binary rounding.
	 */
	public double getPrice();

	public void setPrice(double price);
}
