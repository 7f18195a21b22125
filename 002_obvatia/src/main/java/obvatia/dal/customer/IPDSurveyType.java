package obvatia.dal.customer;

import obvatia.bl.customer.SurveyType;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence of survey types.
 */
public interface IPDSurveyType extends IPersistenceDelegate<SurveyType> {
}
