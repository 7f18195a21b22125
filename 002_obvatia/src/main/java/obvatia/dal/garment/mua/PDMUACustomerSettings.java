/*
 * Maps rows of the MUACUSTOMERSETTINGS table, each tying one MUA setting to one customer with a
 * value, to and from MUACustomerSettings objects. The constructor builds the insert, update,
 * delete, single-row select and locking select once and stores them in the inherited fields.
 * create, store and loadInfo receive an already prepared statement and only bind parameters and
 * read results. Column position is the shared contract, so every SQL builder and every bind or
 * read loop must list the columns in the same order. Every write stamps the row with the given
 * system user and the current time.
 */
package obvatia.dal.garment.mua;

import obvatia.bl.garment.mua.MUACustomerSettings;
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
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * muacustomersettings business tier persistence delegate class. 
 * This class takes care of issuing SQL calls to 
 * transfer data between the MUACustomerSettings
 * and the database, and of retrieving muacustomersettings 
 * from the database.
 */
@Repository
public final class PDMUACustomerSettings extends PersistenceDelegate<MUACustomerSettings> implements IPDMUACustomerSettings
{
    //SQL scripts common for all !
   //CREATE - SQL to create a record.
   //STORE - SQL to update a record.
   //REMOVE - SQL to remove a record.
   //LOAD - SQL to load one record.
   //LOCK_AND_GET_UPD_INFO - select to lock a record and get update information from the same row

      public PDMUACustomerSettings()
      {
           //generate here all SQL statements 
           CREATE = PDMUACustomerSettings.getSQLInsert();
           STORE = PDMUACustomerSettings.getSQLUpdate();
           REMOVE = PDMUACustomerSettings.getSQLDelete();
           LOAD = PDMUACustomerSettings.getSQLSelectOneRecord();
           // The locking select reads only SYSTEMUSER_ID and TIMESTAMP, the two columns every
           // write refreshes, and its for update clause holds a row lock for the rest of the
           // transaction.
           LOCK_AND_GET_UPD_INFO = PDMUACustomerSettings.getLockAndGetUpdateInfo();//for transactional locks
      }
           
