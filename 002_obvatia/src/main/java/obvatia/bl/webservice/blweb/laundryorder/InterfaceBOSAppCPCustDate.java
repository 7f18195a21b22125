/*
 * Answers a mobile-app request for a customer's coming delivery dates. The call is refused unless
 * the header is in retrieve mode. Otherwise the handler loads the web user, records a portal
 * event, builds the date list with the inherited getDeliveryDateList and turns it into XML. On
 * success it commits and returns that XML. On failure it rolls back and keeps an error code, and
 * the finally block passes the outcome to setWebServiceLogAndMessageResponse in every case.
 */
package obvatia.bl.webservice.blweb.laundryorder;

import obvatia.bl.applicationaccess.WebEventType;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.process.laundryorder.ProcessAppCPCustDate;
import obvatia.bl.webservice.process.laundryorder.ProcessAppCPLogin;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.appcpcustdaterequest.AppCPCustDateRequest;

import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InterfaceBOSAppCPCustDate extends InterfaceBOSAppCPGeneric {

	@AbsTransactional(doCommit = true)
	public String processAppCPDate(Session session, Object objType, ABSServiceHeader header) throws ServerArchipelException {

		String response = "";
		String returnCode = "OK";
		String errorCode = null;
		String errorMessageDetailed = null;

		try {
			boolean retrieveMode = isRetrieveMode(header, -1L);
			if (!retrieveMode) {
				// Thrown inside the try, so the ABSWebServiceException catch below rolls back and
				// reports it with return code ERROR.
				throw new ABSWebServiceException("ABS006", "Transaction " + header.getTransactionType() + " " + "not allowed!");
			}

			AppCPCustDateRequest appCPDateType = (AppCPCustDateRequest) objType;

			WEBUser webUser = new WEBUser(appCPDateType.getWU().longValue());
			// loadInfo fills in the user, and the user's plant ID is needed further down for the
			// order deadline lookups.
			pdWEBUser.loadInfo(webUser);

			long custID = appCPDateType.getCID().longValue();

			pdWebPortalEvent.createWebPortalEventForMobileApp(webUser
					.getID(), custID, WebEventType.CUSTOMER_SELECT_LAUNDRY_ORDER, "");

			ArrayList deliveryDateList = null;
			// With the default setting of 6, this yields at most 6 dates. The limit of 12 allows
			// one first lookup plus at most 11 more, and a department ID of -1 is passed through.
			deliveryDateList = super.getDeliveryDateList(custID, -1, webUser
					.getPlant().getID(), orderAppinAdvanceVisitsSetting , 12);

			response = ProcessAppCPCustDate.convertToXML(deliveryDateList);

			Transaction.commit();
			// the value is taken before the finally block may fill in a fallback response
			return response;
		} catch (ABSWebServiceException wex) {
			Transaction.rollback();
			errorCode = wex.getMessage();
			errorMessageDetailed = wex.getAditionalErrorMessage();
			returnCode = "ERROR";
		} catch (Exception ex) {
			Transaction.rollback();
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error! " + ex.getMessage());
			errorCode = "Error";
			errorMessageDetailed = "Error in processing: " + ex.getMessage();

			returnCode = "ERROR";
		} finally {
			// add WebServiceResponse, if null or empty
			if (createWebServiceLog && (response == null || response.equals(""))) {
				try {
					// Reached only on a failed call with logging enabled, because a successful
					// call has already set a non-empty response. The fallback is built by the
					// login response builder with fixed arguments.
					response = ProcessAppCPLogin.convertToXML(-1, "", "", null, null, null, "", 0, 1,0);
				} catch (Exception ex) {
					ExceptionHandlerServer.handleWithLogOnly(ex, "");
				}
			}

			try {
				// A failure while logging is itself only logged, so it can't replace the outcome
				// of the request.
				setWebServiceLogAndMessageResponse(header, errorCode, errorMessageDetailed, returnCode, response);
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}

		// Reached only after a caught exception, and returns either the fallback XML or an empty
		// string.
		return response;

	}
}
