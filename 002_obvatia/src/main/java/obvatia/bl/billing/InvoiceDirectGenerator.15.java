package obvatia.bl.billing;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.bl.scan.RagReason;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Scope("prototype")
@Service
@Deprecated
public class InvoiceDirectGenerator extends AbstractInvoiceGenerator_OldMechanism
{
    private ScheduledProcessLogFile logProcessing = null;

    // configuration controlling whether remaining value lines are skipped when the plpc has no billing day
    private int directInvoiceHandlingCharges;

    private boolean skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;

    /**
     * Null-safe identity check by ID. Two nulls count as equal, and a null never equals a
     * non-null.
     */
    private boolean equals(PersistentObject po1, PersistentObject po2)
    {
        if (po1 != null && po2 == null)
            return false;
        if (po1 == null && po2 != null)
            return false;
        if (po1 != null && po2 != null)
            if (po1.getID() != po2.getID())
                return false;

        return true;
    }

    /**
     * Builds the remaining (residual) value invoice lines. Consecutive out-of-circulation entries
     * that share wearer employment, product, size and process business unit form one group. A
     * group's line is written only when the next entry starts a new group, and the last group is
     * written after the loop. Returns the updated line counter, or the input value unchanged when
     * the list is null or empty.
     */
    private int createRemainingValueInvoiceLines(ProxyCallbackProgressListener proxyPL,
                                                 Customer customer, InvoiceHeader invoiceHeader, ArrayList remainingValueLines,
                                                 ArrayList specialCharges, Hashtable custSpecChargeAmounts, int lastLineNumber)
            throws ServerArchipelException
    {
        // The group state below is seeded from element 0, so this guard is what keeps get(0) safe.
        if (remainingValueLines != null && remainingValueLines.size() != 0)
        {
            // load the active replacement value price lists
            ArrayList replacePriceLists = pdPrices.getAllActivePriceLists(customer, 3,
                    invoiceHeader.getInvoiceDate(), true);

            showDebugMessage(proxyPL, logProcessing, 2, "Number of Remaining values lines " + remainingValueLines.size());

            double price = 0;
            double billQty = 0;
            double amount = 0;
            String remark = "";
            OutOfCirculationHistory och = null;
            // The first entry defines the initial group, so the first loop pass never sees a group
            // change and never flushes an empty group.
            OutOfCirculationHistory firstOch = (OutOfCirculationHistory) remainingValueLines.get(0);
            double billQtyWE = 0;
            double amountWE = 0;

            // current group: wearer employment, product, size
            WearerEmployment lastWEmp = firstOch.getWearerEmployment();
            OutOfCirculationHistory lastOCH = firstOch;
            Product lastProduct = firstOch.getProduct();
            SizeDefinition lastSize = firstOch.getSizeDefinition();
            ReasonCode lastReasonCode = firstOch.getReasonCode();
            RagReason lastRagReason = firstOch.getRagReason();
            GenericPrice currentPrice = null;

            String code = res.getString("REMAIN");
            String description = getInvLineDescription(invoiceLineTypes[10], invoiceHeader.getCustomer().getLanguage());
            // Only image care or easy care customers get a max-image-care plpc up front. Otherwise
            // plpc stays null here and is looked up per entry below.
            ProductListPerCustomer plpc = (this.hasImageCare || this.hasEasyCare) ? pdProductListPerCustomer.getProductListPerCustomerWithMaxImageCare(invoiceHeader.getInvoiceDate(), customer.getID(), lastProduct.getID(), lastSize.getID(), false, true) : null;
            BusinessUnit processBU = firstOch.getProcessBusinessUnit();

            // Computed once per customer. Each entry still needs its distribution point and plpc
            // to be covered before it is excluded.
            boolean excludeBudgetProtection = hasBudgetProtection
                    && customer.getCustomerBudgetProtection() != null
                    && customer.getCustomerBudgetProtection().isGarmentMaintenance();
            for (Iterator it = remainingValueLines.iterator(); it.hasNext(); )
            {
                boolean ochTypeChanged;
                boolean isBypassCustomerInsurance;
                boolean excludeBP;
                boolean chargeZeroAmountForEasyCare;
                och = (OutOfCirculationHistory) it.next();

                isBypassCustomerInsurance = och.getRagReason() != null && och.getRagReason().isBypassCustomerInsurance();
                excludeBP = false;
                // Status 5 skips the price lookup and the billing-day filter. Its amount is
                // residual value times quantity, with no charge percentage applied.
                if (och.getStatus() != 5)
                {
                    // -999 marks a missing residual value. Such entries skip the plpc and price
                    // handling, so currentPrice keeps its value from an earlier entry.
                    if (och.getResidualValue() != -999)
                    {
                        if (plpc == null)
                        {
                            plpc = pdProductListPerCustomer.getFirstActiveProductListPerCustomer(customer.getID(), och.getProduct().getID(), -1, och.getSizeDefinition().getID(), -1L, invoiceHeader.getInvoiceDate());
                            if (plpc == null)
                            {
                                // No active plpc exists, so a transient one is built with billing
                                // method 1 so that pricing and delivery days can still be
                                // resolved.
                                plpc = new ProductListPerCustomer();
                                plpc.setBillingMethod(1);
                                plpc.setCustomerID(customer.getID());
                                plpc.setProduct(och.getProduct());
                                plpc.setSizeDefinition(och.getSizeDefinition());
                                plpc.setFinishingMethod(new FinishingMethod(och.getDummyFinishingMethodID()));
                            }
                        }
                        currentPrice = pdPrices.findPrice(3, replacePriceLists, plpc, invoiceHeader.getInvoiceDate());
                        // budget protection covers the garment maintenance: exclude this och from the invoice
                        if (!isBypassCustomerInsurance && excludeBudgetProtection
                                && och.getDistributionPoint() != null
                                && och.getDistributionPoint().getDistribPointBgProtection().isGarmentSetup()
                                && plpc.getPlpcBudgetProtection() != null
                                && plpc.getPlpcBudgetProtection().isGarmentMaintenance()) {
                            excludeBP = true;
                            // Quantity 0 and status 3 take the entry out of charging. The
                            // excludeBP flag also forces a group break below.
                            och.setQuantity(0);
                            och.setStatus(3);
                        }

                        ochTypeChanged = ochTypeChanged(och, lastWEmp, lastProduct, lastSize, processBU);

                        if (!ochTypeChanged)
                        {
                            // take the residual value from the current price when none is set
                            if (och.getResidualValue() == -999 || och.getResidualValue() == 0)
                                och.setResidualValue(currentPrice == null ? -999 : currentPrice.getPrice());

                            // An amount already set above zero is kept. Example with 2 decimals:
                            // residual 20.00, quantity 3 and 50 percent give 20.00 * 3 * 50 / 100
                            // = 30.00.
                            if (!(och.getAmount() > 0))
                                och.setAmount(currentPrice == null ? 0 : ABSUtil.round(och.getResidualValue() * och.getQuantity() * och.getToBeChargePercentage() / 100, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
                        }

                        if (plpc.getFinishingMethod() == null)
                            plpc.setFinishingMethod(new FinishingMethod(och.getDummyFinishingMethodID()));
                        // Delivery days must be loaded before the billing-day test below, which
                        // checks their count.
                        plpc.setDeliveryDays(pdProductListPerCustomer.loadActiveDeliveryDays(Transaction.getConnection(), plpc.getID(), invoiceHeader.getInvoiceDate(), plpc.getCustomerID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID()));

                        // drop the line when the plpc is not billed on the invoice date
                        if (plpc == null || plpc.isBilledOnDate(invoiceHeader.getInvoiceDate())
                                || (plpc.getDeliveryDays().size() == 0
                                && (customer.isBilledGarmOnDate(invoiceHeader.getInvoiceDate()) || customer.isBilledLinenOnDate(invoiceHeader.getInvoiceDate()))))
                        {
                            // billed on this date: keep the line
                        }
                        else
                        {
                            // This removes the entry from the caller's list, so the caller no
                            // longer sees entries that were dropped for the invoice date.
                            it.remove();
                            continue;
                        }
                    }

                    // nothing to charge, or customer is not charged residual values
                    if (och.getToBeChargePercentage() == 0)
                        och.setStatus(3);
                    else if (!invoiceHeader.getCustomer().isChargeResidualValue())
                    {
                        och.setStatus(4);
                    }
                }
                else
                    och.setAmount(ABSUtil.round(och.getResidualValue() * och.getQuantity(), invoiceHeader.getCurrency().getInvoiceAmountDecimals()));

                if (och.getStatus() == 0
                        || och.getStatus() == 5
                        || excludeBP)
                {
                    // Price -999 is set here and is never reset later in this method. From this
                    // point on, every line written uses -999.
                    if ((och.getChargeType() == 1) && (currentPrice == null) && (och.getResidualValue() == -999) && (och.getWearerEmployment() == null))
                    {
                        price = -999;

                        //the remark must be e.g.. "(LCCA0014, BLUDI9902),..."
                        loadProductFromList(och.getProduct());
                        loadSizeDefinitionFromList(och.getSizeDefinition());

                        // Each pair is prefixed with a comma. The leading comma is stripped when
                        // the remark is attached to the final line.
                        remark += ",(" + och.getProduct().getCode() + "," + och.getSizeDefinition().getCode() + ")";
                    }

                    // An excluded entry always closes the current group, so its zero quantity
                    // never merges into a billed line.
                    ochTypeChanged = ochTypeChanged(och, lastWEmp, lastProduct, lastSize, processBU) || excludeBP;

                    // Reset for every entry, so only the current plpc decides whether the pending
                    // group is skipped.
                    skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;
                    // use configuration to skip the creation of remaining value lines in case the prodlistpercust has no billing day
                    if (deliveryDaysUS
                            && directInvoiceHandlingCharges == 2
                            && plpc != null && !plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()))
                    {
                        showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer().getNumber() + ": " + "Product list per customer has no billing day: " + "Product " + plpc.getProduct().getCode() + ", Size " + plpc.getSizeDefinition().getCode());
                        skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;
                    }

                    // image care covers this product: no remaining value line is created
                    if (!isBypassCustomerInsurance && this.hasImageCare && plpc != null && (plpc.getImageCare() == 4
                            || plpc.getImageCare() == 5 || plpc.getImageCare() == 6 || plpc.getImageCare() == 7))
                    {
                        // Under image care 4 to 7, the previous group is marked status 1 and its
                        // totals are dropped instead of being written as a line.
                        lastOCH.setStatus(1);

                        lastOCH = och;
                        billQty = 0;
                        amount = 0;
                        billQtyWE = 0;
                        amountWE = 0;

                        if (ochTypeChanged)
                        {
                            lastWEmp = och.getWearerEmployment();
                            lastProduct = och.getProduct();
                            lastSize = och.getSizeDefinition();
                            lastReasonCode = och.getReasonCode();
                            lastRagReason = och.getRagReason();
                            // The plpc is refreshed for the new group. When image care does not
                            // cover it, the current entry's amounts are counted below.
                            plpc = (this.hasImageCare || this.hasEasyCare) ? pdProductListPerCustomer.getProductListPerCustomerWithMaxImageCare(invoiceHeader.getInvoiceDate(), customer.getID(), lastProduct.getID(), lastSize.getID(), false, true) : null;

                            if (!this.hasImageCare || plpc == null || (plpc.getImageCare() != 4
                                    && plpc.getImageCare() != 5 && plpc.getImageCare() != 6 && plpc.getImageCare() != 7))
                            {
                                if (och.getWearerEmployment() != null)
                                {
                                    amountWE += och.getAmount();
                                    billQtyWE += och.getQuantity();
                                }
                                else
                                {
                                    amount += och.getAmount();
                                    billQty += och.getQuantity();
                                }
                            }
                        }
                    }
                    else
                    {
                        if (!this.skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES && ochTypeChanged)
                        {
                            // Easy care with an active insurance start and image care 4 to 7 still
                            // writes a line, but with a zero amount or quantity, when the reason
                            // code or rag reason has no residual insurance charge.
                            chargeZeroAmountForEasyCare = hasEasyCare && (customer.getGarmentInsurance() == 4
                                    || customer.getGarmentInsurance() == 6
                                    || customer.getGarmentInsurance() == 7
                                    || customer.getGarmentInsurance() == 5)
                                    && ABSUtil.compareSQLDates(customer.getInsuranceStartDate(), invoiceHeader.getInvoiceDate()) <= 0
                                    && plpc != null && (plpc.getImageCare() == 4 || plpc.getImageCare() == 6
                                    || plpc.getImageCare() == 5 || plpc.getImageCare() == 7)
                                    && (lastReasonCode.getChargeResidualInsurance() == 0 || lastRagReason.getChargeResidualInsurance() == 0);

                            // Wearer-bound totals take priority. In this case the non-wearer
                            // totals of the same group are not written in this branch.
                            if (billQtyWE > 0 && lastWEmp != null)
                            {
                                ///create previous line
                                if (chargeZeroAmountForEasyCare)
                                    amountWE = 0;
                                createRemainValueProductInvoiceLine(proxyPL, logProcessing, invoiceHeader, lastProduct, lastSize, lastWEmp, billQtyWE, amountWE, price,
                                        specialCharges, custSpecChargeAmounts, lastLineNumber, processBU.getID());
                                lastLineNumber++;
                                //reset remaing values
                                billQtyWE = 0;
                                amountWE = 0;
                            }
                            else
                            {
                                // A zero-quantity line is written only in the easy care
                                // zero-charge case.
                                if (billQty != 0 || chargeZeroAmountForEasyCare)
                                {
                                    if (chargeZeroAmountForEasyCare)
                                        billQty = 0;

                                    //create previous line
                                    createProductInvoiceLine(proxyPL, invoiceLineTypes[10],
                                            invoiceHeader, null, null, null,
                                            code, description, plpc != null ? plpc.getBillingMethod() : 0, 0, price, 0.0, (int) billQty, (int) billQty, 0, true, null,
                                            null, specialCharges, custSpecChargeAmounts, 0.0, processBU.getID(), plpc);
                                    lastLineNumber++;
                                    //reset remaing values
                                    billQty = 0;
                                    amount = 0;
                                }
                            }

                            // start a new group
                            lastWEmp = och.getWearerEmployment();
                            lastProduct = och.getProduct();
                            lastSize = och.getSizeDefinition();
                            processBU = och.getProcessBusinessUnit();
                            lastOCH = och;
                            lastReasonCode = och.getReasonCode();
                            lastRagReason = och.getRagReason();
                            plpc = (this.hasImageCare || this.hasEasyCare) ? pdProductListPerCustomer.getProductListPerCustomerWithMaxImageCare(invoiceHeader.getInvoiceDate(), customer.getID(), lastProduct.getID(), lastSize.getID(), false, true) : null;
                        }

                        // add the current och to the running group totals
                        if (!excludeBP) {
                        	if (och.getWearerEmployment() != null)
                        	{
                                amountWE += och.getAmount();
                                billQtyWE += och.getQuantity();
                        	}
                        	else
                        	{
                        		amount += och.getAmount();
                        		billQty += och.getQuantity();
                        	}
                        }
                    }
                }
                showDebugMessage(proxyPL, logProcessing, 6, och.getID() + "wEmp="
                        + (och.getWearerEmployment() == null ? 0L : och.getWearerEmployment().getID())
                        + ", product="
                        + (och.getProduct() == null ? 0L : och.getProduct().getID())
                        + ", size="
                        + (och.getSizeDefinition() == null ? 0L : och.getSizeDefinition().getID())
                        + ", RESVAL="
                        + (och.getResidualValue() == -999 ? 0.0 : och.getResidualValue())
                        + ", QTY="
                        + och.getQuantity()
                        + ", PERC="
                        + och.getToBeChargePercentage()
                        + ", STATUS="
                        + och.getStatus());
            }

            // check the billing day again for the last group
            if (deliveryDaysUS && directInvoiceHandlingCharges == 2
                    && plpc != null && !plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()))
            {
                showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer().getNumber() + ": " + "Product list per customer has no billing day: " + "Product " +
                        plpc.getProduct().getCode() + ", Size " +
                        plpc.getSizeDefinition().getCode());
                skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;
            }

