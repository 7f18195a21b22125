/*
 * Removes invoices in one of three modes chosen by an action type (test, final, old final),
 * writing each step to a log file and to an optional progress listener. The main entry echoes the
 * selection criteria, asks the invoice-header data object for matching invoices, then dispatches.
 * For final invoices the list is split into normal and consolidated groups; the consolidated group
 * is first completed with children and stripped of children whose parent is not selected, then
 * both groups pass four exclusion filters before deletion. Each delete runs the same order:
 * actions before cleanup, read packing notes, clean additional info, update packing-note status,
 * actions after cleanup, report.
 */
package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.Cluster;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.billing.IPDInvoiceFrequency;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.customer.IPDCluster;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.FileEncodingWriter;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.FileWriter;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives every lookup a fresh instance, so the field initialisers below, including
 * the session read, run again for each instance.
 */
@Service
@Scope("prototype")
public class CleanupInvoices implements MethodObject {
    /**
     * Supplies the localized labels and messages used for every line written to the log and
     * listener.
     */
    ABSResourceBundle res = ABSResourceBundle.getBundle("CleanupInvoices_Res");
    static final String SPACE = " ";
    /**
     * Read once when the instance is built, so the business unit and language shown come from the
     * session that was current at construction.
     */
    Session session = AppServer.getCurrentSession();
    /**
     * None of the data-access fields is assigned in this class; each must be set before a method
     * that uses it runs.
     */
    IPDInvoiceFrequency pdInvoiceFrequency;
    IPDInvoiceHeader pdInvoiceHeader;
    IPDPackingNote pdPackingNote;
    IPDStraightEvenReturn pdStraightEvenReturn;
    IPDCluster pdCluster;

