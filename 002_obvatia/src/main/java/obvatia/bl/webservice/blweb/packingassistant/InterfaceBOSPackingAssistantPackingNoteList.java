/*
 * Lists a route control's packing notes for one plant department, filtered by a status chosen
 * through the request's action. The request is validated first: only retrieve transactions pass,
 * then the mobile device, route control, plant department and action range are checked. The route
 * control is then loaded and the matching notes fetched through the shared data-access fields. An
 * optional employee check runs before the list is turned into XML and the transaction commits. Any
 * failure rolls back and becomes an error code, and the finally block always writes the
 * web-service log and message response.
 */
package obvatia.bl.webservice.blweb.packingassistant;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.process.packingassistant.ProcessPackingAssistantPackingNoteList;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.packingassistantpackingnotelistrequest.PackingAssistantPackingNoteListRequest;

import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Returns the packing notes of a route control and plant department for the
 * BOS Packing Assistant, filtered by the status selected through the action.
 */
@Service
@Scope("prototype")
public class InterfaceBOSPackingAssistantPackingNoteList extends
		InterfaceBOSGenericPackingAssistant {

	public InterfaceBOSPackingAssistantPackingNoteList()
			throws ABSWebServiceException {
	}

	@AbsTransactional(doCommit = true)
	public String processPackingAssistantPackingNote(Session session,
			Object objType, ABSServiceHeader header)
			throws ServerArchipelException {
		logger.debug(objType);
		String response = "";
		String returnCode = "OK";
		String errorCode = null;
		String errorMessage = null;
		String errorMessageDetailed = null;
		try {
			// Any transaction type other than retrieve is refused with ABS006 before the request
			// body is read.
			boolean retrieveMode = isRetrieveMode(header, -1);
			if (!retrieveMode) {
				throw new ABSWebServiceException("ABS006", "Transaction "
						+ header.getTransactionType() + " "
						+ "not allowed!");
			}

			// objType must be a PackingAssistantPackingNoteListRequest; any other type throws
			// ClassCastException, which the generic catch reports as "Error".
			PackingAssistantPackingNoteListRequest pnListType = (PackingAssistantPackingNoteListRequest) objType;

			validateMobileDevice(pnListType.getMobileDeviceID());

			validateRouteControl(pnListType.getRouteControlID());
			validatePlantDepartment(pnListType.getPlantDepartmentID());

			// Only actions 0 to 2 are accepted, so -1 or 3 fail with ABS005. This is why the final
			// else below can only mean action 2.
			if (pnListType.getAction() < 0 || pnListType.getAction() > 2) {
				throw new ABSWebServiceException("ABS005", null, " Action tag.");

			}

			// Action 0, 1 and 2 select packing note status 10, 20 and 30
			long statusID = -1;
			if (pnListType.getAction() == 0) {
				statusID = AppServer.getInstance().getStatusID("PN", "10",
						session.getLocale());
			} else if (pnListType.getAction() == 1) {
				statusID = AppServer.getInstance().getStatusID("PN", "20",
						session.getLocale());
			} else {
				statusID = AppServer.getInstance().getStatusID("PN", "30",
						session.getLocale());
			}

			// The route control is built from its ID and loaded so the packing-note query gets a
			// filled object.
			RouteControl rc = new RouteControl(pnListType.getRouteControlID());
			pdRouteControl.load(rc);

			ArrayList<PackingNote> pnList = pdPackingNote
					.getPackingNotesForPackingAssistant(rc, statusID,
							pnListType.getPlantDepartmentID());

			// The employee is checked after the list is fetched but before it is converted, so an
			// unknown employee rolls back and returns no list.
			if (pnListType.isSetEmployeeID()) {
				// Validate if employee exist
				validateEmployee(pnListType.getEmployeeID(), -1);
			}
			response = ProcessPackingAssistantPackingNoteList
					.convertToXML(pnList);
			Transaction.commit();
		} catch (ABSWebServiceException wex) {
			Transaction.rollback();
			errorCode = wex.getMessage();
			errorMessage = wex.getDetailedErrorMessage();
			errorMessageDetailed = wex.getAditionalErrorMessage();
			returnCode = "ERROR";
		} catch (Exception ex) {
			Transaction.rollback();
			ExceptionHandlerServer.handleWithLogOnly(ex,
					"Error! " + ex.getMessage());
			errorCode = "Error";
			errorMessageDetailed = "Error in processing: " + ex.getMessage();
			returnCode = "ERROR";
		} finally {
			// When logging is on and no XML was produced, as on any error path, the XML of a null
			// list is used so the log still has a body.
			if (createWebServiceLog && (response == null || response.equals(""))) {
				try {
					response = ProcessPackingAssistantPackingNoteList
							.convertToXML(null);
				} catch (Exception e1) {
					ExceptionHandlerServer.handleWithLogOnly(e1, "");
				}
			}
			// A failure while logging or setting the response is only logged, so it cannot replace
			// the result already computed.
			try {
				setWebServiceLogAndMessageResponse(header, errorCode,
						errorMessageDetailed, returnCode, response);
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
		return response;
	}
}
