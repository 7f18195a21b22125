package obvatia.bl.applicationaccess;

import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceAppendix;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.ProcessAutomaticRenewalFOCA;
import obvatia.bl.delivery.ProcessChippingRate;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.invgen.InvoiceGeneratorTurnoverForecast;
import obvatia.bl.invgen.InvoiceParametersForTurnoverDTO;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Product;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.bl.pwb.PWBMgr;
import obvatia.bl.pwb.UniqueResidentialItem;
import obvatia.bl.pwb.UniqueResidentialItemProduct;
import obvatia.bl.session.AppServer;
import obvatia.dal.applicationaccess.IPDLabelPrinter;
import obvatia.dal.applicationaccess.IPDPrintQueueResidentialItem;
import obvatia.dal.applicationaccess.IPDReportParam;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.garment.IPDLabelLayout;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.pwb.IPDClient;
import obvatia.dal.pwb.IPDCustomerResidentialSettings;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import obvatia.util.SendReportsFromServer;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Service;

@Service
public class ApplicationAccessService extends GenericService {

    private IPDReportParam pdReportParam;
    private IPDInvoiceHeader pdInvoiceHeader;
    private IPDPrintQueueResidentialItem pdPrintQueueResidentialItem;
    private IPDLabelPrinter pdLabelPrinter;
    private IPDCustomer pdCustomer;
    private IPDClient pdClient;
    private IPDCustomerActivities pdCustomerActivities;
    private IPDBusinessUnit pdBusinessUnit;
    private IPDCustomerResidentialSettings pdCustomerResidentialSettings;
    private IPDLabelLayout pdLabelLayout;


    public boolean checkCreditCardSettings(PlantProcess process) throws ServerArchipelException{
        final int creditCardGateway = AppServer.getInstance().getIntSettingValue(process.getPlant(),"CREDITCARDGATEWAY");

        final long processId = process.getProcess().getID();
        final ABSResourceBundle res = ABSResourceBundle.getBundle("CreditCardTransaction_Res",getSession().getLocale());
        // Returns true, meaning nothing to report, unless the process is 98 or 99 with
        // CREDITCARDGATEWAY 1, or the process is 145 with CREDITCARDGATEWAY 0. Only those two
        // combinations fall through to log an invalid setting and set status 3. For example,
        // process 99 with gateway 2 returns true.
        if((processId != 99 && processId != 98) || creditCardGateway !=1 ) {
            if(processId != 145 || creditCardGateway !=0 ) {
                return true;
            }
        }

        ScheduledProcessLogFile logProcessing;
        long absLogProcessJobID = -1;
        final int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(process.getPlant());
        // A log process job ID is passed on only when the log destination setting is 0 or above 2.
        // A negative value or 1 leaves the ID at -1.
        if (settingLogDestination > -1 && settingLogDestination != 1) {
         final AbsLogProcessJob absLogProcessJob = process.getAbsLogProcessJob();
            if(absLogProcessJob!=null) {
                absLogProcessJobID = absLogProcessJob.getID();
            }
        }
        logProcessing = new ScheduledProcessLogFile(process.getProcess().getLogFileName(),
                                                    ABSUtil.getTimestampToString(process.getLastRun()),null,0,absLogProcessJobID,settingLogDestination);

        // Failure path. The message is written at level 3, the process status is set to 3, and the
        // caller gets false.
        logProcessing.addMessageLinePlusNewLine(res.getString("msgInvalidCreditCardSetting"), 3);
        process.setStatus(3);

        return false;
    }

    private void processAutomaticRenewalFOCA(PlantProcess plantProcess)
        throws ServerArchipelException{

        final boolean hasModule = AppServer.getInstance().hasModule("WISBASIS")
                || AppServer.getInstance().hasModule("BKLBASIS");

        final boolean freeOfChargeInCplPerDate = AppServer.getInstance().getBooleanSettingValue(
                                                 plantProcess.getPlant(), "FREEOFCHARGEINCPLPERDATE");

        final int freeOfChargeCpl =  AppServer.getInstance().getIntSettingValue(plantProcess.getPlant(),
                                                                                "FREEOFCHARGECPL");

        final int overuseContractRenewal = AppServer.getInstance().getIntSettingValue(plantProcess.getPlant(), "OVERUSECONTRACTRENEWAL");

        // All four conditions must hold: a WISBASIS or BKLBASIS module, FREEOFCHARGEINCPLPERDATE
        // on, FREEOFCHARGECPL exactly 2, and OVERUSECONTRACTRENEWAL not 0. If any one fails, the
        // method returns without renewing anything.
        final boolean isProcessAvailable = hasModule && freeOfChargeInCplPerDate && (freeOfChargeCpl == 2) && overuseContractRenewal != 0;

        if(!isProcessAvailable) {
            return;
        }

        final ProcessAutomaticRenewalFOCA process = Main.getBean(ProcessAutomaticRenewalFOCA.class);
        // The OVERUSECONTRACTRENEWAL value is passed through unchanged. It is known to be non-zero
        // here.
        process.renewContract(plantProcess,overuseContractRenewal);
    }

