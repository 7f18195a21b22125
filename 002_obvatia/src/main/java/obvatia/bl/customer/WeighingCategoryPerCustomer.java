package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.WeighingCategory;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.util.HashMap;

/**
 * A weighing category (linen billed by weight) of a customer, with its loaded prices and discounts.
 */
public class WeighingCategoryPerCustomer extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private int budgetUsage;
	private CustomerBudgetDefinition customerBudgetDef;
	/**
	 * Held as a long, so leading zeros of a code are lost and cannot be restored from this value.
	 */
	private long eANNumber;
	private int invoiceMethod;
	private double soilPercentage;
	private WeighingCategory weighingCategory;
	private Customer customer;
	/**
	 * Both dates may be null; isActive treats a null start as active from the start and a null end
	 * as never inactive.
	 */
	private Date dateActive;
	private Date dateInactive;

	public WeighingCategoryPerCustomer() {
		super();
	}

	public WeighingCategoryPerCustomer(long id) {
		super(id);
	}

	/**
	 * Current price and discount per price type (1 wash, 2 rent, 3 replacement, 4 sales, 5 weight ...).
	 */
	private HashMap<Integer, GenericPrice> currentPrices = new HashMap<Integer, GenericPrice>();
	/**
	 * Keyed by the same price types as the prices. A key is absent rather than mapped to null.
	 */
	private HashMap<Integer, GenericDiscount> currentDiscounts = new HashMap<Integer, GenericDiscount>();

	public int getBudgetUsage() {
		return budgetUsage;
	}

	public void setBudgetUsage(int budgetUsage) {
		this.budgetUsage = budgetUsage;
	}

	public CustomerBudgetDefinition getCustomerBudgetDef() {
		return customerBudgetDef;
	}

	public void setCustomerBudgetDef(CustomerBudgetDefinition customerBudgetDef) {
		this.customerBudgetDef = customerBudgetDef;
	}

	public long getEANNumber() {
		return eANNumber;
	}

	public void setEANNumber(long eANNumber) {
		this.eANNumber = eANNumber;
	}

	public int getInvoiceMethod() {
		return invoiceMethod;
	}

	public void setInvoiceMethod(int invoiceMethod) {
		this.invoiceMethod = invoiceMethod;
	}

	public double getSoilPercentage() {
		return soilPercentage;
	}

	public void setSoilPercentage(double soilPercentage) {
		this.soilPercentage = soilPercentage;
	}

	public WeighingCategory getWeighingCategory() {
		return weighingCategory;
	}

	public void setWeighingCategory(WeighingCategory weighingCategory) {
		this.weighingCategory = weighingCategory;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Date getDateActive() {
		return dateActive;
	}

	public void setDateActive(Date dateActive) {
		this.dateActive = dateActive;
	}

	public Date getDateInactive() {
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive) {
		this.dateInactive = dateInactive;
	}

	/**
	 * Returns the current (valid on the invoice or selection date) price of the given price type,
	 * or null when none is set.
	 */
	public GenericPrice getCurrentPrice(int priceType) {
		return currentPrices.get(Integer.valueOf(priceType));
	}

	/**
	 * Sets the current price of the given price type; null removes it.
	 */
	public void setCurrentPrice(int priceType, GenericPrice price) {
		if (price == null) {
			// Removing instead of storing null keeps a null from get meaning "no entry" only.
			currentPrices.remove(Integer.valueOf(priceType));
		} else {
			currentPrices.put(Integer.valueOf(priceType), price);
		}
	}

	/**
	 * Amount of the current price of the given price type, 0 without a current price.
	 */
	public double getCurrentPriceValue(int priceType) {
		GenericPrice price = getCurrentPrice(priceType);
		// Without a price for the type this returns 0.0, the same result as a stored price of 0.
		return price != null ? price.getPrice() : 0.0;
	}

	/**
	 * Returns the current discount of the given price type, or null when none is set.
	 */
	public GenericDiscount getCurrentDiscount(int priceType) {
		return currentDiscounts.get(Integer.valueOf(priceType));
	}

	/**
	 * Sets the current discount of the given price type; null removes it.
	 */
	public void setCurrentDiscount(int priceType, GenericDiscount discount) {
		if (discount == null) {
			currentDiscounts.remove(Integer.valueOf(priceType));
		} else {
			currentDiscounts.put(Integer.valueOf(priceType), discount);
		}
	}

	/**
	 * Percentage of the current discount of the given price type, 0 without a current discount.
	 */
	public double getCurrentDiscountValue(int priceType) {
		GenericDiscount discount = getCurrentDiscount(priceType);
		// Without a discount this returns 0.0, the same result as a stored discount of 0.
		return discount != null ? discount.getDiscount() : 0.0;
	}

	/**
	 * Active on the date: started on or before it and not yet inactive (the inactive date itself
	 * no longer counts). Without a start date the category counts as active from the start.
	 */
	public boolean isActive(java.util.Date date) {
		// A null date never counts as active.
		if (date == null) {
			return false;
		}
		// With a start on day 10 and an end on day 20, days 10 to 19 are active and days 9 and 20
		// are not.
		if (dateActive != null && ABSUtil.compareSQLDates(dateActive, date) > 0) {
			return false;
		}
		return dateInactive == null || ABSUtil.compareSQLDates(date, dateInactive) < 0;
	}

	/**
	 * A weighing category is priced by weight (price type 5) and may have special charges (10).
	 */
	public boolean isPriceApplicable(int priceType, boolean hasUnderUse, boolean hasCogEnabled) {
		// Only the price type decides. Type 5 or 10 gives true, type 1 gives false; both boolean
		// arguments are ignored.
		return priceType == 5 || priceType == 10;
	}
}
