/*
 * Adds two question lookups to the SurveyTypeQuestion delegate: one by survey type id and question
 * number, one by survey type code.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.SurveyTypeQuestion;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence of survey type question rows.
 */
public interface IPDSurveyTypeQuestion extends IPersistenceDelegate<SurveyTypeQuestion> {

	/**
	 * Picks one question from a long type id and an int question number.
	 */
	public SurveyTypeQuestion getSurveyTypeQuestionForStockTake(long surveyTypeID, int questionNumber) throws ServerArchipelException;

	/**
	 * Returns a typed ArrayList<SurveyTypeQuestion> and is keyed by the type's code string rather
	 * than its id.
	 */
	public ArrayList<SurveyTypeQuestion> getSurveyTypeQuestionsForSurveyCode(String surveyTypeCode) throws ServerArchipelException;
}
