/*
 * Builds wash invoice lines (subtype 13) for leased garments, one per wearer inventory that
 * belongs to the given product list entry. The wearer inventories come from the customer
 * generator's wash collection. Each match gets a delivered quantity and a billed quantity, a price
 * and a discount, and a checked line is appended to the invoice header with the next line number.
 * When the per-inventory delivered-quantity module is off, matched inventories are removed from
 * the working list. The list is then handed back through reduceDataToProcess, so entries already
 * consumed are not offered again. Nothing happens when invoice line type 2 is undefined or there
 * is nothing to process.
 */
package obvatia.bl.invgen.line.wash;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.GenericWashPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.invgen.line.AbstractInvoiceLineGenerator;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value="prototype")
public class InvoiceLineWashLease extends AbstractInvoiceLineGenerator {

	InvoiceLineWashLease() {
		super(22, 0);
	}
	
	public void doGenerate(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, 
   		 ArrayList<WearerInventory> deliveryNotes, TaxGroup taxGroup, HashMap<SpecialCharge, Double> custSpecChargeAmounts) 
   			throws ServerArchipelException
    {    
		// Without invoice line type 2 no wash line can be created, so the method returns before
		// touching the collection.
		if (! custInvGen.isInvoiceLineTypeDefined(2))
		{
			return;
		}

		ArrayList wearerInventoriesCopyForWash = custInvGen.getInitialCollection(CustomerCollection.WEARERINVENTORIES_FOR_WASH);
	    if (wearerInventoriesCopyForWash == null || wearerInventoriesCopyForWash.size() == 0)
	    	return;

	    ArrayList<SpecialCharge> specialCharges = invoiceEntities.getSpecialCharges(custInvGen, invoiceHeader, plpc);
	    Iterator it = wearerInventoriesCopyForWash.iterator();
		while(it.hasNext())
		{
			WearerInventory wInventory = (WearerInventory)it.next();
			
			// The size definition's description is refreshed in the customer's language before any
			// line can use it.
			invoiceEntities.getSizeDefinitionFromList(wInventory.getSizeDefinition());

			iL_UtilityBean.updateStrDescription(wInventory.getSizeDefinition(), invoiceHeader.getCustomer().getLanguage(), invoiceEntities);
			if (iL_UtilityBean.lineBelongToPLPC(plpc, wInventory.getProduct(),
				wInventory.getSizeDefinition(),wInventory.getFinishingMethod())) 
			{
				custInvGen.write_debugMessage(6, "WInventory=" + wInventory.getID() + 
						" Product=" + plpc.getProduct().getCode() + ", Size=" + 
						wInventory.getSizeDefinition().getCode() + 
						", FinMethod=" + plpc.getFinishingMethod().getCode());
				int m_delivered = 0;
				int billedQty = 0;
				
				boolean deliveredQtyPerInventory = settingsAndModules.isModuleDeliveredQtyPerInventory();
				// With the module on, the stored per-inventory delivered quantity serves as both
				// the delivered and the billed quantity.
				if (deliveredQtyPerInventory) {
					
					billedQty = wInventory.getDeliveredQtyPerInventory();
					m_delivered = billedQty;
				}
				else {
					
					// Scanned deliveries are counted only when at least one delivery note exists.
					// Otherwise the delivered quantity stays 0.
					if (deliveryNotes.size() >= 1)
						m_delivered = pdDeliveryScan.getRealDeliveredQty(wInventory.getWearerEmployment().getID(), -1,
							plpc.getProduct().getID(), wInventory.getSizeDefinition().getID(), 
							plpc.getFinishingMethod().getID(), true, deliveryNotes);
					
					billedQty = wInventory.getChangesPerWeek();
					// With over-use charging, a higher delivered count replaces the weekly
					// changes. For example, 5 changes and 7 delivered bill 7, while 5 changes and
					// 3 delivered bill 5.
					if (plpc.isChargeOverUse() && m_delivered > wInventory.getChangesPerWeek())
						billedQty = m_delivered;
				}
				
				double price = 0.00;
	
				// Taken together, this test holds only when the module is on and
				// chargeWashesOnlyForCOG is not 0. A generic wash price is then used, and in every
				// other case the entry's current price value 1 is used.
				if (deliveredQtyPerInventory &&
						(!deliveredQtyPerInventory || plpc.getChargeWashesOnlyForCOG() != 0)) {
					GenericWashPrice gwp = pdPrices.findWashPrice(
							plpc.getChargeWashesOnlyForCOG() != 2 ? 2 : 1, 
							invoiceHeader.getCustomer().getID(), 
							plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), 
							plpc.getFinishingMethod().getID(), 
							invoiceHeader.getInvoiceDate(), plpc.getID());
					// A missing wash price becomes -999, which is then passed to
					// checkInvoiceLineData and the line creation.
					price = gwp == null ? -999 : gwp.getPrice();
				}
				else {
					price = plpc.getCurrentPriceValue(1);
				}
				
				double discount = plpc.getCurrentDiscountValue(1);
				// A line is created only when checkInvoiceLineData accepts the product, size,
				// finishing method, price and billed quantity.
				if (iL_UtilityBean.checkInvoiceLineData(custInvGen, plpc.getProduct(), wInventory.getSizeDefinition(),
						plpc.getFinishingMethod(), price, billedQty, "Wash", 
						invoiceHeader.getCustomer().getNumber())) {
			        		
					// The boolean argument is true when the US delivery-days setting is on or the
					// customer's payment method is 1. The special charges combine those found for
					// this entry with the customer's charges for line type 2.
					InvoiceLineProduct washInvoiceLine = createProductInvoiceLineUS(invoiceEntities.getInvoiceLineTypes().get(2), 
			               invoiceHeader, plpc.getProduct(),  wInventory.getSizeDefinition(), plpc.getFinishingMethod(), 
			               plpc.getCustomCode(), plpc.getCustomDescription(), 
			               plpc.getBillingMethod(), plpc.getSoilCountMethod(),  
			               price, discount, m_delivered, billedQty, 0, 
			               (settingsAndModules.isDeliveryDaysUS() ? true : 
			        		   (invoiceHeader.getCustomer().getPaymentMethod() == 1) ? true : false),   
			               taxGroup, null, PersistentObject.union(specialCharges, (ArrayList)invoiceEntities.getInvLineTypeCustSpecCharges(invoiceHeader.getCustomer()).get(2)), 
			               custSpecChargeAmounts, plpc.getCurrentPriceValue(3),
			               true, plpc.getProcessBU_ID(), plpc, false);
					washInvoiceLine.setInvoiceLineSubType(13L);
					washInvoiceLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
					washInvoiceLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
		            // Related wearer data is loaded before the employment is attached to the line.
		            if (wInventory.getWearerEmployment() != null)
			            pdWearerEmploymentLink.loadRelatedInfoForInvoice(wInventory.getWearerEmployment());
		            
					washInvoiceLine.setWearerEmployment(wInventory.getWearerEmployment());
					// The over/under-use value is weekly changes minus delivered, so 5 changes and
					// 7 delivered give -2.
					washInvoiceLine.setQtyOverUnderUse(wInventory.getChangesPerWeek() - m_delivered);
					invoiceHeader.getInvoiceLines().add(washInvoiceLine);
				}
				
				// Removal uses the iterator so the list can change during the loop. It happens for
				// every matched inventory, whether or not a line was created, and only when the
				// module is off.
				if (!deliveredQtyPerInventory) {
					
					it.remove();
					
				}
			}
		}
	
		custInvGen.reduceDataToProcess(CustomerCollection.WEARERINVENTORIES_FOR_WASH, wearerInventoriesCopyForWash);
    }

	/**
	 * Empty body: wash lease lines are produced only through doGenerate.
	 */
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader)
			throws ServerArchipelException {


	}
}
