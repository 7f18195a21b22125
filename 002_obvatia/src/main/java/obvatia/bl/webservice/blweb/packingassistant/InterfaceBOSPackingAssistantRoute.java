/*
 * Answers a packing assistant request for route controls. It accepts only retrieve transactions
 * and validates the mobile device, an optional reference date and the date type. It then returns
 * the route controls found for the device's plant as XML. Validation failures carry their code
 * through ABSWebServiceException, and other exceptions are logged and reported as "Error". Every
 * outcome reaches setWebServiceLogAndMessageResponse in the finally block, after a commit on
 * success or a rollback on failure.
 */
package obvatia.bl.webservice.blweb.packingassistant;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.process.packingassistant.ProcessPackingAssistantRoute;
import obvatia.bl.webservice.process.packingassistant.ProcessPackingAssistantSettings;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.packingassistantrouterequest.PackingAssistantRouteRequest;

import java.sql.Date;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "prototype")
public class InterfaceBOSPackingAssistantRoute extends InterfaceBOSGenericPackingAssistant {
	public InterfaceBOSPackingAssistantRoute() throws ABSWebServiceException {
		super();
	}

	@AbsTransactional(doCommit = true)
	public String processPackingAssistantRoute(
			Session session,
			Object objType,
			ABSServiceHeader header) throws ServerArchipelException {
		logger.debug(objType);
		String response = "";
		String returnCode = "OK";
		String errorCode = null;
		String errorMessage = null;
		String errorMessageDetailed = null;

		try {
			boolean retrieveMode = isRetrieveMode(header, -1L);
			if (!retrieveMode)
				throw new ABSWebServiceException(
						"ABS006",
						"Transaction "
								+ header.getTransactionType()
								+ " "
								+ "not allowed!");
			
			PackingAssistantRouteRequest routeType = (PackingAssistantRouteRequest) objType;
			MobileDevice mobileDevice = validateMobileDevice(routeType.getMobileDeviceID());
			// Stays null when the request has no reference date, and is then passed as null to the
			// route control query.
			Date referenceDate = null;
			if (routeType.getReferenceDate() != null) {
				int year = routeType.getReferenceDate().getYear().intValue();
				int month = routeType.getReferenceDate().getMonth().intValue();
				int day = routeType.getReferenceDate().getDay().intValue();
				// The year, month and day are checked by validateDateTimeStamp before
				// ABSUtil.getDate builds a date with every time part set to zero.
				validateDateTimeStamp(year, month, day, 0, 0, 0, 0);
				referenceDate = ABSUtil.getDate(year, month, day, 0, 0, 0, 0);
			}
			// Only 0 or 1 is accepted; any other value, such as 2, ends in ABS005 with "DateType"
			// as the extra message.
			if (routeType.getDateType() != 0 && routeType.getDateType() != 1)
				throw new ABSWebServiceException("ABS005", "", "DateType");

			// The plant is taken from the registered mobile device, not from the request, while
			// the department ID and date type come from the request as sent.
			ArrayList<RouteControl> allRouteControl = pdRouteControl.getAllRouteControlForPackingAssistant(mobileDevice.getPlant().getID(), routeType.getPlantDepartmentID(), referenceDate, routeType.getDateType());
			response = ProcessPackingAssistantRoute.convertToXML(allRouteControl);
			Transaction.commit();
		} catch (ABSWebServiceException wex) {
			Transaction.rollback();
			errorCode = wex.getMessage();
			errorMessage = wex.getDetailedErrorMessage();
			errorMessageDetailed = wex.getAditionalErrorMessage();
			returnCode = "ERROR";
		} catch (Exception ex) {
			Transaction.rollback();
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error! " + ex.getMessage());
			errorCode = "Error";
			errorMessageDetailed = "Error in processing: " + ex.getMessage();
			returnCode = "ERROR";
		} finally {
			// After any failure the response is empty, so with logging enabled the settings
			// converter's output for null becomes the reply body.
			if (createWebServiceLog && (response == null || response.equals(""))) {
				try {
					response = ProcessPackingAssistantSettings.convertToXML(null);
				} catch (Exception ex) {
					ExceptionHandlerServer.handleWithLogOnly(ex, "");
				}
			}
			// A failure here is only logged, so the method still returns whatever response holds.
			try {
				setWebServiceLogAndMessageResponse(header, errorCode, errorMessageDetailed, returnCode, response);
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
		return response;
	}
}
