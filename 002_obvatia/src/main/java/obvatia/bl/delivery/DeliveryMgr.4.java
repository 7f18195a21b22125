package obvatia.bl.delivery;
import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dal.delivery.IPDUnrelatedLoan;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.scan.IPDBatchJobContent;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service @Scope(proxyMode = ScopedProxyMode.TARGET_CLASS) @AbsTransactional
public class DeliveryMgr extends GenericManager implements IDeliveryMgr
{
    private transient IPDPackingNote pdPackingNote;
    private transient IPDPackingNoteLine pdPackingNoteLine;
    private transient IPDDeliveryVariations pdDeliveryVariations;
    private transient IPDProduct pdProduct;
    private transient IPDUnrelatedLoan pdUnrelatedLoan;
    private transient IPDStraightEvenReturn pdStraightEvenReturn;
    private transient IPDProductListPerCustomer pdProductListPerCustomer;
    private transient IPDDeliveryScan pdDeliveryScan;
    private transient IPDBatchJobContent pdBatchJobContent;
    private transient IPDUniqueItem pdUniqueItem;

    @Override
    public boolean checkBeforeCleanUpDeliveryNotes(int origin, boolean processed, boolean inProgress, boolean cancelled, long ldeliveryDate) throws ServerArchipelException
    {
        Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
        return pdPackingNote.isAnyBulkOrBinForCleanUp(origin, processed, inProgress, cancelled, deliveryDate);
    }

