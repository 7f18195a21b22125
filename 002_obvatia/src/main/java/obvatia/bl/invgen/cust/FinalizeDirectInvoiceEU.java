/*
 * Finalizes one customer invoice whose lines already exist. finalize first validates line prices,
 * drops zero lines where the settings allow it, and refreshes turnover groups. It then assigns the
 * invoice number, stamps the finalizing user, fills accept-giro fields, exports the PDF and
 * appendixes for email or fax, and runs the plant's invoice script. When turnover groups are in
 * use, it also books one debit AR transaction whose details sum amounts per turnover group and
 * business unit. The hash-map helpers build that sum under "turnoverGroupID||businessUnitID" keys.
 * tgRoundInvoiceAmnt, set in createARTransaction, carries the rounding turnover group into
 * createHashMapTurnoverGroups.
 */
package obvatia.bl.invgen.cust;

import obvatia.bl.Main;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionDetail;
import obvatia.bl.billing.AcceptGiroReferenceProcedures;
import obvatia.bl.billing.InvoiceAppendix;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineActivity;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.RunInvoiceDatabaseScripts;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceGenerationException;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.customer.IPDCurrencyExchangeRate;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.SendReportsFromServer;

import java.io.IOException;
import java.sql.Date;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring create a fresh instance for each lookup, so the session and
 * resource bundle captured in the field initializers belong to whichever session is current when
 * the bean is obtained.
 */
@Service
@Scope("prototype")
public class FinalizeDirectInvoiceEU {

    /**
     * Taken once at construction; all business-unit, plant and language lookups below read this
     * session rather than the invoice's own business unit, unless stated otherwise.
     */
    protected Session session = AppServer.getCurrentSession();
    /**
     * Messages for logs and exceptions are localized to the language of the session captured
     * above.
     */
    protected ABSResourceBundle res = ABSResourceBundle.getBundle("InvoiceGenerator_Res", ABSUtil.getLocale(session.getCurrentLanguage().getCode()));
    /**
     * Data-layer interfaces used to read and write invoices, AR transactions, customers, lines,
     * tax groups, countries, currencies, plants and exchange rates; none of them is assigned in
     * the code shown.
     */
    protected IPDInvoiceHeader pdInvoiceHeader;
    protected IPDARTransaction pdARTransaction;
    protected IPDCustomer pdCustomer;
    /**
     * Set by finalize from its argument; every helper reads settings, invoice entities and the
     * parent generator's logs through it, so finalize must run before them.
     */
    protected AbstractCustomerInvoiceGenerator cig;
    protected IPDInvoiceLine pdInvoiceLine;
    /**
     * Filled only by createARTransaction when invoice rounding is active;
     * createHashMapTurnoverGroups skips the rounding entry while it is still null.
     */
    protected TurnoverGroup tgRoundInvoiceAmnt;
    private IPDBusinessUnit pdBusinessUnit;
    private IPDTaxGroup pdTaxGroup;
    private IPDCountry pdCountry;
    private IPDCurrency pdCurrency;
    private IPDPlant pdPlant;
    private IPDCurrencyExchangeRate pdCurrencyExchangeRate;
    public final static String TAB = "\t";
    public final static String SPACE = " ";
    public final static String COMMA = ", ";
    public final static String NEWLINE = "\r\n";
    public final static String POINTS = ":";
    /**
     * Compared with the tax-definition setting to switch on the US tax-authority path in
     * checkPricesAndTurnoverGroups.
     */
    protected final static String TAX_US = "US";


