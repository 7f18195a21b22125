package obvatia.bl.scan;
import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResValSchemeDefinition;
import obvatia.bl.customer.ResidualValueHistory;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.ors.UniqueORPackRagContents;
import obvatia.bl.ors.UniqueORPackUniqueContents;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.session.AppServer;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives every caller its own instance, so per-call fields such as plantProcess and
 * flagOptionsPerDialog are not shared between requests.
 */
@Service
@Scope("prototype")
public class ScanProcedures extends ScanProcesses {

    /**
     * Takes a unique item out of circulation. It records a RaggedItem, a scan, the
     * out-of-circulation history and, when the module is active, a residual value history row, and
     * then removes the unique item itself. The ragged item, OR pack rag contents and scan are all
     * written after the item's state has been copied into them, so most of the order below exists
     * to read the item before pdUniqueItem.remove deletes it.
     */
    public void ragUniqueItem(
            final boolean forReturnToStock,
            final boolean forRagBatch,
            final UniqueItem uniqueitem,
            final SizeDefinition prevSize,
            final double enteredPercentage,
            final double calculatedPercentage,
            final int normLifeTime,
            final RagReason ragReason,
            final QualityGrade prevQuality,
            final ArrayList scanFlags,
            final ReasonCode reasonCode,
            final long invoiceHeaderID,
            final boolean createWearerGarmBudgetTrans,
            final ProductListPerCustomer plpc,
            final int action,
            final long workOrderReplacementID,
            final int transactionType) throws ServerArchipelException {

        // EUT database only: a delivery scan is created first, and the same flag is passed to the
        // delivery scan cleanup near the end of this method.
        boolean isCustomerEUT = AppServer.getInstance().getDatabaseCode().equalsIgnoreCase("EUT");
        boolean isCustomerOwned = false;

        if (isCustomerEUT) {
            this.createDeliveryScanBeforeReturnToStockUniqueItem(uniqueitem, -1);
        }

        pdUniqueItem.updateORPackStatus(uniqueitem);

        // The previous status and stay are captured before any change. The transaction type
        // choice, the wearer inventory test and the return rent rules below all read
        // getPrevStatus.
        uniqueitem.setPrevStatus(uniqueitem.getStatus());
        uniqueitem.setPrevStay(uniqueitem.getStay());

        boolean hasResidualValueHistory = AppServer.getInstance().hasModule(getSession().getCurrentBusinessUnit().getPlant().getCode(), "RESIDUALVALUEHISTORY");
        boolean hasBundleSort = AppServer.getInstance().hasModule(getSession().getCurrentBusinessUnit().getPlant().getCode(), "BUNDLESORT");
        boolean hasVariableServices = AppServer.getInstance().hasModule(getSession().getCurrentBusinessUnit().getPlant().getCode(), "VARIABLESERVICES");
        boolean hasCleanroomBatches = AppServer.getInstance().hasModule(getSession().getCurrentBusinessUnit().getPlant().getCode(), "CLEANROOMBATCHES");

        IPricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
        pdPrices.setPlantProcess(plantProcess);

        Date currentDate = new Date(System.currentTimeMillis());
        boolean pool = (uniqueitem.getPoolItem() == 1);

        int weeksGracePeriod = getWeeksLossGracePeriod();

        // The OR pack contents are read now because they are copied to rag contents and then
        // deleted further down. Reading them after that delete would find nothing.
        ArrayList<UniqueORPackUniqueContents> alUOPC = pdUniqueORPackUniqueContents.getUniqueORPackUniqueContentsForUniqueItem(uniqueitem.getID());

        RaggedItem rag = uniqueitem.makeRaggedItem(ragReason);
        // An explicit replacement work order ID wins. Otherwise the ID comes from the item's own
        // replacement work order, and it is cleared when there is none.
        if (workOrderReplacementID > 0) {
            rag.setReplacementWorkOrderID(workOrderReplacementID);
        } else {
            if (uniqueitem.getReplacementWorkOrder() != null) {
                rag.setReplacementWorkOrderID(uniqueitem.getReplacementWorkOrder().getID());
            } else {
                rag.setReplacementWorkOrderID(null);
            }
        }
        if (!pool) {
            if (uniqueitem instanceof UniqueItemNonPool) {
                rag.setGarmSequenceNumber(((UniqueItemNonPool) uniqueitem).getGarmentSequenceNumber());
            }
        }

        if (!pool) {
            if (uniqueitem instanceof UniqueItemNonPool) {
                // A non-pool item takes its wearer employment and that employment's distribution
                // point. A pool item has no wearer and keeps only its own distribution point, if
                // it has one.
                rag.setWearerEmploymentLink(new WearerEmploymentLink(((UniqueItemNonPool) uniqueitem).getWearerEmployment().getID()));
                rag.setDistributionPointLink(new DistributionPointLink(((UniqueItemNonPool) uniqueitem).getWearerEmployment().getDistributionPoint().getID()));
            }
        } else {
            rag.setWearerEmploymentLink(null);
            if (uniqueitem instanceof UniqueItemPool) {
                if (((UniqueItemPool) uniqueitem).getDistributionPoint() != null) {
                    rag.setDistributionPointLink(new DistributionPointLink(((UniqueItemPool) uniqueitem).getDistributionPoint().getID()));
                }
            }
        }
        // Days in circulation is the total from earlier issues plus the days since the last issue.
        // For example, 120 earlier days plus 30 days since the last issue gives 150.
        rag.setDaysInCirculation(uniqueitem.getUniqueItemFixedInfo().getDaysInCircPrevIssue() + ABSUtil.getDaysBetween(uniqueitem.getUniqueItemFixedInfo().getLastIssueDate(), currentDate));
        rag.setDaysInStock(uniqueitem.getUniqueItemFixedInfo().getDaysInStockPrevious());

        if (!pool) {
            if (uniqueitem instanceof UniqueItemNonPool) {
                rag.setLastWearerEmploymentLink(((UniqueItemNonPool) uniqueitem).getLastWearerEmploymentLink());
            }
        } else {
            if (uniqueitem instanceof UniqueItemPool) {
                if (uniqueitem.getLastDistributionPoint() != null) {
                    rag.setLastDistributionPointLink(((UniqueItemPool) uniqueitem).getLastDistributionPointLink());
                }
            }
        }
        if (reasonCode != null) {
            uniqueitem.getUniqueItemFixedInfo().setReasonCode(reasonCode);
        }
        // A reason code that was passed in also overwrites the one stored on the fixed info.
        // Without one, the stored code is used for both the rag and the scan.
        rag.setReasonCode(reasonCode == null ? uniqueitem.getUniqueItemFixedInfo().getReasonCode() : reasonCode);

        // look up the price to compute the residual value
        GenericPrice price = null;
        ArrayList resV = null;
        // The price is only looked up for customer items without lease weeks. Leased items take
        // their stored residual value amount instead.
        if (uniqueitem.getCustomer() != null && uniqueitem.getLeaseWeeks() == null) {

            try {
                // 3 is the price type used for both the price list lookup and findPrice below.
                ArrayList prices = pdPrices.getAllActivePriceLists(uniqueitem.getCustomer(), 3, currentDate, true);
                ProductListPerCustomer myPlpc = new ProductListPerCustomer();
                myPlpc.setCustomerID(uniqueitem.getCustomer().getID());
                myPlpc.setProduct(uniqueitem.getProduct());
                myPlpc.setSizeDefinition(uniqueitem.getSizeDefinition());
                myPlpc.setFinishingMethod(uniqueitem.getFinishingMethod());

                if (uniqueitem instanceof UniqueItemNonPool) {
                    if (((UniqueItemNonPool) uniqueitem).getWearerInventory() != null) {
                        WearerInventory wearerInv = ((UniqueItemNonPool) uniqueitem).getWearerInventory();
                        pdWearerInventory.load(wearerInv);
                        // For a non-pool item, the wearer inventory's product and size replace the
                        // item's own for the price lookup.
                        myPlpc.setProduct(wearerInv.getProduct());
                        myPlpc.setSizeDefinition(wearerInv.getSizeDefinition());
                    }
                }
                price = pdPrices.findPrice(3, prices, myPlpc, currentDate);
                if (price != null) {
                    // The residual value is the price times the entered percentage. For example, a
                    // price of 40.00 at 25 percent gives 10.00, which is then rounded to the
                    // currency's decimals when a currency is known.
                    double residualValue = (price.getPrice() * enteredPercentage) / 100;
                    if (uniqueitem.getUniqueItemFixedInfo() != null
                            && uniqueitem.getUniqueItemFixedInfo().getCurrency() != null) {
                        residualValue = ABSUtil.round(residualValue, uniqueitem.getUniqueItemFixedInfo().getCurrency().getDecimals());
                    }
                    rag.setResidualValue(residualValue);
                }

                // When residual value history is active, the scheme calculation overrides the
                // simple percentage value set above. resV index 0 holds the amount and index 1
                // holds the percentage, which is used for calculation basis 3. If no price was
                // found, the calculation runs with a price of 0.
                if (hasResidualValueHistory) {
                    // Also fill the myPlpc object with the Residual Value Scheme ID that was found
                    long resValueSchemeID = pdProductListPerCustomer.getResidualValueSchemeID(myPlpc.getCustomer().getID(),
                            myPlpc.getProduct().getID(), myPlpc.getSizeDefinition().getID(), myPlpc.getFinishingMethod().getID());
                    myPlpc.setResidualValueScheme(new ResidualValueScheme(resValueSchemeID));
                    resV = calculateResidualValue(myPlpc, uniqueitem, price != null ? price.getPrice() : 0);
                    rag.setResidualValue((Double) resV.get(0));
                }

            } catch (Exception e) {
                // Any failure in the price or scheme lookup is handled here, and the rag continues
                // without a residual value.
                ExceptionHandlerServer.handle(e);
            }
        } else {
            if (uniqueitem.getLeaseWeeks() != null) {
                rag.setResidualValue(uniqueitem.getResidualValueAmount());
            }
        }
        rag.setHistReplacementPriceFirstUse(uniqueitem.getUniqueItemFixedInfo().getHistReplacementPriceFirstUse());
        rag.setHistReplacementPriceLastUse(uniqueitem.getUniqueItemFixedInfo().getHistReplacementPriceLastUse());
        rag.setResidualValuePercentage(enteredPercentage);

        // Leased items are always charged. Other items are not charged when neither reason charges
        // a residual value, when the item is customer owned, or when grading charges apply to new
        // items only and the item was not new.
        if (uniqueitem.getLeaseWeeks() != null) {
            rag.setResValueCharged(1);
        } else {
            if ((!rag.getReasonCode().isChargeResidualValue() && !ragReason.isChargeResidualValue())
                    || uniqueitem.isCustomerOwned()
                    || (getChargeResValueForGrade() != 0 && plpc.isChargeResValueNewOnly() && !prevQuality.isNewGarment())) {
                rag.setResValueCharged(0);
            } else {
                rag.setResValueCharged(1);
            }
        }

        long transactionTypeID;
        if (!forRagBatch) {
            // Status "70" as the previous status selects a separate transaction type, and a rag
            // batch uses its own pair of types. A plant process overrides the result with 45
            // below.
            if ((uniqueitem.getPrevStatus() != null) && ("70".equals(uniqueitem.getPrevStatus().getCode()))) {
                transactionTypeID = 47L;
            } else {
                transactionTypeID = 42L;
            }
        } else {
            if ((uniqueitem.getPrevStatus() != null) && ("70".equals(uniqueitem.getPrevStatus().getCode()))) {
                transactionTypeID = 48L;
            } else {
                transactionTypeID = 43L;
            }
        }

        // now create the scan
        Scan scan;
        if (plantProcess != null) {
            transactionTypeID = 45L;
        }
        if (plantProcess == null) {
            scan = uniqueitem.makeScan(getSession().toUserSession(), transactionTypeID);
        } else {
            // A plant process scan has no user session, so the business unit is taken from the
            // item.
            scan = uniqueitem.makeScan(null, transactionTypeID);
            scan.setBusinessUnit(uniqueitem.getBusinessUnit());
        }
        if (!forRagBatch) {
            scan.setIssueDate(null);
        } else {
            scan.setStatus(new Status(AppServer.getInstance().getStatusID("UI", "40", getSession().getLocale())));
        }
        scan.setDaysLate(0);
        // use the selected reason code if there is one
        scan.setReasonCode(reasonCode == null ? uniqueitem.getUniqueItemFixedInfo().getReasonCode() : reasonCode);
        scan.setRoute(null);
        scan.setCustomerOwned(uniqueitem.isCustomerOwned());
        // This loads flagOptionsPerDialog, which the next call reads for the ReturnToStock dialog.
        getFlagsForMultipleDialogs();
        updateFlagsList(uniqueitem, scanFlags, flagOptionsPerDialog.get("ReturnToStock"));
        scan.setAllFlags(scanFlags);

        if (uniqueitem.getCustomer() != null) {
            // The customer currency is refreshed here before the history is built from the item.
            uniqueitem.getCustomer().setCurrency(pdCustomer.getCustomerCurrency(uniqueitem.getCustomer().getID()));
        }

        OutOfCirculationHistory history = null;

        // Out of circulation history
        history = makeOutOfCirculationHistory(getSession(), uniqueitem, ragReason, enteredPercentage, calculatedPercentage, normLifeTime, price, prevSize,
                forRagBatch, pool, rag.getResidualValue(), plpc, prevQuality);

        // use the amount from the residual value scheme calculation
        if (hasResidualValueHistory && resV != null) {
            history.setAmount((Double) resV.get(0));
        }
        // The null check only guards the null case. Note that history is already dereferenced
        // above when residual value history is active.
        if (history != null) {
            history.setQualityGrade(null);
            if (invoiceHeaderID != -1) {
                history.setInvoiceHeaderID(invoiceHeaderID);
            }
            // Plant process rags record zero percentages in the history.
            if (plantProcess != null) {
                history.setTheoreticalPercentage(0);
                history.setEnteredPercentage(0);
                history.setToBeChargePercentage(0);
            }
        }

        if (!pool) {
            if (uniqueitem instanceof UniqueItemNonPool) {
                Flag flagReplacement = getAutomaticFlag(4);
                Flag flagDecrease = getAutomaticFlag(7);
                Flag flagAutoDecrease = getAutomaticFlag(16);

                ArrayList activeFlags = pdUniqueItemFlag.loadAll(uniqueitem.getID(), true);
                ArrayList allFlags = pdUniqueItemFlag.loadAll(uniqueitem.getID(), false);

                // A non-pool item assumes a wearer inventory exists. Its loss charge fields are
                // checked before the unique item fixed info copies.
                Date lossChargeDate = ((UniqueItemNonPool) uniqueitem).getWearerInventory().getLossChargeDate();
                InvoiceLineProduct lossChargeInvoiceLine = ((UniqueItemNonPool) uniqueitem).getWearerInventory().getLossChargeInvoiceLine();
                Date lossChargeDateUI = uniqueitem.getUniqueItemFixedInfo().getLossChargeDate();
                InvoiceLineProduct lossChargeInvoiceLineUI = uniqueitem.getUniqueItemFixedInfo().getLossChargeInvoiceLine();
                Date invoiceDate = null;
                if (lossChargeInvoiceLine != null && lossChargeInvoiceLine.getID() > 0) {
                    invoiceDate = pdInvoiceHeader.getInvoiceDateFromInvoiceLine(lossChargeInvoiceLine.getID());
                } else if (lossChargeInvoiceLineUI != null && lossChargeInvoiceLineUI.getID() > 0) {
                    invoiceDate = pdInvoiceHeader.getInvoiceDateFromInvoiceLine(lossChargeInvoiceLineUI.getID());
                }
                // ROUTERETURNITEMREDUCTION decides for which statuses the wearer inventory is still updated here
                int settingRouteReturnReduction = AppServer.getInstance().getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "ROUTERETURNITEMREDUCTION");
                if (uniqueitem.getPrevStatus() == null
                        || (settingRouteReturnReduction == 1 && uniqueitem.getStatus() != null && !"80".equals(uniqueitem.getStatus().getCode()))
                        || (settingRouteReturnReduction == 0 && uniqueitem.getPrevStatus() != null
                        && !"70".equals(uniqueitem.getPrevStatus().getCode()) && !"25".equals(uniqueitem.getPrevStatus().getCode()))) {
                    // credit the wearer inventory while the loss charge is still within the grace period
                    if (((UniqueItemNonPool) uniqueitem).isChargedForLoss() && weeksGracePeriod > 0
                            && ((lossChargeInvoiceLine != null && lossChargeInvoiceLine.getID() != 0
                            && ((lossChargeDate == null && (ABSUtil.compareSQLDates(ABSUtil.getDatePlusDays(invoiceDate, 7 * weeksGracePeriod), currentDate)) >= 0)
                            || (lossChargeDate != null
                            && (ABSUtil.compareSQLDates(ABSUtil.getDatePlusDays(lossChargeDate, 7 * weeksGracePeriod), currentDate) >= 0
                            )))) || (lossChargeInvoiceLineUI != null
                            && lossChargeInvoiceLineUI.getID() != 0
                            && ((lossChargeDateUI == null && (ABSUtil.compareSQLDates(ABSUtil.getDatePlusDays(invoiceDate, 7 * weeksGracePeriod), currentDate)) >= 0)
                            || (lossChargeDateUI != null
                            && (ABSUtil.compareSQLDates(ABSUtil.getDatePlusDays(lossChargeDateUI, 7 * weeksGracePeriod), currentDate) >= 0
                            )))))) {

                        long wicID = createUpdateWearerInventoryCredit(uniqueitem, ((UniqueItemNonPool) uniqueitem).getWearerInventory(), ((UniqueItemNonPool) uniqueitem).isFreeExtraGarment(),
                                1, 0);
                        // Only return to stock links the credit, and the item's loss charge line,
                        // onto the rag.
                        if (forReturnToStock) {
                            if (lossChargeInvoiceLineUI != null && lossChargeInvoiceLineUI.getID() != 0) {
                                rag.setLossChargeInvoiceLineID(lossChargeInvoiceLineUI.getID());
                            }
                            rag.setWearerInventoryCreditID(wicID);
                        }
                    }

                    // Replacement is tested against all flags, including inactive ones, while the
                    // two decrease flags count only when active. action == 2 is passed through as
                    // the last argument.
                    pdWearerInventory.updateWearerInventoryForReturnToStock(uniqueitem.getID(),
                            flagReplacement != null && allFlags != null && allFlags.contains(new UniqueItemFlag(flagReplacement.getID())),
                            flagDecrease != null && activeFlags != null && activeFlags.contains(new UniqueItemFlag(flagDecrease.getID())),
                            flagAutoDecrease != null && activeFlags != null && activeFlags.contains(new UniqueItemFlag(flagAutoDecrease.getID())), action == 2);

                    disconnectLocker(((UniqueItemNonPool) uniqueitem).getWearerEmployment());
                }
                contractService.setTemporaryRentStopEndDate(uniqueitem, currentDate);
                this.updateUniqueItemSubstitute(uniqueitem);
            }
        }