    /**
     * Removes delivery notes matching the status flags and delivery date, together with their
     * variations, scans and bulk links, reporting each step through the progress callback. Errors
     * on a single note are handled and the loop continues.
     */
    @AbsTransactional(doCommit = true)
    public void cleanUpDeliveryNotes(CallbackObject progress, boolean processed, boolean inProgress, boolean cancelled, long ldeliveryDate, boolean deleteBulk, boolean deleteBin) throws ServerArchipelException
    {
        Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
        ArrayList packingNotes = null;
        SelectionCriteria sc = new SelectionCriteria();
        int deleted = 0;
        try
        {
            proxyPL.startProcess();
            proxyPL.setMessage(new java.util.Date(System.currentTimeMillis()) + " " + getResourceBundle().getString(" proxyPL_Message1") + " " + getSession().getSysUserProfile().getName() + " " + getResourceBundle().getString("started_Clean_Up"));
            proxyPL.setMessage(" ");
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message31") + " " + (processed?getResourceBundle().getString(" proxyPL_Message32"):"") + " " + (inProgress?getResourceBundle().getString(" proxyPL_Message33"):"") + " " + (cancelled?getResourceBundle().getString(" proxyPL_Message34"):""));
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message35") + " " + deliveryDate);
            proxyPL.setMessage(" ");
            try
            {
                packingNotes = pdPackingNote.getCollectionForCleanUp(processed, inProgress, cancelled, deliveryDate, deleteBulk, deleteBin);
            }
            catch (Exception e)
            {
                // If the candidate list cannot be read, the run is closed and nothing is removed.
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message100"));
                proxyPL.endProcess(getSession());
                ExceptionHandlerServer.handle(e);
                return;
            }

            // Null and empty candidate lists both end the run with a message and no deletions.
            if (packingNotes == null || packingNotes.size() == 0)
            {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message102"));
                proxyPL.endProcess(getSession());
                return;
            }
            proxyPL.setMessage("--------------------------------------------------");
            proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message115"));
            proxyPL.setMessage("--------------------------------------------------");

            Iterator it = packingNotes.iterator();
            // -999 is used throughout as "no bulk"; keep this value consistent with
            // getBulkPackingNoteID.
            long processCancelledForBulkID = -999L;
            long prevBulkID = -999L;
            boolean commit = false;
            while (it.hasNext())
            {
                PackingNote pn = (PackingNote) it.next();
                // A note starts a new commit unit when it has no bulk (-999 marks none) or when
                // its bulk ID differs from the previous note's; notes of the same bulk stay in one
                // transaction so a bulk is removed together. Example: bulk IDs 5,5,7 commit before
                // the first 7 note, not between the two 5 notes.
                commit = pn.getBulkPackingNoteID() == -999L || (pn.getBulkPackingNoteID() != -999L && prevBulkID != -999L && prevBulkID != pn.getBulkPackingNoteID());
                // Commits the work of the previous bulk group before this note's changes begin; on
                // the first note prevBulkID is still -999 so nothing is committed early.
                if (prevBulkID != -999L && commit)
                    Transaction.commit();
                prevBulkID = pn.getBulkPackingNoteID();

                // Once progress reporting was cancelled inside a bulk, the remaining notes of that
                // same bulk are still processed so the bulk is not left half removed; the first
                // note of any other bulk or a standalone note stops the run.
                if (processCancelledForBulkID != -999L && pn.getBulkPackingNoteID() != processCancelledForBulkID)
                {
                    proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message153"));
                    throw new ProcessCancelledException();
                }
                // Notes with outstanding straight even return records are kept and only reported;
                // none of their variations, scans or lines are touched.
                if (pdStraightEvenReturn.checkForOutstandingRecords(pn.getID()))
                {
                    proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message143") + " " + pn.getNoteNumber() + " " + getResourceBundle().getString("proxyPL_Message144"));
                    continue;
                }
                sc.resetConditions();
                // First pass: variations that name this note as cause note keep their rows but
                // lose the link, since the note is about to disappear.
                sc.addCondition("causenote_id", 1, Long.valueOf(pn.getID()), 9);
                ArrayList<DeliveryVariations> deliveryVariations = null;
                try
                {
                    deliveryVariations = pdDeliveryVariations.getAllWithPackingNote(sc);
                }
                catch (Exception e)
                {
                    try
                    {
                        proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message116") + " " + pn.getNoteNumber());
                    }
                    catch (ProcessCancelledException pce)
                    { //must be for just PackingNote and not for bulk
                        // A standalone note has nothing to finish, so cancellation propagates at
                        // once; for a bulk member the bulk ID is remembered and the loop stops at
                        // the bulk boundary.
                        if (pn.getBulkPackingNoteID() == -999L)
                            throw pce;
                        processCancelledForBulkID = pn.getBulkPackingNoteID();
                    }
                    ExceptionHandlerServer.handle(e);
                }

                if (deliveryVariations != null)
                {
                    Iterator it1 = deliveryVariations.iterator();
                    while (it1.hasNext())
                    {
                        DeliveryVariations dv = (DeliveryVariations) it1.next();
                        dv.setCauseNote(null);
                        try
                        {
                            pdDeliveryVariations.store(dv, false);
                        }
                        catch (UniqueConstrainedException ex)
                        {
                            DeliveryVariations delVarTemp = pdDeliveryVariations.getDeliveryVariationsByUniqueIndex(dv.getDistributionPoint().getID(), dv.getProduct().getID(), dv.getSizeDefinition().getID(), dv.getFinishingMethod().getID(), dv.getPackingNote() != null?dv.getPackingNote().getID():-1, dv.isProcessed(), dv.getDeliveryDate(), dv.getOrigin(), dv.getCauseNote() != null?dv.getCauseNote().getID():-1, dv.isUpdateRentQty(), dv.getSoilCountSubType(), dv.getReference(), dv.getWebOrderLine() == null?-1:dv.getWebOrderLine().getID(), dv.getID(), dv.getReasonCode() != null? dv.getReasonCode().getID():-1, dv.getAdjustmentReason() != null? dv.getAdjustmentReason().getID():-1);
                            if (delVarTemp != null)
                            {
                                delVarTemp.setAmount(delVarTemp.getAmount() + dv.getAmount());
                                pdDeliveryVariations.storeInfo(delVarTemp);
                            }
                            else
                                throw ex;
                        }
                    }
                }

                sc.resetConditions();
                // Second pass: variations belonging to this note are removed outright, after
                // updateRQA has been called for each with its ID.
                sc.addCondition("packingnote_id", 1, Long.valueOf(pn.getID()), 9);
                deliveryVariations = null;
                try
                {
                    deliveryVariations = pdDeliveryVariations.getAllWithPackingNote(sc);
                }
                catch (Exception e)
                {
                    try
                    {
                        proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message117") + " " + pn.getNoteNumber());
                    }
                    catch (ProcessCancelledException pce)
                    { //must be for just PackingNote and not for bulk
                        if (pn.getBulkPackingNoteID() == -999L)
                            throw pce;
                        processCancelledForBulkID = pn.getBulkPackingNoteID();
                    }
                    ExceptionHandlerServer.handle(e);
                }
                if (deliveryVariations != null)
                {
                    Iterator<DeliveryVariations> it1 = deliveryVariations.iterator();
                    while (it1.hasNext())
                    {
                        DeliveryVariations dv = it1.next();
                        deliveryService.updateRQA(dv.getID());
                        pdDeliveryVariations.remove(dv.getID());
                    }
                }
                pdStraightEvenReturn.updateRecordsForDeletedPackingNote(pn.getID());

                // Bulk members are detached from their bulk before the note itself is removed.
                if (pn.getBulkPackingNoteID() != -999L)
                {
                    try
                    {
                        pdPackingNote.setToNullBulkPackingNote(pn);
                    }
                    catch (Exception ex)
                    {
                        ExceptionHandlerServer.handle(ex);
                    }
                }
                try
                {
                    pdDeliveryScan.removeAllForPackingNote(pn.getID());
                }
                catch (Exception e)
                {
                    try
                    {
                        proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message150") + " " + pn.getNoteNumber());
                    }
                    catch (ProcessCancelledException pce)
                    { //must be for just PackingNote and not for bulk
                        if (pn.getBulkPackingNoteID() == -999L)
                            throw pce;
                        processCancelledForBulkID = pn.getBulkPackingNoteID();
                    }
                    ExceptionHandlerServer.handle(e);
                }
                try
                {
                    pdPackingNote.remove(pn.getID(), false);
                    deleted++;
                    try
                    {
                        proxyPL.setMessage("  " + pn.getNoteNumber() + "    " + pn.getDeliveryDate());
                    }
                    catch (ProcessCancelledException pce)
                    { //must be for just PackingNote or bin packing note and not for bulk
                        if (pn.getBulkPackingNoteID() == -999L)
                            throw pce;
                        processCancelledForBulkID = pn.getBulkPackingNoteID();
                    }
                }
                catch (NoDataFoundException e)
                {}
                catch (Exception e)
                {
                    try
                    {
                        proxyPL.setErrorMessage(getResourceBundle().getString("proxyPL_Message142") + " " + pn.getNoteNumber() + " " + e.getMessage());
                    }
                    catch (ProcessCancelledException pce)
                    { //must be for just PackingNote or bin packing note and not for bulk
                        if (pn.getBulkPackingNoteID() == -999L)
                            throw pce;
                        processCancelledForBulkID = pn.getBulkPackingNoteID();
                    }
                    ExceptionHandlerServer.handle(e);
                }
                // Commits this note's work when it is standalone or opens a new bulk; later notes
                // of the same bulk are committed together by the check at the start of a following
                // iteration.
                if (commit)
                    Transaction.commit();
            }
            proxyPL.setMessage("--------------------------------------------------");
            proxyPL.setMessage(deleted + " " + getResourceBundle().getString(" proxyPL_Message36"));
        }
        catch (ProcessCancelledException pce)
        {
            proxyPL.setCancelledMessage(deleted + " " + getResourceBundle().getString("proxyPL_CancelledMessage1"));
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            proxyPL.endProcess(getSession());
        }
    }

