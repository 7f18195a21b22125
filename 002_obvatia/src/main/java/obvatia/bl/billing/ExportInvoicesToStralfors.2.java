package obvatia.bl.billing;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.plant.Plant;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDBankInstitution;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dto.billing.DTOInvoiceHeaderForExportStralfors;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.FileEncodingWriter;
import obvatia.util.HelperTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "prototype")
public class ExportInvoicesToStralfors implements MethodObject {

    /**
     * Resource bundle to get strings.
     */
    protected ABSResourceBundle res;
    /**
     * Name of the export file.
     */
    private String printFileName;

    private Charset asciiCharset;
    private FileOutputStream fos;
    private OutputStreamWriter osw;
    /**
     * Name of the program (class).
     */
    protected String PROCESSING_FILE_NAME = "ExportInvoicesToStralfors";

    /**
     * Stream where messages related to the processing are written into file.
     */
    private FileWriter logProcessing = null;

    private IPDInvoiceHeader pdInvoiceHeader;
    private IPDInvoiceLine pdInvoiceLine;

    private IPDBankInstitution pdBankInstitution;


    private SimpleDateFormat dateFormat;

    private Date currentDate = null;

    /**
     * Path to external invoices folder
     */
    private String expDirExtInvoice = null;

    private int plantSeqNr = 0;

    private int year1 = 0;
    private int year2 = 0;
    private int year3 = 0;
    private int year4 = 0;
    private int year5 = 0;
    private int year6 = 0;
    private int week1 = 0;
    private int week2 = 0;
    private int week3 = 0;
    private int week4 = 0;
    private int week5 = 0;
    private int week6 = 0;


