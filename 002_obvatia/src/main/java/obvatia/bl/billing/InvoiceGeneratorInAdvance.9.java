package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.plant.BusinessUnit;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

@Deprecated
public class InvoiceGeneratorInAdvance extends InvoiceGeneratorBasic{

	/**
	 * Year/week of the last status quo found per type, filled in by determineLastRunSQDates; 0
	 * means none was found or the type was not requested.
	 */
	protected int lastYearSQMats=0;
	protected int lastWeekSQMats=0;
	protected int lastYearSQSets=0;
	protected int lastWeekSQSets=0;
	protected int lastYearSQItemsInCirculation=0;
	protected int lastWeekSQItemsInCirculation=0;
	/**
	 * Set by addCorrectionRENTInvoiceLines and read again for the BDE week check.
	 */
	protected InvoiceHeader previousIH;
	boolean useReferenceSQMats = false;
	boolean useReferenceSQItems = false;
	
	
	/**
	 * Records the year/week of the last status quo found for mats (type 7), sets (type 2) and
	 * pieces in circulation (type 1) within startDate..endDate into the lastYear/lastWeek fields.
	 * Each det flag switches one lookup on; usePrevSQ allows falling back to an earlier status
	 * quo.
	 */
	protected void determineLastRunSQDates(ProxyCallbackProgressListener proxyPL, 
            ScheduledProcessLogFile logProcessing, 
            BusinessUnit invoiceBU, 
            Date startDate,
            Date endDate,
            boolean detMats,
            boolean detSets,
            boolean detItems,
            boolean usePrevSQ) throws ServerArchipelException{
	    
		// status quo subtypes: 0 regular, 1 reference, 2 combined
		ArrayList<Integer> sqSubTypesReferenceOrCombined = new ArrayList<Integer>();
		// Subtypes 1 and 2 are the reference and combined status quo subtypes.
		sqSubTypesReferenceOrCombined.add(Integer.valueOf(1));
		sqSubTypesReferenceOrCombined.add(Integer.valueOf(2));
		
		ArrayList<Integer> sqSubTypesRegularOrCombined = new ArrayList<Integer>();
		// Subtypes 0 and 2 are the regular and combined status quo subtypes.
		sqSubTypesRegularOrCombined.add(Integer.valueOf(0));
		sqSubTypesRegularOrCombined.add(Integer.valueOf(2));
		
		// Reset before every run so a type that is not requested, or has no status quo found,
		// reports year/week 0/0 and not a value left from an earlier run.
		lastYearSQMats=0;
		lastWeekSQMats=0;
		lastYearSQSets=0;
		lastWeekSQSets=0;
		lastYearSQItemsInCirculation=0;
		lastWeekSQItemsInCirculation=0;
	    
	    if (detMats){	
			// A BU id of -1 is passed when checkInvoicedBU is off, in place of the invoice BU's
			// id. The subtype list is picked by useReferenceSQMats: reference or combined (1, 2)
			// when true, regular or combined (0, 2) when false.
			StatusQuoHeader lastStatusQuoHeaderMats= pdStatusQuoHeader.getLastSQForSQType(7, checkInvoicedBU ? invoiceBU.getID() : -1, startDate, endDate,useReferenceSQMats ? sqSubTypesReferenceOrCombined : sqSubTypesRegularOrCombined);
			if (lastStatusQuoHeaderMats!=null){
				lastYearSQMats = lastStatusQuoHeaderMats.getYear();
				lastWeekSQMats = lastStatusQuoHeaderMats.getWeek();
				showDebugMessage(proxyPL,logProcessing, 2,"Last "+(useReferenceSQMats ? "Reference" : "Regular")+"/Combined SQ Mats in period "+startDate+"..."+endDate+" was found on year/week "+lastYearSQMats+"/"+lastWeekSQMats);
			}else{
				showDebugMessage(proxyPL,logProcessing, 2,"No "+(useReferenceSQMats ? "Reference" : "Regular")+"/Combined SQ Mats found in period "+startDate+"..."+endDate+" !");
				if (usePrevSQ){
					// Fallback window runs from the ABS minimum date up to startDate, so it finds
					// the latest matching status quo before the period. It is queried only when
					// none fell inside the period and usePrevSQ is set.
					lastStatusQuoHeaderMats= pdStatusQuoHeader.getLastSQForSQType(7, checkInvoicedBU ? invoiceBU.getID() : -1, ABSUtil.getABSMinDate(), startDate,useReferenceSQMats ? sqSubTypesReferenceOrCombined : sqSubTypesRegularOrCombined);
					if (lastStatusQuoHeaderMats!=null){
						lastYearSQMats = lastStatusQuoHeaderMats.getYear();
						lastWeekSQMats = lastStatusQuoHeaderMats.getWeek();
						showDebugMessage(proxyPL,logProcessing, 2,"Use previous SQ Mats ");
						showDebugMessage(proxyPL,logProcessing, 2,"Last "+(useReferenceSQMats ? "Reference" : "Regular")+"/Combined SQ Mats was found on year/week "+lastYearSQMats+"/"+lastWeekSQMats);
					}
				}
			}
		}
		
		if (detSets){
			// Sets are looked up with a null subtype list, and the reference flags are not
			// consulted for them.
			StatusQuoHeader lastStatusQuoHeaderSets = pdStatusQuoHeader.getLastSQForSQType(2, checkInvoicedBU ? invoiceBU.getID() : -1, startDate, endDate,null);
			if (lastStatusQuoHeaderSets!=null){
				lastYearSQSets = lastStatusQuoHeaderSets.getYear();
				lastWeekSQSets = lastStatusQuoHeaderSets.getWeek();
				showDebugMessage(proxyPL,logProcessing, 2,"Last SQ Sets in period "+startDate+"..."+endDate+" was found on year/week "+lastYearSQSets+"/"+lastWeekSQSets);
			}else{
				showDebugMessage(proxyPL,logProcessing, 2,"No SQ Sets found in period "+startDate+"..."+endDate+" !");
				if (usePrevSQ){
					lastStatusQuoHeaderSets= pdStatusQuoHeader.getLastSQForSQType(2, checkInvoicedBU ? invoiceBU.getID() : -1, ABSUtil.getABSMinDate(), startDate,null);
					if (lastStatusQuoHeaderSets!=null){
						lastYearSQSets = lastStatusQuoHeaderSets.getYear();
						lastWeekSQSets = lastStatusQuoHeaderSets.getWeek();
						showDebugMessage(proxyPL,logProcessing, 2,"Use previous SQ Sets ");
						showDebugMessage(proxyPL,logProcessing, 2,"Last SQ Sets was found on year/week "+lastYearSQSets+"/"+lastWeekSQSets);
					}
				}
			}
		}
		if (detItems){
			// Pieces in circulation pick their subtype list by useReferenceSQItems, independently
			// of the mats flag.
			StatusQuoHeader lastStatusQuoHeaderItemsInCirc = pdStatusQuoHeader.getLastSQForSQType(1,checkInvoicedBU ? invoiceBU.getID() : -1,startDate,endDate,useReferenceSQItems ? sqSubTypesReferenceOrCombined : sqSubTypesRegularOrCombined);
			if (lastStatusQuoHeaderItemsInCirc!=null){
				lastYearSQItemsInCirculation = lastStatusQuoHeaderItemsInCirc.getYear();
				lastWeekSQItemsInCirculation = lastStatusQuoHeaderItemsInCirc.getWeek();
				showDebugMessage(proxyPL,logProcessing, 2,"Last "+(useReferenceSQItems ? "Reference" : "Regular")+"/Combined SQ Pieces In Circulation in period "+startDate+"..."+endDate+" was found on year/week "+lastYearSQItemsInCirculation+"/"+lastWeekSQItemsInCirculation);
			}else{
				showDebugMessage(proxyPL,logProcessing, 2,"No "+(useReferenceSQItems ? "Reference" : "Regular")+"/Combined SQ Pieces In Circulation found in period "+startDate+"..."+endDate+" !");
				if (usePrevSQ){	
					lastStatusQuoHeaderItemsInCirc = pdStatusQuoHeader.getLastSQForSQType(1,checkInvoicedBU ?  invoiceBU.getID() : -1,ABSUtil.getABSMinDate(),startDate,useReferenceSQItems ? sqSubTypesReferenceOrCombined : sqSubTypesRegularOrCombined);
					if (lastStatusQuoHeaderItemsInCirc!=null){
						lastYearSQItemsInCirculation = lastStatusQuoHeaderItemsInCirc.getYear();
						lastWeekSQItemsInCirculation = lastStatusQuoHeaderItemsInCirc.getWeek();
						showDebugMessage(proxyPL,logProcessing, 2,"Use previous SQ Pieces In Circulation ");
						showDebugMessage(proxyPL,logProcessing, 2,"Last "+(useReferenceSQItems ? "Reference" : "Regular")+"/Combined SQ Pieces In Circulation was found on year/week "+lastYearSQItemsInCirculation+"/"+lastWeekSQItemsInCirculation);
					}
				}
			}
		}    		
    }
	
