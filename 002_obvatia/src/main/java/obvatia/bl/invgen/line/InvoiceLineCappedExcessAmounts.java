/*
 * Builds line-type-29 invoice lines for capped excess amounts in two ways. doGenerateDirectLines
 * walks the headers that invoiceEntities returns for client excess amounts and merges runs of
 * consecutive headers that share a client number, EDI method and accounting string. It writes one
 * negated total line per run into the given header, then sets that header's period to span every
 * source header. createCreditLine sums a resident client's extended lines per inventory category
 * and tax group and compares each sum with the client category's capped amount. For categories
 * invoiced with code 2 it builds an excess amount line through createExcessAmountInvoiceLine.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineExcessAmount;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.bl.pwb.ClientCategoryInventory;
import obvatia.bl.pwb.ClientResident;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Scope(value = "prototype") 
@Service
public class InvoiceLineCappedExcessAmounts extends AbstractInvoiceLineGenerator {
	
	InvoiceLineCappedExcessAmounts() {
		
		super(29, 0);
		
	}
	
	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
	
		if ( !isInvoiceLineTypeDefined(29) )
			return;
	
		// Only adjacent headers are merged, so the list order decides the groups: two runs of the
		// same client split by another client give two separate lines.
		ArrayList<InvoiceHeader> invoiceHeaderList = invoiceEntities.getInvoicesForClientExcessAmounts();
		Iterator it = invoiceHeaderList.iterator();
		// The previous-value trackers start at -1 and the empty string, so the first header always
		// looks changed; firstTime keeps that from emitting an empty group.
		long clientNumber = -1;
		long prevClientNumber = -1;
		boolean clientNumberChanged = false;
		int invoiceLineSubType = -1;
		int prevInvoiceLineSubType = -1;
		ArrayList<InvoiceLine> invoiceLines = new ArrayList<InvoiceLine>();
		ArrayList<Long> invoiceLinesExcessAmountToBeUpdated = new ArrayList<Long>();
		String taxGroupCode = "";
		String prevTaxGroupCode = "";
		boolean taxGroupCodeChanged = false;
		double amount = 0;
		
		boolean firstTime = true;
		InvoiceLineVarious invoiceLine;
		InvoiceHeader ih;
		InvoiceHeader prevIh = null;
		java.sql.Date startDate = null;
		java.sql.Date endDate = null;
		
		while (it.hasNext()) {
			
			ih = (InvoiceHeader) (it.next());
			
			try {
				// Widens the period to cover every header, e.g. headers spanning days 5–20 and
				// 1–10 give 1–20; a failure is printed and the period keeps its earlier bounds.
				startDate = (startDate==null ? ih.getStartDate() : ABSUtil.getMinDate(startDate, ih.getStartDate()));
				endDate = (endDate==null ? ih.getEndDate() : ABSUtil.getMaxDate(endDate, ih.getEndDate()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			clientNumber = ih.getInvoiceHeaderClient().getClient().getClientNumber();
			invoiceLineSubType = ih.getEDIMethod();
			taxGroupCode = ih.getAccountingString();
			
			clientNumberChanged = (clientNumber != prevClientNumber);
			boolean invoiceLineSubTypeChanged = (invoiceLineSubType != prevInvoiceLineSubType);
			// A null accounting string leaves taxGroupCodeChanged as it was for the previous
			// header; it also stores null as the previous code, so the next non-null code counts
			// as a change.
			if (taxGroupCode != null)
				taxGroupCodeChanged = !taxGroupCode.equals(prevTaxGroupCode);
			
			// A boundary closes the previous group before the current header's amount and ID are
			// added, so each line holds only headers with equal keys.
			if ( !firstTime  
					&& (clientNumberChanged || invoiceLineSubTypeChanged || taxGroupCodeChanged) ) {
				// when client number, EDI method or tax group changes => create invoice line with the total so far
				invoiceLine = createVariousInvoiceLine(invoiceEntities.getInvoiceLineTypes().get(Integer.valueOf(29)),
						invoiceHeader, String
								.valueOf(prevIh.getInvoiceHeaderClient().getClient().getClientNumber()), prevIh
								.getInvoiceHeaderClient().getClient().getName(), -1.0 * amount, 0, true, null, null,
								null, 0, null, null, session.getCurrentBusinessUnit().getID(),0,0);
				// EDI method 0 gives subtype 2; any other method gives subtype 3.
				if (prevIh.getEDIMethod() == 0)
					invoiceLine.setInvoiceLineSubType(2);
				else
					invoiceLine.setInvoiceLineSubType(3);
				
				// This lookup uses the debtor's country of the previous header. Like the last group
				// below, it allows the tax group to be null.
				TaxGroup taxGroup = pdTaxGroup.getTaxGroupForCode(prevTaxGroupCode,
						prevIh.getDebtor().getCountry().getID());
				if (taxGroup != null)
					taxGroup.setCode(prevTaxGroupCode);
				invoiceLine.setTaxGroup(taxGroup);
				invoiceLine.setAllAdjustments(invoiceLinesExcessAmountToBeUpdated);
				invoiceLines.add(invoiceLine);
				// Resets the running total and starts a new ID list so the next group begins
				// empty.
				amount = 0;
				invoiceLinesExcessAmountToBeUpdated = new ArrayList<Long>();
			}
			
			prevClientNumber = ih.getInvoiceHeaderClient().getClient().getClientNumber();
			prevInvoiceLineSubType = ih.getEDIMethod();
			prevTaxGroupCode = taxGroupCode;
			prevIh = ih;
			
			// Each header's system user ID is kept as a reference for the group's line through
			// setAllAdjustments.
			invoiceLinesExcessAmountToBeUpdated.add( Long.valueOf( ih.getSystemUserID() ) );
			
			// total amount for current invoice header
			amount += ih.getSumInvoiceLineAmounts();
			custInvGen.incrementProgressBar();
			firstTime = false;
		}
		
		// create the invoice line for the last group of invoice headers
		invoiceLine = createVariousInvoiceLine(invoiceEntities.getInvoiceLineTypes().get(Integer.valueOf(29)),
						invoiceHeader, String.valueOf(prevIh.getInvoiceHeaderClient().getClient().getClientNumber()),
						prevIh.getInvoiceHeaderClient().getClient().getName(), -1.0 * amount, 0, true, null, null,
							null, 0, null, null, session.getCurrentBusinessUnit().getID(),0,0);
		// Runs after the loop for the final group, applying the same subtype rule.
		if (prevIh.getEDIMethod() == 0)
			invoiceLine.setInvoiceLineSubType(2);
		else
			invoiceLine.setInvoiceLineSubType(3);
		
		// Here the country comes from the target header's customer, whereas group lines inside the
		// loop use the previous header's debtor country.
		TaxGroup taxGroup = pdTaxGroup.getTaxGroupForCode(prevTaxGroupCode, invoiceHeader.getCustomer()
				.getCountry().getID());
		if (taxGroup != null)
			taxGroup.setCode(prevTaxGroupCode);
		invoiceLine.setTaxGroup(taxGroup);
		invoiceLine.setAllAdjustments(invoiceLinesExcessAmountToBeUpdated);
		invoiceLines.add(invoiceLine);
		// Replaces the header's lines with the group lines collected above.
		invoiceHeader.setInvoiceLines(invoiceLines);
		invoiceHeader.setStartDate(startDate);
		invoiceHeader.setEndDate(endDate);
		// Week, month and week-based year are all derived from the combined period found in the
		// loop.
		invoiceHeader.setStartWeek(ABSUtil.getWeekNumber(startDate));
		invoiceHeader.setEndWeek(ABSUtil.getWeekNumber(endDate));
		invoiceHeader.setStartMonth(ABSUtil.getMonthNumber(startDate));
		invoiceHeader.setEndMonth(ABSUtil.getMonthNumber(endDate));
		invoiceHeader.setStartYear(ABSUtil.getYearNumberOfWeek(startDate));
		invoiceHeader.setEndYear(ABSUtil.getYearNumberOfWeek(endDate));
		
	}
	
	/**
	 * Returns without changes unless a capped module is present and line type 29 is defined. The
	 * header must also have lines and a resident client, the customer's residential settings must
	 * flag capped invoicing as 1, and the client's invoice category must invoice to 2.
	 */
	public void createCreditLine(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		
		boolean customerIsCappedClientInvoice = custInvGen.hasModule("CAPPEDCLIENTINVOICES")
				|| custInvGen.hasModule("CLIENTCEILINGAMOUNT");
		
		if (!(isInvoiceLineTypeDefined(29) && customerIsCappedClientInvoice)) {
			return;
		}
		
		if (invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().isEmpty() || 
				!(invoiceHeader.getInvoiceHeaderClient().getClient() instanceof ClientResident) ) {
			return;
		}
		
		if ( !(invoiceHeader.getCustomer().getCustomerResidentialSettings() != null
				&& invoiceHeader.getCustomer().getCustomerResidentialSettings().getCappedClientInvoice() == 1
				&& invoiceHeader.getInvoiceHeaderClient().getClient().getBillingInfo()
						.getInvoiceCategory().getInvoiceTo() == 2) ) {
			return;
		}
		
		custInvGen.write_debugMessage(1,
				"Create CAPPED EXCESS AMOUNTS Invoice Lines based on Inventory Category");
		
		Client client = invoiceEntities.getClient();
		long customerID = invoiceHeader.getCustomer().getID();
		InvoiceLine invoiceLine;
		
		Iterator itLines = invoiceHeader.getInvoiceLines().iterator();
		// total amount per "inventoryCategoryID*inventoryCategoryCode*taxGroupID*taxGroupCode"
		Hashtable invLinesPerICAndTGCode = new Hashtable();
		String key = "";
		while (itLines.hasNext()) {
			invoiceLine = (InvoiceLine) itLines.next();
			
			// Only extended lines that carry an inventory category are totalled.
			if  ( !invoiceLine.isExtend() || invoiceLine.getInventoryCategoryID() <= 0 )
				continue;
			
			key = new StringBuilder(String.valueOf(invoiceLine.getInventoryCategoryID()))
					.append("*")
					.append(invoiceLine.getInventoryCategoryCode())
					.append("*")
					.append( (invoiceLine.getTaxGroup() == null) ? -1 : invoiceLine.getTaxGroup().getID())
					.append("*")
					.append( (invoiceLine.getTaxGroup() == null) ? "" : invoiceLine.getTaxGroup().getCode())
					.toString();
			
			// Amounts for the same key accumulate, e.g. lines of 30 and 25 give 55.
			if (invLinesPerICAndTGCode.get(key) != null)
				invLinesPerICAndTGCode.put(key, (Double) invLinesPerICAndTGCode.get(key)
						+ invoiceLine.getAmount());
			else
				invLinesPerICAndTGCode.put(key, new Double(invoiceLine.getAmount()));

		}
		
		Iterator it = invLinesPerICAndTGCode.keySet().iterator();
		long inventoryCategoryID = -1;
		String inventoryCategoryCode = "";
		long taxGroupID = -1;
		String taxGroupCode = "";
		while (it.hasNext()) {
			key = (String) it.next();
			// Tokens are read back in the order the key was built; an absent token leaves the
			// variable holding its earlier value.
			StringTokenizer st = new StringTokenizer(key, "*");
			if ( st.hasMoreTokens() )
				inventoryCategoryID = Long.parseLong(st.nextToken());
			if ( st.hasMoreTokens() )
				inventoryCategoryCode = st.nextToken();
			if ( st.hasMoreTokens() )
				taxGroupID = Long.parseLong(st.nextToken());
			if ( st.hasMoreTokens() )
				taxGroupCode = st.nextToken();
			
			
			// look up how the inventory category is invoiced and its capped amount
			// in the client category of the client
			int invoiceTo = 0;
			double cappedAmount = 0;
			// Takes the first category inventory of the client from invoiceEntities that matches;
			// with no match invoiceTo stays 0, so no line is made for that key.
			if ( ((ClientResident) client).getClientCategory().getAllInventories() != null) {
				Iterator itCCI = ((ClientResident) client).getClientCategory().getAllInventories().iterator();
				ClientCategoryInventory cci;
				while (itCCI.hasNext()) {
					cci = (ClientCategoryInventory) itCCI.next();
					if ( cci.getInventoryCategory().getID() == inventoryCategoryID ) {
						invoiceTo = cci.getInvoiceTo();
						cappedAmount = cci.getCappedAmount();
						break;
					}
				}
			}
			
			double amount = (Double) invLinesPerICAndTGCode.get(key);
			
			// The excess over the cap is rounded to the currency's decimals and negated, e.g. 150
			// against a cap of 100 gives -50; a total at or below the cap gives 0.
			double invLineAmount = (amount > cappedAmount) ? (ABSUtil.round(amount - cappedAmount, invoiceHeader
					.getCurrency().getInvoiceAmountDecimals()) * -1) : 0;
			if ( invoiceTo == 2 && amount > 0) {
				invoiceLine = createExcessAmountInvoiceLine(invoiceEntities.getInvoiceLineTypes().get(
						29), invoiceHeader, inventoryCategoryCode,
						getInvLineDescription(custInvGen.getInvoiceEntities().getInvoiceLineTypes().get(29),
								invoiceHeader.getCustomer().getLanguage(), custInvGen.getInvoiceEntities()
										.getPlantLanguage()), session.getCurrentBusinessUnit().getID(), client
						.getBillingInfo(), cappedAmount, customerID, invLineAmount);			

				invoiceLine.setInvoiceLineSubType(1);
				// A total within the cap keeps a zero amount and is flagged as invoiced to the
				// customer.
				if (amount <= cappedAmount)
					((InvoiceLineExcessAmount) invoiceLine).setInvoicedToCustomer(true);
				// The tax group is rebuilt from the ID and code parsed out of the key, so its ID
				// is -1 when the source lines had none.
				invoiceLine.setTaxGroup(new TaxGroup(taxGroupID));
				invoiceLine.getTaxGroup().setCode(taxGroupCode);
				invoiceLine.setInventoryCategoryID(inventoryCategoryID);
				invoiceLine.setInventoryCategoryCode(inventoryCategoryCode);
			}
		}
	}
	
	/**
	 * method createExcessAmountInvoiceLine 
	 * 
	 * Creates invoice line of type InvoiceLineExcessAmount. It is the same invoice line as in super-class except the specialization
	 * described in creating CalledCustomer(invoiceCustomer), cappedAmount
	 * 
	 */
	protected InvoiceLineExcessAmount createExcessAmountInvoiceLine(InvoiceLineType invoiceLineType,
			InvoiceHeader invoiceHeader, String code, String description, long processBUid, ClientBillingInfo cbi, 
			double cappedAmount, long customerID, double invLineAmount) {
		
		InvoiceLineExcessAmount invoiceLine = new InvoiceLineExcessAmount();
		invoiceLine.setInvoiceLineType(invoiceLineType);
		fillInvoiceLine(invoiceLine, invoiceLineType, invoiceHeader, code, description, 0, 0, 0, invLineAmount, 1, "");
		
		invoiceLine.setInvoiceTo(cbi.getInvoiceAppendExcessAmounts());
		// When invoiceAppendExcessAmounts is 0 the line goes to the header's customer; otherwise
		// it goes to the insurance company in the billing info.
		invoiceLine.setInvoiceCustomer(new Customer( (cbi.getInvoiceAppendExcessAmounts() == 0) ? customerID : cbi.getInsuranceCompany().getID()));
		invoiceLine.setInsurancePolicyNumber(cbi.getInsurancePolicyNumber());
		invoiceLine.setCustomerInvoiceLineID(-999);
		invoiceLine.setInvoicedToCustomer(false);
		invoiceLine.setCappedAmount(cappedAmount);
		invoiceLine.setProcessingBusinessUnit(new BusinessUnit(processBUid));
		
		return invoiceLine;
	}
	
}
