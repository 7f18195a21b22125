package obvatia.bl.billing;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
@Deprecated
public class InvoiceGenerator extends InvoiceGenerator_Rent 
{
	protected final InvoiceHeader processCustomerForCorrectionInvoice(ProxyCallbackProgressListener proxyPL, Customer customer, BusinessUnit invoiceBU, Date invoiceDate, Cluster cluster, Date startDate, Date endDate, int invoiceType, ScheduledProcessLogFile logProcessing, ScheduledProcessLogFile logMissingPrices,
			 ScheduledProcessLogFile logNotProcessedNotes, boolean pwbCustomers, int pwbSelection, boolean pwbClients, long minClientNo, long maxClientNo, boolean allClients, boolean generateCreditInvoice, boolean simulationJob, boolean corectionsOnly, ArrayList custActivities) 
			 throws Exception {
		// the first cost center of the customer is the default one
		ArrayList costCenters = pdCostCenter.getInfoCollection(customer.getID());
		CostCenter defaultCostCenter = null;
		if (costCenters != null && costCenters.size() != 0) {
			defaultCostCenter = (CostCenter) costCenters.get(0);
		}
		
		previousIHsInAdvanceToCorrect = pdInvoiceHeader.getGeneratedInvoicesInAdvance(customer.getID(), (checkInvoicedBU ? invoiceBU.getID() : -1), previousIH.getNextPeriodStartDate(), previousIH.getNextPeriodEndDate(), null, true);
		if (previousIHsInAdvanceToCorrect != null && previousIHsInAdvanceToCorrect.size() > 0) {
			Iterator it = previousIHsInAdvanceToCorrect.iterator();
			while (it.hasNext()) {
				InvoiceHeader ihPrev = (InvoiceHeader)it.next();
				if (ABSUtil.compareSQLDates(ihPrev.getNextPeriodStartDate(), previousIH.getNextPeriodStartDate()) < 0) {
					previousIH.setNextPeriodStartDate(ihPrev.getNextPeriodStartDate());
					startDate = ihPrev.getNextPeriodStartDate();
				}
				if (ABSUtil.compareSQLDates(ihPrev.getNextPeriodEndDate(), previousIH.getNextPeriodEndDate()) > 0) {
					previousIH.setNextPeriodEndDate(ihPrev.getNextPeriodEndDate());
					endDate = ihPrev.getNextPeriodEndDate();
				}
			}
				
		}
		
		previousIHsInAdvanceToCorrect = pdInvoiceHeader.getGeneratedInvoicesInAdvance(customer.getID(), (checkInvoicedBU ? invoiceBU.getID() : -1), previousIH.getNextPeriodStartDate(), previousIH.getNextPeriodEndDate(), null);
		
		if (corectionsOnly) {
			if (previousIHsInAdvanceToCorrect != null && previousIHsInAdvanceToCorrect.size() >= 0) {
				Iterator itm = previousIHsInAdvanceToCorrect.iterator();
				ArrayList prevIHsInAdvanceToCorrect = null;
				while (itm.hasNext()) {
					InvoiceHeader ih = (InvoiceHeader) itm.next();
					if (ih.getCredited() <= 0)
					{
						if (prevIHsInAdvanceToCorrect == null) {
							prevIHsInAdvanceToCorrect = new ArrayList();
						}
						prevIHsInAdvanceToCorrect.add(ih);
						previousIH = ih;
					}
				}
				previousIHsInAdvanceToCorrect = prevIHsInAdvanceToCorrect;
			}
		}
		
		if (previousIHsInAdvanceToCorrect != null && previousIHsInAdvanceToCorrect.size() >= 0) {
			String msg = "Invoices in advance that will be corrected: ";
			StringBuilder builder = new StringBuilder();
			ABSUtil.concatenateStringsToStringBuilder(builder, new String[] {msg});    		
			Iterator itm = previousIHsInAdvanceToCorrect.iterator();
			while (itm.hasNext()) {
				InvoiceHeader ih = (InvoiceHeader) itm.next();
				previousIH = ih;
				ABSUtil.concatenateStringsToStringBuilder(builder, new String[] {ih.getInvoiceNumber()+"","/",ih.getInvoiceDate()+"", ", "});    		
			}
			msg = builder.toString();
			showDebugMessage(proxyPL,logProcessing, 6, msg);
		}
		
		ArrayList plpcLines = new ArrayList();
		
		if (!corectionsOnly)
			plpcLines = pdProductListPerCustomer.getPLPCToInvoice(customer, startDate, endDate, plantLanguage.getID(), -1, true);
		else
			plpcLines = pdProductListPerCustomer.getPLPCToInvoice(customer, startDate, endDate, plantLanguage.getID(), -1, false, corectionsOnly);
		// I have to sort the PPC as Code and SizeDefinition
		Collections.sort(plpcLines, new AbstractInvoiceGenerator_OldMechanism.MyPLPCComparator());
		showDebugMessage(proxyPL,	logProcessing, 1, "Number of PLPC lines="
				+ plpcLines.size());

		crtTemporarDummyID = 1;
		InvoiceHeader invoiceHeader = createInvoiceHeader(customer, (customer.getInvoiceAddress() != null ? customer.getInvoiceAddress() : customer.getDebtor().getInvoiceAddress()), customer.getInvoiceFrequency(), null, null, null, invoiceBU,
				6, startDate, endDate,
				invoiceDate, cluster, (customer.getInvoiceAddress() != null ? customer.getExtraname1() : customer.getDebtor().getExtraname1()),
				(customer.getInvoiceAddress() != null ? customer.getExtraname2() : customer.getDebtor().getExtraname2()));

		invoiceHeader.setShouldGetInAdvanceLines(false);
		invoiceHeader.setNextPeriodStartDate(previousIH.getNextPeriodStartDate());
		invoiceHeader.setNextPeriodEndDate(previousIH.getNextPeriodEndDate());
		invoiceHeader.setNextPeriodStartWeek(previousIH.getNextPeriodStartWeek());
		invoiceHeader.setNextPeriodEndWeek(previousIH.getNextPeriodEndWeek());
		invoiceHeader.setNextPeriodNoWeeks(previousIH.getNextPeriodNoWeeks());
		
		// transfer from customer the status to invoiceHeader
        if (customer.getCustomerResidentialSettings() != null) { 
            invoiceHeader.setContainResidentialService(pwbSelection);
        } else {
			invoiceHeader.setContainResidentialService(0);			
        }
		
		ArrayList correctionInvoiceLines = pdInvoiceLine.getInvoiceLinesCorrection(invoiceHeader);
		
		boolean justAdditions = invoiceHeader.getCustomer().getRentPeriod() == 1 || !generateCreditInvoice;
		
		ArrayList priceLists = pdPrices.getAllActivePriceLists(invoiceHeader.getCustomer(),
				2, ((inAdvancePriceDate == 1 && (invoiceHeader.getNextPeriodStartDate() != null)) ? invoiceHeader.getNextPeriodStartDate() : invoiceHeader.getEndDate()),
				true);
		Hashtable allActiveRENTPriceListsPerDate = new Hashtable();
		allActiveRENTPriceListsPerDate.put(ABSUtil.getDateLastDayOfWeek(((inAdvancePriceDate == 1) && (invoiceHeader.getNextPeriodStartDate() != null) ? invoiceHeader.getNextPeriodStartDate() : invoiceHeader.getEndDate())),
				priceLists);
		if (previousIHsInAdvanceToCorrect != null && previousIHsInAdvanceToCorrect.size() > 0 && previousIHsInAdvanceToCorrect.get(0) != null)
		{
				
			Date nextInAdvanceStartDate = ((InvoiceHeader)previousIHsInAdvanceToCorrect.get(0)).getNextPeriodStartDate();
			InvoiceHeader beforePreviousIH = pdInvoiceHeader.getPreviousFinalInvoice(invoiceHeader.getCustomer().getID(), nextInAdvanceStartDate, ((InvoiceHeader)previousIHsInAdvanceToCorrect.get(0)).getID());						
			if (hasBDE && invoiceHeader.getNextPeriodStartDate() != null && beforePreviousIH != null && beforePreviousIH.getNextPeriodStartDate() == null && 
				ABSUtil.getABSDayOfWeek(beforePreviousIH.getEndDate()) >= ABSUtil.fromJavaToABSDayOfWeek(5) && ABSUtil.getWeekNumber(nextInAdvanceStartDate) == ABSUtil.getWeekNumber(beforePreviousIH.getEndDate()))
			{
				startDate = ABSUtil.getDatePlusDays(invoiceHeader.getNextPeriodStartDate(), 7);
			}
		}
		// create the RENT lines from the SDL data or from the RQA correction transactions
		showDebugMessage(proxyPL,logProcessing, 1, "Create RENT Invoice Lines");
		for (Iterator it = plpcLines.iterator(); it.hasNext();) {
			ProductListPerCustomer plpc = (ProductListPerCustomer) it.next();
			showDebugMessage(proxyPL,logProcessing, 2,
					"PROCESS " + plpc.getProduct().getCode() + ", "
					+ plpc.getSizeDefinition().getCode() + ", "
					+ plpc.getFinishingMethod().getCode() + ", billingMeth="
					+ plpc.getBillingMethod() + ", dateActive="
					+ plpc.getDateActive() + ", dateInactive="
					+ plpc.getDateInactive() + ", merchType="
					+ plpc.getProduct().getTypeOfMerchandise()
					+ ", changesPerWeek=" + plpc.isChangesPerWeek()
					+ ", invBillingType=" + plpc.getInventoryBillingType());

			// RENT
			if (!plpc.shouldInvoice(1, -1,
					hasUnderUse, ssCogEnabled, false))
			{
				continue;
			}

			// standard products with billing method 1 and no changes per week
			else if (plpc.getProduct().getTypeOfMerchandise() == 1 && plpc.getBillingMethod() == 1 && !plpc.isChangesPerWeek()) 
			{	
				// get the SDL lines
				ArrayList standardDeliveryLines = pdStandardDeliveryLine
				.getSDLToInvoice(plpc.getID(), startDate, ABSUtil.compareSQLDates(invoiceHeader.getCustomer().getDateInactive(),endDate) < 0 ? invoiceHeader.getCustomer().getDateInactive() : endDate, true, 0);
				fillDeliveryWeeksPerYear(standardDeliveryLines,	startDate, endDate);
				
				showDebugMessage(proxyPL,logProcessing, 3, "Create Corrections for the previous RENT in Advance, process SDL between " + startDate + " and " + endDate);
				int startYearCorrections = ABSUtil.getYearNumberOfWeek(previousIH.getNextPeriodStartDate());
				int startWeekCorrections = ABSUtil.getWeekNumber(previousIH.getNextPeriodStartDate());
				int endYearCorrections = ABSUtil.getYearNumberOfWeek(previousIH.getNextPeriodEndDate());
				int endWeekCorrections = ABSUtil.getWeekNumber(previousIH.getNextPeriodEndDate());
				if (plpc.getSizeDefinition().getCode().equals("*"))
				{
						ArrayList dummyPLPCs = getDummyPLPCLinesFromSDL_NeglectPricesAndDates(invoiceHeader, plpc, standardDeliveryLines);
						if (dummyPLPCs != null)
						{
							for (Iterator itDummy = dummyPLPCs.iterator(); itDummy.hasNext();) 
							{
									ProductListPerCustomer dummyPLPC = (ProductListPerCustomer) itDummy.next();
									// create the RENT in advance correction lines from the SDL data
									createRENTInAdvanceCorrectionInvoiceLinesFromSDL(proxyPL, logProcessing, invoiceHeader, dummyPLPC, 
											standardDeliveryLines, correctionInvoiceLines, justAdditions, allActiveRENTPriceListsPerDate,
										startYearCorrections, startWeekCorrections, endYearCorrections, endWeekCorrections);
							}
						}
				}
				else
				{
						// create the RENT in advance correction lines from the SDL data
						createRENTInAdvanceCorrectionInvoiceLinesFromSDL(proxyPL, logProcessing, invoiceHeader, plpc, standardDeliveryLines, correctionInvoiceLines, justAdditions, allActiveRENTPriceListsPerDate, startYearCorrections, startWeekCorrections, endYearCorrections, endWeekCorrections);				
				}
			}
			else if (corectionsOnly)
			{
				pdInvoiceFrequency.loadInfo(invoiceHeader.getInvoiceFrequency());
				ArrayList allDipForCustAndPLPC = pdDistributionPoint.getAllDistrPointsForPLPC(plpc);
				HashMap allInvoiceCorrectionTypesCodePerID = pdInvoiceCorrectionType.allInvoiceCorrectionTypesCodePerID();
				
				// only the first invoice in advance is corrected
				if (previousIHsInAdvanceToCorrect != null && previousIHsInAdvanceToCorrect.size() >= 0) {
					Iterator itm = previousIHsInAdvanceToCorrect.iterator();
					if (itm.hasNext()) {

						InvoiceHeader ih = (InvoiceHeader) itm.next();
						// create the selection criteria for getting the RQA correction transaction
						SelectionCriteria sc1 = new SelectionCriteria();
						sc1.addCondition("invoiceHeader", 1,
								ih.getID(), 9);
						sc1
						.addCondition("product", 1, plpc.getProduct()
								.getID(), 9);
						sc1
						.addCondition("sizedefinition",
								1, plpc
								.getSizeDefinition().getID(),
								9);
						sc1
						.addCondition("finishingMethod",
								1, plpc
								.getFinishingMethod().getID(),
								9);
						
						if (ih.getInvoiceType() == 6)
						{
							sc1.addCondition("origin", 1, 1, 9);
						}
						else
							sc1.addCondition("correction", 1, null, 9);

						// consumption period start date
						Date standardStartDate = invoiceHeader.getInvoiceFrequency().getNextDateForFrequency(invoiceHeader.getEndDate(), -1);
						
						createRENTInAdvanceCorrectionInvoiceLinesFromRQA(proxyPL, logProcessing, sc1, invoiceHeader, plpc, ih, allInvoiceCorrectionTypesCodePerID, allDipForCustAndPLPC, corectionsOnly, standardStartDate);
					}
				}  
			}
		}
		invoiceHeader.setStartDate(previousIH.getStartDate());
		invoiceHeader.setEndDate(previousIH.getEndDate());
		if (isCustomerBNL && customer.getInvoiceFrequency().getID() >= 110L && customer.getInvoiceFrequency().getID() <= 170L && customer.getInvoiceFrequency().getID() != 115L && !isMonthlyPrice1(customer.getInvoiceFrequency().getID()) && 
				(customer.getRentPeriod() == 1 || customer.getRentPeriod() == 2)) {
			invoiceHeader.setStartWeek(ABSUtil.getWeekNumber(previousIH.getStartDate()));
			invoiceHeader.setEndWeek(ABSUtil.getWeekNumber(previousIH.getEndDate()));    		
		}

		if (invoiceHeader.getInvoiceLines() == null
				|| invoiceHeader.getInvoiceLines().size() == 0)
		{	
			// no RENT lines: try an invoice with the delivery fee special charges alone
			String codeSP = null;
			if (hasBDE && isInvoiceLineTypeDefined(16))
			{
				ArrayList restrictedCustomerSpecialCharges = attachSpecialChargesToInvoiceLinesJustDelFee(invoiceHeader);						
				showDebugMessage(proxyPL,logProcessing, 1, "Create SPECIAL CHARGE Invoice Lines");
				codeSP = createSPECIALInvoiceLines(proxyPL, logProcessing, invoiceHeader, defaultCostCenter, null, 0, false,
							null, restrictedCustomerSpecialCharges, null, null, true, null);
				if (isInvoiceLineTypeDefined(18) && "US".equals(taxDefinition)) 
				{
					attachTaxesToInvoiceLinesUS_SC(proxyPL, logProcessing, invoiceHeader);
				}
				if (isInvoiceLineTypeDefined(18)) 
				{
					showDebugMessage(proxyPL,logProcessing, 1, "Create TAX Invoice Lines");
					if (!invoiceHeader.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice()) {
						createTAXInvoiceLines(proxyPL, logProcessing, invoiceHeader);
					}
				}
			}
			if (invoiceHeader.getInvoiceLines() != null && invoiceHeader.getInvoiceLines().size() != 0)
			{
				saveInvoiceHeader(proxyPL, logProcessing, logMissingPrices, invoiceHeader, (codeSP != null ? codeSP : ""), simulationJob, true);
				displayAmtAfterGeneratingInvoice(proxyPL, logProcessing, invoiceHeader, invoiceType, null);
				if (simulationJob) {
					Transaction.rollback();
					return invoiceHeader;
				}
				Transaction.commit();
				return null;
			}
			else
			{
				Transaction.rollback();
			    showMessage( proxyPL,logProcessing, "" + res.getString("Customer") + " " + customer.getNumber() + ", " + res.getString("no_invoice_created") + ", " + res.getString("nothing_found_to"));
				return null;		    
			}
		}

		createInvoices(proxyPL,
				logProcessing,
				logMissingPrices,
				invoiceType,
				invoiceHeader,
				costCenters,
				defaultCostCenter,
				null,
				null, null, null, null, null, null, null,
				null, null, null,
				null, null,
				0, 
				false, null,
				null, null, true,
				false, true, null, null, null, null, null, null, null, null, null, null, null, null, false, null, simulationJob, createActivityGroups(proxyPL, logProcessing, custActivities),null);

		return null;
	}
	
