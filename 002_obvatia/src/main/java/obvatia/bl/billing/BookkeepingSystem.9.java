package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.pwb.IPDClientBillingInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class BookkeepingSystem implements MethodObject{

    private ABSResourceBundle res;
    protected Session session = AppServer.getCurrentSession();

    protected IPDClientBillingInfo pdClientBillingInfo;

    protected String charsetName = "";
    private boolean isZem;
    private boolean isEDE;
    private boolean isRAS;
    private boolean isExactOnline;

    /**
     * Fills the header line (line 0) of an invoice booking with the summed amount of its lines and
     * no ledger account; VAT is always code "0" with amount 0.
     */
    private void processHeader(ARTransaction at, ExportExact exportLine, int period, double amountLines, boolean isExactOnline) throws Exception {
        exportLine.lineNumber = 0;
        exportLine.typeOfBooking = "V";
        exportLine.journal =  session.getCurrentBusinessUnit().getPlant().getCountry().getJournalCode();

        exportLine.period =  String.valueOf(period);

        String year = String.valueOf(ABSUtil.getYearNumber(at.getArtransactionDate()));
        // Keeps only the last two digits of the transaction year, so 2024 becomes "24"; the period
        // comes from the caller and is not checked against this year.
        exportLine.financialYear = year.substring(year.length()-2);

        exportLine.bookingTransaction = String.valueOf(at.getInvoiceNumber());

        if(!isExactOnline){
            // Outside Exact Online the customer number is left-padded to six characters so
            // descriptions line up; Exact Online gets the bare number.
            exportLine.description =  ABSUtil.LeftPad(String.valueOf(at.getDelToCustomerLink().getCustomerNumber()), 6) + " " +
                                       at.getDelToCustomerLink().getName();
        } else {
            exportLine.description =  String.valueOf(at.getDelToCustomerLink().getCustomerNumber()) +" "+at.getDelToCustomerLink().getName();
        }
        Date arTransactionDate = at.getArtransactionDate();
        // The invoice date, when an invoice header exists, takes precedence over the transaction
        // date for the exported date, while the financial year above still comes from the
        // transaction date.
        if(at.getInvoiceHeader() != null) {
            arTransactionDate = at.getInvoiceHeader().getInvoiceDate();
        }
        exportLine.date = formatDate(arTransactionDate);

        exportLine.ledgerAccNr = " ";

        // -1 means no client debtor number was found; a stored value of 0 also counts as unset,
        // and load failures are only handled, so the bill-to customer number is used instead.
        long debtorNr = -1;
        if (at.getClientLink() != null) {
            try {
                ClientBillingInfo atClientBI = new ClientBillingInfo(at.getClientLink().getID());
                pdClientBillingInfo.load(atClientBI);
                if (atClientBI.getDebtorNr() != 0) {
                    debtorNr = atClientBI.getDebtorNr();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        if(debtorNr >=0){
            exportLine.debtorNr = Long.valueOf(debtorNr).toString();
        } else {
            exportLine.debtorNr = String.valueOf(at.getBillToCustomerLinK().getCustomerNumber());
        }

        exportLine.creditor = null;
        exportLine.invoiceNr = null;

        exportLine.amount = amountLines;

        // "J" marks bookings in a currency other than the country default, "N" the default
        // currency; ZEM leaves the flag empty.
        if(isZem){
            exportLine.processInCurrency = "";
        }else if(session.getCurrentBusinessUnit().getPlant().getCountry().getDefaultCurrency().getID() != at.getCurrency().getID()){
            exportLine.processInCurrency = "J";
        }else{
            exportLine.processInCurrency = "N";
        }

        // EDE exports carry neither currency code nor rate.
        if(isEDE){
            exportLine.currencyCode = "";
            exportLine.currencyRate = null;
        }else{
            exportLine.currencyCode = at.getCurrency().getCode();
            exportLine.currencyRate = at.getCurrency().getExchangeRate();
        }

        exportLine.vatCode = "0";
        if(isZem || isEDE) {
            exportLine.vatAmount = 0.0;
        } else {
            exportLine.vatAmount = 0.0;
        }
    }

    /**
     * Fills one ledger line of an invoice booking; lineNumber is copied as given, while the header
     * uses line 0. Returns whether the line was treated as taxable.
     */
    private boolean processLine(ARTransaction at, ARTransLedgerAccounts atLedgerAcc, ExportExact exportLine, int period, int lineNumber, boolean bExportVat, Currency arCurrency, ArrayList exportInfo, boolean isCustTaxable,boolean isExactOnline ) throws Exception {
        exportLine.lineNumber = lineNumber;
        exportLine.typeOfBooking = "V";
        exportLine.journal =  session.getCurrentBusinessUnit().getPlant().getCountry().getJournalCode();

        exportLine.period =  String.valueOf(period);

        String year = String.valueOf(ABSUtil.getYearNumber(at.getArtransactionDate()));
        exportLine.financialYear = year.substring(year.length()-2);

        exportLine.bookingTransaction = String.valueOf(at.getInvoiceNumber());

        if(!isExactOnline){
                exportLine.description =  ABSUtil.LeftPad(String.valueOf(at.getDelToCustomerLink().getCustomerNumber()), 6) + " " +  at.getDelToCustomerLink().getName()
                                            + ((at.getInvoiceHeader() != null && at.getInvoiceHeader().getInvoiceHeaderClient() != null) ? (" "+ ABSUtil.LeftPad(String.valueOf(at.getInvoiceHeader().getInvoiceHeaderClient().getClient().getClientNumber()), 6) + " " + at.getInvoiceHeader().getInvoiceHeaderClient().getClient().getName()) : "");
        } else {
            exportLine.description =  String.valueOf(at.getDelToCustomerLink().getCustomerNumber()) +" "+at.getDelToCustomerLink().getName()
                                                + ((at.getInvoiceHeader() != null && at.getInvoiceHeader().getInvoiceHeaderClient() != null) ? (" "+ ABSUtil.LeftPad(String.valueOf(at.getInvoiceHeader().getInvoiceHeaderClient().getClient().getClientNumber()), 6) + " " + at.getInvoiceHeader().getInvoiceHeaderClient().getClient().getName()) : "");
        }

        Date arTransactionDate = at.getArtransactionDate();
        if(at.getInvoiceHeader() != null) {
            arTransactionDate = at.getInvoiceHeader().getInvoiceDate();
        }
        exportLine.date = formatDate(arTransactionDate);

        exportLine.ledgerAccNr = String.valueOf(atLedgerAcc.getLedgerAccount().getAccountNumber());

        long debtorNr = -1;
        if (at.getClientLink() != null) {
            try {
                ClientBillingInfo atClientBI = new ClientBillingInfo(at.getClientLink().getID());
                pdClientBillingInfo.load(atClientBI);
                if (atClientBI.getDebtorNr() != 0) {
                    debtorNr = atClientBI.getDebtorNr();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        if(debtorNr >=0){
            exportLine.debtorNr = Long.valueOf(debtorNr).toString();
        } else {
            exportLine.debtorNr = String.valueOf(at.getBillToCustomerLinK().getCustomerNumber());
        }

        exportLine.amount = atLedgerAcc.getAmount();

        if(isEDE){
            exportLine.currencyCode = "";
            exportLine.currencyRate = null;
        }else{
            exportLine.currencyCode = arCurrency.getCode();
            exportLine.currencyRate = arCurrency.getExchangeRate();
        }

        //---------------------------------------------
        // VAT information
        //---------------------------------------------
        boolean bIsTax = false; //is the ledger tax enabled
        boolean isVATLine = false;
        // Index 2 of exportInfo is read as an Integer; a positive value marks this ledger line as
        // a VAT line. The list must hold at least three entries whenever it is non-empty, or
        // get(2) throws.
        if(exportInfo != null && exportInfo.size() > 0 && ((Integer) exportInfo.get(2)).intValue() > 0){
            isVATLine = true;
        }
        String exportCodeTax = null;
        String taxGroupId = null;
        double taxRate = 0;
        // With VAT export on, RAS plants with a taxable customer take the VAT code from the ledger
        // account's tax group; all other cases use the code and rate passed in exportInfo.
        if (bExportVat) {
            //---------------------------------------------
            // vat code taken from the ledger account's tax group
            //---------------------------------------------
            if(isRAS && isCustTaxable && atLedgerAcc.getLedgerAccount().getTaxGroup() != null){
                taxGroupId = String.valueOf(atLedgerAcc.getLedgerAccount().getTaxGroup().getID());
                if(!"".equals(taxGroupId)) {
                    try {
                        exportLine.vatCode = String.valueOf(atLedgerAcc.getLedgerAccount().getTaxGroup().getExportCode());
                        // In the tax-group case the whole line amount is written as the VAT
                        // amount, not a computed share.
                        exportLine.vatAmount = atLedgerAcc.getAmount();
                    } catch (Exception e) {
                        exportLine.vatCode = "0";
                        exportLine.vatAmount = 0.0;
                    }
                    bIsTax = true;
                }else{
                    exportLine.vatCode = "0";
                    exportLine.vatAmount = 0.0;
                }               
            }else{
                // exportInfo holds the export code at index 0 (String) and the rate at index 1
                // (Double); with fewer than two entries the code falls back to "0" and rate 0.
                if(exportInfo != null && exportInfo.size() > 1) {
           	        exportCodeTax = (String) exportInfo.get(0);
                    taxRate = (Double) exportInfo.get(1);
                } else {
                    exportCodeTax = "0";
                    taxRate = 0;
                }
                if (exportCodeTax != null && isCustTaxable) {
                   try {
                       if(isVATLine) {
                           exportLine.vatCode = exportCodeTax;
                       } else {
                           exportLine.vatCode = "0";
                       }
                   } catch (Exception e) {
                       exportLine.vatCode = "0";
                       ExceptionHandlerServer.handleWithLogOnly(e, (res.getString("Line")+lineNumber)+ res.getString("for_booking") + exportLine.bookingTransaction + res.getString("_VAT_code") + exportCodeTax + res.getString("is_not_numeric_format"));
                   }
                   if(isZem || isEDE) {
                       exportLine.vatAmount = 0.0;
                   } else {
                       if(isVATLine){
                            exportLine.vatAmount = atLedgerAcc.getAmount();
                        }else{
                            exportLine.vatAmount = 0.0;
                        }
                   }
                   bIsTax = true;
                } else {
                    exportLine.vatCode = "0";
                    exportLine.vatAmount = 0.0;
                }
            }
        } else {
            // When VAT export is off, a line is processed only if there is no export info or it is
            // not a VAT line; a VAT line with export info keeps whatever VAT fields the caller set
            // on exportLine.
            if(exportInfo == null || !isVATLine) {
                // Here only size() > 0 is checked before get(1), so a one-entry list throws
                // IndexOutOfBounds outside the try block.
                if(exportInfo != null && exportInfo.size() > 0){
                    exportCodeTax = (String) exportInfo.get(0);
                    taxRate = (Double) exportInfo.get(1);
                }else{
                    exportCodeTax = "0";
                    taxRate = 0;
                }
                if (exportCodeTax != null) {
                    if (isCustTaxable) {
                        try {
                            exportLine.vatCode = exportCodeTax;
                            // The VAT amount is derived from the line amount and the rate as a
                            // percentage, rounded to two decimals: 200.00 at 21 gives 42.00, 19.99
                            // at 21 gives 4.1979, stored as 4.20.
                            double vatAmount = atLedgerAcc.getAmount() * taxRate / 100;
                            vatAmount = ABSUtil.round(vatAmount, 2);

                            if(isZem || isEDE) {
                                exportLine.vatAmount = 0.0;
                            } else {
                                exportLine.vatAmount = vatAmount;
                            }
                        } catch (Exception e) {
                            exportLine.vatCode = null;
                            // ojo , es un warning no generamos una interrupcion error sino un log
                            ExceptionHandlerServer.handleWithLogOnly(e, (res.getString("Line") + lineNumber) + res.getString("for_booking") + exportLine.bookingTransaction +
                                res.getString("_VAT_code") + exportCodeTax + res.getString("is_not_numeric_format1"));
                        }
                    }else{
                        exportLine.vatCode = "0";
                        exportLine.vatAmount = 0.0;
                    }
                }
            }
        }
        // EDE output always ends with VAT code "0", whatever the branches above chose; vatAmount
        // is left as set.
        if(isEDE){
            exportLine.vatCode = "0";
        }
        // True when a tax group or tax export code was applied to this line, in the VAT-export
        // branch only.
        return bIsTax;
    }    

    /**
     * The three setting readers return null, false or 0 respectively when the lookup fails, after
     * reporting the error through the handler.
     */
    protected String getStringSystemSetting(String settingName) throws ServerArchipelException {
        String value = null;
        try {
            value = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), settingName);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex,
                    res.getString("Export_Invoices"),
                    (new StringBuilder(String.valueOf(res.getString("Error_getting1")))).append(' ').append(settingName).append(' ').append(res.getString("systemsetting")).toString(), false, true);
        }
        return value;
    }

    protected boolean getBooleanSystemSetting(String settingName) throws ServerArchipelException {
        boolean value = false;
        try {
            value = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), settingName);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex,
                    res.getString("Export_Invoices"),
                    (new StringBuilder(String.valueOf(res.getString("Error_getting1")))).append(' ').append(settingName).append(' ').append(res.getString("systemsetting")).toString(), false, true);
        }
        return value;
    }

    protected int getIntSystemSetting(String settingName) throws ServerArchipelException {
        int value = 0;
        try {
            value = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), settingName);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex,
                    res.getString("Export_Invoices"),
                    (new StringBuilder(String.valueOf(res.getString("Error_getting1")))).append(' ').append(settingName).append(' ').append(res.getString("systemsetting")).toString(), false, true);
        }
        return value;
    }

    /**
     * Exact Online expects a four-digit year (DDMMYYYY), other formats a two-digit year (DDMMYY).
     */
    private String formatDate(Date date) {
        if(isExactOnline) {
            return formatDate(date, 4);
        }
        return formatDate(date, 2);
    }

    /**
     * Day and month are zero-padded to two digits and the year is cut to its last yearLength
     * digits: 5 March 2024 gives "050324" with length 2, "05032024" with length 4.
     */
    private String formatDate(Date date, int yearLength) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        String day = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
        while (day.length() < 2){
            day = "0" + day;
        }
        String month = String.valueOf(cal.get(Calendar.MONTH) + 1);
        while (month.length() < 2){
            month = "0" + month;
        }
        String year = String.valueOf(cal.get(Calendar.YEAR));
        year = year.substring(year.length() - yearLength);
        return day + month + year;
    }

    /**
     * Writes an export or process log to a text file. The file is opened lazily on the first
     * message, so nothing is created when no message is written.
     */
    private class ProcessLogFile {

        private String path = "";
        private String fileName = "";
        private final String startMsg;
        private OutputStreamWriter fileOutput = null;
        private boolean noAditionalInfo = false;

        /**
         * Log variant: the file goes under the log folder's "processes" subfolder, is named from
         * the process and current timestamp, and gets start and finish stamps.
         */
        public ProcessLogFile(String processName) throws ServerArchipelException {
            startMsg = "Started at " + new java.util.Date();
            try {
                path = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "processes";
                File dir = new File(path);
                
                // Verify if the directory exists. If not exists, try to create a new one
                boolean folderCreated = false;
                if (!dir.isDirectory()) {
                    folderCreated = dir.mkdirs();
                    // A failed mkdirs is only logged; the later open of the file then fails and is
                    // handled there.
                    if (!folderCreated) {
                        ExceptionHandlerServer.handleWithLogOnly(null, "Folder can not be created");
                    }
                }
                this.path = dir.getPath();
                this.fileName = processName + "_" + ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())) + ".txt";
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }

        /**
         * Export variant: writes to the given folder and file name with no start or finish stamps,
         * so the file holds only the exported lines and header.
         */
        public ProcessLogFile(String exportDir, String exportFile) throws ServerArchipelException {
            startMsg = "Started at " + new java.util.Date();
            try {
                File dir = new File(exportDir);

                // Verify if the directory exists. If not exists, try to create a new one
                boolean folderCreated = false;
                if (!dir.isDirectory()) {
                    folderCreated = dir.mkdirs();
                    if (!folderCreated) {
                        ExceptionHandlerServer.handleWithLogOnly(null, "Folder can not be created");
                    }
                }
                this.path = dir.getPath();
                this.fileName = exportFile ;
                this.noAditionalInfo = true;
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }

        /**
         * Closing without any message written does nothing, since no file was opened.
         */
        public void end() throws ServerArchipelException {
            if (fileOutput == null) {
                return;
            }
            try {
                if(!noAditionalInfo) {
                    fileOutput.write("\r\n");
                    fileOutput.write(res.getString("Finished_at_")+ " " + new java.util.Date());
                    fileOutput.flush();
                }

                fileOutput.close();

            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }

        public void addMessageLine(String msg) throws ServerArchipelException {
            if (fileOutput == null) {
                start();
                addHeader();
            }
            try {
                fileOutput.write(msg);
                fileOutput.write("\r\n");
                fileOutput.flush();
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }

        private void start() throws ServerArchipelException {
            try {
                // charsetName is read when the file is opened, so it must be set to a valid
                // charset name before the first message; the empty default makes Charset.forName
                // throw, which is only handled.
                Charset asciiCharset = Charset.forName(charsetName);
                // The file is opened without append, so an existing file of the same name is
                // overwritten.
                fileOutput = new OutputStreamWriter(new FileOutputStream(path + File.separatorChar + fileName, false), asciiCharset);
                if(!noAditionalInfo){
                    fileOutput.write(startMsg);
                    fileOutput.write("\r\n");
                    fileOutput.write("\r\n");
                    fileOutput.flush();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }

        /**
         * Each column is left-padded to twelve characters and each record is followed by a blank
         * line.
         */
        private void addLine(long invoiceNr, Date invoiceDate, long custNr, double grossAmount, double vatAmount, double netAmount) throws ServerArchipelException {
            addMessageLine(ABSUtil.LeftPad(""+invoiceNr, 12, ' ') + ABSUtil.LeftPad(invoiceDate.toString(), 12) + ABSUtil.LeftPad(""+custNr, 12) + ABSUtil.LeftPad(""+grossAmount, 12) + ABSUtil.LeftPad(""+vatAmount, 12) + ABSUtil.LeftPad(""+netAmount, 12));
            addNewLine();
        }

        private void addHeader() throws ServerArchipelException {
            if (fileOutput == null) {
                start();
            }
            addMessageLine("-------------------------------------------------------------------------------------");
            addNewLine();
            addMessageLine(ABSUtil.LeftPad(res.getString("Invoice"), 12)+"\t"+ABSUtil.LeftPad(res.getString("Date"), 12)+"\t"+ABSUtil.LeftPad(res.getString("Customer_1"), 12)+"\t"+ABSUtil.LeftPad(res.getString("Gross_Amount"), 12)+"\t"+ABSUtil.LeftPad(res.getString("VAT_Amount"), 12)+"\t"+ABSUtil.LeftPad(res.getString("Net_Amount"), 12));
            addNewLine();
            addMessageLine("-------------------------------------------------------------------------------------");
        }

        private void addNewLine() throws ServerArchipelException {
            try {
                fileOutput.write("\r\n");
                fileOutput.flush();
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }
}
