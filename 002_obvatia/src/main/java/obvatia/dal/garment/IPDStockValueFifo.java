/*
 * Declares queries on StockValueFifo by extending IPersistenceDelegate typed to StockValueFifo. A
 * stock position is identified either by stock room, product and stock room location ids, or by
 * stock room and product ids plus area and location codes, an int unique and a further long id.
 * List results are raw ArrayLists, and every method throws ServerArchipelException.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.StockValueFifo;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

public interface IPDStockValueFifo extends IPersistenceDelegate<StockValueFifo> {

  public ArrayList getAllStockValueFifoGeneral(long stockRoomId, long productId,
      long stockRoomLocationId, SelectionCriteria criteria)
      throws ServerArchipelException;

  public ArrayList getAllStockValueFifoDetails(long stockRoomId, long productId,
      long stockRoomLocationId, long srpgId, boolean bReceive,
      SelectionCriteria criteria) throws ServerArchipelException;

  public ArrayList getActualStockValue(long stockRoomId, long productId,
      String areaCode, String locationCode, int unique,
      long sexarId) throws ServerArchipelException;

  /**
   * Takes exactly the same arguments as getActualStockValue but returns nothing.
   */
  public void updateActualStockValue(long stockRoomId2, long productId,
      String areaCode, String locationCode, int unique, long sexarId)
      throws ServerArchipelException;

  public ArrayList getStockReservationsPerGradeQty(long stockRoomId, long productId,
      String areaCode, String locationCode, int unique, long senderIntelli)
      throws ServerArchipelException;

  public double getAveragePricePerSRPG(long srpgId)
      throws ServerArchipelException;

  }
