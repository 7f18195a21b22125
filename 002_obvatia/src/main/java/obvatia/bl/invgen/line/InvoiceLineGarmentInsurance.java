/*
 * Builds garment insurance invoice lines of line type 11. doGenerateDirectLines checks the
 * customer's insurance setting and several module flags, then createInsuranceLines chooses a
 * pricing mode. When the insurance price type is 0, one inventory quantity is derived and priced
 * per customer. Otherwise the customer's lines per product, size and finishing method are walked:
 * an item takes a customer price list insurance price, falls back to a general insurance price, or
 * is grouped with other items that share a general price into one line. Every product line goes
 * through createInsuranceLine_PricePerProduct, which validates it, labels it, numbers it and
 * appends it to the invoice.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.customer.GeneralInsurancePrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.garment.IPDSQItemInCirculation;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineGarmentInsurance extends InvoiceLineEasyCare{
    IPDUniqueItem pdUniqueItem;
    IPDSQItemInCirculation pdSQItemInCirculation;
	

	InvoiceLineGarmentInsurance() {
		// The base generator receives 11, the line type that is checked and looked up below.
		super(11, 0);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader)
			throws ServerArchipelException {
		Customer customer = invoiceHeader.getCustomer();
		
		// No insurance line is made when image care, easy care or budget protection is active,
		// when garment rent is stopped, or when the customer's garment insurance is 0.
		boolean createInsuranceLine = isInvoiceLineTypeDefined(11) && 
			customer.getGarmentInsurance() != 0 && 
			!settingsAndModules.isModuleImageCare() &&
			!settingsAndModules.isModuleEasyCare() &&
			!invoiceEntities.isGarmentRentStop() &&
			!settingsAndModules.isModuleBudgetProtection();
		
		
		if(!createInsuranceLine) {
			return;
		}
		
		custInvGen.write_debugMessage(2, "CREATE INSURANCE LINES ");
		createInsuranceLines(customer,invoiceHeader);
	}
	
	@SuppressWarnings("unchecked")
	private void createInsuranceLines(Customer customer, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		
		// These are the customer special charges set for line type 11, passed to the lines made
		// below.
		ArrayList specCharges = (ArrayList)invoiceEntities.getInvLineTypeCustSpecCharges(customer).get(11);
		
		// On the path without US delivery days, a second invoice in the same week gets no
		// per-customer quantity, so that week's insurance is charged once.
		boolean existsAnotherInvoice = custInvGen.checkIfExistsAnOtherGenerateInvoiceForThisWeek(customer,invoiceHeader.getInvoiceDate());
		
		if (customer.getInsurancePriceType() == 0){
			
			int invInCirc = 0;

			// determine the number of items COG
			int invoiceInsuranceMethod = settingsAndModules.getInvoiceInsuranceMethod();
			// With US delivery days the quantity is set only on the customer's billing day, and
			// COG items are subtracted because they are not insured. Method 1 uses the
			// in-circulation inventory and any other value uses the maximum inventory, with the
			// COG count asked using the matching flag.
			if(settingsAndModules.isDeliveryDaysUS()){
				//reduce qty of insurance invoice line by the number of items COG, they aren't subject to insurance
				if(custInvGen.isBilledOnDay(customer, invoiceHeader.getInvoiceDate())){
					if(invoiceInsuranceMethod == 1){
						invInCirc = pdWearerInventory.getInCircInventory(customer.getID(), invoiceHeader.getInvoiceDate());
						invInCirc -= pdUniqueItem.countCOGGarmentsInCirc(customer.getID(), invoiceHeader.getInvoiceDate(),false);
					}else{
						invInCirc = pdWearerInventory.getMaxInventory(customer.getID(), invoiceHeader.getInvoiceDate());
						invInCirc -= pdUniqueItem.countCOGGarmentsInCirc(customer.getID(), invoiceHeader.getInvoiceDate(),true);
					}
				}
			}else if (!existsAnotherInvoice){
				// The same method choice applies here, but the inventory is read from the
				// item-in-circulation store and no COG items are subtracted.
				if(invoiceInsuranceMethod == 1){
					invInCirc = pdSQItemInCirculation.getInCircInventoryForCustomer(customer.getID(), invoiceHeader.getInvoiceDate());
				}else{
					invInCirc = pdSQItemInCirculation.getMaxInventoryForCustomer(customer.getID(), invoiceHeader.getInvoiceDate());
				}
			}	
			// Subtracting COG items can drop the count below zero, for example 40 in circulation
			// and 42 COG gives -2; that is clamped to 0, which then yields no line.
			if(invInCirc < 0){
				invInCirc = 0;
			}
			
			if(invInCirc != 0){
				custInvGen.write_debugMessage(3, new StringBuilder().append("Create insurance line, qty =").append(invInCirc).toString());
				// Makes one line for the whole quantity, priced at customer level.
				createInsuranceLine_PricePerCustomer(
						invInCirc, 
						customer, 
						invoiceHeader,
						specCharges,
						custSpecChargeAmounts,
						null,
						null
				);
			}
			
		}else{
			//find all the invoiceline lines
			ArrayList<CustomerProdSizeFM> insuranceLinesPerPSFM = (ArrayList<CustomerProdSizeFM>) custInvGen.getInitialCollection(CustomerCollection.INSURANCELINES_PER_PSFM);
			
			// With no per-product insurance lines for this run, nothing is billed in this mode.
			if(insuranceLinesPerPSFM == null || insuranceLinesPerPSFM.isEmpty()){
				return;
			}
			
			//check for each line if there is insurance price available on Price List Per Customer
			if(settingsAndModules.isModuleCustomerInsurancePriceProduct()){
				
				custInvGen.write_debugMessage(2, "Create plpc insurance lines");
				
				for (CustomerProdSizeFM customerProdSizeFM : insuranceLinesPerPSFM) {
					
					
					// check if there is price available
					GenericPrice price = null;
					// Looks for an insurance price on the customer's price list for this exact
					// product, size and finishing method on the invoice date.
					price = pdPrices.findPLPCInsurancePriceForInvoiceLines(
							customerProdSizeFM.getCustomer().getID(),
							customerProdSizeFM.getProduct().getID(),
							customerProdSizeFM.getSizeDefinition().getID(),
							customerProdSizeFM.getFinishingMethod().getID(),
							invoiceHeader.getInvoiceDate()
					);
					
					if(price != null){
						// The count is taken before the call so the check below can tell whether a
						// line was actually appended.
						int lineCountBefore = invoiceHeader.getInvoiceLines().size();
						createInsuranceLine_PricePerProduct(
								customer, 
								invoiceHeader,
								customerProdSizeFM.getProduct(),
								customerProdSizeFM.getSizeDefinition(),
								customerProdSizeFM.getFinishingMethod(),
								customerProdSizeFM.getQty(),
								price.getPrice(),
								specCharges,
								null
						);
						
						// change the invoicelinesubtype and description of the last inserted insurance invoiceline with those belonging to the customer 
						ArrayList<InvoiceLine> invoiceLines = invoiceHeader.getInvoiceLines();

						// The line just created is the last one in the list; if
						// createInsuranceLine_PricePerProduct rejected the data, the list did not
						// grow and no line is changed.
						if (invoiceLines.size() > lineCountBefore) {
						        InvoiceLine invoiceLine = invoiceLines.get(invoiceLines.size() - 1);
						        InfoForInsuranceLineDTO infoForInsuranceLine;
				    			infoForInsuranceLine = iL_UtilityBean.getInfoForInsurance(invoiceEntities, custInvGen, invoiceHeader.getCustomer().getLanguage(), invoiceHeader.getCustomer().getGarmentInsurance(), 0);
						  	
				    			int invLineSubType = infoForInsuranceLine.getInvLineSubType();
				    			String description = infoForInsuranceLine.getDescription();
				    			
				    	    	invoiceLine.setInvoiceLineSubType(invLineSubType);
				    	    	invoiceLine.setDescription(description);
				    	    	invoiceLine.setInvoicelineSubTypeDescription(description);
						}
						
					}else{
						// Without a customer price list price, findPrice with 9 supplies the
						// general insurance price. Each item gets its own line with no merging,
						// and an item with neither price gets no line.
						GeneralInsurancePrice generalInsurancePrice = (GeneralInsurancePrice)pdPrices.findPrice(9, customerProdSizeFM, invoiceHeader.getInvoiceDate());
						if(generalInsurancePrice != null){
							createInsuranceLine_PricePerProduct(
									customer, 
									invoiceHeader,
									customerProdSizeFM.getProduct(),
									customerProdSizeFM.getSizeDefinition(),
									customerProdSizeFM.getFinishingMethod(),
									customerProdSizeFM.getQty(),
									generalInsurancePrice.getPrice(),
									specCharges,
									null
							);
						}
					}
					
				}
			}else{
				// Without that module, items are grouped by general insurance price.
				createInsuranceLines_PricePerProduct(insuranceLinesPerPSFM, customer, invoiceHeader, specCharges, custSpecChargeAmounts);
			}
		}
		
	}
	
	/**
	 * Groups item quantities by general insurance price so that items sharing a price become one
	 * line, and sends each item without a price to the per-product method on its own.
	 */
	protected void createInsuranceLines_PricePerProduct(ArrayList<CustomerProdSizeFM> insuranceLinesPerPSFM, Customer customer, InvoiceHeader invoiceHeader, ArrayList specialCharges, HashMap<SpecialCharge,Double> custSpecChargeAmounts ) throws ServerArchipelException{
		custInvGen.write_debugMessage(2, "Create insurance lines defined on product level");

		//Use a pricelist table to allow consolidation in the pricecalculations of different products to 1 invoiceline
		Hashtable insuranceInfoPerPrice = new Hashtable();
		
		ArrayList currentList;
		GeneralInsurancePrice generalInsurancePrice;
		
		for (Iterator<CustomerProdSizeFM> it_insuranceLines = insuranceLinesPerPSFM.iterator(); it_insuranceLines.hasNext();) {
			CustomerProdSizeFM custProdSizeFM = it_insuranceLines.next();
			generalInsurancePrice = (GeneralInsurancePrice)pdPrices.findPrice(9, custProdSizeFM, invoiceHeader.getInvoiceDate());
			if(generalInsurancePrice != null){
				// Hashtable keys use GeneralInsurancePrice equality, so items whose price objects
				// are equal share one quantity list.
				currentList = (ArrayList)insuranceInfoPerPrice.get(generalInsurancePrice);
				if(currentList == null){
					currentList = new ArrayList();
				}
				insuranceInfoPerPrice.put(generalInsurancePrice, currentList);
				currentList.add(custProdSizeFM.getQty());
			}else{
				// An item without a general price is still sent on with -999.0 as its price;
				// checkInvoiceLineData inside the per-product method decides whether a line
				// results.
				createInsuranceLine_PricePerProduct(
						customer, 
						invoiceHeader,
						custProdSizeFM.getProduct(),
						custProdSizeFM.getSizeDefinition(),
						custProdSizeFM.getFinishingMethod(),
						custProdSizeFM.getQty(),
						-999.0,
						specialCharges,
						custSpecChargeAmounts
				);
			}
		}					
		
		//Make the invoice lines
		Enumeration enum_iter = insuranceInfoPerPrice.keys();
		int quantity;
		// Merged lines are created and numbered in the table's enumeration order, not in the order
		// of the input items.
		while(enum_iter.hasMoreElements()){
			generalInsurancePrice = (GeneralInsurancePrice)enum_iter.nextElement();
			currentList = (ArrayList)insuranceInfoPerPrice.get(generalInsurancePrice);
			quantity = 0;
			// Example: quantities 3 and 5 under the same price give one line with a quantity of 8.
			for (Iterator<Integer> it_currentList = currentList.iterator(); it_currentList.hasNext();) {
				quantity = quantity + it_currentList.next();
			}
			// The merged line's product, size and finishing method come from the price object, not
			// from the individual items.
			if(iL_UtilityBean.checkInvoiceLineData(
					this.custInvGen,
					generalInsurancePrice.getProduct(),
	    			generalInsurancePrice.getSizeDefinition(),
	    			generalInsurancePrice.getFinishingMethod(),
	    			generalInsurancePrice.getPrice(),
	    			quantity,
					"Insurance",
					customer.getNumber())){
				
				createInsuranceLine_PricePerProduct(
						customer, 
						invoiceHeader,
						generalInsurancePrice.getProduct(),
						generalInsurancePrice.getSizeDefinition(),
						generalInsurancePrice.getFinishingMethod(),
						quantity,
						generalInsurancePrice.getPrice(),
						specialCharges,
						custSpecChargeAmounts
				);
			}
		}
	}
	
	/**
	 * Validates and appends one insurance product line. Invalid data returns without touching the
	 * invoice, and the PLPC branch relies on that when it compares line counts.
	 */
	protected void createInsuranceLine_PricePerProduct(Customer customer, InvoiceHeader invoiceHeader, 
			Product product, SizeDefinition sizeDefinition, FinishingMethod finishingMethod, 
			int quantity, double price, ArrayList specialCharges, HashMap<SpecialCharge,Double> custSpecChargeAmounts)
	throws ServerArchipelException{
		
		invoiceEntities.getProductFromList(product);
		invoiceEntities.getSizeDefinitionFromList(sizeDefinition);
		invoiceEntities.getFinishingMethodFromList(finishingMethod);
		
		custInvGen.write_debugMessage(3, new StringBuilder().append("Create Insurance Line Per Product ").append(product.getCode()).append(", ").append(sizeDefinition.getCode()).append(", ").append(finishingMethod.getCode()).toString());
		if(!iL_UtilityBean.checkInvoiceLineData(
			this.custInvGen,
			product,
    		sizeDefinition,
    		finishingMethod,
			price,
			quantity,
			"Insurance Price",
			customer.getNumber())){
			return;
		}
		
		// Descriptions are set in the customer's language before the product description is read
		// as the default.
		iL_UtilityBean.updateStrDescription(product,customer.getLanguage(),this.invoiceEntities);
		iL_UtilityBean.updateStrDescription(sizeDefinition,customer.getLanguage(),this.invoiceEntities);
		iL_UtilityBean.updateStrDescription(finishingMethod,customer.getLanguage(),this.invoiceEntities);

		String code = product.getCode();
		String description = product.getStrDescription();
		
		//use a custom representation?
		ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(
				invoiceHeader.getInvoiceDate(),
				customer.getID(),
				product.getID(),
				sizeDefinition.getID(),
				finishingMethod.getID()
		);
		// Custom code and description from the price list per customer replace the product's own
		// only when they are non-blank; whitespace-only values are ignored.
		if(plpc != null){
			if(plpc.getCustomCode()!=null && !plpc.getCustomCode().trim().equals("") ){
				code = plpc.getCustomCode();
			}
			if(plpc.getCustomDescription()!=null && !plpc.getCustomDescription().trim().equals("") ){
				description = plpc.getCustomDescription();
			}
		}
		
		finishingMethod.setPriceFactor(1);
		
		long processBU_ID = pdCustomerActivities.getProcessBUForProduct(customer.getID(),product.getID());
		
		// Billing method comes from the price list per customer entry, or is 0 without one.
		// Special charges are the union of the passed list and the customer's type-11 charges, and
		// one charge line is asked for per special charge.
		InvoiceLineProduct invoiceLine = createProductInvoiceLineUS(
				invoiceEntities.getInvoiceLineTypes().get(11),
				invoiceHeader,
				product,
	    		sizeDefinition,
	    		finishingMethod,	
	    		code,						
	    		description, 										
	    		plpc != null ? plpc.getBillingMethod() : 0, 										
	    		0,	
	    		price, 							
	    		0, 
	    		0, 
	    		quantity, 				
	    		0, 							
	    		true, 
	    		taxGroup,
	    		null,
	    		PersistentObject.union(
	    				specialCharges,
	    				(ArrayList)invoiceEntities.getInvLineTypeCustSpecCharges(customer).get(11)
	    		),
				custSpecChargeAmounts,	
				0,	//Valueloss
				true, //create a chargeline for each specialcharge
				processBU_ID,
				plpc,
				false
		);
		
		// Every insurance line takes a line number, whatever its amount, and is appended to the
		// invoice here.
		invoiceLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
		
		invoiceHeader.getInvoiceLines().add(invoiceLine);
	}
}
