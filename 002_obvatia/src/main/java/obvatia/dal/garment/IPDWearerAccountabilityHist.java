/*
 * Declares persistence for WearerAccountabilityHist through IPersistenceDelegate. It has one query
 * returning DeliveryDateDTO rows for a list of customer ids and two void fill operations keyed by
 * a break route transaction id. The in-variant of the fill takes a date range while the
 * out-variant takes only the id, and all three methods throw ServerArchipelException.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.WearerAccountabilityHist;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.ra.DeliveryDateDTO;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.List;

public interface IPDWearerAccountabilityHist extends IPersistenceDelegate<WearerAccountabilityHist>{

  public List<DeliveryDateDTO> getWearerAccoutabilityHistForRa(List<Long> custIdList, int correctiveActionsWeeksAccountability, Date dateFrom)
      throws ServerArchipelException;

  void fillWearerAccountabilityQtyInForRouteControlID(long breakRouteTransactionId, Date dateFrom, Date dateToOriginal)
      throws ServerArchipelException ;

  void fillWearerAccountabilityQtyOutForRouteControlID(long breakRouteTransactionId) throws ServerArchipelException ;

}
