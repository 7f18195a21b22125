/*
 * Generates purchase requests for one stock room from stock shortages and work order lines, and
 * turns chosen purchase requests into purchase order headers and lines. generatePurchaseRequests
 * deletes the stock room's earlier requests and then runs up to three passes:
 * reservation-per-grade rows measured against minimum stock, picked work order lines, and direct
 * work order lines. Each pass creates or merges a request through the DAO fields and links it back
 * to work order lines, while a tab-separated report goes to the progress listener and to a log
 * file. createPurchaseOrders sorts requests by supplier and customer, groups each run under one
 * header and prices the lines. Settings come from AppServer, and some are cached in instance
 * fields for the length of one run.
 */
package obvatia.bl.garment;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerRanking;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.delivery.Status;
import obvatia.bl.product.MRPCode;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.ProductRanking;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.SupplierProduct;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDMarketSegment;
import obvatia.dal.garment.IPDPurchaseOrderHeader;
import obvatia.dal.garment.IPDPurchaseOrderLine;
import obvatia.dal.garment.IPDPurchaseRequest;
import obvatia.dal.garment.IPDPurchaseRequestAllocation;
import obvatia.dal.garment.IPDQualityGrade;
import obvatia.dal.garment.IPDStockDefinitionPerItem;
import obvatia.dal.garment.IPDStockReservationPerGrade;
import obvatia.dal.garment.IPDStockRoom;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.garment.IPDWorkOrderLineReservation;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.product.IPDSupplier;
import obvatia.dal.product.IPDSupplierProdVolumeDiscountPrice;
import obvatia.dal.product.IPDSupplierProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ResourceBusyException;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.FileEncodingWriter;
import obvatia.util.HelperTools;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Date;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Spring's prototype scope gives each requester its own instance. That matters here because the
 * instance holds per-run state: the open log writer, the debug duplicate list, cached settings and
 * the status IDs resolved in the constructor.
 */
@Service
@Scope("prototype")
public class PurchaseRequestGenerator implements MethodObject {
    /**
     * res holds the generator's own messages and res2 the purchasing labels. Both are loaded for
     * the session language in the constructor.
     */
    private ABSResourceBundle res;
    private ABSResourceBundle res2;

    // Common services
    private GarmentService garmentService;

    // Current session information
    private Session session;

    // Plug-in DAO classes
    private IPDWorkOrderLine pdWorkOrderLine;
    private IPDWorkOrder pdWorkOrder;
    private IPDPurchaseRequest pdPurchaseRequest;
    private IPDPurchaseOrderHeader pdPurchaseOrderHeader;
    private IPDPurchaseOrderLine pdPurchaseOrderLine;
    private IPDQualityGrade pdQualityGrade;
    private IPDStockRoom pdStockRoom;
    private IPDStockReservationPerGrade pdStockReservationPerGrade;
    private IPDStockDefinitionPerItem pdStockDefinitionPerItem;
    private IPDProduct pdProduct;
    private IPDSizeDefinition pdSizeDefinition;
    private IPDSupplier pdSupplier;
    private IPDSupplierProduct pdSupplierProduct;
    private IPDCurrency pdCurrency;
    private IPDSupplierProdVolumeDiscountPrice pdVolumeDiscountPrice;
    private IPDCustomer pdCustomer;
    private IPDWorkOrderLineReservation pdWorkOrderLineReservation;
    private IPDMarketSegment pdMarketSegment;
    private IPDPurchaseRequestAllocation pdPurchaseRequestAllocation;

    /**
     * These separators build the report columns; NEWLINE ends every line written to the log file.
     */
    private final static String SPACE = " ";
    private final static String TAB = "\t";
    private static final String NEWLINE = "\r\n";

    /**
     * Status IDs for purchase orders, resolved once from their status codes in the constructor.
     * getOrderedInPurchaseOrderLine and getQtyOrdered use them as filters, and new headers are
     * created with statusPO_WaitingForApproval.
     */
    private long statusPO_WaitingForApproval;
    private long statusPO_New;
    private long statusPO_Send;
    private long statusPO_Confirmed;
    private long statusPO_Received;

    /**
     * Work order status IDs used as the allowed-status filters of the picked and direct work order
     * passes.
     */
    private long statusWO_New;
    private long statusWO_Picked;
    private long statusWO_InProgress;
    private long statusWO_InProgressWithPriority;

    /**
     * Cached value of USEREPLPURCHREQPRIORITY. It is valid only once isReadUseReplPurchreqPriority
     * is true; callers check that flag before calling getUseReplPurchreqPriority again.
     */
    private int useReplPurchreqPriority = 0;
    /**
     * Set by getUseReplPurchreqPriority before the read, so a failed read still counts as read and
     * the cached value stays in use.
     */
    boolean isReadUseReplPurchreqPriority = false;
    /**
     * Cache pair for STORENONUNIQUEPERLOCATION. The flag is set only after a successful read, so a
     * failed read is tried again on the next call.
     */
    boolean isReadStoreNonUniquePerLocation;
    boolean storeNonUniquePerLocation;

    /**
     * Cache pair for the FININTERFACEPOS module check. Once read it is not read again, and an
     * error leaves false.
     */
    boolean hasFinInterfacePos;
    boolean hasFinInterfacePosRead;

    /**
     * Cache pair for the ERPINTEGRATION module check. It works the same way as the FININTERFACEPOS
     * pair.
     */
    private boolean hasERPINTEGRATION;
    private boolean hasERPINTEGRATIONRead;
    /**
     * Base name of the run log; createLogFile appends a minute-resolution time mask and the .log
     * extension.
     */
    private final static String PROCESSING_FILE_NAME = "GeneratePurchaseRequest";
    /**
     * Writer for the current run's log. It is opened in generatePurchaseRequests and closed in its
     * finally block; showMessage and showErrorMessage skip the file while it is null.
     */
    private FileWriter logProcessing = null;
    /**
     * Static, so it is shared by all instances in the JVM. createLogFile keeps it so two runs
     * started in the same minute get different file names.
     */
    private static String lastLogMask = "";

    // System settings
    private int genPurchaseReqForGrades;
    /**
     * Snapshot of GENPURCHASEREQFORGRADES and FIXEDGRADERESERVATION taken in the constructor. They
     * decide the minimum quantity per grade, the grouping of reservation rows and the extra
     * ordered quantities.
     */
    private boolean fixedGradeReservation;

    /**
     * List of key strings used only when debugLevel is above zero, to flag a second request for
     * the same stock room, product, size and priority. It is reset at the start of each run.
     */
    private ArrayList generatedPR = null;
    /**
     * DEBUG_LEVEL read at the start of each run. A positive value adds an SRPG ID column and extra
     * warnings to the report.
     */
    private int debugLevel = 0;

    /**
     * Needs a current session from AppServer, because every setting, status ID and resource bundle
     * is resolved for the session's business unit plant, language or locale.
     */
    public PurchaseRequestGenerator() throws ServerArchipelException {
        super();
        session = AppServer.getCurrentSession();
        res = ABSResourceBundle.getBundle("PurchaseRequestGenerator_Res",
                ABSUtil.getLocale(session.getCurrentLanguage().getCode()));
        res2 = ABSResourceBundle.getBundle("Purchasing_Res", ABSUtil.getLocale(session.getCurrentLanguage().getCode()));

        // Each status is looked up by its type and code for the session locale. The codes are the
        // ones stored for these statuses, so changing a code here changes which records the
        // filters match.
        statusPO_WaitingForApproval = AppServer.getInstance().getStatusID("PO", "05", session.getLocale());
        statusPO_New = AppServer.getInstance().getStatusID("PO", "10", session.getLocale());
        statusPO_Send = AppServer.getInstance().getStatusID("PO", "20", session.getLocale());
        statusPO_Confirmed = AppServer.getInstance().getStatusID("PO", "25", session.getLocale());
        statusPO_Received = AppServer.getInstance().getStatusID("PO", "30", session.getLocale());

        statusWO_New = AppServer.getInstance().getStatusID("WO", "10", session.getLocale());
        statusWO_Picked = AppServer.getInstance().getStatusID("WO", "15", session.getLocale());
        statusWO_InProgress = AppServer.getInstance().getStatusID("WO", "20", session.getLocale());
        statusWO_InProgressWithPriority = AppServer.getInstance().getStatusID("WO", "25", session.getLocale());

        // A failed read logs the error and falls back to -1 for grades and false for fixed
        // reservation, instead of stopping construction.
        genPurchaseReqForGrades = getGenPurchaseReqForGrades();
        fixedGradeReservation = getFixedGradeReservation();
    }

