/*
 * Handles one survey-score web service request: the header picks a single mode, and that mode runs
 * once for each entry in the request. All changes share one transaction, which is committed only
 * after every entry succeeds and rolled back on any exception. The four mode methods resolve each
 * entry the same way: survey type, then category within that type, then question within that
 * category, an optional contact, and the customer valid on the survey date. They then look up the
 * stored score by date, customer, question and contact. Caught errors become an ERROR return code
 * in the logged response rather than an exception to the caller.
 */
package obvatia.bl.webservice.blweb.survey;

import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.SurveyScore;
import obvatia.bl.customer.SurveyType;
import obvatia.bl.customer.SurveyTypeQuestion;
import obvatia.bl.customer.SurveyTypeQuestionCategory;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.process.survey.ProcessSurveyScore;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.surveyscorerequest.SurveyScoreRequest;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InterfaceBOSSurveyScore extends InterfaceBOSGenericSurvey
{
	@AbsTransactional(doCommit=true)
	public String processSurveyScore(Session session, Object objType, ABSServiceHeader header) throws ServerArchipelException, ABSWebServiceException
	{
		// This runs before the try, so an exception here reaches the caller without the rollback
		// and logging below.
		initializeWebServiceForUsage(hasWS_SURVEY, "WS_SURVEY");
		logger.debug(objType);
		
		String response = "";
		String returnCode = "OK";		
		String errorCode = null;
		String errorMessage = null;
		String errorMessageDetailed = null;

		try
		{
			// Determine the requested transaction mode
			boolean isAddMode = isAddModeOnly(header) || isCreateOrUpdateModeOnly(header);
			// Create-or-update counts as add mode above, so a header in that mode takes the add
			// branch and never reaches this check.
			boolean isModifyMode = isUpdateModeOnly(header);
			boolean isRetrieveMode = isRetrieveModeOnly(header);
			boolean isRemoveMode = isDeleteModeOnly(header);

			// A request object of another class throws ClassCastException here, which the generic
			// catch reports as "Error".
			SurveyScoreRequest surveyScoreType = (SurveyScoreRequest) objType;
			// Only the first matching mode runs. If no mode flag is set, nothing is processed, the
			// commit still happens and the response stays empty.
			if (isAddMode)
			{
				processAddMode(surveyScoreType, isCreateOrUpdateModeOnly(header));
			}
			else if (isModifyMode)
			{
				processModifyMode(surveyScoreType);
			}
			else if (isRetrieveMode)
			{
				ArrayList<SurveyScore> surveyScores = processRetriveMode(surveyScoreType);
				response = ProcessSurveyScore.convertToXML(surveyScores);
			}
			else if (isRemoveMode)
				processRemoveMode(surveyScoreType);
			// Committing once after the whole request means that a failure on, say, the third
			// entry also undoes the first two.
			Transaction.commit();
		}
		catch(ABSWebServiceException wex)
		{
			Transaction.rollback();
			// For the lookups below, the message is a code such as "SRV005" when no matching score
			// exists.
			errorCode = wex.getMessage();
			errorMessage = wex.getDetailedErrorMessage();
			errorMessageDetailed = wex.getAditionalErrorMessage();
			returnCode = "ERROR";
		}
		catch(Exception ex)
		{
			Transaction.rollback();
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error! " + ex.getMessage());
			errorCode = "Error";
			errorMessageDetailed = "Error in processing: " + ex.getMessage();
			returnCode = "ERROR";
		}
		finally
		{
			// The finally block runs on both success and error. When logging is enabled, an empty
			// response (every mode except a successful retrieve) is replaced by the XML built from
			// null, so the log always gets an XML body.
			if (createWebServiceLog && (response == null || response.equals("")))
			{
				try
				{
					response = ProcessSurveyScore.convertToXML(null);
				}
				catch(Exception ex1)
				{
					ExceptionHandlerServer.handleWithLogOnly(ex1,"");
				}
			}	
			// Logging failures are caught here so that they cannot replace the outcome already
			// decided above.
			try
			{
				setWebServiceLogAndMessageResponse(header, errorCode, errorMessageDetailed, returnCode, response);
			}
			catch(Exception ex)
			{
				ExceptionHandlerServer.handleWithLogOnly(ex,"");
			}
		}
		// This is the retrieve XML, the placeholder XML from the finally block, or an empty
		// string.
		return response;
	}

	/**
	 * Looks up each entry by survey date, customer, question and contact. In plain add mode a new
	 * score is always created. In create-or-update mode an existing score is updated, and a new
	 * one is created when none is found.
	 */
	public void processAddMode(SurveyScoreRequest surveyScoreType, boolean isCreateOrUpdate) throws ABSWebServiceException, ServerArchipelException, Exception
	{
		List<SurveyScoreRequest.AddSurveyScore> surveyScoreList = surveyScoreType.getAddSurveyScore();
		Iterator<SurveyScoreRequest.AddSurveyScore> it = surveyScoreList.iterator();
		while(it.hasNext())
		{
			SurveyScoreRequest.AddSurveyScore addSurveyScoreType = it.next();
			// Each lookup uses the ID of the previous result, so a category must belong to the
			// given survey type and a question to that category.
			SurveyType surveyType = validateSurveyType(addSurveyScoreType.getSurveyTypeQuestion().getSurveyTypeCode());
			SurveyTypeQuestionCategory surveyTypeQuestionCategory = validateSurveyTypeQuestionCategory(addSurveyScoreType.getSurveyTypeQuestion().getSurveyTypeQuestionCategoryID(), surveyType.getID());
			SurveyTypeQuestion surveyTypeQuestion = validateSurveyTypeQuestion(addSurveyScoreType.getSurveyTypeQuestion().getQuestionNumber(), surveyTypeQuestionCategory.getID());
			ContactPerson contactPerson = null;
			// The contact is resolved only when a contact person number is sent; otherwise
			// contactPerson stays null.
			if (addSurveyScoreType.getContact().isSetContactPersonNumber())
				contactPerson = validateContactPerson(addSurveyScoreType.getContact().getContactPersonNumber(), addSurveyScoreType.getCustomerNumber());
			// The XML calendar is reduced to epoch milliseconds. The same date both selects the
			// valid customer and forms part of the score key.
			Date surveyDate = new java.sql.Date(addSurveyScoreType.getSurveyDate().toGregorianCalendar().getTimeInMillis());
			Customer customer = validateCustomer(addSurveyScoreType.getCustomerNumber(), surveyDate);	
			// Without a contact, the key uses -1L for the contact ID and null for the contact
			// number.
			SurveyScore surveyScore = pdSurveyScore.getSurveyScoreForWebServices(surveyDate, customer.getID(), surveyTypeQuestion.getID(), (contactPerson != null ? contactPerson.getID() : -1L), (contactPerson != null ? contactPerson.getContactPersonNumber() + "" : null));
			if ((surveyScore == null) || !isCreateOrUpdate)
			{		
				surveyScore = new SurveyScore();
				// The validated category and survey type are hung onto the question so that the
				// new score carries the full hierarchy.
				surveyScore.setSurveyTypeQuestion(surveyTypeQuestion);
				surveyScore.getSurveyTypeQuestion().setSurveyTypeQuestionCategory(surveyTypeQuestionCategory);
				surveyScore.getSurveyTypeQuestion().getSurveyTypeQuestionCategory().setSurveyType(surveyType);
				surveyScore.setCustomer(customer);

				if (addSurveyScoreType.getContact().isSetContactPersonNumber())
				{
					surveyScore.setContactPerson(contactPerson);	
				}
				else
				{
					// Without a contact number, the request's random survey contact value is
					// stored instead of a contact person.
					surveyScore.setRandomSurveyContactPerson(addSurveyScoreType.getContact().getRandomSurveyContactPerson());
				}

				surveyScore.setSurveyDate(new java.sql.Date(addSurveyScoreType.getSurveyDate().toGregorianCalendar().getTimeInMillis()));
				// Validation comes before any field is set. A rejected score throws and rolls back
				// every entry already created in this request.
				validateScore(addSurveyScoreType.getScore(), surveyScore.getSurveyTypeQuestion());
				surveyScore.setScore(addSurveyScoreType.getScore());
				surveyScore.setRemark(truncateIfTooLong(addSurveyScoreType.getRemark(), 60));
				pdSurveyScore.create(surveyScore);
			}
			else
			{
				// Updating an existing score changes only its score and remark; its question,
				// customer, contact and date stay as stored.
				validateScore(addSurveyScoreType.getScore(), surveyScore.getSurveyTypeQuestion());
				surveyScore.setScore(addSurveyScoreType.getScore());
				surveyScore.setRemark(truncateIfTooLong(addSurveyScoreType.getRemark(), 60));
				pdSurveyScore.store(surveyScore);
			}
		}
	}
	
	/**
	 * Changes only the score and remark of scores that already exist, using the same key lookup as
	 * add mode; unlike create-or-update, it never creates a score.
	 */
	public void processModifyMode(SurveyScoreRequest surveyScoreType) throws ABSWebServiceException, ServerArchipelException
	{
		List<SurveyScoreRequest.ModifySurveyScore> surveyScoreList = surveyScoreType.getModifySurveyScore();
		Iterator<SurveyScoreRequest.ModifySurveyScore> it = surveyScoreList.iterator();
		while(it.hasNext())
		{
			SurveyScoreRequest.ModifySurveyScore modifySurveyScoreType = it.next();
			SurveyType surveyType = validateSurveyType(modifySurveyScoreType.getSurveyTypeQuestion().getSurveyTypeCode());
			SurveyTypeQuestionCategory surveyTypeQuestionCategory = validateSurveyTypeQuestionCategory(modifySurveyScoreType.getSurveyTypeQuestion().getSurveyTypeQuestionCategoryID(), surveyType.getID());
			SurveyTypeQuestion surveyTypeQuestion = validateSurveyTypeQuestion(modifySurveyScoreType.getSurveyTypeQuestion().getQuestionNumber(), surveyTypeQuestionCategory.getID());
			ContactPerson contactPerson = null;
			if (modifySurveyScoreType.getContact().isSetContactPersonNumber())
				contactPerson = validateContactPerson(modifySurveyScoreType.getContact().getContactPersonNumber(), modifySurveyScoreType.getCustomerNumber());
			Date surveyDate = new java.sql.Date(modifySurveyScoreType.getSurveyDate().toGregorianCalendar().getTimeInMillis());
			Customer customer = validateCustomer(modifySurveyScoreType.getCustomerNumber(), surveyDate);	
			SurveyScore surveyScore = pdSurveyScore.getSurveyScoreForWebServices(surveyDate, customer.getID(), surveyTypeQuestion.getID(), (contactPerson != null ? contactPerson.getID() : -1L), (contactPerson != null ? contactPerson.getContactPersonNumber() + "" : null));
			if (surveyScore == null)	
			{
				// The first entry without a stored score aborts the loop, and the caller rolls
				// back the changes to earlier entries.
				throw new ABSWebServiceException("SRV005");
			}

			validateScore(modifySurveyScoreType.getScore(), surveyScore.getSurveyTypeQuestion());
			surveyScore.setScore(modifySurveyScoreType.getScore());
			surveyScore.setRemark(truncateIfTooLong(modifySurveyScoreType.getRemark(), 60));
			pdSurveyScore.store(surveyScore);
		}
	}
	
	/**
	 * Collects the matching scores in request order. It returns either all of them or throws
	 * SRV005 at the first entry with no match.
	 */
	public ArrayList<SurveyScore> processRetriveMode(SurveyScoreRequest surveyScoreType) throws ABSWebServiceException, ServerArchipelException
	{
		ArrayList<SurveyScore> surveyScores = new ArrayList<SurveyScore>();
		
		List<SurveyScoreRequest.RetrieveSurveyScore> surveyScoreList = surveyScoreType.getRetrieveSurveyScore();
		Iterator<SurveyScoreRequest.RetrieveSurveyScore> it = surveyScoreList.iterator();
		while(it.hasNext())
		{
			SurveyScoreRequest.RetrieveSurveyScore retrieveSurveyScoreType = it.next();
			SurveyType surveyType = validateSurveyType(retrieveSurveyScoreType.getSurveyTypeQuestion().getSurveyTypeCode());
			SurveyTypeQuestionCategory surveyTypeQuestionCategory = validateSurveyTypeQuestionCategory(retrieveSurveyScoreType.getSurveyTypeQuestion().getSurveyTypeQuestionCategoryID(), surveyType.getID());
			SurveyTypeQuestion surveyTypeQuestion = validateSurveyTypeQuestion(retrieveSurveyScoreType.getSurveyTypeQuestion().getQuestionNumber(), surveyTypeQuestionCategory.getID());
			ContactPerson contactPerson = null;
			if (retrieveSurveyScoreType.getContact().isSetContactPersonNumber())
				contactPerson = validateContactPerson(retrieveSurveyScoreType.getContact().getContactPersonNumber(), retrieveSurveyScoreType.getCustomerNumber());
			Date surveyDate = new java.sql.Date(retrieveSurveyScoreType.getSurveyDate().toGregorianCalendar().getTimeInMillis());
			Customer customer = validateCustomer(retrieveSurveyScoreType.getCustomerNumber(), surveyDate);	
			SurveyScore surveyScore = pdSurveyScore.getSurveyScoreForWebServices(surveyDate, customer.getID(), surveyTypeQuestion.getID(), (contactPerson != null ? contactPerson.getID() : -1L), (contactPerson != null ? contactPerson.getContactPersonNumber() + "" : null));
			if (surveyScore == null)	
			{
				throw new ABSWebServiceException("SRV005");
			}
			// The validated question, category, type, contact and customer replace those on the
			// loaded score, so the XML conversion sees the request's resolved objects. The contact
			// is null when no contact number was sent.
			surveyScore.setSurveyTypeQuestion(surveyTypeQuestion);
			surveyScore.getSurveyTypeQuestion().setSurveyTypeQuestionCategory(surveyTypeQuestionCategory);
			surveyScore.getSurveyTypeQuestion().getSurveyTypeQuestionCategory().setSurveyType(surveyType);
			surveyScore.setContactPerson(contactPerson);
			surveyScore.setCustomer(customer);
			surveyScores.add(surveyScore);
		}
		return surveyScores;
		
	}

	/**
	 * Entries are read from the retrieve section of the request, and each one must match an
	 * existing score or the whole request fails.
	 */
	public void processRemoveMode(SurveyScoreRequest surveyScoreType) throws ABSWebServiceException, ServerArchipelException
	{
		List<SurveyScoreRequest.RetrieveSurveyScore> surveyScoreList = surveyScoreType.getRetrieveSurveyScore();
		Iterator<SurveyScoreRequest.RetrieveSurveyScore> it = surveyScoreList.iterator();
		while(it.hasNext())
		{
			SurveyScoreRequest.RetrieveSurveyScore retrieveSurveyScoreType = it.next();
			SurveyType surveyType = validateSurveyType(retrieveSurveyScoreType.getSurveyTypeQuestion().getSurveyTypeCode());
			SurveyTypeQuestionCategory surveyTypeQuestionCategory = validateSurveyTypeQuestionCategory(retrieveSurveyScoreType.getSurveyTypeQuestion().getSurveyTypeQuestionCategoryID(), surveyType.getID());
			SurveyTypeQuestion surveyTypeQuestion = validateSurveyTypeQuestion(retrieveSurveyScoreType.getSurveyTypeQuestion().getQuestionNumber(), surveyTypeQuestionCategory.getID());
			ContactPerson contactPerson = null;
			if (retrieveSurveyScoreType.getContact().isSetContactPersonNumber())
				contactPerson = validateContactPerson(retrieveSurveyScoreType.getContact().getContactPersonNumber(), retrieveSurveyScoreType.getCustomerNumber());
			Date surveyDate = new java.sql.Date(retrieveSurveyScoreType.getSurveyDate().toGregorianCalendar().getTimeInMillis());
			Customer customer = validateCustomer(retrieveSurveyScoreType.getCustomerNumber(), surveyDate);	
			SurveyScore surveyScore = pdSurveyScore.getSurveyScoreForWebServices(surveyDate, customer.getID(), surveyTypeQuestion.getID(), (contactPerson != null ? contactPerson.getID() : -1L), (contactPerson != null ? contactPerson.getContactPersonNumber() + "" : null));
			if (surveyScore == null)	
			{
				throw new ABSWebServiceException("SRV005");
			}
			// Deletion is by the found score's ID.
			pdSurveyScore.remove(surveyScore.getID());
		}
		
	}

	/**
	 * Returns the value unchanged when it has at most length characters; otherwise it returns the
	 * first length characters. For example, a 75-character remark with length 60 keeps indices 0
	 * to 59. The value must not be null, because length() is called on it.
	 */
	public String truncateIfTooLong(String value, int length)
	{
		if (value.length() > length)
			value = value.substring(0, length);
		return value;
	}
}
