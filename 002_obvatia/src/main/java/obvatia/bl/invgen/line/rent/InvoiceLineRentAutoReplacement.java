package obvatia.bl.invgen.line.rent;

import java.util.ArrayList;
import java.util.HashMap;

import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.BillingService;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.line.AbstractInvoiceLineGenerator;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Makes the auto replacement line of a rent line (SRC method 4): an empty line with the product,
 * size and finishing method of the extended rent line, right after it, with the rent line type as
 * parent; it carries the special charges of the replacement lines (type 8).
 */
@Service
@Scope("prototype")
public class InvoiceLineRentAutoReplacement extends AbstractInvoiceLineGenerator {

	InvoiceLineRentAutoReplacement() {
		super(8, 0);
	}

	public void doProcessBasedOnRent(ProductListPerCustomer plpc, InvoiceLineProduct rentInvoiceLine, InvoiceEntities invoiceEntities,
			ArrayList<SpecialCharge> specialCharges, HashMap<SpecialCharge, Double> custSpecChargeAmounts, InvoiceHeader invoiceHeader)
			throws ServerArchipelException {
		// Only plpcs with SRC method 4 get an auto replacement line, and only for a rent line
		// marked as extended; any other call adds nothing.
		if (plpc.getSrcMethod() != 4 || !rentInvoiceLine.isExtend())
			return;
		InvoiceLineProduct autoReplacementInvoiceLine = new InvoiceLineProduct();
		rentInvoiceLine.setPLPC(plpc);
		Main.getBean(BillingService.class).fillPSFMInfoForInvoiceLine(rentInvoiceLine, autoReplacementInvoiceLine);
		// The line number comes from the shared counter, so the new line directly follows the rent
		// line that was just numbered.
		autoReplacementInvoiceLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
		autoReplacementInvoiceLine.setParentInvoiceLineType(invoiceEntities.getInvoiceLineTypes().get(1));
		// The line carries both the passed special charges and the customer's special charges for
		// line type 8.
		iL_UtilityBean.addSpecialChargesToInvLine(autoReplacementInvoiceLine,
				PersistentObject.union(specialCharges, (ArrayList) invoiceEntities.getInvLineTypeCustSpecCharges(invoiceHeader.getCustomer()).get(8)),
				custSpecChargeAmounts);
		invoiceHeader.getInvoiceLines().add(autoReplacementInvoiceLine);
	}
}
