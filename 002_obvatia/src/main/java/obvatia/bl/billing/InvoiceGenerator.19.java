package obvatia.bl.billing;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.PLPCDistribPointNoBudget;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
@Deprecated
public class InvoiceGenerator extends InvoiceGenerator_Rent{

//	create invoice line for a standard amount rent if concats line grouped by price
//	@param sdlsWithDate	>>> array of SDL and the date to which SDL must be included
    private void createRENTInvoiceLineFromSDL(
        ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
        InvoiceHeader invoiceHeader, 
        ProductListPerCustomer plpc, 
        ArrayList endWeekends, ArrayList sdlsWithDate /* !!! each time to SDL comes is date!!*/, 
        double price, double discount,
        Hashtable deliveredAmtIncludingNoChargeCC) throws ServerArchipelException{
    	
    	ArrayList costCenterReportLines = new ArrayList();
        ArrayList costCenterInvoiceLines = new ArrayList();
    	Iterator it = sdlsWithDate.iterator();
    	int frequency = -1;
        String frequencies = "";
        DeliveryScheme delSchemeWithMinFrequency = null;
        Hashtable costCenterInvoiceLinesPerBudget = new Hashtable();
        Hashtable costCenterReportLinesPerBudget = new Hashtable();
    	while(it.hasNext()){
    		StandardDeliveryLine sdl = (StandardDeliveryLine)it.next();
    		java.sql.Date date = (java.sql.Date)it.next();
            if (sdl.getDeliveryScheme() != null){
               if(delSchemeWithMinFrequency == null ||
                  delSchemeWithMinFrequency.getFrequency() > sdl.getDeliveryScheme().getFrequency())
                  delSchemeWithMinFrequency = sdl.getDeliveryScheme();
            }
    		int year = ABSUtil.getYearNumberOfWeek(date);
    		int week = ABSUtil.getWeekNumber(date);
			boolean useBudget = false;
			if (plpc.getBudgetUsage() == 2
				&& plpc.getCustomerBudegetDef() != null){
					CustomerBudgetDefinition budget = plpc.getCustomerBudegetDef();
						if (ABSUtil.compareSQLDates(budget.getStartDate(), invoiceHeader.getEndDate()) <= 0 
						&& ABSUtil.compareSQLDates(budget.getEndDate(), invoiceHeader.getEndDate()) >= 0
						&& budget.isUsedForInvoicing()) useBudget = true;
			}
			String budgetCode = "";
			if (useBudget){
        		if (sdl.getProductListPerCustomer().getAllowReturnToStock() > 0)
        			//always budget code empty for products that can be returned to stock
        			budgetCode = "";
        		else
        		   budgetCode = plpc.getCustomerBudegetDef().getCode();
        		if (!budgetCode.equals("")){
		        	//check whether the budget code must be used or not. If the budget code of the CostCenter
		        	//is contained as non budgeted code in the PLPC, then the budget code of the CostCenter
		        	//must not be used
		        	ArrayList<PLPCDistribPointNoBudget> list = plpc.getAllPLPCDistribPointNoBudget();
		        	if (list != null){
			        	Iterator<PLPCDistribPointNoBudget> it2 = list.iterator();
			        	while(it2.hasNext()){
			        		PLPCDistribPointNoBudget plpcDistribPointNoBudget = it2.next();
			        		if (sdl.getProductListPerDistrPoint().getDistributionPoint().equals(plpcDistribPointNoBudget.getDistributionPoint())){
			        			budgetCode = "";
			        			break;
			        		}
			        	}
		        	}
        		}
			}
    		insertOrUpdateCostCenterInvoiceBudget(costCenterInvoiceLinesPerBudget, sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter(), sdl.getFixedRentQuantity(), false, budgetCode);
    		insertOrUpdateCostCenterReportBudget(costCenterReportLinesPerBudget, sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter(), year, week, sdl.getFixedRentQuantity(), budgetCode);
    		showDebugMessage(proxyPL, logProcessing, 
    						6, 
    						"StdDelLineID=" + sdl.getID() + ", FixedRentQty=" + sdl.getFixedRentQuantity() + ", date=" + date + ", costCenterID=" + sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter().getID());
            if (plpc.isRentPriceFrequency() && price == -999
                    && sdl.getDeliveryScheme() != null
                    && sdl.getDeliveryScheme().getFrequency() != frequency) {
                frequency = sdl.getDeliveryScheme().getFrequency();
                frequencies += "," + frequency;
            }
    	}
    	//loop over all the budget codes and create an invoice line per budget code
    	if (costCenterReportLinesPerBudget != null && costCenterReportLinesPerBudget.size() != 0){
            double basePrice = price;
            double baseDiscount = discount;
            Iterator itCostCenterReportLinesPerBudget = costCenterReportLinesPerBudget.keySet().iterator();
            while(itCostCenterReportLinesPerBudget.hasNext()){
                //each budget line starts from the original price and discount
                price = basePrice;
                discount = baseDiscount;
                String budget = (String)itCostCenterReportLinesPerBudget.next();
                costCenterReportLines = (ArrayList)costCenterReportLinesPerBudget.get(budget);
                costCenterInvoiceLines =  (ArrayList)costCenterInvoiceLinesPerBudget.get(budget);
		        if (isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())
		        	&& price != -999){
		        	price = price * invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod();
		        }
		        if (isNETPRICEONINVOICE && price != -999){
		        	price = getNETPrice(price, discount, invoiceHeader.getCustomer().getCurrency().getDecimals());
		        	discount = 0;
		        }			
                double quantity =
      	             processCostCenterReport(costCenterReportLines,
      	            		 				 price, discount, 
    		 								 invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 
    		 								 plpc.getFinishingMethod().getPriceFactor(),
                                             invoiceHeader, 1);
    	        int deliveredAmtIncludingNoCharge = processCCDelAmounts(deliveredAmtIncludingNoChargeCC, costCenterInvoiceLines);
    	        double notRoundedAmount = 0.0;
    	        if (price != -999)
					notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLines, price, 
                                      						   discount, invoiceHeader.getCurrency().getInvoiceAmountDecimals() +
                                                                       2,
                                                                       plpc.getFinishingMethod().getPriceFactor(),
                                                                       invoiceHeader,
                                                                       1);

                InvoiceLine invLine = createProductInvoiceLine(proxyPL, logProcessing,
                                                               this.invoiceLineTypes[1], 
                                                               invoiceHeader, 
                                                               plpc.getProduct(), 
                                                        	   plpc.getSizeDefinition(),
                                                        	   plpc.getFinishingMethod(),
                                                        	   plpc.getCustomCode(),
                                                               plpc.getCustomDescription(),
                                                               plpc.getBillingMethod(),
                                                               plpc.getSoilCountMethod(),
                                                               price,
                                                               discount,
                                                               quantity,
                                                               deliveredAmtIncludingNoCharge,
                                                               0, 
                                                               notRoundedAmount, 
                                                               plpc.getProcessBU_ID(),
                                                               0, 
                                                               budget,
                                                               plpc);
                //add remark to invoice line if price frequency
                if (plpc.isRentPriceFrequency() && price == -999)
                   invLine.setRemark(res.getString(" invLine_Remark") + " " + frequencies.substring(1));
                //delivery scheme with minimal frequency
                if (delSchemeWithMinFrequency != null)
                   ((InvoiceLineProduct)invLine).setDeliverySchemeCode(delSchemeWithMinFrequency.getCode());
                invLine.setAllCostCenterReportLines(costCenterReportLines);
                invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
            }
		}
    }
