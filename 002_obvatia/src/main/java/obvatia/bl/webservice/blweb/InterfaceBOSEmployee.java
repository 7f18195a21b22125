/*
 * Serves the employees of the session's plant as one XML document. The transaction type is checked
 * first, then the plant's employees are read through pdEmployee, converted by ProcessEmployee and
 * the transaction is committed. A failure rolls back and becomes an error code with a detail text.
 * The finally block then passes the header, the codes and the response string to
 * setWebServiceLogAndMessageResponse of the base class, and the same string is returned.
 */
package obvatia.bl.webservice.blweb;

import obvatia.bl.plant.Employee;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.process.ProcessEmployee;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.employeerequest.EmployeeRequest;

import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Web service of the EMPLOYEE function: lists the employees of the plant of the session. Only
 * retrieve transactions are served (the request carries no employee data).
 */
@Service
@Scope("prototype")
public class InterfaceBOSEmployee extends InterfaceBOSGenericWebSrv {

	@AbsTransactional(doCommit = true)
	public String processEmployee(Session session, EmployeeRequest request, ABSServiceHeader header) throws ServerArchipelException, ABSWebServiceException {
		logger.debug(request);
		String response = "";
		String returnCode = CODE_OK;
		String errorCode = null;
		String errorMessageDetailed = null;
		try {
			// Any header that isRetrieveMode rejects (asked with -1 as ID) is refused with ABS006
			// before data is read, and the text names the transaction type.
			if (!isRetrieveMode(header, -1L)) {
				throw new ABSWebServiceException("ABS006", new StringBuilder("Transaction ").append(header.getTransactionType()).append(" not allowed!").toString());
			}
			ArrayList<Employee> employees = new ArrayList<Employee>();
			// A missing business unit or plant throws NullPointerException here, which is reported
			// under code Error; a null result leaves employees empty, so the converter still gets
			// a list.
			ArrayList all = pdEmployee.getAllEmployeesForPlant(session.getCurrentBusinessUnit().getPlant().getID());
			if (all != null) {
				for (Object obj : all) {
					employees.add((Employee) obj);
				}
			}
			response = ProcessEmployee.convertToXML(employees);
			// The commit comes after the conversion, so a failed conversion is rolled back
			// instead.
			Transaction.commit();
		} catch (ABSWebServiceException wex) {
			Transaction.rollback();
			// The exception's message is used as the error code and its additional message as the
			// detail.
			errorCode = wex.getMessage();
			errorMessageDetailed = wex.getAditionalErrorMessage();
			returnCode = CODE_ERROR;
		} catch (Exception ex) {
			Transaction.rollback();
			ExceptionHandlerServer.handleWithLogOnly(ex, new StringBuilder("Error! ").append(ex.getMessage()).toString());
			errorCode = "Error";
			errorMessageDetailed = new StringBuilder("Error in processing: ").append(ex.getMessage()).toString();
			returnCode = CODE_ERROR;
		} finally {
			// After a failure the log still gets the empty list document.
			if (this.createWebServiceLog && (response == null || response.equals(""))) {
				try {
					response = ProcessEmployee.convertToXML(null);
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
			}
			try {
				// A failure of the log step is only logged, so it neither replaces the response
				// nor escapes the method.
				super.setWebServiceLogAndMessageResponse(header, errorCode, errorMessageDetailed, returnCode, response);
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
		// After a failure the caller gets the empty list document when createWebServiceLog is on,
		// and an empty string when it is off.
		return response;
	}
}
