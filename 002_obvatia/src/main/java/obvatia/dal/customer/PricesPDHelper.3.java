package obvatia.dal.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.billing.CustomerSpecialCharge;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.plant.Plant;
import obvatia.bl.pwb.ResidentialRent;
import obvatia.bl.scan.IssueHistory;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each injection its own instance, so the per-call state in plantProcess,
 * hasUnderUse and hasChargeSpecialSize is not shared between callers.
 */
@Service
@Scope("prototype")
public class PricesPDHelper implements IPricesPDHelper, MethodObject {

    ABSResourceBundle resServer = null;
    private PlantProcess plantProcess;
    private boolean hasUnderUse;
    private boolean hasChargeSpecialSize;

    @Override
    public ArrayList findWashPrices(ProductListPerCustomer po, Date date) throws ServerArchipelException {
        // Returns null, not an empty list, when wash pricing does not apply, so callers must check
        // for null.
        if (!isPriceApplicable(1, po)) {
            return null;
        }
        Customer customer = new Customer(po.getCustomerID());
        // Price type 1 is wash. The list is passed in the order it comes back, and each entry's
        // priority is copied onto the prices it yields.
        ArrayList priceLists = getAllActivePriceLists(customer, 1, date, true);

        return findWashPrices(priceLists, po, date);
    }

    @Override
    public ArrayList findWashPrices(ArrayList priceLists, ProductListPerCustomer po, Date date) throws ServerArchipelException {
        // Null or empty lists give null, while a non-empty list that matches nothing gives an
        // empty list, so callers can tell the two cases apart.
        if ((priceLists == null) || (priceLists.size() == 0)) {
            return null;
        }

        if (!isPriceApplicable(1, po)) {
            return null;
        }

        // Wash prices are only collected for product lines with COG enabled. Other lines return
        // null even when price type 1 applies.
        if (!po.isCOGEnabled(hasSsCogEnabled())) {
            return null;
        }

        // Every price list is visited, and results build up in the one list passed through each
        // call. A list with no general price list is the customer's own, and one with a general
        // price list uses that list's prices.
        Iterator it = priceLists.iterator();
        ArrayList prices = new ArrayList<>();
        while (it.hasNext()) {
            PriceListPerCustomer pl = (PriceListPerCustomer) it.next();

            if (pl.getGeneralPriceList() == null) {
                prices = findCustomerWashPrices(po, date, pl.getPriority(), prices);
            } else {
                prices = findGeneralWashPrices(pl.getGeneralPriceList(), po, date, pl.getPriority(), prices);
            }
        }
        return prices;
    }

    @Override
    public GenericPrice findInsurancePrice(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, boolean hasImageCare) throws ServerArchipelException {
        Customer customer = new Customer(customerID);
        ArrayList priceLists = getAllActivePriceLists(customer, 9, date, true);

        if ((priceLists == null) || (priceLists.size() == 0)) {
            return null;
        }
        Iterator it = priceLists.iterator();
        while (it.hasNext()) {
            PriceListPerCustomer pl = (PriceListPerCustomer) it.next();
            GenericPrice insurancePrice = null;
            if (pl.getGeneralPriceList() == null) {
                // For customer-specific lists, image care, then easy care, then plain customer
                // insurance pricing is tried in that order of precedence. If none of these is
                // configured, the list gives no price and the next list is checked.
                if (hasImageCare) {
                    insurancePrice = findImageCarePrice(customerID, productID, sizeDefinitionID, date);
                    if (insurancePrice == null) {
                        insurancePrice = findImageCarePrice(customerID, productID, getSpecialSizeStarID(), date);
                    }
                } else if (hasEasyCare()) {

                    insurancePrice = findEasyCarePrice(customerID, productID, sizeDefinitionID, finishingMethodID, date);
                    if (insurancePrice == null) {
                        insurancePrice = findEasyCarePrice(customerID, productID, getSpecialSizeStarID(), finishingMethodID, date);
                    }

                } else if (hasCustomerInsurancePriceProduct()) {
                    insurancePrice = findPLPCInsurancePrice(customerID, productID, sizeDefinitionID, finishingMethodID, date);
                    if (insurancePrice == null) {
                        insurancePrice = findPLPCInsurancePrice(customerID, productID, getSpecialSizeStarID(), finishingMethodID, date);
                    }
                }


            } else {
                // General lists are searched by customer and product IDs, not by the general price
                // list itself, so every general list entry runs the same lookup.
                insurancePrice = findGeneralInsurancePrice(customerID, productID, sizeDefinitionID, finishingMethodID, date);
                if (insurancePrice == null) {
                    insurancePrice = findGeneralInsurancePrice(customerID, productID, getSpecialSizeStarID(), finishingMethodID, date);
                }
            }
            if (insurancePrice != null) {
                insurancePrice.setPriority(pl.getPriority());
                return insurancePrice;
            }
        }
        return null;
    }

