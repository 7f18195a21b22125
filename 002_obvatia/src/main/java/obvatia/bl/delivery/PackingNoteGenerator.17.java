package obvatia.bl.delivery;
import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.PlantDepartment;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PackingNoteGenerator
        implements MethodObject {

    ABSResourceBundle res;
    private IPDStandardDeliveryLine pdStandardDeliveryLine;
    private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
    private IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
    private boolean settlementActive;
    private boolean rentalqtyadjsplitup = false;
    private boolean createDelVarForRQA;
    private boolean hasRelatedLoanBilling;
    private boolean hasPhaseInOutPlpcModule;
    private boolean isCustomerLLG;
    private int ssDeliveryVarReason;

    /**
     * Nets the rent-quantity variations of one packing note line and applies the result. A net
     * reduction is matched against the soil count. A net increase is put on the line, or stored as
     * an adjustment when settlement is active. Returns the net amount, or 0 when the list is empty
     * or nets to zero. The list may be reordered, shrunk or extended.
     */
    public int processRentalQuantityAdjustments(int soilAmount, PackingNote packNote, PackingNoteLine packNoteLine, ArrayList<DeliveryVariations> processedDelVars, ProductListPerCustomer plpc)
            throws ServerArchipelException {

        if (processedDelVars == null || processedDelVars.isEmpty()) {
            return 0;
        }

        int rentalQuantityAmount = 0;
        ReasonCode negReasonCode = null;
        ReasonCode negAdjustmentReasonCode = null;
        String negReference = null;
        ReasonCode posReasonCode = null;
        ReasonCode posAdjustmentReasonCode = null;
        String posReference = null;
        int posAmount = 0;
        Date chargeStartDate = null;
        PlantDepartment pd = null;
        // For LLG customers the list keeps its incoming order, so the first negative variation
        // found, which supplies the reason and reference, depends on the caller's order.
        if (!isCustomerLLG) {
            Collections.sort(processedDelVars, new MyNegativeRQADeliveryVariationsComparator());
        }
        Iterator it = processedDelVars.iterator();
        DeliveryVariations delVarFound = null;
        ArrayList<DeliveryVariations> soilCountDelVars = new ArrayList<DeliveryVariations>();
        ArrayList negDelVars = new ArrayList();
        while (it.hasNext()) {
            DeliveryVariations delVar = (DeliveryVariations) it.next();
            if (delVar.isUpdateRentQty() && !delVar.isAddToExistingPN()
                    && (!hasRelatedLoanBilling || delVar.getAmount() < 0)) {
                rentalQuantityAmount += delVar.getAmount();
                if (delVar.getAmount() < 0) {
                    negDelVars.add(delVar);
                    // Reason and reference come from the first negative variation after sorting.
                    // chargeStartDate keeps the latest start date among all negative variations.
                    if (negAdjustmentReasonCode == null) {
                        negAdjustmentReasonCode = delVar.getAdjustmentReason();
                        negReasonCode = delVar.getReasonCode();
                        negReference = delVar.getReference();
                        delVarFound = delVar;
                    }
                    if (delVar.getChargeStartDate() != null) {
                        chargeStartDate = ABSUtil.getMaxDateAcceptNull(chargeStartDate, delVar.getChargeStartDate());
                    }
                }
                // Because posAdjustmentReasonCode is tested for null, only the first positive
                // variation is ever taken. delVarFound points to it when present, and otherwise to
                // the first negative one.
                if ((posAdjustmentReasonCode == null) && (delVar.getAmount() > 0) && ((posAmount < delVar.getAmount()))) {
                    posAdjustmentReasonCode = delVar.getAdjustmentReason();
                    posReasonCode = delVar.getReasonCode();
                    posReference = delVar.getReference();
                    posAmount = delVar.getAmount();
                    delVarFound = delVar;
                }
                if ((pd == null)
                        && (delVar.getPlantDepartment() != null)) {
                    pd = delVar.getPlantDepartment();
                }
            } else {
                // Variations that do not change the rent quantity are kept as soil-count input
                // only if they come from origin 1 or carry inventory trigger 11.
                if ((delVar.getOrigin() == 1)
                        || ((delVar.getReasonCode() != null)
                        && (delVar.getReasonCode().getInventoryTrigger() == 11))) {
                    soilCountDelVars.add(delVar);
                }
            }
        }
        if (rentalQuantityAmount == 0) {
            return 0;
        }
        int addToVarAmount = 0;
        int quantity = 0;
        DeliveryVariations delVars = new DeliveryVariations();
        if (rentalQuantityAmount < 0) {
            if (soilAmount == 0 && plpc.getSoilCountMethod() > 0) {
                int qtyRemoved = 0;

                // With no soil count but a soil-count method in use, rent reductions cannot be
                // matched against counted goods. They are removed from the list and taken off the
                // delivered amount, except soil-count variations of subtype 1, 4, 5 or 7. The
                // filter mirrors the summing condition of the first loop. The removed quantity is
                // also subtracted from the running total; if nothing remains, that removed
                // quantity is returned.
                Iterator it1 = processedDelVars.iterator();
                while (it1.hasNext()) {
                    DeliveryVariations delVar = (DeliveryVariations) it1.next();
                    if ((delVar.getOrigin() == 1)
                            && ((delVar.getSoilCountSubType() == 1) || (delVar.getSoilCountSubType() == 7) || (delVar.getSoilCountSubType() == 4) || (delVar.getSoilCountSubType() == 5)) || (!delVar.isUpdateRentQty()) || delVar.isAddToExistingPN() || (hasRelatedLoanBilling && delVar.getAmount() >= 0)) {
                        continue;
                    }
                    qtyRemoved += delVar.getAmount();
                    it1.remove();
                }
                packNoteLine.setDeliveredAmount(packNoteLine.getDeliveredAmount() - qtyRemoved);
                rentalQuantityAmount -= qtyRemoved;
                // A cog quantity is only kept in step with the delivered amount when one is
                // already set.
                if (packNoteLine.getDeliveredCogQty() > 0) {
                    packNoteLine.setDeliveredCogQty(packNoteLine.getDeliveredAmount());
                }
                if (rentalQuantityAmount == 0) {
                    return qtyRemoved;
                }
            }
            if (soilAmount == 0 && plpc.getSoilCountMethod() == 0) {
                quantity = rentalQuantityAmount;
            } else {
                // Sum of soil count, net rent change and the no-charge rejected and shortage
                // quantities. If it is not negative, the soil count covers the reduction: the full
                // reduction is applied and the remainder becomes the line's variation amount.
                // Example: soil 10, reduction -4, no-charge 0 gives a variation amount of 6.
                if ((soilAmount + rentalQuantityAmount + packNoteLine.getNoChargePrevRejected() + packNoteLine.getNoChargePrevShortage()) >= 0) {
                    addToVarAmount = (soilAmount + rentalQuantityAmount + packNoteLine.getNoChargePrevRejected() + packNoteLine.getNoChargePrevShortage());
                    quantity = rentalQuantityAmount;
                    packNoteLine.setVariationAmount(soilAmount + rentalQuantityAmount + packNoteLine.getNoChargePrevRejected() + packNoteLine.getNoChargePrevShortage());
                } else {
                    if (((soilAmount > rentalQuantityAmount) && (rentalQuantityAmount >= 0)) || ((soilAmount + rentalQuantityAmount) > 0 && (rentalQuantityAmount < 0))) {
                        quantity = rentalQuantityAmount;
                        packNoteLine.setVariationAmount(soilAmount + rentalQuantityAmount + packNoteLine.getNoChargePrevRejected() + packNoteLine.getNoChargePrevShortage());
                    } else {
                        // The reduction exceeds what was counted, so only the counted quantity is
                        // applied now. The uncovered rest is carried forward as new origin-4
                        // variations dated one day after delivery, and createDelVarForRQA is set.
                        quantity = -soilAmount;

                        if (hasRelatedLoanBilling) {
                            Iterator it2 = negDelVars.iterator();
                            // qty starts as the soil count and is used up by each negative
                            // variation in sorted order. Each copy carries the part of its
                            // variation that qty could not cover; only copies that are still
                            // negative are added. Example: soil 3 with variations -2 and -5 gives
                            // copies of +1 (not added) and -4 (added).
                            int qty = soilAmount;
                            ReasonCode adjustmentReasonCode = null;
                            ReasonCode reasonCode = null;
                            int minNegAmount = 0;
                            while (it2.hasNext()) {
                                DeliveryVariations delVar = (DeliveryVariations) it2.next();
                                DeliveryVariations delVarNew = (DeliveryVariations) delVar.makeCopy();
                                delVarNew.setID(-1L);
                                chargeStartDate = null;
                                if (delVar.getChargeStartDate() != null) {
                                    chargeStartDate = ABSUtil.getMaxDateAcceptNull(chargeStartDate, delVar.getChargeStartDate());
                                }
                                delVarNew.setAmount(qty + delVar.getAmount()
                                        + packNoteLine.getNoChargePrevRejected() + packNoteLine.getNoChargePrevShortage());
                                delVarNew.setCauseNote(packNote);
                                delVarNew.setDeliveryDate(ABSUtil.getDatePlusDays(packNote.getDeliveryDate(), 1));
                                delVarNew.setFixedAmount(false);
                                delVarNew.setOrigin(4);
                                delVarNew.setPackingNote(null);
                                reasonCode = delVar.getReasonCode();
                                adjustmentReasonCode = delVar.getAdjustmentReason();
                                minNegAmount = delVar.getAmount();
                                delVarNew.setReasonCode(reasonCode);
                                delVarNew.setAdjustmentReason(adjustmentReasonCode);
                                delVarNew.setProcessed(false);
                                delVarNew.setUpdateRentQty(adjustmentReasonCode != null);
                                delVarNew.setChargeStartDate(chargeStartDate);
                                if (delVarNew.getAmount() < 0) {
                                    reasonCode = null;
                                    adjustmentReasonCode = null;
                                    minNegAmount = 0;

                                    processedDelVars.add(delVarNew);
                                }
                                // Once a variation uses up the rest of qty, qty stays at zero, so
                                // every later copy carries its full amount plus the no-charge
                                // quantities.
                                if ((qty + delVar.getAmount()) <= 0) {
                                    qty = 0;
                                    continue;
                                }
                                qty += delVar.getAmount();
                            }
                        } else {
                            delVars.setID(-1L);
                            delVars.setAmount(soilAmount + rentalQuantityAmount + packNoteLine.getNoChargePrevRejected() + packNoteLine.getNoChargePrevShortage());
                            delVars.setCauseNote(packNote);
                            delVars.setDeliveryDate(ABSUtil.getDatePlusDays(packNote.getDeliveryDate(), 1));
                            delVars.setDistributionPoint(packNote.getDistributionPoint());
                            delVars.setProduct(packNoteLine.getProduct());
                            delVars.setSizeDefinition(packNoteLine.getSizeDefinition());
                            delVars.setFinishingMethod(packNoteLine.getFinishingMethod());
                            delVars.setFixedAmount(false);
                            delVars.setOrigin(4);
                            delVars.setPackingNote(null);
                            delVars.setProcessed(false);
                            delVars.setReference(negReference);
                            delVars.setReasonCode(negReasonCode);
                            delVars.setAdjustmentReason(negAdjustmentReasonCode);
                            delVars.setUpdateRentQty(negAdjustmentReasonCode != null);
                            delVars.setChargeStartDate(chargeStartDate);
                            delVars.setPlantDepartment(pd);
                            processedDelVars.add(delVars);
                        }
                        createDelVarForRQA = true;
                    }
                }
            }
        } else if (rentalQuantityAmount > 0) {
            addToVarAmount = rentalQuantityAmount;

            if (!settlementActive) {
                packNoteLine.setUpdateRentQty(rentalQuantityAmount);
                packNoteLine.setAdjustmentReason(posAdjustmentReasonCode);
            }
            quantity = rentalQuantityAmount;

        }
        long plpdpID = determineProductListPerDistributionPoint(packNote, packNoteLine);
        if (quantity < 0) {
            computeRentalQuantityAdjustments(packNote, packNoteLine, processedDelVars, soilCountDelVars, plpdpID, false);
        } else if (quantity >= 0 && settlementActive) {
            RentalQuantityAdjustment rentalQtyAdjustment = new RentalQuantityAdjustment();
            rentalQtyAdjustment.setProductListPerDistributionPoint(new ProductListPerDistributionPoint(plpdpID));
            rentalQtyAdjustment.setAdjustmentDate(new Date(System.currentTimeMillis()));
            rentalQtyAdjustment.setQuantity(quantity);
            if (rentalQuantityAmount < 0) {
                rentalQtyAdjustment.setReasonCode(negAdjustmentReasonCode != null ? negAdjustmentReasonCode : negReasonCode);
                rentalQtyAdjustment.setRemark(negReference);
            } else {
                rentalQtyAdjustment.setReasonCode(posAdjustmentReasonCode != null ? posAdjustmentReasonCode : posReasonCode);
                rentalQtyAdjustment.setRemark(posReference);
            }
            rentalQtyAdjustment.setDeliveryVariation(delVarFound);

            long rqaID = pdRentalQuantityAdjustment.getUnique(rentalQtyAdjustment);
            if (rqaID > 0) {
                rentalQtyAdjustment.setID(rqaID);
                pdRentalQuantityAdjustment.loadInfo(rentalQtyAdjustment);

                // Add to the stored quantity rather than replace it, so repeated runs for the same
                // key accumulate.
                rentalQtyAdjustment.setQuantity(quantity + rentalQtyAdjustment.getQuantity());
                rentalQtyAdjustment.setDeliveryVariation(delVarFound);
                if (rentalQuantityAmount < 0) {
                    rentalQtyAdjustment.setRemark(negReference);
                } else {
                    rentalQtyAdjustment.setRemark(posReference);
                }
                pdRentalQuantityAdjustment.storeInfo(rentalQtyAdjustment);
            } else {
                rqaID = pdRentalQuantityAdjustment.create(rentalQtyAdjustment);
            }
            if (packNoteLine.getRqaIDS() == null) {
                packNoteLine.setRqaIDS(new ArrayList());
            }
            packNoteLine.getRqaIDS().add(rqaID);
        }
        return rentalQuantityAmount;
    }

    /**
     * Variant that sums negative and positive rent-quantity variations separately instead of
     * netting them, and returns their combined total. Unlike the other method, it ignores
     * isAddToExistingPN and hasRelatedLoanBilling when summing, and always sorts the list first.
     */
    public int processRentalQuantityAdjustmentsSplitUp(int soilAmount, PackingNote packNote, PackingNoteLine packNoteLine, ArrayList<DeliveryVariations> processedDelVars,
            ProductListPerCustomer plpc)
            throws ServerArchipelException {

        if (processedDelVars == null || processedDelVars.isEmpty()) {
            return 0;
        }
        Collections.sort(processedDelVars, new MyNegativeRQADeliveryVariationsComparator());
        int negrentalQuantityAmount = 0;
        int posrentalQuantityAmount = 0;
        ReasonCode negReasonCode = null;
        ReasonCode posReasonCode = null;
        ReasonCode dvRC = null;
        Date chargeStartDate = null;
        ArrayList<DeliveryVariations> negDelVars = new ArrayList<>();
        ArrayList<DeliveryVariations> soilCountDelVars = new ArrayList<>();
        for (DeliveryVariations delVar : processedDelVars) {
            if (delVar.isUpdateRentQty()) {
                if (delVar.getAmount() < 0) {
                    negrentalQuantityAmount += delVar.getAmount();
                }

                if (delVar.getAmount() > 0) {
                    posrentalQuantityAmount += delVar.getAmount();
                }

                if (delVar.getAmount() < 0) {
                    if (negReasonCode == null) {
                        negReasonCode = delVar.getAdjustmentReason();
                    }
                    if (delVar.getChargeStartDate() != null) {
                        chargeStartDate = ABSUtil.getMaxDateAcceptNull(chargeStartDate, delVar.getChargeStartDate());
                    }
                    negDelVars.add(delVar);
                }

                if (posReasonCode == null) {
                    if (delVar.getAmount() > 0) {
                        posReasonCode = delVar.getAdjustmentReason();
                        dvRC = delVar.getReasonCode();
                    }
                }
            } else if ((delVar.getAmount() > 0)
                    && ((delVar.getOrigin() == 1)
                    || ((delVar.getReasonCode() != null)
                    && (delVar.getReasonCode().getInventoryTrigger() == 11)))) {
                soilCountDelVars.add(delVar);
            }
        }

        if ((negrentalQuantityAmount == 0) && (posrentalQuantityAmount == 0)) {
            return 0;
        }
        if (negrentalQuantityAmount < 0) {
            if ((soilAmount == 0) && (plpc.getSoilCountMethod() > 0)) {
                int qtyRemoved = 0;

                Iterator it1 = processedDelVars.iterator();
                while (it1.hasNext()) {
                    DeliveryVariations delVar = (DeliveryVariations) it1.next();
                    if (((delVar.getOrigin() == 1)
                            && ((delVar.getSoilCountSubType() == 1) || (delVar.getSoilCountSubType() == 7) || (delVar.getSoilCountSubType() == 4) || (delVar.getSoilCountSubType() == 5))) || (!delVar.isUpdateRentQty()) || delVar.isAddToExistingPN() || delVar.getAmount() >= 0) {
                        continue;
                    }
                    qtyRemoved += delVar.getAmount();
                    it1.remove();
                }
                packNoteLine.setDeliveredAmount(packNoteLine.getDeliveredAmount() - qtyRemoved);
                negrentalQuantityAmount -= qtyRemoved;
            }

            int newDelVar = soilAmount + negrentalQuantityAmount + packNoteLine.getNoChargePrevRejected() + packNoteLine.getNoChargePrevShortage();
            // A negative newDelVar means the counted quantity does not cover the reductions.
            // Copies of the negative variations carry the rest forward, and the shortfall is
            // subtracted from the delivered amount. Because newDelVar is negative, subtracting it
            // raises the delivered amount.
            if (newDelVar < 0) {
                int qty = soilAmount;

                DeliveryVariations delVarNew = null;
                for (DeliveryVariations delVar : negDelVars) {
                    delVarNew = (DeliveryVariations) delVar.makeCopy();
                    delVarNew.setID(-1L);
                    chargeStartDate = null;
                    if (delVar.getChargeStartDate() != null) {
                        chargeStartDate = ABSUtil.getMaxDateAcceptNull(chargeStartDate, delVar.getChargeStartDate());
                    }
                    delVarNew.setAmount(qty + delVar.getAmount() + packNoteLine.getNoChargePrevRejected() + packNoteLine.getNoChargePrevShortage());
                    delVarNew.setCauseNote(packNote);
                    delVarNew.setDeliveryDate(ABSUtil.getDatePlusDays(packNote.getDeliveryDate(), 1));
                    delVarNew.setFixedAmount(false);
                    delVarNew.setOrigin(4);
                    delVarNew.setPackingNote(null);
                    delVarNew.setProcessed(false);
                    delVarNew.setChargeStartDate(chargeStartDate);
                    if (delVarNew.getAmount() < 0) {
                        processedDelVars.add(delVarNew);
                    }
                    if ((qty + delVar.getAmount()) <= 0) {
                        qty = 0;
                        continue;
                    }
                    qty += delVar.getAmount();
                }

                createDelVarForRQA = true;
                packNoteLine.setDeliveredAmount(packNoteLine.getDeliveredAmount() - newDelVar);
            } else {
                packNoteLine.setVariationAmount(newDelVar);
            }
            // The delivered amount is clamped at zero after the adjustments above.
            if (packNoteLine.getDeliveredAmount() < 0) {
                packNoteLine.setDeliveredAmount(0);
            }
            if (packNoteLine.getDeliveredCogQty() > 0) {
                packNoteLine.setDeliveredCogQty(packNoteLine.getDeliveredAmount());
            }
            long plpdpID = determineProductListPerDistributionPoint(packNote, packNoteLine);

            computeRentalQuantityAdjustments(packNote, packNoteLine, processedDelVars, soilCountDelVars, plpdpID, true);
        }

        if (posrentalQuantityAmount > 0) {
            packNoteLine.setUpdateRentQty(posrentalQuantityAmount);
            packNoteLine.setAdjustmentReason(posReasonCode);

            if (ssDeliveryVarReason != 0 && hasPhaseInOutPlpcModule) {
                long reasonCodePhaseOutID = -1L;

                // Without a configured phase-in/out reason code the ID stays -1. No reason code
                // then matches unless one has ID -1, so no adjustments are created.
                try {
                    reasonCodePhaseOutID = HelperService.getIDByCode("REASONCODE", "PHASEINOUTPRODUCTS", "REASONCODE_ID", String.valueOf("Y"));
                } catch (ExhaustedResultSetException ex) {
                    ExceptionHandlerServer.addToLogOnly(res.getString("msgWarningNoReasonCodePhaseInoutProductToProcessRqa"));
                }

                // Phase-in/out adjustments are only created when the first positive variation
                // carries that reason, either as its adjustment reason or as its reason code. Then
                // each variation with that reason code gets its own adjustment.
                if ((posReasonCode != null && posReasonCode.getID() == reasonCodePhaseOutID) || (dvRC != null && dvRC.getID() == reasonCodePhaseOutID)) {
                    long plpdpID = determineProductListPerDistributionPoint(packNote, packNoteLine);
                    for (DeliveryVariations dv : processedDelVars) {
                        if (dv.getReasonCode() != null && dv.getReasonCode().getID() == reasonCodePhaseOutID) {
                            createRentalQuantityAdjustment(plpdpID, dv.getAmount(), dv.getAdjustmentReason(), dv.getReference(), dv.getID(), dv.getAdjustmentReason() != null ? dv.getAdjustmentReason().isSampleIssue() : false, dv.getChargeStartDate(), packNote.getDeliveryDate(), packNoteLine, dv.getOrigin(), packNote.getDeliveryDate(), packNote.getDeliveryDate(), rentalqtyadjsplitup, true, 0);
                        }
                    }
                }
            }

        }
        return negrentalQuantityAmount + posrentalQuantityAmount;
    }

    // Looks up the product list entry of the distribution point for this line, creating it when it does not exist yet.
    private long determineProductListPerDistributionPoint(PackingNote packNote, PackingNoteLine packNoteLine)
            throws ServerArchipelException {
        // -1 means no entry exists for this distribution point, product, size and finishing
        // method. In that case one is created with sequence max + 1 and a standard delivery line
        // is added for it.
        long plpdpID = pdProductListPerDistributionPoint.getPLPDPID(packNote.getDistributionPoint().getID(), packNoteLine.getProduct().getID(), packNoteLine.getSizeDefinition().getID(), packNoteLine.getFinishingMethod().getID());
        if (plpdpID == -1L) {
            ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint();
            plpdp.setProduct(packNoteLine.getProduct());
            plpdp.setSizeDefinition(packNoteLine.getSizeDefinition());
            plpdp.setFinishingMethod(packNoteLine.getFinishingMethod());
            plpdp.setDistributionPoint(packNote.getDistributionPoint());
            plpdp.setOrderingMethod((byte) 2);
            plpdp.setHolydayUsageFactor(100);
            int seq = pdProductListPerDistributionPoint.getMaxSequenceForDistributionPoint(packNote.getDistributionPoint().getID()) + 1;
            // The sequence is narrowed to short, so values above 32767 wrap.
            plpdp.setCountSequence((short) seq);

            pdProductListPerDistributionPoint.create(plpdp);

            plpdpID = plpdp.getID();

            pdStandardDeliveryLine.createNotExistingSDL(plpdpID, packNoteLine.getProduct().getID(), packNoteLine.getSizeDefinition().getID(), packNoteLine.getFinishingMethod().getID());
        }
        return plpdpID;
    }

}
