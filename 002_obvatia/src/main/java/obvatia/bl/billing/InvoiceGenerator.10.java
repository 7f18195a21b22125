package obvatia.bl.billing;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantService;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "prototype")
@Deprecated
public class InvoiceGenerator extends InvoiceGenerator_Rent {

	/************************** Direct invoices per stop, one invoice per invoice business unit of the collected data ****************************/

	private ArrayList processCustomerDirectInvoiceEU (ProxyCallbackProgressListener proxyPL, Customer customer,
			BusinessUnit invoiceBU, Date invoiceDate, RouteControl routeControl, Stop stop, RouteStop routeStop,
			InvoiceFrequency invoiceFrequency,
			ScheduledProcessLogFile logProcessing, ScheduledProcessLogFile logMissingPrices, ScheduledProcessLogFile logNotProcessedNotes, 
			ScheduledProcessLogFile logNotClosedBatches)
	throws ServerArchipelException, IOException {
		ArrayList generatedInvoicesPerStop = new ArrayList();

		boolean isDIRECTinvoiceGeneration = true;

		try {

			showMessage(proxyPL, logProcessing, "Process customer: " + customer.getNumber() 
					+ (customer.getSplitInvoices()==2?", invoice will be splitted on cost center":""));

			//direct invoicing uses invoice frequency 0
			customer.setInvoiceFrequency(new InvoiceFrequency(0L));

			actionsAfterSwitchingCustomer(proxyPL, logProcessing, customer);

			pdCustomer.lockAndGetUpdateInfo(customer);

			//get cost centers belonging to the customer
			//the last costCenter from the list is the default one
			ArrayList costCenters = pdCostCenter.getInfoCollection(customer.getID());
			CostCenter defaultCostCenter = null;
			if (costCenters == null || costCenters.size() == 0) {
				//do nothing
			} else {
				defaultCostCenter = (CostCenter)costCenters.get(costCenters.size() - 1);
			}

			//begin collect data
			ArrayList plpcLines = null;
			if (customer.isDirectInvDeliveries() && 
					(isInvoiceLineTypeDefined(2) || isInvoiceLineTypeDefined(5) || (isInvoiceLineTypeDefined(1) && hasBDE))) {
				//get products
				plpcLines = pdProductListPerCustomer.getPLPCToInvoice(customer, invoiceDate, plantLanguage.getID());
				//sort products
				Collections.sort(plpcLines, new AbstractInvoiceGenerator_OldMechanism.MyPLPCComparator());
				showDebugMessage(proxyPL, logProcessing, 1, "Number of PLPC lines=" + plpcLines.size());
			}

			ArrayList wcpcLines = null;
			if ((customer.isDirectInvCleanWeights() || 
					customer.isDirectInvSoilWeights()) && 
					(isInvoiceLineTypeDefined(4) || isInvoiceLineTypeDefined(3))) {
				wcpcLines = pdWeighingCategoryPerCustomer.getWCPCToInvoice(customer, invoiceDate);
				if (wcpcLines != null) {
					WeighingCategoryPerCustomer wcpc;
					for (Iterator it = wcpcLines.iterator(); it.hasNext();) {
						wcpc = (WeighingCategoryPerCustomer)it.next();
						updateStrDescription(wcpc.getWeighingCategory(), customer.getLanguage());
					}
				}
				showDebugMessage(proxyPL, logProcessing, 1, "Number of WCPC lines=" + (wcpcLines==null?0:wcpcLines.size()));
			}

			ArrayList deliveryNotes = null;
			if ((customer.isDirectInvDeliveries() || customer.isDirectInvCleanWeights()) && 
					(isInvoiceLineTypeDefined(2) || isInvoiceLineTypeDefined(4) || isInvoiceLineTypeDefined(5))) {
				deliveryNotes = findDeliveryNotesToInvoiceDirectEU(customer, routeControl, invoiceDate, invoiceBU);
				showDebugMessage(proxyPL, logProcessing, 1, "Number of Delivery Notes=" + deliveryNotes.size());

				prepareDeliveryNoteLines(proxyPL, logProcessing, plpcLines, deliveryNotes, true);
			}

			ArrayList cleanTickets = null;
			if (customer.isDirectInvCleanWeights() && isInvoiceLineTypeDefined(4)) {
				cleanTickets = findWeighingTicketsToInvoiceDirectEU(customer, false, invoiceDate, invoiceBU, isDIRECTinvoiceGeneration);
				showDebugMessage(proxyPL, logProcessing, 1, "Number of Clean Tickets=" + cleanTickets.size());
			}

			ArrayList soilTickets = null; 
			if (customer.isDirectInvSoilWeights() && isInvoiceLineTypeDefined(3)) {
				soilTickets = findWeighingTicketsToInvoiceDirectEU(customer, true, invoiceDate, invoiceBU, isDIRECTinvoiceGeneration);
				showDebugMessage(proxyPL, logProcessing, 1, "Number of Soil Tickets=" + soilTickets.size());
			}

			ArrayList salesAndCreditNotesLines = null;
			ArrayList salesAndCreditDeliveryNotesLines = null;

			if (hasTrade) {
				if (customer.isDirectInvSalesNotes() && isInvoiceLineTypeDefined(5)) {
					salesAndCreditDeliveryNotesLines = pdWorkOrderLine.getLinesToInvoiceForSalesOrder(invoiceBU, customer, routeControl.getRoute().getID(), 
							settingEmblemsOnSalesNote==1, null, null, null);
					showDebugMessage(proxyPL, logProcessing, 1, "Number of Sales or Credit Delivery Notes Lines=" + salesAndCreditDeliveryNotesLines.size());
				}
			} else {
				if (customer.isDirectInvSalesNotes() && isInvoiceLineTypeDefined(5)) {
					salesAndCreditNotesLines = pdWorkOrderLine.getLinesToInvoiceForSalesCreditNotes(invoiceBU, customer, 
							routeControl.getRoute().getID(), false, settingEmblemsOnSalesNote==1);
					showDebugMessage(proxyPL, logProcessing, 1, "Number of Sales or Credit Notes Lines=" + salesAndCreditNotesLines.size());
				}
			}

			//prepare all distinct business units taken from DNs, CWTs, SWTs, SCDNs, SCNs, sales orders
			ArrayList allInvoiceBU = new ArrayList();

			//divide delivery notes per invoice business unit
			HashMap deliveryNotesPerInvoiceBU = new HashMap();
			if(deliveryNotes != null)
			{
				PackingNote deliveryNote;
				for (Iterator itDN = deliveryNotes.iterator(); itDN.hasNext();) {
					deliveryNote = (PackingNote)itDN.next();
					BusinessUnit bu = deliveryNote.getInvoiceBU();
					ArrayList deliveryNotesOfInvoiceBU = (ArrayList)deliveryNotesPerInvoiceBU.get(bu);
					if(deliveryNotesOfInvoiceBU == null)
						deliveryNotesOfInvoiceBU = new ArrayList();
					deliveryNotesOfInvoiceBU.add(deliveryNote);
					deliveryNotesPerInvoiceBU.put(bu, deliveryNotesOfInvoiceBU);

					//compose list of business units which will be used for invoicing
					if (!allInvoiceBU.contains(bu))
						allInvoiceBU.add(bu);
				}
			}
			//split the cleaning tickets per business unit
			HashMap cleanTicketsPerInvoiceBU = new HashMap();
			if (cleanTickets != null) {
				WeighingTicket cleanTicket;
				for (Iterator itCT = cleanTickets.iterator(); itCT.hasNext();) {
					cleanTicket = (WeighingTicket)itCT.next();
					BusinessUnit bu = cleanTicket.getInvoiceBU();
					ArrayList cleanTicketsOfInvoiceBU = (ArrayList)cleanTicketsPerInvoiceBU.get(bu);
					if(cleanTicketsOfInvoiceBU == null)
						cleanTicketsOfInvoiceBU = new ArrayList();
					cleanTicketsOfInvoiceBU.add(cleanTicket);
					cleanTicketsPerInvoiceBU.put(bu, cleanTicketsOfInvoiceBU);

					//compose list of business units which will be used for invoicing
					if (!allInvoiceBU.contains(bu))
						allInvoiceBU.add(bu);
				}
			}
			//split the soil tickets per business unit
			HashMap soilTicketsPerInvoiceBU = new HashMap();
			if (soilTickets != null) {
				WeighingTicket soilTicket;
				for (Iterator itST = soilTickets.iterator(); itST.hasNext();) {
					soilTicket = (WeighingTicket)itST.next();
					BusinessUnit bu = soilTicket.getInvoiceBU();
					ArrayList soilTicketsOfInvoiceBU = (ArrayList)soilTicketsPerInvoiceBU.get(bu);
					if(soilTicketsOfInvoiceBU == null)
						soilTicketsOfInvoiceBU = new ArrayList();
					soilTicketsOfInvoiceBU.add(soilTicket);
					soilTicketsPerInvoiceBU.put(bu, soilTicketsOfInvoiceBU);

					//compose list of business units which will be used for invoicing
					if (!allInvoiceBU.contains(bu))
						allInvoiceBU.add(bu);
				}
			}
			//split the sales/credit notes lines per business unit
			HashMap salesNotesPerInvoiceBU = new HashMap();
			if (salesAndCreditNotesLines != null) {
				WorkOrderLine salesNote;
				for (Iterator itSN = salesAndCreditNotesLines.iterator(); itSN.hasNext();) {
					salesNote = (WorkOrderLine)itSN.next();
					BusinessUnit bu = salesNote.getWorkOrder().getInvoiceBusinessUnit();
					ArrayList salesNotesOfInvoiceBU = (ArrayList)salesNotesPerInvoiceBU.get(bu);
					if(salesNotesOfInvoiceBU == null)
						salesNotesOfInvoiceBU = new ArrayList();
					salesNotesOfInvoiceBU.add(salesNote);
					salesNotesPerInvoiceBU.put(bu, salesNotesOfInvoiceBU);

					//compose list of business units which will be used for invoicing
					if (!allInvoiceBU.contains(bu))
						allInvoiceBU.add(bu);
				}
			}

			//split the sales/credit delivery notes lines per invoice business unit
			HashMap salesOrdersPerInvoiceBU = new HashMap();
			if(salesAndCreditDeliveryNotesLines != null)
			{
				WorkOrderLine salesOrderLine;
				for (Iterator itSO = salesAndCreditDeliveryNotesLines.iterator(); itSO.hasNext();) {
					salesOrderLine = (WorkOrderLine)itSO.next();
					BusinessUnit bu = salesOrderLine.getWorkOrder().getInvoiceBusinessUnit();

					ArrayList salesOrdersOfInvoiceBU = (ArrayList)salesOrdersPerInvoiceBU.get(bu);
					if(salesOrdersOfInvoiceBU == null)
						salesOrdersOfInvoiceBU = new ArrayList();
					salesOrdersOfInvoiceBU.add(salesOrderLine);
					salesOrdersPerInvoiceBU.put(bu, salesOrdersOfInvoiceBU);

					//compose list of business units which will be used for invoicing
					if (!allInvoiceBU.contains(bu))
						allInvoiceBU.add(bu);
				}
			}
			if(!(allInvoiceBU.size()!=0 && allInvoiceBU.contains(invoiceBU)) && hasBDE && customer.isDirectInvDeliveries() && isInvoiceLineTypeDefined(1))
				allInvoiceBU.add(invoiceBU);

			//MAIN PROCESSING: loop for every business unit - create one or more invoice per customer
			for (Iterator it = allInvoiceBU.iterator(); it.hasNext();) {
				BusinessUnit bu = (BusinessUnit)it.next();
				if (bu.equals(invoiceBU)) {
					//the business unit collection and the business unit received for processing are related to the same business unit
					bu = invoiceBU;
				} else {
					//another business unit - load it instead of using the business unit received for processing
					pdBusinessUnit.loadInfo(bu);
				}

				try {
					//lock the invoice sequence of the business unit
					PlantService.lockBUSequence(bu, "SEQ_INVOICE");
					session.lock();

					//filter data belonging to the current business unit in order to process the invoicing for this customer for this specific business unit
					ArrayList deliveryNotesOfInvoiceBU = (ArrayList)deliveryNotesPerInvoiceBU.get(bu);
					ArrayList cleanTicketsOfInvoiceBU = (ArrayList)cleanTicketsPerInvoiceBU.get(bu);
					ArrayList soilTicketsOfInvoiceBU = (ArrayList)soilTicketsPerInvoiceBU.get(bu);
					ArrayList salesNotesOfInvoiceBU = (ArrayList)salesNotesPerInvoiceBU.get(bu);
					ArrayList salesOrdersOfInvoiceBU = (ArrayList)salesOrdersPerInvoiceBU.get(bu);

					//other data retrieval
					ArrayList sqMaxItemLines = null;
					ArrayList alreadyBilledQtyPerWeek = null;

					//useful deliveries start
					HashSet deliveryDates = null;
					if(isInvoiceLineTypeDefined(2) || isInvoiceLineTypeDefined(5))
						deliveryDates = getDistinctDeliveryDates(deliveryNotesOfInvoiceBU);
					//useful deliveries end

					ArrayList transferDeliveryNotes = new ArrayList();

					//INVOICE CREATION PROCESS
					//create an invoice for a specific customer
					InvoiceHeader invoiceHeader = createInvoiceHeader(customer, customer.getInvoiceAddress()!=null?customer.getInvoiceAddress():customer.getDebtor().getInvoiceAddress(), 
							invoiceFrequency, null, null, null, bu, 1, invoiceDate, invoiceDate, invoiceDate, null,
							customer.getInvoiceAddress()!=null?customer.getExtraname1():customer.getDebtor().getExtraname1(), 
									customer.getInvoiceAddress()!=null?customer.getExtraname2():customer.getDebtor().getExtraname2());
					invoiceHeader.setRouteControl(routeControl);
					invoiceHeader.setStop(stop);
					invoiceHeader.setRouteStop(routeStop);

					invoiceHeader.setStatus(statusFinalInvoice);

					//for the business unit of the customer if the module BDE is used create RENT lines

					if (bu.equals(invoiceBU)) {

						if(hasBDE && customer.isDirectInvDeliveries() && isInvoiceLineTypeDefined(1))
						{
							boolean billJustAdditionsForBDEMaxSQ = false;

							Date firstDayOfBillingPeriod = ABSUtil.getDateFirstDayOfWeek(invoiceHeader.getInvoiceDate());
							Date lastDayOffBillingPeriod = ABSUtil.getDateLastDayOfWeek(invoiceHeader.getInvoiceDate());

							previousIH = pdInvoiceHeader.getPreviousDirectOrPeriodicalInvoice(customer.getID(), invoiceHeader.getInvoiceDate());
							if(previousIH != null){
								if(previousIH.getInvoiceFrequency().getID() != 0L){
									//only if a periodically invoice was previously generated
									firstDayOfBillingPeriod = ABSUtil.getDatePlusDays(ABSUtil.getDateFirstDayOfWeek(previousIH.getEndDate()), 7);
								}
								else
								{
									if(previousIH.getInvoiceFrequency().getID() == 0L){
										int previousInvoiceYear = ABSUtil.getYearNumberOfWeek(previousIH.getInvoiceDate());
										int previousInvoiceWeek = ABSUtil.getWeekNumber(previousIH.getInvoiceDate());

										int crtInvoiceYear = ABSUtil.getYearNumberOfWeek(invoiceHeader.getInvoiceDate());
										int crtInvoiceWeek = ABSUtil.getWeekNumber(invoiceHeader.getInvoiceDate());

										if(previousInvoiceYear == crtInvoiceYear && previousInvoiceWeek == crtInvoiceWeek)
											billJustAdditionsForBDEMaxSQ = true; //same week
										else
										{
											if(previousInvoiceYear < crtInvoiceYear || previousInvoiceYear == crtInvoiceYear && previousInvoiceWeek<crtInvoiceWeek)
												firstDayOfBillingPeriod = ABSUtil.getDatePlusDays(ABSUtil.getDateFirstDayOfWeek(previousIH.getInvoiceDate()), 7);
										}
									}
								}
							}

							sqMaxItemLines = pdSQMaxItemInCirculation.getLinesToInvoiceForCustomer(invoiceHeader.getCustomer().getID(), 
									invoiceHeader.getInvoiceBusinessUnit().getID(), firstDayOfBillingPeriod, lastDayOffBillingPeriod);
							showDebugMessage(proxyPL, logProcessing, 1, "Number of SQMaxItemInCirculation Lines=" + sqMaxItemLines.size()
									+ " between  " + firstDayOfBillingPeriod + ", " + lastDayOffBillingPeriod);

							//invoiced in the same week already: take the quantities billed so far into account
							if(billJustAdditionsForBDEMaxSQ && sqMaxItemLines != null && sqMaxItemLines.size()>0)
								alreadyBilledQtyPerWeek = pdInvoiceLine.getCummulatedInvoiceLineInfo(invoiceHeader.getCustomer().getID(), invoiceHeader.getInvoiceDate());
						}

						if(hasBDE && customer.isDirectInvDeliveries() && isInvoiceLineTypeDefined(1))
						{
							showDebugMessage(proxyPL, logProcessing, 1, "Create RENT Invoice Lines");

							ArrayList helperDates = new ArrayList();
							helperDates.add(ABSUtil.getDateLastDayOfWeek(invoiceHeader.getInvoiceDate()));
							createRENTInvoiceLines(proxyPL, logProcessing, invoiceHeader, plpcLines, null, helperDates, null, null, null, null, sqMaxItemLines, null, 
									null, null, defaultCostCenter, null, null, null, 0, 0, 0, 0, null, null, null, null, 
									alreadyBilledQtyPerWeek, null, null, null);	
						}
					}

					//keep a temporary list of packing notes in order to keep packing notes lines as there are at the moment - WASH or SALES creation
					ArrayList deliveryNotesCopy = new ArrayList();
					if(deliveryNotesOfInvoiceBU != null)
					{
						PackingNote oldDN, dn;
						ArrayList pnLines = null;
						for (Iterator deliveryNotesIt = deliveryNotesOfInvoiceBU.iterator(); deliveryNotesIt.hasNext();) {
							oldDN = (PackingNote)deliveryNotesIt.next();
							dn = (PackingNote)oldDN.makeCopy();

							pnLines = oldDN.getAllPackingNoteLines();
							if(pnLines!=null)
								dn.setAllPackingNoteLines((ArrayList)pnLines.clone());

							deliveryNotesCopy.add(dn);
						}
					}

					if(isInvoiceLineTypeDefined(2) || isInvoiceLineTypeDefined(5))
					{
						showDebugMessage(proxyPL, logProcessing, 1, "Create WASH or SALES Invoice Lines");

						createWASHorSALESInvoiceLines(proxyPL, logProcessing, invoiceHeader, plpcLines, deliveryNotesOfInvoiceBU, null, null, defaultCostCenter, true, null, null);
					}

					ArrayList salesAndCreditNotesInvoiced = new ArrayList();

					ArrayList deliveryNotesForSales = null;

					if (customer.isDirectInvSalesNotes() && isInvoiceLineTypeDefined(5))
					{
						showDebugMessage(proxyPL, logProcessing, 1, "Create SALES Lines from Sales/Credit Notes");
						deliveryNotesForSales = createSALESInvoiceLinesFromWO(proxyPL, logProcessing, invoiceHeader, salesNotesOfInvoiceBU, salesAndCreditNotesInvoiced);
					}

					ArrayList gshForSalesOrderLinesInvoiced = new ArrayList();
					ArrayList gshForSalesOrderLineEmblemsInvoiced = new ArrayList();

					if(customer.isDirectInvSalesNotes() && hasTrade)
					{
						if(isInvoiceLineTypeDefined(5))
						{
							showDebugMessage(proxyPL, logProcessing, 1, "Create SALES Lines from Sales/Credit Delivery Notes");

							if(deliveryNotesForSales == null)
								deliveryNotesForSales = new ArrayList();

							deliveryNotesForSales.addAll(createSALESInvoiceLinesFromWO(proxyPL, logProcessing, invoiceHeader, salesOrdersOfInvoiceBU, 
									null, true, gshForSalesOrderLinesInvoiced, gshForSalesOrderLineEmblemsInvoiced, null));

							createSALESOrderDiscountInvoiceLines(proxyPL, logProcessing, invoiceHeader, salesOrdersOfInvoiceBU, 
									null, null, null);
						}

						if(isInvoiceLineTypeDefined(16))
							createSALESOrderPostageTransportCostInvoiceLines(proxyPL, logProcessing, invoiceHeader, salesOrdersOfInvoiceBU, 
									null, null);
					}

					if(isInvoiceLineTypeDefined(4))
					{
						showDebugMessage(proxyPL, logProcessing, 1, "Create CLEAN WEIGHT Lines");

						createWEIGHTInvoiceLines(proxyPL, logProcessing, invoiceHeader, wcpcLines, cleanTicketsOfInvoiceBU, deliveryNotesOfInvoiceBU, null,
								false, transferDeliveryNotes);
					}

					if(isInvoiceLineTypeDefined(3))
					{
						showDebugMessage(proxyPL, logProcessing, 1, "Create SOIL WEIGHT Lines");

						createWEIGHTInvoiceLines(proxyPL, logProcessing, invoiceHeader, wcpcLines, soilTicketsOfInvoiceBU, deliveryNotesOfInvoiceBU, null,
								true, transferDeliveryNotes);
					}

					//delivery dates without correction tickets, taken from the copied delivery notes
					HashMap deliveryDatesNoCorrTickets = null;
					if(deliveryNotesCopy!=null)
						deliveryDatesNoCorrTickets = getDistinctDeliveryDatesNoCorrTickets(deliveryNotesCopy);

					//add the delivery notes of the sales lines
					if(deliveryNotesForSales != null)
					{
						if(deliveryNotesOfInvoiceBU==null)
							deliveryNotesOfInvoiceBU = new ArrayList();
						deliveryNotesOfInvoiceBU.addAll(deliveryNotesForSales);
					}

					//create invoice only and only if it got lines
					if(invoiceHeader.getInvoiceLines() != null && invoiceHeader.getInvoiceLines().size() != 0)
					{
						//create invoices (also per cost center if the splitInvoice logic is used)
						generatedInvoicesPerStop = createInvoices(proxyPL, logProcessing, logMissingPrices, 1, invoiceHeader, costCenters, defaultCostCenter,
								deliveryNotesOfInvoiceBU, soilTicketsOfInvoiceBU, cleanTicketsOfInvoiceBU, null,
								null, null, null, null, 
								null, 
								null, null, null, null, 0, true, transferDeliveryNotes, deliveryDates, salesAndCreditNotesInvoiced, true, true, true,
								null, null, null, null, null, 
								null, null, null, null, null, null, null, false, 
								deliveryDatesNoCorrTickets, false, null, null, null, 
								false, true, 
								false, null, null, null, 
								gshForSalesOrderLinesInvoiced,
								gshForSalesOrderLineEmblemsInvoiced,
								null, 
								null
						);
					} else {
						Transaction.rollback();
						showMessage(proxyPL, logProcessing, res.getString("Customer") + " " + customer.getNumber() + ", " + 
								res.getString("no_invoice_created")+" "+" per business unit "+bu.getCode()+", "+res.getString("nothing_found_to"));
					}
				} finally {
					PlantService.unlockBUSequence(bu, "SEQ_INVOICE");
					session.unlock();
				}
			}

			showMessage(proxyPL, logProcessing, "\r\n");
			showMessage(proxyPL, logProcessing, "\r\n");

			checkNotProcessedNotes(logNotProcessedNotes, logNotClosedBatches, customer, invoiceBU, invoiceDate, 
					true, false, true);

		}catch(ProcessCancelledException pce)  {
			Transaction.rollback();

			throw (pce);

		} catch(ServerArchipelException ex) {
			Transaction.rollback();
			//errors on customer level
			showMessage(proxyPL, logProcessing, res.getString("Customer") + " " + customer.getNumber() + ", " + 
					res.getString("ERROR_") + ex.getOriginalMessage());
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error"));
		} catch(Exception ex) {
			Transaction.rollback();
			//errors on customer level
			showMessage(proxyPL, logProcessing, res.getString("Customer") + " " + customer.getNumber() + ", " + 
					res.getString("ERROR_") + ex.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error"));
		}
		return generatedInvoicesPerStop;
	}

}