    /**
     * Runs the steps in a fixed order: validation, numbering, finalization stamp, accept-giro,
     * export, AR booking. Failed validation throws before anything is numbered. Export errors are
     * only logged, so a failed PDF does not stop the AR transaction. When the method returns, it
     * returns true; other outcomes surface as exceptions.
     */
    protected boolean finalize(AbstractCustomerInvoiceGenerator customerInvoiceGenerator,
                               InvoiceHeader invoiceHeader,
                               InvoiceEntities invoiceEntities, boolean calledFromBatchDialog) throws ServerArchipelException {
        this.cig = customerInvoiceGenerator;

        // Beyond checking, this call deletes zero-amount lines and updates turnover groups, so the
        // later steps see the trimmed line list.
        if (!checkPricesAndTurnoverGroups(customerInvoiceGenerator, invoiceHeader, calledFromBatchDialog)) {
            customerInvoiceGenerator.write_debugMessage(1, "Error checking prices and turnover groups");
            throw new InvoiceGenerationException("Error checking prices and turnover groups");
        }

        // Skips numbering only when the finalize-zero-amount setting is on and the pre-billed
        // amount is exactly 0. The number comes from a sequence whose name prefix depends on
        // whether the batch dialog called this.
        if (!(customerInvoiceGenerator.getSettingOrModule().isbFinalizeZeroAmount() &&
                invoiceHeader.getPreBilledAmount() == 0)) {
            pdInvoiceHeader.updateInvoiceNumber(invoiceHeader,
                    calledFromBatchDialog ? "SEQ_CLIENTINVOICE_" : "SEQ_INVOICE_");
        }
        pdInvoiceHeader.updateFinalizationSystemUserAndTimestamp(invoiceHeader);

        // Accept-giro fields are filled only when a format is configured (non-zero) and something
        // is left to pay.
        if (customerInvoiceGenerator.getSettingOrModule().getAcceptGiroFormat() != 0
                && invoiceHeader.getPayThisAmount() > 0) fillAcceptGiroFields(invoiceHeader, this.cig);

        // Runs after numbering because the export and its error message use the invoice number.
        exportPDF(invoiceHeader);

        if (customerInvoiceGenerator.getSettingOrModule().isUseTurnoverGroup()) {
            // Loads plant details before createARTransaction reads the plant's rounding turnover
            // group.
            pdPlant.loadInfo(invoiceHeader.getInvoiceBusinessUnit().getPlant());
            createARTransaction(invoiceHeader);
        }
        return true;
    }