    /**
     * Reads USEWORKORDERPICKING for the plant. It decides whether the minimum-stock pass works on
     * reservation rows or on picked work order lines. Any error is passed to the exception handler
     * and the method answers false.
     */
    protected boolean isUseWorkOrderPicking() throws ServerArchipelException {
        // reading USEWORKORDERPICKING
        try {
            return AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(),
                    "USEWORKORDERPICKING");
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, res.getString("msgPurchaseRequest_Generator"), res.getString("msgError_getting")
                    + SPACE + "USEWORKORDERPICKING" + SPACE + res.getString("systemsetting_"), false, true);
            return false;
        }
    }

    /**
     * Reads GENPURCHASEREQFORGRADES. Code in this class tests the value for 1, which adds
     * per-grade minimums and grouping, and for 0, which requests the high-priority grade. Any
     * error is reported and -1 is returned, which matches neither test.
     */
    protected int getGenPurchaseReqForGrades() throws ServerArchipelException {
        // reading GENPURCHASEREQFORGRADES
        try {
            return AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),
                    "GENPURCHASEREQFORGRADES");
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, res.getString("msgPurchaseRequest_Generator"), res.getString("msgError_getting")
                    + SPACE + "GENPURCHASEREQFORGRADES" + SPACE + res.getString("systemsetting_"), false, true);
            return -1;
        }
    }

    /**
     * Reads FIXEDGRADERESERVATION. Any error is reported and false is returned.
     */
    protected boolean getFixedGradeReservation() throws ServerArchipelException {
        // reading FIXEDGRADERESERVATION
        try {
            return AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(),
                    "FIXEDGRADERESERVATION");
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, res.getString("msgPurchaseRequest_Generator"), res.getString("msgError_getting")
                    + SPACE + "FIXEDGRADERESERVATION" + SPACE + res.getString("systemsetting_"), false, true);
            return false;
        }
    }

    /**
     * Regenerates all purchase requests of one stock room. The filter arguments apply to every
     * pass, and the flags decide which passes run. It returns true when the run completes and
     * rethrows any failure after reporting it. Expected use of objectAccordingToProductCategory by
     * productCategory: 2 is a Product, 3 a ProductRanking and 4 an MRPCode.
     */
    public boolean generatePurchaseRequests(CallbackObject pl, StockRoom stockRoom, boolean isQtyBasedOnMinStock,
            boolean isQtyBasedOnDirectWO, long customerID, long fromWorkOrderNo, long toWorkOrderNo, String referenceNumber, Date fromNeededDate, Supplier supplier,
            ArrayList productGroups, int productCategory, Object objectAccordingToProductCategory,
            boolean isWearerIndividualWO, boolean isSalesWO, boolean isPoolWO, CustomerRanking customerRanking, int purchaseType, boolean useProductConsumptionRanking,
            boolean isReservationsOnly) throws Exception {
        // The proxy wraps the caller's callback; every report line, error and bar step goes
        // through it.
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        generatedPR = new ArrayList();
        // Read on each run, so changing DEBUG_LEVEL takes effect on the next generation without a
        // new instance.
        debugLevel = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "DEBUG_LEVEL");
        String compName = AppServer.getInstance().getDatabaseCode();
        // The database code decides whether the box-quantity reset before the passes and the link
        // recalculation after them run. The comparison ignores case.
        boolean isAUS = compName != null && compName.equalsIgnoreCase("AUS");

        try {
            proxyPL.startProcess();

            // The log file is opened before anything is reported, so the header lines and all
            // per-item lines land in it.
            logProcessing = new FileEncodingWriter(createLogFile(PROCESSING_FILE_NAME));

            QualityGrade qgMin = null;
            // With the grades setting at 0, every request in this run is forced to the quality
            // grade returned by getQualityGradeForHighPriority. Otherwise qgMin stays null and
            // each request keeps its own grade.
            if (getGenPurchaseReqForGrades() == 0) {
                qgMin = pdQualityGrade.getQualityGradeForHighPriority(true, false);
            }

            // roll back PO box quantity corrections
            if (isAUS) {
                // Runs before the stock room lock and before old requests are deleted.
                resetPOBoxQuantityCorrections(stockRoom.getID());
            }

            Customer customer = null;

            // A customer is loaded only for a non-negative ID. The report line for it is printed
            // only when the ID is above 0.
            if (customerID > -1) {
                customer = new Customer(customerID);
                pdCustomer.loadInfo(customer);
            }
            // Locks the stock room row for this run, then clears request links from its work order
            // lines and deletes its existing purchase requests. Each run therefore rebuilds the
            // requests from scratch instead of adding to the last run.
            pdStockRoom.lockAndGetUpdateInfo(stockRoom);
            pdWorkOrderLine.clearPurchaseRequestInfo(stockRoom.getID());

            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("stockRoom", 1, stockRoom.getID(), 9);
            pdPurchaseRequest.deleteRecords(sc);

            ArrayList allSRPG = null;
            ArrayList allWOL = null;
            ArrayList allWOLPicked = null;
            // Read once per run; it chooses between the reservation pass and the picked work order
            // pass for minimum stock.
            boolean useWorkOrderPicking = isUseWorkOrderPicking();
            // This mask only labels the start message; the log file name gets its own mask in
            // createLogFile.
            String logMask = (new SimpleDateFormat("yyyyMMdd'_'HH'h'mm")).format(Calendar.getInstance().getTime());
            showMessage(proxyPL, res.getString("Generate_PurchaseRequest") + SPACE + res.getString("msgStarting") + SPACE + logMask);
            showMessage(proxyPL, res2.getString("lblStockRoom") + " :" + TAB + stockRoom.getCode() + TAB + stockRoom.getName());
            showMessage(proxyPL, res2.getString("titleRequestsBasedOn"));
            showMessage(proxyPL, res.getString("msgBased1") + TAB + ":"
                    + ((isQtyBasedOnMinStock) ? res.getString("msgYES") : res.getString("msgNO")));
            showMessage(proxyPL, res.getString("msgBased3") + TAB + TAB + ":"
                    + ((isReservationsOnly) ? res.getString("msgYES") : res.getString("msgNO")));
            showMessage(proxyPL, res.getString("msgBased2") + TAB + TAB + ":"
                    + ((isQtyBasedOnDirectWO) ? res.getString("msgYES") : res.getString("msgNO")));
            if (supplier != null) {
                showMessage(proxyPL, res2.getString("msgSupplier") + TAB + supplier.getName());
            }
            // A single product group is shown by code, and several groups are shown as the
            // 'multiple' label.
            if (productGroups != null && productGroups.size() > 0) {
                ProductGroup pg = null;
                if (productGroups.size() == 1) {
                    pg = (ProductGroup) productGroups.get(0);
                }
                showMessage(proxyPL, res2.getString("msgProductGroup") + TAB
                        + ((pg != null) ? (pg.getCode() + "") : res2.getString("multiple")));
            }
            // Category 1 prints the all-products label and category 2 prints the product code.
            // Categories 3 and 4 print their ranking or MRP code just below, and other values
            // print nothing.
            String prod = null;
            if (productCategory == 1) {
                prod = res2.getString("msgAllProducts");
            } else if (productCategory == 2) {
                prod = ((Product) objectAccordingToProductCategory).getCode();
            }
            if (prod != null) {
                showMessage(proxyPL, res2.getString("msgProduct") + TAB + prod);
            }
            if (productCategory == 3) {
                showMessage(proxyPL, res2.getString("msgProductRanking") + TAB
                        + ((ProductRanking) objectAccordingToProductCategory).getRanking());
            }
            if (productCategory == 4) {
                showMessage(proxyPL, res2.getString("msgMRPCode") + TAB
                        + ((MRPCode) objectAccordingToProductCategory).getCode());
            }
            // These filter lines are printed only when direct work orders are included. They
            // mirror the conditions that the direct pass adds to its SelectionCriteria further
            // down.
            if (isQtyBasedOnDirectWO) {
                if (customerRanking != null && customerID <= 0) {
                    showMessage(proxyPL, res2.getString("msgCustomerRanking") + TAB + customerRanking.getRanking());
                }
                if (customerID > 0) {
                    showMessage(proxyPL, res.getString("msgForCustomer") + TAB + TAB + ":" + customer.getNumber() + TAB
                            + customer.getName());
                }
                if (fromWorkOrderNo > 0) {
                    showMessage(proxyPL, res.getString("msgFromWOs") + TAB + TAB + ":" + fromWorkOrderNo + SPACE
                            + res.getString("msgTo") + SPACE + toWorkOrderNo);
                }
                if (referenceNumber != null && !referenceNumber.trim().equals("")) {
                    showMessage(proxyPL, res.getString("msgWithRef") + TAB + TAB + ":" + referenceNumber);
                }
                if (fromNeededDate != null) {
                    showMessage(proxyPL, res.getString("msgOnlyNeeded") + TAB + TAB + ":" + fromNeededDate);
                }
                if (productCategory > 0) {
                    showMessage(proxyPL, res2.getString("msgWearerIndividualWO") + TAB
                            + ((isWearerIndividualWO) ? res.getString("msgYES") : res.getString("msgNO")));
                    showMessage(proxyPL, res2.getString("msgSalesWO") + TAB
                            + ((isSalesWO) ? res.getString("msgYES") : res.getString("msgNO")));
                }
            }
            // Column headings of the report. The SRPG Id column exists only in debug mode,
            // matching showMessageLineDebug.
            showMessage(proxyPL, res.getString("msgMessage") + TAB + TAB + TAB + TAB + res.getString("msgSupplier") + TAB
                    + res.getString("msgProduct") + TAB + TAB + res.getString("msgSize") + TAB + res.getString("msgGrade")
                    + TAB + res.getString("msgActual") + SPACE + TAB + res.getString("msgReserved") + TAB + res.getString("msgOutst")
                    + TAB + res.getString("msgMin") + TAB + res.getString("msgOrdered") + ((debugLevel > 0) ? TAB + "SRPG Id" : ""));
            // Builds a second header line whose blanks pad each column to the width of the heading
            // above it, so the sub-labels line up under the first header row.
            String lineM = "";
            StringBuilder result = new StringBuilder("");
            for (int i = 0; i < res.getString("msgMessage").length(); i++) {
                ABSUtil.concatenateStringsToStringBuilder(result, SPACE);
            }
            ABSUtil.concatenateStringsToStringBuilder(result, TAB + TAB + TAB + TAB);
            ABSUtil.concatenateStringsToStringBuilder(result, res.getString("msgNumber") + TAB);
            for (int i = 0; i < res.getString("msgProduct").length(); i++) {
                ABSUtil.concatenateStringsToStringBuilder(result, SPACE);
            }
            for (int i = 0; i < res.getString("msgSize").length(); i++) {
                ABSUtil.concatenateStringsToStringBuilder(result, SPACE);
            }
            ABSUtil.concatenateStringsToStringBuilder(result, TAB + TAB);
            for (int i = 0; i < res.getString("msgGrade").length(); i++) {
                ABSUtil.concatenateStringsToStringBuilder(result, SPACE);
            }
            lineM = result.toString();
            lineM += TAB + TAB + TAB;
            lineM += res.getString("msgOnStock") + SPACE;
            lineM += res.getString("msgViaWO") + TAB + TAB;
            lineM += res.getString("msgPO") + TAB;
            lineM += res.getString("msgStock") + TAB;
            lineM += res.getString("msgQTY") + TAB;
            lineM += ((debugLevel > 0) ? (TAB + TAB + TAB + TAB) : "");
            showMessage(proxyPL, lineM);
            lineM = ""; // clear lineM
            result = new StringBuilder("");
            // A rule of 127 dashes closes the header block.
            for (int i = 0; i < 127; i++) {
                ABSUtil.concatenateStringsToStringBuilder(result, "-");
            }
            lineM = result.toString();
            showMessage(proxyPL, lineM);
            // The bar has four units: one for the start and one after each of the three passes.
            proxyPL.setNoOfUnitsBar(4);
            proxyPL.incrementBar();
            // Pass 1, reservation rows. It runs for minimum stock or reservations-only, unless
            // work order picking is on; in that case minimum stock is handled by the picked work
            // order pass instead.
            if ((isQtyBasedOnMinStock || isReservationsOnly) && !useWorkOrderPicking) {
                sc = new SelectionCriteria();
                sc.addCondition("stockRoom", 1, stockRoom.getID(), 9);
                sc.addCondition("genPurchaseReqForGrades", 1, genPurchaseReqForGrades, 9);
                sc.addCondition("excludeCustomerRelated", 1, true, 9);
                // Emblem items are excluded unless the stock room is an emblem service stock room.
                if (!stockRoom.isServiceEmblem()) {
                    sc.addCondition("excludeEmblems", 2, true, 9);
                }
                sc.addCondition("orderBySdiAndPriority", 1, true, 9);
                sc.addCondition("useForPurchReqCalculation", 1, true, 9);
                sc.addCondition("loadSupplier", 1, true, 9);
                // Supplier, product group and product-category filters are added the same way in
                // all three passes.
                fromFiltersToSelectionCriteria(supplier, productGroups, productCategory, objectAccordingToProductCategory, sc);

                ArrayList sdiExt = null;
                // Picks the SDI list that restricts the reservation rows. A negative purchaseType
                // with fixed grade reservation in grades mode 1 joins an external list for one
                // grade argument with an internal list. Type 0 takes the external list alone. Any
                // other type takes the internal list under fixed grade reservation, and in every
                // other case the external list over all grades.
                if (!useProductConsumptionRanking) {
                    if (purchaseType < 0) {
                        if (fixedGradeReservation && genPurchaseReqForGrades == 1) {
                            sdiExt = pdStockReservationPerGrade.getSDIListForPurchasingExternal(0, stockRoom.getID(),
                                    genPurchaseReqForGrades, purchaseType, false, sc, isReservationsOnly);
                            ArrayList sdiInt = pdStockReservationPerGrade.getSDIListForPurchasingInternal(1, stockRoom.getID(),
                                    genPurchaseReqForGrades, purchaseType, sc);
                            sdiExt.addAll(sdiInt);
                        } else {// without fixed reservation, purchase is calculated for all grades bound to the SDI
                            sdiExt = pdStockReservationPerGrade.getSDIListForPurchasingExternal(-1, stockRoom.getID(),
                                    genPurchaseReqForGrades, purchaseType, false, sc, isReservationsOnly);
                        }
                    } else if (purchaseType == 0) {
                        sdiExt = pdStockReservationPerGrade.getSDIListForPurchasingExternal(0, stockRoom.getID(),
                                genPurchaseReqForGrades, purchaseType, false, sc, isReservationsOnly);
                    } else {
                        if (fixedGradeReservation && genPurchaseReqForGrades == 1)
                            sdiExt = pdStockReservationPerGrade.getSDIListForPurchasingInternal(-1, stockRoom.getID(),
                                    genPurchaseReqForGrades, purchaseType, sc);
                        else {// without fixed reservation, purchase is calculated for all grades bound to the SDI
                            sdiExt = pdStockReservationPerGrade.getSDIListForPurchasingExternal(-1, stockRoom.getID(),
                                    genPurchaseReqForGrades, purchaseType, false, sc, isReservationsOnly);
                        }
                    }
                }
                // Consumption-ranking mode replaces the list chosen above with the external list
                // fetched with the ranking flag set.
                if (useProductConsumptionRanking) {
                    sdiExt = pdStockReservationPerGrade.getSDIListForPurchasingExternal(-1, stockRoom.getID(),
                            genPurchaseReqForGrades, purchaseType, true, sc, isReservationsOnly);

                }
                ArrayList srgList = new ArrayList();
                // In ranking mode an empty SDI list leaves srgList empty, so no slow-mover request
                // is made. In the normal mode the collection is read even when sdiExt is null or
                // empty.
                if (!useProductConsumptionRanking || (sdiExt != null && sdiExt.size() > 0))
                    srgList = pdStockReservationPerGrade.getCollection(sc, false, false, true, sdiExt);
                // Ranking mode always groups rows by SDI and new-garment flag. The normal mode
                // keeps internal-supplier rows separate when fixed grade reservation applies.
                if (!useProductConsumptionRanking)
                    allSRPG = reorderAndGroupSRGList(srgList, fixedGradeReservation); // grouping and sorting
                else
                    allSRPG = reorderAndGroupSRGList(srgList, false);

                if (allSRPG != null && allSRPG.size() > 0) {
                    proxyPL.setNoOfSubunitsBar(allSRPG.size());
                    Iterator it = allSRPG.iterator();
                    while (it.hasNext()) {
                        DTOStockReservationPerGrade srpgDto = (DTOStockReservationPerGrade) it.next();
                        // The DTO is turned into a domain object and wrapped together with the IDs
                        // of the rows merged into it. Work order linking later falls back to those
                        // merged IDs.
                        StockReservationPerGrade srpg = new StockReservationPerGrade();
                        srpg.fromDTOStockReservationPerGrade(srpgDto);

                        StockReservationPerGradeExtended srpgExt = new StockReservationPerGradeExtended(srpg);
                        srpgExt.setIncludedSRG(srpgDto.getIncludedSRG());

                        // The normal mode handles the shortage with the stock room's supplier
                        // rules. Ranking mode creates a request without a supplier and splits it
                        // over suppliers with available quantity.
                        if (!useProductConsumptionRanking)

                            createPurchaseRequestForSRPG(proxyPL, srpgExt, qgMin, purchaseType, isReservationsOnly);

                        else {
                            createPurchaseRequestForSRPGSlowMovers(proxyPL, srpgExt, qgMin, isReservationsOnly);
                        }
                        // Each row is dropped from the list once it has been handled.
                        it.remove();
                        proxyPL.incrementSubUnitsBar();
                    }
                }
            }
            proxyPL.incrementBar();

            // Picked work orders
            if (isQtyBasedOnMinStock && useWorkOrderPicking) {
                // Pass 2, picked work order lines. It selects lines that are delivered from stock,
                // in the picked or in-progress statuses, and passes the same origin condition as
                // the direct pass.
                sc = new SelectionCriteria();
                sc.addCondition("stockRoomID", 1, stockRoom.getID(), 9);
                sc.addCondition("deliverFrom", 1, 2L, 9); // Pick From Stock
                sc.addCondition("origin", 2, 7L, 9);
                ArrayList allowedStatuses = new ArrayList();
                allowedStatuses.add(statusWO_Picked);
                allowedStatuses.add(statusWO_InProgress);
                allowedStatuses.add(statusWO_InProgressWithPriority);
                sc.addCondition("allowedStatuses", 1, allowedStatuses, 9);
                fromFiltersToSelectionCriteria(supplier, productGroups, productCategory, objectAccordingToProductCategory, sc);
                // Each returned line gets a request through createPurchaseRequestForWOL with the
                // picked flag set. Picked quantities then count as handled and the quantity goes
                // into requested stock.
                allWOLPicked = pdWorkOrderLine.getWOLForPRGeneration(sc, true);
                if (allWOLPicked != null && allWOLPicked.size() > 0) {
                    proxyPL.setNoOfSubunitsBar(allWOLPicked.size());
                    Iterator it = allWOLPicked.iterator();
                    while (it.hasNext()) {
                        WorkOrderLine wol = (WorkOrderLine) it.next();
                        long purchaseRequestID = createPurchaseRequestForWOL(proxyPL, stockRoom, wol, true, qgMin);
                        // A positive result is the ID of the created or merged request, and it is
                        // stored on the work order line. -1 means nothing was left to order, so
                        // the line keeps no link.
                        if (purchaseRequestID > 0) {
                            pdWorkOrderLine.updateColumn("WORKORDERLINE", "PURCHASEREQUEST_ID", wol.getID(),
                                    purchaseRequestID);
                        }
                        it.remove();
                        proxyPL.incrementSubUnitsBar();
                    }
                } else {
                    showMessage(proxyPL, res.getString("msgNoWOPicked"));
                }
            }
            proxyPL.incrementBar();
            // Direct WorkOrders
            if (isQtyBasedOnDirectWO) {
                // Pass 3, direct work order lines: lines delivered directly, in the new or
                // in-progress statuses, narrowed by the customer, number range, reference, needed
                // date and ranking filters.
                sc = new SelectionCriteria();
                sc.addCondition("stockRoomID", 1, stockRoom.getID(), 9);
                sc.addCondition("deliverFrom", 1, 1L, 9); // Direct Wo
                sc.addCondition("origin", 2, 7L, 9);

                // Builds a comma-separated origin list from the three flags. Wearer-individual
                // adds 1,3,4, sales adds 6 and pool adds 2; wearer-individual with pool gives
                // "1,3,4,2". With no flag set an empty string is passed as the filter.
                StringBuffer filterOrigin = new StringBuffer();
                if (isWearerIndividualWO) {
                    filterOrigin.append(1);
                    filterOrigin.append(",");
                    filterOrigin.append(3);
                    filterOrigin.append(",");
                    filterOrigin.append(4);
                }
                if (isSalesWO) {
                    if (filterOrigin.length() > 0)
                        filterOrigin.append(",");
                    filterOrigin.append(6); // sales
                }
                if (isPoolWO) {
                    if (filterOrigin.length() > 0)
                        filterOrigin.append(",");
                    filterOrigin.append(2); // Pool
                }
                sc.addCondition("filterOrigin", 1, filterOrigin.toString(), 9);
                ArrayList allowedStatuses = new ArrayList();
                allowedStatuses.add(statusWO_New);
                allowedStatuses.add(statusWO_InProgress);
                allowedStatuses.add(statusWO_InProgressWithPriority);
                sc.addCondition("allowedStatuses", 1, allowedStatuses, 9);

                // The from and to work order numbers are separate conditions, so either bound may
                // be given alone. Zero or negative values leave that side open.
                if (customerID > 0)
                    sc.addCondition("customer_link_id", 1, customerID, 9);
                if (fromWorkOrderNo > 0)
                    sc.addCondition("workOrderNumber", 4, fromWorkOrderNo, 9);
                if (toWorkOrderNo > 0)
                    sc.addCondition("workOrderNumber", 5, toWorkOrderNo, 9);
                if (referenceNumber != null && !referenceNumber.trim().equals(""))
                    sc.addCondition("referenceNumber", 1, referenceNumber, 9);
                if (fromNeededDate != null)
                    sc.addCondition("neededDate", 5, fromNeededDate, 9);
                if (customerRanking != null) {
                    sc.addCondition("filterForCustomerRanking", 1, customerRanking.getID(), 9);
                }

                fromFiltersToSelectionCriteria(supplier, productGroups, productCategory, objectAccordingToProductCategory, sc);
                allWOL = pdWorkOrderLine.getWOLForPRGeneration(sc, false);
                if (allWOL != null && allWOL.size() > 0) {
                    proxyPL.setNoOfSubunitsBar(allWOL.size());
                    Iterator it = allWOL.iterator();
                    while (it.hasNext()) {
                        WorkOrderLine wol = (WorkOrderLine) it.next();
                        // Each line gets a request with the picked flag cleared, which puts the
                        // quantity into requested direct issue.
                        long purchaseRequestID = createPurchaseRequestForWOL(proxyPL, stockRoom, wol, false, qgMin);
                        if (purchaseRequestID > 0) {
                            pdWorkOrderLine.updateColumn("WORKORDERLINE", "PURCHASEREQUEST_ID", wol.getID(),
                                    purchaseRequestID);
                        }
                        it.remove();
                        proxyPL.incrementSubUnitsBar();
                    }
                } else {
                    showMessage(proxyPL, res.getString("msgNoWODirect"));
                }
            }

            if (isAUS) {
                // Runs after all three passes, so it sees every link written in this run.
                recalculatePrWoLinks();
            }

            proxyPL.incrementBar();
            return true;
        } catch (ProcessCancelledException pce) {
            // A cancellation is passed on without another error message.
            throw pce;
        } catch (SeqNextValFailure snvfe) {
            showErrorMessage(proxyPL, snvfe.getMessage());
            throw snvfe;
        } catch (RecordChangedException rcex) {
            // Adds who changed the record and when to the message, if the exception carries update
            // info. The exception is still rethrown to the caller.
            String msg = res.getString("recChanged");
            if (rcex.getPOUpdateInfo() != null) {
                String sysUserName = AppServer.getInstance().getSysUserName(
                        rcex.getPOUpdateInfo().getSystemUserID());
                String timeStr = (new java.util.Date(rcex.getPOUpdateInfo().getTimestamp().getTime())).toString();
                msg += " " + res.getString("recChangedBy") + " " + sysUserName + " "
                        + res.getString("recChangedAt") + " " + timeStr;
            }

            ExceptionHandlerServer.handleWithLogOnly(rcex, msg);
            showErrorMessage(proxyPL, msg);
            throw rcex;
        } catch (Exception ex) {
            // Busy resources and other failures get different message prefixes before the
            // exception is logged and rethrown.
            if (ex instanceof ResourceBusyException) {
                proxyPL.setErrorMessage(res.getString("proxyPL_ErrorMessage2") + ex.getMessage());
            } else {
                proxyPL.setErrorMessage(res.getString("proxyPL_ErrorMessage1") + ex.getMessage());
            }
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_PurchaseRequest"));
            throw ex;
        } finally {
            // The log is closed and the listener ended whether the run succeeded or failed. A
            // failure while closing is logged and does not hide the original outcome.
            try {
                if (logProcessing != null) {
                    logProcessing.close();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error_closing_log"));
            }
            proxyPL.endProcess(session);
        }
    }

    /**
     * Adds the shared filters to a SelectionCriteria. Product groups become one comma-separated ID
     * list, for example "4,9,12". Categories 2, 3 and 4 add a product, ranking or MRP code ID only
     * when the object is not null; other categories add nothing.
     */
    private void fromFiltersToSelectionCriteria(Supplier supplier, ArrayList productGroups, int productCategory,
            Object objectAccordingToProductCategory, SelectionCriteria sc) {
        if (supplier != null)
            sc.addCondition("filterOnSupplierID", 1, supplier.getID(), 9);
        if (productGroups != null && productGroups.size() > 0) {
            StringBuffer str = new StringBuffer();
            int j = productGroups.size();
            for (int i = 0; i < j; i++)
                str.append(((ProductGroup) productGroups.get(i)).getID()).append((i < j - 1) ? "," : "");
            if (str.length() > 0)
                sc.addCondition("filterOnProductGroupMultiple", 1, str.toString(), 9);
        }
        switch (productCategory) {
        case 2:
            if (objectAccordingToProductCategory != null)
                sc.addCondition("filterProductID", 1,
                        ((Product) objectAccordingToProductCategory).getID(), 9);
            break;
        case 3:
            if (objectAccordingToProductCategory != null)
                sc.addCondition("filterProductRankingID", 1,
                        ((ProductRanking) objectAccordingToProductCategory).getID(), 9);
            break;
        case 4:
            if (objectAccordingToProductCategory != null)
                sc.addCondition("filterMRPCodeID", 1,
                        ((MRPCode) objectAccordingToProductCategory).getID(), 9);
            break;
        default:
            break;
        }
    }

    /**
     * Computes the shortage of one reservation row and creates one or two requests for it.
     * Economic stock is physical minus reserved plus, in normal mode, ordered. For example
     * physical 10, reserved 4 and ordered 3 give 9; against a minimum of 12 that requests 3.
     */
    private void createPurchaseRequestForSRPG(ProxyCallbackProgressListener proxyPL,
            StockReservationPerGradeExtended srpg, QualityGrade minPrioQuality, int purchaseType,
            boolean isReservationsOnly) throws ServerArchipelException {
        PurchaseRequest purchaseRequest = null;
        // The SDI is loaded fully because its supplier, product, size, minimum quantities, stock
        // room and customer are all read below.
        StockDefinitionPerItem sdpi = srpg.getStockReservationPerGrade().getStockDefinitionPerItem();
        pdStockDefinitionPerItem.loadInfo(sdpi);
        pdStockDefinitionPerItem.getAdditionalInformation(sdpi);

        SupplierProduct supplierProduct = null;
        // DEFPREQSUPPLIERPRIORITY at 0 takes the supplier product of the SDI's default supplier.
        // Any other value asks the DAO for one chosen by that priority. The supplier used for the
        // quantity lookups follows the supplier product when one is found.
        int prio = getDefPReqSupplierPriority();
        if (prio == 0)
            supplierProduct = getSupplierProduct(sdpi.getDefaultSupplier().getID(), sdpi.getProduct().getID(), sdpi
                    .getSizeDefinition().getID(), false);
        else
            supplierProduct = pdSupplierProduct.getSuppProdForPurchasingByPrio(sdpi.getID(), prio);
        Supplier supplier = sdpi.getDefaultSupplier();
        if (supplierProduct != null)
            supplier = supplierProduct.getSupplier();

        // The three quantity lookups depend on the supplier type because internal and external
        // suppliers are counted differently by the DAO, together with the two grade settings.
        long physicalOnStock = getPhysicalOnStock(srpg.getStockReservationPerGrade(), supplier.getSupplierType());
        long reserved = getQtyReserved(srpg.getStockReservationPerGrade(), supplier.getSupplierType());
        long ordered = getQtyOrdered(srpg.getStockReservationPerGrade(), sdpi, supplier.getSupplierType());

        // In reservations-only mode, reservations already covered by orders are added back. Stock
        // on order is otherwise left out there, so only uncovered reservations cause a shortage.
        long qtyReservedAlreadyOrdered = 0;
        if (isReservationsOnly)
            qtyReservedAlreadyOrdered = getQtyReservedAlreadyOrdered(srpg.getStockReservationPerGrade(),
                    supplier.getSupplierType());
        long economicStock = physicalOnStock - reserved + qtyReservedAlreadyOrdered;

        if (!isReservationsOnly)
            economicStock += ordered;
        // In grades mode 1 a used grade is measured against the used-garment minimum instead of
        // the new-garment minimum.
        long minQty = sdpi.getMinQtyNew();
        if (genPurchaseReqForGrades == 1) {
            if (!srpg.getStockReservationPerGrade().getQualityGrade().isNewGarment()) {
                minQty = sdpi.getMinQtyUsed();
            }
        }

        // Nothing is requested when stock meets the minimum in normal mode, or when economic stock
        // is not negative in reservations-only mode.
        if (!isReservationsOnly && economicStock >= minQty) {
            return;
        } else if (isReservationsOnly && economicStock >= 0)
            return;
        // Reservations-only requests just the deficit. Economic stock -2 gives minQty 0 and a
        // request of 2.
        if (isReservationsOnly)
            minQty = 0;

        long qtyRequestedStock = 0;
        // Reads the cached priority setting, or reads and caches it on first use.
        int useReplPrio = isReadUseReplPurchreqPriority ? useReplPurchreqPriority : getUseReplPurchreqPriority();

        // With replenishment priority on, the shortage is split between reservations made by work
        // orders with priority and the rest of the minimum stock.
        if (useReplPrio > 0) {
            long qtyReservedWithPriority = 0;
            long qtyOrderedWithPriority = 0;
            long qtyNeededForPriority = 0;
            long qtyTotalRequested = 0;
            // Counts reserved quantity for this row under the given inventory-trigger condition,
            // then subtracts quantity already ordered with priority to get what priority work
            // still needs.
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("RC.INVENTORYTRIGGER", 1, 6L, 9);
            qtyReservedWithPriority = pdWorkOrderLineReservation.getQtyReservedForSRPG(srpg.getStockReservationPerGrade()
                    .getID(), sc);
            qtyOrderedWithPriority = pdPurchaseOrderLine.getQtyOrderedWithPriorityForSRPG(srpg
                    .getStockReservationPerGrade().getID());
            qtyNeededForPriority = qtyReservedWithPriority - qtyOrderedWithPriority;
            qtyTotalRequested = minQty - economicStock;

            try {
                // With priority on, the supplier must be one of the stock room's suppliers.
                // Otherwise an error line is reported and no request is made. A failing lookup is
                // only logged and the method goes on.
                StockRoom stockRoom = sdpi.getStockRoom();
                ArrayList stockRoomSuppliers = pdStockRoom.getAllSuppliers(stockRoom.getID());
                boolean stockRoomSupplierFound = false;
                Iterator stockRoomSuppliersIterator = stockRoomSuppliers.iterator();
                while (stockRoomSuppliersIterator.hasNext() && !stockRoomSupplierFound) {
                    if (stockRoomSuppliersIterator.next().equals(supplier))
                        stockRoomSupplierFound = true;
                    stockRoomSuppliersIterator.remove();
                }
                if (!stockRoomSupplierFound) {
                    showErrorMessage(
                            proxyPL,
                            res.getString("msgSupplier") + SPACE + supplier.getName() + SPACE
                                    + res.getString("msgDoesNotDeliverToStockroom") + SPACE + stockRoom.getName() + SPACE
                                    + res.getString("msgForProductSizeGrade") + SPACE + sdpi.getProduct().getCode() + SPACE
                                    + "/" + SPACE + sdpi.getSizeDefinition().getCode() + SPACE + "/" + SPACE
                                    + srpg.getStockReservationPerGrade().getQualityGrade().getCode());
                    return;
                }
            } catch (Exception exception) {
                ExceptionHandlerServer.handleWithLogOnly(exception, res.getString("Generate_PurchaseRequest"));
            }
            // Example: priority-reserved 5 and ordered with priority 2 give needed 3, and total
            // requested 8. That creates a priority-1 request of 3 and a priority-2 request of 5.
            // If needed were 10, the else branch would create one priority-1 request of 8.
            if (qtyNeededForPriority <= qtyTotalRequested) {
                // CASE 1: reservation with priority + from Stock
                qtyRequestedStock = qtyNeededForPriority;
                if (qtyRequestedStock > 0) {
                    // Request type follows purchaseType: 0 gives 2, 1 gives 1, anything else gives
                    // 0.
                    purchaseRequest = fillPurchaseRequest(proxyPL, sdpi, srpg, supplierProduct, economicStock,
                            qtyRequestedStock, 1, (purchaseType == 0) ? 2 : ((purchaseType == 1) ? 1 : 0), false);
                    if (minPrioQuality != null) {
                        purchaseRequest.setRequestedGrade(minPrioQuality);
                    }
                    createPurchaseRequestForSRPGWithPrio(proxyPL, purchaseRequest, physicalOnStock, reserved, ordered,
                            srpg, sdpi, false);
                }
                // CASE 2: min stock + from Stock
                qtyRequestedStock = qtyTotalRequested - qtyNeededForPriority;
                if (qtyRequestedStock > 0) {
                    purchaseRequest = fillPurchaseRequest(proxyPL, sdpi, srpg, supplierProduct, economicStock,
                            qtyRequestedStock, 2, (purchaseType == 0) ? 2 : ((purchaseType == 1) ? 1 : 0), false);
                    if (minPrioQuality != null) {
                        purchaseRequest.setRequestedGrade(minPrioQuality);
                    }
                    createPurchaseRequestForSRPGWithPrio(proxyPL, purchaseRequest, physicalOnStock, reserved, ordered,
                            srpg, sdpi, false);
                }
            } else {
                // CASE 3: reservation with priority + from Stock
                qtyRequestedStock = qtyTotalRequested;
                // Priority work needs at least the whole shortage here, so the full quantity goes
                // on one priority-1 request.
                purchaseRequest = fillPurchaseRequest(proxyPL, sdpi, srpg, supplierProduct, economicStock,
                        qtyRequestedStock, 1, (purchaseType == 0) ? 2 : ((purchaseType == 1) ? 1 : 0), false);
                if (minPrioQuality != null) {
                    purchaseRequest.setRequestedGrade(minPrioQuality);
                }
                createPurchaseRequestForSRPGWithPrio(proxyPL, purchaseRequest, physicalOnStock, reserved, ordered, srpg,
                        sdpi, false);
            }
        } else {
            // CASE 4: reservation without priority + from stock
            qtyRequestedStock = minQty - economicStock;
            // Without priority the full shortage goes on one priority-2 request.
            purchaseRequest = fillPurchaseRequest(proxyPL, sdpi, srpg, supplierProduct, economicStock, qtyRequestedStock,
                    2, (purchaseType == 0) ? 2 : ((purchaseType == 1) ? 1 : 0), false);

            if (minPrioQuality != null) {
                purchaseRequest.setRequestedGrade(minPrioQuality);
            }
            createPurchaseRequestForSRPGWithPrio(proxyPL, purchaseRequest, physicalOnStock, reserved, ordered, srpg,
                    sdpi, false);
        }
    }

    /**
     * Creates a request for the open quantity of one work order line, or adds it to an existing
     * matching request. It returns the request ID, or -1 when nothing is left to order. Picked
     * lines count the picked quantity as done; direct lines count the filled quantity.
     */
    private long createPurchaseRequestForWOL(ProxyCallbackProgressListener proxyPL, StockRoom stockRoom,
            WorkOrderLine wol, boolean forPickedWorkOrders, QualityGrade minPrioQuality) throws ServerArchipelException {
        // Example: ordered 10, cancelled 2 and filled 3 leave 5 to order for a direct line.
        long quantityToOrder = wol.getQuantityOrdered() - wol.getQuantityCancelled()
                - ((forPickedWorkOrders) ? wol.getQuantityPicked() : wol.getQuantityFilled());
        if (quantityToOrder <= 0)
            return -1;
        // remove quantity ordered if any.
        if (wol.getPurchaseOrderLine() != null) {
            // If the line already has a purchase order line whose header is neither completed nor
            // cancelled, that line's remaining ordered quantity is subtracted. This happens only
            // when part of it was cancelled and nothing was received.
            long statusIDCompleted = AppServer.getInstance().getStatusID("PO", "40", session.getLocale());
            long statusIDCancelled = AppServer.getInstance().getStatusID("PO", "50", session.getLocale());
            PurchaseOrderLine pol = wol.getPurchaseOrderLine();
            if (pol.getPurchaseOrderHeader().getStatus().getID() != statusIDCompleted
                    && pol.getPurchaseOrderHeader().getStatus().getID() != statusIDCancelled) {
                if (pol.getQuantityCancelled() > 0 && pol.getQuantityReceived() == 0) {
                    if ((pol.getQuantityOrdered() - pol.getQuantityCancelled()) > 0) {
                        quantityToOrder -= (pol.getQuantityOrdered() - pol.getQuantityCancelled());

                    }
                }
            }
        }
        // remove quantity filled if any.
        if (wol.getQuantityFilled() > 0 && (wol.getQuantityFilled() > wol.getQuantityPicked()))
            quantityToOrder -= (wol.getQuantityFilled() - wol.getQuantityPicked());
        // Before this check, any filled quantity above the picked quantity has also been taken
        // off. For example filled 5 and picked 2 subtract 3 more.
        if (quantityToOrder <= 0)
            return -1;
        // Product and size are loaded because their codes appear in the report and their IDs in
        // the SDI and supplier product lookups.
        pdProduct.loadInfo(wol.getProduct());
        pdSizeDefinition.loadInfo(wol.getSizeDefinition());
        PurchaseRequest purchaseRequest = new PurchaseRequest();
        purchaseRequest.setStockRoom(stockRoom);
        purchaseRequest.setProduct(wol.getProduct());
        purchaseRequest.setSizeDefinition(wol.getSizeDefinition());
        // The run-wide high-priority grade, when set, replaces the grade the work order asked for.
        if (minPrioQuality != null) {
            purchaseRequest.setRequestedGrade(minPrioQuality);
        } else {
            purchaseRequest.setRequestedGrade(wol.getRequestedGrade());
        }
        // Only customer-owned work orders carry the customer onto the request. That also steers
        // the SDI lookup to customer-owned definitions.
        if (wol.getWorkOrder().isCustomerOwned()) {
            purchaseRequest.setCustomer(wol.getWorkOrder().getCustomer());
        } else {
            purchaseRequest.setCustomer(null);
        }
        // The supplier starts as the product's own supplier. The default supplier of the SDI for
        // this size overrides it; failing that, the default of the SDI for the product without a
        // size.
        Supplier supplier = wol.getProduct().getSupplier();
        // check if exists a stock definition for the product.
        StockDefinitionPerItem stockDefinitionPerItem = getStockDefinitionPerItem(purchaseRequest);

        if (stockDefinitionPerItem != null && stockDefinitionPerItem.getDefaultSupplier() != null) {
            supplier = stockDefinitionPerItem.getDefaultSupplier();
        } else {
            stockDefinitionPerItem = getStockDefinitionPerItem(purchaseRequest.getStockRoom(),
                    purchaseRequest.getCustomer(), purchaseRequest.getProduct());
            if (stockDefinitionPerItem != null && stockDefinitionPerItem.getDefaultSupplier() != null) {
                supplier = stockDefinitionPerItem.getDefaultSupplier();
            }
        }
        SupplierProduct supplierProduct = null;
        if (supplier != null) {
            pdSupplier.loadInfo(supplier);
            supplierProduct = getSupplierProduct(supplier.getID(), wol.getProduct().getID(), wol.getSizeDefinition()
                    .getID(), false);
        }
        // A copy is kept before the supplier product may be cleared below, so an inactive external
        // supplier product can be put back for a new request.
        SupplierProduct supplierProductCopy = (supplierProduct != null) ? (SupplierProduct) supplierProduct
                .makeCopy() : null;
        purchaseRequest.setSupplier(supplier);
        purchaseRequest.setSupplierProduct(supplierProduct);
        // Supplier number and codes are captured now, before supplier fields may be cleared, and
        // are used in every report line of this method.
        long supplierNumber = purchaseRequest.getSupplier().getSupplierNumber();
        String productDescr = purchaseRequest.getProduct().getCode();
        String sizeCode = purchaseRequest.getSizeDefinition().getCode();
        boolean isSupplierBelongsStockRoom = false;
        // The labelled block stops scanning at the first stock room supplier whose ID matches.
        check: {
            if (supplier != null) {
                ArrayList stockRoomSuppliers = pdStockRoom.getAllSuppliers(stockRoom.getID());
                Iterator itSupplier = stockRoomSuppliers.iterator();
                while (itSupplier.hasNext()) {
                    StockRoomSupplier srs = (StockRoomSupplier) itSupplier.next();
                    if (srs.getSupplier().getID() == supplier.getID()) {
                        isSupplierBelongsStockRoom = true;
                        break check;
                    }
                }
            }
        }
        // Records whether the supplier product was active before it is cleared, for the
        // new-request branch below.
        Boolean supplierWasActive = null;
        if (supplierProduct != null) {
            supplierWasActive = supplierProduct.isActive();
        }
        // Without an active supplier product from a supplier linked to this stock room, the
        // request carries no supplier.
        if (supplierProduct == null || !supplierProduct.isActive() || !isSupplierBelongsStockRoom) {
            purchaseRequest.setSupplier(null);
            purchaseRequest.setSupplierProduct(null);
            supplierProduct = null;
            supplier = null;
        }
        long stockRoomID = (stockDefinitionPerItem != null && stockDefinitionPerItem.getStockRoom() != null) ? stockDefinitionPerItem
                .getStockRoom().getID() : -1;
        // An internal supplier linked to the SDI's stock room is put back on the request even
        // though its supplier product was cleared.
        if (supplier != null && supplier.getSupplierType() == 1 && stockRoomID != -1) {
            boolean internalSupplierStockRoom = pdSupplier.existsStockRoomSupplier(stockRoomID, supplier.getID());
            if (internalSupplierStockRoom)
                purchaseRequest.setSupplier(supplier);
        }
        // Picked lines get priority 2. Direct lines get 3 when USEREPLPURCHREQPRIORITY is above 0
        // and 2 otherwise. The setting is read here directly, not through the cache.
        int priorityToSet = -1;
        if (forPickedWorkOrders) {
            priorityToSet = 2;
        } else {
            int useReplPurchReqPriority = -1;
            useReplPurchReqPriority = AppServer.getInstance().getIntSettingValue(
                    session.getCurrentBusinessUnit().getPlant(), "USEREPLPURCHREQPRIORITY");
            if (useReplPurchReqPriority > 0) {
                priorityToSet = 3;
            } else {
                priorityToSet = 2;
            }
        }
        purchaseRequest.setPriority(priorityToSet);
        // getUnique finds an existing request matching this one. The quantity is then added to it
        // instead of creating a second request.
        long purchaseRequestID = pdPurchaseRequest.getUnique(purchaseRequest);
        if (purchaseRequestID > 0) {
            // The stored request is reloaded and the quantity added to its stock or direct-issue
            // part. Its requested date moves to an earlier needed date, and the order quantity is
            // recomputed from the new total.
            purchaseRequest = new PurchaseRequest(purchaseRequestID);
            pdPurchaseRequest.loadInfo(purchaseRequest);
            if (forPickedWorkOrders) {
                purchaseRequest.setRequestedStock(purchaseRequest.getRequestedStock() + quantityToOrder);
            } else {
                purchaseRequest.setRequestedDirectIssue(purchaseRequest.getRequestedDirectIssue() + quantityToOrder);
            }
            if (ABSUtil.compareSQLDates(wol.getWorkOrder().getNeededDate(), purchaseRequest.getRequestedDate()) < 0)
                purchaseRequest.setRequestedDate(wol.getWorkOrder().getNeededDate());
            // Uses the supplier product found here, which may be null, so rounding then falls back
            // to minimum 1 and box 1.
            long calculatedOrder = getCalculatedOrder(proxyPL, purchaseRequest.getRequestedDirectIssue()
                    + purchaseRequest.getRequestedStock(), supplierProduct, supplierNumber, productDescr, sizeCode);
            purchaseRequest.setCalculatedOrder(calculatedOrder);
            purchaseRequest.setQuantityOrder(calculatedOrder);
            pdPurchaseRequest.storeInfo(purchaseRequest);
            showMessageLine(
                    proxyPL,
                    res.getString("msgUpdatedPurchaseR") + TAB,
                    supplierNumber,
                    productDescr,
                    sizeCode,
                    (purchaseRequest.getRequestedGrade() != null && purchaseRequest.getRequestedGrade().getCode() != null) ? purchaseRequest
                            .getRequestedGrade().getCode() : "");
            return purchaseRequestID;
        } else {
            // A new request takes the work order's needed date and puts the whole quantity into
            // either stock or direct issue, with zero in the other field.
            purchaseRequest.setRequestedDate(wol.getWorkOrder().getNeededDate());
            if (forPickedWorkOrders) {
                purchaseRequest.setRequestedDirectIssue(0);
                purchaseRequest.setRequestedStock(quantityToOrder);
            } else {
                purchaseRequest.setRequestedDirectIssue(quantityToOrder);
                purchaseRequest.setRequestedStock(0);
            }

            // For an external supplier whose supplier product was inactive, the copied product and
            // the supplier are restored. The fill step then reports the not-active message and
            // clears them again.
            if (supplierWasActive != null && (!supplierWasActive && supplier != null && supplier.getSupplierType() == 0)) {
                if (!supplierWasActive) {
                    supplierProduct = supplierProductCopy;
                    purchaseRequest.setSupplier(supplier);
                }
            }
            // Sets supplier, delivery date, price and best-price flags. The SDI's stock room ID is
            // passed for the internal supplier check, or -1 when there is none.
            fillPurchaseRequestFromSupplierProduct(proxyPL, purchaseRequest, supplierProduct, supplier,
                    (stockDefinitionPerItem != null && stockDefinitionPerItem.getStockRoom() != null) ? stockDefinitionPerItem
                            .getStockRoom().getID() : -1, productDescr, sizeCode);

            long calculatedOrder = getCalculatedOrder(proxyPL, purchaseRequest.getRequestedDirectIssue()
                    + purchaseRequest.getRequestedStock(), supplierProduct, supplierNumber, productDescr, sizeCode);
            purchaseRequest.setCalculatedOrder(calculatedOrder);
            purchaseRequest.setQuantityOrder(calculatedOrder);
            purchaseRequest.setID(pdPurchaseRequest.create(purchaseRequest));
            showMessageLine(
                    proxyPL,
                    res.getString("msgCreatedPurchaseR") + TAB,
                    supplierNumber,
                    productDescr,
                    sizeCode,
                    (purchaseRequest.getRequestedGrade() != null && purchaseRequest.getRequestedGrade().getCode() != null) ? purchaseRequest
                            .getRequestedGrade().getCode() : null);
            return purchaseRequest.getID();
        }
    }

    /**
     * Full report line with the quantity columns. The double tab before qtyPO keeps it under its
     * heading.
     */
    private void showMessageLine(ProxyCallbackProgressListener proxyPL, String message, long supplierNumber,
            String productCode, String sizeCode, String qualityGradeCode, long qtyOnStock, long qtyReserved, long qtyPO,
            long qtyMinStock, long qtyOrdered) {
        showMessage(proxyPL, message + TAB + supplierNumber + TAB + arrangeProductCode(productCode) + TAB + sizeCode + TAB
                + qualityGradeCode + TAB + qtyOnStock + TAB + qtyReserved + TAB + TAB + qtyPO + TAB + qtyMinStock + TAB
                + qtyOrdered);
    }

    private void showMessageLine(ProxyCallbackProgressListener proxyPL, String message, long supplierNumber,
            String productCode, String sizeCode, String qualityGradeCode) {
        showMessage(proxyPL, message + TAB + supplierNumber + TAB + arrangeProductCode(productCode) + TAB + sizeCode + TAB
                + qualityGradeCode);
    }

    private void showMessageLineDebug(ProxyCallbackProgressListener proxyPL, String message, long supplierNumber,
            String productCode, String sizeCode, String qualityGradeCode, long qtyOnStock, long qtyReserved, long qtyPO,
            long qtyMinStock, long qtyOrdered, long srpgId) {
        showMessage(proxyPL, message + TAB + supplierNumber + TAB + arrangeProductCode(productCode) + TAB + sizeCode + TAB
                + qualityGradeCode + TAB + qtyOnStock + TAB + qtyReserved + TAB + TAB + qtyPO + TAB + qtyMinStock + TAB
                + qtyOrdered + TAB + srpgId);
    }

    private void showMessageLine(ProxyCallbackProgressListener proxyPL, String message, long supplierNumber,
            String productCode, String sizeCode) {
        showMessage(proxyPL, message + TAB + supplierNumber + TAB + arrangeProductCode(productCode) + TAB + sizeCode);
    }

    /**
     * Codes of up to 7 characters get an extra tab so the following columns stay aligned in the
     * tab-separated report.
     */
    private String arrangeProductCode(String productCode) {
        return (productCode.length() > 7) ? productCode : productCode + TAB;
    }

    /**
     * Completes supplier, price, delivery date and best-price fields from a supplier product.
     * proxyPL may be null, and then no message is written. An external supplier with a missing or
     * inactive product, or an internal supplier not linked to the stock room, ends with no
     * supplier on the request.
     */
    private void fillPurchaseRequestFromSupplierProduct(ProxyCallbackProgressListener proxyPL,
            PurchaseRequest purchaseRequest, SupplierProduct supplierProduct, Supplier defaultSupplier, long stockRoomID, String productCode,
            String sizeDefinitionCode) throws ServerArchipelException {
        boolean internalSupplierStockRoom = false;
        // A missing external supplier product only produces an error line; the null product clears
        // the supplier below. A missing actual price on an active product is reported but keeps
        // the product.
        if (defaultSupplier != null && defaultSupplier.getSupplierType() == 0) {
            if (supplierProduct == null) {
                if (proxyPL != null)
                    showErrorMessage(
                            proxyPL,
                            res.getString("msgSupplNotFound") + TAB + defaultSupplier.getSupplierNumber()
                                    + TAB + arrangeProductCode(productCode) + TAB + sizeDefinitionCode);
            } else if (!supplierProduct.isActive()) {
                if (proxyPL != null)
                    showMessageLine(proxyPL, res.getString("msgSupplier") + SPACE + res.getString("msgNotActive") + TAB,
                            defaultSupplier.getSupplierNumber(), productCode, sizeDefinitionCode);
                supplierProduct = null;
            } else {
                if (supplierProduct.getActualPrice() == null) {
                    if (proxyPL != null)
                        showMessageLine(proxyPL, res.getString("msgNoActivePrice"),
                                defaultSupplier.getSupplierNumber(), productCode, sizeDefinitionCode);
                }
            }
        } else if (defaultSupplier != null && defaultSupplier.getSupplierType() == 1) {
            // With stock room ID -1 no link check is made, so an internal supplier product is kept
            // as given.
            if (stockRoomID != -1) {
                internalSupplierStockRoom = pdSupplier.existsStockRoomSupplier(stockRoomID, defaultSupplier.getID());
                if (!internalSupplierStockRoom)
                    supplierProduct = null;
            }
        }
        Date today = new Date(System.currentTimeMillis());
        // Without a supplier product the delivery date is today plus the supplier's delivery days,
        // or plus 1 day when there is no supplier or delivery day, and the price is 0.
        if (supplierProduct == null) {
            purchaseRequest.setSupplier(null);
            purchaseRequest.setSupplierProduct(null);
            purchaseRequest.setExpectedDeliveryDate(ABSUtil
                    .getDatePlusDays(
                            today,
                            (defaultSupplier != null && defaultSupplier.getDeliveryDay() != null) ? defaultSupplier
                                    .getDeliveryDay().getDays() : 1));
            purchaseRequest.setPurchasePrice(0);
            purchaseRequest.setBestPrice(false);
            purchaseRequest.setBestTerms(false);
        } else {
            purchaseRequest.setSupplier(supplierProduct.getSupplier());
            purchaseRequest.setSupplierProduct(supplierProduct);
            purchaseRequest
                    .setExpectedDeliveryDate(ABSUtil.getDatePlusDays(today, supplierProduct.getDeliveryDay().getDays()));
            double crtPrice = 0;
            if (supplierProduct.getActualPrice() != null) {
                crtPrice = supplierProduct.getActualPrice().getPrice();
            }
            // isBestPriceAndTerm reads the supplier, product, size and stock room from the
            // request, so the supplier must be set on it first, as the line above does.
            ArrayList bestPriceAndDeliveryTerm = isBestPriceAndTerm(crtPrice, supplierProduct.getDeliveryDay()
                    .getDays(), purchaseRequest);
            purchaseRequest.setBestPrice(((Boolean) bestPriceAndDeliveryTerm.get(0)).booleanValue());
            purchaseRequest.setBestTerms(((Boolean) bestPriceAndDeliveryTerm.get(1)).booleanValue());
            if (supplierProduct.getActualPrice() != null) {
                purchaseRequest.setPurchasePrice(supplierProduct.getActualPrice().getPrice());
            } else {
                purchaseRequest.setPurchasePrice(0);
            }
        }
        // For a linked internal supplier with DEFPREQSUPPLIERPRIORITY at 0, the request ends with
        // the SDI's default supplier instead of the supplier product's supplier.
        if (internalSupplierStockRoom && (getDefPReqSupplierPriority() == 0)) {
            purchaseRequest.setSupplier(defaultSupplier);
            purchaseRequest.setSupplierProduct(supplierProduct);
        }
    }

    /**
     * Order quantity is the larger of the requested total and the minimum order quantity, rounded
     * up to a whole box. Requested 7, minimum 5 and box 6 give max 7; 7 % 6 is 1, so the result is
     * 7 + 6 - 1 = 12. Without a supplier product both limits are 1, so the request passes through
     * unchanged.
     */
    private long getCalculatedOrder(ProxyCallbackProgressListener proxyPL, long requestedTotal,
            SupplierProduct supplierProduct, long supplierNr, String productCode, String sizeDefinitionCode)
            throws ServerArchipelException {
        long minOrderedQty = 1;
        long boxQty = 1;
        if (supplierProduct != null) {
            minOrderedQty = supplierProduct.getMinOrderQty();
            boxQty = supplierProduct.getBoxQuantity();
            if (boxQty == 0) {
                if (proxyPL != null)
                    showMessageLine(
                            proxyPL,
                            res.getString("msgBoxQtyZ") + ". " + res.getString("msgBoxQtyM"),
                            supplierNr,
                            productCode,
                            sizeDefinitionCode);
                // A box quantity of zero would make the modulo divide by zero, so the item is
                // reported and the run stops with an exception naming supplier, product and size.
                throw new ServerArchipelException(res.getString("msgBoxQtyZ") + SPACE + supplierNr + SPACE + productCode
                        + SPACE + sizeDefinitionCode + "." + res.getString("msgBoxQtyM"));
            }
        }
        long calculatedOrder = Math.max(requestedTotal, minOrderedQty);
        long calcModuloQty = (calculatedOrder % boxQty);
        if (calcModuloQty != 0) {
            calculatedOrder = (calculatedOrder + boxQty) - calcModuloQty;
        }
        return calculatedOrder;
    }

    /**
     * Sums quantities on purchase order lines that wait for approval and are not direct issue for
     * this SDI's product, size and stock room, with a priority condition. Customer-owned SDIs
     * match their customer; otherwise a customer condition with a null value is used.
     */
    private long getOrderedInPurchaseOrderLine(StockDefinitionPerItem sdpi) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("product", 1, sdpi.getProduct().getID(), 9);
        sc.addCondition("sizeDefinition", 1, sdpi.getSizeDefinition().getID(), 9);
        sc.addCondition("status", 1, this.statusPO_WaitingForApproval, 9);
        sc.addCondition("stockRoom", 1, sdpi.getStockRoom().getID(), 9);
        sc.addCondition("priority", 6, 3L, 9);
        if (sdpi.isCustomerOwned() && sdpi.getCustomer() != null) {
            sc.addCondition("customer", 1, sdpi.getCustomer().getID(), 9);
        } else {
            sc.addCondition("customer", 13, null, 9);
        }
        long sumOrderedNotDirect = 0;
        sumOrderedNotDirect = pdPurchaseOrderLine.getSumOrderedNotDirect(sc);
        return sumOrderedNotDirect;
    }

    /**
     * Looks up a supplier product by its own ID in the form used for purchasing.
     */
    public SupplierProduct getSupplierProduct(long supplierProductID) throws ServerArchipelException {
        SupplierProduct supplierProduct = null;
        supplierProduct = pdSupplierProduct.getSupplierProductForPurchasing(supplierProductID);
        return supplierProduct;
    }

    /**
     * selectAlsoSupplier is not used; the lookup is by supplier, product and size only.
     */
    public SupplierProduct getSupplierProduct(long supplierID, long productID, long sizeDefID,
            boolean selectAlsoSupplier) throws ServerArchipelException {
        SupplierProduct obj = null;
        obj = pdSupplierProduct.getSupplierProductForPurchasing(supplierID, productID, sizeDefID);
        return obj;
    }

    /**
     * Wraps the DAO's two flags, best price and best delivery term, in a two-element list of
     * Booleans at index 0 and 1.
     */
    private ArrayList isBestPriceAndTerm(double crtPrice, long crtDeliveryDays, PurchaseRequest purchaseRequest)
            throws ServerArchipelException {
        long stockRoomID = purchaseRequest.getStockRoom().getID();
        ArrayList bestPriceAndTerm = new ArrayList(2);
        boolean[] ret = pdSupplierProduct.isBestPriceAndTerm(purchaseRequest.getSupplier().getID(), purchaseRequest
                .getProduct().getID(), purchaseRequest.getSizeDefinition().getID(), stockRoomID, crtPrice,
                crtDeliveryDays);
        boolean isBestPrice = ret[0];
        boolean isBestDeliveryTerm = ret[1];
        bestPriceAndTerm.add(Boolean.valueOf(isBestPrice));
        bestPriceAndTerm.add(Boolean.valueOf(isBestDeliveryTerm));
        return bestPriceAndTerm;
    }

    /**
     * The earliest needed date of work orders tied to the reservation row. The replenishment
     * priority setting is passed on as a flag; a null result makes fillPurchaseRequest fall back
     * to a delivery-based date.
     */
    private Date getFirstNeededDate(long stockReservationPerGradeID) throws ServerArchipelException {
        int useReplPrio = isReadUseReplPurchreqPriority ? useReplPurchreqPriority : getUseReplPurchreqPriority();
        return pdWorkOrder.getFirstNeededDate(stockReservationPerGradeID, useReplPrio > 0);
    }

    /**
     * Writes to the listener and, when the log is open, to the file. A write failure is logged and
     * does not stop the run.
     */
    private void showMessage(ProxyCallbackProgressListener proxyPL, String message) {
        proxyPL.setMessage(message);
        if (logProcessing != null) {
            try {
                addToLog(logProcessing, message);
            } catch (IOException ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
            }
        }
    }

    /**
     * Same as showMessage, but goes to the listener's error channel.
     */
    private void showErrorMessage(ProxyCallbackProgressListener proxyPL, String message) {
        proxyPL.setErrorMessage(message);
        if (logProcessing != null) {
            try {
                addToLog(logProcessing, message);
            } catch (IOException ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
            }
        }
    }

    private void addToLog(FileWriter fw, String message) throws IOException {
        fw.write(message + NEWLINE);
    }

    /**
     * Builds a minute-stamped name and moves the stamp forward a minute while it equals the last
     * one used. The folder is a StockRoom subfolder of the configured log folder, or a relative
     * StockRoom folder when none is set, and is created if needed.
     */
    private synchronized File createLogFile(String fileName) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
        Calendar cal = Calendar.getInstance();
        String logMask = sdf.format(cal.getTime());
        while (logMask.equals(lastLogMask)) {
            cal.add(Calendar.MINUTE, 1);
            logMask = sdf.format(cal.getTime());
        }
        lastLogMask = logMask;
        fileName = fileName + "_" + logMask + ".log";
        String folder = null;
        if (ABSFolders.getInstance().getLogFolder().length() > 0)
            folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "StockRoom";
        else
            folder = "StockRoom";
        HelperTools.makeFolder(folder);
        return new File(folder, fileName);
    }

    /**
     * Adds purchase order lines to a header for a supplier, stock room and customer, reusing a
     * matching header found by getUnique or creating a new one. Each line is then merged or
     * created, linked to work order lines, and its purchase request is removed.
     */
    private long createORStorePurchaseOrderHeader(Supplier supplier, StockRoom stockRoom, Customer customer,
            double orderAmount, Date dateRequested, ArrayList purchaseOrderLines, int prio, int prioFromRequest)
            throws ServerArchipelException {
        Date today = new Date(System.currentTimeMillis());
        PurchaseOrderHeader purchaseOrderHeader = new PurchaseOrderHeader();
        purchaseOrderHeader.setSupplier(supplier);
        purchaseOrderHeader.setCustomer(customer);
        purchaseOrderHeader.setStatus(new Status(statusPO_WaitingForApproval));
        purchaseOrderHeader.setStockRoom(stockRoom);
        purchaseOrderHeader.setFinExpDate(null);
        int supplierType = supplier.getSupplierType();
        purchaseOrderHeader.setPurchaseorderType(supplierType);
        // A supplier of any type other than 0 makes the order a transfer that names the supplier's
        // supplying stock room.
        if (supplierType != 0) {
            // inter-company purchase order (=transfer)
            purchaseOrderHeader.setSupplyingStockroom(supplier.getSupplyingStockroom());
        } else {
            purchaseOrderHeader.setSupplyingStockroom(null);
        }
        purchaseOrderHeader.setProcessedToWorkOrder(false);
        purchaseOrderHeader.setDeliveryPointLinkId(null);
        // The caller's priority replaces the request priority only when it is not -999 and the
        // request priority is 1 or 2. For example prio 5 with request priority 3 keeps 3, and with
        // request priority 1 gives 5.
        if (prio != -999
                && (prioFromRequest == 1 || prioFromRequest == 2)) {
            purchaseOrderHeader.setPriority(prio);
        } else {
            purchaseOrderHeader.setPriority(prioFromRequest);
        }
        long pohID = pdPurchaseOrderHeader.getUnique(purchaseOrderHeader);
        // An existing header gets the added amount, and its requested date moves to the earlier of
        // the two dates.
        if (pohID > -1) {
            purchaseOrderHeader.setID(pohID);
            pdPurchaseOrderHeader.loadInfo(purchaseOrderHeader);
            purchaseOrderHeader.setOrderAmount(purchaseOrderHeader.getOrderAmount() + orderAmount);
            if (ABSUtil.compareSQLDates(dateRequested, purchaseOrderHeader.getRequestedDate()) < 0)
                purchaseOrderHeader.setRequestedDate(dateRequested);
            pdPurchaseOrderHeader.store(purchaseOrderHeader);
        } else {
            // A new header gets order number 0 and placeholder values for every unset step, using
            // the maximum date and -1, -999 style IDs.
            purchaseOrderHeader.setOrderDate(today);
            purchaseOrderHeader.setPurchaseOrderNumber(0);
            purchaseOrderHeader.setBusinessUnit(session.getCurrentBusinessUnit());
            purchaseOrderHeader.setRequestedDate(dateRequested);
            purchaseOrderHeader.setOrdertype(0);
            purchaseOrderHeader.setExportDate(ABSUtil.getABSMaxDate());
            purchaseOrderHeader.setExportUser_id(-999L);
            purchaseOrderHeader.setExportBatchnumber(-999);
            purchaseOrderHeader.setApprovalDate(ABSUtil.getABSMaxDate());
            purchaseOrderHeader.setApprovalUser_id(-999L);
            purchaseOrderHeader.setConfirmDate(ABSUtil.getABSMaxDate());
            purchaseOrderHeader.setConfirmedUser_id(-999L);
            purchaseOrderHeader.setFirstReceivingDate(ABSUtil.getABSMaxDate());
            purchaseOrderHeader.setLastReceivingDate(ABSUtil.getABSMaxDate());
            purchaseOrderHeader.setCurrency(supplier.getCurrency());
            purchaseOrderHeader.setOrigin(1);
            purchaseOrderHeader.setCancelDate(ABSUtil.getABSMaxDate());
            purchaseOrderHeader.setCancelUser_id(-999L);
            purchaseOrderHeader.setOrderAmount(orderAmount);
            purchaseOrderHeader.setOrderUser_id(session.getSysUserProfile().getID());
            purchaseOrderHeader.setShipmentType(supplier.getShipmentType());
            purchaseOrderHeader.setID(pdPurchaseOrderHeader.create(purchaseOrderHeader));
            purchaseOrderHeader.setRemark(supplier.getOrderFormRemark());
        }
        for (Iterator it = purchaseOrderLines.iterator(); it.hasNext();) {
            PurchaseOrderLine purchaseOrderLine = (PurchaseOrderLine) it.next();
            purchaseOrderLine.setPurchaseOrderHeader(purchaseOrderHeader);

            // A matching line already on the header is increased by the new ordered, stock and
            // direct-issue quantities instead of being duplicated.
            long existsPOL = garmentService.existsPOL(purchaseOrderLine);
            if (existsPOL > -1) {
                // merge into the existing purchase order line
                PurchaseOrderLine returnedPOL = new PurchaseOrderLine(existsPOL);
                pdPurchaseOrderLine.load(returnedPOL);
                returnedPOL.setQuantityOrdered(returnedPOL.getQuantityOrdered() + purchaseOrderLine.getQuantityOrdered());
                returnedPOL.setQuantityOrderedStock(returnedPOL.getQuantityOrderedStock() + purchaseOrderLine.getQuantityOrderedStock());
                returnedPOL.setQuantityOrderedDirrectIssue(returnedPOL.getQuantityOrderedDirrectIssue() + purchaseOrderLine.getQuantityOrderedDirrectIssue());
                pdPurchaseOrderLine.store(returnedPOL);
                purchaseOrderLine.setID(returnedPOL.getID());
            } else {
                purchaseOrderLine.setID(pdPurchaseOrderLine.create(purchaseOrderLine));
            }
            // Both work order link updates point lines of this request at the purchase order line.
            // Only after that is the request removed, since it is the key that finds those work
            // order lines.
            pdWorkOrderLine.updatePurchaseOrderLine(purchaseOrderLine.getPurchaseRequestID(), purchaseOrderLine.getID());
            pdWorkOrderLine.updateWOLPurchaseOrderLine(purchaseOrderLine.getPurchaseRequestID(), purchaseOrderLine
                    .getID());
            pdPurchaseRequest.remove(purchaseOrderLine.getPurchaseRequestID());
        }
        // automatic internal purchase order confirmation + processing (if needed)
        int useAutomProcIntPO = 0;
        // AUTOMPROCINTPO 2 approves internal purchase orders (type 1) at once through the garment
        // service.
        useAutomProcIntPO = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),
                "AUTOMPROCINTPO");
        if (useAutomProcIntPO == 2
                && purchaseOrderHeader.getPurchaseorderType() == 1) {
            purchaseOrderHeader.setConfirmDate(ABSUtil.getABSMaxDate());
            garmentService.approveInternalPurchaseOrder(purchaseOrderHeader);
        }
        return purchaseOrderHeader.getID();
    }

    /**
     * Turns purchase requests into purchase orders and returns one header stub per flushed group,
     * carrying ID and type. A null list returns an empty list. The prio argument may override
     * request priority, as in createORStorePurchaseOrderHeader.
     */
    public ArrayList createPurchaseOrders(ArrayList purchaseRequests, int prio) throws ServerArchipelException {
        ArrayList ret = new ArrayList();
        long pohID = -1;
        if (purchaseRequests == null)
            return ret;
        // Sorting by supplier and then customer brings requests for the same header next to each
        // other, because a header is flushed whenever the pair changes.
        Collections.sort(purchaseRequests, new PRComparator());
        // Total quantity to order per supplier product over all requests, keyed by the
        // SupplierProduct objects. Volume discount prices are then picked on the total; for
        // example 10 and 5 on the same product price at 15.
        HashMap qtysToOrderPerProductSupplier = new HashMap();
        Customer previousCustomer = null;
        Supplier previousSupplier = null;
        PurchaseOrderLine purchaseOrderLine = null;
        PurchaseRequest purchaseRequest = null;
        PurchaseRequest previousPurchaseRequest = null;
        double orderAmount = 0;
        Date dateRequested = null;
        ArrayList purchaseOrderLines = new ArrayList();
        Date today = new Date(System.currentTimeMillis());
        // first loop = calculate ordered quantities per product/supplier
        for (Iterator it = purchaseRequests.iterator(); it.hasNext();) {
            purchaseRequest = (PurchaseRequest) it.next();
            dateRequested = purchaseRequest.getExpectedDeliveryDate();
            // A missing or maximum expected date is replaced by tomorrow.
            if (dateRequested == null || ABSUtil.compareSQLDates(dateRequested, ABSUtil.getABSMaxDate()) == 0) {
                dateRequested = ABSUtil.getDatePlusDays(today, 1);
            }
            // Requests without a supplier, or whose supplier product is missing or inactive, are
            // left out of the totals.
            if (purchaseRequest.getSupplier() == null) {
                continue;
            }
            SupplierProduct supplierProduct = null;
            if (purchaseRequest.getSupplierProduct() != null) {
                supplierProduct = getSupplierProduct(purchaseRequest.getSupplierProduct().getID());
            } else {
                supplierProduct = getSupplierProduct(purchaseRequest.getSupplier().getID(), purchaseRequest.getProduct()
                        .getID(), purchaseRequest.getSizeDefinition().getID(), false);
            }
            if (supplierProduct == null || !supplierProduct.isActive()) {
                continue;
            } else {
                double totalQtyToOrderPerSupplProduct = purchaseRequest.getQuantityOrder();
                if (qtysToOrderPerProductSupplier.containsKey(supplierProduct)) {
                    totalQtyToOrderPerSupplProduct += ((Double) qtysToOrderPerProductSupplier.get(supplierProduct));
                    qtysToOrderPerProductSupplier.remove(supplierProduct);
                }
                qtysToOrderPerProductSupplier.put(supplierProduct, totalQtyToOrderPerSupplProduct);
            }
        }
        double totalQtyToOrderPerSupplProduct = 0;
        previousSupplier = null;
        purchaseRequest = null;
        for (Iterator it = purchaseRequests.iterator(); it.hasNext();) {
            // The previous request's supplier and customer are kept so that a change can be
            // detected before the current request is handled.
            previousPurchaseRequest = purchaseRequest;
            if (purchaseRequest != null) {
                previousSupplier = purchaseRequest.getSupplier();
                previousCustomer = purchaseRequest.getCustomer();
            }
            purchaseRequest = (PurchaseRequest) it.next();
            // When supplier or customer differs from the previous request, the collected lines are
            // written under the previous supplier and customer. Amount, date and line list are
            // then reset for the next group.
            if (previousSupplier != null) {
                if (purchaseRequest.getSupplier() == null || !purchaseRequest.getSupplier().equals(previousSupplier)
                        || (purchaseRequest.getCustomer() == null && previousCustomer != null)
                        || (purchaseRequest.getCustomer() != null && previousCustomer == null)
                        || (purchaseRequest.getCustomer() != null && previousCustomer != null && !purchaseRequest
                                .getCustomer().equals(previousCustomer))) {
                    pohID = createORStorePurchaseOrderHeader(previousSupplier, purchaseRequest.getStockRoom(),
                            previousCustomer, orderAmount, dateRequested, purchaseOrderLines, prio, purchaseRequest
                                    .getPriority());
                    PurchaseOrderHeader poh = new PurchaseOrderHeader(pohID);
                    poh.setPurchaseorderType(previousSupplier.getSupplierType());
                    ret.add(poh);
                    orderAmount = 0;
                    dateRequested = null;
                    totalQtyToOrderPerSupplProduct = 0;
                    purchaseOrderLines = new ArrayList();
                }
            }
            // A request without a supplier adds no line; its group change has already been handled
            // above.
            if (purchaseRequest.getSupplier() == null) {
                continue;
            }
            // The currency is loaded when the supplier changes, because it supplies the decimals
            // used to round the order amount.
            if (previousSupplier == null || !purchaseRequest.getSupplier().equals(previousSupplier)) {
                // load once this info for the same supplier
                pdCurrency.loadInfo(purchaseRequest.getSupplier().getCurrency());
            }
            SupplierProduct supplierProduct = null;
            if (purchaseRequest.getSupplierProduct() != null) {
                supplierProduct = getSupplierProduct(purchaseRequest.getSupplierProduct().getID());
            } else {
                supplierProduct = getSupplierProduct(purchaseRequest.getSupplier().getID(), purchaseRequest.getProduct()
                        .getID(), purchaseRequest.getSizeDefinition().getID(), false);
            }
            // A missing or inactive supplier product is logged. External suppliers (type 0) then
            // skip the request, while other types go on to the internal price lookup.
            if (supplierProduct == null || !supplierProduct.isActive()) {
                if (supplierProduct == null) {
                    ExceptionHandlerServer.addToLog(res.getString("msgSupplNotFound") + SPACE
                            + purchaseRequest.getSupplier().getSupplierNumber() + SPACE
                            + purchaseRequest.getSupplier().getName() + SPACE + res.getString("msgProduct") + SPACE
                            + purchaseRequest.getProduct().getCode());
                } else {
                    if (!supplierProduct.isActive()) {
                        ExceptionHandlerServer.addToLog(res.getString("msgSupplier") + SPACE
                                + purchaseRequest.getSupplier().getSupplierNumber() + SPACE
                                + purchaseRequest.getSupplier().getName() + SPACE + res.getString("msgProduct") + SPACE
                                + purchaseRequest.getProduct().getCode() + SPACE + res.getString("msgNotActive"));
                    }
                }
                if (purchaseRequest.getSupplier().getSupplierType() == 0) {
                    continue;
                }
            }
            // All volume discount prices valid today are loaded so that the price can be chosen
            // for the summed quantity below.
            if (supplierProduct != null) {
                supplierProduct.setAllVolumeDiscountPrices(pdVolumeDiscountPrice.loadAll(supplierProduct.getID(),
                        new Date(System.currentTimeMillis()), true, false));
            }
            // The header's requested date is the earliest expected delivery date in the group,
            // with a maximum date replaced by tomorrow.
            if (dateRequested == null
                    || ABSUtil.compareSQLDates(dateRequested, purchaseRequest.getExpectedDeliveryDate()) > 0) {
                dateRequested = purchaseRequest.getExpectedDeliveryDate();
                if (ABSUtil.compareSQLDates(dateRequested, ABSUtil.getABSMaxDate()) == 0) {
                    dateRequested = ABSUtil.getDatePlusDays(today, 1);
                }
            }

            purchaseOrderLine = new PurchaseOrderLine();
            int supplierType = purchaseRequest.getSupplier().getSupplierType();
            purchaseOrderLine.setProduct(purchaseRequest.getProduct());
            purchaseOrderLine.setSizeDefinition(purchaseRequest.getSizeDefinition());
            // External lines take the high-priority grade; other lines keep the requested grade.
            if (supplierType == 0) {
                purchaseOrderLine.setQualityGrade(pdQualityGrade.getQualityGradeForHighPriority(true, false));
            } else {
                purchaseOrderLine.setQualityGrade(purchaseRequest.getRequestedGrade());
            }
            purchaseOrderLine.setLastReceiveDate(ABSUtil.getABSMaxDate());
            // Quantities are cast to int for the purchase order line.
            purchaseOrderLine.setQuantityOrdered((int) purchaseRequest.getQuantityOrder());
            purchaseOrderLine.setQuantityOrderedStock((int) purchaseRequest.getRequestedStock());
            purchaseOrderLine.setQuantityOrderedDirrectIssue((int) purchaseRequest.getRequestedDirectIssue());
            purchaseOrderLine.setQuantityReceived(0);
            purchaseOrderLine.setQuantityCancelled(0);
            purchaseOrderLine.setQuantityConfirmed(0);
            // The summed quantity for this supplier product from the first loop, or 0 when it was
            // left out there.
            totalQtyToOrderPerSupplProduct = 0;
            if (qtysToOrderPerProductSupplier.containsKey(supplierProduct)) {
                totalQtyToOrderPerSupplProduct += ((Double) qtysToOrderPerProductSupplier.get(supplierProduct)).doubleValue();
            }
            purchaseOrderLine.setConfirmedDate(ABSUtil.getABSMaxDate());
            purchaseOrderLine.setConfirmationUser_id(-999L);
            purchaseOrderLine.setDbFlag('I');
            purchaseOrderLine.setPurchaseRequestID(purchaseRequest.getID());
            // Tax code T is set only when the FININTERFACEPOS module is present.
            String taxCode = (hasFinInterfacePos()) ? "T" : null;
            purchaseOrderLine.setTaxCode(taxCode);
            purchaseOrderLine.setFinExpDate(null);
            purchaseOrderLine.setFinExpQtyOrdered(0);
            purchaseOrderLine.setFinExpQtyCancelled(0);
            // External suppliers use the volume discount price for the summed quantity and copy
            // the supplier product's attributes. A missing price is logged and 0 is used.
            if (supplierType == 0) {
                IPOPrice price = supplierProduct.getVolumeDiscountPriceForQuantity(totalQtyToOrderPerSupplProduct,
                        false);
                if (price != null) {
                    purchaseOrderLine.setPurchasePrice(price.getPrice());
                } else {
                    ExceptionHandlerServer.addToLog(res.getString("msgNoActivePrice") + SPACE
                            + purchaseRequest.getSupplier().getSupplierNumber() + SPACE
                            + purchaseRequest.getSupplier().getName() + SPACE + res.getString("msgProduct") + SPACE
                            + purchaseRequest.getProduct().getCode());
                    purchaseOrderLine.setPurchasePrice(0);
                }
                purchaseOrderLine.setUniqueitem(supplierProduct.isUnique());
                purchaseOrderLine.setRemark(supplierProduct.getRemark());
                purchaseOrderLine.setTurnoverGroup(supplierProduct.getTurnoverGroup());
                purchaseOrderLine.setPacking(supplierProduct.getPacking());
                purchaseOrderLine.setSupplierProductCode(supplierProduct.getSupplierProductCode());
                purchaseOrderLine.setSupplierSizeCode(supplierProduct.getSupplierSizeCode());
            } else {
                // get internal supplier price
                supplierProduct = getSupplierProductInternal(purchaseRequest.getSupplier().getID(), purchaseRequest
                        .getProduct().getID(), purchaseRequest.getSizeDefinition().getID(), purchaseRequest
                        .getStockRoom().getID());
                // Without an internal supplier product for this stock room the request is skipped
                // with a log entry and gets no line.
                if (supplierProduct == null) {
                    ExceptionHandlerServer.addToLog(res.getString("msgSize") + SPACE
                            + purchaseRequest.getSizeDefinition().getCode() + SPACE + res.getString("msgNotDefined")
                            + SPACE + res.getString("msgProduct") + SPACE + purchaseRequest.getProduct().getCode() + SPACE
                            + ". " + res.getString("msgPONoteCreated"));
                    continue;
                }
                purchaseOrderLine.setSupplierProductCode(supplierProduct.getSupplierProductCode());
                purchaseOrderLine.setSupplierSizeCode(supplierProduct.getSupplierSizeCode());
                purchaseOrderLine.setPurchasePrice(supplierProduct.getActualPrice().getPrice());
                purchaseOrderLine.setTurnoverGroup(null);
                purchaseOrderLine.setPacking(0);
                purchaseOrderLine.setUniqueitem(supplierProduct.isUnique());
                purchaseOrderLine.setRemark(supplierProduct.getRemark());
                // With the ERP integration module, the first market segment flagged as default for
                // internal orders is set on the line.
                if (hasERPINTEGRATION()) {
                    // default market segment for internal purchase orders
                    SelectionCriteria sc = new SelectionCriteria();
                    sc.addCondition("DEFAULTFORINTPO", 1, Boolean.TRUE, 9);
                    // should return only one if data is correct
                    ArrayList defaultMarketSegment = pdMarketSegment.getCollection(sc);
                    if (defaultMarketSegment != null && defaultMarketSegment.size() > 0)
                        purchaseOrderLine.setMarketSegment((MarketSegment) defaultMarketSegment.get(0));
                }
                // For request type 3 the line is marked unique when a unique work order line is
                // linked to the request.
                if (purchaseRequest.getRequestType() == 3) {
                    // check if a unique work order line is linked to the request
                    boolean existsUniqueWOL = pdWorkOrderLine.existsUniqueWorkOrderLineForPR(purchaseRequest.getID());
                    if (existsUniqueWOL)
                        purchaseOrderLine.setUniqueitem(true);
                }
            }

            purchaseOrderLines.add(purchaseOrderLine);

            // The amount adds the ordered quantity times the line price, rounded to the currency's
            // invoice decimals. The quantity is 12 at 2.50 adds 30.00.
            orderAmount += ABSUtil.round(purchaseRequest.getQuantityOrder() * purchaseOrderLine.getPurchasePrice(),
                    purchaseRequest.getSupplier().getCurrency().getInvoiceAmountDecimals());

        } // end loop purchase requests
        // Writes the last group, whose lines would otherwise stay unwritten after the loop ends.
        if (purchaseRequest != null) {
            if (dateRequested == null
                    || ABSUtil.compareSQLDates(dateRequested, purchaseRequest.getExpectedDeliveryDate()) > 0) {
                dateRequested = purchaseRequest.getExpectedDeliveryDate();
                if (ABSUtil.compareSQLDates(dateRequested, ABSUtil.getABSMaxDate()) == 0) {
                    dateRequested = ABSUtil.getDatePlusDays(today, 1);
                }
            }
            pohID = createORStorePurchaseOrderHeader(purchaseRequest.getSupplier(), purchaseRequest.getStockRoom(),
                    purchaseRequest.getCustomer(), orderAmount, dateRequested, purchaseOrderLines, prio, purchaseRequest
                            .getPriority());
            PurchaseOrderHeader poh = new PurchaseOrderHeader(pohID);
            poh.setPurchaseorderType(purchaseRequest.getSupplier().getSupplierType());
            ret.add(poh);
        }
        return ret;
    }

    /**
     * Moves a request to another supplier product and recomputes price, dates and order quantity.
     * The request is locked before being changed and stored.
     */
    public void changePurchaseRequestSupplier(PurchaseRequest purchaseRequest, SupplierProduct supplierProduct)
            throws ServerArchipelException {
        pdPurchaseRequest.loadInfo(purchaseRequest);
        pdPurchaseRequest.lockAndGetUpdateInfo(purchaseRequest);
        // Switching from an internal supplier to an external one resets the requested grade to the
        // high-priority grade.
        if (purchaseRequest.getSupplier() != null) {
            pdSupplier.loadInfo(purchaseRequest.getSupplier());
            if (purchaseRequest.getSupplier().getSupplierType() == 1
                    && supplierProduct.getSupplier().getSupplierType() == 0)
                purchaseRequest.setRequestedGrade(pdQualityGrade.getQualityGradeForHighPriority(true, false));
        }
        purchaseRequest.setSupplier(supplierProduct.getSupplier());
        purchaseRequest.setSupplierProduct(supplierProduct);
        // Called without a listener or default supplier, so no messages are written and no
        // internal link check is made.
        fillPurchaseRequestFromSupplierProduct(null, purchaseRequest, supplierProduct, null, -1, null, null);
        long calculatedOrder = getCalculatedOrder(null, purchaseRequest.getRequestedDirectIssue()
                + purchaseRequest.getRequestedStock(), supplierProduct,
                (purchaseRequest.getSupplier() != null) ? purchaseRequest.getSupplier().getSupplierNumber() : 0,
                (purchaseRequest.getProduct() != null) ? purchaseRequest.getProduct().getCode() : "", null);
        purchaseRequest.setQuantityOrder(calculatedOrder);
        purchaseRequest.setCalculatedOrder(calculatedOrder);
        purchaseRequest.setSupplier(supplierProduct.getSupplier());
        // A supplier product with ID 0 or below is not kept on the request; only its supplier is.
        purchaseRequest.setSupplierProduct((supplierProduct.getID() > 0) ? supplierProduct : null);
        pdPurchaseRequest.store(purchaseRequest);
    }

    /**
     * Finds the SDI for the request's stock room, customer, product and size.
     */
    public StockDefinitionPerItem getStockDefinitionPerItem(PurchaseRequest purchaseRequest)
            throws ServerArchipelException {
        return getStockDefinitionPerItem(purchaseRequest.getStockRoom(), purchaseRequest.getCustomer(),
                purchaseRequest.getProduct(), purchaseRequest.getSizeDefinition());
    }

    /**
     * Looks up an SDI by stock room, product, size, customer and ownership. A null customer is
     * searched with a null customer ID and ownership N. An empty result or an ID below 0 returns
     * null.
     */
    public StockDefinitionPerItem getStockDefinitionPerItem(StockRoom stockRoom, Customer customer, Product product,
            SizeDefinition sizeDefinition) throws ServerArchipelException {
        Long myCustomerID = null;
        boolean customerOwned = false;
        if (customer != null) {
            myCustomerID = customer.getID();
            customerOwned = true;
        }
        String[] fieldNames = { "STOCKROOM_ID", "PRODUCT_ID", "SIZEDEFINITION_ID", "CUSTOMER_ID", "CUSTOMEROWNED" };
        Object[] values = { stockRoom.getID(), product.getID(), sizeDefinition.getID(), myCustomerID,
                customerOwned ? "Y" : "N" };
        long stockDefinitionPerItemID = -1;
        try {
            stockDefinitionPerItemID = HelperService.getIDByCode("STOCKDEFINITIONPERITEM", "STOCKDEFINITIONPERITEM_ID",
                    5, fieldNames, values);
        } catch (ExhaustedResultSetException erse) {
            return null;
        }
        if (stockDefinitionPerItemID > -1) {
            StockDefinitionPerItem stockDefinitionPerItem = new StockDefinitionPerItem(stockDefinitionPerItemID);
            pdStockDefinitionPerItem.loadInfo(stockDefinitionPerItem);
            return stockDefinitionPerItem;
        }
        return null;
    }

    /**
     * Same lookup without a size, matching on four fields.
     */
    public StockDefinitionPerItem getStockDefinitionPerItem(StockRoom stockRoom, Customer customer, Product product)
            throws ServerArchipelException {
        Long myCustomerID = null;
        boolean customerOwned = false;
        if (customer != null) {
            myCustomerID = customer.getID();
            customerOwned = true;
        }
        String[] fieldNames = { "STOCKROOM_ID", "PRODUCT_ID", "CUSTOMER_ID", "CUSTOMEROWNED" };
        Object[] values = { stockRoom.getID(), product.getID(), myCustomerID, customerOwned ? "Y" : "N" };
        long stockDefinitionPerItemID = -1;
        try {
            stockDefinitionPerItemID = HelperService.getIDByCode("STOCKDEFINITIONPERITEM", "STOCKDEFINITIONPERITEM_ID",
                    4, fieldNames, values);
        } catch (ExhaustedResultSetException erse) {
            return null;
        }
        if (stockDefinitionPerItemID > -1) {
            StockDefinitionPerItem stockDefinitionPerItem = new StockDefinitionPerItem(stockDefinitionPerItemID);
            pdStockDefinitionPerItem.loadInfo(stockDefinitionPerItem);
            return stockDefinitionPerItem;
        }
        return null;
    }

    /**
     * Returns the supplier products matching the criteria, each marked preferred or not and with
     * its currency loaded. With an SDI only its default supplier is preferred; without one, every
     * product that has a supplier is. Errors are handled and null is returned.
     */
    public ArrayList getSupplierProductsPreferedFilled(SelectionCriteria sc, StockRoom stockRoom, Customer customer,
            Product product, SizeDefinition sizeDefinition) throws ServerArchipelException {
        ArrayList newAllSupplierProducts = new ArrayList();
        try {
            StockDefinitionPerItem stockDefinitionPerItem = getStockDefinitionPerItem(stockRoom, customer, product,
                    sizeDefinition);
            ArrayList allSupplierProducts = pdSupplierProduct.getCollectionForSupplierType(sc);
            Iterator it = allSupplierProducts.iterator();
            while (it.hasNext()) {
                SupplierProduct supplierProduct = (SupplierProduct) it.next();
                boolean isPreferedSupplier = (stockDefinitionPerItem != null && stockDefinitionPerItem
                        .getDefaultSupplier().equals(supplierProduct.getSupplier()))
                        || (stockDefinitionPerItem == null && supplierProduct.getSupplier() != null);
                if (supplierProduct.getSupplier().getCurrency() != null) {
                    pdCurrency.loadInfo(supplierProduct.getSupplier().getCurrency());
                }
                supplierProduct.setPreferedSupplier(isPreferedSupplier);
                newAllSupplierProducts.add(supplierProduct);
            }
            return newAllSupplierProducts;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        return null;
    }

    /**
     * Orders requests by supplier ID and then customer ID, with -1 for no customer, so requests
     * without a customer come before customer requests of the same supplier. If either request has
     * no supplier the result is -1.
     */
    static class PRComparator implements Comparator {
        @Override
        public int compare(Object obj1, Object obj2) {
            PurchaseRequest purchaseRequest1 = (PurchaseRequest) obj1;
            PurchaseRequest purchaseRequest2 = (PurchaseRequest) obj2;
            if (purchaseRequest1.getSupplier() != null && purchaseRequest2.getSupplier() != null) {
                long supplierID1 = purchaseRequest1.getSupplier().getID();
                long supplierID2 = purchaseRequest2.getSupplier().getID();
                if (supplierID1 != supplierID2)
                    return Long.compare(supplierID1, supplierID2);
                else {
                    long customerID1 = -1;
                    long customerID2 = -1;
                    if (purchaseRequest1.getCustomer() != null)
                        customerID1 = purchaseRequest1.getCustomer().getID();
                    if (purchaseRequest2.getCustomer() != null)
                        customerID2 = purchaseRequest2.getCustomer().getID();
                    return Long.compare(customerID1, customerID2);
                }
            } else
                return -1;
        }
    }

    /**
     * Reads STORENONUNIQUEPERLOCATION once and caches it; it decides how slow-mover physical stock
     * is counted.
     */
    protected boolean isStoreNonUniquePerLocation() throws ServerArchipelException {

        if (isReadStoreNonUniquePerLocation)
            return storeNonUniquePerLocation;
        try {
            storeNonUniquePerLocation = AppServer.getInstance().getBooleanSettingValue(
                    session.getCurrentBusinessUnit().getPlant(), "STORENONUNIQUEPERLOCATION");
            isReadStoreNonUniquePerLocation = true;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e, "Error getting system setting STORENONUNIQUEPERLOCATION ");

        }
        return storeNonUniquePerLocation;
    }

    /**
     * Returns the first internal supplier product for this supplier, product, size and stock room,
     * or null when there is none.
     */
    public SupplierProduct getSupplierProductInternal(long supplierID, long productID, long sizeDefID, long stockroomId)
            throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("filterOnSupplierType", 1, "Int", 9);
        sc.addCondition("selectForStockRoomID", 1, stockroomId, 9);
        sc.addCondition("selectForSupplierID", 1, supplierID, 9);
        sc.addCondition("selectForProductID", 1, productID, 9);
        sc.addCondition("selectForSizeDefinitionID", 1, sizeDefID, 9);

        ArrayList allSupplierProducts = pdSupplierProduct.getCollectionForSupplierType(sc);
        if (allSupplierProducts != null && allSupplierProducts.size() > 0)
            return (SupplierProduct) allSupplierProducts.get(0);
        return null;
    }

    // grouping and sorting
    private ArrayList reorderAndGroupSRGList(ArrayList allSRPG, boolean fixedGradeReserv) throws SQLException, ServerArchipelException {
        // Merges adjacent rows that share an SDI and new-garment flag into the first row of the
        // run, summing all quantities and recording the merged row IDs. Example: rows with
        // reserved 2 and 3 for SDI 7 become one row with reserved 5. Only adjacent rows merge, so
        // the input order decides the groups.
        ArrayList newList = new ArrayList();
        Iterator it = allSRPG.iterator();
        // -1 as the starting SDI makes the first row start a new group.
        long prevSdiID = -1;
        boolean prevNewGarm = false;
        DTOStockReservationPerGrade prevSrpg = new DTOStockReservationPerGrade();
        while (it.hasNext()) {
            DTOStockReservationPerGrade srpg = (DTOStockReservationPerGrade) it.next();
            Supplier supplier = new Supplier(srpg.getSupplierID());
            supplier.setSupplierType(srpg.getSupplierType());
            if (srpg.isNewGarment() == prevNewGarm && srpg.getStockDefinitionPerItemID() == prevSdiID) {
                // Under fixed grade reservation in grades mode 1, internal-supplier rows stay
                // separate, since each grade is purchased on its own.
                if (fixedGradeReserv && genPurchaseReqForGrades == 1
                        && supplier.getSupplierType() == 1) {
                    prevSrpg = srpg;
                    newList.add(prevSrpg);
                    prevSdiID = srpg.getStockDefinitionPerItemID();
                    prevNewGarm = srpg.isNewGarment();
                } else {
                    // Every quantity field is summed so the merged row reports totals for the
                    // whole SDI and garment state.
                    prevSrpg.setQtyUniqueReserved(prevSrpg.getQtyUniqueReserved() + srpg.getQtyUniqueReserved());
                    prevSrpg.setQtyNonUniqueReserved(prevSrpg.getQtyNonUniqueReserved() + srpg.getQtyNonUniqueReserved());
                    prevSrpg.setQtyUniqueWithModifReserved(prevSrpg.getQtyUniqueWithModifReserved()
                            + srpg.getQtyUniqueWithModifReserved());
                    prevSrpg.setQtyNonUnique(prevSrpg.getQtyNonUnique() + srpg.getQtyNonUnique());
                    prevSrpg.setQtyUniqueOrdered(prevSrpg.getQtyUniqueOrdered() + srpg.getQtyUniqueOrdered());
                    prevSrpg.setQtyNonUniqueOrdered(prevSrpg.getQtyNonUniqueOrdered() + srpg.getQtyNonUniqueOrdered());
                    prevSrpg.setQtyUniqueOrderedDirectIssue(prevSrpg.getQtyUniqueOrderedDirectIssue()
                            + srpg.getQtyUniqueOrderedDirectIssue());
                    prevSrpg.setQtyNonUniqueOrderedDirectIssue(prevSrpg.getQtyNonUniqueOrderedDirectIssue()
                            + srpg.getQtyNonUniqueOrderedDirectIssue());
                    prevSrpg.setSumQtyUnique(prevSrpg.getSumQtyUnique() + srpg.getSumQtyUnique());
                    prevSrpg.setSumQtyNonUnique(prevSrpg.getSumQtyNonUnique() + srpg.getSumQtyNonUnique());
                    // save included srg-ids for later update
                    if (prevSrpg.getIncludedSRG() == null)
                        prevSrpg.setIncludedSRG(new ArrayList());
                    prevSrpg.getIncludedSRG().add(srpg.getID());
                }
            } else {
                // A new group starts with this row, which later rows add into.
                prevSrpg = srpg;
                newList.add(prevSrpg);
                prevSdiID = srpg.getStockDefinitionPerItemID();
                prevNewGarm = srpg.isNewGarment();
                it.remove();
            }
        }
        return newList;
    }

    /**
     * Builds an unsaved request for a stock shortage on one SDI and reservation row. Slow movers
     * get no supplier, priority 2, no rounding and a slow-mover needed date. Other requests get
     * the SDI's default supplier, the given priority and box rounding.
     */
    private PurchaseRequest fillPurchaseRequest(ProxyCallbackProgressListener proxyPL, StockDefinitionPerItem sdpi,
            StockReservationPerGradeExtended srpg, SupplierProduct supplierProduct, long economicStock,
            long qtyRequestedStock, int priority, int requestType, boolean forSlowMovers) throws ServerArchipelException {
        Date today = new Date(System.currentTimeMillis());
        PurchaseRequest purchaseRequest = new PurchaseRequest();
        purchaseRequest.setStockRoom(sdpi.getStockRoom());
        purchaseRequest.setProduct(sdpi.getProduct());
        purchaseRequest.setSizeDefinition(sdpi.getSizeDefinition());
        // The row's grade is set first; callers may replace it with the run-wide high-priority
        // grade.
        purchaseRequest.setRequestedGrade(srpg.getStockReservationPerGrade().getQualityGrade());
        purchaseRequest.setRequestType(requestType);
        if (sdpi.isCustomerOwned()) {
            purchaseRequest.setCustomer(sdpi.getCustomer());
        }
        purchaseRequest.setRequestedDirectIssue(0);
        purchaseRequest.setRequestedStock(qtyRequestedStock);

        if (!forSlowMovers) {
            purchaseRequest.setSupplier(sdpi.getDefaultSupplier());
            purchaseRequest.setPriority(priority);
            purchaseRequest.setSupplierProduct(supplierProduct);
        } else {
            purchaseRequest.setSupplier(null);
            purchaseRequest.setPriority(2);
            purchaseRequest.setSupplierProduct(null);
        }
        // Slow movers keep supplier number 0 because the request has no supplier to read it from.
        long supplierNumber = 0;
        if (!forSlowMovers)
            supplierNumber = purchaseRequest.getSupplier().getSupplierNumber();
        fillPurchaseRequestFromSupplierProduct(proxyPL, purchaseRequest, supplierProduct, purchaseRequest
                .getSupplier(), (sdpi != null && sdpi.getStockRoom() != null) ? sdpi.getStockRoom().getID() : -1,
                purchaseRequest.getProduct().getCode(), purchaseRequest.getSizeDefinition().getCode());

        // Slow-mover requests keep the exact shortage; processPurchaseRequest splits it per
        // supplier later.
        long calculatedOrder = qtyRequestedStock;
        if (!forSlowMovers)
            calculatedOrder = getCalculatedOrder(proxyPL, purchaseRequest.getRequestedDirectIssue()
                    + purchaseRequest.getRequestedStock(), supplierProduct, supplierNumber, purchaseRequest
                    .getProduct().getCode(), purchaseRequest.getSizeDefinition().getCode());
        purchaseRequest.setQuantityOrder(calculatedOrder);
        purchaseRequest.setCalculatedOrder(calculatedOrder);
        // The requested date is the first needed date of the linked work orders. If there is none,
        // it is today plus the delivery days of the supplier product, or of the supplier, or 1
        // day.
        if (!forSlowMovers) {
            purchaseRequest.setRequestedDate(getFirstNeededDate(srpg.getStockReservationPerGrade().getID()));
            if (purchaseRequest.getRequestedDate() == null) {
                if (supplierProduct == null) {
                    purchaseRequest
                            .setRequestedDate(ABSUtil
                                    .getDatePlusDays(
                                            today,
                                            (purchaseRequest.getSupplier() != null && purchaseRequest.getSupplier()
                                                    .getDeliveryDay() != null) ? purchaseRequest.getSupplier()
                                                    .getDeliveryDay().getDays() : 1));
                } else {
                    purchaseRequest.setRequestedDate(ABSUtil.getDatePlusDays(today, supplierProduct.getDeliveryDay()
                            .getDays()));
                }
            }
        } else {
            // Slow movers without a needed date get the maximum date, which processPurchaseRequest
            // replaces with the expected delivery date.
            purchaseRequest.setRequestedDate(pdWorkOrder.getFirstNeededDateForSlowMovers(srpg.getStockReservationPerGrade().getID()));
            if (purchaseRequest.getRequestedDate() == null)
                purchaseRequest.setRequestedDate(ABSUtil.getABSMaxDate());

        }
        return purchaseRequest;
    }

    /**
     * Stores the request, reports it and links work order lines of the reservation row to it. It
     * returns the new ID, or -1 when the insert hits a unique constraint, in which case nothing is
     * reported or linked.
     */
    private long createPurchaseRequestForSRPGWithPrio(ProxyCallbackProgressListener proxyPL,
            PurchaseRequest purchaseRequest, long physicalOnStock, long reserved, long ordered,
            StockReservationPerGradeExtended srpg, StockDefinitionPerItem sdpi, boolean forSlowMovers) throws ServerArchipelException {
        long purchaseRequestID = -1;
        try {
            purchaseRequest.setID(pdPurchaseRequest.create(purchaseRequest));
            purchaseRequestID = purchaseRequest.getID();
        } catch (UniqueConstrainedException uce) {
            return -1;
        }

        // Recomputes the same minimum used when the shortage was calculated, for the report's min
        // column.
        long minQty = sdpi.getMinQtyNew();
        if (genPurchaseReqForGrades == 1) {
            if (!srpg.getStockReservationPerGrade().getQualityGrade().isNewGarment()) {
                minQty = sdpi.getMinQtyUsed();
            }
        }
        if (debugLevel > 0)
            showMessageLineDebug(proxyPL, res.getString("msgCreatedPurchaseR") + TAB, sdpi.getDefaultSupplier()
                    .getSupplierNumber(), purchaseRequest.getProduct().getCode(), purchaseRequest.getSizeDefinition()
                    .getCode(),
                    (purchaseRequest.getRequestedGrade() != null && purchaseRequest.getRequestedGrade().getCode() != null) ? purchaseRequest
                            .getRequestedGrade().getCode() : null, physicalOnStock, reserved, ordered, minQty,
                    purchaseRequest.getCalculatedOrder(), srpg.getStockReservationPerGrade().getID());
        else
            showMessageLine(proxyPL, res.getString("msgCreatedPurchaseR") + TAB, sdpi.getDefaultSupplier()
                    .getSupplierNumber(), purchaseRequest.getProduct().getCode(), purchaseRequest.getSizeDefinition()
                    .getCode(),
                    (purchaseRequest.getRequestedGrade() != null && purchaseRequest.getRequestedGrade().getCode() != null) ? purchaseRequest
                            .getRequestedGrade().getCode() : null, physicalOnStock, reserved, ordered, minQty,
                    purchaseRequest.getCalculatedOrder());

        // The debug key joins stock room, product, size and priority IDs; a repeated key prints a
        // duplicate warning.
        if (debugLevel > 0) {
            String PRId = Long.toString(purchaseRequest.getStockRoom().getID())
                    + Long.toString(purchaseRequest.getProduct().getID())
                    + Long.toString(purchaseRequest.getSizeDefinition().getID())
                    + Integer.toString(purchaseRequest.getPriority());
            if (generatedPR.contains(PRId)) {
                showMessage(proxyPL, "\t!!! WARNING: Duplicate Purchase Request (product/size)!");
            } else {
                generatedPR.add(PRId);
            }
        }

        if (purchaseRequestID > 0) {
            if (!forSlowMovers) {
                int useReplPrio = isReadUseReplPurchreqPriority ? useReplPurchreqPriority : getUseReplPurchreqPriority();
                // Links work order lines of the row to the request. With priority on, the request
                // priority is passed; otherwise the setting value itself.
                int nrRowsUpdated = pdWorkOrderLine.updatePurchaseRequest(srpg.getStockReservationPerGrade().getID(),
                        purchaseRequestID, useReplPrio > 0 ? purchaseRequest.getPriority() : useReplPrio);
                // link also the work orders of the grouped reservations
                if (nrRowsUpdated == 0 && srpg.getIncludedSRG() != null && srpg.getIncludedSRG().size() > 0) {
                    // If no line belongs to the grouped row itself, the merged row IDs are tried
                    // in order until one links any lines.
                    Iterator itIncl = srpg.getIncludedSRG().iterator();
                    while (itIncl.hasNext()) {
                        long srgInclID = (Long) itIncl.next();
                        nrRowsUpdated = pdWorkOrderLine.updatePurchaseRequest(srgInclID,
                                purchaseRequestID, useReplPrio > 0 ? purchaseRequest.getPriority() : useReplPrio);
                        if (nrRowsUpdated > 0) break;
                    }
                }
                if (nrRowsUpdated == 0 && debugLevel > 0) {
                    showMessage(proxyPL, "\t!!! WARNING: No WorkOrder linked!");
                }
            } else {
                // Slow movers use the separate update call without a priority, falling back to the
                // merged row IDs in the same way.
                int nrRowsUpdated = pdWorkOrderLine.updateWOLPurchaseRequest(srpg.getStockReservationPerGrade().getID(),
                        purchaseRequestID);
                // link also the work orders of the grouped reservations
                if (nrRowsUpdated == 0 && srpg.getIncludedSRG() != null && srpg.getIncludedSRG().size() > 0) {
                    Iterator itIncl = srpg.getIncludedSRG().iterator();
                    while (itIncl.hasNext()) {
                        long srgInclID = (Long) itIncl.next();
                        nrRowsUpdated = pdWorkOrderLine.updateWOLPurchaseRequest(srgInclID,
                                purchaseRequestID);
                        if (nrRowsUpdated > 0) break;
                    }
                }
                if (nrRowsUpdated == 0 && debugLevel > 0) {
                    showMessage(proxyPL, "\t!!! WARNING: No WorkOrder linked!");
                }
            }
        }

        return purchaseRequestID;
    }

    /**
     * Reads the system setting USEREPLPURCHREQPRIORITY and marks it as read.
     * 
     * @return the setting value
     * @throws ServerArchipelException
     */
    protected int getUseReplPurchreqPriority() throws ServerArchipelException {
        // The flag is set before the read, so an error caches the previous value, 0 at first,
        // instead of retrying.
        isReadUseReplPurchreqPriority = true;
        try {
            useReplPurchreqPriority = AppServer.getInstance().getIntSettingValue(
                    session.getCurrentBusinessUnit().getPlant(), "USEREPLPURCHREQPRIORITY");
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e, "Error getting system setting USEREPLPURCHREQPRIORITY ");
        }
        return useReplPurchreqPriority;
    }

    /***
     * reading <code>FININTERFACEPOS</code> module once
     * 
     * @return boolean
     */
    private boolean hasFinInterfacePos() {
        // Read once per instance; an error logs and caches false.
        if (!hasFinInterfacePosRead) {
            try {
                hasFinInterfacePos = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),
                        "FININTERFACEPOS");
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "Error reading module FININTERFACEPOS ");
                hasFinInterfacePos = false;
            }
            hasFinInterfacePosRead = true;
        }
        return hasFinInterfacePos;
    }


    /**
     * Read once per instance; an error logs and caches false.
     */
    private boolean hasERPINTEGRATION() {
        if (!hasERPINTEGRATIONRead) {
          try{
              hasERPINTEGRATION = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "ERPINTEGRATION");
          }catch(Exception e){
              ExceptionHandlerServer.handleWithLogOnly(e,"Error reading module ERPINTEGRATION ");
              hasERPINTEGRATION = false;
          }
          hasERPINTEGRATIONRead = true;
        }
        return hasERPINTEGRATION;
      }
    /**
     * The DAO counts physical stock for the row, taking the supplier type and both grade settings
     * into account.
     */
    private long getPhysicalOnStock(StockReservationPerGrade srpg, int supplierType) throws ServerArchipelException {
        return pdStockReservationPerGrade.getPhysicalOnStock(srpg, supplierType, fixedGradeReservation,
                genPurchaseReqForGrades);
    }

    /**
     * Reserved quantity for the row, counted by the DAO under the same supplier-type and grade
     * rules.
     */
    private long getQtyReserved(StockReservationPerGrade srpg, int supplierType) throws ServerArchipelException {
        return pdStockReservationPerGrade.getQtyReserved(srpg, supplierType, fixedGradeReservation,
                genPurchaseReqForGrades);

    }

    /**
     * Reserved quantity already covered by orders, added back in reservations-only mode.
     */
    private long getQtyReservedAlreadyOrdered(StockReservationPerGrade srpg, int supplierType)
            throws ServerArchipelException {
        return (pdStockReservationPerGrade.getQtyReservedAlreadyOrdered(srpg, supplierType, fixedGradeReservation,
                genPurchaseReqForGrades));

    }

    // ordered = ordered + ordering + to order
    private long getQtyOrdered(StockReservationPerGrade srpg, StockDefinitionPerItem sdpi, int supplierType)
            throws ServerArchipelException {
        long qtyOrdered = 0;
        // Stock orders are unique plus non-unique ordered minus their direct-issue parts, plus
        // waiting lines from getOrderedInPurchaseOrderLine. For example 4 + 6 - 1 - 2 + 3 gives
        // 10.
        qtyOrdered = srpg.getQtyUniqueOrdered() + srpg.getQtyNonUniqueOrdered()
                - srpg.getQtyUniqueOrderedDirectIssue() - srpg.getQtyNonUniqueOrderedDirectIssue()
                + getOrderedInPurchaseOrderLine(sdpi);

        try {
            // Internal suppliers under fixed grade reservation in grades mode 1 also count open
            // purchase order lines in the listed statuses and work order quantities still to be
            // ordered.
            if (supplierType == 1 && fixedGradeReservation && genPurchaseReqForGrades == 1) {
                // add quantity of purchase order lines still being ordered
                qtyOrdered += pdStockReservationPerGrade.getQuantityOrdered(sdpi, srpg, statusPO_WaitingForApproval,
                        statusPO_New, statusPO_Send, statusPO_Confirmed, statusPO_Received);
                // add quantity of work order lines still to order
                qtyOrdered += pdStockReservationPerGrade.getQuantityToOrder(sdpi, srpg);
            }
            return qtyOrdered;
        } catch (Exception e) {
            // Any error is handled and the method returns 0, as if nothing were on order.
            ExceptionHandlerServer.handle(e);
        }

        return 0;
    }

    // reservation per grade together with the ids of the reservations grouped into it
    class StockReservationPerGradeExtended {
        /**
         * The row being handled, plus the IDs of rows merged into it by reorderAndGroupSRGList, or
         * null when none were merged.
         */
        StockReservationPerGrade stockReservationPerGrade;
        ArrayList includedSRG;

        public StockReservationPerGradeExtended(StockReservationPerGrade stockReservationPerGrade) {
            setStockReservationPerGrade(stockReservationPerGrade);
        }

        public void setIncludedSRG(ArrayList includedSRG) {
            this.includedSRG = includedSRG;
        }

        public ArrayList getIncludedSRG() {
            return includedSRG;
        }

        public void setStockReservationPerGrade(StockReservationPerGrade stockReservationPerGrade) {
            this.stockReservationPerGrade = stockReservationPerGrade;
        }

        public StockReservationPerGrade getStockReservationPerGrade() {
            return stockReservationPerGrade;
        }
    }

    /**
     * Handles a shortage in consumption-ranking mode. The SDI's default supplier is replaced by
     * the alternative supplier, the shortage is computed directly from the row's quantities, and
     * the request made without a supplier is then split over suppliers that have stock.
     */
    private void createPurchaseRequestForSRPGSlowMovers(ProxyCallbackProgressListener proxyPL,
            StockReservationPerGradeExtended srpgEx, QualityGrade minPrioQuality, boolean isReservationsOnly) throws ServerArchipelException {
        PurchaseRequest purchaseRequest = null;
        StockReservationPerGrade srpg = srpgEx.getStockReservationPerGrade();
        StockDefinitionPerItem sdpi = srpg.getStockDefinitionPerItem();
        pdStockDefinitionPerItem.loadInfo(sdpi);
        pdStockDefinitionPerItem.getAdditionalInformation(sdpi);
        sdpi.setDefaultSupplier(pdStockDefinitionPerItem.getAlternativeSupplier(sdpi.getStockRoom().getID(), sdpi
                .getProduct().getID(), sdpi.getSizeDefinition().getID(), sdpi.isCustomerOwned(),
                (sdpi.getCustomer() != null) ? sdpi.getCustomer().getID() : 0, 1, sdpi.getID()));
        long physicalOnStock = 0;
        // With non-unique stock stored per location, the summed non-unique quantity is used;
        // otherwise the plain non-unique quantity.
        boolean nonUniquePerLocation = isStoreNonUniquePerLocation();
        if (nonUniquePerLocation) {
            physicalOnStock = srpg.getSumQtyUnique() + srpg.getSumQtyNonUnique();
        } else {
            physicalOnStock = srpg.getSumQtyUnique() + srpg.getQtyNonUnique();
        }

        long reserved = srpg.getQtyUniqueReserved() + srpg.getQtyNonUniqueReserved();
        long ordered = srpg.getQtyUniqueOrdered() + srpg.getQtyNonUniqueOrdered()
                - srpg.getQtyUniqueOrderedDirectIssue() - srpg.getQtyNonUniqueOrderedDirectIssue()
                + getOrderedInPurchaseOrderLine(sdpi);

        // Reserved-already-ordered is not added back here, unlike the normal path.
        long economicStock = physicalOnStock - reserved;

        if (!isReservationsOnly)
            economicStock += ordered;
        long minQty = sdpi.getMinQtyNew();
        if (genPurchaseReqForGrades == 1) {
            if (!srpg.getQualityGrade().isNewGarment()) {
                minQty = sdpi.getMinQtyUsed();
            }
        }

        // Same stop rules as the normal path: stock at or above minimum, or in reservations-only
        // mode not negative.
        if (!isReservationsOnly && economicStock >= minQty) {
            return;
        } else if (isReservationsOnly && economicStock >= 0) {
            return;
        }

        long qtyRequestedStock = 0;
        // Unlike the normal path, minQty is not set to 0 for reservations-only, so the request
        // covers the minimum plus the deficit.
        qtyRequestedStock = minQty - economicStock;
        purchaseRequest = fillPurchaseRequest(proxyPL, sdpi, srpgEx, null, economicStock, qtyRequestedStock, 2, 3,
                true);
        if (minPrioQuality != null) {
            purchaseRequest.setRequestedGrade(minPrioQuality);
        }

        createPurchaseRequestForSRPGWithPrio(proxyPL, purchaseRequest, physicalOnStock, reserved, ordered, srpgEx, sdpi,
                true);
        // Runs after the request is stored, so the split updates and copies a saved request.
        processPurchaseRequest(sdpi, purchaseRequest);
    }

    /**
     * Splits the purchase request over the suppliers that have quantity available.
     * 
     * @param sdpi
     * @param preq
     * @throws ServerArchipelException
     */
    private void processPurchaseRequest(StockDefinitionPerItem sdpi, PurchaseRequest preq) throws ServerArchipelException {
        Date today = new Date(System.currentTimeMillis());
        Date maxABSDate = ABSUtil.getABSMaxDate();
        long m_qtyOnPR = 0;
        // The requested stock is filled supplier by supplier. m_remainder tracks what is still
        // unassigned and m_qtyOnPR what goes on the current request.
        long m_remainder = preq.getRequestedStock();
        long m_qtyAvailable = 0;
        PurchaseRequest prCopy = preq.makeCopy();
        // Each element is a list read by position: 0 available quantity, 1 grade ID, 2 supplier
        // ID, 3 delivery days, 4 reservation row ID. The requested quantity is passed to the DAO
        // with the SDI and grade.
        ArrayList suppliersQty = pdStockDefinitionPerItem.getSuppliersQtyPerSDI(sdpi.getID(), preq
                .getRequestedGrade().getID(), preq.getRequestedStock());
        if (suppliersQty == null || suppliersQty.size() == 0)
            return;
        // The loop stops when suppliers run out or the remainder reaches 0. Example: requested 10
        // with available 4 then 8 stores 4 on the first request, creates a new request of 6, and
        // the next pass stores that one with 6.
        for (Iterator it = suppliersQty.iterator(); it.hasNext() && m_remainder > 0;) {
            ArrayList elem = (ArrayList) it.next();
            m_qtyAvailable = (Long) elem.get(0);
            if (m_qtyAvailable >= m_remainder) {
                m_qtyOnPR = m_remainder;
                m_remainder = 0;
            } else {
                m_qtyOnPR = m_qtyAvailable;
                m_remainder -= m_qtyAvailable;
            }

            // The request copy takes this supplier, its grade and a delivery date of today plus
            // its delivery days, with all three quantities set to the assigned amount.
            Supplier s = new Supplier((Long) elem.get(2));
            pdSupplier.loadInfo(s);
            prCopy.setSupplier(s);
            prCopy.setExpectedDeliveryDate(ABSUtil.getDatePlusDays(today, (Integer) elem.get(3)));
            prCopy.setRequestedStock(m_qtyOnPR);
            prCopy.setQuantityOrder(m_qtyOnPR);
            prCopy.setCalculatedOrder(m_qtyOnPR);
            QualityGrade qg = new QualityGrade((Long) elem.get(1));
            pdQualityGrade.loadInfo(qg);
            prCopy.setRequestedGrade(qg);

            // A maximum requested date set for slow movers is replaced by this supplier's expected
            // delivery date.
            if (ABSUtil.compareSQLDates(prCopy.getRequestedDate(), maxABSDate) == 0) {
                prCopy.setRequestedDate(prCopy.getExpectedDeliveryDate());
            }

            // Locking is switched off for this store and on again right after.
            pdPurchaseRequest.setLockAndGetUpdateInfo(false);
            pdPurchaseRequest.store(prCopy);
            pdPurchaseRequest.setLockAndGetUpdateInfo(true);

            // Records how much of the request is allocated to the reservation row given by the
            // supplier element.
            PurchaseRequestAllocation pra = new PurchaseRequestAllocation();
            pra.setPurchaseRequest(prCopy);
            pra.setStockReservationPerGrade(new StockReservationPerGrade((Long) elem.get(4)));
            pra.setQtyAllocated(m_qtyOnPR);
            pdPurchaseRequestAllocation.create(pra);

            // A leftover quantity becomes a new saved request copied from the original, which the
            // next supplier fills. If no supplier is left it stays with the remainder and no
            // allocation.
            if (m_remainder > 0) { // create a new request for the remaining quantity
                prCopy = preq.makeCopy();
                prCopy.setRequestedStock(m_remainder);
                prCopy.setQuantityOrder(m_remainder);
                prCopy.setCalculatedOrder(m_remainder);
                long id = pdPurchaseRequest.create(prCopy);
                prCopy.setID(id);
            }
        }
    }

    /**
     * Recalculates purchase request and work order links stock-room-wide through the stock room
     * DAO.
     */
    private void recalculatePrWoLinks() throws SQLException {
        pdStockRoom.recalculatePrWoLinks();
    }

    /**
     * Resets purchase order box quantity corrections for the stock room before generation.
     */
    private void resetPOBoxQuantityCorrections(long stockRoom_id) throws SQLException {
        pdStockRoom.resetPOBoxQuantityCorrections(stockRoom_id);
    }

    /**
     * @return prio of supplier for reservation without default supplier
     * @throws ServerArchipelException
     */
    protected int getDefPReqSupplierPriority() throws ServerArchipelException {
        // reading DEFPREQSUPPLIERPRIORITY
        try {
            // Reads DEFPREQSUPPLIERPRIORITY. 0 means the SDI's default supplier product is used,
            // and other values select a supplier product by that priority. Any error is reported
            // and 0 is returned.
            return AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),
                    "DEFPREQSUPPLIERPRIORITY");
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, res.getString("msgPurchaseRequest_Generator"), res.getString("msgError_getting")
                    + SPACE + "DEFPREQSUPPLIERPRIORITY" + SPACE + res.getString("systemsetting_"), false, true);
            return 0;
        }
    }

}
