/*
 * Declares persistence operations for StockRoomServicingBU child records by extending IPDPOChild
 * typed to StockRoomServicingBU. Most loaders are keyed by a ship-to address id, a BU id or both,
 * and return raw ArrayLists. existsStockRoomServicingBU and loadSRBU each answer for a single BU
 * and address pair. Every method reports failure through ServerArchipelException.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.StockRoomServicingBU;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

public interface IPDStockRoomServicingBU extends
    IPDPOChild<StockRoomServicingBU> {

  public void removeStockRoomServicingBU(long stockRoomServicingBUId, long BUId)
      throws ServerArchipelException;

  public ArrayList loadAllBU(long shipToAddressId) throws ServerArchipelException;

  public ArrayList loadAll(long shipToAddressId, boolean shipFrom)
      throws ServerArchipelException;

  public	ArrayList loadAllForEmblems(long shipToAddressId)
      throws ServerArchipelException;

  /**
   * Adds a BU id and a shipFrom flag to the address-only overload above.
   */
  public ArrayList loadAllForEmblems(long BUId, long shipToAddressId,
      boolean shipFrom) throws ServerArchipelException;

  /**
   * The flags justFirstRecord, onlyServiceEmblems and useStockRoomPriority are all booleans, so
   * argument order matters.
   */
  public ArrayList loadAllForReservation(long parentID, boolean justFirstRecord,
      boolean onlyServiceEmblems, long prefferedStockRoomId, boolean useStockRoomPriority)
      throws ServerArchipelException;

  public boolean existsStockRoomServicingBU(long BUId, long shipToId)
      throws ServerArchipelException;

  public StockRoomServicingBU loadSRBU(long BUId, long shipfromId)
      throws ServerArchipelException;

  /**
   * Takes an already loaded StockRoomServicingBU and an int day count and returns an int, so the
   * caller supplies the record itself rather than its id.
   */
  public int getLogisticalDays(StockRoomServicingBU sSpecificLoad, int noDays) throws ServerArchipelException;

}
