/*
 * Reads and writes customer billing log rows, which record old and new rent period, invoice
 * frequency and cluster for a customer and debtor in a business unit. The constructor runs init,
 * which stores the insert, update, delete, single-row select and lock statements in inherited
 * fields. loadInfo and createOrStore bind values by position in the column order of those
 * statements, so statement text and binding order must change together. getCollection builds its
 * own joined query, and getDBColumnByProperty maps property names onto that query's aliases. The
 * current session supplies the language id and, for grid restriction, the user group id.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CustomerBillingLog;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.plant.BusinessUnit;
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
 * Registered as a Spring repository; each instance builds its statement texts once in the
 * constructor.
 */
@Repository
public final class PDCustomerBillingLog extends
   PersistenceDelegate<CustomerBillingLog> implements IPDCustomerBillingLog {

   public PDCustomerBillingLog() {
      // Must run before any statement field is used, since the texts are only assigned in init.
      init();
   }   /**
    * Create an <code>ArrayList</code> of CustomerBillingLog Objects
    * matching given conditions
    * 
    * @param sc
    *            SelectionCriteria with what criteria what to select
    * @return <code>ArrayList</code> of Objects
    * @throws ServerArchipelException 
    */
   public ArrayList<CustomerBillingLog> getCollection(SelectionCriteria sc) throws ServerArchipelException {
      // Only the result set and statement are closed in the finally block below; this method does
      // not close the connection.
      Connection connection = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      ArrayList<CustomerBillingLog> list = null;
      boolean gridRestriction = false;
      
      //grid restriction is passed as a condition in the select criteria object;
      //if present, results are restricted to the business units of the current user's user group
      SelectionCriteria.ConditionObject co = sc.getConditionForField("gridrestriction");
      // The condition is removed from sc before getSQLWhere runs, so it acts only as a flag and
      // never becomes SQL itself; the caller's sc is changed by this call.
      if (co != null)
      {
    	  gridRestriction = true;
    	  sc.removeCondition(co);
      }
      
      try {         
         // The select list has 27 columns, read back by position in the loop below. Clusters are
         // left outer joined so rows with no old or new cluster still appear, while customer,
         // debtor, both invoice frequencies, business unit and system user are inner joins, so a
         // row missing any of them is not returned.
         String sqlStatement =
            "select CBL.CUSTOMERBILLINGLOG_ID, "
            + "       CBL.CUSTOMER_LINK_ID, "
            + "       C.CUSTOMERNUMBER, "
            + "       C.NAME, "
            + "       CBL.DEBTOR_LINK_ID, "
            + "       D.CUSTOMERNUMBER, "
            + "       D.NAME, "
            + "       CBL.BUSINESSUNIT_ID, "
            + "       BU.CODE, "
            + "       BU.DESCRIPTION, "
            + "       CBL.OLDRENTPERIOD, "
            + "       CBL.NEWRENTPERIOD, "
            + "       CBL.OLDINVOICEFREQUENCY_ID, "
            + "       IF1.INVOICEFREQUENCYNUMBER, " + getCFsDescriptionSubSelect("CBL.OLDINVOICEFREQUENCY_ID", 
            		"INVOICEFREQUENCY") + ", "
            + "       CBL.NEWINVOICEFREQUENCY_ID, "
            + "       IF2.INVOICEFREQUENCYNUMBER, " + getCFsDescriptionSubSelect("CBL.NEWINVOICEFREQUENCY_ID", 
            		"INVOICEFREQUENCY") + ", "
            + "       CBL.OLDCLUSTER_ID, "
            + "       CC1.CODE, "
            + "       CC1.DESCRIPTION, "
            + "       CBL.NEWCLUSTER_ID, "
            + "       CC2.CODE, "
            + "       CC2.DESCRIPTION, "
            + "       CBL.CUTOFFDATE, "
            + "       CBL.SYSTEMUSER_ID, "
            + "       CBL.TIMESTAMP "
            + "  from CUSTOMER C, CUSTOMER D, CUSTOMERBILLINGLOG CBL "
            + "       LEFT OUTER JOIN CUSTOMERCLUSTER CC1 ON CC1.CLUSTER_ID = CBL.OLDCLUSTER_ID "
            + "       LEFT OUTER JOIN CUSTOMERCLUSTER CC2 ON CC2.CLUSTER_ID = CBL.NEWCLUSTER_ID, "
            + "       INVOICEFREQUENCY IF1, INVOICEFREQUENCY IF2, "
            + "       BUSINESSUNIT BU, SYSTEMUSER SU "
            + " where C.CUSTOMER_ID = CBL.CUSTOMER_LINK_ID "
            + "   and D.CUSTOMER_ID = CBL.DEBTOR_LINK_ID "
            + "   and IF1.INVOICEFREQUENCY_ID = CBL.OLDINVOICEFREQUENCY_ID "
            + "   and IF2.INVOICEFREQUENCY_ID = CBL.NEWINVOICEFREQUENCY_ID "        
            + "   and BU.BUSINESSUNIT_ID = CBL.BUSINESSUNIT_ID "
            + "   and SU.SYSTEMUSER_ID = CBL.SYSTEMUSER_ID " + (gridRestriction ?
                    "   and BU.BUSINESSUNIT_ID in (" + 
                    "        select BUUP.BUSINESSUNIT_ID" + 
                    "          from BUSINESSUNITSPERUSERGROUP BUUP" + 
                    "         where BUUP.USERGROUP_ID = ? " +
                    "   ) " : "");
         // create statement including condition object
         String sqlWhere = getSQLWhere(sc);
         if (sqlWhere != null)
         {
            // The criteria are appended after the optional user group clause, so their
            // placeholders come last in the statement.
            sqlStatement += " AND " + sqlWhere;
         }
         
         stmt = connection.prepareStatement(sqlStatement);
         
         // Binding runs in text order: two language ids for the two description subselects, then
         // the user group id when restricted, then the values from sc. For example, with grid
         // restriction doBindVariables starts at index 4, without it at 3.
         int index = 1;
         
         // provide binding value for language id
         stmt.setLong(index++, getSession().getCurrentLanguage().getID());
         stmt.setLong(index++, getSession().getCurrentLanguage().getID());
         
         // provide binding value for user group id
         if (gridRestriction)
         {
            stmt.setLong(index++, getSession().getSysUserProfile().getUserGroup().getID());
         }     

         if (sqlWhere != null)
         {
            // provide binding values
            doBindVariables(index, stmt, sc);
         }
         rs = stmt.executeQuery();

         // The fetch size is only an initial capacity; the list grows as rows are added.
         list =
            new ArrayList<CustomerBillingLog>(
               rs.getFetchSize());
         
         // loop through result set
         while (rs.next())
         {
            long id = rs.getLong(1);
            // Index is reset and then stepped past column 1, which was already read as the id, so
            // reading starts at column 2, CUSTOMER_LINK_ID.
            index = 1;
            CustomerBillingLog cbl =
               new CustomerBillingLog(id);
            index++;
            cbl.setCustomerLink(new CustomerLink(rs.getLong(index++)));
            cbl.getCustomerLink().setCustomerNumber(rs.getInt(index++));
            cbl.getCustomerLink().setName(rs.getString(index++));
            cbl.setDebtor(new CustomerLink(rs.getLong(index++)));
            cbl.getDebtor().setCustomerNumber(rs.getInt(index++));
            cbl.getDebtor().setName(rs.getString(index++));
            cbl.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
            cbl.getBusinessUnit().setCode(rs.getString(index++));
            cbl.getBusinessUnit().setDescription(rs.getString(index++));
            cbl.setOldRentPeriod(rs.getInt(index++));            
            cbl.setNewRentPeriod(rs.getInt(index++));
            cbl.setOldInvoiceFrequency(new InvoiceFrequency(rs.getLong(index++)));
            cbl.getOldInvoiceFrequency().setInvoiceFrequencyNumber(rs.getInt(index++));
            // The subselect returns a single description, which is stored as the text for the
            // current session language.
            cbl.getOldInvoiceFrequency().setAllDescriptions(getSession()
               .getCurrentLanguage(), rs.getString(index++));
            cbl.setNewInvoiceFrequency(new InvoiceFrequency(rs.getLong(index++)));
            cbl.getNewInvoiceFrequency().setInvoiceFrequencyNumber(rs.getInt(index++));
            cbl.getNewInvoiceFrequency().setAllDescriptions(getSession()
                  .getCurrentLanguage(), rs.getString(index++));
            
            // try to get old cluster
            long oldClusterId = rs.getLong(index++);
            // getLong returns 0 for SQL NULL, so wasNull decides whether a cluster exists. When it
            // is null, index skips the code and description columns to stay aligned: after reading
            // column 19 index is 20, plus 2 gives 22, the new cluster id.
            if (rs.wasNull())
            {
               cbl.setOldCluster(null);
               index += 2;
            }
            else
            {                  
               cbl.setOldCluster(new Cluster(oldClusterId));
               cbl.getOldCluster().setCode(rs.getString(index++));               
               cbl.getOldCluster().setDescription(rs.getString(index++));
            }
            
            // try to get new cluster
            long newClusterId = rs.getLong(index++);
            if (rs.wasNull())
            {
               cbl.setNewCluster(null);
               index += 2;
            }
            else
            {                  
               cbl.setNewCluster(new Cluster(newClusterId));
               cbl.getNewCluster().setCode(rs.getString(index++));               
               cbl.getNewCluster().setDescription(rs.getString(index++));
            }   
            
            // Both cluster branches advance index by the same amount, so the cut-off date is
            // always column 25.
            cbl.setCutOffDate(rs.getDate(index++));
            cbl.setSystemUserID(rs.getLong(index++));
            cbl.setTimestamp(rs.getTimestamp(index++));
            
            // add to list
            list.add(cbl);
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
      return list;
   }
   /**
    * @param stmt
    * @param po
    * @throws Exception
    */   
   public void loadInfo(
      PreparedStatement stmt,
      CustomerBillingLog po)
      throws Exception {
      // execute statement
      ResultSet rs = null;
      try {
         int index = 1;
         CustomerBillingLog customerBillingLog = 
            po;
         // The statement is expected to be the single-row select, whose only placeholder is the
         // id.
         stmt.setLong(1, customerBillingLog.getID());
         rs = stmt.executeQuery();
         if (rs.next()) {
            // Starts at column 2 because column 1 is the id already held by po. Only ids of
            // referenced objects are set here; loadDetails fills their other data.
            index = 2;
            customerBillingLog.setCustomerLink(new CustomerLink(rs.getLong(index++))); 
            customerBillingLog.setDebtor(new CustomerLink(rs.getLong(index++)));
            customerBillingLog.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
            customerBillingLog.setOldRentPeriod(rs.getInt(index++));            
            customerBillingLog.setNewRentPeriod(rs.getInt(index++));
            customerBillingLog.setOldInvoiceFrequency(new InvoiceFrequency(rs.getLong(index++)));
            customerBillingLog.setNewInvoiceFrequency(new InvoiceFrequency(rs.getLong(index++)));
            
            // try to get old cluster
            long oldClusterId = rs.getLong(index++);
            if (rs.wasNull())
            {
               customerBillingLog.setOldCluster(null);
            }
            else
            {                  
               customerBillingLog.setOldCluster(new Cluster(oldClusterId));
            }
            
            // try to get new cluster
            long newClusterId = rs.getLong(index++);
            if (rs.wasNull())
            {
               customerBillingLog.setNewCluster(null);
            }
            else
            {                  
               customerBillingLog.setNewCluster(new Cluster(newClusterId));
            }
            
            customerBillingLog.setCutOffDate(rs.getDate(index++));
            customerBillingLog.setSystemUserID(rs.getLong(index++));
            
            customerBillingLog.setTimestamp(rs.getTimestamp(index++)); 
            
         }
         else {
            // No matching row is reported as an SQLException carrying the NO_DATA_FOUND vendor
            // code.
            throw new SQLException(
               "",
               "",
               ExceptionHandlerServer.NO_DATA_FOUND);
         }
      }
      finally {
         // Only the result set is closed; the statement belongs to the caller.
         DbUtils.close(rs);
      }
   }  

   /**
    * Method to load detailed info
    * 
    * @param po
    *           the persistent object to be loaded
    * @throws ServerArchipelException
    *           if method fails
    */
   public void loadDetails(CustomerBillingLog po)
      throws ServerArchipelException
   {
      // Each referenced object that is present gets its own load; a missing cluster or other null
      // reference is skipped.
      CustomerBillingLog cbl = po;
      
      // get business unit
      if (cbl.getBusinessUnit() != null) {
         genericLoadInfo(cbl.getBusinessUnit());
      }
      
      // get old invoice frequency
      if (cbl.getOldInvoiceFrequency() != null)
      {
         genericLoadInfo(cbl.getOldInvoiceFrequency());
      }
      
      // get new invoice frequency
      if (cbl.getNewInvoiceFrequency() != null)
      {
         genericLoadInfo(cbl.getNewInvoiceFrequency());
      }
      
      // get old cluster
      if (cbl.getOldCluster() != null)
      {
         genericLoadInfo(cbl.getOldCluster());
      }
      
      // get new cluster
      if (cbl.getNewCluster() != null)
      {
         genericLoadInfo(cbl.getNewCluster());
      }
   }   
   /**
    * @param stmt
    * @param po
    * @param sysUserID
    * @param createOperation
    * @throws Exception
    */
   public long createOrStore(
          PreparedStatement stmt,
          PersistentObject po,
          long sysUserID,
          boolean createOperation)
          throws Exception {
       // Stays 0 for an update, so store gets 0 back.
       long id = 0;

       int index = 1;
       CustomerBillingLog customerBillingLog =              
          (CustomerBillingLog) po;
       // if create operation, provide pk as first statement parameter
       if (createOperation) {
          try {
             // get next id
             id = getTableNextID(
                 Transaction.getConnection(),
                 "CUSTOMERBILLINGLOG");
          }
          catch (Exception ex) {
            // Any failure while fetching the next id is turned into an SQLException with a
            // localized message.
            throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
          }
          // set object's new id
          customerBillingLog.setID(id);
          stmt.setLong(1, customerBillingLog.getID());
          index++;
       }
       
       // Customer link, debtor, business unit and both invoice frequencies must be set; a null one
       // throws NullPointerException here. Only the clusters may be null.
       stmt.setLong(index++, customerBillingLog.getCustomerLink().getID());
       stmt.setLong(index++, customerBillingLog.getDebtor().getID());
       stmt.setLong(index++, customerBillingLog.getBusinessUnit().getID());
       stmt.setInt(index++, customerBillingLog.getOldRentPeriod());
       stmt.setInt(index++, customerBillingLog.getNewRentPeriod());
       stmt.setLong(index++, customerBillingLog.getOldInvoiceFrequency().getID());
       stmt.setLong(index++, customerBillingLog.getNewInvoiceFrequency().getID());
       if (customerBillingLog.getOldCluster() == null)
       {
          // A missing cluster is written as a NUMERIC null.
          stmt.setNull(index, Types.NUMERIC);
       }
       else
       {
          stmt.setLong(index, customerBillingLog.getOldCluster().getID());
       }
       // Index advances outside the if/else so both branches consume exactly one parameter.
       index++;
       if (customerBillingLog.getNewCluster() == null)
       {
          stmt.setNull(index, Types.NUMERIC);
       }
       else
       {
          stmt.setLong(index, customerBillingLog.getNewCluster().getID());
       }
       index++;
       stmt.setDate(index++, customerBillingLog.getCutOffDate());
       // The user and timestamp come from the argument and the current clock, not from the object,
       // and the object's own timestamp is not updated. On create the timestamp lands at position
       // 13; on update at 12, with the id at 13.
       stmt.setLong(index++, sysUserID);
       stmt.setTimestamp(index++, 
          new Timestamp(System.currentTimeMillis()));
       
       // provide pk for where condition
       if (!createOperation) {
           // Fills the where clause placeholder of the update, the last one.
           stmt.setLong(index++, po.getID());
       }

       // For an update, zero affected rows means the id does not exist and is reported as
       // NO_DATA_FOUND; inserts are not checked this way.
       int rows = stmt.executeUpdate();
       // if store operation, check that row has really been updated
       if (!createOperation && rows == 0) {
         throw new SQLException(
            "",
            "",
            ExceptionHandlerServer.NO_DATA_FOUND);
       }
       return id;
   }
   /**
    * @param stmt
    * @param po
    * @param sysUserID
    * @throws Exception
    */
   public long create(PreparedStatement stmt, CustomerBillingLog po, long sysUserID) throws Exception {
     // Returns the id generated and set on po.
     return createOrStore(stmt, po, sysUserID, true);
   }

   /**
    * @param stmt
    * @param po
    * @param sysUserID
    * @throws Exception
    */   
   public void store(PreparedStatement stmt, CustomerBillingLog po, long sysUserID)
      throws Exception {
      // The returned value is 0 for an update and is dropped.
      createOrStore(stmt, po, sysUserID, false);
   }   

   /**
    * Method to get DB column by its particular property name
    * 
    * @param property
    *          property whose DB column will be returned
    * @return corresponding database column
    */
   public String getDBColumnByProperty(String property) {
      // Property names are compared exactly and case-sensitively; the returned aliases only
      // resolve inside getCollection's query, which defines C, D, BU, CC1, CC2, IF1, IF2 and SU.
      if (property.equals("TIMESTAMP"))
      {
         return "CBL.TIMESTAMP";
      }
      else if (property.equals("CUSTOMERNUMBER"))
      {
         return "C.CUSTOMERNUMBER";
      }
      else if (property.equals("CUSTOMERNAME"))
      {
         return "C.NAME";
      }
      else if (property.equals("OLDCLUSTERCODE"))
      {
         return "CC1.CODE";
      }
      else if (property.equals("NEWCLUSTERCODE"))
      {
         return "CC2.CODE";
      }
      else if (property.equals("OLDINVOICEFREQUENCYNO"))
      {
         return "IF1.INVOICEFREQUENCYNUMBER";
      }
      else if (property.equals("NEWINVOICEFREQUENCYNO"))
      {
         return "IF2.INVOICEFREQUENCYNUMBER";
      }
      else if (property.equals("OLDRENTPERIOD"))
      {
         return "CBL.OLDRENTPERIOD";
      }
      else if (property.equals("NEWRENTPERIOD"))
      {
         return "CBL.NEWRENTPERIOD";
      }
      else if (property.equals("OLDCLUSTERDESC"))
      {
         return "CC1.DESCRIPTION";
      }
      else if (property.equals("NEWCLUSTERDESC"))
      {
         return "CC2.DESCRIPTION";
      }
      else if (property.equals("OLDINVOICEFREQUENCYDESC"))
      {
         // FACTORYDESCRIPTION is not in the select list but the table is joined, so it can still
         // be used in criteria.
         return "IF1.FACTORYDESCRIPTION";
      }
      else if (property.equals("NEWINVOICEFREQUENCYDESC"))
      {
         return "IF2.FACTORYDESCRIPTION";
      }
      else if (property.equals("DEBTORNUMBER"))
      {
         return "D.CUSTOMERNUMBER";
      }
      else if (property.equals("DEBTORNAME"))
      {
         return "D.NAME";
      }
      else if (property.equals("CUTOFFDATE"))
      {
         return "CBL.CUTOFFDATE";
      }
      else if (property.equals("BUCODE"))
      {
         return "BU.CODE";
      }
      else if (property.equals("BUDESC"))
      {
         return "BU.DESCRIPTION";
      }
      else if (property.equals("SYSTEMUSER"))
      {
         return "SU.USERNAME";
      }
      else
      {
         // Any unmapped name fails here, and a null property throws NullPointerException at the
         // first equals call.
         throw new IllegalArgumentException("Wrong property : " + property);
      }
   }

   /**
    * Method to initialize internal SQL statements
    */
   private void init() {
      // These fields are inherited; each is built by one of the static helpers below.
      CREATE = getSQLInsert();
      STORE = getSQLUpdate();
      REMOVE = getSQLDelete();
      LOAD = getSQLSelectOneRecord();
      LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();  
   }   

   /**
    * Column order here is the order loadInfo reads by position, with the id at column 1.
    */
   private static String getSQLSelectOneRecord() {
      return "select CUSTOMERBILLINGLOG_ID, CUSTOMER_LINK_ID, DEBTOR_LINK_ID, BUSINESSUNIT_ID, " +
             "OLDRENTPERIOD, NEWRENTPERIOD, OLDINVOICEFREQUENCY_ID, NEWINVOICEFREQUENCY_ID, " +
             "OLDCLUSTER_ID, NEWCLUSTER_ID, CUTOFFDATE, SYSTEMUSER_ID, TIMESTAMP " +
             "from CUSTOMERBILLINGLOG " +
             "where CUSTOMERBILLINGLOG_ID = ?";
   }   

   /**
    * 13 placeholders, one per listed column, matching the 13 values createOrStore binds on create.
    */
   private static String getSQLInsert() {
      return "insert into CUSTOMERBILLINGLOG (" +
             "CUSTOMERBILLINGLOG_ID, " + 
             "CUSTOMER_LINK_ID, " +
             "DEBTOR_LINK_ID, " +
             "BUSINESSUNIT_ID, " +
             "OLDRENTPERIOD, " +
             "NEWRENTPERIOD, " +
             "OLDINVOICEFREQUENCY_ID, " +
             "NEWINVOICEFREQUENCY_ID, " +
             "OLDCLUSTER_ID, " +
             "NEWCLUSTER_ID, " +
             "CUTOFFDATE, " +
             "SYSTEMUSER_ID, " +
             "TIMESTAMP ) values ( " +
             getParams(13) + " )";
   }   

   /**
    * 12 set placeholders plus the id in the where clause gives the 13 values createOrStore binds
    * on store.
    */
   private static String getSQLUpdate() {
      return "update CUSTOMERBILLINGLOG set " +
             "CUSTOMER_LINK_ID = ?, " +
             "DEBTOR_LINK_ID = ?, " +
             "BUSINESSUNIT_ID = ?, " +
             "OLDRENTPERIOD = ?, " +
             "NEWRENTPERIOD = ?, " +
             "OLDINVOICEFREQUENCY_ID = ?, " +
             "NEWINVOICEFREQUENCY_ID = ?, " +
             "OLDCLUSTER_ID = ?, " +
             "NEWCLUSTER_ID = ?, " +
             "CUTOFFDATE = ?, " +
             "SYSTEMUSER_ID = ?, " +
             "TIMESTAMP = ? " + 
             " where CUSTOMERBILLINGLOG_ID = ? ";
   }   

   private static String getSQLDelete() {
      return "delete from CUSTOMERBILLINGLOG where CUSTOMERBILLINGLOG_ID = ? ";
   }   

   /**
    * The for update clause locks the row and returns its last user and timestamp.
    */
   private static String getLockAndGetUpdateInfo() {
      return "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERBILLINGLOG " +
             "where CUSTOMERBILLINGLOG_ID = ? for update ";
   }
}
