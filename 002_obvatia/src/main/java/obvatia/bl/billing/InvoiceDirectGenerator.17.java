package obvatia.bl.billing;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
@Deprecated
public class InvoiceDirectGenerator extends AbstractInvoiceGenerator_OldMechanism {

	private ScheduledProcessLogFile logProcessing = null;
	
//	EXTRA methods
	
	protected int createInsuranceLine_PricePerProduct(ProxyCallbackProgressListener proxyPL, Customer customer, InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDefinition,
			FinishingMethod finishingMethod, int quantity, double price, ArrayList specialCharges, Hashtable custSpecChargeAmounts,
			int lastLineNumber) throws ServerArchipelException {
		loadProductFromList(product);
		loadSizeDefinitionFromList(sizeDefinition);
		loadFinishingMethodFromList(finishingMethod);
		
		showDebugMessage(proxyPL, logProcessing, 3, new StringBuilder("Create Insurance Line Per Product ").append(product.getCode())
				.append(", ").append(sizeDefinition.getCode()).append(", ").append(finishingMethod.getCode()).toString());
		// Invalid data skips the insurance line without raising an error. The unchanged line
		// number is returned so numbering stays contiguous.
		if (checkInvoiceLineData(proxyPL, product, sizeDefinition, finishingMethod, price, quantity, "Insurance Price", customer.getNumber())
				== false)
			return lastLineNumber;

		TaxGroup taxGroup = getTaxGroup(customer, 2, product.getID());

        updateStrDescription(product, customer.getLanguage());
        updateStrDescription(sizeDefinition, customer.getLanguage());
        updateStrDescription(finishingMethod, customer.getLanguage());
        fillPGDescription(customer, product.getProductGroup());
		String code = product.getCode();
		String description = product.getStrDescription();

		ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(
				invoiceHeader.getInvoiceDate(), customer.getID(), product.getID(), sizeDefinition.getID(), finishingMethod.getID());
		if (plpc!= null) {
			// A custom code or description replaces the product's own only when it is non-blank.
			// Whitespace-only values fall back to the product code and description.
			if (plpc.getCustomCode() != null && !plpc.getCustomCode().trim().equals(""))
				code = plpc.getCustomCode();
			if (plpc.getCustomDescription() != null && !plpc.getCustomDescription().trim().equals(""))
				description = plpc.getCustomDescription();
		}
		
		// The price factor is forced to 1 on the shared FinishingMethod object, so an insurance
		// price is never scaled by the finishing method. This change stays on the object for any
		// later use of it in the same run.
		finishingMethod.setPriceFactor(1);
		long processBU_ID = pdCustomerActivities.getProcessBUForProduct(customer.getID(), product.getID());
		InvoiceLineProduct invoiceLine = createProductInvoiceLine(proxyPL, invoiceLineTypes[11], invoiceHeader, product,
				sizeDefinition, finishingMethod, code, description,
				((plpc!= null) ? plpc.getBillingMethod() : 0), 0, price, 0.0, 0, quantity, 0,
				true, taxGroup, null, specialCharges, custSpecChargeAmounts, 0.0, processBU_ID);

		// Line numbers are handed out sequentially by the caller. Each method returns the last
		// number it used, whether or not it added a line, so the returned value must be passed
		// into the next call.
		lastLineNumber++;
		invoiceLine.setLineNumber(lastLineNumber);
		invoiceHeader.getInvoiceLines().add(invoiceLine);

		return lastLineNumber;
	}

