/*
 * Handles web service requests for wearers, their employments and inventories, product size
 * changes and lockers. Each public entry point first checks that its service is enabled. It then
 * answers a messageID that was logged as OK by the same function within a day from that log row.
 * Otherwise it resolves the incoming codes to IDs with HelperService and keeps the first error
 * code in a string; most then commit or roll back on that code. In finally, most build an XML
 * response, fill the shared msgResponse and write a web service log record. Private helpers report
 * errors through msgResponse's code, which callers test in their loop conditions.
 */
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
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.webservice.process.ProcessModifyWearer;
import obvatia.bl.webservice.process.ProcessQuitWearer;
import obvatia.bl.customer.Customer;
import obvatia.bl.webservice.process.ProcessAddWearerInventory;
import java.util.List;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.Season;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.webservice.process.ProcessDecreaseWearerInventory;
import obvatia.bl.webservice.process.ProcessIncreaseWearerInventory;
import obvatia.bl.webservice.process.ProcessProducSizeChange;
import obvatia.dal.garment.ReplacementRenewalProcedure;
import obvatia.bl.webservice.process.ProcessAddLocker;
import obvatia.bl.webservice.process.ProcessInactivateLocker;

/**
 * Declared as a prototype-scoped Spring service, so each bean lookup yields a new instance.
 * Per-request state kept in fields, such as selections, the cached orderPriority and the inherited
 * msgResponse, is shared by every call made on the same instance.
 */
@Service
@Scope("prototype")
public class InterfaceBOSWebSrvWearer extends InterfaceBOSGenericWebSrv {


    /**
     * Set once by initialize from the plant's WEARERGARMENTSBUDGET module. When true, addWearer
     * and fillWearerEmployment copy the wearer's active date into the garments budget change date;
     * otherwise they clear it to null.
     */
    protected boolean useWEARERGARMENTSBUDGET;
    /**
     * Raw list of ReplacementRenewal entries. processProductSizeChange resets it,
     * productSizeChange appends one entry per accepted inventory line, and the whole list is
     * handed to replaceSelectionsOnTrans.
     */
    ArrayList selections;
    /**
     * Cached default work-order priority, filled on first use by getDefaultOrderPriority and
     * reused for every later work order this instance generates.
     */
    private OrderPriority orderPriority;
    /**
     * Scan data access used by decreaseWearerInventory to count an inventory's unique items before
     * deciding how many garments must be returned.
     */
    protected IPDScan pdScan;
    /**
     * Formats the request timestamp of an earlier logged message in the "Record already processed"
     * text, as day-month-year and a 24-hour time with seconds.
     */
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

