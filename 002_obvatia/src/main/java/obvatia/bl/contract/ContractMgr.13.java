package obvatia.bl.contract;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.dal.AbsTransactional;
import obvatia.dal.contract.IPDContract;
import obvatia.dal.contract.IPDContractBrand;
import obvatia.dal.contract.IPDContractCompliancy;
import obvatia.dal.contract.IPDContractComponentGrmCharges;
import obvatia.dal.contract.IPDContractComponentQtyCtrl;
import obvatia.dal.contract.IPDContractCustomer;
import obvatia.dal.contract.IPDContractCustomerQM;
import obvatia.dal.contract.IPDContractEmbTemp;
import obvatia.dal.contract.IPDContractEmbTempBrand;
import obvatia.dal.contract.IPDContractPriceList;
import obvatia.dal.contract.IPDContractProduct;
import obvatia.dal.contract.IPDContractProductBgProtection;
import obvatia.dal.contract.IPDContractProductBrand;
import obvatia.dal.contract.IPDContractProductOrderDelivery;
import obvatia.dal.contract.IPDContractWearerFuncBrand;
import obvatia.dal.contract.IPDContractWearerFunction;
import obvatia.dal.contract.IPDEDI_I_ContractPO;
import obvatia.dal.customer.IPDGeneralPriceList;
import obvatia.dal.customer.IPDPriceListPerCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dto.contract.DTOContractCustomerForQuantityControl;
import obvatia.dto.contract.DTOEDI_I_ContractPOHeader;
import obvatia.dto.contract.DTOEDI_I_ContractPOLine;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Spring service whose methods each run inside an AbsTransactional unit. Most methods forward
 * straight to one persistence object, so this class adds no checks of its own; null or unknown IDs
 * reach the data layer as given.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ContractMgr extends GenericManager implements IContractMgr {

    /**
     * Fields are transient, so they are left out of Java serialization of this bean.
     */
    private transient IPDPriceListPerCustomer pdPriceListPerCustomer;
    private transient IPDContract pdContract;
    private transient IPDContractCustomer pdContractCustomer;
    private transient IPDContractEmbTemp pdContractEmbTemp;
    private transient IPDContractWearerFunction pdContractWearerFunction;
    private transient IPDContractBrand pdContractBrand;
    private transient IPDContractEmbTempBrand pdContractEmbTempBrand;
    private transient IPDProduct pdProduct;
    private transient IPDContractComponentGrmCharges pdContractComponentGrmCharges;
    private transient IPDFinishingMethod pdFinishingMethod;
    private transient IPDContractWearerFuncBrand pdContractWearerFuncBrand;
    private transient IPDContractComponentQtyCtrl pdContractComponentQtyCtrl;
    private transient IPDEDI_I_ContractPO pdEDI_I_ContractPO;
    private transient IPDProductListPerCustomer pdProductListPerCustomer;
    private transient IPDContractProductBrand pdContractProductBrand;
    private transient IPDGeneralPriceList pdGeneralPriceList;
    private transient IPDContractProductOrderDelivery pdContractProductOrderDelivery;
    private transient IPDContractProductBgProtection pdContractProductBgProtection;
    private transient IPDContractCompliancy pdContractCompliancy;
    private transient IPDContractCustomerQM pdContractCustomerQM;
    private transient IPDSizeDefinition pdSizeDefinition;
    private transient IPDContractProduct pdContractProduct;
    private transient IPDContractPriceList pdContractPriceList;

    public ArrayList<ContractEmbTemp> getAvailableContractEmblemTemplates(final long contractID) throws ServerArchipelException {
        return pdContractEmbTemp.getAvailableContractEmblemTemplates(contractID);
    }

    public void storeContractComponentsForWearerFunctions(final long contractID, final boolean allowNonContractWearerFunction) throws ServerArchipelException {
        pdContract.updateContractForWearerFunctions(contractID, allowNonContractWearerFunction);
    }

    public int getCompliancyAttributeRuleForContractWearerFunction(long contractID) throws ServerArchipelException {
        return pdContract.getCompliancyAttributeRuleForContractWearerFunction(contractID);
    }

    @Override
    public ArrayList<Product> getAvailableMerchandiseGarmentsForContract(final long contractID) throws ServerArchipelException {
        //First, we get the garment rent specification
        int contractGarmentRentSpecification = pdContractComponentGrmCharges.getContractGarmentRentSpecification(contractID);
        return pdProduct.getAvailableMerchandiseGarmentsForContract(contractID, contractGarmentRentSpecification);
    }

    @Override
    public ArrayList<FinishingMethod> getAvailableFinishingMethodsForContractProduct(final long contractID, final long productID) throws ServerArchipelException {
        return pdFinishingMethod.getAvailableFinishingMethodsForContractProduct(contractID, productID);
    }

    public ArrayList<ContractWearerFunction> getAvailableContractWearerFunctions(final long contractID) throws ServerArchipelException {
        return pdContractWearerFunction.getAvailableContractWearerFunctions(contractID);
    }

    public boolean isInvoiceCommentFromContractAndIsEnforced(final long customerId) throws ServerArchipelException {
        return pdContract.isInvoiceCommentFromContractAndIsEnforced(customerId);
    }

    public boolean isStatementCommentFromContractAndIsEnforced(final long customerId) throws ServerArchipelException {
        return pdContract.isStatementCommentFromContractAndIsEnforced(customerId);
    }

    public ArrayList<ContractBrand> getContractBrandsForContract(final long contractID) throws ServerArchipelException {
        return pdContractBrand.loadAll(contractID);
    }

    public ArrayList<ContractEmbTempBrand> getAvailableContractEmblemTemplatesForBrand(final long contractID, final long brandID) throws ServerArchipelException {
        return pdContractEmbTempBrand.getAvailableContractEmblemTemplatesForBrand(contractID, brandID);
    }

    public ArrayList<ContractWearerFuncBrand> getAvailableContractWearerFunctionsForBrand(final long contractID, final long brandID) throws ServerArchipelException {
        return pdContractWearerFuncBrand.getAvailableContractWearerFunctionsForBrand(contractID, brandID);
    }

    public List<DTOContractCustomerForQuantityControl> getContractCustomersForQuantityControl(long contractID) throws ServerArchipelException {
        return pdContractCustomer.getContractCustomersForQuantityControl(contractID);
    }

    public boolean hasAccessForUserGroup(long gpl_id, long userGrpId) throws ServerArchipelException {
        return pdPriceListPerCustomer.hasAccessForUserGroup(gpl_id, userGrpId);
    }

    /**
     * Both writes commit together. The component row is created first and the customer quantity
     * control flags are updated second, so a failure in the second step rolls back the first.
     */
    @AbsTransactional(doCommit = true)
    public void createContractComponentsForQuantityControl(final ContractComponentQtyCtrl contractComponentQtyCtrl, final List<DTOContractCustomerForQuantityControl> contractCustomersForQuantityControl) throws ServerArchipelException {
        pdContractComponentQtyCtrl.create(contractComponentQtyCtrl);
        pdContractCustomer.updateContractCustomersForQuantityControl(contractCustomersForQuantityControl);
    }

    /**
     * Same order as the create case, but it stores an existing component instead of creating one.
     */
    @AbsTransactional(doCommit = true)
    public void storeContractComponentsForQuantityControl(final ContractComponentQtyCtrl contractComponentQtyCtrl, final List<DTOContractCustomerForQuantityControl> contractCustomersForQuantityControl) throws ServerArchipelException {
        pdContractComponentQtyCtrl.store(contractComponentQtyCtrl);
        pdContractCustomer.updateContractCustomersForQuantityControl(contractCustomersForQuantityControl);
    }

    public boolean getQtyControl(final long customerID, final long productID, final long sizeDefinitionID, final long finishigMethodID, int requiredQtyControlInt) throws ServerArchipelException {
        return pdContractComponentQtyCtrl.getQtyControl(customerID, productID, sizeDefinitionID, finishigMethodID, requiredQtyControlInt);
    }

    @Override
    public boolean getConsumptionPointQtyControl(final long customerID) throws ServerArchipelException {
        return pdContractComponentQtyCtrl.getConsumptionPointQtyControl(customerID);
    }

    @AbsTransactional(doCommit = true)
    public void updateEmblemTemplateGroupForCompliancy(final long customerID, final long contractID) throws ServerArchipelException {
        // The process bean is fetched through Main.getBean on every call instead of being a field,
        // so each call gets whatever instance the container hands out for that scope.
        ProcessAddCustomerToContract processAddCustomerToContract = Main.getBean(ProcessAddCustomerToContract.class);
        // The contract customer is loaded before initialize so that it is passed to the emblem
        // step as stored; if no link exists, whatever the data layer returns is forwarded
        // unchanged.
        ContractCustomer contractCustomer = pdContractCustomer.getContractCustomer(customerID, contractID);
        // The process is set up with only the contract filled in; the other arguments are null or
        // -1 placeholders, and the last flag is true. Only doProcessEmblemTemplates is run
        // afterwards, so the emblem template step must not rely on the placeholder values.
        processAddCustomerToContract.initialize(null, new Contract(contractID), null, null, -1L, -1L, -1, null, -1, null, -1, null, 0, null, -1, null, true);
        processAddCustomerToContract.doProcessEmblemTemplates(contractCustomer);
    }

    public ArrayList<DTOEDI_I_ContractPOHeader> getContractPOsAwaitingImport() throws ServerArchipelException {
        return pdEDI_I_ContractPO.getContractPOsAwaitingImport();
    }

    /**
     * The lines are keyed by the order number string, the same key that deleteEDI_I_ContractPO
     * uses to remove the imported order.
     */
    public ArrayList<DTOEDI_I_ContractPOLine> getContractPOLinesAwaitingImport(String uspsOrderNumber) throws ServerArchipelException {
        return pdEDI_I_ContractPO.getContractPOLinessAwaitingImport(uspsOrderNumber);
    }

    /**
     * Deletion is committed right away, so it should only follow a finished import of that order's
     * header and lines.
     */
    @AbsTransactional(doCommit = true)
    public void deleteEDI_I_ContractPO(final String uspsOrderNumber) throws ServerArchipelException {
        pdEDI_I_ContractPO.deleteEDI_I_ContractPO(uspsOrderNumber);
    }

    public boolean isContractProductBrandless(final long contractID, final long productID, final long finishingMethodID) throws ServerArchipelException {
        return pdContractProductBrand.isContractProductBrandless(contractID, productID, finishingMethodID);
    }

    public ContractComponentQtyCtrl getContractComponentQtyControl(final long contractID) throws ServerArchipelException {
        return pdContractComponentQtyCtrl.getContractComponentQtyControl(contractID);
    }

    @Override
    public boolean hasDefaultPriceForSelectedCurrency(int priceType, long currencyID) throws ServerArchipelException {
        return pdGeneralPriceList.hasDefaultPriceForSelectedCurrency(priceType, currencyID);
    }

    @Override
    public int getAllowReturnToStockForContractProduct(final long contractProductID) throws ServerArchipelException {
        return pdContractProductOrderDelivery.getAllowReturnToStockForContractProduct(contractProductID);
    }

    @Override
    public boolean getGarmentLossForContractProduct(final long contractProductID) throws ServerArchipelException {
        return pdContractProductBgProtection.getGarmentLossForContractProduct(contractProductID);
    }

    @Override
    public boolean getGarmentMaintenanceForContractProduct(final long contractProductID) throws ServerArchipelException {
        return pdContractProductBgProtection.getGarmentMaintenanceForContractProduct(contractProductID);
    }

    @Override
    public boolean getMBYOForContractProduct(final long contractProductID) throws ServerArchipelException {
        return pdContractProductBgProtection.getMBYOForContractProduct(contractProductID);
    }

    @Override
    public boolean isMerchandiseBuyoutCharge(long customerID) throws ServerArchipelException {
        return pdProductListPerCustomer.isMerchandiseBuyoutCharge(customerID);
    }

    @AbsTransactional(doCommit = true)
    public void updateCompliancyRuleForEmblemTemplates(final long contractID, final int compliancyRule) throws ServerArchipelException {
        pdContractCompliancy.updateCompliancyRuleForEmblemTemplates(contractID, compliancyRule);
    }

    @AbsTransactional(doCommit = true)
    public void updateCompliancyRuleForWearerFunctions(final long contractID, final int compliancyRule) throws ServerArchipelException {
        pdContractCompliancy.updateCompliancyRuleForWearerFunctions(contractID, compliancyRule);
    }

    @Override
    public boolean existCustomersUsingQM(long brandID) throws ServerArchipelException {
        return pdContractCustomerQM.existCustomersUsingQM(brandID);
    }

    @Override
    public double getRentProductPricePerContract(final Contract contract, final Product product, final long finishingMethodID) throws ServerArchipelException {
        // -999.0 is returned when the contract has no rent price list
        double rentPrice = -999.0;
        PricesPDHelper pricesPDHelper = Main.getBean(PricesPDHelper.class);
        ProductListPerCustomer plpc;
        long contractProductID = -1;

        // The pricing helper expects a per-customer product list entry, so one is built from the
        // contract and product instead of a real customer row.
        plpc = contractService.createDummyPLPC(contract, product);
        plpc.setFinishingMethod(new FinishingMethod(finishingMethodID));

        // The contract product is looked up with this size definition ID from pdSizeDefinition,
        // not with a size the caller picks, so every size of the product maps to the same contract
        // product.
        long sizeDefinitionID = pdSizeDefinition.getSizeStarID();
        contractProductID = pdContractProduct.getContractProductForContractAndPLPC(contract.getID(), product.getID(), sizeDefinitionID, finishingMethodID);

        // contractProduct is built here but never passed on; the price below depends only on
        // rentList, plpc and date.
        ContractProduct contractProduct = new ContractProduct(contractProductID);
        // Billing method 3 is set on the dummy entry before pricing, so the helper reads that
        // value rather than whatever createDummyPLPC leaves in place.
        plpc.setBillingMethod(3);
        // Prices are taken as of the moment of the call, not the contract start date, so the same
        // contract can give a different price on another day.
        Date date = new Date(System.currentTimeMillis());
        // The list is filtered by the contract's own start and end dates; the loop then keeps the
        // first entry of price type 2, so if several match, the order returned by the data layer
        // decides which one is used.
        List<ContractPriceList> contractList = pdContractPriceList.getAvailableContractPriceLists(contract.getID(), contract.getStartDate(), contract.getEndDate());
        ContractPriceList rentList = null;
        for (ContractPriceList cp : contractList) {
            if (cp.getPriceType() == 2) {
                rentList = cp;
                break;
            }
        }
        if (rentList != null) {
            // The two boolean flags are passed to the helper as they stand; their meaning lies in
            // PricesPDHelper.
            rentPrice = pricesPDHelper.getGeneralRentPriceForReleaseProduct(rentList, plpc, date, true, false);
        }
        return rentPrice;
    }

    @Override
    public ArrayList<StandardDeliveryLine> getAllStandardDeliveryLinesForContractProduct(long contractProductID, int tabNo, long qmGID) throws ServerArchipelException {
        return contractService.getAllStandardDeliveryLinesForContractProductAndTab(contractProductID, tabNo, qmGID);
    }
}
