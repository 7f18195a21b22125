package obvatia.dal.product;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.ors.ProductORPack;
import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.BundleProduct;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductModificationGroup;
import obvatia.bl.product.SubstituteSize;
import obvatia.bl.product.Supplier;
import obvatia.callback.CallbackObject;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.DTOCode;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.customer.DTOPlpcEmblemTemplateInfo;
import obvatia.dto.ga.GAProductDTO;
import obvatia.dto.id.ItemDispenseProductDTO;
import obvatia.dto.la.LAProductDTO;
import obvatia.dto.ra.ProductDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ITableRowHelper;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.OutputStreamWriter;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Persistence contract for product objects, implemented by PDProduct; database failures surface as ServerArchipelException.
 */
public interface IPDProduct extends IPersistenceDelegate<Product> {
    /**
     * Fills the given Product and returns nothing, so loaded data reaches the caller only through
     * obj.
     */
    public void loadProductDetails(Product obj, boolean loadPartiallySupplierProducts) throws ServerArchipelException;

    /**
     * Fills the referenced lookup objects and child collections of an already-read product.
     * References that may be null are guarded; the always-present ones are loaded directly.
     */
    public void loadProductDetails(Product obj, boolean loadPartiallySupplierProducts, boolean loadProductFinishingMethodCharge) throws ServerArchipelException;

    /**
     * One-argument form; the overload below adds a loadDetails flag.
     */
    public ArrayList<ProductModificationGroup> loadAllModificationGroups(long productID) throws ServerArchipelException;

    public ArrayList<ProductModificationGroup> loadAllModificationGroups(long productID, boolean loadDetails) throws ServerArchipelException;

    /**
     * Raw ArrayList, so element types are not checked at compile time.
     */
    public void storeAllModificationGroups(long productID, ArrayList allModificationGroups) throws ServerArchipelException;

    /**
     * Eleven positional arguments, several of them longs or ints in a row; swapping two ids or
     * codes compiles silently, so argument order must match exactly.
     */
    public ArrayList getCollectionForSearchField(CallbackObject pl, SelectionCriteria sc, long processedBUID, long customerID, long invoicedBUID, long productGroupID, int productType, int orderByCondition, ArrayList allowedTypesOfMerchandize, ArrayList allowedSoilMethods, boolean alsoNotExisting) throws ServerArchipelException;

    /**
     * Looks up a single product by exact code. When searchForNotExisting is true, a code that
     * exists only in PRODUCT_LINK yields a Product holding just the link id.
     */
    public Product loadProdForSearchField(String productCode, boolean searchForNotExisting) throws ServerArchipelException;

    /**
     * Loads every non-model product together with up to ten turnover groups each, all in one
     * joined query. The rows are ordered by product code.
     */
    public ArrayList getAllProductsTurnoverGroups(SelectionCriteria sc) throws ServerArchipelException;

    /**
     * Same criteria plus a business unit id; the overload below adds a row helper.
     */
    public ArrayList getCollection(SelectionCriteria sc, long buID) throws ServerArchipelException;

    public ArrayList getCollection(SelectionCriteria sc, long buID, ITableRowHelper tableRowHelper) throws ServerArchipelException;

    /**
     * Returns all products related with a customer
     */
    public ArrayList getProductListPerCustomer(long customerID, long businessUnitID, long invoiceBusinessUnitID, boolean onlyActive, boolean checkCleanCount, Date deliveryDate) throws ServerArchipelException;

    /**
     * @see IPDProduct#getAllProductsPerCustomerForStock(long, long, boolean)
     */
    public ArrayList getAllProductsPerCustomerForStock(long businessUnitID, long customerID, boolean onlyActive) throws ServerArchipelException;

    /**
     * This method returns all the products that a distribution Point has.
     *
     *@param customerID contains the customer ID
     *@param distribPointID contains the distribution point ID
     *@param departmentID contains the department ID
     *@param deliveryDate must be passed so we can check which dates have a standarddelivery for the given delivery date
     *
     *@exception ServerArchipelException
     *@return ArrayList contains the products found per distribution point.
     */
    public ArrayList getAllProductsPerDistributionPoint(long customerID, long distribPointID, long departmentID, Date deliveryDate, boolean onlySER) throws ServerArchipelException;