	/**
	 * Produces one extra product line for each entry derived from the delivery notes. The lines in
	 * deliveryNotes are consumed as they are matched.
	 */
	private int processDeliveryNoteLines(ProxyCallbackProgressListener proxyPL, Customer customer, InvoiceHeader invoiceHeader,
			int lastLineNumber, ArrayList deliveryNotes , Hashtable custSpecChargeAmounts, ArrayList [] invLineTypeCustSpecCharges
			) throws ServerArchipelException {
		// The price lists are loaded once, before the loop, using the invoice end date. Category 1
		// is used for wash prices and discounts, and category 4 for sales prices. Every entry that
		// getDummyPLPC returns is resolved against these same lists.
		ArrayList wPriceLists = pdPrices.getAllActivePriceLists(invoiceHeader.getCustomer(), 1, invoiceHeader.getEndDate(), true);
		ArrayList wDiscountLists = pdPrices.getAllActivePriceLists(invoiceHeader.getCustomer(), 1, invoiceHeader.getEndDate(), false);
		ArrayList sPriceLists = pdPrices.getAllActivePriceLists(invoiceHeader.getCustomer(), 4, invoiceHeader.getEndDate(), true);
		// A null list is logged as -1 so that it can be distinguished from an empty list.
		showDebugMessage(proxyPL, logProcessing, 3, new StringBuilder("Number of Wash Price Lists=")
				.append((wPriceLists == null) ? -1 : wPriceLists.size()).toString());
		showDebugMessage(proxyPL, logProcessing, 3, new StringBuilder("Number of Wash Discount Lists=")
				.append((wDiscountLists == null) ? -1 : wDiscountLists.size()).toString());
		showDebugMessage(proxyPL, logProcessing, 3, new StringBuilder("Number of Sales Price Lists=")
				.append((sPriceLists == null) ? -1 : sPriceLists.size()).toString());

		ProductListPerCustomer plpc = getDummyPLPC(deliveryNotes, invoiceHeader.getCustomer(), invoiceHeader.getEndDate(),
				wPriceLists, wDiscountLists, sPriceLists, false);
		// The loop ends only when getDummyPLPC returns null. processDummyPLPC strips the matched
		// lines from the delivery notes on each pass, which is what lets the next getDummyPLPC
		// call yield a different entry or null.
		while (plpc != null) {
			showDebugMessage(proxyPL, logProcessing, 3, new StringBuilder("PROCESS EXTRA ").append(plpc.getProduct().getCode()).append(", ")
					.append(plpc.getSizeDefinition().getCode()).append(", ").append(plpc.getFinishingMethod().getCode()).toString());

			lastLineNumber = processDummyPLPC(proxyPL, customer, invoiceHeader, lastLineNumber, plpc,
					deliveryNotes, custSpecChargeAmounts, invLineTypeCustSpecCharges);

			plpc = getDummyPLPC(deliveryNotes, invoiceHeader.getCustomer(), invoiceHeader.getEndDate(),
					wPriceLists, wDiscountLists, sPriceLists, false);
		}

		return lastLineNumber;
	}

