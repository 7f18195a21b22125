package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.SQMatInCirculation;
import obvatia.bl.garment.SQSetInCirculation;
import obvatia.bl.garment.WearerEmployment;
import obvatia.dal.garment.SQProcessHelper;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

@Deprecated
public class InvoiceGeneratorInAdvance extends InvoiceGeneratorBasic{
	
	/**
	 * Passed only to the previous-record lookup of mats, never to the current one.
	 */
	boolean useReferenceSQMats = false;
	
	protected void createCCLinesFromSQMatInCirculationCorrections(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			SQProcessHelper sqHelperSQMats, 
			int year, int week, InvoiceHeader invoiceHeader, DistributionPoint dip, ProductListPerCustomer plpc, 
			ArrayList costCenterReportLines_PLUS, ArrayList costCenterInvoiceLines_PLUS, ArrayList invoiceLineAdditions_PLUS,
			ArrayList costCenterReportLines_MINUS, ArrayList costCenterInvoiceLines_MINUS, ArrayList invoiceLineAdditions_MINUS,
			ArrayList sums, ArrayList seqCorrections, ArrayList sizesInvoicedPerCPFM, 
			boolean firstWeekMonthlyInvoice, boolean correctPriceChanges)
	throws ServerArchipelException {
		
		// Keep the caller's flag before it is narrowed to monthly invoices. The previous lookup
		// below still picks its week from the unnarrowed value.
		boolean firstWeek = firstWeekMonthlyInvoice;
		firstWeekMonthlyInvoice = firstWeekMonthlyInvoice && invoiceHeader.getInvoiceFrequency().isMonthly();
		
		// A size code of "*" is passed as -1, and the business unit only when checkInvoicedBU is
		// set, else -1. This lookup passes true, the matching previous-record lookup passes false.
		SQMatInCirculation sqMatInCirculation = pdSQMatInCirculation.getCurrentOrPreviousRecord(sqHelperSQMats,
				year, week, dip.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getCode().equals("*") ? -1 : plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), true,
						checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1, sizesInvoicedPerCPFM, false, false, invoiceHeader.getStartDate(),invoiceHeader.getEndDate() );
		if (sqMatInCirculation==null) return; // no record for current year/week
		
