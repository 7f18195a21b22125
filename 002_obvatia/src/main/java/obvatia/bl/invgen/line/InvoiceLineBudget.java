/*
 * For a customer with budget definitions, adds one invoice line of type 31 per budget, priced at
 * quantity times the budget price. It then rescales that customer's existing invoice lines
 * carrying the same budget code so that their amounts add up to the budget amount, and scales
 * their cost center lines by the same factor. When the factor is not zero, it adds a negative
 * compensation line that cancels the rescaled amounts. The tax group is looked up first per line
 * sub-type and then per line type, and the same group goes on the budget line and on the
 * compensation line.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.Main;
import obvatia.bl.billing.CostCenterInvoiceLine;
import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.invgen.InvoiceGenerationException;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.customer.IPDCustomerInvoiceBudget;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineBudget extends AbstractInvoiceLineGenerator {

	/**
	 * Supplies the budget price for each budget in createBudgetInvoiceLines.
	 */
	private IPDInvoiceHeader pdInvoiceHeader;
	/**
	 * Supplies the per-period quantity entered for budgets of type 0.
	 */
	private IPDCustomerInvoiceBudget pdCustomerInvoiceBudget;

	/**
	 * 31 is the invoice line type this generator creates, the same type used for the budget and
	 * compensation lines below.
	 */
	protected InvoiceLineBudget() {
		super(31, 0);
	}

	/**
	 * Does nothing unless the customer has a budget definition; the budget step needs the
	 * invoice's other lines to be present already, because it rescales them.
	 */
	public void doGeneratePeriodicalLines(InvoiceHeader invoiceHeader) throws ServerArchipelException
	{
		Customer customer = invoiceHeader.getCustomer();

		if(customer.isCustomerBudgetDef())
		{
			custInvGen.write_debugMessage(1,"Create BUDGET Invoice Line");
			createBudgetInvoiceLines(invoiceHeader,customer.getID());
		}
	}

	/**
	 * Creates the budget invoice lines and distributes the budget amount
	 * over the invoice lines linked to each budget
	 * @param invoiceHeader
	 * @param custID
	 * @throws ServerArchipelException 
	 */
	protected void createBudgetInvoiceLines(InvoiceHeader invoiceHeader, long custID) throws ServerArchipelException
	{
		// if there are no invoice lines...
		if(invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().size() == 0)
		{
			// Without existing lines there is nothing to distribute a budget over, so no budget
			// line is created either.
			return;
		}

		InvoiceLineTaxes invLineTax = Main.getBean(InvoiceLineTaxes.class);

		TaxGroup taxGroup= null;
		HashMap<Integer, TaxGroup> taxGroups = invLineTax.getTaxGroupPerInvoiceLineType(custInvGen, null, invoiceHeader.getCustomer().getID(), invoiceHeader.getCustomer().getCountry().getID(),false);
		
		// first check tax group per invoice line sub type
		Hashtable taxGroupPerInvoiceLineSubtype = pdTaxGroup.getTaxGroupPerInvoiceLineSubType(invoiceHeader.getCustomer().getCountry().getID());
		if(taxGroupPerInvoiceLineSubtype!=null && taxGroupPerInvoiceLineSubtype.size() > 0 )
		{
			// The key joins line type 31 with sub-type 0, matching the values this generator
			// passes to its base class.
			String key = "31*0";
			taxGroup = (TaxGroup) taxGroupPerInvoiceLineSubtype.get(key);
		}

		if( taxGroup == null ) 
		{
			// if no tax group found, check periodicals
			taxGroup = taxGroups.get( 31 );
		}

		// Budgets come from the customer collection preloaded by the invoice generator, not from a
		// fresh query.
		ArrayList budgets = custInvGen.getInitialCollection(CustomerCollection.BUDGETS);
		
		if ( (budgets == null) || (budgets.size() == 0) )
		{
			return;
		}
		
		Iterator itBudget = budgets.iterator();
		CustomerBudgetDefinition custBudget;
		int qty = 0;
		while ( itBudget.hasNext() )
		{
			// The quantity is reset for each budget; only type 0 budgets read a stored quantity,
			// all others bill one unit.
			qty = 1;
			custBudget = (CustomerBudgetDefinition)itBudget.next();
			if ( custBudget.getBudgetType() == 0 )
			{
				qty = pdCustomerInvoiceBudget.getQuantityForInvoice (
						custID,
						invoiceHeader.getStartYear(),
						invoiceHeader.getStartMonth(),
						invoiceHeader.getEndYear(),
						invoiceHeader.getEndMonth(),
						custBudget.getID() );
				// A negative quantity from the lookup means no quantity was entered for the
				// period, and the whole invoice is aborted with an InvoiceGenerationException.
				if(qty<0)
				{
					custInvGen.write_debugMessage(4,"No quantities have been entered for customer " + invoiceHeader.getCustomer().getNumber() + " Budget " + custBudget.getCode() + ", no invoice could be generated.");
					throw new InvoiceGenerationException( "No quantities have been entered for customer " + invoiceHeader.getCustomer().getNumber() + " Budget " + custBudget.getCode() + ", no invoice could be generated.");
				}
			}

			double price=0;
			// A failure to get the price is logged and stops the invoice generation for this
			// customer. A price of 0 creates the budget line with unit price -999, and all its
			// linked lines get factor 0.
			try
			{
				price = pdInvoiceHeader.callBudgetPrice (
					custID,
					custBudget,
					invoiceHeader);
			}
			catch(Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}

			// The amount is qty*price; a zero price still creates the line, with amount 0 and unit
			// price -999.
			InvoiceLine invLine = 
				createVariousInvoiceLine (
						invoiceEntities.getInvoiceLineTypes().get (Integer.valueOf(31)),
						invoiceHeader,
						custBudget.getCode(),
						custBudget.getDescription(),
						qty,
						0,
						0,
						qty*price,
						price==0? -999 :price,
						invoiceHeader.getCustomer().getDefaultBU().getID(),
						"",
						0,0,0,0);
			invLine.setTaxGroup(taxGroup);

			// We going to distribute the amount of the invoice lines with the correspondent budget
			// this way
			double sumInvoiceLinesAmount = 0;
			ArrayList linesToUpdate = new ArrayList();
			double factor = 0;
			Iterator itLines = invoiceHeader.getInvoiceLines().iterator();
			sumInvoiceLinesAmount = 0;
			linesToUpdate.clear();
			factor = 0;
			while(itLines.hasNext())
			{
				InvoiceLine il = (InvoiceLine)itLines.next();
				// Only lines of types 1, 2, 3, 4, 5, 26 or 30 whose budget code equals this
				// budget's code are rescaled; lines of other types with the same code are left as
				// they are.
				if(	il.getBudgetCode()!=null && 
					il.getBudgetCode().equals(custBudget.getCode()) && 
					(	il.getInvoiceLineType().getID() == 1L ||
						il.getInvoiceLineType().getID() == 2L ||
						il.getInvoiceLineType().getID() == 26L ||
						il.getInvoiceLineType().getID() == 30L ||
						il.getInvoiceLineType().getID() == 5L ||
						il.getInvoiceLineType().getID() == 4L ||
						il.getInvoiceLineType().getID() == 3L
					) )
				{
					sumInvoiceLinesAmount += il.getAmount();
					linesToUpdate.add(il);
				}
			}
			if(sumInvoiceLinesAmount!=0)
			{
				// Example: qty 2 at price 50 gives a budget of 100; linked lines of 30 and 50 sum
				// to 80, so the factor is 1.25 and the lines become 37.5 and 62.5.
				factor = qty*price/sumInvoiceLinesAmount;
			}
			else
			{
				// A zero sum (no linked lines, or lines that net to zero) leaves the factor at 0;
				// any linked lines are then set to zero and no compensation line follows.
				factor = 0;
			}
			
			double sum = 0;
			if (linesToUpdate.size()>0)
			{
				Iterator it = linesToUpdate.iterator();
				while(it.hasNext())
				{
					InvoiceLine il = (InvoiceLine)it.next();
					// The pre-budget amount is kept in originalAmount before the line is
					// overwritten.
					il.setOriginalAmount(il.getAmount());
					il.setAmount(ABSUtil.round(il.getAmount()*factor,invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
					// The sum uses the rounded amounts, so the compensation line cancels exactly
					// what the lines now show.
					sum += il.getAmount();
					// update correspondent CostCenterInvoiceLine and CostCenterReportLine
					ArrayList costCenterInvoiceLines=il.getAllCostCenterInvoiceLines();
					if (costCenterInvoiceLines!=null && costCenterInvoiceLines.size()>0)
					{
						Iterator it2 = costCenterInvoiceLines.iterator();
						while (it2.hasNext())
						{
							CostCenterInvoiceLine costReportInfo = (CostCenterInvoiceLine)it2.next();
							costReportInfo.setOriginalAmount(costReportInfo.getAmount());
							// Cost center invoice lines are multiplied by the same factor, without
							// rounding, and their previous amount is also kept.
							costReportInfo.setAmount(costReportInfo.getAmount()*factor);
						}
					}
					ArrayList costCenterReportLines=il.getAllCostCenterReportLines();
					if (costCenterReportLines!=null && costCenterReportLines.size()>0)
					{
						Iterator it2 = costCenterReportLines.iterator();
						while (it2.hasNext())
						{
							CostCenterReport costReportInfo = (CostCenterReport)it2.next();
							costReportInfo.setAmount(costReportInfo.getAmount()*factor);
						}
					}
				}
			}
			// With a factor of 0 the linked lines already total zero, so no compensation line is
			// needed.
			if (factor != 0)
			{
				// Compensation line
				invLine = 
					createVariousInvoiceLine (
							invoiceEntities.getInvoiceLineTypes().get (Integer.valueOf(31)),
							invoiceHeader,
							custBudget.getCode(),
							custBudget.getDescription(),
							-qty,
							0,
							0,
							-sum,
							price,
							session.getCurrentBusinessUnit().getID(),
							custBudget.getCode(),
							0,0,0,0);
				invLine.setTaxGroup(taxGroup);
			}
		}
	}

}
