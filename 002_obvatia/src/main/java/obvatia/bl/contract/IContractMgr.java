/*
 * Declares, as abstract methods only, the calls available on contracts, customer product lists,
 * standard deliveries, price and discount lists, purchase orders, compliancy rules, brands and
 * imported EDI purchase orders; the interface extends IGenericManager. Callers pass identifiers
 * and date values as primitive longs. Results come back as typed collections, as raw ArrayList or
 * Hashtable whose elements must be cast, or as PersistentObject to be downcast. Every method
 * except existsNotCompletedWorkOrders(ArrayList) declares ServerArchipelException.
 * releaseContractProduct and genericSaveContractProduct also declare
 * ContractProductValidationException.
 */
package obvatia.bl.contract;

import obvatia.bl.IGenericManager;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.CustomerWashPrice;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.FreeOfChargeAdjustment;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.customer.GeneralBgProtectionPrice;
import obvatia.bl.customer.GeneralDiscountList;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GeneralReplacementPrice;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericRentPrice;
import obvatia.bl.customer.MatOrderingInfo;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.PriceListPerMarketSegment;
import obvatia.bl.customer.ProductGroupPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.ResValSchemePerPLPCReasonCode;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.delivery.ReferenceWeighing;
import obvatia.bl.delivery.ReferenceWeighingDetails;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.Activity;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.callback.CallbackObject;
import obvatia.dto.DTODeliveryDateWithRouteStop;
import obvatia.dto.contract.DTOCompliancyProductAttributes;
import obvatia.dto.contract.DTOContractCustomerForQuantityControl;
import obvatia.dto.contract.DTOContractPOMonitor;
import obvatia.dto.contract.DTOContractPONumber;
import obvatia.dto.contract.DTOContractProductPLPC;
import obvatia.dto.contract.DTOContractPurchaseOrderUsage;
import obvatia.dto.contract.DTOCustomerContractCompliancy;
import obvatia.dto.contract.DTOEDI_I_ContractPOHeader;
import obvatia.dto.contract.DTOEDI_I_ContractPOLine;
import obvatia.dto.contract.DTOProductCompliancyStatus;
import obvatia.dto.customer.DTOPriceRatification;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ITableRowHelper;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Remote interface of the contract manager: contracts and their customers, products, price
 * lists, purchase orders, components, emblem templates, brands, compliancy and customer contracts.
 */
public interface IContractMgr extends IGenericManager {

	/**
	 * The result is typed only as PersistentObject, so the caller must downcast it to the class it
	 * expects.
	 */
	PersistentObject getDefaultTransportArticle() throws ServerArchipelException;

	/**
	 * The four uniqueness checks take the number to test together with the ids named in each
	 * signature, all as longs. Because every argument shares one primitive type, swapped arguments
	 * still compile.
	 */
	boolean isEANWNumberUnique(long customerID, long wcpcID, long eanNumber) throws ServerArchipelException;

	boolean isEANPNumberUnique(long customerID, long plpcID, long eanNumber) throws ServerArchipelException;

	boolean isEANNumberUnique(long contractID, long contractProductID, long eanNumber) throws ServerArchipelException;

	/**
	 * Unlike the other three checks, this one also takes a productID between the contract id and
	 * the contract product id.
	 */
	boolean isNANNumberUnique(long contractID, long productID, long contractProductID, long nanNumber) throws ServerArchipelException;

	/**
	 * Returns a concrete WeighingCategory, so no cast is needed.
	 */
	WeighingCategory getResidentialWeighingCategory(long customerID, long deliveryDate) throws ServerArchipelException;

	/**
	 * Five overloads share this name, taking 2, 3, 4, 5 or 7 parameters. Only the three-parameter
	 * form returns ArrayList<WeighingCategoryPerCustomer>; the others return raw ArrayList whose
	 * elements must be cast. Java picks the overload by argument count and types, so dropping or
	 * adding one argument silently switches to a different declaration.
	 */
	ArrayList getAllWeighingCategoryPerCustomersByBU(long customer_id, long processBU_id, long invoiceBU_id, boolean callFromWeighingTicketTS, boolean checkInvoiceBU) throws ServerArchipelException;

	/**
	 * This is the five-parameter form without invoiceBU_id. A call with two longs followed by two
	 * booleans resolves here.
	 */
	ArrayList getAllWeighingCategoryPerCustomersByBU(long customer_id, long processBU_id, boolean callFromWeighingTicketTS, boolean checkInvoiceBU) throws ServerArchipelException;

	ArrayList<WeighingCategoryPerCustomer> getAllWeighingCategoryPerCustomersByBU(long customer_id, long processBU_id, long invoiceBU_id) throws ServerArchipelException;

	/**
	 * This is the two-long form. A call with three longs goes to the typed overload instead.
	 */
	ArrayList getAllWeighingCategoryPerCustomersByBU(long customer_id, long processBU_id) throws ServerArchipelException;

	/**
	 * additionalWhereFields and additionalWhereValues are raw ArrayLists. The declaration fixes
	 * neither their element types nor their sizes.
	 */
	boolean checkLifeSpanWeighingCategoryPerCustomer(long id, long lstartDate, long lendDate, ArrayList additionalWhereFields, ArrayList additionalWhereValues) throws ServerArchipelException;

	WeighingCategoryPerCustomer getWeighingCategoryPerCustomerAndActivePrice(long customerID, long weighingCategoryID, long ldate) throws ServerArchipelException;

	ArrayList getAllProductGroupPerCustomers(SelectionCriteria sc) throws ServerArchipelException;

	ArrayList getAllActiveProductGroupsPerCustomer(long customerID, long languageID) throws ServerArchipelException;

	PersistentObject getProductGroupPerCustomer(long customer_id, long productgroup_id) throws ServerArchipelException;

	/**
	 * Add returns a long, while update and delete return nothing. Delete is addressed by the
	 * customer and product group id pair, not by a single id.
	 */
	long addProductGroupPerCustomer(ProductGroupPerCustomer obj) throws ServerArchipelException;

	void updateProductGroupPerCustomer(ProductGroupPerCustomer obj) throws ServerArchipelException;

	void deleteProductGroupPerCustomer(long customer_id, long productgroup_id) throws ServerArchipelException;

	/**
	 * Returns List<StandardDelivery>. The second overload adds an activeDeps flag, a web user id
	 * and fromWeb, which is typed int rather than boolean.
	 */
	List<StandardDelivery> getAllStandardDeliverysPerCustomer(long customerID, boolean onlyActive) throws ServerArchipelException;

	List<StandardDelivery> getAllStandardDeliverysPerCustomer(long customerID, boolean onlyActive, boolean activeDeps, long webUserID, int fromWeb) throws ServerArchipelException;

	ArrayList getDetailsAllStandardDeliverysPerCustomer(long customerID, boolean onlyActive, SelectionCriteria sc) throws ServerArchipelException;

	PersistentObject getStandardDeliveryForConsumptionPoint(long id, long customerID) throws ServerArchipelException;

	long addStandardDelivery(StandardDelivery obj) throws ServerArchipelException;

	/**
	 * The three trailing booleans are positional, so passing them in the wrong order still
	 * compiles.
	 */
	void updateStandardDelivery(StandardDelivery obj, boolean updatePLPDforPlannedData, boolean updateSDLforRecalcMinStockQty, boolean updateSDLforRecalcStdDelQty) throws ServerArchipelException;

	void deleteStandardDelivery(long id) throws ServerArchipelException;

	ArrayList getAllSequencesStandardDelivery(long distributionpoint_id) throws ServerArchipelException;

	/**
	 * sequence is a byte. An int value or a literal outside -128..127 must be cast explicitly
	 * before it can be passed.
	 */
	StandardDelivery getStandardDelivery(long distributionpoint_id, byte sequence) throws ServerArchipelException;

	PersistentObject getStandardDeliveryLine(long id) throws ServerArchipelException;

	long addStandardDeliveryLine(StandardDeliveryLine obj, boolean logUniqueConstrainedException, long routeAssistantTransaction_ID) throws ServerArchipelException;

	void updateStandardDeliveryLine(StandardDeliveryLine sdl, boolean updateStraightEvenReturnRecords, long oldDeliverySchemeID) throws ServerArchipelException;

	void deleteStandardDeliveryLine(long id) throws ServerArchipelException;

	ArrayList getAllStandardDeliveryLinesForPLPC(long plpcID) throws ServerArchipelException;

	ArrayList getAllStandardDeliveryLinesForPLPCEndDate(long plpcID, long customerID) throws ServerArchipelException;

	ArrayList getAllStandardDeliveryLinesForSD(long sdID) throws ServerArchipelException;

