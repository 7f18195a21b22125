package obvatia.bl.delivery;
import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.delivery.IPDContainer;
import obvatia.dal.delivery.IPDContainerScan;
import obvatia.dal.delivery.IPDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteContainer;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dal.delivery.IPDWeighingHistory;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.dto.delivery.DTOPackingNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Business Logic Component for all Delivery Note related services.
 * 
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {

    /** persistence delegate for <i>Status</i> */
    private transient IPDStatus pdStatus;

    /** persistence delegate for <i>PackingNote</i> */
    private transient IPDPackingNote pdPackingNote;

    /** persistence delegate for <i>PackingNoteLine</i> */
    private transient IPDPackingNoteLine pdPackingNoteLine;

    /** persistence delegate for <i>StandardDeliveryLine</i> */
    private transient IPDStandardDeliveryLine pdStandardDeliveryLine;

    /** persistence delegate for <i>WeighingHistory</i> */
    private transient IPDWeighingHistory pdWeighingHistory;

    /** persistence delegate for <i>OnSiteInventoryAdjustment</i> */
    private transient IPDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;

    /** persistence delegate for <i>RouteStop</i> */
    private transient IPDRouteStop pdRouteStop;

    /** persistence delegate for <i>Stop</i> */
    private transient IPDStop pdStop;

    /** persistence delegate for <i>StraightEvenReturn</i> */
    private transient IPDStraightEvenReturn pdStraightEvenReturn;

    /** persistence delegate for <i>RouteControl</i> */
    private transient IPDRouteControl pdRouteControl;

    /** persistence delegate for <i>Container</i> */
    private transient IPDContainer pdContainer;

    /** persistence delegate for <i>PackingNoteContainer</i> */
    private transient IPDPackingNoteContainer pdPackingNoteContainer;

    /** persistence delegate for <i>ContainerScan</i> */
    private transient IPDContainerScan pdContainerScan;

    /** persistence delegate for <i>ClientDeliveryNote</i> */
    private transient IPDClientDeliveryNote pdClientDeliveryNote;

    /**
     * {@inheritDoc}
     */
    public boolean havePackingnotesSoilCountProducts(List<PackingNote> packingnotes) throws ServerArchipelException {

        // Elements can be either DTOPackingNote or PackingNote; the first note with soil count
        // products ends the scan. An empty list yields false.
        long id, custID;
        Date pnDate;
        for (Iterator it = packingnotes.iterator(); it.hasNext();) {
            Object pn = it.next();
            if (pn instanceof DTOPackingNote) {
                id = ((DTOPackingNote) pn).getID();
                custID = ((DTOPackingNote) pn).getCustomerID();
                pnDate = ((DTOPackingNote) pn).getDeliveryDate();
            } else {
                id = ((PackingNote) pn).getID();
                custID = ((PackingNote) pn).getCustomer().getID();
                pnDate = ((PackingNote) pn).getDeliveryDate();
            }
            boolean ret = deliveryService.hasPackingnoteSoilCountProducts(id, custID, pnDate);
            if (ret) {
                return true;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public int getOnSiteInvQuantityPerPLPDP(long plpdpID, long ldate) throws ServerArchipelException {

        java.sql.Date date = ABSUtil.fromLongToDate(ldate);
        return pdOnSiteInventoryAdjustment.getOnSiteInvQuantityPerPLPDP(plpdpID, date);
    }

    /**
     * {@inheritDoc}
     */
    public int getOnSiteInvQuantityPerPLPC(long plpcID, long ldate) throws ServerArchipelException {

        java.sql.Date date = ABSUtil.fromLongToDate(ldate);
        return pdOnSiteInventoryAdjustment.getOnSiteInvQuantityPerPLPC(plpcID, date);
    }

    /**
     * {@inheritDoc}
     */
    public boolean canDeletePLPDPcheckOnSiteInv(long plpdpID) throws ServerArchipelException {

        // outstanding selected quantities for the given finished product per distribution point
        // if there is more than one line, skip the on-site inventory check
        if (pdStandardDeliveryLine.getLineCountPerPLPDP(plpdpID) > 1) {
            return true;
        }

        // outstanding on-site quantities for the given finished product per distribution point
        if (pdOnSiteInventoryAdjustment.getLineCountPerPLPDP(plpdpID) > 0) {
            return false;
        }

        return true;
    }

    /**
     * Cancels all given packing notes. For a selected packing note with customer origin, all its linked notes are
     * cancelled too. Packing notes with invoiced lines are skipped.
     * <p>
     * Updates the packing status of the affected route controls and the status of the customer packing notes.
     * 
     * @param pl Callback object. Can be null.
     * @param selectedPackingNotes packing notes to cancel
     * @param restoreDV if true restores DV in an already released order
     * @param dialogCode optional dialog code.
     * @throws ServerArchipelException if an error occurs
     */
    @AbsTransactional(doCommit = true)
    public void cancelPackingNotes(CallbackObject pl, ArrayList selectedPackingNotes, boolean restoreDV, String dialogCode) throws ServerArchipelException {

        // The status label is the fixed "Packingnote1" text cut to 20 characters, not the note's
        // previous status; the error row also writes it in both the old and new status columns.
        String status;
        ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode,
                "CancelPackingNotes", getSession(), true);
        try {
            try {
                proxyPL.startProcess();
                PackingNote pn;
                DTOPackingNote dtoPN;
                ArrayList pnlines;
                PackingNoteLine pnl;
                boolean pnAlreadyInvoiced;
                ArrayList<PackingNote> packingNotes = new ArrayList<PackingNote>();

                // Get all selected Packing Notes array list and the linked ones
                Iterator itSelectedPN = selectedPackingNotes.iterator();
                while (itSelectedPN.hasNext()) {
                    pn = new PackingNote();
                    // A note that cannot be loaded is reported and left out, so one bad selection
                    // does not stop the rest from being collected.
                    try {
                        dtoPN = (DTOPackingNote) itSelectedPN.next();
                        pn.setID(dtoPN.getID());
                        pdPackingNote.load(pn);
                        // Timestamp and user come from the client copy after load, so the cancel
                        // runs against the version the user saw and a concurrent change can
                        // surface as RecordChangedException.
                        pn.setTimestamp(dtoPN.getTimestamp());
                        pn.setSystemUserID(dtoPN.getSystemUserID());

                        // Origin 16 pulls in every linked note of the selected note; each is
                        // loaded and added before the note itself, and contains() keeps a note
                        // reached both directly and through a link from being cancelled twice.
                        if (pn.getOrigin() == 16) {
                            ArrayList<PackingNote> allLinkedNotes = pdPackingNote.getAllLinkedNotes(dtoPN.getID());
                            for (PackingNote linkedNote : allLinkedNotes) {
                                pdPackingNote.load(linkedNote);
                                if (!packingNotes.contains(linkedNote)) {
                                    packingNotes.add(linkedNote);
                                }
                            }
                        }
                        if (!packingNotes.contains(pn)) {
                            packingNotes.add(pn);
                        }
                    } catch (ServerArchipelException e) {
                        proxyPL.setErrorMessage(getResourceBundle().getString("Error") + e.getMessage() + " "
                                + e.getOriginalMessage());
                    }
                }
                // The bar counts collected notes, linked ones included, so it can exceed the
                // number of selected notes; incrementBar runs once per note, skipped or failed
                // ones too.
                proxyPL.setNoOfUnitsBar(packingNotes.size());
                proxyPL.setMessage(ABSUtil.rightPad(getResourceBundle().getString("Note"), 20, ' ')
                        + ABSUtil.rightPad(getResourceBundle().getString("Customer"), 25, ' ')
                        + ABSUtil.rightPad(getResourceBundle().getString("Deptnr"), 10, ' ')
                        + ABSUtil.rightPad(getResourceBundle().getString("CPnr"), 10, ' ')
                        + ABSUtil.rightPad(getResourceBundle().getString("Delivery_date"), 20, ' ')
                        + ABSUtil.rightPad(getResourceBundle().getString("Old_Status"), 20, ' ')
                        + ABSUtil.rightPad(getResourceBundle().getString("New_Status"), 20, ' '));

                // cancel all packingnotes from packingNotes array list
                Iterator it = packingNotes.iterator();
                // Status "PN"/"40" is the cancelled status; it is read once and reused for every
                // note.
                Status statusCancelled = deliveryService.getStatus("PN", "40");
                pdStatus.loadInfo(statusCancelled);

                // One DeliveryNoteProcessing bean, initialized once, serves every note in the
                // loop.
                DeliveryNoteProcessing deliveryNoteProcessing = Main.getBean(DeliveryNoteProcessing.class);
                deliveryNoteProcessing.initialize(false, null);

                int cancelled = 0;
                int errors = 0;
                ArrayList routeControls = new ArrayList();
                ArrayList customerPNs = new ArrayList();
                while (it.hasNext()) {
                    pn = (PackingNote) it.next();
                    // do not update an already invoiced packing note
                    pnlines = pdPackingNoteLine.loadAll(pn.getID());
                    pnAlreadyInvoiced = false;
                    // Any single line with an invoice header makes the whole note invoiced; it is
                    // reported and skipped rather than partly cancelled. A null or empty line list
                    // counts as not invoiced.
                    if (pnlines != null && pnlines.size() > 0) {
                        for (Iterator pnlinesIt = pnlines.iterator(); pnlinesIt.hasNext();) {
                            pnl = (PackingNoteLine) pnlinesIt.next();
                            if (pnl.getInvoiceHeader() != null) {
                                proxyPL.setMessage(ABSUtil.LeftPad(String.valueOf(pnl.getPackingNote().getNoteNumber()),
                                        19)
                                        + " "
                                        + getResourceBundle().getString("msgPackingnote_already_invoiced"));
                                pnAlreadyInvoiced = true;
                                break;
                            }
                        }
                    }
                    // The bulk note of a linked note is recorded before the invoiced check, so it
                    // is still passed to the status update at the end even when this note is
                    // skipped.
                    if (pn.isLinkedNote() && !customerPNs.contains(pn.getBulkPackingNoteID())) {
                        customerPNs.add(pn.getBulkPackingNoteID());
                    }
                    if (pnAlreadyInvoiced) {
                        continue;
                    }

                    status = getResourceBundle().getString("Packingnote1");
                    try {
                        // The in-memory status is set only after cancelPackingNote returns, so a
                        // failed note keeps its old status in the processed-object list.
                        deliveryNoteProcessing.cancelPackingNote(proxyPL, pn, statusCancelled.getID(), restoreDV);
                        pn.setStatus(statusCancelled);
                        proxyPL.addProcessedObject(pn);
                        if (status.length() > 20) {
                            status = status.substring(0, 20);
                        }
                        proxyPL.setMessage(ABSUtil.rightPad(String.valueOf(pn.getNoteNumber()), 20, ' ')
                                + ABSUtil.rightPad(
                                        (pn.getCustomer().getName().length() > 25) ? pn.getCustomer().getName()
                                                .substring(0, 25) : pn.getCustomer().getName(), 25, ' ')
                                + ABSUtil.rightPad(String.valueOf(pn.getDepartment().getNumber()), 10, ' ')
                                + ABSUtil.rightPad(
                                        String.valueOf(pn.getDistributionPoint().getDistributionPointNumber()), 10,
                                        ' ')
                                + ABSUtil.rightPad(String.valueOf(pn.getDeliveryDate()), 20, ' ')
                                + ABSUtil.rightPad(status, 20, ' ')
                                + ABSUtil.rightPad(getResourceBundle().getString("msgCancelled"), 20, ' '));
                        cancelled++;

                        // Route controls are collected only from notes that were cancelled, and
                        // each only once, so the packing status is refreshed once per route
                        // control after the loop.
                        if (pn.getRouteControl() != null && !routeControls.contains(pn.getRouteControl())) {
                            routeControls.add(pn.getRouteControl());
                        }
                    } catch (ServerArchipelException | ProcessCancelledException e) {
                        // Exact class checks: RecordChangedException gets the locked message, a
                        // plain ServerArchipelException its own text, any other subclass or
                        // ProcessCancelledException only the generic row below.
                        if (e.getClass() == RecordChangedException.class) {
                            proxyPL.setErrorMessage(getResourceBundle().getString("Error") + " "
                                    + getResourceBundle().getString("Packingnote_is_locked"));
                        } else if (e.getClass() == ServerArchipelException.class) {
                            proxyPL.setErrorMessage(getResourceBundle().getString("Error") + e.getMessage() + " "
                                    + ((ServerArchipelException) e).getOriginalMessage());
                        }
                        proxyPL.setErrorMessage(ABSUtil.rightPad(String.valueOf(pn.getNoteNumber()), 20, ' ')
                                + ABSUtil.rightPad(
                                        (pn.getCustomer().getName().length() > 25) ? pn.getCustomer().getName()
                                                .substring(0, 25) : pn.getCustomer().getName(), 25, ' ')
                                + ABSUtil.rightPad(String.valueOf(pn.getDepartment().getNumber()), 10, ' ')
                                + ABSUtil.rightPad(
                                        String.valueOf(pn.getDistributionPoint().getDistributionPointNumber()), 10,
                                        ' ')
                                + ABSUtil.rightPad(String.valueOf(pn.getDeliveryDate()), 20, ' ')
                                + ABSUtil.rightPad(status, 20, ' ') + ABSUtil.rightPad(status, 20, ' '));
                        errors++;
                        // Per-note failures are only logged so the remaining notes are still
                        // processed; the counts are reported at the end.
                        ExceptionHandlerServer.handleWithLogOnly(e, getResourceBundle().getString("msgFailedToCancelled"));
                    }
                    proxyPL.incrementBar();
                }
                it = routeControls.iterator();
                while (it.hasNext()) {
                    RouteControl rc = (RouteControl) it.next();
                    pdRouteControl.updateRouteControlPackingStatus(rc);
                }

                // The update for customer notes runs only when at least one linked note was seen;
                // the name says it acts once all linked notes are cancelled.
                if (customerPNs.size() > 0) {
                    pdPackingNote.updateStatusCustomerPackingNoteWhenAllLinkedCancelled(customerPNs);
                }

                proxyPL.setMessage(cancelled + " " + getResourceBundle().getString("notes_cancelled") + "," + errors + " "
                        + getResourceBundle().getString("errors") + ".");
            } catch (Exception e) {
                proxyPL.setMessage(getResourceBundle().getString("msgFailedToCancelled") + " " + e.getMessage());
                ExceptionHandlerServer.handle(e);
            }
        } finally {
            proxyPL.endProcess(getSession());
        }
    }

    /**
     * {@inheritDoc}
     */
    public ArrayList getAllOnSiteInventoryAdjustmentsPerDP(long ldate, long distribPointID)
            throws ServerArchipelException {

        java.sql.Date date = ABSUtil.fromLongToDate(ldate);
        return pdOnSiteInventoryAdjustment.getAllOnSiteInventoryAdjustmentsPerDP(date, distribPointID);
    }

    /**
     * updates a collection of onSiteInventory objects.
     * 
     * @param lines array list of updated onSite inventory adjustments
     * @exception ServerArchipelException in case of error
     * @exception RecordChangedException when updateInfo fails
     */
    @AbsTransactional(doCommit = true)
    public void updateOnSiteInventories(ArrayList lines) throws ServerArchipelException {

        // The caught exception is wrapped in a new RecordChangedException carrying the same
        // POUpdateInfo, so the client gets the update information back.
        try {
            pdOnSiteInventoryAdjustment.updateOnSiteInventories(lines);
            // throw a new RecordChangedException in order to populate
            // the poUpdateInfo object that will be returned to the client
        } catch (RecordChangedException ex) {
            throw new RecordChangedException(ex.getPOUpdateInfo());
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean existsOutstandingStraightEvenReturns(long routeStopID, long customerID)
            throws ServerArchipelException {

        return pdStraightEvenReturn.existsOutstandingStraightEvenReturns(routeStopID, customerID);
    }

    /**
     * {@inheritDoc}
     */
    public boolean existsOutstandingStraightEvenReturns(long businessUnitID, long dipID, long productID, long sizeID,
            long finMethID, long deliverySchemeID) throws ServerArchipelException {

        return pdStraightEvenReturn.existsOutstandingStraightEvenReturns(businessUnitID, dipID, productID, sizeID,
                finMethID, deliverySchemeID);
    }

    /**
     * {@inheritDoc}
     */
    public boolean existsStraightEvenReturnsForRouteControl(long routeControlID) throws ServerArchipelException {

        return pdStraightEvenReturn.existsStraightEvenReturnsForRouteControl(routeControlID);
    }

    /**
     * {@inheritDoc}
     */
    public boolean existsMovedStopsForRouteControl(long routeControlID) throws ServerArchipelException {

        return pdStop.existsMovedStopsForRouteControl(routeControlID);
    }

    /**
     * {@inheritDoc}
     */
    public ArrayList<PackingNote> getNotAssignedDelNotes(RouteControl routeControl) throws ServerArchipelException {

        return pdPackingNote.getNotAssignedDelNotes(routeControl);
    }

    /**
     * {@inheritDoc}
     */
    @AbsTransactional(doCommit = true)
    public void assignPackingNotesToRC(RouteControl routeControl, ArrayList packingNotes) throws ServerArchipelException {

        // The module check is made once before the loop, not once per note.
        boolean hasRESIDENTDELNOTE = AppServer.getInstance().hasModule("RESIDENTDELNOTE");
        for (Iterator it = packingNotes.iterator(); it.hasNext();) {
            PackingNote packingNote = (PackingNote) it.next();
            pdStop.loadInfo(packingNote.getStop());
            packingNote.getStop().setRouteControl(routeControl);
            // A services value of 1 on the stop is reset to 0 and the stop saved; other values are
            // left as they are and the stop is not stored here.
            if (packingNote.getStop().getServices() == 1) {
                packingNote.getStop().setServices(0);
                pdStop.store(packingNote.getStop());
            }
            // update pn with the new stop
            pdPackingNote.updatePackingNoteWithStopForDelivery(packingNote.getID(), packingNote.getStop());

            // Only with the RESIDENTDELNOTE module, and only for notes whose ORIGIN is 13, are the
            // client delivery notes moved to the note's stop.
            if (hasRESIDENTDELNOTE) {
                long origin = HelperService.getIDByCode("PACKINGNOTE", "PACKINGNOTE_ID", "ORIGIN",
                        Long.valueOf(packingNote.getID()));

                if (origin == 13L) {
                    pdClientDeliveryNote.updateAllCDNsBelongingToPN(packingNote.getStop(), packingNote.getID());
                }
            }
        }
        // updates routeControl packing status
        // all packing notes are assigned to rc, so true is sent
        pdRouteControl.loadInfo(routeControl);
        pdRouteControl.updatePackingStatusForRouteControlAfterMovedIN_OUT_CANCEL_Stop(routeControl, true);

    }

    /**
     * {@inheritDoc}
     */
    public ArrayList getWeightsForReport(long minCust, long maxCust, long minDep, long maxDep, String minWCat,
            String maxWCat, long lminDate, long lmaxDate, boolean showDepartments) throws ServerArchipelException {

        java.sql.Date minDate = ABSUtil.fromLongToDate(lminDate);
        java.sql.Date maxDate = ABSUtil.fromLongToDate(lmaxDate);
        return pdWeighingHistory.getWeightsForReport(minCust, maxCust, minDep, maxDep, minWCat, maxWCat, minDate,
                maxDate, showDepartments);
    }

    /**
     * {@inheritDoc}
     */
    public String getRouteListInstructions(long routeStopID) throws ServerArchipelException {

        return pdRouteStop.getRouteListInstructions(routeStopID);
    }

    /**
     * {@inheritDoc}
     */
    public boolean existsBulkPackingNotes(long customerID, long departmentID) throws ServerArchipelException {

        return pdPackingNote.existsBulkPackingNotes(customerID, departmentID);
    }

    /**
     * {@inheritDoc}
     */
    public void checkOnSiteInvLimit(long customerID, long productID, long sizeID, long finishingMethodID, int qty,
            long ldate) throws ServerArchipelException {

        java.sql.Date date = ABSUtil.fromLongToDate(ldate);
        deliveryService.checkOnSiteInvLimit(customerID, productID, sizeID, finishingMethodID, qty, date);
    }

    /**
     * Returns a list of packing notes used in report selection
     * 
     * @param sc the selection criteria for packing notes
     * @return the ArrayList with minimum of details
     * @exception ServerArchipelException in case of error
     */
    public ArrayList getAllPackingNotesForCombo(SelectionCriteria sc) throws ServerArchipelException {
        return pdPackingNote.getCollectionForCombo(sc);
    }

    /**
     * Add a bin packing note based on a bulk packing note.
     * 
     * @param bulkNoteID packing note that will be the bulk note
     * @return the created packing note
     * @exception ServerArchipelException in case of error
     */
    @AbsTransactional(doCommit = true)
    public PersistentObject addBinDeliveryNote(long bulkNoteID) throws ServerArchipelException {
        PackingNote bulkNote = new PackingNote(bulkNoteID);

        pdPackingNote.loadInfo(bulkNote);
        pdStatus.loadInfo(bulkNote.getStatus());

        // get a copy of bulk
        PackingNote binNote = (PackingNote) bulkNote.makeCopy();
        binNote.setBulkPackingNoteID(bulkNote.getID());
        binNote.setOrigin(7);
        binNote.setStatus(deliveryService.getStatus("PN", "20"));
        binNote.setNoteNumber(0L);
        binNote.setCreationTimestamp(new java.sql.Timestamp(System.currentTimeMillis()));
        binNote.setEmailMayBeSent(false);

        // The bulk note's lines are reused with all amounts set to zero and flagged 'I' for
        // insert, so the bin note gets the same products with no quantities.
        ArrayList lines = pdPackingNoteLine.loadAll(bulkNoteID);
        if (lines != null) {
            for (Iterator it = lines.iterator(); it.hasNext();) {
                PackingNoteLine pnl = (PackingNoteLine) it.next();
                pnl.setToBeDeliveredAmount(0);
                pnl.setDeliveredAmount(0);
                pnl.setStandardAmount(0);
                pnl.setVariationAmount(0);
                pnl.setDbFlag('I');
            }
        }
        binNote.setAllPackingNoteLines(lines);
        binNote.setID(pdPackingNote.create(binNote));
        // The timestamp is re-read after create so the returned note can be stored later without a
        // record-changed conflict.
        POUpdateInfo po = PersistenceDelegate.getPOUpdateInfo("PACKINGNOTE", binNote.getID(), getSession().getLocale());
        binNote.setTimestamp(po.getTimestamp());

        // A bulk note still at status "10" is moved to the bin note's status "20"; a bulk note at
        // any other status is left unchanged.
        if (bulkNote.getStatus().getCode().equals("10")) {
            bulkNote.setStatus(binNote.getStatus());
            pdPackingNote.store(bulkNote);
        }

        return binNote;
    }

    /**
     * Cancels a bin packing note and synchronizes the lines of its bulk packing note.
     * 
     * @param packingnoteID bin packing note id
     * @throws ServerArchipelException in case of error
     */
    @AbsTransactional(doCommit = true)
    public void cancelBinPackingNote(long packingnoteID) throws ServerArchipelException {
        Status status = deliveryService.getStatus("PN", "40");
        PackingNote pn = new PackingNote(packingnoteID);
        pdPackingNote.loadInfo(pn);
        // The bulk note id is read before the cancel so its lines can be synchronized afterwards.
        long bulkNoteID = pn.getBulkPackingNoteID();

        DeliveryNoteProcessing dnp = Main.getBean(DeliveryNoteProcessing.class);
        dnp.initialize(false, null);
        dnp.cancelPackingNote(null, pn, status.getID(), false);

        // The bin note's lines are read after the cancel; each product, size and finishing method
        // combination is synchronized on the bulk note. A null list skips the step.
        ArrayList lines = pdPackingNoteLine.loadAll(packingnoteID);
        if (lines != null) {
            for (Iterator it = lines.iterator(); it.hasNext();) {
                PackingNoteLine pnl = (PackingNoteLine) it.next();
                pdPackingNoteLine.synchronizeBulkPackingNoteLine(bulkNoteID, pnl.getProduct().getID(), pnl
                        .getSizeDefinition().getID(), pnl.getFinishingMethod().getID());
            }
        }
    }

    /**
     * add new container
     * 
     * @param obj container
     * @return PK of the newly inserted container
     * @throws ServerArchipelException when an error occurs
     */
    @AbsTransactional(doCommit = true)
    public long addContainer(Container obj) throws ServerArchipelException {
        Container container = obj;
        // The create must come first so the scan record is made for a container that already has
        // its generated key.
        container.setID(pdContainer.create(obj));

        // Every container change writes a scan with a fixed code: 550 on add, 580 on update, 560
        // on inactivation.
        ContainerScan containerScan = container.makeScan(getSession().toUserSession(), 550L);
        pdContainerScan.create(containerScan);
        return container.getID();
    }

    /**
     * {@inheritDoc}
     */
    @AbsTransactional(doCommit = true)
    public void updateContainer(Container container) throws ServerArchipelException {
        pdContainer.store(container);
        ContainerScan containerScan = container.makeScan(getSession().toUserSession(), 580L);
        pdContainerScan.create(containerScan);
    }

    /**
     * {@inheritDoc}
     */
    @AbsTransactional(doCommit = true)
    public void inactivateContainer(PersistentObject obj) throws ServerArchipelException {
        // Inactivation only stores the container as given, so the caller must already have set its
        // inactive state.
        Container container = (Container) obj;
        pdContainer.store(container);
        ContainerScan containerScan = container.makeScan(getSession().toUserSession(), 560L);
        pdContainerScan.create(containerScan);
    }

    /**
     * Processes the bulk packing note.
     * 
     * @param packingnoteID the PK of the packing note
     * @param consignmentNote boolean true if a consignment note should be generated too.
     * @return consignment note
     * @throws ServerArchipelException when an error occurs
     */
    @AbsTransactional(doCommit = true)
    public ConsignmentNote processBulkPackingNote(long packingnoteID, boolean consignmentNote)
            throws ServerArchipelException {
        DeliveryNoteProcessing dnp = Main.getBean(DeliveryNoteProcessing.class);
        dnp.initialize(false, null);
        return dnp.processBulkPackingNote(packingnoteID, consignmentNote);
    }

    /**
     * All notes go through one DeliveryNoteProcessing instance in one transaction; the result list
     * keeps the order of the given ids.
     */
    @AbsTransactional(doCommit = true)
    public List<ConsignmentNote> processBulkPackingNotes(List<Long> packingNoteIDs, boolean consignmentNote)
            throws ServerArchipelException {
        List<ConsignmentNote> consignmentNotes = new ArrayList<ConsignmentNote>(packingNoteIDs.size());
        DeliveryNoteProcessing dnp = Main.getBean(DeliveryNoteProcessing.class);
        dnp.initialize(false, null);
        for (Long id : packingNoteIDs) {
            consignmentNotes.add(dnp.processBulkPackingNote(id, consignmentNote));
        }
        return consignmentNotes;
    }

    /**
     * {@inheritDoc}
     */
    public PersistentObject getContainer(String idCode) throws ServerArchipelException {
        return pdContainer.getContainer(idCode);
    }

    /**
     * {@inheritDoc}
     */
    public long getContainerID(SelectionCriteria sc) throws ServerArchipelException {
        return pdContainer.getContainerID(sc);
    }

    /**
     * {@inheritDoc}
     */
    @AbsTransactional(doCommit = true)
    public long addPackingNoteContainer(PackingNoteContainer obj) throws ServerArchipelException {

        return pdPackingNoteContainer.create(obj);
    }

}