	private int processDummyPLPC(ProxyCallbackProgressListener proxyPL,
			Customer customer, InvoiceHeader invoiceHeader, int lastLineNumber, ProductListPerCustomer plpc,
			ArrayList deliveryNotes, Hashtable custSpecChargeAmounts, ArrayList [] invLineTypeCustSpecCharges
			) throws ServerArchipelException {
		int deliveredAmount = 0;
        PackingNote deliveryNote;
        ArrayList deliveryNoteLines;
        PackingNoteLine delNoteLine;
		if (deliveryNotes != null) {
			Iterator it = deliveryNotes.iterator();
			while (it.hasNext()) {
				deliveryNote = (PackingNote) it.next();
				deliveryNoteLines = deliveryNote.getAllPackingNoteLines();
				if (deliveryNoteLines != null) {
					Iterator itDelNoteLines = deliveryNoteLines.iterator();
					while (itDelNoteLines.hasNext()) {
						delNoteLine = (PackingNoteLine) itDelNoteLines.next();
						if (lineBelongToPLPC(plpc, delNoteLine.getProduct(), delNoteLine.getSizeDefinition(),
								delNoteLine.getFinishingMethod())){
							// Billed quantity is delivered minus every free or excluded part. For
							// example, 50 delivered with 5 first issue, 3 active season, 2
							// delivered cog and 0 pool gives 40 billed. The result can be negative
							// if the deductions exceed the amount delivered.
							deliveredAmount += delNoteLine.getDeliveredAmount() - delNoteLine.getNoChargeFirstIssue()
									- delNoteLine.getNoChargeActiveSeason() - delNoteLine.getDeliveredCogQty() -
									delNoteLine.getNoChargeGDDeliveryForPool();
							showDebugMessage(proxyPL, logProcessing, 5, new StringBuilder("Delivery Note=")
									.append(deliveryNote.getNoteNumber()).append(", DeliveredAmount=").append(deliveredAmount).toString());
							// Removing the matched line from its delivery note means a later
							// getDummyPLPC call cannot pick it up again, so each packing note line
							// is counted toward at most one product list entry; the caller's
							// deliveryNotes are modified in place.
							itDelNoteLines.remove();
						}
					}
				}
			}
		}
		showDebugMessage(proxyPL, logProcessing, 4, new StringBuilder("DeliveredAmount=").append(deliveredAmount).toString());

		// merchandise type 3 is billed as sales, everything else as wash
		GenericPrice gp = plpc.getCurrentPrice((plpc.getProduct().getTypeOfMerchandise() != 3)?1:4);
		// Discounts are looked up only for wash pricing. Sales merchandise is always billed
		// without a discount.
		GenericDiscount gd = null;
		if (plpc.getProduct().getTypeOfMerchandise() != 3)
			gd = plpc.getCurrentDiscount(1);
		// A missing price is passed to the check as -999.0 so that it can be told apart from a
		// real zero price. Lines that fail the check are skipped, and the line number is left
		// unchanged.
		if (checkInvoiceLineData(proxyPL, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
				((gp == null) ? -999.0 : gp.getPrice()),
				deliveredAmount,
				((plpc.getProduct().getTypeOfMerchandise() != 3)? "Wash" : "Sales"), customer.getNumber()) == false)
			return lastLineNumber;

		// The invoice line type index must match the one used when the line is created below: 5
		// for sales merchandise, 2 for everything else. Otherwise an undefined type could be
		// indexed into invoiceLineTypes.
		if (plpc.getProduct().getTypeOfMerchandise() == 3) {
			if (isInvoiceLineTypeDefined(5) == false)
				return lastLineNumber;
		} else {
			if (isInvoiceLineTypeDefined(2) == false)
				return lastLineNumber;
		}

		TaxGroup taxGroup = getTaxGroup(customer, 2, plpc.getProduct().getID());
		ArrayList specialCharges = getApplicableCharges(customer,
				pdProductFinishingMethod.loadRelatedSpecialCharges(plpc.getProduct().getID(), plpc.getFinishingMethod().getID(),
						0));
		InvoiceLineProduct washInvoiceLine = createProductInvoiceLine(proxyPL, invoiceLineTypes[
		                                                                                        ((plpc.getProduct().getTypeOfMerchandise() != 3)?
																								2 : 5)],
				invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), null, null,
				0, 0,
				((gp == null) ? 0.0 : gp.getPrice()), ((gd == null) ? 0.0 : gd.getDiscount()), deliveredAmount, deliveredAmount, 0,
				(deliveryDaysUS)? true : (customer.getPaymentMethod() == 1),
				taxGroup, null, PersistentObject.union(specialCharges, invLineTypeCustSpecCharges[2]),
				custSpecChargeAmounts, -999.0, plpc.getProcessBU_ID(), plpc);

		lastLineNumber++;
		washInvoiceLine.setLineNumber(lastLineNumber);
		invoiceHeader.getInvoiceLines().add(washInvoiceLine);