	   /**
	    * Moves the rent lines of invoices generated in advance for the previous invoice's next
	    * period onto invoiceHeader and adds credit lines built from them. It does nothing when no
	    * such invoices exist.
	    */
	   protected void addCorrectionRENTInvoiceLines(ProxyCallbackProgressListener proxyPL,
               ScheduledProcessLogFile logProcessing,
               InvoiceHeader invoiceHeader,
               ArrayList custActivities) throws ServerArchipelException{

           // A null or empty activity list means the customer is not invoiced per activity, and
           // null is passed to both queries.
           boolean isInvoicedPerActivity = custActivities!=null && custActivities.size()>0;
           
           //get previous generated invoice
           previousIH = pdInvoiceHeader.getPreviousGeneratedInvoice(
                   invoiceHeader.getCustomer().getID(),
                   -1,
                   null,false,
                   checkInvoicedBU ? session.getCurrentBusinessUnit().getID() : -1,
                   isInvoicedPerActivity ? custActivities : null);
           
           //get the invoices generated in advance for the next period of the previous invoice
           ArrayList invoiceHeaders = pdInvoiceHeader.getGeneratedInvoicesInAdvance(
                   invoiceHeader.getCustomer().getID(),
                   session.getCurrentBusinessUnit().getID(),
                   previousIH.getNextPeriodStartDate(),
                   previousIH.getNextPeriodEndDate(),
                   isInvoicedPerActivity ? custActivities : null);
           
           //credit all previous generated invoices if any waiting in advance
           if (invoiceHeaders==null || invoiceHeaders.size()==0){
               // Nothing was generated in advance, so there is nothing to credit.
               return;
           }
           
           StringBuilder builder = new StringBuilder();
           String strInvMsg = "Correcting invoices: ";
           ABSUtil.concatenateStringsToStringBuilder(builder,new String[]{strInvMsg});

           // The first pass only builds the log message listing the invoice numbers, each prefixed
           // with "/".
           Iterator itHeader = invoiceHeaders.iterator();
           while (itHeader.hasNext()){
               InvoiceHeader invoiceHeaderToCredit = (InvoiceHeader) itHeader.next();
               ABSUtil.concatenateStringsToStringBuilder(builder,new String[]{"/"+invoiceHeaderToCredit.getInvoiceNumber()});
               
           }

           strInvMsg = builder.toString();

           showDebugMessage(proxyPL,logProcessing, 6,strInvMsg);
           
           
           // Second pass over the same list; the iterator has to be recreated because the first
           // one is exhausted.
           itHeader = invoiceHeaders.iterator();
           while (itHeader.hasNext()){
               InvoiceHeader invoiceHeaderToCredit = (InvoiceHeader) itHeader.next();
              
               // get the rent invoice lines of the invoice to credit
               SelectionCriteria sc1 = new SelectionCriteria();

               sc1.addCondition("invoiceHeader",
                               1,
                               Long.valueOf(invoiceHeaderToCredit.getID()), 
                               9);
               
               // Only lines of line type 1 are selected, together with the subtype condition
               // below.
               sc1.addCondition("invoiceLineType_id",
                               1,
                               Long.valueOf(1L), 
                               9);
               
               // Invoices of type 6 are matched on line subtype 8 and all other invoice types on
               // subtype 7, so an invoice already credited once is picked up by its subtype 8
               // lines.
               if (invoiceHeaderToCredit.getInvoiceType()!=6){
                   sc1.addCondition("invoiceLineSubType",
                                   1,
                                   Long.valueOf(7L), 
                                   9);
               }else{
                   sc1.addCondition("invoiceLineSubType",
                                   1,
                                   Long.valueOf(8L), 
                   9);
               }

               ArrayList invoiceLines = pdInvoiceLine.getCollectionSimple(sc1);
               
               // Invoices with no matching lines add no credit lines.
               if (invoiceLines != null && invoiceLines.size()!=0){
                   
                   Iterator itInvLines = invoiceLines.iterator();
                   while (itInvLines.hasNext()){

                       InvoiceLine invLine = (InvoiceLine) itInvLines.next();
                       
                       //load the invoice line
                       pdInvoiceLine.loadInfo(invLine);
                       //load the invoicelineType
                       pdInvoiceLineType.loadInfo(invLine.getInvoiceLineType());
                       //load CCIL
                       invLine.setAllCostCenterInvoiceLines(pdInvoiceLine.getCostCenterInvoiceLines(invLine.getID()));
                       //load CCRL
                       invLine.setAllCostCenterReportLines(pdInvoiceLine.getCostCenterReportLines(invLine.getID()));
                       //load InvoiceLineAdditions
                       invLine.setAllInvoiceLineAdditions(pdInvoiceLine.getInvoiceLinesAddition(invLine.getID()));
                       //move the line to subtype 8 and to the new invoice
                       invLine.setInvoiceLineSubType(8L);
                       // Each fetched line is rewired to subtype 8 and to the new invoice header
                       // before the credit lines are built, so the lines passed to
                       // makeCreditInvoiceLines already carry the new header and subtype 8.
                       invLine.setInvoiceHeader(invoiceHeader);
                   }
                   
                   //with BDE, when the previous invoice ended late in the week in which this invoice starts,
                   //the credit lines of the previous invoice's next period start week are skipped
                  boolean extraCheckForBDE = hasBDE &&
                                              previousIH != null &&
                                              previousIH.getNextPeriodStartDate()!=null && 
                                              invoiceHeader.getNextPeriodStartDate()==null && 
                                              ABSUtil.getABSDayOfWeek(previousIH.getEndDate())>=ABSUtil.fromJavaToABSDayOfWeek(5) &&
                                              ABSUtil.getWeekNumber(invoiceHeader.getStartDate())==ABSUtil.getWeekNumber(previousIH.getEndDate());
                  // Set only when extraCheckForBDE holds, to the week number of the previous
                  // invoice's next period start date.
                  int weekToSkip = 0;
                  if (extraCheckForBDE){
                      weekToSkip = ABSUtil.getWeekNumber(previousIH.getNextPeriodStartDate());
                  }
                  // The last three arguments are true, the BDE flag and the week to skip;
                  // weekToSkip stays 0 whenever the BDE check is false.
                  ArrayList correctedInvoiceLines = InvoiceHeader.makeCreditInvoiceLines(invoiceLines,true,extraCheckForBDE,weekToSkip);
                  //add the credit lines to the invoice
                  if (invoiceHeader.getInvoiceLines()!=null){
                      // Appends to an existing line list so lines already on the invoice are kept;
                      // a null list is replaced by the credit lines.
                      invoiceHeader.getInvoiceLines().addAll(correctedInvoiceLines);
                  }else{
                      invoiceHeader.setInvoiceLines(correctedInvoiceLines);
                  }
               }
           }
       }
}
