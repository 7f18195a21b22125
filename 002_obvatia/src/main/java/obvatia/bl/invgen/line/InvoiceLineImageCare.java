package obvatia.bl.invgen.line;

import java.sql.Date;
import java.util.ArrayList;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Makes the image care lines (invoice line type 11) of a direct invoice: a product list line with
 * image care is charged for its quantity in circulation (rent quantity for linen, wearer inventory
 * for garments) at the insurance price of the customer, once per week, from the day it is first
 * billed.
 */
@Service
@Scope("prototype")
public class InvoiceLineImageCare extends InvoiceLineEasyCare {

	InvoiceLineImageCare() {
		super();
	}

	@Override
	public void doGenerateDirectLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		if (!isInvoiceLineTypeDefined(11) || !settingsAndModules.isModuleImageCare() || plpc.getImageCare() == 0)
			return;
		// A line is made only when the product list line is first billed on the invoice date.
		if (!plpc.isFirstBilledOnDate(invoiceHeader.getInvoiceDate()))
			return;
		// At most one image care line per product, size and finishing method in the week.
		Date minDate = ABSUtil.getDateABSFirstDayOfWeek(invoiceHeader.getInvoiceDate());
		Date maxDate = ABSUtil.getDateABSLastDayOfWeek(invoiceHeader.getInvoiceDate());
		// Earlier invoices of the customer are checked for the week that contains the invoice
		// date.
		if (pdInvoiceLine.isPlpcAlreadyInvoicedForImageCareInSameWeek(minDate, maxDate, invoiceHeader.getCustomer().getID(),
				plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID()))
			return;

		// Types of merchandise other than 1 and 2 keep 0 and so make no line.
		int invInCirc = 0;
		if (plpc.getProduct().getTypeOfMerchandise() == 1) {
			invInCirc = pdRentalQuantityAdjustment.getRentAmountPerPLPCustomer(customer.getID(), plpc.getProduct().getID(),
					plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getInvoiceDate());
		} else if (plpc.getProduct().getTypeOfMerchandise() == 2) {
			// Insurance method 1 counts the inventory without the wearers that left.
			invInCirc = pdWearerInventory.getInventoryForCustomerProductSizeFM(customer.getID(), plpc.getProduct().getID(),
					plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getInvoiceDate(),
					settingsAndModules.getInvoiceInsuranceMethod() != 1, true, -1);
		}
		// Only a zero count is skipped; the count becomes the quantity of the insurance line.
		if (invInCirc == 0)
			return;
		custInvGen.write_debugMessage(3, "Create imagecare line, qty =" + invInCirc);
		// The line's special charges are merged with the customer charges for line type 11.
		createInsuranceLine_PricePerCustomer(invInCirc, customer, invoiceHeader,
				PersistentObject.union(specialCharges, (ArrayList) invoiceEntities.getInvLineTypeCustSpecCharges(customer).get(11)),
				custSpecChargeAmounts, plpc, null);
	}

	@Override
	protected String getClassName() {
		return "ImageCare";
	}
}
