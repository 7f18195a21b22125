/*
 * Declares reads and updates of SoilTicketLine entries as an IPDPOChild. It covers soil
 * reasonability lookups and writes, a finishing-method change for a stop, batch inserts of lines,
 * and recalculation of an auto soil quantity. It also has a typed SoilTicketLineDTO list.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.SoilReasonability;
import obvatia.bl.billing.SoilTicketLine;
import obvatia.bl.billing.Stop;
import obvatia.dal.IPDPOChild;
import obvatia.dto.ra.SoilTicketLineDTO;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

public interface IPDSoilTicketLine extends IPDPOChild<SoilTicketLine> {

  void updateSoilReasonability(PersistentObject soilReasonability) throws ServerArchipelException;

  /**
   * Six keys identify one SoilReasonability, the last being weekDayNo as an int.
   */
  SoilReasonability getSoilReasonability(long custID, long routID, long itemID, long soilTypeID, long finMethodID, int weekDayNo)
      throws ServerArchipelException;

  ArrayList changeFinishingMethod(long stopID, long depIso, long insuranceID, long routeControlID, long transactionID,
      long executedBy) throws ServerArchipelException;

  /**
   * Takes the lines to insert as a typed list and reports the outcome as a boolean.
   */
  boolean updateSoilTicketLine(ArrayList<SoilTicketLine> soilTicketLinesToInsert) throws ServerArchipelException;

  /**
   * personFactor is a double passed in next to the id keys, the validFrom date and the int
   * weekDay.
   */
  void recalculateAutoSoilQtyForSoilTicketLine(long brandID, long discountGroupID, long ritinID, long priceLevelID, long finMethodID,
      Date validFrom, int weekDay, double personFactor) throws ServerArchipelException;

  List<SoilTicketLineDTO> getSoilTicketListForRA(Stop routeControlID) throws ServerArchipelException;
}