    /**
     * Runs the turnover forecast once per business unit of the plant. As a side effect, it
     * switches the session's current business unit to each unit in turn and leaves it on the last
     * one.
     */
    public void generateTurnoverForecast_New(Plant plant, int invoiceGenerationTurnoverYear,int fromWeekNo, int toWeekNo, boolean skip, AbsLogProcessJob absLogProcessJob) throws ServerArchipelException {
        final InvoiceGeneratorTurnoverForecast invoiceGeneratorTurnoverForecast = Main.getBean(InvoiceGeneratorTurnoverForecast.class);
        final InvoiceParametersForTurnoverDTO invoiceParamForTurnoverDTO;
        invoiceParamForTurnoverDTO =  new InvoiceParametersForTurnoverDTO();
        invoiceParamForTurnoverDTO.setYear(invoiceGenerationTurnoverYear);
        invoiceParamForTurnoverDTO.setFromWeekNo(fromWeekNo);
        invoiceParamForTurnoverDTO.setToWeekNo(toWeekNo);
        invoiceParamForTurnoverDTO.setSkip(skip);
        // This value is overwritten inside the loop for each business unit. It only matters if the
        // loop never runs, and in that case the method returns before generating anything.
        invoiceParamForTurnoverDTO.setBusinessUnit(getSession().getCurrentBusinessUnit());
        invoiceParamForTurnoverDTO.setForecastDate(new Date(System.currentTimeMillis()));
        invoiceParamForTurnoverDTO.setProcessingFileName("GenerateTurnoverForecast");

        SelectionCriteria sc;
        sc = new SelectionCriteria();
        sc.addCondition("plantID", 1, Long.valueOf(plant.getID()), 9);
        final ArrayList businessUnits = pdBusinessUnit.getCollection(sc);
        // A plant with no business units produces no forecast and no error.
        if (businessUnits == null || businessUnits.size() == 0) {
            return;
        }

        BusinessUnit bu;
        for (Object businessUnit : businessUnits) {
            bu = (BusinessUnit) businessUnit;
            bu.setPlant(plant);
            // The session business unit is switched before the customer query, presumably so that
            // session-dependent code sees the unit being processed. Because of this, the session
            // does not keep its original unit after the call.
            getSession().setBusinessUnit(bu);
            invoiceParamForTurnoverDTO.setBusinessUnit(bu);

            new ProxyCallbackProgressListener(null);


            // The customer range runs from 0 to 999999999999, which takes in effectively all
            // customers of the business unit.
            final ArrayList customers = pdCustomer.getCustomersToInvoice(-1L, 0L, 999999999999L, false, false, null, bu, false);
            invoiceGeneratorTurnoverForecast.doGenerate(customers,invoiceParamForTurnoverDTO);

        }
    }

    private void procesCalculateChippingRateDeviatingFormula(PlantProcess plantProcess) throws ServerArchipelException {
        final ProcessChippingRate processChippingRate = Main.getBean(ProcessChippingRate.class);
        // Formula selector 2 is the deviating formula. The standard variant below passes 1.
        processChippingRate.calculateChippingPercentage(plantProcess,2);
    }

    private void procesCalculateChippingRateStandardFormula(PlantProcess plantProcess) throws ServerArchipelException {
        final ProcessChippingRate processChippingRate = Main.getBean(ProcessChippingRate.class);
        processChippingRate.calculateChippingPercentage(plantProcess,1);
    }

    private int processLossForPoolItems(long plantProcessID) throws SQLException {
        return pdInvoiceHeader.processLossForPoolItems(plantProcessID);
    }

    private int processWmuWebSales(boolean isImportProcess, long plantProcessID) throws SQLException {
        return pdInvoiceHeader.processWmuWebSales(isImportProcess,plantProcessID);
    }

    private int genericPurge(final long plantId, final long plantProcessId) throws ServerArchipelException {
        return pdInvoiceHeader.genericPurge(plantId,plantProcessId);
    }


    public long createReportParams(ArrayList<ReportParam> reportParams) throws ServerArchipelException {
        // A null or empty list returns -1 without touching the data layer. A data-layer exception
        // is handled and also gives -1, so -1 is the "nothing created" result.
        if (reportParams == null || reportParams.size() <= 0) {
            return -1;
        }
        try {
            return pdReportParam.createReportParams(reportParams);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return -1;
        }
    }

