/*
 * Builds PDF exports on the report server for invoices, statements, appendixes, delivery and
 * weighing documents, order reports and soil scan lists, all through the PrintingEngineManager
 * singleton. Each export method picks a report template and fills a ReportEngineNew with
 * parameters, often including a report run id obtained by storing ReportParam rows. It then points
 * the shared PrintingEngineManager at the report server, connects and exports. initialize must run
 * first, because it sets the export folder, the export type and the company short name that
 * several methods use to choose templates. The static host and RMI port are shared by every
 * instance. The String-returning invoice exports give back the exported file name and record its
 * page count, while the void exports pass failures in their main block to
 * ExceptionHandlerServer.handle.
 */
package obvatia.util;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.billing.InvoiceAppendix;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.WebOrder;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.applicationaccess.IPDReportParam;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.customer.IPDLanguage;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;

import java.io.File;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each bean lookup its own instance, so pdfExportPath, exportType,
 * companyShortName and pageCount belong to one caller's run. The static reportServerHost and
 * reportServerRMIPort are still shared by all instances.
 */
@Service
@Scope("prototype")
@SuppressWarnings("deprecation")
public class SendReportsFromServer implements MethodObject {

    /**
     * Report template file names passed to the ReportEngineNew constructor; the export methods
     * choose among them by company, layout, ticket origin or setting.
     */
    public static final String directInvoiceRPT = "DirectInvoice.rpt";
    public static final String directInvoiceEURPT = "DirectInvoiceEU.rpt";
    public static final String invoiceRPT = "Invoice.rpt";
    public static final String consolidatedInvoiceRPT = "ConsolidatedInvoice.rpt";
    public static final String consolidatedInvoiceLayout1RPT = "ConsolidatedInvoice.Layout1.rpt";
    public static final String consolidatedInvoiceLayout2RPT = "ConsolidatedInvoice.Layout2.rpt";
    public static final String consolidatedInvoiceLayout3RPT = "ConsolidatedInvoice.Layout3.rpt";
    public static final String invoiceCoverPageRPT = "InvoiceCoverPage.rpt";
    public static final String workOrderRPT = "WorkOrder.rpt";
    public static final String internetOrderRPT = "NewWebOrder.rpt";
    public static final String webOrderRPT = "WebReportOrder.rpt";
    public static final String deliveryNoteRPT = "DeliveryNote.rpt";
    public static final String weighingTicketCorrectionRPT = "WeightCorrectionTicket.rpt";
    public static final String weighingTicketSoilRPT = "SoilWeighingTicket.rpt";
    public static final String weighingTicketCleanRPT = "CleanWeighingTicket.rpt";
    public static final String clientDeliveryNoteRPT = "ClientDeliveryNote.rpt";
    public static final String salesNoteRPT = "SalesNote.rpt";
    public static final String CWS_invoiceRPT = "Invoice_CWS.rpt";
    public static final String onsiteSoilScanRPT = "ReportOnsiteSoilScan.rpt";
    public static final String consignementNoteRPT = "ConsignmentNote.rpt";
    public static final String orderFormRPT = "OrderForm.rpt";
    public static final String onSiteSoilScanDetailRPT = "ReportOnSiteSoilScanDetail.rpt";
    public static final int ERROR_TYPE_PORT_NOT_CONFIGURED = -2;
    public static final int ERROR_TYPE_PORT_NOT_NUMBER = -1;
    public static final int ERROR_TYPE_PDFPATH_NOT_SPECIFIED = -3;
    /**
     * Result codes of getInvoiceType, which callers use to pick among exportConsolidatedInvoice,
     * exportDirectInvoiceEU, exportDirectInvoiceUS and the normal invoice export.
     */
    public static final int TYPE_CONSOLIDATE = 1;
    public static final int TYPE_DIRECT_EU = 2;
    public static final int TYPE_DIRECT_US = 3;
    public static final int TYPE_NORMAL_INVOICE = 4;
    /**
     * Static and therefore shared by every instance and thread. They hold null and 0 until one of
     * the setReportServerRMIportAndHost overloads runs, and many export methods push them into
     * PrintingEngineManager after resetReportEngineNew has set the ServerMgr values.
     */
    private static String reportServerHost;
    private static int reportServerRMIPort;
    private String companyShortName;
    /**
     * Captured once, when the bean is constructed, from the session current at that moment;
     * exportInvoiceAppendix reads its current business unit.
     */
    private Session session = AppServer.getCurrentSession();
    /**
     * Folder that resetReportEngineNew hands to every report engine; exportOnsiteSoilScanList
     * appends a per-customer subfolder to it.
     */
    private String pdfExportPath;
    private String reportPath;
    /**
     * Passed unchanged as the last argument of every exportReportOnServerAndReturnPageCount call.
     */
    private int exportType;
    /**
     * Updated only by getFileNameAndParsePageCount, so it reflects the last String-returning
     * invoice export that got a full response; the void exports and the work and web order exports
     * leave it as it was.
     */
    private int pageCount;
    /**
     * Stores ReportParam lists and returns the report run id that the reports receive as
     * PARAM_REPORT_RUN_ID.
     */
    private IPDReportParam pdReportParam;
    /**
     * Source of the consolidated and per-invoice layout codes read by getConsolidatedInvoiceLayout
     * and getInvoiceLayout.
     */
    private IPDInvoiceHeader pdInvoiceHeader;
    /**
     * Looks up a customer's language for delivery notes and client delivery notes.
     */
    private IPDLanguage pdLanguage;
    
    /**
     * Must be called before any export. exportConsolidatedInvoice and
     * exportConsolidatedInvoiceChild call equalsIgnoreCase directly on companyShortName, so they
     * need it to be non-null.
     */
    public void initialize(String pdfExportPath,int exportType) {
        this.pdfExportPath = pdfExportPath;
        this.exportType = exportType;
        companyShortName = AppServer.getInstance().getCompanyShortName();
    }

    /**
     * Sets the engine's PDF folder and points the PrintingEngineManager singleton at the host and
     * RMI port known to ServerMgr. Because the manager is a singleton, these settings apply to
     * whatever export runs next on it, not only to this engine.
     */
    public void resetReportEngineNew(ReportEngineNew ren, Plant plant) {
        ren.setPdfExportPath(pdfExportPath);
        PrintingEngineManager.getInstance().setReportServerName(ServerMgr.getInstance().getReportServerHost());
        PrintingEngineManager.getInstance().setReportServerRMIport(ServerMgr.getInstance().getReportServerRMIPort());
    }

