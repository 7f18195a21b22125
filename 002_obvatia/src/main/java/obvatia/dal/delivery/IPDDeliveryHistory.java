/*
 * Declares the persistence contract for DeliveryHistory records keyed by department, customer,
 * product, distribution point, route, finishing method and delivery date. It covers unique
 * lookups, several overloads listing deliveries to allocate, updates after reallocation to another
 * department, route or customer, and quantity and average queries. It also starts batch
 * recalculations driven by a PlantProcess. Most methods declare ServerArchipelException, but
 * processDeliveredQuantitiesPlannedData declares only SQLException and the two PlantProcess
 * methods declare both, so callers must handle SQLException directly there.
 */
package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.delivery.DeliveryHistory;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.delivery.DTODeliveredAmountPerStatusCode;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;

public interface IPDDeliveryHistory extends IPersistenceDelegate<DeliveryHistory> {
  /**
   * Returns the general PersistentObject type. Its key is the seven-part key of findDH plus a new
   * department id, a new route id and a short alert type id.
   */
  public abstract PersistentObject getUnique(long departmentId, long customerId, long productId, long distributionPointId, long routeId, long finishingMethodId, Date deliveryDate, long newDepartmentId, long newRouteId, short alertTypeId) throws ServerArchipelException;

  /**
   * Same key as the overload above, with a leading isLocked flag.
   */
  public abstract PersistentObject getUnique(boolean isLocked, long departmentId, long customerId, long productId, long distributionPointId, long routeId, long finishingMethodId, Date deliveryDate, long newDepartmentId, long newRouteId, short alertTypeId) throws ServerArchipelException;

  /**
   * The four getDeliveriesToAllocate overloads all take a department id and a delivery date and
   * differ only in the rest of the filter. The first filters by route; the second by customer,
   * product and distribution point; the third by product, distribution point, alert type and
   * route. The fourth filters by route, customer, product and distribution point with an
   * includeBulk flag.
   */
  public abstract ArrayList getDeliveriesToAllocate(long departmentId, Date deliveryDate, long routeId) throws ServerArchipelException;

  public abstract ArrayList getDeliveriesToAllocate(long departmentId, long customerId, long productId, long distributionPointId, Date deliveryDate) throws ServerArchipelException;

  public abstract ArrayList getDeliveriesToAllocate(long departmentId, long productId, long distributionPointId, long alertTypeId, long routeId, Date deliveryDate) throws ServerArchipelException;

  public abstract ArrayList getDeliveriesToAllocate(long departmentId, long routeId, Date deliveryDate, long customerId, long productId, long distributionPointId, boolean includeBulk) throws ServerArchipelException;

  public abstract void updateRellocatedDelivery(DeliveryHistory deliveryHistory) throws ServerArchipelException;

  public abstract void updateRellocatedDelivery(DeliveryHistory deliveryHistory, boolean changeCustomer) throws ServerArchipelException;

  public abstract void updateRellocatedDeliveryForWeb(DeliveryHistory deliveryHistory, long oldDeliveryHistoryId) throws ServerArchipelException;

  /**
   * Returns a long, unlike the void reallocation updates around it. It takes an old delivery date
   * and a new department id but no customer id.
   */
  public abstract long updateBulkDeliveries(long departmentId, Date oldDeliveryDate, long newDepartmentId, long productId, long distributionPointId, long routeId) throws ServerArchipelException;

  public abstract void updateRellocatedDeliveryDepartment(DeliveryHistory deliveryHistory, boolean changeCustomer) throws ServerArchipelException;

  public abstract DeliveryHistory findDH(long departmentId, long customerId, long productId, long distributionPointId, long routeId, long finishingMethodId, Date deliveryDate) throws ServerArchipelException;

  /**
   * Returns a typed ArrayList of Long, unlike most list methods in this interface.
   */
  public abstract ArrayList<Long> updateDeliveryHistoryForRouteStop(long routeStopId, Date deliveryDate) throws ServerArchipelException;

  public int findQtyDelivered(long departmentId, long customerId, long productId, long distributionPointId, long routeId, long finishingMethodId, Date fromDate, Date toDate) throws ServerArchipelException;

  public DeliveryHistory findLastDelivery(long departmentId, long customerId, long productId, long distributionPointId, long routeId, long finishingMethodId) throws ServerArchipelException;

  public int getAverageAmount(long departmentId, long customerId, long productId, long distributionPointId, int nrOfYearsBack) throws ServerArchipelException;

  public void updateForClientDeliveryNotesClientResident(long departmentId, long customerId, long productId, Date fromDate, Date toDate) throws ServerArchipelException;

  public void updateForClientDeliveryNotesClientPrivatePerson(long departmentId, long customerId, long productId, Date fromDate, Date toDate) throws ServerArchipelException;

  public abstract boolean existsDHForFinMethod(long finMethodId) throws ServerArchipelException;

  public void processDeliveredQuantitiesPlannedData(long departmentId, long customerId, long productId) throws SQLException;
  
  public void processRecalculateNormStockLevels(PlantProcess instance) throws SQLException, ServerArchipelException;

  public void processRecalculateStandardDeliveries(PlantProcess instance) throws SQLException, ServerArchipelException;
  
  public abstract DTODeliveredAmountPerStatusCode getSumDeliveryHistoryForProcessingNote(long processingNoteId, long statusCodeId) throws ServerArchipelException;
  
}
