package obvatia.bl.contract;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.ProductGroupPerCustomer;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.WeighingCategory;
import obvatia.cache.CacheManager;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDEmailSetting;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.billing.IPDRouteTransaction;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.contract.IPDCompetitor;
import obvatia.dal.contract.IPDCompliancyGroupAttributes;
import obvatia.dal.contract.IPDCompliancyTemplateLine;
import obvatia.dal.contract.IPDContract;
import obvatia.dal.contract.IPDContractAmendment;
import obvatia.dal.contract.IPDContractAttribute;
import obvatia.dal.contract.IPDContractBrand;
import obvatia.dal.contract.IPDContractCompliancy;
import obvatia.dal.contract.IPDContractComponentGrmCharges;
import obvatia.dal.contract.IPDContractComponentQtyCtrl;
import obvatia.dal.contract.IPDContractCustomer;
import obvatia.dal.contract.IPDContractCustomerBrand;
import obvatia.dal.contract.IPDContractCustomerQM;
import obvatia.dal.contract.IPDContractDiscountList;
import obvatia.dal.contract.IPDContractEmbTemp;
import obvatia.dal.contract.IPDContractEmbTempBrand;
import obvatia.dal.contract.IPDContractPriceList;
import obvatia.dal.contract.IPDContractPrimaryToSecLink;
import obvatia.dal.contract.IPDContractProduct;
import obvatia.dal.contract.IPDContractProductBgProtection;
import obvatia.dal.contract.IPDContractProductBilling;
import obvatia.dal.contract.IPDContractProductBrand;
import obvatia.dal.contract.IPDContractProductMiscellaneous;
import obvatia.dal.contract.IPDContractProductOrderDelivery;
import obvatia.dal.contract.IPDContractProductPLPC;
import obvatia.dal.contract.IPDContractPurchaseOrder;
import obvatia.dal.contract.IPDContractPurchaseOrderLine;
import obvatia.dal.contract.IPDContractType;
import obvatia.dal.contract.IPDContractWearerFuncBrand;
import obvatia.dal.contract.IPDContractWearerFunction;
import obvatia.dal.contract.IPDContractsPerCustomer;
import obvatia.dal.contract.IPDEDI_I_ContractPO;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDCustomerCostReportPrice;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.dal.customer.IPDCustomerRentDiscount;
import obvatia.dal.customer.IPDCustomerSalesPrice;
import obvatia.dal.customer.IPDCustomerWashDiscount;
import obvatia.dal.customer.IPDCustomerWeightDiscount;
import obvatia.dal.customer.IPDDefResidualValueScheme;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDiscountListPerCustomer;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDFreeOfChargeAdjustment;
import obvatia.dal.customer.IPDGainLostReason;
import obvatia.dal.customer.IPDGeneralBgProtectionPrice;
import obvatia.dal.customer.IPDGeneralDiscountList;
import obvatia.dal.customer.IPDGeneralEmblemPrice;
import obvatia.dal.customer.IPDGeneralInsurancePrice;
import obvatia.dal.customer.IPDGeneralPriceList;
import obvatia.dal.customer.IPDGeneralRentPrice;
import obvatia.dal.customer.IPDGeneralRepairPrice;
import obvatia.dal.customer.IPDGeneralReplacementPrice;
import obvatia.dal.customer.IPDGeneralSalesPrice;
import obvatia.dal.customer.IPDGeneralSpecSizeChargePrice;
import obvatia.dal.customer.IPDGeneralSpecialChargePrice;
import obvatia.dal.customer.IPDGeneralWashPrice;
import obvatia.dal.customer.IPDGeneralWeightPrice;
import obvatia.dal.customer.IPDPriceListPerCustomer;
import obvatia.dal.customer.IPDPriceListPerMarketSegment;
import obvatia.dal.customer.IPDProductGroupPerCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.customer.IPDResValSchemePerPLPCReasonCode;
import obvatia.dal.customer.IPDResidualValueScheme;
import obvatia.dal.customer.IPDSeason;
import obvatia.dal.customer.IPDSeasonType;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.customer.IPDTemporaryDeliveryStop;
import obvatia.dal.customer.IPDTransportArticle;
import obvatia.dal.customer.IPDWEBUser;
import obvatia.dal.customer.IPDWeighingCategoryPerCustomer;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.delivery.IPDInternetOrder;
import obvatia.dal.delivery.IPDReferenceWeighing;
import obvatia.dal.delivery.IPDReferenceWeighingDetails;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.delivery.IPDStockCountSchedule;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dal.garment.IPDFinishingCode;
import obvatia.dal.garment.IPDLabelLayout;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.ors.IPDTreatmentCheckScheme;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDBusinessUnitActivities;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductGroup;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.product.IPDWashingProcess;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Spring service behind a class-based scoped proxy. Each method runs inside the transaction
 * handling that AbsTransactional declares. The persistence fields are transient, so they are not
 * serialized with the bean.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ContractMgr extends GenericManager implements IContractMgr {
    private transient IPDCompetitor pdCompetitor;
    private transient IPDTransportArticle pdTransportArticle;
    private transient IPDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;
    private transient IPDProductGroupPerCustomer pdProductGroupPerCustomer;
    private transient IPDStandardDelivery pdStandardDelivery;
    private transient IPDStandardDeliveryLine pdStandardDeliveryLine;
    private transient IPDProductListPerCustomer pdProductListPerCustomer;
    private transient IPDGainLostReason pdGainLostReason;
    private transient IPDDeliveryScheme pdDeliveryScheme;
    private transient IPDResidualValueScheme pdResidualValueScheme;
    private transient IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
    private transient IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
    private transient IPDContractsPerCustomer pdContractsPerCustomer;
    private transient IPDDistributionPoint pdDistributionPoint;
    private transient IPDDepartment pdDepartment;
    private transient IPDCustomer pdCustomer;
    private transient IPDWearer pdWearer;
    private transient IPDInternetOrder pdInternetOrder;
    private transient IPDProduct pdProduct;
    private transient IPDFinishingMethod pdFinishingMethod;
    private transient IPDProductSize pdProductSize;
    private transient IPDSizeDefinition pdSizeDefinition;
    private transient IPDBusinessUnit pdBusinessUnit;
    private transient IPDTemporaryDeliveryStop pdTemporaryDeliveryStop;
    private transient IPDFreeOfChargeAdjustment pdFreeOfChargeAdjustment;
    private transient IPDGeneralPriceList pdGeneralPriceList;
    private transient IPDGeneralDiscountList pdGeneralDiscountList;
    private transient IPDGeneralWashPrice pdGeneralWashPrice;
    private transient IPDGeneralRentPrice pdGeneralRentPrice;
    private transient IPDGeneralReplacementPrice pdGeneralReplacementPrice;
    private transient IPDGeneralSalesPrice pdGeneralSalesPrice;
    private transient IPDGeneralEmblemPrice pdGeneralEmblemPrice;
    private transient IPDGeneralWeightPrice pdGeneralWeightPrice;
    private transient IPDGeneralRepairPrice pdGeneralRepairPrice;
    private transient IPDPriceListPerCustomer pdPriceListPerCustomer;
    private transient IPDCustomerSalesPrice pdCustomerSalesPrice;
    private transient IPDDiscountListPerCustomer pdDiscountListPerCustomer;
    private transient IPDCustomerWashDiscount pdCustomerWashDiscount;
    private transient IPDCustomerRentDiscount pdCustomerRentDiscount;
    private transient IPDCustomerWeightDiscount pdCustomerWeightDiscount;
    private transient IPDPriceListPerMarketSegment pdPriceListPerMarketSegment;
    private transient IPDSeasonType pdSeasonType;
    private transient IPDStockCountSchedule pdStockCountSchedule;
    private transient IPDGeneralInsurancePrice pdGeneralInsurancePrice;
    private transient IPDSeason pdSeason;
    private transient IPDWorkOrderLine pdWorkOrderLine;
    private transient IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;
    private transient IPDStraightEvenReturn pdStraightEvenReturn;
    private transient IPDWearerInventory pdWearerInventory;
    private transient IPDWorkOrder pdWorkOrder;
    private transient IPDResValSchemePerPLPCReasonCode pdResValSchemePerPLPCReasonCode;
    private transient IPDDefResidualValueScheme pdDefResidualValueScheme;
    private transient IPDCustomerActivities pdCustomerActivities;
    private transient IPDBusinessUnitActivities pdBusinessUnitActivities;
    private transient IPDProductGroup pdProductGroup;
    private transient IPDWEBUser pdWEBUser;
    private transient IPDStop pdStop;
    private transient IPDContractType pdContractType;
    private transient IPDContractAmendment pdContractAmendment;
    private transient IPDContractCustomer pdCustomerContracts;
    private transient IPDContract pdContract;
    private transient IPDAddress pdAddress;
    private transient IPDContractPriceList pdContractPriceList;
    private transient IPDStatus pdStatus;
    private transient IPDWashingProcess pdWashingProcess;
    private transient IPDFinishingCode pdFinishingCode;
    private transient IPDTreatmentCheckScheme pdTreatmentCheckScheme;
    private transient IPDLabelLayout pdLabelLayout;
    private transient IPDGeneralSpecialChargePrice pdGeneralSpecialChargePrice;
    private transient IPDGeneralSpecSizeChargePrice pdGeneralSpecSizeChargePrice;
    private transient IPDEmailSetting pdEmailSetting;
    private transient IPDCustomerCostReportPrice pdCustomerReportPrice;
    private transient IPDContractCustomer pdContractCustomer;
    private transient IPDContractPurchaseOrder pdContractPurchaseOrder;
    private transient IPDContractPurchaseOrderLine pdContractPurchaseOrderLine;
    private transient IPDInvoiceLineType pdInvoiceLineType;
    private transient IPDReferenceWeighing pdReferenceWeighing;
    private transient IPDReferenceWeighingDetails pdReferenceWeighingDetails;
    private transient IPDContractCompliancy pdContractCompliancy;
    private transient IPDCompliancyTemplateLine pdCompliancyTemplateLine;
    private transient IPDContractAttribute pdContractAttribute;
    private transient IPDContractProductMiscellaneous pdContractProductMiscellaneous;
    private transient IPDContractDiscountList pdContractDiscountList;
    private transient IPDGeneralBgProtectionPrice pdGeneralBgProtectionPrice;
    private transient IPDCompliancyGroupAttributes pdCompliancyGroupAttributes;
    private transient IPDContractProductBilling pdContractProductBilling;
    private transient IPDContractProduct pdContractProduct;
    private transient IPDContractProductPLPC pdContractProductPLPC;
    private transient IPDContractComponentGrmCharges pdContractComponentGrmCharges;
    private transient IPDRouteTransaction pdRouteTransaction;
    private transient IPDContractPrimaryToSecLink pdContractPrimaryToSecLink;
    private transient IPDInvoiceLine pdInvoiceLine;
    private transient IPDContractProductBrand pdContractProductBrand;
    private transient IPDContractCustomerBrand pdContractCustomerBrand;
    private transient IPDContractEmbTemp pdContractEmbTemp;
    private transient IPDContractWearerFunction pdContractWearerFunction;
    private transient IPDContractBrand pdContractBrand;
    private transient IPDContractEmbTempBrand pdContractEmbTempBrand;
    private transient IPDContractWearerFuncBrand pdContractWearerFuncBrand;
    private transient IPDContractComponentQtyCtrl pdContractComponentQtyCtrl;
    private transient IPDEDI_I_ContractPO pdEDI_I_ContractPO;
    private transient IPDContractProductOrderDelivery pdContractProductOrderDelivery;
    private transient IPDContractProductBgProtection pdContractProductBgProtection;
    private transient IPDContractCustomerQM pdContractCustomerQM;

    public PersistentObject getDefaultTransportArticle() throws ServerArchipelException {
        return (pdTransportArticle.getDefaultTransportArticle());
    }

    /**
     * Each of the uniqueness checks below only forwards to its own persistence object. This one
     * covers weighing-category-per-customer rows, and the id passed in excludes the row being
     * edited.
     */
    public boolean isEANWNumberUnique(long customerID, long wcpcID, long eanNumber) throws ServerArchipelException {
        return (pdWeighingCategoryPerCustomer.isEANNumberUnique(customerID, wcpcID, eanNumber));
    }

    /**
     * Checks the EAN against product-list-per-customer rows for the customer.
     */
    public boolean isEANPNumberUnique(long customerID, long plpcID, long eanNumber) throws ServerArchipelException {
        return (pdProductListPerCustomer.isEANNumberUnique(customerID, plpcID, eanNumber));
    }

    /**
     * Checks the EAN against contract-product miscellaneous rows within a contract.
     */
    public boolean isEANNumberUnique(long contractID, long contractProductID, long eanNumber) throws ServerArchipelException {
        return (pdContractProductMiscellaneous.isEANNumberUnique(contractID, contractProductID, eanNumber));
    }

    /**
     * Checks the NAN against contract-product miscellaneous rows, with the product id added to the
     * scope.
     */
    public boolean isNANNumberUnique(long contractID, long productID, long contractProductID, long nanNumber) throws ServerArchipelException {
        return (pdContractProductMiscellaneous.isNANNumberUnique(contractID, productID, contractProductID, nanNumber));
    }

    /**
     * The delivery date arrives as a long and is converted to an SQL date before the lookup.
     */
    public WeighingCategory getResidentialWeighingCategory(long customerID, long deliveryDate) throws ServerArchipelException {
        return pdWeighingCategoryPerCustomer.getResidentialWeighingCategory(customerID, ABSUtil.fromLongToDate(deliveryDate));
    }

    /**
     * The BU overloads differ only in which filters they forward. This one passes both the process
     * and invoice business units together with the two flags.
     */
    public ArrayList getAllWeighingCategoryPerCustomersByBU(long customer_id,
            long processBU_id, long invoiceBU_id, boolean callFromWeighingTicketTS, boolean checkInvoiceBU)
            throws ServerArchipelException {
        return pdWeighingCategoryPerCustomer.getCollectionByBU(customer_id, processBU_id,
                invoiceBU_id, callFromWeighingTicketTS, checkInvoiceBU);
    }

    /**
     * Same as above but without an invoice business unit. The flags are still forwarded.
     */
    public ArrayList getAllWeighingCategoryPerCustomersByBU(long customer_id,
            long processBU_id, boolean callFromWeighingTicketTS, boolean checkInvoiceBU)
            throws ServerArchipelException {
        return pdWeighingCategoryPerCustomer.getCollectionByBU(customer_id, processBU_id,
                callFromWeighingTicketTS, checkInvoiceBU);
    }

    /**
     * Filters by the process and invoice business units only. This is the only overload with a
     * typed result list.
     */
    public ArrayList<WeighingCategoryPerCustomer> getAllWeighingCategoryPerCustomersByBU(long customer_id,
            long processBU_id, long invoiceBU_id)
            throws ServerArchipelException {
        return pdWeighingCategoryPerCustomer.getCollectionByBU(customer_id, processBU_id, invoiceBU_id);
    }

    /**
     * Filters by the process business unit alone.
     */
    public ArrayList getAllWeighingCategoryPerCustomersByBU(long customer_id,
            long processBU_id) throws ServerArchipelException {
        return pdWeighingCategoryPerCustomer.getCollectionByBU(customer_id, processBU_id);
    }

    /**
     * Converts the epoch-millisecond bounds to SQL dates, then asks whether the given period
     * overlaps the lifespans of other rows. The extra where fields and values are passed through
     * unchanged and are expected to be parallel lists.
     */
    public boolean checkLifeSpanWeighingCategoryPerCustomer(long id, long lstartDate, long lendDate, ArrayList additionalWhereFields, ArrayList additionalWhereValues) throws ServerArchipelException {
        java.sql.Date startDate = ABSUtil.fromLongToDate(lstartDate);
        java.sql.Date endDate = ABSUtil.fromLongToDate(lendDate);
        return pdWeighingCategoryPerCustomer.checkLifeSpan(id, startDate, endDate, additionalWhereFields, additionalWhereValues);
    }

    /**
     * Returns the customer's weighing-category row for the given date with its price and discount
     * filled in. When no row exists, a transient object is built for the customer/category pair so
     * that pricing still resolves; it is not persisted here, and its invoice method is set to 3
     * before the lookup.
     */
    public WeighingCategoryPerCustomer getWeighingCategoryPerCustomerAndActivePrice(long customerID, long weighingCategoryID, long ldate) throws ServerArchipelException {
        java.sql.Date date = ABSUtil.fromLongToDate(ldate);
        WeighingCategoryPerCustomer weighingCategoryPerCustomer = null;
        weighingCategoryPerCustomer = pdWeighingCategoryPerCustomer.getWeighingCategoryPerCustomer(customerID, weighingCategoryID, date);
        // A null from the lookup means no row is active for this customer and category on the
        // date, not an error.
        if (weighingCategoryPerCustomer == null) {
            weighingCategoryPerCustomer = new WeighingCategoryPerCustomer();
            weighingCategoryPerCustomer.setCustomer(new Customer(customerID));
            weighingCategoryPerCustomer.setWeighingCategory(new WeighingCategory(weighingCategoryID));
            weighingCategoryPerCustomer.setInvoiceMethod(3);
        }
        // Price and discount are always looked up, for a stored row and for a built one alike,
        // both with price kind 5 and the same date. This means a caller always gets a current
        // price and discount, even for a category the customer has no row for.
        weighingCategoryPerCustomer.setCurrentPrice(5, Main.getBean(PricesPDHelper.class).findPrice(5, weighingCategoryPerCustomer, date));
        weighingCategoryPerCustomer.setCurrentDiscount(5, Main.getBean(PricesPDHelper.class).findDiscount(5, weighingCategoryPerCustomer, date));
        return weighingCategoryPerCustomer;
    }

    /**
     * Object caching is turned on for the current transaction before the collection is read, so
     * the objects loaded for this selection can be served from the cache. Moving this call after
     * the read would load without caching.
     */
    public ArrayList getAllProductGroupPerCustomers(SelectionCriteria sc) throws ServerArchipelException {
        Transaction.startCaching(CacheManager.OBJECTS);
        return pdProductGroupPerCustomer.getCollection(sc);
    }

    /**
     * The trailing true asks for active product groups only.
     */
    public ArrayList getAllActiveProductGroupsPerCustomer(long customerID, long languageID) throws ServerArchipelException {
        return pdProductGroupPerCustomer.getAllProductGroupsPerCustomer(customerID, languageID, true);
    }

    /**
     * Builds a key-only object from the two ids and lets the persistence layer fill it in place.
     * The same instance is returned whether or not load found a row, so callers cannot tell a
     * missing row from the return value alone.
     */
    @Override
    public PersistentObject getProductGroupPerCustomer(long customer_id, long productgroup_id) throws ServerArchipelException {
        ProductGroupPerCustomer productGroupPerCustomer = new ProductGroupPerCustomer();
        productGroupPerCustomer.setCustomer(new Customer(customer_id));
        productGroupPerCustomer.setProductGroup(new ProductGroup(productgroup_id));
        pdProductGroupPerCustomer.load(productGroupPerCustomer);
        return productGroupPerCustomer;
    }

    /**
     * This and the next two mutators commit their own transaction, while the read methods use the
     * class-level transactional setting without a commit.
     */
    @AbsTransactional(doCommit = true)
    @Override
    public long addProductGroupPerCustomer(ProductGroupPerCustomer obj) throws ServerArchipelException {
        return pdProductGroupPerCustomer.create(obj);
    }

    @AbsTransactional(doCommit = true)
    @Override
    public void updateProductGroupPerCustomer(ProductGroupPerCustomer obj) throws ServerArchipelException {
        pdProductGroupPerCustomer.store(obj);
    }

    /**
     * Removal is refused while product-list-per-customer lines still reference this customer and
     * product group. The check runs before the remove call, so nothing is deleted when the warning
     * is thrown.
     */
    @AbsTransactional(doCommit = true)
    @Override
    public void deleteProductGroupPerCustomer(long customer_id, long productgroup_id) throws ServerArchipelException {
        // Counts the referencing lines in PRODUCTLISTPERCUSTOMER. Any count above zero blocks the
        // delete.
        long noOfPLPCRecords = pdProductGroupPerCustomer.checkForActiveLines("PRODUCTLISTPERCUSTOMER", customer_id, productgroup_id);
        if (noOfPLPCRecords > 0) {
            // The message starts with a line break and the count, followed by the localized text,
            // for example "\n3 " plus the resource string. The count must stay in front of that
            // text.
            String strWarningT = "\n" + String.valueOf(noOfPLPCRecords) + " " + getResourceBundle().getString("msgrecord_s_found_in");
            throw new WarningException(strWarningT, "");
        }
        pdProductGroupPerCustomer.removeProductGroupPerCustomer(customer_id, productgroup_id);
    }

    /**
     * With onlyActive set, inactive standard deliveries are left out.
     */
    public List<StandardDelivery> getAllStandardDeliverysPerCustomer(long customerID, boolean onlyActive) throws ServerArchipelException {
        return pdStandardDelivery.getCollection(customerID, onlyActive);
    }
    
    /**
     * Adds the department-activity filter and the web-user context. fromWeb is passed as an int
     * flag, not a boolean.
     */
    public List<StandardDelivery> getAllStandardDeliverysPerCustomer(long customerID, boolean onlyActive, boolean activeDeps, long webUserID, int fromWeb) throws ServerArchipelException {
        return pdStandardDelivery.getCollection(customerID, onlyActive, activeDeps, webUserID, fromWeb);
    }
}
