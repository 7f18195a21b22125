package obvatia.bl.scan;

import obvatia.bl.HelperService;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.applicationaccess.IPrintQueue;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerReissuePrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.delivery.PackingNoteGenerator;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SubstituteProduct;
import obvatia.bl.product.SubstituteSize;
import obvatia.bl.product.Supplier;
import obvatia.bl.session.AppServer;
import obvatia.dal.PersistenceDelegate;
import obvatia.dto.DTODeliveryDateWithRouteStop;
import obvatia.dto.DTONumber2;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * <p>
 * Bundles all the high-level business logic for the :
 * items: <ul>
 * <li> In-scan
 * <li> Out-scan
 * <li> Various extra's
 * </ul>
 *
 */
@Scope(value = "prototype")
@Service
public class ScanProcedures extends ScanProcesses {

    /**
     * Issues one non-pool unique item to a wearer: updates the item's status, stay, fixed info,
     * flags, route, pricing and residual value, then creates or stores the item, writes a scan, an
     * issue history when issuing from unique stock, GD and repair records, and queues label
     * prints. Returns the created print queue records, in order code label then name label; the
     * list is empty when neither label is printed.
     */
    public ArrayList issueNonPoolUniqueItem(boolean issueDirect, WearerInventory wearerInventory, Product product,
            SizeDefinition sizeDef, FinishingMethod finishingMethod, WearerEmployment wearerEmployment,
            long workOrderID, BusinessUnit processBusinessUnit, Date deliveryDate,
            Route route, int startRentFrom, Date startDateFullRent,
            Date endDateFullRent, ReasonCode reasonCode, Date flagStartDate,
            Supplier supplier, Currency currency, Customer customerRelated, boolean itemWillBeSold, boolean itemFreeOfCharge,
            QualityGrade qualityGrade, QualityGrade requestedGrade, int garmSeqNo, boolean issueFromStock, UniqueItemNonPool uniqueItem,
            ArrayList modifications, ArrayList emblems, long codeLabelLayoutID, long nameLabelLayoutID, long codeLabelPrinterID,
            long nameLabelPrinterID, boolean issueFromUniqueStock, boolean calledFromReceiveItemsFromPO, PurchaseOrderLine purchaseOrderLine,
            boolean issueAsLeaseItem, double replacementPrice, boolean fromCustomerOwnedStock, boolean putMissingFlag,
            Date missingFlagDate, String missingFlagRemark, SubstituteProduct substProduct, SubstituteSize substSize,
            int qtyToIssue, WorkOrderLine workOrderLine, boolean issueCustomerOwned,
            boolean updateUniqueItemsProductSize, boolean calledFromDirectIssue, ArrayList uiFlagMissingModifications,
            int optionSelected, long stopID, DTONumber2 dtoPhaseInQty, ProductListPerCustomer plpc, List<QualityGrade> listQG) throws ServerArchipelException {

        ArrayList returnVals = new ArrayList();
        long workOrderLineID = -1;
        long webServiceTransactionID = -1;
        boolean createWebServiceTransactionForProductSizChange = false;
        // An optionSelected of 0 means "use the plant setting"; if the setting lookup fails the
        // value stays 0, so only an explicit 2 forces the grade update further down.
        if (optionSelected == 0) {
            try {
                optionSelected = AppServer.getInstance().getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "UPDATEGRADEUPONISSUE");
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }
        }
        if (workOrderLine != null) {
            workOrderLineID = workOrderLine.getID();
        }

        boolean scanByRoute = isScanByRoute();
        // qualityGrade must not be null. The list acts as a cache shared across calls: a grade not
        // found by ID is loaded once and appended, so listQG must be mutable.
        long qg_id = qualityGrade.getID();
        Optional<QualityGrade> qgOptional = listQG.stream().filter(q -> q.getID() == qg_id).findFirst();
        if (qgOptional.isPresent()) {
            qualityGrade = qgOptional.get();
        } else {
            pdQualityGrade.loadInfo(qualityGrade);
            listQG.add(qualityGrade);
        }
        Timestamp now = new Timestamp(System.currentTimeMillis());
        Date today = new Date(System.currentTimeMillis());
        Flag flagFreeOfCharge = getAutomaticFlag(5);
        Flag flagMissingEmblem = getAutomaticFlag(11);
        Flag flagSubstitute = getAutomaticFlag(12);

        UniqueItemNonPool oldUniqueItem = null;
        // An ID above 0 marks a reissue of a stored item; the stored copy supplies the secondary
        // ID and the old product, size and grade for later comparisons. A missing row aborts the
        // whole issue.
        if (uniqueItem.getID() > 0) {
            //load the stored item and keep its secondary ID
            oldUniqueItem = new UniqueItemNonPool(uniqueItem.getID());
            try {
                pdUniqueItem.load(oldUniqueItem);
                uniqueItem.setSecondaryID(oldUniqueItem.getSecondaryID());
            } catch (NoDataFoundException ndfe) {
                throw new ServerArchipelException(res.getString("msgUniqueItemNotFound"));
            }
        }

        uniqueItem.setBusinessUnit(processBusinessUnit);
        uniqueItem.setIdCodeSequenceNumber(1);
        uniqueItem.setPrevStatus(uniqueItem.getStatus());
        uniqueItem.setStartRentFrom(startRentFrom);
        // Without a plant process the status depends on startRentFrom: 1 or 5 gives "20", anything
        // else "30". With a plant process it is always "20".
        if (plantProcess == null) {
            uniqueItem.setStatus(getStatus(startRentFrom == 1 || startRentFrom == 5 ? "20" : "30"));
        } else {
            uniqueItem.setStatus(getStatus("20"));
        }
        uniqueItem.setStatusChangeDate(now);
        // The stay differs by caller: 10 for a normal issue, 23 when a plant process drives the
        // issue.
        if (plantProcess == null) {
            uniqueItem.setStay(new Stay(AppServer.getInstance().getStayID(1, 10, getSession().getLocale())));
        } else {
            uniqueItem.setStay(new Stay(AppServer.getInstance().getStayID(1, 23, getSession().getLocale())));
        }
        uniqueItem.setStayChangeDate(now);
        uniqueItem.setPlannedDeliveryDate(deliveryDate);
        uniqueItem.setLastInScanDate(null);
        uniqueItem.setLastOutScanDate(null);
        uniqueItem.setLastScanDate(now);
        uniqueItem.setItemInfoUpdateDate(today);