    /**
     *{@inheritDoc}
     */
    public ArrayList getAllProductsPerDistributionPoint(long customerID, long distribPointID, long departmentID, Date deliveryDate, boolean onlySER, boolean isORPack) throws ServerArchipelException;

    /**
     * This method will return a list of products they are related with an specific treatment check scheme.
     * The products will return the basic values for code, descriptions, product group, fabric, washing process,
     * type of merchandise and supplier.
     * <br>If a selectionCriteria is passed a where clause that filters the data is created.
     *
     * @return Returns the list of products of the specific treatment check scheme.
     *
     * @param treatmentCheckSchemeID The ID of the treatment check scheme.
     * @param sc The selection criteria to filter the data that will be returned.
     *
     * @throws ServerArchipelException With the exception that come from the server.
     */
    public ArrayList getAllProductsPerTreatmentCheckScheme(long treatmentCheckSchemeID, SelectionCriteria sc) throws ServerArchipelException;

    /**
     * Four overloads follow. Their boolean flags are positional, and a misplaced flag still
     * compiles.
     */
    public BusinessUnit getInvoiceBusinessUnit(long customerID, long productID) throws ServerArchipelException;

    public BusinessUnit getInvoiceBusinessUnit(long customerID, long productID, boolean checkInternalBU) throws ServerArchipelException;

    /**
     * The two exclude flags sit side by side with the same type, so swapping them compiles.
     */
    public BusinessUnit getInvoiceBusinessUnit(long customerID, long productID, boolean excludeFilterForCurrentBUCustomerActivities, boolean excludeFilterForCurrentBUBusinessActivities) throws ServerArchipelException;

    /**
     * Here checkInternalBU comes after both exclude flags, while in the three-argument form it
     * directly follows productID.
     */
    public BusinessUnit getInvoiceBusinessUnit(long customerID, long productID, boolean excludeFilterForCurrentBUCustomerActivities, boolean excludeFilterForCurrentBUBusinessActivities, boolean checkInternalBU) throws ServerArchipelException;

    /**
     * processBusinessUnitId comes first, before customerID and productID, unlike the
     * getInvoiceBusinessUnit overloads.
     */
    public BusinessUnit getInternalProcessingBusinessUnitForProduct(long processBusinessUnitId, long customerID, long productID) throws ServerArchipelException;

    /** get the default BusinessUnit associated with this product */
    public BusinessUnit getProcessBusinessUnit(long customerID, long productID) throws ServerArchipelException;

    public Product getInfoProduct(long productID) throws ServerArchipelException;

    /**
     * Looked up by product id alone.
     */
    public TreatmentCheckScheme getTreatmentCheckScheme(long productID) throws ServerArchipelException;

    /**
     * The caller picks the table through tableName; the three ids identify the lines looked for.
     */
    public boolean checkForActiveLines(String tableName, long productID, long finishingMethodID, long sizeDefinitionID) throws ServerArchipelException;

    /**
     * Overloads differ by the second parameter's type alone: int billingMethod here, boolean
     * excludeConvertedPlpc below.
     */
    public ArrayList getMerchandiseGarmentsPerCustomer(long customerID, int billingMethod) throws ServerArchipelException;

    public ArrayList getMerchandiseGarmentsPerCustomer(long customerID, boolean excludeConvertedPlpc) throws ServerArchipelException;

    /**
     * excludeConvertedPlpc = true => exclude the product list per customer objects
     * 							that have been converted
     *
     * excludeConvertedPlpc = false => plpc that have been converted are also retrieved
     */
    public ArrayList getMerchandiseGarmentsPerCustomer(long customerID, int billingMethod, boolean excludeConvertedPlpc) throws ServerArchipelException;