    public void updateCDNResidentialPrinterQueueRecord(long uiID, long clientDeliveryNoteID) throws ServerArchipelException {
        pdPrintQueueResidentialItem.updateClientDeliveryNote(uiID, clientDeliveryNoteID);
    }

    public PrintQueueResidentialItem createResidentialPrinterQueueRecord(PersistentObject uniqueResidentialItem,
                                                                         long labelPrinterID,
                                                                         long labelLayoutID,
                                                                         long clientDeliveryNoteID,
                                                                         int labelQuantity,
                                                                         boolean printReprint,
                                                                         boolean userSaysInvoiceLabel,
                                                                         boolean userSaysChargeLabelPatching) throws ServerArchipelException {
        // This overload and the ones below fill in defaults: the session workstation as station
        // number, no charge-label patching, and not from web. They then delegate to the full
        // version.
        return createResidentialPrinterQueueRecord(uniqueResidentialItem,
                labelPrinterID,
                labelLayoutID,
                clientDeliveryNoteID,
                labelQuantity,
                printReprint,
                userSaysInvoiceLabel,
                userSaysChargeLabelPatching,
                getSession().getWorkstationCode());
    }

    public PrintQueueResidentialItem createResidentialPrinterQueueRecord(PersistentObject uniqueResidentialItem,
                                                                         long labelPrinterID,
                                                                         long labelLayoutID,
                                                                         long clientDeliveryNoteID,
                                                                         int labelQuantity,
                                                                         boolean printReprint,
                                                                         boolean userSaysInvoiceLabel) throws ServerArchipelException {
        return createResidentialPrinterQueueRecord(uniqueResidentialItem,
                                                    labelPrinterID,
                                                    labelLayoutID,
                                                    clientDeliveryNoteID,
                                                    labelQuantity,
                                                    printReprint,
                                                    userSaysInvoiceLabel,
                                                    getSession().getWorkstationCode());
    }

    public PrintQueueResidentialItem createResidentialPrinterQueueRecord (PersistentObject uniqueResidentialItem,
                                                                         long labelPrinterID,
                                                                         long labelLayoutID,
                                                                         long clientDeliveryNoteID,
                                                                         int labelQuantity,
                                                                         boolean printReprint,
                                                                         boolean userSaysInvoiceLabel,
                                                                         String stationNumber) throws ServerArchipelException {
        return createResidentialPrinterQueueRecord(uniqueResidentialItem,labelPrinterID,labelLayoutID,clientDeliveryNoteID,labelQuantity,printReprint,userSaysInvoiceLabel,false,stationNumber);
    }

    public PrintQueueResidentialItem createResidentialPrinterQueueRecord (PersistentObject uniqueResidentialItem,long labelPrinterID,long labelLayoutID,long clientDeliveryNoteID,int labelQuantity,boolean printReprint,boolean userSaysInvoiceLabel, boolean userSaysChargeLabelPatching, String stationNumber) throws ServerArchipelException {
        return createResidentialPrinterQueueRecord(uniqueResidentialItem, labelPrinterID, labelLayoutID, clientDeliveryNoteID, labelQuantity, printReprint, userSaysInvoiceLabel, userSaysChargeLabelPatching, stationNumber, false);
    }

    public PrintQueueResidentialItem createResidentialPrinterQueueRecord (PersistentObject uniqueResidentialItem, long labelPrinterID, long labelLayoutID, long clientDeliveryNoteID, int labelQuantity, boolean printReprint, boolean userSaysInvoiceLabel, boolean userSaysChargeLabelPatching, String stationNumber, boolean fromWeb) throws ServerArchipelException {
        final Client client;
        boolean decrFreeOfCharge;
        boolean existsFreeOfChargeLabels;
        boolean chargeLabel;

        int chargeRvse;
        try {
            // If the setting cannot be read, the default is 1: use up a free label if one exists,
            // otherwise charge.
            chargeRvse = AppServer.getIntSettingValue("CHARGERESIDENTIALLABELS");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex,"Error getting system setting EXPORTCHARSET");
            chargeRvse = 1;
        }

        // A null item returns null. The setting lookup above still runs first.
        if (uniqueResidentialItem == null) {
            return null;
        }

        final UniqueResidentialItem uniqResItem = (UniqueResidentialItem) uniqueResidentialItem;
        client = pdClient.getClientByID(uniqResItem.getClient().getID());
        pdClient.loadDetails(client);
        pdCustomer.loadInfo(client.getCustomer());
        // The client is locked for update before its free-of-charge label count may be decremented
        // and stored below.
        pdClient.lockAndGetUpdateInfo(client);

