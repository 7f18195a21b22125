/*
 * Supports invoice line generation with lookups, filters and running totals that the line
 * generators call per customer and per product-list-per-customer (plpc) entry. Special charges
 * flow in a fixed order: initSpecialChargesAmounts loads the customer's charges and seeds a zero
 * total per charge, initInvLineTypeSpecialCharges intersects those charges with each line type,
 * and addSpecialChargesToInvLine attaches matching charges to a line and adds its amount to the
 * totals. calculateDeliveredAmount turns packing note lines into chargeable quantities, consuming
 * the lines it counts and handing per-scheme totals to the rent entities on the generator's
 * parameters. buildPricesPerDate fills a caller-owned date-to-price map and sets the plpc's
 * current price, temporarily changing the plpc's billing method. The only shared mutable state is
 * the product group cache filled by fillPGDescription.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineSubType;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.States;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductGroupPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.PackingNoteLinePerDelScheme;
import obvatia.bl.delivery.PnLinePerDelSchemeNonSee;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.comparator.ComparatorInvoiceLineSpecialCode;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.invgen.cust.InvoiceSettingAndModulesReader;
import obvatia.bl.invgen.line.rent.InvoiceLineRentInvoiceEntities;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.bl.pwb.InventoryCategory;
import obvatia.dal.billing.IPDCustomerSpecialCharge;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDTaxDefinition;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.billing.IPDTurnoverGroup;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.customer.IPDProductGroupPerCustomer;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductFinishingMethod;
import obvatia.dal.product.IPDProductGroup;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.pwb.IPDInventoryCategoryProduct;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes the Spring context create a new instance for each lookup, so the product
 * group cache fields below belong to one instance only.
 */
@Scope("prototype")
@Service
public class InvoiceLineUtilityBean implements MethodObject {
    IPDTaxGroup pdTaxGroup;
    IPDSizeDefinition pdSizeDefinition;
    IPDFinishingMethod pdFinishingMethod;
    IPDPlant pdPlant;

    /**
     * Unlike the other helpers, pdPrices is resolved through Main.getBean when the instance is
     * built, so construction needs that context to be available.
     */
    IPricesPDHelper pdPrices = Main.getBean(IPricesPDHelper.class);

    IPDStandardDeliveryLine pdStandardDeliveryLine;
    IPDProductFinishingMethod pdProductFinishingMethod;
    IPDProduct pdProduct;
    IPDProductGroup pdProductGroup;
    IPDInvoiceHeader pdInvoiceHeader;
    IPDTaxDefinition pdTaxDefinition;
    IPDCustomerSpecialCharge pdCustomerSpecialCharge;
    IPDProductGroupPerCustomer pdProductGroupPerCustomer;
    IPDInventoryCategoryProduct pdInventoryCategoryProduct;
    protected ArrayList productGroups = new ArrayList();
    /**
     * Maps a ProductGroup to the ProductGroupPerCustomer that fillPGDescription loaded for it. The
     * key is the group alone, so a cached entry is reused for whatever customer is passed later.
     * Hashtable rejects null keys and values.
     */
    protected Hashtable productGroupsPerCustomer = new Hashtable();

    IPDCountry pdCountry;
    IPDTurnoverGroup pdTurnoverGroup;
    IPDReasonCode pdReasonCode;

    /**
     * Delegates to the price helper for the header's customer and the price type, passing the
     * invoice end date as the reference date and the constant flag true.
     */
    public ArrayList getAllActivePriceLists(InvoiceHeader invoiceHeader, int pricetype) throws ServerArchipelException {
        ArrayList priceLists = pdPrices.getAllActivePriceLists(invoiceHeader.getCustomer(), pricetype, invoiceHeader.getEndDate(), true);
        return priceLists;
    }

    /**
     * Attaches to the line every special charge whose invoice line types include the line's type.
     * For extended lines it also adds the line amount to each attached charge's running total in
     * specChargesAmounts. A null or empty charge list, or a null totals map, sets the line's
     * charges to null.
     */
    public void addSpecialChargesToInvLine(InvoiceLine invoiceLine, ArrayList specialCharges, Map<SpecialCharge, Double> specChargesAmounts) {
        if (specialCharges == null || specialCharges.size() == 0 || specChargesAmounts == null) {
            invoiceLine.setAllSpecialCharges(null);
        } else {
            // Check whether any special charge applies to the invoice line type
            ArrayList<SpecialCharge> specialChargesFiltered = (ArrayList<SpecialCharge>) specialCharges.stream()
                    .filter(p -> p != null && ((SpecialCharge) p).getInvoiceLineTypes() != null &&
                            ((SpecialCharge) p).getInvoiceLineTypes().stream()
                                    .anyMatch(q -> q != null && q.equals(invoiceLine.getInvoiceLineType())))
                    .collect(Collectors.toCollection(ArrayList::new));
            // The filter drops null charges, so only an empty result can occur here. Returning at
            // this point leaves any charge list already set on the line unchanged, unlike the
            // null-clearing branch above.
            if (specialChargesFiltered == null || specialChargesFiltered.isEmpty()) {
                return;
            }
            // A new list replaces whatever the line held, so calling this again for the same line
            // does not duplicate charges on it.
            invoiceLine.setAllSpecialCharges(new ArrayList<>());
            // The loop walks the filtered list: only the charges that match the line type are
            // attached and accumulated.
            Iterator it = specialChargesFiltered.iterator();
            while (it.hasNext()) {
                SpecialCharge specialCharge = (SpecialCharge) it.next();
                invoiceLine.getAllSpecialCharges().add(specialCharge);
                // Only extended lines add to the totals. For example, a charge total of 10.0 and a
                // line amount of 4.5 store 14.5. A charge with no key yet starts from 0.0, so
                // totals work even for charges not seeded by initSpecialChargesAmounts.
                if (invoiceLine.isExtend()) {
                    Double amount = specChargesAmounts.get(specialCharge);
                    if (amount == null) {
                        amount = 0.0;
                    }
                    specChargesAmounts.put(specialCharge, amount + invoiceLine.getAmount());
                }
            }
        }
    }

    /**
     * Resolves the tax group for the given per and id values. It returns null when the invoice
     * line type entry at 18 is absent, when the customer is not taxable, or when the tax
     * definition is not "US" and no taxable country is set. With "US" the customer's own country
     * drives the lookup; otherwise the taxable country held by invoiceEntities does.
     */
    public TaxGroup getTaxGroup(AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator, InvoiceEntities invoiceEntities, Customer customer, int per, long id) throws ServerArchipelException {
        if (invoiceEntities.getInvoiceLineTypes().get(18) == null)
            return null;
        if (!customer.isTaxable())
            return null;
        if (customerInvoiceGenerator.getSettingOrModule().getTaxDefinition().equals("US"))
            return pdTaxGroup.getRelatedTaxGroup(per, id, customer.getCountry().getID());
        else if (invoiceEntities.getTaxableCountry() != null)
            return pdTaxGroup.getRelatedTaxGroup(per, id, invoiceEntities.getTaxableCountry().getID());
        else
            return null;
    }

    /**
     * Passes the size definition to the persistence helper's loadInfo, which works on the same
     * instance the caller holds. The finishing method and product loaders below follow the same
     * pattern.
     */
    public void loadSizeDefinitionFromList(SizeDefinition sizeDefinition) throws ServerArchipelException {
        pdSizeDefinition.loadInfo(sizeDefinition);
    }

    public void loadFinishingMethodFromList(FinishingMethod finishingMethod) throws ServerArchipelException {
        pdFinishingMethod.loadInfo(finishingMethod);
    }

    public void loadProductFromList(Product product) throws ServerArchipelException {
        pdProduct.loadInfo(product);
    }

