package obvatia.bl.billing;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInventoryCredit;
import obvatia.bl.product.FinishingMethod;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope ("prototype")
@Deprecated
public class InvoiceDirectGenerator extends AbstractInvoiceGenerator_OldMechanism
{
	private ScheduledProcessLogFile logProcessing = null;


	private int directInvoiceHandlingCharges ;


	private boolean skipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;


	private int calculateRentQtyFromSDL (Date date, ArrayList sdlines)
	{
		if (sdlines == null || sdlines.size ()==0)
			return 0;
		Iterator it = sdlines.iterator ();
		int qty = 0;
		StandardDeliveryLine sdl;
		while (it.hasNext ())
		{
			sdl = (StandardDeliveryLine) it.next ();
			// Only lines that shouldBillRentFromSDL accepts for the date add their fixed rent
			// quantity.
			if (shouldBillRentFromSDL(sdl, date, true))
				qty += sdl.getFixedRentQuantity ();
		}
		return qty;
	}


	private String calculateDelSchemeFromSDL (Date date, ArrayList sdlines)
	{
		if (sdlines == null || sdlines.size ()==0)
			return null;
		Iterator it = sdlines.iterator ();
		StandardDeliveryLine sdl;
		while (it.hasNext ())
		{
			sdl = (StandardDeliveryLine) it.next ();
			// Only the first line active on the date that has a scheme counts, even if several are
			// active.
			if (sdl.isActive (date) && sdl.getDeliveryScheme () != null)
				return sdl.getDeliveryScheme ().getCode ();
		}
		return null;
	}


	private boolean isDelivered (Date date, ArrayList sdlines)
	{
		if (sdlines == null || sdlines.size ()==0)
			return false;

		/**The first SDL active on date decides: either its delivery scheme is active on date, or it has no delivery scheme */
		StandardDeliveryLine sdl;
		Iterator it = sdlines.iterator ();
		while (it.hasNext ())
		{
			sdl = (StandardDeliveryLine) it.next ();
			if (sdl.isActive (date) && sdl.getDeliveryScheme () != null && DeliverySchemeProcedures.isDeliverySchemeActive (sdl.getDeliveryScheme (), date))
				return true;
			// A line without a delivery scheme counts as delivered.
			if (sdl.isActive (date) && sdl.getDeliveryScheme () == null)
				return true;
		}
		return false;
	}


