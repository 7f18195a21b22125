package obvatia.bl.invgen;

import java.sql.Date;

import obvatia.bl.plant.BusinessUnit;
import obvatia.dto.invgen.InvoiceParametersForGlobalUseDTO;

/**
 * Parameters of a turnover forecast run.
 */
public class InvoiceParametersForTurnoverDTO extends InvoiceParametersForGlobalUseDTO {

	private static final long serialVersionUID = 1L;

	/** business unit the forecast is made for */
	private BusinessUnit businessUnit;
	private Date forecastDate;
	/**
	 * The week range fromWeekNo to toWeekNo lies in this year. Nothing here checks that fromWeekNo
	 * is not above toWeekNo.
	 */
	private int year;
	private int fromWeekNo;
	private int toWeekNo;
	/** true when weeks that already have forecast headers are skipped and empty headers are made for the others */
	private boolean skip;

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public Date getForecastDate() {
		return forecastDate;
	}

	public void setForecastDate(Date forecastDate) {
		this.forecastDate = forecastDate;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getFromWeekNo() {
		return fromWeekNo;
	}

	public void setFromWeekNo(int fromWeekNo) {
		this.fromWeekNo = fromWeekNo;
	}

	public int getToWeekNo() {
		return toWeekNo;
	}

	public void setToWeekNo(int toWeekNo) {
		this.toWeekNo = toWeekNo;
	}

	public boolean isSkip() {
		return skip;
	}

	public void setSkip(boolean skip) {
		this.skip = skip;
	}
}
