package obvatia.bl.billing;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.SQItemInCirculation;
import obvatia.bl.garment.WearerEmployment;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "prototype")
@Deprecated
public class InvoiceGenerator extends InvoiceGenerator_Rent {

	/**
	 * Calculate RENT invoice lines for the OSIAs of the plpc, one invoice line per price.
	 *   
	 * @param proxyPL 
	 * @param logProcessing 
	 * @param invoiceHeader 
	 * @param helperDates 
	 * @param plpc
	 * @param deliveredAmtIncludingNoChargePerPrice 
	 * @param allActiveRENTPricesPerDate 
	 */
	private void createRENTInvoiceLinesFromOSIA(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader,
			ArrayList helperDates, ProductListPerCustomer plpc, Hashtable deliveredAmtIncludingNoChargePerPrice, Hashtable allActiveRENTPricesPerDate) 
	throws ServerArchipelException {

		if (helperDates != null && helperDates.size() != 0) {
			showDebugMessage(proxyPL, logProcessing, 3, "process OSIA");
			InvoiceLine invLine = null;
			double discount = plpc.getCurrentDiscountValue(2);
			
			// for these frequencies only the last week end is used
			ArrayList endWeekends = helperDates;
			if (invoiceHeader.getInvoiceFrequency().getID() == 115L
					|| invoiceHeader.getInvoiceFrequency().getID() == 112L
					|| isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())
			) {
				endWeekends = new ArrayList();
				endWeekends.add(helperDates.get(helperDates.size() - 1));
			}
			
			// obtain OSIAs / week / price
			Hashtable costCenterReportLinesPerPrice = new Hashtable();
			Hashtable costCenterInvoiceLinesPerPrice = new Hashtable();
			
			ArrayList costCenterReportLinesFromOSIA = pdOnSiteInventoryAdjustment.getOSIAtoInvoicePerCostCenter(invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(),
					plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), endWeekends
					);
			double price = -999.0, quantity = -999.0, notRoundedAmount = 0;
			if (costCenterReportLinesFromOSIA == null || costCenterReportLinesFromOSIA.size() == 0)
				return;

			/*
			 * computation of amount per week
			 * For each week the details of each week transaction on each cost center are kept, grouped by price
			 */
			double coef = invoiceHeader.getCustomer().getContractCoefficient() == 0 ? 1 : invoiceHeader.getCustomer().getContractCoefficient();
			ArrayList costCenterReportLines, costCenterInvoiceLines;
			GenericPrice rentPriceFromPLPC;
	
