package obvatia.dal.billing;

import obvatia.bl.billing.RemitBatch;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.DTODouble;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;

/**
 * Persistence delegate for remit batches. Every method can fail with ServerArchipelException, so
 * callers must handle it rather than assume a result.
 */
public interface IPDRemitBatch extends IPersistenceDelegate<RemitBatch> {

  /**
   * Per its name, returns an existing batch for the id and business unit or creates one, so a
   * caller may get back a new, unsaved-looking batch.
   */
  RemitBatch findRemitBatchOrCreateNewOne(long paramLong, BusinessUnit paramBusinessUnit) throws ServerArchipelException;

  void getMinRouteForRemitBatch(RemitBatch paramRemitBatch) throws ServerArchipelException;

  RemitBatch findRemitBatch(long paramLong1, long paramLong2) throws ServerArchipelException;

  boolean isBuDefinedInBusinessUnitsPerUserGroupForCurrentUser(long paramLong1, long paramLong2) throws ServerArchipelException;

  double getTotalAmountOfRemitBatch(long paramLong) throws ServerArchipelException;

  /**
   * Stores the given total for the batch id. The value is a double, so totals carry floating-point
   * rounding.
   */
  void updateRBTotalAmount(long paramLong, double paramDouble) throws ServerArchipelException;

  void closeRemitBatch(long paramLong) throws ServerArchipelException;

  /**
   * Uses java.sql.Date, so only the day part of the date takes part in the match.
   */
  RemitBatch getClosedRemitBatchForBUAndDate(long paramLong, Date paramDate) throws ServerArchipelException;

  void closeAllRemitBatchPortal() throws ServerArchipelException;

  RemitBatch getOpenRemitBatchForBUDateAndPaymentType(long paramLong, Date paramDate, int paramInt) throws ServerArchipelException;

  DTODouble getRemitBatchForWebPayment(long paramLong) throws ServerArchipelException;
}
