package obvatia.bl.invgen.line;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemLoss;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Makes the loss lines for pool items (invoice line type 9): unique pool items lost at the
 * customer are charged (subtype 37), lost pool items charged before and found again are credited
 * (subtype 38). One line per product, size and finishing method; the quantity is the number of
 * items (negative for credits), the amount the sum of the item values (residual value, or the
 * replacement price when the item has no residual value), booked on the cost centers of the
 * losses. Only for customers charged for lost pool items. The losses are kept as processed so
 * they are marked invoiced with the invoice.
 */
@Service
@Scope("prototype")
public class InvoiceLineLossCreditForPool extends AbstractInvoiceLineGenerator {

	/**
	 * Subtype of the lines charging lost pool items.
	 */
	private static final long SUBTYPE_LOSS = 37L;
	/**
	 * Subtype of the lines crediting lost pool items that were found again.
	 */
	private static final long SUBTYPE_CREDIT = 38L;

	/**
	 * Line type 9, subtype 37.
	 */
	InvoiceLineLossCreditForPool() {
		super(9, 37);
	}

	/** Loss and credit lines for pool items of a periodical invoice. */
	@SuppressWarnings("unchecked")
	public void doGeneratePeriodicalLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		if (!custInvGen.isInvoiceLineTypeDefined(9))
			return;
		// Only customers with charge loss for pool items set to 1 get these lines.
		if (invoiceHeader.getCustomer().getChargeLossForPoolItems() != 1)
			return;
		ArrayList<UniqueItemLoss> losses = (ArrayList<UniqueItemLoss>) custInvGen.getInitialCollection(CustomerCollection.UILOSSFORPOOL);
		ArrayList<UniqueItemLoss> credits = (ArrayList<UniqueItemLoss>) custInvGen.getInitialCollection(CustomerCollection.UICREDITFORPOOL);
		if ((losses == null || losses.isEmpty()) && (credits == null || credits.isEmpty()))
			return;
		// The list is created here, so adding lines never meets a null list.
		if (invoiceHeader.getInvoiceLines() == null)
			invoiceHeader.setInvoiceLines(new ArrayList());

