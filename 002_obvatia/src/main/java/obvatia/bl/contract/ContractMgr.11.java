package obvatia.bl.contract;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.customer.GeneralBgProtectionPrice;
import obvatia.bl.customer.GeneralDiscountList;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GeneralReplacementPrice;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.IPDRouteTransaction;
import obvatia.dal.contract.IPDCompliancyGroupAttributes;
import obvatia.dal.contract.IPDCompliancyTemplateLine;
import obvatia.dal.contract.IPDContract;
import obvatia.dal.contract.IPDContractCompliancy;
import obvatia.dal.contract.IPDContractComponentGrmCharges;
import obvatia.dal.contract.IPDContractCustomer;
import obvatia.dal.contract.IPDContractDiscountList;
import obvatia.dal.contract.IPDContractPriceList;
import obvatia.dal.contract.IPDContractProduct;
import obvatia.dal.contract.IPDContractProductBilling;
import obvatia.dal.customer.IPDGeneralBgProtectionPrice;
import obvatia.dal.customer.IPDGeneralDiscountList;
import obvatia.dal.customer.IPDGeneralPriceList;
import obvatia.dal.customer.IPDPriceListPerCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dto.contract.DTOCustomerContractCompliancy;
import obvatia.dto.contract.DTOProductCompliancyStatus;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Contract manager service. Mutating methods are marked to commit, while read methods pass
 * straight through to the data layer or the contract service.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ContractMgr extends GenericManager implements IContractMgr {

    private transient IPDProductListPerCustomer pdProductListPerCustomer;
    private transient IPDGeneralPriceList pdGeneralPriceList;
    private transient IPDGeneralDiscountList pdGeneralDiscountList;
    private transient IPDPriceListPerCustomer pdPriceListPerCustomer;
    private transient IPDContract pdContract;
    private transient IPDContractPriceList pdContractPriceList;
    private transient IPDContractCustomer pdContractCustomer;
    private transient IPDContractCompliancy pdContractCompliancy;
    private transient IPDCompliancyTemplateLine pdCompliancyTemplateLine;
    private transient IPDContractDiscountList pdContractDiscountList;
    private transient IPDGeneralBgProtectionPrice pdGeneralBgProtectionPrice;
    private transient IPDCompliancyGroupAttributes pdCompliancyGroupAttributes;
    private transient IPDContractProductBilling pdContractProductBilling;
    private transient IPDContractProduct pdContractProduct;
    private transient IPDContractComponentGrmCharges pdContractComponentGrmCharges;
    private transient IPDRouteTransaction pdRouteTransaction;

    @AbsTransactional(doCommit = true)
    @Override
    public void applyCompliancyTemplateToContract(long contractID, long compliancyTemplateID) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("contract_id", 1, contractID, 9);
        // This snapshot is taken before any create. Compliancies added in the loop below are
        // therefore not part of it and cannot be removed by the cleanup pass.
        ArrayList<ContractCompliancy> existingCCList = pdContractCompliancy.getCollection(sc);

        ArrayList<CompliancyTemplateLine> ctlList = pdCompliancyTemplateLine.loadAll(compliancyTemplateID);

        boolean contractCompliancyUpdatedOrAdded = false;
        // Template lines are matched to the contract's compliancies by contract attribute ID. A
        // matching compliancy takes over the template's rule, and a line without a match becomes a
        // new compliancy.
        for (CompliancyTemplateLine ctl : ctlList) {
            boolean ccFound = false;
            // The scan does not stop at the first hit. If several existing compliancies share the
            // attribute, each of them gets the template's rule.
            for (ContractCompliancy contractCompliancy : existingCCList) {
                if (contractCompliancy.getContractAttribute().getID() == ctl.getContractAttribute().getID()) {
                    contractCompliancy.setCompliancyRule(ctl.getCompliancyRule());
                    pdContractCompliancy.store(contractCompliancy);
                    ccFound = true;
                    contractCompliancyUpdatedOrAdded = true;
                }
            }

            if (!ccFound) {
                ContractCompliancy cc = new ContractCompliancy();
                cc.setCompliancyRule(ctl.getCompliancyRule());
                cc.setContract(new Contract(contractID));
                cc.setContractAttribute(ctl.getContractAttribute());
                pdContractCompliancy.create(cc);
                contractCompliancyUpdatedOrAdded = true;
            }
        }

        // Nothing was updated or added: drop the compliancies that the template no longer holds
        if (!contractCompliancyUpdatedOrAdded) {
            for (ContractCompliancy contractCompliancy : existingCCList) {
                boolean ccFound = false;
                for (CompliancyTemplateLine ctl : ctlList) {
                    if (contractCompliancy.getContractAttribute().getID() == ctl.getContractAttribute().getID()) {
                        ccFound = true;
                    }
                }

                if (!ccFound) {
                    pdContractCompliancy.remove(contractCompliancy.getID());
                }
            }

        }

        // The template ID is recorded on the contract only after the compliancies have been
        // updated, created or removed, within the same committing call.
        pdContract.updateColumn("CONTRACT", "COMPLIANCYTEMPLATE_ID", contractID, compliancyTemplateID);
    }

    public ArrayList getContractInUseByCustomers(SelectionCriteria sc) throws ServerArchipelException {
        return pdContractCustomer.dynamicGetCollection(sc);
    }

    @Override
    public boolean isSystemUserInMaintenanceGroup(long contractID, long systemUserID) throws ServerArchipelException {
        return pdContract.isSystemUserInMaintenanceGroup(contractID, systemUserID);
    }

    @Override
    public boolean existsCustAndPriceType(long customerID, int priceType) throws ServerArchipelException {
        return pdPriceListPerCustomer.existsCustAndPriceType(customerID, priceType);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public ContractPriceList saveAllGeneralContractPrices(int priceType, Contract contract, ArrayList prices) throws ServerArchipelException {
        return contractService.saveAllGeneralContractPrices(priceType, contract, prices);
    }

    @Override
    public GenericPrice findGeneralContractPrice(int priceType, GeneralPriceList priceList, PersistentObject po, long ldate) throws ServerArchipelException {
        // The incoming long is turned into a SQL date. The lookup then returns a single price for
        // that one date.
        Date date = ABSUtil.fromLongToDate(ldate);
        return Main.getBean(PricesPDHelper.class).findGeneralPrice(priceType, priceList, po, date, true, false);
    }

    @Override
    public ArrayList findGeneralPrice(int priceType, GeneralPriceList priceList, PersistentObject parentPO, long ldate) throws ServerArchipelException {
        // Unlike the single-price lookup above, this one searches from the given date up to the
        // system's maximum date. It returns a list of prices.
        Date date = ABSUtil.fromLongToDate(ldate);
        return Main.getBean(PricesPDHelper.class).findGeneralPrice(priceType, priceList, parentPO, date, ABSUtil.getABSMaxDate(), true, true);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public ContractDiscountList saveAllGeneralContractDiscounts(int priceType, Contract contract, ArrayList discounts) throws ServerArchipelException {
        return pdContractDiscountList.createOrUpdateGeneralDiscountListForContract(priceType, contract, discounts);
    }

    @Override
    public GenericDiscount findGeneralContractDiscount(int priceType, GeneralDiscountList priceList, PersistentObject po, long ldate) throws ServerArchipelException {
        Date date = ABSUtil.fromLongToDate(ldate);
        return Main.getBean(PricesPDHelper.class).findGeneralDiscount(priceType, priceList, po, date);
    }

    @Override
    public ArrayList<GenericDiscount> findGeneralDiscount(int priceType, PersistentObject priceList, ProductListPerCustomer parentPO, long ldate) throws ServerArchipelException {
        // This uses the same range lookup as the price search, up to the maximum date, but with
        // the price flag turned off. That makes it return discounts.
        Date date = ABSUtil.fromLongToDate(ldate);
        return Main.getBean(PricesPDHelper.class).findGeneralPrice(priceType, priceList, parentPO, date, ABSUtil.getABSMaxDate(), false, true);
    }

    @Override
    public ArrayList getContractDiscountLists(SelectionCriteria selectionCriteria, long contractID) throws ServerArchipelException {
        ArrayList discountLists = null;
        // Any failure while loading is only logged, and the caller then gets null instead of an
        // exception.
        try {
            discountLists = pdGeneralDiscountList.loadBothDiscountlists(selectionCriteria, contractID);
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        return discountLists;
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void deleteGeneralPriceDiscount(int priceType, PersistentObject genericPriceDiscount, boolean price) throws ServerArchipelException {
        Main.getBean(PricesPDHelper.class).deleteGeneralPriceDiscount(priceType, genericPriceDiscount, price);
    }

    @Override
    public List<GenericPrice> getAllBudgetProtectionPriceForCustomer(SelectionCriteria sc) throws ServerArchipelException {
        return Main.getBean(PricesPDHelper.class).getAllBudgetProtectionPriceForCustomer(sc);
    }

    @Override
    public List<GeneralBgProtectionPrice> getAllGeneralBgProtectionPrices(SelectionCriteria sc, long generalPriceListID) throws ServerArchipelException {
        return pdGeneralBgProtectionPrice.getInfoCollection(sc, generalPriceListID);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void createSpecialGeneralRentPrices(GeneralRentPrice generalRentPrice) throws ServerArchipelException {
        contractService.createSpecialGeneralRentPrices(generalRentPrice);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void createSpecialGeneralSalesPrices(GeneralSalesPrice generalSalesPrice) throws ServerArchipelException {
        contractService.createSpecialGeneralSalesPrices(generalSalesPrice);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void createSpecialSizePrices(GeneralPriceList gpl) throws ServerArchipelException {
        contractService.createSpecialSizePrices(gpl);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void createSpecialGeneralReplacementPrices(GeneralReplacementPrice generalReplacementPrice) throws ServerArchipelException {
        contractService.createSpecialGeneralReplacementPrices(generalReplacementPrice);
    }

    @Override
    public ArrayList getGeneralSizeSpecialPricesForToolTip(int priceType, GenericPrice parentPrice) throws ServerArchipelException {
        return Main.getBean(PricesPDHelper.class).getGeneralSizeSpecialPricesForToolTip(priceType, parentPrice);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateCompliancyRuleForAllContractProducts(long contractID, int compliancyRule, String groupAttributeTableName) throws ServerArchipelException {
        pdContractCompliancy.updateCompliancyRuleForAllContractProducts(contractID, compliancyRule, groupAttributeTableName);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void saveAllCompliancyContractAttributes(ArrayList<CompliancyGroupAttributes> lines, long contractID) throws ServerArchipelException {
        // A null or empty list returns at once, so the data layer is never called with nothing to
        // store.
        if (lines == null || lines.size() == 0) {
            return;
        }
        pdCompliancyGroupAttributes.storeAll(contractID, lines);
    }

    @Override
    public ArrayList<CompliancyGroupAttributes> loadAllForAttributeGroup(long parentID, int groupNumber) throws ServerArchipelException {
        return pdCompliancyGroupAttributes.loadAllForAttributeGroup(parentID, groupNumber);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateCompliancyRulePricingForAllContractProducts(long contractID, int compliancyRule) throws ServerArchipelException {
        pdContractProductBilling.updateCompliancyRulePricingForAllContractProducts(contractID, compliancyRule);
    }

    @Override
    public ArrayList<GenericPrice> findContractChangesPerWeekPrices(long contractID, long contractEndDate, ProductListPerCustomer po, boolean checkFreq,
            boolean matchExactCustomerFrequency, String contractCode) throws ServerArchipelException {
        // The price lists are filtered by contract code and loaded for the contract. Only the
        // contract end date is passed on as the lookup date.
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("code", 16, contractCode, 9);
        ArrayList contractPriceLists = pdGeneralPriceList.loadBothPricelists(sc, contractID);
        return Main.getBean(PricesPDHelper.class).findContractChangesPerWeekPrices(contractPriceLists, po, ABSUtil.fromLongToDate(contractEndDate), true,
                false);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public ContractPriceList createOrUpdateGeneralBgProtectionPriceListForContract(int priceType, Contract contract, ArrayList<GeneralBgProtectionPrice> prices)
            throws ServerArchipelException {

        // The contract's existing price lists are loaded with an empty selection criteria, with no
        // extra filter. They are handed on so the budget protection price list can be created or
        // updated against them.
        List<GeneralPriceList> contractPriceLists = getContractPriceLists(new SelectionCriteria(), contract.getID());
        return pdContractPriceList.createOrUpdateGeneralBgProtectionPriceListForContract(priceType, contract, prices, contractPriceLists);
    }

    @Override
    public GenericPrice findContractGeneralBudgetProtectionPrice(long contractID, ProductListPerCustomer plpc, int priceComponent, long longDate)
            throws ServerArchipelException {
        return pdGeneralBgProtectionPrice.findContractGeneralBudgetProtectionPrice(contractID, plpc, priceComponent, ABSUtil.fromLongToDate(longDate));
    }

    @Override
    public ArrayList<GenericPrice> getAllGeneralBgProtectionPricesForContractProduct(long contractID, ProductListPerCustomer plpc, int priceComponent)
            throws ServerArchipelException {
        return pdGeneralBgProtectionPrice.getAllGeneralBgProtectionPricesForContractProduct(contractID, plpc, priceComponent);
    }

    @Override
    public int getContractCompliancyForContractAttributeName(long contractID, String attributeName) throws ServerArchipelException {
        return pdContractCompliancy.getContractCompliancyForContractAttributeName(contractID, attributeName);
    }

    @Override
    public ArrayList getAllGeneralImageCarePricesForContractProduct(ProductListPerCustomer plpc, long contractID) throws ServerArchipelException {
        return contractService.getAllGeneralImageCarePricesForContractProduct(plpc, contractID);
    }

    @Override
    public GenericPrice findGenericInsurancePriceForContractProduct(ProductListPerCustomer plpc, long contractID) throws ServerArchipelException {
        return contractService.findGenericInsurancePriceForContractProduct(plpc, contractID);
    }

    @Override
    public List<DTOCustomerContractCompliancy> getCustomerContractProductBillingCompliancy(long contractID) throws ServerArchipelException {
        return pdContractCustomer.getCustomerContractProductBillingCompliancy(contractID);
    }

    @Override
    public List<DTOCustomerContractCompliancy> getCustomerContractProductLogisticsCompliancy(long contractID) throws ServerArchipelException {
        return pdContractCustomer.getCustomerContractProductLogisticsCompliancy(contractID);
    }

    @Override
    public List<DTOCustomerContractCompliancy> getCustomerContractProductMiscellaneousCompliancy(long contractID) throws ServerArchipelException {
        return pdContractCustomer.getCustomerContractProductMiscellaneousCompliancy(contractID);
    }

    @Override
    public List<DTOCustomerContractCompliancy> getCustomerContractProductBudgetProtection(long contractID) throws ServerArchipelException {
        return pdContractCustomer.getCustomerContractProductBudgetProtection(contractID);
    }

    @Override
    public List<DTOCustomerContractCompliancy> getCustomerContractProductImageCare(long contractID) throws ServerArchipelException {
        return pdContractCustomer.getCustomerContractProductImageCare(contractID);
    }

    @Override
    public List<DTOProductCompliancyStatus> getProductBillingCompliancyStatus(long contractID, long customerID) throws ServerArchipelException {
        return pdContractProduct.getProductBillingCompliancyStatus(contractID, customerID);
    }

    @Override
    public List<DTOCustomerContractCompliancy> getCustomerLogisticsCompliancyForContractProduct(long contractProductID) throws ServerArchipelException {
        return pdContractCustomer.getCustomerLogisticsCompliancyForContractProduct(contractProductID);
    }

    @Override
    public List<DTOCustomerContractCompliancy> getCustomerMiscellaneousCompliancyForContractProduct(long contractProductID) throws ServerArchipelException {
        return pdContractCustomer.getCustomerMiscellaneousCompliancyForContractProduct(contractProductID);
    }

    @Override
    public List<DTOCustomerContractCompliancy> getCommonProductsPricingCompliancy(long contractID) throws ServerArchipelException {
        return contractService.getCommonProductsPricingCompliancy(contractID);
    }

    @Override
    public List<DTOProductCompliancyStatus> getProductLogisticsCompliancyStatus(long contractID, long customerID) throws ServerArchipelException {
        return pdContractProduct.getProductLogisticsCompliancyStatus(contractID, customerID);
    }

    @Override
    public List<DTOProductCompliancyStatus> getProductMiscellaneousCompliancyStatus(long contractID, long customerID) throws ServerArchipelException {
        return pdContractProduct.getProductMiscellaneousCompliancyStatus(contractID, customerID);
    }

    @Override
    public List<DTOCustomerContractCompliancy> getCustomerImageCareCompliancyForContractProduct(long contractProductID) throws ServerArchipelException {
        return pdContractCustomer.getCustomerImageCareCompliancyForContractProduct(contractProductID);
    }

    @Override
    public List<DTOCustomerContractCompliancy> getCustomerBudgetProtectionForContractProduct(long contractProductID) throws ServerArchipelException {
        return pdContractCustomer.getCustomerBudgetProtectionForContractProduct(contractProductID);
    }

    @Override
    public List<DTOCustomerContractCompliancy> getCustomerAddBillingCompliancyForContractProduct(long contractProductID) throws ServerArchipelException {
        return pdContractCustomer.getCustomerAddBillingCompliancyForContractProduct(contractProductID);
    }

    @Override
    public ContractProductAddBilling loadContractProductAddBilling(long contractProductID, boolean logNoDataFound) throws ServerArchipelException {
        return contractService.loadContractProductAddBilling(contractProductID, logNoDataFound);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void storeContractProductAddBilling(ContractProductAddBilling contractProductAddBilling) throws ServerArchipelException {
        contractService.storeContractProductAddBilling(contractProductAddBilling);
    }

    @Override
    public List<DTOProductCompliancyStatus> getProductPricingCompliancyStatus(long contractID, long customerID) throws ServerArchipelException {
        return contractService.getProductPricingCompliancyStatus(contractID, customerID);
    }

    @Override
    public List<DTOCustomerContractCompliancy> getContractProductPricingCompliancy(long contractID, long contractProductID) throws ServerArchipelException {
        return contractService.getContractProductPricingCompliancy(contractID, contractProductID);
    }

    @Override
    public List<DTOCustomerContractCompliancy> getCustomerBillingCompliancyForContractProduct(long contractID, long contractProductID) throws ServerArchipelException {
        return contractService.getCustomerBillingCompliancyForContractProduct(contractID, contractProductID);
    }

    @Override
    public boolean isPLPCLinkedToContract(long productListPerCustomerID) throws ServerArchipelException {
        // The answer comes from whether an enforced common compliancy exists for the product list
        // per customer. The bare existence of a contract link is not what is checked.
        return pdContractCompliancy.existsEnforcedCommonCompliancyForPLPC(productListPerCustomerID);
    }

    @Override
    public List<DTOProductCompliancyStatus> getProductBgProtectionCompliancyStatus(long contractID, long customerID) throws ServerArchipelException {
        return contractService.getProductBgProtectionCompliancyStatus(contractID, customerID);
    }

    @Override
    public List<DTOProductCompliancyStatus> getProductImageCareCompliancyStatus(long contractID, long customerID) throws ServerArchipelException {
        return pdContractProduct.getProductImageCareCompliancyStatus(contractID, customerID);
    }

    @Override
    public boolean isContractProdSizeSurchargePricing(long contractID) throws ServerArchipelException {
        return pdContractComponentGrmCharges.isContractProdSizeSurchargePricing(contractID);
    }

    @Override
    public String getContractDescriptionFromProductContractID(long contractProductID) throws ServerArchipelException {
        return pdContract.getContractDescriptionFromProductContractID(contractProductID);
    }
    @Override
    public String getContractDescriptionFromProductPLPC_ID(long plpcID) throws ServerArchipelException {
        return pdContract.getContractDescriptionFromProductPLPC_ID(plpcID);
    }

    @Override
    public String getContractCodeForPLPC(long plpcID) throws ServerArchipelException {
        return pdProductListPerCustomer.getContractCodeForPLPC(plpcID);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateContractAdjustmentsTransactionsForCheckInScreen(RouteTransaction routetransaction) throws ServerArchipelException {
        pdRouteTransaction.updateContractAdjustmentsTransactionsForCheckInScreen(routetransaction);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateContractAdjustmentsTransactionsForCheckInDeliveryScreen(RouteTransaction routetransaction) throws ServerArchipelException {
        // Runs the same update as the check-in screen first and then the same-department pass. The
        // delivery screen gets both, in this order.
        pdRouteTransaction.updateContractAdjustmentsTransactionsForCheckInScreen(routetransaction);
        pdRouteTransaction.updateContractAdjustmentsTransactionsForCheckInScreenOnSameDepartment(routetransaction);
    }

}