    /**
     * The overload below adds excludeConvertedPlpc.
     */
    public ArrayList getMerchandiseGarmentsPerCustomerMinimalInfo(long customerID) throws ServerArchipelException;

    public ArrayList getMerchandiseGarmentsPerCustomerMinimalInfo(long customerID, boolean excludeConvertedPlpc) throws ServerArchipelException;

    /**
     * Like the minimal-info query, but a line outside its active date range is still returned when
     * a product conversion with status 1 has started for the source product and is linked to this
     * customer directly, through its debtor or through its master account.
     */
    public ArrayList getMerchandiseGarmentsPerCustomerForReplacement(long customerID) throws ServerArchipelException;

    /**
     * Returns web-orderable garments for a customer, optionally limited to one wearer function; -1
     * means no limit. The result has no duplicate products and is ordered by product ID.
     */
    public ArrayList getGarmentsForWEB(long customerID, long wearerFunctionID, long languageID) throws ServerArchipelException;

    /**
     * Returns null after the handler runs if the lookup fails, unless the handler itself throws.
     */
    public String getDescription(long parentID, long languageID) throws ServerArchipelException;

    /**
     * Same parameters as getDescription, for the link description.
     */
    public String getLinkDescription(long parentID, long languageID) throws ServerArchipelException;

    /**
     * Fills product for the given language and returns nothing.
     */
    public void loadInfoForPrintQueue(Product product, Language language) throws ServerArchipelException;

    public void createPgpcAndCustomerActivities(Product product, Customer customer) throws ServerArchipelException;

    /**
     * Φορτώνει όλα τα προϊόντα ειδών. Στα αποτελέσματα συμπεριλαμβάνονται
     * 1. Όλα τα Μοντέλα
     * 2. Όλα τα προϊόντα που ΔΕΝ αποτελούν μέρος κάποιου Μοντέλου
     *
     * @param customerID           Η ταυτότητα του πελάτη
     * @param poolItem             Αν ισχύει, θα διαβάσει μόνο προϊόντα ομαδικής χρέωσης
     * @param codeUniquely         Αν ισχύει, θα διαβάσει μόνο προϊόντα που έχουν κλείσει το κομμάτι με γραμμικό barcode
     * @param onlyCleanCount       Αν ισχύει, θα διαβάσει μόνο προϊόντα που χρεώνονται στο καθαρό
     * @param filterForSalesOnly   0: μόνο προϊόντα που δεν είναι Sales Only, 1: επιπλέον και όσα έχουν τρόπο χρέωσης 4, αλλιώς χωρίς φίλτρο
     * @return ArrayList<Product>: Συλλογή με όλα τα Προϊόντα
     */
    public ArrayList getGarmentsAndNonGarmentsPerCustomer(long customerID, boolean poolItem, boolean codeUniquely, boolean onlyCleanCount, int filterForSalesOnly) throws ServerArchipelException;

    /**
     * Φορτώνει τα προιόντα της Λίστας Προϊόντων του Πελάτη για το Σημείο Διανομής και την ημερομηνία παράδοσης
     */
    public ArrayList getGarmentsAndNonGarmentsPerCustomer(long customerID, boolean codeUniquely, boolean onlyCleanCount, long processingBusinessUnitId, long internalBusinessUnitId, long distrPointId, java.sql.Date delDate) throws ServerArchipelException;

    /**
     * Φορτώνει όλα τα προϊόντα ειδών. Στα αποτελέσματα συμπεριλαμβάνονται
     * 1. Όλα τα Μοντέλα
     * 2. Όλα τα προϊόντα που ΔΕΝ αποτελούν μέρος κάποιου Μοντέλου
     *
     * @param customerID           Η ταυτότητα του πελάτη
     * @param poolItem             Αν ισχύει, θα διαβάσει μόνο προϊόντα ομαδικής χρέωσης
     * @param codeUniquely         Αν ισχύει, θα διαβάσει μόνο προϊόντα που έχουν κλείσει το κομμάτι με γραμμικό barcode
     * @param onlyCleanCount       Αν ισχύει, θα διαβάσει μόνο προϊόντα που χρεώνονται στο καθαρό
     * @param filterForSalesOnly   0: μόνο προϊόντα που δεν είναι Sales Only, 1: επιπλέον και όσα έχουν τρόπο χρέωσης 4, αλλιώς χωρίς φίλτρο
     * @return ArrayList<Product>: Συλλογή με όλα τα Προϊόντα
     */
    public ArrayList getGarmentsAndNonGarmentsPerCustomer(long customerID, boolean codeUniquely, boolean onlyCleanCount, long processingBusinessUnitId, long internalBusinessUnitId) throws ServerArchipelException;

