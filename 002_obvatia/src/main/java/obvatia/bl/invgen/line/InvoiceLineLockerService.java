package obvatia.bl.invgen.line;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.invgen.comparator.ComparatorDistributionPoint;
import obvatia.bl.invgen.costcenter.CostCenterInvoiceLineProcess;
import obvatia.bl.invgen.costcenter.CostCenterReportProcess;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.customer.IPDCustomerLockerPrice;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineLockerService extends AbstractInvoiceLineGenerator {
	private IPDCustomerLockerPrice pdCustomerLockerPrice;
	InvoiceLineLockerService() {
		super(21, 0);
	}
	
	@Override
	public void doGenerateDirectLines(final InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// nothing
	}

	public void doGeneratePeriodicalLines(final InvoiceHeader invoiceHeader) throws ServerArchipelException {
		if (custInvGen.isInvoiceLineTypeDefined(21) && invoiceHeader.getCustomer().getCustomerLockerManagement() != null) {
			if (invoiceHeader.getCustomer().getCustomerLockerManagement().getChargeService() != 0) {
				// lockers are used and linked to this customer, process
				custInvGen.write_debugMessage(1, "Create LOCKER_SERVICE Invoice Line");
				createLockerServiceInvoiceLines(invoiceHeader);
			}
		}
	}
	
	protected void createLockerServiceInvoiceLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		ArrayList deliveryNotes = custInvGen.getInitialCollection(CustomerCollection.DELIVERYNOTE);
		if (deliveryNotes == null || deliveryNotes.size() == 0)
			// nothing to process
			return;
		ArrayList costCenterReportLines = new ArrayList();
		ArrayList costCenterInvoiceLines = new ArrayList();
		ArrayList invoicelineActivitiesPerProcBU = new ArrayList();
		BusinessUnit processBU = null;
		int qty;
		PackingNote packNote;
		ArrayList distributionPoints = null;
		CostCenterReportProcess ccrp = Main.getBean(CostCenterReportProcess.class);
		CostCenterInvoiceLineProcess ccil = Main.getBean(CostCenterInvoiceLineProcess.class);
		InvoiceLineActivityProcess ila = Main.getBean(InvoiceLineActivityProcess.class);

		// distribution points are only needed when invoices are split per cost center
		if (invoiceHeader.getCustomer().getSplitInvoices() == 2) {
			// Distribution points are loaded only when invoices are split per cost center (split
			// mode 2); otherwise this list stays null and the single-line branch below is taken.
			distributionPoints = pdDistributionPoint.getAllActiveDistrbutionPointsForSelection(invoiceHeader.getCustomer().getID(), -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L);
			// Sorting fixes the order in which cost centers are visited, and so the order of the
			// split invoice lines created below.
			Collections.sort(distributionPoints, new ComparatorDistributionPoint());
		}

		Iterator itLines = deliveryNotes.iterator();
		while (itLines.hasNext()) {
			packNote = (PackingNote) itLines.next();
			// A note is skipped only when both its lines and its containers are null; a note with
			// either one present is still counted.
			if (packNote.getAllPackingNoteLines() == null && packNote.getAllPNContainers() == null)
				// no data on this packingNote
				continue;
			custInvGen.write_debugMessage(4, "Note=" 
					+ packNote.getNoteNumber()
					+ ", date=" + packNote.getDeliveryDate()
					+ ", noOfLockers=" + packNote.getNoOfLockers()
					+ ", noOfGarmentsInLocke=" + packNote.getNoOfGarmentsInLocker()
					+ ", processOnBU_ID=" + packNote.getProcessBU().getID());
			qty = 0;
			
			// bewaar de processBU indien nog niet eerder vastgelegd
			if (processBU == null)
				processBU = packNote.getProcessBU();

			// Charge mode 1 bills per locker, mode 2 per garment in a locker; any other non-zero
			// mode leaves qty at 0, so the note adds nothing.
			if (invoiceHeader.getCustomer().getCustomerLockerManagement().getChargeService() == 1)
				qty = packNote.getNoOfLockers();
			else if (invoiceHeader.getCustomer().getCustomerLockerManagement().getChargeService() == 2)
				qty = packNote.getNoOfGarmentsInLocker();
			
			// The same qty goes into the report, invoice and activity collections, so all three
			// stay in step for later balancing.
			if (qty != 0) {
				ccrp.insertOrUpdateCostCenterReport(costCenterReportLines, packNote.getDistributionPoint().getCostCenter(), packNote.getDeliveryDate(), qty);
				ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, packNote.getDistributionPoint().getCostCenter(), qty);
				ila.insertOrUpdateInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU, packNote.getProcessBU(),
						// invoiceLineActivitites zijn alleen per costcenter bepaald bij splitsing
						invoiceHeader.getCustomer().getSplitInvoices() != 2 ? null: packNote.getDistributionPoint().getCostCenter(), 
						packNote.getDeliveryDate(), qty);
			}
		}


		// When no note produced a quantity there is nothing to bill and no invoice line is
		// created.
		if (costCenterReportLines == null || costCenterReportLines.size() == 0)
			// nothing posted on this report
			return;
		// prijs per periode bepalen
		IPOPrice poPrice = pdCustomerLockerPrice.getActualPrice(invoiceHeader.getCustomer().getID(), invoiceHeader.getEndDate(), 2);
		// A missing price becomes -999 for the report calculations, but the amount is then forced
		// to 0 below, so the line carries no value.
		double price = (poPrice == null ? -999 : poPrice.getPrice());

		// The line is split only when there is more than one distribution point; with one or none,
		// everything goes on a single line.
		if (invoiceHeader.getCustomer().getSplitInvoices() == 2 && distributionPoints != null && distributionPoints.size() > 1) {
			// nu, splitsing van de lines
			Iterator itCC = distributionPoints.iterator();
			CostCenter costCenter;
			ArrayList costCenterReportLinesSplit;
			ArrayList costCenterInvoiceLinesSplit;
			ArrayList invoiceLineActivitiesPerProcBUSplit;
			ArrayList processedCostCenter = new ArrayList();
			while (itCC.hasNext()) {
				costCenter = ((DistributionPoint) itCC.next()).getCostCenter();
				// Several distribution points can share a cost center, and each cost center must
				// become at most one invoice line.
				if (!processedCostCenter.contains(costCenter)) {
					// only process costcenter if it is not done before

					costCenterReportLinesSplit = ccrp.extractCostCenterReport(costCenterReportLines, costCenter.getID());
					costCenterInvoiceLinesSplit = ccil.extractCostCenterInvoice(costCenterInvoiceLines, costCenter.getID());
					invoiceLineActivitiesPerProcBUSplit = ila.extractILA_basedOnCostCenter(invoicelineActivitiesPerProcBU, costCenter.getID());

					// A cost center with no posted lockers gets no invoice line.
					if (costCenterReportLinesSplit != null && costCenterReportLinesSplit.size() > 0) {
						// create invoiceLine, as lines for this cost centers are processed
						// prepare costCenterReport for processing
						double quantity = ccrp.processCostCenterReport(costCenterReportLinesSplit, price, 0d, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 1);
						double amount = (poPrice == null ? 0d : price * quantity);
						// same for costCenterInvoice
						// now we try to correct rounding errors.
						// we correct the quantity and amount in the invoice line and in the invoice line activities
						// the invoice should be in balance for totalAmount
						ccil.processCostCenterInvoice(costCenterInvoiceLinesSplit, price, 0d, invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, 1, 1d);
						// same for ila
						ila.processInvoiceLineActivitiesPerProc(invoiceLineActivitiesPerProcBUSplit, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(), 1, 1d);
						InvoiceLine invLine = createVariousInvoiceLine(
								custInvGen.getInvoiceEntities().getInvoiceLineTypes().get(21), 
								invoiceHeader, 
								res.getString("LOCKER_SERVICE"), 
								getInvLineDescription(custInvGen.getInvoiceEntities().getInvoiceLineTypes().get(21),
										invoiceHeader.getCustomer().getLanguage(), custInvGen.getInvoiceEntities().getPlantLanguage()), 
								quantity, 
								0, // extraQuantity 
								0, // extraDays
								ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), 
								0, // extraAmount
								processBU.getID(),
								"", // lotCode
								0, // surChargePercentage 
								0, // dispensationQty 
								0, // dispensationDays 
								0d);
						// set price because this field can't be set by createVariousInvoiceLine
						invLine.setPrice(price);
						// Links the split report, invoice and activity entries to this line so
						// they are stored with it.
						setAllRelatedInfo(costCenterReportLinesSplit, costCenterInvoiceLinesSplit, invoiceLineActivitiesPerProcBUSplit, invLine);
					}
				}
				// Marks the cost center as done even if it had no lines, so later points with the
				// same cost center are skipped.
				processedCostCenter.add(costCenter);
			}
		} else {
			// Without a split, the whole collection goes on one line; processBU is the process
			// unit of the first note that was read.
			double quantity = ccrp.processCostCenterReport(costCenterReportLines, price, 0d, invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, 1);
			double amount = (poPrice == null ? 0d : price * quantity);
			// same for costCenterInvoice
			// now correct rounding errors
			// we correct the quantity and amount in the invoice line and in the invoice line activities
			// the invoice should be in balance for totalAmount
			ccil.processCostCenterInvoice(costCenterInvoiceLines, price, 0d, invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, 1, 1d);
			// same for ila
			ila.processInvoiceLineActivitiesPerProc(invoicelineActivitiesPerProcBU, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, 1, 1d);
			InvoiceLine invLine = createVariousInvoiceLine(
					custInvGen.getInvoiceEntities().getInvoiceLineTypes().get(21), 
					invoiceHeader, 
					res.getString("LOCKER_SERVICE"), 
					getInvLineDescription(custInvGen.getInvoiceEntities().getInvoiceLineTypes().get(21),
							invoiceHeader.getCustomer().getLanguage(), custInvGen.getInvoiceEntities().getPlantLanguage()), 
					quantity, 
					0, // extraQuantity 
					0, // extraDays
					ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), 
					0, // extraAmount
					processBU.getID(),
					"", // lotCode
					0, // surChargePercentage 
					0, // dispensationQty 
					0, // dispensationDays 
					0d);
			// set price because this field can't be set by createVariousInvoiceLine
			invLine.setPrice(price);
			setAllRelatedInfo(costCenterReportLines, costCenterInvoiceLines, invoicelineActivitiesPerProcBU, invLine);
		}
		
	}
}
