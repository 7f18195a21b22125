/*
 * Serves as the service-layer entry point for customer contract data. It covers product lists per
 * customer and per consumption point, standard delivery lines, weighing categories, customer and
 * general price and discount lists, seasons, contract records with their price lists, compliancy,
 * brands, purchase orders and reference weighings. Most methods turn long-encoded dates into
 * java.sql.Date and forward to one of the transient data-access fields, to contractService, or to
 * beans fetched with Main.getBean such as PricesPDHelper and DeliverySchemeProcedures. Most
 * writing methods carry @AbsTransactional(doCommit = true). The long-running copy and connect
 * processes open a ProxyCallbackProgressListener built on the caller's CallbackObject with
 * startProcess and close it with endProcess in a finally block.
 */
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
import obvatia.bl.AmountPerDay;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.MatOrderingInfo;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomerTableRowHelper;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.InternetOrder;
import obvatia.bl.delivery.InternetOrderLine;
import obvatia.bl.product.ProductSize;
import obvatia.bl.session.AppServer;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.ProductListPerCustomerPDHelper;
import obvatia.dto.delivery.DTOStandardDeliveryLineLoadParameters;
import obvatia.util.ITableRowHelper;
import java.util.Iterator;
import java.util.Map;
import obvatia.bl.IPOChild;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.FreeOfChargeAdjustment;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.product.Activity;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.bl.HelperService;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.CustomerWashPrice;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.Season;
import java.util.Hashtable;
import obvatia.bl.customer.GenericRentPrice;
import obvatia.bl.customer.PriceListPerMarketSegment;
import obvatia.bl.customer.ProductsInServiceTableRowHelper;
import obvatia.bl.customer.SeasonType;
import obvatia.dal.product.ProductInServiceTableHelper;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.dto.DTODeliveryDateWithRouteStop;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.dto.garment.DTOWearerProduct;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import java.io.File;
import java.util.Calendar;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.InheritPriceListFromMAInterface;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ResValSchemePerPLPCReasonCode;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.BusinessUnitActivities;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.customer.ContractTablePDHelper;
import obvatia.exceptions.NoDataFoundException;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.PriceIndex;
import obvatia.bl.customer.PriceListCodeChangedException;
import obvatia.bl.customer.ProductListPerCustomerAdditional;
import obvatia.dal.AbsPropagation;
import obvatia.util.FileEncodingWriter;
import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Timestamp;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.DTOEmail;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.bl.garment.IPOPrice;
import obvatia.mail.MailSender;
import obvatia.mail.SendEmailException;
import obvatia.util.ABSEmailUtil;
import obvatia.bl.customer.CustomerSalesPriceTableRowHelper;
import obvatia.bl.delivery.ReferenceWeighing;
import obvatia.bl.delivery.ReferenceWeighingDetails;
import obvatia.bl.product.PriceTypeBySSChargeSpecialSize;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.dto.customer.DTOPriceRatification;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.customer.GeneralBgProtectionPrice;
import obvatia.bl.customer.GeneralDiscountList;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GeneralReplacementPrice;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.dto.contract.DTOCustomerContractCompliancy;
import obvatia.dto.contract.DTOProductCompliancyStatus;
import obvatia.dto.contract.DTOCompliancyProductAttributes;
import obvatia.dto.contract.DTOContractPOMonitor;
import obvatia.dto.contract.DTOContractPONumber;
import obvatia.dto.contract.DTOContractProductPLPC;
import obvatia.dto.contract.DTOContractPurchaseOrderUsage;
import java.util.Arrays;
import java.util.HashMap;
import obvatia.dto.contract.DTOContractCustomerForQuantityControl;
import obvatia.dto.contract.DTOEDI_I_ContractPOHeader;
import obvatia.dto.contract.DTOEDI_I_ContractPOLine;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ContractMgr extends GenericManager implements IContractMgr {
    /**
     * First of the data-access objects the methods below forward to; all of them are transient, so
     * Java serialization of this bean leaves them out, and none of them is assigned anywhere in
     * this class.
     */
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
    /**
     * Shares its type with pdContractCustomer; this field serves the customer-to-contract link
     * methods such as loading links, storing them, end dates, master account checks and the active
     * contract lookup.
     */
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
    /**
     * Same type as pdCustomerContracts; this field is used for the compliancy, brand,
     * quantity-control and product-adding queries on contract customers.
     */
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

    /**
     * The default article is returned as a plain PersistentObject, so callers cast it to the
     * concrete type themselves.
     */
    public PersistentObject getDefaultTransportArticle() throws ServerArchipelException {
        return (pdTransportArticle.getDefaultTransportArticle());
    }

    /**
     * Answered by the weighing-category-per-customer DAO only; the product list and contract
     * product checks below ask other DAOs, so a number accepted here can still be refused there.
     */
    public boolean isEANWNumberUnique(long customerID, long wcpcID, long eanNumber) throws ServerArchipelException {
        return (pdWeighingCategoryPerCustomer.isEANNumberUnique(customerID, wcpcID, eanNumber));
    }

    /**
     * Same kind of check, but run against the customer's product lists per customer, with the PLPC
     * ID passed along to the DAO.
     */
    public boolean isEANPNumberUnique(long customerID, long plpcID, long eanNumber) throws ServerArchipelException {
        return (pdProductListPerCustomer.isEANNumberUnique(customerID, plpcID, eanNumber));
    }

    /**
     * Scoped to the contract product miscellaneous data of one contract rather than to a customer.
     */
    public boolean isEANNumberUnique(long contractID, long contractProductID, long eanNumber) throws ServerArchipelException {
        return (pdContractProductMiscellaneous.isEANNumberUnique(contractID, contractProductID, eanNumber));
    }

    /**
     * NAN variant of the contract check; it adds the product ID as a further key for the DAO
     * query.
     */
    public boolean isNANNumberUnique(long contractID, long productID, long contractProductID, long nanNumber) throws ServerArchipelException {
        return (pdContractProductMiscellaneous.isNANNumberUnique(contractID, productID, contractProductID, nanNumber));
    }

    /**
     * The delivery date arrives as a long and is turned into a java.sql.Date before the DAO
     * lookup, as in most date-taking methods of this class.
     */
    public WeighingCategory getResidentialWeighingCategory(long customerID, long deliveryDate) throws ServerArchipelException {
        return pdWeighingCategoryPerCustomer.getResidentialWeighingCategory(customerID, ABSUtil.fromLongToDate(deliveryDate));
    }

    /**
     * The overloads of this name differ only in how many business-unit IDs and flags they carry;
     * each passes its arguments unchanged to the getCollectionByBU overload of the same shape.
     */
    public ArrayList getAllWeighingCategoryPerCustomersByBU(long customer_id,
            long processBU_id, long invoiceBU_id, boolean callFromWeighingTicketTS, boolean checkInvoiceBU)
            throws ServerArchipelException {
        return pdWeighingCategoryPerCustomer.getCollectionByBU(customer_id, processBU_id,
                invoiceBU_id, callFromWeighingTicketTS, checkInvoiceBU);
    }

    public ArrayList getAllWeighingCategoryPerCustomersByBU(long customer_id,
            long processBU_id, boolean callFromWeighingTicketTS, boolean checkInvoiceBU)
            throws ServerArchipelException {
        return pdWeighingCategoryPerCustomer.getCollectionByBU(customer_id, processBU_id,
                callFromWeighingTicketTS, checkInvoiceBU);
    }

    /**
     * The only overload of this group that returns a typed list.
     */
    public ArrayList<WeighingCategoryPerCustomer> getAllWeighingCategoryPerCustomersByBU(long customer_id,
            long processBU_id, long invoiceBU_id)
            throws ServerArchipelException {
        return pdWeighingCategoryPerCustomer.getCollectionByBU(customer_id, processBU_id, invoiceBU_id);
    }

    public ArrayList getAllWeighingCategoryPerCustomersByBU(long customer_id,
            long processBU_id) throws ServerArchipelException {
        return pdWeighingCategoryPerCustomer.getCollectionByBU(customer_id, processBU_id);
    }

    /**
     * Both bounds are converted from long before the DAO checks the life span; the extra
     * where-field and where-value lists are passed through untouched.
     */
    public boolean checkLifeSpanWeighingCategoryPerCustomer(long id, long lstartDate, long lendDate, ArrayList additionalWhereFields, ArrayList additionalWhereValues) throws ServerArchipelException {
        java.sql.Date startDate = ABSUtil.fromLongToDate(lstartDate);
        java.sql.Date endDate = ABSUtil.fromLongToDate(lendDate);
        return pdWeighingCategoryPerCustomer.checkLifeSpan(id, startDate, endDate, additionalWhereFields, additionalWhereValues);
    }

    /**
     * Returns the customer's weighing category record valid on the given date, or, when none is
     * stored, a new object built from the two IDs with invoice method 3; in both cases the current
     * price and discount for that date are attached.
     */
    public WeighingCategoryPerCustomer getWeighingCategoryPerCustomerAndActivePrice(long customerID, long weighingCategoryID, long ldate) throws ServerArchipelException {
        java.sql.Date date = ABSUtil.fromLongToDate(ldate);
        WeighingCategoryPerCustomer weighingCategoryPerCustomer = null;
        weighingCategoryPerCustomer = pdWeighingCategoryPerCustomer.getWeighingCategoryPerCustomer(customerID, weighingCategoryID, date);
        // No stored record: the new object is assembled from the IDs alone and is not persisted
        // here.
        if (weighingCategoryPerCustomer == null) {
            weighingCategoryPerCustomer = new WeighingCategoryPerCustomer();
            weighingCategoryPerCustomer.setCustomer(new Customer(customerID));
            weighingCategoryPerCustomer.setWeighingCategory(new WeighingCategory(weighingCategoryID));
            weighingCategoryPerCustomer.setInvoiceMethod(3);
        }
        // Price and discount of type 5 are looked up for the date and set in both branches, so the
        // returned object always carries the result of both lookups.
        weighingCategoryPerCustomer.setCurrentPrice(5, Main.getBean(PricesPDHelper.class).findPrice(5, weighingCategoryPerCustomer, date));
        weighingCategoryPerCustomer.setCurrentDiscount(5, Main.getBean(PricesPDHelper.class).findDiscount(5, weighingCategoryPerCustomer, date));
        return weighingCategoryPerCustomer;
    }

    /**
     * Switches on CacheManager.OBJECTS caching for the current transaction before querying; the
     * same call precedes the reference-weighing query further down.
     */
    public ArrayList getAllProductGroupPerCustomers(SelectionCriteria sc) throws ServerArchipelException {
        Transaction.startCaching(CacheManager.OBJECTS);
        return pdProductGroupPerCustomer.getCollection(sc);
    }

    /**
     * The hard-coded true restricts the DAO to active groups, described in the given language.
     */
    public ArrayList getAllActiveProductGroupsPerCustomer(long customerID, long languageID) throws ServerArchipelException {
        return pdProductGroupPerCustomer.getAllProductGroupsPerCustomer(customerID, languageID, true);
    }

    /**
     * Builds a key object holding only the customer and the product group and lets load fill it,
     * so the record is found by that pair rather than by its own ID.
     */
    @Override
    public PersistentObject getProductGroupPerCustomer(long customer_id, long productgroup_id) throws ServerArchipelException {
        ProductGroupPerCustomer productGroupPerCustomer = new ProductGroupPerCustomer();
        productGroupPerCustomer.setCustomer(new Customer(customer_id));
        productGroupPerCustomer.setProductGroup(new ProductGroup(productgroup_id));
        pdProductGroupPerCustomer.load(productGroupPerCustomer);
        return productGroupPerCustomer;
    }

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

    @AbsTransactional(doCommit = true)
    @Override
    public void deleteProductGroupPerCustomer(long customer_id, long productgroup_id) throws ServerArchipelException {
        // The delete is refused while any product-list-per-customer line of this customer and
        // group is counted: with 3 such lines the WarningException text is a newline, then 3, a
        // space and the msgrecord_s_found_in resource string.
        long noOfPLPCRecords = pdProductGroupPerCustomer.checkForActiveLines("PRODUCTLISTPERCUSTOMER", customer_id, productgroup_id);
        if (noOfPLPCRecords > 0) {
            String strWarningT = "\n" + String.valueOf(noOfPLPCRecords) + " " + getResourceBundle().getString("msgrecord_s_found_in");
            throw new WarningException(strWarningT, "");
        }
        // Reached only when the count is zero or less.
        pdProductGroupPerCustomer.removeProductGroupPerCustomer(customer_id, productgroup_id);
    }

    /**
     * Short form without the department, web user and web flags of the overload below.
     */
    public List<StandardDelivery> getAllStandardDeliverysPerCustomer(long customerID, boolean onlyActive) throws ServerArchipelException {
        return pdStandardDelivery.getCollection(customerID, onlyActive);
    }
    
    public List<StandardDelivery> getAllStandardDeliverysPerCustomer(long customerID, boolean onlyActive, boolean activeDeps, long webUserID, int fromWeb) throws ServerArchipelException {
        return pdStandardDelivery.getCollection(customerID, onlyActive, activeDeps, webUserID, fromWeb);
    }

	/**
	 * Passes false for active departments and -1 for both the web user and the web flag, together
	 * with the caller's selection criteria.
	 */
	public ArrayList getDetailsAllStandardDeliverysPerCustomer(long customerID, boolean onlyActive, SelectionCriteria sc) throws ServerArchipelException {
		return pdStandardDelivery.dynamicGetCollection(customerID, onlyActive, false, -1, -1, sc);
	}
	
	/**
	 * Builds an object holding only the ID and lets the DAO fill in the consumption-point details
	 * for that customer.
	 */
	public PersistentObject getStandardDeliveryForConsumptionPoint(long id, long customerID) throws ServerArchipelException {
		StandardDelivery standardDelivery = new StandardDelivery();
		standardDelivery.setID(id);
		pdStandardDelivery.loadDetailsForConsumptionPoint(standardDelivery,customerID);
		return standardDelivery;
	}
	
	@AbsTransactional(doCommit=true)
    public long addStandardDelivery(StandardDelivery obj) throws ServerArchipelException {
		long id = pdStandardDelivery.create(obj);
		return id;
	}
	
	
	/**
	 * Stores the header first, then runs up to three follow-up updates chosen by the flags, all
	 * keyed by the ID of this standard delivery.
	 */
	@AbsTransactional(doCommit=true)
    public void updateStandardDelivery(StandardDelivery obj, boolean updatePLPDforPlannedData, boolean updateSDLforRecalcMinStockQty, boolean updateSDLforRecalcStdDelQty) throws ServerArchipelException {
		pdStandardDelivery.store(obj);
		if(updatePLPDforPlannedData) {
			// Refreshes planned data of the product lists per distribution point through the DAO,
			// keyed by the standard delivery ID.
			pdProductListPerDistributionPoint.updatePLPDForPlannedData(obj.getID());
		}
		if(updateSDLforRecalcMinStockQty) {
			// Writes N into RECALCULATEMINSTOCKQTY on every line whose STANDARDDELIVERY_ID equals
			// this header; the trailing 12 is passed to updateColumn as it stands.
			pdStandardDeliveryLine.updateColumn("STANDARDDELIVERYLINE", "STANDARDDELIVERY_ID", Long.valueOf(obj.getID()), "RECALCULATEMINSTOCKQTY", "N", 12);
		}
		if(updateSDLforRecalcStdDelQty) {
			// Same column update, this time for RECALCULATESTDDELIVERYQTY.
			pdStandardDeliveryLine.updateColumn("STANDARDDELIVERYLINE", "STANDARDDELIVERY_ID", Long.valueOf(obj.getID()), "RECALCULATESTDDELIVERYQTY", "N", 12);
		}
	}
	
	
	@AbsTransactional(doCommit=true)
    public void deleteStandardDelivery(long id) throws ServerArchipelException {
		pdStandardDelivery.remove(id);
	}
		
	public ArrayList getAllSequencesStandardDelivery(long distributionpoint_id) throws ServerArchipelException {
		return pdStandardDelivery.getAllSequences(distributionpoint_id);
	}
	
	public StandardDelivery getStandardDelivery(long distributionpoint_id, byte sequence) throws ServerArchipelException {
		return pdStandardDelivery.getDeliveryStandard(distributionpoint_id,sequence);
	}
	
	/**
	 * Loads the line and then walks up its parents one level at a time, because each loadInfo
	 * needs the object the previous call filled: standard delivery, then its distribution point,
	 * then that point's department.
	 */
	public PersistentObject getStandardDeliveryLine(long id ) throws ServerArchipelException {
        StandardDeliveryLine standardDeliveryLine = new StandardDeliveryLine();
        standardDeliveryLine.setID(id);

        pdStandardDeliveryLine.load(standardDeliveryLine);

		// load additional info
        pdStandardDelivery.loadInfo(standardDeliveryLine.getStandardDelivery());
		pdDistributionPoint.loadInfo(standardDeliveryLine.getStandardDelivery().getDistributionPoint());
		pdDepartment.loadInfo(standardDeliveryLine.getStandardDelivery().getDistributionPoint().getDepartment());
		// A line may have no delivery scheme; it is only loaded when present.
		if (standardDeliveryLine.getDeliveryScheme()!=null) pdDeliveryScheme.loadInfo(standardDeliveryLine.getDeliveryScheme());
        // the PLPD gets the distribution point of the standard delivery
        standardDeliveryLine.getProductListPerDistrPoint().setDistributionPoint(standardDeliveryLine.getStandardDelivery().getDistributionPoint());
		
		return standardDeliveryLine;
	}

	/**
	 * All the work of adding a line sits in contractService; this method adds only the doCommit
	 * annotation around it.
	 */
	@AbsTransactional(doCommit=true)
    public long addStandardDeliveryLine(StandardDeliveryLine obj, boolean logUniqueConstrainedException, long routeAssistantTransaction_ID) throws ServerArchipelException {
		return contractService.addStandardDeliveryLine(obj, logUniqueConstrainedException, routeAssistantTransaction_ID);
	}
	
	
	/**
	 * Saves a standard delivery line and then brings dependent data in line with it: the product
	 * list per distribution point, outstanding straight-even returns when asked, and the standard
	 * amounts on every unprocessed internet order of the distribution point. oldDeliverySchemeID
	 * is only used for the straight-even return update.
	 */
	@AbsTransactional(doCommit=true)
    public void updateStandardDeliveryLine(StandardDeliveryLine sdl, boolean updateStraightEvenReturnRecords, long oldDeliverySchemeID) throws ServerArchipelException {
		boolean hasFixedDeliveryAdjustCirc = false;
		// A failure to read the module list is treated as not having the FIXEDDELIVERYADJUSTCIRC
		// module.
		try{
			hasFixedDeliveryAdjustCirc = AppServer.getInstance().hasModule("FIXEDDELIVERYADJUSTCIRC");
		}catch(Exception e){
			//hasFixedDeliveryAdjustCirc remains false; do nothing
			hasFixedDeliveryAdjustCirc = false;
		}
		// change flag bit 1: the product list per distribution point has changed
		if( (sdl.getChangeFlags() & 1)!=0 
				|| hasFixedDeliveryAdjustCirc) {
			// Runs when bit 1 of the change flags is set or the module is present; with the module
			// the PLPD is stored on every call, whether or not it changed.
			pdProductListPerDistributionPoint.store(sdl.getProductListPerDistrPoint());
		}
		pdStandardDeliveryLine.store(sdl);
		//if necessary adjust straightevenreturn
		if (updateStraightEvenReturnRecords) {
			Date pickUpDate = null;
			DeliverySchemeProcedures deliverySchemesProcedures=Main.getBean(DeliverySchemeProcedures.class);
			// The pick-up date is the next delivery date after today for the line's scheme, for
			// the customer reached through the PLPD's distribution point and department; none of
			// those links may be null here.
			pickUpDate = deliverySchemesProcedures.getNextDeliveryDate(new java.sql.Date(System.currentTimeMillis()), sdl.getDeliveryScheme(), sdl, true, sdl.getProductListPerDistrPoint().getDistributionPoint().getDepartment().getCustomer().getID(), false);
			// Outstanding straight-even returns are updated for the current business unit and for
			// the exact point, product, size and finishing method of the line, passing both the
			// new and the old scheme IDs and the pick-up date.
			pdStraightEvenReturn.updateOutstandingStraightEvenReturns(getSession().getCurrentBusinessUnit().getID(), sdl.getProductListPerDistrPoint().getDistributionPoint().getID(), 
					sdl.getProductListPerDistrPoint().getProduct().getID(), sdl.getProductListPerDistrPoint().getSizeDefinition().getID(), sdl.getProductListPerDistrPoint().getFinishingMethod().getID(),
					sdl.getDeliveryScheme().getID(), oldDeliverySchemeID, pickUpDate);
		}

        // update internet orders that are not yet processed
		ArrayList<InternetOrder> internetOrders = pdInternetOrder.getNotProcessedForDistrPoint(sdl.getProductListPerDistrPoint().getDistributionPoint().getID());
		// Only orders of this distribution point that are not yet processed are touched; a null or
		// empty list ends the method.
		if (internetOrders != null && !internetOrders.isEmpty()) {
			Iterator<InternetOrder> it = internetOrders.iterator();
            // -1 means the customer's language has not been read yet; it is read once, on the
            // first qualifying order, and kept for the rest of the loop.
            long languageID=-1L;
            while (it.hasNext()) {
				InternetOrder io = it.next();
				// if date active
				// adjust std amount
				if ( sdl.isActive(io.getDate()) && sdl.getProductListPerDistrPoint().isCounted(io.getDate()) ) {
					// Reached only for orders whose date lies within the line's active period and
					// on which the PLPD counts; the PLPC is reloaded for each such order.
					ProductListPerCustomer plpc = new ProductListPerCustomer(sdl.getProductListPerCustomerID());
                    pdProductListPerCustomer.loadInfo(plpc);
                    if(languageID==-1L){
                        pdCustomer.loadInfo(plpc.getCustomer());
                        languageID=plpc.getCustomer().getLanguage().getID();
                    }

					// The order is loaded fully only here, so order lines are read just for orders
					// that passed the date checks.
					pdInternetOrder.load(io);
					Iterator<InternetOrderLine> itIOL = io.getInternetOrderLines()!=null ? io.getInternetOrderLines().iterator() : null;
					if ( itIOL !=null ) {
						while (itIOL.hasNext()) {
							InternetOrderLine iol = itIOL.next();
							// A line matches when product, size, finishing method and order type
							// equal those of the PLPD and the standard line has amounts; it then
							// takes the amount whose day number equals the ABS day of week of the
							// order date. Example: an order on day number 3 takes the AmountPerDay
							// with day number 3; with no such entry the old amount stays.
							if ( 
									iol.getProduct().getID() == sdl.getProductListPerDistrPoint().getProduct().getID() &&
									iol.getSizeDefinition().getID() == sdl.getProductListPerDistrPoint().getSizeDefinition().getID()  &&
									iol.getFinishingMethod().getID() == sdl.getProductListPerDistrPoint().getFinishingMethod().getID()  &&
									iol.getType() == sdl.getProductListPerDistrPoint().getOrderingMethod() &&
									sdl.getAllAmounts()!=null 
							) {
								Iterator<AmountPerDay> itAmt = sdl.getAllAmounts().iterator();
								while (itAmt.hasNext() ) {
									AmountPerDay amount = itAmt.next();
									if ( amount.getDayNumber() == ABSUtil.getABSDayOfWeek(io.getDate()) ) {
										iol.setStandardDeliveryAmount(amount.getAmount());
									}
								}
							}
							// adjust std amount
							if (sdl.getProductListPerDistrPoint().getDistributionPoint().getDepartment()==null) {
								// The department is needed for returnStdAmount below and is loaded
								// only when missing.
								pdDistributionPoint.loadDepartmentInfo(sdl.getProductListPerDistrPoint().getDistributionPoint());
							}

							// Every order line, matching or not, goes through this step:
							// returnStdAmount is only asked when the line has a positive amount,
							// and only a result of 0 is written back; a nonzero result leaves the
							// amount as set above.
							int stdAmount=0;
							if (iol.getStandardDeliveryAmount()!= null && iol.getStandardDeliveryAmount().intValue() > 0) {
								stdAmount = pdInternetOrder.returnStdAmount(sdl.getID(), io.getDate(), 
										plpc.getCustomer().getID(), sdl.getProductListPerDistrPoint().getDistributionPoint().getDepartment().getID(), iol.getStandardDeliveryAmount());
							}
							
							if (stdAmount==0) {
								iol.setStandardDeliveryAmount(stdAmount);
							}

							// store adjustment
							// ignore errors
							try {
								// Each order line is saved on its own and failures are dropped, so
								// one bad line does not stop the others.
								pdInternetOrder.createOrStoreLine(io.getID(), iol, false);
							} catch (Exception e) {
							}
						}
					}
				}
 
			}

			
		}
		
	}
	
	@AbsTransactional(doCommit=true)
    public void deleteStandardDeliveryLine(long id) throws ServerArchipelException {
		// The line is loaded before removal because its PLPD, product keys and inactive date are
		// still needed after the row is gone.
		StandardDeliveryLine sdl = new StandardDeliveryLine(id);
		pdStandardDeliveryLine.load(sdl);
		pdStandardDeliveryLine.remove(sdl.getID());
		// if there are no more dependent records, don't forget to delete PLPD record
		if(pdProductListPerDistributionPoint.getNoOfDependentSDL(sdl.getProductListPerDistrPoint().getID())==0){
			// The PLPD is removed only when no standard delivery line still refers to it.
			pdProductListPerDistributionPoint.remove(sdl.getProductListPerDistrPoint().getID());
		}
		// When the line's inactive date is today or later, unprocessed internet orders of that
		// point for the same product, size and finishing method are deleted too. Example: a line
		// inactive from yesterday keeps its orders, one inactive from tomorrow loses them.
		if (ABSUtil.compareSQLDates(sdl.getDateInactive(), new Date(System.currentTimeMillis()))>=0) {
			pdInternetOrder.deleteNotProcessedForDistrPoint(sdl.getProductListPerDistrPoint().getDistributionPoint().getID(), sdl.getProductListPerDistrPoint().getProduct().getID(),
					sdl.getProductListPerDistrPoint().getSizeDefinition().getID(), sdl.getProductListPerDistrPoint().getFinishingMethod().getID());
		}
	}
	// FUNCTIONS FOR PLPC - STD AMOUNTS TAB	
	public ArrayList getAllStandardDeliveryLinesForPLPC(long plpcID) throws ServerArchipelException { 
		// Sets the plpcID as the load ID with the line flag on and additional data requested; the
		// SD variant below leaves the line flag off for a standard delivery ID.
		DTOStandardDeliveryLineLoadParameters sdlLoadDTO = new DTOStandardDeliveryLineLoadParameters (); 
		 
		sdlLoadDTO.setId(plpcID); 
		sdlLoadDTO.setLine(true); 
		sdlLoadDTO.setLoadAditional(true); 
		 
		return pdStandardDeliveryLine.loadAll(sdlLoadDTO); 
	} 
	/**
	 * Same as the plain PLPC load, but with no date, no web language (-1), restricted to the
	 * customer and with setEndPLPC(true).
	 */
	public ArrayList getAllStandardDeliveryLinesForPLPCEndDate(long plpcID, long customerID) throws ServerArchipelException { 
		DTOStandardDeliveryLineLoadParameters sdlLoadDTO = new DTOStandardDeliveryLineLoadParameters (); 
		sdlLoadDTO.setId(plpcID); 
		sdlLoadDTO.setLine(true); 
		sdlLoadDTO.setDate(null); 
		sdlLoadDTO.setWebUserLanguageID(-1L); 
		sdlLoadDTO.setCustID(customerID); 
		sdlLoadDTO.setLoadAditional(true); 
		sdlLoadDTO.setEndPLPC(true); 
		 
		return pdStandardDeliveryLine.loadAll(sdlLoadDTO); 
	} 
	/**
	 * Here the ID is a standard delivery ID and the line flag stays unset.
	 */
	public ArrayList getAllStandardDeliveryLinesForSD(long sdID) throws ServerArchipelException { 
		DTOStandardDeliveryLineLoadParameters sdlLoadDTO = new DTOStandardDeliveryLineLoadParameters (); 
		 
		sdlLoadDTO.setId(sdID); 
		sdlLoadDTO.setLoadAditional(true); 
		 
		return pdStandardDeliveryLine.loadAll(sdlLoadDTO); 
	} 
	@AbsTransactional(doCommit=true)
    public void saveAllStandardDeliveryLines(ArrayList<StandardDeliveryLine> lines) throws ServerArchipelException { 
		// Null or empty input does nothing; otherwise all lines are stored under the standard
		// delivery of the first line, so the list must hold lines of a single standard delivery.
		if(lines==null || lines.size()==0) return; 
		StandardDeliveryLine sdl = lines.get(0); 
		pdStandardDeliveryLine.storeAll(sdl.getStandardDelivery().getID(), lines); 
	} 
	public StandardDeliveryLine loadInfoBDE(StandardDeliveryLine sdl) throws ServerArchipelException { 
		return pdStandardDelivery.loadInfoBDE(sdl);
	} 

    /**
     * Always restricted to active products; budgetRelevant is forwarded as given.
     */
    public ArrayList getAllActiveProductsPerCustomer(long customerID, long languageID, boolean budgetRelevant) throws ServerArchipelException {
        return pdProductListPerCustomer.getAllProductsPerCustomer(customerID, languageID, true, budgetRelevant);
    }
    
    public ProductListPerCustomer existsConvertedPlpc(long plpcId) throws ServerArchipelException {
    	return pdProductListPerCustomer.existsConvertedPlpc(plpcId);
    }
    
	/**
	 * Uses today, in long form, as the delivery date and forwards the caller's size map; the
	 * overload below takes the date from the caller and passes no map.
	 */
	public ArrayList getAllProductContractSizes(long customerID, long productID, boolean takeSizesFromProductWhenSizeStar, long distributionPointID, boolean excludeConvertedPlpc, long fmID, Map<Long,ProductSize> productSizesMap) throws ServerArchipelException {
		return contractService.getAllProductContractSizes(customerID, productID, takeSizesFromProductWhenSizeStar, distributionPointID, excludeConvertedPlpc, fmID, ABSUtil.fromDateToLong(new Date(System.currentTimeMillis())), productSizesMap);
	}
	
	public ArrayList getAllProductContractSizes(long customerID, long productID, boolean takeSizesFromProductWhenSizeStar, long distributionPointID, boolean excludeConvertedPlpc, long fmID, long deliveryDate) throws ServerArchipelException {
		return contractService.getAllProductContractSizes(customerID, productID, takeSizesFromProductWhenSizeStar, distributionPointID, excludeConvertedPlpc, fmID, deliveryDate, null);
	}
		
	public ArrayList getProdContractSizeDefInPriceListPerCustomer(long customerID, long productID, long filterForPriceListPerCustomer_CustomerID, long filterForPriceListPerCustomer_FinMethodID) throws ServerArchipelException {
		return pdProductListPerCustomer.getProdContractSizesInPriceListPerCustomer(customerID, productID, filterForPriceListPerCustomer_CustomerID, filterForPriceListPerCustomer_FinMethodID);
	}

	/**
	 * Short form: no row helper and rent-on-stock at customer level off, so a non-empty
	 * visibleColumn reaches the helper path with a null row helper.
	 */
	public ArrayList getDetailsAllProductListsPerCustomer(SelectionCriteria sc, long customerID, boolean onlyActive, boolean loadPrices, boolean loadRentalQuantity, boolean loadFixedQuantity, String visibleColumn) throws ServerArchipelException {
	    return getDetailsAllProductListsPerCustomer(sc, customerID, onlyActive, loadPrices, loadRentalQuantity, loadFixedQuantity, visibleColumn, null, false);
	}

    /**
     * A non-empty visibleColumn selects the helper-based query, which also takes the session, the
     * row helper and the customer-level flag; null or empty falls back to the DAO's own query.
     * Both use today as the date and pass loadFixedQuantity twice.
     */
    public ArrayList getDetailsAllProductListsPerCustomer(SelectionCriteria sc, long customerID, boolean onlyActive, boolean loadPrices, boolean loadRentalQuantity, boolean loadFixedQuantity, String visibleColumn, ITableRowHelper tableRowHelper, boolean enableRentOnStockAtCustomerLevel) throws ServerArchipelException{
        if(visibleColumn != null && !visibleColumn.equals("")){
            ProductListPerCustomerPDHelper pdProductListPerCustomerHelper = Main.getBean(ProductListPerCustomerPDHelper.class);
            return pdProductListPerCustomerHelper.dynamicGetCollection(getSession(),sc, customerID, onlyActive, loadPrices, loadRentalQuantity, loadFixedQuantity, new Date(System.currentTimeMillis()), loadFixedQuantity, visibleColumn, (PDProductListPerCustomer) pdProductListPerCustomer, tableRowHelper, enableRentOnStockAtCustomerLevel);
        }else{
            return pdProductListPerCustomer.dynamicGetCollection(sc, customerID, onlyActive, loadPrices, loadRentalQuantity, loadFixedQuantity, new java.sql.Date(System.currentTimeMillis()), loadFixedQuantity);
        }
    }

	/**
	 * Reads module and setting switches, packs them into a ProductListPerCustomerTableRowHelper
	 * and runs the detail query with rental and fixed quantities always loaded.
	 */
	@Override
	public ArrayList getAllProductListsPerCustomer(SelectionCriteria sc, long customerID, boolean onlyActive, boolean loadPrices, String visibleColumns, boolean enableRentOnStockAtCustomerLevel) throws ServerArchipelException{

		int underusemethod = 0;
		// A failing UNDERUSEMETHOD read leaves the value at 0.
		try{
			underusemethod = AppServer.getIntSettingValue("UNDERUSEMETHOD");
		}catch(Exception e){
			underusemethod = 0;
		}

		// The COG switch is on only when CHARGEWASHCOGCHG/WEEK is true and CHANGESWEEKRELATEDTOMAX
		// equals 2; unlike the setting read above it has no try, so a read failure propagates.
		boolean ssCOGEnabled = AppServer.getBooleanSettingValue("CHARGEWASHCOGCHG/WEEK") && AppServer.getIntSettingValue("CHANGESWEEKRELATEDTOMAX") == 2;

        // The row helper receives this manager itself as one argument, next to the current
        // language and the module flags.
        ITableRowHelper tableRowHelper = new ProductListPerCustomerTableRowHelper(AppServer.getInstance(),getSession().getCurrentLanguage(), 
        		AppServer.getInstance().hasModule("UNDERUSE"),AppServer.getInstance().hasModule("WEARERGARMENTSBUDGET"), AppServer.getInstance().hasModule("CENTRALSTOCK"), AppServer.getInstance().hasModule("BUDGETCONTROL"),
        		underusemethod, AppServer.getInstance().hasModule("RELATEDLOANBILLING"), AppServer.getInstance().hasModule("TEXTILECONTROLLING"),
        		AppServer.getInstance().hasModule("SELFPAYINGCLIENTS"),AppServer.getInstance().hasModule("COMMISSION"),this, AppServer.getInstance().hasModule("BUDGETMGMTINVOICING"), 
        		AppServer.getInstance().hasModule("WEBPORTALBI"), ssCOGEnabled, AppServer.getInstance().hasModule("MINRESIDUALVALUEAMOUNT"), AppServer.getInstance().hasModule("CHARGESPECIALSIZE"),
        		AppServer.getInstance().hasModule("CONTRACTMANAGEMENT"), AppServer.getInstance().hasModule("CONTRACTMANAGEMENTBRAND"));
        return this.getDetailsAllProductListsPerCustomer(sc, customerID, onlyActive, loadPrices, true, true, visibleColumns, tableRowHelper, enableRentOnStockAtCustomerLevel);
	}

	@AbsTransactional(doCommit=true)
    public long addProductListPerCustomerAndSDL(ProductListPerCustomer plpc, ArrayList sdlLines, MatOrderingInfo matInfo, long routeAssistantTransaction_ID, boolean updateActualCostReportPrice, boolean loadContractCode) throws ServerArchipelException {
	    return contractService.addProductListPerCustomerAndSDL(plpc, sdlLines, matInfo, routeAssistantTransaction_ID, updateActualCostReportPrice, loadContractCode);
    }

	/**
	 * When asked, first loads the customer and lets the product DAO create the product group per
	 * customer and customer activities. Then, for a PLPC whose client filter value is 1, the
	 * customer's existing standard PLPC for the same product is cleared through
	 * removeStandardFromProduct before the new record is created.
	 */
	@AbsTransactional(doCommit=true)
	public long addProductListPerCustomer(ProductListPerCustomer productListPerCustomer, boolean createPgpcAndCustomerActivities) throws ServerArchipelException {
		long id=0;

		if (createPgpcAndCustomerActivities) {
			pdCustomer.loadInfo(productListPerCustomer.getCustomer());
			pdProduct.createPgpcAndCustomerActivities(productListPerCustomer.getProduct(), productListPerCustomer.getCustomer());
		}

		if (productListPerCustomer.getClientFilterStandardProductFm() == 1) {
			long standardPLPCID = pdProductListPerCustomer.getExistingStandardProduct(productListPerCustomer.getCustomer().getID(), productListPerCustomer.getProduct().getID());

			// An ID of 0 or less means no standard PLPC was found, and nothing is cleared.
			if (standardPLPCID > 0){
				pdProductListPerCustomer.removeStandardFromProduct(standardPLPCID);
			}
		}

		id = pdProductListPerCustomer.create(productListPerCustomer);

		return id;
	}

    @Override
    @AbsTransactional(doCommit = true)
    public void updateProductListPerCustomer(ProductListPerCustomer obj,
            boolean updateUnderlyingSDLEndDate, boolean quitMat,
            boolean updateActualCostReportPrice) throws ServerArchipelException {
        contractService.updateProductListPerCustomer(obj,
                updateUnderlyingSDLEndDate, quitMat, updateActualCostReportPrice);
    }

    /**
     * Converts the date and forwards checkAlsoForDate unchanged.
     */
    @Override
    public int getFixedRentQuantity(long ldate, long customerID, long productID, long sizeID,
            long finMethodID, boolean checkAlsoForDate) throws ServerArchipelException {
        java.sql.Date date = ABSUtil.fromLongToDate(ldate);
        return pdProductListPerCustomer.getFixedRentQuantity(date, customerID, productID, sizeID, finMethodID,
                checkAlsoForDate);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void deleteProductListPerCustomer(long id) throws ServerArchipelException {
        contractService.deleteProductListPerCustomer(id);
    }

    /**
     * Converts the date; getDummy goes to contractService with the rest of the key.
     */
    @Override
    public ProductListPerCustomer getProductListPerCustomerAndActivePrices(long customerID, long productID,
            long sizeDefinitionID, long finishingMethodID, long ldate, boolean getDummy)
            throws ServerArchipelException {
        java.sql.Date date = ABSUtil.fromLongToDate(ldate);
        return contractService.getProductListPerCustomerAndActivePrices(customerID,
                productID, sizeDefinitionID, finishingMethodID, date, getDummy);
    }

    /**
     * Looks the PLPC up with four fixed flags and, when found, fills its residual value scheme (if
     * set) and its size definition; null is returned unchanged when nothing matches.
     */
    @Override
    public ProductListPerCustomer getProductListPerCustomerForReplacementRenewal(long customerID, long productID,
            long sizeDefinitionID, long finishingMethodID, long ldate) throws ServerArchipelException {
        java.sql.Date date = ABSUtil.fromLongToDate(ldate);
        ProductListPerCustomer plpc = null;
        plpc = pdProductListPerCustomer.getProductListPerCustomer(date,
                customerID, productID, sizeDefinitionID, finishingMethodID, -1,
                true, true, false, false);

        if (plpc != null) {
            if (plpc.getResidualValueScheme() != null) {
                pdResidualValueScheme.loadInfo(plpc.getResidualValueScheme());
            }
            pdSizeDefinition.loadInfo(plpc.getSizeDefinition());
        }
        return plpc;
    }

    /**
     * Lighter lookup: another DAO overload with two fixed flags and no follow-up loads.
     */
    public ProductListPerCustomer getProductListPerCustomerSmallInfo(long customerID, long productID,
            long sizeDefinitionID, long finishingMethodID, long ldate) throws ServerArchipelException {
        java.sql.Date date = ABSUtil.fromLongToDate(ldate);
        ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(date,
                customerID, productID, sizeDefinitionID, finishingMethodID, -1,
                false, true);
        return plpc;
    }

    /**
     * When found, the size definition is replaced by the product size looked up for the product
     * and size IDs.
     */
    @Override
    public ProductListPerCustomer getProductListPerCustomerAndProductSize(long customerID, long productID,
            long sizeDefinitionID, long finishingMethodID, long ldate) throws ServerArchipelException {
        java.sql.Date date = ABSUtil.fromLongToDate(ldate);
        ProductListPerCustomer plpc = null;
        plpc = pdProductListPerCustomer.getProductListPerCustomer(date,
                customerID, productID, sizeDefinitionID, finishingMethodID);

        if (plpc != null) {
            plpc.setSizeDefinition(pdProductSize.getProductSize(productID,
                    sizeDefinitionID));
        }
        return plpc;
    }

    public ProductListPerCustomer getProductListPerCustomerForResValue(long customerID, long productID,
            long sizeDefinitionID, long finishingMethodID, long ldate) throws ServerArchipelException {
        java.sql.Date date = ABSUtil.fromLongToDate(ldate);
        ProductListPerCustomer plpc = null;
        plpc = pdProductListPerCustomer.getProductListPerCustomerForResValue(date, customerID, productID, sizeDefinitionID,
                finishingMethodID);
        return plpc;
    }

    /**
     * Only the residual value scheme is filled afterwards, and only when both the PLPC and its
     * scheme are present.
     */
    @Override
    public ProductListPerCustomer getProductListPerCustomerForIssue(long customerID, long productID,
            long sizeDefinitionID, long finishingMethodID, long ldate) throws ServerArchipelException {
        java.sql.Date date = ABSUtil.fromLongToDate(ldate);
        ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomerForIssue(date, customerID, productID,
                sizeDefinitionID, finishingMethodID);
        if (plpc != null && plpc.getResidualValueScheme() != null) {
            pdResidualValueScheme.loadInfo(plpc.getResidualValueScheme());
        }
        return plpc;
    }

    @Override
    public boolean isProductInActiveSeasonChargedWashings(long ldate, long customerID, long productID,
            long sizeDefinitionID, long finishingMethodID, int weekNo) throws ServerArchipelException {
        java.sql.Date date = ABSUtil.fromLongToDate(ldate);
        return pdProductListPerCustomer.isProductInActiveSeasonChargedWashings(date, customerID,
                productID, sizeDefinitionID, finishingMethodID, weekNo);
    }

    /**
     * Converts the date, lets contractService compute the next delivery date within the
     * transaction and converts the result back to a long.
     */
    public long getNextDeliveryDate(long date, long customerID, long departmentID, int typeOfMerchandise,
            boolean checkNonBusinessDays, boolean lookForStopMovedin, long addNrDays, long deliveryPointID)
            throws ServerArchipelException {
        Date nextDeliveryDate = contractService.getNextDeliveryDateWithinTrans(ABSUtil.fromLongToDate(date), customerID, departmentID,
                typeOfMerchandise, checkNonBusinessDays, lookForStopMovedin, addNrDays, deliveryPointID);
        return ABSUtil.fromDateToLong(nextDeliveryDate);
    }

    /**
     * Returns next RouteStop for a Customer department deliveryline
     *
     * @param date                 as long
     * @param customerID           - customer
     * @param departmentID         - Department of the customer
     * @param typeOfMerchandise    - Deliverylinetype in departement
     * @param checkNonBusinessDays - whether non-business days are taken into account
     * @param deliveryPointID      - delivery point
     */
    public RouteStop getNextRouteStopForCustomer(long date, long customerID, long departmentID, int typeOfMerchandise,
                                                 boolean checkNonBusinessDays, long deliveryPointID) throws ServerArchipelException {
        // Unlike getNextDeliveryDate, no stop-moved-in flag or day offset is passed to the
        // procedures bean.
        DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
        return deliverySchemesProcedures.getNextRouteStopForCustomer(ABSUtil.fromLongToDate(date), customerID, departmentID, typeOfMerchandise,
                checkNonBusinessDays, deliveryPointID);
    }

    /**
     * Fills the adjustment and, when it has a mounting order, that work order and then its status,
     * in that order since the status object comes from the loaded order.
     */
    @Override
    public PersistentObject getRentalQuantityAdjustment(long id) throws ServerArchipelException {
        RentalQuantityAdjustment rqa = new RentalQuantityAdjustment();
        rqa.setID(id);
        pdRentalQuantityAdjustment.load(rqa);

        if (rqa.getMountingOrder() != null) {
            pdWorkOrder.load(rqa.getMountingOrder());
            pdStatus.load(rqa.getMountingOrder().getStatus());
        }
        return rqa;
    }

    @Override
    @AbsTransactional(doCommit = true)
    public long addRentalQuantityAdjustment(PersistentObject obj, long routeAssistantTransaction_ID) throws ServerArchipelException {
        return contractService.addRentalQuantityAdjustment(obj, routeAssistantTransaction_ID);

    }

    @Override
    public PersistentObject getFreeOfChargeAdjustment(long id) throws ServerArchipelException {
        FreeOfChargeAdjustment fca = new FreeOfChargeAdjustment();
        fca.setID(id);
        pdFreeOfChargeAdjustment.load(fca);
        return fca;
    }

    @Override
    public ArrayList getAllPLPDPForPLPC(long customerID, long productID,
            long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        return pdProductListPerDistributionPoint.getAllPLPDP(customerID,
                productID, sizeDefinitionID, finishingMethodID);
    }

    /**
     * Swaps two rows in one call and returns the update info the DAO produces.
     */
    @Override
    @AbsTransactional(doCommit = true)
    public POUpdateInfo swapPLPDPCountSequences(long plpdpID1, long plpdpID2) throws ServerArchipelException {
        return pdProductListPerDistributionPoint.swapRows(plpdpID1, plpdpID2);
    }

    /**
     * Rearranges count sequences by pairwise swaps: walking the positions, each place whose
     * current ID differs from the wanted one is swapped with the row holding the wanted ID.
     * Example: current [A,B,C], wanted [C,A,B]: swapping A and C gives [C,B,A], swapping B and A
     * gives [C,A,B], and the last place already matches. The caller's original array is changed in
     * place.
     */
    @Override
    @AbsTransactional(doCommit = true)
    public void swapPLPDPCountSequencesForWeb(
            long[] originalPlpdpIdOrder, long[] newPlpdpIdOrder, long webUserId)
            throws ServerArchipelException {
        // A null or empty order does nothing.
        if (originalPlpdpIdOrder == null || originalPlpdpIdOrder.length <= 0)
            return;
        for (int i = 0; i < originalPlpdpIdOrder.length; i++) {
            long plpdpId1 = originalPlpdpIdOrder[i];
            long plpdpId2 = newPlpdpIdOrder[i];
            if (plpdpId1 != plpdpId2) {
                pdProductListPerDistributionPoint.swapRows(plpdpId1, plpdpId2, webUserId);
                // mirror the swap in the working order so later positions compare against the current state
                int idx = -1;
                for (int j = 0; j < originalPlpdpIdOrder.length; j++) {
                    if (originalPlpdpIdOrder[j] == plpdpId2) {
                        idx = j;
                        break;
                    }
                }
                originalPlpdpIdOrder[i] = plpdpId2;
                originalPlpdpIdOrder[idx] = plpdpId1;
            }
        }
    }

    @Override
    public ArrayList getAllContractsPerCustomers(long customerID) throws ServerArchipelException {
        return pdContractsPerCustomer.loadAll(customerID);
    }

    @Override
    public long getRelatedEndDate(long valContractID, long valDate, int queryForCategory) throws ServerArchipelException {
        return pdContractPrimaryToSecLink.getRelatedEndDate(valContractID, valDate, queryForCategory);
    }

    @Override
    public PersistentObject getActiveContract(long customerID, long lDate) throws ServerArchipelException {
        java.sql.Date dDate = ABSUtil.fromLongToDate(lDate);
        return pdContractsPerCustomer.getActiveContract(customerID, dDate);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void recordLostBusiness(CallbackObject pl, Customer customer,
            boolean lostCompleteCustomer, Activity activity,
            long linactiveDate, GainLostReason lostReason,
            Competitor competitor, boolean markAllWearersAsInactive, long flagStartDate) throws ServerArchipelException {
        contractService.recordLostBusiness(pl, customer, lostCompleteCustomer,
                activity, linactiveDate, lostReason, competitor, markAllWearersAsInactive,
                flagStartDate);
    }

    /**
     * Copies the standard delivery lines of sequence 1 from one consumption point to another,
     * creating a product list per distribution point for each. It can also carry delivery amounts,
     * norm stock levels, summed rental quantities and temporary stops. Only lines active today are
     * copied, in PLPD count-sequence order, and a product, size and finishing method already
     * present at the target is reported and skipped. Failures on a line are logged and the loop
     * goes on.
     */
    @Override
    @AbsTransactional(doCommit = true)
    public void copyProductListPerDistributionPoint(CallbackObject pl,
            long fromConsumptionPointID, long toConsumptionPointID,
            boolean copyDeliveryStandards, boolean copyNormStockLevels,
            boolean copyRentalQuantities, boolean copyTemporaryStops) throws ServerArchipelException {
        ProxyCallbackProgressListener proxyPL = null;
        // Progress goes through a logger-backed proxy titled for consumption point logistics;
        // endProcess in the finally block closes it, also after the early return below.
        proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, "Consumption Point Logistics", "Copy consumption point logistics", getSession());
        proxyPL.startProcess();
        try {
            DistributionPoint fromDip = new DistributionPoint(fromConsumptionPointID);
            DistributionPoint toDip = new DistributionPoint(toConsumptionPointID);
            pdDistributionPoint.loadInfo(fromDip);
            pdDistributionPoint.loadInfo(toDip);
            pdDepartment.loadInfo(fromDip.getDepartment());
            pdDepartment.loadInfo(toDip.getDepartment());
            // Compared by department ID; with different departments and day-based standards,
            // amounts for days the target department is not delivered on are dropped further down.
            boolean sameDepartment = fromDip.getDepartment().getID() == toDip.getDepartment().getID();
            pdCustomer.loadInfo(fromDip.getDepartment().getCustomer());
            Customer customer = fromDip.getDepartment().getCustomer();
            // A standard quantity definition of 2 on the source customer turns that day filtering
            // off.
            boolean usageStandards = customer.getStandardQtyDefinition() == 2;
            // Only the standard delivery with sequence 1 of each point takes part.
            StandardDelivery fromSD = pdStandardDelivery.getDeliveryStandard(fromDip.getID(), (byte) 1);
            StandardDelivery toSD = pdStandardDelivery.getDeliveryStandard(toDip.getID(), (byte) 1);
            java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
            ArrayList<StandardDeliveryLine> standardDeliveryLines = pdStandardDeliveryLine.loadAll(fromSD.getID());
            // Sorting by PLPD count sequence makes the new count sequences at the target follow
            // the source order.
            contractService.sortbyPlpdCountSequence(standardDeliveryLines);
            ArrayList<StandardDeliveryLine> standardDeliveryLinesTo = pdStandardDeliveryLine.loadAll(toSD.getID());
            // Checked after both loads and the sort; with no source lines the method only reports
            // the message and returns, and the finally block still ends the process.
            if (standardDeliveryLines == null || standardDeliveryLines.size() == 0) {
                proxyPL.setMessage("No lines found !");
                return;
            }
            proxyPL.setNoOfUnitsBar(standardDeliveryLines.size());
            Iterator<StandardDeliveryLine> it = standardDeliveryLines.iterator();
            while (it.hasNext()) {
                proxyPL.incrementBar();
                StandardDeliveryLine sdl = it.next();
                ProductListPerDistributionPoint oldPLPDP = sdl.getProductListPerDistrPoint();
                long oldPLPDP_ID = oldPLPDP.getID();
                // Only lines active today are copied: active date on or before today and inactive
                // date on or after it.
                if (ABSUtil.compareSQLDates(sdl.getDateActive(), today) <= 0
                        && ABSUtil.compareSQLDates(sdl.getDateInactive(), today) >= 0) {
                    Iterator<StandardDeliveryLine> itx = standardDeliveryLinesTo.iterator();
                    boolean isFound = false;
                    while (itx.hasNext()) {
                        StandardDeliveryLine sdlTo = itx.next();
                        long productID1 = sdl.getProductListPerDistrPoint().getProduct().getID();
                        long productID2 = sdlTo.getProductListPerDistrPoint().getProduct().getID();
                        long sizeID1 = sdl.getProductListPerDistrPoint().getSizeDefinition().getID();
                        long sizeID2 = sdlTo.getProductListPerDistrPoint().getSizeDefinition().getID();
                        long fmID1 = sdl.getProductListPerDistrPoint().getFinishingMethod().getID();
                        long fmID2 = sdlTo.getProductListPerDistrPoint().getFinishingMethod().getID();
                        // A target line with the same product, size and finishing method blocks
                        // the copy; the message names the three codes.
                        if (productID1 == productID2 && sizeID1 == sizeID2 && fmID1 == fmID2) {
                            isFound = true;
                            proxyPL.setMessage(getResourceBundle().getString("msgNotCopiedDuplicateFound") + " "
                                    + sdl.getProductListPerDistrPoint().getProduct().getCode() + " / "
                                    + sdl.getProductListPerDistrPoint().getSizeDefinition().getCode() + " / "
                                    + sdl.getProductListPerDistrPoint().getFinishingMethod().getCode() + "."
                            );
                            break;
                        }
                    }
                    if (!isFound) {
                        try {
                            sdl.setStandardDelivery(toSD);
                            // The copy moves to the target standard delivery and starts today,
                            // keeping its original inactive date.
                            sdl.setDateActive(today);
                            if (!copyDeliveryStandards) {
                                // Without copyDeliveryStandards the line gets no amounts at all.
                                sdl.setAllAmounts(null);
                            } else {
                                if (!sameDepartment && !usageStandards) {
                                    // keep only the amounts for days on which the target department is delivered
                                    ArrayList<AmountPerDay> amounts = sdl.getAllAmounts();
                                    if (amounts != null) {
                                        ArrayList<AmountPerDay> newAmounts = new ArrayList<>();
                                        Iterator<AmountPerDay> it1 = amounts.iterator();
                                        while (it1.hasNext()) {
                                            AmountPerDay am = it1.next();
                                            if (toDip.getDepartment().isDeliveredOn(am.getDayNumber())) {
                                                newAmounts.add(am);
                                            }
                                        }
                                        sdl.setAllAmounts(newAmounts);
                                    }
                                }
                            }
                            sdl.getProductListPerDistrPoint().setDistributionPoint(toDip);
                            // Previous-year and planned figures start at zero for the new PLPD.
                            sdl.getProductListPerDistrPoint().setDelQtyPrevYear(0);
                            sdl.getProductListPerDistrPoint().setPrevYear(0);
                            sdl.getProductListPerDistrPoint().setPlannedDelQtyCurrentYear(0);

                            // Each new PLPD goes after the highest count sequence at the target,
                            // read again for every line: with a maximum of 7 the first copy gets 8
                            // and, once created, the next gets 9.
                            sdl.getProductListPerDistrPoint().setCountSequence((short) (pdProductListPerDistributionPoint.
                                    getMaxSequenceForDistributionPoint(toDip.getID()) + 1));
                            if (!copyNormStockLevels) {
                                // Norm stock levels are kept only when requested.
                                sdl.getProductListPerDistrPoint().setAllAmounts(null);
                            }
                            try {
                                sdl.getProductListPerDistrPoint().setID(
                                        pdProductListPerDistributionPoint.create(sdl.getProductListPerDistrPoint()));
                            } catch (UniqueConstrainedException ex) {
                                // the product already exists at the target point: link to the existing row
                                sdl.setProductListPerDistrPoint(
                                        new ProductListPerDistributionPoint(
                                                pdProductListPerDistributionPoint.getPLPDPID(
                                                        toDip.getID(),

                                                        sdl.getProductListPerDistrPoint().getProduct().getID(),
                                                        sdl.getProductListPerDistrPoint().getSizeDefinition().getID(),
                                                        sdl.getProductListPerDistrPoint().getFinishingMethod().getID()
                                                )
                                        )
                                );
                            }

                            if (copyRentalQuantities) {
                                // Rental quantities are read from the source PLPD, whose ID was
                                // saved before the line was repointed, and merged into a single
                                // adjustment dated today.
                                ArrayList<RentalQuantityAdjustment> rentalQuantities = pdRentalQuantityAdjustment.loadAll(oldPLPDP_ID);
                                if (rentalQuantities != null && rentalQuantities.size() > 0) {
                                    RentalQuantityAdjustment rqa = new RentalQuantityAdjustment();
                                    rqa.setProductListPerDistributionPoint(sdl.getProductListPerDistrPoint());
                                    rqa.setAdjustmentDate(new java.sql.Date(System.currentTimeMillis()));
                                    rqa.setRemark(getResourceBundle().getString("msgCopyfrom_another"));
                                    int amount = 0;
                                    // The reason code of the first adjustment that has one is kept
                                    // and all quantities are summed: adjustments of 5, 2 and 3
                                    // give one adjustment of 10.
                                    for (RentalQuantityAdjustment r : rentalQuantities) {
                                        if (rqa.getReasonCode() == null) {
                                            rqa.setReasonCode(r.getReasonCode());
                                        }
                                        amount += r.getQuantity();
                                    }
                                    rqa.setQuantity(amount);
                                    pdRentalQuantityAdjustment.create(rqa);
                                }
                            }
                            if (copyTemporaryStops) {

                                // Each temporary stop gets database flag 'I' and goes into a fresh
                                // list that is set on the line; without copyTemporaryStops the
                                // line keeps the list it was loaded with.
                                ArrayList temporaryDeliveryStops = sdl.getTemporaryDeliveryStops();
                                ArrayList tempDeliveryStops = new ArrayList<>();
                                if (temporaryDeliveryStops != null) {
                                    Iterator it2 = temporaryDeliveryStops.iterator();
                                    while (it2.hasNext()) {
                                        IPOChild tds = (IPOChild) it2.next();
                                        tds.setDbFlag('I');
                                        tempDeliveryStops.add(tds);
                                    }
                                }
                                sdl.setTemporaryDeliveryStops(tempDeliveryStops);
                            }
                            // The line, now pointing at the target standard delivery and PLPD, is
                            // created as a new row.
                            pdStandardDeliveryLine.create(sdl);
                            proxyPL.setMessage("Create Product " + oldPLPDP.getProduct().getCode());
                        } catch (Exception ex) {
                            // Errors for one line are reported with the product code and logged
                            // only, so the next line is still tried.
                            proxyPL.setMessage("Fail to add Product " +
                                    oldPLPDP.getProduct().getCode() + " " + ex.getMessage());
                            ExceptionHandlerServer.handleWithLogOnly(ex, "Copy Standard Deliveries");
                        }
                    }
                }
            }
        } catch (ServerArchipelException | ProcessCancelledException ex) {
            // Server and cancel exceptions stop the whole copy; the message is shown and passed to
            // the exception handler.
            proxyPL.setMessage(ex.getMessage());
            ExceptionHandlerServer.handle(ex);
        } finally {
            proxyPL.endProcess(getSession());
        }
    }

 	/**
	 * Copy from ProductListPerCustomer to new PL-PD
	 */
    public void copyFromProductListPerCustomer(
    		CallbackObject pl, long destinationConsumptionPointID, long customerID, boolean includeDEEProducts)
    			throws ServerArchipelException {
    	// Creates a product list per distribution point and standard delivery lines at one
    	// consumption point for each product list the customer query returns with the active flag
    	// true, writing a padded status table to the progress listener. Size * products are
    	// skipped, delayed-even-exchange products are skipped unless includeDEEProducts is set,
    	// and products whose PLPD already has lines are reported as existing. The method commits
    	// explicitly once the loop ends.
    	ProxyCallbackProgressListener proxyPL = null;
        // errorMessage is set again before each stage, so a server or cancel exception reports the
        // stage that was running.
        String errorMessage = "";
        String msg_prod ="";
        String msg_OK ="OK";
        String msg_NotOK ="Not OK";
        boolean createrecord = false;
        int noCopiedProducts = 0;

        try {
        	proxyPL = new ProxyCallbackProgressListener(pl);
        	proxyPL.startProcess();
            errorMessage = getResourceBundle().getString("msgFailed_to_find_source");
            
            boolean isDepartmentStockSchedule = false;
            // The department of the target point is read from DISTRIBUTIONPOINT by the point ID.
            long toDepartmentID = HelperService.getIDByCode("DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID", "DEPARTMENT_ID", destinationConsumptionPointID);

            errorMessage = getResourceBundle().getString("msgFailed_to_find5");
            // When that department is on the customer's stock count schedule, new PLPDs get
            // ordering method 1, otherwise 2.
            ArrayList<Department> stockCountScheduleDep = pdStockCountSchedule.getAllDeptForCustomer(customerID); 
            if (stockCountScheduleDep.contains(new Department(toDepartmentID))) {
            	isDepartmentStockSchedule = true;
            }

            errorMessage = getResourceBundle().getString("msgFailed_to_find6");
            // No product lists at all raises a RuntimeException, which the catch below does not
            // take, so it leaves the method after the finally block reports 0 copied.
            ArrayList<ProductListPerCustomer> products = pdProductListPerCustomer.getCollection(null, customerID, true, false, false, false);
            if (products == null || products.isEmpty()) {
            	throw new RuntimeException(getResourceBundle().getString("msgNoPLPCFound"));
            }
            // Products are processed in product code order.
            products = contractService.sortByProductCodes(products);

	    	// Only the first delivery scheme of the customer is used for all new lines; with none,
	    	// a message is shown and lines are created without a scheme.
	    	ArrayList<CustomerDeliverySchemePerWeek> delSchemes = pdCustomerDeliveryScheme.loadAllInfo(customerID);
	    	CustomerDeliverySchemePerWeek cds = null;
	    	if (delSchemes != null && delSchemes.size() != 0) {
	    		cds = delSchemes.get(0);
	    	} else {
    			proxyPL.setMessage(getResourceBundle().getString("msgNoDelScheme"));
	    	}
            
            errorMessage = getResourceBundle().getString("msgFailed_to_find7");
            // ID of the target point's standard delivery; every new line is attached to it.
            long toCPStdDelivID = pdStandardDelivery.getDeliveryStandardForDistributionPoint(destinationConsumptionPointID);

            proxyPL.setNoOfUnitsBar(products.size());
            // Header of the status table: columns padded to 12, 9, 10, 9 and 10 characters, then a
            // rule of 75 dashes. Each product row uses the same widths so the columns line up.
            String msg = ABSUtil.rightPad(getResourceBundle().getString("msgProductCode"),12,' ') + " " 
            		+ ABSUtil.rightPad(getResourceBundle().getString("msgSizeCode"),9,' ') + " " 
            		+ ABSUtil.rightPad(getResourceBundle().getString("msgFinMethod"),10,' ') + " " 
            		+ ABSUtil.rightPad(getResourceBundle().getString("msgCopy"),9,' ') + " " 
            		+ ABSUtil.rightPad(getResourceBundle().getString("msgRemark"),10,' ') + " ";
            proxyPL.setMessage(msg);
            proxyPL.setMessage(ABSUtil.rightPad("",75,'-'));

            for (Iterator<ProductListPerCustomer> iterPLPC =products.iterator(); iterPLPC.hasNext();)
            {
            	ProductListPerCustomer plpc = iterPLPC.next();
            	proxyPL.incrementBar();
            	msg_prod = ABSUtil.rightPad(plpc.getProduct().getCode(),12,' ') + " " + ABSUtil.rightPad(plpc.getSizeDefinition().getCode(),9,' ') + " " + ABSUtil.rightPad(plpc.getFinishingMethod().getCode(),10,' ') + " ";
            	// Size * lines are reported as Not OK and not copied.
            	if (plpc.getSizeDefinition().getCode().equals("*")){
            		msg = msg_prod + ABSUtil.rightPad(msg_NotOK, 9, ' ') + " " + ABSUtil.rightPad(getResourceBundle().getString("msgSize*"), 10, ' ');
            		proxyPL.setMessage(msg);
            		
            		continue;
            	}

            	try {
                    ProductListPerDistributionPoint newPlpd = new ProductListPerDistributionPoint();
                    newPlpd.setDistributionPoint(new DistributionPoint(destinationConsumptionPointID));
                    // Each new PLPD goes after the current highest count sequence of the point.
                    newPlpd.setCountSequence((short)(pdProductListPerDistributionPoint.getMaxSequenceForDistributionPoint(destinationConsumptionPointID) + 1));
                    newPlpd.setProduct(plpc.getProduct());
                    newPlpd.setSizeDefinition(plpc.getSizeDefinition());
                    newPlpd.setFinishingMethod(plpc.getFinishingMethod());
                    newPlpd.setOrderingMethod((byte)(isDepartmentStockSchedule ? 1 : 2));
                    newPlpd.setHolydayUsageFactor(100);
                    newPlpd.setDelQtyPrevYear(0);
                    newPlpd.setPrevYear(0);
                    newPlpd.setPlannedDelQtyCurrentYear(0);
                    
                    errorMessage = getResourceBundle().getString("msgFailed_to_create");
                    
                    // A nonzero delayed even exchange value makes the product be reported and
                    // skipped unless includeDEEProducts is set; this check runs before any row is
                    // created.
                    if (!includeDEEProducts && plpc.getDelayedEvenExchange() != 0) {
                		msg = msg_prod + ABSUtil.rightPad(msg_NotOK, 9, ' ')  + " " + ABSUtil.rightPad(getResourceBundle().getString("msgNoFixedDelivery"), 10, ' ');
                		proxyPL.setMessage(msg);
                		
                    	continue;
                    }
                    
                    try {	
                        // A unique-constraint clash means the PLPD already exists at the point;
                        // its ID is looked up and the product is still processed, with msg reset
                        // to the bare product columns.
                        newPlpd.setID(pdProductListPerDistributionPoint.create(newPlpd));
                        createrecord = true;
                    } catch (UniqueConstrainedException e){
                		msg = msg_prod;
                		newPlpd.setID(pdProductListPerDistributionPoint.getPLPDPID(destinationConsumptionPointID, newPlpd.getProduct().getID(),
                				newPlpd.getSizeDefinition().getID(), newPlpd.getFinishingMethod().getID()));
                    }
                    

	                // Products with a season type get one line per season of that type; the others
	                // get a single line.
	                if (plpc.getSeasonType() != null) {
		            	ArrayList<Season> seasons = pdSeason.loadAll(plpc.getSeasonType().getID());
		            	if (seasons != null) {
				            StringBuilder sb = new StringBuilder(msg);
		            		for (Season season : seasons) {
				                StandardDeliveryLine sdh = new StandardDeliveryLine();
				                sdh.setStandardDelivery(new StandardDelivery(toCPStdDelivID));
				                sdh.setProductListPerDistrPoint(newPlpd);
				                sdh.setDateActive(new Date(System.currentTimeMillis()));
				                sdh.setDateInactive(plpc.getDateInactive());
				                sdh.setProductListPerCustomerID (plpc.getID());
				                sdh.setSeason(season);
				                
				                // The delivery scheme is only set when the product passes the DEE
				                // rule.
				                if (includeDEEProducts || plpc.getDelayedEvenExchange() == 0) {
					                sdh.setDeliveryScheme(cds);
				                }
				               
				               errorMessage = getResourceBundle().getString("msgFailed_to_create4");
				               if(!includeDEEProducts && plpc.getDelayedEvenExchange() != 0 && sdh.getDeliveryScheme() == null)	{
			                		sb = new StringBuilder(msg_prod);
			                		sb.append(ABSUtil.rightPad(msg_NotOK, 9, ' ')  + " " + ABSUtil.rightPad(getResourceBundle().getString("msgNoFixedDelivery"), 10, ' '));
			                		
					                proxyPL.setMessage(sb.toString());
			                		createrecord = false;
			                		break;
				                }
				               
				               // When the PLPD already has lines, this season is reported as
				               // existing and no line is made.
				               boolean sdlExists = pdStandardDeliveryLine.existsLinesForProductListDistributionPoint(newPlpd.getID());
				               if (sdlExists) {
				                		sb.append(ABSUtil.rightPad(msg_NotOK, 9, ' ')  + " " + ABSUtil.rightPad(getResourceBundle().getString("msgAlreadyExist"), 10, ' '));
						                proxyPL.setMessage(sb.toString());
				                }
				                else {				                
				                	pdStandardDeliveryLine.create(sdh);
				                	createrecord = true;
				                }
		            		}
		            		msg = sb.toString();
		            	}
	                }
	                else {	
	                	// Single-line path for products without a season type.
	                	StandardDeliveryLine sdh = new StandardDeliveryLine();
		                sdh.setStandardDelivery(new StandardDelivery(toCPStdDelivID));
		                sdh.setProductListPerDistrPoint(newPlpd);
		                sdh.setDateActive(new Date(System.currentTimeMillis()));
		                sdh.setDateInactive(plpc.getDateInactive());
		                sdh.setProductListPerCustomerID (plpc.getID());
		                if (includeDEEProducts || plpc.getDelayedEvenExchange() == 0) {
			                sdh.setDeliveryScheme(cds);
		                }
		               
		            	errorMessage = getResourceBundle().getString("msgFailed_to_create4");
		            	if(!includeDEEProducts && plpc.getDelayedEvenExchange() != 0 && sdh.getDeliveryScheme() == null)	{
		            		msg = msg_prod;
		            		msg = msg + ABSUtil.rightPad(msg_NotOK, 9, ' ')  + " " + ABSUtil.rightPad(getResourceBundle().getString("msgNoFixedDelivery"), 10, ' ');
		                    proxyPL.setMessage(msg);
		                    createrecord = false;
		            	}
		            	else {
				            // An existing line for this PLPD skips the product with an
				            // already-exists row; continue also skips the OK row and the counter.
				            boolean sdlExists = pdStandardDeliveryLine.existsLinesForProductListDistributionPoint(newPlpd.getID());
				            if (sdlExists) {
				            	msg = msg + ABSUtil.rightPad(msg_NotOK, 9, ' ')  + " " + ABSUtil.rightPad(getResourceBundle().getString("msgAlreadyExist"), 10, ' ');
				            	proxyPL.setMessage(msg);
				            	continue;
				            }
			            
		            		pdStandardDeliveryLine.create(sdh);
		            		createrecord = true;
		            	}
	            	
	                }
	 	               
	                
	                // createrecord is set by creating either the PLPD or a line; one OK row is
	                // written and the counter raised per product, then the flag is reset for the
	                // next product.
	                if (createrecord){
		            	proxyPL.setMessage(msg_prod +" "+ ABSUtil.rightPad(msg_OK, 9, ' '));
		            	createrecord =false;
		            	noCopiedProducts++;
	                }

            	} catch (Exception ex) {
            		// Any other failure is reported for this product only and logged, and the loop
            		// goes on.
            		proxyPL.setMessage(getResourceBundle().getString("msgFailProduct") + plpc.getProduct().getCode() + " " + ex.getMessage());
                    ExceptionHandlerServer.handleWithLogOnly(ex, "Copy Standard Deliveries");
            	}
            	
            } // for
            
        	// Explicit commit, reached only when the loop finishes without a server or cancel
        	// exception.
        	Transaction.commit();
        } catch (ServerArchipelException | ProcessCancelledException ex) {
            // Shows the message of the last stage reached, not the exception text.
            proxyPL.setMessage(errorMessage);
        } finally {
        	// The total is shown in every case, followed by endProcess.
        	proxyPL.setMessage(getResourceBundle().getString("msgTotalProductsCopied") + " " + noCopiedProducts);
        	proxyPL.endProcess(getSession());
        }
   }
    
    public long getPLPCFinishingMethod(long customerID, long productID, long sizeID) 
    		throws ServerArchipelException {
        return pdProductListPerCustomer.getPLPCFinishingMethod(customerID, productID, sizeID);
    }
    
    public long getFinishingMethodForProductSizeFM(long customerID, long productID, long sizeID, long finishingMethodID) 
    		throws ServerArchipelException {
        return pdProductListPerCustomer.getFinishingMethodForProductSizeFM(customerID, productID, sizeID, finishingMethodID);
    }

    public ArrayList getAllGeneralPriceLists(String visibleColumn, SelectionCriteria sc)
		throws ServerArchipelException {
        return pdGeneralPriceList.getCollectionForGrid(visibleColumn, sc);
    }

    public ArrayList getAllPriceListPerCustomers(SelectionCriteria sc, boolean onlyActive)
		throws ServerArchipelException {
        return pdPriceListPerCustomer.getCollection(sc, onlyActive);
    }
    
    /**
     * Both dates are converted; the extra where lists are passed through.
     */
    public boolean checkLifeSpanPriceListPerCustomer(long id, long lstartDate, long lendDate , ArrayList additionalWhereFields,ArrayList additionalWhereValues)
	throws ServerArchipelException {
    	Date startDate = ABSUtil.fromLongToDate(lstartDate);
    	Date endDate = ABSUtil.fromLongToDate(lendDate);
        return pdPriceListPerCustomer.checkLifeSpan(id, startDate, endDate, additionalWhereFields, additionalWhereValues);
    }

    public ArrayList getAllDiscountListPerCustomers(SelectionCriteria sc, boolean onlyActive)
		throws ServerArchipelException {
    	return pdDiscountListPerCustomer.getCollection(sc, onlyActive);
    }
    
    public boolean existsCustomerSpecificPrice(long customerId, int priceListType)
		throws ServerArchipelException {
    	return pdPriceListPerCustomer.existsCustomerSpecificPrice(customerId, priceListType);
    }
    
    @AbsTransactional(doCommit=true)
    public void saveAllCustomerDiscounts (int priceType, ArrayList lines) 
		throws ServerArchipelException {
    	// Only codes 1, 2 and 5 are handled, each by its own DAO; any other price type stores
    	// nothing and raises no error.
    	switch (priceType) {
    	case 1:
    		pdCustomerWashDiscount.storeAllCustomerWashDiscounts(lines);
    		break;
    	case 2:
    		pdCustomerRentDiscount.storeAllCustomerRentDiscounts(lines);
    		break;
    	case 5:
    		pdCustomerWeightDiscount.storeAllCustomerWeightDiscounts(lines);
    		break;
    	}
    }

    @AbsTransactional(doCommit=true)
    public void saveAllCustomerPrices (int priceType, PersistentObject parentPO, ArrayList prices) 
		throws ServerArchipelException {
		// Prices count as contract prices when the parent is a contract emblem template or one of
		// its lines; the helper receives that flag.
		boolean contractPrices = parentPO instanceof ContractEmbTemp || parentPO instanceof ContractEmbTempLine;
		Main.getBean(PricesPDHelper.class).saveAllCustomerPrices(priceType, parentPO, prices, contractPrices);
    }
    
    @AbsTransactional(doCommit=true)
    public void saveAllCustomerDiscounts (int priceType, PersistentObject parentPO, ArrayList discounts) 
		throws ServerArchipelException {
		Main.getBean(PricesPDHelper.class).saveAllCustomerDiscounts(priceType, parentPO, discounts);
    }
    
    public ArrayList getAllCustomerPrices (int priceType, PersistentObject parentPO)
		throws ServerArchipelException {
		return Main.getBean(PricesPDHelper.class).getAllCustomerPrices(priceType, parentPO);
    }
    
    public ArrayList getAllCustomerDiscounts (int priceType, PersistentObject parentPO)
		throws ServerArchipelException {
		return Main.getBean(PricesPDHelper.class).getAllCustomerDiscounts(priceType, parentPO);
    }
    
    public ArrayList getAllBudgetProtectionCustomerPrices (PersistentObject parentPO, int priceComponent) 
		throws ServerArchipelException {
		return Main.getBean(PricesPDHelper.class).getAllBudgetProtectionCustomerPrices(parentPO, priceComponent);
    }
    
    /**
     * Delegates to contractService rather than to PricesPDHelper like the neighbouring finders.
     */
    public GenericPrice findPrice (int priceType, PersistentObject po, long ldate) throws ServerArchipelException {
    	Date date = ABSUtil.fromLongToDate(ldate);
    	return contractService.findPrice (priceType, po, date);
    }
    
    public GenericPrice findPriceWithVolume (int priceType, PersistentObject po, long ldate, int qty)
    		throws ServerArchipelException {
    	Date date = ABSUtil.fromLongToDate(ldate);
    	// Sets the wash COG separate flag on the helper bean before the lookup and leaves it set
    	// afterwards.
    	Main.getBean(PricesPDHelper.class).setWashCOGPriceSeparate(true);
    	return Main.getBean(PricesPDHelper.class).findPriceWithVolume(priceType, po, date, qty);
    }
    
    /**
     * Asks the helper for the wash price with three fixed true flags and casts the result to
     * CustomerWashPrice.
     */
    public CustomerWashPrice findCustomerWashPrice(ProductListPerCustomer plpc, long ldate, int washPriceType) 
    		throws ServerArchipelException {
    	Date date = ABSUtil.fromLongToDate(ldate);
		return (CustomerWashPrice) Main.getBean(PricesPDHelper.class).
				findCustomerWashPriceDiscount(plpc, date, true, true, true, washPriceType);
    }
    
    public GenericDiscount findDiscount (int priceType, PersistentObject po, long ldate)
            throws ServerArchipelException {
    	Date date = ABSUtil.fromLongToDate(ldate);
		return Main.getBean(PricesPDHelper.class).findDiscount(priceType, po, date);
    }

    @AbsTransactional(doCommit=true)
    public void deleteCustomerPrice(int priceType, GenericPrice price)
		throws ServerArchipelException {
		Main.getBean(PricesPDHelper.class).deleteCustomerPrice(priceType, price);
    }
    
    @AbsTransactional(doCommit=true)
    public void deleteCustomerDiscount(int priceType, GenericDiscount discount)
		throws ServerArchipelException {
    	Main.getBean(PricesPDHelper.class).deleteCustomerDiscount(priceType, discount);
    }

    public Hashtable getSpecificPriceListPriorities (long customerID, long ldate)
		throws ServerArchipelException {
    	Date date = ABSUtil.fromLongToDate(ldate);
		return Main.getBean(PricesPDHelper.class).getSpecificPriceListPriorities(customerID, date);
    }
    
    public Hashtable getSpecificDiscountListPriorities (long customerID, long ldate)
		throws ServerArchipelException {
    	Date date = ABSUtil.fromLongToDate(ldate);
		return Main.getBean(PricesPDHelper.class).getSpecificDiscountListPriorities(customerID, date);
    }
    
	public ArrayList getCurrentCWRentPrices(ProductListPerCustomer plpc, boolean matchExactCustomerFrequency) 
		throws ServerArchipelException {
		// Looks up change-per-week rent prices as of today, with a fixed true flag and the
		// caller's exact-frequency choice.
		return Main.getBean(PricesPDHelper.class).findChangesPerWeekPrices(plpc, new Date(System.currentTimeMillis()), true, matchExactCustomerFrequency);
    }
    
	public ArrayList getCurrentWashPrices(ProductListPerCustomer plpc) 
		throws ServerArchipelException {
		return Main.getBean(PricesPDHelper.class).findWashPrices(plpc, new Date(System.currentTimeMillis()));
    }
		
	public Hashtable<Integer, GenericPrice> getAllProductListPerCustomerPrices(ProductListPerCustomer plpc) 
			throws ServerArchipelException {
		return contractService.getAllProductListPerCustomerPrices(plpc);
	}

    /**
     * Returns at most two entries, keyed by the discount type passed to findDiscount, 2 and 1,
     * both as of today; a type without a discount has no key, so an empty table means neither was
     * found.
     */
    @Override
    public Hashtable getAllProductListPerCustomerDiscounts(ProductListPerCustomer plpc)
        throws ServerArchipelException
    {
        Hashtable allDiscounts = new Hashtable(2);
        Date currDate = new Date(System.currentTimeMillis());
        GenericDiscount gd = Main.getBean(PricesPDHelper.class).findDiscount(2, plpc, currDate);
        if (gd != null)
        {
            allDiscounts.put(2, gd);
        }
        gd = Main.getBean(PricesPDHelper.class).findDiscount(1, plpc, currDate);
        if (gd != null)
        {
            allDiscounts.put(1, gd);
        }
        return allDiscounts;
    }

    @Override
    public GenericRentPrice getDefaultWearerInventoryPrice(int noOfChanges, long customerID, long productID
        , long sizeDefinitionID, long finishingMethodID, long ldate, boolean useSysSettingSetPricePerChange, boolean fromWearerInv)
        throws ServerArchipelException
    {
        Date date = ABSUtil.fromLongToDate(ldate);
        try
        {
            // SETPRICEPERCHANGE can only narrow the caller's request: both must be true, and a
            // failed read turns it off.
            useSysSettingSetPricePerChange = useSysSettingSetPricePerChange &&      AppServer.getBooleanSettingValue("SETPRICEPERCHANGE");
        }
        catch(Exception e)
        {
            useSysSettingSetPricePerChange = false;
        }
        // The first argument, 2, is the price type; the fixed false is forwarded with the caller's
        // other values.
        return Main.getBean(PricesPDHelper.class).findChangesPerWeekPrice(2, noOfChanges, customerID,
                                    productID, sizeDefinitionID, finishingMethodID, date, false, useSysSettingSetPricePerChange, fromWearerInv);
    }
    @Override
    public PersistentObject getPriceListPerMarketSegment(long id) throws ServerArchipelException {
        PriceListPerMarketSegment obj = new PriceListPerMarketSegment(id);
        pdPriceListPerMarketSegment.load(obj);
        return obj;
    }
    @Override
    @AbsTransactional(doCommit = true)
    public long addPriceListPerMarketSegment(PriceListPerMarketSegment obj) throws ServerArchipelException {
        return pdPriceListPerMarketSegment.create(obj);
    }
    @Override
    @AbsTransactional(doCommit = true)
    public void updatePriceListPerMarketSegment(PriceListPerMarketSegment obj) throws ServerArchipelException {
        pdPriceListPerMarketSegment.store(obj);
    }
    @Override
    @AbsTransactional(doCommit = true)
    public void deletePriceListPerMarketSegment(long id) throws ServerArchipelException {
        pdPriceListPerMarketSegment.remove(id);
    }
    @Override
    public int getSpecificPriceListPriority(long customerID, int priceType, long ldate) throws ServerArchipelException
    {
        Date date = ABSUtil.fromLongToDate(ldate);
        return Main.getBean(PricesPDHelper.class).getSpecificPriceListPriority(customerID, priceType, date);
    }

    //seasons
    @Override
    public ArrayList getAllSeasonsForSeasonType(long seasonTypeID) throws ServerArchipelException {
        // Loads the season type once and attaches that same object to every season of the list.
        SeasonType st = new SeasonType(seasonTypeID);
        pdSeasonType.loadInfo(st);
        ArrayList seasons = pdSeason.loadAll(seasonTypeID);
        Season s;
        for (Iterator it = seasons.iterator(); it.hasNext();) {
            s = (Season) it.next();
            s.setSeasonType(st);
        }
        return seasons;
    }

    @Override
    public ArrayList getSeasonsForProductSizeFM(long customerID, long productID, long sizeID, long finishingMethodID)
        throws ServerArchipelException
    {
        return pdSeason.getSeasonsForProductSizeFM(customerID, productID, sizeID, finishingMethodID);
    }
    @Override
    public ArrayList getSeasonsForProductSizeFM(long customerID, long productID, long sizeID, long finishingMethodID, boolean filterDate)
        throws ServerArchipelException
    {
        return pdSeason.getSeasonsForProductSizeFM(customerID, productID, sizeID, finishingMethodID, filterDate);
    }
    @Override
    public ArrayList getSeasonsForProductSizeFM(long customerID, long productID, long sizeID, long finishingMethodID, boolean filterDate, boolean checkSize)
        throws ServerArchipelException
    {
        return pdSeason.getSeasonsForProductSizeFM(customerID, productID, sizeID, finishingMethodID, filterDate, checkSize);
    }
    @Override
    public boolean existsPLPCForSeasonType(long seasonTypeID) throws ServerArchipelException {
        return pdSeasonType.existsPLPCForSeasonType(seasonTypeID);
    }
    @Override
    public ArrayList getAllPLPCSeasons(long plpcID) throws ServerArchipelException {
        // A PLPC without a season type (ID 0 or less) yields null rather than an empty list.
        long seasonTypeID = pdProductListPerCustomer.getSeasonTypeID(plpcID);
        if(seasonTypeID <= 0)
        {
            return null;
        }
        SeasonType st = new SeasonType(seasonTypeID);
        pdSeasonType.loadInfo(st);
        ArrayList seasons = pdSeason.loadAll(seasonTypeID);
        Season s;
        for (Iterator it = seasons.iterator(); it.hasNext();) {
            s = (Season) it.next();
            s.setSeasonType(st);
        }
        return seasons;
    }

    /**
     * Converts the visit date and delegates the check to DeliverySchemeProcedures.
     */
    @Override
    public boolean isCustomerVisited(long lvisitDate, long customerID, boolean checkNonBusinessDays) throws ServerArchipelException {
        Date visitDate = ABSUtil.fromLongToDate(lvisitDate);
        DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
        return deliverySchemesProcedures.isCustomerVisited(visitDate, customerID, checkNonBusinessDays);
    }

    @Override
    public boolean isCustomerVisitedOrHasMovedInStop(long lvisitDate, long customerID, boolean checkNonBusinessDays, boolean weekCheck) throws ServerArchipelException {
        Date visitDate = ABSUtil.fromLongToDate(lvisitDate);
        DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
        return deliverySchemesProcedures.isCustomerVisitedOrHasMovedInStop(visitDate, customerID, checkNonBusinessDays, weekCheck);
    }

    /**
     * Builds the products-in-service table: reads settings with silent fallbacks, builds a
     * ProductsInServiceTableRowHelper from them, initializes the table helper bean with it and
     * runs the query.
     */
    @Override
    public ArrayList getProductsInServiceDataContainer(SelectionCriteria sc, boolean loadPrices, boolean loadRentalQuantity)
        throws ServerArchipelException
    {
        boolean ssCOGEnabled = false;
        try
        {
            ssCOGEnabled = AppServer.getBooleanSettingValue("CHARGEWASHCOGCHG/WEEK") && AppServer.getIntSettingValue("CHANGESWEEKRELATEDTOMAX") == 2;
        } catch(Exception e){}
        int access = 0;
        try
        {
            access = AppServer.getIntSettingValue("PRICEACCESS");
        } catch(Exception e){}
        // Prices are shown when PRICEACCESS is above 1.
        boolean displayPrices = access > 1;
        try
        {
            access = AppServer.getIntSettingValue("DISCOUNTACCESS");
        } catch(Exception e){}
        // Discounts are shown only for DISCOUNTACCESS 2 or 3.
        boolean displayDiscounts = (access == 2
                                    || access == 3);
        // Read without a guard, so a failure here propagates.
        boolean recordOnSite = AppServer.getBooleanSettingValue("RECORDONSITEINVENTORY");

        ProductsInServiceTableRowHelper tableRowHelper = new ProductsInServiceTableRowHelper(
                AppServer.getInstance(),
                getSession().getCurrentLanguage(),
                AppServer.getInstance().hasModule("UNDERUSE"),
                recordOnSite,
                ssCOGEnabled,
                displayPrices,
                displayDiscounts);
        // initialize runs before dynamicGetCollection so the helper bean holds the row helper and
        // load flags when the query runs.
        ProductInServiceTableHelper helper = Main.getBean(ProductInServiceTableHelper.class);
        helper.initialize(tableRowHelper, loadPrices, loadRentalQuantity, recordOnSite);
        return helper.dynamicGetCollection(sc);
    }

    @Override
    public ArrayList getPriceIndexCodes(SelectionCriteria sc) throws ServerArchipelException {
        return pdGeneralPriceList.getPriceIndexCodes(sc);
    }
    @Override
    public double getRentProductPricePerCustomer(long customerID, long productID) throws ServerArchipelException {
        return Main.getBean(PricesPDHelper.class).findCustomerProductPrice(customerID, productID, new Date(System.currentTimeMillis()));
    }

    /**
     * Returns a two-element list: the DAO's int result first, then the PLPC that was passed in.
     */
    @Override
    public ArrayList existsProductListPerCustomer(ProductListPerCustomer plpc) throws ServerArchipelException
    {
        ArrayList al = null;
        int val = pdProductListPerCustomer.existsProductListPerCustomer(plpc);
        al = new ArrayList(2);
        al.add(val);
        al.add(plpc);
        return al;
    }
    /**
     * Both existsPLPC forms pass false as the DAO's second flag; the second form adds sizeStar.
     */
    @Override
    public int existsPLPC(ProductListPerCustomer plpc) throws ServerArchipelException
    {
        return pdProductListPerCustomer.existsProductListPerCustomer(plpc, false);
    }
    @Override
    public int existsPLPC(ProductListPerCustomer plpc, boolean sizeStar) throws ServerArchipelException
    {
        return pdProductListPerCustomer.existsProductListPerCustomer(plpc, false, sizeStar);
    }
    @Override
    @AbsTransactional(doCommit = true)
    public void changeFinishingMethod(CallbackObject pl, String dialogCode
            ,ProductListPerCustomer plpcOld
            ,ProductListPerCustomer plpcNew, int val
            ,long minDepID ,long maxDepID
            ,long minDepCode ,long maxDepCode
            ,long minDipID ,long maxDipID
            ,long minDipCode ,long maxDipCode
            ,long minFunctionID ,long maxFunctionID
            ,String minFunctionCode ,String maxFunctionCode
            ,long reasonCodeID ,String reasonCode
            ) throws ServerArchipelException
    {
        contractService.changeFinishingMethod(pl, dialogCode, plpcOld, plpcNew, val
                , minDepID, maxDepID, minDepCode, maxDepCode
                , minDipID, maxDipID, minDipCode, maxDipCode
                , minFunctionID, maxFunctionID, minFunctionCode, maxFunctionCode
                , reasonCodeID, reasonCode);
    }

	/**
	 * 
	 * Method will create/delete emblem for wearer inventories 
	 * using template on productlistpercustomer record.
	 *
	 * @param pl a progress listener, 
	 * @param dialogCode the dialog code used for the process log job
	 * @param plpc the productlistpercustomer object
	 * @param wf wearerfunction object
	 * @param bOverwriteExisting flag indicating if template method will overwrite the existing wearer emblem
	 * @param bAddFlagForMisingEmblem flag indicating if flag will be added for wearers missing template emblem
	 * @param bRemoveFlagForMisingEmblem flag indicating if flag will be removed for wearers missing template emblem
	 * @param min_Dep the start department to apply the new template method
	 * @param max_Dep the end department to apply the new template method
	 * @param connectYN if connectYN - it will 'Connect Template to wearer'(create emblem for wearer garment), else 'Disconnect Template from wearer'(remove emblem for wearer garment)
	 */
	@AbsTransactional(doCommit = true)
	public void connectTemplateMethod(CallbackObject pl,
			String dialogCode,
			ProductListPerCustomer plpc,
			WearerFunction wf,
			boolean bOverwriteExisting,
			boolean bAddFlagForMisingEmblem,
			boolean bRemoveFlagForMisingEmblem,
			Department min_Dep,
			Department max_Dep,
			boolean connectYN) throws ServerArchipelException {

		//subfolder for connect template process log
		String LOG_DIRECTORY_CONNECTTMP = "Processes";

		// Declared outside the try so the finally block can close the log and the progress
		// listener even when setup fails midway; both stay null until created.
		ScheduledProcessLogFile processingLog = null;
		ProxyCallbackProgressListener proxyPL = null;
		
		try {
			//obtaining the sentences
			ABSResourceBundle resPLPC = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");
			
			proxyPL = new ProxyCallbackProgressListener(pl);

			//Creating Log			
			int settingLogDestination =  ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());
			// Without a log process job the ID stays -1 and the log file is created with that
			// value.
			long absLogProcessJobID = -1;
			AbsLogProcessJob absLogProcessJob = null;
			// A job record is made only when the plant's log destination setting is above -1 and
			// not 1.
			if(settingLogDestination > -1 && settingLogDestination != 1) {
				LogProcessJob logProcessJob  = Main.getBean(LogProcessJob.class);
				ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(dialogCode);
				absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
				absLogProcessJobID = (absLogProcessJob != null ? absLogProcessJob.getID() : -1); 
			}
			// Unique mask used in the log file name for this run.
			String logMask = ABSUtil.getUniqueMaskForLogFile();			
			
			//set the path for connect template logs
			String folder =	LOG_DIRECTORY_CONNECTTMP ;
			// Logs go to a Processes subfolder of the configured log folder, or to a relative
			// Processes folder when no folder is set.
			if(ABSFolders.getInstance().getLogFolder().length() > 0) {
				folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + LOG_DIRECTORY_CONNECTTMP;
			}
			
			//different log method names id connectYN - it's 'Connect Template to wearer', else 'Disconnect Template from wearer'
			if(connectYN)
			processingLog = new ScheduledProcessLogFile(
						"ConnectTemplateToWearer", 
						logMask, 
						absLogProcessJobID, 
						settingLogDestination,  
						folder);
			else
			processingLog = new ScheduledProcessLogFile(
					"DisconnectTemplateFromWearer", 
					logMask, 
					absLogProcessJobID, 
					settingLogDestination,  
					folder);
				
			// Open progress bar in client
			proxyPL.startProcess();
															
			// The header goes both to the client and to the log: customer, product, size,
			// finishing method, department range, wearer function and the chosen options, each
			// label padded to 35 characters.
			contractService.showMessage(proxyPL, processingLog, ABSUtil.rightPad(resPLPC.getString("lblCustomer_Text"),35,' ') + ": " +
					ABSUtil.rightPad(plpc.getCustomer().getNumber()+"",12,' ') + " " +
					plpc.getCustomer().getName() );
			
			contractService.showMessage(proxyPL, processingLog, ABSUtil.rightPad(resPLPC.getString("lblProduct_Text2"),35,' ') + ": " +
					ABSUtil.rightPad(plpc.getProduct().getCode(),12,' ') + " " +
					plpc.getProduct().getDescription(getSession().getCurrentLanguage()) );
			
			contractService.showMessage(proxyPL, processingLog, ABSUtil.rightPad(resPLPC.getString("lblSizeDefinition_Text"),35,' ') + ": " +
					ABSUtil.rightPad(plpc.getSizeDefinition().getCode(),12,' ') + " " +
					plpc.getSizeDefinition().getDescription(getSession().getCurrentLanguage()) );
			
			contractService.showMessage(proxyPL, processingLog, ABSUtil.rightPad(resPLPC.getString("lblFinishingMethod_Text"),35,' ') + ": " +
					ABSUtil.rightPad(plpc.getFinishingMethod().getCode(),12,' ') + " " +
					plpc.getFinishingMethod().getDescription(getSession().getCurrentLanguage()) );//Finishing method
			
			contractService.showMessage(proxyPL, processingLog, "");
			
			contractService.showMessage(proxyPL, processingLog,ABSUtil.rightPad(resPLPC.getString("lblFromDepartment_Text"),35,' ') + ": " +
					ABSUtil.rightPad(min_Dep.getNumber()+"",12,' ') + " " +
					min_Dep.getDescription() );
			
			contractService.showMessage(proxyPL, processingLog,ABSUtil.rightPad(resPLPC.getString("lblToDepartment_Text"),35,' ') + ": " +
					ABSUtil.rightPad(max_Dep.getNumber()+"",12,' ') + " " +
					max_Dep.getDescription() );
						
			// A null wearer function means all functions.
			String swearerfunction = ABSUtil.rightPad(resPLPC.getString("msgWearerFunction"),35,' ') + ": ";			
			if(wf == null)
				swearerfunction += resPLPC.getString("rbAllWearerFunction");
			else
				swearerfunction += " " + ABSUtil.rightPad(wf.getCode(),12,' ') +" "+ wf.getDescription();
			
			contractService.showMessage(proxyPL, processingLog, swearerfunction);
			
			//connectYN - switch between connectTemplate and disconnectTemplate
			if(connectYN){
				//Overwrite existing emblem
				if(bOverwriteExisting)
					contractService.showMessage(proxyPL, processingLog,ABSUtil.rightPad(resPLPC.getString("cbOverwriteExistingEmblem"),35,' ') + ": " + resPLPC.getString("msgYes"));
				else 
					contractService.showMessage(proxyPL, processingLog,ABSUtil.rightPad(resPLPC.getString("cbOverwriteExistingEmblem"),35,' ') + ": " + resPLPC.getString("msgNo"));
				
				//Add flag for missing emblem
				if(bAddFlagForMisingEmblem)
					contractService.showMessage(proxyPL, processingLog,ABSUtil.rightPad(resPLPC.getString("cbAddFlagforMissingEmblems"),35,' ') + ": " + resPLPC.getString("msgYes"));
				else 
					contractService.showMessage(proxyPL, processingLog,ABSUtil.rightPad(resPLPC.getString("cbAddFlagforMissingEmblems"),35,' ') + ": " + resPLPC.getString("msgNo"));
			}else{
				//Removed flag for missing emblem
				if(bRemoveFlagForMisingEmblem)
					contractService.showMessage(proxyPL, processingLog,ABSUtil.rightPad(resPLPC.getString( "cbRemoveFlagforMissingEmblems"),35,' ') + ": " + resPLPC.getString("msgYes"));
				else 
					contractService.showMessage(proxyPL, processingLog,ABSUtil.rightPad(resPLPC.getString( "cbRemoveFlagforMissingEmblems"),35,' ') + ": " + resPLPC.getString("msgNo"));
			}
				
			contractService.showMessage(proxyPL, processingLog, "   ");
			contractService.showMessage(proxyPL, processingLog, "   ");

			Flag flagMissingEmblem = null;
			if(bAddFlagForMisingEmblem || bRemoveFlagForMisingEmblem){
				// The missing-emblem flag is fetched only when a flag is to be added or removed,
				// for the session's plant or -1 when session, business unit or plant is missing;
				// its absence is logged and aborts the run.
				flagMissingEmblem = 
					AppServer.getInstance().getAutoFlag((short)11,
							(getSession() == null || getSession().getCurrentBusinessUnit() == null || getSession().getCurrentBusinessUnit().getPlant() == null) ? -1 
								: getSession().getCurrentBusinessUnit().getPlant().getID());
				if (flagMissingEmblem == null){
					contractService.showErrorMessage(null, processingLog, resPLPC.getString("msgMissingFlagEmblem"));
					throw new ServerArchipelException(resPLPC.getString("msgMissingFlagEmblem"));
				}
			}
			
			// -1 stands for all wearer functions in the inventory query, and a PLPC size of * is
			// passed as size -1.
			final long wfID = (wf == null) ? -1 : wf.getID();
			final long sizeID = (plpc.getSizeDefinition().getCode().equals("*")) ? -1 : plpc.getSizeDefinition().getID();

			//Find the wearer inventories whose emblem has to be updated
			ArrayList winvForEmblem = pdWearerInventory.getAllWearerInventoriesForUpdateEmblem(
					plpc.getCustomer().getID(),
					plpc.getProduct().getID(),
					sizeID,
					plpc.getFinishingMethod().getID(),
					wfID,
					bOverwriteExisting,
					min_Dep.getNumber(),
					max_Dep.getNumber(),
					connectYN);
			
			// No matching inventories is treated as an error: logged, then thrown.
			if(winvForEmblem == null || winvForEmblem.size() == 0){
				String msg = resPLPC.getString("msgNoWearerInvForEmployee") + " " + plpc.getCustomer().getNumber();
				contractService.showErrorMessage(null, processingLog, msg);
				throw new ServerArchipelException(msg);	
			}
		
			proxyPL.setNoOfUnitsBar(winvForEmblem.size());
			
			Iterator it = winvForEmblem.iterator();
			
			// Starts at -1 so the first wearer header is always printed; the header repeats each
			// time the wearer ID changes between consecutive inventories.
			long lastWearerID = -1;
			
			while(it.hasNext()){
				proxyPL.incrementBar();

				WearerInventory winv = (WearerInventory)it.next();

				if(lastWearerID != winv.getWearerEmployment().getWearer().getID()){
					contractService.showMessage(proxyPL, processingLog, resPLPC.getString("msgWearer") + " "
							+ winv.getWearerEmployment().getWearer().getWearerNumber() + " " +
							winv.getWearerEmployment().getWearer().getFullName());
					lastWearerID = winv.getWearerEmployment().getWearer().getID();
				}
				
				// Connecting writes the PLPC's emblem template ID, disconnecting writes -999.
				long emblemTemplateID;
				
				if(connectYN)
					emblemTemplateID = plpc.getEmblemTemplate().getID();
				else
					emblemTemplateID = -999;
					
				
				// With a PLPC size of *, the inventory's own size code appears in the message.
				String sizeCode = plpc.getSizeDefinition().getCode();
				if(plpc.getSizeDefinition().getCode().equals("*"))
					sizeCode = winv.getSizeDefinition().getCode();
				
				String productSizeFm =
					resPLPC.getString("lblProduct_Text2")
					+ ": " + plpc.getProduct().getCode() + ", "
					+ resPLPC.getString("lblSizeDefinition_Text")
					+ ": " + sizeCode + ", "
					+ resPLPC.getString("lblFinishingMethod_Text")
					+ ": " + plpc.getFinishingMethod().getCode() ;
				
				// The result of updateEmblem selects an updated message or an error message;
				// either way processing continues with the next inventory.
				boolean b = pdWearerInventory.updateEmblem(winv.getID(), emblemTemplateID);
				if(b)
					contractService.showMessage(proxyPL, processingLog, "   " + resPLPC.getString("msgWearerInvForEmployee") + " " +
						winv.getWearerEmployment().getSequenceNumber() + " " +
						productSizeFm + " " +
						resPLPC.getString("msgUpdated"));
				else
					contractService.showErrorMessage(proxyPL, processingLog, resPLPC.getString("msgWearerInvForEmployee") + " " +
							winv.getWearerEmployment().getSequenceNumber() + " " +
							productSizeFm + " " +
							resPLPC.getString("msgErrorUpdate"));

				// Not completed work orders of the employment are listed after each inventory,
				// joined with '; ', and shown only when at least one exists.
				ArrayList wolist = pdWorkOrder.existsNotCompletedWorkOrders(
						winv.getWearerEmployment().getID(),
						plpc.getProduct().getID(),
						plpc.getSizeDefinition().getID(),
						plpc.getFinishingMethod().getID());

				String workorder = "";
				StringBuilder sb = new StringBuilder(workorder);
				if(wolist != null){
					Iterator it1 = wolist.iterator();
					while(it1.hasNext()){
						sb = sb.append(it1.next() + "; ");
					}
					workorder = String.valueOf(sb);
					if(!workorder.equals(""))
						contractService.showMessage(proxyPL, processingLog, "   " + resPLPC.getString("msgWorkOrders") + " " + workorder);
				}
				
				// Unique and non-unique items affected by the flag change are listed per inventory
				// when a flag option is on; empty strings print nothing.
				if(bAddFlagForMisingEmblem || bRemoveFlagForMisingEmblem){
					String uniqueitems = pdWearerInventory.getUniqueItemForUpdateEmblem(winv.getID(), flagMissingEmblem.getID(), connectYN);
					if(!uniqueitems.equals(""))
						contractService.showMessage(proxyPL, processingLog, "   " + resPLPC.getString("msgUniqueItems") + " " + uniqueitems);
					String nonuniqueitems = pdWearerInventory.getNonUniqueItemForUpdateEmblem(winv.getID(), flagMissingEmblem.getID(), connectYN);
					if(!nonuniqueitems.equals(""))
						contractService.showMessage(proxyPL, processingLog, "   " + resPLPC.getString("msgNonUniqueItems") + " " + nonuniqueitems);
				}			
					
				
			}			
			contractService.showMessage(proxyPL, processingLog, "  ");
			contractService.showMessage(proxyPL, processingLog, "  ");
			
		}finally {

			// Each closing step has its own try, so a failure to end the progress listener does
			// not keep the log file open; exceptions from the main body still propagate after
			// both.
			try {
				if (proxyPL != null) {
					proxyPL.endProcess(getSession());
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}

			try {
				if (processingLog != null) {
					processingLog.end(); //close log file
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Error_closing_log"));
			}
		}

			
	}//connectTemplateMethod

	/**
	 * Returns true as soon as one product has a not completed work order; null or empty input
	 * gives false, and any exception is logged and the result found so far is returned.
	 */
	public boolean existsNotCompletedWorkOrders(ArrayList wearerInvetories){
		if (wearerInvetories == null || wearerInvetories.size() == 0)
			return false;

		boolean  b = false;
		try
		{ 
			DTOWearerProduct wi = null;
					
			ArrayList data = null;
			Iterator it = wearerInvetories.iterator();
			while(!b && it.hasNext()){
				wi = (DTOWearerProduct)it.next();
				data =  pdWorkOrder.existsNotCompletedWorkOrders(wi.getID(), wi.getProductId() ,wi.getSizeId() ,wi.getFinshingMethodId() );
				b =  data != null && data.size() > 0; 
			}
	   	}catch(Exception e){
		 	ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		return b;
	}

	/**
	 * Finds the next date on a given weekday for a route stop. With no delivery schemes on the
	 * stop it is simply the next such weekday after the date. Otherwise it searches week by week
	 * for a delivery week of any scheme whose date is not before today and, for a positive
	 * customer, on which that customer is delivered, and throws when the search window runs out.
	 */
	public long getNextDeliveryDateForRouteStop(long ldate, long routeStopID,
			int dayOfWeek, long customerId) throws ServerArchipelException{
		Date date  = (ABSUtil.fromLongToDate(ldate));
		
		//get delivery schemes for route stop if any
		DeliverySchemeProcedures deliverySchemesProcedures =
				Main.getBean(DeliverySchemeProcedures.class);
		
		ArrayList deliverySchemes = pdDeliveryScheme.getDeliverySchemesPerRouteStop(routeStopID);
		
		//get next week delivery date
		Date startDate = ABSUtil.getNextDayAfterDate(date, dayOfWeek);
		
		//without delivery schemes the start date is returned
		if (deliverySchemes != null && deliverySchemes.size() > 0){

			// Today bounds both the search window and the earliest acceptable date.
			Date currentDate = new Date(System.currentTimeMillis());
			
			//search for the first week that it is delivery week, within two years from today or
			//from the start date, whichever is later
			Date lastDate = ABSUtil.getDatePlusWeeks(startDate.before(currentDate) ? currentDate : startDate, 104);
			// The date advances one week per pass and every scheme is tried for that week first,
			// so the earliest week wins and, within a week, the first scheme in list order.
			while (!startDate.after(lastDate)){
				//loop through all delivery schemes
				Iterator it = deliverySchemes.iterator();
				
				while ( it.hasNext() ){
					
					DeliveryScheme ds = (DeliveryScheme)it.next();
					
					//check if the week is delivery week
					int year = ABSUtil.getYearNumberOfWeek(startDate);
					int week = ABSUtil.getWeekNumber(startDate);

					// Year and week come from the current start date; the scheme's frequency and
					// offset week decide whether that week is a delivery week.
					if (DeliverySchemeProcedures.isWeekDeliveryWeek(year, week, ds.getFrequency(), ds.getOffsetWeek())){
						// The candidate is built from year, week and weekday, so it is the
						// requested weekday of that week as the Calendar counts weeks.
						Calendar cal = Calendar.getInstance();
						cal.set(Calendar.YEAR, year);
						cal.set(Calendar.WEEK_OF_YEAR, week);
						cal.set(Calendar.DAY_OF_WEEK, dayOfWeek);

						// Candidates before today are skipped even in a delivery week.
						if ( ABSUtil.compareSQLDates( cal.getTime(), currentDate) >= 0 ){
							long deliveryDate = ABSUtil.fromDateToLong(
									new Date(cal.getTime().getTime()));
							
							//if customerId equals -1 don't care if customer being delivered on this date
							if (customerId == -1){
								// A customer id of -1 skips the customer check. Any other value
								// that is not positive (0, -2 and so on) never matches, so no
								// delivery date is found.
								return deliveryDate;
							//check if customer delivered on this delivery date
							}else if (customerId > 0 && customerService.isCustomerDeliveredOnDate(
									customerId, deliveryDate)){
								return deliveryDate;
						    }
						}
					}
				}
				
				startDate = ABSUtil.getDatePlusWeeks(startDate, 1);
			}
			// Reached when no week up to the limit gave a date, for example when the customer is
			// never delivered on the candidate dates.
			throw new ServerArchipelException("No delivery date found for route stop " + routeStopID + " and customer " + customerId);
		}
		
		// Without schemes the first matching weekday after the date is returned unchecked.
		return ABSUtil.fromDateToLong(startDate);
	}

	public long getNextDeliveryDateWithRouteStop(long ldate,
			long customerID, long departmentID, int typeOfMerchandise,
			boolean checkNonBusinessDays, long deliveryPointID) throws ServerArchipelException {
		Date date  = ABSUtil.fromLongToDate(ldate);
		
		return ABSUtil.fromDateToLong(contractService.getNextDeliveryDateWithRouteStop(date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, deliveryPointID));
	}


	public DTODeliveryDateWithRouteStop getNextDeliveryDateWithRouteStopFromWearer(
			long ldate, long customerID, long departmentID,	int typeOfMerchandise, boolean checkNonBusinessDays, 
			long wearerID, long plpcID, boolean useCustomerPlantWhenNoPlpc) throws ServerArchipelException{
		return contractService.getNextDeliveryDateWithRouteStopFromWearer(ldate, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, wearerID, plpcID, useCustomerPlantWhenNoPlpc);
	}

	
	public DTORouteDeliveryDateInfo getNextDeliveryDateAndRouteStop(long startDateL, long processingPlantID,
			long customerID, int typeOfMerchandise, boolean checkNonBusinessDays, long deliveryPointID) throws ServerArchipelException {
		Date startDate = ABSUtil.fromLongToDate(startDateL);
		
		DTORouteDeliveryDateInfo dto = null;
		
		dto = contractService.getNextDeliveryDateAndRouteStop(startDate, processingPlantID, customerID, typeOfMerchandise, checkNonBusinessDays, deliveryPointID);
		
		return dto;
	}
	
	@AbsTransactional(doCommit = true)
	public void copyPLPCFromPriceList(long customerID, long generalPriceListID, long startDate) throws ServerArchipelException {
		pdProductListPerCustomer.copyPLPCFromPriceList(customerID, generalPriceListID, ABSUtil.fromLongToDate(startDate));
	}

    /**
     * Dispatches on the price list's type code to the DAO of that price kind; codes 8 and 11 and
     * any code not listed return null.
     */
    public ArrayList loadAllPriceLines(GeneralPriceList generalpricelist,
            SelectionCriteria sc) throws ServerArchipelException {

        switch (generalpricelist.getPriceType()) {
        case 1:
            return pdGeneralWashPrice.loadAll(generalpricelist.getID(), sc);
        case 2:
            return pdGeneralRentPrice.loadAll(generalpricelist.getID(), sc);
        case 3:
            return pdGeneralReplacementPrice.loadAll(generalpricelist.getID(),
                    sc);
        case 4:
            return pdGeneralSalesPrice.loadAll(generalpricelist.getID(), sc);
        case 5:
            return pdGeneralWeightPrice.loadAll(generalpricelist.getID(), sc);
        case 6:
            return pdGeneralRepairPrice.loadAll(generalpricelist.getID(), sc);
        case 7:
            return pdGeneralEmblemPrice.loadAll(generalpricelist.getID(), sc);
        case 9:
            return pdGeneralInsurancePrice.loadAll(generalpricelist.getID(), sc);
        case 10:
            return pdGeneralSpecialChargePrice.loadAll(generalpricelist.getID(), sc);
        case 12:
            return pdGeneralSpecSizeChargePrice.loadAll(generalpricelist.getID(), sc);
        }
        return null;
    }

    /**
     * The bean takes the three flags first, then the listener, the old and the new price list.
     */
    public void inheritPriceListMA(CallbackObject pl, boolean add, boolean update, boolean delete, PriceListPerCustomer plpcOld, PriceListPerCustomer plpc) throws ServerArchipelException {

        Main.getBean(InheritPriceListFromMAInterface.class).inheritPriceListMA(add, update, delete, pl, plpcOld, plpc);
    }


    @AbsTransactional(doCommit=true)
    public long addResValSchemePerPLPCReasonCode( ResValSchemePerPLPCReasonCode obj ) throws ServerArchipelException
    {
        return pdResValSchemePerPLPCReasonCode.create( obj );
    }
    
    @AbsTransactional(doCommit=true)
    public void updateResValSchemePerPLPCReasonCode( ResValSchemePerPLPCReasonCode obj ) throws ServerArchipelException
    {
        pdResValSchemePerPLPCReasonCode.store( obj );
    }

    public PersistentObject getResValSchemePerPLPCReasonCode( long id ) throws ServerArchipelException
    {
        ResValSchemePerPLPCReasonCode obj = new ResValSchemePerPLPCReasonCode();
        obj.setID( id );
        pdResValSchemePerPLPCReasonCode.load( obj );
        return obj;
    }

    public ArrayList loadAllResValSchemePerPLPCReasonCode( long plpcID ) throws ServerArchipelException
    {
        return pdResValSchemePerPLPCReasonCode.loadAllResValSchemePerPLPCReasonCodes( plpcID );
    }
    
    @AbsTransactional(doCommit=true)
    public void deleteResValSchemePerPLPCReasonCode(long id ) throws ServerArchipelException
    {
        pdResValSchemePerPLPCReasonCode.remove( id );
    }

    public ResidualValueScheme getResidualValSchemeForPLPCReasonCode( long plpcID, long reasonCodeID ) throws ServerArchipelException
    {
        return pdResValSchemePerPLPCReasonCode.getResidualValSchemeForPLPCReasonCode(plpcID, reasonCodeID);
    }        

      
    /**
     * The COG queries below all go to the price helper bean; sizes are listed per product and
     * finishing methods per product and size.
     */
    public boolean isWashCOGPriceDefined() throws ServerArchipelException
    {
        return Main.getBean(PricesPDHelper.class).isWashCOGPriceDefined();
    }

    public ArrayList getAllProductsWithCOGPrice()   throws ServerArchipelException
    {
        return Main.getBean(PricesPDHelper.class).getAllProductsWithCOGPrice();
    }

    public ArrayList getAllSizesWithCOGPrice( long productID )   throws ServerArchipelException
    {
        return Main.getBean(PricesPDHelper.class).getAllSizesWithCOGPrice( productID );
    }

    public ArrayList getAllFinMethodsWithCOGPrice( long productID, long sizeDefID ) throws ServerArchipelException
    {
        return Main.getBean(PricesPDHelper.class).getAllFinMethodsWithCOGPrice( productID, sizeDefID );
    }

    /**
     * onlyActive is a boxed Boolean and forwarded as is, together with the merchandise and billing
     * method lists.
     */
    public ArrayList getAllProductListPerCustomer(long customerID, long businessUnitID, long invoiceBusinessUnitID, 
                                                  long internalProcessingBUID, Boolean onlyActive, ArrayList allowedMerchandizeTypes, ArrayList allowedBillingMethods, String uniquePoolProducts, boolean replaceSizeStartWithRealSizes,
                                                  boolean loadProcessingBU, boolean useCogAllowedOnlyPLPCExt ) throws ServerArchipelException
    {
        return pdProductListPerCustomer.getAllProductListPerCustomer(customerID, businessUnitID, invoiceBusinessUnitID, internalProcessingBUID, onlyActive, allowedMerchandizeTypes, allowedBillingMethods, uniquePoolProducts, replaceSizeStartWithRealSizes, loadProcessingBU, useCogAllowedOnlyPLPCExt);

    }

	/**
	 * Creates a product list per customer from today up to the maximum date with fixed defaults,
	 * then makes sure a product group per customer and a customer activity for the current
	 * business unit exist. Finally it may register a contact when the contact manager module and
	 * the business unit ask for it, and returns the PLPC reloaded from the database.
	 */
	@AbsTransactional(doCommit=true)
    public ProductListPerCustomer createPLPC(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException
    {
        Date date = new Date(System.currentTimeMillis());

        // Customer, product and product group are loaded first, because the defaults and the
        // residual value scheme depend on them.
        Customer                customer                = new Customer(customerID); 
        pdCustomer.loadInfo(customer);

        Product                 product                 = new Product(productID); 
        pdProduct.loadInfo(product);

        pdProductGroup.loadInfo(product.getProductGroup());

        ProductListPerCustomer  plpc                    = new ProductListPerCustomer();
        plpc.setCustomer(customer);
        plpc.setProduct(product);

        SizeDefinition          sizeDefinition          = new SizeDefinition(sizeDefinitionID);
        pdSizeDefinition.loadInfo(sizeDefinition);

        plpc.setSizeDefinition(sizeDefinition);

        FinishingMethod         finishingMethod         = new FinishingMethod(finishingMethodID);
        pdFinishingMethod.loadInfo(finishingMethod);

        plpc.setFinishingMethod(finishingMethod);
        plpc.setDateActive(date);
        plpc.setDateInactive(ABSUtil.getABSMaxDate());
        // Defaults: unique coding, billing method 4, delayed even exchange copied from the
        // customer's return garments value, and customer-related when the customer's value is
        // nonzero.
        plpc.setCodeUniquely(true);
        plpc.setBillingMethod(4);
        plpc.setDelayedEvenExchange(customer.getReturnGarments());
        plpc.setCustomerRelated(customer.getCustomerRelated() != 0);

        // The default residual value scheme is chosen by the customer's market segment and the
        // product group; an ID of 0 or less leaves the PLPC without a scheme.
        long rvsID = pdDefResidualValueScheme.getDefaultResidualValueID(customer.getMarketSegment().getID(), product.getProductGroup().getID());

		if (rvsID > 0) {
			plpc.setResidualValueScheme(new ResidualValueScheme(rvsID));
		}

        // Further fixed defaults that do not depend on the customer or product.
        plpc.setOnSiteInventoryCount(false);
        plpc.setPercentageAfterDepreciation((float)0.0);
        plpc.setSoilCountMethod(0);
        plpc.setInventoryBillingType(1);
        plpc.setReturnStockAllowed( false );
        plpc.setChargeWashesOnlyForCOG(3);

        // The PLPC is created before the group and activity checks, so a missing business unit
        // activity below is raised after this insert.
        pdProductListPerCustomer.create(plpc);
                    
        ProductGroupPerCustomer pgpc = new ProductGroupPerCustomer(); 
        pgpc.setCustomer( customer );
        pgpc.setProductGroup( product.getProductGroup() );

		// A product group per customer is created, active, only when loadInfo reports no data; an
		// existing one is left untouched.
		try {
			pdProductGroupPerCustomer.loadInfo(pgpc, false);
		} catch (NoDataFoundException ndfe) {
            pgpc.setActive( true );
            pdProductGroupPerCustomer.create( pgpc );
        }

        CustomerActivities ca = new CustomerActivities(); 
        ca.setCustomer(customer);
        ca.setActivity(product.getProductGroup().getActivity());
        ca.setProcessBusinessUnit(getSession().getCurrentBusinessUnit());
		// Same pattern for the customer activity of the product group's activity at the current
		// business unit; a new one takes its invoicing unit from the business unit activity, no
		// cut-off date and no final invoice.
		try {
			pdCustomerActivities.loadInfo(ca);
		} catch (NoDataFoundException ndfe) {
			BusinessUnitActivities bua;
			bua = (BusinessUnitActivities)pdBusinessUnitActivities.
					loadBUA(product.getProductGroup().getActivity().getID(), 
							getSession().getCurrentBusinessUnit().getID());

			// Without a business unit activity there is no invoicing unit to copy, so the method
			// stops with an exception naming the activity ID.
			if (bua == null) {
				throw new ServerArchipelException("Plpc not created, business unit activity not defined for activity ID " + product.getProductGroup().getActivity().getID());
			}
                
            ca.setInvoiceBusinessUnit( bua.getInvoicedbyBussinesUnit() );
            ca.setCutOffDate(null);
            ca.setFinalInvoiceCreated(false);
            pdCustomerActivities.create(ca);
        }
        // Reloaded so the caller gets the values as stored.
        pdProductListPerCustomer.load(plpc);

        if( contractService.hasModuleContactManager() ) {
            BusinessUnit busUnit = new BusinessUnit( getSession().getCurrentBusinessUnit().getID() );
            pdBusinessUnit.loadInfo(busUnit);
            // A contact is registered only for a createContactCOG value of 2 or 3 on the current
            // business unit, with the product, size and finishing method codes.
            if( busUnit.getCreateContactCOG() == 2 || busUnit.getCreateContactCOG() == 3) {
                // create the Contract contact registration
                billingService.createContactForSoilCount( busUnit, plpc.getCustomer(), date, plpc.getProduct().getCode(),plpc.getSizeDefinition().getCode(),plpc.getFinishingMethod().getCode(), 1, 1 );  
            }
        }
        return plpc;
    }


    /**
     * Loads a standard delivery for web display with its lines valid today, replacing product
     * codes and descriptions with the customer's custom values in the web user's language. With
     * onlyForNormStock, lines whose PLPD ordering method is not 1 are dropped and several lines of
     * one PLPD are reduced to the first.
     */
    public PersistentObject getStandardDeliveryMinInfoForWeb(long id, long languageID, boolean onlyForNormStock) throws ServerArchipelException {
        Date             cDate            = new Date(System.currentTimeMillis());
        StandardDelivery standardDelivery = null;
        
        standardDelivery = (StandardDelivery) pdStandardDelivery.getStandardDeliveryMinInfoForWeb(id);
        
        DTOStandardDeliveryLineLoadParameters sdlLoadDTO = new DTOStandardDeliveryLineLoadParameters();
        sdlLoadDTO.setId(id);
        sdlLoadDTO.setDate(cDate);
        sdlLoadDTO.setWebUserLanguageID(languageID);

        // load endplpc info which includes customercode, if any
        sdlLoadDTO.setEndPLPC(true);
        
        // Lines are loaded as of today in the given language; setEndPLPC(true) adds the end-PLPC
        // data.
        standardDelivery.setAllStandardDeliveryHistories(pdStandardDeliveryLine.loadAll(sdlLoadDTO));
        if (standardDelivery.getAllStandardDeliveryHistories() != null) {
            Iterator i   = standardDelivery.getAllStandardDeliveryHistories().iterator();
            StandardDeliveryLine sdl = null;
            ProductListPerCustomer plpc = null;
            while(i.hasNext()) {
                sdl = (StandardDeliveryLine)i.next();
                // Removed through the iterator so the walk can go on.
                if (onlyForNormStock && sdl.getProductListPerDistrPoint().getOrderingMethod() != 1) {
                    i.remove();
                    continue;
                }
                // load endplpc info which includes customercode, if any
                if (sdl.getProductListPerCustomerID() > 0) {
                    // The PLPC comes from the line's own reference when set, otherwise from a
                    // lookup by customer, product, size and finishing method as of today.
                    plpc = new ProductListPerCustomer(sdl.getProductListPerCustomerID());
                    pdProductListPerCustomer.loadInfo(plpc);
                } else {
                    plpc = pdProductListPerCustomer.getProductListPerCustomer(cDate, standardDelivery.getDistributionPoint().getDepartment().getCustomer().getID(), sdl.getProductListPerDistrPoint().getProduct().getID(),
                                                                              sdl.getProductListPerDistrPoint().getSizeDefinition().getID(), sdl.getProductListPerDistrPoint().getFinishingMethod().getID());
                }
                if(plpc != null) {
                    if (plpc.getCustomCode() != null) {
                        // Custom code and description overwrite the product object held by the
                        // line; the custom description replaces all others and is stored under the
                        // web language.
                        sdl.getProductListPerDistrPoint().getProduct().setCode(plpc.getCustomCode());
                    }
                    if (plpc.getCustomDescription() != null) {
                        sdl.getProductListPerDistrPoint().getProduct().removeAllDescriptions();
                        sdl.getProductListPerDistrPoint().getProduct().addDescription(new DescriptionObject('X', new Language(languageID), plpc.getCustomDescription()));
                    }
                }
            }
           // now remove duplicates
           if (onlyForNormStock) {
               ArrayList allLines = standardDelivery.getAllStandardDeliveryHistories();
               if (allLines == null)
                   allLines = new ArrayList();
               ArrayList newLines = new ArrayList();
               // check if the sdl is already in the line
               i = allLines.iterator();
               while (i.hasNext()) {
                   sdl = (StandardDeliveryLine)i.next();
                   // Lines are kept by PLPD ID in first-seen order: lines for PLPD 7, 9 and 7 keep
                   // the first two. The list holds boxed IDs, so contains compares by value.
                   if (newLines.contains(sdl.getProductListPerDistrPoint().getID())) {
                       i.remove();
                   } else {
                       newLines.add(sdl.getProductListPerDistrPoint().getID());
                   }
               }
               // An empty result is stored as null, not as an empty list.
               if (allLines.size() == 0)
                   allLines = null;
               standardDelivery.setAllStandardDeliveryHistories(allLines);
           }
           
        }
        return standardDelivery;
    }

	public boolean isPLPCUniqueCoded(long custID) throws ServerArchipelException {
		return pdProductListPerCustomer.isPLPCUniqueCoded(custID);
	}

	
	public StandardDelivery getDeliveryStandard(
			long distrPoint_ID, byte sequence) throws ServerArchipelException {
		return pdStandardDelivery.getDeliveryStandard(distrPoint_ID, sequence);
	}    

	// Customer - Contract addition
	public ArrayList loadAllContractCustomers(long customerID, boolean onlyShowActive) throws ServerArchipelException
	{
	    return pdCustomerContracts.loadAll( customerID, onlyShowActive );
	}
	
	public ArrayList loadAllAvailableContracts(SelectionCriteria sc, int select, String containsValue, long custID, long linkedToCustID) throws ServerArchipelException
	{
	    return pdCustomerContracts.loadAllAvailableContracts( sc, select, containsValue, custID, linkedToCustID );
	}

	@AbsTransactional(doCommit=true)
	public void storeAllContractCustomer(long customerID, ArrayList contracts) throws ServerArchipelException
	{
	    pdCustomerContracts.storeContractCustomer( customerID, contracts );
	}

	@AbsTransactional(doCommit=true)
	public void putEndDateOnCustPriceLists(ContractCustomer contractCust, boolean putEndDate ) throws ServerArchipelException
	{
	    pdCustomerContracts.putEndDateOnCustPriceLists( contractCust, putEndDate );
	}
    
    public ArrayList getAllContractsForSearchField(CallbackObject pl, SelectionCriteria sc) throws ServerArchipelException
    {
        return pdContract.getCollectionForSearchField( pl, sc );
    }

    /**
     * Uses the contract table helper bean rather than the contract DAO used by
     * getAllContractsForSearchField.
     */
    public ArrayList getAllContractsForSearchFieldTable(CallbackObject pl, SelectionCriteria sc) throws ServerArchipelException
    {
        ContractTablePDHelper pdContractTableHelper = Main.getBean(ContractTablePDHelper.class);
        return pdContractTableHelper.dynamicGetCollectionForSearchField(pl, sc);
    }

    
    public PersistentObject getContract( long id ) throws ServerArchipelException
    {
        Contract contract = new Contract();
        contract.setID( id );
        pdContract.load( contract );
        return contract;   
    }

	public ArrayList getAllGeneralPriceListsForCombo_MA(SelectionCriteria sc) throws ServerArchipelException 

	{
		return pdGeneralPriceList.getCollectionForCombo_MAManagement(sc);
	}
	
	public ArrayList getAllContractPriceLists(long generalPriceListID) throws ServerArchipelException
	{
	    return pdContractPriceList.getAllContractPriceLists( generalPriceListID );
	}
	
	public boolean isProductDefinedInCustomerContract( long productID, long customerID ) throws ServerArchipelException
	{
	    return pdContractPriceList.isProductDefinedInCustomerContract( productID, customerID );
	}
    
    public boolean isProductDefinedInPriceListPerCustomer( long customerID, long productID, long sizeDefinitionID, long finishingMethodID ) throws ServerArchipelException {
        
        return pdPriceListPerCustomer.isProductDefinedInPriceListPerCustomer( customerID, productID, sizeDefinitionID, finishingMethodID );
    }

	public ArrayList getContractPriceLists(SelectionCriteria sc,
			long contractID) throws ServerArchipelException {
		return contractService
				.getContractPriceLists(sc, contractID);
	}

	/**
	 * Returns the contract to the caller with all related information (both Price Lists)
	 */
	public PersistentObject getContractAndBothPricelists(long contractCustID,long contractID) throws ServerArchipelException {
		Contract contract = new Contract();
		ContractCustomer contractC = null;		
		
		// A positive contract-customer ID replaces contractID with the contract of that link and
		// keeps the link for the result; if loading the link fails, the error goes to the handler
		// and null is returned.
		if (contractCustID > 0) {
			contractC = new ContractCustomer();
			contractC.setID(contractCustID);
			try {
				pdCustomerContracts.loadInfo(contractC);
				contractID = contractC.getContractID();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
				return null;
			}
		}
		
		contract.setID(contractID);
		// Info and details are loaded first, since the price lists, address and employee data that
		// follow hang off the loaded contract.
		pdContract.loadInfo(contract);
		pdContract.loadDetails(contract);
		SelectionCriteria sc = new SelectionCriteria();
		// Both general price lists are loaded with an empty criteria object.
		contract.setContractGeneralPricelist(pdGeneralPriceList.loadBothPricelists(sc, contract.getID()));
		if (null != contract.getAddress()) {
			pdAddress.load(contract.getAddress());
		}
		pdContract.loadEmployeeData(contract);
		sc = new SelectionCriteria();
		// Amendments and purchase orders are each selected by CONTRACT_ID with a fresh criteria
		// object.
		sc.addCondition("CONTRACT_ID", 1, contract.getID(), 9);
		contract.setContractAmendments(pdContractAmendment.getCollection(sc));
		sc = new SelectionCriteria();
		sc.addCondition("code", 1, contract.getCode(), 9);
		
		if(null != contractC){
			contract.setCustomerContractCache(contractC);
		}
		
		sc = new SelectionCriteria();
		sc.addCondition("CONTRACT_ID", 1, contract.getID(), 9);
		contract.setContractPurchaseOrderList(pdContractPurchaseOrder.getCollection(sc));		
		return contract;
	}

	public ContractCustomer getActiveCustomerContract(long customerID, long lDate) throws ServerArchipelException {
		Date dDate = ABSUtil.fromLongToDate(lDate);
		return pdCustomerContracts.getActiveContractCustomer(customerID, dDate);
	}

	@AbsTransactional(doCommit = true)
	public void updateContractAndBothPricelists(Contract contract) throws ServerArchipelException {
		contractService.updateContractAndBothPricelists(contract);
	}

	/**
	 * Runs with SUPPORTS propagation and calls the process through self(this) rather than this; a
	 * non-empty message from it turns into a PriceListCodeChangedException after that inner work
	 * has returned.
	 */
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public void addContractAndBothPricelists(Contract contract) throws ServerArchipelException {
		String message = self(this).addContractAndBothPricelistsProcess(contract);
		if (!message.equals("")) {
			//there is exception to commit the contract but to show message to the user 
			throw new PriceListCodeChangedException(message);
		}
	}
	
	/**
	 * Returns the message from contractService; the caller treats an empty string as nothing to
	 * report.
	 */
	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	public String addContractAndBothPricelistsProcess(Contract contract)throws ServerArchipelException{
		return contractService.addContractAndBothPricelists(contract);
	}

	public PersistentObject getContractAmendment(long id) throws ServerArchipelException {
		ContractAmendment obj = new ContractAmendment(id);
		pdContractAmendment.load(obj);
		return obj;

	}

	@AbsTransactional(doCommit = true)
	public void updateContractAmendment(ContractAmendment obj) throws ServerArchipelException {
		pdContractAmendment.store(obj);
	}
	
	@AbsTransactional(doCommit = true)
	public long addContractAmendment(ContractAmendment obj) throws ServerArchipelException {
		return pdContractAmendment.create(obj);
	}

	@AbsTransactional(doCommit = true)
	public void deleteContractAmendment(long id) throws ServerArchipelException {
		pdContractAmendment.remove(id);
	}
	
	public ArrayList getAllGeneralPriceListsForContractPriceListCombo(int priceType, long contractID) throws ServerArchipelException {
		return pdGeneralPriceList.getAllGeneralPriceListsForContractPriceListCombo(priceType, contractID);
	}	
	
	public String getMaxNumericCodeForType(int priceType) throws ServerArchipelException {
		return pdGeneralPriceList.getMaxNumericCodeForType(priceType);
	}	
	
	@AbsTransactional(doCommit = true)
	public void inactivateContractPriceList(ContractPriceList cpl, boolean putEndDateOnCustomerPriceList) throws ServerArchipelException {
		pdGeneralPriceList.inactivateContractPriceList(cpl.getID(), cpl.getContract().getID(), cpl.getGeneralPriceList().getID(), cpl.getEndDate(),putEndDateOnCustomerPriceList);
	}
	
	/**
	 * Before linking, the general price list's usage is forced to 0, storing it only if it
	 * differed; then the contract price list row is created.
	 */
	@AbsTransactional(doCommit = true)
	public long connectGeneralPriceList(ContractPriceList cpl, long gplID) throws ServerArchipelException {
		GeneralPriceList gpl = new GeneralPriceList(gplID);
		pdGeneralPriceList.loadInfo(gpl);
		
		if (gpl.getUsage() != 0) {
			gpl.setUsage(0);
			pdGeneralPriceList.store(gpl);
		}
		
		return pdContractPriceList.create(cpl);
	}
	
	/**
	 * Stores the general price list and, when it carries a contract price list, that link too. The
	 * old link is read before the new one is stored so the start dates can be compared; only a
	 * changed start date updates the customer price lists of that general list.
	 */
	@AbsTransactional(doCommit = true)
	public void updateGeneralAndContractPriceList(PersistentObject obj) throws ServerArchipelException {
		GeneralPriceList gpl = (GeneralPriceList) obj;

		ContractPriceList cpl = gpl.getContractPriceList();
		pdGeneralPriceList.store(gpl);
		if (null != cpl) {
			cpl.setGeneralPriceList(gpl);
			ContractPriceList oldCpl = new ContractPriceList(cpl.getID());
			pdContractPriceList.loadContractPriceList(oldCpl, false);
			pdContractPriceList.store(cpl);
			
			if (ABSUtil.compareSQLDates(oldCpl.getStartDate(), cpl.getStartDate()) != 0) {
				//updates all priceListPerCustomer for which the startDate has been changed
				pdPriceListPerCustomer.updatePriceListPerCustomerForContractPriceListStartDate(gpl.getID(), cpl.getStartDate());
			}
		}
	}

	/**
	 * Creates a general price list with retries on code clashes, adds its default special size
	 * prices, then the contract link and customer price list dates. With the
	 * MASTERACCOUNTMANAGEMENT module up to 10 attempts are made, each retry using a fresh code
	 * from getMaxNumericCodeForType; without it the first clash ends the attempt. When nothing is
	 * saved, id is returned as it stands, 0 unless create had already returned.
	 */
	@AbsTransactional(doCommit = true)
	public long addGeneralAndContractPriceList(PersistentObject obj) throws ServerArchipelException {
		int currentSaveNr = 0;
		boolean saved = false;
		long id = 0l;
		
		boolean hasMasterAccountManagementModule = false;
		// A failed module check is handled and counted as not having the module.
		try {
			hasMasterAccountManagementModule = AppServer.getInstance().hasModule("MASTERACCOUNTMANAGEMENT");
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	
		int saveMaxNR = hasMasterAccountManagementModule? 10 : 1;
		
		GeneralPriceList gpl = (GeneralPriceList) obj;
		while (!saved) {
			try {
				id = pdGeneralPriceList.create(gpl);
				gpl.setID(id);
				//create default special size prices for the pl
				createSpecialSizePrices(gpl);
				saved = true;
			} catch (UniqueConstrainedException ex) {
				currentSaveNr++;
				// Each failure rolls back before retrying or giving up. Example with the module:
				// clashes on attempts 1 to 9 each fetch a new code, and a tenth clash is handled
				// and ends the loop.
				Transaction.rollback();  // rollback is required after exceptions
				if (currentSaveNr == saveMaxNR) {
					ExceptionHandlerServer.handle(ex);
					break;
				}
				gpl.setCode(getMaxNumericCodeForType(gpl.getPriceType()));
			} catch (Exception e) {
				// Any other exception is handled and ends the loop without retry.
				Transaction.rollback();  // rollback is required after exceptions
				ExceptionHandlerServer.handle(e);
				break;
			}
		}
		
		if (!saved) {
			return id;
		}
		
		gpl.setID(id);
		
		// Only after a successful save: the contract price list is linked to the new general list
		// and the customer price lists get its start date.
		ContractPriceList cpl = gpl.getContractPriceList();
		if (null != cpl) {
			cpl.setGeneralPriceList(gpl);
			pdContractPriceList.create(cpl);
			
			//updates all priceListPerCustomer to which new priceList is added
			pdPriceListPerCustomer.updatePriceListPerCustomerForContractPriceListStartDate(gpl.getID(), cpl.getStartDate());
		}
		
		return gpl.getID();
	}
	
	public boolean matchDeliveryScheme(DeliveryScheme dScheme1, DeliveryScheme dScheme2) throws ServerArchipelException {
		return pdDeliveryScheme.matchDeliveryScheme(dScheme1, dScheme2);
	}

	public ArrayList getStatusFromStopsForDateField(long distributionPointID, long customerIDOfDistribPoint, int year,
			long processingBusinessUnitID) throws ServerArchipelException {
		return pdStop.getStatusFromStopsForDateField(distributionPointID, customerIDOfDistribPoint, year, processingBusinessUnitID);
	}
	
	public ArrayList getStatusFromStopsForDateField(long distributionPointID, long customerIDOfDistribPoint, int year, boolean checkStopsWihtoutDistributionPoint,
			long processingBusinessUnitID) throws ServerArchipelException {
		return pdStop.getStatusFromStopsForDateField(distributionPointID, customerIDOfDistribPoint, year, checkStopsWihtoutDistributionPoint,
				processingBusinessUnitID);
	}
	
	/**
	 * True when any stop exists for the customer on the date.
	 */
	public boolean getStopForCustomerForDate(long customerID, long drivingDate, boolean checkRouteStop) throws ServerArchipelException {
		Stop stopOnDate = pdStop.getStopForCustomerForDate(customerID,ABSUtil.fromLongToDate(drivingDate), checkRouteStop);
		if(null != stopOnDate){
			return true;
		}
		return false;
	}
	
	public ArrayList getPriceListsPerContractCustomer(SelectionCriteria sc) throws ServerArchipelException {
		return pdPriceListPerCustomer.getPriceListsPerContractCustomer(sc);
	}
	
	
	/**
	 * Runs the product-list copy of ProductListPerCustomerAdditional with a log file and an
	 * optional progress listener; the listener is only created when the callback object is not
	 * null.
	 */
	public void copyProductListPerCustomer(CallbackObject pl, long fromCustomerID, long fromProductGroupID, boolean allProductGroups,
			boolean allProducts, String fromProductCode, String toProductCode, boolean nonGarments,
			boolean garments, boolean sales, boolean emblems, boolean residential,	long minCustomerNo, long maxCustomerNo, boolean onlyChain, long chainID, boolean onlyMarketSegment, long marketSegmentID, 
			boolean onlyBU, long businessUnitID, int createOrCopy, boolean customerSpecificPrices, boolean canCommit) throws ServerArchipelException {
		
		final String LOG_DIRECTORY_CONNECTTMP = "Processes";	
		FileWriter logProcessing = null;
	    ABSResourceBundle resCopyPLPC = ABSResourceBundle.getBundle("CopyProductListPerCustomer_Res");
		
	    ProxyCallbackProgressListener proxyPL = null;
		if (pl != null) {
			proxyPL = new ProxyCallbackProgressListener(pl);
		} 
		
		try{    		
            if (null != proxyPL) {
            	proxyPL.startProcess();
            }
			// The log file is created in a Processes folder and opened with FileEncodingWriter;
			// the header records the title, the current time and the session user's name.
			logProcessing = new FileEncodingWriter(ContractService.createLogFile("CopyProductListPerCustomer", LOG_DIRECTORY_CONNECTTMP));	
	        contractService.showMessage(proxyPL, logProcessing, resCopyPLPC.getString("titleCopyProductListPerCustomer"));
	        contractService.showMessage(proxyPL, logProcessing, resCopyPLPC.getString("msgDateTime")+": "+ new Timestamp(System.currentTimeMillis()));
	        contractService.showMessage(proxyPL, logProcessing, resCopyPLPC.getString("msgSystemuser")+": "+ getSession().getSysUserProfile().getName());
	        
	        ProductListPerCustomerAdditional plpcAdditional = Main.getBean(ProductListPerCustomerAdditional.class);
	        plpcAdditional.copyProductListPerCustomer(proxyPL, logProcessing, fromCustomerID, fromProductGroupID, allProductGroups, allProducts, fromProductCode, toProductCode, nonGarments, garments, sales, emblems, residential,
	        		minCustomerNo, maxCustomerNo, onlyChain, chainID, onlyMarketSegment, marketSegmentID, onlyBU, businessUnitID, createOrCopy, customerSpecificPrices, canCommit);

		} 
        catch(Exception e){	
        	// For a server exception the first line of its original message is shown, otherwise
        	// the exception message; every error is logged and none is rethrown.
        	if (proxyPL != null) {
        		String errStr = "Error: ";
        		if(e instanceof ServerArchipelException) {
        			try {
        				BufferedReader tmpEx = new BufferedReader(new StringReader(((ServerArchipelException)e).getOriginalMessage())); 
        				errStr = tmpEx.readLine();
        			}
        			catch (IOException e1) {
        			}
        		}
        		else {
        			errStr = e.getMessage();
        		}
        		proxyPL.setErrorMessage("Error: " + errStr); 
			}
			ExceptionHandlerServer.handleWithLogOnly(e, "Copy ProductListPerCustomer");
		}
        finally{
        	// The log file is closed before the listener is ended; a close failure is logged only.
        	try{
        		if(logProcessing != null){        			
        			logProcessing.close();
        		}
        	} catch(Exception ex){
        		ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Error_closing_log"));
        	}
        	
        	if (null != proxyPL) {
        		proxyPL.endProcess(getSession());
            }
        }        
	}	
	
	/**
	 * Starts progress, lets the DAO build the report parameters and returns their ID; endProcess
	 * runs in finally.
	 */
	@AbsTransactional(doCommit = true)
	public long createReportParamsForCustomerPrices(CallbackObject progressBar,	long forDateLongValue, long minCustomerNumber, long maxCustomerNumber, long buID) throws ServerArchipelException {
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progressBar);
        try {
        	Date forDate = ABSUtil.fromLongToDate(forDateLongValue);
            proxyPL.startProcess();
            long reportParamID = pdProductListPerCustomer.createReportParamsForCustomerPrices(proxyPL, forDate, minCustomerNumber, maxCustomerNumber, buID);
            return reportParamID;
        } finally {
            if (null != proxyPL) {
            	proxyPL.endProcess(getSession());
            }
        }
	}
	
	public boolean existsWOsForPurchaseOrderHeaders(ArrayList purchaseOrderHeaders) throws ServerArchipelException {
		return pdWorkOrderLine.existsWOsForPurchaseOrderHeaders(purchaseOrderHeaders);
	}
	
	public boolean hasCustomerDefinedAnyContract(long customerID) throws ServerArchipelException {
		return pdCustomerContracts.hasCustomerDefinedAnyContract(customerID);
	}
	
	public boolean getAllActivePriceLists(Customer customer, int priceType, long date, boolean price) throws ServerArchipelException {
		ArrayList ar = Main.getBean(PricesPDHelper.class).getAllActivePriceLists(customer, priceType, ABSUtil.fromLongToDate(date), price);
		if (null != ar && ar.size() > 0) {
			return true;
		}
		return false;		
	}
	
	public CustomerRentPrice findCustomerChangesPerWeekFrequency(ProductListPerCustomer plpc, long date) throws ServerArchipelException {
		return Main.getBean(PricesPDHelper.class).findCustomerChangesPerWeekFrequency(plpc, ABSUtil.fromLongToDate(date));		
	}
	
	public CustomerRentPrice findCustomerChangesPerWeekFrequencyBySizeBillingGroup(ProductListPerCustomer plpc, long date) throws ServerArchipelException {
		return Main.getBean(PricesPDHelper.class).findCustomerChangesPerWeekFrequencyBySizeBillingGroup(plpc, ABSUtil.fromLongToDate(date));		
	}
	
	public GenericRentPrice findPricePerPLPCAndFrequency(ProductListPerCustomer plpc, long date, 
			int changesPerWeek, Boolean findBestFitPriceForGivenNoOfChanges) throws ServerArchipelException {
		GenericRentPrice gPrice = null; 
		boolean useSysSettingSetPricePerChange = false;
				
		try {
			useSysSettingSetPricePerChange = AppServer.getBooleanSettingValue("SETPRICEPERCHANGE");
		} catch(Exception e) {
			useSysSettingSetPricePerChange = false;
		}
		// when not given, the best fit price is searched unless prices are set per change
		boolean findBestFitPriceForGivenNoOfChangesPerWeek = (findBestFitPriceForGivenNoOfChanges == null ? !useSysSettingSetPricePerChange : findBestFitPriceForGivenNoOfChanges);
		
		// Rent type and the customer, product, size and finishing method IDs all come from the
		// PLPC. Example: with SETPRICEPERCHANGE on and a null flag, no best-fit search is made; an
		// explicit TRUE still asks for one.
		gPrice = Main.getBean(PricesPDHelper.class).findChangesPerWeekPrice(plpc.getRentType(false), changesPerWeek, 
				plpc.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), 
				plpc.getFinishingMethod().getID(), ABSUtil.fromLongToDate(date), findBestFitPriceForGivenNoOfChangesPerWeek, useSysSettingSetPricePerChange);   		
		return gPrice;		
	}	
	
	
	/**
	 * Returns seven lists in a fixed order: active user groups with contract rights, contract
	 * types, countries, gain reasons, competitors, lost reasons and price indexes. A failing query
	 * logs its message and leaves null in its place, so the positions never shift.
	 */
	public ArrayList getFixedInfoForCombosInContractScreen() throws ServerArchipelException {
		ArrayList info = new ArrayList(13);
		SelectionCriteria sc = new SelectionCriteria();
		try {
			sc.addCondition("ACTIVE", 1, "Y", 9);
			sc.addCondition("AUTHRIGHTSCONTRACT", 1, "Y", 9);
			info.add(helperService.genericGetAll(sc, UserGroup.class));
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly(ex.getMessage());
			info.add(null);
		}

		try {
			info.add(pdContractType.getCollection(null));
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly(ex.getMessage());
			info.add(null);
		}
		try {
			info.add(contractService.genericGetAll(null, Country.class));
			
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly(ex.getMessage());
			info.add(null);
		}
		try {
			// The criteria object is reused: resetConditions clears the user-group conditions
			// before the gain-reason filter is added.
			sc.resetConditions();
			sc.addCondition("gainreason", 1, "Y", 9);
			info.add(pdGainLostReason.getCollection(sc));
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly(ex.getMessage());
			info.add(null);
		}
		try {
			info.add(pdCompetitor.getCollection(null));
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly(ex.getMessage());
			info.add(null);
		}
		try {
			sc.resetConditions();
			sc.addCondition("lostreason", 1, "Y", 9);
			info.add(pdGainLostReason.getCollection(sc));
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly(ex.getMessage());
			info.add(null);
		}

		try {
			info.add(customerService.genericGetAll(null, PriceIndex.class));
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly(ex.getMessage());
			info.add(null);
		}

		return info;
	}

  /**
   * Get the 9 following lists (comboboxes) when user opens the PLPC screen
   *  1) Residual Value schemes
   *  2) Season Types
   *  3) Wash Methods
   *  4) Finishing Methods
   *  5) Treatment Check Groups
   *  6) Gain reason (De)
   *  7) Competitors
   *  8) Lost reason (De)
   *  9) Label Card Type
   *  
   */
  public ArrayList getFixedInfoForCombosInPLPCScreen() throws ServerArchipelException {
    // As for the contract screen, each list sits at a fixed index and a failing query contributes
    // null.
    ArrayList info = new ArrayList(9);
    SelectionCriteria sc = new SelectionCriteria();

    try {
      info.add(this.pdResidualValueScheme.getCollection(null));
    } catch (ServerArchipelException ex) {
      ExceptionHandlerServer.addToLogOnly(ex.getMessage());
      info.add(null);
    }
      
    try {
      sc.addCondition("active", 1, "Y", 9);
      info.add(this.pdSeasonType.getCollection(sc));
    } catch (ServerArchipelException ex) {
      ExceptionHandlerServer.addToLogOnly(ex.getMessage());
      info.add(null);
    }
    
    // Conditions are reset before every filter; residual value schemes and competitors are loaded
    // without criteria.
    sc.resetConditions();
    try {
      sc.addCondition("type", 1, 0, 9);
      info.add(this.pdWashingProcess.getCollection(sc));
    } catch (ServerArchipelException ex) {
      ExceptionHandlerServer.addToLogOnly(ex.getMessage());
      info.add(null);
    }
    
    sc.resetConditions();
    try {
      sc.addCondition("active", 1,"Y", 9);
      info.add(this.pdFinishingCode.getCollection(sc));
    } catch (ServerArchipelException ex) {
      ExceptionHandlerServer.addToLogOnly(ex.getMessage());
      info.add(null);
    }
    
    sc.resetConditions();
    try {
      sc.addCondition("active_YN", 1, true, 9);
      info.add(this.pdTreatmentCheckScheme.getCollection(sc));
    } catch (ServerArchipelException ex) {
      ExceptionHandlerServer.addToLogOnly(ex.getMessage());
      info.add(null);
    }
    
    sc.resetConditions();
    try {
      sc.addCondition("gainreason", 1, "Y", 9);
      info.add(this.pdGainLostReason.getCollection(sc));
    } catch (ServerArchipelException ex) {
      ExceptionHandlerServer.addToLogOnly(ex.getMessage());
      info.add(null);
    }
    
    try {
      info.add(this.pdCompetitor.getCollection(null));
    } catch (ServerArchipelException ex) {
      ExceptionHandlerServer.addToLogOnly(ex.getMessage());
      info.add(null);
    }
    
    sc.resetConditions();
    try {
      sc.addCondition("lostreason", 1, "Y", 9);
      info.add(this.pdGainLostReason.getCollection(sc));
    } catch (ServerArchipelException ex) {
      ExceptionHandlerServer.addToLogOnly(ex.getMessage());
      info.add(null);
    }
    
    sc.resetConditions();
    try {
      sc.addCondition("labelType", 1,
        5, 9);
      info.add(this.pdLabelLayout.getCollection(sc));
    } catch (ServerArchipelException ex) {
      ExceptionHandlerServer.addToLogOnly(ex.getMessage());
      info.add(null);
    }

    return info;
  }
	
	public long getDeliveryStandardForDistributionPoint(long distributionpointID)
		throws ServerArchipelException
	{
		return pdStandardDelivery.
			getDeliveryStandardForDistributionPoint(distributionpointID);
	}
	
	/**
	 * This method checks if there are any WorkOrderLines that are not completed for the Product-Size-Finishingmethod_combination.
	 * @param wearerEmploymentID
	 * @param productID
	 * @param sizeDefinitionID
	 * @param finishingMethodID
	 * @return boolean
	 * @throws ServerArchipelException
	 */
	public boolean existsNotCompletedWorkOrders (long wearerEmploymentID, long productID, long sizeDefinitionID, long finishingMethodID)
	throws ServerArchipelException{
	  // An empty list gives false.
	  ArrayList list= pdWorkOrder.existsNotCompletedWorkOrders(wearerEmploymentID, productID, sizeDefinitionID, finishingMethodID);
	  if (list.size() >0)
	    return true;
	  else
	    return false;

	}
	
	/**
	 * If the entered stop period overlaps with already existing
	 * Temporary Delivery Stops, these are removed or otherwise changed,
	 * as told by the first element of overlappingTempDelStop_ids.
	 * Next a Temporary Delivery Stop for the given period will be created
	 * for each matching Standard Delivery Line.
	 * 
	 * @param object
	 * @param tempDelStopStartDate
	 * @param tempDelStopEndDate
	 * @throws ServerArchipelException
	 */
	@AbsTransactional (doCommit=true)
	public void addTempDelStops(PersistentObject object,long customerID,long productID,long sizeID,long fmID, long tempDelStopStartDate, long tempDelStopEndDate,
		ArrayList overlappingTempDelStop_ids)
		throws ServerArchipelException
	{
		TemporaryDeliveryStop tempDelStop = (TemporaryDeliveryStop) object;
		ArrayList standardDeliveryLines;
		StandardDeliveryLine sdl;
		Iterator it;
		
		// With no list the overlapping stops count as to be replaced, though none are removed.
		boolean mustReplaceOverlappingStops = true;				

		if (overlappingTempDelStop_ids != null)
		{
			mustReplaceOverlappingStops = 
					(Boolean) overlappingTempDelStop_ids.get(0);
			// The first element is the Boolean choice; it is removed from the caller's list, which
			// then holds only stop IDs.
			overlappingTempDelStop_ids.remove(0);

			if (mustReplaceOverlappingStops) {
				this.pdTemporaryDeliveryStop.removeOverlappingTempStops(overlappingTempDelStop_ids);
			}
		}
    
    // When overlapping stops are kept, their IDs are passed to the query; when they were replaced,
    // null is passed.
    standardDeliveryLines = pdStandardDeliveryLine.getStandardDeliveriesLinesWithoutOverlappingTempDelStop(
        customerID, productID, sizeID, fmID,
        ABSUtil.fromLongToDate(tempDelStopStartDate),
        ABSUtil.fromLongToDate(tempDelStopEndDate),
        mustReplaceOverlappingStops ? null : overlappingTempDelStop_ids);
    
    it = standardDeliveryLines.iterator();
    while (it.hasNext())
    {
      
      sdl = (StandardDeliveryLine) it.next();
      
      // One TemporaryDeliveryStop object is reused for every line: its ID is reset to -1 and its
      // flag to 'I' before each create, so every create call gets the same period.
      tempDelStop.setStandardDeliveryLine(sdl);
      tempDelStop.setID(-1);
      tempDelStop.setDbFlag('I');
      
			pdTemporaryDeliveryStop.create(tempDelStop);
		}

    // Kept overlapping stops get the new period's dates applied afterwards.
    if ( (mustReplaceOverlappingStops == false)
      && (overlappingTempDelStop_ids != null)
      && (overlappingTempDelStop_ids.size() > 0))  {

      this.pdTemporaryDeliveryStop.updateOverlappingTempDelStops(
        overlappingTempDelStop_ids,
        ABSUtil.fromLongToDate(tempDelStopStartDate),
        ABSUtil.fromLongToDate(tempDelStopEndDate));
    }
	}
	
	/**
	 * This method  searches for all the no longer valid temporary delivery stops.
	 * No longer valid means a temp. delivery stop that is part of the period included
	 * by the StartDate and the EndDate.
	 * 
	 * @param customerID
	 * @param productID
	 * @param sizeID
	 * @param fmID
	 * @param tempDelStopStartDate
	 * @param tempDelStopEndDate
	 * @return an array list with the overlapping temporary delivery stops
	 * @throws ServerArchipelException
	 */
	public ArrayList getOverlappingTemporaryDelStops(long customerID,long productID,long sizeID,long fmID,
		long tempDelStopStartDate,long tempDelStopEndDate)
		throws ServerArchipelException
	{
		return pdTemporaryDeliveryStop.getOverlappingTemporaryDelStops(customerID,productID,sizeID,fmID,
			ABSUtil.fromLongToDate(tempDelStopStartDate),ABSUtil.fromLongToDate(tempDelStopEndDate));
	}
	
	/**
	 * Gets the work order IDs for the given purchase order.
	 * @param poID
	 */
	public ArrayList getWorkOrderIDsPerPurchaseOrderIDs(long poID)
	throws ServerArchipelException
	{
		return pdWorkOrderLine.getWorkOrderIDsPerPurchaseOrderIDs(poID);
	}
  
  public boolean existsWorkOrderLine(WearerInventory wi) throws ServerArchipelException {
    return pdWorkOrder.existsWorkOrderLine(wi);
  }
	
	public ArrayList getWorkOrderIDsForReport(long stockRoomID,String languageCode,ArrayList worders)
	throws ServerArchipelException
	{
		return pdWorkOrderLine.getWorkOrderIDsForReport(stockRoomID, languageCode, worders);
	}
	
	/**
	 * Check if there are no pricelists which are not allowed for this plpc 
	 * @return an empty arraylist : all pricelists are defined
	 * @return a non empty arraylist : not all pricelists are defines (the not defined pricelists
	 * are listed)
	 */
	public ArrayList notAllowedPriceListsDefined(SelectionCriteria sc) throws ServerArchipelException{
		return this.pdGeneralPriceList.notAllowedPriceListsDefined(sc);
	}
  
  /**
   * Check if there are no pricelists which are not allowed for this plpc 
   * @return an empty arraylist : all pricelists are defined
   * @return a non empty arraylist : not all pricelists are defines (the not defined pricelists
   * are listed)
   */
  public ArrayList notAllowedPriceListsDefined(SelectionCriteria sc,boolean isForCurrentCustomerOnly) throws ServerArchipelException{
    return this.pdGeneralPriceList.notAllowedPriceListsDefined(sc,isForCurrentCustomerOnly);
  }

	/**
	 * Get the seqnb that is defined for the plpdp combination
	 * @param distributionPointID
	 * @param productID
	 * @param sizeDefinitionID
	 * @param finishingMethodID
	 * @return int
	 * @throws ServerArchipelException
	 */
	public int getCountSequencePLPDP(long distributionPointID, long productID, 
		long sizeDefinitionID, long finishingMethodID)
		  throws ServerArchipelException  
	{
		return pdProductListPerDistributionPoint.getSeqPLPDP_PDA(distributionPointID,productID,sizeDefinitionID,finishingMethodID);
	}

  public PriceListPerCustomer getPriceListPerCustomer (long cust_id, int priceType,
    long gpl_id, long dateActive)
    throws ServerArchipelException {

    return pdPriceListPerCustomer.getPriceListPerCustomer(cust_id, priceType,
      gpl_id, ABSUtil.fromLongToDate(dateActive));

  }

  public Contract loadContractForSearchField(String contractCode)
    throws ServerArchipelException {
    return pdContract.loadContractForSearchField(contractCode);
  }

  public ArrayList getAllWeighingCategoryPerCustomersByBU(long customer_id, 
    long processBU_id, long invoiceBU_id, 
    long internalProcessingBU_ID,
    boolean callFromWeighingTicketTS, 
    boolean checkInternalBU, boolean checkInvoiceBU)
    throws ServerArchipelException {
    return pdWeighingCategoryPerCustomer.getCollectionByBU(customer_id, 
      processBU_id, invoiceBU_id, internalProcessingBU_ID, 
      callFromWeighingTicketTS, checkInternalBU, checkInvoiceBU);
  }

  /**
   * Get the cutoff dates and the invoicing BU of the customer
   * @param customerID
   * @return an arraylist
   * @throws ServerArchipelException
   */
  public ArrayList getCutOffDateAndInvoicingBU(long customerID)
    throws ServerArchipelException
  {
      return this.pdCustomerActivities.getCutOffDateAndInvoicingBU(customerID);
  }
  
	public IPOPrice getActualPriceForPLPC(long plpc_ID, long date) 
	throws ServerArchipelException{
		return pdCustomerReportPrice.getActualPrice(plpc_ID, ABSUtil.fromLongToDate(date));
	}
  
  /**
   * Check if the selected customer is linked to a different customer contract in the table CONTRACT.CONTRACTCUSTOMER
   * field MASTERACCOUNT .
   * @param contractID
   * @param newCustomerID
   * @return true : customer belongs to a different contract
   * @return false : otherwise
   * @throws ServerArchipelException
   */
	public boolean hasDifferentMasterAccount(long contractID, long newCustomerID)
	throws ServerArchipelException
	{
		return this.pdCustomerContracts.hasDifferentMasterAccount(contractID, newCustomerID);
	}
  
  /**
   * Emails the follow-up user of each contact and returns the names of follow-up users without an
   * email address. Email settings must exist exactly once for the current plant and document type
   * 8, otherwise the method throws at the first contact. Send failures and interruptions are
   * handled per contact and the loop goes on.
   */
  public ArrayList sendEmail(ArrayList conatctIDs) throws ServerArchipelException{
  
    ArrayList withoutEmail = new ArrayList();
    
    for (Long contactID : (ArrayList<Long>)conatctIDs) {
    
      // Each contact is loaded by ID; the follow-up user's ID, or -1 without one, feeds the email
      // validation.
      Contact contact = this.genericLoad(contactID.longValue(), Contact.class);
      
      ABSEmailUtil absEmailUtil = Main.getBean(ABSEmailUtil.class);
      
      DTOEmail dtoEmail = absEmailUtil.emailSettingValidations(this.getSession(), contact.getFollowUpByUser() != null ? contact.getFollowUpByUser().getID() : -1L);
        
      SelectionCriteria sc = new SelectionCriteria();
      sc.addCondition("PLANT_ID", 1, Long.valueOf(getSession().getCurrentBusinessUnit().getPlant().getID()), 9);
      sc.addCondition("documentType", 1, Long.valueOf(8L), 9);
      
      ArrayList alEmailSettings = this.pdEmailSetting.getCollection(sc);
      
      // Zero or several matching settings are both refused.
      if (alEmailSettings != null && alEmailSettings.size() == 1) {
        EmailSetting emailSetting = (EmailSetting) alEmailSettings.get(0);
        
        MailSender mailSender = dtoEmail.getMailSender();
        
        // The mail sender from the validation result is configured again with server, port,
        // credentials and STARTTLS for every contact.
        mailSender.setSmtpServer(dtoEmail.getSmtpServerName());
        mailSender.setMailPort(dtoEmail.getMailPort());
        mailSender.setUserName(dtoEmail.getMailUserName());
        mailSender.setPassword(dtoEmail.getMailUserPass());
        mailSender.setUseSTARTTLS(dtoEmail.isEmailViaSecureSMTPs());
        
        String status = "";
        // Status codes 1 to 4 map to resource texts; any other value leaves the status empty.
        switch (contact.getStatus()){
          case 1:
            status = this.getResourceBundle().getString("msgContactStatus1");
            break;
          case 2:
            status = this.getResourceBundle().getString("msgContactStatus2");
            break;
          case 3:
            status = this.getResourceBundle().getString("msgContactStatus3");
            break;
          case 4:
            status = this.getResourceBundle().getString("msgContactStatus4");
            break;
        }
        
        // The body lists customer, contact number and category, cause, status, reporter, priority,
        // follow-up user and both note fields, one per CRLF line; missing category or cause
        // descriptions become empty.
        String body = this.getResourceBundle().getString("msgCustomer") + " " + " - " + " " + contact.getCustomerLink().getCustomerNumber() + " " + contact.getCustomerLink().getName() + "\r\n"
          + this.getResourceBundle().getString("msgContact") + contact.getCallNumber() 
          + (contact.getContactCategory() != null && 
               contact.getContactCategory().getDescription(this.getSession().getCurrentLanguage()) != null ?
               contact.getContactCategory().getDescription(this.getSession().getCurrentLanguage()).getDescription() : "") + "\r\n"
          + this.getResourceBundle().getString("msgCause") + 
              (contact.getContactCause() != null && 
               contact.getContactCause().getDescription(this.getSession().getCurrentLanguage()) != null ?
               contact.getContactCause().getDescription(this.getSession().getCurrentLanguage()).getDescription() : "") + "\r\n"
          + this.getResourceBundle().getString("msgStatus") + status + "\r\n"
          + this.getResourceBundle().getString("msgReportedby") + contact.getContactPersonName() + "\r\n"
          + this.getResourceBundle().getString("msgPriority") + contact.getPriority() + "\r\n"
          + this.getResourceBundle().getString("msgFollowUpRequiredBy") + contact.getFollowUpByUserName() + "\r\n"
          + this.getResourceBundle().getString("msgContactNotes") + contact.getContactNotes() + "\r\n"
          + this.getResourceBundle().getString("msgFollowUpNotes") + (contact.getFollowUpNotes() != null ? contact.getFollowUpNotes() : "");

        try {
            String[] to = new String[1]; 
            to[0] = dtoEmail.getMailTo();
            
            // A contact whose follow-up user has no address is recorded once by name and skipped.
            if (to[0] == null){
              
              if (!withoutEmail.contains(contact.getFollowUpByUserName()))
                withoutEmail.add(contact.getFollowUpByUserName()) ;
              
              continue;
            }
            
            // A positive delay from the settings pauses before each send.
            if (emailSetting.getDelay() > 0){
              Thread.sleep(emailSetting.getDelay());
            }
            
            // Subject: contact label, call number, customer number and name, and the category text
            // when present.
            mailSender.sendEmail(to, (String[])null, (String[]) null, emailSetting.getFromAccount(), 
                    this.getResourceBundle().getString("msgContact") + " " + contact.getCallNumber() + " - " + contact.getCustomerLink().getCustomerNumber() + " " 
                     + contact.getCustomerLink().getName() + " " 
                     + (contact.getContactCategory() != null && 
                       contact.getContactCategory().getDescription(this.getSession().getCurrentLanguage()) != null ?
                       contact.getContactCategory().getDescription(this.getSession().getCurrentLanguage()).getDescription() : ""),
                              body, (String[]) null);
        }
        catch(SendEmailException see){
          ExceptionHandlerServer.handle(see);
        } catch (InterruptedException e) {
          ExceptionHandlerServer.handle(e);
        }
      } else {
        // The exception text names the plant code of the current business unit.
        throw new ServerArchipelException(this.getResourceBundle().getString("msgEmail1") + " " + this.getResourceBundle().getString("msgGenStatementsPlant") + " " +
            this.getSession().getCurrentBusinessUnit().getPlant().getCode() + " " +
            this.getResourceBundle().getString("msgTypeLog") + " " + this.getResourceBundle().getString("msgEmail2") + " " +
            this.getResourceBundle().getString("msgAddSettings")
            );
      }
    }
    
    return withoutEmail;
   }

    public DeliveryScheme getHighestFreqDelSchemePerCustomerPLPC(long customerID,long prodID,long sizeID,long fmID) throws ServerArchipelException
    {
        return pdDeliveryScheme.getHighestFreqDelSchemePerCustomerPLPC(customerID,prodID,sizeID,fmID);
    }
    
    @AbsTransactional (doCommit=true)
    public void updateDeeDeliveryScheme(long plpcID,long deliverySchemeID) throws ServerArchipelException
    {
        pdProductListPerCustomer.updateDeeDeliveryScheme(plpcID,deliverySchemeID);
    }
    
    public ArrayList getAllOtherPLPCs(long plpcID, SelectionCriteria sc) throws ServerArchipelException
    {
      return pdProductListPerCustomer.getAllOtherPLPCs(plpcID, sc);
    }
    
    /**
     * @param chargeExcess: the charge excess value to set
     * @param plpcIDs: the IDs of the plpcs to update
     */
    @AbsTransactional (doCommit=true)
    public void updateChargeExcess(int chargeExcess, ArrayList plpcIDs) throws ServerArchipelException
    {
      pdProductListPerCustomer.updateChargeExcess(chargeExcess, plpcIDs);
    }
    
    /**
     * Gets the delivery history of the plpcs matching the given selection criteria.
     * @param sc
     * @return an array list
     * @throws ServerArchipelException
     */
    public ArrayList getPLPCDeliveryHistory(SelectionCriteria sc) throws ServerArchipelException{
      return pdProductListPerCustomer.getPLPCDeliveryHistory(sc);
    }
    
    public ArrayList getCollectionForRelatedLoanBilling(SelectionCriteria sc) 
    	throws ServerArchipelException
    {
    	return pdRentalQuantityAdjustment.getCollectionForRelatedLoanBilling(sc);
    }
  
  public ArrayList getCollectionForReportResidualPoolItems(SelectionCriteria sc, long customer_ID)
    throws ServerArchipelException {
    return pdResidualValueScheme.getCollectionForReportResidualPoolItems(sc, customer_ID);
  }
  
  /**
   * This method updates the end date of the given customer contract
   * @param contractCust
   * @throws ServerArchipelException
   */
  @AbsTransactional (doCommit=true)
  public void updateEndDateOnCustContract(ContractCustomer contractCust) throws ServerArchipelException{
    this.pdCustomerContracts.updateEndDateOnCustContract(contractCust);
  }
  
  @AbsTransactional (doCommit=true)
  public void disconnectPriceListFromContract(long gpl_ID, long cpl_ID, int pricetype) throws ServerArchipelException {
    //unlink from contract
    pdContractPriceList.updateColumn("CONTRACTPRICELIST", "AGREED", cpl_ID, "N");
    //update "g.p.l." with usage: 0 (= not used) 
    pdGeneralPriceList.updateColumn("GENERALPRICELIST", "USAGE", gpl_ID, 0);
    //disconnect the customer price lists of this price type from the contract
    pdPriceListPerCustomer.disconnectPriceListFromContract(gpl_ID, pricetype);
  }
  
  /**
   * This method checks if there are any customers linked to this general pricelist, with a defined customer pricelist
   * @param gpl_id
   * @param priceType
   * @return true: exists at least one customer pricelist with same general pricelist and price type
   * else false
   * @throws ServerArchipelException
   */
  public boolean isPriceListInUseByCustomers(long gpl_id, int priceType) 
  throws ServerArchipelException {
    return this.pdPriceListPerCustomer.isPriceListInUseByCustomers(gpl_id, priceType);
  }
  
  /**
   * The contract link row is removed before the general price list it points to.
   */
  @AbsTransactional (doCommit=true)
  public void deletePriceListFromContractAndGeneralPriceList(long cpl_id, long gpl_id) throws ServerArchipelException {
    //delete from contract, and delete gpl
    pdContractPriceList.remove(cpl_id);
    pdGeneralPriceList.remove(gpl_id);
  }

	public boolean arePricesDefinedForPriceList(long generalPriceListID, int priceType) throws ServerArchipelException {
        boolean arePricesDefinedForPriceList = false;
        arePricesDefinedForPriceList = pdGeneralPriceList.arePricesDefinedForPriceList(generalPriceListID, priceType);
        return arePricesDefinedForPriceList;
    }
    
    public long getDeliveryPointOfEmployment(long wearerID, int seqNr) throws ServerArchipelException {               
        return pdWearer.getDeliveryPointOfEmployment(wearerID, seqNr);
    }

    public Map<Integer, List<Integer>> calculateVisitScheme(long customerID, long departmentID, int year, StandardDeliveryLine stdDeliveryLine, long languageID) throws ServerArchipelException {
        DeliverySchemeProcedures dsp = Main.getBean(DeliverySchemeProcedures.class);
        return dsp.calculateVisitScheme(customerID, departmentID, year, stdDeliveryLine, languageID);
    }

    /**
     * The cut-off date is returned in long form.
     */
    public long getCutOffDateForProduct(long customerID, long productID) throws ServerArchipelException {
        return ABSUtil.fromDateToLong(pdCustomerActivities.getCutOffDateForProduct(customerID, productID));
    }

    public ArrayList getPLPDCollectionForInventoryTab(SelectionCriteria sc, long distribPointID) throws ServerArchipelException {        
        return pdProductListPerDistributionPoint.getPLPDCollectionForInventoryTab(sc, distribPointID);
    }

    public ProductListPerDistributionPoint getProductListPerDistributionPointForInventory(long plpdID) throws ServerArchipelException {
        return pdProductListPerDistributionPoint.getProductListPerDistributionPointForInventory(plpdID);
    }
    
    /**
     * With a begin row of 0 the raw price objects are returned; otherwise each price is mapped to
     * a table row by a new CustomerSalesPriceTableRowHelper built from the module switches read
     * once above.
     */
    public ArrayList getCustomerSalesPricesOptimized(SelectionCriteria sc) throws ServerArchipelException {
    	ArrayList data = null;

    	ArrayList results = new ArrayList();   	    	

		ABSResourceBundle res = ABSResourceBundle.getBundle("PriceListPerCustomer_Res");
		boolean hasMASTERACCOUNTMANAGEMENT = AppServer.getInstance().hasModule("MASTERACCOUNTMANAGEMENT");
		boolean hasPriceRatification = AppServer.getInstance().hasModule("PRICERATIFICATION");
		// Special size charges count for sales prices only with the CHARGESPECIALSIZE module and
		// when PriceTypeBySSChargeSpecialSize accepts the CHANGESWEEKRELATEDTOMAX value.
		boolean isChargeSpecialSizeDefinedForSales = AppServer.getInstance().hasModule("CHARGESPECIALSIZE") &&
				PriceTypeBySSChargeSpecialSize.isForSalesPrice(AppServer.getIntSettingValue("CHANGESWEEKRELATEDTOMAX"));

    	// get the collection of customer sales prices according to the given criteria
    	data = pdCustomerSalesPrice.getCollection(sc);


    	// when the begin row is 0 the raw collection is returned without row mapping
    	if (sc.getBeginRow() == 0L) return data;


    	Iterator it = data.iterator();

    	while (it.hasNext()) {
    		GenericPrice gp = (GenericPrice) it.next();
    		CustomerSalesPriceTableRowHelper rowHelper = new CustomerSalesPriceTableRowHelper(AppServer.getInstance(), res.getString("lblMultiple"), getSession().getCurrentLanguage(), hasMASTERACCOUNTMANAGEMENT, hasPriceRatification, isChargeSpecialSizeDefinedForSales);
    		results.add(rowHelper.mapObjectToRow(gp));
    	}

		return results;
    }

    public GenericPrice findInsurancePrice(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long date, boolean hasImageCare) throws ServerArchipelException {
		return Main.getBean(PricesPDHelper.class).findInsurancePrice(customerID, productID, sizeDefinitionID, finishingMethodID, ABSUtil.fromLongToDate(date), hasImageCare);
	}

	public GenericPrice findBudgetPrice(long customerID, long productID, long sizeDefinitionID, int priceComponent, long date) throws ServerArchipelException {
		return Main.getBean(PricesPDHelper.class).findBudgetProtectionPrice(customerID, productID, sizeDefinitionID, priceComponent, ABSUtil.fromLongToDate(date));
	}

	public ArrayList getGeneralPriceLists(SelectionCriteria sc) throws ServerArchipelException {
		return pdGeneralPriceList.getCollection(sc);

	}

	public long getNextDeliveryDatePerSDL(long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, boolean perPLPC, long productID, long sizeDefinitionID, long fmID, boolean isOutscanBulk) throws ServerArchipelException {		
		Date date = Main.getBean(DeliverySchemeProcedures.class).getNextDeliveryDate(new Date(System.currentTimeMillis()), customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, -1L, perPLPC, productID, sizeDefinitionID, fmID, isOutscanBulk);

		return ABSUtil.fromDateToLong(date); 
	}
	
	public double calculateActualReplacementPrice(ProductListPerCustomer plpc, UniqueItemFixedInfo uif) throws ServerArchipelException {
		return contractService.calculateActualReplacementPrice(plpc, uif);
	}

    /**
    * returns the collection of ContractPurchaseOrder data objects from db
    * matching the given criteria
* @return ArrayList
    */
    public ArrayList getAllContractPurchaseOrders ( SelectionCriteria sc, boolean showOnlyActive ) throws ServerArchipelException {
        return pdContractPurchaseOrder.getCollection ( sc, showOnlyActive );
    }

    /**
    * loads and returns one data object
    * @return PersistentObject
    */
    public PersistentObject getContractPurchaseOrder( long id ) throws ServerArchipelException {
        ContractPurchaseOrder obj = new ContractPurchaseOrder ( id );
        pdContractPurchaseOrder.load( obj );
        return obj;
    }

    /**
    * adds and returns a new ContractPurchaseOrder object in db
	*
    * @return long	
    */
    @AbsTransactional(doCommit=true)
    public long addContractPurchaseOrder( ContractPurchaseOrder cpo ) throws ServerArchipelException {
    	return contractService.addContractPurchaseOrder(cpo);
    }

    /**
    * updates a ContractPurchaseOrder object in db
	*
	* @return void
    */
    @AbsTransactional(doCommit=true)
    public void updateContractPurchaseOrder( ContractPurchaseOrder cpo ) throws ServerArchipelException {
    	contractService.updateContractPurchaseOrder(cpo);    	
    }

    /**
    * deletes a ContractPurchaseOrder object in db
	*
	* @return void
    */
    @AbsTransactional(doCommit=true)
    public void deleteContractPurchaseOrder( long id ) throws ServerArchipelException {
         pdContractPurchaseOrder.remove( id );
    }
    
    /**
     * updates the collections of invoiceLineType
     * @param parentIDs
     * @param contractPOInvLineType
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit=true)
    public void updateContractPOInvLineTypeCollection(ArrayList parentIDs, ArrayList contractPOInvLineType) throws ServerArchipelException {
    	
		// Parameterized statements for the link table between contract purchase orders and invoice
		// line types; only the first parent ID in the list is used.
		String addSqlStatement = "insert into CONTRACTPOINVOICELINETYPE(CONTRACTPURCHASEORDER_ID, INVOICELINETYPE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)";
		String removeSqlStatement = "delete from CONTRACTPOINVOICELINETYPE where CONTRACTPURCHASEORDER_ID = ? and INVOICELINETYPE_ID = ? ";

		pdInvoiceLineType.updateRelatedChildren(addSqlStatement, removeSqlStatement,(Long) parentIDs.get(0), 
				contractPOInvLineType);
    }

    /**
    * loads and returns the invoiceLineType collection
    * @return ArrayList	
    */
    public ArrayList loadContractPOInvLineTypeCollection( ArrayList parentIDs ) throws ServerArchipelException {

		// Loads by the first parent ID and builds obvatia.bl.billing.InvoiceLineType objects from
		// the rows.
		String loadSqlStatement = "select CONTRACTPURCHASEORDER_ID, INVOICELINETYPE_ID, SYSTEMUSER_ID, TIMESTAMP from CONTRACTPOINVOICELINETYPE where CONTRACTPURCHASEORDER_ID = ? ";
		return pdInvoiceLineType.loadRelatedChildren(loadSqlStatement, (Long) parentIDs.get(0),"obvatia.bl.billing.InvoiceLineType"); 
    }
    
    public boolean existDifferentDefBUForCustLinkedToPO(long contractPurchaseOrderID) throws ServerArchipelException {
    	return this.pdContractPurchaseOrder.existDifferentDefBUForCustLinkedToPO(contractPurchaseOrderID);
    }

    /**
    * loads and returns one data object
    * @return PersistentObject
    */
    public PersistentObject getContractPurchaseOrderLine ( long id ) throws ServerArchipelException {
        ContractPurchaseOrderLine obj = new ContractPurchaseOrderLine ( id );
        pdContractPurchaseOrderLine.load( obj );
        return obj;
    }

    /**
    * adds and returns a new ContractPurchaseOrderLine object in db
	*
    * @return long	
    */
    @AbsTransactional(doCommit=true)
    public long addContractPurchaseOrderLine( ContractPurchaseOrderLine obj ) throws ServerArchipelException {
         return pdContractPurchaseOrderLine.create( obj );
    }

    /**
    * updates a ContractPurchaseOrderLine object in db
	*
	* @return void
    */
    @AbsTransactional(doCommit=true)
    public void updateContractPurchaseOrderLine( ContractPurchaseOrderLine obj ) throws ServerArchipelException {
         pdContractPurchaseOrderLine.store( obj );
    }

    /**
    * deletes a ContractPurchaseOrderLine object in db
	*
	* @return void
    */
    @AbsTransactional(doCommit=true)
    public void deleteContractPurchaseOrderLine( long id ) throws ServerArchipelException {
         pdContractPurchaseOrderLine.remove( id );
    }
    
    @AbsTransactional(doCommit=true)
    public void updatePLPDQtyCurrentYear(long plpdID, long qty) throws ServerArchipelException {
         // Writes PLANNEDDELQTYCURRENTYEAR of one PLPD directly through updateColumn rather than
         // storing the object.
         pdProductListPerDistributionPoint.updateColumn("PRODUCTLISTPERDISTRIBPOINT", "PLANNEDDELQTYCURRENTYEAR", plpdID, Long.valueOf(qty));
    }

    public boolean isPriceForVolume1(long prod_id, long size_id, long gpl_id, long gsp_id, int mode) throws ServerArchipelException {
        return pdGeneralSalesPrice.isPriceForVolume1(prod_id, size_id, gpl_id, gsp_id, mode);
    }

    public boolean hasGeneralPriceListWithVolumePricing(long cust_id, long prod_id, long size_id) throws ServerArchipelException {
        return pdGeneralPriceList.hasGeneralPriceListWithVolumePricing(cust_id, prod_id, size_id);
    }

    public int noOfCPSameCombinedTransportationNr(long custID, int combinedTransportationNr, long standarddeliveryID) throws ServerArchipelException {
        return pdStandardDelivery.noOfCPSameCombinedTransportationNr(custID, combinedTransportationNr, standarddeliveryID);
    }

    /**
     * Starts object caching before the query, as getAllProductGroupPerCustomers does.
     */
    public ArrayList getAllReferenceWeighingPerCustomers(SelectionCriteria sc) throws ServerArchipelException {
    	Transaction.startCaching(CacheManager.OBJECTS);
    	return pdReferenceWeighing.getCollection ( sc );
    }

    /**
    * loads and returns one data object
	* @return PersistentObject
    */
    public PersistentObject getReferenceWeighingPerCustomer(long id) throws ServerArchipelException {
        ReferenceWeighing obj = new ReferenceWeighing ( id );
        pdReferenceWeighing.load( obj );
        return obj;
    }

    /**
    * adds and returns a new object in db
	*
    * @return long	
    */
    @AbsTransactional(doCommit=true)
    public long addReferenceWeighingPerCustomer( ReferenceWeighing obj ) throws ServerArchipelException {
         return pdReferenceWeighing.create( obj );
    }

    /**
    * updates a object in db
	*
	* @return void
    */
    @AbsTransactional(doCommit=true)
    public void updateReferenceWeighingPerCustomer( ReferenceWeighing obj ) throws ServerArchipelException {    
         pdReferenceWeighing.store( obj );    	
    }

    /**
    * deletes a object in db
	*
	* @return void
    */
    @AbsTransactional(doCommit=true)
    public void deleteReferenceWeighingPerCustomer( long id ) throws ServerArchipelException {
         pdReferenceWeighing.remove( id );
    }

    /**
    * deletes a ReferenceWeighingDetails object in db
	*
	* @return void
    */
    @AbsTransactional(doCommit=true)
    public void deleteReferenceWeighingDetails(long id) throws ServerArchipelException {
    	pdReferenceWeighingDetails.remove( id );    	
    }    
    
	/**
	* loads and returns one data object
	* @return PersistentObject
	*/
	public PersistentObject getReferenceWeighingDetails(long id) throws ServerArchipelException {
		ReferenceWeighingDetails rwd = new ReferenceWeighingDetails( id );
		pdReferenceWeighingDetails.load( rwd );
		return rwd;
	}
	
	/**
	 * adds and returns a new object in db
		*
	 * @return long	
	 */
	@AbsTransactional(doCommit=true)
	public long addReferenceWeighingDetails(ReferenceWeighingDetails rwd) throws ServerArchipelException {
        return pdReferenceWeighingDetails.create( rwd );		
	}
	
	/**
	* updates a object in db
		*
	* @return void
	*/
	@AbsTransactional(doCommit=true)
	public void updateReferenceWeighingDetails( ReferenceWeighingDetails rwd ) throws ServerArchipelException {			
		pdReferenceWeighingDetails.store( rwd );
	}
	
	/**
	 * Method to check wether there is a referenceweighing
	 * with a higher date for the given customer and weighing category
	 */
	public boolean existAnotherReferenceWeighingWithHigherDate(long customerID, long weighingCategoryID, long lWeighingDate,
															   long referenceWeighingID)
			throws ServerArchipelException {
		Date weighingDate = ABSUtil.fromLongToDate(lWeighingDate);
		return pdReferenceWeighing.existAnotherReferenceWeighingWithHigherDate(customerID, weighingCategoryID, weighingDate, referenceWeighingID);
	}

	public double getPieceWeight(long productID, long sizeID) throws ServerArchipelException {
		return pdReferenceWeighingDetails.getPieceWeight(productID, sizeID);
	}
	
	public Map<Long, ProductSize> getProductAllSizes(long productID) throws ServerArchipelException {
		return pdProductSize.getProductAllSizes(productID);
	}
	
	/**
	 * getProductSize finds the record and load then fills all its fields.
	 */
	public ProductSize getProductSize(long productID, long sizeDefinitionID) throws ServerArchipelException {
		ProductSize ps = pdProductSize.getProductSize(productID, sizeDefinitionID);
		// load all fields of the product size
		pdProductSize.load(ps);
				
		return ps;
	}
	
	/**
	 * The ratification methods come in sets per kind (general prices, general discounts, customer
	 * prices, customer discounts): one loads rows for the dialog, one confirms and one deletes the
	 * given rows, the last two with doCommit.
	 */
	public List<DTOPriceRatification> getGeneralPricesForRatificationDialog(int priceType, long generalPriceListID, long currencyID) throws ServerArchipelException {
		return pdGeneralPriceList.getGeneralPricesForRatificationDialog(priceType, generalPriceListID, currencyID);
	}

	@AbsTransactional(doCommit=true)
	public void confirmRatificationForGeneralPrices(List<DTOPriceRatification> prices) throws ServerArchipelException {
		pdGeneralPriceList.confirmRatification(prices);		
	}
	
	@AbsTransactional(doCommit=true)
	public void deleteGeneralPricesForRatification(List<DTOPriceRatification> prices) throws ServerArchipelException {
		pdGeneralPriceList.deleteForRatification(prices);		
	}	
	
	public List<DTOPriceRatification> getGeneralDiscountsForRatificationDialog(int priceType, long generalPriceListID) throws ServerArchipelException {
		return pdGeneralDiscountList.getGeneralDiscountsForRatificationDialog(priceType, generalPriceListID);
	}

	@AbsTransactional(doCommit=true)
	public void confirmRatificationForGeneralDiscounts(List<DTOPriceRatification> prices) throws ServerArchipelException {
		pdGeneralDiscountList.confirmRatification(prices);		
	}
	
	@AbsTransactional(doCommit=true)
	public void deleteGeneralDiscountsForRatification(List<DTOPriceRatification> prices) throws ServerArchipelException {
		pdGeneralDiscountList.deleteForRatification(prices);		
	}
	
	public List<DTOPriceRatification> getCustomerPricesForRatificationDialog(long customerID, int priceType, long currencyID) throws ServerArchipelException {
		return pdPriceListPerCustomer.getCustomerPricesForRatificationDialog(customerID, priceType, currencyID);
	}

	@AbsTransactional(doCommit=true)
	public void confirmRatificationForCustomerPrices(List<DTOPriceRatification> prices) throws ServerArchipelException {
		pdPriceListPerCustomer.confirmRatification(prices);		
	}

	@AbsTransactional(doCommit=true)
	public void deleteCustomerPricesForRatification(List<DTOPriceRatification> prices) throws ServerArchipelException {
		pdPriceListPerCustomer.deleteForRatification(prices);		
	}	
	
	public List<DTOPriceRatification> getCustomerDiscountsForRatificationDialog(long customerID, int priceType) throws ServerArchipelException {
		return pdDiscountListPerCustomer.getCustomerDiscountsForRatificationDialog(customerID, priceType);
	}

	@AbsTransactional(doCommit=true)
	public void confirmRatificationForCustomerDiscounts(List<DTOPriceRatification> prices) throws ServerArchipelException {
		pdDiscountListPerCustomer.confirmRatification(prices);		
	}
	
	@AbsTransactional(doCommit=true)
	public void deleteCustomerDiscountsForRatification(List<DTOPriceRatification> prices) throws ServerArchipelException {
		pdDiscountListPerCustomer.deleteForRatification(prices);		
	}

	public POUpdateInfo getPOUpdateInfo(long contractId) throws ServerArchipelException {
		return pdContract.getPOUpdateInfo(contractId);
	}
    
	/**
	 * After the query, each compliancy's attribute and contract are loaded one call at a time.
	 */
	public ArrayList<ContractCompliancy> getAllContractCompliancyForContract(long contractID) throws ServerArchipelException {
    	
    	SelectionCriteria sc = new SelectionCriteria();    	
    	sc.addCondition("contract_id", 1, Long.valueOf(contractID), 9);
    	
		ArrayList<ContractCompliancy> list = pdContractCompliancy.getCollection(sc);
		
		// Load the info of the ContractAttribute and Contract of each contractCompliancy
		for(ContractCompliancy cc : list) {
			pdContractAttribute.loadInfo(cc.getContractAttribute());
			pdContract.loadInfo(cc.getContract());
		}
		return list;
    }

    /**
     * Brings a contract's compliancies in line with a template: each template line sets its rule
     * on every existing compliancy with the same contract attribute or creates a new one; the
     * contract then records the template ID.
     */
    @AbsTransactional(doCommit = true)
    @Override
    public void applyCompliancyTemplateToContract(long contractID, long compliancyTemplateID) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("contract_id", 1, contractID, 9);
        ArrayList<ContractCompliancy> existingCCList = pdContractCompliancy.getCollection(sc);

        ArrayList<CompliancyTemplateLine> ctlList = pdCompliancyTemplateLine.loadAll(compliancyTemplateID);

        boolean contractCompliancyUpdatedOrAdded = false;
        for (CompliancyTemplateLine ctl : ctlList) {
            boolean ccFound = false;
            // Every existing compliancy with the attribute is updated, not only the first.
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

        // The template ID is written in every case.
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
        Date date = ABSUtil.fromLongToDate(ldate);
        return Main.getBean(PricesPDHelper.class).findGeneralPrice(priceType, priceList, po, date, true, false);
    }

    @Override
    public ArrayList findGeneralPrice(int priceType, GeneralPriceList priceList, PersistentObject parentPO, long ldate) throws ServerArchipelException {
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
        Date date = ABSUtil.fromLongToDate(ldate);
        return Main.getBean(PricesPDHelper.class).findGeneralPrice(priceType, priceList, parentPO, date, ABSUtil.getABSMaxDate(), false, true);
    }

    /**
     * Load errors are logged only, and null is returned.
     */
    @Override
    public ArrayList getContractDiscountLists(SelectionCriteria selectionCriteria, long contractID) throws ServerArchipelException {
        ArrayList discountLists = null;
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

    /**
     * Contract price lists are filtered by the contract code with operator 16; the PLPC and end
     * date go to the helper with fixed true and false flags.
     */
    @Override
    public ArrayList<GenericPrice> findContractChangesPerWeekPrices(long contractID, long contractEndDate, ProductListPerCustomer po, boolean checkFreq,
            boolean matchExactCustomerFrequency, String contractCode) throws ServerArchipelException {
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

        // The contract's price lists are read through getContractPriceLists with empty criteria
        // and handed to the DAO with the prices.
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

    /**
     * Each compliancy read from here on forwards a contract ID, a contract product ID or a
     * contract and customer pair to one DAO or to contractService without further processing.
     */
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

    /**
     * Runs the same check-in update as the plain check-in screen first, then the same-department
     * update.
     */
    @Override
    @AbsTransactional(doCommit = true)
    public void updateContractAdjustmentsTransactionsForCheckInDeliveryScreen(RouteTransaction routetransaction) throws ServerArchipelException {
        pdRouteTransaction.updateContractAdjustmentsTransactionsForCheckInScreen(routetransaction);
        pdRouteTransaction.updateContractAdjustmentsTransactionsForCheckInScreenOnSameDepartment(routetransaction);
    }

    /**
     * Each transaction is updated separately, in list order.
     */
    @Override
    @AbsTransactional(doCommit = true)
    public void updateAllContractAdjustmentsTransactionsForCheckInScreen(ArrayList<RouteTransaction> routeTransactionList)
            throws ServerArchipelException {
        for (RouteTransaction rt : routeTransactionList) {
            pdRouteTransaction.updateContractAdjustmentsTransactionsForCheckInScreen(rt);
        }
    }

    /**
     * The three editable-values methods return flag lists from the contract DAO, keyed by
     * contract, PLPC and PLDP ID respectively.
     */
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
     * The single customer is wrapped as a one-element ContractCustomer list with no brand; the
     * trailing arguments 1, null, 1, null and false are fixed.
     */
    @Override
    public void processAddCustomerToContract(CallbackObject pl, Contract contract, Customer customer, long dfStartDateLong, long dfEndDateLong,
            int rbCopyPOSelected, ArrayList<ContractPurchaseOrder> contractPurchaseOrders, int rbCopyPriceListSelected,
            ArrayList<ContractPriceList> contractPriceLists, int rbCopyProductSelected, ArrayList<Long> contractProductIDs) throws ServerArchipelException {
        ProcessAddCustomerToContract processAddCustomerToContract = Main.getBean(ProcessAddCustomerToContract.class);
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

    @Override
    public void processAddProductsToContract(CallbackObject pl, Contract contract, boolean cbCopyPrices, int rbCopyProductSelected,
            ArrayList<Long> contractProductIDs) throws ServerArchipelException {
        ProcessAddPLPCToContract processAddPLPCToContract = Main.getBean(ProcessAddPLPCToContract.class);
        processAddPLPCToContract.initialize(pl, contract, cbCopyPrices, rbCopyProductSelected, contractProductIDs);
        processAddPLPCToContract.doProcess();
    }

    /**
     * Adds one contract product to several customers: product parts are collected once, then each
     * customer is handled in its own call and one customer's failure is logged without stopping
     * the rest. A cancel ends the loop early.
     */
    @Override
    public void processAddProductToCustomers(CallbackObject pl, ContractProduct contractProduct, List<ContractCustomer> contractCustomers)
            throws ServerArchipelException {
        ABSResourceBundle res = getResourceBundle("ContractComponents_Res");
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        try {
            proxyPL.startProcess();
            proxyPL.setNoOfUnitsBar(contractCustomers.size());
            ProcessAddCustomerToContract processAddCustomerToContract = Main.getBean(ProcessAddCustomerToContract.class);
            processAddCustomerToContract.readSystemSettingsAndModules();
            proxyPL.setMessage(res.getString("msgAddingContractProduct") + " " + contractProduct.getProduct().getCode());
            // Collects the parts of this contract product within its start and end dates, with
            // false and -1 as fixed arguments.
            Map<ContractProduct, List<ContractProduct>> contractProductParts = pdContractProduct.getContractProductsForCopyPLPC(contractProduct
                    .getContract().getID(), contractProduct.getStartDate(), contractProduct.getEndDate(), Arrays.asList(contractProduct.getID()), false,
                    -1L);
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
     * Copies price lists if needed and then creates the PLPC for one customer; the parts come from
     * the map built by the caller.
     */
    @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
    public void addProductToOneCustomer(ContractProduct contractProduct, ABSResourceBundle res, ProxyCallbackProgressListener proxyPL,
            ProcessAddCustomerToContract processAddCustomerToContract, Map<ContractProduct, List<ContractProduct>> contractProductParts,
            ContractCustomer contractCustomer) throws ServerArchipelException {
        proxyPL.setMessage(res.getString("msgCustomer") + " " + contractCustomer.getCustomer().getNumber());
        List<ContractProduct> productParts = contractProductParts.get(contractProduct);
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
     * -999 signals that no expiration date was found.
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

    @Override
    @AbsTransactional(doCommit = true)
    public void approveRouteTransactions(List<RouteTransaction> routeTransactions) throws ServerArchipelException {
        // Approval and rejection share one DAO call, with 1 here and 2 in rejectRouteTransactions.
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
     * Linked purchase orders are filtered by customer and invoice date, then an entry with ID
     * Long.MAX_VALUE is appended for invoice lines without a purchase order, carrying the invoice
     * number, the date and their amount.
     */
    @Override
    public ArrayList<DTOContractPONumber> getAllCPOsLinkedToInvoiceIncludingBlank(long invoiceHeaderID, long customerID, long invoiceNumber,
            long lInvoiceDate) throws ServerArchipelException {
        ArrayList<DTOContractPONumber> linkedContractPOs = pdContractPurchaseOrder.getAllCPOsLinkedToInvoice(invoiceHeaderID);
        linkedContractPOs = contractService.filteredLinkedContractPOs(linkedContractPOs, customerID, lInvoiceDate);
        DTOContractPONumber blankPO = new DTOContractPONumber();
        blankPO.setID(Long.MAX_VALUE);
        blankPO.setInvoiceNumber(String.valueOf(invoiceNumber));
        blankPO.setInvoiceDate(ABSUtil.fromLongToDate(lInvoiceDate));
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

    /**
     * Brand queries: available lists are selected by contract and brand, selected lists by brand
     * alone.
     */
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
     * Creates the quantity-control component and then updates the contract customers from the
     * given list, in that order.
     */
    @AbsTransactional(doCommit = true)
    public void createContractComponentsForQuantityControl(final ContractComponentQtyCtrl contractComponentQtyCtrl, final List<DTOContractCustomerForQuantityControl> contractCustomersForQuantityControl) throws ServerArchipelException {
        pdContractComponentQtyCtrl.create(contractComponentQtyCtrl);
        pdContractCustomer.updateContractCustomersForQuantityControl(contractCustomersForQuantityControl);
    }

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

    /**
     * Initializes the add-customer process with only the contract and a final true, then runs its
     * emblem template step for this customer's contract link.
     */
    @AbsTransactional(doCommit = true)
    public void updateEmblemTemplateGroupForCompliancy(final long customerID, final long contractID) throws ServerArchipelException {
        ProcessAddCustomerToContract processAddCustomerToContract = Main.getBean(ProcessAddCustomerToContract.class);
        ContractCustomer contractCustomer = pdContractCustomer.getContractCustomer(customerID, contractID);
        processAddCustomerToContract.initialize(null, new Contract(contractID), null, null, -1L, -1L, -1, null, -1, null, -1, null, 0, null, -1, null, true);
        processAddCustomerToContract.doProcessEmblemTemplates(contractCustomer);
    }

    /**
     * EDI contract purchase orders: headers awaiting import, their lines by order number, and
     * deletion of one order's rows.
     */
    public ArrayList<DTOEDI_I_ContractPOHeader> getContractPOsAwaitingImport() throws ServerArchipelException {
        return pdEDI_I_ContractPO.getContractPOsAwaitingImport();
    }

    public ArrayList<DTOEDI_I_ContractPOLine> getContractPOLinesAwaitingImport(String uspsOrderNumber) throws ServerArchipelException {
        return pdEDI_I_ContractPO.getContractPOLinessAwaitingImport(uspsOrderNumber);
    }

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

    /**
     * Three budget-protection flags per contract product, each read from the same DAO.
     */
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

    /**
     * Looks up the general rent price a contract gives a product for a finishing method, using a
     * PLPC built by contractService for the contract and product, with billing method 3.
     */
    @Override
    public double getRentProductPricePerContract(final Contract contract, final Product product, final long finishingMethodID) throws ServerArchipelException {
        // -999.0 is returned when the contract has no rent price list
        double rentPrice = -999.0;
        PricesPDHelper pricesPDHelper = Main.getBean(PricesPDHelper.class);
        ProductListPerCustomer plpc;
        long contractProductID = -1;

        plpc = contractService.createDummyPLPC(contract, product);
        plpc.setFinishingMethod(new FinishingMethod(finishingMethodID));

        // The contract product is looked up with this size definition ID from pdSizeDefinition,
        // not with a size the caller picks, so every size of the product maps to the same contract
        // product; the price is looked up for that size too.
        long sizeDefinitionID = pdSizeDefinition.getSizeStarID();
        plpc.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
        contractProductID = pdContractProduct.getContractProductForContractAndPLPC(contract.getID(), product.getID(), sizeDefinitionID, finishingMethodID);

        ContractProduct contractProduct = new ContractProduct(contractProductID);
        plpc.setBillingMethod(3);
        Date date = new Date(System.currentTimeMillis());
        // Only contract price lists available between the contract's start and end dates are
        // searched; the first with price type 2 is used.
        List<ContractPriceList> contractList = pdContractPriceList.getAvailableContractPriceLists(contract.getID(), contract.getStartDate(), contract.getEndDate());
        ContractPriceList rentList = null;
        for (ContractPriceList cp : contractList) {
            if (cp.getPriceType() == 2) {
                rentList = cp;
                break;
            }
        }
        if (rentList != null) {
            // The price is taken as of today with fixed true and false flags.
            rentPrice = pricesPDHelper.getGeneralRentPriceForReleaseProduct(rentList.getGeneralPriceList(), plpc, date, true, false);
        }
        return rentPrice;
    }

    @Override
    public ArrayList<StandardDeliveryLine> getAllStandardDeliveryLinesForContractProduct(long contractProductID, int tabNo, long qmGID) throws ServerArchipelException {
        return contractService.getAllStandardDeliveryLinesForContractProductAndTab(contractProductID, tabNo, qmGID);
    }
}
