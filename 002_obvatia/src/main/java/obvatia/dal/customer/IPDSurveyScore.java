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
	 * id, id3 and id4 are all longs, so the compiler will not catch them passed in the wrong
	 * order.
	 */
	public SurveyScore getSurveyScoreForWebServices(Date dateValue, long id, long id3, long id4, String stringValue) throws ServerArchipelException;
}
