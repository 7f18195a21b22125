/*
 * Exports accounts-receivable transactions and their debtors to plain text files for an external
 * bookkeeping system, and separately marks processed transactions. exportTransactionsFibu writes
 * one header line per invoice through getHeaderAsStringFIBU and one line per ledger account
 * through getLineAsStringFIBU, both driven by exportHeaderAndLineFibu; it can then write a debtor
 * file with getDebtorAsString and getPWBDebtorAsString. exportTransactionsExact does the same for
 * the Exact layout through processHeader, processLine and the fixed-width getEXACT builders.
 * processTransactions accepts a transaction only when its processed total equals its amount, then
 * sets status 1. The builders share SEPARATOR, floatFormat (whose fraction digits every writer
 * resets), the settings read in initialize and pd data-access objects that fill entities in place,
 * so calls on one instance must not run concurrently.
 */
package obvatia.bl.billing;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.billing.IPDARTransLedgerAccounts;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDBankInstitution;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDContactPerson;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerBillingInfo;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDMarketSegment;
import obvatia.dal.customer.IPDPaymentTerms;
import obvatia.dal.customer.IPDSalesArea;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDEmployee;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.pwb.IPDClientBillingInfo;
import obvatia.dal.pwb.IPDClientContactPerson;
import obvatia.dal.pwb.IPDDepartmentRoom;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import java.math.RoundingMode;
import java.sql.Date;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.Debtor;
import obvatia.bl.pwb.Client;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCountry;
import obvatia.exceptions.NoDataFoundException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.bl.customer.SalesArea;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.pwb.ClientContactPerson;
import obvatia.bl.pwb.ClientPrivatePerson;
import obvatia.bl.pwb.ClientResident;
import obvatia.util.ProcessCancelledException;
import obvatia.bl.customer.Currency;
import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.util.ABSFolders;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Timestamp;

/**
 * Prototype scope makes the Spring container build a new instance for each request for this bean,
 * so a separator switched to a comma and the fraction digits left in floatFormat by one export
 * stay with that instance and reach no other one.
 */
@Service
@Scope("prototype")
public class BookkeepingSystem implements MethodObject
{
    /**
     * Resource bundle for the session language, built in initialize. Every progress message and
     * column heading comes from it, and the inner ProcessLogFile also reads it for its finish line
     * and its headings, so it must be set before any file is written.
     */
    private ABSResourceBundle res;

    protected static final char SPACE = ' ';
    protected static final char REPLACE_SEPARATOR = ',';
    /**
     * Not final, so it can be changed at runtime; it belongs to this instance, so such a change
     * affects only this export. getFormattedTaxPercentages always uses ';'.
     */
    protected char SEPARATOR = ';';
    protected static final char EXACT_SEPARATOR = ',';

    protected static final String NEWLINE = "\r\n";
    private static final String TAB = "\t";

    /**
     * Captured when the object is constructed, so the plant, business unit and language behind
     * every setting lookup are those of the session that was current then, not of a later caller.
     */
    protected Session session = AppServer.getCurrentSession();

    /**
     * Data-access objects. Their load and loadInfo calls fill the entity passed to them, which is
     * why each builder loads an object (a bank, an address, a country) before it reads that
     * object's getters.
     */
    protected IPDAddress pdAddress;
    protected IPDARTransaction pdARTransaction;
    protected IPDARTransLedgerAccounts pdARTransLedgerAccounts;
    protected IPDInvoiceHeader pdInvoiceHeader;
    protected IPDTaxGroup pdTaxGroup;
    protected IPDBusinessUnit pdBusinessUnit;
    protected IPDBankInstitution pdBankInstitution;
    protected IPDContactPerson pdContactPerson;
    protected IPDCurrency pdCurrency;
    protected IPDCustomer pdCustomer;
    protected IPDCountry pdCountry;
    protected IPDCustomerBillingInfo pdCustomerBillingInfo;
    protected IPDMarketSegment pdMarketSegment;
    protected IPDPaymentTerms pdPaymentTerms;
    protected IPDSalesArea pdSalesArea;
    protected IPDEmployee pdEmployee;
    protected IPDPlant pdPlant;
    protected IPDClientBillingInfo pdClientBillingInfo;
    protected IPDClientContactPerson pdClientContactPerson;
    protected IPDDepartmentRoom pdDepartmentRoom;
    protected IPDDepartment pdDepartment;
    protected IPDDistributionPoint pdDistributionPoint;
    protected IPDDeliveryPoint pdDeliveryPoint;

    /**
     * dateFormat gives dd-MM-yyyy for the FIBU header's date columns; dateFormatFile and
     * dateFormatFileTimestamp give the yyyy-MM-dd and yyyy-MM-dd_HHmmss suffixes that
     * FINEXPORTFILENAMESUFFIX 1 and 2 add to the export file name.
     */
    protected SimpleDateFormat dateFormat;
    protected SimpleDateFormat dateTimeFormat;
    /**
     * Shared number format. Writers set both the minimum and the maximum fraction digits right
     * before they format, because the previous writer may have left other digits, such as the
     * invoice decimals of a currency with none.
     */
    protected DecimalFormat floatFormat;
    protected SimpleDateFormat dateFormatFile;
    protected SimpleDateFormat dateFormatFileTimestamp;

    /**
     * Taken once in initialize, so each file-name suffix this instance builds uses the same
     * moment, even if an export runs across midnight.
     */
    private Date currentDate = null;

    /**
     * Only the value 2 makes the builders write real discount percentages; with any other value
     * each discount column is written as 0.00.
     */
    protected int creditSqueezeType;
    /**
     * Filled from the EXPORTCHARSET setting in initialize; ProcessLogFile.start passes it to
     * Charset.forName for every file it opens.
     */
    protected String charsetName = "";
    /**
     * Company and module flags fixed in initialize. The company flags select the extra columns and
     * VAT rules of getHeaderAsStringFIBU, getLineAsStringFIBU, processHeader and processLine;
     * usePWB adds client debtors to the account exports.
     */
    private boolean usePWB;
    private boolean isZem;
    private boolean isEDE;
    private boolean isPHS;
    private boolean isRUS;
    private boolean isRAS;
    private boolean isLBS;
    /**
     * Value 1 adds the internal business unit column to headers, lines and debtor rows, and the
     * sales area column to FIBU lines.
     */
    protected int internalBusinessUnit;
    /**
     * When set, a FIBU line also carries the ledger line's business unit code, even when
     * internalBusinessUnit is not 1.
     */
    protected boolean hasWeekStatistics;
    /**
     * From EXPBOOKKEEPINGDECIMALSIGN: 0 gives a point as decimal separator, any other value a
     * comma, both for floatFormat and for getFormattedTaxPercentages.
     */
    protected int decimalSeparator;

    /**
     * The value "_" means PWB clients go into the account file in the debtor layout of
     * getPWBDebtorAsString; any other value is a file name, and clients then go to that file in
     * the client layout. It stays "_" until exportTransactionsFibu reads FINEXPCLIENTFILENAME.
     */
    private String exportClientFileName = "_";

    /**
     * Set at the start of exportTransactionsExact from BOOKKEEPINGSYSTEM; formatDate reads it to
     * choose four-digit or two-digit years.
     */
    private boolean isExactOnline;

    /**
     * Runs once after the container builds the object. Plain integer settings go through
     * getIntSystemSetting, whose failures go to ExceptionHandlerServer.handle; the charset and the
     * two module checks catch their own failures, log them and fall back to 0 or false, so a
     * missing setting there does not stop the export.
     */
    @PostConstruct
    private void initialize() throws ServerArchipelException
    {
        // Language code of the session in lower case combined with the JVM's default country, e.g.
        // a session language with code NL on a JVM whose default country is BE gives the locale
        // nl_BE.
        res = ABSResourceBundle.getBundle("InvoiceGenerator_Res",
                                          new Locale(session.getCurrentLanguage().getCode().toLowerCase(),
                                                     Locale.getDefault().getCountry()));
        creditSqueezeType = getIntSystemSetting("CREDITSQUEEZETYPE");
        internalBusinessUnit = getIntSystemSetting("INTERNALBUSINESSUNIT");
        // Each flag compares the company short name with one customer code, ignoring case.
        isZem = CustomerCode.ZEM.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
        isEDE = CustomerCode.EDE.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
        isPHS = CustomerCode.PHS.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
        isRUS = CustomerCode.RUS.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
        isRAS = CustomerCode.RAS.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
        isLBS = CustomerCode.LBS.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());

        dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        dateTimeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        dateFormatFile = new SimpleDateFormat("yyyy-MM-dd");
        dateFormatFileTimestamp = new SimpleDateFormat("yyyy-MM-dd'_'HHmmss");
        
        currentDate = new Date(Calendar.getInstance().getTime().getTime());

        // Pattern ###0.0# prints at least one integer digit and one or two fraction digits until a
        // writer changes them; HALF_UP with two fraction digits turns 1234.567 into 1234.57.
        floatFormat = new DecimalFormat("###0.0#");
        floatFormat.setRoundingMode(RoundingMode.HALF_UP);

        decimalSeparator = getIntSystemSetting("EXPBOOKKEEPINGDECIMALSIGN");

        DecimalFormatSymbols dfs = floatFormat.getDecimalFormatSymbols();
        // With setting 0, 19.5 prints as 19.5; with any other value it prints as 19,5, which a
        // comma separator would split unless SEPARATOR is ';'.
        dfs.setDecimalSeparator((decimalSeparator == 0) ? '.' : ',');
        floatFormat.setDecimalFormatSymbols(dfs);
        // Grouping off keeps 1234567.5 as 1234567.5 instead of inserting thousands marks that
        // could clash with the field separator.
        floatFormat.setGroupingUsed(false);

        int chset = 0;
        try
        {
            // The charset is read per plant; on failure chset stays 0 and
            // getCharsetForSystemSetting receives that value.
            chset = AppServer.getInstance()
                    .getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPORTCHARSET");
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting EXPORTCHARSET");
            chset = 0;
        }

        charsetName = ABSUtil.getCharsetForSystemSetting(chset);

