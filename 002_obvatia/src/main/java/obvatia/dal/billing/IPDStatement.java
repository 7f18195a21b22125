/*
 * Declares statement queries on top of IPDGenericInvoiceHeader rather than extending
 * IPersistenceDelegate directly. It has raw-list queries for open charges and reprints, a route
 * number per customer, typed StatementDTO loading from ids, and a long lookup per customer,
 * dimension and date.
 */
package obvatia.dal.billing;

import obvatia.dto.ra.StatementDTO;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

public interface IPDStatement extends IPDGenericInvoiceHeader {

  ArrayList getStatementsForOpenCharges(ArrayList customerIds, long currencyID) throws ServerArchipelException;

  /**
   * Nine filters in one call, from dates and customer code ranges to group ids, all passed as
   * separate arguments.
   */
  ArrayList getStatementsForReprint(Date dateFrom, long currencyId, long yearIso, int week, long customerId,
      String custCodeFrom, String custCodeTo, long custGroupID, long customerGroupDep) throws ServerArchipelException;

  int getRouteNumberForCustomer(long customerId) throws ServerArchipelException;

  List<StatementDTO> getStatemens(List<Long> statementIds) throws ServerArchipelException;

  long getDelToCustomerExistingStatement(long customerID, long dimension1Id, Date opsDate) throws ServerArchipelException;
}
