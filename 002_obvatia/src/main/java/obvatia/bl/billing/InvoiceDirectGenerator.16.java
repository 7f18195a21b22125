package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.customer.GeneralInsurancePrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.garment.SQLease;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each use its own instance, so fields like the skip flag are not shared
 * between generator runs.
 */
@Scope("prototype")
@Service
@Deprecated
public class InvoiceDirectGenerator extends AbstractInvoiceGenerator_OldMechanism {	

	private ScheduledProcessLogFile logProcessing = null;
	private int directInvoiceHandlingCharges;
	private boolean skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;
	

	protected void createRemainValueProductInvoiceLine( ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, 
												InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDef,
												WearerEmployment wEmp, double billQtyWE, double amountWE, 
												double price, ArrayList specialCharges, Hashtable custSpecChargeAmounts, 
												int lastLineNumber, long processBU_ID) throws ServerArchipelException {	
		// If any exception is thrown in the lookup block, plpc stays null and processBU_ID keeps
		// the value it had. The billing day check then falls back to the customer level.
		ProductListPerCustomer plpc = null;
		try{
			loadProductFromList(product);
			loadSizeDefinitionFromList(sizeDef);
			updateStrDescription(product, invoiceHeader.getCustomer().getLanguage());
			updateStrDescription(sizeDef, invoiceHeader.getCustomer().getLanguage());
			fillPGDescription(invoiceHeader.getCustomer(), product.getProductGroup());
			plpc = pdProductListPerCustomer.getProductListPerCustomer(invoiceHeader.getInvoiceDate(), invoiceHeader.getCustomer().getID(), product.getID(), sizeDef.getID(), -1 );
			// -1 means no process business unit was supplied, so one is looked up for this
			// customer and product.
			if( processBU_ID == -1 ){
				processBU_ID = pdCustomerActivities.getProcessBUForProduct(invoiceHeader.getCustomer().getID(), product.getID());
			}
		}
		catch (Exception e){}

		// The residual value line is skipped when no billing day applies on the invoice date
		skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;
		// Residual value lines are only ever skipped when deliveryDaysUS is set and
		// directInvoiceHandlingCharges is 2. With any other setting the line is always created.
		if( deliveryDaysUS && directInvoiceHandlingCharges == 2 ){
			// A product list entry decides through its own billing days. Without one, the
			// customer's linen billing days decide instead.
			if( plpc != null ){
				if ( !plpc.isBilledOnDate( invoiceHeader.getInvoiceDate() ) ){
					showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer().getNumber() + ": " + "Product list per customer has no billing day: " + 
								"Product " + product.getCode() + ", Size " + sizeDef.getCode());
					skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;
				}						
			}
			else{
				if ( !invoiceHeader.getCustomer().isBilledLinenOnDate( invoiceHeader.getInvoiceDate() ) ){
					showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer().getNumber() + ": " + 
								" has no linen billing day: ");
					skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;
				}
			}
		}
		
		if( !skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES ){
			pdWearerEmploymentLink.loadRelatedInfoForInvoice(wEmp);
			showDebugMessage(proxyPL, logProcessing, 3, "Create line for product " + product.getCode() + ", size " + sizeDef.getCode() + ", wearer " + wEmp.getWearer().getWearerNumber() + ", billQty=" + billQtyWE + ", amount=" + amountWE);
						
			TaxGroup taxGroup = getTaxGroup(invoiceHeader.getCustomer(), 2, product.getID());
			// Without a product list entry, the line uses null custom code and description and 0
			// for the billing and soil count methods. Quantities are truncated to int, so a
			// billQtyWE of 2.7 bills 2.
			InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, invoiceLineTypes[10], invoiceHeader, product, sizeDef, null, plpc != null ? plpc.getCustomCode() : null, plpc != null ? plpc.getCustomDescription() : null, plpc != null ? plpc.getBillingMethod() : 0, plpc != null ? plpc.getSoilCountMethod() : 0, price, 0, (int)billQtyWE, (int)billQtyWE, 0, true, taxGroup, null, specialCharges, custSpecChargeAmounts, price, processBU_ID, plpc);
			invLine.setParentInvoiceLineType(invoiceLineTypes[1]);
			invLine.setWearerEmployment(wEmp);
			invLine.setAmount(amountWE);
			invLine.setPrice(price);
			// The counter is incremented before it is assigned, so the new line gets the number
			// after lastLineNumber.
			lastLineNumber++;
			invLine.setLineNumber(lastLineNumber);
			invoiceHeader.getInvoiceLines().add(invLine);
			
			addSpecialChargesToInvLine(invLine, specialCharges, custSpecChargeAmounts);
		}
	}
	
	
	/**
	 * Creates one lease line per SQLease with a non-zero quantity and returns the next free line
	 * number. Leases without a product list entry or a billing day are removed from sqLeaseLines
	 * itself, so the caller sees the shortened list.
	 */
	private int createSQLeaseLines( ProxyCallbackProgressListener proxyPL, Customer customer, InvoiceHeader invoiceHeader, ArrayList sqLeaseLines,
									ArrayList specialCharges, Hashtable custSpecChargeAmounts, int lastLineNumber )
	throws ServerArchipelException {
		// Replacement price lists (type 3) are fetched once and reused for every lease in the
		// loop.
		ArrayList replacementPriceLists =  pdPrices.getAllActivePriceLists(invoiceHeader.getCustomer(), 3, invoiceHeader.getInvoiceDate(), true );		
		showDebugMessage(proxyPL, logProcessing, 2, "Create sq lease lines");
		// A null or empty list returns the counter unchanged.
		if( sqLeaseLines == null || sqLeaseLines.size() == 0 ) {
			return lastLineNumber;
		}
		Iterator it = null;
		Product product = null;
		SizeDefinition sizeDef = null;
		String remark = "";
		TaxGroup taxGroup = null;
		double price = 0;
		int billQty = 0;
		InvoiceLineProduct invLine;
		WearerEmployment wEmp = null;
		for (it=sqLeaseLines.iterator(); it.hasNext();) {
			SQLease sqLease = (SQLease)it.next();
			showDebugMessage(proxyPL, logProcessing, 3, "Price=" + sqLease.getPrice() + ", QTY=" + sqLease.getQuantity());
			billQty = (int) sqLease.getQuantity();			
			price = sqLease.getPrice();
			// Zero-quantity leases are skipped but stay in the list, unlike the removals below.
			if(billQty == 0) {
				continue;
			}
			wEmp = sqLease.getWearerEmployment();
			// Product data and the tax group are reloaded only when the product ID changes from
			// the previous lease. Consecutive leases of the same product therefore reuse the work.
			if( product == null || product.getID() != sqLease.getProduct().getID() ) {
				product = sqLease.getProduct();
				loadProductFromList(product);
				updateStrDescription(product, customer.getLanguage());
				fillPGDescription(customer, product.getProductGroup());
				taxGroup = getTaxGroup(customer, 2, product.getID());
			}
			if( sizeDef == null || sizeDef.getID() != sqLease.getSizeDefinition().getID() ){
				sizeDef = sqLease.getSizeDefinition();
				loadSizeDefinitionFromList(sizeDef);
				updateStrDescription(sizeDef, customer.getLanguage());
			}
			GenericPrice currentPrice = null;		
			double replacementPrice = 0;
			ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(invoiceHeader.getInvoiceDate(), invoiceHeader.getCustomer().getID(), product.getID(), sizeDef.getID(), -1, 5 );
			if (plpc == null){
				showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer() + ": " + 
						"Product list per customer not found for : " +  
						"Product " + product.getCode() + ", Size " + sizeDef.getCode() + ", billing method LEASE");
				it.remove();
				continue;
			}
			
			if ( !plpc.isBilledOnDate( invoiceHeader.getInvoiceDate() ) ){
				showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer() + ": " + "Product list per customer has no billing day: " + 
							"Product " + product.getCode() + ", Size " + sizeDef.getCode() + ", billing method LEASE");
				it.remove();
				continue;
			}
		
			// A blank custom code or description falls back to the product's code and description,
			// so the line always has a code.
			if( plpc.getCustomCode() == null || plpc.getCustomCode().trim().equals("") ){
				plpc.setCustomCode( product.getCode() );
			}
			if( ( plpc.getCustomDescription() == null || plpc.getCustomDescription().trim().equals("") ) && product.getStrDescription() != null ){
				plpc.setCustomDescription( product.getStrDescription() );
			}
			currentPrice = pdPrices.findPrice(3, replacementPriceLists, plpc, invoiceHeader.getInvoiceDate() );

			// With deliveryDaysUS, extend follows the billing day. That day was already checked
			// above, so extend is true here. Otherwise extend holds only for payment method 1.
			boolean extend = false;
			if( deliveryDaysUS ){
				extend = plpc.isBilledOnDate( invoiceHeader.getInvoiceDate() );
			}
			else{
				extend = invoiceHeader.getCustomer().getPaymentMethod() == 1;
			}
			// A missing replacement price is only warned about; the line is still created with
			// replacement price 0.
			if(currentPrice == null) {
				showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer() + ": " + "Replacement price not found for : " + 
								"Product " + product.getCode() + ", Size " + sizeDef.getCode());
			}
			else { 
				replacementPrice = currentPrice.getPrice();							
			}
			plpc.setProcessBU_ID( pdCustomerActivities.getProcessBUForProduct(invoiceHeader.getCustomer().getID(), product.getID()) );
			invLine = createProductInvoiceLine(proxyPL, invoiceLineTypes[22], invoiceHeader, product, sizeDef, null, plpc.getCustomCode(), plpc.getCustomDescription(), 5, 0, price, 0, billQty, billQty, 0, extend, taxGroup, null, specialCharges, custSpecChargeAmounts, replacementPrice, false, plpc.getProcessBU_ID() );
			addSpecialChargesToInvLine(invLine, specialCharges, custSpecChargeAmounts);
			// Here the current number is assigned first and incremented afterwards. The returned
			// value is therefore one past the last line written.
			invLine.setLineNumber(lastLineNumber);
			
			if(wEmp != null) {
				pdWearerEmploymentLink.loadRelatedInfoForInvoice(wEmp);
			}
			invLine.setWearerEmployment(wEmp);
			// Subtype 1 marks a line tied to a wearer employment, and 0 marks one that is not.
			invLine.setInvoiceLineSubType(wEmp != null ? 1 : 0);
			lastLineNumber++;			
			invoiceHeader.getInvoiceLines().add(invLine);
		}
		return lastLineNumber;
	}
	
	/**
	 * Creates one stock charge line per process business unit. Keys must be Long and values
	 * Double, or the casts below throw. Hashtable gives no iteration order, so the order of the
	 * line numbers across business units is not fixed.
	 */
	private int createSQStockChargeLine(ProxyCallbackProgressListener proxyPL, Customer customer, InvoiceHeader invoiceHeader, Hashtable sqStockChargeQuantityPerBU,
										ArrayList specialCharges, Hashtable custSpecChargeAmounts, int lastLineNumber  )
	throws ServerArchipelException {
		Iterator it = sqStockChargeQuantityPerBU.keySet().iterator();
		TaxGroup taxGroup = null;
		Hashtable taxGroupPerInvoiceLineSubtype = pdTaxGroup.getTaxGroupPerInvoiceLineSubType(customer.getCountry().getID());
		if( taxGroupPerInvoiceLineSubtype != null &&  taxGroupPerInvoiceLineSubtype.size() > 0 ){
			// The key combines invoice line type 23 with subtype 0. If it is absent or the table
			// is empty, the generic lookup below is used.
			String key = "23*0";
			taxGroup = (TaxGroup) taxGroupPerInvoiceLineSubtype.get(key);
		}
		if( taxGroup == null ){
			taxGroup = getTaxGroup(customer, 4, 23L );
		}				
		double price = 0;
		// The stock charge price is looked up once per invoice date and shared by all business
		// units.
		IPOPrice poPrice = pdCustomerStockChargePrice.getActualPrice(invoiceHeader.getCustomer().getID(), invoiceHeader.getInvoiceDate());
		price = 0;

		while( it.hasNext() ){
			long processBU_ID = (Long)it.next();
			double billQty = (Double)sqStockChargeQuantityPerBU.get(processBU_ID);			
			showDebugMessage(proxyPL, logProcessing, 2, "Create sq stock charge line, quantity = " + billQty);
			// Without a price, the line is still created, with price 0 and amount 0.
			if( poPrice == null){
				showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer() + ": " + "Customer stock charge price not found. ");
			} else {
				price = poPrice.getPrice();
				showDebugMessage(proxyPL, logProcessing, 3, "Price=" + price + ", QTY=" + billQty);
			}
			// The amount is rounded to the currency's invoice decimals. For example, 1.25 × 3 =
			// 3.75 with 2 decimals, and 0.333 × 3 = 0.999 becomes 1.00.
			double amount = ABSUtil.round(price * billQty, invoiceHeader.getCurrency().getInvoiceAmountDecimals());

			InvoiceLine invLine = createVariousInvoiceLine(invoiceLineTypes[23], invoiceHeader, "", getInvLineDescription(invoiceLineTypes[23], invoiceHeader.getCustomer().getLanguage()),
															amount, 0, true, taxGroup, null, null, price, null, null, processBU_ID);
			invLine.setBilledQty(billQty);
			invLine.setLineNumber(lastLineNumber);
			lastLineNumber++;
			invoiceHeader.getInvoiceLines().add(invLine);				
		}
		return lastLineNumber;
	}
	
	protected int createInsuranceLine_PricePerCustomer(ProxyCallbackProgressListener proxyPL, int invInCirc, Customer customer, InvoiceHeader invoiceHeader, 
					ArrayList specialCharges, Hashtable custSpecChargeAmounts, int lastLineNumber )
	throws ServerArchipelException {		
		// Convenience overload with no product list entry, which yields a customer-level insurance
		// line.
		return createInsuranceLine_PricePerCustomer( proxyPL,
				 								invInCirc,  customer,  invoiceHeader, 
				 								specialCharges,  custSpecChargeAmounts,  lastLineNumber,  null );		 
	}
	
	protected int createInsuranceLine_PricePerCustomer(ProxyCallbackProgressListener proxyPL, int invInCirc, Customer customer, 
							InvoiceHeader invoiceHeader, ArrayList specialCharges, Hashtable custSpecChargeAmounts, 
							int lastLineNumber, ProductListPerCustomer plpc )
	throws ServerArchipelException {
		// Convenience overload with no wearer employment.
		return createInsuranceLine_PricePerCustomer( proxyPL, invInCirc,  customer, 
													invoiceHeader,  specialCharges,  custSpecChargeAmounts, 
													 lastLineNumber,  plpc,  null );
	}	
	
	/** Create insurance line price per customer
	 * @param proxyPL proxy progressListener
	 * @param invInCirc item in circulation
	 * @param customer customer info
	 * @param invoiceHeader invoice header
	 * @param specialCharges list with special charges
	 * @param custSpecChargeAmounts amounts per special charge
	 * @param lastLineNumber last line number
	 * @param plpc product list per customer info
	 * @param wEmp wearer employment info
	 * @return int last line number
	 * @throws ServerArchipelException server archipel exception
	 */
	protected int createInsuranceLine_PricePerCustomer(ProxyCallbackProgressListener proxyPL, int invInCirc, Customer customer, 
			InvoiceHeader invoiceHeader, ArrayList specialCharges, Hashtable custSpecChargeAmounts, 
			int lastLineNumber, ProductListPerCustomer plpc, WearerEmployment wEmp )
	throws ServerArchipelException {
		InvoiceLineProduct invLineProduct;
		// -999 marks a price that was not found
		Double price = null;		
		if( plpc != null ){
			GenericPrice gwp = pdPrices.findInsurancePrice(customer.getID(),  plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
				 											invoiceHeader.getInvoiceDate(), hasImageCare );
			// Both branches put -999 in place of a missing price, and checkInvoiceLineData
			// receives that value.
			price = gwp == null ? -999d: gwp.getPrice();
		}
		else{
			IPOPrice priceI = pdCustomerInsurancePrice.getActualPrice(customer.getID(), invoiceHeader.getInvoiceDate());
			price = priceI == null ? -999d: priceI.getPrice();
		}
		ArrayList infoForInsuranceLine = getInfoForInsurance(invoiceHeader.getCustomer().getLanguage(), invoiceHeader.getCustomer().getGarmentInsurance(), plpc != null ? plpc.getImageCare() : 0 );
		int invLineSubType = (Integer)infoForInsuranceLine.get(0);
		String description = (String)infoForInsuranceLine.get(1); 								
		// Subtype 0 means the insurance kind could not be determined, and the description says so.
		if(invLineSubType == 0) {
			description = "Insurance unknown !!!";
		}		
		invLineProduct = null;
		if( plpc == null ){
			if (checkInvoiceLineData(proxyPL, null, null, null, price, invInCirc, "Insurance", customer.getNumber() )) {		
				// Without a product list entry, the line is booked on the customer's default
				// business unit.
				invLineProduct = createEmptyPInvoiceLine(proxyPL, invoiceLineTypes[11], null, description, invoiceHeader, invInCirc, price, 0, true, null, specialCharges, custSpecChargeAmounts, invoiceHeader.getCustomer().getDefaultBU().getID() );
			}
		}
		else{
			boolean tempDelStopDefined = false;
			// A temporary delivery stop for rent bills the insurance with quantity 0. It applies
			// only with image or easy care, an image care product, setting 1 and deliveryDaysUS.
			if( (hasImageCare || hasEasyCare ) && plpc.getImageCare() != 0 && bm2TemporaryStopRentSetting == 1 && deliveryDaysUS ){
				tempDelStopDefined = pdTemporaryDeliveryStop.hasTempDelStopForRent(customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), -1, invoiceHeader.getInvoiceDate() );
				if( tempDelStopDefined ){
					invInCirc = 0;
				}
			}
			if ( checkInvoiceLineData(proxyPL, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), price, invInCirc, "Insurance", customer.getNumber() )) {		
				TaxGroup taxGroup = getTaxGroup(customer, 2, plpc.getProduct().getID());
				invLineProduct = createProductInvoiceLine(proxyPL, invoiceLineTypes[11], invoiceHeader, plpc.getProduct(), 
							plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getProduct().getCode(), description, plpc.getBillingMethod(), 
							0, price, 0, 0, invInCirc, invInCirc, true, taxGroup, null, specialCharges, custSpecChargeAmounts, 0, plpc.getProcessBU_ID(), plpc );
				if( wEmp != null ){
					pdWearerEmploymentLink.loadRelatedInfoForInvoice(wEmp); 
					invLineProduct.setWearerEmployment(wEmp);	
				}
			}
		}
		// Only a line that passed checkInvoiceLineData is numbered and added. Otherwise the
		// counter is returned unchanged.
		if (invLineProduct != null) {			
			lastLineNumber++;
			invLineProduct.setLineNumber(lastLineNumber);
			invoiceHeader.getInvoiceLines().add(invLineProduct);
			invLineProduct.setInvoiceLineSubType(invLineSubType);
		}			
		return lastLineNumber;		
	}
	
	
	/**
	 * Lines with a price found are grouped by GeneralInsurancePrice, so grouping depends on that
	 * class's equals and hashCode. For example, quantities 4 and 6 under the same price give one
	 * line of 10.
	 */
	protected int createInsuranceLines_PricePerProduct(ProxyCallbackProgressListener proxyPL, ArrayList insuranceLinesPerPSFM, Customer customer, InvoiceHeader invoiceHeader, ArrayList specialCharges, Hashtable custSpecChargeAmounts,
			int lastLineNumber) throws ServerArchipelException {
		showDebugMessage(proxyPL, logProcessing, 2, "Create insurance lines defined on product level");
		Hashtable insuranceInfoPerPrice = new Hashtable();				
		Iterator it = insuranceLinesPerPSFM.iterator();
		GeneralInsurancePrice generalInsurancePrice;
		ArrayList currentList = null;
		CustomerProdSizeFM custProdSizeFM;

		while (it.hasNext()) {
			custProdSizeFM = (CustomerProdSizeFM) it.next();
			generalInsurancePrice = (GeneralInsurancePrice)pdPrices.findPrice(9, custProdSizeFM, invoiceHeader.getInvoiceDate());
			if (generalInsurancePrice != null) {
				// Collect the quantities per insurance price, one line per price is created below
				currentList = (ArrayList) insuranceInfoPerPrice.get(generalInsurancePrice);
				if (currentList == null) {
					currentList = new ArrayList();					
				}
				// Putting the same list again is harmless. It stores a newly created list the
				// first time a price is seen.
				insuranceInfoPerPrice.put(generalInsurancePrice, currentList);
				currentList.add(Integer.valueOf(custProdSizeFM.getQty()));
			} 
			else {
				// Entries without a price get their own line immediately with price -999. These
				// lines come before all grouped lines.
				lastLineNumber = createInsuranceLine_PricePerProduct(proxyPL, customer, invoiceHeader, custProdSizeFM.getProduct(), custProdSizeFM.getSizeDefinition(), custProdSizeFM.getFinishingMethod(), custProdSizeFM.getQty(), -999, specialCharges, custSpecChargeAmounts, lastLineNumber);
			}
		}
		// Hashtable key order is not fixed, so the numbering order of the grouped lines is
		// arbitrary.
		Enumeration enumIter = insuranceInfoPerPrice.keys();
		while (enumIter.hasMoreElements()) {
			generalInsurancePrice = (GeneralInsurancePrice) enumIter.nextElement();
			currentList = (ArrayList) insuranceInfoPerPrice.get(generalInsurancePrice);
			int quantity = 0;
			for (Iterator itQty = currentList.iterator(); itQty.hasNext();) {
				quantity += ((Integer) itQty.next()).intValue();
			}
			if (checkInvoiceLineData(proxyPL, generalInsurancePrice.getProduct(), generalInsurancePrice.getSizeDefinition(), generalInsurancePrice.getFinishingMethod(), generalInsurancePrice.getPrice(), quantity, "Insurance", customer.getNumber() )) {
				lastLineNumber = createInsuranceLine_PricePerProduct(proxyPL, customer, invoiceHeader, generalInsurancePrice.getProduct(), generalInsurancePrice.getSizeDefinition(), generalInsurancePrice.getFinishingMethod(), quantity, generalInsurancePrice.getPrice(), specialCharges, custSpecChargeAmounts, lastLineNumber);
			}
		}
		return lastLineNumber;
	}
}
