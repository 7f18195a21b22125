package obvatia.bl.delivery;

import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.bl.pwb.ClientDeliveryNoteLineScan;
import obvatia.bl.pwb.ClientDeliveryNoteProcessing;
import obvatia.bl.pwb.ClientLink;
import obvatia.bl.pwb.ResidentialItemScan;
import obvatia.bl.pwb.UniqueResidentialItem;
import obvatia.bl.pwb.UniqueResidentialItemFlag;
import obvatia.bl.pwb.UniqueResidentialItemProduct;
import obvatia.bl.scan.TransactionType;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.delivery.IPDDeliveryHistory;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteContainer;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.garment.IPDGarmentSalesHistory;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.dal.pwb.IPDClientDeliveryNoteLine;
import obvatia.dal.pwb.IPDClientDeliveryNoteLineScan;
import obvatia.dal.pwb.IPDResidentialItemScan;
import obvatia.dal.pwb.IPDUniqueResidentialItem;
import obvatia.dal.pwb.IPDUniqueResidentialItemFlag;
import obvatia.dal.pwb.IPDUniqueResidentialItemProduct;
import obvatia.dto.delivery.DTOLinenSmoothenerQuantities;
import obvatia.dto.delivery.DTOPackingNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {
    private transient IPDPackingNote pdPackingNote;
    private transient IPDPackingNoteLine pdPackingNoteLine;
    private transient IPDDeliveryVariations pdDeliveryVariations;
    private transient IPDDeliveryHistory pdDeliveryHistory;
    private transient IPDCustomer pdCustomer;
    private transient IPDStop pdStop;
    private transient IPDRouteControl pdRouteControl;
    private transient IPDProductListPerCustomer pdProductListPerCustomer;
    private transient IPDPackingNoteContainer pdPackingNoteContainer;
    private transient IPDWorkOrder pdWorkOrder;
    private transient IPDClientDeliveryNoteLineScan pdClientDeliveryNoteLineScan;
    private transient IPDUniqueResidentialItem pdUniqueResidentialItem;
    private transient IPDResidentialItemScan pdResidentialItemScan;
    private transient IPDUniqueResidentialItemProduct pdUniqueResidentialItemProduct;
    private transient IPDUniqueResidentialItemFlag pdUniqueResidentialItemFlag;
    private transient IPDClientDeliveryNote pdClientDeliveryNote;
    private transient IPDClientDeliveryNoteLine pdClientDeliveryNoteLine;
    private transient IPDGarmentSalesHistory pdGarmentSalesHistory;

    /**
     * Moves a ClientDeliveryNote from ClientA to ClientB. The residential items scanned on the note are moved to the new
     * client and get a new scan line.
     * 
     * @param cdn             ClientDeliveryNote to be moved
     * @param toClientID      new moved ClientID
     * @param flagID          : flag to be set on moved Residential Items
     * @param workstationCode
     */
    @AbsTransactional(doCommit = true)
    public void moveClientDeliveryNote(ClientDeliveryNote cdn, long toClientID, long flagID, String workstationCode) throws ServerArchipelException {
        // One timestamp is taken up front so every scan line and history row of this move shares
        // the same moment and week numbering.
        Timestamp today = new Timestamp(System.currentTimeMillis());
        Date curretDate = new Date(System.currentTimeMillis());
        SelectionCriteria sc = new SelectionCriteria();
        // Selects every line scan recorded on this note; when the query returns null nothing is
        // moved and no note change is stored.
        sc.addCondition("FILTER_FOR_CLIENT_DELIVERY_NOTE", 1, Long.valueOf(cdn.getID()), 9);
        ArrayList scans = pdClientDeliveryNoteLineScan.getCollection(sc);
        Client fromClient = null;
        if (scans != null) {
            Iterator scanIterator = scans.iterator();
            while (scanIterator.hasNext()) {
                ClientDeliveryNoteLineScan cdnls = (ClientDeliveryNoteLineScan) scanIterator.next();
                UniqueResidentialItem uri = cdnls.getUniqueResidentialItem();

                // MOVE FOR RI FROM CLIENTA TO CLIENTB
                pdUniqueResidentialItem.loadInfo(uri);
                // fromClient ends up as the client of the last item processed, so with mixed
                // clients the last scan decides which branch runs below.
                fromClient = uri.getClient();
                uri.setClient(new Client(toClientID));
                pdUniqueResidentialItem.store(uri);

                // CREATE NEW SCAN LINE
                ResidentialItemScan ris = new ResidentialItemScan();
                ris.setScanTimestamp(today);
                ris.setUniqueResidentialItem(uri);
                ris.setBusinessUnit(uri.getBusinessunit());
                ris.setPrimaryID(uri.getPrimaryid());
                ris.setCustomer(cdn.getCustomer());
                ris.setClient(new Client(toClientID));
                ris.setDepartmentRoom(ris.getDepartmentRoom());
                UniqueResidentialItemProduct urip = new UniqueResidentialItemProduct(uri.getID());
                // Load product, if it fails set null
                try {
                    pdUniqueResidentialItemProduct.loadInfo(urip);
                } catch (NoDataFoundException e) {
                }
                ris.setProduct(urip.getProduct());
                ris.setSizeDefinition(urip.getSizeDefinition());
                ris.setFinishingMethod(urip.getFinishingMethod());
                ris.setStatus(uri.getStatus());
                ris.setStay(uri.getStay());
                ris.setScanStation(workstationCode);
                ris.setRoute(cdn.getRoute());
                ris.setYear(ABSUtil.getYearNumber(today));
                ris.setWeek(ABSUtil.getWeekNumber(today));
                ris.setDayNo(ABSUtil.getABSDayOfWeek(today));
                ris.setEmployeeNumber(0L);
                // Transaction type 83 marks the scan line as produced by a move.
                ris.setTransactionType(new TransactionType(83L));// TRANSACTION TYPE MOVED
                ris.setBatch(cdn.getBatch());
                // The batch number is only set when the note has a batch, otherwise null.
                ris.setBatchNumber((cdn.getBatch() != null ? Long.valueOf(cdn.getBatch().getBatchNumber()) : null));
                ris.setClientDeliveryNoteNumber(cdn.getNoteNumber());

                ClientDeliveryNoteLine cdl;
                // The scan's outscan line is used only when it belongs to this note; otherwise the
                // inscan line is copied, which assumes the inscan line is then set.
                if ((cdnls.getOutscanClientDeliveryNoteLine() != null) && (cdnls.getOutscanClientDeliveryNoteLine().getClientDeliveryNote().getID() == cdn.getID())) {
                    cdl = (ClientDeliveryNoteLine) cdnls.getOutscanClientDeliveryNoteLine().makeCopy();
                } else
                    cdl = (ClientDeliveryNoteLine) cdnls.getInscanClientDeliveryNoteLine().makeCopy();
                ris.setClientDeliveryNoteLine(cdl);

                pdResidentialItemScan.create(ris);

                // PUT FLAG ON MOVED RESIDENTIAL ITEM
                if (flagID > -1) {
                    UniqueResidentialItemFlag urif = new UniqueResidentialItemFlag(flagID);
                    urif.setStartDate(new Date(System.currentTimeMillis()));
                    urif.setFreeText(null);
                    urif.setDbFlag('I');
                    ArrayList list = new ArrayList();
                    list.add(urif);
                    // A failing flag store is only logged, so the move of the item and its scan
                    // line are kept.
                    try {
                        pdUniqueResidentialItemFlag.storeAll(uri.getID(), list);
                    } catch (Exception ex) {
                        ExceptionHandlerServer.handleWithLogOnly(ex, "Cannot put flag on moved residential item !");
                    }
                }

            }
            // A note without scanned items falls back to its own client for the laundry and
            // invoice checks.
            if (fromClient == null)
                fromClient = cdn.getClient();

            boolean exists = false;
            // FIRST CHECK II LINES (TO SEE IF ANY LINE IS FULLY OR PARTIALY INVOICED). IF YES, DO NOT
            // ALLOW MOVE
            if ((fromClient.getClientType() == 1) && (cdn.getInvoiceLine() == null)) {
                ArrayList<ClientDeliveryNoteLine> cdlList = pdClientDeliveryNoteLine.loadAll(cdn.getID(), false);
                for (ClientDeliveryNoteLine cdl : cdlList) {
                    if (cdl.getInvoiceLine() != null) {
                        exists = true;
                        break;
                    }
                }
            }
            // POPULATE CLIENTNAME
            String clientName = "";
            // A failed lookup is handled and the move continues with an empty client name.
            try {
                Object obj = HelperService.getObjectByCode("CLIENT", "NAME", 1, new String[] { "CLIENT_ID" }, new Long[] { Long.valueOf(toClientID) });
                clientName = obj.toString();
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }

            // Non-laundry notes that are still open are re-pointed to the new client without
            // touching lines or history.
            if ((fromClient.getClientType() != 1) && (cdn.getClosingDate() == null)) {
                // NON LAUNDRY, DO NOT DELETE CDL OR ANY RELATED DATA

                // COPY CURRENT CLIENT VALUE AND STORE MOVED DATETIME
                cdn.setMovedFromClient(new ClientLink(cdn.getClient().getID()));
                // The name is replaced only when the note already carries one, so unnamed notes
                // stay unnamed.
                if (cdn.getName() != null)
                    cdn.setName(clientName);
                cdn.setClient(new Client(toClientID));
                cdn.setMovedDate(curretDate);

                pdClientDeliveryNote.store(cdn);

            } else if ((fromClient.getClientType() == 1) && (cdn.getInvoiceLine() == null) && (exists == false)) {

                // For closed notes, history is written once before the client change (flag true)
                // and again after it (flag false), so the store call must stay between the two
                // passes.
                if (cdn.getClosingDate() != null) {
                    ClientDeliveryNoteProcessing cdnp = Main.getBean(ClientDeliveryNoteProcessing.class);
                    long idCust = cdn.getCustomer().getID();
                    DistributionPoint dp = pdClientDeliveryNote.getDistributionPoint(cdn.getID());
                    // The distribution point and its department must be present; a missing one
                    // ends the move with an exception.
                    long idDept = dp.getDepartment().getID();
                    long idDP = dp.getID();

                    // LAUNDRY
                    // GENERATE DELIVERY HISTORY FOR THE LINES OF THE NOTE BEFORE THE MOVE
                    ArrayList lines = pdClientDeliveryNoteLine.loadAll(cdn.getID());
                    if ((lines != null) && (lines.size() > 0)) {
                        pdCustomer.loadInfo(cdn.getCustomer());
                        Iterator lineIterator = lines.iterator();
                        ClientDeliveryNoteLine cdnl;
                        while (lineIterator.hasNext()) {
                            cdnl = (ClientDeliveryNoteLine) lineIterator.next();
                            cdnp.createDeliveryHistory(cdn, null, cdn.getBatch(), cdnl, idCust, idDept, idDP, ABSUtil.fromTimestampToDate(today), true);
                        }
                    }
                    cdnp.createWeighigHistory(cdn, cdn.getBatch(), idCust, idDept, idDP);
                }

                // COPY CURRENT CLIENT VALUE AND STORE MOVED DATETIME
                cdn.setMovedFromClient(new ClientLink(cdn.getClient().getID()));
                if (cdn.getName() != null)
                    cdn.setName(clientName);
                cdn.setClient(new Client(toClientID));
                cdn.setMovedDate(curretDate);

                pdClientDeliveryNote.store(cdn);

                if (cdn.getClosingDate() != null) {
                    ClientDeliveryNoteProcessing cdnp = Main.getBean(ClientDeliveryNoteProcessing.class);
                    long idCust = cdn.getCustomer().getID();
                    DistributionPoint dp = pdClientDeliveryNote.getDistributionPoint(cdn.getID());
                    long idDept = dp.getDepartment().getID();
                    long idDP = dp.getID();

                    // LAUNDRY
                    // GENERATE DELIVERY HISTORY FOR THE LINES OF THE NOTE AFTER THE MOVE
                    ArrayList lines = pdClientDeliveryNoteLine.loadAll(cdn.getID());
                    if ((lines != null) && (lines.size() > 0)) {
                        pdCustomer.loadInfo(cdn.getCustomer());
                        Iterator lineIterator = lines.iterator();
                        ClientDeliveryNoteLine cdnl;
                        while (lineIterator.hasNext()) {
                            cdnl = (ClientDeliveryNoteLine) lineIterator.next();
                            cdnp.createDeliveryHistory(cdn, null, cdn.getBatch(), cdnl, idCust, idDept, idDP, ABSUtil.fromTimestampToDate(today), false);
                        }
                    }
                    cdnp.createWeighigHistory(cdn, cdn.getBatch(), idCust, idDept, idDP);
                }
            }

            else {
                // STORE MOVED DATETIME
                cdn.setMovedDate(curretDate);

                pdClientDeliveryNote.store(cdn);
            }
        }

    }

    /*
     * Used to determine if there is a corresponding negative DeliveryVariations record for the given PackingNote
     */
    public boolean isNegativeDeliveryVariationLinkedToPN(long pnID) throws ServerArchipelException {
        return pdDeliveryVariations.isNegativeDeliveryVariationLinkedToPN(pnID);
    }

    /**
     * Update workstationLock for RouteControl
     * 
     * @param routeControlID
     * @param unlock
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public void updateRouteControlWorkstationLock(long routeControlID, boolean unlock) throws ServerArchipelException {
        pdRouteControl.updateRouteControlWorkstationLock(routeControlID, unlock);
    }

    /**
     * Returns a list of all client delivery notes linked to the customer on the given routecontrol but not linked to any stop.
     * 
     * @param rc
     * @return
     * @throws ServerArchipelException
     */
    public ArrayList<ClientDeliveryNote> getNotAssignedCDNs(RouteControl rc) throws ServerArchipelException {
        return pdClientDeliveryNote.getNotAssignedCDNs(rc);
    }

    /**
     * Assign the stops on a routecontrol to the given client delivery notes.
     * 
     * @param rc
     * @param allCDNs
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public void assignClientDeliveryNotesToRC(RouteControl rc, ArrayList<ClientDeliveryNote> allCDNs) throws ServerArchipelException {
        Status status = null;
        Stop stop;

        // Each note is linked to the routecontrol together with the stop found for it on that
        // routecontrol.
        for (Iterator<ClientDeliveryNote> it = allCDNs.iterator(); it.hasNext();) { // ALL CDNs
            ClientDeliveryNote cdn = it.next();
            stop = pdStop.getStopForCDN(rc, cdn);

            pdClientDeliveryNote.linkCNDToRC(rc, cdn, stop);

        }
    }

    /**
     * Used to determine if a row in GarmentSalesHistory exists which references the workorder with the given id
     * 
     * @param wo_id
     *            : workorderID
     * @return true if a row exists, false otherwise
     * @throws ServerArchipelException
     */
    public boolean existsGarmentSalesHistory(long wo_id) throws ServerArchipelException {
        return pdGarmentSalesHistory.existsGarmentSalesHistory(wo_id);
    }

    public boolean existsPLPCWithDeeSchemeDelivery(long customerID, long deliverySchemeID) throws ServerArchipelException {
        return pdProductListPerCustomer.existsPLPCWithDeeSchemeDelivery(customerID, deliverySchemeID);
    }

    /**
     * Updates the invoice business unit of the given workorder and returns its update info.
     */
    @AbsTransactional(doCommit = true)
    public POUpdateInfo updateWorkOrderInvoiceBusinessUnit(long invoiceBusinessUnitId, long workorderId) throws ServerArchipelException {
        pdWorkOrder.updateWorkOrderInvoiceBusinessUnit(invoiceBusinessUnitId, workorderId);
        return pdWorkOrder.getPOUpdateInfo(workorderId);
    }

    /**
     * Responsible for checking if there is deliveryhistory for the given finishingmethodID
     * 
     * @param finMethodID
     * @return
     */
    public boolean existsDHForFinMethod(long finMethodID) throws ServerArchipelException {
        return pdDeliveryHistory.existsDHForFinMethod(finMethodID);
    }

    public ArrayList<PackingNote> getAllLinkedNotes(long packingNoteId) throws ServerArchipelException {
        return pdPackingNote.getAllLinkedNotes(packingNoteId);
    }

    @AbsTransactional(doCommit = true)
    public void processCustomerDeliveryNote(PackingNote pn, Plant plant, boolean correctionTicket, boolean onSiteInventory) throws ServerArchipelException {
        deliveryService.processCustomerDeliveryNote(pn, plant, correctionTicket, onSiteInventory);
    }

    public ArrayList getAllPackingNoteContainers(long packingNoteId) throws ServerArchipelException {
        return pdPackingNoteContainer.loadAll(packingNoteId);
    }

    /**
     * Retrieve the packingnote that corresponds to the given parameters, this based on the deliveryvariations table.
     * 
     * @param distributionpoint_id
     * @param product_id
     * @param sizedefinition_id
     * @param finishingmethod_id
     * @param deliverydate
     * @param processed
     * @return the loaded packingnote
     */
    public PackingNote getPackingNoteFromDeliveryVariations(long distributionpoint_id, long product_id, long sizedefinition_id, long finishingmethod_id, long deliverydate, String processed)
            throws ServerArchipelException {
        String[] fields = { "DISTRIBUTIONPOINT_ID", "PRODUCT_ID", "SIZEDEFINITION_ID", "FINISHINGMETHOD_ID", "DELIVERYDATE", "PROCESSED" };
        Object[] values = { distributionpoint_id, product_id, sizedefinition_id, finishingmethod_id, ABSUtil.fromLongToDate(deliverydate), processed };
        PackingNote packingNote = new PackingNote();
        long id = -1;
        // The packing note id is looked up from DELIVERYVARIATIONS by all six fields; the date is
        // passed as a long and converted first.
        id = HelperService.getIDByCode("DELIVERYVARIATIONS", "PACKINGNOTE_ID", 6, fields, values);
        packingNote.setID(id);
        pdPackingNote.load(packingNote);
        return packingNote;
    }

    /**
     * To be called when generating prepackingnotes for the linen smoothener.
     * 
     * @param sc
     *            : the selection criteria for the prepackingnotes
     * @return
     * @throws ServerArchipelException
     */
    public ArrayList<DTOPackingNote> getPrePackingNotesForLinenSmoothener(SelectionCriteria sc) throws ServerArchipelException {
        return pdPackingNote.getPrePackingNotesForLinenSmoothener(sc);
    }

    /**
     * Used to retrieve the reduce quantities for the linen smoothener, for the prepackingnotes in the given list.
     * 
     * @param packingNotesIDs
     * @param parentSc
     * @return
     * @throws ServerArchipelException
     */
    public ArrayList<DTOLinenSmoothenerQuantities> getReduceQuantitiesForLinenSmoothener(ArrayList<Long> packingNotesIDs, SelectionCriteria parentSc) throws ServerArchipelException {
        return pdPackingNote.getReduceQuantitiesForLinenSmoothener(packingNotesIDs, parentSc);
    }

    /**
     * Send the incidental inventory for the given customer range. The incidental inventory data generated can be sorted
     * by the given sort order.
     * 
     * @param fromCustomerNo
     * @param toCustomerNo
     * @param emailReceiver
     * @param sortOrder
     * @param exportToFolder
     * @return the id of the created log process job, -1 if none
     */
    public long processSendIncidentalInventory(long fromCustomerNo, long toCustomerNo, Employee emailReceiver, int sortOrder, boolean exportToFolder) throws ServerArchipelException {
        // Loads the resource bundle used by this process before the job starts.
        ABSResourceBundle.getBundle("SendIncidentalInventory_Res");
        String sqlStatement = null;
        // It is the id of the row inserted in the LOGPROCESSJOB to link the jobs
        long absLogProcessJobID = -1;
        // Log destination setting of the current plant
        int settingLogDestination = -1;
        // The log destination is read from the plant of the current session's business unit.
        settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());
        // Insert a row in the LOGPROCESSJOB table
        LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
        ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation("SendIncidentalInventory");
        AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
        // When no job object is created, -1 is passed on and returned as the job id.
        if (absLogProcessJob != null) {
            absLogProcessJobID = absLogProcessJob.getID();
        }
        try {
            // An SQL failure is handled here and the job id is still returned to the caller.
            pdPackingNoteLine.sendIncidentalInventory(fromCustomerNo, toCustomerNo, emailReceiver.getID(), sortOrder, absLogProcessJobID, exportToFolder);
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        }
        return absLogProcessJobID;
    }

}
