package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * Survey type question category of the customer data, as loaded and stored by its persistence delegate.
 */
public class SurveyTypeQuestionCategory extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Links the category to its survey type. It is null until set.
	 */
	private SurveyType surveyType;

	public SurveyTypeQuestionCategory() {
		super();
	}

	public SurveyTypeQuestionCategory(long id) {
		super(id);
	}

	public SurveyType getSurveyType() {
		return surveyType;
	}

	public void setSurveyType(SurveyType surveyType) {
		this.surveyType = surveyType;
	}
}
