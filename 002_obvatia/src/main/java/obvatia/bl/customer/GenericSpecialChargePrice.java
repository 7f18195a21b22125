/*
 * Extends the generic price with a percentage and minimum and maximum amounts, all plain doubles.
 */
package obvatia.bl.customer;

/**
 * Base of special charge prices: a fixed price or a percentage with minimum and maximum amounts.
 */
public class GenericSpecialChargePrice extends GenericPrice {

	private static final long serialVersionUID = 1L;

	/**
	 * Stored independently of the inherited price. Nothing here chooses between a fixed amount and
	 * a percentage or clamps a result to the bounds.
	 */
	private double percentage;
	private double minimumAmount;
	private double maximumAmount;

	public GenericSpecialChargePrice() {
		super();
	}

	public GenericSpecialChargePrice(long id) {
		super(id);
	}

	public double getPercentage() {
		return percentage;
	}

	public void setPercentage(double percentage) {
		this.percentage = percentage;
	}

	public double getMinimumAmount() {
		return minimumAmount;
	}

	public void setMinimumAmount(double minimumAmount) {
		this.minimumAmount = minimumAmount;
	}

	public double getMaximumAmount() {
		return maximumAmount;
	}

	public void setMaximumAmount(double maximumAmount) {
		this.maximumAmount = maximumAmount;
	}
}
