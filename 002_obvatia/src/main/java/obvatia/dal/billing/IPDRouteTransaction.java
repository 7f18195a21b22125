/*
 * Declares the persistence contract for RouteTransaction records. It has check-in screen queries
 * driven by SelectionCriteria, counts and status updates per route control, approval and rejection
 * of contract adjustments, and route-returns lookups that hand back DTOs. It extends
 * IPersistenceDelegate typed to RouteTransaction. Ids are passed as long values, and status and
 * type codes as int values.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.RouteTransaction;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.DTONumber;
import obvatia.dto.ra.TransactionDTO;
import obvatia.dto.scan.DTOItemDetailsRouteReturns;
import obvatia.dto.scan.DTORouteTransactionInfoRouteReturns;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.List;

public interface IPDRouteTransaction extends IPersistenceDelegate<RouteTransaction> {

  ArrayList<RouteTransaction> getInvoiceAdjustmentsTransactionsForCheckInScreen(SelectionCriteria cr) throws ServerArchipelException;

  ArrayList<RouteTransaction> getOrderTransactionsForCheckInScreen(SelectionCriteria cr) throws ServerArchipelException;

  /**
   * Returns an int count for one route control and category, with isLineRequired as an extra
   * filter flag.
   */
  int countRouteTransPerCategory(long routeControlID, long routeTransCategory, boolean isLineRequired) throws ServerArchipelException;

  void updateRouteTransaction(RouteTransaction routeTransaction) throws ServerArchipelException;

  void processRejectedTransForRouteControl(long routeControlID) throws ServerArchipelException;

  void UpdateTransactionsForNewlyAddedPerson(long personID) throws ServerArchipelException;

  /**
   * Returns an int rather than a boolean, so callers read the answer from a numeric value.
   */
  int hasOrdersPending(long routeID, long customerID) throws ServerArchipelException;

  /**
   * Takes a RouteTransaction and an asCopy flag and returns a raw ArrayList.
   */
  ArrayList getRouteTransactionsWithSameMaster(RouteTransaction rt, boolean asCopy) throws ServerArchipelException;

  /**
   * Takes the InvoiceHeader and InvoiceLine objects together with an int creditType, and returns
   * one RouteTransaction.
   */
  RouteTransaction getRouteTransactionForInvoiceLineAndTransType(InvoiceHeader ih, InvoiceLine il, int creditType) throws ServerArchipelException;

  RouteTransaction getRouteTansactionForRouteControl(int transType, long routeControlID) throws ServerArchipelException;

  void approveAllTransForRouteControl(long rcID) throws ServerArchipelException;

  List<RouteTransaction> getApplyPaymentTransactionsForRoute(InvoiceHeader invoiceHeader) throws ServerArchipelException;

  /**
   * Keyed on an invoice header id; an int status and an error message string are written with it.
   */
  void updateTransactionToProcessed(long invoiceHeaderID, int status, String errorMessage) throws ServerArchipelException;

  long getOldMasterRouteTransactionID(TransactionDTO transactionDTO) throws ServerArchipelException;

  List<RouteTransaction> getContractApprovedTransForAddOrModifyProductBilling(long routeControlID, int routeTransactionType) throws ServerArchipelException;

  int getAllApprovedContractTrans(long routeControlID) throws ServerArchipelException;

  /**
   * The processed form takes a route transaction id and a plpcID, while the error form below takes
   * an actionID and a message instead.
   */
  void updateRouteContractTransactionStatusAsProcessed(long routeTransID, long plpcID) throws ServerArchipelException;

  void updateRouteContractTransactionStatusAsError(long actionID, String errorMessage) throws ServerArchipelException;

  ArrayList<RouteTransaction> getContractAdjustmentsTransactionsForCheckInScreen(SelectionCriteria cr) throws ServerArchipelException;

  List<RouteTransaction> getContractApprovedTransForAddOrModifyDeliveryBilling(long routeControlID, int routeTransactionType) throws ServerArchipelException;

  List<RouteTransaction> getContractApprovedTransForQuitProductOrDeliveryBilling(long routeControlID, int routeTransactionType) throws ServerArchipelException;

  void updateContractAdjustmentsTransactionsForCheckInScreen(RouteTransaction rt) throws ServerArchipelException;

  void updateContractAdjustmentsTransactionsForCheckInScreenOnSameDepartment(RouteTransaction rt) throws ServerArchipelException;

  /**
   * Takes a list of ids and returns one boolean for all of them together.
   */
  boolean existOpenTransactionsForContract(List<Long> ids) throws ServerArchipelException;

  /**
   * Applies a single int status to every transaction in the list passed in.
   */
  void approveRejectContractAdjustments(List<RouteTransaction> updatedRouteTansactionsForChangeStatus, int status) throws ServerArchipelException;

  boolean isTransactionAlreadyUploaded(TransactionDTO TransactionDTO) throws ServerArchipelException;

  boolean isRouteTransactionAlreadyProcessed(RouteTransaction routeTransaction, int status) throws ServerArchipelException;

  ArrayList<RouteTransaction> getRouteOrderTransactionsForProcessing(SelectionCriteria selectionCriteria) throws ServerArchipelException;

  int getNumberOfItemsScannedForReturn(long routeTransactionID) throws ServerArchipelException;

  List<DTONumber> getDisplayedToScanProductsForRouteReturns(long routeControlID) throws ServerArchipelException;

  int getNumberOfItemsProcessedForRouteReturns(long routeTransactionID) throws ServerArchipelException;

  /**
   * updateOrDelete is an int, so one method serves two operations chosen by that value.
   */
  void updateRouteTransactionForRouteReturns(long routeTransactionId, int updateOrDelete) throws ServerArchipelException;

  /**
   * languageID and showRouteCodeColumn are passed next to the route control id for the rows
   * returned.
   */
  List<DTOItemDetailsRouteReturns> getItemsReturned(long routeControlID, long languageID, boolean showRouteCodeColumn) throws ServerArchipelException;

  List<Long> getUniqueItemsForStatusUpdate(long routeControlID) throws ServerArchipelException;

  /**
   * First of four ways to obtain a DTORouteTransactionInfoRouteReturns: by route transaction id
   * here, then by route control and type id, by route string and return type, and by a primary id
   * string.
   */
  DTORouteTransactionInfoRouteReturns getRouteTransactionInfoForReturn(long routeTrabsactionID) throws ServerArchipelException;

  DTORouteTransactionInfoRouteReturns getRouteTransactionInfoForReturnForRouteControl(long routeControlID, long routeTransactionTypeID) throws ServerArchipelException;

  DTORouteTransactionInfoRouteReturns getFirstUniqueItemIdForRoute(String route, long returnType) throws ServerArchipelException;

  DTORouteTransactionInfoRouteReturns getRouteTransactionInfoForReturnForPrimaryID(String foundPrimaryID) throws ServerArchipelException;
}