    /**
     * Φορτώνει όλα τα προϊόντα ειδών. Στα αποτελέσματα συμπεριλαμβάνονται
     * 1. Όλα τα Μοντέλα
     * 2. Όλα τα προϊόντα που ΔΕΝ αποτελούν μέρος κάποιου Μοντέλου
     *
     * @param customerID           Η ταυτότητα του πελάτη
     * @param poolItem             Αν ισχύει, θα διαβάσει μόνο προϊόντα ομαδικής χρέωσης
     * @param excludeGarments      Αν ισχύει, θα εξαιρέσει τα είδη από το αποτέλεσμα
     * @param codeUniquely         Αν ισχύει, θα διαβάσει μόνο προϊόντα που έχουν κλείσει το κομμάτι με γραμμικό barcode
     * @param onlyCleanCount       Αν ισχύει, θα διαβάσει μόνο προϊόντα που χρεώνονται στο καθαρό
     * @param filterForSalesOnly   0: μόνο προϊόντα που δεν είναι Sales Only, 1: επιπλέον και όσα έχουν τρόπο χρέωσης 4, αλλιώς χωρίς φίλτρο
     * @return ArrayList<Product>: Συλλογή με όλα τα Προϊόντα
     */
    public ArrayList getGarmentsAndNonGarmentsPerCustomer(long customerID, boolean poolItem, boolean codeUniquely, boolean onlyCleanCount, boolean excludeGarments, int filterForSalesOnly) throws ServerArchipelException;

    /**
     * Γυρνά τον Προμηθευτή ενός Προϊόντος
     * @param productID   Η ταυτότητα του προϊόντος
     * @return Supplier: Το αντικείμενο που φορτώθηκε
     */
    public Supplier getSupplierInfo(long productID) throws ServerArchipelException;

    /**
     * Φορτώνει το Supplier ID που έχει το προϊόν που δόθηκε.
     *
     * @param productID  Το ID του προϊόντος για το οποίο θα υπολογιστεί
     * @return το ID του Supplier ή αν δεν βρεθεί -1
     */
    public long getSupplierID(long productID) throws ServerArchipelException;

    /**
     * Φορτώνει το ID του Parent Product.
     *
     * @param productID  Το ID του προϊόντος για το οποίο θα υπολογιστεί
     * @return το ID του Parent Product ή αν δεν βρεθεί -1
     */
    public long getParentProductId(long productID) throws ServerArchipelException;

    /**
     * Determines if a product has some models
     * @param productID Product_Id
     * @return true if the product has models
     * @throws ServerArchipelException
     */
    public boolean hasModels(long productID) throws ServerArchipelException;

    /**
     * Determines if a product has some items in stock for this product
     * @param productID Product_Id
     * @throws ServerArchipelException
     */
    public boolean existItemsInStock(long productID) throws ServerArchipelException;

    /**
     * Determines if a product has some standard locations
     * @param productID Product_Id
     * @throws ServerArchipelException
     */
    public boolean existStandardLocations(long productID) throws ServerArchipelException;

    /**
     * Determines if passive stock is recorded for a product.
     * Returns true if the product's recordpassivestock flag is 'Y' and false otherwise
     *
     * @param productID Product_Id
     * @throws ServerArchipelException
     */
    public boolean isRecordPassiveStock(long productID) throws ServerArchipelException;

