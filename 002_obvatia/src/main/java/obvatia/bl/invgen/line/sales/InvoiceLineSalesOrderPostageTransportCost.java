/*
 * Charges postage/transport cost once per packing note returned for the customer's sales work
 * orders, when the order's net value does not exceed the maximum set on its delivery term. It
 * gathers distinct work order ids and objects from the initial sales collection, loads the
 * matching packing notes, and for each note recomputes the order's weight, transport cost, unit
 * price and net amount. A positive charge produces an invoice line of type 16 with subtype 2, cost
 * center report and invoice rows, a remark naming the order and note, and a tax group. Runs only
 * for invoice types 1 and 4 with the TRADE module on and settlement off.
 */
package obvatia.bl.invgen.line.sales;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.delivery.DeliveryTerm;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.invgen.line.AbstractInvoiceLineGenerator;
import obvatia.bl.invgen.line.InvoiceLineTaxes;
import obvatia.dal.delivery.IPDDeliveryTerm;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * InvoiceLine for sales order postage/transport cost: Charged in case the net order value is not higher than a threshold amount, depending
 * on the delivery terms.
 * 
 */
@Service
@Scope("prototype")
public class InvoiceLineSalesOrderPostageTransportCost extends AbstractInvoiceLineGenerator {

	/**
	 * Used to fill a work order's delivery term before its maximum net order value is read.
	 */
	IPDDeliveryTerm pdDeliveryTerm;

	InvoiceLineSalesOrderPostageTransportCost() {
		// Passes 5 and 2 to the base generator; the lines built here use line type 16 with subtype
		// 2.
		super(5, 2);
	}