    @Override
    public GenericPrice findBudgetProtectionPrice(long customerID, long productID, long sizeDefinitionID, int priceComponent, Date date) throws ServerArchipelException {
        Customer customer = new Customer(customerID);
        ArrayList priceLists = getAllActivePriceLists(customer, 9, date, true);

        if ((priceLists == null) || priceLists.isEmpty()) {
            return null;
        }
        Iterator it = priceLists.iterator();
        while (it.hasNext()) {
            PriceListPerCustomer pl = (PriceListPerCustomer) it.next();
            GenericPrice budgetProtectionPrice = null;
            if (pl.getGeneralPriceList() == null) {
                budgetProtectionPrice = findCustomerBudgetProtectionPrice(customerID, productID, sizeDefinitionID, priceComponent, date);
            } else {
                budgetProtectionPrice = findGeneralBudgetProtectionPrice(customerID, productID, sizeDefinitionID, priceComponent, date);
                if (budgetProtectionPrice == null) {
                    budgetProtectionPrice = findGeneralBudgetProtectionPrice(customerID, productID, getSpecialSizeStarID(), priceComponent, date);
                }
            }
            if (budgetProtectionPrice != null) {
                budgetProtectionPrice.setPriority(pl.getPriority());
                return budgetProtectionPrice;
            }
        }
        return null;
    }

    /**
     * Decides whether a price type applies to the given object by its runtime class. Entity types
     * with a fixed price type (9, 10, 106, 12) accept only that number. Weighing categories accept
     * only type 5. Any other class, including null, gives false.
     */
    private boolean isPriceApplicable(int priceType, PersistentObject po) {

        boolean ssChargeWashChgWeek = false;
        try {
            // When no plant process is set, the plant comes from the current session's business
            // unit, so this depends on a session being bound to the calling thread.
            Plant plant = plantProcess == null ? getSession().getCurrentBusinessUnit().getPlant() : plantProcess.getPlant();
            // A failed settings lookup is only logged and leaves the flag false, so
            // wash-change-per-week pricing is then treated as off rather than stopping the price
            // search.
            ssChargeWashChgWeek = AppServer.getInstance().getBooleanSettingValue(plant, "CHARGEWASHCHG/WEEK");
        } catch (Exception ex) {
            // resServer starts as null and is never assigned here; if nothing sets it before this
            // catch runs, building the log message throws a NullPointerException that escapes the
            // catch.
            ExceptionHandlerServer.handleWithLogOnly(ex, resServer.getString("Prices"));
        }
        if (po instanceof WeighingCategoryPerCustomer) {
            if (priceType != 5) {
                return false;
            }
            WeighingCategoryPerCustomer wcpc = (WeighingCategoryPerCustomer) po;
            return wcpc.isPriceApplicable(priceType, hasUnderUse(), hasSsCogEnabled());
        } else if (po instanceof ProductListPerCustomer) {
            ProductListPerCustomer plpc = (ProductListPerCustomer) po;
            // For product lines, the weekly wash-change setting counts as COG being enabled.
            // Weighing categories and emblems get only the plain COG setting.
            return plpc.isPriceApplicable(priceType, hasUnderUse(), hasSsCogEnabled() || ssChargeWashChgWeek);
        } else if (po instanceof EmblemTemplateLine) {
            EmblemTemplateLine etl = (EmblemTemplateLine) po;
            return etl.isPriceApplicable(priceType, hasUnderUse(), hasSsCogEnabled());
        } else if (po instanceof EmblemTemplate) {
            EmblemTemplate etl = (EmblemTemplate) po;
            return etl.isPriceApplicable(priceType, hasUnderUse(), hasSsCogEnabled());
        } else if (po instanceof CustomerProdSizeFM) {
            if (priceType != 9) {
                return false;
            }
            return true;
        } else if (po instanceof CustomerSpecialCharge) {
            if (priceType != 10) {
                return false;
            }
            return true;

        } else if (po instanceof ResidentialRent) {
            if (priceType != 106) {
                return false;
            }
            return true;
        } else if (po instanceof IssueHistory) {
            if (priceType != 12) {
                return false;
            }
            return true;
        }
        return false;
    }