    /**
     * Writes one export file for all invoices of the given job, enveloped by debtor or pay-by
     * customer. The file is written under a ".abs" name and renamed to ".csv" in the finally
     * block, even when an IOException was handled.
     */
    public void exportInvoices(long invoiceJobSchedulerID) throws ServerArchipelException {
        File file = null;
        File file2 = null;
        boolean isFileRenamed = false;
        try {
            // set name file; the export is written under the ".abs" name and renamed to ".csv" when done
            printFileName = "Exp_Stralfors_" + dateFormat.format(currentDate) + ".csv";
            String checkFileName = "Exp_Stralfors_" + dateFormat.format(currentDate) + ".abs";

            // create processing file log to write into
            logProcessing = new FileEncodingWriter(createLogFile(PROCESSING_FILE_NAME));

            // write message about Start of Exporting Invoices
            showMessage(logProcessing, res.getString("msgStartProcess") + " " + ABSUtil.getDateTime());
            ArrayList invoices = pdInvoiceHeader.getInvoicesForStralforsExportDTO(-1, -1, invoiceJobSchedulerID);
            if (invoices == null || invoices.size() == 0) {
                showMessage(logProcessing, res.getString("msgNoInvoices"));
                return;
            }
            // Settings are read from the plant of the first invoice only. Invoices of other plants
            // in the same job use those same settings.
            InvoiceHeader ihInit = pdInvoiceHeader.fromDTOToInvoiceHeader((DTOInvoiceHeaderForExportStralfors) invoices.get(0));
            Plant pl = ihInit.getInvoiceBusinessUnit().getPlant();

            // read settings
            readSettings(pl, logProcessing);
            AcceptGiroReferenceProcedures acceptGiroReferenceProcedures = Main.getBean(AcceptGiroReferenceProcedures.class);
            acceptGiroReferenceProcedures.loadDefaultsOnce(pl);


            // Without an export folder nothing is written, and no invoice is marked as exported.
            if (expDirExtInvoice == null || expDirExtInvoice.trim().equals("")) return;

            // create folder
            HelperTools.makeFolder(expDirExtInvoice);

            // create files
            file = new File(expDirExtInvoice, printFileName);
            file2 = new File(expDirExtInvoice, checkFileName);

            if (file.exists()) {
                // An earlier ".csv" from the same date is moved back to the ".abs" name and
                // appended to, so a second run on one day extends that file instead of replacing
                // it.
                file.renameTo(file2);

                // The append flag is file2.exists(), so after a successful rename new records
                // follow the existing content.
                fos = new FileOutputStream(file2.getAbsolutePath(), file2.exists());
                osw = new OutputStreamWriter(fos, asciiCharset);
                isFileRenamed = true;

                showMessage(logProcessing, res.getString("msgExportFileName") + " " + file2.getPath());
            } else {
                file = new File(expDirExtInvoice, checkFileName);
                // The second argument is always true here because createNewFile just ran, so the
                // stream opens in append mode on an empty file.
                file.createNewFile();

                fos = new FileOutputStream(file.getAbsolutePath(), file.exists());
                osw = new OutputStreamWriter(fos, asciiCharset);
                isFileRenamed = false;

                showMessage(logProcessing, res.getString("msgExportFileName") + " " + file.getPath());
            }

            showMessage(logProcessing, " ");

            // temporary objects
            InvoiceHeader ih = null;

            String sbuff = "";

            int envelopeNr = 0;

            long prevPayByCustomerID = -999;
            int prevSendInvoiceTo = -999;

            long invoiceSeqNr = 0;

            long prevDebtorID = -1;
            long prevPlantID = -1;

            plantSeqNr = 0;
            int invoicePart = 0;
            int businessUnitSeqNr = 0;
            int delToCustSeqNr = 0;

            boolean loadCostReportLines = false;
            boolean changeEnvelope = true;

            boolean printPayByFooter = false;

            BankInstitution laundryBank = null;
            ArrayList lines = null;
            boolean sendPayByListToPayByCust = false;
            for (Iterator it = invoices.iterator(); it.hasNext(); ) {
                ih = pdInvoiceHeader.fromDTOToInvoiceHeader((DTOInvoiceHeaderForExportStralfors) it.next());
                lines = null;
                if (ih.getInvoiceNumber() != 0) {

                    ++invoiceSeqNr;

                    // start/end pay by
                    printPayByFooter = (prevPayByCustomerID != -999) && ((prevSendInvoiceTo == 1))
                            && ((ih.getPayByCustomer() == null || (ih.getPayByCustomer() != null && ih.getPayByCustomer().getID() != prevPayByCustomerID)));

                    if (printPayByFooter) {
                        sbuff = getPayByTrailerRecord(envelopeNr);
                        osw.write(sbuff);
                        showMessage(logProcessing, "    " + res.getString("msgEndPayByList") + " " + formatNumber(envelopeNr, 3, false, true));
                    }

                    sendPayByListToPayByCust = ih.getPayByCustomer() != null && ih.getPayByCustomer().getCustomerBillingInfo() != null
                            && (ih.getPayByCustomer().getCustomerBillingInfo().getPayByCustomerType() == 1);

                    // Start new letter if New debtor or paing with/by list.
                    changeEnvelope = (!(sendPayByListToPayByCust) && (prevDebtorID != ih.getDebtor().getID()))
                            || (sendPayByListToPayByCust && (ih.getPayByCustomer().getID() != prevPayByCustomerID));

                    // new debtor
                    if (prevDebtorID != ih.getDebtor().getID()) {
                        prevDebtorID = ih.getDebtor().getID();
                        laundryBank = null;
                        try {
                            // A failed bank lookup is not fatal. The debtor is exported with a
                            // null laundry bank.
                            laundryBank = pdBankInstitution.getLaundryBankInstitutionForDebtor(ih.getDebtor().getID());
                        } catch (Exception ex) {
                            laundryBank = null;
                        }
                    }

                    if (changeEnvelope) {
                        ++envelopeNr;

                        showMessage(logProcessing, res.getString("msgEnvelopeNumber") + " " + formatNumber(envelopeNr, 3, false, true));
                    }

                    if (ih.getInvoiceBusinessUnit().getPlant().getID() != prevPlantID) {
                        showMessage(logProcessing, "  " + res.getString("msgProcessingPlant") + " "
                                + formatString(ih.getInvoiceBusinessUnit().getPlant().getCode(), 12, false, ' ') + " "
                                + formatString(ih.getInvoiceBusinessUnit().getPlant().getName(), 40, false, ' '));

                        sbuff = getInvoicePlantHeaderRecord(ih);
                        osw.write(sbuff);

                        prevPlantID = ih.getInvoiceBusinessUnit().getPlant().getID();
                    }

                    // one PayByCustomer
                    if (!sendPayByListToPayByCust
                            && (ih.getPayByCustomer() != null
                            && (ih.getPayByCustomer().getID() != prevPayByCustomerID)
                            && (ih.getPayByCustomer().getCustomerBillingInfo() != null)
                            && (ih.getPayByCustomer().getCustomerBillingInfo().getPayByCustomerType() == 2)
                            && (!payByWasPrintedForPayByCustomer(ih.getPayByCustomer().getID(), ih.getPayByCustomer().getNumber())))) {

                        addPayByCustToPrintedPayByLists(ih.getPayByCustomer().getID());

                        showMessage(logProcessing, "    " + res.getString("msgStartPayByList") + " "
                                + formatNumber(ih.getPayByCustomer().getNumber(), 12, false, true) + " "
                                + (ih.getPayByCustomer().getCustomerBillingInfo() != null ? formatNumber(ih.getPayByCustomer().getCustomerBillingInfo().getPayByCustomerType(), 2, false, true) : "-1"));

                        sbuff = getPayByCustomerRecordDTO(acceptGiroReferenceProcedures, ih, laundryBank, invoices, envelopeNr);
                        osw.write(sbuff);

                        sbuff = getPayByListDetailsDTO(ih, invoices, envelopeNr);
                        osw.write(sbuff);

                        sbuff = getPayByTrailerRecord(envelopeNr);
                        osw.write(sbuff);
                        showMessage(logProcessing, "    " + res.getString("msgEndPayByList") + " " + formatNumber(envelopeNr, 3, false, true));

                        // The pay-by list used up the current envelope, so the invoice itself goes
                        // into a fresh one.
                        ++envelopeNr;
                        showMessage(logProcessing, res.getString("msgEnvelopeNumber") + " " + formatNumber(envelopeNr, 3, false, true));

                        prevPayByCustomerID = ih.getPayByCustomer().getID();

                        if (ih.getPayByCustomer() != null && ih.getPayByCustomer().getCustomerBillingInfo() != null) {
                            prevSendInvoiceTo = ih.getPayByCustomer().getCustomerBillingInfo().getPayByCustomerType();
                        } else {
                            prevSendInvoiceTo = -999;
                        }

                    }

                    // pay by list for PayByCustomer
                    if (ih.getPayByCustomer() != null && ih.getPayByCustomer().getID() != prevPayByCustomerID) {
                        if (sendPayByListToPayByCust) {
                            showMessage(logProcessing, "    " + res.getString("msgStartPayByList") + " "
                                    + formatNumber(ih.getPayByCustomer().getNumber(), 12, false, true) + " "
                                    + (ih.getPayByCustomer().getCustomerBillingInfo() != null ? formatNumber(ih.getPayByCustomer().getCustomerBillingInfo().getPayByCustomerType(), 2, false, true) : "-1"));

                            sbuff = getPayByCustomerRecordDTO(acceptGiroReferenceProcedures, ih, laundryBank, invoices, envelopeNr);
                            osw.write(sbuff);

                            sbuff = getPayByListDetailsDTO(ih, invoices, envelopeNr);
                            osw.write(sbuff);

                            prevPayByCustomerID = ih.getPayByCustomer().getID();

                            if (ih.getPayByCustomer() != null && ih.getPayByCustomer().getCustomerBillingInfo() != null) {
                                prevSendInvoiceTo = ih.getPayByCustomer().getCustomerBillingInfo().getPayByCustomerType();
                            } else {
                                prevSendInvoiceTo = -999;
                            }
                        }
                    } else if (ih.getPayByCustomer() == null) {
                        // An invoice without a pay-by customer clears the state, so a later
                        // invoice for the same pay-by customer starts a new list.
                        prevPayByCustomerID = -999;
                        prevSendInvoiceTo = -999;
                    }

                    showMessage(logProcessing, "        " + formatString((ih.getParentInvoiceHeaderID() == ih.getID() ? res.getString("msgExpConsInvoice") : res.getString("msgExpInvoice")), 40, ' ') + " "
                            + formatString(formatNumber(ih.getInvoiceNumber(), 20, false, true), 20, true, ' ') + " "
                            + formatString((isConsolidateLayout2(ih) ? res.getString("msgLayout2") : ""), 10, ' ') + " "
                            + res.getString("msgForDebtor") + " "
                            + formatNumber(ih.getDebtor().getNumber(), 12, false, false) + " "
                            + formatString(ih.getDebtor().getName(), 30));


                    loadCostReportLines = true;
                    // The six cost center report periods come from the debtor's delivery schemes.
                    // They are held in fields because the record builders read them.
                    year1 = getCostCenterReportYear(0, ih.getDebtor().getAllDeliverySchemes());
                    year2 = getCostCenterReportYear(1, ih.getDebtor().getAllDeliverySchemes());
                    year3 = getCostCenterReportYear(2, ih.getDebtor().getAllDeliverySchemes());
                    year4 = getCostCenterReportYear(3, ih.getDebtor().getAllDeliverySchemes());
                    year5 = getCostCenterReportYear(4, ih.getDebtor().getAllDeliverySchemes());
                    year6 = getCostCenterReportYear(5, ih.getDebtor().getAllDeliverySchemes());
                    week1 = getCostCenterReportWeek(0, ih.getDebtor().getAllDeliverySchemes());
                    week2 = getCostCenterReportWeek(1, ih.getDebtor().getAllDeliverySchemes());
                    week3 = getCostCenterReportWeek(2, ih.getDebtor().getAllDeliverySchemes());
                    week4 = getCostCenterReportWeek(3, ih.getDebtor().getAllDeliverySchemes());
                    week5 = getCostCenterReportWeek(4, ih.getDebtor().getAllDeliverySchemes());
                    week6 = getCostCenterReportWeek(5, ih.getDebtor().getAllDeliverySchemes());

                    sbuff = getInvoiceHeaderRecord(ih, laundryBank, envelopeNr, invoiceSeqNr);
                    osw.write(sbuff);

                    ArrayList childsOfConsolidated = null;
                    // A header whose parent ID equals its own ID is a consolidated invoice. Its
                    // lines come from all child invoices.
                    if (ih.getParentInvoiceHeaderID() == ih.getID()) {
                        lines = pdInvoiceLine.getAllInvoiceLinesForStralforsExport(-1, ih.getID(), isConsolidateLayout2(ih), -18, ih.getDebtor().getLanguage(), loadCostReportLines, false);

                        if (lines != null && lines.size() > 0) {
                            childsOfConsolidated = new ArrayList();
                            InvoiceHeader child = null;
                            InvoiceLine line = null;
                            long prevChildID = -1;
                            for (Iterator cihIt = lines.iterator(); cihIt.hasNext(); ) {
                                line = (InvoiceLine) cihIt.next();
                                if (prevChildID != line.getInvoiceHeader().getID()) {
                                    // A child header is fetched only when the child ID changes, so
                                    // lines must arrive grouped by child.
                                    child = pdInvoiceHeader.getInvoiceInfoForStralforsExport(line.getInvoiceHeader().getID());
                                    prevChildID = line.getInvoiceHeader().getID();
                                    if (child == null) {
                                        // Lines whose child header can't be loaded are dropped.
                                        // Later lines of the same child reuse the null result and
                                        // are dropped too.
                                        cihIt.remove();
                                        continue;
                                    }
                                }
                                // This replaces the header on each line with the fully loaded
                                // child, which later record builders read.
                                line.setInvoiceHeader(child);

                                if (!(childsOfConsolidated.contains(child))) {
                                    childsOfConsolidated.add(child);
                                }
                            }
                        }
                    } else {
                        lines = pdInvoiceLine.getAllInvoiceLinesForStralforsExport(ih.getID(), -1, false, -18, ih.getDebtor().getLanguage(), loadCostReportLines);
                        if (lines != null && lines.size() > 0) {
                            InvoiceLine line = null;
                            for (Iterator cihIt = lines.iterator(); cihIt.hasNext(); ) {
                                line = (InvoiceLine) cihIt.next();
                                line.setInvoiceHeader(ih);
                            }
                        }
                    }

                    if (isConsolidateLayout2(ih)) {
                        // Layout 2 consolidated invoices get front page records, and their lines
                        // are exported as part 1. All other invoices use part 0.
                        invoicePart = 1;
                        ArrayList childs = pdInvoiceHeader.getChildFrontPageInfoForStralforsExport(ih.getID(), ih.getDebtor().getLanguage());
                        sbuff = getFrontPageRecords(ih, childs, envelopeNr, invoiceSeqNr);
                        osw.write(sbuff);
                    } else {
                        invoicePart = 0;
                    }

                    sbuff = exportAllInvoiceLines(lines, childsOfConsolidated, envelopeNr, invoiceSeqNr, invoicePart);
                    osw.write(sbuff);

                    sbuff = exportTaxInvoiceLines(ih, envelopeNr, invoiceSeqNr);
                    osw.write(sbuff);

                    // Direct invoices get no appendixes. For consolidated invoices each child gets
                    // its own appendix.
                    if (!isDirectInvoice(ih)) {
                        if (ih.getParentInvoiceHeaderID() == ih.getID()) {
                            if (childsOfConsolidated != null && childsOfConsolidated.size() > 0) {
                                InvoiceHeader childs = null;
                                for (Iterator itChild = childsOfConsolidated.iterator(); itChild.hasNext(); ) {
                                    childs = (InvoiceHeader) itChild.next();

                                    sbuff = exportInvoiceApendixes(childs, envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr);

                                    osw.write(sbuff);
                                }
                            }
                        } else {
                            sbuff = exportInvoiceApendixes(ih, envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr);
                            osw.write(sbuff);
                        }
                    }

                    sbuff = getInvoiceFooterRecord(ih, envelopeNr, invoiceSeqNr);
                    osw.write(sbuff);
                }

                // The invoice is marked as exported even when its number is 0 and no records were
                // written. The external print date is set only when one existed before.
                pdInvoiceHeader.updateInvoiceForStralfors(ih.getID(), ih.getParentInvoiceHeaderID(), currentDate, ih.getExternalPrintDate() != null ? currentDate : null);

                // Each processed DTO is removed from the list. The pay-by builders receive this
                // list, so they see only invoices not yet processed.
                it.remove();
            }

            // Closes a type 1 pay-by list that is still open after the last invoice.
            if (prevPayByCustomerID != -999 && (prevSendInvoiceTo == 1)) {
                sbuff = getPayByTrailerRecord(envelopeNr);
                osw.write(sbuff);
                showMessage(logProcessing, "    " + res.getString("msgEndPayByList") + " " + formatNumber(envelopeNr, 3, false, true));
            }

            sbuff = getFileTrailerRecord();
            osw.write(sbuff);

            // The streams are closed before the rename in finally, and are closed again there.
            if (osw != null) osw.close();
            if (fos != null) fos.close();

            // Database updates are committed only after the whole file is written. An IOException
            // skips the commit.
            Transaction.commit();
            showMessage(logProcessing, res.getString("msgEndProcess") + " " + ABSUtil.getDateTime());
        } catch (IOException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                printFileName = "Exp_Stralfors_" + dateFormat.format(currentDate) + ".csv";

                File fdest = new File(expDirExtInvoice, printFileName);

                // The rename runs even on failure or after an early return. When the early return
                // left file null, the call throws and the empty catch ignores it.
                if (isFileRenamed) file2.renameTo(fdest);
                else file.renameTo(fdest);

                if (osw != null) osw.close();
                if (fos != null) fos.close();

            } catch (Exception ex) {
            }

            // close process log
            closeLog(logProcessing);

        }
    }

    /**
     * Builds one front page record per child. Amounts are summed per run of consecutive children
     * with the same delivery customer number, and the flag marks the last child of each run.
     */
    private String getFrontPageRecords(InvoiceHeader ih, ArrayList childs, int envelopeNr, long invoiceSeqNr) {
        if (childs == null || childs.size() == 0) return "";

        InvoiceHeader child = null;
        InvoiceHeader nextChild = null;
        int invoicePart = 0;
        boolean delToCustChanged = false;
        double delToCustSumAmount = 0;
        StringBuilder sbuffSB = new StringBuilder();
        for (int cit = 0; cit < childs.size(); ++cit) {
            child = (InvoiceHeader) childs.get(cit);
            // Example: for customers A, A, B the flags are false, true, true, and the sums are a1,
            // a1+a2, b1.
            if (cit < (childs.size() - 1)) {
                nextChild = (InvoiceHeader) childs.get(cit + 1);

                // A change between a null customer and a non-null one counts as a change. Two
                // nulls don't.
                if (nextChild.getCustomer() != null)
                    delToCustChanged = child.getCustomer() == null
                            || nextChild.getCustomer().getNumber() != child.getCustomer().getNumber();
                else if (child.getCustomer() != null) delToCustChanged = true;
                else delToCustChanged = false;
            } else {
                nextChild = null;
                // The last child always closes its group.
                delToCustChanged = true;
            }

            invoicePart = extractSeqNrFromInvoiceNumber(child.getInvoiceNumber());
            // Each amount is rounded to 2 decimals before it is added.
            delToCustSumAmount += ABSUtil.round(child.getPayThisAmount(), 2);
            sbuffSB.append(getFrontPageRecord(ih, child, envelopeNr, invoiceSeqNr, invoicePart, delToCustChanged, delToCustSumAmount));

            if (delToCustChanged) {
                delToCustSumAmount = 0;
            }
        }
        return sbuffSB.toString();
    }

    /**
     * Returns the last three digits of the invoice number as the part number. Numbers up to 999
     * give 0, and 1234567 gives 567.
     */
    private int extractSeqNrFromInvoiceNumber(long invoiceNumber) {
        int ret = 0;

        // This also covers zero and negative numbers.
        if (invoiceNumber <= 999) return 0;

        // the sequence number is held in the last three digits of the invoice number
        String hlp = formatNumber(invoiceNumber, 90, false, true);
        // Width 90 is assumed to leave the number without padding, so the last three characters
        // are its digits.
        if (hlp != null && hlp.length() > 3) {
            hlp = hlp.substring(hlp.length() - 3, hlp.length());

            try {
                ret = Integer.parseInt(hlp);
            } catch (NumberFormatException nfe) {
                ExceptionHandlerServer.handleWithLogOnly(nfe, nfe.getMessage());
                ret = 0;
            }
        }
        return ret;
    }

}
