package obvatia.bl.invgen.line;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.scan.NonUniqueItemMBYO;
import obvatia.bl.scan.UniqueItemMBYO;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each use its own instance, so the per-run inherited fields such as
 * customer and taxGroup are not shared.
 */
@Service 

@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE) 
public class InvoiceLineMerchandiseBuyoutCharge_Garments extends AbstractInvoiceLineGenerator_PLPCbased {
	InvoiceLineMerchandiseBuyoutCharge_Garments() {
		// The default constructor uses line type 9 with sub type 31; subclasses can pass other
		// values.
		this(9, 31);

	}

	InvoiceLineMerchandiseBuyoutCharge_Garments(int invoiceLineType, int invoiceLineSubType) {
		super(invoiceLineType, invoiceLineSubType);

	}

	@Override
	protected String getClassName() {
		// The label identifying this generator.
		return "Merchandise Buyout Charge Garments";
	}

	/*
	 * Creates merchandise buyout charge lines for garment type of products
	 * 
	 * @param plpc - ProductListPerCustomer
	 * 
	 * @param invoiceHeader - InvoiceHeader
	 */
	@Override
	protected void doGenerateDirectLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader)
			throws ServerArchipelException {

		// Runs only when line type 9 is defined, the MERCHANDISEBUYOUTCHARGE module is on, the
		// customer has extra info with the buyout flag set, and the plpc's allowReturnToStock is
		// 4. This is the exact opposite of the skip test in InvoiceLineLossCharge_oldPLPCforUS.
		if (!custInvGen.isInvoiceLineTypeDefined(9)
				|| (!settingsAndModules.hasModule("MERCHANDISEBUYOUTCHARGE")
						|| invoiceHeader.getCustomer().getCustomerExtraInfo() == null
						|| !invoiceHeader.getCustomer().getCustomerExtraInfo().isMerchandiseBuyoutCharge()
						|| plpc.getAllowReturnToStock() != 4)) {
			custInvGen.write_debugMessage(3, "customer is not set up for MBYO : module "
					+ settingsAndModules.hasModule("MERCHANDISEBUYOUTCHARGE") + " customer.MBYO: "
					+ (invoiceHeader.getCustomer().getCustomerExtraInfo() != null
							? invoiceHeader.getCustomer().getCustomerExtraInfo().isMerchandiseBuyoutCharge()
							: false));
			return;
		}

		// Each collection holds a single map from wearer inventory to its MBYO items, stored as
		// element 0.
		List uniqueItemMBYOLinesCollection = custInvGen.getInitialCollection(CustomerCollection.MBYO_UNIQUE_GARMENTS);
		List nonUniqueItemMBYOLinesCollection = custInvGen.getInitialCollection(CustomerCollection.MBYO_NONUNIQUE_GARMENTS);
		Map<WearerInventory, ArrayList<UniqueItemMBYO>> uniqueItemMBYOLinesMap = null;
		Map<WearerInventory, ArrayList<NonUniqueItemMBYO>> nonUniqueItemMBYOLinesMap = null;

		if (uniqueItemMBYOLinesCollection != null && !uniqueItemMBYOLinesCollection.isEmpty()) {
			// the map is the first element of the collection
			uniqueItemMBYOLinesMap = (HashMap) uniqueItemMBYOLinesCollection.get(0);
		}
		if (nonUniqueItemMBYOLinesCollection != null && !nonUniqueItemMBYOLinesCollection.isEmpty()) {
			// the map is the first element of the collection
			nonUniqueItemMBYOLinesMap = (HashMap) nonUniqueItemMBYOLinesCollection.get(0);
		}

		// Unique items go first, because that pass also bills and removes the matching non-unique
		// entries. The second pass then sees only inventories that have non-unique items alone.
		if (uniqueItemMBYOLinesMap != null) {
			createItemMBYOInvoiceLines(plpc, invoiceHeader, uniqueItemMBYOLinesMap, nonUniqueItemMBYOLinesMap);
		}
		if (nonUniqueItemMBYOLinesMap != null) {
			createNonUniqueItemMBYOInvoiceLines(plpc, invoiceHeader, nonUniqueItemMBYOLinesMap);
		}
	}// doGenerateDirectLines

	/**
	 * For each wearer inventory of the plpc create an item invoice line based on
	 * all its unique and non-unique MBYO items
	 * 
	 * @param plpc
	 * @param invoiceHeader
	 * @param uniqueItemMBYOLinesMap
	 * @param nonUniqueItemMBYOLinesMap
	 * @throws ServerArchipelException
	 */
	private void createItemMBYOInvoiceLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader,
			Map<WearerInventory, ArrayList<UniqueItemMBYO>> uniqueItemMBYOLinesMap,
			Map<WearerInventory, ArrayList<NonUniqueItemMBYO>> nonUniqueItemMBYOLinesMap)
					throws ServerArchipelException {
		// Sets the shared customer field, which the extend flag and special charges below read.
		customer = invoiceHeader.getCustomer();

		// create an invoice line per wearer inventory having unique MBYO items
		for (Map.Entry<WearerInventory, ArrayList<UniqueItemMBYO>> key : uniqueItemMBYOLinesMap.entrySet()) {

			WearerInventory wInv = key.getKey();
			if (wInv != null && iL_UtilityBean.lineBelongToPLPC(plpc, wInv.getProduct(), wInv.getSizeDefinition(),
					wInv.getFinishingMethod())) {
				ArrayList<UniqueItemMBYO> uniqueItemMBYOLines = uniqueItemMBYOLinesMap.get(wInv);
				// Quantity is the item count. For example, 2 unique items plus 3 non-unique items
				// on the same inventory give a quantity of 5.
				int billQuantity = uniqueItemMBYOLines.size();
				double price = plpc.getCurrentPriceValue(3);

				// reduce the price according to the percentage
				if (plpc.getPlpcBudgetProtection() != null
						&& plpc.getPlpcBudgetProtection().getMBYOPercentage() > 0.0) {
					// The budget protection percentage lowers the price. For example, 40.00 at 25%
					// gives 40 × 75 / 100 = 30.00. The undiscounted price is still passed further
					// down.
					price = price * (100 - plpc.getPlpcBudgetProtection().getMBYOPercentage()) / 100;
				}

				// if we are checking NonUniqueItemMBYO also, not just UniqueItemMBYO
				// additionally to billQuantity, we must add billQuantity for NonUniqueItemMBYO
				// InvoiceLinesMBYO

				if (nonUniqueItemMBYOLinesMap != null && nonUniqueItemMBYOLinesMap.get(wInv) != null) {
					billQuantity = billQuantity + nonUniqueItemMBYOLinesMap.get(wInv).size();
				}
				// With US delivery days the extend flag follows whether the plpc bills on the
				// invoice date; otherwise it is true only for payment method 1.
				boolean extend = settingsAndModules.isDeliveryDaysUS() ? plpc.isBilledOnDate(invoiceHeader.getInvoiceDate())
						: customer.getPaymentMethod() == 1;
				custInvGen.write_debugMessage(4,
						"Create MBYO charge invoice line: Product=" + plpc.getProduct().getCode() + ", SizeDef="
								+ plpc.getSizeDefinition().getCode() + ", FinMeth=" + plpc.getFinishingMethod().getCode()
								+ ", BilledQty=" + billQuantity + ", Price=" + price + ", InvoiceLineSubType= "
								+ invoiceLineSubType);

				// An inventory with ID 0 takes its size from the plpc rather than from the wearer
				// inventory.
				InvoiceLineProduct mbyoInvoiceLine = createProductInvoiceLineUS(
						invoiceEntities.getInvoiceLineTypes().get(9),
						invoiceHeader, plpc.getProduct(), wInv.getID() == 0 ? plpc.getSizeDefinition() : wInv.getSizeDefinition(),
						plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(),
						plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, 0.0, 0.0, billQuantity, billQuantity,
						extend, taxGroup, null,
						PersistentObject.union(specialCharges,
								(ArrayList) invoiceEntities.getInvLineTypeCustSpecCharges(customer)
										.get(9)),
						custSpecChargeAmounts, plpc.getCurrentPriceValue(3), true,
						plpc.getProcessBU_ID(), plpc, false);

				mbyoInvoiceLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
				// Takes the next line number from the shared counter, so numbering is sequential
				// across all generators.
				mbyoInvoiceLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());

				mbyoInvoiceLine.setInvoiceLineSubType(invoiceLineSubType);

				// Set wearer info
				if (wInv != null) {
					// Don't save invoice line yet, but do try to make sure we have all the info we
					// need associated with all entities involved
					if (wInv.getWearerEmployment() != null) {
						// Loads the wearer employment details now, because the line is not saved
						// at this point.
						pdWearerEmploymentLink.loadRelatedInfoForInvoice(wInv.getWearerEmployment());
					}
					mbyoInvoiceLine.setWearerEmployment(wInv.getWearerEmployment());
				}

				// MBYO Invoice line is saved in UniqueItemMBYO
				uniqueItemMBYOLines.stream().forEach(t -> t.setInvoiceLine(mbyoInvoiceLine));

				if (nonUniqueItemMBYOLinesMap != null && nonUniqueItemMBYOLinesMap.get(wInv) != null) {
					// MBYO Invoice line is saved in NonUniqueItemMBYO
					ArrayList<NonUniqueItemMBYO> nonUniqueItemMBYOLines = nonUniqueItemMBYOLinesMap.get(wInv);
					nonUniqueItemMBYOLines.stream().forEach(t -> t.setInvoiceLine(mbyoInvoiceLine));
				}

				invoiceHeader.getInvoiceLines().add(mbyoInvoiceLine);
				// set located entities as processed
				invoiceEntities.getProcessedInvoiceEntities().getProcessedUniqueItemMBYO().addAll(uniqueItemMBYOLines);

				if (nonUniqueItemMBYOLinesMap != null && nonUniqueItemMBYOLinesMap.get(wInv) != null) {
					// set located entities as processed
					ArrayList<NonUniqueItemMBYO> nonUniqueItemMBYOLines = nonUniqueItemMBYOLinesMap.get(wInv);
					invoiceEntities.getProcessedInvoiceEntities().getProcessedNonUniqueItemMBYO()
							.addAll(nonUniqueItemMBYOLines);
					// Removing the entry stops createNonUniqueItemMBYOInvoiceLines from billing
					// these items a second time. The removal acts on the map held inside the
					// collection.
					nonUniqueItemMBYOLinesMap.remove(wInv);
				}
				mbyoInvoiceLine.setInvoiceLineSubType(invoiceLineSubType);
			}

		}
	}

	/**
	 * Creates MBYO item charge invoice lines for wearer inventories that only
	 * have non-unique MBYO items
	 * 
	 * @param plpc
	 * @param invoiceHeader
	 * @param nonUniqueItemMBYOLinesMap
	 * @throws ServerArchipelException
	 */
	private void createNonUniqueItemMBYOInvoiceLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader,
			Map<WearerInventory, ArrayList<NonUniqueItemMBYO>> nonUniqueItemMBYOLinesMap)
					throws ServerArchipelException {
		if (nonUniqueItemMBYOLinesMap != null) {
			customer = invoiceHeader.getCustomer();
			for (Map.Entry<WearerInventory, ArrayList<NonUniqueItemMBYO>> key : nonUniqueItemMBYOLinesMap.entrySet()) {

				WearerInventory wInv = key.getKey();

				if (wInv != null && iL_UtilityBean.lineBelongToPLPC(plpc, wInv.getProduct(), wInv.getSizeDefinition(),
						wInv.getFinishingMethod())) {
					ArrayList<NonUniqueItemMBYO> nonUniqueItemMBYOLines = nonUniqueItemMBYOLinesMap.get(wInv);

					// Only inventories with no unique items reach this point, so the quantity
					// counts the non-unique items alone.
					int billQuantity = nonUniqueItemMBYOLines.size();
					double price = plpc.getCurrentPriceValue(3);

					// reduce the price according to the percentage
					if (plpc.getPlpcBudgetProtection() != null
							&& plpc.getPlpcBudgetProtection().getMBYOPercentage() > 0.0) {
						price = price * (100 - plpc.getPlpcBudgetProtection().getMBYOPercentage()) / 100;
					}

					boolean extend = settingsAndModules.isDeliveryDaysUS()
							? plpc.isBilledOnDate(invoiceHeader.getInvoiceDate())
							: customer.getPaymentMethod() == 1;
					custInvGen.write_debugMessage(4,
							"Create MBYO charge invoice line only from nonunique: Product="
									+ plpc.getProduct().getCode() + ", SizeDef=" + plpc.getSizeDefinition().getCode()
									+ ", FinMeth=" + plpc.getFinishingMethod().getCode() + ", BilledQty=" + billQuantity
									+ ", Price=" + price + ", InvoiceLineSubType= " + invoiceLineSubType);

					// Unlike the unique path, this always uses the size from the wearer inventory,
					// even when its ID is 0.
					InvoiceLineProduct mbyoInvoiceLine = createProductInvoiceLineUS(
							invoiceEntities.getInvoiceLineTypes().get(9),
							invoiceHeader, plpc.getProduct(), wInv.getSizeDefinition(), plpc.getFinishingMethod(),
							plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(),
							plpc.getSoilCountMethod(), price, 0.0, 0.0, billQuantity, billQuantity, extend, taxGroup,
							null,
							PersistentObject.union(specialCharges,
									(ArrayList) invoiceEntities.getInvLineTypeCustSpecCharges(customer)
											.get(9)),
							custSpecChargeAmounts, plpc.getCurrentPriceValue(3), true, plpc.getProcessBU_ID(),
							plpc, false);
					mbyoInvoiceLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
					mbyoInvoiceLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
					mbyoInvoiceLine.setInvoiceLineSubType(invoiceLineSubType);

					// Set wearer info
					if (wInv != null) {
						// Don't save invoice line yet, but do try to make sure we have all the info we
						// need associated with all entities involved
						if (wInv.getWearerEmployment() != null) {
							pdWearerEmploymentLink.loadRelatedInfoForInvoice(wInv.getWearerEmployment());
						}
						mbyoInvoiceLine.setWearerEmployment(wInv.getWearerEmployment());
					}

					nonUniqueItemMBYOLines.stream().forEach(t -> t.setInvoiceLine(mbyoInvoiceLine));

					mbyoInvoiceLine.setInvoiceLineSubType(invoiceLineSubType);
					invoiceHeader.getInvoiceLines().add(mbyoInvoiceLine);
					// set located entities as processed
					invoiceEntities.getProcessedInvoiceEntities().getProcessedNonUniqueItemMBYO()
							.addAll(nonUniqueItemMBYOLines);
				}
			}
		}
	}

}
