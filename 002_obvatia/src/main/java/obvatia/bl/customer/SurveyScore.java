/*
 * Records one survey answer as plain fields: the question, the contact person and customer it
 * concerns, a score, a remark, the survey date and a free-text contact name. The getters and
 * setters pass values through unchanged.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

import java.sql.Date;

/**
 * Survey score of the customer data, as loaded and stored by its persistence delegate.
 */
public class SurveyScore extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private SurveyTypeQuestion surveyTypeQuestion;
	private ContactPerson contactPerson;
	private Customer customer;
	private String remark;
	/**
	 * An int, so a score that was never set reads 0, the same as a stored 0.
	 */
	private int score;
	private Date surveyDate;
	/**
	 * Kept as text beside the contactPerson link. Nothing here ties the two together, so either
	 * can be set without the other.
	 */
	private String randomSurveyContactPerson;

	public SurveyScore() {
		super();
	}

	public SurveyScore(long id) {
		super(id);
	}

	public SurveyTypeQuestion getSurveyTypeQuestion() {
		return surveyTypeQuestion;
	}

	public void setSurveyTypeQuestion(SurveyTypeQuestion surveyTypeQuestion) {
		this.surveyTypeQuestion = surveyTypeQuestion;
	}

	public ContactPerson getContactPerson() {
		return contactPerson;
	}

	public void setContactPerson(ContactPerson contactPerson) {
		this.contactPerson = contactPerson;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public Date getSurveyDate() {
		return surveyDate;
	}

	/**
	 * The setter takes java.sql.Date, so a java.util.Date must be converted first.
	 */
	public void setSurveyDate(Date surveyDate) {
		this.surveyDate = surveyDate;
	}

	public String getRandomSurveyContactPerson() {
		return randomSurveyContactPerson;
	}

	public void setRandomSurveyContactPerson(String randomSurveyContactPerson) {
		this.randomSurveyContactPerson = randomSurveyContactPerson;
	}
}