    public ArrayList<PackingNote> getAllPackingNotesForSearchField(CallbackObject pl, SelectionCriteria sc, ArrayList possibleStatuses, ArrayList possibleOrigins) throws ServerArchipelException
    {
        return pdPackingNote.getCollectionForSearchField(pl, sc, possibleStatuses, possibleOrigins);
    }

    public PersistentObject getNextNoteNumber(long noteNumber, long plantDepartmentID) throws ServerArchipelException
    {
        return pdPackingNote.getNextNoteNumber(noteNumber, plantDepartmentID);
    }

    /**
     * Converts the planned date of the batch content to the long form used by callers.
     */
    public long getPlannedDeliveryDate(long batchID, long departmentID, long customerID) throws ServerArchipelException
    {
        java.sql.Date date = pdBatchJobContent.getPlannedDeliveryDate(batchID, departmentID, customerID);
        return ABSUtil.fromDateToLong(date);
    }

    public long getPlannedDeliveryDate(long uniqueItemID) throws ServerArchipelException
    {
        java.sql.Date date = pdUniqueItem.getPlannedDeliveryDate(uniqueItemID);
        return ABSUtil.fromDateToLong(date);
    }

    public ArrayList getDynamicCollectionForSearchField(CallbackObject pl, SelectionCriteria sc, ArrayList possibleStatuses, ArrayList possibleOrigins) throws ServerArchipelException
    {
        return pdPackingNote.getDynamicCollectionForSearchField(pl, sc, possibleStatuses, possibleOrigins);
    }

