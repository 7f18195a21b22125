package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * StockValueDTO: read-only values of the garment module, filled by a query and passed to the caller.
 */
public class StockValueDTO extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Int code with no range check. It stays 0 if the query does not set it.
	 */
	private int stockValuationMethod;
	/**
	 * Stays 0.0 until filled, and is subject to double rounding.
	 */
	private double calculationPrice;

	public StockValueDTO() {
		super();
	}

	public StockValueDTO(long id) {
		super(id);
	}

	public int getStockValuationMethod() {
		return stockValuationMethod;
	}

	public void setStockValuationMethod(int stockValuationMethod) {
		this.stockValuationMethod = stockValuationMethod;
	}

	public double getCalculationPrice() {
		return calculationPrice;
	}

	public void setCalculationPrice(double calculationPrice) {
		this.calculationPrice = calculationPrice;
	}

}
