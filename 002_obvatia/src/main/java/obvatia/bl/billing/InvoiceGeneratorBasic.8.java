package obvatia.bl.billing;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.PackingNoteLinePerDelScheme;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.pwb.ClientDeliveryNoteSpecCharge;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;

@Deprecated
public class InvoiceGeneratorBasic extends AbstractInvoiceGenerator_OldMechanism{
	protected void buildPriceListsPerDate(long invFrequencyID, ProductListPerCustomer plpc, InvoiceHeader invoiceHeader,int priceListType,Hashtable allActivePriceListsPerDate, Hashtable allActivePricesPerDate) throws ServerArchipelException{
		Date date=null;
		
		
		if(allActivePriceListsPerDate==null)
			return;	
		// The saved value is put back at the end so the temporary override only affects price
		// lookup, not the invoice lines built from plpc later.
		int savBillingMethod = plpc.getBillingMethod();//needed to keep old billing method for invoice lines
		if(savBillingMethod == 0){
			plpc.setBillingMethod(3);//set to 3 in order to get the correct price lists and prices
		}
		//check that a price determination method is defined and the invoice frequency is neither 115 nor 0 (unless all services are invoiced directly)
		if(invoicePriceDeterminationMethod!=0 && invFrequencyID!=115 && 
				(invFrequencyID!=0 || directInvoiceAllServices)){
			//price determination for each date (sale estimation)
			GenericPrice gPrice=null;
			
			ArrayList priceLists=null;
			ArrayList pl=null;
			PriceListPerCustomer pc = null;
			Iterator itP = allActivePriceListsPerDate.keySet().iterator();
			//first find prices for all days, from least to most recent and see most recent one with lowest discount
			while(itP.hasNext()){
				if(invoicePriceDeterminationMethod==2 && (priceListType==1 || priceListType == 4))
					date = (Date)itP.next();
	    		else{
	    			date = getLastDayOfWeek(invoiceHeader.getNextPeriodStartDate(),invFrequencyID,plpc,(Date)itP.next());
	    			if (forCompanyLLG) {//shift the date one day back
	    				date = ABSUtil.getDatePlusDays(date, -1);
					}
	    		}
	    	    // The lookup uses the adjusted week-end date, not the original key. Keys that are
	    	    // not themselves such a date find no list and are skipped.
	    	    pl =(ArrayList)allActivePriceListsPerDate.get(date);
	    	    if((pl!=null) && (pl.size()>0)){
	    	    	if(priceLists==null) priceLists=new ArrayList();
	    	    	Iterator it=pl.iterator();
	    	    	while (it.hasNext()){
	    	    		pc=(PriceListPerCustomer) (it.next()); 
	    	    		if(!priceLists.contains(pc))
	    	    			priceLists.add(pc); //GET ALL PRICE ENTRIES THAT ARE FOUND BASED ON PRODUCT LISTS AND EFFECTIVE DATES OF THESE LISTS
	            	}//while(it.hasNext())
	    	    }//if(pl)
	    	}//while(itP.hasNext())
			
			ArrayList foundPrices=null;
			if(priceLists!= null){
				// Lists are sorted by ascending priority so that price determination sees the
				// highest-priority list first. Equal priorities keep their relative order, because
				// Collections.sort is stable.
				Collections.sort(priceLists,new MyPriceListsComparator()); //sort lists based on defined priority
				if(plpc.getProduct().getTypeOfMerchandise() == 2 && plpc.getBillingMethod() == 1 && plpc.isChangesPerWeek() && priceListType==2){
					foundPrices=pdPrices.findChangesPerWeekPrice(2,plpc.getNumberWashesSpecialTreatment(),invoiceHeader.getCustomer().getID(),plpc.getProduct().getID(),plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),invoiceHeader.getStartDate(), invoiceHeader.getEndDate(),true);			//for 2KYPELLO and its changes    
				}
				else{
					Date endDateForPriceDetermination;
					//as we look per week, for month invoices (df started monthly) get the end date as now defined in invoice header
					//and do not get data up to the end of month, because on the next month we might change price
					if (hasInvoiceSubscriptions && invoiceHeader.getNextPeriodEndDate()!=null && ABSUtil.compareSQLDates(plpc.getDateActive(), invoiceHeader.getEndDate()) > 0) {
						endDateForPriceDetermination = invoiceHeader.getNextPeriodEndDate();
					}
					else{
						endDateForPriceDetermination = invoiceHeader.getEndDate();
					}
					foundPrices=pdPrices.findAllPrices(priceListType,priceLists,plpc,invoiceHeader.getStartDate(),
							endDateForPriceDetermination,true);						//for every other case
				}
			}
			if((foundPrices != null) && (foundPrices.size()>0)){

				//again for all days and find prices and build the allActivePricesPerDate
				itP = allActivePriceListsPerDate.keySet().iterator();
				//find prices for all days, from least to most recent and see most recent one with lowest discount
				boolean found=false;
				Date maxDate=null,dummyDate=null,gPriceDate=null;
				while(itP.hasNext()){
					if(invoicePriceDeterminationMethod==2 && (priceListType==1 || priceListType == 4))
						date = (Date)itP.next();
		    		else{
		    			date = getLastDayOfWeek(invoiceHeader.getNextPeriodStartDate(),invFrequencyID,plpc,(Date)itP.next());
		    			if (forCompanyLLG) {
		    				date = ABSUtil.getDatePlusDays(date, -1);
						}
		    		}
					Iterator it = foundPrices.iterator();
					dummyDate=null;
					// maxDate starts at the first processed date, since Hashtable key order is not
					// chronological.
					if(maxDate==null) maxDate=date; //during first iteration max date is the first processing date
					int priority=100;
					boolean priceAddedToActivePricesPerDate = false;
					while (it.hasNext()){
						gPrice=(GenericPrice)(it.next());
						if(gPrice!=null) {
							// The first price seen always sets the priority, because nothing has
							// been stored yet. After that only a smaller priority value replaces
							// it, so lower numbers win.
							if (priority > gPrice.getPriority() || !priceAddedToActivePricesPerDate) {
								priority = gPrice.getPriority();//from foundprices list, get the price that has the smallest priority
							}
							if(priority == gPrice.getPriority()) {

								 if(invoicePriceDeterminationMethod==2 && (priceListType==1 || priceListType == 4))
									 gPriceDate = gPrice.getStartDate();
								 else{
									 gPriceDate = getLastDayOfWeek(invoiceHeader.getNextPeriodStartDate(),invFrequencyID,plpc,gPrice.getStartDate());
								 }
								 if (forCompanyLLG) {
									 gPriceDate = ABSUtil.getDatePlusDays(gPriceDate, -1);
								 }
								 // A price is skipped for this date when its own effective
								 // week-end lies after the date, or when an earlier accepted price
								 // in this pass already starts at or after it. Both checks only
								 // apply to dates on or after the invoice start, so earlier dates
								 // can still take any price.
								 if((ABSUtil.compareSQLDates(gPriceDate,date)>0 && ABSUtil.compareSQLDates(date, invoiceHeader.getStartDate()) >=0) || //this is one period's variables check
										 (dummyDate!=null && ABSUtil.compareSQLDates(dummyDate,gPriceDate)>=0 && ABSUtil.compareSQLDates(date, invoiceHeader.getStartDate()) >=0))//this code is for subscriptions
									 continue;
								 allActivePricesPerDate.put(date,gPrice.getPrice());
								 priceAddedToActivePricesPerDate = true;
								 dummyDate=gPriceDate;
								 // Only the latest processed date sets the current price on plpc,
								 // so plpc ends holding the price of the most recent date, not of
								 // the last iterated key.
								 if(ABSUtil.compareSQLDates(maxDate,date) <= 0){
									 plpc.setCurrentPrice(priceListType,gPrice);
									 maxDate=date;
								}
								
							}
						}
					}
					// -999.0 marks a date with no applicable price, so every date from
					// allActivePriceListsPerDate has an entry afterwards.
					if(!allActivePricesPerDate.containsKey(date)) 
						allActivePricesPerDate.put(date,-999.0);//the ones with no price in this period
				}
			}
			else
				plpc.setCurrentPrice(priceListType,null);
		}
		else{
			//one price, found for the earliest date, is used for all dates
			double price=-999.0;
			ArrayList allActivePriceListsPerDateKey=new ArrayList(allActivePriceListsPerDate.keySet());
			// Keys are sorted so that the earliest date is taken first. Its single price is then
			// applied to every date.
			Collections.sort(allActivePriceListsPerDateKey);
			Iterator itP=allActivePriceListsPerDateKey.iterator();
			GenericPrice gPrice=null;
			ArrayList priceLists=null;
			if(itP.hasNext()){
				date = getLastDayOfWeek(invoiceHeader.getNextPeriodStartDate(),invFrequencyID,plpc,(Date)itP.next());
				if (forCompanyLLG) {
					date = ABSUtil.getDatePlusDays(date, -1);
				}
				priceLists =(ArrayList)allActivePriceListsPerDate.get(date);
				if(priceLists!=null){
					if(plpc.getProduct().getTypeOfMerchandise() == 2 && plpc.getBillingMethod() == 1 && plpc.isChangesPerWeek() && priceListType==2){
						gPrice=pdPrices.findChangesPerWeekPrice(2,plpc.getNumberWashesSpecialTreatment(),invoiceHeader.getCustomer().getID(),plpc.getProduct().getID(),plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getEndDate(),true);
						plpc.setCurrentPrice(priceListType,gPrice);
					}
					else{
						gPrice=pdPrices.findPrice(priceListType,priceLists,plpc,invoiceHeader.getEndDate(),true);
						plpc.setCurrentPrice(priceListType,gPrice);
					}
				}
				if(gPrice!=null) {
					price=gPrice.getPrice();
					if(invoiceHeader.getInvoiceFrequency().getID() == 115 && priceListType == 2){
						// For frequency 115, a weekly rent price is turned into a monthly one
						// using 4.33 weeks per month. For example, 10.00 a week gives about 43.30.
						price=transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(price,invoiceHeader,4.33);
					}
				}
					
			}
			
			itP = allActivePriceListsPerDate.keySet().iterator();
			while(itP.hasNext()){
				date = getLastDayOfWeek(invoiceHeader.getNextPeriodStartDate(),invFrequencyID,plpc,(Date)itP.next());
				if (forCompanyLLG) {
					date = ABSUtil.getDatePlusDays(date, -1);
				}
				// Every adjusted date gets the same price, or -999.0 when no price was found.
				allActivePricesPerDate.put(date, price);
			}
		}
		// Restores the billing method saved at the start, which may have been forced from 0 to 3.
		// The early return when allActivePriceListsPerDate is null happens before the override, so
		// that path needs no restore. An exception thrown in between leaves plpc with method 3.
		plpc.setBillingMethod(savBillingMethod);
	}
	
	private Date getLastDayOfWeek(Date invNextPeriodStartDate, long invFrequencyID, ProductListPerCustomer plpc, Date givenDate){
		Date date=null;
		
		// The given date is kept as it is only with BDE, no next period start, a non-zero
		// frequency (or direct invoicing of all services), and one of the listed billing methods.
		// Otherwise it is moved to the last day of its week.
		if(hasBDE && invNextPeriodStartDate==null && (invFrequencyID != 0 || directInvoiceAllServices) &&
				(
					(plpc.getBillingMethod() == 1 && !plpc.isChangesPerWeek()) //DELIVERED EXCLUDING CHANGES BILLING METHOD
					|| (plpc.getBillingMethod() == 3 && (plpc.getInventoryBillingType() == 1 || plpc.getInventoryBillingType() == 0)) //EXTRA SPORTS - INVENTORY AS PHYSICAL + INVENTORY AS 0
				)
			)
			date = givenDate;
		else
			date = ABSUtil.getDateLastDayOfWeek(givenDate);
		return date;
	}
	
	/**
	 * Orders price lists by ascending priority value, so lower numbers come first.
	 */
	protected static class MyPriceListsComparator implements Comparator {
		MyPriceListsComparator() {}
		public int compare(Object o1,Object o2) {
			PriceListPerCustomer plpc1=(PriceListPerCustomer)o1;
			PriceListPerCustomer plpc2=(PriceListPerCustomer)o2;
			if(plpc1.getPriority() < plpc2.getPriority()) return -1;
			else if(plpc1.getPriority() > plpc2.getPriority()) return 1;
			else return 0;
		}
	}
	
	protected static class MyCDNSCComparator implements Comparator {
		Date invDate = null;
		MyCDNSCComparator(Date invDate) {
			this.invDate = invDate;
		}
		public int compare(Object o1,Object o2) {
			ClientDeliveryNoteSpecCharge cdnsc1=(ClientDeliveryNoteSpecCharge)o1;
			ClientDeliveryNoteSpecCharge cdnsc2=(ClientDeliveryNoteSpecCharge)o2;
			// Different special charges sort by code. The same charge sorts by its amount active
			// on invDate.
			if(cdnsc1.getSpecialCharge().getID() != cdnsc2.getSpecialCharge().getID())
				return (cdnsc1.getSpecialCharge().getCode().compareTo(cdnsc2.getSpecialCharge().getCode()));
			else
				return Double.compare(cdnsc1.getSpecialCharge().getActiveAmount(invDate),cdnsc2.getSpecialCharge().getActiveAmount(invDate));
		}
	}
	
	protected static class MyCostCenterComparator implements Comparator {
		MyCostCenterComparator() {}
		public int compare(Object o1,Object o2) {
			CostCenterReport costReportInfo1=(CostCenterReport)o1;
			CostCenterReport costReportInfo2=(CostCenterReport)o2;
			if(costReportInfo1.getCostCenter().getID() != costReportInfo2.getCostCenter().getID()) 
				return Long.compare(costReportInfo1.getCostCenter().getID(),costReportInfo2.getCostCenter().getID());
			else if(costReportInfo1.getYear()!=costReportInfo2.getYear())
				return Integer.compare(costReportInfo1.getYear(),costReportInfo2.getYear());
			else
				return Integer.compare(costReportInfo1.getWeek(),costReportInfo2.getWeek());
		}
	}
	
	protected static class MyInvoiceLineComparator implements Comparator {
		int[] invoiceLineSequences;
		String spCode;
		MyInvoiceLineComparator(int[] invoiceLineSequences) {
			this(invoiceLineSequences,null);
		}
		MyInvoiceLineComparator(int[] invoiceLineSequences,String spCode) {
			// The sequence array is copied, so later changes to the caller's array do not affect
			// ordering.
			this.invoiceLineSequences = new int[invoiceLineSequences.length];
			System.arraycopy(invoiceLineSequences,0,this.invoiceLineSequences,0,invoiceLineSequences.length);
			this.spCode = spCode;
		}
	    public int compare(Object o1,Object o2) {
	    	InvoiceLine invoiceLine1   = (InvoiceLine)o1;
	        InvoiceLine invoiceLine2   = (InvoiceLine)o2;
	        int compValue;
	        
	        //lines are ordered by the sequence of their parent line type, or of their own type when they have no parent
	        int type1 = (invoiceLine1.getParentInvoiceLineType() == null) ? invoiceLine1.getInvoiceLineType().getType() : 
	        	invoiceLine1.getParentInvoiceLineType().getType();
	        int type2 = (invoiceLine2.getParentInvoiceLineType() == null) ? invoiceLine2.getInvoiceLineType().getType() : 
	        	invoiceLine2.getParentInvoiceLineType().getType(); 

	        // Line types index invoiceLineSequences directly, so every type value must be a valid
	        // index or this throws.
	        if((compValue = compareNumbers(invoiceLineSequences[type1],invoiceLineSequences[type2])) != 0) return compValue;
	        
	        if((invoiceLine1 instanceof InvoiceLineProduct) && (invoiceLine2 instanceof InvoiceLineProduct)){
	        	InvoiceLineProduct invoiceLineProduct1 = (InvoiceLineProduct)invoiceLine1;
	        	InvoiceLineProduct invoiceLineProduct2 = (InvoiceLineProduct)invoiceLine2;
		        if((compValue = compareStrings(
		        		(invoiceLineProduct1.getProductGroup() != null) ? invoiceLineProduct1.getProductGroup().getCode() : null,
		        		(invoiceLineProduct2.getProductGroup() != null) ? invoiceLineProduct2.getProductGroup().getCode() : null)) != 0) 
		        	return compValue;
	        }
	        
	        // Among type-16 lines, the line whose code equals spCode sorts after all others.
	        if(spCode != null && invoiceLine1.getInvoiceLineType().getType() == 16 && invoiceLine2.getInvoiceLineType().getType() == 16){
	        	if(!invoiceLine1.getCode().equals(spCode) && invoiceLine2.getCode().equals(spCode)) return -1;
	        	else if(invoiceLine1.getCode().equals(spCode) && !invoiceLine2.getCode().equals(spCode)) return 1;
	        }
	         
	        if((compValue = compareStrings(invoiceLine1.getCode(),invoiceLine2.getCode())) != 0) return compValue;
	        return 0;
	    }
	    protected int compareNumbers(long n1,long n2) {
	    	return(n1 == n2) ? 0 : ((n1 < n2) ? -1 : 1);
	    }
	    protected int compareStrings(String s1,String s2) {
	    	// Null strings sort before any non-null string.
	    	if((s1 == null) && (s2 == null)) return 0;
	    	else if(s1 == null) return -1;
	    	else if(s2 == null) return 1;
	    	else return s1.compareTo(s2);
	    }
	}
	
	protected static class SalesHistoryLinesComparator implements Comparator{
		SalesHistoryLinesComparator(){}
		public int compare(Object o1,Object o2){
			GarmentSalesHistory gsh1 = (GarmentSalesHistory)o1;
			GarmentSalesHistory gsh2 = (GarmentSalesHistory)o2;
			
			// Groups by product, then size, then sales date. Objects that are equal but differ in
			// ID still fall through to the date comparison.
			if(!gsh1.getProduct().equals(gsh2.getProduct()))
				return Long.compare(gsh1.getProduct().getID(),gsh2.getProduct().getID());
			if(!gsh1.getSizeDefinition().equals(gsh2.getSizeDefinition()))
				return Long.compare(gsh1.getSizeDefinition().getID(),gsh2.getSizeDefinition().getID());
			return ABSUtil.compareTimestamps(gsh1.getSalesdate(),gsh2.getSalesdate(),false);
		}
	}

	protected Hashtable getDeliveredAmtIncludingNoCharge(ProxyCallbackProgressListener proxyPL,ScheduledProcessLogFile logProcessing,ProductListPerCustomer plpc
    		,ArrayList deliveryNotes,boolean checkDeliveryDate,Hashtable allActiveRENTPricesPerDate,Hashtable deliveredAmtIncludingNoChargePerPrice
    		,Hashtable deliveredAmtPerDelSchemePerPrice)
	{
		// A null note list returns null, not an empty table, and leaves both output tables
		// untouched.
		if(deliveryNotes == null) return null;
		Hashtable deliveredAmtIncludingNoChargeCC = new Hashtable();
		Iterator it = deliveryNotes.iterator();
		while (it.hasNext()){
    		PackingNote packingNote = (PackingNote)it.next();
			// Free-of-charge notes have their lines dropped and are never counted, even when the
			// caller reuses the list.
			if(packingNote.getFreeOfChargeReason() != null){
				//free-of charge delivery notes do not count for sales estimation
				packingNote.setAllPackingNoteLines(null);//save memory
				continue;
			}
			if(checkDeliveryDate && !plpc.isActive(packingNote.getDeliveryDate()))continue;
    		if(packingNote.getAllPackingNoteLines() == null)
    			continue;
			// Amounts are keyed by the rent price in effect at the week end of the delivery date,
			// so deliveries are split by price.
			Double price = getPriceAtWeekend(packingNote.getDeliveryDate(),allActiveRENTPricesPerDate);
			Hashtable delivAmtPerDelScheme = (Hashtable)deliveredAmtPerDelSchemePerPrice.get(price);
			if(delivAmtPerDelScheme == null) delivAmtPerDelScheme = new Hashtable();
    		Iterator itLines = packingNote.getAllPackingNoteLines().iterator();
    		while(itLines.hasNext()){
	    		PackingNoteLine pnLine = (PackingNoteLine)itLines.next();
				if((plpc.getProduct().getID() == pnLine.getProduct().getID()) && 
		    		(plpc.getSizeDefinition().getID() == pnLine.getSizeDefinition().getID() || plpc.getSizeDefinition().getCode().equals("*"))
		    		&& plpc.getFinishingMethod().getID() == pnLine.getFinishingMethod().getID()){
					// Totals are accumulated per cost center of the note's distribution point,
					// across all notes and prices.
					Integer amount = (Integer)deliveredAmtIncludingNoChargeCC.get(packingNote.getDistributionPoint().getCostCenter());
		    		int delAmt = (amount == null) ? 0 : amount.intValue();
		    		delAmt += pnLine.getDeliveredAmount();
		    		deliveredAmtIncludingNoChargeCC.put(packingNote.getDistributionPoint().getCostCenter(),delAmt);
		    		
		    		Hashtable ht1 = (Hashtable)deliveredAmtIncludingNoChargePerPrice.get(price);
		    		if(ht1 == null) ht1 = new Hashtable();
		    		amount = (Integer)ht1.get(packingNote.getDistributionPoint().getCostCenter());
		    		delAmt = (amount == null) ? 0 : amount.intValue();
		    		delAmt += pnLine.getDeliveredAmount();
		    		ht1.put(packingNote.getDistributionPoint().getCostCenter(),delAmt);
		    		deliveredAmtIncludingNoChargePerPrice.put(price,ht1);
		
		    		if(pnLine.getAllDeliverySchemes() != null){
		    			Iterator itSchemes = pnLine.getAllDeliverySchemes().iterator();
		    			while(itSchemes.hasNext()){
		    				PackingNoteLinePerDelScheme pnlds = (PackingNoteLinePerDelScheme)itSchemes.next();
		    				if(delivAmtPerDelScheme.containsKey(pnlds.getDeliveryScheme())){
		    					Integer amount1 = (Integer)delivAmtPerDelScheme.get(pnlds.getDeliveryScheme());
		    					delivAmtPerDelScheme.put(pnlds.getDeliveryScheme(),amount1.intValue()+pnlds.getDeliveredQty());
		    				}else
		    					delivAmtPerDelScheme.put(pnlds.getDeliveryScheme(),pnlds.getDeliveredQty());
		    			} 
		    		}
		    	}
	    	}
			// The per-scheme map is stored even when no line matched, so every price seen gets an
			// entry.
			deliveredAmtPerDelSchemePerPrice.put(price,delivAmtPerDelScheme);
		}
		return deliveredAmtIncludingNoChargeCC;
	}

}
