/*
 * Pairs a stock count schedule with a distribution point and a count date. Unlike
 * StockCountScheduleDist, it neither implements the child interface nor carries a database flag.
 * All three values are plain references stored as given.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;

import java.sql.Date;

/**
 * Stock count schedule as shown on the web: the schedule and the distribution point with the
 * next count date.
 */
public class StockCountScheduleWeb extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private StockCountSchedule stockCountSchedule;
	private DistributionPoint distributionPoint;
	/**
	 * The count date is a java.sql.Date with no time of day, null until set.
	 */
	private Date countDate;

	public StockCountScheduleWeb() {
		super();
	}

	public StockCountScheduleWeb(long id) {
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

	public Date getCountDate() {
		return countDate;
	}

	public void setCountDate(Date countDate) {
		this.countDate = countDate;
	}
}
