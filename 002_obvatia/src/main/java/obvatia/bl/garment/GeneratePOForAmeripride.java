/*
 * Approves a batch of work orders and turns their lines into purchase order headers and lines.
 * Progress goes to a callback listener and, in the approval flow, also to a scheduled process log
 * file. approveWorkOrderAndGeneratePO splits the orders into groups and approves each group
 * through GarmentService. It then hands the lines to generatePOForDirectOrder, which opens one
 * header per customer and fulfillment group, and to generatePOForDeliveryOrder, which handles
 * stock replenishment plus direct-issue lines. generatePOForPickedOrders runs a similar path for
 * picked orders. All these methods share the constructor's settings, the captured session and the
 * logProcessing field, which only the approval flow assigns.
 */
package obvatia.bl.garment;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.SupplierProduct;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.garment.IPDPurchaseOrderHeader;
import obvatia.dal.garment.IPDPurchaseOrderLine;
import obvatia.dal.garment.IPDQualityGrade;
import obvatia.dal.garment.IPDStockReservationPerGrade;
import obvatia.dal.garment.IPDStockRoom;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.garment.IPDWorkOrderLineEmblem;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDSupplier;
import obvatia.dal.product.IPDSupplierProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * With prototype scope, Spring builds a new instance for each lookup, so per-run state such as
 * logProcessing and the session captured at construction belongs to one caller.
 */
@Service
@Scope("prototype")
public class GeneratePOForAmeripride implements MethodObject {

    private HelperService helperService;

    private StockRoomService stockRoomService;
    private GarmentService garmentService;

    /**
     * Captured once, when the instance is built. Every later call uses this session's business
     * unit, plant, user profile and locale, even if the current session changes afterwards.
     */
    private Session session = AppServer.getCurrentSession();

    /**
     * Comes from the USEWORKORDERPICKING plant setting. When true, orders of apparel center group
     * 2 go to the picking list instead of the stock check, and the stock-replenishment list 5a is
     * emptied before PO generation. If the setting read fails, the field keeps its default of
     * false.
     */
    boolean useWorkOrderPicking;

    IPDProduct pdProduct;
    IPDWorkOrder pdWorkOrder;
    IPDWorkOrderLine pdWorkOrderLine;
    IPDWorkOrderLineEmblem pdWorkOrderLineEmblem;
    IPDPurchaseOrderHeader pdPurchaseOrderHeader;
    IPDPurchaseOrderLine pdPurchaseOrderLine;
    IPDSupplierProduct pdSupplierProduct;
    IPDStockRoom pdStockRoom;
    IPDSupplier pdSupplier;
    IPDQualityGrade pdQualityGrade;
    IPDStockReservationPerGrade pdStockReservationPerGrade;
    IPDCustomer pdCustomer;
    IPDProductListPerCustomer pdProductListPerCustomer;

    /**
     * Number of days subtracted from a work order's needed date to give each PO's requested date.
     * For example, with 3 days a needed date on the 20th gives a requested date on the 17th.
     */
    int defaultRequestedDelDays; // ssDEFAULTREQUESTEDDELDAYS
    /**
     * When this setting equals 1, every step 3 line goes to list 5b. In
     * generatePOForDeliveryOrder, each 5b line then gets its own new header, because the search
     * for an existing header with the same supplier is skipped.
     */
    int ssAPPARELEXPORTLAYOUT;

    ABSResourceBundle resServerMessages;
    ABSResourceBundle resWorkOrderApproval;

    public long absLogProcessJob_ID = -1;

    public final static String LOG_DIRECTORY = "processes";
    public final static String LOG_NAME = "GeneratePO";
    /**
     * Assigned only in approveWorkOrderAndGeneratePO. The picked-orders path never sets it, which
     * is why generatePOForDirectOrder checks for null before writing to the file and falls back to
     * the listener-only log.
     */
    private ScheduledProcessLogFile logProcessing = null;

    /**
     * Used to format the approval time and each work order's needed date in log lines.
     */
    private final static SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    private final static String SPACE = " ";
    private final static String NEWLINE = "\r\n";
    private final static String TAB = "\t";
    /**
     * Width of the dashed separator printed under each log column header.
     */
    private final static int LINE_LENGTH = 80;

    protected Logger logger = Logger.getLogger(getClass());