    public boolean hasPackingNoteLines(long idPackingNote) throws ServerArchipelException
    {
        return pdPackingNote.hasLines(idPackingNote);
    }

    /**
     * Adds a line to a packing note after checking the note's timestamp; a changed note is
     * reported as locked. When the note is linked to a customer packing note, the same product and
     * size line on the bulk note is updated or created.
     */
    @AbsTransactional(doCommit = true)
    public long addPackingNoteLine(PersistentObject obj) throws ServerArchipelException
    {
        long id = 0;
        try
        {
            pdPackingNote.checkTimestamp(((PackingNoteLine) obj).getPackingNote());
        }
        catch (RecordChangedException ex)
        {
            throw new RecordChangedException(ex.getPOUpdateInfo(), getResourceBundle().getString("Packingnote_is_locked"));
        }
        PackingNoteLine pnl = (PackingNoteLine) obj;
        // Every line added here gets put up type 1.
        pnl.setPutUpType(1);
        // Product info is loaded before the delivery scheme lines are created so they see full
        // product data.
        pdProduct.loadInfo(pnl.getProduct());

        deliveryService.createPackingNoteLinePerDeliveryScheme(pnl, pnl.getPackingNote());
        deliveryService.createPackingNoteLinePerDeliverySchemeNoSER(pnl, pnl.getPackingNote());
        id = pdPackingNoteLine.create(pnl);
        if (pdPackingNote.isLinkedToCustomerPackingNote(pnl.getPackingNote().getID()))
        {
            PackingNoteLine pnlCopy = (PackingNoteLine) pnl.makeCopy();
            pnlCopy.setPackingNote(new PackingNote(pnl.getPackingNote().getBulkPackingNoteID()));
            //check if such line exists in bulk and then update it
            long pnlID = pdPackingNoteLine.getPackingNoteLine(pnl.getPackingNote().getBulkPackingNoteID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID());
            // A positive ID means a matching bulk line already exists and only its delivered
            // quantity is increased; otherwise a copy of the line pointing at the bulk note is
            // created.
            if (pnlID > 0)
                pdPackingNoteLine.updateDeliveredQty((pnl.getDeliveredCogQty() <= 0), pnl.getDeliveredAmount(), pnlID, true);
            else
                pdPackingNoteLine.create(pnlCopy);
        }
        return id;
    }

    /**
     * Stores a line only after the note's timestamp check; a concurrent change is reported as a
     * locked note.
     */
    @AbsTransactional(doCommit = true)
    public void updatePackingNoteLine(PackingNoteLine obj) throws ServerArchipelException
    {
        try
        {
            pdPackingNote.checkTimestamp(obj.getPackingNote());
        }
        catch (RecordChangedException ex)
        {
            throw new RecordChangedException(ex.getPOUpdateInfo(), getResourceBundle().getString("Packingnote_is_locked"));
        }
        pdPackingNoteLine.store(obj);
    }

