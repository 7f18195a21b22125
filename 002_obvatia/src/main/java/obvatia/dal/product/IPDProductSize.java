/*
 * Declares the product size queries and updates offered beyond the generic child contract
 * inherited from IPDPOChild. These cover loading the sizes of a product filtered by supplier
 * product and supplier, looking up single sizes with their sequence, weight and bundle size,
 * linking sizes to size billing groups, and setting a product's sizes inactive. Most lookups
 * identify a size by a product id together with a size definition id. Each method declares
 * ServerArchipelException. Several methods return a raw ArrayList, whose element type the
 * signature leaves open.
 */
package obvatia.dal.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.IPDPOChild;
import obvatia.dto.ra.ProductSizeDTO;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Persistence contract for product size objects, implemented by PDProductSize; database failures surface as ServerArchipelException.
 */
public interface IPDProductSize extends IPDPOChild<ProductSize> {
    /**
     * shouldCheckAlsoAlreadyUsedSizeDef is the same flag that the widest loadAll overload takes as
     * its last parameter.
     */
    public ArrayList<ProductSize> getSizesAvailableForProductsPerSupplier(long productID, long supplierProductID, long supplierID, boolean shouldCheckAlsoAlreadyUsedSizeDef) throws ServerArchipelException;

    public ArrayList<ProductSize> getSizesNotDefinedForSupplier(long productID, long supplierProductID, long supplierID) throws ServerArchipelException;

    /**
     * The loadAll overloads form a chain. Each one takes all parameters of the one before it and
     * adds more: partial supplier products, then a customer and finishing method for price-list
     * filtering, then the already-used check. The shorter overloads therefore pass no value for
     * those filters.
     */
    public ArrayList<ProductSize> loadAll(long productID, long supplierProductID, long supplierID, boolean excludeSizeStar, boolean returnFirstRecord) throws ServerArchipelException;

    public ArrayList<ProductSize> loadAll(long productID, long supplierProductID, long supplierID, boolean excludeSizeStar, boolean returnFirstRecord, boolean loadPartiallySupplierProducts) throws ServerArchipelException;

    public ArrayList<ProductSize> loadAll(long productID, long supplierProductID, long supplierID, boolean excludeSizeStar, boolean returnFirstRecord, boolean loadPartiallySupplierProducts, long filterForPriceListPerCustomer_CustomerID, long filterForPriceListPerCustomer_FinMethodID) throws ServerArchipelException;

    public ArrayList<ProductSize> loadAll(long productID, long supplierProductID, long supplierID, boolean excludeSizeStar, boolean returnFirstRecord, boolean loadPartiallySupplierProducts, long filterForPriceListPerCustomer_CustomerID, long filterForPriceListPerCustomer_FinMethodID, boolean shouldCheckAlsoAlreadyUsedSizeDef) throws ServerArchipelException;

    /**
     * The return type is a raw ArrayList, so callers must cast the elements; this contract does
     * not fix their type.
     */
    public ArrayList getAllSizeDefForProductPerSupplierNoStar(long productID, long supplierID) throws ServerArchipelException;

    public Map<Long, ProductSize> getProductAllSizes(long productID) throws ServerArchipelException;

    public ProductSize getProductSize(long productID, long sizeDefinitionID) throws ServerArchipelException;

    public int getBundleSize(long productID, long sizeDefinitionID) throws ServerArchipelException;

    /**
     * Takes any PersistentObject rather than a product id, so the caller decides which object the
     * maximum is computed for.
     */
    public int getMaxSequenceNumber(PersistentObject po) throws ServerArchipelException;

    public double getWeightOfProductSize(long productID, long sizeID) throws ServerArchipelException;

    public ArrayList getProductSizeForLegacyCode(String legacyCode) throws ServerArchipelException;

    public boolean existsProductSize(long productID, long sizeID) throws ServerArchipelException;

    /**
     * Unlike the size lookups around it, this one takes a size star id instead of a size
     * definition id and returns a SizeDefinition rather than a ProductSize.
     */
    public SizeDefinition getFirstSize(long productID, long sizeStarID) throws ServerArchipelException;

    public short getSequenceOfProductSize(long productID, long sizeID) throws ServerArchipelException;

    public ArrayList<ProductSize> getSizeDefinitionsForWeb(long productID, long customerID, long webUserLanguageID, long sizeStarID, int webUserSizeSelection) throws ServerArchipelException;

    public ProductSize getStandardSizeForProductSize(long productID, long sizeID) throws ServerArchipelException;

    /**
     * The delivery date is a java.sql.Date, so callers holding a java.util.Date must convert it
     * first.
     */
    public ArrayList<ProductSize> getProductSizeFromCPL(long customerID, long productID, long distribPointID, long departmentID, Date deliveryDate) throws ServerArchipelException;

    public ArrayList<ProductSize> getAllProductSizes(long productID) throws ServerArchipelException;

    public ArrayList getProductSizeForSizeDefinition(long productID, long sizeDefinitionID) throws ServerArchipelException;

    /**
     * Looks up by product code and size definition code strings instead of ids. This variant
     * returns short, while the WC variant below returns int.
     */
    public short getSequenceNumberForProductSize(String prodCode, String sizeDefinitionCode) throws ServerArchipelException;

    public int getSequenceNumberForProductSizeWC(String prodCode, String sizeDefinitionCode) throws ServerArchipelException;

    /**
     * Takes three id lists and returns ProductSizeDTO objects for the RA side instead of
     * ProductSize entities.
     */
    public List<ProductSizeDTO> getAllProductSizesForRA(List<Long> customerIDList, List<Long> rsContractsProdIds, List<Long> rsContractProdSizeDef) throws ServerArchipelException;

    public ArrayList<ProductSize> getAllSizesForProduct(long customerID, long productID, long languageID, Date date) throws ServerArchipelException;

    public ArrayList<SizeDefinition> getAllSizeDefForAggSupplierProductNoStar(long productID, long supplierID) throws ServerArchipelException;

    /**
     * Returns only the billing group id as a long. loadSizeBillingGroupForProductSize returns the
     * whole SizeBillingGroup for the same product and size pair.
     */
    public long getSizeBillingGroup(long productID, long sizedefinitionID) throws ServerArchipelException;

    public SizeBillingGroup loadSizeBillingGroupForProductSize(long productID, long sizedefinitionID) throws ServerArchipelException;

    /**
     * Takes a SizeDefinition rather than a product size, so the update is driven by what that
     * object carries.
     */
    public void updateSizeBillingGroupOfProductSize(SizeDefinition sizeDef) throws ServerArchipelException;

    /**
     * Takes only a product id, with no size filter, so it covers every size of that one product.
     */
    public void setAllProductSizesToInactive(long product_id) throws ServerArchipelException;

    public boolean isActiveProductSizeDefined(long productID, long sizeDefinitionID) throws ServerArchipelException;
}