    /**
     * Picks the description in the customer's language, falling back to the plant language, and
     * clears the language on the description it finds. Nothing is returned, so the only effect is
     * that change on the description object. When neither language has a description, nothing
     * changes.
     */
    public void updateStrDescription(PersistentObjectDesc poDesc, Language customerLanguage, InvoiceEntities invoiceEntities) throws ServerArchipelException {
        DescriptionObject dObj = poDesc.getDescription(customerLanguage);
        if (dObj == null) {
            dObj = poDesc.getDescription(invoiceEntities.getPlantLanguage());
        }
        if (dObj != null) {
            dObj.setLanguage(null);
        }
    }

    /**
     * Returns the index of the product line that has the same wearer employment and whose quantity
     * column maps to lineSeq. A line that also has the given product returns at once. Otherwise
     * the result is the last index matching employment and sequence, or -1. Example: two lines for
     * employment E, both mapping to sequence 3, with products 7 and 9: productID 9 gives 1, and
     * productID 5 also gives 1.
     */
    public int findMatchingLineNumber(InvoiceSettingAndModulesReader settingModule, WearerEmployment wEmp, ArrayList invoiceLines, int lineSeq, long productID) {
        if (invoiceLines == null || invoiceLines.size() == 0) {
            return -1;
        }
        Iterator it = invoiceLines.iterator();
        int index = 0, foundindex = -1;
        while (it.hasNext()) {
            InvoiceLine invoiceLine = (InvoiceLine) it.next();
            if (invoiceLine instanceof InvoiceLineProduct) {
                InvoiceLineProduct invoiceLineProduct = (InvoiceLineProduct) invoiceLine;
                if (invoiceLineProduct.getWearerEmployment() != null && invoiceLineProduct.getWearerEmployment().equals(wEmp)) {
                    // The line's quantity column, cast to int, indexes the setting's
                    // column-to-line-number array, so it must lie within that array's bounds or an
                    // ArrayIndexOutOfBoundsException is thrown.
                    if (settingModule.getLineNoForColumn()[(int) invoiceLineProduct.getInvoiceQtyColumn()] == lineSeq) {
                        if (invoiceLineProduct.getProduct().getID() == productID) {
                            return index;
                        } else {
                            foundindex = index;
                        }
                    }
                }
            }
            // The index advances for every element, non-product lines included, so the returned
            // value is a position in the original list.
            index++;
        }
        return foundindex;
    }

    /**
     * A price of -999.0 marks a price that was not found; it is only logged, with the product,
     * size and finishing method codes, so those three must be non-null when product is. The result
     * decides whether a line is kept: a zero price or zero quantity follows the zero-lines
     * setting. A price of -999.0 is not zero, so it returns true unless the quantity is zero.
     */
    public boolean checkInvoiceLineData(AbstractCustomerInvoiceGenerator customerInvoiceGenerator, Product product, SizeDefinition sizeDefinition,
                                        FinishingMethod finMethod, double price, double billQuantity, String priceType, long customerNumber) {
        if (price == -999.0 && product != null) {
            customerInvoiceGenerator.write_processLOG("\t\tCustomer " + customerNumber + ": " + priceType + " price not found for : " + "Product " + product.getCode() + ", Size " + sizeDefinition.getCode() + ", Finishing Method " + finMethod.getCode() + ", Bill Quantity " + billQuantity);
        }
        if (price == 0.0 || billQuantity == 0.0)
            return customerInvoiceGenerator.getSettingOrModule().isZeroLines();
        else
            return true;
    }

    public ArrayList<StandardDeliveryLine> retrieveStandardDeliveryLines(AbstractCustomerInvoiceGenerator customerInvoiceGenerator, java.sql.Date invoiceDate, ProductListPerCustomer plpc) throws ServerArchipelException {
        // invoiceDate is passed as both the start and the end of the range, so only lines to
        // invoice on that single date are requested. The debug log at level 4 reports 0 for a null
        // result.
        ArrayList<StandardDeliveryLine> standardDeliveryLines = pdStandardDeliveryLine.getSDLToInvoice(plpc.getID(), invoiceDate, invoiceDate);
        customerInvoiceGenerator.write_debugMessage(4, "standardDeliveryLines=" + (standardDeliveryLines == null ? 0 : standardDeliveryLines.size()));
        return standardDeliveryLines;
    }

    public ArrayList<SpecialCharge> retrieveSpecialChargesPerProductFM(AbstractCustomerInvoiceGenerator customerInvoiceGenerator, Customer customer, ProductListPerCustomer plpc) throws ServerArchipelException {
        // With no plpc, getApplicableCharges receives null and returns all of the customer's
        // charges. Otherwise the charges linked to the plpc's product and finishing method are
        // loaded, with 0 and the delivery-per-piece-rent setting as extra arguments, and narrowed
        // to the customer's own charges.
        ArrayList<SpecialCharge> specialCharges = getApplicableCharges(customer, (plpc != null ? pdProductFinishingMethod.loadRelatedSpecialCharges(plpc.getProduct().getID(), plpc.getFinishingMethod().getID(), 0, customerInvoiceGenerator.getSettingOrModule().isSpecialChargeDelPerPieceRent()) : null));
        return specialCharges;
    }

    /**
     * A null specialCharges means no product-specific restriction, so the customer's full list is
     * returned, which itself may be null. Otherwise the result is the product charges that the
     * customer also has, in product-list order, and null replaces an empty result. Example:
     * customer {A,B} and product {B,C} give [B]; product {C} gives null.
     */
    protected ArrayList<SpecialCharge> getApplicableCharges(Customer cust, ArrayList specialCharges) {
        if (specialCharges == null) {
            return cust.getAllSpecialCharges();
        } else {
            if (cust.getAllSpecialCharges() == null || cust.getAllSpecialCharges().size() == 0 || specialCharges.isEmpty()) {
                return null;
            }
            ArrayList<SpecialCharge> applicableCharges = new ArrayList<SpecialCharge>();
            Iterator it = specialCharges.iterator();
            while (it.hasNext()) {
                SpecialCharge specialCharge = (SpecialCharge) it.next();
                if (cust.getAllSpecialCharges().contains(specialCharge)) {
                    applicableCharges.add(specialCharge);
                }
            }
            if (applicableCharges.size() == 0) {
                return null;
            } else {
                return applicableCharges;
            }
        }
    }