		return lastLineNumber;
	}


	private int processWeighingCategoryPerCustomer(
			ProxyCallbackProgressListener proxyPL, Customer customer, InvoiceHeader invoiceHeader,
			int lastLineNumber, WeighingCategoryPerCustomer wcpc, ArrayList deliveryNotes, ArrayList soilTickets,
			ArrayList cleanTickets,
			Hashtable custSpecChargeAmounts) throws ServerArchipelException {

		// Invoice method 1 produces no weighing line here. Any method other than 1, 2 or 3 reaches
		// the price check with billedQty 0 and invoice line type still null.
		if (wcpc.getInvoiceMethod() == 1) {
			return lastLineNumber;
		}

		double billedQty = 0;
		InvoiceLineType invoiceLineType = null;
		// invoice method 2: billed on soil tickets
		if (wcpc.getInvoiceMethod() == 2) {
			billedQty = getWCategNetAmount(wcpc.getWeighingCategory(), soilTickets);
			if (isInvoiceLineTypeDefined(3) == false)
				return lastLineNumber;
		}

		// invoice method 3: billed on clean tickets plus delivered containers
		if (wcpc.getInvoiceMethod() == 3) {
			billedQty = getWCategNetAmount(wcpc.getWeighingCategory(), cleanTickets);
			if (isInvoiceLineTypeDefined(4) == false)
				return lastLineNumber;
			if (deliveryNotes != null && deliveryNotes.size() != 0) {
				Iterator it = deliveryNotes.iterator();
				while (it.hasNext()) {
					PackingNote pn = (PackingNote) it.next();
					if (pn.getAllPNContainers() != null && pn.getAllPNContainers().size() != 0) {
						Iterator itPNC = pn.getAllPNContainers().iterator();
						while (itPNC.hasNext()) {
							PackingNoteContainer pnc = (PackingNoteContainer) itPNC.next();
							if (pnc.getWeighingCategory() != null && pnc.getWeighingCategory().getID() ==
									wcpc.getWeighingCategory().getID()) {
								// Net weight is gross minus tare. For example, 120.5 gross and
								// 20.5 tare adds 100.0 to the clean ticket quantity.
								billedQty += pnc.getGrossWeight() - pnc.getTareWeight();
								// Removing the container keeps its net weight from being billed
								// again for another weighing category entry over the same delivery
								// notes. The packing notes themselves are modified.
								itPNC.remove();
							}
						}
					}


				}
			}
		}

		// The weighing price is checked against the quantity accumulated for the chosen invoice
		// method. A category with nothing billable can be skipped by this check.
		if (checkInvoiceLineData(proxyPL, wcpc.getWeighingCategory(), wcpc.getCurrentPriceValue(0), billedQty) ==
			false)
			return lastLineNumber;

		TaxGroup taxGroup = getTaxGroup(customer, 3, wcpc.getWeighingCategory().getID());

		InvoiceLineProduct weighingInvLine = createWeighingInvoiceLine(proxyPL,
			(wcpc.getInvoiceMethod() == 2),
				invoiceHeader, wcpc, billedQty,
				(deliveryDaysUS)? customer.isBilledLinenOnDate(invoiceHeader.getInvoiceDate())
						: customer.getPaymentMethod() == 1,
						taxGroup,
				getApplicableCharges(customer, pdSpecialCharge.loadRelatedChildren(
						"select WEIGHINGCATEGORY_ID, SPECIALCHARGE_ID, SYSTEMUSER_ID, TIMESTAMP  " +
						"from WEIGHINGCATEGORYCHARGE where WEIGHINGCATEGORY_ID = ?", wcpc.getWeighingCategory().getID(),
						"obvatia.bl.billing.SpecialCharge")),
			custSpecChargeAmounts, customer.getLanguage(),
			pdCustomerActivities.getProcessBUForWeighingCategory(customer.getID(), wcpc.getWeighingCategory().getID()));

		lastLineNumber++;
		weighingInvLine.setLineNumber(lastLineNumber);
		invoiceHeader.getInvoiceLines().add(weighingInvLine);

		return lastLineNumber;
	}