        CustomerResidentialSettings crs = new CustomerResidentialSettings(client.getCustomer().getID());
        pdCustomerResidentialSettings.load(crs);
        client.getCustomer().setCustomerResidentialSettings(crs);


        //calculate the business Unit for the printer queue record
        Product product = null;
        if (uniqResItem instanceof UniqueResidentialItemProduct) {
            product = ((UniqueResidentialItemProduct)uniqResItem).getProduct();
        }
        final BusinessUnit businessUnitForPrintCalculated = Main.getBean(PWBMgr.class).calculateBusinessUnitForPrintingLabels(client.getCustomer(), product);
        BusinessUnit invoicedBU = null;
        long invoicedBU_ID = -1;
        invoicedBU_ID = pdCustomerActivities.getInvoicedBUForPrintQueueResidentialLabels(client.getCustomer().getID(), getSession().getCurrentBusinessUnit().getID());
        // The customer activity's invoiced business unit is used when one is found (ID 0 or
        // above). Otherwise the session's current business unit is used.
        if (invoicedBU_ID > -1) {
            invoicedBU = new BusinessUnit(invoicedBU_ID);
        } else {
            invoicedBU = getSession().getCurrentBusinessUnit();
        }

        // These defaults apply without the FAKT module. The label then counts as chargeable, but
        // setChargeable still ends up false because it also requires FAKT.
        chargeLabel = true;

        decrFreeOfCharge = false;

        existsFreeOfChargeLabels = false;

        final boolean hasModuleFakt = AppServer.getInstance().hasModule("FAKT");
        if (hasModuleFakt) {

            if (client != null && client.getBillingInfo() != null) {
                // Free labels exist only when the billing info count is above 0. With no billing
                // info, it is treated as zero free labels.
                existsFreeOfChargeLabels = client.getBillingInfo().getLabelsFreeOfCharge() > 0;
            }

            // the CHARGERESIDENTIALLABELS setting decides whether the label is charged or uses up a free label
            switch (chargeRvse) {
                case 0:
                    decrFreeOfCharge = false;
                    chargeLabel = false;
                    break;
                case 1:
                    decrFreeOfCharge = existsFreeOfChargeLabels;
                    chargeLabel = !existsFreeOfChargeLabels;
                    break;

                case 2:
                    decrFreeOfCharge = false;
                    chargeLabel = printReprint;
                    break;

                case 3:
                    decrFreeOfCharge = !printReprint && existsFreeOfChargeLabels;
                    chargeLabel = printReprint || (!existsFreeOfChargeLabels && userSaysInvoiceLabel);
                    break;

                case 4:
                    decrFreeOfCharge = !printReprint && existsFreeOfChargeLabels;
                    chargeLabel = !printReprint && !existsFreeOfChargeLabels;
                    break;

                case 5:
                    decrFreeOfCharge = !printReprint && existsFreeOfChargeLabels;
                    chargeLabel = !printReprint && !existsFreeOfChargeLabels && userSaysInvoiceLabel;
                    break;
            }

            // A decrement only happens when free labels exist, so the count cannot go below 0
            // through this path. The client is stored right away, before the queue record is
            // created.
            if (decrFreeOfCharge) {
                //use up one of the client's free-of-charge labels
                client.getBillingInfo().setLabelsFreeOfCharge(client.getBillingInfo().getLabelsFreeOfCharge()-1);
                pdClient.store(client);
            }
        }
        // Web requests are never charged. A free label may still have been used up above.
        if (fromWeb) {
            chargeLabel = false;
        }
        //initialize printer queue object
        final PrintQueueResidentialItem printQueue = new PrintQueueResidentialItem();
        // load the label printer
        final LabelPrinter labelPrinter = new LabelPrinter(labelPrinterID);
        pdLabelPrinter.load(labelPrinter);

        printQueue.setLabelPrinter(labelPrinter);
        printQueue.setCreationDate(new Timestamp(System.currentTimeMillis()));

        // load the label layout to print
        final LabelLayout labelLayout = new LabelLayout(labelLayoutID);
        pdLabelLayout.loadInfo(labelLayout);
        printQueue.setLabelLayout(labelLayout);

