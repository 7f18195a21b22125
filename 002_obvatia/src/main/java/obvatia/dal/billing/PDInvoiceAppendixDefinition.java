package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.UserDefinedReport;
import obvatia.bl.billing.InvoiceAppendixDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate mapping InvoiceAppendixDefinition to table INVOICEAPPENDIXDEFINITION; Y/N
 * text columns map to booleans.
 */
@Repository
public final class PDInvoiceAppendixDefinition extends PersistenceDelegate<InvoiceAppendixDefinition> implements IPDInvoiceAppendixDefinition {
  
  /**
   * Column order here fixes the result-set positions used by readDataIntoObject and the bind order
   * of the insert; both must change together with this list.
   */
  private final static String FIELDS = "INVOICEAPPENDIXDEFINITION_ID, INVOICEAPPENDIXTYPE, DESCRIPTION, REPORTNAME, MANUAL, DIRECTINVOICE, RESIDENTIALSERVICES, OTHERSERVICES, CUSTOMERCODE, MODULE, SYSTEMUSER_ID, TIMESTAMP, REPORTTYPE, USERDEFINEDRPT_ID ";
   
  {
    // SQL texts are built once per instance in an initializer and stored in the inherited
    // statement fields.
    CREATE = getSQLInsert();
    STORE = getSQLUpdate();
    REMOVE = getSQLDelete();
    LOAD = getSQLSelectOneRecord();
    LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
  }
  
  
  public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException  {
  Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;

    try {
      // appendix type 37 (wearer invoice category) is only listed when the module is present
      boolean hasWearerInvoiceCategory = AppServer.getInstance().hasModule("WEARERINVOICECATEGORY");
      String sqlStatement = getSQLSelectAll();
      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null) {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }
      if (!hasWearerInvoiceCategory) {
        // The exclusion is appended after the caller's criteria, so bind positions set by
        // doBindVariables are unaffected.
        sqlStatement = sqlStatement.concat(" AND " + "INVOICEAPPENDIXTYPE" + " <> 37");
      }
      stmt = con.prepareStatement(sqlStatement);
      // Binding only when a WHERE part was added keeps placeholder count and bound values in step.
      if (sqlWhere != null) {
        doBindVariables(stmt, sc);
      }
      rs = stmt.executeQuery();

      // getFetchSize is only a capacity hint; a driver returning 0 still gives a growable empty
      // list.
      al = new ArrayList(rs.getFetchSize());

      // Each row is read by readDataIntoObject from column 2 on, as single loads are, so listed
      // objects carry the stored user-defined report too.
      while (rs.next()) {
        InvoiceAppendixDefinition invoiceappendixdefinition = new InvoiceAppendixDefinition(rs.getLong(1));
        readDataIntoObject(rs, invoiceappendixdefinition, 2);
        al.add(invoiceappendixdefinition);
     }
     return al;
    }catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
      // After a handled SQLException the caller gets null if the failure came before the list was
      // made, or a partly filled list if it came during the loop.
      return al;
    }finally {
      DbUtils.close(rs, stmt);
    }
}  
  /**
   * Reads the data from result set (LOAD request) into object.
   * @param rs resultset to get data from
   * @param po object to read data into
   * @param index position in recultset where to start reading
   * @return int - position in recordsest after reading last data.
   * @throws SQLException error on sql access to resultset
   */
  public int readDataIntoObject(ResultSet rs, InvoiceAppendixDefinition po, int index) throws SQLException {
    InvoiceAppendixDefinition invoiceappendixdefinition = po;

        invoiceappendixdefinition.setInvoiceAppendixType(rs.getInt(index++));
        invoiceappendixdefinition.setDescription(rs.getString(index++));
        invoiceappendixdefinition.setReportName(rs.getString(index++));
        invoiceappendixdefinition.setManual("Y".equals(rs.getString(index++)));
        invoiceappendixdefinition.setDirectInvoice("Y".equals(rs.getString(index++)));
        invoiceappendixdefinition.setResidentialServices("Y".equals(rs.getString(index++)));
        invoiceappendixdefinition.setOtherServices("Y".equals(rs.getString(index++)));
        invoiceappendixdefinition.setCustomerCode(rs.getString(index++));
        invoiceappendixdefinition.setModule(rs.getString(index++));
        invoiceappendixdefinition.setSystemUserID(rs.getLong(index++));
        invoiceappendixdefinition.setTimestamp(rs.getTimestamp(index++));
        invoiceappendixdefinition.setReportType(rs.getInt(index++));
        // getLong returns 0 for SQL NULL, so wasNull must be checked right after this read to tell
        // "no report" from ID 0.
        long idReport = rs.getLong(index++);
        if (rs.wasNull())
          invoiceappendixdefinition.setUserDefinedReport((UserDefinedReport) null);
        else
          invoiceappendixdefinition.setUserDefinedReport(new UserDefinedReport(idReport));

    // Returned index points just past USERDEFINEDRPT_ID, for callers reading further columns.
    return index;

  }

  /** Loads information about the InvoiceAppendixDefinition object from 
    * the database into java class.
    * @param stmt Statement object for database access    
    * @param po PersistentObject
    * @throws Exception error on sql access to resultset
    */
  public void loadInfo(PreparedStatement stmt, InvoiceAppendixDefinition po) throws Exception {

    ResultSet rs = null;
    try {
      int index = 1;
      InvoiceAppendixDefinition invoiceappendixdefinition=po;
      stmt.setLong(index, invoiceappendixdefinition.getID());   
      rs = stmt.executeQuery();
      if (rs.next()) {
        // Column 1 is the ID, already known from the object, so reading starts at the type column.
        index=2;
        readDataIntoObject(rs,invoiceappendixdefinition, index);
      } else {
        // A missing row surfaces as a NO_DATA_FOUND SQLException, not as an unchanged object.
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      }
    }  finally {
      DbUtils.close(rs);
    }
  }

  /** Loads details for InvoiceAppendixDefinition object from 
    * the database into java class.
    * 
    * @throws ServerArchipelException
    */
    
  public void loadDetails(InvoiceAppendixDefinition po) throws ServerArchipelException {
    // Only the referenced user-defined report is loaded, and only when one is set.
    InvoiceAppendixDefinition invoiceappendixdefinition=po; 
     if (invoiceappendixdefinition.getUserDefinedReport() != null)      
          genericLoadInfo(invoiceappendixdefinition.getUserDefinedReport());
  }


   /** Creates or stores InvoiceAppendixDefinition object in 
    * the database.
    * @param stmt Statement object for database access    
    * @param po PersistentObject
    * @param sysUserID id of system user
    * @param createOperation true if create, false - for update
    * @return ID of the created record, 0 for update
    * @throws Exception error on sql access to resultset
    */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
      long id=0;
      int index = 1;
      InvoiceAppendixDefinition invoiceappendixdefinition=(InvoiceAppendixDefinition)po;
      if (createOperation) {
        try {
          id = getTableNextID(Transaction.getConnection(), "INVOICEAPPENDIXDEFINITION");
        } catch (Exception ex) {
          // Any failure to obtain the next ID is rethrown as SQLException with a localized
          // message; the original cause is not kept.
          throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID")); 
        }
        invoiceappendixdefinition.setID(id);
        stmt.setLong(index++, invoiceappendixdefinition.getID());    
      }
     // Set the value of InvoiceAppendixType to the id of the record if not set by another method
    if (invoiceappendixdefinition.getInvoiceAppendixType() <= 0)
        invoiceappendixdefinition.setInvoiceAppendixType((int)id);
    // The order of these binds must match FIELDS for insert and the SET list for update; the only
    // difference is the leading ID bind on create.
    stmt.setLong(index++, invoiceappendixdefinition.getInvoiceAppendixType());    
    stmt.setString(index++, invoiceappendixdefinition.getDescription());    
    stmt.setString(index++, invoiceappendixdefinition.getReportName());    
    stmt.setString(index++, invoiceappendixdefinition.isManual()?"Y":"N");    
    stmt.setString(index++, invoiceappendixdefinition.isDirectInvoice()?"Y":"N");    
    stmt.setString(index++, invoiceappendixdefinition.isResidentialServices()?"Y":"N");    
    stmt.setString(index++, invoiceappendixdefinition.isOtherServices()?"Y":"N");    
    stmt.setString(index++, invoiceappendixdefinition.getCustomerCode());    
    stmt.setString(index++, invoiceappendixdefinition.getModule());    
