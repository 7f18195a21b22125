package obvatia.bl.billing;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
@Deprecated
public class InvoiceGenerator extends InvoiceGenerator_Rent {

	public double calculateQtyAndInsterInCostReports(ArrayList<java.util.Date> datesToCalculate, ArrayList nonBusinessDaysInArrear, 
			ProductListPerCustomer plpc, ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logProcessing, double rentPrice, Hashtable allActiveREPLACEMENTPricesPerDate, 
			Hashtable allActiveRENTPricesPerDate, InvoiceHeader invoiceHeader, boolean chargeExcess, CostCenter defaultCostCenter,
			Hashtable costCenterReportLinesPerPrice, ArrayList deliveryNotes, Hashtable costCenterInvoiceLinesPerPrice, 
			java.sql.Date startDate, Hashtable costCenterReportLinesReplacePerPrice, Hashtable costCenterInvoiceLinesReplacePerPrice,
			Hashtable costCenterReportLinesAutoPerPrice, Hashtable costCenterInvoiceLinesAutoPerPrice, Hashtable invoiceLineActivitiesReplacePerPrice,
			Hashtable invoiceLineActivitiesAutoPerPrice, ArrayList costCenterReportLinesExcess, ArrayList costCenterInvoiceLinesExcess,
			ArrayList minQuantityPerCC, int minQuantityForInvoice, HashMap<String, Integer> minQuantityPerCCPerYearWeek, 
			boolean onlyExcessLine, int delAmount, ArrayList plpcLines, ArrayList priceLists) throws ServerArchipelException {
		if (datesToCalculate == null)
			return -999;
		
		int refYear = 0;
		Iterator it = datesToCalculate.iterator();
		HashMap<Integer, Integer> amountsPerWeek = new HashMap<Integer, Integer>();
		int alreadyBilledAmount = 0;
		double rentPriceForExcess = -999;
		while (it.hasNext()) {
			java.sql.Date date = (java.sql.Date)it.next();

			// Non-business days are skipped
			if(nonBusinessDaysInArrear != null && nonBusinessDaysInArrear.contains(date))
				continue;

			int year = ABSUtil.getYearNumberOfWeek(date);
			int week = ABSUtil.getWeekNumber(date);
			
			// Find out whether the customer had active rent lines at this date
			boolean isWeekDeliveryWeek = plpc.isActive(date);
			if(plpc.getMinFrequency() == 5) {
				isWeekDeliveryWeek = DeliverySchemeProcedures.isWeekDeliveryWeek(year, week, plpc.getDeeDeliveryScheme().getFrequency(), plpc.getDeeDeliveryScheme().getOffsetWeek());
				if(!isWeekDeliveryWeek)
					showDebugMessage(proxyPL, logProcessing, 4, "Week " + week + "/" + year + " is not a delivery week for delivery scheme " + plpc.getDeeDeliveryScheme().getCode());
			}
			if(!isWeekDeliveryWeek)
				continue;
			
			double replacementPrice = getPriceAtWeekend(date, allActiveREPLACEMENTPricesPerDate);
			rentPrice = getPriceAtWeekend(date, allActiveRENTPricesPerDate);
			
			if (!hasBM2Excess && refYear != year) {
    			refYear = year;
			    // retrieve the quantities billed per week in previous invoices
			    amountsPerWeek = pdInvoiceLine.getBilledAmountRentGenerated(invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), refYear);
			}
			alreadyBilledAmount = 0;
			if(plpc.getMinFrequency() == 1 && !amountsPerWeek.isEmpty() && amountsPerWeek.get(week) != null)
				alreadyBilledAmount = amountsPerWeek.get(week).intValue();
			if(alreadyBilledAmount != 0)
				showDebugMessage(proxyPL, logProcessing, 4, "Amount " + alreadyBilledAmount + " for product ID " + plpc.getProduct().getID() + " size definition ID " + plpc.getSizeDefinition().getID() + " finishing method ID " + plpc.getFinishingMethod().getID() + " customer ID " + invoiceHeader.getCustomer().getID() + " week " + week + " year " + year);
			
			// Retrieve RQAList adjustment for the calculation of the charge excess
			int minQuantity = 0;
			int minQuantityForExcess = 0;
			ArrayList priceAndMinQuantity = null;
			
			if(chargeExcess) {
			    if(plpc.getChargeExcess() == 2 && !plpc.isAlreadyInvoiced()) {
			    	priceAndMinQuantity = getPriceAndMinQuantityOnPlpcChargedOverAllSizes(proxyPL, logProcessing, plpc, plpcLines, date, priceLists);
			    }
			    minQuantity = plpc.getMinimumQuantity();
			    if(minQuantity == 0) {
			        int rqaQuantity = pdRentalQuantityAdjustment.getRentAmountPerPLPCustomer(invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), -1L, date, -1L, -1, true);
    				minQuantity = (int)Math.round((plpc.getMinimumTurnAround() * rqaQuantity) / 100.0);
										
				    showDebugMessage(proxyPL, logProcessing, 3, "ChargeExcess= yes, RQAQuantity = " + rqaQuantity + ", minQuantity" + minQuantity +" ,date= " + date);
                }
			}
			
