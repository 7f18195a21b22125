package obvatia.dal.customer;

import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductConversionSize;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.StandardInventory;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.product.DTOProductConversion;
import obvatia.dto.ra.ProductSizeDTO;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Persistence delegate for product conversions, which map an original product, size and colour to
 * a replacement, including phase-out chains.
 */
public interface IPDProductConversion extends IPersistenceDelegate<ProductConversion> {

	/**
	 * Returns a status string, not a boolean. The read-only flag is passed through to the check.
	 */
	public String checkCustomerPriceForProductSize(String table,
			long customerId, long productId, long sizeId, boolean isReadOnly)
			throws ServerArchipelException;

	/**
	 * Overload that takes several tables instead of one, for the same customer, product and size
	 * check.
	 */
	public String checkCustomerPriceForProductSize(String[] tables,
			long customerId, long productId, long sizeId, boolean isReadOnly)
			throws ServerArchipelException;

	/**
	 * Same check at the level of a product list per customer, without size or colour.
	 */
	public String checkCustomerPriceForPlpc(String productCode,
			long customerId, boolean isReadOnly) throws ServerArchipelException;

	/**
	 * Line-status overload of the product-list check above.
	 */
	public String checkCustomerPriceForPlpc(String[] lineStatuses,
			long customerId, boolean isReadOnly) throws ServerArchipelException;

	/**
	 * @param priceType
	 * @param plpcId
	 * @param customerId
	 * @param productId
	 * @param sizeId
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList getAllPrices(int priceType, long plpcId, long customerId, long productId, long sizeId)
			throws ServerArchipelException;

	/**
     * This method delete all the MA products
     * that are new in the MA products
     * new means that the dueDate of this productConversion
     * has to be higher then the date of the first created
     * division that is in relation with this customer in
     * scheme.
     *
     * @throws ServerArchipelException
     */
    public void deleteNewConversions() throws ServerArchipelException;

	/**
	 * used when phasing out a Conversion. When you phase out the old gets supersede with the
	 * new phase out conversion. This calls the right sql script to get this information.
	 * @param oldConversionId
	 * @param origionalConversionId
	 * @throws ServerArchipelException
	 */
	public void updatePhaseOutProductConversion (long oldConversionId, long origionalConversionId)
	throws ServerArchipelException;

	/**
	 * Returns the id of the phase-out conversion for this source product and size.
	 */
	public long getPhaseOutProductConversion(long sourceProductId, long sourceSizeId)
	throws ServerArchipelException;

	/**
	 * Conversions are filtered by product group, price list and wearer together.
	 */
	public List<ProductConversion> getProductConversion(long productGroupId, long priceListId, long wearerId) throws ServerArchipelException;

	/**
	 * Existence check on product, size and product group. The six-argument overload below instead
	 * matches original and target product, size and colour.
	 */
	public boolean existsProductConversion(long productId, long sizeId, long productGroupId) throws ServerArchipelException;

	/**
	 * @param wearerId
	 * @param productId
	 * @return
	 * @throws ServerArchipelException
	 */
	public ProductConversion getProductConversionForWearerInventory(long wearerId, long productId) throws ServerArchipelException;

	/**
	 * @param wearerId
	 * @param productId
	 * @param ignoreSize
	 * @return
	 * @throws ServerArchipelException
	 */
	public ProductConversion getProductConversionForWearerInventory(long wearerId, long productId,
			boolean ignoreSize) throws ServerArchipelException;

	/**
	 * @param productListPerCustomer
	 * @return
	 */
	public int getNumberOfDependentRecords(ProductListPerCustomer productListPerCustomer) throws ServerArchipelException;

	/**
	 * @param criteria
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList loadInfoForAllProdConversions(HashMap criteria) throws ServerArchipelException;

	/**
	 * Matches all six values, so a conversion differing only in colour counts as a different one.
	 */
	public boolean existsProductConversion(long originalProductId, long originalSizeId, long originalColorId, long productId,
			long sizeId, long colorId) throws ServerArchipelException;

	/**
     * @param customerId
     * @param productId
     * @param searchPhaseOutDest
     * @param distributionPointId
     * @return
     */
    public DTOProductConversion getProductConversionDTO(long customerId, long productId, boolean searchPhaseOutDest, long distributionPointId) throws ServerArchipelException;

    /**
     * Filter type, filter id and isNumber together narrow the search. The five-argument overload
     * further down omits isNumber.
     */
    public DTOProductConversion getProductConversionDTO(long customerId, long productId, boolean searchPhaseOutDest, int filterType, long filterId, boolean isNumber)throws ServerArchipelException;

	/**
	 * @param wearerId
	 * @param employmentId
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean checkProductConversionForMoveWearerEmployment(long wearerId, long employmentId) throws ServerArchipelException;

	/**
	 * Looks the conversion up by product list per customer instead of by wearer.
	 */
	public ProductConversion getProductConversionWO(long productId, long sizeId, long productListPerCustomerId)throws ServerArchipelException;

	/**
     * @param productId
     * @param sizeId
     * @param filterType
     * @param isNumber
     * @return
     */
    public ProductConversion getProductConversionForMoveWearer(long productId, long sizeId, int filterType, boolean isNumber) throws ServerArchipelException;

    /**
     * @param originalProduct
     * @param originalSize
     * @param originalColor
     * @param wearerId
     * @param filterType
     * @param isNumber
     * @return
     */
    public ProductConversionSize getProductConversionForIssue(long originalProduct, long originalSize,
    		long originalColor, long wearerId, int filterType, boolean isNumber) throws ServerArchipelException;

    /**
     * When a substitute has been made use this to get the product transacted.
     *
     * @param productId
     * @param filterType
     * @return
     */
    public ProductConversionSize getProductConversionForIssueSubstitute(long productId, int filterType) throws ServerArchipelException;

	/**
     * used when transfer linen to verify product and size
     * @param productId
     * @return
     */
    public ProductConversionSize getProductConversionForLinen(long productId) throws ServerArchipelException;

    /**
	 * used when transfer garment to verify product and size
	 * @param productId
	 * @return
	 */
	public ProductConversionSize getProductConversionForGarment(long productId) throws ServerArchipelException;

	/**
	 * @param productListPerCustId
	 * @param productId
	 * @param sizeId
	 * @param colorId
	 * @return
	 */
	public ArrayList getPhaseOutDestinationProdSizeFM(long productListPerCustId, long productId, long sizeId,
			long colorId) throws ServerArchipelException;

	/**
     * @param customerId
     * @param productId
     * @param searchPhaseOutDest
     * @param filterType
     * @param filterId
     * @return
     */
    public DTOProductConversion getProductConversionDTO(long customerId, long productId,
			boolean searchPhaseOutDest, int filterType, long filterId) throws ServerArchipelException;

    /**
     * Groups the id lists under the product and size they belong to, keyed by ProductSizeDTO.
     */
    public HashMap<ProductSizeDTO, ArrayList<Long>> getAllProductConversionForScannedUI(long originalProduct, long originalSize, long originalColor, long filter)
        throws ServerArchipelException;

    /**
     * Accepts any subtype of standard inventory and returns the old phase-out conversions for that
     * customer.
     */
    public ArrayList<ProductConversion> getOldPhaseOutProductForStandardInventorys(long customerId,
                                                                                   ArrayList<? extends StandardInventory> standardInventoryList)
            throws ServerArchipelException;

}
