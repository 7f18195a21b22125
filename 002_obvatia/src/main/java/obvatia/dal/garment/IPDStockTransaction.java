/*
 * Declares persistence and export operations for StockTransaction by extending
 * IPersistenceDelegate typed to StockTransaction. The three export methods write to a
 * caller-supplied BufferedWriter, take a Plant and java.sql.Date bounds, and return a long. The
 * first two also take a ScheduledProcessLogFile, a manual flag and a
 * ProxyCallbackProgressListener. The remaining methods look up, update or list transactions by id
 * or SelectionCriteria, and all of them throw ServerArchipelException.
 */
package obvatia.dal.garment;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.garment.StockTransaction;
import obvatia.bl.plant.Plant;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.garment.DTOStockTransaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.BufferedWriter;
import java.sql.Date;
import java.util.ArrayList;

public interface IPDStockTransaction extends IPersistenceDelegate<StockTransaction> {

  /**
   * Writes to the given BufferedWriter, which the caller owns; the long result is returned to the
   * caller, and buID filters the export.
   */
  public long exportPOTransaction(Plant plant, Date dateFrom, Date dateTo,
      ABSResourceBundle resource, BufferedWriter bufferedWriter,
      ScheduledProcessLogFile logFile, String fileName, boolean manual,
      ProxyCallbackProgressListener progressListener, long expExactPriceDif, long expExactPO, long buID)
      throws ServerArchipelException;

  /**
   * Same export shape as exportPOTransaction with more ledger accounts; the many adjacent long
   * parameters make misordered arguments compile silently.
   */
  public long exportOtherTransaction(Plant plant, Date dateFrom, Date dateTo,
      ABSResourceBundle resource, BufferedWriter bufferedWriter,
      ScheduledProcessLogFile logFile, String fileName, boolean manual,
      ProxyCallbackProgressListener progressListener, long expExactStockCorrection,
      long expExactReceive, long expExactSales, long expExactIssue, long expExactReturnToStock,
      long expExactMoveStock, long expExactRagFromStock, long buID)
      throws ServerArchipelException;

  /**
   * Unlike the other two exports, this one takes a single lastExportDate instead of a date range
   * and places the plant after the file name. It has no progress listener or manual flag, and it
   * adds a currency String and a user id.
   */
  public long exportPriceChangeTransaction(Date lastExportDate,
      ABSResourceBundle resource, BufferedWriter bufferedWriter,
      ScheduledProcessLogFile logFile, String fileName, Plant plant,
      String defaultCurrency, long userId) throws ServerArchipelException;

  /**
   * confirmationDate is an int, not a java.sql.Date like the other dates in this interface, so
   * callers must pass it in the integer form the implementation reads.
   */
  public void processDelayedStockTransactionsForConfirmMountingOrder(
      long shipGuideId, long ordLatePedId, int confirmationDate) throws ServerArchipelException;

  /**
   * Selects one StockTransaction from a detail id, a ship date, two further ids and two adjacent
   * booleans; swapping initialPO and fromCustomer still compiles.
   */
  public StockTransaction getUniqueStockTransaction(long detailId,
      Date shipdte, long cntrID, long carrierID, boolean initialPO,
      boolean fromCustomer) throws ServerArchipelException;

  public ArrayList getCollectionForInquiryStock(SelectionCriteria criteria) throws ServerArchipelException;

  public StockTransaction getStockTransactionForInquiryStock(long stid)
      throws ServerArchipelException;

  /**
   * Two overloads; the five-argument form also records a document number and an int
   * document type.
   */
  public void updateStockTransaction(long stockTransactionID,
      long transTypeID, long stockReservationPerGradeID)
      throws ServerArchipelException;

  public void updateStockTransaction(long stockTransactionID,
      long transTypeID, long stockReservationPerGradeID, long documentNumber, int documentType)
      throws ServerArchipelException;

  public ArrayList getBusinessUnitsForExport(Plant plant)
      throws ServerArchipelException;
	
  /**
   * The only method here that returns a typed list, ArrayList<DTOStockTransaction>; the other
   * collection methods return raw ArrayList.
   */
  public ArrayList<DTOStockTransaction> getReceptionHistory(SelectionCriteria criteria) throws ServerArchipelException;
	
}
