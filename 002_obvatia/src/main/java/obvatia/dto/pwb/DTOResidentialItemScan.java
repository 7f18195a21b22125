/*
 * Records one scan of a residential item as a mutable bean that ties it to an item and a batch by
 * numeric ID rather than by object, with a scan type, workstation code, user name and timestamp.
 * Values pass through the setters unchanged; nothing here validates them or looks them up.
 */
package obvatia.dto.pwb;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Scan of a unique residential item.
 */
public class DTOResidentialItemScan implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * IDs are primitive longs, so an unset ID reads as 0, not null.
	 */
	private long id;
	private long uniqueResidentialItemID;
	private Timestamp scanTimestamp;
	private String scanType;
	private String workstationCode;
	private String userName;
	private long batchID;

	public DTOResidentialItemScan() {
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	public long getUniqueResidentialItemID() {
		return uniqueResidentialItemID;
	}

	public void setUniqueResidentialItemID(long uniqueResidentialItemID) {
		this.uniqueResidentialItemID = uniqueResidentialItemID;
	}

	public Timestamp getScanTimestamp() {
		return scanTimestamp;
	}

	/**
	 * Stores the caller's Timestamp itself and the getter hands back the same object, so mutating
	 * it later changes this scan's time too.
	 */
	public void setScanTimestamp(Timestamp scanTimestamp) {
		this.scanTimestamp = scanTimestamp;
	}

	public String getScanType() {
		return scanType;
	}

	public void setScanType(String scanType) {
		this.scanType = scanType;
	}

	public String getWorkstationCode() {
		return workstationCode;
	}

	public void setWorkstationCode(String workstationCode) {
		this.workstationCode = workstationCode;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public long getBatchID() {
		return batchID;
	}

	public void setBatchID(long batchID) {
		this.batchID = batchID;
	}
}
