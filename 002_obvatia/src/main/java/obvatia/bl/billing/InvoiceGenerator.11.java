package obvatia.bl.billing;
import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.bl.applicationaccess.PrintQueueResidentialItem;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.CostCenterGroup;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerDownPaymentInvLine;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.OnSiteInventoryAdjustment;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.delivery.WeighingTicketLine;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.garment.SQLease;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInventoryCredit;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.bl.pwb.ClientDeliveryNoteSpecCharge;
import obvatia.bl.scan.EmblemHistory;
import obvatia.bl.scan.IssueHistory;
import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.bl.scan.RepairHistory;
import obvatia.bl.scan.UniqueItemLoss;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
@Deprecated
public class InvoiceGenerator extends InvoiceGenerator_Rent {


	protected Set activitiesNotInvoiced = null;
	private ArrayList createInvoices(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, ScheduledProcessLogFile logMissingPrices, int invoiceType, 
			InvoiceHeader invoiceHeader, ArrayList<CostCenter> costCenters, CostCenter defaultCostCenter, ArrayList deliveryNotes,
			ArrayList soilTickets, ArrayList cleanTickets, ArrayList salesHistoryLines, ArrayList repairLines, ArrayList outOfCircLines,
			ArrayList restockingLines, ArrayList issueLines, ArrayList miscLines, ArrayList sqLeaseItemsLines,  ArrayList sqStockChargeLines,
			ArrayList printLabelLines, ArrayList helperDates, int noOfDeliveries, boolean direct, ArrayList transferDeliveryNotes, HashSet deliveryDates,
			ArrayList salesAndCreditNotesInvoiced, boolean createSpecialChargeLines, boolean createMinInvAmountLines, 
			boolean createTaxInvoiceLines, ArrayList processedWINVLines,ArrayList processedWINVCredits, ArrayList financeCharges, 
			ArrayList cdNotes, ArrayList processedCDNLines, ArrayList printResidentialLabelLines, ArrayList deliveryNotesCopy, ArrayList visitDates, ArrayList processedWINVLinesR,
			ArrayList processedDecreaseWINV, ArrayList clientDelNoteSpCharges, ArrayList emblemHistories, boolean alwaysAttachTaxes, HashMap deliveryDatesNoCorrTickets, boolean simulationJob,
			ArrayList custActivitiesGroups, ArrayList onSiteInventory, Boolean isEndOfYearInvoicing, boolean createTransactions,boolean settingStoreTestInvoiceJob, boolean  generateRevenueInvoices, 
			HashMap uiLossCredit, ScheduledProcessLogFile logFinalization, InvoiceFinalization invoiceFinalization, ArrayList gshForSalesOrderLinesInvoiced, ArrayList gshForSalesOrderLineEmblemsInvoiced,
			ArrayList deliveryNotesWithoutLines, ArrayList<CustomerDownPaymentInvLine> allCdpInvLines) throws ServerArchipelException, IOException {

		ArrayList generatedInvoices = new ArrayList();

		if (invoiceHeader.getNextPeriodStartDate() != null && invoiceHeader.getCustomer().getRentPeriod() == 1){
			//Remove the negative product lines of sub type 8

			if (invoiceHeader.getInvoiceLines() != null && invoiceHeader.getInvoiceLines().size() > 0) {
				Iterator lines = invoiceHeader.getInvoiceLines().iterator();

				while (lines.hasNext()) {
					final InvoiceLine line = (InvoiceLine)lines.next();

					if (line instanceof InvoiceLineProduct && line.getInvoiceLineSubType() == 8 && line.getBilledQty() < 0){

						//look for a positive line of the same sub type, product and size with another finishing method

						Iterator otherLines = invoiceHeader.getInvoiceLines().iterator();

						while (otherLines.hasNext()){
							final InvoiceLine otherLine = (InvoiceLine) otherLines.next();

							if (otherLine instanceof InvoiceLineProduct && otherLine.getInvoiceLineSubType() == 8 && otherLine.getBilledQty() > 0){
								//Check if product and sizedefinition match
								InvoiceLineProduct il = (InvoiceLineProduct) line;
								InvoiceLineProduct il2 = (InvoiceLineProduct) otherLine;

								if ( il.getProduct().getID() == il2.getProduct().getID() && il.getSizeDefinition().getID() == il2.getSizeDefinition().getID()
										&& il.getFinishingMethod().getID() != il2.getFinishingMethod().getID() ) {

									//Delete only when same quantities
									if (il.getBilledQty() * -1 == il2.getBilledQty()) {
										il2.setDbFlag('D');
									}
									break;
								}

							}
						}

						line.setDbFlag('D');

					}

				}

			}

			if (invoiceHeader.getInvoiceLines() != null){
				final Iterator lines = invoiceHeader.getInvoiceLines().iterator();
				while (lines.hasNext()) {
					final InvoiceLine line = (InvoiceLine)lines.next();
					if ('D' == line.getDbFlag()){
						lines.remove();
					}
				}
			}

		}

		final boolean isInvoicePerActivity = invoiceHeader.getCustomer().isSplitInvoicesPerActivity() && hasInvoicePerActivity;
		lastInvoicedCostCenter = null;

		if (invoiceHeader.getSplitLevel() == 4) {
			ArrayList<CostCenterGroup> costCenterGroups = 
					pdCostCenterGroup.getInfoCollection(invoiceHeader.getCustomer().getID());
			for (Iterator it = costCenterGroups.iterator(); it.hasNext();) {
				Iterator activityGroupIt = null;
				if(isInvoicePerActivity){
					activityGroupIt = custActivitiesGroups != null ? custActivitiesGroups.iterator() : null ;
				}
				CostCenterGroup costCenterGroup = (CostCenterGroup) it.next();

				do{

					ArrayList activityGroup = isInvoicePerActivity ? (activityGroupIt != null ? (ArrayList)activityGroupIt.next() : null) : null;
					boolean isIncludeNotActivityRelated = isInvoicePerActivity ? verifyIncludeNotActivityRelated(proxyPL, logProcessing, activityGroup) : true;

					ArrayList ccCDNLines = new ArrayList();
					ArrayList ccCDNotes = new ArrayList();
					ArrayList ccCdpInvLines = new ArrayList();
					final ArrayList ccPrintResidentialLabelLines = new ArrayList();
					final ArrayList ccClientDelNoteSpCharges = new ArrayList();


					ArrayList ccSoilTickets = null;
					ArrayList ccCleanTickets = null;

					final ArrayList ccMiscellaneousChargeLines = new ArrayList();

					invoiceHeader.setCustomerActivitiesInvoiced(activityGroup);
					if(activityGroup != null && activityGroup.size() == 1 && ((CustomerActivities)activityGroup.get(0)).isSeparateInvoice()){
						invoiceHeader.setActivityReference(((CustomerActivities)activityGroup.get(0)).getActivityReference());
					}else{
						invoiceHeader.setActivityReference(null);
					}

					final InvoiceHeader ccIH = (InvoiceHeader) invoiceHeader.makeCopy();
					if (costCenterGroup.getInvoiceAddress() != null) {
						ccIH.setAddress(costCenterGroup.getInvoiceAddress());
					}
					if (costCenterGroup.getContactPerson() != null) {
						ccIH.setContactPerson(costCenterGroup.getContactPerson());
					}
					ccIH.setSplitUpCode(costCenterGroup.getCode());
					ccIH.setSplitUpDesc(costCenterGroup.getDescription());
					ccIH.setInvoiceLines(new ArrayList());
					if (invoiceHeader.getInvoiceLines() != null) {
						Iterator itLines = invoiceHeader.getInvoiceLines().iterator();
						while (itLines.hasNext()) {
							// for each invoice line, check if the are some CCI lines part of this group
							InvoiceLine invoiceLine = (InvoiceLine) itLines.next();
							ArrayList<CostCenterInvoiceLine> costCenterGroupInvoiceLines = getCostCenterGroupInvoiceLines(
									invoiceLine.getAllCostCenterInvoiceLines(), costCenterGroup, costCenters);

							ArrayList<InvoiceLineActivity> invoiceLineActivity_costCenterGroup = getInvoiceLineActivity_CostCenterGroup(
									invoiceLine.getAllInvoiceLineActivities(), costCenterGroup, costCenters);

							boolean isSoil = invoiceLine.getInvoiceLineType().getType() == 3 || invoiceLine.getInvoiceLineType().getType() == 4;
							boolean isResVal = invoiceLine.getInvoiceLineType().getType() == 10;
							boolean isEmblem = invoiceLine.getInvoiceLineType().getType() == 12;
							boolean isEmblemRent = invoiceLine.getInvoiceLineType().getType() == 19;
							boolean isRepair = invoiceLine.getInvoiceLineType().getType() == 6;
							boolean isMiscellaneousCharge = invoiceLine.getInvoiceLineType().getType() == 15;
							boolean isInvoiceLineTypeToBeAdded = invoiceLine.getInvoiceLineType().getType() == 20|| 
																 invoiceLine.getInvoiceLineType().getType() == 21 || 
																 invoiceLine.getInvoiceLineType().getType() == 16;

							boolean isAlreadyAdded = false;
							if (costCenterGroupInvoiceLines.size() > 0) {
								/*
								 *  We will attach to this invoice header one invoice line
								 *  with all CCI lines related to the group.
								 *  We have to recompute the billed qties,
								 *  delivered qties and amount (they are denormalized now)
								 */
								InvoiceLine ccIL = (InvoiceLine) invoiceLine.makeCopy();
								ccIL.setAllCostCenterInvoiceLines(costCenterGroupInvoiceLines);
								ArrayList<CostCenterReport> costCenterReportLinesForGroup = getCostCenterGroupReportLines(invoiceLine.getAllCostCenterReportLines(), costCenterGroup, costCenters);
								ccIL.setAllCostCenterReportLines(costCenterReportLinesForGroup);
								ccIL.setInvoiceHeader(ccIH);
								ccIL.setAllInvoiceLineActivities(invoiceLineActivity_costCenterGroup);
								double billedQty = 0;
								double deliveredQty = 0;
								double amount = 0;
								for (CostCenterInvoiceLine cci : costCenterGroupInvoiceLines) {
									billedQty += cci.getQuantity();
									deliveredQty += cci.getDeliveredQuantity();
									amount += cci.getAmount();
								}
								if (ccIL instanceof InvoiceLineProduct) {
									final InvoiceLineProduct ilp = (InvoiceLineProduct) ccIL;
									ilp.setBilledQty(billedQty);
									ilp.setDeliveredQty(deliveredQty);
									ilp.setAmount(ABSUtil.round(amount,
											invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
									((InvoiceLineProduct) invoiceLine).setSetNewInvoiceLineProduct(ilp);
									if(isInvoicePerActivity){
										if((!isSoil && ilp.getProductGroup() != null && findValueInArray(ilp.getProductGroup().getActivity(), activityGroup)) || (isSoil && ilp.getWeighingCategory() != null && findValueInArray(ilp.getWeighingCategory().getActivity(), activityGroup))){
											if(ccIH.getInvoiceLines() == null){
												ccIH.setInvoiceLines(new ArrayList());
											}
											ccIH.getInvoiceLines().add(ccIL);
											isAlreadyAdded = true;
										}

										if((isEmblemRent || isRepair) && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)){
											if(ccIH.getInvoiceLines() == null){
												ccIH.setInvoiceLines(new ArrayList());
											}
											ccIH.getInvoiceLines().add(ccIL);
										}
									}else{
										if(ccIH.getInvoiceLines() == null){
											ccIH.setInvoiceLines(new ArrayList());
										}
										if(isResVal){  
											//check to not add 2 residual value lines in rental invoice
											if (!residualValueLineAlreadyExists(ccIL,ccIH.getInvoiceLines())){
												ccIH.getInvoiceLines().add(ccIL);
											}
										} else {
											ccIH.getInvoiceLines().add(ccIL);
										}
										isAlreadyAdded = true;
									}
								}else {
									if(isIncludeNotActivityRelated 
											|| isInvoiceLineTypeToBeAdded
											|| ((isEmblem || isRepair || isMiscellaneousCharge) && invoiceHeader.getNextPeriodStartDate() == null)){
										if(ccIH.getInvoiceLines() == null){
											ccIH.setInvoiceLines(new ArrayList());
										}
										ccIH.getInvoiceLines().add(ccIL);
										isAlreadyAdded = true;
										final InvoiceLineVarious ilv = (InvoiceLineVarious) ccIL;
										if(ilv.getInvoiceLineType().getType() == 12){
											ilv.setBilledQty(billedQty);
										}
										ilv.setOverAmount(billedQty);
										ilv.setAmount(ABSUtil.round(amount,invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
									}

									if (hasSERVICECOSTS && invoiceLine.getInvoiceLineType().getType() == 28 && !isAlreadyAdded) {
										if(ccIH.getInvoiceLines() == null){
											ccIH.setInvoiceLines(new ArrayList());
										}
										ccIH.getInvoiceLines().add(ccIL);
									}
								}

								if(isResVal && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated) && !isAlreadyAdded){
									if(ccIH.getInvoiceLines() == null){
										ccIH.setInvoiceLines(new ArrayList());
									}
									ccIH.getInvoiceLines().add(ccIL);
								}

								if(processedCDNLines != null && ccIH.getInvoiceLines().contains(ccIL)){
									final Iterator itemIt = processedCDNLines.iterator();
									while(itemIt.hasNext()){
										ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine)itemIt.next();
										if(costCenterBelongsToGroup(costCenters, cdnl.getCostCenter(),costCenterGroup.getID()) && cdnl.getInvoiceLine().getTemporarDummyID() == invoiceLine.getTemporarDummyID()){
											itemIt.remove();
											cdnl.setInvoiceLine(ccIL);
											ccCDNLines.add(cdnl);
										}
									}
								}

								if(cdNotes != null && ccIH.getInvoiceLines().contains(ccIL)){
									final Iterator itemIt = cdNotes.iterator();
									while(itemIt.hasNext()){
										ClientDeliveryNote cdn = (ClientDeliveryNote)itemIt.next();
										if(costCenterBelongsToGroup(costCenters, cdn.getCostCenter(),costCenterGroup.getID()) && cdn.getInvoiceLine() != null && cdn.getInvoiceLine().getTemporarDummyID() == invoiceLine.getTemporarDummyID()){
											itemIt.remove();
											cdn.setInvoiceLine(ccIL);
											ccCDNotes.add(cdn);
										}
									}
								}
								if(printResidentialLabelLines != null && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)){
									final Iterator itemIt = printResidentialLabelLines.iterator();
									while(itemIt.hasNext()){
										PrintQueueResidentialItem pqri = (PrintQueueResidentialItem)itemIt.next();
										if(costCenterBelongsToGroup(costCenters, pqri.getCostCenter(),costCenterGroup.getID()) && pqri.getInvoiceLine().getTemporarDummyID() == invoiceLine.getTemporarDummyID()){
											itemIt.remove();
											pqri.setInvoiceLine(ccIL);
											ccPrintResidentialLabelLines.add(pqri);
										}
									}
								}
								if(clientDelNoteSpCharges != null && (invoiceHeader.getNextPeriodStartDate() == null ||  isIncludeNotActivityRelated)){
									final Iterator itemIt = clientDelNoteSpCharges.iterator();
									while(itemIt.hasNext()){

										ClientDeliveryNoteSpecCharge clientdeliverynotespeccharge = (ClientDeliveryNoteSpecCharge)itemIt.next();
										if(costCenterBelongsToGroup(costCenters, clientdeliverynotespeccharge.getCostCenter(),costCenterGroup.getID()) && clientdeliverynotespeccharge.getInvoiceLine().getTemporarDummyID() == invoiceLine.getTemporarDummyID()){
											itemIt.remove();
											clientdeliverynotespeccharge.setInvoiceLine(ccIL);
											ccClientDelNoteSpCharges.add(clientdeliverynotespeccharge);
										}

									}
								}
								if(allCdpInvLines != null && invoiceLine.getInvoiceLineType().getType() == 32){
									final Iterator itemIt = allCdpInvLines.iterator();
									while(itemIt.hasNext()){

										CustomerDownPaymentInvLine cdpil = (CustomerDownPaymentInvLine)itemIt.next();
										
										if(costCenterBelongsToGroup(costCenters, cdpil.getCustomerDownPayment().getCostCenter(),costCenterGroup.getID()) && invoiceLine.getCostCenter().equals(cdpil.getCustomerDownPayment().getCostCenter())){
											if(cdpil.getCreditInvoiceLine() != null && cdpil.getCreditInvoiceLine().getTemporarDummyID() == invoiceLine.getTemporarDummyID() && cdpil.getCreditInvoiceLine().getInvoiceLineSubType() == 1){
												itemIt.remove();
												cdpil.setCreditInvoiceLine(ccIL);
												ccCdpInvLines.add(cdpil);
											}else if(cdpil.getInvoiceLine() != null && cdpil.getInvoiceLine().getTemporarDummyID() == invoiceLine.getTemporarDummyID() && cdpil.getInvoiceLine().getInvoiceLineSubType() == 0){
												itemIt.remove();
												cdpil.setInvoiceLine(ccIL);
												ccCdpInvLines.add(cdpil);
											}
										}
									}
								}
								if(soilTickets != null && ccIH.getInvoiceLines().contains(ccIL)){

									final Iterator itemIt = soilTickets.iterator();
									ccSoilTickets = new ArrayList();
									while(itemIt.hasNext()){
										WeighingTicket wt = (WeighingTicket)itemIt.next();
										WeighingTicket ccwt = (WeighingTicket)wt.makeCopy();
										final ArrayList<WeighingTicketLine> wtls = wt.getWeighingTicketLines();
										final ArrayList<WeighingTicketLine> ccwtls = new ArrayList();
										for(WeighingTicketLine wtl : wtls){
											if(costCenterBelongsToGroup(costCenters, wtl.getDepartment().getCostCenter(),costCenterGroup.getID())){
												ccwtls.add(wtl);
											}
										}
										if(ccwtls.size() > 0){
											ccwt.setWeighingTicketLines(ccwtls);
											ccSoilTickets.add(ccwt);
										}

									}
								}

								if(cleanTickets != null && ccIH.getInvoiceLines().contains(ccIL)){

									final Iterator itemIt = cleanTickets.iterator();
									ccCleanTickets = new ArrayList();
									while(itemIt.hasNext()){
										WeighingTicket wt = (WeighingTicket)itemIt.next();
										WeighingTicket ccwt = (WeighingTicket)wt.makeCopy();
										final ArrayList<WeighingTicketLine> wtls = wt.getWeighingTicketLines();
										final ArrayList<WeighingTicketLine> ccwtls = new ArrayList();
										for(WeighingTicketLine wtl : wtls){
											if(costCenterBelongsToGroup(costCenters, wtl.getDepartment().getCostCenter(),costCenterGroup.getID())){
												ccwtls.add(wtl);
											}
										}
										if(ccwtls.size() > 0){
											ccwt.setWeighingTicketLines(ccwtls);
											ccCleanTickets.add(ccwt);
										}

									}
								}

							}
						}
					}

					if ((ccIH.getInvoiceLines() == null || ccIH.getInvoiceLines().size() == 0) && !databasecodeURM && !invoiceHeader.getCustomer().isMinInvoicePerSplitGroup()) {
						continue;
					}

					ArrayList ccDN = new ArrayList();
					if (deliveryNotes != null) {
						final Iterator itemIt = deliveryNotes.iterator();

						//sort packing notes per distribution points for this cost center
						while (itemIt.hasNext()) {

							PackingNote pn = (PackingNote) itemIt.next();
							pdDistributionPoint.load(pn.getDistributionPoint());
							if(costCenterBelongsToGroup(costCenters, pn.getDistributionPoint().getCostCenter(),costCenterGroup.getID())){
								itemIt.remove();
								ccDN.add(pn);
							}
						}
					}
					ArrayList ccprintQueue = new ArrayList();
					if(printLabelLines != null){
						final Iterator itemIt = printLabelLines.iterator();
						while(itemIt.hasNext()){
							PrintQueue printQueue = (PrintQueue)itemIt.next();
							CostCenter cc = null;
							if(printQueue.getWearerEmployment() != null){
								cc = printQueue.getWearerEmployment().getDistributionPoint().getCostCenter();
							}
							else{
								cc = defaultCostCenter;
							}
							if(costCenterBelongsToGroup(costCenters, cc ,costCenterGroup.getID())){
								itemIt.remove();
								ccprintQueue.add(printQueue);
							}
						}
					}

					if(miscLines != null && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)){
						final Iterator itemIt = miscLines.iterator();
						while(itemIt.hasNext()){
							MiscellaneousCharge msc = (MiscellaneousCharge)itemIt.next();
							CostCenter cc = null;
							if(msc.getCostCenter() != null){
								cc = msc.getCostCenter();
							}
							else{
								cc = defaultCostCenter;
							}
							if(costCenterBelongsToGroup(costCenters, cc ,costCenterGroup.getID())){
								itemIt.remove();
								ccMiscellaneousChargeLines.add(msc);
							}
						}
					}

					//Check which sales History lines will be assigned to current costcenter Invoice
					ArrayList ccSHL = new ArrayList();
					if (salesHistoryLines != null && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)) {
						final Iterator itemIt = salesHistoryLines.iterator();

						while (itemIt.hasNext()) {

							GarmentSalesHistory shl = (GarmentSalesHistory)itemIt.next();
							if( costCenterBelongsToGroup(costCenters, shl.getDistributionPoint().getCostCenter(),costCenterGroup.getID())){
								itemIt.remove();
								ccSHL.add(shl);
							}
						}
					}

					//Check which repair lines will be assigned to current costcenter Invoice
					ArrayList ccRL = new ArrayList();
					if (repairLines != null && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)) {
						final Iterator itemIt = repairLines.iterator();

						while (itemIt.hasNext()) {

							RepairHistory shl = (RepairHistory)itemIt.next();
							if( costCenterBelongsToGroup(costCenters, shl.getDistributionPoint().getCostCenter(),costCenterGroup.getID())){
								itemIt.remove();
								ccRL.add(shl);
							}
						}
					}

					//Check which out of circulation lines will be assigned to current costcenter Invoice
					ArrayList ccOL = new ArrayList();
					if (outOfCircLines != null && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)) {
						final Iterator itemIt = outOfCircLines.iterator();

						while (itemIt.hasNext()) {

							OutOfCirculationHistory shl = (OutOfCirculationHistory)itemIt.next();
							if(costCenterBelongsToGroup(costCenters, shl.getDistributionPoint().getCostCenter(),costCenterGroup.getID())){
								itemIt.remove();
								ccOL.add(shl);
							}
						}
					}