    /**
    * Returns muacustomersettings collection
    * @param sc  SQL criteria
    * @return muacustomersettings collection
    */
   @Override
   public ArrayList<MUACustomerSettings> getCollection(SelectionCriteria sc) throws ServerArchipelException
   {
		// Only the result set and statement are closed in finally; the connection obtained from
		// Transaction is left open.
		Connection con = Transaction.getConnection();
        PreparedStatement stmt         = null;
        ResultSet rs                   = null;
        ArrayList<MUACustomerSettings> al = null;
        try
        {
        	String sqlStatement = PDMUACustomerSettings.getSQLSelectAll();
			// The base select ends in where 0 = 0, so criteria text can always be appended with
			// AND. A null from getSQLWhere means no filter is applied.
			String sqlWhere = this.getSQLWhere(sc);
			if( sqlWhere != null )
				sqlStatement = sqlStatement + " AND " + sqlWhere; 
            stmt = con.prepareStatement(sqlStatement);
			// Bind only when criteria were appended, since the base select has no placeholders of
			// its own.
			if( sqlWhere != null ) this.doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            // getFetchSize is only a JDBC driver hint, so it serves as an initial capacity and not
            // as a row count.
            al = new ArrayList<MUACustomerSettings>(rs.getFetchSize());
			
            while(rs.next())
            {
               // Positions 1 to 6 follow the column order of getSQLSelectAll. The ID goes to the
               // constructor and the rest to setters.
               int index = 1;
               MUACustomerSettings  muacustomersettings  = new MUACustomerSettings (rs.getLong(index++));            
               muacustomersettings.setMuaSettingsId(rs.getLong(index++));
               muacustomersettings.setCustomerId(rs.getLong(index++));
               muacustomersettings.setSettingValue(rs.getString(index++));                
               muacustomersettings.setSystemUserID(rs.getLong(index++));                
               muacustomersettings.setTimestamp(rs.getTimestamp(index++));                
               al.add(muacustomersettings);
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
   
   //Take any data from the database and into the object
   @Override
   public void loadInfo(PreparedStatement stmt, MUACustomerSettings muacustomersettings) throws SQLException
   {
      int index = 1;  
      ResultSet rs = null;
      try
      {
         // Binds the object's ID to the single placeholder of the one-record select; with no
         // matching row, an SQLException carrying the NO_DATA_FOUND code as its vendor code is
         // thrown below.
         stmt.setLong(index, muacustomersettings.getID());
         rs = stmt.executeQuery();
         if( rs.next() )
         {
            // Column 1 is the ID the object already holds, so reading starts at column 2, in the
            // order of getSQLSelectOneRecord.
            index = 2;
            muacustomersettings.setMuaSettingsId(rs.getLong(index++));
            muacustomersettings.setCustomerId(rs.getLong(index++));
            muacustomersettings.setSettingValue(rs.getString(index++));
            muacustomersettings.setSystemUserID(rs.getLong(index++));
            muacustomersettings.setTimestamp(rs.getTimestamp(index++));
         } else
            throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
      } finally {
          DbUtils.close(rs);
      }
   }
   
   /**
    * Does nothing: loading a MUACustomerSettings involves only its own row.
    */
   @Override
   public void loadDetails(MUACustomerSettings muacustomersettings) throws ServerArchipelException
   {
      
   }
 
  /**
    *Returns nextID, create the muacustomersettings object on the database, or alternativelly store the object (update it).
    * Note! The object is created when createOperation is true, else it is updated on the database
    * @param muacustomersettings an intance of MUACustomerSettings  class
    * @exception SQLException, database exception
    * @return long, returns the next ID in the sequence depending on the create operation or an undefined value if update
    */
   //create - store
   public long createOrStore(PreparedStatement stmt,MUACustomerSettings muacustomersettings, long sysUserID, boolean createOperation) throws SQLException
   {
       // Stays 0 on an update, and that is what the method then returns.
       long id = 0;
       int index = 1;
       if ( createOperation )
       {
           try 
           {
               // The new ID is taken from the table's sequence before anything is bound. Any
               // failure there is rethrown as an SQLException with a localized message.
               id = getTableNextID("MUACUSTOMERSETTINGS");
           } catch (Exception ex) {
               throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
           }
           // The new ID is written back into the object, so after a create the caller's instance
           // carries its key.
           muacustomersettings.setID(id);           
           stmt.setLong(index++,muacustomersettings.getID());
       }       
       // Bind order depends on the operation. An insert binds ID, setting, customer, value, user
       // and time at positions 1 to 6. An update binds setting through time at 1 to 5 and the ID
       // at 6 for its where clause.
       stmt.setLong(index++,muacustomersettings.getMuaSettingsId());       
       stmt.setLong(index++,muacustomersettings.getCustomerId());       
       stmt.setString(index++,muacustomersettings.getSettingValue());       
       // The sysUserID argument is written, not the object's own SystemUserID, together with the
       // current time.
       stmt.setLong(index++,sysUserID);    
       stmt.setTimestamp(index++, java.sql.Timestamp.valueOf(LocalDateTime.now()));
       if( !createOperation) 
            stmt.setLong(index++,muacustomersettings.getID());
       // An update that matches no row is reported as NO_DATA_FOUND. For inserts, the row count is
       // not checked.
       int rows = stmt.executeUpdate();
       if ( !createOperation && rows == 0 )
           throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
       
       return id;
   }

   //create muacustomersettings into the database.
   @Override
   public long create(PreparedStatement stmt,MUACustomerSettings muacustomersettings, long sysUserID) throws SQLException
   {         
       // Returns the newly assigned ID.
       return createOrStore(stmt, muacustomersettings, sysUserID,true);
   }

   //Store muacustomersettings on the database
   @Override
   public void store(PreparedStatement stmt,MUACustomerSettings muacustomersettings, long sysUserID) throws SQLException
   {         
       // The returned value, always 0 for updates, is discarded.
       createOrStore(stmt, muacustomersettings, sysUserID,false);
   }

   /**
    * Column order here must match the positional reads in getCollection.
    */
   private static String getSQLSelectAll()
   {
       StringBuilder sql = new StringBuilder();
       sql.append(" select ");         
       sql.append("MUACUSTOMERSETTINGS_ID");
       sql.append(", ");         
       sql.append("MUASETTINGS_ID");
       sql.append(", ");         
       sql.append("CUSTOMER_ID");
       sql.append(", ");         
       sql.append("SETTINGVALUE");
       sql.append(", ");         
       sql.append("SYSTEMUSER_ID");
       sql.append(", ");         
       sql.append("TIMESTAMP");
       sql.append("  from MUACUSTOMERSETTINGS  where 0 = 0 ");
       
       return  sql.toString();
   }  

   /**
    * Uses the same column order as getSQLSelectAll, so loadInfo reads the same positions. The only
    * placeholder is the ID.
    */
   private static String getSQLSelectOneRecord()
   {
    StringBuilder sql = new StringBuilder();
    sql.append(" select ");
      sql.append("MUACUSTOMERSETTINGS_ID");
      sql.append(", ");
      sql.append("MUASETTINGS_ID");
      sql.append(", ");
      sql.append("CUSTOMER_ID");
      sql.append(", ");
      sql.append("SETTINGVALUE");
      sql.append(", ");
      sql.append("SYSTEMUSER_ID");
      sql.append(", ");
      sql.append("TIMESTAMP");
      sql.append("  from MUACUSTOMERSETTINGS  where MUACUSTOMERSETTINGS_ID = ? ");
    return sql.toString();
   }

   /**
    * The ID comes first in the column list, matching the create binding in createOrStore. The
    * count passed to getParams must equal the six columns listed.
    */
   private static String getSQLInsert()
   {
      StringBuilder sql = new StringBuilder();
      sql.append(" insert into MUACUSTOMERSETTINGS ");
      sql.append(" (");
      sql.append("MUACUSTOMERSETTINGS_ID");
      sql.append(", ");
      sql.append("MUASETTINGS_ID");
      sql.append(", ");
      sql.append("CUSTOMER_ID");
      sql.append(", ");
      sql.append("SETTINGVALUE");
      sql.append(", ");
      sql.append("SYSTEMUSER_ID");
      sql.append(", ");
      sql.append("TIMESTAMP");
      sql.append(" ) ");
      sql.append(" values ");
      sql.append("( ");
      sql.append(getParams(6));
      sql.append(" )");
      return sql.toString(); 
   }
   
   /**
    * Five set placeholders are followed by the ID in the where clause, six in all, in the order
    * createOrStore binds them for an update.
    */
   private static String getSQLUpdate()
   {
     StringBuilder sql = new StringBuilder();
     sql.append(" update MUACUSTOMERSETTINGS ");
     sql.append(" set ");
     sql.append(" MUASETTINGS_ID = ?");
     sql.append(", CUSTOMER_ID = ?");
     sql.append(", SETTINGVALUE = ?");
     sql.append(", SYSTEMUSER_ID = ?");
     sql.append(", TIMESTAMP = ?");
     sql.append("  where MUACUSTOMERSETTINGS_ID = ? ");
     return sql.toString(); 
   }
   
   private static String getSQLDelete()
   {
     // Takes the ID as its single parameter.
     return " delete from MUACUSTOMERSETTINGS where MUACUSTOMERSETTINGS_ID = ? ";
   }
   
   private static String getLockAndGetUpdateInfo()
   {
     StringBuilder sql = new StringBuilder();
     sql.append(" select ");
     sql.append("SYSTEMUSER_ID");
     sql.append(", ");
     sql.append("TIMESTAMP");
     sql.append(" from MUACUSTOMERSETTINGS");
     sql.append(" where MUACUSTOMERSETTINGS_ID = ? ");
     sql.append("for update ");
     return sql.toString(); 
   }
   
      /**
       * Maps a property name to its column. Only MUASETTINGS_ID and CUSTOMER_ID are accepted; any
       * other name, SETTINGVALUE included, throws IllegalArgumentException.
       */
      @Override
      public String getDBColumnByProperty(String property)
      {
          if( property.equals("MUASETTINGS_ID") )
              return "MUASETTINGS_ID";
          else
          if( property.equals("CUSTOMER_ID") )
              return "CUSTOMER_ID";
          else
            throw new IllegalArgumentException("Wrong property : " + property);
      }

    /**
     * True as soon as one row exists for the setting and customer pair. Rows are not counted, so
     * duplicate rows give the same answer as one.
     */
    @Override
    public boolean existsMUACustomerSettingsForCustomer(long muaSettingsID, long customerID) 
        throws ServerArchipelException 
    {
       boolean result = false;
        
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        long sysUserNameMUASettingID = 0;


        String sql = "select " +
                     "1 "+
                     "from MUACUSTOMERSETTINGS "+
                     "where MUASETTINGS_ID = ? "+
                     "and CUSTOMER_ID = ?";


        try 
        {
            stmt = con.prepareStatement(sql);        
   
            // Parameter 1 is the setting ID and parameter 2 the customer ID, in the order of the
            // where clause.
            stmt.setLong(1, muaSettingsID);stmt.setLong(2, customerID);
  
            rs = stmt.executeQuery();

            result = rs.next();  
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
}