	/**
	 * Method for generating the Invoice for transport cost made on the sales order
	 * 
	 */
	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {

		if (!custInvGen.isInvoiceLineTypeDefined(16))
			return;

		if (!(invoiceHeader.getInvoiceType() == 1 || invoiceHeader.getInvoiceType() == 4))
			return;
		if (!settingsAndModules.hasModule("TRADE") || settingsAndModules.isSettlementActive())
			return;

		if (invoiceHeader.getCustomer().isDirectInvSalesNotes() && !settingsAndModules.hasModule("TRADE"))
			return;

		@SuppressWarnings( "unchecked" )
		ArrayList<WorkOrderLine> salesAndCreditNotesLines = (ArrayList<WorkOrderLine>) custInvGen
				.getInitialCollection(CustomerCollection.WORKORDERSFORSALES);
		// Both stay null for the packing note query, which therefore gets no date bounds from this
		// method.
		java.sql.Date startDate = null;
		java.sql.Date endDate = null;

		InvoiceLineTaxes invLineTax = Main.getBean(InvoiceLineTaxes.class);

		custInvGen.write_debugMessage(2, "Create SALES ORDER TRANSPORT COST LINE ");

		if ((salesAndCreditNotesLines == null) || (salesAndCreditNotesLines.size() == 0)) {
			custInvGen.write_debugMessage(2, "No postage/transport costs found to be charged ");
			return;
		}

		double mTransportCost = 0; // Cost for transport to be charged to the customer
		double mChargeTransportCost = 0;
		double mWeight = 0;
		double mUnitPrice = 0;
		double mNetSalesOrderAmount = 0;
		DeliveryTerm mDeliveryTerm = null;
		double mMaxNetOrderValue = 0;
		ArrayList costCenterReportLines = new ArrayList();
		ArrayList costCenterInvoiceLines = new ArrayList();

		ArrayList workOrdersID = new ArrayList();
		ArrayList workOrders = new ArrayList();
		ArrayList packingNotes = new ArrayList();

		/*
		 * The total order value includes: subtotal of the lines (excl. discounts) - discounts + transportation costs
		 */
		Iterator it = salesAndCreditNotesLines.iterator();
		while (it.hasNext()) {
			WorkOrderLine wol = (WorkOrderLine) it.next();
			// Ids and objects are collected separately: ids feed the query, objects are looked up
			// again by id for each packing note.
			if (!workOrdersID.contains(wol.getWorkOrder().getID())) {
				workOrdersID.add(wol.getWorkOrder().getID());
			}
			if (!workOrders.contains(wol.getWorkOrder())) {
				workOrders.add(wol.getWorkOrder());
			}
		}
		packingNotes = pdPackingNote.getPackingNotesForTransportCost(workOrdersID, startDate, endDate);

		Iterator it2 = packingNotes.iterator();
		while (it2.hasNext()) {
			PackingNote pn = (PackingNote) it2.next();

			WorkOrder wo = pn.getSalesNote();
			// Swaps the note's sales order for the matching instance gathered above.
			wo = getWO(workOrders, wo.getID());

			mWeight = garmentService.getSalesOrderLinesWeight(wo.getID());
			// -999 marks an unset stored cost, in which case the service computes it with -1 as
			// second argument.
			if (wo.getTransportCosts() != -999)
				mTransportCost = wo.getTransportCosts();
			else
				mTransportCost = garmentService.getSalesOrderTransportCosts(wo.getID(), -1);
			// Unit price depends on weight and today's date, not the delivery date.
			mUnitPrice = garmentService.getSalesOrderDeliveryTermUnitPrice(wo.getID(), mWeight, new java.sql.Date(System.currentTimeMillis()));

			double salesOrderLinesTotalAmount = garmentService.getSalesOrderLinesTotalAmount(wo.getID());
			double salesOrderLinesTotalDiscount = garmentService.getSalesOrderLinesTotalDiscount(wo.getID());
			double salesOrderLinesEmblemTotalAmount = garmentService.getSalesOrderLinesEmblemTotalAmount(wo.getID());
			double salesOrderLinesEmblemTotalDiscount = garmentService.getSalesOrderLinesEmblemTotalDiscount(wo.getID(), -1);
			double subTotal1 = salesOrderLinesTotalAmount - salesOrderLinesTotalDiscount + salesOrderLinesEmblemTotalAmount
					- salesOrderLinesEmblemTotalDiscount;
			double mGeneralOrderDiscount = subTotal1 * wo.getDiscountPercentage() / 100;
			double subTotal2 = subTotal1 - mGeneralOrderDiscount;
			mNetSalesOrderAmount = subTotal2 + mTransportCost;
			// mDeliveryTerm and mMaxNetOrderValue live outside the loop. A work order without a
			// delivery term resets them. Without a term the
			// maximum is 0, so any positive net amount waives the charge.
			if (wo.getDeliveryTerms() != null && wo.getDeliveryTerms().getID() != 0) {
				mDeliveryTerm = wo.getDeliveryTerms();
				pdDeliveryTerm.load(mDeliveryTerm);
				mMaxNetOrderValue = mDeliveryTerm.getMaxNetOrderValue();
			} else {
				mDeliveryTerm = null;
				mMaxNetOrderValue = 0;
			}
			// Strictly greater waives the charge: with a maximum of 150 the 112.5 order above pays
			// 8, while a maximum of 100 makes it 0; an amount equal to the maximum is still
			// charged.
			if (mNetSalesOrderAmount > mMaxNetOrderValue) {
				mChargeTransportCost = 0;
			} else {
				mChargeTransportCost = mTransportCost;
			}
			custInvGen.write_debugMessage(2, "Process PackingNote= " + pn.getNoteNumber() + ", SalesNote= "
					+ wo.getWorkOrderNumber());
			custInvGen.write_debugMessage(4, "DeliveryTerm= " + (mDeliveryTerm != null ? mDeliveryTerm.getCode() : "")
					+ ", MaxNetOrderValue= " + mMaxNetOrderValue + ", OrderWeight= " + mWeight + ", PrintDate= " + wo.getRequestDate()
					+ ", UnitPrice= " + mUnitPrice + ", NetSalesOrderAmount= " + mNetSalesOrderAmount + ", CalculatedTransportCosts= "
					+ mChargeTransportCost);

			if (mNetSalesOrderAmount > mMaxNetOrderValue) {
				custInvGen
						.write_debugMessage(
								2,
								"No postage/transport costs may be charged because the total order value exceeds the maximum amount as defined for the delivery term");
			}

			// A zero or negative transport cost never creates a line.
			if (mChargeTransportCost > 0) {
				InvoiceLine invLine = createVariousInvoiceLine(custInvGen.getInvoiceEntities().getInvoiceLineTypes().get(
						new Integer(16)), invoiceHeader, (mDeliveryTerm != null ? mDeliveryTerm
						.getCode() : ""), (mDeliveryTerm != null && mDeliveryTerm.getDescription(session.getCurrentLanguage()) != null ? mDeliveryTerm
						.getDescription(session.getCurrentLanguage()).getDescription()
						: ""), mWeight, 0, 0,
						ABSUtil.round(mChargeTransportCost, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), mUnitPrice,
						invoiceHeader.getInvoiceBusinessUnit().getID(), "", 0, 0, 0, 0);

				// Cost center related data:
				costCenterReportLines = new ArrayList();
				costCenterInvoiceLines = new ArrayList();
				// The unrounded charge and the order weight go to the cost center rows, while the
				// invoice line itself holds the rounded charge.
				ccrp.insertOrUpdateCostCenterReport(costCenterReportLines, wo.getDistributionPoint()
						.getCostCenter(), ABSUtil.getYearNumberOfWeek(pn.getDeliveryDate()),
						ABSUtil.getWeekNumber(pn.getDeliveryDate()), mWeight, mChargeTransportCost);

				ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, wo.getDistributionPoint()
						.getCostCenter(), mWeight, mChargeTransportCost, false);

				invLine.setInvoiceLineSubType(2L);
				invLine.setAllCostCenterReportLines(costCenterReportLines);
				invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
				invLine.setRemark("Sales Order# " + wo.getWorkOrderNumber() + ", first delivery via Delivery Note# " + pn.getNoteNumber());

				/*
				 * Tax Group with Invoice Line Sub Type (Network1/Network2) precedes TaxGroup connected to Invoice Line Type == Postage/Transport
				 * Costs
				 */
				TaxGroup taxGroup = null;
				// Tax group lookup: subtype key "16*2" for the customer's country first, then the
				// group of line type 16.
				HashMap<Integer, TaxGroup> taxGroups = invLineTax.getTaxGroupPerInvoiceLineType(this.custInvGen, null, invoiceHeader
						.getCustomer().getID(), invoiceHeader.getCustomer().getCountry().getID(), false);

				Hashtable taxGroupPerInvoiceLineSubtype = pdTaxGroup.getTaxGroupPerInvoiceLineSubType(invoiceHeader.getCustomer()
						.getCountry().getID());
				if (taxGroupPerInvoiceLineSubtype != null && taxGroupPerInvoiceLineSubtype.size() > 0) {
					String key = "16*2";
					taxGroup = (TaxGroup) taxGroupPerInvoiceLineSubtype.get(key);
				}
				if (taxGroup == null) // if not found, use the tax group of the invoice line type
					taxGroup = taxGroups.get(16);

				invLine.setTaxGroup(taxGroup);

			}
		}
	}

	/**
	 * Linear search by id over the collected work orders; returns null when none matches.
	 */
	private WorkOrder getWO(ArrayList array, long WOid) {
		Iterator it = array.iterator();
		while (it.hasNext()) {
			WorkOrder wo = (WorkOrder) it.next();
			if (wo.getID() == WOid)
				return wo;
		}
		return null;
	}
}
