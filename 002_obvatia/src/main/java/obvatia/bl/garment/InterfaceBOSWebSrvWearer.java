package obvatia.bl.garment;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.customer.CustomerLockerManagement;
import obvatia.bl.customer.WebServiceLog;
import obvatia.bl.session.AppServer;
import obvatia.bl.webservice.blweb.InterfaceBOSGenericWebSrv;
import obvatia.bl.webservice.errors.ErrorMessages;
import obvatia.bl.webservice.process.ProcessAddWearer;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.scan.IPDScan;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import javax.annotation.PostConstruct;
import javax.xml.bind.JAXBException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InterfaceBOSWebSrvWearer extends InterfaceBOSGenericWebSrv {


    protected boolean useWEARERGARMENTSBUDGET;
    ArrayList selections;
    private OrderPriority orderPriority;
    protected IPDScan pdScan;
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

    @PostConstruct
    private void initialize() {

        // If the module lookup fails, the error is only logged and the budget feature stays off.
        try {
            useWEARERGARMENTSBUDGET =
                 AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "WEARERGARMENTSBUDGET");
        } catch (Exception re) {
            ExceptionHandlerServer.handleWithLogOnly(re, "");
        }
    }

    /**
     * The default work order priority is loaded once and reused for the life of this
     * prototype-scoped bean.
     */
    protected OrderPriority getDefaultOrderPriority() throws ServerArchipelException {
        if (orderPriority == null) {
            orderPriority = pdOrderPriority.getDefaultPriority(OrderPriority.OrderType.WORKORDER, false);
        }
        return orderPriority;
    }

    /**
     * The customer's PhasedDeliveryWO setting decides phased delivery. With 0, an order that does
     * not set the flag gets false, and with 1 it gets true. With 2 it is always false. Any other
     * value, or an order that sets the flag, uses the order's own isAllowPhasedDelivery value.
     */
    private boolean calculatePhasedDelivery(Wearer wearer, WorkOrder wo) {
        if (wearer != null && wearer.getCustomer() != null) {
            switch (wearer.getCustomer().getPhasedDeliveryWO()) {
                case 0: {
                    if (!wo.isPhasedDeliveryNotNull()) {
                        return false;
                    }
                    break;
                }
                case 1: {
                    if (!wo.isPhasedDeliveryNotNull()) {
                        return true;
                    }
                    break;
                }
                case 2:
                    return false;
            }
        }
        return wo.isAllowPhasedDelivery();
    }

    @AbsTransactional(doCommit = true)
    public String addWearer(Wearer wearer, String messageID, String function, String application, String strCustomer, String webUser) throws JAXBException, ServerArchipelException {
        WorkOrderGenerator workOrderGenerator = Main.getBean(WorkOrderGenerator.class);
        Date curentDate = new Date(System.currentTimeMillis());
        String codeError = "";
        String response = "";
        String codeAdditional = "";
        String returnCode = "";
        boolean aGarmentDispenserLinkedToWearer = false;
        CustomerGarmentDispenser customerGarmentDispenser = null;
        String errorMsg = "";
        int crtWearerEmplSequence = 0;
        this.msgResponse.setCode("");
        boolean createWebServiceLog = true;
        boolean isGDUnimat = false;

        try {
            returnCode = "OK";
            initializeWebServiceForUsage(hasWS_WEARERS, "WS_WEARERS");
            //Check if the record was already processed
            WebServiceLog wsLog = pdWebServiceLog.getWebSrvLog(messageID, application);
            Date today = new Date(System.currentTimeMillis());
            // A repeat of the same messageID and application is answered from the stored log
            // instead of being processed again, but only when the earlier run succeeded, used the
            // same function (case-insensitive) and was logged at most one day ago. An older or
            // failed entry lets the request run again.
            if ((wsLog != null) && (wsLog.getReturnCode().equals("OK")) && wsLog.getFunction().equalsIgnoreCase(function) && (ABSUtil.getDaysBetween(today, new Date(wsLog.getRequestTimestamp().getTime())) <= 1)) {
                returnCode = "OK";
                this.msgResponse.setMessageID(messageID);
                // This marker string is matched by indexOf in the finally block, so changing its
                // text changes whether a duplicate gets logged again.
                returnCode = "OK - Record already processed";
                this.msgResponse.setResponseCode(returnCode);
                this.msgResponse.setCode(wsLog.getCode());

                this.msgResponse.setMessage("Record already processed" + " by " + wsLog.getFunction() + " request, at date: " + dateTimeFormat.format(wsLog.getRequestTimestamp()));
                response = wsLog.getData() != null ? wsLog.getData().toString() : "";

                return response;
            }

            try {
                long customerID = HelperService.getIDByCode("CUSTOMER", "CUSTOMERNUMBER", "CUSTOMER_ID", wearer.getCustomer().getNumber());
                wearer.getCustomer().setID(customerID);
                pdCustomer.loadInfo(wearer.getCustomer());
                if (wearer.getCustomer().isLockerManagement()) {
                    try {
                        CustomerLockerManagement clm = new CustomerLockerManagement(wearer.getCustomer().getID());
                        pdCustomerLockerManagement.loadInfo(clm, false);
                        wearer.getCustomer().setCustomerLockerManagement(clm);
                    } catch (NoDataFoundException e) {
                    }

                }
                if (!pdCustomer.isGarmentCust(customerID)) {
                    codeError = "CUS041";
                }
                customerGarmentDispenser = new CustomerGarmentDispenser(customerID);
                try {
                    pdCustomerGarmentDispenser.loadInfo(customerGarmentDispenser, false);
                    // Interface values 3 and 4 count as Unimat. If no dispenser record loads, the
                    // dispenser stays null and isGDUnimat stays false.
                    isGDUnimat = customerGarmentDispenser.getInterfaceI() == 3 || customerGarmentDispenser.getInterfaceI() == 4;
                } catch (Exception e) {
                    customerGarmentDispenser = null;
                }
                // The maximum ABS date marks a customer with no end date. Only a real inactive
                // date on or before today makes the customer inactive.
                if (ABSUtil.compareSQLDates(wearer.getCustomer().getDateInactive(), curentDate) <= 0 && ABSUtil.compareSQLDates(wearer.getCustomer().getDateInactive(), ABSUtil.getABSMaxDate()) != 0) {
                    //Customer inactive
                    codeError = "CUS002";
                }

            } catch (Exception ex) {
                // Log level 2 suppresses the logging of handled exceptions here and everywhere
                // else in this method.
                if (levelLog != 2) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "");
                }
                codeError = "CUS001";
            }
            long wearerID = 0;
            if (codeError.equals("")) {
                // A wearer number of 0 asks for a new number to be generated. A given number must
                // not already exist for the customer, or WRR001 is set. A lookup that throws is
                // treated as no existing wearer.
                if (wearer.getWearerNumber() == 0) {
                    //if no wearernumber is provided generate one
                    wearer.setWearerNumber(garmentService.getDefaultNewWearerNumber(wearer.getCustomer().getID()));
                } else {

                    try {
                        wearerID = HelperService.getIDByCode("WEARER", "WEARER_ID", 2, new String[]
                                {
                                    "CUSTOMER_ID", "WEARERNUMBER"
                        }, new Object[]
                                {
                                    wearer.getCustomer().getID(), wearer.getWearerNumber()
                        });
                    } catch (Exception e) {
                    }
                    if (wearerID > 0) {
                        //Wearer number already existing
                        codeError = "WRR001";
                    }
                }
            }
            // This is the only validation that throws instead of setting a code. The catch block
            // below turns it into ABS008 with the detailed and additional messages.
            if (codeError.equals("")&&wearer.getCustomerEmployeeNumber()==null&&isGDUnimat&&wearer.getCustomer().isUsesGarmentDispenser()) {
                codeError = "WRR049";
                throw new ABSWebServiceException(codeError, "Wearer administration number must be provided.", 
                        "The wearer administration number is mandatory when the customer is setup for using a garment dispenser and the garment dispenser has a \u2018Unimat\u2019 interface."); 
            }
            if (codeError.equals("")) {
                // The wearer cannot start before the customer does, so an earlier start date is
                // moved up to the customer's active date. A missing end date becomes the maximum
                // ABS date.
                if (ABSUtil.compareSQLDates(wearer.getDateActive(), wearer.getCustomer().getDateActive()) < 0) {
                    wearer.setDateActive(wearer.getCustomer().getDateActive());
                }
                if (wearer.getDateInactive() == null) {
                    wearer.setDateInactive(ABSUtil.getABSMaxDate());
                } else if (ABSUtil.compareSQLDates(wearer.getDateActive(), wearer.getDateInactive()) > 0 || ABSUtil.compareSQLDates(curentDate, wearer.getDateInactive()) > 0) {
                    //Switched dates !
                    codeError = "WRR002";
                }

            }
            // This runs even when an earlier check has failed. The budget change date follows the
            // active date only when the plant has the WEARERGARMENTSBUDGET module.
            if (useWEARERGARMENTSBUDGET) {
                wearer.setGarmentsBudgetChangeDate(wearer.getDateActive());
            } else {
                wearer.setGarmentsBudgetChangeDate(null);
            }

            if (codeError.equals("") && wearer.getWearerEmployments() != null && wearer.getWearerEmployments().size() > 5) {
                // Maxim 5 WearerEmployments
                codeError = "WRR021";
            }

            if (codeError.equals("") && wearer.getWearerEmployments() != null) {
                Iterator it = wearer.getWearerEmployments().iterator();

                // Employment sequence numbers must be 0 or follow on from the previous one. With 0
                // the next number is generated, so the inputs 0, 0, 3 become 1, 2 and 3. Repeating
                // the current number gives WRR022 and skipping one, such as 1 then 3, gives
                // WRR023. Setting codeError ends the loop on its next check.
                while (codeError.equals("") && it.hasNext()) {
                    WearerEmployment wEmpl = (WearerEmployment) it.next();
                    wEmpl.setWearer(wearer);
                    //Validate the WearerEmployment sequence
                    if (wEmpl.getSequenceNumber() == 0) {
                        //If no wearer employment sequence number is provided it will be generated
                        crtWearerEmplSequence++;
                    } else if (wEmpl.getSequenceNumber() == crtWearerEmplSequence) {
                        codeError = "WRR022";
                        continue;
                    } else if (wEmpl.getSequenceNumber() - crtWearerEmplSequence != 1) {
                        codeError = "WRR023";
                        continue;
                    } else {
                        crtWearerEmplSequence = wEmpl.getSequenceNumber();
                    }
                    wEmpl.setSequenceNumber((short) crtWearerEmplSequence);
                    // aGarmentDispenserLinkedToWearer only turns true after an earlier employment
                    // links a dispenser, so each call sees whether a previous employment already
                    // has one.
                    codeError = fillWearerEmployment(wEmpl, wearer, aGarmentDispenserLinkedToWearer, customerGarmentDispenser, true);

                    if (codeError.equals("")) {
                        if (wEmpl.getDeliveryPoint() == null && wEmpl.getLocker() == null && wEmpl.getGarmentDispenser() == null) {
                            //DeliveryPoint or LockerNumber or GD is required
                            codeError = "WRR004";
                        }
                    }
                    if (codeError.equals("") && wEmpl.getGarmentDispenser() != null) {
                        aGarmentDispenserLinkedToWearer = true;
                    }
                    // Inventories are rebuilt through addWearerInventory only when the employment
                    // carries work orders or has no inventories. Supplying inventories without any
                    // work order is rejected with WRR047.
                    if (wEmpl.getWorkOrderList() != null && wEmpl.getWorkOrderList().size() > 0
                            || wEmpl.getWearerInventories() == null || wEmpl.getWearerInventories().size() < 1) {
                        ArrayList wearerInventories = new ArrayList();
                        if (wEmpl.getWearerInventories() != null) {
                            wearerInventories.addAll(wEmpl.getWearerInventories());
                        }
                        wEmpl.setWearerInventories(new ArrayList());
                        Iterator itWI = wearerInventories.iterator();
                        while (codeError.equals("") && itWI.hasNext()) {
                            WearerInventory wi = (WearerInventory) itWI.next();
                            wi.setWearerEmployment(wEmpl);
                            addWearerInventory(wEmpl, wi, "New", false);
                            // addWearerInventory reports a failure through msgResponse, so its
                            // code is read back here. The code was reset to "" at the start of
                            // addWearer, so an earlier value does not leak into this check.
                            codeError = msgResponse.getCode();
                        }
                    } else {
                        codeError = "WRR047";
                    }
                }
            }

            if (codeError.equals("")) {
                // Save wearer into database
                pdWearer.create(wearer);
                ArrayList createdWEmpls = wearer.getWearerEmployments();
                Iterator itCreateWE = createdWEmpls.iterator();
                while (codeError.equals("") && itCreateWE.hasNext()) {
                    WearerEmployment wEmpl = (WearerEmployment) itCreateWE.next();

                    // Only the first work order of each employment is used to generate the real
                    // order. The list is then replaced by the generated order alone, or left empty
                    // when none is returned.
                    if (codeError.equals("") && wEmpl.getWorkOrderList() != null && wEmpl.getWorkOrderList().size() >= 1) {
                        long reasonCodeID = -1;

                        WorkOrder wo = (WorkOrder) wEmpl.getWorkOrderList().get(0);
                        try {
                            reasonCodeID = HelperService.getIDByCode("REASONCODE", "CODE", "REASONCODE_ID", wo.getReasonCode().getCode());
                        } catch (Exception e) {
                            if (levelLog != 2) {
                                ExceptionHandlerServer.handleWithLogOnly(e, "");
                            }
                            codeError = "WRR017";
                        }

                        int deliverFrom = (int) wo.getDeliverFrom();
                        // deliverFrom is accepted only in the range 0 to 2. Any other value fails
                        // the request with ABS005.
                        boolean deliverFromCond = deliverFrom >= 0 && deliverFrom <= 2;
                        if (!deliverFromCond) {
                            //Is not supported.
                            codeError = "ABS005";
                        }

                        // A reason code lookup that fails sets WRR017, so reasonCodeID stays at -1
                        // and no order is generated.
                        if (codeError.equals("") && reasonCodeID > 0) {
                            wo = workOrderGenerator.generateWorkOrderFromWEBService(wEmpl.getID(), reasonCodeID, wo.getEntryDate(),
                                    wo.getReferenceNumber(), wo.getRemark(), calculatePhasedDelivery(wearer, wo), false,
                                    webUser, false, deliverFrom, getDefaultOrderPriority().getID());
                            //test if budget is raised 
                            if (wo != null && wo.getID() <= 0 && wo.isNotCreatedBecauseOfGarmentBudget()) {
                                //Works orders cannot be generated because the garment budget is exceeded
                                codeError = "WRR043";

                                continue;
                            }

                            wEmpl.setWorkOrderList(new ArrayList());
                            if (wo != null) {
                                wEmpl.getWorkOrderList().add(wo);
                            }
                        }
                    }
                }
            }//if(codeError.equals(""))

            errorMsg = ErrorMessages.getInstance().getMessage(codeError);

            if (!codeError.equals("")) {
                returnCode = "ERROR";
            }
            // Commit or rollback depends only on codeError, so the wearer created above is
            // discarded whenever any later step leaves an error code.
            if (codeError.equals("")) {
                Transaction.commit();
            } else {
                Transaction.rollback();
            }
        } catch (ServerArchipelException | ABSWebServiceException ex) {
            Transaction.rollback();
            errorMsg = ABSUtil.substr(ex.getMessage(), 1000);
            if (ex instanceof ABSWebServiceException) {
                codeError = "ABS008";
                errorMsg = ((ABSWebServiceException) ex).getDetailedErrorMessage() + ((ABSWebServiceException) ex).getAditionalErrorMessage();
            }
            returnCode = "ERROR";
            if (levelLog != 2) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "Error importing wearer!");
            }
        } finally {
            try {
                // The response XML is built from the wearer as it stands after processing,
                // including generated numbers and orders, and it is built on error paths too. It
                // is also the data stored in the web service log.
                response = ProcessAddWearer.convertWearerToXML(wearer);

            } catch (IOException ex1) {
                if (levelLog != 2) {
                    ExceptionHandlerServer.handleWithLogOnly(ex1, "Error when creating data field !");
                }
            }

            this.msgResponse.setMessageID(messageID);
            this.msgResponse.setResponseCode(returnCode);
            this.msgResponse.setCode(codeError);
            this.msgResponse.setMessage(errorMsg);

            if (createWebServiceLog) {
                try {
                    // The duplicate path returns from inside the try, so this finally block still
                    // runs. The marker text set in returnCode is what tells it not to write a
                    // second log record and to reset the response to a plain "OK".
                    if (returnCode.indexOf("OK - Record already processed") >= 0) {
                        this.msgResponse.setResponseCode("OK");
                        this.msgResponse.setMessage("Record already processed");
                        logger.debug("InterfaceBOSWebSrvWearer.addWearer " + messageID + this.msgResponse.getResponseCode());
                    } else {
                        isProcessedWebServiceLog(messageID, "New", function, application, strCustomer, webUser, returnCode, codeError, errorMsg, response, null, codeAdditional);
                    }
                } catch (Exception ex1) {
                    if (levelLog != 2) {
                        ExceptionHandlerServer.handleWithLogOnly(ex1, "Error when store/create web service log record!");
                    }
                }
            }
        }
        return response;
    }//addWearer

    protected String fillWearerEmployment(WearerEmployment wEmpl, Wearer wearer, boolean aGarmentDispenserLinkedToWearer, CustomerGarmentDispenser customerGarmentDispenser, boolean handleBudget) throws ServerArchipelException {
        return fillWearerEmployment(wEmpl, null, wearer, aGarmentDispenserLinkedToWearer, customerGarmentDispenser, handleBudget);
    }

}//InterfaceBOSWebSrvWearer
