package obvatia.bl.delivery;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.BagTagScanInfo;
import obvatia.bl.scan.CGPSortBox;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.IPDPlantProcess;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.delivery.IPDBagTag;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.product.IPDProduct;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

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
    private transient IPDStandardDeliveryLine pdStandardDeliveryLine;
    private transient IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;
    private transient IPDProduct pdProduct;
    private transient IPDBusinessUnit pdBusinessUnit;
    private transient IPDDepartment pdDepartment;
    private transient IPDDistributionPoint pdDistributionPoint;
    private transient IPDRoute pdRoute;
    private transient IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
    private transient IPDRouteControl pdRouteControl;
    private transient IPDBagTag pdBagTag;
    private transient IPDPlantProcess pdPlantProcess;

    /**
     * This method returns the corresponding route stop for specified customer and
     * distribution point.
     *
     * @param lDeliveryDate the delivery date as a long value
     * @param customerID Identifier of the customer
     * @param deliveryPointID Identifier of the delivery point
     * @return The route stop for this customer and delivery point
     *
     */
    public RouteStop getRouteForCustomerAndDistributionPoint(long lDeliveryDate, long customerID, long deliveryPointID) throws ServerArchipelException {
        DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
        Date deliveryDate = ABSUtil.fromLongToDate(lDeliveryDate);

        return deliverySchemesProcedures.getRouteStopForCustomer(deliveryDate, customerID, deliveryPointID);
    }

    public boolean existsDeliveryStandardLinesStartDate(long customerID, long routeStopID, long drivingDayID, long newActiveDate, long prevDateActive) throws ServerArchipelException {
        return pdStandardDeliveryLine.existsDeliveryStandardLinesStartDate(customerID, routeStopID, drivingDayID, ABSUtil.fromLongToDate(newActiveDate), ABSUtil.fromLongToDate(prevDateActive));
    }

    @AbsTransactional(doCommit = true)
    public void updateAllDeliveryStandardLinesStartDate(long customerID, long routeStopID, long drivingDayID, long newActiveDate, long prevDateActive) throws ServerArchipelException {
        pdStandardDeliveryLine.updateAllDeliveryStandardLinesStartDate(customerID, routeStopID, drivingDayID, ABSUtil.fromLongToDate(newActiveDate), ABSUtil.fromLongToDate(prevDateActive));
    }

    /**
     * This method returns the route controls for the bag transfer status
     * control, without a days before/after limit.
     *
     * @param conditions the selection criteria
     *
     * @return - A List of objects RouteControl.
     */
    public ArrayList<RouteControl> getRouteControlForBagTransferStatusControl(SelectionCriteria conditions) throws ServerArchipelException {
        // -1 for both limits means no days-before or days-after restriction.
        return getRouteControlForBagTransferStatusControl(conditions, -1, -1);
    }

    /**
     * This method returns the route controls for the bag transfer status
     * control.
     *
     * @param conditions the selection criteria
     * @param daysBefore number of days before, -1 for none
     * @param daysAfter number of days after, -1 for none
     *
     * @return - A List of objects RouteControl.
     */
    public ArrayList<RouteControl> getRouteControlForBagTransferStatusControl(SelectionCriteria conditions, int daysBefore, int daysAfter) throws ServerArchipelException {
        return pdRouteControl.getRouteControlForBagTransferStatusControl(conditions, daysBefore, daysAfter);
    }

    /**
     * This method updates the status of the bag tag
     *
     * @param bagTagInfo Contains all the necessary information for the purposes
     * of scanning bag tags.
     * @return A list containing the consignment notes generated by the
     * confirmation, or null if no consignment notes have been generated.
     * @see ConsignmentNote
     * @see BagTagScanInfo
     */
    @AbsTransactional(doCommit = true)
    public List<ConsignmentNote> confirmBagTagTransfer(BagTagScanInfo bagTagInfo) throws ServerArchipelException {

        List<ConsignmentNote> consNote = null;
        PackingNote pn = null;
        // The packing note is only processed when a note ID is given and the workstation's
        // print-and-processing setting is 1 or 2. The bag tag scan at the end runs in every case.
        if (bagTagInfo.getPackingNoteID() > 0 && (getSession().getWorkstation().getDelNotePrintAndProcessing() == 1 || getSession().getWorkstation().getDelNotePrintAndProcessing() == 2)) {
            pn = new PackingNote(bagTagInfo.getPackingNoteID());
            pdPackingNote.loadPackingNoteStatus(pn);
            // Only notes with status code 10 or 20 are processed. Notes in any other status are
            // left unchanged.
            if (pn.getStatus().getCode().equals("10") || pn.getStatus().getCode().equals("20")) {
                /*we process the Delivery note*/
                pn = deliveryService.processDeliveryNote(null, pn, getSession().getCurrentBusinessUnit().getPlant(), false, false);
                /*generate the consignment notes when no other packing note is still open*/
                if (pn.getCustomer().getConsignmentNoteLevel() > 0 && !pdPackingNote.existOtherPNNotCompleted(pn.getID(), null, null)) {
                    consNote = deliveryService.generateConsignmentNoteForCustomer(null, pn.getDeliveryDate(), pn.getCustomer(), null, null, -1, -1, null, null, null, true, null);
                }
            }
        }
        // process Confirm Bag Tags
        pdBagTag.processScanConfirmBagTag(bagTagInfo);

        // Null unless consignment notes were generated above.
        return consNote;
    }

    @AbsTransactional(doCommit = true)
    public void approveScrutiny(DistributionPoint dp, long deliveryDate, boolean onlyWithReference, String reference) throws ServerArchipelException {
        pdDeliveryVariations.approveScrutiny(dp, ABSUtil.fromLongToDate(deliveryDate), onlyWithReference, reference);
    }

    /**
     * Returns the first date on or after the checked date on which the circulating inventory for
     * the distribution point, product, size and finishing method would become negative, as a long.
     * Otherwise returns -999. Stored RQAs and future delivery variations are combined with the
     * entry being added or edited, sorted, and summed in date order.
     */
    public long checkCirculatingInvLimit(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID, int qty, long lAdjustmentDate, long lDeliveryDate, boolean isRQA, DTONumber typeOfActionDTO, int typeOfFieldChecked, boolean isSampleItem) throws ServerArchipelException {
        Date adjustmentDate = ABSUtil.fromLongToDate(lAdjustmentDate);
        Date deliveryDate = ABSUtil.fromLongToDate(lDeliveryDate);

        boolean qtyNegativeForPreviousDate = false;
        Date date;
        int circQty;
        Date previousDate;
        long wrongDate = -999;

        // Raw lists hold both RentalQuantityAdjustment and DeliveryVariations objects. Every
        // element that is not an RQA is cast to DeliveryVariations, so no other type may be added.
        ArrayList deliveryVars = pdDeliveryVariations.getFutureAdjustments(distributionPointID, productID, sizeDefinitionID, finishingMethodID, typeOfFieldChecked);
        ArrayList rqaList = pdRentalQuantityAdjustment.getCircInventoryPerProductDip(distributionPointID, productID, sizeDefinitionID, finishingMethodID, null, typeOfFieldChecked);

        ArrayList circInv = new ArrayList();
        circInv.addAll(rqaList);
        circInv.addAll(deliveryVars);
        // add or change the being added/modified RQA 
        if (typeOfActionDTO != null && typeOfActionDTO.getNumber() == 2 && rqaList.size() > 0) {
            // check if the object already exists
            for (Object rqaCRT : circInv) {
                if (rqaCRT instanceof RentalQuantityAdjustment && ((RentalQuantityAdjustment) rqaCRT).getID() == typeOfActionDTO.getID()) {
                    // modify the object in the list to contain new data
                    ((RentalQuantityAdjustment) rqaCRT).setQuantity(qty);
                    ((RentalQuantityAdjustment) rqaCRT).setAdjustmentDate(adjustmentDate);
                }
            }

        } else if (isRQA) {
            // add a new RQA
            RentalQuantityAdjustment rqa = new RentalQuantityAdjustment();
            rqa.setAdjustmentDate(adjustmentDate);
            rqa.setQuantity(qty);
            rqa.setSampleItem(isSampleItem);
            circInv.add(rqa);
        } else {
            // add the being added delivery variation
            DeliveryVariations dv = new DeliveryVariations();
            dv.setChargeStartDate(adjustmentDate);
            dv.setDeliveryDate(deliveryDate);
            dv.setAmount(qty);
            circInv.add(dv);
        }
        // sort the list by date, larger quantities first on the same date
        Collections.sort(circInv, new MyCircInvDateComparator());

        long sumAmount = 0;

        previousDate = null;
        date = null;
        Iterator it = circInv.iterator();

        circQty = 0;
        while (it.hasNext() && !qtyNegativeForPreviousDate) {

            Object obj = it.next();
            if (obj instanceof RentalQuantityAdjustment) {
                RentalQuantityAdjustment rqa = (RentalQuantityAdjustment) obj;
                date = rqa.getAdjustmentDate();
                // Sample-item RQAs stay in the list so that their dates are considered, but they
                // add nothing to the sum.
                if (!rqa.isSampleItem()) {
                    circQty = rqa.getQuantity();
                } else {
                    circQty = 0;
                }
            } else {
                DeliveryVariations dv = (DeliveryVariations) obj;
                // A delivery variation counts from its charge start date. Only when that is null
                // does it fall back to the delivery date. The comparator uses the same rule, so
                // the sort order and the loop dates agree.
                date = dv.getChargeStartDate() != null ? dv.getChargeStartDate() : dv.getDeliveryDate();
                circQty = dv.getAmount();
            }
            // Stop before adding this entry when the running sum is already negative and this
            // entry starts a new date. Several entries on the same date are summed first, so a
            // negative running sum only counts as a violation once that date is complete.
            qtyNegativeForPreviousDate = sumAmount < 0 && previousDate != null && ABSUtil.compareSQLDates(previousDate, date) != 0;

            if (!qtyNegativeForPreviousDate) {
                // only dates from the searched date (adjustment date or delivery date) on are reported as wrong
                // the rental quantity adjustment has a date instead of a delivery date
                previousDate = ABSUtil.compareSQLDates(isRQA ? adjustmentDate : deliveryDate, date) <= 0 ? date : null;
                sumAmount += circQty;
                // This catches a negative sum caused by the last entry in the list. The check on
                // the next entry cannot catch it because the loop ends first.
                qtyNegativeForPreviousDate = previousDate != null && sumAmount < 0;

            }
        }
        // A date is returned only when a negative sum fell on or after the checked date. If
        // nothing qualifies, the -999 sentinel is returned.
        if (qtyNegativeForPreviousDate && previousDate != null) {
            wrongDate = ABSUtil.fromDateToLong(previousDate);
        }

        return wrongDate;
    }

    /**
     * This method can be used to process the delivery variations marked for
     * scrutiny.
     *
     * @param stopIds array of Route Stops
     * @param plantProcessId identifier of the process
     * @param dialogId identifier dialog
     * @param fromProcess boolean variable
     * @return the value returned by the plant process processing
     */
    public long processScrutiny(long[] stopIds, long plantProcessId, long dialogId, boolean fromProcess) throws ServerArchipelException {
        return pdPlantProcess.processScrutiny(stopIds, plantProcessId, dialogId, fromProcess);
    }

    /**
     * This method is used to add differences to an existing delivery note
     *
     * @param pl callback object used to report the progress
     * @param dvList List with identifiers of the delivery variations that will
     * be added to an existing packing note
     * @param customerNumber the customer number
     * @param workstationID the workstation identifier
     * @throws obvatia.exceptions.ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public void addDeliveryVariationsToExistingPackingNote(
            CallbackObject pl,
            ArrayList dvList,
            long customerNumber,
            long workstationID) throws ServerArchipelException {
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        try {
            proxyPL.startProcess();
            ABSResourceBundle resDV = ABSResourceBundle.getBundle("DeliveryVariations_Res", getSession().getLocale());

            long absLogProcessJobPartID = -1;
            long absLogProcessJobID = -1;
            int settingLogDestination = -1;

            ScheduledProcessLogFile logProcessing = null;
            settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());
            // Create new LogProcess Record
            LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
            ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation("AddDeliveryVariationsToExistingPackingNote");
            contextAbsLogprocess.setWorkstationID(workstationID);
            AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
            if (absLogProcessJob != null) {
                absLogProcessJobID = absLogProcessJob.getID();
            }
            try {
                logProcessing = new ScheduledProcessLogFile("AddDeliveryVariationsToExistingPN", "", null, 0, absLogProcessJobID, settingLogDestination, null);
            } catch (ServerArchipelException e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
            // If the log file constructor threw, logProcessing is still null here and this line
            // throws a NullPointerException.
            absLogProcessJobPartID = logProcessing.getAbsLogProcessJobPartID();

            // The progress bar advances once per delivery variation ID, whether or not that
            // variation was added.
            proxyPL.setNoOfUnitsBar(dvList.size());
            Iterator it = dvList.iterator();
            while (it.hasNext()) {
                /*load the delivery variation*/
                DeliveryVariations dv = new DeliveryVariations(((Long) it.next()).longValue());
                pdDeliveryVariations.load(dv);
                long noteNumber = 0;
                String message = "";
                /*get the processing BU for the customer and product*/
                long customerID = pdDistributionPoint.getCustomerOfDistributionPoint(dv.getDistributionPoint().getID());
                BusinessUnit processingBU = pdProduct.getProcessBusinessUnit(customerID, dv.getProduct().getID());
                boolean hasInternalCalc = AppServer.getInstance().hasModule("INTERNALCALC");
                /*get the internal processing business unit*/
                long internalBUID = 0;
                // The internal processing business unit is only looked up when the INTERNALCALC
                // module is present. Otherwise 0 is passed on when searching for a packing note.
                if (hasInternalCalc) {
                    BusinessUnit internalProcessingBU = pdProduct.getInternalProcessingBusinessUnitForProduct(processingBU.getID(), customerID, dv.getProduct().getID());
                    internalBUID = internalProcessingBU.getID();
                }
                /*check if the dv can be added*/
                if (!pdStandardDeliveryLine.checkActiveSDLForPNGeneration(customerID, dv.getProduct().getID(), dv.getSizeDefinition().getID(), dv.getFinishingMethod().getID(), dv.getDistributionPoint().getID(), dv.getDeliveryDate())) {
                    dv.setAddToExistingPN(false);
                    pdDeliveryVariations.store(dv);
                    message = getResourceBundle().getString("msgNotAdded");
                } else {
                    long pnID = pdDeliveryVariations.getPNForAddToExisting(dv.getDistributionPoint().getID(), processingBU.getID(), internalBUID, dv.getDeliveryDate());
                    // An ID of 0 means no matching packing note exists for the distribution point,
                    // business units and delivery date.
                    if (pnID == 0) {
                        dv.setAddToExistingPN(false);
                        pdDeliveryVariations.store(dv);
                        message = resDV.getString("msgNoPackingNoteFound");
                    } else {
                        PackingNote pn = new PackingNote(pnID);
                        pdPackingNote.load(pn);
                        // All existing lines are loaded onto the note before adding, so the
                        // generator works against the note's full current content.
                        ArrayList pnlLines = pdPackingNoteLine.loadAll(pn.getID());
                        pn.setAllPackingNoteLines(pnlLines);
                        ArrayList dvToAdd = new ArrayList();
                        dvToAdd.add(dv.getID());
                        Main.getBean(PackingNoteGenerator.class).addToDeliveryNote(pn, dvToAdd, true, false);
                        noteNumber = pn.getNoteNumber();
                        message = resDV.getString("msgNoteNumber") + " - " + noteNumber;
                    }
                }
                // One log line is written per variation, including those that were not added. The
                // reference part is left empty when the reference is null.
                deliveryService.showMessage(proxyPL, logProcessing, resDV.getString("msgCustomerNumber") + " - " + customerNumber + "/" + resDV.getString("msgProductCode") + " - " + dv.getProduct().getCode() + "/" + resDV.getString("msgSizeDefinition") + " - " + dv.getSizeDefinition().getCode() + "/" + resDV.getString("msgDeliveryDate1") + " - " + dv.getDeliveryDate() + "/" + ((dv.getReference() != null) ? resDV.getString("msgReference") + " - " + dv.getReference() : "") + "/" + message + "\r\n");

                proxyPL.incrementBar();
            }

        } finally {
            // The progress listener is always closed, even when an exception aborts the loop.
            // Changes made for earlier variations are still subject to the surrounding
            // transaction.
            proxyPL.endProcess(getSession());
        }

    }

    public String findNotDeliveredDepartmentsOnDay(long dayNo, long customerID, long deliveryPointID) throws ServerArchipelException {
        return pdDepartment.findNotDeliveredDepartmentsOnDay(dayNo, customerID, deliveryPointID);
    }

    /**
     * Orders circulating inventory entries by effective date ascending, and by quantity descending
     * on the same date. Positive amounts are therefore summed before negative ones on any day, so
     * a same-day increase is counted before a decrease is checked.
     */
    private static class MyCircInvDateComparator implements Comparator, Serializable {

        @Override
        public int compare(Object o1, Object o2) {

            Date date1;
            int qty1;
            if (o1 instanceof RentalQuantityAdjustment) {
                RentalQuantityAdjustment rqa1 = (RentalQuantityAdjustment) o1;
                date1 = rqa1.getAdjustmentDate();
                qty1 = rqa1.getQuantity();
            } else {
                DeliveryVariations dv1 = (DeliveryVariations) o1;
                date1 = dv1.getChargeStartDate() != null ? dv1.getChargeStartDate() : dv1.getDeliveryDate();
                qty1 = dv1.getAmount();
            }

            Date date2;
            int qty2;
            if (o2 instanceof RentalQuantityAdjustment) {
                RentalQuantityAdjustment rqa2 = (RentalQuantityAdjustment) o2;
                date2 = rqa2.getAdjustmentDate();
                qty2 = rqa2.getQuantity();
            } else {
                DeliveryVariations dv2 = (DeliveryVariations) o2;
                date2 = dv2.getChargeStartDate() != null ? dv2.getChargeStartDate() : dv2.getDeliveryDate();
                qty2 = dv2.getAmount();
            }

            // Null dates are not handled here and would throw a NullPointerException.
            if (date1.before(date2)) {
                return -1;
            }
            if (date2.before(date1)) {
                return 1;
            }

            // qty2 - qty1 can overflow for extreme ints and reverse the sign. Example: qty1 = 3
            // and qty2 = 5 gives +1, so 5 sorts before 3.
            return (int) Math.signum(qty2 - qty1);
        }
    }

    public boolean existsDeliveryDayForMovedInRoute(long customerID, long ldeliveryDate, boolean other) throws ServerArchipelException {
        Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
        return pdCustomerDeliveryScheme.existsDeliveryDayForMovedInRoute(customerID, deliveryDate, other);
    }

    @AbsTransactional(doCommit = true)
    public void updateDeliveryVariationsForLoadOptimizer(int amountToAdd, long deliveryDateL, long deliverySchemeID, long deliveryVariationsID) throws ServerArchipelException {
        Date deliveryDate = ABSUtil.fromLongToDate(deliveryDateL);
        // The data-layer update runs before the amount is read. The load below therefore sees any
        // changes it made, and the added amount is applied on top of them.
        pdDeliveryVariations.updateDeliveryVariationsForLoadOptimizer(deliveryDate, deliverySchemeID, deliveryVariationsID);
        // add the amount to the delivery variation
        DeliveryVariations dv = new DeliveryVariations(deliveryVariationsID);
        pdDeliveryVariations.load(dv);
        // amountToAdd may be negative. There is no lower bound, so the stored amount can drop
        // below zero.
        dv.setAmount(dv.getAmount() + amountToAdd);
        pdDeliveryVariations.store(dv);
    }

    public boolean checkBUForUserGroup(long processBU, long internalBU) throws ServerArchipelException {
        return pdBusinessUnit.checkBUForUserGroup(processBU, internalBU);
    }

    public Route getRouteByRouteStop(long routeStopID) throws ServerArchipelException {
        return pdRoute.getRouteByRouteStop(routeStopID);
    }

    public ArrayList<PackingNoteBoxQuantity> loadAllDeliveryBoxesForDeliveryNote(long packingNoteID, int boxNumber, SelectionCriteria conditions) throws ServerArchipelException {
        return deliveryService.loadAllDeliveryBoxesForDeliveryNote(packingNoteID, boxNumber, conditions);
    }

    public int getNextBoxLabelNumber(long packingNoteID) throws ServerArchipelException {
        return deliveryService.getNextBoxLabelNumber(packingNoteID);
    }

    public String getRouteControlCollectWorkstationForPackingScreenSortBox(CGPSortBox cgpSortBox) throws ServerArchipelException {
        return pdRouteControl.getRouteControlCollectWorkstationForPackingScreenSortBox(cgpSortBox);
    }

    public boolean isStoreSortBox(CGPSortBox cgpSortBox) throws ServerArchipelException {
        return pdRouteControl.isStoreSortBox(cgpSortBox);
    }

}
