/*
 * Child record of a stock count schedule that implements the shared child interface and carries a
 * one-character database flag alongside its code and description.
 */
package obvatia.bl.delivery;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * Mobile device used to count the stock of a stock count schedule.
 */
public class StockCountDevice extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	private String code;
	private String description;
	private StockCountSchedule stockCountSchedule;
	/**
	 * The flag starts as a single space and keeps it until a caller sets another character.
	 * StockCountScheduleDist and Truck start from the same default, and no character is checked
	 * here.
	 */
	private char dbFlag = ' ';

	public StockCountDevice() {
		super();
	}

	public StockCountDevice(long id) {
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

	public StockCountSchedule getStockCountSchedule() {
		return stockCountSchedule;
	}

	public void setStockCountSchedule(StockCountSchedule stockCountSchedule) {
		this.stockCountSchedule = stockCountSchedule;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
