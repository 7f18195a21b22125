/*
 * Holds one allocation status record for a consumption point, a stock count schedule and a date.
 * AllocationProcessor finds a record by allocation date, consumption point and replenishment
 * schedule through IPDAllocationStatus; when none exists it creates one with the requested
 * delivery date, a status, an origin and the uploading web user, and later updates overwrite
 * status, web user and upload time.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.WEBUser;

import java.sql.Date;

/**
 * Status of the allocation of a replenishment (stock count schedule) to a consumption point
 * (distribution point) for a date, with the web user that uploaded it.
 */
public class AllocationStatus extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Date allocationDate;
	private DistributionPointLink distributionPointLink;
	private StockCountScheduleLink stockCountScheduleLink;
	/**
	 * Status and origin are plain ints passed in by the caller; no values are checked here.
	 */
	private int status;
	private int origin;
	private WEBUser webUser;
	/**
	 * A java.sql.Date filled by AllocationProcessor from System.currentTimeMillis() at creation
	 * and at each status update.
	 */
	private Date uploadTimestamp;

	public AllocationStatus() {
		super();
	}

	public AllocationStatus(long id) {
		super(id);
	}

	public Date getAllocationDate() {
		return allocationDate;
	}

	public void setAllocationDate(Date allocationDate) {
		this.allocationDate = allocationDate;
	}

	public DistributionPointLink getDistributionPointLink() {
		return distributionPointLink;
	}

	public void setDistributionPointLink(DistributionPointLink distributionPointLink) {
		this.distributionPointLink = distributionPointLink;
	}

	public StockCountScheduleLink getStockCountScheduleLink() {
		return stockCountScheduleLink;
	}

	public void setStockCountScheduleLink(StockCountScheduleLink stockCountScheduleLink) {
		this.stockCountScheduleLink = stockCountScheduleLink;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public WEBUser getWebUser() {
		return webUser;
	}

	public void setWebUser(WEBUser webUser) {
		this.webUser = webUser;
	}

	public Date getUploadTimestamp() {
		return uploadTimestamp;
	}

	public void setUploadTimestamp(Date uploadTimestamp) {
		this.uploadTimestamp = uploadTimestamp;
	}
}
