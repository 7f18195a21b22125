/*
 * Creates mounting and dismounting work orders for one customer from the rental quantity
 * adjustments of the chosen consumption points, and reports every step both to a progress listener
 * and to a timestamped log file. generateMountingOrder reads plant settings, then makes two
 * passes, mounting then dismounting, that group consecutive adjustments sharing a distribution
 * point and desired date into one work order each. Each adjustment gets its own work order line
 * and is then linked back to its order. createWorkOrder and createWol build the objects that the
 * data access fields persist, and showMessage, addToLog and addNewLineToLog write to the log
 * writer held in logProcessing, which is opened at the start of a run and closed when it ends. All
 * changes are committed once, after both passes.
 */
package obvatia.bl.garment;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.product.Product;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.garment.IPDOrderPriority;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.garment.IPDStockRoom;
import obvatia.dal.garment.IPDStockRoomServicingBU;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.garment.ReserveProductSizeGradeOnStock;
import obvatia.dal.product.IPDProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.FileEncodingWriter;
import obvatia.util.HelperTools;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * As a prototype-scoped Spring bean, each instance obtained from the container is a new object, so
 * the per-run fields logProcessing, msg and the session picked up at construction are not shared
 * between instances.
 */
@Service
@Scope("prototype")
public class GenerateMountingOrder implements MethodObject {

    /**
     * Message bundle for the session locale, loaded in the constructor; every log and progress
     * text below is looked up here by key.
     */
    ABSResourceBundle res;
    /**
     * Subfolder name used by createLogFile, either under the configured log folder or as a
     * relative path.
     */
    public static final String LOG_DIRECTORY = "MOUNTINGORDERS";
    private static final String PROCESSING_FILE_NAME = "MountingOrders";
    private static final String SP = " ";
    private static final String NEWLINE = "\r\n";
    private static final String TAB = "\t";
    private static final String COLUMN = ":";
    private static final String COMMA = ",";

    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm"); //date format in filename
    private static final SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy HH:mm"); //date format for message
    /**
     * Writer for the current run's log; opened at the start of generateMountingOrder and set back
     * to null in its finally block.
     */
    private FileWriter logProcessing = null;

    /**
     * Scratch buffer that each message is built into just before it is shown and logged.
     */
    String msg = null;

    //session objects
    Session session = AppServer.getCurrentSession();

    /**
     * Data access objects used by generateMountingOrder and createWol to load, create and store
     * customers, stock rooms, reason codes, priorities, work orders, lines, products and rental
     * quantity adjustments.
     */
    IPDWorkOrder pdWorkOrder;
    IPDWorkOrderLine pdWorkOrderLine;
    IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
    IPDReasonCode pdReasonCode;
    IPDProduct pdProduct;
    IPDCustomer pdCustomer;
    IPDStockRoom pdStockRoom;
    IPDStockRoomServicingBU pdStockRoomServicingBU;
    IPDProductListPerCustomer pdPlpc;
    IPDOrderPriority pdOrderPriority;

    /**
     * Set in the constructor from the plant's ZIPSALESEMPLOYEE module; when true, createWol also
     * looks up sales employees 1 and 2 for each line.
     */
    boolean isZipSalesEmployee = false;

    /**
     * Expects consumptionPoints to hold StandardDelivery objects, each read through
     * getDistributionPoint(). Work orders are built from the adjustments that
     * pdRentalQuantityAdjustment returns for these points, not from the points themselves.
     */
    public void generateMountingOrder(ProxyCallbackProgressListener proxyPL, ArrayList consumptionPoints, Customer cust) throws Exception {
        String logname = "";
        // The log file is opened before the try block, so a failure here goes straight to the
        // caller, without startProcess or endProcess on the listener.
        logProcessing = new FileEncodingWriter(createLogFile(PROCESSING_FILE_NAME, logname, ""));
        // Stays 0 if the setting cannot be read. Only the value 1 switches on stock reservations
        // and the shared status for mounting orders.
        int mountingOrderReservation = 0;
        String reasoncodeMount = "";
        String reasoncodeDisMount = "";
        boolean succesCreate;
        boolean recordMExists = false;
        boolean recordDExists = false;

        DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);

        try {
            proxyPL.startProcess();
            try {
                // All three settings are read per plant of the session's current business unit. A
                // failure is only logged, so the defaults above remain and processing goes on.
                mountingOrderReservation = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),
                        "MOUNTINGORDERRESERVATION");
                reasoncodeMount = AppServer.getInstance().
                        getStringSettingValue(session.getCurrentBusinessUnit().getPlant(),
                        "REASONCODEFORMOUNTING");
                reasoncodeDisMount = AppServer.getInstance().
                        getStringSettingValue(session.getCurrentBusinessUnit().getPlant(),
                        "REASONCODEFORDISMOUNTING");
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
            // Loads the customer's data before its number, name, ordering stock room and default
            // business unit are read below.
            pdCustomer.loadInfo(cust);

            //get the right Status
            long statusIDM = 0;
            String statusCodeM = "";
            // Dismounting orders always use status code "10". Mounting orders use the same status
            // when mountingOrderReservation is 1 and status "05" otherwise, so with the setting at
            // 0 the two kinds of order get different status IDs.
            long statusIDD = AppServer.getInstance().getStatusID("MO", "10", session.getLocale());
            String statusCodeD = "10";
            if (mountingOrderReservation == 1) {
                statusIDM = statusIDD;
                statusCodeM = statusCodeD;
            } else {
                statusIDM = AppServer.getInstance().getStatusID("MO", "05", session.getLocale());
                statusCodeM = "05";
            }

            msg = res.getString("msgGenerateMountingOrder");
            showMessage(proxyPL, logProcessing, msg, false);
            addNewLineToLog(logProcessing);
            msg = res.getString("msgSPDateTime") + TAB + COLUMN + SP + sdf2.format(Calendar.getInstance().getTime());
            showMessage(proxyPL, logProcessing, msg, false);

