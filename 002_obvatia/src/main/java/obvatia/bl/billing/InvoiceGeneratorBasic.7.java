package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.SQItemInCirculation;
import obvatia.bl.garment.SQMatInCirculation;
import obvatia.bl.garment.SQSetInCirculation;
import obvatia.bl.garment.WearerEmployment;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

@Deprecated
public class InvoiceGeneratorBasic extends AbstractInvoiceGenerator_OldMechanism {

	/**
	 * Returns the summed billed quantity of the activities after rounding each to the given
	 * decimals. Amounts are rewritten only when updateAmounts is set and price is not the -999
	 * missing-price marker; a priceFactor of zero or less is treated as 1 to avoid dividing by
	 * zero.
	 */
	protected double processInvoiceLineActivitiesPerProc(ArrayList invoiceLineActivitiesPerProcBU, double price, double discount, int decimals, boolean updateAmounts, int priceFactor, boolean useOldAmount, InvoiceHeader invoiceHeader, int invoiceLineType) {
		double quantity = 0;
		
		if(priceFactor <= 0) priceFactor = 1; 
		
		for (Iterator it = invoiceLineActivitiesPerProcBU.iterator(); it.hasNext();) {
			InvoiceLineActivity ilA = (InvoiceLineActivity) it.next();
			ilA.setBilledQty(ABSUtil.round(ilA.getBilledQty(),decimals));
			if (updateAmounts && price != -999) {
				double coeff = 1;
				// The coefficient is looked up again for every activity although it depends only
				// on the header and line type.
				coeff=getCoefficientCalculation(invoiceHeader,invoiceLineType);
				// Amount = price * coefficient / priceFactor * base * (100 - discount) / 100,
				// where the base is the old amount when useOldAmount is set, else the billed
				// quantity. Example: price 2.0, coeff 1, factor 1, qty 10, discount 5 gives 19.0.
				double amount = ABSUtil.round((((price*coeff) / priceFactor) * (useOldAmount ? ilA.getAmount() : ilA.getBilledQty()) * (100 - discount) / 100),decimals);
				ilA.setAmount(amount);
			}
			quantity += ilA.getBilledQty();
		}
		
		return quantity;
	}

	protected Hashtable mergeInvoiceLineActivitiesLines(Hashtable invoicelineActivitiesPerProcBU_PerPricePerSize) {
		// A null input gives null; an empty table also gives null because no bucket becomes the
		// accumulator.
		if(invoicelineActivitiesPerProcBU_PerPricePerSize == null) return null;
		Hashtable invoicelineActivitiesPerProcBU_PerPriceCummulated = null;
		// The first size bucket's table is reused as the accumulator itself, so it is modified in
		// place by the merges that follow. Every other bucket is folded into it by price key.
		// Hashtable key order decides which bucket becomes the accumulator.
		for (Iterator it = invoicelineActivitiesPerProcBU_PerPricePerSize.keySet().iterator(); it.hasNext();) {
			ObjectKeyValueForSDL objectKeyValueForSDL = (ObjectKeyValueForSDL) it.next();
			if(invoicelineActivitiesPerProcBU_PerPriceCummulated == null) {
				invoicelineActivitiesPerProcBU_PerPriceCummulated = (Hashtable) invoicelineActivitiesPerProcBU_PerPricePerSize.get(objectKeyValueForSDL);
			} else {
				Hashtable invoicelineActivitiesPerProcBUPerPriceS = (Hashtable) invoicelineActivitiesPerProcBU_PerPricePerSize.get(objectKeyValueForSDL);
				for (Iterator itPrice = invoicelineActivitiesPerProcBUPerPriceS.keySet().iterator(); itPrice.hasNext();) {
					KeyStructure key = (KeyStructure) itPrice.next();
					for (Iterator itBU = ((ArrayList) invoicelineActivitiesPerProcBUPerPriceS.get(key)).iterator(); itBU.hasNext(); ) {
						InvoiceLineActivity ilA = (InvoiceLineActivity) itBU.next();
						insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(invoicelineActivitiesPerProcBU_PerPriceCummulated, ilA.getProcessingBusinessUnit(), ilA.getYear(), ilA.getWeek(), ilA.getBilledQty(), 
								ilA.getAmount(), key.getPrice().doubleValue(), key.getBudget(), ilA.getCostCenter());
					}
				}
			}
		}
		return invoicelineActivitiesPerProcBU_PerPriceCummulated;
	}

