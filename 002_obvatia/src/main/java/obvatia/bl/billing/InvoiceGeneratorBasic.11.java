package obvatia.bl.billing;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerRentDiscount;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.GeneralRentDiscount;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

@Deprecated
public class InvoiceGeneratorBasic extends AbstractInvoiceGenerator_OldMechanism {

	protected ArrayList getDummyPLPCLinesFromSDefCW(ProxyCallbackProgressListener proxyPL, 
				ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, 
				int changesPerWeek, ArrayList sizeDefinitions, 
				ArrayList priceLists, ArrayList discountLists)
	throws 
		ServerArchipelException
	{
		//
		//Returns a copy of plpc for each size definition whose found price or discount
		//does not belong to the original plpc / size definition.
		//
		ArrayList dummyPLPCs = new ArrayList();
		Iterator it = sizeDefinitions.iterator();		
		while (it.hasNext())
		{
			SizeDefinition sDef = (SizeDefinition) it.next();
			ProductListPerCustomer dummyPLPC = (ProductListPerCustomer)plpc.makeCopy(); 
			dummyPLPC.setSizeDefinition(sDef);
			// The price is looked up with the original plpc's size definition, while the discount
			// uses the copy that carries sDef.
			GenericPrice gp = pdPrices.findChangesPerWeekPrice(
										 2, changesPerWeek, invoiceHeader.getCustomer().getID(), 
										 plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), 
										 plpc.getFinishingMethod().getID(), invoiceHeader.getEndDate(), false, setPricePerChange);
			GenericDiscount gd = pdPrices.findDiscount(2, discountLists, dummyPLPC, invoiceHeader.getEndDate());
			boolean bDifferent = false;
			if (gp != null)
			{ 
				if (gp instanceof CustomerRentPrice) 
				{
					CustomerRentPrice price = (CustomerRentPrice)gp;
					// A price counts as different when it belongs to another plpc, or when its
					// size definition is not the one on plpc.
					bDifferent = price.getProductListPerCustomer().getID() != plpc.getID();
				}
				else if (gp instanceof GeneralRentPrice)
				{
					GeneralRentPrice price = (GeneralRentPrice)gp;
					bDifferent = price.getSizeDefinition().getID() != plpc.getSizeDefinition().getID();
				}
			}
			// The discount is checked only when the price was not already found to differ.
			if (!bDifferent && gd != null)
			{ 
				if ((Object)gd instanceof CustomerRentDiscount)
				{
					CustomerRentDiscount price = (CustomerRentDiscount)(Object)gd;
					bDifferent = price.getProductListPerCustomer().getID() != plpc.getID();
				}
				else if ((Object)gd instanceof GeneralRentDiscount)
				{
					GeneralRentDiscount price = (GeneralRentDiscount)(Object)gd;
					bDifferent = price.getSizeDefinition().getID() != plpc.getSizeDefinition().getID();
				}
			}
			if (bDifferent)
			{
				dummyPLPC.setCurrentPrice(2, gp);
				dummyPLPC.setCurrentDiscount(2, gd);			
				loadSizeDefinitionFromList(dummyPLPC.getSizeDefinition());
				updateStrDescription(dummyPLPC.getSizeDefinition(), invoiceHeader.getCustomer().getLanguage());
				dummyPLPCs.add(dummyPLPC);
			}
		}		
		return dummyPLPCs;
	}

	protected void writeLogMissingPricesInvoiceJob(ScheduledProcessLogFile logMissingPrices, InvoiceHeader invoiceHeader, InvoiceLine invoiceLine)
	throws
		IOException
	{
		String size = "";
		String fm = "";
		String product = "";
		// -999 marks a line that got no price. Each such line is logged once, semicolon-separated,
		// and counted.
		if (invoiceLine.getPrice() == -999)
		{
			if (invoiceLine instanceof InvoiceLineProduct)
			{
				InvoiceLineProduct ilp = (InvoiceLineProduct)invoiceLine;
				if (ilp.getSizeDefinition() != null)
					size = ilp.getSizeDefinition().getCode(); 
				if (ilp.getFinishingMethod() != null)
					fm = ilp.getFinishingMethod().getCode();
				if (ilp.getProduct() != null)
					product = ilp.getProduct().getCode();
			}	
			
			String type=invoiceLine.getInvoiceLineType().getFactoryDescription();
			
			addToLog(logMissingPrices, invoiceLine.getLineNumber() + ";" + type + ";" + invoiceHeader.getDebtor().getNumber() + ";" + invoiceHeader.getCustomer().getNumber() + ";" 
					 + product + ";" + size + ";" + fm + ";", 3);
			noOfMissingPrices ++;
			
			/*
			 * Put "0" as a price for attaching charges-lines if there is no corresponding price
			 */
			if (invoiceHeader.getDocumentType() == 4 || invoiceHeader.getDocumentType() == 5)
			{	
				invoiceLine.setPrice(0.0);				
			}	
		}
	}

	protected GenericPrice getRentPriceFuture(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, 
					ArrayList priceLists, int frequency)
	throws ServerArchipelException
	{
		double price = -999.0;

		// With no price lists, the caller gets null and the plpc's current price and billing
		// method are left unchanged.
		if (priceLists == null)
			return null;
		
		// A billing method of 0 is set to 3 before the lookup, and that change stays on the plpc
		// after the method returns.
		int savBillingMethod = plpc.getBillingMethod();
		if (savBillingMethod == 0)
			plpc.setBillingMethod(3);
			
		GenericPrice gPrice = null;			
		// The changes-per-week lookup is used when the plpc has a rent price frequency, or for
		// merchandise type 2 with billing method 1 and changes per week. The rent type and count
		// come from the plpc's frequency settings when it has one; otherwise the code uses 2 and
		// the special-treatment wash count.
		if (plpc.isRentPriceFrequency() || (plpc.getProduct().getTypeOfMerchandise() == 2 
				&& plpc.getBillingMethod() == 1 
				&& plpc.isChangesPerWeek()))
		{
			gPrice = pdPrices.findChangesPerWeekFuturePrice(plpc.isRentPriceFrequency() ? plpc.getRentType(hasUnderUse) : 
															2,
															plpc.isRentPriceFrequency() ? frequency : 
															plpc.getNumberWashesSpecialTreatment(),
															invoiceHeader.getCustomer().getID(), 
															plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), 
															plpc.getFinishingMethod().getID(), invoiceHeader.getNextPeriodEndDate(),
															priceLists, invoiceHeader.getEndDate());
			plpc.setCurrentPrice(2, gPrice);
		}
		else
		{
			gPrice = pdPrices.findFuturePrice(2, priceLists, plpc, invoiceHeader.getNextPeriodEndDate(), false, invoiceHeader.getEndDate());
			plpc.setCurrentPrice(2, gPrice);
		}
		
		double coef = invoiceHeader.getCustomer().getContractCoefficient() == 0.0 ? 1.0 : invoiceHeader.getCustomer().getContractCoefficient();

		if (gPrice != null)
		{
			price = gPrice.getPrice();
			// 115 is handled as monthly and converts with a fixed factor of 4.33. For 112, a
			// CustomerRentPrice brings its own coefficient; any other price keeps the customer's
			// contract coefficient, which falls back to 1.0 when that coefficient is 0.0.
			if (invoiceHeader.getInvoiceFrequency().getID() == 115L) //Monthly
			{
				price = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(price, invoiceHeader, 4.33);				
			}
			else if (invoiceHeader.getInvoiceFrequency().getID() == 112L) //Apply Coefficient Prices every see 
			{
				if (gPrice instanceof CustomerRentPrice)
				{
					coef = ((CustomerRentPrice)gPrice).getCoefficient();
				}
				price = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(price, invoiceHeader, coef);
			}
			
			// Writes the converted amount back onto the returned price object, so that object
			// holds the adjusted price after this call.
			gPrice.setPrice(price);
			
		}
		return gPrice;
	}
	
	/**
	 * Works the same way as getRentPriceFuture, but returns only the amount and leaves the price
	 * object unchanged.
	 */
	protected double getRentPriceInFuture(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, 
					ArrayList priceLists, int frequency)
	throws ServerArchipelException
	{
		double price = -999.0;

		// Returns the -999.0 sentinel, the same value the missing-price log checks for.
		if (priceLists == null)
			return price;

		int savBillingMethod = plpc.getBillingMethod();
		if (savBillingMethod == 0)
			plpc.setBillingMethod(3);
		
		GenericPrice gPrice = null;			
		if (plpc.isRentPriceFrequency() || (plpc.getProduct().getTypeOfMerchandise() == 2 
				&& plpc.getBillingMethod() == 1 
				&& plpc.isChangesPerWeek()))
		{
			gPrice = pdPrices.findChangesPerWeekFuturePrice(plpc.isRentPriceFrequency() ? plpc.getRentType(hasUnderUse) : 
															2,
															plpc.isRentPriceFrequency() ? frequency : 
															plpc.getNumberWashesSpecialTreatment(),
															invoiceHeader.getCustomer().getID(), 
															plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), 
															plpc.getFinishingMethod().getID(), invoiceHeader.getNextPeriodEndDate(),
															priceLists, invoiceHeader.getEndDate());
			plpc.setCurrentPrice(2, gPrice);
		}
		else
		{
			gPrice = pdPrices.findFuturePrice(2, priceLists, plpc, invoiceHeader.getNextPeriodEndDate(), false, invoiceHeader.getEndDate());
			plpc.setCurrentPrice(2, gPrice);
		}
		
		double coef = invoiceHeader.getCustomer().getContractCoefficient() == 0.0 ? 1.0 : invoiceHeader.getCustomer().getContractCoefficient();

		if (gPrice != null)
		{
			price = gPrice.getPrice();
			if (invoiceHeader.getInvoiceFrequency().getID() == 115L) //Monthly
			{
				price = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(price, invoiceHeader, 4.33);				
			}
			else if (invoiceHeader.getInvoiceFrequency().getID() == 112L) //Apply Coefficient Prices every see 
			{
				if (gPrice instanceof CustomerRentPrice)
				{
					coef = ((CustomerRentPrice)gPrice).getCoefficient();
				}
				price = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(price, invoiceHeader, coef);
			}
			
		}
		return price;
	}
	
	protected boolean belongToPLPCCollection(ArrayList allPlpcs, Customer customer, Product product, SizeDefinition size, FinishingMethod finMeth)
	{
		if (allPlpcs != null && allPlpcs.size() > 0)
		{
			Iterator itPLPCs = allPlpcs.iterator();
			while (itPLPCs.hasNext())
			{
				ProductListPerCustomer plpc = (ProductListPerCustomer)itPLPCs.next();
				// Matches when customer, product, size and finishing method are all equal; an
				// empty or null collection gives false.
				if (plpc.getCustomer().equals(customer) && plpc.getProduct().equals(product) && plpc.getSizeDefinition().equals(size) && plpc.getFinishingMethod().equals(finMeth))
					return true;
			}
		}	
		return false;
	}	

	private void reorder(ArrayList cc){
		boolean isnotdoneyet=true;
		int size=cc.size();
		CostCenterReport costReportInfo,costReportInfoForComparation;
		// Passes repeat until a full pass makes no swap; each pass compares every pair, so the
		// cost grows with the square of the list size.
		while(isnotdoneyet){
			isnotdoneyet=false;
			for(int i=0;i<size-1;i++){
				for(int j=i+1;j<size;j++){
					costReportInfo=(CostCenterReport)cc.get(i);
					int year=costReportInfo.getYear();
					int week=costReportInfo.getWeek();

					costReportInfoForComparation=(CostCenterReport)cc.get(j);
					int yearForComparation=costReportInfoForComparation.getYear();
					int weekForComparation=costReportInfoForComparation.getWeek();
					// Swaps when the later entry has a higher week and the same or a later year,
					// so the list ends in descending week order. An entry with a lower week in a
					// later year is never moved ahead of an earlier year.
					if(week<weekForComparation && year<=yearForComparation){
						cc.set(i,costReportInfoForComparation);
						cc.set(j,costReportInfo);
						isnotdoneyet=true;
					}
				}	
			}
		}
	}	

	private void reorderILA(ArrayList ilA_s){
		boolean isnotdoneyet=true;
		int size=ilA_s.size();
		InvoiceLineActivity ilA,ilA_ForComparation;
		while(isnotdoneyet){
			isnotdoneyet=false;
			for(int i=0;i<size-1;i++){
				for(int j=i+1;j<size;j++){
					ilA=(InvoiceLineActivity)ilA_s.get(i);
					int year=ilA.getYear();
					int week=ilA.getWeek();
					ilA_ForComparation=(InvoiceLineActivity)ilA_s.get(j);
					int yearForComparation=ilA_ForComparation.getYear();
					int weekForComparation=ilA_ForComparation.getWeek();
					// Same ordering rule as reorder: descending week, and the year only has to be
					// the same or later for a swap.
					if(week<weekForComparation && year<=yearForComparation){
						ilA_s.set(i,ilA_ForComparation);
						ilA_s.set(j,ilA);
						isnotdoneyet=true;
					}
				}	
			}
		}
	}	
	
	protected ArrayList extractCostCenterReport(ArrayList ar, long costCenterID)
	{
		// Returns null, not an empty list, for null or empty input; callers must handle both null
		// and an empty result.
		if (ar != null && ar.size() > 0)
		{
			Iterator it = ar.iterator();
			ArrayList result = new ArrayList();
			CostCenterReport costReportInfo;	
			while (it.hasNext())
			{
				costReportInfo = (CostCenterReport) it.next();
				if(costReportInfo.getCostCenter().getID() == costCenterID )
					result.add(costReportInfo);
			}
			return result;
		}	
		return null;
	}	

	protected ArrayList extractCostCenterInvoice(ArrayList ar, long costCenterID)
	{
		if (ar != null && ar.size() > 0)
		{
			Iterator it = ar.iterator();
			ArrayList result = new ArrayList();
			CostCenterInvoiceLine costCenterInvoiceLine;
			while (it.hasNext())
			{
				costCenterInvoiceLine = (CostCenterInvoiceLine) it.next();
				if(costCenterInvoiceLine.getCostCenter().getID() == costCenterID )
					result.add(costCenterInvoiceLine);
			}
			return result;
		}	
		return null;
	}	
	
	protected ArrayList extractILA_basedOnCostCenter(ArrayList ar, long costCenterID)
	{
		if (ar != null && ar.size() > 0)
		{
			Iterator it = ar.iterator();
			ArrayList result = new ArrayList();
			InvoiceLineActivity iLA;
			while (it.hasNext())
			{
				iLA = (InvoiceLineActivity) it.next();
				// Activities with no cost center are skipped rather than causing an error.
				if(iLA.getCostCenter() != null && iLA.getCostCenter().getID() == costCenterID)
					result.add(iLA);
			}
			return result;
		}	
		return null;
	}	

	protected static class KeyFrom3Longs
	{
		long long1;
		long long2;
		long long3;
		
		public KeyFrom3Longs(long long1, long long2, long long3)
		{
			this.long1 = long1;
			this.long2 = long2;
			this.long3 = long3;		
		}
		
		public boolean equals(Object obj)
		{
			try
			{
				// The cast is tried first; an object of another class raises ClassCastException
				// and is reported as not equal, and a null argument casts fine and is caught by
				// the check below.
				KeyFrom3Longs key = (KeyFrom3Longs)obj;
				if (key == null)
					return false;
				if (key.long1 == long1 && key.long2 == long2 &&
						key.long3 == long3)
					return true;
				else
					return false;
			}
			catch (ClassCastException cce)
			{
				return false;
			}
		}
		
		public int hashCode()
		{
			// Joins the three values as text before hashing, so keys such as (1, 23, 4) and (12,
			// 3, 4) both hash "1234". They still differ under equals, so this only adds
			// collisions.
			return ("" + long1 + long2 + long3).hashCode();
		}
	}	
	
	/**
	 * Looks up the price at the start of the next period with no end-date limit, and does not
	 * store it on the plpc as the current price.
	 */
	protected double getRentPriceAtDate(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, 
											   ArrayList priceLists, int frequency)
	throws ServerArchipelException
	{
		double price = -999.0;

		if (priceLists == null)
			return price;

		int savBillingMethod = plpc.getBillingMethod();
		if (savBillingMethod == 0)
			plpc.setBillingMethod(3);
		
		GenericPrice gPrice = null;			
		if (plpc.isRentPriceFrequency() || (plpc.getProduct().getTypeOfMerchandise() == 2 
				&& plpc.getBillingMethod() == 1 
				&& plpc.isChangesPerWeek()))
		{
			gPrice = pdPrices.findChangesPerWeekFuturePrice(plpc.isRentPriceFrequency() ? plpc.getRentType(hasUnderUse) : 
															2,
															plpc.isRentPriceFrequency() ? frequency : 
															plpc.getNumberWashesSpecialTreatment(),
															invoiceHeader.getCustomer().getID(), 
															plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), 
															plpc.getFinishingMethod().getID(), invoiceHeader.getNextPeriodStartDate(),
															priceLists, null);
		}
		else
		{
			gPrice = pdPrices.findFuturePrice(2, priceLists, plpc, invoiceHeader.getNextPeriodStartDate(), false, null);
		}
		
		double coef = invoiceHeader.getCustomer().getContractCoefficient() == 0.0 ? 1.0 : invoiceHeader.getCustomer().getContractCoefficient();

		if (gPrice != null)
		{
			price = gPrice.getPrice();
			if (invoiceHeader.getInvoiceFrequency().getID() == 115L) //Monthly
			{
				price = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(price, invoiceHeader, 4.33);				
			}
			else if (invoiceHeader.getInvoiceFrequency().getID() == 112L) //Apply Coefficient Prices every see 
			{
				if (gPrice instanceof CustomerRentPrice)
				{
					coef = ((CustomerRentPrice)gPrice).getCoefficient();
				}
				price = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(price, invoiceHeader, coef);
			}
		}
		return price;
	}	
	
	protected InvoiceLineExcessAmount createExcessAmountInvoiceLine(ProxyCallbackProgressListener proxyPL, 
				ScheduledProcessLogFile logProcessing, InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, 
				String code, String description, long processBU_ID, ClientBillingInfo cbi, double cappedAmount, 
				long customerID)
	{
		InvoiceLineExcessAmount invoiceLine = new InvoiceLineExcessAmount();
		fillInvoiceLine(proxyPL, logProcessing, invoiceLine, invoiceLineType, invoiceHeader, code, description, 0.0, 0.0, 0.0, 0.0, 
						1, "");
		invoiceLine.setInvoiceTo(cbi.getInvoiceAppendExcessAmounts());
		// Invoice-to value 0 bills the customer; any other value bills the insurance company of
		// cbi.
		invoiceLine.setInvoiceCustomer(new Customer(cbi.getInvoiceAppendExcessAmounts() == 0 ? 
													customerID : cbi.getInsuranceCompany().getID()));
		invoiceLine.setInsurancePolicyNumber(cbi.getInsurancePolicyNumber());
		invoiceLine.setCustomerInvoiceLineID(-999L);
		invoiceLine.setInvoicedToCustomer(false);	
		invoiceLine.setCappedAmount(cappedAmount);
		invoiceLine.setProcessingBusinessUnit(new BusinessUnit(processBU_ID));
		return invoiceLine;

	}
			
	protected void createInvoiceLineActivitiesPerProcBU(ArrayList invoiceLineActivitiesPerProcBU, InvoiceLine invLine)
	{
		// Activities are split out per processing unit only when there are at least two; with zero
		// or one, the line gets no activity list from here.
		if (invoiceLineActivitiesPerProcBU != null && invoiceLineActivitiesPerProcBU.size() >= 2)
		{
			Iterator it = invoiceLineActivitiesPerProcBU.iterator();
			InvoiceLineActivity ilA = null;
			double sumAmount = 0;
			while (it.hasNext())
			{
				ilA = (InvoiceLineActivity)it.next();
				sumAmount += ilA.getAmount();
				ilA.setInvoiceLine(invLine);
			}
			// the last activity takes the difference to the invoice line amount
			if (ilA != null)
			{
				// Folds any rounding gap into the last activity so the activity amounts add up
				// exactly to the line amount. Example: line amount 100.00 with activities 33.33,
				// 33.33 and 33.33 (sum 99.99) leaves the last one at 33.34.
				ilA.setAmount(ilA.getAmount() + (invLine.getAmount() - sumAmount));
			}
			invLine.setAllInvoiceLineActivities(invoiceLineActivitiesPerProcBU);
		}
	}			

	/**
	 * Adds up the quantities of all entries for the given week and year, giving 0 when none match.
	 */
	protected double processCostCenterReportPerWeek(ArrayList costCenterLines, int week, int year)
	{
		double quantity = 0;
		Iterator it = costCenterLines.iterator();
		CostCenterReport costReportInfo;
		while (it.hasNext())
		{
			costReportInfo = (CostCenterReport) it.next();
			if( costReportInfo.getWeek() == week  && costReportInfo.getYear() == year ){
					quantity=quantity+costReportInfo.getQuantity();
			}
		}			
		return quantity;
	}
	
}
