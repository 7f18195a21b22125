package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.garment.WearerInventory;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
@Deprecated
public class InvoiceDirectGenerator extends AbstractInvoiceGenerator_OldMechanism
{
	private ScheduledProcessLogFile logProcessing = null;
    
	private int garmentInsuranceBillDay;

	private boolean skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;

	private boolean skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;
	private boolean skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;
	private boolean skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm = false;

	private boolean shouldCreateMinInvoiceLine(InvoiceHeader invoiceHeader)
	{        
        
	// No minimum line is made only when nothing was invoiced and the customer is billed neither
	// garments nor linen on the invoice date. If any one of these conditions fails, a minimum line
	// is made.
	if(calculateQtyInvoiced(invoiceHeader) == 0.0 && !invoiceHeader.getCustomer().isBilledGarmOnDate(invoiceHeader.getInvoiceDate()) && !invoiceHeader.getCustomer().isBilledLinenOnDate(invoiceHeader.getInvoiceDate()))
                return false;
        
        return true;
	}
	
	private void updateInvoiceSourceDocuments(ProxyCallbackProgressListener proxyPL, RouteControl routeControl, Customer customer, Date invoiceDate, InvoiceHeader invoiceHeader, ArrayList deliveryNotes, List<WearerInventory> processedWearerInventories, ArrayList processedWearerInventoriesForDeliveredQty, ArrayList soilTickets, ArrayList cleanTickets, ArrayList salesHistoryLines, ArrayList emblemHistories, ArrayList issueHistories, ArrayList restockingLines, ArrayList miscLines, ArrayList remainingValueLines, ArrayList sqLeaseItemsLines, ArrayList repairLines, ArrayList processedLossWearerInventories, ArrayList processedLossWearerInventoriesR, ArrayList processedLossDecreaseWearerInventories, ArrayList salesAndCreditNotesInvoiced) throws ServerArchipelException
	{
				
		pdPackingNote.setDeliveryNotesToInvoiced(deliveryNotes, invoiceHeader);
		pdWeighingTicket.setWeighingTicketsToInvoiced(soilTickets, invoiceHeader);
		pdWeighingTicket.setWeighingTicketsToInvoiced(cleanTickets, invoiceHeader);
		pdGarmentSalesHistory.setLinesToInvoiced(salesHistoryLines, invoiceHeader);
		pdWearerInventory.updateSwingSuitSetCharged(processedWearerInventories, (short) 1, (short) 2);
		pdWearerInventory.updateReplStillToBeCharged(processedWearerInventories);
		pdMiscellaneousCharge.setLinesToInvoiced(miscLines, invoiceHeader);
		pdMiscellaneousCharge.setCancelledLinesToInvoiced(invoiceHeader);
		// When this flag is set, issue, emblem and restocking lines stay uninvoiced. Residual
		// value lines and repair lines have their own flags below.
		if(!skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES){
			pdIssueHistory.setLinesToInvoiced(issueHistories, invoiceHeader, false);
			pdEmblemHistory.setLinesToInvoiced(emblemHistories, invoiceHeader);
			pdOutOfCirculationHistory.setLinesToInvoiced(restockingLines, invoiceHeader);
		}
		if(!skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES)
			pdOutOfCirculationHistory.setLinesToInvoiced(remainingValueLines, invoiceHeader);
		pdSQLease.setLinesToInvoiced(sqLeaseItemsLines, invoiceHeader);
		pdSQStockCharge.setLinesToInvoiced(customer.getID(), session.getCurrentBusinessUnit().getID(), invoiceHeader.getID());
		if(!skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES){
			pdRepairHistory.setLinesToInvoiced(repairLines, invoiceHeader);
		}
		pdWearerInventory.updateLossInvoiceLine(processedLossWearerInventories);
		// Loss-decrease lists can be null, so each use of them is guarded. Calls without a null
		// check pass the list through as it is.
		if(!skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm && processedLossDecreaseWearerInventories != null)
			pdWearerInventory.updateLossInvoiceLine(processedLossDecreaseWearerInventories);
		if(processedLossWearerInventories != null)
			pdUniqueItemFixedInfo.updateLossInvoiceLine(processedLossWearerInventories, false);
		if(!skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm && processedLossDecreaseWearerInventories != null)
			pdUniqueItemFixedInfo.updateLossInvoiceLine(processedLossDecreaseWearerInventories, invoiceHeader.getInvoiceDate(), false);
		pdUniqueItem.updateLossInvoiceLine(processedLossWearerInventoriesR, invoiceHeader.getInvoiceDate());
		if(!skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm)
			pdUniqueItem.updateLossDecreaseInvoiceLine(processedLossDecreaseWearerInventories, invoiceHeader.getInvoiceDate());
		pdUniqueItemNonPool.updateChargedForLoss(processedLossWearerInventories, processedLossWearerInventoriesR, invoiceHeader.getInvoiceDate(), false);
		if(!skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm)
			pdUniqueItemNonPool.updateChargedForLossDecreaseMaxInv(processedLossDecreaseWearerInventories, invoiceDate, true);
		pdNonUniqueItem.updateChargedForLoss(processedLossWearerInventories, processedLossWearerInventoriesR, invoiceHeader.getInvoiceDate());
		if(!skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm)
			pdNonUniqueItem.updateChargedForLossDecreaseInv(processedLossDecreaseWearerInventories, invoiceDate);
		pdDeliveredQtyPerInventory.setLinesToInvoiced(invoiceHeader.getID(), processedWearerInventoriesForDeliveredQty, routeControl.getDrivingDate());
			
		pdWorkOrder.setLinesToInvoiced(salesAndCreditNotesInvoiced, invoiceHeader);
		pdGarmentSalesHistory.setLinesToInvoicedForWO(salesAndCreditNotesInvoiced, invoiceHeader);

		// The route control is marked with invoice generation status 2 before the totals are
		// stored, so the storeInfo call below persists the status and the totals together.
		routeControl.setInvoicesGenStatus(2);
		if (customer.getPaymentMethod() == 1)
		{
			// For payment method 1 the invoice's pre-billed amount is added to both the COD
			// pre-billed total and the COD pay-this total, and the adjustments are added to the
			// COD adjustment totals. Running this twice for the same invoice would double the
			// route totals.
			routeControl.setTotalCodPreBilled(routeControl.getTotalCodPreBilled() + invoiceHeader.getPreBilledAmount());
			routeControl.setTotalCodPayThisAmnt(routeControl.getTotalCodPayThisAmnt() + invoiceHeader.getPreBilledAmount());
			routeControl.setTotalCodPlusAdj(routeControl.getTotalCodPlusAdj() + invoiceHeader.getTotalPlusAdjustment());
			routeControl.setTotalCodMinusAdj(routeControl.getTotalCodMinusAdj() + invoiceHeader.getTotalMinusAdjustment());
		}
		if (customer.getPaymentMethod() == 2)
		{
			// Payment method 2 gets the same accumulation into the charge totals. Any other
			// payment method value adds nothing to the route totals, but the route control is
			// still stored below.
			routeControl.setTotalChargePreBilled(routeControl.getTotalChargePreBilled() + invoiceHeader.getPreBilledAmount());
			routeControl.setTotalChargePayThisAmnt(routeControl.getTotalChargePayThisAmnt() + invoiceHeader.getPreBilledAmount());
			routeControl.setTotalChargePlusAdj(routeControl.getTotalChargePlusAdj() + invoiceHeader.getTotalPlusAdjustment());
			routeControl.setTotalChargeMinusAdj(routeControl.getTotalChargeMinusAdj() + invoiceHeader.getTotalMinusAdjustment());
		}
		pdRouteControl.storeInfo(routeControl);

		// The number comes from the "SEQ_CONSIGNMENT_" sequence only after all source documents
		// and route totals are updated.
		pdInvoiceHeader.updateInvoiceNumber(invoiceHeader, "SEQ_CONSIGNMENT_");
		
		// Changes to the customer and wearer are recorded only when the invoice date falls on a
		// delivery day of type 'B' from the day list loaded with type 1. A matching day appearing
		// twice in that list makes the update run twice.
		if(hasModuleCUSTOMERAUDITREPORTS && deliveryDaysUS){
			ArrayList deliveryDays = pdCustomer.loadDeliveryDays(customer.getID(), 1);
			int day = ABSUtil.getABSDayOfWeek(invoiceHeader.getInvoiceDate());
			
			if(deliveryDays != null && deliveryDays.size() > 0){
				Iterator it = deliveryDays.iterator();
				while(it.hasNext()){
					DeliveryDay dd = (DeliveryDay) it.next();
					if(dd.getDeliveryType() == 'B' && dd.getDayNumber() == day){
						showMessage(proxyPL, logProcessing, "\t\tUpdate changes for customer/wearer/plpd ");
						pdInvoiceHeader.updateChanges_Customer_Wearer(invoiceHeader.getID(),invoiceHeader.getCustomer().getID());
					}
				}
			}
		}
	}

