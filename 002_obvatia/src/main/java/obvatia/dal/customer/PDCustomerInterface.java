/*
 * Persists rows of the CUSTOMERINTERFACE table as CustomerInterface objects through JDBC, using
 * the connection that Transaction hands out, and writes a bill-to customer XML file for export.
 * Reads map result columns to setters by position, and each write binds placeholders in the same
 * column order the SQL strings list, so any column change must touch both the SQL text and the
 * matching bind sequence. An empty delivery-to customer number on the object stands for a NULL
 * column, and the load and status-update paths switch to an nvl-based query in that case. Chain
 * and national account records are looked up by code and created when missing, then linked to the
 * customer before the export file is written. Most methods pass failures to ExceptionHandlerServer
 * and close their statements in finally blocks.
 */
package obvatia.dal.customer;

import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Chain;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerInterface;
import obvatia.bl.customer.NationalAccount;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDCustomerInterface
  extends PersistenceDelegate<CustomerInterface>
  implements IPDCustomerInterface
{
  private static final String NEWLINE = "\r\n";
  private static final String TAB = "\t";
  private static final String SPACE = " ";
  
  /**
   * Fills the inherited CREATE, STORE, REMOVE, LOAD and LOCK_AND_GET_UPD_INFO fields with this
   * table's SQL, so the placeholder order of those strings is the order create, store and loadInfo
   * bind in.
   */
  public PDCustomerInterface()
  {
    this.CREATE = getSQLInsert();
    this.STORE = getSQLUpdate();
    this.REMOVE = getSQLDelete();
    this.LOAD = getSQLSelectOneRecord();
    this.LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
  }
  
  /**
   * Lists interface rows joined to the customer they deliver to, with that customer's chain and
   * national account, sorted by delivery-to number. The outer joins keep interface rows that have
   * no matching customer; their chain and national account columns then come back NULL.
   */
  public ArrayList getCollection(SelectionCriteria sc)
    throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;
    try
    {
      // Column positions matter: 1 is the id, 2 to 18 are interface fields, 19 to 21 are chain id,
      // code and name, 22 to 24 the national account, 25 RECNUM and 26 the customer table name.
      String sqlStatement = 
        "SELECT CI.EXTERNALCUSTOMERID, CI.PLANTNUMBER,   CI.CUSTOMERNAME, CI.INSERTSTATUS, CI.ADDRESS, CI.ZIPCODE, CI.CITY, CI.COUNTRYCODE, CI.PHONENUMBER, CI.ABSDELTOCUSTOMERNR, CI.ABSBILLTOCUSTOMERNR, CI.UPDATESTATUS, CI.NATIONALACCOUNTCODE, CI.NATIONALACCOUNTDESC, CI.CHAINCODE, CI.CHAINDESC, CI.SYSTEMUSER_ID, CI.TIMESTAMP, C.CHAIN_ID, CH.CODE, CH.NAME, C.NATIONALACCOUNT_ID, NA.CODE, NA.NAME, CI.RECNUM, c.name \n";
      
      
      
      // "WHERE 0 = 0" lets the optional criteria clause be appended with a plain " AND ..."
      // whether or not other conditions exist.
      sqlStatement = sqlStatement + "from  CUSTOMERINTERFACE CI    left outer join  (CUSTOMER C         left outer join CHAIN CH  ON C.CHAIN_ID = CH.CHAIN_ID   left outer join NATIONALACCOUNT NA ON C.NATIONALACCOUNT_ID = NA.NATIONALACCOUNT_ID   )   on C.CUSTOMERNUMBER = CI.ABSDELTOCUSTOMERNR  WHERE 0 = 0";
      
      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null) {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }
      sqlStatement = sqlStatement + " ORDER BY CI.ABSDELTOCUSTOMERNR ";
      stmt = con.prepareStatement(sqlStatement);
      // Variables are bound only when getSQLWhere produced a clause, because without one the
      // statement has no placeholders.
      if (sqlWhere != null) {
        doBindVariables(stmt, sc);
      }
      rs = stmt.executeQuery();
      al = new ArrayList(rs.getFetchSize());
      while (rs.next())
      {
        long id = rs.getLong(1);
        int index = 1;
        index = 2;
        
        CustomerInterface customerinterface = new CustomerInterface(id);
        customerinterface.setPlantNumber(rs.getString(index++));
        customerinterface.setCustomerName(rs.getString(index++));
        customerinterface.setInsertStatus(rs.getInt(index++));
        customerinterface.setAddress(rs.getString(index++));
        customerinterface.setZipCodeNotNull(rs.getString(index++));
        customerinterface.setCity(rs.getString(index++));
        customerinterface.setCountrycode(rs.getString(index++));
        customerinterface.setPhonenumber(rs.getString(index++));
        
        // wasNull is checked because a NULL delivery-to number is stored as an empty string, which
        // loadInfo and changeChainAndNationalAccount read as the marker for the NULL row.
        String ABSDelCusr = rs.getString(index++);
        if (rs.wasNull()) {
          customerinterface.setAbsDelToCustNr("");
        } else {
          customerinterface.setAbsDelToCustNr(ABSDelCusr);
        }
        customerinterface.setAbsBillToCustNr(rs.getLong(index++));
        customerinterface.setUpdateStatus(rs.getInt(index++));
        customerinterface.setNationalAccountCode(rs.getString(index++));
        customerinterface.setNationalAccountDesc(rs.getString(index++));
        customerinterface.setChainCode(rs.getString(index++));
        customerinterface.setChainDesc(rs.getString(index++));
        customerinterface.setSystemUserID(rs.getLong(index++));
        customerinterface.setTimestamp(rs.getTimestamp(index++));
        
        // getLong returns 0 for NULL, so wasNull is what tells a missing chain from id 0; on NULL
        // the two chain columns are skipped so index reaches 22 for the national account id, just
        // as after reading them.
        long idChain = rs.getLong(index++);
        if (!rs.wasNull())
        {
          Chain c = new Chain(idChain);
          c.setCode(rs.getString(index++));
          c.setName(rs.getString(index++));
          customerinterface.setChain(c);
        }
        else
        {
          index++;
          index++;
        }
        // Same pattern as the chain: with a NULL id, index moves from 23 to 25 so RECNUM and the
        // customer name are still read from columns 25 and 26.
        long idNatAcc = rs.getLong(index++);
        if (!rs.wasNull())
        {
          NationalAccount na = new NationalAccount(idNatAcc);
          na.setCode(rs.getString(index++));
          na.setName(rs.getString(index++));
          customerinterface.setNationalAccount(na);
        }
        else
        {
          index++;
          index++;
        }
        
        customerinterface.setRecNum(rs.getLong(index++));
        customerinterface.setCustomerNameFromCustomerTable(rs.getString(index++));
        al.add(customerinterface);
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return al;
  }
  
  /**
   * Refills an object from the row whose RECNUM the object already holds. Column 1 and RECNUM are
   * not read back, so the object's id and record number stay as they were.
   */
  public void loadInfoOnRecNum(PersistentObject po)
    throws Exception
  {
    int index = 1;
    ResultSet rs = null;
    Connection conn = Transaction.getConnection();
    PreparedStatement stmt = null;
    try
    {
      CustomerInterface customerinterface = (CustomerInterface)po;
      String sqlSelect = 
        "select EXTERNALCUSTOMERID, PLANTNUMBER, CUSTOMERNAME, INSERTSTATUS, ADDRESS, ZIPCODE, CITY, COUNTRYCODE, PHONENUMBER, ABSDELTOCUSTOMERNR, ABSBILLTOCUSTOMERNR, UPDATESTATUS, NATIONALACCOUNTCODE, NATIONALACCOUNTDESC, CHAINCODE, CHAINDESC, SYSTEMUSER_ID, TIMESTAMP, RECNUM from CUSTOMERINTERFACE where RECNUM = ? ";
      stmt = conn.prepareStatement(sqlSelect);
      stmt.setLong(1, customerinterface.getRecNum());
      rs = stmt.executeQuery();
      // A missing row is turned into an SQLException carrying the NO_DATA_FOUND code and then
      // passed to the handler like any other failure.
      if (!rs.next()) {
        throw new SQLException(
          "", "", ExceptionHandlerServer.NO_DATA_FOUND);
      }
      index = 2;
      
      customerinterface.setPlantNumber(rs.getString(index++));
      customerinterface.setCustomerName(rs.getString(index++));
      customerinterface.setInsertStatus(rs.getInt(index++));
      customerinterface.setAddress(rs.getString(index++));
      customerinterface.setZipCodeNotNull(rs.getString(index++));
      customerinterface.setCity(rs.getString(index++));
      customerinterface.setCountrycode(rs.getString(index++));
      customerinterface.setPhonenumber(rs.getString(index++));
      String sABSDelToCust = rs.getString(index++);
      if (rs.wasNull()) {
        customerinterface.setAbsDelToCustNr("");
      } else {
        customerinterface.setAbsDelToCustNr(sABSDelToCust);
      }
      customerinterface.setAbsBillToCustNr(rs.getLong(index++));
      customerinterface.setUpdateStatus(rs.getInt(index++));
      customerinterface.setNationalAccountCode(rs.getString(index++));
      customerinterface.setNationalAccountDesc(rs.getString(index++));
      customerinterface.setChainCode(rs.getString(index++));
      customerinterface.setChainDesc(rs.getString(index++));
      customerinterface.setSystemUserID(rs.getLong(index++));
      customerinterface.setTimestamp(rs.getTimestamp(index++));
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
  }
  
  /**
   * Fills the object from the row matching its id, plant number and delivery-to number, using the
   * statement the caller prepared for three parameters. The statement is closed in finally,
   * including a replacement prepared here, so the caller must not reuse it.
   */
  public void loadInfo(PreparedStatement stmt, CustomerInterface po)
    throws Exception
  {
    ResultSet rs = null;
    try
    {
      int index = 1;
      CustomerInterface customerinterface = po;
      // A NULL delivery-to column never matches "= ?", so for the empty-string marker the passed
      // statement is closed and replaced by one that matches nvl(...,0) = 0 and takes only two
      // parameters.
      if (customerinterface.getAbsDelToCustNr().equals(""))
      {
        stmt.close();
        stmt = 
          Transaction.getConnection().prepareStatement(
          "select EXTERNALCUSTOMERID, PLANTNUMBER, CUSTOMERNAME, INSERTSTATUS, ADDRESS, ZIPCODE, CITY, COUNTRYCODE, PHONENUMBER, ABSDELTOCUSTOMERNR, ABSBILLTOCUSTOMERNR, UPDATESTATUS, NATIONALACCOUNTCODE, NATIONALACCOUNTDESC, CHAINCODE, CHAINDESC, SYSTEMUSER_ID, TIMESTAMP , RECNUM from CUSTOMERINTERFACE where EXTERNALCUSTOMERID = ? and PLANTNUMBER = ? AND  nvl(ABSDELTOCUSTOMERNR, 0) = 0 ");
      }
      stmt.setLong(1, customerinterface.getID());
      stmt.setString(2, customerinterface.getPlantNumber());
      // The third parameter exists only in the original three-placeholder statement, so it is
      // bound only when the number is not empty.
      if (!customerinterface.getAbsDelToCustNr().equals("")) {
    	  stmt.setString(3, customerinterface.getAbsDelToCustNr());
      }
      rs = stmt.executeQuery();
      // Unlike the other loaders, this one does not catch exceptions, so the NO_DATA_FOUND
      // SQLException reaches the caller directly.
      if (!rs.next()) {
        throw new SQLException(
          "", "", ExceptionHandlerServer.NO_DATA_FOUND);
      }
      index = 2;
      
      customerinterface.setPlantNumber(rs.getString(index++));
      customerinterface.setCustomerName(rs.getString(index++));
      customerinterface.setInsertStatus(rs.getInt(index++));
      customerinterface.setAddress(rs.getString(index++));
      customerinterface.setZipCodeNotNull(rs.getString(index++));
      customerinterface.setCity(rs.getString(index++));
      customerinterface.setCountrycode(rs.getString(index++));
      customerinterface.setPhonenumber(rs.getString(index++));
      String sABSDelToCust = rs.getString(index++);
      if (rs.wasNull()) {
        customerinterface.setAbsDelToCustNr("");
      } else {
        customerinterface.setAbsDelToCustNr(sABSDelToCust);
      }
      customerinterface.setAbsBillToCustNr(rs.getLong(index++));
      customerinterface.setUpdateStatus(rs.getInt(index++));
      customerinterface.setNationalAccountCode(rs.getString(index++));
      customerinterface.setNationalAccountDesc(rs.getString(index++));
      customerinterface.setChainCode(rs.getString(index++));
      customerinterface.setChainDesc(rs.getString(index++));
      customerinterface.setSystemUserID(rs.getLong(index++));
      customerinterface.setTimestamp(rs.getTimestamp(index++));
      customerinterface.setRecNum(rs.getLong(index++));
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
  }
  
  /**
   * Empty body: calling it leaves the object unchanged.
   */
  public void loadDetails(CustomerInterface po)
    throws ServerArchipelException
  {}
  
  /**
   * Binds one object into either the insert or the update statement and runs it. The insert has 18
   * placeholders with the new id first; the update has 17 SET placeholders followed by RECNUM. On
   * create the id goes to 1 and index starts the fields at 2, ending with the timestamp at 18; on
   * store the fields start at 1, the timestamp lands at 17 and RECNUM at 18.
   */
  public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)
    throws Exception
  {
    long id = 0L;
    int index = 1;
    CustomerInterface customerinterface = (CustomerInterface)po;
    if (createOperation)
    {
      try
      {
        // Any failure fetching the next id is rethrown as an SQLException with the bundle's
        // msgFail_to_get_nextID text, dropping the original cause.
        id = getTableNextID(Transaction.getConnection(), "CUSTOMERINTERFACE");
      }
      catch (Exception ex)
      {
        throw new SQLException(
          getResourceBundle().getString("msgFail_to_get_nextID"));
      }
      customerinterface.setID(id);
      stmt.setLong(1, customerinterface.getID());
      index++;
    }
    stmt.setString(index++, customerinterface.getPlantNumber());
    stmt.setString(index++, customerinterface.getCustomerName());
    stmt.setInt(index++, customerinterface.getInsertStatus());
    stmt.setString(index++, customerinterface.getAddress());
    if (customerinterface.getZipcode() != null) {
      stmt.setString(index++, customerinterface.getZipcode());
    } else {
      // Binds an SQL NULL of type 12, which is java.sql.Types.VARCHAR, because a null ZIPCODE must
      // be sent as an explicit typed NULL.
      stmt.setNull(index++, 12);
    }
    stmt.setString(index++, customerinterface.getCity());
    stmt.setString(index++, customerinterface.getCountrycode());
    stmt.setString(index++, customerinterface.getPhonenumber());
    stmt.setString(index++, customerinterface.getAbsDelToCustNr());
    stmt.setLong(index++, customerinterface.getAbsBillToCustNr());
    stmt.setInt(index++, customerinterface.getUpdateStatus());
    stmt.setString(index++, customerinterface.getNationalAccountCode());
    stmt.setString(index++, customerinterface.getNationalAccountDesc());
    stmt.setString(index++, customerinterface.getChainCode());
    stmt.setString(index++, customerinterface.getChainDesc());
    stmt.setLong(index++, sysUserID);
    // SYSTEMUSER_ID and TIMESTAMP are always set to the given user and the current time, never
    // taken from the object.
    stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
    if (!createOperation)
    {
      stmt.setLong(index++, customerinterface.getRecNum());
    }
    int rows = stmt.executeUpdate();
    // Only an update that touched no row is an error; a create returns the new id without checking
    // the row count, and a store returns 0.
    if ((!createOperation) && (rows == 0)) {
      throw new SQLException(
        "", "", ExceptionHandlerServer.NO_DATA_FOUND);
    }
    return id;
  }
  
  public long create(PreparedStatement stmt, CustomerInterface po, long sysUserID)
    throws Exception
  {
    return createOrStore(stmt, po, sysUserID, true);
  }
  
  public void store(PreparedStatement stmt, CustomerInterface po, long sysUserID)
    throws Exception
  {
    createOrStore(stmt, po, sysUserID, false);
  }
  
  /**
   * Runs the same update as store, keyed on the object's RECNUM, but prepares its own statement
   * and takes the user id from getSysUserID. Bind order must stay in step with getSQLUpdate: 17
   * SET values, then RECNUM at 18.
   */
  public void storeOnUniqueIndex(PersistentObject newObj)
    throws Exception
  {
    CustomerInterface customerinterface = (CustomerInterface)newObj;
    PreparedStatement stmt = null;
    try
    {
      Connection con = Transaction.getConnection();
      
      String sqlStatement = getSQLUpdate();
      stmt = con.prepareStatement(sqlStatement);
      
      int index = 1;
      stmt.setString(index++, customerinterface.getPlantNumber());
      stmt.setString(index++, customerinterface.getCustomerName());
      stmt.setInt(index++, customerinterface.getInsertStatus());
      stmt.setString(index++, customerinterface.getAddress());
      if (customerinterface.getZipcode() != null) {
        stmt.setString(index++, customerinterface.getZipcode());
      } else {
        stmt.setNull(index++, 12);
      }
      stmt.setString(index++, customerinterface.getCity());
      stmt.setString(index++, customerinterface.getCountrycode());
      stmt.setString(index++, customerinterface.getPhonenumber());
      stmt.setString(index++, customerinterface.getAbsDelToCustNr());
      stmt.setLong(index++, customerinterface.getAbsBillToCustNr());
      stmt.setInt(index++, customerinterface.getUpdateStatus());
      stmt.setString(index++, customerinterface.getNationalAccountCode());
      stmt.setString(index++, customerinterface.getNationalAccountDesc());
      stmt.setString(index++, customerinterface.getChainCode());
      stmt.setString(index++, customerinterface.getChainDesc());
      stmt.setLong(index++, getSysUserID());
      stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
      
      stmt.setLong(index++, customerinterface.getRecNum());
      int rows = stmt.executeUpdate();
      if (rows == 0) {
        throw new SQLException(
          "", "", ExceptionHandlerServer.NO_DATA_FOUND);
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(stmt);
    }
  }
  
  /**
   * Sets the bill-to number on the single interface row for the current business unit's plant and
   * the given delivery-to number. Returns -1 when no row matches, 0 when several match and nothing
   * is changed, and 1 after a successful update.
   */
  public int updateBillCust(long custNr, long debtorNr)
    throws Exception
  {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int result = -1;
    try
    {
      Connection con = Transaction.getConnection();
      String sqlStatement = "";
      sqlStatement = 
        "select ci.externalcustomerid from customerinterface ci where ci.plantnumber = ? and  ci.absdeltocustomernr = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setString(1, getSession().getCurrentBusinessUnit().getPlant().getCode());
      stmt.setLong(2, custNr);
      rs = stmt.executeQuery();
      ArrayList al = new ArrayList(rs.getFetchSize());
      while (rs.next())
      {
        long id = rs.getLong(1);
        CustomerInterface customerinterface = new CustomerInterface(id);
        al.add(customerinterface);
      }
      // The early returns still pass through finally, so the result set and statement are closed
      // on every path.
      if (al.size() > 1)
      {
        result = 0;
        return result;
      }
      if (al.size() < 1) {
        return result;
      }
      // The select statement is closed before the variable is reused for the update; the result
      // set stays open until finally.
      stmt.close();
      sqlStatement = 
        " update CUSTOMERINTERFACE set    ABSBILLTOCUSTOMERNR = ? , SYSTEMUSER_ID = ?, TIMESTAMP = ?  where EXTERNALCUSTOMERID = ? and PLANTNUMBER = ? and  ABSDELTOCUSTOMERNR = ?   ";
      
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setLong(index++, debtorNr);
      stmt.setLong(index++, getSysUserID());
      stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
      stmt.setLong(index++, ((CustomerInterface)al.get(0)).getID());
      stmt.setString(index++, getSession().getCurrentBusinessUnit().getPlant().getCode());
      stmt.setLong(index++, custNr);
      int rows = stmt.executeUpdate();
      // No row updated means the row vanished between the select and the update, reported as
      // NO_DATA_FOUND; if the handler returns instead of throwing, the method returns -1.
      if (rows == 0) {
        throw new SQLException(
          "", "", ExceptionHandlerServer.NO_DATA_FOUND);
      }
      result = 1;
      return result;
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return result;
  }
  
  /**
   * Maps the three property names the selection criteria may use to their column names; any other
   * name throws IllegalArgumentException, and a null name fails on equals.
   */
  public String getDBColumnByProperty(String propertyName)
  {
    if (propertyName.equals("plantNumber")) {
      return "PLANTNUMBER";
    }
    if (propertyName.equals("updateStatus")) {
      return "UPDATESTATUS";
    }
    if (propertyName.equals("insertStatus")) {
      return "INSERTSTATUS";
    }
    throw new IllegalArgumentException("Wrong property : " + propertyName);
  }
  
  /**
   * Three placeholders in id, plant, delivery-to order; rows with a NULL delivery-to number cannot
   * match, which is why loadInfo swaps in its nvl query.
   */
  private static String getSQLSelectOneRecord()
  {
    return 
      "select EXTERNALCUSTOMERID, PLANTNUMBER, CUSTOMERNAME, INSERTSTATUS, ADDRESS, ZIPCODE, CITY, COUNTRYCODE, PHONENUMBER, ABSDELTOCUSTOMERNR, ABSBILLTOCUSTOMERNR, UPDATESTATUS, NATIONALACCOUNTCODE, NATIONALACCOUNTDESC, CHAINCODE, CHAINDESC, SYSTEMUSER_ID, TIMESTAMP, RECNUM from CUSTOMERINTERFACE where EXTERNALCUSTOMERID = ? and PLANTNUMBER = ? AND  ABSDELTOCUSTOMERNR = ? ";
  }
  
  private static String getSQLInsert()
  {
    // The column list has 18 entries, paired with getParams(18); RECNUM is not among the inserted
    // columns.
    return "insert into CUSTOMERINTERFACE (EXTERNALCUSTOMERID, PLANTNUMBER, CUSTOMERNAME, INSERTSTATUS, ADDRESS, ZIPCODE, CITY, COUNTRYCODE, PHONENUMBER, ABSDELTOCUSTOMERNR, ABSBILLTOCUSTOMERNR, UPDATESTATUS, NATIONALACCOUNTCODE, NATIONALACCOUNTDESC, CHAINCODE, CHAINDESC, SYSTEMUSER_ID, TIMESTAMP ) values ( " + 
      getParams(18) + ")";
  }
  
  private static String getSQLUpdate()
  {
    return 
      "update CUSTOMERINTERFACE set PLANTNUMBER = ? ,  CUSTOMERNAME = ?, INSERTSTATUS = ?, ADDRESS = ?, ZIPCODE = ?, CITY = ?, COUNTRYCODE = ?, PHONENUMBER = ?, ABSDELTOCUSTOMERNR = ?, ABSBILLTOCUSTOMERNR = ?, UPDATESTATUS = ?, NATIONALACCOUNTCODE = ?, NATIONALACCOUNTDESC = ?, CHAINCODE = ?, CHAINDESC = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where RECNUM = ? ";
  }
  
  private static String getSQLDelete()
  {
    // Keyed only on EXTERNALCUSTOMERID, so it removes every row with that id whatever its plant or
    // delivery-to number.
    return "delete from CUSTOMERINTERFACE where EXTERNALCUSTOMERID = ? ";
  }
  
  private static String getLockAndGetUpdateInfo()
  {
    // FOR UPDATE locks every row with this id until the current transaction ends, and returns the
    // last writer and time.
    return "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERINTERFACE where EXTERNALCUSTOMERID = ? for update ";
  }
  
  /**
   * Links the interface object to the chain and national account named by its codes, creating
   * either record when its code is not found. Each part is skipped unless both code and
   * description are non-empty.
   */
  public void AddChainAndNationalAccount(CustomerInterface custInterface)
    throws ServerArchipelException
  {
    long chainID = -1L;
    NationalAccount na = null;
    Chain c = null;
    try
    {
      if ((custInterface.getChainCode() != null) && 
        (!custInterface.getChainCode().equals("")) && 
        (custInterface.getChainDesc() != null) && 
        (!custInterface.getChainDesc().equals("")))
      {
        try
        {
          chainID = HelperService.getIDByCode("CHAIN", "CODE", 
            "CHAIN_ID", custInterface.getChainCode());
          c = new Chain(chainID);
          genericLoad(c);
        }
        catch (Exception e)
        {
          // Only ExhaustedResultSetException, thrown when the code lookup finds no row, leads to
          // creating the chain; the new record is committed at once. Other exceptions are dropped
          // here and c is then set as it stands.
          if ((e instanceof ExhaustedResultSetException))
          {
            c = new Chain();
            c.setCode(custInterface.getChainCode());
            c.setName(custInterface.getChainDesc());
            genericCreate(c);
            Transaction.commit();
          }
        }
        custInterface.setChain(c);
      }
      long natAccID = -1L;
      if ((custInterface.getNationalAccountCode() != null) && 
        (!custInterface.getNationalAccountCode().equals("")) && 
        (custInterface.getNationalAccountDesc() != null) && 
        (!custInterface.getNationalAccountDesc().equals("")))
      {
        try
        {
          natAccID = HelperService.getIDByCode("NATIONALACCOUNT", 
            "CODE", "NATIONALACCOUNT_ID", 
            custInterface.getNationalAccountCode());
          na = new NationalAccount(natAccID);
          genericLoad(na);
        }
        catch (Exception e)
        {
          if ((e instanceof ExhaustedResultSetException))
          {
            na = new NationalAccount();
            na.setCode(custInterface.getNationalAccountCode());
            na.setName(custInterface.getNationalAccountDesc());
            genericCreate(na);
            Transaction.commit();
          }
        }
        custInterface.setNationalAccount(na);
      }
    }
    catch (Exception e)
    {
      // Any failure outside the inner lookups rolls back the transaction before handling.
      Transaction.rollback();
      ExceptionHandlerServer.handle(e);
    }
  }
  
  /**
   * Syncs chain and national account records with the interface object's codes and descriptions,
   * attaches them to the customer whose number equals the delivery-to number, resets the interface
   * row's update status to 0, then writes the export file with status "C". Unlike
   * AddChainAndNationalAccount, it needs only a code, decides on a found id greater than 0,
   * renames existing records whose name differs, and does not commit.
   */
  public void changeChainAndNationalAccount(CustomerInterface custInterface, Plant plant, Customer cust)
    throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    try
    {
      NationalAccount na = null;
      Chain c = null;
      if ((custInterface.getChainCode() != null) && 
        (!custInterface.getChainCode().equals("")))
      {
        long chainID = -1L;
        chainID = HelperService.getIDByCode("CHAIN", "CODE", 
          "CHAIN_ID", custInterface.getChainCode());
        if (chainID > 0L)
        {
          c = new Chain(chainID);
          genericLoad(c);
          if (!c.getName().equals(custInterface.getChainDesc()))
          {
            c.setName(custInterface.getChainDesc());
            genericStore(c);
          }
        }
        else
        {
          c = new Chain();
          c.setCode(custInterface.getChainCode());
          c.setName(custInterface.getChainDesc());
          genericCreate(c);
        }
      }
      if ((custInterface.getNationalAccountCode() != null) && 
        (!custInterface.getNationalAccountCode().equals("")))
      {
        long natAccID = -1L;
        natAccID = HelperService.getIDByCode("NATIONALACCOUNT", 
          "CODE", "NATIONALACCOUNT_ID", custInterface.getNationalAccountCode());
        if (natAccID > 0L)
        {
          na = new NationalAccount(natAccID);
          genericLoad(na);
          if (!na.getName().equals(custInterface.getNationalAccountDesc()))
          {
            na.setName(custInterface.getNationalAccountDesc());
            genericStore(na);
          }
        }
        else
        {
          na = new NationalAccount();
          na.setCode(custInterface.getNationalAccountCode());
          na.setName(custInterface.getNationalAccountDesc());
          genericCreate(na);
        }
      }
      // The SET list is built to match what exists: a found chain or account gets a placeholder, a
      // missing one is set to a literal null. With both present the binds are user 1, time 2,
      // chain 3, account 4, customer number 5; with neither, the customer number goes to 3.
      String sqlStatement = 
        "update customer  set systemuser_id = ?, timestamp = ? ";
      if (c != null) {
        sqlStatement = sqlStatement + ", chain_id = ? ";
      } else {
        sqlStatement = sqlStatement + ", chain_id = null ";
      }
      if (na != null) {
        sqlStatement = sqlStatement + ", nationalaccount_id = ? ";
      } else {
        sqlStatement = sqlStatement + ", nationalaccount_id = null ";
      }
      sqlStatement = sqlStatement + "where customernumber = ?";
      
      stmt = con.prepareStatement(sqlStatement);
      
      stmt.setLong(1, getSysUserID());
      stmt.setTimestamp(2, new java.sql.Timestamp(System.currentTimeMillis()));
      int index = 3;
      if (c != null) {
        stmt.setLong(index++, c.getID());
      }
      if (na != null) {
        stmt.setLong(index++, na.getID());
      }
      stmt.setString(index, custInterface.getAbsDelToCustNr());
      
      stmt.executeUpdate();
      
      sqlStatement = 
        " update customerinterface  set updatestatus = ?,  systemuser_id = ?, timestamp = ?  where externalcustomerid = ? and plantnumber = ? ";
      // An empty delivery-to number selects the nvl form, so parameter 6 is bound only in the "=
      // ?" form.
      if (custInterface.getAbsDelToCustNr().equals("")) {
        sqlStatement = sqlStatement + " and nvl(absdeltocustomernr, 0) = 0 ";
      } else {
        sqlStatement = sqlStatement + " and absdeltocustomernr = ? ";
      }
      // The customer update statement is closed before the variable is reused, as finally closes
      // only the last one.
      DbUtils.close(stmt);
      stmt = con.prepareStatement(sqlStatement);
      
      stmt.setInt(1, Integer.valueOf(0).intValue());
      stmt.setLong(2, getSysUserID());
      stmt.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));
      stmt.setLong(4, custInterface.getID());
      stmt.setString(5, custInterface.getPlantNumber());
      if (!custInterface.getAbsDelToCustNr().equals("")) {
        stmt.setString(6, custInterface.getAbsDelToCustNr());
      }
      stmt.executeUpdate();
      // The customer gets the same chain and account just written, possibly null, so the export
      // reflects the new links.
      cust.setChain(c);
      cust.setNationalAccount(na);
      exportCustomerInterface(plant, cust, null, "C");
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(stmt);
    }
  }
  
  /**
   * Escapes text for an XML attribute: & first so the entities made by the later steps are not
   * escaped again, then < and >, and double quotes become spaces because values are wrapped in
   * double quotes. For example, A&B<"C" becomes A&amp;B&lt; C , and null becomes an empty string.
   */
  private String getTextToExport(String originalText)
  {
    if (originalText == null) {
      return "";
    }
    originalText = originalText.replaceAll("&", "&amp;");
    originalText = originalText.replaceAll("<", "&lt;");
    originalText = originalText.replaceAll(">", "&gt;");
    originalText = originalText.replaceAll("\"", " ");
    return originalText;
  }
  
  /**
   * Writes one BillToCustomer XML file for a customer that is its own debtor; any other customer
   * is skipped. The charset and target directory come from plant settings, and the file is named
   * BTC_, the customer number, an underscore, the formatted current time, then .xml. Failures are
   * passed to the handler with " " and the file may then be left partly written.
   */
  public void exportCustomerInterface(Plant plant, Customer cust, CustomerInterface custInterface, String status)
    throws ServerArchipelException
  {
    if (cust.getDebtor().getNumber() != cust.getNumber()) {
      return;
    }
    int chset = 0;
    try
    {
      // If the charset setting cannot be read the value falls back to 0, and ABSUtil maps that to
      // a charset name like any other setting.
      chset = AppServer.getInstance().getIntSettingValue(plant, "EXPORTCHARSET");
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
      chset = 0;
    }
    String charsetName = ABSUtil.getCharsetForSystemSetting(chset);
    
    String exportDirName = null;
    try
    {
      // Without an export directory nothing can be written, so the method returns right after
      // handling the error.
      exportDirName = AppServer.getInstance().getStringSettingValue(plant, "EXPDIRAXAPTA");
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex, " ");
      return;
    }
    FileOutputStream fos = null;
    OutputStreamWriter osw = null;
    
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_hhmmss");
    String FileName = "BTC_" + cust.getNumber() + "_" + 
      sdf.format(new java.sql.Timestamp(System.currentTimeMillis())) + ".xml";
    try
    {
      File file = new File(exportDirName, FileName);
      // The stream is opened with append false, so an existing file of the same name is
      // overwritten.
      fos = new FileOutputStream(file.getAbsolutePath(), false);
      osw = new OutputStreamWriter(fos, charsetName);
      
      // The declared encoding is the same charset name the writer encodes with, so the header
      // matches the bytes.
      osw.write("<?xml version=\"1.0\" encoding =\"" + charsetName + "\"?>" + "\r\n");
      osw.write("<BillToCustomer>\r\n");
      osw.write("\t<Account\r\n");
      osw.write("\t\tSTATUS=\"" + status + "\"" + "\r\n");
      osw.write("\t\tACCOUNTNR=\"" + cust.getNumber() + "\"" + "\r\n");
      // KEYAMIND is REG when the customer has neither chain nor national account; otherwise INT
      // for market segment code "XX" and KEY for any other.
      if ((cust.getChain() == null) && (cust.getNationalAccount() == null))
      {
        osw.write("\t\tKEYAMIND=\"REG\"\r\n");
      }
      else if (cust.getMarketSegment().getCode().equals("XX"))
      {
        osw.write("\t\tKEYAMIND=\"INT\"\r\n");
      }
      else
      {
        osw.write("\t\tKEYAMIND=\"KEY\"\r\n");
      }
      osw.write("\t\tCURRENCY=\"" + cust.getCurrency().getCode() + "\"" + "\r\n");
      if ((cust.getLanguage() != null) && (cust.getLanguage().getCode() != null) && (cust.getLanguage().getCode().equals("NL_NL"))) {
        osw.write("\t\tLANGUAGE=\"NL\"\r\n");
      } else {
        osw.write("\t\tLANGUAGE=\"EN-GB\"\r\n");
      }
      if (cust.getMarketSegment().getCode().equals("XX")) {
        osw.write("\t\tTAXGROUP=\"IC\"\r\n");
      } else {
        osw.write("\t\tTAXGROUP=\"" + getTextToExport(cust.getCountry().getJournalCode()) + "\"" + "\r\n");
      }
      osw.write("\t\tVATNUMBER=\"" + getTextToExport(cust.getVatNumber()) + "\"" + "\r\n");
      if (cust.getInvoiceAddress() != null) {
        osw.write("\t\tZIPCODE=\"" + getTextToExport(cust.getInvoiceAddress().getZipCode()) + "\"" + "\r\n");
      } else {
        osw.write("\t\tZIPCODE=\"\"\r\n");
      }
      osw.write("\t\tCOUNTRY=\"" + getTextToExport(cust.getCountry().getCode()) + "\"" + "\r\n");
      osw.write("\t\tFAX=\"" + getTextToExport(cust.getFaxNo()) + "\"" + "\r\n");
      if (cust.getCustomerBillingInfo() != null) {
        osw.write("\t\tPAYMENTTERM=\"" + getTextToExport(cust.getCustomerBillingInfo().getPaymentTerms().getCode()) + "\"" + "\r\n");
      } else {
        osw.write("\t\tPAYMENTTERM=\"\"\r\n");
      }
      if (cust.getPaymentType() == 6) {
        osw.write("\t\tPAYMENTTYPE=\"INCC\"\r\n");
      } else {
        osw.write("\t\tPAYMENTTYPE=\"Manual\"\r\n");
      }
      if (cust.getCustomerBillingInfo() != null)
      {
        String bankAcc = getTextToExport(cust.getCustomerBillingInfo().getBankAccount());
        // A bank account of "0" is written as an empty attribute.
        if (!bankAcc.equals("0")) {
          osw.write("\t\tBANKACCOUNT=\"" + bankAcc + "\"" + "\r\n");
        } else {
          osw.write("\t\tBANKACCOUNT=\"\"\r\n");
        }
      }
      else
      {
        osw.write("\t\tBANKACCOUNT=\"\"\r\n");
      }
      // The default business unit's plant is reloaded first so its code is filled in before
      // PLANTNR is written.
      if ((cust.getDefaultBU() != null) && (cust.getDefaultBU().getPlant() != null)) {
        genericLoadInfo(cust.getDefaultBU().getPlant());
      }
      if ((cust.getDefaultBU() != null) && (cust.getDefaultBU().getPlant() != null)) {
        osw.write("\t\tPLANTNR=\"" + getTextToExport(cust.getDefaultBU().getPlant().getCode()) + "\"" + "\r\n");
      } else {
        osw.write("\t\tPLANTNR=\"\"\r\n");
      }
      osw.write("\t\tNAME=\"" + getTextToExport(cust.getLegalName()) + "\"" + "\r\n");
      if (cust.getInvoiceAddress() != null)
      {
        // Street, a space and the house number when it is above 0, then the extension with no
        // space: street Main, number 12, extension A gives "Main 12A".
        osw.write("\t\tADDRESS=\"" + getTextToExport(cust.getInvoiceAddress().getStreet()));
        if (cust.getInvoiceAddress().getHouseNr() > 0L) {
          osw.write(" " + cust.getInvoiceAddress().getHouseNr());
        }
        if (cust.getInvoiceAddress().getHouseNrExt() != null) {
          osw.write(getTextToExport(cust.getInvoiceAddress().getHouseNrExt()));
        }
        osw.write("\"\r\n");
        osw.write("\t\tCITY=\"" + getTextToExport(cust.getInvoiceAddress().getCity()) + "\"" + "\r\n");
      }
      else
      {
        osw.write("\t\tADDRESS=\"\"\r\n");
        osw.write("\t\tCITY=\"\"\r\n");
      }
      osw.write("\t\tTELEPHONE=\"" + getTextToExport(cust.getPhoneNo()) + "\"" + "\r\n");
      if (cust.getNationalAccount() != null)
      {
        osw.write("\t\tNATIONALACCOUNTCODE=\"" + getTextToExport(cust.getNationalAccount().getCode()) + "\"" + "\r\n");
        osw.write("\t\tNATIONALACCOUNTDESC=\"" + getTextToExport(cust.getNationalAccount().getName()) + "\"" + "\r\n");
      }
      else
      {
        osw.write("\t\tNATIONALACCOUNTCODE=\"\"\r\n");
        osw.write("\t\tNATIONALACCOUNTDESC=\"\"\r\n");
      }
      // The attributes form the opening Account tag, and CHAINDESC is written last with the
      // closing ">", so any new attribute must go before it.
      if (cust.getChain() != null)
      {
        osw.write("\t\tCHAINCODE=\"" + getTextToExport(cust.getChain().getCode()) + "\"" + "\r\n");
        osw.write("\t\tCHAINDESC=\"" + getTextToExport(cust.getChain().getName()) + "\">" + "\r\n");
      }
      else
      {
        osw.write("\t\tCHAINCODE=\"\"\r\n");
        osw.write("\t\tCHAINDESC=\"\">\r\n");
      }
      osw.write("\t</Account>\r\n");
      osw.write("</BillToCustomer>\r\n");
    }
    catch (IOException ex)
    {
      ExceptionHandlerServer.handle(ex, " ");
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex, " ");
    }
    finally
    {
      // The writer is closed before the stream so its buffered text is flushed into the file.
      try
      {
        if (osw != null) {
          osw.close();
        }
        if (fos != null) {
          fos.close();
        }
      }
      catch (Exception ex)
      {
        ExceptionHandlerServer.handle(ex, " ");
      }
    }
  }
  
  /**
   * Sets the plant number on every interface row with the given delivery-to number, across all
   * plants; the row count is not checked.
   */
  public void updatePlantForCustomer(String plantCode, long custNo)
    throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    
    PreparedStatement stmt = null;
    String sqlStatement = " update customerinterface     set plantnumber = ?   where absdeltocustomernr = ? ";
    try
    {
      stmt = con.prepareStatement(sqlStatement);
      stmt.setString(1, plantCode);
      stmt.setLong(2, custNo);
      stmt.executeUpdate();
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
    }
    finally
    {
      DbUtils.close(stmt);
    }
  }
  
  /**
   * Sets INSERTSTATUS on the row matching id, plant and record number; when no row matches,
   * nothing changes and no error is raised.
   */
  public void updateStatusForCRMI(long crmi_ID, String plantNumber, long recnum, int status)
    throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    
    PreparedStatement stmt = null;
    String sqlStatement = " update customerinterface     set INSERTSTATUS = ?   where EXTERNALCUSTOMERID = ?   AND PLANTNUMBER=?   AND RECNUM=? ";
    try
    {
      stmt = con.prepareStatement(sqlStatement);
      stmt.setInt(1, status);
      stmt.setLong(2, crmi_ID);
      stmt.setString(3, plantNumber);
      stmt.setLong(4, recnum);
      stmt.executeUpdate();
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
    }
    finally
    {
      DbUtils.close(stmt);
    }
  }
}