	/**
	 * Collects distinct distribution points of item or mat lines matching the product, finishing
	 * method and size, where a size code of "*" on the customer product matches any size. Returns
	 * null for a null or empty list, and null as soon as any line is of another type.
	 */
	protected ArrayList getAllDistributionPoints(ProductListPerCustomer plpc, ArrayList sqLines) {
		ArrayList allDIPs = new ArrayList();
		DistributionPoint dip = null;
		PersistentObject po = null;
		if(sqLines == null || sqLines.size() <= 0) return null;
		
		for (Iterator it = sqLines.iterator(); it.hasNext();) {
			po = (PersistentObject) it.next();
			boolean recordOK = false;
			if(po instanceof SQItemInCirculation) {
				dip = ((SQItemInCirculation) po).getDistributionPoint();
				// A null line fails the instanceof tests and so makes the whole result null here,
				// unlike the variants that skip nulls.
				recordOK = ((SQItemInCirculation) po).getProduct().equals(plpc.getProduct()) && ( ((SQItemInCirculation) po).getSizeDefinition().equals(plpc.getSizeDefinition()) || plpc.getSizeDefinition().getCode().equals("*") ) && ((SQItemInCirculation) po).getFinishingMethod().equals(plpc.getFinishingMethod());
			} else if(po instanceof SQMatInCirculation) {
				dip = ((SQMatInCirculation) po).getDistributionPoint();
				recordOK = ((SQMatInCirculation) po).getProduct().equals(plpc.getProduct()) && ( ((SQMatInCirculation) po).getSizeDefinition().equals(plpc.getSizeDefinition()) || plpc.getSizeDefinition().getCode().equals("*") ) && ((SQMatInCirculation) po).getFinishingMethod().equals(plpc.getFinishingMethod());
			} else return null;
			
			if(recordOK && !allDIPs.contains(dip)) allDIPs.add(dip);
		}
		return allDIPs;
	}

	/**
	 * Maps each matching distribution point to its distinct wearer employments. Mat lines have no
	 * wearer, so their points appear with an empty list.
	 */
	protected Hashtable getAllWearersEmpPerDistP(ProductListPerCustomer plpc, ArrayList sqLines) {
		Hashtable allDIPWEs = new Hashtable();
		DistributionPoint dip = null;
		WearerEmployment we = null;
		PersistentObject po = null;
		if(sqLines == null || sqLines.size() <= 0) return null;
		
		for (Iterator it = sqLines.iterator(); it.hasNext();) {
			po = (PersistentObject) it.next();
			if(po == null) continue;
			boolean recordOK = false;
			we = null;
			if(po instanceof SQItemInCirculation) {
				dip = ((SQItemInCirculation) po).getDistributionPoint();
				we = ((SQItemInCirculation) po).getWearerEmployment();
				recordOK = ((SQItemInCirculation) po).getProduct().equals(plpc.getProduct()) && ( ((SQItemInCirculation) po).getSizeDefinition().equals(plpc.getSizeDefinition()) || plpc.getSizeDefinition().getCode().equals("*") ) && ((SQItemInCirculation) po).getFinishingMethod().equals(plpc.getFinishingMethod());
			} else if(po instanceof SQMatInCirculation) {
				dip = ((SQMatInCirculation) po).getDistributionPoint();
				recordOK = ((SQMatInCirculation) po).getProduct().equals(plpc.getProduct()) && ( ((SQMatInCirculation) po).getSizeDefinition().equals(plpc.getSizeDefinition()) || plpc.getSizeDefinition().getCode().equals("*") ) && ((SQMatInCirculation) po).getFinishingMethod().equals(plpc.getFinishingMethod());
			} else return null;
			
			ArrayList wePerDp = new ArrayList ();
			// A point is added only for a matching line, so the lookup in the next step is
			// non-null whenever recordOK holds.
			if(recordOK && !allDIPWEs.containsKey(dip)) {
				allDIPWEs.put(dip, wePerDp);
			}
				
			if(recordOK &&  we != null && !((ArrayList)allDIPWEs.get(dip)).contains(we)) ((ArrayList) allDIPWEs.get(dip)).add(we);
		}
		return allDIPWEs;
	}

