/*
 * Resolves codes and numbers taken from web-service requests into loaded domain objects:
 * customers, products, sizes, finishing methods, departments, routes, employees, invoices and
 * more. Bad input is rejected with a coded ABSWebServiceException. Most validators follow one
 * pattern: HelperService.getIDByCode maps a code or composite key to a row ID, and a missing row
 * becomes -1 and then a specific error code. The matching data-access handle then fills the
 * object, and optional active, membership or date checks follow. Unexpected failures become
 * ABS999, logged unless the inherited levelLog is 2, and getAlreadyProcessedRequest replays a
 * stored response for a repeated message ID through the inherited msgResponse.
 */
package obvatia.bl.webservice.blweb;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.PlantInvoiceFrequency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.WebServiceLog;
import obvatia.bl.delivery.District;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.DistrictPlant;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Activity;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.applicationaccess.IPDBusinessUnitPerUserGroup;
import obvatia.dal.applicationaccess.IPDContact;
import obvatia.dal.applicationaccess.IPDContactCategory;
import obvatia.dal.applicationaccess.IPDDialogs;
import obvatia.dal.applicationaccess.IPDSysUserProfile;
import obvatia.dal.applicationaccess.IPDWorkStationPNLock;
import obvatia.dal.billing.IPDCustomerSpecialCharge;
import obvatia.dal.billing.IPDInvoiceFrequency;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDPlantInvoiceFrequency;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDSalesJournalGroup;
import obvatia.dal.billing.IPDSpecialCharge;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.billing.IPDTurnoverGroup;
import obvatia.dal.billing.IPDWCPCSpecialCharge;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDCluster;
import obvatia.dal.customer.IPDContactPerson;
import obvatia.dal.customer.IPDCostCenter;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDCustomerBillingInfo;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.dal.customer.IPDCustomerLockerManagement;
import obvatia.dal.customer.IPDCustomerSpecialChargePrice;
import obvatia.dal.customer.IPDDefResidualValueScheme;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.dal.customer.IPDDeliveryPointOpeningHour;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDGainLostReason;
import obvatia.dal.customer.IPDGeneralEmblemPrice;
import obvatia.dal.customer.IPDGeneralInsurancePrice;
import obvatia.dal.customer.IPDGeneralPriceList;
import obvatia.dal.customer.IPDGeneralRentPrice;
import obvatia.dal.customer.IPDGeneralRepairPrice;
import obvatia.dal.customer.IPDGeneralReplacementPrice;
import obvatia.dal.customer.IPDGeneralSalesPrice;
import obvatia.dal.customer.IPDGeneralWashPrice;
import obvatia.dal.customer.IPDGeneralWeightPrice;
import obvatia.dal.customer.IPDMatColor;
import obvatia.dal.customer.IPDMatOrderingInfo;
import obvatia.dal.customer.IPDProductGroupPerCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDResidualValueScheme;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.customer.IPDTemporaryDeliveryStop;
import obvatia.dal.customer.IPDTransportArticle;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDDistrict;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.garment.IPDCustomerGarmentDispenser;
import obvatia.dal.garment.IPDEmblemTemplate;
import obvatia.dal.garment.IPDFinishingCode;
import obvatia.dal.garment.IPDImage;
import obvatia.dal.garment.IPDLocker;
import obvatia.dal.garment.IPDOrderPriority;
import obvatia.dal.garment.IPDPurchaseOrderHeader;
import obvatia.dal.garment.IPDPurchaseOrderLine;
import obvatia.dal.garment.IPDQualityGrade;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.garment.IPDStockRoom;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWearerFunction;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.plant.IPDBusinessUnitActivities;
import obvatia.dal.plant.IPDDistrictPlant;
import obvatia.dal.plant.IPDEmployee;
import obvatia.dal.plant.IPDEmployeeFunction;
import obvatia.dal.plant.IPDPlantDepartment;
import obvatia.dal.product.IPDActivity;
import obvatia.dal.product.IPDColor;
import obvatia.dal.product.IPDEmblemFont;
import obvatia.dal.product.IPDFabric;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDModification;
import obvatia.dal.product.IPDPackContents;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductFinishingMethod;
import obvatia.dal.product.IPDProductGroup;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.product.IPDSizeType;
import obvatia.dal.product.IPDSupplier;
import obvatia.dal.product.IPDWeighingCategory;
import obvatia.dal.scan.IPDRepairType;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;

import java.math.BigInteger;
import java.sql.Date;
import java.util.ArrayList;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring create a new instance for every lookup of this bean, so the handles
 * and lists below belong to one instance and are not shared with instances obtained separately.
 */
@Service
@Scope(value = "prototype")
public class InterfaceBOSGenericWebSrv extends InterfaceBOSBasicWebSrv{