//	create invoice line for rent quantity adjustment variable amount rent
//	@param helperDates		>>> valid endWeekends to use that are the endWeekends of
//							>>> the period if the the invoice contains frequency weekly
//							>>> or the last endweekend of the period if invoice contains frequency montly or simple
//							
//	@param justAdditions	>>> when true in the rent it must be created just invoicelines for all the delta if
//											if was additions made on that week
   private void createRENTInvoiceLinesFromRQA(ProxyCallbackProgressListener proxyPL,
                                                     ScheduledProcessLogFile logProcessing,
                                                     InvoiceHeader invoiceHeader,
                                                     ArrayList helperDates,
                                                     ProductListPerCustomer plpc,
                                                     Hashtable deliveredAmtIncludingNoChargePerPrice,
                                                     Hashtable allActiveRENTPricesPerDate,
                                                     java.sql.Date startDate, java.sql.Date endDate)throws ServerArchipelException{
   	createRENTInvoiceLinesFromRQA(proxyPL,
                                       logProcessing,
                                       invoiceHeader,
                                       helperDates,
                                       plpc,
                                       deliveredAmtIncludingNoChargePerPrice,
                                       allActiveRENTPricesPerDate,
                                       startDate, endDate, false, false);
   }

   private void createRENTInvoiceLinesFromRQA(ProxyCallbackProgressListener proxyPL,
           ScheduledProcessLogFile logProcessing,
           InvoiceHeader invoiceHeader,
           ArrayList helperDates,
           ProductListPerCustomer plpc,
           Hashtable deliveredAmtIncludingNoChargePerPrice,
           Hashtable allActiveRENTPricesPerDate,
           java.sql.Date startDate, java.sql.Date endDate,
           boolean inadvance, boolean justAdditions)throws ServerArchipelException{
   	if (helperDates == null || helperDates.size() == 0) return;
    showDebugMessage(proxyPL,logProcessing, 3, "process RQA");
    double discount = plpc.getCurrentDiscountValue(2);
    //when the invoice frequency is not weekly, only the last weekend of the period is used
    ArrayList endWeekends = helperDates;
	if (invoiceHeader.getInvoiceFrequency().getID() == 115L
		|| invoiceHeader.getInvoiceFrequency().getID() == 112L
		|| isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())){
		endWeekends = new ArrayList();
		if (helperDates.size() > 0)
		   endWeekends.add(helperDates.get(helperDates.size()-1));
	}
	boolean useBudget = false;
	if (plpc.getBudgetUsage() == 2
		&& plpc.getCustomerBudegetDef() != null){
			CustomerBudgetDefinition budget = plpc.getCustomerBudegetDef();
				if (ABSUtil.compareSQLDates(budget.getStartDate(), endDate) <= 0 
				&& ABSUtil.compareSQLDates(budget.getEndDate(), endDate) >= 0
				&& budget.isUsedForInvoicing()) useBudget = true;
	}
    ArrayList standardDeliveryLines = pdStandardDeliveryLine.getSDLToInvoice(plpc.getID(), startDate, endDate, false, invoiceInactiveCPLProducts);
    if (standardDeliveryLines == null || standardDeliveryLines.size() == 0) return;
    Iterator itSdl = standardDeliveryLines.iterator();
    Hashtable costCenterReportLinesPerBudgetPrice = new Hashtable();
    Hashtable costCenterInvoiceLinesPerBudgetPrice = new Hashtable();
    double coef = invoiceHeader.getCustomer().getContractCoefficient() == 0 ? 1 : invoiceHeader.getCustomer().getContractCoefficient();
    while(itSdl.hasNext()){
    	StandardDeliveryLine sdl = (StandardDeliveryLine)itSdl.next();
	    ArrayList costCenterReportLinesRQA = pdRentalQuantityAdjustment.getRQAtoInvoicePerCostCenter(invoiceHeader.getCustomer().getID(),
				plpc.getProduct().getID(),
				plpc.getSizeDefinition().getID(),
				plpc.getFinishingMethod().getID(),
				endWeekends, sdl.getID(), null);
	    if (costCenterReportLinesRQA == null || costCenterReportLinesRQA.size() == 0) continue;
	    //check whether for the sdl a budget must be determined
		String budgetCode = "";
		if (useBudget){
    		if (sdl.getProductListPerCustomer().getAllowReturnToStock() > 0)
    			//always budget code empty for products that can be returned to stock
    			budgetCode = "";
    		else
    		   budgetCode = plpc.getCustomerBudegetDef().getCode();
    		if (!budgetCode.equals("")){
	        	//check whether the budget code must be used or not. If the budget code of the CostCenter
	        	//is contained as non budgeted code in the PLPC, then the budget code of the CostCenter
	        	//must not be used
	        	ArrayList<PLPCDistribPointNoBudget> list = plpc.getAllPLPCDistribPointNoBudget();
	        	if (list != null){
		        	Iterator<PLPCDistribPointNoBudget> it = list.iterator();
		        	while(it.hasNext()){
		        		PLPCDistribPointNoBudget plpcDistribPointNoBudget = it.next();
		        		if (sdl.getProductListPerDistrPoint().getDistributionPoint().equals(plpcDistribPointNoBudget.getDistributionPoint())){
		        			budgetCode = "";
		        			break;
		        		}
		        	}
	        	}
    		}
		}

		Iterator it = costCenterReportLinesRQA.iterator();
		while(it.hasNext()){
			 CostCenterReport ccri = (CostCenterReport)it.next();
			 //the weekend of the RQA has is not intersecting the contract dates of the REntal Line
			 //so then the RentLine and the contract are not valid for the rqa
			 Date endOfWeek = ABSUtil.getDateLastDayOfWeek(ABSUtil.getDateFromYearWeekDayClear(ccri.getYear(), ccri.getWeek(), Calendar.getInstance().getFirstDayOfWeek()));
			 if (shouldBillRentFromSDL(sdl, endOfWeek, false, false)) {
					
				 double price = getPriceAtWeekend(endOfWeek, allActiveRENTPricesPerDate);
					if (invoiceHeader.getInvoiceFrequency().getID() == 112L){
						GenericPrice rentPriceFromPLPC = plpc.getCurrentPrice(2);
						if (rentPriceFromPLPC instanceof CustomerRentPrice)
						  coef = ((CustomerRentPrice)rentPriceFromPLPC).getCoefficient();
						 price = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(price, invoiceHeader, coef);
					}	
		            if (inadvance && price == -999)
		            	price =  plpc.getCurrentPriceValue(2);
				    insertOrUpdateCostCenterReportHTBudgetPrice(costCenterReportLinesPerBudgetPrice, ccri.getCostCenter(), endOfWeek, ccri.getQuantity(), price, budgetCode);
	
	                insertOrUpdateCostCenterInvoiceHTBudget(costCenterInvoiceLinesPerBudgetPrice, ccri.getCostCenter(), ccri.getQuantity(), price, ccri.getQuantity(), false, false, 0, budgetCode);
	
			 }
		}
    }

	//loop over all the budget codes and create an invoice line per budget code
	if (costCenterReportLinesPerBudgetPrice == null || costCenterReportLinesPerBudgetPrice.size() == 0) return;
    Iterator itCostCenterReportLinesPerPrice = costCenterReportLinesPerBudgetPrice.keySet().iterator();
    while(itCostCenterReportLinesPerPrice.hasNext()){
    	KeyStructure key =  (KeyStructure)itCostCenterReportLinesPerPrice.next();
        ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerBudgetPrice.get(key);
        ArrayList costCenterInvoiceLines =  (ArrayList)costCenterInvoiceLinesPerBudgetPrice.get(key);
        double price = key.getPrice();
        String budget = key.getBudget();
        double discount1 = discount;
        if (isNETPRICEONINVOICE && price != -999){
        	price = getNETPrice(price, discount1, invoiceHeader.getCustomer().getCurrency().getDecimals());
        	discount1 = 0;
        }			
        int deliveredAmtIncludingNoCharge = getDeliveredAmtIncludingNoChargefromHTHT(key.getPrice(), deliveredAmtIncludingNoChargePerPrice);
	    double quantity =
	          processCostCenterReport(costCenterReportLines,
	                                             price, 
	                                             discount1, 
						                         invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 
						                         plpc.getFinishingMethod().getPriceFactor(),
	                                             invoiceHeader,
	                                             1);
        double notRoundedAmount = 0.0;
        //when all just additions are thosse having a positive quantity
        if (inadvance && justAdditions && !(quantity > 0)) continue;
        if (price != -999)
			notRoundedAmount = processCostCenterInvoiceFillDelQty(costCenterInvoiceLines, price, 
                               						   discount1, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
                                                               deliveredAmtIncludingNoChargePerPrice,
                                                               plpc.getFinishingMethod().getPriceFactor(),
                                                              invoiceHeader,
                                                              1);

        InvoiceLine invLine = createProductInvoiceLine(proxyPL, logProcessing,
                                                       this.invoiceLineTypes[1], 
                                                       invoiceHeader,
                                                       plpc.getProduct(),
                                                       plpc.getSizeDefinition(),
                                                       plpc.getFinishingMethod(),
                                                       plpc.getCustomCode(),
                                                       plpc.getCustomDescription(),
                                                       plpc.getBillingMethod(),
                                                       plpc.getSoilCountMethod(),
                                                       price,
                                                       discount1,
                                                       quantity,
                                                       deliveredAmtIncludingNoCharge,
                                                       0,
                                                       notRoundedAmount,
                                                       plpc.getRentBusinessUnit().getID(),
                                                       0,
                                                       budget, 
                                                        plpc);
		if (inadvance){
			invLine.setInvoiceLineSubType(7L);
		}
		if (invoiceHeader.getInvoiceFrequency().getID() == 112L){
			invLine.setContractCoefficient(coef);
		}
        invLine.setAllCostCenterReportLines(costCenterReportLines);
        invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
    }
   }
}
