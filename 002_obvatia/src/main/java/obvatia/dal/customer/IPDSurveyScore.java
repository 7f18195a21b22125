/*
 * Adds a single-score lookup on five keys to the SurveyScore delegate.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.SurveyScore;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;

/**
 * Persistence of survey score rows.
 */
public interface IPDSurveyScore extends IPersistenceDelegate<SurveyScore> {

	/**
	 * surveyDate and contactText are the only reference-typed keys, and the three ids are
	 * primitives. The date is a java.sql.Date, so a caller holding java.util.Date must convert it
	 * first.
	 */
	public SurveyScore getSurveyScoreForWebServices(Date surveyDate, long customerId, long questionId, long contactPersonId, String contactText) throws ServerArchipelException;
}
