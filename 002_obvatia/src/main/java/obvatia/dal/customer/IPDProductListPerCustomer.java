/*
 * Declares the queries and updates that persistence of ProductListPerCustomer rows offers beyond
 * the generic IPersistenceDelegate contract. Many methods are keyed by customer, product, size
 * definition and finishing method IDs, often with a java.sql.Date reference date. Several names
 * come as families of overloads, where each longer form appends flags such as billingMethod,
 * acceptNextRow, acceptEndedRow or anyFinishingMethod. Many results are raw ArrayList, so element
 * types are fixed only by the implementation and callers must cast. Every method declares
 * ServerArchipelException.
 */
package obvatia.dal.customer;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.contract.Competitor;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Persistence of product list per customer rows.
 */
public interface IPDProductListPerCustomer extends IPersistenceDelegate<ProductListPerCustomer> {

	/**
	 * The result is a raw ArrayList. Besides the IDs and date it takes two boolean filters
	 * (onlyCleanCount, onlyCodedUniquely), the business unit ID and a plpc ID.
	 */
	public ArrayList getCollectionForSoilCount(long distributionPointId, long customerId, Date date, long productID, boolean onlyCleanCount, long currentBusinessUnitID, boolean onlyCodedUniquely, long plpcID) throws ServerArchipelException;

	/**
	 * Named like a predicate but declared to return a ProductListPerCustomer, not a boolean.
	 * Callers receive a row object, not a yes/no answer.
	 */
	public ProductListPerCustomer isInProductListPerCustomer(long pLPCID, long custID, long prodID, long sizeID, long fMID, Date dateQuit) throws ServerArchipelException;

	/**
	 * The onlyNotReturned flag is the only non-key argument besides the reference date. The count
	 * comes back as a primitive int.
	 */
	public int getCirculatingInventory(long custID, long distributionPointID, Date referenceDate, long productID, long sizeDefinitionID, long finishingMethodID, boolean onlyNotReturned) throws ServerArchipelException;

	public boolean existsAnotherFinMethodForInvWashBasedOnSoil(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date dateActive, Date dateInactive, long plpcID) throws ServerArchipelException;

	/**
	 * Eleven parameters. onlyActive is a Boolean wrapper and so can be passed as null, unlike
	 * every other flag here, which is a primitive boolean. The allowed merchandize types and
	 * billing methods are raw ArrayLists.
	 */
	public ArrayList getAllProductListPerCustomer(long customerID, long businessUnitID, long invoiceBusinessUnitID, long internalProcessingBUID, Boolean onlyActive, ArrayList allowedMerchandizeTypes, ArrayList allowedBillingMethods, String uniquePoolProducts, boolean replaceSizeStartWithRealSizes, boolean loadProcessingBU, boolean useCogAllowedOnlyPLPCExt) throws ServerArchipelException;

	public int getBundleSize(long customerID, long productID, long sizeID, long finMethID) throws ServerArchipelException;