stmt.setLong(index++, sysUserID);    
    // The timestamp is taken from the application server clock at write time, not from the object.
    stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));    
    stmt.setInt(index++, invoiceappendixdefinition.getReportType());    
        if (invoiceappendixdefinition.getUserDefinedReport() == null)
          stmt.setNull(index++, Types.NUMERIC);
        else
          stmt.setLong(index++, invoiceappendixdefinition.getUserDefinedReport().getID());
        
    // The update's last placeholder is the WHERE ID, so the ID is bound after all data columns.
    if (!createOperation) 
      stmt.setLong(index++, po.getID());   
      
      int rows=stmt.executeUpdate();

      // Zero updated rows means the record no longer exists; it is reported as NO_DATA_FOUND
      // rather than silently ignored.
      if (!createOperation && rows == 0) 
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        
      // Returns the new ID on create and 0 on store.
      return id;  
 }

  public long create(PreparedStatement stmt, InvoiceAppendixDefinition po, long sysUserID) throws Exception {
      return createOrStore(stmt, po, sysUserID, true);
  }
  
  public void store(PreparedStatement stmt, InvoiceAppendixDefinition po, long sysUserID) throws Exception {
      createOrStore(stmt, po, sysUserID, false);
  }  


/**
   * Get statement selecting all records.
   * @return sql select-all statement
   */
  private static String getSQLSelectAll() {
     // "where 0=0" lets extra conditions always be appended with " AND ".
     return "select " + FIELDS + "from INVOICEAPPENDIXDEFINITION where 0=0";
  }
  
  /**
   * Get statement selecting one record by id.
   * @return sql select statement for one record
   */

  private static String getSQLSelectOneRecord() {
     return "select " + FIELDS + " from INVOICEAPPENDIXDEFINITION where INVOICEAPPENDIXDEFINITION_ID = ?";
  }

  /**
   * Get statement for 'insert' operation.
   */

  private static String getSQLInsert() {
    // Fourteen placeholders, one per column in FIELDS.
    return "insert into INVOICEAPPENDIXDEFINITION (" + FIELDS + ") values ( " + getParams(14) + " )";
  }
  