					//Check which restocking lines will be assigned to current costcenter Invoice
					ArrayList ccRSL = new ArrayList();
					if (restockingLines != null && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)) {
						final Iterator itemIt = restockingLines.iterator();

						while (itemIt.hasNext()) {

							OutOfCirculationHistory shl = (OutOfCirculationHistory)itemIt.next();
							if(costCenterBelongsToGroup(costCenters, shl.getDistributionPoint().getCostCenter(),costCenterGroup.getID())){
								itemIt.remove();
								ccRSL.add(shl);
							}
						}
					}
					//Check which issue lines will be assigned to current costcenter Invoice
					ArrayList ccIL = new ArrayList();
					if (issueLines != null) {
						final Iterator itemIt = issueLines.iterator();

						while (itemIt.hasNext() && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)) {

							IssueHistory shl = (IssueHistory)itemIt.next();
							if(costCenterBelongsToGroup(costCenters, shl.getDistributionPoint().getCostCenter(),costCenterGroup.getID())){
								itemIt.remove();
								ccIL.add(shl);
							}
						}
					}
					//Check which emblem lines will be assigned to current costcenter Invoice
					ArrayList ccEL = new ArrayList();
					if (emblemHistories != null){
						Iterator itemIt = emblemHistories.iterator();

						while (itemIt.hasNext() && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)) {

							EmblemHistory shl = (EmblemHistory)itemIt.next();
							if(costCenterBelongsToGroup(costCenters, shl.getDistributionPoint().getCostCenter(),costCenterGroup.getID())){
								itemIt.remove();
								ccEL.add(shl);
							}
						}
					}
					//Check which sq lease lines will be assigned to current costcenter Invoice
					ArrayList ccLEASE = new ArrayList();
					if (sqLeaseItemsLines != null) {
						final Iterator itemIt = sqLeaseItemsLines.iterator();

						while (itemIt.hasNext() && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)) {

							SQLease sql = (SQLease)itemIt.next();
							DistributionPoint dip = sql.getDistributionPoint();
							if(dip == null){
								dip = sql.getWearerEmployment().getDistributionPoint();
							}
							if(costCenterBelongsToGroup(costCenters, dip.getCostCenter(),costCenterGroup.getID())){
								itemIt.remove();
								ccLEASE.add(sql);
							}
						}
					}
					
					ArrayList ccWinvLines = new ArrayList();
					if(processedWINVLines != null){
						final Iterator itemIt = processedWINVLines.iterator();
						while(itemIt.hasNext() && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)){
							WearerInventory wi = (WearerInventory)itemIt.next();
							if(costCenterBelongsToGroup(costCenters, wi.getWearerEmployment().getDistributionPoint().getCostCenter(),costCenterGroup.getID())){
								itemIt.remove();
								wi.setLossChargeInvoiceLine(wi.getLossChargeInvoiceLine() != null ? wi.getLossChargeInvoiceLine().getSetNewInvoiceLineProduct() : null);
								ccWinvLines.add(wi);
							}
						}
					}

					ArrayList ccWinvLinesR = new ArrayList();
					if(processedWINVLinesR != null){
						final Iterator itemIt = processedWINVLinesR.iterator();

						while(itemIt.hasNext() && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)){
							WearerInventory wi = (WearerInventory)itemIt.next();
							if(costCenterBelongsToGroup(costCenters, wi.getWearerEmployment().getDistributionPoint().getCostCenter(),costCenterGroup.getID())){
								itemIt.remove();
								ccWinvLinesR.add(wi);
								wi.setLossChargeInvoiceLine(wi.getLossChargeInvoiceLine() != null ? wi.getLossChargeInvoiceLine().getSetNewInvoiceLineProduct() : null);
							}

						}
					}

					ArrayList ccWinvLinesDecrese = new ArrayList();
					if(processedDecreaseWINV != null){
						final Iterator itemIt = processedDecreaseWINV.iterator();

						while(itemIt.hasNext() && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)){

							WearerInventory wi = (WearerInventory)itemIt.next();
							if(costCenterBelongsToGroup(costCenters, wi.getWearerEmployment().getDistributionPoint().getCostCenter(),costCenterGroup.getID())){
								itemIt.remove();
								ccWinvLinesDecrese.add(wi);
								wi.setLossChargeInvoiceLine(wi.getLossChargeInvoiceLine() != null ? wi.getLossChargeInvoiceLine().getSetNewInvoiceLineProduct() : null);
							}
						}
					}

					ArrayList ccWinvCredits = new ArrayList();
					if(processedWINVCredits != null){
						final Iterator itemIt = processedWINVCredits.iterator();

						while(itemIt.hasNext() && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)){
							WearerInventoryCredit wic = (WearerInventoryCredit)itemIt.next();
							if(costCenterBelongsToGroup(costCenters, wic.getCostCenter(),costCenterGroup.getID())){
								itemIt.remove();
								ccWinvCredits.add(wic);
							}
						}
					}
					
					final ArrayList ccSOIL = new ArrayList();
					if (onSiteInventory != null && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)) {
						final Iterator itemIt = onSiteInventory.iterator();

						while (itemIt.hasNext()){
							final OnSiteInventoryAdjustment onSite = (OnSiteInventoryAdjustment)itemIt.next();
							if(costCenterBelongsToGroup(costCenters, onSite.getProductListPerDistribPoint().getDistributionPoint().getCostCenter(),costCenterGroup.getID())){
								itemIt.remove();
								ccSOIL.add(onSite);
							}
						}
					}					
					final boolean createInvoice = ccIH.getInvoiceLines() != null || databasecodeURM; 
					if(!createInvoice && isInvoicePerActivity){
						Iterator activityIt = activityGroup.iterator();
						if(activityIt != null){
							while(activityIt.hasNext()){
								activitiesNotInvoiced.add(((CustomerActivities)activityIt.next()).getActivity());

							}
						}
					}
					final ArrayList ccLOSSPOOL = new ArrayList();
					if(uiLossCredit != null && uiLossCredit.get(37) != null && isIncludeNotActivityRelated){
						final Iterator itemIt = ((ArrayList)uiLossCredit.get(37)).iterator();
						while (itemIt.hasNext()){
							final UniqueItemLoss uil = (UniqueItemLoss)itemIt.next();
							if(costCenterBelongsToGroup(costCenters, new CostCenter(uil.getCostCenterID()), costCenterGroup.getID())){
								itemIt.remove();
								ccLOSSPOOL.add(uil);
							}
						}
					}                       
					final ArrayList ccLOSSCREDIT = new ArrayList();
					if(uiLossCredit != null && uiLossCredit.get(38) != null && isIncludeNotActivityRelated){
						final Iterator itemIt = ((ArrayList)uiLossCredit.get(38)).iterator();
						while (itemIt.hasNext()){
							final UniqueItemLoss uil = (UniqueItemLoss)itemIt.next();
							if(costCenterBelongsToGroup(costCenters, new CostCenter(uil.getCostCenterID()), costCenterGroup.getID())){
								itemIt.remove();
								ccLOSSCREDIT.add(uil);
							}
						}
					}                          
					
					if (createInvoice) {
						InvoiceHeader generatedInvoice = createInvoice(
								proxyPL, logProcessing, logMissingPrices, invoiceType, ccIH, defaultCostCenter,
								ccDN, ccSoilTickets, ccCleanTickets, ccSHL, ccRL, ccOL, ccRSL, ccIL,ccMiscellaneousChargeLines,
								ccLEASE, costCenterBelongsToGroup(costCenters, defaultCostCenter, costCenterGroup.getID()) ? sqStockChargeLines : null, 
										ccprintQueue,helperDates,noOfDeliveries,direct, transferDeliveryNotes, costCenterBelongsToGroup(costCenters, defaultCostCenter, costCenterGroup.getID()) ? deliveryDates : null, salesAndCreditNotesInvoiced, createSpecialChargeLines,
										createMinInvAmountLines, createTaxInvoiceLines,ccWinvLines, ccWinvCredits, financeCharges, ccCDNotes, ccCDNLines, ccPrintResidentialLabelLines, deliveryNotesCopy, visitDates, ccWinvLinesR, ccWinvLinesDecrese, ccClientDelNoteSpCharges, ccEL, alwaysAttachTaxes, deliveryDatesNoCorrTickets, simulationJob, ccSOIL, isEndOfYearInvoicing, createTransactions,settingStoreTestInvoiceJob, generateRevenueInvoices, ccLOSSPOOL, ccLOSSCREDIT, logFinalization, invoiceFinalization, gshForSalesOrderLinesInvoiced, gshForSalesOrderLineEmblemsInvoiced, deliveryNotesWithoutLines, ccCdpInvLines);

						if (generatedInvoice != null) {
							generatedInvoices.add(generatedInvoice);

						}
					}

					financeCharges = null;//should be added only once
				}while(activityGroupIt != null && activityGroupIt.hasNext());

			}				

			// MIN INVOICE AMOUNT
			if (!invoiceHeader.getCustomer().isMinInvoicePerSplitGroup() && createMinInvAmountLines && invoiceType == 1 && isInvoiceLineTypeDefined(17)) {
				showDebugMessage(proxyPL, logProcessing, 1, "Create MIN INVOICE AMOUNT Invoice Line For All CostCenters");
				createMINInvoiceLinePerOneCostCenter(proxyPL, logProcessing, generatedInvoices, direct, invoiceHeader, defaultCostCenter);
			}
			// MIN INVOICE AMOUNT

		} else if (invoiceHeader.getSplitLevel() == 2) {

			for (Iterator it = costCenters.iterator(); it.hasNext();) {

				Iterator activityGroupIt = null;
				if(isInvoicePerActivity){
					activityGroupIt = custActivitiesGroups != null ? custActivitiesGroups.iterator() : null ;
				}
				CostCenter costCenter = (CostCenter) it.next();

				do{
					ArrayList activityGroup = isInvoicePerActivity ? (activityGroupIt != null ? (ArrayList)activityGroupIt.next() : null) : null;
					boolean isIncludeNotActivityRelated = isInvoicePerActivity ? verifyIncludeNotActivityRelated(proxyPL, logProcessing, activityGroup) : true;
					ArrayList ccCDNLines = new ArrayList();
					ArrayList ccCDNotes = new ArrayList();
					final ArrayList ccPrintResidentialLabelLines = new ArrayList();
					final ArrayList ccClientDelNoteSpCharges = new ArrayList();
					final ArrayList ccMiscellaneousChargeLines = new ArrayList();


					ArrayList ccSoilTickets = null;
					ArrayList ccCleanTickets = null;
					ArrayList ccCdpInvLines = new ArrayList();
					invoiceHeader.setCustomerActivitiesInvoiced(activityGroup);
					if(activityGroup != null && activityGroup.size() > 0){
						invoiceHeader.setActivityReference(((CustomerActivities)activityGroup.get(0)).getActivityReference());
					}else{
						invoiceHeader.setActivityReference(null);
					}

					InvoiceHeader ccIH = (InvoiceHeader) invoiceHeader.makeCopy();
					if (costCenter.getInvoiceAddress() != null) {
						ccIH.setAddress(costCenter.getInvoiceAddress());
					}
					if (costCenter.getContactPerson() != null) {
						ccIH.setContactPerson(costCenter.getContactPerson());
					}
					ccIH.setSplitUpCode(costCenter.getCode());
					ccIH.setCostCenter(costCenter);
					ccIH.setSplitUpDesc(costCenter.getDescription());
					ccIH.setInvoiceLines(new ArrayList());
					if (invoiceHeader.getInvoiceLines() != null) {
						Iterator itLines = invoiceHeader.getInvoiceLines().iterator();
						while (itLines.hasNext()) {
							// for each invoice line, check if the are some CCI lines part of this cost center
							InvoiceLine invoiceLine = (InvoiceLine) itLines.next();

							CostCenterInvoiceLine cci = getCostCenterInvoiceLine(
									invoiceLine.getAllCostCenterInvoiceLines(), costCenter);

							ArrayList<InvoiceLineActivity> invoiceLineActivity_costCenter = getInvoiceLineActivity_CostCenter(
									invoiceLine.getAllInvoiceLineActivities(), costCenter);

							boolean isSoil = invoiceLine.getInvoiceLineType().getType() == 3 || invoiceLine.getInvoiceLineType().getType() == 4;
							boolean isResVal = invoiceLine.getInvoiceLineType().getType() == 10;
							boolean isEmblem = invoiceLine.getInvoiceLineType().getType() == 12;
							boolean isEmblemRent = invoiceLine.getInvoiceLineType().getType() == 19;
							boolean isRepair = invoiceLine.getInvoiceLineType().getType() == 6;
							boolean isMiscellaneousCharge = invoiceLine.getInvoiceLineType().getType() == 15;
							boolean isInvoiceLineTypeToBeAdded = invoiceLine.getInvoiceLineType().getType() == 20|| 
																 invoiceLine.getInvoiceLineType().getType() == 21 || 
																 invoiceLine.getInvoiceLineType().getType() == 16;

							boolean isAlreadyAdded = false;

							if (cci != null) {
								/*
								 *  We will attach to this invoice header one invoice line
								 *  with this CCI line.
								 *  We have to recompute the billed qties,
								 *  delivered qties and amount (they are denormalized now)
								 */
								InvoiceLine ccIL = (InvoiceLine) invoiceLine.makeCopy();
								ccIL.setAllCostCenterInvoiceLines(new ArrayList());
								ccIL.getAllCostCenterInvoiceLines().add(cci);
								ArrayList<CostCenterReport> costCenterReportLinesForCostCenter = getCostCenterReportLines(invoiceLine.getAllCostCenterReportLines(), costCenter);
								ccIL.setAllCostCenterReportLines(costCenterReportLinesForCostCenter);

								ccIL.setInvoiceHeader(ccIH);
								ccIL.setAllInvoiceLineActivities(invoiceLineActivity_costCenter);

								if (ccIL instanceof InvoiceLineProduct) {
									final InvoiceLineProduct ilp = (InvoiceLineProduct) ccIL;

									ilp.setBilledQty(cci.getQuantity());
									ilp.setDeliveredQty(cci.getDeliveredQuantity());
									ilp.setAmount(ABSUtil.round(cci.getAmount(),
											invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
									((InvoiceLineProduct) invoiceLine).setSetNewInvoiceLineProduct(ilp);
									if(isInvoicePerActivity){
										if((!isSoil && ilp.getProductGroup() != null && findValueInArray(ilp.getProductGroup().getActivity(), activityGroup)) || (isSoil && ilp.getWeighingCategory() != null && findValueInArray(ilp.getWeighingCategory().getActivity(), activityGroup))){
											if(ccIH.getInvoiceLines() == null){
												ccIH.setInvoiceLines(new ArrayList());
											}
											ccIH.getInvoiceLines().add(ccIL);
											isAlreadyAdded = true;
										}
										if((isEmblemRent || isRepair) && (invoiceHeader.getNextPeriodStartDate() == null ||  isIncludeNotActivityRelated)){
											if(ccIH.getInvoiceLines() == null){
												ccIH.setInvoiceLines(new ArrayList());
											}
											ccIH.getInvoiceLines().add(ccIL);
										}
									}else{
										if(ccIH.getInvoiceLines() == null){
											ccIH.setInvoiceLines(new ArrayList());
										}
										if(isResVal){ 
											//check to not add 2 residual value lines in rental invoice 
											if (!residualValueLineAlreadyExists(ccIL,ccIH.getInvoiceLines())){
												ccIH.getInvoiceLines().add(ccIL);									
											}
										} else {
											ccIH.getInvoiceLines().add(ccIL);										
										}
										isAlreadyAdded = true;
									}
								}else {
									if(isIncludeNotActivityRelated || isInvoiceLineTypeToBeAdded 
											|| ((isEmblem || isRepair || isMiscellaneousCharge) && invoiceHeader.getNextPeriodStartDate() == null)){
										if(ccIH.getInvoiceLines() == null){
											ccIH.setInvoiceLines(new ArrayList());
										}
										ccIH.getInvoiceLines().add(ccIL);
										isAlreadyAdded = true;
										final InvoiceLineVarious ilv = (InvoiceLineVarious) ccIL;
										if(ilv.getInvoiceLineType().getType() == 12){
											ilv.setBilledQty(cci.getQuantity());
										}
										ilv.setOverAmount(cci.getQuantity());

										ilv.setAmount(ABSUtil.round(cci.getAmount(),invoiceHeader.getCurrency().getInvoiceAmountDecimals()));

									}
									if (hasSERVICECOSTS && invoiceLine.getInvoiceLineType().getType() == 28 && !isAlreadyAdded) {
										if(ccIH.getInvoiceLines() == null){
											ccIH.setInvoiceLines(new ArrayList());
										}
										ccIH.getInvoiceLines().add(ccIL);
									}
								}
								if(isResVal && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated) && !isAlreadyAdded){
									if(ccIH.getInvoiceLines() == null){
										ccIH.setInvoiceLines(new ArrayList());
									}
									ccIH.getInvoiceLines().add(ccIL);
								}

								if(processedCDNLines != null && ccIH.getInvoiceLines().contains(ccIL)){
									final Iterator itemIt = processedCDNLines.iterator();
									while(itemIt.hasNext()){
										final ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine)itemIt.next();
										if(cdnl.getCostCenter().getID() == costCenter.getID() && cdnl.getInvoiceLine().getTemporarDummyID() == invoiceLine.getTemporarDummyID()){
											itemIt.remove();
											cdnl.setInvoiceLine(ccIL);
											ccCDNLines.add(cdnl);
										}
									}
								}

								if(cdNotes != null && ccIH.getInvoiceLines().contains(ccIL)){
									final Iterator itemIt = cdNotes.iterator();
									while(itemIt.hasNext()){
										ClientDeliveryNote cdn = (ClientDeliveryNote)itemIt.next();
										if(cdn.getCostCenter() != null && cdn.getCostCenter().getID() == costCenter.getID() && cdn.getInvoiceLine() != null && cdn.getInvoiceLine().getTemporarDummyID() == invoiceLine.getTemporarDummyID()){
											itemIt.remove();
											cdn.setInvoiceLine(ccIL);
											ccCDNotes.add(cdn);
										}
									}
								}
								if(printResidentialLabelLines != null && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)){
									final Iterator itemIt = printResidentialLabelLines.iterator();
									while(itemIt.hasNext()){
										PrintQueueResidentialItem pqri = (PrintQueueResidentialItem)itemIt.next();
										if(pqri.getCostCenter().getID() == costCenter.getID() && pqri.getInvoiceLine().getTemporarDummyID() == invoiceLine.getTemporarDummyID()){
											itemIt.remove();
											pqri.setInvoiceLine(ccIL);
											ccPrintResidentialLabelLines.add(pqri);
										}
									}
								}
								if(clientDelNoteSpCharges != null && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)){
									final Iterator itemIt = clientDelNoteSpCharges.iterator();
									while(itemIt.hasNext()){
										ClientDeliveryNoteSpecCharge clientdeliverynotespeccharge = (ClientDeliveryNoteSpecCharge)itemIt.next();
										if(clientdeliverynotespeccharge.getCostCenter().getID() == costCenter.getID()  && clientdeliverynotespeccharge.getInvoiceLine().getTemporarDummyID() == invoiceLine.getTemporarDummyID()){
											itemIt.remove();
											clientdeliverynotespeccharge.setInvoiceLine(ccIL);
											ccClientDelNoteSpCharges.add(clientdeliverynotespeccharge);
										}
									}
								}
								if(allCdpInvLines != null && invoiceLine.getInvoiceLineType().getType() == 32){
									final Iterator itemIt = allCdpInvLines.iterator();
									
									while(itemIt.hasNext()){
										final CustomerDownPaymentInvLine cdpil = (CustomerDownPaymentInvLine)itemIt.next();
										if(cdpil.getCustomerDownPayment() != null && cdpil.getCustomerDownPayment().getCostCenter().getID() == costCenter.getID()){
											itemIt.remove();
											if(cdpil.getCreditInvoiceLine() != null && cdpil.getCreditInvoiceLine().getInvoiceLineSubType() == 1 && cdpil.getCreditInvoiceLine().getTemporarDummyID() == invoiceLine.getTemporarDummyID()){
												cdpil.setCreditInvoiceLine(ccIL);
											}else{
												if(cdpil.getInvoiceLine().getInvoiceLineSubType() == 0 && cdpil.getInvoiceLine().getTemporarDummyID() == invoiceLine.getTemporarDummyID()){
													cdpil.setInvoiceLine(ccIL);
												}
											}
											ccCdpInvLines.add(cdpil);
										}
									}
								}
								if(soilTickets != null){
									final Iterator itemIt = soilTickets.iterator();
									ccSoilTickets = new ArrayList();
									while(itemIt.hasNext()){

										WeighingTicket wt = (WeighingTicket)itemIt.next();
										WeighingTicket ccwt = (WeighingTicket)wt.makeCopy();
										final ArrayList<WeighingTicketLine> wtls = wt.getWeighingTicketLines();
										final ArrayList<WeighingTicketLine> ccwtls = new ArrayList();

										for(WeighingTicketLine wtl : wtls){
											if(wtl.getDepartment().getCostCenter().getID() == costCenter.getID()){
												ccwtls.add(wtl);
											}
										}
										if(ccwtls.size() > 0){
											ccwt.setWeighingTicketLines(ccwtls);
											ccSoilTickets.add(ccwt);
										}
									}
								}
								if(cleanTickets != null){
									final Iterator itemIt = cleanTickets.iterator();
									ccCleanTickets = new ArrayList();
									while(itemIt.hasNext()){

										WeighingTicket wt = (WeighingTicket)itemIt.next();
										WeighingTicket ccwt = (WeighingTicket)wt.makeCopy();
										final ArrayList<WeighingTicketLine> wtls = wt.getWeighingTicketLines();
										final ArrayList<WeighingTicketLine> ccwtls = new ArrayList();

										for(WeighingTicketLine wtl : wtls){
											if(wtl.getDepartment().getCostCenter().getID() == costCenter.getID()){
												ccwtls.add(wtl);
											}
										}
										if(ccwtls.size() > 0){
											ccwt.setWeighingTicketLines(ccwtls);
											ccCleanTickets.add(ccwt);
										}
									}
								}

							}
						}
					}

					if ((ccIH.getInvoiceLines() == null || ccIH.getInvoiceLines().size() == 0) && !databasecodeURM && !invoiceHeader.getCustomer().isMinInvoicePerSplitGroup()) {
						continue;
					}

					ArrayList ccDN = new ArrayList();
					if (deliveryNotes != null) {
						final Iterator itemIt = deliveryNotes.iterator();
						//sort packing notes per distribution points for this cost center
						while (itemIt.hasNext()) {

							PackingNote pn = (PackingNote) itemIt.next();
							pdDistributionPoint.load(pn.getDistributionPoint());

							if(pn.getDistributionPoint().getCostCenter().getID() == costCenter.getID()){
								itemIt.remove();
								ccDN.add(pn);
							}
						}
					}
					ArrayList ccprintQueue = new ArrayList();
					if(printLabelLines != null){
						final Iterator itemIt = printLabelLines.iterator();
						while(itemIt.hasNext()){
							PrintQueue printQueue = (PrintQueue)itemIt.next();
							CostCenter cc = null;
							if(printQueue.getWearerEmployment() != null){
								cc = printQueue.getWearerEmployment().getDistributionPoint().getCostCenter();
							}
							else{
								cc = defaultCostCenter;
							}
							if(cc.getID() == costCenter.getID()){
								itemIt.remove();
								ccprintQueue.add(printQueue);
							}
						}
					}
					if(miscLines != null && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)){
						final Iterator itemIt = miscLines.iterator();
						while(itemIt.hasNext()){
							MiscellaneousCharge msc = (MiscellaneousCharge)itemIt.next();
							CostCenter cc = null;
							if(msc.getCostCenter() != null){
								cc = msc.getCostCenter();
							}
							else{
								cc = defaultCostCenter;
							}
							if(cc.getID() == costCenter.getID()){
								itemIt.remove();
								ccMiscellaneousChargeLines.add(msc);
							}
						}
					}

					//Check which sales History lines will be assigned to current costcenter Invoice
					ArrayList ccSHL = new ArrayList();
					if (salesHistoryLines != null && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)) {
						final Iterator itemIt = salesHistoryLines.iterator();

						while (itemIt.hasNext()) {

							GarmentSalesHistory shl = (GarmentSalesHistory)itemIt.next();
							if(shl.getDistributionPoint().getCostCenter().getID() == costCenter.getID()){
								itemIt.remove();
								ccSHL.add(shl);
							}
						}
					}

					//Check which repair lines will be assigned to current costcenter Invoice
					ArrayList ccRL = new ArrayList();
					if (repairLines != null && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)) {
						final Iterator itemIt = repairLines.iterator();

						while (itemIt.hasNext()) {

							RepairHistory shl = (RepairHistory)itemIt.next();
							if(shl.getDistributionPoint().getCostCenter().getID() == costCenter.getID()){
								itemIt.remove();
								ccRL.add(shl);
							}
						}
					}

					//Check which out of circulation lines will be assigned to current costcenter Invoice
					ArrayList ccOL = new ArrayList();
					if (outOfCircLines != null && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)) {
						final Iterator itemIt = outOfCircLines.iterator();

						while (itemIt.hasNext()) {
							OutOfCirculationHistory shl = (OutOfCirculationHistory)itemIt.next();
							if(shl.getDistributionPoint().getCostCenter().getID() == costCenter.getID()){
								itemIt.remove();
								ccOL.add(shl);
							}
						}
					}

					//Check which restocking lines will be assigned to current costcenter Invoice
					ArrayList ccRSL = new ArrayList();
					if (restockingLines != null && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)) {
						final Iterator itemIt = restockingLines.iterator();

						while (itemIt.hasNext()) {
							OutOfCirculationHistory shl = (OutOfCirculationHistory)itemIt.next();
							if(shl.getDistributionPoint().getCostCenter().getID() == costCenter.getID()){
								itemIt.remove();
								ccRSL.add(shl);
							}
						}
					}
					//Check which issue lines will be assigned to current costcenter Invoice
					ArrayList ccIL = new ArrayList();
					if (issueLines != null) {
						final Iterator itemIt = issueLines.iterator();

						while (itemIt.hasNext() && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)) {
							IssueHistory shl = (IssueHistory)itemIt.next();
							if(shl.getDistributionPoint().getCostCenter().getID() == costCenter.getID()){
								itemIt.remove();
								ccIL.add(shl);
							}
						}
					}

					//Check which emblem lines will be assigned to current costcenter Invoice
					ArrayList ccEL = new ArrayList();
					if (emblemHistories != null){
						Iterator itemIt = emblemHistories.iterator();
						while (itemIt.hasNext() && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)) {

							EmblemHistory shl = (EmblemHistory)itemIt.next();
							if(shl.getDistributionPoint().getCostCenter().getID() == costCenter.getID()){
								itemIt.remove();
								ccEL.add(shl);
							}
						}
					}

					//Check which sq lease lines will be assigned to current costcenter Invoice
					ArrayList ccLEASE = new ArrayList();
					if (sqLeaseItemsLines != null) {
						final Iterator itemIt = sqLeaseItemsLines.iterator();

						while (itemIt.hasNext() && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)) {
							SQLease sql = (SQLease)itemIt.next();
							DistributionPoint dip = sql.getDistributionPoint();
							if(dip == null){
								dip = sql.getWearerEmployment().getDistributionPoint();
							}
							if(dip.getCostCenter().getID() == costCenter.getID()){
								itemIt.remove();
								ccLEASE.add(sql);
							}
						}
					}


					ArrayList ccWinvLines = new ArrayList();
					if(processedWINVLines != null){
						final Iterator itemIt = processedWINVLines.iterator();
						while(itemIt.hasNext() && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)){
							WearerInventory wi = (WearerInventory)itemIt.next();
							if(wi.getWearerEmployment().getDistributionPoint().getCostCenter().getID() == costCenter.getID()){
								itemIt.remove();
								wi.setLossChargeInvoiceLine(wi.getLossChargeInvoiceLine() != null ? wi.getLossChargeInvoiceLine().getSetNewInvoiceLineProduct() : null);
								ccWinvLines.add(wi);
							}
						}
					}

					ArrayList ccWinvLinesR = new ArrayList();
					if(processedWINVLinesR != null){
						final Iterator itemIt = processedWINVLinesR.iterator();
						while(itemIt.hasNext() && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)){
							WearerInventory wi = (WearerInventory)itemIt.next();
							if(wi.getWearerEmployment().getDistributionPoint().getCostCenter().getID() == costCenter.getID()){
								itemIt.remove();
								ccWinvLinesR.add(wi);
								wi.setLossChargeInvoiceLine(wi.getLossChargeInvoiceLine() != null ? wi.getLossChargeInvoiceLine().getSetNewInvoiceLineProduct() : null);
							}
						}
					}

					ArrayList ccWinvLinesDecrese = new ArrayList();
					if(processedDecreaseWINV != null){
						final Iterator itemIt = processedDecreaseWINV.iterator();
						while(itemIt.hasNext() && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)){
							WearerInventory wi = (WearerInventory)itemIt.next();
							if(wi.getWearerEmployment().getDistributionPoint().getCostCenter().getID() == costCenter.getID()){
								itemIt.remove();
								ccWinvLinesDecrese.add(wi);
								wi.setLossChargeInvoiceLine(wi.getLossChargeInvoiceLine() != null ? wi.getLossChargeInvoiceLine().getSetNewInvoiceLineProduct() : null);
							}
						}
					}

					ArrayList ccWinvCredits = new ArrayList();
					if(processedWINVCredits != null){
						final Iterator itemIt = processedWINVCredits.iterator();
						while(itemIt.hasNext() && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)){
							WearerInventoryCredit wic = (WearerInventoryCredit)itemIt.next();
							if(wic.getCostCenter().getID() == costCenter.getID()){
								itemIt.remove();
								ccWinvCredits.add(wic);
							}
						}
					}

					ArrayList ccSOIL = new ArrayList();
					if (onSiteInventory != null && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)) {
						final Iterator itemIt = onSiteInventory.iterator();

						while (itemIt.hasNext()){
							final OnSiteInventoryAdjustment onSite = (OnSiteInventoryAdjustment)itemIt.next();
							if(onSite.getProductListPerDistribPoint().getDistributionPoint().getCostCenter().getID() == costCenter.getID()){
								itemIt.remove();
								ccSOIL.add(onSite);
							}
						}
					}					

					final boolean createInvoice = ccIH.getInvoiceLines() != null || databasecodeURM; 
					if(!createInvoice && isInvoicePerActivity && activitiesNotInvoiced != null){
						Iterator activityIt = activityGroup.iterator();
						if(activityIt != null){
							while(activityIt.hasNext()){
								activitiesNotInvoiced.add(((CustomerActivities)activityIt.next()).getActivity());
							}
						}
					}
					//direct invoices get the first stop of this cost center
					if (direct) {
						Stop correctStop = pdStop.getFirstStopForCostCenter(ccIH.getCustomer().getID(), costCenter.getID(), ccIH.getRouteControl() != null ? ccIH.getRouteControl().getID() : -1L);
						if (correctStop != null) {
							ccIH.setStop(correctStop);
						}
					}
					final ArrayList ccLOSSPOOL = new ArrayList();
					if(uiLossCredit != null && uiLossCredit.get(37) != null && isIncludeNotActivityRelated){
						final Iterator itemIt = ((ArrayList)uiLossCredit.get(37)).iterator();
						while (itemIt.hasNext()){
							final UniqueItemLoss uil = (UniqueItemLoss)itemIt.next();
							if(uil.getCostCenterID() == costCenter.getID()){
								itemIt.remove();
								ccLOSSPOOL.add(uil);
							}
						}
					}                        
					final ArrayList ccLOSSCREDIT = new ArrayList();
					if(uiLossCredit != null && uiLossCredit.get(38) != null && isIncludeNotActivityRelated){
						final Iterator itemIt = ((ArrayList)uiLossCredit.get(38)).iterator();
						while (itemIt.hasNext()){
							final UniqueItemLoss uil = (UniqueItemLoss)itemIt.next();
							if(uil.getCostCenterID() == costCenter.getID()){
								itemIt.remove();
								ccLOSSCREDIT.add(uil);
							}
						}
					}                           
					
					if (createInvoice) {
						InvoiceHeader generatedInvoice = createInvoice(
								proxyPL, logProcessing, logMissingPrices, invoiceType, ccIH, costCenter,
								ccDN, ccSoilTickets, ccCleanTickets, ccSHL, ccRL, ccOL, ccRSL, ccIL,ccMiscellaneousChargeLines,
								ccLEASE, costCenter.getID() == defaultCostCenter.getID() ? sqStockChargeLines : null, ccprintQueue, helperDates,noOfDeliveries,direct, transferDeliveryNotes, costCenter.getID() == defaultCostCenter.getID() ? deliveryDates : null, salesAndCreditNotesInvoiced, createSpecialChargeLines, createMinInvAmountLines, 
										createTaxInvoiceLines,ccWinvLines, ccWinvCredits, financeCharges, ccCDNotes, ccCDNLines, ccPrintResidentialLabelLines, deliveryNotesCopy, visitDates, ccWinvLinesR, ccWinvLinesDecrese, ccClientDelNoteSpCharges, ccEL, alwaysAttachTaxes, deliveryDatesNoCorrTickets, simulationJob, ccSOIL, isEndOfYearInvoicing, createTransactions, settingStoreTestInvoiceJob, generateRevenueInvoices, ccLOSSPOOL, ccLOSSCREDIT, logFinalization, invoiceFinalization, gshForSalesOrderLinesInvoiced, gshForSalesOrderLineEmblemsInvoiced, deliveryNotesWithoutLines,ccCdpInvLines);

						if (generatedInvoice != null) {
							generatedInvoices.add(generatedInvoice);

						}
					}
					financeCharges = null;//should be added only once
				}while(activityGroupIt != null && activityGroupIt.hasNext());
			}
			// MIN INVOICE AMOUNT
			if(processedWINVCredits == null && !invoiceHeader.getCustomer().isMinInvoicePerSplitGroup() && createMinInvAmountLines && invoiceType == 1&& isInvoiceLineTypeDefined(17)){
				showDebugMessage(proxyPL, logProcessing, 1, "Create MIN INVOICE AMOUNT Invoice Line For All CostCenters");
				createMINInvoiceLinePerOneCostCenter(proxyPL, logProcessing, generatedInvoices, direct, invoiceHeader, defaultCostCenter);
			}		// MIN INVOICE AMOUNT

		} else {// SINGLE INVOICE for customer

			Iterator activityGroupIt = null;

			if(isInvoicePerActivity && (custActivitiesGroups != null)){
				activityGroupIt = custActivitiesGroups.iterator();
			}

			if(activityGroupIt != null){
				while(activityGroupIt.hasNext()){
					final ArrayList activityGroup = isInvoicePerActivity ? (ArrayList)activityGroupIt.next() : null;
					boolean isIncludeNotActivityRelated = isInvoicePerActivity ? verifyIncludeNotActivityRelated(proxyPL, logProcessing, activityGroup) : true;

					final ArrayList ccCDNLines = new ArrayList();
					final ArrayList ccCDNotes = new ArrayList();
					ArrayList ccOutOfCircLines = new ArrayList();
					ArrayList ccIssueLines = new ArrayList();
					ArrayList ccEmblemHistories = new ArrayList();
					ArrayList ccRestockingLines = new ArrayList();
					ArrayList ccPrintLabelLines = new ArrayList();
					ArrayList ccRepairLines = new ArrayList();
					ArrayList ccMiscLines = new ArrayList();
					final ArrayList ccPrintResidentialLabelLines = new ArrayList();
					final ArrayList ccClientDelNoteSpCharges = new ArrayList();
					final ArrayList ccCdpInvLines = new ArrayList();
					
					invoiceHeader.setCustomerActivitiesInvoiced(activityGroup);
					if(activityGroup != null && activityGroup.size() > 0){
						invoiceHeader.setActivityReference(((CustomerActivities)activityGroup.get(0)).getActivityReference());
					}else{
						invoiceHeader.setActivityReference(null);
					}

					InvoiceHeader ccIH = (InvoiceHeader) invoiceHeader.makeCopy();
					ArrayList ticketsPerInvoice = null;
					ArrayList weighingTickets = null;
					if (soilTickets != null || cleanTickets != null) {
						weighingTickets = new ArrayList();
						if (soilTickets != null) {
							weighingTickets.addAll(soilTickets);
						}
						if (cleanTickets != null) {
							weighingTickets.addAll(cleanTickets);
						}
					}
					
					ArrayList ccLOSSPOOL = null;
					ArrayList ccLOSSCREDIT = null;
					
					if(uiLossCredit != null && uiLossCredit.get(37) != null && isIncludeNotActivityRelated){
						ccLOSSPOOL = (ArrayList)uiLossCredit.get(37);
					}
					if(uiLossCredit != null && uiLossCredit.get(38) != null && isIncludeNotActivityRelated){
						ccLOSSCREDIT = (ArrayList)uiLossCredit.get(38);
					}

					if (invoiceHeader.getInvoiceLines() != null) {
						Iterator itLines = invoiceHeader.getInvoiceLines().iterator();
						while (itLines.hasNext()) {
							InvoiceLine invoiceLine = (InvoiceLine) itLines.next();
							InvoiceLine ccIL = (InvoiceLine) invoiceLine.makeCopy();
							boolean isSoil = invoiceLine.getInvoiceLineType().getType() == 3 || invoiceLine.getInvoiceLineType().getType() == 4;
							boolean isResVal = invoiceLine.getInvoiceLineType().getType() == 10;
							boolean isEmblem = invoiceLine.getInvoiceLineType().getType() == 12;
							boolean isEmblemRent = invoiceLine.getInvoiceLineType().getType() == 19;
							boolean isRepair = invoiceLine.getInvoiceLineType().getType() == 6;
							boolean isResidentialLabel = invoiceLine.getInvoiceLineType().getType() == 27;
							boolean isMiscellaneousCharge = invoiceLine.getInvoiceLineType().getType() == 15;
							boolean isInvoiceLineTypeToBeAdded = invoiceLine.getInvoiceLineType().getType() == 23 || 
																 invoiceLine.getInvoiceLineType().getType() == 11 || 
																 invoiceLine.getInvoiceLineType().getType() == 20|| 
																 invoiceLine.getInvoiceLineType().getType() == 21 || 
																 invoiceLine.getInvoiceLineType().getType() == 16;

							ccIL.setInvoiceHeader(ccIH);
							if (ccIL instanceof InvoiceLineProduct) {
								final InvoiceLineProduct ilp = (InvoiceLineProduct) ccIL;
								((InvoiceLineProduct) invoiceLine).setSetNewInvoiceLineProduct(ilp);
								if(isInvoicePerActivity){
									if((!isSoil && ilp.getProductGroup() != null && findValueInArray(ilp.getProductGroup().getActivity(), activityGroup)) || (isSoil && ilp.getWeighingCategory() != null && findValueInArray(ilp.getWeighingCategory().getActivity(), activityGroup))){
										if(ccIH.getInvoiceLines() == null){
											ccIH.setInvoiceLines(new ArrayList());
										}
										ccIH.getInvoiceLines().add(ccIL);
										if(isSoil && weighingTickets != null){
											final Iterator itWT = weighingTickets.iterator();
											while(itWT.hasNext()){
												WeighingTicket wt = (WeighingTicket)itWT.next();
												WeighingTicket wtPerInvoice = new WeighingTicket();
												wtPerInvoice.setID(wt.getID());
												final Iterator itWTLines = wt.getWeighingTicketLines().iterator();
												while(itWTLines.hasNext()){
													final WeighingTicketLine wtLine = (WeighingTicketLine)itWTLines.next();
													if(wtLine.getWeighingCategory().getID() == ilp.getWeighingCategory().getID()){
														if (wtPerInvoice.getWeighingTicketLines() == null) {
															wtPerInvoice.setWeighingTicketLines(new ArrayList());
														}
														if (wtPerInvoice.getWeighingTicketLinesIds() == null) {
															wtPerInvoice.setWeighingTicketLinesIds(new ArrayList());
														}
														if(ticketsPerInvoice == null){
															ticketsPerInvoice = new ArrayList();
														}
														wtPerInvoice.getWeighingTicketLines().add(wtLine);
														wtPerInvoice.getWeighingTicketLinesIds().add(wtLine.getID());
														itWTLines.remove();
													}
												}
												wtPerInvoice.setTicketNumber(wt.getTicketNumber());
												wtPerInvoice.setWeighingDate(wt.getWeighingDate());
												wtPerInvoice.setDeliveryDate(wt.getDeliveryDate());
												if(wtPerInvoice.getWeighingTicketLines() != null && wtPerInvoice.getWeighingTicketLines().size() > 0){
													ticketsPerInvoice.add(wtPerInvoice);
												}
											}
										}
									}
									if((isEmblemRent || isRepair) && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)){
										if(ccIH.getInvoiceLines() == null){
											ccIH.setInvoiceLines(new ArrayList());
										}
										ccIH.getInvoiceLines().add(ccIL);
									}
								}else{
									if(ccIH.getInvoiceLines() == null){
										ccIH.setInvoiceLines(new ArrayList());
									}
									ccIH.getInvoiceLines().add(ccIL);
								}
							}else {
								if(isEmblem && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)){
									if(ccIH.getInvoiceLines() == null){
										ccIH.setInvoiceLines(new ArrayList());
									}
									ccIH.getInvoiceLines().add(ccIL);

									//Check which issues to include at this invoice based on which invoice lines
									//will be included and which not.
									if(invoiceLine.getInvoiceLineSubType() == 9){
										ccIssueLines = issueLines;
										issueLines = null;
									}
									if(invoiceLine.getInvoiceLineSubType() == 10){
										ccEmblemHistories = emblemHistories;
										emblemHistories = null;
									}
									if(invoiceLine.getInvoiceLineSubType() == 12){
										ccRestockingLines = restockingLines;
										restockingLines = null;
									}
									if(invoiceLine.getInvoiceLineSubType() == 11){
										ccPrintLabelLines = printLabelLines;
										printLabelLines = null;
									}
								}
								
								if (hasSERVICECOSTS && invoiceLine.getInvoiceLineType().getType() == 28) {
									if(ccIH.getInvoiceLines() == null){
										ccIH.setInvoiceLines(new ArrayList());
									}
									ccIH.getInvoiceLines().add(ccIL);
								}
								
								if(isRepair && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)){
									if(ccIH.getInvoiceLines() == null){
										ccIH.setInvoiceLines(new ArrayList());
									}
									ccIH.getInvoiceLines().add(ccIL);

									ccRepairLines = repairLines;
									repairLines = null;
								}
							}

							if(isResVal && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)){
								if(ccIH.getInvoiceLines() == null){
									ccIH.setInvoiceLines(new ArrayList());
								}
								ccIH.getInvoiceLines().add(ccIL);
								//Check which out of circulations to include at this invoice based on which invoice lines
								//will be included and which not.
								ccOutOfCircLines = outOfCircLines;
								outOfCircLines = null;
							}

							if(isMiscellaneousCharge && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)){
								if(ccIH.getInvoiceLines() == null){
									ccIH.setInvoiceLines(new ArrayList());
								}
								ccIH.getInvoiceLines().add(ccIL);

								ccMiscLines = miscLines;
								miscLines = null;

							}
							
							if(processedCDNLines != null && ccIH.getInvoiceLines().contains(ccIL)){
								final Iterator itemIt = processedCDNLines.iterator();
								while(itemIt.hasNext()){
									ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine)itemIt.next();
									if(cdnl.getInvoiceLine().getTemporarDummyID() == invoiceLine.getTemporarDummyID()){
										itemIt.remove();
										cdnl.setInvoiceLine(ccIL);
										ccCDNLines.add(cdnl);
									}
								}
							}

							if(cdNotes != null && ccIH.getInvoiceLines().contains(ccIL)){
								final Iterator itemIt = cdNotes.iterator();
								while(itemIt.hasNext()){
									ClientDeliveryNote cdn = (ClientDeliveryNote)itemIt.next();
									if(cdn.getInvoiceLine() != null && cdn.getInvoiceLine().getTemporarDummyID() == invoiceLine.getTemporarDummyID()){
										itemIt.remove();
										cdn.setInvoiceLine(ccIL);
										ccCDNotes.add(cdn);
									}
								}
							}
							if(isResidentialLabel && printResidentialLabelLines != null && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)){
								if(ccIH.getInvoiceLines() == null){
									ccIH.setInvoiceLines(new ArrayList());
								}
								ccIH.getInvoiceLines().add(ccIL);
								final Iterator itemIt = printResidentialLabelLines.iterator();
								while(itemIt.hasNext()){
									PrintQueueResidentialItem pqri = (PrintQueueResidentialItem)itemIt.next();
									if(pqri.getInvoiceLine().getTemporarDummyID() == invoiceLine.getTemporarDummyID()){
										itemIt.remove();
										pqri.setInvoiceLine(ccIL);
										ccPrintResidentialLabelLines.add(pqri);
									}
								}
							}
							if(clientDelNoteSpCharges != null && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)){
								final Iterator itemIt = clientDelNoteSpCharges.iterator();
								while(itemIt.hasNext()){
									ClientDeliveryNoteSpecCharge clientdeliverynotespeccharge = (ClientDeliveryNoteSpecCharge)itemIt.next();
									if(clientdeliverynotespeccharge.getInvoiceLine().getTemporarDummyID() == invoiceLine.getTemporarDummyID()){
										itemIt.remove();
										clientdeliverynotespeccharge.setInvoiceLine(ccIL);
										ccClientDelNoteSpCharges.add(clientdeliverynotespeccharge);
									}
								}
							}
							if(isInvoiceLineTypeToBeAdded && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)){
								if(ccIH.getInvoiceLines() == null){
									ccIH.setInvoiceLines(new ArrayList());
								}
								ccIH.getInvoiceLines().add(ccIL);
							}
							if(allCdpInvLines != null && ccIH.getInvoiceLines().contains(ccIL)){
								final Iterator itemIt = allCdpInvLines.iterator();
								while(itemIt.hasNext()){
									
									CustomerDownPaymentInvLine cdpil = (CustomerDownPaymentInvLine)itemIt.next();
	
										if(cdpil.getCreditInvoiceLine() != null && cdpil.getCreditInvoiceLine().getTemporarDummyID() == invoiceLine.getTemporarDummyID() && cdpil.getCreditInvoiceLine().getInvoiceLineSubType() == 1){
											itemIt.remove();
											cdpil.setCreditInvoiceLine(ccIL);
											ccCdpInvLines.add(cdpil);
										}else if(cdpil.getInvoiceLine() != null && cdpil.getInvoiceLine().getTemporarDummyID() == invoiceLine.getTemporarDummyID() && cdpil.getInvoiceLine().getInvoiceLineSubType() == 0){
											itemIt.remove();
											cdpil.setInvoiceLine(ccIL);
											ccCdpInvLines.add(cdpil);
										}										
								}
							}
						}

						if(processedWINVLines != null){
							final Iterator itemIt = processedWINVLines.iterator();
							while(itemIt.hasNext()){
								WearerInventory wi = (WearerInventory)itemIt.next();
								wi.setLossChargeInvoiceLine(wi.getLossChargeInvoiceLine() != null ? wi.getLossChargeInvoiceLine().getSetNewInvoiceLineProduct() : null);
							}
						}

						if(processedWINVLinesR != null){
							final Iterator itemIt = processedWINVLinesR.iterator();
							while(itemIt.hasNext()){
								WearerInventory wi = (WearerInventory)itemIt.next();
								wi.setLossChargeInvoiceLine(wi.getLossChargeInvoiceLine() != null ? wi.getLossChargeInvoiceLine().getSetNewInvoiceLineProduct() : null);
							}
						}

						if(processedDecreaseWINV != null){
							final Iterator itemIt = processedDecreaseWINV.iterator();
							while(itemIt.hasNext()){
								WearerInventory wi = (WearerInventory)itemIt.next();
								wi.setLossChargeInvoiceLine(wi.getLossChargeInvoiceLine() != null ? wi.getLossChargeInvoiceLine().getSetNewInvoiceLineProduct() : null);
							}
						}
					}

					if(ccIH.getInvoiceLines() == null){
						if(activitiesNotInvoiced != null){
							Iterator activityIt = activityGroup.iterator();
							if(activityIt != null){
								while(activityIt.hasNext()){
									activitiesNotInvoiced.add(((CustomerActivities)activityIt.next()).getActivity());
								}
							}
						}
						continue;
					}

					InvoiceHeader generatedInvoice = createInvoice(
							proxyPL, logProcessing, logMissingPrices, invoiceType, ccIH, defaultCostCenter,
							deliveryNotes, ticketsPerInvoice, null, salesHistoryLines, ccRepairLines, ccOutOfCircLines, ccRestockingLines, ccIssueLines,ccMiscLines,
							sqLeaseItemsLines, sqStockChargeLines, ccPrintLabelLines, helperDates,noOfDeliveries,direct, transferDeliveryNotes, deliveryDates, salesAndCreditNotesInvoiced, createSpecialChargeLines,
							createMinInvAmountLines, createTaxInvoiceLines, processedWINVLines, processedWINVCredits, financeCharges, ccCDNotes, ccCDNLines, ccPrintResidentialLabelLines, deliveryNotesCopy, visitDates, processedWINVLinesR, processedDecreaseWINV, ccClientDelNoteSpCharges, ccEmblemHistories, alwaysAttachTaxes, deliveryDatesNoCorrTickets, simulationJob, onSiteInventory, isEndOfYearInvoicing, createTransactions, settingStoreTestInvoiceJob, generateRevenueInvoices, ccLOSSPOOL, ccLOSSCREDIT, logFinalization, invoiceFinalization, gshForSalesOrderLinesInvoiced, gshForSalesOrderLineEmblemsInvoiced, deliveryNotesWithoutLines,allCdpInvLines);

					if (generatedInvoice != null) {
						generatedInvoices.add(generatedInvoice);
					}

					activityGroupIt.remove();
				}

			}else{
				InvoiceHeader generatedInvoice = createInvoice(
						proxyPL, logProcessing, logMissingPrices, invoiceType, invoiceHeader, defaultCostCenter,
						deliveryNotes, soilTickets, cleanTickets, salesHistoryLines, repairLines, outOfCircLines, restockingLines, issueLines,miscLines,
						sqLeaseItemsLines, sqStockChargeLines, printLabelLines, helperDates,noOfDeliveries,direct, transferDeliveryNotes, deliveryDates, salesAndCreditNotesInvoiced, createSpecialChargeLines,
						createMinInvAmountLines, createTaxInvoiceLines, processedWINVLines, processedWINVCredits, financeCharges, cdNotes, processedCDNLines, printResidentialLabelLines, deliveryNotesCopy, visitDates, processedWINVLinesR, processedDecreaseWINV, clientDelNoteSpCharges, emblemHistories, alwaysAttachTaxes, deliveryDatesNoCorrTickets, simulationJob, onSiteInventory, isEndOfYearInvoicing, createTransactions, settingStoreTestInvoiceJob, generateRevenueInvoices, uiLossCredit != null ? (ArrayList)uiLossCredit.get(37) : null, uiLossCredit != null ? (ArrayList)uiLossCredit.get(38) : null, logFinalization, invoiceFinalization, gshForSalesOrderLinesInvoiced, gshForSalesOrderLineEmblemsInvoiced, deliveryNotesWithoutLines,allCdpInvLines);

				if (generatedInvoice != null) {
					generatedInvoices.add(generatedInvoice);
				}
			}
		}

		if(isRunFromInvoiceJob && generatedInvoices != null && invoiceCreated != null){
			invoiceCreated.addAll(generatedInvoices);
		}

		return generatedInvoices;
	}//end of createInvoices method 

}
