package obvatia.bl.invgen.line;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Makes the loss charge lines (invoice line type 9, subtype 33) of a direct US invoice for the
 * garments of the old (no longer active) product list lines of the customer: the loss charge
 * generator of old product list lines is run over the OLD_PLPC collection instead of the active
 * product list.
 */
@Service
@Scope("prototype")
public class OLDPLPCbased_InvoiceLineLOSS extends AbstractInvoiceLineGenerator {

	OLDPLPCbased_InvoiceLineLOSS() {
		super(9, 33);
	}

	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// Only the type 9 check is made here, for both generators.
		if (!custInvGen.isInvoiceLineTypeDefined(9))
			return;
		InvoiceLineLossCharge_oldPLPCforUS lossCharge = Main.getBean(InvoiceLineLossCharge_oldPLPCforUS.class);
		// The old product list lines come from the customer generator's parameter. They must be
		// set before the lines are generated.
		lossCharge.setOLDPlpcs(custInvGen.getParam());
		lossCharge.doGenerateDirectLines(invoiceHeader);
	}
}
