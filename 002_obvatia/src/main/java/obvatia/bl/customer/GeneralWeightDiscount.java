package obvatia.bl.customer;

import obvatia.bl.product.WeighingCategory;

import java.sql.Date;

/**
 * General weight discount of the customer data, as loaded and stored by its persistence delegate.
 */
public class GeneralWeightDiscount extends GenericDiscount {

	private static final long serialVersionUID = 1L;

	private WeighingCategory weighingCategory;
	private boolean soil;

	public GeneralWeightDiscount() {
		super();
	}

	public GeneralWeightDiscount(long id) {
		super(id);
	}

	/**
	 * Weight discount (soil or clean weight) of a general discount list as read by the price helper.
	 */
	public GeneralWeightDiscount(long id, double discount, Date startDate, WeighingCategory weighingCategory, boolean soil,
			GeneralDiscountList generalDiscountList) {
		// The end date and priority stay null and 0, and dbFlag stays ' ' until the caller sets
		// them.
		super(id);
		setDiscount(discount);
		setStartDate(startDate);
		this.weighingCategory = weighingCategory;
		this.soil = soil;
		setGeneralDiscountList(generalDiscountList);
	}

	public WeighingCategory getWeighingCategory() {
		return weighingCategory;
	}

	public void setWeighingCategory(WeighingCategory weighingCategory) {
		this.weighingCategory = weighingCategory;
	}

	/**
	 * Named getSoil here but isSoil in GeneralWeightPrice. Code calling the getter by name must
	 * use the right one for each class.
	 */
	public boolean getSoil() {
		return soil;
	}

	public void setSoil(boolean soil) {
		this.soil = soil;
	}
}