        if (hasBundleSort && pool) {
            pdBundleSortBox.deleteBundleSortBoxContentForRag(uniqueitem.getID());
        }
        // The rag must exist before the OR pack rag contents that reference it are created.
        pdRaggedItem.create(rag);

        if (alUOPC != null) {
            Iterator it = alUOPC.iterator();
            while (it.hasNext()) {
                UniqueORPackUniqueContents uopuc = (UniqueORPackUniqueContents) it.next();
                UniqueORPackRagContents uoprc = new UniqueORPackRagContents(uopuc.getID());
                uoprc.setRaggedItem(rag);
                uoprc.setUniqueORPackContents(uopuc.getUniqueORPackContents());
                pdUniqueORPackRagContents.create(uoprc);
            }
        }

        pdUniqueORPackUniqueContents.deleteUniqueORPackUniqueContents(uniqueitem.getID());

        // When the item is still linked, isUniqueItemCOG overrides the customer-owned value from
        // the history.
        if (hasVariableServices && history != null) {
            isCustomerOwned = history.isCustomerOwned();
            if (history.getUniqueItem() != null) {
                isCustomerOwned = pdUniqueItem.isUniqueItemCOG(uniqueitem.getID());
            }
        }

        // usage service action D
        long webServiceTransactionID = pdUniqueItem.createWebServiceTransaction(uniqueitem, "D", -1);

