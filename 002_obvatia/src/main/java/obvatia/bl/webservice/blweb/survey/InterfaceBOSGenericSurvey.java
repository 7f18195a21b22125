package obvatia.bl.webservice.blweb.survey;

import obvatia.bl.HelperService;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.SurveyType;
import obvatia.bl.customer.SurveyTypeQuestion;
import obvatia.bl.customer.SurveyTypeQuestionCategory;
import obvatia.bl.session.AppServer;
import obvatia.bl.webservice.blweb.InterfaceBOSGenericWebSrv;
import obvatia.dal.customer.IPDSurveyScore;
import obvatia.dal.customer.IPDSurveyType;
import obvatia.dal.customer.IPDSurveyTypeQuestion;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;

import java.util.Date;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Common base of the survey web services (survey types, questions and scores): the WS_SURVEY
 * module flag, the survey persistence delegates and the checks of the survey keys of a request.
 */
@Service
@Scope("prototype")
public class InterfaceBOSGenericSurvey extends InterfaceBOSGenericWebSrv {

	protected IPDSurveyType pdSurveyType;
	protected IPDSurveyTypeQuestion pdSurveyTypeQuestion;
	protected IPDSurveyScore pdSurveyScore;

	/**
	 * The flag stays false until initialize has run, and it stays false whenever the check cannot
	 * be made.
	 */
	protected boolean hasWS_SURVEY = false;

