/*
 * Adds one cost center's soiled quantity for a product to per-price report and invoice maps, so
 * that later steps can turn them into wash lines. The outer maps are keyed by an
 * ObjectKeyValueForSDL built from the size definition and distribution point. Each call fetches or
 * creates the inner map for that key, updates it through the cost center report and invoice-line
 * processes, and stores it back. The cost center is also recorded in a caller-owned list. Failures
 * are logged and reported as false.
 */
package obvatia.bl.invgen.line.wash;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.ObjectKeyValueForSDL;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.invgen.costcenter.CostCenterInvoiceLineProcess;
import obvatia.bl.invgen.costcenter.CostCenterReportProcess;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.bl.invgen.line.AbstractInvoiceLineGenerator;
import obvatia.bl.product.SizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value="prototype")
public class InvoiceLineWashBasedOnSoil extends AbstractInvoiceLineGenerator {

	InvoiceLineWashBasedOnSoil() {
		super(2, 0);
	}
	
	
	/**
	 * Mutates three caller-owned collections: both outer maps and distinctCostCenters. After a
	 * successful update it returns plpc.isInvWashBasedOnSoil(), so it returns false both on
	 * failure and when that flag is off.
	 */
	public boolean prepareWashBasedOnSoil(AbstractCustomerInvoiceGenerator customerInvoiceGenerator,
										  InvoiceHeader invoiceHeader, CostCenter ccPrevious, 
										  ProductListPerCustomer plpc,
										  DistributionPoint distributionPointBasis, int qtySoiled, int deliveredQty,
									 	  SizeDefinition sizeDefBasis, 
									 	  HashMap costCenterReportLinesPerPricePerSize,
									 	  HashMap costCenterInvoiceLinesPerPricePerSize, 
									 	  Date dateReceiving, double price, ArrayList distinctCostCenters) {
		
		try {
			// The process beans are looked up from Main on every call and are not held in fields.
			CostCenterReportProcess ccrp = Main.getBean(CostCenterReportProcess.class);
			CostCenterInvoiceLineProcess ccil = Main.getBean(CostCenterInvoiceLineProcess.class);
			
		    customerInvoiceGenerator.write_debugMessage(3, "Invoicing wash based on soil for , Product=" + 
				plpc.getProduct().getCode() + ", SizeDef=" + plpc.getSizeDefinition().getCode() +
				", FinishingMethod=" + plpc.getFinishingMethod().getCode() + 
				", DistrPointID=" + distributionPointBasis.getID() + 
				", CostCenterID=" + ccPrevious.getID() + ", QTY=" + qtySoiled + 
				", DeliveredAmount=" + deliveredQty + ", dateReceiving=" + dateReceiving);
		    
		    ObjectKeyValueForSDL objectKeyValueForSDL = new ObjectKeyValueForSDL(sizeDefBasis, distributionPointBasis);
		    
		    HashMap costCenterReportLinesPerPrice2 = (HashMap)costCenterReportLinesPerPricePerSize.get(objectKeyValueForSDL);
			// A missing inner map starts empty here. Because of this, the put calls further down
			// are needed to register it under the key.
			if (costCenterReportLinesPerPrice2 == null)
				costCenterReportLinesPerPrice2 = new HashMap();
			
			HashMap costCenterInvoiceLinesPerPrice2 = (HashMap)costCenterInvoiceLinesPerPricePerSize.get(objectKeyValueForSDL);
			if (costCenterInvoiceLinesPerPrice2 == null)
				costCenterInvoiceLinesPerPrice2 = new HashMap();
			
			ccrp.insertOrUpdateCostCenterReportHTBudgetPrice(costCenterReportLinesPerPrice2,
													 ccPrevious, dateReceiving, qtySoiled, price, "", "");
			
			// The last quantity falls back to qtySoiled when nothing was delivered. For example,
			// deliveredQty 0 and qtySoiled 5 pass 5, while deliveredQty 3 passes 3.
			ccil.insertOrUpdateCostCenterInvoiceHTBudget(costCenterInvoiceLinesPerPrice2, 
														 ccPrevious, qtySoiled, price, 
														 deliveredQty > 0 ? deliveredQty : qtySoiled, 
														 true, false, 0.00, "", "");
			costCenterReportLinesPerPricePerSize.put(objectKeyValueForSDL, costCenterReportLinesPerPrice2);
			costCenterInvoiceLinesPerPricePerSize.put(objectKeyValueForSDL, costCenterInvoiceLinesPerPrice2);
			
			// The contains check keeps each cost center in the list once. It relies on the
			// equality that CostCenter defines.
			if (! distinctCostCenters.contains(ccPrevious))
				distinctCostCenters.add(ccPrevious);
		} catch(Exception ex) {
			// Any exception from the lookups or updates is only logged. The caller sees false, and
			// the maps may already hold a partial update.
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			return false;
		}
		
		return plpc.isInvWashBasedOnSoil();
	}
	
	/**
	 * Empty body: this generator produces its effect only through prepareWashBasedOnSoil.
	 */
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader)
			throws ServerArchipelException {

	}

}