        // Only a reissue can have an alternative size; for a new item this is always false.
        boolean alternativeSize = oldUniqueItem != null ? pdAlternativeSizeDefinition.isAlternativeForSize(oldUniqueItem.getSizeDefinition().getID(), sizeDef.getID()) : false;

        // Product precedence: substitute, then the old or new product on reissue, then the given
        // product. With a phase-in quantity and no substitute or old item the product is left as
        // it was on uniqueItem.
        if (substProduct != null) {
            uniqueItem.setProduct(substProduct.getProduct());
            createWebServiceTransactionForProductSizChange = true;
        } else if (oldUniqueItem != null) {
            uniqueItem.setProduct(updateUniqueItemsProductSize ? product : oldUniqueItem.getProduct());
        } else if (dtoPhaseInQty == null) {
            uniqueItem.setProduct(product);
        }

        // An alternative size wins over both the substitute size and the stored size, so the
        // requested sizeDef is used whenever it is an alternative of the old size.
        if (substSize != null && !alternativeSize) {
            uniqueItem.setSizeDefinition(substSize.getSize());
            createWebServiceTransactionForProductSizChange = true;
        } else if (oldUniqueItem != null && !alternativeSize) {
            uniqueItem.setSizeDefinition(updateUniqueItemsProductSize ? sizeDef : oldUniqueItem.getSizeDefinition());
        } else if (dtoPhaseInQty == null || alternativeSize) {
            uniqueItem.setSizeDefinition(sizeDef);
        }

        // A phase-in DTO with a positive second number overrides the finishing method by ID.
        uniqueItem.setFinishingMethod(dtoPhaseInQty != null && dtoPhaseInQty.getNumber2() > 0 ? new FinishingMethod(dtoPhaseInQty.getNumber2()) : finishingMethod);
        uniqueItem.setPoolItem(2);
        // Captures the customer-owned flag as it was before this issue (or the requested one for a
        // new item); it later decides the garment sale status, so it must be read before
        // setCustomerOwned below.
        boolean saveCOGUnique = uniqueItem.getID() == -1 ? issueCustomerOwned : uniqueItem.isCustomerOwned();
        uniqueItem.setCustomerOwned(issueCustomerOwned);
        uniqueItem.setRelatedCustomer(customerRelated);
        uniqueItem.setDeliveryFromStock(true);
        uniqueItem.setStartRentFrom(startRentFrom);
        StockRoom stockRoom = null;

        if (uniqueItem.getUniqueItemFixedInfo() == null) {
            uniqueItem.setUniqueItemFixedInfo(new UniqueItemFixedInfo());
        }
        uniqueItem.getUniqueItemFixedInfo().setPurchaseDate(today);
        uniqueItem.getUniqueItemFixedInfo().setLossChargeInvoiceLine(new InvoiceLineProduct(0));
        uniqueItem.getUniqueItemFixedInfo().setLossChargeDate(null);
        boolean isFirstIssue = false;

        // The first issue date is set only once. Status "30" leaves it empty unless startRentFrom
        // is 4, which takes startDateFullRent regardless of status.
        if (uniqueItem.getUniqueItemFixedInfo().getFirstIssueDate() == null) {
            isFirstIssue = true;
            if (startRentFrom == 4) {
                uniqueItem.getUniqueItemFixedInfo().setFirstIssueDate(startDateFullRent);
            } else if (!uniqueItem.getStatus().getCode().equals("30")) {
                if (startRentFrom == 5) {
                    uniqueItem.getUniqueItemFixedInfo().setFirstIssueDate(startDateFullRent);
                } else {
                    uniqueItem.getUniqueItemFixedInfo().setFirstIssueDate(today);
                }
            }
        }
        // Same precedence as above for the last issue date, except status "30" clears it rather
        // than leaving it.
        if (startRentFrom == 4) {
            uniqueItem.getUniqueItemFixedInfo().setLastIssueDate(startDateFullRent);
        } else if (uniqueItem.getStatus().getCode().equals("30")) {
            uniqueItem.getUniqueItemFixedInfo().setLastIssueDate(null);
        } else if (startRentFrom == 5) {
            uniqueItem.getUniqueItemFixedInfo().setLastIssueDate(startDateFullRent);
        } else {
            uniqueItem.getUniqueItemFixedInfo().setLastIssueDate(today);
        }

        // Status "30" counts neither as an issue nor towards days in stock.
        if (!uniqueItem.getStatus().getCode().equals("30")) {
            uniqueItem.getUniqueItemFixedInfo().setNumberOfIssues(uniqueItem.getUniqueItemFixedInfo().getNumberOfIssues() + 1);
        }
        uniqueItem.getUniqueItemFixedInfo().setEndDateFullRent(endDateFullRent);
        // A substitute size's grade has priority; otherwise the given grade replaces the stored
        // one only when option 2 is active or no grade is stored yet.
        if (substSize != null && substSize.getQualityGrade() != null) {
            uniqueItem.getUniqueItemFixedInfo().setQualityGrade(substSize.getQualityGrade());
        } else if (optionSelected == 2 || uniqueItem.getUniqueItemFixedInfo().getQualityGrade() == null) {
            uniqueItem.getUniqueItemFixedInfo().setQualityGrade(qualityGrade);
        }
        if (!uniqueItem.getStatus().getCode().equals("30")) {
            uniqueItem.getUniqueItemFixedInfo().setDaysInStockPrevious(uniqueItem.getUniqueItemFixedInfo().getDaysInCircPrevIssue() + ABSUtil.getNoDaysInBetween(uniqueItem.getUniqueItemFixedInfo().getLastOnStockDate(), today));
        }