    //*******************************************************************************
/*
 * Cleanup of invoices.
 *
 * First the invoices are read, and there are validations in order to produce error message on the report.
 * After the selected invoices are deleted or updated as needed, based on multiple parameters.
 */
    public void cleanupInvoices(ProxyCallbackProgressListener proxyPL,
            int actionType,
            long clusterID,
            long invoiceFrequencyID,
            long minCustomerNr,
            long maxCustomerNr,
            long minInvoiceNr,
            long maxInvoiceNr,
            java.sql.Date fromDate,
            java.sql.Date toDate,
            boolean isRestore,
            boolean excludeCustInACluster,
            boolean pwbCustomers,
            int pwbSelection,
            boolean allCustomers,
            boolean pwbClients,
            boolean allClients,
            long minClientNo,
            long maxClientNo,
            boolean cleanRevenueInvoices) throws ServerArchipelException {
        // Declared before the try so the finally block can hand it to closeLog.
        FileWriter logProcessing = null;
        String logFileName = "CleanUpInvoices";
        // Kept outside the try so the catch block can pass the last message being built to the log
        // handler as context.
        String msg = "";

        try {
            // The process is started only when a listener is given and not yet started, so a
            // caller that already started it keeps that same process.
            if (proxyPL != null) {
                if (!proxyPL.isProcessStarted())
                    proxyPL.startProcess();
            }
            logProcessing = new FileEncodingWriter(BillingService.createLogFile(logFileName));
            BillingService.showMessage(proxyPL, logProcessing, res.getString("Invoice_Business_Unit") + SPACE + session.getCurrentBusinessUnit().getCode() + SPACE + session.getCurrentBusinessUnit().getDescription(), false);
            // A positive cluster ID means a cluster was chosen; it is loaded only to print its
            // code and description, and fromDate is echoed as the invoice date.
            if (clusterID > 0) {
                Cluster cluster = new Cluster(clusterID);
                pdCluster.load(cluster);
                BillingService.showMessage(proxyPL, logProcessing, res.getString("Cluster") + SPACE + cluster.getCode() + SPACE + cluster.getDescription(), false);
                BillingService.showMessage(proxyPL, logProcessing, res.getString("Invoice_Date") + SPACE + ABSUtil.getDefaultDateFormat().format(fromDate), false);
                pdCluster = null;
            }
            // The frequency description is printed in the session's current language, followed by
            // the customer range and the invoice date.
            if (invoiceFrequencyID > 0) {
                InvoiceFrequency inv = new InvoiceFrequency(invoiceFrequencyID);
                pdInvoiceFrequency.load(inv);
                BillingService.showMessage(proxyPL, logProcessing, res.getString("Frequency") + SPACE + inv.getInvoiceFrequencyNumber() + SPACE + inv.getDescription(session.getCurrentLanguage()), false);
                BillingService.showMessage(proxyPL, logProcessing, res.getString("From_Customer") + SPACE + minCustomerNr + SPACE + res.getString("to") + SPACE + maxCustomerNr, false);
                BillingService.showMessage(proxyPL, logProcessing, res.getString("Invoice_Date") + SPACE + ABSUtil.getDefaultDateFormat().format(fromDate), false);
                if (pwbClients) {
                    BillingService.showMessage(proxyPL, logProcessing, res.getString("From_Client") + SPACE + minClientNo + SPACE + res.getString("to") + SPACE + maxClientNo, false);
                }
            }
            if (pwbClients) {
                BillingService.showMessage(proxyPL, logProcessing, res.getString("From_Client") + SPACE + minClientNo + SPACE + res.getString("to") + SPACE + maxClientNo, false);
            }
            // A positive minimum invoice number triggers printing of the invoice range and of both
            // dates, so fromDate and toDate are formatted here.
            if (minInvoiceNr > 0) {
                BillingService.showMessage(proxyPL, logProcessing, res.getString("From_Invoice") + SPACE + minInvoiceNr + SPACE + res.getString("to") + SPACE + maxInvoiceNr, false);
                BillingService.showMessage(proxyPL, logProcessing, res.getString("From_Invoice_Date") + SPACE + ABSUtil.getDefaultDateFormat().format(fromDate) + SPACE + res.getString("to") + SPACE + ABSUtil.getDefaultDateFormat().format(toDate), false);
            }
            // All filter parameters are forwarded unchanged; which invoices qualify is decided by
            // the data object, not here.
            ArrayList invoiceHeaderList = pdInvoiceHeader.getInvoicesToDelete(actionType,
                    clusterID,
                    invoiceFrequencyID,
                    minCustomerNr,
                    maxCustomerNr,
                    minInvoiceNr,
                    maxInvoiceNr,
                    fromDate,
                    toDate,
                    excludeCustInACluster,
                    pwbCustomers,
                    pwbSelection,
                    allCustomers,
                    pwbClients,
                    allClients,
                    minClientNo,
                    maxClientNo,
                    cleanRevenueInvoices);
            // With nothing selected the run stops after one message; the finally block still ends
            // the process and closes the log.
            if (invoiceHeaderList == null || invoiceHeaderList.size() == 0) {
                msg = res.getString("No_Invoices_found_") + "!";
                BillingService.showMessage(proxyPL, logProcessing, msg, false);
                return;
            }
            // 1 = test invoices
            if (actionType
                    == 1) {
                // Test invoices go straight to deletion without any of the exclusion checks used
                // for final invoices.
                deleteTestInvoices(invoiceHeaderList, proxyPL, logProcessing);
            }
            // 2 = final invoices
            if (actionType
                    == 2) {
                // toBeDeleted is taken before the filters, so the report shows the count before
                // and after exclusions; for example, 10 selected with 2 already paid reports 10
                // selected and 8 deleted.
                ArrayList normalInvoiceHeaderList = splitInvoiceListForConsolidatedOrNormal(invoiceHeaderList, false);
                if (normalInvoiceHeaderList != null && normalInvoiceHeaderList.size() > 0) {
                    int toBeDeleted = normalInvoiceHeaderList.size();
                    msg = res.getString("msgAlready_exported") + SPACE;
                    // Filters run in the order exported, paid, not last final, statements
                    // generated; each returns the same list with its matches removed, or null once
                    // the list is empty, which deleteFinalInvoices treats as nothing to do.
                    normalInvoiceHeaderList = excludeInvoices(normalInvoiceHeaderList, 1, proxyPL, logProcessing, msg);
                    msg = res.getString("msgAlready_paid") + SPACE;
                    normalInvoiceHeaderList = excludeInvoices(normalInvoiceHeaderList, 2, proxyPL, logProcessing, msg);
                    msg = res.getString("msgNot_last_final") + SPACE;
                    normalInvoiceHeaderList = excludeInvoices(normalInvoiceHeaderList, 3, proxyPL, logProcessing, msg);
                    msg = res.getString("msgStatements_generated") + SPACE;;
                    normalInvoiceHeaderList = excludeInvoices(normalInvoiceHeaderList, 5, proxyPL, logProcessing, msg);
                    deleteFinalInvoices(normalInvoiceHeaderList, proxyPL, logProcessing, false, isRestore, toBeDeleted, cleanRevenueInvoices);
                }
                // The consolidated list is completed before counting, so children pulled in for a
                // selected parent are included in toBeDeleted; the list is non-empty here, so the
                // prepared result is never null.
                ArrayList consolidatedInvoiceHeaderList = splitInvoiceListForConsolidatedOrNormal(invoiceHeaderList, true);
                if (consolidatedInvoiceHeaderList != null && consolidatedInvoiceHeaderList.size() > 0) {
                    consolidatedInvoiceHeaderList = prepareConsolidatedInvoiceListForDelete(consolidatedInvoiceHeaderList, proxyPL, logProcessing);
                    int toBeDeleted = consolidatedInvoiceHeaderList.size();
                    msg = res.getString("msgAlready_exported") + SPACE;
                    consolidatedInvoiceHeaderList = excludeInvoices(consolidatedInvoiceHeaderList, 1, proxyPL, logProcessing, msg);
                    msg = res.getString("msgAlready_paid") + SPACE;
                    consolidatedInvoiceHeaderList = excludeInvoices(consolidatedInvoiceHeaderList, 2, proxyPL, logProcessing, msg);
                    msg = res.getString("msgNot_last_final") + SPACE;
                    consolidatedInvoiceHeaderList = excludeInvoices(consolidatedInvoiceHeaderList, 3, proxyPL, logProcessing, msg);
                    msg = res.getString("msgStatements_generated") + SPACE;;
                    consolidatedInvoiceHeaderList = excludeInvoices(consolidatedInvoiceHeaderList, 5, proxyPL, logProcessing, msg);
                    deleteFinalInvoices(consolidatedInvoiceHeaderList, proxyPL, logProcessing, true, isRestore, toBeDeleted, cleanRevenueInvoices);
                }
            }
            // 3 = old final invoices
            if (actionType
                    == 3) {
                // Only the old-final path receives the date range.
                deleteOldFinalInvoices(invoiceHeaderList, proxyPL, logProcessing, fromDate, toDate);
            }
        } catch (ProcessCancelledException pce) {
            throw pce;
        } catch (Exception e) {
            // Other failures are logged with the last message, written to the report, then passed
            // to the exception handler.
            ExceptionHandlerServer.handleWithLogOnly(e, msg);
            msg = res.getString("Error") + SPACE + e.getMessage();
            BillingService.showMessage(proxyPL, logProcessing, msg, false);
            ExceptionHandlerServer.handle(e);
        }
        finally {
            // The listener's process is ended only when cleanRevenueInvoices is false; with true
            // it stays open.
            if ((proxyPL!=null) && (!cleanRevenueInvoices)) {
                proxyPL.endProcess(session);
            }
            // Runs on every exit, including the early return for an empty selection.
            BillingService.closeLog(logProcessing);
        }
    }