	public int getDelayedEvenExchangeFromPLCP(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	public long getFinishingMethodForProductSizeFM(long customerID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException;

	public int getFixedRentQuantity(Date date, long customerID, long productID, long sizeID, long finMethodID, boolean checkAlsoForDate) throws ServerArchipelException;

	public ArrayList getProdContractSizesInPriceListPerCustomer(long customerID, long productID, long filterForPriceListPerCustomer_CustomerID, long filterForPriceListPerCustomer_FinMethodID) throws ServerArchipelException;

	/**
	 * getProductListPerCustomer has eight overloads. From the five-parameter form up, each longer
	 * overload appends billingMethod, acceptNextRow, acceptEndedRow, anyFinishingMethod,
	 * withDeliveryDays and withBusinessUnits in that order. This is the eight-parameter form; its
	 * IDs are named for a destination product, size star and destination finishing method, but
	 * they have the same types as the other forms.
	 */
	public ProductListPerCustomer getProductListPerCustomer(Date referenceDate, long custID, long destinationProductID, long sizeStarID, long destFmID, int billingMethod, boolean acceptNextRow, boolean acceptEndedRow) throws ServerArchipelException;

	/**
	 * This is the shortest of the forms keyed by product, size and finishing method. It takes no
	 * billing method and no flags.
	 */
	public ProductListPerCustomer getProductListPerCustomer(Date mountingDate, long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	/**
	 * Nine-parameter form: it adds anyFinishingMethod after the acceptNextRow and acceptEndedRow
	 * flags.
	 */
	public ProductListPerCustomer getProductListPerCustomer(Date referenceDate, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, int billingMethod, boolean acceptNextRow, boolean acceptEndedRow, boolean anyFinishingMethod) throws ServerArchipelException;

	/**
	 * Ten-parameter form: it adds withDeliveryDays after anyFinishingMethod.
	 */
	public ProductListPerCustomer getProductListPerCustomer(Date date, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, int billingMethod, boolean acceptNextRow, boolean acceptEndedRow, boolean anyFinishingMethod, boolean withDeliveryDays) throws ServerArchipelException;

	public ProductListPerCustomer getProductListPerCustomerForIssue(Date date, long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	public ProductListPerCustomer getProductListPerCustomerForResValue(Date date, long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	public boolean isProductInActiveSeasonChargedWashings(Date date, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, int weekNo) throws ServerArchipelException;

	/**
	 * billingMethod is placed before the size and finishing method IDs here, whereas
	 * getProductListPerCustomer takes it after them. Passing arguments positionally between the
	 * two needs care.
	 */
	public ProductListPerCustomer getFirstActiveProductListPerCustomer(long custID, long productID, int billingMethod, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	public ProductListPerCustomer getPLPCRentBU(long customerID, long productID, long sizeID, long finishingmethodID, Date date) throws ServerArchipelException;

	/**
	 * Same as the five-parameter form, with a routeDate added last.
	 */
	public ProductListPerCustomer getFirstActiveProductListPerCustomer(long custID, long pID, int billingMethod, long sID, long fID, Date routeDate) throws ServerArchipelException;

	/**
	 * Returns a StringBuffer rather than a String, so callers receive a mutable buffer they can
	 * append to.
	 */
	public StringBuffer getPDAContractCustomer(long customerID, long customerNumber, long routeControlID, Date drivingDate, int value, long id6, boolean flag) throws ServerArchipelException;

	public int getPLPCBillingMethod(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	public void updateMinQtyInProductListPerCustomer(long customerID, long productID, long sizeID, long finMethodID, int qty, Date deliveryDate) throws ServerArchipelException;

	public ProductListPerCustomer getAdditionalInfoForSoilTicket(long productID, long sizeDefinitionID, long finishingMethodID, long customerID) throws ServerArchipelException;

	public ArrayList getCollectionForProductConversion(long custID, long sourceProductID, long sizeDefinitionID, long finishingMethodID, Date startDate) throws ServerArchipelException;

	public ArrayList getPrices(long productListPerCustomerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date) throws ServerArchipelException;

	public int getPLPCChargeWashOnlyForCog(Date date, long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	public boolean isSterilizationRequired(long customerID, long productID, long sizeID, long finishingMethodID, boolean includeProduct) throws ServerArchipelException;

	public ProductListPerCustomer getOldProductListPerCustomer(Date deliveryDate, long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	/**
	 * Takes java.util.Date, unlike the java.sql.Date used by most methods here. Because
	 * java.sql.Date extends java.util.Date, either kind can be passed.
	 */
	public boolean isPLPCCodeUniquely(java.util.Date desiredMountingDate, long custID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	public boolean getPLPCCustomerRelated(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	public ProductListPerCustomer getProductListPerCustomerLoadInfo(Date deliveryDate, long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	public boolean hasWashPrice(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	/**
	 * Overload of the four-ID getDelayedEvenExchangeFromPLCP that appends acceptNextRow.
	 */
	public int getDelayedEvenExchangeFromPLCP(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, boolean acceptNextRow) throws ServerArchipelException;

	public ProductListPerCustomer getPLPCForPNGeneration(Date deliveryDate, long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	public ProductListPerCustomer getProductListPerCustomerBasicInfo(Date today, long customerId, long productID, long sizeDefinitionID, long finishingMethodID, boolean acceptNextRow) throws ServerArchipelException;

	/**
	 * Six-parameter form: the five-parameter lookup plus billingMethod.
	 */
	public ProductListPerCustomer getProductListPerCustomer(Date referenceDate, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, int billingMethod) throws ServerArchipelException;

	/**
	 * Seven-parameter form: it adds acceptNextRow after billingMethod.
	 */
	public ProductListPerCustomer getProductListPerCustomer(Date cDate, long customerID, long productID, long sizeDefinitionID, long finMethID, int billingMethod, boolean acceptNextRow) throws ServerArchipelException;

	/**
	 * Longest overload, with eleven parameters: the ten-parameter form plus withBusinessUnits.
	 */
	public ProductListPerCustomer getProductListPerCustomer(Date referenceDate, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, int billingMethod, boolean acceptNextRow, boolean acceptEndedRow, boolean anyFinishingMethod, boolean withDeliveryDays, boolean withBusinessUnits) throws ServerArchipelException;

	public long getResidualValueSchemeID(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	/**
	 * The date parameter is a java.util.Date named arg, so a java.sql.Date is also accepted. The
	 * int result is the only signal of the check's outcome.
	 */
	public int checkImpProductAssignPLPC(long custID, long prodID, long finID, java.util.Date arg) throws ServerArchipelException;

	/**
	 * Takes a ProxyCallbackProgressListener and a customer number range, from minCustomerNumber to
	 * maxCustomerNumber. Returns a long.
	 */
	public long createReportParamsForCustomerPrices(ProxyCallbackProgressListener proxyPL, Date forDate, long minCustomerNumber, long maxCustomerNumber, long buID) throws ServerArchipelException;

	/**
	 * plpcToBeSkipped is an int, while the other identifiers are long. excludeTM3 and addRQA are
	 * plain boolean switches.
	 */
	public ArrayList<ProductListPerCustomer> getAllActiveProductListPerCustomerPerDate(long customer_id, Date date, long businessunit_id, long distributionpoint_id, boolean excludeTM3, int plpcToBeSkipped, boolean addRQA) throws ServerArchipelException;

	public long getPLPCFinishingMethod(long customerID, long productID, long sizeID) throws ServerArchipelException;

	public boolean isEANNumberUnique(long customerID, long plpcID, long eanNumber) throws ServerArchipelException;

	public ArrayList loadDeliveryDaysPerDeliveryScheme(long plpcID, long dsID, long customerID) throws ServerArchipelException;

	/**
	 * Spelled extsts as it stands. This overload adds a product size ID to the two-ID form below.
	 */
	public boolean extstsProductListPerCustomer(long customerID, long productID, long productSizeID) throws ServerArchipelException;

	/**
	 * Takes a Map<Long,ProductSize>, keyed by a Long, alongside the IDs and the date. The result
	 * is a raw ArrayList.
	 */
	public ArrayList getProdContractSizeCollection(long custID, long prodID, boolean sizePerConvertedPlpc, long fmID, Date date, Map<Long,ProductSize> productSizesMap) throws ServerArchipelException;

	public ProductListPerCustomer getPLPCWithFirstFinishingMethod(long custID, long pID, long sID) throws ServerArchipelException;

	public ProductListPerCustomer getProductListPerCustomerWithMaxImageCare(Date referenceDate, long customerID, long productID, long sizeDefinitionID, boolean acceptNextRow, boolean acceptEndedRow) throws ServerArchipelException;

	public int getPLPCBillingMethodForSizeStar(long customerID, long productID, long finishingMethodID) throws ServerArchipelException;

	public Date getStartDateForNextActivePlpc(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date referenceDate) throws ServerArchipelException;

	public void updateRentBUFromPLPC(long id, long id2, long id3) throws ServerArchipelException;

	public boolean existsPLPCWithDeeSchemeDelivery(long customerID, long deliverySchemeID) throws ServerArchipelException;

	public ArrayList getAllProductsPerCustomer(long customerID, long languageID, boolean onlyActive, boolean budgetRelevant) throws ServerArchipelException;

	public StringBuffer getPDAContractProducts(long plantID, Timestamp timestamp, long languageID, boolean flag) throws ServerArchipelException;

	public ArrayList getPLPCForInitialUpload(long customerID, long plantLanguageID) throws ServerArchipelException;

	public ArrayList getPLPCSizesForInitialUpload(long customerID, long productID) throws ServerArchipelException;

	public ArrayList getPLPCWithoutOtherBillingDay(long customerID, long dayID) throws ServerArchipelException;

	public ArrayList getPLPCWithoutOtherBillingDays(long customerID, long deliverySchemeID) throws ServerArchipelException;

	/**
	 * Shortest getProductListPerCustomer overload: date, customer and product only, with no size
	 * or finishing method.
	 */
	public ProductListPerCustomer getProductListPerCustomer(Date referenceDate, long custID, long prodID) throws ServerArchipelException;

	public void updateDeeDeliveryScheme(long plpcID, long deliverySchemeID) throws ServerArchipelException;

	/**
	 * Two-ID overload of extstsProductListPerCustomer, without the product size ID.
	 */
	public boolean extstsProductListPerCustomer(long customerID, long productID) throws ServerArchipelException;

	public long getExistingStandardProduct(long customerID, long productID) throws ServerArchipelException;

	public List<ProductListPerCustomer> getPLPCsForInactivateCustomerWithMBYO(long customerID, long activityID, Date inactiveDate) throws ServerArchipelException;

	/**
	 * Returns nothing. Progress is reported through the ProxyCallbackProgressListener argument,
	 * and the GainLostReason and Competitor objects are passed in whole, not by ID.
	 */
	public void setProductListPerCustomerInactive(ProxyCallbackProgressListener proxyPL, long customerID, long activityID, Date inactiveDate, GainLostReason lostReason, Competitor competitor) throws ServerArchipelException;

	public long getSingleNotStandardProductFinishingMethod(long customerID, long productID) throws ServerArchipelException;

	public long getStandardFinishingMethodForCustomer(long customerID, long productID) throws ServerArchipelException;

	/**
	 * plpcSizeDefList is a raw ArrayList, while the result is typed as List<SizeDefinition>.
	 */
	public List<SizeDefinition> getConvertedPlpcSizeList(long custID, long prodID, ArrayList plpcSizeDefList) throws ServerArchipelException;

	public long getFirstFinishingMethodForProduct(long customerID, long productID, Date date, int billingMethod, boolean acceptNextRow) throws ServerArchipelException;

	public void copyPLPCFromPriceList(long customerID, long generalPriceListID, Date startDate) throws ServerArchipelException;

	public ArrayList getAllProductsForASCIIOrderForm(long customerID, long plantLanguageID) throws ServerArchipelException;

	public ProductListPerCustomer getPLPCForSpecialScanProduct(long customerID, long productID) throws ServerArchipelException;

	/**
	 * Three-parameter overload of getAllActiveProductListPerCustomerPerDate. It takes a process
	 * business unit ID in place of the seven-parameter form's business unit, distribution point
	 * and flags.
	 */
	public ArrayList<ProductListPerCustomer> getAllActiveProductListPerCustomerPerDate(long customerID, Date deliveryDate, long processBUID) throws ServerArchipelException;

	public String getSortAddressForPlpcIdAndPlantId(long plpcID, long plantID) throws ServerArchipelException;

	/**
	 * Differs from getCollection by adding a date and withDeliveryDays and by returning a raw
	 * ArrayList instead of ArrayList<ProductListPerCustomer>.
	 */
	public ArrayList dynamicGetCollection(SelectionCriteria sc, long customerID, boolean onlyActive, boolean loadPrices, boolean loadRentalQuantity, boolean loadFixedQuantity, Date date, boolean withDeliveryDays) throws ServerArchipelException;

	public ProductListPerCustomer existsConvertedPlpc(long plpcId) throws ServerArchipelException;

	public ArrayList getActivePLPCForCustomer(long customerID) throws ServerArchipelException;

	public ArrayList getAllOtherPLPCs(long plpcID, SelectionCriteria sc) throws ServerArchipelException;

	public ArrayList<ProductListPerCustomer> getCollection(SelectionCriteria selectionCriteria, long customerID, boolean onlyActive, boolean loadPrices, boolean loadRentalQuantity, boolean loadFixedQuantity) throws ServerArchipelException;

	public String getContractCodeForPLPC(long plpcID) throws ServerArchipelException;

	public ProductListPerCustomer getPLPCbelongingToRAT(long routeTransactionID) throws ServerArchipelException;

	public ProductListPerCustomer getProductListPerCustomerForLA(long customerID, ProductListPerDistributionPoint plpd) throws ServerArchipelException;

	public long getSeasonTypeID(long plpcID) throws ServerArchipelException;

	public boolean isMerchandiseBuyoutCharge(long customerID) throws ServerArchipelException;

	public boolean isPLPCUniqueCoded(long custID) throws ServerArchipelException;

	public void removeStandardFromProduct(long standardPLPCID) throws ServerArchipelException;

	public ArrayList<String> runCheckPriceListPerCustomer(long fromCustomerID, Customer destinationCustomer, Date currentDate) throws ServerArchipelException;

	public StandardDeliveryLine getMinFrequencyPerPLPC(long plpcID, Date drivingDate) throws ServerArchipelException;

	public void updateStandardForProduct(long nonStandardFMID) throws ServerArchipelException;

	public ArrayList getPLPCToInvoice(Customer customer, Date invoiceDate, long plantLanguageID) throws ServerArchipelException;

	public ArrayList getPLPCForLossChargesToInvoice(Customer customer, Date invoiceDate, long plantLanguageID) throws ServerArchipelException;

	public ProductListPerCustomer loadPLPCminInfo(long oldPlpcID) throws ServerArchipelException;

	/**
	 * Overload of getPLPCChargeWashOnlyForCog keyed by one plpc ID instead of a date plus the
	 * customer, product, size and finishing method IDs.
	 */
	public int getPLPCChargeWashOnlyForCog(long productListPerCustomerID) throws ServerArchipelException;

	public ArrayList getPLPCForGDABSStandardInitialUpload(long customerID) throws ServerArchipelException;

	public ProductListPerCustomer getProductListPerCustomerForGD(long number, String productCode, String sizeCode) throws ServerArchipelException;

	public ArrayList getProductListsForExportToIndaut(long plantID) throws ServerArchipelException;

	public void updatePLPCPreWashFromCustomer(long customerID, int allowPreWash) throws ServerArchipelException;

	public void updateImageCare(long customerID, int garmentInsurance) throws ServerArchipelException;

	public void updatePLPCPreWashFromProduct(long productID, boolean onlyActive, int allowPreWash) throws ServerArchipelException;

	public int getSpecificPutUpTypeByPLPC(ProductListPerCustomer plpc, long productID) throws ServerArchipelException;

	public String getPLPCDescriptionForInitialUpload(long customerID, String productCode, String sizeCode) throws ServerArchipelException;

	public int getNumberWashesSpecialTreatment(long id) throws ServerArchipelException;

	public int checkActivityNotDefinedForCopyPLPC(Customer destinationCustomer, ProductListPerCustomer plpc) throws ServerArchipelException;

	public int checkCustomerActivityExistForCopyPLPC(Customer destinationCustomer, ProductListPerCustomer plpc) throws ServerArchipelException;

	public void checkLifespan(ProductListPerCustomer productListPerCustomer) throws ServerArchipelException;

	public int checkProductAlreadyDefinedFMForCopyPLPC(Customer destinationCustomer, ProductListPerCustomer plpc) throws ServerArchipelException;

	public int checkProductAlreadyDefinedForCopyPLPC(Customer destinationCustomer, ProductListPerCustomer plpc) throws ServerArchipelException;

	public String checkProductGroupNotDefinedForCopyPLPC(Customer destinationCustomer, ProductListPerCustomer plpc) throws ServerArchipelException;

	public void disableSoilCountPerProduct(PlantProcess plantProcess) throws ServerArchipelException;

	/**
	 * existsProductListPerCustomer has four overloads, all returning int. They successively append
	 * anyFinishingMethod, withSizeStar and a deliveryDate.
	 */
	public int existsProductListPerCustomer(ProductListPerCustomer plpc) throws ServerArchipelException;

	public int existsProductListPerCustomer(ProductListPerCustomer plpc, boolean anyFinishingMethod) throws ServerArchipelException;

	public int existsProductListPerCustomer(ProductListPerCustomer plpc, boolean anyFinishingMethod, boolean withSizeStar) throws ServerArchipelException;

	public ProductListPerCustomer getAllPricesForPlpc(ProductListPerCustomer plpc, Date currentDate, int deliveryFrequency) throws ServerArchipelException;

	public ArrayList getPLPCDeliveryHistory(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Only method in this interface that takes no arguments.
	 */
	public long getSpecialSizeID() throws ServerArchipelException;

	public void updateChargeExcess(int chargeExcess, ArrayList plpcIDs) throws ServerArchipelException;

	public void updatePLPCForChargeRentOnStock(ProductListPerCustomer productListPerCustomer) throws ServerArchipelException;

	public int getNumberOfDependentRecords(ProductListPerCustomer productListPerCustomer, int value) throws ServerArchipelException;

	public void checkAndProcessForMBYO(ProductListPerCustomer plpcOld) throws ServerArchipelException;

	public ArrayList getSoilPLPC(Customer customer, Date invoiceDate) throws ServerArchipelException;

	public int existsProductListPerCustomer(ProductListPerCustomer plpcForDVCheck, boolean anyFinishingMethod, boolean withSizeStar, Date deliveryDate) throws ServerArchipelException;

	public ProductListPerCustomer getProductListPerCustomerForUniqueItem(Date referenceDate, UniqueItem uniqueItem, int billingMethod, boolean acceptNextRow, boolean acceptEndedRow) throws ServerArchipelException;

	/**
	 * getPLPCToInvoice has five overloads. The three-parameter form takes one invoiceDate. This
	 * one and the longer ones take a start and end date plus an invoice business unit ID, then
	 * append onlyShouldInvoice and correctionsOnly.
	 */
	public ArrayList getPLPCToInvoice(Customer customer, Date startDate, Date endDate, long plantLanguageID, long invoiceBUID) throws ServerArchipelException;

	public ArrayList getPLPCToInvoice(Customer customer, Date startDate, Date endDate, long plantLanguageID, long invoiceBUID, boolean onlyShouldInvoice) throws ServerArchipelException;

	public ArrayList getPLPCToInvoice(Customer customer, Date startDate, Date endDate, long plantLanguageID, long invoiceBUID, boolean onlyShouldInvoice, boolean correctionsOnly) throws ServerArchipelException;

	/**
	 * Nine-parameter form: it inserts a CustomerActivities list and a periodEndDate before
	 * correctionsOnly, so correctionsOnly moves from seventh to ninth position.
	 */
	public ArrayList getPLPCToInvoice(Customer customer, Date startDate, Date endDate, long plantLanguageID, long invoiceBUID, boolean onlyShouldInvoice, ArrayList<CustomerActivities> customerActivities, Date periodEndDate, boolean correctionsOnly) throws ServerArchipelException;

	/**
	 * Overload of getPLPCForLossChargesToInvoice that appends a list of CustomerActivities.
	 */
	public ArrayList getPLPCForLossChargesToInvoice(Customer customer, Date invoiceDate, long plantLanguageID, ArrayList<CustomerActivities> customerActivities) throws ServerArchipelException;

	/**
	 * Only method in this interface that receives a java.sql.Connection from the caller, together
	 * with the plpc ID and the four product keys.
	 */
	public ArrayList loadActiveDeliveryDays(Connection conn, long plpcID, Date date, long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	public boolean existMultipleProductDeliveryDays(long plpcID) throws ServerArchipelException;

	public boolean isProductConversionInThePastWeek(long productID, long customerID, Date date) throws ServerArchipelException;

	public boolean existProductConversionLines(long plpcID, Date date) throws ServerArchipelException;

	public ProductListPerCustomer retrieveProductConversionSourcePLPC(long plpcID, Date date) throws ServerArchipelException;
}