    /**
     * Chooses the insurance line subtype and its localized description. Without the ImageCare,
     * EasyCare and BudgetProtection modules, customerGarmentInsurance levels 1 to 7 map to
     * subtypes 19 to 25. Budget protection maps levels 0 to 5 to subtypes 26 to 31. In the
     * remaining case, ImageCare or EasyCare is on and plpcImageCare drives the same 1 to 7
     * mapping. Any other level leaves subtype 0 with the text "Insurance unknown !!!". Example: no
     * modules and level 3 give subtype 21.
     */
    protected InfoForInsuranceLineDTO getInfoForInsurance(InvoiceEntities invoiceEntities, AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator, Language customerLanguage, int customerGarmentInsurance, int plpcImageCare) throws ServerArchipelException {
        int invLineSubType = 0;
        String description = "";
        Map<Integer, InvoiceLineSubType> invoiceLineSubtypeDescriptionHS = invoiceEntities.getInvoiceLineSubtypeDescriptionHS();
        // Map the insurance level to its invoice line subtype
        if (!customerInvoiceGenerator.getSettingOrModule().isModuleImageCare() && !customerInvoiceGenerator.getSettingOrModule().isModuleEasyCare() && !customerInvoiceGenerator.getSettingOrModule().isModuleBudgetProtection()) {
            switch (customerGarmentInsurance) {
                case 1:
                    invLineSubType = 19;
                    description = getInvLineSubTypeDescription(invoiceLineSubtypeDescriptionHS.get(String.valueOf(19)), customerLanguage, invoiceEntities);
                    break;
                case 2:
                    invLineSubType = 20;
                    description = getInvLineSubTypeDescription(invoiceLineSubtypeDescriptionHS.get(String.valueOf(20)), customerLanguage, invoiceEntities);
                    break;
                case 3:
                    invLineSubType = 21;
                    description = getInvLineSubTypeDescription(invoiceLineSubtypeDescriptionHS.get(String.valueOf(21)), customerLanguage, invoiceEntities);
                    break;
                case 4:
                    invLineSubType = 22;
                    description = getInvLineSubTypeDescription(invoiceLineSubtypeDescriptionHS.get(String.valueOf(22)), customerLanguage, invoiceEntities);
                    break;
                case 5:
                    invLineSubType = 23;
                    description = getInvLineSubTypeDescription(invoiceLineSubtypeDescriptionHS.get(String.valueOf(23)), customerLanguage, invoiceEntities);
                    break;
                case 6:
                    invLineSubType = 24;
                    description = getInvLineSubTypeDescription(invoiceLineSubtypeDescriptionHS.get(String.valueOf(24)), customerLanguage, invoiceEntities);
                    break;
                case 7:
                    invLineSubType = 25;
                    description = getInvLineSubTypeDescription(invoiceLineSubtypeDescriptionHS.get(String.valueOf(25)), customerLanguage, invoiceEntities);
                    break;
                default:
                    description = "Insurance unknown !!!";
            }
        } else if (customerInvoiceGenerator.getSettingOrModule().isModuleBudgetProtection()) {
            // Levels 0 to 4 set only the subtype and keep the empty description; only level 5
            // reads a description.
            switch (customerGarmentInsurance) {
                case 0:
                    invLineSubType = 26;
                    break;
                case 1:
                    invLineSubType = 27;
                    break;
                case 2:
                    invLineSubType = 28;
                    break;
                case 3:
                    invLineSubType = 29;
                    break;
                case 4:
                    invLineSubType = 30;
                    break;
                case 5:
                    invLineSubType = 31;
                    description = getInvLineSubTypeDescription(invoiceLineSubtypeDescriptionHS.get(String.valueOf(31)), customerLanguage, invoiceEntities);
                    break;
                default:
                    description = "Insurance unknown !!!";
            }
        } else {
            // This branch is reached when ImageCare or EasyCare is on and budget protection is
            // off, and it reads the plpc's image care level instead of the customer's insurance
            // level.
            switch (plpcImageCare) {
                case 1:
                    invLineSubType = 19;
                    description = getInvLineSubTypeDescription(invoiceLineSubtypeDescriptionHS.get(String.valueOf(19)), customerLanguage, invoiceEntities);
                    break;
                case 2:
                    invLineSubType = 20;
                    description = getInvLineSubTypeDescription(invoiceLineSubtypeDescriptionHS.get(String.valueOf(20)), customerLanguage, invoiceEntities);
                    break;
                case 3:
                    invLineSubType = 21;
                    description = getInvLineSubTypeDescription(invoiceLineSubtypeDescriptionHS.get(String.valueOf(21)), customerLanguage, invoiceEntities);
                    break;
                case 4:
                    invLineSubType = 22;
                    description = getInvLineSubTypeDescription(invoiceLineSubtypeDescriptionHS.get(String.valueOf(22)), customerLanguage, invoiceEntities);
                    break;
                case 5:
                    invLineSubType = 23;
                    description = getInvLineSubTypeDescription(invoiceLineSubtypeDescriptionHS.get(String.valueOf(23)), customerLanguage, invoiceEntities);
                    break;
                case 6:
                    invLineSubType = 24;
                    description = getInvLineSubTypeDescription(invoiceLineSubtypeDescriptionHS.get(String.valueOf(24)), customerLanguage, invoiceEntities);
                    break;
                case 7:
                    invLineSubType = 25;
                    description = getInvLineSubTypeDescription(invoiceLineSubtypeDescriptionHS.get(String.valueOf(25)), customerLanguage, invoiceEntities);
                    break;
                default:
                    description = "Insurance unknown !!!";
            }
        }

        InfoForInsuranceLineDTO infoForInsuranceLine = new InfoForInsuranceLineDTO(invLineSubType, description);

        return infoForInsuranceLine;
    }

    /**
     * Prefers the description in the customer's language, then the plant language, and returns an
     * empty string when neither exists. invLineSubType must not be null, since its description is
     * read at once.
     */
    protected String getInvLineSubTypeDescription(InvoiceLineSubType invLineSubType, Language customerLanguage, InvoiceEntities invoiceEntities) throws ServerArchipelException {
        DescriptionObject dObj = invLineSubType.getDescription(customerLanguage);
        if (dObj == null) {
            dObj = invLineSubType.getDescription(invoiceEntities.getPlantLanguage());
        }
        String description = "";
        if (dObj != null) {
            description = dObj.getDescription();
        }
        return description;
    }

    /**
     * Queries the customer's last invoiced billing date only when the US delivery days setting is
     * on and direct invoice handling charges is set to 1; in every other case it returns null.
     */
    public Date getLastCustomerBillingDate(InvoiceHeader invoiceHeader, InvoiceSettingAndModulesReader settingModule) throws ServerArchipelException {
        Date lastCustomerInvoicedBillingDate = null;
        if (settingModule.isDeliveryDaysUS() && settingModule.getDirectInvoiceHandlingCharges() == 1) {
            lastCustomerInvoicedBillingDate = pdInvoiceHeader.getLastCustomerInvoicedBillingDate(invoiceHeader.getCustomer().getID());
        }
        return lastCustomerInvoicedBillingDate;
    }

    public void loadProductGroupFromList(ProductGroup productGroup) throws ServerArchipelException {
        pdProductGroup.loadInfo(productGroup);
    }

    /**
     * A null type yields null. Otherwise it tries the customer's language, then the plant
     * language, and falls back to the type's factory description when neither has one, so a
     * non-null type always yields that factory text at worst.
     */
    protected String getInvLineDescription(InvoiceLineType invLineType, Language customerLanguage, InvoiceEntities invoiceEntities) throws ServerArchipelException {
        if (invLineType == null) {
            return null;
        }
        DescriptionObject dObj = invLineType.getDescription(customerLanguage);
        if (dObj == null) {
            dObj = invLineType.getDescription(invoiceEntities.getPlantLanguage());
        }
        if (dObj != null) {
            return dObj.getDescription();
        } else {
            return invLineType.getFactoryDescription();
        }
    }

    /**
     * Weighing variant of the line check. The caller passes the zero-lines decision instead of
     * having it read from the settings, and a missing price is written to the warning log rather
     * than the process log. wCategory must be non-null when the price is -999.0.
     */
    public boolean checkInvoiceLineData(AbstractCustomerInvoiceGenerator customerInvoiceGenerator, WeighingCategory wCategory, double price, double billQuantity, boolean zeroLines) {

        if (price == -999.0)
            customerInvoiceGenerator.write_warningLOG("\t\tWeighing price not found for : Weighing category " + wCategory.getCode() + ", Bill Quantity " + billQuantity);
        if (price == 0.0 || billQuantity == 0.0)
            return zeroLines;
        else
            return true;
    }

    /**
     * Builds a new single-entry map per call, keyed by the given states and holding that state's
     * tax groups to suppress, so callers merge results themselves if they need several states.
     */
    public Map<States, ArrayList<TaxGroup>> retrieveSuppressTaxesPerStatePerTaxGroup(States states) throws ServerArchipelException {
        Map<States, ArrayList<TaxGroup>> suppressTaxesPerStatePerTaxGroup = new HashMap<>();
        ArrayList<TaxGroup> suppressPerTaxGroup = pdTaxDefinition.getTaxGroupsToSuppress(states);
        suppressTaxesPerStatePerTaxGroup.put(states, suppressPerTaxGroup);
        return suppressTaxesPerStatePerTaxGroup;
    }

