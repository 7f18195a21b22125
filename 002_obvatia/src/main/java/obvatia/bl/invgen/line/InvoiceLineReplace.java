/*
 * Adds a replacement product line (invoice line type 7) to an invoice header for one
 * product-list-per-customer entry. The method stops early when type 7 is missing or price 3 is
 * zero. It logs and skips non-linen products, and it also skips when
 * iL_UtilityBean.isWashOrRentCreted() returns true. Otherwise it reads price and discount 3. In
 * extended modes it adds quantities already generated in a recent window from pdInvoiceLine, then
 * appends the line from createProductInvoiceLineUS.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineReplace extends AbstractInvoiceLineGenerator_PLPCbased {

	InvoiceLineReplace() {
		super(1, 0);
	}

	@Override
	public void doGenerateDirectLines(ProductListPerCustomer plpc,
			InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// Both the customer generator and this generator must define type 7; if either is missing,
		// the header is left untouched.
		if (!custInvGen.isInvoiceLineTypeDefined(7))
			return;
		if (plpc.isPriceZero(3))
			return;
		
		// This is the start of the mode-1 query window; when it is null, the window starts seven
		// days before the invoice date.
		Date lastCustomerInvoicedBillingDate = iL_UtilityBean.getLastCustomerBillingDate(invoiceHeader, settingsAndModules);
		
		// Mode 0 alone makes the flag true, mode 1 needs the customer billed linen on the invoice
		// date, and mode 2 needs this entry billed on it; without isDeliveryDaysUS the flag is
		// false in every mode.
		int directInvoiceHandlingCharges = settingsAndModules.getDirectInvoiceHandlingCharges();
		// whether the replacement line is marked as extended, depending on the direct invoice handling mode
		boolean replaceExtend = (settingsAndModules.isDeliveryDaysUS() &&
				(
						directInvoiceHandlingCharges == 0 ||
						(directInvoiceHandlingCharges == 1 && invoiceHeader.getCustomer().isBilledLinenOnDate(invoiceHeader.getInvoiceDate())) ||
						(directInvoiceHandlingCharges == 2 && plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()))
				));
		
		if (this.isInvoiceLineTypeDefined(7)) {
			if (plpc.shouldInvoice(7, 0)) {
				if (plpc.getProduct().getTypeOfMerchandise()
						!= 1) {
					custInvGen.write_warningLOG("\t\t\tCustomer "
							+ invoiceHeader.getCustomer().getNumber() + ": "
							+ "Replacement ignored. This is not linen. Quantity = "
							+ this.replaceAmount);
				} else {
					// validate that invoice has rent or wash
					if (iL_UtilityBean.isWashOrRentCreted()) {
						custInvGen
								.write_warningLOG("\t\t\tCustomer "
										+ invoiceHeader.getCustomer().getNumber()
										+ ": "
										+ "Replacement ignored. Neither rent nor wash created.");
					} else {
						double price = plpc.getCurrentPriceValue(3);
						double discount = plpc.getCurrentDiscountValue(3);
						
						// Only the extended mode 1 or 2 paths set this; if it stays zero, the line
						// bills the plain replaceAmount, as it always does in mode 0.
						double replaceAmountBilled = 0;
						
						if(settingsAndModules.isDeliveryDaysUS() && replaceExtend && directInvoiceHandlingCharges != 0){
							if(directInvoiceHandlingCharges == 1){
								// Sums this customer, product, size and finishing method's
								// generated replacements from the last customer billing date to
								// the invoice date; the last argument is false because
								// replaceExtend is true here. For example, replaceAmount 3 plus 5
								// generated bills 8.
								replaceAmountBilled = replaceAmount +
										pdInvoiceLine.getBilledAmountReplacementGenerated(
												customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), 0, 
										lastCustomerInvoicedBillingDate != null ? lastCustomerInvoicedBillingDate : ABSUtil.getDatePlusDays(invoiceHeader.getInvoiceDate(), -7),
										invoiceHeader.getInvoiceDate(), !replaceExtend);
							}else{
								Date lastInvoicedBillingDateForPLPC = null;
								// The per-entry date is queried only when the customer has an
								// invoiced replacement; otherwise the window starts seven days
								// before the invoice date.
								if( pdInvoiceLine.existsReplacementInvoicedForCustomer(customer.getID()) ){
									lastInvoicedBillingDateForPLPC = pdInvoiceLine.getLastInvoicedBillingDateForPLPC(
											customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), 
											plpc.getFinishingMethod().getID());
								}
								replaceAmountBilled = replaceAmount;
								
								if(lastInvoicedBillingDateForPLPC != null || replaceExtend){
									replaceAmountBilled = replaceAmount +
											pdInvoiceLine.getBilledAmountReplacementGenerated(
													customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), 0, 
											lastInvoicedBillingDateForPLPC != null ? lastInvoicedBillingDateForPLPC : ABSUtil.getDatePlusDays(invoiceHeader.getInvoiceDate(), -7),
											invoiceHeader.getInvoiceDate(), !replaceExtend);
								}
							}
						}			
						

						// A line is added only if the data check passes and the current or billed
						// quantity is non-zero, so 0 and 0 adds nothing.
						if (iL_UtilityBean.checkInvoiceLineData(custInvGen, plpc.getProduct(),
								plpc.getSizeDefinition(), plpc.getFinishingMethod(), price,
								this.replaceAmount, "Replace", invoiceHeader.getCustomer().getNumber())
								&& (replaceAmountBilled != 0 || this.replaceAmount != 0)) {
							InvoiceLineProduct replaceInvoiceLine = createProductInvoiceLineUS(
									invoiceEntities.getInvoiceLineTypes().get(7),
									invoiceHeader, plpc.getProduct(), plpc
											.getSizeDefinition(), plpc
											.getFinishingMethod(),
									plpc.getCustomCode(), plpc
											.getCustomDescription(), plpc
											.getBillingMethod(), plpc
											.getSoilCountMethod(), price,
									discount, this.replaceAmount, (replaceAmountBilled != 0 ? replaceAmountBilled : replaceAmount), 0,
									true, taxGroup, null,
									PersistentObject.union(specialCharges,
											invoiceEntities.getInvLineTypeCustSpecCharges(customer).get(7)),
									custSpecChargeAmounts,
									price, true, plpc.getProcessBU_ID(), plpc, false);
							// Line numbers come from a counter shared through invoiceEntities, so
							// lines are numbered in creation order.
							replaceInvoiceLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
							replaceInvoiceLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
							setSpecialSizeGroupPrice(replaceInvoiceLine, plpc,	invoiceHeader, 3);
							invoiceHeader.getInvoiceLines().add(replaceInvoiceLine);
							replaceInvoiceLine.setExtend(replaceExtend);
						}
					}
				}
			}
		}
	}

	@Override
	protected String getClassName() {
		return "Replace";
	}
}
