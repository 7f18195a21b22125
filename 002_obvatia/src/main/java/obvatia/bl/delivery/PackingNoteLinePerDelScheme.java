/*
 * Holds, for one packing note line and one delivery scheme, a start date and two quantities,
 * delivered and still to be delivered, as plain values with no checks between them. Like the other
 * per-line records in this package it implements IPOChild and carries its own dbFlag character.
 */
package obvatia.bl.delivery;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryScheme;

import java.sql.Date;

/**
 * Quantity of a packing note line delivered for one delivery scheme.
 */
public class PackingNoteLinePerDelScheme extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * Back reference to the owning line; the setter stores whatever it is given, null included.
	 */
	private PackingNoteLine packingNoteLine;
	private DeliveryScheme deliveryScheme;
	private Date startDate;
	private int deliveredQty;
	private int toBeDeliveredQty;
	/**
	 * Starts as a space and changes only through setDbFlag; no value is checked here.
	 */
	private char dbFlag = ' ';

	public PackingNoteLinePerDelScheme() {
		super();
	}

	public PackingNoteLinePerDelScheme(long id) {
		super(id);
	}

	public PackingNoteLine getPackingNoteLine() {
		return packingNoteLine;
	}

	public void setPackingNoteLine(PackingNoteLine packingNoteLine) {
		this.packingNoteLine = packingNoteLine;
	}

	public DeliveryScheme getDeliveryScheme() {
		return deliveryScheme;
	}

	public void setDeliveryScheme(DeliveryScheme deliveryScheme) {
		this.deliveryScheme = deliveryScheme;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public int getDeliveredQty() {
		return deliveredQty;
	}

	public void setDeliveredQty(int deliveredQty) {
		this.deliveredQty = deliveredQty;
	}

	public int getToBeDeliveredQty() {
		return toBeDeliveredQty;
	}

	public void setToBeDeliveredQty(int toBeDeliveredQty) {
		this.toBeDeliveredQty = toBeDeliveredQty;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
