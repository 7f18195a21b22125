/*
 * Declares the persistence contract for StatementLine, adding a query of invoices to print for a
 * raw list of statement ids.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.StatementLine;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

public interface IPDStatementLine extends IPersistenceDelegate<StatementLine> {

  ArrayList getInvoicesToPrintForStatement(ArrayList statementIds) throws ServerArchipelException;

  /**
   * Overload of the one-argument form that adds a typed list of Date values as a second argument.
   */
  ArrayList getInvoicesToPrintForStatement(ArrayList statementIds, ArrayList<Date> excludeBinIds) throws ServerArchipelException;
}