    /**
     * Aggregates the packing note lines that belong to the plpc into the totals returned under the
     * AMOUNTS keys. Each counted or dropped line is removed through the iterator of the list
     * returned by getAllPackingNoteLines, so unmatched lines remain for other plpcs. It then
     * stores per-scheme delivered quantities on the generator's rent invoice entities and reduces
     * the generator's delivery note data. Free quantities are applied per year-week or once,
     * depending on the plpc's free quantity frequency.
     */
    public HashMap<AbstractInvoiceLineGenerator_PLPCbased.AMOUNTS, Double> calculateDeliveredAmount(AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator,
                                                                                          ArrayList<?> deliveryNotes, ProductListPerCustomer plpc) throws ServerArchipelException {
        HashMap<AbstractInvoiceLineGenerator_PLPCbased.AMOUNTS, Double> calculatedAmounts = new HashMap<>();
        double deliveredAmount = 0.0;
        double deliveredAmountCOG = 0.0;
        double replaceAmount = 0.0;
        double replaceAmountLoss = 0.0;
        double autoReplaceAmount = 0.0;
        double deliveredAmountIncludingNoCharge = 0.0;
        double deliveredQtyPerInventory = 0.0;
        long prevDistribPoint = -1, prevProd = -1;
        boolean found = false;
        java.util.Date prevDate = null;
        Iterator<?> it, itDelNoteLines, itSchemes;
        PackingNote deliveryNote;
        // Chargeable quantity per year-week of delivery date; the free-of-charge cap at the end is
        // applied to each entry of this map.
        HashMap<AbstractInvoiceLineGenerator.YearWeek, Integer> htable = new HashMap<AbstractInvoiceLineGenerator.YearWeek, Integer>();
        Integer amount;
        PackingNoteLine delNoteLine;
        PnLinePerDelSchemeNonSee pnldsNonSee;
        PackingNoteLinePerDelScheme pnlds;
        // When true, COG quantities are split out of the regular delivered amount into their own
        // COG total. That happens when the plpc's COG is enabled, given the self-service COG
        // setting, or when its charge-washes-only-for-COG value is 0.
        boolean createWashCOGLine = plpc.isCOGEnabled(customerInvoiceGenerator.getSettingOrModule().isSsCogEnabled()) || plpc.getChargeWashesOnlyForCOG() == 0;
        // Keys combine delivery scheme id and distribution point id as "scheme*point", so scheme
        // 12 at point 5 uses "12*5" and the same scheme at another point is totalled apart.
        HashMap<String, Integer> delAmountsPerScheme = new HashMap<String, Integer>();
        long dsId, dipId;
        if (deliveryNotes != null) {
            it = deliveryNotes.iterator();
            while (it.hasNext()) {
                deliveryNote = (PackingNote) it.next();
                ArrayList<PackingNoteLine> deliveryNoteLines = deliveryNote.getAllPackingNoteLines();
                dipId = deliveryNote.getDistributionPoint().getID();
                if (deliveryNoteLines != null) {
                    itDelNoteLines = deliveryNoteLines.iterator();
                    while (itDelNoteLines.hasNext()) {
                        delNoteLine = (PackingNoteLine) itDelNoteLines.next();
                        if (lineBelongToPLPC(plpc, delNoteLine.getProduct(), delNoteLine.getSizeDefinition(), delNoteLine.getFinishingMethod())) {
                            AbstractInvoiceLineGenerator.YearWeek yw = new AbstractInvoiceLineGenerator.YearWeek(deliveryNote.getDeliveryDate());
                            if (plpc.isDeliverReplaceQty() && customerInvoiceGenerator.getSettingOrModule().isForCompanyPCO()) {
                                // Deduct the replacements to get the real
                                // delivered amount
                                delNoteLine.setDeliveredAmount(delNoteLine.getDeliveredAmount() - delNoteLine.getReplacementQty());
                            }
                            if (plpc.getBillingMethod() == 4 && plpc.getChargeWashesOnlyForCOG() == 4 && deliveryNote.getOrigin() == 4) {
                                // Sales deliveries do not produce a line
                                // for this billing method and COG charging
                                customerInvoiceGenerator.write_debugMessage(5, "Removing line as Sales : DelivNote=" + deliveryNote.getNoteNumber() + ", DelAmt=" + delNoteLine.getDeliveredAmount() + ", ReplAmt=" + delNoteLine.getReplacementQty() + ", AutoReplAmt=" + delNoteLine.getAutoReplacementQty() + (createWashCOGLine ? ", DelAmtCOG=" + delNoteLine.getDeliveredCogQty() + ", NoChargeFirstIssueCOG=" + delNoteLine.getNoChargeFirstIssueCog() : " "));
                                // A sales note under this billing method adds to no total, and the
                                // line is removed like a counted one.
                                itDelNoteLines.remove();
                                continue;
                            }
                            // Chargeable quantity is the delivered amount minus every no-charge
                            // quantity. Example: delivered 10, first issue 2, active season 1, COG
                            // first issue 1 and no pool quantities give 6.
                            int deliveredAmt = delNoteLine.getDeliveredAmount() - delNoteLine.getNoChargeFirstIssue() - delNoteLine.getNoChargeActiveSeason() - delNoteLine.getNoChargeFirstIssueCog() - delNoteLine.getNoChargeGDDeliveryForPool() - delNoteLine.getNoChargeGDDeliveryForPoolCOG();
                            if (createWashCOGLine) {
                                // The COG quantity moves from the regular amount to the COG total,
                                // and its no-charge parts are added back here because they are
                                // subtracted from the COG total instead. Continuing the example
                                // with COG quantity 3: the regular amount becomes 6 - 3 + 1 = 4
                                // and the COG total rises by 3 - 1 = 2, so the two still sum to 6.
                                deliveredAmt = deliveredAmt - delNoteLine.getDeliveredCogQty() + delNoteLine.getNoChargeFirstIssueCog() + delNoteLine.getNoChargeGDDeliveryForPoolCOG();
                                deliveredAmountCOG = deliveredAmountCOG + delNoteLine.getDeliveredCogQty() - delNoteLine.getNoChargeFirstIssueCog() - delNoteLine.getNoChargeGDDeliveryForPoolCOG();
                            }
                            if (htable.containsKey(yw)) {
                                amount = htable.get(yw);
                                htable.put(yw, amount.intValue() + deliveredAmt);
                            } else {
                                htable.put(yw, deliveredAmt);
                            }
                            // Straight even exchange reads the line's delivery schemes; otherwise
                            // the non-see schemes are used. Both add into the same per-scheme map.
                            if (plpc.isStraightEvenExchange()) {
                                if (delNoteLine.getAllDeliverySchemes() != null) {
                                    itSchemes = delNoteLine.getAllDeliverySchemes().iterator();
                                    while (itSchemes.hasNext()) {
                                        pnlds = (PackingNoteLinePerDelScheme) itSchemes.next();
                                        dsId = pnlds.getDeliveryScheme().getID();
                                        if (delAmountsPerScheme.containsKey(dsId + "*" + dipId)) {
                                            amount = delAmountsPerScheme.get(dsId + "*" + dipId);
                                            delAmountsPerScheme.put(dsId + "*" + dipId, amount.intValue() + pnlds.getDeliveredQty());
                                        } else {
                                            delAmountsPerScheme.put(dsId + "*" + dipId, pnlds.getDeliveredQty());
                                        }
                                    }
                                }
                            } else {
                                // prepare InvoiceLineRent
                                // map
                                if (delNoteLine.getAllDeliverySchemesNonSee() != null) {
                                    itSchemes = delNoteLine.getAllDeliverySchemesNonSee().iterator();
                                    while (itSchemes.hasNext()) {
                                        pnldsNonSee = (PnLinePerDelSchemeNonSee) itSchemes.next();
                                        dsId = pnldsNonSee.getDeliveryScheme().getID();
                                        if (delAmountsPerScheme.containsKey(dsId + "*" + dipId)) {
                                            amount = delAmountsPerScheme.get(dsId + "*" + dipId);
                                            delAmountsPerScheme.put(dsId + "*" + dipId, amount.intValue() + pnldsNonSee.getDeliveredQty());
                                        } else {
                                            delAmountsPerScheme.put(dsId + "*" + dipId, pnldsNonSee.getDeliveredQty());
                                        }
                                    }
                                }
                            }
                            deliveredAmount += deliveredAmt;
                            replaceAmount += delNoteLine.getReplacementQty();
                            replaceAmountLoss += delNoteLine.getReplacementLossQty();
                            // Auto replacements are counted once per distribution point and date
                            if (plpc.getSrcMethod() == 2 || plpc.getSrcMethod() == 3) {
                                // Counts the line's auto replacements for the first matched line,
                                // or when the previous note was at another point on another date,
                                // or on the same date at another point. prevDistribPoint and
                                // prevDate describe the previous note. Example: point 5 then point
                                // 6 on the same day counts both; point 5 on two days counts only
                                // the first.
                                if (((prevDistribPoint != dipId) && ABSUtil.compareSQLDates(prevDate, deliveryNote.getDeliveryDate()) != 0) || ((prevDate != null) && ABSUtil.compareSQLDates(prevDate, deliveryNote.getDeliveryDate()) == 0 && (prevDistribPoint != -1 && prevDistribPoint != dipId)) || !found) {
                                    autoReplaceAmount += delNoteLine.getAutoReplacementQty();
                                    found = true;
                                }
                            } else {
                                autoReplaceAmount += delNoteLine.getAutoReplacementQty();
                            }
                            // This raw total keeps the no-charge quantities, but it does reflect
                            // the replacement deduction made above when that applied.
                            deliveredAmountIncludingNoCharge += delNoteLine.getDeliveredAmount();
                            customerInvoiceGenerator.write_debugMessage(5, "DelivNote=" + deliveryNote.getNoteNumber() + ", DelAmt=" + deliveredAmt + ", DelAmtNoCharge=" + (delNoteLine.getDeliveredAmount() - deliveredAmt) + ", ReplAmt=" + delNoteLine.getReplacementQty() + ", AutoReplAmt=" + delNoteLine.getAutoReplacementQty() + (createWashCOGLine ? ", DelAmtCOG=" + delNoteLine.getDeliveredCogQty() + ", NoChargeFirstIssueCOG=" + delNoteLine.getNoChargeFirstIssueCog() : " "));
                            itDelNoteLines.remove();
                        }
                    }
                }
                // Updated after every note, including notes with no matching line, so the auto
                // replacement check always compares with the note just before.
                prevDistribPoint = dipId;
                prevDate = deliveryNote.getDeliveryDate();
            }
            // INVOICELINERENT
            InvoiceLineRentInvoiceEntities iLR_InvoiceEntities = customerInvoiceGenerator.getParam().getiLR_InvoiceEntities();
            if (iLR_InvoiceEntities == null) {
                iLR_InvoiceEntities = Main.getBean(InvoiceLineRentInvoiceEntities.class);
            }
            iLR_InvoiceEntities.setDelAmountsPerScheme(delAmountsPerScheme);
            customerInvoiceGenerator.getParam().setiLR_InvoiceEntities(iLR_InvoiceEntities);
            // Runs after the counted lines have been removed from the notes.
            customerInvoiceGenerator.reduceDataToProcess(CustomerCollection.DELIVERYNOTE, deliveryNotes);
        }
        double amountToMinus = 0.0;
        // With a free quantity frequency of 0, the free quantity is capped per year-week: weeks
        // totalling 5 and 2 with 3 free give 3 + 2 = 5. Any other frequency deducts the free
        // quantity once, giving 3. With no notes the week map is empty, so frequency 0 yields 0.
        if (plpc.getFreeQtyFrequency() == 0) {
            Iterator<Integer> itAmounts = htable.values().iterator();
            while (itAmounts.hasNext()) {
                amount = itAmounts.next();
                amountToMinus += Math.min(amount, plpc.getQtyFreeOfCharge());
            }
        } else {
            amountToMinus = plpc.getQtyFreeOfCharge();
        }
        calculatedAmounts.put(AbstractInvoiceLineGenerator_PLPCbased.AMOUNTS.DELIVEREDAMOUNT, deliveredAmount);
        calculatedAmounts.put(AbstractInvoiceLineGenerator_PLPCbased.AMOUNTS.AUTOREPLACEAMOUNT, autoReplaceAmount);
        calculatedAmounts.put(AbstractInvoiceLineGenerator_PLPCbased.AMOUNTS.DELIVEREDAMOUNTCOG, deliveredAmountCOG);
        calculatedAmounts.put(AbstractInvoiceLineGenerator_PLPCbased.AMOUNTS.REPLACEAMOUNT, replaceAmount);
        calculatedAmounts.put(AbstractInvoiceLineGenerator_PLPCbased.AMOUNTS.REPLACEAMOUNTLOSS, replaceAmountLoss);
        calculatedAmounts.put(AbstractInvoiceLineGenerator_PLPCbased.AMOUNTS.DELIVEREDAMOUNTINCLUDINGNOCHARGE, deliveredAmountIncludingNoCharge);
        calculatedAmounts.put(AbstractInvoiceLineGenerator_PLPCbased.AMOUNTS.DELIVEREDQTYPERINVENTORY, deliveredQtyPerInventory);
        calculatedAmounts.put(AbstractInvoiceLineGenerator_PLPCbased.AMOUNTS.AMOUNTTOMINUS, amountToMinus);
        return calculatedAmounts;
    }