	private void createCreditLossInvoiceHeaderAndLines(InvoiceHeader creditLossInvoiceHeader) throws ServerArchipelException {
		// The rounded total of the renumbered lines becomes both the pre-billed and the pay-this
		// amount.
		double amount = updateLineNumbers(creditLossInvoiceHeader.getInvoiceLines(), creditLossInvoiceHeader.getCurrency().getInvoiceAmountDecimals(), null);

		amount = ABSUtil.round(amount, creditLossInvoiceHeader.getCurrency().getInvoiceAmountDecimals());
		
		double amountNoVat = 0;
		Iterator itLine = creditLossInvoiceHeader.getInvoiceLines().iterator();
		while(itLine.hasNext()){
			InvoiceLine invoiceLine = (InvoiceLine) itLine.next();
	        // Only extended lines count towards the amount excluding VAT, and line types 14 and 18
	        // are left out. For example, extended lines of 10.00, 5.00 and a type 14 line of 2.00
	        // give 15.00.
	        if (invoiceLine.isExtend() && invoiceLine.getInvoiceLineType().getID() != 14L && invoiceLine.getInvoiceLineType().getID() != 18L )
	            amountNoVat += invoiceLine.getAmount();
		}
		amountNoVat = ABSUtil.round(amountNoVat, creditLossInvoiceHeader.getCurrency().getInvoiceAmountDecimals());
		creditLossInvoiceHeader.setTotalAmountExclVAT(amountNoVat);		
		
 		//Set temporary Invoice Number
 		creditLossInvoiceHeader.setInvoiceNumber(-999L);		
		
		creditLossInvoiceHeader.setPreBilledAmount(amount);
		creditLossInvoiceHeader.setPayThisAmount(amount);
		pdInvoiceHeader.create(creditLossInvoiceHeader);
		
		//Create all the invoice lines
		Iterator itInvLines = creditLossInvoiceHeader.getInvoiceLines().iterator();
		while (itInvLines.hasNext())
		{
			InvoiceLine invLine = (InvoiceLine) itInvLines.next();
			// Lines are created after the header, so each line is stored only once its header
			// record exists.
			pdInvoiceLine.create(invLine);
		}
	}

