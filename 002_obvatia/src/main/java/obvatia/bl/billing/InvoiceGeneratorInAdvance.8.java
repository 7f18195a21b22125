package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.SQItemInCirculation;
import obvatia.bl.garment.WearerEmployment;
import obvatia.dal.garment.SQProcessHelper;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Deprecated invoice generator that turns week-over-week changes in items in circulation into plus
 * and minus correction lines. It adds sequence-numbered sums into caller-owned lists and maps.
 */
@Deprecated
public class InvoiceGeneratorInAdvance extends InvoiceGeneratorBasic {
    boolean useReferenceSQItems = false;

    /**
     * Overload that always runs the rented/beyond-lifetime path, by passing maxInventory as false.
     */
    protected void createCCLinesFromSQItemInCirculationCorrections(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, SQProcessHelper sqHelperSQItems, int year, int week, InvoiceHeader h, WearerEmployment wemp, DistributionPoint dp, ProductListPerCustomer plpc, ArrayList ccRentLines_Plus, ArrayList ccInvoiceRentLines_Plus,
                                                                   ArrayList invoiceRentLineAdditions_PLUS,
                                                                   ArrayList ccRentBeyondLines_PLUS, ArrayList ccInvoiceRentBeyondLines_PLUS, ArrayList invoiceBeyondLineAdditions_PLUS, ArrayList ccRentLines_MINUS, ArrayList ccInvoiceRentLines_MINUS,
                                                                   ArrayList invoiceRentLineAdditions_MINUS,
                                                                   ArrayList ccRentBeyondLines_MINUS, ArrayList ccInvoiceRentBeyondLines_MINUS, ArrayList invoiceBeyondLineAdditions_MINUS,
                                                                   ArrayList sums, ArrayList seqCorrections, ArrayList lstInvoiced, boolean monthlyAnnual) throws ServerArchipelException {
        createCCLinesFromSQItemInCirculationCorrections(proxyPL, logProcessing, sqHelperSQItems, year, week, h, wemp, dp, plpc, ccRentLines_Plus, ccInvoiceRentLines_Plus, invoiceRentLineAdditions_PLUS, ccRentBeyondLines_PLUS, ccInvoiceRentBeyondLines_PLUS, invoiceBeyondLineAdditions_PLUS, ccRentLines_MINUS, ccInvoiceRentLines_MINUS, invoiceRentLineAdditions_MINUS, ccRentBeyondLines_MINUS, ccInvoiceRentBeyondLines_MINUS, invoiceBeyondLineAdditions_MINUS, sums, seqCorrections, lstInvoiced, monthlyAnnual, false);
    }

    /**
     * Compares the current circulation record with the previous one for one wearer employment,
     * distribution point and product list entry. Positive changes go to the _PLUS lists and
     * negative ones to the _MINUS lists. The sums map for the current sequence is updated in
     * place, so calling this repeatedly accumulates.
     */
    protected void createCCLinesFromSQItemInCirculationCorrections(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, SQProcessHelper sqHelperSQItems, int year, int week, InvoiceHeader h, WearerEmployment wemp, DistributionPoint dp, ProductListPerCustomer plpc, ArrayList ccRentLines_Plus, ArrayList ccInvoiceRentLines_Plus,
                                                                   ArrayList invoiceRentLineAdditions_PLUS,
                                                                   ArrayList ccRentBeyondLines_PLUS, ArrayList ccInvoiceRentBeyondLines_PLUS, ArrayList invoiceBeyondLineAdditions_PLUS, ArrayList ccRentLines_MINUS, ArrayList ccInvoiceRentLines_MINUS,
                                                                   ArrayList invoiceRentLineAdditions_MINUS,
                                                                   ArrayList ccRentBeyondLines_MINUS, ArrayList ccInvoiceRentBeyondLines_MINUS, ArrayList invoiceBeyondLineAdditions_MINUS,
                                                                   ArrayList sums, ArrayList seqCorrections, ArrayList lstInvoiced, boolean monthlyAnnual, boolean maxInventory) throws ServerArchipelException {

        // The monthly/annual option only applies when the invoice header itself is billed monthly.
        // Otherwise it is switched off for the lookup of the previous record.
        monthlyAnnual = monthlyAnnual && h.getInvoiceFrequency().isMonthly();

        // A size code of "*" is passed as -1. When invoiced business units are not checked, the
        // business unit is also passed as -1.
        SQItemInCirculation sqItemInCirculation = pdSQItemInCirculation.getCurrentOrPreviousRecord(sqHelperSQItems, year, week,  wemp, wemp.getID(), dp.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getCode().equals("*") ? -1 : plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), true, checkInvoicedBU ? h.getInvoiceBusinessUnit().getID() : -1, lstInvoiced, false, false, h.getStartDate(), h.getEndDate());