    /**
     * A line belongs to the PLPC when it has the same product, the same size (or the PLPC has the size wild card "*")
     * and the same finishing method
     *
     * @param plpc
     * @param product
     * @param sizeDef
     * @param finMeth
     * @return true if the line belongs to the PLPC
     */
    public boolean lineBelongToPLPC(ProductListPerCustomer plpc, Product product, SizeDefinition sizeDef, FinishingMethod finMeth) {
        // Each missing plpc part gives a non-match instead of an exception, and the null size code
        // check guards the wildcard comparison below.
        if (plpc == null)
            return false;
        if (plpc.getProduct() == null)
            return false;
        if (plpc.getSizeDefinition() == null)
            return false;
        if (plpc.getFinishingMethod() == null)
            return false;
        if (plpc.getSizeDefinition().getCode() == null)
            return false;
        // Example: a plpc with size code "*" matches any size of the same product and finishing
        // method, while a plpc with a specific size needs an equal size definition.
        if (plpc.getProduct().equals(product) && (plpc.getSizeDefinition().equals(sizeDef) || plpc.getSizeDefinition().getCode().equals("*")) && plpc.getFinishingMethod().equals(finMeth))
            return true;
        return false;
    }

    /**
     * Maps each line type's number to the intersection of the customer's special charges and the
     * type's own charges, but only for non-null types that define special charges. Types that
     * define none get no key. The customer's charges must already be loaded, for example by
     * initSpecialChargesAmounts. Two types with the same number leave the later one's entry.
     */
    public Map<Integer, ArrayList<SpecialCharge>> initInvLineTypeSpecialCharges(Customer cu, ArrayList<InvoiceLineType> invoiceLineTypes) throws ServerArchipelException {
        Map<Integer, ArrayList<SpecialCharge>> invLineTypeCustSpecCharges = new HashMap<>();
        Customer customer = cu;
        for (InvoiceLineType invoiceLineType : invoiceLineTypes) {
            if (invoiceLineType == null) {
                continue;
            }
            if (invoiceLineType.isDefineSpecialCharge()) {
                invLineTypeCustSpecCharges.put(invoiceLineType.getType(), PersistentObject.intersect(customer.getAllSpecialCharges(), invoiceLineType.getSpecialCharges()));
            }
        }
        return invLineTypeCustSpecCharges;
    }