    private Session getSession() {
        return AppServer.getCurrentSession();
    }

    private ArrayList findCustomerPrice(int priceType, PersistentObject po, Date date, Date endDate) throws ServerArchipelException {
        return findCustomerPrice(priceType, po, date, true, endDate);
    }

    @Override
    public ArrayList findCustomerPrice(int priceType, PersistentObject po, Date date, boolean searchAny, Date endDate) throws ServerArchipelException {
        // Returns a list of candidate prices for the range from date to endDate. Unknown price
        // types give null.
        switch (priceType) {
            case 1: {
                ProductListPerCustomer plpc = (ProductListPerCustomer) po;
                int priceType1 = 1;
                // A product line with COG enabled but LOG disabled is priced under internal wash
                // type 2 instead of 1.
                if (plpc.isCOGEnabled(hasSsCogEnabled()) && !plpc.isLOGEnabled()) {
                    priceType1 = 2;
                }
                return findCustomerWashPriceDiscount(plpc, date, true, true, searchAny, priceType1, endDate);
            }
            case 2: {
                return findCustomerRentPriceDiscount((ProductListPerCustomer) po, date, true, true, searchAny, endDate);
            }
            case 3: {
                return findCustomerReplacementSalesPrice((ProductListPerCustomer) po, date, true, true, searchAny, endDate);
            }
            // Types 3 and 4 share one lookup; the third argument, true for replacement and false
            // for sales, picks between them.
            case 4: {
                return findCustomerReplacementSalesPrice((ProductListPerCustomer) po, date, false, true, searchAny, endDate);
            }
            case 5: {
                return findCustomerWeightPriceDiscount((WeighingCategoryPerCustomer) po, date, true, endDate);
            }
            case 7: {
                return findCustomerEmblemPrice((EmblemTemplateLine) po, date, endDate);
            }
            case 8: {
                return findCustomerEmblemTemplatePrice((EmblemTemplate) po, date, endDate);
            }
            case 9: {
                return findCustomerImageCarePrice((ProductListPerCustomer) po, date, true, true, endDate);
            }

        }
        return null;
    }

    @Override
    public GenericPrice findCustomerPrice(int priceType, PersistentObject po, Date date) throws ServerArchipelException {
        return findCustomerPrice(priceType, po, date, false, false);
    }

    @Override
    public GenericPrice findCustomerPrice(int priceType, PersistentObject po, Date date, boolean exactMatchPLPC, boolean orderStartDateDesc) throws ServerArchipelException {
        return findCustomerPrice(priceType, po, date, exactMatchPLPC, orderStartDateDesc, false);
    }