	@PostConstruct
	private void initialize() {
		// A failed check, also a missing business unit or plant, leaves the module off.
		try {
			// If the session or its current business unit is not set yet, the NullPointerException
			// is caught below and the module stays off.
			hasWS_SURVEY = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "WS_SURVEY");
		} catch (Exception e) {
			hasWS_SURVEY = false;
		}
	}

	/**
	 * Turns a failure of a look-up into the web-service error: an ABSWebServiceException passes,
	 * anything else is logged and becomes ABS999 (not logged when levelLog is 2).
	 */
	private ABSWebServiceException toWebServiceException(Exception ex) {
		if (ex instanceof ABSWebServiceException) {
			return (ABSWebServiceException) ex;
		}
		if (levelLog != NEVER_LOG) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		return new ABSWebServiceException("ABS999");
	}

	/**
	 * Returns the survey type with that code (SRV001 when unknown).
	 */
	protected SurveyType validateSurveyType(String surveyTypeCode) throws ABSWebServiceException {
		if (surveyTypeCode == null || surveyTypeCode.trim().length() == 0) {
			throw new ABSWebServiceException("ABS007", "", " <SurveyTypeCode> !");
		}
		try {
			long id;
			try {
				// This is the one-key form, so the key field CODE comes before the ID field.
				id = HelperService.getIDByCode("SURVEYTYPE", "CODE", "SURVEYTYPE_ID", surveyTypeCode);
			} catch (ExhaustedResultSetException erse) {
				id = -1L;
			}
			if (id <= 0) {
				throw new ABSWebServiceException("SRV001", "", " <SurveyTypeCode> " + surveyTypeCode);
			}
			SurveyType surveyType = new SurveyType(id);
			pdSurveyType.loadInfo(surveyType);
			return surveyType;
		} catch (Exception ex) {
			throw toWebServiceException(ex);
		}
	}

	/**
	 * Returns the question category with that ID, which must belong to the survey type (SRV002).
	 */
	protected SurveyTypeQuestionCategory validateSurveyTypeQuestionCategory(long categoryID, long surveyTypeID) throws ABSWebServiceException {
		try {
			long id;
			try {
				// The category ID is both the key and the returned ID. The lookup only proves that
				// the category belongs to this survey type.
				id = HelperService.getIDByCode("SURVEYTYPEQUESTIONCATEGORY", "SURVEYTYPEQUESTIONCATEGORY_ID",
						"SURVEYTYPEQUESTIONCATEGORY_ID", Long.valueOf(categoryID), "SURVEYTYPE_ID", Long.valueOf(surveyTypeID));
			} catch (ExhaustedResultSetException erse) {
				id = -1L;
			}
			if (id <= 0) {
				throw new ABSWebServiceException("SRV002", "", " <SurveyTypeQuestionCategoryID> " + categoryID);
			}
			SurveyTypeQuestionCategory category = new SurveyTypeQuestionCategory(id);
			// Neither the category nor its survey type is loaded; only their IDs are set.
			category.setSurveyType(new SurveyType(surveyTypeID));
			return category;
		} catch (Exception ex) {
			throw toWebServiceException(ex);
		}
	}

	/**
	 * Returns the question with that number in the category (SRV003 when unknown).
	 */
	protected SurveyTypeQuestion validateSurveyTypeQuestion(int questionNumber, long categoryID) throws ABSWebServiceException {
		try {
			long id;
			try {
				id = HelperService.getIDByCode("SURVEYTYPEQUESTION", "SURVEYTYPEQUESTION_ID",
						"QUESTIONNUMBER", Integer.valueOf(questionNumber), "SURVEYTYPEQUESTIONCATEGORY_ID", Long.valueOf(categoryID));
			} catch (ExhaustedResultSetException erse) {
				id = -1L;
			}
			if (id <= 0) {
				throw new ABSWebServiceException("SRV003", "", " <QuestionNumber> " + questionNumber);
			}
			SurveyTypeQuestion question = new SurveyTypeQuestion(id);
			pdSurveyTypeQuestion.loadInfo(question);
			return question;
		} catch (Exception ex) {
			throw toWebServiceException(ex);
		}
	}

	/**
	 * A score must not be negative and belongs to a known question (SRV004).
	 */
	protected void validateScore(int score, SurveyTypeQuestion question) throws ABSWebServiceException {
		// The question is checked first, so a missing question reports SRV003 even when the score
		// is negative.
		if (question == null || question.getID() <= 0) {
			throw new ABSWebServiceException("SRV003", "", " <SurveyTypeQuestion> !");
		}
		// Zero is accepted, and no upper bound is checked here.
		if (score < 0) {
			throw new ABSWebServiceException("SRV004", "", " <Score> " + score);
		}
	}

	/**
	 * Returns the customer with the number given as text, active on the date.
	 */
	protected Customer validateCustomer(String customerNumber, Date dateActiveToCheckFor) throws ABSWebServiceException, ServerArchipelException {
		long number;
		try {
			// Null or blank becomes "", which fails to parse and gives ABS005. For example, " 1234
			// " is trimmed and parsed as 1234.
			number = Long.parseLong(customerNumber == null ? "" : customerNumber.trim());
		} catch (NumberFormatException nfe) {
			throw new ABSWebServiceException("ABS005", "", " <CustomerNumber> " + customerNumber);
		}
		// dateActiveToCheckFor must not be null. It is converted to java.sql.Date with the same
		// milliseconds.
		return validateCustomer(number, new java.sql.Date(dateActiveToCheckFor.getTime()), false);
	}

	/**
	 * Returns the contact person with that number of the customer (ABS002 when unknown).
	 */
	protected ContactPerson validateContactPerson(int contactPersonNumber, String customerNumber) throws ABSWebServiceException {
		try {
			long customerID;
			long contactPersonID;
			try {
				// A null customerNumber fails here with a NullPointerException and becomes ABS999.
				// An unknown customer ends in the catch below and reports ABS002, not CUS001.
				customerID = HelperService.getIDByCode("CUSTOMER", "CUSTOMERNUMBER", "CUSTOMER_ID", Long.valueOf(Long.parseLong(customerNumber.trim())));
				contactPersonID = HelperService.getIDByCode("CONTACTPERSON", "CONTACTPERSON_ID",
						"CONTACTPERSONNUMBER", Integer.valueOf(contactPersonNumber), "CUSTOMER_ID", Long.valueOf(customerID));
			} catch (ExhaustedResultSetException erse) {
				contactPersonID = -1L;
			}
			if (contactPersonID <= 0) {
				throw new ABSWebServiceException("ABS002", "", " <ContactPersonNumber> " + contactPersonNumber);
			}
			ContactPerson contactPerson = new ContactPerson(contactPersonID);
			pdContactPerson.loadInfo(contactPerson);
			return contactPerson;
		} catch (NumberFormatException nfe) {
			throw new ABSWebServiceException("ABS005", "", " <CustomerNumber> " + customerNumber);
		} catch (Exception ex) {
			throw toWebServiceException(ex);
		}
	}
}