        uniqueItem.getUniqueItemFixedInfo().setSupplier(supplier);
        uniqueItem.getUniqueItemFixedInfo().setCurrency(currency);
        if (uniqueItem.getID() == -1) {
            uniqueItem.getUniqueItemFixedInfo().setPurchasePrice(0.0);
        }
        // Items received from a purchase order take supplier, currency and price from the order,
        // overriding the values just set.
        if (calledFromReceiveItemsFromPO && purchaseOrderLine != null) {
            if (purchaseOrderLine.getPurchaseOrderHeader() != null) {
                uniqueItem.getUniqueItemFixedInfo().setSupplier(purchaseOrderLine.getPurchaseOrderHeader().getSupplier());
                uniqueItem.getUniqueItemFixedInfo().setCurrency(purchaseOrderLine.getPurchaseOrderHeader().getCurrency());
            }
            uniqueItem.getUniqueItemFixedInfo().setPurchasePrice(purchaseOrderLine.getPurchasePrice());
        }

        uniqueItem.getUniqueItemFixedInfo().setReasonCode(reasonCode);

        if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
            pdStockRoomLocation.loadInfo(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation());
            stockRoom = uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom();
        }
        long moveItemsIntoTransit = 0L;
        // stockRoom may still be null here; the resulting exception is swallowed and leaves
        // moveItemsIntoTransit at 0.
        try {
            moveItemsIntoTransit = HelperService.getIDByCode("stockRoom", "stockRoom_ID", "MoveItemsIntoTransit", stockRoom.getID());
        } catch (Exception e) {
            // no stock room or no setting: the location is cleared below
        }

        // The stock room location is kept only when the stock room's setting equals 1; in every
        // other case, including a failed lookup, it is cleared.
        if (moveItemsIntoTransit != 1) {
            uniqueItem.getUniqueItemFixedInfo().setStockRoomLocation(null);
        }

        if (workOrderID != -1) {
            uniqueItem.getUniqueItemFixedInfo().setIssuedByWorkOrder(new WorkOrder(workOrderID));
        }

        uniqueItem.setGarmentSequenceNumber(garmSeqNo);
        uniqueItem.setWearerInventory(wearerInventory);
        uniqueItem.setWearerEmployment(wearerEmployment);
        uniqueItem.setFreeExtraGarment(itemFreeOfCharge);

        // New flags are marked 'I' so that persisting the item inserts them; each block creates
        // the flag list on demand because it may be null.
        if (itemFreeOfCharge && flagFreeOfCharge != null) {
            UniqueItemFlag uniqueItemFlag = new UniqueItemFlag(flagFreeOfCharge, flagStartDate, "");
            uniqueItemFlag.setDbFlag('I');
            if (uniqueItem.getAllUniqueItemFlags() == null) {
                uniqueItem.setAllUniqueItemFlags(new ArrayList());
            }
            uniqueItem.getAllUniqueItemFlags().add(uniqueItemFlag);
        }

        if (putMissingFlag && flagMissingEmblem != null) {
            UniqueItemFlag uniqueItemFlag = new UniqueItemFlag(flagMissingEmblem, missingFlagDate, missingFlagRemark);
            uniqueItemFlag.setDbFlag('I');
            if (uniqueItem.getAllUniqueItemFlags() == null) {
                uniqueItem.setAllUniqueItemFlags(new ArrayList());
            }
            uniqueItem.getAllUniqueItemFlags().add(uniqueItemFlag);
        }

        if (substProduct != null && flagSubstitute != null) {
            UniqueItemFlag uniqueItemFlag = new UniqueItemFlag(flagSubstitute, null, "");
            // The substitute flag gets the maximum date as start date, not flagStartDate.
            uniqueItemFlag.setStartDate(ABSUtil.getABSMaxDate());
            uniqueItemFlag.setDbFlag('I');
            if (uniqueItem.getAllUniqueItemFlags() == null) {
                uniqueItem.setAllUniqueItemFlags(new ArrayList());
            }
            uniqueItem.getAllUniqueItemFlags().add(uniqueItemFlag);
        }

        if (uiFlagMissingModifications != null && uiFlagMissingModifications.size() > 0) {
            if (uniqueItem.getAllUniqueItemFlags() == null) {
                uniqueItem.setAllUniqueItemFlags(new ArrayList());
            }
            uniqueItem.getAllUniqueItemFlags().addAll(uiFlagMissingModifications);
        }

        // Route data is recorded only for route scanning outside a plant process. For a new item
        // the route record is built with ID -1 and receives the real ID after create.
        if (scanByRoute && plantProcess == null) {
            uniqueItem.setUniqueItemRoute(new UniqueItemRoute(uniqueItem.getID()));
            uniqueItem.getUniqueItemRoute().setPlannedOutDate(deliveryDate);
            if (route != null && route.getID() > 0) {
                uniqueItem.getUniqueItemRoute().setPlannedOutRoute(route);
            }
            // An explicit stop wins; otherwise, for ROUTECONTROLCREATION 3 or 4, a route control
            // is created for route and date if missing and the stop is taken from the wearer's
            // next delivery. Failures are only logged, leaving the stop unset.
            if (stopID > 0) {
                uniqueItem.getUniqueItemRoute().setPlannedOutStop(new Stop(stopID));
            } else {
                try {
                    long idPlant = HelperService.getIDByCode("BUSINESSUNIT", "BUSINESSUNIT_ID", "PLANT_ID", uniqueItem.getBusinessUnit().getID());
                    int settingRouteControl = AppServer.getInstance().getIntSettingValue(new Plant(idPlant), "ROUTECONTROLCREATION");
                    //we initialise the route + stop.
                    //-->On the options of "ROUTECONTROLCREATION" these options are 3 and 4
                    if (settingRouteControl == 3 || settingRouteControl == 4) {

                        RouteControl rc = null;
                        if (route != null) {
                            rc = pdRouteControl.getRouteControlForRouteAndDate(route.getID(), deliveryDate);
                        }
                        //create the routecontrol if it does not yet exist
                        if (route != null && route.getID() > 0 && rc == null) {
                            pdRoute.load(route);
                            rc = PackingNoteGenerator.createNewRouteControl(this.getSession(), pdRouteControl, route, deliveryDate, route.getPlant(), 1, true);
                        }
                        //not only we have to create the routecontrol, we should also initialise the stop
                        DTODeliveryDateWithRouteStop dtoDeliveryDateWithRouteStop = contractService.getNextDeliveryDateWithRouteStopFromWearer(ABSUtil.fromDateToLong(deliveryDate), wearerEmployment.getWearer().getCustomer().getID(),
                                wearerEmployment.getDistributionPoint() != null && wearerEmployment.getDistributionPoint().getDepartment() != null ? wearerEmployment.getDistributionPoint().getDepartment().getID() : -1, 2, true, wearerEmployment.getWearer().getID(), -1, true);

                        if (dtoDeliveryDateWithRouteStop != null && dtoDeliveryDateWithRouteStop.getPlannedOutStopID() > 0) {
                            uniqueItem.getUniqueItemRoute().setPlannedOutStop(new Stop(dtoDeliveryDateWithRouteStop.getPlannedOutStopID()));
                        }

                    }
                } catch (ServerArchipelException exc) {
                    ExceptionHandlerServer.addToLogOnly(ABSUtil.getPrintStackTrace(-1, 0));
                }
            }
        }

        uniqueItem.setAllUniqueItemModifications(modifications);

        // A lease item starts at 0 weeks with a residual value of 100% of the replacement price,
        // but only when new or when lease weeks were never set; non-lease items get 0%.
        if (issueAsLeaseItem) {
            if (uniqueItem.getID() == -1 || uniqueItem.getLeaseWeeks() == null) {
                uniqueItem.setLeaseWeeks(0);
                uniqueItem.setReplacementPrice(replacementPrice);
                uniqueItem.setResidualValueAmount(replacementPrice);
                uniqueItem.setResidualValue(100.0);
            }
        } else {
            uniqueItem.setResidualValue(0.0);
        }

        try {
            if (plpc == null) {
                plpc = scanService.getProductListPerCustomer(wearerEmployment.getWearer().getCustomer().getID(), product.getID(), sizeDef.getID(), finishingMethod.getID(), ABSUtil.fromDateToLong(deliveryDate));
            }
            // Without a product list entry, or with billing method 5, the residual value is forced
            // to 0 and no price history is touched.
            if (plpc == null || plpc.getBillingMethod() == 5) {
                uniqueItem.setResidualValue(0.0);
            } else {
                boolean hasResidualValueHistory = AppServer.getInstance().hasModule(getSession().getCurrentBusinessUnit().getPlant().getCode(), "RESIDUALVALUEHISTORY");
                double replacementPrice1 = 0;
                double actualPrice = 0;
                if (hasResidualValueHistory) {
                    GenericPrice price = null;
                    price = pdPrices.findPrice(3, plpc, new Date(System.currentTimeMillis()));
                    if (price != null) {
                        actualPrice = price.getPrice();
                    }

                    //initialise the historic price first use and/or last use when not yet set
                    if (!isFirstIssue) {
                        if (uniqueItem.getUniqueItemFixedInfo().getHistReplacementPriceFirstUse() == 0) {
                            uniqueItem.getUniqueItemFixedInfo().setHistReplacementPriceFirstUse(actualPrice);
                        }
                        if (uniqueItem.getUniqueItemFixedInfo().getHistReplacementPriceLastUse() == 0) {
                            uniqueItem.getUniqueItemFixedInfo().setHistReplacementPriceLastUse(actualPrice);
                        }
                    }

                    replacementPrice1 = contractService.calculateActualReplacementPrice(plpc, uniqueItem.getUniqueItemFixedInfo());

                    //update the unique item's replacement price according to the replacement price type
                    //(actual price, first use or last use)

                    //retrieve the residual value type
                    ResidualValueScheme rvs = plpc.getResidualValueScheme();
                    // Replacement price types 1, 2 and 3 use the current price, the first-use
                    // price and the calculated actual price. A first issue always takes the
                    // current price at 100% residual value.
                    if (rvs != null && (rvs.getReplacementPriceType() == 1 || rvs.getReplacementPriceType() == 2 || rvs.getReplacementPriceType() == 3)) {
                        if (isFirstIssue) {
                            uniqueItem.setReplacementPrice(actualPrice);
                            uniqueItem.setResidualValueAmount(uniqueItem.getReplacementPrice());
                            uniqueItem.setResidualValue(100.0);
                        } else {
                            if (rvs.getReplacementPriceType() == 1) {
                                uniqueItem.setReplacementPrice(actualPrice);
                            } else if (rvs.getReplacementPriceType() == 2) {
                                uniqueItem.setReplacementPrice(uniqueItem.getUniqueItemFixedInfo().getHistReplacementPriceFirstUse());
                            } else if (rvs.getReplacementPriceType() == 3) {
                                uniqueItem.setReplacementPrice(replacementPrice1);
                            }
                            if (!isFirstIssue) {
                                // When resetting residual value on reissue, the customer reissue
                                // price is added to the current amount and the percentage is
                                // recomputed and truncated to a whole number. Example: amount 30 +
                                // reissue price 20 over replacement price 80 gives 62.5, stored as
                                // 62.
                                if (plpc.getResetRvUponReissue() == 1) {
                                    CustomerReissuePrice crprice = pdCustomerReissuePrice.getActualPrice(plpc.getID(), new java.sql.Date(System.currentTimeMillis()));
                                    if (crprice != null) {
                                        uniqueItem.setResidualValueAmount(crprice.getPrice() + uniqueItem.getResidualValueAmount());
                                    }

                                    //recalculate rv because the value change
                                    if (uniqueItem.getReplacementPrice() != 0) {
                                        uniqueItem.setResidualValue((long) (uniqueItem.getResidualValueAmount() / uniqueItem.getReplacementPrice() * 100.0));
                                    }
                                }
                            }
                        }
                    }

                    // The historic prices are written after the residual value step so that it
                    // reads the values from before this issue.
                    if (isFirstIssue) {
                        uniqueItem.getUniqueItemFixedInfo().setHistReplacementPriceFirstUse(actualPrice);
                        uniqueItem.getUniqueItemFixedInfo().setHistReplacementPriceLastUse(actualPrice);
                    } else {
                        //on a reissue, update the historic replacement price
                        if (plpc.getResetRvUponReissue() == 0) {
                            uniqueItem.getUniqueItemFixedInfo().setHistReplacementPriceLastUse(replacementPrice1);
                        } else if (plpc.getResetRvUponReissue() == 1) {
                            uniqueItem.getUniqueItemFixedInfo().setHistReplacementPriceLastUse(replacementPrice1);
                        }
                    }
                }
            }
        } catch (ServerArchipelException exc) {
            ExceptionHandlerServer.addToLogOnly(ABSUtil.getPrintStackTrace(-1, 0));
        }

        if (substProduct != null) {
            uniqueItem.setSubstituteProduct(product);
            createWebServiceTransactionForProductSizChange = true;
        }

        if (substSize != null) {
            uniqueItem.setSubstituteSizeDefinition(sizeDef);
            createWebServiceTransactionForProductSizChange = true;
        }

        UniqueItemFixedInfo uniqueItemFixedInfo = (UniqueItemFixedInfo) uniqueItem.getUniqueItemFixedInfo();
        // A new item has ID -1. Purchase info is looked up by FIFO when the FIFOVALUATION module,
        // passive stock and valuation method 1 all apply, otherwise only when no positive purchase
        // price is known; the source depends on whether a work order is given and whether the
        // issue is direct. Lookup failures are handled without stopping the issue.
        if (uniqueItem.getID() == -1) { //new item (not a reissue)
            if (workOrderID == -1) {
                // Determine purchase price information
                if ((AppServer.getInstance().hasModule("FIFOVALUATION") && uniqueItem.getProduct().isRecordPassiveStock()
                        && uniqueItemFixedInfo.getQualityGrade().getStockValuationMethod() == 1) || uniqueItemFixedInfo.getPurchasePrice() <= 0) {
                    try {
                        pdUniqueItemFixedInfo.getDefaultSupplierPurchaseInfo(uniqueItemFixedInfo, (stockRoom != null ? stockRoom.getID() : -1),
                                uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), new Date(System.currentTimeMillis()));
                    } catch (Exception e) {
                        ExceptionHandlerServer.handle(e);
                    }
                }

            } else {
                long stockRoomID = pdWorkOrder.getProcessingStockroom(workOrderID);
                if (issueDirect) {
                    if (AppServer.getInstance().hasModule("FIFOVALUATION") && uniqueItem.getProduct().isRecordPassiveStock()
                            && uniqueItemFixedInfo.getQualityGrade().getStockValuationMethod() == 1) {
                        try {
                            pdUniqueItemFixedInfo.getDefaultSupplierPurchaseInfo(uniqueItemFixedInfo, stockRoomID,
                                    uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(),
                                    new Date(System.currentTimeMillis()));
                        } catch (Exception e) {
                            ExceptionHandlerServer.handle(e);
                        }
                    } else if (uniqueItemFixedInfo.getPurchasePrice() <= 0) {
                        try {
                            pdUniqueItemFixedInfo.getPurchaseInfoDirectViaWOL(uniqueItemFixedInfo, workOrderLineID, new Date(System.currentTimeMillis()));
                        } catch (Exception e) {
                            ExceptionHandlerServer.handle(e);
                        }
                    }
                } else {
                    if (AppServer.getInstance().hasModule("FIFOVALUATION") && uniqueItem.getProduct().isRecordPassiveStock()
                            && uniqueItemFixedInfo.getQualityGrade().getStockValuationMethod() == 1) {

                        try {
                            pdUniqueItemFixedInfo.getOldestFIFOPurchaseInfo(uniqueItemFixedInfo, stockRoomID,
                                    uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItemFixedInfo.getQualityGrade().getID(),
                                    new Date(System.currentTimeMillis()));
                        } catch (Exception e) {
                            ExceptionHandlerServer.handle(e);
                        }
                    } else if (uniqueItemFixedInfo.getPurchasePrice() <= 0) {
                        try {
                            pdUniqueItemFixedInfo.getPurchaseInfoDirectViaWOL(uniqueItemFixedInfo, workOrderLineID, new Date(System.currentTimeMillis()));
                        } catch (Exception e) {
                            ExceptionHandlerServer.handle(e);
                        }
                    }
                }
            }

            // After create, uniqueItem.getID() is read again for the update info, so create is
            // expected to assign the new ID to the item.
            long newID = pdUniqueItem.create(uniqueItem);
            POUpdateInfo poUpdateInfo = (POUpdateInfo) PersistenceDelegate.getPOUpdateInfo("UNIQUEITEM", uniqueItem.getID(), getSession().getLocale());
            uniqueItem.setTimestamp(poUpdateInfo.getTimestamp());
            uniqueItem.setSystemUserID(poUpdateInfo.getSystemUserID());

            if (uniqueItem.getSecondaryID() != null && !uniqueItem.getSecondaryID().isEmpty()) {
                pdUniqueItem.addSecondaryID(newID, uniqueItem.getSecondaryID(), uniqueItem.getPrimaryID(), uniqueItem.getBusinessUnit().getID());
            }
            // The web service transaction ID is kept so the scan ID can be attached to it once the
            // scan exists.
            webServiceTransactionID = pdUniqueItem.createWebServiceTransaction(uniqueItem, "A", -1);
        } else {
            if (updateUniqueItemsProductSize) {
                try {
                    scanService.updateStockWhenChangingUniqueItem(uniqueItem, oldUniqueItem);
                } catch (Exception ex) {
                    ExceptionHandlerServer.handle(ex);
                }
            }

            // clean up the previous status, back to null for subsequent cases
            uniqueItem.setLastWearerEmploymentLink(null);
            uniqueItem.setReplacementWorkOrder(null);

            if (workOrderID == -1) {
                if (AppServer.getInstance().hasModule("FIFOVALUATION") && uniqueItem.getProduct().isRecordPassiveStock()
                        && uniqueItemFixedInfo.getQualityGrade().getStockValuationMethod() == 1) {
                    try {
                        // This path reads the issuing work order from the stored fixed info; it
                        // must be set for a reissue without a work order.
                        pdUniqueItemFixedInfo.getFIFOPurchaseInfoViaWO(uniqueItemFixedInfo, (stockRoom != null ? stockRoom.getID() : -1),
                                uniqueItemFixedInfo.getIssuedByWorkOrder().getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(),
                                uniqueItemFixedInfo.getQualityGrade().getID(), new Date(System.currentTimeMillis()));
                    } catch (Exception e) {
                        ExceptionHandlerServer.handle(e);
                    }

                } else if (uniqueItemFixedInfo.getPurchasePrice() <= 0) {
                    try {
                        pdUniqueItemFixedInfo.getDefaultSupplierPurchaseInfo(uniqueItemFixedInfo, (stockRoom != null ? stockRoom.getID() : -1),
                                uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(),
                                new Date(System.currentTimeMillis()));
                    } catch (Exception e) {
                        ExceptionHandlerServer.handle(e);
                    }
                }
            } else {
                if (AppServer.getInstance().hasModule("FIFOVALUATION") && uniqueItem.getProduct().isRecordPassiveStock()
                        && uniqueItemFixedInfo.getQualityGrade().getStockValuationMethod() == 1) {
                    try {
                        pdUniqueItemFixedInfo.getFIFOPurchaseInfoViaWO(uniqueItemFixedInfo, -1, uniqueItemFixedInfo.getIssuedByWorkOrder().getID(),
                                uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItemFixedInfo.getQualityGrade().getID(), new Date(System.currentTimeMillis()));
                    } catch (Exception e) {
                        ExceptionHandlerServer.handle(e);
                    }
                } else if (uniqueItemFixedInfo.getPurchasePrice() <= 0) {
                    try {
                        pdUniqueItemFixedInfo.getPurchaseInfoDirectViaWOL(uniqueItemFixedInfo, workOrderLineID, new Date(System.currentTimeMillis()));
                    } catch (Exception e) {
                        ExceptionHandlerServer.handle(e);
                    }
                }
            }
            pdUniqueItem.store(uniqueItem);
            webServiceTransactionID = pdUniqueItem.createWebServiceTransaction(uniqueItem, "U", -1);
        }

        // Runs after create or store so the route record carries the final item ID.
        if (scanByRoute && plantProcess == null) {
            uniqueItem.getUniqueItemRoute().setID(uniqueItem.getID());
            pdUniqueItemRoute.createOrStoreInscan(uniqueItem.getUniqueItemRoute());
        }

        long transactionTypeID = getTransactionTypeID((issueDirect || calledFromDirectIssue), (workOrderID == -1), uniqueItem.getStatus().getCode());
        // Plant process issues always use transaction type 28 and have no user session on the
        // scan.
        if (plantProcess != null) {
            transactionTypeID = 28;
        }
        Scan scan = null;
        if (plantProcess == null) {
            scan = uniqueItem.makeScan(getSession().toUserSession(), transactionTypeID);
        } else {
            scan = uniqueItem.makeScan(null, transactionTypeID);
            scan.setBusinessUnit(processBusinessUnit);
        }
        if (scanByRoute && route != null && route.getID() > 0) {
            scan.setRoute(route);
        }
        // The scan is stamped one second ahead of now, which orders it after other records written
        // in this call that use the current time.
        scan.setScanTimestamp(new Timestamp(System.currentTimeMillis() + (1000)));
        pdScan.create(scan);

        pdWebServiceTransaction.updateScanID(webServiceTransactionID, scan.getID());
        // Product or size substitution produces an extra "U" transaction after the scan.
        if (createWebServiceTransactionForProductSizChange) {
            pdUniqueItem.createWebServiceTransaction(uniqueItem, "U", -1);
        }

        IssueHistory issueHistory = null;
        if (issueFromUniqueStock) {
            if (plantProcess == null) {
                issueHistory = uniqueItem.makeIssueHistory(this.getSession().toUserSession(), (uniqueItem.getStatus().getCode().equals("20")
                        ? today
                        : null), uniqueItem.getCustomer(), requestedGrade.getID(), itemFreeOfCharge);
                // For flat-rate customers only the first issue per employment keeps status 0;
                // later issues become 1. Plant process issues are always status 1.
                if (issueHistory.getIssueStatus() == 0 && wearerEmployment.getDistributionPoint().getDepartment().getCustomer().isFlatRatedTypeCharge()) {
                    boolean firstIssue = isFirstIssuePerEmployment(wearerEmployment.getID());
                    if (!firstIssue) {
                        issueHistory.setIssueStatus(1);
                    }
                }
            } else {
                issueHistory = uniqueItem.makeIssueHistory(null, (uniqueItem.getStatus().getCode().equals("20")
                        ? today
                        : null), uniqueItem.getCustomer(), requestedGrade.getID(), itemFreeOfCharge);
                issueHistory.setProcessBusinessUnit(processBusinessUnit);
                String importGDWorkstation = pdWorkstation.getFirstWorkstationCode(plantProcess.getPlant().getID());
                issueHistory.setWorkstationCode(importGDWorkstation);

                issueHistory.setIssueStatus(1);
            }
            issueHistory.setWearerEmployment(wearerEmployment);
            issueHistory.setDistributionPoint(wearerEmployment.getDistributionPoint());
            issueHistory.setStockRoom(stockRoom);
            if (calledFromReceiveItemsFromPO && purchaseOrderLine != null && purchaseOrderLine.getPurchaseOrderHeader() != null) {
                issueHistory.setStockRoom(purchaseOrderLine.getPurchaseOrderHeader().getStockRoom());
            }
            if (substProduct != null) {
                issueHistory.setSubstituteProduct(product);
            }

            // sizeDef is stored as substitute size even without a substitute size.
            if (sizeDef != null) {
                issueHistory.setSubstituteSizeDefinition(sizeDef);
            }

            issueHistory.setWorkOrder((workOrderID != -1 ? new WorkOrder(workOrderID) : null));

            if (issueHistory.getCustomer() != null) {
                issueHistory.setInvoicedBusinessUnit(pdProduct.getInvoiceBusinessUnit(issueHistory.getCustomer().getID(), issueHistory.getProduct().getID(), true, false));
            }

            if (issueDirect) {
                issueHistory.setOriginalGrade(oldUniqueItem != null && oldUniqueItem.getUniqueItemFixedInfo() != null
                        ? oldUniqueItem.getUniqueItemFixedInfo().getQualityGrade()
                        : null);
                issueHistory.setOriginalStockDefPerItem(null);
                issueHistory.setStockRoomLocation(null);
                issueHistory.setFromNonUniqueStock(false);
            } else {
                if (uniqueItem != null && uniqueItem.getUniqueItemFixedInfo() != null) {
                    StockRoomLocation srl = null;
                    srl = oldUniqueItem != null && oldUniqueItem.getUniqueItemFixedInfo() != null
                            ? (StockRoomLocation) oldUniqueItem.getUniqueItemFixedInfo().getStockRoomLocation()
                            : null;
                    if (srl == null && oldUniqueItem != null && oldUniqueItem.getUniqueItemFixedInfo() != null) {
                        pdUniqueItemFixedInfo.loadInfo(oldUniqueItem.getUniqueItemFixedInfo());
                        srl = (StockRoomLocation) oldUniqueItem.getUniqueItemFixedInfo().getStockRoomLocation();
                    }
                    StockReservationPerGrade srg = null;
                    try {
                        // When no stock room is known, the old item's location supplies it; if
                        // both are missing the lookup throws before any exception handler applies.
                        srg = (StockReservationPerGrade) pdStockReservationPerGrade.getStockReservationPerGrade(stockRoom != null ? stockRoom.getID() : srl.getStockRoom().getID(),
                                uniqueItem.getProduct().getID(),
                                uniqueItem.getSizeDefinition().getID(),
                                uniqueItem.isCustomerOwned(),
                                customerRelated == null ? -1 : customerRelated.getID(),
                                uniqueItem.getUniqueItemFixedInfo().getQualityGrade() != null ? uniqueItem.getUniqueItemFixedInfo().getQualityGrade().getID() : qualityGrade.getID());
                    } catch (ServerArchipelException sae) {
                        ExceptionHandlerServer.handleWithLogOnly(sae, new StringBuilder("ERR-issueNonPoolUniqueItem-srg:").append(sae.getMessage()).toString());
                    }
                    issueHistory.setOriginalGrade(srg != null ? srg.getQualityGrade() : null);
                    issueHistory.setOriginalStockDefPerItem(srg != null ? srg.getStockDefinitionPerItem() : null);
                    issueHistory.setStockRoomLocation(srl);
                    issueHistory.setFromNonUniqueStock(false);
                }
            }
            pdIssueHistory.create(issueHistory);

            updateUIEmblems(emblems, uniqueItem, uniqueItem.getProduct(), issueHistory, uniqueItem.getCustomer(),
                    wearerEmployment.getDistributionPoint(), wearerEmployment, reasonCode, issueHistory.getIssueStatus(), qtyToIssue, 1, workOrderLineID);

            // Record the garment sale when the item is sold
            if (itemWillBeSold) {
                double resValue = 0;
                if (issueFromStock) {
                    // The residual value is determined only when issuing from stock; otherwise the
                    // sale is recorded with 0.
                    ArrayList normValueAndResValue = determineResidualValue(uniqueItem, new Date(System.currentTimeMillis()));
                    resValue = (Double) normValueAndResValue.get(1);
                }

                int status = 0;
                // Status 1 marks a sale of an item that was already customer owned before this
                // issue, unless the issue is direct.
                if (saveCOGUnique && !issueDirect) {
                    status = 1;
                }

                createGarmentSalesHistory(uniqueItem, uniqueItem.getCustomer(), wearerEmployment.getDistributionPoint().getDepartment(),
                        wearerEmployment.getDistributionPoint(), wearerEmployment, uniqueItem.getProduct(), uniqueItem.getSizeDefinition(),
                        requestedGrade, customerRelated != null, 1, resValue, (calledFromReceiveItemsFromPO && purchaseOrderLine != null
                                ? purchaseOrderLine.getPurchaseOrderHeader().getStockRoom() : stockRoom), workOrderLine, status, reasonCode);
            }
        }

        // Garment dispenser transactions are skipped for plant processes and substitutes; the
        // legacy size code is loaded first because the transaction is built from the size
        // definition.
        if (wearerEmployment.getGarmentDispenser() != null && plantProcess == null && substProduct == null) {
            long gdTransactionStatusID = AppServer.getInstance().getStatusID("GD", "10", this.getSession().getLocale());
            if (uniqueItem.getSizeDefinition() != null) {
                String sizeDefinitionLegacySizeCode = (String) HelperService.getObjectByCode("sizedefinition", "legacysizecode", 1, new String[]{"sizedefinition_id"}, new Long[]{uniqueItem.getSizeDefinition().getID()});
                uniqueItem.getSizeDefinition().setLegacySizeCode(sizeDefinitionLegacySizeCode);
            }
            GDTransaction gdTransaction = uniqueItem.makeGDTransactionForIssue(gdTransactionStatusID);
            gdTransaction.setPersonalizedItem(wearerInventory.isPersonalizedGarment());
            gdTransaction.setDummyForPool(wearerEmployment.getWearer().isDummyForPool());
            gdTransaction.setSecondaryID(uniqueItem.getSecondaryID());
            gdTransaction.setAdminNr(wearerEmployment.getWearer().getCustomerEmployeeNumber());
            gdTransaction.setWearerName(wearerEmployment.getWearer().getFullName());
            gdTransaction.setCustomerOwned(uniqueItem.isCustomerOwned());
            pdGDTransaction.create(gdTransaction);
        }

        if (uniqueItem.getCustomer() != null) {
            // Only customers with variable services get repair history, one zero-amount record per
            // billable modification.
            if (uniqueItem.getCustomer().getVariableServices() != 0 && modifications != null && modifications.size() > 0) {
                //check whether any modifciation does have an effect on the billing
                ArrayList modificationsRepair = pdModification.getModificationRepair(modifications, uniqueItem.isCustomerOwned());
                for (int j = 0; j < modificationsRepair.size(); j++) {
                    RepairHistory rh = new RepairHistory();
                    RepairType repair = (RepairType) modificationsRepair.get(j);
                    rh.setRepairType(repair);
                    rh.setCustomer(uniqueItem.getCustomer());
                    rh.setDistributionPoint(wearerEmployment.getDistributionPoint());
                    rh.setWearerEmployment(wearerEmployment);
                    rh.setProduct(uniqueItem.getProduct());
                    rh.setUniqueItem(uniqueItem);
                    rh.setRepairDate(now);
                    rh.setYear(ABSUtil.getYearNumber(today));
                    rh.setWeek(ABSUtil.getWeekNumber(today));
                    rh.setDay(ABSUtil.getDayOfMonth(today));
                    rh.setBusinessUnit(this.getSession().getCurrentBusinessUnit());
                    rh.setPrimaryID(uniqueItem.getPrimaryID());
                    rh.setAmount(0);
                    rh.setQuantity(repair.getDefaultFor());
                    rh.setMinutes(repair.getDefaultTime());
                    rh.setCustomerOwned(uniqueItem.isCustomerOwned());
                    pdRepairHistory.create(rh);
                }
            }
        }

        BusinessUnit invoiceBU = pdProduct.getInvoiceBusinessUnit(wearerEmployment.getWearer().getCustomer().getID(), uniqueItem.getProduct().getID());

        //create the printer queue record
        WearerEmployment savWearerEmployment = (WearerEmployment) wearerEmployment.makeCopy();
        try {
            // A printer or layout ID of -1 disables that label; print failures are logged and
            // never abort the issue.
            if (codeLabelPrinterID != -1 && codeLabelLayoutID != -1) {
                IPrintQueue printQueue = applicationAccessService.createPrinterQueueRecord(uniqueItem, 1, codeLabelPrinterID, codeLabelLayoutID, 1, today, garmSeqNo, false);
                returnVals.add(printQueue);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, new StringBuilder("Code Label not printed when issuing unique item ").append(uniqueItem.getPrimaryID()).toString());
        }

        try {
            if (nameLabelPrinterID != -1 && nameLabelLayoutID != -1) {
                // The first invoice business unit lookup only decides whether a name label is
                // possible; the label itself uses the lookup with the extra flags.
                if (invoiceBU != null) {
                    invoiceBU = pdProduct.getInvoiceBusinessUnit(wearerEmployment.getWearer().getCustomer().getID(), uniqueItem.getProduct().getID(), true, false);
                    IPrintQueue printQueue = applicationAccessService.createPrinterQueueRecord(wearerEmployment, 2, nameLabelPrinterID, nameLabelLayoutID, 1, today, garmSeqNo, invoiceBU, false);
                    returnVals.add(printQueue);
                } else {
                    ExceptionHandlerServer.addToLog(new StringBuilder("Name Label not printed when issuing unique item ").append(uniqueItem.getPrimaryID()).append("; no invoiceBU found for customer/product!").toString());
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, new StringBuilder("Name Label not printed when issuing unique item ").append(uniqueItem.getPrimaryID()).toString());
        }
        uniqueItem.setWearerEmployment(savWearerEmployment);
        return returnVals;
    }
}