	/**
	 * Only item lines are accepted here; a mat or set line makes the result null. Null entries are
	 * skipped and lines without a wearer are ignored.
	 */
	protected ArrayList getAllWearerEmployments(ProductListPerCustomer plpc, ArrayList sqLines) {
		if(sqLines == null || sqLines.size() <= 0) return null;
		ArrayList allWearerEmployments = new ArrayList();
		WearerEmployment we = null;
		PersistentObject po = null;
		
		for (Iterator it = sqLines.iterator(); it.hasNext();) {
			po = (PersistentObject) it.next();
			boolean recordOK = false;
			if(po == null) continue;
			
			if(po instanceof SQItemInCirculation) {
				we = ((SQItemInCirculation) po).getWearerEmployment();
				recordOK = ((SQItemInCirculation) po).getProduct().equals(plpc.getProduct()) && ( ((SQItemInCirculation) po).getSizeDefinition().equals(plpc.getSizeDefinition()) || plpc.getSizeDefinition().getCode().equals("*") ) && ((SQItemInCirculation) po).getFinishingMethod().equals(plpc.getFinishingMethod());
			} else return null;
			
			if(recordOK && we != null && !allWearerEmployments.contains(we)) allWearerEmployments.add(we);
		}
		return allWearerEmployments;
	}

	/**
	 * Set variant: matches on changesPerWeek instead of finishing method. Any non-set line,
	 * including a null one, gives null.
	 */
	protected ArrayList getAllDistributionPoints(ProductListPerCustomer plpc, ArrayList sqLines, int changesPerWeek) {
		if(sqLines == null || sqLines.size() <= 0) return null;
		ArrayList allDIPs = new ArrayList();
		DistributionPoint dip = null;
		PersistentObject po = null;
		
		for (Iterator it = sqLines.iterator(); it.hasNext();) {
			po = (PersistentObject) it.next();
			boolean recordOK = false;
			
			if(po instanceof SQSetInCirculation) {
				dip = ((SQSetInCirculation) po).getDistributionPoint();
				recordOK = ((SQSetInCirculation) po).getProduct().equals(plpc.getProduct()) && (((SQSetInCirculation) po).getSizeDefinition().equals(plpc.getSizeDefinition()) || plpc.getSizeDefinition().getCode().equals("*")) && ((SQSetInCirculation) po).getChangesPerWeek()	== changesPerWeek;
			} else return null;
			
			if(recordOK && !allDIPs.contains(dip)) allDIPs.add(dip);
		}
		return allDIPs;
	}

	/**
	 * Set variant of the wearer collection; null entries are skipped, any other non-set line gives
	 * null.
	 */
	protected ArrayList getAllWearerEmployments(ProductListPerCustomer plpc, ArrayList sqLines, int changesPerWeek) {
		if(sqLines == null || sqLines.size() <= 0) return null;
		ArrayList allWearerEmployments = new ArrayList();
		WearerEmployment we = null;
		PersistentObject po = null;
		
		for (Iterator it = sqLines.iterator(); it.hasNext();) {
			po = (PersistentObject) it.next();
			boolean recordOK = false;
			if(po == null) continue;
			
			if(po instanceof SQSetInCirculation) {
				we = ((SQSetInCirculation) po).getWearerEmployment();
				recordOK = ((SQSetInCirculation) po).getProduct().equals(plpc.getProduct()) && (((SQSetInCirculation) po).getSizeDefinition().equals(plpc.getSizeDefinition()) || plpc.getSizeDefinition().getCode().equals("*")) && ((SQSetInCirculation) po).getChangesPerWeek()	== changesPerWeek;
			} else return null;
			
			if(recordOK && we != null && !allWearerEmployments.contains(we)) allWearerEmployments.add(we);
		}
		return allWearerEmployments;
	}

