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

}
/* End Class InvoiceDirectGenerator */
