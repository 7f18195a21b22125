package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.Flag;

import java.sql.Date;

/**
 * Repair pointer of a unique item: the repair flag set on the item, with the item's ID code and
 * the date the flag was put on.
 */
public class RepairPointerInfo extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * A plain ID rather than a link object, and 0 when unset.
	 */
	private long uniqueItemID;
	private String primaryID;
	/**
	 * The repair flag; ScanMgr.getRepairPointerInfo returns only the first pointer found for an
	 * item.
	 */
	private Flag flag;
	/**
	 * Date the flag was put on, without time of day.
	 */
	private Date startDate;
	private String freeText;

	public RepairPointerInfo() {
		super();
	}

	public RepairPointerInfo(long id) {
		super(id);
	}

	public long getUniqueItemID() {
		return uniqueItemID;
	}

	public void setUniqueItemID(long uniqueItemID) {
		this.uniqueItemID = uniqueItemID;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}

	public Flag getFlag() {
		return flag;
	}

	public void setFlag(Flag flag) {
		this.flag = flag;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public String getFreeText() {
		return freeText;
	}

	public void setFreeText(String freeText) {
		this.freeText = freeText;
	}
}