    /**
     * Checks if an EAN number is not used by any other product
     *
     * @param productID Product_Id of the product to leave out
     * @param eanNumber EAN number to check
     * @throws ServerArchipelException
     */
    public boolean isEANNumberUnique(long productID, long eanNumber) throws ServerArchipelException;

    /**
     * Get the fulfillment group of a product
     * @param productID product
     * @return the fulfillmentgroup id
     * @throws ServerArchipelException
     */
    public int getFulfillmentGroup(long productID) throws ServerArchipelException;

    /**
     * Get the type of merchandise
     * @param productID product
     * @return the type of merchandise id
     * @throws ServerArchipelException
     */
    public int getTypeOfMerchandise(long productID) throws ServerArchipelException;

    /**
     * Retrive products which can be part of a bundle product
     * Parameterized by shortdescription or product
     */
    public ArrayList<BundleProduct> getAllBundleProducts(long customerID, long productID, String shortDesc, boolean distinct) throws ServerArchipelException;

    /**
     * onlyAvailableStock restricts the result to substitutes with stock.
     */
    public ArrayList getAllSubstituteProducts(long productGroupID, long sizeID, boolean onlyAvailableStock) throws ServerArchipelException;

    /**
     *
     * Retrieve the list of all substitute sizes for specified size id, product id and the current business unit
     *
     * @param productID the determined product
     * @param sizeID the determined size
     * @param onlyAvailableStock Boolean
     * @return ArrayList of SubstituteSize
     */
    public ArrayList getAllSubstituteSizes(long productID, long sizeID, boolean onlyAvailableStock) throws ServerArchipelException;

    /**
     * Selected by location id.
     */
    public ArrayList getAllStockRoomProducts(long locationID) throws ServerArchipelException;

    /**
     * Fills prod for the given customer; nothing is returned.
     */
    public void loadProductDefined(Product prod, long customerID) throws ServerArchipelException;

    /**
     * Returns a count as a long.
     */
    public long getNoOfCustGDefTaxChangedForProduct(long productID, long newTaxID) throws ServerArchipelException;

    /**
     * dateRoute is a java.sql.Date, so no time of day is carried.
     */
    public ArrayList getAllProductListPerCustomerforPDAExport(long customer_id, long language_id, Date dateRoute) throws ServerArchipelException;

    /**
     * Same customer and route date as the export above, narrowed to one product.
     */
    public ArrayList getAllFinMethodPLPCForPDAExport(long customer_id, long prod_id, Date dateRoute) throws ServerArchipelException;

    /**
     * salesonly uses the same int codes as the overload that adds excludeGarments.
     */
    public ArrayList getGarmentsAndNonGarmentsForWorkOrder(long customerId, long distributionPoint_id, int salesonly) throws ServerArchipelException;

    /**
     * Loads the customer's model products, plus the parent products that have
     * no model product of the same merchandise type in the customer's list.
     * salesonly: 0 = rental only, 1 = sales only, anything else = no filter.
     */
    public ArrayList getGarmentsAndNonGarmentsForWorkOrder(long customerId, long distributionPoint_id, boolean excludeGarments, int salesonly) throws ServerArchipelException;

    /**
     * The legacy product code is a long in this contract.
     */
    public long getMaxLegacyProductCode() throws ServerArchipelException;

    public ArrayList getCollectionToExportForLeanLift(SelectionCriteria sc) throws ServerArchipelException;

    /**
     * Thirteen positional parameters, many of them Strings in a row (range bounds, separator,
     * message); a swap compiles silently.
     */
    public long writeExportWeekly(OutputStreamWriter osw, ProxyCallbackProgressListener proxyPL, Date startResultDate, Date endResultDate, String productGroupFrom, String productGroupTo, boolean productGroupDummy, String productFrom, String productTo, boolean productDummy, long sizeStar, String separator, String message) throws ServerArchipelException;

    /**
     * Both statements come from the caller; which one serves which query is fixed by the
     * implementation, so their order matters.
     */
    public ArrayList getPricesPerProduct(PreparedStatement ps1, PreparedStatement ps2, long productID) throws ServerArchipelException;

