/*
 * Declares the persistence contract for RemitBatch objects. It extends the generic
 * IPersistenceDelegate with lookups by customer, business unit, batch number, date and payment
 * type, along with total-amount updates and closing. Every method declares
 * ServerArchipelException, so callers must catch it or pass it on.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.RemitBatch;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.DTODouble;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;

public interface IPDRemitBatch extends IPersistenceDelegate<RemitBatch> {

  RemitBatch findRemitBatchOrCreateNewOne(long customerID, BusinessUnit bu) throws ServerArchipelException;

  /**
   * Returns nothing, so whatever this call fills in can reach the caller only through the
   * RemitBatch passed in.
   */
  void getMinRouteForRemitBatch(RemitBatch rb) throws ServerArchipelException;

  RemitBatch findRemitBatch(long batchNo, long bu_ID) throws ServerArchipelException;

  boolean isBuDefinedInBusinessUnitsPerUserGroupForCurrentUser(long businessUnitID, long customerID) throws ServerArchipelException;

  double getTotalAmountOfRemitBatch(long remitbatch_id) throws ServerArchipelException;

  void updateRBTotalAmount(long remitbatch_ID, double totalAmount) throws ServerArchipelException;

  void closeRemitBatch(long remitbatch_ID) throws ServerArchipelException;

  RemitBatch getClosedRemitBatchForBUAndDate(long businessUnitID, Date batchDate) throws ServerArchipelException;

  void closeAllRemitBatchPortal() throws ServerArchipelException;

  RemitBatch getOpenRemitBatchForBUDateAndPaymentType(long businessUnitID, Date batchDate, int paymentType) throws ServerArchipelException;

  DTODouble getRemitBatchForWebPayment(long buId) throws ServerArchipelException;
}
