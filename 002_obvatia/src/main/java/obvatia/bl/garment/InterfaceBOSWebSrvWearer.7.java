package obvatia.bl.garment;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.customer.WebServiceLog;
import obvatia.bl.webservice.blweb.InterfaceBOSGenericWebSrv;
import obvatia.bl.webservice.errors.ErrorMessages;
import obvatia.bl.webservice.process.ProcessDecreaseWearerInventory;
import obvatia.bl.webservice.process.ProcessIncreaseWearerInventory;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import javax.xml.bind.JAXBException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives every lookup a fresh instance, so the mutable msgResponse state and the
 * date format are not shared between requests.
 */
@Service
@Scope(value = "prototype")
public class InterfaceBOSWebSrvWearer extends InterfaceBOSGenericWebSrv {
  /**
   * SimpleDateFormat is not thread-safe. It works here only because the prototype scope gives each
   * caller its own instance.
   */
  SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

    @AbsTransactional(doCommit = true)
    public String processIncreaseWearerInventory(WearerEmployment we,
                                                 String msgRequest,
                                                 String messageID,
                                                 String function,
                                                 String application,
                                                 String customer,
                                                 String webUser) throws JAXBException, ServerArchipelException {

        String sReturn = "";
        String sError = "";
        String errorCodeAdditional = "";
        WearerEmployment we2 = null;

        WorkOrderGenerator workOrderGenerator = Main.getBean(WorkOrderGenerator.class);
        WorkOrder workOrder = null;

        WebServiceLog wsl = null;
        Date today = null;
        Wearer wearer = null;
        String returnCode = "OK";
        boolean storeWebSrvLog = true;
        try {
            try {
                initializeWebServiceForUsage(hasWS_WEARERINVENTORY, "WS_WEARERINVENTORY");
                msgResponse.setCode("");
                wsl = pdWebServiceLog.getWebSrvLog(messageID, application);

                today = new Date(System.currentTimeMillis());
                // a message already processed successfully within the last day is answered from the log
                if (wsl != null && wsl.getReturnCode().equals("OK") && wsl.getFunction().equalsIgnoreCase(function)
                        && ABSUtil.getDaysBetween(today, new Date(wsl.getRequestTimestamp().getTime())) <= 1) {
                    returnCode = "OK";
                    msgResponse.setMessageID(messageID);
                    returnCode = wsl.getReturnCode() + " - " + "Record already processed";
                    msgResponse.setResponseCode(returnCode);
                    msgResponse.setCode(wsl.getCode());
                    msgResponse.setMessage("Record already processed by " + wsl.getFunction()
                            + " request, at date: " + dateTimeFormat.format(wsl.getRequestTimestamp()));
                    sReturn = wsl.getData() != null ? wsl.getData().toString() : "";
                    return sReturn;
                } else {
                    we2 = getWearerEmployment(we);

                    // msgResponse.getCode() is the error channel. The helper calls set a non-empty
                    // code instead of throwing, and every later step runs only while the code is
                    // still empty.
                    if (msgResponse.getCode().equals("")) {
                        Iterator<WearerInventory> iter = we.getWearerInventories().iterator();
                        // The loop stops at the first inventory line that sets an error code. The
                        // remaining lines are skipped and the whole batch is rolled back below.
                        while (msgResponse.getCode().equals("") && iter.hasNext()) {
                            WearerInventory temp = iter.next();
                            increaseWearerInventory(we2, temp, "Update");
                        }
                    }

                    if (msgResponse.getCode().equals("")) {

                        // Only the first work order in the request is used. Any further entries
                        // are ignored.
                        if (we.getWorkOrderList() != null && we.getWorkOrderList().size() >= 1) {

                            WorkOrder temp = we.getWorkOrderList().get(0);
                            // The value stays -1 when the lookup throws. The check further down
                            // needs reasonCode > 0, so no work order is generated in that case.
                            long reasonCode = -1;

                            try {
                                reasonCode = HelperService.getIDByCode("REASONCODE", "CODE", "REASONCODE_ID", temp.getReasonCode().getCode());
                            } catch (Exception e1) {
                                if (levelLog != 2) {
                                    ExceptionHandlerServer.handleWithLogOnly(e1, "");
                                }
                                msgResponse.setCode("WRR017");
                            }

                            // Only deliver-from values 0, 1 and 2 are accepted. For example, 3 or
                            // -1 sets ABS005 and stops work order generation.
                            boolean condDeliverFrom = (int) temp.getDeliverFrom() >= 0 && (int) temp.getDeliverFrom() <= 2;
                            if (!condDeliverFrom) {
                                msgResponse.setCode("ABS005");
                                //add error for wrong deliver from funciton call by web service
                            }

                            if (msgResponse.getCode().equals("") && reasonCode > 0) {
                                try {
                                    WorkOrderGenerationResult workOrderGenerationResult = workOrderGenerator.generateWorkOrderFromWEBOnTrans(false,
                                            we2.getID(), reasonCode, temp.getEntryDate(), temp.getReferenceNumber(), temp.getRemark(),
                                            calculatePhasedDelivery(we2.getWearer(), temp), false, webUser,
                                            false, false, 3, false,
                                            (int) temp.getDeliverFrom(), -1,
                                            getDefaultOrderPriority().getID(), null, null);

                                    List<WorkOrder> workOrderList = workOrderGenerationResult.getWorkOrderList();
                                    if (workOrderList != null && !workOrderList.isEmpty()) {
                                        workOrder = workOrderList.get(0);
                                    }
                                    // A work order with an ID of 0 or less was not persisted. When
                                    // the garment budget blocked it, the call reports WRR043.
                                    if (workOrder != null && workOrder.getID() <= 0 && workOrder.isNotCreatedBecauseOfGarmentBudget()) {
                                        msgResponse.setCode("WRR043");
                                    }

                                } catch (Exception e) {
                                    // Exceptions from generation are handled here and leave the
                                    // code empty, so the inventory changes are still committed.
                                    ExceptionHandlerServer.handle(e);
                                }
                            }

                        }
                    }

                    // sError is looked up from whatever code is set. It is computed before the
                    // commit or rollback so the log records the same message.
                    sError = ErrorMessages.getInstance().getMessage(msgResponse.getCode());
                    if (msgResponse.getCode().equals("")) {
                        Transaction.commit();
                    } else {
                        Transaction.rollback();
                    }
                }
            } catch (Exception e) {
                // Any unexpected exception rolls back all the inventory changes made so far in
                // this call.
                Transaction.rollback();
                returnCode = "ERROR";

                if (e instanceof ABSWebServiceException) {
                    msgResponse.setCode("ABS008");
                    errorCodeAdditional = ((ABSWebServiceException) e).getAditionalErrorMessage();
                    sError = ErrorMessages.getInstance().getMessage(msgResponse.getCode()) + errorCodeAdditional;
                } else {
                    ExceptionHandlerServer.handle(e);
                    // The exception text is cut to at most 1000 characters, presumably to fit the
                    // log record.
                    sError = ABSUtil.substr(e.getMessage(), 1000);
                }
            }
        } finally {
            try {
                // The wearer is resolved only when an error code is set and the employment carries
                // work orders. A successful call leaves it null.
                wearer = (msgResponse.getCode() == null || msgResponse.getCode().equals("")) ? null : we2 != null
                        && we2.getWorkOrderList() != null && we2.getWorkOrderList().size() > 0 ? we2.getWearer() : null;

                // Any non-empty code counts as a failure here, even one set after the inner try
                // completed, so the log and the response never report OK alongside an error code.
                if (msgResponse.getCode() != null && !msgResponse.getCode().equals("")) {//is an error
                    returnCode = "ERROR";
                }
                try {
                    // This runs even when no work order was produced, so the converter receives a
                    // null work order on every path where generation did not happen.
                    sReturn = ProcessIncreaseWearerInventory.convertIncreaseWearerInvToXML(workOrder);
                } catch (IOException ex) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "Error when creating data field of WebServiceLog!");
                }
                msgResponse.setMessageID(messageID);
                msgResponse.setResponseCode(returnCode);
                msgResponse.setMessage(sError);
                if (storeWebSrvLog) {
                    // A duplicate request puts "OK - Record already processed" into returnCode.
                    // Such a request is answered with a plain OK and writes no new log row, so the
                    // original log entry stays the one that later duplicate checks find.
                    if (returnCode.indexOf("OK - Record already processed") >= 0) { //OK - Record already processed
                        msgResponse.setResponseCode("OK");
                        msgResponse.setMessage("Record already processed");
                        logger.debug("InterfaceBOSWebSrvWearer.increaseWearerInv " + messageID + "-" + msgResponse.getResponseCode());
                    } else {
                        // The log row is written and committed in its own step after the business
                        // transaction has already been committed or rolled back, so failures are
                        // logged too.
                        isProcessedWebServiceLog(messageID, "Update", function, application, customer, webUser, returnCode, msgResponse.getCode(), sError, sReturn, null, null);
                        Transaction.commit();
                    }
                }
            } catch (Exception ex) {
                // Errors while writing the log are only logged, never rethrown, so the response
                // built above still goes back to the caller.
                if (levelLog != 2) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "Error when store/create web service log record!");
                }
            }
        }
        return sReturn;


    }

    @AbsTransactional(doCommit = true)
    public String processDecreaseWearerInventory(WearerEmployment we,
                                                 String msgRequest,
                                                 String messageID,
                                                 String function,
                                                 String application,
                                                 String customer,
                                                 String webUser) throws JAXBException, ServerArchipelException {


        WearerEmployment we2 = null;
        String returnCode = "OK";
        String sReturn = "";
        String sError = "";

        String errorCodeAdditional = "";

        boolean storeWebSrvLog = true;

        try {
            msgResponse.setCode("");
            initializeWebServiceForUsage(hasWS_WEARERINVENTORY, "WS_WEARERINVENTORY");
            // A duplicate is a log entry for the same message ID and application with return code
            // OK and the same function, compared without regard to case, and no more than one day
            // old. Such a request gets the stored data back and is not processed again.
            WebServiceLog wsl = pdWebServiceLog.getWebSrvLog(messageID, application);
            Date today = new Date(System.currentTimeMillis());
            // a message already processed successfully within the last day is answered from the log
            if (wsl != null && wsl.getReturnCode().equals("OK")
                    && wsl.getFunction().equalsIgnoreCase(function)
                    && ABSUtil.getDaysBetween(today, new Date(wsl.getRequestTimestamp().getTime())) <= 1) {
                returnCode = "OK";
                msgResponse.setMessageID(messageID);
                msgResponse.setResponseCode(wsl.getReturnCode() + " - " + "Record already processed");
                msgResponse.setCode(wsl.getCode());
                msgResponse.setMessage("Record already processed by " + wsl.getFunction()
                        + " request, at date: " + dateTimeFormat.format(wsl.getRequestTimestamp()));
                sReturn = wsl.getData() != null ? wsl.getData().toString() : "";
                // This early return still passes through finally, which writes another log row and
                // overwrites the response fields set above.
                return sReturn;

            } else {
                // everything is ok => process => this record is not processed yet

                we2 = getWearerEmployment(we);

                if (msgResponse.getCode().equals("")) {
                    Iterator iter = we.getWearerInventories().iterator();
                    while (msgResponse.getCode().equals("") && iter.hasNext()) {
                        WearerInventory temp = (WearerInventory) iter.next();
                        decreaseWearerInventory(we2, temp, "Update");
                    }
                }

                sError = ErrorMessages.getInstance().getMessage(msgResponse.getCode());
                if (msgResponse.getCode().equals("")) {
                    Transaction.commit();
                } else {
                    Transaction.rollback();
                }
            }
        } catch (Exception e) {
            Transaction.rollback();
            returnCode = "ERROR";

            if (e instanceof ABSWebServiceException) {
                errorCodeAdditional = ((ABSWebServiceException) e).getAditionalErrorMessage();
                msgResponse.setCode("ABS008");
            } else {
                ExceptionHandlerServer.handle(e);
                sError = ABSUtil.substr(e.getMessage(), 1000);
            }
        } finally {
            try {
                // Any non-empty error code turns the return code into ERROR. This covers codes set
                // by the decrease helper without an exception.
                if (!msgResponse.getCode().equals("")) {
                    returnCode = "ERROR";
                }

                // If the wearer employment was never resolved, the raw request text is logged as
                // the data instead.
                if (we2 != null) {
                    try {
                        sReturn = ProcessDecreaseWearerInventory.convertDecreaseWearerInventoryToXML(we2.getWearer());
                    } catch (IOException ex) {
                        ExceptionHandlerServer.handleWithLogOnly(ex, "Error when creating data field of WebServiceLog!");
                    }
                } else {
                    sReturn = msgRequest;
                }
                if (!sReturn.equals("")) {
                    // For any non-empty data, the message is rebuilt from the code plus the extra
                    // exception text. This replaces the truncated exception message set in the
                    // catch.
                    sError = ErrorMessages.getInstance().getMessage(msgResponse.getCode()) + errorCodeAdditional;
                }
                if (storeWebSrvLog) {
                    isProcessedWebServiceLog(messageID, "Update", function, application, customer, webUser,
                                             returnCode, msgResponse.getCode(), sError, sReturn, null, null);
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }

            // The response fields are set last so they reflect the final return code and message
            // after logging.
            msgResponse.setMessageID(messageID);
            msgResponse.setResponseCode(returnCode);
            msgResponse.setMessage(sError);
        }
        return sReturn;
    }

}
