package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

import java.sql.Date;

/**
 * A survey type used for a customer with its interval in weeks and the last and next survey date.
 */
public class CustomerSurveyType extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, other values unchanged.
	 */
	private char dbFlag;

	/**
	 * In weeks. nextSurveyDate is stored, not computed from lastSurveyDate and this interval, so
	 * keep them in step. For example, an interval of 4 after a survey in week 10 gives week 14.
	 */
	private int surveyInterval;
	private SurveyType surveyType;
	private Date lastSurveyDate;
	private Date nextSurveyDate;

	public CustomerSurveyType() {
		super();
	}

	public CustomerSurveyType(long id) {
		super(id);
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public int getSurveyInterval() {
		return surveyInterval;
	}

	public void setSurveyInterval(int surveyInterval) {
		this.surveyInterval = surveyInterval;
	}

	public SurveyType getSurveyType() {
		return surveyType;
	}

	public void setSurveyType(SurveyType surveyType) {
		this.surveyType = surveyType;
	}

	public Date getLastSurveyDate() {
		return lastSurveyDate;
	}

	public void setLastSurveyDate(Date lastSurveyDate) {
		this.lastSurveyDate = lastSurveyDate;
	}

	public Date getNextSurveyDate() {
		return nextSurveyDate;
	}

	public void setNextSurveyDate(Date nextSurveyDate) {
		this.nextSurveyDate = nextSurveyDate;
	}
}