    public Map<SpecialCharge, Double> initSpecialChargesAmounts(Customer customer, Date invoiceDate) throws ServerArchipelException {
        // Replaces the customer's special charge list with a fresh load, so later intersections in
        // initInvLineTypeSpecialCharges and getApplicableCharges see this list.
        customer.setAllSpecialCharges(pdCustomerSpecialCharge.loadAll(customer.getID(), false, false, true, true));
        if (customer.getAllSpecialCharges() == null) {
            return null;
        }
        // Seeds a 0.0 total for each loaded charge. addSpecialChargesToInvLine then adds extended
        // line amounts to these totals. The method returns null when nothing was loaded.
        Map<SpecialCharge, Double> specChargesAmounts = new HashMap<>(customer.getAllSpecialCharges().size());
        Iterator<SpecialCharge> it = customer.getAllSpecialCharges().iterator();
        while (it.hasNext()) {
            SpecialCharge specialCharge = it.next();
            specChargesAmounts.put(specialCharge, new Double(0.0));
        }
        return specChargesAmounts;
    }

    public ArrayList<SpecialCharge> getCustomerAllSpecialCharges(Customer customer) throws ServerArchipelException {
        // Same load and flags as initSpecialChargesAmounts, but the result is returned without
        // being stored on the customer.
        return pdCustomerSpecialCharge.loadAll(customer.getID(), false, false, true, true);
    }

    /**
     * Returns false on every call.
     */
    public boolean isWashOrRentCreted() {
        return false;
    }

    public void loadProductGroupPerCustomer(ProductGroupPerCustomer pgpc) throws ServerArchipelException {
        // The flag false matches the call fillPGDescription makes when it loads the same kind of
        // object.
        pdProductGroupPerCustomer.loadInfo(pgpc, false);
    }

    /**
     * Looks up the category only for a capped client invoice customer, a non-empty map and a
     * client category id of 1 or more. The key is "category*useForInvoicing*product", so 4, 1 and
     * 77 give "4*1*77". The result is null otherwise or when no entry exists; invoiceHeader is not
     * read.
     */
    public InventoryCategory getInventoryCategory(Hashtable allInventoryCategory, InvoiceHeader invoiceHeader, long productID, long clientCategoryID, boolean customerIsCappedClientInvoice, int useForInvoicing) throws ServerArchipelException {
        if (allInventoryCategory != null && !allInventoryCategory.isEmpty() && customerIsCappedClientInvoice) {
            if (clientCategoryID >= 1) {
                return (InventoryCategory) allInventoryCategory.get(clientCategoryID + "*" + useForInvoicing + "*" + productID);
            }
        }
        return null;
    }

    /**
     * Collects the distinct end-of-week dates of chargeable packing notes and of client delivery
     * note lines, in order of first appearance. For LLG companies, packing note dates move back
     * one day; client delivery note dates never do. Duplicates are detected with contains, so Date
     * equality decides. The result is empty when both inputs are null or empty.
     */
    protected ArrayList getDistinctEndOfWeeksDeliveryDates(ArrayList deliveryNotes, ArrayList cDeliveryNoteLines, InvoiceSettingAndModulesReader settingModule) {
        Date endOfWeek;
        ArrayList deliveryDates = new ArrayList();
        if (deliveryNotes != null && deliveryNotes.size() >= 1) {
            boolean forCompanyLLG = settingModule.isForCompanyLLG();
            Iterator itDNotes = deliveryNotes.iterator();
            while (itDNotes.hasNext()) {
                PackingNote pn = (PackingNote) itDNotes.next();
                // Notes with a free-of-charge reason contribute no date.
                if (pn.getFreeOfChargeReason() == null) {
                    endOfWeek = ABSUtil.getDateLastDayOfWeek(pn.getDeliveryDate());
                    if (forCompanyLLG) {
                        endOfWeek = ABSUtil.getDatePlusDays(endOfWeek, -1);
                    }
                    if (!deliveryDates.contains(endOfWeek)) {
                        deliveryDates.add(endOfWeek);
                    }
                }
            }
        }
        if (cDeliveryNoteLines != null && cDeliveryNoteLines.size() >= 1) {
            Iterator itCDNotes = cDeliveryNoteLines.iterator();
            while (itCDNotes.hasNext()) {
                ClientDeliveryNoteLine pn = (ClientDeliveryNoteLine) itCDNotes.next();
                endOfWeek = ABSUtil.getDateLastDayOfWeek(pn.getClientDeliveryNote().getDeliveryDate());
                if (!deliveryDates.contains(endOfWeek)) {
                    deliveryDates.add(endOfWeek);
                }
            }
        } else {
            return deliveryDates;
        }
        return deliveryDates;
    }

