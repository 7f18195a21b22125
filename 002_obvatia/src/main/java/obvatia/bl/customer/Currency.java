package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * A currency with its number of decimals for prices and invoice amounts and its exchange rate.
 */
public class Currency extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String code;
	// a currency known only by its ID (not loaded) counts in cents
	private int decimals = 2;
	private double exchangeRate;
	private int invoiceAmountDecimals = 2;
	private int roundingMethod;
	private String description;

	public Currency() {
		super();
	}

	public Currency(long id) {
		super(id);
	}

	/**
	 * Currency with the given ID; with defaults set the code is empty and amounts use 2 decimals.
	 */
	public Currency(long id, boolean withDefaults) {
		super(id);
		if (withDefaults) {
			code = "";
			decimals = 2;
			invoiceAmountDecimals = 2;
			exchangeRate = 1.0;
		}
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public int getDecimals() {
		return decimals;
	}

	public void setDecimals(int decimals) {
		this.decimals = decimals;
	}

	public double getExchangeRate() {
		return exchangeRate;
	}

	public void setExchangeRate(double exchangeRate) {
		this.exchangeRate = exchangeRate;
	}

	public int getInvoiceAmountDecimals() {
		return invoiceAmountDecimals;
	}

	public void setInvoiceAmountDecimals(int invoiceAmountDecimals) {
		this.invoiceAmountDecimals = invoiceAmountDecimals;
	}

	public int getRoundingMethod() {
		return roundingMethod;
	}

	public void setRoundingMethod(int roundingMethod) {
		this.roundingMethod = roundingMethod;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
