package obvatia.bl.scan;
import obvatia.bl.ServerMgr;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ScanProcedures extends ScanProcesses {

    public void returnToStockUniqueItem(UniqueItem uniqueitem, SizeDefinition prevSize, double enteredPercentage, double calculatedPercentage, int normLifeTime, QualityGrade prevQuality,
            ArrayList scanFlags, boolean createWearerGarmBudgetTrans, ProductListPerCustomer plpc, int action, long replacementWorkOrderID, int residualValueHistoryTransactionType) throws ServerArchipelException {

        // If the setting cannot be read, the error is only logged and 0 is used.
        int settingOutOfCircHistOpn = 0;
        try {
            settingOutOfCircHistOpn = AppServer.getInstance().getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "OUTOFCIRCHISTORYTOPN");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, new StringBuilder(String.valueOf(res.getString("Error_setting"))).append("OUTOFCIRCHISTORYTOPN").toString());
            settingOutOfCircHistOpn = 0;
        }

        // setting and variables used in several modules
        boolean hasResidualValueHistory = AppServer.getInstance().hasModule(getSession().getCurrentBusinessUnit().getPlant().getCode(), "RESIDUALVALUEHISTORY");
        boolean isCustomerEUT = AppServer.getInstance().getDatabaseCode().equalsIgnoreCase("EUT");
        boolean hasVariableServices = AppServer.getInstance().hasModule(getSession().getCurrentBusinessUnit().getPlant().getCode(), "VARIABLESERVICES");
        boolean hasCleanroomBatches = AppServer.getInstance().hasModule(getSession().getCurrentBusinessUnit().getPlant().getCode(), "CLEANROOMBATCHES");
        boolean isCustomerOwned = false;
        // if VARIABLESERVICES is licensed check if item is COG belonging
        if (hasVariableServices) {
            isCustomerOwned = pdUniqueItem.isUniqueItemCOG(uniqueitem.getID());
        }

        // EUT databases get a delivery scan before the return.
        if (isCustomerEUT)
            createDeliveryScanBeforeReturnToStockUniqueItem(uniqueitem, -1);

        // updating ORPackStatus
        pdUniqueItem.updateORPackStatus(uniqueitem);

        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        Date currentDate = new Date(System.currentTimeMillis());

        boolean pool = (uniqueitem.getPoolItem() == 1) ? true : false;
        // The old business unit is kept before it is reassigned, because the history and the
        // garment dispenser transaction are booked for the unit the item came from.
        BusinessUnit oldBusinessUnit = uniqueitem.getBusinessUnit();

        // Passive stock items in a database with unique garment IDs across units go to the unit
        // that manages their stock room; all other items go to the session's current unit.
        if ((uniqueitem.getProduct().isRecordPassiveStock()) && (AppServer.getInstance().isDatabaseSettingsOverAllUniqueGarmentID())) {
            uniqueitem.setBusinessUnit(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom().getManagedByBU());
        } else {
            uniqueitem.setBusinessUnit(getSession().getCurrentBusinessUnit());
        }

        // Previous status must be captured before the status is overwritten; every later branch
        // reads getPrevStatus.
        uniqueitem.setPrevStatus(uniqueitem.getStatus());
        uniqueitem.setStatus(getStatus("10"));
        uniqueitem.setStatusChangeDate(timestamp);

        // Previous stay is saved before the stay becomes "returned to stock".
        uniqueitem.setPrevStay(uniqueitem.getStay());
        uniqueitem.setStayChangeDate(timestamp);
        uniqueitem.setStay(new Stay(AppServer.getInstance().getStayID(1, 10, getSession().getLocale()))); // returned to stock

        // If the leaseWeeks are 0 it is difficult to know whether the item is on lease or not -> Null the leaseWeeks if 0.
        if (uniqueitem.getLeaseWeeks() != null && uniqueitem.getLeaseWeeks().intValue() == 0)
            uniqueitem.setLeaseWeeks(null);

        long transactionTypeID = 0;
        // The transaction type follows the previous status: 30 gives 16, 25 or 10 give 412, 70
        // gives 18, and any other status gives 15. The stock update and the scan both use this
        // value.
        if (uniqueitem.getPrevStatus().getCode().equals("30")) {
            transactionTypeID = 16L;
        } else if (uniqueitem.getPrevStatus().getCode().equals("25") || uniqueitem.getPrevStatus().getCode().equals("10")) {
            transactionTypeID = 412L;
        } else if (uniqueitem.getPrevStatus().getCode().equals("70")) {
            transactionTypeID = 18L;
        } else {
            transactionTypeID = 15;
        }

        // create scan
        Scan scan = uniqueitem.makeScan(getSession().toUserSession(), transactionTypeID);
        scan.setIssueDate(null);
        scan.setDaysLate(0);
        scan.setReasonCode(uniqueitem.getUniqueItemFixedInfo().getReasonCode());
        scan.setRoute(null);
        scan.setCustomerOwned(uniqueitem.isCustomerOwned());

        // determine residual value of garment on customer when customer had residualvaluehistory
        double replacementPrice = contractService.calculateActualReplacementPrice(plpc, uniqueitem.getUniqueItemFixedInfo());
        ArrayList residualValue = null;

        // For calculation basis 3 the residual value comes from actual weeks in use; element 0 of
        // the result is later read as the amount. For any other basis, residualValue stays null
        // and must not be read.
        if (hasResidualValueHistory && plpc != null) {
            ResidualValueScheme rvs = plpc.getResidualValueScheme();
            if (rvs.getCalculationBasis() == 3) {
                residualValue = calculateResidualValueActualWeeksInUse(rvs, uniqueitem, replacementPrice, null, true, true);
            }
        }

        // make out of circulation history
        OutOfCirculationHistory history = null;

        // History is only made for items that were at a customer; previous status 25 or 10 means
        // the item was already out of circulation, so no new out-of-circulation record is written.
        if ((uniqueitem.getCustomer() != null) && (!uniqueitem.getPrevStatus().getCode().equals("25")) && (!uniqueitem.getPrevStatus().getCode().equals("10"))) {
            history = new OutOfCirculationHistory();
            history.setProcessBusinessUnit(getSession().getCurrentBusinessUnit());
            history.setForBusinessUnit(oldBusinessUnit);
            history.setUniqueItem(uniqueitem);
            history.setOutOfCircDate(timestamp);
            history.setInCircDate(uniqueitem.getUniqueItemFixedInfo().getFirstIssueDate());
            history.setReasonCode(uniqueitem.getUniqueItemFixedInfo().getReasonCode());
            history.setQuantity(1);

            Calendar calendar = Calendar.getInstance();
            history.setOutOfCircYear(ABSUtil.getYearNumberOfWeek(calendar.getTime()));
            history.setOutOfCircWeek(ABSUtil.getWeekNumber(calendar.getTime()));
            history.setOutOfCircDay(ABSUtil.fromJavaToABSDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK)));

            // Days are converted to whole weeks by rounding, e.g. 17 days / 7 = 2.43, stored as 2;
            // 18 days gives 2.57, stored as 3.
            history.setWeeksInUsePrevIssue((int) ABSUtil.round((double) (uniqueitem.getUniqueItemFixedInfo().getDaysInCircPrevIssue()) / 7, 0));
            // Weeks in this issue run from the last issue date to today and must be computed
            // before the days-in-circulation counter is updated further down.
            history.setWeeksInUseThisIssue((int) ABSUtil.round((double) (ABSUtil.getDaysBetween(uniqueitem.getUniqueItemFixedInfo().getLastIssueDate(), currentDate)) / 7, 0));
            history.setNormLifeTime(normLifeTime);
            history.setEndDateFullRent(uniqueitem.getUniqueItemFixedInfo().getEndDateFullRent());

            if (uniqueitem.getLeaseWeeks() == null) {
                history.setTheoreticalPercentage(calculatedPercentage);
                history.setEnteredPercentage(enteredPercentage);
                history.setToBeChargePercentage(enteredPercentage);
            } else { // On lease -> No residualValue -> Theoretical percentage = residualValue.
                history.setTheoreticalPercentage(uniqueitem.getResidualValue());
                history.setEnteredPercentage(0);
                history.setToBeChargePercentage(0);
            }
            history.setRagReason(null);

            if (pool == false)
                history.setCustomer(uniqueitem.getCustomer());
            else {
                if (((UniqueItemPool) uniqueitem).getDistributionPoint() != null) {
                    history.setCustomer(((UniqueItemPool) uniqueitem).getDistributionPoint().getDepartment().getCustomer());
                } else if (((UniqueItemPool) uniqueitem).getLastDistributionPointLink() != null) {
                    history.setCustomer(((UniqueItemPool) uniqueitem).getLastDistributionPointLink().getDepartmentLink().getCustomerLink().getCustomer());
                } else {
                    history.setCustomer(uniqueitem.getRelatedCustomer());
                }
            }
            // Items on lease get status 4 and skip the residual value charge rules below.
            if (uniqueitem.getLeaseWeeks() != null) { // On lease hist Out of circ created with status 4
                history.setStatus(4);
            } else if (((history.getReasonCode() == null) || (history.getReasonCode().isChargeResidualValue() == true)) && ((pool == true) || ((((UniqueItemNonPool) uniqueitem).getWearerInventory().getLossChargeDate() == null) && (uniqueitem.getUniqueItemFixedInfo().getLossChargeDate() == null)))
                    && (uniqueitem.isCustomerOwned() == false) && (!(getChargeResValueForGrade() != 0 && plpc != null && plpc.isChargeResValueNewOnly() && (!prevQuality.isNewGarment())))) {
                history.setStatus(0);
            } else {
                history.setStatus(1);
            }

            if (pool == false) {
                history.setWearerEmployment(((UniqueItemNonPool) uniqueitem).getWearerEmployment());
                history.setDistributionPoint(((UniqueItemNonPool) uniqueitem).getWearerEmployment().getDistributionPoint());
            } else {
                history.setWearerEmployment(null);
                if (((UniqueItemPool) uniqueitem).getDistributionPoint() != null) {
                    history.setDistributionPoint(((UniqueItemPool) uniqueitem).getDistributionPoint());
                } else if (((UniqueItemPool) uniqueitem).getLastDistributionPointLink() != null) {
                    history.setDistributionPoint(((UniqueItemPool) uniqueitem).getLastDistributionPointLink().getDistributionPoint());
                } else if (uniqueitem.getRelatedCustomer() != null) {
                    // Falls back to the last distribution point of the customer's last department
                    // when neither the current point nor the last link is set.
                    history.setDistributionPoint(new DistributionPoint(pdCustomer.getLastDistibutionOfLastDepartment(uniqueitem.getRelatedCustomer().getID()))); // When no distribution-point could be
                    // found we use the last one from the customer
                }
            }
            history.setInvoiceHeaderID(0);
            history.setProduct(uniqueitem.getProduct());
            history.setSizeDefinition(prevSize);
            history.setWorkstationCode(getSession().getWorkstationCode());
            history.setCustomerOwned(uniqueitem.isCustomerOwned());
            history.setCustomerRelated(uniqueitem.getRelatedCustomer() != null);
            history.setQualityGrade(uniqueitem.getUniqueItemFixedInfo().getQualityGrade());
            if (!hasResidualValueHistory) {
                history.setAmount(0);
            } else {
                history.setResidualValue(replacementPrice);
                // The customer's currency is loaded on demand because its decimals set the
                // rounding of the amount.
                if (uniqueitem.getCustomer().getCurrency() == null)
                    uniqueitem.getCustomer().setCurrency(pdCustomer.getCustomerCurrency(uniqueitem.getCustomer().getID()));
                // The amount is the replacement price times the entered percentage, rounded to the
                // currency decimals, e.g. 40.00 * 25 / 100 = 10.00. For calculation basis 3 it is
                // replaced by the weeks-in-use value.
                history.setAmount(ABSUtil.round(replacementPrice * enteredPercentage / 100, uniqueitem.getCustomer().getCurrency().getDecimals()));
                if (plpc != null) {
                    ResidualValueScheme rvs = plpc.getResidualValueScheme();
                    if (rvs.getCalculationBasis() == 3)
                        history.setAmount(((Double) residualValue.get(0)).doubleValue());
                }
                history.setCurrency(uniqueitem.getCustomer().getCurrency());
            }

            if (uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
                history.setStockRoom(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom());
                history.setRowCode(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getRowCode());
                history.setLocationCode(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getLocationCode());
                history.setAreaCode(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getAreaCode());
            }
            history.setChargeType(1); // Returned to stock
            history.setPrimaryID(uniqueitem.getPrimaryID());
            history.getCustomer().setScansOnDeliveryNote(pdCustomer.getScansOnDeliveryNoteForCustomer(history.getCustomer().getID()));
            // The packing note ID is -999 when the customer lists returned-to-stock items or the
            // OUTOFCIRCHISTORYTOPN setting is 1; otherwise it is -1.
            if (history.getCustomer().isReturnedToStockItems() || (settingOutOfCircHistOpn == 1)) {
                history.setPackingNoteID(-999);
            } else {
                history.setPackingNoteID(-1);
            }
            if (history.getCustomer() != null)
                history.setInvoicedBusinessUnit(pdProduct.getInvoiceBusinessUnit(history.getCustomer().getID(), history.getProduct().getID(), true, false));
            else
                history.setInvoicedBusinessUnit(pdProduct.getInvoiceBusinessUnit(-1, history.getProduct().getID(), true, false));
        }

        // residualvalueHistory first undo rag transactions if necessary
        // Undo rag residual value transaction
        scanService.undoRagResidualValueHistory(uniqueitem, plpc, history, residualValueHistoryTransactionType, enteredPercentage, calculatedPercentage);

        uniqueitem.setPlannedDeliveryDate(null);

        uniqueitem.setLastInScanDate(null);
        uniqueitem.setLastOutScanDate(null);
        uniqueitem.setLastScanDate(timestamp);

        // The last distribution point or wearer employment link is recorded before the live link
        // is cleared, so later lookups can still find the previous owner.
        if (pool) {
            // Add lastdistributionpointlink
            if (((UniqueItemPool) uniqueitem).getDistributionPoint() != null) {
                ((UniqueItemPool) uniqueitem).setLastDistributionPointLink(new DistributionPointLink(((UniqueItemPool) uniqueitem).getDistributionPoint().getID()));
            }

            ((UniqueItemPool) uniqueitem).setDistributionPoint(null);

        } else {
            if (uniqueitem instanceof UniqueItemNonPool) {
                // Add lastwearerEmploymentLink
                uniqueitem.setLastWearerEmploymentLink(new WearerEmploymentLink((((UniqueItemNonPool) uniqueitem).getWearerEmployment()).getID()));
            }

        }

        uniqueitem.setDeliveryFromStock(false);
        uniqueitem.setPoolItem(0);

        // update last on stock date and days in circulation
        uniqueitem.getUniqueItemFixedInfo().setLastOnStockDate(currentDate);
        uniqueitem.getUniqueItemFixedInfo().setDaysInStockPrevious(0);
        // Days in this issue are added to the running total; the last issue date is left unchanged
        // here.
        uniqueitem.getUniqueItemFixedInfo().setDaysInCircPrevIssue(uniqueitem.getUniqueItemFixedInfo().getDaysInCircPrevIssue() + (ABSUtil.getDaysBetween(uniqueitem.getUniqueItemFixedInfo().getLastIssueDate(), currentDate)));

        // Residualvalueamount is -999 for customers without residualvaluehistory
        if (!hasResidualValueHistory)
            uniqueitem.setResidualValueAmount(-999); // Not applicable
        else {
            // When the scheme resets on reissue, the stored residual amount is zeroed. Otherwise
            // the amount is either the weeks-in-use value or the calculated percentage of the
            // replacement price, e.g. 30 * 50.00 / 100 = 15.00.
            if (plpc != null && plpc.getResetRvUponReissue() == 1) {
                uniqueitem.setResidualValueAmount(0);
            } else {
                ResidualValueScheme rvs = (plpc != null) ? plpc.getResidualValueScheme() : null;
                if (rvs != null && rvs.getCalculationBasis() == 3)
                    uniqueitem.setResidualValueAmount(((Double) residualValue.get(0)).doubleValue());
                else
                    uniqueitem.setResidualValueAmount((calculatedPercentage * replacementPrice) / 100);
            }
            uniqueitem.setResidualValue(enteredPercentage);
        }

        // All existing flags are marked 'D' so that store removes them.
        ArrayList flags = pdUniqueItemFlag.loadAll(uniqueitem.getID(), false);
        if (flags != null) {
            Iterator it = flags.iterator();
            while (it.hasNext()) {
                UniqueItemFlag flag = (UniqueItemFlag) it.next();
                flag.setDbFlag('D');
            }
            uniqueitem.setAllUniqueItemFlags(flags);
        }
        String prevStatusCode = uniqueitem.getPrevStatus().getCode();
        int settingRouteReturnReduction = AppServer.getInstance().getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "ROUTERETURNITEMREDUCTION");

        // Wearer inventory and credit are updated only for non-pool items that were at a wearer.
        // When ROUTERETURNITEMREDUCTION is 1, items now in status 80 are excluded.
        if (!pool && uniqueitem instanceof UniqueItemNonPool && !prevStatusCode.equals("25") && !prevStatusCode.equals("10") && !prevStatusCode.equals("70")
                && (settingRouteReturnReduction != 1 || (uniqueitem.getStatus() != null && !"80".equals(uniqueitem.getStatus().getCode())))) {

            createOrUpdateWearerInvAndInvCredit(uniqueitem, plpc, action, currentDate);
        }
        if (replacementWorkOrderID > 0) { // if the uniqueItem is returned as replacement, set the workorder
            uniqueitem.setReplacementWorkOrder(new WorkOrder(replacementWorkOrderID));
        }
        if (uniqueitem.getAllUniqueItemFlags() != null && uniqueitem.getAllUniqueItemFlags().size() > 0) {
            // mark all flags as dropped
            ArrayList uiFlags = new ArrayList();
            Iterator iter = uniqueitem.getAllUniqueItemFlags().iterator();
            while (iter.hasNext()) {
                UniqueItemFlag flag = (UniqueItemFlag) iter.next();
                flag.setDbFlag('D');
                uiFlags.add(flag);
            }
            uniqueitem.setAllUniqueItemFlags(uiFlags);
        }
        // fifo-purchaseinfo
        UniqueItemFixedInfo uniqueItemFixedInfo = uniqueitem.getUniqueItemFixedInfo();
        if (AppServer.getInstance().hasModule("FIFOVALUATION") && uniqueitem.getProduct().isRecordPassiveStock() && uniqueItemFixedInfo.getQualityGrade().getStockValuationMethod() == 1) {
            // A purchase price is looked up only when none is known (zero or less); a lookup
            // failure is handled and the return continues.
            if (uniqueItemFixedInfo.getPurchasePrice() <= 0.0d) {
                try {
                    pdUniqueItemFixedInfo.getFIFOPurchaseInfoViaWO(uniqueItemFixedInfo, -1, uniqueItemFixedInfo.getIssuedByWorkOrder().getID(), uniqueitem.getProduct().getID(),
                                                                   uniqueitem.getSizeDefinition().getID(), uniqueItemFixedInfo.getQualityGrade().getID(), new Date(System.currentTimeMillis()));
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            }
        } else {
            if (uniqueItemFixedInfo.getPurchasePrice() <= 0.0d) {
                // make an attempt to get the purchase price from the default supplier
                try {
                    pdUniqueItemFixedInfo.getDefaultSupplierPurchaseInfo(uniqueItemFixedInfo, -1, uniqueitem.getProduct().getID(), uniqueitem.getSizeDefinition().getID(), new Date(
                            System.currentTimeMillis()));
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            }
        }

        // The item is stored before the route, non-pool row, scan and histories are written.
        pdUniqueItem.store(uniqueitem);
        if (hasCleanroomBatches)
            updateCleanroomBatchContentForReturnedToStockItem(uniqueitem);
        // Scan, route removal and web service transaction happen only when the item actually left
        // circulation.
        if (uniqueitem.getPrevStatus() != null && !uniqueitem.getPrevStatus().getCode().equals("25") && !uniqueitem.getPrevStatus().getCode().equals("10")) {
            long webServiceTransactionID = pdUniqueItem.createWebServiceTransaction(uniqueitem, "D", -1);
            // maybe delete route
            UniqueItemRoute uir = new UniqueItemRoute(uniqueitem.getID());
            try {
                pdUniqueItemRoute.loadInfo(uir, false);
                uniqueitem.setUniqueItemRoute(uir);
            } catch (Exception e) {
                // do nothing, no route
                uniqueitem.setUniqueItemRoute(null);
            }
            if (uniqueitem.getUniqueItemRoute() != null) {
                pdUniqueItemRoute.remove(uniqueitem.getID());
            }

            if (pool == false) {
                pdUniqueItemNonPool.remove(uniqueitem.getID());
            }

            pdScan.create(scan);
            // The web service transaction is created before the scan exists, so it is linked to
            // the scan ID once the scan has been created.
            pdWebServiceTransaction.updateScanID(webServiceTransactionID, scan.getID());
            pdDeliveryScan.deleteAllDeliveryScansConectedToUniqueItem(uniqueitem.getID(), -1, isCustomerEUT);
        }

        if (history != null) {

            // The same history object is persisted twice: first as the returned-to-stock charge
            // (charge type 1, status from the residual value rules), then reused as the restocking
            // fee record (charge type 2) with its status recomputed. Changing fields between the
            // two create calls changes only the second record.
            pdOutOfCirculationHistory.create(history);
            // Status 0 on this second record means a restocking fee is charged; it requires a
            // reason code that charges restocking fees and a customer flagged for them, otherwise
            // status 1.
            history.setChargeType(2);
            boolean chargeCustomer = pdCustomer.isCustomerChargeRestockingFee(history.getCustomer().getID());

            if (history.getReasonCode() != null && history.getReasonCode().isChargeRestockingFee() && (chargeCustomer == true)) {
                history.setStatus(0);
            } else {
                history.setStatus(1);
            }

            pdOutOfCirculationHistory.create(history);

            if (hasVariableServices && !pool) {

                scanService.createRepairHistoryForVariableServices(false, history, isCustomerOwned);
            }
        }

        // Check if module passive stock is loaded
        int value = ServerMgr.getInstance().hasModule(getSession().getCurrentBusinessUnit().getPlant().getCode(), "MAG");
        if (value == 0) {
            // Check if the product is recorded as passive stock
            if (uniqueitem.getProduct().isRecordPassiveStock()) {
                updateStockQuantityForReturnToStock(uniqueitem, transactionTypeID);
            }
        } else if (value == 1) {
            // Licence expired
            ExceptionHandlerServer.handleWithLogOnly(new Exception("Licence for stockroom has expired !"), "Licence stockroom");
        }

        // create garmentdispensertransaction for return to stock
        if (!pool && uniqueitem instanceof UniqueItemNonPool && !uniqueitem.getPrevStatus().getCode().equals("25") && uniqueitem.getPrevStatus() != null && !uniqueitem.getPrevStatus().getCode().equals("10")) {
            WearerEmployment we = ((UniqueItemNonPool) uniqueitem).getWearerEmployment();
            pdWearerEmployment.loadRelatedInfo(we);

            if (we.getGarmentDispenser() != null) {
                pdWearerEmployment.createGDTransactionForReturnToStockOrRag(oldBusinessUnit, we, uniqueitem, prevSize, prevQuality, false);
            }
            // budget transaction only when requested
            if (createWearerGarmBudgetTrans) {
                createWearerBudgetTransaction(uniqueitem, -1, -1, -1, -1, -1, 1);
            }
        } else {
            createGarmentDispenserTransactionWNC(uniqueitem, 21);
        }

        boolean hasRentBasedOnReturnWeeks = hasRentBasedOnReturnWeeks();
        // Return rent is only created when settlement is not active.
        boolean settlementActive = isSettlementActive();

        // Return rent and minimum rent are charged only when the item was issued before today and
        // is not a free extra garment.
        if (hasRentBasedOnReturnWeeks && !settlementActive) {

            if (plpc != null && uniqueitem.getPrevStatus() != null && !uniqueitem.getPrevStatus().getCode().equals("25") && !uniqueitem.getPrevStatus().getCode().equals("10")
                    && plpc.getCustomer() != null && plpc.getCustomer().getAllowChargeReturnRent() == 1 && plpc.getCustomer().getReturnRentWeeks() > 0 && !pool
                    && uniqueitem instanceof UniqueItemNonPool && !((UniqueItemNonPool) uniqueitem).isFreeExtraGarment()) {
                if (ABSUtil.compareSQLDates(uniqueitem.getUniqueItemFixedInfo().getLastIssueDate(), currentDate) < 0) {
                    createUniqueItemReturnRent(uniqueitem, currentDate, false, plpc.getCustomer());

                }

            }

            // minimum rent based on return weeks
            if (plpc != null && uniqueitem.getPrevStatus() != null && !uniqueitem.getPrevStatus().getCode().equals("25") && !uniqueitem.getPrevStatus().getCode().equals("10")
                    && plpc.getCustomer() != null && plpc.getCustomer().getAllowChargeMinRent() == 1 && plpc.getCustomer().getMinRentWeeks() > 0 && !pool
                    && uniqueitem instanceof UniqueItemNonPool && !((UniqueItemNonPool) uniqueitem).isFreeExtraGarment()) {
                if (ABSUtil.compareSQLDates(uniqueitem.getUniqueItemFixedInfo().getLastIssueDate(), currentDate) < 0) {
                    createUniqueItemReturnRent(uniqueitem, currentDate, true, plpc.getCustomer());
                }
            }

        }

        // smart barcodes returned to stock are ragged with the configured rag reason
        if (hasSmartBarCodes() && uniqueitem.getPrimaryID().length() == 10) {
            String ssRagReasonStockSmartBC = ssRagReasonStockSmartBC();
            if (ssRagReasonStockSmartBC == null) {
                throw new ServerArchipelException(res.getString("msgErrorNoSsRAGREASONSTOCKSMARTBC"));
            }
            RagReason ragReason = pdRagReason.getRagReasonForCode(ssRagReasonStockSmartBC);
            if (ragReason == null) {
                throw new ServerArchipelException(res.getString("msgErrorNoSsRAGREASONSTOCKSMARTBC"));
            }
            ragUniqueItemFromStock(false, uniqueitem, ragReason, false, false, uniqueitem.getUniqueItemFixedInfo().getReasonCode());
        }

    }
}
