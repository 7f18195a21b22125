/*
 * Turns the status quo lease records of a customer into invoice lines of type 22, one per record
 * with a non-zero quantity, at the record's own price and with discount 0. Each record needs a
 * product list line of billing method 5 that is billed on the invoice date. Its replacement price
 * comes from the customer's active type 3 price lists, or is 0 with a warning when none matches.
 * Charges, price lists and product data are read once or only on change. At the end the records
 * actually turned into lines replace the processed lease list, so skipped records are not marked.
 */
package obvatia.bl.invgen.line;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.SQLease;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Makes the lease lines (invoice line type 22) of the status quo lease items of a customer: one
 * line per lease record at its lease price, with the replacement price of the product list line
 * (billing method 5). Records without product list line or billing day are not invoiced (and
 * stay open).
 */
@Service
@Scope("prototype")
public class InvoiceLineLease extends AbstractInvoiceLineGenerator {

	InvoiceLineLease() {
		super(22, 0);
	}

	/**
	 * Periodical invoices get exactly the same lines as direct ones.
	 */
	public void doGeneratePeriodicalLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		doGenerateDirectLines(invoiceHeader);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		if (!custInvGen.isInvoiceLineTypeDefined(22))
			return;
		ArrayList sqLeaseLines = custInvGen.getInitialCollection(CustomerCollection.SQLEASEITEMSLINES);
		if (sqLeaseLines == null || sqLeaseLines.isEmpty())
			return;
		custInvGen.write_debugMessage(2, "CREATE LEASE LINES ");
		Customer customer = invoiceHeader.getCustomer();
		// Customer special charges of line type 22 and their amounts on the invoice date are read
		// once for all records.
		ArrayList specialCharges = (ArrayList) invoiceEntities.getInvLineTypeCustSpecCharges(customer).get(22);
		HashMap<SpecialCharge, Double> custSpecChargeAmounts = (HashMap) invoiceEntities.getCustSpecChargeAmounts(customer,
				invoiceHeader.getInvoiceDate());
		// Loaded once and searched per record by findPrice.
		ArrayList replacementPriceLists = pdPrices.getAllActivePriceLists(customer, 3, invoiceHeader.getInvoiceDate(), true);
		// Collects only the records that get a line, for marking at the end.
		ArrayList invoicedLeases = new ArrayList();
		// Product, size and tax group are kept from the previous record; lookups repeat only when
		// the ID differs, so unsorted records still work but reload more often.
		Product product = null;
		SizeDefinition sizeDef = null;
		TaxGroup taxGroup = null;
		for (Iterator it = sqLeaseLines.iterator(); it.hasNext();) {
			SQLease sqLease = (SQLease) it.next();
			custInvGen.write_debugMessage(3, "Price=" + sqLease.getPrice() + ", QTY=" + sqLease.getQuantity());
			int billQty = sqLease.getQuantity();
			// A zero quantity is skipped silently and the record is not marked invoiced.
			if (billQty == 0)
				continue;
			WearerEmployment wEmp = sqLease.getWearerEmployment();
			// Product data and tax group are read again only when the product changes.
			if (product == null || product.getID() != sqLease.getProduct().getID()) {
				product = sqLease.getProduct();
				invoiceEntities.getProductFromList(product);
				invoiceEntities.updateStrDescription(product, customer.getLanguage());
				invoiceEntities.fillPGDescription(customer, product.getProductGroup());
				taxGroup = iL_UtilityBean.getTaxGroup(custInvGen, invoiceEntities, customer, 2, product.getID());
			}
			if (sizeDef == null || sizeDef.getID() != sqLease.getSizeDefinition().getID()) {
				sizeDef = sqLease.getSizeDefinition();
				invoiceEntities.getSizeDefinitionFromList(sizeDef);
				invoiceEntities.updateStrDescription(sizeDef, customer.getLanguage());
			}
			// The lookup passes -1 as finishing method and asks for billing method 5; the
			// finishing method is passed as null to the line as well.
			ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(invoiceHeader.getInvoiceDate(),
					customer.getID(), product.getID(), sizeDef.getID(), -1, 5);
			// Without a product list line the record is skipped with a warning and stays open.
			if (plpc == null) {
				custInvGen.write_warningLOG("\t\tCustomer " + customer.getNumber() + ": Product list per customer not found for : Product "
						+ product.getCode() + ", Size " + sizeDef.getCode() + ", billing method LEASE");
				continue;
			}
			if (!plpc.isBilledOnDate(invoiceHeader.getInvoiceDate())) {
				custInvGen.write_warningLOG("\t\tCustomer " + customer.getNumber() + ": Product list per customer has no billing day: Product "
						+ product.getCode() + ", Size " + sizeDef.getCode() + ", billing method LEASE");
				continue;
			}
			// Blank custom code and description are filled from the product on the loaded product
			// list line before it is passed to the line.
			if (plpc.getCustomCode() == null || plpc.getCustomCode().trim().equals(""))
				plpc.setCustomCode(product.getCode());
			if ((plpc.getCustomDescription() == null || plpc.getCustomDescription().trim().equals("")) && product.getStrDescription() != null)
				plpc.setCustomDescription(product.getStrDescription());
			GenericPrice currentPrice = pdPrices.findPrice(3, replacementPriceLists, plpc, invoiceHeader.getInvoiceDate());
			double replacementPrice = 0;
			// A missing replacement price is only logged; the line is still made with replacement
			// price 0.
			if (currentPrice == null)
				custInvGen.write_warningLOG("\t\tCustomer " + customer.getNumber() + ": Replacement price not found for : Product "
						+ product.getCode() + ", Size " + sizeDef.getCode());
			else
				replacementPrice = currentPrice.getPrice();
			// Under US delivery days this is always true here, since lines not billed on the
			// invoice date were skipped above; otherwise it follows payment method 1.
			boolean extend = settingsAndModules.isDeliveryDaysUS() ? plpc.isBilledOnDate(invoiceHeader.getInvoiceDate())
					: customer.getPaymentMethod() == 1;
			// -1 means no process business unit for the product; the session's current unit is
			// used instead.
			long processBU_ID = pdCustomerActivities.getProcessBUForProduct(customer.getID(), product.getID());
			if (processBU_ID == -1)
				processBU_ID = session.getCurrentBusinessUnit().getID();

			// Quantity is passed twice; the lease record's price is the line price, discount 0,
			// billing method 5.
			InvoiceLineProduct invLine = createProductInvoiceLineUS(invoiceEntities.getInvoiceLineTypes().get(22),
					invoiceHeader, product, sizeDef, null, plpc.getCustomCode(), plpc.getCustomDescription(), 5, 0, sqLease.getPrice(), 0,
					billQty, billQty, 0, extend, taxGroup, null, specialCharges, custSpecChargeAmounts, replacementPrice, false, processBU_ID,
					plpc, false);
			iL_UtilityBean.addSpecialChargesToInvLine(invLine, specialCharges, custSpecChargeAmounts);
			// Numbered from the shared counter so numbering continues across generators.
			invLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
			if (wEmp != null)
				pdWearerEmploymentLink.loadRelatedInfoForInvoice(wEmp);
			invLine.setWearerEmployment(wEmp);
			// Subtype 1 marks a line of a wearer.
			invLine.setInvoiceLineSubType(wEmp != null ? 1 : 0);
			invoiceHeader.getInvoiceLines().add(invLine);
			// Only here does a record count as invoiced.
			invoicedLeases.add(sqLease);
		}
		// Only the leases put on the invoice are marked as invoiced with it.
		invoiceEntities.getProcessedInvoiceEntities().setSqLeaseItemsLines(invoicedLeases);
	}
}
