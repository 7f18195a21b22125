/*
 * Creates restocking (emblem) invoice lines of type 12 from out-of-circulation history records
 * held in the customer collection. doGenerateDirectLines reads those records and logs a warning
 * instead of billing when the direct-handling-charges setting says to skip; otherwise it calls
 * createRestockingLines. That method prices every record with the customer's restocking fee valid
 * on the invoice date and writes residual value and amount back onto the record. It sums the
 * status-0 records into one invoice line per run of consecutive records sharing a process business
 * unit.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.dal.customer.IPDCustomerRestockingFeePrice;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each lookup its own instance, keeping per-invoice state separate.
 */
@Service
@Scope("prototype")
public class InvoiceLineRestocking extends AbstractInvoiceLineGenerator {

	//Data Layer
	IPDCustomerRestockingFeePrice pdCustomerRestockingFeePrice;

	InvoiceLineRestocking() {
		super(12, 0);
	}

	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		if (!custInvGen.isInvoiceLineTypeDefined(12)) {
			return;
		}

		ArrayList<OutOfCirculationHistory> restockingLines = (ArrayList<OutOfCirculationHistory>) custInvGen.getInitialCollection(CustomerCollection.RESTOCKINGLINES);
		if (restockingLines != null) {
			custInvGen.write_debugMessage(2, "CREATE RESTOCKING(EMBLEM) LINES ");
			if (invoiceEntities.isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES()) {
				custInvGen.write_warningLOG(new StringBuilder("\t\tCustomer ").append(invoiceHeader.getCustomer()).append(": ").append(" has no linen billing day. No RESTOCKING(EMBLEM) lines will be created!").toString());
			} else {
				// Passes the customer's special charges registered under line type 12 so they can
				// be applied to each restocking line.
				createRestockingLines(invoiceHeader, restockingLines, (ArrayList) invoiceEntities.getInvLineTypeCustSpecCharges(invoiceHeader.getCustomer()).get(12));
			}
		}
	}

	private void createRestockingLines(InvoiceHeader invoiceHeader, ArrayList restockingLines, ArrayList specialCharges) throws ServerArchipelException {
		custInvGen.write_debugMessage(2, "Create restocking lines");
		if (restockingLines == null || restockingLines.size() == 0) {
			return;
		}
		double price = 0, billQty = 0, amount = 0;
		String remark = "";
		BusinessUnit processBU = null;
		// A missing fee price gives every line price -999 and every record amount 0.
		IPOPrice poPrice = pdCustomerRestockingFeePrice.getActualPrice(invoiceHeader.getCustomer().getID(), invoiceHeader.getInvoiceDate());

		//Budget Protection Fields
		Customer customer = invoiceHeader.getCustomer();
		boolean excludeBudgetProtection = false;
		// Budget-protection exclusion is considered only when the module is on and the customer's
		// budget protection has garment setup.
		excludeBudgetProtection = settingsAndModules.isModuleBudgetProtection() && customer.getCustomerBudgetProtection() != null && customer.getCustomerBudgetProtection().isGarmentSetup();
		HashMap<SpecialCharge, Double> custSpecChargeAmounts = (HashMap<SpecialCharge, Double>) invoiceEntities.getCustSpecChargeAmounts(invoiceHeader.getCustomer(), invoiceHeader.getInvoiceDate());

		// Grouping follows record order, not BU identity: records for BUs A, B, A yield three
		// lines. Each BU change flushes the running totals.
		for (Iterator it = restockingLines.iterator(); it.hasNext();) {
			OutOfCirculationHistory och = (OutOfCirculationHistory) it.next();
			if (processBU == null) {//first time
				processBU = och.getProcessBusinessUnit();
			} else if (processBU.getID() != och.getProcessBusinessUnit().getID()) {//if processBU changes create a restocking(emblem) invoice line
				// A run whose status-0 quantity sums to zero produces no line, and its amount is
				// discarded with the reset below.
				if (billQty != 0) {
					price = (poPrice == null) ? -999.0 : poPrice.getPrice();
					String code = res.getString("RESTOCK");
					String description = res.getString("RESTOCK_DESCR");
					InvoiceLine invLine = createVariousInvoiceLine(invoiceEntities.getInvoiceLineTypes().get(12), invoiceHeader, code, description,
							/*amount*/ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), 0, true, null, null, null, price, specialCharges, custSpecChargeAmounts, processBU.getID(), 0, 0);
					invLine.setBilledQty(billQty);
					invLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
					invLine.setInvoiceLineSubType(12L);
					amount = 0;
					billQty = 0;
				}
				processBU = och.getProcessBusinessUnit();
			}
			// Residual value and amount are written on every record, including those whose status
			// keeps them out of the totals.
			och.setResidualValue((poPrice == null) ? -999.0 : poPrice.getPrice());
			boolean excludeBP = false;
			if (excludeBudgetProtection) {
				ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(null, customer.getID(), och.getProduct().getID(), och.getSizeDefinition().getID(), -1);
				// A record is excluded only when both its distribution point and its product-list
				// entry have garment-set budget protection; its amount is then 0.
				if (och.getDistributionPoint() != null && och.getDistributionPoint().getDistribPointBgProtection() != null && och.getDistributionPoint().getDistribPointBgProtection().isGarmentSetup() && plpc != null && plpc.getPlpcBudgetProtection() != null && plpc.getPlpcBudgetProtection().isGarmentSetup()) {
					excludeBP = true;
				}
			}
			// Amount is price times quantity, rounded to the currency's decimals: price 2.50,
			// quantity 3, 2 decimals gives 7.50.
			och.setAmount((poPrice != null && !excludeBP) ? ABSUtil.round(och.getResidualValue() * och.getQuantity(), invoiceHeader.getCurrency().getInvoiceAmountDecimals()) : 0);
			custInvGen.write_debugMessage(3, "Price=" + och.getResidualValue() + ", QTY=" + och.getQuantity() + ", STATUS=" + och.getStatus());
			if (och.getStatus() == 0) {
				amount += och.getAmount();
				billQty += (double) och.getQuantity();
			}
		}
		// Flushes the last run. processBU is set here because a non-zero quantity means at least
		// one record was read.
		if (billQty != 0) {
			price = (poPrice == null) ? -999.0 : poPrice.getPrice();
			String code = res.getString("RESTOCK");
			String description = res.getString("RESTOCK_DESCR");

			InvoiceLine invLine = createVariousInvoiceLine(invoiceEntities.getInvoiceLineTypes().get(12), invoiceHeader, code, description,
					/*amount*/ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), 0, true, null, null, null, price, specialCharges, custSpecChargeAmounts, processBU.getID(), 0, 0);
			invLine.setBilledQty(billQty);
			invLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
			invLine.setInvoiceLineSubType(12L);
		}
	}

}
