/*
 * Serves a retrieve-only web service request for employee functions. It checks that the header
 * allows retrieval, optionally restricts the query to active records, loads the matching
 * EmployeeFunction rows through pdEmployeeFunction and renders them as XML. Exceptions roll back
 * the transaction and become an error code and message instead of being thrown. The finally block
 * then passes the outcome to the inherited setWebServiceLogAndMessageResponse.
 */
package obvatia.bl.webservice.blweb;

import obvatia.bl.plant.EmployeeFunction;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.process.ProcessEmployeeFunctionList;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.employeefunctionlistrequest.EmployeeFunctionListRequest;

import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InterfaceBOSEmployeeFunctionList extends InterfaceBOSGenericWebSrv {

	@AbsTransactional(doCommit = true)
	public String processEmployeeFunctionList(Session session, Object objType, ABSServiceHeader header) throws ServerArchipelException, ABSWebServiceException {
		logger.debug(objType);
		String response = "";
		String returnCode = "OK";
		String errorCode = null;
		String errorMessage = null;
		String errorMessageDetailed = null;
		try {
			// Only a header whose transaction type permits retrieval passes this check; anything
			// else falls to the ABS006 error below.
			boolean retrieveMode = isRetrieveMode(header, -1L);
			if (retrieveMode) {
				EmployeeFunctionListRequest employeeFunctionListRequest = (EmployeeFunctionListRequest) objType;
				SelectionCriteria sc = new SelectionCriteria();
				// The ACTIVE filter applies when the request omits onlyActive or sets it to true,
				// so only an explicit false also returns inactive functions.
				if (!employeeFunctionListRequest.isSetOnlyActive() || employeeFunctionListRequest.isOnlyActive()) {
					sc.addCondition("ACTIVE", 1, "Y", 9);
				}
				ArrayList<EmployeeFunction> employeeFunctions = pdEmployeeFunction.getCollection(sc);
				response = ProcessEmployeeFunctionList.convertToXML(employeeFunctions);
				Transaction.commit();
			} else {
				throw new ABSWebServiceException("ABS006", new StringBuilder("Transaction ").append(header.getTransactionType()).append(" ").append("not allowed!").toString());
			}
		} catch (ABSWebServiceException wex) {
			Transaction.rollback();
			errorCode = wex.getMessage();
			errorMessage = wex.getDetailedErrorMessage();
			errorMessageDetailed = wex.getAditionalErrorMessage();
			returnCode = "ERROR";
		} catch (Exception ex) {
			Transaction.rollback();
			ExceptionHandlerServer.handleWithLogOnly(ex, new StringBuilder("Error! ").append(ex.getMessage()).toString());
			errorCode = "Error";
			errorMessageDetailed = new StringBuilder("Error in processing: ").append(ex.getMessage()).toString();
			returnCode = "ERROR";
		} finally {
			// When logging is on and no response was produced, as on the error path, the reply
			// from convertToXML(null) is used, so the log and the returned value carry that
			// document instead of an empty string.
			if (this.createWebServiceLog && (response == null || response.equals(""))) {
				try {
					response = ProcessEmployeeFunctionList.convertToXML(null);
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
			}
			try {
				// Failures while logging are only logged, so they never change the returned
				// response.
				super.setWebServiceLogAndMessageResponse(header, errorCode, errorMessageDetailed, returnCode, response);
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}	
		return response;
	}
}
