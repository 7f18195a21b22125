/*
 * Answers a read-only web-service request with the questions of one survey type as XML. The method
 * accepts only retrieve-mode headers, reads the optional survey type code, loads the matching
 * questions and converts them. On any failure it rolls back and keeps an error code and message
 * instead. In every case the finally block hands the codes and response to the inherited
 * log-and-response setter, and the response string is returned.
 */
package obvatia.bl.webservice.blweb.survey;

import obvatia.bl.customer.SurveyTypeQuestion;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.process.survey.ProcessSurveyTypeQuestionList;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.surveytypequestionlistrequest.SurveyTypeQuestionListRequest;

import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InterfaceBOSSurveyTypeQuestionList extends InterfaceBOSGenericSurvey {
	
	@AbsTransactional (doCommit=true)
	public String processSurveyTypeQuestionList(Session session, Object objType, ABSServiceHeader header)
			throws ServerArchipelException, ABSWebServiceException {
		initializeWebServiceForUsage(hasWS_SURVEY, "WS_SURVEY");
		logger.debug(objType);

		String response = "";
		String returnCode = "OK";
		String errorCode = null;
		String errorMessage = null;
		String errorMessageDetailed = null;
		
		try {
			boolean retrieveMode = isRetrieveMode(header, -1L);

			// Any non-retrieve transaction becomes an ABS006 error, which the first catch turns
			// into a rollback and returnCode ERROR.
			if (!retrieveMode) {
				throw new ABSWebServiceException("ABS006", "Transaction " + header.getTransactionType() + " "
						+ "not allowed!");
			}

			SurveyTypeQuestionListRequest surveyTypeQuestionListRequest = (SurveyTypeQuestionListRequest) objType;
			// With no code in the request, the lookup receives the empty string.
			String surveyTypeCode = "";
			if (surveyTypeQuestionListRequest.isSetSurveyTypeCode()) {
				surveyTypeCode = surveyTypeQuestionListRequest.getSurveyTypeCode();
			}
			
			ArrayList<SurveyTypeQuestion> surveyTypeQuestions = pdSurveyTypeQuestion.getSurveyTypeQuestionsForSurveyCode(surveyTypeCode);
			response =  ProcessSurveyTypeQuestionList.convertToXML(surveyTypeQuestions);
			

			Transaction.commit();

		} catch (ABSWebServiceException wex) {
			Transaction.rollback();
			// The exception message carries the error code, for example "ABS006" from the check
			// above.
			errorCode = wex.getMessage();
			errorMessage = wex.getDetailedErrorMessage();
			errorMessageDetailed = wex.getAditionalErrorMessage();
			returnCode = "ERROR";

		} catch (Exception ex) {
			Transaction.rollback();
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error! " + ex.getMessage());
			// Unexpected failures are logged only and reported under the generic code "Error",
			// with the exception text in the detailed message.
			errorCode = "Error";
			errorMessageDetailed = "Error in processing: " + ex.getMessage();
			returnCode = "ERROR";
		} finally {
			// when logging is enabled, make sure an (empty) XML response exists for the log
			if (createWebServiceLog) {
				try {
					if (response == null || response.equals("")) {
						response = ProcessSurveyTypeQuestionList.convertToXML(null);
					}
				} catch (Exception ex) {
					ExceptionHandlerServer.handleWithLogOnly(ex, "");
				}
			}
			try {
				// Failures here are only logged, so they never replace the response or the error
				// already recorded.
				setWebServiceLogAndMessageResponse(header, errorCode, errorMessageDetailed, returnCode, response);
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}

		// After an error this is the empty string, unless logging replaced it with the XML for an
		// empty list.
		return response;
	}

}