//	UTILITY methods

	private InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader,
			Product product, SizeDefinition sizeDefinition, FinishingMethod finMethod, String customCode,
			String customDescription, int billingMethod, int soilCountMethod, double price, double discount, int deliveredQty,
			int billedQty, int inventoryQty, boolean extend, TaxGroup taxGroup, TurnoverGroup turnoverGroup,
			ArrayList specialCharges, Hashtable custSpecChargeAmounts, double replacePrice, long processBU_ID) throws
			ServerArchipelException {
		// This overload and the others in the chain fill in defaults and end in the full variant:
		// special charges are added to the line, and when no plpc is given it is null. The final
		// call always passes false as its last argument.
		return createProductInvoiceLine(proxyPL, invoiceLineType, invoiceHeader, product, sizeDefinition, finMethod,
				customCode, customDescription, billingMethod, soilCountMethod, price, discount, deliveredQty, billedQty, inventoryQty,
				extend, taxGroup, turnoverGroup, specialCharges, custSpecChargeAmounts, replacePrice, true, processBU_ID, null);
	}

	private InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader,
			Product product, SizeDefinition sizeDefinition, FinishingMethod finMethod, String customCode,
			String customDescription, int billingMethod, int soilCountMethod, double price, double discount, int deliveredQty,
			int billedQty, int inventoryQty, boolean extend, TaxGroup taxGroup, TurnoverGroup turnoverGroup,
			ArrayList specialCharges, Hashtable custSpecChargeAmounts, double replacePrice, boolean addSpecialChargesToLine,
			long processBU_ID) throws ServerArchipelException {
		return createProductInvoiceLine(proxyPL, invoiceLineType, invoiceHeader, product, sizeDefinition, finMethod,
				customCode, customDescription, billingMethod, soilCountMethod, price, discount, deliveredQty, billedQty, inventoryQty,
				extend, taxGroup, turnoverGroup, specialCharges, custSpecChargeAmounts, replacePrice, addSpecialChargesToLine,
				processBU_ID, null);
	}

	private InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader,
			Product product, SizeDefinition sizeDefinition, FinishingMethod finMethod, String customCode,
			String customDescription, int billingMethod, int soilCountMethod, double price, double discount, int deliveredQty,
			int billedQty, int inventoryQty, boolean extend, TaxGroup taxGroup, TurnoverGroup turnoverGroup,
			ArrayList specialCharges, Hashtable custSpecChargeAmounts, double replacePrice, long processBU_ID,
			ProductListPerCustomer plpc) throws ServerArchipelException {
		return  createProductInvoiceLine(proxyPL, invoiceLineType, invoiceHeader, product, sizeDefinition, finMethod, customCode, customDescription, billingMethod,
				soilCountMethod, price, discount, deliveredQty, billedQty, inventoryQty, extend, taxGroup, turnoverGroup, specialCharges,
				custSpecChargeAmounts, replacePrice, true, processBU_ID, plpc);
	}

	private InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader,
			Product product, SizeDefinition sizeDefinition, FinishingMethod finMethod, String customCode,
			String customDescription, int billingMethod, int soilCountMethod, double price, double discount, int deliveredQty,
			int billedQty, int inventoryQty, boolean extend, TaxGroup taxGroup, TurnoverGroup turnoverGroup,
			ArrayList specialCharges, Hashtable custSpecChargeAmounts, double replacePrice,
			boolean addSpecialChargesToLine, long processBU_ID, ProductListPerCustomer plpc)
					throws ServerArchipelException {
		return createProductInvoiceLine(proxyPL, invoiceLineType, invoiceHeader, product, sizeDefinition, finMethod,
				customCode, customDescription, billingMethod, soilCountMethod, price, discount, deliveredQty, billedQty, inventoryQty,
				extend, taxGroup, turnoverGroup, specialCharges, custSpecChargeAmounts, replacePrice, addSpecialChargesToLine,
				processBU_ID, plpc, false);
	}
}