            // create last product line, this is the last processed och
            boolean isBypassCustomerInsurance = lastOCH.getRagReason() != null && lastOCH.getRagReason().isBypassCustomerInsurance();
            if (this.skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES
                    || (!isBypassCustomerInsurance && this.hasImageCare && plpc != null && (plpc.getImageCare() == 4
                    || plpc.getImageCare() == 5 || plpc.getImageCare() == 6 || plpc.getImageCare() == 7)))
            {
                lastOCH.setStatus(1);
            }
            else
            {
                // Same easy care zero-charge rule as in the loop, applied to the final group.
                boolean chargeZeroAmountForEasyCare = hasEasyCare && (customer.getGarmentInsurance() == 4
                        || customer.getGarmentInsurance() == 6
                        || customer.getGarmentInsurance() == 7
                        || customer.getGarmentInsurance() == 5)
                        && ABSUtil.compareSQLDates(customer.getInsuranceStartDate(), invoiceHeader.getInvoiceDate()) <= 0
                        && plpc != null && (plpc.getImageCare() == 4 || plpc.getImageCare() == 6
                        || plpc.getImageCare() == 5 || plpc.getImageCare() == 7)
                        && (lastReasonCode.getChargeResidualInsurance() == 0 || lastRagReason.getChargeResidualInsurance() == 0);

                // create remaining value line for previous employee
                if (billQtyWE > 0 && lastWEmp != null)
                {
                    if (chargeZeroAmountForEasyCare)
                        amountWE = 0;
                    createRemainValueProductInvoiceLine(proxyPL, logProcessing, invoiceHeader, lastProduct, lastSize, lastWEmp, billQtyWE, amountWE, price,
                            specialCharges, custSpecChargeAmounts, lastLineNumber, processBU.getID());
                    lastLineNumber++;
                }
                else
                {
                    if (billQty != 0 || chargeZeroAmountForEasyCare)
                    {
                        if (chargeZeroAmountForEasyCare)
                            billQty = 0;

                        //create last line
                        InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, invoiceLineTypes[10],
                                invoiceHeader, null, null, null,
                                code, description, plpc != null ? plpc.getBillingMethod() : 0, 0, price, 0.0, (int) billQty, (int) billQty, 0, true, null,
                                null, specialCharges, custSpecChargeAmounts, 0.0, processBU.getID(), plpc);

                        //the remark must be e.g.. "(Product, Size)=(LCCA0014, BLUDI9902),...", cut to 300 characters
                        if (!remark.equals(""))
                        {
                            // substring(1) drops the leading comma. The result is cut to 300
                            // characters.
                            invLine.setRemark("(Product, Size)=" + remark.substring(1));
                            if (invLine.getRemark().length() > 300)
                                invLine.setRemark(invLine.getRemark().substring(0, 300));
                        }

                        // Only this final non-wearer line gets its amount, price and line number
                        // set here. Lines written inside the loop get them from the create calls.
                        invLine.setAmount(ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
                        invLine.setPrice(price);
                        // The counter is incremented before it is assigned, so this line takes the
                        // next free number.
                        lastLineNumber++;
                        invLine.setLineNumber(lastLineNumber);
                        invoiceHeader.getInvoiceLines().add(invLine);

                        // because we wait here with the creation of the invoice line till the last line was proceeded
                        // so, we must add the specialCharge lines here
                        addSpecialChargesToInvLine(invLine, specialCharges, custSpecChargeAmounts);

                    }
                }
            }
        }
        return lastLineNumber;
    }


}
