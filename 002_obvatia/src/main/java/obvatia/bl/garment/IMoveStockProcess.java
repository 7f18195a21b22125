/*
 * Declares the stock-move operations: two take a ProxyCallbackProgressListener and write to an
 * OutputStreamWriter log, and three take a CallbackObject for progress. Selections are bounded by
 * min/max pairs of stockroom, location, product code and size code. Stock type, grade and customer
 * flags narrow them further. Every method can throw ServerArchipelException.
 */
package obvatia.bl.garment;

import obvatia.callback.CallbackObject;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * Moves unique and non-unique stock between stockrooms and locations, with an optional test run that only writes the log.
 */
public interface IMoveStockProcess {

	/**
	 * Extends the parameters of processNonUniqueStock with explicit unique item IDs, a target
	 * StockRoomLocation, a grade change and location-type flags; uniqueItemsIDs is a raw
	 * ArrayList, so the signature doesn't fix its element type.
	 */
	public void processUniqueStock(ProxyCallbackProgressListener proxyPL, long minStockroomID, long maxStockroomID, long minLocationID, long maxLocationID, String minProductCode, String maxProductCode, String minSizeCode, String maxSizeCode, int stockType, int stockGrade, boolean bStockCustRelated, boolean bStockCustOwned, long stockCustomerNoOrID, boolean bOverflowLocation, boolean bChangeStockCustRelated, boolean bChangeStockCustOwned, boolean bGeneralStock, long changeCustomerNo, long reasonCodeID, boolean testRun, OutputStreamWriter log, boolean isCWS, boolean moveCompletely, ArrayList uniqueItemsIDs, StockRoomLocation srlTo, boolean changeGrade, QualityGrade newQualityGrade, boolean isFromLocTypeService, boolean isToLocTypeService, long transactionTypeID) throws ServerArchipelException;

	public void processNonUniqueStock(ProxyCallbackProgressListener proxyPL, long minStockroomID, long maxStockroomID, long minLocationID, long maxLocationID, String minProductCode, String maxProductCode, String minSizeCode, String maxSizeCode, int stockType, int stockGrade, boolean bStockCustRelated, boolean bStockCustOwned, long stockCustomerNo, boolean bOverflowLocation, boolean bChangeStockCustRelated, boolean bChangeStockCustOwned, boolean bGeneralStock, long changeCustomerNo, long reasonCodeID, boolean testRun, OutputStreamWriter log) throws ServerArchipelException;

	/**
	 * Takes the same selection and change parameters as processNonUniqueStock, but a
	 * CallbackObject in place of the listener and no log writer.
	 */
	public void moveStock(CallbackObject progress, long minStockroomID, long maxStockroomID, long minLocationID, long maxLocationID, String minProductCode, String maxProductCode, String minSizeCode, String maxSizeCode, int stockType, int stockGrade, boolean bStockCustRelated, boolean bStockCustOwned, long stockCustomerNo, boolean bOverflowLocation, boolean bChangeStockCustRelated, boolean bChangeStockCustOwned, boolean bGeneralStock, long changeCustomerNo, long reasonCodeID, boolean testRun) throws ServerArchipelException;

	/**
	 * Works from one source StockRoomLocation ID rather than min/max ranges, and takes both unique
	 * item IDs and non-unique items as raw ArrayLists.
	 */
	public void moveCWSStock(CallbackObject progress, long fromStockRoomLocationID, boolean moveCompletely, String minProductCode, String maxProductCode, String minSizeCode, String maxSizeCode, int stockGradeType, int stockType, boolean stockCustomerRelated, boolean stockCustomerOwned, boolean bGeneralStock, long stockRelatedCustomerID, long toLocationTypeID, long toStockRoomLocationID, boolean overflowLocation, boolean changeGrade, QualityGrade newQualityGrade, long reasonCodeID, boolean testRun, ArrayList uniqueItemsIDs, ArrayList nonUniqueItems, boolean isFromLocTypeService, boolean isToLocTypeService, boolean calledFromCheckInMonitor) throws ServerArchipelException;

	/**
	 * The only method here with a result: a raw ArrayList whose element type the signature leaves
	 * open.
	 */
	public ArrayList moveStockQuickScan(CallbackObject progress, long fromStockRoomLocationID, long reasonCodeID, ArrayList uniqueItemsIDs, boolean isFromLocTypeService) throws ServerArchipelException;
}