        printQueue.setProcessed(false);
        printQueue.setUniqueResidentialItem(uniqResItem);
        printQueue.setClient(client);
        printQueue.setStationNumber(stationNumber);
        printQueue.setQuantity(labelQuantity);
        printQueue.setBusinessUnit(businessUnitForPrintCalculated);
        printQueue.setInvoicedBusinessUnit(invoicedBU);
        printQueue.setInvoiceLine(null);
        printQueue.setPrice(null);
        printQueue.setAmount(0.0);
        printQueue.setClientDeliveryNoteID(clientDeliveryNoteID);
        // A record is chargeable only with the FAKT module and a charge decision, whatever the
        // setting switch produced.
        printQueue.setChargeable(hasModuleFakt && chargeLabel);
        printQueue.setPreprinted(uniqResItem instanceof UniqueResidentialItemProduct);
        printQueue.setPatching(userSaysChargeLabelPatching ? 1 : 0);

        // The record is created first so it has an ID before the print line is built or the label
        // is sent to the printer manager.
        final long printerQueueID = pdPrintQueueResidentialItem.create(printQueue);
        printQueue.setID(printerQueueID);
        // Printers with generate-print-file mode 1 or 2 get a print string attached to the
        // returned object for the caller to handle. Every other mode is printed on the server
        // immediately.
        if (labelPrinter.getGeneratePrintFile()==1 ||
                labelPrinter.getGeneratePrintFile()==2) {

            final StringBuffer strBuff = getLineToPrintLabel(printQueue);
            printQueue.setStringBufferToPrint(strBuff);
        } else {
            final LabelPrintersManager labelPrintersManager = Main.getBean(LabelPrintersManager.class);
            //send to the label manager to be processed immediately
            labelPrintersManager.printLabelOnServer(printQueue,labelPrinter,false);
        }

        return printQueue;
    }

    /**
     * Returns a two-element list. Index 0 holds the total page count as an Integer, and index 1
     * holds the list of exported file names. If retrieval fails or there are no appendixes, the
     * result is 0 and an empty list.
     */
    public ArrayList<?> exportInvoiceAppendixes(Plant plant, SendReportsFromServer sendReportDLL, InvoiceHeader ih,
                           Language language, boolean getAppendix4CustomerLanguage,
                           int copyNumber, String sysSettingWeighingUnit) {
        ArrayList<Object> returnedData = new ArrayList<>(2);
        int totalPages = 0;
        String aFileName;
        ArrayList<String> allPdfFiles = new ArrayList<>();
        ArrayList<InvoiceAppendix> appendixes = null;
        InvoiceAppendix invoiceAppendix = null;
        Iterator<InvoiceAppendix> itIa;

        int aPages = 0;
        try {
            // A retrieval failure is only logged, and the method continues with no appendixes
            // instead of throwing.
            appendixes = retrieveInvoiceAppendixes(ih.getID());
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e,"");
            appendixes = null;
        }
        if (appendixes != null && appendixes.size() > 0) {
            itIa = appendixes.iterator();
            while (itIa.hasNext()) {
                invoiceAppendix = (InvoiceAppendix) itIa.next();

                // appendices of type 18 are only exported with the original, not with copies
                if (invoiceAppendix.getInvoiceAppendixType() == 18) {
                    if (copyNumber > 0) {
                        continue;
                    }
                }

                try {
                    aFileName = sendReportDLL.exportInvoiceAppendix(plant, ih, invoiceAppendix, language, getAppendix4CustomerLanguage, ih.getDebtor().getNumber(), sysSettingWeighingUnit, null);
                    // A null or blank file name counts as not exported, so it adds neither pages
                    // nor a file. The page count is read from the exporter after each successful
                    // export.
                    if (aFileName != null && !"".equalsIgnoreCase(aFileName.trim())) {
                        aPages = sendReportDLL.getPageCount();
                        totalPages += aPages;
                        allPdfFiles.add(aFileName);
                    }
                } catch (Exception e) {
                    // A failure on one appendix is logged and skipped. The remaining appendixes
                    // are still exported.
                    ExceptionHandlerServer.handleWithLogOnly(e,"");
                }
            }
        }

        returnedData.add(0, (totalPages));
        returnedData.add(1, (allPdfFiles));
        return returnedData;
    }

    private ArrayList<InvoiceAppendix> retrieveInvoiceAppendixes(long invoiceID) throws ServerArchipelException {
        ArrayList<InvoiceAppendix> cachedInvoiceAppendixes = null;

        SelectionCriteria sc;
        sc = new SelectionCriteria();
        // Only appendixes whose report type equals 2 are retrieved.
        sc.addCondition("reporttype", 2, Integer.valueOf(2), 9);
        cachedInvoiceAppendixes = pdInvoiceHeader.getAppendixesToPrintForInvoiceWithSC(invoiceID, sc, true, false, false);
        return cachedInvoiceAppendixes;
    }
}
