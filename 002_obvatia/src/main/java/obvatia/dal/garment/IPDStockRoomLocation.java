/*
 * Declares the persistence contract for StockRoomLocation objects by extending
 * IPersistenceDelegate typed to StockRoomLocation and redeclaring its dynamicGetCollection.
 * Lookups take either numeric ids or string codes (area, row, location, unique id) scoped by a
 * stock room id. Several queries take a SelectionCriteria object instead of separate arguments.
 * Results come back as single StockRoomLocation objects, primitive ids, counts or flags, or
 * ArrayList collections, many of them raw, so callers cast the elements themselves. Every method
 * reports data-access failure through the one checked ServerArchipelException.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.ProductPerLocation;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

public interface IPDStockRoomLocation extends IPersistenceDelegate<StockRoomLocation> {

  /**
   * Overloaded by the two-argument form below: this one wraps its result in a DTONumber, while the
   * other returns a primitive long and needs an extra boolean flag.
   */
  public DTONumber getUsedVolume(long id) throws ServerArchipelException;

  public long getUsedVolume(long reqID, boolean IsMove)
      throws ServerArchipelException;

  public ArrayList<ProductPerLocation> getAllProductsPerStockRoomLocation(
      long stockRoomLocationID) throws ServerArchipelException;

  /**
   * The one-argument overload above has no bGradeLotInclusive parameter, so only this form lets
   * the caller set that flag explicitly.
   */
  public ArrayList<ProductPerLocation> getAllProductsPerStockRoomLocation(
      long stockRoomLocationID, boolean bGradeLotInclusive)
      throws ServerArchipelException;

  public ArrayList getAllStockRoomLocationRows(SelectionCriteria docRow)
      throws ServerArchipelException;

  /**
   * Checks a whole list of location rows against the criteria and gives one boolean for all of
   * them, not a result per row.
   */
  public boolean areLocationsStillValid(SelectionCriteria row,
      ArrayList locationRows) throws ServerArchipelException;

  public ArrayList<StockRoomLocation> getAvailableLocations(
      SelectionCriteria criteria, boolean bGradeLotInclusive)
      throws ServerArchipelException;

  public ArrayList getAvailableStandardLocations(long stockRoomID,
      boolean customerOwned, long customerID, boolean onlyEmpty)
      throws ServerArchipelException;

  public ArrayList getAllStockRoomLocationLocations(SelectionCriteria criteria)
      throws ServerArchipelException;

  /**
   * Resolves two string codes within one stock room to a primitive long id instead of a loaded
   * StockRoomLocation.
   */
  public long getStockRoomLocationID(long stockRoomID, String AreaCode,
      String LocCode) throws ServerArchipelException;

  public StockDefinitionPerItem getSDIFromStockRoomLocation(long lid)
      throws ServerArchipelException;

  public ArrayList getAllStockRoomLocationWithSPL(SelectionCriteria parameters)
      throws ServerArchipelException;

  /**
   * Ten parameters sit side by side, including adjacent long ids and four booleans, so a
   * misordered call still compiles. The spl list is a raw ArrayList, and shipLocSql is passed as a
   * String.
   */
  public ArrayList getAllStockRoomLocationsForMoveStockWithinStockRoom(
      long buID, long stockRoomID2Id, String shipLocSql, boolean isReceive,
      long productID, ArrayList spl, boolean bLGInclusive, boolean isPickingInactive,
      long gradeID, long gradeLotId) throws ServerArchipelException;

  /**
   * Returns an int rather than a boolean, so callers must compare against the values the
   * implementation defines.
   */
  public int canDeleteStockRoomLocation(long id) throws ServerArchipelException;

  public long getUsedVolumNonUniqueSQ(long reqID)
      throws ServerArchipelException;

  public ArrayList getStockRoomLocationTruck(long iId, long currentTruckId)
      throws ServerArchipelException;

  public ArrayList getStockRoomLocationsWithQty(long stockroomId, long intell)
      throws ServerArchipelException;

  public StockRoomLocation getStockRoomLocationForRouteControl(long id)
      throws ServerArchipelException;

  public StockRoomLocation getStockRoomLocationsUI(long plantId,
      long businessUnitId, long mainStockRoomId, long stockRoomLocationID,
      boolean isRec, String areaCode) throws ServerArchipelException;

  public long getLocationTypeFromStockRoomLocation(long lid) throws ServerArchipelException;

  public void disconnectProductsFromLocation(long locid) throws ServerArchipelException;

  /**
   * Shares its name with the typed getAvailableLocations above but returns a raw ArrayList and
   * adds an area list and two boolean flags. With booleans in the second and fourth positions,
   * swapped flags still compile.
   */
  public ArrayList getAvailableLocations(SelectionCriteria row, boolean all,
      ArrayList areas, boolean isOrder) throws ServerArchipelException;

  public long getBUFromStockRoomLocation(long stockRoomLocationID) throws ServerArchipelException;

  public StockRoomLocation getStockRoomLocation(long stockRoomId,
      String rowCode, String locationCode) throws ServerArchipelException;

  /**
   * The extra areaCode narrows the lookup beyond row and location code; the
   * three-argument form matches on those codes alone.
   */
  public StockRoomLocation getStockRoomLocation(long stockRoomId,
      String rowCode, String locationCode, String areaCode) throws ServerArchipelException;

  public StockRoomLocation getStockRoomLocationFromUniqueID(long stockRoomID,
      String uniqueID) throws ServerArchipelException;

  public boolean checkLocationTypeForStockRoomLocation(long stockRoomLocationID, String locationTypeSql)
      throws ServerArchipelException;

  public ArrayList getAllAreasForStockRoomLocation(SelectionCriteria criteria)
      throws ServerArchipelException;

  public String getMinAreaCodeForStock(long stockRoomID) throws ServerArchipelException;

  public ArrayList getStockRoomLocationsAndAreasForPickListForPlant(long plantId)
      throws ServerArchipelException;

  public boolean isAreaCodeForStockRoomID(long stockRoomID, String areaCodeID)
      throws ServerArchipelException;

  /**
   * Declared without public, which changes nothing in an interface because its methods are
   * implicitly public and abstract.
   */
  boolean isAreaCodeForStockRoomIDAndLocationUniqueID(long stockRoomID,
      String areacode, String locationUniqueID)
      throws ServerArchipelException;

  /**
   * The argument order is the reverse of getStockRoomLocationFromUniqueID: here the string id
   * comes first and the stock room id second.
   */
  public StockRoomLocation getStockRoomLocationFromLocationUniqueID(
      String locationID, long stockRoomId) throws ServerArchipelException;

  /**
   * This method, getStockRoomLocationForRouteControl and getStockRoomLocationForUI each return a
   * StockRoomLocation from a single long id, so only the method name tells the callers apart.
   */
  public StockRoomLocation getStockRoomLocationFromStockroomLocationID(
      long StockRoomLocationId) throws ServerArchipelException;

  public boolean isStockReservationPerGradeValidForLocation(long stockRoomLocationId,
      long gradeId) throws ServerArchipelException;

  public StockRoomLocation getStockRoomLocationForUI(
      long stockRoomLocationID) throws ServerArchipelException;

  public void loadStockRoomLocation(StockRoomLocation selected,
      SelectionCriteria row) throws ServerArchipelException;

  public StockRoomLocation getStandardStockRoomLocation(long stockRoomId,
      String areaCode) throws ServerArchipelException;

  public ArrayList<StockRoomLocation> getStandardStockLocationsCheckInPrewashWMS(long iId)
      throws ServerArchipelException;

  public long getCheckInStockRoomLocation(long plantId)
	      throws ServerArchipelException ;
  
  /**
   * Four long parameters in a row (stockRoomId, buId, productId, size) mean a swapped pair
   * compiles without complaint.
   */
  public StockRoomLocation getStandardStockRoomLocationForProduct(long stockRoomId, long buId, long productId, long size, boolean bLotMandatory)
      throws ServerArchipelException ;

  @Override
  ArrayList dynamicGetCollection(SelectionCriteria criteria) throws ServerArchipelException;

}
