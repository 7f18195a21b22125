/*
 * Declares stock room lookups and stock computations. It covers finding default or
 * highest-priority stock rooms for customers, plants and business units, and checking business
 * unit servicing, picking registration and locations. It also lists suppliers, stock rooms and
 * physical and reserved stock, values products, and makes the range-filtered selections used for
 * processing non-unique stock. Every method reports failures as ServerArchipelException except the
 * last two, recalculatePrWoLinks and resetPOBoxQuantityCorrections, which throw SQLException, so
 * callers must handle raw JDBC errors for those.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.ProductSizeQuality;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockValueDTO;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.plant.DTOBusinessUnit;
import obvatia.exceptions.ServerArchipelException;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Persistence contract for StockRoom; the methods report database failures as ServerArchipelException.
 */
public interface IPDStockRoom extends IPersistenceDelegate<StockRoom> {

	/**
	 * Takes a unique item id and returns the affected StockQuantity.
	 */
	public StockQuantity decreaseUniqueStock(long uiID, boolean isCWS) throws ServerArchipelException;

	public long getActualStockPerStandardLocation(long stockroomlocationID, long productID, boolean customerOwned, long customerRelatedID) throws ServerArchipelException;

	/**
	 * Filters the stock rooms of a business unit by purchaseOnly and withManaged, and returns a
	 * raw list.
	 */
	public ArrayList getAllStockRoomsServicedByBUForCombo(BusinessUnit businessUnit, boolean purchaseOnly, boolean withManaged) throws ServerArchipelException;

	public ArrayList getAllSuppliers(long stockRoomID) throws ServerArchipelException;

	public long getDefaultStockRoomIDForPickListForPlant(long plantID, long mobileDeviceID) throws ServerArchipelException;

	/**
	 * The next overload takes the same six criteria plus a business unit id.
	 */
	public StockRoom getDefaultStockroomForPLPC(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long reasonCodeID, boolean fixedOnly) throws ServerArchipelException;

	public StockRoom getDefaultStockroomForPLPC(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long reasonCodeID, boolean fixedOnly, long buID) throws ServerArchipelException;

	public DTOBusinessUnit getManagedByBUForStockRoom(long stockRoomID) throws ServerArchipelException;

	public StockRoom getOrderingStockRoomForCustomer(long customerID) throws ServerArchipelException;

	/**
	 * Combines customer and ownership, product, size, grade priority, a uniqueness flag, the
	 * processing stock room and a work order line into one raw list query.
	 */
	public ArrayList getPhysicalAndReservedStock(long customerID, boolean customerOwned, long productID, long sizeDefinitionID, int priority, boolean codeUniquely, long processingStockRoomID, long wolID) throws ServerArchipelException;

	public long getPlantForStockroom(long stockRoomID) throws ServerArchipelException;

	/**
	 * Condenses a whole list of product, size and quality entries into a single StockValueDTO for
	 * the given id and received flag.
	 */
	public StockValueDTO getProductValue(ArrayList<ProductSizeQuality> pvList, long id, boolean received) throws ServerArchipelException;

	/**
	 * This method and getStockResForProcessNonUniqueStock take the same seventeen parameters: min
	 * and max pairs for stock room, location, product code and size code, a grade, the current and
	 * the target customer relation and ownership, an overflow flag and the non-unique-per-location
	 * setting.
	 */
	public ArrayList getProductsForProcessNonUniqueStock(long minStockroomID, long maxStockroomID, long minLocationID, long maxLocationID, String minProductCode, String maxProductCode, String minSizeCode, String maxSizeCode, int stockGrade, boolean bStockCustRelated, boolean bStockCustOwned, long stockCustomerNo, boolean bOverflowLocation, boolean bChangeStockCustRelated, boolean bChangeStockCustOwned, long changeCustomerNo, boolean isStoreNonUniqueQtyPerLocationMin) throws ServerArchipelException;

	/**
	 * Only a minimum stock room is given, while products and sizes are still filtered by code
	 * ranges; the answer is a yes or no.
	 */
	public boolean getReservationForStock(long minStockroomID, String minProductCode, String maxProductCode, String minSizeCode, String maxSizeCode, int stockGrade, boolean bStockCustRelated, boolean bStockCustOwned, long stockCustomerNo) throws ServerArchipelException;

	public ArrayList getStockResForProcessNonUniqueStock(long minStockroomID, long maxStockroomID, long minLocationID, long maxLocationID, String minProductCode, String maxProductCode, String minSizeCode, String maxSizeCode, int stockGrade, boolean bStockCustRelated, boolean bStockCustOwned, long stockCustomerNo, boolean bOverflowLocation, boolean bChangeStockCustRelated, boolean bChangeStockCustOwned, long changeCustomerNo, boolean isStoreNonUniqueQtyPerLocationMin) throws ServerArchipelException;

	/**
	 * Returns the stock room id for a code, not the StockRoom object.
	 */
	public long getStockRoomByCode(String stockRoomCode) throws ServerArchipelException;

	public StockRoom getStockRoomWithHighestPriorityForBusinessUnit(long businessUnitID) throws ServerArchipelException;

	public ArrayList getStockRoomsForPickListForPlant(long plantID) throws ServerArchipelException;

	public boolean isBUServicingStockroom(long stockRoomID, long businessUnitID) throws ServerArchipelException;

	public boolean isStockRegisterPicking(long srgID) throws ServerArchipelException;

	public boolean isStoredInMultipleLocation(long productID, long sizeDefinitionID) throws ServerArchipelException;

	/**
	 * Checks the product and size against maxLocationID and the target customer relation and
	 * customer.
	 */
	public boolean isValidLocation(long productID, long sizeDefinitionID, long maxLocationID, boolean bChangeStockCustRelated, long changeCustomerNo) throws ServerArchipelException;

	public void recalculatePrWoLinks() throws SQLException;

	public void resetPOBoxQuantityCorrections(long stockRoom_id) throws SQLException;
}
