/*
 * Builds a merchandise-buyout charge invoice line for non-garment items, one product entry (plpc)
 * at a time. doGenerateDirectLines checks that the customer is set up for the charge, then fetches
 * the non-garment buyout records and passes them to createNonUniqueItemMBYOInvoiceLines. That
 * method adds up the quantities of the records that belong to the plpc. It fills in missing
 * quantities from rental amounts and closes the rentals through createRQARecords. It then builds
 * one product line for the total and links the records to that line. The records are changed as it
 * goes (quantity, adjustment id, invoice line), so a later pass reads the stored values.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.scan.NonGarmentMBYO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineMerchandiseBuyoutCharge_NonGarments extends
		AbstractInvoiceLineGenerator_PLPCbased {
	ArrayList<ReasonCode> allReasonCodes;

	/**
	 * Uses line type 9 and subtype 31; 9 is also the line type that doGenerateDirectLines checks
	 * and that the line is created with.
	 */
	InvoiceLineMerchandiseBuyoutCharge_NonGarments() {
		this(9, 31);
	}

	InvoiceLineMerchandiseBuyoutCharge_NonGarments(int lineType, int subType) {
		super(lineType, subType);
	}

	@Override
	public void doGenerateDirectLines(ProductListPerCustomer plpc,
			InvoiceHeader invoiceHeader) throws ServerArchipelException {

		// Check is lineType for MBYO has been allocated.
		if (!custInvGen
				.isInvoiceLineTypeDefined(9)
				|| !settingsAndModules
						.hasModule("MERCHANDISEBUYOUTCHARGE")
				|| invoiceHeader.getCustomer().getCustomerExtraInfo() == null
				|| invoiceHeader.getCustomer().getCustomerExtraInfo()
						.isMerchandiseBuyoutCharge() == false) {
			// The ternary guards a customer with no extra info, so building this debug message
			// cannot fail on the same null case the condition above tests.
			custInvGen
					.write_debugMessage(
							3,
							"customer is not set up for MBYO : "
									+ "module "
									+ settingsAndModules
											.hasModule("MERCHANDISEBUYOUTCHARGE")
									+ " customer.MBYO: "
									+ (invoiceHeader.getCustomer()
											.getCustomerExtraInfo() != null ? invoiceHeader
											.getCustomer()
											.getCustomerExtraInfo()
											.isMerchandiseBuyoutCharge()
											: false));
			return;
		}

		// A null collection means nothing is billed, and no line is created for this plpc.
		ArrayList<NonGarmentMBYO> nonGarmentMBYOLines = (ArrayList<NonGarmentMBYO>) custInvGen
				.getInitialCollection(CustomerCollection.MBYO_NONGARMENTS);

		if (nonGarmentMBYOLines != null) {
			createNonUniqueItemMBYOInvoiceLines(invoiceHeader,
					nonGarmentMBYOLines, plpc);
		}
	}

	private RentalQuantityAdjustment createRQARecords(
			NonGarmentMBYO nonGarmentMBYOLine, ProductListPerCustomer plpc,
			int nonGarmentMBYOQty) throws ServerArchipelException {

		// Use the first reason code with inventory trigger 9 to close the
		// rental quantity
		SelectionCriteria sc = new SelectionCriteria();
		// Only reason codes with inventoryTrigger 9 are selected, and the first one returned is
		// used, so the order that getAllReasonCodes returns decides which code closes the rental.
		sc.addCondition("inventoryTrigger", 1, 1, 9);
		List<ReasonCode> allReasonCodes = invoiceEntities
				.getAllReasonCodes(sc);
		if (allReasonCodes == null || allReasonCodes.size() == 0) {
			// With no matching reason code the caller leaves the record's adjustment id unset, so
			// its check sees it as still open the next time this runs.
			return null;
		}
		return pdRentalQuantityAdjustment
				.createRentalQtyToClosePeriod(
						nonGarmentMBYOLine,
						plpc,
						allReasonCodes.get(0),
						nonGarmentMBYOQty);
	}

	private void createNonUniqueItemMBYOInvoiceLines(InvoiceHeader invoiceHeader,
			ArrayList<NonGarmentMBYO> nonGarmentMBYOLines, ProductListPerCustomer plpc)
					throws ServerArchipelException {


		int billQuantity = 0;

		customer = invoiceHeader
                .getCustomer();

		double price = plpc.getCurrentPriceValue(3);
		// The budget protection buyout percentage lowers the price: for example, price 50 with 20
		// percent gives 50 * 80 / 100 = 40; a missing protection or a percentage of 0 leaves the
		// price unchanged.
		if (plpc.getPlpcBudgetProtection() != null && plpc.getPlpcBudgetProtection().getMBYOPercentage() > 0)
			price = price * (100 - plpc.getPlpcBudgetProtection().getMBYOPercentage())/ 100d;

		boolean extend = false;
		// In delivery-days-US mode, extend depends on whether the plpc is billed on the invoice
		// date; otherwise it holds only for payment method 1.
		if (settingsAndModules.isDeliveryDaysUS()){
			extend = plpc.isBilledOnDate(invoiceHeader.getInvoiceDate());
		} else {
			extend = customer.getPaymentMethod() == 1;
		}

		for (NonGarmentMBYO nonGarmentMBYO : nonGarmentMBYOLines) {

			// Only records whose plpc id equals this plpc's id count toward this line.
			if (nonGarmentMBYO.getPlpcID() != plpc.getID())
				continue;

			// get the quantity related to the product currently being
			// processed when the MBYO line has none.
			int nonGarmentMBYOQty = 0;
			// A quantity of 0 is replaced by the rent amount for the customer, product, size,
			// finishing method and invoice date; the size code "*" sends -1 instead of a size id.
			if (nonGarmentMBYO.getQuantity() == 0){

				nonGarmentMBYOQty = pdRentalQuantityAdjustment
						.getRentAmountPerPLPCustomer(
								invoiceHeader.getCustomer().getID(),
								plpc.getProduct().getID(),
								"*".equals(plpc.getSizeDefinition().getCode())
								? -1 : plpc
												.getSizeDefinition().getID(),
								plpc.getFinishingMethod().getID(), invoiceHeader
								.getInvoiceDate());
				// The quantity is written back so that a later pass takes the else branch instead
				// of querying again.
				nonGarmentMBYO.setQuantity(nonGarmentMBYOQty);
			} else  {

				nonGarmentMBYOQty = nonGarmentMBYO.getQuantity();
			}

			// For example, records with quantities 2 and 3 give a billQuantity of 5.
			billQuantity +=nonGarmentMBYOQty;

			// An adjustment is created only for a positive quantity and only while the record has
			// no adjustment id, so a record never gets a second one once its id is set.
			if (nonGarmentMBYOQty > 0
					&& nonGarmentMBYO.getRentalQtyAdjustmentID() <= 0l) {

				RentalQuantityAdjustment rqa = createRQARecords(
						nonGarmentMBYO, plpc, nonGarmentMBYOQty);
				if (rqa != null) {
					custInvGen.write_debugMessage(4, "RQA created");
					nonGarmentMBYO.setRentalQtyAdjustmentID(rqa.getID());
				}
			}
		}


		// Add the new invoice line to the invoice header object

		if (billQuantity > 0) {

			custInvGen.write_debugMessage(4,
					"Create non-garment MBYO charge invoice line: " + "Product="
							+ plpc.getProduct().getCode() + ", SizeDef="
							+ plpc.getSizeDefinition().getCode() + ", FinMeth="
							+ plpc.getFinishingMethod().getCode()
							+ ", BilledQty=" + billQuantity + ", Price=" + price
							+ ", InvoiceLineSubType= " + invoiceLineSubType);



			// billQuantity fills both quantity arguments; the discounted price comes first, and
			// the undiscounted price value 3 is passed later; the special charges are the union of
			// the generator's charges and the customer's line-type-9 charges.
			InvoiceLineProduct mbyoInvoiceLine = createProductInvoiceLineUS(
					invoiceEntities
							.getInvoiceLineTypes()
							.get(9),
					invoiceHeader,
					plpc.getProduct(),
					plpc.getSizeDefinition(),
					plpc.getFinishingMethod(),
					plpc.getCustomCode(),
					plpc.getCustomDescription(),
					plpc.getBillingMethod(),
					plpc.getSoilCountMethod(),
					price,
					0, // no weight for merchandise buyout charge lines
					0, // no service fee for merchandise buyout charge lines
					billQuantity,
					billQuantity,
					extend,
					taxGroup,
					null, // No turnover group required.
					PersistentObject.union(specialCharges, (ArrayList) invoiceEntities
                            .getInvLineTypeCustSpecCharges(customer).get(9)),
					custSpecChargeAmounts, plpc.getCurrentPriceValue(3), true,
					plpc.getProcessBU_ID(), plpc,
					false);

			mbyoInvoiceLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());

			// Takes the next number from the shared counter and advances it, so each line gets a
			// distinct number.
			mbyoInvoiceLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
			mbyoInvoiceLine.setInvoiceLineSubType(invoiceLineSubType);


			// Only the records of the PLPC being generated are linked to this line and marked
			// processed.
			nonGarmentMBYOLines.stream().filter(t -> t.getPlpcID() == plpc.getID()).forEach(t -> {
				t.setInvoiceLine(mbyoInvoiceLine);
				invoiceEntities.getProcessedInvoiceEntities().getProcessedNonGarmentItemMBYO().add(t);
			});

			invoiceHeader.getInvoiceLines().add(mbyoInvoiceLine);
			mbyoInvoiceLine.setInvoiceLineSubType(invoiceLineSubType);

		}
	}

	@Override
	protected String getClassName() {
		return "Merchandise Buyout Charge NONGarments";
	}
}
