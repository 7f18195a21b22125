/*
 * Holds one row of checkin monitor figures. The row holds product, size and grade, held as DTOCode
 * objects, along with three quantities, a stock reservation id, a merchandise type, a system user
 * id and a timestamp. It is a plain mutable bean: object fields start null and numbers 0. No value
 * is computed here.
 */
package obvatia.dto.garment;

import java.io.Serializable;
import java.sql.Timestamp;
import obvatia.dto.DTOCode;

/**
 * Checkin monitor data (transfer object).
 */
public class DTOCheckinMonitor implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The three DTOCode fields keep the objects given, not copies, and stay null until set.
	 */
	private DTOCode grade;
	private DTOCode product;
	/**
	 * The quantities are independent ints: quantityToIssue 3 and quantityToPutAway 7 with
	 * quantityInCheckIn 4 are stored exactly as given.
	 */
	private int quantityToIssue;
	private int quantityToPutAway;
	private DTOCode size;
	private long stockReservationPerGradeID;
	/**
	 * An int here, while GAProductDTO holds a long.
	 */
	private int typeOfMerchandise;
	private int quantityInCheckIn;
	private long systemUserID;
	/**
	 * The Timestamp object is kept as passed, so later changes to it are seen here.
	 */
	private Timestamp timestamp;

	public DTOCheckinMonitor() {
	}

	public DTOCode getGrade() {
		return grade;
	}

	public void setGrade(DTOCode grade) {
		this.grade = grade;
	}

	public DTOCode getProduct() {
		return product;
	}

	public void setProduct(DTOCode product) {
		this.product = product;
	}

	public int getQuantityToIssue() {
		return quantityToIssue;
	}

	public void setQuantityToIssue(int quantityToIssue) {
		this.quantityToIssue = quantityToIssue;
	}

	public int getQuantityToPutAway() {
		return quantityToPutAway;
	}

	public void setQuantityToPutAway(int quantityToPutAway) {
		this.quantityToPutAway = quantityToPutAway;
	}

	public DTOCode getSize() {
		return size;
	}

	public void setSize(DTOCode size) {
		this.size = size;
	}

	public long getStockReservationPerGradeID() {
		return stockReservationPerGradeID;
	}

	public void setStockReservationPerGradeID(long stockReservationPerGradeID) {
		this.stockReservationPerGradeID = stockReservationPerGradeID;
	}

	public int getTypeOfMerchandise() {
		return typeOfMerchandise;
	}

	public void setTypeOfMerchandise(int typeOfMerchandise) {
		this.typeOfMerchandise = typeOfMerchandise;
	}

	public int getQuantityInCheckIn() {
		return quantityInCheckIn;
	}

	public void setQuantityInCheckIn(int quantityInCheckIn) {
		this.quantityInCheckIn = quantityInCheckIn;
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
}
