package obvatia.dal.database;

import obvatia.bl.database.DatabaseScript;
import obvatia.dal.SqlRows;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Clob;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the links between customers and database scripts (table
 * DATABASESCRIPTCUSTOMER): the scripts run for each invoice of the customer.
 */
@Repository
public class PDDatabaseScriptCustomer implements IPDDatabaseScriptCustomer
{
  /**
   * Only active scripts are joined in (ACTIVE = 'Y'). Ordering by code and then by ID keeps the
   * order fixed when two scripts share a code. The column order here is the index order read
   * below.
   */
  private static final String SELECT = "select S.DATABASESCRIPT_ID, S.CODE, S.DESCRIPTION, S.SCRIPT, S.ACTIVE, S.FILENAMEPREFIX, S.FILENAMEEXTENSION, "
      + "S.STORELOCATION, S.SPECIFICLOCATION, S.SYSTEMUSER_ID, S.TIMESTAMP from DATABASESCRIPTCUSTOMER C, DATABASESCRIPT S "
      + "where C.DATABASESCRIPT_ID = S.DATABASESCRIPT_ID and C.CUSTOMER_ID = ? and S.ACTIVE = 'Y' order by S.CODE, S.DATABASESCRIPT_ID";

  /**
   * The active scripts linked to the customer, in code order; an empty list when there are none.
   */
  @Override
  public ArrayList<DatabaseScript> getDatabaseScriptsForInvoice(long customerID) throws ServerArchipelException
  {
    ArrayList<DatabaseScript> scripts = new ArrayList<DatabaseScript>();
    for (Object[] row : SqlRows.rows(SELECT, customerID))
    {
      DatabaseScript script = new DatabaseScript(SqlRows.toLong(row[0]));
      script.setCode(SqlRows.toStr(row[1]));
      script.setDescription(SqlRows.toStr(row[2]));
      // SCRIPT can come back as a CLOB, so it goes through text rather than straight to a string.
      script.setScript(text(row[3]));
      script.setActive(SqlRows.isYes(row[4]));
      script.setFileNamePrefix(SqlRows.toStr(row[5]));
      script.setFileNameExtension(SqlRows.toStr(row[6]));
      script.setStoreLocation(SqlRows.toInt(row[7]));
      script.setSpecificLocation(SqlRows.toStr(row[8]));
      script.setSystemUserID(SqlRows.toLong(row[9]));
      script.setTimestamp(SqlRows.toTimestamp(row[10]));
      scripts.add(script);
    }
    return scripts;
  }

  /** The text of the SCRIPT column, which the driver may give as a CLOB. */
  private static String text(Object value) throws ServerArchipelException
  {
    if (value instanceof Clob)
    {
      try
      {
        Clob clob = (Clob) value;
        // getSubString counts from 1. The cast to int limits the text to Integer.MAX_VALUE
        // characters.
        return clob.getSubString(1, (int) clob.length());
      }
      catch (Exception e)
      {
        ExceptionHandlerServer.handle(e);
      }
    }
    return SqlRows.toStr(value);
  }
}
