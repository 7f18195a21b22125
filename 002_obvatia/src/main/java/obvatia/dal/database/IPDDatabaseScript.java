package obvatia.dal.database;

import obvatia.bl.database.DatabaseScript;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence delegate for database scripts, adding execution, validation and in-use checks.
 */
public interface IPDDatabaseScript
    extends obvatia
    .dal.
    IPersistenceDelegate  <DatabaseScript> {

  /**
   * Executes a given script.
   *
   * @param sqlScript DatabaseScript object containing the SQL to be run.
   * @return status code. If zero, the script did run successfully.
   * @throws ServerArchipelException
   */
  public int executeScript(DatabaseScript sqlScript) throws ServerArchipelException;

  /**
   * Validates a given script.
   *
   * @param sqlStatements a String with the contents of the SQL script.
   * @return <code>true</code> if it is a valid script. <code>false</code> otherwise.
   * @throws ServerArchipelException
   */
  public boolean validateDatabaseScript(String sqlStatements) throws  ServerArchipelException;

  /**
   * Says if a given script is in use
   *
   * @param id long indicating the id of the script
   * @return boolean indicating the situation of the script
   * @throws ServerArchipelException
   */
  public boolean getActiveScript(long id) throws  ServerArchipelException;

  /**
   * Executes the DB script for an invoice. Defined parameters are put as script variables.
   *  
   * @param script DatabaseScript object with the script to run
   * @param invoiceID The invoice ID to process
   * @param params String with the script parameters, in this format: param1,param2,...,paramn
   * @return An ArrayList with a String containing the exit code of the script and a String with the resulting file name.
   * @throws ServerArchipelException
   */
  public ArrayList executeInvoiceScript(DatabaseScript script, long invoiceID, String params) throws ServerArchipelException;

}