    /**
     * Loads the products for the Proteus export, together with their purchase prices.
     */
    public ArrayList getProductsForProteusExport(String minProductCode, String maxProductCode, int productsToExport, boolean onlyActive) throws ServerArchipelException;

    /**
     * Updates one product by id and returns nothing.
     */
    public void updateExportDate(long productID) throws ServerArchipelException;

    /**
     * Takes a language id only.
     */
    public ArrayList getProductsForExportToIndaut(long idLanguage) throws ServerArchipelException;

    /**
     * Criteria-based minimal load; returns a raw list.
     */
    public ArrayList getAllProductsMinimalInfo(SelectionCriteria sc) throws ServerArchipelException;

    /**
     * Get the garments for web list for the parameter customer
     */
    public ArrayList<Product> getGarmentsForWeb(long customerID, long languageID) throws ServerArchipelException;

    /**
     * Get all products of the customer with an active product list entry,
     * optionally restricted to a product group
     *
     * @param productGroupID
     *            product group, ignored if not greater than 0
     * @param customerID
     *            customer
     * @return the products, or null on error
     * @throws ServerArchipelException
     */
    public ArrayList getAllProductsPerProductGroupAndActivePLPC(long productGroupID, long customerID) throws ServerArchipelException;

    /**
     * Checks whether a finishing method size exists for the product and
     * finishing method
     *
     * @param productID,
     *            fmID long
     * @return true if exist, else false
     * @throws ServerArchipelException
     */
    public boolean existsFinMethodSize(long productID, long fmID) throws ServerArchipelException;

    /**
     * customerSelection and productCategory are int codes; startDate is a java.sql.Date.
     */
    public ArrayList refreshProductsForConversion(long customerID, int customerSelection, Date startDate, int productCategory) throws ServerArchipelException;

    /**
     * customerSelection comes last here but second in refreshProductsForConversion.
     */
    public List<DTOPlpcEmblemTemplateInfo> getAllEmblemTemplatesFromPlpcForProductConversion(long customerID, long productId, int customerSelection) throws ServerArchipelException;

    /**
     * Yes or no for one product id.
     */
    public boolean isUniquePoolItem(long productID) throws ServerArchipelException;

    public ArrayList<Product> getAllResidentialProductsForPwbWeb(long customerId, long webUserLanguageId) throws ServerArchipelException;

    /**
     * showOnlyAvailable limits the lot rows; the business unit id comes last.
     */
    public ArrayList getCollectionForProductLotNumber(long productID, String lotNumber, boolean showOnlyAvailable, long businessUnitID) throws ServerArchipelException;

    /**
     * receivedOrUsed: 1 reads the receive-in-stock history of the lot,
     * 2 reads the packs in which the lot was used.
     */
    public ArrayList getCollectionForProductLotNumberDetails(long businessUnitID, long productID, String lotNumber, long sizeDefinitionID, int receivedOrUsed) throws ServerArchipelException;

    /**
     * Same customer and language pair as getGarmentsForWeb.
     */
    public ArrayList<Product> getResidentialItemsForWeb(long customerID, long languageID) throws ServerArchipelException;

    /**
     * Returns an int; the variant for delivery variations is separate.
     */
    public int getPackingSequence(long productID) throws ServerArchipelException;

    public ArrayList getAllProductsForTouchScreenSearch(SelectionCriteria sc) throws ServerArchipelException;

    /**
     * Takes and returns a Product; callers should use the returned object.
     */
    public Product loadProdSizesAndProdFM(Product product) throws ServerArchipelException;

    public BusinessUnit getProcessingBUByProductGroup(long productID, long customerID) throws ServerArchipelException;

    /**
     * Adds a default business unit id to the two-argument form.
     */
    public BusinessUnit getProcessingBUByProductGroup(long productID, long customerID, long defaultBusinessUnitID) throws ServerArchipelException;

    public Product getProductFabricInfo(long productID, long languageID) throws ServerArchipelException;

    /**
     * Returns a QualityGrade object for one product.
     */
    public QualityGrade getGetDefaultSalesGrade(long productID) throws ServerArchipelException;