	/**
	 * Takes ArrayList<StandardDeliveryLine>, so the compiler checks element types here, unlike the
	 * raw lists returned by the neighbouring queries.
	 */
	void saveAllStandardDeliveryLines(ArrayList<StandardDeliveryLine> lines) throws ServerArchipelException;

	StandardDeliveryLine loadInfoBDE(StandardDeliveryLine sdl) throws ServerArchipelException;

	ArrayList getAllActiveProductsPerCustomer(long customerID, long languageID, boolean budgetRelevant) throws ServerArchipelException;

	/**
	 * Returns a ProductListPerCustomer object, not a boolean. The exists-style calls in this
	 * interface differ: existsProductListPerCustomer returns ArrayList and existsPLPC returns int,
	 * so each must be read by its own return type.
	 */
	ProductListPerCustomer existsConvertedPlpc(long plpcId) throws ServerArchipelException;

	/**
	 * The two overloads differ only in the last parameter: a Map<Long, ProductSize> here and a
	 * long deliveryDate in the next. A null literal in that position resolves here, because a long
	 * cannot be null; a number resolves to the other overload. getProductAllSizes returns exactly
	 * this map type.
	 */
	ArrayList getAllProductContractSizes(long customerID, long productID, boolean takeSizesFromProductWhenSizeStar, long distributionPointID, boolean excludeConvertedPlpc, long fmID, Map<Long,ProductSize> productSizesMap) throws ServerArchipelException;

	ArrayList getAllProductContractSizes(long customerID, long productID, boolean takeSizesFromProductWhenSizeStar, long distributionPointID, boolean excludeConvertedPlpc, long fmID, long deliveryDate) throws ServerArchipelException;

	ArrayList getProdContractSizeDefInPriceListPerCustomer(long customerID, long productID, long filterForPriceListPerCustomer_CustomerID, long filterForPriceListPerCustomer_FinMethodID) throws ServerArchipelException;

	/**
	 * The second overload adds an ITableRowHelper and a boolean to the same seven leading
	 * parameters. visibleColumn is a single String in both.
	 */
	ArrayList getDetailsAllProductListsPerCustomer(SelectionCriteria sc, long customerID, boolean onlyActive, boolean loadPrices, boolean loadRentalQuantity, boolean loadFixedQuantity, String visibleColumn) throws ServerArchipelException;

	ArrayList getDetailsAllProductListsPerCustomer(SelectionCriteria sc, long customerID, boolean onlyActive, boolean loadPrices, boolean loadRentalQuantity, boolean loadFixedQuantity, String visibleColumn, ITableRowHelper tableRowHelper, boolean enableRentOnStockAtCustomerLevel) throws ServerArchipelException;

	ArrayList getAllProductListsPerCustomer(SelectionCriteria sc, long customerID, boolean onlyActive, boolean loadPrices, String visibleColumns, boolean enableRentOnStockAtCustomerLevel) throws ServerArchipelException;

	/**
	 * Takes the product list, a raw list of lines and a MatOrderingInfo in one call, followed by a
	 * route assistant transaction id and two flags, and returns a long.
	 */
	long addProductListPerCustomerAndSDL(ProductListPerCustomer plpc, ArrayList sdlLines, MatOrderingInfo matInfo, long routeAssistantTransaction_ID, boolean updateActualCostReportPrice, boolean loadContractCode) throws ServerArchipelException;

	long addProductListPerCustomer(ProductListPerCustomer productListPerCustomer, boolean createPgpcAndCustomerActivities) throws ServerArchipelException;

	/**
	 * The three booleans are positional, and a misordered call compiles.
	 */
	void updateProductListPerCustomer(ProductListPerCustomer obj, boolean updateUnderlyingSDLEndDate, boolean quitMat, boolean updateActualCostReportPrice) throws ServerArchipelException;

	/**
	 * The date comes first here, while the getProductListPerCustomer lookups below take it last.
	 * All values are long, so a date in the wrong position still compiles.
	 */
	int getFixedRentQuantity(long ldate, long customerID, long productID, long sizeID, long finMethodID, boolean checkAlsoForDate) throws ServerArchipelException;

	void deleteProductListPerCustomer(long id) throws ServerArchipelException;

	/**
	 * The lookups from here through getProductListPerCustomerForIssue share one argument order:
	 * customer, product, size definition, finishing method, then date, all long. Only this one
	 * adds getDummy.
	 */
	ProductListPerCustomer getProductListPerCustomerAndActivePrices(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate, boolean getDummy) throws ServerArchipelException;

	ProductListPerCustomer getProductListPerCustomerForReplacementRenewal(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate) throws ServerArchipelException;

	ProductListPerCustomer getProductListPerCustomerSmallInfo(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate) throws ServerArchipelException;

	ProductListPerCustomer getProductListPerCustomerAndProductSize(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate) throws ServerArchipelException;

	ProductListPerCustomer getProductListPerCustomerForResValue(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate) throws ServerArchipelException;

	ProductListPerCustomer getProductListPerCustomerForIssue(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate) throws ServerArchipelException;

	/**
	 * Takes the date first and an int weekNo last, unlike the lookups above it.
	 */
	boolean isProductInActiveSeasonChargedWashings(long ldate, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, int weekNo) throws ServerArchipelException;

	/**
	 * Returns a long. getNextRouteStopForCustomer takes almost the same arguments but returns a
	 * RouteStop and has no lookForStopMovedin or addNrDays.
	 */
	long getNextDeliveryDate(long date, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, boolean lookForStopMovedin, long addNrDays, long deliveryPointID) throws ServerArchipelException;

	RouteStop getNextRouteStopForCustomer(long date, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, long deliveryPointID) throws ServerArchipelException;

	PersistentObject getRentalQuantityAdjustment(long id) throws ServerArchipelException;

	/**
	 * The parameter is any PersistentObject, so the compiler does not restrict which subclass is
	 * passed.
	 */
	long addRentalQuantityAdjustment(PersistentObject obj, long routeAssistantTransaction_ID) throws ServerArchipelException;

	PersistentObject getFreeOfChargeAdjustment(long id) throws ServerArchipelException;

