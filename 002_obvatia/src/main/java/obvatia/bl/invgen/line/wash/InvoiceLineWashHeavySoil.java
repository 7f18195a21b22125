/*
 * Creates the heavy soil invoice lines, one product line per price/budget key in the heavy-soil
 * maps of an InvoiceEntitiesWash. For each key, the report lines are turned into a quantity and
 * the activity list for each processing unit is priced. When zero lines are allowed or the
 * quantity is non-zero, the invoice lines give the unrounded amount. A line with subtype 43 is
 * then created, and its source lines and processing-unit information are attached. The calculation
 * is delegated to the inherited ccrp, ccil and ilap helpers.
 */
package obvatia.bl.invgen.line.wash;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineActivity;
import obvatia.bl.billing.KeyStructure;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.invgen.line.AbstractInvoiceLineGenerator;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value="prototype")
public class InvoiceLineWashHeavySoil extends AbstractInvoiceLineGenerator {

	InvoiceLineWashHeavySoil() {
		// The subtype 43 passed here is the same one stamped on every line that generateHeavySoil
		// creates.
		super(2, 43);
	}
	
	public void generateHeavySoil(InvoiceHeader invoiceHeader,  
			InvoiceEntitiesWash iew,  ProductListPerCustomer plpc)
	  			throws ServerArchipelException
	{
		boolean wash = (plpc.getProduct().getTypeOfMerchandise() != 3) && (plpc.getChargeWashesOnlyForCOG() != 4);
		InvoiceLine invLineCOG;	
			
		boolean zeroLines = settingsAndModules.isZeroLines();
		// Document types 4 and 5 act like the zero-lines setting: a key with zero quantity still
		// yields a line.
		boolean zeroLinesOrRevenue = zeroLines ||
				invoiceHeader.getDocumentType() == 4
					|| invoiceHeader.getDocumentType() == 5;
		
		custInvGen.write_debugMessage(3, "create HeavySoil Line");
		Iterator ity = iew.getCostCenterReportLinesHeavySoilPerPrice().keySet().iterator();
		while(ity.hasNext()) {
			KeyStructure key = (KeyStructure)ity.next();
	      	ArrayList costCenterReportLinesHeavySoil = (ArrayList)iew.getCostCenterReportLinesHeavySoilPerPrice().get(key);
	      	ArrayList costCenterInvoiceLinesHeavySoil = (ArrayList)iew.getCostCenterInvoiceLinesHeavySoilPerPrice().get(key);
	      	// A null activity map gives a null list for every key, and the code below tolerates
	      	// that case.
	      	ArrayList invoicelineActivitiesPerProcBU_HeavySoil = iew.getInvoicelineActivitiesPerProcBU_HeavySoilPerPrice() != null ?
	      					(ArrayList)iew.getInvoicelineActivitiesPerProcBU_HeavySoilPerPrice().get(key) : null;
	      	double price = key.getPrice();
			// The price factor of the finishing method scales the computation. Report and invoice
			// amounts carry currency decimals plus two, for example 4 for a 2-decimal currency,
			// while the activities get plain currency decimals.
			double quantity = ccrp.processCostCenterReport(costCenterReportLinesHeavySoil,
											 price, 0.00, invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, 
											 plpc.getFinishingMethod().getPriceFactor());
			ilap.processInvoiceLineActivitiesPerProc(invoicelineActivitiesPerProcBU_HeavySoil,
					price, 0.00, invoiceHeader.getCurrency().getInvoiceAmountDecimals(), 
					plpc.getFinishingMethod().getPriceFactor(), 1.00);
			if (zeroLinesOrRevenue || quantity != 0.00)
	      	{
	      		double notRoundedAmount = 0;
	      		// -999 marks a price that has no amount. The line is then created with a quantity
	      		// but a zero unrounded amount.
	      		if (price != -999)
	      			notRoundedAmount = ccil.processCostCenterInvoice(
	      					costCenterInvoiceLinesHeavySoil,
	      					price, 0.00, invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, 
	      					plpc.getFinishingMethod().getPriceFactor(), 1.00);
	      		
	      		// (int)quantity truncates the value, so a quantity of 3.9 is passed as the integer
	      		// 3.
	      		invLineCOG = createProductInvoiceLine(custInvGen.getInvoiceEntities().getInvoiceLineTypes().get(2), 
	    		   		 invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
	    		   		 plpc.getCustomCode(), plpc.getCustomDescription(), 
	    		   		 plpc.getBillingMethod(), plpc.getSoilCountMethod(),  
	    		   		 price, 0.00, quantity, (int)quantity, 0, notRoundedAmount, 
	    		   		 iew.getProcessBU_ID(), 0, key.getBudget(),
	    		   		 plpc, 
	    		   		 0, 0.00);
	      		invLineCOG.setInvoiceLineSubType(43L);
	      		invLineCOG.setAllCostCenterReportLines(costCenterReportLinesHeavySoil);
	      		invLineCOG.setAllCostCenterInvoiceLines(costCenterInvoiceLinesHeavySoil);
	      		
	      		// The processing business unit is taken from the first activity only, and only
	      		// when the list is non-empty.
	      		if(invoicelineActivitiesPerProcBU_HeavySoil != null 
	      				&& !invoicelineActivitiesPerProcBU_HeavySoil.isEmpty())
	      			invLineCOG.setProcessingBusinessUnit(((InvoiceLineActivity)invoicelineActivitiesPerProcBU_HeavySoil.get(0)).getProcessingBusinessUnit());
	      		
	      		// Splitting into per-unit activity records happens only when hasMoreBU says the
	      		// activities span more than one unit.
	      		boolean hasMoreBU = hasMoreBU(invoicelineActivitiesPerProcBU_HeavySoil);
				if (hasMoreBU)
					ilap.createInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU_HeavySoil, invLineCOG);
	      	}
		}
	}

	/**
	 * Empty body: heavy soil lines are produced only by generateHeavySoil.
	 */
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader)
			throws ServerArchipelException {


	}
}