    /**
     * Single-price form. It returns null for unknown types and for type 9 when no insurance scheme
     * applies.
     */
    public GenericPrice findCustomerPrice(int priceType, PersistentObject po, Date date, boolean exactMatchPLPC, boolean orderStartDateDesc, boolean exactMatchStartDate) throws ServerArchipelException {
        long customerID;
        long productID;
        long sizeDefinitionID;
        long finishingMethodID;
        switch (priceType) {
            case 1: {
                ProductListPerCustomer plpc = (ProductListPerCustomer) po;
                int priceType1 = 1;
                if (plpc.isCOGEnabled(hasSsCogEnabled()) && !plpc.isLOGEnabled()) {
                    priceType1 = 2;
                }
                // The first try uses type 1 unless COG is on without LOG. If nothing is found, the
                // retry uses type 2 whenever COG is on, so a line with both COG and LOG falls back
                // from 1 to 2. Otherwise the retry repeats the same query.
                GenericPrice gp = (GenericPrice) findCustomerWashPriceDiscount(plpc, date, true, true, true, priceType1, exactMatchPLPC);
                if (gp != null) {
                    return gp;
                }

                // no price found: retry with the COG price type when COG is enabled
                if (plpc.isCOGEnabled(hasSsCogEnabled())) {
                    priceType1 = 2;
                }
                return (GenericPrice) findCustomerWashPriceDiscount(plpc, date, true, true, true, priceType1, exactMatchPLPC);
            }
            case 2: {
                // Special-size rent pricing applies only when both the helper flag and the
                // customer's setting allow it; otherwise the normal rent price with its match
                // options is used.
                if (hasChargeSpecialSize() && shouldChargeSpecialRentPrice(((ProductListPerCustomer) po).getCustomerID())) {
                    return findCustomerRentPriceBySizeBillingGroup((ProductListPerCustomer) po, date, exactMatchPLPC, orderStartDateDesc, exactMatchStartDate);
                }
                return (GenericPrice) findCustomerRentPriceDiscount((ProductListPerCustomer) po, date, true, true, true, exactMatchPLPC, orderStartDateDesc, exactMatchStartDate);
            }
            case 3: {
                // This branch takes the customer ID through getCustomer(), while the rent branch
                // uses getCustomerID(); a line without a loaded customer would fail here.
                if (hasChargeSpecialSize() && shouldChargeSpecialReplacementPrice(((ProductListPerCustomer) po).getCustomer().getID())) {
                    return findCustomerReplacementSalesPriceBySizeBillingGroup((ProductListPerCustomer) po, date, true, true, true);
                }
                return findCustomerReplacementSalesPrice((ProductListPerCustomer) po, date, true);
            }
            case 4: {
                // Type 4 also serves emblem template lines. These need both a product and a size,
                // or no sales price is looked up.
                if (po instanceof ProductListPerCustomer) {
                    if (hasChargeSpecialSize() && shouldChargeSpecialSalesPrice(((ProductListPerCustomer) po).getCustomer().getID())) {
                        return findCustomerReplacementSalesPriceBySizeBillingGroup((ProductListPerCustomer) po, date, false, true, true);
                    }
                    return findCustomerReplacementSalesPrice((ProductListPerCustomer) po, date, false);
                }
                if ((((EmblemTemplateLine) po).getProduct() == null) || (((EmblemTemplateLine) po).getSizeDefinition() == null)) {
                    return null;
                }
                return (GenericPrice) findCustomerEmblemSalesPrice((EmblemTemplateLine) po, date);
            }
            case 5: {
                return (GenericPrice) findCustomerWeightPriceDiscount((WeighingCategoryPerCustomer) po, date, true);
            }
            case 7: {
                return (GenericPrice) findCustomerEmblemPrice((EmblemTemplateLine) po, date);
            }
            case 8: {
                return (GenericPrice) findCustomerEmblemTemplatePrice((EmblemTemplate) po, date);
            }
            case 9: {
                if (hasImageCare()) {
                    return findCustomerImageCarePrice((ProductListPerCustomer) po, date, true, true);
                } else if (po instanceof ProductListPerCustomer) {
                    // Missing references become -1, so the lookup runs with an ID that matches
                    // nothing instead of failing.
                    customerID = ((ProductListPerCustomer) po).getCustomer() != null ? ((ProductListPerCustomer) po).getCustomer().getID() : -1;
                    productID = ((ProductListPerCustomer) po).getProduct() != null ? ((ProductListPerCustomer) po).getProduct().getID() : -1;
                    sizeDefinitionID = ((ProductListPerCustomer) po).getSizeDefinition() != null ? ((ProductListPerCustomer) po).getSizeDefinition().getID() : -1;
                    finishingMethodID = ((ProductListPerCustomer) po).getFinishingMethod() != null ? ((ProductListPerCustomer) po).getFinishingMethod().getID() : -1;
                    // Unlike findInsurancePrice, the product-line path here does not fall back to
                    // the special star size.
                    if (hasEasyCare()) {
                        return findEasyCarePrice(customerID, productID, sizeDefinitionID, finishingMethodID, date);
                    } else if (hasCustomerInsurancePriceProduct()) {
                        return findPLPCInsurancePrice(customerID, productID, sizeDefinitionID, finishingMethodID, date);
                    }
                } else if (po instanceof CustomerProdSizeFM && hasCustomerInsurancePriceProduct()) {
                    CustomerProdSizeFM customerProdSizeFM = (CustomerProdSizeFM) po;
                    // Every reference on the CustomerProdSizeFM must be non-null; only the size
                    // gets a fallback, the special star size, when the exact size has no price.
                    GenericPrice price = findPLPCInsurancePrice(customerProdSizeFM.getCustomer().getID(), customerProdSizeFM.getProduct().getID(), customerProdSizeFM.getSizeDefinition().getID(), customerProdSizeFM.getFinishingMethod().getID(), date);
                    if (price == null) {
                        price = findPLPCInsurancePrice(customerProdSizeFM.getCustomer().getID(), customerProdSizeFM.getProduct().getID(), getSpecialSizeStarID(), customerProdSizeFM.getFinishingMethod().getID(), date);
                    }
                    return price;
                }
                return null;
            }
            case 10:
                return findCustomerSpecialChargePrice((CustomerSpecialCharge) po, ((CustomerSpecialCharge) po).getCustomer(), date);

            // Types 100, 105 and 1000 run the wash lookup with a fixed internal type of 2, 5 and
            // 3, skipping the COG/LOG choice.
            case 100:
                return (GenericPrice) findCustomerWashPriceDiscount((ProductListPerCustomer) po, date, true, true, true, 2, exactMatchPLPC);
            case 104:
                return findCustomerLoanPrice((ProductListPerCustomer) po, date);
            case 105:
                return (GenericPrice) findCustomerWashPriceDiscount((ProductListPerCustomer) po, date, true, true, true, 5, exactMatchPLPC);
            case 106:
                return findCustomerResidentialRentPrice((ResidentialRent) po, date);
            case 108:
                return findCustomerMinResValueAmount((ProductListPerCustomer) po, date, true);

            case 1000:
                return (GenericPrice) findCustomerWashPriceDiscount((ProductListPerCustomer) po, date, true, true, true, 3, exactMatchPLPC);

        }
        return null;
    }