            msg = res.getString(" proxyPL_Message1") + TAB + COLUMN + SP + session.getSysUserProfile().getFullName();
            showMessage(proxyPL, logProcessing, msg, false);

            addNewLineToLog(logProcessing);
            msg = res.getString("msgCustomer") + TAB + COLUMN + SP + cust.getNumber() + TAB + SP + cust.getName();
            showMessage(proxyPL, logProcessing, msg, false);

            // Falls back to the first stock room servicing the customer's default business unit
            // when the customer has no ordering stock room. If that list is empty too, stockR
            // stays null and is still passed to loadInfo and read for the log line.
            StockRoom stockR = cust.getOrderingStockRoom();
            if (stockR == null) {
                ArrayList allSRServicingBU = pdStockRoomServicingBU.loadAll(cust.getDefaultBU().getID(), true);
                if (allSRServicingBU != null && allSRServicingBU.size() > 0) {
                    // The cast compiles only because StockRoomServicingBU is a StockRoom. The
                    // entry is then used as the processing stock room of every order made in this
                    // run.
                    stockR = (StockRoomServicingBU) allSRServicingBU.get(0);
                }
            }
            pdStockRoom.loadInfo(stockR);
            msg = res.getString("msgStockroom") + TAB + COLUMN + SP + stockR.getCode() + TAB + SP + stockR.getName() + TAB + SP;
            showMessage(proxyPL, logProcessing, msg, false);
            addNewLineToLog(logProcessing);

            msg = res.getString("msgConsPoints");
            showMessage(proxyPL, logProcessing, msg, false);
            msg = "";
            // Builds a comma-separated list of distribution point numbers, e.g. points 12 and 15
            // give "12,15,". The trailing comma is then cut off.
            for (int i = 0; i < consumptionPoints.size(); i++) {
                msg = msg + (((StandardDelivery) consumptionPoints.get(i)).getDistributionPoint()).getDistributionPointNumber() + COMMA;
            }
            // Assumes at least one consumption point. With an empty list msg is "", substring(0,
            // -1) throws, and the outer catch passes the exception to ExceptionHandlerServer
            // before any order is made.
            msg = msg.substring(0, msg.length() - 1);
            showMessage(proxyPL, logProcessing, msg, false);

            addNewLineToLog(logProcessing);
            succesCreate = true;

            // Counts the lines of the current work order for the log. It restarts at 1 with each
            // new order and grows on failed lines too, so the numbers count attempts.
            int nwol = 1;
            ReasonCode rcMounting = null;
            ReasonCode rcDisMounting = null;
            // prevDate and prevDp hold the distribution point and date of the order now open; a
            // record that differs in either starts a new order.
            Date prevDate = null;
            DistributionPoint prevDp = null;
            WorkOrder wo = null;
            WorkOrderLine wol = null;

