package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.scan.EmblemHistory;
import obvatia.bl.scan.IssueHistory;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
@Deprecated
public class InvoiceDirectGenerator extends AbstractInvoiceGenerator_OldMechanism {

	/**
	 * Set nowhere in this class; every debug and warning call passes it as it stands.
	 */
	private ScheduledProcessLogFile logProcessing = null;

	/**
	 * Builds the prep charge and emblem invoice lines of one wearer employment
	 * and adds them to the invoice header.
	 *
	 * @return the last line number used
	 */
	private int createEmblemLines(ProxyCallbackProgressListener proxyPL, Customer customer, InvoiceHeader invoiceHeader,
			WearerEmployment wEmployment, Date endFreeDate, ArrayList emblemLines, ArrayList issueLines,
			ArrayList specialCharges, Hashtable custSpecChargeAmounts, int lastLineNumber) throws ServerArchipelException {
		double globalPrice=0;
		double price=0;
		if(wEmployment==null)
			showDebugMessage(proxyPL, logProcessing, 2, "Wearer=null");
		else
			showDebugMessage(proxyPL, logProcessing, 2,
				"Wearer=" + wEmployment.getWearer().getWearerNumber()+", employment=" + wEmployment.getSequenceNumber());
		int billQty=0;
		double amount=0;
		Iterator iter;
		InvoiceLine invLine;
		// Emblem specifications 1 and 3 give separate lines per process business unit and price,
		// while other values give one emblem line per process business unit. Specifications 1 and
		// 2 hang the lines under invoiceLineTypes[1].
		boolean detailed=(customer.getEmblemSpecification()==3 ||
				customer.getEmblemSpecification()==1);
		EmblemHistory eh;
		boolean priceNull=false;
		BusinessUnit processBU=null;
		boolean bOK, excludeBP;
		// Budget protection exclusion applies only when the generator has it enabled and the
		// customer's budget protection covers garment setup.
		boolean excludeBudgetProtection = hasBudgetProtection 
					&& (customer.getCustomerBudgetProtection() != null 
							&& customer.getCustomerBudgetProtection().isGarmentSetup())	;							
		// contains Integer
		Hashtable billedQtyForProcessBU= new Hashtable();
		// contains Double
		Hashtable amountForProcessBU=new Hashtable();
		IssueHistory ih;
		int i;
		// Only issue lines of this wearer employment are used. A null employment matches only
		// lines with no employment.
		iter=issueLines.iterator();
		while (iter.hasNext())
		{
			ih =(IssueHistory) iter.next();
			bOK=(ih.getWearerEmployment()==null && wEmployment==null) ||
					(ih.getWearerEmployment()!=null && wEmployment!=null && ih.getWearerEmployment().getID()==wEmployment.getID());
			if (!bOK)
				continue;
			// In detailed mode a change of process business unit closes the prep charge line of
			// the previous one. The lines are expected to arrive grouped by process business unit,
			// or one unit can yield several lines.
			if (processBU==null)
				processBU=ih.getProcessBusinessUnit();
			else
				if (detailed && processBU.getID()!=ih.getProcessBusinessUnit().getID())
				{
					if (ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals())!=0)
					{
						invLine=createProductInvoiceLine(proxyPL, invoiceLineTypes[12], invoiceHeader, wEmployment,
								"PREP CHARGE", getInvLineDescription(invoiceLineTypes[12], customer.getLanguage()),
									0, price, 0, 0, billQty, 0, true, null, null, null, 0, false, processBU.getID());
						// The line price is not a unit price. It is -999 if any issue in this call
						// had no prep charge price, else 0; only the amount carries the charge.
						invLine.setPrice(priceNull? -999: 0);
						invLine.setAmount(ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
						if (customer.getEmblemSpecification()==1 ||
								customer.getEmblemSpecification()==2)
							invLine.setParentInvoiceLineType(invoiceLineTypes[1]);
						addSpecialChargesToInvLine(invLine, specialCharges, custSpecChargeAmounts);
						// Line numbers are pre-incremented, so the first line added gets
						// lastLineNumber + 1.
						lastLineNumber++;
						invLine.setLineNumber(lastLineNumber);
						invLine.setInvoiceLineSubType(9L);
						invLine.setCode("PREP CHARGE");
						invoiceHeader.getInvoiceLines().add(invLine);
					}
					billQty=0;
					amount=0;
					// -999.0 marks a missing price and is kept across units, so the sentinel
					// survives the reset.
					if (price!=-999.0)
						price=0;
					processBU =ih.getProcessBusinessUnit();
				}
				IPOPrice poPrice = pdCustomerPrepCharge.getActualPrice(
						invoiceHeader.getCustomer().getID(), invoiceHeader.getEndDate(),
						ih.getReasonCode() == null? -1L: ih.getReasonCode().getID());
				// With no prep charge price the amount is 0, not a negative value. Otherwise, for
				// example, price 2.5 and quantity 3 give an amount of 7.5, rounded to the
				// currency's invoice decimals.
				price = poPrice == null? -999.0: poPrice.getPrice();
				if(price==-999.0)
					priceNull=true;
				ih.setPrepCharge(price);
				
				if (excludeBudgetProtection) {
					ProductListPerCustomer plpc = pdProductListPerCustomer.
									getProductListPerCustomer(invoiceHeader.getInvoiceDate(), 
											customer.getID(), ih.getProduct().getID(), 
											ih.getSizeDefinition().getID(), -1L, -1, false, true);
					// Status 3 is set only when both the distribution point and the customer
					// product list have garment setup budget protection.
					if ((ih.getDistributionPoint() != null && ih.getDistributionPoint().getDistribPointBgProtection().isGarmentSetup()) &&
					    (plpc.getPlpcBudgetProtection() != null && plpc.getPlpcBudgetProtection().isGarmentSetup())) {								
							ih.setIssueStatus(3);
					}										
				}
				ih.setAmount(price==-999.0? 0: ABSUtil.round(price*ih.getQuantity(), invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
			
				// issue statuses 1 and 2 are kept as they are
				if(ih.getIssueStatus()==1 || ih.getIssueStatus()==2)
				{
					if(price==-999.0)
						ih.setPrepCharge(0);
				}						
				else if (!ih.getReasonCode().isAllowPrepCharges() && ih.getIssueStatus()==0)
					ih.setIssueStatus(3);
				else if(ABSUtil.compareSQLDates(ih.getAssignDate(), endFreeDate)<0)
					ih.setIssueStatus(4);
				else if(price==-999.0)
					ih.setIssueStatus(5);
				else
					if(ih.getIssueStatus()==5)
						ih.setIssueStatus(0);
			
				showDebugMessage(proxyPL, logProcessing, 3,
					"Issue History ID="+ih.getID()+", QTY="+ih.getQuantity()+", Price="+price+
						", ReasonCodeID="+(ih.getReasonCode()==null?
											-999L: ih.getReasonCode().getID())+
						", STATUS="+ih.getIssueStatus()+", ASSIGNDATE="+ih.getAssignDate());
			// Only status 0 issues are billed. Totals are kept per process business unit. In
			// non-detailed mode the emblem loop below adds to the same tables, so prep charges
			// merge into the emblem line of each unit.
			if (ih.getIssueStatus()==0)
			{
				if (billedQtyForProcessBU.get(processBU.getID())!=null)
				{
					billQty=((Integer)billedQtyForProcessBU.get(processBU.getID())).intValue();
					amount=((Double)amountForProcessBU.get(processBU.getID())).doubleValue();
				}
				else
				{
					billQty=0;
					amount=0;
				}
				amount+=ih.getAmount();
				billQty+=ih.getQuantity();
				billedQtyForProcessBU.put(processBU.getID(), billQty);
				amountForProcessBU.put(processBU.getID(), amount);
			}
		}
		// Closes the prep charge line of the last process business unit seen in detailed mode.
		if (detailed)
		{
			// prep charge line of the last process business unit
			if (ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals())!=0)
			{
				invLine=createProductInvoiceLine(proxyPL, invoiceLineTypes[12], invoiceHeader, wEmployment,
						"PREP CHARGE", getInvLineDescription(invoiceLineTypes[12], customer.getLanguage()),
							0, price, 0, 0, billQty, 0, true, null, null, null, 0, false, processBU.getID());
				invLine.setPrice(priceNull? -999: 0);
				invLine.setAmount(ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
				if (customer.getEmblemSpecification()==1 ||
						customer.getEmblemSpecification()==2)
					invLine.setParentInvoiceLineType(invoiceLineTypes[1]);
				addSpecialChargesToInvLine(invLine, specialCharges, custSpecChargeAmounts);
				lastLineNumber++;
				invLine.setLineNumber(lastLineNumber);
				invLine.setInvoiceLineSubType(9L);
				invLine.setCode("PREP CHARGE");
				invoiceHeader.getInvoiceLines().add(invLine);
			}
			billQty=0;
			amount=0;
			if (price!=-999.0)
				price=0;
		}
		iter=emblemLines.iterator();
		// contains (ArrayList)
		Hashtable prices[] = new Hashtable[4];
		// contains (Hashtable)
		Hashtable billedQtyForProcessBU_detail[] = new Hashtable[4];
		// contains (Hashtable)
		Hashtable amountForProcessBU_detail[] = new Hashtable[4];
		for (i=1; i<4; i++)
		{
			prices[i] = new Hashtable();
			billedQtyForProcessBU_detail[i]=new Hashtable();
			amountForProcessBU_detail[i]=new Hashtable();
		}
		Double dPrice;
		Enumeration enumIter;
		EmblemTemplateLine etl;
		GenericPrice gp;
		String description;
		long processBU_ID;
		Enumeration enumProcessBU;
		Iterator itLines;
		while (iter.hasNext())
		{
			eh=(EmblemHistory)iter.next();
			bOK=(eh.getWearerEmployment()==null && wEmployment==null) ||
					(eh.getWearerEmployment()!=null && wEmployment!=null && eh.getWearerEmployment().getID()==wEmployment.getID());
			if (!bOK)
				continue;
			processBU_ID=eh.getBusinessUnit().getID();
			showDebugMessage(proxyPL, logProcessing, 4, "type "+eh.getEmblemType()+" status "+eh.getStatus());
			excludeBP = false;
			if (excludeBudgetProtection) {
				ProductListPerCustomer plpc = pdProductListPerCustomer.
						getProductListPerCustomer(invoiceHeader.getInvoiceDate(), 
								customer.getID(), eh.getProduct().getID(), 
								eh.getSizeDefinition() != null? eh.getSizeDefinition().getID(): -1L,
								-1L, -1, false);					
				if ((eh.getDistributionPoint() != null && eh.getDistributionPoint().getDistribPointBgProtection() != null 
						&& eh.getDistributionPoint().getDistribPointBgProtection().isGarmentSetup()) &&
					  (plpc != null && plpc.getPlpcBudgetProtection() != null && plpc.getPlpcBudgetProtection().isGarmentSetup())) 
					excludeBP = true;						
			}										
			// An emblem product with a size is priced through a temporary template line built for
			// this customer. Otherwise the history's own template line is priced, and its template
			// is replaced for the lookup.
			if (eh.getEmblemProduct()!=null && eh.getSizeDefinition()!=null)
			{
				etl=new EmblemTemplateLine(eh.getEmblemTemplateLine()==null? -1L: eh.getEmblemTemplateLine().getID());
				etl.setEmblemTemplate(new EmblemTemplate());
				etl.getEmblemTemplate().setCustomer(customer);
				etl.setProduct(new Product(eh.getEmblemProduct().getID()));
				etl.setSizeDefinition(eh.getSizeDefinition());
				gp=pdPrices.findPrice(7, etl, invoiceHeader.getInvoiceDate());
				showDebugMessage(proxyPL, logProcessing, 4,
					"general price for "+eh.getEmblemProduct().getID()+" size "+eh.getSizeDefinition().getID()+" is "+gp);
				eh.setEmblemCharge(gp==null? -999.0: gp.getPrice());
			}
			else
			{
				if (eh.getEmblemTemplateLine()==null)
				{
					// lines with neither an emblem product nor an emblem template line are skipped
					showWarningMessage(proxyPL, logProcessing, "\t\tCustomer "+customer.getNumber()+": "+
							"Emblem History line that is nether product nor emblem template !");
					continue;
				}
				eh.getEmblemTemplateLine().setEmblemTemplate(new EmblemTemplate());
				eh.getEmblemTemplateLine().getEmblemTemplate().setCustomer(customer);
				gp=pdPrices.findPrice(7, eh.getEmblemTemplateLine(), invoiceHeader.getInvoiceDate());
				eh.setEmblemCharge(gp==null? -999.0: gp.getPrice());
			}
			// Lines are grouped by emblem type and unit charge. A missing price (-999.0) forms its
			// own group.
			ArrayList al=(ArrayList) prices[eh.getEmblemType()].get(new Double(eh.getEmblemCharge()));
			if (al==null)
			{
				al=new ArrayList();
				prices[eh.getEmblemType()].put(new Double(eh.getEmblemCharge()), al);
			}
			// Any unpriced emblem marks both price and globalPrice as -999.0, and that value is
			// written as the price of the summary lines.
			if (eh.getEmblemCharge()==-999.0)
				price=-999.0;
			// Only status 0 lines enter the price groups that the detailed lines sum, while the
			// per-unit totals below take every status.
			if (eh.getStatus()==0)
				al.add(eh);
			if (eh.getEmblemCharge()==-999.0)
			{
				eh.setAmount(0);
				globalPrice=-999.0;
			}
			else
				eh.setAmount(ABSUtil.round(eh.getEmblemCharge()*eh.getQuantity(), invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
			// Excluded lines are zeroed after being grouped, so they add nothing to the detailed
			// sums either.
			if (excludeBP) {
				eh.setQuantity(0);
				eh.setAmount(0.0);
			}
			if (detailed)
			{
				if (billedQtyForProcessBU_detail[eh.getEmblemType()].get(processBU_ID)!=null)
				{
					billQty=((Integer)billedQtyForProcessBU_detail[eh.getEmblemType()].get(processBU_ID)).intValue();
					amount=((Double)amountForProcessBU_detail[eh.getEmblemType()].get(processBU_ID)).doubleValue();
				}
				else
				{
					billQty=0;
					amount=0;
				}
				billQty += (excludeBP? 0: eh.getQuantity());
				amount+= (excludeBP? 0.0: eh.getAmount());
				billedQtyForProcessBU_detail[eh.getEmblemType()].put(processBU_ID, billQty);
				amountForProcessBU_detail[eh.getEmblemType()].put(processBU_ID, amount);
			}
			else
			{
				if (billedQtyForProcessBU.get(processBU_ID)!=null)
				{
					billQty=((Integer)billedQtyForProcessBU.get(processBU_ID)).intValue();
					amount=((Double)amountForProcessBU.get(processBU_ID)).doubleValue();
				}
				else
				{
					billQty=0;
					amount=0;
				}
				billQty += (excludeBP? 0: eh.getQuantity());
				amount+= (excludeBP? 0.0: eh.getAmount());
				billedQtyForProcessBU.put(processBU_ID, billQty);
				amountForProcessBU.put(processBU_ID, amount);
			}
		}
		if (detailed)
		{
			// One line per emblem type, unit charge and process business unit with a non-zero
			// rounded amount. Hashtable enumeration order is unspecified, so the order of these
			// lines is too.
			for (int type=1; type<4; type++)
			{
				enumIter= prices[type].keys();
				while(enumIter.hasMoreElements())
				{
					dPrice=(Double)enumIter.nextElement();
					ArrayList lines =(ArrayList)prices[type].get(dPrice);
					description=null;
					if(type==1)
						description="Company Emblems";
					else if(type==2)
						description="Name Emblems";
					else if(type==3)
						description="Other Emblems";
					enumProcessBU=billedQtyForProcessBU_detail[type].keys();
					while(enumProcessBU.hasMoreElements())
					{
						processBU_ID=((Long)enumProcessBU.nextElement()).longValue();
						itLines =lines.iterator();
						billQty=0;
						amount=0;
						while (itLines.hasNext())
						{
							eh=(EmblemHistory)itLines.next();
							if (eh.getBusinessUnit().getID()==processBU_ID)
							{
								billQty+=eh.getQuantity();
								amount+=eh.getAmount();
							}
						}
						if (ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals())!=0)
						{
							invLine=createProductInvoiceLine(proxyPL, invoiceLineTypes[12], invoiceHeader, wEmployment,
									"EMBLEM", description, 0, dPrice.doubleValue(), 0, 0, billQty, 0, true, null, null, null, 0, false, processBU_ID);
							invLine.setAmount(ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
							lastLineNumber++;
							invLine.setLineNumber(lastLineNumber);
							if (customer.getEmblemSpecification()==1 ||
									customer.getEmblemSpecification()==2)
								invLine.setParentInvoiceLineType(invoiceLineTypes[1]);
							// For specification 2 emblem lines are booked as prep charges, with
							// subtype 9 and code PREP CHARGE. Otherwise they use subtype 10.
							if (customer.getEmblemSpecification()==2)
							{
								invLine.setInvoiceLineSubType(9L);
								invLine.setCode("PREP CHARGE");
							}
							else
								invLine.setInvoiceLineSubType(10L);
							addSpecialChargesToInvLine(invLine, specialCharges, custSpecChargeAmounts);
							invoiceHeader.getInvoiceLines().add(invLine);
						}
					}
				}
			}
		}
		else
		{
			enumProcessBU=billedQtyForProcessBU.keys();
			while(enumProcessBU.hasMoreElements())
			{
				processBU_ID=((Long)enumProcessBU.nextElement()).longValue();
				billQty=((Integer)billedQtyForProcessBU.get(processBU_ID)).intValue();
				amount=((Double)amountForProcessBU.get(processBU_ID)).doubleValue();
				if (ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals())!=0)
				{
					invLine=createProductInvoiceLine(proxyPL, invoiceLineTypes[12], invoiceHeader, wEmployment,
							"EMBLEM", getInvLineDescription(invoiceLineTypes[12], customer.getLanguage()), 0, price, 0, 0, billQty, 0, true, null, null, null, 0, false, processBU_ID);
					// Overrides the price passed above. It is -999.0 if any emblem lacked a price,
					// else 0.
					invLine.setPrice(globalPrice);
					invLine.setAmount(ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
					lastLineNumber++;
					invLine.setLineNumber(lastLineNumber);
					if (customer.getEmblemSpecification()==1 ||
							customer.getEmblemSpecification()==2)
						invLine.setParentInvoiceLineType(invoiceLineTypes[1]);
					if (customer.getEmblemSpecification()==2)
					{
						invLine.setInvoiceLineSubType(9L);
						invLine.setCode("PREP CHARGE");
					}
					else
						invLine.setInvoiceLineSubType(10L);
					addSpecialChargesToInvLine(invLine, specialCharges, custSpecChargeAmounts);
					invoiceHeader.getInvoiceLines().add(invLine);
				}
			}
		}
		return lastLineNumber;
	}



}
