package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * Survey type question of the customer data, as loaded and stored by its persistence delegate.
 */
public class SurveyTypeQuestion extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * This link points up the chain from question to category. It is null until set.
	 */
	private SurveyTypeQuestionCategory surveyTypeQuestionCategory;

	public SurveyTypeQuestion() {
		super();
	}

	public SurveyTypeQuestion(long id) {
		super(id);
	}

	public SurveyTypeQuestionCategory getSurveyTypeQuestionCategory() {
		return surveyTypeQuestionCategory;
	}

	public void setSurveyTypeQuestionCategory(SurveyTypeQuestionCategory surveyTypeQuestionCategory) {
		this.surveyTypeQuestionCategory = surveyTypeQuestionCategory;
	}
}