        usePWB = false;
        try
        {
            // PWBBASIS switches on the client (PWB) debtor export of both export methods.
            usePWB = AppServer.getInstance()
                    .hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "PWBBASIS");
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
            usePWB = false;
        }

        hasWeekStatistics = false;
        try
        {
            // WEEKSTATISTICS makes getLineAsStringFIBU add the business unit column as
            // internalBusinessUnit 1 does.
            hasWeekStatistics = AppServer.getInstance()
                    .hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "WEEKSTATISTICS");
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
            hasWeekStatistics = false;
        }
    }

    /**
     * Returns the bank flagged DEFAULTLAUNDRYBANK = 'Y', with its address and country loaded, or
     * null when no row is flagged. exportTransactionsFibu stops with an error when this is null;
     * getDebtorAsString and getPWBDebtorAsString use it as their last choice of laundry bank.
     */
    private BankInstitution getDefaultLaundryBank() throws ServerArchipelException
    {
        BankInstitution defaultLaundryBank = null;

        // The session's plant and its country's default currency are loaded on every call, before
        // the bank lookup.
        pdPlant.load(session.getCurrentBusinessUnit().getPlant());
        pdCurrency.loadInfo(session.getCurrentBusinessUnit().getPlant()
                                    .getCountry()
                                    .getDefaultCurrency());

        try
        {
            // Default wasserette bank bepalen/ophalen als deze geselecteerd
            // is.
            long idBank = HelperService.getIDByCode("BANKINSTITUTION", "DEFAULTLAUNDRYBANK",
                                                    "BANKINSTITUTION_ID", "Y");
            // The found ID is wrapped in a new BankInstitution and filled here, together with its
            // address and country, so callers can read its description, street and country code
            // straight away.
            defaultLaundryBank = new BankInstitution(idBank);
            pdBankInstitution.loadInfo(defaultLaundryBank);
            pdAddress.loadInfo(defaultLaundryBank.getAddress());
            pdCountry.loadInfo(defaultLaundryBank.getCountry());
        }
        catch (ExhaustedResultSetException e)
        {
            // Er is geen default bank rekening ingesteld
            defaultLaundryBank = null;
        }

        return defaultLaundryBank;
    }

    /**
     * Returns exactly three tax-rate fields, each led by ';'. The first three tax groups in the
     * list give their rate for the given date; missing groups leave empty fields. Two groups at 21
     * and 9 with the new rates in force give ";21.0;9.0;"; a null or empty list gives ";;;".
     * getHeaderAsStringFIBU appends the result after swapping ';' for the export's separator.
     */
    public static String getFormattedTaxPercentages(ArrayList taxPercentages,
                                                    Date date,
                                                    int decimalSeparator)
    {
        String strVAT = "";
        // This method is static, so it always separates with ';'; an export with another
        // separator swaps it in.
        char SEPARATOR = ';';

        // A local format, built like the instance one but with its default one or two fraction
        // digits, so a rate of 21 prints as 21.0 and 5.55 as 5.55 whatever digits an export has
        // left in floatFormat.
        DecimalFormat floatFormat = new DecimalFormat("###0.0#");
        floatFormat.setRoundingMode(RoundingMode.HALF_UP);

        DecimalFormatSymbols dfs = floatFormat.getDecimalFormatSymbols();
        dfs.setDecimalSeparator((decimalSeparator == 0) ? '.' : ',');
        floatFormat.setDecimalFormatSymbols(dfs);
        floatFormat.setGroupingUsed(false);

        if (taxPercentages != null)
        {
            Iterator it = taxPercentages.iterator();
            int count = 0;
            StringBuilder strVATSB = new StringBuilder();
            // Stops after three groups, so a country with more groups still yields three fields.
            while (it.hasNext() && count < 3)
            {
                TaxGroup taxGroup = (TaxGroup)it.next();
                // When comparing the transaction date with the start date of the group's current
                // rate gives a negative result, the old rate is written; otherwise the current
                // one.
                if (ABSUtil.compareSQLDates(date, taxGroup.getStartDateTaxRate()) < 0)
                {
                    strVATSB.append(SEPARATOR);
                    strVATSB.append(floatFormat.format(taxGroup.getOldTaxRate()));
                }
                else
                {
                    strVATSB.append(SEPARATOR);
                    strVATSB.append(floatFormat.format(taxGroup.getTaxRate()));
                }

                count++;
            }

            // Pads with empty fields up to three, e.g. one group gives ";21.0;;".
            for (int i = count; i < 3; i++)
            {
                strVATSB.append(SEPARATOR);
            }
            strVAT += strVATSB.toString();

        }
        else
        {
            strVAT += String.valueOf(SEPARATOR) + SEPARATOR + SEPARATOR;
        }

        return strVAT;
    }

    /**
     * Runs one FIBU export. exportAccount 0 writes only invoices; 1 also writes every debtor; 2
     * also writes the debtors (and, with PWB, clients) of the invoices in this run. Invoices go to
     * the export file, debtors to the account file, clients to their own file or the account file,
     * and a process log records everything. Errors end up in the progress listener's error
     * message, and finally closes every file and ends the process.
     */
    public void exportTransactionsFibu(CallbackObject pl, ArrayList arTransactions, int period, int exportAccount) throws ServerArchipelException
    {
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        ProcessLogFile exportFile = null;
        ProcessLogFile exportAccFile = null;
        ProcessLogFile exportClientFile = null;
        ProcessLogFile logFile = null;

        try
        {
            proxyPL.startProcess();

            // Without a default laundry bank no file is written; the return still passes through
            // finally, which ends the process.
            if (getDefaultLaundryBank() == null)
            {
                proxyPL.setErrorMessage(res.getString("msgDefaultLaundryBank"));
                return;
            }

            boolean isTaxDefinitionUS = AppServer.getInstance().isTaxDefinitionUS(session);

            // A US tax definition allows one taxable country only; the exception is caught below
            // and turned into the error message.
            if (isTaxDefinitionUS)
                if (PDCountry.getNumberOfTaxableCountries() > 1)
                {
                    throw new ServerArchipelException("Export transaction to Fibu can not be started because tax is defined for multiple countries !");
                }

            String exportDirName = getStringSystemSetting("FINEXPORTDIRECTORY");
            String exportFileName = getStringSystemSetting("FINEXPORTFILENAME");
            String exportAccFileName = getStringSystemSetting("FINEXPACCFILENAME");

            exportClientFileName = getStringSystemSetting("FINEXPCLIENTFILENAME");
            int suffix = getIntSystemSetting("FINEXPORTFILENAMESUFFIX");

            // FINEXPORTFILENAMESUFFIX: 0 keeps the name as set, 1 adds _yyyy-MM-dd and 2 adds
            // _yyyy-MM-dd_HHmmss, both before the .CSV or .csv extension, which becomes .csv.
            if (suffix == 0)
                exportFile = new ProcessLogFile(exportDirName, exportFileName);
            else if (suffix == 1)
            {
                // idx <= 0 also treats a name starting with .CSV as having no extension. A name
                // without .CSV or .csv keeps its full text, e.g. data.txt with suffix 1 becomes
                // data.txt_<yyyy-MM-dd>.csv.
                int idx = exportFileName.indexOf(".CSV");
                if (idx <= 0)
                    idx = exportFileName.indexOf(".csv");
                if (idx > 0)
                {
                    exportFile = new ProcessLogFile(exportDirName, exportFileName.substring(0, idx) + "_" + dateFormatFile.format(currentDate) + ".csv");
                }
                else
                    exportFile = new ProcessLogFile(exportDirName, exportFileName + "_" + dateFormatFile.format(currentDate) + ".csv");
            }
            else if (suffix == 2)

            {
                int idx = exportFileName.indexOf(".CSV");

                if (idx <= 0)
                    idx = exportFileName.indexOf(".csv");

                if (idx > 0)
                {
                    exportFile = new ProcessLogFile(exportDirName, exportFileName.substring(0, idx) + "_" + dateFormatFileTimestamp.format(currentDate) + ".csv");
                }
                else
                    exportFile = new ProcessLogFile(exportDirName, exportFileName + "_" + dateFormatFileTimestamp.format(currentDate) + ".csv");
            }

            boolean exportLegacyCode = getBooleanSystemSetting("FINEXPORTLEGACYCODE");
            int bookKeepingSystem = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "BOOKKEEPINGSYSTEM");
            // The process log goes to the log folder under a timestamped name; start writes its
            // opening lines without the column headings, which the code below writes itself.
            logFile = new ProcessLogFile("ExportInvoices");
            logFile.start();

            // One bar unit per phase: invoices, then accounts, then PWB clients; exportAccount 0
            // has only the invoice phase.
            if (exportAccount == 0)
                proxyPL.setNoOfUnitsBar(1);
            else if (usePWB)
                proxyPL.setNoOfUnitsBar(3);
            else
                proxyPL.setNoOfUnitsBar(2);

            ArrayList accounts = new ArrayList();
            ArrayList clients = new ArrayList();

            // Bookkeeping system 6 only changes the title here, the separator below, and the
            // ledger query, line columns and debtor layout further on.
            if (bookKeepingSystem != 6) //not aspect4
                showMessage(proxyPL, logFile, res.getString("Export_AR_Invoices_to"));
            else
            {
                showMessage(proxyPL, logFile, res.getString("ExportARInvoices_Aspect4"));

                // SEPARATOR belongs to this instance, so switching it to a comma here holds only
                // for this export.
                if (getIntSystemSetting("CSVGRIDEXPORTSEPARATOR") == 1)
                    SEPARATOR = ',';
            }

            showMessage(proxyPL, logFile, res.getString("Started_at") + ABSUtil.getDateTime());
            showMessage(proxyPL, logFile, "------------------------------------------------------------------------");

            showMessage(proxyPL, logFile, ABSUtil.LeftPad(res.getString("Invoice"), 12) + ABSUtil.LeftPad(res.getString("Date"), 12) + ABSUtil.LeftPad(res.getString("Customer_1"), 12) + ABSUtil.LeftPad(res.getString("Gross_Amount"), 12) + ABSUtil.LeftPad(res.getString("VAT_Amount"), 12) + ABSUtil.LeftPad(res.getString("Net_amount"), 12) );

            showMessage(proxyPL, logFile, "------------------------------------------------------------------------");
            exportFile.start();

            double totalGross = 0;
            double totalVAT = 0;
            double totalNet = 0;
            String strVAT = "";
            floatFormat.setMinimumFractionDigits(2);
            floatFormat.setMaximumFractionDigits(2);

            // When no taxable country is set, the ID -1 stands in, so every bill-to customer whose
            // country has a real ID is treated as being abroad and gets its own country's tax
            // groups.
            Country defaultTaxableCountry = pdCountry.getTaxableCountry();

            if (defaultTaxableCountry == null)
                defaultTaxableCountry = new Country(-1L);

            // Loaded once and reused for every customer in the default taxable country; other
            // customers load their country's groups per transaction.
            ArrayList taxPercentages = pdTaxGroup.loadTaxGroupsForCountry(defaultTaxableCountry.getID());
            Client arTransClient = null;
            proxyPL.setNoOfSubunitsBar(arTransactions.size());

            for (Iterator it = arTransactions.iterator(); it.hasNext();)
            {
                ARTransaction at = (ARTransaction) it.next();
                // Reset per transaction so a client found on the previous invoice does not carry
                // over to one without a client.
                arTransClient = null;
                pdARTransaction.loadInfo(at);
                // New Debtor and Customer objects are built from the link IDs and filled by
                // pdCustomer below, so the link objects of the transaction are not changed by the
                // loads.
                Debtor billToCustomer = new Debtor(at.getBillToCustomerLinK().getID());
                Customer delToCustomer = new Customer(at.getDelToCustomerLink().getID());
                billToCustomer.setCustomerBillingInfo(new CustomerBillingInfo(billToCustomer.getID()));
                // The tax amount is rounded to the currency's invoice decimals and stored on the
                // transaction object, so the log line and totals show the rounded VAT.
                at.setTaxAmount(ABSUtil.round(pdARTransaction.getTaxAmount(at), at.getCurrency().getInvoiceAmountDecimals()));
                InvoiceHeader invoiceHeader = at.getInvoiceHeader();

                if (invoiceHeader != null)
                    pdInvoiceHeader.loadInfo(invoiceHeader);

                pdBusinessUnit.loadInfo(at.getBusinessUnit());
                pdCurrency.loadInfo(at.getCurrency());
                pdCustomer.loadInfo(billToCustomer);
                pdCustomer.loadInfo(delToCustomer);

                ContactPerson phsContactPerson = null;

                // PHS needs the delivery customer's contact person and mail address for the extra
                // contact columns of the header line.
                if (isPHS)
                {
                    phsContactPerson = pdContactPerson.getContactPersonForPHSFibuExport(delToCustomer.getID());
                    pdAddress.loadInfo(delToCustomer.getMailAddress());
                }

                // Same country as the default taxable country reuses the groups loaded before the
                // loop; any other country loads its own groups for this transaction.
                if (billToCustomer.getCountry().getID() == defaultTaxableCountry.getID())
                    strVAT = getFormattedTaxPercentages(taxPercentages, at.getArtransactionDate(), decimalSeparator);
                else
                    strVAT = getFormattedTaxPercentages(pdTaxGroup.loadTaxGroupsForCountry(billToCustomer.getCountry().getID()), at.getArtransactionDate(), decimalSeparator);

                try

                {
                    // When the bill-to customer has a different debtor, that debtor's billing info
                    // supplies payment terms and discount percentages. Missing billing info is
                    // reported in the log and passed to ExceptionHandlerServer.handle, and the
                    // export goes on with the unfilled billing info object.
                    if (billToCustomer.getDebtor().getID() != billToCustomer.getID())
                        billToCustomer.setCustomerBillingInfo(new CustomerBillingInfo(billToCustomer.getDebtor().getID()));

                    pdCustomerBillingInfo.loadInfo(billToCustomer.getCustomerBillingInfo());
                }
                catch (NoDataFoundException ee)
                {
                    showMessage(proxyPL, logFile, res.getString("Debtor") + " " + billToCustomer.getNumber() + " " + billToCustomer.getName() + " " + res.getString("msgNoBillingInfo"));

                    ExceptionHandlerServer.handle(ee);
                }

                if (billToCustomer.getCustomerBillingInfo().getPaymentTerms() != null)
                    pdPaymentTerms.loadInfo(billToCustomer.getCustomerBillingInfo().getPaymentTerms());

                // Copies the number onto the link so the log line below can print it when no
                // client number applies.
                at.getBillToCustomerLinK().setCustomerNumber(billToCustomer.getNumber());

                // For exportAccount 2 each bill-to debtor is kept once, as far as contains finds
                // it in the list, for the account phase.
                if (exportAccount == 2 && !accounts.contains(billToCustomer))
                    accounts.add(billToCustomer);

                boolean consolidatedInvoice = false;
                boolean childInvoice = false;

                long clientNumber = -1;

                if (invoiceHeader != null)
                {
                    // A client applies only when the transaction has a client link and the invoice
                    // header names a client; its debtor number then replaces the customer number
                    // in the log.
                    if (at.getClientLink() != null && invoiceHeader.getInvoiceHeaderClient() != null && invoiceHeader.getInvoiceHeaderClient().getClient() != null)
                    {
                        arTransClient = invoiceHeader.getInvoiceHeaderClient().getClient();
                        pdClientBillingInfo.loadDetailsForFibu(arTransClient);

                        if (arTransClient.getBillingInfo() != null)
                            clientNumber = arTransClient.getBillingInfo().getDebtorNr();

                        if (usePWB && exportAccount == 2)
                        {
                            // The client is collected only when the lookup for the client link
                            // returns exactly one debtor; zero or several add nothing.
                            ArrayList list = pdClientBillingInfo.getAllDebtorsForBookkeeppingSystem(at.getClientLink().getID());

                            if (list != null && list.size() == 1)
                            {
                                Client client = (Client) list.get(0);

                                if (client != null && !clients.contains(client))
                                    clients.add(client);
                            }
                        }
                    }

                    // Parent ID -999 means no consolidation. A parent ID equal to the header's own
                    // ID marks a consolidated parent; any other parent ID marks a child, which is
                    // skipped here because its lines are written under its parent.
                    if (invoiceHeader.getParentInvoiceHeaderID() != -999L && invoiceHeader.getParentInvoiceHeaderID() != invoiceHeader.getID())
                        childInvoice = true;

                    if ((invoiceHeader.getParentInvoiceHeaderID() != -999L) && (invoiceHeader.getParentInvoiceHeaderID() == invoiceHeader.getID()))
                        consolidatedInvoice = true;
                }

                if (!childInvoice)
                {
                    // The bill-to country ID is passed only when it differs from the default
                    // taxable country, otherwise -1, so getLineAsStringFIBU swaps in a
                    // country-specific tax group only for customers abroad.
                    exportHeaderAndLineFibu(true, exportFile, billToCustomer, delToCustomer, at, period, exportLegacyCode, strVAT, defaultTaxableCountry.getID() != billToCustomer.getCountry().getID() ? billToCustomer.getCountry().getID() : -1L, arTransClient, bookKeepingSystem, phsContactPerson, invoiceHeader);

                    if (consolidatedInvoice)
                    {
                        // Child lines are written with exportHeaderFibu false, so they get no
                        // header line of their own. They use the parent's bill-to customer, VAT
                        // string, country rule and client, but the child's delivery customer and
                        // transaction.
                        ArrayList arTransChildInvoice = pdARTransaction.getARTransactionsforChildInvoiceOfConsolidatedInvoice(at.getID());

                        if (arTransChildInvoice != null && arTransChildInvoice.size() > 0)
                        {
                            for (Iterator itc = arTransChildInvoice.iterator(); itc.hasNext();)
                            {
                                ARTransaction atc = (ARTransaction) itc.next();
                                pdARTransaction.loadInfo(atc);
                                invoiceHeader = atc.getInvoiceHeader();
                                // For RUS the child's full invoice header is loaded; otherwise
                                // only its invoice date is loaded.
                                if (isRUS)
                                {
                                    if (invoiceHeader != null)
                                        pdInvoiceHeader.loadInfoForExportFIBU(invoiceHeader);
                                }
                                else if (invoiceHeader != null)
                                    pdInvoiceHeader.loadInvoiceDateForExportFIBU(invoiceHeader);

                                Debtor billTo = new Debtor(atc.getBillToCustomerLinK().getID());
                                Customer delTo = new Customer(atc.getDelToCustomerLink().getID());

                                pdCustomer.loadInfo(billTo);
                                pdCustomer.loadInfo(delTo);

                                if (isPHS)
                                {
                                    phsContactPerson = pdContactPerson.getContactPersonForPHSFibuExport(delTo.getID());
                                    pdAddress.loadInfo(delTo.getMailAddress());
                                }

                                atc.setTaxAmount(ABSUtil.round(pdARTransaction.getTaxAmount(atc), atc.getCurrency().getInvoiceAmountDecimals()));
                                pdCurrency.loadInfo(atc.getCurrency());
                                exportHeaderAndLineFibu(false, exportFile, billToCustomer, delTo, atc, period, exportLegacyCode, strVAT, defaultTaxableCountry.getID() != billToCustomer.getCountry().getID() ? billToCustomer.getCountry().getID() : -1L, arTransClient, bookKeepingSystem, phsContactPerson, invoiceHeader);
                            }
                        }
                    }

                    // Commits after each top-level invoice and its children, so the export status
                    // stored by exportHeaderAndLineFibu stays committed for invoices finished
                    // before a later failure.
                    Transaction.commit();

                    double gross = at.getAmount();
                    double vat = at.getTaxAmount();
                    // Rounding to 6 decimals removes floating noise, e.g. 0.3 minus 0.1 gives
                    // 0.19999999999999998 and is logged as 0.2.
                    double net = ABSUtil.round(gross - vat, 6);

                    showMessage(proxyPL, logFile, ABSUtil.LeftPad("" + at.getInvoiceNumber(), 12) + ABSUtil.LeftPad(at.getArtransactionDate().toString(), 12) + ABSUtil.LeftPad("" + (clientNumber > 0 ? clientNumber : at.getBillToCustomerLinK().getCustomerNumber()), 12)
                            + ABSUtil.LeftPad("" + gross, 12) + ABSUtil.LeftPad("" + vat, 12) + ABSUtil.LeftPad("" + net, 12) );

                    totalGross += gross;
                    totalVAT += vat;
                    totalNet += net;
                }

                // The sub-bar also moves for skipped child invoices, so it ends at the number of
                // transactions passed in.
                proxyPL.incrementSubUnitsBar();
            }

            proxyPL.incrementBar();
            showMessage(proxyPL, logFile, "------------------------------------------------------------------------");
            // Totals are rounded only after summing; child invoices add nothing because only
            // top-level invoices reach the sums.
            totalGross = ABSUtil.round(totalGross, 6);
            totalVAT = ABSUtil.round(totalVAT, 6);
            totalNet = ABSUtil.round(totalNet, 6);

            showMessage(proxyPL, logFile, ABSUtil.rightPad(res.getString("Total_"), 36, ' ') + ABSUtil.LeftPad("" + totalGross, 12) + ABSUtil.LeftPad("" + totalVAT, 12) + ABSUtil.LeftPad("" + totalNet, 12) );

            // With exportAccount 0 the run ends after the invoice totals; finally still closes the
            // files and ends the process.
            if (exportAccount == 0)
                return;

            if (exportAccount == 1)
            {
                // exportAccount 1 replaces the collected list with every debtor and, with PWB,
                // every client debtor (-1 asks for all).
                accounts = pdCustomer.getAllDebtors();

                if (usePWB)
                    clients = pdClientBillingInfo.getAllDebtorsForBookkeeppingSystem(-1L);
            }

            showMessage(proxyPL, logFile, res.getString("Finished_at_") + ABSUtil.getDateTime());
            showMessage(proxyPL, logFile, "");
            exportAccFile = new ProcessLogFile(exportDirName, exportAccFileName);
            exportAccFile.start();
            showMessage(proxyPL, logFile, "");

            if (bookKeepingSystem != 6)
                showMessage(proxyPL, logFile, res.getString("Export_Accounts"));
            else
                showMessage(proxyPL, logFile, res.getString("Export_Accounts_Aspect4"));

            showMessage(proxyPL, logFile, "------------------------------------------------------------------------");
            showMessage(proxyPL, logFile, ABSUtil.LeftPad(res.getString("Number_"), 12) + "    " + res.getString("Name"));
            showMessage(proxyPL, logFile, "------------------------------------------------------------------------");

            proxyPL.setNoOfSubunitsBar(accounts.size());

            for (Iterator it = accounts.iterator(); it.hasNext();)
            {
                Debtor debtor = (Debtor) it.next();

                // With exportAccount 2 the debtors were already filled in the invoice loop; with 1
                // the objects from getAllDebtors are filled here, including billing info and
                // payment terms.
                if (exportAccount == 1)
                {
                    debtor.setCustomerBillingInfo(new CustomerBillingInfo(debtor.getID()));
                    pdCustomer.loadInfo(debtor);

                    try
                    {
                        pdCustomerBillingInfo.loadInfo(debtor.getCustomerBillingInfo());
                    }
                    catch (NoDataFoundException ee)
                    {
                        showMessage(proxyPL, logFile, res.getString("Debtor") + " " + debtor.getNumber() + " " + debtor.getName() + " " + res.getString("msgNoBillingInfo"));

                        ExceptionHandlerServer.handle(ee);
                    }

                    if (debtor.getCustomerBillingInfo().getPaymentTerms() != null)
                        pdPaymentTerms.loadInfo(debtor.getCustomerBillingInfo().getPaymentTerms());
                }

                ArrayList rowInfo = null;

                // Only system 6 fetches the extra row data; a non-empty row switches
                // getDebtorAsString to its longer layout.
                if (bookKeepingSystem == 6)
                    rowInfo = pdCustomer.getCustomerInfoForAspect4(debtor.getID());

                String line = getDebtorAsString(debtor, exportLegacyCode, rowInfo);
                exportAccFile.addMessageLine(line);
                showMessage(proxyPL, logFile, ABSUtil.LeftPad("" + debtor.getNumber(), 12) + "    " + debtor.getName());
                proxyPL.incrementSubUnitsBar();
                // Removing each written debtor empties the list as the export goes on.
                it.remove();
            }

            proxyPL.incrementBar();
            showMessage(proxyPL, logFile, "");

            if (usePWB)
            {
                if (clients != null && clients.size() > 0)
                {
                    // clients go to their own file unless the file name setting is "_"
                    if ((exportClientFileName != null) && (!"_".equals(exportClientFileName)))
                    {
                        exportClientFile = new ProcessLogFile(exportDirName, exportClientFileName);
                        exportClientFile.start();
                    }

                    proxyPL.setNoOfSubunitsBar(clients.size());

                    for (Iterator it = clients.iterator(); it.hasNext();)
                    {
                        Client client = (Client) it.next();
                        String line = getPWBDebtorAsString(client, bookKeepingSystem);

                        // The check matches the one that opened exportClientFile, so that file is
                        // only written when it was started.
                        if ((exportClientFileName != null) && (!"_".equals(exportClientFileName)))
                            exportClientFile.addMessageLine(line);
                        else
                            exportAccFile.addMessageLine(line);

                        showMessage(proxyPL, logFile, ABSUtil.LeftPad("" + client.getBillingInfo().getDebtorNr(), 12) + "    " + client.getName());
                        proxyPL.incrementSubUnitsBar();
                        it.remove();
                    }

                    showMessage(proxyPL, logFile, "");
                }

                proxyPL.incrementBar();
            }

        }
        catch (ServerArchipelException ex)
        {
            // ServerArchipelException carries its own original message; other exceptions below
            // report getMessage.
            proxyPL.setErrorMessage(res.getString(" proxyPL_ErrorMessage3") + ex.getOriginalMessage());
            ExceptionHandlerServer.handleWithLogOnly(ex, "Export FIBU");
        }
        
        catch (Exception ex)
        {
            proxyPL.setErrorMessage(res.getString(" proxyPL_ErrorMessage3") + ex.getMessage());
            ExceptionHandlerServer.handleWithLogOnly(ex, "Export FIBU");
        }
        
        finally
        {
            // Each file is closed only when it was created; end itself does nothing for a file
            // that was never opened.
            if (logFile != null)
                logFile.end();

            if (exportFile != null)
                exportFile.end();

            if (exportAccFile != null)
                exportAccFile.end();

            if (exportClientFile != null)
                exportClientFile.end();

            proxyPL.endProcess(session);
        }
    }

  /**
   * Export header and lines FIBUMATIC
   * @param exportHeaderFibu exports header
   * @param exportFile exports file
   * @param billToCustomer exports bill to customer
   * @param delToCustomer exports delivery to customer
   * @param at exports at
   * @param period exports period
   * @param exportLegacyCode exports legacy code
   * @param strVAT exports str VAT
   * @param billToCountryID exports Bill to country identifier
   * @throws ServerArchipelException 
   */
  protected void exportHeaderAndLineFibu(boolean exportHeaderFibu, ProcessLogFile exportFile, Customer billToCustomer, Customer delToCustomer, ARTransaction at, int period, boolean exportLegacyCode, String strVAT, long billToCountryID, Client arTransClient, int bookKeepingSystem, ContactPerson phsContactPerson, InvoiceHeader invoiceHeader) throws ServerArchipelException
  {
        // Writes one invoice to the export file: its header line when exportHeaderFibu is true,
        // then one line per ledger account. Status 2 is set and stored before the lines are read,
        // and exportTransactionsFibu commits it after the invoice and its children. Callers pass a
        // Debtor as billToCustomer, which the cast below needs.
        String line;
        ArrayList ledgerAcccounts;
        Iterator itLines;
        ARTransLedgerAccounts atLedgerAccount;
        String acceptGiroCodeLine = "";
        
        //export header
        if( exportHeaderFibu )
        {
          line = getHeaderAsStringFIBU(billToCustomer, delToCustomer, at, period, exportLegacyCode, strVAT, arTransClient, phsContactPerson, invoiceHeader);

          // Aspect 4 (bookkeeping system 6): load the extra invoice info passed on to every line
          if(bookKeepingSystem == 6 && invoiceHeader != null)
            acceptGiroCodeLine = pdInvoiceHeader.loadInvoiceInfoForExportAspect4(invoiceHeader.getID());
          
          // For system 6 the accept giro code is only loaded with a header, so child invoices,
          // written without one, pass an empty code to their lines.
          exportFile.addMessageLine(line);
        }
        
        //mark ARtrans as exported
        at.setExportStatus(2); 
        pdARTransaction.storeInfo(at);
        
        //export line
        // Aspect 4 uses its own ledger account query
        ledgerAcccounts = bookKeepingSystem == 6 ? pdARTransLedgerAccounts.loadAllForExportAspect4(at.getID()) : pdARTransLedgerAccounts.loadAll(at.getID());
        itLines = ledgerAcccounts.iterator();
        while(itLines.hasNext())
        {
          atLedgerAccount = (ARTransLedgerAccounts)itLines.next();
          // Amounts use the transaction currency's invoice decimals, and the transaction date
          // decides between old and new tax rates.
          line = getLineAsStringFIBU(atLedgerAccount, at.getCurrency().getInvoiceAmountDecimals(), (Debtor)billToCustomer, billToCountryID, at.getArtransactionDate(), delToCustomer, exportLegacyCode, bookKeepingSystem, acceptGiroCodeLine);
          exportFile.addMessageLine(line);
        }
  }
  
  /**
   * Export header fibumatic
   * @param billToCustomer exports bill to customer
   * @param delToCustomer exports delivery to customer
   * @param at exports at
   * @param period exports period
   * @param exportLegacyCode exports legacy code
   * @param strVAT exports str VAT
   * @return the header line
   */
  protected String getHeaderAsStringFIBU(Customer billToCustomer, Customer delToCustomer, ARTransaction at, int period, boolean exportLegacyCode, String strVAT, Client arTransClient, ContactPerson phsContactPerson, InvoiceHeader invoiceHeader) throws ServerArchipelException
  {   
      // Builds the IH line: message type, business unit, period, an empty field, debtor number,
      // date, D or C, currency, amount, transaction ID, payment terms, credit squeeze and discount
      // fields, net days, payment type, three tax rates, split-up fields, five invoice period
      // fields, then PHS, RUS and internal business unit columns. E.g. business unit "A;B", period
      // 3 and debtor 1234 begin "IH;A,B;3;;1234".
      String line;
      Date arTransactionDate;
      
      line = "IH";//MESSAGE TYPE
      // Replacing the separator inside codes keeps each value in one field; with a comma separator
      // the replace changes nothing.
      line += SEPARATOR + at.getBusinessUnit().getCode().replace(SEPARATOR, ',');//BUSINESSUNIT CODE
      line += SEPARATOR + "" + period;//PERIOD
      line += SEPARATOR;//empty field
      
      // A client debtor number counts unless it is -999 or 0; then the legacy number is used when
      // exportLegacyCode is set and the customer has one, otherwise the customer number.
      if((arTransClient != null) && (arTransClient.getBillingInfo() != null) && (arTransClient.getBillingInfo().getDebtorNr() != -999) && (arTransClient.getBillingInfo().getDebtorNr() != 0))
        line += arTransClient.getBillingInfo().getDebtorNr();//DEBTOR NUMBER
      else
      {
        if (exportLegacyCode)
          line += (billToCustomer.getLegacyCustomerNumber() == null ? "" + billToCustomer.getNumber() : billToCustomer.getLegacyCustomerNumber());//DEBTOR NUMBER
        else 
          line += "" + billToCustomer.getNumber();//DEBTOR NUMBER
      }
      
      arTransactionDate = at.getArtransactionDate();
      // The invoice header's invoice date, when there is a header, takes the place of the
      // transaction date.
      if (at.getInvoiceHeader() != null)
          arTransactionDate = at.getInvoiceHeader().getInvoiceDate();
      line += SEPARATOR +  dateFormat.format(arTransactionDate);//DATE
      // A negative amount marks a credit, e.g. -50 gives C and 0 gives D.
      if(at.getAmount() < 0.00)
        line += SEPARATOR + "C";//C-redit FOR REVERSALS
      else
        line += SEPARATOR + "D";//D-ebit
      line += SEPARATOR + at.getCurrency().getCode();//ISO CURRENCY USED
      // The amount gets exactly the currency's invoice decimals, e.g. -50 with 2 decimals gives
      // -50.00 and 1234.5 with 0 decimals gives 1235 under HALF_UP.
      floatFormat.setMinimumFractionDigits(at.getCurrency().getInvoiceAmountDecimals());
      floatFormat.setMaximumFractionDigits(at.getCurrency().getInvoiceAmountDecimals());
      line += SEPARATOR + floatFormat.format(at.getAmount());//AMOUNT
      
      
      String invoiceNumber = "" + at.getInvoiceNumber();
      
      // A transaction whose parent is another transaction drops the last three digits of its
      // invoice number, e.g. 123456001 gives 123456.
      if((at.getParentARTransaction() != null) && (at.getParentARTransaction().getID() != at.getID()))
        line += SEPARATOR + invoiceNumber.substring(0,invoiceNumber.length() - 3);//TRANSACTION ID WITHOUT SEQNR
      else
        line += SEPARATOR + invoiceNumber;//TRANSACTION ID
      
      if(billToCustomer.getCustomerBillingInfo().getPaymentTerms() != null)
        line += SEPARATOR + billToCustomer.getCustomerBillingInfo().getPaymentTerms().getCode().replace(SEPARATOR, ',');//PAYMENT TERMS CODE
      else
        line += SEPARATOR;
      
      
      // Percentages always get two decimals, e.g. 2.5 gives 2.50.
      floatFormat.setMinimumFractionDigits(2);
      floatFormat.setMaximumFractionDigits(2);
      // Credit squeeze order: a positive percentage of the client's invoice category, else a
      // positive percentage of the customer's billing info, else the first discount of the
      // customer's payment terms.
      if (creditSqueezeType == 2)
      {
          if((arTransClient != null) && (arTransClient.getBillingInfo() != null) && (arTransClient.getBillingInfo().getInvoiceCategory() != null) && (arTransClient.getBillingInfo().getInvoiceCategory().getCreditSqueezePerc() > 0))
            line += SEPARATOR + floatFormat.format(arTransClient.getBillingInfo().getInvoiceCategory().getCreditSqueezePerc());
          else if(billToCustomer.getCustomerBillingInfo().getCreditSqueezePerc() > 0)
            line += SEPARATOR + floatFormat.format(billToCustomer.getCustomerBillingInfo().getCreditSqueezePerc());
          else
            line += SEPARATOR + floatFormat.format(billToCustomer.getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount());        
      } else
          line += SEPARATOR + floatFormat.format(0.0);   
      
      
      // Discount days come from the client category's payment terms when present, else from the
      // customer's payment terms, else the field stays empty.
      if((arTransClient != null) && (arTransClient.getBillingInfo() != null) && (arTransClient.getBillingInfo().getInvoiceCategory() != null) && (arTransClient.getBillingInfo().getInvoiceCategory().getPaymentTerms() != null))
        line += SEPARATOR + "" + arTransClient.getBillingInfo().getInvoiceCategory().getPaymentTerms().getDiscountDays();
      else if(billToCustomer.getCustomerBillingInfo().getPaymentTerms() != null)
        line += SEPARATOR + "" + billToCustomer.getCustomerBillingInfo().getPaymentTerms().getDiscountDays();
      else
        line += SEPARATOR;
      
      
      // The second discount takes the client category's terms when present, else the customer's
      // terms.
      if(creditSqueezeType == 2) // terms of the contact first
      {
          if((arTransClient != null) && (arTransClient.getBillingInfo() != null) && (arTransClient.getBillingInfo().getInvoiceCategory() != null) && (arTransClient.getBillingInfo().getInvoiceCategory().getPaymentTerms() != null))
            line += SEPARATOR + floatFormat.format(arTransClient.getBillingInfo().getInvoiceCategory().getPaymentTerms().getPaymentDiscount2());
          else
            line += SEPARATOR + floatFormat.format(billToCustomer.getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount2());
      } else 
          line += SEPARATOR + floatFormat.format(0.0);
      
      if((arTransClient != null) && (arTransClient.getBillingInfo() != null) && (arTransClient.getBillingInfo().getInvoiceCategory() != null) && (arTransClient.getBillingInfo().getInvoiceCategory().getPaymentTerms() != null))
        line += SEPARATOR + "" + arTransClient.getBillingInfo().getInvoiceCategory().getPaymentTerms().getDiscountDays2();
      else
        line += SEPARATOR + "" + billToCustomer.getCustomerBillingInfo().getPaymentTerms().getDiscountDays2();


      // Net payment days follow the same order as the discount days.
      if((arTransClient != null) && (arTransClient.getBillingInfo() != null) && (arTransClient.getBillingInfo().getInvoiceCategory() != null) && (arTransClient.getBillingInfo().getInvoiceCategory().getPaymentTerms() != null))
        line += SEPARATOR + "" + arTransClient.getBillingInfo().getInvoiceCategory().getPaymentTerms().getNetPaymentDays();
      else if (billToCustomer.getCustomerBillingInfo().getPaymentTerms() != null)
        line += SEPARATOR + "" + billToCustomer.getCustomerBillingInfo().getPaymentTerms().getNetPaymentDays();
      else
        line += SEPARATOR;
      
      
      // payment type of the contact when its invoice category sends invoices elsewhere, else of the customer
      if((arTransClient != null) && (arTransClient.getBillingInfo() != null) && (arTransClient.getBillingInfo().getInvoiceCategory() != null) && (arTransClient.getBillingInfo().getInvoiceCategory().getInvoiceTo() != 0))
            line += SEPARATOR + "" + arTransClient.getBillingInfo().getPaymentType();
      else
            line += SEPARATOR + "" + billToCustomer.getPaymentType();
      

      // strVAT has to carry its own leading separators; its ';' become this export's separator.
      line += strVAT.replace(';', SEPARATOR);
                
      // Split-up code and description
      if(delToCustomer.getSplitInvoices() == 2)
      {
        if(at.getInvoiceHeader()!=null)
        {
          line += SEPARATOR + getTextToExport(at.getInvoiceHeader().getSplitUpCode());

           if(!isPHS)
           {
                line += SEPARATOR + getTextToExport(at.getInvoiceHeader().getSplitUpDesc());//CUSTOM 1 (LONG TEXT)
           }

        }
        else
             line += SEPARATOR + (isPHS ? "" : String.valueOf(SEPARATOR));
      }
      else
      {
        // empty split-up columns
           line += SEPARATOR + (isPHS ? "" : String.valueOf(SEPARATOR));
      }
      
      // Five fields: next period start and end, invoice type flag, start and end date. Without a
      // header five empty fields keep the column count.
      if(at.getInvoiceHeader()!=null)
      {
              if(at.getInvoiceHeader().getNextPeriodStartDate() != null)
                  line += SEPARATOR + dateFormat.format(at.getInvoiceHeader().getNextPeriodStartDate());//CUSTOM VAR L EXPORT DATE NEXT PERIOD STARTDATE
              else
                  line += SEPARATOR;
              if(at.getInvoiceHeader().getNextPeriodEndDate() != null)
                  line += SEPARATOR + dateFormat.format(at.getInvoiceHeader().getNextPeriodEndDate());//CUSTOM VAR M EXPORT DATE NEXT PERIOD ENDDATE
              else
                  line += SEPARATOR;

              // Invoice types 1 and 4 write 1; every other type writes 2.
              if((at.getInvoiceHeader().getInvoiceType() == 1) || (at.getInvoiceHeader().getInvoiceType() == 4))
                  line += SEPARATOR + "1";//CUSTOM VAR N EXPORT SERVICE INVOICE = 1
              else
                  line += SEPARATOR + "2";//CUSTOM VAR N EXPORT TRANSPORT INVOICE = 2

              if(at.getInvoiceHeader().getStartDate() != null)
                line += SEPARATOR + dateFormat.format(at.getInvoiceHeader().getStartDate());//CUSTOM VAR O EXPORT DATE STARTDATE
              else
                line += SEPARATOR;
              if(at.getInvoiceHeader().getEndDate() != null)
                line += SEPARATOR + dateFormat.format(at.getInvoiceHeader().getEndDate());//CUSTOM VAR P EXPORT DATE ENDDATE
              else
                line += SEPARATOR;
      }else
      {
          line += "" + SEPARATOR + SEPARATOR + SEPARATOR + SEPARATOR + SEPARATOR;
      }

        // PHS adds phone, mobile, delivery zip code, fax and e-mail cut to 40 characters; without
        // a contact person five empty fields stand in.
        if(isPHS)
        {
              if (phsContactPerson != null) {
                  line += SEPARATOR + (phsContactPerson.getPhone() != null ? phsContactPerson.getPhone() : "");
                  line += SEPARATOR + (phsContactPerson.getMobilePhone() != null ? phsContactPerson.getMobilePhone() : "");
                  line += SEPARATOR + (delToCustomer.getMailAddress().getZipCode() != null ? delToCustomer.getMailAddress().getZipCode() : "");
                  line += SEPARATOR + (phsContactPerson.getFax() != null ? phsContactPerson.getFax() : "");
                  line += SEPARATOR + (phsContactPerson.getEMail() != null ? ABSUtil.substr(phsContactPerson.getEMail(), 40) : "");
              } else
                  line += "" + SEPARATOR + SEPARATOR + SEPARATOR + SEPARATOR + SEPARATOR;
        }

        // RUS adds one column with the invoice reference, empty when there is no header or no
        // reference.
        if(isRUS)
        {
			if(invoiceHeader != null)
				line += SEPARATOR + (invoiceHeader.getReference() != null ? invoiceHeader.getReference().toString() : "");
			else
				line += SEPARATOR;
  		}

      // With internalBusinessUnit 1 the delivery customer's internal business unit code is added.
      // Document type 3 adds two more fields (customer number and client number), so those lines
      // have more columns.
      if(internalBusinessUnit == 1)
      {
        if(delToCustomer.getInternalBU() != null)
        {
          // load the business unit when only its reference is known
          if (delToCustomer.getInternalBU().getCode()==null||delToCustomer.getInternalBU().getCode().equals(""))
          {
                  pdBusinessUnit.loadInfo(delToCustomer.getInternalBU());
          }
          line += SEPARATOR + delToCustomer.getInternalBU().getCode();
        } else
                   line += SEPARATOR;
        
        if (invoiceHeader!=null&&invoiceHeader.getDocumentType()==3)
        {
	        	line += SEPARATOR + "" + delToCustomer.getNumber();  		
        	line += SEPARATOR + "" + invoiceHeader.getInvoiceHeaderClient().getClient().getClientNumber();  
        }
        }
    
      return line;
  }

    /**
     * returns the ledger account as a separated line,
     * using the export codes instead of the account number and tax group code if they are set
     *
     * @param atLedgerAccount  ledger account number + amount + vat tax rate
     * @param invoiceDecimals  amount of invoice decimals
     * @param billToCustomer   the billToCustomer
     * @param billToCountryID  country of the billToCustomer, -1 if unknown
     * @param date             date used to choose the old or the new tax rate
     * @param delToCustomer    the delToCustomer, may be null
     * @param exportLegacyCode bool if legacy code has to be exported for debitor number!
     * @param bookKeepingSystem which book keeping system should be used
     * @param acceptGiroCodeLine accept giro code line, appended for book keeping system 6
     * @return generated line
     */
    protected String getLineAsStringFIBU(ARTransLedgerAccounts atLedgerAccount, int invoiceDecimals, Debtor billToCustomer, long billToCountryID, Date date, Customer delToCustomer, boolean exportLegacyCode, int bookKeepingSystem,String acceptGiroCodeLine) throws ServerArchipelException
    {
        // Builds an ID line: account or export code, amount, tax group code, tax rate, VAT line
        // flag (Y or N), then columns that depend on the company and bookkeeping system. E.g.
        // account 8000, amount 100, group H at 21 on a non-VAT line with 2 decimals gives
        // "ID;8000;100.00;H;21.00;N" before those columns.
        String line;
        String delToCustomerNR = "";
        
        boolean isSKR=false;
        try{
        	
        	// Worked out on every call; when the lookup fails the line is built as for a non-SKR
        	// company. For SKR several empty placeholder fields are left out, so its lines are
        	// shorter.
        	isSKR = CustomerCode.SKR.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
        }catch(Exception e){
        	ExceptionHandlerServer.addToLog(e.getMessage());
        }
        
        //we need to load the tax group info
        if(atLedgerAccount.getLedgerAccount().getTaxGroup()!=null)
        {
        	// The tax group is loaded first because its code, export code and rates are read
        	// below.
        	pdTaxGroup.loadInfo(atLedgerAccount.getLedgerAccount().getTaxGroup());

        	//use the tax group of the bill-to country if there is one
            if(billToCountryID!=-1 && billToCustomer.isTaxable())
            {
	            // For a taxable customer abroad the group with the same code in the bill-to
	            // country replaces the one on the ledger account object, so every later read in
	            // this call uses that country's rates and export code.
	            TaxGroup fTaxGroup = pdTaxGroup.getTaxGroupForCode(atLedgerAccount.getLedgerAccount().getTaxGroup().getCode(),billToCountryID);
	            if(fTaxGroup!=null)
	            	atLedgerAccount.getLedgerAccount().setTaxGroup(fTaxGroup);
	        }
        }
                
        
        boolean isVatLine = pdARTransaction.isVATLineFIBU(atLedgerAccount.getLedgerAccount().getID());
        
        line = "ID";
        // A non-blank export code takes the place of the account number; a blank or missing code
        // falls back to the number.
        if ((atLedgerAccount.getLedgerAccount().getExportCode()!= null) && (atLedgerAccount.getLedgerAccount().getExportCode().replace(SEPARATOR, ',') != null) && (!atLedgerAccount.getLedgerAccount().getExportCode().replace(SEPARATOR, ',').trim().equals("")))
        	line += SEPARATOR + atLedgerAccount.getLedgerAccount().getExportCode().replace(SEPARATOR, ',');
        else
        	line += String.valueOf(SEPARATOR) + atLedgerAccount.getLedgerAccount().getAccountNumber();
                        
        // The amount gets the invoice decimals passed in, e.g. 0 decimals turn 99.5 into 100.
        floatFormat.setMinimumFractionDigits(invoiceDecimals);
        floatFormat.setMaximumFractionDigits(invoiceDecimals);

		    // now amount
		    line += SEPARATOR + floatFormat.format(atLedgerAccount.getAmount());
        // now tax Group, if a taxgroup identifier
        
        
        if ((atLedgerAccount.getLedgerAccount().getTaxGroup() != null) && (billToCustomer.isTaxable()))
        {
        	if ( atLedgerAccount.getLedgerAccount().getTaxGroup().getExportCode() != null)
        		line += SEPARATOR + atLedgerAccount.getLedgerAccount().getTaxGroup().getExportCode().replace(SEPARATOR, ',');
        	else
        		line += SEPARATOR + atLedgerAccount.getLedgerAccount().getTaxGroup().getCode().replace(SEPARATOR, ',');
        }
        else
            line += SEPARATOR;
        
        
        // now vat, rounded to two decimals
        floatFormat.setMinimumFractionDigits(2);
        floatFormat.setMaximumFractionDigits(2);
                
        // The same old-or-new choice as getFormattedTaxPercentages, but with exactly two decimals,
        // e.g. 21 gives 21.00; lines without a taxable group give 0.00.
        if((atLedgerAccount.getLedgerAccount().getTaxGroup()!=null) && (billToCustomer.isTaxable()))
        {
	        //need to check, if we need to send the new or the old tax rate
	        if(ABSUtil.compareSQLDates(date,atLedgerAccount.getLedgerAccount().getTaxGroup().getStartDateTaxRate())<0)
	        	line+= SEPARATOR + floatFormat.format(atLedgerAccount.getLedgerAccount().getTaxGroup().getOldTaxRate());                	
	        else
	        	line+= SEPARATOR + floatFormat.format(atLedgerAccount.getLedgerAccount().getTaxGroup().getTaxRate());
        }
        else
        	line+= SEPARATOR + floatFormat.format(0.0);
            
        
        //check if it is a vat line
        line+= SEPARATOR + (isVatLine ? "Y" : "N");
        
        // Bookkeeping systems 3 and 6 (except PHS) add the delivery customer's number, or the
        // bill-to customer's when there is no delivery customer, using the legacy number only when
        // requested and present.
        if ((!this.isPHS) && (bookKeepingSystem==3 || bookKeepingSystem==6))
        {
            // the del to customer number, falling back to the bill to customer
            if (delToCustomer != null)
            {
                if (!exportLegacyCode)
                    delToCustomerNR = String.valueOf(delToCustomer.getNumber());
                else if ((delToCustomer.getLegacyCustomerNumber()) != null)
                    delToCustomerNR = delToCustomer.getLegacyCustomerNumber();
                else
                	delToCustomerNR = String.valueOf(delToCustomer.getNumber());
            }
            else
            {
                if (!exportLegacyCode)
                    delToCustomerNR = String.valueOf(billToCustomer.getNumber());
                else if ((billToCustomer.getLegacyCustomerNumber()) != null)
                    delToCustomerNR = billToCustomer.getLegacyCustomerNumber();
                else
                	delToCustomerNR = String.valueOf(billToCustomer.getNumber());
            }
            line += SEPARATOR + delToCustomerNR ;
            
        }else
        	if(!isSKR)
        		line += SEPARATOR;
        
        
        // Systems other than 6 add description (PHS only), business unit and sales area columns;
        // system 6 adds market segment, turnover group and accept giro code instead.
        if(bookKeepingSystem!=6)
        {
	        if(this.isPHS)
	        	line += SEPARATOR+atLedgerAccount.getLedgerAccount().getDescription();
	        else
	        	if(!isSKR)
	        		line += SEPARATOR;
	        
	        
	        // The business unit column appears for internalBusinessUnit 1 or week statistics and
	        // is empty when the line has no business unit; a unit with only its ID is loaded
	        // first.
	        if(this.internalBusinessUnit == 1 || this.hasWeekStatistics )
	        {
	        	if(atLedgerAccount.getBusinessUnit()!=null)
	        	{
	        		//load the shortname if it is not available
	        		if(atLedgerAccount.getBusinessUnit().getCode()==null || atLedgerAccount.getBusinessUnit().getCode().equals(""))
	        	    	this.pdBusinessUnit.loadInfo(atLedgerAccount.getBusinessUnit());
	        	    	        
	        		line += SEPARATOR+atLedgerAccount.getBusinessUnit().getCode();
	        	}	
	        	else
	        		line += SEPARATOR;
	        }
	        else
	        	if(!isSKR)
	        		line += SEPARATOR;
	        
	        
	        // sales area code of the del to customer
	        if(this.internalBusinessUnit == 1)
	        {
	        
	        	// The sales area of the delivery customer is read here, so with
	        	// internalBusinessUnit 1 the caller must pass a delivery customer.
	        	SalesArea sa = this.pdSalesArea.getSalesAreaCodeForCustomer(delToCustomer.getID());
	        	
	        	line += String.valueOf(SEPARATOR)+sa.getCode();
	        }	  
	        else
	        	if(!isSKR)
	        		line += SEPARATOR;
        }
        else
        {
        	// The market segment is loaded before its code is read, as with the other pd objects.
        	this.pdMarketSegment.loadInfo(billToCustomer.getMarketSegment());
        	line += String.valueOf(SEPARATOR)+billToCustomer.getMarketSegment().getCode();
        	line += String.valueOf(SEPARATOR) + atLedgerAccount.getTurnoverGroupCode();
        	//accept giro code line
        	line += SEPARATOR+acceptGiroCodeLine;
        }
        
        
        return line;
    }

    //get client's PWB debtor as string to export
    protected String getPWBDebtorAsString(Client client, int bookKeepingSystem) 
            throws ServerArchipelException
    {
        // Builds one row for a PWB client. When exportClientFileName names a file, the row uses
        // the client layout (client number, client's own bank, contact address and phones); when
        // it is "_" the row uses the debtor layout (debtor number, market segment, tax flag,
        // master account, sales employee). Bank, laundry bank, payment terms and, for system 6,
        // extra Aspect 4 data close the row.
        String line = "";
        //init some values
        Customer debtor = client.getCustomer();
        // These loadInfo calls fill the bank objects before their getters are read further down.
        // In the debtor layout with send-to-customer, the bank read below relies on this load.
        if (debtor.getCustomerBillingInfo() != null) {
            if (debtor.getCustomerBillingInfo().getBankInstitution() != null) {
                pdBankInstitution.loadInfo(debtor.getCustomerBillingInfo().getBankInstitution());
                pdAddress.loadInfo(debtor.getCustomerBillingInfo().getBankInstitution().getAddress());
                pdCountry.loadInfo(debtor.getCustomerBillingInfo().getBankInstitution().getCountry());
            }
            if (debtor.getCustomerBillingInfo().getLaundryBankInstitution() != null) {
                pdBankInstitution.loadInfo(debtor.getCustomerBillingInfo().getLaundryBankInstitution());
                pdAddress.loadInfo(debtor.getCustomerBillingInfo().getLaundryBankInstitution().getAddress());
                pdCountry.loadInfo(debtor.getCustomerBillingInfo().getLaundryBankInstitution().getCountry());
            }
        }

        //get correct invoice address
        ClientContactPerson invoiceClientContactPerson = pdClientContactPerson.getInvoiceContactPerson(client.getID());
        Address invoiceAddress = null;
        if (client.getBillingInfo().getSendInvoiceTo() == 0)
            invoiceAddress = debtor.getInvoiceAddress();
        if (client.getBillingInfo().getSendInvoiceTo() == 1
                       && invoiceClientContactPerson != null
                       && invoiceClientContactPerson.getAddress() != null)
            invoiceAddress = invoiceClientContactPerson.getAddress();
        if (client instanceof ClientResident)
        {//get department
            ClientResident cr = (ClientResident) client;
            // For a resident the department, distribution point and delivery point are loaded
            // along the room's chain so the address and the department number below can be read.
            pdDepartmentRoom.load(cr.getDepartmentRoom());
            pdDepartment.loadInfo(cr.getDepartmentRoom().getDepartment());
            pdDistributionPoint.load(cr.getDepartmentRoom().getDistributionPoint());
            pdDeliveryPoint.load(cr.getDepartmentRoom().getDistributionPoint().getDeliveryPoint());
            pdAddress.load(cr.getDepartmentRoom()
                                .getDistributionPoint()
                                .getDeliveryPoint()
                                .getDeliveryAddress());
            invoiceAddress = cr.getDepartmentRoom()
                                .getDistributionPoint()
                                .getDeliveryPoint()
                                .getDeliveryAddress();
        }
        if (client instanceof ClientPrivatePerson)
            invoiceAddress = ((ClientPrivatePerson) client)
                                    .getDeliveryPoint()
                                    .getDeliveryAddress();

        // Without an address an empty Address is used, so the street, zip and city fields are
        // filled from its getters instead of failing.
        if (invoiceAddress != null)
            pdAddress.loadInfo(invoiceAddress);
        else
            invoiceAddress = new Address();

        //get payment terms
        PaymentTerms paymentTerms = new PaymentTerms();
        // Payment terms come only from the client's invoice category; without one, a new
        // PaymentTerms object supplies the code, days and discounts.
        if (client.getBillingInfo().getInvoiceCategory() != null
                && client.getBillingInfo().getInvoiceCategory().getPaymentTerms() != null)
            paymentTerms = client.getBillingInfo().getInvoiceCategory().getPaymentTerms();
        // Loads the country before its code and description are read below.
        pdCountry.loadInfo(debtor.getCountry());

        String name = client.getName();
        
        //client or customer info
        if (exportClientFileName != null && !"_".equals(exportClientFileName))
            line += client.getClientNumber();
        else
            line += client.getBillingInfo().getDebtorNr();
        //customer's name
        if ((exportClientFileName == null || "_".equals(exportClientFileName))
                        && client.getBillingInfo().getSendInvoiceTo() == 1
                        && invoiceClientContactPerson != null)
        {
            name = invoiceClientContactPerson.getName();
        }
        line += SEPARATOR + getTextToExport(name);
        //customer's address
        line += SEPARATOR + getTextToExport(invoiceAddress.getStreet());
        line += SEPARATOR + getTextToExport(invoiceAddress.getZipCode());
        line += SEPARATOR + getTextToExport(invoiceAddress.getCity());
        line += SEPARATOR + getTextToExport(client.getSearchName());

        // The client layout adds debtor number, customer number, and department number and room
        // for residents; other clients get two empty fields.
        if (exportClientFileName != null && !"_".equals(exportClientFileName))
        {
            line += String.valueOf(SEPARATOR) + client.getBillingInfo().getDebtorNr();
            line += String.valueOf(SEPARATOR) + debtor.getNumber();
            if (client instanceof ClientResident) {
                ClientResident cr = (ClientResident) client;
                line += String.valueOf(SEPARATOR) + cr.getDepartmentRoom()
                        .getDepartment()
                        .getNumber();
                line += String.valueOf(SEPARATOR) + cr.getDepartmentRoom().getRoomNumber();
            } else {
                line += SEPARATOR;
                line += SEPARATOR;
            }
        }

        line += SEPARATOR + getTextToExport(client.getPhoneNumber());
        
        if (exportClientFileName != null && !"_".equals(exportClientFileName))
        {
            line += SEPARATOR + (client.getEmail() != null ? client.getEmail() : "");
            line += String.valueOf(SEPARATOR) + client.getAdminNumber();
        }

        // The debtor layout adds market segment, tax flag Y or N, and VAT number here.
        if (exportClientFileName == null || "_".equals(exportClientFileName))
        {
            line += SEPARATOR + getTextToExport(debtor.getMarketSegment().getCode());
            line += String.valueOf(SEPARATOR) + (debtor.isTaxable() ? 'Y' : 'N');
            line += SEPARATOR + getTextToExport(debtor.getVatNumber());
        }

        //customers bu
        line += SEPARATOR + getTextToExport(debtor.getDefaultBU().getCode());

        line += SEPARATOR + getTextToExport(debtor.getCountry().getCode());
        line += SEPARATOR + getTextToExport(debtor.getCurrency().getCode());
        line += String.valueOf(SEPARATOR) + client.getBillingInfo().getPaymentType();
        line += SEPARATOR + getTextToExport(paymentTerms.getCode());
        if (invoiceClientContactPerson != null)
            line += SEPARATOR + getTextToExport(invoiceClientContactPerson.getName());
        else
            line += SEPARATOR;
        
        if (exportClientFileName != null && !"_".equals(exportClientFileName))
        {
            if (invoiceClientContactPerson != null)
                line += SEPARATOR + getTextToExport(invoiceClientContactPerson.getAddress().getStreet());
            else
                line += SEPARATOR;

            if (invoiceClientContactPerson != null)
                line += SEPARATOR + getTextToExport(invoiceClientContactPerson.getAddress().getZipCode());
            else
                line += SEPARATOR;

            if (invoiceClientContactPerson != null)
                line += SEPARATOR + getTextToExport(invoiceClientContactPerson.getAddress().getCity());
            else
                line += SEPARATOR;

            // Phone and mobile come from the invoice contact or, without one, from the contact
            // that getContactPersonForType returns for type -1.
            ClientContactPerson clientContactPerson = invoiceClientContactPerson;
            if (clientContactPerson == null)
                clientContactPerson = pdClientContactPerson.getContactPersonForType(client.getID(), -1);
            
            if (clientContactPerson != null)
                line += SEPARATOR + getTextToExport(clientContactPerson.getPhone());
            else
                line += SEPARATOR;

            if (clientContactPerson != null)
                line += SEPARATOR + getTextToExport(clientContactPerson.getMobilePhone());
            else
                line += SEPARATOR;
        }

        // Bank account: the client layout always uses the client's; the debtor layout uses the
        // customer's when sendInvoiceTo is 0, else the client's.
        if (exportClientFileName != null && !"_".equals(exportClientFileName))
        {
            if (client.getBillingInfo().getBankAccount() != null)
                line += SEPARATOR + getTextToExport(client.getBillingInfo().getBankAccount());
            else
                line += SEPARATOR;
        }
        else
        {
            if (client.getBillingInfo().getSendInvoiceTo() == 0) {
                if (debtor.getCustomerBillingInfo() != null
                        && debtor.getCustomerBillingInfo().getBankAccount() != null)
                    line += SEPARATOR + getTextToExport(debtor.getCustomerBillingInfo().getBankAccount());
                else
                    line += SEPARATOR;
            }
            else
            {
                if (client.getBillingInfo().getBankAccount() != null)
                    line += SEPARATOR + getTextToExport(client.getBillingInfo().getBankAccount());
                else
                    line += SEPARATOR;
            }
        }
        
        //get bank institution
        BankInstitution bank = null;
        BankInstitution laundryBank = null;
        
        // The client bank follows the same rule as the bank account. For sendInvoiceTo 0 the
        // customer's bank was loaded at the top of the method.
        if (exportClientFileName != null && !"_".equals(exportClientFileName))
        {
            bank = client.getBillingInfo().getBankInstitution();
            if (bank != null) {
                pdBankInstitution.loadInfo(bank);
                pdAddress.loadInfo(bank.getAddress());
            }
        }
        else
        {
            if (client.getBillingInfo().getSendInvoiceTo() == 0)
            {
                if (debtor.getCustomerBillingInfo() != null)
                    bank = debtor.getCustomerBillingInfo().getBankInstitution();
            }
            else
            {
                bank = client.getBillingInfo().getBankInstitution();
                if (bank != null) {
                    pdBankInstitution.loadInfo(bank);
                    pdAddress.loadInfo(bank.getAddress());
                }
            }
        }
        
        //check client's billing info
        if (client.getBillingInfo().getSendInvoiceTo() != 0
                && client.getBillingInfo() != null)
            laundryBank = client.getBillingInfo().getLaundryBankInstitution();
        //check customer's customer billing info
        if (laundryBank == null
                && debtor.getCustomerBillingInfo() != null)
            laundryBank = debtor.getCustomerBillingInfo().getLaundryBankInstitution();
        //check customer's bu
        if (laundryBank == null)
            laundryBank = debtor.getDefaultBU().getDefaultBankInstitution();
        //use default laundry bank
        if (laundryBank == null)
            laundryBank = getDefaultLaundryBank();
        pdBankInstitution.loadInfo(laundryBank);
        pdAddress.loadInfo(laundryBank.getAddress());
        pdCountry.loadInfo(laundryBank.getCountry());

        if (bank != null)
        {
            // The client layout writes the bank's ID, the debtor layout its ID code.
            if (exportClientFileName != null && !"_".equals(exportClientFileName))
                line += String.valueOf(SEPARATOR) + bank.getID();
            else
                line += SEPARATOR + getTextToExport(bank.getIdCode());
        }
        else
            line += SEPARATOR;
        if (bank != null)
            line += SEPARATOR + getTextToExport(bank.getDescription());
        else
            line += SEPARATOR;
        if (bank != null)
            line += SEPARATOR + getTextToExport(bank.getAddress().getStreet());
        else
            line += SEPARATOR;
        if (bank != null)
            line += SEPARATOR + getTextToExport(bank.getAddress().getZipCode());
        else
            line += SEPARATOR;
        if (bank != null)
            line += SEPARATOR + getTextToExport(bank.getAddress().getCity());
        else
            line += SEPARATOR;
        if (bank != null)
            line += SEPARATOR + getTextToExport(bank.getCountry().getCode());
        else
            line += SEPARATOR;
        if (bank != null)
            line += SEPARATOR + getTextToExport(bank.getInternalIdCode());
        else
            line += SEPARATOR;

        line += SEPARATOR + getTextToExport(laundryBank.getLaundryBankAccount());
        line += String.valueOf(SEPARATOR) + paymentTerms.getNetPaymentDays();
        
        floatFormat.setMinimumFractionDigits(2);
        floatFormat.setMaximumFractionDigits(2);
        // Credit squeeze: the category's percentage when positive, else the payment terms' first
        // discount; any creditSqueezeType other than 2 writes 0.00.
        if (creditSqueezeType == 2)
        {
            if (client.getBillingInfo().getInvoiceCategory() != null
                    && client.getBillingInfo().getInvoiceCategory().getCreditSqueezePerc() > 0)
            {
                line += SEPARATOR + floatFormat.format(client.getBillingInfo().getInvoiceCategory().getCreditSqueezePerc());
            }
            else
            {
                line += SEPARATOR + floatFormat.format(paymentTerms.getPaymentDiscount());
            }
        }
        else
            line += SEPARATOR + floatFormat.format(0.0);
        line += String.valueOf(SEPARATOR) + paymentTerms.getDiscountDays();
        
        if (creditSqueezeType == 2)
            line += SEPARATOR + floatFormat.format(paymentTerms.getPaymentDiscount2());
        else
            line += SEPARATOR + floatFormat.format(0.0);
        line += String.valueOf(SEPARATOR) + paymentTerms.getDiscountDays2();
        // The debtor layout adds the sales area's responsible employee, legal and extra names, and
        // fax of the contact or of the customer.
        if (exportClientFileName == null || "_".equals(exportClientFileName))
        {
            line += SEPARATOR + getTextToExport(debtor.getSalesArea().getResponsibleEmployee().getName());
            line += SEPARATOR + getTextToExport(debtor.getLegalName());
            line += SEPARATOR + getTextToExport(debtor.getExtraname1());
            line += SEPARATOR + getTextToExport(debtor.getExtraname2());
    
            if (invoiceClientContactPerson != null)
                line += SEPARATOR + getTextToExport(invoiceClientContactPerson.getFax());
            else
                line += SEPARATOR + (getTextToExport(debtor.getFaxNo()));
        }
                
        if (exportClientFileName != null && !"_".equals(exportClientFileName))
        {
            if (invoiceClientContactPerson != null)
                line += SEPARATOR + (getTextToExport(invoiceClientContactPerson.getEmail()));
            else
                line += SEPARATOR;
        }
        else
        {
            //invoice to: 0 = customer, 1 = contact person, otherwise the client itself
            int type = 1;
            if (client.getBillingInfo().getInvoiceCategory() != null)
                type = client.getBillingInfo().getInvoiceCategory().getInvoiceTo();
    
            // E-mail cut to 40 characters: type 0 the customer's, 1 the invoice contact's (empty
            // without one), any other value the client's own.
            if (type == 0) {
                line += SEPARATOR
                        + getTextToExport(ABSUtil.substr(debtor.getEMail(), 40));
            }
            else if (type == 1) {
                if (invoiceClientContactPerson != null) {
                    line += SEPARATOR
                            + getTextToExport(ABSUtil.substr(invoiceClientContactPerson.getEmail(), 40));
                }
                else
                    line += SEPARATOR;
            }
            else {
                line += SEPARATOR
                        + getTextToExport(ABSUtil.substr(client.getEmail(), 40));
            }
        }
        
        if (exportClientFileName == null || "_".equals(exportClientFileName))
        {
            // Any value other than 1 writes the master account number and association type after
            // loading the master account; 1 writes two empty fields.
            if (debtor.getUseMasterAccount() != 1) {
                pdCustomer.loadInfo(debtor.getMasterAccount());
    
                line += String.valueOf(SEPARATOR) + debtor.getMasterAccount().getNumber();
                line += String.valueOf(SEPARATOR) + debtor.getAssociationType();
            } else {
                line += SEPARATOR;
                line += SEPARATOR;
            }
        }

        //+++ IBAN + BIC +++
        if (exportClientFileName != null && !"_".equals(exportClientFileName))
        {
            line += SEPARATOR + getTextToExport(client.getBillingInfo().getIbanNumber());
        }
        else if (client.getBillingInfo().getInvoiceCategory() != null
                && client.getBillingInfo().getInvoiceCategory().getInvoiceTo() == 0)
        {
            line += SEPARATOR + getTextToExport(debtor.getCustomerBillingInfo().getIbanno());
        }
        else
        {
            line += SEPARATOR + getTextToExport(client.getBillingInfo().getIbanNumber());
        }
        line += SEPARATOR + getTextToExport(laundryBank.getIbanno());
        line += SEPARATOR + getTextToExport(laundryBank.getIdCode());
        //--- IBAN + BIC ---
        line += SEPARATOR + getTextToExport(laundryBank.getDescription());
        line += SEPARATOR + getTextToExport(laundryBank.getAddress().getStreet());
        line += SEPARATOR + getTextToExport(laundryBank.getAddress().getCity());
        line += SEPARATOR + getTextToExport(laundryBank.getCountry().getCode());
        line += SEPARATOR + getTextToExport(laundryBank.getAddress().getZipCode());
        line += SEPARATOR + getTextToExport(laundryBank.getInternalIdCode());
        line += SEPARATOR + getTextToExport(debtor.getCountry().getDescription());

        if (internalBusinessUnit == 1)
        {
            if (debtor.getInternalBU() != null) {
                if (debtor.getInternalBU().getCode() == null
                        || debtor.getInternalBU().getCode().equals(""))
                    pdBusinessUnit.loadInfo(debtor.getInternalBU());

                line += SEPARATOR + getTextToExport(debtor.getInternalBU()
                        .getCode());
            } else
                line += SEPARATOR;
        }

        // For system 6 each extra Aspect 4 value is appended, with null written as an empty field.
        if (bookKeepingSystem == 6)
        {
            ArrayList rowInfo = pdCustomer.getCustomerInfoForAspect4(debtor.getID());
            if (rowInfo != null && rowInfo.size() > 0)
            {
                StringBuilder lineSB = new StringBuilder();
                for (int i=0; i<rowInfo.size(); i++)
                {
                    lineSB.append(SEPARATOR);
                    lineSB.append(rowInfo.get(i) == null ? "" : rowInfo.get(i));
                }
                line += lineSB.toString();

                return line;
            }
        }

        return line;
    }

	/**
	 * Builds one debtor row for the account file. Objects are loaded first so their getters return
	 * data; then number, name (legal name for LBS), invoice address, tax and bank data, laundry
	 * bank, payment terms, discounts, names, master account, IBANs and laundry bank details
	 * follow. A non-empty rowInfo (system 6) swaps the country code and description columns, adds
	 * the sales area code and appends the extra values.
	 */
	protected String getDebtorAsString(Debtor debtor, boolean exportLegacyCode, ArrayList rowInfo) throws ServerArchipelException {
		if (debtor.getCustomerBillingInfo().getInvoiceAddress() != null) {
			pdAddress.loadInfo(debtor.getCustomerBillingInfo().getInvoiceAddress());
		}
		pdMarketSegment.loadInfo(debtor.getMarketSegment());
		pdBusinessUnit.loadInfo(debtor.getDefaultBU());
		pdCountry.loadInfo(debtor.getCountry());
		pdCurrency.loadInfo(debtor.getCurrency());
		
		if (debtor.getCustomerBillingInfo().getBankInstitution() != null ) {
			pdBankInstitution.loadInfo(debtor.getCustomerBillingInfo().getBankInstitution());
			pdAddress.loadInfo(debtor.getCustomerBillingInfo().getBankInstitution().getAddress());
			pdCountry.loadInfo(debtor.getCustomerBillingInfo().getBankInstitution().getCountry());
		}
		
		if (debtor.getCustomerBillingInfo().getLaundryBankInstitution() != null ) {
			pdBankInstitution.loadInfo(debtor.getCustomerBillingInfo().getLaundryBankInstitution());
			pdAddress.loadInfo(debtor.getCustomerBillingInfo().getLaundryBankInstitution().getAddress());
			pdCountry.loadInfo(debtor.getCustomerBillingInfo().getLaundryBankInstitution().getCountry());
		}
		
		// The invoice contact's name goes in the contact column, empty when there is none.
		ContactPerson invoiceContactPerson = pdContactPerson.getInvoiceContactPerson(debtor.getID());
		pdSalesArea.loadInfo(debtor.getSalesArea());
		pdEmployee.loadInfo(debtor.getSalesArea().getResponsibleEmployee());
		
		String line = "";
		// The legacy number is used only when requested and present, e.g. a debtor 1234 without a
		// legacy number writes 1234 either way.
		if (exportLegacyCode) {
			line += (debtor.getLegacyCustomerNumber() == null ? "" + debtor.getNumber() : debtor.getLegacyCustomerNumber());
		} else {
			line += debtor.getNumber();
		}
		line += SEPARATOR + getTextToExport(isLBS ? debtor.getLegalName() : debtor.getName());
		line += SEPARATOR + getTextToExport(debtor.getCustomerBillingInfo().getInvoiceAddress() != null ? 
				debtor.getCustomerBillingInfo().getInvoiceAddress().getStreet() : "");
		line += SEPARATOR + getTextToExport(debtor.getCustomerBillingInfo().getInvoiceAddress() != null ? 
				debtor.getCustomerBillingInfo().getInvoiceAddress().getZipCode() : "");
		line += SEPARATOR + getTextToExport(debtor.getCustomerBillingInfo().getInvoiceAddress() != null ? 
				debtor.getCustomerBillingInfo().getInvoiceAddress().getCity() : "");
		line += SEPARATOR + getTextToExport(debtor.getSearchName());
		line += SEPARATOR + getTextToExport(debtor.getPhoneNo());
		line += SEPARATOR + getTextToExport(debtor.getMarketSegment().getCode());
		line += SEPARATOR + String.valueOf(debtor.isTaxable() ? 'Y' : 'N');
		line += SEPARATOR + getTextToExport(debtor.getVatNumber());
		line += SEPARATOR + getTextToExport(debtor.getDefaultBU().getCode());
		// A non-empty rowInfo puts the country description here and the code near the end;
		// otherwise the code comes here and the description near the end.
		if (rowInfo != null && rowInfo.size() > 0) {
			line += SEPARATOR + getTextToExport(debtor.getCountry().getDescription());
		} else {
			line += SEPARATOR + getTextToExport(debtor.getCountry().getCode());
		}
		line += SEPARATOR + getTextToExport(debtor.getCurrency().getCode());
		line += SEPARATOR + String.valueOf(debtor.getPaymentType());
		line += SEPARATOR + getTextToExport(debtor.getCustomerBillingInfo().getPaymentTerms().getCode());
		if (invoiceContactPerson != null) {
			line += SEPARATOR + getTextToExport(invoiceContactPerson.getName());
		} else {
			line += SEPARATOR;
		}
		if (debtor.getCustomerBillingInfo().getBankAccount() != null) {
			line += SEPARATOR + getTextToExport(debtor.getCustomerBillingInfo().getBankAccount());
		} else {
			line += SEPARATOR;
		}
		if (debtor.getCustomerBillingInfo().getBankInstitution()!= null) {
			line += SEPARATOR + getTextToExport( debtor.getCustomerBillingInfo().getBankInstitution().getIdCode());
		} else {
			line += SEPARATOR;
		}
		if (debtor.getCustomerBillingInfo().getBankInstitution()!= null) {
			line += SEPARATOR + getTextToExport(debtor.getCustomerBillingInfo().getBankInstitution().getDescription());
		} else {
			line += SEPARATOR;
		}
		if (debtor.getCustomerBillingInfo().getBankInstitution()!= null) {
			line += SEPARATOR + getTextToExport(debtor.getCustomerBillingInfo().getBankInstitution().getAddress().getStreet());	
		} else {
			line += SEPARATOR;
		}
		if (debtor.getCustomerBillingInfo().getBankInstitution()!= null) {
			line += SEPARATOR + getTextToExport(debtor.getCustomerBillingInfo().getBankInstitution().getAddress().getZipCode());
		} else {
			line += SEPARATOR;
		}
		if (debtor.getCustomerBillingInfo().getBankInstitution()!= null) {
			line += SEPARATOR + getTextToExport(debtor.getCustomerBillingInfo().getBankInstitution().getAddress().getCity());
		} else {
			line += SEPARATOR;
		}
		if (debtor.getCustomerBillingInfo().getBankInstitution()!= null) {
			line += SEPARATOR + getTextToExport(debtor.getCustomerBillingInfo().getBankInstitution().getCountry().getCode());
		} else {
			line += SEPARATOR;
		}
		if (debtor.getCustomerBillingInfo().getBankInstitution()!= null) {
			line += SEPARATOR + getTextToExport(debtor.getCustomerBillingInfo().getBankInstitution().getInternalIdCode());
		} else {
			line += SEPARATOR;
		}
		
		// laundry bank: the debtor's own, else the business unit's default, else the general default
		BankInstitution laundryBank = null;
		
		// Laundry bank order: the debtor's billing info, the default business unit's bank, then
		// the general default bank.
		if (debtor.getCustomerBillingInfo() != null) {
			laundryBank = debtor.getCustomerBillingInfo().getLaundryBankInstitution();
			
		}
		if (laundryBank == null) {
			laundryBank = debtor.getDefaultBU().getDefaultBankInstitution();
		}
		if (laundryBank == null) {
			laundryBank = getDefaultLaundryBank();
		}
		pdBankInstitution.loadInfo(laundryBank);
		
		pdAddress.loadInfo(laundryBank.getAddress());
		pdCountry.loadInfo(laundryBank.getCountry());
		line += SEPARATOR + getTextToExport(laundryBank.getLaundryBankAccount());
		// rabatte
		line += SEPARATOR + String.valueOf(debtor.getCustomerBillingInfo().getPaymentTerms().getNetPaymentDays());
		
		floatFormat.setMinimumFractionDigits(2);
		floatFormat.setMaximumFractionDigits(2);
		// Discount percentages follow creditSqueezeType as in getHeaderAsStringFIBU, but only the
		// debtor's own percentage or its payment terms' first discount can apply.
		if (creditSqueezeType == 2) {
			if (debtor.getCustomerBillingInfo().getCreditSqueezePerc() > 0 ) {
				line += SEPARATOR + floatFormat.format(debtor.getCustomerBillingInfo().getCreditSqueezePerc());
			} else {
				line += SEPARATOR + floatFormat.format(debtor.getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount());
			}
		} else {
			line += SEPARATOR + floatFormat.format(0.0);
		}
		
		line += SEPARATOR + String.valueOf(debtor.getCustomerBillingInfo().getPaymentTerms().getDiscountDays());
		
		if (creditSqueezeType == 2) {
			line += SEPARATOR + floatFormat.format(debtor.getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount2());
		} else {
			line += SEPARATOR + floatFormat.format(0.0);
		}
		
		line += SEPARATOR + String.valueOf(debtor.getCustomerBillingInfo().getPaymentTerms().getDiscountDays2());
		
		line += SEPARATOR + getTextToExport(debtor.getSalesArea().getResponsibleEmployee().getName());
		if (rowInfo != null && rowInfo.size() > 0) {
			line += SEPARATOR + String.valueOf(debtor.getSalesArea().getCode());
		}
		line += SEPARATOR + getTextToExport(debtor.getLegalName());
		line += SEPARATOR + getTextToExport(debtor.getExtraname1());
		line += SEPARATOR + getTextToExport(debtor.getExtraname2());
		line += SEPARATOR + getTextToExport( debtor.getFaxNo());
		line += SEPARATOR + getTextToExport( ABSUtil.substr(debtor.getEMail(), 40));

		// Any value other than 1 writes the master account number and association type after
		// loading the master account; 1 writes two empty fields.
		if (debtor.getUseMasterAccount() != 1) {
			pdCustomer.loadInfo(debtor.getMasterAccount());
			
			line += SEPARATOR + String.valueOf(debtor.getMasterAccount().getNumber());
			line += SEPARATOR + String.valueOf(debtor.getAssociationType());
		} else {
			line += SEPARATOR;
			line += SEPARATOR;
		}
		line += SEPARATOR + getTextToExport(debtor.getCustomerBillingInfo().getIbanno());
		line += SEPARATOR + getTextToExport(laundryBank.getIbanno());
		line += SEPARATOR + getTextToExport(laundryBank.getIdCode());
		line += SEPARATOR + getTextToExport(laundryBank.getDescription());
		line += SEPARATOR + getTextToExport(laundryBank.getAddress().getStreet());
		line += SEPARATOR + getTextToExport(laundryBank.getAddress().getCity());
		line += SEPARATOR + getTextToExport(laundryBank.getCountry().getCode());
		line += SEPARATOR + getTextToExport(laundryBank.getAddress().getZipCode());
		
		line += SEPARATOR + getTextToExport(laundryBank.getInternalIdCode());
		
		if (rowInfo != null && rowInfo.size() > 0) {
			line += SEPARATOR + getTextToExport(debtor.getCountry().getCode());
		} else {
			line += SEPARATOR + getTextToExport(debtor.getCountry().getDescription());
		}
		
		// The internal business unit column appears only for internalBusinessUnit 1; a unit with
		// only its ID set is loaded before its code is written.
		if (internalBusinessUnit == 1) {
			if (debtor.getInternalBU() != null) {
				if (debtor.getInternalBU().getCode() == null || debtor.getInternalBU().getCode().equals("")) {
					pdBusinessUnit.loadInfo(debtor.getInternalBU());
				}
				line += SEPARATOR + getTextToExport(debtor.getInternalBU().getCode());
			} else {
				line += SEPARATOR;
			}	
		}
		
		if (rowInfo != null && rowInfo.size() > 0 ) {
			StringBuilder lineSB = new StringBuilder();
			// Every value except the last is appended, then the timestamp, then entry 19, so
			// rowInfo needs at least 20 entries. With exactly 20, entries 0 to 18 come first, then
			// the timestamp, then entry 19.
			for (int i = 0; i < rowInfo.size() - 1 ; i++) {
				lineSB.append(SEPARATOR);
				lineSB.append(rowInfo.get(i) == null ? "" : rowInfo.get(i));
			}
			
			line += lineSB.toString();
			
			// Formats what getMaxTimestampAcceptNull returns for the customer's and the billing
			// info's timestamps, using dashes inside the time.
			line += SEPARATOR + new SimpleDateFormat("dd-MM-yyyy HH-mm-ss").format(ABSUtil.getMaxTimestampAcceptNull(debtor.getTimestamp(), 
										debtor.getCustomerBillingInfo().getTimestamp()));
			line += SEPARATOR + String.valueOf(rowInfo.get(19) == null ? "" : rowInfo.get(19));
			
		}
		
		return line;
	}
	
	/**
	 * Right-aligns a number in a field of noOfChars, cutting from the right when too long:
	 * formatLong(42, 6) gives "    42" and formatLong(1234567, 6) gives "123456".
	 */
	private String formatLong(long value, int noOfChars) {
		String retValue = String.valueOf(value);
		
		if (retValue.length() > noOfChars) {
			retValue = retValue.substring(0,noOfChars);
		}
		
		while (retValue.length() < noOfChars) {
			retValue = " " + retValue;
		}
		
		return retValue;
	}
	
	/**
	 * With width 0 any value gives two double quotes only, since the padded text is cut to length
	 * 0.
	 */
	private String formatString(String value) {
		return formatString(value, 0);
	}
	
	/**
	 * Right-aligns text without quotes, turning double quotes into apostrophes: ("123", 6) gives "
	 * 123", and ("12345678901", 10) keeps the first ten characters.
	 */
	private String formatStringAsNumber(String value, int noOfChars) {
		String retValue = "";
		
		if (value != null) {
			retValue = value;
		}
		
		retValue = retValue.replace('"', '\'');
		
		if (retValue.length() > noOfChars) {
			retValue = retValue.substring(0,noOfChars);
		}
		
		while (retValue.length() < noOfChars) {
			retValue = " " + retValue;
		}
		
		return retValue;
	}
	
	/**
	 * Left-aligns text in a field of noOfChars inside double quotes, padding with spaces or
	 * cutting from the right; inner double quotes become apostrophes. E.g. ("ABC", 5) gives "ABC
	 * " in quotes, and null gives five spaces in quotes.
	 */
	private String formatString(String value, int noOfChars) {
		String retValue = "";
		
		if (value != null) {
			retValue = value;
		}
		
		retValue = retValue.replace('"', '\'');
		
		StringBuilder retValueSB = new StringBuilder();
		while (retValueSB.length() <  (noOfChars - retValue.length()) ) {
			retValueSB.append(" ");
		}
		
		retValue += retValueSB.toString(); 
		if (retValue.length() > noOfChars) {
			retValue = retValue.substring(0,noOfChars);
		}

		return "\"" + retValue + "\"";
	}

	//EXACT pwbdebtor set fields.
	protected String  getEXACTPwbDebtorAsString(Client client, boolean exportLegacyCode) throws ServerArchipelException
	{
		// Builds the 53 comma-separated fields of an Exact client debtor, with widths fixed by the
		// format helpers. Invoice address: sendInvoiceTo 0 the customer's invoice address, 1 the
		// invoice contact's, 2 the customer's invoice address for residents and the delivery
		// address for private persons. The bank is the customer's for sendInvoiceTo 0, else the
		// client's.
		Customer debtor = client.getCustomer();
		ClientContactPerson invoiceClientContactPerson = pdClientContactPerson.getInvoiceContactPerson(client.getID());
		Address invoiceAddress=null;
		if(client.getBillingInfo().getSendInvoiceTo()==0)
			invoiceAddress = client.getCustomer().getInvoiceAddress();
		if(client.getBillingInfo().getSendInvoiceTo()==1 && invoiceClientContactPerson!=null && invoiceClientContactPerson.getAddress()!=null)
			invoiceAddress=invoiceClientContactPerson.getAddress();
		if(client.getBillingInfo().getSendInvoiceTo()==2)
		{
			if(client instanceof ClientResident)
				invoiceAddress = client.getCustomer().getInvoiceAddress();
			if(client instanceof ClientPrivatePerson)
				invoiceAddress = ((ClientPrivatePerson)client).getDeliveryPoint().getDeliveryAddress();
		}
		
		// Without an address an empty Address is used, so the address fields are written from its
		// getters instead of failing.
		if(invoiceAddress!=null)
			pdAddress.loadInfo(invoiceAddress);
		else
			invoiceAddress = new Address();
		BankInstitution bank=null;
		if(client.getBillingInfo().getSendInvoiceTo()==0)
		{
			if(debtor.getCustomerBillingInfo()!=null)
				bank = debtor.getCustomerBillingInfo().getBankInstitution();
		}
		else
			bank=client.getBillingInfo().getBankInstitution();
			
		// The bank is loaded only when present, since field 19 writes its description.
		if(bank!=null)
			pdBankInstitution.loadInfo(bank);
	
		// Market segment, country and currency are loaded because their codes fill fields 26, 7
		// and 9.
		pdMarketSegment.loadInfo(debtor.getMarketSegment());
		pdCountry.loadInfo(debtor.getCountry());
		pdCurrency.loadInfo(debtor.getCurrency());
		
		
		
		String line = "";
	
		// 1.	Debtornumber
		
		line+=formatLong(client.getBillingInfo().getDebtorNr(),6);

		// 2.	Company name
		
		line+=(","+formatString(client.getName(),30));
		
		// 3.	Address
		
		line+=(","+formatString(
				invoiceAddress.getStreet()
				,30));
		
		// 4.	Continuation address
		
		line+=(","+formatString(
				invoiceAddress.getStreet2()
				,30));
				
		// 5.	Postal code
						
		line+=(","+formatString(
				(invoiceAddress.getZipCode()!=null?invoiceAddress.getZipCode():""),8));
						
		// 6.	City
						
		line+=(","+formatString(
				invoiceAddress.getCity()
				,30));
		
		// 7.	Country code
		
		line+=(","+formatString(
				debtor.getCountry().getCode()
				,3));
		
		// 8.	Search name
		
		line+=(","+formatString(client.getSearchName(),6));
				
		// 9.	Currencycode

		line+=(","+formatString(
				debtor.getCurrency().getCode()
				,3));

		// 10.	Telephone number
		
		line+=(","+formatString(
				client.getPhoneNumber()
				,15));
				
		// 11.	Fax number
		
		if(invoiceClientContactPerson!=null)
			line+=(","+formatString(invoiceClientContactPerson.getFax(),15));
		else
			line+=(","+formatString(debtor.getFaxNo(),15));
				
		// 12.	Contact person
		
		if(invoiceClientContactPerson!=null)
			line+=(","+formatString(invoiceClientContactPerson.getName(),30));
		else
			line+=(","+formatString("",30));
				
		// 13.	Sex
		
		if(client.getGender()==1)
			line+=(","+formatString("M",1));
		else
			if(client.getGender()==2)
				line+=(","+formatString("V",1));
			else
				line+=(","+formatString("O",1));
				
		// 14.	Title of address
		
		line+=(","+formatString("",4));
		
		// 15.	Debtor salutation

		line+=(","+formatString("",10));
				
		// 16.	Function contact person

		line+=(","+formatString("",15));
				
		// 17.	Direct number invoice KVK

		if(invoiceClientContactPerson!=null)
			line+=(","+formatString(invoiceClientContactPerson.getPhone(),15));
		else
			line+=(","+formatString("",15));
				
		
		// 18.	Bank account number
		
		if(client.getBillingInfo().getSendInvoiceTo()==0)
		{
			// Field 18 uses the customer's bank account for sendInvoiceTo 0, else the client's,
			// right-aligned to 10 characters, e.g. "123456789" gives " 123456789".
			if(debtor.getCustomerBillingInfo()!=null && debtor.getCustomerBillingInfo().getBankAccount()!=null)
				line+=(","+formatStringAsNumber(debtor.getCustomerBillingInfo().getBankAccount(),10));
			else
				line+=(","+formatStringAsNumber("",10));
		}
		else
			line+=(","+formatStringAsNumber(client.getBillingInfo().getBankAccount(),10));
				
		// 19.	Bank account holder
		if(bank!=null)
			line+=(","+formatString(bank.getDescription(),20));
		else
			line+=(","+formatString("",20));
				
		// 20.	Bank number
		line+=(","+formatStringAsNumber("",10));
				
		// 21.	Bank branch
		line+=(","+formatStringAsNumber("",10));
				
		// 22.	SWIFT bank account number

		line+=(","+formatString("",1));

		// 23.	IBAN
		line+=(","+formatStringAsNumber("",9));
				
		// 24.	Allow direct debit
		line+=(","+formatStringAsNumber("",2));
				
		// 25.	Language code
		line+=(","+formatString("N",1));
				
		// 26.	Market group / segment code
		line+=(","+formatString(debtor.getMarketSegment().getCode(),2));
				
		// 27.	Rounding difference
		line+=(","+formatStringAsNumber("",6));
				
		// 28.	Maximum credit limit
		line+=(","+"99999999.99");

		// 29.   Created in month
		line+=(","+formatString("",1));
		
		// 30.   Created in year
		line+=(","+formatString("",2));
		
		// 31.   Payment terms
		line+=(","+formatString("N",1));
		
		// 32.   Invoice composition code
		line+=(","+formatString("",3));
		
		//33. Debtor status translation
		line+=(","+formatString("",3));
		//34. Invoice text code
		line+=(","+formatString("",2));
		//35. Debtor export export code
		line+=(","+formatString("",3));
		//36. Bulk invoice code
		line+=(","+formatStringAsNumber("",6));
		//37. Debtor layout (packing) code
		line+=(","+formatString("",6));
		//38. Copy promotional campaigns code
		line+=(","+formatString("",1));
		//39. Blocking username
		line+=(","+formatString("",3));
		//40. Credit limit composition
		line+=(","+formatStringAsNumber("",11));
		//41. Credit limit material works
		line+=(","+formatStringAsNumber("",11));
		//42. Credit limit labor, contractor
		line+=(","+formatStringAsNumber("",11));
		//43. Credit limit delivery
		line+=(","+formatStringAsNumber("",11));
		//44. Credit limit travel costs
		line+=(","+formatStringAsNumber("",11));
		//45. Credit limit commission sales transactions
		line+=(","+formatStringAsNumber("",11));
		//46. Credit limit financial transactions
		line+=(","+formatStringAsNumber("",11));
		//47. Credit limit subscriptions
		line+=(","+formatStringAsNumber("",11));
		//48. Credit limit assembly
		line+=(","+formatStringAsNumber("",11));
		//49. Credit limit delivery goods
		line+=(","+formatStringAsNumber("",11));
		//50. Credit limit merchandise
		line+=(","+formatStringAsNumber("",11));
		//51. Credit limit copyright
		line+=(","+formatStringAsNumber("",11));
		//52. Visible alcohol
		line+=(","+formatString("N",1));
		//53. VAT number
		line+=(","+formatString(debtor.getVatNumber(),20));
		
		return line;		
	}
	
	// EXACT debtor set fields.
	protected String  getEXACTDebtorAsString(Debtor debtor, boolean exportLegacyCode) throws ServerArchipelException
	{
		// Builds the same 53 Exact fields for a customer debtor. Unlike the client version it
		// reads the billing info's invoice address without a null check, always writes O as sex,
		// writes the contact's function code in field 16 and can use the legacy number in field 1.
		pdAddress.loadInfo(debtor.getCustomerBillingInfo().getInvoiceAddress());
		pdMarketSegment.loadInfo(debtor.getMarketSegment());
		pdCountry.loadInfo(debtor.getCountry());
		pdCurrency.loadInfo(debtor.getCurrency());
		if(debtor.getCustomerBillingInfo().getBankInstitution()!=null)
			pdBankInstitution.loadInfo(debtor.getCustomerBillingInfo().getBankInstitution());

		String line = "";
	
		// 1.	Debtornumber
		if(exportLegacyCode){
			// A legacy number is right-aligned and cut like the numeric number, e.g. legacy "A12"
			// gives "   A12" and number 42 gives "    42".
			line+=(debtor.getLegacyCustomerNumber()==null?formatLong(debtor.getNumber(),6):formatStringAsNumber(debtor.getLegacyCustomerNumber(),6));
		}else{
			line+=formatLong(debtor.getNumber(),6);
		}
		
		// 2.	Company name
		
		line+=(","+formatString(debtor.getName(),30));
		// 3.	Address
		
		line+=(","+formatString(
				debtor.getCustomerBillingInfo().getInvoiceAddress().getStreet()
				,30));
		
		// 4.	Continuation address
		
		line+=(","+formatString(
				debtor.getCustomerBillingInfo().getInvoiceAddress().getStreet2()
				,30));
				
		// 5.	Postal code
						
		line+=(","+formatString(
				(debtor.getCustomerBillingInfo().getInvoiceAddress().getZipCode()!=null?debtor.getCustomerBillingInfo().getInvoiceAddress().getZipCode():""),8));
						
		// 6.	City
						
		line+=(","+formatString(
				debtor.getCustomerBillingInfo().getInvoiceAddress().getCity()
				,30));
		
		// 7.	Country code
		
		line+=(","+formatString(
				debtor.getCountry().getCode()
				,3));
		
		// 8.	Search name
		line+=(","+formatString(debtor.getSearchName()
				,6));
				
		// 9.	Currencycode
		line+=(","+formatString(
				debtor.getCurrency().getCode()
				,3));

		// 10.	Telephone number
		
		line+=(","+formatString(debtor.getPhoneNo()
				,15));
				
		// 11.	Fax number
		
		line+=(","+formatString(debtor.getFaxNo()
				,15));
				
		// 12.	Contact person
		ContactPerson invoiceContactPerson = pdContactPerson.getInvoiceContactPerson(debtor.getID());
		if(invoiceContactPerson!=null)
			line+=(","+formatString(invoiceContactPerson.getName(),30));
		else
			line+=(","+formatString("",30));
				
		// 13.	Sex
		
		line+=(","+formatString("O",1));
				
		// 14.	Title of address
		
		line+=(","+formatString("",4));
		
		// 15.	Debtor salutation

		line+=(","+formatString("",10));
				
		// 16.	Function contact person

		if(invoiceContactPerson!=null)
			line+=(","+formatString(invoiceContactPerson.getContactPersonFunction().getCode(),15));
		else
			line+=(","+formatString("",15));
				
		// 17.	Direct number invoice KVK

		if(invoiceContactPerson!=null)
			line+=(","+formatString(invoiceContactPerson.getPhone(),15));
		else
			line+=(","+formatString("",15));
				
		
		// 18.	Bank account number
		
		if(debtor.getCustomerBillingInfo().getBankAccount()!=null)
			line+=(","+formatStringAsNumber(debtor.getCustomerBillingInfo().getBankAccount(),10));
		else
			line+=(","+formatStringAsNumber("",10));
				
		// 19.	Bank account holder
		if(debtor.getCustomerBillingInfo().getBankInstitution()!=null)
			line+=(","+formatString(debtor.getCustomerBillingInfo().getBankInstitution().getDescription(),20));
		else
			line+=(","+formatString("",20));
				
		// 20.	Bank number
		line+=(","+formatStringAsNumber("",10));
				
		// 21.	Bank branch
		line+=(","+formatStringAsNumber("",10));
				
		// 22.	SWIFT bank account number

		line+=(","+formatString("",1));

		// 23.	IBAN
		line+=(","+formatStringAsNumber("",9));
				
		// 24.	Allow direct debit
		line+=(","+formatStringAsNumber("",2));
				
		// 25.	Language code
		line+=(","+formatString("N",1));
				
		// 26.	Market group / segment code
		line+=(","+formatString(debtor.getMarketSegment().getCode(),2));
				
		// 27.	Rounding difference
		line+=(","+formatStringAsNumber("",6));
				
		// 28.	Maximum credit limit
		line+=(","+"99999999.99");

		// 29.   Created in month
		line+=(","+formatString("",1));
		
		// 30.   Created in year
		line+=(","+formatString("",2));
		
		// 31.   Payment terms
		line+=(","+formatString("N",1));
		
		// 32.   Invoice composition code
		line+=(","+formatString("",3));
		
		//33. Debtor status translation
		line+=(","+formatString("",3));
		//34. Invoice text code
		line+=(","+formatString("",2));
		//35. Debtor export export code
		line+=(","+formatString("",3));
		//36. Bulk invoice code
		line+=(","+formatStringAsNumber("",6));
		//37. Debtor layout (packing) code
		line+=(","+formatString("",6));
		//38. Copy promotional campaigns code
		line+=(","+formatString("",1));
		//39. Blocking username
		line+=(","+formatString("",3));
		//40. Credit limit composition
		line+=(","+formatStringAsNumber("",11));
		//41. Credit limit material works
		line+=(","+formatStringAsNumber("",11));
		//42. Credit limit labor, contractor
		line+=(","+formatStringAsNumber("",11));
		//43. Credit limit delivery
		line+=(","+formatStringAsNumber("",11));
		//44. Credit limit travel costs
		line+=(","+formatStringAsNumber("",11));
		//45. Credit limit commission sales transactions
		line+=(","+formatStringAsNumber("",11));
		//46. Credit limit financial transactions
		line+=(","+formatStringAsNumber("",11));
		//47. Credit limit subscriptions
		line+=(","+formatStringAsNumber("",11));
		//48. Credit limit assembly
		line+=(","+formatStringAsNumber("",11));
		//49. Credit limit delivery goods
		line+=(","+formatStringAsNumber("",11));
		//50. Credit limit merchandise
		line+=(","+formatStringAsNumber("",11));
		//51. Credit limit copyright
		line+=(","+formatStringAsNumber("",11));
		//52. Visible alcohol
		line+=(","+formatString("N",1));
		//53. VAT number
		line+=(","+formatString(debtor.getVatNumber(),20));
		
		return line;		
	}
	
	/**
	 * Null becomes an empty field and each separator character becomes a comma, e.g. with ';'
	 * "Main St; 5" gives "Main St, 5"; with a comma separator the text is unchanged.
	 */
	private  String getTextToExport(String originalText)
	{
		if(originalText==null)return "";
		String text = originalText.replace(SEPARATOR,',');
		return text;
	}

	protected  void showMessage(ProxyCallbackProgressListener proxyPL,
			ProcessLogFile logFile, String message) throws ServerArchipelException 
	{
		showMessage(proxyPL,logFile,message,false);	
	}
	
	/**
	 * Sends a message to the progress listener, as a warning when isWarning is set, and to the log
	 * file; either target may be null and is then skipped.
	 */
	protected  void showMessage(ProxyCallbackProgressListener proxyPL, ProcessLogFile logFile, String message,boolean isWarning) throws ServerArchipelException 
	{
		if(proxyPL!=null)
		{
			if(isWarning)
				proxyPL.setWarningMessage(message);
			else
				proxyPL.setMessage(message);
		}
		if(logFile!=null)
			logFile.addMessageLine(message);
	
	}

	// Sums the gross amounts (net plus tax, each rounded to 2 decimals) of the lines that are not tax lines.
	private double getHeaderAmountFromLines(ArrayList lines,boolean isConsolidated) 
	{
		// Example: a line of 33.333 at 21% gives tax 6.99993, and 33.33 plus 7.00 adds 40.33.
		// Lines whose tax info cannot be read are skipped, and a missing tax rate counts as tax 0.
		Iterator iterator = lines.iterator();	
		ARTransLedgerAccounts transLine;
		double headerAmount=0.0;
		while(iterator.hasNext())
		{
			transLine=(ARTransLedgerAccounts)iterator.next();
			ArrayList taxInfo;
			boolean taxCode=false;
			try {
				taxInfo = pdARTransaction.getTaxInfo(transLine.getArtransaction().getID(),transLine.getLedgerAccount().getID(),isConsolidated);
			} catch (Exception e) {
				taxInfo=null;
			}
			
			// Entry 2 above zero marks a tax line, which adds nothing because its tax is already
			// counted through the rate of the other lines.
			if(taxInfo!=null && taxInfo.size()>0 && ((Integer)taxInfo.get(2)).intValue()>0)
				taxCode=true;
			if(taxInfo!=null && !taxCode)
			{
				double amount = transLine.getAmount();				
				double taxPerc=0.0;
				double taxAmount=0.0;
				double sum=0.0;
				try
				{
					taxPerc = (Double)taxInfo.get(1);
					taxAmount+=amount*taxPerc/100.0;
				}
				catch (Exception e) {
					taxAmount=0.0;
				}
				sum = ABSUtil.round(amount,2)+ABSUtil.round(taxAmount,2);
				headerAmount+=sum;
			}
		}
		return headerAmount;
	}

	/**
	 * 
	//exportAccount - Defines what account to be exported - +0 no, +1 - all debtors, +2- only for those exported invoices 
	 * @param pl
	 * @param arTransactions
	 * @param period
	 * @param exportAccount
	 * @throws ServerArchipelException
	 */
	public void exportTransactionsExact(CallbackObject pl, ArrayList arTransactions,  int period, int exportAccount) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		proxyPL.startProcess();
		
		String exportDir = getStringSystemSetting("FINEXPORTDIRECTORY");
		String exportFile = getStringSystemSetting("FINEXPORTFILENAME");
		String exportAccFileName = getStringSystemSetting("FINEXPACCFILENAME");
		boolean exportLegacyCode = getBooleanSystemSetting("FINEXPORTLEGACYCODE");
		boolean bExportVat = getBooleanSystemSetting("EXPORTVAT");

		 
		 // The export file is only created here; start below opens it without column headings. The
		 // process log gets its headings through addHeader right away.
		 ProcessLogFile exportFileLog = new ProcessLogFile(exportDir, exportFile);
		 ProcessLogFile logFile = new ProcessLogFile("ExportInvoices");
		 ProcessLogFile exportAccFile = null;
		 boolean hasNotExportedChilds = false;
		 boolean hasConsolidatedInvoices = false;
		 ArrayList notExportedChilds = new ArrayList();
		 ArrayList notExportedConsTrans = new ArrayList();
		 logFile.addHeader();
		 
		 double totalGross = 0;
		 double totalVAT = 0;
		 double totalNet = 0;
		 boolean isConsolidated = false;
		 
		
		try{
			// bookkeeping system 9 is Exact Online
			isExactOnline = getIntSystemSetting("BOOKKEEPINGSYSTEM") == 9;
			 
			if (exportAccount == 0)
				proxyPL.setNoOfUnitsBar(1);
			else if (usePWB)
				proxyPL.setNoOfUnitsBar(3);
			else
				proxyPL.setNoOfUnitsBar(2);
			
			ArrayList accounts = new ArrayList();
			ArrayList clients = new ArrayList();
			proxyPL.setNoOfSubunitsBar(arTransactions.size());
			proxyPL.setMessage(res.getString(" proxyPL_Message"));
			proxyPL.setMessage(res.getString("Started_at") +
			ABSUtil.getDateTime());
			proxyPL.setMessage("----------------------------------------------------------------------");
			proxyPL.setMessage(ABSUtil.LeftPad(res.getString("Invoice"),12) +
			ABSUtil.LeftPad(res.getString("Date"),12) +
			ABSUtil.LeftPad(res.getString("Customer_1"),12) +
			ABSUtil.LeftPad(res.getString("Gross_Amount"),12) +
			ABSUtil.LeftPad(res.getString("VAT_Amount"),12) +
			ABSUtil.LeftPad(res.getString("Net_amount"),12));

			exportFileLog.start();
		   	
			ArrayList allChilds = new ArrayList();
			for (Iterator it = arTransactions.iterator(); it.hasNext();){
				ARTransaction at = (ARTransaction)it.next();
				pdARTransaction.load(at);
				if (at.getInvoiceHeader() != null)
					pdInvoiceHeader.loadInfo(at.getInvoiceHeader());
				
				int decimals = 2;
				ArrayList lines = new ArrayList();
				ArrayList childs = null;
				isConsolidated = false;
				// A transaction with a parent is consolidated. A child is noted and skipped; a
				// parent is deferred when getAllChildTransactions with status 0 returns children,
				// and otherwise exports the lines of all children together.
				if (at.getParentARTransaction() != null) {
					isConsolidated = true;
					if (at.getParentARTransaction().getID() != at.getID()) { //this is a child invoice
						notExportedChilds.add(Long.valueOf(at.getID()));
						continue;
					}
					childs = pdARTransaction.getAllChildTransactions(at.getID(), -1);
					ArrayList notProcessedChilds = pdARTransaction.getAllChildTransactions(at.getID(), 0);
					if (notProcessedChilds == null ) notProcessedChilds = new ArrayList();
					if (childs == null) childs = new ArrayList();
					allChilds.addAll(childs);
					
					if (notProcessedChilds.size() > 0) {
						notExportedConsTrans.add(at);
						continue;
					}
					lines = pdARTransLedgerAccounts.loadAllForConsolidatedInvoice(at.getID());
					hasConsolidatedInvoices = true;
				}else {
					isConsolidated = false;
					lines = pdARTransLedgerAccounts.loadAll(at.getID());
				}
				
				// VAT follows the delivery customer; when it cannot be loaded the failure is
				// logged and the customer counts as not taxable.
				boolean isCustTaxable = false;
				try {
					Customer cust = new Customer(at.getDelToCustomerLink().getID());
					pdCustomer.loadInfo(cust);
					isCustTaxable = cust.isTaxable();
				}catch(Exception ex) { ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());};

				// With EXPORTVAT the header carries the transaction amount. Without it, taxable
				// customers get the sum of the non-tax lines plus their tax from
				// getHeaderAmountFromLines, and others get 0.
				double amtLines = at.getAmount();
				if (!bExportVat)  //we do not need the VAT otherwise
					if (isCustTaxable)
						amtLines = getHeaderAmountFromLines(lines, isConsolidated);
					else
						amtLines = 0;

				
				ExportExact exportLine = new ExportExact(isExactOnline);
				processHeader(at, exportLine, period, amtLines, isExactOnline);
				exportFileLog.addMessageLine(   isExactOnline?exportLine.writeLineOnline(bExportVat): exportLine.writeLine());
				
				// exportAccount 2 collects each bill-to debtor once, with billing info loaded;
				// missing billing info is logged and handled and the debtor is still kept.
				if (exportAccount == 2){
					Debtor billToCustomer = new Debtor(at.getBillToCustomerLinK().getID());
					billToCustomer.setCustomerBillingInfo(new CustomerBillingInfo(billToCustomer.getID()));
					pdCustomer.loadInfo(billToCustomer);
					try {
						pdCustomerBillingInfo.loadInfo(billToCustomer.getCustomerBillingInfo());
					}catch (  NoDataFoundException  ee) {
						showMessage(proxyPL, logFile, res.getString("Debtor") + " " + billToCustomer.getNumber() + " " + billToCustomer.getName() + " " + res.getString("msgNoBillingInfo") );
						ExceptionHandlerServer.handle(ee);
					}
					
					if (!accounts.contains(billToCustomer))
						accounts.add(billToCustomer);
					
					}
				
				// A PWB client is collected only when the lookup for the client link returns
				// exactly one debtor.
				if (usePWB && exportAccount == 2
						&& at.getClientLink() !=null){
						ArrayList list = pdClientBillingInfo.getAllDebtorsForBookkeeppingFibu( at.getClientLink().getID());
						if (list != null && list.size()==1){
							Client client = (Client)list.get(0);
							if (client != null && !clients.contains(client))
								clients.add(client);
							}
					}
				
				//loop and write lines
				int lineNumber = 1;
				
				for (Iterator it1 = lines.iterator(); it1.hasNext();){
					ARTransLedgerAccounts atla = (ARTransLedgerAccounts)it1.next();
					exportLine = new ExportExact(isExactOnline);
					boolean isVatLine = false;
					ArrayList exportInfo = pdARTransaction.getTaxInfo( atla.getArtransaction().getID(), atla.getLedgerAccount().getID(), isConsolidated);
					// Without EXPORTVAT, lines whose tax info entry 2 is above zero are tax lines
					// and are left out, and line numbers count only the written lines, starting at
					// 1 after header 0.
					if (!bExportVat && (exportInfo != null) && (exportInfo.size() > 0) && ((Integer)exportInfo.get(2)).intValue() > 0) {
						isVatLine = true;
					}
					
					if (!isVatLine) {
						processLine(at, atla, exportLine, period, lineNumber, bExportVat, at.getCurrency(), exportInfo, isCustTaxable, isExactOnline);
						exportFileLog.addMessageLine(  isExactOnline?exportLine.writeLineOnline(bExportVat): exportLine.writeLine());
						lineNumber++;
					}
				}

				//finally set the status on the invoice (2 = exported)
				at.setExportStatus(2);
				pdARTransaction.store(at);
				if (at.getParentARTransaction() != null)
					if (at.getParentARTransaction().getID() == at.getID()) { //this is parent invoice. Set status on all invoices
							if (childs == null) childs = new ArrayList();
						for (Iterator itC = childs.iterator(); itC.hasNext();) {
							ARTransaction child = (ARTransaction)itC.next();
							child.setExportStatus(2);
							pdARTransaction.store(child);
						}
					}
				// Amount and tax are rounded to two decimals after the store, so the rounded
				// values go only to the log line and the totals.
				at.setAmount(ABSUtil.round(at.getAmount(), decimals));
				at.setTaxAmount(ABSUtil.round(pdARTransaction.getTaxAmount(at), decimals ));
				
				double gross = at.getAmount();
				double vat = at.getTaxAmount();
				double net =ABSUtil.round(gross - vat, 6);
				Date arTransactionDate = at.getArtransactionDate();
				if (at.getInvoiceHeader() != null)
					arTransactionDate = at.getInvoiceHeader().getInvoiceDate();  //set the new invoice date
					
				logFile.addLine(at.getInvoiceNumber(), arTransactionDate, at.getBillToCustomerLinK().getCustomerNumber(), gross, vat, net);
				
				proxyPL.setMessage(ABSUtil.LeftPad(at.getInvoiceNumber() + "",12) +
						ABSUtil.LeftPad(arTransactionDate.toString(),12) +
						ABSUtil.LeftPad(at.getBillToCustomerLinK().getCustomerNumber() + "",12) +
						ABSUtil.LeftPad(gross + "",12) +
						ABSUtil.LeftPad(vat + "", 12) +
						ABSUtil.LeftPad(net + "", 12));
				
				totalGross += gross;
				totalVAT += vat;
				totalNet += net;
				
				proxyPL.incrementSubUnitsBar();
			} //for AR Transactions
			
			showMessage(proxyPL, logFile, "------------------------------------------------------------------------");
			
			totalGross = ABSUtil.round(totalGross, 6);
			totalVAT = ABSUtil.round(totalVAT, 6);
			totalNet = ABSUtil.round(totalNet, 6);
			
			showMessage(proxyPL, logFile, 
					ABSUtil.rightPad(res.getString("Total_"), 36, ' ') +
					ABSUtil.LeftPad(totalGross + "",12) +
					ABSUtil.LeftPad(totalVAT + "", 12) +
					ABSUtil.LeftPad(totalNet + "" , 12)
					);
			
			proxyPL.incrementBar();
			
			
			//now print out all consolidated invoices that were not exported because of not processed childs
			
			if (notExportedConsTrans!= null && notExportedConsTrans.size() > 0) {
				showMessage(proxyPL, logFile, "\r\n" );
				showMessage(proxyPL, logFile, res.getString("msgNotProcessedChilds"), true);
				for (Iterator itC = notExportedConsTrans.iterator(); itC.hasNext();) {
					ARTransaction cons = (ARTransaction)itC.next();
					showMessage(proxyPL, logFile, "    " + cons.getInvoiceNumber(), true);
				}
			}
			
			
			//child invoices that were not exported
			for (Iterator itC = notExportedChilds.iterator(); itC.hasNext() && !hasNotExportedChilds;) {
				long childID = ((Long)itC.next()).longValue();
				boolean found = false;
				for (Iterator itC1 = allChilds.iterator(); itC1.hasNext() && !found;) {
					ARTransaction arT = (ARTransaction)itC1.next();
					if (arT.getID() == childID) found = true;
				}
				if (found) itC.remove();
			}
			hasNotExportedChilds = (notExportedChilds != null && notExportedChilds.size() > 0);
			
			if (hasNotExportedChilds) {
				showMessage(proxyPL, logFile, "\r\n");
				
				showMessage(proxyPL, logFile, res.getString("msgNotExportedChilds"), true);
				showMessage(proxyPL, logFile, "\r\n");
			}
			
		// With exportAccount 0 the method returns here; finally still closes the files.
		if (exportAccount == 0) return;

		if (exportAccount == 1) {
			// exportAccount 1 replaces the collected debtors and clients with all of them; -1 asks
			// for every client debtor.
			accounts = pdCustomer.getAllDebtors();
			if (usePWB)
				clients = pdClientBillingInfo.getAllDebtorsForBookkeeppingFibu(-1L);
			}
		
		 exportAccFile = new ProcessLogFile(exportDir, exportAccFileName);
		exportAccFile.start();
		
		showMessage(proxyPL, logFile, "");
		showMessage(proxyPL, logFile, res.getString("Export_Accounts1"));
		showMessage(proxyPL, logFile, res.getString("Started_at") +
				ABSUtil.getDateTime());
	
		showMessage(proxyPL, logFile, "------------------------------------------------------------------------");
		showMessage(proxyPL, logFile, 	ABSUtil.LeftPad( res.getString("Number1_"),12) +"    " +
			res.getString("Debtor_Name") );
		showMessage(proxyPL, logFile, "------------------------------------------------------------------------");

		proxyPL.setNoOfSubunitsBar(accounts.size());
		for (Iterator it = accounts.iterator(); it.hasNext();){
			Debtor debtor = (Debtor)it.next();
			// Debtors from getAllDebtors are filled here; those from exportAccount 2 were filled
			// in the invoice loop.
			if (exportAccount == 1) {
				debtor.setCustomerBillingInfo(new CustomerBillingInfo(debtor.getID()));
				pdCustomer.loadInfo(debtor);
				try {
					pdCustomerBillingInfo.loadInfo(debtor.getCustomerBillingInfo());
				}catch (  NoDataFoundException  ee) {
					showMessage(proxyPL, logFile, res.getString("Debtor") + " " + debtor.getNumber() + " " + debtor.getName() + " " + res.getString("msgNoBillingInfo") );
					ExceptionHandlerServer.handle(ee);
				 }
			}
			
				String line =    getEXACTDebtorAsString(debtor, exportLegacyCode);
			
				exportAccFile.addMessageLine(line);
				showMessage(proxyPL, logFile, ABSUtil.LeftPad( debtor.getNumber() + "",12) +
					"    " 	+ debtor.getName());
			
			 
			proxyPL.incrementSubUnitsBar();
			it.remove();
		}
	proxyPL.incrementBar();

	//for PWB
	if (usePWB){
		// A null client list from the lookup becomes empty so the loop below writes nothing.
		if (clients == null) clients = new ArrayList();
		Iterator it = clients.iterator();
		proxyPL.setNoOfSubunitsBar(clients.size());
		while (it.hasNext()){
			Client client = (Client)it.next();
			String line = getEXACTPwbDebtorAsString(client, exportLegacyCode);
			
			exportAccFile.addMessageLine(line);
			showMessage(proxyPL, logFile, ABSUtil.LeftPad( client.getBillingInfo().getDebtorNr() + "",12) +
					"    " + client.getName());
			proxyPL.incrementSubUnitsBar();
			it.remove();
		}
		proxyPL.incrementBar();
	}
	showMessage(proxyPL, logFile, res.getString("Finished_at_") +
										  ABSUtil.getDateTime());
			
		}catch(ProcessCancelledException ece ) {
			
		}catch(ServerArchipelException ex ) {
			proxyPL.setErrorMessage(res.getString(" proxyPL_ErrorMessage3") + ex.getOriginalMessage()) ;
			ExceptionHandlerServer.handleWithLogOnly(ex, "Export EXACT");
			
		}catch(Exception ex ) {
			proxyPL.setErrorMessage(res.getString(" proxyPL_ErrorMessage3") + ex.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(ex, "Export EXACT");
			
		}finally {
			exportFileLog.end();
			if (exportAccFile != null)
				exportAccFile.end();
			proxyPL.endProcess(session);
			logFile.end();
			
		}
	}
	

	
	/**
	 * Processes each transaction with pdARTransaction.processTransaction and accepts it when the
	 * returned total matches its amount at 6 decimals, or always for a consolidated parent.
	 * Accepted transactions get status 1 and are committed one by one; others are rolled back and
	 * reported. Exceptions other than a cancel leave through finally after the totals are written.
	 */
	public void processTransactions(ProxyCallbackProgressListener proxyPL, ArrayList arTransactions) throws Exception {
		ProcessLogFile log = new ProcessLogFile(res.getString("ProcessInvoices"));
		double totalValue;
		ARTransaction at;
		boolean processAR;
		String strLine = "";
		double totalGross = 0;
		double totalVAT = 0;
		double totalNet = 0;
		try {
			if (proxyPL != null){
				proxyPL.setNoOfUnitsBar(arTransactions.size());
				proxyPL.setMessage(res.getString(" proxyPL_Message2"));
				proxyPL.setMessage(res.getString("Started_at") + ABSUtil.getDateTime());
				proxyPL.setMessage("----------------------------------------------------------------------");
				proxyPL.setMessage(ABSUtil.LeftPad(res.getString("Invoice"),12) +
						ABSUtil.LeftPad(res.getString("Date"),12) +
						ABSUtil.LeftPad(res.getString("Customer_1"),12) +
						ABSUtil.LeftPad(res.getString("Gross_Amount"),12) +
						ABSUtil.LeftPad(res.getString("VAT_Amount"),12) +
						ABSUtil.LeftPad(res.getString("Net_amount"),12));
			}

			log.addHeader();
				
			for (Iterator it = arTransactions.iterator(); it.hasNext();){
					at = (ARTransaction)it.next();
					pdARTransaction.load(at);
					totalValue = pdARTransaction.processTransaction(at);
					processAR = true;
					// A consolidated parent is accepted whatever its total; others compare at 6
					// decimals, e.g. 121.0000001 and 121.0 match, while 121.01 and 121.0 do not.
					if (at.getParentARTransaction() != null && at.getParentARTransaction().getID() == at.getID())
						processAR = true;
					else
						processAR = ABSUtil.round(totalValue, 6) ==  ABSUtil.round(at.getAmount(), 6);
					if (processAR) {
						// 1 = processed
						at.setExportStatus(1);
						pdARTransaction.store(at);
							Transaction.commit();
						double gross = ABSUtil.round(at.getAmount(), at.getCurrency().getInvoiceAmountDecimals());
						double vat = ABSUtil.round(at.getTaxAmount(), at.getCurrency().getInvoiceAmountDecimals());
						double net =ABSUtil.round(gross - vat, 6) ;
						strLine = ABSUtil.LeftPad( at.getInvoiceNumber() +"",12) +
								ABSUtil.LeftPad(at.getArtransactionDate().toString(),12) +
								ABSUtil.LeftPad(at.getBillToCustomerLinK().getCustomerNumber() + "",12) +
								ABSUtil.LeftPad(gross + "",12) +
								ABSUtil.LeftPad(vat + "",12) +
								ABSUtil.LeftPad(net + "",12);
						if (proxyPL != null) {	
							proxyPL.setMessage(strLine);
						}
						log.addLine(at.getInvoiceNumber(), at.getArtransactionDate(), at.getBillToCustomerLinK().getCustomerNumber(), gross, vat, net);
						totalGross += gross;
						totalVAT += vat;
						totalNet += net;
					}else {
						// The rollback undoes what processTransaction did for this transaction
						// only, since every accepted one before it was already committed.
						Transaction.rollback();
						if (proxyPL != null) {
							proxyPL.setMessage(at.getInvoiceNumber() + res.getString(" proxyPL_Message3"));
						}
						log.addMessageLine(at.getInvoiceNumber() + res.getString(" proxyPL_Message3"));
					}
					
					if (proxyPL != null)
						proxyPL.incrementBar();
				}
			
			showMessage(proxyPL, log, "------------------------------------------------------------------------");
			
			totalGross = ABSUtil.round(totalGross, 6);
			totalVAT = ABSUtil.round(totalVAT, 6);
			totalNet = ABSUtil.round(totalNet, 6);
			
			showMessage(proxyPL, log, ABSUtil.rightPad(res.getString("Total_"), 36, ' ') +
					ABSUtil.LeftPad(totalGross + "",12) +
					ABSUtil.LeftPad(totalVAT + "", 12) +
					ABSUtil.LeftPad(totalNet + "" , 12)
					);
			
			
		}catch(ProcessCancelledException pce) {
			// On cancel the uncommitted work of the current transaction is rolled back; earlier
			// transactions stay committed.
			Transaction.rollback();
		}finally {
			// Written in every case, so after a normal run the totals appear twice in the log, the
			// first time through showMessage.
			log.addMessageLine(ABSUtil.LeftPad(res.getString("Total_"), 36) +
					ABSUtil.LeftPad(totalGross + "",12) +
					ABSUtil.LeftPad(totalVAT + "", 12) +
					ABSUtil.LeftPad(totalNet + "", 12)
					);
			log.end();
		}
		return ;
	}

    private void processHeader(ARTransaction at, ExportExact exportLine, int period, double amountLines, boolean isExactOnline) throws Exception {
        exportLine.lineNumber = 0;
        exportLine.typeOfBooking = "V";
        exportLine.journal =  session.getCurrentBusinessUnit().getPlant().getCountry().getJournalCode();

        exportLine.period =  String.valueOf(period);

        String year = String.valueOf(ABSUtil.getYearNumber(at.getArtransactionDate()));
        exportLine.financialYear = year.substring(year.length()-2);

        exportLine.bookingTransaction = String.valueOf(at.getInvoiceNumber());

        if(!isExactOnline){
            // Classic Exact gets the customer number padded by LeftPad to 6 characters plus the
            // name; Exact Online gets the plain number plus the name.
            exportLine.description =  ABSUtil.LeftPad(String.valueOf(at.getDelToCustomerLink().getCustomerNumber()), 6) + " " +
                                       at.getDelToCustomerLink().getName();
        } else {
            exportLine.description =  String.valueOf(at.getDelToCustomerLink().getCustomerNumber()) +" "+at.getDelToCustomerLink().getName();
        }
        Date arTransactionDate = at.getArtransactionDate();
        if(at.getInvoiceHeader() != null) {
            arTransactionDate = at.getInvoiceHeader().getInvoiceDate();
        }
        exportLine.date = formatDate(arTransactionDate);

        exportLine.ledgerAccNr = " ";

        // The client's PWB debtor number is used when it is not 0 and not negative, e.g. -999
        // fails the check below and the bill-to customer number is used instead. A failed lookup
        // is handled and also falls back.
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

        // ZEM leaves the flag empty; otherwise J marks a currency other than the plant country's
        // default and N the default one.
        if(isZem){
            exportLine.processInCurrency = "";
        }else if(session.getCurrentBusinessUnit().getPlant().getCountry().getDefaultCurrency().getID() != at.getCurrency().getID()){
            exportLine.processInCurrency = "J";
        }else{
            exportLine.processInCurrency = "N";
        }

        // EDE writes no currency code or rate; all others write the transaction currency's code
        // and exchange rate.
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
        // Entry 2 above zero in the tax info marks the ledger account as a tax line.
        if(exportInfo != null && exportInfo.size() > 0 && ((Integer) exportInfo.get(2)).intValue() > 0){
            isVATLine = true;
        }
        String exportCodeTax = null;
        String taxGroupId = null;
        double taxRate = 0;
        // With EXPORTVAT, tax lines carry their own amount as VAT amount. RAS with a taxable
        // customer and a tax group takes the group's export code; others take the code from entry
        // 0 of the tax info, but only on tax lines, and 0 elsewhere.
        if (bExportVat) {
            //---------------------------------------------
            // vat code taken from the ledger account's tax group
            //---------------------------------------------
            if(isRAS && isCustTaxable && atLedgerAcc.getLedgerAccount().getTaxGroup() != null){
                taxGroupId = String.valueOf(atLedgerAcc.getLedgerAccount().getTaxGroup().getID());
                if(!"".equals(taxGroupId)) {
                    try {
                        exportLine.vatCode = String.valueOf(atLedgerAcc.getLedgerAccount().getTaxGroup().getExportCode());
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
                   // ZEM and EDE always write a VAT amount of 0.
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
            // Without EXPORTVAT only non-tax lines reach this point, and their VAT is the line
            // amount times the rate, rounded to two decimals, e.g. 100 at 21 gives 21.0.
            if(exportInfo == null || !isVATLine) {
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
        // EDE always gets VAT code 0, whatever was set above.
        if(isEDE){
            exportLine.vatCode = "0";
        }
        return bIsTax;
    }    

    /**
     * Reads a plant setting; a failure goes to ExceptionHandlerServer.handle with a localized
     * message, and when that returns normally the caller gets null.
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

    /**
     * Same as getStringSystemSetting for booleans; a failed read that is handled without throwing
     * returns false.
     */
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

    /**
     * Same as getStringSystemSetting for integers; a failed read that is handled without throwing
     * returns 0, which makes CREDITSQUEEZETYPE write 0.00 discounts and FINEXPORTFILENAMESUFFIX
     * keep the plain name.
     */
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
     * Exact Online gets ddMMyyyy, classic Exact ddMMyy.
     */
    private String formatDate(Date date) {
        if(isExactOnline) {
            return formatDate(date, 4);
        }
        return formatDate(date, 2);
    }

    /**
     * Day and month are zero-padded to two digits and the year is cut to its last yearLength
     * digits, e.g. day 5 of month 3 gives 0503 followed by the year digits.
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
     * Writes one text file line by line with CRLF endings in the export charset. The one-argument
     * constructor makes a process log in the processes subfolder of the log folder, named after
     * the process plus a timestamp, with start and finish lines. The two-argument constructor
     * makes an export file with exactly the given name and no extra lines. Files open lazily and
     * are overwritten, not appended to.
     */
    private class ProcessLogFile {

        private String path = "";
        private String fileName = "";
        private final String startMsg;
        private OutputStreamWriter fileOutput = null;
        private boolean noAditionalInfo = false;

        /**
         * A folder that cannot be created is only logged; the failure shows up later when start
         * tries to open the file.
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
         * Process logs get a finish line before closing; export files are closed as they are. A
         * file that was never opened is left alone.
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

        /**
         * The first write on an unopened file opens it and writes the column headings, so the
         * export methods call start themselves before writing data to keep the headings out of
         * export files.
         */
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

        /**
         * Opening truncates an existing file. A failure, such as an unknown charset name, leaves
         * fileOutput null, so later writes fail inside their own try and go to
         * ExceptionHandlerServer.handle.
         */
        private void start() throws ServerArchipelException {
            try {
                Charset asciiCharset = Charset.forName(charsetName);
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
         * Writes one log line with the six columns padded to 12 characters, then an empty line.
         */
        private void addLine(long invoiceNr, Date invoiceDate, long custNr, double grossAmount, double vatAmount, double netAmount) throws ServerArchipelException {
            addMessageLine(ABSUtil.LeftPad(""+invoiceNr, 12, ' ') + ABSUtil.LeftPad(invoiceDate.toString(), 12) + ABSUtil.LeftPad(""+custNr, 12) + ABSUtil.LeftPad(""+grossAmount, 12) + ABSUtil.LeftPad(""+vatAmount, 12) + ABSUtil.LeftPad(""+netAmount, 12));
            addNewLine();
        }

        /**
         * Opens the file when needed, then writes a rule, the tab-separated column headings and a
         * second rule, with empty lines between them.
         */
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
