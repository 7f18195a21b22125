/*
 * Returns the survey types as XML, and accepts only a retrieve transaction; any other transaction
 * type is rejected with ABS006. It uses the same pattern as the other survey services: commit on
 * success, rollback and an ERROR code on failure, and a log entry written in finally.
 */
package obvatia.bl.webservice.blweb.survey;

import obvatia.bl.customer.SurveyType;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.process.survey.ProcessSurveyTypeList;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.surveytypelistrequest.SurveyTypeListRequest;

import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InterfaceBOSSurveyTypeList extends InterfaceBOSGenericSurvey
{

	/** 
	 * activeOnly
	 * true: all active survey types
	 * false: all survey types
	 */	
	@AbsTransactional(doCommit=true)
	public String processSurveyTypeList(Session session, Object objType, ABSServiceHeader header) throws ServerArchipelException, ABSWebServiceException
	{
		initializeWebServiceForUsage(hasWS_SURVEY, "WS_SURVEY");
		logger.debug(objType);
		
		String response = "";		
		String returnCode = "OK";		
		String errorCode = null;
		String errorMessage = null;
		String errorMessageDetailed = null;

		try
		{
			// The check is inside the try, so a rejected transaction type is logged with its
			// ABS006 code instead of escaping.
			boolean retrieveMode = isRetrieveMode(header, -1L);
			if (!retrieveMode)
			{
				throw new ABSWebServiceException("ABS006", "Transaction " + header.getTransactionType() + " " + "not allowed!");
			}
			
			SurveyTypeListRequest surveyTypeListRequest = (SurveyTypeListRequest) objType;
			// If the request omits activeOnly, only active types are returned.
			boolean isActiveOnly = true;
			if (surveyTypeListRequest.isSetActiveOnly())
			{
				isActiveOnly = surveyTypeListRequest.isActiveOnly();
			}
			// The filter is built only in the active-only case. Otherwise sc stays null when it is
			// passed to getCollection.
			SelectionCriteria sc = null;
			if (isActiveOnly)
			{
				sc = new SelectionCriteria();
				sc.addCondition("active", 1, Boolean.valueOf(isActiveOnly), 9);
			}
			ArrayList<SurveyType> surveyTypes = pdSurveyType.getCollection(sc);							
			response = ProcessSurveyTypeList.convertToXML(surveyTypes);
			Transaction.commit();
		}
		catch(ABSWebServiceException wex)
		{
			Transaction.rollback();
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
			// On error, or when the list conversion yields nothing, the logged response falls back
			// to the XML built from null.
			if (createWebServiceLog && (response == null || response.equals("")))
			{
				try
				{
					response = ProcessSurveyTypeList.convertToXML(null);
				}
				catch(Exception ex1)
				{
					ExceptionHandlerServer.handleWithLogOnly(ex1,"");
				}
			}	
			
			try
			{
				// An exception thrown while writing the log is only logged, so the response
				// computed above is still returned.
				setWebServiceLogAndMessageResponse(header, errorCode, errorMessageDetailed, returnCode, response);
			}
			catch(Exception ex)
			{
				ExceptionHandlerServer.handleWithLogOnly(ex,"");
			}
		}
		return response;
	}
}
