package obvatia.bl.webservice.LinenAssist;

import java.io.Serializable;

/**
 * Stock level of one product line of a distribution point; the status code of the first line
 * tells whether the distribution point can be counted.
 */
public class StockLevelStruct implements Serializable {

	private static final long serialVersionUID = 1L;

	private int statusCode;
	/**
	 * plpdID, normStock and stockLevel read 0 until set. Because the counts are ints, a norm stock
	 * of 0 and one never filled in look the same.
	 */
	private long plpdID;
	private int normStock;
	private int stockLevel;

	public StockLevelStruct() {
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public long getPlpdID() {
		return plpdID;
	}

	public void setPlpdID(long plpdID) {
		this.plpdID = plpdID;
	}

	public int getNormStock() {
		return normStock;
	}

	public void setNormStock(int normStock) {
		this.normStock = normStock;
	}

	public int getStockLevel() {
		return stockLevel;
	}

	public void setStockLevel(int stockLevel) {
		this.stockLevel = stockLevel;
	}
}