    		if(priceAndMinQuantity != null && priceAndMinQuantity.size() > 0) {
    			rentPriceForExcess = ((Double)priceAndMinQuantity.get(0)).doubleValue();
    			minQuantityForExcess = ((Integer)priceAndMinQuantity.get(1)).intValue();
    		}
    		else {
    			if(chargeExcess && !plpc.isAlreadyInvoiced()) {
    			    minQuantityForExcess = minQuantity;
    			    rentPriceForExcess = rentPrice;
    			}
    		}
			
			CostCenter lastCostCenter = defaultCostCenter;
			
			// Calculate delivered quantities from the delivery notes
			int deliveredAmount = 0;
			if (plpc.getChargeExcess() != 0 || !hasBM2Excess) {
				deliveredAmount = createCostLinesFromDN(proxyPL, logProcessing, plpc, deliveryNotes, costCenterReportLinesPerPrice, costCenterInvoiceLinesPerPrice, startDate, date, 
				costCenterReportLinesReplacePerPrice, costCenterInvoiceLinesReplacePerPrice, costCenterReportLinesAutoPerPrice, costCenterInvoiceLinesAutoPerPrice, allActiveRENTPricesPerDate, 
				allActiveREPLACEMENTPricesPerDate, chargeExcess, minQuantity, rentPrice, onlyExcessLine, invoiceLineActivitiesReplacePerPrice, invoiceLineActivitiesAutoPerPrice, lastCostCenter, nonBusinessDaysInArrear);
			}
			
			if (chargeExcess && !plpc.isAlreadyInvoiced() && deliveredAmount > minQuantityForExcess) {
			    insertOrUpdateCostCenterReport(costCenterReportLinesExcess, defaultCostCenter, date, (deliveredAmount - minQuantityForExcess));
			    insertOrUpdateCostCenterInvoice(costCenterInvoiceLinesExcess, defaultCostCenter, (deliveredAmount - minQuantityForExcess));
			}

			ArrayList costCenterReportLinesAuto = (ArrayList)costCenterReportLinesAutoPerPrice.get(replacementPrice);
			if(costCenterReportLinesAuto == null)
				costCenterReportLinesAuto = new ArrayList();
			
			int autoReplaceAmount = (int)processCostCenterReport(costCenterReportLinesAuto, 0, 0, 0);
			
			// With min frequency 4 the minimum is only checked when more was delivered than auto-replaced.
			boolean checkMin = plpc.getMinFrequency() != 4 || plpc.getMinFrequency() == 4 && deliveredAmount > autoReplaceAmount;
			