    /**
     * Runs the final-invoice path for one job schedule and business unit with no listener and no
     * log, restore off and cleanRevenueInvoices on, so the cut-off date is restored and packing
     * notes are left untouched. No exclusion filters are applied. Any exception is only logged, so
     * the caller never sees a failure despite the throws clause.
     */
    public void cleanupInvoicesForInvoiceJobSchedule(long invoiceJobScheduleID, long invoiceBuID) throws Exception {
        try {
            ArrayList invoiceHeaderList = pdInvoiceHeader.getInvoiceHeadersForSchedule(invoiceJobScheduleID, invoiceBuID, true);
            if (invoiceHeaderList == null || invoiceHeaderList.size() == 0) {
                return;
            }
            ArrayList normalInvoiceHeaderList = splitInvoiceListForConsolidatedOrNormal(invoiceHeaderList, false);
            if (normalInvoiceHeaderList != null && normalInvoiceHeaderList.size() > 0) {
                // The count is passed only for the report, which deleteFinalInvoices skips when
                // the listener is null.
                int toBeDeleted = normalInvoiceHeaderList.size();                
                deleteFinalInvoices(normalInvoiceHeaderList, null, null, false, false, toBeDeleted, true);
            }
            ArrayList consolidatedInvoiceHeaderList = splitInvoiceListForConsolidatedOrNormal(invoiceHeaderList, true);
            if (consolidatedInvoiceHeaderList != null && consolidatedInvoiceHeaderList.size() > 0) {
                consolidatedInvoiceHeaderList = prepareConsolidatedInvoiceListForDelete(consolidatedInvoiceHeaderList, null, null);
                int toBeDeleted = consolidatedInvoiceHeaderList.size();                
                deleteFinalInvoices(consolidatedInvoiceHeaderList, null, null, true, false, toBeDeleted, true);
            }            
        }
        catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error while removing the revenue invoices");
        }
    }
    
    //*******************************************************************************
    /*
     * Delete test invoices
     */
    private void deleteTestInvoices(ArrayList invoiceHeaderList,
            ProxyCallbackProgressListener proxyPL,
            FileWriter logProcessing) throws Exception {
        // A null or empty list is a no-op.
        if (invoiceHeaderList == null || invoiceHeaderList.size() < 1) {
            return;
        }
        boolean showHeader = true;
        String msg = "";
        BillingService.showMessage(proxyPL, logProcessing, "  ", false);
        msg = res.getString("msgDeleting_test_invoices") + "...";
        BillingService.showMessage(proxyPL, logProcessing, msg, false);
        // The progress bar is sized as 1 plus the data object's step count plus 4; the listener is
        // used without a null check, so this path needs a non-null listener.
        proxyPL.setNoOfUnitsBar(1 + pdInvoiceHeader.countStepsCleanAdditionalInfo() + 4);
        pdInvoiceHeader.actionsBeforeCleanUp(proxyPL, invoiceHeaderList);
        // Packing notes are read after the pre-cleanup actions and before the cleanup, then their
        // invoice status is updated once the cleanup has run.
        ArrayList packingNotes = pdPackingNote.getPackingNotesForInvoices();
        pdInvoiceHeader.cleanAdditionalInfo(proxyPL, invoiceHeaderList, true, false);
        pdPackingNote.updateInvoiceStatus(packingNotes);
        boolean oldFinalInvoices = false;
        pdInvoiceHeader.actionsAfterCleanUp(proxyPL, invoiceHeaderList, oldFinalInvoices);
        // Invoices numbered 0 are counted instead of listed, and the column header is printed
        // once, just before the first listed row; for example, 5 invoices with 2 numbered 0 give 3
        // rows, a line for 2, then 5 selected and 5 deleted.
        Iterator it = invoiceHeaderList.iterator();
        // Both counts are the size of the same list, so selected and deleted always match on this
        // path.
        int invoicesSelected = invoiceHeaderList.size();
        int invoicesDeleted = invoiceHeaderList.size();
        int invoicesNumberZero = 0;
        while (it.hasNext()) {
            InvoiceHeader ih = (InvoiceHeader) it.next();
            if (ih.getInvoiceNumber() != 0) {
                msg = getInvoiceInfoToDisplay(ih);
                if (showHeader) {
                    BillingService.showMessage(proxyPL, logProcessing, getInvoiceHeaderToDisplay(), false);
                    showHeader = false;
                }
                BillingService.showMessage(proxyPL, logProcessing, msg, false);
            } else {
                invoicesNumberZero++;
            }
        }

        if (invoicesNumberZero > 0) {
            msg = invoicesNumberZero + SPACE + res.getString("msgInvoices_0_deleted");
            BillingService.showMessage(proxyPL, logProcessing, msg, false);
        }

        BillingService.showMessage(proxyPL, logProcessing, "", false);
        msg = res.getString("msgInvoices_selected") + SPACE + invoicesSelected;
        BillingService.showMessage(proxyPL, logProcessing, msg, false);
        msg = res.getString("msgInvoices_deleted") + SPACE + invoicesDeleted;
        BillingService.showMessage(proxyPL, logProcessing, msg, false);
        BillingService.showMessage(proxyPL, logProcessing, "   ", false);
    }

    //*******************************************************************************
    /*
     * Removes final invoices.
     */
    private void deleteFinalInvoices(ArrayList invoiceHeaderList, ProxyCallbackProgressListener proxyPL, FileWriter logProcessing, boolean consolidated, boolean restore, int toBeDeleted, boolean cleanRevenueInvoices) throws Exception {
        // A null or empty list is a no-op, which also covers the null returned by the exclusion
        // filters.
        if (invoiceHeaderList == null || invoiceHeaderList.size() < 1) {
            return;
        }
        String msg = "";
        // Without a listener, no heading, column header or progress sizing is written.
        if (proxyPL != null) {
            BillingService.showMessage(proxyPL, logProcessing, "  ", false);
            if (consolidated) {
                msg = res.getString("msgDeleting_final_consolidated_invoices") + "...";
            } else {
                msg = res.getString("msgDeleting_final_invoices") + "...";
            }
            BillingService.showMessage(proxyPL, logProcessing, msg, false);
            BillingService.showMessage(proxyPL, logProcessing, getInvoiceHeaderToDisplay(), false);
            // With 3 cleanup steps, restore gives 1 + (1 + 1 + 3) + 4 = 10 units, and no restore
            // gives 1 + 1 + 4 = 6.
            proxyPL.setNoOfUnitsBar(1 + (1 + (restore ? 1 + pdInvoiceHeader.countStepsCleanAdditionalInfo() : 0)) + 4);
        }

        pdInvoiceHeader.actionsBeforeCleanUp(proxyPL, invoiceHeaderList);

        // Revenue cleanup restores the cut-off date before the invoices are cleaned.
        if (cleanRevenueInvoices) {
            pdInvoiceHeader.restoreCutOffDate();
        }

        // Packing notes are read and later updated only outside revenue cleanup, so both steps are
        // skipped together.
        ArrayList packingNotes = null;
        if (!cleanRevenueInvoices) {
            packingNotes = pdPackingNote.getPackingNotesForInvoices();
        }

        pdInvoiceHeader.cleanAdditionalInfoFinal(proxyPL, invoiceHeaderList, restore, logProcessing);
        
        if (!cleanRevenueInvoices) {
            pdPackingNote.updateInvoiceStatus(packingNotes);
        }

        boolean oldFinalInvoices = false;
        pdInvoiceHeader.actionsAfterCleanUp(proxyPL, invoiceHeaderList, oldFinalInvoices);

        // The report is written only with a listener; deleted is the list size after exclusions,
        // and invoices numbered 0 are counted but not listed.
        if (proxyPL != null) {
            Iterator it = invoiceHeaderList.iterator();
            int invoicesDeleted = invoiceHeaderList.size();
            while (it.hasNext()) {
                InvoiceHeader ih = (InvoiceHeader) it.next();
                if (ih.getInvoiceNumber() != 0) {
                    msg = getInvoiceInfoToDisplay(ih);
                    BillingService.showMessage(proxyPL, logProcessing, msg, false);
                }
            }
            BillingService.showMessage(proxyPL, logProcessing, "", false);
            msg = res.getString("msgInvoices_selected") + SPACE + toBeDeleted;
            BillingService.showMessage(proxyPL, logProcessing, msg, false);
            msg = res.getString("msgInvoices_deleted") + SPACE + invoicesDeleted;
            BillingService.showMessage(proxyPL, logProcessing, msg, false);
            BillingService.showMessage(proxyPL, logProcessing, "   ", false);
        }
    }

    //*******************************************************************************
    /*
     * Removes old final invoices.
     */
    private void deleteOldFinalInvoices(ArrayList invoiceHeaderList, ProxyCallbackProgressListener proxyPL, FileWriter logProcessing, Date fromDate, Date toDate) throws Exception {
        // A null or empty list is a no-op.
        if (invoiceHeaderList == null || invoiceHeaderList.size() < 1) {
            return;
        }
        String msg = "";

        BillingService.showMessage(proxyPL, logProcessing, "  ", false);
        msg = res.getString("msgDeleting_old_final_invoices") + "...";
        BillingService.showMessage(proxyPL, logProcessing, msg, false);
        BillingService.showMessage(proxyPL, logProcessing, getInvoiceHeaderToDisplay(), false);
        // Sized from the old-final step count; the listener is used without a null check, so this
        // path needs one.
        proxyPL.setNoOfUnitsBar(1 + pdInvoiceHeader.countStepsCleanAdditionalInfoOldFinal() + 4);

        pdInvoiceHeader.actionsBeforeCleanUp(proxyPL, invoiceHeaderList);

        // Counted before invoices with outstanding returns are removed, so selected minus deleted
        // equals the number of invoices reported below.
        int invoicesSelected = invoiceHeaderList.size();

        // Each invoice returned here is reported with its house number and taken out of the
        // selection; ArrayList.remove drops only the first equal element per call.
        ArrayList invoicesWithOustandingSER = pdStraightEvenReturn.getOutstandingSERLinkedToInvoicedPNL();
        if (invoicesWithOustandingSER != null && invoicesWithOustandingSER.size() > 0) {
            Iterator it = invoicesWithOustandingSER.iterator();
            while (it.hasNext()) {
                InvoiceHeader ih = (InvoiceHeader) it.next();
                msg = res.getString("msgInvoiceNo") + SPACE + ih.getInvoiceNumber() + SPACE + res.getString("msgInvoiceDate") + SPACE + ih.getInvoiceDate() + SPACE + res.getString("msgCustomerNo") + SPACE + ih.getBillToCustomer().getNumber() + SPACE + res.getString("msgErrorOustandingSER") + SPACE + ih.getHouseNumber();
                BillingService.showMessage(proxyPL, logProcessing, msg, false);
                invoiceHeaderList.remove(ih);
            }
            // The same invoices are then passed to the data object's own removal method.
            removeInvoicesWithOustandingSERfromCollection(invoicesWithOustandingSER);
        }

        // Packing notes are read before the cleanup and updated after it, as in the other delete
        // paths.
        ArrayList packingNotes = pdPackingNote.getPackingNotesForInvoices();
        pdInvoiceHeader.cleanAdditionalInfoOldFinal(proxyPL, invoiceHeaderList);
        pdPackingNote.updateInvoiceStatus(packingNotes);
        // True here marks the old-final path for the post-cleanup actions.
        boolean oldFinalInvoices = true;
        pdInvoiceHeader.actionsAfterCleanUp(proxyPL, invoiceHeaderList, oldFinalInvoices);

        Iterator it = invoiceHeaderList.iterator();
        // Taken after the removals, so it counts only the invoices actually cleaned.
        int invoicesDeleted = invoiceHeaderList.size();
        while (it.hasNext()) {
            InvoiceHeader ih = (InvoiceHeader) it.next();
            if (ih.getInvoiceNumber() != 0) {
                msg = getInvoiceInfoToDisplay(ih);
                BillingService.showMessage(proxyPL, logProcessing, msg, false);
            }
        }
        BillingService.showMessage(proxyPL, logProcessing, "", false);
        msg = res.getString("msgInvoices_selected") + SPACE + invoicesSelected;
        BillingService.showMessage(proxyPL, logProcessing, msg, false);
        msg = res.getString("msgInvoices_deleted") + SPACE + invoicesDeleted;
        BillingService.showMessage(proxyPL, logProcessing, msg, false);
        BillingService.showMessage(proxyPL, logProcessing, "   ", false);
    }

    private void removeInvoicesWithOustandingSERfromCollection(ArrayList invoicesWithOustandingSER) {
        // Delegates directly to the data object with the same list.
        pdInvoiceHeader.removeInvoicesWithOustandingSERfromCollection(invoicesWithOustandingSER);
    }
    //*******************************************************************************

    // A parent invoice header ID of -999 marks a normal (not consolidated) invoice
    private ArrayList splitInvoiceListForConsolidatedOrNormal(ArrayList invoiceHeaderList, boolean consolidated) {
        // Returns null, not an empty list, both for empty input and when nothing matches, so
        // callers check for null; with parent IDs -999 and 17, false yields the first invoice and
        // true the second.
        if (invoiceHeaderList == null || invoiceHeaderList.size() < 1) {
            return null;
        }

        ArrayList result = null;
        Iterator it = invoiceHeaderList.iterator();
        while (it.hasNext()) {
            InvoiceHeader ih = (InvoiceHeader) it.next();
            if ((consolidated && ih.getParentInvoiceHeaderID() != -999L)
                    || (!consolidated && ih.getParentInvoiceHeaderID() == -999L)) {
                if (result == null) {
                    result = new ArrayList();
                }
                result.add(ih);
            }
        }
        return result;
    }

    /**
     * Returns null for empty input; otherwise it returns the same list instance after removing its
     * matches.
     */
    private ArrayList excludeInvoices(ArrayList invoiceHeaderList, int type, ProxyCallbackProgressListener proxyPL, FileWriter logProcessing, String msg) throws Exception {
        if (invoiceHeaderList == null || invoiceHeaderList.size() < 1) {
            return null;
        }
        ArrayList toBeExcluded = null;
        Iterator it = invoiceHeaderList.iterator();
        while (it.hasNext()) {
            InvoiceHeader ih = (InvoiceHeader) it.next();
            // The type picks the single flag tested: 1 exported to bookkeeping, 2 paid, 3 not the
            // last final invoice, 5 statement generated.
            if ((type == 1 && ih.isAlreadyExportedToBookeepingSystem()) || (type == 2 && ih.isAlreadyPaid()) || (type == 3 && ih.isNotLastFinalInvoice()) || (type
                    == 5 && ih.isStatementGenerated())) {
                if (toBeExcluded == null) {
                    toBeExcluded = new ArrayList();
                }
                // A normal invoice is excluded alone; a consolidated one takes every invoice
                // sharing its parent ID with it, so a consolidated group is never partly deleted.
                // For example, with parent 40 and children 41 and 42, all having parent ID 40, a
                // paid 42 excludes all three.
                if (ih.getParentInvoiceHeaderID() == -999L) {
                    toBeExcluded.add(ih);
                } else {
                    if (!toBeExcluded.contains(ih)) {
                        toBeExcluded.add(ih);
                    }
                    Iterator itx = invoiceHeaderList.iterator();
                    while (itx.hasNext()) {
                        InvoiceHeader ihx = (InvoiceHeader) itx.next();
                        // contains prevents the same invoice from being added twice when several
                        // members of a group match.
                        if (ihx.getID() != ih.getID() && ihx.getParentInvoiceHeaderID() == ih.getParentInvoiceHeaderID() && !toBeExcluded.contains(ihx)) {
                            toBeExcluded.add(ihx);
                        }
                    }
                }
            }
        }
        // Excluded invoices are listed under the given reason before they are removed from the
        // list.
        if (toBeExcluded != null) {
            BillingService.showMessage(proxyPL, logProcessing, "   ", false);
            BillingService.showMessage(proxyPL, logProcessing, msg, false);
            BillingService.showMessage(proxyPL, logProcessing, getInvoiceHeaderToDisplay(), false);
            Iterator itdummy = toBeExcluded.iterator();
            while (itdummy.hasNext()) {
                InvoiceHeader dummy = (InvoiceHeader) itdummy.next();
                BillingService.showMessage(proxyPL, logProcessing, getInvoiceInfoToDisplay(dummy), false);
            }
            invoiceHeaderList.removeAll(toBeExcluded);
            return invoiceHeaderList;
        } else {
            return invoiceHeaderList;
        }
    }

    /**
     * Returns null for empty input; otherwise it builds a new list.
     */
    private ArrayList prepareConsolidatedInvoiceListForDelete(ArrayList invoiceHeaderList, ProxyCallbackProgressListener proxyPL, FileWriter logProcessing) throws Exception {
        if (invoiceHeaderList == null || invoiceHeaderList.size() < 1) {
            return null;
        }
        ArrayList childrenWithoutParent = null;
        ArrayList result = new ArrayList();
        Iterator it = invoiceHeaderList.iterator();
        while (it.hasNext()) {
            InvoiceHeader ih = (InvoiceHeader) it.next();
            result.add(ih);
            // A child whose parent is not in the selection is found by building a header from the
            // parent ID and looking it up with contains.
            if (ih.getID() != ih.getParentInvoiceHeaderID() && !invoiceHeaderList.contains(new InvoiceHeader(ih.getParentInvoiceHeaderID()))) {
                if (childrenWithoutParent == null) {
                    childrenWithoutParent = new ArrayList();
                }
                childrenWithoutParent.add(ih);
            }
            // A selected parent pulls in each of its children that was not selected, so choosing
            // the parent deletes the whole group.
            if (ih.getID() == ih.getParentInvoiceHeaderID()) {
                ArrayList children = pdInvoiceHeader.getChildrenOfConsolidatedInvoice(ih.getID());
                if (children != null && children.size() > 0) {
                    Iterator itc = children.iterator();
                    while (itc.hasNext()) {
                        InvoiceHeader child = (InvoiceHeader) itc.next();
                        if (!invoiceHeaderList.contains(child)) {
                            result.add(child);
                        }
                    }
                }

            }
        }
        // Orphaned children are reported and removed; for example, selecting parent 40 and child
        // 51 of parent 50 yields 40, 41 and 42, while 51 is listed and dropped.
        if (childrenWithoutParent != null) {

            String msg = "";
            BillingService.showMessage(proxyPL, logProcessing, "   ", false);
            BillingService.showMessage(proxyPL, logProcessing, msg, false);
            msg = res.getString("msgParent_not_selected") + SPACE;
            BillingService.showMessage(proxyPL, logProcessing, msg, false);
            // The individual orphans are listed only when a listener is present.
            if (proxyPL != null) {
                Iterator itdummy = childrenWithoutParent.iterator();
                while (itdummy.hasNext()) {
                    InvoiceHeader dummy = (InvoiceHeader) itdummy.next();
                    BillingService.showMessage(proxyPL, logProcessing, getInvoiceInfoToDisplay(dummy), false);
                }
            }
            result.removeAll(childrenWithoutParent);
        }
        return result;
    }
    //*******************************************************************************

    private String getInvoiceHeaderToDisplay() {
        // Column widths 30, 15 and 30 match the row layout in getInvoiceInfoToDisplay, so headings
        // line up with the rows.
        return ABSUtil.rightPad(res.getString("msgInvoice_Number"), 30, SPACE.charAt(0))
                + ABSUtil.rightPad(res.getString("msgInvoice_Date"), 15, SPACE.charAt(0))
                + ABSUtil.rightPad(res.getString("msgCustomer_Number"), 30, SPACE.charAt(0));
    }

    /**
     * Builds one report row of invoice number, invoice date and customer number, padded to the
     * heading widths.
     */
    public static String getInvoiceInfoToDisplay(InvoiceHeader ih) {
        return ABSUtil.rightPad(String.valueOf(ih.getInvoiceNumber()), 30, SPACE.charAt(0))
                + ABSUtil.rightPad(ih.getInvoiceDate().toString(), 15, SPACE.charAt(0))
                + ABSUtil.rightPad(String.valueOf(ih.getCustomer().getNumber()), 30, SPACE.charAt(0));
    }

    //*******************************************************************************
    private static class MyInvoiceComparator implements Comparator {

        /**
         * Selects the tie-break used when two invoices share an invoice number.
         */
        int actionType;

        MyInvoiceComparator(int actionType) {
            this.actionType = actionType;
        }

        @Override
        public int compare(Object o1, Object o2) {
            InvoiceHeader ih1 = (InvoiceHeader) o1;
            InvoiceHeader ih2 = (InvoiceHeader) o2;

            // The same ID compares equal whatever the other fields hold.
            if (ih1.getID() == ih2.getID()) {
                return 0;
            }

            // Lower invoice numbers sort first; the final return 1 covers the case where the first
            // number is higher.
            if (ih1.getInvoiceNumber() < ih2.getInvoiceNumber()) {
                return -1;
            }
            // Equal numbers are ordered by customer number for action 1 and by ID otherwise; for
            // example, equal numbers with customers 300 and 120 under action 1 give 1.
            if (actionType == 1) {
                if (ih1.getInvoiceNumber() == ih2.getInvoiceNumber()) {
                    return compare(ih1.getCustomer().getNumber(), ih2.getCustomer().getNumber());
                }
            } else {
                if (ih1.getInvoiceNumber() == ih2.getInvoiceNumber()) {
                    return compare(ih1.getID(), ih2.getID());
                }
            }
            return 1;
        }

        /**
         * Three-way comparison of two longs, returning -1, 0 or 1, used for the tie-breaks above.
         */
        public int compare(long v1, long v2) {
            if (v1 == v2) {
                return 0;
            }
            if (v1 < v2) {
                return -1;
            }
            if (v1 > v2) {
                return 1;
            }
            return 0;
        }
    }
}