	private int processUnrelatedLoans (ProxyCallbackProgressListener proxyPL, Customer customer, InvoiceHeader invoiceHeader, int lastLineNumber, Hashtable custSpecChargeAmounts, ArrayList[] invLineTypeCustSpecCharges) throws ServerArchipelException
	{
		ArrayList unrelatedLoans = pdUnrelatedLoan.getCollectionForLossCharges (customer.getID (), invoiceHeader.getInvoiceDate());
		if (unrelatedLoans == null || unrelatedLoans.size ()==0)
			return lastLineNumber;


		// Price lists of type 3 active on the invoice date; every loan below is priced from this
		// list.
		ArrayList priceLists = pdPrices.getAllActivePriceLists (customer, 3, invoiceHeader.getInvoiceDate (), true);

		Iterator it = unrelatedLoans.iterator (); UnrelatedLoan ul;
		while (it.hasNext ())
		{
			ul = (UnrelatedLoan) it.next ();
			loadProductFromList (ul.getProduct ());
			updateStrDescription (ul.getProduct (), customer.getLanguage ());
			fillPGDescription (customer, ul.getProduct ().getProductGroup ());
			loadSizeDefinitionFromList (ul.getSizeDefinition ());
			updateStrDescription (ul.getSizeDefinition (), customer.getLanguage ());

			ArrayList prodFinMeths = pdProductFinishingMethod.loadAll (ul.getProduct ().getID ());
			// A product without finishing methods cannot be priced, so the loan is logged and
			// skipped.
			if (prodFinMeths == null || prodFinMeths.size ()==0)
			{
				showErrorMessage (proxyPL, logProcessing, "\t\tCustomer " + customer.getNumber () + ": " + "Product " + ul.getProduct ().getCode () + " without finishing methods");
				continue;
			}

			showDebugMessage(proxyPL, logProcessing, 3, "Process loan " + ul.getProduct ().getCode () + ", " + ul.getSizeDefinition ().getCode ());
			TaxGroup taxGroup = getTaxGroup (customer, 2, ul.getProduct ().getID ());
			int replaceLineNumber = 0;
			ArrayList specialCharges = null;


			// The first finishing method of the product stands in for the loan, which has none of
			// its own.
			FinishingMethod fm = (FinishingMethod) prodFinMeths.get (0);
			loadFinishingMethodFromList (fm);
			updateStrDescription (fm, customer.getLanguage ());

			// Builds a PLPC that is never stored, just so findPrice can be used for a loan that
			// has no PLPC, with billing method 1.
			ProductListPerCustomer dummyPlpc = new ProductListPerCustomer();
			dummyPlpc.setCustomer(customer); dummyPlpc.setProduct(ul.getProduct()); dummyPlpc.setSizeDefinition(ul.getSizeDefinition()); dummyPlpc.setFinishingMethod(fm); dummyPlpc.setBillingMethod(1);
			GenericPrice gPrice = pdPrices.findPrice (3, priceLists, dummyPlpc, invoiceHeader.getInvoiceDate());
			// Whole weeks since the loan started, truncated: a loan started 20 days before the
			// invoice date gives 2 weeks.
			int noOfWeeks = ABSUtil.getNoDaysInBetween (ul.getStartDate (), invoiceHeader.getInvoiceDate ()) / 7;
			// At or past weeksWarnLossCharge weeks the loan is billed as a loss; earlier lines are
			// created with extend false and only announce how many weeks remain.
			boolean extend = noOfWeeks >= weeksWarnLossCharge;


			// A price of -999.0 marks a missing price; checkInvoiceLineData can then reject the
			// line, and the loan is skipped without taking a line number.
			if (!checkInvoiceLineData (proxyPL, dummyPlpc.getProduct (), dummyPlpc.getSizeDefinition (), dummyPlpc.getFinishingMethod (),
						(gPrice == null? -999.0: gPrice.getPrice ()), ul.getDeliveredQty (), "Loss charges", customer.getNumber ()))
				continue;

			InvoiceLineProduct lossInvoiceLine = createProductInvoiceLine (proxyPL, invoiceLineTypes [9],
					invoiceHeader, dummyPlpc.getProduct (), dummyPlpc.getSizeDefinition (), dummyPlpc.getFinishingMethod (), null,
					null, 9, 0,
					(gPrice == null? -999.0: gPrice.getPrice ()), 0.0,
					0, ul.getDeliveredQty (), ul.getDeliveredQty (), extend,
					taxGroup, null, PersistentObject.union (specialCharges, invLineTypeCustSpecCharges[9]), custSpecChargeAmounts,
					(gPrice == null ? -999.0: gPrice.getPrice ()), dummyPlpc.getProcessBU_ID ());
			if (noOfWeeks >= weeksWarnLossCharge)
				lossInvoiceLine.setRemark (res.getString ("msgUnreturnedMerch"));
			else
				lossInvoiceLine.setRemark (res.getString ("msgLossChargesBilledIn") + " "+
						(weeksWarnLossCharge - noOfWeeks) + " " + res.getString ("msgWeeks"));
			// Merchandise type 1 gets sub type 0, every other type gets 1.
			lossInvoiceLine.setInvoiceLineSubType (ul.getProduct ().getTypeOfMerchandise () == 1? 0: 1);
			// Weeks still to go before the loss is billed, clamped at 0 once the warning period
			// has passed.
			lossInvoiceLine.setLossWeeksToGo (Math.max (weeksWarnLossCharge - noOfWeeks, 0));
			lossInvoiceLine.setParentInvoiceLineType (invoiceLineTypes [1]);
			lossInvoiceLine.setDelayedEvenExchange (0);
			lossInvoiceLine.setRelatedProduct (2);
			lastLineNumber++;
			lossInvoiceLine.setLineNumber (lastLineNumber);
			invoiceHeader.getInvoiceLines ().add (lossInvoiceLine);
		}
		return lastLineNumber;
	}

