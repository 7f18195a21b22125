/*
 * Declares the ProductListPerDistributionPoint persistence contract on top of the generic
 * IPersistenceDelegate operations. It covers lookups keyed by distribution point, product, size
 * definition and finishing method; count-sequence and row-order changes; norm-stock and delivery
 * quantities per day; and feeds typed with LinenAssist DTOs and generated web-service types. Every
 * method declares ServerArchipelException, and many list results are raw ArrayLists.
 */
package obvatia.dal.customer;

import obvatia.bl.POUpdateInfo;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.webservice.LinenAssist.PrdU;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.la.LACountTransactionDTO;
import obvatia.dto.la.LAProductSeqChangesTransactionDTO;
import obvatia.dto.la.LAProductsPerDistributionPointDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.DateTimeStamp;
import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.TimeType;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Map;

/**
 * Persistence of product list per distribution point rows.
 */
public interface IPDProductListPerDistributionPoint extends IPersistenceDelegate<ProductListPerDistributionPoint> {

	/**
	 * Seventeen positional parameters, most of them long or int, so argument order is checked only
	 * by type. The four counts (lightFrameCount, keyPadCount, usedCount) and delayedEvenExchange
	 * are all int. The time comes in as the generated DateTimeStamp and TimeType types.
	 */
	public int transferSoil(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long distributionPointID, long deliveryPointID, long plpcID, long plpdID, int delayedEvenExchange, long deliverySchemeID, int typeOfMerchandise, int lightFrameCount, int keyPadCount, int usedCount, long systemUserID, DateTimeStamp dateTimeStamp, TimeType timeType) throws ServerArchipelException;

	/**
	 * The current finishing method ID precedes newFinishingMethodID, and plpcOldID precedes
	 * plpcNewID. Both pairs are long, so a swap is not caught by the compiler.
	 */
	public ArrayList changeFinishingMethod(long dipID, long productID, long sizeDefinitionID, long finishingMethodID, long newFinishingMethodID, String code, long sizeStarID, long plpcOldID, long plpcNewID, long reasonCodeID) throws ServerArchipelException;

	public ArrayList<ProductListPerDistributionPoint> loadAllForProductConversion(long pcToConvertID, long custID, long sourceProductID, long sourceSizeDefinitionID, long sourceFmID) throws ServerArchipelException;