    @PostConstruct
    private void initialize() {

        try {
            // The module is checked for the plant of the session's current business unit, so the
            // flag reflects that plant at bean creation, not at request time.
            useWEARERGARMENTSBUDGET =
                 AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "WEARERGARMENTSBUDGET");
        } catch (Exception re) {
            ExceptionHandlerServer.handleWithLogOnly(re, "");
        }
    }

    /**
     * Loads the default WORKORDER priority once per instance and returns the cached object
     * afterwards; if the lookup returns null, the next call queries again because the null check
     * repeats.
     */
    protected OrderPriority getDefaultOrderPriority() throws ServerArchipelException {
        if (orderPriority == null) {
            orderPriority = pdOrderPriority.getDefaultPriority(OrderPriority.OrderType.WORKORDER, false);
        }
        return orderPriority;
    }

    /**
     * Decides the phased-delivery flag passed to work order generation. The customer's
     * PhasedDeliveryWO setting can override the work order. With setting 0 and no phased value on
     * the work order the result is false. With setting 1 and no value it is true. With setting 2
     * it is false whatever the work order says. Every other case falls through to the work order's
     * isAllowPhasedDelivery: no wearer or customer, a setting outside 0 to 2, or a work order
     * carrying its own value.
     */
    private boolean calculatePhasedDelivery(Wearer wearer, WorkOrder wo) {
        if (wearer != null && wearer.getCustomer() != null) {
            switch (wearer.getCustomer().getPhasedDeliveryWO()) {
                case 0: {
                    if (!wo.isPhasedDeliveryNotNull()) {
                        return false;
                    }
                    // Breaking out instead of returning lets a work order that carries its own
                    // phased value fall through to isAllowPhasedDelivery at the end.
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
        // Example: setting 1 with a work order whose phased value is present returns whatever
        // isAllowPhasedDelivery gives, for instance false.
        return wo.isAllowPhasedDelivery();
    }

    /**
     * Creates a wearer with its employments, inventories and an optional first work order per
     * employment. After the replay check it validates the customer, assigns or checks the wearer
     * number and checks dates. Each employment is validated before anything about the wearer is
     * written: sequence, locker, dispenser and inventories. Only with no error code does it create
     * the wearer, generate work orders and commit; otherwise it rolls back. The response is the
     * request wearer converted to XML in finally, so it shows generated numbers and work orders.
     */
    @AbsTransactional(doCommit = true)
    public String addWearer(Wearer wearer, String messageID, String function, String application, String strCustomer, String webUser) throws JAXBException, ServerArchipelException {
        // The generator is fetched from the container on each call instead of being injected.
        WorkOrderGenerator workOrderGenerator = Main.getBean(WorkOrderGenerator.class);
        // curentDate is the reference "today" for the customer and wearer date checks below.
        Date curentDate = new Date(System.currentTimeMillis());
        String codeError = "";
        String response = "";
        String codeAdditional = "";
        String returnCode = "";
        boolean aGarmentDispenserLinkedToWearer = false;
        CustomerGarmentDispenser customerGarmentDispenser = null;
        String errorMsg = "";
        // Last employment sequence handed out in this request. Employments without a sequence take
        // the next value, and explicit ones must continue the run.
        int crtWearerEmplSequence = 0;
        // Clearing the code matters because addWearerInventory only writes its error into
        // msgResponse when the code is still empty, and the inventory loop reads the code back
        // from there.
        this.msgResponse.setCode("");
        // Stays true on every path in this method, so the finally block always tries to write the
        // log record.
        boolean createWebServiceLog = true;
        // Set when the customer's dispenser interface value is 3 or 4; it makes the employee
        // number mandatory further down.
        boolean isGDUnimat = false;

        try {
            returnCode = "OK";
            // Runs before the replay check and all validations; anything it throws of the caught
            // types ends in the catch block below with returnCode ERROR.
            initializeWebServiceForUsage(hasWS_WEARERS, "WS_WEARERS");
            //Check if the record was already processed
            WebServiceLog wsLog = pdWebServiceLog.getWebSrvLog(messageID, application);
            Date today = new Date(System.currentTimeMillis());
            // Replay rule: a log row exists for this messageID and application, its return code is
            // OK, its function equals this function ignoring case, and getDaysBetween(today,
            // request time) is at most 1. The stored data is then returned. The return still runs
            // finally, which rebuilds XML into the local response without changing the value
            // already returned. It skips writing a new log because returnCode holds the replay
            // marker.
            if ((wsLog != null) && (wsLog.getReturnCode().equals("OK")) && wsLog.getFunction().equalsIgnoreCase(function) && (ABSUtil.getDaysBetween(today, new Date(wsLog.getRequestTimestamp().getTime())) <= 1)) {
                returnCode = "OK";
                this.msgResponse.setMessageID(messageID);
                // This marker text is what the finally block searches for to recognise a replay;
                // the two strings must stay in step.
                returnCode = "OK - Record already processed";
                this.msgResponse.setResponseCode(returnCode);
                this.msgResponse.setCode(wsLog.getCode());

                // The message reads "Record already processed by <function> request, at date: "
                // followed by the logged timestamp in dd-MM-yyyy HH:mm:ss.
                this.msgResponse.setMessage("Record already processed" + " by " + wsLog.getFunction() + " request, at date: " + dateTimeFormat.format(wsLog.getRequestTimestamp()));
                response = wsLog.getData() != null ? wsLog.getData().toString() : "";

                return response;
            }

            try {
                // Resolves the customer ID from its number. A failure anywhere in this block,
                // including the later loadInfo, replaces whatever code was set with CUS001.
                long customerID = HelperService.getIDByCode("CUSTOMER", "CUSTOMERNUMBER", "CUSTOMER_ID", wearer.getCustomer().getNumber());
                wearer.getCustomer().setID(customerID);
                // loadInfo fills the customer's flags and dates, which the locker, dispenser and
                // inactivity checks below and fillWearerEmployment rely on.
                pdCustomer.loadInfo(wearer.getCustomer());
                // Locker management settings are only loaded for customers flagged for it. A
                // missing settings row is ignored, which leaves no settings object and so disables
                // the WRR008 "locker obligated" check.
                if (wearer.getCustomer().isLockerManagement()) {
                    try {
                        CustomerLockerManagement clm = new CustomerLockerManagement(wearer.getCustomer().getID());
                        pdCustomerLockerManagement.loadInfo(clm, false);
                        wearer.getCustomer().setCustomerLockerManagement(clm);
                    } catch (NoDataFoundException e) {
                    }

                }
                // CUS041 is kept only if no later check in this block matches; the inactivity test
                // below overwrites it with CUS002, and an exception overwrites both with CUS001.
                if (!pdCustomer.isGarmentCust(customerID)) {
                    codeError = "CUS041";
                }
                // When the dispenser settings fail to load for any reason,
                // customerGarmentDispenser ends as null. fillWearerEmployment then skips the
                // WRR045 "dispenser obligated" rule, and isGDUnimat stays false.
                customerGarmentDispenser = new CustomerGarmentDispenser(customerID);
                try {
                    pdCustomerGarmentDispenser.loadInfo(customerGarmentDispenser, false);
                    isGDUnimat = customerGarmentDispenser.getInterfaceI() == 3 || customerGarmentDispenser.getInterfaceI() == 4;
                } catch (Exception e) {
                    customerGarmentDispenser = null;
                }
                // Inactive means the inactive date is today or earlier and is not the system
                // maximum date used for "no end". Example: an inactive date of yesterday gives
                // CUS002; an inactive date equal to getABSMaxDate never does.
                if (ABSUtil.compareSQLDates(wearer.getCustomer().getDateInactive(), curentDate) <= 0 && ABSUtil.compareSQLDates(wearer.getCustomer().getDateInactive(), ABSUtil.getABSMaxDate()) != 0) {
                    //Customer inactive
                    codeError = "CUS002";
                }

            } catch (Exception ex) {
                // Logging is suppressed when levelLog is 2; the error code is set either way.
                if (levelLog != 2) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "");
                }
                codeError = "CUS001";
            }
            // wearerID stays 0 unless the lookup below finds an existing wearer with this customer
            // and number.
            long wearerID = 0;
            if (codeError.equals("")) {
                // A wearer number of 0 in the request asks for a generated number, taken from
                // garmentService's default for the customer.
                if (wearer.getWearerNumber() == 0) {
                    //if no wearernumber is provided generate one
                    wearer.setWearerNumber(garmentService.getDefaultNewWearerNumber(wearer.getCustomer().getID()));
                } else {

                    try {
                        // Lookup failures are swallowed, so a number that does not exist yet
                        // leaves wearerID at 0 and the request continues; only a positive ID means
                        // the number is taken (WRR001).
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
            // The employee number is required when it is null, the customer's dispenser interface
            // value is 3 or 4 and the customer uses dispensers. The error is thrown rather than
            // stored, so the catch block reports it as ABS008 with the detailed and additional
            // messages.
            if (codeError.equals("")&&wearer.getCustomerEmployeeNumber()==null&&isGDUnimat&&wearer.getCustomer().isUsesGarmentDispenser()) {
                codeError = "WRR049";
                throw new ABSWebServiceException(codeError, "Wearer administration number must be provided.", 
                        "The wearer administration number is mandatory when the customer is setup for using a garment dispenser and the garment dispenser has a \u2018Unimat\u2019 interface."); 
            }
            if (codeError.equals("")) {
                // An active date before the customer's own active date is moved forward to it
                // instead of being rejected. Example: a customer active from the first of a month
                // and a wearer requested from an earlier day ends with the wearer active from that
                // first day.
                if (ABSUtil.compareSQLDates(wearer.getDateActive(), wearer.getCustomer().getDateActive()) < 0) {
                    wearer.setDateActive(wearer.getCustomer().getDateActive());
                }
                // A missing inactive date becomes the system maximum date. A given one must be no
                // earlier than the possibly adjusted active date and no earlier than today;
                // otherwise the code is WRR002.
                if (wearer.getDateInactive() == null) {
                    wearer.setDateInactive(ABSUtil.getABSMaxDate());
                } else if (ABSUtil.compareSQLDates(wearer.getDateActive(), wearer.getDateInactive()) > 0 || ABSUtil.compareSQLDates(curentDate, wearer.getDateInactive()) > 0) {
                    //Switched dates !
                    codeError = "WRR002";
                }

            }
            // Runs even when an error code is already set; the value only matters once the wearer
            // is created.
            if (useWEARERGARMENTSBUDGET) {
                wearer.setGarmentsBudgetChangeDate(wearer.getDateActive());
            } else {
                wearer.setGarmentsBudgetChangeDate(null);
            }

            // At most five employments per wearer; six or more give WRR021 before any employment
            // is examined.
            if (codeError.equals("") && wearer.getWearerEmployments() != null && wearer.getWearerEmployments().size() > 5) {
                // Maxim 5 WearerEmployments
                codeError = "WRR021";
            }

            if (codeError.equals("") && wearer.getWearerEmployments() != null) {
                // The loop stops at the first employment that produces an error code; the continue
                // statements below rely on this loop condition to end processing.
                Iterator it = wearer.getWearerEmployments().iterator();

                while (codeError.equals("") && it.hasNext()) {
                    WearerEmployment wEmpl = (WearerEmployment) it.next();
                    // Linking the employment to the request wearer lets fillWearerEmployment and
                    // addWearerInventory reach the customer and the wearer's dates.
                    wEmpl.setWearer(wearer);
                    //Validate the WearerEmployment sequence
                    if (wEmpl.getSequenceNumber() == 0) {
                        //If no wearer employment sequence number is provided it will be generated
                        crtWearerEmplSequence++;
                    } else if (wEmpl.getSequenceNumber() == crtWearerEmplSequence) {
                        // Sequence rule traced from counter 0. Requests 0, 2, 3 become 1, 2, 3.
                        // Requests 0, 1 fail at the second with WRR022 because 1 equals the
                        // counter. Requests 0, 3 fail with WRR023 because 3 minus 1 is not 1. An
                        // explicit sequence must therefore be exactly one more than the last one
                        // assigned.
                        codeError = "WRR022";
                        continue;
                    } else if (wEmpl.getSequenceNumber() - crtWearerEmplSequence != 1) {
                        codeError = "WRR023";
                        continue;
                    } else {
                        crtWearerEmplSequence = wEmpl.getSequenceNumber();
                    }
                    // The resolved sequence is written back even for generated ones, so the
                    // created employment and the XML response carry it.
                    wEmpl.setSequenceNumber((short) crtWearerEmplSequence);
                    // The running aGarmentDispenserLinkedToWearer flag lets fillWearerEmployment
                    // reject a second dispenser link for the same wearer (WRR011). The overload
                    // without an existing employment is used, so any locker that is not free fails
                    // with WRR007.
                    codeError = fillWearerEmployment(wEmpl, wearer, aGarmentDispenserLinkedToWearer, customerGarmentDispenser, true);

                    if (codeError.equals("")) {
                        // After filling, at least one of delivery point, locker or dispenser must
                        // remain. fillWearerEmployment clears the delivery point when a locker or
                        // dispenser is resolved, so this tests the final assignment.
                        if (wEmpl.getDeliveryPoint() == null && wEmpl.getLocker() == null && wEmpl.getGarmentDispenser() == null) {
                            //DeliveryPoint or LockerNumber or GD is required
                            codeError = "WRR004";
                        }
                    }
                    if (codeError.equals("") && wEmpl.getGarmentDispenser() != null) {
                        // Once one employment has a dispenser, a later employment of this request
                        // that names one gets WRR011.
                        aGarmentDispenserLinkedToWearer = true;
                    }
                    // Inventories are accepted only together with work orders. An employment with
                    // a work order list is processed, and one without inventories passes with
                    // nothing to do. One that has inventories but no work orders gets WRR047; this
                    // branch does not test codeError first, so WRR047 replaces an earlier code.
                    if (wEmpl.getWorkOrderList() != null && wEmpl.getWorkOrderList().size() > 0
                            || wEmpl.getWearerInventories() == null || wEmpl.getWearerInventories().size() < 1) {
                        // The request inventories are copied out and the employment's list
                        // replaced with an empty one, because addWearerInventory appends each
                        // inventory it builds to that list. Without the reset the list would hold
                        // both the raw request items and the built ones.
                        ArrayList wearerInventories = new ArrayList();
                        if (wEmpl.getWearerInventories() != null) {
                            wearerInventories.addAll(wEmpl.getWearerInventories());
                        }
                        wEmpl.setWearerInventories(new ArrayList());
                        Iterator itWI = wearerInventories.iterator();
                        while (codeError.equals("") && itWI.hasNext()) {
                            WearerInventory wi = (WearerInventory) itWI.next();
                            wi.setWearerEmployment(wEmpl);
                            // saveRecordToDB is false, so addWearerInventory does not create the
                            // record itself; the built inventories stay on the employment list
                            // that goes to pdWearer.create below.
                            addWearerInventory(wEmpl, wi, "New", false);
                            // addWearerInventory reports through msgResponse, which was cleared at
                            // the start of the method, so the first inventory error ends the loop.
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
                // Guards against a wearer sent without employments.
                Iterator itCreateWE = createdWEmpls != null ? createdWEmpls.iterator() : new ArrayList().iterator();
                while (codeError.equals("") && itCreateWE.hasNext()) {
                    WearerEmployment wEmpl = (WearerEmployment) itCreateWE.next();

                    // Only the first work order of each employment's list is used as the template
                    // for generation.
                    if (codeError.equals("") && wEmpl.getWorkOrderList() != null && wEmpl.getWorkOrderList().size() >= 1) {
                        long reasonCodeID = -1;

                        WorkOrder wo = wEmpl.getWorkOrderList().get(0);
                        try {
                            // An unknown reason code gives WRR017 and leaves reasonCodeID at -1,
                            // which also blocks generation below.
                            reasonCodeID = HelperService.getIDByCode("REASONCODE", "CODE", "REASONCODE_ID", wo.getReasonCode().getCode());
                        } catch (Exception e) {
                            if (levelLog != 2) {
                                ExceptionHandlerServer.handleWithLogOnly(e, "");
                            }
                            codeError = "WRR017";
                        }

                        int deliverFrom = (int) wo.getDeliverFrom();
                        // deliverFrom must lie in 0 to 2; for example 3 gives ABS005 and no work
                        // order.
                        boolean deliverFromCond = deliverFrom >= 0 && deliverFrom <= 2;
                        if (!deliverFromCond) {
                            //Is not supported.
                            codeError = "ABS005";
                        }

                        if (codeError.equals("") && reasonCodeID > 0) {
                            // Generation needs the employment ID, so it must follow
                            // pdWearer.create. The request work order supplies entry date,
                            // reference, remark and the phased-delivery input, and the default
                            // priority is looked up lazily.
                            wo = workOrderGenerator.generateWorkOrderFromWEBService(wEmpl.getID(), reasonCodeID, wo.getEntryDate(),
                                    wo.getReferenceNumber(), wo.getRemark(), calculatePhasedDelivery(wearer, wo), false,
                                    webUser, false, deliverFrom, getDefaultOrderPriority().getID());
                            //test if budget is raised 
                            if (wo != null && wo.getID() <= 0 && wo.isNotCreatedBecauseOfGarmentBudget()) {
                                //Works orders cannot be generated because the garment budget is exceeded
                                codeError = "WRR043";

                                // A work order returned without an ID and flagged as blocked by
                                // the garment budget yields WRR043. continue then ends the loop
                                // through its condition, and the transaction is rolled back below.
                                continue;
                            }

                            // The request work order is replaced by the generated one so the XML
                            // response returns the created work order; a null result leaves the
                            // list empty.
                            wEmpl.setWorkOrderList(new ArrayList());
                            if (wo != null) {
                                wEmpl.getWorkOrderList().add(wo);
                            }
                        }
                    }
                }
            }//if(codeError.equals(""))

            // The message text is taken from the error catalogue for the final code, also when the
            // code is empty.
            errorMsg = ErrorMessages.getInstance().getMessage(codeError);

            if (!codeError.equals("")) {
                returnCode = "ERROR";
            }
            // Commit or rollback is decided solely by codeError; exceptions take the catch path
            // instead.
            if (codeError.equals("")) {
                Transaction.commit();
            } else {
                Transaction.rollback();
            }
        } catch (ServerArchipelException | ABSWebServiceException ex) {
            // A ServerArchipelException keeps whatever codeError was reached, so the response may
            // carry an empty code with returnCode ERROR. The message is the exception text cut to
            // 1000 characters.
            Transaction.rollback();
            errorMsg = ABSUtil.substr(ex.getMessage(), 1000);
            if (ex instanceof ABSWebServiceException) {
                // A thrown ABSWebServiceException, such as WRR049 above, is reported as ABS008
                // with its detailed and additional messages joined.
                codeError = "ABS008";
                errorMsg = ((ABSWebServiceException) ex).getDetailedErrorMessage() + ((ABSWebServiceException) ex).getAditionalErrorMessage();
            }
            returnCode = "ERROR";
            if (levelLog != 2) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "Error importing wearer!");
            }
        } finally {
            try {
                // Runs on every path, including failures, so the response shows the request wearer
                // after processing, for example a generated wearer number or generated work
                // orders.
                response = ProcessAddWearer.convertWearerToXML(wearer);

            } catch (IOException ex1) {
                if (levelLog != 2) {
                    ExceptionHandlerServer.handleWithLogOnly(ex1, "Error when creating data field !");
                }
            }

            // The response fields are set from the final local values, replacing anything a helper
            // wrote into msgResponse.
            this.msgResponse.setMessageID(messageID);
            this.msgResponse.setResponseCode(returnCode);
            this.msgResponse.setCode(codeError);
            this.msgResponse.setMessage(errorMsg);

            if (createWebServiceLog) {
                try {
                    // On a replay the client gets plain OK and a short message, and no new log row
                    // is written. Otherwise the outcome, including the XML data, is logged as a
                    // "New" transaction.
                    if (returnCode.indexOf("OK - Record already processed") >= 0) {
                        this.msgResponse.setResponseCode("OK");
                        this.msgResponse.setMessage("Record already processed");
                        logger.debug("InterfaceBOSWebSrvWearer.addWearer " + messageID + this.msgResponse.getResponseCode());
                    } else {
                        isProcessedWebServiceLog(messageID, "New", function, application, strCustomer, webUser, returnCode, codeError, errorMsg, response, null, codeAdditional);
                    }
                } catch (Exception ex1) {
                    // A failure to write the log is only logged, so the caller still gets its
                    // response.
                    if (levelLog != 2) {
                        ExceptionHandlerServer.handleWithLogOnly(ex1, "Error when store/create web service log record!");
                    }
                }
            }
        }
        return response;
    }//addWearer

    /**
     * Convenience overload for new employments: it passes no existing employment, so a locker that
     * is not free always fails with WRR007.
     */
    protected String fillWearerEmployment(WearerEmployment wEmpl, Wearer wearer, boolean aGarmentDispenserLinkedToWearer, CustomerGarmentDispenser customerGarmentDispenser, boolean handleBudget) throws ServerArchipelException {
        return fillWearerEmployment(wEmpl, null, wearer, aGarmentDispenserLinkedToWearer, customerGarmentDispenser, handleBudget);
    }

    /**
     * Resolves the codes on one requested employment into IDs and applies the locker and dispenser
     * rules, returning the first error code or an empty string. Steps run in order: department,
     * distribution point, wearer function, delivery point, locker, dispenser, card number and
     * dispense credit. Each step is skipped once a code is set. Locker rows are created or stored
     * during the run, before later checks can still fail. wEmplToUpdate is the stored employment
     * being changed; it only serves to accept a locker already linked to it.
     */
    protected String fillWearerEmployment(WearerEmployment wEmpl, WearerEmployment wEmplToUpdate, Wearer wearer, boolean aGarmentDispenserLinkedToWearer, CustomerGarmentDispenser customerGarmentDispenser, boolean handleBudget) throws ServerArchipelException {
        String codeError = "";

        // Get the department id by the department number
        if (wEmpl.getDistributionPoint() != null && codeError.equals("")) {
            try {
                // Department numbers are unique per customer. Any failure, including a
                // distribution point without a department, gives CUS003.
                long deptID = HelperService.getIDByCode("DEPARTMENT",
                        "DEPARTMENT_ID",
                        2,
                        new String[]{"CUSTOMER_ID", "DEPARTMENTNUMBER"},
                        new Object[]{wearer.getCustomer().getID(),
                                wEmpl.getDistributionPoint().getDepartment().getNumber()});
                wEmpl.getDistributionPoint().getDepartment().setID(deptID);
            } catch (Exception ex) {
                if (levelLog != NEVER_LOG) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "");
                }
                codeError = "CUS003";
            }
        }
        // Get the distributionPoint id by the distributionPoint number
        if (wEmpl.getDistributionPoint() != null && codeError.equals("")) {
            try {
                // The distribution point number is resolved within the department just found, so
                // this step depends on the department ID written above.
                long distribPointID = HelperService.getIDByCode("DISTRIBUTIONPOINT",
                        "DISTRIBUTIONPOINT_ID",
                        2,
                        new String[]{"DEPARTMENT_ID", "DISTRIBUTIONPOINTNUMBER"},
                        new Object[]{wEmpl.getDistributionPoint().getDepartment().getID(),
                                wEmpl.getDistributionPoint().getDistributionPointNumber()});
                wEmpl.getDistributionPoint().setID(distribPointID);
            } catch (Exception e) {
                if (levelLog != NEVER_LOG) {
                    ExceptionHandlerServer.handleWithLogOnly(e, "");
                }
                codeError = "CUS004";
            }
        }
        // Get the wearer function id by code
        if (wEmpl.getWearerFunction() != null && wEmpl.getWearerFunction().getCode() != null
                && !wEmpl.getWearerFunction().getCode().trim().equals("") && codeError.equals("")) {
            // A blank or missing function code is simply skipped; only a given code that is not
            // found gives WRR003.
            try {
                long wearerFunctionID = HelperService.getIDByCode("WEARERFUNCTION",
                        "WEARERFUNCTION_ID",
                        2,
                        new String[]{"CUSTOMER_ID", "CODE"},
                        new Object[]{wearer.getCustomer().getID(),
                                wEmpl.getWearerFunction().getCode()});
                wEmpl.getWearerFunction().setID(wearerFunctionID);
            } catch (Exception ex) {
                if (levelLog != NEVER_LOG) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "");
                }
                codeError = "WRR003";
            }
        }

        // Get the delivery point id by code
        if (wEmpl.getDeliveryPoint() != null && wEmpl.getDeliveryPoint().getCode() != null
                && !wEmpl.getDeliveryPoint().getCode().trim().equals("") && codeError.equals("")) {
            try {
                // Delivery point codes are resolved per customer; the ID is needed for the locker
                // lookup that follows.
                long deliveryPointID = HelperService.getIDByCode("DELIVERYPOINT",
                        "DELIVERYPOINT_ID",
                        2,
                        new String[]{"CUSTOMER_ID", "CODE"},
                        new Object[]{wearer.getCustomer().getID(),
                                wEmpl.getDeliveryPoint().getCode()});
                wEmpl.getDeliveryPoint().setID(deliveryPointID);
            } catch (Exception e) {
                if (levelLog != NEVER_LOG) {
                    ExceptionHandlerServer.handleWithLogOnly(e, "");
                }
                codeError = "CUS005";
            }
        }

        // Cannot provide bank only; bank alone is invalid for a wearer
        if (codeError.equals("") && wEmpl.getLocker() != null &&
                (wEmpl.getLocker().getLocker() == null || wEmpl.getLocker().getLocker().equals("")) &&
                (wEmpl.getLocker().getBank() != null && !wEmpl.getLocker().getBank().equals("")))
            codeError = "WRR005";

        // Stays 0 when no locker number was sent; it becomes positive only after a successful
        // lookup or creation.
        long lockerID = 0;
        // Get the locker id by the bank and locker number
        if (codeError.equals("") && wEmpl.getLocker() != null && wEmpl.getLocker().getLocker() != null
                && !wEmpl.getLocker().getLocker().trim().equals("")) {
            try {
                // With a delivery point the locker is looked up by customer, bank, locker and
                // delivery point; without one, by customer, bank and locker. Example: bank "A" and
                // locker "12" sent with a delivery point only match a locker of that point.
                if (wEmpl.getDeliveryPoint() != null) {
                    lockerID = HelperService.getIDByCode("LOCKER",
                            "LOCKER_ID",
                            4,
                            new String[]{"CUSTOMER_ID", "BANK", "LOCKER", "DELIVERYPOINT_ID"},
                            new Object[]{wearer.getCustomer().getID(),
                                    wEmpl.getLocker().getBank(),
                                    wEmpl.getLocker().getLocker(),
                                    wEmpl.getDeliveryPoint().getID()});
                } else {
                    lockerID = HelperService.getIDByCode("LOCKER",
                            "LOCKER_ID",
                            3,
                            new String[]{"CUSTOMER_ID", "BANK", "LOCKER"},
                            new Object[]{wearer.getCustomer().getID(),
                                    wEmpl.getLocker().getBank(),
                                    wEmpl.getLocker().getLocker()});
                }

            } catch (Exception e) {
                if (levelLog != NEVER_LOG) {
                    ExceptionHandlerServer.handleWithLogOnly(e, "");
                }
                // A lookup that throws gives WRR006. The creation branch below is therefore
                // reached only when the lookup returns a non-positive ID without throwing.
                codeError = "WRR006";
            }
        }

        // Locker found: assign it, drop the delivery point and make sure it is free or already linked to this employment
        if (codeError.equals("") && lockerID > 0) {
            // The request locker is replaced with the stored one so its status and delivery point
            // are known. The employment's delivery point is cleared because the locker takes its
            // place.
            wEmpl.setLocker(new Locker(lockerID));
            pdLocker.loadInfo(wEmpl.getLocker());
            wEmpl.setDeliveryPoint(null);
            // A locker whose status is not 1 is accepted only when it is the locker already
            // connected to the employment being updated. A new employment (wEmplToUpdate null) or
            // a locker held by another employment gives WRR007.
            if (wEmpl.getLocker().getLockerStatus() != 1) {
                WearerEmployment connectedWE = pdLocker.getConnectedWearerEmp(lockerID);
                if (wEmplToUpdate == null || connectedWE == null || connectedWE.getID() != wEmplToUpdate.getID()) {
                    codeError = "WRR007";
                }
            }
        }

        // Locker obligated while no locker is specified
        if (codeError.equals("") && lockerID <= 0) {
            // When the customer manages lockers and its settings oblige one, an employment without
            // a resolved locker fails with WRR008.
            if (wearer.getCustomer().isLockerManagement()
                    && wearer.getCustomer().getCustomerLockerManagement() != null
                    && wearer.getCustomer().getCustomerLockerManagement().isUseLockerObligated()) {
                codeError = "WRR008";
                wEmpl.setLocker(null);
            }
        }

        // In case no locker was found and no locker management, create a new one
        if (codeError.equals("") && lockerID <= 0 && wEmpl.getLocker() != null && wEmpl.getLocker().getLocker() != null && !wEmpl.getLocker().getLocker().equals("")) {
            // Lockers of customers without locker management are created on the fly with status 2.
            // They are attached to the employment's delivery point or, without one, to the
            // delivery point the route planning query returns for the customer.
            if (!wearer.getCustomer().isLockerManagement()) {
                wEmpl.getLocker().setCustomer(wearer.getCustomer());
                wEmpl.getLocker().setLockerStatus((short) 2);
                if (wEmpl.getDeliveryPoint() != null) {
                    wEmpl.getLocker().setDeliveryPoint(wEmpl.getDeliveryPoint());
                } else {
                    DeliveryPoint delP = pdDeliveryPoint.getDeliveryPointForRoutePlanningInfoExport(wearer.getCustomer().getID());
                    wEmpl.getLocker().setDeliveryPoint(delP);
                }
                lockerID = pdLocker.createInfo(wEmpl.getLocker());
            }
        }

        // Store the assigned locker with status 2 in either case
        if (codeError.equals("") && wEmpl.getLocker() != null) {
            // The assigned locker is reloaded and stored with status 2, both for a found locker
            // and for one just created.
            pdLocker.loadInfo(wEmpl.getLocker());
            wEmpl.getLocker().setLockerStatus((short) 2);
            pdLocker.storeInfo(wEmpl.getLocker());
        }


        // Get the garment dispenser id by code
        if (codeError.equals("") && wEmpl.getGarmentDispenser() != null && wEmpl.getGarmentDispenser().getCode() != null
                && !wEmpl.getGarmentDispenser().getCode().equals("")) {
            // Naming a dispenser for a customer that does not use dispensers gives WRR010, and the
            // lookup is skipped.
            if (!wearer.getCustomer().isUsesGarmentDispenser()) {
                codeError = "WRR010";
            }
            if (codeError.equals("")) {
                try {
                    long garmentDispenserID = HelperService.getIDByCode("GARMENTDISPENSER",
                            "GARMENTDISPENSER_ID",
                            2,
                            new String[]{"CUSTOMER_ID", "CODE"},
                            new Object[]{wearer.getCustomer().getID(),
                                    wEmpl.getGarmentDispenser().getCode()});
                    wEmpl.getGarmentDispenser().setID(garmentDispenserID);
                    // A resolved dispenser replaces the delivery point, as a locker does.
                    wEmpl.setDeliveryPoint(null);
                } catch (Exception e) {
                    if (levelLog != NEVER_LOG) {
                        ExceptionHandlerServer.handleWithLogOnly(e, "");
                    }
                    codeError = "WRR009";
                }
            }
            // The caller passes true once an earlier employment of the same request holds a
            // dispenser.
            if (codeError.equals("") && aGarmentDispenserLinkedToWearer) {
                codeError = "WRR011";
            }
            // An employment may have a dispenser or a locker, not both (WRR012).
            if (codeError.equals("") && wEmpl.getGarmentDispenser() != null && wEmpl.getLocker() != null) {
                codeError = "WRR012";
            }
        }

        // Garment dispenser obligated while none is specified
        if (codeError.equals("")) {
            // When the customer's dispenser settings oblige a dispenser, an employment without a
            // dispenser code fails with WRR045; a customer without settings (null) is exempt.
            if ((wEmpl.getGarmentDispenser() == null || wEmpl.getGarmentDispenser().getCode() == null || wEmpl.getGarmentDispenser().getCode().equals(""))
                    && (customerGarmentDispenser != null && customerGarmentDispenser.isUseDispenserObligated())) {
                codeError = "WRR045";
            }
        }

        // A garment dispenser requires a card number
        if (codeError.equals("")) {
            // Card numbers are kept only with a dispenser. Without one, any sent card number is
            // dropped; with one, it must be present (WRR042).
            if (wEmpl.getGarmentDispenser() == null) {
                wEmpl.setCardNumber(null);
            } else {
                if (wEmpl.getCardNumber() == null || wEmpl.getCardNumber().equals("")) {
                    codeError = "WRR042";
                }
            }
        }

        // Default the dispense credit from the wearer function
        if (codeError.equals("")) {
            // Dispense credit is 0 without a dispenser. With a dispenser and no credit sent, it is
            // the wearer function's default, or 1 when the employment has no function. A non-zero
            // credit sent with a dispenser is kept.
            if (wEmpl.getGarmentDispenser() == null) {
                wEmpl.setDispenseCredit(0);
            } else if (wEmpl.getDispenseCredit() == 0) {
                if (wEmpl.getWearerFunction() != null) {
                    pdWearerFunction.loadInfo(wEmpl.getWearerFunction());
                    wEmpl.setDispenseCredit(wEmpl.getWearerFunction().getDefaultDispenseCredit());
                } else {
                    wEmpl.setDispenseCredit(1);
                }
            }
        }

        // Budget change date follows the wearer's active date
        if (useWEARERGARMENTSBUDGET) {
            // Runs even after an error. With the module on, the employment also gets the wearer's
            // active date and is marked to create a budget transaction after insert.
            wEmpl.setGarmentsBudgetChangeDate(wearer.getDateActive());
            wEmpl.setCreateBudgetTransAfterInsert(true);
        } else {
            wEmpl.setGarmentsBudgetChangeDate(null);
        }
        return codeError;
    }

    /**
     * Frees a locker when at most one employment is connected to it, that is only the employment
     * being changed: status 1 and no connected employment are stored. A locker shared with other
     * employments, or a null locker, is left alone.
     */
    private void disconnectLocker(Locker locker) throws Exception {
        // Free the locker when no other employment uses it
        if (locker != null && pdLocker.getNoOfConnectedEmployments(locker.getID()) <= 1) {
            pdLocker.load(locker);
            locker.setLockerStatus((short) 1);
            locker.setConnectedWearerEmp(null);
            pdLocker.store(locker);
        }
    }

    /**
     * Modify a wearer and its employments.
     * <p>
     * Record already processed: messageID already exists in the web service log
     * table with the same function, the status-code is OK and the request is at
     * most one day old. The stored data is returned in that case.
     * <p>
     * 1a. Retrieve internal ID of received Customer
     * 1b. invalid customer
     * 2a. retrieve the wearer
     * 2b. wearer does not exist
     * 3. update wearer
     * 4. add, update or delete the wearer employments
     */
	@AbsTransactional(doCommit = true)
	public String modifyWearer(Wearer wearer, String messageID, String function, String application,
			String strCustomer, String webUser, boolean doModifyWearer,
			Boolean changedDummyForPool) throws JAXBException,
			ServerArchipelException {
		// Set when the customer's dispenser interface value is 3 or 4; it makes the employee
		// number mandatory when wearer fields are modified.
		boolean isGDUnimat = false;
		// Holder for the stored wearer. It is filled by ID once the wearer is found, then patched
		// with the non-empty request fields before it is stored.
		Wearer wearerToUpdate = new Wearer();

		String response = "";

		Date curentDate = new Date(System.currentTimeMillis());
		String codeError = "";
		String returnCode = "";
		boolean aGarmentDispenserLinkedToWearer = false;
		CustomerGarmentDispenser customerGarmentDispenser = null;

		String errorMsg = "";
		int crtWearerEmplSequence = 0; // Contains the current employment sequence
		boolean createWebServiceLog = true; // Used to initialize the logging process
		String codeAdditional = "";

		try // outer try for logging
		{
			returnCode = CODE_OK;
			// Runs before the replay check, in the same order as in addWearer.
			initializeWebServiceForUsage(hasWS_WEARERS, "WS_WEARERS");

			WebServiceLog wsLog =
				pdWebServiceLog.getWebSrvLog(messageID, application);
			Date today = new Date(System.currentTimeMillis());

			// Same replay rule as addWearer: an OK log row for this messageID, application and
			// function (case ignored), requested at most one day ago by getDaysBetween.
			if (wsLog != null
				&& wsLog.getReturnCode().equals(CODE_OK)
				&& wsLog.getFunction().equalsIgnoreCase(function)
				&& ABSUtil.getDaysBetween(
					today,
					new Date(wsLog.getRequestTimestamp().getTime()))
					<= 1) {
				returnCode = CODE_OK;
				msgResponse.setMessageID(messageID);
				// The finally block recognises a replay by the substring "OK - Record already
				// processed", so this composed value must contain it for no new log row to be
				// written.
				returnCode = wsLog.getReturnCode() + " - " + MSG_RECORD_PROCESSED;
				msgResponse.setResponseCode(returnCode);
				msgResponse.setCode(wsLog.getCode());
				msgResponse.setMessage("Record already processed by " 
						+ wsLog.getFunction() + " request, at date: " + dateTimeFormat.format(wsLog.getRequestTimestamp()));
				response = (wsLog.getData() != null) ? wsLog.getData().toString() : "";
				// The returned value is the logged data; finally still runs, but reassigning
				// response there does not change what is returned.
				return response;
			}

			try {
				// The customer number is boxed as Long here. A failed lookup sets CUS001 and skips
				// loading the customer.
				long customerID =
					HelperService.getIDByCode(
						"CUSTOMER",
						"CUSTOMERNUMBER",
						"CUSTOMER_ID",
						Long.valueOf(wearer.getCustomer().getNumber()));
				wearer.getCustomer().setID(customerID);
			} catch (Exception e) {
				if (levelLog != NEVER_LOG)
					ExceptionHandlerServer.handleWithLogOnly(e, "");

				codeError = "CUS001";
			}

			if (codeError.equals("")) {
				// 1b. If the customer is inactive set codeError to CUS002
				pdCustomer.loadInfo(wearer.getCustomer());

				// Missing locker management settings are ignored, which leaves the WRR008 check in
				// fillWearerEmployment inactive.
				if (wearer.getCustomer().isLockerManagement()) {
					try {
						CustomerLockerManagement clm =
							new CustomerLockerManagement(wearer.getCustomer().getID());
						pdCustomerLockerManagement.loadInfo(clm, false);
						wearer.getCustomer().setCustomerLockerManagement(clm);
					} catch (NoDataFoundException e) {
					}
				}

				// Any failure to load dispenser settings means the customer is treated as having
				// none.
				customerGarmentDispenser =
					new CustomerGarmentDispenser(wearer.getCustomer().getID());
				try {
					pdCustomerGarmentDispenser.loadInfo(
						customerGarmentDispenser,
						false);
					// interfaces 3 and 4 are the Unimat ones
					isGDUnimat =
						customerGarmentDispenser.getInterfaceI()
							== 3
							|| customerGarmentDispenser.getInterfaceI()
								== 4;
				} catch (Exception e) {
					customerGarmentDispenser = null;
				}// customer does not have a dispenser

				// Same inactivity test as in addWearer: an inactive date on or before today that
				// is not the system maximum date gives CUS002.
				if ((ABSUtil.compareSQLDates(
					wearer.getCustomer().getDateInactive(),
					curentDate)
					<= 0)
					&& ABSUtil.compareSQLDates(
						wearer.getCustomer().getDateInactive(),
						ABSUtil.getABSMaxDate())
						!= 0)
					codeError = "CUS002";
			}

			// wearerID is reused as the key for every employment lookup below; it stays 0 when the
			// wearer is not found.
			long wearerID = 0;
			long saveCustomerID = 0;
			long saveWearerNumber = 0;

			if (codeError.equals("")) // no error time to try to get the wearer
			{
				try {
					wearerID =
						HelperService.getIDByCode(
							"WEARER",
							"WEARER_ID",
							2,
							new String[] { "CUSTOMER_ID", "WEARERNUMBER" },
							new Object[] {
								Long.valueOf(wearer.getCustomer().getID()),
								Long.valueOf(wearer.getWearerNumber())});

					// Customer ID and wearer number are saved before loadInfo and written back
					// before the store, so the stored row keeps the request's keys whatever
					// loadInfo set.
					saveCustomerID = wearer.getCustomer().getID();
					saveWearerNumber = wearer.getWearerNumber();
					wearerToUpdate.setID(wearerID);
					pdWearer.loadInfo(wearerToUpdate);
					wearerToUpdate.setCustomer(wearer.getCustomer()); // the Customer comes from the request
					
					// check valid active and inactive dates
					if (ABSUtil.compareSQLDates(curentDate, wearer.getDateInactive()) > 0)
						codeError = "WRR019";	

					// WRR020 is set when a sent active date lies before the customer's active
					// date; unlike addWearer, the date is not moved forward. When both apply,
					// WRR020 overwrites an earlier WRR019.
					if (wearer.getDateActive() != null &&
						ABSUtil.compareSQLDates(wearer.getCustomer().getDateActive(), wearer.getDateActive()) > 0)
						codeError = "WRR020";	
					
				} catch (Exception e) {
					if (levelLog != NEVER_LOG)
						ExceptionHandlerServer.handleWithLogOnly(e, "");
					// Any failure in the lookup, the load or the date comparison is reported as
					// WRR018.
					codeError = "WRR018";
				}//end try
			}//end if

			//Now update wearer table
			if (codeError.equals("") && doModifyWearer) {
				// Only non-empty request values replace stored ones, so an empty full name keeps
				// the stored name; empty strings cannot clear a field.
				if (wearer.getFullName() != null
					&& !wearer.getFullName().equals(""))
					wearerToUpdate.setFullName(wearer.getFullName());
				if (wearer.getSearchName() != null
					&& !wearer.getSearchName().equals(""))
					wearerToUpdate.setSearchName(wearer.getSearchName());
				if (wearer.getEmblemName() != null
					&& !wearer.getEmblemName().equals(""))
					wearerToUpdate.setEmblemName(wearer.getEmblemName());
				if (wearer.getFirstName() != null
					&& !wearer.getFirstName().equals(""))
					wearerToUpdate.setFirstName(wearer.getFirstName());
				if (wearer.getCustomerEmployeeNumber() != null
					&& !wearer.getCustomerEmployeeNumber().equals(""))
					wearerToUpdate.setCustomerEmployeeNumber(
						wearer.getCustomerEmployeeNumber());

				// Checked only when doModifyWearer is set; it is thrown so the outer catch reports
				// ABS008 with the full explanation.
				if (codeError.equals("")
					&& wearer.getCustomer().isUsesGarmentDispenser()
					&& isGDUnimat
					&& wearer.getCustomerEmployeeNumber() == null) {
					codeError = "WRR049";
					throw new ABSWebServiceException(
						"WRR049",
						"Wearer administration number must be provided.",
						"The wearer administration number is mandatory when the customer is setup for using a garment dispenser and the garment dispenser has a \u2018Unimat\u2019 interface.");
				}

				// A blank char means no sex was sent, and the stored value stays.
				if (wearer.getSex() != ' ')
					wearerToUpdate.setSex(wearer.getSex());

				// null keeps the stored pool flag; any Boolean value replaces it.
				if (changedDummyForPool != null)
					wearerToUpdate.setDummyForPool(changedDummyForPool);

				// A null active date keeps the stored one.
				if (wearer.getDateActive() != null)
					wearerToUpdate.setDateActive(wearer.getDateActive());

				if (wearer.getRemark() != null && !wearer.getRemark().equals(""))
					wearerToUpdate.setRemark(wearer.getRemark());

				// IDs are logged before and after restoring the saved keys, which shows in the log
				// whether loadInfo changed them.
				ExceptionHandlerServer.addToLogOnly(
					"WEARER ID: "
						+ wearerToUpdate.getID()
						+ " CID: "
						+ wearerToUpdate.getCustomer().getID()
						+ " WN: "
						+ wearerToUpdate.getWearerNumber());
				wearerToUpdate.getCustomer().setID(saveCustomerID);
				wearerToUpdate.setWearerNumber(saveWearerNumber);
				ExceptionHandlerServer.addToLogOnly(
					"WEARER ID: "
						+ wearerToUpdate.getID()
						+ " CID: "
						+ wearerToUpdate.getCustomer().getID()
						+ " WN: "
						+ wearerToUpdate.getWearerNumber());
				// Wearer fields are stored before employments are processed; an employment error
				// later still leads to the rollback below after this store.
				pdWearer.storeInfo(wearerToUpdate);
			}//end if
			//5. If codeError is empty consider each employment available in the list below
			if (wearer.getWearerEmployments() != null) {
				// Employments are processed even when doModifyWearer is false, and the loop stops
				// at the first error code. Each request employment is handled by its dbFlag: "I"
				// adds, "U" updates, and any other value deletes.
				for (Iterator it = wearer.getWearerEmployments().iterator();
					codeError.equals("") && it.hasNext();
					) { //check if the wearer has employments
					WearerEmployment wEmpl = (WearerEmployment) it.next();
					long wearerEmploymentID = -1;
					// Employments are linked to the stored wearer so fillWearerEmployment sees its
					// customer and dates.
					wEmpl.setWearer(wearerToUpdate);

					//5a. If the operation mode of the employment is set to 'Add' then execute the following:
					if (wEmpl.getDbFlag() == 'I') {

						//a1. If the value of the Sequenceno field is 0 then
						if (wEmpl.getSequenceNumber() == 0) {
							//use the first available sequence
							crtWearerEmplSequence =
									pdWearerEmployment.getFirstAvailableSequence(
										wearerToUpdate.getID());
						} else {
							//If it was provided AND the SEQUENCE_NUMBER is already used then set 
							//codeError to WRR022 and do not perform any processing for this employment
							if (wEmpl.getSequenceNumber()
								== crtWearerEmplSequence) {
								// crtWearerEmplSequence holds the sequence used by the previous
								// added employment of this request, so repeating it gives WRR022.
								codeError = "WRR022";
								continue;
							}

							//If the specified number is out of range (1 to 5) set codeError to WRR024 and
							//do not perform any processing for this employment
							if ((wEmpl.getSequenceNumber() > 5)
								|| (wEmpl.getSequenceNumber() < 1)) {
								codeError = "WRR024";
								continue;
							}

							//If the specified number does not match to next available sequence number 
							//then set codeError to WRR023 and do not perform any processing for this employment
							crtWearerEmplSequence = wEmpl.getSequenceNumber();
							// Example: if getFirstAvailableSequence returns 3, a requested
							// sequence 3 passes and 4 gives WRR023; a request with sequence 0
							// takes 3 directly.
							if (crtWearerEmplSequence
								!= pdWearerEmployment.getFirstAvailableSequence(
									wearerToUpdate.getID())) {
								codeError = "WRR023";
								continue;
							}
						}//end else

						// The chosen sequence is written back so the create call and the XML
						// response use it.
						wEmpl.setSequenceNumber((short) crtWearerEmplSequence);

						//Check if another employment with the same sequenceNumber exists
						try {
							// Second guard: an existing employment with this wearer and sequence
							// gives WRR022. A lookup that throws counts as none, and processing
							// continues.
							wearerEmploymentID =
								HelperService.getIDByCode(
									"WEAREREMPLOYMENT",
									"WEAREREMPLOYMENT_ID",
									2,
									new String[] {
										"WEARER_ID",
										"SEQUENCENUMBER" },
									new Object[] {
										Long.valueOf(wearerID),
										Long.valueOf(wEmpl.getSequenceNumber())});
							if (wearerEmploymentID > 0) {
								codeError = "WRR022";
								continue;
							}
						} catch (Exception e) {
							//Continue with creating the new wearer employment
						}

						// Uses the five-argument overload, so no existing employment is passed and
						// a locker that is not free gives WRR007.
						codeError =
							fillWearerEmployment(
								wEmpl,
								wearerToUpdate, //the wearer being updated
								aGarmentDispenserLinkedToWearer,
								customerGarmentDispenser,
								true);

						// WRR004: a delivery point, locker or garment dispenser must be specified
						if (codeError.equals(""))
							if (wEmpl.getDeliveryPoint() == null
								&& wEmpl.getLocker() == null
								&& wEmpl.getGarmentDispenser() == null)
								codeError = "WRR004";

						if (codeError.equals("")
							&& wEmpl.getGarmentDispenser() != null)
							aGarmentDispenserLinkedToWearer = true;

						// Inventories sent with an added employment are dropped; this path only
						// creates the employment.
						wEmpl.setWearerInventories(null);

							if (codeError.equals("")) {
								// The employment is created inside the loop, so it is written
								// before the next request employment is examined.
								pdWearerEmployment.create(wEmpl);
							}

					}
					//5b. If the operation mode of the employment is set to 'Update' then execute the following:
					else if (wEmpl.getDbFlag() == 'U') {
						WearerEmployment wearerEmploymentToUpdate = null;
						try {
							// Update locates the stored employment by wearer and sequence; not
							// found gives WRR024 and ends the loop.
							wearerEmploymentID =
								HelperService.getIDByCode(
									"WEAREREMPLOYMENT",
									"WEAREREMPLOYMENT_ID",
									2,
									new String[] {
										"WEARER_ID",
										"SEQUENCENUMBER" },
									new Object[] {
										Long.valueOf(wearerID),
										Long.valueOf(wEmpl.getSequenceNumber())});
							wearerEmploymentToUpdate =
								new WearerEmployment(wearerEmploymentID);
							pdWearerEmployment.load(wearerEmploymentToUpdate);
							wearerEmploymentToUpdate.setWearer(wearerToUpdate);
						} catch (Exception e) {
							if (levelLog != NEVER_LOG)
								ExceptionHandlerServer.handleWithLogOnly(e, "");

							//If wearer employment could not be found then set codeError to WRR024 and 
							//do not perform any processing for this employment
							codeError = "WRR024";
							continue;
						}

						// Keep the requested department when no distribution point ID was given
						Department saveDept = null;
						// A distribution point ID of -1 marks "not sent". The sent department
						// (non-zero number) is then kept so it can be paired with the stored
						// distribution point below.
						if (wEmpl.getDistributionPoint() != null && wEmpl.getDistributionPoint().getID() == -1 && 
							wEmpl.getDistributionPoint().getDepartment() != null && wEmpl.getDistributionPoint().getDepartment().getNumber() != 0)
							saveDept = wEmpl.getDistributionPoint().getDepartment();
						
						// If no distribution point is provided then the existing value of the employment is maintained.
						if (wEmpl.getDistributionPoint() == null ||
							wEmpl.getDistributionPoint().getID() == -1)
						{
							// The stored distribution point is reused so that fillWearerEmployment
							// resolves a valid distribution point and department.
							wEmpl.setDistributionPoint(wearerEmploymentToUpdate.getDistributionPoint());
							if (saveDept != null)
								wEmpl.getDistributionPoint().setDepartment(saveDept);
						}
						
						// Passing the stored employment lets fillWearerEmployment accept the
						// locker already connected to it.
						codeError =
							fillWearerEmployment(
								wEmpl,
								wearerEmploymentToUpdate,
								wearerToUpdate, //the wearer being updated
								aGarmentDispenserLinkedToWearer,
								customerGarmentDispenser,
								false);

						if (!codeError.equals("")) //check codeError after fillWearerEmployment method
							continue;

						//If DeliveryPointID is set to a value different than -1
						//then the respective update shall take place for that employment
						if (wEmpl.getDeliveryPoint() != null
							&& wEmpl.getDeliveryPoint().getID() != -1) {
							// A resolved delivery point replaces locker and dispenser: the old
							// locker is freed when no other employment uses it, then both links
							// are cleared.
							wearerEmploymentToUpdate.setDeliveryPoint(
								wEmpl.getDeliveryPoint());
							//if delivery point present then we must be sure that locker and machine are not used
							disconnectLocker(wearerEmploymentToUpdate.getLocker());
							wearerEmploymentToUpdate.setLocker(null);
							wearerEmploymentToUpdate.setGarmentDispenser(null);
						}//end if

						//If DispenseCredit is set to a value different than 0
						//the respective update shall take place for that employment
						if (wEmpl.getDispenseCredit() != 0) {
							// Only a non-zero credit replaces the stored one. fillWearerEmployment
							// has already set the credit to 0 when no dispenser was sent, and to a
							// default when a dispenser was sent without a credit.
							wearerEmploymentToUpdate.setDispenseCredit(
								wEmpl.getDispenseCredit());
						}//end if

						//If either the DispenseCredit is set to a value different than 0
						//or a department is given then the distribution point is updated
						if (wEmpl.getDispenseCredit() != 0
							|| (wEmpl.getDistributionPoint() != null
								&& wEmpl.getDistributionPoint().getDepartment()
									!= null)) {
							// The request's distribution point, or the stored one reused above, is
							// written when a credit or a department is present.
							wearerEmploymentToUpdate.setDistributionPoint(
								wEmpl.getDistributionPoint());
						}//end if

						/////// GARMENT DISPENSER & locker linkage ///////////////
						if (wEmpl.getLocker() != null) {
							// A sent locker is linked and replaces the delivery point.
							wearerEmploymentToUpdate.setLocker(
								wEmpl.getLocker());
							// if locker then no delivery point
							wearerEmploymentToUpdate.setDeliveryPoint(null);

						}
						if (wEmpl.getGarmentDispenser() != null) {
							// A dispenser also replaces the delivery point; a previously used
							// locker is freed and unlinked when the request sends no locker.
							wearerEmploymentToUpdate.setGarmentDispenser(
								wEmpl.getGarmentDispenser());
							// if machine dispenser then no delivery point
							wearerEmploymentToUpdate.setDeliveryPoint(null);
							if (wEmpl.getLocker() == null //no locker is used
								&& wearerEmploymentToUpdate.getLocker() != null) // locker was previously used
								{
								disconnectLocker(
									wearerEmploymentToUpdate.getLocker()); // release the currently used locker
								wearerEmploymentToUpdate.setLocker(null); //disconnect the used locker from the wearer employment
							}
						}
						if (wEmpl.getLocker() != null
							&& wEmpl.getGarmentDispenser() == null) {
							//if the locker is with no machine then delete machine location
							wearerEmploymentToUpdate.setGarmentDispenser(null);
						}

						//check if the request has cardnumber
						if (wEmpl.getCardNumber() != null)
							{
							// A null card number keeps the stored one; fillWearerEmployment nulls
							// it whenever no dispenser is sent.
							wearerEmploymentToUpdate.setCardNumber(
								wEmpl.getCardNumber());
						}

						if (wEmpl.getWearerFunction() != null) // wearer function is updated
						{
							wearerEmploymentToUpdate.setWearerFunction(
								wEmpl.getWearerFunction());
						}

						// The department ID resolved by fillWearerEmployment is copied onto the
						// distribution point that will be stored, which may be a different object
						// from the one that received the ID.
						if (wearerEmploymentToUpdate.getDistributionPoint()
							!= null
							&& wEmpl.getDistributionPoint() != null
							&& wEmpl.getDistributionPoint().getDepartment() != null)
							{
							// Department id set, it must be set again
							wearerEmploymentToUpdate
								.getDistributionPoint()
								.getDepartment()
								.setID(
								wEmpl.getDistributionPoint().getDepartment().getID());
						}

						//if the garment dispenser is not null then mark it as linked
						if (codeError.equals("")
							&& wearerEmploymentToUpdate.getGarmentDispenser()
								!= null) {
							// Marks the wearer as having a dispenser, so a later employment that
							// names one fails with WRR011.
							aGarmentDispenserLinkedToWearer = true;
						}

						if (codeError.equals("")) {
							pdWearerEmployment.store(wearerEmploymentToUpdate);
						}//end if
					}//end if - update wearer employment

					//5c. If the operation mode of the employment is set to 'Delete' then execute the following:
					else {
						// Any dbFlag other than "I" or "U" deletes the employment found by
						// sequence.
						WearerEmployment wearerEmploymentToDelete =
							new WearerEmployment();

						wearerEmploymentID = -1;

						try {
							wearerEmploymentID =
								HelperService.getIDByCode(
									"WEAREREMPLOYMENT",
									"WEAREREMPLOYMENT_ID",
									2,
									new String[] {
										"WEARER_ID",
										"SEQUENCENUMBER" },
									new Object[] {
										Long.valueOf(wearerID),
										Long.valueOf(wEmpl.getSequenceNumber())});
							wearerEmploymentToDelete =
								new WearerEmployment(wearerEmploymentID);
							pdWearerEmployment.load(wearerEmploymentToDelete);
							wearerEmploymentToDelete.setWearer(wearerToUpdate);
						} catch (Exception e) {
							if (levelLog != NEVER_LOG)
								ExceptionHandlerServer.handleWithLogOnly(e, "");
							//If wearer employment could not be found then set codeError to WRR024
							// and do not perform any processing for this employment
							codeError = "WRR024";
							continue;
						}//end catch

						//Check for outstanding work orders and/or inventory available
						ArrayList workOrders =
							pdWorkOrder.getOutstandingWOPerWearerEmployment(
								wearerEmploymentID);
						// Deletion is refused with WRR025 while the employment has outstanding
						// work orders or any inventory quantity.
						if (workOrders != null && workOrders.size() > 0) {
							codeError = "WRR025";
							continue;
						}

						long invQty =
							pdWearerInventory.getInventoryQtyPerWearerEmployment(
								wearerEmploymentID);
						if (invQty > 0) {
							codeError = "WRR025";
							continue;
						}

						//Otherwise delete wearer employment
						garmentService.deleteWearerEmployment(wearerEmploymentID);
					}// end if
					
					// The found ID is written back to the request employment so it appears in the
					// XML response.
					if (wearerEmploymentID > 0) {
						wEmpl.setID(wearerEmploymentID);
					}
				} //for every employment
			} //if employments are present

			errorMsg = ErrorMessages.getInstance().getMessage(codeError);

			if (!codeError.equals(""))
				returnCode = CODE_ERROR;

			if (codeError.equals("")) {
				Transaction.commit();
			} else
				Transaction.rollback();

			// After a successful commit, the employment names are refreshed for this customer and
			// wearer number and committed separately from the first commit.
			if (codeError.equals("") && wearerToUpdate.getCustomer() != null) {
				pdWearer.updateWearerEmploymentNames(wearerToUpdate.getCustomer().getID(), wearerToUpdate.getWearerNumber());
				Transaction.commit();
			}

		} catch (Exception ex) {
			// Catches every exception here, including runtime ones; the message is cut to 1000
			// characters.
			Transaction.rollback();

			errorMsg = ABSUtil.substr(ex.getMessage(),1000);
			returnCode = CODE_ERROR;

			if (ex instanceof ABSWebServiceException) {
				// An ABSWebServiceException becomes ABS008 and is not logged; other exceptions are
				// logged unless levelLog is NEVER_LOG.
				codeError = "ABS008";
				errorMsg =
					((ABSWebServiceException) ex).getDetailedErrorMessage()
						+ ((ABSWebServiceException) ex).getAditionalErrorMessage();
			} else if (levelLog != NEVER_LOG)
				ExceptionHandlerServer.handleWithLogOnly(
					ex,
					"Error importing wearer!");
		} finally {
			if (createWebServiceLog) {
				try {
					// The response is the request wearer as XML, with IDs written back into its
					// employments.
					response = ProcessModifyWearer.convertWearerToXML(wearer);
				} catch (IOException e) {
					ExceptionHandlerServer.handleWithLogOnly(
						e,
						"Error when creating data field for WebServiceLog!");
				}

				try {
					msgResponse.setMessageID(messageID);
					msgResponse.setResponseCode(returnCode);
					msgResponse.setCode(codeError);
					msgResponse.setMessage(errorMsg);

					// if record already processed, don't store log
					if (returnCode.indexOf("OK - Record already processed")
						>= 0) {
						// A replay answers with the plain processed message and writes no new log
						// row.
						msgResponse.setMessage(MSG_RECORD_PROCESSED);
						logger.debug(
						"InterfaceBOSWebSrvWearer.modifWearer "
								+ messageID
								+ msgResponse.getResponseCode());
					} else
						isProcessedWebServiceLog(
							messageID,
							"Update",
							function,
							application,
							strCustomer,
							webUser,
							returnCode,
							codeError,
							errorMsg,
							response,
							null,
							codeAdditional);
				} catch (Exception ex) {
					if (levelLog != NEVER_LOG)
						ExceptionHandlerServer.handleWithLogOnly(
							ex,
							"Error when store/create web service log record!");
				}
			}//end if
		}// end try
		return response;
	} //endfunction

  /**
   * Ends a wearer's activity. After the replay check it requires the customer and the loaded
   * wearer to be active today, applies a sent inactive date and fetches the deactivation auto flag
   * for the session plant. It can then move employments from lockers to delivery points. Finally
   * it sets the flag and its start date and hands the wearer to
   * garmentService.updateWearerAndLockerOnTrans, cancelling work orders when the request asks for
   * it. Commit or rollback follows the error code.
   */
  @AbsTransactional(doCommit = true)
  public String quitWearer(Wearer wearer, String messageID, String function, String application, String strCustomer, String webUser) throws JAXBException,
    ServerArchipelException {
    // Auto flag fetched further down; null there means WRR044.
    Flag flag = null;
    Wearer wearerToUpdate = new Wearer();
    String response = "";
    Date curentDate = new java.sql.Date(System.currentTimeMillis());
    String codeError = "", codeAdditional = "";
    String returnCode = "";
    String errorMsg = "";

    // Both switches come from the request: the previous pool flag asks for work order
    // cancellation, and the current pool flag asks for locker release.
    boolean doCancelWorkOrders = wearer.isPrevDummyForPool();
    boolean doReleaseLockers = wearer.isDummyForPool();
    ArrayList workOrdersCausingProblems = new ArrayList();
    ArrayList workOrdersNewOrWaitingForApprove = new ArrayList();
    boolean createWebServiceLog = true;

    try {

      returnCode = CODE_OK;

      initializeWebServiceForUsage(hasWS_WEARERS, "WS_WEARERS");

      // ako je idempotentan request za webServiceLog (poruka je prethodno
      // uspesno obradjena)
      // ispisati message poruku, ali uspesno izvrsavanje
      WebServiceLog wsLog = pdWebServiceLog.getWebSrvLog(messageID, application);
      Date today = new Date(System.currentTimeMillis());
      // Same replay rule as the other entry points.
      if (wsLog != null && wsLog.getReturnCode().equals(CODE_OK) && wsLog.getFunction().equalsIgnoreCase(function) && ABSUtil.getDaysBetween(today, new Date(wsLog.getRequestTimestamp().getTime())) <= 1) {
        returnCode = CODE_OK;
        msgResponse.setMessageID(messageID);
        returnCode = wsLog.getReturnCode() + " - " + MSG_RECORD_PROCESSED;
        msgResponse.setResponseCode(returnCode);
        msgResponse.setCode(wsLog.getCode());
        msgResponse.setMessage("Record already processed by " + wsLog.getFunction() + " request, at date: " + dateTimeFormat.format(wsLog.getRequestTimestamp()));
        
        response = wsLog.getData() != null ? wsLog.getData().toString() : "";
        
        return response;
      }

      // **** 1. provera customer-a ****
      try {
        // A lookup failure sets CUS001, but the activity check below still runs on the request's
        // customer object and may replace the code with CUS002.
        long customerID = HelperService.getIDByCode("CUSTOMER", "CUSTOMERNUMBER", "CUSTOMER_ID", Long.valueOf(wearer.getCustomer().getNumber()));
        wearer.getCustomer().setID(customerID);
      } catch (Exception ex) {
        if (levelLog != NEVER_LOG) {
          ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        codeError = "CUS001";
      }
      // customer mora biti aktivan na curentDate
      if (ABSUtil.compareSQLDates(wearer.getCustomer().getDateActive(), curentDate) > 0
          || ABSUtil.compareSQLDates(wearer.getCustomer().getDateInactive(), curentDate) <= 0) {
        // The customer must be active today: an active date after today, or an inactive date on or
        // before today, gives CUS002. Example: an inactive date equal to today already counts as
        // inactive.
        codeError = "CUS002";
      }

      long wearerID = 0;
      // **** 2. provera wearer-a ****
      if (codeError.equals("")) {
        try {
          // load (not loadInfo) is used, and the employments iterated for locker release come from
          // this loaded wearer.
          wearerID = HelperService.getIDByCode("WEARER"
            , "WEARER_ID"
            , 2
            , new String[] {"CUSTOMER_ID", "WEARERNUMBER"}
            , new Object[] {wearer.getCustomer().getID(), Long.valueOf(wearer.getWearerNumber())});
          wearerToUpdate.setID(wearerID);
          pdWearer.load(wearerToUpdate);
          wearerToUpdate.setCustomer(wearer.getCustomer()); // setuje customer-a
          // wearer mora biti aktivan na curentdate
          if (ABSUtil.compareSQLDates(wearerToUpdate.getDateActive(), curentDate) > 0
              || ABSUtil.compareSQLDates(curentDate, wearerToUpdate.getDateInactive()) >= 0) {
            // The wearer must be active today, with an active date not after today and an inactive
            // date after today; otherwise the code is WRR019.
            codeError = "WRR019";
          }
        } catch (Exception ex) {
          if (levelLog != NEVER_LOG) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
          }
          codeError = "WRR018"; // Wearer nije
                                    // nadjen u bazi
        }
      }

      //Setuje se datum aktivnosti/neaktivnosti wearer-a
      if (codeError.equals("")) {
          // A sent inactive date earlier than the wearer's active date is WRR020. A valid one
          // replaces the stored date, and none keeps the stored date.
          if (wearer.getDateInactive() != null) {
              //Ako je datum prosledjen, i manji je od datuma aktivnosti onda greska
              if (ABSUtil.compareSQLDates(wearer.getDateInactive(), wearerToUpdate.getDateActive()) < 0 ) {
                  codeError = "WRR020";
              } else {
                  wearerToUpdate.setDateInactive(wearer.getDateInactive());
              }                             
          }          
      }
      
      // uzmi auto flag za deaktivaciju (po plant-u trenutne poslovne jedinice)
      if (codeError.equals("")) {
          
          // AppServer.getAutoFlag is called with 8 and the plant ID of the session's business
          // unit, or -1 when the session, business unit or plant is missing.
          flag = AppServer.getInstance().getAutoFlag(8, 
                                                     (session == null || session.getCurrentBusinessUnit() == null || session.getCurrentBusinessUnit().getPlant() == null) ? -1 : session.getCurrentBusinessUnit().getPlant().getID());
          
          if(flag == null){
              // Without a flag the wearer cannot be marked, so the request fails with WRR044.
              codeError = "WRR044";
          }
      }

      if (codeError.equals("")) {
        // oslobadjanje ormarica: wearer employment prelazi na delivery point ormarica
        if(doReleaseLockers){
            // For each employment with a locker, the locker's delivery point is taken over, or the
            // distribution point's delivery point when the locker has none. The locker is cleared
            // and the employment is marked "U" for update.
            for(Iterator it = wearerToUpdate.getWearerEmployments().iterator(); it.hasNext();){
                WearerEmployment we = (WearerEmployment)it.next();
                if(we.getLocker() != null){
                    we.setDeliveryPoint(we.getLocker().getDeliveryPoint());
                    we.setLocker(null);
                    we.setDbFlag('U');
                    we.setWearer(wearerToUpdate);
                    if (we.getDeliveryPoint() == null) {
                        we.setDeliveryPoint(we.getDistributionPoint().getDeliveryPoint());
                    }
                }
            }
        }

        // The flag starts on the requested inactive date, which is null when none was sent.
        wearerToUpdate.setFlag(flag);
        wearerToUpdate.setFlagStartDate(wearer.getDateInactive());
        
        // Hands the prepared wearer to garmentService.updateWearerAndLockerOnTrans, passing
        // doCancelWorkOrders as the fourth flag; the other flags are fixed.
        garmentService.updateWearerAndLockerOnTrans(wearerToUpdate, false, true, doCancelWorkOrders, true, false);
      }
      errorMsg = ErrorMessages.getInstance().getMessage(codeError);
      if (!codeError.equals("")) {
        returnCode = CODE_ERROR;
      }
      if (codeError.equals("")) {
        Transaction.commit();
      } else {
        Transaction.rollback();
      }
    } catch (ServerArchipelException | ABSWebServiceException e) {
      // Only ServerArchipelException and ABSWebServiceException are caught here; the message is
      // cut to 1000 characters.
      Transaction.rollback();
      errorMsg = ABSUtil.substr(e.getMessage(), 1000);
      returnCode = CODE_ERROR;
      if (e instanceof ABSWebServiceException) {
        codeError = "ABS008";
        errorMsg = ((ABSWebServiceException)e).getDetailedErrorMessage() + ((ABSWebServiceException)e).getAditionalErrorMessage();
      } else {
        if (levelLog != NEVER_LOG) {
          ExceptionHandlerServer.handleWithLogOnly(e, "Error quit wearer!");
        }
      }
    } finally {
      ArrayList workOrdersToLog = null;
      if (createWebServiceLog) {
        try {
          // The XML data is built from a work order list: the pending list after a successful
          // cancel, the problem list for WRR040, otherwise null.
          if (codeError.equals("") && doCancelWorkOrders) {
            workOrdersToLog = workOrdersNewOrWaitingForApprove;
          } else if (codeError.equals("WRR040")) {
            workOrdersToLog = workOrdersCausingProblems;
          }
          try {
            response = ProcessQuitWearer.convertWearerToXML(workOrdersToLog);
          } catch (IOException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error when creating data filed for webserviceLog!");
          }
          msgResponse.setMessageID(messageID);
          msgResponse.setResponseCode(returnCode);

          msgResponse.setCode(codeError);
          msgResponse.setMessage(errorMsg);
          
          if (returnCode.indexOf("OK - Record already processed") >= 0) {
              msgResponse.setResponseCode(CODE_OK);
              msgResponse.setMessage(MSG_RECORD_PROCESSED);
              logger.debug("InterfaceBOSWebSrvWearer.quitWearer " + messageID + "Record already processed");
              
          } else {
              // Logged as an update transaction; the replay branch above writes nothing.
              isProcessedWebServiceLog(messageID, TRANSACTIONTYPE_UPDATE, function, application, strCustomer, webUser, returnCode, codeError, errorMsg, response, null
                    , codeAdditional);
          }
        } catch (Exception e) {
          if (levelLog != NEVER_LOG) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error when store/create web service log record!");
          }
        }
      }
    }
    
    return response;
  }

    /**
     * Adds inventory lines to an existing wearer employment and optionally generates one work
     * order from the first sent. After the replay check it resolves the customer, wearer and
     * employment, also requiring a garment customer. Each inventory is created immediately,
     * stopping at the first error, and the work order then goes through
     * generateWorkOrderFromWEBOnTrans. msgResponse's code decides commit or rollback. The response
     * holds the created inventory IDs and the work order as XML.
     */
    @AbsTransactional(doCommit = true)
    public String processAddWearerInventory(WearerEmployment we, String msgRequest, String messageID, String function, String application, String customer, String webUser) throws JAXBException, ServerArchipelException {

        // get WorkOrderGenerator bean;
        WorkOrderGenerator workOrderGenerator = Main.getBean(WorkOrderGenerator.class);

        String response = "";
        WearerEmployment wearerEmployment = null;
        String msgError = "";
        String codeAdditional = "";
        String returnCode = CODE_OK;
        // IDs of created inventories, returned in the response.
        ArrayList wearerInventories = new ArrayList();

        WorkOrder workOrder = null;

        boolean createWebServiceLog = true;
        try {

            // check if the service is for usage
            initializeWebServiceForUsage(hasWS_WEARERINVENTORY, "WS_WEARERINVENTORY");

            // check if the message is already processed
            WebServiceLog wsLog = pdWebServiceLog.getWebSrvLog(messageID, application);
            java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
            if (wsLog != null && wsLog.getReturnCode().equals(CODE_OK) && wsLog.getFunction().equalsIgnoreCase(function) && ABSUtil.getDaysBetween(today, new java.sql.Date(wsLog.getRequestTimestamp().getTime())) <= 1) {
                returnCode = CODE_OK;
                msgResponse.setMessageID(messageID);
                returnCode = wsLog.getReturnCode() + " - " + MSG_RECORD_PROCESSED;
                msgResponse.setResponseCode(returnCode);
                msgResponse.setCode(wsLog.getCode());
                msgResponse.setMessage("Record already processed by " + wsLog.getFunction() + " request, at date: " + dateTimeFormat.format(wsLog.getRequestTimestamp()));
                response = wsLog.getData() != null ? wsLog.getData().toString() : "";
                return response;
            }

            // Cleared because getWearerEmployment and addWearerInventory report through this code,
            // and addWearerInventory only writes it when empty.
            msgResponse.setCode("");

            // Check the wearer employment
            wearerEmployment = getWearerEmployment(we, true);

            // Add Wearer Inventory
            WearerInventory wInventory;
            long wInventoryID;
            if (msgResponse.getCode().equals("")) {
                if (we.getWearerInventories() != null) {
                    Iterator it = we.getWearerInventories().iterator();
                    while (msgResponse.getCode().equals("") && it.hasNext()) {
                        wInventory = (WearerInventory) it.next();

                        // saveRecordToDB true creates each inventory right away; an ID of 0 means
                        // nothing was created and is not listed.
                        wInventoryID = addWearerInventory(wearerEmployment, wInventory, TRANSACTIONTYPE_NEW, true);
                        if (wInventoryID > 0) wearerInventories.add(wInventoryID);
                    }
                }
            }
            if (msgResponse.getCode().equals("")) {
                if (we.getWorkOrderList() != null && we.getWorkOrderList().size() >= 1) {

                    long reasonCodeID = -1;

                    // Only the first work order sent is used as the template.
                    WorkOrder wo = we.getWorkOrderList().get(0);

                    // Check ID of ReasonCode
                    try {
                        reasonCodeID = HelperService.getIDByCode("REASONCODE", "CODE", "REASONCODE_ID", wo.getReasonCode().getCode());
                    } catch (Exception e) {
                        if (levelLog != NEVER_LOG) ExceptionHandlerServer.handleWithLogOnly(e, "");
                        msgResponse.setCode("WRR017");
                    }
                    //check DeliverFrom
                    int deliverFrom = (int) wo.getDeliverFrom();
                    // deliverFrom outside 0 to 2 gives ABS005.
                    boolean deliverFromCond = (deliverFrom >= 0 && deliverFrom <= 2);
                    if (!deliverFromCond) {
                        msgResponse.setCode("ABS005");
                    }

                    if (msgResponse.getCode().equals("") && reasonCodeID > 0) {
                        // generate work order
                        try {
                            // deliverTo is -1 and the default priority is used; the employment's
                            // wearer supplies the customer setting for phased delivery.
                            WorkOrderGenerationResult workOrderGenerationResult = workOrderGenerator.generateWorkOrderFromWEBOnTrans(false,
                                    wearerEmployment.getID(),
                                    reasonCodeID, wo.getEntryDate(), wo.getReferenceNumber(), wo.getRemark(),
                                    calculatePhasedDelivery(wearerEmployment.getWearer(), wo) /*phasePartialDelivery*/, false /*printOrderDetailsOnLabel*/, webUser, false, false, 3,
                                    false/*onlyLTKButKeep*/, deliverFrom, -1L /*deliverTo*/, getDefaultOrderPriority().getID(), null, null);
                            List<WorkOrder> workOrderList = workOrderGenerationResult.getWorkOrderList();
                            if (workOrderList != null && !workOrderList.isEmpty()) {
                                workOrder = workOrderList.get(0);
                            }

                            // A work order returned without an ID and flagged by the garment
                            // budget gives WRR043, which leads to rollback.
                            if (workOrder != null && workOrder.getID() <= 0 && workOrder.isNotCreatedBecauseOfGarmentBudget()) {
                                msgResponse.setCode("WRR043");
                            }

                        } catch (Exception e) {
                            // Generation errors are passed to ExceptionHandlerServer.handle and
                            // set no error code here.
                            ExceptionHandlerServer.handle(e);
                        }
                    }
                }
            }

            msgError = ErrorMessages.getInstance().getMessage(msgResponse.getCode());

            // Commits only when no helper or check reported a code.
            if (msgResponse.getCode().equals(""))
                Transaction.commit();
            else
                Transaction.rollback();


        } catch (Exception ex) {
            Transaction.rollback();
            returnCode = CODE_ERROR;
            msgError = ex.getMessage();

            if (ex instanceof ABSWebServiceException) {
                msgResponse.setCode("ABS008");
                // For an ABSWebServiceException the catalogue text for ABS008 is used, and the
                // additional message is appended after truncation.
                msgError = ErrorMessages.getInstance().getMessage(msgResponse.getCode());
                codeAdditional = ((ABSWebServiceException) ex).getAditionalErrorMessage();
            } else {
                if (levelLog != NEVER_LOG) ExceptionHandlerServer.handleWithLogOnly(ex, "Error add wearer inventory!");
            }
            msgResponse.setResponseCode(returnCode);
            msgError = ABSUtil.substr(msgError, 1000) + codeAdditional;
        } finally {
            // store WebServiceLog
            try {
                Wearer wearer = null;
                // Any code left in msgResponse turns the return code into ERROR, including a code
                // set before an exception.
                if (msgResponse.getCode() != null && !msgResponse.getCode().isEmpty()) {
                    returnCode = CODE_ERROR;

                    if (wearerEmployment != null && wearerEmployment.getWorkOrderList() != null && wearerEmployment.getWorkOrderList().size() > 0) {
                        wearer = wearerEmployment.getWearer();
                    }
                }
                // The response data holds two entries: the list of created inventory IDs and the
                // work order, which is null when none was generated.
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
                    if (returnCode.indexOf("OK - Record already processed") >= 0) {
                        msgResponse.setResponseCode(CODE_OK);
                        msgResponse.setMessage(MSG_RECORD_PROCESSED);
                        logger.debug("InterfaceBOSWebSrvWearer.addWearerInv " + messageID + "Record already processed");
                    } else {
                        // Logged as a new transaction; the replay branch writes nothing.
                        isProcessedWebServiceLog(messageID, TRANSACTIONTYPE_NEW, function, application, customer, webUser, returnCode, msgResponse.getCode(), msgError, response, null /*wearer*/, null /*workorder*/);
                    }
                }
            } catch (Exception logEx) {
                if (levelLog != NEVER_LOG) ExceptionHandlerServer.handleWithLogOnly(logEx, "Error when store/create web service log record!");
            }

        }

        return response;
    }

    /**
     * Overload that skips the garment customer check (CUS041).
     */
    private WearerEmployment getWearerEmployment(WearerEmployment we) throws ServerArchipelException {
        return getWearerEmployment(we, false);
    }

    /**
     * Resolves the customer, wearer and employment from the request keys and returns the loaded
     * employment with the wearer attached. The error found, or an empty string, is written into
     * msgResponse's code, replacing what was there. The return is null whenever the employment was
     * not resolved. Anything thrown, even an Error, is swallowed, and msgResponse is then left
     * unchanged.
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
                // Unlike most checks in this class, an inactive date equal to today still passes.
                // Example: inactive today counts as active, inactive yesterday gives CUS002.
                cust = pdCustomer.getCustomerInfoForActive(custID);
                if (ABSUtil.compareSQLDates(cust.getDateActive(), currentDate) > 0 || ABSUtil.compareSQLDates(cust.getDateInactive(), currentDate) < 0) {
                    codeError = "CUS002";
                }
                // With checkGarmentDays, a non-garment customer gives CUS041, replacing CUS002.
                if (checkGarmentDays && !pdCustomer.isGarmentCust(custID)) {
                    codeError = "CUS041";
                }
            } catch (Exception ex) {
                // Any failure in this block, including a null customer, gives CUS001.
                codeError = "CUS001";
            }

            long wearerID = 0;
            Wearer wearer = null;
            // Get Wearer
            if (codeError.equals("")) {
                try {
                    wearerID = HelperService.getIDByCode("WEARER", "WEARER_ID", 2, new String[]{"CUSTOMER_ID", "WEARERNUMBER"}, new Object[]{Long.valueOf(custID), Long.valueOf(we.getWearer().getWearerNumber())});
                    wearer = new Wearer(wearerID);
                    // The full wearer is loaded and given the customer resolved above, which the
                    // inventory checks later read.
                    pdWearer.loadAllWearerInfo(wearer);
                    wearer.setCustomer(cust);

                    // A wearer whose inactive date is before today gives WRR019; inactive today
                    // still passes.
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
                    // loadJustInfo fills the employment; the wearer loaded above is then attached
                    // so callers reach its customer and dates.
                    pdWearerEmployment.loadJustInfo(wearerEmployment);
                    // Set info for wearer
                    wearerEmployment.setWearer(wearer);
                } catch (Exception sae) {
                    codeError = "WRR024";
                }
            }
            msgResponse.setCode(codeError);
        } catch (Throwable e) {
            // Unexpected errors are ignored
        }
        return wearerEmployment;
    }

    /**
     *
     * @param saveRecordToDB false to delay creation to apply webservice
     * transaction with commit at the end
     * @throws ServerArchipelException
     */
    private long addWearerInventory(WearerEmployment wearerEmployment,
            WearerInventory wearerInventoryWS, String transactionType, boolean saveRecordToDB) throws ServerArchipelException {
        // Validates one requested inventory line against the employment. For transaction type New
        // with no existing record, it builds the inventory and adds it to the employment's list,
        // creating it when saveRecordToDB is true. The first error is kept locally and copied into
        // msgResponse at the end only if msgResponse has no code yet, so an earlier error wins.
        // Returns the inventory's ID, or 0 when none was built.
        String codeError = "";
        WearerInventory wearerInventory = null;
        try {
            try {
                // The inventory service check runs for every line, also when called from
                // addWearer, which itself checked only the wearer service.
                initializeWebServiceForUsage(this.hasWS_WEARERINVENTORY, "WS_WEARERINVENTORY");

                long wearerInventoryID = 0;
                long prodID = 0;
                Product prod = new Product();
                long sizeID = 0;
                long fmID = 0;
                long emblemTemplateID = 0;
                long qualityGradeID = 0;
                long seasonID = 0;

                Wearer wearer = wearerEmployment.getWearer();
                java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());

                if (codeError.equals("")) {
                    try {
                        // A sent active date must not precede the wearer's active date (WRR013). A
                        // missing one becomes the later of the wearer's active date and today.
                        // Example: a wearer active from next week gives next week; a wearer active
                        // since last year gives today.
                        if (wearerInventoryWS.getDateActive() != null) {
                            if (ABSUtil.compareSQLDates(wearer.getDateActive(), wearerInventoryWS.getDateActive()) > 0) {
                                codeError = "WRR013";
                            }
                        } else {
                            wearerInventoryWS.setDateActive(ABSUtil.getMaxDate(wearer.getDateActive(), currentDate));
                        }
                    } catch (Exception ex) {
                        // A failure here, such as a wearer without dates, is reported as WRR018.
                        codeError = "WRR018";
                    }
                }

                if (codeError.equals("")) {
                    // A sent inactive date must not precede the active date or today (WRR002);
                    // without one, the inventory ends with the wearer.
                    if (wearerInventoryWS.getDateInActive() != null) {
                        if (ABSUtil.compareSQLDates(wearerInventoryWS.getDateInActive(), wearerInventoryWS.getDateActive()) < 0
                                || ABSUtil.compareSQLDates(wearerInventoryWS.getDateInActive(), currentDate) < 0) {
                            codeError = "WRR002";
                        }
                    } else {
                        wearerInventoryWS.setDateInActive(wearer.getDateInactive());
                    }
                }

                if (codeError.equals("")) {
                    try {
                        // The product must have type of merchandise 2, be active and be on the
                        // customer's product list at the inventory's active date (PLC001).
                        prodID = HelperService.getIDByCode("PRODUCT", "CODE", "PRODUCT_ID", wearerInventoryWS.getProduct().getCode());
                        prod = pdProduct.getInfoProduct(prodID);
                        if (prod.getTypeOfMerchandise() != 2 || !prod.isActive()) {
                            codeError = "PRD001";
                        }
                        if (codeError.equals("")) {
                            //check if product is on customer productlist at dateActive of inventory
                            ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(wearerInventoryWS.getDateActive(),
                                    wearerEmployment.getWearer().getCustomer().getID(), prodID);
                            if (plpc == null) {
                                codeError = "PLC001";
                            }
                        }
                    } catch (Exception ex) {
                        codeError = "PRD001";
                    }
                }

                ProductListPerCustomer plpcSize = null;
                if (codeError.equals("")) {
                    try {
                        sizeID = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", wearerInventoryWS.getSizeDefinition().getCode());
                        // The size must exist for the product and be on the product list for that
                        // product and size (PLC002). The plpcSize found here later supplies the
                        // default finishing method and emblem.
                        if (!pdProductSize.existsProductSize(prodID, sizeID)) {
                            codeError = "PRD002";
                        } else {
                            //check if size is on productlist at date active of inventory
                            plpcSize = pdProductListPerCustomer.getProductListPerCustomer(wearerInventoryWS.getDateActive(),
                                    wearerEmployment.getWearer().getCustomer().getID(), prodID, sizeID, -1L, -1, true, true);
                            if (plpcSize == null) {
                                codeError = "PLC002";
                            }
                        }
                    } catch (Exception ex) {
                        codeError = "PRD002";
                    }
                }

                if (codeError.equals("")) {
                    // A sent finishing method must exist for the product and be listed for
                    // product, size and method (PLC003). Without one, the product list entry's
                    // method is taken if it has one.
                    if (wearerInventoryWS.getFinishingMethod() != null && wearerInventoryWS.getFinishingMethod().getCode() != null && !wearerInventoryWS.getFinishingMethod().getCode().equals("")) {
                        try {
                            fmID = HelperService.getIDByCode("FINISHINGMETHOD", "CODE", "FINISHINGMETHOD_ID", wearerInventoryWS.getFinishingMethod().getCode());
                            if (!pdProductFinishingMethod.existsFinMethodSize(prodID, fmID)) {
                                codeError = "PRD003";
                            } else {
                                //check if size and finishing method are on productlist at date active of inventory
                                plpcSize = pdProductListPerCustomer.getProductListPerCustomer(wearerInventoryWS.getDateActive(),
                                        wearerEmployment.getWearer().getCustomer().getID(), prodID, sizeID, fmID, -1, true, true);
                                if (plpcSize == null) {
                                    codeError = "PLC003";
                                }
                            }
                        } catch (Exception ex) {
                            codeError = "PRD003";
                        }
                    } else { //get it from productlist
                        // plpcSize is not null here, because a missing entry already set PLC002
                        // and skipped this step.
                        if (plpcSize.getFinishingMethod() != null) {
                            fmID = plpcSize.getFinishingMethod().getID();
                        }
                    }
                }

                if (codeError.equals("") && wearerInventoryWS.getEmblemTemplate() != null) {
                    try {
                        // An explicit emblem code is resolved per customer, "DEFAULT" in any case
                        // takes the product list entry's emblem, and an empty code leaves no
                        // emblem. The second lookup's result is not used; only its failure
                        // matters, giving WRR014.
                        if (!wearerInventoryWS.getEmblemTemplate().getCode().equals("") && !wearerInventoryWS.getEmblemTemplate().getCode().equalsIgnoreCase("DEFAULT")) {
                            emblemTemplateID = HelperService.getIDByCode("EMBLEMTEMPLATE", "EMBLEMTEMPLATE_ID", "CODE", wearerInventoryWS.getEmblemTemplate().getCode(),
                                    "CUSTOMER_ID", wearerEmployment.getWearer().getCustomer().getID());
                            //check if this emblem is part of the customer
                            HelperService.getIDByCode("EMBLEMTEMPLATE", "CUSTOMER_ID", "EMBLEMTEMPLATE_ID", wearerEmployment.getWearer().getCustomer().getID());
                        } else if (wearerInventoryWS.getEmblemTemplate().getCode().equalsIgnoreCase("DEFAULT")) {
                            // look into the productlist of the customer to see if an emblemtemplate is present
                            if (plpcSize.getEmblemTemplate() != null) {
                                emblemTemplateID = plpcSize.getEmblemTemplate().getID();
                            }
                        }
                    } catch (Exception ex) {
                        codeError = "WRR014";
                    }
                }

                if (codeError.equals("")) {
                    try {
                        if (wearerInventoryWS.getSpecialGrade() != null && !wearerInventoryWS.getSpecialGrade().getCode().equals("")) {
                            // A sent quality grade must resolve to a non-zero ID; otherwise the
                            // code is WRR015.
                            qualityGradeID = HelperService.getIDByCode("QUALITYGRADE", "CODE", "QUALITYGRADE_ID", wearerInventoryWS.getSpecialGrade().getCode());
                            if (qualityGradeID == 0) {
                                codeError = "WRR015";
                            }
                        }
                    } catch (Exception ex) {
                        codeError = "WRR015";
                    }
                }

                // Season is optional; an unknown code gives WRR016.
                if (codeError.equals("") && wearerInventoryWS.getSeason() != null && wearerInventoryWS.getSeason().getCode() != null && !wearerInventoryWS.getSeason().getCode().equals("")) {
                    try {
                        seasonID = HelperService.getIDByCode("SEASON", "CODE", "SEASON_ID", wearerInventoryWS.getSeason().getCode());
                    } catch (Exception ex) {
                        codeError = "WRR016";
                    }
                }

                if (codeError.equals("")) {
                    //check if wearerinventory is already present
                    try {
                        // An existing inventory for product, size and employment makes a New
                        // request fail with WRR026. A lookup that throws is treated as "no
                        // inventory", which is an error (ABS002) only for Update or Remove.
                        wearerInventoryID = HelperService.getIDByCode("WEARERINVENTORY", "WEARERINVENTORY_ID", 3, 
                                new String[]{"PRODUCT_ID", "SIZEDEFINITION_ID", "WEAREREMPLOYMENT_ID"}, 
                                new Object[]{prodID, sizeID, wearerEmployment.getID()});
                    } catch (Exception ex) {
                        if (wearerInventoryID == 0) {
                            if (transactionType.equals(TRANSACTIONTYPE_UPDATE) || transactionType.equals(TRANSACTIONTYPE_REMOVE)) {
                                codeError = "ABS002";
                            }
                        }
                    }
                    if (wearerInventoryID > 0 && transactionType.equals(TRANSACTIONTYPE_NEW)) {
                        codeError = "WRR026";
                    }
                }
                if (codeError.equals("")) {
                    
                    // Accepted ranges are maximum 1 to 999 and changes per week 0 to 999, or -999
                    // for not specified; anything else gives ABS005.
                    if ((wearerInventoryWS.getMaxInventory() >= 1) && (wearerInventoryWS.getMaxInventory() <= 999) //max value 999
                            && ((wearerInventoryWS.getChangesPerWeek() >= 0 && wearerInventoryWS.getChangesPerWeek() <= 999) 
                            || wearerInventoryWS.getChangesPerWeek() == -999)) { //changes per week number between 0 and 999, -999 if not specified
                        // Only New creates a record here; other transaction types pass validation
                        // and return 0.
                        if (transactionType.equals(TRANSACTIONTYPE_NEW) && wearerInventoryID == 0) { //we must create a new one
                            wearerInventory = new WearerInventory();
                            wearerInventory.setWearerEmployment(wearerEmployment);
                            wearerInventory.setProduct(new Product(prodID));
                            wearerInventory.setSizeDefinition(new SizeDefinition(sizeID));
                            if (fmID != 0) {
                                wearerInventory.setFinishingMethod(new FinishingMethod(fmID));
                            }
                            wearerInventory.setDateActive(wearerInventoryWS.getDateActive());
                            wearerInventory.setDateInActive(wearerInventoryWS.getDateInActive());
                            if (emblemTemplateID != 0) {
                                wearerInventory.setEmblemTemplate(new EmblemTemplate(emblemTemplateID));
                            } else {
                                wearerInventory.setEmblemTemplate(null);
                            }
                            if (qualityGradeID != 0) {
                                wearerInventory.setSpecialGrade(new QualityGrade(qualityGradeID));
                            }
                            wearerInventory.setMaxInventory(wearerInventoryWS.getMaxInventory());
                            // Defaults to 0 when the setting cannot be read; the error is handled
                            // and processing continues.
                            int intCHANGESWEEKRELATEDTOMAX = 0;
                            try {
                                //1 : maximum DIV 2, 2 : maximum
                                intCHANGESWEEKRELATEDTOMAX = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "CHANGESWEEKRELATEDTOMAX");
                            } catch (Exception e) {
                                ExceptionHandlerServer.handle(e, "Cannot find systemsetting CHANGESWEEKRELATEDTOMAX");
                            }
                            // With -999 changes per week, setting 1 gives half the maximum
                            // (integer division: maximum 5 gives 2), setting 2 gives the maximum,
                            // and any other setting leaves the field unset. With a sent value,
                            // setting 2 still forces the maximum, and otherwise the sent value is
                            // used.
                            if (wearerInventoryWS.getChangesPerWeek() == -999) {
                                if (intCHANGESWEEKRELATEDTOMAX == 1) {
                                    wearerInventory.setChangesPerWeek(wearerInventory.getMaxInventory() / 2);
                                } else if (intCHANGESWEEKRELATEDTOMAX == 2) {
                                    wearerInventory.setChangesPerWeek(wearerInventory.getMaxInventory());
                                }
                            } else if (intCHANGESWEEKRELATEDTOMAX == 2) {
                                wearerInventory.setChangesPerWeek(wearerInventory.getMaxInventory());
                            } else {//allow all values, maximum 999
                                wearerInventory.setChangesPerWeek(wearerInventoryWS.getChangesPerWeek());
                            }
                            if (seasonID != 0) {
                                wearerInventory.setSeason(new Season(seasonID));
                            }
                            wearerInventory.setRemark(wearerInventoryWS.getRemark());
                            // Dispense credit is 0 without a dispenser. When the employment's
                            // credit is 0, it is the wearer function's default, or 1 without a
                            // function. Otherwise it is the sent value, unless that is -999, which
                            // leaves the field unset.
                            if (wearerEmployment.getGarmentDispenser() == null) {
                                wearerInventory.setDispenseCredit(0);
                            } else {
                                if (wearerEmployment.getDispenseCredit() == 0) {
                                    //default dispense credit of the wearer function
                                    if (wearerEmployment.getWearerFunction() != null) {
                                        pdWearerFunction.loadInfo(wearerEmployment.getWearerFunction());
                                        wearerInventory.setDispenseCredit(wearerEmployment.getWearerFunction().getDefaultDispenseCredit());
                                    } else {
                                        wearerInventory.setDispenseCredit(1);
                                    }
                                } else if (wearerInventoryWS.getDispenseCredit() != -999) {
                                    //value indicated within the inventory
                                    wearerInventory.setDispenseCredit(wearerInventoryWS.getDispenseCredit());
                                }
                            }
                            // New inventories start with no circulating items, no free-of-charge
                            // maximum and swing suit status 0.
                            wearerInventory.setCircInventory(0);
                            wearerInventory.setMaxFreeOfCharge(0);
                            wearerInventory.setSwingSuitStatus((short) 0);
                            // Garments are non-personalized only for a pool dummy wearer served by
                            // a dispenser.
                            if ((wearer.isDummyForPool()) && (wearerEmployment.getGarmentDispenser() != null)) {
                                wearerInventory.setPersonalizedGarment(false);
                            } else {
                                wearerInventory.setPersonalizedGarment(true);
                            }
                            WearerInventoryModification wearerInventoryModification = null;
                            ArrayList<WearerInventoryModification> wiModificationList = new ArrayList<WearerInventoryModification>();
                            if (wearerInventoryWS != null) {
                                // Each modification is resolved against the product.
                                // addWearerInventoryModification writes its own code into
                                // msgResponse on every call, so the loop ends at the first failed
                                // one, whose null result is still added to the list.
                                for (Iterator it = wearerInventoryWS.getAllModifications().iterator(); msgResponse.getCode().equals("") && it.hasNext();) {
                                    WearerInventoryModification wiModificationWS = (WearerInventoryModification) it.next();
                                    wearerInventoryModification = addWearerInventoryModification(prodID, wiModificationWS);
                                    wiModificationList.add(wearerInventoryModification);
                                }
                                if (wiModificationList.size() > 0) {
                                    wearerInventory.setAllModifications(wiModificationList);
                                }
                            }
                            // A failed modification keeps the inventory off the employment list
                            // and out of the database.
                            if (codeError.equals("") && msgResponse.getCode().equals("")) {
                                if (wearerEmployment.getWearerInventories() != null) {
                                    wearerEmployment.getWearerInventories().add(wearerInventory);
                                } else {
                                    ArrayList<WearerInventory> wearerInventories = new ArrayList<WearerInventory>();
                                    wearerInventories.add(wearerInventory);
                                    wearerEmployment.setWearerInventories(wearerInventories);
                                }
                                // With saveRecordToDB false, as in addWearer, the inventory only
                                // lives on the employment list.
                                if (saveRecordToDB && transactionType.equals(TRANSACTIONTYPE_NEW)) {
                                    pdWearerInventory.create(wearerInventory);
                                }
                            }
                        }//end if new
                    } else {
                        codeError = "ABS005";
                    }
                }//end if codeerror
            } catch (Exception ex) {
                // Unexpected exceptions mark the response as ERROR and give WRR000.
                msgResponse.setResponseCode(CODE_ERROR);
                codeError = "WRR000";
                if (this.levelLog != NEVER_LOG) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "Error on Add wearer inventory function!");
                }
            }
        } catch (Throwable t) {
        }

        // Only the first error reaches msgResponse; a code already present is kept.
        if (msgResponse.getCode().equals("")) {
            msgResponse.setCode(codeError);
        }
        if (wearerInventory != null) {
            // Callers treat a non-positive result as "nothing created".
            return wearerInventory.getID();
        } else {
            return 0;
        }
    }

    /**
     * Resolves one requested modification for a product. It looks up the modification group by
     * legacy code and its sequence on the product (PRD004 if either is missing), then the
     * modification by code (PRD005), then the group membership (PRD006). Returns a modification
     * carrying the ID and sequence, or null. msgResponse's code is overwritten on every call, with
     * an empty string on success.
     */
    private WearerInventoryModification addWearerInventoryModification(long prodID, WearerInventoryModification wiModificationWS) throws ServerArchipelException {
        String codeError = "";
        WearerInventoryModification wiModification = null;
        try {
            try {
                long modificationGroupID = 0;
                long modificationID = 0;
                short seqNumber = 0;

                try {
                    modificationGroupID = HelperService.getIDByCode("MODIFICATIONGROUP", "CODE", "MODIFICATIONGROUP_ID", wiModificationWS.getLegacyModificationCode());
                    //check if modificationgroup is connected to the product
                    seqNumber = (short) HelperService.getIDByCode("PRODUCTMODIFICATIONGROUP", "SEQUENCENUMBER", 2, 
                            new String[]{"PRODUCT_ID","MODIFICATIONGROUP_ID"}, 
                            new Object[]{prodID,modificationGroupID});
                } catch (Exception ex) {
                    codeError = "PRD004";
                }

                if (codeError.equals("")) {
                    try {
                        modificationID = HelperService.getIDByCode("MODIFICATION", "CODE", "MODIFICATION_ID", wiModificationWS.getCode());
                        //check if combination group - modification exists
                        if (!pdModification.existsModificationCodeInModificationGroup(modificationGroupID, modificationID)) {
                            codeError = "PRD006";
                        }
                    } catch (Exception ex) {
                        codeError = "PRD005";
                    }
                }
                if (codeError.equals("")) {
                    wiModification = new WearerInventoryModification();
                    wiModification.setID(modificationID);
                    wiModification.setSequenceNumber(seqNumber);
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "Error on Add Wearer Inventory function!");
            }
        } catch (Throwable t) {
        }
        msgResponse.setCode(codeError);
        return wiModification;
    }

    /**
     * Raises the maximum of existing inventory lines of an employment and optionally generates one
     * work order. After the replay check it resolves the employment without the garment customer
     * check. It applies increaseWearerInventory to each sent line until one reports an error, then
     * generates the work order from the first one sent. msgResponse's code decides commit or
     * rollback. The finally block logs the outcome and commits that log, and the response is the
     * work order as XML.
     */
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
        String returnCode = CODE_OK;
        boolean storeWebSrvLog = true;
        try {
            try {
                initializeWebServiceForUsage(hasWS_WEARERINVENTORY, "WS_WEARERINVENTORY");
                // Cleared so the loop below can start; each helper call rewrites the code.
                msgResponse.setCode("");
                wsl = pdWebServiceLog.getWebSrvLog(messageID, application);

                today = new Date(System.currentTimeMillis());
                // a message already processed successfully within the last day is answered from the log
                if (wsl != null && wsl.getReturnCode().equals(CODE_OK) && wsl.getFunction().equalsIgnoreCase(function)
                        && ABSUtil.getDaysBetween(today, new Date(wsl.getRequestTimestamp().getTime())) <= 1) {
                    returnCode = CODE_OK;
                    msgResponse.setMessageID(messageID);
                    returnCode = wsl.getReturnCode() + " - " + MSG_RECORD_PROCESSED;
                    msgResponse.setResponseCode(returnCode);
                    msgResponse.setCode(wsl.getCode());
                    msgResponse.setMessage("Record already processed by " + wsl.getFunction()
                            + " request, at date: " + dateTimeFormat.format(wsl.getRequestTimestamp()));
                    sReturn = wsl.getData() != null ? wsl.getData().toString() : "";
                    return sReturn;
                } else {
                    // A failed resolution leaves we2 null and sets the error code, which skips the
                    // inventory loop.
                    we2 = getWearerEmployment(we);

                    if (msgResponse.getCode().equals("")) {
                        // A request without inventory lines throws here and ends in the catch
                        // block with ERROR.
                        Iterator<WearerInventory> iter = we.getWearerInventories().iterator();
                        while (msgResponse.getCode().equals("") && iter.hasNext()) {
                            WearerInventory temp = iter.next();
                            // increaseWearerInventory writes its result into msgResponse's code,
                            // which ends the loop at the first failing line.
                            increaseWearerInventory(we2, temp, TRANSACTIONTYPE_UPDATE);
                        }
                    }

                    if (msgResponse.getCode().equals("")) {

                        if (we.getWorkOrderList() != null && we.getWorkOrderList().size() >= 1) {

                            WorkOrder temp = we.getWorkOrderList().get(0);
                            long reasonCode = -1;

                            try {
                                reasonCode = HelperService.getIDByCode("REASONCODE", "CODE", "REASONCODE_ID", temp.getReasonCode().getCode());
                            } catch (Exception e1) {
                                if (levelLog != NEVER_LOG) {
                                    ExceptionHandlerServer.handleWithLogOnly(e1, "");
                                }
                                msgResponse.setCode("WRR017");
                            }

                            // deliverFrom must be 0 to 2; otherwise the code is ABS005.
                            boolean condDeliverFrom = (int) temp.getDeliverFrom() >= 0 && (int) temp.getDeliverFrom() <= 2;
                            if (!condDeliverFrom) {
                                msgResponse.setCode("ABS005");
                                //add error for wrong deliver from funciton call by web service
                            }

                            if (msgResponse.getCode().equals("") && reasonCode > 0) {
                                try {
                                    // Same generation call as for added inventory, made on the
                                    // resolved employment.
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
                                    // A budget refusal gives WRR043.
                                    if (workOrder != null && workOrder.getID() <= 0 && workOrder.isNotCreatedBecauseOfGarmentBudget()) {
                                        msgResponse.setCode("WRR043");
                                    }

                                } catch (Exception e) {
                                    ExceptionHandlerServer.handle(e);
                                }
                            }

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
                returnCode = CODE_ERROR;

                // An ABSWebServiceException becomes ABS008 with its additional message appended to
                // the catalogue text; other exceptions keep their truncated message.
                if (e instanceof ABSWebServiceException) {
                    msgResponse.setCode("ABS008");
                    errorCodeAdditional = ((ABSWebServiceException) e).getAditionalErrorMessage();
                    sError = ErrorMessages.getInstance().getMessage(msgResponse.getCode()) + errorCodeAdditional;
                } else {
                    ExceptionHandlerServer.handle(e);
                    sError = ABSUtil.substr(e.getMessage(), 1000);
                }
            }
        } finally {
            try {
                wearer = (msgResponse.getCode() == null || msgResponse.getCode().equals("")) ? null : we2 != null
                        && we2.getWorkOrderList() != null && we2.getWorkOrderList().size() > 0 ? we2.getWearer() : null;

                // Any code left turns the return code into ERROR.
                if (msgResponse.getCode() != null && !msgResponse.getCode().equals("")) {//is an error
                    returnCode = CODE_ERROR;
                }
                try {
                    // The response is built from the generated work order, which may be null.
                    sReturn = ProcessIncreaseWearerInventory.convertIncreaseWearerInvToXML(workOrder);
                } catch (IOException ex) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "Error when creating data field of WebServiceLog!");
                }
                msgResponse.setMessageID(messageID);
                msgResponse.setResponseCode(returnCode);
                msgResponse.setMessage(sError);
                if (storeWebSrvLog) {
                    if (returnCode.indexOf("OK - Record already processed") >= 0) { //OK - Record already processed
                        msgResponse.setResponseCode(CODE_OK);
                        msgResponse.setMessage(MSG_RECORD_PROCESSED);
                        logger.debug("InterfaceBOSWebSrvWearer.increaseWearerInv " + messageID + "-" + msgResponse.getResponseCode());
                    } else {
                        isProcessedWebServiceLog(messageID, TRANSACTIONTYPE_UPDATE, function, application, customer, webUser, returnCode, msgResponse.getCode(), sError, sReturn, null, null);
                        // The log record is committed right after it is written, also after an
                        // error rollback.
                        Transaction.commit();
                    }
                }
            } catch (Exception ex) {
                if (levelLog != NEVER_LOG) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "Error when store/create web service log record!");
                }
            }
        }
        return sReturn;


    }

    /**
     * Lowers the maximum of existing inventory lines, possibly to 0, which ends them. After the
     * replay check it resolves the employment and applies decreaseWearerInventory to each sent
     * line until one reports an error, then commits or rolls back by msgResponse's code. The
     * finally block builds the response from the employment's wearer, or echoes the request when
     * the employment was not resolved. It then logs the outcome and sets the response fields last.
     */
    @AbsTransactional(doCommit = true)
    public String processDecreaseWearerInventory(WearerEmployment we,
                                                 String msgRequest,
                                                 String messageID,
                                                 String function,
                                                 String application,
                                                 String customer,
                                                 String webUser) throws JAXBException, ServerArchipelException {


        WearerEmployment we2 = null;
        String returnCode = CODE_OK;
        String sReturn = "";
        String sError = "";

        String errorCodeAdditional = "";

        boolean storeWebSrvLog = true;

        try {
            // Cleared first, before even the service check, because every later step tests it.
            msgResponse.setCode("");
            initializeWebServiceForUsage(hasWS_WEARERINVENTORY, "WS_WEARERINVENTORY");
            WebServiceLog wsl = pdWebServiceLog.getWebSrvLog(messageID, application);
            Date today = new Date(System.currentTimeMillis());
            // a message already processed successfully within the last day is answered from the log
            if (wsl != null && wsl.getReturnCode().equals(CODE_OK)
                    && wsl.getFunction().equalsIgnoreCase(function)
                    && ABSUtil.getDaysBetween(today, new Date(wsl.getRequestTimestamp().getTime())) <= 1) {
                returnCode = CODE_OK;
                msgResponse.setMessageID(messageID);
                // The response code set here is replaced in finally by returnCode.
                msgResponse.setResponseCode(wsl.getReturnCode() + " - " + MSG_RECORD_PROCESSED);
                msgResponse.setCode(wsl.getCode());
                msgResponse.setMessage("Record already processed by " + wsl.getFunction()
                        + " request, at date: " + dateTimeFormat.format(wsl.getRequestTimestamp()));
                sReturn = wsl.getData() != null ? wsl.getData().toString() : "";
                return sReturn;

            } else {
                // everything is ok => process => this record is not processed yet

                we2 = getWearerEmployment(we);

                if (msgResponse.getCode().equals("")) {
                    // Each decreaseWearerInventory call rewrites the code, so the loop ends at the
                    // first failing line.
                    Iterator iter = we.getWearerInventories().iterator();
                    while (msgResponse.getCode().equals("") && iter.hasNext()) {
                        WearerInventory temp = (WearerInventory) iter.next();
                        decreaseWearerInventory(we2, temp, TRANSACTIONTYPE_UPDATE);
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
            returnCode = CODE_ERROR;

            if (e instanceof ABSWebServiceException) {
                // An ABSWebServiceException becomes ABS008; its additional message is appended in
                // finally.
                errorCodeAdditional = ((ABSWebServiceException) e).getAditionalErrorMessage();
                msgResponse.setCode("ABS008");
            } else {
                ExceptionHandlerServer.handle(e);
                sError = ABSUtil.substr(e.getMessage(), 1000);
            }
        } finally {
            try {
                if (!msgResponse.getCode().equals("")) {
                    returnCode = CODE_ERROR;
                }

                // Without a resolved employment, the raw request text becomes the logged data.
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
                    // Whenever there is response data, the message is rebuilt from the catalogue
                    // for the final code, replacing the exception text from the catch.
                    sError = ErrorMessages.getInstance().getMessage(msgResponse.getCode()) + errorCodeAdditional;
                }
                if (storeWebSrvLog) {
                    isProcessedWebServiceLog(messageID, TRANSACTIONTYPE_UPDATE, function, application, customer, webUser,
                                             returnCode, msgResponse.getCode(), sError, sReturn, null, null);
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }

            // Response fields are written after logging, so a log failure does not leave them
            // unset.
            msgResponse.setMessageID(messageID);
            msgResponse.setResponseCode(returnCode);
            msgResponse.setMessage(sError);
        }
        return sReturn;
    }

    /**
     * Raises the maximum and changes per week of one stored inventory line. It finds the line by
     * product and employment, then by product, size and employment. The line must not be expired,
     * and the new maximum must not be lower than the stored one. Ranges are checked, then the line
     * is stored. The result code is written into msgResponse, empty on success, and the return
     * value is 0.
     */
    private int increaseWearerInventory(WearerEmployment wearerEmployment, WearerInventory wearerInventoryWS,
            String transactionType) throws ServerArchipelException {
        String codeError = "";
        WearerInventory wearerInventory = null;
        Date currentDate = new Date(System.currentTimeMillis());

        try {
            try {

                initializeWebServiceForUsage(hasWS_WEARERINVENTORY, "WS_WEARERINVENTORY");

                //search for wearer inventory in archipel
                long wearerInventoryID = 0;
                long prodID = 0;

                if (codeError.equals("")) {
                    try {

                        // The first lookup by product alone only proves the employment has the
                        // product; an unknown product or any failure gives PRD001.
                        prodID = HelperService.getIDByCode("PRODUCT", "CODE", "PRODUCT_ID", wearerInventoryWS.getProduct()
                                .getCode());
                        wearerInventoryID = HelperService.getIDByCode("WEARERINVENTORY", "WEARERINVENTORY_ID", 2,
                                new String[] {
                                        "PRODUCT_ID", "WEAREREMPLOYMENT_ID" }, new Object[] {
                                        prodID, wearerEmployment.getID() });

                        if (wearerInventoryID == 0L) {
                            codeError = "WRR028";
                        }
                    } catch (Exception ex) {
                        ExceptionHandlerServer.handleWithLogOnly(ex, "");
                        codeError = "PRD001";
                    }
                }

                long sizeID = 0;
                if (codeError.equals("")) {
                    try {
                        sizeID = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID",
                                wearerInventoryWS.getSizeDefinition().getCode());
                        // The size lookup selects the exact line; a line whose inactive date is
                        // before today gives WRR032.
                        wearerInventoryID = HelperService.getIDByCode("WEARERINVENTORY", "WEARERINVENTORY_ID", 3,
                                new String[] {
                                        "PRODUCT_ID", "SIZEDEFINITION_ID", "WEAREREMPLOYMENT_ID" }, new Object[] {
                                        prodID,
                                        sizeID, wearerEmployment.getID() });
                        if (wearerInventoryID == 0L) {
                            codeError = "WRR028";
                        } else {
                            wearerInventory = new WearerInventory(wearerInventoryID);
                            pdWearerInventory.load(wearerInventory);

                            if (ABSUtil.compareSQLDates(wearerInventory.getDateInActive(), currentDate) < 0) {
                                codeError = "WRR032";
                            }
                        }
                    } catch (Exception ex) {
                        codeError = "PRD002";

                    }
                }

                // Decrease requests are rejected here: a stored maximum of 4 with a requested 3
                // gives WRR031, while equal values pass.
                if (codeError.equals("") && wearerInventory.getMaxInventory() > wearerInventoryWS.getMaxInventory()) {
                    codeError = "WRR031";
                }

                if (codeError.equals("") && wearerInventoryID == 0 && transactionType.equals(TRANSACTIONTYPE_UPDATE)) {
                    codeError = "ABS002";
                }

                if (codeError.equals("")) {
                    //compatible on maximum values
                    if ((wearerInventoryWS.getMaxInventory() < 1 || wearerInventoryWS.getMaxInventory() > 999)
                            || !((wearerInventoryWS.getChangesPerWeek() >= 0 && wearerInventoryWS.getChangesPerWeek() <= 999) || wearerInventoryWS
                                    .getChangesPerWeek() == -999)) {
                        // Out-of-range values give ABS005; the store condition below repeats the
                        // range test, so nothing is stored then.
                        codeError = "ABS005";
                    }
                    //try to store wearer
                    if (transactionType.equals(TRANSACTIONTYPE_UPDATE)
                            && ((wearerInventoryWS.getMaxInventory() >= 1 && wearerInventoryWS.getMaxInventory() <= 999) && ((wearerInventoryWS
                                    .getChangesPerWeek() >= 0 && wearerInventoryWS.getChangesPerWeek() <= 999) || wearerInventoryWS
                                    .getChangesPerWeek() == -999))) {
                        //set and save on garment master data :-)
                        wearerInventory.setMaxInventory(wearerInventoryWS.getMaxInventory());
                        // When the setting cannot be read it stays 0, which uses the sent changes
                        // per week or, for -999, keeps the stored value.
                        int intCHANGESWEEKRELATEDTOMAX = 0;
                        try {
                            intCHANGESWEEKRELATEDTOMAX = AppServer.getInstance().getIntSettingValue(
                                    session.getCurrentBusinessUnit().getPlant(), "CHANGESWEEKRELATEDTOMAX");

                        } catch (Exception e) {
                            ExceptionHandlerServer.handle(e, "Cannot find systemsetting CHANGESWEEKRELATEDTOMAX");
                        }
                        //check if change freq set to half of the max or max
                        if (wearerInventoryWS.getChangesPerWeek() == -999) {
                            if (intCHANGESWEEKRELATEDTOMAX == 1) {
                                // Half of the new maximum uses integer division: maximum 7 gives
                                // 3.
                                wearerInventory.setChangesPerWeek(wearerInventory.getMaxInventory() / 2);
                            } else if (intCHANGESWEEKRELATEDTOMAX == 2) {
                                wearerInventory.setChangesPerWeek(wearerInventory.getMaxInventory());
                            }
                        } else {
                            if (intCHANGESWEEKRELATEDTOMAX == 2) {
                                wearerInventory.setChangesPerWeek(wearerInventory.getMaxInventory());
                            } else {
                                wearerInventory.setChangesPerWeek(wearerInventoryWS.getChangesPerWeek());
                            }
                        }
                        pdWearerInventory.store(wearerInventory);
                    }
                }

            } catch (ServerArchipelException ex) {
                // A ServerArchipelException rolls back right here and gives WRR000.
                Transaction.rollback();
                ExceptionHandlerServer.handleWithLogOnly(ex, "Error on Increase wearer inventory function!");
                codeError = "WRR000";
            }
        } catch (Throwable e) {
            // any other failure is dropped; the response still gets the code found so far
        }
        // Written on every path that reaches it, replacing any previous code.
        msgResponse.setCode(codeError);
        return 0;
    }

    /**
     * Lowers the maximum of one stored inventory line and ends the line when the maximum becomes
     * 0. It works out how many garments must come back, using flag counts of unique items when the
     * DEFAULTFLAGRETURNITEMS setting is positive. The finally block writes the result code into
     * msgResponse on every path.
     */
    private void decreaseWearerInventory(WearerEmployment wearerEmployment, WearerInventory wearerInventoryWS,
            String transactionType) throws ServerArchipelException {
        String codeError = "";
        WearerInventory wearerInventory = null;
        Date currentDate = new Date(System.currentTimeMillis());
        try {

            initializeWebServiceForUsage(hasWS_WEARERINVENTORY, "WS_WEARERINVENTORY");
            //search for wearer inventory in archipel
            long wearerInventoryID = 0;
            long prodID = 0;

            if (codeError.equals("")) {
                try {

                    // Unlike in the increase, every lookup failure here is reported as WRR028.
                    prodID = HelperService.getIDByCode("PRODUCT", "CODE", "PRODUCT_ID", wearerInventoryWS.getProduct()
                            .getCode());

                    wearerInventoryID = HelperService.getIDByCode("WEARERINVENTORY", "WEARERINVENTORY_ID", 2,
                            new String[] {
                                    "PRODUCT_ID", "WEAREREMPLOYMENT_ID" }, new Object[] {
                                    prodID, wearerEmployment.getID() });

                    if (wearerInventoryID == 0L) {
                        codeError = "WRR028";
                    }
                } catch (Exception ex) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "");
                    codeError = "WRR028";
                }
            }

            long sizeID = 0;
            if (codeError.equals("")) {
                try {
                    sizeID = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID",
                            wearerInventoryWS.getSizeDefinition().getCode());
                    wearerInventoryID = HelperService.getIDByCode("WEARERINVENTORY", "WEARERINVENTORY_ID", 3,
                            new String[] {
                                    "PRODUCT_ID", "SIZEDEFINITION_ID", "WEAREREMPLOYMENT_ID" }, new Object[] {
                                    prodID,
                                    sizeID, wearerEmployment.getID() });
                    if (wearerInventoryID == 0L) {
                        codeError = "WRR028";
                    } else {
                        wearerInventory = new WearerInventory(wearerInventoryID);
                        pdWearerInventory.load(wearerInventory);
                        // A line whose inactive date is before today gives WRR032.
                        if (ABSUtil.compareSQLDates(wearerInventory.getDateInActive(), currentDate) < 0) {
                            codeError = "WRR032";
                        }
                    }
                } catch (Exception ex) {

                    codeError = "WRR028";
                }
            }

            // Increase requests are rejected: a stored maximum of 4 with a requested 6 gives
            // WRR031.
            if (codeError.equals("") && wearerInventory.getMaxInventory() < wearerInventoryWS.getMaxInventory()) {
                codeError = "WRR031";
            }

            // Ending a line (maximum 0) with an inactive date before the line's active date gives
            // WRR002.
            if (codeError.equals("") && wearerInventoryWS.getMaxInventory() == 0
                    && ABSUtil.compareSQLDates(wearerInventoryWS.getDateInActive(), wearerInventory.getDateActive()) < 0) {
                codeError = "WRR002";
            }

            if (codeError.equals("") && wearerInventoryID == 0 && transactionType.equals(TRANSACTIONTYPE_UPDATE)) {
                codeError = "ABS002";
            }

            if (codeError.equals("") && transactionType.equals(TRANSACTIONTYPE_UPDATE)) {
                //compatible on maximum values
                if (((wearerInventoryWS.getMaxInventory() >= 0 && wearerInventoryWS.getMaxInventory() <= 999) || wearerInventoryWS
                        .getMaxInventory() == -999)
                        && ((wearerInventoryWS.getChangesPerWeek() >= 0 && wearerInventoryWS.getChangesPerWeek() <= 999) || wearerInventoryWS
                                .getChangesPerWeek() == -999)) {
                    // Accepted values are maximum 0 to 999 or -999 and changes per week 0 to 999
                    // or -999; otherwise the code is ABS005.
                    int intCHANGESWEEKRELATEDTOMAX = 0;
                    try {
                        intCHANGESWEEKRELATEDTOMAX = AppServer.getInstance().getIntSettingValue(
                                session.getCurrentBusinessUnit().getPlant(), "CHANGESWEEKRELATEDTOMAX");

                    } catch (Exception e) {
                        ExceptionHandlerServer.handle(e, "Cannot find systemsetting CHANGESWEEKRELATEDTOMAX");
                    }
                    //check if change freq set to half of the max or max
                    if (wearerInventoryWS.getChangesPerWeek() == -999) {
                        if (intCHANGESWEEKRELATEDTOMAX == 1) {
                            // Unlike in the increase, changes per week derive from the requested
                            // maximum: requested 5 with setting 1 gives 2.
                            wearerInventory.setChangesPerWeek(wearerInventoryWS.getMaxInventory() / 2);
                        } else if (intCHANGESWEEKRELATEDTOMAX == 2) {
                            wearerInventory.setChangesPerWeek(wearerInventoryWS.getMaxInventory());
                        }
                    } else {
                        if (intCHANGESWEEKRELATEDTOMAX == 2) {
                            wearerInventory.setChangesPerWeek(wearerInventoryWS.getMaxInventory());
                        } else {
                            wearerInventory.setChangesPerWeek(wearerInventoryWS.getChangesPerWeek());
                        }
                    }
                    // Maximum 0 ends the line on the sent inactive date or today, and the whole
                    // stored maximum is to be returned.
                    if (wearerInventoryWS.getMaxInventory() == 0) {
                        if (wearerInventoryWS.getDateInActive() == null) {
                            wearerInventory.setDateInActive(currentDate);
                        } else {
                            wearerInventory.setDateInActive(wearerInventoryWS.getDateInActive());
                        }
                        wearerInventory.setQtyToBeReturnedDecreaseMax(wearerInventory.getMaxInventory());
                    } else if (wearerInventoryWS.getMaxInventory() > 0) {
                        // A lower maximum marks the difference for return: stored 5 and requested
                        // 3 give 2.
                        wearerInventory.setQtyToBeReturnedDecreaseMax(wearerInventory.getMaxInventory()
                                - wearerInventoryWS.getMaxInventory());
                        int settingFlagReturnItems = 0;
                        try {
                            settingFlagReturnItems = AppServer.getInstance().getIntSettingValue(
                                    session.getCurrentBusinessUnit().getPlant(), "DEFAULTFLAGRETURNITEMS");
                        } catch (Exception e) {
                            settingFlagReturnItems = 0;
                            ExceptionHandlerServer.handleWithLogOnly(e,
                                    "Error loading system setting DEFAULTFLAGRETURNITEMS");
                        }

                        // The setting's value is stored on the line; a positive value turns on the
                        // unique-item flag handling below.
                        wearerInventory.setSelectFlagReturn(settingFlagReturnItems);

                        if (wearerInventory.getSelectFlagReturn() > 0) {
                            // difference compares circulating items with the requested maximum;
                            // differenceFree compares the free-of-charge quantity with the stored
                            // free maximum.
                            int difference = (wearerInventory.getCircInventory() - wearerInventoryWS.getMaxInventory());
                            int differenceFree = (wearerInventory.getFreeOfChargerQty() - wearerInventory
                                    .getMaxFreeOfCharge());
                            //check in unique item table to see how many items have flag not back in stock
                            int items = 0;
                            long itemsWithFlagReplacement = 0;
                            int itemsCustomerOwned = 0;
                            try {
                                // Counts come from the scan data for flag 7, for both replacement
                                // flags and for customer-owned items, non-free first. A failure
                                // leaves the affected counts at 0.
                                items = pdScan.getNoOfUniqueItemNonPoolForFlag(wearerInventory.getID(),
                                        7,
                                        false);
                                itemsWithFlagReplacement = pdScan.getNoOfUniqueItemNonPoolForBothReplacementFlag(
                                        wearerInventory.getID(),
                                        false, false);
                                itemsCustomerOwned = pdScan.getNoOfUniqueItemsCustomerOwned(wearerInventory.getID(),
                                        false);
                            } catch (Exception e) {
                            }
                            int itemsFree = 0;
                            long itemsWithFlagReplacementFree = 0;
                            int itemsCustomerOwnedFree = 0;
                            try {
                                itemsFree = pdScan.getNoOfUniqueItemNonPoolForFlag(wearerInventory.getID(),
                                        7, true);
                                itemsWithFlagReplacementFree = pdScan.getNoOfUniqueItemNonPoolForBothReplacementFlag(
                                        wearerInventory.getID(),
                                        false, true);
                                itemsCustomerOwnedFree = pdScan.getNoOfUniqueItemsCustomerOwned(
                                        wearerInventory.getID(),
                                        true);
                            } catch (Exception e) {
                            }
                            // The block runs when either difference exceeds the items already
                            // flagged, in replacement or customer-owned. Example: circulating 6
                            // and requested 3 give a difference of 3. With 1 flagged item and no
                            // others, 3 > 1, so 2 are marked for return. Because the requested
                            // maximum is positive, flags are then attached and the quantity is
                            // reset to 0.
                            if ((difference > 0 || differenceFree > 0)
                                    && ((difference > 0 && difference > items + itemsWithFlagReplacement
                                            + itemsCustomerOwned) || (differenceFree > 0 && differenceFree > itemsFree
                                            + itemsWithFlagReplacementFree + itemsCustomerOwnedFree))) {
                                if (difference > 0
                                        && difference > items + itemsWithFlagReplacement + itemsCustomerOwned) {
                                    wearerInventory.setQtyToBeReturnedDecreaseMax(difference - items);
                                }
                                if (differenceFree > 0
                                        && differenceFree > itemsFree + itemsWithFlagReplacementFree
                                                + itemsCustomerOwnedFree) {
                                    wearerInventory.setQtyToBeReturnedDecreaseFree(differenceFree - itemsFree);
                                }
                                if (wearerInventoryWS.getMaxInventory() > 0
                                        || wearerInventoryWS.getMaxFreeOfCharge() > 0) {
                                    if (difference > 0
                                            && difference > items + itemsWithFlagReplacement + itemsCustomerOwned) {
                                        pdWearerInventory.attachOrRemoveFlagUniqueItem(wearerInventory, false, false,
                                                null);
                                        //update flag as back in stock
                                        wearerInventory.setQtyToBeReturnedDecreaseMax(0);
                                    }
                                    if (differenceFree > 0
                                            && differenceFree > itemsFree + itemsWithFlagReplacementFree
                                                    + itemsCustomerOwnedFree) {
                                        pdWearerInventory.attachOrRemoveFlagUniqueItem(wearerInventory, false, true,
                                                null);
                                        //update flag as back in stock
                                        wearerInventory.setQtyToBeReturnedDecreaseFree(0);
                                    }
                                }
                                // When the difference equals the flagged count, no further return
                                // is needed.
                                if (difference == items) {
                                    wearerInventory.setQtyToBeReturnedDecreaseMax(0);
                                }
                                if (differenceFree == itemsFree) {
                                    wearerInventory.setQtyToBeReturnedDecreaseFree(0);
                                }
                                // A non-positive difference with flagged items calls
                                // attachOrRemoveFlagUniqueItem with true and resets the quantity;
                                // this is reached only when the other difference opened the block.
                                if (difference <= 0 && items > 0) {
                                    pdWearerInventory.attachOrRemoveFlagUniqueItem(wearerInventory, true, false, null);
                                    wearerInventory.setQtyToBeReturnedDecreaseMax(0);
                                }
                                if (differenceFree <= 0 && itemsFree > 0) {
                                    pdWearerInventory.attachOrRemoveFlagUniqueItem(wearerInventory, true, true, null);
                                    wearerInventory.setQtyToBeReturnedDecreaseFree(0);
                                }
                            }
                        }
                    }
                    // The requested maximum is stored last, after the return quantities were
                    // computed from the stored one.
                    wearerInventory.setMaxInventory(wearerInventoryWS.getMaxInventory());
                    pdWearerInventory.store(wearerInventory);

                } else {
                    codeError = "ABS005";
                }
            }

        } catch (ServerArchipelException | ABSWebServiceException ex) {

            ExceptionHandlerServer.handleWithLogOnly(ex, "Error on Decrease wearer inventory function!");
            // The failure is reported as WRR000; the early return still runs finally, which copies
            // it into the response.
            codeError = "WRR000";
            return;
        } finally {
            msgResponse.setCode(codeError);
        }
    }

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
		// The response data is the logged data on replay. Otherwise it is the generated
		// inventories and work order as XML, or the raw request when the employment was not
		// resolved.
		String response = "";
		WorkOrder workOrder = null;

		// Variables to store the message to log when the operation is getting finished
		String msgError = "";
		String codeAdditional = "";
		String returnCode = CODE_OK;
		WearerEmployment wearerEmployment = null;
		ReasonCode reasonCode = null;
		WorkOrder wo = null;
		boolean createWebServiceLog = true;
		// Reset per request because productSizeChange appends to it.
		selections = new ArrayList();
		ReplacementRenewalProcedure replren = null;

		try
		{
			initializeWebServiceForUsage(hasWS_WEARERINVENTORY, "WS_WEARERINVENTORY");
			returnCode = CODE_OK;

			// Check whether the webServiceLog already exists.
			WebServiceLog wsLog = pdWebServiceLog.getWebSrvLog(messageID, application);

			Date today = new Date(System.currentTimeMillis());

			if (wsLog != null && wsLog.getReturnCode().equals(CODE_OK) && wsLog.getFunction().equalsIgnoreCase(function)
					&& ABSUtil.getDaysBetween(today, new Date(wsLog.getRequestTimestamp().getTime())) <= 1) 
			
			{
				msgResponse.setMessageID(messageID);
				returnCode = wsLog.getReturnCode() + " - " + MSG_RECORD_PROCESSED;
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

			// The first work order sent provides reason code, reference, remark, delivery source
			// and the customer-owned flag. Its reason code is resolved and loaded, and WRR017
			// replaces any earlier code when that fails.
			if (we.getWorkOrderList() != null && we.getWorkOrderList().size() >= 1)
			{
				long reasonCodeID = -1;
				wo = we.getWorkOrderList().get(0);
				try
				{
					reasonCodeID = HelperService.getIDByCode("REASONCODE", "CODE", "REASONCODE_ID", wo.getReasonCode().getCode());
					reasonCode = new ReasonCode(reasonCodeID);
					pdReasonCode.load(reasonCode);
					wo.setReasonCode(reasonCode);
				}
				catch (Exception e)
				{
					if (levelLog != NEVER_LOG)
						ExceptionHandlerServer.handleWithLogOnly(e, "");
					msgResponse.setCode("WRR017");
				}
			}

			if (msgResponse.getCode().equals(""))
			{
				// A request without inventory lines throws here and ends in the catch block.
				Iterator it = we.getWearerInventories().iterator();
				String code = "";
				Date currentDate = new Date(System.currentTimeMillis());
				while (msgResponse.getCode().equals("") && it.hasNext())
				{
					// productSizeChange adds one replacement to selections per accepted line and
					// writes its code into msgResponse, ending the loop at the first error.
					productSizeChange(wearerEmployment, (WearerInventory) it.next());
				}

				// deliverFrom is read from the first work order; 0 to 2 is accepted, and other
				// values give ABS005.
				int deliverFrom = (int) wo.getDeliverFrom();
				boolean deliverFromCond = (deliverFrom >= 0 && deliverFrom <= 2);

				if (!deliverFromCond)
				{
					msgResponse.setCode("ABS005");
				}

				if (msgResponse.getCode().equals(""))
				{
					replren = Main.getBean(ReplacementRenewalProcedure.class);

					// All collected replacements are generated in one call for the customer and
					// wearer, with today and tomorrow as the two date arguments, the default
					// priority and the phased-delivery rule applied.
					ArrayList workOrders = replren.replaceSelectionsOnTrans(null, true, wearerEmployment.getWearer().getCustomer().getID(), selections, false, wo.getReferenceNumber(),
							currentDate, ABSUtil.getDatePlusDays(currentDate, 1), wo.getReasonCode(), deliverFrom, wo.isCustomerOwned(), false, 2, wo.getRemark(), false, null, -1, wearerEmployment
									.getWearer().getID(), false, webUser, false, 1, calculatePhasedDelivery(wearerEmployment.getWearer(), wo), getDefaultOrderPriority().getID(), -1, null,
							ABSUtil.getABSMaxDate(), null, -1, false);
					if (workOrders != null && workOrders.size() != 0)
					{
						workOrder = (WorkOrder) workOrders.get(0);
						// Commits only when at least one work order came back; an empty result
						// gives WRRW050.
						Transaction.commit();

					}
					else
					{
						msgResponse.setCode("WRRW050");
						ExceptionHandlerServer.addToLog(" no workOrders after replacement are created   " );
					}
				}
				
				// The catalogue message is set here only on this path; finally replaces it when a
				// code is present.
				msgError = ErrorMessages.getInstance().getMessage(msgResponse.getCode());

			}
		}
		catch (Exception e)
		{
			// The message becomes the exception text truncated to 1000 characters, unless finally
			// finds a code.
			Transaction.rollback();

			returnCode = CODE_ERROR;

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
				if (msgResponse.getCode() != null && !msgResponse.getCode().equals(""))
				{
					returnCode = CODE_ERROR;
					msgError = ErrorMessages.getInstance().getMessage(msgResponse.getCode()) + codeAdditional;
				}

				if (wearerEmployment != null)
				{
					try
					{
						ArrayList generatedInvs = null;
						// Inventories generated by the replacement are read from the procedure
						// only when it was created.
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
					response = msgRequest;
				}

				msgResponse.setMessageID(messageID);
				msgResponse.setResponseCode(returnCode);
				msgResponse.setMessage(msgError);

				if (createWebServiceLog)
				{
					if (returnCode.indexOf("OK - Record already processed") >= 0)
					{
						msgResponse.setResponseCode(CODE_OK);
						msgResponse.setMessage(MSG_RECORD_PROCESSED);
						logger.debug("InterfaceBOSWebSrvWearer.prodSizeChange " + messageID + "Record already processed");
					}
					else
					{
						isProcessedWebServiceLog(messageID, TRANSACTIONTYPE_UPDATE, function, application, customer, webUser, returnCode, msgResponse.getCode(), msgError, response, null, null);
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

    /**
     * Validates one size-change line and, if valid, adds to selections a ReplacementRenewal from
     * the current product and size to the new ones. First the current line must exist, have no
     * uncompleted work orders and be listed. Then the new product, or the current one when no code
     * is sent, must be valid and listed. The new size must exist, be listed and not already be
     * held by the employment. Finishing method, dates, emblem, quality grade and season follow.
     * finally writes the result code into msgResponse.
     */
    private void productSizeChange(WearerEmployment wearerEmployment, WearerInventory wearerInventoryWS) throws ServerArchipelException {
        String codeError="";
        WearerInventory wearerInventoryOld=null;
        try {
            long wearerInventoryID = 0;
            long prodID = 0;
            if (codeError.equals("")) {
                //quick exist - assignment
                try {
                    // The first lookup uses product and employment only; a missing product or line
                    // gives WRR028.
                    prodID = HelperService.getIDByCode("PRODUCT", "CODE", "PRODUCT_ID", wearerInventoryWS.getProduct().getCode());
                    wearerInventoryID = HelperService.getIDByCode("WEARERINVENTORY", "WEARERINVENTORY_ID", 2, new String[]{"PRODUCT_ID", "WEAREREMPLOYMENT_ID"}, new Object[]{prodID, wearerEmployment.getID()});
                    if (wearerInventoryID == 0) {
                        codeError = "WRR028";
                    }
                } catch (Exception ex) {
                    codeError = "WRR028";
                }
            }
            long sizeID = 0;
            ProductListPerCustomer plpcSize = null;
            if (codeError.equals("")) {
                //quick exist - assignment
                try {
                    sizeID = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", wearerInventoryWS.getSizeDefinition().getCode());
                    wearerInventoryID = HelperService.getIDByCode("WEARERINVENTORY", "WEARERINVENTORY_ID", 3, new String[]{"PRODUCT_ID", "SIZEDEFINITION_ID", "WEAREREMPLOYMENT_ID"}, new Object[]{prodID, sizeID, wearerEmployment.getID()});
                    if (wearerInventoryID == 0) {
                        codeError = "WRR028";
                    } else {
                        //check if there are not completed workorders for the knowledge refence...
                        ArrayList existsNotCompletedWO = pdWorkOrder.existsNotCompletedWorkOrders(wearerEmployment.getID(), prodID, sizeID, -1);
                        // Any uncompleted work order for this employment, product and size blocks
                        // the change with WRR027.
                        if (existsNotCompletedWO.size() > 0) {
                            codeError = "WRR027";
                        } else {
                            // The current line must be on the product list at the sent active date
                            // (PLC002); plpcSize later supplies the default finishing method.
                            plpcSize = pdProductListPerCustomer.getProductListPerCustomer(wearerInventoryWS.getDateActive(), wearerEmployment.getWearer().getCustomer().getID(), prodID, sizeID, -1, -1, true, true);
                            if (plpcSize == null) {
                                codeError = "PLC002";//Knowledge ref does not exists
                            }
                        }
                    }
                } catch (Exception ex) {
                    codeError = "WRR028";
                }
            }
            long newProdID = 0;
            if (codeError.equals("")) {
                try {
                    // A new product code of null keeps the current product. A sent one must have
                    // type of merchandise 2, be active and be on the product list (PLC001).
                    if (wearerInventoryWS.getNewProduct().getCode() != null) {
                        newProdID = HelperService.getIDByCode("PRODUCT", "CODE", "PRODUCT_ID", wearerInventoryWS.getNewProduct().getCode());
                        Product newProd = pdProduct.getInfoProduct(newProdID);
                        if ((newProd.getTypeOfMerchandise() != 2) || (!newProd.isActive())) {
                            codeError = "PRD001";
                        }
                        if (codeError.equals("")) {
                            //check plpc
                            ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(wearerInventoryWS.getDateActive(), wearerEmployment.getWearer().getCustomer().getID(), newProdID);
                            if (plpc == null) {
                                codeError = "PLC001";
                            }
                        }
                    } else {
                        newProdID = prodID;
                    }
                } catch (Exception ex) {
                    codeError = "PRD001";
                }
            }
            long newSizeID = 0;
            ProductListPerCustomer newPlpcSize = null;
            if (codeError.equals("")) {
                //check size
                try {
                    newSizeID = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", wearerInventoryWS.getNewSizeDefinition().getCode());
                    // Size code "*" is rejected with PRD002 even when it resolves.
                    if ((!pdProductSize.existsProductSize(newProdID, newSizeID)) || wearerInventoryWS.getNewSizeDefinition().getCode().equals("*")) {
                        codeError = "PRD002";
                    } else {
                    //check plpc2
                        newPlpcSize = pdProductListPerCustomer.getProductListPerCustomer(wearerInventoryWS.getDateActive(), wearerEmployment.getWearer().getCustomer().getID(), newProdID, newSizeID, -1, -1, true, true);
                        if (newPlpcSize == null) {
                            codeError = "PLC002"; //knowledgereference does not exists
                        }
                        // WRR033 is set when the employment already has an inventory for the new
                        // product and size, replacing a PLC002 found just before.
                        if (pdWearerInventory.getWearerInventory(wearerEmployment.getID(), newProdID, newSizeID)!=null){
                            codeError = "WRR033"; //new product allready an inventory at this wearer
                        }
                    }
                } catch (Exception ex) {
                    codeError = "PRD002";
                }
            }
            long fmID = 0;
            if (codeError.equals("")) {
                //0 = can be ok, but default...
                if ((wearerInventoryWS.getFinishingMethod() != null) && (wearerInventoryWS.getFinishingMethod().getCode() != null) && (!wearerInventoryWS.getFinishingMethod().getCode().equals(""))) {
                    try {
                        fmID = HelperService.getIDByCode("FINISHINGMETHOD", "CODE", "FINISHINGMETHOD_ID", wearerInventoryWS.getFinishingMethod().getCode());
                        // The finishing method is checked against the current product and size,
                        // not the new ones; without a sent method, the current line's product list
                        // method is taken.
                        if (!pdProductFinishingMethod.existsFinMethodSize(prodID, fmID)) {
                            codeError = "PRD003";
                        } else {
                            ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(wearerInventoryWS.getDateActive(), wearerEmployment.getWearer().getCustomer().getID(), prodID, sizeID, fmID, -1, false, true);
                            if (plpc == null) {
                                codeError = "PLC003"; //knowledgereference does not exists
                            }
                        }
                    } catch (Exception ex) {
                        codeError = "PRD003";
                    }
                } else {
                    fmID = plpcSize.getFinishingMethod().getID();
                }
            }
            Wearer wearer = wearerEmployment.getWearer();
            // A sent active date before the wearer's active date gives WRR013.
            if (codeError.equals("") && (wearerInventoryWS.getDateActive() != null) && (ABSUtil.compareSQLDates(wearer.getDateActive(), wearerInventoryWS.getDateActive()) > 0)) {
                codeError = "WRR013";
            }
            long emblemTemplateID = 0;
            if (codeError.equals("") && (wearerInventoryWS.getEmblemTemplate() != null)) {
                try {
                    if ((!wearerInventoryWS.getEmblemTemplate().getCode().equals("")) && (!wearerInventoryWS.getEmblemTemplate().getCode().equalsIgnoreCase("DEFAULT"))) {
                        emblemTemplateID = HelperService.getIDByCode("EMBLEMTEMPLATE", "EMBLEMTEMPLATE_ID", "CODE", wearerInventoryWS.getEmblemTemplate().getCode(), "CUSTOMER_ID", wearerEmployment.getWearer().getCustomer().getID());
                    } else {//default
                        // "DEFAULT" takes the emblem from the new product list entry; an empty
                        // code leaves none.
                        if (wearerInventoryWS.getEmblemTemplate().getCode().equalsIgnoreCase("DEFAULT") && (newPlpcSize.getEmblemTemplate() != null)) {
                            emblemTemplateID = newPlpcSize.getEmblemTemplate().getID();
                        }
                    }
                } catch (Exception ex) {
                    codeError = "WRR014";
                }
            }
            long qualityGradeID = 0;
            if (codeError.equals("")) {
                //0 can be ok
                try {
                    if ((wearerInventoryWS.getSpecialGrade() != null) && (!wearerInventoryWS.getSpecialGrade().getCode().equals(""))) {
                        qualityGradeID = HelperService.getIDByCode("QUALITYGRADE", "CODE", "QUALITYGRADE_ID", wearerInventoryWS.getSpecialGrade().getCode());
                        if (qualityGradeID == 0) {
                            codeError = "WRR015";
                        }
                    }
                } catch (Exception ex) {
                    codeError = "WRR015";
                }

            }
            long seasonID = 0;
            if (codeError.equals("") && (wearerInventoryWS.getSeason() != null) && (!wearerInventoryWS.getSeason().getCode().equals(""))) {
                //quick exist - assignment
                try {
                    seasonID = HelperService.getIDByCode("SEASON", "CODE", "SEASON_ID", wearerInventoryWS.getSeason().getCode());
                } catch (Exception ex) {
                    codeError = "WRR016";
                }

            }

            if (codeError.equals("")) {
                try {
                    // The current line is loaded in full because its maximum is needed when -999
                    // is sent.
                    wearerInventoryID = HelperService.getIDByCode("WEARERINVENTORY", "WEARERINVENTORY_ID", 3, new String[]{"PRODUCT_ID", "SIZEDEFINITION_ID", "WEAREREMPLOYMENT_ID"}, new Object[]{prodID, sizeID, wearerEmployment.getID()});
                    if (wearerInventoryID == 0) {
                        codeError = "ABS002";
                        ExceptionHandlerServer.addToLog(" no wearerInventory defined for : prodID " + prodID + " sizeID " + sizeID + " emplWearer " + wearerEmployment.getID());
                    } else {
                        wearerInventoryOld = new WearerInventory(wearerInventoryID);
                        pdWearerInventory.load(wearerInventoryOld);
                    }

                } catch (Exception ex) {
                    codeError = "ABS002";
                }
            }
            if (codeError.equals("")) {
                // The maximum must be 1 to 999 or -999, and changes per week 0 to 999 or -999.
                // Lines outside these ranges set no code and add nothing to selections.
                if (((wearerInventoryWS.getMaxInventory() >= 1) && (wearerInventoryWS.getMaxInventory() <= 999)) || (wearerInventoryWS.getMaxInventory() == -999)) {
                    if (((wearerInventoryWS.getChangesPerWeek() >= 0) && (wearerInventoryWS.getChangesPerWeek() <= 999)) || (wearerInventoryWS.getChangesPerWeek() == -999)) {
                        //try and get systemsettings
                        int intCHANGESWEEKRELATEDTOMAX = 0;

                        try {
                            intCHANGESWEEKRELATEDTOMAX = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "CHANGESWEEKRELATEDTOMAX");
                        } catch (Exception e) {
                            ExceptionHandlerServer.handle(e, "Cannot find systemsetting CHANGESWEEKRELATEDTOMAX");
                        }

                        // The replacement moves from the current product and size to the
                        // destination product and size and carries the destination attributes
                        // resolved above.
                        ReplacementRenewal replace = new ReplacementRenewal();
                        replace.setWearerEmployment(wearerEmployment);
                        replace.setEmploymentNr(wearerEmployment.getSequenceNumber());
                        replace.setProduct(new Product(prodID));
                        replace.setSize(new SizeDefinition(sizeID));

                        //to inventory
                        replace.setDestProduct(new Product(newProdID));
                        replace.setDestSize(new SizeDefinition(newSizeID));

                        if (fmID != 0) {
                            replace.setDestFinishingMethod(new FinishingMethod(fmID));
                        }
                        if (emblemTemplateID != 0) {
                            replace.setDestEmblemTemplate(new EmblemTemplate(emblemTemplateID));
                        }
                        if (qualityGradeID != 0) {
                            replace.setDestSpecialGrade(new QualityGrade(qualityGradeID));
                        }

                        // The sent dispense credit is copied as is, including -999.
                        replace.setDestDispenseCredit(wearerInventoryWS.getDispenseCredit());

                        //-999 keeps the current max inventory
                        if (wearerInventoryWS.getMaxInventory() ==-999) {
                            replace.setDestMaxInventory(wearerInventoryOld.getMaxInventory());
                        } else {
                            replace.setDestMaxInventory(wearerInventoryWS.getMaxInventory());
                        }
                        // Same changes-per-week rule as elsewhere, applied to the destination
                        // maximum: a destination maximum of 6 with -999 and setting 1 gives 3.
                        if (wearerInventoryWS.getChangesPerWeek() == -999) {
                            if (intCHANGESWEEKRELATEDTOMAX == 1) {  //related to max inventory
                                replace.setDestChangesPerWeek(replace.getDestMaxInventory() / 2);
                            } else if (intCHANGESWEEKRELATEDTOMAX == 2) {
                                replace.setDestChangesPerWeek(replace.getDestMaxInventory()); //value of changes per week = max inventory
                            }
                            //else keep value
                        } else {
                            if (intCHANGESWEEKRELATEDTOMAX == 2) {
                                replace.setDestChangesPerWeek(replace.getDestMaxInventory()); //value of changes per week = max inventory
                            } else {
                                replace.setDestChangesPerWeek(wearerInventoryWS.getChangesPerWeek());
                            }
                        }
                        if (seasonID != 0) {
                            replace.setDestSeason(new Season(seasonID));
                        }                        
                        WearerInventoryModification wearerInventoryModification = null;
                        if (wearerInventoryWS != null) {

                            // Modifications are resolved against the new product and numbered from
                            // 1 in the order sent. Each call rewrites msgResponse's code, ending
                            // the loop at the first failure.
                            Iterator it = wearerInventoryWS.getAllModifications().iterator();
                            int i = 0;
                            while (msgResponse.getCode().equals("") && (it.hasNext())) {
                                wearerInventoryModification = addWearerInventoryModification(newProdID,(WearerInventoryModification) it.next());
                                i++;
                                replace.setDestModification(i, wearerInventoryModification);
                            }
                        }

                       
                        // Only fully valid lines are queued.
                        if (codeError.equals("") && msgResponse.getCode().equals("")) {
                            selections.add(replace);
                        }
                    }
                }
            }

        } catch (Exception ex) {
            // Unexpected exceptions give ABS002 with response code ERROR.
            msgResponse.setResponseCode(CODE_ERROR);
            codeError = "ABS002";
            ExceptionHandlerServer.handleWithLogOnly(ex,"Error on Product size change function!"+ ex.getMessage());
        } finally {
            msgResponse.setCode(codeError);
        }
    }

	/**
	 * Add locker. 
	 *
	 * @param locker xml locker data
	 * @param messageID web service message id
	 * @param function web operation function name
	 * @param application web service origin application
	 * @param strCustomer customer string ID
	 * @param webUser web service user name
	 * @return web service response in text format
	 * @exception ServerArchipelException JAXBException
	 */
	@AbsTransactional(doCommit=true)	
	public String addLocker(Locker locker, String messageID, String function,
			String application, String strCustomer, String webUser)
			throws JAXBException, ServerArchipelException 
	{
		// deliveryPointID stays -1 when no delivery point code is sent, and that -1 then becomes
		// part of the locker key lookup.
		long customerID, lockerID = 0, deliveryPointID = -1;
		String codeError = "", returnCode = "", errorMsg = "", response = "";
		Date curentDate = new Date(System.currentTimeMillis());
		boolean createWebServiceLog = true;
		try
		{
			returnCode = CODE_OK;
			initializeWebServiceForUsage(this.hasWS_WEARERS, "WS_WEARERS");

			// check if already processed ...
			WebServiceLog wsLog = pdWebServiceLog.getWebSrvLog(messageID, application);
			Date today = new Date(System.currentTimeMillis());
			if (wsLog != null && wsLog.getReturnCode().equals(CODE_OK) && 
				wsLog.getFunction().equalsIgnoreCase(function) && ABSUtil.getDaysBetween(today, new Date(wsLog.getRequestTimestamp().getTime())) <= 1)
			{
				// message "id" already processed
				returnCode = CODE_OK;
				msgResponse.setMessageID(messageID);
				// Both the local return code and the response code carry the replay marker that
				// finally looks for.
				returnCode = wsLog.getReturnCode() + " - Record already processed";
				msgResponse.setResponseCode(wsLog.getReturnCode() + " - Record already processed");
				msgResponse.setCode(wsLog.getCode());
				msgResponse.setMessage("Record already processed by " + wsLog.getFunction() + " request, at date: " +  dateTimeFormat.format(wsLog.getRequestTimestamp()));
				response = wsLog.getData() != null?wsLog.getData().toString():"";
				// the logged data is returned, not the data rebuilt in finally
				return response;
			}
			else
			{
				// check if customer by number exists
				try
				{
					customerID = HelperService.getIDByCode("CUSTOMER", "CUSTOMERNUMBER", "CUSTOMER_ID", new Long(locker.getCustomer().getNumber()));
					locker.getCustomer().setID(customerID);
					pdCustomer.loadInfo(locker.getCustomer());
					// Only an inactive date strictly before today gives CUS002; an active date in
					// the future is not checked here.
					if (ABSUtil.compareSQLDates(locker.getCustomer().getDateInactive(), curentDate) < 0) codeError = "CUS002";
				} catch (Exception e)
				{
					if (levelLog != NEVER_LOG)
						ExceptionHandlerServer.handleWithLogOnly(e, "");
					codeError = "CUS001";
				}
				
				//check delivery point
				if (locker.getDeliveryPoint()!= null && locker.getDeliveryPoint().getCode() != null &&
						!locker.getDeliveryPoint().getCode().trim().equals("") && codeError.equals(""))
				{				
					try
					{
						// The delivery point code is resolved per customer; an unknown code gives
						// CUS005.
						deliveryPointID = HelperService.getIDByCode("DELIVERYPOINT", "DELIVERYPOINT_ID", new Integer(2),
								new String[] { "CUSTOMER_ID", "CODE" }, new Object[] { new Long(locker.getCustomer().getID()),  locker.getDeliveryPoint().getCode()});
						locker.getDeliveryPoint().setID(deliveryPointID);						
					} catch(Exception e)
					{
						if (levelLog != NEVER_LOG)
							ExceptionHandlerServer.handleWithLogOnly(e , "");
						codeError = "CUS005";
					}
					
				}
				
				//check if locker by bank and locker already exists
				if (codeError.equals("") && locker.getLocker() != null && !locker.getLocker().trim().equals(""))
				{
					try
					{
						// A locker with the same customer, delivery point, bank and locker number
						// gives WRR034; a lookup that throws is taken as "no such locker".
						lockerID = HelperService.getIDByCode("LOCKER", "LOCKER_ID", 4, 
								new String[]{"CUSTOMER_ID" , "DELIVERYPOINT_ID", "BANK", "LOCKER"}, new Object[] {locker.getCustomer().getID(), deliveryPointID, locker.getBank(), locker.getLocker()});
						if (lockerID > 0)
						{
							codeError = "WRR034";							
						}
					} catch(Exception e)
					{
						// The branch is entered only with an empty code, so setting it to empty
						// keeps that state.
						codeError = "";
					}
				}
				
				
				if (codeError.equals(""))
				{
					// The locker is created from the request object, with the customer and
					// delivery point IDs filled in above.
					pdLocker.create(locker);
				}
				errorMsg = ErrorMessages.getInstance().getMessage(codeError);
				if (!codeError.equals("")) returnCode = CODE_ERROR;
			}
		} catch (Exception e) 
		{
			// A caught exception sets no error code, so the response can carry ERROR with an empty
			// code.
			Transaction.rollback();
			errorMsg = ABSUtil.substr(e.getMessage(), 1000);
			returnCode = CODE_ERROR;
			if (e instanceof ABSWebServiceException)
			{
				errorMsg = ((ABSWebServiceException)e).getDetailedErrorMessage() + ((ABSWebServiceException)e).getAditionalErrorMessage();
			}
			if (levelLog != NEVER_LOG)
				ExceptionHandlerServer.handleWithLogOnly(e, "Error importing locker!");
		} finally
		{
			try
			{
				// The response is the request locker as XML; on a replay the value already
				// returned is the logged data instead.
				response = ProcessAddLocker.convertLockerToXML(locker);
			} catch (IOException e)
			{
				if (levelLog != NEVER_LOG)
					ExceptionHandlerServer.handleWithLogOnly(e, "Error when creating data field !");
			}			
			this.msgResponse.setMessageID(messageID);
			this.msgResponse.setResponseCode(returnCode);
			this.msgResponse.setCode(codeError);
			this.msgResponse.setMessage(errorMsg);
			if (createWebServiceLog)
			{
				try
				{
					// check - if already processed
					if (returnCode.indexOf("OK - Record already processed") >= 0)
					{
						this.msgResponse.setResponseCode(CODE_OK);
						this.msgResponse.setMessage(MSG_RECORD_PROCESSED);
						logger.debug("InterfaceBOSWebSrvWearer.addWearer " + messageID + this.msgResponse.getResponseCode());
					} else
					{
						// Logged as a new transaction.
						isProcessedWebServiceLog(messageID, TRANSACTIONTYPE_NEW, function, application, strCustomer, webUser, returnCode, codeError, errorMsg, response, null, null);
					}					
				} catch (Exception e2)
				{
					if (levelLog != NEVER_LOG)
						ExceptionHandlerServer.handleWithLogOnly(e2, "Error when store/create web service log record!");
				}
				
			}
		}
		return response;
	}

	/**
	 * Inactivate locker. 
	 *
	 * @param locker xml locker data
	 * @param messageID web service message id
	 * @param function web operation function name
	 * @param application web service origin application
	 * @param strCustomer customer string ID
	 * @param webUser web service user name
	 * @return web service response in text format
	 * @exception ServerArchipelException JAXBException
	 */
	@AbsTransactional(doCommit = true)
	public String inactivateLocker(Locker locker, String messageID,
			String function, String application, String strCustomer, String webUser)
			throws JAXBException, ServerArchipelException 
	{
		// wearerEmploymentIDs is filled only for WRR036, to list the locker's employments in the
		// response.
		long customerID, lockerID = 0, deliveryPointID = -1;
		String codeError = "", codeAdditional = "", returnCode = "", errorMsg = "", response = "";
		ArrayList wearerEmploymentIDs = null;
		Date curentDate = new Date(System.currentTimeMillis());
		boolean createWebServiceLog = true;
		try
		{
			returnCode = CODE_OK;
			initializeWebServiceForUsage(this.hasWS_WEARERS, "WS_WEARERS");
			// check if already processed ...
			WebServiceLog wsLog = pdWebServiceLog.getWebSrvLog(messageID, application);
			Date today = new Date(System.currentTimeMillis());
			// Same replay rule as elsewhere; this branch does not return, so the finally block
			// still runs its logging and response steps.
			if (wsLog != null && wsLog.getReturnCode().equals(CODE_OK) && 
				wsLog.getFunction().equalsIgnoreCase(function) && ABSUtil.getDaysBetween(today, new Date(wsLog.getRequestTimestamp().getTime())) <= 1)
			{
				// message "id" already processed
				returnCode = CODE_OK;				
				msgResponse.setMessageID(messageID);
				msgResponse.setResponseCode( wsLog.getReturnCode() + " - Record already processed");
				msgResponse.setCode(wsLog.getCode());
				msgResponse.setMessage("Record already processed by " + wsLog.getFunction() + " request, at date: " + dateTimeFormat.format(wsLog.getRequestTimestamp()));
				response = wsLog.getData() != null?wsLog.getData().toString():"";								
			} 
			else
			{
				// check if customer by number exists
				try
				{
					customerID = HelperService.getIDByCode("CUSTOMER", "CUSTOMERNUMBER", "CUSTOMER_ID", new Long(locker.getCustomer().getNumber()));
					locker.getCustomer().setID(customerID);
					pdCustomer.loadInfo(locker.getCustomer());
					// The customer must be active today: an active date after today, or an
					// inactive date on or before today, gives CUS002.
					if (ABSUtil.compareSQLDates(locker.getCustomer().getDateActive(), curentDate) > 0 ||
                            ABSUtil.compareSQLDates(locker.getCustomer().getDateInactive(), curentDate) <= 0) 
                        codeError = "CUS002";
				} catch (Exception e)
				{
					if (levelLog != NEVER_LOG)
						ExceptionHandlerServer.handleWithLogOnly(e, "");
					codeError = "CUS001";
				}
				
				//check delivery point
				if (locker.getDeliveryPoint()!= null && locker.getDeliveryPoint().getCode() != null &&
						!locker.getDeliveryPoint().getCode().trim().equals("") && codeError.equals(""))
				{				
					try
					{
						deliveryPointID = HelperService.getIDByCode("DELIVERYPOINT", "DELIVERYPOINT_ID", new Integer(2),
								new String[] { "CUSTOMER_ID", "CODE" }, new Object[] { new Long(locker.getCustomer().getID()),  locker.getDeliveryPoint().getCode()});
						locker.getDeliveryPoint().setID(deliveryPointID);						
					} catch(Exception e)
					{
						if (levelLog != NEVER_LOG)
							ExceptionHandlerServer.handleWithLogOnly(e , "");
						codeError = "CUS005";
					}
					
				}
				
				//inactivate locker
				Locker lockerInactivate = null;
				if (codeError.equals("") && locker.getLocker() != null && !locker.getLocker().trim().equals(""))
				{					
					try
					{
						// The locker is found by customer, delivery point (-1 when none was sent),
						// bank and number, then loaded to read its status.
						lockerID = HelperService.getIDByCode("LOCKER", "LOCKER_ID", 4, 
								new String[]{"CUSTOMER_ID" , "DELIVERYPOINT_ID", "BANK", "LOCKER"}, new Object[] {locker.getCustomer().getID(), deliveryPointID, locker.getBank(), locker.getLocker()});
						lockerInactivate = new Locker(lockerID);
						
						pdLocker.loadInfo(lockerInactivate);						
						if (lockerInactivate.getLockerStatus() == 2)// locker already inactivated
						{
							codeError = "WRR036";
						}
					} catch(Exception e)
					{
						if (levelLog != NEVER_LOG)
							ExceptionHandlerServer.handleWithLogOnly(e, "");
						// Not found gives WRR035; the message set here is recomputed in finally.
						codeError = "WRR035";
						errorMsg = ErrorMessages.getInstance().getMessage(codeError);
					}
				}
								
				// If the lookup branch above is skipped because the locker field is blank,
				// lockerInactivate is still null, and the locker is reported as not resolved.
				if (codeError.equals("") && lockerInactivate == null)
				{
					codeError = "WRR035";
				}
				if (codeError.equals(""))
				{
					//inactivate locker by locker status = 3
					lockerInactivate.setLockerStatus((short) 3);
					lockerInactivate.setRemark(locker.getRemark());
					pdLocker.store(lockerInactivate);					
				} 
			}
		} catch (ServerArchipelException | ABSWebServiceException e) 
		{
			// Only ServerArchipelException and ABSWebServiceException are caught; the latter
			// becomes ABS008, with its additional message appended in finally.
			Transaction.rollback();
			errorMsg = ABSUtil.substr(e.getMessage(), 1000);
			returnCode = CODE_ERROR;
			if (e instanceof ABSWebServiceException)
			{
				codeError = "ABS008";
				codeAdditional = ((ABSWebServiceException)e).getAditionalErrorMessage(); 
			} else
				if (levelLog != NEVER_LOG)
					ExceptionHandlerServer.handleWithLogOnly(e, "Error inactivate locker!");					
		} finally
		{
			try
			{
				if (codeError != null && codeError.equals("WRR036"))
				{
					// convert the employments held by the already inactivated locker
					wearerEmploymentIDs = pdLocker.getAllEmploymentID(lockerID);
					try
					{
						response = ProcessInactivateLocker.convertInactivateLockerToXML(wearerEmploymentIDs);
					} catch (IOException e)
					{
						if (levelLog != NEVER_LOG)
							ExceptionHandlerServer.handleWithLogOnly(e, "Error when creating data field !");
					}
				}
				if (createWebServiceLog)
				{
					try
					{
						// Any code means ERROR, and the message is rebuilt from the catalogue plus
						// any additional text before logging as an update.
						if (!"".equals(codeError)) returnCode = CODE_ERROR;
						errorMsg = ErrorMessages.getInstance().getMessage(codeError) + codeAdditional;
						isProcessedWebServiceLog(messageID, TRANSACTIONTYPE_UPDATE, function, application, strCustomer, webUser, returnCode, codeError, errorMsg, response, null, null);
					} catch (Exception e2)
					{
						if (levelLog != NEVER_LOG)
							ExceptionHandlerServer.handleWithLogOnly(e2, "Error when store/create web service log record!");
					}					
				}
			} catch (Exception e3)
			{
				if (levelLog != NEVER_LOG)
					ExceptionHandlerServer.handleWithLogOnly(e3, "Error when store/create web service log record!");
			}
			
			// Response fields are set after logging, from the final code and message.
			this.msgResponse.setMessageID(messageID);
			this.msgResponse.setResponseCode(returnCode);
			this.msgResponse.setCode(codeError);
			this.msgResponse.setMessage(errorMsg);			
		}
		return response;
	}
}//InterfaceBOSWebSrvWearer
