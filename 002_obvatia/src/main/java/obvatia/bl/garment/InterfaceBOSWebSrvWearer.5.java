package obvatia.bl.garment;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.WebServiceLog;
import obvatia.bl.webservice.blweb.InterfaceBOSGenericWebSrv;
import obvatia.bl.webservice.errors.ErrorMessages;
import obvatia.bl.webservice.process.ProcessAddWearerInventory;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import javax.xml.bind.JAXBException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "prototype")
public class InterfaceBOSWebSrvWearer extends InterfaceBOSGenericWebSrv {

    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

    @AbsTransactional(doCommit = true)
    public String processAddWearerInventory(WearerEmployment we, String msgRequest, String messageID, String function, String application, String customer, String webUser) throws JAXBException, ServerArchipelException {

        // get WorkOrderGenerator bean;
        WorkOrderGenerator workOrderGenerator = Main.getBean(WorkOrderGenerator.class);

        String response = "";
        WearerEmployment wearerEmployment = null;
        String msgError = "";
        String codeAdditional = "";
        String returnCode = "OK";
        ArrayList wearerInventories = new ArrayList();

        WorkOrder workOrder = null;

        boolean createWebServiceLog = true;
        try {

            // check if the service is for usage
            initializeWebServiceForUsage(hasWS_WEARERINVENTORY, "WS_WEARERINVENTORY");

            // check if the message is already processed
            WebServiceLog wsLog = pdWebServiceLog.getWebSrvLog(messageID, application);
            java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
            // A replay counts only if the earlier call with this messageID and application
            // succeeded for the same function within about a day; otherwise the request is
            // processed again.
            if (wsLog != null && wsLog.getReturnCode().equals("OK") && wsLog.getFunction().equalsIgnoreCase(function) && ABSUtil.getDaysBetween(today, new java.sql.Date(wsLog.getRequestTimestamp().getTime())) <= 1) {
                returnCode = "OK";
                msgResponse.setMessageID(messageID);
                // This replaces the plain "OK" just set, and the finally block matches on the "OK
                // - Record already processed" prefix to skip writing a second log entry and to
                // reduce the reply to plain "OK".
                returnCode = wsLog.getReturnCode() + " - " + "Record already processed";
                msgResponse.setResponseCode(returnCode);
                msgResponse.setCode(wsLog.getCode());
                msgResponse.setMessage("Record already processed by " + wsLog.getFunction() + " request, at date: " + dateTimeFormat.format(wsLog.getRequestTimestamp()));
                response = wsLog.getData() != null ? wsLog.getData().toString() : "";
                return response;
            }

            // An empty code means no error so far; every later step runs only while it stays
            // empty, and getWearerEmployment overwrites it with its own result.
            msgResponse.setCode("");

            // Check the wearer employment
            wearerEmployment = getWearerEmployment(we, true);

            // Add Wearer Inventory
            WearerInventory wInventory;
            long wInventoryID;
            if (msgResponse.getCode().equals("")) {
                if (we.getWearerInventories() != null) {
                    Iterator it = we.getWearerInventories().iterator();
                    // Stops at the first inventory that sets an error code, and any IDs already
                    // collected are kept for the response even though the transaction is then
                    // rolled back.
                    while (msgResponse.getCode().equals("") && it.hasNext()) {
                        wInventory = (WearerInventory) it.next();

                        wInventoryID = addWearerInventory(wearerEmployment, wInventory, "New", true);
                        // Only positive IDs are collected, so items that were not created do not
                        // appear in the response.
                        if (wInventoryID > 0) wearerInventories.add(wInventoryID);
                    }
                }
            }
            if (msgResponse.getCode().equals("")) {
                if (we.getWorkOrderList() != null && we.getWorkOrderList().size() >= 1) {

                    long reasonCodeID = -1;

                    // Only the first work order in the request is used; any further entries are
                    // ignored.
                    WorkOrder wo = (WorkOrder) we.getWorkOrderList().get(0);

                    // Check ID of ReasonCode
                    try {
                        reasonCodeID = HelperService.getIDByCode("REASONCODE", "CODE", "REASONCODE_ID", wo.getReasonCode().getCode());
                    } catch (Exception e) {
                        if (levelLog != 2) ExceptionHandlerServer.handleWithLogOnly(e, "");
                        // A missing or unknown reason code leaves reasonCodeID at -1, so no work
                        // order is generated.
                        msgResponse.setCode("WRR017");
                    }
                    //check DeliverFrom
                    int deliverFrom = (int) wo.getDeliverFrom();
                    // Only deliverFrom values 0, 1 and 2 are accepted; a value such as 3 sets
                    // ABS005 and blocks generation.
                    boolean deliverFromCond = (deliverFrom >= 0 && deliverFrom <= 2);
                    if (!deliverFromCond) {
                        msgResponse.setCode("ABS005");
                    }

                    if (msgResponse.getCode().equals("") && reasonCodeID > 0) {
                        // generate work order
                        try {
                            WorkOrderGenerationResult workOrderGenerationResult = workOrderGenerator.generateWorkOrderFromWEBOnTrans(false,
                                    wearerEmployment.getID(),
                                    reasonCodeID, wo.getEntryDate(), wo.getReferenceNumber(), wo.getRemark(),
                                    calculatePhasedDelivery(we.getWearer(), wo) /*phasePartialDelivery*/, false /*printOrderDetailsOnLabel*/, webUser, false, false, 3,
                                    false/*onlyLTKButKeep*/, deliverFrom, -1L /*deliverTo*/, getDefaultOrderPriority().getID(), null, null);
                            List<WorkOrder> workOrderList = workOrderGenerationResult.getWorkOrderList();
                            if (workOrderList != null && !workOrderList.isEmpty()) {
                                workOrder = workOrderList.get(0);
                            }

                            // A non-positive ID together with the budget flag means the garment
                            // budget blocked creation, which is reported as WRR043 and makes the
                            // whole call roll back.
                            if (workOrder != null && workOrder.getID() <= 0 && workOrder.isNotCreatedBecauseOfGarmentBudget()) {
                                msgResponse.setCode("WRR043");
                            }

                        } catch (Exception e) {
                            // Errors from generation are handled here without setting a code, so
                            // the inventory changes are still committed.
                            ExceptionHandlerServer.handle(e);
                        }
                    }
                }
            }

            msgError = ErrorMessages.getInstance().getMessage(msgResponse.getCode());

            // Commit and rollback are explicit here; any non-empty code discards every inventory
            // added in this call.
            if (msgResponse.getCode().equals(""))
                Transaction.commit();
            else
                Transaction.rollback();


        } catch (Exception ex) {
            Transaction.rollback();
            returnCode = "ERROR";
            msgError = ex.getMessage();

            // Web-service exceptions are reported with the generic ABS008 text plus their
            // additional message; other exceptions keep their own message, which is truncated
            // below to 1000 characters.
            if (ex instanceof ABSWebServiceException) {
                msgResponse.setCode("ABS008");
                msgError = ErrorMessages.getInstance().getMessage(msgResponse.getCode());
                codeAdditional = ((ABSWebServiceException) ex).getAditionalErrorMessage();
            } else {
                if (levelLog != 2) ExceptionHandlerServer.handleWithLogOnly(ex, "Error add wearer inventory!");
            }
            msgResponse.setResponseCode(returnCode);
            msgError = ABSUtil.substr(msgError, 1000) + codeAdditional;
        } finally {
            // store WebServiceLog
            try {
                Wearer wearer = null;
                // Any error code turns the return code into ERROR, including codes set without an
                // exception being thrown.
                if (msgResponse.getCode() != null && !msgResponse.getCode().isEmpty()) {
                    returnCode = "ERROR";

                    if (wearerEmployment != null && wearerEmployment.getWorkOrderList() != null && wearerEmployment.getWorkOrderList().size() > 0) {
                        wearer = wearerEmployment.getWearer();
                    }
                }
                // The response XML is built from the collected inventory IDs and the first
                // generated work order, either of which may be empty or null.
                ArrayList responseArray = new ArrayList();
                responseArray.add(wearerInventories);
                responseArray.add(workOrder);
                try {
                    response = ProcessAddWearerInventory.convertAddWearerInventoryToXML(responseArray);
                } catch (IOException ioEx) {
                    ExceptionHandlerServer.handleWithLogOnly(ioEx, "Error when creating data field of WebserviceLog!");
                }
                msgResponse.setMessageID(messageID);
                msgResponse.setResponseCode(returnCode);
                msgResponse.setMessage(msgError);

                if (createWebServiceLog) {
                    // Replays are not logged again, so the existing log entry stays the one found
                    // on the next replay check.
                    if (returnCode.indexOf("OK - Record already processed") >= 0) {
                        msgResponse.setResponseCode("OK");
                        msgResponse.setMessage("Record already processed");
                        logger.debug("InterfaceBOSWebSrvWearer.addWearerInv " + messageID + "Record already processed");
                    } else {
                        isProcessedWebServiceLog(messageID, "New", function, application, customer, webUser, returnCode, msgResponse.getCode(), msgError, response, null /*wearer*/, null /*workorder*/);
                    }
                }
            } catch (Exception logEx) {
                if (levelLog != 2) ExceptionHandlerServer.handleWithLogOnly(logEx, "Error when store/create web service log record!");
            }

        }

        return response;
    }

