/*
 * Turns each open AR transaction of a customer with payment method 1 into a line of type 14. The
 * amount is the part not yet applied, negated for credit entries. Each line takes its number from
 * invoiceEntities' shared counter.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Creates cash delay invoice lines for the open AR transactions of customers with payment method 1.
 */
@Scope(value = "prototype") 
@Service
public class InvoiceLineCashDelay extends AbstractInvoiceLineGenerator {
	
	InvoiceLineCashDelay() {
		
		super(14, 0);
		
	}
	
	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		
		if (!isInvoiceLineTypeDefined(14) ||
				invoiceHeader.getCustomer().getPaymentMethod() != 1)
			return;
		
		ArrayList<ARTransaction> arTransactions = ((ArrayList<ARTransaction>) custInvGen
				.getInitialCollection(CustomerCollection.ARTRANSACTION));
			
		// With no AR transactions loaded for the customer there is nothing to add.
		if (arTransactions == null || arTransactions.size() == 0 )
			return;
		
		Iterator itArTrans = arTransactions.iterator();
		while (itArTrans.hasNext()) {
			ARTransaction arTransaction = (ARTransaction) (itArTrans.next());
			
			// Credits flip the sign, e.g. an amount of 200 with 50 applied gives 150, or -150 for
			// a "C" entry.
			int factor = (arTransaction.getDebitCredit().equals("C")) ? -1 : 1;
			String code = String.valueOf(arTransaction.getInvoiceNumber());
			// The invoice number used as the line code is cut to its first 12 characters.
			if (code.length() > 12)
				code = code.substring(0, 12);
			InvoiceLine invLine = createVariousInvoiceLine(
					invoiceEntities.getInvoiceLineTypes()
							.get(Integer.valueOf(14)),
					invoiceHeader,
					code,
					getInvLineDescription(
							invoiceEntities.getInvoiceLineTypes()
									.get(Integer.valueOf(14)),
											invoiceHeader.getCustomer().getLanguage(),
							invoiceEntities.getPlantLanguage()),
					factor
							* (arTransaction.getAmount() - arTransaction.getTotalAppliedAmount()),
					 0, true, null, null, null, 0, null, null,
						session.getCurrentBusinessUnit().getID(),0,0);
			// Lines are marked not extended with a billed quantity of 0. Each call to
			// getAndIncrementLastLineNumber advances the shared counter, so every line gets the
			// next number.
			invLine.setExtend(false);
			invLine.setBilledQty(0);
			invLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
		}
	}
	
}
