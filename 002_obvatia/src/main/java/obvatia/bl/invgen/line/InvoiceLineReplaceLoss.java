/*
 * Adds a loss-replacement line, type 7 with sub-type 1, to an invoice header for one
 * product-list-per-customer entry. It applies the same gates as the plain replacement generator:
 * type 7 on both generators, a non-zero price 3, linen merchandise, and the isWashOrRentCreted
 * check. The current loss quantity starts at zero. The billed quantity therefore comes from the
 * sum pdInvoiceLine reports for generated loss replacements in the extended modes, and a line is
 * added only when that sum is non-zero.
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
public class InvoiceLineReplaceLoss extends AbstractInvoiceLineGenerator_PLPCbased {

	InvoiceLineReplaceLoss(){
		super( 1, 0 );
	}

	@Override 
	public void doGenerateDirectLines( ProductListPerCustomer plpc, InvoiceHeader invoiceHeader ) 
			throws ServerArchipelException{
		if( !custInvGen.isInvoiceLineTypeDefined( 7) )
			return;

		if (plpc.isPriceZero(3))
			return;

		if(this.isInvoiceLineTypeDefined(7)){ // Check if there is a replace configured

			if (plpc.shouldInvoice(7,0)) { 

				// This stays zero in this method; it is the value the warning reports, the value
				// passed to the data check, and the line's own quantity.
				double replaceAmountLoss = 0;
				// The double sum below is cast to int, which drops any fraction, so 4.7 becomes 4.
				int replaceAmountLossBilled = 0;
				
				// This is the start of the mode-1 query window; when it is null, the window starts
				// seven days before the invoice date.
				Date lastCustomerInvoicedBillingDate = iL_UtilityBean.getLastCustomerBillingDate(invoiceHeader, settingsAndModules);

				if (plpc.getProduct().getTypeOfMerchandise() != 1) {
					custInvGen.write_warningLOG("\t\t\tCustomer "
							+ invoiceHeader.getCustomer().getNumber() + ": "
							+ "Replacement ignored. This is not linen. Quantity = "
							+ replaceAmountLoss);

				} else if (iL_UtilityBean.isWashOrRentCreted() ) {
					// validate that invoice has rent or wash
					
					custInvGen.write_warningLOG("\t\t\tCustomer "
							+ invoiceHeader.getCustomer().getNumber()
							+ ": "
							+ "Replacement ignored. Neither rent nor wash created.");
				}else {

					double price = plpc.getCurrentPriceValue(3);
					double discount = plpc.getCurrentDiscountValue(3);		
					
					boolean hasDeliveredQtyPerInventory = settingsAndModules.isModuleDeliveredQtyPerInventory();
					boolean isDeliveredQtyPerInventory = hasDeliveredQtyPerInventory && 
							plpc.getProduct().getTypeOfMerchandise() == 2 && 
							plpc.getBillingMethod() == 1 && plpc.isChangesPerWeek();

					boolean isDeliveredQtyPerInventoryUnitex = hasDeliveredQtyPerInventory &&
							plpc.getProduct().getTypeOfMerchandise() == 2 &&
							plpc.getBillingMethod() == 4 && plpc.getChargeWashesOnlyForCOG() != 4 && 
							!plpc.isCodeUniquely();
					
					// Mode 0 alone makes the flag true, mode 1 needs the customer billed linen on
					// the invoice date, and mode 2 needs this entry billed on that date.
					int directInvoiceHandlingCharges = settingsAndModules.getDirectInvoiceHandlingCharges();
					// whether the replacement line is marked as extended, depending on the direct invoice handling mode
					boolean replaceExtend = (settingsAndModules.isDeliveryDaysUS() &&
							(
									directInvoiceHandlingCharges == 0 ||
									(directInvoiceHandlingCharges == 1 && invoiceHeader.getCustomer().isBilledLinenOnDate(invoiceHeader.getInvoiceDate())) ||
									(directInvoiceHandlingCharges == 2 && plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()))
							));
					
					// Only modes 1 and 2 with the extended flag query earlier generated loss
					// replacements; mode 0 leaves the billed quantity at zero.
					if(settingsAndModules.isDeliveryDaysUS() && replaceExtend && directInvoiceHandlingCharges != 0){
						if(directInvoiceHandlingCharges == 1){
							// Sub-type 1 is passed to the query here, the value the line receives
							// below; the last argument is false because replaceExtend is true on
							// this path.
							replaceAmountLossBilled = (int) (replaceAmountLoss +
									pdInvoiceLine.getBilledAmountReplacementGenerated(
											customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), 1, 
									lastCustomerInvoicedBillingDate != null ? lastCustomerInvoicedBillingDate : ABSUtil.getDatePlusDays(invoiceHeader.getInvoiceDate(), -7),
									invoiceHeader.getInvoiceDate(), !replaceExtend));
						}else{
							// This looks up the per-entry last invoiced date directly, without
							// first checking whether the customer has an invoiced replacement; a
							// null result starts the window seven days before the invoice date.
							Date lastInvoicedBillingDateForPLPC = pdInvoiceLine.getLastInvoicedBillingDateForPLPC(
									customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID());
							
							replaceAmountLossBilled = (int) (replaceAmountLoss +
									pdInvoiceLine.getBilledAmountReplacementGenerated(
											customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), 1, 
									lastInvoicedBillingDateForPLPC != null ? lastInvoicedBillingDateForPLPC : ABSUtil.getDatePlusDays(invoiceHeader.getInvoiceDate(), -7),
									invoiceHeader.getInvoiceDate(), !replaceExtend));
						}
					}					

					// Because the current quantity is zero, a line appears only for a non-zero
					// sum; for example, 6 generated since the last invoiced date yields a line
					// billing 6.
					if( iL_UtilityBean.checkInvoiceLineData( custInvGen, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), price, replaceAmountLoss, "Replace", invoiceHeader.getCustomer().getNumber() ) &&
							(replaceAmountLoss != 0 || replaceAmountLossBilled != 0) ){

						InvoiceLineProduct replaceInvoiceLine = 
								createProductInvoiceLineUS( 
										invoiceEntities.getInvoiceLineTypes().get(7), invoiceHeader, plpc.getProduct(), 
										plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), 
										plpc.getCustomDescription(), plpc.getBillingMethod(),  plpc.getSoilCountMethod(),
										price, discount, replaceAmountLoss , (replaceAmountLossBilled != 0 ? replaceAmountLossBilled : replaceAmountLoss), 0, true, taxGroup, null,
										PersistentObject.union(specialCharges,invoiceEntities.getInvLineTypeCustSpecCharges(customer).get(7)),
										custSpecChargeAmounts, 
										price, true, plpc.getProcessBU_ID(), plpc, false );

						// Sub-type 1 sets these lines apart from plain replacements that share
						// type 7.
						replaceInvoiceLine.setInvoiceLineSubType( 1L );
						// Line numbers come from the counter shared through invoiceEntities, which
						// is incremented once per added line.
						replaceInvoiceLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
						replaceInvoiceLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
						setSpecialSizeGroupPrice(replaceInvoiceLine, plpc, invoiceHeader, 3);
						invoiceHeader.getInvoiceLines().add(replaceInvoiceLine);		
						// The extend flag is set after the line is already in the header's list,
						// which holds this same object.
						replaceInvoiceLine.setExtend(replaceExtend);
					}
				}
			}
		}
	}

	@Override
	protected String getClassName() {
		return "Loss Replacement";
	}
}