	/**
	 * The price is read at the last day of the week containing the date, one day earlier when
	 * forCompanyLLG is set. The map must be keyed by java.sql.Date values equal to that day.
	 */
	protected double getPriceAtWeekend(Date date, Hashtable pricesPerDate) {
		Date lastDayOfWeek = ABSUtil.getDateLastDayOfWeek(date);
		if(forCompanyLLG) lastDayOfWeek = ABSUtil.getDatePlusDays(lastDayOfWeek, -1); 
		Double dPrice = (Double) pricesPerDate.get(lastDayOfWeek);
		// -999 marks a missing price
		return dPrice != null ? dPrice.doubleValue() : -999;
	}

	/**
	 * Two lines match when both have no special charges, or both have lists of equal size where
	 * the first contains every entry of the second. With duplicates this is not a strict set
	 * equality.
	 */
	protected boolean matchSpecialCharges(InvoiceLine invoiceLine1, InvoiceLine invoiceLine2) {
		if(invoiceLine1.getAllSpecialCharges() == null && invoiceLine2.getAllSpecialCharges() == null) return true;
		if((invoiceLine1.getAllSpecialCharges() == null && invoiceLine2.getAllSpecialCharges() != null) ||  
				(invoiceLine1.getAllSpecialCharges() != null && invoiceLine2.getAllSpecialCharges() == null) || 
				invoiceLine1.getAllSpecialCharges().size() != invoiceLine2.getAllSpecialCharges().size()) return false;
		
		return invoiceLine1.getAllSpecialCharges().containsAll(invoiceLine2.getAllSpecialCharges());
	}
	
	
	/**
	 * Only product lines of type 1 or 2 with no invoice line details may be merged into another
	 * line.
	 */
	protected boolean isCollapsableInvoiceLine(InvoiceLine invoiceLine) {
		if(invoiceLine == null || invoiceLine.getInvoiceLineType() == null) return false;
		if(!(invoiceLine.getInvoiceLineType().getType() == 1 ||
				invoiceLine.getInvoiceLineType().getType() == 2)) return false;
		if (!(invoiceLine instanceof InvoiceLineProduct)) return false;
		if(invoiceLine.getAllInvoiceLineDetails() != null && invoiceLine.getAllInvoiceLineDetails().size() > 0) return false;
		
		return true;
	}
	
	/**
	 * Lines merge only when type, subtype, billing method, finishing method, price, discount, tax
	 * group code and special charges all agree.
	 */
	protected boolean areLinesCollapsable(InvoiceLineProduct invoiceLineCollapsable, InvoiceLineProduct crtInvoiceLine) {
		boolean canBeCollapsed = invoiceLineCollapsable.getInvoiceLineType().equals(crtInvoiceLine.getInvoiceLineType()) && 
			invoiceLineCollapsable.getInvoiceLineSubType() == crtInvoiceLine.getInvoiceLineSubType()  && 
			invoiceLineCollapsable.getBillingMethod() == crtInvoiceLine.getBillingMethod() &&
			invoiceLineCollapsable.getFinishingMethod().equals(crtInvoiceLine.getFinishingMethod()) &&
			invoiceLineCollapsable.getPrice() == crtInvoiceLine.getPrice() &&
			invoiceLineCollapsable.getDiscountPercentage() == crtInvoiceLine.getDiscountPercentage() &&
			((invoiceLineCollapsable.getTaxGroup() == null && crtInvoiceLine.getTaxGroup() == null) || 
					(invoiceLineCollapsable.getTaxGroup() != null && crtInvoiceLine.getTaxGroup() != null && invoiceLineCollapsable.getTaxGroup().getCode().equals(crtInvoiceLine.getTaxGroup().getCode()))) &&
			matchSpecialCharges(invoiceLineCollapsable, crtInvoiceLine);

		// With billing method 1 and per-change pricing, lines in different quantity columns stay
		// separate.
		if (invoiceLineCollapsable.getBillingMethod() == 1  && setPricePerChange && 
				invoiceLineCollapsable.getInvoiceQtyColumn() != crtInvoiceLine.getInvoiceQtyColumn())
			canBeCollapsed = false;

		// For subtype 8, lines whose billed quantities have opposite signs stay separate; a zero
		// product still allows merging.
		if(invoiceLineCollapsable.getInvoiceLineSubType() == 8L &&
				invoiceLineCollapsable.getBilledQty() * crtInvoiceLine.getBilledQty() < 0) 	
			canBeCollapsed = false;
		
		return canBeCollapsed;
	}
	
	
	/**
	 * Merges entries of the second list into the first with the same cost center by summing amount
	 * and quantity; unmatched entries of the second list are appended. Both input lists and the
	 * first list's objects are modified in place.
	 */
	protected ArrayList getCollapsedCostCenterInvoiceLines(ArrayList costCenterInvoiceLines1, ArrayList costCenterInvoiceLines2) {
		ArrayList collapsedCostCenterInvoiceLines = new ArrayList();
		
		for (Iterator it1 = costCenterInvoiceLines1.iterator(); it1.hasNext();) {
			CostCenterInvoiceLine cci1 = (CostCenterInvoiceLine) it1.next();
			boolean ccFound = false;
			// Each first-list entry absorbs at most one entry of the second list; a later
			// duplicate cost center in the second list is appended unmerged.
			for (Iterator it2 = costCenterInvoiceLines2.iterator(); !ccFound && it2.hasNext();) {
				CostCenterInvoiceLine cci2 = (CostCenterInvoiceLine) it2.next();
				if(cci1.getCostCenter().equals(cci2.getCostCenter())) {
					cci1.setAmount(cci1.getAmount() + cci2.getAmount());
					cci1.setQuantity(cci1.getQuantity() + cci2.getQuantity());
					it2.remove();
					ccFound = true;
				}
			}
			collapsedCostCenterInvoiceLines.add(cci1);
		}
		
		collapsedCostCenterInvoiceLines.addAll(costCenterInvoiceLines2);
		
		return collapsedCostCenterInvoiceLines;
	}

