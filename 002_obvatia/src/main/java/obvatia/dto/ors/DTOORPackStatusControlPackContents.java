/*
 * Holds one content line of a pack as a mutable, serializable JavaBean. It carries an id, row,
 * position and sequence numbers, product, size and finishing method codes with descriptions,
 * status and stay codes, a lot number, scan and return dates, a timestamp, a user string, a
 * non-unique quantity and a unique item ID. Fields are filled through plain setters in any order,
 * or the id can be passed to the second constructor with everything else left at its default.
 */
package obvatia.dto.ors;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Timestamp;

/**
 * OR pack status control pack contents data (transfer object).
 */
public class DTOORPackStatusControlPackContents implements Serializable {

	/**
	 * Fixed at 1. Default Java serialization restores each field by name, so an old stream without
	 * a newer field yields 0 or null for it.
	 */
	private static final long serialVersionUID = 1L;

	private String stayDesc;
	private String finishingMethodCode;
	private String finishingMethodColor;
	private String finishingMethodDesc;
	private String idCode;
	private Date lastScanDate;
	private String lotNumber;
	private int positionNumber;
	private String productCode;
	private String productDesc;
	/**
	 * quantityNonUnique and upucUniqueItemID are independent fields; both may be set at once,
	 * since nothing here excludes either.
	 */
	private long quantityNonUnique;
	private String remark;
	private Date returnDate;
	/**
	 * rowNumber and positionNumber are int while sequenceNumber and the IDs are long; none of them
	 * is generated or kept unique here.
	 */
	private int rowNumber;
	private long sequenceNumber;
	private String sizeCode;
	private String sizeDesc;
	private String statusCode;
	private String statusDesc;
	private String stayCode;
	private String systemUser;
	private Timestamp timestamp;
	private long upucUniqueItemID;
	/**
	 * Not final, so the id given to the constructor can later be replaced through setID.
	 */
	private long id;

	public DTOORPackStatusControlPackContents() {
	}

	/**
	 * Sets only id; all other strings and dates stay null and the other numbers stay 0 until their
	 * setters run.
	 */
	public DTOORPackStatusControlPackContents(long id) {
		this.id = id;
	}

	public String getStayDesc() {
		return stayDesc;
	}

	public void setStayDesc(String stayDesc) {
		this.stayDesc = stayDesc;
	}

	public String getFinishingMethodCode() {
		return finishingMethodCode;
	}

	public void setFinishingMethodCode(String finishingMethodCode) {
		this.finishingMethodCode = finishingMethodCode;
	}

	public String getFinishingMethodColor() {
		return finishingMethodColor;
	}

	public void setFinishingMethodColor(String finishingMethodColor) {
		this.finishingMethodColor = finishingMethodColor;
	}

	public String getFinishingMethodDesc() {
		return finishingMethodDesc;
	}

	public void setFinishingMethodDesc(String finishingMethodDesc) {
		this.finishingMethodDesc = finishingMethodDesc;
	}

	/**
	 * Bean introspection keeps the capitals, so the property is IDCode, not idCode as the field is
	 * named.
	 */
	public String getIDCode() {
		return idCode;
	}

	public void setIDCode(String idCode) {
		this.idCode = idCode;
	}

	public Date getLastScanDate() {
		return lastScanDate;
	}

	public void setLastScanDate(Date lastScanDate) {
		this.lastScanDate = lastScanDate;
	}

	public String getLotNumber() {
		return lotNumber;
	}

	public void setLotNumber(String lotNumber) {
		this.lotNumber = lotNumber;
	}

	public int getPositionNumber() {
		return positionNumber;
	}

	public void setPositionNumber(int positionNumber) {
		this.positionNumber = positionNumber;
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public String getProductDesc() {
		return productDesc;
	}

	public void setProductDesc(String productDesc) {
		this.productDesc = productDesc;
	}

	public long getQuantityNonUnique() {
		return quantityNonUnique;
	}

	public void setQuantityNonUnique(long quantityNonUnique) {
		this.quantityNonUnique = quantityNonUnique;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public Date getReturnDate() {
		return returnDate;
	}

	public void setReturnDate(Date returnDate) {
		this.returnDate = returnDate;
	}

	public int getRowNumber() {
		return rowNumber;
	}

	public void setRowNumber(int rowNumber) {
		this.rowNumber = rowNumber;
	}

	public long getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(long sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public String getSizeCode() {
		return sizeCode;
	}

	public void setSizeCode(String sizeCode) {
		this.sizeCode = sizeCode;
	}

	public String getSizeDesc() {
		return sizeDesc;
	}

	public void setSizeDesc(String sizeDesc) {
		this.sizeDesc = sizeDesc;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	public String getStatusDesc() {
		return statusDesc;
	}

	public void setStatusDesc(String statusDesc) {
		this.statusDesc = statusDesc;
	}

	public String getStayCode() {
		return stayCode;
	}

	public void setStayCode(String stayCode) {
		this.stayCode = stayCode;
	}

	public String getSystemUser() {
		return systemUser;
	}

	public void setSystemUser(String systemUser) {
		this.systemUser = systemUser;
	}

	/**
	 * Returns the Timestamp object itself, so changes the caller makes to it reach this record.
	 */
	public Timestamp getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}

	public long getUpucUniqueItemID() {
		return upucUniqueItemID;
	}

	public void setUpucUniqueItemID(long upucUniqueItemID) {
		this.upucUniqueItemID = upucUniqueItemID;
	}

	/**
	 * The accessors are getID and setID, so bean tools see the property ID rather than id.
	 */
	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}
}
