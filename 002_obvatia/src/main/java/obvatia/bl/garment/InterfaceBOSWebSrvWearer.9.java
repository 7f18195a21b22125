package obvatia.bl.garment;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.customer.WebServiceLog;
import obvatia.bl.webservice.blweb.InterfaceBOSGenericWebSrv;
import obvatia.bl.webservice.errors.ErrorMessages;
import obvatia.bl.webservice.process.ProcessProducSizeChange;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.garment.ReplacementRenewalProcedure;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import javax.xml.bind.JAXBException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InterfaceBOSWebSrvWearer extends InterfaceBOSGenericWebSrv
{

	ArrayList selections;

	SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

	/**
	 * Processes a product size change by creating a replacement work order.
	 * 
	 * @param we
	 *            - Wearer entity
	 * @param msgRequest
	 *            - XML string received from caller
	 * @param messageID
	 * @param function
	 * @param application
	 * @param customer
	 * @param webUser
	 * @return the response data logged for the request
	 * @throws JAXBException
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
	public String processProductSizeChange(WearerEmployment we, String msgRequest, String messageID, String function, String application, String customer, String webUser)
			throws JAXBException, ServerArchipelException
	{
		String response = "";
		WorkOrder workOrder = null;

		// Variables to store the message to log when the operation is getting finished
		String msgError = "";
		String codeAdditional = "";
		String returnCode = "OK";
		WearerEmployment wearerEmployment = null;
		ReasonCode reasonCode = null;
		WorkOrder wo = null;
		boolean createWebServiceLog = true;
		// This is reset on every call because the bean is prototype-scoped and the field is filled
		// while the inventory lines are processed.
		selections = new ArrayList();
		ReplacementRenewalProcedure replren = null;

		try
		{
			initializeWebServiceForUsage(hasWS_WEARERINVENTORY, "WS_WEARERINVENTORY");
			returnCode = "OK";

			// Check whether the webServiceLog already exists.
			WebServiceLog wsLog = pdWebServiceLog.getWebSrvLog(messageID, application);

			Date today = new Date(System.currentTimeMillis());

			// A repeat of a message ID that already succeeded for the same function within about a
			// day is answered from the stored log instead of creating a second work order.
			if (wsLog != null && wsLog.getReturnCode().equals("OK") && wsLog.getFunction().equalsIgnoreCase(function)
					&& ABSUtil.getDaysBetween(today, new Date(wsLog.getRequestTimestamp().getTime())) <= 1) 
			
			{
				msgResponse.setMessageID(messageID);
				returnCode = wsLog.getReturnCode() + " - " + "Record already processed";
				msgResponse.setResponseCode(returnCode);
				msgResponse.setCode(wsLog.getCode());
				msgResponse.setMessage("Record already processed by " + wsLog.getFunction() + " request, at date: " + dateTimeFormat.format(wsLog.getRequestTimestamp()));

				response = wsLog.getData() != null ? wsLog.getData().toString() : "";
				return response;
			}

			// Set the code to blank.
			msgResponse.setCode("");

			// Initialize all the entities.
			wearerEmployment = getWearerEmployment(we);

			if (we.getWorkOrderList() != null && we.getWorkOrderList().size() >= 1)
			{
				long reasonCodeID = -1;
				wo = (WorkOrder) we.getWorkOrderList().get(0);
				try
				{
					reasonCodeID = HelperService.getIDByCode("REASONCODE", "CODE", "REASONCODE_ID", wo.getReasonCode().getCode());
					reasonCode = new ReasonCode(reasonCodeID);
					pdReasonCode.load(reasonCode);
					wo.setReasonCode(reasonCode);
				}
				catch (Exception e)
				{
					// Failures are written to the log unless levelLog is 2; either way the lookup
					// failure becomes WRR017.
					if (levelLog != 2)
						ExceptionHandlerServer.handleWithLogOnly(e, "");
					msgResponse.setCode("WRR017");
				}
			}

			if (msgResponse.getCode().equals(""))
			{
				Iterator it = we.getWearerInventories().iterator();
				String code = "";
				Date currentDate = new Date(System.currentTimeMillis());
				// The loop stops at the first inventory line that sets a response code, so later
				// lines are not checked.
				while (msgResponse.getCode().equals("") && it.hasNext())
				{
					productSizeChange(wearerEmployment, (WearerInventory) it.next());
				}

				// This line only runs when the reason-code lookup left the code blank. If the
				// request carried no work order, wo is null here, the exception path rolls back,
				// and the result is logged as ERROR.
				int deliverFrom = (int) wo.getDeliverFrom();
				// Only deliver-from values 0 to 2 are accepted; anything else yields ABS005 and no
				// replacement is attempted.
				boolean deliverFromCond = (deliverFrom >= 0 && deliverFrom <= 2);

				if (!deliverFromCond)
				{
					msgResponse.setCode("ABS005");
				}

				if (msgResponse.getCode().equals(""))
				{
					replren = Main.getBean(ReplacementRenewalProcedure.class);

					// The selections gathered by productSizeChange are passed here. The date
					// window runs from today to tomorrow, and the open end uses the maximum date.
					ArrayList workOrders = replren.replaceSelectionsOnTrans(null, true, wearerEmployment.getWearer().getCustomer().getID(), selections, false, wo.getReferenceNumber(),
							currentDate, ABSUtil.getDatePlusDays(currentDate, 1), wo.getReasonCode(), deliverFrom, wo.isCustomerOwned(), false, 2, wo.getRemark(), false, null, -1, wearerEmployment
									.getWearer().getID(), false, webUser, false, 1, calculatePhasedDelivery(wearerEmployment.getWearer(), wo), getDefaultOrderPriority().getID(), -1, null,
							ABSUtil.getABSMaxDate(), null, -1, false);
					if (workOrders != null && workOrders.size() != 0)
					{
						workOrder = (WorkOrder) workOrders.get(0);
						// The commit happens only when at least one work order came back. An empty
						// result records WRRW050 and leaves the work uncommitted.
						Transaction.commit();

					}
					else
					{
						msgResponse.setCode("WRRW050");
						ExceptionHandlerServer.addToLog(" no workOrders after replacement are created   " );
					}
				}
				
				msgError = ErrorMessages.getInstance().getMessage(msgResponse.getCode());

			}
		}
		catch (Exception e)
		{
			Transaction.rollback();

			returnCode = "ERROR";

			if (e instanceof ABSWebServiceException)
			{
				msgResponse.setCode("ABS008");
				codeAdditional = ((ABSWebServiceException) e).getAditionalErrorMessage();
			}

			msgError = ABSUtil.substr(e.getMessage(), 1000);
		}
		finally
		{
			try
			{
				// Any non-blank code, including validation codes set without an exception, turns
				// the result into ERROR and replaces the message text with the catalogue text for
				// that code.
				if (msgResponse.getCode() != null && !msgResponse.getCode().equals(""))
				{
					returnCode = "ERROR";
					msgError = ErrorMessages.getInstance().getMessage(msgResponse.getCode()) + codeAdditional;
				}

				// Once the wearer has been resolved, the logged data is the generated inventories
				// plus the work order. Otherwise the raw request XML is kept.
				if (wearerEmployment != null)
				{
					try
					{
						ArrayList generatedInvs = null;
						if (replren != null)
							generatedInvs = replren.getGeneratedWearerInvByReplacement();
						response = ProcessProducSizeChange.convertProductSizeToXML(generatedInvs, workOrder);
					}
					catch (IOException ioEx)
					{
						ExceptionHandlerServer.handleWithLogOnly(ioEx, "Error when creating data field of WebServiceLog!");
					}
				}
				else
				{
					// Reached when the call failed before the wearer was resolved.
					response = msgRequest;
				}

				msgResponse.setMessageID(messageID);
				msgResponse.setResponseCode(returnCode);
				msgResponse.setMessage(msgError);

				if (createWebServiceLog)
				{
					// The duplicate path returns early from the try block, but this finally block
					// still runs. The "OK - Record already processed" prefix set there is
					// recognised here so the reply is reset to plain "OK" and the existing log
					// entry is left untouched.
					if (returnCode.indexOf("OK - Record already processed") >= 0)
					{
						msgResponse.setResponseCode("OK");
						msgResponse.setMessage("Record already processed");
						logger.debug("InterfaceBOSWebSrvWearer.prodSizeChange " + messageID + "Record already processed");
					}
					else
					{
						isProcessedWebServiceLog(messageID, "Update", function, application, customer, webUser, returnCode, msgResponse.getCode(), msgError, response, null, null);
					}
				}
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
		}

		return response;
	}

}
