/*
 * Carries a work order's default delivery date beside one long id and six int counts as a
 * Serializable bean. It can be filled in one call through the all-fields constructor, or built
 * with the no-arg constructor and then the setters. No value is computed or checked here, so
 * keeping the date consistent with the counts is up to the code that fills the object.
 */
package obvatia.dto.garment;

import java.io.Serializable;
import java.sql.Date;

/**
 * Expected delivery date of a work order with the values it was computed from.
 */
public class DTOWorkOrderDelivery implements Serializable {

	private static final long serialVersionUID = 1L;

	private Date defaultDeliveryDate;
	/**
	 * This field is read and written through getID and setID, so JavaBeans introspection names the
	 * property "ID", not "id".
	 */
	private long id;
	private int poDeliveryTerm;
	private int serviceDays;
	private int preWash;
	private int numberPrewashDays;
	private int dayNo;
	private int logisticalDays;

	public DTOWorkOrderDelivery() {
	}

	/**
	 * The argument order differs from the field order: id comes first, then the date, then the six
	 * ints. Swapping two int arguments still compiles and silently stores the wrong counts.
	 */
	public DTOWorkOrderDelivery(long id, Date defaultDeliveryDate, int poDeliveryTerm, int serviceDays, int preWash, int numberPrewashDays, int dayNo, int logisticalDays) {
		this.id = id;
		this.defaultDeliveryDate = defaultDeliveryDate;
		this.poDeliveryTerm = poDeliveryTerm;
		this.serviceDays = serviceDays;
		this.preWash = preWash;
		this.numberPrewashDays = numberPrewashDays;
		this.dayNo = dayNo;
		this.logisticalDays = logisticalDays;
	}

	/**
	 * Returns the stored Date reference itself, and java.sql.Date is mutable, so a caller that
	 * changes the result also changes this object.
	 */
	public Date getDefaultDeliveryDate() {
		return defaultDeliveryDate;
	}

	public void setDefaultDeliveryDate(Date defaultDeliveryDate) {
		this.defaultDeliveryDate = defaultDeliveryDate;
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	public int getPoDeliveryTerm() {
		return poDeliveryTerm;
	}

	public void setPoDeliveryTerm(int poDeliveryTerm) {
		this.poDeliveryTerm = poDeliveryTerm;
	}

	public int getServiceDays() {
		return serviceDays;
	}

	public void setServiceDays(int serviceDays) {
		this.serviceDays = serviceDays;
	}

	public int getPreWash() {
		return preWash;
	}

	public void setPreWash(int preWash) {
		this.preWash = preWash;
	}

	public int getNumberPrewashDays() {
		return numberPrewashDays;
	}

	public void setNumberPrewashDays(int numberPrewashDays) {
		this.numberPrewashDays = numberPrewashDays;
	}

	public int getDayNo() {
		return dayNo;
	}

	public void setDayNo(int dayNo) {
		this.dayNo = dayNo;
	}

	public int getLogisticalDays() {
		return logisticalDays;
	}

	public void setLogisticalDays(int logisticalDays) {
		this.logisticalDays = logisticalDays;
	}
}
