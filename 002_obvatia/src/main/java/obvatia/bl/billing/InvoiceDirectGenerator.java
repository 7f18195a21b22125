package obvatia.bl.billing;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Status;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerCode;
import obvatia.dal.Transaction;
import obvatia.util.ABSUtil;
import java.util.Enumeration;
import java.util.Hashtable;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.PlantService;
import obvatia.exceptions.ResourceBusyException;
import obvatia.exceptions.SequenceNotFound;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.garment.WearerInventory;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.GeneralInsurancePrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.GenericWashPrice;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.PackingNoteLinePerDelScheme;
import obvatia.bl.delivery.PnLinePerDelSchemeNonSee;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.garment.WearerInventoryCredit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.customer.GenericRentPrice;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.garment.ProductSizePrice;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.bl.scan.EmblemHistory;
import obvatia.bl.scan.IssueHistory;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.customer.GenericRepairPrice;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.bl.scan.RepairHistory;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.scan.RagReason;
import obvatia.bl.garment.SQLease;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.DescriptionObject;
import obvatia.bl.product.PriceTypeBySSChargeSpecialSize;
import obvatia.bl.customer.GenericSpecialChargePrice;
import obvatia.bl.delivery.WeighingTicketLine;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.product.ProductGroup;
import java.util.HashMap;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.garment.WorkOrder;

/**
 * Prototype scope gives each caller its own instance, which matters because generateRCInvoices
 * keeps per-run state (testCount, logProcessing, plantInvoiceLineTypes) in fields.
 */
@Service
@Scope( "prototype" )
@Deprecated
public class InvoiceDirectGenerator extends AbstractInvoiceGenerator_OldMechanism
{
            private boolean fullUseDeliveryNote;
            private boolean packingNoteObligated;
            private int useBillToAddress;
            private int chargeReplacement;
            private boolean forCompanyHUE;
            private boolean forCompanyPCO;
            // indexed 1..5 by garment rent column
            private int[] lineNoForColumn;
            private String[] descColumn;
            private ScheduledProcessLogFile logProcessing = null;
            private int testCount = 0;
            private boolean hasSoilTickets;
            private boolean splitSoilTickets;
            private boolean hasDeliveredQtyPerInventory;
            private boolean hasChargeSpecialSize;
            private boolean hasSRCRENT;
            private int directInvoiceHandlingCharges;
            private int garmentInsuranceBillDay;
            private boolean skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;
            private boolean skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;
            private boolean skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;
            private boolean skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm;
            private boolean skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen;
            private boolean skipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;
            private boolean isAUS;
            private boolean chargeReplacedProduct;
            private Date lastCustomerInvoicedBillingDate;
            private int soilTicketCopySystemSetting;
            private int changesPerWeekPricing;
            private boolean settlementActive; // SettlementActive
            private boolean washOnWearerLevel; // WashOnWearerLevel
            private int ssSizeSpecialChargeOptions;

            /**
             * Runs once after injection. Reads all system settings and module flags for the
             * current plant into fields, so later setting changes are not seen by this instance.
             */
            @PostConstruct
            private void initialize() throws ServerArchipelException
            {
                        initializeDelegates();

                        settlementActive = getBooleanSystemSetting("SETTLEMENTACTIVE");
                        fullUseDeliveryNote = getBooleanSystemSetting("FULLUSEDELIVERYNOTE");
                        chargeReplacement = getIntSystemSetting("CHARGEREPLACEMENT");
                        splitSoilTickets = getBooleanSystemSetting("SPLITSOILTICKETS");
                        useBillToAddress = getIntSystemSetting("USBILLTOADDRESS");
                        washOnWearerLevel = getBooleanSystemSetting("WASHONWEARERLEVEL");
                        hasDeliveredQtyPerInventory = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "DELIVEREDQTYPERINVENTORY");
                        hasChargeSpecialSize = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "CHARGESPECIALSIZE");
                        packingNoteObligated = getBooleanSystemSetting("PACKINGNOTEOBLIGATED");
                        directInvoiceHandlingCharges = getIntSystemSetting("DIRECTINVHANDLINGCHARGES");
                        garmentInsuranceBillDay = getIntSystemSetting("GARMENTINSURANCEBILLDAY");
                        soilTicketCopySystemSetting = getIntSystemSetting("SOILTICKETCOPY");
                        ssSizeSpecialChargeOptions = getIntSystemSetting("SIZESPECIALCHARGEOPTIONS");

                        // Arrays are sized 6 so the garment rent columns can be indexed 1..5
                        // directly; index 0 is never filled and stays 0 or null.
                        lineNoForColumn = new int[6];
                        descColumn = new String[6];
                        for(int i=1; i<=5; i++)
                        {
                            lineNoForColumn[i] = getIntSystemSetting("GARMENTRENTCOLUMNLINE" + i);
                            descColumn[i] = getStringSystemSetting("GARMENTRENTCOLUMN" + i);
                        }
                        // Failure to read the database code only clears the HUE/PCO flags and is
                        // logged; initialization continues so the generator still comes up.
                        try
                        {
                            String customerCode = AppServer.getInstance().getDatabaseCode();
                            // A null database code is treated the same as an unknown one: neither
                            // company flag is set.
                            if (customerCode != null) {
                                forCompanyHUE = customerCode.equals("HUE");
                                forCompanyPCO = customerCode.equals("PCO");
                            } else {
                                forCompanyHUE = false;
                                forCompanyPCO = false;
                            }
                        }
                        catch(Exception e) {
                            forCompanyHUE = false;
                            forCompanyPCO = false;
                            ExceptionHandlerServer.handle(e);
                        }

                        lastCustomerInvoicedBillingDate = null;

                    // If the SRCRENT module lookup throws, the flag falls back to false and the
                    // error is swallowed without logging.
                    try {
                        hasSRCRENT = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "SRCRENT");
                    }
                    catch(Exception ex)
                    {
                        hasSRCRENT = false;
                    }

                    // Set to false before the lookup so a thrown exception leaves the feature off
                    // rather than the field unset.
                    chargeReplacedProduct = false;
                    try {
                        chargeReplacedProduct = getBooleanSystemSetting("CHARGEREPLACEDPRODUCT");
                    }
                    catch(Exception ex) {
                        ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting CHARGEREPLACEDPRODUCT");
                    }

                    changesPerWeekPricing = getIntSystemSetting("CHANGESPERWEEKPRICING");
            }

            /**
             * Generates direct invoices for each selected route control using the first direct
             * invoice frequency found. Returns the headers from the last route control processed
             * only, since ihs is reassigned on every iteration. Returns null when nothing was
             * processed, on a SeqNextValFailure, or when another exception was caught and
             * reported.
             */
            public ArrayList<InvoiceHeader> generateRCInvoices(CallbackObject pl, int sortingType, ArrayList routeControls, boolean invoices, boolean soilTickets, boolean routeList, boolean exportSoilTickets, String dialogCode) throws ServerArchipelException
            {
                    ArrayList<InvoiceHeader> ihs = null;
                    ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
                    boolean completed = true;
                    // Reset per run; the count is written to the processing log in the finally
                    // block.
                    testCount = 0;
                                  long absLogProcessJobID = -1;
                            try
                            {
                                proxyPL.startProcess();
                                // The job must exist before the log file, since the log file is
                                // created with its ID. The ID stays -1 when the log destination
                                // does not use a job.
                                absLogProcessJobID = createAbsLogProcessJob(dialogCode);
                                logProcessing = createLogFile(absLogProcessJobID);
                                plantLanguage = getPlantLanguage();
                            if (retrievePlantInvoiceLineTypes(proxyPL))
                            {
                                if ((routeControls != null)&&(!routeControls.isEmpty()))
                                {
                                    ArrayList<InvoiceFrequency> invFreq = getDirectInvoiceFrequencies();
                                    if((invFreq != null)&&(!invFreq.isEmpty()))
                                    {
                                            // Only the first matching frequency is used, even if
                                            // the query returns several.
                                            InvoiceFrequency invoiceFrequency = invFreq.get(0);
                                            RouteControl routeControl;
                                            // Statuses must be loaded before any route control is
                                            // processed.
                                            determineStatuses();
                                            proxyPL.setNoOfUnitsBar(routeControls.size());
                                            Iterator<RouteControl> itRouteControls = routeControls.iterator();
                                            while(itRouteControls.hasNext())
                                            {
                                                        routeControl = itRouteControls.next();
                                                        ihs = processRouteControl(proxyPL, invoiceFrequency, routeControl, sortingType, invoices, soilTickets, routeList, exportSoilTickets);
                                                        proxyPL.incrementBar();
                                            }
                                    }
                                    else
                                    {
                                            showErrorMessage(proxyPL, null, "Direct invoice frequency not found !");
                                    }
                                }
                                else
                                            showErrorMessage(proxyPL, null, "No Route Control selected !");
                            }
                        }
                        catch(ProcessCancelledException pce)
                        {
                            completed = false;
                            throw pce;
                        }
                        catch(SeqNextValFailure snvfe)
                        {
                                    showErrorMessage(proxyPL, null, snvfe.getMessage());
                                    completed = false;
                                    return null;
                        }
                        catch(Exception ex)
                        {
                                    completed = false;
                                    showErrorMessage(proxyPL, null, "ERROR " + ex.getMessage());
                                    ExceptionHandlerServer.handleWithLogOnly(ex, "Generate Invoices");
                        }
                        finally
                        {
                                    proxyPL.endProcess(session);
                                    // Cleared so the next run on this instance reloads the plant
                                    // line types.
                                    plantInvoiceLineTypes = null;
                                    // Errors while closing the log are only logged so they cannot
                                    // replace an exception already propagating from the try block.
                                    try {
                                            if(logProcessing != null)
                                            {
                                                logProcessing.addMessageLinePlusNewLine("No Of Customers processed: " + testCount);
                                                logProcessing.end();
                                            }
                                    }
                                    catch(Exception ex) {
                                            ExceptionHandlerServer.handleWithLogOnly(ex, "Generate Invoices");
                                    }
                        }
                return ihs;
            }

            protected void determineStatuses() throws ServerArchipelException
            {
                        statusInvoice = determineStatus("IN", "1");
                        statusDelNotePackNote = determineStatus("PN", "10");
                        statusDelNoteInProgress = determineStatus("PN", "20");
                        statusDelNotePrinted = determineStatus("PN", "30");
                        statusWTicket = determineStatus("WN", "30");
            }

            /**
             * A log file is created only for log destinations 1 and 2; otherwise null is returned
             * and generateRCInvoices skips log writing.
             */
            protected ScheduledProcessLogFile createLogFile(final long absLogProcessJobID)
            {
                ScheduledProcessLogFile logFile = null;
                if ((settingLogDestination == 1)||(settingLogDestination == 2))
                {
                    logFile = createLogFileForInvoice(PROCESSING_FILE_NAME, absLogProcessJobID);
                }
                return logFile;
            }

            /**
             * A job is created for any destination of 0 or more except 1, so destination 2 gets
             * both a job and a file, and destination 1 gets a file with job ID -1. Returns -1 when
             * no job is created or creation returns null.
             */
            protected long createAbsLogProcessJob(final String dialogCode)
            {
                long absLogProcessJobID = -1;
                if ((settingLogDestination > -1)&&(settingLogDestination != 1))
                {
                    LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
                    ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(dialogCode);
                    AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
                    if(absLogProcessJob != null)
                        absLogProcessJobID = absLogProcessJob.getID();
                }
                return absLogProcessJobID;
            }

            /**
             * Loads the plant's details before reading its language, so the language reflects the
             * stored plant.
             */
            protected Language getPlantLanguage() throws ServerArchipelException
            {
                pdPlant.loadInfo(session.getCurrentBusinessUnit().getPlant());
                return session.getCurrentBusinessUnit().getPlant().getLanguage();
            }

            /**
             * Selects invoice frequencies by invoiceFrequencyNumber using the condition arguments
             * 1, 0, 9 as given.
             */
            protected ArrayList<InvoiceFrequency> getDirectInvoiceFrequencies() throws ServerArchipelException
            {
                    SelectionCriteria sc = new SelectionCriteria();
                    sc.addCondition("invoiceFrequencyNumber", 1, 0, 9);
                    ArrayList<InvoiceFrequency> invFreq = pdInvoiceFrequency.getCollection(sc);
                    return invFreq;
            }

            /**
             * Builds a status key from type and code and fills it from the unique index; the
             * returned object is the one that was loaded into.
             */
            protected Status determineStatus(final String statusType, final String statusCode) throws ServerArchipelException
            {
                Status status = new Status();
                status.setStatusType(statusType);
                status.setCode(statusCode);
                pdStatus.loadByUniqueIndex(status);
                return status;
            }

    /**
     * Adds tax group lines and returns the new last line number. It returns lastLineNumber
     * unchanged when line type 18 is not defined, the customer is not taxable, or no taxable
     * country or tax definition is set.
     */
    public int addTaxGroupLines(Customer customer, InvoiceHeader invoiceHeader, int lastLineNumber) throws ServerArchipelException
    {
            if (!isInvoiceLineTypeDefined(18))
                    return lastLineNumber;
            if (!customer.isTaxable())
                return  lastLineNumber;
            if (taxableCountry == null)
                return lastLineNumber;
            if (taxDefinition == null)
                return lastLineNumber;
                    
            // Only the exact definition "US" uses the US variant; every other non-null value goes
            // to the EU variant.
            if (taxDefinition.equals("US"))
                return addTaxGroupLinesUS(customer, invoiceHeader, lastLineNumber);
            else
                return addTaxGroupLinesEU(customer, invoiceHeader, lastLineNumber);
    }

    /**
     * Adds US sales tax lines (state, city, county) for tax types 1 to 3 and returns the last line
     * number used. Nothing is added when the invoice has no lines or the customer has no state.
     */
    public int addTaxGroupLinesUS(Customer customer, InvoiceHeader invoiceHeader, int lastLineNumber) throws ServerArchipelException {
        if ((invoiceHeader.getInvoiceLines() != null) && (invoiceHeader.getInvoiceLines().size() != 0) && (customer.getStates() != null)) {
            boolean isAMM = (CustomerCode.AMM.getCode()).equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());

            // Indexed by invoice line type ID, 1 to 34; slot 0 stays null. A line type ID outside
            // 0 to 34 would throw ArrayIndexOutOfBoundsException at the lookups below.
            ArrayList[] allowedTaxGroups = new ArrayList[35];
            allowedTaxGroups[0] = null;

            for (int ilt = 1; ilt <= 34; ilt++) {
                allowedTaxGroups[ilt] = pdTaxGroup.loadStatesTaxGroups(customer.getStates().getID(), ilt);
            }

            TaxGroup[] taxGroups = getTaxGroupPerInvoiceLineType(allowedTaxGroups, -1L, customer.getCountry().getID());

            Hashtable taxGroupPerInvoiceLineSubtype = pdTaxGroup.getTaxGroupPerInvoiceLineSubType(customer.getCountry().getID());
            
            Iterator it = null;
            
            // Indexed by tax type, so tax types must lie in 0 to 3; only 1 to 3 produce tax lines.
            // amount sums every taxable line, amountForState only lines whose tax group the state
            // does not suppress.
            double[] amount = new double[4];
            double[] amountForState = new double[4];
            boolean[] createTaxLine = new boolean[4];
            boolean[] existsTaxGroupNotSuppressed = new boolean[4];
            for (int i = 0; i < 4; i++) {
                amount[i] = 0;
                amountForState[i] = 0;
                createTaxLine[i] = false;
                existsTaxGroupNotSuppressed[i] = false;
            }
            
            loadStatesTaxGroup(invoiceHeader.getCustomer().getStates());
            // Assumes loadStatesTaxGroup leaves an entry for this state; a null list would throw
            // on the contains call further down.
            ArrayList suppressPerTaxGroup = (ArrayList)suppressTaxesPerStatePerTaxGroup.get(invoiceHeader.getCustomer().getStates());

            for (it = invoiceHeader.getInvoiceLines().iterator(); it.hasNext();) {
                InvoiceLine invoiceLine = (InvoiceLine)it.next();

                // A line with no tax group first takes the group mapped to its "type*subtype" key,
                // but only if the state allows that group for the line type; otherwise it falls
                // back to the default group of the line type.
                if (invoiceLine.getTaxGroup() == null) {
                    if ((taxGroupPerInvoiceLineSubtype != null) && (taxGroupPerInvoiceLineSubtype.size() > 0)) {

                        String key = new StringBuilder(String.valueOf(invoiceLine.getInvoiceLineType().getType())).append("*").append(invoiceLine.getInvoiceLineSubType()).toString();
                        TaxGroup taxGroup = (TaxGroup)taxGroupPerInvoiceLineSubtype.get(key);

                        if ((taxGroup != null) && (allowedTaxGroups[(int)invoiceLine.getInvoiceLineType().getID()] != null) && (allowedTaxGroups[((int)invoiceLine.getInvoiceLineType().getID())].contains(taxGroup))) {
                            invoiceLine.setTaxGroup(taxGroup);
                        }

                    }

                    if (invoiceLine.getTaxGroup() == null)
                        invoiceLine.setTaxGroup(taxGroups[invoiceLine.getInvoiceLineType().getType()]);

                } else if ((allowedTaxGroups[(int)invoiceLine.getInvoiceLineType().getID()] != null) && (!(allowedTaxGroups[((int)invoiceLine.getInvoiceLineType().getID())].contains(invoiceLine.getTaxGroup())))) {
                    invoiceLine.setTaxGroup(null);
                }

                invoiceLine.setTaxType(invoiceLine.getInvoiceLineType().getTaxType());

                // For AMM only: lines of type 1, subtype 0 to 5, in a state whose code starts with
                // "AL" and with tax group 05, 09 or 11 are moved to tax type 3, overriding the
                // type of the line.
                if ((isAMM) && (invoiceLine.getInvoiceHeader().getCustomer()!= null) && (invoiceLine.getInvoiceHeader().getCustomer().getStates() != null)) {
                    if ((invoiceLine.getInvoiceHeader().getCustomer().getStates().getCode().startsWith("AL")) && (invoiceLine.getTaxGroup() != null) && ((invoiceLine.getTaxGroup().getCode().equals("05")) || (invoiceLine.getTaxGroup().getCode().equals("09")) || (invoiceLine.getTaxGroup().getCode().equals("11"))) && ((invoiceLine.getInvoiceLineType().getID() == 1L) 
                            && ((invoiceLine.getInvoiceLineSubType() == 0L) || (invoiceLine.getInvoiceLineSubType() == 1L) || (invoiceLine.getInvoiceLineSubType() == 2L) || (invoiceLine.getInvoiceLineSubType() == 3L) || (invoiceLine.getInvoiceLineSubType() == 4L) || (invoiceLine.getInvoiceLineSubType() == 5L))))
                    {
                        invoiceLine.setTaxType(3);
                    }
                }

                // Only extended lines with a tax group, for a customer whose country is taxable,
                // count toward the totals.
                if ((invoiceLine.isExtend()) && (invoiceLine.getTaxGroup() != null) && (pdCountry.getTaxableCountry(invoiceHeader.getCustomer().getCountry().getID(), false) != null)) {
                    amount[invoiceLine.getTaxType()] += invoiceLine.getAmount();

                    if (!(suppressPerTaxGroup.contains(invoiceLine.getTaxGroup()))) {
                        amountForState[invoiceLine.getTaxType()] += invoiceLine.getAmount();
                        existsTaxGroupNotSuppressed[invoiceLine.getTaxType()] = true;
                    }

                    createTaxLine[invoiceLine.getTaxType()] = true;
                }

            }

            for (int taxType = 1; taxType <= 3; taxType++) {
                if (!(createTaxLine[taxType])) {
                    continue;
                }

                InvoiceLineVarious invoiceLine = null;
                String taxText = "";

                switch (taxType) {
                    case 1:
                        taxText = "Tax";
                        break;

                    case 2:
                        taxText = "Tax";
                        break;

                    case 3:
                        taxText = "Tax";
                        break;

                    default:
                        break;
                }


                // A zero state base with zeroLines off adds no state line, yet still takes up a
                // line number unless tax is split on the invoice, so the city and county lines
                // below get their own number.
                if ((amountForState[taxType] == 0) && (!(zeroLines))) {
                    if (!(customer.getStates().isSplitTaxOnInvoice()))
                        ++lastLineNumber;
                } else {
                    // State tax = state base x rate / 100, rounded to the currency decimals; e.g.
                    // 250.00 at 6.5 gives 16.25. The shown rate is 0 when every contributing tax
                    // group is suppressed.
                    invoiceLine = createVariousInvoiceLine(invoiceLineTypes[18], invoiceHeader, customer.getStates().getCode(), new StringBuilder(String.valueOf(customer.getStates().getCode())).append(" ").append(taxText).toString(), ABSUtil.round(amountForState[taxType] * customer.getStates().getActiveTaxRateValue(taxType, invoiceHeader.getInvoiceDate()) / 100.0, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), !(existsTaxGroupNotSuppressed[taxType]) ? 0.0 : customer.getStates().getActiveTaxRateValue(taxType, invoiceHeader.getInvoiceDate()), (deliveryDaysUS) ? true : customer.getPaymentMethod() == 1, null, null, null, 0.0, null, null, invoiceHeader.getInvoiceBusinessUnit().getID());
                    invoiceLine.setOverAmount(ABSUtil.round(amountForState[taxType], invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
                    ++lastLineNumber;
                    invoiceLine.setLineNumber(lastLineNumber);
                    invoiceLine.setTaxType(taxType);
                    (invoiceHeader.getInvoiceLines()).add(invoiceLine);
                }

                // City and county tax apply to the full base, suppressed groups included, and
                // their amount is not rounded here. Without split tax they reuse the line number
                // of the state line.
                if (customer.getCityTaxAuthority() != null) {
                    double localPerc = customer.getCityTaxAuthority().getActiveTaxRateValue(taxType, invoiceHeader.getInvoiceDate());

                    if (localPerc != 0.0) {
                        invoiceLine = createVariousInvoiceLine(invoiceLineTypes[18], invoiceHeader, customer.getCityTaxAuthority().getTaxAuthorityCode(), new StringBuilder(String.valueOf(customer.getCityTaxAuthority().getName())).append(" ").append(taxText).toString(), amount[taxType] * localPerc / 100.0, localPerc, (deliveryDaysUS) ? true : customer.getPaymentMethod() == 1, null, null, null, 0.0, null, null, session.getCurrentBusinessUnit().getID());
                        invoiceLine.setOverAmount(ABSUtil.round(amount[taxType], invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
                        if (customer.getStates().isSplitTaxOnInvoice())
                            ++lastLineNumber;
                        invoiceLine.setLineNumber(lastLineNumber);
                        invoiceLine.setTaxType(taxType);
                        (invoiceHeader.getInvoiceLines()).add(invoiceLine);

                        // Without a code, the line takes at most the first 11 characters of the
                        // authority name; e.g. a 20-character name keeps 11.
                        if (invoiceLine.getCode() == null) {
                            String sName = customer.getCityTaxAuthority().getName();

                            if ((sName != null) && (sName.length() > 0))
                                invoiceLine.setCode(sName.substring(0, Math.min(sName.length(), 11)));
                        }

                    }

                }

                if (customer.getCountyTaxAuthority() != null) {
                    double localPerc = customer.getCountyTaxAuthority().getActiveTaxRateValue(taxType, invoiceHeader.getInvoiceDate());

                    if (localPerc != 0.0) {
                        invoiceLine = createVariousInvoiceLine(invoiceLineTypes[18], invoiceHeader, customer.getCountyTaxAuthority().getTaxAuthorityCode(), new StringBuilder(String.valueOf(customer.getCountyTaxAuthority().getName())).append(" ").append(taxText).toString(), amount[taxType] * localPerc / 100.0, localPerc, (deliveryDaysUS) ? true : customer.getPaymentMethod() == 1, null, null, null, 0.0, null, null, session.getCurrentBusinessUnit().getID());
                        invoiceLine.setOverAmount(ABSUtil.round(amount[taxType], invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
                        if (customer.getStates().isSplitTaxOnInvoice())
                            ++lastLineNumber;
                        invoiceLine.setLineNumber(lastLineNumber);
                        invoiceLine.setTaxType(taxType);
                        (invoiceHeader.getInvoiceLines()).add(invoiceLine);

                        if (invoiceLine.getCode() == null) {
                            String sName = customer.getCountyTaxAuthority().getName();

                            if ((sName != null) && (sName.length() > 0))
                                invoiceLine.setCode(sName.substring(0, Math.min(sName.length(), 11)));
                        }

                    }

                }

            }

        }

        return lastLineNumber;
    }

    /**
     * Adds one EU tax line per tax group over the extended lines of that group and returns the
     * last line number used.
     */
    public int addTaxGroupLinesEU(Customer customer, InvoiceHeader invoiceHeader, int lastLineNumber) throws ServerArchipelException {
        if ((invoiceHeader.getInvoiceLines() != null) && (invoiceHeader.getInvoiceLines().size() != 0)) {

            TaxGroup[] taxGroups = getTaxGroupPerInvoiceLineType(null, customer.getID(), customer.getCountry().getID());

            Hashtable taxGroupPerInvoiceLineSubtype = pdTaxGroup.getTaxGroupPerInvoiceLineSubType(customer.getCountry().getID());

			// Tax group -> list of extended lines in that group. Lines without a group or not
			// extended still have their group set but stay out of the totals.
			Hashtable invLinesTaxed = new Hashtable();
			Iterator it = null;

			for (it = invoiceHeader.getInvoiceLines().iterator(); it.hasNext();) {
				InvoiceLine invoiceLine = (InvoiceLine) it.next();
				TaxGroup taxGroup = invoiceLine.getTaxGroup();
				if (taxGroup == null) {
					if ((taxGroupPerInvoiceLineSubtype != null) && (taxGroupPerInvoiceLineSubtype.size() > 0)) {

						String key = new StringBuilder(String.valueOf(invoiceLine.getInvoiceLineType().getType())).append("*").append(invoiceLine.getInvoiceLineSubType()).toString();
						taxGroup = (TaxGroup) taxGroupPerInvoiceLineSubtype.get(key);
					}

					if (taxGroup == null)
						taxGroup = taxGroups[invoiceLine.getInvoiceLineType().getType()];
				}

				invoiceLine.setTaxGroup(taxGroup);

				if ((taxGroup == null) || (!(invoiceLine.isExtend())))
					continue;
				ArrayList invLines = (ArrayList) invLinesTaxed.get(taxGroup);
				if (invLines == null) {
					invLines = new ArrayList();
					invLines.add(invoiceLine);
					invLinesTaxed.put(taxGroup, invLines);
				} else {
					invLines.add(invoiceLine);
				}

			}

			Iterator itl = null;

			// Hashtable enumeration order is not defined, so the order of the tax lines, and which
			// line number each gets, can vary between runs.
			for (Enumeration enumIter = invLinesTaxed.keys(); enumIter.hasMoreElements();) {
				TaxGroup taxGroup = (TaxGroup) enumIter.nextElement();
				ArrayList invLines = (ArrayList) invLinesTaxed.get(taxGroup);
				double overAmount = 0.0; // va ser suma de les linies de la mateixa agrupacio
				if (invLines != null) {
					for (itl = invLines.iterator(); itl.hasNext();) {
						InvoiceLine invLine = (InvoiceLine) itl.next();
						overAmount += invLine.getAmount();
					}
				}
				
                // el taxgroup ha de ser del customer que ha generat la factura
				TaxGroup foundTaxGroup = pdTaxGroup.getTaxGroupForCode(taxGroup.getCode(), invoiceHeader.getCustomer().getCountry().getID());
                // A group with no definition for the country of the invoice customer stops the
                // whole invoice with an exception.
                if (foundTaxGroup == null) {
                    throw new ServerArchipelException(new StringBuilder("Tax group ").append(taxGroup.getCode()).append(" ").append("not defined").toString(), new StringBuilder("Tax group ").append(taxGroup.getCode()).append(" ").append("not defined").toString());
                }
				double factor = foundTaxGroup.getActiveTaxRate(invoiceHeader.getEndDate());
				// A group with a zero rate on the invoice end date adds no line.
				if (factor == 0.0)
					continue;
				InvoiceLineVarious invoiceLine = createVariousInvoiceLine(invoiceLineTypes[18], invoiceHeader, taxGroup.getCode(), taxGroup.getDescription(), ABSUtil.round(overAmount * factor / 100.0, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), factor, (deliveryDaysUS) ? true : customer.getPaymentMethod() == 1, null, null, null, 0.0, null, null, invoiceHeader.getInvoiceBusinessUnit().getID());
				invoiceLine.setOverAmount(ABSUtil.round(overAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
				++lastLineNumber;
				invoiceLine.setLineNumber(lastLineNumber);
				(invoiceHeader.getInvoiceLines()).add(invoiceLine);
			}

            taxGroups = null;
        }
        return lastLineNumber;
    }

    public int addFinanceChargeLines(Customer customer, InvoiceHeader invoiceHeader, int lastLineNumber) throws ServerArchipelException {
        return addFinanceChargeLines(customer, invoiceHeader, lastLineNumber, false);
    }

    /**
     * Adds one line per outstanding finance charge, but only when the invoice has no lines yet and
     * line type 13 is defined.
     */
    public int addFinanceChargeLines(Customer customer, InvoiceHeader invoiceHeader, int lastLineNumber, boolean sampleInvoice) throws ServerArchipelException {
        if (!(isInvoiceLineTypeDefined(13)))
            return lastLineNumber;
        if ((invoiceHeader.getInvoiceLines() != null) && (invoiceHeader.getInvoiceLines().isEmpty())) {
            FinanceCharge fc = null;
            CustomerBillingInfo cbi = null;

            // Loads debtor billing info on demand; cbi is used without a null check after that.
            if (customer.getDebtor().getCustomerBillingInfo() == null)
                pdCustomer.loadDebtorInfoForInvoice(customer.getDebtor());
            cbi = customer.getDebtor().getCustomerBillingInfo();

            // Applies only when finance charges are on (flag 1) and the finance charge days are
            // positive.
            if ((cbi.getFinanceChargePutOn() == 1) && (cbi.getFinanceChargeDays() > 0)) {
                ArrayList financeCharges = pdFinanceCharge.getOutstandingFinanceChargesForCustomer(customer.getID(), false);
                if ((financeCharges == null) || (financeCharges.isEmpty()))
                    return lastLineNumber;

                Iterator it = financeCharges.iterator();

                Hashtable taxGroupPerInvoiceLineSubtype = pdTaxGroup.getTaxGroupPerInvoiceLineSubType(customer.getCountry().getID());
                TaxGroup taxGroup = null;

                if ((taxGroupPerInvoiceLineSubtype != null) && (taxGroupPerInvoiceLineSubtype.size() > 0)) {
                    // The "13*0" mapping is used first, then the default group for line type 13.
                    String key = "13*0";
                    taxGroup = (TaxGroup)taxGroupPerInvoiceLineSubtype.get(key);
                }

                if (taxGroup == null)
                    taxGroup = getTaxGroup(customer, 4, 13L);

                while (it.hasNext()) {
                    fc = (FinanceCharge)it.next();
                    // Charge = amount due x percentage / 100; e.g. 400.00 at 1.5 gives 6.00,
                    // rounded to the currency decimals.
                    double amount = fc.getAmountDue() * fc.getPercentage() / 100.0;

                    InvoiceLineVarious invoiceLine = createVariousInvoiceLine(invoiceLineTypes[13], invoiceHeader, null, getInvLineDescription(invoiceLineTypes[13], invoiceHeader.getCustomer().getLanguage()), ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), fc.getPercentage(), true, taxGroup, fc.getCutOffDate(), null, 0.0, null, null, session.getCurrentBusinessUnit().getID());
                    invoiceLine.setOverAmount(fc.getAmountDue());
                    // A line that rounds to zero or less is left off the invoice, but the charge
                    // is still marked processed below.
                    if (invoiceLine.getAmount() > 0) {
                        ++lastLineNumber;
                        invoiceLine.setLineNumber(lastLineNumber);
                        (invoiceHeader.getInvoiceLines()).add(invoiceLine);
                    }

                    // A sample invoice never marks charges as processed, so they stay outstanding
                    // for a real run.
                    if (!(sampleInvoice)) {
                        fc.setDateProcessed(invoiceHeader.getInvoiceDate());
                        pdFinanceCharge.store(fc);
                    }
                }
            }

            return lastLineNumber;
        }
        return lastLineNumber;
    }

    /**
     * Runs invoices, soil tickets and their export for one route control. Returns the created
     * invoice headers, or null when invoices were not asked for, the route control belongs to
     * another business unit, or an error was caught.
     */
    private ArrayList<InvoiceHeader> processRouteControl(ProxyCallbackProgressListener proxyPL, InvoiceFrequency invoiceFrequency, RouteControl routeControl, int sortingType, boolean invoices, boolean soilTickets, boolean routeList, boolean exportSoilTickets) throws ServerArchipelException {
        String generationType = "Invoice Number";
        try {
            pdRouteControl.loadInfo(routeControl);
            pdRoute.loadInfo(routeControl.getRoute());

            showMessage(proxyPL, logProcessing, new StringBuilder("Process Route Control for Route ").append(routeControl.getRoute().getRouteNumber()).append(", Date ").append(ABSUtil.getDefaultDateFormat().format(routeControl.getDrivingDate())).toString());

            boolean shouldComplete = false;
            ArrayList<InvoiceHeader> ihs = null;

            if (invoices) {
                if (!pdRouteControl.canInvoiceForBU(routeControl.getID(), session.getCurrentBusinessUnit().getID())) {
                    showWarningMessage(proxyPL, logProcessing, "Route Control has already Invoices of another Business Unit connected !");
                    return null;
                }

                ihs = generateInvoices(proxyPL, invoiceFrequency, routeControl, sortingType, routeList);
            }

            if (soilTickets) {
                // Changes the label in the "Maximum ... reached" error, so a sequence failure is
                // reported against the step that was running.
                generationType = "Soil Ticket";
                generateSoilTickets(proxyPL, routeControl, true, routeList, shouldComplete);

            }

            // hasSoilTickets is not set in this method, so the export depends on state already
            // held by this instance.
            if (exportSoilTickets && hasSoilTickets) {
                exportSoilTickets(proxyPL, logProcessing, routeControl);
            }

            return ihs;

        } catch (ProcessCancelledException pce) {
            throw pce;
        } catch (SeqNextValFailure snvfe) {
            showErrorMessage(proxyPL, logProcessing, new StringBuilder( "\tERROR Maximum ").append(generationType).append(" reached !").toString());
            throw snvfe;
        } catch (ServerArchipelException sae) {
            showErrorMessage(proxyPL, logProcessing, new StringBuilder("\tERROR ").append(sae.getOriginalMessage()).toString());
            Transaction.rollback();
        } catch (Exception ex) {
            showErrorMessage(proxyPL, logProcessing, new StringBuilder("\tUnexpected Error ").append(ex.getMessage()).toString());
            ExceptionHandlerServer.handleWithLogOnly(ex, "Generate Invoices");
            Transaction.rollback();
        }
        return null;
    }

	/**
	 * Invoices one route control's stops with one transaction per stop that gets an invoice, so a
	 * failure at one stop leaves invoices already committed for earlier stops. Returns null when
	 * nothing was generated or on a handled error, otherwise the generated headers in stop order.
	 */
	protected ArrayList<InvoiceHeader> generateInvoices(ProxyCallbackProgressListener proxyPL,
			InvoiceFrequency invoiceFrequency, RouteControl routeControl, int sortingType, boolean routeList) throws ServerArchipelException
	{
		boolean commit;

		try
		{
			// The invoice sequence and the session are locked before the route control row; the
			// finally block releases both on every path, including early returns.
			PlantService.lockBUSequence(session.getCurrentBusinessUnit(), "SEQ_INVOICE");

			session.lock();

			// NOWAIT makes a second concurrent run fail at once with ResourceBusyException instead
			// of blocking; the outer handler reports that as a process already started.
			pdRouteControl.lockAndGetUpdateInfo(routeControl, "NOWAIT");

			// 3 = invoices already generated
			if (routeControl.getInvoicesGenStatus() == 3)
			{
				showErrorMessage(proxyPL, logProcessing, "\tInvoices are already generated !");
				Transaction.rollback();
				return null;
			}

			// The packing check rolls back by itself, so no rollback is repeated here.
			if (packingNoteObligated && !validateRouteControlPackingStatus(proxyPL, routeControl))
			{
				return null;
			}			

			ArrayList<RouteStop> routeStops = pdRouteStop.getRouteStopsAtCustomersToInvoice(routeControl, routeControl
					.getOriginalDrivingDate(), session.getCurrentBusinessUnit(), invoiceFrequency, (sortingType == 1));
			if (routeStops == null || routeStops.isEmpty())
			{
				showErrorMessage(proxyPL, logProcessing, "\tNo Customer visited on the date !");
				Transaction.rollback();
				// set the generate invoices status of routecontrol as DocumentGenerationFinish(3)
				if (routeList)
					routeControl.setRouteListPrinted(true);

				routeControl.setInvoicesGenStatus(3);
				pdRouteControl.storeInfo(routeControl);
				Transaction.commit();

				return null;
			}

			RouteStop routeStop;
			InvoiceHeader ih;
			Stop stop;
			Iterator<RouteStop> li = routeStops.iterator();
			boolean shouldComplete = true;
			// Seven progress subunits are reserved per stop; 12 stops give a bar of 84.
			proxyPL.setNoOfSubunitsBar(routeStops.size() * 7);
			ArrayList<InvoiceHeader> arrayResult = null;

			while (li.hasNext())
			{
				// Reset per stop so that only stops that produced an invoice commit; skipped stops
				// leave the transaction open until a later commit.
				commit = false;
				routeStop = li.next();
				routeStop.setRoute(routeControl.getRoute());

				try
				{
					// A commit releases row locks, so the route control and the customer are
					// locked again at the start of each stop.
					pdRouteControl.lockAndGetUpdateInfo(routeControl, "NOWAIT");

					pdCustomer.lockAndGetUpdateInfo(routeStop.getCustomer());

					// Skipping customers that already have an invoice for this route control lets
					// a failed run be restarted without duplicating invoices.
					if (!pdInvoiceHeader.existsGeneratedInvoice(routeStop.getCustomer().getID(), session
							.getCurrentBusinessUnit().getID(), routeControl.getID()))
					{
						//Verify the actual stop status
						stop = new Stop(routeStop.getSystemUserID());
						pdStop.loadInfo(stop);

						// status 1 = cancelled
						if (stop.getStatus() == 1)
						{
							showMessage(proxyPL, logProcessing, "\tProcess Route Stop "
									+ routeStop.getStopNumber() + ", Customer " + routeStop.getCustomer().getNumber());
							showWarningMessage(proxyPL, logProcessing, "\t\tCustomer "
									+ routeStop.getCustomer().getNumber() + ": "
									+ "No invoice was generated since the stop was cancelled !");
						}
						// status 2 = moved out to another route
						else if (stop.getStatus() == 2)
						{
							showMessage(proxyPL, logProcessing, "\tProcess Route Stop "
									+ routeStop.getStopNumber() + ", Customer " + routeStop.getCustomer().getNumber());
							pdStop.loadInfo(stop.getMoveToStop());
							pdRouteControl.loadInfo(stop.getMoveToStop().getRouteControl());
							pdRoute.loadInfo(stop.getMoveToStop().getRouteControl().getRoute());
							showWarningMessage(proxyPL, logProcessing, "\t\tCustomer "
									+ routeStop.getCustomer().getNumber() + ": "
									+ "No invoice was generated since the stop was moved to route" + " "
									+ stop.getMoveToStop().getRouteControl().getRoute().getRouteNumber() + " "
									+ stop.getMoveToStop().getRouteControl().getRoute().getDescription() + " "
									+ "for driving date" + " "
									+ ABSUtil.getDefaultDateFormat().format(
											stop.getMoveToStop().getRouteControl().getDrivingDate()));
						}
						// services 1 = special orders only
						else if (stop.getServices() == 1)
						{
							showMessage(proxyPL, logProcessing, "\tProcess Route Stop "
									+ routeStop.getStopNumber() + ", Customer " + routeStop.getCustomer().getNumber());
							showWarningMessage(proxyPL, logProcessing, "\t\tCustomer "
									+ routeStop.getCustomer().getNumber() + ": "
									+ "No invoice was generated since the stop is used only for special orders!");
						}
						// status 3 = moved in from another route
						else if (stop.getStatus() == 3)
						{
							// A moved-in stop is invoiced with the original driving date of the
							// route control it was moved out from, not this one.
							Stop moveOutStop = pdStop.getMoveOutStop(stop.getID());
							if (moveOutStop != null)
							{
								stop.setMoveOutStop(moveOutStop);

								pdRouteControl.loadInfo(stop.getMoveOutStop().getRouteControl());
								//The invoice date comes from the route control of the moved out stop
								ih = generateInvoice(proxyPL, invoiceFrequency, routeControl, routeStop, stop,
										routeStop.getCustomer(), stop.getMoveOutStop().getRouteControl()
												.getOriginalDrivingDate(), false);
								commit = true;
								arrayResult = addToArrayResult(arrayResult, ih);
								pdRouteControl.assignManualInvoicesToRouteControl(routeControl, routeStop);
							}
							else
							{
								showMessage(proxyPL, logProcessing, "\tProcess Route Stop "
										+ routeStop.getStopNumber() + ", Customer "
										+ routeStop.getCustomer().getNumber());
								showWarningMessage(proxyPL, logProcessing, "\t\tCustomer "
										+ routeStop.getCustomer().getNumber() + ": "
										+ "No invoice was generated since the stop was moved in, but the moved out stop could not be found!");
							}
						}
						else
						// Generate Invoice For the Stop
						{
							ih = generateInvoice(proxyPL, invoiceFrequency, routeControl, routeStop, stop,
									routeStop.getCustomer(), routeControl.getOriginalDrivingDate(), false);
							commit = true;
							arrayResult = addToArrayResult(arrayResult, ih);
							pdRouteControl.assignManualInvoicesToRouteControl(routeControl, routeStop);
						}
					}
					else
					{
						showMessage(proxyPL, logProcessing, "\tProcess Route Stop " + routeStop.getStopNumber()
								+ ", Customer " + routeStop.getCustomer().getNumber());
						showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + routeStop.getCustomer().getNumber()
								+ ": " + "Invoice is already generated");
					}

					if (commit)
					{
						pdRouteControl.storeInfo(routeControl);
						Transaction.commit();
						// Relocks right after the commit so the route control stays held between
						// stops.
						pdRouteControl.lockAndGetUpdateInfo(routeControl, "NOWAIT");
					}
				}
				catch (SequenceNotFound snf)
				{
					Transaction.rollback();
					shouldComplete = false;
					throw snf;
				}
				catch (SeqNextValFailure snvfe)
				{
					Transaction.rollback();
					shouldComplete = false;
					throw snvfe;
				}
				catch (ResourceBusyException rb)
				{
					Transaction.rollback();
					shouldComplete = false;
					throw rb;
				}
				catch (ServerArchipelException sae)
				{
					Transaction.rollback();
					// The rollback dropped the route control lock, so it is taken again before the
					// next stop.
					pdRouteControl.lockAndGetUpdateInfo(routeControl, "NOWAIT");
					showErrorMessage(proxyPL, logProcessing, "\t\tERROR " + sae.getMessage());
					shouldComplete = false;
				}
			}

			// Status 3 is only set when every stop went through without an error.
			if (shouldComplete)
			{
				showMessage(proxyPL, logProcessing, "\tSet Route Control Invoice Generation Status completed");
				// Reloaded so the final store does not write stale values over what the stop loop
				// saved.
				pdRouteControl.loadInfo(routeControl);
				routeControl.setInvoicesGenStatus(3);
				if (routeList)
					routeControl.setRouteListPrinted(true);
				pdRouteControl.storeInfo(routeControl);
				Transaction.commit();

			}

			return arrayResult;
		}
		catch (SequenceNotFound snf)
		{
			showErrorMessage(proxyPL, logProcessing, "\tError " + snf.getOriginalMessage());
			ExceptionHandlerServer.handleWithLogOnly(snf, "Error");
			return null;
		}
		catch (SeqNextValFailure snvf)
		{
			showErrorMessage(proxyPL, logProcessing, "\tError " + snvf.getOriginalMessage());
			ExceptionHandlerServer.handleWithLogOnly(snvf, "Error");
			return null;
		}
		catch (ResourceBusyException rb)
		{
			showErrorMessage(proxyPL, logProcessing, "\tError Invoice Generation Process was already started.");
			ExceptionHandlerServer.handleWithLogOnly(rb, "Error");
			return null;
		}
		catch (Exception ex)
		{
			showErrorMessage(proxyPL, logProcessing, "\tError " + ex.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
			return null;
		}
		finally
		{
			PlantService.unlockBUSequence(session.getCurrentBusinessUnit(), "SEQ_INVOICE");
			session.unlock();
		}
	}

	/**
	 * Creates the list lazily on first use; callers must keep the returned reference because a new
	 * list is returned when the argument is null.
	 */
	public ArrayList<InvoiceHeader> addToArrayResult(ArrayList<InvoiceHeader> arrayResult, InvoiceHeader ih)
	{
		if (arrayResult == null)
		{
			arrayResult = new ArrayList<InvoiceHeader>();
		}
		arrayResult.add(ih);
		return arrayResult;
	}

	/**
	 * With settlement active and delivery notes not fully used, printed or in-progress packing
	 * documents are enough; otherwise packing must be finished (4). Rolls back and returns false
	 * when the status does not qualify.
	 */
	protected boolean validateRouteControlPackingStatus(ProxyCallbackProgressListener proxyPL, RouteControl routeControl) throws ServerArchipelException
	{
		if (settlementActive && !fullUseDeliveryNote)
		{
			// 2 = printed, 3 = in progress, 4 = document generation finished
			if (routeControl.getPackingstatus() != 2 &&
					routeControl.getPackingstatus() != 3 &&
						routeControl.getPackingstatus() != 4)				
			{
				showErrorMessage(proxyPL, logProcessing, "\tPut up documents are neither printed nor in progress !");
				Transaction.rollback();
				return false;
			}
		}
		else if (routeControl.getPackingstatus() != 4)
		{
			showErrorMessage(proxyPL, logProcessing, "\tPut up documents are not completed !");
			Transaction.rollback();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Passes false for the extra flag of the overload this delegates to.
	 */
	protected InvoiceHeader generateInvoice(ProxyCallbackProgressListener proxyPL,
		InvoiceFrequency invoiceFrequency,
		RouteControl routeControl,
		RouteStop routeStop,
		Stop stop,
		Customer customer,
		Date invoiceDate,
		boolean doCommit) throws ServerArchipelException
	{
		return generateInvoice(proxyPL, invoiceFrequency, routeControl, routeStop, stop,
				customer, invoiceDate, doCommit, false);
	}

  /**
   * Orders inventories by the replacement flag: "Y" first, then "N", then null. Sorting this way
   * lets the replacement check that follows meet every charge-pending record before the others.
   * The ordering does not cover every pair of values, such as "Y" against null when reversed, so
   * the result depends on the order in which the sort compares elements.
   */
  protected static class MyWearerInventoryComparator implements Comparator {

		@Override
		public int compare(Object o1, Object o2) {
			WearerInventory wi1 = (WearerInventory) o1;
			WearerInventory wi2 = (WearerInventory) o2;
			// A "Y" record sorts before any record whose flag is not "Y", including null.
			if ("Y".equals(wi1.getReplStillToBeCharged()) && !"Y".equals(wi2.getReplStillToBeCharged())) return -1;
			// An "N" record sorts before a null record.
			if ("N".equals(wi1.getReplStillToBeCharged()) && wi2.getReplStillToBeCharged() == null) return -1;
			// A null record sorts after any non-null record.
			if (wi1.getReplStillToBeCharged() == null && wi2.getReplStillToBeCharged() != null) return 1;
			// An "N" record sorts after a "Y" record. Every other pair, including equal flags,
			// counts as equal.
			if ("N".equals(wi1.getReplStillToBeCharged()) && "Y".equals(wi2.getReplStillToBeCharged())) return 1;
			return 0;
		}
	}

    /**
     * Builds one direct invoice for one customer at one route stop. The steps run in order: check
     * the visit, load the master data, fetch the source lines of every enabled line type, turn
     * them into invoice lines, add special charge, minimum amount, finance and tax lines, then
     * persist. Returns null when the customer is not visited on the date or the visit check
     * throws. Otherwise it returns the header, even when no lines were found and nothing was
     * persisted. A separate loss credit invoice may be created as a side effect.
     */
    protected InvoiceHeader generateInvoice(ProxyCallbackProgressListener proxyPL, InvoiceFrequency invoiceFrequency, RouteControl routeControl, RouteStop routeStop, Stop stop, Customer customer, Date invoiceDate, boolean doCommit, boolean sampleInvoice) throws ServerArchipelException
    {
	ProductListPerCustomer plpc;
	WearerInventory wINV;
	// Counts every call on this prototype-scoped instance. It is never reset in this method.
	testCount++;

    // This must run before any per-customer work, so that state left over from the previous
    // customer is switched first.
    actionsAfterSwitchingCustomer(proxyPL, logProcessing, customer);

    showMessage(proxyPL, logProcessing,   "\tProcess Route Stop " +routeStop.getStopNumber() + ", Customer " +customer.getNumber()  );
    showDebugMessage(proxyPL, logProcessing,   2, "Garment Rent Specification: " + customer.getGarmentRentSpecification()  );

    /*
     *        1. Check if customer is visited or has moved in stop
     */
    try {
          // Any exception from the visit check is downgraded to a warning and the customer is
          // skipped, so one bad customer does not stop the run.
          if (!deliverySchemeProcedures.isCustomerVisitedOrHasMovedInStop(invoiceDate, customer.getID(), true)){
            showWarningMessage( proxyPL, logProcessing, "\t\tCustomer " + customer.getNumber() + ": "+"Customer is not visited on this date");
            return null;
          }
        } catch (Exception ex) {
          showWarningMessage(proxyPL, logProcessing,   "\t\t" + ex.getMessage() );
          return null;
    }


      /*
       *        2. Get delivery days for customer
       */
      customer.setGarmentDeliveryDays(pdCustomer.getAllDeliveryDays(customer.getID(), 2));
      // The codes 2 and 1 select garment and linen delivery days respectively, matching the debug
      // lines below.
      customer.setLinenDeliveryDays(pdCustomer.getAllDeliveryDays(customer.getID(), 1));

      showDebugMessage(proxyPL, logProcessing,   6, "Customer GARMENT DELIVERY DAYS=" + customer.getGarmentDeliveryDays()  );
      showDebugMessage(proxyPL, logProcessing,   6, "Customer LINNEN DELIVERY DAYS=" + customer.getLinenDeliveryDays()  );

      /*
       *        3. Get taxes percentage
       */
      if (customer.getStates() != null)
      {
        // The tax sources are loaded only when the customer references them. A null state or tax
        // authority leaves the previously loaded data untouched.
        pdStates.loadInfo(customer.getStates());
      }
      if (customer.getCityTaxAuthority() != null)
      {
        pdCityCounty.load(customer.getCityTaxAuthority());
      }
      if (customer.getCountyTaxAuthority() != null)
      {
        pdCityCounty.load(customer.getCountyTaxAuthority());
      }
      // Budget protection data is needed only when line type 11 exists, budget protection is on,
      // and the customer has a record.
      if (isInvoiceLineTypeDefined(11) && hasBudgetProtection && customer.getCustomerBudgetProtection()!=null){
          pdCustomerBudgetProtection.loadInfo(customer.getCustomerBudgetProtection());
      }

      /*
       *                 4. Create invoice header
       */
      Address address = (useBillToAddress == 1)? customer.getVisitAddress(): customer.getDebtor().getInvoiceAddress();

      //the same invoiceDate is used for all three dates
      InvoiceHeader invoiceHeader = createInvoiceHeader(
      																					customer,
      																					address,
      																					invoiceFrequency,
      																					routeControl,
      																					routeStop,
      																					stop,
      																					session.getCurrentBusinessUnit(),
      																					1,
      																					invoiceDate,
      																					invoiceDate,
      																					invoiceDate,
      																					null,
      																					null,
      																					null);
      // A sample invoice gets document type 8 and invoice type 9. This flag later also switches
      // persistence to the sample numbering branch.
      if(sampleInvoice){
        invoiceHeader.setDocumentType(8);
        invoiceHeader.setInvoiceType(9);
      }


      //check if you are in rent stop period
      boolean garmentRentStop = pdTemporaryGarmentRentStop.isDateInStopPeriod(customer.getID(), invoiceHeader.getInvoiceDate());
      if (garmentRentStop){
        showDebugMessage(proxyPL, logProcessing,   2, "Customer is in rent stop period"  );
      }


      // The weekly duplicate check runs only outside US delivery days. On US delivery days the
      // value stays false, so insurance there is gated by the billing day instead.
      boolean existsAnotherInvoice = false; //only checked when not on US delivery days
      if (!deliveryDaysUS ){
          // The check spans the calendar week of the invoice date. A result of -1 means no invoice
          // was found, so any value above -1 means one already exists.
          existsAnotherInvoice = pdInvoiceHeader.existsGeneratedInvoice(customer.getID(), session.getCurrentBusinessUnit().getID(), ABSUtil.getDateFirstDayOfWeek(invoiceHeader.getInvoiceDate()),ABSUtil.getDateLastDayOfWeek(invoiceHeader.getInvoiceDate())) > -1;
      }
      if (existsAnotherInvoice) {
        showDebugMessage(proxyPL, logProcessing,   2, "Another invoice found this week"  );
      }


      /*
       *                 5. Get CustomerBillingInfo
       */
      CustomerBillingInfo billingInfo = invoiceHeader.getDebtor().getCustomerBillingInfo();
      // Billing info is loaded lazily and cached on the debtor, so later customers of the same
      // debtor reuse it.
      if(billingInfo == null){
        billingInfo = new CustomerBillingInfo(invoiceHeader.getDebtor().getID());
        pdCustomerBillingInfo.loadInfo(billingInfo);
        invoiceHeader.getDebtor().setCustomerBillingInfo(billingInfo);
      }

      boolean addPrintStatementFee = false;
      // The statement fee only applies when line type 33 exists and statements are sent, but not
      // by e-mail.
      boolean checkStatementSettings = isInvoiceLineTypeDefined(33) && billingInfo.getSendStatement() == 1 && !billingInfo.isSendStatementByEMail();
      if(checkStatementSettings){
          Date lastStatementDate = pdInvoiceHeader.getLastCustomerStatementDate(customer.getID());
          // With no earlier statement date no fee is added. The fee is charged only if no invoice
          // was generated between the last statement and this invoice date. The customer ID
          // narrows that search when statements are per customer, and -1 disables the narrowing.
          if(lastStatementDate != null){
              long delToCustomerID = (billingInfo.isStatementPerCustomer())? invoiceHeader.getCustomer().getID(): -1;
              addPrintStatementFee =  !pdInvoiceHeader.existsGeneratedInvoiceInPeriod(billingInfo.getID(), lastStatementDate, invoiceHeader.getInvoiceDate(), delToCustomerID);
          }
      }

      /*
      *        6. Get Customer Special Charges
      */
      if (isInvoiceLineTypeDefined(16))
      {
        // Special charges are loaded only when line type 16 exists. Otherwise they are cleared, so
        // a previous customer's charges cannot carry over.
        customer.setAllSpecialCharges(pdCustomerSpecialCharge.loadAll(customer.getID(), false, false, true, true));
      }
      else
      {
        customer.setAllSpecialCharges(null);
      }
      Hashtable custSpecChargeAmounts = initSpecialChargesAmounts(customer, invoiceHeader.getInvoiceDate());

      /*
       *        7. Create invoiceType: {special charge code, list} buckets
       */
      ArrayList[] invLineTypeCustSpecCharges = new ArrayList[35];
      initInvLineTypeSpecialCharges(invLineTypeCustSpecCharges, customer);


      // The last invoiced billing date is stored on the instance only in this mode. In other modes
      // it keeps the value from an earlier customer.
      if(deliveryDaysUS && directInvoiceHandlingCharges == 1){
        this.lastCustomerInvoicedBillingDate = pdInvoiceHeader.getLastCustomerInvoicedBillingDate(invoiceHeader.getCustomer().getID());
      }


      /*
       *        8. Check what has to be invoiced on this invoice
       */
      ArrayList plpcLines = null;
      // Product list lines feed line types 1, 2 and 5. When none of these exists plpcLines stays
      // null and the whole product loop is skipped.
      if (isInvoiceLineTypeDefined(1)
          || isInvoiceLineTypeDefined(2)
          || isInvoiceLineTypeDefined(5))
      {
        plpcLines = pdProductListPerCustomer.getPLPCToInvoice(customer, invoiceHeader.getInvoiceDate(), plantLanguage.getID());
        showDebugMessage(proxyPL, logProcessing,   2, "Number of PLPC lines=" + plpcLines.size()  );
      }
      proxyPL.incrementSubUnitsBar();

      ArrayList oldPlpcLines = null;
      List<WearerInventory> oldWInvLines = null;
      if (isInvoiceLineTypeDefined(9))
      {
        oldPlpcLines = pdProductListPerCustomer.getPLPCForLossChargesToInvoice(customer, invoiceHeader.getInvoiceDate(), plantLanguage.getID());
        showDebugMessage(proxyPL, logProcessing,   2, "Number of OLD PLPC lines=" + oldPlpcLines.size()  );
        // Old wearer inventories are fetched only for customers charged loss charges. Otherwise
        // oldWInvLines stays null for the downstream calls.
        if (customer.isChargeLossCharge())
        {
          oldWInvLines = pdWearerInventory.getOldWearerInvOrWithReplacedItemsToInvoice(customer.getID(), invoiceHeader.getInvoiceDate(), weeksWarnLossCharge);
          showDebugMessage(proxyPL, logProcessing,  2, "Number of OLD WINV lines=" + oldWInvLines.size()  );
        }
      }
      proxyPL.incrementSubUnitsBar();

      /*
      *        9. Delivery Notes
      */
      ArrayList deliveryNotes = null;
      if (isInvoiceLineTypeDefined(1)
          || isInvoiceLineTypeDefined(2)
          || isInvoiceLineTypeDefined(4)
          || isInvoiceLineTypeDefined(5))
      {
          // Printed delivery notes are always billable. With settlement active, in-progress notes
          // are added too, and package notes are added only when the full delivery note cannot be
          // used.
          ArrayList allowedStatuses = new ArrayList();
          allowedStatuses.add(statusDelNotePrinted);
          if(settlementActive){
              allowedStatuses.add(statusDelNoteInProgress);
              //if you cannot use the full delivery note, then also return packagenotes
              if(!fullUseDeliveryNote){
                  allowedStatuses.add(statusDelNotePackNote);
              }
          }
          deliveryNotes = pdPackingNote.getNotInvoicedNotesAlsoFromOtherRC(customer.getID(), allowedStatuses, session.getCurrentBusinessUnit().getID(), routeControl.getID(), invoiceHeader.getInvoiceDate(), false, false, true, false);
          pdPackingNoteLine.fillLinesToInvoice(deliveryNotes);
          showDebugMessage(proxyPL, logProcessing,   2, "Number of Delivery Notes=" + deliveryNotes.size()  );
          // This must run after fillLinesToInvoice, because it works on the lines just attached to
          // the notes.
          prepareDeliveryNoteLines(proxyPL, null,  plpcLines,  deliveryNotes, false);
      }
      proxyPL.incrementSubUnitsBar();


      /*
       *        10.              Wearer Inventories
       */
      List<WearerInventory> wearerInventories = null;
      // These lists are filled while lines are created and are later handed to
      // updateInvoiceSourceDocuments, which uses them to mark the source records.
      List<WearerInventory> processedWearerInventories = new ArrayList(); //maintain list so we can update the correct status
      ArrayList processedWearerInventoriesForDeliveredQty = new ArrayList(); //maintain list so we can update the correct status

  	  // This is a per-instance field set for every customer from the company short name, compared
  	  // ignoring case.
  	  isAUS = CustomerCode.AUS.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());

      ArrayList notInvoicedReplacingWI = new ArrayList();

      if (isInvoiceLineTypeDefined(1)) {
    	  // Rent specifications 1, 2, 3, 4 and 6 qualify (5 does not). The flag only matters for
    	  // the WMU company.
    	  boolean allGarmentRentSecification = customer.getGarmentRentSpecification() == 1 || customer.getGarmentRentSpecification() == 2 || customer.getGarmentRentSpecification() == 3 ||
    			  customer.getGarmentRentSpecification() == 4 || customer.getGarmentRentSpecification() == 6;
    	  wearerInventories = pdWearerInventory.getWearerInvToInvoice(customer.getID(), invoiceHeader.getInvoiceDate(), false, routeControl.getDrivingDate(), forCompanyWMU && allGarmentRentSecification, null, sampleInvoice, false);
    	  // This check only runs when replaced products are charged. It collects the replacement
    	  // inventory IDs that have no invoicable items in circulation on the invoice date. The
    	  // IDs are collected without duplicates and passed on to line processing.
    	  if (chargeReplacedProduct && wearerInventories.size() > 0)
    	  {
    		  	Collections.sort(wearerInventories, new MyWearerInventoryComparator());
    		  	Iterator it = wearerInventories.iterator();
    		  	while (it.hasNext())
    		  	{
    		  		WearerInventory wInventory = (WearerInventory) it.next();
    		  		if ("Y".equals(wInventory.getReplStillToBeCharged()))
    		  		{
    		  			long replWiID = pdWearerInventory.getReplacementWearerInventoryID(wInventory.getID(), false);
    		  			if (replWiID > 0)
    		  			{
    		  				boolean considerRepl = pdWearerInventory.hasInvoicableItemsInCirculation(replWiID, invoiceHeader.getInvoiceDate());
    		  				if (!considerRepl && !notInvoicedReplacingWI.contains(replWiID))
    		  				{
    		  					notInvoicedReplacingWI.add(replWiID);
    		  				}
    		  			}
    		  		}

    		  	}
    	  }
          showDebugMessage(proxyPL, logProcessing,   2, "Number of Wearer Inventories=" + wearerInventories.size()  );
      }

  		List<WearerInventory> wearerInventoriesCopyForWash = null;
  		ArrayList deliveryScansForWash = null;
  		if (isInvoiceLineTypeDefined(2)) {
  			wearerInventoriesCopyForWash = pdWearerInventory.getWearerInvForLeaseWashToInvoice(customer.getID(), invoiceHeader.getInvoiceDate(), hasDeliveredQtyPerInventory);
  			showDebugMessage(proxyPL, logProcessing, 2, "Number of Wearer Inventories for invoice wash=" + wearerInventoriesCopyForWash.size());
  			// Wash is taken from per-wearer delivery scans only for rent specification 1 with wash
  			// on wearer level. In every other case deliveryScansForWash stays null.
  			if (customer.getGarmentRentSpecification() == 1 && washOnWearerLevel) {
  				deliveryScansForWash = pdDeliveryScan.getDeliveryScansPerWearerToInvoice(deliveryNotes, plantLanguage.getID(), customer);
  				if (deliveryScansForWash != null && deliveryScansForWash.size() > 0) {
  	  				showDebugMessage(proxyPL, logProcessing, 2, "Number of Delivery Scans for invoice wash=" + deliveryScansForWash.size());
  				}
  			}
  		}
      proxyPL.incrementSubUnitsBar();

      /*
       * ###########################LINEN SALES##################################################
       */
      ArrayList weighingCategories = null;
      if (isInvoiceLineTypeDefined(4) || isInvoiceLineTypeDefined(3))
      {
        weighingCategories = pdWeighingCategoryPerCustomer.getWCPCToInvoice(customer, invoiceHeader.getInvoiceDate());
        showDebugMessage(proxyPL, logProcessing,   2, "Number of Weighing Categories=" + weighingCategories.size()  );
      }
      ArrayList soilTickets = null;
      ArrayList soilTicketLines = null;
      if (isInvoiceLineTypeDefined(3)) {
        soilTickets = pdWeighingTicket.getNotInvoicedTickets(customer.getID(), statusWTicket.getID(), true, session.getCurrentBusinessUnit().getID(), invoiceHeader.getInvoiceDate(), false);
        soilTicketLines = pdWeighingTicketLine.getLinesToInvoice(customer.getID(), statusWTicket.getID(), true, session.getCurrentBusinessUnit().getID(), invoiceHeader.getInvoiceDate());
        showDebugMessage(proxyPL, logProcessing,   2, "Number of Soil Weighing Tickets=" + soilTickets.size() + ", agregate lines=" + soilTicketLines.size()  );
      }
      ArrayList cleanTickets = null;
      ArrayList cleanTicketLines = null;
      if (isInvoiceLineTypeDefined(4)){
        cleanTickets = pdWeighingTicket.getNotInvoicedTickets(customer.getID(), statusWTicket.getID(), false, session.getCurrentBusinessUnit().getID(), invoiceHeader.getInvoiceDate(), false);
        cleanTicketLines = pdWeighingTicketLine.getLinesToInvoice(customer.getID(), statusWTicket.getID(), false, session.getCurrentBusinessUnit().getID(), invoiceHeader.getInvoiceDate());
        showDebugMessage(proxyPL, logProcessing,   2, "Number of Clean Weighing Tickets=" + cleanTickets.size() + ", agregate lines " + cleanTicketLines.size()   );
      }

      /*
       * ###########################GARMENT SALES##################################################
       */
      ArrayList salesHistoryLines = null;
      ArrayList salesAndCreditNotesLines = null;
      if (isInvoiceLineTypeDefined(5))
      {
        salesHistoryLines = pdGarmentSalesHistory.getLinesToInvoice(session.getCurrentBusinessUnit(), customer, invoiceHeader.getInvoiceDate());
        showDebugMessage(proxyPL, logProcessing,   2, "Number of Sales History Lines=" + salesHistoryLines.size()  );
        boolean shouldCheckRoute = true;
        // With handling charge mode 1 or 2 on US delivery days, sales and credit note lines are
        // fetched without filtering on the route.
        if (deliveryDaysUS && (directInvoiceHandlingCharges == 1 || directInvoiceHandlingCharges == 2))
        {
        	 shouldCheckRoute = false;
        }

        salesAndCreditNotesLines = pdWorkOrderLine.getLinesToInvoiceForSalesCreditNotes(session.getCurrentBusinessUnit(), customer, routeControl.getRoute().getID(), false, settingEmblemsOnSalesNote == 1, shouldCheckRoute);
        showDebugMessage(proxyPL, logProcessing,   2, "Number of Sales or Credit Notes Lines=" + salesAndCreditNotesLines.size()  );
      }


      /*
       * ###########################CASH DELAYS ##################################################
       */
      ArrayList arTransactions = null;
      if(isInvoiceLineTypeDefined(14)  && customer.getPaymentMethod() == 1){
          arTransactions = pdARTransaction.getOutstandCashDelayTransactions(customer.getDebtor().getID(), customer.getID());
          showDebugMessage(proxyPL, logProcessing,   2, "Number of Outstanding Cash Delay Transactions=" + arTransactions.size()  );
      }
      proxyPL.incrementSubUnitsBar();

      /*
       * ###########################EMBLEMS##################################################
       */
      ArrayList emblemHistories = null;
      ArrayList issueHistories = null;
      ArrayList restockingLines = null;
      if (isInvoiceLineTypeDefined(12))
      {
        emblemHistories = pdEmblemHistory.getLinesToInvoice(session.getCurrentBusinessUnit(), customer, invoiceHeader.getInvoiceDate());
        issueHistories = pdIssueHistory.getLinesToInvoice(session.getCurrentBusinessUnit(), customer, invoiceHeader.getInvoiceDate());
        restockingLines = pdOutOfCirculationHistory.getLinesToInvoice(session.getCurrentBusinessUnit(), customer, invoiceHeader.getInvoiceDate(), 2, false);
        showDebugMessage(proxyPL, logProcessing,   2, "Number of Emblem History Lines=" + emblemHistories.size()  );
        showDebugMessage(proxyPL, logProcessing,   2, "Number of Issue History Lines=" + issueHistories.size()  );
        showDebugMessage(proxyPL, logProcessing,   2, "Number of ReStocking Lines=" + restockingLines.size()  );
      }

      /*
       * ###########################Various##################################################
       */
      ArrayList miscLines = null;
      if (isInvoiceLineTypeDefined(15))
      {
        miscLines = pdMiscellaneousCharge.getNotInvoicedLines(customer.getID(), 0, session.getCurrentBusinessUnit().getID(), invoiceHeader.getInvoiceDate());
        showDebugMessage(proxyPL, logProcessing,   2, "Number of Miscellaneous=" + miscLines.size()  );
      }

      /*
       * ###########################Residual Value##################################################
       */
      ArrayList remainingValueLines = null;
      if (isInvoiceLineTypeDefined(10))
      {
    	 // Only out-of-circulation charge types 1, 3 and 4 produce residual value lines.
    	 ArrayList allowedChargeTypes = new ArrayList();
    	 allowedChargeTypes.add(Integer.valueOf(1));
    	 allowedChargeTypes.add(Integer.valueOf(4));
    	 allowedChargeTypes.add(Integer.valueOf(3));

        remainingValueLines = pdOutOfCirculationHistory.getLinesToInvoice(session.getCurrentBusinessUnit(), customer, invoiceHeader.getInvoiceDate(), allowedChargeTypes, true);
        showDebugMessage(proxyPL, logProcessing,   2, "Number of Out Of Circ Lines=" + remainingValueLines.size()  );
      }

      /*
       * ###########################Lease##################################################
       */
      ArrayList sqLeaseItemsLines = null;
      if (isInvoiceLineTypeDefined(22)){
      	// The lease process runs first, so that the lines fetched next include what it produced
      	// for this customer.
      	sqProcess.runSQLeaseFromInvoicing(customer.getID());
        sqLeaseItemsLines = pdSQLease.getLinesToInvoiceForCustomer(customer.getID(), session.getCurrentBusinessUnit().getID());
        showDebugMessage(proxyPL, logProcessing,   2, "Number of SQLease Lines=" + sqLeaseItemsLines.size()  );
      }

      /*
       * ###########################StockCharge ##################################################
       */
      double sqStockChargeQuantity = 0D;
      Hashtable stockChargeQuantityPerBU = new Hashtable();
      if (isInvoiceLineTypeDefined(23)){
    	  stockChargeQuantityPerBU = pdSQStockCharge.getQuantityToInvoiceForCustomer(customer.getID(), session.getCurrentBusinessUnit().getID());
    	  // The per-business-unit table feeds the line, but the total quantity decides whether a
    	  // stock charge line is created at all. A total of 0 creates no line.
    	  sqStockChargeQuantity = pdSQStockCharge.getQuantityToInvoice();
    	  showDebugMessage(proxyPL, logProcessing,   2, "Quantity of SQStockCharge =" + sqStockChargeQuantity  );
      }


      /*
       * ###########################Repair ##################################################
       */
      ArrayList repairLines = null;
      if (isInvoiceLineTypeDefined(6))
      {
        repairLines = pdRepairHistory.getLinesToInvoice(session.getCurrentBusinessUnit(),customer, invoiceHeader.getInvoiceDate());
        showDebugMessage(proxyPL, logProcessing,   2, "Number of Repair Lines=" + repairLines.size()  );
      }


      /*
       * ###########################Garment Insurance##################################################
       */
      ArrayList<CustomerProdSizeFM> insuranceLinesPerPSFM = null;
      // Insurance lines per product, size and finishing method are gathered only for price type 1,
      // with insurance set and neither image care nor easy care. On US delivery days this also
      // requires a billing day. Otherwise it requires that no invoice already exists this week. If
      // these do not hold, the list stays null.
      if(customer.getInsurancePriceType() == 1 && isInvoiceLineTypeDefined(11) &&
         customer.getGarmentInsurance() != 0 && !hasImageCare && !hasEasyCare )
      {
    	if(deliveryDaysUS){
    		if(isBilledOnDay(customer, invoiceHeader.getInvoiceDate())){
          // Method 1 bills the inventory currently in circulation, and any other value bills the
          // maximum inventory.
          if(invoiceInsuranceMethod == 1){
              insuranceLinesPerPSFM = pdWearerInventory.getInCircInventoryPerPSFM(customer.getID(), invoiceHeader.getInvoiceDate());
          }else{
              insuranceLinesPerPSFM = pdWearerInventory.getMaxInventoryPerPSFM(customer.getID(), invoiceHeader.getInvoiceDate());
          }
          showDebugMessage(proxyPL, logProcessing,   2, "Number of PSFM in Wearer Inventories=" + insuranceLinesPerPSFM.size()  );
    		}
    	}else if (!existsAnotherInvoice)  { //only generate when there is no previous invoices generated this week
            if(invoiceInsuranceMethod == 1){
                insuranceLinesPerPSFM = pdSQItemInCirculation.getLinesToInvoiceForCustomerPerPSFM(customer.getID(), invoiceHeader.getInvoiceDate());
            }else{
                insuranceLinesPerPSFM = pdSQItemInCirculation.getLinesToInvoiceForCustomerPerPSFM_MaxQty(customer.getID(), invoiceHeader.getInvoiceDate());
            }
            showDebugMessage(proxyPL, logProcessing,   2, "Number of PSFM in SQItemInCirculation=" + insuranceLinesPerPSFM.size()  );
        }
      }
      proxyPL.incrementSubUnitsBar();

      /*
       * ###########################Loss Charges and Garment Credits##################################################
       */
      ArrayList wearerInvCredits = pdWearerInventory.getAllWearerInventoriesWithCredits(customer.getID());
      showDebugMessage(proxyPL, logProcessing,   2, "Number of Wearer Inv Credits=" + wearerInvCredits.size()  );
      InvoiceHeader creditLossInvoiceHeader = null;
      if(wearerInvCredits != null && wearerInvCredits.size() != 0)
      {
        creditLossInvoiceHeader = (InvoiceHeader) invoiceHeader.makeCopy();
        creditLossInvoiceHeader.setInvoiceType(4);
      }

      proxyPL.incrementSubUnitsBar();


      /*
       * #############################################################################
       * Processing Lines start here
       */
      skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;
      if(deliveryDaysUS && directInvoiceHandlingCharges == 1 && !customer.isBilledLinenOnDate(invoiceHeader.getInvoiceDate())){
    	  skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;
      }

      skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;
      if(deliveryDaysUS && directInvoiceHandlingCharges == 1 && !customer.isBilledLinenOnDate(invoiceHeader.getInvoiceDate())){
      	  skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;
      }

      skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;
      if(deliveryDaysUS && (directInvoiceHandlingCharges == 1 || directInvoiceHandlingCharges == 2)  && !customer.isBilledLinenOnDate(invoiceHeader.getInvoiceDate())){
          skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;
      }

      skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm = false;
      if(deliveryDaysUS && (directInvoiceHandlingCharges == 1 || directInvoiceHandlingCharges == 2)  && !customer.isBilledGarmOnDate(invoiceHeader.getInvoiceDate())){
    	  skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm = true;
      }

      skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen = false;
      if(deliveryDaysUS && (directInvoiceHandlingCharges == 1 || directInvoiceHandlingCharges == 2)  && !customer.isBilledLinenOnDate(invoiceHeader.getInvoiceDate())){
    	  skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen = true;
      }

      skipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;
      if(deliveryDaysUS && directInvoiceHandlingCharges == 1  && !customer.isBilledGarmOnDate(invoiceHeader.getInvoiceDate())){
    	  skipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;
      }


      //ProductListPerCustomer
      int lastLineNumber = 0;
      // Line numbers start at 0 and each creator returns the last number it used. lastLineNumber
      // must therefore be threaded through every call in order, or numbers will repeat.
      invoiceHeader.setInvoiceLines(new ArrayList<InvoiceLine>());
      ArrayList processedLossWearerInventories = new ArrayList();
      ArrayList processedLossWearerInventoriesR = new ArrayList();
      ArrayList processedLossDecreaseWearerInventories = new ArrayList();
      //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>start with fetching normal product lines here >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
      if (plpcLines != null)
      {
    	  Iterator it = plpcLines.iterator();
		    // Single-size lines are processed first and removed, so the second pass sees only "*"
		    // sizes. This lets a size-specific line take its inventories before the generic "*"
		    // line for the same product. Both passes empty plpcLines.
		    while (it.hasNext())
		    {
		    	  plpc = (ProductListPerCustomer) it.next();
		    	  if(!plpc.getSizeDefinition().getCode().equals("*")) { //first single sizes
		    		  lastLineNumber = processProductListPerCustomer(proxyPL,
		    				  											customer,
		    				  											invoiceHeader,
		    				  											lastLineNumber,
		    				  											plpc,
		    				  											deliveryNotes,
		    				  											wearerInventories,
		    				  											wearerInventoriesCopyForWash,
		    				  											custSpecChargeAmounts,
		    				  											invLineTypeCustSpecCharges,
		    				  											oldWInvLines,
		    				  											existsAnotherInvoice,
		    				  											processedWearerInventories,
		    				  											garmentRentStop, processedLossWearerInventories,  deliveryScansForWash,processedLossWearerInventoriesR, processedWearerInventoriesForDeliveredQty,
		    				  											processedLossDecreaseWearerInventories, notInvoicedReplacingWI);
		    				 it.remove();
		    	 }
		    }
      		 it = plpcLines.iterator();
      		 while (it.hasNext())
		       {
			       plpc = (ProductListPerCustomer) it.next();
			       if(plpc.getSizeDefinition().getCode().equals("*")) { //then * sizes
			       	lastLineNumber = processProductListPerCustomer(proxyPL,
		    				  customer,
		    				  invoiceHeader,
		    				  lastLineNumber,
		    				  plpc,
		    				  deliveryNotes,
		    				  wearerInventories,
		    				  wearerInventoriesCopyForWash,
		    				  custSpecChargeAmounts,
		    				  invLineTypeCustSpecCharges,
		    				  oldWInvLines,
		    				  existsAnotherInvoice,
		    				  processedWearerInventories,
		    				  garmentRentStop, processedLossWearerInventories, deliveryScansForWash, processedLossWearerInventoriesR, processedWearerInventoriesForDeliveredQty,
		    				  processedLossDecreaseWearerInventories, notInvoicedReplacingWI);
                         // For merchandise type 2, the loss charges of old inventories are added
                         // directly after the "*" line.
                         if(plpc.getProduct().getTypeOfMerchandise() == 2){
                             lastLineNumber = processOldProductListPerCustomer(proxyPL, customer,
                                                                              invoiceHeader,
                                                                              lastLineNumber,
                                                                              plpc,
                                                                              custSpecChargeAmounts,
                                                                              invLineTypeCustSpecCharges,
                                                                              oldWInvLines,
                                                                              null,
                                                                              processedLossWearerInventories,  processedLossWearerInventoriesR
                                                                              );
                         }
				 it.remove();
			   }
		  }
      }
      // Its return value is not assigned to lastLineNumber, so line numbers are not advanced here.
      processDeliveryNoteLines(proxyPL,
                               customer,
                               invoiceHeader,
                               lastLineNumber,
                               deliveryNotes,
                               custSpecChargeAmounts,
                               invLineTypeCustSpecCharges);

      // Garment rent lines are only added for rent specifications 3 and 5, and never during a
      // temporary rent stop.
      if (!garmentRentStop && (customer.getGarmentRentSpecification() == 3 || customer.getGarmentRentSpecification() == 5 ) ) {
        lastLineNumber = createGarmentRentInvLines(proxyPL, customer, invoiceHeader, wearerInventories, invLineTypeCustSpecCharges[1], custSpecChargeAmounts, lastLineNumber, processedWearerInventories, deliveryNotes);
      }



        if (oldPlpcLines != null) {
            Iterator it = oldPlpcLines.iterator();
            while (it.hasNext()) {
                  plpc = (ProductListPerCustomer) it.next();
                  // Under image care, old product list lines with modes 2, 3, 6 or 7 produce only
                  // image care lines. This happens at most once per product, size and finishing
                  // method in each customer week, and only when the line is first billed on this
                  // date.
                  if (hasImageCare && (plpc.getImageCare() == 2 ||
                                       plpc.getImageCare() == 3 ||
                                       plpc.getImageCare() == 6 ||
                                       plpc.getImageCare() == 7)) {

                    if(isInvoiceLineTypeDefined(11) && hasImageCare && plpc.getImageCare() != 0 ){
                        if(plpc.isFirstBilledOnDate(invoiceHeader.getInvoiceDate())){
                          Date minDate = ABSUtil.getDateABSFirstDayOfWeek( invoiceHeader.getInvoiceDate());
                          Date maxDate = ABSUtil.getDateABSLastDayOfWeek(invoiceHeader.getInvoiceDate());
                            if(!pdInvoiceLine.isPlpcAlreadyInvoicedForImageCareInSameWeek(minDate, maxDate, invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID())) //for one customer in between monday and sunday, only one line with the same plpc can be found
                            {
                              showDebugMessage(proxyPL, logProcessing,   2, "CREATE IMAGECARE LINES "  );
                              lastLineNumber = createImageCareLines(proxyPL, customer, plpc, invoiceHeader, lastLineNumber, null, null /*High and low*/);
                            }
                        }
                    }

                  }
                  else {  //then process old plpcs as usual
                        // Merchandise type 2 is processed twice, once with the current inventories
                        // and old lines, and once with the old lines alone. Both passes share the
                        // processed-loss lists.
                        if(plpc.getProduct().getTypeOfMerchandise() == 2)
                        {
                              lastLineNumber = processOldProductListPerCustomer(proxyPL, customer,
                                                                                       invoiceHeader,
                                                                                       lastLineNumber,
                                                                                       plpc,
                                                                                       custSpecChargeAmounts,
                                                                                       invLineTypeCustSpecCharges,
                                                                                       wearerInventories,
                                                                                       oldWInvLines,
                                                                                       processedLossWearerInventories,  processedLossWearerInventoriesR);
                              lastLineNumber = processOldProductListPerCustomer(proxyPL, customer,
                                                                                      invoiceHeader,
                                                                                      lastLineNumber,
                                                                                      plpc,
                                                                                      custSpecChargeAmounts,
                                                                                      invLineTypeCustSpecCharges,
                                                                                      oldWInvLines,
                                                                                      null,
                                                                                      processedLossWearerInventories,  processedLossWearerInventoriesR
                                                                                      );
                        }
                        else
                        {
                              lastLineNumber = processOldProductListPerCustomer(proxyPL, customer,
                                                        invoiceHeader,
                                                        lastLineNumber,
                                                        plpc,
                                                        custSpecChargeAmounts,
                                                        invLineTypeCustSpecCharges,
                                                        null,
                                                        null,
                                                        processedLossWearerInventories,  processedLossWearerInventoriesR
                                                        );
                        }
                  }
            }
      }
      if (isInvoiceLineTypeDefined(9)) {
      			// Its return value is discarded, so lastLineNumber is not advanced.
      			processUnrelatedLoans(proxyPL,
                                  customer,
                                  invoiceHeader,
                                  lastLineNumber,
                                  custSpecChargeAmounts,
                                  invLineTypeCustSpecCharges);
      }
      //##############################################################################################################
      //######################END WITH processing normal product lines######################################
      //##############################################################################################################

      //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>start with fetching linen product lines here >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
      if (weighingCategories != null && weighingCategories.size() != 0)
      {
        Iterator itWCat = weighingCategories.iterator();
        while (itWCat.hasNext())
        {
          WeighingCategoryPerCustomer wcpc = (WeighingCategoryPerCustomer) itWCat.next();
          lastLineNumber = processWeighingCategoryPerCustomer(proxyPL, customer,
                                                              invoiceHeader,
                                                              lastLineNumber,
                                                              wcpc,
                                                              deliveryNotes,
                                                              soilTicketLines,
                                                              cleanTicketLines,
                                                              custSpecChargeAmounts);
        }
      }

      //##############################################################################################################
      //######################END WITH processing linen product lines#######################################
      //##############################################################################################################

      if (salesHistoryLines != null && salesHistoryLines.size() != 0)
      {
          // When the garment billing day is missing under the US handling charge modes, the sales
          // history lines are skipped with a warning. The lines stay uninvoiced and are not passed
          // on for marking.
          if(skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm){
				showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer()
						+ ": " + " has no garment billing day. No garment SALES lines will be created!");
			}else{
				lastLineNumber = createSalesLines(proxyPL, customer,
                                          invoiceHeader,
                                          salesHistoryLines,
                                          invLineTypeCustSpecCharges[5],
                                          custSpecChargeAmounts, lastLineNumber);
			}
      }
      ArrayList salesAndCreditNotesInvoiced = new ArrayList();
      if(salesAndCreditNotesLines != null && salesAndCreditNotesLines.size() != 0){
          showDebugMessage(proxyPL, logProcessing,   2, "PROCESS SALES AND CREDIT NOTES "  );
    	  lastLineNumber = createSALESInvoiceLinesFromWO(proxyPL, customer,
                  invoiceHeader,
                  salesAndCreditNotesLines,
                  invLineTypeCustSpecCharges[5],
                  custSpecChargeAmounts, lastLineNumber, salesAndCreditNotesInvoiced, true);
      }

      // Insurance is created unless budget protection, image care, easy care or a rent stop
      // applies. The list may be null here when the gathering conditions above were not met.
      if (isInvoiceLineTypeDefined(11)
          && customer.getGarmentInsurance() != 0 &&
          !hasImageCare && !hasEasyCare
          && !garmentRentStop && !hasBudgetProtection)
      {
        showDebugMessage(proxyPL, logProcessing,   2, "CREATE INSURANCE LINES "  );
        lastLineNumber = createInsuranceLines(proxyPL, customer,
                                              invoiceHeader,
                                              insuranceLinesPerPSFM,
                                              custSpecChargeAmounts,
                                              invLineTypeCustSpecCharges[11],
                                              existsAnotherInvoice, lastLineNumber);
      }

      if (emblemHistories != null || issueHistories != null)
      {
        showDebugMessage(proxyPL, logProcessing,   2, "CREATE EMBLEM LINES "  );
    	  if(skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES){
				showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer()
						+ ": " + " has no linen billing day. No EMBLEM lines will be created!");
			}else{
				lastLineNumber = createEmblemLines(proxyPL, customer,
                                           invoiceHeader,
                                           emblemHistories,
                                           issueHistories,
                                           invLineTypeCustSpecCharges[12],
                                           custSpecChargeAmounts, lastLineNumber);
			}
      }

      if (restockingLines != null)
      {
        showDebugMessage(proxyPL, logProcessing,   2, "CREATE RESTOCKING(EMBLEM) LINES "  );
    	  if(skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES){
				showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer()
						+ ": " + " has no linen billing day. No RESTOCKING(EMBLEM) lines will be created!");
			}else{
				lastLineNumber = createRestockingLines(proxyPL, customer,
                                               invoiceHeader,
                                               restockingLines,
                                               invLineTypeCustSpecCharges[12],
                                               custSpecChargeAmounts, lastLineNumber);
			}
      }

      if (remainingValueLines != null)
      {
        showDebugMessage(proxyPL, logProcessing,   2, "CREATE REMAINING VALUE LINES "  );
    	  if(skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES){
				showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer()
						+ ": " + " has no linen billing day. No REMAINING VALUE lines will be created!");
			}else{
				lastLineNumber = createRemainingValueInvoiceLines(proxyPL,customer,
                                                          invoiceHeader,
                                                          remainingValueLines,
                                                          invLineTypeCustSpecCharges[10],
                                                          custSpecChargeAmounts, lastLineNumber);
			}
      }

      if (sqLeaseItemsLines != null && sqLeaseItemsLines.size() > 0)
      {
        showDebugMessage(proxyPL, logProcessing,   2, "CREATE LEASE LINES "  );
        lastLineNumber = createSQLeaseLines(proxyPL, customer,
                                               invoiceHeader,
                                               sqLeaseItemsLines,
                                               invLineTypeCustSpecCharges[22],
                                               custSpecChargeAmounts, lastLineNumber);
      }
      
      if (sqStockChargeQuantity != 0)
      {
        showDebugMessage(proxyPL, logProcessing,   2, "CREATE STOCK CHARGE LINES "  );
        lastLineNumber = createSQStockChargeLine(proxyPL, customer,
                                               invoiceHeader,
                                               stockChargeQuantityPerBU,
                                               invLineTypeCustSpecCharges[23],
                                               custSpecChargeAmounts, lastLineNumber);
      }


      if (miscLines != null)
      {
        showDebugMessage(proxyPL, logProcessing,   2, "CREATE MISCELLANEOUS LINES "  );
        //on US delivery days miscellaneous lines are always extended, otherwise only for payment method 1
        Iterator<MiscellaneousCharge> itMiscLines= miscLines.iterator();
    		MiscellaneousCharge mc;
        // On US delivery days miscellaneous lines are always extended. Otherwise they are extended
        // only for payment method 1.
        boolean extend = deliveryDaysUS? true: customer.getPaymentMethod() == 1;
        while(itMiscLines.hasNext()){
            mc = itMiscLines.next();
            InvoiceLine invLine = createVariousInvoiceLine(invoiceLineTypes[15],
                                                                            invoiceHeader,
                                                                            null,
                                                                            mc.getDescription(),
                                                                            mc.getAmount(),
                                                                            0,
                                                                            extend,
                                                                            mc.getTaxGroup(),
                                                                            null,
                                                                            mc.getTurnoverGroup(),
                                                                            mc.getPrice(),
                                                                            invLineTypeCustSpecCharges[15],
                                                                            custSpecChargeAmounts,
                                                                            session.getCurrentBusinessUnit().getID());
            invLine.setDiscountPercentage(mc.getDiscount());
            invLine.setBilledQty(mc.getQuantity());
            lastLineNumber++;
            invLine.setLineNumber(lastLineNumber);
            invoiceHeader.getInvoiceLines().add(invLine);
        }
      }

      if (repairLines != null)
      {
        showDebugMessage(proxyPL, logProcessing,   2, "CREATE REPAIR LINES "  );
        if(skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES){
			showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer()
					+ ": " + " has no linen billing day. No REPAIR lines will be created!");
		}else{
			lastLineNumber = createRepairInvoiceLines(proxyPL, customer,
                                                invoiceHeader,
                                                repairLines,
                                                invLineTypeCustSpecCharges[6],
                                                custSpecChargeAmounts, lastLineNumber);
		}
      }




      //##############################################################################################################
      //########INTERMEZZO Create Special Charge###########################################################
      //##############################################################################################################
      boolean existsDeliveryNote = false;
      // Any note with a delivery date counts as an existing delivery note for the special charge
      // lines.
      HashSet hs = getDistinctDeliveryDates(deliveryNotes);
      if(hs != null && hs.size() >= 1){
          existsDeliveryNote = true;
      }

      SpecialCharge spChargeAppliedToSpecialCharge = null;
      // Special charges apply only when lines exist and the invoiced quantity is non-zero. The
      // first type 16 charge, if any, is the one applied to special charges.
      if(invoiceHeader.getInvoiceLines() != null && invoiceHeader.getInvoiceLines().size() != 0 && calculateQtyInvoiced(invoiceHeader) != 0)
      {
        if(invLineTypeCustSpecCharges[16] != null &&  invLineTypeCustSpecCharges[16].size() >= 1)
        {
          spChargeAppliedToSpecialCharge = (SpecialCharge) invLineTypeCustSpecCharges[16].get(0);
        }
        lastLineNumber = addSpecialChargeLines(proxyPL, customer, invoiceHeader, custSpecChargeAmounts, lastLineNumber, spChargeAppliedToSpecialCharge, existsDeliveryNote);
      }

      //##############################################################################################################
      //########END INTERMEZZO Create Special Charge###########################################################
      //##############################################################################################################


      //##############################################################################################################
      //########Minimum Invoice Amount ###########################################################
      //##############################################################################################################
      if(invoiceHeader.getInvoiceLines() != null && shouldCreateMinInvoiceLine(invoiceHeader) && isInvoiceLineTypeDefined(17) && customer.getMinimumInvoiceAmount() != 0) {
          double amount = 0;
          for (Iterator<InvoiceLine> it = invoiceHeader.getInvoiceLines().iterator(); it.hasNext();) {
            InvoiceLine invoiceLine = it.next();
            if(invoiceLine.isSubjectToMinimum() && invoiceLine.isExtend()){
              amount = amount + invoiceLine.getAmount();
            }
          }
          //if the flag is requested then always add the minimum fee line to the invoices with amount zero
          boolean createMinLine = amount == 0 && onlyMinAmountInvoice ||
              										amount > 0;
          if(createMinLine)
          {
              double minAmount = customer.getMinimumInvoiceAmount() - amount;
              // After the customer's inactive date the amount is forced to 0. The line is still
              // created under the US settlement, PDA and route assistant condition.
              if (customer.getDateInactive() != null){
                  if(invoiceHeader.getInvoiceDate().compareTo(customer.getDateInactive()) > 0){
                      minAmount = 0;
                      showDebugMessage(proxyPL, logProcessing,   3, "Minimum invoice amount line will not be created because invoice date is greater than del to customer date inactive.");
                  }
              }

              /*
               * Create min invoice amount lines with 0 amount when running on delivery days us parameters
               * with settlement, minimum invoice amount on PDA and a route assistant
               */
              if (minAmount > 0  || (deliveryDaysUS && settlementActive && minimumInvoiceAmtPDA && hasRouteAssistant)) {

                  InvoiceLine invoiceLine = createVariousInvoiceLine(invoiceLineTypes[17],
                                                                                  invoiceHeader,
                                                                                  "Min",
                                                                                  this.getInvLineDescription(invoiceLineTypes[17], invoiceHeader.getCustomer().getLanguage()),
                                                                                  (minAmount>0)?minAmount:0,
                                                                                  0,
                                                                                  deliveryDaysUS? true: customer.getPaymentMethod() == 1,
                                                                                  null,
                                                                                  null,
                                                                                  null,
                                                                                  0.00,
                                                                                  null, null,
                                                                                  session.getCurrentBusinessUnit().getID());

                  lastLineNumber++;
                  invoiceLine.setLineNumber(lastLineNumber);
                  invoiceHeader.getInvoiceLines().add(invoiceLine);
              }
          }
      }
      //##############################################################################################################
      //########END minimum invoice amount ###################################
      //##############################################################################################################



      //##############################################################################################################
      //########Finance commission ###########################################################
      //##############################################################################################################
      if(customer.isBilledGarmOnDate(invoiceHeader.getInvoiceDate()) || customer.isBilledLinenOnDate(invoiceHeader.getInvoiceDate())){ //customer must be billed on this date
          // Finance charges apply only on a garment or linen billing day.
          lastLineNumber = addFinanceChargeLines(customer, invoiceHeader, lastLineNumber, sampleInvoice);
      }
      //##############################################################################################################
      //########END Finance commission ###################################
      //##############################################################################################################


      //##############################################################################################################
      //########Taxes ###########################################################
      //##############################################################################################################
      lastLineNumber = addTaxGroupLines(customer, invoiceHeader, lastLineNumber);
      //##############################################################################################################
      //########END Taxes ###################################
      //##############################################################################################################



      //##############################################################################################################
      //########CASH DELAYS ###########################################################
      //##############################################################################################################
      if (arTransactions != null && arTransactions.size() != 0)
      {
        Iterator itArTrans = arTransactions.iterator();
        while (itArTrans.hasNext()) {

          ARTransaction arTransaction = (ARTransaction) itArTrans.next();
          // Credit transactions are negated. The amount is what remains after the applied amount,
          // for example 100 with 40 applied gives 60, or -60 for a credit.
          int factor = (arTransaction.getDebitCredit().equals("C"))?-1:1;

          //text on invoice lines is cut off in print --> substring
          String code =  String.valueOf(arTransaction.getInvoiceNumber());
          // The invoice number is cut to 12 characters, because longer text on invoice lines is
          // cut off in print.
          if (code.length()>12){
              code =code.substring(0,12);
          }
          InvoiceLine invLine = createVariousInvoiceLine(invoiceLineTypes[14],
                                                                          invoiceHeader,
                                                                          code,
                                                                          this.getInvLineDescription(invoiceLineTypes[14], invoiceHeader.getCustomer().getLanguage()),
                                                                          factor * (arTransaction.getAmount() - arTransaction.getTotalAppliedAmount()),
                                                                          0,
                                                                          true,
                                                                          null,
                                                                          null,
                                                                          null,
                                                                          0.00,
                                                                          null, null,
                                                                          session.getCurrentBusinessUnit().getID());
          // Cash delay lines are informational. They are not extended and have a quantity of 0.
          invLine.setExtend(false); //set extend to false
          invLine.setBilledQty(0.00);
          lastLineNumber++;
          invLine.setLineNumber(lastLineNumber);
          invoiceHeader.getInvoiceLines().add(invLine);
        }
      }
      //##############################################################################################################
      //########ENDCASH DELAYS ###################################
      //##############################################################################################################



      //##############################################################################################################
      //########STATEMENT FEE ###########################################################
      //##############################################################################################################
      if(addPrintStatementFee){
          // The post-increment passes the current number and bumps it afterwards.
          InvoiceLineVarious invLine = createStatementFeeLine(invoiceHeader, lastLineNumber++);
          invoiceHeader.getInvoiceLines().add(invLine);
      }
      //##############################################################################################################
      //########Statement Fee ###################################
      //##############################################################################################################

      //##############################################################################################################
      //########LET'S PERSIST ###################################
      //##############################################################################################################
      showWINVWarnings(proxyPL, wearerInventories, oldWInvLines, invoiceDate);

      ArrayList processedWICredits = new ArrayList();
      // The credit invoice numbers its lines from 0 independently and adds its own tax lines.
      if (creditLossInvoiceHeader != null) {
          if(!skipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES) {
            Iterator it = wearerInvCredits.iterator();
            int lineNumber = 0;
            while (it.hasNext()) {
              wINV = (WearerInventory) it.next();
              lineNumber = addLossCreditInvLine(proxyPL, customer, creditLossInvoiceHeader, wINV, lineNumber, processedWICredits);
            }
            //Now create tax lines in the creditLossInvoice
            lineNumber = addTaxGroupLines(customer, creditLossInvoiceHeader, lineNumber);
          } else{
              showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer() + ": " +" has no garment billing day. No loss credit lines will be created!"  );
          }
      }

      // When no lines exist nothing is persisted or marked. The loss credit invoice is still
      // handled separately below.
      if (!invoiceHeader.getInvoiceLines().isEmpty()) {
      	String spCode = null;
      	if(spChargeAppliedToSpecialCharge != null) {
      		spCode = spChargeAppliedToSpecialCharge.getCode();
      	}
        createInvoiceHeaderAndLines(invoiceHeader, spCode, proxyPL);
        // Sample invoices take their header ID as their invoice number, and their source documents
        // are never marked as invoiced.
        if(sampleInvoice){
            pdInvoiceHeader.updateSampleInvoiceNumber(invoiceHeader);
            invoiceHeader.setInvoiceNumber(invoiceHeader.getID());
        }else
        {
            updateInvoiceSourceDocuments(proxyPL,
                                         routeControl,
                                         customer,
                                         invoiceDate,
                                         invoiceHeader,
                                         deliveryNotes,
                                         processedWearerInventories,
                                         processedWearerInventoriesForDeliveredQty,
                                         soilTickets,
                                         cleanTickets,
                                         salesHistoryLines,
                                         emblemHistories,
                                         issueHistories,
                                         restockingLines,
                                         miscLines,
                                         remainingValueLines,
                                         sqLeaseItemsLines,
                                         repairLines,
                                         processedLossWearerInventories,
                                         processedLossWearerInventoriesR,
                                         processedLossDecreaseWearerInventories,
                                         salesAndCreditNotesInvoiced);

        }
        showMessage(proxyPL, logProcessing,   "\t\tCreate invoice " + invoiceHeader.getInvoiceNumber()  );
        proxyPL.addProcessedObject(invoiceHeader.getInvoiceNumber());
      }
      else
      {
        showWarningMessage( proxyPL, logProcessing, "\tCustomer " + customer.getNumber() + ": " +"Nothing found to invoice");
      }
      if (!skipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES && creditLossInvoiceHeader != null && !creditLossInvoiceHeader.getInvoiceLines().isEmpty())
      {
    	  createCreditLossInvoiceHeaderAndLines(creditLossInvoiceHeader);
    	  if(sampleInvoice){
              pdInvoiceHeader.updateSampleInvoiceNumber(creditLossInvoiceHeader);
              creditLossInvoiceHeader.setInvoiceNumber(creditLossInvoiceHeader.getID());
          }else
          {
    		updateCreditLossInvoiceSourceDocuments(routeControl, customer, creditLossInvoiceHeader, processedWICredits);
          }
          showMessage(proxyPL, logProcessing,   "\t\tCreate loss credit invoice " + creditLossInvoiceHeader.getInvoiceNumber()  );
          proxyPL.addProcessedObject(creditLossInvoiceHeader.getInvoiceNumber());
      }
      // When doCommit is false the caller owns the commit, so that several customers can be
      // grouped in one transaction.
      if (doCommit) {
          Transaction.commit();
      }

      proxyPL.incrementSubUnitsBar();

      return invoiceHeader;
  }

	private boolean shouldCreateMinInvoiceLine(InvoiceHeader invoiceHeader)
	{        
        
	// No minimum line is made only when nothing was invoiced and the customer is billed neither
	// garments nor linen on the invoice date. If any one of these conditions fails, a minimum line
	// is made.
	if(calculateQtyInvoiced(invoiceHeader) == 0.0 && !invoiceHeader.getCustomer().isBilledGarmOnDate(invoiceHeader.getInvoiceDate()) && !invoiceHeader.getCustomer().isBilledLinenOnDate(invoiceHeader.getInvoiceDate()))
                return false;
        
        return true;
	}
	
	private void updateInvoiceSourceDocuments(ProxyCallbackProgressListener proxyPL, RouteControl routeControl, Customer customer, Date invoiceDate, InvoiceHeader invoiceHeader, ArrayList deliveryNotes, List<WearerInventory> processedWearerInventories, ArrayList processedWearerInventoriesForDeliveredQty, ArrayList soilTickets, ArrayList cleanTickets, ArrayList salesHistoryLines, ArrayList emblemHistories, ArrayList issueHistories, ArrayList restockingLines, ArrayList miscLines, ArrayList remainingValueLines, ArrayList sqLeaseItemsLines, ArrayList repairLines, ArrayList processedLossWearerInventories, ArrayList processedLossWearerInventoriesR, ArrayList processedLossDecreaseWearerInventories, ArrayList salesAndCreditNotesInvoiced) throws ServerArchipelException
	{
				
		pdPackingNote.setDeliveryNotesToInvoiced(deliveryNotes, invoiceHeader);
		pdWeighingTicket.setWeighingTicketsToInvoiced(soilTickets, invoiceHeader);
		pdWeighingTicket.setWeighingTicketsToInvoiced(cleanTickets, invoiceHeader);
		pdGarmentSalesHistory.setLinesToInvoiced(salesHistoryLines, invoiceHeader);
		pdWearerInventory.updateSwingSuitSetCharged(processedWearerInventories, (short) 1, (short) 2);
		pdWearerInventory.updateReplStillToBeCharged(processedWearerInventories);
		pdMiscellaneousCharge.setLinesToInvoiced(miscLines, invoiceHeader);
		pdMiscellaneousCharge.setCancelledLinesToInvoiced(invoiceHeader);
		// When this flag is set, issue, emblem and restocking lines stay uninvoiced. Residual
		// value lines and repair lines have their own flags below.
		if(!skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES){
			pdIssueHistory.setLinesToInvoiced(issueHistories, invoiceHeader, false);
			pdEmblemHistory.setLinesToInvoiced(emblemHistories, invoiceHeader);
			pdOutOfCirculationHistory.setLinesToInvoiced(restockingLines, invoiceHeader);
		}
		if(!skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES)
			pdOutOfCirculationHistory.setLinesToInvoiced(remainingValueLines, invoiceHeader);
		pdSQLease.setLinesToInvoiced(sqLeaseItemsLines, invoiceHeader);
		pdSQStockCharge.setLinesToInvoiced(customer.getID(), session.getCurrentBusinessUnit().getID(), invoiceHeader.getID());
		if(!skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES){
			pdRepairHistory.setLinesToInvoiced(repairLines, invoiceHeader);
		}
		pdWearerInventory.updateLossInvoiceLine(processedLossWearerInventories);
		// Loss-decrease lists can be null, so each use of them is guarded. Calls without a null
		// check pass the list through as it is.
		if(!skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm && processedLossDecreaseWearerInventories != null)
			pdWearerInventory.updateLossInvoiceLine(processedLossDecreaseWearerInventories);
		if(processedLossWearerInventories != null)
			pdUniqueItemFixedInfo.updateLossInvoiceLine(processedLossWearerInventories, false);
		if(!skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm && processedLossDecreaseWearerInventories != null)
			pdUniqueItemFixedInfo.updateLossInvoiceLine(processedLossDecreaseWearerInventories, invoiceHeader.getInvoiceDate(), false);
		pdUniqueItem.updateLossInvoiceLine(processedLossWearerInventoriesR, invoiceHeader.getInvoiceDate());
		if(!skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm)
			pdUniqueItem.updateLossDecreaseInvoiceLine(processedLossDecreaseWearerInventories, invoiceHeader.getInvoiceDate());
		pdUniqueItemNonPool.updateChargedForLoss(processedLossWearerInventories, processedLossWearerInventoriesR, invoiceHeader.getInvoiceDate(), false);
		if(!skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm)
			pdUniqueItemNonPool.updateChargedForLossDecreaseMaxInv(processedLossDecreaseWearerInventories, invoiceDate, true);
		pdNonUniqueItem.updateChargedForLoss(processedLossWearerInventories, processedLossWearerInventoriesR, invoiceHeader.getInvoiceDate());
		if(!skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm)
			pdNonUniqueItem.updateChargedForLossDecreaseInv(processedLossDecreaseWearerInventories, invoiceDate);
		pdDeliveredQtyPerInventory.setLinesToInvoiced(invoiceHeader.getID(), processedWearerInventoriesForDeliveredQty, routeControl.getDrivingDate());
			
		pdWorkOrder.setLinesToInvoiced(salesAndCreditNotesInvoiced, invoiceHeader);
		pdGarmentSalesHistory.setLinesToInvoicedForWO(salesAndCreditNotesInvoiced, invoiceHeader);

		// The route control is marked with invoice generation status 2 before the totals are
		// stored, so the storeInfo call below persists the status and the totals together.
		routeControl.setInvoicesGenStatus(2);
		if (customer.getPaymentMethod() == 1)
		{
			// For payment method 1 the invoice's pre-billed amount is added to both the COD
			// pre-billed total and the COD pay-this total, and the adjustments are added to the
			// COD adjustment totals. Running this twice for the same invoice would double the
			// route totals.
			routeControl.setTotalCodPreBilled(routeControl.getTotalCodPreBilled() + invoiceHeader.getPreBilledAmount());
			routeControl.setTotalCodPayThisAmnt(routeControl.getTotalCodPayThisAmnt() + invoiceHeader.getPreBilledAmount());
			routeControl.setTotalCodPlusAdj(routeControl.getTotalCodPlusAdj() + invoiceHeader.getTotalPlusAdjustment());
			routeControl.setTotalCodMinusAdj(routeControl.getTotalCodMinusAdj() + invoiceHeader.getTotalMinusAdjustment());
		}
		if (customer.getPaymentMethod() == 2)
		{
			// Payment method 2 gets the same accumulation into the charge totals. Any other
			// payment method value adds nothing to the route totals, but the route control is
			// still stored below.
			routeControl.setTotalChargePreBilled(routeControl.getTotalChargePreBilled() + invoiceHeader.getPreBilledAmount());
			routeControl.setTotalChargePayThisAmnt(routeControl.getTotalChargePayThisAmnt() + invoiceHeader.getPreBilledAmount());
			routeControl.setTotalChargePlusAdj(routeControl.getTotalChargePlusAdj() + invoiceHeader.getTotalPlusAdjustment());
			routeControl.setTotalChargeMinusAdj(routeControl.getTotalChargeMinusAdj() + invoiceHeader.getTotalMinusAdjustment());
		}
		pdRouteControl.storeInfo(routeControl);

		// The number comes from the "SEQ_CONSIGNMENT_" sequence only after all source documents
		// and route totals are updated.
		pdInvoiceHeader.updateInvoiceNumber(invoiceHeader, "SEQ_CONSIGNMENT_");
		
		// Changes to the customer and wearer are recorded only when the invoice date falls on a
		// delivery day of type 'B' from the day list loaded with type 1. A matching day appearing
		// twice in that list makes the update run twice.
		if(hasModuleCUSTOMERAUDITREPORTS && deliveryDaysUS){
			ArrayList deliveryDays = pdCustomer.loadDeliveryDays(customer.getID(), 1);
			int day = ABSUtil.getABSDayOfWeek(invoiceHeader.getInvoiceDate());
			
			if(deliveryDays != null && deliveryDays.size() > 0){
				Iterator it = deliveryDays.iterator();
				while(it.hasNext()){
					DeliveryDay dd = (DeliveryDay) it.next();
					if(dd.getDeliveryType() == 'B' && dd.getDayNumber() == day){
						showMessage(proxyPL, logProcessing, "\t\tUpdate changes for customer/wearer/plpd ");
						pdInvoiceHeader.updateChanges_Customer_Wearer(invoiceHeader.getID(),invoiceHeader.getCustomer().getID());
					}
				}
			}
		}
	}

	private void createCreditLossInvoiceHeaderAndLines(InvoiceHeader creditLossInvoiceHeader) throws ServerArchipelException {
		// The rounded total of the renumbered lines becomes both the pre-billed and the pay-this
		// amount.
		double amount = updateLineNumbers(creditLossInvoiceHeader.getInvoiceLines(), creditLossInvoiceHeader.getCurrency().getInvoiceAmountDecimals(), null);

		amount = ABSUtil.round(amount, creditLossInvoiceHeader.getCurrency().getInvoiceAmountDecimals());
		
		double amountNoVat = 0;
		Iterator itLine = creditLossInvoiceHeader.getInvoiceLines().iterator();
		while(itLine.hasNext()){
			InvoiceLine invoiceLine = (InvoiceLine) itLine.next();
	        // Only extended lines count towards the amount excluding VAT, and line types 14 and 18
	        // are left out. For example, extended lines of 10.00, 5.00 and a type 14 line of 2.00
	        // give 15.00.
	        if (invoiceLine.isExtend() && invoiceLine.getInvoiceLineType().getID() != 14L && invoiceLine.getInvoiceLineType().getID() != 18L )
	            amountNoVat += invoiceLine.getAmount();
		}
		amountNoVat = ABSUtil.round(amountNoVat, creditLossInvoiceHeader.getCurrency().getInvoiceAmountDecimals());
		creditLossInvoiceHeader.setTotalAmountExclVAT(amountNoVat);		
		
 		//Set temporary Invoice Number
 		creditLossInvoiceHeader.setInvoiceNumber(-999L);		
		
		creditLossInvoiceHeader.setPreBilledAmount(amount);
		creditLossInvoiceHeader.setPayThisAmount(amount);
		pdInvoiceHeader.create(creditLossInvoiceHeader);
		
		//Create all the invoice lines
		Iterator itInvLines = creditLossInvoiceHeader.getInvoiceLines().iterator();
		while (itInvLines.hasNext())
		{
			InvoiceLine invLine = (InvoiceLine) itInvLines.next();
			// Lines are created after the header, so each line is stored only once its header
			// record exists.
			pdInvoiceLine.create(invLine);
		}
	}

	private void updateCreditLossInvoiceSourceDocuments(RouteControl routeControl, Customer customer, InvoiceHeader creditLossInvoiceHeader, ArrayList processedWICredits) throws ServerArchipelException
	{
		pdWearerInventory.updateOpenCredits(processedWICredits, creditLossInvoiceHeader.getID());
		
		if (customer.getPaymentMethod() == 1)
		{
			routeControl.setTotalCodPreBilled(routeControl.getTotalCodPreBilled() + creditLossInvoiceHeader.getPreBilledAmount());
			routeControl.setTotalCodPayThisAmnt(routeControl.getTotalCodPayThisAmnt() + creditLossInvoiceHeader.getPreBilledAmount());
			// Credit loss invoices under payment method 1 also add to the COD delayed total.
			// Charge customers get no delayed total.
			routeControl.setTotalCodDelayed(routeControl.getTotalCodDelayed() + creditLossInvoiceHeader.getPreBilledAmount());
		}
		if (customer.getPaymentMethod() == 2)
		{
			routeControl.setTotalChargePreBilled(routeControl.getTotalChargePreBilled() + creditLossInvoiceHeader.getPreBilledAmount());
			routeControl.setTotalChargePayThisAmnt(routeControl.getTotalChargePayThisAmnt() + creditLossInvoiceHeader.getPreBilledAmount());
		}
		pdRouteControl.storeInfo(routeControl);
		pdInvoiceHeader.updateInvoiceNumber(creditLossInvoiceHeader, "SEQ_CONSIGNMENT_");
	}

	private void showWINVWarnings(ProxyCallbackProgressListener proxyPL, List<WearerInventory> wearerInventories, List<WearerInventory> oldWInvLines, Date invoiceDate) throws ServerArchipelException
	{
		// A null or empty list produces no warning at all.
		if (wearerInventories != null && wearerInventories.size() != 0)
		{
			showWarningMessage(proxyPL, logProcessing, "\t\t WARNING No lease charged for wearer inventories, please check if OK");
			Iterator it = wearerInventories.iterator();
			while (it.hasNext())
			{
				WearerInventory wInv = (WearerInventory) it.next();
				loadProductFromList(wInv.getProduct());
				loadSizeDefinitionFromList(wInv.getSizeDefinition());
				loadFinishingMethodFromList(wInv.getFinishingMethod());
				showWarningMessage(proxyPL, logProcessing, "\t\t\tWearer: "
						+ wInv.getWearerEmployment().getWearer().getWearerNumber() + ", Employment Seq: "
						+ wInv.getWearerEmployment().getSequenceNumber() + ", Product: " + wInv.getProduct().getCode()
						+ ", Size Definition: " + wInv.getSizeDefinition().getCode() + ", Finishing Method: "
						+ wInv.getFinishingMethod().getCode());
			}
		}
		
		if (oldWInvLines != null && oldWInvLines.size() != 0)
		{
			boolean inactiveWIMessageGiven = false;
			Iterator it = oldWInvLines.iterator();
			while (it.hasNext())
			{
				WearerInventory wInv = (WearerInventory) it.next();
				//log and drop the inventory unless both it and its wearer are still active after the invoice date
				if((ABSUtil.compareSQLDates(wInv.getDateInActive(), invoiceDate) <= 0) || (ABSUtil.compareSQLDates(wInv.getWearerEmployment().getWearer().getDateInactive(), invoiceDate) <= 0))
				{
					loadProductFromList(wInv.getProduct());
					loadSizeDefinitionFromList(wInv.getSizeDefinition());
					loadFinishingMethodFromList(wInv.getFinishingMethod());
					
					// The heading is written once, before the first inactive line, and not at all
					// when no line is inactive.
					if(!inactiveWIMessageGiven)
					{
						showWarningMessage(proxyPL, logProcessing, "\t\tWARNING Wearer inventories (inactive) not found in product catalog:");
						inactiveWIMessageGiven = true;
					}
						showWarningMessage(proxyPL, logProcessing, "\t\t\tWearer: "
								+ wInv.getWearerEmployment().getWearer().getWearerNumber() + ", Employment Seq: "
								+ wInv.getWearerEmployment().getSequenceNumber() + ", Product: " + wInv.getProduct().getCode()
								+ ", Size Definition: " + wInv.getSizeDefinition().getCode() + ", Finishing Method: "
								+ wInv.getFinishingMethod().getCode());
						it.remove();	
				}
				
			}
			
			// This block re-checks the list because every line may have been removed as inactive
			// above.
			if(oldWInvLines != null && oldWInvLines.size() != 0)
			{
				boolean activeWIForReplacedItemsMessageGiven = false;
				it = oldWInvLines.iterator();
				while (it.hasNext())
				{
					WearerInventory wInv = (WearerInventory) it.next();
					loadProductFromList(wInv.getProduct());
					loadSizeDefinitionFromList(wInv.getSizeDefinition());
					loadFinishingMethodFromList(wInv.getFinishingMethod());
					
					if(!activeWIForReplacedItemsMessageGiven)
					{
						showWarningMessage(proxyPL, logProcessing, "\t\tWARNING Wearer inventories (active) not found in product catalog and have replaced items: ");
						activeWIForReplacedItemsMessageGiven = true;
					}
					showWarningMessage(proxyPL, logProcessing, "\t\t\tWearer: "
							+ wInv.getWearerEmployment().getWearer().getWearerNumber() + ", Employment Seq: "
							+ wInv.getWearerEmployment().getSequenceNumber() + ", Product: " + wInv.getProduct().getCode()
							+ ", Size Definition: " + wInv.getSizeDefinition().getCode() + ", Finishing Method: "
							+ wInv.getFinishingMethod().getCode() + ", no of replaced items: " + wInv.getCircInventory());
				}
			}
		}
	}
	
	
	private boolean isBilledOnDay(Customer customer, Date date) throws ServerArchipelException
	{
		//with garment delivery days and garmentInsuranceBillDay == 1 the garment billing days apply,
		//otherwise the linen billing days
		if( customer.getGarmentDeliveryDays().size() > 0 && garmentInsuranceBillDay == 1)
		{
			//customer is billed garment on date
			if(isFirstOfWeekBilledGarmentOnDate(date, customer))
			{
				//If the route stop doesn't exist, return false, otherwise true
				if(isRouteObligated)
				{
					// When isRouteObligated is set, a billing day counts only if a route stop
					// exists for this customer on that date and weekday. The -1 arguments are
					// passed through as given.
					if(pdRouteStop.checkIfExistsRouteStop(-1, date, -1, customer.getID(), ABSUtil.getABSDayOfWeek(date)))
						return true;
					else
						return false;
				}
				else
					return true;
			}
			else
				return false;
		}
		else
		if(isFirstOfWeekBilledLinenOnDate(date, customer))
		{
			//If the route stop doesn't exist, return false, otherwise true
			if(isRouteObligated)
			{
				if(pdRouteStop.checkIfExistsRouteStop(-1, date, -1, customer.getID(), ABSUtil.getABSDayOfWeek(date)))
					return true;
				else
					return false;
			}
			else
				return true;
		}
		else
			return false;
	}
		
private boolean isFirstDeliveryDayOfWeek(Customer customer, Date date) {
	int dayNo = ABSUtil.getABSDayOfWeek(date);
	// Only the first entry of the linen delivery days is compared with the weekday of the date. A
	// null or empty list gives false.
	if(customer.getLinenDeliveryDays() != null && customer.getLinenDeliveryDays().size() > 0 && customer.getLinenDeliveryDays().get(0).getDayNumber() == dayNo )
		return true;
	else
	return false;
}

	/**
	 * Returns the number of the last line written, or the given lastLineNumber when no line is
	 * created.
	 */
	private int createInsuranceLines(ProxyCallbackProgressListener proxyPL,
			Customer customer, InvoiceHeader invHeader,
			ArrayList<CustomerProdSizeFM> insuranceLinesPerProduct,
			Hashtable custSpecChargeAmounts,
			ArrayList specialWeeklyCharges, boolean linesAlreadyExistsForFSC,
			int lastLineNumber) throws ServerArchipelException 
	{
		// Price type 0 gives one insurance line for the whole customer. Any other type prices each
		// product, size and finishing method separately.
		if(customer.getInsurancePriceType() == 0)
		{
			int invInCirc = 0;
			if(deliveryDaysUS)
			{
				// Outside the customer's billing day the quantity stays 0 and no line is created.
				if(isBilledOnDay(customer, invHeader.getInvoiceDate()))
				{
					if(invoiceInsuranceMethod == 1)
					{
						invInCirc = pdWearerInventory.getInCircInventory(customer.getID(), invHeader.getInvoiceDate());
						// Method 1 counts current in-circulation inventory and passes false for
						// COG garments. Any other method uses maximum inventory and passes true
						// (the else branch).
						invInCirc = (int) (invInCirc - pdUniqueItem.countCOGGarmentsInCirc(customer.getID(), invHeader.getInvoiceDate(), false));
					}
					else
					{
						invInCirc = pdWearerInventory.getMaxInventory(customer.getID(), invHeader.getInvoiceDate());
						invInCirc = (int) (invInCirc - pdUniqueItem.countCOGGarmentsInCirc(customer.getID(), invHeader.getInvoiceDate(), true));
					}
				}
			}
			else
			{
				// When lines already exist for FSC, the quantity stays 0, so no insurance line is
				// added a second time.
				if(!linesAlreadyExistsForFSC)
				{
					if(invoiceInsuranceMethod == 1)
					{
						invInCirc = pdSQItemInCirculation.getInCircInventoryForCustomer(customer.getID(), invHeader.getInvoiceDate());
					}
					else
					{
						invInCirc = pdSQItemInCirculation.getMaxInventoryForCustomer(customer.getID(), invHeader.getInvoiceDate());   
					}
				}
			}
			// Subtracting the COG garment count can go below zero, for example 3 in circulation
			// minus 5 gives -2. Clamping to 0 means no line is created instead of a negative one.
			if(invInCirc < 0)
				invInCirc = 0;
			if(invInCirc != 0)
			{
				showDebugMessage(proxyPL, this.logProcessing, 3, "Create insurance line, qty =" + invInCirc );
				lastLineNumber = createInsuranceLine_PricePerCustomer(proxyPL, invInCirc, customer 
						,invHeader ,specialWeeklyCharges ,custSpecChargeAmounts ,lastLineNumber);
			}
		}
		else   /*if we calculate insurance per products*/
		{   
			// A null or empty list adds nothing.
			if( insuranceLinesPerProduct != null && insuranceLinesPerProduct.size() > 0 )
			{
				if(hasCustomerInsurancePriceProduct)
				{
					showDebugMessage(proxyPL, this.logProcessing, 2, "Create plpc insurance lines" );
					for (CustomerProdSizeFM customerProdSizeFM : insuranceLinesPerProduct)
					{
						GenericPrice plpcPrice = pdPrices.findPLPCInsurancePriceForInvoiceLines( customerProdSizeFM.getCustomer().getID(), 
												customerProdSizeFM.getProduct().getID() ,customerProdSizeFM.getSizeDefinition().getID() ,customerProdSizeFM.getFinishingMethod().getID(), 
												invHeader.getInvoiceDate());
						if(plpcPrice != null)
						{
							lastLineNumber = createInsuranceLine_PricePerProduct(proxyPL, customer,
									invHeader,customerProdSizeFM.getProduct(),
									customerProdSizeFM.getSizeDefinition(),customerProdSizeFM.getFinishingMethod() 
									,customerProdSizeFM.getQty(),plpcPrice.getPrice(),specialWeeklyCharges
									,custSpecChargeAmounts,lastLineNumber );
							// The new line is found by matching the line number just returned, and
							// its subtype and descriptions are replaced with the values from
							// getInfoForInsurance. The loop stops at the first match.
							ArrayList<InvoiceLine> invoiceLines = invHeader.getInvoiceLines();
							for (InvoiceLine invoiceLine : invoiceLines)
							{
								if(invoiceLine.getLineNumber() == lastLineNumber)
								{
									ArrayList infoForInsuranceLine = getInfoForInsurance(invHeader.getCustomer().getLanguage() ,invHeader.getCustomer().getGarmentInsurance() ,0);
									int invLineSubType = (Integer)(infoForInsuranceLine.get(0));
									String description = (String)(infoForInsuranceLine.get(1));
									invoiceLine.setInvoiceLineSubType(invLineSubType);
									invoiceLine.setDescription(description);
									invoiceLine.setInvoicelineSubTypeDescription(description);
									break;
								}
							}
						}
						else
						{
							// Used only when no PLPC price exists. If this price is also null, the
							// entry gets no line and lastLineNumber is unchanged.
							GeneralInsurancePrice gip = (GeneralInsurancePrice) pdPrices.findPrice(9, customerProdSizeFM, invHeader.getInvoiceDate());
							if(gip!=null)
							{
								lastLineNumber = createInsuranceLine_PricePerProduct(proxyPL, customer,
										invHeader,gip.getProduct(),
										gip.getSizeDefinition(),gip.getFinishingMethod() 
										,customerProdSizeFM.getQty(),gip.getPrice(),specialWeeklyCharges
										,custSpecChargeAmounts,lastLineNumber );
							}
						}
					}
				}
				else
				{
					// Without PLPC insurance prices, the whole list is priced in one call.
					lastLineNumber = createInsuranceLines_PricePerProduct(proxyPL
							,insuranceLinesPerProduct ,customer ,invHeader 
							,specialWeeklyCharges ,custSpecChargeAmounts,lastLineNumber);
				}
			}
		}
		return lastLineNumber;
	}

	
	/*
	 * Creates the image care line for one product list entry; the quantity
	 * depends on the product's type of merchandise.
	 **/
	private int createImageCareLines(ProxyCallbackProgressListener proxyPL, Customer customer,ProductListPerCustomer plpcDetails, InvoiceHeader invHeader, int lastLineNumber,ArrayList specialWeeklyCharges
												,Hashtable custSpecChargeAmounts) throws ServerArchipelException 
	{
		int invInCirc = 0;		
		// Only merchandise types 1 and 2 produce a quantity. Any other type keeps 0, so no line is
		// created.
		if(plpcDetails.getProduct().getTypeOfMerchandise() == 1)
		{
			invInCirc = pdRentalQuantityAdjustment.getRentAmountPerPLPCustomer(customer.getID(), plpcDetails.getProduct().getID(), 
												plpcDetails.getSizeDefinition().getID(), plpcDetails.getFinishingMethod().getID(), invHeader.getInvoiceDate());
		}
		else if(plpcDetails.getProduct().getTypeOfMerchandise() == 2)
		{
			// Method 1 passes false as the first flag, other methods pass true. The remaining
			// arguments are the same.
			if(invoiceInsuranceMethod == 1)
				invInCirc = pdWearerInventory.getInventoryForCustomerProductSizeFM(customer.getID(), plpcDetails.getProduct().getID(), plpcDetails.getSizeDefinition().getID(), 
						 											   plpcDetails.getFinishingMethod().getID(),invHeader.getInvoiceDate() ,false ,true ,-1);
			else
				invInCirc = pdWearerInventory.getInventoryForCustomerProductSizeFM(customer.getID(), plpcDetails.getProduct().getID(), plpcDetails.getSizeDefinition().getID(), 
						 											   plpcDetails.getFinishingMethod().getID(),invHeader.getInvoiceDate() ,true ,true ,-1);
		}
		// This quantity is not clamped, so any non-zero value, including a negative one, creates a
		// line.
		if(invInCirc != 0)
		{
			showDebugMessage(proxyPL, this.logProcessing, 3, "Create imagecare line, qty =" + invInCirc );
			// Receives the lastLineNumber to continue from and returns the new one, which the
			// caller must pass on to keep numbering in sequence.
			lastLineNumber = createInsuranceLine_PricePerCustomer(proxyPL, invInCirc, customer 
					,invHeader ,specialWeeklyCharges ,custSpecChargeAmounts ,lastLineNumber, plpcDetails);
		}
		
		return lastLineNumber;
	}

	/**
	 * Adds the rent, wash, sales, replacement, loss and image care lines for one product list per customer
	 * to the invoice and returns the last line number used.
	 */
	private int processProductListPerCustomer(ProxyCallbackProgressListener proxyPL, Customer customer, InvoiceHeader invoiceHeader, int lastLineNumber, ProductListPerCustomer plpc, ArrayList deliveryNotes,
			List<WearerInventory> wearerInventories, List<WearerInventory> wearerInventoriesCopyForWash, Hashtable custSpecChargeAmounts, ArrayList[] invLineTypeCustSpecCharges, List<WearerInventory> oldWearerInventories, boolean existsAnotherInvoice, 
			List<WearerInventory> processedWearerInventories, boolean garmentRentStop, ArrayList processedLossWearerInventories, ArrayList deliveryScansForWash, ArrayList processedLossWearerInventoriesR, ArrayList processedWearerInventoriesForDeliveredQty, ArrayList processedLossDecreaseWearerInventories, ArrayList notInvoicedReplacingWI) throws ServerArchipelException
	{
		showDebugMessage(proxyPL, logProcessing, 3, new StringBuilder("Process ").append(plpc.getProduct().getCode()).append(", ").append(plpc.getSizeDefinition().getCode()).append(", ").append(plpc.getFinishingMethod().getCode()).append(", ").append("Billing method ").append(plpc.getBillingMethod()).append(", charge wash charges for ").append(plpc.getDescriptionChargeWashesOnlyForCOG()).toString());
		InvoiceLineProduct invoiceLine;
		// The week bounds of the invoice date limit the lookup of rent already billed this week
		// when the min frequency is 1.
		Date startDayOfWeek = ABSUtil.getDateFirstDayOfWeek(invoiceHeader.getInvoiceDate());
		Date endDayOfWeek = ABSUtil.getDateLastDayOfWeek(invoiceHeader.getInvoiceDate());
		// Maps each YearWeek of a delivery date to the chargeable quantity delivered that week.
		// The free-of-charge deduction is applied per week from this map when the free quantity
		// frequency is 0.
		Hashtable htable = new Hashtable();
		int deliveredAmount = 0, deliveredAmountCOG = 0, deliveredAmountIncludingNoCharge= 0, replaceAmount = 0, replaceAmountBilled = 0, replaceAmountLoss = 0, replaceAmountLossBilled = 0, autoReplaceAmount = 0;
		// A separate COG wash line is needed when COG is enabled or when washes are charged for
		// all garments (value 0). In that case COG quantities are split out of the normal
		// delivered amount below.
		boolean createWashCOGLine = plpc.isCOGEnabled(ssCogEnabled) || plpc.getChargeWashesOnlyForCOG() == 0;
		boolean createWashLOGLine = plpc.isLOGEnabled();
		YearWeek yw;
		PackingNote deliveryNote;
		ArrayList deliveryNoteLines;
		PackingNoteLine delNoteLine;
		int deliveredAmt;
		Integer amount;
		boolean bExtend;
		int billQuantity;
		int minQuantity;
		double price,discount;
		boolean parentExtend = false;
		InvoiceLineProduct rentInvoiceLine, autoReplacementInvoiceLine;
		int replaceLineNumber = 0;
		int deliveredQtyPerInventory = 0;
		// The previous distribution point and delivery date are used to limit auto replacement to
		// one pickup per distribution point and date for SRC methods 2 and 3. A value of -1 means
		// no note has been seen yet.
		long prevDistribPoint = -1, prevProd = -1;
        boolean found = false;
        java.util.Date prevDate = null;
		// Delivered quantity per wearer inventory applies only to garments (merchandise type 2)
		// with billing method 1 that change per week.
		boolean isDeliveredQtyPerInventory = hasDeliveredQtyPerInventory && (plpc.getProduct().getTypeOfMerchandise() == 2)  && (plpc.getBillingMethod() == 1) 
				&& (plpc.isChangesPerWeek());
		// This variant applies to garments with billing method 4, excluding the COG charge setting
		// 4 and uniquely coded products. It routes the wash lines to createWashInvLinesForLease.
		boolean isDeliveredQtyPerInventoryUnitex = hasDeliveredQtyPerInventory && (plpc.getProduct().getTypeOfMerchandise() == 2)  && (plpc.getBillingMethod() == 4) 
				&& (plpc.getChargeWashesOnlyForCOG() != 4) && 
				!plpc.isCodeUniquely();
		
		// Replacement lines are extended only under delivery days. With handling setting 1 the
		// customer must be billed linen on the invoice date. With setting 2 the plpc must be
		// billed on that date. Setting 0 always extends.
		boolean replaceExtend = (deliveryDaysUS && (directInvoiceHandlingCharges == 0 || (directInvoiceHandlingCharges == 1
			&& invoiceHeader.getCustomer().isBilledLinenOnDate(invoiceHeader.getInvoiceDate())) || (directInvoiceHandlingCharges == 2 && plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()))));
		int alreadyBilledAmount;
		ArrayList standardDeliveryLines = null;
		// Holds the delivered quantity per delivery scheme, summed across all notes. Even exchange
		// lines read the SEE scheme rows, and all others read the non-SEE rows.
		Hashtable delAmountsPerScheme = new Hashtable();
		String delSchemeCode = null;
		if(deliveryNotes != null) {
            for(Iterator it = deliveryNotes.iterator(); it.hasNext();) {
                deliveryNote = (PackingNote)it.next();
				deliveryNoteLines = deliveryNote.getAllPackingNoteLines();
				if(deliveryNoteLines != null)
					for(Iterator itDelNoteLines = deliveryNoteLines.iterator(); itDelNoteLines.hasNext();) {
						delNoteLine = (PackingNoteLine)itDelNoteLines.next();
						// Every matching line is removed from its note once it is counted, so a
						// later plpc that also matches cannot count the same line twice.
						if(lineBelongToPLPC(plpc, delNoteLine.getProduct(), delNoteLine.getSizeDefinition(), delNoteLine.getFinishingMethod())) {
							
							yw = new YearWeek(deliveryNote.getDeliveryDate());
							// Under the PCO setting with deliver-replace-qty, replacements are
							// taken out of the delivered amount. This changes the packing note
							// line itself, so the reduced value is also what later readers see.
							if (plpc.isDeliverReplaceQty() && forCompanyPCO)
								delNoteLine.setDeliveredAmount(delNoteLine.getDeliveredAmount()-delNoteLine.getReplacementQty());
		
							// regular invoice remove sales
							if ((plpc.getBillingMethod() == 4)  && (plpc.getChargeWashesOnlyForCOG() == 4) && (deliveryNote.getOrigin() == 4))  
							{
								showDebugMessage(proxyPL, logProcessing, 5, new StringBuilder("Removing line as Sales : DelivNote=").append(deliveryNote.getNoteNumber()).append(", DelAmt=").append(delNoteLine.getDeliveredAmount()).append(", ReplAmt=").append(delNoteLine.getReplacementQty()).append(", AutoReplAmt=").append(delNoteLine.getAutoReplacementQty()).append(createWashCOGLine ? new StringBuilder(", DelAmtCOG=").append(delNoteLine.getDeliveredCogQty()).append(", NoChargeFirstIssueCOG=").append(delNoteLine.getNoChargeFirstIssueCog()).toString() : " ").toString());
								// These sales lines are removed from the note without being
								// counted toward rent or wash.
								itDelNoteLines.remove();
								continue; 
							}
							
							// The chargeable quantity excludes every no-charge category. Example:
							// delivered 10 with 2 first-issue and 1 active-season items gives 7.
							deliveredAmt = delNoteLine.getDeliveredAmount() - delNoteLine.getNoChargeFirstIssue() - delNoteLine.getNoChargeActiveSeason() - delNoteLine.getNoChargeFirstIssueCog() - delNoteLine.getNoChargeGDDeliveryForPool() - delNoteLine.getNoChargeGDDeliveryForPoolCOG();
							if (createWashCOGLine)
							{
								// The no-charge COG amounts were already subtracted above, so they
								// are added back here to avoid subtracting them twice. COG then
								// moves to its own counter. Example: delivered 10, COG 4,
								// first-issue COG 1 gives 10-1-4+1 = 6 non-COG and 4-1 = 3 COG.
								deliveredAmt = deliveredAmt - delNoteLine.getDeliveredCogQty() + delNoteLine.getNoChargeFirstIssueCog() + delNoteLine.getNoChargeGDDeliveryForPoolCOG();
								deliveredAmountCOG = deliveredAmountCOG + delNoteLine.getDeliveredCogQty() - delNoteLine.getNoChargeFirstIssueCog() - delNoteLine.getNoChargeGDDeliveryForPoolCOG();
							}	
		
							if(htable.containsKey(yw)) {
								amount = (Integer)htable.get(yw);
								htable.put(yw, amount.intValue()+deliveredAmt);
							}
							else
								htable.put(yw, deliveredAmt);
		
		                    if(plpc.isStraightEvenExchange())
		                    {
								if(delNoteLine.getAllDeliverySchemes() != null)
								{
									for(Iterator itSchemes = delNoteLine.getAllDeliverySchemes().iterator(); itSchemes.hasNext();)
									{
										PackingNoteLinePerDelScheme pnlds = (PackingNoteLinePerDelScheme) itSchemes.next();
										if(delAmountsPerScheme.containsKey(pnlds.getDeliveryScheme()))
										{
											amount = (Integer)delAmountsPerScheme.get(pnlds.getDeliveryScheme());
											delAmountsPerScheme.put(pnlds.getDeliveryScheme(), amount.intValue()+pnlds.getDeliveredQty());
										}
										else
											delAmountsPerScheme.put(pnlds.getDeliveryScheme(), pnlds.getDeliveredQty());
									}
								}
				            }
				            else 
							if(delNoteLine.getAllDeliverySchemesNonSee() != null)
							{
								for(Iterator itSchemes = delNoteLine.getAllDeliverySchemesNonSee().iterator(); itSchemes.hasNext();)
								{
									PnLinePerDelSchemeNonSee pnldsNonSee = (PnLinePerDelSchemeNonSee) itSchemes.next();
									if(delAmountsPerScheme.containsKey(pnldsNonSee.getDeliveryScheme()))
									{
										amount = (Integer)delAmountsPerScheme.get(pnldsNonSee.getDeliveryScheme());
										delAmountsPerScheme.put(pnldsNonSee.getDeliveryScheme(), amount.intValue()+pnldsNonSee.getDeliveredQty());
									}
									else
										delAmountsPerScheme.put(pnldsNonSee.getDeliveryScheme(), pnldsNonSee.getDeliveredQty());
								}
							}
							
							deliveredAmount += deliveredAmt;
							replaceAmount += delNoteLine.getReplacementQty();
							replaceAmountLoss += delNoteLine.getReplacementLossQty();
							
							/* For SRC methods 2 and 3 the auto replacement is only taken once per distribution point and delivery date. */
							if ((plpc.getSrcMethod() == 2) || (plpc.getSrcMethod() == 3)) {
								// The first matching line always counts. After that, a line counts
								// when both the distribution point and the date changed, or when
								// the date is the same but the point differs. The found flag is
								// never reset, so it only guards the first pass.
								if (((prevDistribPoint != deliveryNote.getDistributionPoint().getID()) && (ABSUtil.compareSQLDates(prevDate, deliveryNote.getDeliveryDate()) != 0)) || ((prevDate != null) && (ABSUtil.compareSQLDates(prevDate, deliveryNote.getDeliveryDate()) == 0)) && (prevDistribPoint != -1) && (prevDistribPoint != deliveryNote.getDistributionPoint().getID())
			                		|| (found == false)) {
										autoReplaceAmount+= delNoteLine.getAutoReplacementQty();
										found = true;
								}
							} else {
								autoReplaceAmount+= delNoteLine.getAutoReplacementQty();
							}
							// This total includes the no-charge quantities. It is the delivered
							// figure shown on rent lines when the line is extended or uses even
							// exchange.
							deliveredAmountIncludingNoCharge += delNoteLine.getDeliveredAmount();
							
							showDebugMessage(proxyPL, logProcessing, 5, new StringBuilder("DelivNote=").append(deliveryNote.getNoteNumber()).append(", DelAmt=").append(deliveredAmt).append(", DelAmtNoCharge=").append(delNoteLine.getDeliveredAmount() - deliveredAmt).append(", ReplAmt=").append(delNoteLine.getReplacementQty()).append(", AutoReplAmt=").append(delNoteLine.getAutoReplacementQty()).append(createWashCOGLine ? new StringBuilder(", DelAmtCOG=").append(delNoteLine.getDeliveredCogQty()).append(", NoChargeFirstIssueCOG=").append(delNoteLine.getNoChargeFirstIssueCog()).toString() : " ").toString());
							itDelNoteLines.remove();
						}
					}
				// These are updated per note, even for notes that had no matching line.
				prevDistribPoint = deliveryNote.getDistributionPoint().getID();
				prevDate = deliveryNote.getDeliveryDate();
			}
		}

		if(isDeliveredQtyPerInventory && wearerInventories != null)
			for(Iterator it = wearerInventories.iterator(); it.hasNext();) {
				WearerInventory wi = (WearerInventory)it.next();
				// An inventory counts when it has circulating stock. In the AUS case with billing
				// method 3 and inventory billing type 2, zero-stock inventories also count.
				if(lineBelongToPLPC(plpc, wi.getProduct(), wi.getSizeDefinition(), wi.getFinishingMethod())&&(wi.getCircInventory() != 0 || (isAUS && plpc.getBillingMethod() == 3 && plpc.getInventoryBillingType() == 2))) { 
					deliveredQtyPerInventory += wi.getDeliveredQtyPerInventory();
				}
			}
		
			
		int amountToMinus = 0;
		// Frequency 0 applies the free quantity per week, capped at what was delivered that week.
		// Example: free 5 and weekly deliveries of 3 and 8 give 3+5 = 8. Any other frequency
		// subtracts the free quantity once.
		if(plpc.getFreeQtyFrequency() == 0)
		{
			for(Iterator itAmounts = htable.values().iterator(); itAmounts.hasNext();) {
				amount = (Integer)itAmounts.next();
				amountToMinus += Math.min(amount.intValue(), plpc.getQtyFreeOfCharge());
			}
		}
		else
			amountToMinus = plpc.getQtyFreeOfCharge();
		
		showDebugMessage(proxyPL, logProcessing, 4, new StringBuilder("DelAmt=").append(deliveredAmount).append(", DelAmtNoCharge=").append(deliveredAmountIncludingNoCharge - deliveredAmount).append(", ReplAmt=").append(replaceAmount).append(", ReplAmtLoss=").append(replaceAmountLoss).append(", AutoReplAmt=").append(autoReplaceAmount).append(", Free Of Charge from plpc=").append(amountToMinus).append(createWashCOGLine ? new StringBuilder(", DelAmtCOG excludingNoChargeFirstIssueCOG=").append(deliveredAmountCOG).toString() : " ").toString());
		TaxGroup taxGroup = getTaxGroup(customer, 2, plpc.getProduct().getID());
		ArrayList specialCharges = getApplicableCharges(customer, pdProductFinishingMethod.loadRelatedSpecialCharges(plpc.getProduct().getID(),  plpc.getFinishingMethod().getID(), 0, specialChargeDelPerPieceRent));
		boolean rentCreated = false;
		boolean firstLineExtend = true;
		boolean tempDelStopDefined = false;
		
		showDebugMessage(proxyPL, logProcessing, 4, new StringBuilder("Plpc is delivered on invoicedate : ").append(plpc.isDeliveredOnDate(invoiceHeader.getInvoiceDate())).toString());
		// Rent is skipped when the invoice line type 1 is not defined, when an ARW company plpc is
		// not delivered on the invoice date, or when another invoice already exists.
		if(isInvoiceLineTypeDefined(1) && plpc.shouldInvoice(1, customer.getGarmentRentSpecification()) && !(forCompanyARW && !plpc.isDeliveredOnDate(invoiceHeader.getInvoiceDate())) && !existsAnotherInvoice) {
			// The rent block covers linen, and garments with billing method 2 (rent based on a
			// minimum).
			if (plpc.getProduct().getTypeOfMerchandise() == 1 || (plpc.getProduct().getTypeOfMerchandise() == 2 && plpc.getBillingMethod() == 2)) {
				billQuantity = 0;
				price = plpc.getCurrentPriceValue(2);
				discount = plpc.getCurrentDiscountValue(2);
				bExtend = true;
				standardDeliveryLines = pdStandardDeliveryLine.getSDLToInvoice(plpc.getID(), invoiceHeader.getInvoiceDate(), invoiceHeader.getInvoiceDate());
				SoilReasonability soilResonability = pdSoilTicketLine.getSoilReasonability(session.getCurrentBusinessUnit().getID(), customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), ABSUtil.getABSDayOfWeek(invoiceHeader.getInvoiceDate()));
				if (plpc.getBillingMethod() == 1) {
					showDebugMessage(proxyPL, logProcessing, 4, new StringBuilder("standardDeliveryLines=").append(standardDeliveryLines == null ? 0 : standardDeliveryLines.size()).toString());
					if (plpc.isRentPriceFrequency()) {
						showDebugMessage(proxyPL, logProcessing, 4, "Rent price frequency");
						// Groups the standard delivery lines by the price found for their scheme
						// frequency. A missing price is keyed as -999, which checkInvoiceLineData
						// then sees.
						Hashtable sdlPerPrice = new Hashtable();
						if (standardDeliveryLines != null && standardDeliveryLines.size() != 0) {
							int frequency = -1;
							ArrayList currentList = null;
							for (Iterator it = standardDeliveryLines.iterator(); it.hasNext();) {
								StandardDeliveryLine sdl = (StandardDeliveryLine)it.next();
								if (sdl.getDeliveryScheme() != null && shouldBillRentFromSDL(sdl, invoiceHeader.getInvoiceDate(), false, true)) {
									// A price lookup happens only when the frequency changes
									// between consecutive lines. Lines with equal frequency that
									// are not adjacent fetch it again and land in the same price
									// bucket.
									if (frequency == -1 || frequency != sdl.getDeliveryScheme().getFrequency()) {
										frequency = sdl.getDeliveryScheme().getFrequency();
										GenericPrice gPrice = pdPrices.findChangesPerWeekPrice(plpc.getRentType(hasUnderUse), frequency, invoiceHeader.getCustomer().getID(), sdl.getProductListPerDistrPoint().getProduct().getID(), sdl.getProductListPerDistrPoint().getSizeDefinition().getID(), sdl.getProductListPerDistrPoint().getFinishingMethod().getID(), invoiceHeader.getEndDate());
										Double dprice = gPrice == null ? -999.0 : gPrice.getPrice();
										currentList = (ArrayList)sdlPerPrice.get(dprice);
										if (currentList == null)
											currentList = new ArrayList();
										sdlPerPrice.put(dprice, currentList);
										showDebugMessage(proxyPL, logProcessing, 4, new StringBuilder("Frequency=").append(frequency).append(", Price=").append(dprice).toString());
									}
									currentList.add(sdl);
								}
							}
							// This is reset so that each price bucket reports only the deliveries
							// of its own schemes.
							deliveredAmountIncludingNoCharge = 0;
							// every price but the last gets its own line here, the last one is handled by the rent line below
							for (Enumeration enumIter = sdlPerPrice.keys(); enumIter.hasMoreElements();) {
								Double dprice = (Double)enumIter.nextElement();
								price = dprice == null ? -999.0 : dprice.doubleValue();
								deliveredAmountIncludingNoCharge = calculateDeliveredAmount((ArrayList)sdlPerPrice.get(dprice), delAmountsPerScheme);
								billQuantity = calculateRentQtyFromSDL(invoiceHeader.getInvoiceDate(), (ArrayList)sdlPerPrice.get(dprice));
								delSchemeCode = calculateDelSchemeFromSDL(invoiceHeader.getInvoiceDate(), (ArrayList)sdlPerPrice.get(dprice));
								bExtend = deliveryDaysUS ? plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()) : (customer.getPaymentMethod() == 1);
								if (bExtend)
									bExtend = isDelivered(invoiceHeader.getInvoiceDate(), (ArrayList)sdlPerPrice.get(dprice));
								// hasMoreElements is checked before creating a line, so the last
								// enumerated price gets no line here. Its price, quantity and
								// extend values stay in the variables for the shared rent line
								// further down. Hashtable order is unspecified, so which price is
								// last is arbitrary.
								if (enumIter.hasMoreElements() && checkInvoiceLineData(proxyPL, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), price, billQuantity, "Rent", customer.getNumber())) {
									InvoiceLineProduct invoiceLine2 = createProductInvoiceLine(proxyPL, invoiceLineTypes[1], invoiceHeader, plpc.getProduct(),
											plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(),
											plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(),
											price, discount,
											(bExtend && firstLineExtend) || plpc.isStraightEvenExchange() ? deliveredAmountIncludingNoCharge : deliveredAmount,
											billQuantity, plpc.getInventoryInCirc(), bExtend, taxGroup, null,
											PersistentObject.union(specialCharges, invLineTypeCustSpecCharges[1]), custSpecChargeAmounts,
											plpc.getCurrentPriceValue(3), 
											plpc.getProcessBU_ID(),
											plpc);
									// Only the first extended line carries the full delivered
									// amount including no-charge items. Later lines use the plain
									// delivered amount, so the same amount is not reported twice.
									if (bExtend && firstLineExtend)
										firstLineExtend = false;
									lastLineNumber++;
									invoiceLine2.setLineNumber(lastLineNumber);
									invoiceLine2.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
									invoiceLine2.setDeliverySchemeCode(delSchemeCode);
	        						if (soilResonability != null)
									{
	        							invoiceLine2.setSoil1(soilResonability.getCurrentQty());
	        							invoiceLine2.setSoil2(soilResonability.getPickupQty1());
										invoiceLine2.setSoilAverage(soilResonability.getSoilAverage());
									}
		        					invoiceHeader.getInvoiceLines().add(invoiceLine2);
		        					// SRC method 4 adds an empty auto replacement line right after
		        					// each extended rent line. It copies the product, size and
		        					// finishing data of the rent line and takes the next line
		        					// number.
		        					if ((plpc.getSrcMethod() == 4) && invoiceLine2.isExtend()) {
			        					autoReplacementInvoiceLine = new InvoiceLineProduct();
			        					invoiceLine2.setPLPC(plpc);
			        					billingService.fillPSFMInfoForInvoiceLine(invoiceLine2, autoReplacementInvoiceLine);
			        					lastLineNumber++;
			        					autoReplacementInvoiceLine.setLineNumber(lastLineNumber);
			        					autoReplacementInvoiceLine.setParentInvoiceLineType(invoiceLineTypes[1]);
										addSpecialChargesToInvLine(autoReplacementInvoiceLine, 
												PersistentObject.union(specialCharges, invLineTypeCustSpecCharges[8]), custSpecChargeAmounts);
										invoiceHeader.getInvoiceLines().add(autoReplacementInvoiceLine);
		        					}
								}
							}
						}
					} else {
						showDebugMessage(proxyPL, logProcessing, 4, "Rent price normal");
						billQuantity = calculateRentQtyFromSDL(invoiceHeader.getInvoiceDate(), standardDeliveryLines);
						bExtend = isDelivered(invoiceHeader.getInvoiceDate(), standardDeliveryLines);
						delSchemeCode = calculateDelSchemeFromSDL(invoiceHeader.getInvoiceDate(), standardDeliveryLines);
		        	}
    				// An extra budget protection line is created for linen when the customer
    				// percentage is positive and the plpc has either a specific positive
    				// percentage or -999, which is passed through to createBudgetProtectionLine.
    				// Nothing is billed when the quantity is 0.
    				if ((plpc.getProduct().getTypeOfMerchandise() == 1) && (customer.getCustomerBudgetProtection()!= null && customer.getCustomerBudgetProtection().getMaterialMaintenacePercentage() > 0) && (plpc.getPlpcBudgetProtection() != null) && 
    					((plpc.getPlpcBudgetProtection().getMmpSpecificPercentage() == -999) || (plpc.getPlpcBudgetProtection().getMmpSpecificPercentage() > 0)) && (billQuantity != 0)) {
    					lastLineNumber = createBudgetProtectionLine(proxyPL, billQuantity, customer, invoiceHeader, specialCharges, custSpecChargeAmounts, lastLineNumber, plpc, 0);	
    				}	
	        	} else if (plpc.getBillingMethod() == 2) {
					// With SRC rent and deliver-replace-qty, auto replacements were delivered
					// inside the delivered amount, so they are removed here and not billed twice.
					if (hasSRCRENT && plpc.getSrcMethod() > 0 && plpc.isDeliverReplaceQty())
		        		deliveredAmount-= autoReplaceAmount;
	                delSchemeCode = calculateDelSchemeFromSDL(invoiceHeader.getInvoiceDate(), standardDeliveryLines);
					showDebugMessage(proxyPL, logProcessing, 4, "Rent based on min");
					showDebugMessage(proxyPL, logProcessing, 4, new StringBuilder("standardDeliveryLines=").append(standardDeliveryLines == null ? 0 : standardDeliveryLines.size()).toString());
					boolean billDeliveredAmt_YN = false;
					bExtend = true;
					// The min frequency decides when the minimum applies. 1 is the last delivery
					// of the week, 2 is the scheme delivery week, 4 is a delivery with more than
					// the auto replacement, and 5 is the scheme week and delivery day. Other
					// values never apply it.
					switch(plpc.getMinFrequency()){
					case 1:
						billDeliveredAmt_YN = plpc.isDeliveredOnDate(invoiceHeader.getInvoiceDate()) && plpc.isDateLastDeliveryOfWeek(invoiceHeader.getInvoiceDate());
						break;
					case 2:
						billDeliveredAmt_YN = plpc.isDeliveredOnDate(invoiceHeader.getInvoiceDate());
						int year = ABSUtil.getYearNumberOfWeek(invoiceHeader.getInvoiceDate());
						int week = ABSUtil.getWeekNumber(invoiceHeader.getInvoiceDate());
						if(plpc.getDeeDeliveryScheme() != null){
							billDeliveredAmt_YN = DeliverySchemeProcedures.isWeekDeliveryWeek(year, week, plpc.getDeeDeliveryScheme().getFrequency(), plpc.getDeeDeliveryScheme().getOffsetWeek());
						}
						break;
					case 4:
						billDeliveredAmt_YN = plpc.isDeliveredOnDate(invoiceHeader.getInvoiceDate()) && (deliveredAmount > autoReplaceAmount);
						break;
					case 5:
						billDeliveredAmt_YN = plpc.isDeliveredOnDate(invoiceHeader.getInvoiceDate());
						if (plpc.getDeeDeliveryScheme() == null) {
							showWarningMessage(proxyPL, logProcessing, new StringBuilder("Customer ").append(customer.getNumber()).append(": ").append("No delivery scheme is set in product list per customer for product").append(plpc.getProduct().getCode()).append(", size ").append(plpc.getSizeDefinition().getCode()).append(", finishing method ").append(plpc.getFinishingMethod().getCode()).append("!").toString());
			        		// This changes the plpc in memory to frequency 4 when no scheme is
			        		// set. The frequency 5 branch below reads getDeeDeliveryScheme, which
			        		// would be null without this fallback.
			        		plpc.setMinFrequency(4);
							billDeliveredAmt_YN = billDeliveredAmt_YN && (deliveredAmount > autoReplaceAmount);
						}
						break;
					default:
						break;
					}
					
					if(billDeliveredAmt_YN) {
						// Only weekly minimums subtract rent already billed this week. A negative
						// result is treated as nothing billed.
						alreadyBilledAmount = plpc.getMinFrequency() == 1 ? pdInvoiceLine.getBilledAmountRentGenerated(customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), startDayOfWeek, endDayOfWeek, true) : 0;
						if (alreadyBilledAmount < 0) alreadyBilledAmount = 0;
						showDebugMessage(proxyPL, logProcessing, 4, new StringBuilder("Already billed ").append(alreadyBilledAmount).append(" in ").append(startDayOfWeek).append("/").append(endDayOfWeek).toString());
						minQuantity = plpc.getMinQuantityToInvoice();
						// When charge replacement setting 2 cannot bill auto replacements on their
						// own line, they are added to the minimum so they still get charged.
						if(chargeReplacement == 2 && (plpc.isPriceZero(3) || !isInvoiceLineTypeDefined(8) || !plpc.shouldInvoice(8, 0) || plpc.getProduct().getTypeOfMerchandise() != 1)) {
							minQuantity+=autoReplaceAmount;
							if(plpc.getMinFrequency() != 4)
								showWarningMessage(proxyPL, logProcessing, new StringBuilder("Customer ").append(customer.getNumber()).append(": ").append("Charge replacement system setting is on, but min frequency is ").append(plpc.getMinFrequency()).toString());
						}
						// Under delivery days, rent already generated this week and not yet billed
						// is added back to the delivered amount on the billing day.
						if(deliveryDaysUS && (plpc.getMinFrequency() == 1) && plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()))
							deliveredAmount += pdInvoiceLine.getBilledAmountRentGenerated(customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), startDayOfWeek, endDayOfWeek, false);
	
						// The bill is the remaining minimum or the delivered amount, whichever is
						// larger. Example: minimum 50, already billed 20, delivered 25 gives
						// max(30, 25) = 30.
						billQuantity = Math.max(minQuantity-alreadyBilledAmount, deliveredAmount);
						if(plpc.getMinFrequency() == 4 && deliveredAmount <= 0) billQuantity = 0;
						if(plpc.getMinFrequency() == 5) {
							int year = ABSUtil.getYearNumberOfWeek(invoiceHeader.getInvoiceDate());
							int week = ABSUtil.getWeekNumber(invoiceHeader.getInvoiceDate());
							boolean isWeekDeliveryWeek = DeliverySchemeProcedures.isWeekDeliveryWeek(year, week, plpc.getDeeDeliveryScheme().getFrequency(), plpc.getDeeDeliveryScheme().getOffsetWeek());
							if(!isWeekDeliveryWeek) {
								billQuantity = 0;
								bExtend = false;
							}
							else {
								if(deliveryDaysUS) {
									if(!plpc.isBilledOnDate(invoiceHeader.getInvoiceDate())) {
										billQuantity = 0;
										bExtend = false;
									}
								}
								else {
									int day = ABSUtil.getABSDayOfWeek(invoiceHeader.getInvoiceDate());
									boolean isCustDelivered = pdCustomerDeliveryScheme.isCustomerDeliveredOnDay(invoiceHeader.getCustomer().getID(), plpc.getDeeDeliveryScheme().getID(), plpc.getProduct().getTypeOfMerchandise(), day);
									if(!isCustDelivered) {
										billQuantity = 0;
										bExtend = false;
									}
								}
							}
						}
					}
					else
						billQuantity = deliveredAmount;

					// Auto replacement difference bills only the delivered items beyond the auto
					// replacements, even when the minimum set a higher quantity.
					if (plpc.isAutoReplacementDifference())
						billQuantity = deliveredAmount - autoReplaceAmount;

					// a temporary delivery stop for rent sets the quantities to zero
					tempDelStopDefined = false;
					if (bm2TemporaryStopRentSetting == 1 && deliveryDaysUS) {
						tempDelStopDefined = pdTemporaryDeliveryStop.hasTempDelStopForRent(customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), -1, invoiceHeader.getInvoiceDate());
						if (tempDelStopDefined) {
							billQuantity = 0;
							autoReplaceAmount = 0;
						}
					}
					
				} else if (plpc.getBillingMethod() == 3) {
					delSchemeCode = calculateDelSchemeFromSDL(invoiceHeader.getInvoiceDate(), standardDeliveryLines);
					if(plpc.getInventoryBillingType()==3) {
						if(recOnSiteInventory) 
							billQuantity = pdOnSiteInventoryAdjustment.getOnSiteInvQuantityPerPLPC(plpc.getID(), invoiceHeader.getInvoiceDate());
						else
							showWarningMessage(proxyPL, logProcessing, new StringBuilder("\t\tCustomer ").append(invoiceHeader.getCustomer().getNumber()).append(": ").append("On-Site Inventory Only for Product").append(" ").append(plpc.getProduct().getCode()).append(", ").append(" ").append("Size").append(" ").append(plpc.getSizeDefinition().getCode()).append(", ").append(" ").append("Finishing Method").append(" ").append(plpc.getFinishingMethod().getCode()).toString());
					}
					else
						billQuantity = plpc.getInventoryInCirc();
				}
				
// SRC BASED ON RENT
		    	if((plpc.getProduct().getTypeOfMerchandise() ==	1) && hasSRCRENT && plpc.getSrcMethod() != 0 
		    			&& plpc.getSrcChargeRent() == 1 && plpc.isBilledOnDate(invoiceHeader.getInvoiceDate())) {
		    		// SRC charged as rent adds auto replacements to the rent quantity. The
		    		// temporary stop check below is repeated so that a stop zeroes the added
		    		// quantity as well.
		    		billQuantity += autoReplaceAmount;
					tempDelStopDefined = false;
					if (bm2TemporaryStopRentSetting == 1 && deliveryDaysUS) {
						tempDelStopDefined = pdTemporaryDeliveryStop.hasTempDelStopForRent(customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), -1, invoiceHeader.getInvoiceDate());
						if (tempDelStopDefined) {
							billQuantity = 0;
							autoReplaceAmount = 0; 							
						}
					}
		    	}
					
				if(checkInvoiceLineData(proxyPL, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), price, billQuantity, "Rent", invoiceHeader.getCustomer().getNumber())) {
					boolean extend = deliveryDaysUS ? plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()) : (customer.getPaymentMethod() == 1);
					// The extend flag is narrowed further by the delivery state only for billing
					// method 1, and for billing method 2 with frequency 5.
					if(plpc.getBillingMethod() == 1 && extend)
						extend = bExtend;
					if(plpc.getBillingMethod() == 2 && plpc.getMinFrequency() == 5 && extend)
						extend = bExtend;
					rentInvoiceLine = createProductInvoiceLine(proxyPL, invoiceLineTypes[1], invoiceHeader, plpc.getProduct(),
													plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(),
													plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(),
													price, discount, 
													plpc.getBillingMethod()== 2 && plpc.isAutoReplacementDifference() ? billQuantity : ((bExtend && firstLineExtend) || plpc.isStraightEvenExchange() ? deliveredAmountIncludingNoCharge : 0)
													, billQuantity, plpc.getInventoryInCirc(), extend, taxGroup, null,
													PersistentObject.union(specialCharges, invLineTypeCustSpecCharges[1]), custSpecChargeAmounts,
													plpc.getCurrentPriceValue(3), 
													plpc.getProcessBU_ID(),
													plpc);
					lastLineNumber++;
					rentInvoiceLine.setLineNumber(lastLineNumber);
					rentInvoiceLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
					rentInvoiceLine.setDeliverySchemeCode(delSchemeCode);
					if (plpc.getBillingMethod() == 2) {
						rentInvoiceLine.setMinQuantity(plpc.getMinimumQuantity());
						rentInvoiceLine.setMinPercentage(plpc.getMinimumTurnAround());
					}
					if (soilResonability != null)
					{
						rentInvoiceLine.setSoil1(soilResonability.getCurrentQty());
						rentInvoiceLine.setSoil2(soilResonability.getPickupQty1());
						rentInvoiceLine.setSoilAverage(soilResonability.getSoilAverage());
					}
					// Replacement and auto replacement lines reuse this line number to attach to
					// their parent rent line.
					replaceLineNumber = lastLineNumber;
					invoiceHeader.getInvoiceLines().add(rentInvoiceLine);
					rentCreated = true;
					parentExtend =	rentInvoiceLine.isExtend();
					if ((plpc.getSrcMethod() == 4) && rentInvoiceLine.isExtend()) {
        				autoReplacementInvoiceLine = new InvoiceLineProduct();
        				rentInvoiceLine.setPLPC(plpc);
        				billingService.fillPSFMInfoForInvoiceLine(rentInvoiceLine, autoReplacementInvoiceLine);
        				lastLineNumber++;
        				autoReplacementInvoiceLine.setLineNumber(lastLineNumber);
        				autoReplacementInvoiceLine.setParentInvoiceLineType(invoiceLineTypes[1]);
						addSpecialChargesToInvLine(autoReplacementInvoiceLine, 
								PersistentObject.union(specialCharges, invLineTypeCustSpecCharges[8]), custSpecChargeAmounts);
						invoiceHeader.getInvoiceLines().add(autoReplacementInvoiceLine);
					}
				}
	        } else if (plpc.getProduct().getTypeOfMerchandise() == 2 && plpc.getBillingMethod() == 3 && plpc.getInventoryBillingType() == 3) {
	        	if (recOnSiteInventory) {
					SoilReasonability soilResonability = pdSoilTicketLine.getSoilReasonability(session.getCurrentBusinessUnit().getID(), customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), ABSUtil.getABSDayOfWeek(invoiceHeader.getInvoiceDate()));
					billQuantity = pdOnSiteInventoryAdjustment.getOnSiteInvQuantityPerPLPC(plpc.getID(), invoiceHeader.getInvoiceDate());
					price = plpc.getCurrentPriceValue(2);
					discount = plpc.getCurrentDiscountValue(2);
					bExtend = true;
					if(checkInvoiceLineData(proxyPL, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), price, billQuantity, "Rent", customer.getNumber())) {
						boolean extend = deliveryDaysUS ? plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()) : (customer.getPaymentMethod() == 1);
						if(plpc.getBillingMethod() == 1 && extend)
							extend = bExtend;
						rentInvoiceLine = createProductInvoiceLine(proxyPL, invoiceLineTypes[1], invoiceHeader, plpc.getProduct(),
														plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(),
														plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(),
														price, discount, 
														isDeliveredQtyPerInventory ? deliveredQtyPerInventory : deliveredAmountIncludingNoCharge,
														billQuantity, plpc.getInventoryInCirc(), extend, taxGroup, null,
														PersistentObject.union(specialCharges, invLineTypeCustSpecCharges[1]), custSpecChargeAmounts,
														plpc.getCurrentPriceValue(3), 
														plpc.getProcessBU_ID(),
														plpc);
						lastLineNumber++;
						rentInvoiceLine.setLineNumber(lastLineNumber);
						rentInvoiceLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
						if (plpc.getBillingMethod() == 2) {
							rentInvoiceLine.setMinQuantity(plpc.getMinimumQuantity());
							rentInvoiceLine.setMinPercentage(plpc.getMinimumTurnAround());
						}
						if (soilResonability != null)
						{
							rentInvoiceLine.setSoil1(soilResonability.getCurrentQty());
							rentInvoiceLine.setSoil2(soilResonability.getPickupQty1());
							rentInvoiceLine.setSoilAverage(soilResonability.getSoilAverage());
						}
						replaceLineNumber = lastLineNumber;
						invoiceHeader.getInvoiceLines().add(rentInvoiceLine);
						rentCreated = true;
						parentExtend =	rentInvoiceLine.isExtend();
						if (isDeliveredQtyPerInventory)
							processedWearerInventoriesForDeliveredQty.addAll(wearerInventories);
						if ((plpc.getSrcMethod() == 4) && rentInvoiceLine.isExtend()) {
	        				autoReplacementInvoiceLine = new InvoiceLineProduct();
	        				rentInvoiceLine.setPLPC(plpc);
	        				billingService.fillPSFMInfoForInvoiceLine(rentInvoiceLine, autoReplacementInvoiceLine);
	        				lastLineNumber++;
	        				autoReplacementInvoiceLine.setLineNumber(lastLineNumber);
	        				autoReplacementInvoiceLine.setParentInvoiceLineType(invoiceLineTypes[1]);
							addSpecialChargesToInvLine(autoReplacementInvoiceLine, 
									PersistentObject.union(specialCharges, invLineTypeCustSpecCharges[8]), custSpecChargeAmounts);
							invoiceHeader.getInvoiceLines().add(autoReplacementInvoiceLine);
						}
					}
	        	}
	        	else
	        		showWarningMessage(proxyPL, logProcessing, new StringBuilder("\t\tCustomer ").append(invoiceHeader.getCustomer().getNumber()).append(": ").append("On-Site Inventory Only for Product").append(" ").append(plpc.getProduct().getCode()).append(", ").append(" ").append("Size").append(" ").append(plpc.getSizeDefinition().getCode()).append(", ").append(" ").append("Finishing Method").append(" ").append(plpc.getFinishingMethod().getCode()).toString());
	        } else if (plpc.getProduct().getTypeOfMerchandise() == 2  && !garmentRentStop && 
					!(plpc.getBillingMethod() == 2)) {
	        		// All other garment rent goes through per-wearer handling. It is skipped under
	        		// a garment rent stop and for billing method 2.
	        		lastLineNumber = createGarmentRentInvLinesPerPLPC(proxyPL, customer, invoiceHeader, plpc, wearerInventories, 
	        		taxGroup, PersistentObject.union(specialCharges, invLineTypeCustSpecCharges[1]), custSpecChargeAmounts, lastLineNumber, processedWearerInventories, deliveryNotes, isDeliveredQtyPerInventory, processedWearerInventoriesForDeliveredQty, notInvoicedReplacingWI);
	        }
		}
		
		if(isInvoiceLineTypeDefined(2)  && plpc.shouldInvoice(2, 0)) {
			showDebugMessage(proxyPL, logProcessing, 4, "Wash");
			double price1 = 0, priceCOG;
			GenericWashPrice gwpCOG = null;
			GenericWashPrice gwp = null;
			gwp = pdPrices.findWashPrice(plpc.getPriceUsage() == 1 ? 4 : 1, invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(),
					  											plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getInvoiceDate(), plpc.getID());
			if (plpc.getChargeWashesOnlyForCOG() == 1 || plpc.getChargeWashesOnlyForCOG() == 3)
				gwpCOG = pdPrices.findWashPrice(plpc.getPriceUsage() == 1 ? 4 : 2, invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(),
									plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getInvoiceDate(), plpc.getID());
			// Charge setting 0 uses the normal wash price for COG too. Settings 1 and 3 look up a
			// separate COG price. When either is missing, the lookup is repeated with the extra
			// true flag.
			if(plpc.getChargeWashesOnlyForCOG() == 0)
				gwpCOG = gwp;
			price1 = (gwp == null) ? -999 : gwp.getPrice();
			if(gwpCOG == null)
			{
				if(plpc.getChargeWashesOnlyForCOG() == 0)
					gwpCOG = pdPrices.findWashPrice(plpc.getPriceUsage() == 1 ? 4 : 1, invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(),
									plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getInvoiceDate(), true, plpc.getID());
				if(plpc.getChargeWashesOnlyForCOG() == 1)
					gwpCOG = pdPrices.findWashPrice(plpc.getPriceUsage() == 1 ? 4 : 2, invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(),
									plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getInvoiceDate(), true, plpc.getID());
			}
			discount = plpc.getCurrentDiscountValue(1);
			// The check uses the LOG price when a LOG line is wanted and the COG price otherwise,
			// together with the combined quantity.
			if(checkInvoiceLineData(proxyPL, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), createWashLOGLine ? price1: (gwpCOG != null ? gwpCOG.getPrice() : -999), (deliveredAmount+ deliveredAmountCOG), "Wash", invoiceHeader.getCustomer().getNumber())) {
				showDebugMessage(proxyPL, logProcessing, 4, "checkInvoiceLineDataOK");
				if ((hasModuleWashChangesPerWeek) && (plpc.getBillingMethod() == 5) && (plpc.getProduct().getTypeOfMerchandise() == 2) && (plpc.isChangesPerWeek())) {
					int prevLastLineNumber = lastLineNumber;
					lastLineNumber = createWashInvLinesForLease(proxyPL, customer, invoiceHeader, plpc, deliveryNotes, wearerInventoriesCopyForWash, taxGroup, PersistentObject.union(specialCharges, invLineTypeCustSpecCharges[2]), custSpecChargeAmounts, lastLineNumber, false);
					// When no rent line was made, the first wash line created becomes the parent
					// for replacements.
					if (replaceLineNumber == 0 && prevLastLineNumber != lastLineNumber ) {
						replaceLineNumber = prevLastLineNumber + 1;
						parentExtend = deliveryDaysUS ? true : (customer.getPaymentMethod() == 1);
					}
				} else {
					// The free quantity is subtracted only here, for wash. A negative result is
					// clamped to 0.
					billQuantity = deliveredAmount-amountToMinus;
					if(billQuantity < 0) billQuantity = 0;
					if(isDeliveredQtyPerInventoryUnitex) {
						lastLineNumber = createWashInvLinesForLease(proxyPL, customer, invoiceHeader, plpc, deliveryNotes, wearerInventoriesCopyForWash, taxGroup, PersistentObject.union(specialCharges, invLineTypeCustSpecCharges[2]), custSpecChargeAmounts, lastLineNumber, true);
						processedWearerInventoriesForDeliveredQty.addAll(wearerInventoriesCopyForWash);
					}
					else
					if(customer.getGarmentRentSpecification()==1&&washOnWearerLevel) {
						int prevLastLineNumber = lastLineNumber;
						int checkCOG = 0;
						if (createWashCOGLine)
							checkCOG = 1;
						if (isAUS && plpc.getBillingMethod() == 3 && plpc.getProduct().getTypeOfMerchandise() == 2  && price1 == 0)
							createWashLOGLine = false;
						if (createWashLOGLine) {	
							lastLineNumber = createWashInvLinesPerWearer(proxyPL, invoiceLineTypes[2], invoiceHeader, plpc, price1 , discount, deliveredAmount, billQuantity, deliveryDaysUS ? true : (customer.getPaymentMethod() == 1)
							, taxGroup, PersistentObject.union(specialCharges, invLineTypeCustSpecCharges[2]), custSpecChargeAmounts, deliveryScansForWash, lastLineNumber, checkCOG);
							if (replaceLineNumber == 0 && prevLastLineNumber != lastLineNumber ) {
								replaceLineNumber = prevLastLineNumber + 1;
								parentExtend = deliveryDaysUS ? true : (customer.getPaymentMethod() == 1);
							}
						}	
						if (createWashCOGLine) {
							checkCOG = 2;
							priceCOG = 0;
							if(plpc.getChargeWashesOnlyForCOG() == 1 || plpc.getChargeWashesOnlyForCOG() == 3)
								priceCOG = (gwpCOG != null ? gwpCOG.getPrice() : -999);
							else
								priceCOG = (gwp != null ? gwp.getPrice() : -999);
							if (checkInvoiceLineData(proxyPL, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), priceCOG, deliveredAmountCOG, "Wash COG", invoiceHeader.getCustomer().getNumber())) {
								lastLineNumber = createWashInvLinesPerWearer(proxyPL, invoiceLineTypes[2], invoiceHeader, plpc, priceCOG , discount, deliveredAmountCOG, deliveredAmountCOG, deliveryDaysUS ? true : (customer.getPaymentMethod() == 1)
								, taxGroup, PersistentObject.union(specialCharges, invLineTypeCustSpecCharges[2]), custSpecChargeAmounts, deliveryScansForWash, lastLineNumber, checkCOG);
								if (replaceLineNumber == 0 && prevLastLineNumber != lastLineNumber ) {
									replaceLineNumber = prevLastLineNumber + 1;
									parentExtend = deliveryDaysUS ? true : (customer.getPaymentMethod() == 1);
								}
							}
						}	
					}
					else {
						if (createWashLOGLine) {	
							invoiceLine = createProductInvoiceLine(proxyPL, invoiceLineTypes[2], invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(),
																	plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), price1, discount,
																	deliveredAmount, billQuantity, 0, deliveryDaysUS ? true : (customer.getPaymentMethod() == 1)
																	, taxGroup, null,
																	PersistentObject.union(specialCharges, invLineTypeCustSpecCharges[2]), custSpecChargeAmounts,
																	plpc.getCurrentPriceValue(3), 
																	plpc.getProcessBU_ID(),
																	plpc);
							lastLineNumber++;
							invoiceLine.setLineNumber(lastLineNumber);
							invoiceLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
							if (replaceLineNumber == 0) {
								replaceLineNumber = lastLineNumber;
								parentExtend = invoiceLine.isExtend();
							}
							invoiceHeader.getInvoiceLines().add(invoiceLine);
						}
						if (createWashCOGLine && deliveredAmountCOG > 0) {
							priceCOG = (gwpCOG == null ? -999 : gwpCOG.getPrice());
							if (checkInvoiceLineData(proxyPL, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), priceCOG, deliveredAmountCOG, "Wash COG", invoiceHeader.getCustomer().getNumber())) {
								invoiceLine = createProductInvoiceLine(proxyPL, invoiceLineTypes[2], invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(),
																		plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), priceCOG, discount,
																		deliveredAmountCOG, deliveredAmountCOG, 0, deliveryDaysUS ? true : (customer.getPaymentMethod() == 1)
																		, taxGroup, null,
																		PersistentObject.union(specialCharges, invLineTypeCustSpecCharges[2]), custSpecChargeAmounts,
																		plpc.getCurrentPriceValue(3), 
																		plpc.getProcessBU_ID(),
																		plpc);
								lastLineNumber++;
								invoiceLine.setLineNumber(lastLineNumber);
								invoiceLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
								invoiceLine.setInvoiceLineSubType(15L);
								if (replaceLineNumber == 0) {
									replaceLineNumber = lastLineNumber;
									parentExtend = invoiceLine.isExtend();
								}
								invoiceHeader.getInvoiceLines().add(invoiceLine);
							}
						}	
					}
					// Wearer inventories for this plpc are removed from the wash copy so that
					// later plpcs or passes do not wash-bill them again. The "*" product matches
					// broadly, so its inventories are kept.
					if (!plpc.getProduct().getCode().equals("*") && !isDeliveredQtyPerInventoryUnitex) {
						for(Iterator itWI = wearerInventoriesCopyForWash.iterator(); itWI.hasNext();) {
							WearerInventory wi = (WearerInventory)itWI.next();
							if(lineBelongToPLPC(plpc, wi.getProduct(), wi.getSizeDefinition(), wi.getFinishingMethod())) {
								itWI.remove();	
							}
						}
					}
					// Garment billing method 4 inventories are also consumed from the rent list
					// here, because they were billed through wash.
					boolean isGarmentBM4 = (plpc.getProduct().getTypeOfMerchandise() == 2  && !garmentRentStop
							&& (plpc.getBillingMethod() == 4)); 
					if (!plpc.getProduct().getCode().equals("*") && isGarmentBM4) {
						for(Iterator itWI = wearerInventories.iterator(); itWI.hasNext();) {
							WearerInventory wi = (WearerInventory)itWI.next();
							if(lineBelongToPLPC(plpc, wi.getProduct(), wi.getSizeDefinition(), wi.getFinishingMethod())) {
								itWI.remove();	
							}
						}
					}
				}	
			}
		}
		
		if(isInvoiceLineTypeDefined(5)  && plpc.shouldInvoice(5, 0)) {
			// When delivery days handling settings 1 or 2 apply, sales are created only on a
			// billing day of the plpc.
			if (deliveryDaysUS && (directInvoiceHandlingCharges == 1 || directInvoiceHandlingCharges == 2)
			&& !plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()))
				showWarningMessage(proxyPL, logProcessing, "\t\tPLPC has no billing day. No SALES lines will be created!");
			else {
				price = plpc.getCurrentPriceValue(4);
				discount = plpc.getCurrentDiscountValue(4);
					if(checkInvoiceLineData(proxyPL, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), price, deliveredAmount, "Sales", invoiceHeader.getCustomer().getNumber())) {
						invoiceLine = createProductInvoiceLine(proxyPL, invoiceLineTypes[5], invoiceHeader, plpc.getProduct(),
												plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(),
												plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(),
												price, discount, deliveredAmount, deliveredAmount, 0, deliveryDaysUS ? true : (customer.getPaymentMethod() == 1)
												, taxGroup, null, 
												PersistentObject.union(specialCharges, invLineTypeCustSpecCharges[5]), custSpecChargeAmounts, 0.0,
												plpc.getProcessBU_ID(),
												plpc);
						lastLineNumber++;
						invoiceLine.setLineNumber(lastLineNumber);
						invoiceLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
						invoiceHeader.getInvoiceLines().add(invoiceLine);
					}
			}
		}
		
		// This block is for normal replacements. The block that follows repeats the same checks
		// for loss replacements, which are flagged with sub type 1.
		if(!plpc.isPriceZero(3) && isInvoiceLineTypeDefined(7)  && plpc.shouldInvoice(7, 0)) {
			if(plpc.getProduct().getTypeOfMerchandise() != 1)
				showWarningMessage(proxyPL, logProcessing, new StringBuilder("\t\t\tCustomer ").append(invoiceHeader.getCustomer().getNumber()).append(": ").append("Replacement ignored. This is not linen. Quantity = ").append(replaceAmount).toString());
			else if (replaceLineNumber == 0)
				showWarningMessage(proxyPL, logProcessing, new StringBuilder("\t\t\tCustomer ").append(invoiceHeader.getCustomer().getNumber()).append(": ").append("Replacement ignored. Neither rent nor wash created.").toString());
			else
			{
				price = plpc.getCurrentPriceValue(3);
				discount = plpc.getCurrentDiscountValue(3);
				// When not extended, the quantity billed includes replacements already generated
				// since the last invoiced billing date. The fallback window is the previous 7
				// days.
				if(deliveryDaysUS && replaceExtend && directInvoiceHandlingCharges != 0)
				{
					if(directInvoiceHandlingCharges == 1) 
						replaceAmountBilled= replaceAmount + pdInvoiceLine.getBilledAmountReplacementGenerated(customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), 0,
																(lastCustomerInvoicedBillingDate != null) ? lastCustomerInvoicedBillingDate : ABSUtil.getDatePlusDays(invoiceHeader.getInvoiceDate(), -7), invoiceHeader.getInvoiceDate(), !replaceExtend);
					else {
						Date lastInvoicedBillingDateForPLPC = pdInvoiceLine.getLastInvoicedBillingDateForPLPC(customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID());
						replaceAmountBilled= replaceAmount + pdInvoiceLine.getBilledAmountReplacementGenerated(customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), 0,
																(lastInvoicedBillingDateForPLPC != null) ? lastInvoicedBillingDateForPLPC : ABSUtil.getDatePlusDays(invoiceHeader.getInvoiceDate(), -7), invoiceHeader.getInvoiceDate(), !replaceExtend);
					}
				}
				if(checkInvoiceLineData(proxyPL, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), price, replaceAmount, "Replace", invoiceHeader.getCustomer().getNumber()) &&
					(replaceAmountBilled != 0 || replaceAmount != 0)) {
					invoiceLine = createProductInvoiceLine(proxyPL, invoiceLineTypes[7], invoiceHeader, plpc.getProduct(),
										plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(),
										plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(),
										price, discount, replaceAmount, (replaceAmountBilled != 0 ? replaceAmountBilled : replaceAmount), 0, parentExtend, taxGroup, null, invLineTypeCustSpecCharges[7], custSpecChargeAmounts,
										price, 
										plpc.getProcessBU_ID(),
										plpc);
					// Replacement lines take the line number of the parent rent or wash line
					// rather than a new one.
					invoiceLine.setLineNumber(replaceLineNumber);
					invoiceLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
					invoiceHeader.getInvoiceLines().add(invoiceLine);
					// The extend flag is set after the line is added, which overrides the
					// parentExtend value passed when it was created.
					invoiceLine.setExtend(replaceExtend);
				}
			}
		}

		if(!plpc.isPriceZero(3) && isInvoiceLineTypeDefined(7)  && plpc.shouldInvoice(7, 0)) {
			if(plpc.getProduct().getTypeOfMerchandise() != 1)
				showWarningMessage(proxyPL, logProcessing, new StringBuilder("\t\t\tCustomer ").append(invoiceHeader.getCustomer().getNumber()).append(": ").append("Replacement ignored. This is not linen. Quantity = ").append(replaceAmountLoss).toString());
			else if (replaceLineNumber == 0)
				showWarningMessage(proxyPL, logProcessing, new StringBuilder("\t\t\tCustomer ").append(invoiceHeader.getCustomer().getNumber()).append(": ").append("Replacement ignored. Neither rent nor wash created.").toString());
			else
			{
				price = plpc.getCurrentPriceValue(3);
				discount = plpc.getCurrentDiscountValue(3);
				if(deliveryDaysUS && replaceExtend && directInvoiceHandlingCharges != 0)
				{
					if(directInvoiceHandlingCharges == 1) 
						replaceAmountLossBilled= replaceAmountLoss + pdInvoiceLine.getBilledAmountReplacementGenerated(customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), 1, 
																(lastCustomerInvoicedBillingDate != null) ? lastCustomerInvoicedBillingDate : ABSUtil.getDatePlusDays(invoiceHeader.getInvoiceDate(), -7), invoiceHeader.getInvoiceDate(), !replaceExtend);
					else {
						Date lastInvoicedBillingDateForPLPC = pdInvoiceLine.getLastInvoicedBillingDateForPLPC(customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID());
						replaceAmountLossBilled= replaceAmountLoss + pdInvoiceLine.getBilledAmountReplacementGenerated(customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), 1,
																(lastInvoicedBillingDateForPLPC != null) ? lastInvoicedBillingDateForPLPC : ABSUtil.getDatePlusDays(invoiceHeader.getInvoiceDate(), -7), invoiceHeader.getInvoiceDate(), !replaceExtend);
					}
				}
				if(checkInvoiceLineData(proxyPL, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), price, replaceAmountLoss, "Replace", invoiceHeader.getCustomer().getNumber()) &&
					(replaceAmountLoss != 0 || replaceAmountLossBilled != 0)) {
					invoiceLine = createProductInvoiceLine(proxyPL, invoiceLineTypes[7], invoiceHeader, plpc.getProduct(),
										plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(),
										plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(),
										price, discount, replaceAmountLoss, (replaceAmountLossBilled != 0 ? replaceAmountLossBilled : replaceAmountLoss), 0, parentExtend, taxGroup, null, invLineTypeCustSpecCharges[7], custSpecChargeAmounts,
										price, 
										plpc.getProcessBU_ID(),
										plpc);
					invoiceLine.setInvoiceLineSubType(1L);
					invoiceLine.setLineNumber(replaceLineNumber);
					invoiceLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
					invoiceHeader.getInvoiceLines().add(invoiceLine);
					invoiceLine.setExtend(replaceExtend);
				}
			}
		}

		if(autoReplaceAmount != 0 && !plpc.isPriceZero(3) && isInvoiceLineTypeDefined(8)  && plpc.shouldInvoice(8, 0)) {
			if(plpc.getProduct().getTypeOfMerchandise() != 1)
				showWarningMessage(proxyPL, logProcessing, new StringBuilder("\t\t\tCustomer ").append(invoiceHeader.getCustomer().getNumber()).append(": ").append("Auto replacement ignored. This is not linen. Quantity = ").append(autoReplaceAmount).toString());
			else if (replaceLineNumber == 0)
				showWarningMessage(proxyPL, logProcessing, new StringBuilder("\t\t\tCustomer ").append(invoiceHeader.getCustomer().getNumber()).append(": ").append("Auto Replacement ignored. Neither rent nor wash created.").toString());
			else
			{
				price = plpc.getCurrentPriceValue(3);
				discount = plpc.getCurrentDiscountValue(3);
				if(checkInvoiceLineData(proxyPL, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), price, autoReplaceAmount, "Replace", invoiceHeader.getCustomer().getNumber())) {
					autoReplacementInvoiceLine = createProductInvoiceLine(proxyPL, invoiceLineTypes[8], invoiceHeader, plpc.getProduct(),
										plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(),
										plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(),
										//delivered quantity is zero unless auto replacement difference or deliver replace qty is set
										price, discount, (plpc.isAutoReplacementDifference()||plpc.isDeliverReplaceQty()) ? autoReplaceAmount : 0, autoReplaceAmount, 0, parentExtend, null, null, 
										invLineTypeCustSpecCharges[8], custSpecChargeAmounts,
										price, 
										plpc.getProcessBU_ID(),
										plpc);
					autoReplacementInvoiceLine.setLineNumber(replaceLineNumber);
					autoReplacementInvoiceLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
					invoiceHeader.getInvoiceLines().add(autoReplacementInvoiceLine);
					// The parent type points to rent when a rent line was made. Otherwise a wash
					// line was the parent, since replaceLineNumber is nonzero here.
					if (rentCreated)
	        			autoReplacementInvoiceLine.setParentInvoiceLineType(invoiceLineTypes[1]);
	        		else
	        			autoReplacementInvoiceLine.setParentInvoiceLineType(invoiceLineTypes[2]);
					autoReplacementInvoiceLine.setExtend(parentExtend);
				}
			}
		}

		// Without depreciation loss, all old inventories are checked for loss. With it, only the
		// selected ones are checked, and they are taken out of the shared old list so no other
		// plpc sees them.
		List<WearerInventory> wInvLinesDepreciation = oldWearerInventories;			
		if(plpc.getProduct().getTypeOfMerchandise() == 2  && customer.isDepreciationLossCharge() && plpc.getDepreciationLossScheme() != null) {
			wInvLinesDepreciation = pdWearerInventory.getWearerInventoryToInvoiceDepreciationLoss(oldWearerInventories, invoiceHeader.getEndDate(), plpc.getDepreciationLossScheme().getID(), plpc);
			oldWearerInventories.removeAll(wInvLinesDepreciation);
		}
		if(wInvLinesDepreciation != null)
			for(Iterator it = wInvLinesDepreciation.iterator(); it.hasNext();) {
			    WearerInventory wInv = (WearerInventory)it.next();
				wInv.setLossChargedQty(pdWearerInventory.loadLossChargedQty(wInv.getID(), false)); //already charged loss quantity
				// Loss is charged when there is stock left in circulation beyond what was already
				// charged and beyond COG, or when inventory was decreased. Lease billing method 5
				// is excluded.
				if(lineBelongToPLPC(plpc, wInv.getProduct(), wInv.getSizeDefinition(), wInv.getFinishingMethod()) && 
						(wInv.getCircInventory() - wInv.getLossChargedQty() - wInv.getCircInvCOG()>0 || wInv.getDecreaseInventory()>0) && plpc.getBillingMethod() != 5) {
					Date dateInactive = null;
					long invoiceLineSubType = 1L;
					// The sub type records why loss is charged: 35 for an inactive wearer, 34 for
					// an inactive inventory, 39 for a decrease, 36 for a flag start before the max
					// date. The default 1 is used when none of these apply.
					if(ABSUtil.compareSQLDates(wInv.getWearerEmployment().getWearer().getDateInactive(), invoiceHeader.getInvoiceDate()) <= 0) {
						dateInactive = wInv.getWearerEmployment().getWearer().getDateInactive();
						invoiceLineSubType = 35L;
					}
					else if(ABSUtil.compareSQLDates(wInv.getDateInActive(), invoiceHeader.getInvoiceDate()) <= 0) {
						dateInactive = wInv.getDateInActive();
						invoiceLineSubType = 34L;
					}
					else if(wInv.getDecreaseInventory()>0) {
						dateInactive = wInv.getDummyFlagDecreaseStartDate();
						invoiceLineSubType = 39L;
					}
					else if(wInv.getDummyFlagStartDate() != null && ABSUtil.compareSQLDates(wInv.getDummyFlagStartDate(), ABSUtil.getABSMaxDate()) != 0) {
						dateInactive = wInv.getDummyFlagStartDate();
						invoiceLineSubType = 36L;
					}
					boolean createLossLines = true;
					if(hasImageCare)
						createLossLines = (plpc.getImageCare() != 2) && (plpc.getImageCare() != 3) && (plpc.getImageCare() != 6) && (plpc.getImageCare() != 7);
					if(hasBudgetProtection) {
						createLossLines = (plpc.getPlpcBudgetProtection() == null) || (!plpc.getPlpcBudgetProtection().isGarmentLoss()) || (wInv.getWearerEmployment().getDistributionPoint().getDistribPointBgProtection()==null) || (!wInv.getWearerEmployment().getDistributionPoint().getDistribPointBgProtection().isGarmentLoss());
					}
					int oldlastLineNumber = lastLineNumber;
					if(createLossLines) {
						// Only the first non-empty percentage map is used, one loss line per
						// percentage. Without any map, the whole remaining quantity is charged in
						// a single line.
						if((wInv.getHashLossInactiveWearer() != null) && (wInv.getHashLossInactiveWearer().size()>0)) {
						    Iterator itHash = wInv.getHashLossInactiveWearer().keySet().iterator();
						    double percentage = 0;
						    int qty = 0;
						    while(itHash.hasNext()) {
							    percentage = ((Double)itHash.next()).doubleValue();
							    qty = wInv.getHashLossInactiveWearer().get(percentage).intValue();
							    showDebugMessage(proxyPL, logProcessing, 4, "CREATE LOSS CHARGE LINES ");
							    lastLineNumber = addLossChargeInvoiceLine(proxyPL, customer, plpc, wInv, qty, dateInactive, invoiceHeader, lastLineNumber, taxGroup, null, custSpecChargeAmounts, invLineTypeCustSpecCharges, invoiceLineSubType, true, percentage);
                            }
						}
						else if((wInv.getHashLossReplacement() != null) && (wInv.getHashLossReplacement().size()>0)) {
						    Iterator itHash = wInv.getHashLossReplacement().keySet().iterator();
						    double percentage = 0;
						    int qty = 0;
						    while(itHash.hasNext()) {
							    percentage = ((Double)itHash.next()).doubleValue();
							    qty = wInv.getHashLossReplacement().get(percentage).intValue();
							    showDebugMessage(proxyPL, logProcessing, 4, "CREATE LOSS CHARGE LINES ");
							    lastLineNumber = addLossChargeInvoiceLine(proxyPL, customer, plpc, wInv, qty, dateInactive, invoiceHeader, lastLineNumber, taxGroup, null, custSpecChargeAmounts, invLineTypeCustSpecCharges, invoiceLineSubType, true, percentage);
                            }
						}
						else if((wInv.getHashLossDecreaseInv() != null) && (wInv.getHashLossDecreaseInv().size()>0)) {
						    Iterator itHash = wInv.getHashLossDecreaseInv().keySet().iterator();
						    double percentage = 0;
						    int qty = 0;
						    while(itHash.hasNext()) {
							    percentage = ((Double)itHash.next()).doubleValue();
							    qty = wInv.getHashLossDecreaseInv().get(percentage).intValue();
							    showDebugMessage(proxyPL, logProcessing, 4, "CREATE LOSS CHARGE LINES ");
							    lastLineNumber = addLossChargeInvoiceLine(proxyPL, customer, plpc, wInv, qty, dateInactive, invoiceHeader, lastLineNumber, taxGroup, null, custSpecChargeAmounts, invLineTypeCustSpecCharges, invoiceLineSubType, true, percentage);
                            }
						}
						else if((wInv.getHashLossInactivePLPC() != null) && (wInv.getHashLossInactivePLPC().size()>0)) {
						    Iterator itHash = wInv.getHashLossInactivePLPC().keySet().iterator();
						    double percentage = 0;
						    int qty = 0;
						    while(itHash.hasNext()) {
							    percentage = ((Double)itHash.next()).doubleValue();
							    qty = wInv.getHashLossInactivePLPC().get(percentage).intValue();
							    showDebugMessage(proxyPL, logProcessing, 4, "CREATE LOSS CHARGE LINES ");
							    lastLineNumber = addLossChargeInvoiceLine(proxyPL, customer, plpc, wInv, qty, dateInactive, invoiceHeader, lastLineNumber, taxGroup, null, custSpecChargeAmounts, invLineTypeCustSpecCharges, invoiceLineSubType, true, percentage);
                            }
						}
						else {
						    showDebugMessage(proxyPL, logProcessing, 4, "CREATE LOSS CHARGE LINES ");
								lastLineNumber = addLossChargeInvoiceLine(proxyPL, customer, plpc, wInv, (wInv.getDecreaseInventory()>0 ? wInv.getDecreaseInventory(): (wInv.getCircInventory() - wInv.getLossChargedQty() - wInv.getCircInvCOG())), dateInactive, invoiceHeader, 
								lastLineNumber, taxGroup, null, custSpecChargeAmounts, invLineTypeCustSpecCharges, invoiceLineSubType);
            			}
					}
					// An inventory leaves the list when loss lines were added, or when loss is not
					// charged at all. Otherwise it stays for a later plpc.
					if(!createLossLines || oldlastLineNumber != lastLineNumber) { //this wearer inventory is done for loss charging
					    it.remove();
					}
					// 33 is never assigned in this method, so only 34 and 35 reach this list here.
					if(invoiceLineSubType==33L||invoiceLineSubType==34L||invoiceLineSubType==35L) {
						processedLossWearerInventories.add(wInv);
					}
					if(invoiceLineSubType==39L) {
						processedLossDecreaseWearerInventories.add(wInv);
						wInv.setDummyLossChargeInvoiceLine(wInv.getLossChargeInvoiceLine());
					}
					if(invoiceLineSubType==36L) {
						processedLossWearerInventoriesR.add(wInv);
						wInv.setDummyLossChargeInvoiceLine(wInv.getLossChargeInvoiceLine());
					}
				}	
			}
		 
		if(isInvoiceLineTypeDefined(11) && hasImageCare && plpc.getImageCare() != 0) {
			Date minDate = ABSUtil.getDateABSFirstDayOfWeek(invoiceHeader.getInvoiceDate()); 
			Date maxDate = ABSUtil.getDateABSLastDayOfWeek(invoiceHeader.getInvoiceDate());
			// Image care and easy care are charged once per week, on the first billing day, unless
			// an earlier invoice this week already covered the plpc.
			if(plpc.isFirstBilledOnDate(invoiceHeader.getInvoiceDate()) && 
					!pdInvoiceLine.isPlpcAlreadyInvoicedForImageCareInSameWeek(minDate, maxDate, invoiceHeader.getCustomer().getID(), 
							plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID())) {
				showDebugMessage(proxyPL, logProcessing, 2, "CREATE IMAGECARE LINES ");
				lastLineNumber = createImageCareLines(proxyPL, customer, plpc, invoiceHeader, lastLineNumber, PersistentObject.union(specialCharges, invLineTypeCustSpecCharges[11]), custSpecChargeAmounts);
			}
		}
		
		if(isInvoiceLineTypeDefined(11) && hasEasyCare && customer.getGarmentInsurance() != 0 && ABSUtil.compareSQLDates(customer.getInsuranceStartDate(), invoiceHeader.getInvoiceDate()) <= 0 && plpc.getImageCare() != 0) {
			Date minDate = ABSUtil.getDateABSFirstDayOfWeek(invoiceHeader.getInvoiceDate()); 
			Date maxDate = ABSUtil.getDateABSLastDayOfWeek(invoiceHeader.getInvoiceDate());
			if(plpc.isFirstBilledOnDate(invoiceHeader.getInvoiceDate()) &&	
					!pdInvoiceLine.isPlpcAlreadyInvoicedForImageCareInSameWeek(minDate, maxDate, invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID())) {
				showDebugMessage(proxyPL, logProcessing, 2, "CREATE EASYCARE LINES ");
				lastLineNumber = createEasyCareLines(proxyPL, customer, plpc, invoiceHeader, lastLineNumber, PersistentObject.union(specialCharges, invLineTypeCustSpecCharges[11]), custSpecChargeAmounts);
			}
		}
		
		if(isInvoiceLineTypeDefined(11) && hasBudgetProtection && customer.getCustomerBudgetProtection() != null && plpc.getPlpcBudgetProtection() != null) {
			showDebugMessage(proxyPL, logProcessing, 2, "CREATE BUDGETPROTECTION LINES ");
			lastLineNumber = createBudgetProtectionLines(proxyPL, customer, plpc, invoiceHeader, lastLineNumber, PersistentObject.union(specialCharges, invLineTypeCustSpecCharges[11]), custSpecChargeAmounts);
		}
		
		
		// This is the highest line number used so far. Replacement lines reuse parent numbers and
		// never increase it.
		return lastLineNumber;
	}

	private int calculateRentQtyFromSDL (Date date, ArrayList sdlines)
	{
		if (sdlines == null || sdlines.size ()==0)
			return 0;
		Iterator it = sdlines.iterator ();
		int qty = 0;
		StandardDeliveryLine sdl;
		while (it.hasNext ())
		{
			sdl = (StandardDeliveryLine) it.next ();
			// Only lines that shouldBillRentFromSDL accepts for the date add their fixed rent
			// quantity.
			if (shouldBillRentFromSDL(sdl, date, true))
				qty += sdl.getFixedRentQuantity ();
		}
		return qty;
	}


	private String calculateDelSchemeFromSDL (Date date, ArrayList sdlines)
	{
		if (sdlines == null || sdlines.size ()==0)
			return null;
		Iterator it = sdlines.iterator ();
		StandardDeliveryLine sdl;
		while (it.hasNext ())
		{
			sdl = (StandardDeliveryLine) it.next ();
			// Only the first line active on the date that has a scheme counts, even if several are
			// active.
			if (sdl.isActive (date) && sdl.getDeliveryScheme () != null)
				return sdl.getDeliveryScheme ().getCode ();
		}
		return null;
	}


	private boolean isDelivered (Date date, ArrayList sdlines)
	{
		if (sdlines == null || sdlines.size ()==0)
			return false;

		/**The first SDL active on date decides: either its delivery scheme is active on date, or it has no delivery scheme */
		StandardDeliveryLine sdl;
		Iterator it = sdlines.iterator ();
		while (it.hasNext ())
		{
			sdl = (StandardDeliveryLine) it.next ();
			if (sdl.isActive (date) && sdl.getDeliveryScheme () != null && DeliverySchemeProcedures.isDeliverySchemeActive (sdl.getDeliveryScheme (), date))
				return true;
			// A line without a delivery scheme counts as delivered.
			if (sdl.isActive (date) && sdl.getDeliveryScheme () == null)
				return true;
		}
		return false;
	}


	private int processUnrelatedLoans (ProxyCallbackProgressListener proxyPL, Customer customer, InvoiceHeader invoiceHeader, int lastLineNumber, Hashtable custSpecChargeAmounts, ArrayList[] invLineTypeCustSpecCharges) throws ServerArchipelException
	{
		ArrayList unrelatedLoans = pdUnrelatedLoan.getCollectionForLossCharges (customer.getID (), invoiceHeader.getInvoiceDate());
		if (unrelatedLoans == null || unrelatedLoans.size ()==0)
			return lastLineNumber;


		// Price lists of type 3 active on the invoice date; every loan below is priced from this
		// list.
		ArrayList priceLists = pdPrices.getAllActivePriceLists (customer, 3, invoiceHeader.getInvoiceDate (), true);

		Iterator it = unrelatedLoans.iterator (); UnrelatedLoan ul;
		while (it.hasNext ())
		{
			ul = (UnrelatedLoan) it.next ();
			loadProductFromList (ul.getProduct ());
			updateStrDescription (ul.getProduct (), customer.getLanguage ());
			fillPGDescription (customer, ul.getProduct ().getProductGroup ());
			loadSizeDefinitionFromList (ul.getSizeDefinition ());
			updateStrDescription (ul.getSizeDefinition (), customer.getLanguage ());

			ArrayList prodFinMeths = pdProductFinishingMethod.loadAll (ul.getProduct ().getID ());
			// A product without finishing methods cannot be priced, so the loan is logged and
			// skipped.
			if (prodFinMeths == null || prodFinMeths.size ()==0)
			{
				showErrorMessage (proxyPL, logProcessing, "\t\tCustomer " + customer.getNumber () + ": " + "Product " + ul.getProduct ().getCode () + " without finishing methods");
				continue;
			}

			showDebugMessage(proxyPL, logProcessing, 3, "Process loan " + ul.getProduct ().getCode () + ", " + ul.getSizeDefinition ().getCode ());
			TaxGroup taxGroup = getTaxGroup (customer, 2, ul.getProduct ().getID ());
			int replaceLineNumber = 0;
			ArrayList specialCharges = null;


			// The first finishing method of the product stands in for the loan, which has none of
			// its own.
			FinishingMethod fm = (FinishingMethod) prodFinMeths.get (0);
			loadFinishingMethodFromList (fm);
			updateStrDescription (fm, customer.getLanguage ());

			// Builds a PLPC that is never stored, just so findPrice can be used for a loan that
			// has no PLPC, with billing method 1.
			ProductListPerCustomer dummyPlpc = new ProductListPerCustomer();
			dummyPlpc.setCustomer(customer); dummyPlpc.setProduct(ul.getProduct()); dummyPlpc.setSizeDefinition(ul.getSizeDefinition()); dummyPlpc.setFinishingMethod(fm); dummyPlpc.setBillingMethod(1);
			GenericPrice gPrice = pdPrices.findPrice (3, priceLists, dummyPlpc, invoiceHeader.getInvoiceDate());
			// Whole weeks since the loan started, truncated: a loan started 20 days before the
			// invoice date gives 2 weeks.
			int noOfWeeks = ABSUtil.getNoDaysInBetween (ul.getStartDate (), invoiceHeader.getInvoiceDate ()) / 7;
			// At or past weeksWarnLossCharge weeks the loan is billed as a loss; earlier lines are
			// created with extend false and only announce how many weeks remain.
			boolean extend = noOfWeeks >= weeksWarnLossCharge;


			// A price of -999.0 marks a missing price; checkInvoiceLineData can then reject the
			// line, and the loan is skipped without taking a line number.
			if (!checkInvoiceLineData (proxyPL, dummyPlpc.getProduct (), dummyPlpc.getSizeDefinition (), dummyPlpc.getFinishingMethod (),
						(gPrice == null? -999.0: gPrice.getPrice ()), ul.getDeliveredQty (), "Loss charges", customer.getNumber ()))
				continue;

			InvoiceLineProduct lossInvoiceLine = createProductInvoiceLine (proxyPL, invoiceLineTypes [9],
					invoiceHeader, dummyPlpc.getProduct (), dummyPlpc.getSizeDefinition (), dummyPlpc.getFinishingMethod (), null,
					null, 9, 0,
					(gPrice == null? -999.0: gPrice.getPrice ()), 0.0,
					0, ul.getDeliveredQty (), ul.getDeliveredQty (), extend,
					taxGroup, null, PersistentObject.union (specialCharges, invLineTypeCustSpecCharges[9]), custSpecChargeAmounts,
					(gPrice == null ? -999.0: gPrice.getPrice ()), dummyPlpc.getProcessBU_ID ());
			if (noOfWeeks >= weeksWarnLossCharge)
				lossInvoiceLine.setRemark (res.getString ("msgUnreturnedMerch"));
			else
				lossInvoiceLine.setRemark (res.getString ("msgLossChargesBilledIn") + " "+
						(weeksWarnLossCharge - noOfWeeks) + " " + res.getString ("msgWeeks"));
			// Merchandise type 1 gets sub type 0, every other type gets 1.
			lossInvoiceLine.setInvoiceLineSubType (ul.getProduct ().getTypeOfMerchandise () == 1? 0: 1);
			// Weeks still to go before the loss is billed, clamped at 0 once the warning period
			// has passed.
			lossInvoiceLine.setLossWeeksToGo (Math.max (weeksWarnLossCharge - noOfWeeks, 0));
			lossInvoiceLine.setParentInvoiceLineType (invoiceLineTypes [1]);
			lossInvoiceLine.setDelayedEvenExchange (0);
			lossInvoiceLine.setRelatedProduct (2);
			lastLineNumber++;
			lossInvoiceLine.setLineNumber (lastLineNumber);
			invoiceHeader.getInvoiceLines ().add (lossInvoiceLine);
		}
		return lastLineNumber;
	}

	private int processOldProductListPerCustomer (ProxyCallbackProgressListener proxyPL, Customer customer, InvoiceHeader invoiceHeader, int lastLineNumber,
				ProductListPerCustomer plpc, Hashtable custSpecChargeAmounts, ArrayList[] invLineTypeCustSpecCharges,
				List<WearerInventory> wearerInventoriesToCheckForLoss, List<WearerInventory> oldWearerInv,
				ArrayList processedLossWearerInventories, ArrayList processedLossWearerInventoriesR) throws ServerArchipelException
	{
		showDebugMessage(proxyPL, logProcessing, 2,"CREATE LOSS CHARGE LINES ");
		showDebugMessage(proxyPL, logProcessing, 3,"Process old " + plpc.getProduct ().getCode () + ", "+ plpc.getSizeDefinition ().getCode () + ", " +
				plpc.getFinishingMethod ().getCode () + ", " + "Billing method " + plpc.getBillingMethod ());
		// Billing method 5 never produces loss lines.
		if (plpc.getBillingMethod () == 5)
			return lastLineNumber;
		TaxGroup taxGroup = getTaxGroup (customer, 2, plpc.getProduct ().getID ());
		int oldlastLineNumber = lastLineNumber;
		// Merchandise types other than 2 are charged per PLPC, for circulation not yet returned.
		// Type 2 is charged per wearer inventory, and only if the customer charges losses.
		if (plpc.getProduct ().getTypeOfMerchandise () != 2) {
			if (plpc.getInventoryInCirc () - plpc.getQuantityReturned () > 0)
				lastLineNumber = addLossChargeInvoiceLine (proxyPL, customer, plpc, null, plpc.getInventoryInCirc () - plpc.getQuantityReturned (),
						plpc.getDateInactive (), invoiceHeader, lastLineNumber, taxGroup, null, custSpecChargeAmounts, invLineTypeCustSpecCharges, 0L);
		}
		else{
			if (customer.isChargeLossCharge ()) {
				List <WearerInventory> wInvLinesDepreciation = wearerInventoriesToCheckForLoss;
				if (customer.isDepreciationLossCharge () && plpc.getDepreciationLossScheme () != null) {
					wInvLinesDepreciation = pdWearerInventory.getWearerInventoryToInvoiceDepreciationLoss (
									wearerInventoriesToCheckForLoss, invoiceHeader.getEndDate (), plpc.getDepreciationLossScheme ().getID (), plpc);
					// Inventories handled by depreciation loss are taken out of the caller's list,
					// so the other loss checks will not see them again.
					wearerInventoriesToCheckForLoss.removeAll (wInvLinesDepreciation);
				}
				if (wInvLinesDepreciation != null) {
					Iterator it = wInvLinesDepreciation.iterator ();
					WearerInventory wInv;
					while (it.hasNext ()) {
						wInv = (WearerInventory)it.next ();
						// Refreshes the already-charged quantity before the open quantity is
						// computed from it.
						wInv.setLossChargedQty (pdWearerInventory.loadLossChargedQty (wInv.getID (), false));

						if (lineBelongToPLPC (plpc, wInv.getProduct (), wInv.getSizeDefinition (), wInv.getFinishingMethod ())
								&& (wInv.getCircInventory () - wInv.getLossChargedQty () - wInv.getCircInvCOG ()) > 0) {

							// Fixed at 33 in this method, so of the checks below only the 33/34/35
							// one can match, and inventories always go to
							// processedLossWearerInventories.
							long invoiceLineSubType =  33L;
							Date endDate = wInv.getWearerEmployment ().getWearer ().getDateInactive ();
							Date endDateWearerInv = wInv.getDateInActive ();
							// The loss end date is the earliest of the wearer's inactive date, the
							// wearer inventory's inactive date and the PLPC's inactive date. When
							// the wearer ends first, the PLPC date is not considered again.
							if (ABSUtil.compareSQLDates (endDate, plpc
									.getDateInactive ()) < 0) {
								// wearer inactive before plpc
								if(ABSUtil.compareSQLDates (endDateWearerInv, endDate) < 0) {
									endDate = endDateWearerInv;
								}
							} else {
								if (ABSUtil
										.compareSQLDates (endDateWearerInv, plpc
												.getDateInactive ()) < 0) {
									endDate = endDateWearerInv;
								} else {
									endDate = plpc.getDateInactive ();
								}
							}
							// Loss percentages per inactive wearer take precedence: one line per
							// percentage key, each with the quantity stored under that key.
							if (wInv.getHashLossInactiveWearer () != null && wInv.getHashLossInactiveWearer ().size () > 0) {
								Iterator itHash = wInv.getHashLossInactiveWearer ().keySet ().iterator ();
								double percentage = 0.0;
								int qty = 0;
								while (itHash.hasNext ()) {
									percentage = ((Double) itHash.next ()).doubleValue ();
									qty = wInv
											.getHashLossInactiveWearer ().get (percentage).intValue ();
									lastLineNumber = addLossChargeInvoiceLine (proxyPL, customer, plpc, wInv,
											qty, endDate, invoiceHeader, lastLineNumber, taxGroup, null, custSpecChargeAmounts, invLineTypeCustSpecCharges,
											invoiceLineSubType, true, percentage);
								}
							} else {
								// Per-PLPC percentages also give one line per key, but each line
								// bills the full open quantity, not the mapped value.
								if (wInv.getHashLossInactivePLPC () != null && wInv.getHashLossInactivePLPC ().size () > 0) {
									Iterator itHash = wInv.getHashLossInactivePLPC ().keySet ().iterator ();
									double percentage = 0.0;
									int qty = 0;
									while (itHash.hasNext ()) {
										percentage = ((Double) itHash.next ()).doubleValue ();
										qty = wInv
												.getHashLossInactivePLPC ().get (percentage).intValue ();
										lastLineNumber = addLossChargeInvoiceLine (proxyPL, customer, plpc, wInv,
												wInv.getCircInventory ()- wInv.getLossChargedQty () - wInv.getCircInvCOG (), endDate, invoiceHeader,
												lastLineNumber, taxGroup, null, custSpecChargeAmounts, invLineTypeCustSpecCharges,
												invoiceLineSubType, true, percentage);
									}
								} else {
									lastLineNumber = addLossChargeInvoiceLine (proxyPL, customer, plpc, wInv,
											wInv.getCircInventory() - wInv.getLossChargedQty () - wInv.getCircInvCOG (), endDate, invoiceHeader,
											lastLineNumber, taxGroup, null, custSpecChargeAmounts, invLineTypeCustSpecCharges, invoiceLineSubType);
								}
							}
							// lastLineNumber only grows when addLossChargeInvoiceLine appended a
							// line, so this compares against the value at method entry. After the
							// first line is created for this PLPC, every later inventory in the
							// loop also satisfies it.
							if (oldlastLineNumber != lastLineNumber) {
								// Only remove from loss wearer where invoice lines
								// were created.
								it.remove ();
							}
							if (invoiceLineSubType == 33L|| invoiceLineSubType == 34L
									|| invoiceLineSubType == 35L) {
								processedLossWearerInventories.add (wInv);
							}
							if (invoiceLineSubType == 36L) {
								processedLossWearerInventoriesR.add (wInv);
							}

							// PLPC ended before the invoice date while the wearer inventory and the
							// wearer are still active after it: drop the wearer inventory from oldWearerInv
							if (ABSUtil
									.compareSQLDates (plpc.getDateInactive (),
											invoiceHeader.getInvoiceDate ()) < 0
									&& ABSUtil.compareSQLDates (wInv.getDateInActive (), invoiceHeader.getInvoiceDate ()) > 0
									&& ABSUtil.compareSQLDates (wInv.getWearerEmployment ().getWearer ().getDateInactive (), invoiceHeader
											.getInvoiceDate ()) > 0) {
								if (oldWearerInv != null && oldWearerInv.contains (wInv)) {
									oldWearerInv.remove (wInv);
								}
							}
						}
					}
				}
			}
		}
		return lastLineNumber;
	}


	/**
	 * Adds one loss credit invoice line for the open credits of the given wearer inventory.
	 */
	private int addLossCreditInvLine (ProxyCallbackProgressListener proxyPL, Customer customer, InvoiceHeader invoiceHeader, WearerInventory wInventory,
			int lastLineNumber, ArrayList processedCredits) throws ServerArchipelException
	{
		ProductListPerCustomer plpc = pdProductListPerCustomer.getOldProductListPerCustomer (invoiceHeader.getInvoiceDate (),
						customer.getID (), wInventory.getProduct ().getID (), wInventory.getSizeDefinition ().getID (), wInventory.getFinishingMethod ().getID ());
		// Reset on every call because the field is shared by the instance. Only the deliveryDaysUS
		// case with handling-charge mode 2 can set it.
		skipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;
		if (deliveryDaysUS && directInvoiceHandlingCharges == 2) {
			if (plpc != null) {
				// A known PLPC with no billing day on the invoice date suppresses the credit line.
				// Without a PLPC, the customer's garment billing day decides instead.
				if (!plpc.isBilledOnDate (invoiceHeader.getInvoiceDate ())) {
					showWarningMessage (proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer () + ": " + "Product list per customer has no billing day: " + "Product " + wInventory.getProduct ().getCode () +
									", Size " + wInventory.getSizeDefinition ().getCode ());
					skipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;
				}
			} else {
				if (!customer.isBilledGarmOnDate (invoiceHeader.getInvoiceDate ())) {
					skipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;
				}
			}
		}
		if (!skipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES) {
			ArrayList creditLines = pdWearerInventory.loadAllOpenCredits (wInventory.getID ());
			// No open credits means no line is added and the line number stays unchanged.
			if (creditLines.size () == 0)
				return lastLineNumber;
			loadProductFromList (wInventory.getProduct ());
			updateStrDescription (wInventory.getProduct (), customer.getLanguage ());
			loadSizeDefinitionFromList (wInventory.getSizeDefinition ());
			updateStrDescription (wInventory.getSizeDefinition (), customer.getLanguage ());
			loadFinishingMethodFromList (wInventory.getFinishingMethod ());
			updateStrDescription (wInventory.getFinishingMethod (), customer.getLanguage ());
			fillPGDescription (customer, wInventory.getProduct ().getProductGroup ());
			// A price factor of 1 keeps the finishing method from scaling the credit price.
			wInventory.getFinishingMethod ().setPriceFactor (1);

			int billQuantity = 0; double amount = 0.0;
			Iterator it = creditLines.iterator (); WearerInventoryCredit wic;
			while (it.hasNext ())
			{
				wic = (WearerInventoryCredit) it.next ();
				billQuantity += wic.getQuantity ();
				amount += wic.getAmount ();
			}
			// Rounded to 6 decimals to drop floating-point noise from summing many credit amounts.
			amount = ABSUtil.round (amount, 6);

			/**we get the business unit relative to the activity of a product regarding the customer */
			long processBU_ID = pdCustomerActivities.getProcessBUForProduct (customer.getID (), wInventory.getProduct ().getID ());
			// -1 means the customer has no activity for this product; the session's current
			// business unit is used instead.
			if (processBU_ID == -1)
				processBU_ID = session.getCurrentBusinessUnit ().getID ();

			TaxGroup taxGroup = getTaxGroup (customer, 2, wInventory.getProduct ().getID ()); /**Loss Charge Tax group */
			InvoiceLineProduct lossCreditInvoiceLine = createProductInvoiceLine (proxyPL, invoiceLineTypes [9], invoiceHeader, wInventory.getProduct (),
						wInventory.getSizeDefinition (), wInventory.getFinishingMethod (), (plpc != null? plpc.getCustomCode (): null),
						(plpc != null? plpc.getCustomDescription (): null), (plpc != null? plpc.getBillingMethod (): 9),
						(plpc != null? plpc.getSoilCountMethod (): 0), 0.0,
						0.0, -billQuantity,
						billQuantity, wInventory.getCircInventory (), true, taxGroup, null, null,	null, 0.0, processBU_ID, plpc);
		
			double price = 0.0;
			// Reusing the price of the loss charge line keeps the credit price equal to the
			// charged price. Otherwise the average unit price is used, for example an amount of
			// 45.00 over 3 credits gives 15.00.
			if (wInventory.getLossChargeInvoiceLine () != null) // reuse the price of the existing loss charge line
				price = wInventory.getLossChargeInvoiceLine ().getPrice (); else
				if (billQuantity != 0.0)
					price = ABSUtil.round (Math.abs (amount/billQuantity), customer.getCurrency ().getDecimals ());
			lossCreditInvoiceLine.setPrice (price);
			// Both the amount and the quantity are negated, so the line credits the customer.
			lossCreditInvoiceLine.setAmount (-amount);

			if (plpc != null)
				lossCreditInvoiceLine.setDelayedEvenExchange (plpc.getDelayedEvenExchange ());
			lastLineNumber ++;
			lossCreditInvoiceLine.setLineNumber (lastLineNumber);
			if (wInventory.getWearerEmployment () != null)
				pdWearerEmploymentLink.loadRelatedInfoForInvoice (wInventory.getWearerEmployment ());
			lossCreditInvoiceLine.setWearerEmployment (wInventory.getWearerEmployment ());
			lossCreditInvoiceLine.setInvoiceLineSubType (16L);

			if (invoiceHeader.getInvoiceLines () == null)
				invoiceHeader.setInvoiceLines (new ArrayList ());

			invoiceHeader.getInvoiceLines ().add (lossCreditInvoiceLine);

			// The credits are recorded as processed only after the line has been added to the
			// invoice.
			processedCredits.addAll (creditLines);

			return lastLineNumber;
		} else
			return lastLineNumber;
	}

	private int addLossChargeInvoiceLine (ProxyCallbackProgressListener proxyPL, Customer customer, ProductListPerCustomer plpc, WearerInventory wInventory, int billQuantity, Date dateInactive,
					InvoiceHeader invoiceHeader, int lastLineNumber,
					TaxGroup taxGroup, ArrayList specialCharges, Hashtable custSpecChargeAmounts, ArrayList[] invLineTypeCustSpecCharges, long invoiceLineSubType)  throws ServerArchipelException
		{
			// Convenience overload: calls the full version with false and a percentage of 0.
			return addLossChargeInvoiceLine (proxyPL, customer, plpc, wInventory, billQuantity, dateInactive,
							invoiceHeader, lastLineNumber,
							taxGroup, specialCharges, custSpecChargeAmounts, invLineTypeCustSpecCharges, invoiceLineSubType, false, 0d);
		}

	private int addLossChargeInvoiceLine(ProxyCallbackProgressListener proxyPL, Customer customer, ProductListPerCustomer plpc,
			WearerInventory wi, int billedQuantity, Date dateActive, InvoiceHeader invoiceHeader, int lastLineNumber, TaxGroup taxGroup,
			ArrayList specialCharges, Hashtable custSpecChargeAmounts, ArrayList[] invLineTypeCustSpecCharges, long invoiceLineSubType,
			boolean useDepreciation, double depreciationPercentage) throws ServerArchipelException {
		boolean calculateLossCharges = false;

		double price = plpc.getCurrentPriceValue(3);
		// -999.0 means no price was found. It is never halved, so the warning below can still spot
		// it. A real price with a nonzero subtype is halved when reduceReplacementPrice allows it.
		if (price != -999.0 && invoiceLineSubType != 0L
				&& reduceReplacementPrice(wi)) {
			price = price / 2;
		}

		if (useDepreciation) {
			// Depreciation is applied after any halving. Example: 40 halved to 20, then at 75
			// percent gives 15.
			price = price * depreciationPercentage / 100;
		}

		// the loss period is counted from the day after the inactive date
		if (warnLossPeriod == 1){
			dateActive = ABSUtil.getDatePlusDays(dateActive,1);	
		}

		// Whole weeks only, because integer division drops the rest: 20 days gives 2 weeks.
		int noOfWeeks = ABSUtil.getNoDaysInBetween(dateActive, invoiceHeader.getInvoiceDate()) / 7;

		// The loss is actually charged only once the warning period has passed. Before that the
		// line is still created, with a remark giving the weeks left.
		calculateLossCharges = (noOfWeeks >= weeksWarnLossCharge);

		if (calculateLossCharges) {
			// With deliveryDaysUS set, the handling charge mode decides. Mode 0 always charges,
			// mode 1 charges linen (1) or garment (2) merchandise unless its skip flag is set, and
			// mode 2 charges only when the entry is billed on the invoice date. Otherwise only
			// payment method 1 charges.
			calculateLossCharges = deliveryDaysUS ? (directInvoiceHandlingCharges == 0
					|| (directInvoiceHandlingCharges == 1
					&& ((plpc.getProduct().getTypeOfMerchandise() == 1  && !skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen)
							|| (plpc.getProduct().getTypeOfMerchandise() == 2  && !skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm)))
							|| (directInvoiceHandlingCharges == 2 && plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()))) : customer
									.getPaymentMethod() == 1;
		}

		// The line is created only when there is no util correction date, or it falls after the
		// invoice date.
		if (plpc.getDateUtilCorrection() == null || (plpc.getDateUtilCorrection() != null
				&& ABSUtil.compareSQLDates(plpc.getDateUtilCorrection(), invoiceHeader.getInvoiceDate()) > 0)) {
			// A missing price is only logged. The line is still created with price -999.0.
			if (price == -999.0) {
				this.showWarningMessage(proxyPL, logProcessing,
						new StringBuilder("\t\tCustomer ").append(customer.getNumber()).append(": ")
						.append("Loss charges").append(" price not found for : ")
						.append("Product ").append(plpc.getProduct().getCode()).append(", Size ")
						.append(plpc.getSizeDefinition().getCode()).append(", Finishing Method ")
						.append(plpc.getFinishingMethod().getCode()).append(", Bill Quantity ").append(billedQuantity)
						.toString());
			}

			if (wi != null) {
				loadSizeDefinitionFromList(wi.getSizeDefinition());
				this.updateStrDescription(wi.getSizeDefinition(), customer.getLanguage());
			}

			boolean chargeZeroAmountForEasyCare = false;
			// Customers with easy-care insurance (2, 3, 6 or 7) that has started by the invoice
			// date, on entries with a matching image care value, get a zero-quantity line instead
			// of no line.
			if (this.hasEasyCare && (customer.getGarmentInsurance() == 2
					|| customer.getGarmentInsurance() == 3 || customer.getGarmentInsurance() == 7
					|| customer.getGarmentInsurance() == 6) && ABSUtil.compareSQLDates(customer.getInsuranceStartDate(), invoiceHeader.getInvoiceDate()) <= 0 && plpc != null && (plpc.getImageCare() == 2 || plpc.getImageCare() == 3
							|| plpc.getImageCare() == 6 || plpc.getImageCare() == 7)) {
				chargeZeroAmountForEasyCare = true;
			}

			if (chargeZeroAmountForEasyCare) {
				billedQuantity = 0;
			}

			this.showDebugMessage(proxyPL, logProcessing, 4,
					new StringBuilder("Create loss charge invoice line: Product=").append(plpc.getProduct().getCode())
					.append(", SizeDef=").append(plpc.getSizeDefinition().getCode()).append(", FinMeth=")
					.append(plpc.getFinishingMethod().getCode()).append(", BilledQty=").append(billedQuantity)
					.append(", Price=").append(price).append(", InvoiceLineSubType= ").append(invoiceLineSubType)
					.toString());

			// The loss line uses the inventory's size when there is one, so that size is loaded
			// and described first.
			InvoiceLineProduct lossInvoiceLine = createProductInvoiceLine(proxyPL, invoiceLineTypes[9],
					invoiceHeader, plpc.getProduct(),
					wi == null ? plpc.getSizeDefinition() : wi.getSizeDefinition(),
							plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(),
							plpc.getSoilCountMethod(), price, 0, 0, billedQuantity, billedQuantity,
							calculateLossCharges, taxGroup, null,
							PersistentObject.union(specialCharges, invLineTypeCustSpecCharges[9]),
							custSpecChargeAmounts, plpc.getCurrentPriceValue(3), plpc.getProcessBU_ID(), plpc);

			if (calculateLossCharges) {
				lossInvoiceLine.setRemark(res.getString("msgUnreturnedMerch"));
			} else {
				lossInvoiceLine.setRemark(new StringBuilder(String.valueOf(res.getString("msgLossChargesBilledIn"))).append(" ")
						.append(weeksWarnLossCharge - noOfWeeks).append(" ").append(res.getString("msgWeeks")).toString());
			}

			// Clamped at zero, because noOfWeeks may be larger than the warning period once
			// charging starts.
			lossInvoiceLine.setLossWeeksToGo(Math.max(weeksWarnLossCharge - noOfWeeks, 0));
			lossInvoiceLine.setParentInvoiceLineType(invoiceLineTypes[1]);
			lossInvoiceLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
			// Line numbers continue from lastLineNumber. The caller must pass in the returned
			// value so numbers stay unique.
			lastLineNumber = lastLineNumber + 1;
			lossInvoiceLine.setLineNumber(lastLineNumber);
			lossInvoiceLine.setInvoiceLineSubType(invoiceLineSubType);
			if (wi != null) {
				if (wi.getWearerEmployment() != null) {
					pdWearerEmploymentLink.loadRelatedInfoForInvoice(wi.getWearerEmployment());
				}

				lossInvoiceLine.setWearerEmployment(wi.getWearerEmployment());

				// The inventory is linked to the line only when the loss is really charged, not
				// for warning lines.
				if (calculateLossCharges) {
					wi.setLossChargeInvoiceLine(lossInvoiceLine);
				}
			}

			invoiceHeader.getInvoiceLines().add(lossInvoiceLine);
		}

		return lastLineNumber;
	}

	// Separate wash invoice lines for wearers with deliveries with chargewashes Y/N.
	private int createWashInvLinesPerWearer(ProxyCallbackProgressListener proxyPL, InvoiceLineType invoiceLineType,
			InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, double price, double discount, int deliveredQuantity,
			int billedQuantity, boolean useExchangeTermsForBillingDays, TaxGroup taxGroup, ArrayList specialCharges,
			Hashtable custSpecChargeAmounts, ArrayList deliveryScansForWash, int lastLineNumber, int checkCOG) throws ServerArchipelException {
		if (deliveryScansForWash != null && deliveryScansForWash.size() != 0) {
			// Merging happens only when checkCOG is 0, because modes 1 and 2 must keep chargewash
			// Y and N scans apart.
			if (checkCOG == 0) {
				// delivery scans of the same product, size, finishing method and wearer that differ only in
				// chargewashes (Y/N) are counted as one line and not multiple lines.
				DeliveryScan ds2 = null;
				for (Iterator it2 = deliveryScansForWash.iterator(); it2.hasNext();) {
					boolean found = false;
					DeliveryScan ds1 = (DeliveryScan) it2.next();
					if (lineBelongToPLPC(plpc, new Product(ds1.getProductLink().getID()),
							new SizeDefinition(ds1.getSizeDefinitionLink().getID()),
							new FinishingMethod(ds1.getFinishingMethod().getID()))) {
						// Only adjacent matching scans merge: ds2 is the last matching scan kept.
						// The pieces go onto ds2, ds1 is dropped from the list, and ds2 is reset
						// so a third scan starts a new pair. Example: Y with 3 and N with 2 for
						// the same wearer become one scan of 5.
						if (ds2 != null && ds2.getProductLink().getID() == ds1.getProductLink().getID()
								&& ds2.getSizeDefinitionLink().getID() == ds1.getSizeDefinitionLink().getID()
								&& ds2.getFinishingMethod().getID() == ds1.getFinishingMethod().getID()
								&& ds2.getWearerEmploymentLink().getID() == ds1.getWearerEmploymentLink().getID()
								&& ds2.isChargeWashing() != ds1.isChargeWashing()) {
							ds2.setTotalNumberOfPieces(ds1.getTotalNumberOfPieces() + ds2.getTotalNumberOfPieces());
							it2.remove();
							ds2 = null;
						}

						if (ds2 == null) {
							ds2 = ds1;
						}
					}
				}
			}

			DeliveryScan ds = null;
			// Stops once billedQuantity reaches zero, so scans beyond the billed amount get no
			// per-wearer line. Each matched scan is removed from the shared list, so a later call
			// with the same list sees only the scans not yet billed.
			for (Iterator itDel = deliveryScansForWash.iterator(); itDel.hasNext() && billedQuantity > 0;) {
				ds = (DeliveryScan) itDel.next();
				if (lineBelongToPLPC(plpc, new Product(ds.getProductLink().getID()),
						new SizeDefinition(ds.getSizeDefinitionLink().getID()),
						new FinishingMethod(ds.getFinishingMethod().getID()))
						&& ((checkCOG == 1 && ds.isChargeWashing() == false)
								|| (checkCOG == 2 && ds.isChargeWashing() == true) || checkCOG == 0)) {
					InvoiceLineProduct washInvoiceLine = createProductInvoiceLine(proxyPL, invoiceLineType, invoiceHeader,
							plpc.getProduct(), ds.getSizeDefinitionLink().getSizeDefinition(), plpc.getFinishingMethod(),
							plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), price,
							discount, ds.getTotalNumberOfPieces(), ds.getTotalNumberOfPieces(), 0, useExchangeTermsForBillingDays,
							taxGroup, null, specialCharges, custSpecChargeAmounts,
							plpc.getCurrentPriceValue(3),
							plpc.getProcessBU_ID(), plpc);
					lastLineNumber = lastLineNumber + 1;
					// Per-wearer lines get subtype 1 unless checkCOG is 2, which uses 15. The
					// leftover line below keeps the subtype from createProductInvoiceLine unless
					// checkCOG is 2.
					washInvoiceLine.setInvoiceLineSubType(1L);
					if (checkCOG == 2) {
						washInvoiceLine.setInvoiceLineSubType(15L);
					}
					washInvoiceLine.setLineNumber(lastLineNumber);
					washInvoiceLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
					if (ds.getWearerEmploymentLink() != null) {
						washInvoiceLine.setWearerEmployment(new WearerEmployment(ds.getWearerEmploymentLink().getID()));
						pdWearerEmploymentLink.loadRelatedInfoForInvoice(washInvoiceLine.getWearerEmployment());
					}

					invoiceHeader.getInvoiceLines().add(washInvoiceLine);
					// This reads the wearer from washInvoiceLine, which is set only when the scan
					// has a wearer employment link.
					this.showDebugMessage(proxyPL, logProcessing, 6,
							new StringBuilder("DeliveryScans:  ,Wearer=")
							.append(washInvoiceLine.getWearerEmployment().getWearer().getWearerNumber())
							.append(" ,Quantity=")
							.append(ds.getTotalNumberOfPieces()).toString());
					// Both quantities are clamped at zero, so a scan larger than the remainder
					// cannot make the leftover line negative.
					billedQuantity -= ds.getTotalNumberOfPieces();
					if (billedQuantity < 0) {
						billedQuantity = 0;
					}

					deliveredQuantity -= ds.getTotalNumberOfPieces();
					if (deliveredQuantity < 0) {
						deliveredQuantity = 0;
					}

					itDel.remove();
				}
			}
		}

		// Whatever billed quantity is left after the per-wearer lines goes on one line for the
		// product list entry, with no wearer. Example: billed 10 with scans of 4 and 3 leaves a
		// line of 3.
		if (billedQuantity > 0) {
			InvoiceLineProduct washInvoiceLine = createProductInvoiceLine(proxyPL, invoiceLineType, invoiceHeader, plpc.getProduct(),
					plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(),
					plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, discount, deliveredQuantity, billedQuantity, 0, useExchangeTermsForBillingDays, taxGroup, null, specialCharges, custSpecChargeAmounts,
					plpc.getCurrentPriceValue(3), plpc.getProcessBU_ID(), plpc);
			lastLineNumber = lastLineNumber + 1;
			washInvoiceLine.setLineNumber(lastLineNumber);
			washInvoiceLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
			if (checkCOG == 2) {
				washInvoiceLine.setInvoiceLineSubType(15L);
			}
			invoiceHeader.getInvoiceLines().add(washInvoiceLine);
		}
		return lastLineNumber;
	}

	private int createWashInvLinesForLease(ProxyCallbackProgressListener proxyPL, Customer customer, InvoiceHeader invoiceHeader,
			ProductListPerCustomer plpc, ArrayList deliveryNotes, List<WearerInventory> wearerInventoriesCopyForWash, TaxGroup taxGroup,
			ArrayList specialCharges, Hashtable custSpecChargeAmounts, int lastLineNumber, boolean useDeliveredQtyFromInventories)
					throws ServerArchipelException {
		if (wearerInventoriesCopyForWash != null && wearerInventoriesCopyForWash.size() != 0) {
			for (Iterator it = wearerInventoriesCopyForWash.iterator(); it.hasNext();) {
				WearerInventory wi = (WearerInventory) it.next();
				loadSizeDefinitionFromList(wi.getSizeDefinition());
				this.updateStrDescription(wi.getSizeDefinition(), customer.getLanguage());
				if (lineBelongToPLPC(plpc, wi.getProduct(), wi.getSizeDefinition(), wi.getFinishingMethod())) {
					this.showDebugMessage(proxyPL, logProcessing, 6,
							new StringBuilder("WInventory=").append(wi.getID()).append(" Product=")
							.append(plpc.getProduct().getCode()).append(", Size=")
							.append(wi.getSizeDefinition().getCode()).append(", FinMethod=")
							.append(plpc.getFinishingMethod().getCode())
							.toString());
					int delivered = 0;
					int billedQuantity = 0;
					if (useDeliveredQtyFromInventories) {
						billedQuantity = wi.getDeliveredQtyPerInventory();
						delivered = billedQuantity;
					} else {
						// Delivered quantity is looked up only when there are delivery notes;
						// otherwise it stays 0.
						if (deliveryNotes.size() >= 1) {
							delivered = pdDeliveryScan.getRealDeliveredQty(wi.getWearerEmployment().getID(), -1L,
									plpc.getProduct().getID(), wi.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), true,
									deliveryNotes);
						}

						billedQuantity = wi.getChangesPerWeek();
						// By default the wearer's changes per week are billed. Over-use is billed
						// only when the entry allows it and more was delivered.
						if (plpc.isChargeOverUse() && delivered > wi.getChangesPerWeek()) {
							billedQuantity = delivered;
						}
					}

					double price = 0;

					// The generic wash price is searched only when quantities come from
					// inventories and chargewashes apply only to COG. A chargewash setting of 2
					// searches with 1, and any other nonzero setting searches with 2.
					if (!useDeliveredQtyFromInventories || (useDeliveredQtyFromInventories && plpc.getChargeWashesOnlyForCOG() == 0)) {
						price = plpc.getCurrentPriceValue(1);
					} else {
						GenericWashPrice gwp = pdPrices.findWashPrice(
								plpc.getChargeWashesOnlyForCOG() != 2 ? 2
										: 1,
										invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(),
										plpc.getFinishingMethod().getID(), invoiceHeader.getInvoiceDate(), plpc.getID());
						// No generic price gives -999.0, which checkInvoiceLineData is then left
						// to judge.
						price = gwp == null ? -999.0 : gwp.getPrice();
					}

					double discount = plpc.getCurrentDiscountValue(1);
					if (checkInvoiceLineData(proxyPL, plpc.getProduct(), wi.getSizeDefinition(), plpc.getFinishingMethod(), price,
							billedQuantity, "Wash", customer.getNumber())) {
						InvoiceLineProduct washInvoiceLine = createProductInvoiceLine(proxyPL, invoiceLineTypes[2],
								invoiceHeader, plpc.getProduct(),
								wi.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(),
								plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, discount, delivered, billedQuantity, 0,
								deliveryDaysUS ? true : customer.getPaymentMethod() == 1, taxGroup, null,
								specialCharges, custSpecChargeAmounts, plpc.getCurrentPriceValue(3),
								plpc.getProcessBU_ID(), plpc);
						washInvoiceLine.setInvoiceLineSubType(13L);
						lastLineNumber = lastLineNumber + 1;
						washInvoiceLine.setLineNumber(lastLineNumber);
						washInvoiceLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
						if (wi.getWearerEmployment() != null) {
							pdWearerEmploymentLink.loadRelatedInfoForInvoice(wi.getWearerEmployment());
						}

						washInvoiceLine.setWearerEmployment(wi.getWearerEmployment());
						// A negative value means over-use. Example: 5 changes with 7 delivered
						// gives -2.
						washInvoiceLine.setQtyOverUnderUse(wi.getChangesPerWeek() - delivered);
						invoiceHeader.getInvoiceLines().add(washInvoiceLine);
					}

					// When quantities are computed from deliveries, each handled inventory is
					// removed from the caller's copy so it isn't billed again. In inventory
					// quantity mode the list is left as it is.
					if (!useDeliveredQtyFromInventories) {
						it.remove();
					}
				}
			}

			return lastLineNumber;
		} else {
			return lastLineNumber;
		}
	}

	/**
	 * Appends rent lines for one product list entry and returns the new last line number. Every
	 * wearer inventory matched to this entry is removed from wearerInventories and added to
	 * processedWearerInventories, even when no line results, so a later call for another entry
	 * never bills it twice.
	 */
	private int createGarmentRentInvLinesPerPLPC(ProxyCallbackProgressListener proxyPL,
													  Customer customer, InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, 
													  List<WearerInventory> wearerInventories,													  
													  TaxGroup taxGroup, ArrayList specialCharges,
													  Hashtable custSpecChargeAmounts, int lastLineNumber, 
													  List<WearerInventory> processedWearerInventories, ArrayList deliveryNotes,
													  boolean isDeliveredQtyPerInventory,
													  List<WearerInventory> processedWearerInventoriesForDeliveredQty,
													  ArrayList notInvoicedReplacingWI
			)
		throws ServerArchipelException {
		// Null or empty input adds no lines and leaves the line counter unchanged.
		if (wearerInventories == null || wearerInventories.size() == 0)
			return lastLineNumber;

		// Garment rent specifications 3 and 5 are not billed here
		if ((customer.getGarmentRentSpecification() == 3 || customer.getGarmentRentSpecification() == 5)) {
			return lastLineNumber;
		}
		showDebugMessage(proxyPL, logProcessing, 5,
							"GRSPEC=" + customer.getGarmentRentSpecification() 
							+ " Product=" + plpc.getProduct().getID()
							+ ", Size=" + plpc.getSizeDefinition().getID()
							+ ", FinMethod=" + plpc.getFinishingMethod().getID());
						
		// These stay outside the loop: under specification 4 the dates of the last inventory
		// visited are reused after the loop for the rent stop description.
		Date tempStartDate = null;
		Date tempEndDate = null;	
		// Once set, stays true for every later line of this call, so each later line is created
		// with the swing suit flag too.
		boolean hasInvoicedSwingSuit = false;
		
		boolean isSetForCustomGarmentCharge = false;
		// The residual value scheme is loaded once here, before the loop, because the custom
		// garment charge lines created inside the loop rely on it.
		if (isInvoiceLineTypeDefined(34) && hasCustomGarmentCharge && customer.isCustomGarmentCharge()) {
			isSetForCustomGarmentCharge = true;
			if (plpc.getResidualValueScheme() != null)
				pdResidualValueScheme.loadInfo(plpc.getResidualValueScheme());
		}
		
		// Specifications 1 and 2 bill per wearer inventory; 1 adds a new line each time, 2 merges
		// lines of the same employment and product.
		if ((customer.getGarmentRentSpecification() == 1) 
			|| (customer.getGarmentRentSpecification() == 2)) {
						
			for (Iterator it = wearerInventories.iterator(); it.hasNext();) {
				WearerInventory wInventory = (WearerInventory) it.next();
				
				// Loss charge is calculated at invoice line creation time
    			wInventory.setLossChargedQty(pdWearerInventory.loadLossChargedQty(wInventory.getID(), false));
				
				if (!lineBelongToPLPC(plpc, wInventory.getProduct(), wInventory.getSizeDefinition(), wInventory.getFinishingMethod())) {
					continue;
				}

				// An inventory with nothing in circulation is skipped, except on invoice type 9
				// or, when isAUS is set, for billing method 1 or billing method 3 with inventory
				// billing type 2.
				if (wInventory.getCircInventory() == 0 && invoiceHeader.getInvoiceType() != 9 && !(isAUS && ((plpc.getBillingMethod() == 3 && plpc.getInventoryBillingType() == 2) || plpc.getBillingMethod() == 1))){
					continue;
				}
				
				// With replaced products charged, only flag "Y" or no flag goes on; "N" has
				// already been settled.
				if (chargeReplacedProduct && wInventory.getReplStillToBeCharged() != null && !wInventory.getReplStillToBeCharged().equals("Y"))
					continue;

				showDebugMessage(proxyPL, logProcessing, 6,
						"WInventory=" + wInventory.getID()
						+ " Product=" + wInventory.getProduct().getID()
						+ ", Size=" + wInventory.getSizeDefinition().getID()
						+ ", FinMethod=" + wInventory.getFinishingMethod().getID()
						+ ", winv.circ=" + wInventory.getCircInventory()
						+ ", winv.loss=" + wInventory.getLossChargedQty()
						+ ", winv.changes=" + wInventory.getChangesPerWeek());
				
				boolean considerLine = true;
				boolean hasTempRentStop = false;

				// This list holds replacing inventory IDs already processed; such an inventory was
				// accounted for through the item it replaced.
				if (notInvoicedReplacingWI.size() > 0) {					
					if (notInvoicedReplacingWI.contains(wInventory.getID())) {
						showDebugMessage(proxyPL, logProcessing, 6,
								"Not invoiced processed WI" + wInventory.getID());
						continue;
					}
				}
				
				// Check if there is an old discarded item
				if ("Y".equals(wInventory.getReplStillToBeCharged()) && chargeReplacedProduct) {
					// The replacing inventory is looked up here only to decide whether the old,
					// replaced quantity still has to be billed on this invoice.
					long replWiID = pdWearerInventory.getReplacementWearerInventoryID(wInventory.getID(), false);
					if (replWiID > 0) {
						//New replaced WI exists
						considerLine = notInvoicedReplacingWI.contains(replWiID); //only if is been processed
						
						if (!considerLine) {
							// A changed quantity (max inventory for method 3, changes per week for
							// method 1) clears the flag so the line is billed at the current
							// value; otherwise it is marked "N" and not billed again. Either way
							// the flag change is marked to be stored.
							if ((plpc.getBillingMethod() == 3
									&& ((wInventory.getMaxInventory() > 0 && wInventory.getOldMaxInventory() > 0 
										&& wInventory.getOldMaxInventory() != wInventory.getMaxInventory()))) 			 
								|| (plpc.getBillingMethod() == 1
										&& ((wInventory.getChangesPerWeek() > 0 && wInventory.getOldChangesPerWeek() > 0 
												&& wInventory.getChangesPerWeek() != wInventory.getOldChangesPerWeek())))
								) {
								wInventory.setReplStillToBeCharged(null);
								considerLine = true;
							} else {
								wInventory.setReplStillToBeCharged("N");
							}							
							
							wInventory.setStore_replStillToBeCharged(true);
						}
					}
				} else if (!chargeReplacedProduct) {
				 
					long replWiID = pdWearerInventory.getReplacementWearerInventoryID(wInventory.getID(), true);
					
					showDebugMessage(proxyPL, logProcessing, 6,
							"    Found workorder for replacement " + replWiID+")");

					// A replacement exists and losses exceed circulation, e.g. 2 in circulation
					// and 3 loss charged gives -1, so the replaced item is left out.
					if (replWiID > 0 && ((wInventory.getCircInventory() - wInventory.getLossChargedQty()) < 0)) {
						
						showDebugMessage(proxyPL, logProcessing, 6,
								"Not invoiced replaced" + wInventory.getID());
						continue;
					}
					
					considerLine = invoiceHeader.getInvoiceType() == 9 || pdWearerInventory.hasInvoicableItemsInCirculation(wInventory.getID(), invoiceHeader.getInvoiceDate());
					if (!considerLine)
						showDebugMessage(proxyPL, logProcessing, 6,
							"    WInv not considered because there is no unique or non unique item in circulation issued based on it");
				}	
				
				// Verify sufficient inventory in case of max changes per week
				if (plpc.getProduct().getTypeOfMerchandise() == 2 && plpc.getBillingMethod() == 1
					&& plpc.isChangesPerWeek() && considerLine && chargeReplacedProduct) {
					// Check if there is inventory in circulation
					considerLine = (wInventory.getCircInventory() - wInventory.getLossChargedQty()) >= 0 || invoiceHeader.getInvoiceType() == 9;
					if (!considerLine) {
						showDebugMessage(proxyPL, logProcessing, 6,
								"    WInv not considered because CircInventory("+wInventory.getCircInventory()+") <= ReturnedQty ("+wInventory.getLossChargedQty()+")");
					} else {			
						considerLine = pdWearerInventory.hasInvoicableItemsInCirculation(wInventory.getID(), invoiceHeader.getInvoiceDate());
						if (!considerLine)
							showDebugMessage(proxyPL, logProcessing, 6,
								"    WInv not considered because there is no unique or non unique item in circulation issued based on it");										
					}
				}
				
				// Only companies who take into consideration this setting
				if (forCompanyWMU) {
					
					// tempStartDate and tempEndDate are overwritten for every inventory.
					tempStartDate = wInventory.getTemporaryRentStopStartDate();
					tempEndDate = wInventory.getTemporaryRentStopEndDate();
					
					// Check if rent stop applies on the invoice date
					if (tempStartDate != null && tempEndDate != null && 
							(ABSUtil.compareSQLDates(wInventory.getTemporaryRentStopStartDate(), invoiceHeader.getInvoiceDate()) <= 0
							&& ABSUtil.compareSQLDates(wInventory.getTemporaryRentStopEndDate(), invoiceHeader.getInvoiceDate()) >= 0))
						hasTempRentStop = true;
				}						
				
				boolean tempDelStopDefined = false;
				if (plpc.getBillingMethod() == 3) {
					// Only billing method 3 checks the per-distribution-point delivery stop; an
					// active stop drops the line completely.
					tempDelStopDefined = pdTemporaryDeliveryStop.hasTempDelStopForRent(customer.getID(), wInventory.getProduct().getID(), wInventory.getSizeDefinition().getID(), wInventory.getFinishingMethod().getID(), wInventory.getWearerEmployment().getDistributionPoint().getID(), invoiceHeader.getInvoiceDate());										
				}
				
				if (considerLine && !tempDelStopDefined) { 
					int billedQty = 0;
					int deliveredQty = 0;					
										
					// The delivered quantity per inventory, when given, is used instead of a scan
					// lookup for each line.
					if (isDeliveredQtyPerInventory) {
						deliveredQty = wInventory.getDeliveredQtyPerInventory();	
					} else {				
						deliveredQty = pdDeliveryScan.getRealDeliveredQty(wInventory.getWearerEmployment().getID(), invoiceHeader.getCustomer().getID(), wInventory.getProduct().getID(), wInventory.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), false, deliveryNotes);					
					}
					showDebugMessage(proxyPL, logProcessing, 6,
							"Delqty=" + deliveredQty);
					if (plpc.getBillingMethod() == 1 && plpc.isChangesPerWeek()) {
						// With a pending replacement, "Y" bills the old changes per week when
						// replaced products are charged, else nothing. The swing suit adds one
						// change.
						billedQty = "Y".equals(wInventory.getReplStillToBeCharged()) ? (chargeReplacedProduct ? wInventory.getOldChangesPerWeek() : 0) : wInventory.getChangesPerWeek();	
						// consider swing suit
						if(wInventory.getSwingSuitStatus() == 1) {
							billedQty++;
							hasInvoicedSwingSuit = true;
						}
						
						// rent billing for changes per week
						if (plpc.isChargeOverUse()) {							
							// Over-use raises the billed quantity to what was delivered, e.g. 3
							// changes per week with 5 delivered bills 5.
							if (billedQty < deliveredQty)
								billedQty = deliveredQty;
						}
					} else {					
						if (plpc.getInventoryBillingType() == 1)
							billedQty = invoiceHeader.getInvoiceType() == 9 && wInventory.getCircInventory() == 0 ? wInventory.getMaxInventory() : wInventory.getCircInventory() - wInventory.getLossChargedQty();
						else if (plpc.getInventoryBillingType() == 2) {
							billedQty = "Y".equals(wInventory.getReplStillToBeCharged()) ? (chargeReplacedProduct ? wInventory.getOldMaxInventory() : 0) : wInventory.getMaxInventory();
						}												
						// consider swing suit
						if(wInventory.getSwingSuitStatus() == 1 && plpc.getBillingMethod() == 1) {
							billedQty++;
							hasInvoicedSwingSuit = true;
						}					
					}

					// No rent is billed while a temporary delivery stop for rent is defined
					tempDelStopDefined = false;
					if (bm2TemporaryStopRentSetting == 1 && deliveryDaysUS) {
						tempDelStopDefined = pdTemporaryDeliveryStop.hasTempDelStopForRent(customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), -1, invoiceHeader.getInvoiceDate());
						if (tempDelStopDefined)
							billedQty = 0;
					}
					
					//Retrieve price					
					double price = wInventory.getActualPrice() != null ? wInventory.getActualPrice().getPrice() : -999;
					if (price == -999) {
						if (plpc.getRentType(hasUnderUse) == 1 || plpc.getRentType(hasUnderUse) == 5) {
						
							if (hasChargeSpecialSize) {
								// A copy with the wearer's size looks up the size billing group
								// price without changing the shared entry.
								ProductListPerCustomer plpcCopy = (ProductListPerCustomer) plpc.makeCopy();
								plpcCopy.setSizeDefinition(wInventory.getSizeDefinition());
								GenericRentPrice grp = pdPrices.findRentPriceBySizeBillingGroup(plpcCopy, invoiceHeader.getInvoiceDate());
								if (grp != null) 
									price = grp.getPrice();
							} else
								price = plpc.getCurrentPriceValue(2);
						}
						
						// Prices per changes per week use the old changes per week while a
						// replaced product is still charged.
						if (plpc.getRentType(hasUnderUse) == 2) {
							//Get the price from the prices per changes per week
							GenericRentPrice grp = pdPrices.findChangesPerWeekPrice(2,
									chargeReplacedProduct && "Y".equals(wInventory.getReplStillToBeCharged()) ? wInventory.getOldChangesPerWeek() : wInventory.getChangesPerWeek(),
									customer.getID(), plpc.getProduct().getID(), wInventory.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
									invoiceHeader.getInvoiceDate(), changesPerWeekPricing == 0, true);
							if (grp != null)
								price = grp.getPrice();
						}
					}
					double discount = plpc.getCurrentDiscountValue(2);

					//Check Invoice Line Data
					boolean dataOk = true; //Default value
					// Only specification 1 checks the data here; specification 2 lines go on
					// unless the rent stop rule below applies.
					if (customer.getGarmentRentSpecification() == 1) 									
						dataOk = checkInvoiceLineData(proxyPL, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), price, billedQty, "Rent", customer.getNumber());
					// With a rent stop, skip the line if other wearer inventories exist for the employment in the stop period
					if (forCompanyWMU) {
						if (customer.getGarmentRentSpecification() == 2 && hasTempRentStop) {
							// Under a rent stop, if another wearer inventory exists for the
							// employment in the stop period, this line is dropped.
							if (pdWearerInventory.existsOtherWearerInvEmployment(wInventory.getWearerEmployment().getID(), invoiceHeader.getInvoiceDate(), tempStartDate, tempEndDate))
								dataOk = false;
						}
					}										
										
					if (dataOk) {
						loadSizeDefinitionFromList(wInventory.getSizeDefinition());
						updateStrDescription(wInventory.getSizeDefinition(), invoiceHeader.getCustomer().getLanguage());
						
						// Only lines that pass the checks are recorded as using the delivered
						// quantity per inventory.
						if (isDeliveredQtyPerInventory)
							processedWearerInventoriesForDeliveredQty.add(wInventory); 
												
						InvoiceLineProduct prodInvLine = createProductInvoiceLine(proxyPL, invoiceLineTypes[1], 
									invoiceHeader, plpc.getProduct(), wInventory.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), 
									forCompanyWMU && hasTempRentStop ? "RENT STOP SINCE " + ABSUtil.getABSDateFormatted(session.getLocale(), tempStartDate) : plpc.getCustomDescription(),//Copy custom description from plpc
									plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, discount, 
									deliveredQty,
									billedQty, 
									plpc.getBillingMethod() == 1 && "PCO".equals(AppServer.getInstance().getDatabaseCode()) ? (chargeReplacedProduct && "Y".equals(wInventory.getReplStillToBeCharged()) ? wInventory.getOldMaxInventory() : wInventory.getMaxInventory()) : (invoiceHeader.getInvoiceType() == 9 && wInventory.getCircInventory() == 0 ? wInventory.getMaxInventory() : wInventory.getCircInventory() - wInventory.getLossChargedQty()),
									deliveryDaysUS ? plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()) : customer.getPaymentMethod() == 1,
									taxGroup,									
									null,
									specialCharges, custSpecChargeAmounts, plpc.getCurrentPriceValue(3), true, plpc.getProcessBU_ID(), plpc, hasInvoicedSwingSuit); 
				
						// A rent stop line is not extended.
						if (forCompanyWMU && hasTempRentStop) 
							prodInvLine.setExtend(false);						
							
						if (customer.getGarmentRentSpecification() == 1) {
							lastLineNumber++;
							prodInvLine.setLineNumber(lastLineNumber);
							invoiceHeader.getInvoiceLines().add(prodInvLine);
						}
						else {
							// The product is passed too, so that different products of the same employment are not merged
							int matchLine = findMatchingLineNumber(wInventory.getWearerEmployment(), invoiceHeader.getInvoiceLines(), 
									lineNoForColumn[plpc.getProduct().getInvoiceColumn()], plpc.getProduct().getID());
							if (matchLine != -1) {
								InvoiceLineProduct prodInvLineParent = (InvoiceLineProduct)invoiceHeader.getInvoiceLines().get(matchLine);
								prodInvLine.setLineNumber(prodInvLineParent.getLineNumber());
								
								//Check again if we are sure is the same
								if (prodInvLine.getCode().equals(prodInvLineParent.getCode())) {
									// The merged line can cover several sizes, so the parent keeps
									// no size.
									prodInvLineParent.setSizeDefinition(null); //In case the size is not the same, remove it from the parent line
									prodInvLineParent.setBilledQty(prodInvLineParent.getBilledQty() + prodInvLine.getBilledQty());
									prodInvLineParent.setAmount(prodInvLineParent.getAmount() + prodInvLine.getAmount());									

									prodInvLineParent.setDeliveredQty(prodInvLineParent.getDeliveredQty() + prodInvLine.getDeliveredQty());
									prodInvLineParent.setInventoryQty(prodInvLineParent.getInventoryQty() + prodInvLine.getInventoryQty());
									// The parent keeps its first non-zero price; merged amounts
									// are summed, not recomputed from price times quantity.
									if (prodInvLineParent.getPrice() == 0)
										prodInvLineParent.setPrice(prodInvLine.getPrice());
								}
								else
									invoiceHeader.getInvoiceLines().add(matchLine, prodInvLine);
								
							} 
							else {
								//First line of the product
								lastLineNumber++;
								prodInvLine.setLineNumber(lastLineNumber);											
								invoiceHeader.getInvoiceLines().add(prodInvLine);												
							}
							//Update short description
							prodInvLine.getProduct().setShortDescription(descColumn[plpc.getProduct().getInvoiceColumn()]);
						}
										
						prodInvLine.setInvoiceLineSubType(customer.getGarmentRentSpecification());
						
						if (wInventory.getWearerEmployment() != null)
							pdWearerEmploymentLink.loadRelatedInfoForInvoice(wInventory.getWearerEmployment()); //load link BU_ID
						
						prodInvLine.setWearerEmployment(wInventory.getWearerEmployment());
						//Contract PO setting
						if (hasContractPO) {
							prodInvLine.setContractPOLine(wInventory.getContractPurchaseOrderLine());
							prodInvLine.setContractPO(wInventory.getContractPurchaseOrder());
						}					
						prodInvLine.setInvoiceQtyColumn(plpc.getProduct().getInvoiceColumn());
						
						// The custom garment charge is added only for a billed quantity above zero
						// and gets its own line number after the rent line.
						if (isSetForCustomGarmentCharge && (plpc.getProduct().isCustomGarmentCharge() || (wInventory.getEmblemTemplate() != null && wInventory.getEmblemTemplate().isEmbroidery())) && plpc.getResidualValueScheme() != null && billedQty > 0) {
							showDebugMessage(proxyPL, logProcessing, 4,
									"CREATE CUSTOM GARMENT CHARGE LINE");	
							
							InvoiceLineProduct ilCGC = createCustomGarmentChargeLine(proxyPL, customer, invoiceHeader, specialCharges, custSpecChargeAmounts, billedQty, plpc, wInventory);
							lastLineNumber++;
							ilCGC.setLineNumber(lastLineNumber);
							invoiceHeader.getInvoiceLines().add(ilCGC);
						}
					}					
				}
								
				// Removal happens for every inventory that matched this entry, billed or not, so
				// it is never revisited.
				it.remove();
				processedWearerInventories.add(wInventory);
			}		
		}
		//One line per PLPC for the whole customer
		else if (customer.getGarmentRentSpecification() == 4) {
			int billedQty = 0;
			int inventory = 0;															
			int deliveredQty = 0;			

			// Becomes false as soon as two inventories in a row have different rent stop start or
			// end dates.
			boolean haveWInvSameTempRentStop = true;
			boolean hasTempRentStop = false;
			// Without WMU this stays true, so the rent stop rule never holds back the line.
			boolean existWInvWithoutTempRentStop = true;
			
			//Only WMU
			if (forCompanyWMU)
				existWInvWithoutTempRentStop = false;
			
			Date prevTempStartDate = null;
			Date prevTempEndDate = null;
			
			for (Iterator it = wearerInventories.iterator(); it.hasNext();) {
				WearerInventory wInventory = (WearerInventory) it.next();
				
				showDebugMessage(proxyPL, logProcessing, 6,
						"WInventory=" 
						+ " Product=" + wInventory.getProduct().getID()
						+ ", Size=" + wInventory.getSizeDefinition().getID()
						+ ", FinMethod=" + wInventory.getFinishingMethod().getID());
				
				if (lineBelongToPLPC(plpc, wInventory.getProduct(), wInventory.getSizeDefinition(), wInventory.getFinishingMethod())) {
					//First test the data
					if ((wInventory.getCircInventory() == 0) && 
						!(plpc.getInventoryBillingType() == 1
						&& invoiceHeader.getInvoiceType() == 9)
						&& !(isAUS && plpc.getBillingMethod() == 3 && plpc.getInventoryBillingType() == 2)
						&& plpc.getBillingMethod() != 1) {
						continue;
					}

					if (chargeReplacedProduct && wInventory.getReplStillToBeCharged() != null && !wInventory.getReplStillToBeCharged().equals("Y"))
						continue;

					hasTempRentStop = false;
					
					//Check if temp del stop active on this date
					boolean tempDelStopDefined = false;
					if (plpc.getBillingMethod() == 3) {
						tempDelStopDefined = pdTemporaryDeliveryStop.hasTempDelStopForRent(customer.getID(), wInventory.getProduct().getID(), wInventory.getSizeDefinition().getID(), wInventory.getFinishingMethod().getID(), wInventory.getWearerEmployment().getDistributionPoint().getID(), invoiceHeader.getInvoiceDate());										
					}
					
					boolean considerLine = true;							
					// Check if there is an old discarded item
					if ("Y".equals(wInventory.getReplStillToBeCharged()) && chargeReplacedProduct) {
						long replWiID = pdWearerInventory.getReplacementWearerInventoryID(wInventory.getID(), false);
						if (replWiID > 0) {
							//New replaced WI exists
							considerLine = !pdWearerInventory.hasInvoicableItemsInCirculation(replWiID, invoiceHeader.getInvoiceDate());
							if (!considerLine) {
								if ((wInventory.getMaxInventory() > 0 && wInventory.getOldMaxInventory() > 0 
											&& wInventory.getOldMaxInventory() != wInventory.getMaxInventory())
									|| (wInventory.getChangesPerWeek() > 0 && wInventory.getOldChangesPerWeek() > 0 
											&& wInventory.getChangesPerWeek() != wInventory.getOldChangesPerWeek()))
								{
									wInventory.setReplStillToBeCharged(null);
								} else {
									wInventory.setReplStillToBeCharged("N");										
								}															
							}
						}
					}
											
					// Verify sufficient inventory in case of max changes per week
					if (plpc.getProduct().getTypeOfMerchandise() == 2 && plpc.getBillingMethod() == 1
						&& plpc.isChangesPerWeek() && considerLine) {
						// Check if there is inventory in circulation
						considerLine = (wInventory.getCircInventory() - wInventory.getLossChargedQty()) > 0;
						if (!considerLine) {
							showDebugMessage(proxyPL, logProcessing, 6,
									"    WInv not considered because CircInventory("+wInventory.getCircInventory()+") <= ReturnedQty ("+wInventory.getLossChargedQty()+")");
						} else {			
							considerLine = pdWearerInventory.hasInvoicableItemsInCirculation(wInventory.getID(), invoiceHeader.getInvoiceDate());
							if (!considerLine)
								showDebugMessage(proxyPL, logProcessing, 6,
									"    WInv not considered because there is no unique or non unique item in circulation issued based on it");										
						}
					}
					
					if (forCompanyWMU) {
						tempStartDate = wInventory.getTemporaryRentStopStartDate();
						tempEndDate = wInventory.getTemporaryRentStopEndDate();
						if (prevTempStartDate != null && tempStartDate != null && ABSUtil.compareSQLDates(tempStartDate, prevTempStartDate) != 0
							|| prevTempEndDate != null && tempEndDate != null && ABSUtil.compareSQLDates(tempEndDate, prevTempEndDate) != 0)
							haveWInvSameTempRentStop = false;
						
						if (tempStartDate != null && tempEndDate != null
								&& ABSUtil.compareSQLDates(wInventory.getTemporaryRentStopStartDate(), invoiceHeader.getInvoiceDate()) <= 0
								&& ABSUtil.compareSQLDates(wInventory.getTemporaryRentStopEndDate(), invoiceHeader.getInvoiceDate()) >= 0)
							hasTempRentStop = true;
						else
							existWInvWithoutTempRentStop = true;						
						// Remembered so the next inventory can be compared; a null date on either
						// side skips the comparison.
						prevTempStartDate = tempStartDate;
						prevTempEndDate = tempEndDate;							
					}
										
					// Inventories in an active rent stop add nothing to the totals but are still
					// removed as processed.
					if (considerLine && !hasTempRentStop && !tempDelStopDefined) {
						
						int deliveredQtyA = 0;
						
						if (isDeliveredQtyPerInventory) {
							deliveredQtyA = wInventory.getDeliveredQtyPerInventory();	
						} else {										
							deliveredQtyA = pdDeliveryScan.getRealDeliveredQty(wInventory.getWearerEmployment().getID(),  invoiceHeader.getCustomer().getID(), wInventory.getProduct().getID(), wInventory.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), false, deliveryNotes);
							
						}
						showDebugMessage(proxyPL, logProcessing, 6,
								"Delqty=" + deliveredQtyA);
						
						//Retrieve quantity
						if (plpc.getBillingMethod() == 1 && plpc.isChangesPerWeek()) {
							billedQty += chargeReplacedProduct && "Y".equals(wInventory.getReplStillToBeCharged()) ? wInventory.getOldChangesPerWeek() : wInventory.getChangesPerWeek();									
							
							// rent billing for changes per week
							if (plpc.isChargeOverUse()) {
								if (wInventory.getChangesPerWeek() < deliveredQtyA)
									billedQty += (deliveredQtyA - wInventory.getChangesPerWeek());														
							}
						}
						else {						
							if (plpc.getInventoryBillingType() == 1)
								billedQty += invoiceHeader.getInvoiceType() == 9 && wInventory.getCircInventory() == 0 ? wInventory.getMaxInventory() : wInventory.getCircInventory() - wInventory.getLossChargedQty();
							else if (plpc.getInventoryBillingType() == 2)
								billedQty += chargeReplacedProduct && "Y".equals(wInventory.getReplStillToBeCharged()) ? wInventory.getOldMaxInventory() : wInventory.getMaxInventory();									 									
						}
						inventory += wInventory.getCircInventory() - wInventory.getLossChargedQty();
								
						deliveredQty += deliveredQtyA;																														
					}
				
					it.remove();
					processedWearerInventories.add(wInventory);							
						
					if (isDeliveredQtyPerInventory)
						processedWearerInventoriesForDeliveredQty.addAll(wearerInventories);			
				}	
			}

			// Method 3 with an inventory billing type other than 1 or 2 ignores the summed
			// quantities and bills the entry's inventory in circulation.
			if (plpc.getBillingMethod() == 3 && plpc.getInventoryBillingType() != 1 && plpc.getInventoryBillingType() != 2)
			{
				billedQty = plpc.getInventoryInCirc();
			}	
			
			//Rent stop from the temp_del_stop table
			boolean tempDelStopDefined = false;
			if (bm2TemporaryStopRentSetting == 1 && deliveryDaysUS) {
				tempDelStopDefined = pdTemporaryDeliveryStop.hasTempDelStopForRent(customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), -1, invoiceHeader.getInvoiceDate());
				if (tempDelStopDefined)
					billedQty = 0;							
			}
			
			//Retrieve price					
			double price = -999;						
			if (plpc.getRentType(hasUnderUse) == 1 || plpc.getRentType(hasUnderUse) == 5) {						
				price = plpc.getCurrentPriceValue(2);
			}
			
			if (plpc.getRentType(hasUnderUse) == 2) {
				//Get the price from the prices per changes per week
				GenericRentPrice grp = pdPrices.findChangesPerWeekPrice(2,
							1,
							customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
							invoiceHeader.getInvoiceDate(), false, setPricePerChange);									
				if (grp != null)
					price = grp.getPrice();
			}
					
			double discount = plpc.getCurrentDiscountValue(2);
							
			//Check Invoice Line Data						
			if (checkInvoiceLineData(proxyPL, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), price, billedQty, "Rent", customer.getNumber())
					&& (existWInvWithoutTempRentStop || haveWInvSameTempRentStop)) {									

				// Uses the dates left by the last inventory, which stand for all of them only when
				// haveWInvSameTempRentStop holds.
				if (tempStartDate != null && tempEndDate != null
						&& ABSUtil.compareSQLDates(tempStartDate, invoiceHeader.getInvoiceDate()) <= 0
						&& ABSUtil.compareSQLDates(tempEndDate, invoiceHeader.getInvoiceDate()) >= 0)
					hasTempRentStop = true;
						
				InvoiceLineProduct prodInvLine = createProductInvoiceLine(proxyPL, invoiceLineTypes[1], 
							invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), 
							forCompanyWMU && haveWInvSameTempRentStop && hasTempRentStop ? "RENT STOP SINCE " + ABSUtil.getABSDateFormatted(session.getLocale(), tempStartDate) : plpc.getCustomDescription(),//Copy custom description from plpc
							plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, discount, deliveredQty, billedQty, inventory, 
							deliveryDaysUS ? plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()) : customer.getPaymentMethod() == 1,//Period of charge depends on the payment method
							taxGroup,									 
							null,
							specialCharges, custSpecChargeAmounts, plpc.getCurrentPriceValue(3), plpc.getProcessBU_ID(), plpc); 

				//one line per plpc
				lastLineNumber++;
				prodInvLine.setLineNumber(lastLineNumber);														
				invoiceHeader.getInvoiceLines().add(prodInvLine);
				
				prodInvLine.setInvoiceLineSubType(customer.getGarmentRentSpecification());
				prodInvLine.setWearerEmployment(null);	
				prodInvLine.setInvoiceQtyColumn(plpc.getProduct().getInvoiceColumn());		
				
				// The early return has the same result as the final one; it only ends the WMU rent
				// stop case directly.
				if (forCompanyWMU && haveWInvSameTempRentStop && hasTempRentStop) {
					prodInvLine.setExtend(false);
					return lastLineNumber;
				}
			}					
		}
		
		return lastLineNumber;
	}

      /**
       *  
       * Create garment rent invoice lines
       * 
       * @param proxyPL The proxy progress listener
       * @param customer The customer that the invoice is generated for
       * @param invoiceHeader Invoice Header 
       * @param wearerInventories The wearer inventories to bill
       * @param specialCharges The Special Charges
       * @param custSpecChargeAmounts Hashtable of the customer charges for each special charge
       * @return The new invoice line number
       * @throws ServerArchipelException
       */      
      private int createGarmentRentInvLines(ProxyCallbackProgressListener proxyPL, Customer customer,
        InvoiceHeader invoiceHeader, List<WearerInventory> wearerInventories, ArrayList specialCharges,
        Hashtable custSpecChargeAmounts, int lastLineNumber, List<WearerInventory> processedWearerInventories,
          ArrayList deliveryNotes
       ) throws ServerArchipelException
      {     
            // With no inventories there is nothing to bill and the line number is returned
            // unchanged. This guard also ensures that lastWEmp is set after each loop below, so
            // the closing code can dereference it.
            if (wearerInventories == null || wearerInventories.size() == 0) {
                return lastLineNumber;
            }
                                  
            // Garment rent specification 3 gives one rent line per wearer employment; every other
            // value gives one line per distinct employment price, whose quantity is the number of
            // employments at that price.
            if (customer.getGarmentRentSpecification() == 3) {
                    
            	int billedQty = 0;
                int inventoryQty = 0;
                int deliveredQty = 0;
                WearerEmployment lastWEmp = null;
                    
                Iterator it = wearerInventories.iterator();

                boolean haveWInvSameTempRentStop = true;
                boolean hasTempRentStop = false;                    
                boolean existWInvWithoutTempRentStop = true;
                if (forCompanyWMU) {
                    existWInvWithoutTempRentStop = false;
                }
                boolean weChanged = true;
                Date tempStartDate = null;
                Date tempEndDate = null;

                long processBU_ID = -1;
                // with delivery days, extend only when the customer is billed on the invoice date
                boolean bExtend = true;
                if(deliveryDaysUS){
                    bExtend = isBilledOnDay(customer, invoiceHeader.getInvoiceDate());
                }
                    
                while (it.hasNext()) {

                    WearerInventory wInventory = (WearerInventory)it.next();

                    wInventory.setLossChargedQty(pdWearerInventory.loadLossChargedQty(wInventory.getID(), false));                 
                    
                    // The inventories are expected to be ordered by wearer employment, because a
                    // change of employment closes the previous group. The last group has no
                    // following employment, so it is written after the loop.
                    if (lastWEmp != null && !lastWEmp.equals(wInventory.getWearerEmployment())) {                             

                            if (lastWEmp.getActualPrice() == null){
                                showWarningMessage(proxyPL, logProcessing,
                                    new StringBuilder("\t\tCustomer ").append(customer.getNumber()).append(": ")
                                    .append("Employment price not found for : ")
                                    .append("Wearer=").append(lastWEmp.getWearer().getWearerNumber())
                                    .append(", Employment=").append(lastWEmp.getSequenceNumber()).toString());
                            }
                                    

                            // For company WMU, the group gets a line only when its inventories
                            // share the same rent stop or at least one inventory is not under a
                            // rent stop.
                            if (!forCompanyWMU || (haveWInvSameTempRentStop || existWInvWithoutTempRentStop)) {
                                
                                processBU_ID = pdCustomerActivities.getProcessBUForProduct(customer.getID(), wInventory.getProduct().getID());
                                if (processBU_ID == -1) {
                                    processBU_ID = session.getCurrentBusinessUnit().getID();
                                }
                                
                                InvoiceLineProduct productInvLine = createProductInvoiceLine(proxyPL, 
                                        invoiceLineTypes[1], invoiceHeader, lastWEmp, null,
                                        (forCompanyWMU ? ( (haveWInvSameTempRentStop && !existWInvWithoutTempRentStop) ?
                                                        new StringBuilder("RENT STOP SINCE ").append(ABSUtil.getABSDateFormatted(session.getLocale(), tempStartDate)).toString() : null) 
                                                : lastWEmp.getWearer().getFullName()), 1, 
                                        ( lastWEmp.getActualPrice() == null ? 0.0 :  lastWEmp.getActualPrice().getPrice()), 0.0, deliveredQty, 1, inventoryQty,
                                        deliveryDaysUS? customer.isBilledGarmOnDate(invoiceHeader.getInvoiceDate()):customer.getPaymentMethod() == 1,
                                        null, specialCharges, custSpecChargeAmounts, -999.0,processBU_ID);
                            
                                lastLineNumber ++;
                                productInvLine.setLineNumber(lastLineNumber);
                                productInvLine.setInvoiceLineSubType(customer.getGarmentRentSpecification());
                                productInvLine.setInvoiceQtyColumn(0);      
                                // A line that only reports a shared rent stop is never extended.
                                // All other lines follow bExtend.
                                if (forCompanyWMU && (haveWInvSameTempRentStop && !existWInvWithoutTempRentStop)) {
                                    productInvLine.setExtend(false);
                                }
                                else {
                                    productInvLine.setExtend(bExtend);
                                }
                                invoiceHeader.getInvoiceLines().add(productInvLine);                                
                            }

                        // Reset all per-group counters and flags before the current inventory is
                        // added to the new group.
                        billedQty = 0;
                        inventoryQty = 0;
                        deliveredQty = 0;
                        haveWInvSameTempRentStop = true;        
                        hasTempRentStop = false;
                        weChanged = true;
                        tempStartDate = null;
                        tempEndDate = null;
                    }

                    lastWEmp = wInventory.getWearerEmployment();

                    // An inventory counts towards the quantities unless a temporary rent stop
                    // covers the invoice date. That needs both dates set, a start on or before the
                    // invoice date, and an end on or after it. An open-ended stop with only one
                    // date set is still counted.
                    if ( (wInventory.getTemporaryRentStopStartDate() == null ||
                        wInventory.getTemporaryRentStopEndDate() == null) ||
                        (ABSUtil.compareSQLDates(wInventory.getTemporaryRentStopStartDate(),
                    invoiceHeader.getInvoiceDate()) > 0 ||
                    ABSUtil.compareSQLDates(wInventory.getTemporaryRentStopEndDate(),
                    invoiceHeader.getInvoiceDate()) < 0) ) {
                            
                            billedQty ++;
                            inventoryQty = inventoryQty + (wInventory.getCircInventory() - wInventory.getLossChargedQty());
                            
                                    int deliveredQtyA = pdDeliveryScan.getRealDeliveredQty(lastWEmp.getID(), invoiceHeader.getCustomer().getID(),
                                wInventory.getProduct().getID(), wInventory.getSizeDefinition().getID(),
                                wInventory.getFinishingMethod().getID(), false, deliveryNotes);             

                            deliveredQty = deliveredQty + deliveredQtyA;                            
                    }
                                                          
                    // The inventory is removed from the caller's list and moved to
                    // processedWearerInventories, so the input list is empty when the method
                    // returns.
                    it.remove();                  
                    processedWearerInventories.add(wInventory);
                    
                    // first inventory of an employment sets the reference rent stop period
                    if (weChanged) {                            
                        if (forCompanyWMU) {
                            existWInvWithoutTempRentStop = false;
                        }
                        tempStartDate = wInventory.getTemporaryRentStopStartDate();
                        tempEndDate = wInventory.getTemporaryRentStopEndDate();

                        if ( !(tempStartDate == null || tempEndDate == null ||
                        ABSUtil.compareSQLDates(wInventory.getTemporaryRentStopStartDate(),
                        invoiceHeader.getInvoiceDate()) > 0 ||
                        ABSUtil.compareSQLDates(wInventory.getTemporaryRentStopEndDate(),
                        invoiceHeader.getInvoiceDate()) < 0 ) ) {
                            hasTempRentStop = true;
                        }
                        else {
                            existWInvWithoutTempRentStop = true;
                        }
                        weChanged = false;
                    } 
                    else if ((wInventory.getTemporaryRentStopStartDate() != null && tempStartDate != null && ABSUtil.
                            compareSQLDates(invoiceHeader.getInvoiceDate(), wInventory.getTemporaryRentStopStartDate()) < 0 ) ||
                    (wInventory.getTemporaryRentStopEndDate() != null && tempEndDate != null && ABSUtil.compareSQLDates(invoiceHeader.
                    getInvoiceDate(), wInventory.getTemporaryRentStopEndDate()) > 0)) {
                        haveWInvSameTempRentStop = false;
                    }

                    // An inventory with neither stop date is always a wearer inventory without a
                    // rent stop.
                    if ((wInventory.getTemporaryRentStopStartDate() == null && wInventory.getTemporaryRentStopEndDate() == null)) {
                        existWInvWithoutTempRentStop = true;
                    }
                }  

                double price = 0.0;
                // lastWEmp is non-null here because the list held at least one inventory. A
                // missing employment price only gives a warning, and the line is billed at 0.0.
                if (lastWEmp.getActualPrice() == null){
                            showWarningMessage(proxyPL, logProcessing,
                                    new StringBuilder("\t\tCustomer ").append(invoiceHeader.getCustomer()).append(": ")
                                    .append("Employment price not found for : ")
                                    .append("Wearer=").append(lastWEmp.getWearer().getWearerNumber())
                                    .append(", Employment=").append(lastWEmp.getSequenceNumber()).toString());
                }
                else {
                    price = lastWEmp.getActualPrice().getPrice();
                }
                
                // For company WMU, the last group is dropped when its rent stops differ and every
                // inventory is under a stop. No line number is consumed in that case.
                if (forCompanyWMU && (!haveWInvSameTempRentStop && !existWInvWithoutTempRentStop)) {
                    return lastLineNumber;
                }

                InvoiceLineProduct productInvLine = createProductInvoiceLine(proxyPL, 
                invoiceLineTypes[1],invoiceHeader, lastWEmp, null, 
                (forCompanyWMU ? ((haveWInvSameTempRentStop && !existWInvWithoutTempRentStop) ? 
                    new StringBuilder("RENT STOP SINCE ").append(ABSUtil.getABSDateFormatted(session.getLocale(),
                    tempStartDate)).toString() : null )  : lastWEmp.getWearer().getFullName()),1, price, 0.0,
                    deliveredQty,1, inventoryQty,
                    deliveryDaysUS? customer.isBilledGarmOnDate(invoiceHeader.getInvoiceDate()):customer.getPaymentMethod() == 1, 
                    null, specialCharges,custSpecChargeAmounts, -999.0,processBU_ID);
                lastLineNumber ++;
                productInvLine.setLineNumber(lastLineNumber);
                productInvLine.setInvoiceLineSubType(customer.getGarmentRentSpecification());
                productInvLine.setInvoiceQtyColumn(0);
                if (forCompanyWMU && (haveWInvSameTempRentStop && !existWInvWithoutTempRentStop)) {
                    productInvLine.setExtend(false);
                } 
                else {
                    productInvLine.setExtend(bExtend);
                } 
                invoiceHeader.getInvoiceLines().add(productInvLine);  
                
                return lastLineNumber;                
            }
            else {
                    // count the employments per price and create one line per price
                    Hashtable hashtable = new Hashtable();
                    
                    WearerEmployment lastWEmp = null;
                    Iterator it = wearerInventories.iterator();
                    long processBU_ID = -1;
                    // with delivery days, extend only when the customer is billed on the invoice date
                    boolean bExtend = true;
                    if(deliveryDaysUS){
                        bExtend = isBilledOnDay(customer, invoiceHeader.getInvoiceDate());
                    }
                    while (it.hasNext()){
                            WearerInventory wInventory = (WearerInventory)it.next();
                            
                            // The process business unit is looked up from the first inventory's
                            // product only. It falls back to the session's current business unit
                            // when the lookup returns -1.
                            if (processBU_ID == -1) {
                                processBU_ID = pdCustomerActivities.getProcessBUForProduct(customer.getID(), wInventory.getProduct().getID());
                            }
                            if (processBU_ID == -1) {
                                processBU_ID = session.getCurrentBusinessUnit().getID();
                            }
                            
                            if (lastWEmp != null && !lastWEmp.equals(wInventory.getWearerEmployment())){
                                    Double price = null;
                                    if (lastWEmp.getActualPrice() == null){
                                        showWarningMessage(proxyPL, logProcessing,
                                            new StringBuilder("\t\tCustomer ").append(invoiceHeader.getCustomer()).append(": ")
                                            .append("Employment price not found for : ")
                                            .append("Wearer=").append(lastWEmp.getWearer().getWearerNumber())
                                            .append(", Employment=").append(lastWEmp.getSequenceNumber()).toString());
                                        price = new Double(0);
                                    }
                                    else {
                                        price = new Double(lastWEmp.getActualPrice().getPrice());
                                    }
                                    // Employments are counted per price as a Double key, so only
                                    // exactly equal prices share a line. Missing prices are
                                    // counted under 0.0.
                                    Integer noOfEmp = (Integer)hashtable.get(price);
                                    if (noOfEmp == null){
                                            hashtable.put(price,1);
                                    } 
                                    else {
                                        hashtable.put(price, noOfEmp.intValue() + 1);
                                    }                                    
                            }
                            
                            lastWEmp = wInventory.getWearerEmployment();
                            it.remove();
                            processedWearerInventories.add(wInventory);
                    }// end while
                    
                    Double price = null;
                    // last group
                    if (lastWEmp.getActualPrice() == null){
                        showWarningMessage(proxyPL, logProcessing,
                                new StringBuilder("\t\tCustomer ").append(invoiceHeader.getCustomer()).append(": ")
                                .append("Employment price not found for : ")
                                .append("Wearer=").append(lastWEmp.getWearer().getWearerNumber())
                                .append(", Employment=").append(lastWEmp.getSequenceNumber()).toString());
                        price = new Double(0);
                    }
                    else {
                        price = new Double(lastWEmp.getActualPrice().getPrice());
                    }
                    Integer noOfEmp = (Integer)hashtable.get(price);
                    if (noOfEmp == null){
                        hashtable.put(price,1);
                    } 
                    else {
                        hashtable.put(price, noOfEmp.intValue() + 1);
                    }     
                    // end of the last group
                    
                    Enumeration enumIter = hashtable.keys();
                    // Hashtable key enumeration has no defined order, so the order of the price
                    // lines, and therefore their line numbers, is not fixed between runs.
                    while(enumIter.hasMoreElements()){
                            Double price1 = (Double)enumIter.nextElement();
                            Integer noOfEmp1 = (Integer)hashtable.get(price1);
                            InvoiceLineProduct productInvLine = createProductInvoiceLine(proxyPL, 
                                invoiceLineTypes[1], invoiceHeader, null, noOfEmp1.toString(), 
                                new StringBuilder("MAN AT ").append(invoiceHeader.getCurrency().getCode()).append(" ").append(price1.toString()).toString(),
                                1, price1.doubleValue(), 0.0, 0, noOfEmp1.intValue(), 0,
                                deliveryDaysUS? customer.isBilledGarmOnDate(invoiceHeader.getInvoiceDate()):customer.getPaymentMethod() == 1,
                                null, specialCharges, custSpecChargeAmounts,-999.0, processBU_ID);
                                   
                            lastLineNumber ++;
                            productInvLine.setLineNumber(lastLineNumber);                                                                
                            productInvLine.setInvoiceLineSubType(customer.getGarmentRentSpecification());                            
                            productInvLine.setInvoiceQtyColumn(0);
                            // the quantity line is not extended
                            productInvLine.setExtend(false);
                            invoiceHeader.getInvoiceLines().add(productInvLine);
                    } // end while
                                                                    
            } 
            
            return lastLineNumber;
    }
     
    
    /**
    * Creates the sales invoice lines from the garment sales history
    * @param proxyPL Progress listener
    * @param customer The customer whose INvoice lines are generated
    * @param invoiceHeader Invoice header being generated 
    * @param salesHistoryLines List of sales lines to be billed
    * @param specialCharges List of special charges to generate
    * @param custSpecChargeAmounts Hash table with the customer's special charge amount
    * @param lastLineNumber Last line created in the invoice
    * @return Last line number generated
    * @throws ServerArchipelException
    */
    private int createSalesLines(ProxyCallbackProgressListener proxyPL, Customer customer,
            InvoiceHeader invoiceHeader, ArrayList salesHistoryLines, ArrayList specialCharges, Hashtable custSpecChargeAmounts,
            int lastLineNumber) throws ServerArchipelException {
        ArrayList salesPriceLists = pdPrices.getAllActivePriceLists(invoiceHeader.getCustomer(), 4,
                invoiceHeader.getEndDate(), true);
                
        showDebugMessage(proxyPL, logProcessing,1, "Create SALES lines based on garment sales history");
        showDebugMessage(proxyPL, logProcessing,2, 
                new StringBuilder("Number of Sales Price Lists ").append(salesPriceLists==null?-1:salesPriceLists.size()).toString());
         
        // With delivery days the sales lines are extended when the customer is delivered on the
        // invoice date. Otherwise they are extended when the payment method is 1.
        boolean extend = deliveryDaysUS? customer.isDeliveredGarmOnDate(invoiceHeader.getInvoiceDate()):customer.getPaymentMethod() == 1; 
        
        double price = 0.0;
        int billQty = 0;
        double amount = 0.0;
        Product product = null;
        BusinessUnit processBU = null;
        WearerEmployment wEmp = null;
        String remark = "";
        TaxGroup taxGroup = null;
        
        // sales lines are also split per wearer employment
        boolean wEmpLevel = (customer.getGarmentRentSpecification() == 1
        || customer.getGarmentRentSpecification() == 2
        || customer.getGarmentRentSpecification() == 3);

        showDebugMessage(proxyPL, logProcessing,3, 
                new StringBuilder("Customer's garment rent specification: ").append(customer.getGarmentRentSpecification()).toString());
        
        
        Iterator it = salesHistoryLines.iterator();
        while (it.hasNext()) {
            GarmentSalesHistory gsh = (GarmentSalesHistory) it.next();
            
                showDebugMessage(proxyPL, logProcessing,3, 
                    new StringBuilder("PROCESS Product ").append(gsh.getProduct().getCode()).append(", gsh.ID = ").append(gsh.getID()) 
                    .append(", quantity= ").append(gsh.getQuantity())
                    .append(", status = ").append(gsh.getStatus()).toString());
            
            boolean breakWEmp = wEmpLevel;
            
            if (breakWEmp) {
                // A group breaks when exactly one of the current and new employments is null, or
                // when both are set and their IDs differ.
                breakWEmp = (wEmp != null && gsh.getWearerEmployment() == null) || (wEmp == null && gsh.getWearerEmployment() != null)
                    || (wEmp != null && gsh.getWearerEmployment() != null && wEmp.getID() != gsh.getWearerEmployment().getID());
            }
            
            // first history line starts the first group
            if (product == null || processBU == null){
                product = gsh.getProduct();
                processBU = gsh.getProcessBusinessUnit();
                if (wEmpLevel) {
                    wEmp = gsh.getWearerEmployment();
                }
            } 
            else if ((product.getID() != gsh.getProduct().getID()) || (breakWEmp) || (processBU.getID() != gsh.getProcessBusinessUnit().getID())) {           
                //generate the sales line 
                if (billQty != 0) {
                    loadProductFromList(product);
                    updateStrDescription(product, customer.getLanguage());
                    fillPGDescription(customer, product.getProductGroup());
                    taxGroup = getTaxGroup(customer, 2, product.getID());
                    // The unit price passed here is 0.0, or -999.0 when any included history line
                    // had no sales price. The real total is set separately through setAmount.
                    InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, 
                            invoiceLineTypes[5], invoiceHeader, product,
                            null, null, null, null, 0, 0, price, 0.0, billQty, billQty, 0, extend,
                            taxGroup, null, specialCharges, custSpecChargeAmounts, 0.0, false, processBU.getID());
                    invLine.setAmount(amount);
                    addSpecialChargesToInvLine(invLine, specialCharges, custSpecChargeAmounts);
                    lastLineNumber++;
                    invLine.setLineNumber(lastLineNumber);
                    if (wEmp !=null) {
                        pdWearerEmploymentLink.loadRelatedInfoForInvoice(wEmp);       
                    }
                    invLine.setWearerEmployment(wEmp);
                    if (wEmpLevel) {
                        invLine.setParentInvoiceLineType(invoiceLineTypes[1]);
                    }
                    invoiceHeader.getInvoiceLines().add(invLine);
                }
                remark = "";
                price = 0.0;
                billQty = 0;
                amount = 0.0;
                if (wEmpLevel) {
                    wEmp = gsh.getWearerEmployment();
                }

                // The product, process unit and tax group are replaced only when the product or
                // unit changes. An employment-only break keeps them.
                if (product.getID() != gsh.getProduct().getID() || processBU.getID() != gsh.getProcessBusinessUnit().getID()) {
                    product = gsh.getProduct();
                    processBU = gsh.getProcessBusinessUnit();
                    taxGroup = getTaxGroup(customer, 2, product.getID());
                }
            }
            // The price is looked up per history line by product and size under billing method 4,
            // as of the invoice end date.
            ProductListPerCustomer plpc = new ProductListPerCustomer();
            plpc.setBillingMethod(4);
            plpc.setCustomerID(invoiceHeader.getCustomer().getID());
            plpc.setProduct(gsh.getProduct());
            plpc.setSizeDefinition(gsh.getSizeDefinition());
            GenericPrice currentPrice = pdPrices.findPrice(4, salesPriceLists,
                    plpc, invoiceHeader.getEndDate());

            if (currentPrice == null) {
                loadProductFromList(gsh.getProduct());
                loadSizeDefinitionFromList(gsh.getSizeDefinition());
                showWarningMessage(proxyPL, logProcessing, new StringBuilder("\t\tCustomer ").append(invoiceHeader.getCustomer()).append(": ")
                        .append("Sales price not found for : ").append("Product ").append(gsh.getProduct().getCode())
                        .append(", Size ").append(gsh.getSizeDefinition().getCode()).toString());
            }
            
            // update historical data with price info
            if (gsh.getSalesPrice() == -999.0) {
                gsh.setSalesPrice(currentPrice == null ? -999.0 : currentPrice.getPrice());
                double discount = (gsh.getDiscountPercentage() == -999.0) ? 0.0 : gsh.getDiscountPercentage();
                // Amount = price × quantity × (100 − discount) / 100, rounded to the currency's
                // invoice decimals. For example, price 10, quantity 3 and discount 20 give 24.0. A
                // discount of -999.0 counts as no discount.
                gsh.setAmount(currentPrice == null ? 0 : ABSUtil.round(gsh.getSalesPrice() * gsh.getQuantity() * (100 - discount) / 100, 
                        invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
            }

            // only new history lines are added to the sales line
            if (gsh.getStatus() == 0) {
                // mark a missing sales price
                if (currentPrice == null) {
                    // Once set, -999.0 stays on the group's price until the group is written,
                    // flagging that part of the amount has no price.
                    price = -999.0;
                }
                amount = amount + gsh.getAmount();
                billQty = billQty + gsh.getQuantity();
            }
        }
        if (billQty != 0) {
            loadProductFromList(product);
            updateStrDescription(product, customer.getLanguage());
            fillPGDescription(customer, product.getProductGroup());
            // For the last group, the tax group is looked up again only when invoice line type 18
            // is defined and the customer is taxable. Otherwise the tax group of the running group
            // is kept.
            if (isInvoiceLineTypeDefined(18) && customer.isTaxable()) {
                taxGroup = getTaxGroup(customer, 2, product.getID());
            }
            InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, invoiceLineTypes[5],
                    invoiceHeader, product, null, null, null, null, 0, 0, price, 0.0, billQty, billQty, 0, extend,
                    taxGroup, null, specialCharges, custSpecChargeAmounts, 0.0, false, processBU.getID());
            lastLineNumber++;
            invLine.setLineNumber(lastLineNumber);
            invLine.setAmount(amount);
            if (wEmp !=null){
                pdWearerEmploymentLink.loadRelatedInfoForInvoice(wEmp);       
            }
            invLine.setWearerEmployment(wEmp);
            if (wEmpLevel){
                invLine.setParentInvoiceLineType(invoiceLineTypes[1]);
            }
            addSpecialChargesToInvLine(invLine, specialCharges, custSpecChargeAmounts);
            invoiceHeader.getInvoiceLines().add(invLine);  
        }        
        return lastLineNumber;
    }

	private int createSALESInvoiceLinesFromWO(ProxyCallbackProgressListener proxyPL,Customer customer, 
			  								  InvoiceHeader invoiceHeader, ArrayList salesAndCreditNotesLines, ArrayList specialCharges, Hashtable custSpecChargeAmounts,
			  								  int lastLineNumber, ArrayList salesAndCreditNotesInvoiced, boolean fromRSC) throws ServerArchipelException {
		proxyPL.setNoOfSubunitsBar(salesAndCreditNotesInvoiced.size());
		boolean extend = true;
		
		Hashtable wolEmblemsPerProductSizePriceHT = new Hashtable();

		WorkOrderLine wol;

		double billQty   = 0d;
		double amount    = 0d;
		long invoiceLineSubType = 0L;
		
		InvoiceLineProduct invLine;
		
		Date salesDate = null;
		
		int prevWorkOrderNumber = -1;
		
		TaxGroup taxGroup = null;
		
		Iterator it = salesAndCreditNotesLines.iterator();
		
		// When both merchandise types are skipped for an RSC run, no line can be created, so the
		// scan of the lines is not needed.
		if(fromRSC && this.skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen && this.skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm){
        	showWarningMessage(proxyPL,logProcessing, new StringBuilder("		Customer ").append(invoiceHeader.getCustomer())
							   													.append(": ").append(" has no billing day. No SALES lines will be created!").toString());
        	return lastLineNumber;
		}
		
		// check whether at least one line is not skipped
		boolean createLines = false;
		// Stops at the first line that would not be skipped; with an empty list createLines stays
		// false and the warning below is shown.
		while(!createLines && it.hasNext()){
			wol = (WorkOrderLine)it.next();
			loadProductFromList(wol.getProduct());
			if(fromRSC && 
			   ((wol.getProduct().getTypeOfMerchandise() == 1 && this.skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen) || 
			    (wol.getProduct().getTypeOfMerchandise() == 2 && this.skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm))){
				continue;
			}
			createLines = true;	
		}
		
		if(!createLines){
        	showWarningMessage(proxyPL,logProcessing, new StringBuilder("		Customer ").append(invoiceHeader.getCustomer())
							   													.append(": ").append(" has no billing day. No SALES lines will be created!").toString());
        	return lastLineNumber;
		}
		
		// A fresh iterator is needed because the check above may have consumed part or all of the
		// list.
		it = salesAndCreditNotesLines.iterator();
		while(it.hasNext()){
			proxyPL.incrementSubUnitsBar();
			wol = (WorkOrderLine)it.next();
			
			salesDate = wol.getWorkOrder().getCompletionDate();

			loadProductFromList(wol.getProduct());
			if(fromRSC && 
			   ((wol.getProduct().getTypeOfMerchandise() == 1 && this.skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen) || 
			    (wol.getProduct().getTypeOfMerchandise() == 2 && this.skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm))){
				continue;
			}
			loadSizeDefinitionFromList(wol.getSizeDefinition());
			loadFinishingMethodFromList(wol.getFinishingMethod());
			
			String supplMsg = "";
			// Only origins 6 and 7 set the subtype and quantity; any other origin keeps the values
			// from the previous line, or 0 on the first one.
			if(wol.getWorkOrder().getOrigin() == 6) {//sales note
				invoiceLineSubType = 17L;
				supplMsg = " SALES NOTE=";
				billQty = wol.getQuantityFilled();
			} else if(wol.getWorkOrder().getOrigin() == 7) {//credit note
				invoiceLineSubType = 18L;
				supplMsg = " CREDIT NOTE=";
				// Credit notes bill a negative quantity, so the amount and the line total come out
				// negative.
				billQty = -wol.getQuantityReturned();
			}
			
			// Logs once per work order; consecutive lines of the same work order share one
			// message.
			if(prevWorkOrderNumber != wol.getWorkOrder().getWorkOrderNumber()){
				showDebugMessage(proxyPL,logProcessing, 3, new StringBuilder("PROCESS ").append(supplMsg).append(wol.getWorkOrder().getWorkOrderNumber()).append(", Sales Date=").append(salesDate).toString());
			}

			
			ProductListPerCustomer plpc = null;
			
			try{
				updateStrDescription(wol.getProduct(),invoiceHeader.getCustomer().getLanguage());
				updateStrDescription(wol.getSizeDefinition(),invoiceHeader.getCustomer().getLanguage());
				updateStrDescription(wol.getFinishingMethod(),invoiceHeader.getCustomer().getLanguage());
				fillPGDescription(invoiceHeader.getCustomer(),wol.getProduct().getProductGroup());
				plpc = pdProductListPerCustomer.getProductListPerCustomer(invoiceHeader.getInvoiceDate(),invoiceHeader.getCustomer().getID(),wol.getProduct().getID(),wol.getSizeDefinition().getID(),wol.getFinishingMethod().getID());
			}catch(Exception e){}
			taxGroup = this.getTaxGroup(customer,2,wol.getProduct().getID());
			prevWorkOrderNumber = (int)wol.getWorkOrder().getWorkOrderNumber();
			
			

		    double netSalesPrice = -999d;
            if(wol.getWorkOrder().getOrigin() == 6) { //sales note
                // Example: price 20.00 with discount 15 gives 20.00 * 0.85 = 17.00, rounded to the
                // currency's invoice decimals.
                netSalesPrice = ABSUtil.round(wol.getSalesPrice() * ((100d - wol.getDiscount())/100d),invoiceHeader.getCurrency().getInvoiceAmountDecimals());
            } 
            
			showDebugMessage(proxyPL,logProcessing, 4, new StringBuilder("Product=").append(wol.getProduct().getCode()).append(", SizeDef=")
							 															   .append(wol.getSizeDefinition().getCode()).append(", FinMeth=")
							 															   .append(wol.getFinishingMethod().getCode())
							 															   .append(", BilledQty=").append(billQty)
							 															   .append(", SalesPrice=").append((wol.getWorkOrder().getOrigin() == 6 ? netSalesPrice : wol.getSalesPrice())).toString());
			 															   
		
            if(wol.getWorkOrder().getOrigin() == 6) { //sales note
            	// Sales notes use the discounted net price; credit notes use the plain sales price
            	// with the negative quantity.
            	amount    = billQty * netSalesPrice;
            } else {
            	amount    = billQty * wol.getSalesPrice();    	
            }
			// The price factor is forced to 1 so the finishing method does not scale the price on
			// this line.
			wol.getFinishingMethod().setPriceFactor(1);
            	
			invLine = createProductInvoiceLine(proxyPL,invoiceLineTypes[5],invoiceHeader, wol.getProduct(), wol.getSizeDefinition(), wol.getFinishingMethod(), 
																   (forCompanyWMU ? String.valueOf(wol.getWorkOrder().getWorkOrderNumber()) : (plpc != null ? plpc.getCustomCode() : null)), 
																   (forCompanyWMU ? wol.getWorkOrder().getRemark() : (plpc != null ? plpc.getCustomDescription() : null)), 0, 0, 
																   (wol.getWorkOrder().getOrigin() == 6 ? netSalesPrice : wol.getSalesPrice()), 0d, (int)billQty, (int)billQty, 0, extend, taxGroup, null, specialCharges, custSpecChargeAmounts, 0d, false, wol.getWorkOrder().getBusinessUnit().getID(), plpc);
			invLine.setAmount(ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
			this.addSpecialChargesToInvLine(invLine, specialCharges, custSpecChargeAmounts);

			lastLineNumber++;				
		    invLine.setLineNumber(lastLineNumber);
			invLine.setInvoiceLineSubType(invoiceLineSubType);
			
			invoiceHeader.getInvoiceLines().add(invLine);
			// A work order with several lines is recorded once; contains relies on the work
			// order's equality.
			if(!salesAndCreditNotesInvoiced.contains(wol.getWorkOrder())) salesAndCreditNotesInvoiced.add(wol.getWorkOrder());
			
			if(settingEmblemsOnSalesNote == 1 && wol.getAllEmblems() != null && wol.getAllEmblems().size() > 0) {
				Iterator itEmblems = wol.getAllEmblems().iterator();
				while(itEmblems.hasNext()) {
					WorkOrderLineEmblem wole = (WorkOrderLineEmblem)itEmblems.next();
					if(wole.getProduct() != null && wole.getSizeDefinition() != null) {
						ProductSizePrice psp = new ProductSizePrice(wole.getProduct().getID(), wole.getSizeDefinition().getID(), wole.getSalesPrice());
						// Emblems with the same product, size and price are grouped into one list
						// and billed together; this relies on ProductSizePrice equality and
						// hashing.
						ArrayList wolEmblems = (ArrayList)wolEmblemsPerProductSizePriceHT.get(psp);
						if(wolEmblems == null) wolEmblems = new ArrayList();
						wolEmblems.add(wole);
						wolEmblemsPerProductSizePriceHT.put(psp, wolEmblems);
					}
				}
			}
		}
		
		
		if(settingEmblemsOnSalesNote == 1 && wolEmblemsPerProductSizePriceHT.size() > 0) { //wol emblems
			// The tax group and subtype are those of the last work order line processed, and they
			// apply to all emblem lines.
			this.createSALESInvoiceLineForWOLE(proxyPL, logProcessing, invoiceHeader, wolEmblemsPerProductSizePriceHT, extend, taxGroup, invoiceLineSubType, lastLineNumber, specialCharges, custSpecChargeAmounts);
			// The return value is discarded, so lastLineNumber returned to the caller does not
			// count the emblem lines added here.
			wolEmblemsPerProductSizePriceHT.clear();
		}
		 
		return lastLineNumber;
	}
	
	/**
	 * Creates one invoice line per product, size and price group, with the quantity summed over
	 * the group's emblems.
	 */
	private int createSALESInvoiceLineForWOLE(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
											  InvoiceHeader invoiceHeader, Hashtable wolEmblemsPerProductSizePriceHT, 
			  								  boolean extend, TaxGroup taxGroup, long invoiceLineSubType, int lastLineNumber, ArrayList specialCharges, Hashtable custSpecChargeAmounts) throws ServerArchipelException {
		
		showDebugMessage(proxyPL, logProcessing,  3, "create SALES Invoice Line For WOL Emblem ");
		
		InvoiceLine invLine;
		ArrayList wolEmblems;
		Iterator it = wolEmblemsPerProductSizePriceHT.keySet().iterator();
		while(it.hasNext()) {
			ProductSizePrice psp = (ProductSizePrice)it.next();
			double price = psp.getPrice();
			
			Product product = new Product(psp.getProduct_ID());
			SizeDefinition size = new SizeDefinition(psp.getSizeDefinition_ID());
			
			loadProductFromList(product);
			loadSizeDefinitionFromList(size);
			updateStrDescription(product,invoiceHeader.getCustomer().getLanguage());
			updateStrDescription(size,invoiceHeader.getCustomer().getLanguage());
			
			//invoice line
			wolEmblems = (ArrayList)wolEmblemsPerProductSizePriceHT.get(psp); 
			int billQty = 0;
			double amount = 0d;
			Iterator itEmblems = wolEmblems.iterator();
			while(itEmblems.hasNext()) {
				WorkOrderLineEmblem wole = (WorkOrderLineEmblem)itEmblems.next();
				billQty += wole.getQtyIssued();
			}
			
			// Example: three emblems issued 2, 1 and 4 at price 1.50 give a quantity of 7 and an
			// amount of 10.50.
			amount    = billQty * price;	
			
						
			invLine = createProductInvoiceLine(proxyPL,invoiceLineTypes[5],invoiceHeader,product,size,
											   null,null,null,
											   0,0,price,0d,billQty,billQty,
											   0,extend,taxGroup,null,specialCharges, custSpecChargeAmounts, 0d, false, session.getCurrentBusinessUnit().getID());
			invLine.setAmount(ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
			this.addSpecialChargesToInvLine(invLine, specialCharges, custSpecChargeAmounts);
			lastLineNumber++;				
		    invLine.setLineNumber(lastLineNumber);
			invLine.setInvoiceLineSubType(invoiceLineSubType);					
			invoiceHeader.getInvoiceLines().add(invLine);
		}
		
		return lastLineNumber;
	}
	
	private int createEmblemLines(ProxyCallbackProgressListener proxyPL,Customer customer, InvoiceHeader invoiceHeader, 
			ArrayList emblemLines, ArrayList issueLines, ArrayList specialCharges, Hashtable custSpecChargeAmounts, int lastLineNumber) throws ServerArchipelException {
		
		showDebugMessage(proxyPL, logProcessing, 2,  new StringBuilder("US=").append(deliveryDaysUS).toString());
		showDebugMessage(proxyPL, logProcessing, 2,  new StringBuilder("EmblemSpecification=").append(customer.getEmblemSpecification()).toString());
		// Without US delivery days the emblem specification is overwritten to 4, which disables
		// per-wearer billing below.
		if(!deliveryDaysUS) customer.setEmblemSpecification(4); 
		Date endFreeDate = ABSUtil.getDatePlusDays(customer.getDateActive(), customer.getDaysNoPrepCharge());
		showDebugMessage(proxyPL, logProcessing, 2,  new StringBuilder("End Free Date=").append(endFreeDate).toString());
		
		ArrayList wearerEmployments = new ArrayList();
		// Only specifications 1 and 2 split the emblem lines per wearer.
		boolean perWearer = (customer.getEmblemSpecification() == 2 || 
							 customer.getEmblemSpecification() == 1);
		//if no wearer, add one 'dumb' entry
		if(!perWearer) wearerEmployments.add(null);
		
		WearerEmployment wEmployment;
		Iterator it = issueLines.iterator();
		IssueHistory ih;
		
		while(it.hasNext()) {
			ih = (IssueHistory)it.next();
			if(perWearer) {
					if(!wearerEmployments.contains(ih.getWearerEmployment())){
						wearerEmployments.add(ih.getWearerEmployment());
					}
			} else {
				// not per wearer: the line is billed to the customer
				ih.setWearerEmployment(null);
			}	
		}
		
		it = emblemLines.iterator();
		EmblemHistory eh;
		
		while(it.hasNext()) {
			eh = (EmblemHistory)it.next();
			if(perWearer) {
					// Wearers from emblem history are merged with those from issue history,
					// without duplicates.
					if(!wearerEmployments.contains(eh.getWearerEmployment())){
						wearerEmployments.add(eh.getWearerEmployment());
					}
			} else {
				// not per wearer: the line is billed to the customer
				eh.setWearerEmployment(null);
			}	
		}

        it = wearerEmployments.iterator();
		while(it.hasNext()) {
				wEmployment = (WearerEmployment)it.next();
				if(wEmployment != null) pdWearerEmploymentLink.loadRelatedInfoForInvoice(wEmployment);
				// Each pass passes along the running line number so numbering stays consecutive
				// across wearers.
				lastLineNumber = createEmblemLines(proxyPL, customer, invoiceHeader, wEmployment, endFreeDate, emblemLines, issueLines, specialCharges, custSpecChargeAmounts, lastLineNumber);
			
		}
		
		return lastLineNumber;	
	}

	/**
	 * Builds the prep charge and emblem invoice lines of one wearer employment
	 * and adds them to the invoice header.
	 *
	 * @return the last line number used
	 */
	private int createEmblemLines(ProxyCallbackProgressListener proxyPL, Customer customer, InvoiceHeader invoiceHeader,
			WearerEmployment wEmployment, Date endFreeDate, ArrayList emblemLines, ArrayList issueLines,
			ArrayList specialCharges, Hashtable custSpecChargeAmounts, int lastLineNumber) throws ServerArchipelException {
		double globalPrice=0;
		double price=0;
		if(wEmployment==null)
			showDebugMessage(proxyPL, logProcessing, 2, "Wearer=null");
		else
			showDebugMessage(proxyPL, logProcessing, 2,
				"Wearer=" + wEmployment.getWearer().getWearerNumber()+", employment=" + wEmployment.getSequenceNumber());
		int billQty=0;
		double amount=0;
		Iterator iter;
		InvoiceLine invLine;
		// Emblem specifications 1 and 3 give separate lines per process business unit and price,
		// while other values give one emblem line per process business unit. Specifications 1 and
		// 2 hang the lines under invoiceLineTypes[1].
		boolean detailed=(customer.getEmblemSpecification()==3 ||
				customer.getEmblemSpecification()==1);
		EmblemHistory eh;
		boolean priceNull=false;
		BusinessUnit processBU=null;
		boolean bOK, excludeBP;
		// Budget protection exclusion applies only when the generator has it enabled and the
		// customer's budget protection covers garment setup.
		boolean excludeBudgetProtection = hasBudgetProtection 
					&& (customer.getCustomerBudgetProtection() != null 
							&& customer.getCustomerBudgetProtection().isGarmentSetup())	;							
		// contains Integer
		Hashtable billedQtyForProcessBU= new Hashtable();
		// contains Double
		Hashtable amountForProcessBU=new Hashtable();
		IssueHistory ih;
		int i;
		// Only issue lines of this wearer employment are used. A null employment matches only
		// lines with no employment.
		iter=issueLines.iterator();
		while (iter.hasNext())
		{
			ih =(IssueHistory) iter.next();
			bOK=(ih.getWearerEmployment()==null && wEmployment==null) ||
					(ih.getWearerEmployment()!=null && wEmployment!=null && ih.getWearerEmployment().getID()==wEmployment.getID());
			if (!bOK)
				continue;
			// In detailed mode a change of process business unit closes the prep charge line of
			// the previous one. The lines are expected to arrive grouped by process business unit,
			// or one unit can yield several lines.
			if (processBU==null)
				processBU=ih.getProcessBusinessUnit();
			else
				if (detailed && processBU.getID()!=ih.getProcessBusinessUnit().getID())
				{
					if (ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals())!=0)
					{
						invLine=createProductInvoiceLine(proxyPL, invoiceLineTypes[12], invoiceHeader, wEmployment,
								"PREP CHARGE", getInvLineDescription(invoiceLineTypes[12], customer.getLanguage()),
									0, price, 0, 0, billQty, 0, true, null, null, null, 0, false, processBU.getID());
						// The line price is not a unit price. It is -999 if any issue in this call
						// had no prep charge price, else 0; only the amount carries the charge.
						invLine.setPrice(priceNull? -999: 0);
						invLine.setAmount(ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
						if (customer.getEmblemSpecification()==1 ||
								customer.getEmblemSpecification()==2)
							invLine.setParentInvoiceLineType(invoiceLineTypes[1]);
						addSpecialChargesToInvLine(invLine, specialCharges, custSpecChargeAmounts);
						// Line numbers are pre-incremented, so the first line added gets
						// lastLineNumber + 1.
						lastLineNumber++;
						invLine.setLineNumber(lastLineNumber);
						invLine.setInvoiceLineSubType(9L);
						invLine.setCode("PREP CHARGE");
						invoiceHeader.getInvoiceLines().add(invLine);
					}
					billQty=0;
					amount=0;
					// -999.0 marks a missing price and is kept across units, so the sentinel
					// survives the reset.
					if (price!=-999.0)
						price=0;
					processBU =ih.getProcessBusinessUnit();
				}
				IPOPrice poPrice = pdCustomerPrepCharge.getActualPrice(
						invoiceHeader.getCustomer().getID(), invoiceHeader.getEndDate(),
						ih.getReasonCode() == null? -1L: ih.getReasonCode().getID());
				// With no prep charge price the amount is 0, not a negative value. Otherwise, for
				// example, price 2.5 and quantity 3 give an amount of 7.5, rounded to the
				// currency's invoice decimals.
				price = poPrice == null? -999.0: poPrice.getPrice();
				if(price==-999.0)
					priceNull=true;
				ih.setPrepCharge(price);
				
				if (excludeBudgetProtection) {
					ProductListPerCustomer plpc = pdProductListPerCustomer.
									getProductListPerCustomer(invoiceHeader.getInvoiceDate(), 
											customer.getID(), ih.getProduct().getID(), 
											ih.getSizeDefinition().getID(), -1L, -1, false, true);
					// Status 3 is set only when both the distribution point and the customer
					// product list have garment setup budget protection.
					if ((ih.getDistributionPoint() != null && ih.getDistributionPoint().getDistribPointBgProtection().isGarmentSetup()) &&
					    (plpc.getPlpcBudgetProtection() != null && plpc.getPlpcBudgetProtection().isGarmentSetup())) {								
							ih.setIssueStatus(3);
					}										
				}
				ih.setAmount(price==-999.0? 0: ABSUtil.round(price*ih.getQuantity(), invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
			
				// issue statuses 1 and 2 are kept as they are
				if(ih.getIssueStatus()==1 || ih.getIssueStatus()==2)
				{
					if(price==-999.0)
						ih.setPrepCharge(0);
				}						
				else if (ih.getReasonCode() != null && !ih.getReasonCode().isAllowPrepCharges() && ih.getIssueStatus()==0)
					ih.setIssueStatus(3);
				else if(ABSUtil.compareSQLDates(ih.getAssignDate(), endFreeDate)<0)
					ih.setIssueStatus(4);
				else if(price==-999.0)
					ih.setIssueStatus(5);
				else
					if(ih.getIssueStatus()==5)
						ih.setIssueStatus(0);
			
				showDebugMessage(proxyPL, logProcessing, 3,
					"Issue History ID="+ih.getID()+", QTY="+ih.getQuantity()+", Price="+price+
						", ReasonCodeID="+(ih.getReasonCode()==null?
											-999L: ih.getReasonCode().getID())+
						", STATUS="+ih.getIssueStatus()+", ASSIGNDATE="+ih.getAssignDate());
			// Only status 0 issues are billed. Totals are kept per process business unit. In
			// non-detailed mode the emblem loop below adds to the same tables, so prep charges
			// merge into the emblem line of each unit.
			if (ih.getIssueStatus()==0)
			{
				if (billedQtyForProcessBU.get(processBU.getID())!=null)
				{
					billQty=((Integer)billedQtyForProcessBU.get(processBU.getID())).intValue();
					amount=((Double)amountForProcessBU.get(processBU.getID())).doubleValue();
				}
				else
				{
					billQty=0;
					amount=0;
				}
				amount+=ih.getAmount();
				billQty+=ih.getQuantity();
				billedQtyForProcessBU.put(processBU.getID(), billQty);
				amountForProcessBU.put(processBU.getID(), amount);
			}
		}
		// Closes the prep charge line of the last process business unit seen in detailed mode.
		if (detailed)
		{
			// prep charge line of the last process business unit
			if (ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals())!=0)
			{
				invLine=createProductInvoiceLine(proxyPL, invoiceLineTypes[12], invoiceHeader, wEmployment,
						"PREP CHARGE", getInvLineDescription(invoiceLineTypes[12], customer.getLanguage()),
							0, price, 0, 0, billQty, 0, true, null, null, null, 0, false, processBU.getID());
				invLine.setPrice(priceNull? -999: 0);
				invLine.setAmount(ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
				if (customer.getEmblemSpecification()==1 ||
						customer.getEmblemSpecification()==2)
					invLine.setParentInvoiceLineType(invoiceLineTypes[1]);
				addSpecialChargesToInvLine(invLine, specialCharges, custSpecChargeAmounts);
				lastLineNumber++;
				invLine.setLineNumber(lastLineNumber);
				invLine.setInvoiceLineSubType(9L);
				invLine.setCode("PREP CHARGE");
				invoiceHeader.getInvoiceLines().add(invLine);
			}
			billQty=0;
			amount=0;
			if (price!=-999.0)
				price=0;
		}
		iter=emblemLines.iterator();
		// contains (ArrayList)
		Hashtable prices[] = new Hashtable[4];
		// contains (Hashtable)
		Hashtable billedQtyForProcessBU_detail[] = new Hashtable[4];
		// contains (Hashtable)
		Hashtable amountForProcessBU_detail[] = new Hashtable[4];
		for (i=1; i<4; i++)
		{
			prices[i] = new Hashtable();
			billedQtyForProcessBU_detail[i]=new Hashtable();
			amountForProcessBU_detail[i]=new Hashtable();
		}
		Double dPrice;
		Enumeration enumIter;
		EmblemTemplateLine etl;
		GenericPrice gp;
		String description;
		long processBU_ID;
		Enumeration enumProcessBU;
		Iterator itLines;
		while (iter.hasNext())
		{
			eh=(EmblemHistory)iter.next();
			bOK=(eh.getWearerEmployment()==null && wEmployment==null) ||
					(eh.getWearerEmployment()!=null && wEmployment!=null && eh.getWearerEmployment().getID()==wEmployment.getID());
			if (!bOK)
				continue;
			processBU_ID=eh.getBusinessUnit().getID();
			showDebugMessage(proxyPL, logProcessing, 4, "type "+eh.getEmblemType()+" status "+eh.getStatus());
			excludeBP = false;
			if (excludeBudgetProtection) {
				ProductListPerCustomer plpc = pdProductListPerCustomer.
						getProductListPerCustomer(invoiceHeader.getInvoiceDate(), 
								customer.getID(), eh.getProduct().getID(), 
								eh.getSizeDefinition() != null? eh.getSizeDefinition().getID(): -1L,
								-1L, -1, false);					
				if ((eh.getDistributionPoint() != null && eh.getDistributionPoint().getDistribPointBgProtection() != null 
						&& eh.getDistributionPoint().getDistribPointBgProtection().isGarmentSetup()) &&
					  (plpc != null && plpc.getPlpcBudgetProtection() != null && plpc.getPlpcBudgetProtection().isGarmentSetup())) 
					excludeBP = true;						
			}										
			// An emblem product with a size is priced through a temporary template line built for
			// this customer. Otherwise the history's own template line is priced, and its template
			// is replaced for the lookup.
			if (eh.getEmblemProduct()!=null && eh.getSizeDefinition()!=null)
			{
				etl=new EmblemTemplateLine(eh.getEmblemTemplateLine()==null? -1L: eh.getEmblemTemplateLine().getID());
				etl.setEmblemTemplate(new EmblemTemplate());
				etl.getEmblemTemplate().setCustomer(customer);
				etl.setProduct(new Product(eh.getEmblemProduct().getID()));
				etl.setSizeDefinition(eh.getSizeDefinition());
				gp=pdPrices.findPrice(7, etl, invoiceHeader.getInvoiceDate());
				showDebugMessage(proxyPL, logProcessing, 4,
					"general price for "+eh.getEmblemProduct().getID()+" size "+eh.getSizeDefinition().getID()+" is "+gp);
				eh.setEmblemCharge(gp==null? -999.0: gp.getPrice());
			}
			else
			{
				if (eh.getEmblemTemplateLine()==null)
				{
					// lines with neither an emblem product nor an emblem template line are skipped
					showWarningMessage(proxyPL, logProcessing, "\t\tCustomer "+customer.getNumber()+": "+
							"Emblem History line that is nether product nor emblem template !");
					continue;
				}
				eh.getEmblemTemplateLine().setEmblemTemplate(new EmblemTemplate());
				eh.getEmblemTemplateLine().getEmblemTemplate().setCustomer(customer);
				gp=pdPrices.findPrice(7, eh.getEmblemTemplateLine(), invoiceHeader.getInvoiceDate());
				eh.setEmblemCharge(gp==null? -999.0: gp.getPrice());
			}
			// Lines are grouped by emblem type and unit charge. A missing price (-999.0) forms its
			// own group.
			ArrayList al=(ArrayList) prices[eh.getEmblemType()].get(new Double(eh.getEmblemCharge()));
			if (al==null)
			{
				al=new ArrayList();
				prices[eh.getEmblemType()].put(new Double(eh.getEmblemCharge()), al);
			}
			// Any unpriced emblem marks both price and globalPrice as -999.0, and that value is
			// written as the price of the summary lines.
			if (eh.getEmblemCharge()==-999.0)
				price=-999.0;
			// Only status 0 lines enter the price groups that the detailed lines sum, while the
			// per-unit totals below take every status.
			if (eh.getStatus()==0)
				al.add(eh);
			if (eh.getEmblemCharge()==-999.0)
			{
				eh.setAmount(0);
				globalPrice=-999.0;
			}
			else
				eh.setAmount(ABSUtil.round(eh.getEmblemCharge()*eh.getQuantity(), invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
			// Excluded lines are zeroed after being grouped, so they add nothing to the detailed
			// sums either.
			if (excludeBP) {
				eh.setQuantity(0);
				eh.setAmount(0.0);
			}
			if (detailed)
			{
				if (billedQtyForProcessBU_detail[eh.getEmblemType()].get(processBU_ID)!=null)
				{
					billQty=((Integer)billedQtyForProcessBU_detail[eh.getEmblemType()].get(processBU_ID)).intValue();
					amount=((Double)amountForProcessBU_detail[eh.getEmblemType()].get(processBU_ID)).doubleValue();
				}
				else
				{
					billQty=0;
					amount=0;
				}
				billQty += (excludeBP? 0: eh.getQuantity());
				amount+= (excludeBP? 0.0: eh.getAmount());
				billedQtyForProcessBU_detail[eh.getEmblemType()].put(processBU_ID, billQty);
				amountForProcessBU_detail[eh.getEmblemType()].put(processBU_ID, amount);
			}
			else
			{
				if (billedQtyForProcessBU.get(processBU_ID)!=null)
				{
					billQty=((Integer)billedQtyForProcessBU.get(processBU_ID)).intValue();
					amount=((Double)amountForProcessBU.get(processBU_ID)).doubleValue();
				}
				else
				{
					billQty=0;
					amount=0;
				}
				billQty += (excludeBP? 0: eh.getQuantity());
				amount+= (excludeBP? 0.0: eh.getAmount());
				billedQtyForProcessBU.put(processBU_ID, billQty);
				amountForProcessBU.put(processBU_ID, amount);
			}
		}
		if (detailed)
		{
			// One line per emblem type, unit charge and process business unit with a non-zero
			// rounded amount. Hashtable enumeration order is unspecified, so the order of these
			// lines is too.
			for (int type=1; type<4; type++)
			{
				enumIter= prices[type].keys();
				while(enumIter.hasMoreElements())
				{
					dPrice=(Double)enumIter.nextElement();
					ArrayList lines =(ArrayList)prices[type].get(dPrice);
					description=null;
					if(type==1)
						description="Company Emblems";
					else if(type==2)
						description="Name Emblems";
					else if(type==3)
						description="Other Emblems";
					enumProcessBU=billedQtyForProcessBU_detail[type].keys();
					while(enumProcessBU.hasMoreElements())
					{
						processBU_ID=((Long)enumProcessBU.nextElement()).longValue();
						itLines =lines.iterator();
						billQty=0;
						amount=0;
						while (itLines.hasNext())
						{
							eh=(EmblemHistory)itLines.next();
							if (eh.getBusinessUnit().getID()==processBU_ID)
							{
								billQty+=eh.getQuantity();
								amount+=eh.getAmount();
							}
						}
						if (ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals())!=0)
						{
							invLine=createProductInvoiceLine(proxyPL, invoiceLineTypes[12], invoiceHeader, wEmployment,
									"EMBLEM", description, 0, dPrice.doubleValue(), 0, 0, billQty, 0, true, null, null, null, 0, false, processBU_ID);
							invLine.setAmount(ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
							lastLineNumber++;
							invLine.setLineNumber(lastLineNumber);
							if (customer.getEmblemSpecification()==1 ||
									customer.getEmblemSpecification()==2)
								invLine.setParentInvoiceLineType(invoiceLineTypes[1]);
							// For specification 2 emblem lines are booked as prep charges, with
							// subtype 9 and code PREP CHARGE. Otherwise they use subtype 10.
							if (customer.getEmblemSpecification()==2)
							{
								invLine.setInvoiceLineSubType(9L);
								invLine.setCode("PREP CHARGE");
							}
							else
								invLine.setInvoiceLineSubType(10L);
							addSpecialChargesToInvLine(invLine, specialCharges, custSpecChargeAmounts);
							invoiceHeader.getInvoiceLines().add(invLine);
						}
					}
				}
			}
		}
		else
		{
			enumProcessBU=billedQtyForProcessBU.keys();
			while(enumProcessBU.hasMoreElements())
			{
				processBU_ID=((Long)enumProcessBU.nextElement()).longValue();
				billQty=((Integer)billedQtyForProcessBU.get(processBU_ID)).intValue();
				amount=((Double)amountForProcessBU.get(processBU_ID)).doubleValue();
				if (ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals())!=0)
				{
					invLine=createProductInvoiceLine(proxyPL, invoiceLineTypes[12], invoiceHeader, wEmployment,
							"EMBLEM", getInvLineDescription(invoiceLineTypes[12], customer.getLanguage()), 0, price, 0, 0, billQty, 0, true, null, null, null, 0, false, processBU_ID);
					// Overrides the price passed above. It is -999.0 if any emblem lacked a price,
					// else 0.
					invLine.setPrice(globalPrice);
					invLine.setAmount(ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
					lastLineNumber++;
					invLine.setLineNumber(lastLineNumber);
					if (customer.getEmblemSpecification()==1 ||
							customer.getEmblemSpecification()==2)
						invLine.setParentInvoiceLineType(invoiceLineTypes[1]);
					if (customer.getEmblemSpecification()==2)
					{
						invLine.setInvoiceLineSubType(9L);
						invLine.setCode("PREP CHARGE");
					}
					else
						invLine.setInvoiceLineSubType(10L);
					addSpecialChargesToInvLine(invLine, specialCharges, custSpecChargeAmounts);
					invoiceHeader.getInvoiceLines().add(invLine);
				}
			}
		}
		return lastLineNumber;
	}

	private int createRestockingLines(ProxyCallbackProgressListener proxyPL, 
										Customer customer,
										InvoiceHeader invoiceHeader, 
										ArrayList restockingLines, 
										ArrayList specialCharges,
										Hashtable custSpecChargeAmounts,
										int lastLineNumber) 
		throws ServerArchipelException
	{
		showDebugMessage(proxyPL, logProcessing, 2,  "Create restocking lines");
		
		// An empty or null list writes no line and returns the line number unchanged.
		if (restockingLines==null || restockingLines.size()==0)
			return lastLineNumber;

		double price = 0.0, billQty = 0.0, amount = 0.0;
		String remark = "";
		OutOfCirculationHistory och;
		BusinessUnit processBU = null;
		// One restocking fee price is used for all records; without one, residual value is -999.0
		// and amounts are 0.0.
		IPOPrice poPrice = pdCustomerRestockingFeePrice.getActualPrice (invoiceHeader.getCustomer().getID(), 
																				invoiceHeader.getInvoiceDate());
		// Budget protection exclusion needs both the customer and later the distribution point and
		// product list set up for garment setup.
		boolean excludeBudgetProtection = hasBudgetProtection && customer.getCustomerBudgetProtection()!=null &&
										customer.getCustomerBudgetProtection().isGarmentSetup (); 

		//loop the restocking lines
		for (Iterator it=restockingLines.iterator(); it.hasNext(); )
		{
			och = (OutOfCirculationHistory) it.next ();
			// Records are grouped only by process business unit, so input should be sorted by it
			// for one line per unit.
			if (processBU==null)
				processBU = och.getProcessBusinessUnit ();
			else if (processBU.getID()!=och.getProcessBusinessUnit ().getID())
			{
				//business unit changed -> write line
				if (billQty!=0.0)
				{
					price = (poPrice==null?-999.0:poPrice.getPrice ());
					String code = res.getString("RESTOCK"),
						   description = res.getString("RESTOCK_DESCR");
					InvoiceLine invLine = createVariousInvoiceLine (invoiceLineTypes[12], 
																	invoiceHeader, 
																	code, 
																	description, 
																    ABSUtil.round (amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals ()), 
																	0.0, 
																	true, 
																	null, 
																	null, 
																	null, 
																	price,
																	specialCharges,
																	custSpecChargeAmounts,
																	processBU.getID());
					invLine.setBilledQty (billQty);
					lastLineNumber++;
					invLine.setLineNumber (lastLineNumber);	
					// Subtype 12 marks restocking lines, matching the line type index used above.
					invLine.setInvoiceLineSubType (12L);	//restocking
					invoiceHeader.getInvoiceLines().add (invLine);
					billQty = 0.0;
					amount = 0.0;
				}
				processBU = och.getProcessBusinessUnit ();
			}

			//update residual value
			och.setResidualValue (poPrice==null?-999.0:poPrice.getPrice ());
			
		    if ( excludeBudgetProtection )
            {
		        ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer (	invoiceHeader.getInvoiceDate(), 
	                    customer.getID(),
	                    och.getProduct ().getID (),
	                    och.getSizeDefinition ().getID (),
	                    -1L,
	                    -1,
	                    false);
	
	            // plpc is used without a null check once the distribution point qualifies, so a
	            // product list entry is expected for every such record.
	            if ( och.getDistributionPoint () != null && och.getDistributionPoint ().getDistribPointBgProtection ().isGarmentSetup () && 
	                 plpc.getPlpcBudgetProtection () != null && plpc.getPlpcBudgetProtection ().isGarmentSetup () )
	            { 
	                //Budget protection on garment setup for Distribution Point and ProductListPerCustomer: exclude record
	                och.setStatus (3);
	            }
            }

		    // Amount is residual value times quantity, e.g. 2.50 x 4 = 10.00, rounded to the
		    // invoice decimals.
		    och.setAmount (poPrice==null?0.0:ABSUtil.round (och.getResidualValue ()*och.getQuantity (), invoiceHeader.getCurrency().getInvoiceAmountDecimals ()));
			showDebugMessage(proxyPL, logProcessing, 3,  "Price="+och.getResidualValue ()+", QTY="+och.getQuantity()+", STATUS="+och.getStatus ());
			
			//process the record if not processed yet
			if (och.getStatus()==0)
			{
				amount += och.getAmount ();
				billQty += och.getQuantity();
			}
		}
		
		//create last line
		if (billQty!=0.0)
		{
			price = (poPrice==null?-999.0:poPrice.getPrice ());
			String code = res.getString("RESTOCK"),
				   description = res.getString("RESTOCK_DESCR");
			InvoiceLine invLine = createVariousInvoiceLine (invoiceLineTypes[12], 
															invoiceHeader, 
															code, 
															description, 
															ABSUtil.round (amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals ()), 
															0.0, 
															true, 
															null, 
															null,
															null,
															price,
															specialCharges,
															custSpecChargeAmounts,
															processBU.getID());
			invLine.setBilledQty(billQty);
			lastLineNumber++;
			invLine.setLineNumber (lastLineNumber);	
			invLine.setInvoiceLineSubType (12L);	//restocking
			invoiceHeader.getInvoiceLines ().add(invLine);
		}
		
		return lastLineNumber;
	}
	
	
	
	private int createRepairInvoiceLines(	ProxyCallbackProgressListener proxyPL, 
											Customer customer,
											InvoiceHeader invoiceHeader, 
											ArrayList repairLines, 
											ArrayList specialCharges,
											Hashtable custSpecChargeAmounts,
											int lastLineNumber) 
		throws ServerArchipelException
	{
		showDebugMessage(proxyPL, null, 2, "Create REPAIR lines");
		
		if (repairLines==null || repairLines.size()==0)
			return lastLineNumber;
			
		ArrayList repairPriceLists = pdPrices.getAllActivePriceLists (invoiceHeader.getCustomer(), 
																			6,
																			invoiceHeader.getInvoiceDate(), true);
		// The first record seeds the grouping keys so it does not trigger a group change and flush
		// an empty line.
		RepairHistory rh1 = (RepairHistory) repairLines.get(0);
		WearerEmployment lastWEmp = rh1.getWearerEmployment();
		Product lastProduct = rh1.getUniqueItem()!=null?rh1.getUniqueItem().getProduct():null;
		SizeDefinition lastSize = rh1.getUniqueItem()!=null?rh1.getUniqueItem().getSizeDefinition():null;
		FinishingMethod lastFM = rh1.getUniqueItem()!=null?rh1.getUniqueItem().getFinishingMethod():null;
		// Every repair history record is assumed to have a repair type; a null one fails here and
		// in rhTypeChanged.
		int lastRepairTypeCategory = rh1.getRepairType ().getCategory ();
		int billQty = 0;
		double amount = 0.0;
		RepairHistory rh = null;
		ArrayList lastRHs = new ArrayList ();
		
		int subtypes = 1; 
		Hashtable repairLinesPerSubtypes = new Hashtable ();
		// With variable services the records are split into subtype buckets keyed "0" to "9";
		// otherwise all records go to subtype 0.
		if (hasVariableServices)
		{
			subtypes = 10;
			splitRepairLinesPerSubtypes (repairLines, repairLinesPerSubtypes);
		}
		else	//always NORMAL REPAIR lines, subtype 0
		{
			subtypes = 1;	
			repairLinesPerSubtypes.put (String.valueOf (0), repairLines);
		}
		
		BusinessUnit processBU = null;
		boolean excludeBP = false;
		boolean excludeBudgetProtection = hasBudgetProtection && customer.getCustomerBudgetProtection()!=null &&
										customer.getCustomerBudgetProtection().isGarmentRepair (); 
		
		// Subtypes are processed in order 0 to 9, and the line subtype written is the bucket index
		// i.
		for (int i=0; i<subtypes; i++)
		{
			ArrayList repairLinesPerSubType = (ArrayList) repairLinesPerSubtypes.get (String.valueOf (i));
			if (repairLinesPerSubType==null || repairLinesPerSubType.size()<1)
				continue;	//skip this subtype
			
			//loop the repair lines
			for (Iterator it=repairLinesPerSubType.iterator(); it.hasNext(); )
			{
				rh = (RepairHistory) it.next();		
	
				//check if BusinessUnit changed
				if (processBU==null)
					processBU = rh.getBusinessUnit ();
				else if (processBU.getID()!=rh.getBusinessUnit().getID())
				{
					//business unit changed -> write line for the previous business unit
					if (billQty>0)
					{
						// Remembering the line number lets the caller detect that createRepairLine
						// wrote no line, which is the only signal that the accumulated records
						// were skipped.
						int prevLastLineNumber = lastLineNumber; 
						lastLineNumber = createRepairLine (proxyPL, 
															customer,
															invoiceHeader, 
															lastWEmp, 
															lastProduct, 
															lastSize, 
															lastFM, 
															billQty, 
															amount,
															specialCharges,
															custSpecChargeAmounts,
															lastLineNumber,
															i,
															processBU.getID(),
															lastRepairTypeCategory);
						
						//if no line created, exclude the last included RepairHistory records
						if (prevLastLineNumber==lastLineNumber)
							setStatusForLastRHLines (lastRHs, 3);
						billQty = 0;
						amount = 0.0;
						lastRHs.clear();
					}
					processBU = rh.getBusinessUnit ();
				}
					
				showDebugMessage(proxyPL, null, 5,
						"wemp="+(rh.getWearerEmployment()==null?0L:rh.getWearerEmployment().getID())+
						", product="+(rh.getUniqueItem()==null || rh.getUniqueItem().getProduct()==null?0L:rh.getUniqueItem().getProduct().getID())+
						", size="+(rh.getUniqueItem()==null || rh.getUniqueItem().getSizeDefinition()==null?0L:rh.getUniqueItem().getSizeDefinition().getID())+
						", finMeth="+(rh.getUniqueItem()==null || rh.getUniqueItem().getFinishingMethod()==null?0L:rh.getUniqueItem().getFinishingMethod().getID())+
						", status="+rh.getStatus());
					
				// A group ends when wearer employment, product, size, finishing method or repair
				// type category differs from the previous record, so input must be sorted by these
				// keys (and by business unit) for records to merge into one line.
				if (rhTypeChanged (rh, lastWEmp, lastProduct, lastSize, lastFM, lastRepairTypeCategory))
				{
					//create repair line
					if (billQty>0)
					{
						int prevLastLineNumber = lastLineNumber; 
						lastLineNumber = createRepairLine (proxyPL, 
															customer,
															invoiceHeader, 
															lastWEmp, 
															lastProduct, 
															lastSize, 
															lastFM, 
															billQty, 
															amount,
															specialCharges,
															custSpecChargeAmounts,
															lastLineNumber,
															i,
															processBU.getID(),
															lastRepairTypeCategory);
						
						//if no line created, exclude the last included RepairHistory records
						if (prevLastLineNumber==lastLineNumber)
							setStatusForLastRHLines (lastRHs, 3);
					}
					
					lastWEmp = rh.getWearerEmployment();
					lastProduct = (rh.getUniqueItem()==null?null:rh.getUniqueItem().getProduct());
					lastSize = (rh.getUniqueItem()==null?null:rh.getUniqueItem().getSizeDefinition());
					lastFM = (rh.getUniqueItem()==null?null:rh.getUniqueItem().getFinishingMethod());
					lastRepairTypeCategory = rh.getRepairType ().getCategory ();
					billQty = 0;
					amount = 0.0;				
					lastRHs.clear();
				}
	
				//find repair type in list
				GenericRepairPrice currentPrice = pdPrices.findRepairPrice (	repairPriceLists, 
																			rh.getRepairType(), 
																			invoiceHeader.getCustomer(), 
																			invoiceHeader.getEndDate ()); //check by enddate
				
				rh.setPricePerMinute (currentPrice==null?-999.0:currentPrice.getPricePerMinute ());
				rh.setUnitPrice (currentPrice==null?-999.0:currentPrice.getPrice ());
				// Amount is quantity times unit price plus minute price, e.g. 2 x (3.00 + 0.50 x 4
				// minutes) = 10.00, rounded to the currency's invoice decimals; with no price
				// found it is 0.0 and the unit prices are set to -999.0.
				rh.setAmount (currentPrice==null?0.0:
						ABSUtil.round (rh.getQuantity()*(rh.getUnitPrice()+rh.getPricePerMinute()*rh.getMinutes()), invoiceHeader.getCurrency().getInvoiceAmountDecimals ()));
				showDebugMessage(proxyPL, logProcessing, 3,  
						"PRICE PER MINUTE="+rh.getPricePerMinute()+", PER UNIT="+rh.getUnitPrice ()+", MINUTES="+rh.getMinutes());
		
				//if budget protection, then check if record must be excluded
				excludeBP = false;
				// The product list lookup uses the group's last product, size and finishing
				// method, which at this point already equal the current record's values after any
				// group switch above.
				if (excludeBudgetProtection && lastProduct!=null && lastSize!=null && lastFM!=null)
		        {
					ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer (	invoiceHeader.getInvoiceDate(), 
							customer.getID(),
							lastProduct.getID(),
							lastSize.getID(),
							lastFM.getID(),
							-1,
							false,
							true);

					if ( rh.getDistributionPoint () != null && rh.getDistributionPoint ().getDistribPointBgProtection () != null && rh.getDistributionPoint ().getDistribPointBgProtection ().isGarmentRepair () && 
					     plpc != null && plpc.getPlpcBudgetProtection () != null && plpc.getPlpcBudgetProtection ().isGarmentRepair () )
					{ 
					   //Budget protection on garment repair for Distribution Point and ProductListPerCustomer: exclude record
						excludeBP = true;
					}
		        }
				
				//exclude RepairHistory record if necessary (status 3 = excluded)
				if (rh.getStatus()!=3)
				{
					if (excludeBP)
						rh.setStatus (3);					
					else if (rh.getRepairType().getCategory()==1)
					{
						if (rh.getUniqueItem()!=null && rh.getUniqueItem().isCustomerOwned())
						{
							//customer owned garment: only charged when billed by price list
							if (invoiceHeader.getCustomer().getChargeRepairCog()!=2)
								rh.setStatus (3);
						}
						else
						{
							//only charged when billed by price list
							if (invoiceHeader.getCustomer().getChargeRepairs()!=2)
								rh.setStatus (3);
						}
					}
					else
					{
						//VARIABLE SERVICES: only charged when billed by price list
						if (invoiceHeader.getCustomer().getVariableServices()!=2)
						    rh.setStatus (3);
					}
				}
				
				//process the record if not processed yet
				if (rh.getStatus()==0)
				{	
					amount += rh.getAmount();
					billQty += rh.getQuantity();
					
					//add to list so that the associated repair history can be excluded when necessary
					lastRHs.add (rh);
				}			
			}
			
			
			//CREATE REPAIR LINE WITH REMAINING BILLQTY, AMOUNT where billqty>0
			if (billQty>0)
			{
				int prevLastLineNumber = lastLineNumber; 
				lastLineNumber = createRepairLine (	proxyPL, 
													customer,
													invoiceHeader, 
													lastWEmp, 
													lastProduct, 
													lastSize, 
													lastFM, 
													billQty, 
													amount,
													specialCharges,
													custSpecChargeAmounts,
													lastLineNumber,
													i,
													processBU.getID(),
													lastRepairTypeCategory);
				
				//if no line created, exclude the last included RepairHistory records
				if (prevLastLineNumber==lastLineNumber)
					setStatusForLastRHLines (lastRHs, 3);
				
				// With variable services each subtype gets its own line, so totals reset here;
				// otherwise the accumulators carry on into nothing, since only subtype 0 exists.
				if (hasVariableServices)
				{
					billQty = 0;
					amount = 0.0;				
					lastRHs.clear();
				}
			}
		}
		
		
		return lastLineNumber;
	}
	
	
	
	private int createRepairLine (	ProxyCallbackProgressListener proxyPL, 
									Customer customer,
									InvoiceHeader invoiceHeader,
									WearerEmployment wemp,
									Product product,
									SizeDefinition sizeDef,
									FinishingMethod finMeth,
									int billQty,
									double amount,
									ArrayList specialCharges,
									Hashtable custSpecChargeAmounts,
									int lastLineNumber,
									int invoiceLineSubtype,
									long processBU_ID,
									int lastRepairTypeCategory)
		throws ServerArchipelException
	{
		if (wemp!=null)
		{
		    try
		    {
		        // If loading related info fails, wearer number and name come from the employment
		        // link so the line can still show them.
		        pdWearerEmployment.loadRelatedInfo (wemp);
		    }
		    catch (Exception e)
		    {
		        //retrieve related person info from the employment link instead
		        WearerEmploymentLink wempL = new WearerEmploymentLink (wemp.getID());
		        pdWearerEmploymentLink.loadInfo (wempL);
		        wemp.setWearer (new Wearer ());
		        wemp.getWearer ().setWearerNumber (wempL.getWearerNumber ());
		        wemp.getWearer ().setFullName (wempL.getWearerName ());
		    }
		}
		
		if (product!=null)
		{
			loadProductFromList (product);
			updateStrDescription (product, customer.getLanguage());
		}

		if (sizeDef!=null)
		{
			loadSizeDefinitionFromList (sizeDef);
			updateStrDescription (sizeDef, customer.getLanguage());
		}
		
		if (finMeth!=null)
		{
			loadFinishingMethodFromList (finMeth);
			updateStrDescription(finMeth, customer.getLanguage());
			// The price factor is forced to 1 so the finishing method does not scale the already
			// computed amount.
			finMeth.setPriceFactor (1);
		}
		
		ProductListPerCustomer plpc = null;
		if (product!=null && sizeDef!=null && finMeth!=null)
			plpc = pdProductListPerCustomer.getProductListPerCustomer (invoiceHeader.getInvoiceDate(), 
		                                                            customer.getID(),
		                                                            product.getID(),
		                                                            sizeDef.getID(),
		                                                            finMeth.getID());
		
		// This field is reset on every call so a skip decided for one group never carries over to
		// the next.
		skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;
		
		// When this applies, a line is written only if the product list per customer, or the
		// customer when no product list exists, is billed on the invoice date.
		if ( deliveryDaysUS && directInvoiceHandlingCharges == 2 ) 
		{
			if ( plpc != null )
			{
				if ( !plpc.isBilledOnDate (invoiceHeader.getInvoiceDate ()) )
				{
					showWarningMessage (	proxyPL, 
											logProcessing, 
											"\t\tCustomer "+invoiceHeader.getCustomer ()+": "+
											"Product list per customer has no billing day: "+
											"Product "+product.getCode ()+
											", Size "+sizeDef.getCode ());
					skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;
				}
			}
			else
			{
				if ( !customer.isBilledLinenOnDate (invoiceHeader.getInvoiceDate ()) )
				{
					showWarningMessage (	proxyPL, 
											logProcessing, 
											"\t\tCustomer "+invoiceHeader.getCustomer ()+": "+
											" has no linen billing day: "
											);
					skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;
				}
			}
		}
		
		boolean hasImageCareForRepair = false;
		
		if ( plpc != null )
		{
			// Image care values 1, 3, 5 and 7 count as covering repairs.
			hasImageCareForRepair = ( plpc.getImageCare () == 1 || plpc.getImageCare () == 3 ||
									  plpc.getImageCare () == 5 || plpc.getImageCare () == 7 );
		}
		
		boolean isModificationCharge = lastRepairTypeCategory == 3;
		
		boolean hasBudgetProtectionForRepair = hasBudgetProtection && customer.getCustomerBudgetProtection()!=null &&
											customer.getCustomerBudgetProtection().isGarmentRepair() && 
		                                     plpc != null && plpc.getPlpcBudgetProtection () != null && plpc.getPlpcBudgetProtection ().isGarmentRepair () && 
		                                     wemp != null && wemp.getDistributionPoint ().getDistribPointBgProtection () != null && wemp.getDistributionPoint ().getDistribPointBgProtection ().isGarmentRepair (); 
			                         
		// The line is skipped when billing is off for the date, or when image care covers the
		// repair and budget protection applies, unless the category is 3 (modification charge).
		if ( !skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES && 
			 ( !hasImageCare || plpc == null || !hasImageCareForRepair || 
			   isModificationCharge || !hasBudgetProtectionForRepair )
		   )
		{
				// With easy care and active garment insurance covering the item, the billed
				// quantity is zeroed while the amount is kept.
				if ( hasEasyCare && 
				( customer.getGarmentInsurance () == 1 || customer.getGarmentInsurance () == 3 || customer.getGarmentInsurance () == 5 || customer.getGarmentInsurance () == 7 ) &&
				ABSUtil.compareSQLDates (customer.getInsuranceStartDate (), invoiceHeader.getInvoiceDate ()) <= 0 &&
				plpc != null && ( plpc.getImageCare () == 5 || plpc.getImageCare () == 7 ||
				plpc.getImageCare () == 1 || plpc.getImageCare () == 3
				) )
				{
					billQty = 0;
				}

				TaxGroup taxGroup = (product == null ? null : getTaxGroup (customer, 2, product.getID ()) );
				
				showDebugMessage(proxyPL, null, 4, "Create line billQty="+billQty+", amount="+amount);
				InvoiceLineProduct ilp = createProductInvoiceLine (	proxyPL,
																	invoiceLineTypes[6], 
																	invoiceHeader, 
																	product, 
																	sizeDef, 
																	finMeth,
																	plpc!=null?plpc.getCustomCode ():null, 
																	plpc!=null?plpc.getCustomDescription ():null, 
																	plpc!=null?plpc.getBillingMethod ():0, 
																	0,
																	0.0,
																	0.0,
																	0,
																	billQty,
																	0,
																	true, 
																	taxGroup,
																	null, 
																	specialCharges,
																	custSpecChargeAmounts,
																	0.0,
																	false,
																	processBU_ID,
																	plpc);
				
				ilp.setWearerEmployment (wemp);
				
				//amount is already calculated with unitprice and minute price
				ilp.setAmount (ABSUtil.round (amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals ())); 
					
				addSpecialChargesToInvLine (ilp, specialCharges, custSpecChargeAmounts);	
				
				// Line numbers increase by one per written line; an unchanged return value means
				// no line was added.
				lastLineNumber++;
				ilp.setLineNumber (lastLineNumber);
				ilp.setInvoiceLineSubType (invoiceLineSubtype);
				invoiceHeader.getInvoiceLines().add (ilp);
		}
		
		return lastLineNumber;
	}
	
	
	
	private boolean rhTypeChanged (	RepairHistory rh, 
									WearerEmployment lastWEmp, 
									Product lastProduct, 
									SizeDefinition lastSize, 
									FinishingMethod lastFM,
									int lastRepairTypeCategory)
	{
		// Any differing key starts a new repair group; equals is expected to treat two nulls as
		// equal.
		if (!equals (rh.getWearerEmployment(), lastWEmp))
			return true;
		
		if (!equals (rh.getUniqueItem()==null?null:rh.getUniqueItem().getProduct(), lastProduct))
			return true;
		
		if (!equals (rh.getUniqueItem()==null?null:rh.getUniqueItem().getSizeDefinition(), lastSize))
			return true;
		
		if (!equals (rh.getUniqueItem()==null?null:rh.getUniqueItem().getFinishingMethod(), lastFM))
			return true;
		
		if (rh.getRepairType ().getCategory ()!=lastRepairTypeCategory)
			return true;
		
		return false;
	}
	
	
	
	/**
	 * Out of circulation records also split on process business unit, unlike repair records where
	 * the unit is checked separately.
	 */
	private boolean ochTypeChanged (OutOfCirculationHistory och, WearerEmployment lastWEmp, Product lastProduct, SizeDefinition lastSize, BusinessUnit processBU)
	{
		if (!equals (och.getWearerEmployment(), lastWEmp))
			return true;
		
		if (!equals (och.getProduct(), lastProduct))
			return true;
		
		if (!equals (och.getSizeDefinition(), lastSize))
			return true;
		
		if (!equals (och.getProcessBusinessUnit (), processBU))
			return true;
		
		return false;
	}

    /**
     * Null-safe identity check by ID. Two nulls count as equal, and a null never equals a
     * non-null.
     */
    private boolean equals(PersistentObject po1, PersistentObject po2)
    {
        if (po1 != null && po2 == null)
            return false;
        if (po1 == null && po2 != null)
            return false;
        if (po1 != null && po2 != null)
            if (po1.getID() != po2.getID())
                return false;

        return true;
    }

    /**
     * Builds the remaining (residual) value invoice lines. Consecutive out-of-circulation entries
     * that share wearer employment, product, size and process business unit form one group. A
     * group's line is written only when the next entry starts a new group, and the last group is
     * written after the loop. Returns the updated line counter, or the input value unchanged when
     * the list is null or empty.
     */
    private int createRemainingValueInvoiceLines(ProxyCallbackProgressListener proxyPL,
                                                 Customer customer, InvoiceHeader invoiceHeader, ArrayList remainingValueLines,
                                                 ArrayList specialCharges, Hashtable custSpecChargeAmounts, int lastLineNumber)
            throws ServerArchipelException
    {
        // The group state below is seeded from element 0, so this guard is what keeps get(0) safe.
        if (remainingValueLines != null && remainingValueLines.size() != 0)
        {
            // load the active replacement value price lists
            ArrayList replacePriceLists = pdPrices.getAllActivePriceLists(customer, 3,
                    invoiceHeader.getInvoiceDate(), true);

            showDebugMessage(proxyPL, logProcessing, 2, "Number of Remaining values lines " + remainingValueLines.size());

            double price = 0;
            double billQty = 0;
            double amount = 0;
            String remark = "";
            OutOfCirculationHistory och = null;
            // The first entry defines the initial group, so the first loop pass never sees a group
            // change and never flushes an empty group.
            OutOfCirculationHistory firstOch = (OutOfCirculationHistory) remainingValueLines.get(0);
            double billQtyWE = 0;
            double amountWE = 0;

            // current group: wearer employment, product, size
            WearerEmployment lastWEmp = firstOch.getWearerEmployment();
            OutOfCirculationHistory lastOCH = firstOch;
            Product lastProduct = firstOch.getProduct();
            SizeDefinition lastSize = firstOch.getSizeDefinition();
            ReasonCode lastReasonCode = firstOch.getReasonCode();
            RagReason lastRagReason = firstOch.getRagReason();
            GenericPrice currentPrice = null;

            String code = res.getString("REMAIN");
            String description = getInvLineDescription(invoiceLineTypes[10], invoiceHeader.getCustomer().getLanguage());
            // Only image care or easy care customers get a max-image-care plpc up front. Otherwise
            // plpc stays null here and is looked up per entry below.
            ProductListPerCustomer plpc = (this.hasImageCare || this.hasEasyCare) ? pdProductListPerCustomer.getProductListPerCustomerWithMaxImageCare(invoiceHeader.getInvoiceDate(), customer.getID(), lastProduct.getID(), lastSize.getID(), false, true) : null;
            BusinessUnit processBU = firstOch.getProcessBusinessUnit();

            // Computed once per customer. Each entry still needs its distribution point and plpc
            // to be covered before it is excluded.
            boolean excludeBudgetProtection = hasBudgetProtection
                    && customer.getCustomerBudgetProtection() != null
                    && customer.getCustomerBudgetProtection().isGarmentMaintenance();
            for (Iterator it = remainingValueLines.iterator(); it.hasNext(); )
            {
                boolean ochTypeChanged;
                boolean isBypassCustomerInsurance;
                boolean excludeBP;
                boolean chargeZeroAmountForEasyCare;
                och = (OutOfCirculationHistory) it.next();

                isBypassCustomerInsurance = och.getRagReason() != null && och.getRagReason().isBypassCustomerInsurance();
                excludeBP = false;
                // Status 5 skips the price lookup and the billing-day filter. Its amount is
                // residual value times quantity, with no charge percentage applied.
                if (och.getStatus() != 5)
                {
                    // -999 marks a missing residual value. Such entries skip the plpc and price
                    // handling, so currentPrice keeps its value from an earlier entry.
                    if (och.getResidualValue() != -999)
                    {
                        if (plpc == null)
                        {
                            plpc = pdProductListPerCustomer.getFirstActiveProductListPerCustomer(customer.getID(), och.getProduct().getID(), -1, och.getSizeDefinition().getID(), -1L, invoiceHeader.getInvoiceDate());
                            if (plpc == null)
                            {
                                // No active plpc exists, so a transient one is built with billing
                                // method 1 so that pricing and delivery days can still be
                                // resolved.
                                plpc = new ProductListPerCustomer();
                                plpc.setBillingMethod(1);
                                plpc.setCustomerID(customer.getID());
                                plpc.setProduct(och.getProduct());
                                plpc.setSizeDefinition(och.getSizeDefinition());
                                plpc.setFinishingMethod(new FinishingMethod(och.getDummyFinishingMethodID()));
                            }
                        }
                        currentPrice = pdPrices.findPrice(3, replacePriceLists, plpc, invoiceHeader.getInvoiceDate());
                        // budget protection covers the garment maintenance: exclude this och from the invoice
                        if (!isBypassCustomerInsurance && excludeBudgetProtection
                                && och.getDistributionPoint() != null
                                && och.getDistributionPoint().getDistribPointBgProtection().isGarmentSetup()
                                && plpc.getPlpcBudgetProtection() != null
                                && plpc.getPlpcBudgetProtection().isGarmentMaintenance()) {
                            excludeBP = true;
                            // Quantity 0 and status 3 take the entry out of charging. The
                            // excludeBP flag also forces a group break below.
                            och.setQuantity(0);
                            och.setStatus(3);
                        }

                        ochTypeChanged = ochTypeChanged(och, lastWEmp, lastProduct, lastSize, processBU);

                        if (!ochTypeChanged)
                        {
                            // take the residual value from the current price when none is set
                            if (och.getResidualValue() == -999 || och.getResidualValue() == 0)
                                och.setResidualValue(currentPrice == null ? -999 : currentPrice.getPrice());

                            // An amount already set above zero is kept. Example with 2 decimals:
                            // residual 20.00, quantity 3 and 50 percent give 20.00 * 3 * 50 / 100
                            // = 30.00.
                            if (!(och.getAmount() > 0))
                                och.setAmount(currentPrice == null ? 0 : ABSUtil.round(och.getResidualValue() * och.getQuantity() * och.getToBeChargePercentage() / 100, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
                        }

                        if (plpc.getFinishingMethod() == null)
                            plpc.setFinishingMethod(new FinishingMethod(och.getDummyFinishingMethodID()));
                        // Delivery days must be loaded before the billing-day test below, which
                        // checks their count.
                        plpc.setDeliveryDays(pdProductListPerCustomer.loadActiveDeliveryDays(Transaction.getConnection(), plpc.getID(), invoiceHeader.getInvoiceDate(), plpc.getCustomerID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID()));

                        // drop the line when the plpc is not billed on the invoice date
                        if (plpc == null || plpc.isBilledOnDate(invoiceHeader.getInvoiceDate())
                                || (plpc.getDeliveryDays().size() == 0
                                && (customer.isBilledGarmOnDate(invoiceHeader.getInvoiceDate()) || customer.isBilledLinenOnDate(invoiceHeader.getInvoiceDate()))))
                        {
                            // billed on this date: keep the line
                        }
                        else
                        {
                            // This removes the entry from the caller's list, so the caller no
                            // longer sees entries that were dropped for the invoice date.
                            it.remove();
                            continue;
                        }
                    }

                    // nothing to charge, or customer is not charged residual values
                    if (och.getToBeChargePercentage() == 0)
                        och.setStatus(3);
                    else if (!invoiceHeader.getCustomer().isChargeResidualValue())
                    {
                        och.setStatus(4);
                    }
                }
                else
                    och.setAmount(ABSUtil.round(och.getResidualValue() * och.getQuantity(), invoiceHeader.getCurrency().getInvoiceAmountDecimals()));

                if (och.getStatus() == 0
                        || och.getStatus() == 5
                        || excludeBP)
                {
                    // Price -999 is set here and is never reset later in this method. From this
                    // point on, every line written uses -999.
                    if ((och.getChargeType() == 1) && (currentPrice == null) && (och.getResidualValue() == -999) && (och.getWearerEmployment() == null))
                    {
                        price = -999;

                        //the remark must be e.g.. "(LCCA0014, BLUDI9902),..."
                        loadProductFromList(och.getProduct());
                        loadSizeDefinitionFromList(och.getSizeDefinition());

                        // Each pair is prefixed with a comma. The leading comma is stripped when
                        // the remark is attached to the final line.
                        remark += ",(" + och.getProduct().getCode() + "," + och.getSizeDefinition().getCode() + ")";
                    }

                    // An excluded entry always closes the current group, so its zero quantity
                    // never merges into a billed line.
                    ochTypeChanged = ochTypeChanged(och, lastWEmp, lastProduct, lastSize, processBU) || excludeBP;

                    // Reset for every entry, so only the current plpc decides whether the pending
                    // group is skipped.
                    skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;
                    // use configuration to skip the creation of remaining value lines in case the prodlistpercust has no billing day
                    if (deliveryDaysUS
                            && directInvoiceHandlingCharges == 2
                            && plpc != null && !plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()))
                    {
                        showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer().getNumber() + ": " + "Product list per customer has no billing day: " + "Product " + plpc.getProduct().getCode() + ", Size " + plpc.getSizeDefinition().getCode());
                        skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;
                    }

                    // image care covers this product: no remaining value line is created
                    if (!isBypassCustomerInsurance && this.hasImageCare && plpc != null && (plpc.getImageCare() == 4
                            || plpc.getImageCare() == 5 || plpc.getImageCare() == 6 || plpc.getImageCare() == 7))
                    {
                        // Under image care 4 to 7, the previous group is marked status 1 and its
                        // totals are dropped instead of being written as a line.
                        lastOCH.setStatus(1);

                        lastOCH = och;
                        billQty = 0;
                        amount = 0;
                        billQtyWE = 0;
                        amountWE = 0;

                        if (ochTypeChanged)
                        {
                            lastWEmp = och.getWearerEmployment();
                            lastProduct = och.getProduct();
                            lastSize = och.getSizeDefinition();
                            lastReasonCode = och.getReasonCode();
                            lastRagReason = och.getRagReason();
                            // The plpc is refreshed for the new group. When image care does not
                            // cover it, the current entry's amounts are counted below.
                            plpc = (this.hasImageCare || this.hasEasyCare) ? pdProductListPerCustomer.getProductListPerCustomerWithMaxImageCare(invoiceHeader.getInvoiceDate(), customer.getID(), lastProduct.getID(), lastSize.getID(), false, true) : null;

                            if (!this.hasImageCare || plpc == null || (plpc.getImageCare() != 4
                                    && plpc.getImageCare() != 5 && plpc.getImageCare() != 6 && plpc.getImageCare() != 7))
                            {
                                if (och.getWearerEmployment() != null)
                                {
                                    amountWE += och.getAmount();
                                    billQtyWE += och.getQuantity();
                                }
                                else
                                {
                                    amount += och.getAmount();
                                    billQty += och.getQuantity();
                                }
                            }
                        }
                    }
                    else
                    {
                        if (!this.skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES && ochTypeChanged)
                        {
                            // Easy care with an active insurance start and image care 4 to 7 still
                            // writes a line, but with a zero amount or quantity, when the reason
                            // code or rag reason has no residual insurance charge.
                            chargeZeroAmountForEasyCare = hasEasyCare && (customer.getGarmentInsurance() == 4
                                    || customer.getGarmentInsurance() == 6
                                    || customer.getGarmentInsurance() == 7
                                    || customer.getGarmentInsurance() == 5)
                                    && ABSUtil.compareSQLDates(customer.getInsuranceStartDate(), invoiceHeader.getInvoiceDate()) <= 0
                                    && plpc != null && (plpc.getImageCare() == 4 || plpc.getImageCare() == 6
                                    || plpc.getImageCare() == 5 || plpc.getImageCare() == 7)
                                    && (lastReasonCode.getChargeResidualInsurance() == 0 || lastRagReason.getChargeResidualInsurance() == 0);

                            // Wearer-bound totals take priority. In this case the non-wearer
                            // totals of the same group are not written in this branch.
                            if (billQtyWE > 0 && lastWEmp != null)
                            {
                                ///create previous line
                                if (chargeZeroAmountForEasyCare)
                                    amountWE = 0;
                                createRemainValueProductInvoiceLine(proxyPL, logProcessing, invoiceHeader, lastProduct, lastSize, lastWEmp, billQtyWE, amountWE, price,
                                        specialCharges, custSpecChargeAmounts, lastLineNumber, processBU.getID());
                                lastLineNumber++;
                                //reset remaing values
                                billQtyWE = 0;
                                amountWE = 0;
                            }
                            else
                            {
                                // A zero-quantity line is written only in the easy care
                                // zero-charge case.
                                if (billQty != 0 || chargeZeroAmountForEasyCare)
                                {
                                    if (chargeZeroAmountForEasyCare)
                                        billQty = 0;

                                    //create previous line
                                    createProductInvoiceLine(proxyPL, invoiceLineTypes[10],
                                            invoiceHeader, null, null, null,
                                            code, description, plpc != null ? plpc.getBillingMethod() : 0, 0, price, 0.0, (int) billQty, (int) billQty, 0, true, null,
                                            null, specialCharges, custSpecChargeAmounts, 0.0, processBU.getID(), plpc);
                                    lastLineNumber++;
                                    //reset remaing values
                                    billQty = 0;
                                    amount = 0;
                                }
                            }

                            // start a new group
                            lastWEmp = och.getWearerEmployment();
                            lastProduct = och.getProduct();
                            lastSize = och.getSizeDefinition();
                            processBU = och.getProcessBusinessUnit();
                            lastOCH = och;
                            lastReasonCode = och.getReasonCode();
                            lastRagReason = och.getRagReason();
                            plpc = (this.hasImageCare || this.hasEasyCare) ? pdProductListPerCustomer.getProductListPerCustomerWithMaxImageCare(invoiceHeader.getInvoiceDate(), customer.getID(), lastProduct.getID(), lastSize.getID(), false, true) : null;
                        }

                        // add the current och to the running group totals
                        if (!excludeBP) {
                        	if (och.getWearerEmployment() != null)
                        	{
                                amountWE += och.getAmount();
                                billQtyWE += och.getQuantity();
                        	}
                        	else
                        	{
                        		amount += och.getAmount();
                        		billQty += och.getQuantity();
                        	}
                        }
                    }
                }
                showDebugMessage(proxyPL, logProcessing, 6, och.getID() + "wEmp="
                        + (och.getWearerEmployment() == null ? 0L : och.getWearerEmployment().getID())
                        + ", product="
                        + (och.getProduct() == null ? 0L : och.getProduct().getID())
                        + ", size="
                        + (och.getSizeDefinition() == null ? 0L : och.getSizeDefinition().getID())
                        + ", RESVAL="
                        + (och.getResidualValue() == -999 ? 0.0 : och.getResidualValue())
                        + ", QTY="
                        + och.getQuantity()
                        + ", PERC="
                        + och.getToBeChargePercentage()
                        + ", STATUS="
                        + och.getStatus());
            }

            // check the billing day again for the last group
            if (deliveryDaysUS && directInvoiceHandlingCharges == 2
                    && plpc != null && !plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()))
            {
                showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer().getNumber() + ": " + "Product list per customer has no billing day: " + "Product " +
                        plpc.getProduct().getCode() + ", Size " +
                        plpc.getSizeDefinition().getCode());
                skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;
            }

            // create last product line, this is the last processed och
            boolean isBypassCustomerInsurance = lastOCH.getRagReason() != null && lastOCH.getRagReason().isBypassCustomerInsurance();
            if (this.skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES
                    || (!isBypassCustomerInsurance && this.hasImageCare && plpc != null && (plpc.getImageCare() == 4
                    || plpc.getImageCare() == 5 || plpc.getImageCare() == 6 || plpc.getImageCare() == 7)))
            {
                lastOCH.setStatus(1);
            }
            else
            {
                // Same easy care zero-charge rule as in the loop, applied to the final group.
                boolean chargeZeroAmountForEasyCare = hasEasyCare && (customer.getGarmentInsurance() == 4
                        || customer.getGarmentInsurance() == 6
                        || customer.getGarmentInsurance() == 7
                        || customer.getGarmentInsurance() == 5)
                        && ABSUtil.compareSQLDates(customer.getInsuranceStartDate(), invoiceHeader.getInvoiceDate()) <= 0
                        && plpc != null && (plpc.getImageCare() == 4 || plpc.getImageCare() == 6
                        || plpc.getImageCare() == 5 || plpc.getImageCare() == 7)
                        && (lastReasonCode.getChargeResidualInsurance() == 0 || lastRagReason.getChargeResidualInsurance() == 0);

                // create remaining value line for previous employee
                if (billQtyWE > 0 && lastWEmp != null)
                {
                    if (chargeZeroAmountForEasyCare)
                        amountWE = 0;
                    createRemainValueProductInvoiceLine(proxyPL, logProcessing, invoiceHeader, lastProduct, lastSize, lastWEmp, billQtyWE, amountWE, price,
                            specialCharges, custSpecChargeAmounts, lastLineNumber, processBU.getID());
                    lastLineNumber++;
                }
                else
                {
                    if (billQty != 0 || chargeZeroAmountForEasyCare)
                    {
                        if (chargeZeroAmountForEasyCare)
                            billQty = 0;

                        //create last line
                        InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, invoiceLineTypes[10],
                                invoiceHeader, null, null, null,
                                code, description, plpc != null ? plpc.getBillingMethod() : 0, 0, price, 0.0, (int) billQty, (int) billQty, 0, true, null,
                                null, specialCharges, custSpecChargeAmounts, 0.0, processBU.getID(), plpc);

                        //the remark must be e.g.. "(Product, Size)=(LCCA0014, BLUDI9902),...", cut to 300 characters
                        if (!remark.equals(""))
                        {
                            // substring(1) drops the leading comma. The result is cut to 300
                            // characters.
                            invLine.setRemark("(Product, Size)=" + remark.substring(1));
                            if (invLine.getRemark().length() > 300)
                                invLine.setRemark(invLine.getRemark().substring(0, 300));
                        }

                        // Only this final non-wearer line gets its amount, price and line number
                        // set here. Lines written inside the loop get them from the create calls.
                        invLine.setAmount(ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
                        invLine.setPrice(price);
                        // The counter is incremented before it is assigned, so this line takes the
                        // next free number.
                        lastLineNumber++;
                        invLine.setLineNumber(lastLineNumber);
                        invoiceHeader.getInvoiceLines().add(invLine);

                        // because we wait here with the creation of the invoice line till the last line was proceeded
                        // so, we must add the specialCharge lines here
                        addSpecialChargesToInvLine(invLine, specialCharges, custSpecChargeAmounts);

                    }
                }
            }
        }
        return lastLineNumber;
    }

	protected void createRemainValueProductInvoiceLine( ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, 
												InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDef,
												WearerEmployment wEmp, double billQtyWE, double amountWE, 
												double price, ArrayList specialCharges, Hashtable custSpecChargeAmounts, 
												int lastLineNumber, long processBU_ID) throws ServerArchipelException {	
		// If any exception is thrown in the lookup block, plpc stays null and processBU_ID keeps
		// the value it had. The billing day check then falls back to the customer level.
		ProductListPerCustomer plpc = null;
		try{
			loadProductFromList(product);
			loadSizeDefinitionFromList(sizeDef);
			updateStrDescription(product, invoiceHeader.getCustomer().getLanguage());
			updateStrDescription(sizeDef, invoiceHeader.getCustomer().getLanguage());
			fillPGDescription(invoiceHeader.getCustomer(), product.getProductGroup());
			plpc = pdProductListPerCustomer.getProductListPerCustomer(invoiceHeader.getInvoiceDate(), invoiceHeader.getCustomer().getID(), product.getID(), sizeDef.getID(), -1 );
			// -1 means no process business unit was supplied, so one is looked up for this
			// customer and product.
			if( processBU_ID == -1 ){
				processBU_ID = pdCustomerActivities.getProcessBUForProduct(invoiceHeader.getCustomer().getID(), product.getID());
			}
		}
		catch (Exception e){}

		// The residual value line is skipped when no billing day applies on the invoice date
		skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;
		// Residual value lines are only ever skipped when deliveryDaysUS is set and
		// directInvoiceHandlingCharges is 2. With any other setting the line is always created.
		if( deliveryDaysUS && directInvoiceHandlingCharges == 2 ){
			// A product list entry decides through its own billing days. Without one, the
			// customer's linen billing days decide instead.
			if( plpc != null ){
				if ( !plpc.isBilledOnDate( invoiceHeader.getInvoiceDate() ) ){
					showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer().getNumber() + ": " + "Product list per customer has no billing day: " + 
								"Product " + product.getCode() + ", Size " + sizeDef.getCode());
					skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;
				}						
			}
			else{
				if ( !invoiceHeader.getCustomer().isBilledLinenOnDate( invoiceHeader.getInvoiceDate() ) ){
					showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer().getNumber() + ": " + 
								" has no linen billing day: ");
					skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;
				}
			}
		}
		
		if( !skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES ){
			pdWearerEmploymentLink.loadRelatedInfoForInvoice(wEmp);
			showDebugMessage(proxyPL, logProcessing, 3, "Create line for product " + product.getCode() + ", size " + sizeDef.getCode() + ", wearer " + wEmp.getWearer().getWearerNumber() + ", billQty=" + billQtyWE + ", amount=" + amountWE);
						
			TaxGroup taxGroup = getTaxGroup(invoiceHeader.getCustomer(), 2, product.getID());
			// Without a product list entry, the line uses null custom code and description and 0
			// for the billing and soil count methods. Quantities are truncated to int, so a
			// billQtyWE of 2.7 bills 2.
			InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, invoiceLineTypes[10], invoiceHeader, product, sizeDef, null, plpc != null ? plpc.getCustomCode() : null, plpc != null ? plpc.getCustomDescription() : null, plpc != null ? plpc.getBillingMethod() : 0, plpc != null ? plpc.getSoilCountMethod() : 0, price, 0, (int)billQtyWE, (int)billQtyWE, 0, true, taxGroup, null, specialCharges, custSpecChargeAmounts, price, processBU_ID, plpc);
			invLine.setParentInvoiceLineType(invoiceLineTypes[1]);
			invLine.setWearerEmployment(wEmp);
			invLine.setAmount(amountWE);
			invLine.setPrice(price);
			// The counter is incremented before it is assigned, so the new line gets the number
			// after lastLineNumber.
			lastLineNumber++;
			invLine.setLineNumber(lastLineNumber);
			invoiceHeader.getInvoiceLines().add(invLine);
			
			addSpecialChargesToInvLine(invLine, specialCharges, custSpecChargeAmounts);
		}
	}
	
	
	/**
	 * Creates one lease line per SQLease with a non-zero quantity and returns the next free line
	 * number. Leases without a product list entry or a billing day are removed from sqLeaseLines
	 * itself, so the caller sees the shortened list.
	 */
	private int createSQLeaseLines( ProxyCallbackProgressListener proxyPL, Customer customer, InvoiceHeader invoiceHeader, ArrayList sqLeaseLines,
									ArrayList specialCharges, Hashtable custSpecChargeAmounts, int lastLineNumber )
	throws ServerArchipelException {
		// Replacement price lists (type 3) are fetched once and reused for every lease in the
		// loop.
		ArrayList replacementPriceLists =  pdPrices.getAllActivePriceLists(invoiceHeader.getCustomer(), 3, invoiceHeader.getInvoiceDate(), true );		
		showDebugMessage(proxyPL, logProcessing, 2, "Create sq lease lines");
		// A null or empty list returns the counter unchanged.
		if( sqLeaseLines == null || sqLeaseLines.size() == 0 ) {
			return lastLineNumber;
		}
		Iterator it = null;
		Product product = null;
		SizeDefinition sizeDef = null;
		String remark = "";
		TaxGroup taxGroup = null;
		double price = 0;
		int billQty = 0;
		InvoiceLineProduct invLine;
		WearerEmployment wEmp = null;
		for (it=sqLeaseLines.iterator(); it.hasNext();) {
			SQLease sqLease = (SQLease)it.next();
			showDebugMessage(proxyPL, logProcessing, 3, "Price=" + sqLease.getPrice() + ", QTY=" + sqLease.getQuantity());
			billQty = sqLease.getQuantity();			
			price = sqLease.getPrice();
			// Zero-quantity leases are skipped but stay in the list, unlike the removals below.
			if(billQty == 0) {
				continue;
			}
			wEmp = sqLease.getWearerEmployment();
			// Product data and the tax group are reloaded only when the product ID changes from
			// the previous lease. Consecutive leases of the same product therefore reuse the work.
			if( product == null || product.getID() != sqLease.getProduct().getID() ) {
				product = sqLease.getProduct();
				loadProductFromList(product);
				updateStrDescription(product, customer.getLanguage());
				fillPGDescription(customer, product.getProductGroup());
				taxGroup = getTaxGroup(customer, 2, product.getID());
			}
			if( sizeDef == null || sizeDef.getID() != sqLease.getSizeDefinition().getID() ){
				sizeDef = sqLease.getSizeDefinition();
				loadSizeDefinitionFromList(sizeDef);
				updateStrDescription(sizeDef, customer.getLanguage());
			}
			GenericPrice currentPrice = null;		
			double replacementPrice = 0;
			ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(invoiceHeader.getInvoiceDate(), invoiceHeader.getCustomer().getID(), product.getID(), sizeDef.getID(), -1, 5 );
			if (plpc == null){
				showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer() + ": " + 
						"Product list per customer not found for : " +  
						"Product " + product.getCode() + ", Size " + sizeDef.getCode() + ", billing method LEASE");
				it.remove();
				continue;
			}
			
			if ( !plpc.isBilledOnDate( invoiceHeader.getInvoiceDate() ) ){
				showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer() + ": " + "Product list per customer has no billing day: " + 
							"Product " + product.getCode() + ", Size " + sizeDef.getCode() + ", billing method LEASE");
				it.remove();
				continue;
			}
		
			// A blank custom code or description falls back to the product's code and description,
			// so the line always has a code.
			if( plpc.getCustomCode() == null || plpc.getCustomCode().trim().equals("") ){
				plpc.setCustomCode( product.getCode() );
			}
			if( ( plpc.getCustomDescription() == null || plpc.getCustomDescription().trim().equals("") ) && product.getStrDescription() != null ){
				plpc.setCustomDescription( product.getStrDescription() );
			}
			currentPrice = pdPrices.findPrice(3, replacementPriceLists, plpc, invoiceHeader.getInvoiceDate() );

			// With deliveryDaysUS, extend follows the billing day. That day was already checked
			// above, so extend is true here. Otherwise extend holds only for payment method 1.
			boolean extend = false;
			if( deliveryDaysUS ){
				extend = plpc.isBilledOnDate( invoiceHeader.getInvoiceDate() );
			}
			else{
				extend = invoiceHeader.getCustomer().getPaymentMethod() == 1;
			}
			// A missing replacement price is only warned about; the line is still created with
			// replacement price 0.
			if(currentPrice == null) {
				showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer() + ": " + "Replacement price not found for : " + 
								"Product " + product.getCode() + ", Size " + sizeDef.getCode());
			}
			else { 
				replacementPrice = currentPrice.getPrice();							
			}
			plpc.setProcessBU_ID( pdCustomerActivities.getProcessBUForProduct(invoiceHeader.getCustomer().getID(), product.getID()) );
			invLine = createProductInvoiceLine(proxyPL, invoiceLineTypes[22], invoiceHeader, product, sizeDef, null, plpc.getCustomCode(), plpc.getCustomDescription(), 5, 0, price, 0, billQty, billQty, 0, extend, taxGroup, null, specialCharges, custSpecChargeAmounts, replacementPrice, false, plpc.getProcessBU_ID() );
			addSpecialChargesToInvLine(invLine, specialCharges, custSpecChargeAmounts);
			// Here the current number is assigned first and incremented afterwards. The returned
			// value is therefore one past the last line written.
			invLine.setLineNumber(lastLineNumber);
			
			if(wEmp != null) {
				pdWearerEmploymentLink.loadRelatedInfoForInvoice(wEmp);
			}
			invLine.setWearerEmployment(wEmp);
			// Subtype 1 marks a line tied to a wearer employment, and 0 marks one that is not.
			invLine.setInvoiceLineSubType(wEmp != null ? 1 : 0);
			lastLineNumber++;			
			invoiceHeader.getInvoiceLines().add(invLine);
		}
		return lastLineNumber;
	}
	
	/**
	 * Creates one stock charge line per process business unit. Keys must be Long and values
	 * Double, or the casts below throw. Hashtable gives no iteration order, so the order of the
	 * line numbers across business units is not fixed.
	 */
	private int createSQStockChargeLine(ProxyCallbackProgressListener proxyPL, Customer customer, InvoiceHeader invoiceHeader, Hashtable sqStockChargeQuantityPerBU,
										ArrayList specialCharges, Hashtable custSpecChargeAmounts, int lastLineNumber  )
	throws ServerArchipelException {
		Iterator it = sqStockChargeQuantityPerBU.keySet().iterator();
		TaxGroup taxGroup = null;
		Hashtable taxGroupPerInvoiceLineSubtype = pdTaxGroup.getTaxGroupPerInvoiceLineSubType(customer.getCountry().getID());
		if( taxGroupPerInvoiceLineSubtype != null &&  taxGroupPerInvoiceLineSubtype.size() > 0 ){
			// The key combines invoice line type 23 with subtype 0. If it is absent or the table
			// is empty, the generic lookup below is used.
			String key = "23*0";
			taxGroup = (TaxGroup) taxGroupPerInvoiceLineSubtype.get(key);
		}
		if( taxGroup == null ){
			taxGroup = getTaxGroup(customer, 4, 23L );
		}				
		double price = 0;
		// The stock charge price is looked up once per invoice date and shared by all business
		// units.
		IPOPrice poPrice = pdCustomerStockChargePrice.getActualPrice(invoiceHeader.getCustomer().getID(), invoiceHeader.getInvoiceDate());
		price = 0;

		while( it.hasNext() ){
			long processBU_ID = (Long)it.next();
			double billQty = (Double)sqStockChargeQuantityPerBU.get(processBU_ID);			
			showDebugMessage(proxyPL, logProcessing, 2, "Create sq stock charge line, quantity = " + billQty);
			// Without a price, the line is still created, with price 0 and amount 0.
			if( poPrice == null){
				showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer() + ": " + "Customer stock charge price not found. ");
			} else {
				price = poPrice.getPrice();
				showDebugMessage(proxyPL, logProcessing, 3, "Price=" + price + ", QTY=" + billQty);
			}
			// The amount is rounded to the currency's invoice decimals. For example, 1.25 × 3 =
			// 3.75 with 2 decimals, and 0.333 × 3 = 0.999 becomes 1.00.
			double amount = ABSUtil.round(price * billQty, invoiceHeader.getCurrency().getInvoiceAmountDecimals());

			InvoiceLine invLine = createVariousInvoiceLine(invoiceLineTypes[23], invoiceHeader, "", getInvLineDescription(invoiceLineTypes[23], invoiceHeader.getCustomer().getLanguage()),
															amount, 0, true, taxGroup, null, null, price, null, null, processBU_ID);
			invLine.setBilledQty(billQty);
			invLine.setLineNumber(lastLineNumber);
			lastLineNumber++;
			invoiceHeader.getInvoiceLines().add(invLine);				
		}
		return lastLineNumber;
	}
	
	protected int createInsuranceLine_PricePerCustomer(ProxyCallbackProgressListener proxyPL, int invInCirc, Customer customer, InvoiceHeader invoiceHeader, 
					ArrayList specialCharges, Hashtable custSpecChargeAmounts, int lastLineNumber )
	throws ServerArchipelException {		
		// Convenience overload with no product list entry, which yields a customer-level insurance
		// line.
		return createInsuranceLine_PricePerCustomer( proxyPL,
				 								invInCirc,  customer,  invoiceHeader, 
				 								specialCharges,  custSpecChargeAmounts,  lastLineNumber,  null );		 
	}
	
	protected int createInsuranceLine_PricePerCustomer(ProxyCallbackProgressListener proxyPL, int invInCirc, Customer customer, 
							InvoiceHeader invoiceHeader, ArrayList specialCharges, Hashtable custSpecChargeAmounts, 
							int lastLineNumber, ProductListPerCustomer plpc )
	throws ServerArchipelException {
		// Convenience overload with no wearer employment.
		return createInsuranceLine_PricePerCustomer( proxyPL, invInCirc,  customer, 
													invoiceHeader,  specialCharges,  custSpecChargeAmounts, 
													 lastLineNumber,  plpc,  null );
	}	
	
	/** Create insurance line price per customer
	 * @param proxyPL proxy progressListener
	 * @param invInCirc item in circulation
	 * @param customer customer info
	 * @param invoiceHeader invoice header
	 * @param specialCharges list with special charges
	 * @param custSpecChargeAmounts amounts per special charge
	 * @param lastLineNumber last line number
	 * @param plpc product list per customer info
	 * @param wEmp wearer employment info
	 * @return int last line number
	 * @throws ServerArchipelException server archipel exception
	 */
	protected int createInsuranceLine_PricePerCustomer(ProxyCallbackProgressListener proxyPL, int invInCirc, Customer customer, 
			InvoiceHeader invoiceHeader, ArrayList specialCharges, Hashtable custSpecChargeAmounts, 
			int lastLineNumber, ProductListPerCustomer plpc, WearerEmployment wEmp )
	throws ServerArchipelException {
		InvoiceLineProduct invLineProduct;
		// -999 marks a price that was not found
		Double price = null;		
		if( plpc != null ){
			GenericPrice gwp = pdPrices.findInsurancePrice(customer.getID(),  plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
				 											invoiceHeader.getInvoiceDate(), hasImageCare );
			// Both branches put -999 in place of a missing price, and checkInvoiceLineData
			// receives that value.
			price = gwp == null ? -999d: gwp.getPrice();
		}
		else{
			IPOPrice priceI = pdCustomerInsurancePrice.getActualPrice(customer.getID(), invoiceHeader.getInvoiceDate());
			price = priceI == null ? -999d: priceI.getPrice();
		}
		ArrayList infoForInsuranceLine = getInfoForInsurance(invoiceHeader.getCustomer().getLanguage(), invoiceHeader.getCustomer().getGarmentInsurance(), plpc != null ? plpc.getImageCare() : 0 );
		int invLineSubType = (Integer)infoForInsuranceLine.get(0);
		String description = (String)infoForInsuranceLine.get(1); 								
		// Subtype 0 means the insurance kind could not be determined, and the description says so.
		if(invLineSubType == 0) {
			description = "Insurance unknown !!!";
		}		
		invLineProduct = null;
		if( plpc == null ){
			if (checkInvoiceLineData(proxyPL, null, null, null, price, invInCirc, "Insurance", customer.getNumber() )) {		
				// Without a product list entry, the line is booked on the customer's default
				// business unit.
				invLineProduct = createEmptyPInvoiceLine(proxyPL, invoiceLineTypes[11], null, description, invoiceHeader, invInCirc, price, 0, true, null, specialCharges, custSpecChargeAmounts, invoiceHeader.getCustomer().getDefaultBU().getID() );
			}
		}
		else{
			boolean tempDelStopDefined = false;
			// A temporary delivery stop for rent bills the insurance with quantity 0. It applies
			// only with image or easy care, an image care product, setting 1 and deliveryDaysUS.
			if( (hasImageCare || hasEasyCare ) && plpc.getImageCare() != 0 && bm2TemporaryStopRentSetting == 1 && deliveryDaysUS ){
				tempDelStopDefined = pdTemporaryDeliveryStop.hasTempDelStopForRent(customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), -1, invoiceHeader.getInvoiceDate() );
				if( tempDelStopDefined ){
					invInCirc = 0;
				}
			}
			if ( checkInvoiceLineData(proxyPL, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), price, invInCirc, "Insurance", customer.getNumber() )) {		
				TaxGroup taxGroup = getTaxGroup(customer, 2, plpc.getProduct().getID());
				invLineProduct = createProductInvoiceLine(proxyPL, invoiceLineTypes[11], invoiceHeader, plpc.getProduct(), 
							plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getProduct().getCode(), description, plpc.getBillingMethod(), 
							0, price, 0, 0, invInCirc, invInCirc, true, taxGroup, null, specialCharges, custSpecChargeAmounts, 0, plpc.getProcessBU_ID(), plpc );
				if( wEmp != null ){
					pdWearerEmploymentLink.loadRelatedInfoForInvoice(wEmp); 
					invLineProduct.setWearerEmployment(wEmp);	
				}
			}
		}
		// Only a line that passed checkInvoiceLineData is numbered and added. Otherwise the
		// counter is returned unchanged.
		if (invLineProduct != null) {			
			lastLineNumber++;
			invLineProduct.setLineNumber(lastLineNumber);
			invoiceHeader.getInvoiceLines().add(invLineProduct);
			invLineProduct.setInvoiceLineSubType(invLineSubType);
		}			
		return lastLineNumber;		
	}
	
	
	/**
	 * Lines with a price found are grouped by GeneralInsurancePrice, so grouping depends on that
	 * class's equals and hashCode. For example, quantities 4 and 6 under the same price give one
	 * line of 10.
	 */
	protected int createInsuranceLines_PricePerProduct(ProxyCallbackProgressListener proxyPL, ArrayList insuranceLinesPerPSFM, Customer customer, InvoiceHeader invoiceHeader, ArrayList specialCharges, Hashtable custSpecChargeAmounts,
			int lastLineNumber) throws ServerArchipelException {
		showDebugMessage(proxyPL, logProcessing, 2, "Create insurance lines defined on product level");
		Hashtable insuranceInfoPerPrice = new Hashtable();				
		Iterator it = insuranceLinesPerPSFM.iterator();
		GeneralInsurancePrice generalInsurancePrice;
		ArrayList currentList = null;
		CustomerProdSizeFM custProdSizeFM;

		while (it.hasNext()) {
			custProdSizeFM = (CustomerProdSizeFM) it.next();
			generalInsurancePrice = (GeneralInsurancePrice)pdPrices.findPrice(9, custProdSizeFM, invoiceHeader.getInvoiceDate());
			if (generalInsurancePrice != null) {
				// Collect the quantities per insurance price, one line per price is created below
				currentList = (ArrayList) insuranceInfoPerPrice.get(generalInsurancePrice);
				if (currentList == null) {
					currentList = new ArrayList();					
				}
				// Putting the same list again is harmless. It stores a newly created list the
				// first time a price is seen.
				insuranceInfoPerPrice.put(generalInsurancePrice, currentList);
				currentList.add(Integer.valueOf(custProdSizeFM.getQty()));
			} 
			else {
				// Entries without a price get their own line immediately with price -999. These
				// lines come before all grouped lines.
				lastLineNumber = createInsuranceLine_PricePerProduct(proxyPL, customer, invoiceHeader, custProdSizeFM.getProduct(), custProdSizeFM.getSizeDefinition(), custProdSizeFM.getFinishingMethod(), custProdSizeFM.getQty(), -999, specialCharges, custSpecChargeAmounts, lastLineNumber);
			}
		}
		// Hashtable key order is not fixed, so the numbering order of the grouped lines is
		// arbitrary.
		Enumeration enumIter = insuranceInfoPerPrice.keys();
		while (enumIter.hasMoreElements()) {
			generalInsurancePrice = (GeneralInsurancePrice) enumIter.nextElement();
			currentList = (ArrayList) insuranceInfoPerPrice.get(generalInsurancePrice);
			int quantity = 0;
			for (Iterator itQty = currentList.iterator(); itQty.hasNext();) {
				quantity += ((Integer) itQty.next()).intValue();
			}
			if (checkInvoiceLineData(proxyPL, generalInsurancePrice.getProduct(), generalInsurancePrice.getSizeDefinition(), generalInsurancePrice.getFinishingMethod(), generalInsurancePrice.getPrice(), quantity, "Insurance", customer.getNumber() )) {
				lastLineNumber = createInsuranceLine_PricePerProduct(proxyPL, customer, invoiceHeader, generalInsurancePrice.getProduct(), generalInsurancePrice.getSizeDefinition(), generalInsurancePrice.getFinishingMethod(), quantity, generalInsurancePrice.getPrice(), specialCharges, custSpecChargeAmounts, lastLineNumber);
			}
		}
		return lastLineNumber;
	}

//	EXTRA methods
	
	protected int createInsuranceLine_PricePerProduct(ProxyCallbackProgressListener proxyPL, Customer customer, InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDefinition,
			FinishingMethod finishingMethod, int quantity, double price, ArrayList specialCharges, Hashtable custSpecChargeAmounts,
			int lastLineNumber) throws ServerArchipelException {
		loadProductFromList(product);
		loadSizeDefinitionFromList(sizeDefinition);
		loadFinishingMethodFromList(finishingMethod);
		
		showDebugMessage(proxyPL, logProcessing, 3, new StringBuilder("Create Insurance Line Per Product ").append(product.getCode())
				.append(", ").append(sizeDefinition.getCode()).append(", ").append(finishingMethod.getCode()).toString());
		// Invalid data skips the insurance line without raising an error. The unchanged line
		// number is returned so numbering stays contiguous.
		if (checkInvoiceLineData(proxyPL, product, sizeDefinition, finishingMethod, price, quantity, "Insurance Price", customer.getNumber())
				== false)
			return lastLineNumber;

		TaxGroup taxGroup = getTaxGroup(customer, 2, product.getID());

        updateStrDescription(product, customer.getLanguage());
        updateStrDescription(sizeDefinition, customer.getLanguage());
        updateStrDescription(finishingMethod, customer.getLanguage());
        fillPGDescription(customer, product.getProductGroup());
		String code = product.getCode();
		String description = product.getStrDescription();

		ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(
				invoiceHeader.getInvoiceDate(), customer.getID(), product.getID(), sizeDefinition.getID(), finishingMethod.getID());
		if (plpc!= null) {
			// A custom code or description replaces the product's own only when it is non-blank.
			// Whitespace-only values fall back to the product code and description.
			if (plpc.getCustomCode() != null && !plpc.getCustomCode().trim().equals(""))
				code = plpc.getCustomCode();
			if (plpc.getCustomDescription() != null && !plpc.getCustomDescription().trim().equals(""))
				description = plpc.getCustomDescription();
		}
		
		// The price factor is forced to 1 on the shared FinishingMethod object, so an insurance
		// price is never scaled by the finishing method. This change stays on the object for any
		// later use of it in the same run.
		finishingMethod.setPriceFactor(1);
		long processBU_ID = pdCustomerActivities.getProcessBUForProduct(customer.getID(), product.getID());
		InvoiceLineProduct invoiceLine = createProductInvoiceLine(proxyPL, invoiceLineTypes[11], invoiceHeader, product,
				sizeDefinition, finishingMethod, code, description,
				((plpc!= null) ? plpc.getBillingMethod() : 0), 0, price, 0.0, 0, quantity, 0,
				true, taxGroup, null, specialCharges, custSpecChargeAmounts, 0.0, processBU_ID);

		// Line numbers are handed out sequentially by the caller. Each method returns the last
		// number it used, whether or not it added a line, so the returned value must be passed
		// into the next call.
		lastLineNumber++;
		invoiceLine.setLineNumber(lastLineNumber);
		invoiceHeader.getInvoiceLines().add(invoiceLine);

		return lastLineNumber;
	}

	/**
	 * Produces one extra product line for each entry derived from the delivery notes. The lines in
	 * deliveryNotes are consumed as they are matched.
	 */
	private int processDeliveryNoteLines(ProxyCallbackProgressListener proxyPL, Customer customer, InvoiceHeader invoiceHeader,
			int lastLineNumber, ArrayList deliveryNotes , Hashtable custSpecChargeAmounts, ArrayList [] invLineTypeCustSpecCharges
			) throws ServerArchipelException {
		// The price lists are loaded once, before the loop, using the invoice end date. Category 1
		// is used for wash prices and discounts, and category 4 for sales prices. Every entry that
		// getDummyPLPC returns is resolved against these same lists.
		ArrayList wPriceLists = pdPrices.getAllActivePriceLists(invoiceHeader.getCustomer(), 1, invoiceHeader.getEndDate(), true);
		ArrayList wDiscountLists = pdPrices.getAllActivePriceLists(invoiceHeader.getCustomer(), 1, invoiceHeader.getEndDate(), false);
		ArrayList sPriceLists = pdPrices.getAllActivePriceLists(invoiceHeader.getCustomer(), 4, invoiceHeader.getEndDate(), true);
		// A null list is logged as -1 so that it can be distinguished from an empty list.
		showDebugMessage(proxyPL, logProcessing, 3, new StringBuilder("Number of Wash Price Lists=")
				.append((wPriceLists == null) ? -1 : wPriceLists.size()).toString());
		showDebugMessage(proxyPL, logProcessing, 3, new StringBuilder("Number of Wash Discount Lists=")
				.append((wDiscountLists == null) ? -1 : wDiscountLists.size()).toString());
		showDebugMessage(proxyPL, logProcessing, 3, new StringBuilder("Number of Sales Price Lists=")
				.append((sPriceLists == null) ? -1 : sPriceLists.size()).toString());

		ProductListPerCustomer plpc = getDummyPLPC(deliveryNotes, invoiceHeader.getCustomer(), invoiceHeader.getEndDate(),
				wPriceLists, wDiscountLists, sPriceLists, false);
		// The loop ends only when getDummyPLPC returns null. processDummyPLPC strips the matched
		// lines from the delivery notes on each pass, which is what lets the next getDummyPLPC
		// call yield a different entry or null.
		while (plpc != null) {
			showDebugMessage(proxyPL, logProcessing, 3, new StringBuilder("PROCESS EXTRA ").append(plpc.getProduct().getCode()).append(", ")
					.append(plpc.getSizeDefinition().getCode()).append(", ").append(plpc.getFinishingMethod().getCode()).toString());

			lastLineNumber = processDummyPLPC(proxyPL, customer, invoiceHeader, lastLineNumber, plpc,
					deliveryNotes, custSpecChargeAmounts, invLineTypeCustSpecCharges);

			plpc = getDummyPLPC(deliveryNotes, invoiceHeader.getCustomer(), invoiceHeader.getEndDate(),
					wPriceLists, wDiscountLists, sPriceLists, false);
		}

		return lastLineNumber;
	}

	private int processDummyPLPC(ProxyCallbackProgressListener proxyPL,
			Customer customer, InvoiceHeader invoiceHeader, int lastLineNumber, ProductListPerCustomer plpc,
			ArrayList deliveryNotes, Hashtable custSpecChargeAmounts, ArrayList [] invLineTypeCustSpecCharges
			) throws ServerArchipelException {
		int deliveredAmount = 0;
        PackingNote deliveryNote;
        ArrayList deliveryNoteLines;
        PackingNoteLine delNoteLine;
		if (deliveryNotes != null) {
			Iterator it = deliveryNotes.iterator();
			while (it.hasNext()) {
				deliveryNote = (PackingNote) it.next();
				deliveryNoteLines = deliveryNote.getAllPackingNoteLines();
				if (deliveryNoteLines != null) {
					Iterator itDelNoteLines = deliveryNoteLines.iterator();
					while (itDelNoteLines.hasNext()) {
						delNoteLine = (PackingNoteLine) itDelNoteLines.next();
						if (lineBelongToPLPC(plpc, delNoteLine.getProduct(), delNoteLine.getSizeDefinition(),
								delNoteLine.getFinishingMethod())){
							// Billed quantity is delivered minus every free or excluded part. For
							// example, 50 delivered with 5 first issue, 3 active season, 2
							// delivered cog and 0 pool gives 40 billed. The result can be negative
							// if the deductions exceed the amount delivered.
							deliveredAmount += delNoteLine.getDeliveredAmount() - delNoteLine.getNoChargeFirstIssue()
									- delNoteLine.getNoChargeActiveSeason() - delNoteLine.getDeliveredCogQty() -
									delNoteLine.getNoChargeGDDeliveryForPool();
							showDebugMessage(proxyPL, logProcessing, 5, new StringBuilder("Delivery Note=")
									.append(deliveryNote.getNoteNumber()).append(", DeliveredAmount=").append(deliveredAmount).toString());
							// Removing the matched line from its delivery note means a later
							// getDummyPLPC call cannot pick it up again, so each packing note line
							// is counted toward at most one product list entry; the caller's
							// deliveryNotes are modified in place.
							itDelNoteLines.remove();
						}
					}
				}
			}
		}
		showDebugMessage(proxyPL, logProcessing, 4, new StringBuilder("DeliveredAmount=").append(deliveredAmount).toString());

		// merchandise type 3 is billed as sales, everything else as wash
		GenericPrice gp = plpc.getCurrentPrice((plpc.getProduct().getTypeOfMerchandise() != 3)?1:4);
		// Discounts are looked up only for wash pricing. Sales merchandise is always billed
		// without a discount.
		GenericDiscount gd = null;
		if (plpc.getProduct().getTypeOfMerchandise() != 3)
			gd = plpc.getCurrentDiscount(1);
		// A missing price is passed to the check as -999.0 so that it can be told apart from a
		// real zero price. Lines that fail the check are skipped, and the line number is left
		// unchanged.
		if (checkInvoiceLineData(proxyPL, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
				((gp == null) ? -999.0 : gp.getPrice()),
				deliveredAmount,
				((plpc.getProduct().getTypeOfMerchandise() != 3)? "Wash" : "Sales"), customer.getNumber()) == false)
			return lastLineNumber;

		// The invoice line type index must match the one used when the line is created below: 5
		// for sales merchandise, 2 for everything else. Otherwise an undefined type could be
		// indexed into invoiceLineTypes.
		if (plpc.getProduct().getTypeOfMerchandise() == 3) {
			if (isInvoiceLineTypeDefined(5) == false)
				return lastLineNumber;
		} else {
			if (isInvoiceLineTypeDefined(2) == false)
				return lastLineNumber;
		}

		TaxGroup taxGroup = getTaxGroup(customer, 2, plpc.getProduct().getID());
		ArrayList specialCharges = getApplicableCharges(customer,
				pdProductFinishingMethod.loadRelatedSpecialCharges(plpc.getProduct().getID(), plpc.getFinishingMethod().getID(),
						0));
		InvoiceLineProduct washInvoiceLine = createProductInvoiceLine(proxyPL, invoiceLineTypes[
		                                                                                        ((plpc.getProduct().getTypeOfMerchandise() != 3)?
																								2 : 5)],
				invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), null, null,
				0, 0,
				((gp == null) ? 0.0 : gp.getPrice()), ((gd == null) ? 0.0 : gd.getDiscount()), deliveredAmount, deliveredAmount, 0,
				(deliveryDaysUS)? true : (customer.getPaymentMethod() == 1),
				taxGroup, null, PersistentObject.union(specialCharges, invLineTypeCustSpecCharges[2]),
				custSpecChargeAmounts, -999.0, plpc.getProcessBU_ID(), plpc);

		lastLineNumber++;
		washInvoiceLine.setLineNumber(lastLineNumber);
		invoiceHeader.getInvoiceLines().add(washInvoiceLine);

		return lastLineNumber;
	}


	private int processWeighingCategoryPerCustomer(
			ProxyCallbackProgressListener proxyPL, Customer customer, InvoiceHeader invoiceHeader,
			int lastLineNumber, WeighingCategoryPerCustomer wcpc, ArrayList deliveryNotes, ArrayList soilTickets,
			ArrayList cleanTickets,
			Hashtable custSpecChargeAmounts) throws ServerArchipelException {

		// Invoice method 1 produces no weighing line here. Any method other than 1, 2 or 3 reaches
		// the price check with billedQty 0 and invoice line type still null.
		if (wcpc.getInvoiceMethod() == 1) {
			return lastLineNumber;
		}

		double billedQty = 0;
		InvoiceLineType invoiceLineType = null;
		// invoice method 2: billed on soil tickets
		if (wcpc.getInvoiceMethod() == 2) {
			billedQty = getWCategNetAmount(wcpc.getWeighingCategory(), soilTickets);
			if (isInvoiceLineTypeDefined(3) == false)
				return lastLineNumber;
		}

		// invoice method 3: billed on clean tickets plus delivered containers
		if (wcpc.getInvoiceMethod() == 3) {
			billedQty = getWCategNetAmount(wcpc.getWeighingCategory(), cleanTickets);
			if (isInvoiceLineTypeDefined(4) == false)
				return lastLineNumber;
			if (deliveryNotes != null && deliveryNotes.size() != 0) {
				Iterator it = deliveryNotes.iterator();
				while (it.hasNext()) {
					PackingNote pn = (PackingNote) it.next();
					if (pn.getAllPNContainers() != null && pn.getAllPNContainers().size() != 0) {
						Iterator itPNC = pn.getAllPNContainers().iterator();
						while (itPNC.hasNext()) {
							PackingNoteContainer pnc = (PackingNoteContainer) itPNC.next();
							if (pnc.getWeighingCategory() != null && pnc.getWeighingCategory().getID() ==
									wcpc.getWeighingCategory().getID()) {
								// Net weight is gross minus tare. For example, 120.5 gross and
								// 20.5 tare adds 100.0 to the clean ticket quantity.
								billedQty += pnc.getGrossWeight() - pnc.getTareWeight();
								// Removing the container keeps its net weight from being billed
								// again for another weighing category entry over the same delivery
								// notes. The packing notes themselves are modified.
								itPNC.remove();
							}
						}
					}


				}
			}
		}

		// The weighing price is checked against the quantity accumulated for the chosen invoice
		// method. A category with nothing billable can be skipped by this check.
		if (checkInvoiceLineData(proxyPL, wcpc.getWeighingCategory(), wcpc.getCurrentPriceValue(0), billedQty) ==
			false)
			return lastLineNumber;

		TaxGroup taxGroup = getTaxGroup(customer, 3, wcpc.getWeighingCategory().getID());

		InvoiceLineProduct weighingInvLine = createWeighingInvoiceLine(proxyPL,
			(wcpc.getInvoiceMethod() == 2),
				invoiceHeader, wcpc, billedQty,
				(deliveryDaysUS)? customer.isBilledLinenOnDate(invoiceHeader.getInvoiceDate())
						: customer.getPaymentMethod() == 1,
						taxGroup,
				getApplicableCharges(customer, pdSpecialCharge.loadRelatedChildren(
						"select WEIGHINGCATEGORY_ID, SPECIALCHARGE_ID, SYSTEMUSER_ID, TIMESTAMP  " +
						"from WEIGHINGCATEGORYCHARGE where WEIGHINGCATEGORY_ID = ?", wcpc.getWeighingCategory().getID(),
						"obvatia.bl.billing.SpecialCharge")),
			custSpecChargeAmounts, customer.getLanguage(),
			pdCustomerActivities.getProcessBUForWeighingCategory(customer.getID(), wcpc.getWeighingCategory().getID()));

		lastLineNumber++;
		weighingInvLine.setLineNumber(lastLineNumber);
		invoiceHeader.getInvoiceLines().add(weighingInvLine);

		return lastLineNumber;
	}


//	UTILITY methods

	private InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader,
			Product product, SizeDefinition sizeDefinition, FinishingMethod finMethod, String customCode,
			String customDescription, int billingMethod, int soilCountMethod, double price, double discount, int deliveredQty,
			int billedQty, int inventoryQty, boolean extend, TaxGroup taxGroup, TurnoverGroup turnoverGroup,
			ArrayList specialCharges, Hashtable custSpecChargeAmounts, double replacePrice, long processBU_ID) throws
			ServerArchipelException {
		// This overload and the others in the chain fill in defaults and end in the full variant:
		// special charges are added to the line, and when no plpc is given it is null. The final
		// call always passes false as its last argument.
		return createProductInvoiceLine(proxyPL, invoiceLineType, invoiceHeader, product, sizeDefinition, finMethod,
				customCode, customDescription, billingMethod, soilCountMethod, price, discount, deliveredQty, billedQty, inventoryQty,
				extend, taxGroup, turnoverGroup, specialCharges, custSpecChargeAmounts, replacePrice, true, processBU_ID, null);
	}

	private InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader,
			Product product, SizeDefinition sizeDefinition, FinishingMethod finMethod, String customCode,
			String customDescription, int billingMethod, int soilCountMethod, double price, double discount, int deliveredQty,
			int billedQty, int inventoryQty, boolean extend, TaxGroup taxGroup, TurnoverGroup turnoverGroup,
			ArrayList specialCharges, Hashtable custSpecChargeAmounts, double replacePrice, boolean addSpecialChargesToLine,
			long processBU_ID) throws ServerArchipelException {
		return createProductInvoiceLine(proxyPL, invoiceLineType, invoiceHeader, product, sizeDefinition, finMethod,
				customCode, customDescription, billingMethod, soilCountMethod, price, discount, deliveredQty, billedQty, inventoryQty,
				extend, taxGroup, turnoverGroup, specialCharges, custSpecChargeAmounts, replacePrice, addSpecialChargesToLine,
				processBU_ID, null);
	}

	private InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader,
			Product product, SizeDefinition sizeDefinition, FinishingMethod finMethod, String customCode,
			String customDescription, int billingMethod, int soilCountMethod, double price, double discount, int deliveredQty,
			int billedQty, int inventoryQty, boolean extend, TaxGroup taxGroup, TurnoverGroup turnoverGroup,
			ArrayList specialCharges, Hashtable custSpecChargeAmounts, double replacePrice, long processBU_ID,
			ProductListPerCustomer plpc) throws ServerArchipelException {
		return  createProductInvoiceLine(proxyPL, invoiceLineType, invoiceHeader, product, sizeDefinition, finMethod, customCode, customDescription, billingMethod,
				soilCountMethod, price, discount, deliveredQty, billedQty, inventoryQty, extend, taxGroup, turnoverGroup, specialCharges,
				custSpecChargeAmounts, replacePrice, true, processBU_ID, plpc);
	}

	private InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader,
			Product product, SizeDefinition sizeDefinition, FinishingMethod finMethod, String customCode,
			String customDescription, int billingMethod, int soilCountMethod, double price, double discount, int deliveredQty,
			int billedQty, int inventoryQty, boolean extend, TaxGroup taxGroup, TurnoverGroup turnoverGroup,
			ArrayList specialCharges, Hashtable custSpecChargeAmounts, double replacePrice,
			boolean addSpecialChargesToLine, long processBU_ID, ProductListPerCustomer plpc)
					throws ServerArchipelException {
		return createProductInvoiceLine(proxyPL, invoiceLineType, invoiceHeader, product, sizeDefinition, finMethod,
				customCode, customDescription, billingMethod, soilCountMethod, price, discount, deliveredQty, billedQty, inventoryQty,
				extend, taxGroup, turnoverGroup, specialCharges, custSpecChargeAmounts, replacePrice, addSpecialChargesToLine,
				processBU_ID, plpc, false);
	}

	/**
	 * This builds a generated product line. Adjustments, soil and abuse quantities start at zero,
	 * and the amount is the rounded discounted price times the billed quantity scaled by the
	 * finishing method's price factor.
	 */
	@SuppressWarnings("unchecked")
	private InvoiceLineProduct createProductInvoiceLine(
		ProxyCallbackProgressListener proxyPL,
		InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader,
		Product product, SizeDefinition sizeDefinition,
		FinishingMethod finMethod, String customCode, String customDescription,
		int billingMethod, int soilCountMethod, double price, double discount,
		int deliveredQty, int billedQty, int inventoryQty, boolean extend,
		TaxGroup taxGroup, TurnoverGroup turnoverGroup, ArrayList specialCharges, Hashtable custSpecChargeAmounts,
		double replacePrice, boolean addSpecialChargesToLine, long processBU_ID, ProductListPerCustomer plpc, boolean hasInvoicedSwingSuit) 
		throws ServerArchipelException
	{
		// -999 marks an undetermined price
		if (price == -999)
			price = 0;

		InvoiceLineProduct invoiceLine = new InvoiceLineProduct();
		invoiceLine.setInvoiceHeader(invoiceHeader);
		invoiceLine.setLineNumber(0);
		invoiceLine.setInvoiceLineType(invoiceLineType);
		invoiceLine.setInvoiceLineSubType(0);
		invoiceLine.setProduct(product);
		invoiceLine.setSizeDefinition(sizeDefinition);
		invoiceLine.setFinishingMethod(finMethod);
		invoiceLine.setWearerEmployment(null);
		invoiceLine.setWeighingCategory(null);
		// Custom code and description win over the product's. Without either, the line shows "-".
		invoiceLine.setCode(customCode != null ? customCode : (product != null ? product.getCode() : "-"));
		invoiceLine.setDescription(customDescription != null ? customDescription : (product != null ? product.getStrDescription() : "-"));
		
		invoiceLine.setDeliveredQty(deliveredQty);
		invoiceLine.setBilledQty(billedQty);
		invoiceLine.setInventoryQty(inventoryQty);
			
		invoiceLine.setInvoiceQtyColumn(0);
			
		invoiceLine.setAdjustmentBilledQty(0);
		invoiceLine.setAdjustmentPrice(0);
		invoiceLine.setAdjustmentAmount(0);
		invoiceLine.setAdjustmentReason(null);

		invoiceLine.setSubjectToMinimum(invoiceLineType.isIncludeInMinimumCalc());		

		invoiceLine.setBillingMethod(billingMethod);
		invoiceLine.setSoilCountMethod(soilCountMethod);
			
		invoiceLine.setSoilQuantity(0);
		invoiceLine.setAbusedQuantity(0);
			
		invoiceLine.setProductGroup(product != null ? product.getProductGroup(): null);
		invoiceLine.setTaxGroup(taxGroup);
		invoiceLine.setExtend(extend);
		invoiceLine.setPrice(price);
		invoiceLine.setDiscountPercentage(discount);
		invoiceLine.setTurnoverGroup(null);
		invoiceLine.setReplacementPrice(replacePrice);
		
		// price factor (augmentation of the decimals of the price)
		int pf = 1;
		// Factors of 1 or less are ignored, so pf is never below 1 and the division stays defined.
		if (finMethod != null && finMethod.getPriceFactor() > 1)
			pf = finMethod.getPriceFactor(); 
		invoiceLine.setPriceFactor(pf);
		
		double notRoundAmount = 0.0;
		if(invoiceLine.getPrice() != -999)	
			notRoundAmount = (invoiceLine.getBilledQty()/pf * invoiceLine.getPrice() * (100 - invoiceLine.getDiscountPercentage()) / 100);
			
		// The amount is rounded to the invoice currency's decimals, so line sums match the printed
		// amounts.
		invoiceLine.setAmount(ABSUtil.round(notRoundAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
			
		invoiceLine.setGenerated(true);
		
	    // link to processing business unit
		invoiceLine.setProcessingBusinessUnit(new BusinessUnit(processBU_ID));
		
		// label the possibly used plpc
		if (plpc != null && plpc.getID() > 0)
			invoiceLine.setProductListPerCustomer(plpc);

		// Only the flag is stored, as 1 or 0, not a count.
		invoiceLine.setSwingSuitBilledQty(hasInvoicedSwingSuit ? 1:0);
			
		if (addSpecialChargesToLine) 
			addSpecialChargesToInvLine(invoiceLine, specialCharges, custSpecChargeAmounts);
		if (useSpecialCharge(invoiceLineType, plpc)) {
			// This flags whether the price matches the special size group price for this plpc on
			// the invoice date.
			invoiceLine.setSpecialSizeGroupPrice(pdPrices.isSpecialPrice(plpc, invoiceHeader.getInvoiceDate(), price, invoiceLineType.getType()));
		}

		return invoiceLine;
	}


	/**
	 * This is true only when the customer has a special size surcharge, uses size surcharge
	 * pricing, and the surcharge options cover the price kind of this line type. The options are
	 * checked for type 1 with rent prices, type 5 with sales prices and type 7 with replacement
	 * prices.
	 */
	private boolean useSpecialCharge(InvoiceLineType invoiceLineType, ProductListPerCustomer plpc) {
		// The && short-circuits, so plpc and its customer are only read when hasChargeSpecialSize
		// is true.
		if (hasChargeSpecialSize &&							    // customer has surcharge
			plpc.getCustomer().isUseProdSizeSurchargePricing()  && // customer uses special size surcharge
				((invoiceLineType.getType() == 1 && PriceTypeBySSChargeSpecialSize.isForRentPrice(ssSizeSpecialChargeOptions))
				 || 
				 (invoiceLineType.getType() == 5 && PriceTypeBySSChargeSpecialSize.isForSalesPrice(ssSizeSpecialChargeOptions)) 
				 ||
				 (invoiceLineType.getType() == 7 && PriceTypeBySSChargeSpecialSize.isForReplacementPrice(ssSizeSpecialChargeOptions))
				 )
		   ) 
				{
				return true;
				}
		return false;
	}
	
	@SuppressWarnings("unchecked")
	private InvoiceLineProduct createProductInvoiceLine(
			ProxyCallbackProgressListener proxyPL,
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, 
			WearerEmployment wearerEmployment,
			String customCode, String customDescription, 
			int billingMethod, double price, double discount,
			int deliveredQty, int billedQty, 
			int inventoryQty, boolean extend, 
			TaxGroup taxGroup, ArrayList specialCharges, Hashtable custSpecChargeAmounts, 
			double replacePrice, long processBU_ID) 
			throws ServerArchipelException 
	{
		// These arguments match the wearer-employment overload below, not the product one. Special
		// charges are always added to the line.
		return createProductInvoiceLine(proxyPL, 
										invoiceLineType,
										invoiceHeader, 
										wearerEmployment, 
										customCode, customDescription, 
										billingMethod, price, discount, 
										deliveredQty,
										billedQty, 
										inventoryQty, 
										extend, taxGroup, 
										specialCharges, 
										custSpecChargeAmounts,
										replacePrice, 
										true, 
										processBU_ID);
	}
	
	/**
	 * This builds a line for a wearer employment with no product, size or finishing method. Unlike
	 * product lines, no price factor applies to the amount.
	 */
	@SuppressWarnings("unchecked")
	private InvoiceLineProduct createProductInvoiceLine(
			ProxyCallbackProgressListener proxyPL,
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, 
			WearerEmployment wearerEmployment,
			String customCode, String customDescription, int billingMethod,
			double price, double discount,
			int deliveredQty, int billedQty, 
			int inventoryQty, boolean extend, TaxGroup taxGroup, ArrayList specialCharges, Hashtable custSpecChargeAmounts, 
			double replacePrice, boolean addSpecialChargesToLine, long processBU_ID) 
			throws ServerArchipelException 
	{
		// -999 marks an undetermined price. It is billed as 0 so the amount becomes zero instead
		// of negative.
		if (price == -999)
			price = 0;

		InvoiceLineProduct invoiceLine = new InvoiceLineProduct();
			
		invoiceLine.setInvoiceHeader(invoiceHeader);
		invoiceLine.setLineNumber(0);
		invoiceLine.setInvoiceLineType(invoiceLineType);
		invoiceLine.setInvoiceLineSubType(0);
		invoiceLine.setProduct(null);
		invoiceLine.setSizeDefinition(null);
		invoiceLine.setFinishingMethod(null);
		invoiceLine.setWearerEmployment(wearerEmployment);
		invoiceLine.setWeighingCategory(null);
		invoiceLine.setCode(customCode);
		invoiceLine.setDescription(customDescription);

		invoiceLine.setDeliveredQty(deliveredQty);
		invoiceLine.setBilledQty(billedQty);
		invoiceLine.setInventoryQty(inventoryQty);
		
		invoiceLine.setInvoiceQtyColumn(0);
		
		invoiceLine.setAdjustmentBilledQty(0);
		invoiceLine.setAdjustmentPrice(0);
		invoiceLine.setAdjustmentAmount(0);
		invoiceLine.setAdjustmentReason(null);

		invoiceLine.setSubjectToMinimum(invoiceLineType.isIncludeInMinimumCalc());		

		invoiceLine.setBillingMethod(billingMethod);
		invoiceLine.setSoilCountMethod(0);
		
		invoiceLine.setSoilQuantity(0);
		invoiceLine.setAbusedQuantity(0);
		
		invoiceLine.setProductGroup(null);
		invoiceLine.setTurnoverGroup(null);
		invoiceLine.setTaxGroup(taxGroup);
		invoiceLine.setExtend(extend);
		invoiceLine.setPrice(price);
		invoiceLine.setDiscountPercentage(discount);
		invoiceLine.setTurnoverGroup(null);
		invoiceLine.setReplacementPrice(replacePrice);
		
		double notRoundAmount = 0.0;
		if(invoiceLine.getPrice() != -999)	
			notRoundAmount = (invoiceLine.getBilledQty() * invoiceLine.getPrice() *(100 - invoiceLine.getDiscountPercentage()) / 100);
		
		invoiceLine.setAmount(ABSUtil.round(notRoundAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
		
		invoiceLine.setGenerated(true);
	
	    // link to processing business unit
		invoiceLine.setProcessingBusinessUnit(new BusinessUnit(processBU_ID));

		if (addSpecialChargesToLine)
			addSpecialChargesToInvLine(invoiceLine, specialCharges, custSpecChargeAmounts);
		
		return invoiceLine;
	}
	
	/**
	 * This builds a weight line from a customer's weighing category. Soiled weight uses line type
	 * index 3, and every other weight uses index 4.
	 */
	@SuppressWarnings("unchecked")
	private InvoiceLineProduct createWeighingInvoiceLine(
		ProxyCallbackProgressListener proxyPL,boolean soil,
		InvoiceHeader invoiceHeader, WeighingCategoryPerCustomer wcpc, double billedQty,
		boolean extend, TaxGroup taxGroup, ArrayList specialCharges, Hashtable custSpecChargeAmounts, 
		Language language, long processBU_ID)
		throws ServerArchipelException
	{
		InvoiceLineProduct invoiceLine = new InvoiceLineProduct();
		
		invoiceLine.setInvoiceHeader(invoiceHeader);
		invoiceLine.setLineNumber(0);
		invoiceLine.setInvoiceLineType(soil ? invoiceLineTypes[3] : invoiceLineTypes[4]);
		// Subtype 42 is set only for non-soil weight whose category weighing use is 1. Everything
		// else gets subtype 0.
		if (!soil && wcpc.getWeighingCategory().getWeightingUse() == 1)
			invoiceLine.setInvoiceLineSubType(42);
		else
			invoiceLine.setInvoiceLineSubType(0);
		invoiceLine.setProduct(null);
		invoiceLine.setSizeDefinition(null);
		invoiceLine.setFinishingMethod(null);
		invoiceLine.setWearerEmployment(null);
		invoiceLine.setWeighingCategory(wcpc.getWeighingCategory());
		invoiceLine.setCode(wcpc.getWeighingCategory().getCode());
		DescriptionObject dObj = wcpc.getWeighingCategory().getDescription(language);
		// If no description exists in the requested language, the plant language of the current
		// business unit is used. The description stays null if neither exists.
		if (dObj == null)
			dObj = wcpc.getWeighingCategory().getDescription(session.getCurrentBusinessUnit().getPlant().getLanguage());
		invoiceLine.setDescription(dObj == null ? null : dObj.getDescription());
		// The weight is rounded to 5 decimals before the delivered quantity is copied from it, so
		// both values are equal for clean weight.
		invoiceLine.setBilledQty(ABSUtil.round(billedQty, 5));	

		// soiled weight has no delivered qty
		invoiceLine.setDeliveredQty(soil ? 0 : invoiceLine.getBilledQty());
		
		invoiceLine.setInventoryQty(0);
		
		invoiceLine.setInvoiceQtyColumn(0);
		
		invoiceLine.setAdjustmentBilledQty(0);
		invoiceLine.setAdjustmentPrice(0);
		invoiceLine.setAdjustmentAmount(0);
		invoiceLine.setAdjustmentReason(null);

		invoiceLine.setSubjectToMinimum(invoiceLine.getInvoiceLineType().isIncludeInMinimumCalc());		

		invoiceLine.setBillingMethod(0);
		invoiceLine.setSoilCountMethod(0);
		
		invoiceLine.setSoilQuantity(0);
		invoiceLine.setAbusedQuantity(0);
		
		invoiceLine.setProductGroup(null);
		invoiceLine.setTurnoverGroup(null);
		invoiceLine.setTaxGroup(taxGroup);
		invoiceLine.setExtend(extend);
		
		invoiceLine.setGenerated(true);
	
		// Price and discount are read for price type 5 from the customer's weighing category.
		double price = wcpc.getCurrentPriceValue(5);
		invoiceLine.setPrice(price);
		invoiceLine.setDiscountPercentage(wcpc.getCurrentDiscountValue(5));
		
		double notRoundAmount = 0.0;
		// An undetermined price is stored as 0 before the amount is computed, so the stored line
		// never carries -999.
		if (invoiceLine.getPrice() == -999)
			invoiceLine.setPrice(0);
		if(invoiceLine.getPrice() != -999)	
			notRoundAmount = (invoiceLine.getBilledQty() * invoiceLine.getPrice() *(100 - invoiceLine.getDiscountPercentage() ) / 100);
		invoiceLine.setAmount(ABSUtil.round(notRoundAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
		
		// link to processing business unit
        invoiceLine.setProcessingBusinessUnit(new BusinessUnit(processBU_ID == -1 ? session.getCurrentBusinessUnit().getID() : processBU_ID));

        addSpecialChargesToInvLine(invoiceLine, specialCharges, custSpecChargeAmounts);

        return invoiceLine;
	}
		
	/**
	 * This builds a line with no product or delivered quantity. Its tax group is always null and
	 * extend is always true, whatever values are passed.
	 */
	@SuppressWarnings("unchecked")
	private InvoiceLineProduct createEmptyPInvoiceLine(
		ProxyCallbackProgressListener proxyPL,
		InvoiceLineType invoiceLineType, String code, String description,
		InvoiceHeader invoiceHeader, double billedQty, double price, double discount,
		boolean extend, TaxGroup taxGroup, ArrayList specialCharges, Hashtable custSpecChargeAmounts, long processBU_ID)
		throws ServerArchipelException
	{
		InvoiceLineProduct invoiceLine = new InvoiceLineProduct();

		invoiceLine.setInvoiceHeader(invoiceHeader);
		invoiceLine.setLineNumber(0);
		invoiceLine.setInvoiceLineType(invoiceLineType);
		invoiceLine.setInvoiceLineSubType(0);
		invoiceLine.setProduct(null);
		invoiceLine.setSizeDefinition(null);
		invoiceLine.setFinishingMethod(null);
		invoiceLine.setWearerEmployment(null);
		invoiceLine.setWeighingCategory(null);
		invoiceLine.setCode(code);
		invoiceLine.setDescription(description);
		// -999 marks the delivered quantity as not applicable on this line.
		invoiceLine.setDeliveredQty(-999);
		invoiceLine.setBilledQty(billedQty);
        invoiceLine.setInventoryQty(0);

		invoiceLine.setInvoiceQtyColumn(0);
		
		invoiceLine.setAdjustmentBilledQty(0);
		invoiceLine.setAdjustmentPrice(0);
		invoiceLine.setAdjustmentAmount(0);
		invoiceLine.setAdjustmentReason(null);

		invoiceLine.setSubjectToMinimum(invoiceLine.getInvoiceLineType().isIncludeInMinimumCalc());		

		invoiceLine.setBillingMethod(0);
		invoiceLine.setSoilCountMethod(0);
		
		invoiceLine.setSoilQuantity(0);
		invoiceLine.setAbusedQuantity(0);
		
		invoiceLine.setProductGroup(null);
		invoiceLine.setTurnoverGroup(null);
		invoiceLine.setTaxGroup(null);
		invoiceLine.setExtend(true);
		invoiceLine.setPrice(price);
		invoiceLine.setDiscountPercentage(discount);
		
		invoiceLine.setGenerated(true);
		
		double notRoundAmount = 0.0;
		// A price of -999 leaves the amount at 0.
		if(invoiceLine.getPrice() != -999)	
			notRoundAmount = (invoiceLine.getBilledQty() * invoiceLine.getPrice() *(100 - invoiceLine.getDiscountPercentage() ) / 100);
		invoiceLine.setAmount(ABSUtil.round(notRoundAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));

	    // link to processing business unit
		invoiceLine.setProcessingBusinessUnit(new BusinessUnit(processBU_ID));

        addSpecialChargesToInvLine(invoiceLine, specialCharges, custSpecChargeAmounts);

        return invoiceLine;
	}
		
	/**
	 * This delegates with minimum and maximum amounts of 0.
	 */
	@SuppressWarnings("unchecked")
	private InvoiceLineVarious createVariousInvoiceLine(
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, String code,
			String description, double amount, double percentage,
			boolean extend, TaxGroup taxGroup, Date transDate, TurnoverGroup turnoverGroup, double price, ArrayList specialCharges, Hashtable custSpecChargeAmounts, long processBU_ID) 
			throws ServerArchipelException 
	{
		return createVariousInvoiceLine(	invoiceLineType, invoiceHeader, code, description, amount, percentage, 
											extend, taxGroup, transDate, turnoverGroup, price, specialCharges, custSpecChargeAmounts, processBU_ID, 0, 0);
	}
	
	/**
	 * This builds a miscellaneous line. The amount is stored exactly as given and is not derived
	 * from price or percentage, and the discount is always 0.
	 */
	@SuppressWarnings("unchecked")
	private InvoiceLineVarious createVariousInvoiceLine(
		InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, String code,
		String description, double amount, double percentage,
		boolean extend, TaxGroup taxGroup, Date transDate, TurnoverGroup turnoverGroup, double price, ArrayList specialCharges, 
		Hashtable custSpecChargeAmounts, long processBU_ID, double minimumAmount, double maximumAmount) 
		throws ServerArchipelException 
	{
		InvoiceLineVarious invoiceLineVarious = new InvoiceLineVarious();
		
		invoiceLineVarious.setInvoiceHeader(invoiceHeader);
		invoiceLineVarious.setLineNumber(0);
		invoiceLineVarious.setInvoiceLineType(invoiceLineType);
		invoiceLineVarious.setCode(code);
		invoiceLineVarious.setDescription(description);
		invoiceLineVarious.setPrice(price);
		invoiceLineVarious.setDiscountPercentage(0);
		invoiceLineVarious.setExtend(extend);
		invoiceLineVarious.setAmount(amount);
		invoiceLineVarious.setAdjustmentBilledQty(0);
		invoiceLineVarious.setAdjustmentPrice(0);
		invoiceLineVarious.setAdjustmentAmount(0);
		invoiceLineVarious.setAdjustmentReason(null);
		invoiceLineVarious.setSubjectToMinimum(invoiceLineType.isIncludeInMinimumCalc());
		invoiceLineVarious.setTaxGroup(taxGroup);
		invoiceLineVarious.setPercentage(percentage);
		invoiceLineVarious.setRemark(null);
		
		invoiceLineVarious.setTransactionDate(transDate);
		// -999 marks the transaction type as unset for generated lines.
		invoiceLineVarious.setTransactionType(-999);

		invoiceLineVarious.setTurnoverGroup(turnoverGroup);
		
		invoiceLineVarious.setGenerated(true);

		invoiceLineVarious.setProcessingBusinessUnit(new BusinessUnit(processBU_ID));

		invoiceLineVarious.setMinimumAmount(minimumAmount);
		invoiceLineVarious.setMaximumAmount(maximumAmount);
		

        // Special charges are always attached here, with no flag to skip them.
        addSpecialChargesToInvLine(invoiceLineVarious, specialCharges, custSpecChargeAmounts);

		return invoiceLineVarious;
	}

	private int addSpecialChargeLines(ProxyCallbackProgressListener proxyPL, Customer customer,
			InvoiceHeader invoiceHeader,
			Hashtable specChargesAmounts,
			int lastLineNumber,
			SpecialCharge spChargeAppliedToSpecialCharge,
			boolean existsDeliveryNote)
		throws ServerArchipelException {
		
		// If customer doesn't have any special charges then nothing to do
		if (customer.getAllSpecialCharges() == null) {
			return lastLineNumber;
		}
		
		showDebugMessage(proxyPL,logProcessing,2,"Create special charge lines");
		
		// Sort special charges
		Collections.sort(customer.getAllSpecialCharges(), new AbstractInvoiceGenerator_OldMechanism.MySpecialChargeComparator(spChargeAppliedToSpecialCharge));
		
		Iterator it = customer.getAllSpecialCharges().iterator();
		double overAmountForSpChargeAppliedToSpecialCharge = 0.0;		
		
		ArrayList specialChargePriceLists =	pdPrices.getAllActivePriceLists(customer, 10, invoiceHeader.getEndDate(), true);
		
		// First pass: collect the amount of the special charge applied to special charges
		while (it.hasNext()) {
			CustomerSpecialCharge csc = (CustomerSpecialCharge)it.next();
			
			if (
					(spChargeAppliedToSpecialCharge != null) && 
					(spChargeAppliedToSpecialCharge.equals(csc))) {
				// Only the entry equal to the applied-to charge is summed here. The cast will
				// throw if specChargesAmounts has no entry for that charge, so the map must be
				// seeded for every customer charge, as initSpecialChargesAmounts does.
				overAmountForSpChargeAppliedToSpecialCharge = overAmountForSpChargeAppliedToSpecialCharge + ((Double)specChargesAmounts.get(csc)).doubleValue();
			}
		}
		
		// Second pass: create the invoice lines
		it = customer.getAllSpecialCharges().iterator();
		
		while (it.hasNext()) {
			CustomerSpecialCharge csc = (CustomerSpecialCharge)it.next();
			
			// Create a special charge line for the special charge applied to special charges
			if (
				(spChargeAppliedToSpecialCharge != null) &&
				(spChargeAppliedToSpecialCharge.equals(csc))) {
				// Only if some charges are collected/have amounts
				if (overAmountForSpChargeAppliedToSpecialCharge != 0.0) {
					String description = null;
					
					if (spChargeAppliedToSpecialCharge.getDescription(customer.getLanguage()) != null)
						description = spChargeAppliedToSpecialCharge.getDescription(customer.getLanguage()).getDescription();
					else if (spChargeAppliedToSpecialCharge.getDescription(plantLanguage) != null)
						description = spChargeAppliedToSpecialCharge.getDescription(plantLanguage).getDescription();
					
					GenericSpecialChargePrice currentPrice = pdPrices.findSpecialChargePrice(specialChargePriceLists, spChargeAppliedToSpecialCharge, invoiceHeader.getCustomer(), invoiceHeader.getEndDate());
					
					TaxGroup taxGroup = getTaxGroup(customer, 5, spChargeAppliedToSpecialCharge.getID());
					
					double perc;
					if (currentPrice != null && currentPrice.getPercentage()>0)
						perc = currentPrice.getPercentage();
					else
						perc = spChargeAppliedToSpecialCharge.getActivePercentage(invoiceHeader.getInvoiceDate());
					
					// Percentage of the collected over-amount, e.g. 200.00 × 5 / 100 = 10.00. A
					// price-list percentage is used only when it is above 0. Otherwise the
					// charge's percentage at the invoice date applies.
					double amt = (overAmountForSpChargeAppliedToSpecialCharge * perc)/100;
					
					// Check if special charge has min/max and, if so, check amount against min/max
					double spcMinAmount = currentPrice != null && currentPrice.getMinimumAmount()>0?
							currentPrice.getMinimumAmount():
								spChargeAppliedToSpecialCharge.getMinimumAmount();
					double spcMaxAmount = currentPrice != null && currentPrice.getMaximumAmount()>0?
							currentPrice.getMaximumAmount():
								spChargeAppliedToSpecialCharge.getMaximumAmount();
					// The minimum is enforced only for a positive over-amount and only when the
					// charge has a minimum. Credits (negative over-amounts) are never raised to
					// it.
					if (
							(amt < spcMinAmount) &&
							(overAmountForSpChargeAppliedToSpecialCharge > 0) &&
							(spChargeAppliedToSpecialCharge.isHasMinim()))
						amt = spcMinAmount;
					// The maximum caps the amount only when it is larger than the minimum, so a
					// maximum of 0 or a maximum below the minimum is ignored.
					if (
							(amt > spcMaxAmount) &&
							(overAmountForSpChargeAppliedToSpecialCharge > 0) &&
							(spcMaxAmount > spcMinAmount) &&
							(spChargeAppliedToSpecialCharge.isHasMaxim()))
						amt = spcMaxAmount;
					
					// Rounded to the currency's invoice decimals, so the logged and stored
					// over-amount match what the invoice shows.
					overAmountForSpChargeAppliedToSpecialCharge = ABSUtil.round(overAmountForSpChargeAppliedToSpecialCharge, invoiceHeader.getCurrency().getInvoiceAmountDecimals());
					
					amt = ABSUtil.round(amt, invoiceHeader.getCurrency().getInvoiceAmountDecimals());
					
					showDebugMessage(proxyPL,logProcessing,3,"SpecialCharge applied to special charge invoice line: "+
							spChargeAppliedToSpecialCharge.getCode() + ", " + "overAmount=" + overAmountForSpChargeAppliedToSpecialCharge + ", " + "percentage=" + perc + ", " + "amount=" + amt);
					
					// A charge that rounds to zero creates no line and uses no line number.
					if (amt != 0) {
						InvoiceLineVarious invoiceLineVarious = this.createVariousInvoiceLine(
								invoiceLineTypes[16],
								invoiceHeader,
								spChargeAppliedToSpecialCharge.getCode(),
								description,
								ABSUtil.round(amt, invoiceHeader.getCurrency().getInvoiceAmountDecimals()),
								perc,
								deliveryDaysUS?true:(customer.getPaymentMethod() == 1 ? true : false),
								taxGroup,
								null,
								null,
								0,
								null,
								null,
								invoiceHeader.getInvoiceBusinessUnit().getID(), spcMinAmount, spcMaxAmount);
						
						// The line stays subject to the invoice minimum only if the charge itself
						// is included in the invoice minimum.
						invoiceLineVarious.setSubjectToMinimum(invoiceLineVarious.isSubjectToMinimum() && spChargeAppliedToSpecialCharge.isIncludeInInvoiceMinimum());
						invoiceLineVarious.setOverAmount(ABSUtil.round(overAmountForSpChargeAppliedToSpecialCharge, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
						lastLineNumber++;
						invoiceLineVarious.setLineNumber(lastLineNumber);
						invoiceHeader.getInvoiceLines().add(invoiceLineVarious);
					}//end amt != 0
				}//end overAmountForSpChargeAppliedToSpecialCharge != 0.0
				
				// The applied-to charge is handled only by the block above. It never falls through
				// to the normal processing below.
				continue ; // Goto next special charge
			}
			
			double percentage = 0.0;
			double amount = 0.0;
			double overAmount = 0.0;
			double price = 0.0;
			
			GenericSpecialChargePrice currentPrice = pdPrices.findSpecialChargePrice(specialChargePriceLists, csc, invoiceHeader.getCustomer(), invoiceHeader.getEndDate());
			if (currentPrice!=null) {
				// A price-list entry starting after the invoice end date excludes the charge from
				// this invoice. Otherwise its start date is written onto the customer's charge
				// object itself.
				if (ABSUtil.compareSQLDates(currentPrice.getStartDate(), invoiceHeader.getEndDate())>0)
					continue;
				else
					csc.setStartDate(currentPrice.getStartDate());
			}
			
			// Skips charges with no price-list entry whose active amount or percentage is 0,
			// except fixed charges of frequency 3. With deliveryDaysUS, frequency 1 charges are
			// also skipped when this is not the first delivery day of the week (handling mode 0),
			// or when no garments are billed on the invoice date (modes 1 and 2).
			if (
					(csc.isFixedAmount() 
							? (currentPrice==null) && csc.getActiveAmount(invoiceHeader.getEndDate()) == 0.0 && csc.getFrequency()!=3
							: (currentPrice==null) && 
							csc.getActivePercentage(invoiceHeader.getEndDate()) == 0.0)
					||
					(deliveryDaysUS) && csc.getFrequency()==1 &&
					(!isFirstDeliveryDayOfWeek(customer, invoiceHeader.getInvoiceDate()) && directInvoiceHandlingCharges == 0 ||
							(directInvoiceHandlingCharges == 1 || directInvoiceHandlingCharges == 2) && !customer.isBilledGarmOnDate(invoiceHeader.getInvoiceDate())
							)
					
			)
				continue;
			
			double spcMinAmount = 0.0;
			double spcMaxAmount = 0.0;
			if (csc.isFixedAmount())
			{
				double activeAmount = csc.getActiveAmount(invoiceHeader.getInvoiceDate());
				price = (currentPrice!=null) ? currentPrice.getPrice() : activeAmount;
				// -999.0 marks "no percentage" on fixed-amount lines. The same value marks an
				// unset min/max invoice amount below.
				percentage = -999.0;
				amount=(currentPrice!=null) ? currentPrice.getPrice() : activeAmount;
				
				// No amount for frequency 6 charges if no delivery note exists for this customer/invoice date
				if (csc.getFrequency() == 6 && !existsDeliveryNote)
					amount = 0.0;
				
				showDebugMessage(proxyPL,logProcessing,3,"Fixed amount specialCharge: "+
						csc.getCode() + ", " +
						"freq=" + csc.getFrequency() + ", " +
						"amount=" + amount +
						(csc.getMinInvoiceAmount()==-999.0 ? "" : ", MinInvoiceAmount=" + csc.getMinInvoiceAmount()) +
						(csc.getMaxInvoiceAmount()==-999.0 ? "" : ", MaxInvoiceAmount=" + csc.getMaxInvoiceAmount()));
				
				boolean shouldCreate = shouldCreateSpChargeInvoiceLine(csc,invoiceHeader.getInvoiceLines());
				
				if (!shouldCreate) {
					String strMsgg = "\t\tSpecialCharge inv line will not be created because the over amount ";
					if (csc.getMinInvoiceAmount()!=-999.0)
						strMsgg += " is smaller than " + csc.getMinInvoiceAmount() + "(MinInvAmt)";
					if (csc.getMaxInvoiceAmount()!=-999.0)
						strMsgg += (csc.getMinInvoiceAmount()!=-999.0 ? " or " : "") + " is bigger than " +
						csc.getMaxInvoiceAmount() + "(MaxInvAmt)";
					
					// When shouldCreateSpChargeInvoiceLine rejects the charge, the amount is
					// forced to 0, so no line is added.
					amount = 0.0;
				}
				
				// Periodic fixed charges of frequency 1, 2 or 3 stop once the invoice date is
				// after the customer's inactive date.
				if ((csc.getFrequency() == 1 || csc.getFrequency() == 3 ||
						csc.getFrequency() == 2) && customer.getDateInactive() != null && invoiceHeader.getInvoiceDate().compareTo(customer.getDateInactive()) > 0) {
					amount = 0;
					showDebugMessage(proxyPL,logProcessing,3,"SpecialCharge inv line will not be created because invoice date is greater than del to customer date inactive.");
				}
				
			}
			else
			{
				percentage = (currentPrice!=null)? currentPrice.getPercentage() : csc.getActivePercentage(invoiceHeader.getInvoiceDate());
				
				// The over-amount is the running total collected per charge by
				// addSpecialChargesToInvLine.
				overAmount = ((Double)specChargesAmounts.get(csc)).doubleValue();
				
				amount = (overAmount * percentage)/100;
				
				if (csc.isHasMinim())
				{
					// With a price-list entry, its minimum is used even when it is 0. This differs
					// from the applied-to charge, which falls back to the charge's own minimum
					// when the price-list minimum is 0.
					spcMinAmount = currentPrice!=null ? currentPrice.getMinimumAmount() : csc.getMinimumAmount();
					if ((amount < spcMinAmount) && (overAmount > 0)){
						amount = spcMinAmount;
					}
				}
				if (csc.isHasMaxim())
				{
					spcMaxAmount = currentPrice!=null ? currentPrice.getMaximumAmount() : csc.getMaximumAmount();
					if ((amount > spcMaxAmount) && (overAmount > 0) && (spcMaxAmount>spcMinAmount)){
						amount = spcMaxAmount;
					}
				}
				
				showDebugMessage(proxyPL,logProcessing,3,"Percentage specialCharge: "+
						csc.getCode() + ", " + "overAmount=" + overAmount + ", " + "percentage=" + percentage + ", " + "amount=" + amount);
			}
			
			String description = null;
			
			if (csc.getDescription(customer.getLanguage()) != null)
				description = csc.getDescription(customer.getLanguage()).getDescription();
			else if (csc.getDescription(plantLanguage) != null)
				description = csc.getDescription(plantLanguage).getDescription();
			
			
			TaxGroup taxGroup = getTaxGroup(customer, 5, csc.getID());
			
			if (amount != 0) {
				amount = ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals());
				
				InvoiceLineVarious invoiceLineVarious = this.createVariousInvoiceLine(
						invoiceLineTypes[16],
						invoiceHeader,
						csc.getCode(),
						description,
						amount,
						percentage,
						deliveryDaysUS?true:(customer.getPaymentMethod() == 1 ? true : false),
						taxGroup,
						null,
						null,
						0,
						null,
						null,
						(csc.getBusinessUnit()!=null)?
								csc.getBusinessUnit().getID():
									invoiceHeader.getInvoiceBusinessUnit().getID(), spcMinAmount, spcMaxAmount);
				
				invoiceLineVarious.setSubjectToMinimum(invoiceLineVarious.isSubjectToMinimum() && csc.isIncludeInInvoiceMinimum());
				invoiceLineVarious.setOverAmount(ABSUtil.round(overAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
				
				if (spChargeAppliedToSpecialCharge != null) {
					// Replaces any charge list on this line with just the applied-to charge, so
					// that charge is marked as covering this line.
					invoiceLineVarious.setAllSpecialCharges(new ArrayList());
					invoiceLineVarious.getAllSpecialCharges().add(spChargeAppliedToSpecialCharge);					
					// Each line created before the applied-to charge is reached adds its rounded
					// amount to that charge's over-amount. So the sort order decides which lines
					// it covers. Lines created after it in the loop are not included.
					overAmountForSpChargeAppliedToSpecialCharge = overAmountForSpChargeAppliedToSpecialCharge + amount;
				}
				lastLineNumber++;
				invoiceLineVarious.setLineNumber(lastLineNumber);
				
				// For frequency 9 fixed charges, the rounded unit amount is multiplied by the
				// active wearer count, e.g. 12 wearers × 5.00 = 60.00. That product is not rounded
				// again. Percentage charges of frequency 9 get a billed quantity of 0.
				if (csc.getFrequency() == 9)
					if (csc.isFixedAmount()) {
						double billedQty = pdWearer.getCountActiveWearersPerCustomer(
								invoiceHeader.getCustomer().getID(),
								invoiceHeader.getInvoiceDate(), -1L);
						invoiceLineVarious.setBilledQty(billedQty);
						invoiceLineVarious.setAmount(billedQty*amount);
					} else
						invoiceLineVarious.setBilledQty(0.0);
				
				// Price is set only for fixed charges. For percentage charges it stays at its
				// initial value.
				if (csc.isFixedAmount())
					invoiceLineVarious.setPrice(price);
				
				invoiceHeader.getInvoiceLines().add(invoiceLineVarious);
			}
		}//end of while loop
		
		return lastLineNumber;
	}
	
	private void addSpecialChargesToInvLine(InvoiceLine invoiceLine, ArrayList specialCharges,
			Hashtable specChargesAmounts) {
		// A null charge list on the line means no special charges apply. The running totals are
		// left untouched.
		if ((specialCharges == null) || (specialCharges.size() == 0) || (specChargesAmounts == null)) {
			invoiceLine.setAllSpecialCharges(null);
			return;
		}
		
		// Add special charges and update the totals for each of their amounts
		invoiceLine.setAllSpecialCharges(new ArrayList());
		
		Iterator it = specialCharges.iterator();
		while (it.hasNext()) {
			SpecialCharge specialCharge = (SpecialCharge)it.next();
			invoiceLine.getAllSpecialCharges().add(specialCharge);
			
			// Only extended lines with a non-zero amount add to a charge's total. The charge is
			// still attached to the line either way.
			if (invoiceLine.isExtend() && invoiceLine.getAmount() != 0) {
				Double amount = (Double)specChargesAmounts.get(specialCharge);
				if (amount == null)
					amount = 0.0;
				// Adds the line amount to the charge's running total, e.g. 40.00 already collected
				// + 15.50 = 55.50. A missing entry starts from 0.
				specChargesAmounts.put(specialCharge, amount + invoiceLine.getAmount());
			}
		}
	}

	private double getWCategNetAmount(WeighingCategory wCateg, ArrayList weighTicketLines) {
		if ((weighTicketLines == null) || (weighTicketLines.size() == 0))
			return 0.0;
		
		double netAmount = 0.0;
		Iterator it = weighTicketLines.iterator();
		while(it.hasNext()) {
			WeighingTicketLine wtl = (WeighingTicketLine)it.next();
			
			// Net weight is gross minus tare, e.g. 120 − 20 = 100. Each matched ticket line is
			// removed from the caller's list, so a later category can never count it again.
			if(wtl.getWeighingCategory().equals(wCateg)) {
				netAmount += wtl.getGrossWeight() - wtl.getTareWeight();
				it.remove();
			}
		}
		
		return netAmount;
	}
	
	private ArrayList getApplicableCharges(Customer cust, ArrayList specialCharges) {
		// Returns null rather than an empty list when nothing applies. Callers rely on that, since
		// addSpecialChargesToInvLine treats null as "no charges".
		if ((cust.getAllSpecialCharges() == null) || (cust.getAllSpecialCharges().size() == 0) || (specialCharges == null) || (specialCharges.size() == 0))
			return null;
		
		ArrayList applicableCharges = new ArrayList();
		
		Iterator it = specialCharges.iterator();
		while (it.hasNext()) {
			SpecialCharge specialCharge = (SpecialCharge)it.next();
			if (cust.getAllSpecialCharges().contains(specialCharge))
				applicableCharges.add(specialCharge);
		}
		
		if (applicableCharges.size() == 0)
			return null;
		else
			return applicableCharges;
	}
	
	private Hashtable initSpecialChargesAmounts(Customer customer, Date invoiceDate) throws ServerArchipelException {
		SpecialCharge specialCharge;
		
		if (customer.getAllSpecialCharges() == null)
			return null;
		
		Hashtable specChargesAmounts = new Hashtable(customer.getAllSpecialCharges().size());
		
		Iterator it = customer.getAllSpecialCharges().iterator();
		while (it.hasNext()) {
			specialCharge = (SpecialCharge)it.next();
			
			// Every customer charge starts at 0. This lets later lookups and Double casts find an
			// entry for each charge.
			specChargesAmounts.put(specialCharge, new Double(0.0));
		}
		
		return specChargesAmounts;
	}
	
	private void initInvLineTypeSpecialCharges(ArrayList[] invLineTypeCustSpecCharges, Customer customer) throws ServerArchipelException {
		// Slots for line types that are absent or do not define special charges are set to null.
		// An empty list is not used for them.
		for (int i = 0; i < invoiceLineTypes.length; i++)
			if ((invoiceLineTypes[i] != null) && (invoiceLineTypes[i].isDefineSpecialCharge()))
				invLineTypeCustSpecCharges[i] = PersistentObject.intersect(customer.getAllSpecialCharges(),
						invoiceLineTypes[i].getSpecialCharges());
			else
				invLineTypeCustSpecCharges[i] = null;
	}
	
	private boolean checkInvoiceLineData(ProxyCallbackProgressListener proxyPL, Product product, SizeDefinition sizeDefinition, FinishingMethod finMethod, double price, double billQuantity, String priceType, long customerNumber) {
		// -999.0 is the "price not found" marker and only triggers a warning. A zero price or zero
		// quantity returns zeroLines, which decides whether such lines are kept.
		if (price == -999.0 && product!=null) {
			showWarningMessage(proxyPL,logProcessing,"\t\tCustomer " + customerNumber + ": "+priceType+" price not found for : " +
					"Product " + product.getCode() + ", Size " + sizeDefinition.getCode() + ", Finishing Method " + finMethod.getCode() + ", Bill Quantity " + billQuantity);
		}
		
		if (price == 0.0 || billQuantity == 0.0) {
			return zeroLines;
		}
		
		return true;
	}
	
	private boolean checkInvoiceLineData(ProxyCallbackProgressListener proxyPL,WeighingCategory wCategory, double price, double billQuantity) {
		if (price == -999.0) {
			showWarningMessage(proxyPL,logProcessing,"\t\tWeighing price not found for : Weighing category " + wCategory.getCode() + ", Bill Quantity " + billQuantity);
		}
		
		if (price == 0.0 || billQuantity == 0.0) {
			return zeroLines;
		}
		
		return true;
	}
	
	private int findMatchingLineNumber(WearerEmployment wEmp, ArrayList invoiceLines, int lineSeq, long productID) {
		InvoiceLineProduct invoiceLineProduct;
		int foundindex = -1;
		
		if ((invoiceLines == null) || (invoiceLines.size() == 0))
			return -1;
		
		Iterator it = invoiceLines.iterator();
		
		int index = 0;
		
		while (it.hasNext()) {
			InvoiceLine invoiceLine = (InvoiceLine)it.next();
			
			if (invoiceLine instanceof InvoiceLineProduct) {
				invoiceLineProduct = (InvoiceLineProduct)invoiceLine;
				
				// Compare the sequence number of the invoice line being created with the actual sequence on new line created.
				// Also check the wearer employment to ensure the match.
				if ((invoiceLineProduct.getWearerEmployment() != null) && (invoiceLineProduct.getWearerEmployment().equals(wEmp))) {
					// A line matches only when its wearer employment is the same and its qty
					// column maps to lineSeq. An exact product match returns immediately.
					// Otherwise the last index with the same sequence but a different product is
					// returned, or -1 if none.
					if(lineNoForColumn[(int)invoiceLineProduct.getInvoiceQtyColumn()] == lineSeq) {
						// The invoice qty line indicator corresponds with the actual sequence.
						if(invoiceLineProduct.getProduct().getID() == productID)
							// Also the products correspond.
							return index;
						else // A matching line number, but of a different product.
							foundindex = index;
					}
				}
			}
			index ++;
		}
		
		// Return -1 if not found, but if found the index.
		return foundindex;
	}

  /**
   * Sorts the lines in place, gives them new line numbers and returns the sum of the rounded
   * amounts of extended lines, leaving out type 14. Lines of types 16, 17 and 18 are numbered in
   * ranges of their own, so the normal sequence stays compact. For example, three normal lines
   * become 1, 2 and 3, and the first type 18 line after them becomes 9500, the next 9501.
   */
  private double updateLineNumbers(ArrayList invoiceLines, int decimals, String spChargeAppliedToSpecialCharge) {
    // The company HUE order sorts by wearer, product and size before the line type. The other
    // order sorts by line type first.
    if ( forCompanyHUE ) {
      Collections.sort(invoiceLines, new MyHUEInvoiceLineComparator(invoiceLineSequences));
    }
    else {
      Collections.sort(invoiceLines, new MyInvoiceLineComparator(invoiceLineSequences, spChargeAppliedToSpecialCharge));
    }

    int newLineNumber = 0;
    int lastLineNumber = 0;
    int lastType = 0;
    // lines of types 16, 17 and 18 are numbered in their own ranges; all other lines use this counter
    int normal_sequence = 0;
    double amount = 0;
    Iterator it = invoiceLines.iterator();
    while ( it.hasNext() ) {
      InvoiceLine invoiceLine = (InvoiceLine) it.next();

      // A new number is given only when the original line number or the type changes. Lines that
      // share both keep the previous number, unless one of the branches below raises it.
      if ( ( lastLineNumber != invoiceLine.getLineNumber() ) || ( lastType != invoiceLine.getInvoiceLineType().getType() ) ) {
        // Only lines outside types 16, 17 and 18 advance normal_sequence. The range lines continue
        // from the last number given, which may be a normal one.
        if ( ( invoiceLine.getInvoiceLineType().getID() != 18 ) && ( invoiceLine.getInvoiceLineType().getID() != 16 ) && ( invoiceLine.getInvoiceLineType().getID() !=
                                                                                                                          17 ) ) {
          normal_sequence++; // increment 1 step
          newLineNumber = normal_sequence;
        }
        else {
          newLineNumber = newLineNumber + 1;
        }

        // lines of type 18 start at 9500
        if ( invoiceLine.getInvoiceLineType().getID() == 18 && newLineNumber < 9500 ) {
          newLineNumber = 9500;
        }
        int startMin = 0;
        int startSpecial = 0;

        // Whichever of types 16 and 17 has the lower sequence gets the 8000 range, and the other
        // gets 9000. This keeps the line numbers in the same order as the sort.
        if ( invoiceLineSequences[17] < invoiceLineSequences[16] ) {
          startMin = 8000;
          startSpecial = 9000;
        }
        else {
          startMin = 9000;
          startSpecial = 8000;
        }

        if ( invoiceLine.getInvoiceLineType().getID() == 17 && newLineNumber < startMin ) {
          newLineNumber = startMin;
        }

        if ( invoiceLine.getInvoiceLineType().getID() == 16 && newLineNumber < startSpecial ) {
          newLineNumber = startSpecial;
        }

        // This holds the line number from before renumbering, because setLineNumber is called only
        // further down. The next line is therefore compared with its own original number.
        lastLineNumber = invoiceLine.getLineNumber();
      }
      else if ( ( invoiceLine.getInvoiceLineSubType() == 2 ) || ( invoiceLine.getInvoiceLineType().getID() == 18 ) ) {
        // nothing to change...
      }
      else if ( ( invoiceLine.getInvoiceLineType().getID() == 18 ) || ( invoiceLine.getInvoiceLineType().getID() == 16 ) || ( invoiceLine.getInvoiceLineType()
          .getID() == 17 ) ) {
        // just in case the line number is the same, we increment this line by one only
        newLineNumber++;
      }
      else {
        // increment...
        normal_sequence++; // increment 1 step
        newLineNumber = normal_sequence;

      }
      lastType = invoiceLine.getInvoiceLineType().getType();
      invoiceLine.setLineNumber(newLineNumber);
      // Amounts are rounded here, so the returned total is the sum of rounded values and not the
      // rounding of a raw sum.
      invoiceLine.setAmount(ABSUtil.round(invoiceLine.getAmount(), decimals));
      // Type 14 lines are renumbered and rounded but never added to the total.
      if ( invoiceLine.isExtend() && invoiceLine.getInvoiceLineType().getID() != 14 ) {
        amount += invoiceLine.getAmount();
      }
    }
    return amount;
  }

  /**
   * Sorts invoice lines by the sequence of their (parent) line type, then by wearer number, product group and code.
   * Lines with the code spCode are put after the other type 16 lines.
   */

  private static class MyInvoiceLineComparator
      implements Comparator {
    /**
     * A private copy of the sequences, so that changes to the caller's array after construction do
     * not change the order. Each line type value is used as an index, so it must be lower than the
     * array length.
     */
    int[] invoiceLineSequences;
    String spCode = null;

    MyInvoiceLineComparator(int[] invoiceLineSequences) {
      this(invoiceLineSequences, null);
    }

    MyInvoiceLineComparator(int[] invoiceLineSequences, String spCode) {
      this.invoiceLineSequences = new int[invoiceLineSequences.length];
      System.arraycopy(invoiceLineSequences, 0, this.invoiceLineSequences, 0, invoiceLineSequences.length);

      this.spCode = spCode;
    }

    @Override
    public int compare(Object o1, Object o2) {
      InvoiceLine invoiceLine1 = (InvoiceLine) o1;
      InvoiceLine invoiceLine2 = (InvoiceLine) o2;

      // A line that has a parent type sorts with its parent, so a child line stays in the same
      // group as its parent.
      InvoiceLineType type1 = invoiceLine1.getParentInvoiceLineType() == null ? invoiceLine1.getInvoiceLineType() :
                              invoiceLine1.getParentInvoiceLineType();
      InvoiceLineType type2 = invoiceLine2.getParentInvoiceLineType() == null ? invoiceLine2.getInvoiceLineType() :
                              invoiceLine2.getParentInvoiceLineType();

      int compValue = compareNumbers(invoiceLineSequences[type1.getType()], invoiceLineSequences[type2.getType()]);
      if ( compValue != 0 ) {
        return compValue;
      }

      if ( invoiceLine1 instanceof InvoiceLineProduct && invoiceLine2 instanceof InvoiceLineProduct ) {
        InvoiceLineProduct invoiceLineProduct1 = (InvoiceLineProduct) invoiceLine1;
        InvoiceLineProduct invoiceLineProduct2 = (InvoiceLineProduct) invoiceLine2;

        // A line without a wearer employment or wearer sorts as wearer number 0.
        long wn1 = (invoiceLineProduct1.getWearerEmployment() == null || invoiceLineProduct1.getWearerEmployment().getWearer() == null) ? 0 :
                   invoiceLineProduct1.getWearerEmployment().getWearer().getWearerNumber();
        long wn2 = (invoiceLineProduct2.getWearerEmployment() == null || invoiceLineProduct2.getWearerEmployment().getWearer() == null) ? 0 :
                   invoiceLineProduct2.getWearerEmployment().getWearer().getWearerNumber();

        compValue = compareNumbers(wn1, wn2);
        if ( compValue != 0 ) {
          return compValue;
        }
      }

      // type 1 lines of sub type 2 for the same wearer employment and line number are kept together
      if ( invoiceLine1 instanceof InvoiceLineProduct && invoiceLine2 instanceof InvoiceLineProduct ) {
        InvoiceLineProduct invoiceLineProduct1 = (InvoiceLineProduct) invoiceLine1;
        InvoiceLineProduct invoiceLineProduct2 = (InvoiceLineProduct) invoiceLine2;

        // Returning 0 here skips the product group, code and parent checks below, so these lines
        // keep the order they already had relative to each other.
        if ( ( invoiceLineProduct1.getInvoiceLineType().getType() == 1 ) &&
             ( invoiceLineProduct2.getInvoiceLineType().getType() == 1 ) &&
             ( invoiceLineProduct1.getWearerEmployment() != null ) &&
             ( invoiceLineProduct2.getWearerEmployment() != null ) &&
             invoiceLineProduct1.getWearerEmployment().equals(invoiceLineProduct2.getWearerEmployment()) &&
             ( invoiceLineProduct1.getInvoiceLineSubType() == 2 ) &&
             ( invoiceLineProduct2.getInvoiceLineSubType() == 2 ) &&
             ( invoiceLineProduct1.getLineNumber() == invoiceLineProduct2.getLineNumber() ) ) {
          return 0;
        }

        // for the same wearer employment, a type 1 line of sub type 2 comes before lines of other types
        if ( ( invoiceLineProduct1.getWearerEmployment() != null ) &&
             ( invoiceLineProduct2.getWearerEmployment() != null ) &&
             invoiceLineProduct1.getWearerEmployment().equals(invoiceLineProduct2.getWearerEmployment())) {
          if ( ( invoiceLineProduct1.getInvoiceLineType().getType() == 1 ) && ( invoiceLineProduct1.getInvoiceLineSubType() == 2 ) &&
               ( invoiceLineProduct2.getInvoiceLineType().getType() != 1 ) ) {
            return -1;
          }

          if ( ( invoiceLineProduct2.getInvoiceLineType().getType() == 1 ) && ( invoiceLineProduct2.getInvoiceLineSubType() == 2 ) &&
               ( invoiceLineProduct1.getInvoiceLineType().getType() != 1 ) ) {
            return 1;
          }
        }
      }

      // by product group
      if ( invoiceLine1 instanceof InvoiceLineProduct && invoiceLine2 instanceof InvoiceLineProduct ) {
        InvoiceLineProduct invoiceLineProduct1 = (InvoiceLineProduct) invoiceLine1;
        InvoiceLineProduct invoiceLineProduct2 = (InvoiceLineProduct) invoiceLine2;

        compValue = compareStrings(invoiceLineProduct1.getProductGroup() != null ? invoiceLineProduct1.getProductGroup().getCode() : null,
                                   invoiceLineProduct2.getProductGroup() != null ? invoiceLineProduct2.getProductGroup().getCode() : null);
        if ( compValue != 0 ) {
          return compValue;
        }
      }

      // among type 16 lines, the one with the code spCode comes last
      if ( ( spCode != null ) && ( ( invoiceLine1.getInvoiceLineType().getType() == 16 ) &&
                                   ( invoiceLine2.getInvoiceLineType().getType() == 16 ) ) ) {
        // getCode must not be null for type 16 lines when spCode is set, otherwise equals throws.
        if ( ( !invoiceLine1.getCode().equals(spCode) ) && ( invoiceLine2.getCode().equals(spCode) ) ) {
          return -1;
        }
        if ( ( invoiceLine1.getCode().equals(spCode) ) && ( !invoiceLine2.getCode().equals(spCode) ) ) {
          return 1;
        }
      }

      // by lineNumber for type 18 lines
      if ( ( invoiceLine1.getInvoiceLineType().getType() == 18 ) &&
           ( invoiceLine2.getInvoiceLineType().getType() == 18 ) ) {
        // This result is not returned directly. A type 18 line skips the code step, so the parent
        // check or the final 0 decides, and this number is dropped.
        compValue = compareNumbers(invoiceLine1.getLineNumber(), invoiceLine2.getLineNumber());
      }

      if ( ( ( invoiceLine1.getInvoiceLineType().getType() == 12 ) || ( invoiceLine2.getInvoiceLineType().getType() ==
                                                                          12 ) ||
             ( invoiceLine1.getInvoiceLineType().getType() == 18 ) ||
             ( invoiceLine2.getInvoiceLineType().getType() == 18 ) ) &&
           !( ( invoiceLine1.getInvoiceLineType().getType() == 12 ) &&
              ( invoiceLine2.getInvoiceLineType().getType() == 12 ) ) ) {
        // lines of type 12 or 18 are not sorted by code, unless both are of type 12
      }
      else {
        compValue = compareStrings(invoiceLine1.getCode(), invoiceLine2.getCode());
        if ( compValue != 0 ) {
          return compValue;
        }
      }

      // When everything above is equal, a line without a parent type comes before a line that has
      // one.
      if ( invoiceLine1.getParentInvoiceLineType() == null && invoiceLine2.getParentInvoiceLineType() != null ) {
        return -1;
      }
      else if ( invoiceLine1.getParentInvoiceLineType() != null && invoiceLine2.getParentInvoiceLineType() == null ) {
        return 1;
      }

      return 0;
    }

    private int compareNumbers(long n1, long n2) {
      if ( n1 == n2 ) {
        return 0;
      }

      return n1 < n2 ? -1 : 1;
    }

    /**
     * Null strings sort before any non-null string, and two nulls count as equal.
     */
    private int compareStrings(String s1, String s2) {
      if ( s1 == null && s2 == null ) {
        return 0;
      }
      else if ( s1 == null ) {
        return -1;
      }
      else if ( s2 == null ) {
        return 1;
      }

      return s1.compareTo(s2);
    }
  }

  /**
   * Sorts by wearer number, product code and size code, then by the sequence of the (parent) line
   * type. A line without a parent type comes first when all of these are equal.
   */
  private static class MyHUEInvoiceLineComparator
      implements Comparator {
    int[] invoiceLineSequences;

    MyHUEInvoiceLineComparator(int[] invoiceLineSequences) {
      // The sequences are copied for the same reason as in MyInvoiceLineComparator.
      this.invoiceLineSequences = new int[invoiceLineSequences.length];
      for (int i = 0; i < invoiceLineSequences.length; i ++ ) {
        this.invoiceLineSequences[i] = invoiceLineSequences[i];
      }
    }

    @Override
    public int compare(Object o1, Object o2) {
      int compValue;
      InvoiceLine invoiceLine1 = (InvoiceLine) o1;
      InvoiceLine invoiceLine2 = (InvoiceLine) o2;

      if ( invoiceLine1 instanceof InvoiceLineProduct && invoiceLine2 instanceof InvoiceLineProduct ) {
        InvoiceLineProduct invoiceLineProduct1 = (InvoiceLineProduct) invoiceLine1;
        InvoiceLineProduct invoiceLineProduct2 = (InvoiceLineProduct) invoiceLine2;

        // A missing wearer employment counts as wearer number 0.
        long wn1 = invoiceLineProduct1.getWearerEmployment() == null ? 0 : invoiceLineProduct1.getWearerEmployment().getWearer().getWearerNumber();
        long wn2 = invoiceLineProduct2.getWearerEmployment() == null ? 0 : invoiceLineProduct2.getWearerEmployment().getWearer().getWearerNumber();

        compValue = compareNumbers(wn1, wn2);
        if ( compValue != 0 ) {
          return compValue;
        }
      }

      // by product
      if ( invoiceLine1 instanceof InvoiceLineProduct && invoiceLine2 instanceof InvoiceLineProduct ) {
        InvoiceLineProduct invoiceLineProduct1 = (InvoiceLineProduct) invoiceLine1;
        InvoiceLineProduct invoiceLineProduct2 = (InvoiceLineProduct) invoiceLine2;

        compValue = compareStrings(invoiceLineProduct1.getProduct() != null ? invoiceLineProduct1.getProduct().getCode() : null,
                                   invoiceLineProduct2.getProduct() != null ? invoiceLineProduct2.getProduct().getCode() : null);
        if ( compValue != 0 ) {
          return compValue;
        }
      }

      // by size
      if ( invoiceLine1 instanceof InvoiceLineProduct && invoiceLine2 instanceof InvoiceLineProduct ) {
        InvoiceLineProduct invoiceLineProduct1 = (InvoiceLineProduct) invoiceLine1;
        InvoiceLineProduct invoiceLineProduct2 = (InvoiceLineProduct) invoiceLine2;

        compValue = compareStrings(invoiceLineProduct1.getSizeDefinition() != null ? invoiceLineProduct1.getSizeDefinition().getCode() : null,
                                   invoiceLineProduct2.getSizeDefinition() != null ? invoiceLineProduct2.getSizeDefinition().getCode() : null);
        if ( compValue != 0 ) {
          return compValue;
        }
      }

      // The type is compared only after wearer, product and size, so the type order applies only
      // within the same product and size.
      int type1 = invoiceLine1.getParentInvoiceLineType() == null ? invoiceLine1.getInvoiceLineType().getType() :
                  invoiceLine1.getParentInvoiceLineType().getType();
      int type2 = invoiceLine2.getParentInvoiceLineType() == null ? invoiceLine2.getInvoiceLineType().getType() :
                  invoiceLine2.getParentInvoiceLineType().getType();

      compValue = compareNumbers(invoiceLineSequences[type1], invoiceLineSequences[type2]);
      if ( compValue != 0 ) {
        return compValue;
      }

      if ( invoiceLine1.getParentInvoiceLineType() == null && invoiceLine2.getParentInvoiceLineType() != null ) {
        return -1;
      }
      else if ( invoiceLine1.getParentInvoiceLineType() != null && invoiceLine2.getParentInvoiceLineType() == null ) {
        return 1;
      }

      return 0;
    }

    private int compareNumbers(long n1, long n2) {
      if ( n1 == n2 ) {
        return 0;
      }

      return n1 < n2 ? -1 : 1;
    }

    private int compareStrings(String s1, String s2) {
      if ( s1 == null && s2 == null ) {
        return 0;
      }
      else if ( s1 == null ) {
        return -1;
      }
      else if ( s2 == null ) {
        return 1;
      }

      return s1.compareTo(s2);
    }
  }

  /**
   * Generates soil tickets for invoice headers belonging to a route
   *
   * @param proxyPL
   * @param routeControl
   * @param ascending
   * @param routeList
   * @param shouldComplete
   * @throws ServerArchipelException
   */

  private void generateSoilTickets(ProxyCallbackProgressListener proxyPL, RouteControl routeControl, boolean ascending, boolean routeList,
                                   boolean shouldComplete)
      throws ServerArchipelException {

    try {
      // This is reset before any early return, so a run that finds nothing, or tickets already
      // printed, leaves it false. It becomes true only once invoices without tickets are found.
      hasSoilTickets = false;

      // The soil ticket sequence of the business unit and the session are locked before anything
      // is read. The finally block releases both on every exit, including the early returns and
      // exceptions.
      PlantService.lockBUSequence(session.getCurrentBusinessUnit(), "SEQ_SOILTICKET");
      session.lock();

      showMessage(proxyPL, logProcessing, "\tGenerate Soil Tickets ");

      // The route control is reloaded so that the printed flag checked below comes from storage
      // and not from the caller's copy.
      pdRouteControl.load(routeControl);

      if ( routeControl.isSoilTicketPrinted() ) {
        showErrorMessage(proxyPL, logProcessing, "\t\tSoil tickets already printed.");
        // This returns without committing, so nothing done in this call is stored.
        return;
      }

      ArrayList invoices = pdInvoiceHeader.getInvoicesWithoutSWTicket(routeControl.getID());

      if ( invoices == null || invoices.size() == 0 ) {
        showWarningMessage(proxyPL, logProcessing, "\t\tNo invoice without soil ticket found.");
        return;
      }

      hasSoilTickets = true;
      Iterator it = invoices.iterator();
      while ( it.hasNext() ) {
        InvoiceHeader invoiceHeader = (InvoiceHeader) it.next();
        // A result of 0 is only reported. The invoice does not stop the loop or the flag updates
        // below.
        int noOfTickets = generateSoilTicketsOneInvoice(proxyPL, routeControl, invoiceHeader);
        if ( noOfTickets == 0 ) {
          showMessage(proxyPL, logProcessing, "\t\tInvoice Header " + invoiceHeader.getInvoiceNumber() + " No soil lines found ");
        }
      }

      // Without shouldComplete, tickets are generated but the route stays unmarked, so a later run
      // will look for invoices again.
      if ( shouldComplete ) {
        routeControl.setSoilTicketPrinted(true);
      }

      // The route list is marked printed only when the route is also completed.
      if ( routeList ) {
        if ( shouldComplete ) {
          routeControl.setRouteListPrinted(true);
        }
      }

      pdRouteControl.storeInfo(routeControl);

      // The commit is reached only on the full path, after the route control has been stored.
      Transaction.commit();
    }
    finally {
      PlantService.unlockBUSequence(session.getCurrentBusinessUnit(), "SEQ_SOILTICKET");
      session.unlock();
    }
  }

  // checks whether the product group is assigned to a soil receiving plant department;
  // if so, the product group is registered under that department
  private boolean checkProductGroup(ProxyCallbackProgressListener proxyPL, ProductGroup pg, HashMap pgKey, HashMap soilDepKey)
      throws ServerArchipelException {
    // the product group was already checked and registered
    if ( pgKey.containsKey(pg) ) {
      return true;
    }

    // Loads the product group details so its soil receiving plant department can be read. A group
    // found without a department is not recorded, so it is loaded again on every call.
    pdProductGroup.loadInfo(pg);

    if ( pg.getSoilReceivingPlantDepartment() != null ) {
      // Records the product group as checked, with an empty list.
      pgKey.put(pg, new ArrayList());

      if ( !soilDepKey.containsKey(pg.getSoilReceivingPlantDepartment()) ) {
        soilDepKey.put(pg.getSoilReceivingPlantDepartment(), new ArrayList());
      }

      // Each department lists its product groups once, in the order they were first seen.
      ArrayList al = (ArrayList) soilDepKey.get(pg.getSoilReceivingPlantDepartment());
      if ( al != null ) {
        if ( !al.contains(pg) ) {
          showDebugMessage(proxyPL, logProcessing, 4, "Add Product Group: " + pg.getCode() + " to " + pg.getSoilReceivingPlantDepartment().getID());
          al.add(pg);
        }
      }

      // return true if the product group has a soil receiving plant department
      return true;
    }
    else {
      return false;
    }
  }

    /**
     * Returns the number of soil tickets created for the invoice. When splitting is on, there is
     * one ticket for entries without a soil department plus one per soil department, and tickets
     * without lines are not counted.
     */
    private int generateSoilTicketsOneInvoice(ProxyCallbackProgressListener proxyPL, RouteControl routeControl, InvoiceHeader invoiceHeader) throws ServerArchipelException {
        ArrayList invoiceLines = pdInvoiceLine.getSoilCountInvLines(invoiceHeader.getID());
        ArrayList soilPLPC = pdProductListPerCustomer.getSoilPLPC(invoiceHeader.getCustomer(),
                invoiceHeader.getInvoiceDate());
        ArrayList loanLines = pdUnrelatedLoan.getCollectionForSoilTicket(invoiceHeader.getCustomer().getID(),
                invoiceHeader.getInvoiceDate(), false);

        if (splitSoilTickets) {
            /**
             * split the products per soil department
             */
            HashMap plpcPerPG = new HashMap();
            HashMap ulPerPG = new HashMap();
            HashMap pgPerSoilDep = new HashMap();
            if (soilPLPC != null) {
                Iterator it = soilPLPC.iterator();
                while (it.hasNext()) {
                    ProductListPerCustomer plpc = (ProductListPerCustomer) it.next();
                    ProductGroup pg = plpc.getProduct().getProductGroup();
                    // The lists are taken from the map only after checkProductGroup has run for
                    // this group. A null list leaves the PLPC in soilPLPC, where it falls to the
                    // ticket without a soil department.
                    boolean hasSoilDep = checkProductGroup(proxyPL, pg, plpcPerPG, pgPerSoilDep);
                    if (hasSoilDep) {
                        ArrayList al = (ArrayList) plpcPerPG.get(pg);
                        if (al != null) {
                            al.add(plpc);
                            showDebugMessage(proxyPL, logProcessing, 5, "Add PLPC Product: " + plpc.getProduct().getCode() + " to " + pg.getCode());
                            // Moved PLPCs are removed from soilPLPC. What stays there goes on the
                            // ticket for entries without a soil department, so nothing lands on
                            // two tickets.
                            it.remove();
                        }
                    }
                }
            }
            if (loanLines != null) {
                Iterator it = loanLines.iterator();
                while (it.hasNext()) {
                    UnrelatedLoan ul = (UnrelatedLoan) it.next();
                    ProductGroup pg = ul.getProduct().getProductGroup();
                    boolean hasSoilDep = checkProductGroup(proxyPL, pg, ulPerPG, pgPerSoilDep);
                    if (hasSoilDep) {
                        ArrayList al = (ArrayList) ulPerPG.get(pg);
                        if (al != null) {
                            al.add(ul);
                            showDebugMessage(proxyPL, logProcessing, 5, "Add UL Product: " + ul.getProduct().getCode() + " to " + pg.getCode());
                            it.remove();
                        }
                    }
                }
            }


            int noOfTickets = 0;

            // invLines and soilPLPCs don't have soil department ---> create one soil ticket
            showDebugMessage(proxyPL, logProcessing, 5, "Create soil ticket for no Soil Department");
            // The shared invoiceLines list goes to every ticket. Lines matched here are removed
            // from it, so this first call takes matching invoice lines before the department
            // tickets can.
            noOfTickets += generateOneSoilTicket(proxyPL, routeControl, invoiceHeader, invoiceLines, soilPLPC, loanLines);

            // HashMap iteration order is not fixed, so the order in which department tickets are
            // created, and so their numbers, can vary between runs.
            Iterator itSoilDep = pgPerSoilDep.keySet().iterator();
            while (itSoilDep.hasNext()) {
                PlantDepartment soilDep = (PlantDepartment) itSoilDep.next();
                if (DEBUG_LEVEL >= 3) {
                    pdPlantDepartment.loadInfo(soilDep);
                }
                showDebugMessage(proxyPL, logProcessing, 3, "Create soil ticket for Soil Department: " + soilDep.getCode());
                ArrayList mySoilPLPC = new ArrayList();
                ArrayList myLoanLines = new ArrayList();
                ArrayList pgs = (ArrayList) pgPerSoilDep.get(soilDep);
                Iterator itPg = pgs.iterator();
                while (itPg.hasNext()) {
                    ProductGroup pg = (ProductGroup) itPg.next();
                    showDebugMessage(proxyPL, logProcessing, 4, "Product Group: " + pg.getCode());
                    ArrayList listToAdd = (ArrayList) plpcPerPG.get(pg);
                    if (listToAdd != null) {
                        mySoilPLPC.addAll(listToAdd);
                    }
                    listToAdd = (ArrayList) ulPerPG.get(pg);
                    if (listToAdd != null) {
                        myLoanLines.addAll((ArrayList) ulPerPG.get(pg));
                    }
                }
                // create one soil ticket for every soil department
                noOfTickets += generateOneSoilTicket(proxyPL, routeControl, invoiceHeader, invoiceLines, mySoilPLPC,
                        myLoanLines);

            }
            return noOfTickets;
        } else {
            return generateOneSoilTicket(proxyPL, routeControl, invoiceHeader, invoiceLines, soilPLPC,
                    loanLines);
        }
    }

    private int generateOneSoilTicket(ProxyCallbackProgressListener proxyPL, RouteControl routeControl,
                                      InvoiceHeader invoiceHeader, ArrayList invoiceLines, ArrayList soilPLPC,
                                      ArrayList loanLines) throws ServerArchipelException {
        SoilTicket soilTicket = new SoilTicket();
        soilTicket.setCustomer(invoiceHeader.getCustomer());
        soilTicket.setStop(invoiceHeader.getStop());
        soilTicket.setRouteControl(routeControl);
        if (invoiceHeader.getRouteStop() != null) {
            soilTicket.setRouteStopNumber(invoiceHeader.getRouteStop().getStopNumber());
        } else {
            soilTicket.setRouteStopNumber(0);
        }
        soilTicket.setInvoiceNumber(invoiceHeader.getInvoiceNumber());
        soilTicket.setInvoiceDate(invoiceHeader.getInvoiceDate());
        soilTicket.setProcessBusinessUnit(invoiceHeader.getInvoiceBusinessUnit());
        soilTicket.setCountDate(ABSUtil.getABSMaxDate());
        soilTicket.setImportDate(ABSUtil.getABSMaxDate());
        soilTicket.setExportDate(ABSUtil.getABSMaxDate());
        soilTicket.setEmployee(null);
        addLinesToSoilTicket(proxyPL, soilTicket, invoiceLines, soilPLPC,
                loanLines, invoiceHeader.getCustomer().getID());
        // A ticket that ends up with no lines is not stored and counts as zero tickets. This
        // happens, for example, when all its PLPCs are uniquely coded rental products.
        if (soilTicket.getAllSoilTicketsLines() == null || soilTicket.getAllSoilTicketsLines().size() == 0) {
            return 0;
        }
        pdSoilTicket.create(soilTicket);
        showMessage(proxyPL, logProcessing, "\t\tInvoice Header " + invoiceHeader.getInvoiceNumber() + " Create soil ticket "
                + soilTicket.getSoilTicketNumber());
        // A setting of 1 also creates bag tags, one per soil ticket copy configured on the stop's
        // route stop. With no route stop no tags are made, but the ticket still counts as 1.
        if (soilTicketCopySystemSetting == 1) {
            int noOfCopies = 0;
            pdStop.loadInfo(invoiceHeader.getStop());
            if (invoiceHeader.getStop().getRouteStop() != null) {
                RouteStop rs = new RouteStop(invoiceHeader.getStop().getRouteStop().getID());
                pdRouteStop.loadInfo(rs);
                noOfCopies = rs.getSoilTickets();
            }
            for (int i = 1; i <= noOfCopies; i++) {
                SoilBagTag soilBagTag = new SoilBagTag();
                soilBagTag.setSoilTicket(soilTicket);
                // The tag number is the ticket number followed by a copy index padded to two
                // digits. Ticket 4711 gives 471101, 471102 and so on. From copy 100 on the index
                // takes three digits, so the tags are no longer a fixed width.
                String soilBagTagNumber = String.valueOf(soilTicket.getSoilTicketNumber()) + (i < 10 ? "0" + i : i);
                soilBagTag.setSoilBagTagNumber(Long.parseLong(soilBagTagNumber));
                soilBagTag.setStatus(0);
                pdSoilBagTag.create(soilBagTag);
            }
            return 1;
        }
        return 1;
    }

    /**
     * Builds the line list of one soil ticket and replaces any lines already on it. Plain PLPCs go
     * first, special-size PLPCs second and unrelated loans last. Matched invoice lines and handled
     * PLPCs are removed from the passed lists, so the caller's lists are changed.
     */
    private void addLinesToSoilTicket(ProxyCallbackProgressListener proxyPL, SoilTicket soilTicket, ArrayList invoiceLines, ArrayList soilPLPC,
                                      ArrayList loanLines, long custID) throws ServerArchipelException {

        SoilTicketLine stl;
        if (invoiceLines == null) {
            invoiceLines = new ArrayList();
        }
        if (soilPLPC == null) {
            soilPLPC = new ArrayList();
        }
        soilTicket.setAllSoilTicketsLines(new ArrayList());
        pdRoute.loadInfo(soilTicket.getRouteControl().getRoute());

        /**
         * Add all non special PLPC's to the collection of SoilTicketLines First the non special PLPC's
         */
        Iterator itSoilPLPC = soilPLPC.iterator();
        while (itSoilPLPC.hasNext()) {
            ProductListPerCustomer plpc = (ProductListPerCustomer) itSoilPLPC.next();
            // This first pass skips special-size PLPCs and leaves them in soilPLPC for the second
            // pass. Handled entries are removed at the end of the loop body.
            if ((plpc.getProduct().getTypeOfMerchandise() == 2 && plpc.isCodeUniquely())
                    || (plpc.getSizeDefinition().getID() == pdProductListPerCustomer.getSpecialSizeID())) {
                /**
                 * rental products with uniquely product code will not be soiled,
                 * special size PLPC's are handled below
                 */
                continue;
            }
            showDebugMessage(proxyPL, logProcessing, 4, "Product plpc: " + plpc.getProduct().getCode());
            stl = new SoilTicketLine(-1L);
            stl.setProduct(plpc.getProduct());
            stl.setSizeDefinition(plpc.getSizeDefinition());
            stl.setFinishingMethod(plpc.getFinishingMethod());
            stl.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
            stl.setUnrelatedLoan(false);
            // A stored quantity of -1 is read as 0. PLPCs without auto soil get -999 on their
            // lines.
            if (plpc.getAutoSoil() != 0) {
                int autoSoilQty = pdAutoSoilQuantity.getQtyForPlpcAndDay(plpc.getID(), soilTicket.getRouteControl().getRoute().getDrivingDay().getID());
                if (autoSoilQty == -1) {
                    autoSoilQty = 0;
                }
                stl.setAutoSoilQuantity(autoSoilQty);
                stl.setCountKeyPad(autoSoilQty);
            } else {
                stl.setAutoSoilQuantity(-999);
            }
            boolean firstFound = true;
            Iterator itInvLines = invoiceLines.iterator();
            // Invoice lines that match on product, size and finishing method are summed into one
            // line, which keeps the first line number found. With no invoice lines at all,
            // inventory comes from circulating inventory, except for merchandise type 2, which
            // gets 0.
            if (invoiceLines.size() > 0) {
                while (itInvLines.hasNext()) {
                    InvoiceLineProduct prodInvoiceLine = (InvoiceLineProduct) itInvLines.next();
                    if (prodInvoiceLine.getProduct().getID() == stl.getProduct().getID()
                            && (prodInvoiceLine.getSizeDefinition().getID() == stl.getSizeDefinition().getID())
                            && (prodInvoiceLine.getFinishingMethod().getID() == stl.getFinishingMethod().getID())) {
                        if (firstFound) {
                            stl.setInvoiceLineNumber(prodInvoiceLine.getLineNumber());
                            firstFound = false;
                        }
                        // The inventory quantity is cast to int, so any fraction is cut off before
                        // it is summed.
                        stl.setInventory(stl.getInventory() + (int) prodInvoiceLine.getInventoryQty());
                        // Each matched invoice line is consumed, so later PLPCs and later tickets
                        // cannot count it again.
                        itInvLines.remove();
                    }
                }
            } else {
                if (plpc.getProduct().getTypeOfMerchandise() == 2) {
                    stl.setInventory(0);
                } else {
                    /**
                     * must check circulating inventory and get it
                     */
                    stl.setInventory(pdProductListPerCustomer.getCirculatingInventory(custID, -1L,
                            new java.sql.Date(System.currentTimeMillis()), plpc.getProduct().getID(),
                            plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), false));
                }
            }
            stl.setDbFlag('I');
            soilTicket.getAllSoilTicketsLines().add(stl);
            itSoilPLPC.remove();
        }


        /**
         * Add all special PLPC's to the collection of SoilTicketLines and combine them with lines of invoice
         */
        stl = null;
        itSoilPLPC = soilPLPC.iterator();
        while (itSoilPLPC.hasNext()) {
            ProductListPerCustomer plpc = (ProductListPerCustomer) itSoilPLPC.next();
            if ((plpc.getProduct().getTypeOfMerchandise() == 2 && plpc.isCodeUniquely())) {
                /**
                 * rental products with uniquely product code will not be soiled
                 */
                continue;
            }
            if (plpc.getSizeDefinition().getID() == pdProductListPerCustomer.getSpecialSizeID()) {
                showDebugMessage(proxyPL, logProcessing, 4, "Product plpc *: " + plpc.getProduct().getCode());
                boolean firstFound = true;
                Iterator itInvLines = invoiceLines.iterator();
                if (invoiceLines.size() > 0) {
                    while (itInvLines.hasNext()) {
                        InvoiceLineProduct prodInvoiceLine = (InvoiceLineProduct) itInvLines.next();
                        if (prodInvoiceLine.getProduct().getID() == plpc.getProduct().getID()
                                && (prodInvoiceLine.getFinishingMethod().getID() == plpc.getFinishingMethod().getID())) {
                            // A special-size PLPC matches invoice lines on product and finishing
                            // method alone. A new line starts on each change of size. An invoice
                            // line with size ID 0 is added to the current line rather than
                            // starting a new one.
                            if (stl == null
                                    || (prodInvoiceLine.getSizeDefinition().getID() != stl.getSizeDefinition().getID()
                                    && prodInvoiceLine.getSizeDefinition().getID() != 0L)) {
                                /**
                                 * Start new soil ticket line
                                 */
                                if (stl != null) {
                                    // A line that is finished is stored before its replacement is
                                    // built. The last line is stored below, after the loop.
                                    stl.setDbFlag('I');
                                    soilTicket.getAllSoilTicketsLines().add(stl);
                                }
                                stl = new SoilTicketLine(-1L);
                                stl.setProduct(plpc.getProduct());
                                stl.setSizeDefinition(prodInvoiceLine.getSizeDefinition());
                                stl.setFinishingMethod(plpc.getFinishingMethod());
                                stl.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
                                stl.setUnrelatedLoan(false);
                                if (plpc.getAutoSoil() != 0) {
                                    int autoSoilQty = pdAutoSoilQuantity.getQtyForPlpcAndDay(plpc.getID(), soilTicket.getRouteControl().getRoute().getDrivingDay().getID());
                                    if (autoSoilQty == -1) {
                                        autoSoilQty = 0;
                                    }
                                    stl.setAutoSoilQuantity(autoSoilQty);
                                    stl.setCountKeyPad(autoSoilQty);
                                } else {
                                    stl.setAutoSoilQuantity(-999);
                                }
                                firstFound = true;
                            }
                            // firstFound resets with each new line, so each size line keeps the
                            // number of its own first invoice line.
                            if (firstFound) {
                                stl.setInvoiceLineNumber(prodInvoiceLine.getLineNumber());
                                firstFound = false;
                            }
                            stl.setInventory(stl.getInventory() + (int) prodInvoiceLine.getInventoryQty());
                            itInvLines.remove();
                        }
                    }
                } else {
                    if (stl == null) {
                        stl = new SoilTicketLine(-1L);
                        stl.setProduct(plpc.getProduct());
                        stl.setSizeDefinition(plpc.getSizeDefinition());
                        stl.setFinishingMethod(plpc.getFinishingMethod());
                        stl.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
                        stl.setUnrelatedLoan(false);
                        if (plpc.getAutoSoil() != 0) {
                            int autoSoilQty = pdAutoSoilQuantity.getQtyForPlpcAndDay(plpc.getID(), soilTicket.getRouteControl().getRoute().getDrivingDay().getID());
                            if (autoSoilQty == -1) {
                                autoSoilQty = 0;
                            }
                            stl.setAutoSoilQuantity(autoSoilQty);
                            stl.setCountKeyPad(autoSoilQty);
                        } else {
                            stl.setAutoSoilQuantity(-999);
                        }
                    }
                    if (plpc.getProduct().getTypeOfMerchandise() == 2) {
                        stl.setInventory(0);
                    } else {
                        /**
                         * must check circulating inventory and get it
                         */
                        stl.setInventory(pdProductListPerCustomer.getCirculatingInventory(custID, -1L,
                                new java.sql.Date(System.currentTimeMillis()), plpc.getProduct().getID(),
                                plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), false));
                    }
                }
                if (stl != null) {
                    stl.setDbFlag('I');
                    soilTicket.getAllSoilTicketsLines().add(stl);
                    // Resetting the line here keeps the next special PLPC from adding to this one.
                    stl = null;
                }
            }
            // Special-size PLPCs, including those that matched no invoice line, are removed.
            // Uniquely coded rental PLPCs stay in the list because of the continue above.
            itSoilPLPC.remove();
        }

        /**
         * Add all unrelated loans to the collection of SoilTicketLines, these have special status: not related to any signed plpc
         */
        if (loanLines == null || loanLines.size() == 0) {
            return;
        }
        Iterator itLoans = loanLines.iterator();
        while (itLoans.hasNext()) {
            UnrelatedLoan ul = (UnrelatedLoan) itLoans.next();
            ArrayList prodFinMeths = pdProductFinishingMethod.loadAll(ul.getProduct().getID());
            // A loan product without finishing methods is reported and skipped. Otherwise the
            // first finishing method loaded is used.
            if (prodFinMeths == null || prodFinMeths.size() == 0) {
                showErrorMessage(proxyPL, logProcessing, "\t\tProduct without finishing methods");
                continue;
            }
            showDebugMessage(proxyPL, logProcessing, 4, "Product ul: " + ul.getProduct().getCode());
            stl = new SoilTicketLine(-1L);
            stl.setProduct(ul.getProduct());
            stl.setSizeDefinition(ul.getSizeDefinition());
            stl.setFinishingMethod((FinishingMethod) prodFinMeths.get(0));
            stl.setDelayedEvenExchange(0);
            // A loan line's inventory is its delivered quantity. It has no invoice link and no
            // auto-soil value.
            stl.setInventory(ul.getDeliveredQty());
            stl.setUnrelatedLoan(true);
            stl.setDbFlag('I');
            soilTicket.getAllSoilTicketsLines().add(stl);
        }
    }

    private void exportSoilTickets(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, RouteControl routeControl)
            throws ServerArchipelException {
        ExportSoilTicket exportST = Main.getBean(ExportSoilTicket.class);
        exportST.exportSoilTicketsFromRouteControl(proxyPL, logProcessing, routeControl);
    }

    /**
     * Returns null, meaning no tax group, when invoice line type 18 is not defined, when the
     * customer is not taxable, or when there is neither a "US" definition nor a taxable country.
     * Under "US" the customer's own country is used.
     */
    private TaxGroup getTaxGroup(Customer customer, int per, long id) throws ServerArchipelException {
        if (!isInvoiceLineTypeDefined(18)) {
            return null;
        }
        // may it is not taxable
        if (!customer.isTaxable()) {
            return null;
        }
        if (taxDefinition.equals("US")) {
            return pdTaxGroup.getRelatedTaxGroup(per, id, customer.getCountry().getID());
        } else if (taxableCountry != null) {
            return pdTaxGroup.getRelatedTaxGroup(per, id, taxableCountry.getID());
        }
        return null;
    }

	protected void createInvoiceHeaderAndLines(
			InvoiceHeader invoiceHeader,
			String spCode , ProxyCallbackProgressListener proxyPL) 
			throws ServerArchipelException {
		double amount=0;
		double amountNoVat = 0;

	    // The returned total is rounded to the currency's invoice decimals before it is used as
	    // the pre-billed and pay amount.
	    amount = updateLineNumbers(invoiceHeader.getInvoiceLines(),invoiceHeader.getCurrency().getInvoiceAmountDecimals(),spCode);
	    amount = ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals());
	    
	    Iterator itLine=invoiceHeader.getInvoiceLines().iterator();
	    while(itLine.hasNext()){
	    	InvoiceLine invoiceLine=(InvoiceLine)itLine.next();
		    // Only lines with isExtend count toward the excl. VAT total, and line types 14 and 18
		    // are always left out.
		    if (invoiceLine.isExtend()
		    		&& (invoiceLine.getInvoiceLineType().getID()!= 14L)	
		    		&& invoiceLine.getInvoiceLineType().getID()!= 18L) {
		    	amountNoVat += invoiceLine.getAmount();
		    }
		}
	    // The sum is rounded once at the end, not per line. For example, with 2 decimals, 10.004 +
	    // 5.003 gives 15.007, which rounds to 15.01.
	    amountNoVat = ABSUtil.round(amountNoVat, invoiceHeader.getCurrency().getInvoiceAmountDecimals());
	    invoiceHeader.setTotalAmountExclVAT(amountNoVat);
	    
	    // Placeholder number while header and lines are stored; updateInvoiceNumber replaces it
	    // only after the work order lines have been linked to this header.
	    invoiceHeader.setInvoiceNumber(-999);
		invoiceHeader.setPreBilledAmount(amount);
		invoiceHeader.setPayThisAmount(amount);
		if (invoiceHeader.getCustomer().getPaymentMethod()==1)
			invoiceHeader.setCashCollected(amount);

		
		// EU rounding runs after the pay amounts are set, so it works on the final amounts; it
		// applies only when roundTotalAmntInvoice is positive.
		if (roundTotalAmntInvoice>0)
			invoiceHeader.roundEUAmounts(roundTotalAmntInvoice);
    	
		// The header is created before the loop so each line is stored against an existing header.
		pdInvoiceHeader.create(invoiceHeader);
		Iterator itInvLines=invoiceHeader.getInvoiceLines().iterator();
		String message=null;
		while (itInvLines.hasNext()){
			InvoiceLine invLine=(InvoiceLine)itInvLines.next();
			
			if (hasContractPO) {
				// if the line requires a PO, then check if there is one and in that case link it to the invoiceline
				if (invLine.getInvoiceLineType().isIncludePOCheck()) {
					int ret = getPurchaseOrder(invLine);
					switch (ret) {
					case 1:
						message = "Warning: Used up but continuing";
						break;
					case 2:
						message = "Error: no PO found";
						break;
					case 3:
						message = "Error: PO is expired";
						break;
					case 4:
						message = "Error: PO is used up";
						break;
					case 5:
						message = "Error: Others see log";
						break;
					}

					// Result 1 keeps the PO link and is not logged. Any higher result logs the
					// message and unlinks the PO, but the line is still stored.
					if (ret>1) {
						showDebugMessage(proxyPL,logProcessing,3,"Get PurchaseOrder for invoice line "+invLine.getCode()
								+ ((invLine instanceof InvoiceLineProduct && ((InvoiceLineProduct)invLine).getSizeDefinition()!=null && ((InvoiceLineProduct)invLine).getFinishingMethod()!=null) ? ", size = "+((InvoiceLineProduct)invLine).getSizeDefinition().getCode()+", FM = "+((InvoiceLineProduct)invLine).getFinishingMethod().getCode() : "")
								+", lineType = "+invLine.getInvoiceLineType().getFactoryDescription()+", lineSubType = "+invLine.getInvoiceLineSubType()+": "+message);
						invLine.setContractPO(null);
						invLine.setContractPOLine(null);
					}
					else {
					
						if (invLine.getContractPOLine()!=null) {
							loadContractPOLineFromList(invLine.getContractPOLine());
							// Prices are compared exactly, so any difference, however small,
							// unlinks the PO from the line.
							if (Double.valueOf(invLine.getContractPOLine().getPrice())!=null && invLine.getContractPOLine().getPrice() != invLine.getPrice()) {
								showDebugMessage(proxyPL,logProcessing,3,res.getString("msgErrorPricePOL")+" "+invLine.getCode()
										+ ((invLine instanceof InvoiceLineProduct && ((InvoiceLineProduct)invLine).getSizeDefinition()!=null && ((InvoiceLineProduct)invLine).getFinishingMethod()!=null) ? ", size = "+((InvoiceLineProduct)invLine).getSizeDefinition().getCode()+", FM = "+((InvoiceLineProduct)invLine).getFinishingMethod().getCode() : "")
										+", lineType = "+invLine.getInvoiceLineType().getFactoryDescription()+", lineSubType = "+invLine.getInvoiceLineSubType());
								invLine.setContractPO(null);
								invLine.setContractPOLine(null);
							}
						}
					}
				}
			}
			// Every line is persisted, whatever the PO outcome.
			pdInvoiceLine.create(invLine);
			
		}
	}

	public ArrayList generateSalesNotesDirectUSInvoices(CallbackObject pl, ArrayList workOrders, Date myDate,
			String calledFromDialog) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		long startTime = System.currentTimeMillis();
		// Counts customers for which an invoice was attempted in this run, including those that
		// end without an invoice.
		testCount=0;
		long absLogProcessJobID = -1;
		ArrayList invoices = new ArrayList();
		try {
			proxyPL.startProcess();

			absLogProcessJobID = createAbsLogProcessJob(calledFromDialog);
			logProcessing = createLogFileForInvoice(PROCESSING_FILE_NAME_SALES_NOTE, absLogProcessJobID);
			
			logProcessing.addMessageLine("Invoice Business Unit "+session.getCurrentBusinessUnit());
			
			plantLanguage = getPlantLanguage();
			
			// Early returns still run the finally block, which closes the log and ends the
			// progress listener.
			if (!retrievePlantInvoiceLineTypes(proxyPL)) return invoices;
			
			if (workOrders==null || workOrders.isEmpty()) {
				showErrorMessage(proxyPL,logProcessing,"No Sales note selected !");
				return invoices;
			}
			if (!isInvoiceLineTypeDefined(5)) {
				showErrorMessage(proxyPL,logProcessing,"Sales invoice line type not defined per plant!");
				return invoices;
			}
			
			statusInvoice = determineStatus("IN","1");
				
			HashMap workOrdersPerCustomerAndBU = new HashMap();
			Iterator itWO = workOrders.iterator();

			/* group the selected workorders per business unit and, within it, per customer */
			while(itWO.hasNext()){
				try {
					WorkOrder workOrder = (WorkOrder)itWO.next();

					// A failed timestamp check skips only this work order; it is logged, and
					// grouping continues with the rest.
					pdWorkOrder.checkTimestamp(workOrder);

					BusinessUnit bu = null;

					// Falls back to the session's current business unit when the work order has no
					// invoice business unit.
					if (workOrder.getInvoiceBusinessUnit()!=null)
						bu = workOrder.getInvoiceBusinessUnit();
					else
						bu = session.getCurrentBusinessUnit();

					HashMap workOrdersPerCustomer = (HashMap) workOrdersPerCustomerAndBU.get(bu);

					if (workOrdersPerCustomer == null) {
						workOrdersPerCustomer = new HashMap();
						// Business unit info is loaded only the first time that unit is seen.
						pdBusinessUnit.loadInfo(bu);
					}

					// A work order without a customer still registers its business unit, possibly
					// with an empty customer map, so that unit produces no invoice.
					if (workOrder.getCustomer() != null) {
						ArrayList custWorkOrders = (ArrayList) workOrdersPerCustomer.get(workOrder.getCustomer());
						if (custWorkOrders == null) custWorkOrders = new ArrayList();
						custWorkOrders.add(workOrder);
						workOrdersPerCustomer.put(workOrder.getCustomer(), custWorkOrders);
					}

					workOrdersPerCustomerAndBU.put(bu,workOrdersPerCustomer);
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e,"Workorder timestamp already changed. Reload it again !"+e.getMessage());
				}
			}

			if (workOrdersPerCustomerAndBU == null || workOrdersPerCustomerAndBU.size() == 0) {
				showErrorMessage(proxyPL,logProcessing,"No Customer selected !");
				return invoices;
			}
			
			proxyPL.setNoOfUnitsBar(workOrdersPerCustomerAndBU.keySet().size());
			
			for (Iterator itCustomerAndBU = workOrdersPerCustomerAndBU.keySet().iterator(); itCustomerAndBU.hasNext();){ //iterates over every business unit
				BusinessUnit bu = (BusinessUnit)itCustomerAndBU.next(); //for every business unit
				HashMap workOrdersPerCustomer = (HashMap) workOrdersPerCustomerAndBU.get(bu);
				Iterator itCustomer = workOrdersPerCustomer.keySet().iterator();
				while (itCustomer.hasNext()) {
					Customer customer = (Customer)itCustomer.next(); //for every Customer
					ArrayList wos = (ArrayList) workOrdersPerCustomer.get(customer);
					// One invoice per customer and business unit. The list may receive null when
					// createSalesNoteInvoice stops early.
					invoices.add(createSalesNoteInvoice(proxyPL,customer,wos,myDate,bu)); //create one invoice per customer for its workorders
					
					proxyPL.incrementBar(); // next Bar, next customer 
				}
			}				


		} catch (SeqNextValFailure snvfe) { //thrown when a sequence value could not be retrieved
			// A sequence failure ends the run but returns the invoices built so far.
			showErrorMessage(proxyPL,logProcessing,snvfe.getMessage());
			return invoices;
		} catch (Exception ex) {
			showErrorMessage(proxyPL,logProcessing,"ERROR "+ex.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(ex, "Generate Invoices");
		} finally {
			proxyPL.endProcess(session);
			// Cleared so the next run loads the plant line types again.
			plantInvoiceLineTypes=null;
			try {
				if(logProcessing!=null){
					logProcessing.addMessageLinePlusNewLine("No Of Customers processed: "+testCount);
					logProcessing.end();
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "Generate Invoices");
			}
		}
		return invoices;
	}

	private InvoiceHeader createSalesNoteInvoice(ProxyCallbackProgressListener proxyPL, Customer customer,
			ArrayList workOrders, Date myDate, BusinessUnit bu) throws ServerArchipelException {
		InvoiceHeader invoiceHeader;
		Date invoiceDate = myDate;
		testCount++;

		// Customer, billing and payment term data must be loaded before
		// actionsAfterSwitchingCustomer and header creation use them.
		pdCustomer.loadInfo(customer);
		pdCustomer.loadCustomerInfoForInvoice(customer);
		if(customer.getDebtor().getCustomerBillingInfo()!=null){
			pdPaymentTerms.loadInfo(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms());
		}

		actionsAfterSwitchingCustomer(proxyPL,logProcessing,customer);
		customer.setAllSpecialCharges(pdCustomerSpecialCharge.loadAll(customer.getID(),false,false,false,true));	

		customer.setInvoiceComment(pdCustomerBillingComment.loadInvoiceComment(customer.getID()));
		customer.setGarmentDeliveryDays(pdCustomer.getAllDeliveryDays(customer.getID(), 2));
		customer.setLinenDeliveryDays(pdCustomer.getAllDeliveryDays(customer.getID(), 1));
		
		showDebugMessage(proxyPL,logProcessing,6,"Customer GARMENT DELIVERY DAYS="+customer.getGarmentDeliveryDays());
		showDebugMessage(proxyPL,logProcessing,6,"Customer LINNEN DELIVERY DAYS="+customer.getLinenDeliveryDays());

		SelectionCriteria sc = new SelectionCriteria();
		// Looks up the invoice frequency with number 0; when there are several, the first match is
		// used.
		sc.addCondition("invoiceFrequencyNumber", 1, Integer.valueOf(0), 9);
		ArrayList invFreq = pdInvoiceFrequency.getCollection(sc);

		if (invFreq==null || invFreq.size()==0) {
			showErrorMessage(proxyPL,logProcessing,"Direct invoice frequency not found !");
			return null;
		}
		InvoiceFrequency directInvoiceFrequency = (InvoiceFrequency)invFreq.get(0);

		// The customer is locked here and released by the commit at the end of this method.
		pdCustomer.lockAndGetUpdateInfo(customer);

		if (customer.getStates()!=null) pdStates.loadInfo(customer.getStates());

		if (customer.getCityTaxAuthority()!=null)
			pdCityCounty.load(customer.getCityTaxAuthority());

		if (customer.getCountyTaxAuthority()!=null)
			pdCityCounty.load(customer.getCountyTaxAuthority());


		invoiceHeader = createInvoiceHeader(customer, 
				(useBillToAddress == 1)? customer.getVisitAddress():customer.getDebtor().getInvoiceAddress(), 
						directInvoiceFrequency,
						null,null,null,bu,
						4,
						invoiceDate,invoiceDate,invoiceDate,null,null,null);

		//check voor andere factuur deze week
		boolean existsAnotherInvoice=false;
		long existingIHNr=-1;
		// The same-week duplicate check is skipped when deliveryDaysUS is set. When another
		// invoice is found, null is returned before any lines are built.
		if (!deliveryDaysUS){
			existingIHNr = pdInvoiceHeader.existsGeneratedInvoice(customer.getID(),bu.getID(), 
					ABSUtil.getDateFirstDayOfWeek(invoiceHeader.getInvoiceDate()),
					ABSUtil.getDateLastDayOfWeek(invoiceHeader.getInvoiceDate()));
			existsAnotherInvoice = (existingIHNr>-1);
		}

		if(existsAnotherInvoice){
			showDebugMessage(proxyPL,logProcessing,2,"Another invoice ( "+existingIHNr+") found this week for customer "+customer.getNumber());
			return null;
		}

		// Replaces the special charges loaded earlier; they are cleared unless line type 16 is
		// defined for the plant.
		if(isInvoiceLineTypeDefined(16)){
			customer.setAllSpecialCharges(pdCustomerSpecialCharge.loadAll(customer.getID(),false,false,false,true));	
		} else {
			customer.setAllSpecialCharges(null);
		}

		Hashtable custSpecChargeAmounts = initSpecialChargesAmounts(customer, invoiceHeader.getInvoiceDate());
		// Indexed by invoice line type id, so it holds up to 35 types; slot 5 feeds the sales
		// lines.
		ArrayList[] invLineTypeCustSpecCharges=new ArrayList[35];
		initInvLineTypeSpecialCharges(invLineTypeCustSpecCharges, customer);
		ArrayList salesAndCreditNotesLines = pdWorkOrderLine.getLinesToInvoiceForSalesCreditNotes(bu,
				customer,
				workOrders,
				settingEmblemsOnSalesNote==1);

		if (salesAndCreditNotesLines==null || salesAndCreditNotesLines.size()<=0) {
			
			showErrorMessage(proxyPL,logProcessing,"No invoice generated for customer "+customer.getNumber()+"; no proper sales/credit note line found among selected notes");
			return null;
		}

		int lastLineNumber=0;
		invoiceHeader.setInvoiceLines(new ArrayList());

		ArrayList salesAndCreditNotesInvoiced = new ArrayList();
		
		// create invoicelines for sales and credit notes
		lastLineNumber = createSALESInvoiceLinesFromWO(proxyPL, customer, invoiceHeader, salesAndCreditNotesLines, 
				invLineTypeCustSpecCharges[5], 
				custSpecChargeAmounts, lastLineNumber, salesAndCreditNotesInvoiced,false);

		// Relinking must happen before stock transactions and setLinesToInvoiced, which work on
		// the invoiced list.
		relinkWorkOrderLines(salesAndCreditNotesInvoiced, salesAndCreditNotesLines);
		createStockTransactionsForSalesNotes(salesAndCreditNotesInvoiced, myDate);

		lastLineNumber = addTaxGroupLines(customer, invoiceHeader, lastLineNumber);

		// Tax group lines count toward this size, so the header is created whenever any line
		// exists.
		if (invoiceHeader.getInvoiceLines().size()>0) {
			createInvoiceHeaderAndLines(invoiceHeader,null,proxyPL);
			
			pdWorkOrder.setLinesToInvoiced(salesAndCreditNotesInvoiced, invoiceHeader);
			
			pdInvoiceHeader.updateInvoiceNumber(invoiceHeader,"SEQ_CONSIGNMENT_");

			showMessage(proxyPL,logProcessing,"Generated invoice: "+invoiceHeader.getInvoiceNumber()+" Customer "+customer.getNumber());
			Iterator it = workOrders.iterator();
			while(it.hasNext()){  // all workorders will be listed
				WorkOrder wo = (WorkOrder)it.next();
				showMessage(proxyPL,logProcessing,(wo.getOrigin() == 6 ? "Sales note: " : "Credit note: ")+wo.getWorkOrderNumber());
			}
			// Lines are dropped after persistence, so the returned header carries none.
			invoiceHeader.setInvoiceLines(null);
			proxyPL.addProcessedObject(invoiceHeader.getInvoiceNumber());
		}else {
			showWarningMessage(proxyPL,logProcessing,"\tNothing found to invoice");
		}
		// Commits even when nothing was invoiced.
		Transaction.commit();
		return invoiceHeader;
	}

	/**
	 * Reduce repl price
	 * @param wInv the previous replacement details
	 */
	protected boolean reduceReplacementPrice(final WearerInventory wInv) {
		
		// only for WMU
		if(!forCompanyWMU)
			return false;
		
		// only if DateInActive is more than 90 days after DateActive
		if(ABSUtil.compareSQLDates(wInv.getDateInActive(), ABSUtil.getDatePlusDays(wInv.getDateActive(), 90)) <= 0)
			return false;
		
		return true;
	}
	/**
	 * Set status of the repair history lines retreived
	 * @param lastRHs list of repair history
	 * @param status status of the repair
	 */
	private void setStatusForLastRHLines(final ArrayList lastRHs, final int status) {
		// A null or empty list is ignored; otherwise every entry must be a RepairHistory.
		if(lastRHs != null && lastRHs.size() > 0) {
			for(final Iterator it = lastRHs.iterator(); it.hasNext();) {
				final RepairHistory lastRH = (RepairHistory)it.next();
				lastRH.setStatus(status);
			}			
		}
	}
	/**
	 * Easycare charges
	 * @throws ServerArchipelException 
	 */
	private int createEasyCareLines(ProxyCallbackProgressListener proxyPL, 
			                        final Customer customer, 
			                        final ProductListPerCustomer plpc, 
			                        final InvoiceHeader invoiceHeader,
			                        int lastLineNumber, 
			                        final ArrayList specialCharges,
			                        final Hashtable custSpecChargeAmounts) throws ServerArchipelException {

		int invInCirc = 0;
		// A breakdown value of 0 bills one easycare line for the whole customer product, size and
		// finishing method; any other value bills one line per wearer employment from the
		// inventory list.
		if(customer.getInvWearerBreakdown() == 0) {
			// Only merchandise type 2 is queried, so for any other type invInCirc stays 0 and no
			// easycare line is created.
			if(plpc.getProduct().getTypeOfMerchandise() == 2) {
				if(invoiceInsuranceMethod == 1) {
					invInCirc = pdWearerInventory.getInventoryForCustomerProductSizeFM(customer.getID(),
																					   plpc.getProduct().getID(),
																					   plpc.getSizeDefinition().getID(),
																					   plpc.getFinishingMethod().getID(),
																					   invoiceHeader.getInvoiceDate(),
																					   false,
																					   false,
																					   -1);
				}
				else {
					invInCirc = pdWearerInventory.getInventoryForCustomerProductSizeFM(customer.getID(),
																					   plpc.getProduct().getID(),
																					   plpc.getSizeDefinition().getID(),
																					   plpc.getFinishingMethod().getID(),
																					   invoiceHeader.getInvoiceDate(),
																					   true,
																					   false,
																					   -1);
				}
			}
			// A zero circulating quantity produces no line, so lastLineNumber is returned
			// unchanged.
			if(invInCirc != 0) {
				showDebugMessage(proxyPL, logProcessing, 3, "Create easycare line, qty =" + invInCirc);
				lastLineNumber = createInsuranceLine_PricePerCustomer(proxyPL, invInCirc,
																	customer,
																	invoiceHeader,
																	specialCharges,
						    										custSpecChargeAmounts,
																	lastLineNumber,
						    		  								plpc);
			}
		}
		else {
			ArrayList arResult = null;
			if(plpc.getProduct().getTypeOfMerchandise() == 2) {
				if(invoiceInsuranceMethod == 1) {
					arResult = pdWearerInventory.getInventoryForCustomerProductSizeFM(customer.getID(),
																					  plpc.getProduct().getID(),
																					  plpc.getSizeDefinition().getID(),
																					  plpc.getFinishingMethod().getID(),
																					  invoiceHeader.getInvoiceDate(),
																					  false);
				}
				else {
					arResult = pdWearerInventory.getInventoryForCustomerProductSizeFM(customer.getID(),
																					  plpc.getProduct().getID(),
																					  plpc.getSizeDefinition().getID(),
																					  plpc.getFinishingMethod().getID(),
																					  invoiceHeader.getInvoiceDate(),
																					  true);
				}
			}
			// A null or empty result, such as for merchandise other than type 2, creates no lines.
			if(arResult != null && arResult.size() > 0) {
				for(final Iterator it = arResult.iterator(); it.hasNext();) {
					final WearerInventory winv = (WearerInventory)it.next();
					// Wearers with nothing in circulation are skipped, so line numbers are used
					// only for lines that are actually billed.
					if(winv.getCircInventory() != 0) {
						showDebugMessage(proxyPL, logProcessing, 3, "Create easycare line, qty =" + winv.getCircInventory());
						lastLineNumber = createInsuranceLine_PricePerCustomer(proxyPL, winv.getCircInventory(),
																			  customer,
																			  invoiceHeader,
																			  specialCharges,
							    										      custSpecChargeAmounts,
																			  lastLineNumber,
							    		  									  plpc,
							    		  									  winv.getWearerEmployment());
					}										
				}				
			}
		}
		return lastLineNumber;
	}
	/**
	 * Create a statement fee line
	 * @throws ServerArchipelException 
	 */
	private InvoiceLineVarious createStatementFeeLine(final InvoiceHeader invoiceHeader,
			                                          final int lastLineNumber) throws ServerArchipelException {
		
		// Line type 33 is the statement fee. Its description is looked up in the plant language
		// first.
		final InvoiceLineType invoiceLineTypeStatementFee = invoiceLineTypes[33];
		String lineTypeDescription = pdInvoiceLineType.getDescriptionByType(33, 
																			session.getCurrentBusinessUnit().getPlant().getLanguage().getID());
		// An empty description in the plant language falls back to the bill-to customer's
		// language.
		if("".equals(lineTypeDescription))
			lineTypeDescription = pdInvoiceLineType.getDescriptionByType(33,
																			invoiceHeader.getBillToCustomer().getLanguage().getID());		
		double price = 0.0;
		IPOPrice ipoPrice = null;
		// A debtor-specific statement handling price takes precedence. If none is set or found,
		// the plant price is used, and with no price at all the fee is 0.0.
		if(invoiceHeader.getDebtor().getCustomerBillingInfo().isSpecStatementHandlingPrice())
			ipoPrice = pdCustomerStmtHandlingPrice.getActualPrice(invoiceHeader.getDebtor().getID(), invoiceHeader.getInvoiceDate());
		if(ipoPrice == null)
			ipoPrice = pdPlantStmtHandlingPrice.getActualPrice(session.getCurrentBusinessUnit().getPlant().getID(), invoiceHeader.getInvoiceDate());
		if(ipoPrice != null)
			price = ipoPrice.getPrice();
		final InvoiceLineVarious invoiceLine = new InvoiceLineVarious();
		invoiceLine.setInvoiceHeader(invoiceHeader);
		invoiceLine.setInvoiceLineType(invoiceLineTypeStatementFee);
		invoiceLine.setInvoiceLineSubType(0L);
		invoiceLine.setCode("-");
		invoiceLine.setDescription(lineTypeDescription);
		invoiceLine.setBilledQty(1);
		invoiceLine.setPrice(price);
		invoiceLine.setAmount(price);
		invoiceLine.setSubjectToMinimum(invoiceLineTypeStatementFee.isIncludeInMinimumCalc());
		invoiceLine.setTaxType(invoiceLineTypeStatementFee.getTaxType());
		invoiceLine.setTaxGroup(getTaxGroup(invoiceHeader.getCustomer(), 4, 33L));
		invoiceLine.setProcessingBusinessUnit(session.getCurrentBusinessUnit());
		// A purchase order is looked up only when contract POs are used and the line type asks for
		// the PO check.
		if(hasContractPO) {
			if(invoiceLine.getInvoiceLineType().isIncludePOCheck()) {
				getPurchaseOrder(invoiceLine);
			}			
		}
		// The given number is used as is, not incremented, so the caller must pass the number this
		// line should carry.
		invoiceLine.setLineNumber(lastLineNumber);
		return invoiceLine;
	}
	/**
	 * Budget protection lines
	 * @throws ServerArchipelException 
	 */
	private int createBudgetProtectionLines(ProxyCallbackProgressListener proxyPL, 
			                                final Customer customer,
			                                final ProductListPerCustomer plpc,
			                                final InvoiceHeader invoiceHeader, 
			                                int lastLineNumber,
			                                final ArrayList specialCharges,
			                                final Hashtable custSpecChargeAmounts) throws ServerArchipelException {
		
		int invInCirc = 0;
		// Merchandise type 1 is billed from rental quantities as material maintenance (type 0). It
		// needs a positive customer percentage, a billing method other than 1, and a product
		// percentage that is either -999 or positive.
		if(plpc.getProduct().getTypeOfMerchandise() == 1 && 
		   customer.getCustomerBudgetProtection().getMaterialMaintenacePercentage() > 0 &&
		   plpc.getBillingMethod() != 1 &&
		   (plpc.getPlpcBudgetProtection().getMmpSpecificPercentage() == -999 || plpc.getPlpcBudgetProtection().getMmpSpecificPercentage() > 0)) {
			invInCirc = pdRentalQuantityAdjustment.getRentAmountPerPLPCustomer(customer.getID(),
																			   plpc.getProduct().getID(),
																			   plpc.getSizeDefinition().getID(),
																			   plpc.getFinishingMethod().getID(),
																			   invoiceHeader.getInvoiceDate(),
																			   -1L,
																			   -1,
																			   false,
																			   true,
																			   true);
			if(invInCirc != 0) {
				lastLineNumber = createBudgetProtectionLine(proxyPL, invInCirc,
				   		 			                        customer,
				   		 			                        invoiceHeader,
				   		 			                        specialCharges,
				   		 			                        custSpecChargeAmounts,
				   		 			                        lastLineNumber,
				   		 			                        plpc,
				   		 			                        0);
			}
		}
		else if(plpc.getProduct().getTypeOfMerchandise() == 2) {
		   	// Each enabled budget protection kind gets its own line. j is passed on as
		   	// budgetProtectionType: 1 maintenance, 2 setup, 3 loss, 4 repair.
		   	for(int j=1;j<=4;j++) {
		   		if((j == 2 && plpc.getPlpcBudgetProtection().isGarmentSetup()) ||
		   	       (j == 1 && plpc.getPlpcBudgetProtection().isGarmentMaintenance()) ||
		   	       (j == 3 && plpc.getPlpcBudgetProtection().isGarmentLoss()) ||
		   	       (j == 4 && plpc.getPlpcBudgetProtection().isGarmentRepair())) {
		   	   		invInCirc = pdWearerInventory.getInventoryForCustomerProductSizeFM(customer.getID(),
		   	   																		   plpc.getProduct().getID(),
		   	   																		   plpc.getSizeDefinition().getID(),
		   	   																		   plpc.getFinishingMethod().getID(),
		   	   																		   invoiceHeader.getInvoiceDate(),
		   	   																		   false,
		   	   																		   true,
		   	   																		   j);
		   	   		if(invInCirc != 0) {
		   	   			lastLineNumber = createBudgetProtectionLine(proxyPL, invInCirc,
		   	   		 			                                    customer,
		   	   		 			                                    invoiceHeader,
		   	   		 			                                    specialCharges,
		   	   		 			                                    custSpecChargeAmounts,
		   	   		 			                                    lastLineNumber,
		   	   		 			                                    plpc,
		   	   		 			                                    j);
		   	   		}
		   		}
		   	}				
		}
		return lastLineNumber;
	}
	/**
	 * Create budget protection line
	 */
	protected int createBudgetProtectionLine(ProxyCallbackProgressListener proxyPL, 
											 final int invInCirc,
		 			                         final Customer customer,
		 			                         final InvoiceHeader invoiceHeader,
		 			                         final ArrayList specialCharges, 
		 			                         final Hashtable custSpecChargeAmounts,
		 			                         int lastLineNumber,
		 			                         final ProductListPerCustomer plpc,
		 			                         int budgetProtectionType) throws ServerArchipelException {
		// -999 marks "no price found" and is passed on to createProductInvoiceLine unchanged when
		// neither branch finds a price.
		Double price = -999d;
		if(budgetProtectionType == 0 && plpc.getCurrentPriceValue(2) != -999d) {
			// A product percentage of -999 means the product inherits the customer's material
			// maintenance percentage. For example, a price of 10.00 at 5 percent gives 0.50,
			// rounded to the currency's decimals.
			if(plpc.getPlpcBudgetProtection().getMmpSpecificPercentage() == -999d)
				price = plpc.getCurrentPriceValue(2) * customer.getCustomerBudgetProtection().getMaterialMaintenacePercentage() / 100d;
			else
				price = plpc.getCurrentPriceValue(2) * plpc.getPlpcBudgetProtection().getMmpSpecificPercentage() / 100d;
			price = ABSUtil.round(price, invoiceHeader.getCurrency().getDecimals());
		}
		else if(budgetProtectionType > 0) {
			// Types 1 to 4 use a stored budget protection price per customer, product and size
			// instead of a percentage.
			final GenericPrice gwp = pdPrices.findBudgetProtectionPrice(customer.getID(),
																	    plpc.getProduct().getID(),
																	    plpc.getSizeDefinition().getID(),
																	    budgetProtectionType,
																	    invoiceHeader.getInvoiceDate());
			price = gwp == null ? -999d : gwp.getPrice();
		}
		final ArrayList infoForInsuranceLine = getInfoForInsurance(invoiceHeader.getCustomer().getLanguage(),
				                                                   budgetProtectionType, 
				                                                   0);
		// The first element of the insurance info list holds the line subtype as an Integer.
		final int invLineSubType = ((Integer)infoForInsuranceLine.get(0)).intValue();

		showDebugMessage(proxyPL, logProcessing, 3, "Create invLineSubType " + invLineSubType + " line, qty =" + invInCirc);
		final TaxGroup taxGroup = getTaxGroup(customer, 2, plpc.getProduct().getID());
		final InvoiceLineProduct invLineProduct = createProductInvoiceLine(proxyPL, invoiceLineTypes[11],
																		invoiceHeader,
		                                                                plpc.getProduct(),
																		plpc.getSizeDefinition(),
																		plpc.getFinishingMethod(),
																		plpc.getCustomCode(),
																		plpc.getCustomDescription(),
																		plpc.getBillingMethod(),
																		0,
																		price.doubleValue(),
																		0,
																		0,
																		invInCirc,
																		invInCirc,
																		true,
																		taxGroup,
																		null,
																		specialCharges,
																		custSpecChargeAmounts,
																		0,
																		plpc.getProcessBU_ID(),
																		plpc);
		// The number is incremented before it is assigned, so callers pass the previous last
		// number and get back the number just used.
		lastLineNumber++;
		invLineProduct.setLineNumber(lastLineNumber);
		invoiceHeader.getInvoiceLines().add(invLineProduct);
		// The subtype is set after the line is added to the header; the line object in the list is
		// the one being changed.
		invLineProduct.setInvoiceLineSubType(invLineSubType);
		return lastLineNumber;
	}
	/**
	 * Custom garment charge line
	 * @throws ServerArchipelException 
	 */
	private InvoiceLineProduct createCustomGarmentChargeLine(ProxyCallbackProgressListener proxyPL, 
										            		 final Customer customer,
										            		 final InvoiceHeader invoiceHeader,
										            		 final ArrayList specialCharges,
										            		 final Hashtable custSpecChargeAmounts,
										            		 final int billedQty, 
										            		 final ProductListPerCustomer plpc,
										            		 final WearerInventory wInventory) throws ServerArchipelException {
		
		final TaxGroup taxGroup = getTaxGroup(customer, 2, plpc.getProduct().getID());
		Double price = -999d;
		// The weekly charge is the type 3 price spread over the residual value scheme's
		// calculation weeks; for example, 52.00 over 26 weeks gives 2.00. Zero weeks or a -999
		// price leaves the -999 marker and avoids dividing by zero.
		if(plpc.getCurrentPriceValue(3) != -999d && plpc.getResidualValueScheme().getCalculationWeeks() != 0)
			price = ABSUtil.round(plpc.getCurrentPriceValue(3)/plpc.getResidualValueScheme().getCalculationWeeks(),
					             invoiceHeader.getCurrency().getDecimals());
		InvoiceLineProduct invoiceLine = createProductInvoiceLine(proxyPL, invoiceLineTypes[34],
																		invoiceHeader, 
																            	plpc.getProduct(),
																            	wInventory.getSizeDefinition(),  
																            	plpc.getFinishingMethod(),
																            	plpc.getCustomCode(),
																            	plpc.getCustomDescription(),
																            	plpc.getBillingMethod(),
																            	0,
																            	price.doubleValue(),
																            	0,
																            	0,
																            	billedQty,
																            	billedQty,
																            	true,
																            	taxGroup,
																            	null,
																            	specialCharges,
																            	custSpecChargeAmounts,
																            	0,
																                true,
																            	plpc.getProcessBU_ID(),
																            	plpc);
		invoiceLine.setWearerEmployment(wInventory.getWearerEmployment());
		// Contract PO references are copied from the inventory record only when contract POs are
		// in use.
		if(hasContractPO) {
			invoiceLine.setContractPOLine(wInventory.getContractPurchaseOrderLine());
			invoiceLine.setContractPO(wInventory.getContractPurchaseOrder());
		}
		// The tax type of line type 34 is set after the line has been created.
		invoiceLine.setTaxType(invoiceLineTypes[34].getTaxType());
		return invoiceLine;
	}
    /**
     * Calculate the quantity invoiced on the extended lines
     *
     * @param invoiceHeader the invoice whose lines are summed
     * @return the summed billed quantity
     */
	private double calculateQtyInvoiced(final InvoiceHeader invoiceHeader) {

		// Only extended lines are counted. An invoice with no such lines gives 0.
		final double qty = invoiceHeader.getInvoiceLines().stream()
				.filter(t -> t.isExtend())
				.mapToDouble(t -> t.getBilledQty())
				.sum();

		return qty;
	}
}
/* End Class InvoiceDirectGenerator */