	private int processOldProductListPerCustomer (ProxyCallbackProgressListener proxyPL, Customer customer, InvoiceHeader invoiceHeader, int lastLineNumber,
				ProductListPerCustomer plpc, Hashtable custSpecChargeAmounts, ArrayList[] invLineTypeCustSpecCharges,
				List<WearerInventory> wearerInventoriesToCheckForLoss, List<WearerInventory> oldWearerInv,
				ArrayList processedLossWearerInventories, ArrayList processedLossWearerInventoriesR) throws ServerArchipelException
	{
		showDebugMessage(proxyPL, logProcessing, 2,"CREATE LOSS CHARGE LINES ");
		showDebugMessage(proxyPL, logProcessing, 3,"Process old " + plpc.getProduct ().getCode () + ", "+ plpc.getSizeDefinition ().getCode () + ", " +
				plpc.getFinishingMethod ().getCode () + ", " + "Billing method " + plpc.getBillingMethod ());
		// Billing method 5 never produces loss lines.
		if (plpc.getBillingMethod () == 5)
			return lastLineNumber;
		TaxGroup taxGroup = getTaxGroup (customer, 2, plpc.getProduct ().getID ());
		int oldlastLineNumber = lastLineNumber;
		// Merchandise types other than 2 are charged per PLPC, for circulation not yet returned.
		// Type 2 is charged per wearer inventory, and only if the customer charges losses.
		if (plpc.getProduct ().getTypeOfMerchandise () != 2) {
			if (plpc.getInventoryInCirc () - plpc.getQuantityReturned () > 0)
				lastLineNumber = addLossChargeInvoiceLine (proxyPL, customer, plpc, null, plpc.getInventoryInCirc () - plpc.getQuantityReturned (),
						plpc.getDateInactive (), invoiceHeader, lastLineNumber, taxGroup, null, custSpecChargeAmounts, invLineTypeCustSpecCharges, 0L);
		}
		else{
			if (customer.isChargeLossCharge ()) {
				List <WearerInventory> wInvLinesDepreciation = wearerInventoriesToCheckForLoss;
				if (customer.isDepreciationLossCharge () && plpc.getDepreciationLossScheme () != null) {
					wInvLinesDepreciation = pdWearerInventory.getWearerInventoryToInvoiceDepreciationLoss (
									wearerInventoriesToCheckForLoss, invoiceHeader.getEndDate (), plpc.getDepreciationLossScheme ().getID (), plpc);
					// Inventories handled by depreciation loss are taken out of the caller's list,
					// so the other loss checks will not see them again.
					wearerInventoriesToCheckForLoss.removeAll (wInvLinesDepreciation);
				}
				if (wInvLinesDepreciation != null) {
					Iterator it = wInvLinesDepreciation.iterator ();
					WearerInventory wInv;
					while (it.hasNext ()) {
						wInv = (WearerInventory)it.next ();
						// Refreshes the already-charged quantity before the open quantity is
						// computed from it.
						wInv.setLossChargedQty (pdWearerInventory.loadLossChargedQty (wInv.getID (), false));

						if (lineBelongToPLPC (plpc, wInv.getProduct (), wInv.getSizeDefinition (), wInv.getFinishingMethod ())
								&& (wInv.getCircInventory () - wInv.getLossChargedQty () - wInv.getCircInvCOG ()) > 0) {

							// Fixed at 33 in this method, so of the checks below only the 33/34/35
							// one can match, and inventories always go to
							// processedLossWearerInventories.
							long invoiceLineSubType =  33L;
							Date endDate = wInv.getWearerEmployment ().getWearer ().getDateInactive ();
							Date endDateWearerInv = wInv.getDateInActive ();
							// The loss end date is the earliest of the wearer's inactive date, the
							// wearer inventory's inactive date and the PLPC's inactive date. When
							// the wearer ends first, the PLPC date is not considered again.
							if (ABSUtil.compareSQLDates (endDate, plpc
									.getDateInactive ()) < 0) {
								// wearer inactive before plpc
								if(ABSUtil.compareSQLDates (endDateWearerInv, endDate) < 0) {
									endDate = endDateWearerInv;
								}
							} else {
								if (ABSUtil
										.compareSQLDates (endDateWearerInv, plpc
												.getDateInactive ()) < 0) {
									endDate = endDateWearerInv;
								} else {
									endDate = plpc.getDateInactive ();
								}
							}
							// Loss percentages per inactive wearer take precedence: one line per
							// percentage key, each with the quantity stored under that key.
							if (wInv.getHashLossInactiveWearer () != null && wInv.getHashLossInactiveWearer ().size () > 0) {
								Iterator itHash = wInv.getHashLossInactiveWearer ().keySet ().iterator ();
								double percentage = 0.0;
								int qty = 0;
								while (itHash.hasNext ()) {
									percentage = ((Double) itHash.next ()).doubleValue ();
									qty = ((Integer) wInv
											.getHashLossInactiveWearer ().get (percentage)).intValue ();
									lastLineNumber = addLossChargeInvoiceLine (proxyPL, customer, plpc, wInv,
											qty, endDate, invoiceHeader, lastLineNumber, taxGroup, null, custSpecChargeAmounts, invLineTypeCustSpecCharges,
											invoiceLineSubType, true, percentage);
								}
							} else {
								// Per-PLPC percentages also give one line per key, but each line
								// bills the full open quantity, not the mapped value.
								if (wInv.getHashLossInactivePLPC () != null && wInv.getHashLossInactivePLPC ().size () > 0) {
									Iterator itHash = wInv.getHashLossInactivePLPC ().keySet ().iterator ();
									double percentage = 0.0;
									int qty = 0;
									while (itHash.hasNext ()) {
										percentage = ((Double) itHash.next ()).doubleValue ();
										qty = ((Integer) wInv
												.getHashLossInactivePLPC ().get (percentage)).intValue ();
										lastLineNumber = addLossChargeInvoiceLine (proxyPL, customer, plpc, wInv,
												wInv.getCircInventory ()- wInv.getLossChargedQty () - wInv.getCircInvCOG (), endDate, invoiceHeader,
												lastLineNumber, taxGroup, null, custSpecChargeAmounts, invLineTypeCustSpecCharges,
												invoiceLineSubType, true, percentage);
									}
								} else {
									lastLineNumber = addLossChargeInvoiceLine (proxyPL, customer, plpc, wInv,
											wInv.getCircInventory() - wInv.getLossChargedQty () - wInv.getCircInvCOG (), endDate, invoiceHeader,
											lastLineNumber, taxGroup, null, custSpecChargeAmounts, invLineTypeCustSpecCharges, invoiceLineSubType);
								}
							}
							// lastLineNumber only grows when addLossChargeInvoiceLine appended a
							// line, so this compares against the value at method entry. After the
							// first line is created for this PLPC, every later inventory in the
							// loop also satisfies it.
							if (oldlastLineNumber != lastLineNumber) {
								// Only remove from loss wearer where invoice lines
								// were created.
								it.remove ();
							}
							if (invoiceLineSubType == 33L|| invoiceLineSubType == 34L
									|| invoiceLineSubType == 35L) {
								processedLossWearerInventories.add (wInv);
							}
							if (invoiceLineSubType == 36L) {
								processedLossWearerInventoriesR.add (wInv);
							}

							// PLPC ended before the invoice date while the wearer inventory and the
							// wearer are still active after it: drop the wearer inventory from oldWearerInv
							if (ABSUtil
									.compareSQLDates (plpc.getDateInactive (),
											invoiceHeader.getInvoiceDate ()) < 0
									&& ABSUtil.compareSQLDates (wInv.getDateInActive (), invoiceHeader.getInvoiceDate ()) > 0
									&& ABSUtil.compareSQLDates (wInv.getWearerEmployment ().getWearer ().getDateInactive (), invoiceHeader
											.getInvoiceDate ()) > 0) {
								if (oldWearerInv != null && oldWearerInv.contains (wInv)) {
									oldWearerInv.remove (wInv);
								}
							}
						}
					}
				}
			}
		}
		return lastLineNumber;
	}


