/*
 * Declares reads and updates of SoilCountLine entries as an IPDPOChild. These include a batch
 * update of a raw list, a single-line update from a header id, transaction type and quantity, and
 * a delivery scheme lookup. It also has five loadAll overloads and a counted-and-processed query
 * per customer. The loadAll overloads differ in whether a SelectionCriteria is passed and in which
 * filters are added. All list results are raw ArrayList.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.SoilCountLine;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;

public interface IPDSoilCountLine extends IPDPOChild<SoilCountLine> {

  void updateAllSCLines(ArrayList lines) throws ServerArchipelException;

  /**
   * Returns the SoilCountLine after the update, so the caller gets the line as it stands for that
   * header and transaction type.
   */
  SoilCountLine updateSoilCountLine(long soilCountHeaderID, int transactionType, int qty) throws ServerArchipelException;

  SoilCountLine getLineForContactManager(long routeId) throws ServerArchipelException;

  DeliveryScheme getDeliverySchemeForSoilCountLine(Date date, long routeControlID, long routeID, long customerID, long buID) throws ServerArchipelException;

  /**
   * Five loadAll overloads exist; three take a SelectionCriteria, and the widest adds showPending
   * and the custGroupID and custGroupDepID keys.
   */
  ArrayList loadAll(SelectionCriteria selectionCriteria, long processedBy) throws ServerArchipelException;

  ArrayList loadAll(long processedBy, boolean showProcessed, long custID, long routeID, Date dateFrom) throws ServerArchipelException;

  ArrayList loadAll(SelectionCriteria selectionCriteria, long processedBy, boolean showProcessed, long custID, long depID,
      Date dateFrom) throws ServerArchipelException;

  ArrayList loadAll(long processedBy, boolean showProcessed, long custID, long depID, Date dateFrom, boolean isUnits)
      throws ServerArchipelException;

  ArrayList loadAll(SelectionCriteria selectionCriteria, long processedBy, boolean showProcessed, long custID, long depID,
      Date dateFrom, boolean isUnits, boolean showPending, long custGroupID, long custGroupDepID) throws ServerArchipelException;

  /**
   * isUnits appears here and on two loadAll overloads as a separate boolean flag.
   */
  ArrayList getCountedAndProcessedForCustomer(long RCID, Date dateFrom, long currencyID, long routeID, long actionBy, boolean isUnits)
      throws ServerArchipelException;
}
