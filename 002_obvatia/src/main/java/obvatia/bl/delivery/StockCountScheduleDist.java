/*
 * Child link row placing one distribution point in one stock count schedule. It implements the
 * shared child interface and carries the one-character database flag.
 */
package obvatia.bl.delivery;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;

/**
 * Distribution point counted in a stock count schedule.
 */
public class StockCountScheduleDist extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	private StockCountSchedule stockCountSchedule;
	private DistributionPoint distributionPoint;
	/**
	 * The flag starts as a single space, the same default as StockCountDevice; any other character
	 * is stored as given.
	 */
	private char dbFlag = ' ';

	public StockCountScheduleDist() {
		super();
	}

	public StockCountScheduleDist(long id) {
		super(id);
	}

	public StockCountSchedule getStockCountSchedule() {
		return stockCountSchedule;
	}

	public void setStockCountSchedule(StockCountSchedule stockCountSchedule) {
		this.stockCountSchedule = stockCountSchedule;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