	/**
	 * Same merge as for invoice lines, but an entry matches only on cost center together with year
	 * and week.
	 */
	protected ArrayList getCollapsedCostCenterReportLines(ArrayList costCenterReportLines1, ArrayList costCenterReportLines2) {
		ArrayList collapsedCostCenterReportLines = new ArrayList();
		
		for (Iterator it1 = costCenterReportLines1.iterator(); it1.hasNext();) {
			CostCenterReport ccr1 = (CostCenterReport) it1.next();
			boolean ccFound = false;
			for (Iterator it2 = costCenterReportLines2.iterator(); !ccFound && it2.hasNext();) {
				CostCenterReport ccr2 = (CostCenterReport) it2.next();
				if(ccr1.getCostCenter().equals(ccr2.getCostCenter()) && ccr1.getYear() == ccr2.getYear() && ccr1.getWeek() == ccr2.getWeek()) {
					ccr1.setAmount(ccr1.getAmount() + ccr2.getAmount());
					ccr1.setQuantity(ccr1.getQuantity() + ccr2.getQuantity());
					it2.remove();
					ccFound = true;
				}
			}
			collapsedCostCenterReportLines.add(ccr1);
		}
		
		collapsedCostCenterReportLines.addAll(costCenterReportLines2);
		
		return collapsedCostCenterReportLines;
	}

	/**
	 * Null lists are treated as empty. Entries match on year, week and wearer employment, where
	 * two missing wearers also match; only the quantity is summed.
	 */
	protected ArrayList getCollapsedInvoiceLineAdditions(ArrayList invoiceLineAdditions1, ArrayList invoiceLineAdditions2) {
		if(invoiceLineAdditions1 == null) invoiceLineAdditions1 = new ArrayList();
		if(invoiceLineAdditions2 == null) invoiceLineAdditions2 = new ArrayList();
		
		ArrayList collapsedInvoiceLineAdditions = new ArrayList();
		
		for (Iterator it1 = invoiceLineAdditions1.iterator(); it1.hasNext();) {
			InvoiceLineAddition ila1 = (InvoiceLineAddition) it1.next();
			boolean ilaFound = false;
			for (Iterator it2 = invoiceLineAdditions2.iterator(); !ilaFound && it2.hasNext();) {
				InvoiceLineAddition ila2 = (InvoiceLineAddition) it2.next();
				if(ila1.getYear() == ila2.getYear() && 
						ila1.getWeek() == ila2.getWeek() && 
						((ila1.getWearerEmployment() == null && ila2.getWearerEmployment() == null) || 
								(ila1.getWearerEmployment() != null && ila2.getWearerEmployment() != null && ila1.getWearerEmployment().equals(ila2.getWearerEmployment())))) {
					ila1.setQuantity(ila1.getQuantity() + ila2.getQuantity());
					it2.remove();
					ilaFound = true;
				}
			}
			collapsedInvoiceLineAdditions.add(ila1);
		}
		
		collapsedInvoiceLineAdditions.addAll(invoiceLineAdditions2);
		
		return collapsedInvoiceLineAdditions;
	}

