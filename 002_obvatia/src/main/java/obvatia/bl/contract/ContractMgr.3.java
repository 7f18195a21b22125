package obvatia.bl.contract;

import obvatia.bl.AmountPerDay;
import obvatia.bl.GenericManager;
import obvatia.bl.IPOChild;
import obvatia.bl.Main;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.FreeOfChargeAdjustment;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.product.Activity;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.contract.IPDContractPrimaryToSecLink;
import obvatia.dal.contract.IPDContractsPerCustomer;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDFreeOfChargeAdjustment;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.customer.IPDResidualValueScheme;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ContractMgr extends GenericManager implements IContractMgr {

    private transient IPDStandardDelivery pdStandardDelivery;
    private transient IPDStandardDeliveryLine pdStandardDeliveryLine;
    private transient IPDProductListPerCustomer pdProductListPerCustomer;
    private transient IPDResidualValueScheme pdResidualValueScheme;
    private transient IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
    private transient IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
    private transient IPDContractsPerCustomer pdContractsPerCustomer;
    private transient IPDDistributionPoint pdDistributionPoint;
    private transient IPDDepartment pdDepartment;
    private transient IPDCustomer pdCustomer;
    private transient IPDProductSize pdProductSize;
    private transient IPDSizeDefinition pdSizeDefinition;
    private transient IPDFreeOfChargeAdjustment pdFreeOfChargeAdjustment;
    private transient IPDWorkOrder pdWorkOrder;
    private transient IPDStatus pdStatus;
    private transient IPDContractPrimaryToSecLink pdContractPrimaryToSecLink;

    @Override
    @AbsTransactional(doCommit = true)
    public void updateProductListPerCustomer(ProductListPerCustomer obj,
            boolean updateUnderlyingSDLEndDate, boolean quitMat,
            boolean updateActualCostReportPrice) throws ServerArchipelException {
        contractService.updateProductListPerCustomer(obj,
                updateUnderlyingSDLEndDate, quitMat, updateActualCostReportPrice);
    }

    @Override
    public int getFixedRentQuantity(long ldate, long customerID, long productID, long sizeID,
            long finMethodID, boolean checkAlsoForDate) throws ServerArchipelException {
        // Dates cross this interface as longs and are turned into SQL dates before querying.
        java.sql.Date date = ABSUtil.fromLongToDate(ldate);
        return pdProductListPerCustomer.getFixedRentQuantity(date, customerID, productID, sizeID, finMethodID,
                checkAlsoForDate);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void deleteProductListPerCustomer(long id) throws ServerArchipelException {
        contractService.deleteProductListPerCustomer(id);
    }

    @Override
    public ProductListPerCustomer getProductListPerCustomerAndActivePrices(long customerID, long productID,
            long sizeDefinitionID, long finishingMethodID, long ldate, boolean getDummy)
            throws ServerArchipelException {
        java.sql.Date date = ABSUtil.fromLongToDate(ldate);
        return contractService.getProductListPerCustomerAndActivePrices(customerID,
                productID, sizeDefinitionID, finishingMethodID, date, getDummy);
    }

    @Override
    public ProductListPerCustomer getProductListPerCustomerForReplacementRenewal(long customerID, long productID,
            long sizeDefinitionID, long finishingMethodID, long ldate) throws ServerArchipelException {
        java.sql.Date date = ABSUtil.fromLongToDate(ldate);
        ProductListPerCustomer plpc = null;
        plpc = pdProductListPerCustomer.getProductListPerCustomer(date,
                customerID, productID, sizeDefinitionID, finishingMethodID, -1,
                true, true, false, false);

        // The residual value scheme and size definition are filled in only when a row was found;
        // the result may be null.
        if (plpc != null) {
            if (plpc.getResidualValueScheme() != null) {
                pdResidualValueScheme.loadInfo(plpc.getResidualValueScheme());
            }
            pdSizeDefinition.loadInfo(plpc.getSizeDefinition());
        }
        return plpc;
    }

    public ProductListPerCustomer getProductListPerCustomerSmallInfo(long customerID, long productID,
            long sizeDefinitionID, long finishingMethodID, long ldate) throws ServerArchipelException {
        java.sql.Date date = ABSUtil.fromLongToDate(ldate);
        ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(date,
                customerID, productID, sizeDefinitionID, finishingMethodID, -1,
                false, true);
        return plpc;
    }

    @Override
    public ProductListPerCustomer getProductListPerCustomerAndProductSize(long customerID, long productID,
            long sizeDefinitionID, long finishingMethodID, long ldate) throws ServerArchipelException {
        java.sql.Date date = ABSUtil.fromLongToDate(ldate);
        ProductListPerCustomer plpc = null;
        plpc = pdProductListPerCustomer.getProductListPerCustomer(date,
                customerID, productID, sizeDefinitionID, finishingMethodID);

        // Replaces the size definition with the product-specific size for this product.
        if (plpc != null) {
            plpc.setSizeDefinition(pdProductSize.getProductSize(productID,
                    sizeDefinitionID));
        }
        return plpc;
    }

    public ProductListPerCustomer getProductListPerCustomerForResValue(long customerID, long productID,
            long sizeDefinitionID, long finishingMethodID, long ldate) throws ServerArchipelException {
        java.sql.Date date = ABSUtil.fromLongToDate(ldate);
        ProductListPerCustomer plpc = null;
        plpc = pdProductListPerCustomer.getProductListPerCustomerForResValue(date, customerID, productID, sizeDefinitionID,
                finishingMethodID);
        return plpc;
    }

    @Override
    public ProductListPerCustomer getProductListPerCustomerForIssue(long customerID, long productID,
            long sizeDefinitionID, long finishingMethodID, long ldate) throws ServerArchipelException {
        java.sql.Date date = ABSUtil.fromLongToDate(ldate);
        ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomerForIssue(date, customerID, productID,
                sizeDefinitionID, finishingMethodID);
        // The residual value scheme is optional and loaded only when present.
        if (plpc != null && plpc.getResidualValueScheme() != null) {
            pdResidualValueScheme.loadInfo(plpc.getResidualValueScheme());
        }
        return plpc;
    }

    @Override
    public boolean isProductInActiveSeasonChargedWashings(long ldate, long customerID, long productID,
            long sizeDefinitionID, long finishingMethodID, int weekNo) throws ServerArchipelException {
        java.sql.Date date = ABSUtil.fromLongToDate(ldate);
        return pdProductListPerCustomer.isProductInActiveSeasonChargedWashings(date, customerID,
                productID, sizeDefinitionID, finishingMethodID, weekNo);
    }

    public long getNextDeliveryDate(long date, long customerID, long departmentID, int typeOfMerchandise,
            boolean checkNonBusinessDays, boolean lookForStopMovedin, long addNrDays, long deliveryPointID)
            throws ServerArchipelException {
        // The delivery date is computed as a SQL date and handed back as a long.
        Date nextDeliveryDate = contractService.getNextDeliveryDateWithinTrans(ABSUtil.fromLongToDate(date), customerID, departmentID,
                typeOfMerchandise, checkNonBusinessDays, lookForStopMovedin, addNrDays, deliveryPointID);
        return ABSUtil.fromDateToLong(nextDeliveryDate);
    }

    /**
     * Returns next RouteStop for a Customer department deliveryline
     *
     * @param date                 as long
     * @param customerID           - customer
     * @param departmentID         - Department of the customer
     * @param typeOfMerchandise    - Deliverylinetype in departement
     * @param checkNonBusinessDays - whether non-business days are taken into account
     * @param deliveryPointID      - delivery point
     */
    public RouteStop getNextRouteStopForCustomer(long date, long customerID, long departmentID, int typeOfMerchandise,
                                                 boolean checkNonBusinessDays, long deliveryPointID) throws ServerArchipelException {
        // The procedures bean is looked up on every call rather than held as a field.
        DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
        return deliverySchemesProcedures.getNextRouteStopForCustomer(ABSUtil.fromLongToDate(date), customerID, departmentID, typeOfMerchandise,
                checkNonBusinessDays, deliveryPointID);
    }

    @Override
    public PersistentObject getRentalQuantityAdjustment(long id) throws ServerArchipelException {
        // Loads the adjustment by id. When it has a mounting order, that order and its status are
        // loaded as well.
        RentalQuantityAdjustment rqa = new RentalQuantityAdjustment();
        rqa.setID(id);
        pdRentalQuantityAdjustment.load(rqa);

        // The mounting order is optional; the status is loaded only when the order exists.
        if (rqa.getMountingOrder() != null) {
            pdWorkOrder.load(rqa.getMountingOrder());
            pdStatus.load(rqa.getMountingOrder().getStatus());
        }
        return rqa;
    }

    @Override
    @AbsTransactional(doCommit = true)
    public long addRentalQuantityAdjustment(PersistentObject obj, long routeAssistantTransaction_ID) throws ServerArchipelException {
        return contractService.addRentalQuantityAdjustment(obj, routeAssistantTransaction_ID);

    }

    @Override
    public PersistentObject getFreeOfChargeAdjustment(long id) throws ServerArchipelException {
        FreeOfChargeAdjustment fca = new FreeOfChargeAdjustment();
        fca.setID(id);
        pdFreeOfChargeAdjustment.load(fca);
        return fca;
    }

    @Override
    public ArrayList getAllPLPDPForPLPC(long customerID, long productID,
            long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        return pdProductListPerDistributionPoint.getAllPLPDP(customerID,
                productID, sizeDefinitionID, finishingMethodID);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public POUpdateInfo swapPLPDPCountSequences(long plpdpID1, long plpdpID2) throws ServerArchipelException {
        return pdProductListPerDistributionPoint.swapRows(plpdpID1, plpdpID2);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void swapPLPDPCountSequencesForWeb(
            long[] originalPlpdpIdOrder, long[] newPlpdpIdOrder, long webUserId)
            throws ServerArchipelException {
        // A null or empty original order means there is nothing to reorder. The input array is
        // changed in place as the swaps are applied.
        if (originalPlpdpIdOrder == null || originalPlpdpIdOrder.length <= 0)
            return;
        for (int i = 0; i < originalPlpdpIdOrder.length; i++) {
            long plpdpId1 = originalPlpdpIdOrder[i];
            long plpdpId2 = newPlpdpIdOrder[i];
            if (plpdpId1 != plpdpId2) {
                pdProductListPerDistributionPoint.swapRows(plpdpId1, plpdpId2, webUserId);
                // mirror the swap in the working order so later positions compare against the current state
                int idx = -1;
                for (int j = 0; j < originalPlpdpIdOrder.length; j++) {
                    if (originalPlpdpIdOrder[j] == plpdpId2) {
                        idx = j;
                        break;
                    }
                }
                // Example: original [A,B,C], new [C,A,B]. At i=0 A and C are swapped, giving
                // [C,B,A]; at i=1 B and A are swapped, giving [C,A,B], and at i=2 B already
                // matches.
                originalPlpdpIdOrder[i] = plpdpId2;
                originalPlpdpIdOrder[idx] = plpdpId1;
            }
        }
    }

    @Override
    public ArrayList getAllContractsPerCustomers(long customerID) throws ServerArchipelException {
        return pdContractsPerCustomer.loadAll(customerID);
    }

    @Override
    public long getRelatedEndDate(long valContractID, long valDate, int queryForCategory) throws ServerArchipelException {
        return pdContractPrimaryToSecLink.getRelatedEndDate(valContractID, valDate, queryForCategory);
    }

    @Override
    public PersistentObject getActiveContract(long customerID, long lDate) throws ServerArchipelException {
        java.sql.Date dDate = ABSUtil.fromLongToDate(lDate);
        return pdContractsPerCustomer.getActiveContract(customerID, dDate);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void recordLostBusiness(CallbackObject pl, Customer customer,
            boolean lostCompleteCustomer, Activity activity,
            long linactiveDate, GainLostReason lostReason,
            Competitor competitor, boolean markAllWearersAsInactive, long flagStartDate) throws ServerArchipelException {
        contractService.recordLostBusiness(pl, customer, lostCompleteCustomer,
                activity, linactiveDate, lostReason, competitor, markAllWearersAsInactive,
                flagStartDate);
    }

    /**
     * Copies the active standard delivery lines of one consumption point, with their product-list
     * rows, to another. Flags decide whether amounts, norm stock levels, rental quantities and
     * temporary stops go along.
     */
    @Override
    @AbsTransactional(doCommit = true)
    public void copyProductListPerDistributionPoint(CallbackObject pl,
            long fromConsumptionPointID, long toConsumptionPointID,
            boolean copyDeliveryStandards, boolean copyNormStockLevels,
            boolean copyRentalQuantities, boolean copyTemporaryStops) throws ServerArchipelException {
        ProxyCallbackProgressListener proxyPL = null;
        proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, "Consumption Point Logistics", "Copy consumption point logistics", getSession());
        proxyPL.startProcess();
        try {
            DistributionPoint fromDip = new DistributionPoint(fromConsumptionPointID);
            DistributionPoint toDip = new DistributionPoint(toConsumptionPointID);
            pdDistributionPoint.loadInfo(fromDip);
            pdDistributionPoint.loadInfo(toDip);
            pdDepartment.loadInfo(fromDip.getDepartment());
            pdDepartment.loadInfo(toDip.getDepartment());
            // Department equality decides whether delivery days need filtering when copying to the
            // target.
            boolean sameDepartment = fromDip.getDepartment().getID() == toDip.getDepartment().getID();
            pdCustomer.loadInfo(fromDip.getDepartment().getCustomer());
            Customer customer = fromDip.getDepartment().getCustomer();
            boolean usageStandards = customer.getStandardQtyDefinition() == 2;
            // Standard type 1 is read for both points. fromSD and toSD are dereferenced below
            // without a null check, so both points must have one.
            StandardDelivery fromSD = pdStandardDelivery.getDeliveryStandard(fromDip.getID(), (byte) 1);
            StandardDelivery toSD = pdStandardDelivery.getDeliveryStandard(toDip.getID(), (byte) 1);
            java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
            ArrayList<StandardDeliveryLine> standardDeliveryLines = pdStandardDeliveryLine.loadAll(fromSD.getID());
            // Sorted so lines are copied in count-sequence order and new sequence numbers on the
            // target follow that same order.
            contractService.sortbyPlpdCountSequence(standardDeliveryLines);
            ArrayList<StandardDeliveryLine> standardDeliveryLinesTo = pdStandardDeliveryLine.loadAll(toSD.getID());
            // With no active delivery standard lines at the source there is nothing to copy; the
            // finally block still ends the progress process.
            if (standardDeliveryLines == null || standardDeliveryLines.size() == 0) {
                proxyPL.setMessage("No lines found !");
                return;
            }
            proxyPL.setNoOfUnitsBar(standardDeliveryLines.size());
            Iterator<StandardDeliveryLine> it = standardDeliveryLines.iterator();
            while (it.hasNext()) {
                proxyPL.incrementBar();
                StandardDeliveryLine sdl = it.next();
                ProductListPerDistributionPoint oldPLPDP = sdl.getProductListPerDistrPoint();
                long oldPLPDP_ID = oldPLPDP.getID();
                // Only lines active today are copied; the check is inclusive on both dates, so a
                // line that starts or ends today is still copied.
                if (ABSUtil.compareSQLDates(sdl.getDateActive(), today) <= 0
                        && ABSUtil.compareSQLDates(sdl.getDateInactive(), today) >= 0) {
                    // A target line with the same product, size and finishing method blocks the
                    // copy of this line. Only a message is written for it, and the loop goes on
                    // with the next source line.
                    Iterator<StandardDeliveryLine> itx = standardDeliveryLinesTo.iterator();
                    boolean isFound = false;
                    while (itx.hasNext()) {
                        StandardDeliveryLine sdlTo = itx.next();
                        long productID1 = sdl.getProductListPerDistrPoint().getProduct().getID();
                        long productID2 = sdlTo.getProductListPerDistrPoint().getProduct().getID();
                        long sizeID1 = sdl.getProductListPerDistrPoint().getSizeDefinition().getID();
                        long sizeID2 = sdlTo.getProductListPerDistrPoint().getSizeDefinition().getID();
                        long fmID1 = sdl.getProductListPerDistrPoint().getFinishingMethod().getID();
                        long fmID2 = sdlTo.getProductListPerDistrPoint().getFinishingMethod().getID();
                        if (productID1 == productID2 && sizeID1 == sizeID2 && fmID1 == fmID2) {
                            isFound = true;
                            proxyPL.setMessage(getResourceBundle().getString("msgNotCopiedDuplicateFound") + " "
                                    + sdl.getProductListPerDistrPoint().getProduct().getCode() + " / "
                                    + sdl.getProductListPerDistrPoint().getSizeDefinition().getCode() + " / "
                                    + sdl.getProductListPerDistrPoint().getFinishingMethod().getCode() + "."
                            );
                            break;
                        }
                    }
                    if (!isFound) {
                        // A failure on one line is logged and reported, and the copy continues
                        // with the remaining lines rather than aborting the whole process.
                        try {
                            // The source line and its product-list object are reused: they are
                            // re-pointed at the target before being created there, so the source
                            // objects in memory are changed.
                            sdl.setStandardDelivery(toSD);
                            sdl.setDateActive(today);
                            if (!copyDeliveryStandards) {
                                sdl.setAllAmounts(null);
                            } else {
                                // Within the same department, or when the customer uses usage
                                // standards (definition 2), the per-day amounts are copied
                                // unchanged.
                                if (!sameDepartment && !usageStandards) {
                                    // keep only the amounts for days on which the target department is delivered
                                    ArrayList<AmountPerDay> amounts = sdl.getAllAmounts();
                                    if (amounts != null) {
                                        ArrayList<AmountPerDay> newAmounts = new ArrayList<>();
                                        Iterator<AmountPerDay> it1 = amounts.iterator();
                                        while (it1.hasNext()) {
                                            AmountPerDay am = it1.next();
                                            // Example: if the target department is delivered only
                                            // on days 1 and 3, an amount for day 2 is dropped from
                                            // the copied line.
                                            if (toDip.getDepartment().isDeliveredOn(am.getDayNumber())) {
                                                newAmounts.add(am);
                                            }
                                        }
                                        sdl.setAllAmounts(newAmounts);
                                    }
                                }
                            }
                            sdl.getProductListPerDistrPoint().setDistributionPoint(toDip);
                            // The history and planning figures belong to the source point, so they
                            // start at zero on the target.
                            sdl.getProductListPerDistrPoint().setDelQtyPrevYear(0);
                            sdl.getProductListPerDistrPoint().setPrevYear(0);
                            sdl.getProductListPerDistrPoint().setPlannedDelQtyCurrentYear(0);

                            // Append after the target point's highest count sequence. The value is
                            // cast to short, so it wraps if the maximum is already 32767.
                            sdl.getProductListPerDistrPoint().setCountSequence((short) (pdProductListPerDistributionPoint.
                                    getMaxSequenceForDistributionPoint(toDip.getID()) + 1));
                            if (!copyNormStockLevels) {
                                sdl.getProductListPerDistrPoint().setAllAmounts(null);
                            }
                            // On a unique-key clash the copied line is attached to the row that
                            // already exists for the same product, size and finishing method at
                            // the target, instead of failing the line.
                            try {
                                sdl.getProductListPerDistrPoint().setID(
                                        pdProductListPerDistributionPoint.create(sdl.getProductListPerDistrPoint()));
                            } catch (UniqueConstrainedException ex) {
                                // the product already exists at the target point: link to the existing row
                                sdl.setProductListPerDistrPoint(
                                        new ProductListPerDistributionPoint(
                                                pdProductListPerDistributionPoint.getPLPDPID(
                                                        toDip.getID(),

                                                        sdl.getProductListPerDistrPoint().getProduct().getID(),
                                                        sdl.getProductListPerDistrPoint().getSizeDefinition().getID(),
                                                        sdl.getProductListPerDistrPoint().getFinishingMethod().getID()
                                                )
                                        )
                                );
                            }

                            if (copyRentalQuantities) {
                                // Adjustments are read from the source point's id, saved before it
                                // was overwritten, and merged into one adjustment on the target.
                                ArrayList<RentalQuantityAdjustment> rentalQuantities = pdRentalQuantityAdjustment.loadAll(oldPLPDP_ID);
                                if (rentalQuantities != null && rentalQuantities.size() > 0) {
                                    RentalQuantityAdjustment rqa = new RentalQuantityAdjustment();
                                    rqa.setProductListPerDistributionPoint(sdl.getProductListPerDistrPoint());
                                    rqa.setAdjustmentDate(new java.sql.Date(System.currentTimeMillis()));
                                    rqa.setRemark(getResourceBundle().getString("msgCopyfrom_another"));
                                    // Example: source adjustments of +5, -2 and +3 give a single
                                    // target adjustment of 6, carrying the first non-null reason
                                    // code.
                                    int amount = 0;
                                    for (RentalQuantityAdjustment r : rentalQuantities) {
                                        if (rqa.getReasonCode() == null) {
                                            rqa.setReasonCode(r.getReasonCode());
                                        }
                                        amount += r.getQuantity();
                                    }
                                    rqa.setQuantity(amount);
                                    pdRentalQuantityAdjustment.create(rqa);
                                }
                            }
                            if (copyTemporaryStops) {

                                ArrayList temporaryDeliveryStops = sdl.getTemporaryDeliveryStops();
                                ArrayList tempDeliveryStops = new ArrayList<>();
                                if (temporaryDeliveryStops != null) {
                                    Iterator it2 = temporaryDeliveryStops.iterator();
                                    while (it2.hasNext()) {
                                        IPOChild tds = (IPOChild) it2.next();
                                        // Flag 'I' marks each temporary stop as a new child
                                        // record, so it is inserted along with the target line.
                                        tds.setDbFlag('I');
                                        tempDeliveryStops.add(tds);
                                    }
                                }
                                // Always set, even to an empty list, so only the re-flagged stops
                                // travel with the line.
                                sdl.setTemporaryDeliveryStops(tempDeliveryStops);
                            }
                            pdStandardDeliveryLine.create(sdl);
                            proxyPL.setMessage("Create Product " + oldPLPDP.getProduct().getCode());
                        } catch (Exception ex) {
                            proxyPL.setMessage("Fail to add Product " +
                                    oldPLPDP.getProduct().getCode() + " " + ex.getMessage());
                            ExceptionHandlerServer.handleWithLogOnly(ex, "Copy Standard Deliveries");
                        }
                    }
                }
            }
        } catch (ServerArchipelException | ProcessCancelledException ex) {
            proxyPL.setMessage(ex.getMessage());
            ExceptionHandlerServer.handle(ex);
        } finally {
            // Always closes the progress listener, including on the early return for no lines.
            proxyPL.endProcess(getSession());
        }
    }

}