        // cleanroom batches
        if (hasCleanroomBatches) {
            this.updateCleanroomBatchContentForUniqueItem(uniqueitem, rag);
        }

        if (forRagBatch) {
            pdUniqueItem.remove(uniqueitem.getID());
        } else {
            // Outside rag batches, the action trigger is switched on only around the remove.
            pdUniqueItem.setActionTrigger(true);
            pdUniqueItem.remove(uniqueitem.getID());
            pdUniqueItem.setActionTrigger(false);
        }
        pdScan.create(scan);
        pdWebServiceTransaction.updateScanID(webServiceTransactionID, scan.getID());

        pdDeliveryScan.deleteAllDeliveryScansConectedToUniqueItem(uniqueitem.getID(), -1, isCustomerEUT);

        // Without a customer, no out-of-circulation history is stored.
        if (history != null && history.getCustomer() != null) {
            pdOutOfCirculationHistory.create(history);
            if (hasVariableServices && !pool) {
                scanService.createRepairHistoryForVariableServices(true, history, isCustomerOwned);
            }
        }

        if (!pool && plantProcess == null && uniqueitem instanceof UniqueItemNonPool) {
            WearerEmployment we = ((UniqueItemNonPool) uniqueitem).getWearerEmployment();
            pdWearerEmployment.loadRelatedInfo(we);
            if (we.getGarmentDispenser() != null) {
                pdWearerEmployment.createGDTransactionForReturnToStockOrRag(this.getSession().getCurrentBusinessUnit(), we, uniqueitem, prevSize, prevQuality, true);
            }
            if (createWearerGarmBudgetTrans) {
                createWearerBudgetTransaction(uniqueitem, -1, -1, -1, -1, -1, 1);
            }
        } else if (uniqueitem instanceof UniqueItemPool) {
            createGarmentDispenserTransactionWNC(uniqueitem, 22);
        }

