package obvatia.bl.billing;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.SQSetInCirculation;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Deprecated
@Service
@Scope("prototype")
public class InvoiceGenerator extends InvoiceGenerator_Rent
{

	protected HashMap plpcInvoicedCPFM = new HashMap(); // the key represents Customer/Product/FinishingMethod and it will contain a collection with sizes that have been invoiced
	// all dates inside the invoice period, used when rent lines are created from the real quantity
	protected ArrayList allDatesInInvoicePeriod;
	

	private void createRENTInvoiceLines(ProxyCallbackProgressListener proxyPL,
									    ScheduledProcessLogFile logProcessing,
									    InvoiceHeader invoiceHeader,
									    ArrayList plpcLines,
									    ArrayList customerActivities,
									    ArrayList helperDates,						// last days of the weeks
									    ArrayList sqItemLines,
									    ArrayList sqSetLines,
									    ArrayList sqWearerLines,
									    ArrayList sqMatInCirculationLines,
									    ArrayList sqMaxItemLines,
									    ArrayList deliveryNotes,
									    ArrayList visitDates,
									    HashSet   deliveryDates,
									    CostCenter defaultCostCenter,		 // used when no cost center is found for the PLPC
									    List<WearerInventory>   wInvLines,
									    List<WearerInventory>   processedWInvLines,
									    ArrayList lossPriceLists,
									    int startYearCorrections,
									    int startWeekCorrections,
									    int endYearCorrections,
									    int endWeekCorrections,
									    java.sql.Date startDateCorrections,
									    java.sql.Date endDateCorrections,
									    ArrayList processedWINVLinesR,
									    ArrayList correctionInvoiceLines,
									    ArrayList alreadyBilledQtyPerWeek,
									    ArrayList sqItemLinesForAdvance,
									    ArrayList sqMatInCirculationLinesForAdvance,
									    ArrayList processedDecreaseWinv
									   ) throws ServerArchipelException
	{
		plpcInvoicedCPFM.clear();
		
		boolean isInvoicePerActivity = invoiceHeader.getCustomer().isSplitInvoicesPerActivity();
		
		if ( ((helperDates == null || helperDates.size() == 0) &&  !hasInvoiceSubscriptions && !isInvoicePerActivity) && !forCompanyLLG && !forCompanySGS)
		{
			return;	
		}
		
		
		boolean customerHasNonBusinessDay = false;
		double  rentStopFactor = 1;
		ArrayList nonBusinessDaysInfo = null;
		ArrayList nonBusinessDaysInArrear = null;
		
		/*
		 * check if the customer has NonBusinessDay and if not multiple
		 */ 	
		if (hasBM2Excess)
		{
			nonBusinessDaysInArrear = pdNonBusinessDay.getAllClosedDaysForCustomer(invoiceHeader.getCustomer().getID(), invoiceHeader.getStartDate(), invoiceHeader.getEndDate(), 4);
			if (invoiceHeader.getNextPeriodStartDate() == null && nonBusinessDaysInArrear.size() > 0)
			{
				showMessage(proxyPL, logProcessing, "Customer has NonBusinessDay from : " + nonBusinessDaysInArrear.get(0) + " to " + nonBusinessDaysInArrear.get(nonBusinessDaysInArrear.size() - 1) + " including Rent Stop.");
				if (nonBusinessDaysInArrear.contains(ABSUtil.getDateClear(invoiceHeader.getEndDate())))
					customerHasNonBusinessDay = true;
			}
			else
			{
				nonBusinessDaysInfo = pdNonBusinessDay.getClosedDayForCustomerToInvoice(invoiceHeader.getCustomer().getID(), invoiceHeader.getNextPeriodStartDate(), invoiceHeader.getNextPeriodEndDate(), 4);
				if (nonBusinessDaysInfo.size() > 0)
				{
					// holds the first date, the last date and the number of closed days
					int closedDaysNumber = ((Integer)nonBusinessDaysInfo.get(2)).intValue();
					if (closedDaysNumber == 0) closedDaysNumber++;
					if (ABSUtil.getNoOfDaysOfMonth(invoiceHeader.getNextPeriodEndDate()) != closedDaysNumber && closedDaysNumber < 30)		
						rentStopFactor = (double)(Math.min(30 - closedDaysNumber, 30)) / 30.0;
					else
						rentStopFactor = 0.0;		// closed for the whole month => do not invoice any rent
						
					showDebugMessage(proxyPL, logProcessing, 3, "rentStopFactor = " + rentStopFactor);
					if (rentStopFactor < 1.0)
					{
						showDebugMessage(proxyPL, logProcessing, 3, "rentStopStartDate = " + nonBusinessDaysInfo.get(0) + " and rentStopEndDate = " + nonBusinessDaysInfo.get(1));
					}
					invoiceHeader.setRentStopStartDate((java.sql.Date)nonBusinessDaysInfo.get(0));
					invoiceHeader.setRentStopEndDate((java.sql.Date)nonBusinessDaysInfo.get(1));
				}
			}
		}
		
		
		boolean rentInAdvanceSubscriptions = false;	
		if ( (helperDates == null || helperDates.size() == 0 ) &&  hasInvoiceSubscriptions )
		{
			if ( hasBDE && previousIH != null && previousIH.getNextPeriodStartDate() != null && invoiceHeader.getNextPeriodStartDate() == null && ABSUtil.getABSDayOfWeek(invoiceHeader.getEndDate()) >= ABSUtil.fromJavaToABSDayOfWeek(5) && ABSUtil.compareSQLDates(invoiceHeader.getStartDate(), invoiceHeader.getEndDate()) == 0)	
			{
				helperDates.add(ABSUtil.getDateLastDayOfWeek(invoiceHeader.getEndDate()));
			}
			else
			if (invoiceHeader.getNextPeriodStartDate() == null)
			{
				return;	
			}
			
		
			if (plpcLines == null || plpcLines.size() == 0)
			{
				return;	// nothing to invoice
			}
			
			Iterator itBDE = plpcLines.iterator();
			ProductListPerCustomer plpcBDE = null; 
			while (itBDE.hasNext() && !rentInAdvanceSubscriptions)
			{
				plpcBDE = (ProductListPerCustomer)itBDE.next();
				if (plpcBDE.getProduct().getTypeOfMerchandise() == 1 && 
				    plpcBDE.getBillingMethod() == 1 &&
				    !plpcBDE.isChangesPerWeek()
				   )
				   rentInAdvanceSubscriptions = true;
			}
		}
			
		
		if ( ((helperDates == null || helperDates.size() == 0) &&  !rentInAdvanceSubscriptions  && !isInvoicePerActivity && bm3RentBasedOnRQA != 1) && !forCompanyLLG && !forCompanySGS)
		{
			return;	
		}
		else
		{			
			Date toDate = null;
			if (!rentInAdvanceSubscriptions && helperDates.size() > 0) toDate = (Date)helperDates.get(helperDates.size() - 1);			// the last day of the week
			
			if ( !rentInAdvanceSubscriptions && 
				 (invoiceHeader.getInvoiceFrequency().getID() != 0 || directInvoiceAllServices) &&
				 (invoiceHeader.getCustomer().getGarmentRentSpecification() == 6 || invoiceHeader.getCustomer().getGarmentRentSpecification() == 7)
			   )
			{
				createRENTInvoiceLinesFromSQWearer(proxyPL, 
											   	   logProcessing,
											   	   invoiceHeader, 
											   	   sqWearerLines);
			}
			if  (plpcLines != null && plpcLines.size() !=0)
			{
				 
				ArrayList priceLists  = pdPrices.getAllActivePriceLists(invoiceHeader.getCustomer(), 
						     				 						 	 2, (invoiceHeader.getNextPeriodEndDate() != null ? invoiceHeader.getNextPeriodEndDate() : invoiceHeader.getEndDate()),
											     				 		 true);
				ArrayList discountLists = pdPrices.getAllActivePriceLists(invoiceHeader.getCustomer(), 
		     				 						 	 				   2, invoiceHeader.getEndDate(),
											     				 		   false);
				ArrayList replacementPriceLists = null;
				
				if (invoiceHeader.getInvoiceFrequency().getID() != 0 || directInvoiceAllServices)
				{				         
					replacementPriceLists  = pdPrices.getAllActivePriceLists(invoiceHeader.getCustomer(), 
																				     3, invoiceHeader.getEndDate(),
													     				 		 true);
				}										

				
				ArrayList weekEndsForPriceDetermination = new ArrayList();				// contains all dates for which we have to determine prices
				java.sql.Date firstWeekend = null;
				if (!rentInAdvanceSubscriptions)
					if (toDate != null) firstWeekend = (java.sql.Date)helperDates.get(0);
				if (deliveryNotes != null && deliveryNotes.size() > 0)		
				{
					// add the week ends of the deliveries that lie before the first week of the period
					Iterator itD = deliveryNotes.iterator();
					while (itD.hasNext())
					{
						PackingNote pn = (PackingNote)itD.next();
						Date endWeekOfPackingNoteDate = ABSUtil.getDateLastDayOfWeek(pn.getDeliveryDate());
						if (forCompanyLLG)
							endWeekOfPackingNoteDate = ABSUtil.getDatePlusDays(endWeekOfPackingNoteDate, -1);
						if (ABSUtil.compareSQLDates(endWeekOfPackingNoteDate, firstWeekend) < 0)
								weekEndsForPriceDetermination.add(endWeekOfPackingNoteDate);
					}
				}
				
				weekEndsForPriceDetermination.addAll(helperDates);	
	
				if ((invoiceHeader.getInvoiceFrequency().getID() != 0 || directInvoiceAllServices) && !rentInAdvanceSubscriptions && toDate != null)
					weekEndsForPriceDetermination.add(ABSUtil.getDatePlusDays(toDate, 7));				// a price may start next week
				if ((invoiceHeader.getInvoiceFrequency().getID() != 0 || directInvoiceAllServices) && rentInAdvanceSubscriptions && invoiceHeader.getNextPeriodStartDate() != null)
					weekEndsForPriceDetermination.add(ABSUtil.getPrevEndOfWeekBeforeDate(invoiceHeader.getNextPeriodStartDate()));
				
				if (hasInvoiceSubscriptions && invoiceHeader.getNextPeriodEndDate() != null)
				{
					Iterator itplpc = plpcLines.iterator();
					Date dateActive = null;
					while (itplpc.hasNext())
					{
						dateActive = ((ProductListPerCustomer)itplpc.next()).getDateActive(); 
						if (ABSUtil.compareSQLDates(dateActive, invoiceHeader.getEndDate()) > 0)
						{
							weekEndsForPriceDetermination.add(ABSUtil.getDateLastDayOfWeek(dateActive));
						}
					}
				}	
	
				if (useSQItemFromPreviousWeek)
				{
					weekEndsForPriceDetermination.add(ABSUtil.getPrevEndOfWeekBeforeDate(invoiceHeader.getStartDate()));				
				}
				
				Collections.sort(weekEndsForPriceDetermination);
				int noW = weekEndsForPriceDetermination.size();					// initial size of the hashtables per date

				Hashtable allActiveRENTPriceListsPerDate = new Hashtable(noW);
				Hashtable allActiveREPLACEPriceListsPerDate = new Hashtable(noW);
				
				// price lists are determined per week end only when the price determination is not per week/month
				if (
					    ( 
						  invoicePriceDeterminationMethod != 0  && 
						  invoiceHeader.getInvoiceFrequency().getID() != 115  && 
						  !isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) &&
						  invoiceHeader.getInvoiceFrequency().getID() != 0
						) ||
					    (
					      directInvoiceAllServices
					    ) 
					)
				{
					if (weekEndsForPriceDetermination != null && weekEndsForPriceDetermination.size() > 0)
					{
						Iterator itHelperDates = weekEndsForPriceDetermination.iterator();
						while (itHelperDates.hasNext())
						{
							Date lastDayOfWeek = (Date)itHelperDates.next();
	    				
	    					ArrayList activePriceLists = pdPrices.getAllActivePriceLists(invoiceHeader.getCustomer(), 
	    							 				  							 		     2, lastDayOfWeek,
	    								 				 							 		 true);
							if (activePriceLists != null)
								allActiveRENTPriceListsPerDate.put(lastDayOfWeek, activePriceLists);
	    					if (deliveryNotes != null && deliveryNotes.size() > 0)
	    					{

	    						ArrayList activeRPriceLists = pdPrices.getAllActivePriceLists(invoiceHeader.getCustomer(), 
	    			 				  							 		     								 3, lastDayOfWeek,
	    			 				 							 		     						 true);
	    						if (activeRPriceLists != null)
	    							allActiveREPLACEPriceListsPerDate.put(lastDayOfWeek, activeRPriceLists);
	    					}
						}
						
						if (hasBDE && invoiceHeader.getNextPeriodStartDate() == null && !allActiveRENTPriceListsPerDate.containsKey(invoiceHeader.getEndDate()))
							allActiveRENTPriceListsPerDate.put(invoiceHeader.getEndDate(), priceLists);
						if (useSQItemFromPreviousWeek && !allActiveRENTPriceListsPerDate.containsKey(ABSUtil.getDatePlusWeeks(invoiceHeader.getStartDate(), -1)))
							allActiveRENTPriceListsPerDate.put(ABSUtil.getDatePlusWeeks(invoiceHeader.getStartDate(), -1), priceLists);
					}
					if (doNotProcessInArrearPeriod)
						allActiveRENTPriceListsPerDate.put(ABSUtil.getDateLastDayOfWeek(invoiceHeader.getEndDate()), priceLists);
	    				
				}
				else
				{
					if (weekEndsForPriceDetermination != null && weekEndsForPriceDetermination.size() > 0)
					{
						Iterator itHelperDates = weekEndsForPriceDetermination.iterator();						
						while (itHelperDates.hasNext())
						{
							Date lastDayOfWeek = (Date)itHelperDates.next();
	    				
							allActiveRENTPriceListsPerDate.put(lastDayOfWeek, priceLists);
		   					if (invoiceHeader.getInvoiceFrequency().getID() == 0 && !directInvoiceAllServices) continue;
		   					allActiveREPLACEPriceListsPerDate.put(lastDayOfWeek, replacementPriceLists);
						}
						if (hasBDE && invoiceHeader.getNextPeriodStartDate() == null && !allActiveRENTPriceListsPerDate.containsKey(invoiceHeader.getEndDate()))
							allActiveRENTPriceListsPerDate.put(invoiceHeader.getEndDate(), priceLists);
						if (useSQItemFromPreviousWeek && !allActiveRENTPriceListsPerDate.containsKey(ABSUtil.getDatePlusWeeks(invoiceHeader.getStartDate(), -1)))
							allActiveRENTPriceListsPerDate.put(ABSUtil.getDatePlusWeeks(invoiceHeader.getStartDate(), -1), priceLists);
						if (doNotProcessInArrearPeriod)
							allActiveRENTPriceListsPerDate.put(ABSUtil.getDateLastDayOfWeek(invoiceHeader.getEndDate()), priceLists);
					}
				}
				
				
	 																				
				Hashtable allActiveRENTPricesPerDate = new Hashtable();
				Hashtable allActiveREPLACEMENTPricesPerDate = new Hashtable();
		
	    		
				Iterator it = null;
				ProductListPerCustomer plpc = null;
				ArrayList allProcessingBU = null;
				// contains invoiceCorrectionTypes with Code as the key and the ID as value
				HashMap allInvoiceCorrectionTypesCodePerID = pdInvoiceCorrectionType.allInvoiceCorrectionTypesCodePerID();
				
				Date standardStartDate = null;
	            if (hasInvoicePerActivity)
				{ 
					 standardStartDate = invoiceHeader.getInvoiceFrequency().getNextDateForFrequency(invoiceHeader.getEndDate(), -1);
				}	
				HashMap deliveryVariations = null;
				if (hasRELATEDLOANBILLING && invoiceHeader.getInvoiceType() == 1)
				{
					ArrayList packingNoteLines = new ArrayList();
					Iterator itPLPC = plpcLines.iterator(); 
					while (itPLPC.hasNext())
					{
						plpc = (ProductListPerCustomer)itPLPC.next();
						if (plpc.getProduct().getTypeOfMerchandise() == 1 &&
							(	plpc.getBillingMethod() == 2 ||
								plpc.getBillingMethod() == 4
							)
						)
						{
							plpc.setCurrentPrice(104, pdPrices.findPrice(104, plpc, invoiceHeader.getEndDate()));
							it = deliveryNotes.iterator();
							while (it.hasNext())
							{
								PackingNote packingNote = (PackingNote)it.next();
								if (!plpc.isActive(packingNote.getDeliveryDate())) continue;	// skip Packing notes outside the ACTIVE boundaries
								if (packingNote.getAllPackingNoteLines() == null) continue;
								Iterator itLines = packingNote.getAllPackingNoteLines().iterator();
								while (itLines.hasNext())
								{
									PackingNoteLine pnLine = (PackingNoteLine)itLines.next();
									if (plpc.getProduct().getID() == pnLine.getProduct().getID() && plpc.getSizeDefinition().getID() == pnLine.getSizeDefinition().getID() && plpc.getFinishingMethod().getID() == pnLine.getFinishingMethod().getID())
									{
										packingNoteLines.add(Long.valueOf(pnLine.getID()));
									}
								}
							}
						}
					}
					if (packingNoteLines.size() > 0) 
					{
						deliveryVariations = pdDeliveryVariation.getAllForPackingNoteLine(packingNoteLines);
					}
				}
				
				it = plpcLines.iterator();
				while (it.hasNext())
				{
					plpc = (ProductListPerCustomer)it.next();
					if ( (rentInAdvanceSubscriptions  && 
						 	(plpc.getProduct().getTypeOfMerchandise()!= 1 ||
							  plpc.getBillingMethod() != 1 || 
							  plpc.isChangesPerWeek()) &&
					 	 	 (
						 	 	!hasInvoicePerActivity || plpc.getProduct().getTypeOfMerchandise() != 1 ||
						 	 	plpc.getBillingMethod() != 3 || 
						 	 	!plpc.isInvoiceFreqRelatedRentPrice()
					 	 	 )
							) || 	
						  (invoiceHeader.getInvoiceFrequency().getID() == 0 && !directInvoiceAllServices ? !plpc.shouldInvoiceDirectEU(1) : !plpc.shouldInvoice(1, -1, hasUnderUse, ssCogEnabled, hasRELATEDLOANBILLING, false, false))
						)
						continue;
					
					
	    			if (hasBDE && invoiceHeader.getCustomer().isDirectInvDeliveries() && customerActivities == null)
	    			{
	    				plpc.setRentBusinessUnit(invoiceHeader.getInvoiceBusinessUnit());
	    			}
	    			else
	    			{
						allProcessingBU = (ArrayList)allProcessingBUPerActivity.get(plpc.getProduct().getProductGroup().getActivity());
	
						if (plpc.getRentBusinessUnit() == null && allProcessingBU != null)
						{
							if (allProcessingBU.size() > 1)	//  more than one BU for processing garments
							{
								plpc.setRentBusinessUnit(defaultBUisProcessBU ? invoiceHeader.getCustomer().getDefaultBU() : (BusinessUnit)allProcessingBU.get(0)); 
							}
							else
							if (allProcessingBU.size() == 1)	// just one BU is used to process garments  
							{ 
								plpc.setRentBusinessUnit((BusinessUnit)allProcessingBU.get(0)); 
							}
						}
	    			}


	    			showDebugMessage(proxyPL, logProcessing, 2, "PROCESS " + plpc.getProduct().getCode() + ", " + plpc.getSizeDefinition().getCode() + ", " + plpc.getFinishingMethod().getCode() + 
	    				", billingMeth=" + plpc.getBillingMethod() +
	    				", dateActive=" + plpc.getDateActive() + 
	    				", dateInactive=" + plpc.getDateInactive() +
	    				", merchType=" + plpc.getProduct().getTypeOfMerchandise() +
	    				", changesPerWeek=" + plpc.isChangesPerWeek() +
	    				", invBillingType=" + plpc.getInventoryBillingType() +
	    				", invInCirc=" + plpc.getInventoryInCirc() +
	    				", qtyReturned=" + plpc.getQuantityReturned() +
	    				", percAfterDepreciation =" + plpc.getPercentageAfterDepreciation() +
	    				", chargeRentNoReturnPoolAfterWeeks =" + plpc.getChargeRentNoReturnPoolAfterWeeks()
	    				);
	
		    		java.sql.Date cutOffDate = null;
	    			if (customerActivities != null)
					{
						Iterator itCustActivities = customerActivities.iterator();
						while (itCustActivities.hasNext() && cutOffDate == null)
						{
							CustomerActivities custActivity = (CustomerActivities)itCustActivities.next();
							if (custActivity.getActivity().getID() == plpc.getProduct().getProductGroup().getActivity().getID())
								cutOffDate = custActivity.getCutOffDate();
						}
						if (cutOffDate == null)
						{
							showDebugMessage(proxyPL, logProcessing, 3, "Customer Activity not found !!!");
							continue;
						}
					}
	    			
	    			 
		    		allActiveRENTPricesPerDate.clear();
		    		allActiveRENTPricesPerDate = null;
		    		allActiveRENTPricesPerDate = new Hashtable(noW);
		    		
		    		allActiveREPLACEMENTPricesPerDate.clear();
		    		allActiveREPLACEMENTPricesPerDate = null;
		    		allActiveREPLACEMENTPricesPerDate = new Hashtable(noW);
		    		
		    		
	    			if (
			    		 !(
			    		    plpc.getProduct().getTypeOfMerchandise() == 2 && 
			    			plpc.getBillingMethod() == 1 && 
			    	 		plpc.isChangesPerWeek() 
			    		  )
			    	   )
		    		{
	    				buildPriceListsPerDate(invoiceHeader.getInvoiceFrequency().getID(), plpc,
    										   invoiceHeader, 2,
    										   allActiveRENTPriceListsPerDate, allActiveRENTPricesPerDate);
	    				if (invoiceHeader.getInvoiceFrequency().getID() != 0 || directInvoiceAllServices)
	    				{
		    				buildPriceListsPerDate(invoiceHeader.getInvoiceFrequency().getID(), plpc,
		    									   invoiceHeader, 3,
		    									   allActiveREPLACEPriceListsPerDate, allActiveREPLACEMENTPricesPerDate);
	    				}
	    			}
		    			
		    		plpc.setCurrentDiscount(2, pdPrices.findDiscount(2, discountLists, plpc, invoiceHeader.getEndDate()));

		    		
		    		
	    			Hashtable deliveredAmtIncludingNoChargeCC = null;
	    			Hashtable deliveredAmtIncludingNoChargePerPrice = new Hashtable();
	    			Hashtable deliveredAmtPerDelSchemePerPrice = new Hashtable();

	    			ArrayList currHelperDates = new ArrayList();// always check that the date is > CUTOFFDATE
	    			if ( (invoiceHeader.getInvoiceFrequency().getID() != 0  || directInvoiceAllServices) && helperDates != null && helperDates.size() > 0)
	    			{
	    				// exclude the days in the helperDates that are before the cutoffDate
	    				Iterator itHelperDates = helperDates.iterator();
	    				while (itHelperDates.hasNext())
	    				{
	    					Date myDate = (Date)itHelperDates.next();
	    					if (ABSUtil.compareSQLDates(cutOffDate, myDate) < 0 ) 	// take only dates AFTER cutOffDate
	    						currHelperDates.add(myDate);
	    				}
	    			}

		    		if (plpc.getBillingMethod() != 2 && 
	    				!(
	    					plpc.getProduct().getTypeOfMerchandise() == 2 &&
	    					plpc.getBillingMethod() == 1 &&
	    					plpc.isChangesPerWeek()
	    				)
	    		   )
	    			{
	    				  deliveredAmtIncludingNoChargeCC = getDeliveredAmtIncludingNoCharge(proxyPL, logProcessing, plpc, deliveryNotes,
	    																				   true,
	    						 															   allActiveRENTPricesPerDate,
	    						 															   deliveredAmtIncludingNoChargePerPrice,
	    						 															   deliveredAmtPerDelSchemePerPrice);
	    			}
	    			
	    			InvoiceGeneratorBasic.KeyFrom3Longs key = new InvoiceGeneratorBasic.KeyFrom3Longs(plpc.getCustomer().getID(), plpc.getProduct().getID(), plpc.getFinishingMethod().getID());
	    			ArrayList sizesInvoicedPerCPFM = (ArrayList)plpcInvoicedCPFM.get(key); 
	    			if (!plpc.getSizeDefinition().getCode().equals("*"))
	    			{
	    				if (sizesInvoicedPerCPFM == null) sizesInvoicedPerCPFM = new ArrayList();
	    				sizesInvoicedPerCPFM.add(plpc.getSizeDefinition());
	    				plpcInvoicedCPFM.put(key, sizesInvoicedPerCPFM); 
	    			}
	    			ArrayList corrHelperDates = new ArrayList(); // helper dates after endDateCorrections
	    			boolean calcInArrearRentForCorrPer = false;
	    			if (invoiceHeader.getNextPeriodStartDate() != null)
		    			{
			    			if (previousIH != null && previousIH.getNextPeriodStartDate() == null)
			    				endDateCorrections = previousIH.getEndDate();
			    			if (previousIH == null)
			    				endDateCorrections = invoiceHeader.getStartDate();
			    			if (previousIH == null && invoiceHeader.getNextPeriodStartDate() != null)
			    				endDateCorrections = invoiceHeader.getEndDate();
	    					if (ABSUtil.compareSQLDates(endDateCorrections, invoiceHeader.getEndDate()) < 0)
	    					{
	    						Date cDate = null;
	    						Iterator itcurrhd = currHelperDates.iterator();
	    						while (itcurrhd.hasNext())
	    						{
	    	    					cDate = (Date)itcurrhd.next();
		    						if (ABSUtil.compareSQLDates(endDateCorrections, cDate) < 0)
	    								corrHelperDates.add(cDate);
	    						}
	    						if (corrHelperDates.size() > 0)
	    							calcInArrearRentForCorrPer = true;
	    					}
	    				} 
	    		
					
	    			if (plpc.getProduct().getTypeOfMerchandise() == 1 &&
	    				plpc.getBillingMethod() == 1 && !plpc.isChangesPerWeek()
	    			   )
	    			{
	    				
	    				if (invoiceHeader.getNextPeriodStartDate() == null)
	    				{
	    					createRENTInvoiceLinesFromSDL(proxyPL, logProcessing, 
				  				  						  invoiceHeader, currHelperDates,
				  				  						  plpc, allActiveRENTPricesPerDate, discountLists, deliveredAmtIncludingNoChargePerPrice, deliveredAmtPerDelSchemePerPrice);	
	    				}
	    				else
	    				if (hasInvoiceSubscriptions)
	    				{
	    					createRENTInAdvanceInvoiceLinesFromSDL(proxyPL, logProcessing, 
					  				   							   invoiceHeader, 
					  				   							   plpc, 
					  				   							   startDateCorrections, endDateCorrections,
					  				   							   startYearCorrections, startWeekCorrections,
					  				   							   endYearCorrections, endWeekCorrections,
					  				   							   correctionInvoiceLines, priceLists);

	    					if (calcInArrearRentForCorrPer)
	    					{
	    						createRENTInvoiceLinesFromSDL(proxyPL, logProcessing, 
			  				  						  		  invoiceHeader, corrHelperDates,
			  				  						  		  plpc, allActiveRENTPricesPerDate, discountLists, deliveredAmtIncludingNoChargePerPrice, deliveredAmtPerDelSchemePerPrice);	
	    					}
	    				}
	    				else
	    				{
	    					createRENTInAdvanceInvoiceLinesFromSQMats(proxyPL, logProcessing, 
			   								   							invoiceHeader, plpc, sqMatInCirculationLines, 
			   								   							deliveredAmtIncludingNoChargeCC,
			   								   							startYearCorrections, startWeekCorrections,
			   								   							endYearCorrections, endWeekCorrections,
			   								   							sqMatInCirculationLinesForAdvance, priceLists,
			   								   							corrHelperDates,
			   								   							sizesInvoicedPerCPFM);
	    				}
		    			createREPLACEAndAUTOInvoiceLines(proxyPL, logProcessing, 
		    											 plpc, invoiceHeader, deliveryNotes,
							    					     allActiveREPLACEMENTPricesPerDate);
						
	    			}
						
	    			CostCenter cc = pdCostCenter.getFirstCostCenterForPLPC(plpc);
	    			if (plpc.getBillingMethod() == 2)
	    			{
	    				
	    				if (invoiceHeader.getNextPeriodStartDate() != null)
						{
	    					createRENTInAdvanceInvoiceLinesFromRQA_BM2(proxyPL, logProcessing, 
	    							                                   invoiceHeader, plpc, 
													  				   cc != null ? cc : defaultCostCenter,
													  				   rentStopFactor,
													  				   nonBusinessDaysInfo, priceLists);
						}
	    				createRENTInvoiceLinesFromDN(proxyPL, logProcessing, invoiceHeader,
							   					 currHelperDates, plpc,
							   					 deliveryNotes,
							   					 visitDates, deliveryDates,
							   					 cc != null ? cc : defaultCostCenter,
							   					 allActiveRENTPricesPerDate, allActiveREPLACEMENTPricesPerDate,
													 helperDates, invoiceHeader.getNextPeriodStartDate() != null ,plpcLines, priceLists, nonBusinessDaysInArrear);
	    			}
					
	    			
					if (plpc.getBillingMethod() == 3 && plpc.getInventoryBillingType() == 0 )
	    			{
	    				if (invoiceHeader.getNextPeriodStartDate() != null &&
	    					(invoiceHeader.getNextPeriodStartDate() == null || !hasInvoicePerActivity || plpc.isInvoiceFreqRelatedRentPrice()))
	    				{
	    					if (hasInvoicePerActivity && plpc.isInvoiceFreqRelatedRentPrice())
	    					{
	    						allDatesInInvoicePeriod = ABSUtil.calculateAllDatesInPeriod(invoiceHeader.getNextPeriodStartDate(), invoiceHeader.getNextPeriodEndDate());

	    						createRENTInAdvanceInvoiceLinesFromRQA(proxyPL, logProcessing,
	    													           invoiceHeader, plpc, allDatesInInvoicePeriod,
	    								 							   allInvoiceCorrectionTypesCodePerID,
	    													           ABSUtil.getDatePlusDays(cutOffDate, 1), standardStartDate);
	    					}
	    					else
	    					if (bm3RentBasedOnRQA == 1)
	    					{
			    				showDebugMessage(proxyPL, logProcessing, 3, 
			    						"Create RENT From RQA between " + invoiceHeader.getStartDate() + " and " + 
			    						invoiceHeader.getEndDate()
			    						);
			    				pdDistributionPoint.getAllDistrPointsForPLPC(plpc);

			    				createRENTInvoiceLinesFromRQA(proxyPL, logProcessing,
			    											  invoiceHeader,
			    											  ABSUtil.calculateAllEndOfWeekDates(invoiceHeader.getNextPeriodStartDate(), invoiceHeader.getNextPeriodEndDate()),
			    											  plpc,
			    											  deliveredAmtIncludingNoChargePerPrice,
			    											  allActiveRENTPricesPerDate,
			    											  invoiceHeader.getNextPeriodStartDate(),
			    											  invoiceHeader.getNextPeriodEndDate(),
			    											  true, false);
			    				createRENTInAdvanceCorrectionFromRQAbm3RentBasedOnRQA(proxyPL, logProcessing,
			    																	  invoiceHeader, currHelperDates, plpc,
			    																	  deliveredAmtIncludingNoChargePerPrice,
			    																	  allActiveRENTPricesPerDate);
	    					}
	    					else
	    					{
		    					createRENTInAdvanceInvoiceLinesFromSQMats(proxyPL, logProcessing, 
 								   									   	  invoiceHeader, plpc, sqMatInCirculationLines, 
 								   									      deliveredAmtIncludingNoChargeCC,
 								   									      startYearCorrections, startWeekCorrections,
 								   									      endYearCorrections, endWeekCorrections,
 								   									      sqMatInCirculationLinesForAdvance, priceLists,
 								   									      corrHelperDates,
 								   									      sizesInvoicedPerCPFM);
	    					}
	    				}
	    				else
	    				if (!hasBDE && !hasRENTBASEDONMAX)
	    				{
	    					if (hasInvoicePerActivity && invoiceHeader.getNextPeriodStartDate() == null && plpc.isInvoiceFreqRelatedRentPrice())
	    					{
	    						showDebugMessage(proxyPL, logProcessing, 3, 
	    								"Create RENT From RQA between " + ABSUtil.getDatePlusDays(cutOffDate, 1) + " and " + 
	    								invoiceHeader.getEndDate()
	    								);
	    						pdInvoiceFrequency.loadInfo(invoiceHeader.getInvoiceFrequency());
	    						ArrayList allDipForCustAndPLPC = pdDistributionPoint.getAllDistrPointsForPLPC(plpc);
	    						allDatesInInvoicePeriod = ABSUtil.calculateAllDatesInPeriod(ABSUtil.getDatePlusDays(cutOffDate, 1), invoiceHeader.getEndDate());
	    						createRENTInvoiceLinesFromRQA(proxyPL, logProcessing,
	    													  invoiceHeader, plpc, allDatesInInvoicePeriod,
	    													  ABSUtil.getDatePlusDays(cutOffDate, 1),
	    													  invoiceHeader.getEndDate(),
	    													  allDipForCustAndPLPC, false, null,
	    													  allInvoiceCorrectionTypesCodePerID,
	    													  false, 9, false, false,
	    													  standardStartDate);
	    					}
	    					else
	    					{
	    						createRENTInvoiceLinesFromRQA(proxyPL, logProcessing, 
	    								  					  invoiceHeader, currHelperDates,
	    								  					  plpc,
	    								  					  deliveredAmtIncludingNoChargePerPrice,
	    								  					  allActiveRENTPricesPerDate,
	    								  					  invoiceHeader.getStartDate(), 
	    								  					  invoiceHeader.getEndDate()
	    								  					  );
	    					}
	    				}
	    				else
	    				{
						   if (plpc.getSizeDefinition().getCode().equals("*"))
						   {
							   ArrayList dummyPLPCs = getDummyPLPCLinesFromSQ(proxyPL, logProcessing, 
							   												  invoiceHeader,
							   												  plpc, 
							   												  sqMaxItemLines, 
							   												  priceLists, discountLists,
							   												  2,
							   												  plpcLines);
							   if (dummyPLPCs != null)
							   {
								   Iterator itDummy = dummyPLPCs.iterator();
								   while (itDummy.hasNext())
								   {
									   ProductListPerCustomer dummyPLPC = (ProductListPerCustomer)itDummy.next();
									   Hashtable allActiveRENTPricesPerDateForSize = new Hashtable();
									   							   
									   buildPriceListsPerDate(invoiceHeader.getInvoiceFrequency().getID(), dummyPLPC,
											   					invoiceHeader, 2,
											   					allActiveRENTPriceListsPerDate, allActiveRENTPricesPerDateForSize);
	 									   
									   createRENTInvoiceLinesFromSQMaxItem(proxyPL, logProcessing,
  											                         		   invoiceHeader, ABSUtil.getDatePlusDays(cutOffDate, 1), dummyPLPC, sqMaxItemLines,
  											                         		   allActiveRENTPricesPerDateForSize,
											 							       alreadyBilledQtyPerWeek);
									   allActiveRENTPricesPerDateForSize.clear();
									   allActiveRENTPricesPerDateForSize = null;
								   }
							   }
						   }
						   createRENTInvoiceLinesFromSQMaxItem(proxyPL, logProcessing,
															   invoiceHeader, ABSUtil.getDatePlusDays(cutOffDate, 1), plpc, sqMaxItemLines,
															   allActiveRENTPricesPerDate,
															   alreadyBilledQtyPerWeek);
	    				}


						if (invoiceHeader.getInvoiceFrequency().getID() != 0 || directInvoiceAllServices)
		    			{
							createREPLACEAndAUTOInvoiceLines(proxyPL, logProcessing, 
									 						 plpc, invoiceHeader, deliveryNotes,
									 						  allActiveREPLACEMENTPricesPerDate);
		    			}
	    			}
					
					
					//////////////////////////////////////////////////
					// On-Site Inventory
					//////////////////////////////////////////////////
					
					if (plpc.getBillingMethod() == 3 && 
	    				plpc.getInventoryBillingType() == 3
	    			   )
					{
						if (recOnSiteInventory)
						{
							createRENTInvoiceLinesFromOSIA(proxyPL, logProcessing,
									 			   		   invoiceHeader, currHelperDates, plpc,
									 			   		   deliveredAmtIncludingNoChargePerPrice,
									 			   		   allActiveRENTPricesPerDate);
						
							createREPLACEAndAUTOInvoiceLines(proxyPL, logProcessing, 
															 plpc, invoiceHeader, deliveryNotes,
															 allActiveREPLACEMENTPricesPerDate);
						}
						else
							showWarningMessage(proxyPL, logProcessing, res.getString("On_Site_Inventory") + " " + plpc.getProduct().getCode() + ", " + " " + res.getString("Size") + " " + plpc.getSizeDefinition().getCode() + ", " + " " + res.getString("Finishing_Method") + " " + plpc.getFinishingMethod().getCode());
					}
	    			
					
					boolean rentForNonReturnedPool = (plpc.getInventoryBillingType() == 4 && plpc.getChargeRentNoReturnPoolAfterWeeks() > 0 && 
													  (plpc.getProduct().getTypeOfMerchandise() == 2 || plpc.getProduct().isUniquePoolItem()) && 
							                           plpc.isCodeUniquely());
	    			if ((plpc.getProduct().getTypeOfMerchandise() == 2 ||
	    				 (plpc.getProduct().getTypeOfMerchandise() == 1 && rentForNonReturnedPool)) && plpc.getBillingMethod() == 3 &&
	    				(
	    				 plpc.getInventoryBillingType() == 1
	    				 ||
	    				 (
	    				  plpc.getInventoryBillingType() == 2
	    				  &&
	    				  invoiceHeader.getCustomer().getGarmentRentSpecification() == 4
	    				 )
	    				 ||
	    				 rentForNonReturnedPool
	    				)
	    			   )
	    			{
				    	if (plpc.getSizeDefinition().getCode().equals("*"))
						   {
							   ArrayList dummyPLPCs = getDummyPLPCLinesFromSQ(proxyPL, logProcessing, 
							   												  invoiceHeader,
							   												  plpc,
							   												  (!hasBDE && !hasRENTBASEDONMAX) || rentForNonReturnedPool ? sqItemLines : sqMaxItemLines, 
										   												  priceLists, discountLists,
							   												  2,
							   												  plpcLines);
							   if (dummyPLPCs != null)
							   {
								   Iterator itDummy = dummyPLPCs.iterator();
								   while (itDummy.hasNext())
								   {
									   ProductListPerCustomer dummyPLPC = (ProductListPerCustomer)itDummy.next();
									   Hashtable allActiveRENTPricesPerDateForSize = new Hashtable();
									   Hashtable allActiveREPLACEMENTPricesPerDateForSize = new Hashtable();
									   							   
									   buildPriceListsPerDate(invoiceHeader.getInvoiceFrequency().getID(), dummyPLPC,
											   					invoiceHeader, 2,
											   					allActiveRENTPriceListsPerDate, allActiveRENTPricesPerDateForSize);
									   if (invoiceHeader.getInvoiceFrequency().getID() != 0 || directInvoiceAllServices)
				    				   {
									   		buildPriceListsPerDate(invoiceHeader.getInvoiceFrequency().getID(), dummyPLPC,
									   							   invoiceHeader, 3,
									   							   allActiveREPLACEPriceListsPerDate, allActiveREPLACEMENTPricesPerDateForSize);
				    				   }

									   if ((!hasBDE && !hasRENTBASEDONMAX) || rentForNonReturnedPool)	
									   {
										   createRENTInvoiceLinesFromSQItem(proxyPL, logProcessing,
  											                         		   invoiceHeader, ABSUtil.getDatePlusDays(cutOffDate, 1), dummyPLPC, sqItemLines,
  											                         		   deliveredAmtIncludingNoChargePerPrice, allActiveRENTPricesPerDateForSize, deliveredAmtIncludingNoChargeCC,
  											                         		   startYearCorrections, startWeekCorrections,
  											                         		   endYearCorrections, endWeekCorrections,
  											                         		   sqItemLinesForAdvance, priceLists,
  											                         		   endDateCorrections, sizesInvoicedPerCPFM);
									   }
									   else
									   if (plpc.getInventoryBillingType() == 1 && (invoiceHeader.getInvoiceFrequency().getID() == 0 || directInvoiceAllServices || invoiceHeader.getCustomer().getGarmentRentSpecification() != 1) &&
										   invoiceHeader.getNextPeriodStartDate() == null)
									   {
										   createRENTInvoiceLinesFromSQMaxItem(proxyPL, logProcessing,
	  											                         	   invoiceHeader, ABSUtil.getDatePlusDays(cutOffDate, 1), dummyPLPC, sqMaxItemLines,
	  											                         	   allActiveRENTPricesPerDateForSize,
	  											                         	   alreadyBilledQtyPerWeek);								   
									   }  
									          			   		           	
									   if (invoiceHeader.getInvoiceFrequency().getID() != 0 || directInvoiceAllServices)
									   {
									   		createREPLACEAndAUTOInvoiceLines(proxyPL, logProcessing, 
									   										 dummyPLPC, invoiceHeader, deliveryNotes,
									   										 allActiveREPLACEMENTPricesPerDateForSize);
									   }
									   allActiveRENTPricesPerDateForSize.clear();
									   allActiveRENTPricesPerDateForSize = null;
									   allActiveREPLACEMENTPricesPerDateForSize.clear();
									   allActiveREPLACEMENTPricesPerDateForSize = null;
								    }
							    }
						   }
				    	
	    				if ((!hasBDE && !hasRENTBASEDONMAX) || rentForNonReturnedPool)	
	    				{
	    					createRENTInvoiceLinesFromSQItem(proxyPL, logProcessing,
									                         invoiceHeader, ABSUtil.getDatePlusDays(cutOffDate, 1), plpc, sqItemLines,
									                         deliveredAmtIncludingNoChargePerPrice, allActiveRENTPricesPerDate, deliveredAmtIncludingNoChargeCC,
									                         startYearCorrections, startWeekCorrections,
									                         endYearCorrections, endWeekCorrections,
									                         sqItemLinesForAdvance, priceLists, 
									                         endDateCorrections, sizesInvoicedPerCPFM);
	    				}
	    				else
						if ( plpc.getInventoryBillingType() == 1 && 
							 (invoiceHeader.getInvoiceFrequency().getID() == 0 || directInvoiceAllServices || invoiceHeader.getCustomer().getGarmentRentSpecification() != 1) &&
							 invoiceHeader.getNextPeriodStartDate() == null
							)
	    				{
	    					createRENTInvoiceLinesFromSQMaxItem(proxyPL, logProcessing,
                         	   									invoiceHeader, ABSUtil.getDatePlusDays(cutOffDate, 1), plpc, sqMaxItemLines,
                         	   									allActiveRENTPricesPerDate,
                         	   									alreadyBilledQtyPerWeek);
	    				}
	    				else
	    				if (plpc.getInventoryBillingType() == 1)
	    				{
	    					showDebugMessage(proxyPL, logProcessing, 4, "No rent lines generated either because InventoryBillingType of the productlistpercustomer is not set to 'Real Quantity'  OR NextPeriodStartDate is not filled OR (it is not a Direct invoice and customer is set on Products per Wearer) !");
	    				}

	    				if (invoiceHeader.getInvoiceFrequency().getID() != 0  || directInvoiceAllServices)
		    			{
			    			createREPLACEAndAUTOInvoiceLines(proxyPL, logProcessing, 
									 						 plpc, invoiceHeader, deliveryNotes,
									 						 allActiveREPLACEMENTPricesPerDate);
		    			}
	    			}
				
	    			if (plpc.getProduct().getTypeOfMerchandise() == 2 && plpc.getBillingMethod() == 1 && plpc.isChangesPerWeek() && plpc.isBm1FixedWearers())
	    			{
						if (invoiceHeader.getNextPeriodStartDate() != null)
						{
							ArrayList nextHelperDates = ABSUtil.calculateAllEndOfWeekDates(invoiceHeader.getNextPeriodStartDate(), invoiceHeader.getNextPeriodEndDate());
							showDebugMessage(proxyPL, logProcessing, 3, "process PLPCFixedWearers in advance");
							createRENTInvoiceLinesFromFixedWearers(proxyPL, logProcessing, 
																   invoiceHeader, nextHelperDates, 
																   plpc, allActiveRENTPricesPerDate);
						}
						else
						{
							showDebugMessage(proxyPL, logProcessing, 3, "process PLPCFixedWearers in arrear");
							createRENTInvoiceLinesFromFixedWearers(proxyPL, logProcessing, 
																   invoiceHeader, helperDates, 
																   plpc, allActiveRENTPricesPerDate);
						}
	    			}
	    			

	    			if (plpc.getProduct().getTypeOfMerchandise() == 2 && plpc.getBillingMethod() == 1 && plpc.isChangesPerWeek() && !plpc.isBm1FixedWearers())
	    			{
	    				ArrayList acw = new ArrayList();
	    				Iterator itcw = null;
	    				Iterator itSQSetLines = null;
	    				itSQSetLines = sqSetLines.iterator();
	    				while (itSQSetLines.hasNext())
	    				{
	    					SQSetInCirculation sqSetInCirculation = (SQSetInCirculation)itSQSetLines.next();
	    					if (sqSetInCirculation.getChangesPerWeek() > 0)
	    					{
	    						Integer icw = sqSetInCirculation.getChangesPerWeek();
	    						if (!acw.contains(icw))
	    							acw.add(icw);
	    					}
	    				}
	    				itcw = acw.iterator();
	    				while (itcw.hasNext())
	    				{
	    					int changesPerWeek = ((Integer)itcw.next()).intValue();
	    					showDebugMessage(proxyPL, logProcessing, 5, "ChangesPerWeek=" + changesPerWeek);
	    					plpc.setNumberWashesSpecialTreatment(changesPerWeek);
		    				// get prices only for the current changes per week
		    				buildPriceListsPerDate(invoiceHeader.getInvoiceFrequency().getID(), plpc, 
		    									   invoiceHeader, 2, 
		    		   							   allActiveRENTPriceListsPerDate, allActiveRENTPricesPerDate);
		    				buildPriceListsPerDate(invoiceHeader.getInvoiceFrequency().getID(), plpc, 
		    									   invoiceHeader, 3, 
		    									   allActiveREPLACEPriceListsPerDate, allActiveREPLACEMENTPricesPerDate);
		    				plpc.setCurrentPrice(2, pdPrices.findChangesPerWeekPrice(2, changesPerWeek, invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getEndDate(), false));
		    				
		    				if (plpc.getSizeDefinition().getCode().equals("*"))
		    				{
		    					ArrayList dummyPLPCs = getDummyPLPCLinesFromSQSet(proxyPL, logProcessing, 
		    																	  invoiceHeader,
		    																	  plpc,
		    																	  sqSetLines,
		    																	  changesPerWeek,
		    																	  priceLists, discountLists,
		    																	  2);
		    					
		    					if (dummyPLPCs != null)
		    					{
		    						Iterator itDummy = dummyPLPCs.iterator();
		    						while (itDummy.hasNext())
		    						{
		    							ProductListPerCustomer dummyPLPC = (ProductListPerCustomer)itDummy.next();
		    							showDebugMessage(proxyPL, logProcessing, 5, "determine for Size=" + dummyPLPC.getSizeDefinition().getCode());
		    							
		    							Hashtable allActiveRENTPricesPerDateForSize = new Hashtable();
		    							Hashtable allActiveREPLACEMENTPricesPerDateForSize = new Hashtable();
		    							
		    							buildPriceListsPerDate(invoiceHeader.getInvoiceFrequency().getID(), dummyPLPC,
		    												   invoiceHeader, 2,
		    												   allActiveRENTPriceListsPerDate, allActiveRENTPricesPerDateForSize);
		    							buildPriceListsPerDate(invoiceHeader.getInvoiceFrequency().getID(), dummyPLPC, 
		    												   invoiceHeader, 3, 
		    												   allActiveREPLACEPriceListsPerDate, allActiveREPLACEMENTPricesPerDateForSize);
		    							
		    							deliveredAmtIncludingNoChargePerPrice.clear();
		    							deliveredAmtPerDelSchemePerPrice.clear();
		    							
		    							deliveredAmtIncludingNoChargeCC = getDeliveredAmtIncludingNoCharge(proxyPL, logProcessing,   
		    																							   dummyPLPC, deliveryNotes,
		    																							   true,
		    																							   allActiveRENTPricesPerDateForSize,
		    																							   deliveredAmtIncludingNoChargePerPrice,
		    																							   deliveredAmtPerDelSchemePerPrice);
		    							
		    							String strPrice = "Price=" + dummyPLPC.getCurrentPriceValue(2);
		    							if (invoiceHeader.getInvoiceFrequency().getID() == 115)
		    								strPrice = "Price/month=" + transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(dummyPLPC.getCurrentPriceValue(2), invoiceHeader, 4.33);
		    							else
		    							if (isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()))
		    								strPrice = "Price/month=" + dummyPLPC.getCurrentPriceValue(2);
		    							
		    							showDebugMessage(proxyPL, logProcessing, 5, strPrice);
		    							
		    							createRENTInvoiceLinesFromSQSet(proxyPL, logProcessing, 
		    															invoiceHeader, 
		    															ABSUtil.getDatePlusDays(cutOffDate, 1),
		    															dummyPLPC,
		    															changesPerWeek,
		    															sqSetLines,
		    															deliveredAmtIncludingNoChargeCC,
		    															deliveredAmtIncludingNoChargePerPrice,
		    															allActiveRENTPricesPerDateForSize,
		    															startYearCorrections, startWeekCorrections,
		    															endYearCorrections, endWeekCorrections,
		    															priceLists,
		    															sizesInvoicedPerCPFM);
		    							
		    							createREPLACEAndAUTOInvoiceLines(proxyPL, logProcessing, 
		    															 dummyPLPC, invoiceHeader, deliveryNotes,
		    															 allActiveREPLACEMENTPricesPerDateForSize);
		    							allActiveRENTPricesPerDateForSize.clear();
		    							allActiveRENTPricesPerDateForSize = null;

		    							allActiveREPLACEMENTPricesPerDateForSize.clear();
		    							allActiveREPLACEMENTPricesPerDateForSize = null;
		    						}
		    					}
		    				}
		    				
		    				deliveredAmtIncludingNoChargePerPrice.clear();
		    				deliveredAmtPerDelSchemePerPrice.clear();

		    				deliveredAmtIncludingNoChargeCC = getDeliveredAmtIncludingNoCharge(proxyPL, logProcessing,   
		    																				   plpc, deliveryNotes,
		    																				   true,
		    																				   allActiveRENTPricesPerDate,
		    																				   deliveredAmtIncludingNoChargePerPrice,
		    																				   deliveredAmtPerDelSchemePerPrice);
		    				
		    				String strPrice = "Price=" + plpc.getCurrentPriceValue(2);
		    				if (invoiceHeader.getInvoiceFrequency().getID() == 115)
		    					strPrice = "Price/month=" + transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(plpc.getCurrentPriceValue(2), invoiceHeader, 4.33);
		    				else
		    				if (isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()))
		    					strPrice = "Price/month=" + plpc.getCurrentPriceValue(2);
		    				
		    				showDebugMessage(proxyPL, logProcessing, 5, strPrice);
		    				
		    				createRENTInvoiceLinesFromSQSet(proxyPL, logProcessing, 
		    												invoiceHeader, 
		    												ABSUtil.getDatePlusDays(cutOffDate, 1),
		    												plpc,
		    												changesPerWeek,
		    												sqSetLines,
		    												deliveredAmtIncludingNoChargeCC,
		    												deliveredAmtIncludingNoChargePerPrice,
		    												allActiveRENTPricesPerDate,
		    												startYearCorrections, startWeekCorrections,
		    												endYearCorrections, endWeekCorrections,
		    												priceLists,
		    												sizesInvoicedPerCPFM);
		    				
		    				createREPLACEAndAUTOInvoiceLines(proxyPL, logProcessing, 
		    												 plpc, invoiceHeader, deliveryNotes,
		    												 allActiveREPLACEMENTPricesPerDate);
	    				}
	    			}
					
					
					if (	(invoiceHeader.getInvoiceFrequency().getID() != 0 || directInvoiceAllServices) &&
							invoiceHeader.getCustomer().isChargeLossCharge() && 
						    plpc.getBillingMethod() != 5 && 
							plpc.getProduct().getTypeOfMerchandise() != 1
						)
					{
						List<WearerInventory> wInvLinesDepreciation = wInvLines; 
						if (invoiceHeader.getCustomer().isDepreciationLossCharge() && plpc.getDepreciationLossScheme() != null)
						{
							wInvLinesDepreciation = pdWearerInventory.getWearerInventoryToInvoiceDepreciationLoss(wInvLines, invoiceHeader.getEndDate(), plpc.getDepreciationLossScheme().getID(), plpc);
							wInvLines.removeAll(wInvLinesDepreciation);
						}
						createLOSSInvoiceLines(proxyPL, logProcessing,
											   invoiceHeader, plpc,
												wInvLinesDepreciation,
												true,
												lossPriceLists,
												processedWInvLines,
												defaultCostCenter,
												processedWINVLinesR,
												processedDecreaseWinv
											  );
	    			}
					
					if (hasRELATEDLOANBILLING && invoiceHeader.getInvoiceType() == 1 && !customerHasNonBusinessDay && 
			    		(plpc.getProduct().getTypeOfMerchandise() == 1) && 
						(	plpc.getBillingMethod() == 2 ||
							plpc.getBillingMethod() == 4
						)
					  )
					{
						// create new Loan lines
						if (deliveryVariations != null && deliveryVariations.size() > 0)
						{
							ArrayList deliveryVariationsPerPLPC = (ArrayList)deliveryVariations.get(new StringBuilder(String.valueOf(plpc.getProduct().getID())).append("*").append(plpc.getSizeDefinition().getID()).append("*").append(plpc.getFinishingMethod().getID()).toString());
							if (deliveryVariationsPerPLPC != null && deliveryVariationsPerPLPC.size() > 0)
								createRentNewLoanInvoiceLines(proxyPL, logProcessing, plpc, invoiceHeader, deliveryVariationsPerPLPC);
						}
						
						if (!plpc.isNotChargeOutstandingLoans())
							createRentOutstandingLoanInvoiceLines(proxyPL, logProcessing, plpc, invoiceHeader, cc != null ? cc : defaultCostCenter, nonBusinessDaysInArrear);
					}
					
					
					////////////////////////////////////////////////
					// release the per-product lists
					/////////////////////////////////////////////////
					if (allActiveRENTPricesPerDate != null)	allActiveRENTPricesPerDate.clear();
					if (allActiveREPLACEMENTPricesPerDate != null) allActiveREPLACEMENTPricesPerDate.clear(); 
					deliveredAmtIncludingNoChargeCC = null;
					deliveredAmtIncludingNoChargePerPrice = null;
					deliveredAmtPerDelSchemePerPrice = null;
				}
				priceLists = null;
				discountLists = null; 		
				replacementPriceLists = null;
				
				
				if (allActiveRENTPriceListsPerDate != null) allActiveRENTPriceListsPerDate.clear();				// TO FREE UP MEMORY
				if (allActiveREPLACEPriceListsPerDate != null) allActiveREPLACEPriceListsPerDate.clear();			// TO FREE UP MEMORY
				allActiveRENTPriceListsPerDate = null;				// TO FREE UP MEMORY
				allActiveREPLACEPriceListsPerDate = null;		
				weekEndsForPriceDetermination = null;		// TO FREE UP MEMORY
				
				allActiveRENTPricesPerDate = null;
				allActiveREPLACEMENTPricesPerDate = null;
			}
		}
	}

}
