package obvatia.bl.contract;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.FreeOfChargeAdjustment;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDRouteTransaction;
import obvatia.dal.contract.IPDCompliancyTemplateLine;
import obvatia.dal.contract.IPDContract;
import obvatia.dal.contract.IPDContractCustomer;
import obvatia.dal.contract.IPDContractCustomerBrand;
import obvatia.dal.contract.IPDContractCustomerQM;
import obvatia.dal.contract.IPDContractPrimaryToSecLink;
import obvatia.dal.contract.IPDContractProduct;
import obvatia.dal.contract.IPDContractProductBrand;
import obvatia.dal.contract.IPDContractProductPLPC;
import obvatia.dal.contract.IPDContractPurchaseOrder;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDFreeOfChargeAdjustment;
import obvatia.dto.contract.DTOCompliancyProductAttributes;
import obvatia.dto.contract.DTOContractPOMonitor;
import obvatia.dto.contract.DTOContractPONumber;
import obvatia.dto.contract.DTOContractProductPLPC;
import obvatia.dto.contract.DTOContractPurchaseOrderUsage;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ContractMgr extends GenericManager implements IContractMgr {

    private transient IPDCustomer pdCustomer;

    private transient IPDFreeOfChargeAdjustment pdFreeOfChargeAdjustment;

    private transient IPDContract pdContract;

    private transient IPDContractCustomer pdContractCustomer;

    private transient IPDContractPurchaseOrder pdContractPurchaseOrder;

    private transient IPDCompliancyTemplateLine pdCompliancyTemplateLine;

    private transient IPDContractProduct pdContractProduct;

    private transient IPDContractProductPLPC pdContractProductPLPC;

    private transient IPDRouteTransaction pdRouteTransaction;

    private transient IPDContractPrimaryToSecLink pdContractPrimaryToSecLink;

    private transient IPDInvoiceLine pdInvoiceLine;

    private transient IPDContractProductBrand pdContractProductBrand;

    private transient IPDContractCustomerBrand pdContractCustomerBrand;

    private transient IPDContractCustomerQM pdContractCustomerQM;

    /**
     * All route transactions are updated within this one committed transaction. An exception for
     * any item stops the loop at that point.
     */
    @Override
    @AbsTransactional(doCommit = true)
    public void updateAllContractAdjustmentsTransactionsForCheckInScreen(ArrayList<RouteTransaction> routeTransactionList)
            throws ServerArchipelException {
        for (RouteTransaction rt : routeTransactionList) {
            pdRouteTransaction.updateContractAdjustmentsTransactionsForCheckInScreen(rt);
        }
    }

    @Override
    public ArrayList<Boolean> getEditableValuesFromContractForContractAdjustmentOnRouteCheckIn(long contract_ID)
            throws ServerArchipelException {
        return pdContract.getEditableValuesFromContractForContractAdjustmentOnRouteCheckIn(contract_ID);
    }

    @Override
    public ArrayList<Boolean> getEditableValuesFromPLPCForContractAdjustmentOnRouteCheckIn(long plpc_id)
            throws ServerArchipelException {
        return pdContract.getEditableValuesFromPLPCForContractAdjustmentOnRouteCheckIn(plpc_id);
    }

    @Override
    public ArrayList<Boolean> getEditableValuesFromPLDPForContractAdjustmentOnRouteCheckIn(long pldp_id)
            throws ServerArchipelException {
        return pdContract.getEditableValuesFromPLDPForContractAdjustmentOnRouteCheckIn(pldp_id);
    }

    @Override
    public boolean getNonContractSuggestedRulesForTemplate(long templateID) throws ServerArchipelException {
        return pdCompliancyTemplateLine.getNonContractSuggestedRulesForTemplate(templateID);
    }

    /**
     * ContractProductValidationException is passed on to the caller as itself instead of being
     * wrapped, so the client can show the validation failure.
     */
    @Override
    @AbsTransactional(doCommit = true, throwToCaller = ContractProductValidationException.class)
    public void releaseContractProduct(long contractproductID) throws ServerArchipelException, ContractProductValidationException {
        contractService.releaseContractProduct(contractproductID);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void terminateContractProduct(long contractProductID) throws ServerArchipelException {
        pdContractProduct.updateEndDate(contractProductID);
    }

    @Override
    public ArrayList<ContractCustomer> getAvailableContractCustomersForAddingProduct(long contractID, long contractProductID,
            boolean restrictToCustomersWithBrands) throws ServerArchipelException {
        return pdContractCustomer.getAvailableContractCustomersForAddingProduct(contractID, contractProductID, restrictToCustomersWithBrands);
    }

    /**
     * Stores the items and validates them against the given contract product in one committed
     * transaction. A ContractProductValidationException reaches the caller unwrapped, as in
     * releaseContractProduct.
     */
    @Override
    @AbsTransactional(doCommit = true, throwToCaller = ContractProductValidationException.class)
    public <T extends PersistentObject> ArrayList<T> genericSaveContractProduct(ArrayList<T> list, long contractProductID) throws ServerArchipelException,
            ContractProductValidationException {
        return contractService.genericStoreValidateContractProduct(list, contractProductID);
    }

    @Override
    public boolean allowNonContractProductsForSpecificCustomer(long customerId) throws ServerArchipelException {
        return pdContractCustomer.allowNonContractProductsForSpecificCustomer(customerId);
    }

    @Override
    public boolean existContractsLinkedToCustomer(long customerID) throws ServerArchipelException {
        return pdContractCustomer.existContractsLinkedToCustomer(customerID);
    }

    /**
     * Single-customer form of processAddCustomersToContract. The customer is wrapped in a
     * one-element list, and no brand is passed. Emblem templates and wearer functions are passed
     * with mode 1 and a null ID list. The final flag is false, as in the multi-customer method.
     */
    @Override
    public void processAddCustomerToContract(CallbackObject pl, Contract contract, Customer customer, long dfStartDateLong, long dfEndDateLong,
            int rbCopyPOSelected, ArrayList<ContractPurchaseOrder> contractPurchaseOrders, int rbCopyPriceListSelected,
            ArrayList<ContractPriceList> contractPriceLists, int rbCopyProductSelected, ArrayList<Long> contractProductIDs) throws ServerArchipelException {
        // A bean is fetched on each call, so the state set by initialize is not shared with other
        // calls that use Main.getBean.
        ProcessAddCustomerToContract processAddCustomerToContract = Main.getBean(ProcessAddCustomerToContract.class);
        // Arrays.asList returns a fixed-size list, so the process cannot add to or remove from
        // this customer list.
        processAddCustomerToContract.initialize(pl, contract, Arrays.asList(new ContractCustomer(customer)), null, dfStartDateLong,
                dfEndDateLong, rbCopyPOSelected, contractPurchaseOrders, rbCopyPriceListSelected, contractPriceLists, rbCopyProductSelected,
                contractProductIDs, 1,
                null, 1, null, false);
        processAddCustomerToContract.doProcess();
    }

    @Override
    public void processAddCustomersToContract(CallbackObject pl, Contract contract, List<ContractCustomer> contractCustomers,
            ContractBrand contractBrand, long dfStartDateLong,
            long dfEndDateLong, int rbCopyPOSelected, ArrayList<ContractPurchaseOrder> contractPurchaseOrders,
            int rbCopyPriceListSelected, ArrayList<ContractPriceList> contractPriceLists,
            int rbCopyProductSelected, ArrayList<Long> contractProductIDs, int rbCopyEmblemTemplatesSelected, List<Long> contractEmblemTemplatesIDs,
            int rbContractWearerFunctions, ArrayList<ContractWearerFunction> selectedContractWearerFunctions) throws ServerArchipelException {
        ProcessAddCustomerToContract processAddCustomerToContract = Main.getBean(ProcessAddCustomerToContract.class);
        processAddCustomerToContract.initialize(pl, contract, contractCustomers, contractBrand, dfStartDateLong, dfEndDateLong, rbCopyPOSelected,
                contractPurchaseOrders, rbCopyPriceListSelected, contractPriceLists, rbCopyProductSelected, contractProductIDs,
                rbCopyEmblemTemplatesSelected, contractEmblemTemplatesIDs, rbContractWearerFunctions, selectedContractWearerFunctions, false);
        processAddCustomerToContract.doProcess();
    }

    /**
     * The PLPC process bean is fetched through Main.getBean on each call, so its state comes from
     * initialize on that call. It is then run with doProcess.
     */
    @Override
    public void processAddProductsToContract(CallbackObject pl, Contract contract, boolean cbCopyPrices, int rbCopyProductSelected,
            ArrayList<Long> contractProductIDs) throws ServerArchipelException {
        ProcessAddPLPCToContract processAddPLPCToContract = Main.getBean(ProcessAddPLPCToContract.class);
        processAddPLPCToContract.initialize(pl, contract, cbCopyPrices, rbCopyProductSelected, contractProductIDs);
        processAddPLPCToContract.doProcess();
    }

    /**
     * Adds one contract product to each given customer and reports progress per customer. The
     * product's parts are loaded once, before the loop, and shared by every customer. The bar has
     * one unit per customer, so an empty list starts and ends the process without adding anything.
     */
    @Override
    public void processAddProductToCustomers(CallbackObject pl, ContractProduct contractProduct, List<ContractCustomer> contractCustomers)
            throws ServerArchipelException {
        ABSResourceBundle res = getResourceBundle("ContractComponents_Res");
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        try {
            proxyPL.startProcess();
            proxyPL.setNoOfUnitsBar(contractCustomers.size());
            // A single ProcessAddCustomerToContract bean serves every customer in the loop. Its
            // system settings and modules are read once here, before it is handed to
            // addProductToOneCustomer.
            ProcessAddCustomerToContract processAddCustomerToContract = Main.getBean(ProcessAddCustomerToContract.class);
            processAddCustomerToContract.readSystemSettingsAndModules();
            proxyPL.setMessage(res.getString("msgAddingContractProduct") + " " + contractProduct.getProduct().getCode());
            // The map is requested for this single contract product ID and is keyed by
            // ContractProduct. The per-customer step looks up its parts with the same
            // contractProduct instance.
            Map<ContractProduct, List<ContractProduct>> contractProductParts = pdContractProduct.getContractProductsForCopyPLPC(contractProduct
                    .getContract().getID(), contractProduct.getStartDate(), contractProduct.getEndDate(), Arrays.asList(contractProduct.getID()), false,
                    -1L);
            // Each customer is processed on its own: a failure for one customer is reported to the
            // progress listener and logged, and the loop moves on to the next customer. The
            // progress bar advances whether the customer succeeded or failed.
            for (ContractCustomer contractCustomer : contractCustomers) {
                try {
                    pdCustomer.loadInfo(contractCustomer.getCustomer());
                    // call through self so addProductToOneCustomer runs in its own transaction
                    self(this).addProductToOneCustomer(contractProduct, res, proxyPL, processAddCustomerToContract, contractProductParts, contractCustomer);
                } catch (Exception e) {
                    proxyPL.setErrorMessage(e.getMessage());
                    ExceptionHandlerServer.handleWithLogOnly(e, "Error");
                }
                proxyPL.incrementBar();
            }
        } catch (ProcessCancelledException e) {
            if (proxyPL != null) {
                proxyPL.setErrorMessage(e.getMessage());
            }
            ExceptionHandlerServer.handle(e);
        } finally {
            if (proxyPL != null) {
                proxyPL.endProcess(AppServer.getCurrentSession());
            }
        }
    }

    /**
     * Runs in a new transaction that is committed on its own, so the work done for one customer
     * stays saved even if a later customer fails. This only holds when the method is called
     * through the proxy returned by self(this); a plain this-call would skip the annotation.
     */
    @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
    public void addProductToOneCustomer(ContractProduct contractProduct, ABSResourceBundle res, ProxyCallbackProgressListener proxyPL,
            ProcessAddCustomerToContract processAddCustomerToContract, Map<ContractProduct, List<ContractProduct>> contractProductParts,
            ContractCustomer contractCustomer) throws ServerArchipelException {
        proxyPL.setMessage(res.getString("msgCustomer") + " " + contractCustomer.getCustomer().getNumber());
        // Returns null when the map has no entry for contractProduct. The null is passed on
        // unchanged to both calls below.
        List<ContractProduct> productParts = contractProductParts.get(contractProduct);
        // The copy step runs before the product list per customer is created, so anything it
        // copies is in place first. Both steps share the transaction opened for this customer.
        processAddCustomerToContract.copyListIfNecessary(contractProduct, processAddCustomerToContract, contractCustomer, productParts, contractService);
        processAddCustomerToContract.createAndInsertToDBProductListPerCustomer(contractProduct, productParts, contractCustomer);
    }

    @Override
    public ContractProduct getActiveContractForPLPC(long productListPerCustomerID) throws ServerArchipelException {
        return pdContractProduct.getActiveContractForPLPC(productListPerCustomerID);
    }

    @Override
    public HashMap<Integer, DTOCompliancyProductAttributes> getComplianceRulesForContractAttribute(long contractID, long contractProductID) throws ServerArchipelException {
        return contractService.getComplianceRulesForContractAttribute(contractID, contractProductID);
    }

    @Override
    public List<DTOContractProductPLPC> getNonContractProducts(long contractID) throws ServerArchipelException {
        return pdContractProductPLPC.getNonContractProducts(contractID);
    }

    @Override
    public ArrayList<ContractCustomer> getAvailableCustomersForAddingToContract(long contractID, long currencyID, long nationalAccountID, long chainID,
            String customerName, long customerNumber) throws ServerArchipelException {
        return contractService.getAvailableCustomersForAddingToPrimaryContract(contractID, currencyID, nationalAccountID, chainID, customerName,
                customerNumber);
    }

    @Override
    public boolean isContractAllowNotContractProductsForPLPC(long customerID) throws ServerArchipelException {
        return pdContract.isContractAllowNotContractProductsForPLPC(customerID);
    }

    /**
     * Dates cross this interface as longs and are converted with ABSUtil in both directions. When
     * no expiration date is found, the sentinel -999 is returned instead of a date value, and
     * callers must test for it before converting it back.
     */
    @Override
    public long getExpirationDateOfReferenceContract(long beforeDate, long plpdID) throws ServerArchipelException {
        Date adjDate = pdFreeOfChargeAdjustment.getExpirationDateOfReferenceContract(ABSUtil.fromLongToDate(beforeDate), plpdID);
        if (adjDate == null) {
            return -999;
        }
        return ABSUtil.fromDateToLong(adjDate);
    }

    @Override
    public FreeOfChargeAdjustment getFreeOfChargeAdjustment(int adjustmentType, long plpdID, long fcaID) throws ServerArchipelException {
        return pdFreeOfChargeAdjustment.getFreeOfChargeAdjustment(adjustmentType, plpdID, fcaID);
    }

    @Override
    public boolean existsFreeOfChargeAdjustmentType1or4(long adjustmentDate, long plpdID) throws ServerArchipelException {
        return pdFreeOfChargeAdjustment.existsFreeOfChargeAdjustmentType1or4(ABSUtil.fromLongToDate(adjustmentDate), plpdID);
    }

    /**
     * Uses the same call as rejectRouteTransactions, and only the status argument differs: 1 here
     * for approve, 2 there for reject.
     */
    @Override
    @AbsTransactional(doCommit = true)
    public void approveRouteTransactions(List<RouteTransaction> routeTransactions) throws ServerArchipelException {
        pdRouteTransaction.approveRejectContractAdjustments(routeTransactions, 1);
    }

    @Override
    public Contract getPrimaryContract(long secondaryId) throws ServerArchipelException {
        return pdContractPrimaryToSecLink.getPrimaryContract(secondaryId);
    }

    @Override
    public boolean existCustomersLinkedToContract(long contractId) throws ServerArchipelException {
        return pdContractCustomer.existCustomersLinkedToContract(contractId);
    }

    /**
     * Status 2 marks a rejection, the counterpart of the value 1 used in approveRouteTransactions.
     */
    @Override
    @AbsTransactional(doCommit = true)
    public void rejectRouteTransactions(List<RouteTransaction> routeTransactions) throws ServerArchipelException {
        pdRouteTransaction.approveRejectContractAdjustments(routeTransactions, 2);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void actionsAfterCreateFromDialog(FreeOfChargeAdjustment fca) throws ServerArchipelException {
        pdFreeOfChargeAdjustment.actionsAfterCreateFromDialog(fca);
    }

    @Override
    public ArrayList<ContractDTO> getSecondaryContractsPerContract(SelectionCriteria sc) throws ServerArchipelException {
        return contractService.getSecondaryContracts(sc);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void storeContractComponents(PersistentObject component) throws ServerArchipelException {
        contractService.storeContractComponents(component);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void storeContractBillingComments(ContractBillingComments component) throws ServerArchipelException {
        contractService.storeContractBillingComments(component);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void terminateContract(CallbackObject pl, Contract contract, long lostReasonCodeID, long lostCompetitorID, long newTerminationDateLong,
            boolean shouldTerminateComponents) throws ServerArchipelException {
        contractService.terminateContract(pl, contract, lostReasonCodeID, lostCompetitorID, newTerminationDateLong, shouldTerminateComponents);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void extendContract(CallbackObject pl, Contract contract, long contractEndDate, int newDuration, long newEndDateLong,
            long renegotiatedDateLong) throws ServerArchipelException {
        contractService.extendContract(pl, contract, contractEndDate, newDuration, newEndDateLong, renegotiatedDateLong);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void createContractComponents(PersistentObject component) throws ServerArchipelException {
        contractService.createContractComponents(component);
    }

    @Override
    public ArrayList<DTOContractPOMonitor> getCollectionForContractPOMonitor(SelectionCriteria sc) throws ServerArchipelException {
        return pdContractPurchaseOrder.dynamicGetCollection(sc);
    }

    @Override
    public ArrayList<DTOContractPurchaseOrderUsage> getCollectionForContractPurchaseOrderUsage(long contractPurchaseOrderID)
            throws ServerArchipelException {
        return pdContractPurchaseOrder.getCollectionForContractPurchaseOrderUsage(contractPurchaseOrderID);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void changeContractPO(HashMap<DTOContractPONumber, DTOContractPONumber> contractPoList, long invoiceHeaderID, String invoiceNumber,
            String parentDialog) throws ServerArchipelException {
        contractService.changeContractPO(contractPoList, invoiceHeaderID, invoiceNumber, parentDialog);
    }

    /**
     * Returns the contract POs linked to the invoice, filtered for the customer and invoice date.
     * One extra blank entry is always appended last, even when no PO is linked.
     */
    @Override
    public ArrayList<DTOContractPONumber> getAllCPOsLinkedToInvoiceIncludingBlank(long invoiceHeaderID, long customerID, long invoiceNumber,
            long lInvoiceDate) throws ServerArchipelException {
        ArrayList<DTOContractPONumber> linkedContractPOs = pdContractPurchaseOrder.getAllCPOsLinkedToInvoice(invoiceHeaderID);
        linkedContractPOs = contractService.filteredLinkedContractPOs(linkedContractPOs, customerID, lInvoiceDate);
        DTOContractPONumber blankPO = new DTOContractPONumber();
        // Long.MAX_VALUE serves as the ID of the blank entry, so it cannot clash with the ID of a
        // stored PO. Callers can recognise the blank row by this ID.
        blankPO.setID(Long.MAX_VALUE);
        blankPO.setInvoiceNumber(String.valueOf(invoiceNumber));
        blankPO.setInvoiceDate(ABSUtil.fromLongToDate(lInvoiceDate));
        // The blank entry holds the amount of the invoice lines that have no PO attached. Together
        // with the linked POs it covers the whole invoice.
        blankPO.setInvoicedValue(pdInvoiceLine.getAmountOfInvoiceLinesWithNoAttachedPO(invoiceHeaderID));
        linkedContractPOs.add(blankPO);
        return linkedContractPOs;
    }

    @Override
    public boolean isContractUsingSurchargePricing(long customerID) throws ServerArchipelException {
        return pdContract.isContractUsingSurchargePricing(customerID);
    }

    @Override
    public boolean isContractAllowNonContractProducts(long customerID) throws ServerArchipelException {
        return pdContract.isContractAllowNonContractProducts(customerID);
    }

    @Override
    public boolean isContractNotAllowNonContractEmbTemp(long customerID) throws ServerArchipelException {
        return pdContract.isContractNotAllowNonContractEmbTemp(customerID);
    }

    @Override
    public boolean isContractNotAllowNonContractWearerFunc(long customerID) throws ServerArchipelException {
        return pdContract.isContractNotAllowNonContractWearerFunc(customerID);
    }

    @Override
    public ArrayList<ContractProductBrand> getAvailableContractProductsForBrand(long contractID, long brandID) throws ServerArchipelException {
        return pdContractProductBrand.getAvailableContractProductsForBrand(contractID, brandID);
    }

    @Override
    public ArrayList<ContractProductBrand> getSelectedContractProductsForBrand(long brandID) throws ServerArchipelException {
        return pdContractProductBrand.getSelectedContractProductsForBrand(brandID);
    }

    @Override
    public ArrayList<ContractCustomerBrand> getSelectedContractCustomersForBrand(long brandID) throws ServerArchipelException {
        return pdContractCustomerBrand.getSelectedContractCustomersForBrand(brandID);
    }

    @Override
    public ArrayList<ContractCustomerBrand> getAvailableContractCustomersForBrand(long contractID, long brandID) throws ServerArchipelException {
        return pdContractCustomerBrand.getAvailableContractCustomersForBrand(contractID, brandID);
    }

    @Override
    public ArrayList<ContractCustomerQM> getAvailableContractCustomersForQM(long contractID, long brandID)
            throws ServerArchipelException {
        return pdContractCustomerQM.getAvailableContractCustomersForQM(contractID, brandID);
    }

    @Override
    public boolean existCustomersUsingBrand(long brandID) throws ServerArchipelException {
        return pdContractCustomerBrand.existCustomersUsingBrand(brandID);
    }

    @Override
    public boolean checkIfCustomerProductsAreInThisBrandOrBrandLess(long customerID, long contractID, List<Long> contractProductIDs)
            throws ServerArchipelException {
        return pdContractCustomerBrand.checkIfCustomerProductsAreInThisBrandOrBrandLess(customerID, contractID, contractProductIDs);
    }

    @Override
    public boolean checkIfCustomersHavePLPCForThisContractProduct(ContractProductBrand contractProductBrand, List<Long> contractCustomersIDs)
            throws ServerArchipelException {
        return pdContractCustomerBrand.checkIfCustomersHavePLPCForThisContractProduct(contractProductBrand, contractCustomersIDs);
    }

    @Override
    public boolean customerHasBrandedContract(long customerID) throws ServerArchipelException {
        return pdContract.customerHasBrandedContract(customerID);
    }

    @Override
    public void storeContractComponentsForEmblemTemplates(long contractID, boolean allowNonContractEmbTemp) throws ServerArchipelException {
        pdContract.updateContractForEmblemTemplate(contractID, allowNonContractEmbTemp);
    }

    @Override
    public int getCompliancyAttributeRuleForContractEmblemTemplate(long contractID) throws ServerArchipelException {
        return pdContract.getCompliancyAttributeRuleForContractEmblemTemplate(contractID);
    }

}