			for (Iterator it = costCenterReportLinesFromOSIA.iterator(); it.hasNext();) {
				CostCenterReport ccri = (CostCenterReport) it.next();
				Date endOfWeek = ABSUtil.getDateLastDayOfWeek(
						ABSUtil.getDateFromYearWeekDayClear(ccri.getYear(), ccri.getWeek(), Calendar.getInstance().getFirstDayOfWeek()));
				if (!plpc.isActive(endOfWeek)) continue; 
				
				price = getPriceAtWeekend(endOfWeek, allActiveRENTPricesPerDate);
				if (invoiceHeader.getInvoiceFrequency().getID() == 112L) {
					rentPriceFromPLPC = plpc.getCurrentPrice(2);
					if (rentPriceFromPLPC instanceof CustomerRentPrice) {
						coef = ((CustomerRentPrice) rentPriceFromPLPC).getCoefficient();
					}
					price = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(price, invoiceHeader, coef);
				} // if
				insertOrUpdateCostCenterReportHT(costCenterReportLinesPerPrice, ccri.getCostCenter(),
						endOfWeek, ccri.getQuantity(), price, false, 0.0);

				insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesPerPrice, ccri.getCostCenter(),
						ccri.getQuantity(), price);
			}
			
			if (costCenterReportLinesPerPrice != null && costCenterReportLinesPerPrice.size() != 0) {
				for (Iterator itCC = costCenterReportLinesPerPrice.keySet().iterator(); itCC.hasNext();) {
					Double dPrice = (Double) itCC.next();
					costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(dPrice);
					costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerPrice.get(dPrice);
					price = dPrice;
					double discount1 = discount;
					if (isNETPRICEONINVOICE && price != -999.0) {
						price = getNETPrice(price, discount1, invoiceHeader.getCustomer().getCurrency().getDecimals());
						discount1 = 0;
					}
					int deliveredAmtIncludingNoCharge = getDeliveredAmtIncludingNoChargefromHTHT(dPrice, deliveredAmtIncludingNoChargePerPrice);

					int decimals = (invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2);

					quantity = processCostCenterReport(costCenterReportLines, price, discount1, decimals, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
					showDebugMessage(proxyPL, logProcessing, 3, new StringBuilder().append("price = ").append(price).append(" ")
								.append("quantity=").append(quantity).toString());

					if (quantity <= 0)
						continue;
					
					//Process the invoice lines
					notRoundedAmount = 0;
					if (price != -999.0) {
						notRoundedAmount = processCostCenterInvoiceFillDelQty(costCenterInvoiceLines, price, discount1, decimals,
								deliveredAmtIncludingNoChargePerPrice, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
					}
					invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], invoiceHeader, plpc.getProduct(),
							plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(),
							plpc.getCustomDescription(), plpc.getBillingMethod(),
							plpc.getSoilCountMethod(), price, discount1,
							quantity, deliveredAmtIncludingNoCharge, 0L,
							notRoundedAmount, plpc.getRentBusinessUnit().getID(),
							0, "", plpc);
					
					if (invoiceHeader.getInvoiceFrequency().getID() == 112L) {
						invLine.setContractCoefficient(coef);
					}
					// attach list of cost center lines and related invoice lines!
					invLine.setAllCostCenterReportLines(costCenterReportLines);
					invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
				}
			}
					
			costCenterReportLinesPerPrice.clear();
			costCenterInvoiceLinesPerPrice.clear();
			costCenterReportLinesFromOSIA = null;
			costCenterReportLinesPerPrice = null;
			costCenterInvoiceLinesPerPrice = null;
		}	//	if (helperDates != null && helperDates.size() != 0)
		
	} // createRENTInvoiceLinesFromOSIA

	/**
	 * Calculate RENT invoice lines (in arrear and/or in advance) based on the status quo items.
	 * 
	 * @param proxyPL 
	 * @param logProcessing 
	 * @param invoiceHeader 
	 * @param startDate 
	 * @param plpc
	 * @param sqLines
	 * @param deliveredAmtIncludingNoChargePerPrice 
	 * @param allActiveRENTPricesPerDate 
	 * @param deliveredAmtIncludingNoChargeCC 
	 * @param startYearCorrections 
	 * @param startWeekCorrections 
	 * @param endYearCorrections 
	 * @param endWeekCorrections 
	 * @param sqItemLinesForAdvance 
	 * @param priceLists 
	 * @param endDateCorrections 
	 * @param sizesInvoicedPerCPFM 
	 */
	private void createRENTInvoiceLinesFromSQItem(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader,
			Date startDate, ProductListPerCustomer plpc, ArrayList sqLines, Hashtable deliveredAmtIncludingNoChargePerPrice, Hashtable allActiveRENTPricesPerDate,
			Hashtable deliveredAmtIncludingNoChargeCC, int startYearCorrections, int startWeekCorrections, int endYearCorrections, int endWeekCorrections,
			ArrayList sqItemLinesForAdvance, ArrayList priceLists, Date endDateCorrections, ArrayList sizesInvoicedPerCPFM
			) throws ServerArchipelException {

		/*
		 * Load the invoice related info of all wearer employments per distribution point
		 */
		Hashtable allWePerDip = getAllWearersEmpPerDistP(plpc, sqLines);
		if (allWePerDip != null) {
			ArrayList wePerDip = new ArrayList();
			Set keys = allWePerDip.keySet();
			for (Iterator itDip = keys.iterator(); itDip.hasNext();) {
			   DistributionPoint dip = (DistributionPoint) itDip.next();
			   wePerDip = (ArrayList) allWePerDip.get(dip);
			   for (Iterator itWEmps2 = wePerDip.iterator(); itWEmps2.hasNext();) {
				   WearerEmployment crtWEmp = null;
				   crtWEmp = (WearerEmployment) itWEmps2.next();
				   if (crtWEmp != null) {
						try {
							pdWearerEmploymentLink.loadRelatedInfoForInvoice(crtWEmp);
						} catch (Exception e) {
						}
				   }
			   }
			}
		}
		
		if (plpc.getInventoryBillingType() == 1) {
			if (invoiceHeader.getCustomer().getGarmentRentSpecification() == 1) {
				if (!sqOnWearerLevel)
					throw new ServerArchipelException(res.getString("msgChangeSystemSetting"));

				// search for all wearer employments
				ArrayList employments = new ArrayList();
				if (sqLines != null && sqLines.size() > 0) {
					for (Iterator it = sqLines.iterator(); it.hasNext();) {
						SQItemInCirculation sqItemInCirculation = (SQItemInCirculation) it.next();
						if (sqItemInCirculation.getWearerEmployment() != null) {
							if (!employments.contains(sqItemInCirculation.getWearerEmployment()))
								employments.add(sqItemInCirculation.getWearerEmployment());

						} else {
							showWarningMessage(proxyPL, logProcessing, res.getString("msgSQONWEARERLEVEL"));
						}
					}	// for
				}
				if (invoiceHeader.getNextPeriodStartDate() != null && invoiceHeader.isShouldGetInAdvanceLines()) {
					if (lastYearSQItemsInCirculation <= 0 || lastWeekSQItemsInCirculation <= 0) {
						showDebugMessage(proxyPL, logProcessing, 4, "No RENT in advance generated based SQItemInCirculation, no Status Quo found in selected past period! ");
					}
				}

				Hashtable allSQPerWearerEmploymentHT = new Hashtable();
				if (invoiceHeader.getNextPeriodStartDate() == null && sqLines != null && sqLines.size() > 0) {
					ArrayList allSQLines = null;
					for (Iterator itSQItemInCirculation = sqLines.iterator(); itSQItemInCirculation.hasNext();) {
						SQItemInCirculation sqItemInCirculation = (SQItemInCirculation) itSQItemInCirculation.next();
						if (sqItemInCirculation.getWearerEmployment() == null || plpc.getProduct().getID() != sqItemInCirculation.getProduct().getID()
								|| ((plpc.getSizeDefinition().getID() != sqItemInCirculation.getSizeDefinition().getID()) && !plpc.getSizeDefinition().getCode().equals("*"))
								|| plpc.getFinishingMethod().getID() != sqItemInCirculation.getFinishingMethod().getID()
								) {
							continue;
						}
						
						allSQLines = (ArrayList) allSQPerWearerEmploymentHT.get(sqItemInCirculation.getWearerEmployment());
						if (allSQLines == null)
							allSQLines = new ArrayList();
						allSQLines.add(sqItemInCirculation);
						allSQPerWearerEmploymentHT.put(sqItemInCirculation.getWearerEmployment(), allSQLines);
					} // for
				}
				for (Iterator it = employments.iterator(); it.hasNext();) {
					WearerEmployment wEmp = (WearerEmployment) it.next();

					if (invoiceHeader.getNextPeriodStartDate() == null) {
						// Process rent in arrear based on sq items
						createRENTInArrearInvoiceLinesFromSQItem(proxyPL, logProcessing, invoiceHeader, startDate, plpc, wEmp, (ArrayList) allSQPerWearerEmploymentHT.get(wEmp), deliveredAmtIncludingNoChargePerPrice, allActiveRENTPricesPerDate);
					} else {
						// process rent in advance
						Hashtable oneWEmpPerDip = new Hashtable();
						if (allWePerDip != null) {
							Set keys = allWePerDip.keySet();
							for (Iterator itDip = keys.iterator(); itDip.hasNext();) {
							   DistributionPoint dip = (DistributionPoint) itDip.next();
							   if (((ArrayList) allWePerDip.get(dip)).contains(wEmp)) {
								 	ArrayList ar = new ArrayList();
								   ar.add(wEmp);
								   oneWEmpPerDip.put(dip, ar);
							   }
							}
						}	// if
						ArrayList sqLinesCopy = new ArrayList(sqLines.size());
						sqLinesCopy.addAll(sqLines);
						
						// Process period up to end range year week correction						
						createRENTInAdvanceInvoiceLinesFromSQItem(proxyPL, logProcessing, invoiceHeader, startDate, plpc, wEmp, sqItemLinesForAdvance, oneWEmpPerDip, deliveredAmtIncludingNoChargeCC, startYearCorrections, startWeekCorrections, endYearCorrections, endWeekCorrections, priceLists, sizesInvoicedPerCPFM);
						
						// process rent in arrear AFTER correction period end up to end date invoice
						if (invoiceHeader.getInvoiceFrequency().getID() != 112L &&
								ABSUtil.compareSQLDates(endDateCorrections, invoiceHeader.getEndDate()) < 0) {
							Date nextDateAfterEndDateCorrections = ABSUtil.getDatePlusDays(endDateCorrections, 1);
							showDebugMessage(proxyPL, logProcessing, 4, new StringBuilder().append("Calculate rent in arrear between end date correction period (")
							.append(nextDateAfterEndDateCorrections).append(") and end date invoice (").append(invoiceHeader.getEndDate()).append(") ").toString());
							
							createRENTInArrearInvoiceLinesFromSQItem(proxyPL, logProcessing, invoiceHeader,
									nextDateAfterEndDateCorrections, plpc, wEmp, sqLinesCopy,
									deliveredAmtIncludingNoChargePerPrice, allActiveRENTPricesPerDate);
							
						}
					}
				}
				return;
			}

			// Determine the rent in advance for period up to start date correction
			// Calculate rent in arrear for period between end range correction and end date invoice
			if (invoiceHeader.getNextPeriodStartDate() == null) {
				// Process rent in arrear based on sq items
				createRENTInArrearInvoiceLinesFromSQItem(proxyPL, logProcessing, invoiceHeader, startDate, plpc, null,
						sqLines, deliveredAmtIncludingNoChargePerPrice, allActiveRENTPricesPerDate);
			} else {
				// process rent in advance
				if (lastYearSQItemsInCirculation <= 0 || lastWeekSQItemsInCirculation <= 0) {
					showDebugMessage(proxyPL, logProcessing, 4,
							"No RENT in advance generated based SQItemInCirculation, no Status Quo found in selected past period! ");
				}

				ArrayList sqLinesCopy = new ArrayList(sqLines.size());
				sqLinesCopy.addAll(sqLines);
				
				// Process period up to end range year week correction						
				createRENTInAdvanceInvoiceLinesFromSQItem(proxyPL, logProcessing, invoiceHeader, startDate, plpc, null, sqItemLinesForAdvance, allWePerDip, deliveredAmtIncludingNoChargeCC, startYearCorrections, startWeekCorrections, endYearCorrections, endWeekCorrections, priceLists, sizesInvoicedPerCPFM);
				
				// process rent in arrear AFTER correction period end up to end date invoice
				if (invoiceHeader.getInvoiceFrequency().getID() != 112L &&
						ABSUtil.compareSQLDates(endDateCorrections, invoiceHeader.getEndDate()) < 0) {
					Date nextDateAfterEndDateCorrections = ABSUtil.getDatePlusDays(endDateCorrections, 1);
					showDebugMessage(proxyPL, logProcessing, 4, new StringBuilder().append("Calculate rent in arrear between end date correction period (")
					.append(endDateCorrections).append(") and end date invoice (").append(invoiceHeader.getEndDate()).append(") ").toString());
					
					createRENTInArrearInvoiceLinesFromSQItem(proxyPL, logProcessing, invoiceHeader,
							nextDateAfterEndDateCorrections, plpc, null, sqLinesCopy,
							deliveredAmtIncludingNoChargePerPrice, allActiveRENTPricesPerDate);
					
				}
			}
		}
		else if (plpc.getInventoryBillingType() == 2 && invoiceHeader.getCustomer().getGarmentRentSpecification() == 4) {
			if (lastYearSQItemsInCirculation <= 0 || lastWeekSQItemsInCirculation <= 0) {
				showDebugMessage(proxyPL, logProcessing, 4,
						"No RENT in advance generated based SQItemInCirculation, no Status Quo found in selected past period! ");
			}

			ArrayList sqLinesCopy = new ArrayList(sqLines.size());
			sqLinesCopy.addAll(sqLines);
			
			// Process period up to end range year week correction						
			createRENTInAdvanceInvoiceLinesFromSQItem(proxyPL, logProcessing, invoiceHeader, startDate, plpc, null, sqItemLinesForAdvance, allWePerDip, deliveredAmtIncludingNoChargeCC, startYearCorrections, startWeekCorrections, endYearCorrections, endWeekCorrections, priceLists, sizesInvoicedPerCPFM, true);
			
			// process rent in arrear with max inventory
			if (invoiceHeader.getInvoiceFrequency().getID() != 112L &&
					ABSUtil.compareSQLDates(endDateCorrections, invoiceHeader.getEndDate()) < 0) {
				ABSUtil.getDatePlusDays(endDateCorrections, 1);
				showDebugMessage(proxyPL, logProcessing, 4, new StringBuilder().append("Calculate rent in arrear between end date correction period (")
				.append(endDateCorrections).append(") and end date invoice (").append(invoiceHeader.getEndDate()).append(") ").toString());
				
				createRENTInArrearInvoiceLinesFromSQItem_MaxInv(proxyPL, logProcessing, invoiceHeader,
						startDate, plpc, null, sqLines,
						deliveredAmtIncludingNoChargePerPrice, allActiveRENTPricesPerDate);
				
			}
		}
		else if (plpc.getInventoryBillingType() == 4 && invoiceHeader.getNextPeriodStartDate() == null) {
			createRENTInArrearInvoiceLinesFromSQItem(proxyPL, logProcessing, invoiceHeader, startDate, plpc, null,
					sqLines, deliveredAmtIncludingNoChargePerPrice, allActiveRENTPricesPerDate, true);
		}
	} // createRENTInvoiceLinesFromSQItem

	/**
	 * Rent in arrear based on status quo items; delegates to the full variant with the last flag set to false.
	 * @param proxyPL 
	 * @param logProcessing 
	 * @param invoiceHeader 
	 * @param startDate 
	 * @param plpc 
	 * @param wEmp 
	 * @param sqLines 
	 * @param deliveredAmtIncludingNoChargePerPrice 
	 * @param allActiveRENTPricesPerDate 
	 */
	private void createRENTInArrearInvoiceLinesFromSQItem(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader, Date startDate,
			ProductListPerCustomer plpc, WearerEmployment wEmp, ArrayList sqLines,
			Hashtable deliveredAmtIncludingNoChargePerPrice, Hashtable allActiveRENTPricesPerDate)
	throws ServerArchipelException {
		createRENTInArrearInvoiceLinesFromSQItem(proxyPL, logProcessing, invoiceHeader, startDate, plpc, wEmp, sqLines, deliveredAmtIncludingNoChargePerPrice, allActiveRENTPricesPerDate, false);
	}
	
}