		if (losses != null && !losses.isEmpty()) {
			custInvGen.write_debugMessage(1, "Create LOSS for POOL lines");
			ArrayList<UniqueItemLoss> invoiced = createLines(invoiceHeader, losses, SUBTYPE_LOSS);
			// Charged losses and credits go to separate processed lists. Only the losses that got
			// a line are added.
			invoiceEntities.getProcessedInvoiceEntities().getUiLossForPool().addAll(invoiced);
		}
		if (credits != null && !credits.isEmpty()) {
			custInvGen.write_debugMessage(1, "Create loss CREDIT for POOL lines");
			ArrayList<UniqueItemLoss> invoiced = createLines(invoiceHeader, credits, SUBTYPE_CREDIT);
			invoiceEntities.getProcessedInvoiceEntities().getUiLossCredit().addAll(invoiced);
		}
	}

	/**
	 * Groups the losses per product, size and finishing method and makes one line per group.
	 * Returns the losses put on a line (losses without their unique item are skipped).
	 */
	private ArrayList<UniqueItemLoss> createLines(InvoiceHeader invoiceHeader, ArrayList<UniqueItemLoss> uiLosses, long subType)
			throws ServerArchipelException {
		// Insertion order is kept, so lines appear in the order each group first shows up among
		// the losses.
		LinkedHashMap<String, ArrayList<UniqueItemLoss>> lossesPerPSFM = new LinkedHashMap<String, ArrayList<UniqueItemLoss>>();
		ArrayList<UniqueItemLoss> invoiced = new ArrayList<UniqueItemLoss>();
		for (UniqueItemLoss uil : uiLosses) {
			UniqueItem ui = uil.getUniqueItem();
			// A loss without a complete unique item cannot be grouped. It is logged, left off the
			// invoice and not marked processed.
			if (ui == null || ui.getProduct() == null || ui.getSizeDefinition() == null || ui.getFinishingMethod() == null) {
				custInvGen.write_warningLOG("\t\tCustomer " + invoiceHeader.getCustomer().getNumber() + ": pool loss " + uil.getID()
						+ " has no unique item, not invoiced");
				continue;
			}
			// The key joins the three IDs, e.g. "12*4*1".
			String key = ui.getProduct().getID() + "*" + ui.getSizeDefinition().getID() + "*" + ui.getFinishingMethod().getID();
			ArrayList<UniqueItemLoss> list = lossesPerPSFM.get(key);
			if (list == null) {
				list = new ArrayList<UniqueItemLoss>();
				lossesPerPSFM.put(key, list);
			}
			list.add(uil);
		}
		for (ArrayList<UniqueItemLoss> list : lossesPerPSFM.values()) {
			createLine(invoiceHeader, list, subType);
			invoiced.addAll(list);
		}
		return invoiced;
	}

	@SuppressWarnings("unchecked")
	private void createLine(InvoiceHeader invoiceHeader, ArrayList<UniqueItemLoss> losses, long subType) throws ServerArchipelException {
		Customer customer = invoiceHeader.getCustomer();
		// Every loss in the group shares product, size and finishing method, so the first item
		// supplies them for the line.
		UniqueItem first = losses.get(0).getUniqueItem();
		// Credits count negative: each item adds -1 to the quantity and minus its value to the
		// amount.
		int sign = subType == SUBTYPE_CREDIT ? -1 : 1;
		int decimals = customer.getCurrency().getDecimals();

		// quantity and amount per cost center
		int year = ABSUtil.getYearNumberOfWeek(invoiceHeader.getEndDate());
		int week = ABSUtil.getWeekNumber(invoiceHeader.getEndDate());
		ArrayList costCenterReportLines = new ArrayList();
		ArrayList costCenterInvoiceLines = new ArrayList();
		int quantity = 0;
		double amount = 0.0;
		for (UniqueItemLoss uil : losses) {
			double value = itemValue(uil.getUniqueItem());
			quantity += sign;
			amount += sign * value;
			CostCenter costCenter = new CostCenter(uil.getCostCenterID());
			// Each item adds its quantity and value to the report and invoice lines of its own
			// cost center. One line can therefore be split over several cost centers.
			ccrp.insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, sign, sign * value);
			ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, sign, sign * value);
		}
		amount = ABSUtil.round(amount, decimals);
		// The price is the average item value. For example, credits valued 10, 12.5 and 8 give
		// quantity -3, amount -30.5 and price 10.17 at 2 decimals.
		double price = quantity != 0 ? ABSUtil.round(Math.abs(amount / quantity), decimals) : 0.0;

		// The product list line is looked up at the end date and may be missing. Defaults are then
		// billing method 9 and soil count method 0.
		ProductListPerCustomer plpc = pdProductListPerCustomer.getOldProductListPerCustomer(invoiceHeader.getEndDate(), customer.getID(),
				first.getProduct().getID(), first.getSizeDefinition().getID(), first.getFinishingMethod().getID());
		invoiceEntities.getProductFromList(first.getProduct());
		invoiceEntities.updateStrDescription(first.getProduct(), customer.getLanguage());
		invoiceEntities.getSizeDefinitionFromList(first.getSizeDefinition());
		invoiceEntities.updateStrDescription(first.getSizeDefinition(), customer.getLanguage());
		invoiceEntities.getFinishingMethodFromList(first.getFinishingMethod());
		invoiceEntities.updateStrDescription(first.getFinishingMethod(), customer.getLanguage());

		long processBU_ID = pdCustomerActivities.getProcessBUForProduct(customer.getID(), first.getProduct().getID());
		if (processBU_ID == -1)
			processBU_ID = session.getCurrentBusinessUnit().getID();
		TaxGroup taxGroup = iL_UtilityBean.getTaxGroup(custInvGen, invoiceEntities, customer, 2, first.getProduct().getID());

		custInvGen.write_debugMessage(3, (subType == SUBTYPE_CREDIT ? "Credit" : "Loss") + " for pool " + first.getProduct().getCode() + ", "
				+ first.getSizeDefinition().getCode() + ": quantity=" + quantity + ", price=" + price + ", amount=" + amount);
		// The bill quantity is the absolute item count. Price and amount are zero here and set
		// just below.
		InvoiceLineProduct invLine = createProductInvoiceLineUS(invoiceEntities.getInvoiceLineTypes().get(9), invoiceHeader,
				first.getProduct(), first.getSizeDefinition(), first.getFinishingMethod(), plpc != null ? plpc.getCustomCode() : null,
				plpc != null ? plpc.getCustomDescription() : null, plpc != null ? plpc.getBillingMethod() : 9,
				plpc != null ? plpc.getSoilCountMethod() : 0, 0.0, 0.0, quantity, Math.abs(quantity), 0, true, taxGroup, null, null, null, 0.0,
				false, processBU_ID, plpc, false);
		invLine.setPrice(price);
		invLine.setAmount(amount);
		invLine.setInvoiceLineSubType(subType);
		invLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
		invLine.setAllCostCenterReportLines(costCenterReportLines);
		invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
		invoiceHeader.getInvoiceLines().add(invLine);
	}

	/** Value of a lost item: its residual value, or its replacement price when it has none. */
	private double itemValue(UniqueItem ui) {
		// A residual value of zero or less falls back to the replacement price.
		return ui.getResidualValue() > 0 ? ui.getResidualValue() : ui.getReplacementPrice();
	}
}