	private void updateCreditLossInvoiceSourceDocuments(RouteControl routeControl, Customer customer, InvoiceHeader creditLossInvoiceHeader, ArrayList processedWICredits) throws ServerArchipelException
	{
		pdWearerInventory.updateOpenCredits(processedWICredits, creditLossInvoiceHeader.getID());
		
		if (customer.getPaymentMethod() == 1)
		{
			routeControl.setTotalCodPreBilled(routeControl.getTotalCodPreBilled() + creditLossInvoiceHeader.getPreBilledAmount());
			routeControl.setTotalCodPayThisAmnt(routeControl.getTotalCodPayThisAmnt() + creditLossInvoiceHeader.getPreBilledAmount());
			// Credit loss invoices under payment method 1 also add to the COD delayed total.
			// Charge customers get no delayed total.
			routeControl.setTotalCodDelayed(routeControl.getTotalCodDelayed() + creditLossInvoiceHeader.getPreBilledAmount());
		}
		if (customer.getPaymentMethod() == 2)
		{
			routeControl.setTotalChargePreBilled(routeControl.getTotalChargePreBilled() + creditLossInvoiceHeader.getPreBilledAmount());
			routeControl.setTotalChargePayThisAmnt(routeControl.getTotalChargePayThisAmnt() + creditLossInvoiceHeader.getPreBilledAmount());
		}
		pdRouteControl.storeInfo(routeControl);
		pdInvoiceHeader.updateInvoiceNumber(creditLossInvoiceHeader, "SEQ_CONSIGNMENT_");
	}