    /**
     * Fills allActiveRENTPricesPerDateForSize with one price per date of
     * allActivePriceListsPerDate, after converting each date with getLastDayOfWeek and the LLG
     * one-day shift. It also sets the plpc's current price. One price is used for every date when
     * the determination method is 0, the frequency is 115, or the frequency is 0 without direct
     * invoicing of all services. Otherwise each date gets its own price from all prices found.
     */
    public void buildPricesPerDate(InvoiceSettingAndModulesReader settingOrModuleReader, long invFrequencyID, ProductListPerCustomer plpc,
                                   InvoiceHeader invoiceHeader, int priceListType, HashMap allActivePriceListsPerDate,
                                   HashMap allActiveRENTPricesPerDateForSize, boolean directInvoiceAllServices) throws ServerArchipelException {
        // A null map returns before the billing method is changed, so the plpc is left untouched.
        if (allActivePriceListsPerDate == null)
            return;
        boolean hasBDE = settingOrModuleReader.hasModule("BDE");
        boolean hasBM2Excess = settingOrModuleReader.hasModule("BM2EXCESS");
        int invoicePriceDeterminationMethod = settingOrModuleReader.getInvoicePriceDeterminationMethod();
        boolean forCompanyLLG = settingOrModuleReader.isForCompanyLLG();
        boolean hasInvoiceSubscriptions = settingOrModuleReader.isHasInvoiceSubscriptions();
        int savBillingMethod = plpc.getBillingMethod();
        // The billing method is temporarily replaced and restored at the end
        if (savBillingMethod == 0) {
            // Billing method 0 is treated as 3 during every lookup below, including the checks in
            // getLastDayOfWeek. The restore at the end runs only on normal completion; a
            // ServerArchipelException from a lookup leaves 3 on the plpc.
            plpc.setBillingMethod(3);
        }
        if (invoicePriceDeterminationMethod == 0 || invFrequencyID == 115 || (invFrequencyID == 0 && !directInvoiceAllServices)) {
            // One price, taken from the earliest date, for all dates
            double price = -999.0;
            ArrayList allActivePriceListsPerDateKey = new ArrayList(allActivePriceListsPerDate.keySet());
            // Sorting makes the first key the earliest date. That key is converted before the
            // lookup, so when the converted date is not itself a key, no price lists are found and
            // the price stays -999.0.
            Collections.sort(allActivePriceListsPerDateKey);
            Iterator itP = allActivePriceListsPerDateKey.iterator();
            if (itP.hasNext()) {
                Date date = getLastDayOfWeek(invoiceHeader.getNextPeriodStartDate(), invFrequencyID, plpc, (Date) itP.next(), hasBDE, directInvoiceAllServices);
                if (forCompanyLLG) {
                    date = ABSUtil.getDatePlusDays(date, -1);
                }
                ArrayList priceLists = (ArrayList) allActivePriceListsPerDate.get(date);
                GenericPrice gPrice = null;
                if (priceLists != null) {
                    // Merchandise type 2 with billing method 1, changes per week and price list
                    // type 2 uses the changes-per-week lookup for the invoice end date. Every
                    // other case searches that date's price lists. Both paths set the plpc's
                    // current price, even to null.
                    if (plpc.getProduct().getTypeOfMerchandise() == 2
                            && plpc.getBillingMethod() == 1
                            && plpc.isChangesPerWeek() && priceListType == 2) {
                        gPrice = pdPrices.findChangesPerWeekPrice(priceListType, plpc.getNumberWashesSpecialTreatment(),
                                invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(),
                                plpc.getFinishingMethod().getID(), invoiceHeader.getEndDate(), true);
                        plpc.setCurrentPrice(priceListType, gPrice);
                    } else {
                        gPrice = pdPrices.findPrice(priceListType, priceLists, plpc, invoiceHeader.getEndDate(), true);
                        plpc.setCurrentPrice(priceListType, gPrice);
                    }
                }
                if (gPrice != null) {
                    price = gPrice.getPrice();
                    // Only invoice frequency 115 with price list type 2 converts the price, using
                    // the fixed coefficient 4.33 and the rules of transformInMonthlyPrice.
                    if (invoiceHeader.getInvoiceFrequency().getID() == 115 && priceListType == 2) {
                        price = transformInMonthlyPrice(price, invoiceHeader, 4.33, hasBM2Excess, settingOrModuleReader.getCoefficientCalculationSS());
                    }
                }
            }
            // Every converted date receives the same price, including -999.0 when none was found.
            itP = allActivePriceListsPerDate.keySet().iterator();
            while (itP.hasNext()) {
                Date date = getLastDayOfWeek(invoiceHeader.getNextPeriodStartDate(), invFrequencyID, plpc, (Date) itP.next(), hasBDE, directInvoiceAllServices);
                if (forCompanyLLG) {
                    date = ABSUtil.getDatePlusDays(date, -1);
                }
                allActiveRENTPricesPerDateForSize.put(date, price);
            }
        } else {
            GenericPrice gPrice = null;
            Date date = null;
            ArrayList priceLists = null;
            ArrayList pl = null;
            PriceListPerCustomer pc = null;
            Iterator itP = allActivePriceListsPerDate.keySet().iterator();
            // Collect the distinct price lists of all dates
            while (itP.hasNext()) {
                // Determination method 2 with price list type 1 or 4 uses the map's dates as they
                // are; all other cases convert them. The same rule is repeated in the second loop
                // below so that both loops compute the same dates.
                if (invoicePriceDeterminationMethod == 2 && (priceListType == 1 || priceListType == 4)) {
                    date = (Date) itP.next();
                } else {
                    date = getLastDayOfWeek(invoiceHeader.getNextPeriodStartDate(), invFrequencyID, plpc, (Date) itP.next(), hasBDE, directInvoiceAllServices);
                    if (forCompanyLLG) {
                        date = ABSUtil.getDatePlusDays(date, -1);
                    }
                }
                pl = (ArrayList) allActivePriceListsPerDate.get(date);
                if (pl != null && pl.size() > 0) {
                    if (priceLists == null) {
                        priceLists = new ArrayList();
                    }
                    Iterator it = pl.iterator();
                    while (it.hasNext()) {
                        pc = (PriceListPerCustomer) it.next();
                        if (!priceLists.contains(pc)) {
                            priceLists.add(pc);
                        }
                    }
                }
            }
            ArrayList foundPrices = null;
            if (priceLists != null) {
                // The distinct lists are ordered with PriceListsComparator before the search. The
                // changes-per-week lookup here covers the whole invoice range instead of one date.
                Collections.sort(priceLists, new AbstractInvoiceLineGenerator.PriceListsComparator());
                if (plpc.getProduct().getTypeOfMerchandise() == 2
                        && plpc.getBillingMethod() == 1
                        && plpc.isChangesPerWeek() && priceListType == 2) {
                    foundPrices = pdPrices.findChangesPerWeekPrice(priceListType, plpc.getNumberWashesSpecialTreatment(),
                            invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(),
                            plpc.getFinishingMethod().getID(), invoiceHeader.getStartDate(), invoiceHeader.getEndDate(), true);
                } else {
                    // With invoice subscriptions, a next period end date, and a plpc that becomes
                    // active after the invoice end date, the search extends to the next period's
                    // end.
                    Date endDateForPriceDetermination = hasInvoiceSubscriptions &&
                            invoiceHeader.getNextPeriodEndDate() != null &&
                            ABSUtil.compareSQLDates(plpc.getDateActive(), invoiceHeader.getEndDate()) > 0 ?
                            invoiceHeader.getNextPeriodEndDate() : invoiceHeader.getEndDate();
                    foundPrices = pdPrices.findAllPrices(priceListType, priceLists, plpc, invoiceHeader.getStartDate(),
                            endDateForPriceDetermination, true);
                }
            }
            if (foundPrices != null && foundPrices.size() > 0) {
                itP = allActivePriceListsPerDate.keySet().iterator();
                boolean found = false;
                Date maxDate = null, dummyDate = null, gPriceDate = null;
                while (itP.hasNext()) {
                    if (invoicePriceDeterminationMethod == 2 && (priceListType == 1 || priceListType == 4)) {
                        date = (Date) itP.next();
                    } else {
                        date = getLastDayOfWeek(invoiceHeader.getNextPeriodStartDate(), invFrequencyID, plpc, (Date) itP.next(), hasBDE, directInvoiceAllServices);
                        if (forCompanyLLG) {
                            date = ABSUtil.getDatePlusDays(date, -1);
                        }
                    }
                    Iterator it = foundPrices.iterator();
                    dummyDate = null;
                    if (maxDate == null) {
                        maxDate = date;
                    }
                    // Priority restarts at 100 for each date, and every date scans the full list
                    // of found prices.
                    int priority = 100;
                    boolean priceAddedToActivePricesPerDate = false;
                    while (it.hasNext()) {
                        gPrice = (GenericPrice) it.next();
                        if (gPrice == null) {
                            continue;
                        }
                        // Until a price has been written for this date, priority follows each
                        // price in turn, so the first candidate always qualifies. After that, it
                        // only drops to lower values, so prices with a higher priority value are
                        // ignored.
                        if (priority > gPrice.getPriority() || !priceAddedToActivePricesPerDate) {
                            priority = gPrice.getPriority();
                        }
                        if (priority == gPrice.getPriority()) {
                            if (invoicePriceDeterminationMethod == 2 && (priceListType == 1 || priceListType == 4)) {
                                gPriceDate = gPrice.getStartDate();
                            } else {
                                // directInvoiceAllServices is passed, as in the other calls.
                                gPriceDate = getLastDayOfWeek(invoiceHeader.getNextPeriodStartDate(), invFrequencyID, plpc, gPrice.getStartDate(), hasBDE, directInvoiceAllServices);
                            }
                            if (forCompanyLLG) {
                                gPriceDate = ABSUtil.getDatePlusDays(gPriceDate, -1);
                            }
                            // Skip prices starting after this date or not newer than the price already taken
                            if ((ABSUtil.compareSQLDates(gPriceDate, date) > 0 && ABSUtil.compareSQLDates(date, invoiceHeader.getStartDate()) >= 0) || (dummyDate != null && ABSUtil.compareSQLDates(dummyDate, gPriceDate) >= 0 && ABSUtil.compareSQLDates(date, invoiceHeader.getStartDate()) >= 0)) {
                                continue;
                            }
                            // For dates on or after the invoice start, a price starting after the
                            // date is skipped, and so is one not newer than the price last
                            // written. This keeps the newest price not after the date in either
                            // iteration order: week 1 and week 2 prices for a week 3 date keep the
                            // week 2 price. Earlier dates simply keep the last price written.
                            allActiveRENTPricesPerDateForSize.put(date, gPrice.getPrice());

                            priceAddedToActivePricesPerDate = true;
                            dummyDate = gPriceDate;
                            // Map key order is unspecified, so the current price is moved only
                            // when this date is at least the latest date seen. The plpc ends with
                            // the price last written for the greatest date.
                            if (ABSUtil.compareSQLDates(maxDate, date) <= 0) {
                                plpc.setCurrentPrice(priceListType, gPrice);
                                maxDate = date;
                            }
                        }
                    }
                    if (!allActiveRENTPricesPerDateForSize.containsKey(date)) {
                        // A date with no qualifying price gets the -999.0 not-found marker, which
                        // checkInvoiceLineData logs as a missing price.
                        allActiveRENTPricesPerDateForSize.put(date, -999.0);
                    }
                }
            } else {
                // With no prices found, the current price is cleared and the output map gets no
                // entries from this call.
                plpc.setCurrentPrice(priceListType, null);
            }
        }

        plpc.setBillingMethod(savBillingMethod);
    }