		SQMatInCirculation prevSQMatInCirculation = null;		
		if (!correctPriceChanges) {
			prevSQMatInCirculation = pdSQMatInCirculation.getCurrentOrPreviousRecord(sqHelperSQMats,
					year, firstWeek ? ABSUtil.getWeekNumber(invoiceHeader.getStartDate()) : week, dip.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getCode().equals("*") ? -1 : plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), false, 
							checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1, sizesInvoicedPerCPFM, firstWeekMonthlyInvoice, useReferenceSQMats,invoiceHeader.getStartDate(),invoiceHeader.getEndDate() );
		}
		// Without a previous record no difference can be formed, so nothing is corrected. With
		// correctPriceChanges no previous record is fetched, and the full current quantity is
		// used.
		if (prevSQMatInCirculation==null && !correctPriceChanges) return; // no record for previous year/week
		
		// The correction is the change in rented quantity, e.g. current 12, previous 9 gives 3.
		// With correctPriceChanges the previous quantity counts as 0.
		long qtyRented = sqMatInCirculation.getQtyRented() - (correctPriceChanges ? 0 : prevSQMatInCirculation.getQtyRented()) ;
		// Rent period 1 allows only positive corrections, so a decrease is dropped here before any
		// sequence or sum is touched.
		if (invoiceHeader.getCustomer().getRentPeriod()==1 && qtyRented<0) {
			qtyRented = 0; // no negative corrections for rent period 1
		}
		
		// Current correction sequence numbers (index 0 = PLUS, index 1 = MINUS)
		Integer seqCorrection_PLUS = (Integer)seqCorrections.get(0);
		Integer seqCorrection_MINUS = (Integer)seqCorrections.get(1);
				
		// For BNL customers each correction gets its own sequence number
		if (qtyRented > 0 && isCustomerBNL) {
			seqCorrection_PLUS = seqCorrection_PLUS + 1;
			seqCorrections.set(0, seqCorrection_PLUS);
		}
		if (qtyRented < 0 && isCustomerBNL) {
			seqCorrection_MINUS = seqCorrection_MINUS + 1;
			seqCorrections.set(1, seqCorrection_MINUS);
		}
		
		// Sums per sequence number (index 0 = PLUS, index 1 = MINUS)
		HashMap qtyRentedPerSEQ_PLUS = (HashMap)sums.get(0);
		HashMap qtyRentedPerSEQ_MINUS = (HashMap)sums.get(1);
		Long sumPerSeq_PLUS = (Long)qtyRentedPerSEQ_PLUS.get(seqCorrection_PLUS);
		Long sumPerSeq_MINUS = (Long)qtyRentedPerSEQ_MINUS.get(seqCorrection_MINUS);
		
		// Add the correction to the sum of its sequence number
		if ((qtyRented > 0)) {
			if (sumPerSeq_PLUS==null) {
				sumPerSeq_PLUS = 0L;
			}
			sumPerSeq_PLUS = sumPerSeq_PLUS + qtyRented;
			qtyRentedPerSEQ_PLUS.put(seqCorrection_PLUS, sumPerSeq_PLUS);
		}
		if ((qtyRented < 0)) {
			if (sumPerSeq_MINUS==null) {
				sumPerSeq_MINUS = 0L;
			}			
			sumPerSeq_MINUS = sumPerSeq_MINUS + qtyRented;
			qtyRentedPerSEQ_MINUS.put(seqCorrection_MINUS, sumPerSeq_MINUS);
		}
		// With correctPriceChanges the quantity is also booked negated on the MINUS side. E.g. a
		// current quantity of 10 adds +10 to PLUS and -10 to MINUS.
		if (correctPriceChanges) {
			if (sumPerSeq_MINUS==null) {
				sumPerSeq_MINUS = 0L;
			}			
			sumPerSeq_MINUS = sumPerSeq_MINUS + (qtyRented * -1);
			qtyRentedPerSEQ_MINUS.put(seqCorrection_MINUS, sumPerSeq_MINUS);
		}

		// sums and seqCorrections are owned by the caller and shared across calls, so these totals
		// include every earlier correction, not just this one. E.g. earlier +4 and now +3 on PLUS
		// gives 7.
		long qtyRentedSUM_PLUS = 0;
		long qtyRentedSUM_MINUS = 0;
		
		if (qtyRentedPerSEQ_PLUS.values()!=null && qtyRentedPerSEQ_PLUS.values().size() > 0) {
			for (Iterator it = qtyRentedPerSEQ_PLUS.values().iterator(); it.hasNext();) {
				qtyRentedSUM_PLUS += (Long)it.next();
			}
		}
		if (qtyRentedPerSEQ_MINUS.values()!=null && qtyRentedPerSEQ_MINUS.values().size() > 0) {
			for (Iterator it = qtyRentedPerSEQ_MINUS.values().iterator(); it.hasNext();) {
				qtyRentedSUM_MINUS += (Long)it.next();
			}
		}
		
		// The maps can already hold entries from earlier calls, so lines are also rebuilt when
		// this call's quantity was zero. The debug sign is then empty.
		if ((qtyRentedPerSEQ_PLUS.values()!=null && qtyRentedPerSEQ_PLUS.values().size() != 0) || (qtyRentedPerSEQ_MINUS.values()!=null && qtyRentedPerSEQ_MINUS.values().size() != 0)) {
			showDebugMessage(proxyPL, logProcessing, 4, "Corrections mat("+(qtyRented > 0 ? "+" : (qtyRented < 0 ? "-" : ""))+"): dip="+dip.getID()+", VARQTYRENTED="+qtyRented + (isCustomerBNL ? ", sequence="+(qtyRented > 0 ? seqCorrection_PLUS.intValue() : seqCorrection_MINUS.intValue()) : "") +", YEAR="+year+", WEEK="+week);
			
			// createCCLines gets the cumulative total, and the invoice line addition gets the
			// whole per-sequence map rather than this call's delta.
			if (qtyRentedPerSEQ_PLUS.values()!=null && qtyRentedPerSEQ_PLUS.values().size() > 0) {
				// Create CC lines for the total qty rented
				createCCLines(dip.getCostCenter(), costCenterReportLines_PLUS, costCenterInvoiceLines_PLUS, year, week, qtyRentedSUM_PLUS);
				// Create Invoice Line Addition
				insertOrUpdateInvoiceLineAddition (invoiceLineAdditions_PLUS, null, year, week, qtyRentedPerSEQ_PLUS);
			}

			if (qtyRentedPerSEQ_MINUS.values()!=null && qtyRentedPerSEQ_MINUS.values().size() > 0) {
				// Create CC lines for the total qty rented
				createCCLines(dip.getCostCenter(), costCenterReportLines_MINUS, costCenterInvoiceLines_MINUS, year, week, qtyRentedSUM_MINUS);
				// Create Invoice Line Addition
				insertOrUpdateInvoiceLineAddition (invoiceLineAdditions_MINUS, null, year, week, qtyRentedPerSEQ_MINUS);
			}
		}
		
	}
	
	protected void createCCLinesFromSQSetInCirculationCorrections(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			SQProcessHelper sqHelperSQSets, 
			int year, int week, InvoiceHeader invoiceHeader, WearerEmployment wemp, DistributionPoint dip, ProductListPerCustomer plpc, 
			int changesPerWeek,	ArrayList costCenterReportLines_PLUS, ArrayList costCenterInvoiceLines_PLUS, ArrayList invoiceLineAdditions_PLUS,
			ArrayList costCenterReportLines_MINUS, ArrayList costCenterInvoiceLines_MINUS, ArrayList invoiceLineAdditions_MINUS,
			ArrayList sums, ArrayList seqCorrections, ArrayList sizesInvoicedPerCPFM, boolean correctPriceChanges)
	throws ServerArchipelException {
		
		// Same lookup rules as for mats: "*" size maps to -1, and the business unit applies only
		// with checkInvoicedBU. The flag is true for the current record and false for the previous
		// one.
		SQSetInCirculation sqSetInCirculation = pdSQSetInCirculation.getCurrentOrPreviousRecord(sqHelperSQSets,
				year, week, wemp.getID(), dip.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getCode().equals("*") ? -1 : plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), changesPerWeek, true,
						checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1, sizesInvoicedPerCPFM, invoiceHeader.getStartDate(), invoiceHeader.getEndDate() );
		if (sqSetInCirculation==null) return;

		SQSetInCirculation prevSQSetInCirculation = null;
		if (!correctPriceChanges) {
			prevSQSetInCirculation = pdSQSetInCirculation.getCurrentOrPreviousRecord(sqHelperSQSets,
					year, week, wemp.getID(), dip.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getCode().equals("*") ? -1 : plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), changesPerWeek, false, 
							checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1, sizesInvoicedPerCPFM, invoiceHeader.getStartDate(), invoiceHeader.getEndDate() );
		}
		// Without a previous record no difference exists. With correctPriceChanges the full
		// current count is used instead.
		if (prevSQSetInCirculation==null && !correctPriceChanges) return;
		
		// The correction is the change in employment charges, e.g. 5 now against 3 before gives 2.
		long noOfEmplCharges = sqSetInCirculation.getNumberEmploymentsCharge() - (correctPriceChanges ? 0 : prevSQSetInCirculation.getNumberEmploymentsCharge()) ;

		// Only positive corrections are checked for validity. Decreases always pass. Returning
		// here leaves seqCorrections and sums untouched.
		if (noOfEmplCharges > 0 && !pdSQSetInCirculation.checkValidityOfCorrection(year, week, wemp.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getCode().equals("*") ? -1 : plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID())) {
			// Positive correction is not valid for this wearer employment
			showDebugMessage(proxyPL, logProcessing, 4, "No corrections for wemp = "+wemp.getID());
			return;
		}
		
		// Current correction sequence numbers (index 0 = PLUS, index 1 = MINUS)
		Integer seqCorrection_PLUS = (Integer)seqCorrections.get(0);
		Integer seqCorrection_MINUS = (Integer)seqCorrections.get(1);
				
		// For BNL customers each correction gets its own sequence number
		if (noOfEmplCharges > 0 && isCustomerBNL ) {
			seqCorrection_PLUS = seqCorrection_PLUS + 1;
			seqCorrections.set(0, seqCorrection_PLUS);
		}
		if (noOfEmplCharges < 0 && isCustomerBNL) {
			seqCorrection_MINUS = seqCorrection_MINUS + 1;
			seqCorrections.set(1, seqCorrection_MINUS);
		}
		
		// Sums per sequence number (index 0 = PLUS, index 1 = MINUS)
		HashMap noOfEmplChargesPerSEQ_PLUS = (HashMap)sums.get(0);
		HashMap noOfEmplChargesPerSEQ_MINUS = (HashMap)sums.get(1);
		Long sumPerSeq_PLUS = (Long)noOfEmplChargesPerSEQ_PLUS.get(seqCorrection_PLUS);
		Long sumPerSeq_MINUS = (Long)noOfEmplChargesPerSEQ_MINUS.get(seqCorrection_MINUS);
		
		// Add the correction to the sum of its sequence number
		if ((noOfEmplCharges > 0)) {
			if (sumPerSeq_PLUS==null) {
				sumPerSeq_PLUS = 0L;
			}
			sumPerSeq_PLUS = sumPerSeq_PLUS + noOfEmplCharges;
			noOfEmplChargesPerSEQ_PLUS.put(seqCorrection_PLUS, sumPerSeq_PLUS);
		}
		if ((noOfEmplCharges < 0)) {
			if (sumPerSeq_MINUS==null) {
				sumPerSeq_MINUS = 0L;
			}			
			sumPerSeq_MINUS = sumPerSeq_MINUS + noOfEmplCharges;
			noOfEmplChargesPerSEQ_MINUS.put(seqCorrection_MINUS, sumPerSeq_MINUS);
		}
		// The full current count is mirrored negated onto the MINUS side, e.g. 5 charges give +5
		// PLUS and -5 MINUS.
		if (correctPriceChanges) {
			if (sumPerSeq_MINUS==null) {
				sumPerSeq_MINUS = 0L;
			}			
			sumPerSeq_MINUS = sumPerSeq_MINUS + (noOfEmplCharges * -1);
			noOfEmplChargesPerSEQ_MINUS.put(seqCorrection_MINUS, sumPerSeq_MINUS);
		}

		// These totals span all sequences accumulated in the shared maps, including earlier wearer
		// employments.
		long noOfEmplChargesSUM_PLUS = 0;
		if (noOfEmplChargesPerSEQ_PLUS.values()!=null && noOfEmplChargesPerSEQ_PLUS.values().size() > 0) {
			for (Iterator it = noOfEmplChargesPerSEQ_PLUS.values().iterator(); it.hasNext();) {
				noOfEmplChargesSUM_PLUS += (Long)it.next();
			}
		}
		long noOfEmplChargesSUM_MINUS = 0;
		if (noOfEmplChargesPerSEQ_MINUS.values()!=null && noOfEmplChargesPerSEQ_MINUS.values().size() > 0) {
			for (Iterator it = noOfEmplChargesPerSEQ_MINUS.values().iterator(); it.hasNext();) {
				noOfEmplChargesSUM_MINUS += (Long)it.next();
			}
		}
		
		// Lines are rebuilt whenever either shared map holds anything, even if this call added
		// nothing.
		if ( (noOfEmplChargesPerSEQ_PLUS.values()!=null && noOfEmplChargesPerSEQ_PLUS.values().size() != 0) || (noOfEmplChargesPerSEQ_MINUS.values()!=null && noOfEmplChargesPerSEQ_MINUS.values().size() != 0) ) {
			showDebugMessage(proxyPL, logProcessing, 4, "Corrections("+(noOfEmplCharges > 0 ? "+" : (noOfEmplCharges < 0 ? "-" : ""))+"): dip="+dip.getID()+", wEmp="+wemp.getID()+", CHANGES="+changesPerWeek + (isCustomerBNL ? ", sequence="+(noOfEmplCharges > 0 ? seqCorrection_PLUS.intValue() : seqCorrection_MINUS.intValue()) : "") + ", VAREMPL="+noOfEmplCharges+", YEAR="+year+", WEEK="+week);

			// Unlike mats, the invoice line addition here is tied to the wearer employment.
			if (noOfEmplChargesPerSEQ_PLUS.values()!=null && noOfEmplChargesPerSEQ_PLUS.values().size() > 0) {
				// Create CC lines for the total noOfEmplCharges
				createCCLines(dip.getCostCenter(), costCenterReportLines_PLUS, costCenterInvoiceLines_PLUS, year, week, noOfEmplChargesSUM_PLUS);
	
				// Create Invoice Line Addition
				insertOrUpdateInvoiceLineAddition (invoiceLineAdditions_PLUS, wemp, year, week, noOfEmplChargesPerSEQ_PLUS);
			}
			
			if (noOfEmplChargesPerSEQ_MINUS.values()!=null && noOfEmplChargesPerSEQ_MINUS.values().size() > 0) {
				// Create CC lines for the total noOfEmplCharges				
				createCCLines(dip.getCostCenter(), costCenterReportLines_MINUS, costCenterInvoiceLines_MINUS, year, week, noOfEmplChargesSUM_MINUS);
	
				// Create Invoice Line Addition
				insertOrUpdateInvoiceLineAddition (invoiceLineAdditions_MINUS, wemp, year, week, noOfEmplChargesPerSEQ_MINUS);
			}
		}
		
	}
	
	protected void createRENTInAdvanceInvoiceLinesFromSQItem(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			InvoiceHeader invoiceHeader, Date startDate, ProductListPerCustomer plpc, WearerEmployment wEmp, 
			ArrayList sqLinesForInAdvance,
			Hashtable allWePerDip,
			Hashtable deliveredAmtIncludingNoChargeCC,
			int startYearCorrections, int startWeekCorrections, int endYearCorrections, int endWeekCorrections, 
			ArrayList priceLists,
			ArrayList sizesAlreadyInvoiced)
	throws ServerArchipelException {
		
		// Forwards to the overload with a trailing boolean, passed as false.
		createRENTInAdvanceInvoiceLinesFromSQItem(
				proxyPL, logProcessing,
				invoiceHeader, startDate, plpc, null,
				sqLinesForInAdvance,
				allWePerDip,
				deliveredAmtIncludingNoChargeCC,
				startYearCorrections, startWeekCorrections, endYearCorrections, endWeekCorrections,
				priceLists,
				sizesAlreadyInvoiced,
				false);
	}
	
}