	private void showWINVWarnings(ProxyCallbackProgressListener proxyPL, List<WearerInventory> wearerInventories, List<WearerInventory> oldWInvLines, Date invoiceDate) throws ServerArchipelException
	{
		// A null or empty list produces no warning at all.
		if (wearerInventories != null && wearerInventories.size() != 0)
		{
			showWarningMessage(proxyPL, logProcessing, "\t\t WARNING No lease charged for wearer inventories, please check if OK");
			Iterator it = wearerInventories.iterator();
			while (it.hasNext())
			{
				WearerInventory wInv = (WearerInventory) it.next();
				loadProductFromList(wInv.getProduct());
				loadSizeDefinitionFromList(wInv.getSizeDefinition());
				loadFinishingMethodFromList(wInv.getFinishingMethod());
				showWarningMessage(proxyPL, logProcessing, "\t\t\tWearer: "
						+ wInv.getWearerEmployment().getWearer().getWearerNumber() + ", Employment Seq: "
						+ wInv.getWearerEmployment().getSequenceNumber() + ", Product: " + wInv.getProduct().getCode()
						+ ", Size Definition: " + wInv.getSizeDefinition().getCode() + ", Finishing Method: "
						+ wInv.getFinishingMethod().getCode());
			}
		}
		
		if (oldWInvLines != null && oldWInvLines.size() != 0)
		{
			boolean inactiveWIMessageGiven = false;
			Iterator it = oldWInvLines.iterator();
			while (it.hasNext())
			{
				WearerInventory wInv = (WearerInventory) it.next();
				//log and drop the inventory unless both it and its wearer are still active after the invoice date
				if((ABSUtil.compareSQLDates(wInv.getDateInActive(), invoiceDate) <= 0) || (ABSUtil.compareSQLDates(wInv.getWearerEmployment().getWearer().getDateInactive(), invoiceDate) <= 0))
				{
					loadProductFromList(wInv.getProduct());
					loadSizeDefinitionFromList(wInv.getSizeDefinition());
					loadFinishingMethodFromList(wInv.getFinishingMethod());
					
					// The heading is written once, before the first inactive line, and not at all
					// when no line is inactive.
					if(!inactiveWIMessageGiven)
					{
						showWarningMessage(proxyPL, logProcessing, "\t\tWARNING Wearer inventories (inactive) not found in product catalog:");
						inactiveWIMessageGiven = true;
					}
						showWarningMessage(proxyPL, logProcessing, "\t\t\tWearer: "
								+ wInv.getWearerEmployment().getWearer().getWearerNumber() + ", Employment Seq: "
								+ wInv.getWearerEmployment().getSequenceNumber() + ", Product: " + wInv.getProduct().getCode()
								+ ", Size Definition: " + wInv.getSizeDefinition().getCode() + ", Finishing Method: "
								+ wInv.getFinishingMethod().getCode());
						it.remove();	
				}
				
			}
			
			// This block re-checks the list because every line may have been removed as inactive
			// above.
			if(oldWInvLines != null && oldWInvLines.size() != 0)
			{
				boolean activeWIForReplacedItemsMessageGiven = false;
				it = oldWInvLines.iterator();
				while (it.hasNext())
				{
					WearerInventory wInv = (WearerInventory) it.next();
					loadProductFromList(wInv.getProduct());
					loadSizeDefinitionFromList(wInv.getSizeDefinition());
					loadFinishingMethodFromList(wInv.getFinishingMethod());
					
					if(!activeWIForReplacedItemsMessageGiven)
					{
						showWarningMessage(proxyPL, logProcessing, "\t\tWARNING Wearer inventories (active) not found in product catalog and have replaced items: ");
						activeWIForReplacedItemsMessageGiven = true;
					}
					showWarningMessage(proxyPL, logProcessing, "\t\t\tWearer: "
							+ wInv.getWearerEmployment().getWearer().getWearerNumber() + ", Employment Seq: "
							+ wInv.getWearerEmployment().getSequenceNumber() + ", Product: " + wInv.getProduct().getCode()
							+ ", Size Definition: " + wInv.getSizeDefinition().getCode() + ", Finishing Method: "
							+ wInv.getFinishingMethod().getCode() + ", no of replaced items: " + wInv.getCircInventory());
				}
			}
		}
	}
	
	
	private boolean isBilledOnDay(Customer customer, Date date) throws ServerArchipelException
	{
		//with garment delivery days and garmentInsuranceBillDay == 1 the garment billing days apply,
		//otherwise the linen billing days
		if( customer.getGarmentDeliveryDays().size() > 0 && garmentInsuranceBillDay == 1)
		{
			//customer is billed garment on date
			if(isFirstOfWeekBilledGarmentOnDate(date, customer))
			{
				//If the route stop doesn't exist, return false, otherwise true
				if(isRouteObligated)
				{
					// When isRouteObligated is set, a billing day counts only if a route stop
					// exists for this customer on that date and weekday. The -1 arguments are
					// passed through as given.
					if(pdRouteStop.checkIfExistsRouteStop(-1, (Date) date, -1, customer.getID(), ABSUtil.getABSDayOfWeek((Date)date)))
						return true;
					else
						return false;
				}
				else
					return true;
			}
			else
				return false;
		}
		else
		if(isFirstOfWeekBilledLinenOnDate(date, customer))
		{
			//If the route stop doesn't exist, return false, otherwise true
			if(isRouteObligated)
			{
				if(pdRouteStop.checkIfExistsRouteStop(-1, (Date) date, -1, customer.getID(), ABSUtil.getABSDayOfWeek((Date)date)))
					return true;
				else
					return false;
			}
			else
				return true;
		}
		else
			return false;
	}
		
private boolean isFirstDeliveryDayOfWeek(Customer customer, Date date) {
	int dayNo = ABSUtil.getABSDayOfWeek(date);
	// Only the first entry of the linen delivery days is compared with the weekday of the date. A
	// null or empty list gives false.
	if(customer.getLinenDeliveryDays() != null && customer.getLinenDeliveryDays().size() > 0 && ((DeliveryDay)customer.getLinenDeliveryDays().get(0)).getDayNumber() == dayNo )
		return true;
	else
	return false;
}
	}