    @AbsTransactional(doCommit = true)
    public void deletePackingNoteLine(PersistentObject obj) throws ServerArchipelException
    {
        try
        {
            pdPackingNote.checkTimestamp(((PackingNoteLine) obj).getPackingNote());
        }
        catch (RecordChangedException ex)
        {
            throw new RecordChangedException(ex.getPOUpdateInfo(), getResourceBundle().getString("Packingnote_is_locked"));
        }
        PackingNoteLine pnl = (PackingNoteLine) obj;
        PackingNote pn = pnl.getPackingNote();
        // Applies only for a note that belongs to another note as its bulk; a note whose bulk ID
        // equals its own ID is the bulk itself and is skipped.
        if (AppServer.getInstance().hasModule("CUSTOMERPACKINGNOTE") && pn.getBulkPackingNoteID() > 0 && pn.getBulkPackingNoteID() != pn.getID())
        {//load full info of the line so the linked customer packing note line can be updated after removal
            pdPackingNoteLine.loadInfo(pnl);
            // loadInfo may replace the note reference, so the caller's note is put back for the
            // later customer line update.
            pnl.setPackingNote(pn);
        }
        pdPackingNoteLine.remove(obj.getID());
        // Runs after removal, relying on the line data loaded before it was removed.
        if (AppServer.getInstance().hasModule("CUSTOMERPACKINGNOTE") && pn.getBulkPackingNoteID() > 0 && pn.getBulkPackingNoteID() != pn.getID())
            pdPackingNoteLine.updateCustomerPNline(pnl);
    }

    /**
     * Converts the delivery date from long and delegates; runs in a committing transaction.
     */
    @AbsTransactional(doCommit = true)
    public ArrayList addDeliveryNoteLinesForCounting(long packingNoteID, long customerID, long distributionPointID, int sequenceNumber, long invoiceBusinessUnitID, boolean fromContract, Timestamp ts, long deliveryDate, int origin, long processBusinessUnitID, final long internalProcBusinessUnitID, final boolean checkInvoiceBU, final boolean addRQA, final long correctionReasonCodeID) throws ServerArchipelException
    {
        return deliveryService.addDeliveryNoteLinesForCounting(packingNoteID, customerID, distributionPointID, sequenceNumber, invoiceBusinessUnitID, fromContract, ts, ABSUtil.fromLongToDate(deliveryDate), origin, processBusinessUnitID, internalProcBusinessUnitID, checkInvoiceBU, addRQA, correctionReasonCodeID);
    }

    public int hasPackingNoteLineUniqueItemsForDeliveryNote(long packingNoteLineID) throws ServerArchipelException
    {
        return pdPackingNoteLine.hasPackingNoteLineUniqueItemsForDeliveryNote(packingNoteLineID);
    }

    public boolean existOtherPNNotCompleted(long packingNoteID, List<String> PNforConsignmentFound, String pnReferenceNumber) throws ServerArchipelException
    {
        return pdPackingNote.existOtherPNNotCompleted(packingNoteID, PNforConsignmentFound, pnReferenceNumber);
    }

    public int getAllDeliveryVariationsProductSum(long date, long customer_id, long department_id, long route_id, long product_id) throws ServerArchipelException
    {
        return pdDeliveryVariations.getAllDeliveryVariationsProductSum(ABSUtil.fromLongToDate(date), customer_id, department_id, route_id, product_id);
    }

    /**
     * Creates the variation; with checkLoan set and no product list entry for the customer,
     * product, size and finishing method on that date, an unrelated loan for the delivered amount
     * is created first.
     */
    @Override
    @AbsTransactional(doCommit = true)
    public long addDeliveryVariationsAndUnrelatedLoan(DeliveryVariations obj, long customer_id, boolean checkLoan) throws ServerArchipelException
    {
        if (checkLoan)
        {
            DeliveryVariations dv = obj;
            ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(dv.getDeliveryDate(), customer_id, dv.getProduct().getID(), dv.getSizeDefinition().getID(), dv.getFinishingMethod().getID());
            if (plpc == null)
            { //should make unrelated loan
                UnrelatedLoan ul = new UnrelatedLoan();
                ul.setCustomer(new Customer(customer_id));
                ul.setProduct(dv.getProduct());
                ul.setSizeDefinition(dv.getSizeDefinition());
                ul.setStartDate(dv.getDeliveryDate());
                ul.setReferenceNumber(dv.getReference());
                ul.setDeliveredQty(dv.getAmount());
                ul.setExpectedReturnDate(dv.getEndDate());
                // A new loan starts with nothing returned, corrected or billed for loss.
                ul.setReturnedQty(0);
                ul.setCorrectedReturnedQty(0);
                ul.setBilledForLossQty(0);
                // Loans created here are not tied to any packing note line.
                ul.setPackingNoteLineID(null);
                pdUnrelatedLoan.create(ul);
            }
        }
        return pdDeliveryVariations.create(obj);
    }
}
