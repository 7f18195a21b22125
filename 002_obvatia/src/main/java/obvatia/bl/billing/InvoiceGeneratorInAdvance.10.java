package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

@Deprecated
public class InvoiceGeneratorInAdvance extends InvoiceGeneratorBasic {

	protected ArrayList previousIHsInAdvanceToCorrect;

	protected void createRENTInAdvanceInvoiceLinesFromRQA(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,InvoiceHeader _ih,
			  ProductListPerCustomer plpc, ArrayList allDatesInInvoicePeriod,HashMap allInvoiceCorrectionTypesCodePerID,
    		  Date startDate,
    		  Date standardStartDate) throws ServerArchipelException{
		showDebugMessage(proxyPL, logProcessing,3,
				"Create RENT in Advance line From RQA between "+_ih.getNextPeriodStartDate()+" and "+_ih.getNextPeriodEndDate());
		// Loads the plant-specific setting for this invoice frequency. Its correction date bounds
		// every gap and correction period below.
		pdInvoiceFrequency.loadInfo(_ih.getInvoiceFrequency());
		PlantInvoiceFrequency plantInvoiceFrequency=new PlantInvoiceFrequency();
		plantInvoiceFrequency.setPlant(session.getCurrentBusinessUnit().getPlant());
		plantInvoiceFrequency.setInvoiceFrequency(new InvoiceFrequency(_ih.getInvoiceFrequency().getID()));
		pdPlantInvoiceFrequency.load(plantInvoiceFrequency);
		ArrayList allDipForCustAndPLPC = pdDistributionPoint.getAllDistrPointsForPLPC(plpc);
		// First generate those for the invoice period and then the corrections!
		// If plpc.DateInactive < NextPeriodStartDate then no in advance line is generated
		if (ABSUtil.compareSQLDates(plpc.getDateInactive(), _ih.getNextPeriodStartDate())<0){
			// When the product became inactive before the next period starts, no in-advance line
			// is made. The gap and correction steps below still run.
			showDebugMessage(proxyPL, logProcessing,3,"in Advance line is not generated because ");
			showDebugMessage(proxyPL, logProcessing,3,"Plpc.DateInactive = "+plpc.getDateInactive()+" and "+
					"InvoiceHeader.NextPeriodStartDate = "+_ih.getNextPeriodStartDate());
		}else{
			createRENTInvoiceLinesFromRQA(proxyPL,logProcessing,_ih,plpc,allDatesInInvoicePeriod
					,_ih.getNextPeriodStartDate(),_ih.getNextPeriodEndDate(),allDipForCustAndPLPC,false,null,
					allInvoiceCorrectionTypesCodePerID,
					true,0,false,false, standardStartDate);
		}
		ArrayList allDatesInArrearPeriod = new ArrayList();
		// With no previous in-advance invoices to correct, only the gap before the next period is
		// invoiced, and the method then returns.
		if (previousIHsInAdvanceToCorrect == null || previousIHsInAdvanceToCorrect.size() < 0){
			// Initialize
			boolean isGAP=false;
			boolean isGAPCorrectionDate=false;
			Date firstDayOfGapPeriod=startDate;
			// The gap ends the day before the next period starts. For a next period starting on
			// the 1st, this is the last day of the month before.
			Date lastDayOfGapPeriod=ABSUtil.getDatePlusDays(_ih.getNextPeriodStartDate(), -1);
			Date standardStartDateForGap = null;
			// For these frequency numbers, days up to the plant correction date are left out of
			// the gap. The standard start date is then one frequency step back from the gap's last
			// day.
			if (_ih.getInvoiceFrequency().getInvoiceFrequencyNumber()==110 ||
				(_ih.getInvoiceFrequency().getInvoiceFrequencyNumber()==40 &&
					_ih.getInvoiceFrequency().getPriceFrequencyNumber()==40)){
				if (ABSUtil.compareSQLDates(firstDayOfGapPeriod, plantInvoiceFrequency.getCorrectionDate())<=0){
					firstDayOfGapPeriod=ABSUtil.getDatePlusDays(plantInvoiceFrequency.getCorrectionDate(),1);
				}
				standardStartDateForGap = _ih.getInvoiceFrequency().
						getNextDateForFrequency(lastDayOfGapPeriod,-1);
			}
			// A missing correction date or the system max date both mean no correction date
			// applies.
			if ((plantInvoiceFrequency.getCorrectionDate()!=null) && (ABSUtil.compareSQLDates(plantInvoiceFrequency.getCorrectionDate(), ABSUtil.getABSMaxDate())!=0)){
	    		isGAPCorrectionDate=ABSUtil.compareSQLDates(plantInvoiceFrequency.getCorrectionDate(), lastDayOfGapPeriod)<=0 &&
	    		ABSUtil.compareSQLDates(firstDayOfGapPeriod, plantInvoiceFrequency.getCorrectionDate())<=0;
				// If the correction date is the gap's last day, the start is not moved, so the gap
				// keeps its whole range.
				if (isGAPCorrectionDate && ABSUtil.compareSQLDates(plantInvoiceFrequency.getCorrectionDate(), lastDayOfGapPeriod)!=0){
	    			firstDayOfGapPeriod=ABSUtil.getDatePlusDays(plantInvoiceFrequency.getCorrectionDate(),1);
				}
	    	}
			// Process RQA for the gap before the next period
			isGAP=ABSUtil.compareSQLDates(firstDayOfGapPeriod, lastDayOfGapPeriod)<0;
    		// The comparison is strict, so a gap of a single day (first day equal to last day)
    		// makes no lines.
    		if (isGAP){
    			showDebugMessage(proxyPL, logProcessing,3,
      				"There is a GAP period between "+firstDayOfGapPeriod+" and "+lastDayOfGapPeriod);
    			allDatesInArrearPeriod = ABSUtil.calculateAllDatesInPeriod(firstDayOfGapPeriod,
    					lastDayOfGapPeriod);
    			createRENTInvoiceLinesFromRQA(proxyPL,logProcessing,_ih,plpc,allDatesInArrearPeriod
    					,firstDayOfGapPeriod,lastDayOfGapPeriod,allDipForCustAndPLPC,false,null,
    					allInvoiceCorrectionTypesCodePerID,
    					true,2, false, isGAPCorrectionDate,
    					standardStartDateForGap == null?standardStartDate:standardStartDateForGap);
    		}
			// Without previous invoices, no correction lines are made.
			return;
		}
		InvoiceHeader previousIH=null;
		Iterator it=previousIHsInAdvanceToCorrect.iterator();
		// Only the first previous invoice in the list is corrected. Any further entries are not
		// read.
		if (it.hasNext()){
			// Create Corrections for the previous invoice
			previousIH=(InvoiceHeader) it.next();

			// Initialize
			boolean isGAP=false;
			boolean isGAPCorrectionDate=false;
			// Here the gap runs from the day after the previous invoice's next period to the day
			// before the current one.
			Date firstDayOfGapPeriod=ABSUtil.getDatePlusDays(previousIH.getNextPeriodEndDate(),1);
			Date lastDayOfGapPeriod=ABSUtil.getDatePlusDays(_ih.getNextPeriodStartDate(), -1);
			Date standardStartDateForGap = null;
			// If Correction Date is after NextPeriodEndDate and lower than InvoiceHeader.NextPeriodStartDate
			// we have to process RQA
			if (plantInvoiceFrequency.getCorrectionDate()!=null &&
				ABSUtil.compareSQLDates(plantInvoiceFrequency.getCorrectionDate(), ABSUtil.getABSMaxDate())!=0){
				// The correction date must fall strictly before the gap's last day and not before
				// its first day. In that case the gap starts the day after it.
				isGAPCorrectionDate = ABSUtil.compareSQLDates(plantInvoiceFrequency.getCorrectionDate(),lastDayOfGapPeriod)<0 &&
						ABSUtil.compareSQLDates(firstDayOfGapPeriod,plantInvoiceFrequency.getCorrectionDate())<=0;
				if (isGAPCorrectionDate){
					// Adjust Start Date! 
					firstDayOfGapPeriod=ABSUtil.getDatePlusDays(plantInvoiceFrequency.getCorrectionDate(),1);
				}
			}
			// For these frequencies a gap exists whenever its first day is before the next period
			// start. That holds even when first and last day are equal.
			if (_ih.getInvoiceFrequency().getInvoiceFrequencyNumber()==110 ||
				(_ih.getInvoiceFrequency().getInvoiceFrequencyNumber()==40 &&
					_ih.getInvoiceFrequency().getPriceFrequencyNumber()==40)){
				// Check first if according above logic we don't have to actually process an RQA for the current month
				isGAP = ABSUtil.compareSQLDates(firstDayOfGapPeriod,_ih.getNextPeriodStartDate())<0;
				standardStartDateForGap = _ih.getInvoiceFrequency().
						getNextDateForFrequency(lastDayOfGapPeriod,-1);
			}else{
				// For other frequencies, a gap is assumed only when the current invoice period
				// differs from the previous invoice's next period.
				isGAP=ABSUtil.compareSQLDates(_ih.getStartDate(), previousIH.getNextPeriodStartDate())!=0 ||
				ABSUtil.compareSQLDates(_ih.getEndDate(), previousIH.getNextPeriodEndDate())!=0;
			}
			if (isGAP){
    			showDebugMessage(proxyPL, logProcessing,3,
      				"There is a GAP period between "+firstDayOfGapPeriod+" and "+lastDayOfGapPeriod);
    			allDatesInArrearPeriod = ABSUtil.calculateAllDatesInPeriod(firstDayOfGapPeriod,
    					lastDayOfGapPeriod);
    			createRENTInvoiceLinesFromRQA(proxyPL,logProcessing,_ih,plpc,allDatesInArrearPeriod
    					,firstDayOfGapPeriod,lastDayOfGapPeriod,allDipForCustAndPLPC,false,null,
    					allInvoiceCorrectionTypesCodePerID,
    					true,3, false, isGAPCorrectionDate,
    					standardStartDateForGap == null?standardStartDate:standardStartDateForGap);
    		}

			// Check cost center inventory to see if the corresponding CostCenterHistoricalInventoryData records are locked!
			SelectionCriteria sc1;
			sc1=new SelectionCriteria();
			// Status 2 on the previous invoice's cost center inventory data blocks its
			// corrections. Only an error message is shown.
			if (previousIH.getCostCenterHistInvDataStatus()==2){
				// No corrections! 
				showErrorMessage(proxyPL, logProcessing,res.getString("Customer1")+" "+_ih.getDebtor().getNumber()+" "+
						res.getString("msgNo_corrections1")+previousIH.getInvoiceNumber()+" "+res.getString("msgNo_corrections2"));
			}else{
				// Correct the rent in advance of the previous invoice
				sc1.addCondition("invoiceHeader", 1, previousIH.getID(), 9);
				// Matches the stored inventory data of the previous invoice for exactly this
				// product, size and finishing method.
				sc1.addCondition("product", 1, plpc.getProduct().getID(), 9);
				sc1.addCondition("sizedefinition", 1, plpc.getSizeDefinition().getID(), 9);
				sc1.addCondition("finishingMethod", 1, plpc.getFinishingMethod().getID(), 9);
				// The origin depends on the invoice type of the previous invoice
				if (previousIH.getInvoiceType()==6)
					sc1.addCondition("origin", 1, 1, 9);
				else
					sc1.addCondition("origin", 1, 0, 9);
				// Create lines for previous invoice
				createRENTInAdvanceCorrectionInvoiceLinesFromRQA(proxyPL, logProcessing, sc1, _ih, plpc, previousIH,
						allInvoiceCorrectionTypesCodePerID, allDipForCustAndPLPC, false, standardStartDate);
			}

			// The current-month correction only runs when the previous invoice used the same
			// frequency ID. It reuses the conditions already set on sc1.
			if ((_ih.getInvoiceFrequency().getInvoiceFrequencyNumber()==110 ||
				(_ih.getInvoiceFrequency().getInvoiceFrequencyNumber()==40 &&
					_ih.getInvoiceFrequency().getPriceFrequencyNumber()==40))
					&& previousIH.getInvoiceFrequency().getID()==_ih.getInvoiceFrequency().getID()){
				// Origins are tried in the order 2, 3, 1. The first origin that returns any record
				// is used.
				sc1.removeCondition("origin", 1, 0, 9);
				sc1.addCondition("origin", 1, 2, 9);
				ArrayList allOldCCHID=pdCostCenterHistInvData.getCollection(sc1);
				Iterator it2 = allOldCCHID.iterator();
				if (!it2.hasNext()){
					// Nothing found with origin 2, try origin 3
					sc1.removeCondition("origin", 1, 2, 9);
					sc1.addCondition("origin", 1, 3, 9);
					allOldCCHID=pdCostCenterHistInvData.getCollection(sc1);
					it2 = allOldCCHID.iterator();
				}
				if (!it2.hasNext()){
					// Nothing found with origin 3, try origin 1
					sc1.removeCondition("origin", 1, 3, 9);
					sc1.addCondition("origin", 1, 1, 9);
					allOldCCHID=pdCostCenterHistInvData.getCollection(sc1);
					it2 = allOldCCHID.iterator();
				}
				// Keyed by distribution point. When several records share a point, the last one
				// read is kept.
				Hashtable allCCHIDperDipHT=new Hashtable();
				while (it2.hasNext()){
					CostCenterHistInvData oldCCHID=(CostCenterHistInvData) it2.next();
					allCCHIDperDipHT.put(oldCCHID.getDistributionPoint(), oldCCHID);
				}

	    		// Initialize
	    		Date lastDayOfMonthPrevious=ABSUtil.getDatePlusDays(previousIH.getNextPeriodStartDate(), -1);
	    		// The correction period runs from the current invoice's start date to the day
	    		// before the previous invoice's next period.
	    		Date firstDayOfCorrectionPeriod=_ih.getStartDate();
	    		
				// If Correction Date is after InvoiceHeader.StartDate and lower than LastDayOfMonthPreviousInvoice
				// we have to process RQA
				if (plantInvoiceFrequency.getCorrectionDate()!=null &&
					ABSUtil.compareSQLDates(plantInvoiceFrequency.getCorrectionDate(), ABSUtil.getABSMaxDate())!=0){
		    		// Unlike the gap check above, a correction date equal to the last day still
		    		// counts. In that case the start is not moved.
		    		isGAPCorrectionDate = ABSUtil.compareSQLDates(plantInvoiceFrequency.getCorrectionDate(),lastDayOfMonthPrevious)<=0 &&
		    		ABSUtil.compareSQLDates(firstDayOfCorrectionPeriod,plantInvoiceFrequency.getCorrectionDate())<=0;
					if (isGAPCorrectionDate && 
							ABSUtil.compareSQLDates(plantInvoiceFrequency.getCorrectionDate(),lastDayOfMonthPrevious)!=0){
		    			firstDayOfCorrectionPeriod=ABSUtil.getDatePlusDays(plantInvoiceFrequency.getCorrectionDate(),1);
					}
				}

	    		isGAP=ABSUtil.compareSQLDates(plantInvoiceFrequency.getCorrectionDate(),lastDayOfMonthPrevious)<0;
	    		// Lines are only made when the correction date is before the last day and at least
	    		// two days remain in the period.
	    		if (isGAP && ABSUtil.compareSQLDates(firstDayOfCorrectionPeriod, lastDayOfMonthPrevious)<0){
	    			// Process RQA for the current month of the previous invoice
	    			if (previousIH.getCostCenterHistInvDataStatus()==2){
	    				// No corrections! 
	    				showErrorMessage(proxyPL, logProcessing,res.getString("Customer1")+" "+_ih.getDebtor().getNumber()+" "+
	    						res.getString("msgNo_corrections1")+previousIH.getInvoiceNumber()+" "+res.getString("msgNo_corrections2"));
	    				// Ends the whole method. Nothing further is done for this product.
	    				return;
	    			}else{
	    				showDebugMessage(proxyPL, logProcessing,3,
	    					"Create Corrections for current month of the previous invoice, process RQA between "+
	    						firstDayOfCorrectionPeriod+" and "+lastDayOfMonthPrevious);
	    				allDatesInArrearPeriod = ABSUtil.calculateAllDatesInPeriod(firstDayOfCorrectionPeriod,
	    						lastDayOfMonthPrevious);
	    				// Passes the old inventory records per distribution point, so the new
	    				// lines are built as corrections against them.
	    				createRENTInvoiceLinesFromRQA(proxyPL,logProcessing,_ih,plpc,allDatesInArrearPeriod
	    						,firstDayOfCorrectionPeriod,lastDayOfMonthPrevious,
	    						allDipForCustAndPLPC,true,allCCHIDperDipHT,
	    						allInvoiceCorrectionTypesCodePerID,
	    						true,9, false, isGAPCorrectionDate,
	    						standardStartDate);
	    			}
	    		}
			}
		}
	}

}
