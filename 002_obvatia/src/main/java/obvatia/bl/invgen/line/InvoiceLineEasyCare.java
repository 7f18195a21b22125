/*
 * Builds Easy Care insurance invoice lines for one PLPC line at a time. doGenerateDirectLines
 * applies the gating checks, createEasyCareLines picks the quantity source, and
 * createInsuranceLine_PricePerCustomer prices, validates and appends each line. The customer,
 * entity caches, data-access objects and settings they use are inherited fields that must be set
 * before any generation call. Every line that is created takes its number from the shared counter
 * in invoiceEntities, so line numbering continues across all generators that write to the same
 * header.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.dal.customer.IPDCustomerInsurancePrice;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineEasyCare  extends AbstractInvoiceLineGenerator_PLPCbased {
	/**
	 * Used only on the path of createInsuranceLine_PricePerCustomer where plpc is null; nothing in
	 * this class assigns it, so it must be injected or set before that path runs.
	 */
	IPDCustomerInsurancePrice pdCustomerInsurancePrice;
	
	InvoiceLineEasyCare(){
		super(11, 0);
	}
	
	/**
	 * The arguments are ignored: both constructors register the generator as line type 11, subtype
	 * 0.
	 */
	InvoiceLineEasyCare(int invoiceLineType, int invoiceLineSubType) {
		super(11, 0);
	}
	
	@Override
	public void doGenerateDirectLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// Skipped entirely unless invoice line type 11 is configured for this customer and the
		// Easy Care module is active.
		if (isInvoiceLineTypeDefined(11) && settingsAndModules.isModuleEasyCare()) {
			/*Only create Easy care Invoice lines if :
			- customer has INSURANCE started on or before the invoice date
			- the PLPC line has Image Care
			- the PLPC line is already first billed on the invoice date
			- the PLPC line is not yet invoiced for Image Care in the week of the invoice date
			 */

			if (customer.getGarmentInsurance() != 0 && ABSUtil.compareSQLDates(customer.getInsuranceStartDate(), invoiceHeader.getInvoiceDate()) <=0) {
				if (plpc.getImageCare() != 0) {
					// The Monday-to-Sunday style bounds of the invoice date's week feed the
					// duplicate check below, so a PLPC line is charged at most once per week even
					// if several invoices fall in it.
					Date minDate = ABSUtil.getDateABSFirstDayOfWeek(invoiceHeader.getInvoiceDate());
					Date maxDate = ABSUtil.getDateABSLastDayOfWeek(invoiceHeader.getInvoiceDate());

					if (plpc.isFirstBilledOnDate(invoiceHeader.getInvoiceDate())) { // first billing done
						if (!pdInvoiceLine.isPlpcAlreadyInvoicedForImageCareInSameWeek(minDate, 
								maxDate,
								invoiceHeader.getCustomer().getID(),
								plpc.getProduct().getID(),
								plpc.getSizeDefinition().getID(),
								plpc.getFinishingMethod().getID())){
							// The special charges are the generator's own list merged with the
							// customer-specific charges registered for line type 11.
							createEasyCareLines(customer,
									plpc,  
									invoiceHeader,
									PersistentObject.union(specialCharges, (ArrayList)invoiceEntities.getInvLineTypeCustSpecCharges(customer).get(11)), //use spec charges valid for Easy Care
									custSpecChargeAmounts
									);  	
						}
					}
				}
			}

		}
		
	}
	
	
	private void createEasyCareLines(Customer customer, ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, ArrayList specialChargesEasyCare, HashMap<SpecialCharge, Double> custSpecChargeAmounts) throws ServerArchipelException {
		// With no wearer breakdown, one aggregated line is made for the whole customer; otherwise
		// one line per wearer inventory record.
		if (customer.getInvWearerBreakdown() == 0) {// Customer has No breakdown of inventory
			//ask the inventory
			//take the  total quantity in the customer block
			//take as limit date to get the inventory: the invoice date
			//define the number of inventory to insure
			//construct an invoice line with the number for the product
			int invInCirc = 0;

			// Only merchandise type 2 is counted; for any other type invInCirc stays 0 and no line
			// is created.
			if (plpc.getProduct().getTypeOfMerchandise() == 2){
				// Method 1 passes false as the sixth argument; any other method value passes true
				// to take the circulation numbers.
				if (invoiceInsuranceMethod == 1)
					invInCirc = pdWearerInventory.getInventoryForCustomerProductSizeFM(
							customer.getID(),
							plpc.getProduct().getID(),
							plpc.getSizeDefinition().getID(),
							plpc.getFinishingMethod().getID(),
							invoiceHeader.getInvoiceDate(),
							false,
							false,
							-1);
				else
					// detailed generation method: take circ numbers
					invInCirc = pdWearerInventory.getInventoryForCustomerProductSizeFM(
							customer.getID(),
							plpc.getProduct().getID(),
							plpc.getSizeDefinition().getID(),
							plpc.getFinishingMethod().getID(),
							invoiceHeader.getInvoiceDate(),
							true,
							false,
							-1);
			}
			if (invInCirc != 0) {
				custInvGen.write_debugMessage(3,  "Create easycare line, qty ="  + invInCirc);
				
				// The wearer employment is null here because the quantity is not tied to a wearer.
				createInsuranceLine_PricePerCustomer(
						invInCirc, 
						customer, 
						invoiceHeader, 
						specialChargesEasyCare, 
						custSpecChargeAmounts,
						plpc,
						null);
			}

		} else { // Customer has breakdown of inventory
			// Stays null for merchandise types other than 2, which the size check below turns into
			// no lines at all.
			ArrayList arResult = null;

			if (plpc.getProduct().getTypeOfMerchandise() == 2){
				if (invoiceInsuranceMethod == 1)
					arResult = pdWearerInventory.getInventoryForCustomerProductSizeFM(
							customer.getID(),
							plpc.getProduct().getID(),
							plpc.getSizeDefinition().getID(),
							plpc.getFinishingMethod().getID(),
							invoiceHeader.getInvoiceDate(),
							false);
				else
					// detailed generation method: take circ numbers
					arResult = pdWearerInventory.getInventoryForCustomerProductSizeFM(
							customer.getID(),
							plpc.getProduct().getID(),
							plpc.getSizeDefinition().getID(),
							plpc.getFinishingMethod().getID(),
							invoiceHeader.getInvoiceDate(),
							true);
			}
			if (arResult != null && arResult.size() > 0) {
				Iterator it = arResult.iterator();
				while (it.hasNext()) {
					WearerInventory winv = (WearerInventory) it.next();
					// Records with zero circulation are skipped; each remaining record yields its
					// own line, linked to the record's wearer employment.
					if (winv.getCircInventory() != 0) {
						custInvGen.write_debugMessage(3,  "Create easycare line, qty ="  + winv.getCircInventory());
						
						createInsuranceLine_PricePerCustomer(
							winv.getCircInventory(), 
							customer, 
							invoiceHeader, 
							specialCharges, 
							custSpecChargeAmounts,
							plpc,
							winv.getWearerEmployment());
					}
				}
			}

		}

	}


	/**
	 * Prices the insurance, resolves the description and subtype, validates the data and appends
	 * the line to the invoice header. A null plpc yields a product-less line priced from the
	 * customer insurance price; otherwise the price is looked up per product, size and finishing
	 * method.
	 */
	protected void createInsuranceLine_PricePerCustomer(int invInCirc, Customer customer, InvoiceHeader invoiceHeader, ArrayList specialCharges, HashMap<SpecialCharge, Double> custSpecChargeAmounts, ProductListPerCustomer plpc, WearerEmployment wEmp) throws ServerArchipelException {
		//customer price of insurance - default price if non existent
		Double price = null;
		if (plpc != null) {
			//PLPC based insurance price
			GenericPrice gwp = pdPrices.findInsurancePrice(
					customer.getID(),  
					plpc.getProduct().getID(), 
					plpc.getSizeDefinition().getID(),
					plpc.getFinishingMethod().getID(), 
					invoiceHeader.getInvoiceDate(),
					hasImageCare);
			
			// -999 marks a missing price; it is passed on to checkInvoiceLineData and to the
			// created line instead of a real amount.
			price = gwp == null?-999D: gwp.getPrice();
		}
		else{
			IPOPrice priceI = pdCustomerInsurancePrice.getActualPrice(customer.getID(), invoiceHeader.getInvoiceDate());
			price = priceI == null?-999D: priceI.getPrice();
		}
		
		//Get the description
		InfoForInsuranceLineDTO infoForInsuranceLine = iL_UtilityBean.getInfoForInsurance(invoiceEntities, custInvGen, invoiceHeader.getCustomer().getLanguage(), invoiceHeader.getCustomer().getGarmentInsurance(), plpc != null?plpc.getImageCare():0);
		int invLineSubType = infoForInsuranceLine.getInvLineSubType();
		//description
		String description = infoForInsuranceLine.getDescription();
		
		// Subtype 0 means no matching insurance info was found, so a fixed warning text replaces
		// the description.
		if (invLineSubType == 0)
			description = "Insurance unknown !!!";
	
		InvoiceLineProduct invLineProduct = null;
		
		// Without a PLPC, the line carries no product and is booked on the customer's default
		// business unit.
		if (plpc== null) {
			if (iL_UtilityBean.checkInvoiceLineData(custInvGen, null, null, null, price, invInCirc, "Insurance", customer.getNumber())) {
				invLineProduct = createEmptyPInvoiceLine(
						invoiceEntities.getInvoiceLineTypes().get(11),									
						null,
						description,
						invoiceHeader,
						price,
						invInCirc,
						true,
						null,
						custSpecChargeAmounts,
						invoiceHeader.getCustomer().getDefaultBU().getID());

			}
		} else {
			boolean tempDelStopDefined = false;
			boolean hasEasyCare = settingsAndModules.isModuleEasyCare();
			// The temporary-stop lookup runs only with US delivery days, image care on the PLPC
			// line and the stop-rent setting equal to 1.
			if ((hasImageCare || hasEasyCare) && plpc.getImageCare() != 0 && bm2TemporaryStopRentSetting == 1) {
				if (settingsAndModules.isDeliveryDaysUS()) {
					//a temporary delivery stop for rent cancels the quantity
					tempDelStopDefined = pdTemporaryDeliveryStop.hasTempDelStopForRent(
										   customer.getID(),
										   plpc.getProduct().getID(),
		                                   plpc.getSizeDefinition().getID(),
		                                   plpc.getFinishingMethod().getID(),
		                                   -1L,
		                                   invoiceHeader.getInvoiceDate());
					// A temporary delivery stop zeroes the quantity before validation, so
					// checkInvoiceLineData sees 0 instead of the circulation count.
					if (tempDelStopDefined) invInCirc = 0;
				}
			}			    
			if (iL_UtilityBean.checkInvoiceLineData(custInvGen, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), price, invInCirc, "Insurance", customer.getNumber())) {
				invLineProduct = createProductInvoiceLineUS(
		                 invoiceEntities.getInvoiceLineTypes().get(11),
		                 invoiceHeader,
		                 plpc.getProduct(),
		                 plpc.getSizeDefinition(),
		                 plpc.getFinishingMethod(),
		                 plpc.getProduct().getCode(),
		                 description,
		                 plpc.getBillingMethod(),
		                 0,
		                 price,
		                 0D, //amount
		                 0D, //vat amount
		                 invInCirc,
		                 invInCirc,
		                 true,
		                 taxGroup,
		                 null,
		                 PersistentObject.union(specialCharges, (ArrayList)invoiceEntities.getInvLineTypeCustSpecCharges(customer).get(11)), //use spec charges valid for Easy Care
		                 custSpecChargeAmounts,
	                 
						 0D,
						 true,
						 plpc.getProcessBU_ID(),
						 plpc, // PLPC
						 false);
				
				// The related employment info is loaded before the link is attached, so the line
				// carries wearer details when it is stored.
				if (wEmp != null) {
					pdWearerEmploymentLink.loadRelatedInfoForInvoice(wEmp);
					invLineProduct.setWearerEmployment(wEmp);
				}
				
			} 
		}
		// Stays null when validation failed, so nothing is numbered or added; the subtype is set
		// only after the line has been added to the header.
		if (invLineProduct != null) {
			invLineProduct.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
			invoiceHeader.getInvoiceLines().add(invLineProduct);
			invLineProduct.setInvoiceLineSubType(invLineSubType);
			
			
		}
	}
	@Override
	protected String getClassName() {
		return "Easy Care";
	}
	 
}