    /**
     * Overwrites the shared static host and port for all instances, for example with values that
     * differ from ServerMgr.
     */
    public static void setReportServerRMIportAndHost(String host, int port) {
        reportServerHost = host;
        reportServerRMIPort = port;
    }

    /**
     * Refreshes the shared static host and port from ServerMgr; testConnection calls this before
     * connecting.
     */
    public static void setReportServerRMIportAndHost() {
        reportServerHost = ServerMgr.getInstance().getReportServerHost();
        reportServerRMIPort = ServerMgr.getInstance().getReportServerRMIPort();
    }

    /**
     * A parentID of -999 means the invoice has no parent. Examples: ihID 5 with parentID 5 gives
     * TYPE_CONSOLIDATE, and ihID 7 with parentID 5 gives TYPE_NORMAL_INVOICE. With parentID -999,
     * settlement active and frequency 200 gives TYPE_DIRECT_US, settlement inactive and frequency
     * 0 gives TYPE_DIRECT_EU, and settlement inactive with frequency 200 gives
     * TYPE_NORMAL_INVOICE.
     */
    public static int getInvoiceType(long ihID, long parentID, int invoiceFrequencyNumber, boolean isSettlementActive) {
        if (parentID != -999 && ihID == parentID)
            return TYPE_CONSOLIDATE;
        if (parentID != -999 && parentID != ihID)
            return TYPE_NORMAL_INVOICE;
        // Settlement with frequency 0 or 200 prints direct in the US form. Without settlement,
        // only frequency 0 reaches the EU form below.
        boolean printDirect = (isSettlementActive && (invoiceFrequencyNumber == 0 || invoiceFrequencyNumber == 200));
        if (printDirect)
            return TYPE_DIRECT_US;
        if (!isSettlementActive && invoiceFrequencyNumber == 0)
            return TYPE_DIRECT_EU;
        return TYPE_NORMAL_INVOICE;
    }

    /**
     * Mapping null to an empty string makes isBNL, isBDE and isHPL return false instead of failing
     * when initialize has not set the name.
     */
    private String getCompanyShortName() {
        return companyShortName == null ? "" : companyShortName;
    }

    /**
     * Comparison ignores case, so a short name in lower case still matches the customer code.
     */
    public boolean isBNL() {
        return CustomerCode.BNL.getCode().equalsIgnoreCase(getCompanyShortName());
    }

    public boolean isBDE() {
        return CustomerCode.BDE.getCode().equalsIgnoreCase(getCompanyShortName());
    }
    
    public boolean isHPL() {
        return CustomerCode.HPL.getCode().equalsIgnoreCase(getCompanyShortName());
    }

    /**
     * Stores a single ReportParam for the invoice and copy number and returns the resulting run
     * id. On any failure the error is only logged and -1 is returned, so callers must treat -1 as
     * "no run id".
     */
    public long createReportParamForPeriodicalInvoice(long invoiceHeaderID, int copyNumber) {
        long id = -1;
        try {
            ArrayList<ReportParam> params = new ArrayList<ReportParam>();
            ReportParam rp = new ReportParam(invoiceHeaderID, copyNumber);
            params.add(rp);
            id = pdReportParam.createReportParams(params);
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            id = -1;
        }
        return id;
    }

    /**
     * Convenience overload that passes a null export file name, so the engine's own file naming
     * applies.
     */
    public String exportPeriodicalInvoice(Plant plant, InvoiceHeader ih, long reportRunID, String languageCode, boolean sortOnCustomer) throws Exception {
        return exportPeriodicalInvoice(plant, ih, reportRunID, languageCode, sortOnCustomer, null);
    }

    /**
     * Returns null without touching the server when ih is null. Otherwise it returns the exported
     * file name, or null when the server response lacks a name and page count. pageCount is
     * updated on success.
     */
    public String exportPeriodicalInvoice(Plant plant, InvoiceHeader ih, long reportRunID, String languageCode, boolean sortOnCustomer, String fileNameForExport)
            throws Exception {
        if (ih == null)
            return null;
        ReportEngineNew ren = new ReportEngineNew(invoiceRPT);
        resetReportEngineNew(ren, plant);
        ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
        ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);
        ren.setParameter("{?PARAM_SORT_ON_CUSTOMER}", String.valueOf(sortOnCustomer));