	private void checkPriceLists(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Customer customer, Date date) throws ServerArchipelException 
	{
		ArrayList lists;
		String dateString = ABSUtil.getDefaultDateFormat().format(date);
		
		lists = pdPrices.getAllActivePriceLists(customer, 2, date, true);
		if (lists == null || lists.size() == 0) {
			showWarningMessage(proxyPL,logProcessing, "Customer "+ customer.getNumber() + ": " + "No active RENT price list in " + dateString);
		}
		lists = pdPrices.getAllActivePriceLists(customer, 1, date, true);
		if (lists == null || lists.size() == 0) {
			showWarningMessage(proxyPL,logProcessing, "Customer "+ customer.getNumber() + ": " + "No active WASH price list in " + dateString);
		}
		lists = pdPrices.getAllActivePriceLists(customer, 3, date, true);
		if (lists == null || lists.size() == 0) {
			showWarningMessage(proxyPL,logProcessing, "Customer "+ customer.getNumber() + ": " + "No active REPLACE price list in " + dateString);
		}
		lists = pdPrices.getAllActivePriceLists(customer, 4, date, true);
		if (lists == null || lists.size() == 0) {
			showWarningMessage(proxyPL,logProcessing, "Customer "+ customer.getNumber() + ": " + "No active SALES price list in " + dateString);
		}
		lists = pdPrices.getAllActivePriceLists(customer, 7, date, true);
		if (lists == null || lists.size() == 0) {
			showWarningMessage(proxyPL,logProcessing, "Customer "+ customer.getNumber() + ": " + "No active EMBLEM price list in " + dateString);
		}
		lists = pdPrices.getAllActivePriceLists(customer, 9, date, true);
		if (lists == null || lists.size() == 0) {
			showWarningMessage(proxyPL,logProcessing, "Customer "+ customer.getNumber() + ": " + "No active INSURANCE price list in " + dateString);
		}
		lists = pdPrices.getAllActivePriceLists(customer, 6, date, true);
		if (lists == null || lists.size() == 0) {
			showWarningMessage(proxyPL,logProcessing, "Customer "+ customer.getNumber() + ": " + "No active REPAIR price list in " + dateString);
		}
		lists = pdPrices.getAllActivePriceLists(customer, 5, date, true);
		if (lists == null || lists.size() == 0) {
			showWarningMessage(proxyPL,logProcessing, "Customer "+ customer.getNumber() + ": " + "No active WEIGHT price list in " + dateString);
		}
	}    
}
