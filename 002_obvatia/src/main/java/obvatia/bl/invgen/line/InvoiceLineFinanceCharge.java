/*
 * Turns a customer's outstanding finance charges into invoice lines of line type 13, each charging
 * a percentage of the amount due. There are two paths. doGenerateDirectLines reads the charges
 * straight from storage and stores each one as processed unless the run is a sample.
 * doGeneratePeriodicalLines uses the charges already collected for the customer run, books each
 * one on the default cost center and hands the list on to the processed entities. Both act only
 * when the invoice already has lines and the debtor's billing info turns finance charges on with a
 * positive day count.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.Main;
import obvatia.bl.billing.FinanceCharge;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.invgen.costcenter.CostCenterInvoiceLineProcess;
import obvatia.bl.invgen.costcenter.CostCenterReportProcess;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.dal.billing.IPDFinanceCharge;
import obvatia.dal.customer.IPDCustomer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineFinanceCharge extends AbstractInvoiceLineGenerator{
	
    IPDCustomer pdCustomer;
    IPDFinanceCharge pdFinanceCharge;
	
	InvoiceLineFinanceCharge() {
		// The base generator receives 13, the same line type that the methods below check and look
		// up in the line-type table.
		super(13, 0);
	}
	
	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader)
			throws ServerArchipelException {
		Customer customer = invoiceHeader.getCustomer();
		
		// On the direct path, finance charges are added only when garments or linen are billed on
		// the invoice date.
		if (customer.isBilledGarmOnDate(invoiceHeader.getInvoiceDate())
				|| customer.isBilledLinenOnDate(invoiceHeader.getInvoiceDate())) {
			addFinanceChargeLines(customer, invoiceHeader, custInvGen.getParam().isSampleInvoice());
		}	
	}

	
	@SuppressWarnings("unchecked")
	public void addFinanceChargeLines(Customer customer, InvoiceHeader invoiceHeader, boolean sampleInvoice)
			throws ServerArchipelException {
		if (!isInvoiceLineTypeDefined(13))
			return;
		
		// An invoice with no other lines gets no finance charge line, so on this path the charges
		// stay outstanding for a later invoice.
		if (invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().isEmpty()) {
			return;
		}
		
		CustomerBillingInfo cbi = invoiceHeader.getDebtor().getCustomerBillingInfo();
		// Both conditions must hold, the put-on flag equal to 1 and a day count above zero;
		// otherwise nothing is charged.
		if (cbi.getFinanceChargePutOn() == 1
				&& cbi.getFinanceChargeDays() > 0) { 
			
			ArrayList financeCharges = pdFinanceCharge.getOutstandingFinanceChargesForCustomer(customer.getID(), false);
			if (financeCharges == null || financeCharges.isEmpty()) return;
			
			//create new financeCharge line
			Iterator it = financeCharges.iterator();
			Hashtable taxGroupPerInvoiceLineSubtype;
			TaxGroup taxGroup = null;
			
			//try to get the taxgroup for this customer and invoice creation
			taxGroupPerInvoiceLineSubtype = pdTaxGroup.getTaxGroupPerInvoiceLineSubType(customer.getCountry().getID());
			// The key is built from line type 13 and subtype 0; if the country map is empty or
			// lacks that key, the default tax group from the utility bean is used instead.
			if (taxGroupPerInvoiceLineSubtype !=null && taxGroupPerInvoiceLineSubtype.size() > 0) {
				final String key = "13*0";
				taxGroup = (TaxGroup)taxGroupPerInvoiceLineSubtype.get(key);
			}
			if (taxGroup == null) {
				//get default taxGroup
				taxGroup = iL_UtilityBean.getTaxGroup(custInvGen,invoiceEntities,customer,4,13L);
			}
			
			while (it.hasNext()) {
				FinanceCharge fc = (FinanceCharge) it.next();
				// Example: 250.00 due at 2 percent gives 5.0. The line amount is that value
				// rounded to the currency's invoice decimals, while the unrounded value goes in
				// the last two arguments.
				double amount = fc.getAmountDue() * fc.getPercentage() / 100.0;

				InvoiceLineVarious invoiceLine = createVariousInvoiceLine(
						invoiceEntities.getInvoiceLineTypes().get(13),
						invoiceHeader,  
						null,
						getInvLineDescription(invoiceEntities.getInvoiceLineTypes().get(13),
								invoiceHeader.getCustomer().getLanguage(),
								null),									
						ABSUtil.round(amount,invoiceHeader.getCurrency().getInvoiceAmountDecimals()),
						fc.getPercentage(),
						true,
						taxGroup,
						fc.getCutOffDate(), 
						null,	
						0, 
						null, 
						null,	      
						session.getCurrentBusinessUnit().getID(),amount,amount
						); 
				invoiceLine.setOverAmount(fc.getAmountDue());
				// Only a positive amount takes a number from the shared line counter, so a zero
				// charge does not use up a line number.
				if(invoiceLine.getAmount() > 0){
					invoiceLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
				}
				// A sample invoice leaves the charges unprocessed, so the next real run still
				// finds them outstanding.
				if (!sampleInvoice) {
					fc.setDateProcessed(invoiceHeader.getInvoiceDate());
					pdFinanceCharge.store(fc);
				}
			}
		}
	}

	public void doGeneratePeriodicalLines(InvoiceHeader invoiceHeader)
			throws ServerArchipelException {
		// Unlike the direct path, this one asks the customer generator whether type 13 is defined,
		// and it takes the charges from the run's initial collection rather than querying storage.
		if (!custInvGen.isInvoiceLineTypeDefined(13)) return;
		custInvGen.write_debugMessage(1,"Create FINANCE Invoice Lines");
		ArrayList<FinanceCharge> financeCharges = (ArrayList<FinanceCharge>) custInvGen.getInitialCollection(CustomerCollection.FINANCECHARGES);
		if (financeCharges.isEmpty()) return;
		if (invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().size() == 0) return;
		CustomerBillingInfo cbi = invoiceHeader.getDebtor().getCustomerBillingInfo();
		if (cbi.getFinanceChargePutOn() == 1
				&& cbi.getFinanceChargeDays() > 0) { 
			CostCenterReportProcess ccrp = Main.getBean(CostCenterReportProcess.class);
			CostCenterInvoiceLineProcess ccil = Main.getBean(CostCenterInvoiceLineProcess.class);
			CostCenter defaultCostCenter = custInvGen.getInvoiceEntities().getDefaultCostCenter(invoiceHeader.getCustomer().getID());
			for (FinanceCharge fc : financeCharges) {
				double amount = fc.getAmountDue() * fc.getPercentage() / 100.0;
				
				// Fresh lists are made for each charge, so every invoice line carries only its own
				// cost center report and invoice lines.
				ArrayList costCenterReportLines = new ArrayList();
				ArrayList costCenterInvoiceLines = new ArrayList();
				ccrp.insertOrUpdateCostCenterReport( costCenterReportLines, defaultCostCenter, invoiceHeader.getEndDate(), fc.getAmountDue());
				ccil.insertOrUpdateCostCenterInvoice( costCenterInvoiceLines, defaultCostCenter, fc.getAmountDue());
				
				// The base is the full amount due and the factor is the percentage over 100,
				// worked at two more decimals than the invoice: 2 percent in a 2-decimal currency
				// gives a factor of 0.02 at 4 decimals.
				ccrp.processCostCenterReport(costCenterReportLines,fc.getPercentage() /100.0,0,invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2);
				ccil.processCostCenterInvoice(costCenterInvoiceLines,fc.getPercentage() /100.0,0,invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,1,1.0);
				
				InvoiceLineVarious invoiceLine = createVariousInvoiceLine(
						custInvGen.getInvoiceEntities().getInvoiceLineTypes().get(13),
						invoiceHeader,  
						"",                    
						getInvLineDescription(custInvGen.getInvoiceEntities().getInvoiceLineTypes().get(13),
								invoiceHeader.getCustomer().getLanguage(),
								custInvGen.getInvoiceEntities().getPlantLanguage()),	
						0, 
						fc.getAmountDue(), 
						fc.getPercentage(),
						ABSUtil.round(amount,invoiceHeader.getCurrency().getInvoiceAmountDecimals()), 
						0, 
						invoiceHeader.getInvoiceBusinessUnit().getID(), 
						"",  
						0, 
						0, 
						0,	      
						0
						); 
				//attach cost center report and invoice lines to this invoice line
				invoiceLine.setAllCostCenterReportLines(costCenterReportLines);
				invoiceLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
				
				// Here the charge is only marked, with no sample check and no store call; the
				// whole list is handed on after the loop.
				fc.setDateProcessed(invoiceHeader.getInvoiceDate());
			}
			// The same list, now carrying the processed dates, goes to the processed invoice
			// entities.
			invoiceEntities.getProcessedInvoiceEntities().setFinanceCharges(financeCharges);
		}
		
	}


}
