package obvatia.bl.customer;

import obvatia.bl.product.WeighingCategory;

import java.sql.Date;

/**
 * General weight price of the customer data, as loaded and stored by its persistence delegate.
 */
public class GeneralWeightPrice extends GenericPrice {

	private static final long serialVersionUID = 1L;

	private WeighingCategory weighingCategory;
	private boolean soil;

	public GeneralWeightPrice() {
		super();
	}

	public GeneralWeightPrice(long id) {
		super(id);
	}

	/**
	 * Weight price (soil or clean weight) of a general price list as read by the price helper.
	 */
	public GeneralWeightPrice(long id, double price, Date startDate, WeighingCategory weighingCategory, boolean soil,
			GeneralPriceList generalPriceList) {
		// Sets the amount, start date and list through the GenericPrice setters. The end date,
		// priority and volume stay null or 0.
		super(id);
		setPrice(price);
		setStartDate(startDate);
		this.weighingCategory = weighingCategory;
		this.soil = soil;
		setGeneralPriceList(generalPriceList);
	}

	public WeighingCategory getWeighingCategory() {
		return weighingCategory;
	}

	public void setWeighingCategory(WeighingCategory weighingCategory) {
		this.weighingCategory = weighingCategory;
	}

	/**
	 * true for soil weight, false for clean weight, as the constructor comment says.
	 */
	public boolean isSoil() {
		return soil;
	}

	public void setSoil(boolean soil) {
		this.soil = soil;
	}
}
