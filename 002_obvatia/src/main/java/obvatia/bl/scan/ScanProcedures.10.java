package obvatia.bl.scan;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueHistory;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.Supplier;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.io.IOException;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ScanProcedures extends ScanProcesses {

    public void ragUniqueItemFromStock(boolean forRagBatch, UniqueItem uniqueitem, RagReason ragReason, boolean modifiedStock, boolean correction, ReasonCode reason) throws ServerArchipelException {
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        Date currentDate = new Date(System.currentTimeMillis());
        long time = System.currentTimeMillis();
        boolean hasResidualValueHistory = AppServer.getInstance().hasModule(getSession().getCurrentBusinessUnit().getPlant().getCode(), "RESIDUALVALUEHISTORY");
        boolean hasCleanroomBatches = AppServer.getInstance().hasModule(getSession().getCurrentBusinessUnit().getPlant().getCode(), "CLEANROOMBATCHES");

        RaggedItem rag = uniqueitem.makeRaggedItem(ragReason);

        if (forRagBatch) {
            rag.setReasonCode(uniqueitem.getUniqueItemFixedInfo().getReasonCode());
            if (uniqueitem.getLeaseWeeks() != null) {
                rag.setResidualValue(uniqueitem.getResidualValueAmount());
            }
        }
        if (correction){
            rag.setReasonCode(reason);
        }

        // set last wearer employment
        rag.setLastWearerEmploymentLink(uniqueitem.getLastWearerEmploymentLink());

        // Leased items are always charged. Otherwise the charge is dropped if the correction
        // reason or rag reason opts out, or if the item is customer-owned.
        if (uniqueitem.getLeaseWeeks() != null) {
            rag.setResValueCharged(1);
        } else if ((reason != null && reason.isChargeResidualValue() == false) || ragReason.isChargeResidualValue() == false || uniqueitem.isCustomerOwned()) {
            rag.setResValueCharged(0);
        } else {
            rag.setResValueCharged(1);
        }

        long transactionTypeID = 0;

        // set transactiontype
        if (correction) {
            transactionTypeID = 44L;
        } else if (!forRagBatch) {
            transactionTypeID = 40L;
        } else {
            transactionTypeID = 41L;
        }

        Scan scan = uniqueitem.makeScan(getSession().toUserSession(), transactionTypeID);

        // A direct rag clears the issue, wearer and distribution point from the scan. A batch rag
        // keeps them and takes over the previous stay, if there is one.
        if (!forRagBatch) {
            // clear out some Rag things from the scan-record
            scan.setIssueDate(null);
            scan.setWearerEmploymentLink(null);
            scan.setDistributionPointLink(null);
        } else {
            // get stay from prev
            if (uniqueitem.getPrevStay() != null) {
                scan.setStay(uniqueitem.getPrevStay());
            }
        }

        if (correction) {
            scan.setReasonCode(reason);
        }

        // no route
        scan.setRoute(null);

        // no days late
        scan.setDaysLate(0);

        // set customerOwned
        scan.setCustomerOwned(uniqueitem.isCustomerOwned());

        // Status The functional Status
        scan.setStatus(getStatus("40"));

        OutOfStockHistory history = null;

        // create outofstockhistory if in stock
        StockReservationPerGrade srg = null;
        // Stock bookkeeping happens only for items that currently sit on a stock room location.
        // Without one, srg and history stay null and the stock transaction is skipped.
        if (uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
            history = uniqueitem.makeOutOfStockHistory(getSession().getCurrentBusinessUnit(), ragReason);
            // set the correct reasonCode on UniqueItem
            history.setReasoncode(uniqueitem.getUniqueItemFixedInfo().getReasonCode());

            if (correction) {
                history.setReasoncode(reason);
            }

            // load srg-record
            srg = (StockReservationPerGrade) pdStockReservationPerGrade.getStockReservationPerGrade(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom().getID(), uniqueitem.getProduct().getID(), uniqueitem.getSizeDefinition().getID(), uniqueitem.isCustomerOwned(), (uniqueitem.getRelatedCustomer() == null ? 0 : uniqueitem.getRelatedCustomer().getID()), uniqueitem.getUniqueItemFixedInfo().getQualityGrade().getID());
            if (srg != null) {
                ArrayList woList = pdWorkOrder.getWorkOrdersForSRG(srg.getID());

                // decrease number in stock
                stockRoomService.createOrStoreStockQuantity(srg.getID(), uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getID(), -1, !modifiedStock);

                if (correction) {
                    StockQuantity sq = new StockQuantity();
                    sq.setStockReservationPerGrade(srg);
                    sq.setStockRoomLocation(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation());
                    pdStockQuantity.load(sq);

                    // For a correction, an outstanding stock difference on the location is
                    // adjusted by 1. A null or zero difference is left untouched.
                    if (sq.getStockDifference() != null && sq.getStockDifference().longValue() != 0) {
                        pdStockQuantity.updateStockDifference(sq, 1);
                    }

                }

                // recalculate reservations when the plant setting asks for it
                try {

                    int settingRECALCSTOCKRESERVAFTERRAG = 0;
                    settingRECALCSTOCKRESERVAFTERRAG = AppServer.getInstance().getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "RECALCSTOCKRESERVAFTERRAG");

                    if (settingRECALCSTOCKRESERVAFTERRAG == 1) {
                        if (pdStockRoom.isStockRegisterPicking(srg.getID()) == false) {
                            garmentService.recalculateReservations(null, woList, false, null);
                        }
                    }
                } catch (Exception exc) {
                    ExceptionHandlerServer.addToLog(ABSUtil.getPrintStackTrace(0, -1) + exc.getMessage());
                }
            }

            // decrease stockvalue, only if new garment
            if (srg != null && stockRoomService.hasModuleFifoValuation() && !uniqueitem.isCustomerOwned() && uniqueitem.getUniqueItemFixedInfo().getQualityGrade().isNewGarment()) {
                stockRoomService.decreaseStockValueFifo(srg, 1L, 3, null, null, null);
            }
        }

        // create outofcirculationhistory on ragitem of rentgarment
        OutOfCirculationHistory history2 = null;
        // Circulation history is written only for leased items.
        if (uniqueitem.getLeaseWeeks() != null) {
            history2 = new OutOfCirculationHistory();

            history2.setProcessBusinessUnit(getSession().getCurrentBusinessUnit());
            history2.setForBusinessUnit(rag.getBusinessUnit());

            history2.setUniqueItem(uniqueitem);

            // OutOfCircDate Datum en tijd van uit zijn verdwijnen uit de voorraad
            history2.setOutOfCircDate(timestamp);

            // InCircDate Datum en tijd waarop het gekocht of afgeschreven is.
            if (forRagBatch) {
                history2.setInCircDate(rag.getFirstIssueDate());
            } else {
                history2.setInCircDate(rag.getLastIssueDate());
            }

            // get reasonCode
            history2.setReasonCode(rag.getReasonCode());

            // Quantity Aantal garderobegoederen dat uit voorraad verdwijnt met deze reden
            history2.setQuantity(1);

            // OutOfCircYear Jaar en weeknummer waarin het uuit voorraad verdwijnt
            history2.setOutOfCircYear(ABSUtil.getYearNumberOfWeek(currentDate));
            // OutOfCircWeek Jaar en weeknummer waarin het uuit voorraad verdwijnt
            history2.setOutOfCircWeek(ABSUtil.getWeekNumber(currentDate));

            // OutOfCircDay dag van week
            history2.setOutOfCircDay(ABSUtil.getABSDayOfWeek(currentDate));

            // WeeksInUsePrevIssue Het verschil tussen ‘in’ productiedatum en ‘uit’ productiedatum
            history2.setWeeksInUsePrevIssue((int) ABSUtil.roundUp((double) uniqueitem.getUniqueItemFixedInfo().getDaysInCircPrevIssue() / (double) 7));

            // EndDateFullRent het creatiedatum van deze record plus het aantal weken op full rent
            history2.setEndDateFullRent(rag.getEndDateFullRent());

            // TheoreticalPercentage This is the other residuale percentage - theoretical
            history2.setTheoreticalPercentage(uniqueitem.getResidualValue());
            // EnteredPercentage This is the percentage the user enter on screen
            history2.setEnteredPercentage(0.0);
            // ToBeChargePercentage This is the percentage this record will finally be calculated with
            history2.setToBeChargePercentage(uniqueitem.getResidualValue());

            // ragReason set ragReasn
            history2.setRagReason(rag.getRagReason());

            // Customer
            history2.setCustomer(uniqueitem.getLastCustomer());
            // Falls back to the related customer when the item has no last customer.
            if (history2.getCustomer() == null) {
                history2.setCustomer(uniqueitem.getRelatedCustomer());
            }

            // set status
            history2.setStatus(5);

            //WearerEmployment
            if (uniqueitem.getLastWearerEmploymentLink() != null) {
                WearerEmployment we = new WearerEmployment(uniqueitem.getLastWearerEmploymentLink().getID());
                history2.setWearerEmployment(we);
            }

            // DistributionPoint
            history2.setDistributionPoint(uniqueitem.getLastDistributionPoint());

            // lees de eerste distrpoint van de klant als het nog null is
            if (history2.getDistributionPoint() == null && history2.getCustomer() != null) {
                history2.setDistributionPoint(pdDistributionPoint.getFirstDistributionPointOfCustomer(history2.getCustomer().getID()));
            }

            history2.setProduct(new Product(rag.getProductLink().getID()));
            history2.setSizeDefinition(new SizeDefinition(rag.getSizeDefinitionLink().getID()));
            history2.setWorkstationCode(getSession().getWorkstationCode());

            // extra velden
            history2.setCustomerOwned(rag.isCustomerOwned());
            history2.setCustomerRelated(rag.getRelatedCustomer() != null);
            history2.setResidualValue(uniqueitem.getResidualValueAmount());
            history2.setAmount(uniqueitem.getResidualValueAmount());
            history2.setCurrency(uniqueitem.getUniqueItemFixedInfo().getCurrency());
            if (uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
                history2.setStockRoom(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom());
            }

            // barcode
            history2.setPrimaryID(uniqueitem.getPrimaryID());

            // set the charge type
            history2.setChargeType(3);

            // set actual rowcode + location code on history
            if (uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
                history2.setRowCode(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getRowCode());
                history2.setLocationCode(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getLocationCode());
            }

            // This overwrites the reason code set from rag earlier, so a correction reason does
            // not reach this record.
            history2.setReasonCode(uniqueitem.getUniqueItemFixedInfo().getReasonCode());
        }

        // create raggeditem en remove uniqueitem en maak scan-record
        pdRaggedItem.create(rag);
        pdScan.create(scan);

        // Cleanroom contents must be updated while the unique item still exists, before the remove
        // below.
        if (hasCleanroomBatches) {
            updateCleanroomBatchContentForUniqueItem(uniqueitem, rag);
        }
        // The unique item is removed only after the ragged item and scan exist and cleanroom
        // contents have been repointed to rag's ID. Moving this earlier would lose the source data
        // those steps read.
        pdUniqueItem.remove(uniqueitem.getID());

        if (srg != null) {
            // create stocktransaction record
            long stockTransactionID = stockRoomService.createOrStoreStockTransaction(srg.getID(), (correction ? reason.getID() : uniqueitem.getUniqueItemFixedInfo().getReasonCode().getID()), -1, true, transactionTypeID, false, new Date(time), new Timestamp(time), uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getID(), -1, 0, 0, null, 0, 0, rag.getID(), -1, "");
            // transactionTypeID is always 40, 41 or 44 at this point, so this condition is always
            // true.
            if (transactionTypeID == 41L || transactionTypeID == 40L || transactionTypeID == 44L) {
                // update to perform recalcs
                pdStockTransaction.updateStockTransaction(stockTransactionID, transactionTypeID, srg.getID());
            }
        }

        // create outofstockhistory
        if (history != null) {
            pdOutOfStockHistory.create(history);
        }

        if (history2 != null) {
            pdOutOfCirculationHistory.create(history2);
        }

        // cleanup res-value history
        if (hasResidualValueHistory) {
            // Condition type and operator codes are passed to SelectionCriteria as they stand.
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("UNIQUEITEM_LINK_ID", 1, uniqueitem.getID(), 9);
            ArrayList<ResidualValueHistory> list = pdResidualValueHistory.getCollection(sc);
            ResidualValueHistory rvh = null;
            if (list != null && list.size() > 0) {
                rvh = list.get(0);
                // Resetting the ID makes create() below insert a new history row copied from the
                // first existing one, rather than changing it. Type 4 with amount 0 records that
                // the value ended at ragging.
                rvh.setID(0);
                rvh.setCalculationDate(timestamp);
                rvh.setTransactionType(4);
                rvh.setYear(ABSUtil.getYearNumberOfWeek(currentDate));
                rvh.setWeek(ABSUtil.getWeekNumber(currentDate));
                rvh.setResidualValueAmount(0.0);
            } else {
                rvh = new ResidualValueHistory();
                rvh.setUniqueItemLink(new UniqueItemLink(uniqueitem.getID()));
                if (uniqueitem.getProduct() != null) {
                    rvh.setProductLink(new ProductLink(uniqueitem.getProduct().getID()));
                }
                if (uniqueitem.getSizeDefinition() != null) {
                    rvh.setSizeDefinitionLink(new SizeDefinitionLink(uniqueitem.getSizeDefinition().getID()));
                }
                rvh.setFinishingMethod(uniqueitem.getFinishingMethod());
                rvh.setCalculationDate(timestamp);
                rvh.setTransactionType(4);
                rvh.setYear(ABSUtil.getYearNumberOfWeek(currentDate));
                rvh.setWeek(ABSUtil.getWeekNumber(currentDate));
                rvh.setBaseCalculationWeeks(0);
                rvh.setReplacementPriceType((byte) 1);
                rvh.setDefinitionType((byte) 1);
                rvh.setReplacementPrice(0);
                if (uniqueitem.getCustomer() != null) {

                    ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomerForResValue(new Date(System.currentTimeMillis()), uniqueitem.getCustomer().getID(), uniqueitem.getProduct().getID(), uniqueitem.getSizeDefinition().getID(), (uniqueitem.getFinishingMethod() != null ? uniqueitem.getFinishingMethod().getID() : -1));
                    ResidualValueScheme rvs = null;
                    if (plpc != null) {
                        rvs = plpc.getResidualValueScheme();
                        pdResidualValueScheme.load(rvs);
                    }
                    if (rvs != null) {
                        rvh.setCalculationBasis(rvs.getCalculationBasis());
                    }
                }
                rvh.setResidualValuePercentage(0.0);
                rvh.setResidualValueAmount(0.0);
                rvh.setCurrency(uniqueitem.getUniqueItemFixedInfo().getCurrency());
                // Days in circulation become whole weeks, rounded up: 10 days gives 2 weeks, 14
                // days gives 2 and 15 gives 3.
                rvh.setCalculationWeeks((int) ABSUtil.roundUp((double) uniqueitem.getUniqueItemFixedInfo().getDaysInCircPrevIssue() / (double) 7));
                rvh.setWeeksInCirc((int) ABSUtil.roundUp((double) uniqueitem.getUniqueItemFixedInfo().getDaysInCircPrevIssue() / (double) 7));
                // Weeks on stock combine the stored previous stock days with the days since the
                // last on-stock date. For example, 5 + 4 = 9 days gives 2 weeks.
                rvh.setWeeksOnStock((int) ABSUtil.roundUp((double) ((double) uniqueitem.getUniqueItemFixedInfo().getDaysInStockPrevious() + (double) ABSUtil.getDaysBetween(currentDate, uniqueitem.getUniqueItemFixedInfo().getLastOnStockDate())) / (double) 7));
                rvh.setWashes(uniqueitem.getWashesTotal());
            }
            pdResidualValueHistory.create(rvh);
        }
    }

    /**
     * Completed batches (status 2) keep their content lines, repointed in one update to the ragged
     * item. Other batches have the item's lines deleted.
     */
    private void updateCleanroomBatchContentForUniqueItem(UniqueItem uniqueitem, RaggedItem rag) throws ServerArchipelException {
        List<CleanroomBatch> cleanroomBatchList = pdCleanroomBatch.getCleanroomBatchForUniqueItem(uniqueitem.getID());
        List<Long> cleanroomBatchCompletedIdList = new ArrayList<Long>();

        for (CleanroomBatch cleanroomBatch : cleanroomBatchList) {

            if (cleanroomBatch.getBatchStatus() == 2) {
                cleanroomBatchCompletedIdList.add(cleanroomBatch.getID());
            } else {
                //Status not completed
                updateCleanroomBatchWhenStatusIsNotCompleted(uniqueitem, cleanroomBatch);
            }
        }

        if (!cleanroomBatchCompletedIdList.isEmpty()) {
            pdCleanroomBatchContent.updateCleanroomBatchContentForUniqueItem(uniqueitem.getID(), rag.getID(), cleanroomBatchCompletedIdList);
        }
    }

    /**
     * After deleting the item's lines, a batch customer is removed only when neither count records
     * nor unique-item records still refer to it.
     */
    private void updateCleanroomBatchWhenStatusIsNotCompleted(UniqueItem uniqueitem, CleanroomBatch cleanroomBatch) throws ServerArchipelException {
        List<Long> cleanroomBatchCustomerList = pdCleanroomBatchContent.getCleanroomBatchCustomerForUniqueItem(uniqueitem.getID(), cleanroomBatch.getID());

        pdCleanroomBatchContent.deleteCleanroomBatchContentForUniqueItem(uniqueitem.getID(), cleanroomBatch.getID());

        // The customer IDs are read before the delete, because they can no longer be found once
        // the content lines are gone.
        for (long cleanroomBatchCustomerId : cleanroomBatchCustomerList) {
            boolean areStillCountsConnectedToCustomer = pdCleanroomBatchCountContent.areStillRecordsForCleanroomBatchCustomer(cleanroomBatchCustomerId);
            boolean areStillUniqueItemsConnectedToCustomer = pdCleanroomBatchContent.areStillRecordsForCleanroomBatchCustomer(cleanroomBatchCustomerId);

            if (!areStillCountsConnectedToCustomer && !areStillUniqueItemsConnectedToCustomer) {
                pdCleanroomBatchCust.remove(cleanroomBatchCustomerId);
            }
        }
    }

    /**
     * Only batches that are not completed are cleaned. Completed ones keep their history
     * untouched.
     */
    private void updateCleanroomBatchContentForReturnedToStockItem(UniqueItem uniqueitem) throws ServerArchipelException {
        List<CleanroomBatch> cleanroomBatchList = pdCleanroomBatch.getCleanroomBatchForUniqueItem(uniqueitem.getID());

        for (CleanroomBatch cleanroomBatch : cleanroomBatchList) {
            if (cleanroomBatch.getBatchStatus() != 2) { //Status not completed
                updateCleanroomBatchWhenStatusIsNotCompleted(uniqueitem, cleanroomBatch);
            }
        }
    }

    /**
     * Rags a quantity of non-unique stock. When storeNonUniqueLoc is set, the quantity is taken
     * from the given location, otherwise from the reservation total.
     */
    public void ragNonUniqueItemFromStock(long stockRoomID, boolean customerOwned, long customerID, long productID, long supplierID, long sizeID, long gradeID, long ragReasonID, int quantity, long reasonCodeID, boolean storeNonUniqueLoc, long locationID, long stockResGradeID) throws ServerArchipelException {
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        OutOfStockHistory history = new OutOfStockHistory();

        history.setProcessedBusinessUnit(getSession().getCurrentBusinessUnit());
        history.setStockroom(new StockRoom(stockRoomID));
        history.setUniqueitem(null);
        history.setOutOfStockDate(timestamp);
        history.setQuantity(quantity);
        history.setProduct(new Product(productID));
        history.setSizeDefinition(new SizeDefinition(sizeID));
        history.setQualityGrade(new QualityGrade(gradeID));
        history.setCustomerOwned(customerOwned);
        history.setRelatedCustomer((customerID > 0 ? new Customer(customerID) : null));

        // add date -- ORS
        Calendar calendar = Calendar.getInstance();
        history.setOutOfStockYear(ABSUtil.getYearNumberOfWeek(calendar.getTime()));
        history.setOutOfStockWeek(ABSUtil.getWeekNumber(calendar.getTime()));
        history.setOutOfStockDay(ABSUtil.fromJavaToABSDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK)));

        history.setRagReason(new RagReason(ragReasonID));
        if (supplierID > 0) {
            history.setSupplier(new Supplier(supplierID));
        } else {
            history.setSupplier(null);
        }
        history.setReasoncode(new ReasonCode(reasonCodeID));

        // load stockreservationpergrade
        StockReservationPerGrade srg = new StockReservationPerGrade(stockResGradeID);
        pdStockReservationPerGrade.load(srg);

        // srg was just constructed, so this check is always true; the stock-side steps below run
        // even when the load finds no record.
        if (srg != null) {

            if (storeNonUniqueLoc == false) {

                // get the qty-nonuniques of punching in stock
                srg.setQtyNonUnique(srg.getQtyNonUnique() - quantity);
                if (srg.getQtyNonUnique() < 0) {
                    srg.setQtyNonUnique(0);
                }

                pdStockReservationPerGrade.store(srg);
            } else {

                StockQuantity sq = new StockQuantity();
                sq.setStockReservationPerGrade(new StockReservationPerGrade(stockResGradeID));
                sq.setStockRoomLocation(new StockRoomLocation(locationID));
                pdStockQuantity.load(sq);

                // get the qty-nonuniques of punching in stock - previous location
                sq.setQtyNonUnique(sq.getQtyNonUnique() - quantity);
                if (sq.getQtyNonUnique() < 0) {
                    sq.setQtyNonUnique(0);
                }

                pdStockQuantity.store(sq);

            }

            // recalculate reservations of the workorders for this stock reservation when the plant setting asks for it
            try {

                int settingRECALCSTOCKRESERVAFTERRAG = 0;
                settingRECALCSTOCKRESERVAFTERRAG = AppServer.getInstance().getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "RECALCSTOCKRESERVAFTERRAG");
                ArrayList woList = pdWorkOrder.getWorkOrdersForSRG(srg.getID());

                if (settingRECALCSTOCKRESERVAFTERRAG == 1) {
                    if (pdStockRoom.isStockRegisterPicking(srg.getID()) == false) {
                        garmentService.recalculateReservations(null, woList, false, null);
                    }
                }
            } catch (Exception exc) {
                ExceptionHandlerServer.addToLog(ABSUtil.getPrintStackTrace(0, -1) + exc.getMessage());
            }

            long time = System.currentTimeMillis();

            // create stocktransaction record
            long transactionTypeID = 40L;
            // Here the quantity is negated, while the FIFO decrease below uses it positive.
            long stockTransactionID = stockRoomService.createOrStoreStockTransaction(srg.getID(), reasonCodeID, -quantity, false, transactionTypeID, false, new Date(time), new Timestamp(time), locationID, -1, 0, 0, null, 0, 0, -1, -1, "");
            // update to perform recalcs
            pdStockTransaction.updateStockTransaction(stockTransactionID, transactionTypeID, srg.getID());

            // get quality-grade
            pdQualityGrade.loadInfo(srg.getQualityGrade());

        }

        // decrease stockvalue, only if new garment
        if (stockRoomService.hasModuleFifoValuation() && !customerOwned && srg.getQualityGrade().isNewGarment()) {
            stockRoomService.decreaseStockValueFifo(srg, quantity, 3, null, null, null);
        }

        pdOutOfStockHistory.create(history);
    }

    /**
     * Writes the warning at log priority 2. A log write failure is logged and swallowed.
     */
    private void showWarningMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message) {
        try {
            proxyPL.setWarningMessage(message);
            addToLog(fw, message, 2);
        } catch (IOException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_into_log"));
        }
    }

    /**
     * Errors use log priority 3 and normal messages priority 1.
     */
    private void showMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message, boolean error) {
        try {
            if (error) {
                proxyPL.setErrorMessage(message);
                addToLog(fw, message, 3);
            } else {
                proxyPL.setMessage(message);
                addToLog(fw, message, 1);
            }
        } catch (IOException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_into_log"));
        }
    }

    /**
     * Log file errors from the server are logged and swallowed, so only IOException reaches the
     * caller.
     */
    private void addToLog(ScheduledProcessLogFile fw, String message, int priority) throws IOException {
        try {
            fw.addMessageLinePlusNewLine(message, priority);
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
    }
}
