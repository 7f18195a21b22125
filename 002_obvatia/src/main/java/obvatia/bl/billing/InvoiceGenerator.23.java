package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.bl.pwb.ClientContactPerson;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.bl.pwb.ClientResident;
import obvatia.dal.Transaction;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
@Deprecated
public class InvoiceGenerator extends InvoiceGenerator_Rent {

	protected ArrayList batchesNotInvoiced;



	@SuppressWarnings("unchecked")
	private final InvoiceHeader processClient(ProxyCallbackProgressListener proxyPL, 
			Customer customer, BusinessUnit invoiceBU, Date invoiceDate,
			Date startDate, Date endDate, int invoiceType, ArrayList helperDates, ArrayList visitDates, int noOfDeliveries, 
			ArrayList custActivities, ScheduledProcessLogFile logProcessing, ScheduledProcessLogFile logMissingPrices, ScheduledProcessLogFile logNotProcessedNotes, 
			boolean tgForecastGen, Client client, ArrayList plpcLines, ArrayList wcpcLines, Cluster cluster, 
			ArrayList wPriceLists, ArrayList wDiscountLists, ArrayList clientDeliveryNotesPerClient, boolean generateRevenueInvoices, 
			CostCenter defaultCostCenter, InvoiceFrequency invoiceFrequency) throws Exception			
	{
		crtTemporarDummyID = 1;
		latestClientDeliveryNote = null;
		ClientContactPerson clientContactPerson = pdClientContactPerson.getContactPersonForType(client.getID(), -1);

		client.setCustomer(customer);
		client.setBillingInfo(new ClientBillingInfo(client.getID()));
		pdClientBillingInfo.loadInfo(client.getBillingInfo());
		pdClientInvoiceCategory.loadInfo(client.getBillingInfo().getInvoiceCategory());
		if (client.getBillingInfo() != null && client.getBillingInfo().getInvoiceCategory() != null &&
				client.getBillingInfo().getInvoiceCategory().getPaymentTerms() != null) {
			pdPaymentTerms.loadInfo(client.getBillingInfo().getInvoiceCategory().getPaymentTerms());
		}

		// Combine the client's and the contact person's e-mail, depending on who receives invoices by e-mail
		if (clientContactPerson != null) {
			String eMail = null;
			if (client.getBillingInfo().getSendInvoiceBy() == 1) {
				eMail = client.getEmail();
			}
			if (clientContactPerson.getSendInvoiceBy() == 1) {
				eMail = eMail != null && !eMail.isEmpty() ? eMail + ";" + clientContactPerson.getEmail() : clientContactPerson.getEmail();
			}
			clientContactPerson.setEmail(eMail);
		}
		
		int clientInvoiceType = 0 ;
		// Check client used for invoices direct
		if (clientDeliveryNotesPerClient != null) clientInvoiceType = 1;
		
		long clientCategoryID = -1;
		boolean hasRentLines = false;
		// create the invoice header for client
		InvoiceHeader invoiceHeader = createClientInvoiceHeader(customer, 
				customer.getInvoiceAddress() != null ? customer.getInvoiceAddress() :  customer.getDebtor().getInvoiceAddress(),
						invoiceFrequency != null ? invoiceFrequency: clientDeliveryNotesPerClient == null ? customer.getInvoiceFrequency() : new InvoiceFrequency(0L), 
								invoiceBU, invoiceType, startDate, endDate, invoiceDate,  
								customer.getInvoiceAddress() != null ? customer.getExtraname1() : customer.getDebtor().getExtraname1(), 
										customer.getInvoiceAddress() != null ? customer.getExtraname2() : customer.getDebtor().getExtraname2(), clientContactPerson, client, 
										cluster, generateRevenueInvoices,clientInvoiceType);

		ArrayList cdnHeaders = null;
		ArrayList cdnLines = null;
		ArrayList printResidentialLabelLines = null;
		ArrayList cDelNotesForLabels = new ArrayList();
		ArrayList cDelNotesForCustomerSpCharges = new ArrayList();
		HashMap clientRentAdjustmentLines = null;
		customerIsCappedClientInvoice = hasCappedClientInvoices || hasResidentialFlatRate;
		if (!customerIsCappedClientInvoice) {

			boolean isInvoicingLabels = client.getBillingInfo().getInvoiceCategory().getInvoiceLabels() == 1 ? true : false;
			boolean isInvoicingWeight = client.getBillingInfo().getInvoiceCategory().getInvoiceWeight() == 1 ? true : false;
			// delivery notes
			if (isInvoiceLineTypeDefined(3) || isInvoiceLineTypeDefined(27)) {
				if (clientDeliveryNotesPerClient != null ){
					cdnHeaders = pdClientDeliveryNote.getNotInvoicedClientDelNotesDirect( clientDeliveryNotesPerClient, tgForecastGen);
				}else {
					cdnHeaders = pdClientDeliveryNote.getNotInvoicedClientDelNotes(checkInvoicedBU ? invoiceBU.getID(): -1, customer.getID(), client.getID(), startDate, endDate, 1, tgForecastGen);
				}

				showDebugMessage(proxyPL, logProcessing, 1, "Number of client delivery notes =" + cdnHeaders.size());
			}

			// delivery note lines
			if (isInvoiceLineTypeDefined(26)	|| isInvoiceLineTypeDefined(5)) {
				if (clientDeliveryNotesPerClient != null ){
					cdnLines = pdClientDeliveryNoteLine.getNotInvoicedLinesDirect( clientDeliveryNotesPerClient, tgForecastGen );
				}else {
					cdnLines = pdClientDeliveryNoteLine.getNotInvoicedLines( checkInvoicedBU ? invoiceBU.getID() : -1, customer.getID(), client.getID(), startDate, endDate, tgForecastGen, clientInvoicedBasedOn);
				}
				
				showDebugMessage(proxyPL, logProcessing, 1, "Number of client delivery note lines =" + cdnLines.size());
			}

			if (cdnLines != null && (isInvoiceLineTypeDefined(27) || isInvoiceLineTypeDefined(16))) {
				Iterator it = cdnLines.iterator();
				while (it.hasNext()) {
					ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine) it.next();
					if (!cDelNotesForLabels.contains(cdnl.getClientDeliveryNote()) && isInvoicingLabels)
						cDelNotesForLabels.add(cdnl.getClientDeliveryNote());

					if (cdnl.getClientDeliveryNote().getClient().getBillingInfo().getInvoiceCategory().getInvoiceTo() != 0 && !cDelNotesForCustomerSpCharges.contains(cdnl.getClientDeliveryNote()))
						cDelNotesForCustomerSpCharges.add(cdnl.getClientDeliveryNote());
				}
			}

			if (cdnHeaders != null) {
				Iterator it = cdnHeaders.iterator();
				while (it.hasNext()) {
					ClientDeliveryNote cdn = (ClientDeliveryNote) it.next();

					if (cdn.getWeighingCategory() == null || !isInvoiceLineTypeDefined(3) || !isInvoicingWeight) {
						it.remove();
						if (latestClientDeliveryNote == null) {
							latestClientDeliveryNote = cdn;
						}
					}

					if (isInvoiceLineTypeDefined(27) && !cDelNotesForLabels.contains(cdn) && isInvoicingLabels)
						cDelNotesForLabels.add(cdn);
				}
			}

		} else {
			if (client instanceof ClientResident) {
				ClientResident cr = (ClientResident) client;
				if (cr.getClientCategory() != null) {
					clientCategoryID = cr.getClientCategory().getID();
				}
			}

			Boolean[] usedForOptionSelected = pdClientCategory.getAllUsedForOptionSelectedPerClientCategory(customer.getID(), clientCategoryID, false);

			if (isInvoiceLineTypeDefined(3) || isInvoiceLineTypeDefined(27)) {
				if (clientDeliveryNotesPerClient != null ){
					cdnHeaders = pdClientDeliveryNote.getNotInvoicedClientDelNotesDirect( clientDeliveryNotesPerClient, tgForecastGen);
				}else {
					cdnHeaders = pdClientDeliveryNote.getNotInvoicedClientDelNotesForCappedClient(checkInvoicedBU ? invoiceBU.getID(): -1, customer.getID(), client.getID(), startDate, endDate, tgForecastGen,false);
				}

				cDelNotesForLabels = pdClientDeliveryNote.getNotInvoicedClientDelNotesForCappedClient(checkInvoicedBU ? invoiceBU.getID(): -1, customer.getID(), client.getID(), startDate, endDate, false,true);
				showDebugMessage(proxyPL, logProcessing, 1, "Number of client delivery notes =" + cdnHeaders.size());
			}

			if (isInvoiceLineTypeDefined(26) || isInvoiceLineTypeDefined(5)) {
				if (clientDeliveryNotesPerClient != null ){
					cdnLines = pdClientDeliveryNoteLine.getNotInvoicedLinesDirect( clientDeliveryNotesPerClient, tgForecastGen );
				}else {
					cdnLines = pdClientDeliveryNoteLine.getNotInvoicedLinesForCappedClient(checkInvoicedBU ? invoiceBU.getID() : -1, customer.getID(), client.getID(), startDate, endDate, tgForecastGen, clientInvoicedBasedOn);
				}
				showDebugMessage(proxyPL, logProcessing, 1, "Number of client delivery note lines =" + cdnLines.size());
			}

			if (cdnLines != null && (isInvoiceLineTypeDefined(27) || isInvoiceLineTypeDefined(16))) {
				Iterator it = cdnLines.iterator();
				while (it.hasNext()) {
					ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine) it.next();
					if (!cDelNotesForLabels.contains(cdnl.getClientDeliveryNote()) && usedForOptionSelected != null && usedForOptionSelected[2] != null) {
						cDelNotesForLabels.add(cdnl.getClientDeliveryNote());
					}

					if (!cDelNotesForCustomerSpCharges.contains(cdnl.getClientDeliveryNote()))
						cDelNotesForCustomerSpCharges.add(cdnl.getClientDeliveryNote());
				}
			}