    /**
     * Exports the invoice PDF, and its printable appendixes, only for customers billed by email or
     * fax, then runs the invoice script if the plant has that module. Any exception in the export
     * or the script is logged and swallowed. The email and fax status columns are set to 1 only
     * when a PDF file name came back.
     */
    private void exportPDF(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        String pdfInvoiceFileName = null;
        Customer cust = (Customer) pdInvoiceHeader.getCustomerInfoForPrint(invoiceHeader);
        String sysSettingWeighingUnit = cig.getSettingOrModule().getWeightUnit();
        boolean sendInvoiceByEmail = cust.getCustomerBillingInfo().isSendInvoiceByEmail();
        boolean sendInvoiceByFax = cust.getCustomerBillingInfo().isSendInvoiceByFax();

        try {
    		/*
    		 * export the PDF of the invoice for further use
    		 * (i.e. send by email)
    		 */

            if (sendInvoiceByEmail || sendInvoiceByFax) {
                // The export folder is the plant-level PDFEXPORTPATH setting of the session's
                // current business unit.
                String pdfExportPath = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "PDFEXPORTPATH");

                SendReportsFromServer sendReportsFromServer = Main.getBean(SendReportsFromServer.class);
                sendReportsFromServer.initialize(pdfExportPath, 0);
                // The report run ID created here ties the exported report to this invoice's
                // parameters.
                long reportRunID = sendReportsFromServer.createReportParamForPeriodicalInvoice(invoiceHeader.getID(), 0);

                pdfInvoiceFileName = sendReportsFromServer.exportDirectInvoiceEU(session.getCurrentBusinessUnit().getPlant(),
                        invoiceHeader, reportRunID, session.getCurrentLanguage().getCode(), true, "directInvoiceEUR");

                // Each returned appendix is exported as a separate DeliveryNoteAppendix report
                // using the weight unit from the settings and the debtor number.
                ArrayList<InvoiceAppendix> appendixes = pdInvoiceHeader.getAppendixesToPrintForInvoice(invoiceHeader.getID(), 0, false, false, true);
                if (appendixes != null && appendixes.size() > 0) {
                    for (InvoiceAppendix ia : appendixes) {
                        sendReportsFromServer.exportInvoiceAppendix(session.getCurrentBusinessUnit().getPlant(), invoiceHeader,
                                ia, session.getCurrentLanguage(), false, invoiceHeader.getDebtor().getNumber(), sysSettingWeighingUnit, "DeliveryNoteAppendix");
                    }
                }
            }


            boolean hasInvoiceScript;
            try {
                // A failure while checking the module counts as "no module", so the script is
                // skipped rather than aborting the export.
                hasInvoiceScript = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "INVOICESCRIPT");
            } catch (Exception ex) {
                hasInvoiceScript = false;
            }
            //if the plant has the invoice script module, run the invoice script
            if (hasInvoiceScript) {
                try {
                    // The script result only chooses which message goes to the process log; a
                    // failure here never reaches finalize.
                    boolean runOK = Main.getBean(RunInvoiceDatabaseScripts.class).runInvoiceScript(cig.getParentInvoiceGenerator().getProxyPL(), invoiceHeader, session.getCurrentLanguage().getCode(), null, null, null);
                    if (runOK)
                        cig.write_processLOG(res.getString("msgScriptSuccess"));
                    else
                        cig.write_processLOG(res.getString("msgScriptExecutionFailed"));
                } catch (Exception ex) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgScriptExecutionFailed"));
                }
            }
        } catch (Exception e) {
            // Catches anything from the export block, including the script section, and logs it
            // with the invoice number so finalization can continue.
            ExceptionHandlerServer.handleWithLogOnly(e, res.getString("msgErrorExportInvoice") + " " + invoiceHeader.getInvoiceNumber());
        }

        // A null file name means nothing was exported or the export failed, and then neither
        // status column changes.
        if (pdfInvoiceFileName != null) {
            if (sendInvoiceByEmail)
                pdCustomer.updateColumn("INVOICEHEADER", "EMAILSTATUS", invoiceHeader.getID(), Integer.valueOf(1), Types.INTEGER);
            if (sendInvoiceByFax)
                pdCustomer.updateColumn("INVOICEHEADER", "FAXSTATUS", invoiceHeader.getID(), Integer.valueOf(1), Types.INTEGER);
        }
    }

    public AbstractCustomerInvoiceGenerator getCig() {
        return cig;
    }

    /**
     * finalize overwrites this value with its own argument.
     */
    public void setCig(AbstractCustomerInvoiceGenerator cig) {
        this.cig = cig;
    }

    /**
     * Builds one open debit AR transaction for the invoice and stores it with one detail per
     * turnover-group and business-unit key. The header amount is the pre-billed amount, plus the
     * credit limit amount when credit squeeze goes to AR. For example, 100.00 + 15.50 gives
     * 115.50, rounded to the currency's invoice decimals. With the INVOICECURRENCY module, the
     * transaction also gets an exchange rate, a rate date and the plant currency.
     */
    private void createARTransaction(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        boolean hasInvoiceCurrency = cig.getSettingOrModule().hasModule("INVOICECURRENCY");
        // The rounding group must exist before any record is built, because the detail map adds
        // the invoice rounding amount under it; a plant without one aborts here.
        if (cig.getSettingOrModule().getRoundTotalAmntInvoice() > 0) {
            tgRoundInvoiceAmnt = invoiceHeader.getInvoiceBusinessUnit().getPlant().getRoundAmntTurnoverGroup();
            if (tgRoundInvoiceAmnt == null)
                throw new ServerArchipelException(res.getString("Turnover_Group_for_round"), res.getString("Turnover_Group_for_round"));
        }

        ARTransaction arTransaction = new ARTransaction();
        arTransaction.setBusinessUnit(invoiceHeader.getInvoiceBusinessUnit());
        arTransaction.setBillToCustomerLinK(new CustomerLink(invoiceHeader.getDebtor().getID()));
        arTransaction.setDelToCustomerLink(new CustomerLink(invoiceHeader.getCustomer().getID()));
        arTransaction.setArtransactionDate(computeArTransactionDate(invoiceHeader));
        arTransaction.setDebitCredit("D");
        arTransaction.setARTransactionType(cig.getInvoiceEntities().getInvARTransactionType());
        arTransaction.setCurrency(invoiceHeader.getCurrency());
        double arAmount = invoiceHeader.getPreBilledAmount();
        if (cig.getSettingOrModule().isCreditSqueezeToAR()) {
            arAmount += invoiceHeader.getCreditLimitAmount();
        }
        arTransaction.setAmount(ABSUtil.round(arAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
        arTransaction.setRoute(null);
        // A real collection type of 1 maps to payment type 0; every other value maps to 1.
        if (invoiceHeader.getRealCollectionType() == 1) {
            arTransaction.setPaymenttype(0);
        } else {
            arTransaction.setPaymenttype(1);
        }
        arTransaction.setRemitIdentification(null);
        arTransaction.setInvoiceNumber(invoiceHeader.getInvoiceNumber());
        arTransaction.setTotalAppliedAmount(0);
        arTransaction.setIsOpen_YN(true);
        arTransaction.setRemark(null);
        arTransaction.setRemitBatch(null);
        arTransaction.setInvoiceHeader(invoiceHeader);
        arTransaction.setExportStatus(0);
        arTransaction.setParentARTransaction(null);

        //Processing business unit
        BusinessUnit processBU = pdInvoiceHeader.getProcessBUForARTransaction(invoiceHeader.getID(), true, invoiceHeader.getCustomer().getDefaultBU().getID());

        // Falls back to the customer's default business unit when no process business unit is
        // found for the invoice.
        if (processBU == null) {
            processBU = invoiceHeader.getCustomer().getDefaultBU();
        }
        arTransaction.setProcessBusinessUnitID(processBU);

        // An invoice without lines gets a transaction with no detail list at all.
        if (invoiceHeader.getInvoiceLines() != null && invoiceHeader.getInvoiceLines().size() != 0) {
            /* TurnoverGroup(ID) + || + BU(ID) / Amount */
            HashMap<String, Double> htable = createHashMapTurnoverGroups(invoiceHeader);
            arTransaction.setAllARTransactionDetails(new ArrayList<ARTransactionDetail>());

            for (Iterator it = htable.keySet().iterator(); it.hasNext(); ) {
                String key = (String) it.next();
                double amount = htable.get(key);

                ARTransactionDetail arTransactionDetail = new ARTransactionDetail();
                arTransactionDetail.setArtransaction(arTransaction);
                // Splits a key such as "12||3" into turnover group 12 and business unit 3; the
                // "||" separator must appear exactly as written by the map builders.
                arTransactionDetail.setTurnoverGroup(new TurnoverGroup(Long.parseLong(key.substring(0, key.indexOf("||")))));
                arTransactionDetail.setBusinessUnit(new BusinessUnit(Long.parseLong(key.substring(key.indexOf("||") + 2))));
                arTransactionDetail.setAmount(ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
                // With the invoice-currency module, the rounded detail amount is multiplied by the
                // plant currency's rate without further rounding. Otherwise the invoice currency's
                // rate is used and the result is rounded, for example 50 × 1.1 = 55.00 with 2
                // decimals.
                if (hasInvoiceCurrency) {
                    Currency plantCountryCurrency = pdCurrency.getPlantCurrencyByBU(session.getCurrentBusinessUnit().getID());
                    arTransactionDetail.setAmountInPlantCurrency(arTransactionDetail.getAmount() * plantCountryCurrency.getExchangeRate());
                } else {
                    arTransactionDetail.setAmountInPlantCurrency(ABSUtil.round(amount * invoiceHeader.getCurrency().getExchangeRate(), invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
                }
                arTransactionDetail.setDbFlag('I');
                arTransaction.getAllARTransactionDetails().add(arTransactionDetail);
            }
        }

        //set exchange rate fields
        if (hasInvoiceCurrency) {
            // EXCHRATEDATEDETERMINATION 0 requests the rate for the invoice date; any other value
            // requests it for the day before.
            int exchangeRateDetermination = cig.getSettingOrModule().getIntSystemSetting("EXCHANGERATEDETERMINATION");
            int exchangeRateDateDetermination = cig.getSettingOrModule().getIntSystemSetting("EXCHRATEDATEDETERMINATION");
            //the invoice date (or the day before) is used as the request date for the exchange rate
            Date exchangeRateDate = (exchangeRateDateDetermination == 0 ? invoiceHeader.getInvoiceDate() : ABSUtil.getDatePlusDays(invoiceHeader.getInvoiceDate(), -1));
            Currency plantCountryCurrency = pdCurrency.getPlantCurrencyByBU(session.getCurrentBusinessUnit().getID());
            double exchangeRate = 1;
            // The lookup is skipped when EXCHANGERATEDETERMINATION is 0 or the transaction is
            // already in the plant currency.
            if (exchangeRateDetermination == 0 || plantCountryCurrency.getID() == arTransaction.getCurrency().getID()) {
                //take the exchange rate from the plant currency
                exchangeRate = plantCountryCurrency.getExchangeRate();
            } else {
                //look up the exchange rate for the currencies and date
                ArrayList<Object> exchangeRateValues = pdCurrencyExchangeRate.getExchangeRateForCurrenciesAndDate(arTransaction.getCurrency().getID(), plantCountryCurrency.getID(), exchangeRateDate);
                // Element 0 of the result holds the rate and element 1 its actual date; with no
                // result, the rate stays 1 and the requested date is kept.
                if (!exchangeRateValues.isEmpty()) {
                    exchangeRate = ((Double) exchangeRateValues.get(0)).doubleValue();
                    exchangeRateDate = (Date) exchangeRateValues.get(1);
                }
            }
            arTransaction.setExchangeRate(exchangeRate);
            arTransaction.setExchangeRateDate(exchangeRateDate);
            arTransaction.setPlantCountryCurrency(plantCountryCurrency);
        }
        // The transaction, with any details attached above, is written in a single create call.
        pdARTransaction.create(arTransaction);
        cig.getParentInvoiceGenerator().getLogger().debug("Created ARTransaction " + arTransaction.getID() + " for invoice " + invoiceHeader.getID());
    }

    /**
     * Returns false when a line has price -999, when no line carries a non-zero amount (unless
     * HTSSTOCKTRANSACTIONS is present), or when updating a turnover group throws. While iterating,
     * it may delete zero lines from both the database and the in-memory list. When turnover groups
     * are used, it then refreshes the turnover group of every remaining line.
     */
    private boolean checkPricesAndTurnoverGroups(final AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator, InvoiceHeader invoiceHeader, boolean calledFromBatchDialog) throws ServerArchipelException {
        boolean found = false;
        InvoiceLine invLine;
        String taxDefinition = customerInvoiceGenerator.getSettingOrModule().getTaxDefinition();

        for (final Iterator it = invoiceHeader.getInvoiceLines().iterator(); it.hasNext(); ) {
            invLine = (InvoiceLine) it.next();
            // The first such line ends the check at once, so later lines are neither deleted nor
            // inspected.
            if (invLine.getPrice() == -999) {
                showInvoiceLineMessage(invoiceHeader, calledFromBatchDialog, invLine);
                return false;
            } else {
                // Zero lines are removed only when the setting asks for it and
                // HTSSTOCKTRANSACTIONS is absent. Adjusted lines are judged by their adjustment
                // amount; other lines are judged by their amount.
                if (customerInvoiceGenerator.getSettingOrModule().isDeleteZeroLines() && !customerInvoiceGenerator.getSettingOrModule().hasModule("HTSSTOCKTRANSACTIONS")) {
                    if (invLine.getAdjustmentReason() != null && invLine.getAdjustmentAmount() == 0) {
                        pdInvoiceLine.remove(invLine.getID());
                        // Removing through the iterator keeps the loop valid and keeps the deleted
                        // line out of the turnover-group update and the AR details.
                        it.remove();
                    } else if (invLine.getAdjustmentReason() == null && invLine.getAmount() == 0) {
                        pdInvoiceLine.remove(invLine.getID());
                        it.remove();
                    }
                }
                // Once found is true it is never reset, so one non-zero line among many is enough.
                if (!found && !customerInvoiceGenerator.getSettingOrModule().hasModule("HTSSTOCKTRANSACTIONS")) {
                    if (invLine.getAdjustmentReason() != null) {
                        found = invLine.getAdjustmentAmount() != 0;
                    } else {
                        found = invLine.getAmount() != 0;
                    }
                }
                // With the finalize-zero-amount setting, any line reached in the loop sets found,
                // so an all-zero invoice still passes. An invoice with no lines still fails.
                if (!found && customerInvoiceGenerator.getSettingOrModule().isbFinalizeZeroAmount() && !customerInvoiceGenerator.getSettingOrModule().hasModule("HTSSTOCKTRANSACTIONS")) {
                    found = true;
                }
            }
        }
        // The HTSSTOCKTRANSACTIONS module bypasses the amount check entirely.
        if (found || customerInvoiceGenerator.getSettingOrModule().hasModule("HTSSTOCKTRANSACTIONS")) {

	    		/*
                 * Update turnover groups for all invoice lines
	    		 */
            if (customerInvoiceGenerator.getSettingOrModule().isUseTurnoverGroup()) {
                ArrayList taxAuthoritiesUS = null;
                // For US tax definitions, US data and the tax-authority list are loaded once,
                // before the loop, and passed to every line update.
                if (TAX_US.equals(taxDefinition)) {
                    //fetch data for US billing
                    pdInvoiceHeader.loadUSInfo(invoiceHeader);
                    taxAuthoritiesUS = pdInvoiceHeader.getTaxAuthorities(invoiceHeader);
                }
                try {
                    InvoiceLine invLine1;
                    for (final Iterator itInvLine = invoiceHeader.getInvoiceLines().iterator(); itInvLine.hasNext(); ) {
                        invLine1 = (InvoiceLine) itInvLine.next();
                        // Tax groups for the customer's country are reloaded on every iteration.
                        pdInvoiceLine.updateTurnoverGroupForInvoiceLine(invLine1,
                                pdTaxGroup.loadTaxGroupsForCountry(invoiceHeader.getCustomer().getCountry().getID()),
                                TAX_US.equals(taxDefinition), null,
                                invoiceHeader.getCustomer(),
                                invoiceHeader.getCurrency(), true, true, true, taxAuthoritiesUS);
                    }
                    return true;

                } catch (ServerArchipelException sae) {
                    // A turnover-group failure is written to the process log with the customer
                    // number and turns into a false result, which makes finalize throw.
                    customerInvoiceGenerator.write_processLOG(res.getString("Customer1") + " " + invoiceHeader.getCustomer().getNumber()
                            + ":" + " " + sae.getMessage());
                    return false;
                }
            } else
                return true;

        } else {
            // This is the path where no line has a non-zero amount; the error goes to the parent
            // generator's error log, not the process log.
            cig.parentInvoiceGenerator.writeErrorLOG(res.getString("Customer1") + " " + invoiceHeader.getCustomer().getNumber()
                    + ":" + " " + res.getString("Invoice_has_no"));
            return false;
        }
    }

    /**
     * Writes the error message for a line that failed the price check, choosing the wording by
     * line type ID. IDs 1, 2 and 5 use the "Product" text, and IDs 3 and 4 use
     * "Weighing_category". Other IDs log nothing unless the batch-dialog branch below applies.
     */
    private void showInvoiceLineMessage(InvoiceHeader invoiceHeader, boolean calledFromBatchDialog, InvoiceLine invLine) {
        long invoiceLineTyoeID = invLine.getInvoiceLineType().getID();
        if (invoiceLineTyoeID == 2L
                || invoiceLineTyoeID == 5L
                || invoiceLineTyoeID == 1L) {

            cig.parentInvoiceGenerator.writeErrorLOG(res.getString("Customer1") + " " + invoiceHeader.getCustomer().getNumber()
                    + ":" + " " + res.getString("Product") + " " + invLine.getCode() + " " + res.getString("has_no_price"));
        } else if (invoiceLineTyoeID == 4L
                || invoiceLineTyoeID == 3L) {
            // weighing category lines
            cig.parentInvoiceGenerator.writeErrorLOG(res.getString("Customer1") + " " + invoiceHeader.getCustomer().getNumber()
                    + ":" + " " + res.getString("Weighing_category") + " " + invLine.getCode() + " " + res.getString("has_no_price"));
        }

        // IDs 26 and 27 are reported only for batch-dialog calls. Their message adds the finishing
        // method code, which requires these lines to be InvoiceLineProduct instances.
        if (calledFromBatchDialog) {
            // finishing method lines
            if (invoiceLineTyoeID == 26L
                    || invoiceLineTyoeID == 27L) {
                cig.parentInvoiceGenerator.writeErrorLOG(res.getString("Customer1") + " " + invoiceHeader.getCustomer().getNumber()
                        + ":" + " " + res.getString("Product") + " " + invLine.getCode() + " " + res.getString("Finishing_Method")
                        + " " + ((InvoiceLineProduct) invLine).getFinishingMethod().getCode() + " " + res.getString("has_no_price"));
            }
        }
    }

    /**
     * TurnoverGroup(ID) + || + BU(ID) / Amount
     *
     * @throws ServerArchipelException
     */
    @SuppressWarnings("unchecked")
    protected HashMap<String, Double> createHashMapTurnoverGroups(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        // Builds a new map that sums line amounts per turnover group and business unit, then adds
        // the credit-squeeze and rounding amounts under the current business unit. This is the map
        // createARTransaction turns into AR details.
        boolean creditSqueezeToAR = cig.getSettingOrModule().isCreditSqueezeToAR();
        // The credit-squeeze turnover group is looked up for the session's current business unit
        // and is needed only when credit squeeze goes to AR.
        TurnoverGroup tgCreditSqueeze = (TurnoverGroup) pdPlant.creditSqueezeTGOfBU(session.getCurrentBusinessUnit().getID());
        HashMap<String, Double> htable = new HashMap<String, Double>();

        // A null line list yields an empty map, before the credit-squeeze and rounding entries are
        // considered.
        if (invoiceHeader.getInvoiceLines() == null) {
            return htable;
        }

        for (Iterator it = invoiceHeader.getInvoiceLines().iterator(); it.hasNext(); ) {
            InvoiceLine invoiceLine = (InvoiceLine) it.next();

            // Lines are skipped if they are type 15 with no turnover group and zero amount, not
            // extended, or without a turnover group. Only the rest contribute.
            if (invoiceLine.getInvoiceLineType().getID() == 15L
                    && invoiceLine.getTurnoverGroup() == null
                    && invoiceLine.getAmount() == 0) {
                continue;
            } else if (!invoiceLine.isExtend() || invoiceLine.getTurnoverGroup() == null) {
                continue;
            }

            updateTGAmounts(htable, invoiceLine.getAmountPerCustomerTurnoverGroupAndBU(),
                    invoiceLine.getAllInvoiceLineActivities(), invoiceLine.getTurnoverGroup().getID());
        }

        // If credit squeeze goes to AR but the business unit has no squeeze turnover group, the
        // whole AR booking fails, even when the credit limit amount is 0.
        if (creditSqueezeToAR && tgCreditSqueeze == null) {
            throw new InvoiceGenerationException(res.getString("Turnover_Group_for"));
        } else if (tgCreditSqueeze != null && creditSqueezeToAR && invoiceHeader.getCreditLimitAmount() != 0) {
            // Adds onto any amount already under the same key. For example, 40.0 under "9||2" plus
            // a credit limit amount of 15.5 gives 55.5.
            String key = tgCreditSqueeze.getID() + "||" + session.getCurrentBusinessUnit().getID();
            Double amount = htable.get(key);
            if (amount == null) {
                amount = invoiceHeader.getCreditLimitAmount();
            } else {
                amount += invoiceHeader.getCreditLimitAmount();
            }
            htable.put(key, amount);
        }

        // Needs tgRoundInvoiceAmnt from createARTransaction; a rounding amount of 0.02 added to an
        // existing 40.0 under the same key gives 40.02.
        if (tgRoundInvoiceAmnt != null && cig.getSettingOrModule().getRoundTotalAmntInvoice() > 0 && invoiceHeader.getRoundingAmount() != 0) {
            String key = tgRoundInvoiceAmnt.getID() + "||" + session.getCurrentBusinessUnit().getID();
            Double amount = htable.get(key);
            if (amount == null) {
                amount = invoiceHeader.getRoundingAmount();
            } else {
                amount += invoiceHeader.getRoundingAmount();
            }
            htable.put(key, amount);
        }

        return htable;
    }

    /**
     * TurnoverGroup(ID) + || + BU(ID) / Amount
     */
    public void updateHashMapTurnoverGroups(HashMap<String, Double> htable, InvoiceHeader invoiceHeader) {
        // Adds this invoice's amounts into a map supplied by the caller, so several invoices can
        // share one total. Unlike createHashMapTurnoverGroups, it keeps every extended line, so
        // each one must carry a turnover group. The credit-squeeze group comes from the invoice
        // entities, and the rounding group must already be set in tgRoundInvoiceAmnt whenever
        // rounding applies.
        for (Iterator it = invoiceHeader.getInvoiceLines().iterator(); it.hasNext(); ) {
            InvoiceLine invoiceLine = (InvoiceLine) it.next();

            if (invoiceLine.getInvoiceLineType().getID() == 15L
                    && invoiceLine.getTurnoverGroup() == null
                    && invoiceLine.getAmount() == 0) {
                continue;
            } else if (!invoiceLine.isExtend()) {
                continue;
            }

            updateTGAmounts(htable, invoiceLine.getAmountPerCustomerTurnoverGroupAndBU(),
                    invoiceLine.getAllInvoiceLineActivities(), invoiceLine.getTurnoverGroup().getID());
        }

        boolean creditSqueezeToAR = cig.getSettingOrModule().isCreditSqueezeToAR();
        // Credit squeeze is added whenever it goes to AR and the credit limit amount is non-zero;
        // no null check guards this group, so the entities must supply it.
        TurnoverGroup tgCreditSqueeze = cig.getInvoiceEntities().getTgCreditSqueeze();
        int roundTotalAmntInvoice = cig.getSettingOrModule().getRoundTotalAmntInvoice();

        if (creditSqueezeToAR && invoiceHeader.getCreditLimitAmount() != 0) {
            String key = tgCreditSqueeze.getID() + "||" + session.getCurrentBusinessUnit().getID();
            Double amount = htable.get(key);
            if (amount == null) {
                amount = invoiceHeader.getCreditLimitAmount();
            } else {
                amount += invoiceHeader.getCreditLimitAmount();
            }
            htable.put(key, amount);
        }

        // Adds the rounding amount under the current business unit, the same way
        // createHashMapTurnoverGroups does.
        if (roundTotalAmntInvoice > 0 && invoiceHeader.getRoundingAmount() != 0) {
            String key = tgRoundInvoiceAmnt.getID() + "||" + session.getCurrentBusinessUnit().getID();
            Double amount = htable.get(key);
            if (amount == null) {
                amount = invoiceHeader.getRoundingAmount();
            } else {
                amount += invoiceHeader.getRoundingAmount();
            }
            htable.put(key, amount);
        }
    }

    /**
     * Used to increase total amount in the global hash map for the Turnover Group
     * (from each weighing category item)
     *
     * @param tgTotalAmounts
     * @param tgLineAmounts
     */
    protected void updateTGAmounts(HashMap tgTotalAmounts, HashMap tgLineAmounts, ArrayList invoiceLineActivities, long turnoverGroupID) {
        // A line without a per-group amount map adds nothing, even when it has activities.
        if (tgLineAmounts == null) return;
        long buID;
        Double amount, totalAmount;
        String key;
        Iterator it = tgLineAmounts.keySet().iterator();
        // Starting value only; the activity branch replaces it per activity.
        buID = session.getCurrentBusinessUnit().getID();

        // When activities exist, the line's own map is ignored. Each activity amount is added
        // under the given turnover group and that activity's processing business unit. For
        // example, TG 12 with activities of 10 in BU 3 and 5 in BU 0, and current BU 2, adds 10 to
        // "12||3" and 5 to "12||2".
        if (invoiceLineActivities != null && invoiceLineActivities.size() > 0) {
            Iterator itILA = invoiceLineActivities.iterator();
            while (itILA.hasNext()) {
                InvoiceLineActivity ilA = (InvoiceLineActivity) itILA.next();

                buID = ilA.getProcessingBusinessUnit().getID();
                // Business unit IDs -1 and 0 are logged, with product, size and finishing codes
                // for product lines, and then booked under the session's current business unit.
                if (buID == -1 || buID == 0) {
                    ExceptionHandlerServer.addToLogOnly("ILA with no bu attached !!!!" + (ilA.getInvoiceLine()) + ",linetype:" + ilA.getInvoiceLine().getInvoiceLineType());
                    if (ilA.getInvoiceLine() instanceof InvoiceLineProduct) {
                        ExceptionHandlerServer.addToLogOnly("ILA with no bu attached is a product invoiceline!!!! ProductCode " + ((InvoiceLineProduct) ilA.getInvoiceLine()).getProduct().getCode() + ", SizeCode " + ((InvoiceLineProduct) ilA.getInvoiceLine()).getSizeDefinition().getCode() + " ,FinishingMethod " + ((InvoiceLineProduct) ilA.getInvoiceLine()).getFinishingMethod().getCode());
                    } else
                        ExceptionHandlerServer.addToLogOnly("ILA with no bu attached is not a product invoiceline!!!! InvoicelineNumber " + ilA.getInvoiceLine().getLineNumber());
                    buID = session.getCurrentBusinessUnit().getID();
                }

                // Adds to an existing total for the key, or starts a new one.
                if (tgTotalAmounts.get(turnoverGroupID + "||" + buID) != null) {
                    tgTotalAmounts.put(turnoverGroupID + "||" + buID, ilA.getAmount() + ((Double) tgTotalAmounts.get(turnoverGroupID + "||" + buID)));
                } else {
                    tgTotalAmounts.put(turnoverGroupID + "||" + buID, ilA.getAmount());
                }
            }
        } else {
            // Without activities, the line's map already uses "turnoverGroupID||businessUnitID"
            // keys, and its values are merged key by key into the totals.
            while (it.hasNext()) {
                key = (String) it.next();
                amount = (Double) tgLineAmounts.get(key);
                totalAmount = (Double) tgTotalAmounts.get(key);
                if (totalAmount == null) {
                    totalAmount = amount;
                } else {
                    totalAmount += amount;
                }
                tgTotalAmounts.put(key, totalAmount);
            }
        }
    }

    /**
     * With FILLARTRANSACTIONDATE at 0 or below, the AR date is the invoice date. Otherwise the end
     * date is used if set, then the next period start date, and the invoice date as the last
     * fallback.
     */
    public final Date computeArTransactionDate(InvoiceHeader invoiceHeader) throws ServerArchipelException {

        Date arTransactionDate = invoiceHeader.getInvoiceDate();
        if (cig.getSettingOrModule().getIntSystemSetting("FILLARTRANSACTIONDATE") > 0) {
            if (invoiceHeader.getEndDate() == null) {
                if (invoiceHeader.getNextPeriodStartDate() == null) {
                    arTransactionDate = invoiceHeader.getInvoiceDate();
                } else {
                    arTransactionDate = invoiceHeader.getNextPeriodStartDate();
                }
            } else {
                arTransactionDate = invoiceHeader.getEndDate();
            }
        }
        return arTransactionDate;
    }

    /**
     * Loads the current plant and its country so the country's default currency is available, then
     * hands the invoice, the configured format and that currency to the accept-giro procedures.
     * The cig parameter, not the field, supplies the settings and the log.
     */
    public void fillAcceptGiroFields(InvoiceHeader ih, AbstractCustomerInvoiceGenerator cig) throws ServerArchipelException {
        // The plant and currency come from the session's current business unit, not from the
        // invoice's business unit.
        pdPlant.loadInfo(session.getCurrentBusinessUnit().getPlant());
        Country plantCountry = (session.getCurrentBusinessUnit().getPlant().getCountry());
        pdCountry.loadInfo(plantCountry);
        Currency plantCurrency = plantCountry.getDefaultCurrency();
        AcceptGiroReferenceProcedures acceptGiroReferenceProcedures = Main.getBean(AcceptGiroReferenceProcedures.class);
        try {
            acceptGiroReferenceProcedures.fillAcceptGiroFields(res, ih, cig.getSettingOrModule().getAcceptGiroFormat(), cig.getParentInvoiceGenerator().invoiceLog.getLogProcessing(), plantCurrency);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
