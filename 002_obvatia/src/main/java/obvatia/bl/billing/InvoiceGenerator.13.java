package obvatia.bl.billing;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.CustomerDownPaymentInvLine;
import obvatia.bl.garment.WorkOrder;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
@Deprecated
public class InvoiceGenerator extends InvoiceGenerator_Rent
{


	public InvoiceHeader createInvoice(ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logProcessing, ScheduledProcessLogFile logMissingPrices, int invoiceType, InvoiceHeader invoiceHeader, CostCenter defaultCostCenter,
			ArrayList deliveryNotes, ArrayList soilTickets,
			ArrayList cleanTickets, ArrayList salesHistoryLines,
			ArrayList repairLines, ArrayList outOfCircLines,
			ArrayList restockingLines, ArrayList issueLines,
			ArrayList miscLines, ArrayList sqLeaseItemsLines,
			ArrayList sqStockChargeLines, ArrayList printLabelLines,
			ArrayList helperDates, int noOfDeliveries, boolean direct,
			ArrayList transferDeliveryNotes, HashSet deliveryDates,
			ArrayList salesAndCreditNotesInvoiced,
			boolean createSpecialChargeLines, boolean createMinInvAmountLines,
			boolean createTaxInvoiceLines, ArrayList processedWINVLines, ArrayList processedWINVCredits,
			ArrayList financeCharges, ArrayList cdNotes, ArrayList processedCDNLines, ArrayList printResidentialLabelLines, ArrayList deliveryNotesCopy,
			ArrayList visitDates, ArrayList processedWINVLinesR, ArrayList processedDecreaseWINV, ArrayList clientDelNoteSpCharges,
			ArrayList emblemHistories, boolean alwaysAttachTaxes, HashMap deliveryDatesNoCorrTickets, boolean simulationJob, ArrayList onSiteInventoryForUpdate,
			Boolean isEndOfYearInvoicing, boolean createTransactions, boolean settingStoreTestInvoiceJob, boolean generateRevenueInvoices,
			ArrayList uiLOSSPOOL, ArrayList uiLOSSCREDIT, ScheduledProcessLogFile logFinalization, InvoiceFinalization invoiceFinalization,
			ArrayList gshForSalesOrderLinesInvoiced, ArrayList gshForSalesOrderLineEmblemsInvoiced, ArrayList deliveryNotesWihoutLines, ArrayList<CustomerDownPaymentInvLine> allCdnpInvLines)
	throws ServerArchipelException, IOException
	{

		String codeSP = null;

		if (createTaxInvoiceLines && isInvoiceLineTypeDefined(18)) 
		{
			//attach TAX lines
			attachTaxesToInvoiceLines(proxyPL, logProcessing, invoiceHeader);
		}

		// COLLAPSE model product lines if automatically generated invoice
		// for wash or rent
		if (!direct && invoiceCollapseModels && !hasTextileControlling && (isInvoiceLineTypeDefined(1) || isInvoiceLineTypeDefined(2)))
		{
			showDebugMessage(proxyPL, logProcessing, 1, "Collapse RENT and WASH Invoice Lines from MODEL level to PRODUCT level");
			collapseInvoiceLinesFromModelsToProducts(proxyPL, logProcessing, invoiceHeader);
		}

		// Create SPECIAL CHARGE Invoice Lines
		if (createSpecialChargeLines && isInvoiceLineTypeDefined(16)) 
		{
			ArrayList restrictedCustomerSpecialCharges = null;
			restrictedCustomerSpecialCharges = attachSpecialChargesToInvoiceLines(
					invoiceHeader, direct);

			showDebugMessage(proxyPL, logProcessing, 1, "Create SPECIAL CHARGE Invoice Lines");
			
			codeSP = createSPECIALInvoiceLines(proxyPL, logProcessing, invoiceHeader, defaultCostCenter, helperDates,
					noOfDeliveries, direct, deliveryDates,
					restrictedCustomerSpecialCharges, deliveryNotes, visitDates, hasBDE || databasecodeURM,
					deliveryDatesNoCorrTickets);
		}

		if (createTaxInvoiceLines && isInvoiceLineTypeDefined(18) && "US".equals(taxDefinition))
		{
			//attach SC TAX lines
			attachTaxesToInvoiceLinesUS_SC(proxyPL, logProcessing, invoiceHeader);
		}
		
		if (isEndOfYearInvoicing != null && !isEndOfYearInvoicing && invoiceHeader.getCustomer().getMinInvoiceAmountToBeReached() > 0)
		{
			double tia = 0;
			if (invoiceHeader.getInvoiceLines() != null && invoiceHeader.getInvoiceLines().size() != 0)
			{
				Iterator it = invoiceHeader.getInvoiceLines().iterator();
				// sum up the amounts of the extended lines only
				while (it.hasNext())
				{
					InvoiceLine invLine = (InvoiceLine) it.next();
					if (invLine.isExtend()) tia = tia + invLine.getAmount();
				}
			}
			
			if (invoiceHeader.getCustomer().getMinInvoiceAmountToBeReached() > tia && tia > 0)
			{
				//No invoice will be created, because the invoice amount is less than minimum invoice amount	
				showDebugMessage(proxyPL, logProcessing, 1, res.getString("Customer_")+" "+invoiceHeader.getCustomer()
						.getNumber()+", "+res.getString("no_invoice_created") +", "+res.getString("invoice_amount") +" "+ABSUtil.round(tia,3)
						+ " "+ res.getString("less_agreed")+" "+res.getString("Minimum_invoice")+" "+ ABSUtil.round(invoiceHeader.getCustomer()
						.getMinInvoiceAmountToBeReached(),3));
				//undo all
				Transaction.rollback();

				return null;
			}
		}

		
		if ((processedWINVCredits == null && // Do NOT create in credit jobs
				(invoiceHeader.getCustomer().getSplitInvoices() == 0 || invoiceHeader.getCustomer().isMinInvoicePerSplitGroup()))&&
				createMinInvAmountLines && invoiceType == 1 && isInvoiceLineTypeDefined(17))
		{
			// MIN INVOICE AMOUNT is NOT created for split up invoices,
			// unless the minimum applies per split group
			showDebugMessage(proxyPL, logProcessing, 1, "Create MIN INVOICE AMOUNT Invoice Line");
			createMINInvoiceLines(proxyPL, logProcessing, invoiceHeader, defaultCostCenter, direct);
		}

		if (createTaxInvoiceLines && isInvoiceLineTypeDefined(18))
		{
			showDebugMessage(proxyPL, logProcessing, 1, "Create TAX Invoice Lines");
			// except consolidated invoices, unless taxes are always attached
			if (alwaysAttachTaxes || !invoiceHeader.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice()) 
			{
				createTAXInvoiceLines(proxyPL, logProcessing, invoiceHeader);
			}
		}

		// set period only here, after tax lines created
		if (doNotProcessInArrearPeriod)
		{
			if (invoiceHeader.getCustomer().getInvoiceFrequency().getID() < 100) {
				invoiceHeader.setStartMonth(0);
				invoiceHeader.setEndMonth(0);
			}else {
				invoiceHeader.setStartMonth(
						ABSUtil.getMonthNumber(invoiceHeader.getStartDate()));
				invoiceHeader.setEndMonth(
						ABSUtil.getMonthNumber(invoiceHeader.getStartDate()));
			}
			invoiceHeader.setStartWeek(
					ABSUtil.getWeekNumber(invoiceHeader.getEndDate()));
			invoiceHeader.setEndWeek(
					ABSUtil.getWeekNumber(invoiceHeader.getEndDate()));
			invoiceHeader
					.setStartDate(ABSUtil.getDatePlusDays(invoiceHeader.getStartDate(), -1));
			invoiceHeader.setEndDate(invoiceHeader.getStartDate());
		}			

		// WRITE Invoice Header with Lines to database
		if (invoiceHeader.getInvoiceLines() != null && invoiceHeader.getInvoiceLines().size() != 0)
		{
			// save Invoice in database
			saveInvoiceHeader(proxyPL, logProcessing, logMissingPrices, invoiceHeader, (codeSP != null? codeSP : ""), simulationJob, settingStoreTestInvoiceJob,
					false, false, false, generateRevenueInvoices);


			// set INVOICED for all processed source lines
			if (!generateRevenueInvoices && (!simulationJob || settingStoreTestInvoiceJob))
			{
				if (hasTrade)
				{
					// orderpad lines
					if (gshForSalesOrderLinesInvoiced != null && gshForSalesOrderLinesInvoiced.size() > 0)
					{
						pdGarmentSalesHistory.setLinesToInvoicedForSalesOrder(gshForSalesOrderLinesInvoiced, invoiceHeader);
						pdPackingNoteLine.setLinesToInvoicedForSalesOrder(gshForSalesOrderLinesInvoiced, invoiceHeader);
					}  // emblem lines from emblemhistory
					if (gshForSalesOrderLineEmblemsInvoiced != null && gshForSalesOrderLineEmblemsInvoiced.size() > 0)
					{
						pdGarmentSalesHistory.setLinesToInvoicedForSalesOrder(gshForSalesOrderLineEmblemsInvoiced, invoiceHeader);
						pdPackingNoteLine.setLinesToInvoicedForSalesOrder(gshForSalesOrderLineEmblemsInvoiced, invoiceHeader);
						pdEmblemHistory.setLinesToInvoicedForSalesOrder(gshForSalesOrderLineEmblemsInvoiced, invoiceHeader);
					}
				}
				if(deliveryNotesWihoutLines != null){
					if(deliveryNotes == null){
						deliveryNotes = new ArrayList();
					}
					deliveryNotes.addAll(deliveryNotesWihoutLines);
				}
				// set INVOICED for all DELIVERED QUANTITIES
				if (deliveryNotes != null) pdPackingNote.setDeliveryNotesToInvoiced(deliveryNotes, invoiceHeader);

				if (cleanTickets != null) pdWeighingTicket.setWeighingTicketsToInvoiced(
						cleanTickets, invoiceHeader);

				if (soilTickets != null) pdWeighingTicket.setWeighingTicketsToInvoiced(
								soilTickets, invoiceHeader);
				
				if (transferDeliveryNotes != null)	pdWeighingTicket.setTransferWeighingTicketsToInvoiced(
								transferDeliveryNotes, invoiceHeader);

				// set INVOICED for all SALES LINES
				if (salesHistoryLines != null) pdGarmentSalesHistory.setLinesToInvoiced(
						salesHistoryLines, invoiceHeader);

				// set INVOICED for all REPAIR LINES
				if (repairLines != null) pdRepairHistory.setLinesToInvoiced(
						repairLines, invoiceHeader);

				// set INVOICED for all out of circ. LINES
				if (outOfCircLines != null) pdOutOfCirculationHistory.setLinesToInvoiced(
						outOfCircLines, invoiceHeader);

				// set INVOICED for all RESTOCKING LINES
				if (restockingLines != null) pdOutOfCirculationHistory.setLinesToInvoiced(
						restockingLines, invoiceHeader);

				// set INVOICED for all ISSUE LINES
				if (issueLines != null) pdIssueHistory.setLinesToInvoiced(
						issueLines, invoiceHeader, false);

				// set INVOICED for all EMBLEM HISTORY LINES
				if (emblemHistories != null) pdEmblemHistory.setLinesToInvoiced(
						emblemHistories, invoiceHeader);

				// set INVOICED for all MISC LINES
				if (miscLines != null) pdMiscellaneousCharge.setLinesToInvoiced(
						miscLines, invoiceHeader);
				pdMiscellaneousCharge.setCancelledLinesToInvoiced(
						invoiceHeader);

				// set INVOICED for all SQ Lease LINES
				if (sqLeaseItemsLines != null) pdSQLease.setLinesToInvoiced(
						sqLeaseItemsLines, invoiceHeader);

				// set INVOICED for all Print Label LINES
				if (printLabelLines != null) pdPrintQueue.setLinesToInvoiced(
						printLabelLines, invoiceHeader);

				// set INVOICED for all Sales Note lines
				if (invoiceHeader.getCustomer().getSplitInvoices() == 2 && salesAndCreditNotesInvoiced != null)
				{ 
					// only lines belonging to same cost center of the invoice header
					ArrayList salesNoteInvoicedArray = new ArrayList();
					Iterator it = salesAndCreditNotesInvoiced.iterator();
					while (it.hasNext()){
						WorkOrder workOrder = (WorkOrder) it.next();
						if (workOrder.getDistributionPoint() != null &&
								workOrder.getDistributionPoint().getCostCenter() != null &&
								defaultCostCenter != null &&
								(workOrder.getDistributionPoint().getCostCenter().getID() == defaultCostCenter.getID())){
							salesNoteInvoicedArray.add(workOrder);
						}     
					}
					if (salesNoteInvoicedArray.size() > 0) pdWorkOrder.setLinesToInvoiced(salesNoteInvoicedArray, invoiceHeader);
				}else if (salesAndCreditNotesInvoiced != null){ 
					pdWorkOrder.setLinesToInvoiced(salesAndCreditNotesInvoiced, invoiceHeader);
				}

				if (salesAndCreditNotesInvoiced != null) pdGarmentSalesHistory.setLinesToInvoicedForWO(salesAndCreditNotesInvoiced, invoiceHeader);			

				if (createTransactions) createStockTransactionsForSalesNotes(salesAndCreditNotesInvoiced, invoiceHeader.getInvoiceDate());

				// set INVOICED for all Create LOSS Lines
				if (processedWINVLines != null) pdWearerInventory.updateLossInvoiceLine(processedWINVLines);

				if (processedDecreaseWINV != null) pdUniqueItemFixedInfo.updateLossInvoiceLine(processedDecreaseWINV, invoiceHeader.getInvoiceDate(), true);

				if (processedWINVLines != null)	pdUniqueItemFixedInfo.updateLossInvoiceLine(processedWINVLines, true);
				if (processedWINVLinesR != null)	pdUniqueItem.updateLossInvoiceLine(processedWINVLinesR, invoiceHeader.getInvoiceDate());

				if (processedDecreaseWINV != null) pdUniqueItem.updateLossDecreaseInvoiceLine(processedDecreaseWINV, invoiceHeader.getInvoiceDate());

				if (processedWINVLines != null || processedWINVLinesR != null) pdUniqueItemNonPool.updateChargedForLoss(processedWINVLines, processedWINVLinesR, invoiceHeader.getInvoiceDate(), true);
				if (processedDecreaseWINV != null) pdUniqueItemNonPool.updateChargedForLossDecreaseMaxInv(processedDecreaseWINV, invoiceHeader.getInvoiceDate(), true);

				if (processedWINVLines != null || processedWINVLinesR != null)	pdNonUniqueItem.updateChargedForLoss(processedWINVLines, processedWINVLinesR, invoiceHeader.getInvoiceDate());
				if (processedDecreaseWINV != null) pdNonUniqueItem.updateChargedForLossDecreaseInv(processedDecreaseWINV, invoiceHeader.getInvoiceDate());

				// set processed date for all Finance Charge Lines
				if (financeCharges != null) pdFinanceCharge.setDateProcessed(
						financeCharges, invoiceHeader.getInvoiceDate());

				// set INVOICED for all Create CREDIT Lines
				if (processedWINVCredits != null) pdWearerInventory.updateOpenCredits(
						processedWINVCredits, invoiceHeader.getID());

				// set INVOICED for all SQ Stock Charge Lines
				if (sqStockChargeLines != null) pdSQStockCharge.setLinesToInvoiced(
						invoiceHeader.getCustomer().getID(), invoiceHeader.getInvoiceBusinessUnit().getID(),
						invoiceHeader.getID(), invoiceHeader.getStartDate(), invoiceHeader.getEndDate());

				// set INVOICED for all cdNotes
				if (cdNotes != null) pdClientDeliveryNote.setNotesToInvoiced(
						cdNotes);

				// set INVOICED for all cdLines
				if (processedCDNLines != null) pdClientDeliveryNoteLine.setLinesToInvoiced(
						processedCDNLines);

				// set INVOICED for Print Residential Label LINES
				if (printResidentialLabelLines != null) pdPrintQueueResidential.setLinesToInvoiced(
						printResidentialLabelLines);

				// set INVOICED for all ClientDeliveryNoteSpecCharge LINES
				if (clientDelNoteSpCharges != null) pdClientDeliveryNoteSpecCharge.setLinesToInvoiced(
						clientDelNoteSpCharges);

				if (allCdnpInvLines != null)
				{
					pdCustomerDownPaymentInvLine.setLinesToInvoiced(allCdnpInvLines, invoiceHeader.getInvoiceType() == 8);
				}
				
				if ((simulationJob && settingStoreTestInvoiceJob) || !simulationJob)
				{
					if (onSiteInventoryForUpdate != null) pdOnSiteInventoryAdjustment.setLinesToInvoiced(
							onSiteInventoryForUpdate, invoiceHeader.getID());
				}

				if (uiLOSSPOOL != null) pdUniqueItemLoss.setLinesInvoiced(uiLOSSPOOL, invoiceHeader.getID(), true);
				if (uiLOSSCREDIT != null) pdUniqueItemLoss.setLinesInvoiced(uiLOSSCREDIT, invoiceHeader.getID(), false);

			}

			// in case of direct invoice, finalize it
			boolean success = true;
			if(direct)
			{
				success = finalizeDirectInvoiceEU(proxyPL, logProcessing, invoiceHeader, false);
				if (!success)
				{
					// undo all
					Transaction.rollback();
					return null;
				}
			}
			
			// In Direct invoice with all services open
			if (directInvoiceAllServices && invoiceHeader != null && invoiceHeader.getInvoiceLines() != null)
			{				
				try 
				{
					if(invoiceFinalization == null)
						invoiceFinalization = (InvoiceFinalization) Main.getBean(InvoiceFinalization.class);
					
					ArrayList param = new ArrayList();
					ArrayList result;
					param.add(invoiceHeader.getID());
					result = invoiceFinalization.finalizeInvoices(proxyPL, param, -1, 5L,invoiceHeader.getCustomer().getNumber(), invoiceHeader.getCustomer().getNumber(), 
							true, null, null, false, false, 0, 0, true, true, invoiceHeader.getInvoiceBusinessUnit(), false, false, false, true, logFinalization);
					if(result == null)
					{
						Transaction.rollback();
						return null;
					}
				} catch(Exception e)
				{
				}
			}
			
			// commit all
			Transaction.commit();


			InvoiceHeader lastIH = null;
			String lastAmountText = "";
			if (invoiceType == 1 && !direct)
			{
				lastIH = pdInvoiceHeader.getPreviousGeneratedInvoice(
						invoiceHeader.getCustomer().getID(),
						invoiceHeader.getID(),
						invoiceHeader.getSplitUpCode(), true,
						(checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : (-1)),
						invoiceHeader.getCustomerActivitiesInvoiced());
				lastAmountText = res.getString("last_gen_invoice") +" "+
						res.getString("frequency") +
						invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber()+" "+
						(lastIH == null? 0 :lastIH.getPreBilledAmount()) +", ";
			}


			String splitText = "";
			if (invoiceHeader.getSplitUpCode() != null)
			{
				splitText = res.getString("CostCenter") +" "+
						invoiceHeader.getSplitUpCode()+", ";
			}
			
			if (!direct)
			{
				showMessage(proxyPL, logProcessing,
						res.getString("Customer") +" "+
								invoiceHeader.getCustomer().getNumber()+", "+
								splitText+" "+
								res.getString("invoice_amount") +" "+ invoiceHeader.getPreBilledAmount() +", "+
								lastAmountText +
								res.getString("invoice_period") +" "+
								ABSUtil.getDefaultDateFormat().format(invoiceHeader.getStartDate())
						+"/"+ ABSUtil.getDefaultDateFormat().format(invoiceHeader.getEndDate()));
			}else
			{
				showMessage(proxyPL, logProcessing,
						res.getString("Customer") +" "+
						invoiceHeader.getCustomer().getNumber()+": "+ " "+
						splitText+" "+
						res.getString("Invoice1") +" "+
						invoiceHeader.getInvoiceNumber());

			}
			showMessage(proxyPL, logProcessing,"\r\n");
			showMessage(proxyPL, logProcessing,"\r\n");
			
			noOfInvoicesGenerated = noOfInvoicesGenerated + 1;

			if (lastIH != null) lastGeneratedAmount = lastGeneratedAmount
					+ lastIH.getPreBilledAmount();

			generatedAmount = generatedAmount + invoiceHeader.getPreBilledAmount();

			if (simulationJob && !settingStoreTestInvoiceJob)
			{
				// undo all for simulation
				Transaction.rollback();
			}

			return invoiceHeader;
		}else
		{
			Transaction.rollback();
			showMessage(proxyPL, logProcessing,
					res.getString("Customer") +" "+
							invoiceHeader.getCustomer()
							.getNumber()+", "+res.getString("no_invoice_created")
							+", "+ res.getString("nothing_found_to"));
			// nothing to invoice
			return null;
		}


	}
}
