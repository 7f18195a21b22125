package obvatia.dal.database;

import obvatia.bl.database.DatabaseScript;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence delegate of the links between customers and database scripts.
 */
public interface IPDDatabaseScriptCustomer {

  /**
   * Returns the active invoice scripts linked to the customer, an empty list if there are none.
   *
   * @param customerID the customer of the invoice
   */
  public ArrayList<DatabaseScript> getDatabaseScriptsForInvoice(long customerID) throws ServerArchipelException;

}
