package obvatia.bl.billing;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.ABSUtil;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes the container create a new instance for each request.
 */
@Service
@Scope("prototype")
public class RouteAssistantWebServices extends RouteAssistantEUWS {

	/**
	 * Builds one invoice as XML text with CRLF line endings and returns it. When createFileYN is
	 * false, the Invoice element is wrapped in an InvData element carrying the invoice number as
	 * InvID. Any exception thrown while building is logged, and the method then returns an empty
	 * string instead of partial XML.
	 */
	public String exportInvoiceXML(InvoiceHeader invoiceHeader, ArrayList invoiceSpecialCharges, boolean createFileYN) throws Exception {
		try {
			Customer customer = new Customer();
			customer.setID(invoiceHeader.getCustomer().getID());		
			Currency currency = new Currency();		
			currency.setID(invoiceHeader.getCustomer().getCurrency().getID());
			// A failed load is logged and export goes on. The header still gets this customer and
			// currency below, holding only the IDs set above plus whatever the load managed to
			// fill.
			try { 
				pdCustomer.loadInfo(customer); 
				pdCurrency.load(currency);
			}catch (Exception ex) {
				writeInLog(ex.getMessage());		
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			}			
			invoiceHeader.setCustomer(customer);
			invoiceHeader.getCustomer().setCurrency(currency);
					
			int decimals = invoiceHeader.getCustomer().getCurrency().getDecimals();
			String patern = "###0.";
			StringBuilder paternSB = new StringBuilder();
			while(decimals > 0){
				paternSB.append("0");
				decimals--;
			}
			patern += paternSB.toString();
			// The pattern is "###0." followed by one "0" per currency decimal, then "#". For 2
			// decimals it is "###0.00#", so 12.3456 prints as "12.346" and 12.3 as "12.30". For 0
			// decimals it is "###0.#", so 12.34 prints as "12.3". Price therefore allows one extra
			// digit beyond the currency's decimals.
			DecimalFormat priceFormat = new DecimalFormat(patern+"#");
			// HALF_UP replaces DecimalFormat's default HALF_EVEN, so 0.0025 at 3 places becomes
			// 0.003, not 0.002.
			priceFormat.setRoundingMode(RoundingMode.HALF_UP);
			
			String line = "";
			if(createFileYN){
				line += "<Invoice>" + "\r\n";
			}else {
				line += "<InvData InvID =\"" + invoiceHeader.getInvoiceNumber() + "\"" + ">" + "\r\n";
				line += "<Invoice>" + "\r\n";
			}
			line += "<ID>"+invoiceHeader.getID() + "</ID>"+ "\r\n";
			line += "<InvoiceDate>"+sdf.format(invoiceHeader.getInvoiceDate()) + "</InvoiceDate>" + "\r\n";
			// Collection type 1 marks a COD invoice.
			line += "<CODInvoice>"+(invoiceHeader.getOriginalCollectionType() == 1? "Y" : "N") + "</CODInvoice>" + "\r\n";
			line += "<PrebilledAmount>"+floatFormat.format(invoiceHeader.getPreBilledAmount()) + "</PrebilledAmount>" + "\r\n";
			line += "<TotalPlusAdjustments>"+floatFormat.format(invoiceHeader.getTotalPlusAdjustment()) + "</TotalPlusAdjustments>" + "\r\n";
			line += "<TotalMinusAdjustments>"+floatFormat.format(invoiceHeader.getTotalMinusAdjustment()) + "</TotalMinusAdjustments>" + "\r\n";
			line += "<PayThisAmount>"+floatFormat.format(invoiceHeader.getPayThisAmount()) + "</PayThisAmount>" + "\r\n";
			line += "<CashCollected>"+floatFormat.format(invoiceHeader.getCashCollected()) + "</CashCollected>" + "\r\n";
			line += "<UndeliverReasonCode>"+"" + "</UndeliverReasonCode>" + "\r\n";
			line += "<PersonIdentification>"+"" + "</PersonIdentification>" + "\r\n";
			line += "<MinimumInvoiceAmount>"+floatFormat.format(invoiceHeader.getCustomer().getMinimumInvoiceAmount()) + "</MinimumInvoiceAmount>" + "\r\n";
			line += "<Status>"+"" + "</Status>" + "\r\n";
			line += "<CheckNumber>"+"" + "</CheckNumber>" + "\r\n";
			line += "<Invoice-Items>" + "\r\n";
			
			if (invoiceHeader.getInvoiceLines() != null) {
				Iterator it = invoiceHeader.getInvoiceLines().iterator();
				InvoiceLineProduct invoiceLineProduct;
				InvoiceLineVarious invoiceLineVarious;
				while (it.hasNext()) {
					InvoiceLine invoiceLine= (InvoiceLine) it.next();
					invoiceLineProduct = null;
					invoiceLineVarious = null;
					if(invoiceLine instanceof InvoiceLineProduct)
						invoiceLineProduct = (InvoiceLineProduct)invoiceLine;
					if(invoiceLine instanceof InvoiceLineVarious)
						invoiceLineVarious = (InvoiceLineVarious)invoiceLine;
					
					// Special charge codes are fetched separately for each invoice line.
					ArrayList lineSpecialCharges = pdInvoiceLine.getSpecChargeCodes(invoiceLine.getID());
					
					line += "	<Invoice-Item>" + "\r\n";
					line += "		<"+"LineID"+">"+invoiceLine.getID()+"</"+"LineID"+">" + "\r\n";
					line += "	" + "	"+"<"+"LineNumber"+">"+invoiceLine.getLineNumber()+"</"+"LineNumber"+">" + "\r\n";
					line += "	" + "	"+"<"+"LineType"+">"+ invoiceLine.getInvoiceLineType().getID() + "</"+"LineType"+">" + "\r\n";
					line += "	" + "	"+"<"+"Code"+">"+ getTextToExport(invoiceLine.getCode()) + "</"+"Code"+">" + "\r\n";
					// Product lines of type 1, subtype 1 or 2, that have both a product and a
					// wearer are described as short description plus the wearer's full name. Type
					// 18 lines prefix the description with the code.
					if(invoiceLineProduct != null && invoiceLineProduct.getProduct() != null && invoiceLineProduct.getWearerEmployment() != null && invoiceLineProduct.getWearerEmployment().getWearer() != null 
						&& invoiceLine.getInvoiceLineType().getID() == 1L && (invoiceLineProduct.getInvoiceLineSubType() == 1L || invoiceLineProduct.getInvoiceLineSubType() == 2L)
					){
						String str = null;
						str = invoiceLineProduct.getProduct().getShortDescription();
						line += "	" + "	"+"<"+"Description"+">" + getTextToExport((str!=null ? str + " " : ""))+ getTextToExport(invoiceLineProduct.getWearerEmployment().getWearer().getFullName()) + "</"+"Description"+">" + "\r\n";
						
					}else if(invoiceLine.getInvoiceLineType().getID() == 18L){
						line += "	" + "	"+"<"+"Description"+">"+ getTextToExport(invoiceLine.getCode())+" "+ getTextToExport(invoiceLine.getDescription()) + "</"+"Description"+">" + "\r\n";
					}else{
						line += "	" + "	"+"<"+"Description"+">"+ getTextToExport(invoiceLine.getDescription()) + "</"+"Description"+">" + "\r\n";
					}
					
					if(invoiceLineProduct != null) {
						line += "	" + "	"+"<"+"SizeCode"+">"+(invoiceLineProduct.getSizeDefinition() != null ? getTextToExport(invoiceLineProduct.getSizeDefinition().getCode()) : "") + "</"+"SizeCode"+">" + "\r\n";
						line += "	" + "	"+"<"+"FinishingMethodCode"+">"+(invoiceLineProduct.getFinishingMethod() != null ? getTextToExport(invoiceLineProduct.getFinishingMethod().getCode()) : "") + "</"+"FinishingMethodCode"+">" + "\r\n";
						// Without a wearer employment, the three wearer tags are still written,
						// empty, so every item has the same elements.
						if(invoiceLineProduct.getWearerEmployment()!=null) {
							line += "	" + "	"+"<"+"WearerNumber"+">"+(invoiceLineProduct.getWearerEmployment().getWearer().getWearerNumber()) + "</"+"WearerNumber"+">" + "\r\n";
							line += "	" + "	"+"<"+"WearerName"+">"+(getTextToExport(invoiceLineProduct.getDescription())) + "</"+"WearerName"+">" + "\r\n";
							String bankLocker = "";
							if(invoiceLineProduct.getWearerEmployment().getLocker() != null){
								bankLocker = getTextToExport(invoiceLineProduct.getWearerEmployment().getLocker().getBank());
								// The hyphen is added only when the bank text is non-empty and a
								// locker value exists. For example, bank "A" and locker "12" give
								// "A-12".
								if(!bankLocker.equals("") && invoiceLineProduct.getWearerEmployment().getLocker().getLocker()!=null) bankLocker += "-";
								bankLocker += getTextToExport(invoiceLineProduct.getWearerEmployment().getLocker().getLocker());
								
							}
							line += "	" + "	"+"<"+"WearerLocker"+">"+(getTextToExport(bankLocker)) + "</"+"WearerLocker"+">" + "\r\n";
						}else {
							line += "	" + "	"+"<"+"WearerNumber"+"></"+"WearerNumber"+">" + "\r\n";
							line += "	" + "	"+"<"+"WearerName"+"></"+"WearerName"+">" + "\r\n";
							line += "	" + "	"+"<"+"WearerLocker"+"></"+"WearerLocker"+">" + "\r\n";
						}
					}else {
						line += "	" + "	"+"<"+"SizeCode"+"></"+"SizeCode"+">" + "\r\n";
						line += "	" + "	"+"<"+"FinishingMethodCode"+"></"+"FinishingMethodCode"+">" + "\r\n";
						line += "	" + "	"+"<"+"WearerNumber"+"></"+"WearerNumber"+">" + "\r\n";
						line += "	" + "	"+"<"+"WearerName"+"></"+"WearerName"+">" + "\r\n";
						line += "	" + "	"+"<"+"WearerLocker"+"></"+"WearerLocker"+">" + "\r\n";
					}
					line += "	" + "	"+"<"+"TaxType"+">"+ invoiceLine.getTaxType() + "</"+"TaxType"+">" + "\r\n";
					
					long billingmethod = 0;
					if(invoiceLineProduct != null) {
						line += "	" + "	"+"<"+"BillingMethod"+">"+ invoiceLineProduct.getBillingMethod() + "</"+"BillingMethod"+">" + "\r\n";
						billingmethod = invoiceLineProduct.getBillingMethod();
					}else	line += "	" + "	"+"<"+"BillingMethod"+">"+ "0" + "</"+"BillingMethod"+">" + "\r\n";
					
					if(invoiceLineProduct != null) {
						line += "	" + "	"+"<"+"FrequencyCode"+">"+ getTextToExport(invoiceLineProduct.getDeliverySchemeCode()) + "</"+"FrequencyCode"+">" + "\r\n";
						
					}else	line += "	" + "	"+"<"+"FrequencyCode"+">"+"" + "</"+"FrequencyCode"+">" + "\r\n";
					
					if(invoiceLineProduct != null) {
						// Line types 3 and 4 write quantities with floatFormat. All other product
						// lines use integerFormat, with the exceptions handled below.
						if(invoiceLine.getInvoiceLineType().getID() == 4L || invoiceLine.getInvoiceLineType().getID() == 3L){
							line += "	" + "	"+"<"+"DeliveredQuantity"+">"+floatFormat.format(invoiceLineProduct.getDeliveredQty()) + "</"+"DeliveredQuantity"+">" + "\r\n";
							line += "	" + "	"+"<"+"InventoryQuantity"+">"+floatFormat.format(invoiceLineProduct.getInventoryQty()) + "</"+"InventoryQuantity"+">" + "\r\n";
						}else {
							// -999 is written as an empty tag rather than as a number.
							if(invoiceLineProduct.getDeliveredQty() == -999){
								line += "	" + "	"+"<"+"DeliveredQuantity"+">"+ "" + "</"+"DeliveredQuantity"+">" + "\r\n";
							}else if(invoiceLine.getInvoiceLineType().getID() ==7l || invoiceLine.getInvoiceLineType().getID() ==8l ) {
								line += "	" + "	"+"<"+"DeliveredQuantity"+">"+0 + "</"+"DeliveredQuantity"+">" + "\r\n";
							}else {
								line += "	" + "	"+"<"+"DeliveredQuantity"+">"+integerFormat.format(invoiceLineProduct.getDeliveredQty()) + "</"+"DeliveredQuantity"+">" + "\r\n";
							}
							if(invoiceLineProduct.getInventoryQty() == -999){
								line += "	" + "	"+"<"+"InventoryQuantity"+">"+ "" + "</"+"InventoryQuantity"+">" + "\r\n";
							}else {
								line += "	" + "	"+"<"+"InventoryQuantity"+">"+integerFormat.format(invoiceLineProduct.getInventoryQty()) + "</"+"InventoryQuantity"+">" + "\r\n";								
							}
						}		
					}else {
						line += "	" + "	"+"<"+"DeliveredQuantity"+">"+0 + "</"+"DeliveredQuantity"+">" + "\r\n";
						line += "	" + "	"+"<"+"InventoryQuantity"+">"+0 + "</"+"InventoryQuantity"+">" + "\r\n";
					}
					// Same split as above: types 3 and 4 keep fractional quantities.
					if(invoiceLine.getInvoiceLineType().getID() != 4L && invoiceLine.getInvoiceLineType().getID() != 3L){
						line += "	" + "	"+"<PreBilledQuantity>"+integerFormat.format(invoiceLine.getBilledQty()) + "</PreBilledQuantity>" + "\r\n";
						line += "	" + "	"+"<AdjustmentQuantity>"+integerFormat.format(invoiceLine.getAdjustmentBilledQty()) + "</AdjustmentQuantity>" + "\r\n";

					}else{
						line += "	" + "	"+"<PreBilledQuantity>"+floatFormat.format(invoiceLine.getBilledQty()) + "</PreBilledQuantity>" + "\r\n";
						line += "	" + "	"+"<AdjustmentQuantity>"+floatFormat.format(invoiceLine.getAdjustmentBilledQty()) + "</AdjustmentQuantity>" + "\r\n";						
					}
					
					if(invoiceLineProduct != null){
						line += "	" + "	"+"<AdjustmentDeliveredQuantity>"+floatFormat.format(invoiceLineProduct.getAdjustmentDeliveredQty()) + "</AdjustmentDeliveredQuantity>" + "\r\n";
					}else{
						line += "	" + "	"+"<AdjustmentDeliveredQuantity>"+"0.0" + "</AdjustmentDeliveredQuantity>" + "\r\n";
					}
					
					// Net unit price after the percentage discount. For example, price 10 with
					// discount 15 gives 10 * 85 / 100 = 8.5.
					double netPrice = invoiceLine.getPrice()*(100-invoiceLine.getDiscountPercentage())/100;					
									
					line += "	" + "	"+"<PrebilledAmount>"+floatFormat.format(invoiceLine.getAmount()) + "</PrebilledAmount>" + "\r\n";
					line += "	" + "	"+"<AdjustmentAmount>"+floatFormat.format(invoiceLine.getAdjustmentAmount()) + "</AdjustmentAmount>" + "\r\n";					
					line += "	" + "	"+"<"+"Price"+">"+ priceFormat.format(netPrice) + "</"+"Price"+">" + "\r\n";
	
					
					if(invoiceLineVarious != null) {
						line += "	" + "	"+"<"+"Percentage"+">"+invoiceLineVarious.getPercentage() + "</"+"Percentage"+">" + "\r\n";
						line += "	" + "	"+"<"+"OverAmount"+">"+floatFormat.format(invoiceLineVarious.getOverAmount()) + "</"+"OverAmount"+">" + "\r\n";
					}else {
						line += "	" + "	"+"<"+"Percentage"+">"+"0" + "</"+"Percentage"+">" + "\r\n";
						line += "	" + "	"+"<"+"OverAmount"+">"+"0" + "</"+"OverAmount"+">" + "\r\n";
					}
							
					line += "	" + "	"+"<"+"AdjustmentReasonCode"+">"+(invoiceLine.getAdjustmentReason() != null ? getTextToExport(invoiceLine.getAdjustmentReason().getCode()) : "") + "</"+"AdjustmentReasonCode"+">" + "\r\n";
					line += "	" + "	"+"<"+"Extend"+">"+(invoiceLine.isExtend() ? "Y" : "N") + "</"+"Extend"+">" + "\r\n";
					line += "	" + "	"+"<"+"SubjectToMinimum"+">"+(invoiceLine.isSubjectToMinimum() ? "Y" : "N") + "</"+"SubjectToMinimum"+">" + "\r\n";	
					
					if(invoiceLine.getInvoiceLineType().getID() == 16L) {
						CustomerSpecialCharge csc = null;
						try {
							// If the lookup fails, csc stays null and no Minimum/Maximum tags are
							// written for this line.
							csc = pdCustomerSpecialCharge.getCustomerSpecialChargeMinMaxSpecificOrDefault(invoiceHeader.getCustomer().getID(), invoiceLine.getCode());
						}catch (Exception ex) {      
							ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
						}
						// Only non-fixed-amount charges get limit tags. A limit without its
						// has-flag is written as an empty tag.
						if(csc != null && csc.isFixedAmount() == false){
							line += "	" + "	"+"<"+"MinimumAmount"+">"+ (csc.isHasMinim() ? floatFormat.format(csc.getMinimumAmount()) : "") + "</"+"MinimumAmount"+">" + "\r\n";	
							line += "	" + "	"+"<"+"MaximumAmount"+">"+ (csc.isHasMaxim() ? floatFormat.format(csc.getMaximumAmount()) : "") + "</"+"MaximumAmount"+">" + "\r\n";	
						}
					}
					// Switches to a StringBuilder for the variable-length charge tags, then turns
					// the result back into the running string.
					StringBuilder sb = new StringBuilder (line);
					int i;
					// SpecialChargeCodeN is numbered by the charge's position in
					// invoiceSpecialCharges, not in the line's own list. The tag is filled only
					// when this line carries that charge, so every line has the same set of tag
					// names.
					for (i = 0; i < invoiceSpecialCharges.size(); i++) {						
						int index = i + 1;
						if(lineSpecialCharges.contains(invoiceSpecialCharges.get(i)))
							ABSUtil.concatenateStringsToStringBuilder(sb, new String[] { "	", "	", "<SpecialChargeCode", String.valueOf(index), ">", getTextToExport(invoiceSpecialCharges.get(i).toString()), "</SpecialChargeCode", String.valueOf(index), ">", "\r\n" });
						else
							ABSUtil.concatenateStringsToStringBuilder(sb, new String[] { "	", "	", "<SpecialChargeCode", String.valueOf(index), ">", "</SpecialChargeCode", String.valueOf(index), ">", "\r\n" });
					}
					// empty special charge tags up to the fifth
					for (i = invoiceSpecialCharges.size(); i < 5; i++) {
						int index = i + 1;
						ABSUtil.concatenateStringsToStringBuilder(sb, new String[] { "	", "	", "<SpecialChargeCode", String.valueOf(index), ">", "</SpecialChargeCode", String.valueOf(index), ">", "\r\n" });
					}
					line = sb.toString();
					line += "	" + "	"+"<OrderingReasonCode>"+ "</OrderingReasonCode>" + "\r\n";	
					line += "	" + "	"+"<OrderQty>"+ "0" + "</OrderQty>" + "\r\n";	
					
					double minQty = 0;
					int minFreq = 0;
					double minPerc = 0;
					
					ProductListPerCustomer plpc = null;
					// Minimum fields are filled only for type 1 lines with billing method 2.
					// Everything else exports 0.
					if(invoiceLine.getInvoiceLineType().getID() == 1L && billingmethod == 2 && invoiceLineProduct != null){
						if(invoiceLineProduct.getMinPercentage() == 0){
							minQty = invoiceLineProduct.getMinQuantity();
						}else{
							// With a nonzero minimum percentage, the minimum is that share of
							// inventory, rounded to 0 decimals. For example, 20% of 37 is 7.4,
							// which gives 7.
							minQty = ABSUtil.round(invoiceLineProduct.getMinPercentage() * invoiceLineProduct.getInventoryQty() / 100, 0);
						}						
						minPerc = invoiceLineProduct.getMinPercentage();						
						try{
							// A lookup failure is ignored and MinFreq stays 0. The size and
							// finishing method are not null-checked here, so a missing one also
							// ends up in this catch.
							plpc = pdProductListPerCustomer.getProductListPerCustomer(invoiceHeader.getInvoiceDate(), invoiceHeader.getCustomer().getID(), invoiceLineProduct.getProduct().getID(), invoiceLineProduct.getSizeDefinition().getID(), invoiceLineProduct.getFinishingMethod().getID());
							if(plpc != null) minFreq = plpc.getMinFrequency();
						}catch(Exception e){}							
					}
					line += "	" + "	"+"<"+"MinQty"+">"+ integerFormat.format(minQty) + "</"+"MinQty"+">" + "\r\n";	
					line += "	" + "	"+"<"+"MinFreq"+">"+ minFreq + "</"+"MinFreq"+">" + "\r\n";
					line += "	" + "	"+"<"+"MinPerc"+">"+ integerFormat.format(minPerc) + "</"+"MinPerc"+">" + "\r\n";
					
					int ser = 0;
					long qtyToPick = 0;
					if((invoiceLine.getInvoiceLineType().getID() == 1L || invoiceLine.getInvoiceLineType().getID() == 2L) 
						&& invoiceLineProduct != null && invoiceLineProduct.getProduct() != null && invoiceLineProduct.getSizeDefinition() != null && invoiceLineProduct.getFinishingMethod() != null
					){

						// Reuses the record already fetched for the minimum fields, so the lookup
						// runs at most once per line.
						if(plpc == null){
							try{
								plpc = pdProductListPerCustomer.getProductListPerCustomer(invoiceHeader.getInvoiceDate(), invoiceHeader.getCustomer().getID(), invoiceLineProduct.getProduct().getID(), invoiceLineProduct.getSizeDefinition().getID(), invoiceLineProduct.getFinishingMethod().getID());
							}catch(Exception e){}	
						}
						if(plpc != null){
							// Soil count method 3, or a record that is not straight even exchange,
							// leaves SER at 0, and QtyToPick is then not queried.
							if(plpc.getSoilCountMethod() != 3 && plpc.isStraightEvenExchange())
								ser = plpc.getSoilCountMethod();
						
							if(ser != 0){
								try {
									qtyToPick = pdStraightEvenReturn.getQtyToPick(invoiceHeader.getCustomer().getID(), invoiceHeader.getStop().getID(), invoiceLineProduct.getProduct().getID(), invoiceLineProduct.getSizeDefinition().getID(), invoiceLineProduct.getFinishingMethod().getID(), invoiceHeader.getInvoiceDate()) ;
								}catch(Exception e){}		
							}
						}
					}
					line += "	" + "	"+"<"+"SER"+">"+ integerFormat.format(ser) + "</"+"SER"+">" + "\r\n";
					line += "	" + "	"+"<"+"QtyToPick"+">"+ integerFormat.format(qtyToPick) + "</"+"QtyToPick"+">" + "\r\n";
					// PickUpQty repeats QtyToPick only when SER is neither 0 nor 1. Otherwise it
					// is left empty.
					if(ser != 1 && ser != 0) 
						line += "	" + "	"+"<"+"PickUpQty"+">"+ integerFormat.format(qtyToPick) + "</"+"PickUpQty"+">" + "\r\n";						
					else 
						line += "	" + "	"+"<"+"PickUpQty"+">"+ "" + "</"+"PickUpQty"+">" + "\r\n";																			

					line += "	</Invoice-Item>" + "\r\n";
				}
				
			}				
			line += "</Invoice-Items>" + "\r\n";
			line += "</Invoice>" + "\r\n";
			if(!createFileYN){
				line += "</InvData>";
			}
			return line;
		} catch (Exception ex) {
			writeInLog(ex.getMessage(), 3);		
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());	
		}		
		return "";
	}
	
}