			if (cdnHeaders != null) {
				Iterator it = cdnHeaders.iterator();
				while (it.hasNext()) {
					ClientDeliveryNote cdn = (ClientDeliveryNote) it.next();

					if (cdn.getWeighingCategory() == null || !isInvoiceLineTypeDefined(3)) {
						it.remove();
						if (latestClientDeliveryNote == null) {
							latestClientDeliveryNote = cdn;
						}
					}

					if (isInvoiceLineTypeDefined(27) && !cDelNotesForLabels.contains(cdn) && usedForOptionSelected != null
							&& usedForOptionSelected[2] != null)
						cDelNotesForLabels.add(cdn);
					if (isInvoiceLineTypeDefined(16) && !cDelNotesForCustomerSpCharges.contains(cdn)) {
						cDelNotesForCustomerSpCharges.add(cdn);
					}
				}
			}
		}

		// Residential label print
		if (isInvoiceLineTypeDefined(27) ) {
			printResidentialLabelLines = pdPrintQueueResidential.getLinesToInvoice(checkInvoicedBU ? invoiceBU : null, cDelNotesForLabels, tgForecastGen);
			showDebugMessage(proxyPL, logProcessing, 1, "Number of print residential label lines =" + printResidentialLabelLines.size());
		}

		// Client Del Note Special Charges
		ArrayList clientDelNoteSpCharges = null;
		if (cdnLines != null && isInvoiceLineTypeDefined(16)) {
			clientDelNoteSpCharges = pdClientDeliveryNoteSpecCharge.getLinesToInvoice(checkInvoicedBU ? invoiceBU : null, cDelNotesForCustomerSpCharges, tgForecastGen,
					1);
			showDebugMessage(proxyPL, logProcessing, 1, "Number of client del note sp charge lines =" + clientDelNoteSpCharges.size());
		}

		// Client Invoice Category Special Charges
		ArrayList spChargesPerInvCategory = null;
		if (isInvoiceLineTypeDefined(16)) {
			spChargesPerInvCategory = pdClientInvoiceCategoryCharge.getLinesToInvoice(client.getBillingInfo().getInvoiceCategory().getID());
			showDebugMessage(proxyPL, logProcessing, 1, "Number of sp charge defined per invoice category =" + spChargesPerInvCategory.size());
		}

		if ((hasCappedClientInvoices || hasResidentialFlatRate) && ((cdnHeaders != null && cdnHeaders.size() > 0 && isInvoiceLineTypeDefined(3)) ||
				(cdnLines != null && cdnLines.size() > 0 && (isInvoiceLineTypeDefined(26) ||
						isInvoiceLineTypeDefined(5))) || (printResidentialLabelLines != null && printResidentialLabelLines.size() > 0 && isInvoiceLineTypeDefined(27)) || clientRentAdjustmentLines != null)) {

			allInventoryCategory = pdInventoryCategoryProduct.getAllInventoryCategoryUseForInvoicingPerCustomer(customer.getID(), customer.getCountry().getID());
		}

		ArrayList processedCDNLines = new ArrayList();
		ArrayList processedCDNHeaders = new ArrayList();

		// Rent Adjustments
		if (hasPWBRent && customer.getCustomerResidentialSettings() != null && customer.getCustomerResidentialSettings().getRentForClients() == 1
				&& isInvoiceLineTypeDefined(30) && client.getBillingInfo().getInvoiceCategory().getInvoiceTo() != 0) {
			Date lastClientRentdate = startDate;
			if (invoiceType == 4) {
				lastClientRentdate = ABSUtil.getDatePlusDays(pdClient.getLastClientRentdate(client.getID()), 1);
			}

			if (ABSUtil.compareSQLDates(lastClientRentdate, endDate) < 0) {
				clientRentAdjustmentLines = pdClientRentAdjustment.getClientRentAdjustmentsForInvoicePerPSFMYearWeek(-1, client.getID(), startDate, endDate, invoiceHeader.getCustomer().getID(),
						invoiceHeader.getEndDate());
			}
		}

		if ((hasCappedClientInvoices || hasResidentialFlatRate) && allInventoryCategory == null && ((cdnHeaders != null && cdnHeaders.size() > 0 && isInvoiceLineTypeDefined(3)) ||
				(cdnLines != null && cdnLines.size() > 0 && (isInvoiceLineTypeDefined(26) ||
						isInvoiceLineTypeDefined(5))) || (printResidentialLabelLines != null && printResidentialLabelLines.size() > 0 && isInvoiceLineTypeDefined(27)) || clientRentAdjustmentLines != null)) {
			allInventoryCategory = pdInventoryCategoryProduct.getAllInventoryCategoryUseForInvoicingPerCustomer(customer.getID(), customer.getCountry().getID());
		}

		if (clientRentAdjustmentLines != null) {
			showDebugMessage(proxyPL, logProcessing, 1, "Create RESIDENTIAL RENT Lines");

			createRESIDENTIAL_RENTInvoiceLines(proxyPL, logProcessing, invoiceHeader, client, clientRentAdjustmentLines, clientCategoryID);
			hasRentLines = true;
		}

		if (cdnHeaders != null && cdnHeaders.size() > 0 && isInvoiceLineTypeDefined(3)) {
			showDebugMessage(proxyPL, logProcessing, 1, "Create SOIL WEIGHT Lines");
			createRESIDENTIAL_WEIGHTInvoiceLines(proxyPL, logProcessing, invoiceHeader, wcpcLines, cdnHeaders, processedCDNHeaders, clientCategoryID);
		}

		if (cdnLines != null && cdnLines.size() != 0 && isInvoiceLineTypeDefined(26)) {
			showDebugMessage(proxyPL, logProcessing, 1, "Create RESIDENTIAL WASH Invoice Lines");
			createRESIDENTIAL_WASH_Client_InvoiceLines(proxyPL, logProcessing, invoiceHeader, plpcLines, cdnLines, processedCDNLines, wPriceLists, wDiscountLists, custActivities, clientCategoryID);
		}

		if (cdnLines != null && cdnLines.size() != 0 && isInvoiceLineTypeDefined(5)) {
			showDebugMessage(proxyPL, logProcessing, 1, "Create SALES Invoice Lines");
			createSALES_Client_InvoiceLines(proxyPL, logProcessing, invoiceHeader, plpcLines, cdnLines, processedCDNLines, wPriceLists, wDiscountLists, custActivities, clientCategoryID);
		}

		ArrayList processedLabelResidential = new ArrayList();
		if (printResidentialLabelLines != null && printResidentialLabelLines.size() != 0 && isInvoiceLineTypeDefined(27)) {
			showDebugMessage(proxyPL, logProcessing, 1, "Create RESIDENTIAL LABEL Invoice Lines");
			createRESIDENTIAL_LABELInvoiceLines(proxyPL, logProcessing, invoiceHeader, printResidentialLabelLines, processedLabelResidential, clientCategoryID);
		}

		if (clientDelNoteSpCharges != null && clientDelNoteSpCharges.size() != 0 && isInvoiceLineTypeDefined(16)) {
			showDebugMessage(proxyPL, logProcessing, 1, "Create SPECIAL CHARGES Invoice Lines based on ClientDeliveryNotes");
			createRESIDENTIAL_SPECIAL_Client_InvoiceLines(proxyPL, logProcessing, invoiceHeader, clientDelNoteSpCharges);
		}

		if (spChargesPerInvCategory != null && spChargesPerInvCategory.size() > 0 && isInvoiceLineTypeDefined(16) && invoiceHeader.getInvoiceLines() != null && invoiceHeader.getInvoiceLines().size() != 0) {
			showDebugMessage(proxyPL, logProcessing, 1, "Create SPECIAL CHARGES Invoice Lines defined per Invoice Category");
			if (hasWeekStatistics && defaultCostCenter != null) {
				createRESIDENTIAL_SPECIAL_ClientInvCateg_InvoiceLines(proxyPL, logProcessing, invoiceHeader, spChargesPerInvCategory, defaultCostCenter);
			} else {
				createRESIDENTIAL_SPECIAL_ClientInvCateg_InvoiceLines(proxyPL, logProcessing, invoiceHeader, spChargesPerInvCategory);
			}
		}

		if (tgForecastGen)
			return invoiceHeader;

		// check if we have any invoice lines
		if ((latestClientDeliveryNote == null && !hasRentLines && cDelNotesForLabels == null)
				|| invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().size() == 0) 
		{
			Transaction.rollback();
			showMessage(proxyPL, logProcessing, res.getString("msgClient") + " " + client.getClientNumber() + ", " + res.getString("no_invoice_created")
					+ ", " + res.getString("nothing_found_to"));
			return null;
		}

		if (clientDeliveryNotesPerClient != null)
			invoiceHeader.setStatus(statusFinalInvoice);

		fillClientInvoiceHeaderInfo(invoiceHeader, latestClientDeliveryNote, client, customer, clientContactPerson);

		// save the created invoice
		createInvoiceForClient(proxyPL, logProcessing, logMissingPrices, invoiceType, invoiceHeader, true,true, true, processedCDNHeaders, processedCDNLines, processedLabelResidential, clientDelNoteSpCharges, generateRevenueInvoices, defaultCostCenter);
		if (clientDeliveryNotesPerClient != null) {
			if (!finalizeDirectInvoiceEU(proxyPL, logProcessing, invoiceHeader, true)) {
				if (batchesNotInvoiced == null)
					batchesNotInvoiced = new ArrayList();
				for (int i = 0; i < clientDeliveryNotesPerClient.size(); i++) {
					ClientDeliveryNote cdn = (ClientDeliveryNote)clientDeliveryNotesPerClient.get(i);
					if (!batchesNotInvoiced.contains(cdn.getBatch()))
						batchesNotInvoiced.add(cdn.getBatch());
				}
				Transaction.rollback();
				return null;
			}
		}

		Transaction.commit();

		showMessage(proxyPL, logProcessing, res.getString("msgInvCreatedClient") + " " + invoiceHeader.getInvoiceHeaderClient().getClient().getClientNumber() +
				", " + res.getString("invoice_amount") + " " + invoiceHeader.getPreBilledAmount() + ".");

		showMessage(proxyPL, logProcessing, "\r\n");
		showMessage(proxyPL, logProcessing, "\r\n");
		noOfInvoicesGenerated += 1;
		generatedAmount += invoiceHeader.getPreBilledAmount();
		cdnHeaders = null;
		cdnLines = null;
		printResidentialLabelLines = null;
		processedCDNLines = null;
		clientDelNoteSpCharges = null;

		return invoiceHeader;

	}

}
