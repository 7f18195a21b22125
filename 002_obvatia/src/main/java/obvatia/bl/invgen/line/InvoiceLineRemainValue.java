/*
 * Turns the out-of-circulation history records in the customer generator's REMAINING_VALUE
 * collection into residual-value invoice lines, and sets each record's status and amount along the
 * way. doGenerateDirectLines walks the records in list order and fills in missing residual values
 * and amounts from the replacement price lists. It collects quantities and amounts into a group
 * and writes a line whenever wearer employment, product, size or process business unit changes,
 * then writes one more line after the loop. doGeneratePeriodicalLines instead collects the records
 * per invoice category into cost-center and activity lists, and writes one line per category, or
 * one per cost center when the customer's split setting is 2. The field
 * directInvoiceHandlingCharges is written by
 * getSkipResidualValueLinesAccordingTo_DirectInvHandlingCharges and read by
 * createRemainValueProductInvoiceLine, so the first must have run on this instance before the
 * second.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.billing.CustomerMinResValueAmount;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.invgen.costcenter.CostCenterInvoiceLineProcess;
import obvatia.bl.invgen.costcenter.CostCenterReportProcess;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.bl.scan.RagReason;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * This class is just responsible for creating <b>RemainValue</b> invoice lines
 */
@Service
@Scope("prototype")
public class InvoiceLineRemainValue extends AbstractInvoiceLineGenerator {
	/**
	 * Copy of the directInvoiceHandlingCharges setting, refreshed on each call to
	 * getSkipResidualValueLinesAccordingTo_DirectInvHandlingCharges; while it is still 0, the
	 * billing-day check in createRemainValueProductInvoiceLine does not apply.
	 */
	int directInvoiceHandlingCharges = 0;