	/**
	 * Adds one loss credit invoice line for the open credits of the given wearer inventory.
	 */
	private int addLossCreditInvLine (ProxyCallbackProgressListener proxyPL, Customer customer, InvoiceHeader invoiceHeader, WearerInventory wInventory,
			int lastLineNumber, ArrayList processedCredits) throws ServerArchipelException
	{
		ProductListPerCustomer plpc = pdProductListPerCustomer.getOldProductListPerCustomer (invoiceHeader.getInvoiceDate (),
						customer.getID (), wInventory.getProduct ().getID (), wInventory.getSizeDefinition ().getID (), wInventory.getFinishingMethod ().getID ());
		// Reset on every call because the field is shared by the instance. Only the deliveryDaysUS
		// case with handling-charge mode 2 can set it.
		skipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;
		if (deliveryDaysUS && directInvoiceHandlingCharges == 2) {
			if (plpc != null) {
				// A known PLPC with no billing day on the invoice date suppresses the credit line.
				// Without a PLPC, the customer's garment billing day decides instead.
				if (!plpc.isBilledOnDate (invoiceHeader.getInvoiceDate ())) {
					showWarningMessage (proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer () + ": " + "Product list per customer has no billing day: " + "Product " + wInventory.getProduct ().getCode () +
									", Size " + wInventory.getSizeDefinition ().getCode ());
					skipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;
				}
			} else {
				if (!customer.isBilledGarmOnDate (invoiceHeader.getInvoiceDate ())) {
					skipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;
				}
			}
		}
		if (!skipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES) {
			ArrayList creditLines = pdWearerInventory.loadAllOpenCredits (wInventory.getID ());
			// No open credits means no line is added and the line number stays unchanged.
			if (creditLines.size () == 0)
				return lastLineNumber;
			loadProductFromList (wInventory.getProduct ());
			updateStrDescription (wInventory.getProduct (), customer.getLanguage ());
			loadSizeDefinitionFromList (wInventory.getSizeDefinition ());
			updateStrDescription (wInventory.getSizeDefinition (), customer.getLanguage ());
			loadFinishingMethodFromList (wInventory.getFinishingMethod ());
			updateStrDescription (wInventory.getFinishingMethod (), customer.getLanguage ());
			fillPGDescription (customer, wInventory.getProduct ().getProductGroup ());
			// A price factor of 1 keeps the finishing method from scaling the credit price.
			wInventory.getFinishingMethod ().setPriceFactor (1);

			int billQuantity = 0; double amount = 0.0;
			Iterator it = creditLines.iterator (); WearerInventoryCredit wic;
			while (it.hasNext ())
			{
				wic = (WearerInventoryCredit) it.next ();
				billQuantity += wic.getQuantity ();
				amount += wic.getAmount ();
			}
			// Rounded to 6 decimals to drop floating-point noise from summing many credit amounts.
			amount = ABSUtil.round (amount, 6);

			/**we get the business unit relative to the activity of a product regarding the customer */
			long processBU_ID = pdCustomerActivities.getProcessBUForProduct (customer.getID (), wInventory.getProduct ().getID ());
			// -1 means the customer has no activity for this product; the session's current
			// business unit is used instead.
			if (processBU_ID == -1)
				processBU_ID = session.getCurrentBusinessUnit ().getID ();

			TaxGroup taxGroup = getTaxGroup (customer, 2, wInventory.getProduct ().getID ()); /**Loss Charge Tax group */
			InvoiceLineProduct lossCreditInvoiceLine = createProductInvoiceLine (proxyPL, invoiceLineTypes [9], invoiceHeader, wInventory.getProduct (),
						wInventory.getSizeDefinition (), wInventory.getFinishingMethod (), (plpc != null? plpc.getCustomCode (): null),
						(plpc != null? plpc.getCustomDescription (): null), (plpc != null? plpc.getBillingMethod (): 9),
						(plpc != null? plpc.getSoilCountMethod (): 0), 0.0,
						0.0, -billQuantity,
						billQuantity, wInventory.getCircInventory (), true, taxGroup, null, null,	null, 0.0, processBU_ID, plpc);
		
			double price = 0.0;
			// Reusing the price of the loss charge line keeps the credit price equal to the
			// charged price. Otherwise the average unit price is used, for example an amount of
			// 45.00 over 3 credits gives 15.00.
			if (wInventory.getLossChargeInvoiceLine () != null) // reuse the price of the existing loss charge line
				price = wInventory.getLossChargeInvoiceLine ().getPrice (); else
				if (billQuantity != 0.0)
					price = ABSUtil.round (Math.abs (amount/billQuantity), customer.getCurrency ().getDecimals ());
			lossCreditInvoiceLine.setPrice (price);
			// Both the amount and the quantity are negated, so the line credits the customer.
			lossCreditInvoiceLine.setAmount (-amount);

			if (plpc != null)
				lossCreditInvoiceLine.setDelayedEvenExchange (plpc.getDelayedEvenExchange ());
			lastLineNumber ++;
			lossCreditInvoiceLine.setLineNumber (lastLineNumber);
			if (wInventory.getWearerEmployment () != null)
				pdWearerEmploymentLink.loadRelatedInfoForInvoice (wInventory.getWearerEmployment ());
			lossCreditInvoiceLine.setWearerEmployment (wInventory.getWearerEmployment ());
			lossCreditInvoiceLine.setInvoiceLineSubType (16L);

			if (invoiceHeader.getInvoiceLines () == null)
				invoiceHeader.setInvoiceLines (new ArrayList ());

			invoiceHeader.getInvoiceLines ().add (lossCreditInvoiceLine);

			// The credits are recorded as processed only after the line has been added to the
			// invoice.
			processedCredits.addAll (creditLines);

			return lastLineNumber;
		} else
			return lastLineNumber;
	}

	private int addLossChargeInvoiceLine (ProxyCallbackProgressListener proxyPL, Customer customer, ProductListPerCustomer plpc, WearerInventory wInventory, int billQuantity, Date dateInactive,
					InvoiceHeader invoiceHeader, int lastLineNumber,
					TaxGroup taxGroup, ArrayList specialCharges, Hashtable custSpecChargeAmounts, ArrayList[] invLineTypeCustSpecCharges, long invoiceLineSubType)  throws ServerArchipelException
		{
			// Convenience overload: calls the full version with false and a percentage of 0.
			return addLossChargeInvoiceLine (proxyPL, customer, plpc, wInventory, billQuantity, dateInactive,
							invoiceHeader, lastLineNumber,
							taxGroup, specialCharges, custSpecChargeAmounts, invLineTypeCustSpecCharges, invoiceLineSubType, false, 0d);
		}
	}
