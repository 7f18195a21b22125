package obvatia.bl.billing;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.Debtor;
import obvatia.bl.pwb.Client;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDContactPerson;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerBillingInfo;
import obvatia.dal.customer.IPDPaymentTerms;
import obvatia.dal.customer.PDCountry;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.pwb.IPDClientBillingInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class BookkeepingSystem implements MethodObject
{
    private ABSResourceBundle res;
    protected static char SEPARATOR = ';';
    protected Session session = AppServer.getCurrentSession();
    protected IPDAddress pdAddress;
    protected IPDARTransaction pdARTransaction;
    protected IPDInvoiceHeader pdInvoiceHeader;
    protected IPDTaxGroup pdTaxGroup;
    protected IPDBusinessUnit pdBusinessUnit;
    protected IPDContactPerson pdContactPerson;
    protected IPDCurrency pdCurrency;
    protected IPDCustomer pdCustomer;
    protected IPDCountry pdCountry;
    protected IPDCustomerBillingInfo pdCustomerBillingInfo;
    protected IPDPaymentTerms pdPaymentTerms;
    protected IPDClientBillingInfo pdClientBillingInfo;

    protected DecimalFormat floatFormat;
    protected SimpleDateFormat dateFormatFile;
    protected SimpleDateFormat dateFormatFileTimestamp;
    private Date currentDate = null;
    private boolean usePWB;
    private boolean isPHS;
    private boolean isRUS;
    protected int decimalSeparator;
    private String exportClientFileName = "_";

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

            // The export stops with a message when no default laundry bank is set; the finally
            // block still ends the progress process.
            if (getDefaultLaundryBank() == null)
            {
                proxyPL.setErrorMessage(res.getString("msgDefaultLaundryBank"));
                return;
            }

            boolean isTaxDefinitionUS = AppServer.getInstance().isTaxDefinitionUS(session);

            // With US tax definition the export runs only when at most one country is taxable.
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

            // Suffix 0 keeps the configured name. 1 adds a date and 2 a timestamp before the
            // extension, which is always written as lower-case ".csv". For example, "FIBU.CSV"
            // becomes "FIBU_<date>.csv". A name with no .CSV/.csv after its first character gets
            // the suffix and ".csv" appended. Any other suffix value leaves exportFile null and
            // fails at exportFile.start().
            if (suffix == 0)
                exportFile = new ProcessLogFile(exportDirName, exportFileName);
            else if (suffix == 1)
            {
                int idx = exportFileName.indexOf(".CSV");
                // Index 0 is treated as not found, so a name that starts with ".CSV" is tried
                // again with the lower-case form.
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
            logFile = new ProcessLogFile("ExportInvoices");
            logFile.start();

            // Progress bar units: 1 for invoices only, 2 with accounts, 3 with accounts and PWB
            // clients.
            if (exportAccount == 0)
                proxyPL.setNoOfUnitsBar(1);
            else if (usePWB)
                proxyPL.setNoOfUnitsBar(3);
            else
                proxyPL.setNoOfUnitsBar(2);

            ArrayList accounts = new ArrayList();
            ArrayList clients = new ArrayList();

            if (bookKeepingSystem != 6) //not aspect4
                showMessage(proxyPL, logFile, res.getString("Export_AR_Invoices_to"));
            else
            {
                showMessage(proxyPL, logFile, res.getString("ExportARInvoices_Aspect4"));

                // SEPARATOR is static, so switching it to a comma here also holds for later
                // exports in this JVM until something resets it.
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

            Country defaultTaxableCountry = pdCountry.getTaxableCountry();

            // Without a taxable country, an ID of -1 is used so that the tax-group lookup and the
            // country comparison below still work.
            if (defaultTaxableCountry == null)
                defaultTaxableCountry = new Country(-1L);

            ArrayList taxPercentages = pdTaxGroup.loadTaxGroupsForCountry(defaultTaxableCountry.getID());
            Client arTransClient = null;
            proxyPL.setNoOfSubunitsBar(arTransactions.size());

            for (Iterator it = arTransactions.iterator(); it.hasNext();)
            {
                ARTransaction at = (ARTransaction) it.next();
                arTransClient = null;
                pdARTransaction.loadInfo(at);
                Debtor billToCustomer = new Debtor(at.getBillToCustomerLinK().getID());
                Customer delToCustomer = new Customer(at.getDelToCustomerLink().getID());
                billToCustomer.setCustomerBillingInfo(new CustomerBillingInfo(billToCustomer.getID()));
                // The tax amount is rounded to the currency's invoice decimals before it is
                // exported and logged.
                at.setTaxAmount(ABSUtil.round(pdARTransaction.getTaxAmount(at), at.getCurrency().getInvoiceAmountDecimals()));
                InvoiceHeader invoiceHeader = at.getInvoiceHeader();

                if (invoiceHeader != null)
                    pdInvoiceHeader.loadInfo(invoiceHeader);

                pdBusinessUnit.loadInfo(at.getBusinessUnit());
                pdCurrency.loadInfo(at.getCurrency());
                pdCustomer.loadInfo(billToCustomer);
                pdCustomer.loadInfo(delToCustomer);

                ContactPerson phsContactPerson = null;

                if (isPHS)
                {
                    phsContactPerson = pdContactPerson.getContactPersonForPHSFibuExport(delToCustomer.getID());
                    pdAddress.loadInfo(delToCustomer.getMailAddress());
                }

                // The tax percentages for the default country are loaded once before the loop;
                // other countries are loaded per transaction.
                if (billToCustomer.getCountry().getID() == defaultTaxableCountry.getID())
                    strVAT = getFormattedTaxPercentages(taxPercentages, at.getArtransactionDate(), decimalSeparator);
                else
                    strVAT = getFormattedTaxPercentages(pdTaxGroup.loadTaxGroupsForCountry(billToCustomer.getCountry().getID()), at.getArtransactionDate(), decimalSeparator);

                try

                {
                    // When the bill-to customer bills through a different debtor, that debtor's
                    // billing info is used instead. A missing billing record is logged and
                    // handled, and the export continues with this transaction.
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

                at.getBillToCustomerLinK().setCustomerNumber(billToCustomer.getNumber());

                // In mode 2 only debtors that occur on exported transactions are collected for the
                // account export, each once; mode 1 replaces this list with all debtors
                // afterwards.
                if (exportAccount == 2 && !accounts.contains(billToCustomer))
                    accounts.add(billToCustomer);

                boolean consolidatedInvoice = false;
                boolean childInvoice = false;

                long clientNumber = -1;

                if (invoiceHeader != null)
                {
                    if (at.getClientLink() != null && invoiceHeader.getInvoiceHeaderClient() != null && invoiceHeader.getInvoiceHeaderClient().getClient() != null)
                    {
                        arTransClient = invoiceHeader.getInvoiceHeaderClient().getClient();
                        pdClientBillingInfo.loadDetailsForFibu(arTransClient);

                        if (arTransClient.getBillingInfo() != null)
                            clientNumber = arTransClient.getBillingInfo().getDebtorNr();

                        // A PWB client is added only when exactly one debtor record comes back for
                        // it, so that no debtor is picked among several.
                        if (usePWB && exportAccount == 2)
                        {
                            ArrayList list = pdClientBillingInfo.getAllDebtorsForBookkeeppingSystem(at.getClientLink().getID());

                            if (list != null && list.size() == 1)
                            {
                                Client client = (Client) list.get(0);

                                if (client != null && !clients.contains(client))
                                    clients.add(client);
                            }
                        }
                    }

                    // A parent ID of -999 marks an invoice with no parent. A different parent ID
                    // makes this a child invoice, which is skipped here because it is exported
                    // under its consolidated parent; a parent ID equal to its own ID makes it the
                    // consolidated parent.
                    if (invoiceHeader.getParentInvoiceHeaderID() != -999L && invoiceHeader.getParentInvoiceHeaderID() != invoiceHeader.getID())
                        childInvoice = true;

                    if ((invoiceHeader.getParentInvoiceHeaderID() != -999L) && (invoiceHeader.getParentInvoiceHeaderID() == invoiceHeader.getID()))
                        consolidatedInvoice = true;
                }

                if (!childInvoice)
                {
                    // The country argument is -1 when the bill-to country is the default taxable
                    // country, and that country's ID otherwise.
                    exportHeaderAndLineFibu(true, exportFile, billToCustomer, delToCustomer, at, period, exportLegacyCode, strVAT, defaultTaxableCountry.getID() != billToCustomer.getCountry().getID() ? billToCustomer.getCountry().getID() : -1L, arTransClient, bookKeepingSystem, phsContactPerson, invoiceHeader);

                    if (consolidatedInvoice)
                    {
                        ArrayList arTransChildInvoice = pdARTransaction.getARTransactionsforChildInvoiceOfConsolidatedInvoice(at.getID());

                        if (arTransChildInvoice != null && arTransChildInvoice.size() > 0)
                        {
                            for (Iterator itc = arTransChildInvoice.iterator(); itc.hasNext();)
                            {
                                ARTransaction atc = (ARTransaction) itc.next();
                                pdARTransaction.loadInfo(atc);
                                invoiceHeader = atc.getInvoiceHeader();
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
                                // Child lines are written with the parent's bill-to debtor, VAT
                                // string, foreign-country ID and client, not the child's own, so
                                // the whole consolidated invoice books to one account. Only the
                                // delivery customer, contact person and header come from the
                                // child.
                                exportHeaderAndLineFibu(false, exportFile, billToCustomer, delTo, atc, period, exportLegacyCode, strVAT, defaultTaxableCountry.getID() != billToCustomer.getCountry().getID() ? billToCustomer.getCountry().getID() : -1L, arTransClient, bookKeepingSystem, phsContactPerson, invoiceHeader);
                            }
                        }
                    }

                    // Commits once per exported top-level invoice, after its children, so each
                    // invoice's loads and writes are committed together.
                    Transaction.commit();

                    double gross = at.getAmount();
                    double vat = at.getTaxAmount();
                    // Net is rounded to 6 places to hide floating-point noise, e.g. 119.00 - 19.00
                    // stays 100.0 rather than a value like 99.99999999999999. The same rounding is
                    // applied to the totals.
                    double net = ABSUtil.round(gross - vat, 6);

                    // The log shows the client's debtor number when one is set (greater than 0),
                    // else the bill-to customer number.
                    showMessage(proxyPL, logFile, ABSUtil.LeftPad("" + at.getInvoiceNumber(), 12) + ABSUtil.LeftPad(at.getArtransactionDate().toString(), 12) + ABSUtil.LeftPad("" + (clientNumber > 0 ? clientNumber : at.getBillToCustomerLinK().getCustomerNumber()), 12)
                            + ABSUtil.LeftPad("" + gross, 12) + ABSUtil.LeftPad("" + vat, 12) + ABSUtil.LeftPad("" + net, 12) );

                    totalGross += gross;
                    totalVAT += vat;
                    totalNet += net;
                }

                proxyPL.incrementSubUnitsBar();
            }

            proxyPL.incrementBar();
            showMessage(proxyPL, logFile, "------------------------------------------------------------------------");
            totalGross = ABSUtil.round(totalGross, 6);
            totalVAT = ABSUtil.round(totalVAT, 6);
            totalNet = ABSUtil.round(totalNet, 6);

            showMessage(proxyPL, logFile, ABSUtil.rightPad(res.getString("Total_"), 36, ' ') + ABSUtil.LeftPad("" + totalGross, 12) + ABSUtil.LeftPad("" + totalVAT, 12) + ABSUtil.LeftPad("" + totalNet, 12) );

            // exportAccount 0 ends after the invoices, so no account or client file is written.
            if (exportAccount == 0)
                return;

            // Mode 1 exports every debtor, plus every PWB client when usePWB is set.
            if (exportAccount == 1)
            {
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

                // Mode-1 debtors come unloaded from getAllDebtors and need their details and
                // billing info loaded here. Mode-2 debtors were already loaded in the invoice
                // loop.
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

                if (bookKeepingSystem == 6)
                    rowInfo = pdCustomer.getCustomerInfoForAspect4(debtor.getID());

                String line = getDebtorAsString(debtor, exportLegacyCode, rowInfo);
                exportAccFile.addMessageLine(line);
                showMessage(proxyPL, logFile, ABSUtil.LeftPad("" + debtor.getNumber(), 12) + "    " + debtor.getName());
                proxyPL.incrementSubUnitsBar();
                // Each entry is removed once written, so the list empties as the export goes.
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
            // All files are ended here even after an error or early return, so partial output is
            // still closed.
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

}