/**
   * Get statement for UPDATE operation.
   */
    private static String getSQLUpdate() {
    return "update INVOICEAPPENDIXDEFINITION set INVOICEAPPENDIXTYPE = ?, DESCRIPTION = ?, REPORTNAME = ?, MANUAL = ?, DIRECTINVOICE = ?, RESIDENTIALSERVICES = ?, OTHERSERVICES = ?, CUSTOMERCODE = ?, MODULE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, REPORTTYPE = ?, USERDEFINEDRPT_ID = ? where INVOICEAPPENDIXDEFINITION_ID = ? ";
  }

/**
   * Get statement for DELETE operation.
   */
  private static String getSQLDelete() {
    return "delete from INVOICEAPPENDIXDEFINITION where INVOICEAPPENDIXDEFINITION_ID = ? ";
  }
  
 /**
   * Get statement locking the record and reading its update info.
   */
  private static String getLockAndGetUpdateInfo() {
    // Locks the row and returns its last writer and time, presumably for a concurrent-change check
    // by the caller.
    return "select SYSTEMUSER_ID, TIMESTAMP from INVOICEAPPENDIXDEFINITION where INVOICEAPPENDIXDEFINITION_ID = ? for update ";
  }


  /** Method to convert java property names to db columns
    * @param property java property of the object
    * @return String db column 
    */
  
  public String getDBColumnByProperty(String property) {
    if (property.equals("invoiceAppendixType"))  
      return "INVOICEAPPENDIXTYPE";
    if (property.equals("description"))  
      return "DESCRIPTION";
    if (property.equals("reportName"))  
      return "REPORTNAME";
    if (property.equals("manual"))  
      return "MANUAL";
    if (property.equals("directInvoice"))  
      return "DIRECTINVOICE";
    if (property.equals("residentialServices"))  
      return "RESIDENTIALSERVICES";
    if (property.equals("otherServices"))  
      return "OTHERSERVICES";
    if (property.equals("reportType"))  
      return "REPORTTYPE";
    throw new IllegalArgumentException("Wrong property : " + property);
  }

  
  /**
   * Returns the first matching definition, or null when none matches or an error was handled.
   */
  public InvoiceAppendixDefinition getInvoiceAppendixDefinitionByReport(long rptID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    InvoiceAppendixDefinition iad = null;

    try {
      stmt = con.prepareStatement("select INVOICEAPPENDIXDEFINITION_ID, INVOICEAPPENDIXTYPE, DESCRIPTION, REPORTNAME, MANUAL, DIRECTINVOICE, RESIDENTIALSERVICES, OTHERSERVICES, CUSTOMERCODE, MODULE, SYSTEMUSER_ID, TIMESTAMP, REPORTTYPE, USERDEFINEDRPT_ID   from INVOICEAPPENDIXDEFINITION  where USERDEFINEDRPT_ID = ? ");
      stmt.setLong(1, rptID);

      rs = stmt.executeQuery();

      // If several definitions reference the same report, only the first row returned is used; row
      // order is not specified.
      if (rs.next()) {
        iad = new InvoiceAppendixDefinition();

        int idx = 1;
        iad.setID(rs.getLong(idx++));
        readDataIntoObject(rs, iad, idx);
      }
   }
   catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
       DbUtils.close(rs, stmt);
    }

    return iad;
  }
  
}
