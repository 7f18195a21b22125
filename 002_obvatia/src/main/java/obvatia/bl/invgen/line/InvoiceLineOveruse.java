/*
 * Creates the overuse invoice line (line type 11) for one product entry, using a bill quantity
 * that the caller supplies. doProcess stores that quantity in a field, then calls
 * createBudgetProtectionLine with type 0 and with the special charges and amounts taken from
 * invoiceEntities. The price is the rent price times a maintenance percentage for type 0, or a
 * looked-up budget protection price for positive types. The subtype comes from the insurance info.
 * doGenerateDirectLines does nothing, so lines come only through doProcess.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.util.ArrayList;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineOveruse extends AbstractInvoiceLineGenerator_PLPCbased {

    /**
     * Set by doProcess and read by createBudgetProtectionLine as the line quantity; it holds the
     * value from the most recent call.
     */
    int billQuantity;

    public InvoiceLineOveruse() {
        super(11, 0);
    }

    public void doProcess(AbstractCustomerInvoiceGenerator customerInvoiceGenerator, InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities,
                          InvoiceParametersForCustomerDTO invoiceParametersForCustomerDTO,
                          ProductListPerCustomer plpc, int billQuantity) throws ServerArchipelException {
        // Must be assigned before the line is built, because createBudgetProtectionLine reads the
        // quantity from this field rather than from a parameter.
        this.billQuantity = billQuantity;
        createBudgetProtectionLine(customerInvoiceGenerator, invoiceEntities, invoiceHeader.getCustomer(),
                invoiceHeader,
                invoiceEntities.getSpecialCharges(customerInvoiceGenerator, invoiceHeader, plpc),
                invoiceEntities.getCustSpecChargeAmounts(invoiceHeader.getCustomer(), invoiceHeader.getInvoiceDate()),
                plpc, 0);
    }


    protected void createBudgetProtectionLine(AbstractCustomerInvoiceGenerator customerInvoiceGenerator,
            InvoiceEntities invoiceEntities,
            Customer customer,
            InvoiceHeader invoiceHeader,
            ArrayList specialCharges,
            Map<SpecialCharge, Double> map,
            ProductListPerCustomer plpc, int budgetProtectionType) throws ServerArchipelException {

        if (!customerInvoiceGenerator.isInvoiceLineTypeDefined(11)) {
            return;
        }

        double price;
        TaxGroup taxGroup;
        int invLineSubType;

        int invInCirc = billQuantity;

        // -999 marks a missing price and stays in place when neither branch below sets one, for
        // example when the type is negative.
        price = -999;
        // The rent price is current price value 2; for merchandise type 1 with billing method 1,
        // the first change-per-week price replaces it when such prices exist.
        double plpcRentPrice = plpc.getCurrentPriceValue(2);

        if (plpc.getProduct().getTypeOfMerchandise() == 1
                && plpc.getBillingMethod() == 1
                && plpc.getAllChangePerWeekCurrentPrices() != null
                && ! plpc.getAllChangePerWeekCurrentPrices().isEmpty()) {

            plpcRentPrice = ((GenericPrice) plpc.getAllChangePerWeekCurrentPrices().get(0)).getPrice();
        }

        if (budgetProtectionType == 0 && plpcRentPrice != -999) {

            // A plpc-specific percentage of -999 means none is set, so the customer percentage
            // applies; for example, rent 12.50 at 8 percent gives 1.00 before rounding.
            if (plpc.getPlpcBudgetProtection().getMmpSpecificPercentage() == -999) {

                price = plpcRentPrice * customer.getCustomerBudgetProtection().getMaterialMaintenacePercentage() / 100d;
            } else {
                price = plpcRentPrice * plpc.getPlpcBudgetProtection().getMmpSpecificPercentage() / 100d;

            }

            // Rounded to the number of decimals of the invoice currency.
            price = ABSUtil.round(price, invoiceHeader.getCurrency().getDecimals());

        } else if (budgetProtectionType > 0) {

            // Positive types take a stored price for the customer, product, size, type and invoice
            // date; if none is found, the price falls back to -999.
            GenericPrice gwp = pdPrices.findBudgetProtectionPrice(customer.getID(), plpc.getProduct().getID(),
                    plpc.getSizeDefinition().getID(), budgetProtectionType, invoiceHeader.getInvoiceDate());

            price = gwp == null ? -999d : gwp.getPrice();

        }

        // The insurance info, fetched for the customer's language and the protection type,
        // supplies the line subtype used below.
        InfoForInsuranceLineDTO infoForInsuranceLine = iL_UtilityBean.getInfoForInsurance(
                invoiceEntities,
                customerInvoiceGenerator,
                invoiceHeader.getCustomer().getLanguage(), budgetProtectionType, 0);

        // The line subtype comes from the insurance info
        invLineSubType = infoForInsuranceLine.getInvLineSubType();

        customerInvoiceGenerator.write_debugMessage(3,
                "Create invLineSubType " + invLineSubType
                        + " line, qty =" + invInCirc);

        Map<Integer, ArrayList<SpecialCharge>> custSpecialChargeRent = invoiceEntities.getInvLineTypeCustSpecCharges(customer);

        // The customer's line-type-11 special charges are merged in only when that map and entry
        // exist.
        if (custSpecialChargeRent != null && custSpecialChargeRent.get(11) != null)
            specialCharges = PersistentObject.union(specialCharges, custSpecialChargeRent.get(11));

        taxGroup = iL_UtilityBean.getTaxGroup(customerInvoiceGenerator, invoiceEntities, customer, 2,
                plpc.getProduct().getID());

        // The bill quantity fills both quantity arguments, extend is always true, and the soil
        // count method is 0.
        InvoiceLineProduct invLineProduct = createProductInvoiceLineUS(
                invoiceEntities
                        .getInvoiceLineTypes()
                        .get(11),
                invoiceHeader,
                plpc.getProduct(),
                plpc.getSizeDefinition(),
                plpc.getFinishingMethod(),
                plpc.getCustomCode(),
                plpc.getCustomDescription(),
                plpc.getBillingMethod(),
                0, // dummy soil counting method.
                price,
                0, // Product weight.
                0, // service fee
                invInCirc,
                invInCirc,
                true,
                taxGroup,
                null, // No turnover group required!
                specialCharges,
                map,
                0,
                             true,
                plpc.getProcessBU_ID(), plpc, false);

        invLineProduct.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
        // The line number is assigned before the line is added to the header; the subtype is set
        // afterwards on the same object.
        invoiceHeader.getInvoiceLines().add(invLineProduct);
        invLineProduct.setInvoiceLineSubType(invLineSubType);
    }


    /**
     * Left empty, so this generator creates no lines during direct generation.
     */
    @Override
    protected void doGenerateDirectLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException {

    }

    @Override
    protected String getClassName() {
        return "OVERUSE";
    }
}
