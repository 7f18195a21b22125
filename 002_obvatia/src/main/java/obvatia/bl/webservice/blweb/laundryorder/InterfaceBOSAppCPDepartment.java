/*
 * Answers a mobile-app request for the distribution points a web user may order laundry for on a
 * given delivery date. When exactly one point qualifies, it also fetches that point's products.
 * ProcessAppCPDepartment turns both lists into XML in the user's language. Commit, rollback and
 * logging follow the same pattern as the other app handlers, but no fallback response is built on
 * failure.
 */
package obvatia.bl.webservice.blweb.laundryorder;

import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.process.laundryorder.ProcessAppCPDepartment;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.appcpdepartmentrequest.AppCPDepartmentRequest;

import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InterfaceBOSAppCPDepartment extends InterfaceBOSAppCPGeneric {

	@AbsTransactional(doCommit = true)
	public String processAppCPDepartment(Session session, Object objType, ABSServiceHeader header) throws ServerArchipelException {

		String response = "";
		String returnCode = "OK";
		String errorCode = null;
		String errorMessageDetailed = null;

		try {
			boolean retrieveMode = isRetrieveMode(header, -1L);
			if (!retrieveMode) {
				throw new ABSWebServiceException("ABS006", "Transaction " + header.getTransactionType() + " " + "not allowed!");
			}

			AppCPDepartmentRequest appCPDepartmentType = (AppCPDepartmentRequest) objType;
			ArrayList pldpList = null;

			WEBUser webUser = new WEBUser(appCPDepartmentType.getWU().longValue());
			pdWEBUser.loadInfo(webUser);

			// The DL timestamp is reduced to a date, and the same date filters both the points and
			// their products.
			ArrayList<DistributionPoint> dps = pdWEBUser.getAllDistributionPointsForLaundryOrder(appCPDepartmentType.getCID().longValue(), appCPDepartmentType.getWU().longValue(), getDateFromDateTimeStamp(appCPDepartmentType.getDL()));
			// With no point, several points or a null list, pldpList stays null and only the point
			// list reaches the XML builder.
			if (dps != null && dps.size() == 1) {
				DistributionPoint cp = dps.get(0);
				pldpList = pdProductListPerDistributionPoint.getAllProductForLaudryOrder(cp.getID(), getDateFromDateTimeStamp(appCPDepartmentType.getDL()), appCPDepartmentType.getWU().longValue());
			}


			// The language comes from the web user loaded above, so loadInfo must run before this
			// line.
			response = ProcessAppCPDepartment.convertToXML(dps, pldpList, webUser.getLanguage().getID());

			Transaction.commit();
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

			try {
				// On a failed call response is still "", so an empty message is logged.
				setWebServiceLogAndMessageResponse(header, errorCode, errorMessageDetailed, returnCode, response);
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}

		// Reached only after a caught exception, so the caller receives an empty string.
		return response;

	}
}
