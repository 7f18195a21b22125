package obvatia.bl.billing;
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

@Service
@Scope("prototype")
public class RouteAssistantWebServices 
    extends RouteAssistantEUWS 
{

    /**
     * Builds one invoice as tagged text for the route device, using ST and ED in place of angle
     * brackets. Returns null if anything below throws, because the outer catch only logs. With
     * createFileYN false the invoice is wrapped in an InvD element carrying the invoice number,
     * and with it true the wrapper is left off.
     */
    public StringBuffer exportInvoiceZipXML(InvoiceHeader invoiceHeader, ArrayList invoiceSpecialCharges, boolean createFileYN) 
			throws Exception
	{
		try {		
			
			// The fallback customer carries only the ID, so if the minimal-info lookup fails,
			// getCurrency() below must still return a usable value or the whole export ends in
			// null.
			Customer customer = new Customer();
			customer.setID(invoiceHeader.getCustomer().getID());
			
			try {
				// This replaces the invoice's own customer object, so every later customer field
				// (currency, minimum amount, ID) comes from this minimal-info load.
				customer = pdCustomer.getCustomerMinimalInfoForPDA(invoiceHeader.getCustomer().getID());
			} catch (Exception ex) {
				writeInLog(ex.getMessage(), 3);
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			}

    	   invoiceHeader.setCustomer(customer);
    		// The decimal count sets the price pattern. With 2 decimals the pattern becomes
    		// "###0.00#", so 12.5 prints as 12.50 and 12.3456 as 12.346.
    		int decimals = invoiceHeader.getCustomer().getCurrency().getDecimals();
    		String patern = "###0.";
    		StringBuilder paternSB = new StringBuilder();
    		while(decimals > 0)
    		{
    			paternSB.append("0");
    			decimals--;
    		}
    		patern = patern + paternSB.toString();
    		DecimalFormat priceFormat = new DecimalFormat(patern + "#");
    		// HALF_UP is set explicitly because DecimalFormat's default mode is HALF_EVEN, which
    		// would print 2.345 as 2.34 rather than 2.35.
    		priceFormat.setRoundingMode(RoundingMode.HALF_UP);	
    		
    		StringBuffer line = new StringBuffer("");
    		          
    		// When this flag is on, the invoice body comes ready-built from getExportInvoiceForPDA
    		// and none of the per-line building below runs.
    		if (ABSUtil.getUseOracleExpInvPDA())
    		{ 	
    		    if (!createFileYN) 
    		    {
    		    	line.append(IRouteAssistantBasicWebServices.ST+"InvD InvID =\"" + invoiceHeader.getInvoiceNumber()+ "\""+IRouteAssistantBasicWebServices.ED);
    		    }

    		    // The decimals and minimum amount passed here come from the replaced customer
    		    // object, not from the original invoice header.
    		    String expInvoices = pdInvoiceHeader.getExportInvoiceForPDA(invoiceHeader.getID(), invoiceSpecialCharges, invoiceHeader.getCustomer().getCurrency().getDecimals(), invoiceHeader.getCustomer().getMinimumInvoiceAmount());
    		    // replaceAll takes a regex. "<" and ">" are literal there, but ST and ED are used
    		    // as replacement strings, so a "$" or "\" in them would be read as a group
    		    // reference or escape.
    		    expInvoices = expInvoices.replaceAll("<", IRouteAssistantBasicWebServices.ST);
    		    expInvoices = expInvoices.replaceAll(">", IRouteAssistantBasicWebServices.ED);
    		    line.append(expInvoices);
    		   
    		    if (!createFileYN) 
    		    {
    		    	line.append(IRouteAssistantBasicWebServices.ST+"/InvD"+IRouteAssistantBasicWebServices.ED);

    		    }  		    
        		return 	line;

    		}
    		else
    		{    
    		
    			try {
    				// If either load fails the export carries on with whatever the header already
    				// holds. A null invoice line list is handled below, but a missing date or type
    				// fails at the first field that reads it.
    				pdInvoiceHeader.loadInfo(invoiceHeader);
    				pdInvoiceHeader.loadDetails(invoiceHeader);
    			} catch (Exception ex) {
    				writeInLog(ex.getMessage(), 3);
    				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
    			}
    		
    			if (createFileYN) {
    				line.append(IRouteAssistantBasicWebServices.ST+"Invoice"+IRouteAssistantBasicWebServices.ED);
    			}
    			else {
    				line.append(IRouteAssistantBasicWebServices.ST + "InvD InvID =\"" + invoiceHeader.getInvoiceNumber() 
    						+ "\"" + IRouteAssistantBasicWebServices.ED 
    						+ IRouteAssistantBasicWebServices.ST + "Invoice" + IRouteAssistantBasicWebServices.ED);
    			}

    			// Empty tags such as UND, PID, STA and CHK are always written so the reader sees a
    			// fixed set of fields whatever the data.
    			line.append(IRouteAssistantBasicWebServices.ST+"ID"+IRouteAssistantBasicWebServices.ED+invoiceHeader.getID()+IRouteAssistantBasicWebServices.ST+"/ID"+IRouteAssistantBasicWebServices.ED+
    					IRouteAssistantBasicWebServices.ST+"DAT"+IRouteAssistantBasicWebServices.ED+sdf.format(invoiceHeader.getInvoiceDate())+IRouteAssistantBasicWebServices.ST+"/DAT"+IRouteAssistantBasicWebServices.ED+
    					IRouteAssistantBasicWebServices.ST+"TYPE"+IRouteAssistantBasicWebServices.ED+invoiceHeader.getInvoiceType()+IRouteAssistantBasicWebServices.ST+"/TYPE"+IRouteAssistantBasicWebServices.ED+
    					IRouteAssistantBasicWebServices.ST+"COD"+IRouteAssistantBasicWebServices.ED+(invoiceHeader.getOriginalCollectionType()==1 ? "Y" : "N")+IRouteAssistantBasicWebServices.ST+"/COD"+IRouteAssistantBasicWebServices.ED+
    					IRouteAssistantBasicWebServices.ST+"PAM"+IRouteAssistantBasicWebServices.ED+floatFormat.format(invoiceHeader.getPreBilledAmount())+IRouteAssistantBasicWebServices.ST+"/PAM"+IRouteAssistantBasicWebServices.ED+
    					IRouteAssistantBasicWebServices.ST+"TPL"+IRouteAssistantBasicWebServices.ED+floatFormat.format(invoiceHeader.getTotalPlusAdjustment())+IRouteAssistantBasicWebServices.ST+"/TPL"+IRouteAssistantBasicWebServices.ED+
    					IRouteAssistantBasicWebServices.ST+"TMA"+IRouteAssistantBasicWebServices.ED+floatFormat.format(invoiceHeader.getTotalMinusAdjustment())+IRouteAssistantBasicWebServices.ST+"/TMA"+IRouteAssistantBasicWebServices.ED+
    					IRouteAssistantBasicWebServices.ST+"PAY"+IRouteAssistantBasicWebServices.ED+floatFormat.format(invoiceHeader.getPayThisAmount())+IRouteAssistantBasicWebServices.ST+"/PAY"+IRouteAssistantBasicWebServices.ED+
    					IRouteAssistantBasicWebServices.ST+"COL"+IRouteAssistantBasicWebServices.ED+floatFormat.format(invoiceHeader.getCashCollected())+IRouteAssistantBasicWebServices.ST+"/COL"+IRouteAssistantBasicWebServices.ED+
    					IRouteAssistantBasicWebServices.ST+"UND/"+IRouteAssistantBasicWebServices.ED+
    					IRouteAssistantBasicWebServices.ST+"PID/"+IRouteAssistantBasicWebServices.ED+
    					IRouteAssistantBasicWebServices.ST+"MIN"+IRouteAssistantBasicWebServices.ED+floatFormat.format(invoiceHeader.getCustomer().getMinimumInvoiceAmount())+IRouteAssistantBasicWebServices.ST+"/MIN"+IRouteAssistantBasicWebServices.ED+
    					IRouteAssistantBasicWebServices.ST+"STA/"+IRouteAssistantBasicWebServices.ED+
    					IRouteAssistantBasicWebServices.ST+"CHK/"+IRouteAssistantBasicWebServices.ED+
    					IRouteAssistantBasicWebServices.ST+"IIS"+IRouteAssistantBasicWebServices.ED);
    			
    			// With no invoice lines the output is still well formed, with an empty IIS
    			// element.
    			if (invoiceHeader.getInvoiceLines()!=null)
    			{	
    				Iterator it = invoiceHeader.getInvoiceLines().iterator();
    				while(it.hasNext())                                       
    				{
    					InvoiceLine invoiceLine = (InvoiceLine)it.next();
    					InvoiceLineProduct invoiceLineProduct = null;
    					InvoiceLineVarious invoiceLineVarious = null;
    					
    					// One line can only be the product kind or the various kind. Lines of
    					// neither kind write zeros or empty tags for every subclass field.
    					if (invoiceLine instanceof InvoiceLineProduct) {
    						invoiceLineProduct = (InvoiceLineProduct)invoiceLine;
    					}
    					if (invoiceLine instanceof InvoiceLineVarious) {
    						invoiceLineVarious = (InvoiceLineVarious)invoiceLine;
    					}
        
    					// This runs one lookup per invoice line. Its result is only used for the
    					// S1 to S5 tags further down.
    					ArrayList lineSpecialCharges = pdInvoiceLine.getSpecChargeCodes(invoiceLine.getID());
    					line.append(IRouteAssistantBasicWebServices.ST+"IIS_ROW"+IRouteAssistantBasicWebServices.ED+
    							IRouteAssistantBasicWebServices.ST+"ID"+IRouteAssistantBasicWebServices.ED+invoiceLine.getID()+IRouteAssistantBasicWebServices.ST+"/ID"+IRouteAssistantBasicWebServices.ED+
    							IRouteAssistantBasicWebServices.ST+"N"+IRouteAssistantBasicWebServices.ED+invoiceLine.getLineNumber()+IRouteAssistantBasicWebServices.ST+"/N"+IRouteAssistantBasicWebServices.ED+
    							IRouteAssistantBasicWebServices.ST+"T"+IRouteAssistantBasicWebServices.ED+invoiceLine.getInvoiceLineType().getID()+IRouteAssistantBasicWebServices.ST+"/T"+IRouteAssistantBasicWebServices.ED+
    							IRouteAssistantBasicWebServices.ST+"C"+IRouteAssistantBasicWebServices.ED+getTextToExport(invoiceLine.getCode())+IRouteAssistantBasicWebServices.ST+"/C"+IRouteAssistantBasicWebServices.ED);
    					
    					// DSC line
    					if (invoiceLineProduct!=null && 
    							invoiceLineProduct.getProduct()!=null && 
    							invoiceLineProduct.getWearerEmployment()!=null && 
    							invoiceLineProduct.getWearerEmployment().getWearer()!=null && 
    							invoiceLine.getInvoiceLineType().getID() == 1L && 
    							(invoiceLineProduct.getInvoiceLineSubType() == 1L || 
    							invoiceLineProduct.getInvoiceLineSubType() == 2L)) 
    					{
    						// A product short description is followed by a space only when it is
    						// present, so a missing description gives just the wearer name.
    						String str = null;
    						str = invoiceLineProduct.getProduct().getShortDescription();
    						line.append(IRouteAssistantBasicWebServices.ST+"DSC"+IRouteAssistantBasicWebServices.ED
                                    +((str != null)?(str+" "):"")
    								+getTextToExport(invoiceLineProduct.getWearerEmployment().getWearer().getFullName())
    								+IRouteAssistantBasicWebServices.ST+"/DSC"+IRouteAssistantBasicWebServices.ED);
    					} else if (invoiceLine.getInvoiceLineType().getID() == 18L) {
    						line.append(IRouteAssistantBasicWebServices.ST+"DSC"+IRouteAssistantBasicWebServices.ED
    								+getTextToExport(invoiceLine.getCode()+" "+invoiceLine.getDescription())
    								+IRouteAssistantBasicWebServices.ST+"/DSC"+IRouteAssistantBasicWebServices.ED);
    					} else {
    						line.append(IRouteAssistantBasicWebServices.ST+"DSC"+IRouteAssistantBasicWebServices.ED
    								+getTextToExport(invoiceLine.getDescription())
    								+IRouteAssistantBasicWebServices.ST+"/DSC"+IRouteAssistantBasicWebServices.ED);
    					}
    					
    					// SC - FM - wearer employment
    					if (invoiceLineProduct != null) 
    					{
    						// Rows keep the same tag order whatever their kind. A missing value
    						// writes an empty or zero tag rather than leaving the tag out.
    						line.append(IRouteAssistantBasicWebServices.ST+"SC"+IRouteAssistantBasicWebServices.ED+
    								(invoiceLineProduct.getSizeDefinition() != null ? invoiceLineProduct.getSizeDefinition().getCode() : "")+IRouteAssistantBasicWebServices.ST+"/SC"+IRouteAssistantBasicWebServices.ED+
    								IRouteAssistantBasicWebServices.ST+"FM"+IRouteAssistantBasicWebServices.ED+
    								(invoiceLineProduct.getFinishingMethod()!=null?invoiceLineProduct.getFinishingMethod().getCode():"")+IRouteAssistantBasicWebServices.ST+"/FM"+IRouteAssistantBasicWebServices.ED);

    						if (invoiceLineProduct.getWearerEmployment() != null) 
    						{
    							// getWearer() is not null-checked here, unlike in the DSC
    							// condition, so an employment without a wearer throws and the
    							// whole invoice exports as null.
    							line.append(IRouteAssistantBasicWebServices.ST+"WN"+IRouteAssistantBasicWebServices.ED+invoiceLineProduct.getWearerEmployment().getWearer().getWearerNumber()+IRouteAssistantBasicWebServices.ST+"/WN"+IRouteAssistantBasicWebServices.ED+
    									IRouteAssistantBasicWebServices.ST+"WM"+IRouteAssistantBasicWebServices.ED+getTextToExport(invoiceLineProduct.getDescription())+IRouteAssistantBasicWebServices.ST+"/WM"+IRouteAssistantBasicWebServices.ED);

    							// The hyphen goes in only when both the bank and the locker are
    							// present. Bank "B2" with locker "14" gives "B2-14", and a bank
    							// alone gives "B2".
    							String bankLocker = "";
    							if (invoiceLineProduct.getWearerEmployment().getLocker() != null) 
    							{						
    								bankLocker = getTextToExport(invoiceLineProduct.getWearerEmployment().getLocker().getBank());
    								if (!bankLocker.equals("") && invoiceLineProduct.getWearerEmployment().getLocker().getLocker() != null) {
    									bankLocker += "-";
    								}
    								bankLocker += getTextToExport(invoiceLineProduct.getWearerEmployment().getLocker().getLocker());
    							}	
    							line.append(IRouteAssistantBasicWebServices.ST+"WL"+IRouteAssistantBasicWebServices.ED+bankLocker+IRouteAssistantBasicWebServices.ST+"/WL"+IRouteAssistantBasicWebServices.ED);
    						} 
    						else 
    						{
    							line.append(IRouteAssistantBasicWebServices.ST+"WN/"+IRouteAssistantBasicWebServices.ED+
    									IRouteAssistantBasicWebServices.ST+"WM/"+IRouteAssistantBasicWebServices.ED+
    									IRouteAssistantBasicWebServices.ST+"WL/"+IRouteAssistantBasicWebServices.ED);
    						}
    					} 
    					else 
    					{
    						line.append(IRouteAssistantBasicWebServices.ST+"SC/"+IRouteAssistantBasicWebServices.ED+
    								IRouteAssistantBasicWebServices.ST+"FM/"+IRouteAssistantBasicWebServices.ED+
    								IRouteAssistantBasicWebServices.ST+"WN/"+IRouteAssistantBasicWebServices.ED+
    								IRouteAssistantBasicWebServices.ST+"WM/"+IRouteAssistantBasicWebServices.ED+
    								IRouteAssistantBasicWebServices.ST+"WL/"+IRouteAssistantBasicWebServices.ED);
    					}
    					
    					// TT
    					line.append(IRouteAssistantBasicWebServices.ST+"TT"+IRouteAssistantBasicWebServices.ED+invoiceLine.getTaxType()+IRouteAssistantBasicWebServices.ST+"/TT"+IRouteAssistantBasicWebServices.ED);
    					
    					// BM
    					long billingmethod=0;
    					if (invoiceLineProduct!=null) 
    					{
    						line.append(IRouteAssistantBasicWebServices.ST+"BM"+IRouteAssistantBasicWebServices.ED+invoiceLineProduct.getBillingMethod()+IRouteAssistantBasicWebServices.ST+"/BM"+IRouteAssistantBasicWebServices.ED);
    						// Kept so the minimum block below can test it. Non-product lines stay
    						// at 0 and never qualify.
    						billingmethod=invoiceLineProduct.getBillingMethod();
    					} 
    					else 
    					{
    						line.append(IRouteAssistantBasicWebServices.ST+"BM"+IRouteAssistantBasicWebServices.ED+0+IRouteAssistantBasicWebServices.ST+"/BM"+IRouteAssistantBasicWebServices.ED);
    					}
    					// SRC - SRP
    					if (invoiceLineProduct != null) 
    					{
    						// The customer product list is loaded lazily and cached on the line,
    						// so later reads of this line reuse it.
    						if (invoiceLineProduct.getProductListPerCustomer() == null) 
    						{
    							// Each missing part is passed as -1L so the lookup still runs when
    							// product, size or finishing method is absent.
    							ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(
    									invoiceLineProduct.getInvoiceHeader().getInvoiceDate(), 
    									invoiceLineProduct.getInvoiceHeader().getCustomer().getID(), 
    									(invoiceLineProduct.getProduct()!=null?invoiceLineProduct.getProduct().getID():-1L), 
    									(invoiceLineProduct.getSizeDefinition()!=null?invoiceLineProduct.getSizeDefinition().getID():-1L), 
    									(invoiceLineProduct.getFinishingMethod()!=null?invoiceLineProduct.getFinishingMethod().getID():-1L));
    							invoiceLineProduct.setProductListPerCustomer(plpc);
    							invoiceLineProduct.setPLPC(plpc);
    						}
    						
    						if (invoiceLineProduct.getProductListPerCustomer() != null) 
    						{
    							line.append(IRouteAssistantBasicWebServices.ST+"SRC"+IRouteAssistantBasicWebServices.ED+invoiceLineProduct.getProductListPerCustomer().getSrcMethod()+IRouteAssistantBasicWebServices.ST+"/SRC"+IRouteAssistantBasicWebServices.ED);
                                
    							// SRC selects which percentage goes into SRP. Methods 1, 2 and 4
    							// map to soil count, inventory and billed quantity, and any other
    							// value writes 0.
    							switch (invoiceLineProduct.getProductListPerCustomer().getSrcMethod()) {
    							case 1:
    								line.append(IRouteAssistantBasicWebServices.ST+"SRP"+IRouteAssistantBasicWebServices.ED+invoiceLineProduct.getProductListPerCustomer().getSrcPercentageSoilCount()+IRouteAssistantBasicWebServices.ST+"/SRP"+IRouteAssistantBasicWebServices.ED);
    								break;
    							case 2:
    								line.append(IRouteAssistantBasicWebServices.ST+"SRP"+IRouteAssistantBasicWebServices.ED+invoiceLineProduct.getProductListPerCustomer().getSrcPercentageInventory()+IRouteAssistantBasicWebServices.ST+"/SRP"+IRouteAssistantBasicWebServices.ED);
    								break;
    							case 4:
    								line.append(IRouteAssistantBasicWebServices.ST+"SRP"+IRouteAssistantBasicWebServices.ED+invoiceLineProduct.getProductListPerCustomer().getSrcPercentageBilledQty()+IRouteAssistantBasicWebServices.ST+"/SRP"+IRouteAssistantBasicWebServices.ED);
    								break;
    							default:
    								line.append(IRouteAssistantBasicWebServices.ST+"SRP"+IRouteAssistantBasicWebServices.ED+0+IRouteAssistantBasicWebServices.ST+"/SRP"+IRouteAssistantBasicWebServices.ED);
    								break;
    							}
    						} 
    						else 
    						{
    							line.append(IRouteAssistantBasicWebServices.ST+"SRC"+IRouteAssistantBasicWebServices.ED+0+IRouteAssistantBasicWebServices.ST+"/SRC"+IRouteAssistantBasicWebServices.ED);
    							line.append(IRouteAssistantBasicWebServices.ST+"SRP"+IRouteAssistantBasicWebServices.ED+0+IRouteAssistantBasicWebServices.ST+"/SRP"+IRouteAssistantBasicWebServices.ED);
    						}   
    					} 
    					else 
    					{
    						line.append(IRouteAssistantBasicWebServices.ST+"SRC"+IRouteAssistantBasicWebServices.ED+0+IRouteAssistantBasicWebServices.ST+"/SRC"+IRouteAssistantBasicWebServices.ED);
    						line.append(IRouteAssistantBasicWebServices.ST+"SRP"+IRouteAssistantBasicWebServices.ED+0+IRouteAssistantBasicWebServices.ST+"/SRP"+IRouteAssistantBasicWebServices.ED);   						
    					}
    					
    					// Delivery Scheme Code
    					if (invoiceLineProduct != null && invoiceLineProduct.getDeliverySchemeCode() != null) {
    						line.append(IRouteAssistantBasicWebServices.ST+"FC"+IRouteAssistantBasicWebServices.ED+getTextToExport(invoiceLineProduct.getDeliverySchemeCode())+IRouteAssistantBasicWebServices.ST+"/FC"+IRouteAssistantBasicWebServices.ED);
    					} else {
    						line.append(IRouteAssistantBasicWebServices.ST+"FC/"+IRouteAssistantBasicWebServices.ED);
    					}
    					
    					// DQ - IQ - PBQ - ADQ
    					if (invoiceLineProduct!=null)
    					{                    
    						// Types 3 and 4 print quantities with floatFormat, while all other
    						// types use integerFormat.
    						if (invoiceLine.getInvoiceLineType().getID()==4 || invoiceLine.getInvoiceLineType().getID()==3)
    						{
    							line.append(IRouteAssistantBasicWebServices.ST+"DQ"+IRouteAssistantBasicWebServices.ED+floatFormat.format(invoiceLineProduct.getDeliveredQty())+IRouteAssistantBasicWebServices.ST+"/DQ"+IRouteAssistantBasicWebServices.ED+
    									IRouteAssistantBasicWebServices.ST+"IQ"+IRouteAssistantBasicWebServices.ED+floatFormat.format(invoiceLineProduct.getInventoryQty())+IRouteAssistantBasicWebServices.ST+"/IQ"+IRouteAssistantBasicWebServices.ED);
    						}
    						else
    						{
    							// -999.0 marks a missing quantity, which is exported as an empty
    							// tag instead of a number.
    							if (invoiceLineProduct.getDeliveredQty() == -999.0)
    							{
    								line.append(IRouteAssistantBasicWebServices.ST+"DQ/"+IRouteAssistantBasicWebServices.ED);
    							} else {
    								// Types 7 and 8 always send a delivered quantity of 0,
    								// whatever is stored on the line.
    								if (invoiceLine.getInvoiceLineType().getID() == 7 || invoiceLine.getInvoiceLineType().getID() == 8) {
    									line.append(IRouteAssistantBasicWebServices.ST+"DQ"+IRouteAssistantBasicWebServices.ED+0+IRouteAssistantBasicWebServices.ST+"/DQ"+IRouteAssistantBasicWebServices.ED);
    								} else {
    									line.append(IRouteAssistantBasicWebServices.ST+"DQ"+IRouteAssistantBasicWebServices.ED+integerFormat.format(invoiceLineProduct.getDeliveredQty())+IRouteAssistantBasicWebServices.ST+"/DQ"+IRouteAssistantBasicWebServices.ED);
    								}
    							}
    										
    							if (invoiceLineProduct.getInventoryQty() == -999.0)
    							{
    								line.append(IRouteAssistantBasicWebServices.ST+"IQ/"+IRouteAssistantBasicWebServices.ED);
    							} else {
    								line.append(IRouteAssistantBasicWebServices.ST+"IQ"+IRouteAssistantBasicWebServices.ED+integerFormat.format(invoiceLineProduct.getInventoryQty())+IRouteAssistantBasicWebServices.ST+"/IQ"+IRouteAssistantBasicWebServices.ED);
    							}
    						}
    					} else {
    						line.append(IRouteAssistantBasicWebServices.ST+"DQ"+IRouteAssistantBasicWebServices.ED+0+IRouteAssistantBasicWebServices.ST+"/DQ"+IRouteAssistantBasicWebServices.ED+
    								IRouteAssistantBasicWebServices.ST+"IQ"+IRouteAssistantBasicWebServices.ED+0+IRouteAssistantBasicWebServices.ST+"/IQ"+IRouteAssistantBasicWebServices.ED);
    					}
    						
    					// The same split as DQ and IQ: only types 3 and 4 keep fractional billed
    					// quantities.
    					if (invoiceLine.getInvoiceLineType().getID() == 4L || invoiceLine.getInvoiceLineType().getID() == 3L) 
    					{
    						line.append(IRouteAssistantBasicWebServices.ST+"PBQ"+IRouteAssistantBasicWebServices.ED+floatFormat.format(invoiceLine.getBilledQty())+IRouteAssistantBasicWebServices.ST+"/PBQ"+IRouteAssistantBasicWebServices.ED+
    								IRouteAssistantBasicWebServices.ST+"AQ"+IRouteAssistantBasicWebServices.ED+floatFormat.format(invoiceLine.getAdjustmentBilledQty())+IRouteAssistantBasicWebServices.ST+"/AQ"+IRouteAssistantBasicWebServices.ED);
    					} else {
    						line.append(IRouteAssistantBasicWebServices.ST+"PBQ"+IRouteAssistantBasicWebServices.ED+integerFormat.format(invoiceLine.getBilledQty())+IRouteAssistantBasicWebServices.ST+"/PBQ"+IRouteAssistantBasicWebServices.ED+
    								IRouteAssistantBasicWebServices.ST+"AQ"+IRouteAssistantBasicWebServices.ED+integerFormat.format(invoiceLine.getAdjustmentBilledQty())+IRouteAssistantBasicWebServices.ST+"/AQ"+IRouteAssistantBasicWebServices.ED);
    					}
    						
    					if (invoiceLineProduct!=null) {  
    						line.append(IRouteAssistantBasicWebServices.ST+"ADQ"+IRouteAssistantBasicWebServices.ED+floatFormat.format(invoiceLineProduct.getAdjustmentDeliveredQty())+IRouteAssistantBasicWebServices.ST+"/ADQ"+IRouteAssistantBasicWebServices.ED);
    					} else {
    						line.append(IRouteAssistantBasicWebServices.ST+"ADQ"+IRouteAssistantBasicWebServices.ED+"0.0"+IRouteAssistantBasicWebServices.ST+"/ADQ"+IRouteAssistantBasicWebServices.ED);
    					}
    					
    					// PA - AA - PR 
    					double netPrice = (invoiceLine.getPrice() * (100 - invoiceLine.getDiscountPercentage())) / 100;
    					
    					// When an adjustment reason exists, AA carries the difference from the
    					// original amount rather than the adjusted total. An amount of 100
    					// adjusted to 90 sends -10.
    					line.append(IRouteAssistantBasicWebServices.ST+"PA"+IRouteAssistantBasicWebServices.ED+floatFormat.format(invoiceLine.getAmount())+IRouteAssistantBasicWebServices.ST+"/PA"+IRouteAssistantBasicWebServices.ED+
    							IRouteAssistantBasicWebServices.ST+"AA"+IRouteAssistantBasicWebServices.ED+floatFormat.format(invoiceLine.getAdjustmentReason() !=null ? invoiceLine.getAdjustmentAmount()-invoiceLine.getAmount(): invoiceLine.getAdjustmentAmount())+IRouteAssistantBasicWebServices.ST+"/AA"+IRouteAssistantBasicWebServices.ED+
    							IRouteAssistantBasicWebServices.ST+"PR"+IRouteAssistantBasicWebServices.ED+priceFormat.format(netPrice)+IRouteAssistantBasicWebServices.ST+"/PR"+IRouteAssistantBasicWebServices.ED);
    							    					
    					if (invoiceLineVarious!=null) 
    					{                    	
    						line.append(IRouteAssistantBasicWebServices.ST+"PC"+IRouteAssistantBasicWebServices.ED+invoiceLineVarious.getPercentage()+IRouteAssistantBasicWebServices.ST+"/PC"+IRouteAssistantBasicWebServices.ED+
    								IRouteAssistantBasicWebServices.ST+"OA"+IRouteAssistantBasicWebServices.ED+ floatFormat.format(invoiceLineVarious.getOverAmount())+IRouteAssistantBasicWebServices.ST+"/OA"+IRouteAssistantBasicWebServices.ED);
    					}
    					else
    					{
    						line.append(IRouteAssistantBasicWebServices.ST+"PC"+IRouteAssistantBasicWebServices.ED+"0"+IRouteAssistantBasicWebServices.ST+"/PC"+IRouteAssistantBasicWebServices.ED+
    								IRouteAssistantBasicWebServices.ST+"OA"+IRouteAssistantBasicWebServices.ED+0+IRouteAssistantBasicWebServices.ST+"/OA"+IRouteAssistantBasicWebServices.ED);
    					}
    						
    					// ARC - E - SM  
    					line.append(IRouteAssistantBasicWebServices.ST+"ARC"+IRouteAssistantBasicWebServices.ED+(invoiceLine.getAdjustmentReason() !=null ? invoiceLine.getAdjustmentReason().getCode() : "")+IRouteAssistantBasicWebServices.ST+"/ARC"+IRouteAssistantBasicWebServices.ED+
    							IRouteAssistantBasicWebServices.ST+"E"+IRouteAssistantBasicWebServices.ED+(invoiceLine.isExtend() ? "Y" : "N")+IRouteAssistantBasicWebServices.ST+"/E"+IRouteAssistantBasicWebServices.ED+
    							IRouteAssistantBasicWebServices.ST+"SM"+IRouteAssistantBasicWebServices.ED+(invoiceLine.isSubjectToMinimum() ? "Y" : "N")+IRouteAssistantBasicWebServices.ST+"/SM"+IRouteAssistantBasicWebServices.ED);

    					// add min - max amounts for special charges	
    					if (invoiceLine.getInvoiceLineType().getID() == 16L) {
    						CustomerSpecialCharge csc = null;
    						
    						try {
								// Only type 16 lines look up special charge limits. A failed
								// lookup leaves csc null and the MINA and MAXA tags are simply
								// left out.
								csc = pdCustomerSpecialCharge.getCustomerSpecialChargeMinMaxSpecificOrDefault(invoiceHeader.getCustomer().getID(), invoiceLine.getCode());
    						} catch (Exception ex) {
    			    				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
    						}
    						
    						if (csc != null) {
    							if (!csc.isFixedAmount()) {
    								// -999.0 with no minimum flag means there is no limit, and the
    								// tag is written empty. Fixed-amount charges write neither
    								// tag.
    								line.append(IRouteAssistantBasicWebServices.ST+"MINA"+IRouteAssistantBasicWebServices.ED+
    										(!csc.isHasMinim() && csc.getMinimumAmount()==-999.0 ? "" : floatFormat.format(csc.getMinimumAmount()))+
    										IRouteAssistantBasicWebServices.ST+"/MINA"+IRouteAssistantBasicWebServices.ED+
    										IRouteAssistantBasicWebServices.ST+"MAXA"+IRouteAssistantBasicWebServices.ED+
    										(!csc.isHasMaxim() && csc.getMaximumAmount()==-999.0 ? "" : floatFormat.format(csc.getMaximumAmount()))+
    										IRouteAssistantBasicWebServices.ST+"/MAXA"+IRouteAssistantBasicWebServices.ED);
    							}
    						}
    					}
    					
    					// S1-S5 
    					for(int i = 0; i < invoiceSpecialCharges.size(); i++) 
    					{
    						int index = i + 1;
    						if (lineSpecialCharges.contains(invoiceSpecialCharges.get(i))) 
    						{
    							line.append(IRouteAssistantBasicWebServices.ST+"S"+index+IRouteAssistantBasicWebServices.ED+invoiceSpecialCharges.get(i).toString()+IRouteAssistantBasicWebServices.ST+"/S"+index+IRouteAssistantBasicWebServices.ED);
    						} 
    						else 
    						{
    							line.append(IRouteAssistantBasicWebServices.ST+"S"+index+IRouteAssistantBasicWebServices.ED+IRouteAssistantBasicWebServices.ST+"/S"+index+IRouteAssistantBasicWebServices.ED);
    						}
    					}
    					// This pads the output to at least S5. A list longer than five produces S6
    					// and beyond, because the loop above has no cap.
    					for(int i = invoiceSpecialCharges.size(); i < 5; i++) 
    					{
    						int index = i + 1;
    						line.append(IRouteAssistantBasicWebServices.ST+"S"+index+IRouteAssistantBasicWebServices.ED+IRouteAssistantBasicWebServices.ST+"/S"+index+IRouteAssistantBasicWebServices.ED);
    					}
    					
    					line.append(IRouteAssistantBasicWebServices.ST+"ORC/"+IRouteAssistantBasicWebServices.ED+
    							IRouteAssistantBasicWebServices.ST+"OQ"+IRouteAssistantBasicWebServices.ED+0+IRouteAssistantBasicWebServices.ST+"/OQ"+IRouteAssistantBasicWebServices.ED);
    						    					
    					// minimum values
    					double minQty = 0, minPerc = 0;
    					int minFreq = 0;
    					ProductListPerCustomer plpc = null;
    					// The minimum values only apply to type 1 product lines billed with method
    					// 2. All other lines send 0 for MQ, MF and MP.
    					if (invoiceLine.getInvoiceLineType().getID() == 1L && billingmethod == 2 && invoiceLineProduct != null) {
    						if (invoiceLineProduct.getMinPercentage() == 0) {
    							minQty = invoiceLineProduct.getMinQuantity();
    						} else {
    							// A minimum percentage turns into a quantity of the inventory. 30%
    							// of an inventory of 47 gives 14.1, which rounds to 14.
    							minQty = ABSUtil.round(invoiceLineProduct.getMinPercentage() * invoiceLineProduct.getInventoryQty() / 100 , 0);
    						}
    						minPerc = invoiceLineProduct.getMinPercentage();
    						
    						// minimum frequency
    						try {
    							// This throws if size or finishing method is null. The empty catch
    							// then leaves MF at 0.
    							plpc = pdProductListPerCustomer.getProductListPerCustomer(
    									invoiceHeader.getInvoiceDate(), 
    									invoiceHeader.getCustomer().getID(), 
    									invoiceLineProduct.getProduct().getID(), 
    									invoiceLineProduct.getSizeDefinition().getID(), 
    									invoiceLineProduct.getFinishingMethod().getID());
    							if (plpc != null) {
    								minFreq = plpc.getMinFrequency();
    							}
    						} catch (Exception ex) {
    						}
    					}
    					line.append(IRouteAssistantBasicWebServices.ST+"MQ"+IRouteAssistantBasicWebServices.ED+integerFormat.format(minQty)+IRouteAssistantBasicWebServices.ST+"/MQ"+IRouteAssistantBasicWebServices.ED+
    							IRouteAssistantBasicWebServices.ST+"MF"+IRouteAssistantBasicWebServices.ED+minFreq+IRouteAssistantBasicWebServices.ST+"/MF"+IRouteAssistantBasicWebServices.ED+
    							IRouteAssistantBasicWebServices.ST+"MP"+IRouteAssistantBasicWebServices.ED+integerFormat.format(minPerc)+IRouteAssistantBasicWebServices.ST+"/MP"+IRouteAssistantBasicWebServices.ED);
    						    					
    					// SER
    					int ser = 0;
    					long qtyToPick = 0;
    					if ((invoiceLine.getInvoiceLineType().getID() == 1L || invoiceLine.getInvoiceLineType().getID() == 2L) 
    							&& invoiceLineProduct != null && invoiceLineProduct.getProduct() != null 
    							&& invoiceLineProduct.getSizeDefinition() != null && invoiceLineProduct.getFinishingMethod() != null) {
    						
    						// This reuses the product list loaded for the minimum values when
    						// there is one, and otherwise looks it up again for type 1 and type 2
    						// lines.
    						if (plpc == null) {
        						try {
        							plpc= pdProductListPerCustomer.getProductListPerCustomer(
        									invoiceHeader.getInvoiceDate(), 
        									invoiceHeader.getCustomer().getID(), 
        									invoiceLineProduct.getProduct().getID(), 
        									invoiceLineProduct.getSizeDefinition().getID(), 
        									invoiceLineProduct.getFinishingMethod().getID());
        						} catch (Exception ex) {
        						}
        					}

    						if (plpc != null) {
	    						// SER is the soil count method, but only for straight even
	    						// exchange lists whose method is not 3. Otherwise it stays 0.
	    						if (plpc.getSoilCountMethod() != 3) {
	    							if (plpc.isStraightEvenExchange()) {
	    								ser = plpc.getSoilCountMethod();
	    							}
	    						}
		    					    						
	    						// The pick quantity is fetched only when SER is set. A failed
	    						// lookup leaves it at 0.
	    						if (ser != 0) {
		    						try {
		    							qtyToPick = pdStraightEvenReturn.getQtyToPick(
		    									invoiceHeader.getCustomer().getID(), 
		    									invoiceHeader.getStop().getID(), 
		    									invoiceLineProduct.getProduct().getID(), 
		    									invoiceLineProduct.getSizeDefinition().getID(), 
		    									invoiceLineProduct.getFinishingMethod().getID(), 
		    									invoiceHeader.getInvoiceDate());
		    						} catch (Exception ex) {
		    						}
		    					}
    						}
    					}
    					line.append(IRouteAssistantBasicWebServices.ST+"SER"+IRouteAssistantBasicWebServices.ED+integerFormat.format(ser)+IRouteAssistantBasicWebServices.ST+"/SER"+IRouteAssistantBasicWebServices.ED+
    							IRouteAssistantBasicWebServices.ST+"QTP"+IRouteAssistantBasicWebServices.ED+integerFormat.format(qtyToPick)+IRouteAssistantBasicWebServices.ST+"/QTP"+IRouteAssistantBasicWebServices.ED);
    					
    					// PQ
    					if (ser == 1 || ser == 0) {
    						line.append(IRouteAssistantBasicWebServices.ST+"PQ/"+IRouteAssistantBasicWebServices.ED);
    					} else {
    						line.append(IRouteAssistantBasicWebServices.ST+"PQ"+IRouteAssistantBasicWebServices.ED+integerFormat.format(qtyToPick)+IRouteAssistantBasicWebServices.ST+"/PQ"+IRouteAssistantBasicWebServices.ED);
    					}
    					
    					line.append(IRouteAssistantBasicWebServices.ST+"/IIS_ROW"+IRouteAssistantBasicWebServices.ED);
    				}
    			}
    			
    			// These closing tags must match the Invoice opening written above for both values
    			// of createFileYN.
    			line.append(IRouteAssistantBasicWebServices.ST+"/IIS"+IRouteAssistantBasicWebServices.ED+IRouteAssistantBasicWebServices.ST+"/Invoice"+IRouteAssistantBasicWebServices.ED);
    			
    			if (!createFileYN) 
    			{
    				line.append(IRouteAssistantBasicWebServices.ST+"/InvD"+IRouteAssistantBasicWebServices.ED);
    			}
    			
    			return line;
    		}
		} catch (Exception ex) {
				writeInLog(ex.getMessage(), 3);
                ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
		}
		return null;
	}
	
	
}
