package obvatia.bl.billing;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.billing.IPDGenericInvoiceHeaderForExport;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class EDIFaktSystem implements MethodObject {

    private ABSResourceBundle res1;
    protected Session session = AppServer.getCurrentSession();
    protected IPDCustomer pdCustomer;
    protected IPDInvoiceLine pdInvoiceLine;
    protected IPDBusinessUnit pdBusinessUnit;
    protected IPDPlant pdPlant;
    protected IPDGenericInvoiceHeaderForExport pdGenericInvoiceHeaderForExport;
    protected SimpleDateFormat dateTimeFormat;
    protected BusinessUnit businessUnit;
    /**
     * -1 means no debtor has been reported yet.
     */
    protected long lastResValueDebtorID = -1;
    protected String charsetName = "";
    private boolean hasEdiFaktLgr; 
    private boolean hasEdiFaktVolvo;
    private boolean hasEdiFaktStd;
    private int bookKeepingSystem;

    public void exportInvoicesToEDIFakt (ProxyCallbackProgressListener pl, long masterAccountID, Date fromDate, Date toDate) throws ServerArchipelException {
        // bookkeeping system 10 exports through the generic invoice header export
        if (this.bookKeepingSystem == 10) {
            try {
                Customer masterAccount = new Customer(masterAccountID);
                pdCustomer.load(masterAccount);
                pdGenericInvoiceHeaderForExport.exportInvoicesToEDIFakt(masterAccount, fromDate, toDate);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        } else {
            FileOutputStream fos = null;
            OutputStreamWriter osw = null;
            FileOutputStream los = null;
            OutputStreamWriter soswlog = null;
            FileOutputStream losV = null;
            OutputStreamWriter oswlogV = null;
            try {
                Customer masterAccount = new Customer(masterAccountID);
                pdCustomer.load(masterAccount);
                File logFile = new File(ABSFolders.getInstance().getLogFolder(), "ExpEDIFAKT_" + masterAccount.getSearchName() + "_" + dateTimeFormat.format (new java.util.Date()) + ".log");
                // The log is appended to when a file with the same timestamped name already
                // exists.
                los = new FileOutputStream(logFile.getAbsolutePath(), logFile.exists());
                soswlog = new OutputStreamWriter(los, this.charsetName);
                businessUnit = new BusinessUnit(session.getCurrentBusinessUnit().getID());
                pdBusinessUnit.loadInfo(businessUnit);
                pdPlant.loadInfo(businessUnit.getPlant());

                String exportDirName = AppServer.getInstance().getStringSettingValue(businessUnit.getPlant(), "EDIFAKTDIRECTORY");
                // A missing export directory or file name setting ends the export with a message
                // on the listener and no file written.
                if (exportDirName == null) {
                    pl.setErrorMessage(this.res1.getString("sysSettingNotDefined"));
                    return;
                }

                String exportFileName = AppServer.getInstance().getStringSettingValue(businessUnit.getPlant(), "EDIFAKTFILENAME");
                if (exportFileName == null) {
                    pl.setErrorMessage(this.res1.getString("sysSettingNotDefined1"));
                    return;
                }
                // One export file per master account; e.g. setting "INV" and search name "ACME"
                // gives "INV_ACME.txt".
                exportFileName += "_" + masterAccount.getSearchName() + ".txt";

                File dir = new File(exportDirName);
                if ( ! dir.exists() ) {
                    boolean created = dir.mkdirs();
                    if ( ! created ) {
                        throw new ServerArchipelException("File " + dir.getName() + " cannot be created!");
                    } 
                }

                File file = new File(exportDirName, exportFileName);

                // The export file is overwritten on each run, not appended.
                fos = new FileOutputStream(file.getAbsolutePath(), false);
                osw = new OutputStreamWriter(fos, this.charsetName);

                if (this.hasEdiFaktLgr) {
                    soswlog.write(this.res1.getString("masterAccount") + ' ' + masterAccount.getNumber() + ' ' + masterAccount.getName() + "\r\n");
                    soswlog.write (this.res1.getString("fromDate") + ' ' + ABSUtil.getDefaultDateFormat ().format(fromDate) + ' ' + this.res1.getString("to") + ' ' + ABSUtil.getDefaultDateFormat ().format(toDate) + "\r\n");
                }

                // An ILN number of zero stops the export before any invoice is processed, leaving
                // an empty export file.
                if (businessUnit.getILNNumber() == 0) {
                    showErrorMessage (pl, soswlog, this.res1.getString("ILN_Number_not") + ' ' + businessUnit.getCode ());
                    return;
                }

                // Invoice line types must be loaded before any of the format exports run.
                retrieveInvoiceLineTypes(pl);

                if (this.hasEdiFaktLgr) {
                    // EDI method 1: Ripplinger format, 2: Seeberger format
                    if (masterAccount.getEdiMethod() == 1) {
                        this.exportToEDIFaktRipplinger (pl, osw, soswlog, masterAccount, fromDate, toDate);
                    } else  if (masterAccount.getEdiMethod() == 2) {
                        this.exportToEDIFaktSeeberger (exportDirName, pl, osw, soswlog, masterAccount, fromDate, toDate);
                    }
                }

                // Volvo takes precedence over the standard module when both are enabled; both go
                // through the same export method.
                if (this.hasEdiFaktVolvo || this.hasEdiFaktStd) {
                    String folder = null;
                    // Without a log folder the INVOICE folder is resolved relative to the working
                    // directory.
                    if (ABSFolders.getInstance().getLogFolder().length() > 0) {
                        folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "INVOICE";
                    } else {
                        folder = "INVOICE";
                    }
                    File dir1V = new File(folder);
                    if ( ! dir1V.exists() ) {
                        boolean created = dir1V.mkdirs();
                        if ( ! created ) {
                            throw new ServerArchipelException("File " + dir1V.getName() + " cannot be created!");
                        } 
                    }

                    File logFileV = new File(folder, "ExpEDIFAKT_" + masterAccount.getSearchName() + "_" + dateTimeFormat.format (new java.util.Date()) + ".log");
                    losV = new FileOutputStream(logFileV.getAbsolutePath(), logFileV.exists());
                    oswlogV = new OutputStreamWriter(losV, this.charsetName);
                    String module = null;
                    if (this.hasEdiFaktVolvo) {
                        module = "EDIFAKTVOLVO";
                    } else if (this.hasEdiFaktStd) {
                        module = "EDIFAKTSTD";
                    }

                    this.exportToEDIFaktVolvo(pl, osw, oswlogV, businessUnit, masterAccount, fromDate, toDate, module);
                }
            } catch (IOException ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
                try {
                    showErrorMessage (pl, soswlog, this.res1.getString("Error") + ' ' + ex.getMessage ());
                } catch (IOException ioe) {
                    ExceptionHandlerServer.handle(ioe);
                }
            } finally {
                // Writers are closed before their streams so buffered output is flushed; one
                // failing close skips the remaining ones.
                try {
                    if (osw != null) {
                        osw.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                    if (soswlog != null) {
                        soswlog.close();
                    }
                    if (los != null) {
                        los.close();
                    }
                    if (oswlogV != null) {
                        oswlogV.close();
                    }
                    if (losV != null) {
                        losV.close();
                    }
                } catch(Exception ex) {
                    try {
                        ExceptionHandlerServer.handle(ex, "", "", false, true);
                    } catch(Exception ex1) {
                    }
                }
            }
        }
    }

    private String getRemarkLine(String origString, int lineNr) {
        // Null, empty text or a line number of zero or below all yield an empty string rather than
        // an error.
        if ((origString == null) || (origString.equals("")) || (lineNr <= 0)) {
            return "";
        }
        String hlp = origString;
        ArrayList lines = new ArrayList();
        int minPos = -1;
        char chCR = '\r';
        char chLF = '\n';

        minPos = hlp.indexOf(chLF);
        // The loop stops when LF is at position 0, so a text starting with a line feed is kept
        // whole as one line and an empty first line is never split off; later LFs behave the same
        // once a remainder starts with LF.
        while (minPos > 0) {
            lines.add (hlp.substring (0, minPos));
            // minPos is always below length here, so this branch always takes the else-free path;
            // a trailing LF leaves an empty string as the last line.
            if (minPos + 1 <= hlp.length()) {
                hlp = hlp.substring (minPos + 1, hlp.length());
            } else {
                hlp = "";
            }
            minPos = hlp.indexOf(chLF);
        }
        lines.add (hlp);
        if (lines.size() < lineNr) {
            return "";
        } else {
            // lineNr is 1-based: for "a\nb" line 1 is "a", line 2 is "b", line 3 returns "".
            return (String) lines.get((lineNr  - 1));
        }
    }

    //residual values Seeberger format for week invoices
    private ArrayList processResidualValueInvoiceLinesSeeberger (ProxyCallbackProgressListener pl, ArrayList resInvoices, Date fromDate, Date toDate, OutputStreamWriter exportFile, OutputStreamWriter logFile, OutputStreamWriter osw2, double taxPerc, String debtorRemark, boolean showLogMessage) throws ServerArchipelException, IOException{
        Iterator itInvoices = resInvoices.iterator();
        InvoiceHeader cih = null;
        long minInvoiceNumber = -1;
        long maxInvoiceNumber = -1;
        java.sql.Date lastMonday = null;
        boolean invoiceExported = false;
        ArrayList result = new ArrayList ();
        while (itInvoices.hasNext()) {
            InvoiceHeader ih = (InvoiceHeader) itInvoices.next();
            long debtorID = ih.getDebtor().getID();
            // The last debtor is kept in a field, so the progress message is written only when the
            // debtor changes, also across calls on the same instance.
            if (this.lastResValueDebtorID != debtorID) {
                showMessage (pl, logFile, this.res1.getString("msgProcessingResidualValueInvocies") + ' ' + ih.getDebtor().getNumber ());
                this.lastResValueDebtorID = debtorID;
            }

            // The first residual invoice seeds one consolidated header for the whole batch,
            // drawing its number from the EDIINVNUMBER sequence, so the sequence advances once per
            // call with at least one invoice.
            if (cih == null) {
                cih = new InvoiceHeader ();
                cih.setInvoiceNumber(AppServer.getInstance().getSSNextVal(businessUnit.getPlant(), "EDIINVNUMBER", session.getLocale()));
                cih.setDebtor (ih.getDebtor ());
                cih.setCustomer(ih.getDebtor ()); 
                cih.setInvoiceDate (toDate);
                cih.setInvoiceLines (new ArrayList ());
                cih.setStartDate(ih.getStartDate ());
                cih.setEndDate(ih.getEndDate ());
            } else {
                // The consolidated header widens its period to the earliest start date among the
                // source invoices; null dates on a source invoice never overwrite a known date.
                if ((ih.getStartDate () != null) && ((cih.getStartDate () == null) || 
                                                               ((cih.getStartDate () != null) && (ABSUtil.compareSQLDates(cih.getStartDate (), ih.getStartDate ()) > 0)))) {
                    cih.setStartDate(ih.getStartDate ());
                }
                // Likewise the end date grows to the latest end date seen.
                if ((ih.getEndDate () != null) && ((cih.getEndDate () == null) || 
                                                               ((cih.getEndDate () != null) && (ABSUtil.compareSQLDates(cih.getEndDate (), ih.getEndDate ()) < 0)))) {
                    cih.setEndDate(ih.getEndDate ());
                }
            }

            // -1 marks "not yet set"; this assumes real invoice numbers are never -1.
            if ((minInvoiceNumber == -1) || (minInvoiceNumber > ih.getInvoiceNumber())) {
                minInvoiceNumber = ih.getInvoiceNumber();
            }
            if ((maxInvoiceNumber == -1) || (maxInvoiceNumber < ih.getInvoiceNumber())) {
                maxInvoiceNumber = ih.getInvoiceNumber();
            }
                
            ArrayList weekInvoices = this.pdInvoiceLine.getResValueLinesForEDIFaktSeeburger(ih, businessUnit.getPlant().getLanguage().getID());
            if ((weekInvoices == null) || (weekInvoices.size() == 0) ){
                if (showLogMessage == true) {
                    showMessage (pl, logFile, "\t" + this.res1.getString("Invoice") + ' ' + ih.getInvoiceNumber () + ' ' + this.res1.getString("not_exported_No_Residual_Lines"));
                }
            } else {
                Iterator itWInvoices = weekInvoices.iterator();
                while (itWInvoices.hasNext()) {
                    InvoiceHeader wih = (InvoiceHeader) itWInvoices.next();
                    // Keeps the latest invoice date of all week invoices, passed on to the
                    // consolidated record.
                    if ((lastMonday == null) || (ABSUtil.compareSQLDates(lastMonday, wih.getInvoiceDate()) < 0)) {
                        lastMonday = wih.getInvoiceDate();
                    }
                    String str = getResidualInvoiceSeebergerAsString (pl, logFile, cih, ih, wih, taxPerc);
                    if (str != null) {
                        exportFile.write(str);
                        invoiceExported = true;
                    }
                }
                // invoiceExported is never reset per invoice, so once any week line is written
                // every later invoice is reported as exported.
                if (invoiceExported == true) {
                    showMessage (pl, logFile, "\t" + this.res1.getString("Invoice") + ' ' + ih.getInvoiceNumber () + ' ' + this.res1.getString("successfully_exported"));
                } else {
                    showMessage (pl, logFile, "\t" + this.res1.getString("Invoice") + ' ' + ih.getInvoiceNumber () + ' ' + this.res1.getString("not_exported_No_Residual_Line"));
                }
            }
        }
        
        //generation of one consolidated invoice for all invoices
        if ((cih != null) && (cih.getInvoiceLines () != null) && (cih.getInvoiceLines ().size() != 0)) {
            String str = getResidualConsolidatedInvoiceSeebergerAsString (cih, fromDate, toDate, minInvoiceNumber, maxInvoiceNumber, lastMonday, taxPerc, debtorRemark);
            // Result holds two Doubles: index 0 the total excluding VAT, index 1 the total minus
            // adjustment.
            result = new ArrayList (2);
            result.add (0, new Double (cih.getTotalAmountExclVAT()));
            result.add (1, new Double (cih.getTotalMinusAdjustment()));

            exportFile.write(str);
            //export the consolidated invoice file
            exportConsolidatedInvoiceSeeberger (osw2, cih, toDate);
        }
        return result;
    }
}
