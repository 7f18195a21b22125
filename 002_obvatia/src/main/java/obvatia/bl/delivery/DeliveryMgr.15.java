package obvatia.bl.delivery;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SendDeliveryNotesByEmail;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.delivery.IPDBagTag;
import obvatia.dal.delivery.IPDConsignmentNote;
import obvatia.dal.delivery.IPDContainer;
import obvatia.dal.delivery.IPDDeliveryHistory;
import obvatia.dal.delivery.IPDDeliverySchemesPerStop;
import obvatia.dal.delivery.IPDDeliveryTerm;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDOrderDeadLine;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDShipmentType;
import obvatia.dal.delivery.IPDSortBatch;
import obvatia.dal.delivery.IPDSortBatchContents;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.delivery.IPDWeighingTicket;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service @Scope(proxyMode = ScopedProxyMode.TARGET_CLASS) @AbsTransactional
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {

    private transient IPDStatus pdStatus;
    private transient IPDConsignmentNote pdConsignmentNote;
    private transient IPDPackingNote pdPackingNote;
    private transient IPDPackingNoteLine pdPackingNoteLine;
    private transient IPDDeliveryVariations pdDeliveryVariations;
    private transient IPDDeliveryHistory pdDeliveryHistory;
    private transient IPDStandardDeliveryLine pdStandardDeliveryLine;
    private transient IPDWeighingTicket pdWeighingTicket;
    private transient IPDDeliverySchemesPerStop pdDeliverySchemesPerStop;
    private transient IPDRouteStop pdRouteStop;
    private transient IPDStop pdStop;
    private transient IPDRouteControl pdRouteControl;
    private transient IPDProductListPerCustomer pdProductListPerCustomer;
    private transient IPDContainer pdContainer;
    private transient IPDSortBatch pdSortBatch;
    private transient IPDSortBatchContents pdSortBatchContents;
    private transient IPDShipmentType pdShipmentType;
    private transient IPDDeliveryTerm pdDeliveryTerm;
    private transient IPDBagTag pdBagTag;
    private transient IPDOrderDeadLine pdOrderDeadLine;

    @Override
    public boolean existsActiveSDLForDepartmentDistributionPoint(long departmentID, long distributionPointID) throws ServerArchipelException{
        return pdStandardDeliveryLine.existsActiveSDLForDepartmentDistributionPoint(departmentID, distributionPointID);
    }


    /**
     * Closes each given sort batch and splits its contents into numbered sub-batches. A new
     * sub-batch starts when the wearer count would exceed the MAXMANUALSORTBATCHSIZE setting or
     * when the customer changes. All batches are committed together at the end, and a cancellation
     * skips that commit.
     */
    public void closeSortBatch(CallbackObject progress, ArrayList sortbatches) throws ServerArchipelException {
        ProxyCallbackProgressListener proxyPL = null;
        long noOfWearers = 0,  noOfGarments = 0, prevWearerID = -1,prevCustomerID = -1;
        int batchseq = 1;
        long nextAvailableBatchNumber = -1;
        int maxWearers = AppServer.getIntSettingValue("MAXMANUALSORTBATCHSIZE");
        try {
            if (progress != null) {
                proxyPL = new ProxyCallbackProgressListenerWithLogger(progress, "SortBatchControl", "CloseSortBatch", getSession(), true);
                proxyPL.startProcess();
            }
            if (proxyPL != null) {
                proxyPL.setNoOfUnitsBar(sortbatches.size());
                proxyPL.setMessage(getResourceBundle().getString("msgCloseSortBatch"));
            }

            Iterator it = sortbatches.iterator();
            while (it.hasNext()) {
                SortBatch sortbatch = (SortBatch) it.next();
                // Counters restart for every batch, so the sub-batch sequence and the positions
                // are numbered per original batch.
                noOfWearers = 0; noOfGarments = 0; prevWearerID = -1; prevCustomerID = -1;batchseq = 1;
                if (proxyPL != null) {
                    proxyPL.setMessage(getResourceBundle().getString("BatchNo") + sortbatch.getBatchNumber());
                    proxyPL.setMessage(getResourceBundle().getString("BatchDate") + sortbatch.getBatchDate());
                    proxyPL.setMessage(getResourceBundle().getString("ClosedBy") + getSession().getSysUserProfile().getName());

                    proxyPL.setMessage("");
                    proxyPL.setMessage(getResourceBundle().getString("BatchNo") + "\t"
                            + getResourceBundle().getString("Position") + "\t"
                            + getResourceBundle().getString("Customer") + "\t"
                            + getResourceBundle().getString("Bank") + "\t"
                            + getResourceBundle().getString("Locker") + "\t"
                            + getResourceBundle().getString("Wearer"));
                    proxyPL.setMessage("-------------------------------------------------------------------------------");
                }

                long originalBatchNo = sortbatch.getBatchNumber();
                // The original number is shifted two decimal places and the sequence is appended:
                // batch 4711 becomes 471101, then 471102 and so on. Once a batch has 100 or more
                // sub-batches, the number collides with the numbering of the next original batch.
                nextAvailableBatchNumber = originalBatchNo * 100 + batchseq;
                sortbatch.setBatchNumber(nextAvailableBatchNumber);
                sortbatch.setStatus(2);
                sortbatch.setExportTime(new java.sql.Timestamp(System.currentTimeMillis()));
                // The first sub-batch reuses the existing row, so only later sub-batches are
                // created as new rows.
                pdSortBatch.store(sortbatch);

                //create a new list of SortBatchContents ordered by customer/wearer
                SelectionCriteria sc = new SelectionCriteria();
                // The second condition asks for the contents in customer/wearer order. The split
                // logic depends on this order, because a wearer's garments must arrive together
                // and customers must not interleave.
                sc.addCondition("sortBatch", 1, sortbatch.getID(), 9);
                sc.addCondition("changeOrderByCustomerWearer", 1, sortbatch.getID(), 9);
                ArrayList contents = pdSortBatchContents.getCollection(sc);
                Iterator ite = contents.iterator();
                boolean firstIteration = true;
                ArrayList wearersList = new ArrayList();
                while (ite.hasNext()) {
                    SortBatchContents sbc = (SortBatchContents) ite.next();
                    // A wearer is counted only on first sight. Further garments of the same wearer
                    // keep the same position and stay in the same sub-batch.
                    if (!wearersList.contains(sbc.getWearer().getID())) {
                        wearersList.add(sbc.getWearer().getID());
                        noOfWearers++;
                        // The very first wearer can never trigger a split, because prevCustomerID
                        // is still -1 at that point.
                        if (!firstIteration) {
                            // The customer check runs only when a new wearer appears. If a wearer
                            // already seen shows up again under another customer, no split
                            // happens.
                            if (noOfWearers > maxWearers || sbc.getCustomer().getID() != prevCustomerID) {
                                // The garment total of the sub-batch being closed is saved before
                                // the sortbatch object is reused for the next one.
                                sortbatch.setNumberOfGarmentsInscan(noOfGarments);
                                pdSortBatch.storeInfo(sortbatch);
                                batchseq++;
                                nextAvailableBatchNumber = originalBatchNo * 100L + (long) batchseq;
                                sortbatch.setBatchNumber(nextAvailableBatchNumber);
                                sortbatch.setStatus(2);
                                sortbatch.setExportTime(new java.sql.Timestamp(System.currentTimeMillis()));
                                // The same object is turned into the next sub-batch by giving it
                                // the new ID. Contents stored after this point are linked to the
                                // new row.
                                sortbatch.setID(pdSortBatch.create(sortbatch));
                                // The wearer that caused the split becomes position 1 of the new
                                // sub-batch.
                                noOfWearers = 1;
                                noOfGarments = 0;
                            }
                        }
                    }
                    firstIteration = false;
                    sbc.setSortBatch(sortbatch);
                    // The position equals the wearer's ordinal within the current sub-batch, so
                    // all garments of one wearer share one position.
                    sbc.setPosition(noOfWearers);
                    pdSortBatchContents.storeInfo(sbc);
                    noOfGarments++;

                    if (proxyPL != null) {
                        proxyPL.setMessage("\t" + sortbatch.getBatchNumber() + "\t"
                                + sbc.getPosition() + "\t"
                                + sbc.getCustomer().getNumber() + "\t"
                                + (sbc.getWearer().getSearchName() != null ? sbc.getWearer().getSearchName() : "") + "\t"
                                + (sbc.getWearer().getEmblemName() != null ? sbc.getWearer().getEmblemName() : "") + "\t"
                                + sbc.getWearer().getWearerNumber());
                    }

                    prevCustomerID = sbc.getCustomer().getID();
                }
                // Stores the garment count of the last sub-batch, which the loop itself never
                // writes.
                sortbatch.setNumberOfGarmentsInscan(noOfGarments);
                pdSortBatch.storeInfo(sortbatch);

                if (proxyPL != null) {
                    proxyPL.incrementBar();
                }
            }

            Transaction.commit();
        } catch (ProcessCancelledException pce) {
            // This is reached only if cancellation came from the listener, which exists only when
            // progress was given.
            proxyPL.setCancelledMessage(getResourceBundle().getString("proxyPL_CancelledMessage"));
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            if (proxyPL != null) {
                proxyPL.endProcess(getSession());
            }
        }
    }

    public long getConsignmentStateFroNoteNumber(long noteNumber) throws ServerArchipelException {
        return pdConsignmentNote.getConsignmentStateFroNoteNumber(noteNumber);
    }

    @AbsTransactional(doCommit = true)
    public void cancelConsignmentNote(long id) throws ServerArchipelException {
        pdConsignmentNote.cancelConsignmentNote(id);
        // Sets STATUS on the consignment note after the cancel call, within the same committing
        // transaction.
        pdConsignmentNote.updateColumn("CONSIGNMENTNOTE", "STATUS", id,1,2);
    }

    public PackingNoteLine loadAdditionalInfoPackingNoteLine(long pnlID) throws ServerArchipelException {
        return pdPackingNoteLine.loadAdditionalInfoPackingNoteLine(pnlID);
    }

    @Override
    public ArrayList getWearerCountPerSortBatch(long sortBatchID) throws ServerArchipelException {
        return pdSortBatch.getWearerCountPerSortBatch(sortBatchID);
    }

    public boolean existsNewPackingNoteforDistribPoint(long distributionID, long deliveryDate)throws ServerArchipelException{
        return pdPackingNote.existsNewPackingNoteforDistribPoint(distributionID,ABSUtil.fromLongToDate(deliveryDate));
    }

    public long getNeededDateForWOrkOrderGeneration(long lfutureDate, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, long wearerID, long stockRoomID, int addNrDays) throws ServerArchipelException{
        return ABSUtil.fromDateToLong(deliveryService.getNeededDateForWOrkOrderGeneration(lfutureDate, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, wearerID, stockRoomID, addNrDays));
    }

    public void sendDeliveryNotesByMail(CallbackObject pl, ArrayList deliveryNotes) throws ServerArchipelException {

        try {
            SendDeliveryNotesByEmail sendReportsByEmail = Main.getBean(SendDeliveryNotesByEmail.class);
            sendReportsByEmail.setThrowExceptionOnErrors(true);
            sendReportsByEmail.setGrouppingUsed(true);
            // The null check comes after the setters have already been called on the bean.
            if (sendReportsByEmail != null) {
                //	Send the reports
                sendReportsByEmail.sendReportsByEmail(getSession().getCurrentBusinessUnit().getPlant(), null, deliveryNotes);
            }
            // Commits only after every report was sent, since setThrowExceptionOnErrors makes a
            // sending error skip the commit.
            Transaction.commit();
        } catch (ProcessCancelledException pce) {
            Transaction.rollback();
            return;
        // Send the catched Exception to the ArchipelExceptionhandler
        } catch (Exception e) {
            try {
                pl.setErrorMessage(getResourceBundle().getString("msgError1")+" "+e.getMessage());
            } catch (ProcessCancelledException ex) {
                // A cancel raised while reporting the error is wrapped unchecked, so it still
                // passes through the finally block.
                throw new RuntimeException(ex);
            }

            ExceptionHandlerServer.handle(e);
        } finally {
            // Always ends the caller's process, even after a cancel or an error.
            pl.endProcess();
        }
        
    }

    @AbsTransactional(doCommit = true)
    public PersistentObject updateInvoiceBUForPackingNote(long id, long invBuID) throws ServerArchipelException{
        PackingNote pn=null;
        // The column is updated first, and a fresh load then returns the note with its stored
        // state.
        pdPackingNote.updateColumn("PACKINGNOTE", "INVOICEBUSINESSUNIT_ID", id, invBuID);
        pn = new PackingNote (id);
        pdPackingNote.load(pn);
        return pn;
    }

    /**
     * Returns the customer product-list price for a delivery variation, or 0 when no list applies
     * today. Index 0 and 1 of the price list are two alternative prices, and -1 marks one as
     * absent.
     */
    public double getPriceForDeliveryVariation(long customerID, long productID, long sizeID, long finishingMethodID)throws ServerArchipelException{
        double price=0.0d;
        Date today= new Date(System.currentTimeMillis());
        ProductListPerCustomer plpc= pdProductListPerCustomer.getProductListPerCustomer(new Date(System.currentTimeMillis()), customerID, productID,sizeID,finishingMethodID);
        if(plpc!=null){
               //look up the prices of the product in this product list
               ArrayList prices=pdProductListPerCustomer.getPrices(plpc.getID(), productID,sizeID,finishingMethodID,today);
                int chargeWashes=pdProductListPerCustomer.getPLPCChargeWashOnlyForCog(plpc.getID());

                // When both prices are absent the result is 0.
                if(((Double)prices.get(0)).doubleValue()==-1 && ((Double)prices.get(1)).doubleValue()==-1 ){
                    price=0.0d;
                }else{
                    // Mode 1 takes whichever price is present. If both are present, the result is
                    // -1, which flags an ambiguous choice.
                    if(chargeWashes==1){
                        if(((Double)prices.get(0)).doubleValue()!=-1 && ((Double)prices.get(1)).doubleValue()!=-1)
                            price=-1.0d;
                        else if(((Double)prices.get(0)).doubleValue()!=-1)
                                price=((Double)prices.get(0)).doubleValue();
                            else price=((Double)prices.get(1)).doubleValue();
                    }else if(chargeWashes==3){
                        price=((Double)prices.get(0)).doubleValue();
                    }else if(chargeWashes==2){
                        price=((Double)prices.get(1)).doubleValue();
                    }else if(chargeWashes==0){
                        // Mode 0 uses the same price as mode 2 and may return -1 when that price
                        // is absent.
                        price=((Double)prices.get(1)).doubleValue();
                    }
                }
            }
        return price;
    }

    public ArrayList getPrices(long plpcID, long productID, long sizeID, long finishingMethodID, long date)throws ServerArchipelException{
        return pdProductListPerCustomer.getPrices(plpcID,productID,sizeID,finishingMethodID,ABSUtil.fromLongToDate(date));
    }

    public ArrayList getAllDTOContainers(SelectionCriteria sc) throws ServerArchipelException {
        return pdContainer.dynamicGetCollection(sc);
    }

    public RouteStop getRouteStopForReturnRoute(RouteStop routeStop) throws ServerArchipelException {
        return pdRouteStop.getRouteStopForReturnRoute(routeStop);
    }

    @AbsTransactional(doCommit = true)
    public void createRouteStopCopy(RouteStop rs, long routeStopID) throws ServerArchipelException {
        // The copy is created before the old route stop is inactivated, so one active stop always
        // exists within the transaction.
        pdRouteStop.create(rs);
        pdRouteStop.inactivateRouteStop(routeStopID);
    }

    public PackingNote loadPackingNoteForContainerShipping(long packingNoteNumber)throws ServerArchipelException {
        return pdPackingNote.loadPackingNoteForContainerShipping(packingNoteNumber);
    }

    public ArrayList<String> existsWeighingCategoryForPackingNoteLines(ArrayList<Long> packingNotes) throws ServerArchipelException {
        return pdPackingNoteLine.existsWeighingCategoryForPackingNoteLines(packingNotes);
    }

    @AbsTransactional(doCommit=true)
    public WeighingTicketLine updateContainerAndCreateWeighingTicketLine(WeighingTicketLine wtl) throws ServerArchipelException {
        Container container = wtl.getContainer();
        // The container is reloaded from storage before the ticket and line are looked up or
        // created.
        pdContainer.load(container);
        return pdWeighingTicket.existOrCreateWeighingTicketAndLine(wtl);
    }

    public void issueNonUniqueSalesItems(CallbackObject co, StockReservationPerGrade srpg, ArrayList stockRoomLocations, PackingNoteLine pnl) throws ServerArchipelException {
        IssueNonUniqueSalesItemsJob issueNonUniqueSalesItemsJob = Main.getBean(IssueNonUniqueSalesItemsJob.class);
        issueNonUniqueSalesItemsJob.initialize(co, srpg, stockRoomLocations,pnl);
        issueNonUniqueSalesItemsJob.issueItems();
    }

    public boolean existsTemporaryDeliveryStop(long dateL, long customerID, long distributionPointId, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        Date date = ABSUtil.fromLongToDate(dateL);
        return deliveryService.existsTemporaryDeliveryStop(date, customerID, distributionPointId, productID, sizeDefinitionID, finishingMethodID);
    }

    @Override
    public long getOldestCutoffDate(long packingNoteID) throws ServerArchipelException {
        return ABSUtil.fromDateToLong(pdPackingNote.getOldestCutoffDate(packingNoteID));
    }

    public DeliveryHistory findLastDelivery(long customerID, long departmentID, long dipID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        return pdDeliveryHistory.findLastDelivery(customerID,departmentID,dipID,productID,sizeDefinitionID,finishingMethodID);
    }

    @AbsTransactional(doCommit = true)
    public void setPackingNotesForRouteToSigned(long routeControlID, boolean signed) throws ServerArchipelException {
        pdPackingNote.setPackingNotesForRouteToSigned(routeControlID, signed);
    }

    public ArrayList getRouteControlForSelectedDeliveryDate(long deliveryDate, ArrayList customers) throws ServerArchipelException {
        return pdPackingNote.getRouteControlForSelectedDeliveryDate(ABSUtil.fromLongToDate(deliveryDate), customers);
    }

    public Stop getStopForCustomerForRoute(long customerID, long routeID, long drivingDate) throws ServerArchipelException {
        return pdStop.getStopForCustomerForRoute(customerID, routeID, ABSUtil.fromLongToDate(drivingDate));
    }

    public ArrayList getCollectionForSalesOrders(SelectionCriteria sc) throws ServerArchipelException {
        return pdPackingNote.getCollectionForSalesOrders(sc);
    }

    @Override
    public ArrayList getAllShipmentTypes(SelectionCriteria sc)throws ServerArchipelException{
        return pdShipmentType.getCollection(sc);
    }

    @Override
    public ArrayList getAllDeliveryTerms(SelectionCriteria sc)throws ServerArchipelException{
        return pdDeliveryTerm.getCollection(sc);
    }

    @Override
    public DeliverySchemesPerStop getDeliverySchemeRouteStopForCustomerRouteStopNr(long customerID, long routeID, long dayId, int stopNr) throws ServerArchipelException {
        return pdDeliverySchemesPerStop.getDeliverySchemeRouteStopForCustomerRouteStopNr(customerID, routeID,dayId, stopNr);
    }

    @Override
    public long getLastVisitedOnDate(long routeStopID) throws ServerArchipelException{
        Date date = pdRouteControl.getLastVisitedOnDate(routeStopID);

        return ABSUtil.fromDateToLong(date);
    }

    public PersistentObject getBagTag(String primaryId) throws ServerArchipelException{
        return pdBagTag.getBagTag(primaryId);
    }

    @AbsTransactional(doCommit=true)
    public int moveBagTags(long fromCustomerId, long toDistributionPointId) throws ServerArchipelException{
        return pdBagTag.moveBagTags(fromCustomerId, toDistributionPointId);
    }

    public ArrayList getAllForBagTagStatusControl(SelectionCriteria sc) throws ServerArchipelException {
        return pdBagTag.getAllForBagTagStatusControl(sc);
    }

    public PersistentObject getBagTagDetail(long bagTagId) throws ServerArchipelException{
        return pdBagTag.getBagTagDetail(bagTagId);
    }

    public ArrayList getCollectionForPrint(SelectionCriteria sc) throws ServerArchipelException {
        return pdBagTag.getCollectionForPrint(sc);
    }

    public int getBundleSize(long customerID, long productID, long sizeID, long finMethID)throws ServerArchipelException{
        return pdProductListPerCustomer.getBundleSize(customerID,productID,sizeID,finMethID);
    }

    public ArrayList getBagTagsForRouteControls(ArrayList routes, String minPlantDep, String maxPlantDep) throws ServerArchipelException {
        return pdPackingNote.getBagTagsForRouteControls(routes, minPlantDep, maxPlantDep);
    }

    public ArrayList getBagTagsForPackingNotes(ArrayList packingNoteIDs, boolean fromGeneration) throws ServerArchipelException {
        return pdPackingNote.getBagTagsForPackingNotes(packingNoteIDs, fromGeneration);
    }

    public DTOBagTag getLastBagTagForPrint(SelectionCriteria sc) throws ServerArchipelException {
        return pdBagTag.getLastBagTagForPrint(sc);
    }

    /**
     * Returns -1 when the corrected ticket or note is already invoiced and -2 when it was already
     * corrected; otherwise 0. The invoiced check comes first, so an invoiced item that was also
     * corrected gives -1.
     */
    public int verifyCorrectedTicket(long correctionTicketId, long correctedTicketId,boolean isCorrectionForDeliveryNote)throws ServerArchipelException{
        // The delivery-note flag picks which table is checked for invoicing.
        boolean isInvoiced = isCorrectionForDeliveryNote ? pdPackingNote.isNoteInvoiced(correctedTicketId):pdWeighingTicket.isTicketInvoiced(correctedTicketId);
        if(isInvoiced) return -1;

        boolean isAlreadyCorrected=pdWeighingTicket.isTicketAlreadyCorrected(correctedTicketId,correctionTicketId,isCorrectionForDeliveryNote);
        if(isAlreadyCorrected) return -2;
        return 0;
    }

    /**
     * Uses the same return codes as verifyCorrectedTicket, but for packing notes only.
     */
    public int verifyCorrectedNote(long correctionNoteId, long correctedNoteId)throws ServerArchipelException{
        boolean isInvoiced = pdPackingNote.isNoteInvoiced(correctedNoteId);
        if(isInvoiced) return -1;

        boolean isAlreadyCorrected = pdPackingNote.isNoteAlreadyCorrected(correctedNoteId, correctionNoteId);
        if(isAlreadyCorrected) return -2;
        return 0;
    }

    public ArrayList<Long> getAllStatusesNotIncluded(SelectionCriteria sc) throws ServerArchipelException {
        return pdStatus.getAllStatusesNotIncluded(sc);
    }

    public ArrayList getAllDeliveryVariationssLoadOpt(SelectionCriteria sc, boolean bIntcalculateAvgQty, boolean filterPNnull, boolean filterProcessed) throws ServerArchipelException {
        return pdDeliveryVariations.getAllDeliveryVariationssLoadOpt(sc, bIntcalculateAvgQty, filterPNnull, filterProcessed);
    }

    @Override
    public Timestamp getOrderDeadLine(long plantID, long ldeliveryDate) throws ServerArchipelException{
        Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
        return pdOrderDeadLine.getOrderDeadLine(plantID, deliveryDate);
    }

}