    /**
     * Customer ids are passed as a list; the language id applies to all of them.
     */
    public ArrayList<Product> getAllProductsFromDeliveryHistory(ArrayList<Long> customerIDs, long languageID) throws ServerArchipelException;

    public void updateTurnOverGroupsForProduct(Product p) throws ServerArchipelException;

    /**
     * Returns a language id as a long for a web user and customer pair.
     */
    public long determineLanguageTranslateDescriptionLA(long webUserID, long customerID) throws ServerArchipelException;

    /**
     * Same web user and customer pair as the language lookup above.
     */
    public ArrayList<LAProductDTO> getProductDataForLA(long webUserID, long customerID) throws ServerArchipelException;

    public ArrayList<obvatia.dto.ga.GAProductDTO> getProductDataForGA(long webUserID, long customerID) throws ServerArchipelException;

    /**
     * Three id lists of the same type are positional; swapping them compiles.
     */
    public List<ProductDTO> getAllProductsForRA(List<Long> customerIDList, List<Long> rsContractsProdIds, List<Long> packingNoteList) throws ServerArchipelException;

    public String getProductDescriptionForProduct(long productID) throws ServerArchipelException;

    public Product getProductMinimalInfo(long productID) throws ServerArchipelException;

    /**
     * Same argument shape as getAllProductsFromDeliveryHistory.
     */
    public ArrayList<Product> getAllProductsForWebReport(ArrayList<Long> customerIDs, long languageID) throws ServerArchipelException;

    public LAProductDTO getProductForLACustomerProduct(long laCustomerProductID) throws ServerArchipelException;

    /**
     * productIDs narrows the result to the listed products.
     */
    public ArrayList<Product> getAllActiveProducts(long customerId, long languageId, Date date, ArrayList<Long> productIDs) throws ServerArchipelException;

    public boolean isAlternativeSizeReservation(long productID) throws ServerArchipelException;

    /**
     * Selected by one aggregated supplier product id.
     */
    public List<Product> getAllProductsForProdSizeAggSupplProduct(long aggSupplierProductID) throws ServerArchipelException;

    /**
     * Separate from getPackingSequence; both return an int for one product.
     */
    public int getPackingSequenceForDeliveryVariations(long productID) throws ServerArchipelException;

    /**
     * Returns a String; six long ids and two adjacent booleans are positional, so a swapped
     * argument compiles. testRun is passed in by the caller.
     */
    public String convertProduct(long fromProductID, long fromSizeID, long intoProductID, long intoSizeID, long plantID, boolean includePriceLists, boolean testRun, long abslogProcessJobPartID) throws ServerArchipelException;

    public int getORPackContentsAllowed(long productID) throws ServerArchipelException;

    /**
     * Selected by supplier model id, alongside the product and product-size variants.
     */
    public List<Product> getAllProductsForProdSizeAggSupplModel(long supplierModelID) throws ServerArchipelException;

    public List<Product> getAllProductsForProdSizeAggSupplProductSize(long aggSupplierProductSizeID) throws ServerArchipelException;

    /**
     * Returns code DTOs, not Product objects.
     */
    public List<DTOCode> findAllProductsForProcessBuffer(long productGroupID, long plantID) throws ServerArchipelException;

    /**
     * Product ids come as a list with one language id.
     */
    public List<ItemDispenseProductDTO> getAllProducts(List<Long> productIds, long languageId) throws ServerArchipelException;

    public int getProductPackingGroup(long productID) throws ServerArchipelException;

    /**
     * Builds bundle products through the dynamic SQL helper so paging and counting from the
     * selection criteria apply. On SQLException the handler runs and the list built so far is
     * returned.
     */
    public ArrayList dynamicGetBundleProductsCollection(SelectionCriteria sc, long productID, String shortDesc, boolean distinct) throws ServerArchipelException;

    /**
     * Non-paged counterpart of the dynamic query above; returns a typed List.
     */
    public java.util.List<BundleProduct> getBundleProductsCollection(long productID, String shortDesc, boolean distinct) throws ServerArchipelException;

