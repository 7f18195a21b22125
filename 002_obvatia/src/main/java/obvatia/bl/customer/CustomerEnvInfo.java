/*
 * Keeps a customer's environmental data as a child record with a pending-action dbFlag. It holds
 * the waste site and municipality, the amount of waste per year, and the start and end dates of
 * the power of attorney.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

import java.sql.Date;

/**
 * Environmental information of a customer: waste site, municipality, yearly waste and the period of
 * the power of attorney.
 */
public class CustomerEnvInfo extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, other values unchanged.
	 */
	private char dbFlag;

	/**
	 * Start and end dates are set separately, and nothing here checks that either is present or
	 * that the start lies before the end.
	 */
	private Date endDatePowerOfAtt;
	private Municipality municipality;
	private Date startDatePowerOfAtt;
	private long wastePerYear;
	private WasteSite wasteSite;

	public CustomerEnvInfo() {
		super();
	}

	public CustomerEnvInfo(long id) {
		super(id);
	}

	/**
	 * An unset dbFlag is the char zero, which the field comment treats as unchanged.
	 */
	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public Date getEndDatePowerOfAtt() {
		return endDatePowerOfAtt;
	}

	public void setEndDatePowerOfAtt(Date endDatePowerOfAtt) {
		this.endDatePowerOfAtt = endDatePowerOfAtt;
	}

	public Municipality getMunicipality() {
		return municipality;
	}

	public void setMunicipality(Municipality municipality) {
		this.municipality = municipality;
	}

	public Date getStartDatePowerOfAtt() {
		return startDatePowerOfAtt;
	}

	public void setStartDatePowerOfAtt(Date startDatePowerOfAtt) {
		this.startDatePowerOfAtt = startDatePowerOfAtt;
	}

	public long getWastePerYear() {
		return wastePerYear;
	}

	public void setWastePerYear(long wastePerYear) {
		this.wastePerYear = wastePerYear;
	}

	public WasteSite getWasteSite() {
		return wasteSite;
	}

	public void setWasteSite(WasteSite wasteSite) {
		this.wasteSite = wasteSite;
	}
}