    @Override
    public GenericDiscount findCustomerDiscount(int priceType, PersistentObject po, Date date) throws ServerArchipelException {
        switch (priceType) {
            case 1: {
                // Only wash, rent and weight have discounts; all other types give null.
                return (GenericDiscount) findCustomerWashPriceDiscount((ProductListPerCustomer) po, date, false, 0);
            }
            case 2: {
                return (GenericDiscount) findCustomerRentPriceDiscount((ProductListPerCustomer) po, date, false);
            }
            case 5: {
                return (GenericDiscount) findCustomerWeightPriceDiscount((WeighingCategoryPerCustomer) po, date, false);
            }
        }
        return null;
    }

    /**
     * Convenience form that asks for prices, not discounts, and not for contract products.
     */
    public ArrayList findGeneralPrice(int priceType, GeneralPriceList priceList, PersistentObject po, Date date, Date endDate) throws ServerArchipelException {
        return findGeneralPrice(priceType, priceList, po, date, endDate, true, false);
    }

    @Override
    public ArrayList findGeneralPrice(int priceType, PersistentObject priceList, PersistentObject po, Date date, Date endDate, boolean price, boolean forContractProduct) throws ServerArchipelException {
        switch (priceType) {
            case 1: {
                return findGeneralWashPriceDiscount(priceList, (ProductListPerCustomer) po, date, price, endDate, forContractProduct);
            }
            case 2: {
                return findGeneralRentPriceDiscount(priceList, (ProductListPerCustomer) po, date, price, endDate, forContractProduct);
            }
            case 3: {
                return findGeneralReplacementSalesPrice((GeneralPriceList) priceList, (ProductListPerCustomer) po, date, price, endDate, forContractProduct);
            }
            case 4: {
                // Type 4 ignores the price argument and always asks for the sales price.
                return findGeneralReplacementSalesPrice((GeneralPriceList) priceList, (ProductListPerCustomer) po, date, false, endDate, forContractProduct);
            }
            case 5: {
                return findGeneralWeightPriceDiscount(priceList, (WeighingCategoryPerCustomer) po, date, price, endDate);
            }
            case 7: {
                return findGeneralEmblemPrice((GeneralPriceList) priceList, (EmblemTemplateLine) po, date, endDate);
            }
            case 9: {

                // Type 9 needs a price list. A product line is turned into a CustomerProdSizeFM
                // whose last constructor argument is 0, so both object kinds go through one
                // lookup. Without a list or with another object type, control falls through to
                // null.
                if (priceList != null) {
                    if (po instanceof ProductListPerCustomer) {
                        CustomerProdSizeFM custProdFM = new CustomerProdSizeFM(((ProductListPerCustomer) po).getCustomer(), ((ProductListPerCustomer) po).getProduct(), ((ProductListPerCustomer) po).getSizeDefinition(), ((ProductListPerCustomer) po).getFinishingMethod(), 0);
                        return findGeneralInsurancePriceForGPL((GeneralPriceList) priceList, custProdFM, date, endDate);
                    } else if (po instanceof CustomerProdSizeFM) {
                        return findGeneralInsurancePriceForGPL((GeneralPriceList) priceList, (CustomerProdSizeFM) po, date, endDate);
                    }
                }
            }
        }
        return null;
    }

}
