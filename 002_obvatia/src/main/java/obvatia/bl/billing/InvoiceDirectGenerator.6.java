package obvatia.bl.billing;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.customer.GeneralInsurancePrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import java.util.ArrayList;
import java.util.Hashtable;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value="prototype")
@Deprecated
public class InvoiceDirectGenerator extends AbstractInvoiceGenerator_OldMechanism
{
	private ScheduledProcessLogFile logProcessing = null;

	/**
	 * Returns the number of the last line written, or the given lastLineNumber when no line is
	 * created.
	 */
	private int createInsuranceLines(ProxyCallbackProgressListener proxyPL,
			Customer customer, InvoiceHeader invHeader,
			ArrayList<CustomerProdSizeFM> insuranceLinesPerProduct,
			Hashtable custSpecChargeAmounts,
			ArrayList specialWeeklyCharges, boolean linesAlreadyExistsForFSC,
			int lastLineNumber) throws ServerArchipelException 
	{
		// Price type 0 gives one insurance line for the whole customer. Any other type prices each
		// product, size and finishing method separately.
		if(customer.getInsurancePriceType() == 0)
		{
			int invInCirc = 0;
			if(deliveryDaysUS)
			{
				// Outside the customer's billing day the quantity stays 0 and no line is created.
				if(isBilledOnDay(customer, invHeader.getInvoiceDate()))
				{
					if(invoiceInsuranceMethod == 1)
					{
						invInCirc = pdWearerInventory.getInCircInventory(customer.getID(), invHeader.getInvoiceDate());
						// Method 1 counts current in-circulation inventory and passes false for
						// COG garments. Any other method uses maximum inventory and passes true
						// (line 46).
						invInCirc = (int) (invInCirc - pdUniqueItem.countCOGGarmentsInCirc(customer.getID(), invHeader.getInvoiceDate(), false));
					}
					else
					{
						invInCirc = pdWearerInventory.getMaxInventory(customer.getID(), invHeader.getInvoiceDate());
						invInCirc = (int) (invInCirc - pdUniqueItem.countCOGGarmentsInCirc(customer.getID(), invHeader.getInvoiceDate(), true));
					}
				}
			}
			else
			{
				// When lines already exist for FSC, the quantity stays 0, so no insurance line is
				// added a second time.
				if(!linesAlreadyExistsForFSC)
				{
					if(invoiceInsuranceMethod == 1)
					{
						invInCirc = pdSQItemInCirculation.getInCircInventoryForCustomer(customer.getID(), invHeader.getInvoiceDate());
					}
					else
					{
						invInCirc = pdSQItemInCirculation.getMaxInventoryForCustomer(customer.getID(), invHeader.getInvoiceDate());   
					}
				}
			}
			// Subtracting the COG garment count can go below zero, for example 3 in circulation
			// minus 5 gives -2. Clamping to 0 means no line is created instead of a negative one.
			if(invInCirc < 0)
				invInCirc = 0;
			if(invInCirc != 0)
			{
				showDebugMessage(proxyPL, this.logProcessing, 3, "Create insurance line, qty =" + invInCirc );
				lastLineNumber = createInsuranceLine_PricePerCustomer(proxyPL, invInCirc, customer 
						,invHeader ,specialWeeklyCharges ,custSpecChargeAmounts ,lastLineNumber);
			}
		}
		else   /*if we calculate insurance per products*/
		{   
			// A null or empty list adds nothing.
			if( insuranceLinesPerProduct != null && insuranceLinesPerProduct.size() > 0 )
			{
				if(hasCustomerInsurancePriceProduct)
				{
					showDebugMessage(proxyPL, this.logProcessing, 2, "Create plpc insurance lines" );
					for (CustomerProdSizeFM customerProdSizeFM : insuranceLinesPerProduct)
					{
						GenericPrice plpcPrice = pdPrices.findPLPCInsurancePriceForInvoiceLines( customerProdSizeFM.getCustomer().getID(), 
												customerProdSizeFM.getProduct().getID() ,customerProdSizeFM.getSizeDefinition().getID() ,customerProdSizeFM.getFinishingMethod().getID(), 
												invHeader.getInvoiceDate());
						if(plpcPrice != null)
						{
							lastLineNumber = createInsuranceLine_PricePerProduct(proxyPL, customer,
									invHeader,customerProdSizeFM.getProduct(),
									customerProdSizeFM.getSizeDefinition(),customerProdSizeFM.getFinishingMethod() 
									,customerProdSizeFM.getQty(),plpcPrice.getPrice(),specialWeeklyCharges
									,custSpecChargeAmounts,lastLineNumber );
							// The new line is found by matching the line number just returned, and
							// its subtype and descriptions are replaced with the values from
							// getInfoForInsurance. The loop stops at the first match.
							ArrayList<InvoiceLine> invoiceLines = invHeader.getInvoiceLines();
							for (InvoiceLine invoiceLine : invoiceLines)
							{
								if(invoiceLine.getLineNumber() == lastLineNumber)
								{
									ArrayList infoForInsuranceLine = getInfoForInsurance(invHeader.getCustomer().getLanguage() ,invHeader.getCustomer().getGarmentInsurance() ,0);
									int invLineSubType = (Integer)(infoForInsuranceLine.get(0));
									String description = (String)(infoForInsuranceLine.get(1));
									invoiceLine.setInvoiceLineSubType(invLineSubType);
									invoiceLine.setDescription(description);
									invoiceLine.setInvoicelineSubTypeDescription(description);
									break;
								}
							}
						}
						else
						{
							// Used only when no PLPC price exists. If this price is also null, the
							// entry gets no line and lastLineNumber is unchanged.
							GeneralInsurancePrice gip = (GeneralInsurancePrice) pdPrices.findPrice(9, customerProdSizeFM, invHeader.getInvoiceDate());
							if(gip!=null)
							{
								lastLineNumber = createInsuranceLine_PricePerProduct(proxyPL, customer,
										invHeader,gip.getProduct(),
										gip.getSizeDefinition(),gip.getFinishingMethod() 
										,customerProdSizeFM.getQty(),gip.getPrice(),specialWeeklyCharges
										,custSpecChargeAmounts,lastLineNumber );
							}
						}
					}
				}
				else
				{
					// Without PLPC insurance prices, the whole list is priced in one call.
					lastLineNumber = createInsuranceLines_PricePerProduct(proxyPL
							,insuranceLinesPerProduct ,customer ,invHeader 
							,specialWeeklyCharges ,custSpecChargeAmounts,lastLineNumber);
				}
			}
		}
		return lastLineNumber;
	}

	
	/*
	 * Creates the image care line for one product list entry; the quantity
	 * depends on the product's type of merchandise.
	 **/
	private int createImageCareLines(ProxyCallbackProgressListener proxyPL, Customer customer,ProductListPerCustomer plpcDetails, InvoiceHeader invHeader, int lastLineNumber,ArrayList specialWeeklyCharges
												,Hashtable custSpecChargeAmounts) throws ServerArchipelException 
	{
		int invInCirc = 0;		
		// Only merchandise types 1 and 2 produce a quantity. Any other type keeps 0, so no line is
		// created.
		if(plpcDetails.getProduct().getTypeOfMerchandise() == 1)
		{
			invInCirc = pdRentalQuantityAdjustment.getRentAmountPerPLPCustomer(customer.getID(), plpcDetails.getProduct().getID(), 
												plpcDetails.getSizeDefinition().getID(), plpcDetails.getFinishingMethod().getID(), invHeader.getInvoiceDate());
		}
		else if(plpcDetails.getProduct().getTypeOfMerchandise() == 2)
		{
			// Method 1 passes false as the first flag, other methods pass true. The remaining
			// arguments are the same.
			if(invoiceInsuranceMethod == 1)
				invInCirc = pdWearerInventory.getInventoryForCustomerProductSizeFM(customer.getID(), plpcDetails.getProduct().getID(), plpcDetails.getSizeDefinition().getID(), 
						 											   plpcDetails.getFinishingMethod().getID(),invHeader.getInvoiceDate() ,false ,true ,-1);
			else
				invInCirc = pdWearerInventory.getInventoryForCustomerProductSizeFM(customer.getID(), plpcDetails.getProduct().getID(), plpcDetails.getSizeDefinition().getID(), 
						 											   plpcDetails.getFinishingMethod().getID(),invHeader.getInvoiceDate() ,true ,true ,-1);
		}
		// This quantity is not clamped, so any non-zero value, including a negative one, creates a
		// line.
		if(invInCirc != 0)
		{
			showDebugMessage(proxyPL, this.logProcessing, 3, "Create imagecare line, qty =" + invInCirc );
			// Receives the lastLineNumber to continue from and returns the new one, which the
			// caller must pass on to keep numbering in sequence.
			lastLineNumber = createInsuranceLine_PricePerCustomer(proxyPL, invInCirc, customer 
					,invHeader ,specialWeeklyCharges ,custSpecChargeAmounts ,lastLineNumber, plpcDetails);
		}
		
		return lastLineNumber;
	}	

}