    /**
     * Returns the price unchanged for the -999.0 marker, with the BM2EXCESS module, or when
     * coefficientCalculationSS is 1. Otherwise it multiplies by the coefficient and rounds to the
     * currency's decimals: 10.0 × 4.33 gives 43.3 at two decimals. getCoefficientCalculation
     * applies its coefficient only when coefficientCalculationSS is 1, so the two methods never
     * both apply one.
     */
    public double transformInMonthlyPrice(double weeklyPrice, InvoiceHeader invoiceHeader, double coefficient, boolean hasBM2Excess, int coefficientCalculationSS) {
        if (weeklyPrice == -999.0 || hasBM2Excess || coefficientCalculationSS == 1) {
            return weeklyPrice;
        }
        double monthlyPrice = weeklyPrice * coefficient;
        return ABSUtil.round(monthlyPrice, invoiceHeader.getCurrency().getDecimals());
    }

    /**
     * Keeps the given date when the BDE module is on, there is no next period start, the frequency
     * is nonzero or all services are invoiced directly, and the plpc either uses billing method 1
     * without changes per week or billing method 3 with inventory billing type 0 or 1. Every other
     * case maps the date to the last day of its week.
     */
    private Date getLastDayOfWeek(Date invNextPeriodStartDate, long invFrequencyID, ProductListPerCustomer plpc, Date givenDate, boolean hasBDE, boolean directInvoiceAllServices) {
        Date date = null;
        if (hasBDE && invNextPeriodStartDate == null && (invFrequencyID != 0 || directInvoiceAllServices) && ((plpc.getBillingMethod() == 1 && !plpc
                .isChangesPerWeek()) || (plpc.getBillingMethod() == 3 && (plpc
                .getInventoryBillingType() == 1 || plpc
                .getInventoryBillingType() == 0)))) {
            date = givenDate;
        } else {
            date = ABSUtil.getDateLastDayOfWeek(givenDate);
        }
        return date;
    }

    /**
     * Uses the cached per-customer group data or loads it. A NoDataFoundException leaves nothing
     * in the cache, so the next call tries the load again, and other exceptions propagate. A
     * custom code replaces the group's code and adds the custom description under the language
     * marker 'X'. Without one, the group is filled from the entities' list and its description is
     * resolved as in updateStrDescription. The group is changed in place.
     */
    protected void fillPGDescription(Customer c, ProductGroup pg, InvoiceEntities invoiceEntities) throws ServerArchipelException {
        ProductGroupPerCustomer pgpc = null;
        if (productGroupsPerCustomer.containsKey(pg)) {
            pgpc = (ProductGroupPerCustomer) productGroupsPerCustomer
                    .get(pg);
        } else {
            pgpc = new ProductGroupPerCustomer();
            pgpc.setCustomer(c);
            pgpc.setProductGroup(pg);
            try {
                pdProductGroupPerCustomer.loadInfo(pgpc, false);
                productGroupsPerCustomer.put(pg, pgpc);
            } catch (NoDataFoundException ndfe) {
                pgpc = null;
            }
        }
        if (pgpc == null || pgpc.getCustomCode() == null) {
            invoiceEntities.getProductGroupFromList(pg);
            updateStrDescription(pg, c.getLanguage(), invoiceEntities);
        } else {
            pg.setCode(pgpc.getCustomCode());
            pg.addDescription(new DescriptionObject('X', null, pgpc.getCustomDescription()));
        }
    }

    public TurnoverGroup getTurnoverGroupForInvoiceLineSubType(int invoiceLineType, int invoiceLineSubType) throws ServerArchipelException {
        return pdTurnoverGroup.getTurnoverGroupForInvoiceLineSubType(invoiceLineType, invoiceLineSubType);
    }

    /**
     * Places all product lines first and then all other lines, each group ordered by
     * ComparatorInvoiceLineSpecialCode with the entities' line sequences. Collections.sort is
     * stable, so lines the comparator treats as equal keep their order. The header receives the
     * new list.
     */
    private void sortInvoiceLines(InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities) throws ServerArchipelException {
        if (invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().size() == 0) {
            return;
        }
        // Product lines first, then all other lines
        ArrayList<InvoiceLine> linesPreOrdered1 = new ArrayList<>();
        ArrayList<InvoiceLine> linesPreOrdered2 = new ArrayList<>();
        for (InvoiceLine lineCrt : invoiceHeader.getInvoiceLines()) {
            if (lineCrt instanceof InvoiceLineProduct) {
                linesPreOrdered1.add(lineCrt);
            } else {
                linesPreOrdered2.add(lineCrt);
            }
        }
        Map<Integer, Integer> invoiceLineSequences = invoiceEntities.getInvoiceLineSequences();
        Collections.sort(linesPreOrdered1, new ComparatorInvoiceLineSpecialCode(invoiceLineSequences, null));
        Collections.sort(linesPreOrdered2, new ComparatorInvoiceLineSpecialCode(invoiceLineSequences, null));
        linesPreOrdered1.addAll(linesPreOrdered2);
        invoiceHeader.setInvoiceLines(linesPreOrdered1);
    }

    /**
     * Returns 1 unless the header is non-null, the line type is 1 and coefficientCalculationSS is
     * 1. In that case frequency 112 gives the customer's contract coefficient, 115 gives 4.33, and
     * any other frequency gives 1. Example: frequency 115 gives 4.33 with coefficientCalculationSS
     * 1 and 1 with coefficientCalculationSS 0.
     */
    public double getCoefficientCalculation(InvoiceHeader invoiceHeader, int invoiceLineType, int coefficientCalculationSS) {
        double coeff = 1;
        if (invoiceHeader == null || invoiceLineType != 1) {
            return coeff;
        }
        if (invoiceHeader.getInvoiceFrequency().getID() == 112) {
            coeff = invoiceHeader.getCustomer().getContractCoefficient();
        } else if (invoiceHeader.getInvoiceFrequency().getID() == 115) {
            coeff = 4.33;

        }
        coeff = coefficientCalculationSS == 1 ? coeff : 1;
        return coeff;
    }

    /**
     * Returns the reason codes that the persistence helper selects for the given criteria.
     */
    public ArrayList<ReasonCode> getAllReasonCodes(SelectionCriteria sc) throws ServerArchipelException {
        return pdReasonCode.getCollection(sc);
    }
}