        // Only for HPL is PARAM_MENTION_COPY set explicitly to false; for other companies the
        // report keeps its own default.
        if (isHPL())
            ren.setParameter("{?PARAM_MENTION_COPY}", String.valueOf(false));
        // The EMAILPDFPREFIX setting and the customer number are passed into InvoiceInfo here.
        // exportStatement and exportConsolidatedInvoice use the three-argument form without them.
        int emailPdfPrefix = AppServer.getIntSettingValue("EMAILPDFPREFIX");
        ren.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(ih.getInvoiceNumber(), 1, ih.getDebtor().getNumber(), emailPdfPrefix, ih.getCustomer().getNumber()));
        if (fileNameForExport != null)
            ren.setFileNameForExport(fileNameForExport);
        // Connects before every export, because resetReportEngineNew may have just changed the
        // singleton's server name and port.
        PrintingEngineManager.getInstance().connectReportServer();
        return getFileNameAndParsePageCount(PrintingEngineManager.getInstance().exportReportOnServerAndReturnPageCount(ren, null, Locale.getDefault(), "PDF", null, exportType));
    }

    /**
     * Exports Statement.rpt for the invoice; sortOnCustomer goes into PARAM_SORT_ON rather than
     * PARAM_SORT_ON_CUSTOMER. It follows the same null-in, null-out rules as
     * exportPeriodicalInvoice.
     */
    public String exportStatement(Plant plant, InvoiceHeader ih, long reportRunID, String languageCode, String fileNameForExport, boolean sortOnCustomer)
            throws Exception {
        if (ih == null)
            return null;
        ReportEngineNew ren = new ReportEngineNew("Statement.rpt");
        resetReportEngineNew(ren, plant);
        ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
        ren.setParameter("{?PARAM_SORT_ON}", String.valueOf(sortOnCustomer));
        ren.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(ih.getInvoiceNumber(), 2, ih.getDebtor().getNumber()));
        if (fileNameForExport != null)
            ren.setFileNameForExport(fileNameForExport);
        PrintingEngineManager.getInstance().connectReportServer();
        return getFileNameAndParsePageCount(PrintingEngineManager.getInstance().exportReportOnServerAndReturnPageCount(ren, null, Locale.getDefault(), "PDF", null, exportType));
    }

    /**
     * The appendix supplies its own report name. Unlike the other invoice exports there is no null
     * check on ih or ia, so both must be set.
     */
    public String exportInvoiceAppendix(Plant plant, InvoiceHeader ih, InvoiceAppendix ia, Language language, boolean filterOnCustLanguage, long debtorNr,
            String sysSettingWEIGHTUNIT, String fileNameForExport) throws Exception {
        ReportEngineNew ren = new ReportEngineNew(ia.getReportName());
        resetReportEngineNew(ren, plant);
        // PrintAppendixesReportsUtilsServer fills the engine's parameters for the appendix type
        // and reports whether any records match. It runs before the export so that an empty
        // appendix produces no file.
        boolean hasRecords = Main.getBean(PrintAppendixesReportsUtilsServer.class).fillReportParameters(ren, ia.getInvoiceAppendixType(), ih,
                session.getCurrentBusinessUnit(), language.getCode(), language, filterOnCustLanguage, sysSettingWEIGHTUNIT, -1, AppServer
                        .getInstance().getCompanyShortName());
        // A null return here means there was nothing to print, not a server failure; pageCount
        // stays unchanged.
        if (!hasRecords)
            return null;
        // The e-mail PDF prefix setting is only read when the invoice frequency ID is non-zero.
        // For frequency 0 the prefix passed to InvoiceInfo stays 0.
        int emailPdfPrefix = 0;
        if (ih.getInvoiceFrequency().getID() != 0)
            emailPdfPrefix = AppServer.getIntSettingValue("EMAILPDFPREFIX");
        ren.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(ih.getInvoiceNumber(), 3, debtorNr, emailPdfPrefix, ih.getCustomer().getNumber()));

        if (fileNameForExport != null)
            ren.setFileNameForExport(fileNameForExport);
        PrintingEngineManager.getInstance().connectReportServer();
        return getFileNameAndParsePageCount(PrintingEngineManager.getInstance().exportReportOnServerAndReturnPageCount(ren, null, Locale.getDefault(), "PDF", null, exportType));
    }
    
    /**
     * Needs no InvoiceHeader object: the header id and language code go straight into report
     * parameters, and the invoice and debtor numbers feed InvoiceInfo.
     */
    public String exportInvoiceCoverPage(Plant plant, long invoiceHeaderId, long invoiceNumber, long debtorNr, String languageCode, String fileNameForExport) throws Exception {
        ReportEngineNew ren = new ReportEngineNew(invoiceCoverPageRPT);
        resetReportEngineNew(ren, plant);
        ren.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(invoiceNumber, 3, debtorNr));
        if (fileNameForExport != null)
            ren.setFileNameForExport(fileNameForExport);
        ren.setParameter("{?PARAM_INVOICEHEADERID}", String.valueOf(invoiceHeaderId));
        ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(languageCode));
        PrintingEngineManager.getInstance().connectReportServer();
        return getFileNameAndParsePageCount(PrintingEngineManager.getInstance().exportReportOnServerAndReturnPageCount(ren, null, Locale.getDefault(), "PDF", null, exportType));
    }

    // The response holds the exported file name followed by its page count.
    private String getFileNameAndParsePageCount(ArrayList response) {
        // Anything shorter than two entries, including null, returns null and leaves pageCount as
        // it was. The entries are cast to String and Integer, so the server must return those
        // types in that order.
        if (response != null && response.size() > 1) {
            setPageCount((Integer) response.get(1));
            return (String) response.get(0); 
        }else
            return null;
    }

    /**
     * Overload without an explicit export file name.
     */
    public String exportConsolidatedInvoice(Plant plant, InvoiceHeader ih, long reportRunID, String languageCode) throws Exception {
        return exportConsolidatedInvoice(plant, ih, reportRunID, languageCode, null);
    }
    public String exportConsolidatedInvoice(Plant plant, InvoiceHeader ih, long reportRunID, String languageCode, String fileNameForExport) throws Exception {
        if (ih == null)
            return null;
        // ConsolidatedInvoice.rpt is the default for companies that none of the branches below
        // match. The company checks are separate ifs, but a short name can match at most one of
        // them.
        String reportFileName = consolidatedInvoiceRPT;
        String layout = ih.getFormLayoutCode();
        if (layout == null)
            layout = "";
        // For BNL, layout "1" gives Layout1, "2" gives Layout2, and anything else, including an
        // empty or null code, gives Layout3.
        if (isBNL()) {
            reportFileName = consolidatedInvoiceLayout3RPT;
            if (layout.equals("1"))
                reportFileName = consolidatedInvoiceLayout1RPT;
            else if (layout.equals("2"))
                reportFileName = consolidatedInvoiceLayout2RPT;
        }

        // For LTS the layout is tested by prefix: a code starting with "2", such as "2EU", gives
        // Layout2, and every other code gives Layout1.
        if (companyShortName.equalsIgnoreCase("LTS")) {
            reportFileName = consolidatedInvoiceLayout1RPT;
            if (layout.startsWith("1"))
                reportFileName = consolidatedInvoiceLayout1RPT;
            if (layout.startsWith("2"))
                reportFileName = consolidatedInvoiceLayout2RPT;
        }
        // For BDE, layout "1" gives Layout1 and every other code gives Layout2.
        if (isBDE()) {
            reportFileName = consolidatedInvoiceLayout2RPT;
            if (layout.equals("1"))
                reportFileName = consolidatedInvoiceLayout1RPT;
            else if (layout.equals("2"))
                reportFileName = consolidatedInvoiceLayout2RPT;
        }

        ReportEngineNew ren = new ReportEngineNew(reportFileName);
        resetReportEngineNew(ren, plant);
        ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
        ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);
        ren.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(ih.getInvoiceNumber(), 12, ih.getDebtor().getNumber()));
        if (fileNameForExport != null)
            ren.setFileNameForExport(fileNameForExport);
        PrintingEngineManager.getInstance().connectReportServer();
        return getFileNameAndParsePageCount(PrintingEngineManager.getInstance().exportReportOnServerAndReturnPageCount(ren, null, Locale.getDefault(), "PDF", null, exportType));
    }

    /**
     * Instance shortcut that uses this bean's company short name.
     */
    private boolean shouldPrintInvoiceRpt(String layout) {
        return shouldPrintInvoiceRpt(companyShortName, layout);
    }

    /**
     * Decides whether a child invoice of a consolidated invoice also gets its own Invoice.rpt.
     * companyShortName must not be null, while layout may be null.
     */
    public static boolean shouldPrintInvoiceRpt(String companyShortName, String layout) {
        // For BNL and LTS the invoice is skipped for layouts "2", "3", "2EU" and "3EU"; LTS also
        // skips any code starting with "2", such as "2X". Layout "1", any other code or null
        // prints.
        if (companyShortName.equalsIgnoreCase("BNL") || companyShortName.equalsIgnoreCase("LTS")) {
            if (layout != null && (layout.equals("2") || layout.equals("3") || layout.equals("2EU") || layout.equals("3EU")
                    || (companyShortName.equalsIgnoreCase("LTS") && layout.startsWith("2"))))
                return false;
            return true;
        }
        // For BDE only layout "1" suppresses the invoice; null or any other code prints.
        if (companyShortName.equalsIgnoreCase("BDE")) {
            if (layout != null && layout.equals("1"))
                return false;
            return true;
        }
        // Every other company returns false. exportConsolidatedInvoiceChild only consults this
        // method for BNL, BDE and LTS.
        return false;
    }

    /**
     * Never returns null: a missing layout or any lookup error, which is logged only, gives an
     * empty string. exportConsolidatedInvoiceChild relies on this for its isEmpty and equals
     * checks.
     */
    public String getConsolidatedInvoiceLayout(long consInvoiceID) {
        String layout = "";
        try {
            layout = pdInvoiceHeader.getConsolidatedInvoiceLayout(consInvoiceID);
            if (layout == null)
                layout = "";
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
            layout = "";
        }
        return layout;
    }

    /**
     * Same null-free contract as getConsolidatedInvoiceLayout, but for the invoice's own layout
     * code; "CWS" selects the CWS invoice template.
     */
    public String getInvoiceLayout(long invoiceID) {
        String layout = "";
        try {
            layout = pdInvoiceHeader.getInvoiceLayout(invoiceID);
            if (layout == null)
                layout = "";
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
            layout = "";
        }
        return layout;
    }

    /**
     * Returns null both when the child is null and when the company's layout rules say no separate
     * invoice is printed, so a null result does not always mean an error.
     */
    public String exportConsolidatedInvoiceChild(Plant plant, InvoiceHeader childInvoice, long reportRunID, String languageCode) throws Exception {
        if (childInvoice == null)
            return null;
        // Example: for BDE with consolidated layout "1", shouldPrintInvoiceRpt gives false and no
        // file is produced; with layout "2" the export continues.
        if (companyShortName.equalsIgnoreCase("BNL") || companyShortName.equalsIgnoreCase("BDE") || companyShortName.equalsIgnoreCase("LTS")) {
            String layout = getConsolidatedInvoiceLayout(childInvoice.getID());
            if (!shouldPrintInvoiceRpt(layout))
                return null;
        }
        
        // For RRA a child invoice is exported only when its consolidated layout is empty.
        if (companyShortName.equalsIgnoreCase("RRA")) {
            String layout = getConsolidatedInvoiceLayout(childInvoice.getID());
            if (!layout.isEmpty())
                return null;
        }
        
        String custInvoiceLayout = getInvoiceLayout(childInvoice.getID());
        ReportEngineNew ren = null;
        // The exact, case-sensitive code "CWS" switches to Invoice_CWS.rpt; any other value,
        // including the empty default, uses Invoice.rpt.
        if (custInvoiceLayout.equals("CWS")) {
            ren = new ReportEngineNew(CWS_invoiceRPT);
            resetReportEngineNew(ren, plant);
        } else {
            ren = new ReportEngineNew(invoiceRPT);
            resetReportEngineNew(ren, plant);
        }
        ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
        ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);
        // Child invoices are never sorted on customer, unlike exportPeriodicalInvoice, where the
        // caller decides.
        ren.setParameter("{?PARAM_SORT_ON_CUSTOMER}", String.valueOf(false));

        if (isHPL())
            ren.setParameter("{?PARAM_MENTION_COPY}", String.valueOf(false));
        int emailPdfPrefix = AppServer.getIntSettingValue("EMAILPDFPREFIX");
        ren.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(childInvoice.getInvoiceNumber(), 13, childInvoice.getDebtor().getNumber(),
                emailPdfPrefix, childInvoice.getCustomer().getNumber()));
        PrintingEngineManager.getInstance().connectReportServer();
        return getFileNameAndParsePageCount(PrintingEngineManager.getInstance().exportReportOnServerAndReturnPageCount(ren, null, Locale.getDefault(), "PDF", null, exportType));
    }

    /**
     * Overload without an explicit export file name.
     */
    public String exportDirectInvoiceEU(Plant plant, InvoiceHeader ih, long reportRunID, String languageCode, boolean ascending) throws Exception {
        return exportDirectInvoiceEU(plant, ih, reportRunID, languageCode, ascending, null);
    }

    /**
     * Exports DirectInvoiceEU.rpt; ascending is passed to the report as PARAM_ASCENDING.
     */
    public String exportDirectInvoiceEU(Plant plant, InvoiceHeader ih, long reportRunID, String languageCode, boolean ascending, String fileNameForExport)
            throws Exception {
        if (ih == null)
            return null;
        ReportEngineNew ren = new ReportEngineNew(directInvoiceEURPT);
        resetReportEngineNew(ren, plant);
        ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(languageCode));
        ren.setParameter("{?PARAM_ASCENDING}", String.valueOf(ascending));
        ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
        ren.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(ih.getInvoiceNumber(), 11, ih.getDebtor().getNumber()));
        if (fileNameForExport != null)
            ren.setFileNameForExport(fileNameForExport);
        try {
            PrintingEngineManager.getInstance().connectReportServer();
        } catch (Exception e) {
            String reportServerHost = ServerMgr.getInstance().getReportServerHost();
            int reportServerRMIPort = ServerMgr.getInstance().getReportServerRMIPort();
            int reportServerHttpPort = ServerMgr.getInstance().getReportServerHttpPort();
            PrintingEngineManager.getInstance().setReportServerName(reportServerHost);
            PrintingEngineManager.getInstance().setReportServerRMIport(reportServerRMIPort);
            PrintingEngineManager.getInstance().setReportServerPort(reportServerHttpPort);
            PrintingEngineManager.getInstance().connectReportServer();
        }
        return getFileNameAndParsePageCount(PrintingEngineManager.getInstance().exportReportOnServerAndReturnPageCount(ren, null, Locale.getDefault(), "PDF", null, exportType));
    }

    /**
     * Overload without an explicit export file name.
     */
    public String exportDirectInvoiceUS(Plant plant, InvoiceHeader ih, long reportRunID, String languageCode, boolean ascending) throws Exception {
        return exportDirectInvoiceUS(plant, ih, reportRunID, languageCode, ascending, null);
    }
    /**
     * Same steps as the EU variant but with DirectInvoice.rpt and without the reconnect retry.
     */
    public String exportDirectInvoiceUS(Plant plant, InvoiceHeader ih, long reportRunID, String languageCode, boolean ascending, String fileNameForExport) throws Exception {
        if (ih == null)
            return null;
        ReportEngineNew ren = new ReportEngineNew(directInvoiceRPT);
        resetReportEngineNew(ren, plant);
        ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(languageCode));
        ren.setParameter("{?PARAM_ASCENDING}", String.valueOf(ascending));
        ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
        ren.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(ih.getInvoiceNumber(), 11, ih.getDebtor().getNumber()));
        if (fileNameForExport != null)
            ren.setFileNameForExport(fileNameForExport);
        PrintingEngineManager.getInstance().connectReportServer();
        return getFileNameAndParsePageCount(PrintingEngineManager.getInstance().exportReportOnServerAndReturnPageCount(ren, null, Locale.getDefault(), "PDF", null, exportType));
    }

    /**
     * The list is only checked for being non-empty; the work orders to print are picked by the
     * report through reportRunID. oneWONumber only feeds InvoiceInfo, and plant must be non-null
     * because its name is a parameter.
     */
    public String exportWorkOrder(Plant plant, List<WorkOrder> workorders, long reportRunID, long oneWONumber, String languageCode) throws Exception {
        if (workorders == null || workorders.size() == 0)
            return null;
        ReportEngineNew ren = new ReportEngineNew(workOrderRPT);
        resetReportEngineNew(ren, plant);
        // These lines replace the ServerMgr host and port that resetReportEngineNew just set with
        // the shared static values, so a setReportServerRMIportAndHost overload must have run
        // first.
        PrintingEngineManager.getInstance().setReportServerRMIport(reportServerRMIPort);
        PrintingEngineManager.getInstance().setReportServerName(reportServerHost);
        ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(languageCode));
        ren.setParameter("{?PARAM_PLANT}", plant.getName());
        ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
        ren.setParameter("{?PARAM_SPLITWORKORDER}", String.valueOf(false));

        ren.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(oneWONumber, 4, 0));
        PrintingEngineManager.getInstance().connectReportServer();
        // Uses exportReportOnServer, whose result is returned as-is; pageCount is not updated by
        // this export.
        return PrintingEngineManager.getInstance().exportReportOnServer(ren, null, true);
    }

    /**
     * webOrders is only checked for being non-empty; the report finds its rows through reportRunID
     * and the customer parameters.
     */
    public String exportInternetOrder(Customer customer, Plant plant, ArrayList webOrders, long reportRunID, String languageCode, boolean showCounts,
            boolean showOrders, Date countDate, int showLevelInt, boolean pagePerConsPoint, boolean showWebOrderTotals, String dayDesc,
            boolean productDescriptionOnly) throws Exception {
        if (webOrders == null || webOrders.size() == 0)
            return null;
        ReportEngineNew ren = new ReportEngineNew(internetOrderRPT);
        resetReportEngineNew(ren, plant);
        PrintingEngineManager.getInstance().setReportServerRMIport(reportServerRMIPort);
        PrintingEngineManager.getInstance().setReportServerName(reportServerHost);
        ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);
        ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
        // Maps the two flags to PARAM_METHOD: both give "0", counts only gives "1", and orders
        // only or neither gives "2".
        if (showCounts && showOrders)
            ren.setParameter("{?PARAM_METHOD}", "0");
        else if (showCounts)
            ren.setParameter("{?PARAM_METHOD}", "1");
        else
            ren.setParameter("{?PARAM_METHOD}", "2");
        ren.setParameter("{?PARAM_SHOWWEBORDERTOTALS}", String.valueOf(showWebOrderTotals));
        // String.valueOf on a java.sql.Date gives its yyyy-mm-dd form, and "null" when countDate
        // is null.
        ren.setParameter("{?PARAM_DATE}", String.valueOf(countDate));
        // Only show level 2 lets pagePerConsPoint control page breaks and turns the customer level
        // off; every other level forces no page break per level and customer level on.
        if (showLevelInt == 2) {
            ren.setParameter("{?PARAM_PAGE_PER_LEVEL}", String.valueOf(pagePerConsPoint));
            ren.setParameter("{?PARAM_CUSTOMER_LEVEL}", String.valueOf(false));
        } else {
            ren.setParameter("{?PARAM_PAGE_PER_LEVEL}", String.valueOf(false));
            ren.setParameter("{?PARAM_CUSTOMER_LEVEL}", String.valueOf(true));
        }
        ren.setParameter("{?PARAM_DAY_DESC}", dayDesc);
        ren.setParameter("{?PARAM_CUSTOMER_NUMBER}", "" + customer.getNumber());
        ren.setParameter("{?PARAM_CUSTOMER_NAME}", customer.getName());
        ren.setParameter("{?PARAM_PRODUCTDESC_ONLY}", String.valueOf(productDescriptionOnly));

        ren.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(customer.getNumber(), 4, 0));
        PrintingEngineManager.getInstance().connectReportServer();
        return PrintingEngineManager.getInstance().exportReportOnServer(ren, null, true);
    }

    /**
     * Prints the given web orders for one customer and web session, returning the server's result
     * without updating pageCount.
     */
    public String exportWebOrder(Customer customer, Plant plant, long webUserID, ArrayList webOrders, long reportRunID, String languageCode, Date deliveryDate,
            String webSessionID, int showLevelInt, boolean pagePerConsPoint, boolean allDepartments) throws Exception {
        if (webOrders == null || webOrders.size() == 0)
            return null;
        ReportEngineNew ren = new ReportEngineNew(webOrderRPT);
        resetReportEngineNew(ren, plant);
        PrintingEngineManager.getInstance().setReportServerRMIport(reportServerRMIPort);
        PrintingEngineManager.getInstance().setReportServerName(reportServerHost);
        ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);
        ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
        ren.setParameter("{?PARAM_PLANT}", plant.getCode() + " " + plant.getName());
        ren.setParameter("{?PARAM_WEBUSERID}", "" + webUserID);
        ren.setParameter("{?PARAM_WEBSESSION_ID}", webSessionID);
        ren.setParameter("{?PARAM_WEBUSER_ALLDEPARTMENTS}", String.valueOf(allDepartments));
        ren.setParameter("{?PARAM_CUSTOMER_ID}", "" + customer.getID());
        ren.setParameter("{?PARAM_CUSTOMER_NAME}", "" + customer.getName());
        ren.setParameter("{?PARAM_CUSTOMER_NUMBER}", "" + customer.getNumber());
        ren.setParameter("{?PARAM_DELIVERYDATE}", String.valueOf(deliveryDate));
        ren.setParameter("{?PARAM_WEBORDER_ALL}", String.valueOf(false));
        // Each web order's id is passed under the same PARAM_WEBORDER_LIST name, in list order, so
        // the list must hold WebOrder objects or the cast fails.
        for (Iterator iter = webOrders.iterator(); iter.hasNext();) {
            WebOrder wo = (WebOrder) iter.next();
            ren.setParameter("{?PARAM_WEBORDER_LIST}", String.valueOf(wo.getID()));
        }

        // Departments are never filtered here: all-departments is on and the department list is a
        // single -1.
        ren.setParameter("{?PARAM_DEPARTMENT_ALL}", String.valueOf(true));
        ren.setParameter("{?PARAM_DEPARTMENT_LIST}", "-1");
        ren.setParameter("{?PARAM_SHOW_LEVEL}", "" + showLevelInt);
        ren.setParameter("{?PARAM_PAGEBREAK_PER_CONSPOINT}", String.valueOf(pagePerConsPoint));

        ren.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(customer.getNumber(), 6, 0));
        PrintingEngineManager.getInstance().connectReportServer();
        return PrintingEngineManager.getInstance().exportReportOnServer(ren, null, true);

    }

    /**
     * Writes the packing note PDF under the given file name; nothing is returned, and any failure
     * in the block goes to ExceptionHandlerServer.handle.
     */
    public void exportDeliveryNote(Plant plant, PackingNote note, String filename) throws ServerArchipelException {
        ReportEngineNew ren = null;
        try {
            ren = new ReportEngineNew(deliveryNoteRPT);
            resetReportEngineNew(ren, plant);
            ren.setFileNameForExport(filename);
            PrintingEngineManager.getInstance().setReportServerRMIport(reportServerRMIPort);
            PrintingEngineManager.getInstance().setReportServerName(reportServerHost);
            // The customer's own language is tried first, then a second lookup by customer id. If
            // both return null, languageCode stays null and is passed to the report like that.
            Language l = pdLanguage.getLanguageForCustomer(note.getCustomer().getID());
            String languageCode = null;
            if (l != null)
                languageCode = l.getCode();
            else {
                l = pdLanguage.getLanguageCode(note.getCustomer().getID());
                if (l != null)
                    languageCode = l.getCode();
            }

            ArrayList<ReportParam> parameters = new ArrayList<ReportParam>();
            ReportParam rp = new ReportParam(note.getNoteNumber(), 1, languageCode);
            // stringValue1 carries "Y" when the plant has the POINTOFSALE module and "N"
            // otherwise; number1Value is fixed at 0.
            rp.setStringValue1(AppServer.getInstance().hasModule(plant.getCode(), "POINTOFSALE") ? "Y" : "N");
            rp.setNumber1Value(0);
            parameters.add(rp);
            long reportRunID = -1;
            // The run id must exist before the parameters below are set, because the report reads
            // its rows through PARAM_REPORT_RUN_ID.
            reportRunID = pdReportParam.createReportParams(parameters);

            ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
            ren.setParameter("{?REPRINT}", String.valueOf(false));
            ren.setParameter("{?PARAM_FILTER_ON_CUST_LANGUAGECODE}", String.valueOf(false));
            ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);
            // Sets the export folder again after the parameters, to the same pdfExportPath that
            // resetReportEngineNew used.
            ren.setPdfExportPath(pdfExportPath);

            ren.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(1, 7, 1));
            PrintingEngineManager.getInstance().connectReportServer();
            PrintingEngineManager.getInstance().exportReportOnServerAndReturnPageCount(ren, null, Locale.getDefault(), "PDF", null, exportType);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
    }

    /**
     * Stores a single ReportParam with the sales note's id and exports SalesNote.rpt in the
     * plant's language.
     */
    public void exportSalesNote(Plant plant, WorkOrder salesNote, String filename) throws ServerArchipelException {
        ReportEngineNew ren = new ReportEngineNew(salesNoteRPT);
        resetReportEngineNew(ren, plant);
        ren.setFileNameForExport(filename);
        PrintingEngineManager.getInstance().setReportServerRMIport(reportServerRMIPort);
        PrintingEngineManager.getInstance().setReportServerName(reportServerHost);
        ArrayList<ReportParam> parameters = new ArrayList<ReportParam>();
        ReportParam rp = null;
        rp = new ReportParam(salesNote.getID());
        parameters.add(rp);
        long reportRunID = -1;
        // The run id is created before the try block, so only the steps after it are routed to
        // ExceptionHandlerServer.handle.
        reportRunID = pdReportParam.createReportParams(parameters);
        long languageID = plant.getLanguage().getID();
        String languageCode = null;
        try {
            // Reads the language code from the languages table by the plant language's id, instead
            // of using plant.getLanguage().getCode() as the soil scan export does.
            languageCode = (String) HelperService.getObjectByCode("languages", "code", 1, new String[] { "language_id" }, new Object[] { languageID });
            ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);
            ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
            ren.setParameter("{?PARAM_SPLITWORKORDER}", String.valueOf(false));
            ren.setParameter("{?PARAM_PLANT}", plant.getName());

            ren.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(1, 9, 1));
            ren.setPdfExportPath(pdfExportPath);
            PrintingEngineManager.getInstance().connectReportServer();
            PrintingEngineManager.getInstance().exportReportOnServerAndReturnPageCount(ren, null, Locale.getDefault(), "PDF", null, exportType);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
    }

    public void exportWeighingTicket(Plant plant, WeighingTicket ticket, String filename) throws ServerArchipelException {
        ReportEngineNew ren = null;
        // Origin 2 selects the correction ticket template whatever the soil flag. Otherwise the
        // soil flag chooses between the soil and clean templates.
        if (ticket.getOrigin() == 2) {
            ren = new ReportEngineNew(weighingTicketCorrectionRPT);
            resetReportEngineNew(ren, plant);
        } else if (ticket.isSoilTicket()) {
            ren = new ReportEngineNew(weighingTicketSoilRPT);
            resetReportEngineNew(ren, plant);
        } else {
            ren = new ReportEngineNew(weighingTicketCleanRPT);
            resetReportEngineNew(ren, plant);
        }
        ren.setFileNameForExport(filename);
        PrintingEngineManager.getInstance().setReportServerRMIport(reportServerRMIPort);
        PrintingEngineManager.getInstance().setReportServerName(reportServerHost);
        ArrayList<ReportParam> parameters = new ArrayList<ReportParam>();
        ReportParam rp = null;
        rp = new ReportParam(ticket.getTicketNumber());
        // Correction tickets store the soil flag in number1Value (1 soil, 0 clean). All other
        // tickets store the processing business unit id in number9Value instead.
        if (ticket.getOrigin() == 2) {
            if (ticket.isSoilTicket())
                rp.setNumber1Value(1);
            else
                rp.setNumber1Value(0);
        } else
            rp.setNumber9Value(ticket.getProcessBU().getID());
        parameters.add(rp);
        long reportRunID = -1;
        reportRunID = pdReportParam.createReportParams(parameters);
        long languageID = plant.getLanguage().getID();
        String languageCode = null;
        try {
            languageCode = (String) HelperService.getObjectByCode("languages", "code", 1, new String[] { "language_id" }, new Object[] { languageID });
            ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);
            ren.setParameter("{?PARAM_FILTER_ON_CUST_LANGUAGECODE}", String.valueOf(Boolean.FALSE));
            ren.setParameter("{?REPRINT}", String.valueOf(Boolean.FALSE));
            ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
            // PARAM_SOIL is only set for correction tickets, mirroring the template choice above.
            if (ticket.getOrigin() == 2)
                if (ticket.isSoilTicket())
                    ren.setParameter("{?PARAM_SOIL}", String.valueOf(Boolean.TRUE));
                else
                    ren.setParameter("{?PARAM_SOIL}", String.valueOf(Boolean.FALSE));
            ren.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(1, 8, 1));
            ren.setPdfExportPath(pdfExportPath);
            PrintingEngineManager.getInstance().connectReportServer();
            PrintingEngineManager.getInstance().exportReportOnServerAndReturnPageCount(ren, null, Locale.getDefault(), "PDF", null, exportType);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
    }

    /**
     * Exports one client delivery note. The note's id is both stored as a ReportParam and passed
     * directly as PARAM_CLIENTDELIVERYNOTE_ID.
     */
    public void exportClientDeliveryNote(Plant plant, ClientDeliveryNote note, String filename) throws ServerArchipelException {
        ReportEngineNew ren = new ReportEngineNew(clientDeliveryNoteRPT);
        resetReportEngineNew(ren, plant);
        ren.setFileNameForExport(filename);
        PrintingEngineManager.getInstance().setReportServerRMIport(reportServerRMIPort);
        PrintingEngineManager.getInstance().setReportServerName(reportServerHost);
        ArrayList<ReportParam> parameters = new ArrayList<ReportParam>();
        ReportParam rp = null;
        rp = new ReportParam(note.getID());
        parameters.add(rp);
        long reportRunID = -1;
        reportRunID = pdReportParam.createReportParams(parameters);
        try {
            // Same two-step language lookup as exportDeliveryNote; a null code is passed on if
            // neither lookup finds a language.
            Language l = pdLanguage.getLanguageForCustomer(note.getCustomer().getID());
            String languageCode = null;
            if (l != null)
                languageCode = l.getCode();
            else {
                l = pdLanguage.getLanguageCode(note.getCustomer().getID());
                if (l != null)
                    languageCode = l.getCode();
            }

            ren.setParameter("{?PARAM_CLIENTDELIVERYNOTE_ID}", String.valueOf(note.getID()));
            ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);
            // The range parameters get fixed values (0 to 999999, note numbers up to 999999999999,
            // -1 for customer and workstation, and the same ABSUtil max date for both date
            // bounds), so only the note id, business unit and run id vary per call.
            ren.setParameter("{?PARAM_CUSTOMER_ID}", String.valueOf(-1));
            ren.setParameter("{?PARAM_FROM_DEPARTMENT}", String.valueOf(0));
            ren.setParameter("{?PARAM_TO_DEPARTMENT}", String.valueOf(999999));
            ren.setParameter("{?PARAM_FROM_CLIENT}", String.valueOf(0));
            ren.setParameter("{?PARAM_TO_CLIENT}", String.valueOf(999999));
            ren.setParameter("{?PARAM_YEAR}", String.valueOf(0));
            ren.setParameter("{?PARAM_WEEK}", String.valueOf(0));
            ren.setParameter("{?PARAM_FROM_BATCHNR}", String.valueOf(0));
            ren.setParameter("{?PARAM_TO_BATCHNR}", String.valueOf(999999));
            ren.setParameter("{?PARAM_FROM_NOTENR}", String.valueOf(0));
            ren.setParameter("{?PARAM_TO_NOTENR}", String.valueOf(999999999999L));
            ren.setParameter("{?PARAM_FROM_DELIVERYDATE}", String.valueOf(ABSUtil.getABSMaxDate()));
            ren.setParameter("{?PARAM_TO_DELIVERYDATE}", String.valueOf(ABSUtil.getABSMaxDate()));
            ren.setParameter("{?PARAM_BUSINESSUNIT_ID}", String.valueOf(note.getProcessBU().getID()));
            ren.setParameter("{?PARAM_WORKSTATION_ID}", String.valueOf(-1));
            ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
            ren.setPdfExportPath(pdfExportPath);
            ren.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(1, 10, 1));
            PrintingEngineManager.getInstance().connectReportServer();
            PrintingEngineManager.getInstance().exportReportOnServerAndReturnPageCount(ren, null, Locale.getDefault(), "PDF", null, exportType);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
    }

    /**
     * The run id is supplied by the caller rather than created here; the bounds are passed through
     * String.valueOf, so null bounds arrive as "null".
     */
    public void exportConsignmentNote(Plant plant, long reportRunID, long noteNumber, long customerNumber, boolean corrections, String minBU, String maxBU,
            long minDep, long maxDep, String minDp, String maxDp, String externalOrderNr, String languageCode, String filename) throws ServerArchipelException {
        ReportEngineNew ren = new ReportEngineNew(consignementNoteRPT);
        resetReportEngineNew(ren, plant);
        ren.setFileNameForExport(filename);
        PrintingEngineManager.getInstance().setReportServerRMIport(reportServerRMIPort);
        PrintingEngineManager.getInstance().setReportServerName(reportServerHost);

        try {
            ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);
            ren.setParameter("{?PARAM_CORRECTIONTICKETS}", String.valueOf(corrections));
            ren.setParameter("{?PARAM_MIN_BUSINESSUNIT}", String.valueOf(minBU));
            ren.setParameter("{?PARAM_MAX_BUSINESSUNIT}", String.valueOf(maxBU));
            ren.setParameter("{?PARAM_MIN_DEPARTMENT}", String.valueOf(minDep));
            ren.setParameter("{?PARAM_MAX_DEPARTMENT}", String.valueOf(maxDep));
            ren.setParameter("{?PARAM_MIN_DELIVERYPOINT}", String.valueOf(minDp));
            ren.setParameter("{?PARAM_MAX_DELIVERYPOINT}", String.valueOf(maxDp));
            ren.setParameter("{?PARAM_EXTERNAL_ORDER_NUMBER}", String.valueOf(externalOrderNr));
            ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
            ren.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(noteNumber, 4, customerNumber));
            PrintingEngineManager.getInstance().connectReportServer();
            PrintingEngineManager.getInstance().exportReportOnServerAndReturnPageCount(ren, null, Locale.getDefault(), "PDF", null, exportType);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
    }

    /**
     * Exports the order form for a caller-supplied run id; distribution points are fixed to the
     * range 0 to 999999.
     */
    public void exportOrderForm(Plant plant, long reportRunID, long noteNumber, long customerNumber, String minBU, String maxBU, long minDep, long maxDep,
            String languageCode, String filename) throws ServerArchipelException {
        ReportEngineNew ren = new ReportEngineNew(orderFormRPT);
        resetReportEngineNew(ren, plant);
        ren.setFileNameForExport(filename);
        PrintingEngineManager.getInstance().setReportServerRMIport(reportServerRMIPort);
        PrintingEngineManager.getInstance().setReportServerName(reportServerHost);

        try {
            ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);
            ren.setParameter("{?PARAM_MIN_BUSINESSUNIT}", String.valueOf(minBU));
            ren.setParameter("{?PARAM_MAX_BUSINESSUNIT}", String.valueOf(maxBU));
            ren.setParameter("{?PARAM_MIN_DEPARTMENT}", String.valueOf(minDep));
            ren.setParameter("{?PARAM_MAX_DEPARTMENT}", String.valueOf(maxDep));
            ren.setParameter("{?PARAM_MIN_DISTRIBUTIONPOINT}", String.valueOf(0));
            ren.setParameter("{?PARAM_MAX_DISTRIBUTIONPOINT}", String.valueOf(999999));
            ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
            ren.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(noteNumber, 4, customerNumber));
            // Null street, phone and fax are replaced with empty strings on the caller's Plant
            // object itself, so the change stays visible after this method returns. City, zip code
            // and state are passed on as they are.
            if (plant.getAddress().getStreet() == null)
                plant.getAddress().setStreet("");
            if (plant.getPhoneNo() == null)
                plant.setPhoneNo("");
            if (plant.getFaxNo() == null)
                plant.setFaxNo("");
            ren.setParameter("{?PARAM_PLANT}", plant.getName());
            ren.setParameter("{?PARAM_PLANT_CITY}", plant.getAddress().getCity());
            ren.setParameter("{?PARAM_PLANT_ZIPCODE}", plant.getAddress().getZipCode());
            ren.setParameter("{?PARAM_PLANT_STATE}", plant.getAddress().getState());
            String hlpStr = "";
            if (plant.getAddress().getStreet() != null)
                hlpStr = plant.getAddress().getStreet();
            ren.setParameter("{?PARAM_PLANT_ADDRESS}", hlpStr);
            hlpStr = "";
            if (plant.getPhoneNo() != null)
                hlpStr = plant.getPhoneNo();
            ren.setParameter("{?PARAM_PLANT_PHONE}", hlpStr);
            hlpStr = "";
            if (plant.getFaxNo() != null)
                hlpStr = plant.getFaxNo();
            ren.setParameter("{?PARAM_PLANT_FAX}", hlpStr);
            ren.setParameter("{?PARAM_PAGE_PER_DEPARTMENT}", String.valueOf(false));
            ren.setParameter("{?PARAM_PRINTDELIVERYDATE}", String.valueOf(true));
            PrintingEngineManager.getInstance().connectReportServer();
            PrintingEngineManager.getInstance().exportReportOnServerAndReturnPageCount(ren, null, Locale.getDefault(), "PDF", null, exportType);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
    }

    /**
     * Exports the soil scan list for one stop into a subfolder named after the customer number;
     * failures go to ExceptionHandlerServer.handle.
     */
    public void exportOnsiteSoilScanList(Plant plant, long stopID, long customerNR) throws ServerArchipelException {
        try {
        	int soilReportFormatSetting = AppServer.getIntSettingValue("SOILREPORTFORMAT");
            // SOILREPORTFORMAT 0 selects the summary template and file name; any other value
            // selects the detail template and file name.
            ReportEngineNew ren = new ReportEngineNew(soilReportFormatSetting == 0 ? onsiteSoilScanRPT : onSiteSoilScanDetailRPT);
            resetReportEngineNew(ren, plant);
            ren.setFileNameForExport(soilReportFormatSetting == 0 ? "ReportOnsiteSoilScan" : "ReportOnSiteSoilScanDetail");
            PrintingEngineManager.getInstance().setReportServerRMIport(reportServerRMIPort);
            PrintingEngineManager.getInstance().setReportServerName(reportServerHost);

            String languageCode = plant.getLanguage().getCode();

            ren.setParameter("{?PARAM_STOP_ID}", String.valueOf(stopID));
            ren.setParameter("{?PARAM_LANGUAGE_CODE}", languageCode);
            // Example: with pdfExportPath "/exports" and customerNR 42 on a system using '/', the
            // folder is "/exports/42". mkdir creates only that last level and its result is not
            // checked.
            String path = pdfExportPath + File.separatorChar + customerNR;
            File dir = new File(path);
            if (!dir.isDirectory())
                dir.mkdir();
            ren.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(1, 4, 1));
            // Replaces the folder set by resetReportEngineNew, so this export lands in the
            // customer subfolder.
            ren.setPdfExportPath(path);
            PrintingEngineManager.getInstance().connectReportServer();
            PrintingEngineManager.getInstance().exportReportOnServerAndReturnPageCount(ren, null, Locale.getDefault(), "PDF", null, exportType);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
    }

    /**
     * Page count of the last String-returning invoice export that received a full server response.
     */
    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public String getReportPath() {
        return reportPath;
    }

    /**
     * Reloads the shared host and port from ServerMgr, which affects every instance, then returns
     * true only if connecting does not throw. Failures are logged only.
     */
    public boolean testConnection() {
        setReportServerRMIportAndHost();
        PrintingEngineManager.getInstance().setReportServerRMIport(reportServerRMIPort);
        PrintingEngineManager.getInstance().setReportServerName(reportServerHost);
        boolean b = false;
        try {
            PrintingEngineManager.getInstance().connectReportServer();
            b = true;
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Send Reports");
            b = false;
        } finally {
            PrintingEngineManager.getInstance().disconnectReportServer();
        }
        return b;
    }

}