	InvoiceLineRemainValue() {
		// 10 is the same invoice line type key used by every isInvoiceLineTypeDefined(10) and
		// getInvoiceLineTypes().get(10) call in this class.
		super(10, 0);
	}

	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// A null collection means nothing is generated; an empty list is passed on and returns
		// early in createRemainingValueInvoiceLines.
		ArrayList<OutOfCirculationHistory> remainingValueLines =
			(ArrayList<OutOfCirculationHistory>)custInvGen.getInitialCollection(CustomerCollection.REMAINING_VALUE);
		// CREATE remaining value LINES
		if(remainingValueLines != null) {
			custInvGen.write_debugMessage(2, "CREATE REMAINING VALUE LINES ");
			// The flag is read from invoiceEntities, where createRemainingValueInvoiceLines stores
			// it at the end of each run, so a true result from an earlier run blocks all later
			// ones on the same entities.
			if(invoiceEntities.isSkipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES()) {
				custInvGen.write_warningLOG("\t\tCustomer " + invoiceHeader.getCustomer() + ": " + " has no linen billing day. No REMAINING VALUE lines will be created!");
			} else {
				createRemainingValueInvoiceLines(invoiceHeader, remainingValueLines);
			}
		}
	}

	/**
	 * Records are taken in list order, and consecutive records with the same wearer employment,
	 * product, size and process BU form one group. billQtyWE/amountWE collect records that have a
	 * wearer employment, and billQty/amount collect those without. When a new group starts, the
	 * previous group is written as a line unless the no-charging branch applies, and the last
	 * group is written after the loop. Records that are not billed on the invoice date are removed
	 * from the list before anything else happens to them.
	 */
	private void createRemainingValueInvoiceLines(InvoiceHeader invoiceHeader, ArrayList remainingValueLines) throws ServerArchipelException {
		// No lines and no status changes unless line type 10 is defined for this customer
		// generator.
		if(!custInvGen.isInvoiceLineTypeDefined(10)) {
			return;
		}

		Customer customer = invoiceHeader.getCustomer();
		// store the priceLists for speed enhancement
		ArrayList replacePriceLists = pdPrices.getAllActivePriceLists(customer, 3, invoiceHeader.getInvoiceDate(), true);
		custInvGen.write_debugMessage(2, "Number of Remaining values lines " + remainingValueLines.size());
		double price = 0d, billQty = 0d, amount = 0d;
		String remark = "";
		OutOfCirculationHistory och = null;
		// Must come before reading get(0) below, which would throw on an empty list.
		if(remainingValueLines.size() == 0) {
			return;
		}
		OutOfCirculationHistory firstOch = (OutOfCirculationHistory)remainingValueLines.get(0);
		double billQtyWE = 0, amountWE = 0;
		// The group state is seeded from the first record, so that record is never counted as a
		// type change.
		WearerEmployment lastWEmp = firstOch.getWearerEmployment();
		OutOfCirculationHistory lastOCH = firstOch;
		Product lastProduct = firstOch.getProduct();
		SizeDefinition lastSize = firstOch.getSizeDefinition();
		ReasonCode lastReasonCode = firstOch.getReasonCode();
		RagReason lastRagReason = firstOch.getRagReason();
		GenericPrice currentPrice = null;
		// The code and description are shared by every line written without a wearer employment.
		String code = res.getString("REMAIN");
		String description = iL_UtilityBean.getInvLineDescription(invoiceEntities.getInvoiceLineTypes().get(10), invoiceHeader.getCustomer().getLanguage(), invoiceEntities);
		// Process BU of the current group; its ID is passed to every line written for that group.
		BusinessUnit processBU = firstOch.getProcessBusinessUnit();
		boolean hasImageCareInsurance = settingsAndModules.isModuleImageCare();
		boolean hasEasyCareInsurance = settingsAndModules.isModuleEasyCare();
		boolean hasBudgetProtectionInsurance = settingsAndModules.isModuleBudgetProtection();
        // This customer-level check alone does not exclude anything; a record is excluded only if
        // its distribution point and its plpc also cover garment maintenance.
        boolean excludeBudgetProtection = hasBudgetProtectionInsurance &&
                customer.getCustomerBudgetProtection()!=null &&
                customer.getCustomerBudgetProtection().isGarmentMaintenance();
        // Selects which test doCreateResidualValueInvoiceLine applies: the customer's garment
        // insurance when no insurance module is on, otherwise the plpc image-care setting.
        boolean hasStandardInsurance = !hasImageCareInsurance && !hasEasyCareInsurance && !hasBudgetProtectionInsurance;
		boolean isBypassCustomerInsurance = false;
		// Bypass flag of the previous record; the no-charging branch below is only taken when it
		// is false.
		boolean isBypassCustomerInsuranceForPreviousOCH = firstOch.getRagReason() != null && firstOch.getRagReason().isBypassCustomerInsurance();
		// Preloaded only when image care or easy care is on; otherwise plpc starts null and is
		// resolved per record inside the loop.
		ProductListPerCustomer plpc = !hasImageCareInsurance && !hasEasyCareInsurance ? null
			: pdProductListPerCustomer.getProductListPerCustomerWithMaxImageCare(invoiceHeader.getInvoiceDate(), customer.getID(), lastProduct.getID(), lastSize.getID(), false, true);
		// Customer special-charge amounts and special charges are loaded once and handed to every
		// line created in this pass.
		HashMap<SpecialCharge, Double> custSpecChargeAmounts =
			(HashMap<SpecialCharge, Double>)invoiceEntities.getCustSpecChargeAmounts(customer, invoiceHeader.getInvoiceDate());
		ArrayList<SpecialCharge> specialCharges = invoiceEntities.getSpecialCharges(custInvGen, invoiceHeader, plpc);

		for(Iterator it = remainingValueLines.iterator(); it.hasNext() ;) {
			och = (OutOfCirculationHistory)it.next();
            isBypassCustomerInsurance = och.getRagReason() != null && och.getRagReason().isBypassCustomerInsurance();
			// Records with status 5 skip the price lookup and the status rules, and get amount =
			// residual value × quantity, with no percentage applied.
			if(och.getStatus() != 5) {
				// A residual value of -999 also skips the price lookup and the billing-day filter,
				// so currentPrice keeps the value from the previous record.
				if(och.getResidualValue() != -999d) {
					if(plpc == null) {
						plpc = pdProductListPerCustomer.getFirstActiveProductListPerCustomer(customer.getID(), och.getProduct().getID(), -1, och.getSizeDefinition().getID(), -1L, invoiceHeader.getInvoiceDate());
						if(plpc == null) {
							plpc = new ProductListPerCustomer();
							plpc.setBillingMethod(1);
							plpc.setCustomerID(customer.getID());
							plpc.setProduct(och.getProduct());
							plpc.setSizeDefinition(och.getSizeDefinition());
							plpc.setFinishingMethod(new FinishingMethod(och.getDummyFinishingMethodID()));
						}
					}
					// Null when no type-3 price exists for this plpc at the invoice date.
					currentPrice = pdPrices.findPrice(3, replacePriceLists, plpc, invoiceHeader.getInvoiceDate());
                    boolean excludeBP = false;
                    if (excludeBudgetProtection &&
                            och.getDistributionPoint() != null &&
                            och.getDistributionPoint().getDistribPointBgProtection()!=null &&
                            och.getDistributionPoint().getDistribPointBgProtection().isGarmentMaintenance() &&
                            plpc.getPlpcBudgetProtection()!=null &&
                            plpc != null &&
                            plpc.getPlpcBudgetProtection().isGarmentMaintenance()){
                        excludeBP = true;
                    }
                    // Quantity 0 and status 3 keep the record out of both accumulators, which only
                    // take statuses 0 and 5.
                    if (excludeBP && !isBypassCustomerInsurance){
                            och.setQuantity(0);
                            och.setStatus(3);
                        }
					// Residual value and amount are only filled in while the item keeps the
					// product and size of the current group; the first item of a new product or
					// size keeps its stored residual value and amount.
					if(equals(och.getProduct(), lastProduct) && equals(och.getSizeDefinition(), lastSize)) {
						// A stored residual value of 0 is treated the same as -999; with no price
						// it becomes -999.
						if(och.getResidualValue() == -999d || och.getResidualValue() == 0d) {
							// residual value is undefined, so determine it from the price
							och.setResidualValue(currentPrice == null ? -999d : currentPrice.getPrice());
						}
						// Amounts that are already positive are kept. Otherwise amount = residual
						// × quantity × percentage / 100, rounded to the currency's invoice
						// decimals; for example 12.50 × 2 × 40 / 100 = 10.00. With no price the
						// amount is 0.
						if(!(och.getAmount() > 0d)) { // override amount
							och.setAmount(currentPrice == null ? 0d :
								ABSUtil.round(
									och.getResidualValue() *
										och.getQuantity() *
										och.getToBeChargePercentage() / 100d,
									invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
						}
					}
					// loadActiveDeliveryDays below reads the finishing method ID, so one is set
					// from the record when plpc has none.
					if(plpc.getFinishingMethod() == null) {
						plpc.setFinishingMethod(new FinishingMethod(och.getDummyFinishingMethodID()));
					}
					// Delivery days are reloaded for every record through the current
					// transaction's connection, because the billing decision below depends on
					// them.
					plpc.setDeliveryDays(pdProductListPerCustomer.loadActiveDeliveryDays(
						Transaction.getConnection(), plpc.getID(),
						invoiceHeader.getInvoiceDate(),
						plpc.getCustomerID(),
						plpc.getProduct().getID(),
						plpc.getSizeDefinition().getID(),
						plpc.getFinishingMethod().getID()));

					// The record is dropped when plpc is not billed on the invoice date and either
					// it has delivery days or the customer bills neither garments nor linen that
					// day. continue skips the lastOCH update, so the group state still points at
					// the previous record, and the removed record is also missing from the list
					// passed to reduceDataToProcess.
					if(plpc != null &&
						!plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()) &&
						(plpc.getDeliveryDays().size() != 0 ||
							(!customer.isBilledGarmOnDate(invoiceHeader.getInvoiceDate()) && !customer.isBilledLinenOnDate(invoiceHeader.getInvoiceDate())))) {
						it.remove();
						continue;
					}
				}
				// A zero percentage gives status 3; otherwise, if the customer does not charge
				// residual value, the status is 4. Both statuses keep the record out of the
				// accumulators.
				if(och.getToBeChargePercentage() == 0d) {
					och.setStatus(3);
				} else if(!invoiceHeader.getCustomer().isChargeResidualValue()) {
					och.setStatus(4);
				}
			} else { // patch in process wrong business unit
				// Status-5 records are priced at full residual value × quantity, rounded to the
				// currency's decimals.
				och.setAmount(ABSUtil.round(
					och.getResidualValue() * och.getQuantity(),
					invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
			}
			// Marks a record that has no price and no residual value, is of charge type 1 and has
			// no wearer employment. price starts at 0 and, once set to -999, stays so for every
			// later line written in this pass.
			if(
				(
					(och.getStatus() == 0) ||
					(och.getStatus() == 5)) &&
				(och.getChargeType() == 1) &&
				(currentPrice == null) &&
				(och.getResidualValue() == -999d) &&
				(och.getWearerEmployment() == null))
			{
				price = -999d;
				// Load the product into the list for full description
				invoiceEntities.getProductFromList(och.getProduct());
				invoiceEntities.getSizeDefinitionFromList(och.getSizeDefinition());
				// Each marked record appends ",(product code,size code)"; the leading comma is
				// dropped when the remark is written at the end.
				remark += "," + "(" + och.getProduct().getCode() + "," + och.getSizeDefinition().getCode() + ")";
			}
			// Compared against the group state before it is updated below.
			boolean ochTypeChanged = ochTypeChanged(och, lastWEmp, lastProduct, lastSize, processBU);
			// Evaluated with the plpc current for this record; this call also refreshes the
			// directInvoiceHandlingCharges field before any wearer line is written.
			boolean skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES = getSkipResidualValueLinesAccordingTo_DirectInvHandlingCharges(invoiceHeader, plpc);
			// No-charging branch: insurance covers the residual value and the previous record did
			// not bypass it. The previous record gets status 1 and the pending group's totals are
			// discarded without writing a line.
			if(!doCreateResidualValueInvoiceLine(invoiceHeader, customer, hasImageCareInsurance, hasStandardInsurance, plpc) && !isBypassCustomerInsuranceForPreviousOCH) {
				lastOCH.setStatus(1);
				// no charging!
				billQty = 0d; amount = 0d; billQtyWE = 0d; amountWE = 0d;
				if(ochTypeChanged) {
					lastWEmp = och.getWearerEmployment();
					lastProduct = och.getProduct();
					lastSize = och.getSizeDefinition();
					lastReasonCode = och.getReasonCode();
					lastRagReason = och.getRagReason();
					plpc = !hasImageCareInsurance && !hasEasyCareInsurance ? null
						: pdProductListPerCustomer.getProductListPerCustomerWithMaxImageCare(invoiceHeader.getInvoiceDate(), customer.getID(), lastProduct.getID(), lastSize.getID(), false, true);
				}
				// Even here, the current record is collected into the totals if its status is 0 or
				// 5 and image care does not take the residual value or the record bypasses
				// insurance, so it can still be billed at the next write.
				if(
					(
						(och.getStatus() == 0) ||
						(och.getStatus() == 5)
					) &&
					(!hasImageCareInsurance || !plpcIsChargedForImageCareResidualValue(plpc) || isBypassCustomerInsurance)
					)
				{
					if(och.getWearerEmployment() != null) {
						amountWE += och.getAmount();
						billQtyWE += och.getQuantity();
					} else {
						amount += och.getAmount();
						billQty += och.getQuantity();
					}
				}
			} else {
				// The previous group is written only when the type has changed, the previous
				// record is chargeable (status 0 or 5) and the skip flag is off. A wearer line
				// takes precedence; otherwise a plain line is written when there is a quantity or
				// when easy care requires a zero line.
				if(!skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES && ochTypeChanged && (lastOCH.getStatus() == 0 ||
					lastOCH.getStatus() == 5)) {
					// When true, a wearer line's amount is set to 0 and a plain line's quantity is
					// set to 0, but the line is still written.
					boolean chargeZeroAmountForEasyCare = chargeZeroAmountForEasyCare(customer, invoiceHeader, plpc, lastReasonCode, lastRagReason);
					if(billQtyWE > 0 && lastWEmp != null) {
						if(chargeZeroAmountForEasyCare) {
							amountWE = 0d;
						}
						createRemainValueProductInvoiceLine(invoiceHeader, lastProduct, lastSize, lastWEmp, billQtyWE, amountWE, price, specialCharges, custSpecChargeAmounts, processBU.getID());
						// reset
						billQtyWE = 0d; amountWE = 0d;
					} else
					if(billQty != 0 || chargeZeroAmountForEasyCare)
					{
						if(chargeZeroAmountForEasyCare) {
							billQty = 0d;
						}
						// The quantity is cast to int, so a fractional total such as 2.5 is billed
						// as 2.
						createProductInvoiceLineUS(invoiceEntities.getInvoiceLineTypes().get(10),
							invoiceHeader, null, null, null, code, description,
							plpc != null ? plpc.getBillingMethod() : 0, 0, price, 0, (int)billQty, (int)billQty, 0, true, null, null,
								PersistentObject.union(specialCharges, (ArrayList)invoiceEntities.getInvLineTypeCustSpecCharges(customer).get(10)),
								custSpecChargeAmounts, 0, true, processBU.getID(), plpc, false);
						// reset
						billQty = 0d; amount = 0d;
					}
				}
				// The current record starts a new group. plpc is reset so it is looked up again
				// for the new product and size, or left null when neither image care nor easy care
				// is on.
				if(ochTypeChanged) {
					lastWEmp = och.getWearerEmployment();
					lastProduct = och.getProduct();
					lastSize = och.getSizeDefinition();
					processBU = och.getProcessBusinessUnit();
					lastReasonCode = och.getReasonCode();
					lastRagReason = och.getRagReason();
					plpc = !hasImageCareInsurance && !hasEasyCareInsurance ? null
					: pdProductListPerCustomer.getProductListPerCustomerWithMaxImageCare(invoiceHeader.getInvoiceDate(), customer.getID(), lastProduct.getID(), lastSize.getID(), false, true);
				}
				// accumulate amounts for this invoice line
				if(och.getStatus() == 0 ||
					och.getStatus() == 5) {
					if(och.getWearerEmployment() != null) {
						amountWE += och.getAmount();
						billQtyWE += och.getQuantity();
					} else {
						amount += och.getAmount();
						billQty += och.getQuantity();
					}
				}
			}
			// Removed records never reach this point, so lastOCH is always a record that stayed in
			// the list.
			lastOCH = och;
			isBypassCustomerInsuranceForPreviousOCH = isBypassCustomerInsurance;
			custInvGen.write_debugMessage(2, och.getID() +
				"wEmp=" + (och.getWearerEmployment() == null ? 0 : och.getWearerEmployment().getID()) +
				", product=" + (och.getProduct() == null ? 0 : och.getProduct().getID()) +
				", size=" + (och.getSizeDefinition() == null ? 0 : och.getSizeDefinition().getID()) +
				", RESVAL=" + (och.getResidualValue() == -999d ? 0d : och.getResidualValue()) +
				", QTY=" + och.getQuantity() +
				", PERC=" + och.getToBeChargePercentage() +
				", STATUS=" + och.getStatus()
				);
		}
		// Hands the list, with removed records already gone, back to the generator.
		custInvGen.reduceDataToProcess(CustomerCollection.REMAINING_VALUE, remainingValueLines);
		// Uses the plpc left from the last record and stores the result in invoiceEntities, where
		// doGenerateDirectLines checks it on its next call.
		boolean skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES = getSkipResidualValueLinesAccordingTo_DirectInvHandlingCharges(invoiceHeader, plpc);
		isBypassCustomerInsurance = lastOCH.getRagReason() != null && lastOCH.getRagReason().isBypassCustomerInsurance();
		invoiceEntities.setSkipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES(skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES);
		// Final write for the last group, under the same insurance and skip rules as the writes
		// inside the loop; a bypass by the last record overrides the insurance test.
		if(!skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES && (doCreateResidualValueInvoiceLine(invoiceHeader, customer, hasImageCareInsurance, hasStandardInsurance, plpc) || isBypassCustomerInsurance)) {
			// Last update invoiceLine
			boolean chargeZeroAmountForEasyCare = chargeZeroAmountForEasyCare(customer, invoiceHeader, plpc, lastReasonCode, lastRagReason);
			if(billQtyWE > 0 && lastWEmp != null) {
				if(chargeZeroAmountForEasyCare) {
					amountWE = 0d;
				}
				createRemainValueProductInvoiceLine(invoiceHeader, lastProduct, lastSize, lastWEmp, billQtyWE, amountWE, price, specialCharges, custSpecChargeAmounts, processBU.getID());
			} else if(billQty != 0 || chargeZeroAmountForEasyCare) {
				if(chargeZeroAmountForEasyCare) {
					billQty = 0d;
				}
				// Unlike the plain lines written inside the loop, this line is finished here:
				// remark, rounded amount, price and line number are set, and it is appended to the
				// header's lines.
				InvoiceLineProduct invLine = createProductInvoiceLineUS(invoiceEntities.getInvoiceLineTypes().get(10), invoiceHeader, null, null, null, code, description,
					plpc != null ? plpc.getBillingMethod() : 0, 0, price, 0, (int)billQty, (int)billQty, 0, true, null, null,
						PersistentObject.union(specialCharges, (ArrayList)invoiceEntities.getInvLineTypeCustSpecCharges(customer).get(10)),
						custSpecChargeAmounts, 0, true, processBU.getID(), plpc, false);
				if (!remark.equals("")) {
					invLine.setRemark("(Product, Size)=" + remark.substring(1));
					// Remarks are cut to their first 300 characters.
					if(invLine.getRemark().length() > 300) { // the remark is too long to be saved!
						invLine.setRemark(invLine.getRemark().substring(0, 300));
					}
				}
				// The amount is the rounded sum of the group's record amounts, replacing whatever
				// the line was created with.
				invLine.setAmount(ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
				invLine.setPrice(price);
				invLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
				invoiceHeader.getInvoiceLines().add(invLine);
				// Fetched from the Spring context when the field is null, before the special
				// charges are attached.
				if(iL_UtilityBean == null) {
					iL_UtilityBean = Main.getBean(InvoiceLineUtilityBean.class);
				}
				iL_UtilityBean.addSpecialChargesToInvLine(invLine, specialCharges, custSpecChargeAmounts);
			}
		} else { // no charge
			// When nothing is charged, only the last record is given status 1.
			lastOCH.setStatus(1);
		}
	}

	/**
	 * True means a residual-value line may be written. With standard insurance it is true unless
	 * the customer is charged for residual-value insurance; otherwise it is true unless image care
	 * is on and plpc charges image-care residual value. With only easy care on, the result is
	 * always true.
	 */
	private boolean doCreateResidualValueInvoiceLine(InvoiceHeader invoiceHeader, Customer customer, boolean hasImageCareInsurance, boolean hasStandardInsurance, ProductListPerCustomer plpc) {
		boolean doCreateResidualValueInvoiceLine = true;
		if(hasStandardInsurance) {
			doCreateResidualValueInvoiceLine = !customerIsChargedForResidualValueInsurance(customer, invoiceHeader);
		} else {
			doCreateResidualValueInvoiceLine = !hasImageCareInsurance || !plpcIsChargedForImageCareResidualValue(plpc);
		}
		return doCreateResidualValueInvoiceLine;
	}

	/**
	 * Whether the product list per customer charges the residual value under image care.
	 */
	private boolean plpcIsChargedForImageCareResidualValue(ProductListPerCustomer plpc) {
		// True only for a non-null plpc with image-care setting 4, 5, 6 or 7.
		if (plpc != null &&
			(plpc.getImageCare() == 4 ||
				plpc.getImageCare() == 5 ||
				plpc.getImageCare() == 6 ||
				plpc.getImageCare() == 7
			))
			return true;
		return false;
	}

	/**
	 * Requires the easy-care module, customer residual insurance, a plpc charged under image care,
	 * an insurance start on or before the invoice date, and a reason with
	 * charge-residual-insurance 0. The rag reason is used when present; otherwise the reason code
	 * is read and must be non-null.
	 */
	private boolean chargeZeroAmountForEasyCare(Customer customer, InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, ReasonCode reasonCode, RagReason ragReason) {
		if(
			settingsAndModules.isModuleEasyCare() &&
			customerIsChargedForResidualValueInsurance(customer, invoiceHeader) &&
			plpcIsChargedForImageCareResidualValue(plpc) &&
			ABSUtil.compareSQLDates(customer.getInsuranceStartDate(), invoiceHeader.getInvoiceDate()) <= 0 && // check insurance start date
			(ragReason != null ?  ragReason.getChargeResidualInsurance() == 0 : reasonCode.getChargeResidualInsurance() == 0)
		) {
			return true;
		}
		return false;
	}

	private boolean customerIsChargedForResidualValueInsurance(Customer customer, InvoiceHeader invoiceHeader) {
		// True only for a non-null customer with garment insurance 4, 5, 6 or 7 whose insurance
		// start date is on or before the invoice date.
		if(customer != null &&
		(customer.getGarmentInsurance() == 4 ||
			customer.getGarmentInsurance() == 6 ||
			customer.getGarmentInsurance() == 7 ||
			customer.getGarmentInsurance() == 5) &&
			ABSUtil.compareSQLDates(customer.getInsuranceStartDate(), invoiceHeader.getInvoiceDate()) <= 0
		) {
			return true;
		}
		return false;
	}

	private boolean getSkipResidualValueLinesAccordingTo_DirectInvHandlingCharges(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc) {
		// Side effect: stores the setting in the field that createRemainValueProductInvoiceLine
		// reads.
		directInvoiceHandlingCharges = settingsAndModules.getDirectInvoiceHandlingCharges();
		// Starts from the stored flag and can only turn it on, never off, so once true it stays
		// true.
		boolean skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES = invoiceEntities.isSkipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES();
		// With US delivery days and setting 2, a plpc not billed on the invoice date turns the
		// skip on and logs a warning each time; a null plpc leaves the flag unchanged.
		if(settingsAndModules.isDeliveryDaysUS() && directInvoiceHandlingCharges == 2) {
			if(plpc != null && !plpc.isBilledOnDate(invoiceHeader.getInvoiceDate())) {
				custInvGen.write_warningLOG("\t\tCustomer " + invoiceHeader.getCustomer().getNumber() + ": " +
					"Product list per customer has no billing day: " +
					"Product " + plpc.getProduct().getCode() +
					", Size " + plpc.getSizeDefinition().getCode()
				);
				skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;
			}
		}
		return skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES;
	}

	/**
	 * Any difference in wearer employment, product, size or process business unit, compared with
	 * the inherited equals helper, starts a new group.
	 */
	private boolean ochTypeChanged(OutOfCirculationHistory och, WearerEmployment lastWEmp, Product lastProduct, SizeDefinition lastSize, BusinessUnit processBU) {
		if(!equals(och.getWearerEmployment(), lastWEmp)) {
			return true;
		}
		if(!equals(och.getProduct(), lastProduct)) {
			return true;
		}
		if(!equals(och.getSizeDefinition(), lastSize)) {
			return true;
		}
		if(!equals(och.getProcessBusinessUnit(), processBU)) {
			return true;
		}
		return false;
	}

	/**
	 * Creates a remaining value invoice line for a wearer employment, product and size.
	 * @param billQtyWE quantity to bill
	 * @param amountWE amount to bill
	 * @param price -999 represents no value
	 * @param processBU_ID -1 if the process BU must be determined
	 * @throws ServerArchipelException
	 */
	protected void createRemainValueProductInvoiceLine(InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDef, WearerEmployment wEmp, double billQtyWE, double amountWE, double price, ArrayList specialCharges, HashMap<SpecialCharge, Double> custSpecChargeAmounts, long processBU_ID) throws ServerArchipelException {
		// If any lookup below throws, the error is only logged: plpc stays null and processBU_ID
		// keeps the value passed in.
		ProductListPerCustomer plpc = null;
		try {
			invoiceEntities.getProductFromList(product);
			invoiceEntities.getSizeDefinitionFromList(sizeDef);
			iL_UtilityBean.updateStrDescription(product, invoiceHeader.getCustomer().getLanguage(), invoiceEntities);
			iL_UtilityBean.updateStrDescription(sizeDef, invoiceHeader.getCustomer().getLanguage(), invoiceEntities);
			// Load the product list per customer
			plpc = pdProductListPerCustomer.getProductListPerCustomer(invoiceHeader.getInvoiceDate(), invoiceHeader.getCustomer().getID(), product.getID(), sizeDef.getID(), -1L);
			// -1 is the documented marker for looking up the process BU from the customer
			// activities; the direct path passes the group's own BU ID instead.
			if (processBU_ID == -1) {
				// determine the process BU from the customer activities
				processBU_ID = pdCustomerActivities.getProcessBUForProduct(invoiceHeader.getCustomer().getID(), product.getID());
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		}
		boolean skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;
		// Depends on the field set by the most recent
		// getSkipResidualValueLinesAccordingTo_DirectInvHandlingCharges call.
		if(settingsAndModules.isDeliveryDaysUS() && directInvoiceHandlingCharges == 2) {
			if(plpc != null) {
				if(!plpc.isBilledOnDate(invoiceHeader.getInvoiceDate())) {
					custInvGen.write_warningLOG("\t\tCustomer " + invoiceHeader.getCustomer().getNumber() + ": " +
						"Product list per customer has no billing day: " +
						"Product " + product.getCode() +
						", Size " + sizeDef.getCode()
					);
					skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;
				}
			} else {
				// Without a plpc, the customer's linen billing day decides instead.
				if(!invoiceHeader.getCustomer().isBilledLinenOnDate(invoiceHeader.getInvoiceDate())) {
					custInvGen.write_warningLOG("\t\tCustomer " + invoiceHeader.getCustomer().getNumber() + ": "
						+" has no linen billing day: ");
					skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;
				}
			}
		}
		if(!skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES) {
			// Load related information for wEmp (garment charging)
			pdWearerEmploymentLink.loadRelatedInfoForInvoice(wEmp);
			custInvGen.write_debugMessage(3, "Create " + "line for product " + product.getCode() +
				", size " + sizeDef.getCode() + ", wearer " + wEmp.getWearer().getWearerNumber() + ", billQty=" + billQtyWE + ", amount=" + amountWE);
			// Tax group of type 2 for this product.
			TaxGroup taxGroup = iL_UtilityBean.getTaxGroup(custInvGen, invoiceEntities, invoiceHeader.getCustomer(), 2, product.getID());
			// plpc supplies the custom code, custom description, billing method and soil count
			// method, with 0 or null when it is missing; the price is passed in two argument
			// positions.
			InvoiceLineProduct invLine = createProductInvoiceLineUS(invoiceEntities.getInvoiceLineTypes().get(10),
				invoiceHeader, product, sizeDef, null, plpc != null ? plpc.getCustomCode() : null, plpc != null ? plpc.getCustomDescription() : null,
				plpc != null ? plpc.getBillingMethod() : 0, plpc != null ?  plpc.getSoilCountMethod() : 0, price, 0, (int)billQtyWE, (int)billQtyWE, 0, true, taxGroup, null,
				PersistentObject.union(specialCharges, (ArrayList)invoiceEntities.getInvLineTypeCustSpecCharges(invoiceHeader.getCustomer()).get(10)),
				custSpecChargeAmounts, price, true, processBU_ID, plpc, false);
			// Parent line type is entry 1 of the line-type map, while the line itself is type 10.
			invLine.setParentInvoiceLineType(invoiceEntities.getInvoiceLineTypes().get(1));
			// Set wearer
			invLine.setWearerEmployment(wEmp);
			// override amount
			invLine.setAmount(amountWE);
			// override price
			invLine.setPrice(price);
			invLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
			invoiceHeader.getInvoiceLines().add(invLine);
			if(iL_UtilityBean == null) {
				iL_UtilityBean = Main.getBean(InvoiceLineUtilityBean.class);
			}
			iL_UtilityBean.addSpecialChargesToInvLine(invLine, PersistentObject.union(specialCharges, (ArrayList)invoiceEntities.getInvLineTypeCustSpecCharges(invoiceHeader.getCustomer()).get(10)),
				custSpecChargeAmounts);
		}
	}

	/**
	 * Accumulates everything to be invoiced by invoice line sub type
	 * Looks at the splitInvoice settings of Customer
	 */
	public void doGeneratePeriodicalLines(AbstractCustomerInvoiceGenerator custInvGen, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// Unlike the direct path, this path groups nothing by wearer and removes no records; every
		// record stays in the list stored at the end.
		if(!isInvoiceLineTypeDefined(10)) {
			return;
		}
		custInvGen.write_debugMessage(1, "Create REMAINING VALUE Invoice Lines");
		ArrayList<OutOfCirculationHistory> outOfCircLines = (ArrayList<OutOfCirculationHistory>)custInvGen.getInitialCollection(CustomerCollection.REMAINING_VALUE);
		// Null or empty collections produce no lines and leave the processed out-of-circulation
		// lines untouched.
		if(outOfCircLines == null || outOfCircLines.size() == 0) {
			return;
		}
		// store the priceLists for speed enhancement
		ArrayList replacePriceLists = pdPrices.getAllActivePriceLists(invoiceHeader.getCustomer(),
			3, invoiceHeader.getEndDate(), true);
		custInvGen.write_debugMessage(2, "Number of Replace Price Lists " +
			(replacePriceLists == null ? -1 : replacePriceLists.size()));
		// collected per invoice category
		Map<Integer, List<CostCenterReport>> costCenterReportLinesPerInvoiceCategory = new HashMap();
		HashMap costCenterInvoiceLinesPerInvoiceCategory = new HashMap();
		HashMap invoiceLineActivitiesPerProcBUPerInvoiceCategory = new HashMap();
		HashMap remarkPerInvoiceCategory = new HashMap();
		HashMap pricePerInvoiceCategory = new HashMap();
		GenericPrice currentPrice = null;
		//Store every distinct cost center
		ArrayList distinctCostCenters = new ArrayList();
		Iterator it = outOfCircLines.iterator();
		// Taken from the first record with a BU ID other than -1 or 0, and then used for every
		// line this method writes.
		long processBU_ID = -1;
		// Set when any record not in status 1 finds no price; without a positive amount, unsplit
		// lines then get price -999.
		boolean missingPrice = false;
		boolean hasResidualValueHistory = custInvGen.hasModule("RESIDUALVALUEHISTORY");
		boolean hasMinResidualValueAmount = custInvGen.hasModule("MINRESIDUALVALUEAMOUNT");
		CostCenterReportProcess ccrp = Main.getBean(CostCenterReportProcess.class);
		CostCenterInvoiceLineProcess ccil = Main.getBean(CostCenterInvoiceLineProcess.class);
		InvoiceLineActivityProcess ila = Main.getBean(InvoiceLineActivityProcess.class);
		while(it.hasNext()) {
			OutOfCirculationHistory och = (OutOfCirculationHistory)it.next();
			// Category 0 for every record unless the isCustomerBNL setting is on, in which case
			// the reason code's invoice category is used.
			Integer invoiceCategory = 0;
			if(custInvGen.getSettingOrModule().isCustomerBNL()) {
				invoiceCategory = och.getReasonCode().getInvoiceCategory();
			}
			if(processBU_ID == -1 || processBU_ID == 0) {
				processBU_ID = och.getProcessBusinessUnit().getID();
			}
			// With the RESIDUALVALUEHISTORY module on, stored residual values and amounts are
			// never recalculated.
			if(och.getStatus() != 5 && hasResidualValueHistory == false) {
				// && binds tighter than ||: -999 always triggers a lookup, while 0 triggers one
				// only when the status is neither 1 nor 2.
				if(
					och.getResidualValue() == -999d ||
					och.getResidualValue() == 0d && och.getStatus() != 1 &&
					och.getStatus() != 2)
				{	// find residual value in price list
					ProductListPerCustomer plpc = new ProductListPerCustomer();
					plpc.setBillingMethod(1);
					plpc.setCustomerID(invoiceHeader.getCustomer().getID());
					plpc.setProduct(och.getProduct());
					plpc.setSizeDefinition(och.getSizeDefinition());
					currentPrice = pdPrices.findPrice(3, replacePriceLists, plpc, invoiceHeader.getEndDate());
					// The found price overwrites the residual value, or sets it to -999 when there
					// is no price.
					och.setResidualValue(currentPrice == null ? -999d : currentPrice.getPrice());
					if(!(och.getAmount() > 0d)) { // override amount
						och.setAmount(currentPrice == null ? 0d :
							ABSUtil.round(
								och.getResidualValue() *
									och.getQuantity() *
									och.getToBeChargePercentage() / 100d,
								invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
					}
					if(currentPrice == null && och.getStatus() != 1) {
						missingPrice = true;
					}
				}
			} else if(hasResidualValueHistory == false) { // patch in process wrong business unit
				// Status-5 records get residual value × quantity with no percentage, unless the
				// history module is on.
				och.setAmount(ABSUtil.round(
					och.getResidualValue() * och.getQuantity(),
					invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
			}

			// Statuses 1 and 2 are left as they are. When both rules apply, status 4 overwrites 3.
			if(och.getStatus() != 1 &&
				och.getStatus() != 2) {
				if(och.getToBeChargePercentage() == 0d) {
					och.setStatus(3);
				}
				// check customer setting
				if(!invoiceHeader.getCustomer().isChargeResidualValue()) {
					och.setStatus(4);
				}
			}

			custInvGen.write_debugMessage(6, "OutOfCircHistID=" + och.getID() +
				", RESVAL=" + och.getResidualValue() + 
				", QTY=" + och.getQuantity() + 
				", PERC=" + och.getToBeChargePercentage() + 
				", STATUS=" + och.getStatus() + 
				", procBU=" + och.getProcessBusinessUnit().getID()
				);

			// Minimum residual value amount charging
			if (hasMinResidualValueAmount && och.getStatus() == 0){
				try {
					ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(invoiceHeader.getEndDate(), invoiceHeader.getCustomer().getID(),
						och.getProduct().getID(), och.getSizeDefinition().getID(), -1L, -1, false, true);
					if (plpc != null && plpc.isMinResidualValueAmount()){
						CustomerMinResValueAmount customerMinResValueAmount =
							(CustomerMinResValueAmount)pdPrices.findPrice(108, plpc, invoiceHeader.getEndDate());
						double minResValueAmount = customerMinResValueAmount != null ? customerMinResValueAmount.getPrice() : 0;
						if(minResValueAmount > 0 && minResValueAmount > och.getAmount()){
							och.setAmount(minResValueAmount);
							och.setMinimumAmountCharged(true);
						}
					}
				} catch(Exception e){
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
			}

			// Only statuses 0 and 5 are added to the per-category totals.
			if(och.getStatus() == 0 ||
				och.getStatus() == 5) {

				// Price of the category, 0 until a record without a value sets it to -999.
				Double dPrice = (Double)pricePerInvoiceCategory.get(invoiceCategory);
				if(dPrice == null) {
					dPrice = 0d;
				}

				// currentPrice holds the result of the most recent lookup in this loop, not
				// necessarily this record's.
				if(
					(
						(och.getResidualValue() == -999d) ||
						(och.getResidualValue() == 0d)
					) &&
					(currentPrice== null)
				)
				{	// Load the product into the list for full description
					iL_UtilityBean.loadProductFromList(och.getProduct());
					iL_UtilityBean.loadSizeDefinitionFromList(och.getSizeDefinition());
					String remark = (String)remarkPerInvoiceCategory.get(invoiceCategory);
					if(remark == null) {
						remark = "";
					}
					remark += "," + "(" + och.getProduct().getCode() + "," + och.getSizeDefinition().getCode() + ")";
					remarkPerInvoiceCategory.put(invoiceCategory, remark); // just for display
					dPrice = -999d;
				}

				ArrayList<CostCenterReport> costCenterReportLines = (ArrayList<CostCenterReport>)costCenterReportLinesPerInvoiceCategory.get(invoiceCategory);
				if(costCenterReportLines == null) {
					costCenterReportLines = new ArrayList<>();
				}

				ArrayList costCenterInvoiceLines = (ArrayList)costCenterInvoiceLinesPerInvoiceCategory.get(invoiceCategory);
				if(costCenterInvoiceLines == null) {
					costCenterInvoiceLines = new ArrayList<>();
				}

				ArrayList invoiceLineActivitiesPerProcBU = (ArrayList)invoiceLineActivitiesPerProcBUPerInvoiceCategory.get(invoiceCategory);
				if(invoiceLineActivitiesPerProcBU == null) {
					invoiceLineActivitiesPerProcBU = new ArrayList<>();
				}
				
				// Adds the quantity and amount to the entry for this cost center and the ISO year
				// and week of the out-of-circulation date.
				ccrp.insertOrUpdateCostCenterReport(
					costCenterReportLines,
					och.getDistributionPoint().getCostCenter(),
					ABSUtil.getYearNumberOfWeek(och.getOutOfCircDate()),
					ABSUtil.getWeekNumber(och.getOutOfCircDate()),
					och.getQuantity(),
					och.getAmount()
				);
				
				ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLines,
					och.getDistributionPoint().getCostCenter(),
					och.getQuantity(),
					och.getAmount(),
					och.getQuantity(),
					false
				);

				// Activities are kept per process BU, and carry the cost center only when the
				// customer splits invoices with setting 2.
				ila.insertOrUpdateInvoiceLineActivitiesPerProcBU(
					invoiceLineActivitiesPerProcBU,
					och.getProcessBusinessUnit(),
					invoiceHeader.getCustomer().getSplitInvoices() != 2 ? null : och.getDistributionPoint().getCostCenter(),
					ABSUtil.getYearNumberOfWeek(och.getOutOfCircDate()),
					ABSUtil.getWeekNumber(och.getOutOfCircDate()),
					och.getQuantity(),
					och.getAmount());

				// The price and lists are put back each time, because a category's lists are
				// created on first use and are not in the maps yet.
				pricePerInvoiceCategory.put(invoiceCategory, dPrice);

				costCenterReportLinesPerInvoiceCategory.put(invoiceCategory, costCenterReportLines);

				costCenterInvoiceLinesPerInvoiceCategory.put(invoiceCategory, costCenterInvoiceLines);
				
				invoiceLineActivitiesPerProcBUPerInvoiceCategory.put(invoiceCategory, invoiceLineActivitiesPerProcBU);
				// check if cost center not already used
				if(!existsCostCenter(distinctCostCenters, och.getDistributionPoint().getCostCenter().getID())) {
					distinctCostCenters.add(och.getDistributionPoint().getCostCenter());
				}
			}
		}

		InvoiceLineType ilt = custInvGen.getInvoiceEntities().getInvoiceLineTypes().get(10);
		String code = res.getString("REMAIN");
		String description = getInvLineDescription(ilt, invoiceHeader.getCustomer().getLanguage(), custInvGen.getInvoiceEntities().getPlantLanguage());

		// Now we loop through all maps
		for(Map.Entry<Integer, List<CostCenterReport>> entry : costCenterReportLinesPerInvoiceCategory.entrySet()) {
			Integer invoiceCategory = entry.getKey();
			ArrayList<CostCenterReport> costCenterReportLines = (ArrayList<CostCenterReport>)entry.getValue();
			ArrayList costCenterInvoiceLines = (ArrayList)costCenterInvoiceLinesPerInvoiceCategory.get(invoiceCategory);
			ArrayList invoiceLineActivitiesPerProcBU = (ArrayList)invoiceLineActivitiesPerProcBUPerInvoiceCategory.get(invoiceCategory);
			Double price = (Double)pricePerInvoiceCategory.get(invoiceCategory);
			//Belgium: Multiple invoice lines can be created per invoice depending on invoice category
			int invoiceLineSubType = 0; // no subtype
			// Category 1, 2 and 3 map to sub type 26, 27 and 28; every other category, including
			// 0, keeps sub type 0.
			switch(invoiceCategory) {
				case 1:
					invoiceLineSubType = 26;
					break;
				case 2:
					invoiceLineSubType = 27;
					break;
				case 3:
					invoiceLineSubType = 28;
					break;
			}
			// Without the split, one line is written per category. Its price is 0 when the amount
			// is positive, otherwise -999 if any price was missing, otherwise the category price.
			if(invoiceHeader.getCustomer().getSplitInvoices() != 2) {
				double billQty = ccrp.getTotalQuantityCostCenterReport(costCenterReportLines);
				if(billQty != 0) {
					double amount = ccrp.getTotalAmountCostCenterReport(costCenterReportLines);
					InvoiceLineProduct invLine = createProductInvoiceLine(
						ilt, invoiceHeader,
						null, null, null, code, description, 0, 0,
						(amount > 0.) ? 0. : missingPrice ? -999d : price,
						0, billQty, (int)billQty, 0L, amount,
						processBU_ID, 0, "", null, 0, 0D);
					// re-set the amount
					invLine.setAmount(ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
					String remark = (String)remarkPerInvoiceCategory.get(invoiceCategory);
					if(remark != null && !remark.equals("")) {
						invLine.setRemark("(Product, Size)=" + remark.substring(1)); // skip the leading comma
					}
					// For a positive amount the price is set again after creation, with -999
					// turned into 0.
					if(amount > 0.) {
						// reset the price!!
						if(price == -999d) {
							invLine.setPrice(0d);
						} else {
							invLine.setPrice(price);
						}
					}
					// Links the collected cost-center and activity entries to the new line.
					setAllRelatedInfo(costCenterReportLines, costCenterInvoiceLines,
					invoiceLineActivitiesPerProcBU, invLine);
					invLine.setInvoiceLineSubType(invoiceLineSubType);
				}
			} else {
				// CREATE INVOICE LINE CORRESPONDING TO EVERY COST CENTER
				Iterator itCC = distinctCostCenters.iterator();
				while(itCC.hasNext()) {
					CostCenter costCenter = (CostCenter)itCC.next();
					ArrayList costCenterReportLinesSplit =
						ccrp.extractCostCenterReport(costCenterReportLines, costCenter.getID());
					ArrayList costCenterInvoiceLinesSplit =
						ccil.extractCostCenterInvoice(costCenterInvoiceLines, costCenter.getID());
					ArrayList invoiceLineActivitiesPerProcBUSplit =
					ila.extractILA_basedOnCostCenter(invoiceLineActivitiesPerProcBU, costCenter.getID());
					
					if(costCenterReportLinesSplit != null && costCenterReportLinesSplit.size() > 0) {
						// The line is written only when the processed quantity is nonzero.
						double billQty = ccrp.processCostCenterReport(costCenterReportLinesSplit, 0D, 0D, 0, false, 0, 1D);
						if(billQty != 0) {
							double amount = ccrp.getTotalAmountCostCenterReport(costCenterReportLinesSplit);
							//create invoice line
							InvoiceLineProduct invLine = createProductInvoiceLine(
								ilt, invoiceHeader,
								null, null, null, code, description, 0, 0,
								(amount > 0.) ? 0. : price ,
								0, billQty, (int)billQty, 0L, amount,
								processBU_ID, 0, "", null, 0, 0D);
							// re-set the amount
							invLine.setAmount(ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
							String remark = (String)remarkPerInvoiceCategory.get(invoiceCategory);
							if(remark != null && !remark.equals("")) {
								invLine.setRemark("(Product, Size)=" + remark.substring(1)); // skip the leading comma
							}
							if(amount > 0.) {
								// reset the price!!
								if(price == -999d) {
									invLine.setPrice(0d);
								} else {
									invLine.setPrice(price);
								}
							} else {
								// A zero or negative amount makes the price -999 on split lines.
								invLine.setPrice(-999d);
							}
							setAllRelatedInfo(costCenterReportLinesSplit, costCenterInvoiceLinesSplit,
							invoiceLineActivitiesPerProcBUSplit, invLine);
							invLine.setInvoiceLineSubType(invoiceLineSubType);
						}
					}
				}
			}
		}
		// The whole list, with the statuses and amounts set above, is stored for the later
		// processing stages.
		invoiceEntities.getProcessedInvoiceEntities().setOutOfCircLines(outOfCircLines);
	}
}