            // Without a mounting reason code the whole mounting pass is skipped with an error
            // message, but the dismounting pass below still runs.
            rcMounting = pdReasonCode.getReasonCodeForCode(reasoncodeMount);
            // One default work order priority is fetched once and given to every mounting and
            // dismounting order of the run.
            OrderPriority orderPriority = pdOrderPriority.getDefaultPriority(OrderPriority.OrderType.WORKORDER, false);
            if (rcMounting != null) {
                msg = res.getString("msgCreateMountingOrders");
                showMessage(proxyPL, logProcessing, msg, false);
                addNewLineToLog(logProcessing);
                // The true flag asks for mounting records; the dismounting pass below asks with
                // false. Grouping only joins neighbouring records, so the order of this list
                // decides how many work orders are made.
                java.util.ArrayList rqaL = pdRentalQuantityAdjustment.getRQAForMountDismountOrder(consumptionPoints, true);
                Iterator it = rqaL.iterator();
                // The progress bar gets one unit per record. The dismounting pass resets it to its
                // own count, and the finally block adds one more increment.
                if (rqaL.size() > 0) {
                    proxyPL.setNoOfUnitsBar(rqaL.size());
                }
                // A single reservation helper, initialised once for the plant, serves every line
                // of the mounting pass.
                ReserveProductSizeGradeOnStock reserveProduct = Main.getBean(ReserveProductSizeGradeOnStock.class);
                reserveProduct.initialize(session.getCurrentBusinessUnit().getPlant());

                // The first record is handled apart from the loop because it always opens a new
                // order; it also seeds prevDate and prevDp for the comparisons in the loop below.
                if (it.hasNext()) {
                    proxyPL.incrementBar();
                    recordMExists = true;
                    RentalQuantityAdjustment rqa = (RentalQuantityAdjustment) it.next();
                    prevDate = rqa.getDesiredMountingDate();
                    prevDp = rqa.getProductListPerDistributionPoint().getDistributionPoint();
                    // true marks a mounting order, which createWorkOrder turns into origin 10.
                    wo = createWorkOrder(rqa, cust, rcMounting, statusIDM, stockR, true, orderPriority.getID());
                    // A failed order create is reported as an error and leaves succesCreate false,
                    // so no line is added for this first record.
                    try {
                        pdWorkOrder.create(wo);
                        pdWorkOrder.loadInfo(wo);
                        succesCreate = true;
                    } catch (Exception e) {
                        msg = res.getString("msgErrorWo") + TAB + COLUMN + SP + prevDp.getDistributionPointNumber() + TAB + COLUMN + SP + e.getMessage();
                        showMessage(proxyPL, logProcessing, msg, true);
                        succesCreate = false;
                    }
                    if (succesCreate) {
                        // The Status object was built from the ID alone, so the matching code is
                        // set here on the in-memory order.
                        wo.getStatus().setCode(statusCodeM);
                        msg = res.getString("msgCustomer") + TAB + COLUMN + SP + cust.getNumber() + TAB + SP + cust.getName() + TAB + SP;
                        showMessage(proxyPL, logProcessing, msg, false);
                        msg = res.getString("Department") + TAB + COLUMN + SP + prevDp.getDepartment().getNumber() + TAB + SP + prevDp.getDepartment().getDescription() + TAB + SP;
                        showMessage(proxyPL, logProcessing, msg, false);
                        msg = res.getString("Consumption_Point") + TAB + COLUMN + SP + prevDp.getDistributionPointNumber() + TAB + SP + prevDp.getDescription() + TAB + SP;
                        showMessage(proxyPL, logProcessing, msg, false);
                        msg = res.getString("msgMountingOrderNumber") + TAB + COLUMN + SP + wo.getWorkOrderNumber() + TAB + SP;
                        showMessage(proxyPL, logProcessing, msg, false);
                        msg = res.getString("msgDesiredMountingDate") + TAB + COLUMN + SP + wo.getExpectedMountingDate().toString() + TAB + SP;
                        showMessage(proxyPL, logProcessing, msg, false);

                        //set order route and stop
                        RouteStop rst = deliverySchemesProcedures.getRouteStopForCustomer(wo.getExpectedMountingDate(), cust.getID(), rqa.getProductListPerDistributionPoint().getDistributionPoint().getDeliveryPoint().getID());
                        if (rst != null) {
                            wo.setRouteStop(rst);
                            wo.setRoute(rst.getRoute());
                            pdWorkOrder.store(wo);
                            msg = res.getString("msgMountingOrderRoute") + TAB + COLUMN + SP + rst.getRoute().getRouteNumber() + TAB + SP + COMMA + res.getString("Stop") + TAB + SP + rst.getStopNumber() + TAB + SP;
                            showMessage(proxyPL, logProcessing, msg, false);
                            addNewLineToLog(logProcessing);
                        } else {
                            //No route/Stop is created with the delivery date
                            msg = res.getString("msgMountingOrderNoRoute") + TAB + SP;
                            showMessage(proxyPL, logProcessing, msg, false);
                            addNewLineToLog(logProcessing);
                        }

                        addNewLineToLog(logProcessing);
                        // Table header for the line results, with columns padded to 15, 15, 6, 8
                        // and 20 characters. The second header line right-aligns the owned caption
                        // within 36 characters after a tab.
                        msg = ABSUtil.rightPad(res.getString("msgSPProduct"), 15, SP.charAt(0)) + SP + ABSUtil.rightPad(res.getString("Size1"), 15, SP.charAt(0)) + SP + ABSUtil.rightPad(res.getString("msgGrade"), 6, SP.charAt(0)) + SP + ABSUtil.rightPad(res.getString("msgCustomer"), 8, SP.charAt(0)) + SP + ABSUtil.rightPad(res.getString("msgResult"), 20, SP.charAt(0));
                        showMessage(proxyPL, logProcessing, msg, false);
                        msg = SP + SP + SP + TAB + ABSUtil.LeftPad(res.getString("msgOwned"), 36, SP.charAt(0));
                        showMessage(proxyPL, logProcessing, msg, false);
                        addNewLineToLog(logProcessing);
                        // The line is built only after the order has been created, because
                        // createWol reads the order's customer when sales employees are looked up.
                        wol = createWol(cust.getID(), wo, rqa);
                        Product prod = rqa.getProductListPerDistributionPoint().getProduct();
                        // The product is loaded before its code and stock flags are read.
                        pdProduct.load(prod);
                        // A failed line create is logged as a result row and does not stop the
                        // run; the remaining records are still processed.
                        try {
                            pdWorkOrderLine.create(wol);
                            //if passive stock, generate reservation on stock
                            if ((mountingOrderReservation == 1) && (prod.isRecordPassiveStock())) {
                                if (prod.getDeliverFromOnPickListRSCMO() == 1) {
                                    reserveProduct.makeWorkOrderLineReservation(wol, wo);
                                }
                            }
                            // The fixed "N" fills the owned column, matching the customerOwned
                            // false set on every order by createWorkOrder.
                            msg = ABSUtil.rightPad(prod.getCode(), 15, SP.charAt(0)) + SP + ABSUtil.rightPad(rqa.getProductListPerDistributionPoint().getSizeDefinition().getCode(), 15, SP.charAt(0)) + SP + ABSUtil.rightPad(rqa.getQualityGrade().getCode(), 6, SP.charAt(0)) + SP + ABSUtil.rightPad("N", 8, SP.charAt(0)) + SP + ABSUtil.rightPad(res.getString("msgResult1") + SP + String.valueOf(nwol), 20, SP.charAt(0));
                            nwol++;
                            showMessage(proxyPL, logProcessing, msg, false);
                        } catch (Exception e) {
                            msg = ABSUtil.rightPad(prod.getCode(), 15, SP.charAt(0)) + SP + ABSUtil.rightPad(rqa.getProductListPerDistributionPoint().getSizeDefinition().getCode(), 15, SP.charAt(0)) + SP + ABSUtil.rightPad(rqa.getQualityGrade().getCode(), 6, SP.charAt(0)) + SP + ABSUtil.rightPad("N", 8, SP.charAt(0)) + SP + ABSUtil.rightPad(res.getString("msgResult2") + SP + String.valueOf(nwol) + SP + e.getMessage(), 20, SP.charAt(0));
                            nwol++;
                            showMessage(proxyPL, logProcessing, msg, false);
                        }
                        //update rqa with the mounting order id
                        pdRentalQuantityAdjustment.updateMountingOrder(rqa.getID(), wo.getID());
                    }
                }
                // Continues the same iterator after the first record. Example: records (point 1,
                // day A), (1, A), (2, A), (1, A) yield three orders, because the fourth is
                // compared only with the third.
                while (it.hasNext()) {
                    proxyPL.incrementBar();
                    RentalQuantityAdjustment rqa = (RentalQuantityAdjustment) it.next();
                    // Distribution points are compared by ID and dates through
                    // ABSUtil.compareSQLDates; the dismounting pass compares dates with compareTo
                    // instead.
                    if ((prevDp.getID() != rqa.getProductListPerDistributionPoint().getDistributionPoint().getID()) || (!(ABSUtil.compareSQLDates(prevDate, rqa.getDesiredMountingDate()) == 0))) {
                        prevDate = rqa.getDesiredMountingDate();
                        prevDp = rqa.getProductListPerDistributionPoint().getDistributionPoint();
                        wo = createWorkOrder(rqa, cust, rcMounting, statusIDM, stockR, true, orderPriority.getID());
                        // The line counter restarts for each new order, so log row numbers are
                        // counted per order.
                        nwol = 1;
                        try {
                            pdWorkOrder.create(wo);
                            pdWorkOrder.loadInfo(wo);
                            succesCreate = true;
                        } catch (Exception e) {
                            msg = res.getString("msgErrorWo") + TAB + COLUMN + SP + prevDp.getDistributionPointNumber() + TAB + SP + e.getMessage();
                            showMessage(proxyPL, logProcessing, msg, true);
                            // After a failed order create, every following record with the same
                            // point and date is skipped without a line or link, until a record
                            // that differs starts a new attempt.
                            succesCreate = false;
                        }
                        if (succesCreate) {
                            wo.getStatus().setCode(statusCodeM);
                            addNewLineToLog(logProcessing);
                            msg = res.getString("msgCustomer") + TAB + COLUMN + SP + cust.getNumber() + TAB + SP + cust.getName() + TAB + SP;
                            showMessage(proxyPL, logProcessing, msg, false);
                            msg = res.getString("Department") + TAB + COLUMN + SP + prevDp.getDepartment().getNumber() + TAB + SP + prevDp.getDepartment().getDescription() + TAB + SP;
                            showMessage(proxyPL, logProcessing, msg, false);
                            msg = res.getString("Consumption_Point") + TAB + COLUMN + SP + prevDp.getDistributionPointNumber() + TAB + SP + prevDp.getDescription() + TAB + SP;
                            showMessage(proxyPL, logProcessing, msg, false);
                            msg = res.getString("msgMountingOrderNumber") + TAB + COLUMN + SP + wo.getWorkOrderNumber() + TAB + SP;
                            showMessage(proxyPL, logProcessing, msg, false);
                            msg = res.getString("msgDesiredMountingDate") + TAB + COLUMN + SP + wo.getExpectedMountingDate().toString() + TAB + SP;
                            showMessage(proxyPL, logProcessing, msg, false);
                            //set order route and stop
                            RouteStop rst = deliverySchemesProcedures.getRouteStopForCustomer(wo.getExpectedMountingDate(), cust.getID(), rqa.getProductListPerDistributionPoint().getDistributionPoint().getDeliveryPoint().getID());
                            if (rst != null) {
                                wo.setRouteStop(rst);
                                wo.setRoute(rst.getRoute());
                                pdWorkOrder.store(wo);
                                msg = res.getString("msgMountingOrderRoute") + TAB + COLUMN + SP + rst.getRoute().getRouteNumber() + TAB + SP + COMMA + res.getString("Stop") + TAB + COLUMN + SP + rst.getStopNumber() + TAB + SP;
                                showMessage(proxyPL, logProcessing, msg, false);
                                addNewLineToLog(logProcessing);
                            } else {
                                //No route/Stop is created with the delivery date
                                msg = res.getString("msgMountingOrderNoRoute") + TAB + SP;
                                showMessage(proxyPL, logProcessing, msg, false);
                                addNewLineToLog(logProcessing);
                            }

                            addNewLineToLog(logProcessing);
                            msg = ABSUtil.rightPad(res.getString("msgSPProduct"), 15, SP.charAt(0)) + SP + ABSUtil.rightPad(res.getString("Size1"), 15, SP.charAt(0)) + SP + ABSUtil.rightPad(res.getString("msgGrade"), 6, SP.charAt(0)) + SP + ABSUtil.rightPad(res.getString("msgCustomer"), 8, SP.charAt(0)) + SP + ABSUtil.rightPad(res.getString("msgResult"), 20, SP.charAt(0));
                            showMessage(proxyPL, logProcessing, msg, false);
                            msg = SP + SP + SP + TAB + ABSUtil.LeftPad(res.getString("msgOwned"), 36, SP.charAt(0));
                            showMessage(proxyPL, logProcessing, msg, false);
                            addNewLineToLog(logProcessing);
                        }
                    }
                    //add workorderline
                    if (succesCreate) {
                        wol = createWol(cust.getID(), wo, rqa);
                        Product prod = rqa.getProductListPerDistributionPoint().getProduct();
                        pdProduct.load(prod);
                        try {
                            pdWorkOrderLine.create(wol);
                            if ((mountingOrderReservation == 1) && (prod.isRecordPassiveStock())) {
                                if (prod.getDeliverFromOnPickListRSCMO() == 1) {
                                    reserveProduct.makeWorkOrderLineReservation(wol, wo);
                                }
                            }
                            msg = ABSUtil.rightPad(prod.getCode(), 15, SP.charAt(0)) + SP + ABSUtil.rightPad(rqa.getProductListPerDistributionPoint().getSizeDefinition().getCode(), 15, SP.charAt(0)) + SP + ABSUtil.rightPad(rqa.getQualityGrade().getCode(), 6, SP.charAt(0)) + SP + ABSUtil.rightPad("N", 8, SP.charAt(0)) + SP + ABSUtil.rightPad(res.getString("msgResult1") + SP + String.valueOf(nwol), 20, SP.charAt(0));
                            nwol++;
                            showMessage(proxyPL, logProcessing, msg, false);
                        } catch (Exception e) {
                            // On failure the row is written with 20-character columns split by
                            // tabs, so its layout differs from the success row above.
                            msg = ABSUtil.rightPad(prod.getCode(), 20, SP.charAt(0)) + TAB + ABSUtil.rightPad(rqa.getProductListPerDistributionPoint().getSizeDefinition().getCode(), 20, SP.charAt(0)) + TAB + ABSUtil.rightPad(rqa.getQualityGrade().getCode(), 20, SP.charAt(0)) + TAB + ABSUtil.rightPad("N", 20, SP.charAt(0)) + TAB + ABSUtil.rightPad(res.getString("msgResult2") + SP + String.valueOf(nwol) + SP + e.getMessage(), 20, SP.charAt(0));
                            nwol++;
                            showMessage(proxyPL, logProcessing, msg, false);
                        }
                        //update rqa with the mounting order id
                        pdRentalQuantityAdjustment.updateMountingOrder(rqa.getID(), wo.getID());
                    }
                }
            } else {
                // Reported as an error on the listener and in the log; the dismounting pass still
                // runs.
                msg = res.getString("msgNoReasoncodeMount");
                showMessage(proxyPL, logProcessing, msg, true);
            }

