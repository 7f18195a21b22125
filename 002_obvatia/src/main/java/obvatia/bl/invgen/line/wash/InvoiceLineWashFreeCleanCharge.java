/*
 * Builds the invoice lines for free clean charges, one product line for each price/budget key in
 * the free-clean-charge collections held by an InvoiceEntitiesWash. For each key, the cost center
 * report lines yield the quantity and the per-processing-unit activities are priced. The cost
 * center invoice lines yield the unrounded amount. A line is created only when zero lines are
 * allowed or the quantity is non-zero. Each line keeps its report and invoice lines and gets
 * subtype 44. It is split into per-unit activities when more than one processing unit is involved.
 * The inherited helpers ccrp, ccil, ilap, custInvGen and settingsAndModules do the computing.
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
public class InvoiceLineWashFreeCleanCharge extends AbstractInvoiceLineGenerator {

	InvoiceLineWashFreeCleanCharge() {
		// Subtype 44 given to the base class matches the subtype set on each generated line.
		super(2, 44);
	}	
	
	public void generateFreeCleanCharge(InvoiceHeader invoiceHeader,  
			InvoiceEntitiesWash iew,  ProductListPerCustomer plpc)
	  			throws ServerArchipelException
	{
		boolean wash = (plpc.getProduct().getTypeOfMerchandise() != 3) && (plpc.getChargeWashesOnlyForCOG() != 4);
		InvoiceLine invLine;	
			
		boolean zeroLines = settingsAndModules.isZeroLines();
		// Zero-quantity lines are kept when the zero-lines setting is on or the document type is 4
		// or 5. For example, document type 1 with the setting off and quantity 0 produces no line
		// for that key.
		boolean zeroLinesOrRevenue = zeroLines ||
				invoiceHeader.getDocumentType() == 4
					|| invoiceHeader.getDocumentType() == 5;
		
		custInvGen.write_debugMessage(3, "create FreeCleanChange Line");
		Iterator ity = iew.getCostCenterReportLinesFreeCleanChange().keySet().iterator();
		while(ity.hasNext()) {
			KeyStructure key = (KeyStructure)ity.next();
	      	ArrayList costCenterReportLinesFreeCleanChange = (ArrayList)iew.getCostCenterReportLinesFreeCleanChange().get(key);
	      	ArrayList costCenterInvoiceLinesFreeCleanChange = (ArrayList)iew.getCostCenterInvoiceLinesFreeCleanChange().get(key);
	      	// The activities map may be absent entirely. In that case the list is null and the
	      	// later null checks skip the processing-unit handling.
	      	ArrayList invoicelineActivitiesPerProcBUFreeCleanChange = iew.getInvoicelineActivitiesPerProcBU_FreeCleanChange() != null ?
	      					(ArrayList)iew.getInvoicelineActivitiesPerProcBU_FreeCleanChange().get(key) : null;
	      	double price = key.getPrice();
	      	
			// Report and invoice figures use two more decimals than the currency, while activities
			// use the currency's own decimals. With a 2-decimal currency that is 4 and 2.
			double quantity = ccrp.processCostCenterReport(costCenterReportLinesFreeCleanChange,
											 price, 0.00, invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, 
											 plpc.getFinishingMethod().getPriceFactor());
			ilap.processInvoiceLineActivitiesPerProc(invoicelineActivitiesPerProcBUFreeCleanChange,
					price, 0.00, invoiceHeader.getCurrency().getInvoiceAmountDecimals(), 
					plpc.getFinishingMethod().getPriceFactor(), 1.00);
	      	if (zeroLinesOrRevenue || quantity != 0.00)
	      	{
	      		double notRoundedAmount = 0;
	      		// A price of -999 skips the amount computation, so the line carries an unrounded
	      		// amount of 0.
	      		if (price != -999)
	      			notRoundedAmount = ccil.processCostCenterInvoice(
	      					costCenterInvoiceLinesFreeCleanChange,
	      					price, 0.00, invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, 
	      					plpc.getFinishingMethod().getPriceFactor(), 1.00);
	      		
	      		// The integer quantity argument is the double quantity truncated by the cast, so
	      		// 2.7 becomes 2.
	      		invLine = createProductInvoiceLine(custInvGen.getInvoiceEntities().getInvoiceLineTypes().get(2), 
	    		   		 invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
	    		   		 plpc.getCustomCode(), plpc.getCustomDescription(), 
	    		   		 plpc.getBillingMethod(), plpc.getSoilCountMethod(),  
	    		   		 price, 0.00, quantity, (int)quantity, 0, notRoundedAmount, 
	    		   		 iew.getProcessBU_ID(), 0, key.getBudget(),
	    		   		 plpc, 
	    		   		 0, 0.00);
	      		invLine.setInvoiceLineSubType(44L);
				invLine.setAllCostCenterReportLines(costCenterReportLinesFreeCleanChange);
				invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesFreeCleanChange);
				
				// The first activity decides the line's processing business unit, and an empty
				// list leaves it unset.
				if (invoicelineActivitiesPerProcBUFreeCleanChange != null 
						&& !invoicelineActivitiesPerProcBUFreeCleanChange.isEmpty())
					invLine.setProcessingBusinessUnit(((InvoiceLineActivity)invoicelineActivitiesPerProcBUFreeCleanChange.get(0)).getProcessingBusinessUnit());
				
				// Per-unit activity records are created for the line only when hasMoreBU reports
				// more than one unit.
				boolean hasMoreBU = hasMoreBU(invoicelineActivitiesPerProcBUFreeCleanChange);
				if (hasMoreBU)
					ilap.createInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBUFreeCleanChange, invLine);
	      	}
		}
	}
	
	/**
	 * Empty body: free clean charge lines come only from generateFreeCleanCharge.
	 */
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader)
			throws ServerArchipelException {


	}
}
