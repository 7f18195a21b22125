package obvatia.bl.contract;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductService;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.contract.IPDCompliancyGroupAttributes;
import obvatia.dal.contract.IPDContractProduct;
import obvatia.dal.contract.IPDContractProductAddBilling;
import obvatia.dal.contract.IPDContractProductBgProtection;
import obvatia.dal.contract.IPDContractProductBilling;
import obvatia.dal.contract.IPDContractProductImageCare;
import obvatia.dal.contract.IPDContractProductMiscellaneous;
import obvatia.dal.contract.IPDContractProductOrderDelivery;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dto.contract.DTOCompliancyProductAttributes;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class ContractService extends GenericService {
    private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;

    private IPDProductListPerCustomer pdProductListPerCustomer;

    private IPDSizeDefinition pdSizeDefinition;

    private ProductService productService;

    private IPDContractProduct pdContractProduct;

    private IPDContractProductAddBilling pdContractProductAddBilling;

    private IPDContractProductBilling pdContractProductBilling;

    private IPDCompliancyGroupAttributes pdCompliancyGroupAttributes;

    private IPDContractProductOrderDelivery pdContractProductOrderDelivery;

    private IPDContractProductMiscellaneous pdContractProductMiscellaneous;

    private IPDContractProductBgProtection pdContractProductBgProtection;

    private IPDContractProductImageCare pdContractProductImageCare;

    private String getPriceComponentDescriptionForBgProtection(int priceComponent) {
        switch (priceComponent) {
            case (1):
                return IContractBgProtectionGroupFields.getFieldLabel("GMP");
            case (2):
                return IContractBgProtectionGroupFields.getFieldLabel("GSP");
            case (3):
                return IContractBgProtectionGroupFields.getFieldLabel("GLP");
            case (4):
                return IContractBgProtectionGroupFields.getFieldLabel("GRP");
            default:
                return "";
        }
    }

    private int getPriceComponentForBgProtection(String priceComponentDescription) {
        switch (priceComponentDescription) {
            case "GMP":
                return 1;
            case "GSP":
                return 2;
            case "GLP":
                return 3;
            case "GRP":
                return 4;
            default:
                return -1;
        }
    }

    // method gets a list of SizeDefinitions and returns true if a code * is found in the collection
    private boolean ifSizeStarExists(ArrayList pcSizeDefs) {
        Iterator it = pcSizeDefs.iterator();
        while (it.hasNext()) {
            SizeDefinition sd = (SizeDefinition) it.next();
            if (sd.getCode().equals("*"))
                return true;
        }
        return false;
    }

    /**
     * Narrows the customer's contract sizes for one product and then loads their defined details
     * into the same list. A "*" size on the customer list, with sizePerProduct set, means all
     * sizes: the list is then replaced by every size of the product except the star entry. With
     * sizePerConvertedPlpc also set, the sizes named by the converted list are removed again.
     */
    public ArrayList getAllProductContractSizes(long custID, long prodID, boolean sizePerProduct, long dpID, boolean sizePerConvertedPlpc, long fmID, long deliveryDate, Map<Long, ProductSize> productSizesMap) throws ServerArchipelException {
        ArrayList plpcSizeDefList;
        List<SizeDefinition> sizeToBeRemovedList;
        plpcSizeDefList = pdProductListPerCustomer.getProdContractSizeCollection(custID, prodID, sizePerConvertedPlpc, fmID, ABSUtil.fromLongToDate(deliveryDate), productSizesMap);
        boolean foundStar = false;
        if (sizePerProduct) foundStar = ifSizeStarExists(plpcSizeDefList);
        if (sizePerProduct && foundStar) {
            plpcSizeDefList = productService.getAllSizeDefinitionsForProductWithoutStar(prodID);
            if (sizePerConvertedPlpc) {
                sizeToBeRemovedList = pdProductListPerCustomer.getConvertedPlpcSizeList(custID, prodID, plpcSizeDefList);
                if (sizeToBeRemovedList.size() > 0) {
                    Iterator it = plpcSizeDefList.iterator();
                    while (it.hasNext()) {
                        // indexOf relies on SizeDefinition.equals, so removal matches by equality,
                        // not identity. The iterator's remove avoids a
                        // ConcurrentModificationException while the list is being walked.
                        if (sizeToBeRemovedList.indexOf((SizeDefinition) it.next()) >= 0) {
                            it.remove();
                        }
                    }
                }
            }
        }
        // The distribution point filter only runs for a positive dpID and a non-empty map. An
        // empty map leaves every size in place rather than removing all of them.
        if (dpID > 0) {
            Map<Long, Long> sizeDefDistributionPointMap = pdProductListPerDistributionPoint.getProductAllSizesListPerDistributionPoint(prodID, dpID);
            if (sizeDefDistributionPointMap.size() > 0) {
                Iterator it = plpcSizeDefList.iterator();
                while (it.hasNext()) {
                    SizeDefinition sizeDefinition = (SizeDefinition) it.next();
                    // keep only the sizes that have a positive entry for the distribution point
                    if ((sizeDefDistributionPointMap.get(sizeDefinition.getID()) != null && sizeDefDistributionPointMap.get(sizeDefinition.getID()) > 0))
                        continue;
                    else
                        it.remove();
                }
            }
        }
        // This runs after both filters, so only the sizes that are returned get loaded.
        pdSizeDefinition.loadProductAllSizeDefined(plpcSizeDefList, custID, prodID);
        return plpcSizeDefList;
    }

    /**
     * Checks rent, wash and sales prices in that order, plus replace prices when isMBYO is set,
     * and returns the first error message or null. The billing record is reloaded from the store
     * first, so values passed in by the caller are overwritten.
     */
    public String pricesValidationForReleaseProduct(ContractProductBilling contractProductBilling, ABSResourceBundle res,
                                                    boolean isMBYO)
            throws ServerArchipelException {
        ContractProduct cp = new ContractProduct(contractProductBilling.getID());
        pdContractProduct.loadInfo(cp);
        pdContractProductBilling.loadInfo(contractProductBilling);
        contractProductBilling.setProduct(cp.getProduct());

        // The lookup record is built from the stored contract product, so prices are searched by
        // its product, size, finishing and billing settings.
        ProductListPerCustomer plpc = createDummyPLPC(cp, contractProductBilling);

        PricesPDHelper pricesPDHelper = getPricesPDHelper();
        // Prices are checked as of now, not as of the contract start date.
        Date date = new Date(System.currentTimeMillis());

        ArrayList<GeneralPriceList> priceLists = getContractPriceLists(new SelectionCriteria(), cp.getContract().getID());
        // Price type codes used here: 2 rent, 1 wash, 4 sales, 3 replace. The same codes are the
        // keys in getAllProductListPerCustomerPrices.
        List<GeneralPriceList> rentList = priceLists.stream().filter(el -> el.getPriceType() == 2).collect(Collectors.toList());
        List<GeneralPriceList> washList = priceLists.stream().filter(el -> el.getPriceType() == 1).collect(Collectors.toList());
        List<GeneralPriceList> salesList = priceLists.stream().filter(el -> el.getPriceType() == 4).collect(Collectors.toList());
        List<GeneralPriceList> replaceList = priceLists.stream().filter(el -> el.getPriceType() == 3).collect(Collectors.toList());

        String errorMessage = null;

        // validate rent price
        if (rentList.isEmpty()) {
            errorMessage = validateRentPriceForReleaseContractProduct(contractProductBilling, res, false);
        }
        // Each list is tried in turn, and the loop stops at the first list that holds a matching
        // price. If none matches, errorMessage keeps the result of the last list, so the error
        // depends only on the billing settings and not on which list was tried.
        for (GeneralPriceList priceList : rentList) {
            boolean rentPrice = pricesPDHelper.existsGeneralRentPriceForReleaseProduct(priceList, plpc, date, true, false);
            errorMessage = validateRentPriceForReleaseContractProduct(contractProductBilling, res, rentPrice);
            if (rentPrice && errorMessage == null) {
                break;
            }
        }
        if (errorMessage != null) {
            return errorMessage;
        }

        // validate wash price
        if (washList.isEmpty()) {
            errorMessage = validateWashPriceForReleaseContractProduct(contractProductBilling, res, false);
        }
        for (GeneralPriceList priceList : washList) {
            boolean washPrice = pricesPDHelper.existsGeneralWashPriceForReleaseContractProduct(priceList, plpc, date);
            errorMessage = validateWashPriceForReleaseContractProduct(contractProductBilling, res, washPrice);
            if (washPrice && errorMessage == null) {
                break;
            }
        }
        if (errorMessage != null) {
            return errorMessage;
        }

        // validate sales price
        if (salesList.isEmpty()) {
            errorMessage = validateSalesPriceForReleaseContractProduct(contractProductBilling, res, false);
        }
        for (GeneralPriceList priceList : salesList) {
            // A sales price only counts when it exists and is not zero, unlike the rent and wash
            // checks.
            boolean salePrice = pricesPDHelper.existsAndNotZeroGeneralSalesPriceForReleasedContractProduct(priceList, plpc, date);
            errorMessage = validateSalesPriceForReleaseContractProduct(contractProductBilling, res, salePrice);
            if (salePrice && errorMessage == null) {
                break;
            }
        }
        if (errorMessage != null) {
            return errorMessage;
        }

        // A replace price is needed for every billing method, but only when isMBYO is set.
        if (isMBYO) {
            // validate replace price
            if (replaceList.isEmpty()) {
                errorMessage = validateReplacePriceForReleaseContractProduct(contractProductBilling, res, false);
            }
            for (GeneralPriceList priceList : replaceList) {
                boolean replacePrice = pricesPDHelper.existsGeneralReplacePriceForReleaseProduct(priceList, plpc, date, true, false);
                errorMessage = validateReplacePriceForReleaseContractProduct(contractProductBilling, res, replacePrice);
                if (replacePrice && errorMessage == null) {
                    break;
                }
            }
            if (errorMessage != null) {
                return errorMessage;
            }
        }
        // Every error returns early, so this is always null here.
        return errorMessage;
    }

    public PricesPDHelper getPricesPDHelper() {
        return Main.getBean(PricesPDHelper.class);
    }

    /**
     * Returns a message when a needed price is missing, otherwise null. Only billing method 4 with
     * merchandise type 3 needs a sales price.
     */
    public String validateSalesPriceForReleaseContractProduct(ContractProductBilling contractProductBilling, ABSResourceBundle res,
                                                              boolean salePrice) throws ServerArchipelException {
        // billing method 4 with merchandise type 3 needs a sales price
        if (contractProductBilling.getBillingMethod() == 4 &&
                contractProductBilling.getProduct().getTypeOfMerchandise() == 3
        ) {
            if (!salePrice) {
                return res.getString("msgMissingSalePrice");
            }
        }
        return null;
    }

    /**
     * Wash price is needed for billing method 4 with merchandise type below 3, and for billing
     * method 3 with price usage 1 or 3.
     */
    public String validateWashPriceForReleaseContractProduct(ContractProductBilling contractProductBilling, ABSResourceBundle res,
                                                             boolean washPrice) throws ServerArchipelException {
        // billing method 4 with merchandise type below 3 needs a wash price
        if (contractProductBilling.getBillingMethod() == 4 &&
                contractProductBilling.getProduct().getTypeOfMerchandise() < 3) {
            if (!washPrice) {
                return res.getString("msgMissingWashPrice");
            }
        }
        // billing method 3 with price usage 1 or 3 needs a wash price
        if (contractProductBilling.getBillingMethod() == 3 &&
                (contractProductBilling.getPriceUsage() == 1 ||
                        contractProductBilling.getPriceUsage() == 3)) {
            if (!washPrice) {
                return res.getString("msgMissingWashPrice");
            }
        }
        return null;
    }

    /**
     * Rent price is needed for any billing method 1, and for billing method 3 with price usage 1
     * or 2. So price usage 1 needs both rent and wash.
     */
    public String validateRentPriceForReleaseContractProduct(ContractProductBilling contractProductBilling, ABSResourceBundle res,
                                                             boolean rentPrice) throws ServerArchipelException {
        // billing method 1 needs a rent price
        if (contractProductBilling.getBillingMethod() == 1) {
            if (!rentPrice) {
                return res.getString("msgMissingRentPrice");
            }
        }
        // billing method 3 with price usage 1 or 2 needs a rent price
        if (contractProductBilling.getBillingMethod() == 3 &&
                (contractProductBilling.getPriceUsage() == 1 ||
                        contractProductBilling.getPriceUsage() == 2)
        ) {
            if (!rentPrice) {
                return res.getString("msgMissingRentPrice");
            }
        }
        return null;
    }

    /**
     * Unlike the other validators, this one does not look at the billing settings. The caller
     * decides whether a replace price is needed.
     */
    public String validateReplacePriceForReleaseContractProduct(ContractProductBilling contractProductBilling, ABSResourceBundle res,
                                                                boolean replacePrice) throws ServerArchipelException {
//        if there are no prices for replacement then there is an error
        if (!replacePrice) {
            return res.getString("msgMissingReplacementPrice");
        }
        return null;
    }

    /**
     * With no product, an empty record is returned instead of null, so the caller's price lookups
     * still get an object.
     */
    public ProductListPerCustomer createDummyPLPC(ContractProduct cp, ContractProductBilling cpb) {
        ProductListPerCustomer plpc = new ProductListPerCustomer();
        if (cp.getProduct() != null)//create dummy plpc for price lookup purposes
        {
            plpc.setProduct(cp.getProduct());
            plpc.setSizeDefinition(cp.getSizeDefinition());
            plpc.setFinishingMethod(cp.getFinishingMethod());
            plpc.setBillingMethod(cpb.getBillingMethod());
            plpc.setDateActive(cp.getStartDate());
            plpc.setDateInactive(cp.getEndDate());
            plpc.setChangesPerWeek(cpb.isChangesPerWeek());
            plpc.setPriceUsage(cpb.getPriceUsage());
            plpc.setInventoryBillingType(cpb.getInventoryBillingType());
            plpc.setRentPriceFrequency(cpb.isRentPricePerFrequency());
        }
        return plpc;
    }

    /**
     * Only product and contract dates are set. Size, finishing and billing fields stay at their
     * defaults.
     */
    public ProductListPerCustomer createDummyPLPC(Contract c, Product p) {
        ProductListPerCustomer plpc = new ProductListPerCustomer();
        if (p != null)//create dummy plpc for price lookup purposes
        {
            plpc.setProduct(p);
            plpc.setDateActive(c.getStartDate());
            plpc.setDateInactive(c.getEndDate());
        }
        return plpc;
    }

    /**
     * Copies every attribute of groups 10 to 13 with sequence number 0 onto the contract, each
     * marked for insert. A failed load is handled and leads to returning without storing anything.
     */
    public void addAllGroupAttributesToContract(long contractID) throws ServerArchipelException {
        List<Integer> groupNumbers = new ArrayList<Integer>();
        groupNumbers.add(Integer.valueOf(10));
        groupNumbers.add(Integer.valueOf(11));
        groupNumbers.add(Integer.valueOf(12));
        groupNumbers.add(Integer.valueOf(13));
        SelectionCriteria sc = new SelectionCriteria();
        // The numeric arguments are operator and join codes of SelectionCriteria and are passed as
        // they stand.
        sc.addCondition("groupNumber", 17, groupNumbers, 9);
        sc.addCondition("sequenceNumber", 3, Integer.valueOf(0), 9);
        ArrayList<ContractAttribute> contractAttributes = new ArrayList<>();
        try {
            contractAttributes = genericGetAll(sc, ContractAttribute.class);
        } catch (ServerArchipelException e) {
            ExceptionHandler.handle(e);
        }
        if (contractAttributes == null || contractAttributes.isEmpty()) {
            return;
        }
        ArrayList<CompliancyGroupAttributes> groupAttributes = new ArrayList<>();
        for (ContractAttribute contractAttribute : contractAttributes) {
            CompliancyGroupAttributes compliancyAttribute = new CompliancyGroupAttributes(contractAttribute.getID());
            compliancyAttribute.setContract(new Contract(contractID));
            compliancyAttribute.setDbFlag('I');
            groupAttributes.add(compliancyAttribute);
        }

        pdCompliancyGroupAttributes.storeAll(contractID, groupAttributes);
    }

    /**
     * Returns the first failing rule as a localized message, or null when the contract product can
     * be released. The order matters: billing must exist before its fields are read.
     */
    public String validateContractProductForRelease(long contractProductID) throws ServerArchipelException {
        ABSResourceBundle res = getResourceBundle("ContractComponents_Res");

        if (contractProductID <= 0) return res.getString("msgInvalidContractProduct");
        ContractProductBilling contractProductBilling = pdContractProductBilling.getMinimalInfo(contractProductID);
        // The order delivery record is loaded before the null billing check because its
        // return-to-stock value decides the isMBYO flag below.
        ContractProductOrderDelivery cpod = new ContractProductOrderDelivery(contractProductID);
        pdContractProductOrderDelivery.loadInfo(cpod);

        if (contractProductBilling == null) {
            return res.getString("msgMissingContractProductBilling");
        }

// 	    billingMthd is -1 (not set)
        if (contractProductBilling.getBillingMethod() == -1) {
            return res.getString("msgMissingBillingMethod");
        }

// 	    if billingMthd is 2 and there is no min turnaround selected
        if ((contractProductBilling.getBillingMethod() == 2 &&
                contractProductBilling.getMinimumTurnAround() <= 0)) {
            return res.getString("msgMissingMinTurnaround");
        }

//	    billingMthd is < 5 and there is no residual value scheme
        if ((contractProductBilling.getBillingMethod() < 5 &&
                !pdContractProductAddBilling.existsResidualValueScheme(contractProductID))) {
            return res.getString("msgMissingResValueScheme");
        }
        if (contractProductBilling.getChargeWashesOnlyForCOG() == 4 &&
                !pdContractProductOrderDelivery.isContractProductAutomaticSales(contractProductID)) {
            return res.getString("msgInvalidSalesProduct");
        }
        // A return-to-stock value of 4 turns on the replace price check.
        return pricesValidationForReleaseProduct(contractProductBilling, res, cpod.getAllowReturnToStock() == 4);
    }

    /**
     * Nothing is updated when validation fails, because the exception is thrown first.
     */
    public void releaseContractProduct(long contractproductID) throws ServerArchipelException, ContractProductValidationException {
        String msg = validateContractProductForRelease(contractproductID);
        if (msg != null)
            throw new ContractProductValidationException(msg);
        pdContractProduct.updateRelease(contractproductID);
    }

    /**
     * Stores and reloads each object through the persistence delegate for its own class, so the
     * list may hold mixed types. For a product that is already released, validation runs
     * afterwards. A failure throws, but the rows stored before it are not rolled back here.
     */
    public <T extends PersistentObject> ArrayList<T> genericStoreValidateContractProduct(ArrayList<T> l,
                                                                                         long contractProductID)
            throws ServerArchipelException, ContractProductValidationException {
        for (T d : l) {
            IPersistenceDelegate<T> pdTable = (IPersistenceDelegate<T>) PersistenceDelegate.getPersistenceDelegateByPO(d.getClass());
            pdTable.store(d);
            // The reload picks up values set by the store, such as generated IDs. The returned
            // list holds the same objects after this refresh.
            pdTable.load(d);
        }
        if (contractProductID > 0
                && pdContractProduct.isReleased(contractProductID)) {
            String msg = validateContractProductForRelease(contractProductID);
            if (msg != null)
                throw new ContractProductValidationException(msg);

        }
        return l;
    }

    /**
     * Keys 10 to 13 get their rule only when the contract defines that group. Keys 14 and 15 are
     * always added, each with a single field name: budget protection and image care.
     */
    public HashMap<Integer, DTOCompliancyProductAttributes> getComplianceRulesForContractAttribute(long contractID, long contractProductID) throws ServerArchipelException {
        HashMap<Integer, DTOCompliancyProductAttributes> map =
                pdCompliancyGroupAttributes.loadCompliancyAttributesForContract(contractID);
        DTOCompliancyProductAttributes dtoCompliancyProductAttributes = map.get(10);
        if (dtoCompliancyProductAttributes != null) {
            dtoCompliancyProductAttributes.setCompliancyRule(pdContractProductBilling.getBillingCompliancyRuleForContractProduct(contractProductID));
        }

        dtoCompliancyProductAttributes = map.get(11);
        if (dtoCompliancyProductAttributes != null) {
            dtoCompliancyProductAttributes.setCompliancyRule(pdContractProductBilling.getPricingCompliancyRuleForContractProduct(contractProductID));
        }

        dtoCompliancyProductAttributes = map.get(12);
        if (dtoCompliancyProductAttributes != null) {
            dtoCompliancyProductAttributes.setCompliancyRule(pdContractProductOrderDelivery.getLogisticCompliancyRuleForContractProduct(contractProductID));
        }

        dtoCompliancyProductAttributes = map.get(13);
        if (dtoCompliancyProductAttributes != null) {
            dtoCompliancyProductAttributes.setCompliancyRule(pdContractProductMiscellaneous.getMiscellaneousCompliancyRuleForContractProduct(contractProductID));
        }

        dtoCompliancyProductAttributes = new DTOCompliancyProductAttributes();
        dtoCompliancyProductAttributes.setCompliancyRule(pdContractProductBgProtection.getBgProtectionCompliancyRuleForContractProduct(contractProductID));
        String[] fieldName = new String[1];
        fieldName[0] = IContractFields.FIELDS.plpcBudgetProtectionField.getName();
        dtoCompliancyProductAttributes.setCompliancyAttributes(fieldName);
        map.put(14, dtoCompliancyProductAttributes);


        dtoCompliancyProductAttributes = new DTOCompliancyProductAttributes();
        dtoCompliancyProductAttributes.setCompliancyRule(pdContractProductImageCare.getImageCareCompliancyRuleForContractProduct(contractProductID));
        fieldName = new String[1];
        fieldName[0] = IContractFields.FIELDS.plpcImageCareField.getName();
        dtoCompliancyProductAttributes.setCompliancyAttributes(fieldName);
        map.put(15, dtoCompliancyProductAttributes);

        return map;
    }

//    method used to load all current prices for the given plpc
//    returned is a Hashtable which has all gotten prices and their respective type
    public Hashtable<Integer, GenericPrice> getAllProductListPerCustomerPrices(ProductListPerCustomer plpc) throws ServerArchipelException {
        // Keys are price type codes. A type with no current price is left out and never mapped to
        // null, which Hashtable would reject anyway.
        Hashtable<Integer, GenericPrice> allPrices = new Hashtable(4);
        GenericPrice gp;
        Date currDate = new Date(System.currentTimeMillis());
        IPricesPDHelper pricesPDHelper = Main.getBean(PricesPDHelper.class);
        //get regular rentprice
        gp = pricesPDHelper.findPrice(2, plpc, currDate, true);
        if (gp != null)
            allPrices.put(2, gp);
        //get regular or COG wash price
        pricesPDHelper.setWashCOGPriceSeparate(true);
        // When COG washes are charged as 3, price type 100 is looked up, but the result is still
        // stored under wash type 1.
        if (plpc.getChargeWashesOnlyForCOG() == 3) {
            gp = pricesPDHelper.findPrice(100, plpc, currDate, true);
        } else {
            gp = pricesPDHelper.findPrice(1, plpc, currDate, true);
        }
        if (gp != null)
            allPrices.put(1, gp);
        //get replace price
        gp = pricesPDHelper.findPrice(3, plpc, currDate);
        if (gp != null)
            allPrices.put(3, gp);
        //get sales price
        gp = pricesPDHelper.findPrice(4, plpc, currDate);
        if (gp != null)
            allPrices.put(4, gp);

        //get price types 9, 104 and 105
        gp = pricesPDHelper.findPrice(9, plpc, currDate);
        if (gp != null)
            allPrices.put(9, gp);

        gp = pricesPDHelper.findPrice(104, plpc, currDate);
        if (gp != null)
            allPrices.put(104, gp);

        gp = pricesPDHelper.findPrice(105, plpc, currDate);
        if (gp != null)
            allPrices.put(105, gp);

        return allPrices;
    }
}