			// Without minimum quantities per cost center and without charge excess, the minimum is calculated here.
			if (checkMin && !chargeExcess && minQuantityPerCC == null) {
			    minQuantity = plpc.getMinimumQuantity();

				if(minQuantity == 0) {
				    int rqaQuantity = pdRentalQuantityAdjustment.getRentAmountPerPLPCustomer(
				            invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), 
				            plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), date, -1L, -1, true);
				    if(hasBM2Excess)
						// Round minimum amount for the weekly period
						minQuantity = (int)Math.round((plpc.getMinimumTurnAround() * rqaQuantity) / 100.0);
					else
						// Round upward minimum amount for the weekly period
						minQuantity = (int)ABSUtil.roundUp((plpc.getMinimumTurnAround() * rqaQuantity) / 100.0);
					minQuantityForInvoice += minQuantity;
				}
			}
				
			if(minQuantityPerCC != null) {
			    Iterator itMin = minQuantityPerCC.iterator();
			    while(itMin.hasNext()) {
			        CostCenterReport minCostCenterReport = (CostCenterReport)itMin.next();
			        if(minCostCenterReport.getYear() == year && minCostCenterReport.getWeek() == week && (plpc.getMinFrequency() == 1 || ABSUtil.compareSQLDates(date, minCostCenterReport.getDummyDate()) == 0)) {
					    int minQty = (int)Math.round((plpc.getMinimumTurnAround() * (int)minCostCenterReport.getQuantity()) / 100.0);
					    if(plpc.getMinFrequency() == 2 && minQuantityPerCCPerYearWeek != null && minQuantityPerCCPerYearWeek.get("" + minCostCenterReport.getCostCenter().getID() + "*" + year + "*" + week) != null) {
					        minQty = (int)Math.round((plpc.getMinimumTurnAround() * (int)minQuantityPerCCPerYearWeek.get("" + minCostCenterReport.getCostCenter().getID() + "*" + year + "*" + week)) / 100.0);
					    }
					    ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerPrice.get(rentPrice);
                        if (costCenterReportLines == null)
                            costCenterReportLines = new ArrayList();

			        	Iterator itCC = costCenterReportLines.iterator();
			        	boolean foundCC = false;
						while (itCC.hasNext()) {
							//Check if cclReport of the same price exist with same weekNb and same costcenter
							CostCenterReport costReportInfo = (CostCenterReport)itCC.next();
							if (costReportInfo.getCostCenter().getID() == minCostCenterReport.getCostCenter().getID()
									&& costReportInfo.getYear() == year && costReportInfo.getWeek() == week) {
								if(costReportInfo.getQuantity() < minQty) {
								    insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesPerPrice, minCostCenterReport.getCostCenter(), minQty - costReportInfo.getQuantity(), rentPrice, 0.0, true);
								    costReportInfo.setQuantity(minQty);
								}
								foundCC = true;
							}
						}
						if(!foundCC && minQty > 0) {
			        	    minCostCenterReport.setQuantity(minQty);
						    costCenterReportLines.add(minCostCenterReport);
							costCenterReportLinesPerPrice.putIfAbsent(rentPrice, costCenterReportLines);
							//update quantity
							insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesPerPrice, minCostCenterReport.getCostCenter(), minQty, rentPrice, 0.0, true);
						}
                    }
			    }
			}
			else {
				// Subtract already billed minimum amount to minimum calculated in this period.
				double billedQuantity = Math.max(minQuantity - alreadyBilledAmount, deliveredAmount);

				if((ArrayList)costCenterReportLinesPerPrice.get(new Double(rentPrice)) != null)
					billedQuantity -= processCostCenterReportPerWeek((ArrayList)costCenterReportLinesPerPrice.get(new Double(rentPrice)), week, year);
				
				if (!onlyExcessLine && minQuantity - alreadyBilledAmount > deliveredAmount && deliveredAmount >= 0) {
					showDebugMessage(proxyPL, logProcessing, 3, "billedQuantity, " + billedQuantity + " ,minQuantity= " + minQuantity + " ,alreadyBilledAmount = " + alreadyBilledAmount + " ,deliveredAmount = " + deliveredAmount);
					insertOrUpdateCostCenterReportHT(costCenterReportLinesPerPrice, lastCostCenter, date, billedQuantity, rentPrice, false, 0.0);
					//update quantity
					insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesPerPrice, lastCostCenter, billedQuantity, rentPrice, 0.0, true);
	
					if(!hasBM2Excess) {
						if(plpc.getMinFrequency() == 1 || plpc.getMinFrequency() == 5)
							showDebugMessage(proxyPL, logProcessing, 4, "Already billed " + alreadyBilledAmount + " in " + year + "/" + week);
	
						showDebugMessage(proxyPL, logProcessing, 4, "Date: " + date + ", Billed " + billedQuantity + ", Min " + minQuantity + ", Delivered " + deliveredAmount + ", rentPrice=" + rentPrice);
					}
				}
			}
			
			startDate = date;
			delAmount += deliveredAmount;
		}
		
		return rentPriceForExcess;
	}
	
	private void createReplaceAndAutoLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, ProductListPerCustomer plpc,
			InvoiceHeader invoiceHeader, Hashtable costCenterReportLinesReplacePerPrice,
			Hashtable costCenterInvoiceLinesReplacePerPrice, Hashtable costCenterReportLinesAutoPerPrice,
			Hashtable costCenterInvoiceLinesAutoPerPrice, Hashtable invoiceLineActivitiesReplacePerPrice,
			Hashtable invoiceLineActivitiesAutoPerPrice) throws ServerArchipelException {
		if (isInvoiceLineTypeDefined(7)) {
			if (costCenterReportLinesReplacePerPrice != null && costCenterReportLinesReplacePerPrice.size() != 0) {
				// Loop prices
				Iterator itCostCenterReportLinesPerPrice = costCenterReportLinesReplacePerPrice.keySet().iterator();
				while (itCostCenterReportLinesPerPrice.hasNext()) {
					Double dPrice = ((Double)itCostCenterReportLinesPerPrice.next());
					
					double price = dPrice;
					double discount = 0;
					
					// Retrieve the lines and activities for this price
					ArrayList costCenterReportLinesReplace = (ArrayList)costCenterReportLinesReplacePerPrice.get(dPrice);
					ArrayList costCenterInvoiceLinesReplace = (ArrayList)costCenterInvoiceLinesReplacePerPrice.get(dPrice);
					ArrayList invoiceLineActivitiesReplace = (ArrayList)invoiceLineActivitiesReplacePerPrice.get(dPrice);
					
					double billQuantity = processCostCenterReport(costCenterReportLinesReplace, price, discount, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2);
					
					// Calculate amounts for both costcenter report lines & invoice lines
					double notRoundedAmount = 0;
					if (price != -999)
						notRoundedAmount = processCostCenterInvoice(costCenterInvoiceLinesReplace, price, discount, 
							invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 1);
					
					processInvoiceLineActivitiesPerProc(invoiceLineActivitiesReplace, price, discount, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 1);
						
					InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[7], invoiceHeader, plpc.getProduct(), 
					    plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(),
					    plpc.getSoilCountMethod(), price, discount, billQuantity, (int)billQuantity, 0, notRoundedAmount, plpc.getProcessBU_ID(), plpc);
							
					invLine.setParentInvoiceLineType(invoiceLineTypes[1]);													
					invLine.setAllCostCenterReportLines(costCenterReportLinesReplace);
					invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesReplace);

					boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesReplace);					
					if (hasMoreBU)
						createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesReplace, invLine);												
				}
			}
		}
	
		if (isInvoiceLineTypeDefined(8)) {
			if (costCenterReportLinesAutoPerPrice != null && costCenterReportLinesAutoPerPrice.size() != 0) {
				// Loop prices
				Iterator itCostCenterReportLinesAutoPerPrice = costCenterReportLinesAutoPerPrice.keySet().iterator();
				while (itCostCenterReportLinesAutoPerPrice.hasNext()) {
					Double dPrice = ((Double)itCostCenterReportLinesAutoPerPrice.next());
					
					double price = dPrice;
					double discount = 0;
					
					// Retrieve the lines and activities for this price
					ArrayList costCenterReportLinesAuto = (ArrayList)costCenterReportLinesAutoPerPrice.get(dPrice);
					ArrayList costCenterInvoiceLinesAuto = (ArrayList)costCenterInvoiceLinesAutoPerPrice.get(dPrice);
					ArrayList invoiceLineActivitiesAuto = (ArrayList)invoiceLineActivitiesAutoPerPrice.get(dPrice);
					
					double billQuantity = processCostCenterReport(costCenterReportLinesAuto, price, discount, 
						invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
					
					// Calculate amounts for both costcenter report lines & invoice lines
					double notRoundedAmount = 0;
					if (price != -999)
						notRoundedAmount = processCostCenterInvoice(costCenterInvoiceLinesAuto, price, discount, 
							invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor());
					
					processInvoiceLineActivitiesPerProc(invoiceLineActivitiesAuto, price, discount, 
							invoiceHeader.getCurrency().getInvoiceAmountDecimals(), plpc.getFinishingMethod().getPriceFactor());
						
					InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[8], 
							invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), 
							plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, discount, billQuantity, 
							(plpc.isDeliverReplaceQty() ? (int)billQuantity : 0), 0, notRoundedAmount, plpc.getProcessBU_ID(), plpc);
					invLine.setParentInvoiceLineType(invoiceLineTypes[1]);													
					invLine.setAllCostCenterReportLines(costCenterReportLinesAuto);
					invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesAuto);
					
					boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesAuto);					
					if (hasMoreBU)
						createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesAuto, invLine);					
				}
			}
		}
	}
}
