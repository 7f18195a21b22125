package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.scan.RepairHistory;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/*
 * Class that implements the direct invoicing mechanism.
 */
@Service
@Scope(value = "prototype")
@Deprecated
public class InvoiceDirectGenerator extends AbstractInvoiceGenerator_OldMechanism {
	
	// Objects
	private ScheduledProcessLogFile	logProcessing				= null;
	
	/**
	 * Reduce repl price
	 * @param wInv the previous replacement details
	 */
	protected boolean reduceReplacementPrice(final WearerInventory wInv) {
		
		// only for WMU
		if(!forCompanyWMU)
			return false;
		
		// only if DateInActive is more than 90 days after DateActive
		if(ABSUtil.compareSQLDates(wInv.getDateInActive(), ABSUtil.getDatePlusDays(wInv.getDateActive(), 90)) <= 0)
			return false;
		
		return true;
	}
	/**
	 * Set status of the repair history lines retreived
	 * @param lastRHs list of repair history
	 * @param status status of the repair
	 */
	private void setStatusForLastRHLines(final ArrayList lastRHs, final int status) {
		// A null or empty list is ignored; otherwise every entry must be a RepairHistory.
		if(lastRHs != null && lastRHs.size() > 0) {
			for(final Iterator it = lastRHs.iterator(); it.hasNext();) {
				final RepairHistory lastRH = (RepairHistory)it.next();
				lastRH.setStatus(status);
			}			
		}
	}
	/**
	 * for sorting the wearer inventory list.  
	 */
	protected static class MyWearerInventoryComparator implements Comparator {
		@Override
		public int compare(final Object o1, final Object o2) {
			final WearerInventory wi1 = (WearerInventory)o1;
			final WearerInventory wi2 = (WearerInventory)o2;
			// Sort order: "Y" first, then "N", then null last. Other pairs compare as equal.
			if("Y".equals(wi1.getReplStillToBeCharged()) && !"Y".equals(wi2.getReplStillToBeCharged()))
				return -1;
			// Within the non-"Y" entries, "N" comes before null.
			if("N".equals(wi1.getReplStillToBeCharged()) && wi2.getReplStillToBeCharged() == null)
				return -1;
			// A null flag sorts after any non-null flag.
			if(wi1.getReplStillToBeCharged() == null && wi2.getReplStillToBeCharged() != null)
				return 1;
			// "N" sorts after "Y", the mirror case of the first check.
			if("N".equals(wi1.getReplStillToBeCharged()) && "Y".equals(wi2.getReplStillToBeCharged()))
				return 1;
			return 0;
		}
	}
	/**
	 * Easycare charges
	 * @throws ServerArchipelException 
	 */
	private int createEasyCareLines(ProxyCallbackProgressListener proxyPL, 
			                        final Customer customer, 
			                        final ProductListPerCustomer plpc, 
			                        final InvoiceHeader invoiceHeader,
			                        int lastLineNumber, 
			                        final ArrayList specialCharges,
			                        final Hashtable custSpecChargeAmounts) throws ServerArchipelException {

		int invInCirc = 0;
		// A breakdown value of 0 bills one easycare line for the whole customer product, size and
		// finishing method; any other value bills one line per wearer employment from the
		// inventory list.
		if(customer.getInvWearerBreakdown() == 0) {
			// Only merchandise type 2 is queried, so for any other type invInCirc stays 0 and no
			// easycare line is created.
			if(plpc.getProduct().getTypeOfMerchandise() == 2) {
				if(invoiceInsuranceMethod == 1) {
					invInCirc = pdWearerInventory.getInventoryForCustomerProductSizeFM(customer.getID(),
																					   plpc.getProduct().getID(),
																					   plpc.getSizeDefinition().getID(),
																					   plpc.getFinishingMethod().getID(),
																					   invoiceHeader.getInvoiceDate(),
																					   false,
																					   false,
																					   -1);
				}
				else {
					invInCirc = pdWearerInventory.getInventoryForCustomerProductSizeFM(customer.getID(),
																					   plpc.getProduct().getID(),
																					   plpc.getSizeDefinition().getID(),
																					   plpc.getFinishingMethod().getID(),
																					   invoiceHeader.getInvoiceDate(),
																					   true,
																					   false,
																					   -1);
				}
			}
			// A zero circulating quantity produces no line, so lastLineNumber is returned
			// unchanged.
			if(invInCirc != 0) {
				showDebugMessage(proxyPL, logProcessing, 3, "Create easycare line, qty =" + invInCirc);
				lastLineNumber = createInsuranceLine_PricePerCustomer(proxyPL, invInCirc,
																	customer,
																	invoiceHeader,
																	specialCharges,
						    										custSpecChargeAmounts,
																	lastLineNumber,
						    		  								plpc);
			}
		}
		else {
			ArrayList arResult = null;
			if(plpc.getProduct().getTypeOfMerchandise() == 2) {
				if(invoiceInsuranceMethod == 1) {
					arResult = pdWearerInventory.getInventoryForCustomerProductSizeFM(customer.getID(),
																					  plpc.getProduct().getID(),
																					  plpc.getSizeDefinition().getID(),
																					  plpc.getFinishingMethod().getID(),
																					  invoiceHeader.getInvoiceDate(),
																					  false);
				}
				else {
					arResult = pdWearerInventory.getInventoryForCustomerProductSizeFM(customer.getID(),
																					  plpc.getProduct().getID(),
																					  plpc.getSizeDefinition().getID(),
																					  plpc.getFinishingMethod().getID(),
																					  invoiceHeader.getInvoiceDate(),
																					  true);
				}
			}
			// A null or empty result, such as for merchandise other than type 2, creates no lines.
			if(arResult != null && arResult.size() > 0) {
				for(final Iterator it = arResult.iterator(); it.hasNext();) {
					final WearerInventory winv = (WearerInventory)it.next();
					// Wearers with nothing in circulation are skipped, so line numbers are used
					// only for lines that are actually billed.
					if(winv.getCircInventory() != 0) {
						showDebugMessage(proxyPL, logProcessing, 3, "Create easycare line, qty =" + winv.getCircInventory());
						lastLineNumber = createInsuranceLine_PricePerCustomer(proxyPL, winv.getCircInventory(),
																			  customer,
																			  invoiceHeader,
																			  specialCharges,
							    										      custSpecChargeAmounts,
																			  lastLineNumber,
							    		  									  plpc,
							    		  									  winv.getWearerEmployment());
					}										
				}				
			}
		}
		return lastLineNumber;
	}
	/**
	 * Create a statement fee line
	 * @throws ServerArchipelException 
	 */
	private InvoiceLineVarious createStatementFeeLine(final InvoiceHeader invoiceHeader,
			                                          final int lastLineNumber) throws ServerArchipelException {
		
		// Line type 33 is the statement fee. Its description is looked up in the plant language
		// first.
		final InvoiceLineType invoiceLineTypeStatementFee = invoiceLineTypes[33];
		String lineTypeDescription = pdInvoiceLineType.getDescriptionByType(33, 
																			session.getCurrentBusinessUnit().getPlant().getLanguage().getID());
		// An empty description in the plant language falls back to the bill-to customer's
		// language.
		if("".equals(lineTypeDescription))
			lineTypeDescription = pdInvoiceLineType.getDescriptionByType(33,
																			invoiceHeader.getBillToCustomer().getLanguage().getID());		
		double price = 0.0;
		IPOPrice ipoPrice = null;
		// A debtor-specific statement handling price takes precedence. If none is set or found,
		// the plant price is used, and with no price at all the fee is 0.0.
		if(invoiceHeader.getDebtor().getCustomerBillingInfo().isSpecStatementHandlingPrice())
			ipoPrice = pdCustomerStmtHandlingPrice.getActualPrice(invoiceHeader.getDebtor().getID(), invoiceHeader.getInvoiceDate());
		if(ipoPrice == null)
			ipoPrice = pdPlantStmtHandlingPrice.getActualPrice(session.getCurrentBusinessUnit().getPlant().getID(), invoiceHeader.getInvoiceDate());
		if(ipoPrice != null)
			price = ipoPrice.getPrice();
		final InvoiceLineVarious invoiceLine = new InvoiceLineVarious();
		invoiceLine.setInvoiceHeader(invoiceHeader);
		invoiceLine.setInvoiceLineType(invoiceLineTypeStatementFee);
		invoiceLine.setInvoiceLineSubType(0L);
		invoiceLine.setCode("-");
		invoiceLine.setDescription(lineTypeDescription);
		invoiceLine.setBilledQty(1);
		invoiceLine.setPrice(price);
		invoiceLine.setAmount(price);
		invoiceLine.setSubjectToMinimum(invoiceLineTypeStatementFee.isIncludeInMinimumCalc());
		invoiceLine.setTaxType(invoiceLineTypeStatementFee.getTaxType());
		invoiceLine.setTaxGroup(getTaxGroup(invoiceHeader.getCustomer(), 4, 33L));
		invoiceLine.setProcessingBusinessUnit(session.getCurrentBusinessUnit());
		// A purchase order is looked up only when contract POs are used and the line type asks for
		// the PO check.
		if(hasContractPO) {
			if(invoiceLine.getInvoiceLineType().isIncludePOCheck()) {
				getPurchaseOrder(invoiceLine);
			}			
		}
		// The given number is used as is, not incremented, so the caller must pass the number this
		// line should carry.
		invoiceLine.setLineNumber(lastLineNumber);
		return invoiceLine;
	}
	/**
	 * Budget protection lines
	 * @throws ServerArchipelException 
	 */
	private int createBudgetProtectionLines(ProxyCallbackProgressListener proxyPL, 
			                                final Customer customer,
			                                final ProductListPerCustomer plpc,
			                                final InvoiceHeader invoiceHeader, 
			                                int lastLineNumber,
			                                final ArrayList specialCharges,
			                                final Hashtable custSpecChargeAmounts) throws ServerArchipelException {
		
		int invInCirc = 0;
		// Merchandise type 1 is billed from rental quantities as material maintenance (type 0). It
		// needs a positive customer percentage, a billing method other than 1, and a product
		// percentage that is either -999 or positive.
		if(plpc.getProduct().getTypeOfMerchandise() == 1 && 
		   customer.getCustomerBudgetProtection().getMaterialMaintenacePercentage() > 0 &&
		   plpc.getBillingMethod() != 1 &&
		   (plpc.getPlpcBudgetProtection().getMmpSpecificPercentage() == -999 || plpc.getPlpcBudgetProtection().getMmpSpecificPercentage() > 0)) {
			invInCirc = pdRentalQuantityAdjustment.getRentAmountPerPLPCustomer(customer.getID(),
																			   plpc.getProduct().getID(),
																			   plpc.getSizeDefinition().getID(),
																			   plpc.getFinishingMethod().getID(),
																			   invoiceHeader.getInvoiceDate(),
																			   -1L,
																			   -1,
																			   false,
																			   true,
																			   true);
			if(invInCirc != 0) {
				lastLineNumber = createBudgetProtectionLine(proxyPL, invInCirc,
				   		 			                        customer,
				   		 			                        invoiceHeader,
				   		 			                        specialCharges,
				   		 			                        custSpecChargeAmounts,
				   		 			                        lastLineNumber,
				   		 			                        plpc,
				   		 			                        0);
			}
		}
		else if(plpc.getProduct().getTypeOfMerchandise() == 2) {
		   	// Each enabled budget protection kind gets its own line. j is passed on as
		   	// budgetProtectionType: 1 maintenance, 2 setup, 3 loss, 4 repair.
		   	for(int j=1;j<=4;j++) {
		   		if((j == 2 && plpc.getPlpcBudgetProtection().isGarmentSetup()) ||
		   	       (j == 1 && plpc.getPlpcBudgetProtection().isGarmentMaintenance()) ||
		   	       (j == 3 && plpc.getPlpcBudgetProtection().isGarmentLoss()) ||
		   	       (j == 4 && plpc.getPlpcBudgetProtection().isGarmentRepair())) {
		   	   		invInCirc = pdWearerInventory.getInventoryForCustomerProductSizeFM(customer.getID(),
		   	   																		   plpc.getProduct().getID(),
		   	   																		   plpc.getSizeDefinition().getID(),
		   	   																		   plpc.getFinishingMethod().getID(),
		   	   																		   invoiceHeader.getInvoiceDate(),
		   	   																		   false,
		   	   																		   true,
		   	   																		   j);
		   	   		if(invInCirc != 0) {
		   	   			lastLineNumber = createBudgetProtectionLine(proxyPL, invInCirc,
		   	   		 			                                    customer,
		   	   		 			                                    invoiceHeader,
		   	   		 			                                    specialCharges,
		   	   		 			                                    custSpecChargeAmounts,
		   	   		 			                                    lastLineNumber,
		   	   		 			                                    plpc,
		   	   		 			                                    j);
		   	   		}
		   		}
		   	}				
		}
		return lastLineNumber;
	}
	/**
	 * Create budget protection line
	 */
	protected int createBudgetProtectionLine(ProxyCallbackProgressListener proxyPL, 
											 final int invInCirc,
		 			                         final Customer customer,
		 			                         final InvoiceHeader invoiceHeader,
		 			                         final ArrayList specialCharges, 
		 			                         final Hashtable custSpecChargeAmounts,
		 			                         int lastLineNumber,
		 			                         final ProductListPerCustomer plpc,
		 			                         int budgetProtectionType) throws ServerArchipelException {
		// -999 marks "no price found" and is passed on to createProductInvoiceLine unchanged when
		// neither branch finds a price.
		Double price = -999d;
		if(budgetProtectionType == 0 && plpc.getCurrentPriceValue(2) != -999d) {
			// A product percentage of -999 means the product inherits the customer's material
			// maintenance percentage. For example, a price of 10.00 at 5 percent gives 0.50,
			// rounded to the currency's decimals.
			if(plpc.getPlpcBudgetProtection().getMmpSpecificPercentage() == -999d)
				price = plpc.getCurrentPriceValue(2) * customer.getCustomerBudgetProtection().getMaterialMaintenacePercentage() / 100d;
			else
				price = plpc.getCurrentPriceValue(2) * plpc.getPlpcBudgetProtection().getMmpSpecificPercentage() / 100d;
			price = ABSUtil.round(price, invoiceHeader.getCurrency().getDecimals());
		}
		else if(budgetProtectionType > 0) {
			// Types 1 to 4 use a stored budget protection price per customer, product and size
			// instead of a percentage.
			final GenericPrice gwp = pdPrices.findBudgetProtectionPrice(customer.getID(),
																	    plpc.getProduct().getID(),
																	    plpc.getSizeDefinition().getID(),
																	    budgetProtectionType,
																	    invoiceHeader.getInvoiceDate());
			price = gwp == null ? -999d : gwp.getPrice();
		}
		final ArrayList infoForInsuranceLine = getInfoForInsurance(invoiceHeader.getCustomer().getLanguage(),
				                                                   budgetProtectionType, 
				                                                   0);
		// The first element of the insurance info list holds the line subtype as an Integer.
		final int invLineSubType = ((Integer)infoForInsuranceLine.get(0)).intValue();

		showDebugMessage(proxyPL, logProcessing, 3, "Create invLineSubType " + invLineSubType + " line, qty =" + invInCirc);
		final TaxGroup taxGroup = getTaxGroup(customer, 2, plpc.getProduct().getID());
		final InvoiceLineProduct invLineProduct = createProductInvoiceLine(proxyPL, invoiceLineTypes[11],
																		invoiceHeader,
		                                                                plpc.getProduct(),
																		plpc.getSizeDefinition(),
																		plpc.getFinishingMethod(),
																		plpc.getCustomCode(),
																		plpc.getCustomDescription(),
																		plpc.getBillingMethod(),
																		0,
																		price.doubleValue(),
																		0,
																		0,
																		invInCirc,
																		invInCirc,
																		true,
																		taxGroup,
																		null,
																		specialCharges,
																		custSpecChargeAmounts,
																		0,
																		plpc.getProcessBU_ID(),
																		plpc);
		// The number is incremented before it is assigned, so callers pass the previous last
		// number and get back the number just used.
		lastLineNumber++;
		invLineProduct.setLineNumber(lastLineNumber);
		invoiceHeader.getInvoiceLines().add(invLineProduct);
		// The subtype is set after the line is added to the header; the line object in the list is
		// the one being changed.
		invLineProduct.setInvoiceLineSubType(invLineSubType);
		return lastLineNumber;
	}
	/**
	 * Custom garment charge line
	 * @throws ServerArchipelException 
	 */
	private InvoiceLineProduct createCustomGarmentChargeLine(ProxyCallbackProgressListener proxyPL, 
										            		 final Customer customer,
										            		 final InvoiceHeader invoiceHeader,
										            		 final ArrayList specialCharges,
										            		 final Hashtable custSpecChargeAmounts,
										            		 final int billedQty, 
										            		 final ProductListPerCustomer plpc,
										            		 final WearerInventory wInventory) throws ServerArchipelException {
		
		final TaxGroup taxGroup = getTaxGroup(customer, 2, plpc.getProduct().getID());
		Double price = -999d;
		// The weekly charge is the type 3 price spread over the residual value scheme's
		// calculation weeks; for example, 52.00 over 26 weeks gives 2.00. Zero weeks or a -999
		// price leaves the -999 marker and avoids dividing by zero.
		if(plpc.getCurrentPriceValue(3) != -999d && plpc.getResidualValueScheme().getCalculationWeeks() != 0)
			price = ABSUtil.round(plpc.getCurrentPriceValue(3)/plpc.getResidualValueScheme().getCalculationWeeks(),
					             invoiceHeader.getCurrency().getDecimals());
		InvoiceLineProduct invoiceLine = createProductInvoiceLine(proxyPL, invoiceLineTypes[34],
																		invoiceHeader, 
																            	plpc.getProduct(),
																            	wInventory.getSizeDefinition(),  
																            	plpc.getFinishingMethod(),
																            	plpc.getCustomCode(),
																            	plpc.getCustomDescription(),
																            	plpc.getBillingMethod(),
																            	0,
																            	price.doubleValue(),
																            	0,
																            	0,
																            	billedQty,
																            	billedQty,
																            	true,
																            	taxGroup,
																            	null,
																            	specialCharges,
																            	custSpecChargeAmounts,
																            	0,
																                true,
																            	plpc.getProcessBU_ID(),
																            	plpc);
		invoiceLine.setWearerEmployment(wInventory.getWearerEmployment());
		// Contract PO references are copied from the inventory record only when contract POs are
		// in use.
		if(hasContractPO) {
			invoiceLine.setContractPOLine(wInventory.getContractPurchaseOrderLine());
			invoiceLine.setContractPO(wInventory.getContractPurchaseOrder());
		}
		// The tax type of line type 34 is set after the line has been created.
		invoiceLine.setTaxType(invoiceLineTypes[34].getTaxType());
		return invoiceLine;
	}
    /**
     * Calculate the quantity invoiced on the extended lines
     *
     * @param invoiceHeader the invoice whose lines are summed
     * @return the summed billed quantity
     */
	private double calculateQtyInvoiced(final InvoiceHeader invoiceHeader) {

		// Only extended lines are counted. An invoice with no such lines gives 0.
		final double qty = invoiceHeader.getInvoiceLines().stream()
				.filter(t -> ((InvoiceLine) t).isExtend())
				.mapToDouble(t -> ((InvoiceLine) t).getBilledQty())
				.sum();

		return qty;
	}

}