        // If no SQ Item in Circ. in current week, nothing to do
        if (sqItemInCirculation==null) return;

        // The same lookup with the boolean set to false and the monthly/annual and reference-item
        // options applied. If either record is missing, no correction is produced.
        SQItemInCirculation prevSQItemInCirculation = pdSQItemInCirculation.getCurrentOrPreviousRecord(sqHelperSQItems, year, week , wemp, wemp.getID(), dp.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getCode().equals("*") ? -1 : plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), false, checkInvoicedBU ? h.getInvoiceBusinessUnit().getID() : -1, lstInvoiced, monthlyAnnual, useReferenceSQItems, h.getStartDate(), h.getEndDate());

        if (prevSQItemInCirculation == null) {
            return;
        }
        // Calc. variation week versus Prev. one
        long qtyRentedPerPiece = sqItemInCirculation.getQtyRentedPerPiece() - prevSQItemInCirculation.getQtyRentedPerPiece();
        // Each quantity is a delta. For example, 12 rented now against 10 before gives +2, and 7
        // against 9 gives -2.
        long qtyBeyondLifeTime = sqItemInCirculation.getBeyondLifeTimeCirc() - prevSQItemInCirculation.getBeyondLifeTimeCirc();
        long qtyTotalCircInv = sqItemInCirculation.getTotalCircInv() - prevSQItemInCirculation.getTotalCircInv();
        
        // The raw deltas are kept before any folding or clamping, so the debug message reports the
        // real variation.
        long qtyRentPerPieceSaved = qtyRentedPerPiece;
        long beyondLifeTimeSaved = qtyBeyondLifeTime;
        
        // The max-inventory delta is only used when maxInventory is set. In that case it replaces
        // the rented delta and no beyond-lifetime quantity is booked.
        long qtyMaxItem = sqItemInCirculation.getMaxInv() - prevSQItemInCirculation.getMaxInv();
        
        if(!maxInventory) {
            // full rate after depreciation: beyond-lifetime quantity is counted as rented per piece
            if (plpc.getPercentageAfterDepreciation() == 100.0F) {
                // At 100% after depreciation, beyond-lifetime pieces are billed like rented ones.
                // For example, rented +2 and beyond +3 become rented +5 and beyond 0.
                qtyRentedPerPiece = qtyRentedPerPiece + qtyBeyondLifeTime;
                qtyBeyondLifeTime = 0;
            }
            // With rent period 1, negative deltas are clamped to zero. The one exception is a
            // negative rented delta, which survives only when the beyond delta is positive and the
            // after-depreciation percentage is not 0.
            if (h.getCustomer().getRentPeriod() == 1) {
                if (qtyRentedPerPiece < 0 && (qtyBeyondLifeTime <= 0 || plpc.getPercentageAfterDepreciation() == 0.0F)) {
                    qtyRentedPerPiece = 0;
                }
                if (qtyBeyondLifeTime < 0) {
                    qtyBeyondLifeTime = 0;
                }
                if (qtyTotalCircInv < 0) {
                    qtyTotalCircInv = 0;
                }
            }
        }

        // Current sequence numbers of the rent and beyond-lifetime corrections
        Integer qtyRentedPerPieceSeq_PLUS = (Integer) seqCorrections.get(0);
        // seqCorrections layout is: 0 = rented plus, 1 = beyond plus, 2 = rented minus, 3 = beyond
        // minus.
        Integer qtyBeyondLifeTimeSeq_PLUS = (Integer) seqCorrections.get(1);

        Integer qtyRentedPerPieceSeq_MINUS = (Integer) seqCorrections.get(2);
        Integer qtyBeyondLifeTimeSeq_MINUS = (Integer) seqCorrections.get(3);

        // Only for this customer does each nonzero delta open a new sequence, so each change gets
        // its own entry. For other customers, every delta adds into the existing sequence key. The
        // bump happens before the sums are read, so a new sequence starts with no sum.
        if (isCustomerBNL) {
            if (qtyRentedPerPiece > 0) {
                qtyRentedPerPieceSeq_PLUS = qtyRentedPerPieceSeq_PLUS + 1;
                seqCorrections.set(0, qtyRentedPerPieceSeq_PLUS);
            }

            if (qtyBeyondLifeTime > 0) {
                qtyBeyondLifeTimeSeq_PLUS = qtyBeyondLifeTimeSeq_PLUS + 1;
                seqCorrections.set(1, qtyBeyondLifeTimeSeq_PLUS);
            }

            if (qtyRentedPerPiece < 0) {
                qtyRentedPerPieceSeq_MINUS = qtyRentedPerPieceSeq_MINUS + 1;
                seqCorrections.set(2, qtyRentedPerPieceSeq_MINUS);
            }

            if (qtyBeyondLifeTime < 0) {
                qtyBeyondLifeTimeSeq_MINUS = qtyBeyondLifeTimeSeq_MINUS + 1;
                seqCorrections.set(3, qtyBeyondLifeTimeSeq_MINUS);
            }
        }

        // sums layout is: 0/1 = rented/beyond plus maps, 3/4 = rented/beyond minus maps, and 2/5 =
        // plus/minus totals of the total-circulation inventory.
        HashMap<Integer,Long> qtyRentedPerPiecePerSEQ_PLUS = (HashMap<Integer,Long>) sums.get(0);
        HashMap<Integer,Long> qtyBeyondLifeTimePerSEQ_PLUS = (HashMap<Integer,Long>) sums.get(1);

        HashMap<Integer,Long> qtyRentedPerPiecePerSEQ_MINUS = (HashMap<Integer,Long>) sums.get(3);
        HashMap<Integer,Long> qtyBeyondLifeTimePerSEQ_MINUS = (HashMap<Integer,Long>) sums.get(4);


        // A null value means that sequence has no accumulated quantity yet.
        Long sumQtyRentedPerPiecePerSEQ_PLUS = (qtyRentedPerPiecePerSEQ_PLUS.get(qtyRentedPerPieceSeq_PLUS));
        Long sumQtyBeyondLifeTimePerSEQ_PLUS = (qtyBeyondLifeTimePerSEQ_PLUS.get(qtyBeyondLifeTimeSeq_PLUS));

        Long sumQtyRentedPerPiecePerSEQ_MINUS = (qtyRentedPerPiecePerSEQ_MINUS.get(qtyRentedPerPieceSeq_MINUS));
        Long sumQtyBeyondLifeTimePerSEQ_MINUS = (qtyBeyondLifeTimePerSEQ_MINUS.get(qtyBeyondLifeTimeSeq_MINUS));

        if(!maxInventory) {
            if(qtyRentedPerPiece > 0) {
                // The first quantity for a sequence starts from zero instead of null.
                if (sumQtyRentedPerPiecePerSEQ_PLUS == null) {
                    sumQtyRentedPerPiecePerSEQ_PLUS = 0L;
                }
                // Example: an existing sum of 4 plus a delta of +2 stores 6 under the current plus
                // sequence.
                sumQtyRentedPerPiecePerSEQ_PLUS = sumQtyRentedPerPiecePerSEQ_PLUS + qtyRentedPerPiece;
                qtyRentedPerPiecePerSEQ_PLUS.put(qtyRentedPerPieceSeq_PLUS, sumQtyRentedPerPiecePerSEQ_PLUS);
            }

            if(qtyBeyondLifeTime > 0) {
                if (sumQtyBeyondLifeTimePerSEQ_PLUS == null) {
                    sumQtyBeyondLifeTimePerSEQ_PLUS = 0L;
                }
                sumQtyBeyondLifeTimePerSEQ_PLUS = sumQtyBeyondLifeTimePerSEQ_PLUS + qtyBeyondLifeTime;
                qtyBeyondLifeTimePerSEQ_PLUS.put(qtyBeyondLifeTimeSeq_PLUS, sumQtyBeyondLifeTimePerSEQ_PLUS);
            }

            if(qtyRentedPerPiece < 0) {
                if (sumQtyRentedPerPiecePerSEQ_MINUS == null) {
                    sumQtyRentedPerPiecePerSEQ_MINUS = 0L;
                }
                // Minus sums stay negative. For example, -1 added to -3 stores -4.
                sumQtyRentedPerPiecePerSEQ_MINUS = sumQtyRentedPerPiecePerSEQ_MINUS + qtyRentedPerPiece;
                qtyRentedPerPiecePerSEQ_MINUS.put(qtyRentedPerPieceSeq_MINUS, sumQtyRentedPerPiecePerSEQ_MINUS);
            }

            if(qtyBeyondLifeTime < 0) {
                if (sumQtyBeyondLifeTimePerSEQ_MINUS == null) {
                    sumQtyBeyondLifeTimePerSEQ_MINUS = 0L;
                }
                sumQtyBeyondLifeTimePerSEQ_MINUS = sumQtyBeyondLifeTimePerSEQ_MINUS + qtyBeyondLifeTime;
                qtyBeyondLifeTimePerSEQ_MINUS.put(qtyBeyondLifeTimeSeq_MINUS, sumQtyBeyondLifeTimePerSEQ_MINUS);
            }
        }else{
            // The max-inventory change is booked under the rented-per-piece sequences, using the
            // same plus/minus split.
            if(qtyMaxItem > 0) {
                if (sumQtyRentedPerPiecePerSEQ_PLUS == null) {
                    sumQtyRentedPerPiecePerSEQ_PLUS = 0L;
                }
                sumQtyRentedPerPiecePerSEQ_PLUS = sumQtyRentedPerPiecePerSEQ_PLUS + qtyMaxItem;
                qtyRentedPerPiecePerSEQ_PLUS.put(qtyRentedPerPieceSeq_PLUS, sumQtyRentedPerPiecePerSEQ_PLUS);
            }

            if(qtyMaxItem < 0) {
                if (sumQtyRentedPerPiecePerSEQ_MINUS == null) {
                    sumQtyRentedPerPiecePerSEQ_MINUS = 0L;
                }
                sumQtyRentedPerPiecePerSEQ_MINUS = sumQtyRentedPerPiecePerSEQ_MINUS + qtyMaxItem;
                qtyRentedPerPiecePerSEQ_MINUS.put(qtyRentedPerPieceSeq_MINUS, sumQtyRentedPerPiecePerSEQ_MINUS);
            }
        }

        if(qtyTotalCircInv > 0) {
            Long totalQTY = (Long) sums.get(2);
            if (totalQTY == null) {
                totalQTY = 0L;
            }
            totalQTY = totalQTY + qtyTotalCircInv;
        }
        if(qtyTotalCircInv < 0) {
            Long totalQTY = (Long) sums.get(5);
            if (totalQTY == null) {
                totalQTY = 0L;
            }
            totalQTY = totalQTY + qtyTotalCircInv;
        }

        // nothing accumulated for any sequence
        if (sumQtyRentedPerPiecePerSEQ_PLUS == null && sumQtyBeyondLifeTimePerSEQ_PLUS == null && sumQtyRentedPerPiecePerSEQ_MINUS == null && sumQtyBeyondLifeTimePerSEQ_MINUS == null) return;

        // Sequence numbers appear only for this customer. For each quantity, the plus sequence is
        // shown when the raw delta is positive and the minus sequence otherwise.
        showDebugMessage(proxyPL, logProcessing, 4, "Corrections: dip=" + dp.getID() + ", wEmp=" + wemp.getID() + (isCustomerBNL?", seqRENTED="+(qtyRentPerPieceSaved>0 ? qtyRentedPerPieceSeq_PLUS: qtyRentedPerPieceSeq_MINUS)+", seqBEYOND="+(beyondLifeTimeSaved>0 ? qtyBeyondLifeTimeSeq_PLUS: qtyBeyondLifeTimeSeq_MINUS):"")+", VARRENTED("+(qtyRentPerPieceSaved>0?"+":qtyRentPerPieceSaved<0?"-":"")+")="+qtyRentPerPieceSaved+", VARBEYOND("+((beyondLifeTimeSaved>0?"+":beyondLifeTimeSaved<0?"-":"")+")="+beyondLifeTimeSaved)+", YEAR=" + year + ", WEEK=" + week);

        long qtyRentPerPieceForAllSeqs_PLUS = 0;
        long beyondLifeTimeForAllSeqs_PLUS = 0;

        long qtyRentPerPieceForAllSeqs_MINUS = 0;
        long beyondLifeTimeForAllSeqs_MINUS = 0;

        // An ID of -1 is passed on as no wearer employment. This must come after the debug
        // message, which still reads wemp.getID().
        if (wemp.getID() == -1) wemp = null;

        // Sums cover every sequence in the map, not only the current one. The cost-centre lines
        // therefore get the running total for all corrections gathered so far.
        if (qtyRentedPerPiecePerSEQ_PLUS.values() != null && qtyRentedPerPiecePerSEQ_PLUS.values().size() > 0) {
            for (Iterator<Long> it = qtyRentedPerPiecePerSEQ_PLUS.values().iterator(); it.hasNext(); ) {
                qtyRentPerPieceForAllSeqs_PLUS += (it.next());
            }
        }
        if (qtyBeyondLifeTimePerSEQ_PLUS.values() != null && qtyBeyondLifeTimePerSEQ_PLUS.values().size() > 0) {
            for (Iterator<Long> it = qtyBeyondLifeTimePerSEQ_PLUS.values().iterator(); it.hasNext(); ) {
                beyondLifeTimeForAllSeqs_PLUS += (it.next());
            }
        }

        if (qtyRentedPerPiecePerSEQ_MINUS.values() != null && qtyRentedPerPiecePerSEQ_MINUS.values().size() > 0) {
            for (Iterator<Long> it = qtyRentedPerPiecePerSEQ_MINUS.values().iterator(); it.hasNext(); ) {
                qtyRentPerPieceForAllSeqs_MINUS += (it.next());
            }
        }
        if (qtyBeyondLifeTimePerSEQ_MINUS.values() != null && qtyBeyondLifeTimePerSEQ_MINUS.values().size() > 0) {
            for (Iterator<Long> it = qtyBeyondLifeTimePerSEQ_MINUS.values().iterator(); it.hasNext(); ) {
                beyondLifeTimeForAllSeqs_MINUS += (it.next());
            }
        }

        if ((qtyRentedPerPiecePerSEQ_PLUS.values() != null && qtyRentedPerPiecePerSEQ_PLUS.values().size() != 0) || (qtyBeyondLifeTimePerSEQ_PLUS.values() != null && qtyBeyondLifeTimePerSEQ_PLUS.values().size() != 0) || (qtyRentedPerPiecePerSEQ_MINUS.values() != null && qtyRentedPerPiecePerSEQ_MINUS.values().size() != 0) || (qtyBeyondLifeTimePerSEQ_MINUS.values() != null && qtyBeyondLifeTimePerSEQ_MINUS.values().size() != 0)) {
            if ((qtyRentedPerPiecePerSEQ_PLUS.values() != null && qtyRentedPerPiecePerSEQ_PLUS.values().size() > 0) || (qtyBeyondLifeTimePerSEQ_PLUS.values() != null && qtyBeyondLifeTimePerSEQ_PLUS.values().size() > 0)) {
                // In max-inventory mode, the percentage passed is 0, so everything is booked as
                // rented.
                createCCLinesFromSQItemInCirculation(qtyRentPerPieceForAllSeqs_PLUS, beyondLifeTimeForAllSeqs_PLUS, dp.getCostCenter(), ccRentLines_Plus, ccInvoiceRentLines_Plus, ccRentBeyondLines_PLUS, ccInvoiceRentBeyondLines_PLUS, year, week, !maxInventory ? plpc.getPercentageAfterDepreciation(): 0);

                // At 100%, beyond-lifetime was already folded into rented, so only the rented
                // additions are written.
                if (plpc.getPercentageAfterDepreciation() == 100.0F) {
                    insertOrUpdateInvoiceLineAddition(invoiceRentLineAdditions_PLUS, wemp, year, week, qtyRentedPerPiecePerSEQ_PLUS);
                } else {
                    // At 0%, beyond-lifetime is not billed, so only rented additions are written.
                    if (plpc.getPercentageAfterDepreciation() == 0.0F) {

                        if(qtyRentedPerPiecePerSEQ_PLUS.values() !=null) {
                            insertOrUpdateInvoiceLineAddition(invoiceRentLineAdditions_PLUS, wemp, year, week, qtyRentedPerPiecePerSEQ_PLUS);
                        }
                    } else {
                        // For any other percentage, rented and beyond-lifetime additions are
                        // written to separate lists.
                        if(qtyRentedPerPiecePerSEQ_PLUS.values() !=null){
                            insertOrUpdateInvoiceLineAddition(invoiceRentLineAdditions_PLUS, wemp, year, week, qtyRentedPerPiecePerSEQ_PLUS);
                        }
                        if (qtyBeyondLifeTimePerSEQ_PLUS !=null) {
                            insertOrUpdateInvoiceLineAddition(invoiceBeyondLineAdditions_PLUS, wemp, year, week, qtyBeyondLifeTimePerSEQ_PLUS);
                        }
                    }
                }
            }

            // The minus side mirrors the plus side and uses the negative sums. A single call can
            // produce both plus and minus lines when the maps hold both.
            if ((qtyRentedPerPiecePerSEQ_MINUS.values() != null && qtyRentedPerPiecePerSEQ_MINUS.values().size() > 0) || (qtyBeyondLifeTimePerSEQ_MINUS.values() != null && qtyBeyondLifeTimePerSEQ_MINUS.values().size() > 0)) {
                createCCLinesFromSQItemInCirculation(qtyRentPerPieceForAllSeqs_MINUS, beyondLifeTimeForAllSeqs_MINUS, dp.getCostCenter(), ccRentLines_MINUS, ccInvoiceRentLines_MINUS, ccRentBeyondLines_MINUS, ccInvoiceRentBeyondLines_MINUS, year, week, !maxInventory ? plpc.getPercentageAfterDepreciation(): 0);

                if (plpc.getPercentageAfterDepreciation() == 100.0F) {
                    insertOrUpdateInvoiceLineAddition(invoiceRentLineAdditions_MINUS, wemp, year, week, qtyRentedPerPiecePerSEQ_MINUS);
                } else {
                    if (plpc.getPercentageAfterDepreciation() == 0.0F) {
                        if(qtyRentedPerPiecePerSEQ_MINUS.values() !=null) {
                            insertOrUpdateInvoiceLineAddition(invoiceRentLineAdditions_MINUS, wemp, year, week, qtyRentedPerPiecePerSEQ_MINUS);
                        }
                    } else {
                        if(qtyRentedPerPiecePerSEQ_MINUS.values() !=null){
                            insertOrUpdateInvoiceLineAddition(invoiceRentLineAdditions_MINUS, wemp, year, week, qtyRentedPerPiecePerSEQ_MINUS);
                        }
                        if (qtyBeyondLifeTimePerSEQ_MINUS !=null) {
                            insertOrUpdateInvoiceLineAddition(invoiceBeyondLineAdditions_MINUS, wemp, year, week, qtyBeyondLifeTimePerSEQ_MINUS);
                        }
                    }
                }
            }
        }
    }
}
