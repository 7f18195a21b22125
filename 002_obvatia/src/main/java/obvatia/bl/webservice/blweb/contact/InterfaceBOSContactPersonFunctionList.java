/*
 * Answers a retrieve request with the contact person functions in the session language, as XML.
 * After the transaction type is checked, the functions are read through pdContactPersonFunction
 * for the session's language code. ProcessContactPersonFunctionList converts them with the same
 * code, and the transaction is committed. A refused type or any other failure rolls back and
 * becomes an error code with a detail text. The finally block passes the header, the codes and the
 * response string to setWebServiceLogAndMessageResponse, and that string is returned.
 */
package obvatia.bl.webservice.blweb.contact;

import obvatia.bl.customer.ContactPersonFunction;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.blweb.InterfaceBOSGenericWebSrv;
import obvatia.bl.webservice.process.contact.ProcessContactPersonFunctionList;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDContactPersonFunction;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;

import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Web service listing the functions of contact persons (codes with their descriptions) in the language of the session. Only retrieve transactions are
 * served.
 */
@Service
@Scope("prototype")
public class InterfaceBOSContactPersonFunctionList extends InterfaceBOSGenericWebSrv {

	/**
	 * Data-access delegate that the list method queries for the functions of one language code.
	 */
	protected IPDContactPersonFunction pdContactPersonFunction;

	@AbsTransactional(doCommit = true)
	public String processContactPersonFunctionList(Session session, Object objType, ABSServiceHeader header) throws ServerArchipelException, ABSWebServiceException {
		logger.debug(objType);
		String response = "";
		String returnCode = CODE_OK;
		String errorCode = null;
		String errorMessageDetailed = null;
		// This is kept outside the try so the finally block can build the empty document in the
		// same language; it is still null if the failure comes before the session is read.
		String languageCode = null;
		try {
			// Any header that isRetrieveMode rejects (asked with -1 as ID) stops here with ABS006.
			if (!isRetrieveMode(header, -1L)) {
				throw new ABSWebServiceException("ABS006", new StringBuilder("Transaction ").append(header.getTransactionType()).append(" not allowed!").toString());
			}
			// Without a current language the code is null, and null is passed on to the reader and
			// the converter.
			languageCode = session.getCurrentLanguage() != null ? session.getCurrentLanguage().getCode() : null;
			ArrayList<ContactPersonFunction> list = pdContactPersonFunction.getAllContactPersonFunctionsForLanguageCode(languageCode);
			response = ProcessContactPersonFunctionList.convertToXML(list, languageCode);
			// The commit follows the conversion, so a failed conversion is rolled back.
			Transaction.commit();
		} catch (ABSWebServiceException wex) {
			Transaction.rollback();
			errorCode = wex.getMessage();
			errorMessageDetailed = wex.getAditionalErrorMessage();
			returnCode = CODE_ERROR;
		} catch (Exception ex) {
			Transaction.rollback();
			ExceptionHandlerServer.handleWithLogOnly(ex, new StringBuilder("Error! ").append(ex.getMessage()).toString());
			errorCode = "Error";
			// Any other failure is logged and reported under the fixed code Error, with its
			// message in the detail.
			errorMessageDetailed = new StringBuilder("Error in processing: ").append(ex.getMessage()).toString();
			returnCode = CODE_ERROR;
		} finally {
			// After a failure the log still gets the empty list document.
			if (this.createWebServiceLog && (response == null || response.equals(""))) {
				try {
					response = ProcessContactPersonFunctionList.convertToXML(null, languageCode);
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
			}
			try {
				// A failure here is only logged, so it neither replaces the response nor escapes
				// the method.
				super.setWebServiceLogAndMessageResponse(header, errorCode, errorMessageDetailed, returnCode, response);
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
		// After a failure this is the empty list document when createWebServiceLog is on, and an
		// empty string when it is off.
		return response;
	}
}
