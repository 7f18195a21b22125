/*
 * Holds one stock transaction. It carries the quantity and calculation price, the document number,
 * the reservation ID and the stockroom location as an ID plus area, row and location codes. It
 * also carries a transaction date and timestamp, and a system user ID with its own timestamp.
 */
package obvatia.dto.garment;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Timestamp;

/**
 * Stock transaction data (transfer object).
 */
public class DTOStockTransaction implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A double holds binary floating point, where 0.1 + 0.2 yields 0.30000000000000004. Callers
	 * must round or convert it before summing exact amounts.
	 */
	private double calculationPrice;
	private long documentNumber;
	private long stockReservationPerGradeID;
	/**
	 * As in DTOPickList, the location ID and the three codes are set independently, so they agree
	 * only if filled from the same location.
	 */
	private long stockRoomLocationID;
	private String areaCode;
	private String locationCode;
	/**
	 * A long, unlike the int quantities in the other DTOs here, and no sign or range is enforced.
	 */
	private long quantity;
	private String rowCode;
	private long systemUserID;
	/**
	 * The three time fields are kept apart: timestamp, transactionDate with day precision, and
	 * transactionTimestamp. None is derived from another, so they can disagree if set from
	 * different sources.
	 */
	private Timestamp timestamp;
	private Date transactionDate;
	private Timestamp transactionTimestamp;

	public DTOStockTransaction() {
	}

	public double getCalculationPrice() {
		return calculationPrice;
	}

	public void setCalculationPrice(double calculationPrice) {
		this.calculationPrice = calculationPrice;
	}

	public long getDocumentNumber() {
		return documentNumber;
	}

	public void setDocumentNumber(long documentNumber) {
		this.documentNumber = documentNumber;
	}

	public long getStockReservationPerGradeID() {
		return stockReservationPerGradeID;
	}

	public void setStockReservationPerGradeID(long stockReservationPerGradeID) {
		this.stockReservationPerGradeID = stockReservationPerGradeID;
	}

	public long getStockRoomLocationID() {
		return stockRoomLocationID;
	}

	public void setStockRoomLocationID(long stockRoomLocationID) {
		this.stockRoomLocationID = stockRoomLocationID;
	}

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	public String getLocationCode() {
		return locationCode;
	}

	public void setLocationCode(String locationCode) {
		this.locationCode = locationCode;
	}

	public long getQuantity() {
		return quantity;
	}

	public void setQuantity(long quantity) {
		this.quantity = quantity;
	}

	public String getRowCode() {
		return rowCode;
	}

	public void setRowCode(String rowCode) {
		this.rowCode = rowCode;
	}

	public long getSystemUserID() {
		return systemUserID;
	}

	public void setSystemUserID(long systemUserID) {
		this.systemUserID = systemUserID;
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}

	public Date getTransactionDate() {
		return transactionDate;
	}

	public void setTransactionDate(Date transactionDate) {
		this.transactionDate = transactionDate;
	}

	public Timestamp getTransactionTimestamp() {
		return transactionTimestamp;
	}

	public void setTransactionTimestamp(Timestamp transactionTimestamp) {
		this.transactionTimestamp = transactionTimestamp;
	}
}
