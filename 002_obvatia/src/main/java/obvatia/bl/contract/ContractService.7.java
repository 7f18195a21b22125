package obvatia.bl.contract;
import obvatia.bl.GenericService;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.contract.IPDContractAttribute;
import obvatia.dal.contract.IPDContractCompliancy;
import obvatia.dal.contract.IPDContractCustomer;
import obvatia.dal.contract.IPDContractDiscountList;
import obvatia.dal.contract.IPDContractPriceList;
import obvatia.dal.contract.IPDContractProduct;
import obvatia.dal.contract.IPDContractProductAddBilling;
import obvatia.dal.contract.IPDContractProductBilling;
import obvatia.dto.contract.DTOCustomerContractCompliancy;
import obvatia.dto.contract.DTOProductAttributeCompliancyStatus;
import obvatia.dto.contract.DTOProductCompliancyStatus;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class ContractService extends GenericService {
    private IPDContractPriceList pdContractPriceList;
    private IPDContractAttribute pdContractAttribute;
    private IPDContractProduct pdContractProduct;
    private IPDContractDiscountList pdContractDiscountList;
    private IPDContractProductAddBilling pdContractProductAddBilling;
    private IPDContractProductBilling pdContractProductBilling;
    private IPDContractCompliancy pdContractCompliancy;
    private IPDContractCustomer pdContractCustomer;

    public GenericPrice findGenericInsurancePriceForContractProduct(ProductListPerCustomer plpc, long contractID)
            throws ServerArchipelException {
        ArrayList<GeneralPriceList> contractPriceLists = getContractPriceLists(new SelectionCriteria(), contractID);
        // price type 9: insurance
        GeneralPriceList gpl = contractPriceLists.stream().filter(generalPriceList ->
                generalPriceList.getPriceType() == 9).findFirst().orElse(null);
        // The price is looked up as of the current moment.
        Date date = new Date(System.currentTimeMillis());

        if (gpl == null)
            return null;

        return getPricesPDHelper().findGeneralPrice(9, gpl, plpc, date, true, false);
    }

    public List<DTOCustomerContractCompliancy> getCommonProductsPricingCompliancy(long contractID)
            throws ServerArchipelException {
        List<String> priceAttributesForContract = pdContractAttribute.getContractAttributesForPricing(contractID);
        List<Integer> priceTypeContractAttributes = new ArrayList<>();
        List<Integer> discountTypeContractAttributes = new ArrayList<>();
        getPriceTypesFromAttributes(priceAttributesForContract, priceTypeContractAttributes,
                discountTypeContractAttributes);

        List<DTOCustomerContractCompliancy> commonPricingCompliancy =
                pdContractProduct.getAllCustomersWithContractProducts(contractID);

        for (DTOCustomerContractCompliancy customer : commonPricingCompliancy) {
            checkIfCustomerHasContractPriceListsAttached(
                    contractID, customer, priceTypeContractAttributes, discountTypeContractAttributes);

            // Customers missing any contract price or discount list are left non-compliant, and no
            // per-type checks are run for them.
            if (!customer.isPricingGroupCompliant())
                continue;

            List<Integer> priceTypeForCPL = new ArrayList<>();
            List<Integer> priceTypeForDPL = new ArrayList<>();

            if (!priceTypeContractAttributes.isEmpty())
                priceTypeForCPL = pdContractPriceList
                        .getPriceTypeForCustomerPriceListAttached(priceTypeContractAttributes, customer.getID());

            if (!discountTypeContractAttributes.isEmpty())
                priceTypeForDPL = pdContractPriceList
                        .getPriceTypeForCustomerDiscountListAttached(discountTypeContractAttributes, customer.getID());

            // A customer with no attached price or discount lists of the contract's types keeps
            // the result of the attachment check.
            if (priceTypeForCPL.isEmpty() && priceTypeForDPL.isEmpty())
                continue;

            // Each per-type check overwrites the pricing group flag, so the last price type
            // checked decides the result. The discount checks run after the price checks, so a
            // discount result replaces any price result.
            checkCustomerPriceLists(customer, priceTypeForCPL, contractID);
            checkDiscountPriceLists(customer, priceTypeForDPL, contractID);
        }
        return commonPricingCompliancy;
    }

    private void checkDiscountPriceLists(DTOCustomerContractCompliancy customer, List<Integer> priceTypeForDPL,
                                         long contractID) throws ServerArchipelException {
        // Only discount types 2 (rent) and 1 (wash) are checked; any other value leaves the flag
        // unchanged.
        for (Integer discountType : priceTypeForDPL) {
            if (discountType.equals(2)) {
                customer.setPricingGroup(
                        pdContractDiscountList.hasCustomerDiscountForRent(
                                contractID, customer.getID()));
                if (!customer.isPricingGroupCompliant()) {
                }
            } else if (discountType.equals(1)) {
                customer.setPricingGroup(
                        pdContractDiscountList.hasCustomerDiscountForWash(
                                contractID, customer.getID()));
                if (!customer.isPricingGroupCompliant()) {
                }
            }
        }
    }

    private void checkCustomerPriceLists(DTOCustomerContractCompliancy customer, List<Integer> priceTypeForCPL,
                                         long contractID) throws ServerArchipelException {
        // Types 1 to 4 are checked; any other value leaves the flag unchanged. Each hit replaces
        // the flag instead of combining with it.
        for (Integer priceType : priceTypeForCPL) {
            if (priceType.equals(2)) {
                customer.setPricingGroup(
                        pdContractPriceList.hasCustomerPriceForRent(
                                contractID, customer.getID()));
                if (!customer.isPricingGroupCompliant()) {
                }
            } else if (priceType.equals(1)) {
                customer.setPricingGroup(
                        pdContractPriceList.hasCustomerPriceForWash(
                                contractID, customer.getID()));
                if (!customer.isPricingGroupCompliant()) {
                }
            } else if (priceType.equals(4)) {
                customer.setPricingGroup(
                        pdContractPriceList.hasCustomerPriceForSales(
                                contractID,customer.getID()));
                if (!customer.isPricingGroupCompliant()) {
                }
            } else if (priceType.equals(3)) {
                customer.setPricingGroup(
                        pdContractPriceList.hasCustomerPriceForReplacement(
                                contractID, customer.getID()));
                if (!customer.isPricingGroupCompliant()) {
                }
            }
        }
    }

    private void checkIfCustomerHasContractPriceListsAttached(
            long contractID,
            DTOCustomerContractCompliancy customer,
            List<Integer> priceTypeContractAttributes,
            List<Integer> discountTypeContractAttributes) throws ServerArchipelException {
        // With no price attributes the pricing group flag keeps whatever value the DTO arrived
        // with.
        if (!priceTypeContractAttributes.isEmpty()) {
            customer.setPricingGroup(
                    pdContractPriceList
                            .hasCustomerAllPriceListsFromContract(priceTypeContractAttributes,
                                    contractID, customer.getID()));
        }
        // The discount check runs only while the customer is still compliant after the price list
        // check, so a price list failure is never overwritten by a discount success.
        if (!discountTypeContractAttributes.isEmpty() &&
                customer.isPricingGroupCompliant()) {
            customer.setPricingGroup(
                    pdContractPriceList
                            .hasCustomerAllDiscountListsFromContract(discountTypeContractAttributes,
                                    contractID, customer.getID()));
        }
    }

    // maps pricing attribute names to price types: 1 wash, 2 rent, 3 replacement, 4 sales
    private void getPriceTypesFromAttributes(
            List<String> priceAttributesForContract,
            List<Integer> priceTypeContractAttributes,
            List<Integer> discountTypeContractAttributes) {
        for (String priceAttribute : priceAttributesForContract) {
            if ("RentPrice".equals(priceAttribute)) {
                priceTypeContractAttributes.add(2);
            } else if ("WashPrice".equals(priceAttribute)) {
                priceTypeContractAttributes.add(1);
            } else if ("SalesPrice".equals(priceAttribute)) {
                priceTypeContractAttributes.add(4);
            } else if ("ReplacementPrice".equals(priceAttribute)) {
                priceTypeContractAttributes.add(3);
            } else if ("RentDiscount".equals(priceAttribute)) {
                discountTypeContractAttributes.add(2);
            } else if ("WashDiscount".equals(priceAttribute)) {
                discountTypeContractAttributes.add(1);
            }
        }
    }

    public ContractProductAddBilling loadContractProductAddBilling(long contractProductID, boolean logNoDataFound)
            throws ServerArchipelException {
        // The contract id is resolved before the billing load, so the fallback rule lookup below
        // has it whatever the load outcome.
        long contractID = pdContractProduct.getContractIDForContractProduct(contractProductID);
        ContractProductAddBilling product = new ContractProductAddBilling(contractProductID);

        // Any failure while loading, not only a missing row, is swallowed, and the product keeps
        // its constructor defaults.
        try {
            pdContractProductAddBilling.load(product, logNoDataFound);
        } catch (Exception e) {
            //contract product add billing info does not exist
        }
        int compliancyRule = pdContractProductBilling.getBillingCompliancyRuleForContractProduct(contractProductID);
        // A negative rule means the product has none of its own, so the contract-level billing
        // group rule is used.
        if (compliancyRule < 0) {
            compliancyRule =
                    pdContractCompliancy.getContractCompliancyForContractAttributeName(
                            contractID, IContractFields.FIELDS.billingGroup.getName());
        }
        product.setCompliancyRule(compliancyRule);
        return product;
    }

    public void storeContractProductAddBilling(ContractProductAddBilling contractProductAddBilling)
            throws ServerArchipelException {
        // Tries an update first and creates the row only when none exists. Other failures
        // propagate, and then the compliancy rule is not updated.
        try {
            pdContractProductAddBilling.storeInfo(contractProductAddBilling);
        } catch (NoDataFoundException e) {
            pdContractProductAddBilling.create(contractProductAddBilling);
        }
        // Runs after the store or create, so the product billing rule always mirrors the value
        // just saved.
        pdContractProductBilling
                .updateCompliancyRuleFromAddBilling(contractProductAddBilling.getID(),
                        contractProductAddBilling.getCompliancyRule());
    }
    /**
     * Returns an empty string for unknown types, which then produces a bare "," entry in the
     * non-compliant text.
     */
    private String getPriceDescriptionFromAttributes(int priceType) {
        switch (priceType) {
            case 1:
                return IContractPricingGroupFields.getFieldLabel("WashPrice");
            case 2:
                return IContractPricingGroupFields.getFieldLabel("RentPrice");
            case 3:
                return IContractPricingGroupFields.getFieldLabel("ReplacementPrice");
            case 4:
                return IContractPricingGroupFields.getFieldLabel("SalesPrice");
            default:
                return "";
        }
    }

    public List<DTOProductCompliancyStatus>
    getProductPricingCompliancyStatus(long contractID, long customerID)
            throws ServerArchipelException {

        List<String> priceAttributesForContract = pdContractAttribute.getContractAttributesForPricing(contractID);
        List<Integer> priceTypeContractAttributes = new ArrayList<>();
        List<Integer> discountTypeContractAttributes = new ArrayList<>();
        getPriceTypesFromAttributes(priceAttributesForContract, priceTypeContractAttributes,
                discountTypeContractAttributes);

        List<DTOProductCompliancyStatus> contractProductsStatusList =
            pdContractProduct.getAllContractProductsForCompliancyStatus(contractID, customerID);

        // Price types are processed in the order the contract attributes were returned. Each pass
        // appends to the same products, so the order decides the order of the descriptions.
        for (Integer priceType : priceTypeContractAttributes) {
            switch (priceType) {
                case 1:
                    Map<Long, Boolean> washStatuses = pdContractPriceList.getContractProductWashPriceCompliancyStatus(
                            contractID, customerID);
                    processProductPricingCompliancyStatus(contractProductsStatusList, washStatuses,
                            contractID, customerID, 1);
                    break;
                case 2:
                    Map<Long, Boolean> rentStatuses = pdContractPriceList.getContractProductRentPriceCompliancyStatus(
                            contractID, customerID);
                    processProductPricingCompliancyStatus(contractProductsStatusList, rentStatuses,
                            contractID, customerID, 2);
                    break;
                case 3:
                    Map<Long, Boolean> replacementStatuses =
                            pdContractPriceList.getContractProductReplacementPriceCompliancyStatus(
                            contractID, customerID);
                    processProductPricingCompliancyStatus(contractProductsStatusList, replacementStatuses,
                            contractID, customerID, 3);
                    break;
                case 4:
                    Map<Long, Boolean> salesStatuses = pdContractPriceList.getContractProductSalesPriceCompliancyStatus(
                            contractID, customerID);
                    processProductPricingCompliancyStatus(contractProductsStatusList, salesStatuses,
                            contractID, customerID, 4);
                    break;
                default:
                    break;
            }
        }
        return contractProductsStatusList;
    }

    private void processProductPricingCompliancyStatus(
            List<DTOProductCompliancyStatus> contractProductsStatusList,
            Map<Long, Boolean> statuses,
            long contractID,
            long customerID,
            int priceType) throws ServerArchipelException {
        String attributeDescription = getPriceDescriptionFromAttributes(priceType);
        for (DTOProductCompliancyStatus dtoContractProduct : contractProductsStatusList) {
            // The builder starts from the text already on the product, so earlier price types in
            // the same run keep their descriptions.
            StringBuilder nonCompliantAttributes = new StringBuilder(dtoContractProduct.getNonCompliantAttributes());
            // Only an explicit false entry marks the product non-compliant; a product id absent
            // from the map leaves the product compliant for this price type.
            if (statuses.containsKey(dtoContractProduct.getContractProductID()) &&
                    !statuses.get(dtoContractProduct.getContractProductID())) {
                nonCompliantAttributes.append(new StringBuilder(",").append(attributeDescription));
                if (dtoContractProduct.isCompliant()) {
                    dtoContractProduct.setCompliant(false);
                }
            }
            // Every appended description is prefixed with a comma, so a leading comma is stripped
            // once. Example: an empty start plus "Rent" gives ",Rent", which is stored as "Rent";
            // a start of "Wash" gives "Wash,Rent", which is kept unchanged.
            dtoContractProduct.setNonCompliantAttributes((nonCompliantAttributes.indexOf(",") == 0) ?
                    nonCompliantAttributes.substring(1) : nonCompliantAttributes.toString());
            // The attribute status is added for every product and price type, compliant or not, so
            // each product ends up with one entry per price type processed.
            DTOProductAttributeCompliancyStatus attributeCompliancyStatus =
                    calculateProductAttributeCompliancyStatus(
                            contractID,customerID, priceType, attributeDescription, dtoContractProduct);
            dtoContractProduct.getAttributes().add(attributeCompliancyStatus);
        }
    }

    private DTOProductAttributeCompliancyStatus
    calculateProductAttributeCompliancyStatus(long contractID, long customerID, int priceType,
                                              String attributeDescription,
                                              DTOProductCompliancyStatus dtoContractProduct)
            throws ServerArchipelException {
        DTOProductAttributeCompliancyStatus attributeCompliancyStatus =
                new DTOProductAttributeCompliancyStatus();
        attributeCompliancyStatus.setAttributeDescription(attributeDescription);

        List<String> priceListsCodes = Collections.emptyList();
        switch (priceType) {
                case 1:
                    priceListsCodes = pdContractPriceList.getContractProductWashPriceLists(contractID, customerID,
                            dtoContractProduct.getContractProductID());
                    break;
                case 2:
                    priceListsCodes = pdContractPriceList.getContractProductRentPriceLists(contractID, customerID,
                            dtoContractProduct.getContractProductID());
                    break;
                case 3:
                    priceListsCodes =
                            pdContractPriceList.getContractProductReplacementPriceLists(contractID, customerID,
                                    dtoContractProduct.getContractProductID());
                    break;
                case 4:
                    priceListsCodes = pdContractPriceList.getContractProductSalesPriceLists(contractID, customerID,
                            dtoContractProduct.getContractProductID());
                    break;
                default:
                    break;
        }
        // A non-empty result is read as a pair: index 0 is the contract's price list code and
        // index 1 is the code from the customer's product list. A one-element list would throw
        // here.
        if (!priceListsCodes.isEmpty()) {
            attributeCompliancyStatus.setContractValue(priceListsCodes.get(0));
            attributeCompliancyStatus.setPlpcValue(priceListsCodes.get(1));
        }
        return attributeCompliancyStatus;
    }

    public List<DTOCustomerContractCompliancy>
    getContractProductPricingCompliancy(long contractID, long contractProductID)
            throws ServerArchipelException {

        List<String> priceAttributesForContract = pdContractAttribute.getContractAttributesForPricing(contractID);
        List<Integer> priceTypeContractAttributes = new ArrayList<>();
        List<Integer> discountTypeContractAttributes = new ArrayList<>();
        // The product is loaded to get its product and size ids, which narrow the attachment check
        // to this product.
        ContractProduct contractProduct = new ContractProduct(contractProductID);
        pdContractProduct.loadInfo(contractProduct);
        getPriceTypesFromAttributes(
                priceAttributesForContract, priceTypeContractAttributes,
                discountTypeContractAttributes);

        List<DTOCustomerContractCompliancy> commonPricingCompliancy =
                pdContractProduct.getCustomersUsingContractProduct(contractProductID);

        for (DTOCustomerContractCompliancy customer : commonPricingCompliancy) {
            checkIfCustomerHasContractPriceListsForProduct(contractID,
                    customer,
                    contractProduct.getProduct().getID(),
                    contractProduct.getSizeDefinition().getID(),
                    priceTypeContractAttributes);

            if (!customer.isPricingGroupCompliant())
                continue;

            // Discount lists are never evaluated per product, so this list stays empty and only
            // price lists decide the result.
            List<Integer> priceTypeForCPL = new ArrayList<>();
            List<Integer> priceTypeForDPL = new ArrayList<>();

            if (!priceTypeContractAttributes.isEmpty())
                priceTypeForCPL = pdContractPriceList
                        .getPriceTypeForCustomerPriceListAttached(priceTypeContractAttributes, customer.getID());

            if (priceTypeForCPL.isEmpty() && priceTypeForDPL.isEmpty())
                continue;

            checkCustomerPriceListsForContractProduct(customer, priceTypeForCPL, contractID, contractProductID);
        }
        return commonPricingCompliancy;
    }

    private void checkCustomerPriceListsForContractProduct(
            DTOCustomerContractCompliancy customer, List<Integer> priceTypeForCPL,
            long contractID, long contractProductID) throws ServerArchipelException {
        for (Integer priceType : priceTypeForCPL) {
            if (priceType.equals(2)) {
                customer.setPricingGroup(
                        pdContractPriceList.hasCustomerPriceForRentForContractProduct(
                                contractID, customer.getID(), contractProductID));
                if (!customer.isPricingGroupCompliant()) {
                }
            } else if (priceType.equals(1)) {
                customer.setPricingGroup(
                        pdContractPriceList.hasCustomerPriceForWashForContractProduct(
                                contractID, customer.getID(), contractProductID));
                if (!customer.isPricingGroupCompliant()) {
                }
            } else if (priceType.equals(4)) {
                customer.setPricingGroup(
                        pdContractPriceList.hasCustomerPriceForSalesForContractProduct(
                                contractID,customer.getID(), contractProductID));
                if (!customer.isPricingGroupCompliant()) {
                }
            } else if (priceType.equals(3)) {
                customer.setPricingGroup(
                        pdContractPriceList.hasCustomerPriceForReplacementForContractProduct(
                                contractID, customer.getID(), contractProductID));
                if (!customer.isPricingGroupCompliant()) {
                }
            }
        }
    }

    public List<DTOCustomerContractCompliancy>
    getCustomerBillingCompliancyForContractProduct(long contractID, long contractProductID)
            throws ServerArchipelException {
        List<DTOCustomerContractCompliancy> productBillingCompliancy =
                pdContractCustomer.getCustomerBillingCompliancyForContractProduct(contractProductID);

        List<DTOCustomerContractCompliancy> productPricingCompliancy =
                getContractProductPricingCompliancy(contractID, contractProductID);

        for (DTOCustomerContractCompliancy customer : productBillingCompliancy) {
            //setting pricing groups compliancy from previously gotten compliancies
            int index = productPricingCompliancy.indexOf(customer);
            if (index >= 0) {
                customer.setPricingGroup(productPricingCompliancy.get(index).isPricingGroupCompliant());
            }
        }
        return productBillingCompliancy;
    }

    private void checkIfCustomerHasContractPriceListsForProduct(
            long contractID, DTOCustomerContractCompliancy customer, long productID, long sizeDefinitionID,
            List<Integer> priceTypeContractAttributes) throws ServerArchipelException {
        if (!priceTypeContractAttributes.isEmpty()) {
            customer.setPricingGroup(
                    pdContractPriceList
                            .hasCustomerAllPriceListsFromContractForProduct(priceTypeContractAttributes,
                                    contractID, customer.getID(), productID, sizeDefinitionID));
        }
    }
    
     public List<DTOProductCompliancyStatus>
    getProductBgProtectionCompliancyStatus(long contractID, long customerID)
            throws ServerArchipelException {
        List<DTOProductCompliancyStatus> bgProtectionComponentCompliancy =
                pdContractProduct.getProductBgProtectionComponentCompliancyStatus(contractID, customerID);

        for (DTOProductCompliancyStatus dto : bgProtectionComponentCompliancy) {
            // Products already non-compliant are skipped, so their descriptions are not extended.
            if (!dto.isCompliant())
                continue;

            // Only components whose contract value is "Y" are checked against pricing.
            List<Integer> priceComponents = dto.getAttributes().stream()
                    .filter(attribute -> "Y".equals(attribute.getContractValue()))
                    .map(attribute -> getPriceComponentForBgProtection(attribute.getAttribute())).collect(Collectors.toList());

            if (priceComponents.isEmpty())
                continue;

            // The pricing map is fetched once per product with that product's components, keyed by
            // contract product id and then by component.
            Map<Long, Map<Integer, Boolean>> bgProtectionPricingCompliancy =
                    pdContractPriceList.getProductBgProtectionPricingCompliancyStatus(
                            contractID, customerID, priceComponents);

            if (!bgProtectionPricingCompliancy.containsKey(dto.getContractProductID()))
                continue;

            Map<Integer, Boolean> priceComponentCompliancy =
                    bgProtectionPricingCompliancy.get(dto.getContractProductID());

            StringBuilder nonCompliantAttributes = new StringBuilder(dto.getNonCompliantAttributes());

            // Any component mapped to false makes the product non-compliant, and its description
            // is appended in map iteration order.
            for (Integer priceComponent : priceComponentCompliancy.keySet()) {
                String priceComponentDescription = getPriceComponentDescriptionForBgProtection(priceComponent);

                if (!priceComponentCompliancy.get(priceComponent)) {
                    dto.setCompliant(false);
                    nonCompliantAttributes.append(new StringBuilder(",").append(priceComponentDescription));
                }
            }
            dto.setNonCompliantAttributes(
                    nonCompliantAttributes.indexOf(",") == 0 ? 
                            nonCompliantAttributes.substring(1) : 
                            nonCompliantAttributes.toString());
        }
        return bgProtectionComponentCompliancy;
    }
}