    /**
     * Data-access handles used by the validators below. Only pdPrices is assigned inside this
     * class, so every other handle must be set before a validator that dereferences it runs.
     * Otherwise the resulting NullPointerException reaches that validator's generic catch and is
     * reported as ABS999.
     */
    protected IPDDepartment pdDepartment;          
    protected IPDCustomer pdCustomer;
    protected IPDStandardDeliveryLine pdStandardDeliveryLine;
    protected IPDProduct pdProduct;
    protected IPDProductListPerCustomer pdProductListPerCustomer;
    protected IPDProductSize pdProductSize;
    protected IPDProductFinishingMethod pdProductFinishingMethod;
    protected IPDDeliveryVariations pdDeliveryVariations;
    protected IPDReasonCode pdReasonCode;
    protected IPDLocker pdLocker;
    protected IPDCluster pdCluster;
    protected IPDWearer pdWearer;
    protected IPDWearerEmployment pdWearerEmployment;
    protected IPDCustomerLockerManagement pdCustomerLockerManagement;
    protected IPDWearerFunction pdWearerFunction;
    protected IPDDeliveryPoint pdDeliveryPoint;
    protected IPDCustomerGarmentDispenser pdCustomerGarmentDispenser;
    protected IPDWearerInventory pdWearerInventory;
    protected IPDWorkOrder pdWorkOrder;
    protected IPDModification pdModification;
    protected IPDDistributionPoint pdDistributionPoint;
    protected IPDCustomerActivities pdCustomerActivities;
    protected IPDStandardDelivery pdStandardDelivery;
    protected IPDRoute pdRoute;
    protected IPDRouteControl pdRouteControl;
    protected IPDStop pdStop;
    protected IPDPackingNote pdPackingNote;
    protected IPDPackingNoteLine pdPackingNoteLine;
    protected IPDProductGroup pdProductGroup;
    protected IPDFinishingMethod pdFinishingMethod;
    protected IPDTurnoverGroup pdTurnoverGroup;
    protected IPDSalesJournalGroup pdSalesJournalGroup;
    protected IPDTaxGroup pdTaxGroup;

    
    protected IPDActivity pdActivity;    
    protected IPDCustomerActivities pdCustomerActivity;
    protected IPDCountry pdCountry;
    protected IPDSizeDefinition pdSizeDefinition;
    protected IPDSizeType pdSizeType;
    protected IPDWeighingCategory pdWeighingCategory;
    protected IPDFinishingCode pdFinishingCode;
    protected IPDPackContents pdPackContents;
    protected IPDEmblemFont pdEmblemFont;
    protected IPDPurchaseOrderHeader pdPurchaseOrderHeader;
    protected IPDFabric pdFabric;
    protected IPDSupplier pdSupplier;
    protected IPDPlantDepartment pdPlantDepartment;
    protected IPDResidualValueScheme pdResidualValueScheme;
    protected IPDWorkOrderLine pdWorkOrderLine;
    protected IPDCostCenter pdCostCenter;
    protected IPDContactPerson pdContactPerson;
    protected IPDTransportArticle pdTransportArticle;
    protected IPDDeliveryPointOpeningHour pdDeliveryPointOpeningHour;
    protected IPDColor pdColor;
    protected IPDImage pdImage;
    protected ArrayList sdResult, fmResult, prodResult, poResult;
    protected IPDBusinessUnitPerUserGroup pdBusinessUnitPerUserGroup;
    protected IPDQualityGrade pdQualityGrade;
    protected IPDStockRoom pdStockRoom;
    protected IPDPurchaseOrderLine pdPurchaseOrderLine;
    protected IPDPlantInvoiceFrequency pdPlantInvoiceFrequency;
    protected IPDGeneralPriceList pdGeneralPriceList;
    protected IPDBusinessUnitActivities pdBusinessUnitActivities;
    protected IPDInvoiceHeader pdInvoiceHeader;
    protected IPDInvoiceFrequency pdInvoiceFrequency;
    protected IPDProductGroupPerCustomer pdProductGroupPerCustomer;
    protected IPDRepairType pdRepairType;
    protected IPDGeneralWashPrice pdGeneralWashPrice;
    protected IPDGeneralRentPrice pdGeneralRentPrice;
    protected IPDGeneralReplacementPrice pdGeneralReplacementPrice;
    protected IPDGeneralSalesPrice pdGeneralSalesPrice;
    protected IPDGeneralWeightPrice pdGeneralWeightPrice;
    protected IPDGeneralRepairPrice pdGeneralRepairPrice;
    protected IPDGeneralEmblemPrice pdGeneralEmblemPrice;
    protected IPDGeneralInsurancePrice pdGeneralInsurancePrice;
    protected IPDEmblemTemplate pdEmblemTemplate;
    protected IPDEmployee pdEmployee;
    protected IPDDefResidualValueScheme pdDefResidualValueScheme;
    protected IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;
    protected IPDUniqueItem pdUniqueItem;    
    protected IPDGainLostReason pdGainLossReason;
    protected IPDMatColor pdMatColor;
    protected IPDMatOrderingInfo pdMatOrderingInfo;
    /**
     * Price helper filled by initialize from the application context rather than set from outside.
     */
    protected IPricesPDHelper pdPrices;
    protected IPDOrderPriority pdOrderPriority;
    protected IPDAddress pdAddress;
    protected IPDWorkStationPNLock pdWorkStationPNLock;
    protected IPDSysUserProfile pdSysUserProfile;
    protected IPDContact pdContact;
    protected IPDContactCategory pdContactCategory;
    protected IPDTemporaryDeliveryStop pdTemporaryDeliveryStop;
    protected IPDEmployeeFunction pdEmployeeFunction;
    protected IPDDistrict pdDistrict;
    protected IPDDistrictPlant pdDistrictPlant;
    protected IPDDialogs pdDialogs;
    protected IPDCustomerBillingInfo pdCustomerBillingInfo;
    protected IPDSpecialCharge pdSpecialCharge;
    protected IPDCustomerSpecialCharge pdCustomerSpecialCharge;    
    protected IPDCustomerSpecialChargePrice pdCustomerSpecialChargePrice;    
    protected IPDWCPCSpecialCharge pdWCPCSpecialCharge;
    
    
    /**
     * Runs once, after Spring has constructed and injected the bean, and fetches the
     * PricesPDHelper bean through Main.getBean. pdPrices is therefore null until this callback has
     * run.
     */
    @PostConstruct
    private void initialize()
    {
        pdPrices = Main.getBean(PricesPDHelper.class);
    }

    
    /**
     * Resolves a stock-room code to a loaded StockRoom. An unknown code
     * (ExhaustedResultSetException from the lookup) gives CUS035 at once. Any other failure is
     * only logged. If it happens in the lookup, stockRoom is still null and the check below turns
     * it into CUS035 too. If it happens in loadInfo, the already constructed object is returned.
     * Unlike the other validators, levelLog is not consulted here.
     */
    protected StockRoom validateStockRoom(String stockRoomCode) throws ABSWebServiceException{
        StockRoom stockRoom = null;
        try {                        
            long id = HelperService.getIDByCode("STOCKROOM", "CODE", "STOCKROOM_ID", stockRoomCode);
            stockRoom = new StockRoom(id);
            pdStockRoom.loadInfo(stockRoom);            

        } catch (ExhaustedResultSetException sae) {
            throw new ABSWebServiceException("CUS035");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        if (stockRoom == null) {
            throw new ABSWebServiceException("CUS035");
        }
        
        return stockRoom;
    }
   
    
    /** 
     * Validate the customer by customer number
    * 
    * @param customerNumber
    * @param dateActiveToCheckFor the date for which we want to check if the Customer is active
    * @param isCalledFromPrlpc  
    * @throws ServerArchipelException
    */
    protected Customer validateCustomer(long customerNumber, Date dateActiveToCheckFor, boolean isCalledFromPrlpc) throws ABSWebServiceException, ServerArchipelException {
        // This overload always applies the active-date check and, through the next overload,
        // leaves the debtor check off.
        return validateCustomer(customerNumber, dateActiveToCheckFor, isCalledFromPrlpc, true);
    }
    
    
    /** 
     * Validate the customer by customer number
    * 
    * @param customerNumber
    * @param dateActiveToCheckFor the date for which we want to check if the Customer is active
    * @param isCalledFromPrlpc  
    * @param shouldBeActive  
    * @throws ServerArchipelException
    */
    protected Customer validateCustomer(long customerNumber, Date dateActiveToCheckFor,
            boolean isCalledFromPrlpc, boolean shouldBeActive) throws ABSWebServiceException, ServerArchipelException {
        // shouldBeDebtor is passed as false, so a customer billed through a different debtor is
        // accepted here.
        return validateCustomer(customerNumber, dateActiveToCheckFor,
                isCalledFromPrlpc, shouldBeActive, false);
    }
    
    /** 
     * Validate the customer by customer number
    * 
    * @param customerNumber
    * @param dateActiveToCheckFor the date for which we want to check if the Customer is active
    * @param isCalledFromPrlpc  
    * @param shouldBeActive  
     * @param shouldBeDebtor  
    * @throws ServerArchipelException
    */
    protected Customer validateCustomer(long customerNumber, Date dateActiveToCheckFor, 
            boolean isCalledFromPrlpc, boolean shouldBeActive, boolean shouldBeDebtor) 
            throws ABSWebServiceException, ServerArchipelException {
        
        Customer cust = null;
        
        try {
            // The -1 sentinel lets a missing row and a non-positive ID share the single CUS001
            // path below. The error message carries the requested customer number for the caller.
            long customerID = -1;
            try {
                customerID = HelperService.getIDByCode("CUSTOMER", "CUSTOMERNUMBER", "CUSTOMER_ID", customerNumber);
            }catch(ExhaustedResultSetException erse){
                customerID = -1;
            }
            
            if(customerID <= 0){
                throw new ABSWebServiceException("CUS001", null, 
                        "Customer not found! Customer number " + customerNumber);
            }

            // The customer is always fully loaded before any check, because the date and debtor
            // rules below read its inactive date, active date and debtor.
            cust = new Customer(customerID);
            pdCustomer.loadInfo(cust);
            
            // When shouldBeActive is false, both date arguments are ignored and the customer is
            // returned whatever its inactive date is.
            if(shouldBeActive){
                Date currentDate = new Date(System.currentTimeMillis());

                // Only a null check date is replaced. For PRLPC callers the replacement is the
                // result of ABSUtil.getMaxDate over today and the customer's active-from date, and
                // for everyone else it is today. The parameter is reassigned locally, so the
                // caller's value is untouched.
                if (dateActiveToCheckFor == null) {
                    if (isCalledFromPrlpc) {
                        dateActiveToCheckFor = ABSUtil.getMaxDate(currentDate, cust.getDateActive());
                    } else {
                        dateActiveToCheckFor = currentDate;
                    }
                } 

                // The rule rejects when compareSQLDates(inactive date, check date) is zero or
                // negative, which the error text describes as the inactive date being on or before
                // the check date. For example, an inactive date equal to the check date fails with
                // CUS002, while one a day later passes.
                if(ABSUtil.compareSQLDates(cust.getDateInactive(), dateActiveToCheckFor) <= 0){
                    throw new ABSWebServiceException("CUS002", null,"Customer date inactive smaller or equal with " + dateActiveToCheckFor);
                }
            }
            
            // The debtor rule passes when the customer has no debtor or is its own debtor (same
            // ID), and fails with CUS014 only when a different debtor is set. The getDebtor() null
            // test must come first, since getID() is called on the result.
            if (shouldBeDebtor && cust.getDebtor() != null
                    && cust.getDebtor().getID() != cust.getID()) {
                throw new ABSWebServiceException("CUS014");
            }
        } catch (Exception ex) {
            // Error mapping shared by most validators in this class. An ABSWebServiceException
            // raised inside the try is rethrown unchanged whatever levelLog is. Any other
            // exception becomes ABS999: it is logged through ExceptionHandlerServer first unless
            // levelLog is 2, in which case it is converted without logging.
            if (levelLog == 2 || ex instanceof ABSWebServiceException) {
                if (ex instanceof ABSWebServiceException) {
                    throw (ABSWebServiceException) ex;
                }
                throw new ABSWebServiceException("ABS999");
            } else {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
                throw new ABSWebServiceException("ABS999");
            }
        }
        
        return cust;
    }

    /** 
     * Validate the product; residential and inactive products are rejected
    * 
    * @param productCode
    * @throws ServerArchipelException
    */
    protected Product validateProduct(String productCode) throws ABSWebServiceException, ServerArchipelException{
        // Defaults: merchandise and active checks on, and custID -1. Because only a positive
        // custID triggers the product-list lookup below, passing -1 skips it.
        return validateProduct(productCode, true, -1);
    }
    
    /** 
     * Validate the product; when checkMerchandiseAndActive is set, residential and inactive products are rejected
    * 
    * @param productCode
     * @param checkMerchandiseAndActive
     * @param custID
    * @throws ServerArchipelException
    */
    protected Product validateProduct(String productCode, boolean checkMerchandiseAndActive, long custID) 
            throws ABSWebServiceException, ServerArchipelException {
        Product product = null;

        try {
            long prodID = -1;
            try {
                prodID = HelperService.getIDByCode("PRODUCT", "CODE", "PRODUCT_ID", productCode);
            }catch(ExhaustedResultSetException erse){
                prodID = -1;
            }
                
            if(prodID <= 0){
                throw new ABSWebServiceException("PRD001", null, "Product not found! Code " + productCode);
            }

            product = new Product(prodID);
            pdProduct.loadInfo(product);

            if(checkMerchandiseAndActive){
                // Merchandise type 5 is rejected with PRD001, the same code as an unknown product,
                // and only the message text tells the two apart. The type test runs before the
                // active test, so an inactive type-5 product reports PRD001, not PRD084.
                if(product.getTypeOfMerchandise() == 5){
                    throw new ABSWebServiceException("PRD001", null, "Product is a RESIDENTIAL product!");
                }
                
                if(!product.isActive()){
                    throw new ABSWebServiceException("PRD084", null, "Product is not active!");
                }
            }
            
            // With a positive custID the product must appear in that customer's product list; the
            // lookup passes a null date and the product ID alone. A missing entry gives PLC001.
            // This check runs even when checkMerchandiseAndActive is false.
            if (custID > 0) {
                ProductListPerCustomer anyPlpc = pdProductListPerCustomer.getProductListPerCustomer(null, 
                        custID, prodID);

                if(anyPlpc == null) {
                    throw new ABSWebServiceException("PLC001");
                }                  
            }
        } catch (Exception ex) {
            // Same levelLog rule as in validateCustomer: a non-web-service exception is reported as
            // ABS999, and logged unless the level is 2.
            if (levelLog == 2 || ex instanceof ABSWebServiceException) {
                if (ex instanceof ABSWebServiceException) {
                    throw (ABSWebServiceException) ex;
                }
                throw new ABSWebServiceException("ABS999");
            } else {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
                throw new ABSWebServiceException("ABS999");
            }
        }

        return product;
    }
    
    /** 
     * Validate the emblem product (must be active and of the emblem merchandise type)
    * 
    * @param productCode
    * @throws ServerArchipelException
    */
    protected Product validateEmblemProduct(String productCode) throws ABSWebServiceException, ServerArchipelException{
        // Same lookup and load as validateProduct, but with no customer check and no switch to
        // turn the rules off. Merchandise type must be exactly 4, else SAL015, tested before the
        // active flag (PRD084). So an inactive product of another type reports SAL015.
        Product product = null;

        try {
            long prodID = -1;            
            try{
                prodID = HelperService.getIDByCode("PRODUCT", "CODE", "PRODUCT_ID", productCode);
            } catch (ExhaustedResultSetException erse) {
                prodID = -1;
            }
            
            if(prodID <= 0){
                throw new ABSWebServiceException("PRD001", null, "Product not found! Code " + productCode);
            }

            product = new Product(prodID);
            pdProduct.loadInfo(product);
            
            if(product.getTypeOfMerchandise() != 4){
                throw new ABSWebServiceException("SAL015");
            }
            
            if(!product.isActive()){
                throw new ABSWebServiceException("PRD084", null, "Product is not active!");
            }
        } catch (Exception ex) {
            if (levelLog == 2 || ex instanceof ABSWebServiceException) {
                if (ex instanceof ABSWebServiceException) {
                    throw (ABSWebServiceException) ex;
                }
                throw new ABSWebServiceException("ABS999");
            } else {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
                throw new ABSWebServiceException("ABS999");
            }
        }
        
        return product;
    }
    
    /** 
     * Validate the size. The size should be defined for the product
     * @param sizeCode
    * @param productID
    * @throws ServerArchipelException
    */
    protected SizeDefinition validateSizeDefinition(String sizeCode, long productID) throws ABSWebServiceException, ServerArchipelException {
        // Loads the full SizeDefinition by default.
        return validateSizeDefinition(sizeCode, productID, true);
    }
    
    /** 
     * Validate the size.
     * @param sizeCode
    * @param productID
     * @param loadInfo
    * @throws ServerArchipelException
    */
    protected SizeDefinition validateSizeDefinition(String sizeCode, long productID, boolean loadInfo) 
            throws ABSWebServiceException, ServerArchipelException {
        SizeDefinition size = null;
        
        try {
            long sizeID = -1;
            try {
                // A size code unknown in SIZEDEFINITION and a known size not registered for the
                // product both end in PRD002. Only the message text distinguishes them.
                sizeID = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", sizeCode);
            }catch(ExhaustedResultSetException erse){
                sizeID = -1;
            }
            
            if(sizeID <= 0){
                throw new ABSWebServiceException("PRD002", null, "SizeDefinition not found! Code " + sizeCode);
            }

            if(!pdProductSize.existsProductSize(productID, sizeID)){
                throw new ABSWebServiceException("PRD002", null, 
                        "SizeDefinition does not exists in ProductSize table for product ID " + productID);
            }
            
            // With loadInfo false, the returned SizeDefinition carries only its ID. This saves a
            // query when the caller needs nothing else.
            size = new SizeDefinition(sizeID);
            if(loadInfo) {
                pdSizeDefinition.loadInfo(size);
            }
            
        } catch (Exception ex) {
            if (levelLog == 2 || ex instanceof ABSWebServiceException) {
                if (ex instanceof ABSWebServiceException) {
                    throw (ABSWebServiceException) ex;
                }
                throw new ABSWebServiceException("ABS999");
            } else {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
                throw new ABSWebServiceException("ABS999");
            }
        }        
        
        return size;
    }
    
    /**
     * Check that the size is not the star size and that the customer has the product in this size
     * 
     * @param custID
     * @param productID
     * @param sizeID
     * @throws ABSWebServiceException
     * @throws ServerArchipelException 
     */
    protected void validateCustProdSizeCombination(long custID, long productID, long sizeID) throws ABSWebServiceException, ServerArchipelException {
        // This method has no try/catch, so exceptions from the data-access calls propagate as
        // raised instead of being mapped to ABS999. The star size (ID from getSizeStarID) is
        // refused with PRD002 before any product-list query. The lookup passes no date and -1 for
        // the finishing-method argument, and no match gives PLC002.
        long sizeStarID = pdSizeDefinition.getSizeStarID();
        
        if(sizeID == sizeStarID) {
            throw new ABSWebServiceException("PRD002");
        }
        
        ProductListPerCustomer anyPlpc = pdProductListPerCustomer.getProductListPerCustomer(null, custID, productID, 
                sizeID, -1, -1, false, true);
        if(anyPlpc == null) {
            throw new ABSWebServiceException("PLC002");
        }        
    }
    
    /** 
     * Validate the finishingMethod. When a productID is given, the finishingMethod must exist 
     * in productfinishingmethod for that product
     * @param finishingMethodCode
     * @param productID
     * @throws ServerArchipelException 
     */
    protected FinishingMethod validateFinishingMethod(String finishingMethodCode, 
            long productID) throws ABSWebServiceException, 
                                               ServerArchipelException {    
        // Loads the finishing method but keeps emptyAndMandatory and checkForActive false.
        return validateFinishingMethod(finishingMethodCode, productID, true);
    }
    
    /** 
     * Validate the finishingMethod. When a productID is given, the finishingMethod must exist 
     * in productfinishingmethod for that product
     * @param finishingMethodCode
     * @param productID
     * @param loadInfo
     * @throws ServerArchipelException 
     */
    protected FinishingMethod validateFinishingMethod(String finishingMethodCode, 
            long productID, boolean loadInfo) 
            throws ABSWebServiceException, ServerArchipelException {    
        return validateFinishingMethod(finishingMethodCode, productID, loadInfo, false);
    }
    
    /**
     * Adds the emptyAndMandatory choice while keeping checkForActive false.
     */
    protected FinishingMethod validateFinishingMethod(String finishingMethodCode, 
            long productID, boolean loadInfo, boolean emptyAndMandatory) 
            throws ABSWebServiceException, ServerArchipelException {    
        return validateFinishingMethod(finishingMethodCode, productID, loadInfo, emptyAndMandatory, false);
    }
    
    /** 
     * Validate the finishingMethod. When a productID is given, the finishingMethod must exist 
     * in productfinishingmethod for that product
     * @param finishingMethodCode
     * @param productID
     * @param loadInfo
     * @param emptyAndMandatory
     * @param checkForActive
     * @throws ServerArchipelException 
     */
    protected FinishingMethod validateFinishingMethod(String finishingMethodCode, 
            long productID, boolean loadInfo, boolean emptyAndMandatory, 
            boolean checkForActive) 
            throws ABSWebServiceException, ServerArchipelException {    
        FinishingMethod fm = null; 
        
        try{
            long fmID = -1;
            try {
                // When nothing is found, emptyAndMandatory picks ABS007 (message argument
                // "FinishingMethod") instead of PRD003. The string itself is never inspected, so
                // this applies to any unresolvable code, not only an empty one.
                fmID = HelperService.getIDByCode("FINISHINGMETHOD", "CODE", "FINISHINGMETHOD_ID", finishingMethodCode);
            } catch (ExhaustedResultSetException erse) {
                fmID = -1;
            }
                
            if (fmID <= 0) {
                if(emptyAndMandatory) {
                    throw new ABSWebServiceException("ABS007", null, "FinishingMethod");
                } else {
                    throw new ABSWebServiceException("PRD003", null, "FinishingMethod not found! Code " + finishingMethodCode);
                }
            }       

            // A productID of zero or below skips the product membership test, so -1 validates the
            // finishing method on its own. A known method not linked to the product gives PRD003
            // with a message naming both.
            if(productID > 0){
                if(!pdProductFinishingMethod.existsFinMethodSize(productID, fmID)){
                    throw new ABSWebServiceException("PRD003", null, "FinishingMethod " + finishingMethodCode + " " 
                            + "does not exists in ProductFinishingMethod table for product ID" + " " + productID);
                }
            }
            
            fm = new FinishingMethod(fmID);
            // checkForActive forces the load even when loadInfo is false, so that fm.isActive() is
            // read from a loaded object. An inactive method then fails with PRD003.
            if (loadInfo || checkForActive) {
                pdFinishingMethod.loadInfo(fm);
            }
            
            if(checkForActive && !fm.isActive()) {
                throw new ABSWebServiceException("PRD003", null, "FinishingMethod is not active.");
            }
                        
        } catch (Exception ex) {
            if (levelLog == 2 || ex instanceof ABSWebServiceException) {
                if (ex instanceof ABSWebServiceException) {
                    throw (ABSWebServiceException) ex;
                }
                throw new ABSWebServiceException("ABS999");
            } else {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
                throw new ABSWebServiceException("ABS999");
            }
        }      
        
        return fm;
    }
    
    /**
     * Like validateCustProdSizeCombination, but keyed on the finishing method as well, with no
     * try/catch and with two lookups. The star size is refused with PRD002 first. The first lookup
     * passes no date, and no match gives PLC003.
     */
    protected void validateCustProdSizeFinMethodCombination(long custID, long productID, long sizeID, 
            long finMetID) throws ABSWebServiceException, ServerArchipelException {
        long sizeStarID = pdSizeDefinition.getSizeStarID();
        
        if(sizeID == sizeStarID) {
            throw new ABSWebServiceException("PRD002");
        }
        ProductListPerCustomer anyPlpc  = pdProductListPerCustomer.getProductListPerCustomer(null, custID, productID, 
                sizeID, finMetID, -1, false, true);
        
        if(anyPlpc == null) {
            throw new ABSWebServiceException("PLC003");
        }
        
        // The second lookup repeats the key with today's date and two further flags. A line found
        // by the undated lookup can still be missing here, which gives CPL004.
        ProductListPerCustomer plpc  = pdProductListPerCustomer.getProductListPerCustomer(new Date(System.currentTimeMillis()), custID, productID, 
                sizeID, finMetID, -1, false, true, false, true);
        if(plpc == null) {
            throw new ABSWebServiceException("CPL004");
        }
    }
    
    /** 
     * Validate if activity exists
    * 
    * @param activityCode
    */
    protected Activity validateActivityCode (String activityCode) throws ABSWebServiceException, ServerArchipelException{        
        // There is no -1 fallback here. A NoDataFoundException or ExhaustedResultSetException from
        // the lookup or the load reaches the catch and becomes PRD018. PRD019 for an inactive
        // activity is raised inside the try and passes through the catch unchanged. Other failures
        // are always logged and become ABS999, without consulting levelLog.
        try {    
            long activityID = HelperService.getIDByCode("ACTIVITY", "CODE", "ACTIVITY_ID", activityCode);
            Activity activity = new Activity(activityID);            
            pdActivity.loadInfo(activity);            
            if (activity.isActive()) {
                return activity;                
            } else {
               throw new ABSWebServiceException("PRD019", null, "");
            }
        } catch (Exception exWS) {            
            if ((exWS instanceof NoDataFoundException) || (exWS instanceof ExhaustedResultSetException)) {
                throw new ABSWebServiceException("PRD018", null, "");
            } else if (exWS instanceof ABSWebServiceException) {
                throw (ABSWebServiceException) exWS;
            } else {
                ExceptionHandlerServer.handleWithLogOnly(exWS, "");
                throw new ABSWebServiceException("ABS999");
            }
        }
    }
    
    /**
     * 
     * @param freqNumber
     * @param plantID
     * @throws ABSWebServiceException
     * @throws ServerArchipelException 
     */
    protected InvoiceFrequency validateFrequencyNumberPerPlant(int freqNumber, long plantID) throws ABSWebServiceException, ServerArchipelException {
        // Resolves the frequency number globally, then builds a PlantInvoiceFrequency probe with
        // the plant, the frequency and document type 1, and lets loadInfo fill it. The method
        // returns the InvoiceFrequency held by the probe after loading. A no-data signal from
        // either the lookup or loadInfo gives PLC009, and anything else is logged and becomes
        // ABS999.
        try {    
            long freqID = HelperService.getIDByCode("INVOICEFREQUENCY",
                    "INVOICEFREQUENCYNUMBER", "INVOICEFREQUENCY_ID", freqNumber);
            PlantInvoiceFrequency obj = new PlantInvoiceFrequency();
            obj.setPlant(new Plant(plantID));
            obj.setID(plantID);
            obj.setInvoiceFrequency(new InvoiceFrequency(freqID));
            obj.setDocumentType(1);
            
            pdPlantInvoiceFrequency.loadInfo(obj);
            
            return obj.getInvoiceFrequency();
            
        } catch (Exception ex) {
            if ((ex instanceof NoDataFoundException) || (ex instanceof ExhaustedResultSetException)) {
                throw new ABSWebServiceException("PLC009", null, "");
            } else {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
                throw new ABSWebServiceException("ABS999");
            }
        }
    }   
    
    /**
     * Variant without a plant: same number lookup, loaded through pdInvoiceFrequency.load. Not
     * found gives PRD007 rather than PLC009, so callers can tell which validator failed. Other
     * errors are always logged as ABS999.
     */
    protected InvoiceFrequency validateFrequencyNumber(int freqNumber) throws ABSWebServiceException, ServerArchipelException {
        try {    
            long freqID = HelperService.getIDByCode("INVOICEFREQUENCY",
                    "INVOICEFREQUENCYNUMBER", "INVOICEFREQUENCY_ID", freqNumber);
            
            InvoiceFrequency invFreq = new InvoiceFrequency(freqID);
            pdInvoiceFrequency.load(invFreq);
            return invFreq;
                        
        } catch (Exception ex) {
            if ((ex instanceof NoDataFoundException) || (ex instanceof ExhaustedResultSetException)) {
                throw new ABSWebServiceException("PRD007", null, "");
            } else {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
                throw new ABSWebServiceException("ABS999");
            }
        }
    }
    
    /**
     * Returns true only when no non-finalized invoices exist for the customer, business unit and
     * frequency. A null or empty list gives true, and a list holding, say, two invoices gives
     * false. Any failure is logged and becomes ABS999 regardless of levelLog.
     */
    protected boolean checkNotFinalizedInvoices(long customerID, long fromBUID, long invoiceFrequencyID) 
            throws ABSWebServiceException, ServerArchipelException {
        try {
            ArrayList lst = pdInvoiceHeader.getNotFinalizedInvoices(customerID, fromBUID, invoiceFrequencyID);
            if(lst != null && lst.size() > 0) {
                return false;
            }
            return true;
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            throw new ABSWebServiceException("ABS999");
        }
    }
    
    /** 
     * Validate department number for a customer
    * 
    * @param depNumber
    * @param custID
     * @param shouldBeActive
    * @throws ABSWebServiceException
    */
    protected Department validateDepartment(
            BigInteger depNumber, long custID, boolean shouldBeActive) throws ABSWebServiceException {        
        Department dept = null;

        // The department is looked up by customer ID together with its number, narrowed to long
        // through longValue. The 2 passed to getIDByCode is the number of key columns in these
        // arrays.
        String[] fieldNames = {"CUSTOMER_ID", "DEPARTMENTNUMBER"};
        Object[] values = {custID, depNumber.longValue()};

        try {
            long deptID = -1;
            try {
                deptID = HelperService.getIDByCode("DEPARTMENT", "DEPARTMENT_ID", 2, fieldNames, values);
            }catch(ExhaustedResultSetException erse){
                deptID = -1;
            }  
            
            // CUS003 means no department with that number exists for this customer. CUS006 below
            // is raised only when shouldBeActive is set and the loaded department is inactive.
            if(deptID <= 0){
                throw new ABSWebServiceException("CUS003");
            }

            dept = new Department(deptID);
            pdDepartment.loadInfo(dept);
            
            if(shouldBeActive && !dept.isActive()) {
                throw new ABSWebServiceException("CUS006");
            }            
        } catch (Exception ex) {
            if (levelLog == 2 || ex instanceof ABSWebServiceException) {
                if (ex instanceof ABSWebServiceException) {
                    throw (ABSWebServiceException) ex;
                 }
                throw new ABSWebServiceException("ABS999");
            } else {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
                throw new ABSWebServiceException("ABS999");
            }
        }
        
        return dept;
    }
    
    /** 
     * validate OrderPriority 
    * 
     * @param code
     * @param type
     * @param checkForActive
    * @throws ABSWebServiceException
    */
    protected OrderPriority validateOrderPriority(
            String code, OrderPriority.OrderType type, boolean checkForActive) throws ABSWebServiceException {
        OrderPriority orderPriority = null;
        try {
            // The key pairs the stored value of the order type (type.getValue()) with the priority
            // code, so the same code may resolve differently per order type. Unknown gives SAL006.
            // The priority is loaded even when checkForActive is false, and an inactive one with
            // the check on gives SAL007.
            String[] fieldNames = {"ORDERTYPE", "PRIORITYCODE"};
            Object[] values = {type.getValue(), code};

            long id = -1;
            try {
                id = HelperService.getIDByCode("ORDERPRIORITY", "ORDERPRIORITY_ID", 2,
                        fieldNames, values);
            } catch (ExhaustedResultSetException erse) {
                id = -1;
            }  

            if (id <= 0) {
                throw new ABSWebServiceException("SAL006");
            }

            orderPriority = new OrderPriority(id);
            pdOrderPriority.loadInfo(orderPriority);

            if (checkForActive && !orderPriority.isActive()) {
                throw new ABSWebServiceException("SAL007");
            }
        } catch (Exception ex) {
            if (levelLog == 2 || ex instanceof ABSWebServiceException) {
                if (ex instanceof ABSWebServiceException) {
                    throw (ABSWebServiceException) ex;
                }
                throw new ABSWebServiceException("ABS999");
            } else {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
                throw new ABSWebServiceException("ABS999");
            }
        }

        return orderPriority;
    }
    
    /** 
     * Validate distribution point
    * 
    * @param dipNumber
     * @param deptID
     * @param shouldBeActive
    * @throws ABSWebServiceException
    */
    protected DistributionPoint validateDistribPoint(long dipNumber, long deptID, boolean shouldBeActive) throws ABSWebServiceException {        
        DistributionPoint dip = null;

        // Distribution-point numbers are resolved within one department, so the department ID is
        // part of the key. Loading uses pdDistributionPoint.load rather than loadInfo. Not found
        // gives CUS004, and inactive with shouldBeActive set gives CUS007.
        String[] fieldNames = {"DEPARTMENT_ID", "DISTRIBUTIONPOINTNUMBER"};
        Object[] values = {deptID, dipNumber};
       
        try {
            long dipID = -1;            
            try{
                dipID = HelperService.getIDByCode("DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID", 2, 
                        fieldNames, values);
            } catch (ExhaustedResultSetException erse) {
                dipID = -1;
            }  

            if(dipID <= 0){
                throw new ABSWebServiceException("CUS004");
            }

            dip = new DistributionPoint(dipID);
            pdDistributionPoint.load(dip);
            
            if(shouldBeActive && !dip.isActive()){
                throw new ABSWebServiceException("CUS007");
            }
        } catch (Exception ex) {
            if (levelLog == 2 || ex instanceof ABSWebServiceException) {
                if (ex instanceof ABSWebServiceException) {
                    throw (ABSWebServiceException) ex;
                }
                throw new ABSWebServiceException("ABS999");
            } else {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
                throw new ABSWebServiceException("ABS999");
            }
        }
        
        return dip;
    }
    
   
    protected BusinessUnit validateBusinessUnit (
            String busienssUnitCode) 
            throws ABSWebServiceException {

        // Matches the string against the CODE column; validateBusinessUnitByID is used directly to
        // match by ID.
        return validateBusinessUnitByID(busienssUnitCode, false);
    }
    
        /**
     * Validate the business unit by code, or by ID when validateByID is set
     *
     * @param busienssUnitCode
     * @param validateByID
     * @throws ABSWebServiceException
     */
    protected BusinessUnit validateBusinessUnitByID(
            String busienssUnitCode, boolean validateByID) 
            throws ABSWebServiceException {

        BusinessUnit businessUnit = null;

        try {
            
            long id = -1;
            // With validateByID false the string is compared with CODE. With it true it is
            // compared with BUSINESSUNIT_ID, so the string must then hold the ID itself. Either
            // way the resulting BUSINESSUNIT_ID is loaded through the inherited pdBusinessUnit,
            // and no match gives BUN001.
            String columnToValidate = validateByID ? "BUSINESSUNIT_ID" : "CODE";
            try {
                id = HelperService.getIDByCode("BUSINESSUNIT", columnToValidate, "BUSINESSUNIT_ID", busienssUnitCode);
            } catch (ExhaustedResultSetException erse) {
                id = -1;
            }

            if (id <= 0) {
                throw new ABSWebServiceException("BUN001");
            }

            businessUnit = new BusinessUnit(id);
            pdBusinessUnit.loadInfo(businessUnit);
        } catch (Exception ex) {
            if (levelLog == 2 || ex instanceof ABSWebServiceException) {
                if (ex instanceof ABSWebServiceException) {
                    throw (ABSWebServiceException) ex;
                }
                throw new ABSWebServiceException("ABS999");
            } else {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
                throw new ABSWebServiceException("ABS999");
            }
        }

        return businessUnit;
    }
    
    /**
     * validateRoute
     *
     * @param routeNumber
     * @param plantId
     * @param drivingDayId
     * @throws ABSWebServiceException
     */
    protected Route validateRoute (
            long routeNumber, long plantId, long drivingDayId) 
            throws ABSWebServiceException {

        Route route = null;
        
        // A route is identified by number, plant and driving day together. Passing
        // fieldNames.length keeps the column count in step with the arrays. No match gives SAL002,
        // and a found route is always loaded.
        String[] fieldNames = {"ROUTENUMBER", "PLANT_ID", "DRIVINGDAY_ID"};
        Object[] values = {routeNumber, plantId, drivingDayId};

        try {
            long id = -1;
            try {
                id = HelperService.getIDByCode("ROUTE", "ROUTE_ID", fieldNames.length, fieldNames, values);
            } catch (ExhaustedResultSetException erse) {
                id = -1;
            }

            if (id <= 0) {
                throw new ABSWebServiceException("SAL002");
            }

            route = new Route(id);
            pdRoute.loadInfo(route);
        } catch (Exception ex) {
            if (levelLog == 2 || ex instanceof ABSWebServiceException) {
                if (ex instanceof ABSWebServiceException) {
                    throw (ABSWebServiceException) ex;
                }
                throw new ABSWebServiceException("ABS999");
            } else {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
                throw new ABSWebServiceException("ABS999");
            }
        }

        return route;
    }
    
    protected Employee validateEmployee(long employeeNumber, long plantId, 
            boolean checkForActive) 
            throws ABSWebServiceException {

        Employee employee = null;
        
        // An employee number is resolved within one plant here, unlike the single-argument
        // overload below, which looks the number up across all plants.
        String[] fieldNames = {"EMPLOYEENUMBER", "PLANT_ID"};
        Object[] values = {employeeNumber, plantId};
        

        try {
            long id = -1;
            try {
                id = HelperService.getIDByCode("EMPLOYEE", "EMPLOYEE_ID", fieldNames.length, fieldNames, values);
            } catch (ExhaustedResultSetException erse) {
                id = -1;
            }

            if (id <= 0) {
                throw new ABSWebServiceException("SAL004");
            }

            employee = new Employee(id);
            pdEmployee.loadInfo(employee);
            
            if(checkForActive){
                Date currentDate = new Date(System.currentTimeMillis());
                
                // The employee must be inside its active window: rejected with SAL005 when the
                // inactive date is on or before today, or the active date is after today. For
                // example, active from yesterday and inactive from tomorrow passes. Inactive from
                // today fails, and active from tomorrow fails.
                if(ABSUtil.compareSQLDates(employee.getDateInactive(), currentDate) <= 0
                    || ABSUtil.compareSQLDates(employee.getDateActive(), currentDate) > 0){
                    throw new ABSWebServiceException("SAL005");
                }
            }
                
        } catch (Exception ex) {
            if (levelLog == 2 || ex instanceof ABSWebServiceException) {
                if (ex instanceof ABSWebServiceException) {
                    throw (ABSWebServiceException) ex;
                }
                throw new ABSWebServiceException("ABS999");
            } else {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
                throw new ABSWebServiceException("ABS999");
            }
        }

        return employee;
    }
    
    /**
     * validateEmblemTemplate
     *
     * @param emplemTemlpateCode
     * @param customerId
     * @throws ABSWebServiceException
     */
    protected EmblemTemplate validateEmplemTemlpate (
            String emplemTemlpateCode, long customerId) 
            throws ABSWebServiceException {

        EmblemTemplate emblemTemplate = null;
        
        String[] fieldNames = {"CODE", "CUSTOMER_ID"};
        Object[] values = {emplemTemlpateCode, customerId};

        try {
            long id = -1;
            try {
                id = HelperService.getIDByCode("EMBLEMTEMPLATE", "EMBLEMTEMPLATE_ID", fieldNames.length, fieldNames, values);
            } catch (ExhaustedResultSetException erse) {
                id = -1;
            }

            if (id <= 0) {
                throw new ABSWebServiceException("WRR014");
            }

            emblemTemplate = new EmblemTemplate(id);
            pdEmblemTemplate.loadInfo(emblemTemplate);
        } catch (Exception ex) {
            if (levelLog == 2 || ex instanceof ABSWebServiceException) {
                if (ex instanceof ABSWebServiceException) {
                    throw (ABSWebServiceException) ex;
                }
                throw new ABSWebServiceException("ABS999");
            } else {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
                throw new ABSWebServiceException("ABS999");
            }
        }

        return emblemTemplate;
    }
    
    /**
     * Check if the request was already processed successfully by the same function. If so, 
     * fill the response header and return the response saved in WebServiceLog
     *
     */
    protected String getAlreadyProcessedRequest(ABSServiceHeader header, Date checkDate) throws ServerArchipelException {
        WebServiceLog wsLog = null;
        String response = null;
        // The log entry is fetched by message ID and application through the inherited
        // pdWebServiceLog before the other tests run. The wsLog null test precedes getReturnCode,
        // and && stops evaluation there when no entry exists.
        wsLog = pdWebServiceLog.getWebSrvLog(header.getMessageID(), header.getApplication());

        // A replay happens only when all of these hold: isRetrieveMode(header, -1) is false, a log
        // entry exists, its return code is exactly "OK", its function equals the request's
        // ignoring case, and ABSUtil.getDaysBetween reports at most 1 between checkDate and the
        // stored request time.
        if (!isRetrieveMode(header, -1)
                && wsLog != null
                && wsLog.getReturnCode().equals("OK")
                && wsLog.getFunction().equalsIgnoreCase(header.getFunction())
                && ((ABSUtil.getDaysBetween(checkDate, new Date(wsLog.
                        getRequestTimestamp().getTime()))) <= 1)) {
         
            // On a replay the shared msgResponse header is overwritten: response code "OK - Record
            // already processed", the stored code, and a message naming the original function and
            // its timestamp formatted with dateTimeFormat.
            String returnCode = wsLog.getReturnCode() + " - "
                    + "Record already processed";
            msgResponse.setMessageID(header.getMessageID());
            msgResponse.setResponseCode(returnCode);
            msgResponse.setCode(wsLog.getCode());
            msgResponse.setMessage("Record already processed by "
                    + wsLog.getFunction() + " request, at date: "
                    + dateTimeFormat.format(wsLog.getRequestTimestamp()));

            // The stored data is returned as a string, or "" when none was saved. A null result
            // means the request was not a replay and msgResponse was not touched.
            response = (wsLog.getData() != null) ? wsLog.getData().toString() : "";
        }
        
        return response;
    }
    
    /**
     * Check if employee exists
     * 
     * @param employeeNumber
     * @throws ABSWebServiceException
     */
    protected Employee validateEmployee(long employeeNumber) 
            throws ABSWebServiceException {
        // Looks the employee number up without a plant and fills the object with pdEmployee.load.
        // A miss gives EMP001. The inactive date is compared with the current moment including
        // time of day and only a strictly earlier date gives EMP002. Unlike the plant-scoped
        // overload, the active-from date is not checked.
        Employee emp = null;

        try {
            long empID = -1;
            try {
                empID = HelperService.getIDByCode("EMPLOYEE", "EMPLOYEENUMBER", 
                        "EMPLOYEE_ID", employeeNumber);
            } catch (ExhaustedResultSetException erse) {
                empID = -1;
            }

                if (empID <= 0) {
                    throw new ABSWebServiceException("EMP001");
                }

                emp = new Employee(empID);
                pdEmployee.load(emp);
                
                // This check fails with a NullPointerException if the employee has no inactive
                // date; that surfaces as ABS999.
                if (new java.util.Date(emp.getDateInactive().getTime()).compareTo(
                                new java.util.Date(System.currentTimeMillis())) < 0) {
                    throw new ABSWebServiceException("EMP002");
                }
        } catch (Exception ex) {
            if (levelLog == 2 || ex instanceof ABSWebServiceException) {
                if (ex instanceof ABSWebServiceException) {
                    throw (ABSWebServiceException) ex;
                }
                throw new ABSWebServiceException("ABS999");
            } else {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
                throw new ABSWebServiceException("ABS999");
            }
        }
        
        return emp;
    }           

    /**
     * Check if plant exists
     *
     * @param plantCode
     * @throws ABSWebServiceException
     */
    protected Plant validatePlant(String plantCode)
            throws ABSWebServiceException {

        // Only resolves the plant ID: the returned Plant is not loaded, so it carries nothing but
        // its ID. An unknown code gives SYS006, and other failures follow the shared levelLog
        // mapping.
        Plant plant = null;

        try {
            long pID = -1;
            try {
                pID = HelperService.getIDByCode("PLANT", "CODE", "PLANT_ID", plantCode);
            } catch (ExhaustedResultSetException erse) {
                pID = -1;
            }
            if (pID <= 0) {
                throw new ABSWebServiceException("SYS006");
            }

            plant = new Plant(pID);
            
        } catch (Exception ex) {

            if (levelLog == 2 || ex instanceof ABSWebServiceException) {
                if (ex instanceof ABSWebServiceException) {
                    throw (ABSWebServiceException) ex;
                }
                throw new ABSWebServiceException("ABS999");
            } else {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
                throw new ABSWebServiceException("ABS999");
            }
        }

        return plant;
    }
    
    /**
     * Look up the district by code; it is loaded only when found
     *
     * @param plantCode the district code
     * @throws ABSWebServiceException
     */
    protected District validateDistrict(String plantCode)
            throws ABSWebServiceException {

        District district = null;

        try {
            // No not-found error is raised here. An unknown code yields a District built with ID
            // -1 and no loaded data, so callers must test getID() themselves.
            long districtID = -1;
            try {
                districtID = HelperService.getIDByCode("DISTRICT", "CODE", "DISTRICT_ID", plantCode);
            } catch (ExhaustedResultSetException erse) {
                districtID = -1;
            }
        
            district = new District(districtID);
            if(district.getID() > 0) {
                pdDistrict.load(district);
            }
        } catch (Exception ex) {

            if (levelLog == 2 || ex instanceof ABSWebServiceException) {
                if (ex instanceof ABSWebServiceException) {
                    throw (ABSWebServiceException) ex;
                }
                throw new ABSWebServiceException("ABS999");
            } else {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
                throw new ABSWebServiceException("ABS999");
            }
        }

        return district;
    }
       
    
    protected DistrictPlant validateDistrictPlant(long districtID, long plantID)
            throws ABSWebServiceException {

        // No data is loaded and no not-found error is raised. The result wraps whatever
        // getIDByCode returns for the district and plant pair, or -1 when no row matches, so
        // callers must check the ID. Other failures follow the shared levelLog mapping.
        DistrictPlant districtPlant = null;
        
        String[] fieldNames = {"DISTRICT_ID", "PLANT_ID"};
        Object[] values = {districtID, plantID};

        try {            
            long dpID = -1;
            
            try {
                dpID = HelperService.getIDByCode("DISTRICTPLANT", "DISTRICT_ID", 2, fieldNames, values);
            } catch (ExhaustedResultSetException erse) {
                dpID = -1;
            }
        
            districtPlant = new DistrictPlant(dpID);            
        } catch (Exception ex) {

            if (levelLog == 2 || ex instanceof ABSWebServiceException) {
                if (ex instanceof ABSWebServiceException) {
                    throw (ABSWebServiceException) ex;
                }
                throw new ABSWebServiceException("ABS999");
            } else {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
                throw new ABSWebServiceException("ABS999");
            }
        }

        return districtPlant;
    }
    
    /**
     * validateInvoiceHeader
     *
     * @param invoiceNumber
     * @throws ABSWebServiceException
     */
    protected InvoiceHeader validateInvoiceHeader(long invoiceNumber)
            throws ABSWebServiceException {

        InvoiceHeader invoiceHeader = null;

        try {
            long invoiceHeaderID = -1;
            try {
                invoiceHeaderID = HelperService.getIDByCode("INVOICEHEADER", "INVOICENUMBER", "INVOICEHEADER_ID", invoiceNumber);
            } catch (ExhaustedResultSetException erse) {
                invoiceHeaderID = -1;
            }        
            
            // The header is constructed before the ID test, so an unknown number (ID -1) is
            // detected through getID() and gives INV001. Loading then runs in order: base data
            // through load, then getInvoiceExtraInfo on the same object.
            invoiceHeader = new InvoiceHeader(invoiceHeaderID);
            if (invoiceHeader.getID() <= 0) {
                throw new ABSWebServiceException("INV001");
            }

            pdInvoiceHeader.load(invoiceHeader);
            pdInvoiceHeader.getInvoiceExtraInfo(invoiceHeader);
        } catch (Exception ex) {

            if (levelLog == 2 || ex instanceof ABSWebServiceException) {
                if (ex instanceof ABSWebServiceException) {
                    throw (ABSWebServiceException) ex;
                }
                throw new ABSWebServiceException("ABS999");
            } else {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
                throw new ABSWebServiceException("ABS999");
            }
        }

        return invoiceHeader;
    }
}