            //dismounting
            rcDisMounting = pdReasonCode.getReasonCodeForCode(reasoncodeDisMount);
            if (rcDisMounting != null) {
                addNewLineToLog(logProcessing);
                msg = res.getString("msgCreateDismountingOrders");
                showMessage(proxyPL, logProcessing, msg, false);
                addNewLineToLog(logProcessing);
                // false asks for dismounting records. prevDate, prevDp and wo are reused from the
                // mounting pass, but the first dismounting record always opens a new order and
                // resets them.
                java.util.ArrayList rqaLd = pdRentalQuantityAdjustment.getRQAForMountDismountOrder(consumptionPoints, false);
                Iterator itd = rqaLd.iterator();
                // The line counter restarts because the last mounting order may have left it above
                // 1.
                nwol = 1;
                if (rqaLd.size() > 0) {
                    proxyPL.setNoOfUnitsBar(rqaLd.size());
                }
                if (itd.hasNext()) {
                    proxyPL.incrementBar();
                    recordDExists = true;
                    RentalQuantityAdjustment rqa = (RentalQuantityAdjustment) itd.next();
                    prevDate = rqa.getDesiredMountingDate();
                    prevDp = rqa.getProductListPerDistributionPoint().getDistributionPoint();
                    // false gives origin 11, and statusIDD gives status "10" whatever the
                    // reservation setting.
                    wo = createWorkOrder(rqa, cust, rcDisMounting, statusIDD, stockR, false, orderPriority.getID());
                    try {
                        pdWorkOrder.create(wo);
                        pdWorkOrder.loadInfo(wo);
                        succesCreate = true;
                    } catch (Exception e) {
                        msg = res.getString("msgErrorDisWo") + TAB + COLUMN + SP + prevDp.getDistributionPointNumber() + TAB + SP + e.getMessage();
                        showMessage(proxyPL, logProcessing, msg, true);
                        succesCreate = false;
                    }
                    // The first dismounting order is judged by its ID; succesCreate records its
                    // outcome, so the later lines of this first group are added only when it was
                    // created.
                    if (wo.getID() > 0) {
                        wo.getStatus().setCode(statusCodeD);
                        msg = res.getString("msgCustomer") + TAB + COLUMN + SP + cust.getNumber() + TAB + SP + cust.getName() + TAB + SP;
                        showMessage(proxyPL, logProcessing, msg, false);
                        msg = res.getString("Department") + TAB + COLUMN + SP + prevDp.getDepartment().getNumber() + TAB + SP + prevDp.getDepartment().getDescription() + TAB + SP;
                        showMessage(proxyPL, logProcessing, msg, false);
                        msg = res.getString("Consumption_Point") + TAB + COLUMN + SP + prevDp.getDistributionPointNumber() + TAB + SP + prevDp.getDescription() + TAB + SP;
                        showMessage(proxyPL, logProcessing, msg, false);
                        msg = res.getString("msgDismountingOrderNumber") + TAB + COLUMN + SP + wo.getWorkOrderNumber() + TAB + SP;
                        showMessage(proxyPL, logProcessing, msg, false);
                        msg = res.getString("msgDesiredDismountingDate") + TAB + COLUMN + SP + wo.getExpectedMountingDate().toString() + TAB + SP;
                        showMessage(proxyPL, logProcessing, msg, false);
                        //set order route and stop
                        RouteStop rst = deliverySchemesProcedures.getRouteStopForCustomer(wo.getExpectedMountingDate(), cust.getID(), rqa.getProductListPerDistributionPoint().getDistributionPoint().getDeliveryPoint().getID());
                        if (rst != null) {
                            wo.setRouteStop(rst);
                            wo.setRoute(rst.getRoute());
                            pdWorkOrder.store(wo);
                            msg = res.getString("msgDismountingOrderRoute") + TAB + COLUMN + SP + rst.getRoute().getRouteNumber() + TAB + SP + COMMA + res.getString("Stop") + TAB + COLUMN + SP + rst.getStopNumber() + TAB + SP;
                            showMessage(proxyPL, logProcessing, msg, false);
                            addNewLineToLog(logProcessing);
                        } else {
                            //No route/Stop is created with the delivery date
                            msg = res.getString("msgDismountingOrderNoRoute") + TAB + SP;
                            showMessage(proxyPL, logProcessing, msg, false);
                            addNewLineToLog(logProcessing);
                        }

                        msg = ABSUtil.rightPad(res.getString("msgSPProduct"), 15, SP.charAt(0)) + SP + ABSUtil.rightPad(res.getString("Size1"), 15, SP.charAt(0)) + SP + ABSUtil.rightPad(res.getString("msgGrade"), 6, SP.charAt(0)) + SP + ABSUtil.rightPad(res.getString("msgCustomer"), 8, SP.charAt(0)) + SP + ABSUtil.rightPad(res.getString("msgResult"), 20, SP.charAt(0));
                        showMessage(proxyPL, logProcessing, msg, false);
                        msg = SP + SP + SP + TAB + ABSUtil.LeftPad(res.getString("msgOwned"), 36, SP.charAt(0));
                        showMessage(proxyPL, logProcessing, msg, false);
                        addNewLineToLog(logProcessing);
                        // Dismounting lines are created without any stock reservation, unlike
                        // mounting lines.
                        wol = createWol(cust.getID(), wo, rqa);
                        Product prod = rqa.getProductListPerDistributionPoint().getProduct();
                        pdProduct.load(prod);
                        try {
                            pdWorkOrderLine.create(wol);
                            msg = ABSUtil.rightPad(prod.getCode(), 15, SP.charAt(0)) + SP + ABSUtil.rightPad(rqa.getProductListPerDistributionPoint().getSizeDefinition().getCode(), 15, SP.charAt(0)) + SP + ABSUtil.rightPad(rqa.getQualityGrade().getCode(), 6, SP.charAt(0)) + SP + ABSUtil.rightPad("N", 8, SP.charAt(0)) + SP + ABSUtil.rightPad(res.getString("msgResult1") + SP + String.valueOf(nwol), 20, SP.charAt(0));
                            nwol++;
                            showMessage(proxyPL, logProcessing, msg, false);
                        } catch (Exception e) {
                            msg = ABSUtil.rightPad(prod.getCode(), 15, SP.charAt(0)) + SP + ABSUtil.rightPad(rqa.getProductListPerDistributionPoint().getSizeDefinition().getCode(), 15, SP.charAt(0)) + SP + ABSUtil.rightPad(rqa.getQualityGrade().getCode(), 6, SP.charAt(0)) + SP + ABSUtil.rightPad("N", 8, SP.charAt(0)) + SP + ABSUtil.rightPad(res.getString("msgResult2") + SP + String.valueOf(nwol) + SP + e.getMessage(), 20, SP.charAt(0));
                            nwol++;
                            showMessage(proxyPL, logProcessing, msg, false);
                        }
                        //update rqa
                        pdRentalQuantityAdjustment.updateMountingOrder(rqa.getID(), wo.getID());
                    }
                }
                while (itd.hasNext()) {
                    proxyPL.incrementBar();
                    RentalQuantityAdjustment rqa = (RentalQuantityAdjustment) itd.next();
                    // Dates are compared here with Date.compareTo, so a difference in the time
                    // part also counts as a new date and starts a new order.
                    if ((prevDp.getID() != rqa.getProductListPerDistributionPoint().getDistributionPoint().getID()) || (prevDate.compareTo(rqa.getDesiredMountingDate()) != 0)) {
                        prevDate = rqa.getDesiredMountingDate();
                        prevDp = rqa.getProductListPerDistributionPoint().getDistributionPoint();
                        wo = createWorkOrder(rqa, cust, rcDisMounting, statusIDD, stockR, false, orderPriority.getID());
                        nwol = 1;
                        try {
                            pdWorkOrder.create(wo);
                            pdWorkOrder.loadInfo(wo);
                            succesCreate = true;
                        } catch (Exception e) {
                            msg = res.getString("msgErrorDisWo") + TAB + COLUMN + SP + prevDp.getDistributionPointNumber() + TAB + SP + e.getMessage();
                            showMessage(proxyPL, logProcessing, msg, true);
                            succesCreate = false;
                        }
                        if (succesCreate) {
                            wo.getStatus().setCode(statusCodeD);
                            addNewLineToLog(logProcessing);
                            msg = res.getString("msgCustomer") + TAB + COLUMN + SP + cust.getNumber() + TAB + SP + cust.getName() + TAB + SP;
                            showMessage(proxyPL, logProcessing, msg, false);
                            msg = res.getString("Department") + TAB + COLUMN + SP + prevDp.getDepartment().getNumber() + TAB + SP + prevDp.getDepartment().getDescription() + TAB + SP;
                            showMessage(proxyPL, logProcessing, msg, false);
                            msg = res.getString("Consumption_Point") + TAB + COLUMN + SP + prevDp.getDistributionPointNumber() + TAB + SP + prevDp.getDescription() + TAB + SP;
                            showMessage(proxyPL, logProcessing, msg, false);
                            msg = res.getString("msgDismountingOrderNumber") + TAB + COLUMN + SP + wo.getWorkOrderNumber() + TAB + SP;
                            showMessage(proxyPL, logProcessing, msg, false);
                            msg = res.getString("msgDesiredDismountingDate") + TAB + COLUMN + SP + wo.getExpectedMountingDate().toString() + TAB + SP;
                            showMessage(proxyPL, logProcessing, msg, false);
                            //set order route and stop
                            RouteStop rst = deliverySchemesProcedures.getRouteStopForCustomer(wo.getExpectedMountingDate(), cust.getID(), rqa.getProductListPerDistributionPoint().getDistributionPoint().getDeliveryPoint().getID());
                            if (rst != null) {
                                wo.setRouteStop(rst);
                                wo.setRoute(rst.getRoute());
                                pdWorkOrder.store(wo);
                                msg = res.getString("msgDismountingOrderRoute") + TAB + COLUMN + SP + rst.getRoute().getRouteNumber() + TAB + SP + COMMA + res.getString("Stop") + TAB + COLUMN + SP + rst.getStopNumber() + TAB + SP;
                                showMessage(proxyPL, logProcessing, msg, false);
                                addNewLineToLog(logProcessing);
                            } else {
                                //No route/Stop is created with the delivery date
                                msg = res.getString("msgDismountingOrderNoRoute") + TAB + SP;
                                showMessage(proxyPL, logProcessing, msg, false);
                                addNewLineToLog(logProcessing);
                            }
                            addNewLineToLog(logProcessing);
                            msg = ABSUtil.rightPad(res.getString("msgSPProduct"), 15, SP.charAt(0)) + SP + ABSUtil.rightPad(res.getString("Size1"), 15, SP.charAt(0)) + SP + ABSUtil.rightPad(res.getString("msgGrade"), 6, SP.charAt(0)) + SP + ABSUtil.rightPad(res.getString("msgCustomer"), 8, SP.charAt(0)) + SP + ABSUtil.rightPad(res.getString("msgResult"), 20, SP.charAt(0));
                            showMessage(proxyPL, logProcessing, msg, false);
                            msg = SP + SP + SP + TAB + ABSUtil.LeftPad(res.getString("msgOwned"), 36, SP.charAt(0));
                            showMessage(proxyPL, logProcessing, msg, false);
                            addNewLineToLog(logProcessing);

                        }
                    }
                    //add workorderline
                    if (succesCreate) {
                        wol = createWol(cust.getID(), wo, rqa);
                        Product prod = rqa.getProductListPerDistributionPoint().getProduct();
                        pdProduct.load(prod);
                        try {
                            pdWorkOrderLine.create(wol);
                            msg = ABSUtil.rightPad(prod.getCode(), 15, SP.charAt(0)) + SP + ABSUtil.rightPad(rqa.getProductListPerDistributionPoint().getSizeDefinition().getCode(), 15, SP.charAt(0)) + SP + ABSUtil.rightPad(rqa.getQualityGrade().getCode(), 6, SP.charAt(0)) + SP + ABSUtil.rightPad("N", 8, SP.charAt(0)) + SP + ABSUtil.rightPad(res.getString("msgResult1") + SP + String.valueOf(nwol), 20, SP.charAt(0));
                            nwol++;
                            showMessage(proxyPL, logProcessing, msg, false);
                        } catch (Exception e) {
                            msg = ABSUtil.rightPad(prod.getCode(), 15, SP.charAt(0)) + SP + ABSUtil.rightPad(rqa.getProductListPerDistributionPoint().getSizeDefinition().getCode(), 15, SP.charAt(0)) + SP + ABSUtil.rightPad(rqa.getQualityGrade().getCode(), 6, SP.charAt(0)) + SP + ABSUtil.rightPad("N", 8, SP.charAt(0)) + SP + ABSUtil.rightPad(res.getString("msgResult2") + SP + String.valueOf(nwol) + SP + e.getMessage(), 20, SP.charAt(0));
                            nwol++;
                            showMessage(proxyPL, logProcessing, msg, false);
                        }
                        //update rqa
                        pdRentalQuantityAdjustment.updateMountingOrder(rqa.getID(), wo.getID());
                    }
                }
                // The "no records" message is written only when both passes found nothing, and
                // only on this path, where the dismounting reason code exists.
                if (!recordMExists && !recordDExists) {
                    msg = res.getString("msgNoRec");
                    showMessage(proxyPL, logProcessing, msg, false);
                }

            } else {
                msg = res.getString("msgNoReasoncodeDismount");
                showMessage(proxyPL, logProcessing, msg, true);
            }

