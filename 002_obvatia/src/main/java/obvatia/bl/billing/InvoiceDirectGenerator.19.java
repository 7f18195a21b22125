package obvatia.bl.billing;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericSpecialChargePrice;
import obvatia.bl.delivery.WeighingTicketLine;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WeighingCategory;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
@Deprecated
public class InvoiceDirectGenerator extends AbstractInvoiceGenerator_OldMechanism {
	
	private int[] lineNoForColumn;
	private ScheduledProcessLogFile logProcessing = null;
	private int directInvoiceHandlingCharges;
	
	private int addSpecialChargeLines(ProxyCallbackProgressListener proxyPL, Customer customer,
			InvoiceHeader invoiceHeader,
			Hashtable specChargesAmounts,
			int lastLineNumber,
			SpecialCharge spChargeAppliedToSpecialCharge,
			boolean existsDeliveryNote)
		throws ServerArchipelException {
		
		// If customer doesn't have any special charges then nothing to do
		if (customer.getAllSpecialCharges() == null) {
			return lastLineNumber;
		}
		
		showDebugMessage(proxyPL,logProcessing,2,"Create special charge lines");
		
		// Sort special charges
		Collections.sort(customer.getAllSpecialCharges(), new AbstractInvoiceGenerator_OldMechanism.MySpecialChargeComparator(spChargeAppliedToSpecialCharge));
		
		Iterator it = customer.getAllSpecialCharges().iterator();
		double overAmountForSpChargeAppliedToSpecialCharge = 0.0;		
		
		ArrayList specialChargePriceLists =	pdPrices.getAllActivePriceLists(customer, 10, invoiceHeader.getEndDate(), true);
		
		// First pass: collect the amount of the special charge applied to special charges
		while (it.hasNext()) {
			CustomerSpecialCharge csc = (CustomerSpecialCharge)it.next();
			
			if (
					(spChargeAppliedToSpecialCharge != null) && 
					(spChargeAppliedToSpecialCharge.equals(csc))) {
				// Only the entry equal to the applied-to charge is summed here. The cast will
				// throw if specChargesAmounts has no entry for that charge, so the map must be
				// seeded for every customer charge, as initSpecialChargesAmounts does.
				overAmountForSpChargeAppliedToSpecialCharge = overAmountForSpChargeAppliedToSpecialCharge + ((Double)specChargesAmounts.get(csc)).doubleValue();
			}
		}
		
		// Second pass: create the invoice lines
		it = customer.getAllSpecialCharges().iterator();
		
		while (it.hasNext()) {
			CustomerSpecialCharge csc = (CustomerSpecialCharge)it.next();
			
			// Create a special charge line for the special charge applied to special charges
			if (
				(spChargeAppliedToSpecialCharge != null) &&
				(spChargeAppliedToSpecialCharge.equals(csc))) {
				// Only if some charges are collected/have amounts
				if (overAmountForSpChargeAppliedToSpecialCharge != 0.0) {
					String description = null;
					
					if (spChargeAppliedToSpecialCharge.getDescription(customer.getLanguage()) != null)
						description = spChargeAppliedToSpecialCharge.getDescription(customer.getLanguage()).getDescription();
					else if (spChargeAppliedToSpecialCharge.getDescription(plantLanguage) != null)
						description = spChargeAppliedToSpecialCharge.getDescription(plantLanguage).getDescription();
					
					GenericSpecialChargePrice currentPrice = pdPrices.findSpecialChargePrice(specialChargePriceLists, spChargeAppliedToSpecialCharge, invoiceHeader.getCustomer(), invoiceHeader.getEndDate());
					
					TaxGroup taxGroup = getTaxGroup(customer, 5, spChargeAppliedToSpecialCharge.getID());
					
					double perc;
					if (currentPrice != null && currentPrice.getPercentage()>0)
						perc = currentPrice.getPercentage();
					else
						perc = spChargeAppliedToSpecialCharge.getActivePercentage(invoiceHeader.getInvoiceDate());
					
					// Percentage of the collected over-amount, e.g. 200.00 × 5 / 100 = 10.00. A
					// price-list percentage is used only when it is above 0. Otherwise the
					// charge's percentage at the invoice date applies.
					double amt = (overAmountForSpChargeAppliedToSpecialCharge * perc)/100;
					
					// Check if special charge has min/max and, if so, check amount against min/max
					double spcMinAmount = currentPrice != null && currentPrice.getMinimumAmount()>0?
							currentPrice.getMinimumAmount():
								spChargeAppliedToSpecialCharge.getMinimumAmount();
					double spcMaxAmount = currentPrice != null && currentPrice.getMaximumAmount()>0?
							currentPrice.getMaximumAmount():
								spChargeAppliedToSpecialCharge.getMaximumAmount();
					// The minimum is enforced only for a positive over-amount and only when the
					// charge has a minimum. Credits (negative over-amounts) are never raised to
					// it.
					if (
							(amt < spcMinAmount) &&
							(overAmountForSpChargeAppliedToSpecialCharge > 0) &&
							(spChargeAppliedToSpecialCharge.isHasMinim()))
						amt = spcMinAmount;
					// The maximum caps the amount only when it is larger than the minimum, so a
					// maximum of 0 or a maximum below the minimum is ignored.
					if (
							(amt > spcMaxAmount) &&
							(overAmountForSpChargeAppliedToSpecialCharge > 0) &&
							(spcMaxAmount > spcMinAmount) &&
							(spChargeAppliedToSpecialCharge.isHasMaxim()))
						amt = spcMaxAmount;
					
					// Rounded to the currency's invoice decimals, so the logged and stored
					// over-amount match what the invoice shows.
					overAmountForSpChargeAppliedToSpecialCharge = ABSUtil.round(overAmountForSpChargeAppliedToSpecialCharge, invoiceHeader.getCurrency().getInvoiceAmountDecimals());
					
					amt = ABSUtil.round(amt, invoiceHeader.getCurrency().getInvoiceAmountDecimals());
					
					showDebugMessage(proxyPL,logProcessing,3,"SpecialCharge applied to special charge invoice line: "+
							spChargeAppliedToSpecialCharge.getCode() + ", " + "overAmount=" + overAmountForSpChargeAppliedToSpecialCharge + ", " + "percentage=" + perc + ", " + "amount=" + amt);
					
					// A charge that rounds to zero creates no line and uses no line number.
					if (amt != 0) {
						InvoiceLineVarious invoiceLineVarious = this.createVariousInvoiceLine(
								invoiceLineTypes[16],
								invoiceHeader,
								spChargeAppliedToSpecialCharge.getCode(),
								description,
								ABSUtil.round(amt, invoiceHeader.getCurrency().getInvoiceAmountDecimals()),
								perc,
								deliveryDaysUS?true:(customer.getPaymentMethod() == 1 ? true : false),
								taxGroup,
								null,
								null,
								0,
								null,
								null,
								invoiceHeader.getInvoiceBusinessUnit().getID(), spcMinAmount, spcMaxAmount);
						
						// The line stays subject to the invoice minimum only if the charge itself
						// is included in the invoice minimum.
						invoiceLineVarious.setSubjectToMinimum(invoiceLineVarious.isSubjectToMinimum() && spChargeAppliedToSpecialCharge.isIncludeInInvoiceMinimum());
						invoiceLineVarious.setOverAmount(ABSUtil.round(overAmountForSpChargeAppliedToSpecialCharge, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
						lastLineNumber++;
						invoiceLineVarious.setLineNumber(lastLineNumber);
						invoiceHeader.getInvoiceLines().add(invoiceLineVarious);
					}//end amt != 0
				}//end overAmountForSpChargeAppliedToSpecialCharge != 0.0
				
				// The applied-to charge is handled only by the block above. It never falls through
				// to the normal processing below.
				continue ; // Goto next special charge
			}
			
			double percentage = 0.0;
			double amount = 0.0;
			double overAmount = 0.0;
			double price = 0.0;
			
			GenericSpecialChargePrice currentPrice = pdPrices.findSpecialChargePrice(specialChargePriceLists, csc, invoiceHeader.getCustomer(), invoiceHeader.getEndDate());
			if (currentPrice!=null) {
				// A price-list entry starting after the invoice end date excludes the charge from
				// this invoice. Otherwise its start date is written onto the customer's charge
				// object itself.
				if (ABSUtil.compareSQLDates(currentPrice.getStartDate(), invoiceHeader.getEndDate())>0)
					continue;
				else
					csc.setStartDate(currentPrice.getStartDate());
			}
			
			// Skips charges with no price-list entry whose active amount or percentage is 0,
			// except fixed charges of frequency 3. With deliveryDaysUS, frequency 1 charges are
			// also skipped when this is not the first delivery day of the week (handling mode 0),
			// or when no garments are billed on the invoice date (modes 1 and 2).
			if (
					(csc.isFixedAmount() 
							? (currentPrice==null) && csc.getActiveAmount(invoiceHeader.getEndDate()) == 0.0 && csc.getFrequency()!=3
							: (currentPrice==null) && 
							csc.getActivePercentage(invoiceHeader.getEndDate()) == 0.0)
					||
					(deliveryDaysUS) && csc.getFrequency()==1 &&
					(!isFirstDeliveryDayOfWeek(customer, invoiceHeader.getInvoiceDate()) && directInvoiceHandlingCharges == 0 ||
							(directInvoiceHandlingCharges == 1 || directInvoiceHandlingCharges == 2) && !customer.isBilledGarmOnDate(invoiceHeader.getInvoiceDate())
							)
					
			)
				continue;
			
			double spcMinAmount = 0.0;
			double spcMaxAmount = 0.0;
			if (csc.isFixedAmount())
			{
				double activeAmount = csc.getActiveAmount(invoiceHeader.getInvoiceDate());
				price = (currentPrice!=null) ? currentPrice.getPrice() : activeAmount;
				// -999.0 marks "no percentage" on fixed-amount lines. The same value marks an
				// unset min/max invoice amount below.
				percentage = -999.0;
				amount=(currentPrice!=null) ? currentPrice.getPrice() : activeAmount;
				
				// No amount for frequency 6 charges if no delivery note exists for this customer/invoice date
				if (csc.getFrequency() == 6 && !existsDeliveryNote)
					amount = 0.0;
				
				showDebugMessage(proxyPL,logProcessing,3,"Fixed amount specialCharge: "+
						csc.getCode() + ", " +
						"freq=" + csc.getFrequency() + ", " +
						"amount=" + amount +
						(csc.getMinInvoiceAmount()==-999.0 ? "" : ", MinInvoiceAmount=" + csc.getMinInvoiceAmount()) +
						(csc.getMaxInvoiceAmount()==-999.0 ? "" : ", MaxInvoiceAmount=" + csc.getMaxInvoiceAmount()));
				
				boolean shouldCreate = shouldCreateSpChargeInvoiceLine(csc,invoiceHeader.getInvoiceLines());
				
				if (!shouldCreate) {
					String strMsgg = "\t\tSpecialCharge inv line will not be created because the over amount ";
					if (csc.getMinInvoiceAmount()!=-999.0)
						strMsgg += " is smaller than " + csc.getMinInvoiceAmount() + "(MinInvAmt)";
					if (csc.getMaxInvoiceAmount()!=-999.0)
						strMsgg += (csc.getMinInvoiceAmount()!=-999.0 ? " or " : "") + " is bigger than " +
						csc.getMaxInvoiceAmount() + "(MaxInvAmt)";
					
					// When shouldCreateSpChargeInvoiceLine rejects the charge, the amount is
					// forced to 0, so no line is added.
					amount = 0.0;
				}
				
				// Periodic fixed charges of frequency 1, 2 or 3 stop once the invoice date is
				// after the customer's inactive date.
				if ((csc.getFrequency() == 1 || csc.getFrequency() == 3 ||
						csc.getFrequency() == 2) && customer.getDateInactive() != null && invoiceHeader.getInvoiceDate().compareTo(customer.getDateInactive()) > 0) {
					amount = 0;
					showDebugMessage(proxyPL,logProcessing,3,"SpecialCharge inv line will not be created because invoice date is greater than del to customer date inactive.");
				}
				
			}
			else
			{
				percentage = (currentPrice!=null)? currentPrice.getPercentage() : csc.getActivePercentage(invoiceHeader.getInvoiceDate());
				
				// The over-amount is the running total collected per charge by
				// addSpecialChargesToInvLine.
				overAmount = ((Double)specChargesAmounts.get(csc)).doubleValue();
				
				amount = (overAmount * percentage)/100;
				
				if (csc.isHasMinim())
				{
					// With a price-list entry, its minimum is used even when it is 0. This differs
					// from the applied-to charge, which falls back to the charge's own minimum
					// when the price-list minimum is 0.
					spcMinAmount = currentPrice!=null ? currentPrice.getMinimumAmount() : csc.getMinimumAmount();
					if ((amount < spcMinAmount) && (overAmount > 0)){
						amount = spcMinAmount;
					}
				}
				if (csc.isHasMaxim())
				{
					spcMaxAmount = currentPrice!=null ? currentPrice.getMaximumAmount() : csc.getMaximumAmount();
					if ((amount > spcMaxAmount) && (overAmount > 0) && (spcMaxAmount>spcMinAmount)){
						amount = spcMaxAmount;
					}
				}
				
				showDebugMessage(proxyPL,logProcessing,3,"Percentage specialCharge: "+
						csc.getCode() + ", " + "overAmount=" + overAmount + ", " + "percentage=" + percentage + ", " + "amount=" + amount);
			}
			
			String description = null;
			
			if (csc.getDescription(customer.getLanguage()) != null)
				description = csc.getDescription(customer.getLanguage()).getDescription();
			else if (csc.getDescription(plantLanguage) != null)
				description = csc.getDescription(plantLanguage).getDescription();
			
			
			TaxGroup taxGroup = getTaxGroup(customer, 5, csc.getID());
			
			if (amount != 0) {
				amount = ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals());
				
				InvoiceLineVarious invoiceLineVarious = this.createVariousInvoiceLine(
						invoiceLineTypes[16],
						invoiceHeader,
						csc.getCode(),
						description,
						amount,
						percentage,
						deliveryDaysUS?true:(customer.getPaymentMethod() == 1 ? true : false),
						taxGroup,
						null,
						null,
						0,
						null,
						null,
						(csc.getBusinessUnit()!=null)?
								csc.getBusinessUnit().getID():
									invoiceHeader.getInvoiceBusinessUnit().getID(), spcMinAmount, spcMaxAmount);
				
				invoiceLineVarious.setSubjectToMinimum(invoiceLineVarious.isSubjectToMinimum() && csc.isIncludeInInvoiceMinimum());
				invoiceLineVarious.setOverAmount(ABSUtil.round(overAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
				
				if (spChargeAppliedToSpecialCharge != null) {
					// Replaces any charge list on this line with just the applied-to charge, so
					// that charge is marked as covering this line.
					invoiceLineVarious.setAllSpecialCharges(new ArrayList());
					invoiceLineVarious.getAllSpecialCharges().add(spChargeAppliedToSpecialCharge);					
					// Each line created before the applied-to charge is reached adds its rounded
					// amount to that charge's over-amount. So the sort order decides which lines
					// it covers. Lines created after it in the loop are not included.
					overAmountForSpChargeAppliedToSpecialCharge = overAmountForSpChargeAppliedToSpecialCharge + amount;
				}
				lastLineNumber++;
				invoiceLineVarious.setLineNumber(lastLineNumber);
				
				// For frequency 9 fixed charges, the rounded unit amount is multiplied by the
				// active wearer count, e.g. 12 wearers × 5.00 = 60.00. That product is not rounded
				// again. Percentage charges of frequency 9 get a billed quantity of 0.
				if (csc.getFrequency() == 9)
					if (csc.isFixedAmount()) {
						double billedQty = pdWearer.getCountActiveWearersPerCustomer(
								invoiceHeader.getCustomer().getID(),
								invoiceHeader.getInvoiceDate(), -1L);
						invoiceLineVarious.setBilledQty(billedQty);
						invoiceLineVarious.setAmount(billedQty*amount);
					} else
						invoiceLineVarious.setBilledQty(0.0);
				
				// Price is set only for fixed charges. For percentage charges it stays at its
				// initial value.
				if (csc.isFixedAmount())
					invoiceLineVarious.setPrice(price);
				
				invoiceHeader.getInvoiceLines().add(invoiceLineVarious);
			}
		}//end of while loop
		
		return lastLineNumber;
	}
	
	private void addSpecialChargesToInvLine(InvoiceLine invoiceLine, ArrayList specialCharges,
			Hashtable specChargesAmounts) {
		// A null charge list on the line means no special charges apply. The running totals are
		// left untouched.
		if ((specialCharges == null) || (specialCharges.size() == 0) || (specChargesAmounts == null)) {
			invoiceLine.setAllSpecialCharges(null);
			return;
		}
		
		// Add special charges and update the totals for each of their amounts
		invoiceLine.setAllSpecialCharges(new ArrayList());
		
		Iterator it = specialCharges.iterator();
		while (it.hasNext()) {
			SpecialCharge specialCharge = (SpecialCharge)it.next();
			invoiceLine.getAllSpecialCharges().add(specialCharge);
			
			// Only extended lines with a non-zero amount add to a charge's total. The charge is
			// still attached to the line either way.
			if (invoiceLine.isExtend() && invoiceLine.getAmount() != 0) {
				Double amount = (Double)specChargesAmounts.get(specialCharge);
				if (amount == null)
					amount = 0.0;
				// Adds the line amount to the charge's running total, e.g. 40.00 already collected
				// + 15.50 = 55.50. A missing entry starts from 0.
				specChargesAmounts.put(specialCharge, amount + invoiceLine.getAmount());
			}
		}
	}

	private double getWCategNetAmount(WeighingCategory wCateg, ArrayList weighTicketLines) {
		if ((weighTicketLines == null) || (weighTicketLines.size() == 0))
			return 0.0;
		
		double netAmount = 0.0;
		Iterator it = weighTicketLines.iterator();
		while(it.hasNext()) {
			WeighingTicketLine wtl = (WeighingTicketLine)it.next();
			
			// Net weight is gross minus tare, e.g. 120 − 20 = 100. Each matched ticket line is
			// removed from the caller's list, so a later category can never count it again.
			if(wtl.getWeighingCategory().equals(wCateg)) {
				netAmount += wtl.getGrossWeight() - wtl.getTareWeight();
				it.remove();
			}
		}
		
		return netAmount;
	}
	
	private ArrayList getApplicableCharges(Customer cust, ArrayList specialCharges) {
		// Returns null rather than an empty list when nothing applies. Callers rely on that, since
		// addSpecialChargesToInvLine treats null as "no charges".
		if ((cust.getAllSpecialCharges() == null) || (cust.getAllSpecialCharges().size() == 0) || (specialCharges == null) || (specialCharges.size() == 0))
			return null;
		
		ArrayList applicableCharges = new ArrayList();
		
		Iterator it = specialCharges.iterator();
		while (it.hasNext()) {
			SpecialCharge specialCharge = (SpecialCharge)it.next();
			if (cust.getAllSpecialCharges().contains(specialCharge))
				applicableCharges.add(specialCharge);
		}
		
		if (applicableCharges.size() == 0)
			return null;
		else
			return applicableCharges;
	}
	
	private Hashtable initSpecialChargesAmounts(Customer customer, Date invoiceDate) throws ServerArchipelException {
		SpecialCharge specialCharge;
		
		if (customer.getAllSpecialCharges() == null)
			return null;
		
		Hashtable specChargesAmounts = new Hashtable(customer.getAllSpecialCharges().size());
		
		Iterator it = customer.getAllSpecialCharges().iterator();
		while (it.hasNext()) {
			specialCharge = (SpecialCharge)it.next();
			
			// Every customer charge starts at 0. This lets later lookups and Double casts find an
			// entry for each charge.
			specChargesAmounts.put(specialCharge, new Double(0.0));
		}
		
		return specChargesAmounts;
	}
	
	private void initInvLineTypeSpecialCharges(ArrayList[] invLineTypeCustSpecCharges, Customer customer) throws ServerArchipelException {
		// Slots for line types that are absent or do not define special charges are set to null.
		// An empty list is not used for them.
		for (int i = 0; i < invoiceLineTypes.length; i++)
			if ((invoiceLineTypes[i] != null) && (invoiceLineTypes[i].isDefineSpecialCharge()))
				invLineTypeCustSpecCharges[i] = PersistentObject.intersect(customer.getAllSpecialCharges(),
						invoiceLineTypes[i].getSpecialCharges());
			else
				invLineTypeCustSpecCharges[i] = null;
	}
	
	private boolean checkInvoiceLineData(ProxyCallbackProgressListener proxyPL, Product product, SizeDefinition sizeDefinition, FinishingMethod finMethod, double price, double billQuantity, String priceType, long customerNumber) {
		// -999.0 is the "price not found" marker and only triggers a warning. A zero price or zero
		// quantity returns zeroLines, which decides whether such lines are kept.
		if (price == -999.0 && product!=null) {
			showWarningMessage(proxyPL,logProcessing,"\t\tCustomer " + customerNumber + ": "+priceType+" price not found for : " +
					"Product " + product.getCode() + ", Size " + sizeDefinition.getCode() + ", Finishing Method " + finMethod.getCode() + ", Bill Quantity " + billQuantity);
		}
		
		if (price == 0.0 || billQuantity == 0.0) {
			return zeroLines;
		}
		
		return true;
	}
	
	private boolean checkInvoiceLineData(ProxyCallbackProgressListener proxyPL,WeighingCategory wCategory, double price, double billQuantity) {
		if (price == -999.0) {
			showWarningMessage(proxyPL,logProcessing,"\t\tWeighing price not found for : Weighing category " + wCategory.getCode() + ", Bill Quantity " + billQuantity);
		}
		
		if (price == 0.0 || billQuantity == 0.0) {
			return zeroLines;
		}
		
		return true;
	}
	
	private int findMatchingLineNumber(WearerEmployment wEmp, ArrayList invoiceLines, int lineSeq, long productID) {
		InvoiceLineProduct invoiceLineProduct;
		int foundindex = -1;
		
		if ((invoiceLines == null) || (invoiceLines.size() == 0))
			return -1;
		
		Iterator it = invoiceLines.iterator();
		
		int index = 0;
		
		while (it.hasNext()) {
			InvoiceLine invoiceLine = (InvoiceLine)it.next();
			
			if (invoiceLine instanceof InvoiceLineProduct) {
				invoiceLineProduct = (InvoiceLineProduct)invoiceLine;
				
				// Compare the sequence number of the invoice line being created with the actual sequence on new line created.
				// Also check the wearer employment to ensure the match.
				if ((invoiceLineProduct.getWearerEmployment() != null) && (invoiceLineProduct.getWearerEmployment().equals(wEmp))) {
					// A line matches only when its wearer employment is the same and its qty
					// column maps to lineSeq. An exact product match returns immediately.
					// Otherwise the last index with the same sequence but a different product is
					// returned, or -1 if none.
					if(lineNoForColumn[(int)invoiceLineProduct.getInvoiceQtyColumn()] == lineSeq) {
						// The invoice qty line indicator corresponds with the actual sequence.
						if(invoiceLineProduct.getProduct().getID() == productID)
							// Also the products correspond.
							return index;
						else // A matching line number, but of a different product.
							foundindex = index;
					}
				}
			}
			index ++;
		}
		
		// Return -1 if not found, but if found the index.
		return foundindex;
	}
}