	public ArrayList<ProductListPerDistributionPoint> getAllPLPDP(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	/**
	 * Takes the same four keys as getPLPD and getUnique, but returns only the long ID instead of a
	 * ProductListPerDistributionPoint.
	 */
	public long getPLPDPID(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	public int getSeqPLPDP_PDA(long dpID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	public ProductListPerDistributionPoint getPLPD(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	public int getNormStockAmount(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID, int dayOfWeek) throws ServerArchipelException;

	public boolean isFreeOfChargePeriodFrequency(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID, Date deliveryDate) throws ServerArchipelException;

	/**
	 * swapRows has two overloads; this one also takes a web user ID. Both return a POUpdateInfo.
	 */
	public POUpdateInfo swapRows(long plpdpId1, long plpdpId2, long webUserId) throws ServerArchipelException;

	public ProductListPerDistributionPoint getProductListPerDistributionPointForImportOrdersTVNO(Date deliveryDate, long custID, long productID, long productSizeID) throws ServerArchipelException;

	public ArrayList getProdsForSoilCount(long customerID, long distrPointID, long languageID, Date date) throws ServerArchipelException;

	public ProductListPerDistributionPoint getNormStockForDipAndProduct(long dpointId, long productId) throws ServerArchipelException;

	public POUpdateInfo swapRows(long plpdpID1, long plpdpID2) throws ServerArchipelException;

	public Map<Long, Long> getProductAllSizesListPerDistributionPoint(long prodID, long dpID) throws ServerArchipelException;

	public boolean existsStockCountScheduleAllocation(int countDayID, long customerID, long dpID) throws ServerArchipelException;

	public ArrayList getStockLines(long dpID, int countDayID, long plantID, boolean allocation) throws ServerArchipelException;

	/**
	 * Overloaded below with a String distribution point ID in place of the long.
	 */
	public ArrayList getAllProductForLaudryOrder(long distributionPointID, Date date, long webUserID) throws ServerArchipelException;

	public int getNoOfProductsNotAllocated(Date date, long consPointID, long replSchedule) throws ServerArchipelException;

	/**
	 * changeCountSequenceForDistribPoint has four overloads. This one takes an offset and a first
	 * free slot, and the next takes old and new sequence numbers plus an int user ID. All three
	 * position arguments are int, so the two overloads differ only in arity.
	 */
	public void changeCountSequenceForDistribPoint(long dipID, int offset, int firstFree) throws ServerArchipelException;

	public void changeCountSequenceForDistribPoint(long dipID, int oldSeq, int newSeq, int userID) throws ServerArchipelException;

	public int getMaxCountSequence(long dipID) throws ServerArchipelException;

	public int getMaxSequenceForDistributionPoint(long distributionPointID) throws ServerArchipelException;

	public ArrayList getPLPDCollectionForInventoryTab(SelectionCriteria sc, long distribPointID) throws ServerArchipelException;

	public ProductListPerDistributionPoint getProductListPerDistributionPointForInventory(long plpdID) throws ServerArchipelException;

	public ProductListPerDistributionPoint getProductListPerDistributionPointForLaudryOrder(long id) throws ServerArchipelException;

	public ArrayList<LAProductsPerDistributionPointDTO> getProductsPerDistributionPointLA(long customerID) throws ServerArchipelException;

	public void selectWithLockCountSequenceForDistribPoint(long cpID) throws ServerArchipelException;

	public void updatePLPDForPlannedData(long objID) throws ServerArchipelException;

	/**
	 * Number of standard delivery lines that depend on the product line of the distribution point.
	 */
	public int getNoOfDependentSDL(long productListPerDistrPointID) throws ServerArchipelException;

	/**
	 * The result is a raw ArrayList, keyed by customer and the lostDate.
	 */
	public ArrayList getLinesToRecordLostCustomer(long customerID, Date lostDate) throws ServerArchipelException;

	public ArrayList getAllProductsForExportToEasyMobiDik(long dpID, int daynr) throws ServerArchipelException;

	public ArrayList getAllProductListPerDistributionPoint(long dpID, boolean onlyCounted) throws ServerArchipelException;

	/**
	 * Keyed by one plpdp ID plus an int dayOfWeek, the same shape as getNormStockQtyForPLPD.
	 */
	public int getStandardDelQtyForPLPD(long plpdpID, int dayOfWeek) throws ServerArchipelException;

	public int getNormStockQtyForPLPD(long plpdpID, int dayOfWeek) throws ServerArchipelException;

	public ArrayList getAllProductForLaudryOrder(String distributionPointID, Date date, long webUserID) throws ServerArchipelException;

	public ProductListPerDistributionPoint loadProductAndSizeForPLPD(long id) throws ServerArchipelException;

	public boolean existsNormStockAmount(long dpID, int countDay) throws ServerArchipelException;

	/**
	 * Batch overload taking LinenAssist sequence-change DTOs. The relative flag selects how the
	 * int value is applied, in the same way as the PrdU[] overload below.
	 */
	public void changeCountSequenceForDistribPoint(ArrayList<LAProductSeqChangesTransactionDTO> productParams, int value, boolean relative) throws ServerArchipelException;

	public void changeCountSequenceForDistribPoint(PrdU[] productParams, int value, boolean relative) throws ServerArchipelException;

	/**
	 * Takes the whole ProductListPerDistributionPoint rather than its ID, plus an int countDayNo.
	 */
	public int getTotalAmountForDay(ProductListPerDistributionPoint plpdp, int countDayNo) throws ServerArchipelException;

	/**
	 * Returns nothing. Any result must come back through the LACountTransactionDTO argument.
	 */
	public void loadSumOfOnSiteQty(LACountTransactionDTO ct) throws ServerArchipelException;

	/**
	 * The product line of the distribution point for product, size and finishing method, null when
	 * none exists.
	 */
	public ProductListPerDistributionPoint getUnique(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;
}