	ArrayList getAllPLPDPForPLPC(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	/**
	 * Returns a POUpdateInfo. The web variant below takes the full old and new id orders as long
	 * arrays plus a web user id, and returns nothing.
	 */
	POUpdateInfo swapPLPDPCountSequences(long plpdpID1, long plpdpID2) throws ServerArchipelException;

	void swapPLPDPCountSequencesForWeb(long[] originalPlpdpIdOrder, long[] newPlpdpIdOrder, long webUserId) throws ServerArchipelException;

	ArrayList getAllContractsPerCustomers(long customerID) throws ServerArchipelException;

	long getRelatedEndDate(long valContractID, long valDate, int queryForCategory) throws ServerArchipelException;

	/**
	 * Takes the same parameters as getActiveCustomerContract, but this one returns
	 * PersistentObject and that one returns ContractCustomer.
	 */
	PersistentObject getActiveContract(long customerID, long lDate) throws ServerArchipelException;

	/**
	 * Like several calls below, it takes a CallbackObject first. The lost reason and competitor
	 * use the same GainLostReason and Competitor types that ContractsPerCustomer keeps in its lost
	 * fields. Both dates are longs.
	 */
	void recordLostBusiness(CallbackObject pl, Customer customer, boolean lostCompleteCustomer, Activity activity, long linactiveDate, GainLostReason lostReason, Competitor competitor, boolean markAllWearersAsInactive, long flagStartDate) throws ServerArchipelException;

	/**
	 * The four copy flags are positional booleans.
	 */
	void copyProductListPerDistributionPoint(CallbackObject pl, long fromConsumptionPointID, long toConsumptionPointID, boolean copyDeliveryStandards, boolean copyNormStockLevels, boolean copyRentalQuantities, boolean copyTemporaryStops) throws ServerArchipelException;

	void copyFromProductListPerCustomer(CallbackObject pl, long destinationConsumptionPointID, long customerID, boolean includeDEEProducts) throws ServerArchipelException;

	long getPLPCFinishingMethod(long customerID, long productID, long sizeID) throws ServerArchipelException;

	long getFinishingMethodForProductSizeFM(long customerID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException;

	/**
	 * Here the visible column String comes before the SelectionCriteria, the reverse of the
	 * getDetailsAllProductListsPerCustomer order.
	 */
	ArrayList getAllGeneralPriceLists(String visibleColumn, SelectionCriteria sc) throws ServerArchipelException;

	ArrayList getAllPriceListPerCustomers(SelectionCriteria sc, boolean onlyActive) throws ServerArchipelException;

	boolean checkLifeSpanPriceListPerCustomer(long id, long lstartDate, long lendDate, ArrayList additionalWhereFields,ArrayList additionalWhereValues) throws ServerArchipelException;

	ArrayList getAllDiscountListPerCustomers(SelectionCriteria sc, boolean onlyActive) throws ServerArchipelException;

	boolean existsCustomerSpecificPrice(long customerId, int priceListType) throws ServerArchipelException;

	/**
	 * The two saveAllCustomerDiscounts overloads are told apart by argument count: this one takes
	 * only the price type and lines, the other also takes a parent PersistentObject.
	 */
	void saveAllCustomerDiscounts (int priceType, ArrayList lines) throws ServerArchipelException;

	void saveAllCustomerPrices (int priceType, PersistentObject parentPO, ArrayList prices) throws ServerArchipelException;

	void saveAllCustomerDiscounts (int priceType, PersistentObject parentPO, ArrayList discounts) throws ServerArchipelException;

	ArrayList getAllCustomerPrices (int priceType, PersistentObject parentPO) throws ServerArchipelException;

	ArrayList getAllCustomerDiscounts (int priceType, PersistentObject parentPO) throws ServerArchipelException;

	ArrayList getAllBudgetProtectionCustomerPrices (PersistentObject parentPO, int priceComponent) throws ServerArchipelException;

	/**
	 * findPrice and findPriceWithVolume take the same price type, object and date; the volume form
	 * adds an int quantity. Both return GenericPrice.
	 */
	GenericPrice findPrice (int priceType, PersistentObject po, long ldate) throws ServerArchipelException;

	GenericPrice findPriceWithVolume (int priceType, PersistentObject po, long ldate, int qty) throws ServerArchipelException;

	CustomerWashPrice findCustomerWashPrice(ProductListPerCustomer plpc, long ldate, int washPriceType) throws ServerArchipelException;

	GenericDiscount findDiscount (int priceType, PersistentObject po, long ldate) throws ServerArchipelException;

	void deleteCustomerPrice(int priceType, GenericPrice price) throws ServerArchipelException;

	void deleteCustomerDiscount(int priceType, GenericDiscount discount) throws ServerArchipelException;

	/**
	 * Returns a raw Hashtable, so key and value types are undeclared and lookups need casts.
	 * Hashtable throws on a null key.
	 */
	Hashtable getSpecificPriceListPriorities (long customerID, long ldate) throws ServerArchipelException;

	Hashtable getSpecificDiscountListPriorities (long customerID, long ldate) throws ServerArchipelException;

	ArrayList getCurrentCWRentPrices(ProductListPerCustomer plpc, boolean matchExactCustomerFrequency) throws ServerArchipelException;

	ArrayList getCurrentWashPrices(ProductListPerCustomer plpc) throws ServerArchipelException;

	/**
	 * Prices come keyed by Integer, so a lookup with an int autoboxes.
	 * getAllProductListPerCustomerDiscounts, by contrast, returns a raw Hashtable.
	 */
	Hashtable<Integer, GenericPrice> getAllProductListPerCustomerPrices(ProductListPerCustomer plpc) throws ServerArchipelException;

	Hashtable getAllProductListPerCustomerDiscounts(ProductListPerCustomer plpc) throws ServerArchipelException;

	/**
	 * Takes an int noOfChanges first and two booleans last, around the usual customer, product,
	 * size, finishing method and date longs.
	 */
	GenericRentPrice getDefaultWearerInventoryPrice(int noOfChanges, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate, boolean useSysSettingSetPricePerChange, boolean fromWearerInv) throws ServerArchipelException;

	PersistentObject getPriceListPerMarketSegment(long id) throws ServerArchipelException;

	long addPriceListPerMarketSegment(PriceListPerMarketSegment obj) throws ServerArchipelException;

	void updatePriceListPerMarketSegment(PriceListPerMarketSegment obj) throws ServerArchipelException;

	void deletePriceListPerMarketSegment(long id) throws ServerArchipelException;

	int getSpecificPriceListPriority(long customerID, int priceType, long ldate) throws ServerArchipelException;

	ArrayList getAllSeasonsForSeasonType(long seasonTypeID) throws ServerArchipelException;

	/**
	 * Three overloads take 4, 5 and 6 parameters; each adds one trailing boolean to the previous
	 * form.
	 */
	ArrayList getSeasonsForProductSizeFM(long customerID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException;

	ArrayList getSeasonsForProductSizeFM(long customerID, long productID, long sizeID, long finishingMethodID, boolean filterDate) throws ServerArchipelException;

	ArrayList getSeasonsForProductSizeFM(long customerID, long productID, long sizeID, long finishingMethodID, boolean filterDate, boolean checkSize) throws ServerArchipelException;

	boolean existsPLPCForSeasonType(long seasonTypeID) throws ServerArchipelException;

	ArrayList getAllPLPCSeasons(long plpcID) throws ServerArchipelException;

	/**
	 * The visit date comes first in both customer-visit checks.
	 */
	boolean isCustomerVisited(long lvisitDate, long customerID, boolean checkNonBusinessDays) throws ServerArchipelException;

	boolean isCustomerVisitedOrHasMovedInStop(long lvisitDate, long customerID, boolean checkNonBusinessDays, boolean weekCheck) throws ServerArchipelException;

	ArrayList getProductsInServiceDataContainer(SelectionCriteria sc, boolean loadPrices, boolean loadRentalQuantity) throws ServerArchipelException;

	ArrayList getPriceIndexCodes(SelectionCriteria sc) throws ServerArchipelException;

	double getRentProductPricePerCustomer(long customerID, long productID) throws ServerArchipelException;

	ArrayList existsProductListPerCustomer(ProductListPerCustomer plpc) throws ServerArchipelException;

	/**
	 * Returns an int rather than a boolean. The overload adds a sizeStar flag.
	 */
	int existsPLPC(ProductListPerCustomer plpc) throws ServerArchipelException;

	int existsPLPC(ProductListPerCustomer plpc, boolean sizeStar) throws ServerArchipelException;

	/**
	 * Takes nineteen parameters, including min/max pairs of department ids and codes, distribution
	 * point ids and codes, and function ids and codes. Department and distribution point codes are
	 * long while function codes are String. Since most neighbouring pairs share a type, a swapped
	 * min and max still compiles.
	 */
	void changeFinishingMethod(CallbackObject pl, String dialogCode,ProductListPerCustomer plpcOld,ProductListPerCustomer plpcNew, int val,long minDepID,long maxDepID,long minDepCode,long maxDepCode,long minDipID,long maxDipID,long minDipCode,long maxDipCode,long minFunctionID,long maxFunctionID,String minFunctionCode,String maxFunctionCode,long reasonCodeID,String reasonCode) throws ServerArchipelException;

	/**
	 * The department range is passed as two Department objects rather than ids.
	 */
	void connectTemplateMethod(CallbackObject pl, String dialogCode, ProductListPerCustomer plpc, WearerFunction wf, boolean bOverwriteExisting, boolean bAddFlagForMisingEmblem, boolean bRemoveFlagForMisingEmblem, Department min_Dep, Department max_Dep, boolean connectYN) throws ServerArchipelException;

	/**
	 * This is the only declaration here without a throws clause, so no implementation of it can
	 * throw a checked exception. The overload that takes a wearer employment id and product key
	 * does declare ServerArchipelException.
	 */
	boolean existsNotCompletedWorkOrders(ArrayList wearerInvetories);

	long getNextDeliveryDateForRouteStop(long ldate, long routeStopID, int dayOfWeek, long customerId) throws ServerArchipelException;

	long getNextDeliveryDateWithRouteStop(long ldate, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, long deliveryPointID) throws ServerArchipelException;

	/**
	 * Returns a DTODeliveryDateWithRouteStop, where the neighbouring next-delivery calls return a
	 * plain long or a DTORouteDeliveryDateInfo.
	 */
	DTODeliveryDateWithRouteStop getNextDeliveryDateWithRouteStopFromWearer(long ldate, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, long wearerID, long plpcID, boolean useCustomerPlantWhenNoPlpc) throws ServerArchipelException;

	DTORouteDeliveryDateInfo getNextDeliveryDateAndRouteStop(long startDateL, long processingPlantID, long customerID, int typeOfMerchandise, boolean checkNonBusinessDays, long deliveryPointID) throws ServerArchipelException;

	void copyPLPCFromPriceList(long customerID, long generalPriceListID, long startDate) throws ServerArchipelException;

	ArrayList loadAllPriceLines(GeneralPriceList generalpricelist, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * The add, update and delete flags are positional booleans, and they come before the old and
	 * new PriceListPerCustomer.
	 */
	void inheritPriceListMA(CallbackObject pl, boolean add, boolean update, boolean delete, PriceListPerCustomer plpcOld, PriceListPerCustomer plpc) throws ServerArchipelException;

	long addResValSchemePerPLPCReasonCode(ResValSchemePerPLPCReasonCode obj) throws ServerArchipelException;

	void updateResValSchemePerPLPCReasonCode(ResValSchemePerPLPCReasonCode obj) throws ServerArchipelException;

	PersistentObject getResValSchemePerPLPCReasonCode(long id) throws ServerArchipelException;

	ArrayList loadAllResValSchemePerPLPCReasonCode(long plpcID) throws ServerArchipelException;

	void deleteResValSchemePerPLPCReasonCode(long id) throws ServerArchipelException;

	ResidualValueScheme getResidualValSchemeForPLPCReasonCode(long plpcID, long reasonCodeID) throws ServerArchipelException;

	boolean isWashCOGPriceDefined() throws ServerArchipelException;

	ArrayList getAllProductsWithCOGPrice() throws ServerArchipelException;

	ArrayList getAllSizesWithCOGPrice(long productID) throws ServerArchipelException;

	ArrayList getAllFinMethodsWithCOGPrice(long productID, long sizeDefID) throws ServerArchipelException;

	/**
	 * onlyActive is a boxed Boolean, so null type-checks as a third value besides true and false.
	 * The two filter lists are raw, and uniquePoolProducts is a String.
	 */
	ArrayList getAllProductListPerCustomer(long customerID, long businessUnitID, long invoiceBusinessUnitID, long internalProcessingBUID, Boolean onlyActive, ArrayList allowedMerchandizeTypes, ArrayList allowedBillingMethods, String uniquePoolProducts, boolean replaceSizeStartWithRealSizes, boolean loadProcessingBU, boolean useCogAllowedOnlyPLPCExt) throws ServerArchipelException;

	ProductListPerCustomer createPLPC(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	PersistentObject getStandardDeliveryMinInfoForWeb(long id, long languageID, boolean onlyForNormStock) throws ServerArchipelException;

	boolean isPLPCUniqueCoded(long custID) throws ServerArchipelException;

	/**
	 * Takes the same byte sequence parameter as getStandardDelivery, with the same casting rule.
	 */
	StandardDelivery getDeliveryStandard(long distrPoint_ID, byte sequence) throws ServerArchipelException;

	ArrayList loadAllContractCustomers(long customerID, boolean onlyShowActive) throws ServerArchipelException;

	/**
	 * Combines an int select and a String containsValue with two customer ids.
	 */
	ArrayList loadAllAvailableContracts(SelectionCriteria sc, int select, String containsValue, long custID, long linkedToCustID) throws ServerArchipelException;

	void storeAllContractCustomer(long customerID, ArrayList contracts) throws ServerArchipelException;

	void putEndDateOnCustPriceLists(ContractCustomer contractCust, boolean putEndDate) throws ServerArchipelException;

	void updateEndDateOnCustContract(ContractCustomer contractCust) throws ServerArchipelException;

	ArrayList getAllContractsForSearchField(CallbackObject pl, SelectionCriteria sc) throws ServerArchipelException;

	ArrayList getAllContractsForSearchFieldTable(CallbackObject pl, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Returns PersistentObject by id, whereas loadContractForSearchField returns a typed Contract
	 * looked up by a String code.
	 */
	PersistentObject getContract(long id) throws ServerArchipelException;

	ArrayList getAllGeneralPriceListsForCombo_MA(SelectionCriteria sc) throws ServerArchipelException;

	ArrayList getAllContractPriceLists(long generalPriceListID) throws ServerArchipelException;

	boolean isProductDefinedInCustomerContract(long productID, long customerID) throws ServerArchipelException;

	boolean isProductDefinedInPriceListPerCustomer(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	ArrayList getContractPriceLists(SelectionCriteria sc, long contractID) throws ServerArchipelException;

	PersistentObject getContractAndBothPricelists(long contractCustID,long contractID) throws ServerArchipelException;

	ContractCustomer getActiveCustomerContract(long customerID, long lDate) throws ServerArchipelException;

	void updateContractAndBothPricelists(Contract contract) throws ServerArchipelException;

	void addContractAndBothPricelists(Contract contract) throws ServerArchipelException;

	/**
	 * Takes the same argument as addContractAndBothPricelists, but returns a String instead of
	 * nothing.
	 */
	String addContractAndBothPricelistsProcess(Contract contract)throws ServerArchipelException;

	PersistentObject getContractAmendment(long id) throws ServerArchipelException;

	void updateContractAmendment(ContractAmendment obj) throws ServerArchipelException;

	long addContractAmendment(ContractAmendment obj) throws ServerArchipelException;

	void deleteContractAmendment(long id) throws ServerArchipelException;

	ArrayList getAllGeneralPriceListsForContractPriceListCombo(int priceType, long contractID) throws ServerArchipelException;

	String getMaxNumericCodeForType(int priceType) throws ServerArchipelException;

	void inactivateContractPriceList(ContractPriceList cpl, boolean putEndDateOnCustomerPriceList) throws ServerArchipelException;

	long connectGeneralPriceList(ContractPriceList cpl, long gplID) throws ServerArchipelException;

	/**
	 * Both calls accept any PersistentObject. The add form returns a long.
	 */
	void updateGeneralAndContractPriceList(PersistentObject obj) throws ServerArchipelException;

	long addGeneralAndContractPriceList(PersistentObject obj) throws ServerArchipelException;

	boolean matchDeliveryScheme(DeliveryScheme dScheme1, DeliveryScheme dScheme2) throws ServerArchipelException;

	ArrayList getStatusFromStopsForDateField(long distributionPointID, long customerIDOfDistribPoint, int year, long processingBusinessUnitID) throws ServerArchipelException;

	/**
	 * The extra boolean sits before the last long, so the argument positions differ between the
	 * two overloads.
	 */
	ArrayList getStatusFromStopsForDateField(long distributionPointID, long customerIDOfDistribPoint, int year, boolean checkStopsWihtoutDistributionPoint, long processingBusinessUnitID) throws ServerArchipelException;

	boolean getStopForCustomerForDate(long customerID, long drivingDate, boolean checkRouteStop) throws ServerArchipelException;

	ArrayList getPriceListsPerContractCustomer(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Takes twenty-three parameters, mostly booleans and longs in a fixed order, plus two product
	 * code Strings and an int createOrCopy. Argument order is checked only by type.
	 */
	void copyProductListPerCustomer(CallbackObject pl, long fromCustomerID, long fromProductGroupID, boolean allProductGroups, boolean allProducts, String fromProductCode, String toProductCode, boolean nonGarments, boolean garments, boolean sales, boolean emblems, boolean residential, long minCustomerNo, long maxCustomerNo, boolean onlyChain, long chainID, boolean onlyMarketSegment, long marketSegmentID, boolean onlyBU, long businessUnitID, int createOrCopy, boolean customerSpecificPrices, boolean canCommit) throws ServerArchipelException;

	long createReportParamsForCustomerPrices(CallbackObject progressBar, long forDateLongValue, long minCustomerNumber, long maxCustomerNumber, long buID) throws ServerArchipelException;

	boolean existsWOsForPurchaseOrderHeaders(ArrayList purchaseOrderHeaders) throws ServerArchipelException;

	boolean hasCustomerDefinedAnyContract(long customerID) throws ServerArchipelException;

	/**
	 * Returns a boolean, not a list.
	 */
	boolean getAllActivePriceLists(Customer customer, int priceType, long date, boolean price) throws ServerArchipelException;

	CustomerRentPrice findCustomerChangesPerWeekFrequency(ProductListPerCustomer plpc, long date) throws ServerArchipelException;

	CustomerRentPrice findCustomerChangesPerWeekFrequencyBySizeBillingGroup(ProductListPerCustomer plpc, long date) throws ServerArchipelException;

	/**
	 * findBestFitPriceForGivenNoOfChanges is a boxed Boolean, so null is accepted as well as true
	 * or false.
	 */
	GenericRentPrice findPricePerPLPCAndFrequency(ProductListPerCustomer plpc, long date, int changesPerWeek, Boolean findBestFitPriceForGivenNoOfChanges) throws ServerArchipelException;

	ArrayList getFixedInfoForCombosInContractScreen() throws ServerArchipelException;

	ArrayList getFixedInfoForCombosInPLPCScreen() throws ServerArchipelException;

	long getDeliveryStandardForDistributionPoint(long distributionpointID) throws ServerArchipelException;

	boolean existsNotCompletedWorkOrders (long wearerEmploymentID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	ArrayList getOverlappingTemporaryDelStops(long customerID,long productID,long sizeID,long fmID, long tempDelStopStartDate,long tempDelStopEndDate) throws ServerArchipelException;

	ArrayList getWorkOrderIDsPerPurchaseOrderIDs(long poID) throws ServerArchipelException;

	boolean existsWorkOrderLine(WearerInventory wi) throws ServerArchipelException;

	ArrayList getWorkOrderIDsForReport(long stockRoomID,String languageCode,ArrayList worders) throws ServerArchipelException;

	ArrayList notAllowedPriceListsDefined(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * The overload adds one boolean after the SelectionCriteria.
	 */
	ArrayList notAllowedPriceListsDefined(SelectionCriteria sc,boolean isForCurrentCustomerOnly) throws ServerArchipelException;

	int getCountSequencePLPDP(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	PriceListPerCustomer getPriceListPerCustomer (long cust_id, int priceType, long gpl_id, long dateActive) throws ServerArchipelException;

	Contract loadContractForSearchField(String contractCode) throws ServerArchipelException;

	/**
	 * This seven-parameter form adds internalProcessingBU_ID and checkInternalBU. checkInternalBU
	 * sits between callFromWeighingTicketTS and checkInvoiceBU.
	 */
	ArrayList getAllWeighingCategoryPerCustomersByBU(long customer_id, long processBU_id, long invoiceBU_id, long internalProcessingBU_ID, boolean callFromWeighingTicketTS, boolean checkInternalBU, boolean checkInvoiceBU) throws ServerArchipelException;

	ArrayList getCutOffDateAndInvoicingBU(long customerID) throws ServerArchipelException;

	IPOPrice getActualPriceForPLPC(long plpc_ID, long date) throws ServerArchipelException;

	boolean hasDifferentMasterAccount(long contractID, long newCustomerID) throws ServerArchipelException;

	/**
	 * Takes and returns raw ArrayLists, so element types are unchecked on both sides.
	 */
	ArrayList sendEmail(ArrayList conatctIDs) throws ServerArchipelException;

	DeliveryScheme getHighestFreqDelSchemePerCustomerPLPC(long customerID,long prodID,long sizeID,long fmID) throws ServerArchipelException;

	void updateDeeDeliveryScheme(long plpcID,long deliverySchemeID) throws ServerArchipelException;

	/**
	 * The int value is applied alongside a raw list of ids.
	 */
	void updateChargeExcess(int chargeExcess, ArrayList plpcIDs) throws ServerArchipelException;

	ArrayList getAllOtherPLPCs(long plpcID, SelectionCriteria sc) throws ServerArchipelException;

	ArrayList getPLPCDeliveryHistory(SelectionCriteria sc) throws ServerArchipelException;

	ArrayList getCollectionForRelatedLoanBilling(SelectionCriteria sc) throws ServerArchipelException;

	ArrayList getCollectionForReportResidualPoolItems(SelectionCriteria sc, long customer_ID) throws ServerArchipelException;

	boolean isPriceListInUseByCustomers(long gpl_id, int priceType) throws ServerArchipelException;

	void disconnectPriceListFromContract(long gpl_ID, long cpl_ID, int pricetype) throws ServerArchipelException;

	void deletePriceListFromContractAndGeneralPriceList(long cpl_id, long gpl_id) throws ServerArchipelException;

	boolean arePricesDefinedForPriceList(long generalPriceListID, int priceType) throws ServerArchipelException;

	long getDeliveryPointOfEmployment(long wearerID, int seqNr) throws ServerArchipelException;

	/**
	 * Returns Map<Integer, List<Integer>> built from ids, an int year, a StandardDeliveryLine and
	 * a language id.
	 */
	Map<Integer, List<Integer>> calculateVisitScheme(long customerID, long departmentID, int year, StandardDeliveryLine stdDeliveryLine, long languageID) throws ServerArchipelException;

	long getCutOffDateForProduct(long customerID, long productID) throws ServerArchipelException;

	ArrayList getPLPDCollectionForInventoryTab(SelectionCriteria sc, long distribPointID) throws ServerArchipelException;

	ProductListPerDistributionPoint getProductListPerDistributionPointForInventory(long plpdID) throws ServerArchipelException;

	ArrayList getCustomerSalesPricesOptimized(SelectionCriteria sc) throws ServerArchipelException;

	GenericPrice findInsurancePrice(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long date, boolean hasImageCare) throws ServerArchipelException;

	GenericPrice findBudgetPrice(long customerID, long productID, long sizeDefinitionID, int priceComponent, long date) throws ServerArchipelException;

	ArrayList getGeneralPriceLists(SelectionCriteria sc) throws ServerArchipelException;

	long getNextDeliveryDatePerSDL(long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, boolean perPLPC, long productID, long sizeDefinitionID, long fmID, boolean isOutscanBulk) throws ServerArchipelException;

	double calculateActualReplacementPrice(ProductListPerCustomer plpc, UniqueItemFixedInfo uif) throws ServerArchipelException;

	ArrayList getAllContractPurchaseOrders (SelectionCriteria sc, boolean showOnlyActive) throws ServerArchipelException;

	PersistentObject getContractPurchaseOrder(long id) throws ServerArchipelException;

	long addContractPurchaseOrder(ContractPurchaseOrder cpo) throws ServerArchipelException;

	void updateContractPurchaseOrder(ContractPurchaseOrder cpo) throws ServerArchipelException;

	void deleteContractPurchaseOrder(long id) throws ServerArchipelException;

	/**
	 * The parent ids and line types travel in raw ArrayLists.
	 */
	void updateContractPOInvLineTypeCollection(ArrayList parentIDs, ArrayList contractPOInvLineType) throws ServerArchipelException;

	ArrayList loadContractPOInvLineTypeCollection(ArrayList parentIDs) throws ServerArchipelException;

	boolean existDifferentDefBUForCustLinkedToPO(long contractPurchaseOrderID) throws ServerArchipelException;

	PersistentObject getContractPurchaseOrderLine (long id) throws ServerArchipelException;

	long addContractPurchaseOrderLine(ContractPurchaseOrderLine obj) throws ServerArchipelException;

	void updateContractPurchaseOrderLine(ContractPurchaseOrderLine obj) throws ServerArchipelException;

	void deleteContractPurchaseOrderLine(long id) throws ServerArchipelException;

	void updatePLPDQtyCurrentYear(long plpdID, long qty) throws ServerArchipelException;

	boolean isPriceForVolume1(long prod_id, long size_id, long gpl_id, long gsp_id, int mode) throws ServerArchipelException;

	boolean hasGeneralPriceListWithVolumePricing(long cust_id, long prod_id, long size_id) throws ServerArchipelException;

	int noOfCPSameCombinedTransportationNr(long custID, int combinedTransportationNr, long standarddeliveryID) throws ServerArchipelException;

	ArrayList getAllReferenceWeighingPerCustomers(SelectionCriteria sc) throws ServerArchipelException;

	PersistentObject getReferenceWeighingPerCustomer(long id) throws ServerArchipelException;

	long addReferenceWeighingPerCustomer(ReferenceWeighing obj) throws ServerArchipelException;

	void updateReferenceWeighingPerCustomer(ReferenceWeighing obj) throws ServerArchipelException;

	void deleteReferenceWeighingPerCustomer(long id) throws ServerArchipelException;

	void deleteReferenceWeighingDetails(long id) throws ServerArchipelException;

	PersistentObject getReferenceWeighingDetails(long id) throws ServerArchipelException;

	long addReferenceWeighingDetails(ReferenceWeighingDetails rwd) throws ServerArchipelException;

	void updateReferenceWeighingDetails(ReferenceWeighingDetails rwd) throws ServerArchipelException;

	boolean existAnotherReferenceWeighingWithHigherDate(long customerID, long weighingCategoryID, long lWeighingDate, long referenceWeighingID) throws ServerArchipelException;

	double getPieceWeight(long productID, long sizeID) throws ServerArchipelException;

	/**
	 * The Map<Long, ProductSize> result has the type that the productSizesMap parameter of
	 * getAllProductContractSizes accepts.
	 */
	Map<Long, ProductSize> getProductAllSizes(long productID) throws ServerArchipelException;

	ProductSize getProductSize(long productID, long sizeDefinitionID) throws ServerArchipelException;

	/**
	 * The ratification calls come in groups of three: a get that returns
	 * List<DTOPriceRatification>, then a confirm and a delete that take that same list type, so a
	 * list from the get can be passed straight back. The price gets take a currency id; the
	 * discount gets do not.
	 */
	List<DTOPriceRatification> getGeneralPricesForRatificationDialog(int priceType, long generalPriceListID, long currencyID) throws ServerArchipelException;

	void confirmRatificationForGeneralPrices(List<DTOPriceRatification> prices) throws ServerArchipelException;

	void deleteGeneralPricesForRatification(List<DTOPriceRatification> prices) throws ServerArchipelException;

	List<DTOPriceRatification> getGeneralDiscountsForRatificationDialog(int priceType, long generalPriceListID) throws ServerArchipelException;

	void confirmRatificationForGeneralDiscounts(List<DTOPriceRatification> prices) throws ServerArchipelException;

	void deleteGeneralDiscountsForRatification(List<DTOPriceRatification> prices) throws ServerArchipelException;

	/**
	 * The customer variants take a customerID where the general variants take a general price list
	 * id.
	 */
	List<DTOPriceRatification> getCustomerPricesForRatificationDialog(long customerID, int priceType, long currencyID) throws ServerArchipelException;

	void confirmRatificationForCustomerPrices(List<DTOPriceRatification> prices) throws ServerArchipelException;

	void deleteCustomerPricesForRatification(List<DTOPriceRatification> prices) throws ServerArchipelException;

	List<DTOPriceRatification> getCustomerDiscountsForRatificationDialog(long customerID, int priceType) throws ServerArchipelException;

	void confirmRatificationForCustomerDiscounts(List<DTOPriceRatification> prices) throws ServerArchipelException;

	void deleteCustomerDiscountsForRatification(List<DTOPriceRatification> prices) throws ServerArchipelException;

	ArrayList<ContractCompliancy> getAllContractCompliancyForContract(long contractID) throws ServerArchipelException;

	void applyCompliancyTemplateToContract(long contractID, long compliancyTemplateID) throws ServerArchipelException;

	ArrayList getContractInUseByCustomers(SelectionCriteria sc) throws ServerArchipelException;

	boolean isSystemUserInMaintenanceGroup(long contractID, long systemUserID) throws ServerArchipelException;

	boolean existsCustAndPriceType(long customerID, int priceType) throws ServerArchipelException;

	/**
	 * Returns the ContractPriceList; the discount counterpart returns a ContractDiscountList.
	 */
	ContractPriceList saveAllGeneralContractPrices(int priceType, Contract contract, ArrayList prices) throws ServerArchipelException;

	GenericPrice findGeneralContractPrice(int priceType, GeneralPriceList priceList, PersistentObject po, long ldate) throws ServerArchipelException;

	/**
	 * Returns a raw ArrayList, while findGeneralDiscount returns ArrayList<GenericDiscount> and
	 * takes its price list as a plain PersistentObject.
	 */
	ArrayList findGeneralPrice(int priceType, GeneralPriceList priceList, PersistentObject parentPO, long ldate) throws ServerArchipelException;

	ContractDiscountList saveAllGeneralContractDiscounts(int priceType, Contract contract, ArrayList discounts) throws ServerArchipelException;

	GenericDiscount findGeneralContractDiscount(int priceType, GeneralDiscountList priceList, PersistentObject po, long ldate) throws ServerArchipelException;

	ArrayList<GenericDiscount> findGeneralDiscount(int priceType, PersistentObject priceList, ProductListPerCustomer parentPO, long ldate) throws ServerArchipelException;

	ArrayList getContractDiscountLists(SelectionCriteria selectionCriteria, long contractID) throws ServerArchipelException;

	/**
	 * A single call covers both prices and discounts, selected by the boolean flag.
	 */
	void deleteGeneralPriceDiscount(int priceType, PersistentObject genericPriceDiscount, boolean price) throws ServerArchipelException;

	List<GenericPrice> getAllBudgetProtectionPriceForCustomer(SelectionCriteria sc) throws ServerArchipelException;

	List<GeneralBgProtectionPrice> getAllGeneralBgProtectionPrices(SelectionCriteria sc, long generalPriceListID) throws ServerArchipelException;

	void createSpecialGeneralRentPrices(GeneralRentPrice generalRentPrice) throws ServerArchipelException;

	void createSpecialGeneralSalesPrices(GeneralSalesPrice generalSalesPrice) throws ServerArchipelException;

	void createSpecialSizePrices(GeneralPriceList gpl) throws ServerArchipelException;

	void createSpecialGeneralReplacementPrices(GeneralReplacementPrice generalReplacementPrice) throws ServerArchipelException;

	ArrayList getGeneralSizeSpecialPricesForToolTip(int priceType, GenericPrice parentPrice) throws ServerArchipelException;

	/**
	 * compliancyRule is an int here and in the other rule setters. The rule getters, such as
	 * getContractCompliancyForContractAttributeName and
	 * getCompliancyAttributeRuleForContractEmblemTemplate, also return int, so a value read there
	 * can be passed back in.
	 */
	void updateCompliancyRuleForAllContractProducts(long contractID, int compliancyRule, String groupAttributeTableName) throws ServerArchipelException;

	/**
	 * Save is keyed by contract id; load is keyed by a parent id plus an int group number. Both
	 * use ArrayList<CompliancyGroupAttributes>.
	 */
	void saveAllCompliancyContractAttributes(ArrayList<CompliancyGroupAttributes> lines, long contractID) throws ServerArchipelException;

	ArrayList<CompliancyGroupAttributes> loadAllForAttributeGroup(long parentID, int groupNumber) throws ServerArchipelException;

	void updateCompliancyRulePricingForAllContractProducts(long contractID, int compliancyRule) throws ServerArchipelException;

	/**
	 * Takes the contract id, end date and code together with the product list and two frequency
	 * flags, and returns ArrayList<GenericPrice>.
	 */
	ArrayList<GenericPrice> findContractChangesPerWeekPrices(long contractID, long contractEndDate, ProductListPerCustomer po, boolean checkFreq, boolean matchExactCustomerFrequency, String contractCode) throws ServerArchipelException;

	ContractPriceList createOrUpdateGeneralBgProtectionPriceListForContract(int priceType, Contract contract, ArrayList<GeneralBgProtectionPrice> prices) throws ServerArchipelException;

	GenericPrice findContractGeneralBudgetProtectionPrice(long contractID, ProductListPerCustomer plpc, int priceComponent, long longDate) throws ServerArchipelException;

	ArrayList<GenericPrice> getAllGeneralBgProtectionPricesForContractProduct(long contractID, ProductListPerCustomer plpc, int priceComponent) throws ServerArchipelException;

	/**
	 * The attribute is passed as a String, the type that IContractFields.FIELDS.getName returns.
	 */
	int getContractCompliancyForContractAttributeName(long contractID, String attributeName) throws ServerArchipelException;

	ArrayList getAllGeneralImageCarePricesForContractProduct(ProductListPerCustomer plpc, long contractID) throws ServerArchipelException;

	GenericPrice findGenericInsurancePriceForContractProduct(ProductListPerCustomer plpc, long contractID) throws ServerArchipelException;

	/**
	 * The per-contract compliancy queries return List<DTOCustomerContractCompliancy> and take only
	 * a contract id.
	 */
	List<DTOCustomerContractCompliancy> getCustomerContractProductBillingCompliancy(long contractID) throws ServerArchipelException;

	List<DTOCustomerContractCompliancy> getCustomerContractProductLogisticsCompliancy(long contractID) throws ServerArchipelException;

	List<DTOCustomerContractCompliancy> getCustomerContractProductMiscellaneousCompliancy(long contractID) throws ServerArchipelException;

	List<DTOCustomerContractCompliancy> getCustomerContractProductBudgetProtection(long contractID) throws ServerArchipelException;

	List<DTOCustomerContractCompliancy> getCustomerContractProductImageCare(long contractID) throws ServerArchipelException;

	/**
	 * The status queries return List<DTOProductCompliancyStatus> and take a contract id and a
	 * customer id.
	 */
	List<DTOProductCompliancyStatus> getProductBillingCompliancyStatus(long contractID, long customerID) throws ServerArchipelException;

	/**
	 * The per-product queries take a single contract product id, except the pricing and billing
	 * ones, which also take the contract id.
	 */
	List<DTOCustomerContractCompliancy> getCustomerLogisticsCompliancyForContractProduct(long contractProductID) throws ServerArchipelException;

	List<DTOCustomerContractCompliancy> getCustomerMiscellaneousCompliancyForContractProduct(long contractProductID) throws ServerArchipelException;

	List<DTOCustomerContractCompliancy> getCommonProductsPricingCompliancy(long contractID) throws ServerArchipelException;

	List<DTOProductCompliancyStatus> getProductLogisticsCompliancyStatus(long contractID, long customerID) throws ServerArchipelException;

	List<DTOProductCompliancyStatus> getProductMiscellaneousCompliancyStatus(long contractID, long customerID) throws ServerArchipelException;

	List<DTOCustomerContractCompliancy> getCustomerImageCareCompliancyForContractProduct(long contractProductID) throws ServerArchipelException;

	List<DTOCustomerContractCompliancy> getCustomerBudgetProtectionForContractProduct(long contractProductID) throws ServerArchipelException;

	List<DTOCustomerContractCompliancy> getCustomerAddBillingCompliancyForContractProduct(long contractProductID) throws ServerArchipelException;

	/**
	 * logNoDataFound is the only option. The loaded object is the type that
	 * storeContractProductAddBilling accepts.
	 */
	ContractProductAddBilling loadContractProductAddBilling(long contractProductID, boolean logNoDataFound) throws ServerArchipelException;

	void storeContractProductAddBilling(ContractProductAddBilling contractProductAddBilling) throws ServerArchipelException;

	List<DTOProductCompliancyStatus> getProductPricingCompliancyStatus(long contractID, long customerID) throws ServerArchipelException;

	List<DTOCustomerContractCompliancy> getContractProductPricingCompliancy(long contractID, long contractProductID) throws ServerArchipelException;

	List<DTOCustomerContractCompliancy> getCustomerBillingCompliancyForContractProduct(long contractID, long contractProductID) throws ServerArchipelException;

	boolean isPLPCLinkedToContract(long productListPerCustomerID) throws ServerArchipelException;

	List<DTOProductCompliancyStatus> getProductBgProtectionCompliancyStatus(long contractID, long customerID) throws ServerArchipelException;

	List<DTOProductCompliancyStatus> getProductImageCareCompliancyStatus(long contractID, long customerID) throws ServerArchipelException;

	boolean isContractProdSizeSurchargePricing(long contractID) throws ServerArchipelException;

	String getContractDescriptionFromProductContractID(long contractProductID) throws ServerArchipelException;

	String getContractDescriptionFromProductPLPC_ID(long plpcID) throws ServerArchipelException;

	String getContractCodeForPLPC(long plpcID) throws ServerArchipelException;

	void updateContractAdjustmentsTransactionsForCheckInScreen(RouteTransaction routetransaction) throws ServerArchipelException;

	void updateContractAdjustmentsTransactionsForCheckInDeliveryScreen(RouteTransaction routetransaction) throws ServerArchipelException;

	void updateAllContractAdjustmentsTransactionsForCheckInScreen(ArrayList<RouteTransaction> routeTransactionList) throws ServerArchipelException;

	/**
	 * Each of the three variants returns ArrayList<Boolean>, read by position and keyed by a
	 * contract, product list or distribution point id.
	 */
	ArrayList<Boolean> getEditableValuesFromContractForContractAdjustmentOnRouteCheckIn(long contract_ID) throws ServerArchipelException;

	ArrayList<Boolean> getEditableValuesFromPLPCForContractAdjustmentOnRouteCheckIn(long plpc_id) throws ServerArchipelException;

	ArrayList<Boolean> getEditableValuesFromPLDPForContractAdjustmentOnRouteCheckIn(long pldp_id) throws ServerArchipelException;

	boolean getNonContractSuggestedRulesForTemplate(long templateID) throws ServerArchipelException;

	/**
	 * Besides ServerArchipelException, callers must also catch or declare
	 * ContractProductValidationException.
	 */
	void releaseContractProduct(long contractproductID) throws ServerArchipelException, ContractProductValidationException;

	void terminateContractProduct(long contractProductID) throws ServerArchipelException;

	ArrayList<ContractCustomer> getAvailableContractCustomersForAddingProduct(long contractID, long contractProductID, boolean restrictToCustomersWithBrands) throws ServerArchipelException;

	<T extends PersistentObject> ArrayList<T> genericSaveContractProduct(ArrayList<T> list, long contractProductID) throws ServerArchipelException, ContractProductValidationException;

	boolean allowNonContractProductsForSpecificCustomer(long customerId) throws ServerArchipelException;

	boolean existContractsLinkedToCustomer(long customerID) throws ServerArchipelException;

	/**
	 * Adds one Customer, with int selectors for the purchase order, price list and product copy
	 * choices, each paired with its list.
	 */
	void processAddCustomerToContract(CallbackObject pl, Contract contract, Customer customer, long dfStartDateLong, long dfEndDateLong, int rbCopyPOSelected, ArrayList<ContractPurchaseOrder> contractPurchaseOrders, int rbCopyPriceListSelected, ArrayList<ContractPriceList> contractPriceLists, int rbCopyProductSelected, ArrayList<Long> contractProductIDs) throws ServerArchipelException;

	/**
	 * The many-customer form takes a List<ContractCustomer> plus a ContractBrand, and also has
	 * selectors and lists for emblem templates and wearer functions. The emblem template ids are a
	 * List<Long>.
	 */
	void processAddCustomersToContract(CallbackObject pl, Contract contract, List<ContractCustomer> contractCustomers, ContractBrand contractBrand, long dfStartDateLong, long dfEndDateLong, int rbCopyPOSelected, ArrayList<ContractPurchaseOrder> contractPurchaseOrders, int rbCopyPriceListSelected, ArrayList<ContractPriceList> contractPriceLists, int rbCopyProductSelected, ArrayList<Long> contractProductIDs, int rbCopyEmblemTemplatesSelected, List<Long> contractEmblemTemplatesIDs, int rbContractWearerFunctions, ArrayList<ContractWearerFunction> selectedContractWearerFunctions) throws ServerArchipelException;

	void processAddProductsToContract(CallbackObject pl, Contract contract, boolean cbCopyPrices, int rbCopyProductSelected, ArrayList<Long> contractProductIDs) throws ServerArchipelException;

	void processAddProductToCustomers(CallbackObject pl, ContractProduct contractProduct, List<ContractCustomer> contractCustomers) throws ServerArchipelException;

	/**
	 * This call takes no CallbackObject. Instead it takes a resource bundle, a
	 * ProxyCallbackProgressListener, a ProcessAddCustomerToContract and a parts map whose keys are
	 * ContractProduct, so hash-based lookups depend on ContractProduct's equals and hashCode.
	 */
	void addProductToOneCustomer(ContractProduct contractProduct, ABSResourceBundle res, ProxyCallbackProgressListener proxyPL, ProcessAddCustomerToContract processAddCustomerToContract, Map<ContractProduct, List<ContractProduct>> contractProductParts, ContractCustomer contractCustomer) throws ServerArchipelException;

	ContractProduct getActiveContractForPLPC(long productListPerCustomerID) throws ServerArchipelException;

	/**
	 * The result is keyed by Integer, so an int key autoboxes on lookup.
	 */
	HashMap<Integer, DTOCompliancyProductAttributes> getComplianceRulesForContractAttribute(long contractID, long contractProductID) throws ServerArchipelException;

	List<DTOContractProductPLPC> getNonContractProducts(long contractID) throws ServerArchipelException;

	/**
	 * Filters combine long ids, a String customer name and a long customer number.
	 */
	ArrayList<ContractCustomer> getAvailableCustomersForAddingToContract(long contractID, long currencyID, long nationalAccountID, long chainID, String customerName, long customerNumber) throws ServerArchipelException;

	boolean isContractAllowNotContractProductsForPLPC(long customerID) throws ServerArchipelException;

	long getExpirationDateOfReferenceContract(long beforeDate, long plpdID) throws ServerArchipelException;

	FreeOfChargeAdjustment getFreeOfChargeAdjustment(int adjustmentType, long plpdID, long fcaID) throws ServerArchipelException;

	boolean existsFreeOfChargeAdjustmentType1or4(long adjustmentDate, long plpdID) throws ServerArchipelException;

	/**
	 * Approve and reject both take a List<RouteTransaction>.
	 */
	void approveRouteTransactions(List<RouteTransaction> routeTransactions) throws ServerArchipelException;

	Contract getPrimaryContract(long secondaryId) throws ServerArchipelException;

	boolean existCustomersLinkedToContract(long contractId) throws ServerArchipelException;

	void rejectRouteTransactions(List<RouteTransaction> routeTransactions) throws ServerArchipelException;

	void actionsAfterCreateFromDialog(FreeOfChargeAdjustment fca) throws ServerArchipelException;

	ArrayList<ContractDTO> getSecondaryContractsPerContract(SelectionCriteria sc) throws ServerArchipelException;

	void storeContractComponents(PersistentObject component) throws ServerArchipelException;

	void storeContractBillingComments(ContractBillingComments component) throws ServerArchipelException;

	/**
	 * The reason, competitor and new termination date are longs, followed by one boolean.
	 */
	void terminateContract(CallbackObject pl, Contract contract, long lostReasonCodeID, long lostCompetitorID, long newTerminationDateLong, boolean shouldTerminateComponents) throws ServerArchipelException;

	/**
	 * Takes an int newDuration alongside three long dates.
	 */
	void extendContract(CallbackObject pl, Contract contract, long contractEndDate, int newDuration, long newEndDateLong, long renegotiatedDateLong) throws ServerArchipelException;

	void createContractComponents(PersistentObject component) throws ServerArchipelException;

	ArrayList<DTOContractPOMonitor> getCollectionForContractPOMonitor(SelectionCriteria sc) throws ServerArchipelException;

	ArrayList<DTOContractPurchaseOrderUsage> getCollectionForContractPurchaseOrderUsage(long contractPurchaseOrderID) throws ServerArchipelException;

	/**
	 * Its keys are DTOContractPONumber, so lookups rely on that class's equals and hashCode.
	 * invoiceNumber is a String here, but a long in getAllCPOsLinkedToInvoiceIncludingBlank.
	 */
	void changeContractPO(HashMap<DTOContractPONumber, DTOContractPONumber> contractPoList, long invoiceHeaderID, String invoiceNumber, String parentDialog) throws ServerArchipelException;

	ArrayList<DTOContractPONumber> getAllCPOsLinkedToInvoiceIncludingBlank(long invoiceHeaderID, long customerID, long invoiceNumber, long lInvoiceDate) throws ServerArchipelException;

	boolean isContractUsingSurchargePricing(long customerID) throws ServerArchipelException;

	boolean isContractAllowNonContractProducts(long customerID) throws ServerArchipelException;

	boolean isContractNotAllowNonContractEmbTemp(long customerID) throws ServerArchipelException;

	boolean isContractNotAllowNonContractWearerFunc(long customerID) throws ServerArchipelException;

	ArrayList<ContractProductBrand> getAvailableContractProductsForBrand(long contractID, long brandID) throws ServerArchipelException;

	ArrayList<ContractProductBrand> getSelectedContractProductsForBrand(long brandID) throws ServerArchipelException;

	ArrayList<ContractCustomerBrand> getSelectedContractCustomersForBrand(long brandID) throws ServerArchipelException;

	ArrayList<ContractCustomerBrand> getAvailableContractCustomersForBrand(long contractID, long brandID) throws ServerArchipelException;

	ArrayList<ContractCustomerQM> getAvailableContractCustomersForQM(long contractID, long brandID) throws ServerArchipelException;

	boolean existCustomersUsingBrand(long brandID) throws ServerArchipelException;

	boolean checkIfCustomerProductsAreInThisBrandOrBrandLess(long customerID, long contractID, List<Long> contractProductIDs) throws ServerArchipelException;

	boolean checkIfCustomersHavePLPCForThisContractProduct(ContractProductBrand contractProductBrand, List<Long> contractCustomersIDs) throws ServerArchipelException;

	boolean customerHasBrandedContract(long customerID) throws ServerArchipelException;

	void storeContractComponentsForEmblemTemplates(long contractID, boolean allowNonContractEmbTemp) throws ServerArchipelException;

	int getCompliancyAttributeRuleForContractEmblemTemplate(long contractID) throws ServerArchipelException;

	ArrayList<ContractEmbTemp> getAvailableContractEmblemTemplates(long contractID) throws ServerArchipelException;

	void storeContractComponentsForWearerFunctions(long contractID, boolean allowNonContractWearerFunction) throws ServerArchipelException;

	int getCompliancyAttributeRuleForContractWearerFunction(long contractID) throws ServerArchipelException;

	ArrayList<Product> getAvailableMerchandiseGarmentsForContract(long contractID) throws ServerArchipelException;

	ArrayList<FinishingMethod> getAvailableFinishingMethodsForContractProduct(long contractID, long productID) throws ServerArchipelException;

	ArrayList<ContractWearerFunction> getAvailableContractWearerFunctions(long contractID) throws ServerArchipelException;

	boolean isInvoiceCommentFromContractAndIsEnforced(long customerId) throws ServerArchipelException;

	boolean isStatementCommentFromContractAndIsEnforced(long customerId) throws ServerArchipelException;

	ArrayList<ContractBrand> getContractBrandsForContract(long contractID) throws ServerArchipelException;

	ArrayList<ContractEmbTempBrand> getAvailableContractEmblemTemplatesForBrand(long contractID, long brandID) throws ServerArchipelException;

	ArrayList<ContractWearerFuncBrand> getAvailableContractWearerFunctionsForBrand(long contractID, long brandID) throws ServerArchipelException;

	/**
	 * The List<DTOContractCustomerForQuantityControl> returned here is the list type that the
	 * create and store calls below take with a ContractComponentQtyCtrl.
	 */
	List<DTOContractCustomerForQuantityControl> getContractCustomersForQuantityControl(long contractID) throws ServerArchipelException;

	boolean hasAccessForUserGroup(long gpl_id, long userGrpId) throws ServerArchipelException;

	void createContractComponentsForQuantityControl(ContractComponentQtyCtrl contractComponentQtyCtrl, List<DTOContractCustomerForQuantityControl> contractCustomersForQuantityControl) throws ServerArchipelException;

	void storeContractComponentsForQuantityControl(ContractComponentQtyCtrl contractComponentQtyCtrl, List<DTOContractCustomerForQuantityControl> contractCustomersForQuantityControl) throws ServerArchipelException;

	/**
	 * Returns a boolean computed from the product key and an int required value.
	 */
	boolean getQtyControl(long customerID, long productID, long sizeDefinitionID, long finishigMethodID, int requiredQtyControlInt) throws ServerArchipelException;

	boolean getConsumptionPointQtyControl(long customerID) throws ServerArchipelException;

	void updateEmblemTemplateGroupForCompliancy(long customerID, long contractID) throws ServerArchipelException;

	/**
	 * Headers come as ArrayList<DTOEDI_I_ContractPOHeader>. Fetching lines and deleting both take
	 * the order number as a String, the same type as EDI_I_ContractPO's uspsOrderNumber.
	 */
	ArrayList<DTOEDI_I_ContractPOHeader> getContractPOsAwaitingImport() throws ServerArchipelException;

	ArrayList<DTOEDI_I_ContractPOLine> getContractPOLinesAwaitingImport(String uspsOrderNumber) throws ServerArchipelException;

	void deleteEDI_I_ContractPO(String uspsOrderNumber) throws ServerArchipelException;

	boolean isContractProductBrandless(long contractID, long productID, long finishingMethodID) throws ServerArchipelException;

	ContractComponentQtyCtrl getContractComponentQtyControl(long contractID) throws ServerArchipelException;

	boolean hasDefaultPriceForSelectedCurrency(int priceType, long currencyID) throws ServerArchipelException;

	/**
	 * Returns an int, while the neighbouring contract product flags return boolean.
	 */
	int getAllowReturnToStockForContractProduct(long contractProductID) throws ServerArchipelException;

	boolean getGarmentLossForContractProduct(long contractProductID) throws ServerArchipelException;

	boolean getGarmentMaintenanceForContractProduct(long contractProductID) throws ServerArchipelException;

	boolean getMBYOForContractProduct(long contractProductID) throws ServerArchipelException;

	boolean isMerchandiseBuyoutCharge(long customerID) throws ServerArchipelException;

	void updateCompliancyRuleForEmblemTemplates(long contractID, int compliancyRule) throws ServerArchipelException;

	void updateCompliancyRuleForWearerFunctions(long contractID, int compliancyRule) throws ServerArchipelException;

	boolean existCustomersUsingQM(long brandID) throws ServerArchipelException;

	/**
	 * Takes Contract and Product objects, whereas getRentProductPricePerCustomer takes two longs.
	 * Both return double.
	 */
	double getRentProductPricePerContract(Contract contract, Product product, long finishingMethodID) throws ServerArchipelException;

	/**
	 * Takes an int tab number and a qmGID along with the contract product id, and returns
	 * ArrayList<StandardDeliveryLine>.
	 */
	ArrayList<StandardDeliveryLine> getAllStandardDeliveryLinesForContractProduct(long contractProductID, int tabNo, long qmGID) throws ServerArchipelException;
}