    /**
     * Customer-based version of the dynamic bundle query.
     */
    public ArrayList dynamicGetBundleProductsCollectionForCustomer(SelectionCriteria sc, long customerID, String shortDesc, boolean distinct) throws ServerArchipelException;

    /**
     * Non-paged counterpart of the customer-based dynamic query.
     */
    public java.util.List<BundleProduct> getBundleProductsCollectionForCustomer(long customerID, String shortDesc, boolean distinct) throws ServerArchipelException;

    /**
     * Returns a Product; use the returned object.
     */
    public Product loadPackType(Product product) throws ServerArchipelException;

    /**
     * Returned as an int code.
     */
    public int getMaterialMaintenanceProtection(long productID) throws ServerArchipelException;

    /**
     * Returns true if the product's CLEANROOMBATCHPAIRSCAN flag is 'Y'.
     */
    public boolean isProductScanCleanroomPair(long productID) throws ServerArchipelException;

    /**
     * Keyed by report run, customer and distribution point.
     */
    public boolean hasRecordsToPrintingOrderFormReport(long reportParamRunID, long customerID, long distributionPointID) throws ServerArchipelException;

    /**
     * Maps a product code to an id returned as a long.
     */
    public long getProductByCode(String productCode) throws ServerArchipelException;

    /**
     * On error, the handler is called and null is returned instead of a list. Callers must tell
     * null apart from an empty result.
     */
    public ArrayList getAllProductsPerCustomerForResidentialItems(long customerID) throws ServerArchipelException;

    /**
     * Fills po and returns nothing.
     */
    public void loadProductORPackCode(ProductORPack po) throws ServerArchipelException;

    /**
     * Retrieves all fabricIDs for a product.
     *
     * @param productID the product's ID
     * @return an array with 3 long values. if fewer that 3 fabricIDs exist
     * according to database value, then first elements contain those
     * fabric_IDs and rest are 0
     * @throws ServerArchipelException
     */
    public long[] getFabricIDsForProduct(long productID) throws ServerArchipelException;

    /**
     * Retrieves all fabrics for a product.
     *
     * @param productID the product's ID
     * @return an array with 3 dto values. if fewer that 3 fabrics exist
     * according to database value, then first elements contain those
     * fabric_IDs and rest are null
     * @throws ServerArchipelException
     */
    public DTOCodeDesc[] getFabricsForProduct(long productID) throws ServerArchipelException;

    /**
     * Keyed by contract product id, not product id.
     */
    public int getTypeOfMerchandiseForContractProduct(long contractProductID) throws ServerArchipelException;

    /**
     * Returns the delivery days of type of merchandise 1 (linen) for the
     * specific customer. The List is empty if the customer also has delivery
     * days of type of merchandise 2.
     *
     * @param customerID
     * @return List of DeliveryDay with the linen delivery days
     * @throws ServerArchipelException
     */
    public List<DeliveryDay> getLinenDeliveryDays(long customerID) throws ServerArchipelException;

    /**
     * Returns the typeofmerchandise for the product referenced in this
     * productlistpercustomer entry.
     *
     * @param plpcID the primary key of this productlistpercustomer
     * @return type of merchandise, 0 if this productlistpercustomer has no
     * reference to a product
     * @throws ServerArchipelException
     */
    public int getTypeOfMerchandiseForPLPC(long plpcID) throws ServerArchipelException;

    /**
     * get the available garments for the contract specified by the
     * parameter.
     *
     * @throws ServerArchipelException
     */
    public ArrayList<Product> getAvailableMerchandiseGarmentsForContract(long contractID, int contractGarmentRentSpecification) throws ServerArchipelException;

    /**
     * Returns true when at least one product passes the optional type, business unit and customer
     * filters. It returns false when nothing matches and also when any exception occurs.
     */
    public boolean existsProductForSearchField(long processedBUID, long customerID, List allowedTypesOfMerchandize) throws ServerArchipelException;
}
