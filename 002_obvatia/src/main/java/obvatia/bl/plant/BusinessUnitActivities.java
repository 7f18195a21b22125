package obvatia.bl.plant;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

import java.util.ArrayList;

/**
 * Activity of a business unit, with the business unit that invoices it and its internal business unit activities.
 */
public class BusinessUnitActivities extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	private BusinessUnit businessUnit;
	/**
	 * Kept apart from businessUnit. The two may point to the same or to different units, and the
	 * setter stores any value, null included.
	 */
	private BusinessUnit invoicedbyBussinesUnit;
	/**
	 * Null until set, not an empty list. The getter returns this same list, so changes made
	 * through it change this object.
	 */
	private ArrayList<InternalBUActivities> internalBUActivities;
	/**
	 * Holds the zero char until a caller sets it. No value is checked here.
	 */
	private char dbFlag;

	public BusinessUnitActivities() {
		super();
	}

	public BusinessUnitActivities(long id) {
		super(id);
	}

	/** The business unit that carries out the activity (the owner of the row). */
	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public BusinessUnit getInvoicedbyBussinesUnit() {
		return invoicedbyBussinesUnit;
	}

	public void setInvoicedbyBussinesUnit(BusinessUnit invoicedbyBussinesUnit) {
		this.invoicedbyBussinesUnit = invoicedbyBussinesUnit;
	}

	public ArrayList<InternalBUActivities> getInternalBUActivities() {
		return internalBUActivities;
	}

	public void setInternalBUActivities(ArrayList<InternalBUActivities> internalBUActivities) {
		this.internalBUActivities = internalBUActivities;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