    /**
     * Reads three plant settings for the session's business unit and loads the two message bundles
     * used for all log text. Each setting is read in its own try block, so one missing setting
     * does not stop the others from loading.
     */
    public GeneratePOForAmeripride() {

        // The bundle locale takes its language from the session language code in lower case and
        // its country from the JVM default locale. For example, code "EN" with default country
        // "US" gives Locale("en", "US").
        String model = session.getCurrentLanguage().getCode();
        Locale loc = Locale.getDefault();
        String country = loc.getCountry();
        model = model.toLowerCase();

        try {
            this.defaultRequestedDelDays = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "DEFAULTREQUESTEDDELDAYS");
        }
        catch (ServerArchipelException e) {
            // A failed read falls back to 0 days, so requested dates then equal the needed dates.
            this.defaultRequestedDelDays = 0;
        }
        try {
            this.useWorkOrderPicking = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "USEWORKORDERPICKING");
        }
        catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error system setting USEWORKORDERPICKING");
        }
        try {
            this.ssAPPARELEXPORTLAYOUT = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "APPARELEXPORTLAYOUT");
        }
        catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error system setting APPARELEXPORTLAYOUT");
        }

        // Both bundles must load here, because every log line built later calls getString on them.
        this.resServerMessages = ABSResourceBundle.getBundle("ServerMessages_Res", new Locale(model, country));
        this.resWorkOrderApproval = ABSResourceBundle.getBundle("WorkOrderApproval_Res", new Locale(model, country));

    }

    /**
     * Approves the given work orders and generates their purchase orders in a fixed sequence:
     * classify into steps 1, 2 and 3; approve each group; build step 4 and 5 line lists; create
     * the POs. Approval happens before PO creation for every group. Checked
     * ServerArchipelException is handed to the exception handler. The log, the process job end
     * time and the listener are closed in finally on every exit.
     */
    public void approveWorkOrderAndGeneratePO(CallbackObject pl, ArrayList workOrders, int startRent, long lstartRentDate, ReasonCode reasonCode, boolean salesPriceDefined, double discount, String callingDlg)
            throws ServerArchipelException {

        // The rent start date goes from epoch millis to a SQL date here and is turned back into a
        // long for each approveWorkOrders call.
        java.sql.Date startRentDate = ABSUtil.fromLongToDate(lstartRentDate);

        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        logProcessing = null;

        long absLogProcessJobID = -1;
        // The log destination setting decides whether a process job record is created and is
        // passed on to the log file.
        int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(session.getCurrentBusinessUnit().getPlant());

        try {

            // if it is not "file"
            if (settingLogDestination > -1 && settingLogDestination != 1) {
                // log process
                LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
                ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(callingDlg);
                AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
                // A null job leaves the ID at -1, so the finally block skips the end-timestamp
                // update.
                absLogProcessJobID = (absLogProcessJob == null) ? -1 : absLogProcessJob.getID();
            }

            // The log file is opened before the first log line. The three-argument addLineToLog
            // calls the file directly, so it must already exist.
            logProcessing = new ScheduledProcessLogFile(LOG_NAME,
                    ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())), "", 3, absLogProcessJobID, settingLogDestination);

            proxyPL.startProcess();
            // The progress bar gets one unit per input work order.
            proxyPL.setNoOfUnitsBar(workOrders.size());

            addLineToLog(proxyPL, logProcessing, this.resWorkOrderApproval.getString("msgApprove_Work_Orders"));
            addLineToLog(proxyPL, logProcessing, this.resWorkOrderApproval.getString("msgApprove_Date_Time") + "\t" + sdf.format(Calendar.getInstance().getTime()));
            addLineToLog(proxyPL, logProcessing, this.resWorkOrderApproval.getString("msgSystem_User") + "\t" + "\t" + session.getSysUserProfile().getFullName());
            // detect the work orders type
            Iterator it = workOrders.iterator();
            ArrayList workOrdersStep1 = new ArrayList();
            ArrayList workOrdersStep2 = new ArrayList();
            ArrayList workOrdersStep2Direct = new ArrayList();
            ArrayList workOrdersStep2FromStock = new ArrayList();
            ArrayList workOrdersStep3 = new ArrayList();
            ArrayList workOrdersTemp = new ArrayList();
            ArrayList workOrdersStep2ForPicking = new ArrayList();
            ArrayList qtys = new ArrayList();
            WorkOrder wo = null;
            WorkOrderLine wol = null;
            while (it.hasNext()) {
                wo = (WorkOrder) it.next();
                // Group 1 is checked before group 2, so an order found in both lands in step 1. An
                // order found in neither goes to step 3.
                if (this.pdWorkOrder.getWorkOrderForApparelCenter(wo, 1) != null) {
                    workOrdersStep1.add(wo);
                }
                else if (this.pdWorkOrder.getWorkOrderForApparelCenter(wo, 2) != null) {
                    if (!this.useWorkOrderPicking) {
                        workOrdersStep2.add(wo);
                    }
                    else {
                        // Picking orders are marked not ordered before their approval.
                        wo.setOrdered(false);
                        workOrdersStep2ForPicking.add(wo);
                    }
                }
                else {
                    workOrdersStep3.add(wo);
                }
            }

            addWorkOrderHeaderToLog(proxyPL, logProcessing);

            // Step 1 orders are logged as direct and approved together as one batch with mode 1L.
            if ((workOrdersStep1 != null) && (workOrdersStep1.size() > 0)) {
                addWorkOrdersToLog(proxyPL, logProcessing, workOrdersStep1, true);
                this.garmentService.approveWorkOrders(proxyPL, workOrdersStep1, 1L, startRent, ABSUtil.fromDateToLong(startRentDate), reasonCode, salesPriceDefined, discount, true, true);
            }

            // This list is filled only when useWorkOrderPicking is true. Otherwise both calls run
            // on an empty list. When it is filled, the orders are approved with mode 2L and logged
            // as stock.
            addWorkOrdersToLog(proxyPL, logProcessing, workOrdersStep2ForPicking, !this.useWorkOrderPicking);
            this.garmentService.approveWorkOrders(proxyPL, workOrdersStep2ForPicking, (this.useWorkOrderPicking ? 2L : 1L), startRent, ABSUtil.fromDateToLong(startRentDate), reasonCode, salesPriceDefined, discount, false, false);

            // Step 2 orders are sorted by needed date, then work order number, so they are checked
            // and approved earliest-needed first.
            Collections.sort(workOrdersStep2, new WOComparator());
            Iterator itWorkOrdersStep2 = workOrdersStep2.iterator();

            while (itWorkOrdersStep2.hasNext()) {
                wo = (WorkOrder) itWorkOrdersStep2.next();
                // Lines are reloaded from the database. Step 4 later iterates these same line
                // lists for orders that end up direct.
                wo.setAllWorkOrderLines(this.pdWorkOrderLine.loadAll(wo.getID(), true, true));

                // -1 is passed to the stock query when the order has no processing stockroom.
                long processingStockRoomID = -1;

                if (wo.getProcessingStockRoom() != null) {
                    processingStockRoomID = wo.getProcessingStockRoom().getID();
                }

                // These counters restart for each work order. Only the counts of available and
                // reserved lines decide the outcome.
                int m_rowsAvailable = 0;
                int m_rowsReserved = 0;
                Iterator itWOL = null;
                int m_toBeDelivered = 0;
                long m_physical = 0;
                long m_reserved = 0;

                if (wo.getAllWorkOrderLines() != null) {
                    itWOL = wo.getAllWorkOrderLines().iterator();

                    while (itWOL.hasNext()) {
                        wol = (WorkOrderLine) itWOL.next();

                        // Net quantity to deliver. For example, 10 ordered and 2 cancelled gives
                        // 8. Fully cancelled lines are skipped and count neither way.
                        m_toBeDelivered = wol.getQuantityOrdered() - wol.getQuantityCancelled();

                        if (m_toBeDelivered == 0) {
                            continue;
                        }

                        long customerID = 0;
                        customerID = (wo.getCustomer() != null) ? wo.getCustomer().getID() : 0;

                        // The customer ID is kept for the stock query only if the customer's
                        // related value is positive and the product, size and finishing method are
                        // in that customer's product list. Otherwise the query uses 0.
                        if ((customerID > 0) && (this.pdCustomer.getCustomerRelatedValue(customerID) <= 0)) {
                            customerID = 0;
                        }

                        if ((customerID > 0)
                                && (!this.pdProductListPerCustomer.getPLPCCustomerRelated(customerID, wol.getProduct().getID(), wol.getSizeDefinition().getID(), wol.getFinishingMethod().getID()))) {
                            customerID = 0;
                        }
                        // The returned list holds physical stock at index 0 and reserved stock at
                        // index 1, both as Long.
                        qtys = this.pdStockRoom.getPhysicalAndReservedStock(customerID, wo.isCustomerOwned(), wol.getProduct().getID(), wol.getSizeDefinition().getID(), wol
                                .getRequestedGrade().getPriority(), wol.isCodeUniquely(), processingStockRoomID, wol.getID());

                        m_physical = ((Long) qtys.get(0)).longValue();
                        m_reserved = ((Long) qtys.get(1)).longValue();

                        // One short line decides the whole order. For example, 8 needed against 5
                        // physical resets both counters and stops checking, so the order goes
                        // direct even if earlier lines fitted.
                        if (m_toBeDelivered > m_physical) {
                            m_rowsAvailable = 0;
                            m_rowsReserved = 0;
                            break;
                        }
                        // Check if Reserved > Physical
                        if (m_reserved <= m_physical) {
                            m_rowsAvailable++;
                        }
                        else {
                            m_rowsReserved++;
                        }
                    }
                }

                // Availability is set to 1 only when no line was reserved and at least one line
                // was available. An order whose lines were all fully cancelled has both counts at
                // 0 and is not set here.
                if ((m_rowsReserved == 0) && (m_rowsAvailable > 0)) {
                    wo.setAvailability(1);
                }

                // Each step 2 order is approved alone, in a one-element list, so approvals follow
                // the sorted order.
                workOrdersTemp = new ArrayList();
                workOrdersTemp.add(wo);

                // A from-stock order is approved with mode 2L and logged as stock. Any other order
                // is approved with mode 1L, logged as direct and kept for step 4.
                if (wo.getAvailability() == 1) {
                    workOrdersStep2FromStock.add(wo);
                    addWorkOrderToLog(proxyPL, logProcessing, wo, false);
                    this.garmentService.approveWorkOrders(proxyPL, workOrdersTemp, 2L, startRent, ABSUtil.fromDateToLong(startRentDate), reasonCode, salesPriceDefined, discount, true,
                            false);
                }
                else {
                    workOrdersStep2Direct.add(wo);
                    addWorkOrderToLog(proxyPL, logProcessing, wo, true);
                    this.garmentService.approveWorkOrders(proxyPL, workOrdersTemp, 1L, startRent, ABSUtil.fromDateToLong(startRentDate), reasonCode, salesPriceDefined, discount, true,
                            false);
                }

            }

            // Step 3 orders are logged as stock. Approval with mode 2L runs only when the list is
            // non-empty.
            addWorkOrdersToLog(proxyPL, logProcessing, workOrdersStep3, false);

            if ((workOrdersStep3 != null) && (workOrdersStep3.size() > 0)) {
                this.garmentService.approveWorkOrders(proxyPL, workOrdersStep3, 2L, startRent, ABSUtil.fromDateToLong(startRentDate), reasonCode, salesPriceDefined, discount, true, false);
            }

            // step 4 = step 1 + step 2 Direct
            ArrayList workOrdersStep4 = new ArrayList();
            ArrayList workOrderLinesStep4 = new ArrayList();
            ArrayList workOrderLinesStep5a = new ArrayList();
            ArrayList workOrderLinesStep5b = new ArrayList();

            // Step 4 combines step 1 orders with the step 2 orders that could not be served from
            // stock.
            workOrdersStep4.addAll(workOrdersStep1);
            workOrdersStep4.addAll(workOrdersStep2Direct);

            Iterator itWorkOrdersStep4 = workOrdersStep4.iterator();
            Iterator itWorkOrderLinesStep4 = null;

            while (itWorkOrdersStep4.hasNext()) {
                wo = (WorkOrder) itWorkOrdersStep4.next();
                itWorkOrderLinesStep4 = wo.getAllWorkOrderLines().iterator();

                while (itWorkOrderLinesStep4.hasNext()) {
                    wol = (WorkOrderLine) itWorkOrderLinesStep4.next();
                    // The back-reference is needed because the comparator and
                    // generatePOForDirectOrder reach the customer and needed date through
                    // wol.getWorkOrder().
                    wol.setWorkOrder(wo);

                    // A null fulfillment group converts to 0 here. Lines of group 4 are moved to
                    // list 5b; every other line stays in step 4.
                    if (ABSUtil.toInt(wol.getFulfillmentGroup(), 0) == 4) {
                        workOrderLinesStep5b.add(wol);
                    }
                    else {
                        workOrderLinesStep4.add(wol);
                    }
                }
            }

            // Sorting by customer, then fulfillment group, puts equal keys next to each other.
            // generatePOForDirectOrder opens a new header only when that key changes, so unsorted
            // input would split headers.
            Collections.sort(workOrderLinesStep4, new WOLApparelCenterComparator());

            addPurchaseOrderHeaderToLog(proxyPL, logProcessing);
            generatePOForDirectOrder(proxyPL, workOrderLinesStep4);

            // step 5 = step 3 - what is on stock
            Iterator itWorkOrdersStep3 = workOrdersStep3.iterator();
            Iterator itWorkOrderLinesStep3 = null;

            while (itWorkOrdersStep3.hasNext()) {
                wo = (WorkOrder) itWorkOrdersStep3.next();
                if (wo.getAllWorkOrderLines() != null) {
                    itWorkOrderLinesStep3 = wo.getAllWorkOrderLines().iterator();

                    while (itWorkOrderLinesStep3.hasNext()) {
                        wol = (WorkOrderLine) itWorkOrderLinesStep3.next();
                        wol.setWorkOrder(wo);
                        // With export layout 1, step 3 lines go to the direct list 5b. Otherwise
                        // they go to 5a, the stock-replenishment list.
                        if (this.ssAPPARELEXPORTLAYOUT == 1) {
                            workOrderLinesStep5b.add(wol);
                        }
                        else {
                            workOrderLinesStep5a.add(wol);
                        }
                    }
                }
            }

            // generate purchase orders for W/O What is in STOCK
            if (this.useWorkOrderPicking) {
                // With picking on, no stock replenishment is generated. Lines in 5b are still
                // processed.
                workOrderLinesStep5a = new ArrayList();
            }

            // The delivery-order generator is skipped only when both lists are empty.
            if ((workOrderLinesStep5a.size() > 0) || (workOrderLinesStep5b.size() > 0)) {
                generatePOForDeliveryOrder(proxyPL, workOrderLinesStep5a, workOrderLinesStep5b);
            }

        }
        catch (ServerArchipelException e) {
            // Only ServerArchipelException is caught here. Other exceptions propagate, but the
            // finally block still runs.
            ExceptionHandlerServer.handle(e);
        }
        finally {
            // A failure while closing the log is only logged, so the job end time and endProcess
            // still run.
            try {
                if (logProcessing != null) {
                    logProcessing.end();
                }
            }
            catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, this.resServerMessages.getString("Error_closing_log"));
            }

            // The end timestamp is written only when a process job record was created at the
            // start.
            if (absLogProcessJobID > 0) {
                Main.getBean(LogProcessJob.class).updateAbsLogProcessJobForEndTimestamp(absLogProcessJobID);
            }

            // Always reached, so the client's progress listener is told the process ended.
            proxyPL.endProcess(this.session);
        }

    }

    /**
     * Creates one purchase order header per run of lines with the same customer and fulfillment
     * group, all for the apparel center supplier and stockroom. It adds one direct-issue line per
     * work order line. The input must already be sorted by WOLApparelCenterComparator. Each line
     * is persisted, added to the header amount and linked back to its work order line before the
     * next line is read.
     */
    private void generatePOForDirectOrder(ProxyCallbackProgressListener proxyPL, ArrayList workOrderLinesStep4) throws ServerArchipelException {

        PurchaseRequestGenerator purchaseRequestGenerator = Main.getBean(PurchaseRequestGenerator.class);

        Iterator it = workOrderLinesStep4.iterator();
        // The -999 start keys make the first line's key differ from the previous one, so a header
        // is opened. An ID of -1 marks the placeholder header as not yet created.
        Customer prevCustomer = new Customer(-999);
        Integer prevFulfillmentGroup = new Integer(-999);
        PurchaseOrderHeader po = new PurchaseOrderHeader(-1);
        PurchaseOrderLine pol = null;
        StockRoomSupplier stockRoomSupplier = null;
        WorkOrderLine wol = null;
        Supplier supplier = null;
        Currency currency = null;
        SupplierProduct sp = null;
        SupplierProduct supplierProduct = null;

        // One supplier and stockroom pair serves every header created in this call.
        stockRoomSupplier = this.pdSupplier.getSupplierForApparelCenter();

        // Every line gets the highest-priority quality grade.
        QualityGrade grade = this.pdQualityGrade.getQualityGradeForHighPriority(true, false);
        // Both PO status IDs are looked up by code in the session locale. The header gets one or
        // the other depending on the supplier's displayInactive flag.
        long statusNewID = AppServer.getInstance().getStatusID("PO", "10", this.session.getLocale());
        long statusWaitingApprovalID = AppServer.getInstance().getStatusID("PO", "05", this.session.getLocale());
        Status statusNew = new Status(statusNewID);
        Status statusWaitingApproval = new Status(statusWaitingApprovalID);

        while (it.hasNext()) {
            wol = (WorkOrderLine) it.next();

            if (wol == null)
                continue;

            // Looks up the apparel center supplier's product entry for this size. It supplies the
            // supplier codes on the line and is null when there is no apparel center supplier.
            sp = (stockRoomSupplier != null) ? this.pdSupplierProduct.getSupplierProductForSuppProdSize(stockRoomSupplier.getSupplier().getID(), wol.getProduct().getID(), wol.getSizeDefinition().getID()) : null;

            // A null customer or fulfillment group is replaced with -1 on the work order and line
            // objects themselves, so the key comparison below never dereferences null.
            if (wol.getWorkOrder().getCustomer() == null) {
                wol.getWorkOrder().setCustomer(new Customer(-1));
            }
            if (wol.getFulfillmentGroup() == null) {
                wol.setFulfillmentGroup(-1);
            }

            if ((wol.getWorkOrder().getCustomer().getID() != prevCustomer.getID()) || (wol.getFulfillmentGroup().intValue() != prevFulfillmentGroup.intValue())) {

                // The product's own supplier is fetched only to check it exists and to take its
                // currency for the header.
                supplier = this.pdProduct.getSupplierInfo(wol.getProduct().getID());

                // If either supplier is missing, a message is logged and the line is skipped
                // without updating the previous keys. The next line with the same key therefore
                // tries again to open a header. When logProcessing is null, the message goes to
                // the listener only.
                if ((stockRoomSupplier == null) || (supplier == null)) {
                    if (logProcessing != null) {
                        addPurchaseOrdersToLog(proxyPL, logProcessing, po, this.resWorkOrderApproval.getString("msgProduct") + wol.getProduct().getCode() + " "
                                + this.resWorkOrderApproval.getString("msgSize") + wol.getSizeDefinition().getCode() + " " + this.resWorkOrderApproval.getString("msgNotDefinedSupp"));
                    }
                    else {
                        addLineToLog(proxyPL, this.resWorkOrderApproval.getString("msgProduct") + wol.getProduct().getCode() + " " + this.resWorkOrderApproval.getString("msgSize")
                                + wol.getSizeDefinition().getCode() + " " + this.resWorkOrderApproval.getString("msgNotDefinedSupp"));
                    }
                    continue;
                }

                currency = supplier.getCurrency();

                // The header supplier and stockroom come from the apparel center pair. Events not
                // yet done (export, confirmation, receiving, cancellation) get the ABS max date
                // and -999 user or batch values.
                po = new PurchaseOrderHeader(-1);
                po.setPurchaseOrderNumber(-999);
                po.setSupplier(stockRoomSupplier.getSupplier());
                po.setBusinessUnit(this.session.getCurrentBusinessUnit());
                po.setStockRoom(stockRoomSupplier.getStockroom());
                po.setOrderDate(new Date(System.currentTimeMillis()));
                po.setOrderUser_id(this.session.getSysUserProfile().getID());
                // The requested date is the needed date minus defaultRequestedDelDays. With 0
                // days, it equals the needed date.
                po.setRequestedDate(ABSUtil.getDatePlusDays(wol.getWorkOrder().getNeededDate(), -1 * this.defaultRequestedDelDays));
                po.setStatus((!stockRoomSupplier.getSupplier().isDisplayInactive()) ? statusNew : statusWaitingApproval);
                po.setOrdertype(1);
                po.setExportDate(ABSUtil.getABSMaxDate());
                po.setExportUser_id(-999);
                po.setExportBatchnumber(-999);
                po.setApprovalDate(new Date(System.currentTimeMillis()));
                po.setApprovalUser_id(this.session.getSysUserProfile().getID());
                po.setConfirmDate(ABSUtil.getABSMaxDate());
                po.setConfirmedUser_id(-999);
                po.setFirstReceivingDate(ABSUtil.getABSMaxDate());
                po.setLastReceivingDate(ABSUtil.getABSMaxDate());
                po.setCustomer(null);
                po.setCurrency(currency);
                po.setOrigin(4);
                po.setCancelDate(ABSUtil.getABSMaxDate());
                po.setCancelUser_id(-999);
                po.setOrderAmount(0.00);
                po.setPlantCompany(null);
                po.setFinExpDate(null);
                po.setPurchaseorderType(stockRoomSupplier.getSupplier().getSupplierType());
                po.setSupplyingStockroom(stockRoomSupplier.getStockroom());
                po.setProcessedToWorkOrder(false);
                po.setDeliveryPointLinkId(null);
                po.setShipmentType(stockRoomSupplier.getSupplier().getShipmentType());

                // create returns the new header ID, which the lines below reference.
                po.setID(this.pdPurchaseOrderHeader.create(po));

                if (logProcessing != null) {
                    addPurchaseOrdersToLog(proxyPL, logProcessing, po, null);
                }
                else {
                    addLineToLog(proxyPL, po.getPurchaseOrderNumber() + "\t" + "\t" + po.getSupplier().getSupplierNumber() + " " + po.getSupplier().getName());
                }
            }

            // The purchase price comes from a separate supplier product lookup through
            // PurchaseRequestGenerator. It is null when the supplier, product or size is missing.
            if ((stockRoomSupplier.getSupplier() == null) || (wol.getProduct() == null) || (wol.getSizeDefinition() == null)) {
                supplierProduct = null;
            }
            else {
                supplierProduct = purchaseRequestGenerator.getSupplierProduct(stockRoomSupplier.getSupplier().getID(), wol.getProduct().getID(), wol.getSizeDefinition().getID(), true);
            }

            pol = new PurchaseOrderLine(-1);
            pol.setPurchaseOrderHeader(po);
            pol.setProduct(wol.getProduct());
            pol.setSizeDefinition(wol.getSizeDefinition());
            pol.setQualityGrade(grade);
            pol.setSupplierProductCode((sp != null) ? sp.getSupplierProductCode() : null);
            pol.setSupplierSizeCode((sp != null) ? sp.getSupplierSizeCode() : null);
            // The whole net quantity is direct issue and the stock part is 0. For example, 12
            // ordered and 2 cancelled gives ordered 10 and direct issue 10.
            pol.setQuantityOrdered(wol.getQuantityOrdered() - wol.getQuantityCancelled());
            pol.setQuantityOrderedStock(0);
            pol.setQuantityOrderedDirrectIssue(wol.getQuantityOrdered() - wol.getQuantityCancelled());
            pol.setQuantityReceived(0);
            pol.setQuantityCancelled(0);
            pol.setQuantityConfirmed(0);
            // The price falls back to 0.00 when there is no supplier product or no actual price,
            // so the line adds nothing to the header amount.
            pol.setPurchasePrice((supplierProduct != null) && (supplierProduct.getActualPrice() != null) ? supplierProduct.getActualPrice().getPrice() : 0.00);
            pol.setConfirmedDate(ABSUtil.getABSMaxDate());
            pol.setConfirmationUser_id(-999);
            pol.setUniqueitem(false);
            pol.setRemark(wol.getInstructions());
            pol.setTaxCode(null);
            pol.setTurnoverGroup(null);
            pol.setPacking(0);
            pol.setFinExpDate(null);
            pol.setFinExpQtyOrdered(0);
            pol.setFinExpQtyCancelled(0);
            pol.setID(this.pdPurchaseOrderLine.create(pol));

            // calculate and set the order amount into purchase order header
            po.setOrderAmount(po.getOrderAmount() + pol.getQuantityOrdered() * pol.getPurchasePrice());

            // model concurency check
            POUpdateInfo poupd = this.pdPurchaseOrderHeader.lockAndGetUpdateInfo(po);
            // The lock's user and timestamp are copied onto the header so the store below passes
            // the concurrency check. This happens for each line, so the header is stored again
            // after every line.
            po.setSystemUserID(poupd.getSystemUserID());
            po.setTimestamp(poupd.getTimestamp());

            // store into database information about purchase order header
            this.pdPurchaseOrderHeader.store(po);

            // Links the work order line to the new purchase order line by writing its ID into the
            // PURCHASEORDERLINE_ID column.
            this.pdWorkOrderLine.updateColumn("WORKORDERLINE", "WORKORDERLINE_ID", Long.valueOf(wol.getID()), "PURCHASEORDERLINE_ID", Long.valueOf(pol.getID()), 2);

            // stockCore - Passive stock and work order interaction
            if (wol.getProduct().isRecordPassiveStock()) {
                // The stock definition per item for the header stockroom, product and size is
                // fetched or created. If that succeeds, the reservation per grade is fetched or
                // created and its direct-issue quantity updated. Non-positive IDs skip these
                // updates.
                long sdpiID = this.stockRoomService.createOrGetStockDefinitionPerItem(po.getStockRoom().getID(), pol.getProduct().getID(), pol.getSizeDefinition().getID(), -1, false,
                        true);

                if (sdpiID > 0) {
                    long srgID = this.stockRoomService.createOrGetStockReservationPerGrade(sdpiID, pol.getQualityGrade().getID(), true);

                    if (srgID > 0) {
                        this.pdStockReservationPerGrade.updateQtyOrderedDirectIssue(srgID, pol.getQuantityOrdered(), pol.getQuantityOrderedDirrectIssue(), pol.isUniqueitem());
                    }

                    // The work order is marked as ordered only when a stock definition per item
                    // was obtained.
                    this.pdWorkOrder.updateColumn("WORKORDER", "WORKORDER_ID", Long.valueOf(wol.getWorkOrder().getID()), "ordered", "Y", 12);
                }
            }

            // The key is remembered only after a line was created, so the next line opens a header
            // only on a change.
            prevCustomer = wol.getWorkOrder().getCustomer();
            prevFulfillmentGroup = wol.getFulfillmentGroup();

        }

    }

    /**
     * Part A replenishes stock for list 5a. Lines are grouped into stock reservation records, and
     * a PO line is created where free stock falls below the minimum. Part B places each 5b line on
     * a header of its supplier, reusing headers in poList when the export layout is not 1. Returns
     * every header created in both parts.
     */
    public ArrayList generatePOForDeliveryOrder(ProxyCallbackProgressListener proxyPL, ArrayList workOrderLinesStep5a, ArrayList workOrderLinesStep5b) throws ServerArchipelException {

        PurchaseRequestGenerator purchaseRequestGenerator = Main.getBean(PurchaseRequestGenerator.class);
        Iterator it = workOrderLinesStep5a.iterator();
        // Collects headers from part A so part B can search them for the same supplier, and is
        // returned to the caller.
        ArrayList poList = new ArrayList();
        PurchaseOrderHeader po = new PurchaseOrderHeader(-1);
        PurchaseOrderLine pol = new PurchaseOrderLine(-1);
        Supplier prevSupplier = new Supplier(-999);
        StockRoom prevStockRoom = new StockRoom(-999);
        SupplierProduct supplierProduct = null;

        WorkOrderLine wol = null;
        WorkOrderLine wolUpdate = null;
        Iterator itWOLUpdate = null;
        ArrayList wolIDs = new ArrayList();
        ArrayList srgList = new ArrayList();
        Iterator itSrg = null;
        SrpgApparelCenter srgAC = null;
        // The -999 start values guarantee that the first qualifying record opens both a header and
        // a line.
        StockReservationPerGrade prevSrg = new StockReservationPerGrade(-999);
        long qtyRequested = 0;
        long statusNewID = AppServer.getInstance().getStatusID("PO", "10", this.session.getLocale());
        long statusWaitingApprovalID = AppServer.getInstance().getStatusID("PO", "05", this.session.getLocale());
        Status statusNew = new Status(statusNewID);
        Status statusWaitingApproval = new Status(statusWaitingApprovalID);
        QualityGrade grade = this.pdQualityGrade.getQualityGradeForHighPriority(true, false);
        Supplier supplierDirect = null;
        Iterator itPO = null;
        boolean foundPO = false;
        boolean foundPOL = false;

        while (it.hasNext()) {
            wol = (WorkOrderLine) it.next();

            if (wol == null) {
                continue;
            }
            // Null entries are skipped. Only the IDs are passed on to the reservation query.
            wolIDs.add(new Long(wol.getID()));
        }

        if (wolIDs.size() > 0) {
            // Fetches the stock reservation records for these lines, passing 4 as the second
            // argument.
            srgList = this.pdStockReservationPerGrade.getStockReservationPerGradeForApparelCenter(wolIDs, 4);

            itSrg = srgList.iterator();

            while (itSrg.hasNext()) {
                srgAC = (SrpgApparelCenter) itSrg.next();

                // A record needs a supplier, a stock definition per item and a stockroom.
                // Otherwise it is logged as skipped together with those three values.
                if ((srgAC.getSupplier() != null) && (srgAC.getStockDefinitionPerItem() != null) && (srgAC.getStockRoom() != null)) {
                    supplierProduct = purchaseRequestGenerator.getSupplierProduct(srgAC.getSupplier().getID(), srgAC.getProduct().getID(), srgAC.getSizeDefinition().getID(), true);

                    // Without a supplier product there are no codes, prices or order minimums, so
                    // the record is logged with supplier number and name and skipped.
                    if (supplierProduct == null) {
                        addLineToLog(
                                proxyPL,
                                logProcessing,
                                this.resWorkOrderApproval.getString("msgProduct")
                                        + " "
                                        + srgAC.getProduct().getCode()
                                        + " "
                                        + this.resWorkOrderApproval.getString("msgSize")
                                        + " "
                                        + srgAC.getSizeDefinition().getCode()
                                        + " "
                                        + this.resWorkOrderApproval.getString("msgNotDefinedSupp")
                                        + ((srgAC.getSupplier() != null) ? "(" + this.resWorkOrderApproval.getString("msgSupplier") + " "
                                                + srgAC.getSupplier().getSupplierNumber() + " - " + srgAC.getSupplier().getName() + ")" : ""));

                        continue;
                    }

                    // Free stock is physical minus reserved plus already ordered. For example, 10
                    // - 6 + 2 = 6 against a minimum of 10 triggers an order. Records at or above
                    // the minimum create nothing.
                    if (((srgAC.getQtyPhysicalOnStock() - srgAC.getQtyReserved() + srgAC.getQtyOrdererd()) < srgAC.getStockDefinitionPerItem().getMinQtyNew())) {

                        // A new header opens whenever supplier or stockroom differs from the
                        // previous ordering record. Records for the same pair must be adjacent in
                        // srgList to share a header.
                        if ((prevSupplier.getID() != srgAC.getSupplier().getID()) || (prevStockRoom.getID() != srgAC.getStockRoom().getID())) {

                            // The previous header is saved once more only if it was actually
                            // created and has a positive amount.
                            if ((po.getID() > 0) && (po.getOrderAmount() > 0)) {
                                this.pdPurchaseOrderHeader.storeInfo(po);
                            }

                            po = new PurchaseOrderHeader(-1);
                            po.setPurchaseOrderNumber(-999);
                            po.setSupplier(srgAC.getSupplier());
                            po.setBusinessUnit(this.session.getCurrentBusinessUnit());
                            po.setStockRoom(srgAC.getStockRoom());
                            po.setOrderDate(new Date(System.currentTimeMillis()));
                            po.setOrderUser_id(this.session.getSysUserProfile().getID());
                            po.setRequestedDate(ABSUtil.getDatePlusDays(srgAC.getWorkOrder().getNeededDate(), -1 * this.defaultRequestedDelDays));
                            po.setStatus((!srgAC.getSupplier().isDisplayInactive()) ? statusNew : statusWaitingApproval);
                            // Order type 2 applies when the record's buyer code is "AC"; otherwise
                            // it is 0. This type later decides whether supplier remarks, turnover
                            // group and packing are copied.
                            po.setOrdertype(("AC".equals(srgAC.getBuyerCode())) ? 2 : 0);
                            po.setExportDate(ABSUtil.getABSMaxDate());
                            po.setExportUser_id(-999);
                            po.setExportBatchnumber(-999);
                            po.setApprovalDate(new Date(System.currentTimeMillis()));
                            po.setApprovalUser_id(this.session.getSysUserProfile().getID());
                            po.setConfirmDate(ABSUtil.getABSMaxDate());
                            po.setConfirmedUser_id(-999);
                            po.setFirstReceivingDate(ABSUtil.getABSMaxDate());
                            po.setLastReceivingDate(ABSUtil.getABSMaxDate());
                            po.setCustomer(null);
                            po.setCurrency(srgAC.getSupplier().getCurrency());
                            po.setOrigin(4);
                            po.setCancelDate(ABSUtil.getABSMaxDate());
                            po.setCancelUser_id(-999);
                            po.setOrderAmount(0.00);
                            po.setPlantCompany(null);
                            po.setFinExpDate(null);

                            po.setPurchaseorderType(srgAC.getSupplier().getSupplierType());
                            // A supplier of type 0 gets no supplying stockroom; any other type
                            // uses the record's stockroom.
                            po.setSupplyingStockroom((srgAC.getSupplier().getSupplierType() == 0) ? null : srgAC.getStockRoom());
                            po.setProcessedToWorkOrder(false);
                            po.setDeliveryPointLinkId(null);
                            po.setID(this.pdPurchaseOrderHeader.create(po));
                            poList.add(po);

                            addPurchaseOrdersToLog(proxyPL, logProcessing, po, null);
                            prevSupplier = srgAC.getSupplier();
                            prevStockRoom = srgAC.getStockRoom();
                        }

                        // At most one line is created per stock reservation per grade. A following
                        // record with the same reservation ID creates no second line.
                        if (prevSrg.getID() != srgAC.getStockReservationPerGrade().getID()) {
                            // create the purchase order line
                            qtyRequested = srgAC.getStockDefinitionPerItem().getMinQtyNew()
                                    - (srgAC.getQtyPhysicalOnStock() - srgAC.getQtyReserved() + srgAC.getQtyOrdererd());

                            // Minimum order quantity divided by box quantity, computed in double
                            // and passed to ABSUtil.roundUp. For example, 25 / 10 = 2.5 goes to
                            // roundUp.
                            long qtySupplierProduct = ABSUtil.roundUp((double) supplierProduct.getMinOrderQty() / supplierProduct.getBoxQuantity());

                            pol = new PurchaseOrderLine(-1);
                            pol.setPurchaseOrderHeader(po);
                            pol.setProduct(srgAC.getProduct());
                            pol.setSizeDefinition(srgAC.getSizeDefinition());
                            pol.setQualityGrade(grade);
                            pol.setSupplierProductCode(supplierProduct.getSupplierProductCode());
                            pol.setSupplierSizeCode(supplierProduct.getSupplierSizeCode());

                            pol.setQuantityOrderedStock((int) qtyRequested);
                            // The direct-issue part is the record's summed work order line
                            // quantity, but only when getDeliverFrom() equals 1L on the work order
                            // of wol. Here wol still holds the last element read by the
                            // ID-collecting loop above.
                            pol
                                    .setQuantityOrderedDirrectIssue(((wol.getWorkOrder().getDeliverFrom() == 1L) ? (int) srgAC
                                            .getSumWolOrdered() : 0));
                            // Ordered quantity is the larger of requested and box-based quantity,
                            // plus direct issue. For example, max(4, 3) + 5 = 9.
                            pol.setQuantityOrdered((int) Math.max(qtyRequested, qtySupplierProduct) + pol.getQuantityOrderedDirrectIssue());

                            pol.setQuantityReceived(0);
                            pol.setQuantityCancelled(0);
                            pol.setQuantityConfirmed(0);
                            pol.setPurchasePrice((supplierProduct.getActualPrice() != null) ? supplierProduct.getActualPrice().getPrice() : 0.00);
                            pol.setConfirmedDate(ABSUtil.getABSMaxDate());
                            pol.setConfirmationUser_id(-999);
                            pol.setUniqueitem(false);

                            // Supplier remark, turnover group and packing are copied only for
                            // order types other than 2.
                            pol.setRemark((po.getOrdertype() != 2) ? supplierProduct.getRemark() : null);
                            pol.setTaxCode(null);
                            pol.setTurnoverGroup((po.getOrdertype() != 2) ? supplierProduct.getTurnoverGroup() : null);
                            pol.setPacking((po.getOrdertype() != 2) ? supplierProduct.getPacking() : 0);
                            pol.setFinExpDate(null);
                            pol.setFinExpQtyOrdered(0);
                            pol.setFinExpQtyCancelled(0);
                            pol.setID(this.pdPurchaseOrderLine.create(pol));

                            // The line is kept in the header's in-memory list so part B can find
                            // it by product and size and add to it.
                            if (po.getAllPurchaseOrderLines() == null) {
                                po.setAllPurchaseOrderLines(new ArrayList());
                            }
                            po.getAllPurchaseOrderLines().add(pol);

                            // calculate and set the order amount into purchase order header
                            po.setOrderAmount(po.getOrderAmount() + pol.getQuantityOrdered() * pol.getPurchasePrice());

                            // model concurency check
                            POUpdateInfo poupd = this.pdPurchaseOrderHeader.lockAndGetUpdateInfo(po);
                            // Same lock-then-store step as in generatePOForDirectOrder, repeated
                            // for every line created.
                            po.setSystemUserID(poupd.getSystemUserID());
                            po.setTimestamp(poupd.getTimestamp());

                            // store into database information about purchase order header
                            this.pdPurchaseOrderHeader.store(po);

                            // Every work order line behind this reservation record is linked to
                            // the one new purchase order line.
                            itWOLUpdate = srgAC.getWorkOrderLines().iterator();

                            while (itWOLUpdate.hasNext()) {
                                wolUpdate = (WorkOrderLine) itWOLUpdate.next();
                                this.pdWorkOrderLine.updateColumn("WORKORDERLINE", "WORKORDERLINE_ID", Long.valueOf(wolUpdate.getID()), "PURCHASEORDERLINE_ID", Long.valueOf(pol.getID()), 2);
                            }

                            /** stockCore ************************* */
                            if ((pol.getProduct() != null) && pol.getProduct().isRecordPassiveStock()) {
                                // Unlike the other stock paths, this call passes false as the last
                                // flag.
                                long sdpiID = this.stockRoomService.createOrGetStockDefinitionPerItem(po.getStockRoom().getID(), pol.getProduct().getID(), pol.getSizeDefinition().getID(),
                                        -1, false, false);

                                if (sdpiID > 0) {
                                    long srgID = this.stockRoomService.createOrGetStockReservationPerGrade(sdpiID, pol.getQualityGrade().getID(), true);

                                    if (srgID > 0) {
                                        this.pdStockReservationPerGrade.updateQtyOrderedDirectIssue(srgID, pol.getQuantityOrdered(), pol.getQuantityOrderedDirrectIssue(), pol
                                                .isUniqueitem());
                                    }

                                    this.pdWorkOrder.updateColumn("WORKORDER", "WORKORDER_ID", Long.valueOf(wol.getWorkOrder().getID()), "ordered", "Y", 12);
                                }
                            }
                            /** end stockCore ********************* */
                        }

                        // Updated for every ordering record, including ones that did not create a
                        // line.
                        prevSrg = srgAC.getStockReservationPerGrade();
                    }
                    else {
                        if (prevSupplier.getID() == -999 && prevStockRoom.getID() == -999) {

                        }

                    }

                }
                else {
                    addLineToLog(
                            proxyPL,
                            logProcessing,
                            "Product skipped " + this.resWorkOrderApproval.getString("msgProduct") + " " + srgAC.getProduct().getCode() + " "
                                    + this.resWorkOrderApproval.getString("msgSize") + " " + srgAC.getSizeDefinition().getCode() + " " + "srgAC.getSupplier():= "
                                    + srgAC.getSupplier() + ", srgAC.getStockDefinitionPerItem()= " + srgAC.getStockDefinitionPerItem() + ", srgAC.getStockRoom()="
                                    + srgAC.getStockRoom(), true);
                }
            }

        }

        // direct orders (step 5b)
        it = workOrderLinesStep5b.iterator();

        // po is reset to null, so a supplier-missing message before any header is found writes no
        // PO row: addPurchaseOrdersToLog returns on null.
        po = null;

        while (it.hasNext()) {
            foundPO = false;
            foundPOL = false;
            wol = (WorkOrderLine) it.next();

            if (wol == null) {
                continue;
            }

            try {
                // Looks for a supplier using the processing stockroom (or -1), product, size and
                // the customer-owned flag. The customer ID is passed only for customer-owned
                // orders and is -1 otherwise.
                supplierDirect = this.pdSupplier.getSupplierForWorkOrderLine(
                        (wol.getWorkOrder().getProcessingStockRoom() != null) ? wol.getWorkOrder().getProcessingStockRoom().getID() : -1, wol.getProduct().getID(),
                        wol.getWorkOrder().isCustomerOwned(), (wol.getWorkOrder().isCustomerOwned()) ? wol.getWorkOrder().getCustomer().getID() : -1, wol.getSizeDefinition().getID());

                if (supplierDirect == null) {
                    // get the supplier from the product / supplier per product
                    supplierDirect = this.pdProduct.getSupplierInfo(wol.getProduct().getID());
                    supplierDirect.setSupplyingStockroom(wol.getWorkOrder().getProcessingStockRoom());
                }
            }
            catch (Exception e) {
            }

            // Without a supplier the line is logged twice (listener with newline, then as a PO row
            // when po is set) and skipped.
            if (supplierDirect == null) {
                addLineToLog(proxyPL, logProcessing, "Product skipped : " + wol.getProduct().getCode() + " " + this.resWorkOrderApproval.getString("msgSize") + " "
                        + wol.getSizeDefinition().getCode() + ". Cause: no supplier found ", true);

                addPurchaseOrdersToLog(proxyPL, logProcessing, po, this.resWorkOrderApproval.getString("msgProduct") + wol.getProduct().getCode() + " "
                        + this.resWorkOrderApproval.getString("msgSize") + wol.getSizeDefinition().getCode() + " " + this.resWorkOrderApproval.getString("msgNotDefinedSupp"));

                continue;
            }

            // Existing headers are searched only when the export layout is not 1.
            if (this.ssAPPARELEXPORTLAYOUT != 1) {
                itPO = poList.iterator();

                while (itPO.hasNext()) {
                    po = (PurchaseOrderHeader) itPO.next();

                    // Headers match on supplier ID alone, regardless of stockroom. Every header in
                    // poList with this supplier is visited.
                    if ((po.getSupplier().getID() == supplierDirect.getID())) {
                        foundPO = true;
                        itWOLUpdate = po.getAllPurchaseOrderLines().iterator();

                        while (itWOLUpdate.hasNext()) {
                            pol = (PurchaseOrderLine) itWOLUpdate.next();

                            // A line with the same product and size absorbs the net quantity. For
                            // example, direct issue 5 plus 3 gives 8, and ordered 9 gives 12. The
                            // header amount then grows by the updated direct-issue quantity times
                            // the price.
                            if ((pol.getProduct().getID() == wol.getProduct().getID()) && (pol.getSizeDefinition().getID() == wol.getSizeDefinition().getID())) {
                                pol.setQuantityOrderedDirrectIssue(pol.getQuantityOrderedDirrectIssue() + wol.getQuantityOrdered() - wol.getQuantityCancelled());
                                pol.setQuantityOrdered(pol.getQuantityOrdered() + wol.getQuantityOrdered() - wol.getQuantityCancelled());
                                po.setOrderAmount(po.getOrderAmount() + pol.getQuantityOrderedDirrectIssue() * pol.getPurchasePrice());
                                this.pdPurchaseOrderHeader.storeInfo(po);

                                foundPOL = true;
                                this.pdPurchaseOrderLine.storeInfo(pol);
                                this.pdWorkOrderLine.updateColumn("WORKORDERLINE", "WORKORDERLINE_ID", Long.valueOf(wol.getID()), "PURCHASEORDERLINE_ID", Long.valueOf(pol.getID()), 2);
                            }
                        }

                        // When a header of this supplier has no line for this product and size, a
                        // new direct line is added to it.
                        if (!foundPOL) {
                            this.createPurchaseOrderLineDirect(wol, po, supplierDirect, grade, purchaseRequestGenerator);
                        }
                    }
                }

            }

            if (!foundPO) {
                // create purchase order
                po = createPurchaseOrderDirect(wol, supplierDirect);

                this.pdPurchaseOrderHeader.create(po);

                addPurchaseOrdersToLog(proxyPL, logProcessing, po, null);

                pol = createPurchaseOrderLineDirect(wol, po, supplierDirect, grade, purchaseRequestGenerator);
                // createPurchaseOrderLineDirect leaves the header amount unchanged, so it is added
                // here before saving.
                po.setOrderAmount(po.getOrderAmount() + pol.getQuantityOrdered() * pol.getPurchasePrice());

                this.pdPurchaseOrderHeader.storeInfo(po);

                // The new header joins poList, so later 5b lines for the same supplier reuse it
                // when the layout is not 1.
                poList.add(po);

            }

            // stockCore
            if (wol.getProduct().isRecordPassiveStock()) {
                // Uses po and pol as they were left by the search or creation steps above.
                long sdpiID = this.stockRoomService.createOrGetStockDefinitionPerItem(po.getStockRoom().getID(), pol.getProduct().getID(), pol.getSizeDefinition().getID(), -1, false, true);

                if (sdpiID > 0) {
                    long srgID = this.stockRoomService.createOrGetStockReservationPerGrade(sdpiID, pol.getQualityGrade().getID(), true);

                    if (srgID > 0) {
                        this.pdStockReservationPerGrade.updateQtyOrderedDirectIssue(srgID, pol.getQuantityOrderedDirrectIssue(), pol.getQuantityOrderedDirrectIssue(), pol.isUniqueitem());
                    }

                    this.pdWorkOrder.updateColumn("WORKORDER", "WORKORDER_ID", Long.valueOf(wol.getWorkOrder().getID()), "ordered", "Y", 12);
                }
            }
            // end stockCore

        }

        return poList;
    }

    /**
     * Entry point for picked orders. It writes the log header lines to a logger-backed listener
     * and delegates to the private overload. Any exception is handed to the exception handler, and
     * the listener is always ended.
     */
    public void generatePOForPickedOrders(CallbackObject pl, ArrayList workOrders, String dialogCode) throws ServerArchipelException {

        // The logger-backed listener records this run's messages. The file log is not opened here,
        // so the two-argument addLineToLog is used throughout.
        ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "GeneratePOForPickedOrders", this.session, true);

        try {

            proxyPL.startProcess();
            proxyPL.setNoOfUnitsBar(workOrders.size());

            addLineToLog(proxyPL, this.resWorkOrderApproval.getString("titleGeneratePurchaseOrders"));
            addLineToLog(proxyPL, this.resWorkOrderApproval.getString("msgApprove_Date_Time") + "\t" + sdf.format(Calendar.getInstance().getTime()));
            addLineToLog(proxyPL, this.resWorkOrderApproval.getString("msgSystem_User") + "\t" + "\t" + this.session.getSysUserProfile().getFullName());

            addLineToLog(proxyPL, this.resWorkOrderApproval.getString("msgPurchaseOrder") + "\t" + this.resWorkOrderApproval.getString("msgSupplier") + "\t" + "\t" + "\t"
                    + this.resWorkOrderApproval.getString("msgWorkOrder"));
            addLineToLog(proxyPL, ABSUtil.LeftPad("", LINE_LENGTH, '-'));

            this.generatePOForPickedOrders(proxyPL, workOrders);

        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            try {
                // logProcessing is assigned only by approveWorkOrderAndGeneratePO. It is ended
                // here only if that method ran earlier on this instance.
                if (logProcessing != null) {
                    logProcessing.end();
                }
            }
            catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, this.resServerMessages.getString("Error_closing_log"));
            }

            proxyPL.endProcess(this.session);
        }

    }

    /**
     * Checks each work order's timestamp, then routes it by its lines. Orders whose products are
     * in fulfillment group 1 or 3 and carry direct embroidery emblems go through
     * generatePOForDirectOrder. All others go through picked-order reservation records, which give
     * one header per supplier and stockroom and one stock line per product and size.
     */
    private void generatePOForPickedOrders(ProxyCallbackProgressListener proxyPL, ArrayList workOrders) throws ServerArchipelException {

        // List for Store Purchase Orders
        ArrayList poList = new ArrayList();

        PurchaseRequestGenerator purchaseRequestGenerator = Main.getBean(PurchaseRequestGenerator.class);
        PurchaseOrderHeader po = new PurchaseOrderHeader(-1);
        PurchaseOrderLine pol = new PurchaseOrderLine(-1);
        Supplier prevSupplier = new Supplier(-999);
        StockRoom prevStockRoom = new StockRoom(-999);
        SupplierProduct supplierProduct = null;
        WorkOrder wo = null;
        WorkOrderLine wolUpdate = null;
        Iterator itWOLUpdate = null;
        ArrayList srgList = new ArrayList();
        ArrayList woIDs = new ArrayList();
        ArrayList woACs = new ArrayList();
        ArrayList wolACs = new ArrayList();
        String allWOs = "";
        boolean poChanged = false;
        Iterator itSrg = null;
        SrpgApparelCenter srgAC = null;
        long prevProductID = -1;
        long prevSizeID = -1;
        long crtProductID = -1;
        long crtSizeID = -1;
        // Only the "new" status is used here. Unlike the other paths, the supplier's
        // displayInactive flag is not consulted.
        long statusID = AppServer.getInstance().getStatusID("PO", "10", this.session.getLocale());
        Status status = new Status(statusID);
        QualityGrade grade = this.pdQualityGrade.getQualityGradeForHighPriority(true, false);
        Iterator it = workOrders.iterator();
        boolean woToGeneratePO = false;

        while (it.hasNext()) {
            wo = (WorkOrder) it.next();

            woToGeneratePO = true;

            // Model concurency check of work order
            try {
                // A concurrent change to the work order raises RecordChangedException, which is
                // handled below.
                this.pdWorkOrder.checkTimestamp(wo);
            }
            catch (RecordChangedException rcEx) {
                // The error names the work order and the change timestamp, and the user when the
                // name can be resolved. Only this order is skipped; the loop continues.
                String username = null;

                try {
                    username = AppServer.getInstance().getSysUserName(rcEx.getPOUpdateInfo().getSystemUserID());
                }
                catch (Exception exxx) {
                    username = null;
                }

                proxyPL.setErrorMessage("ERROR: " + this.resWorkOrderApproval.getString("msgWorkOrder_already_generating_P_O") + " " + wo.getWorkOrderNumber() + " "
                        + this.resWorkOrderApproval.getString("msgWorkOrder_already_generating_P_1") + " " + rcEx.getPOUpdateInfo().getTimestamp()
                        + ((username != null) ? (" " + this.resWorkOrderApproval.getString("msgWorkOrder_already_generating_P_2") + " " + username + " ") : "")
                        + this.resWorkOrderApproval.getString("msgWorkOrder_already_generating_P_3"));
                woToGeneratePO = false;

            }
            catch (ServerArchipelException sae) {
                // Any other failure rolls back the transaction and rethrows, ending the whole run.
                Transaction.rollback();
                throw new ServerArchipelException(this.resWorkOrderApproval.getString("msgWorkOrder_already_generating_P_O"), sae.getOriginalMessage());
            }

            if (!woToGeneratePO) {
                continue;
            }

            ArrayList lines = this.pdWorkOrderLine.loadAll(wo.getID());

            // An order without lines only advances the progress bar.
            if ((lines == null) || (lines.size() == 0)) {
                proxyPL.incrementBar();
                continue;
            }

            WorkOrderLine wol;
            for (Iterator it2 = lines.iterator(); it2.hasNext(); ) {

                wol = (WorkOrderLine) it2.next();

                // The fulfillment group is read from the product here, not from the work order
                // line.
                int fulfillmentGroup = this.pdProduct.getFulfillmentGroup(wol.getProduct().getID());

                // If any line matches, the order joins the apparel center list. If any other line
                // does not, its ID also joins the picked list, so one order can appear in both.
                if ( ( (fulfillmentGroup == 1) || (fulfillmentGroup == 3))
                        && (this.pdWorkOrderLineEmblem.existsEmblemsDirectEmbroidery(wol.getID()))) {
                    if (!woACs.contains(wo)) {
                        woACs.add(wo);
                    }
                }
                else {
                    if (!woIDs.contains(wo.getID())) {
                        woIDs.add(wo.getID());
                    }
                }
            }

        }

        if ((woACs != null) && (woACs.size() > 0)) {

            Iterator itWol = null;
            Iterator itAC = null;

            itAC = woACs.iterator();

            while (itAC.hasNext()) {
                WorkOrder w = (WorkOrder) itAC.next();

                // Lines are reloaded and each fully loaded, and each gets its work order
                // back-reference, which the comparator and generatePOForDirectOrder need.
                ArrayList lines = this.pdWorkOrderLine.loadAll(w.getID());

                if ((lines != null) && (lines.size() > 0)) {
                    itWol = lines.iterator();

                    while (itWol.hasNext()) {

                        WorkOrderLine wol = (WorkOrderLine) itWol.next();
                        this.pdWorkOrderLine.load(wol);
                        wol.setWorkOrder(w);

                        wolACs.add(wol);
                    }

                }
            }

            // Sorted by customer and fulfillment group, as generatePOForDirectOrder requires.
            Collections.sort(wolACs, new WOLApparelCenterComparator());

            addLineToLog(proxyPL, NEWLINE);
            addLineToLog(proxyPL, this.resWorkOrderApproval.getString("msgPurchaseOrder") + TAB + this.resWorkOrderApproval.getString("msgSupplier") + TAB + TAB
                    + this.resWorkOrderApproval.getString("msgOrderType") + TAB + TAB + this.resWorkOrderApproval.getString("msgRemark"));
            addLineToLog(proxyPL, ABSUtil.LeftPad("", LINE_LENGTH, '-'));

            generatePOForDirectOrder(proxyPL, wolACs);
            // The apparel center orders are updated only after all their POs were generated.
            this.pdWorkOrder.updateWorkOrderForAC(woACs);
        }

        if ((woIDs != null) && (woIDs.size() > 0)) {

            // Reservation records for the picked work orders. Each carries supplier, stockroom,
            // product, size, ordered quantity and its work order lines.
            srgList = this.pdStockReservationPerGrade.getStockReservationPerGradeForPickedOrdersAC(woIDs);

            itSrg = srgList.iterator();

            while (itSrg.hasNext()) {
                srgAC = (SrpgApparelCenter) itSrg.next();
                if ((srgAC.getSupplier() != null) && (srgAC.getStockRoom() != null)) {
                    supplierProduct = purchaseRequestGenerator.getSupplierProduct(srgAC.getSupplier().getID(), srgAC.getProduct().getID(), srgAC.getSizeDefinition().getID(), true);
                    // A missing supplier product is only logged. Processing continues with
                    // fallbacks: codes null, price 0 and a box-based minimum of 1.
                    if (supplierProduct == null) {
                        addLineToLog(
                                proxyPL,
                                this.resWorkOrderApproval.getString("msgProduct")
                                        + " "
                                        + srgAC.getProduct().getCode()
                                        + " "
                                        + this.resWorkOrderApproval.getString("msgSize")
                                        + " "
                                        + srgAC.getSizeDefinition().getCode()
                                        + " "
                                        + this.resWorkOrderApproval.getString("msgNotDefinedSupp")
                                        + ((srgAC.getSupplier() != null) ? "(" + this.resWorkOrderApproval.getString("msgSupplier") + " "
                                                + srgAC.getSupplier().getSupplierNumber() + " - " + srgAC.getSupplier().getName() + ")" : ""));
                    }
                    // Only records with a positive ordered quantity create headers or lines. The
                    // others are logged as skipped.
                    if (srgAC.getQtyOrdererd() > 0) {
                        // A new header opens on each change of supplier or stockroom, so records
                        // of the same pair must be adjacent to share one.
                        if ((prevSupplier.getID() != srgAC.getSupplier().getID()) || (prevStockRoom.getID() != srgAC.getStockRoom().getID())) {

                            // store amount to update the po for the previous order
                            if ((po.getID() > 0) && (po.getOrderAmount() > 0)) {
                                this.pdPurchaseOrderHeader.storeInfo(po);
                            }
                            // Marks that a header line was just logged, so the next line does not
                            // log the work order numbers a second time.
                            poChanged = true;

                            po = new PurchaseOrderHeader(-1);
                            po.setPurchaseOrderNumber(-999);
                            po.setSupplier(srgAC.getSupplier());
                            po.setBusinessUnit(this.session.getCurrentBusinessUnit());
                            po.setStockRoom(srgAC.getStockRoom());
                            po.setOrderDate(new Date(System.currentTimeMillis()));
                            po.setOrderUser_id(this.session.getSysUserProfile().getID());
                            po.setRequestedDate(ABSUtil.getDatePlusDays(srgAC.getWorkOrder().getNeededDate(), -1 * this.defaultRequestedDelDays));

                            po.setStatus(status);
                            po.setOrdertype(("AC".equals(srgAC.getBuyerCode())) ? 2 : 0);
                            po.setExportDate(ABSUtil.getABSMaxDate());
                            po.setExportUser_id(-999);
                            po.setExportBatchnumber(-999);
                            po.setApprovalDate(new Date(System.currentTimeMillis()));
                            po.setApprovalUser_id(this.session.getSysUserProfile().getID());
                            po.setConfirmDate(ABSUtil.getABSMaxDate());
                            po.setConfirmedUser_id(-999);
                            po.setFirstReceivingDate(ABSUtil.getABSMaxDate());
                            po.setLastReceivingDate(ABSUtil.getABSMaxDate());
                            po.setCustomer(null);
                            po.setCurrency(srgAC.getSupplier().getCurrency());
                            // Origin 5 here, against 4 in the approval paths.
                            po.setOrigin(5);
                            po.setCancelDate(ABSUtil.getABSMaxDate());
                            po.setCancelUser_id(-999);
                            po.setOrderAmount(0.00);
                            po.setPlantCompany(null);
                            po.setFinExpDate(null);
                            po.setPurchaseorderType(srgAC.getSupplier().getSupplierType());
                            // A supplier of type 0 gets no supplying stockroom; otherwise the
                            // supplier's own supplying stockroom is used.
                            po.setSupplyingStockroom((srgAC.getSupplier().getSupplierType() == 0) ? null : srgAC.getSupplier().getSupplyingStockroom());
                            po.setProcessedToWorkOrder(false);
                            po.setDeliveryPointLinkId(null);

                            po.setID(this.pdPurchaseOrderHeader.create(po));
                            poList.add(po);

                            addLineToLog(proxyPL, po.getPurchaseOrderNumber() + TAB + TAB + po.getSupplier().getSupplierNumber() + " " + po.getSupplier().getName() + TAB
                                    + srgAC.getWorkOrderNumbersForLog());

                            prevSupplier = srgAC.getSupplier();
                            prevStockRoom = srgAC.getStockRoom();

                        }

                        // One line per change of product or size between consecutive records.
                        // Records for the same product and size that follow each other share one
                        // line.
                        if ((srgAC.getProduct().getID() != prevProductID) || (srgAC.getSizeDefinition().getID() != prevSizeID)) {

                            if (allWOs.isEmpty()) {
                                allWOs = "" + srgAC.getWorkOrder().getWorkOrderNumber();
                            }

                            // Work order numbers go on an indented continuation line only if they
                            // are not yet in allWOs and no header was just opened.
                            if (!allWOs.contains("" + srgAC.getWorkOrder().getWorkOrderNumber()) && !poChanged) {
                                addLineToLog(proxyPL, TAB + TAB + TAB + TAB + TAB
                                        + ((srgAC.getWorkOrderNumbersForLog() != null  && srgAC.getWorkOrderNumbersForLog().contains(",")) ? ", " : "")
                                        + srgAC.getWorkOrderNumbersForLog());
                            }

                            poChanged = false;
                            // allWOs keeps every logged work order number string, joined with "*".
                            allWOs = allWOs + "*" + srgAC.getWorkOrderNumbersForLog();

                            long qtyRequested = srgAC.getQtyOrdererd();
                            long qtySupplierProduct = ABSUtil.roundUp((double) (supplierProduct != null ? supplierProduct.getMinOrderQty() / supplierProduct.getBoxQuantity() : 1));

                            pol = new PurchaseOrderLine(-1);
                            pol.setPurchaseOrderHeader(po);
                            pol.setProduct(srgAC.getProduct());
                            pol.setSizeDefinition(srgAC.getSizeDefinition());
                            pol.setQualityGrade(grade);

                            pol.setSupplierProductCode((po.getOrdertype() == 2) ? null : ((supplierProduct != null) ? supplierProduct
                                    .getSupplierProductCode() : null));
                            pol.setSupplierSizeCode((po.getOrdertype() == 2) ? null : ((supplierProduct != null) ? supplierProduct
                                    .getSupplierSizeCode() : null));
                            // The stock part is the larger of the record's ordered quantity and
                            // the box-based minimum. Direct issue is 0, so ordered equals stock.
                            // For example, max(7, 1) = 7.
                            pol.setQuantityOrderedStock((int) Math.max(qtyRequested, qtySupplierProduct));
                            pol.setQuantityOrderedDirrectIssue(0);

                            pol.setQuantityOrdered(pol.getQuantityOrderedStock() + pol.getQuantityOrderedDirrectIssue());

                            pol.setQuantityReceived(0);
                            pol.setQuantityCancelled(0);
                            pol.setQuantityConfirmed(0);
                            pol.setPurchasePrice((supplierProduct != null) && (supplierProduct.getActualPrice() != null) ? supplierProduct.getActualPrice().getPrice() : 0.00);
                            pol.setConfirmedDate(ABSUtil.getABSMaxDate());
                            pol.setConfirmationUser_id(-999);
                            pol.setUniqueitem(false);

                            pol.setRemark((po.getOrdertype() == 2) ? null : ((supplierProduct != null) ? supplierProduct.getRemark() : null));
                            pol.setTaxCode(null);
                            pol.setTurnoverGroup((po.getOrdertype() == 2) ? null : ((supplierProduct != null) ? supplierProduct
                                    .getTurnoverGroup() : null));
                            pol.setPacking((po.getOrdertype() == 2) ? 0 : ((supplierProduct != null) ? supplierProduct.getPacking() : 0));
                            pol.setFinExpDate(null);
                            pol.setFinExpQtyOrdered(0);
                            pol.setFinExpQtyCancelled(0);

                            pol.setID(this.pdPurchaseOrderLine.create(pol));

                            if (po.getAllPurchaseOrderLines() == null) {
                                po.setAllPurchaseOrderLines(new ArrayList());
                            }

                            po.getAllPurchaseOrderLines().add(pol);

                            // calculate and set the order amount into purchase order header
                            po.setOrderAmount(po.getOrderAmount() + pol.getQuantityOrdered() * pol.getPurchasePrice());

                            // store into database information about purchase order header
                            this.pdPurchaseOrderHeader.storeInfo(po);

                            // Every work order line of the record is linked to the new line. Its
                            // work order is marked ordered when the product records passive stock.
                            itWOLUpdate = srgAC.getWorkOrderLines().iterator();

                            while (itWOLUpdate.hasNext()) {
                                wolUpdate = (WorkOrderLine) itWOLUpdate.next();

                                this.pdWorkOrderLine.updateColumn("WORKORDERLINE", "WORKORDERLINE_ID", Long.valueOf(wolUpdate.getID()), "PURCHASEORDERLINE_ID", Long.valueOf(pol.getID()), 2);

                                /** stockCore ************************* */
                                if ((wolUpdate.getProduct() != null) && wolUpdate.getProduct().isRecordPassiveStock()) {
                                    this.pdWorkOrder.updateColumn("WORKORDER", "WORKORDER_ID", Long.valueOf(wolUpdate.getWorkOrder().getID()), "ordered", "Y", 12);
                                }
                                /** end stockCore ********************* */

                            }

                            // The product and size are remembered only after a line was created.
                            prevProductID = srgAC.getProduct().getID();
                            prevSizeID = srgAC.getSizeDefinition().getID();

                        }

                    }
                    else {
                        addLineToLog(
                                proxyPL,
                                "Product skipped " + this.resWorkOrderApproval.getString("msgProduct") + " " + srgAC.getProduct().getCode() + " "
                                        + this.resWorkOrderApproval.getString("msgSize") + " " + srgAC.getSizeDefinition().getCode() + " " + " Supplier()= "
                                        + (srgAC.getSupplier() == null ? "null " : srgAC.getSupplier().getSupplierNumber()) + " " + ", StockRoom()="
                                        + (srgAC.getStockRoom() == null ? "null " : srgAC.getStockRoom().getID()) + " " + ", QtyOrdererd()=" + srgAC.getQtyOrdererd()
                                        + ", WorkOrder.WorkOrderNumber()=" + srgAC.getWorkOrder().getWorkOrderNumber());
                        if (prevSupplier.getID() == -999 && prevStockRoom.getID() == -999) {
                        }

                    }

                }
                else {
                    addLineToLog(
                            proxyPL,
                            "Product skipped " + this.resWorkOrderApproval.getString("msgProduct") + " " + srgAC.getProduct().getCode() + " "
                                    + this.resWorkOrderApproval.getString("msgSize") + " " + srgAC.getSizeDefinition().getCode() + " " + " Supplier()= "
                                    + (srgAC.getSupplier() == null ? "null " : srgAC.getSupplier().getSupplierNumber()) + " " + ", StockRoom()="
                                    + (srgAC.getStockRoom() == null ? "null " : srgAC.getStockRoom().getID()) + " " + ", QtyOrdererd()=" + srgAC.getQtyOrdererd()
                                    + ", WorkOrder.WorkOrderNumber()=" + srgAC.getWorkOrder().getWorkOrderNumber());
                }
            }
        }
    }

    /**
     * Builds an unsaved direct-order header for a 5b line; the caller must persist it. The
     * stockroom is the supplier's supplying stockroom. The supplying stockroom is the work order's
     * processing stockroom unless the supplier type is 0. Order type 2 applies when the supplier's
     * buyer code is "AC".
     */
    private PurchaseOrderHeader createPurchaseOrderDirect(WorkOrderLine wol, Supplier supplierDirect) throws ServerArchipelException {

        long statusNewID = AppServer.getInstance().getStatusID("PO", "10", this.session.getLocale());
        long statusWaitingApprovalID = AppServer.getInstance().getStatusID("PO", "05", this.session.getLocale());
        Status statusNew = new Status(statusNewID);
        Status statusWaitingApproval = new Status(statusWaitingApprovalID);
        PurchaseOrderHeader po = new PurchaseOrderHeader(-1);
        po.setPurchaseOrderNumber(-999);
        po.setSupplier(supplierDirect);
        po.setBusinessUnit(this.session.getCurrentBusinessUnit());
        po.setStockRoom(supplierDirect.getSupplyingStockroom());
        po.setOrderDate(new Date(System.currentTimeMillis()));
        po.setOrderUser_id(this.session.getSysUserProfile().getID());
        po.setRequestedDate(ABSUtil.getDatePlusDays(wol.getWorkOrder().getNeededDate(), -1 * this.defaultRequestedDelDays));
        po.setStatus((!supplierDirect.isDisplayInactive()) ? statusNew : statusWaitingApproval);
        po.setOrdertype(("AC".equals(supplierDirect.getBuyerCode())) ? 2 : 0);
        po.setExportDate(ABSUtil.getABSMaxDate());
        po.setExportUser_id(-999);
        po.setExportBatchnumber(-999);
        po.setApprovalDate(new Date(System.currentTimeMillis()));
        po.setApprovalUser_id(this.session.getSysUserProfile().getID());
        po.setConfirmDate(ABSUtil.getABSMaxDate());
        po.setConfirmedUser_id(-999);
        po.setFirstReceivingDate(ABSUtil.getABSMaxDate());
        po.setLastReceivingDate(ABSUtil.getABSMaxDate());
        po.setCustomer(null);
        po.setCurrency(supplierDirect.getCurrency());
        po.setOrigin(4);
        po.setCancelDate(ABSUtil.getABSMaxDate());
        po.setCancelUser_id(-999);
        po.setOrderAmount(0.00);
        po.setPlantCompany(null);
        po.setFinExpDate(null);
        po.setPurchaseorderType(supplierDirect.getSupplierType());
        po.setSupplyingStockroom((supplierDirect.getSupplierType() == 0) ? null : wol.getWorkOrder().getProcessingStockRoom());
        po.setProcessedToWorkOrder(false);
        po.setDeliveryPointLinkId(null);
        return po;

    }

    /**
     * Creates and persists one direct-issue line for the work order line's net quantity and
     * appends it to the header's in-memory list. It links the work order line to it and leaves the
     * header amount to the caller. A missing supplier product gives null codes, price 0 and no
     * remark, turnover group or packing.
     */
    private PurchaseOrderLine createPurchaseOrderLineDirect(WorkOrderLine wol, PurchaseOrderHeader po, Supplier supplierDirect, QualityGrade grade,
            PurchaseRequestGenerator purchaseRequestGenerator) throws ServerArchipelException {
        SupplierProduct supplierProduct = purchaseRequestGenerator
                .getSupplierProduct(supplierDirect.getID(), wol.getProduct().getID(), wol.getSizeDefinition().getID(), true);

        PurchaseOrderLine pol = new PurchaseOrderLine(-1);
        pol.setPurchaseOrderHeader(po);
        pol.setProduct(wol.getProduct());
        pol.setSizeDefinition(wol.getSizeDefinition());
        pol.setQualityGrade(grade);
        pol.setSupplierProductCode((supplierProduct != null) ? supplierProduct.getSupplierProductCode() : null);
        pol.setSupplierSizeCode((supplierProduct != null) ? supplierProduct.getSupplierSizeCode() : null);
        pol.setQuantityOrderedStock(0);
        pol.setQuantityOrderedDirrectIssue(wol.getQuantityOrdered() - wol.getQuantityCancelled());
        // Ordered equals direct issue. For example, 6 ordered and 1 cancelled gives 5 for both,
        // with a stock part of 0.
        pol.setQuantityOrdered(pol.getQuantityOrderedDirrectIssue());
        pol.setQuantityReceived(0);
        pol.setQuantityCancelled(0);
        pol.setQuantityConfirmed(0);
        pol.setPurchasePrice((supplierProduct != null) && (supplierProduct.getActualPrice() != null) ? supplierProduct.getActualPrice()
                .getPrice() : 0.00);
        pol.setConfirmedDate(ABSUtil.getABSMaxDate());
        pol.setConfirmationUser_id(-999);
        pol.setUniqueitem(false);

        // Remark, turnover group and packing are copied only when a supplier product exists and
        // the order type is not 2.
        pol.setRemark((supplierProduct != null) && (po.getOrdertype() != 2) ? supplierProduct.getRemark() : null);
        pol.setTaxCode(null);
        pol.setTurnoverGroup((supplierProduct != null) && (po.getOrdertype() != 2) ? supplierProduct.getTurnoverGroup() : null);
        pol.setPacking((supplierProduct != null) && (po.getOrdertype() != 2) ? supplierProduct.getPacking() : 0);
        pol.setFinExpDate(null);
        pol.setFinExpQtyOrdered(0);
        pol.setFinExpQtyCancelled(0);

        pol.setID(this.pdPurchaseOrderLine.create(pol));

        if (po.getAllPurchaseOrderLines() == null) {
            po.setAllPurchaseOrderLines(new ArrayList());
        }
        po.getAllPurchaseOrderLines().add(pol);
        this.pdWorkOrderLine.updateColumn("WORKORDERLINE", "WORKORDERLINE_ID", Long.valueOf(wol.getID()), "PURCHASEORDERLINE_ID", Long.valueOf(pol.getID()), 2);
        return pol;
    }

    /**
     * Writes the two-row column header for work order lines, followed by the dashed separator.
     */
    private void addWorkOrderHeaderToLog(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw) {

        addLineToLog(proxyPL, fw, NEWLINE);
        addLineToLog(proxyPL, fw, this.resWorkOrderApproval.getString("msgWorkOrder") + "\t" + "\t" + this.resWorkOrderApproval.getString("msgCustomer") + "\t"
                + this.resWorkOrderApproval.getString("msgDateNeeded") + "\t" + this.resWorkOrderApproval.getString("msgFromStock"));
        addLineToLog(proxyPL, fw, this.resWorkOrderApproval.getString("msgNumber") + "\t" + "\t" + "\t" + "\t" + "\t"
                + this.resWorkOrderApproval.getString("msgDirectPurchase"));
        addLineToLog(proxyPL, fw, ABSUtil.LeftPad("", LINE_LENGTH, '-'));

    }

    /**
     * Writes the column header for purchase order rows, followed by the dashed separator.
     */
    private void addPurchaseOrderHeaderToLog(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw) {
        addLineToLog(proxyPL, fw, NEWLINE);
        addLineToLog(proxyPL, fw, this.resWorkOrderApproval.getString("msgPurchaseOrder") + TAB + this.resWorkOrderApproval.getString("msgSupplier") + TAB + TAB
                + this.resWorkOrderApproval.getString("msgOrderType") + TAB + TAB + this.resWorkOrderApproval.getString("msgRemark"));
        addLineToLog(proxyPL, fw, ABSUtil.LeftPad("", LINE_LENGTH, '-'));
    }

    /**
     * Logs each work order in list order with the same direct or stock label. An empty list writes
     * nothing.
     */
    private void addWorkOrdersToLog(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, ArrayList workOrders, boolean isDirect) {
        WorkOrder wo = null;
        Iterator it = workOrders.iterator();

        while (it.hasNext()) {
            wo = (WorkOrder) it.next();
            addWorkOrderToLog(proxyPL, fw, wo, isDirect);
        }
    }

    private void addWorkOrderToLog(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, WorkOrder wo, boolean isDirect) {

        // A row holds the work order number, the customer number (or a tab when there is none),
        // the needed date and a direct or stock label.
        addLineToLog(proxyPL, fw, wo.getWorkOrderNumber() + "\t" + "\t" + ((wo.getCustomer() != null) ? wo.getCustomer().getNumber() + "" : "\t") + "\t"
                + sdf.format(wo.getNeededDate()) + "\t" + ((isDirect) ? this.resWorkOrderApproval.getString("msgDirect") : this.resWorkOrderApproval.getString("msgStock")));

    }

    /**
     * Writes one PO row with number, supplier number and name, order type label and optional
     * remark. A null header writes nothing, which covers skip messages logged before any header
     * exists.
     */
    private void addPurchaseOrdersToLog(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, PurchaseOrderHeader po, String remark) {

        String type = null;

        if (po == null) {
            return;
        }

        // The order type picks the label: 0 gives msgOther, 1 gives msgPersonalized and 2 gives
        // msgStandard. Any other value leaves type null.
        switch (po.getOrdertype()) {
        case 0:
            type = this.resWorkOrderApproval.getString("msgOther");
            break;
        case 1:
            type = this.resWorkOrderApproval.getString("msgPersonalized");
            break;
        case 2:
            type = this.resWorkOrderApproval.getString("msgStandard");
            break;
        default:
            break;
        }

        addLineToLog(proxyPL, fw, po.getPurchaseOrderNumber() + TAB + po.getSupplier().getSupplierNumber() + TAB + po.getSupplier().getName() + TAB + type + TAB
                + (remark != null ? remark : ""));

    }

    private void addLineToLog(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message) {
        addLineToLog(proxyPL, fw, message, false);
    }

    /**
     * The message always goes to the listener first. A ServerArchipelException from the file write
     * is only logged, so logging never stops PO generation.
     */
    private void addLineToLog(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message, boolean newLine) {
        proxyPL.setMessage(message);
        try {
            fw.addMessageLine(message, -1, newLine);
        }
        catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
    }

    /**
     * Listener-only variant, used when no log file exists, as in the picked-orders path.
     */
    private void addLineToLog(ProxyCallbackProgressListener proxyPL, String message) {
        proxyPL.setMessage(message);
    }

    /**
     * Orders work orders by needed date through ABSUtil.compareSQLDates. Equal dates are ordered
     * by ascending work order number, so the sort result is repeatable.
     */
    private static class WOComparator implements Comparator {

        @Override
        public int compare(Object obj_1, Object obj_2) {

            WorkOrder wo_1 = (WorkOrder) obj_1;
            WorkOrder wo_2 = (WorkOrder) obj_2;

            int result = ABSUtil.compareSQLDates(wo_1.getNeededDate(), wo_2.getNeededDate());
            if (result == 0) {
                result = wo_1.getWorkOrderNumber() == wo_2.getWorkOrderNumber() ? 0 : wo_1.getWorkOrderNumber() < wo_2.getWorkOrderNumber() ? -1 : 1;
            }
            return result;
        }

    }

    /**
     * Orders work order lines by customer ID, then by fulfillment group, with null customers and
     * null groups first. Lines with equal keys end up adjacent, which generatePOForDirectOrder
     * relies on to group them under one header. Each line must have its work order set.
     */
    private static class WOLApparelCenterComparator implements Comparator {

        @Override
        public int compare(Object obj_1, Object obj_2) {

            WorkOrderLine wol_1 = (WorkOrderLine) obj_1;
            WorkOrderLine wol_2 = (WorkOrderLine) obj_2;

            Customer cust1 = wol_1.getWorkOrder().getCustomer();
            Customer cust2 = wol_2.getWorkOrder().getCustomer();

            Integer fulfillment1 = wol_1.getFulfillmentGroup();
            Integer fulfillment2 = wol_2.getFulfillmentGroup();

            if (cust1 == null) {
                return (cust2 == null ? 0 : -1);
            }
            else if (cust2 == null) {
                return 1;
            }
            else {
                // Compares IDs explicitly instead of subtracting them, so large long IDs cannot
                // overflow the int result.
                int result = cust1.getID() == cust2.getID() ? 0 : cust1.getID() < cust2.getID() ? -1 : 1;

                // The fulfillment group only breaks ties between lines of the same customer.
                if (result == 0) {
                    if (fulfillment1 == null) {
                        return (fulfillment2 == null ? 0 : -1);
                    }
                    else if (fulfillment2 == null) {
                        return 1;
                    }
                    else {
                        result = fulfillment1.intValue() == fulfillment2.intValue() ? 0 : fulfillment1.intValue() < fulfillment2.intValue() ? -1 : 1;
                    }
                }
                return result;
            }
        }

    }

}
