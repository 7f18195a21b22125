/*
 * Declares persistence for StockroomsPerReasonCode child records through IPDPOChild. It adds a
 * typed loader keyed by a reason code id and a boolean check for a reason code and stock room
 * pair.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.StockroomsPerReasonCode;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

public interface IPDStockroomsPerReasonCode extends
    IPDPOChild<StockroomsPerReasonCode> {
  public ArrayList<StockroomsPerReasonCode> loadAllWithBU(long reasoncodeId) throws ServerArchipelException;

  public boolean isStockroomUsed(long reasonCodeId, long stockRoomId)
      throws ServerArchipelException;

}