        boolean hasRentBasedOnReturnWeeks = false;
        hasRentBasedOnReturnWeeks = hasRentBasedOnReturnWeeks();

        boolean settlementActive = false;
        settlementActive = isSettlementActive();

        // Return rent and minimum rent are charged independently, so both can apply. Both require
        // the item to have been issued before today and not to be a free extra garment.
        if (hasRentBasedOnReturnWeeks
                && !settlementActive
                && plpc != null
                && plpc.getCustomer() != null
                && plpc.getCustomer().getAllowChargeReturnRent() == 1
                && plpc.getCustomer().getReturnRentWeeks() > 0
                && !pool
                && uniqueitem instanceof UniqueItemNonPool
                && !((UniqueItemNonPool) uniqueitem).isFreeExtraGarment()
                && (ABSUtil.compareSQLDates(uniqueitem.getUniqueItemFixedInfo().getLastIssueDate(), currentDate) < 0)) {
            createUniqueItemReturnRent(uniqueitem, currentDate, false, plpc.getCustomer());
        }
        if (hasRentBasedOnReturnWeeks
                && !settlementActive
                && plpc != null
                && plpc.getCustomer() != null
                && plpc.getCustomer().getAllowChargeMinRent() == 1
                && plpc.getCustomer().getMinRentWeeks() > 0
                && !pool
                && uniqueitem instanceof UniqueItemNonPool
                && !((UniqueItemNonPool) uniqueitem).isFreeExtraGarment()
                && (ABSUtil.compareSQLDates(uniqueitem.getUniqueItemFixedInfo().getLastIssueDate(), currentDate) < 0)) {
            createUniqueItemReturnRent(uniqueitem, currentDate, true, plpc.getCustomer());
        }

