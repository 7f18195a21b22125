/*
 * Turns the customer's miscellaneous charges into line-type-15 invoice lines, and returns at once
 * if that line type is not defined. doGenerateDirectLines creates one line per charge, with
 * description, amount, price, groups and customer special charges, then sets the discount, billed
 * quantity and line number. doGeneratePeriodicalLines builds lines from quantity and amount,
 * copies the reference, price, discount and groups, and adds cost center records for the week of
 * the charge's creation date. It then stores the whole collection as processed.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.MiscellaneousCharge;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineMiscellaneous extends AbstractInvoiceLineGenerator {

	InvoiceLineMiscellaneous() {
		super(15, 0);
	}

	// Creates the miscellaneous invoice lines directly; no cost center
	// records are created here.

	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {

		if (!custInvGen.isInvoiceLineTypeDefined(15)) {
			return;
		}

		// The raw list is read as MiscellaneousCharge items; a null list creates no lines.
		ArrayList miscLines = custInvGen.getInitialCollection(CustomerCollection.MISCLINES);

		if (miscLines != null) {

			custInvGen.write_debugMessage(2, "CREATE MISCELLANEOUS LINES ");

			InvoiceLine invLine;
			Iterator<MiscellaneousCharge> itMiscLines = miscLines.iterator();
			MiscellaneousCharge mc;

			// The amounts depend only on the customer and the invoice date, so they are fetched
			// once and reused for every charge.
			HashMap<SpecialCharge, Double> custSpecChargeAmounts = (HashMap<SpecialCharge, Double>) invoiceEntities
					.getCustSpecChargeAmounts(invoiceHeader.getCustomer(), invoiceHeader.getInvoiceDate());

			// Delivery-days-US mode always extends; otherwise only payment method 1 does.
			boolean extend = settingsAndModules.isDeliveryDaysUS() ? true
					: invoiceHeader.getCustomer().getPaymentMethod() == 1;

			while (itMiscLines.hasNext()) {

				mc = itMiscLines.next();

				invLine = createVariousInvoiceLine(
						invoiceEntities.getInvoiceLineTypes().get(15), invoiceHeader,
						null, mc.getDescription(), mc.getAmount(), 0, extend, mc.getTaxGroup(), null,
						mc.getTurnoverGroup(), mc.getPrice(),
						(ArrayList) invoiceEntities.getInvLineTypeCustSpecCharges(invoiceHeader.getCustomer())
								.get(15),
						custSpecChargeAmounts, session.getCurrentBusinessUnit().getID(),
						0.0, // no weight for MISC lines
						0.0); // no service fee for MISC lines

				invLine.setDiscountPercentage(mc.getDiscount());
				invLine.setBilledQty(mc.getQuantity());

				// Each line takes the next number from the shared counter.
				invLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
			}

		}

	}

	//
	// Creates the periodical miscellaneous invoice lines together with their
	// cost center records.
	//


	public void doGeneratePeriodicalLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {

		if (!custInvGen.isInvoiceLineTypeDefined(15)) {
			return;
		}

		ArrayList miscLines = custInvGen.getInitialCollection(CustomerCollection.MISCLINES);

		custInvGen.write_debugMessage(2, "CREATE MISCELLANEOUS LINES ");

		InvoiceLineVarious invLine;


		// Looked up once and used for every charge that has no cost center of its own.
		CostCenter defaultCostCenter = custInvGen.getInvoiceEntities().getDefaultCostCenter(invoiceHeader.getCustomer().getID());


		Iterator itMiscLines = miscLines.iterator();
		MiscellaneousCharge mc;

		boolean extend = custInvGen.getSettingOrModule().isDeliveryDaysUS() ? true
				: invoiceHeader.getCustomer().getPaymentMethod() == 1;


		while (itMiscLines.hasNext()) {

			mc = (MiscellaneousCharge) itMiscLines.next();



			// The business unit is the charge's own unit, or the invoice's unit when the charge
			// has none.
			invLine = createVariousInvoiceLine(
					custInvGen.getInvoiceEntities().getInvoiceLineTypes().get(15),
					invoiceHeader,
					"",
					mc.getDescription(), mc.getQuantity(), 0, 0, mc.getAmount(),
					0, // no weight for MISC lines
					mc.getBusinessUnit() != null ? mc.getBusinessUnit().getID() : invoiceHeader.getInvoiceBusinessUnit().getID(),
					"", 0, 0, 0, 0.0); // no service fee for MISC lines
			invLine.setPnReference(mc.getCustomerReference());
			invLine.setPrice(mc.getPrice());
			invLine.setDiscountPercentage(mc.getDiscount());

			invLine.setTurnoverGroup(mc.getTurnoverGroup());
			invLine.setTaxGroup(mc.getTaxGroup());

			// Create default CostCenterTurnOver records or the cost center
			// linked to the Miscellaneous charge (if not null)
			createDefaultCostCenterRecords(invLine,
					mc.getCostCenter() == null ? defaultCostCenter : mc.getCostCenter(),
					ABSUtil.getYearNumberOfWeek(mc.getCreationDate()),
					ABSUtil.getWeekNumber(mc.getCreationDate()));


		}
		// The full collection is recorded as processed after the loop has created a line for each
		// charge.
		invoiceEntities.getProcessedInvoiceEntities().setMiscLines(miscLines);
	}



}