            // The single commit covers every order, line, reservation and adjustment update of
            // both passes. A cancellation or exception skips it and goes straight to the catch
            // blocks.
            Transaction.commit();
            logProcessing.close();
        } catch (ProcessCancelledException pce) {
            if (proxyPL != null) {
                proxyPL.setCancelledMessage(pce.getMessage());
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            // Always runs: one last bar step, ending the process for the session, and closing the
            // log. closeLog skips a null writer and only logs a failure to close.
            proxyPL.incrementBar();
            proxyPL.endProcess(session);
            closeLog(logProcessing);
            logProcessing = null;
        }
    }

    /**
     * Creates a work order line
     *
     * @param custID
     * @param wo
     * @param rqa
     * @return
     */
    private WorkOrderLine createWol(long custID, WorkOrder wo, RentalQuantityAdjustment rqa) {
        // Copies the product, size and finishing method from the adjustment's product list entry,
        // and the grade, reason code, quantity, sales data and flags from the adjustment itself.
        // Both qtyFirstDelivery and qtyMounted are set to the quantity of the first delivery.
        WorkOrderLine wol = new WorkOrderLine();

        wol.setWorkOrder(wo);
        wol.setProduct(rqa.getProductListPerDistributionPoint().getProduct());
        wol.setSizeDefinition(rqa.getProductListPerDistributionPoint().getSizeDefinition());
        wol.setRequestedGrade(rqa.getQualityGrade());
        wol.setReasonCode(rqa.getReasonCode());
        wol.setQuantityOrdered(rqa.getQuantity());
        wol.setFinishingMethod(rqa.getProductListPerDistributionPoint().getFinishingMethod());
        wol.setCompletionDate(ABSUtil.getABSMaxDate());
        wol.setSalesItem(rqa.isSalesItem());
        wol.setSalesPrice(rqa.getSalesPrice());
        wol.setQtyFirstDelivery(rqa.getQuantityFirstDelivery());
        wol.setQtyMounted(rqa.getQuantityFirstDelivery());
        wol.setToBeMounted(rqa.isToBeMounted());
        wol.setStartService(rqa.isStartService());
        wol.setRentalQuantityAdjustment(rqa);
        // If the lookup fails, the line is marked as not uniquely coded instead of the error being
        // passed on.
        try {
            wol.setCodeUniquely(pdPlpc.isPLPCCodeUniquely(rqa.getDesiredMountingDate(), custID, wol.getProduct().getID(),
                    wol.getSizeDefinition().getID(), wol.getFinishingMethod().getID()));
        } catch (Exception ex) {
            wol.setCodeUniquely(false);
        }
        //now indicate possible sales employees
        if (isZipSalesEmployee) {
            try {
                wol.setSalesEmployee1(pdWorkOrderLine.findSalesEmployee(rqa.getID(), wo.getCustomer().getID(), wol.getProduct().getID(),
                        wol.getSizeDefinition().getID(), wol.getFinishingMethod().getID(), 1));
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error_SalesEpl") + SP + 1);
            }
            try {
                wol.setSalesEmployee2(pdWorkOrderLine.findSalesEmployee(rqa.getID(), wo.getCustomer().getID(), wol.getProduct().getID(),
                        wol.getSizeDefinition().getID(), wol.getFinishingMethod().getID(), 2));
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error_SalesEpl") + SP + 2);
            }
        } //end of indicating possible sales employees

        return wol;
    }

    /**
     * Creates a mounting or dismounting order
     *
     * @param rqa
     * @param cust
     * @param rc
     * @param statusID
     * @param stockR
     * @param mountigW
     * @param priorityID
     * @return
     */
    private WorkOrder createWorkOrder(RentalQuantityAdjustment rqa,
            Customer cust,
            ReasonCode rc,
            long statusID,
            StockRoom stockR,
            boolean mountigW,
            long priorityID) {

        // Builds an unsaved order for the run's business unit. Request and entry date are today,
        // needed and expected mounting date are the adjustment's desired date, and the other dates
        // are set to ABSUtil's maximum date.
        WorkOrder wo = new WorkOrder();

        wo.setBusinessUnit(session.getCurrentBusinessUnit());
        // The number is set to -999L before create; the log later prints wo.getWorkOrderNumber()
        // only after create and loadInfo have run.
        wo.setWorkOrderNumber(-999L);
        // 10 marks a mounting order and 11 a dismounting order.
        wo.setOrigin(mountigW ? 10 : 11);
        // Positive quantities give 2 and all others 0. Example: quantity 3 gives 2L, quantity 0 or
        // -2 gives 0L.
        wo.setDeliverFrom((rqa.getQuantity() > 0 ? 2L : 0L));
        // Only the status ID is known here; the caller sets the status code after the order is
        // created.
        wo.setStatus(new Status(statusID));
        wo.setRequestDate(new java.sql.Date(System.currentTimeMillis()));
        wo.setEntryDate(new java.sql.Date(System.currentTimeMillis()));
        wo.setNeededDate(rqa.getDesiredMountingDate());
        wo.setExpectedCompleteDate(ABSUtil.getABSMaxDate());
        wo.setCompletionDate(ABSUtil.getABSMaxDate());
        wo.setConfirmationDate(ABSUtil.getABSMaxDate());
        wo.setMountingDate(ABSUtil.getABSMaxDate());
        wo.setExpectedMountingDate(rqa.getDesiredMountingDate());
        wo.setCustomer(cust);
        wo.setCustomerOwned(false);
        wo.setDistributionPoint(rqa.getProductListPerDistributionPoint().getDistributionPoint());
        wo.setProcessingStockRoom(stockR);
        wo.setReasonCode(rc);
        // The plant department comes from the adjustment's product list entry, while the
        // distribution point comes from the same entry a few lines above.
        wo.setPlantDepartment(rqa.getProductListPerDistributionPoint().getPlantDepartment());
        wo.setOrderPriority(new OrderPriority(priorityID));
        return wo;
    }

    /**
     * Creates the log file
     *
     * @param fileName
     * @param priceTypeName
     * @param runTypeName
     * @return
     */
    private File createLogFile(String fileName, String priceTypeName,
            String runTypeName) {
        // With the empty type names passed in by generateMountingOrder, the name becomes
        // MountingOrders followed by three underscores and then the timestamp in the filename
        // pattern, e.g. MountingOrders___<yyyyMMdd>_<HH>h<mm>.log. Two runs started in the same
        // minute therefore build the same file name.
        Calendar cal = Calendar.getInstance();
        fileName = fileName + "_" + priceTypeName + "_"
                + runTypeName + "_" + sdf.format(cal.getTime()) + ".log";

        String folder = null;
        // An empty configured log folder makes the path relative, so the folder is then resolved
        // against the working directory of the server process.
        if (ABSFolders.getInstance().getLogFolder().length() > 0) {
            folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + LOG_DIRECTORY;
        } else {
            folder = LOG_DIRECTORY;
        }
        // The folder is requested before the File is returned, so the writer opened by the caller
        // has a directory to write into.
        HelperTools.makeFolder(folder);
        return new File(folder, fileName);
    }

    /**
     * Writes out message
     *
     * @param proxyPL
     * @param fw
     * @param message
     * @param error
     */
    private void showMessage(ProxyCallbackProgressListener proxyPL,
            FileWriter fw, String message, boolean error) {
        // Sends the text to the listener as an error or a normal message, then appends it to the
        // log. A log write failure is only logged, so processing continues.
        try {
            if (error) {
                proxyPL.setErrorMessage(message);
            } else {
                proxyPL.setMessage(message);
            }
            addToLog(fw, message);
        } catch (IOException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex,
                    res.getString("Cannot_write_into_log"));
        }
    }

    /**
     * Adds message to the fileWriter
     *
     * @param fw
     * @param message
     * @throws IOException
     */
    private void addToLog(FileWriter fw, String message) throws IOException {
        // Each entry ends with CRLF whatever the platform.
        fw.write(message + NEWLINE);
    }

    /**
     * Adds an newline to the log
     *
     * @param fw
     * @throws IOException
     */
    private void addNewLineToLog(FileWriter fw) throws IOException {
        // The "blank" line actually holds a single space before CRLF. Unlike showMessage, this
        // lets an IOException reach the caller, where it aborts the run in the generic catch.
        addToLog(fw, SP);
    }

    /**
     * Closes the log
     *
     * @param logProcessing
     */
    private void closeLog(FileWriter logProcessing) {
        // Accepts null, so the finally block in generateMountingOrder can call it even when the
        // log writer was never assigned.
        try {
            if (logProcessing != null) {
                logProcessing.close();
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex,
                    res.getString("Cannot_close_log_file"));
        }
    }

    /**
     * Gives a string with the length of length this represents space
     *
     * @param length
     * @return
     */
    private String dupSP(int length) {
        // Zero or negative lengths give an empty string; otherwise it returns length spaces, e.g.
        // 3 gives "   ".
        if (length <= 0) {
            return "";
        }
        // Capacity is set to length because SP is one character, so no resizing is needed.
        StringBuffer s = new StringBuffer(length);

        for (int i = 0; i < length; i++) {
            s.append(SP);
        }
        return new String(s);
    }

    /**
     * The session field is initialised before this body runs, so its locale and business unit are
     * already available here.
     */
    public GenerateMountingOrder() {
        // On failure, res stays null and isZipSalesEmployee stays false; the error is only logged,
        // so the instance is still created.
        try {
            res = ABSResourceBundle.getBundle("ServerMessages_Res", session.getLocale());
            // The module is checked by the plant code of the current business unit and decides
            // whether createWol looks up sales employees.
            isZipSalesEmployee = AppServer.getInstance().hasModule(
                    session.getCurrentBusinessUnit().getPlant().getCode(), "ZIPSALESEMPLOYEE");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
    }
}
