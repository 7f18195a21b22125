package obvatia.bl.billing;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.ProductSizePrice;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.EmblemHistory;
import obvatia.bl.scan.IssueHistory;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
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

    private boolean skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm = false;
	private boolean skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen = false;

	private int createSALESInvoiceLinesFromWO(ProxyCallbackProgressListener proxyPL,Customer customer, 
			  								  InvoiceHeader invoiceHeader, ArrayList salesAndCreditNotesLines, ArrayList specialCharges, Hashtable custSpecChargeAmounts,
			  								  int lastLineNumber, ArrayList salesAndCreditNotesInvoiced, boolean fromRSC) throws ServerArchipelException {
		proxyPL.setNoOfSubunitsBar(salesAndCreditNotesInvoiced.size());
		boolean extend = true;
		
		Hashtable wolEmblemsPerProductSizePriceHT = new Hashtable();

		WorkOrderLine wol;

		double billQty   = 0d;
		double amount    = 0d;
		long invoiceLineSubType = 0L;
		
		InvoiceLineProduct invLine;
		
		Date salesDate = null;
		
		int prevWorkOrderNumber = -1;
		
		TaxGroup taxGroup = null;
		
		Iterator it = salesAndCreditNotesLines.iterator();
		
		// When both merchandise types are skipped for an RSC run, no line can be created, so the
		// scan of the lines is not needed.
		if(fromRSC && this.skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen && this.skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm){
        	showWarningMessage(proxyPL,logProcessing, new StringBuilder("		Customer ").append(invoiceHeader.getCustomer())
							   													.append(": ").append(" has no billing day. No SALES lines will be created!").toString());
        	return lastLineNumber;
		}
		
		// check whether at least one line is not skipped
		boolean createLines = false;
		// Stops at the first line that would not be skipped; with an empty list createLines stays
		// false and the warning below is shown.
		while(!createLines && it.hasNext()){
			wol = (WorkOrderLine)it.next();
			loadProductFromList(wol.getProduct());
			if(fromRSC && 
			   ((wol.getProduct().getTypeOfMerchandise() == 1 && this.skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen) || 
			    (wol.getProduct().getTypeOfMerchandise() == 2 && this.skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm))){
				continue;
			}
			createLines = true;	
		}
		
		if(!createLines){
        	showWarningMessage(proxyPL,logProcessing, new StringBuilder("		Customer ").append(invoiceHeader.getCustomer())
							   													.append(": ").append(" has no billing day. No SALES lines will be created!").toString());
        	return lastLineNumber;
		}
		
		// A fresh iterator is needed because the check above may have consumed part or all of the
		// list.
		it = salesAndCreditNotesLines.iterator();
		while(it.hasNext()){
			proxyPL.incrementSubUnitsBar();
			wol = (WorkOrderLine)it.next();
			
			salesDate = wol.getWorkOrder().getCompletionDate();

			loadProductFromList(wol.getProduct());
			if(fromRSC && 
			   ((wol.getProduct().getTypeOfMerchandise() == 1 && this.skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen) || 
			    (wol.getProduct().getTypeOfMerchandise() == 2 && this.skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm))){
				continue;
			}
			loadSizeDefinitionFromList(wol.getSizeDefinition());
			loadFinishingMethodFromList(wol.getFinishingMethod());
			
			String supplMsg = "";
			// Only origins 6 and 7 set the subtype and quantity; any other origin keeps the values
			// from the previous line, or 0 on the first one.
			if(wol.getWorkOrder().getOrigin() == 6) {//sales note
				invoiceLineSubType = 17L;
				supplMsg = " SALES NOTE=";
				billQty = wol.getQuantityFilled();
			} else if(wol.getWorkOrder().getOrigin() == 7) {//credit note
				invoiceLineSubType = 18L;
				supplMsg = " CREDIT NOTE=";
				// Credit notes bill a negative quantity, so the amount and the line total come out
				// negative.
				billQty = -wol.getQuantityReturned();
			}
			
			// Logs once per work order; consecutive lines of the same work order share one
			// message.
			if(prevWorkOrderNumber != wol.getWorkOrder().getWorkOrderNumber()){
				showDebugMessage(proxyPL,logProcessing, 3, new StringBuilder("PROCESS ").append(supplMsg).append(wol.getWorkOrder().getWorkOrderNumber()).append(", Sales Date=").append(salesDate).toString());
			}

			
			ProductListPerCustomer plpc = null;
			
			try{
				updateStrDescription(wol.getProduct(),invoiceHeader.getCustomer().getLanguage());
				updateStrDescription(wol.getSizeDefinition(),invoiceHeader.getCustomer().getLanguage());
				updateStrDescription(wol.getFinishingMethod(),invoiceHeader.getCustomer().getLanguage());
				fillPGDescription(invoiceHeader.getCustomer(),wol.getProduct().getProductGroup());
				plpc = pdProductListPerCustomer.getProductListPerCustomer(invoiceHeader.getInvoiceDate(),invoiceHeader.getCustomer().getID(),wol.getProduct().getID(),wol.getSizeDefinition().getID(),wol.getFinishingMethod().getID());
			}catch(Exception e){}
			taxGroup = this.getTaxGroup(customer,2,wol.getProduct().getID());
			prevWorkOrderNumber = (int)wol.getWorkOrder().getWorkOrderNumber();
			
			

		    double netSalesPrice = -999d;
            if(wol.getWorkOrder().getOrigin() == 6) { //sales note
                // Example: price 20.00 with discount 15 gives 20.00 * 0.85 = 17.00, rounded to the
                // currency's invoice decimals.
                netSalesPrice = ABSUtil.round(wol.getSalesPrice() * ((100d - wol.getDiscount())/100d),invoiceHeader.getCurrency().getInvoiceAmountDecimals());
            } 
            
			showDebugMessage(proxyPL,logProcessing, 4, new StringBuilder("Product=").append(wol.getProduct().getCode()).append(", SizeDef=")
							 															   .append(wol.getSizeDefinition().getCode()).append(", FinMeth=")
							 															   .append(wol.getFinishingMethod().getCode())
							 															   .append(", BilledQty=").append(billQty)
							 															   .append(", SalesPrice=").append((wol.getWorkOrder().getOrigin() == 6 ? netSalesPrice : wol.getSalesPrice())).toString());
			 															   
		
            if(wol.getWorkOrder().getOrigin() == 6) { //sales note
            	// Sales notes use the discounted net price; credit notes use the plain sales price
            	// with the negative quantity.
            	amount    = billQty * netSalesPrice;
            } else {
            	amount    = billQty * wol.getSalesPrice();    	
            }
			// The price factor is forced to 1 so the finishing method does not scale the price on
			// this line.
			wol.getFinishingMethod().setPriceFactor(1);
            	
			invLine = createProductInvoiceLine(proxyPL,invoiceLineTypes[5],invoiceHeader, wol.getProduct(), wol.getSizeDefinition(), wol.getFinishingMethod(), 
																   (forCompanyWMU ? String.valueOf(wol.getWorkOrder().getWorkOrderNumber()) : (plpc != null ? plpc.getCustomCode() : null)), 
																   (forCompanyWMU ? wol.getWorkOrder().getRemark() : (plpc != null ? plpc.getCustomDescription() : null)), 0, 0, 
																   (wol.getWorkOrder().getOrigin() == 6 ? netSalesPrice : wol.getSalesPrice()), 0d, (int)billQty, (int)billQty, 0, extend, taxGroup, null, specialCharges, custSpecChargeAmounts, 0d, false, wol.getWorkOrder().getBusinessUnit().getID(), plpc);
			invLine.setAmount(ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
			this.addSpecialChargesToInvLine(invLine, specialCharges, custSpecChargeAmounts);

			lastLineNumber++;				
		    invLine.setLineNumber(lastLineNumber);
			invLine.setInvoiceLineSubType(invoiceLineSubType);
			
			invoiceHeader.getInvoiceLines().add(invLine);
			// A work order with several lines is recorded once; contains relies on the work
			// order's equality.
			if(!salesAndCreditNotesInvoiced.contains(wol.getWorkOrder())) salesAndCreditNotesInvoiced.add(wol.getWorkOrder());
			
			if(settingEmblemsOnSalesNote == 1 && wol.getAllEmblems() != null && wol.getAllEmblems().size() > 0) {
				Iterator itEmblems = wol.getAllEmblems().iterator();
				while(itEmblems.hasNext()) {
					WorkOrderLineEmblem wole = (WorkOrderLineEmblem)itEmblems.next();
					if(wole.getProduct() != null && wole.getSizeDefinition() != null) {
						ProductSizePrice psp = new ProductSizePrice(wole.getProduct().getID(), wole.getSizeDefinition().getID(), wole.getSalesPrice());
						// Emblems with the same product, size and price are grouped into one list
						// and billed together; this relies on ProductSizePrice equality and
						// hashing.
						ArrayList wolEmblems = (ArrayList)wolEmblemsPerProductSizePriceHT.get(psp);
						if(wolEmblems == null) wolEmblems = new ArrayList();
						wolEmblems.add(wole);
						wolEmblemsPerProductSizePriceHT.put(psp, wolEmblems);
					}
				}
			}
		}
		
		
		if(settingEmblemsOnSalesNote == 1 && wolEmblemsPerProductSizePriceHT.size() > 0) { //wol emblems
			// The tax group and subtype are those of the last work order line processed, and they
			// apply to all emblem lines.
			this.createSALESInvoiceLineForWOLE(proxyPL, logProcessing, invoiceHeader, wolEmblemsPerProductSizePriceHT, extend, taxGroup, invoiceLineSubType, lastLineNumber, specialCharges, custSpecChargeAmounts);
			// The return value is discarded, so lastLineNumber returned to the caller does not
			// count the emblem lines added here.
			wolEmblemsPerProductSizePriceHT.clear();
		}
		 
		return lastLineNumber;
	}
	
	/**
	 * Creates one invoice line per product, size and price group, with the quantity summed over
	 * the group's emblems.
	 */
	private int createSALESInvoiceLineForWOLE(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
											  InvoiceHeader invoiceHeader, Hashtable wolEmblemsPerProductSizePriceHT, 
			  								  boolean extend, TaxGroup taxGroup, long invoiceLineSubType, int lastLineNumber, ArrayList specialCharges, Hashtable custSpecChargeAmounts) throws ServerArchipelException {
		
		showDebugMessage(proxyPL, logProcessing,  3, "create SALES Invoice Line For WOL Emblem ");
		
		InvoiceLine invLine;
		ArrayList wolEmblems;
		Iterator it = wolEmblemsPerProductSizePriceHT.keySet().iterator();
		while(it.hasNext()) {
			ProductSizePrice psp = (ProductSizePrice)it.next();
			double price = psp.getPrice();
			
			Product product = new Product(psp.getProduct_ID());
			SizeDefinition size = new SizeDefinition(psp.getSizeDefinition_ID());
			
			loadProductFromList(product);
			loadSizeDefinitionFromList(size);
			updateStrDescription(product,invoiceHeader.getCustomer().getLanguage());
			updateStrDescription(size,invoiceHeader.getCustomer().getLanguage());
			
			//invoice line
			wolEmblems = (ArrayList)wolEmblemsPerProductSizePriceHT.get(psp); 
			int billQty = 0;
			double amount = 0d;
			Iterator itEmblems = wolEmblems.iterator();
			while(itEmblems.hasNext()) {
				WorkOrderLineEmblem wole = (WorkOrderLineEmblem)itEmblems.next();
				billQty += wole.getQtyIssued();
			}
			
			// Example: three emblems issued 2, 1 and 4 at price 1.50 give a quantity of 7 and an
			// amount of 10.50.
			amount    = billQty * price;	
			
						
			invLine = createProductInvoiceLine(proxyPL,invoiceLineTypes[5],invoiceHeader,product,size,
											   null,null,null,
											   0,0,price,0d,billQty,billQty,
											   0,extend,taxGroup,null,specialCharges, custSpecChargeAmounts, 0d, false, session.getCurrentBusinessUnit().getID());
			invLine.setAmount(ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
			this.addSpecialChargesToInvLine(invLine, specialCharges, custSpecChargeAmounts);
			lastLineNumber++;				
		    invLine.setLineNumber(lastLineNumber);
			invLine.setInvoiceLineSubType(invoiceLineSubType);					
			invoiceHeader.getInvoiceLines().add(invLine);
		}
		
		return lastLineNumber;
	}
	
	private int createEmblemLines(ProxyCallbackProgressListener proxyPL,Customer customer, InvoiceHeader invoiceHeader, 
			ArrayList emblemLines, ArrayList issueLines, ArrayList specialCharges, Hashtable custSpecChargeAmounts, int lastLineNumber) throws ServerArchipelException {
		
		showDebugMessage(proxyPL, logProcessing, 2,  new StringBuilder("US=").append(deliveryDaysUS).toString());
		showDebugMessage(proxyPL, logProcessing, 2,  new StringBuilder("EmblemSpecification=").append(customer.getEmblemSpecification()).toString());
		// Without US delivery days the emblem specification is overwritten to 4, which disables
		// per-wearer billing below.
		if(!deliveryDaysUS) customer.setEmblemSpecification(4); 
		Date endFreeDate = ABSUtil.getDatePlusDays(customer.getDateActive(), customer.getDaysNoPrepCharge());
		showDebugMessage(proxyPL, logProcessing, 2,  new StringBuilder("End Free Date=").append(endFreeDate).toString());
		
		ArrayList wearerEmployments = new ArrayList();
		// Only specifications 1 and 2 split the emblem lines per wearer.
		boolean perWearer = (customer.getEmblemSpecification() == 2 || 
							 customer.getEmblemSpecification() == 1);
		//if no wearer, add one 'dumb' entry
		if(!perWearer) wearerEmployments.add(null);
		
		WearerEmployment wEmployment;
		Iterator it = issueLines.iterator();
		IssueHistory ih;
		
		while(it.hasNext()) {
			ih = (IssueHistory)it.next();
			if(perWearer) {
					if(!wearerEmployments.contains(ih.getWearerEmployment())){
						wearerEmployments.add(ih.getWearerEmployment());
					}
			} else {
				// not per wearer: the line is billed to the customer
				ih.setWearerEmployment(null);
			}	
		}
		
		it = emblemLines.iterator();
		EmblemHistory eh;
		
		while(it.hasNext()) {
			eh = (EmblemHistory)it.next();
			if(perWearer) {
					// Wearers from emblem history are merged with those from issue history,
					// without duplicates.
					if(!wearerEmployments.contains(eh.getWearerEmployment())){
						wearerEmployments.add(eh.getWearerEmployment());
					}
			} else {
				// not per wearer: the line is billed to the customer
				eh.setWearerEmployment(null);
			}	
		}

        it = wearerEmployments.iterator();
		while(it.hasNext()) {
				wEmployment = (WearerEmployment)it.next();
				if(wEmployment != null) pdWearerEmploymentLink.loadRelatedInfoForInvoice(wEmployment);
				// Each pass passes along the running line number so numbering stays consecutive
				// across wearers.
				lastLineNumber = createEmblemLines(proxyPL, customer, invoiceHeader, wEmployment, endFreeDate, emblemLines, issueLines, specialCharges, custSpecChargeAmounts, lastLineNumber);
			
		}
		
		return lastLineNumber;	
	}
	

}