    private WearerEmployment getWearerEmployment(WearerEmployment we) throws ServerArchipelException {
        return getWearerEmployment(we, false);
    }

    /**
     * Resolves customer, wearer and employment in that order, each step running only if the
     * previous ones left no error code; the result is null whenever a step fails, and the outcome
     * is reported through msgResponse's code.
     */
    private WearerEmployment getWearerEmployment(WearerEmployment we, boolean checkGarmentDays) throws ServerArchipelException {
        String codeError = "";
        WearerEmployment wearerEmployment = null;
        try {
            java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());
            // Get Customer
            long custID = 0;
            Customer cust = null;
            try {
                custID = HelperService.getIDByCode("CUSTOMER", "CUSTOMERNUMBER", "CUSTOMER_ID", Long.valueOf(we.getWearer().getCustomer().getNumber()));
                cust = pdCustomer.getCustomerInfoForActive(custID);
                // The customer must already be active and not yet inactive on today's date,
                // otherwise CUS002 is set.
                if (ABSUtil.compareSQLDates(cust.getDateActive(), currentDate) > 0 || ABSUtil.compareSQLDates(cust.getDateInactive(), currentDate) < 0) {
                    codeError = "CUS002";
                }
                // Checked after the activity test, so CUS041 replaces CUS002 when both apply.
                if (checkGarmentDays && !pdCustomer.isGarmentCust(custID)) {
                    codeError = "CUS041";
                }
            } catch (Exception ex) {
                codeError = "CUS001";
            }

            long wearerID = 0;
            Wearer wearer = null;
            // Get Wearer
            if (codeError.equals("")) {
                try {
                    wearerID = HelperService.getIDByCode("WEARER", "WEARER_ID", 2, new String[]{"CUSTOMER_ID", "WEARERNUMBER"}, new Object[]{Long.valueOf(custID), Long.valueOf(we.getWearer().getWearerNumber())});
                    wearer = new Wearer(wearerID);
                    pdWearer.loadAllWearerInfo(wearer);
                    wearer.setCustomer(cust);

                    if (ABSUtil.compareSQLDates(wearer.getDateInactive(), currentDate) < 0) {
                        codeError = "WRR019";
                    }

                } catch (Exception ex) {
                    codeError = "WRR018";
                }
            }

            long wearerEmploymentID = 0;
            // Get Wearer employ
            if (codeError.equals("") && (we.getSequenceNumber() > 5 || we.getSequenceNumber() < 1)) {
                codeError = "WRR024";
            }
            if (codeError.equals("")) {
                try {
                    wearerEmploymentID = HelperService.getIDByCode("WEAREREMPLOYMENT", "WEAREREMPLOYMENT_ID", 2, new String[]{"WEARER_ID", "SEQUENCENUMBER"}, new Object[]{Long.valueOf(wearerID), Long.valueOf(we.getSequenceNumber())});
                    wearerEmployment = new WearerEmployment(wearerEmploymentID);
                    pdWearerEmployment.loadJustInfo(wearerEmployment);
                    // Set info for wearer
                    wearerEmployment.setWearer(wearer);
                } catch (Exception sae) {
                    codeError = "WRR024";
                }
            }
            // Always written, so an empty string here clears any earlier code and marks success.
            msgResponse.setCode(codeError);
        } catch (Throwable e) {
            // Unexpected errors are ignored
        }
        return wearerEmployment;
    }

}
