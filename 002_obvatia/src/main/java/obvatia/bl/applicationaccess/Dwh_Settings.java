/*
 * Holds Dwh settings as one mutable bean on PersistentObject: the fiscal type and month and week
 * offsets, the period type, a number of years and a year start date, a Language with NLS language
 * and territory texts, short and long date format strings, and a loadPimsyn flag.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;

import java.sql.Date;

/**
 * Dwh_settings as loaded and stored by its persistence delegate.
 */
public class Dwh_Settings extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * fiscalMonthOffset, fiscalType and fiscalWeekOffset are plain ints that start at 0; the
	 * setters check no range, so any int, negative included, is kept.
	 */
	private int fiscalMonthOffset;
	private int fiscalType;
	private int fiscalWeekOffset;
	private Language language;
	/**
	 * Both date format strings are stored as given, with no parsing or checks.
	 */
	private String longDateFormat;
	/**
	 * nlsLanguage and nlsTeritory are free text kept beside the Language object; this class does
	 * not keep them in step with it.
	 */
	private String nlsLanguage;
	private String nlsTeritory;
	private int numberOfYears;
	private int periodType;
	private String shortDateFormat;
	/**
	 * A java.sql.Date, null until set.
	 */
	private Date yearStartDate;
	/**
	 * False until setLoadPimsyn(true) is called.
	 */
	private boolean loadPimsyn;

	public Dwh_Settings() {
		super();
	}

	public Dwh_Settings(long id) {
		super(id);
	}

	public int getFiscalMonthOffset() {
		return fiscalMonthOffset;
	}

	public void setFiscalMonthOffset(int fiscalMonthOffset) {
		this.fiscalMonthOffset = fiscalMonthOffset;
	}

	public int getFiscalType() {
		return fiscalType;
	}

	public void setFiscalType(int fiscalType) {
		this.fiscalType = fiscalType;
	}

	public int getFiscalWeekOffset() {
		return fiscalWeekOffset;
	}

	public void setFiscalWeekOffset(int fiscalWeekOffset) {
		this.fiscalWeekOffset = fiscalWeekOffset;
	}

	public Language getLanguage() {
		return language;
	}

	public void setLanguage(Language language) {
		this.language = language;
	}

	public String getLongDateFormat() {
		return longDateFormat;
	}

	public void setLongDateFormat(String longDateFormat) {
		this.longDateFormat = longDateFormat;
	}

	public String getNlsLanguage() {
		return nlsLanguage;
	}

	public void setNlsLanguage(String nlsLanguage) {
		this.nlsLanguage = nlsLanguage;
	}

	public String getNlsTeritory() {
		return nlsTeritory;
	}

	public void setNlsTeritory(String nlsTeritory) {
		this.nlsTeritory = nlsTeritory;
	}

	public int getNumberOfYears() {
		return numberOfYears;
	}

	public void setNumberOfYears(int numberOfYears) {
		this.numberOfYears = numberOfYears;
	}

	public int getPeriodType() {
		return periodType;
	}

	public void setPeriodType(int periodType) {
		this.periodType = periodType;
	}

	public String getShortDateFormat() {
		return shortDateFormat;
	}

	public void setShortDateFormat(String shortDateFormat) {
		this.shortDateFormat = shortDateFormat;
	}

	public Date getYearStartDate() {
		return yearStartDate;
	}

	public void setYearStartDate(Date yearStartDate) {
		this.yearStartDate = yearStartDate;
	}

	public boolean isLoadPimsyn() {
		return loadPimsyn;
	}

	public void setLoadPimsyn(boolean loadPimsyn) {
		this.loadPimsyn = loadPimsyn;
	}

}