	/**
	 * Same fold as for invoice line activities: the first bucket's table is the accumulator and is
	 * changed in place. Unlike that method, a null input throws, and an empty one gives null.
	 */
	protected Hashtable mergeCostCenterReportLines(Hashtable costCenterReportLinesPerPricePerSize) {
		Hashtable costCenterReportLinesPerPriceCummulated = null;
		for (Iterator it = costCenterReportLinesPerPricePerSize.keySet().iterator(); it.hasNext();) {
			ObjectKeyValueForSDL objectKeyValueForSDL = (ObjectKeyValueForSDL) it.next();
			if(costCenterReportLinesPerPriceCummulated == null) {
				costCenterReportLinesPerPriceCummulated = (Hashtable) costCenterReportLinesPerPricePerSize.get(objectKeyValueForSDL);
			} else {
				Hashtable costCenterReportLinesPerPriceS = (Hashtable) costCenterReportLinesPerPricePerSize.get(objectKeyValueForSDL);
				for (Iterator itPrice = costCenterReportLinesPerPriceS.keySet().iterator(); itPrice.hasNext();) {
					KeyStructure key = (KeyStructure) itPrice.next();
					for (Iterator itCostCenterReport = ((ArrayList) costCenterReportLinesPerPriceS.get(key)).iterator(); itCostCenterReport.hasNext(); ) {
						CostCenterReport costCenterReport = (CostCenterReport) itCostCenterReport.next();
						insertOrUpdateCostCenterReportHTBudget(costCenterReportLinesPerPriceCummulated, costCenterReport.getCostCenter(), costCenterReport.getYear(), costCenterReport.getWeek(),  
								costCenterReport.getQuantity(), costCenterReport.getAmount(), key.getPrice().doubleValue(), key.getBudget());
					}
				}
			}
		}
		return costCenterReportLinesPerPriceCummulated;
	}

	protected Hashtable mergeCostCenterInvoiceLines(Hashtable costCenterInvoiceLinesPerPricePerSize) {
		Hashtable costCenterInvoiceLinesPerPriceCummulated = null;
		for (Iterator it = costCenterInvoiceLinesPerPricePerSize.keySet().iterator(); it.hasNext();) {
			ObjectKeyValueForSDL objectKeyValueForSDL = (ObjectKeyValueForSDL) it.next();
			if(costCenterInvoiceLinesPerPriceCummulated == null) {
				costCenterInvoiceLinesPerPriceCummulated = (Hashtable) costCenterInvoiceLinesPerPricePerSize.get(objectKeyValueForSDL);
			} else {
				Hashtable costCenterInvoiceLinesPerPriceS = (Hashtable) costCenterInvoiceLinesPerPricePerSize.get(objectKeyValueForSDL);
				for (Iterator itPrice = costCenterInvoiceLinesPerPriceS.keySet().iterator(); itPrice.hasNext();) {
					KeyStructure key = (KeyStructure) itPrice.next();
					for (Iterator itCostCenterInvoice = ((ArrayList) costCenterInvoiceLinesPerPriceS.get(key)).iterator(); itCostCenterInvoice.hasNext(); ) {
						CostCenterInvoiceLine costCenterInvoiceLine = (CostCenterInvoiceLine) itCostCenterInvoice.next();
						// Every merged entry is passed with the flag true and its delivered
						// quantity alongside the quantity and amount.
						insertOrUpdateCostCenterInvoiceHTBudget(costCenterInvoiceLinesPerPriceCummulated, costCenterInvoiceLine.getCostCenter(), costCenterInvoiceLine.getQuantity(), 
								costCenterInvoiceLine.getAmount(), key.getPrice().doubleValue(), costCenterInvoiceLine.getDeliveredQuantity(), true, key.getBudget());
					}
				}
			}
		}
		return costCenterInvoiceLinesPerPriceCummulated;
	}

}