        if (hasResidualValueHistory) {
            ResidualValueHistory rvh = new ResidualValueHistory();
            rvh.setUniqueItemLink(new UniqueItemLink(uniqueitem.getID()));
            if (uniqueitem.getCustomer() != null) {
                rvh.setCustomerLink(new CustomerLink(uniqueitem.getCustomer().getID()));
            }
            if (uniqueitem.getDepartment() != null) {
                rvh.setDepartmentLink(new DepartmentLink(uniqueitem.getDepartment().getID()));
            }
            rvh.setDistributionPointLink(new DistributionPointLink(uniqueitem.getDistributionPointID()));
            if (uniqueitem instanceof UniqueItemNonPool) {
                WearerEmployment we = ((UniqueItemNonPool) uniqueitem).getWearerEmployment();
                if (we != null) {
                    rvh.setWearerEmploymentLink(new WearerEmploymentLink(we.getID()));
                }
            }
            if (uniqueitem.getProduct() != null) {
                rvh.setProductLink(new ProductLink(uniqueitem.getProduct().getID()));
            }
            if (uniqueitem.getSizeDefinition() != null) {
                rvh.setSizeDefinitionLink(new SizeDefinitionLink(uniqueitem.getSizeDefinition().getID()));
            }
            rvh.setFinishingMethod(uniqueitem.getFinishingMethod());

            long now = System.currentTimeMillis();
            rvh.setCalculationDate(new Timestamp(now));
            if (transactionType == 3) {
                rvh.setTransactionType((byte) 3);
            } else {
                rvh.setTransactionType((byte) 4);
            }
            rvh.setYear(ABSUtil.getYearNumberOfWeek(new Date(now)));
            rvh.setWeek(ABSUtil.getWeekNumber(new Date(now)));

            ResidualValueScheme rvs = plpc != null ? plpc.getResidualValueScheme() : null;

            if (rvs != null) {
                rvh.setResidualValueScheme(rvs);
                pdResidualValueScheme.load(rvs);
                rvh.setResidualValueSchemeCode(rvs.getCode());
                rvh.setBaseCalculationWeeks(rvs.getCalculationWeeks());
                rvh.setReplacementPriceType((byte) rvs.getReplacementPriceType());

                int age = 0;
                // The age in weeks is rounded up. For example, 150 days / 7 = 21.4, which becomes
                // 22.
                int ageInWeeks = (int) Math.ceil((uniqueitem.getUniqueItemFixedInfo().getDaysInCircPrevIssue() + ABSUtil.getDaysBetween(uniqueitem.getUniqueItemFixedInfo().getLastIssueDate(), new Date(System.currentTimeMillis()))) / 7.0);

                // Calculation basis 1 measures age in weeks. Any other basis measures it in total
                // washes.
                if (rvs.getCalculationBasis() == 1) {
                    age = ageInWeeks;
                } else {
                    age = uniqueitem.getWashesTotal();
                }

                rvh.setCalculationBasis(rvs.getCalculationBasis());

                ResValSchemeDefinition def = rvs.getProperDefinition(age);
                if (def != null) {
                    rvh.setResValSchemeDefinition(def);
                    rvh.setDefinitionType((byte) def.getDefinitionType());
                    rvh.setStartRange(def.getRangeStart());
                    rvh.setEndRange(def.getRangeEnd());
                    rvh.setStartPercentage(def.getStartPercentage());
                    rvh.setEndPercentage(def.getEndPercentage());
                    rvh.setFixedPercentage(def.getFixedPercentage());
                }

                double replacementPrice = contractService.calculateActualReplacementPrice(plpc, uniqueitem.getUniqueItemFixedInfo());
                rvh.setReplacementPrice(replacementPrice);

                rvh.setResidualValuePercentage(enteredPercentage);
                rvh.setCurrency(uniqueitem.getUniqueItemFixedInfo().getCurrency());

                // history is assumed to be non-null here. resV must be non-null for basis 3, which
                // holds when the scheme lookup above succeeded.
                rvh.setCalculationWeeks(history.getWeeksInUsePrevIssue() + history.getWeeksInUseThisIssue());
                if (rvs.getCalculationBasis() == 3) {
                    rvh.setWeeksInCirc(history.getWeeksInUseThisIssue());
                    rvh.setResidualValuePercentage((Double) resV.get(1));
                } else {
                    rvh.setWeeksInCirc(history.getWeeksInUsePrevIssue() + history.getWeeksInUseThisIssue());
                }

                rvh.setWeeksOnStock((int) ABSUtil.roundUp(uniqueitem.getUniqueItemFixedInfo().getDaysInStockPrevious() / 7.0));
                rvh.setWashes(uniqueitem.getWashesTotal());

                pdResidualValueHistory.create(rvh);
            }
        }
    }
}
