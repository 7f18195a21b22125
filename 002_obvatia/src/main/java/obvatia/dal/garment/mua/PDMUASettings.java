/*
 * Maps rows of the MUASETTINGS table, the named setting definitions with their default values, to
 * and from MUASettings objects, and assembles each customer's effective settings. The constructor
 * fixes the SQL texts, and create, store and loadInfo only bind and read prepared statements, so
 * every SQL builder and every bind or read loop must use the same column order.
 * getSettingsForCustomer chains three queries: it checks that the customer exists, loads all
 * defaults by name, then overlays the customer's own values from MUACUSTOMERSETTINGS. A separate
 * lookup returns the ID of the setting named SYSTEMUSERNAME.
 */
package obvatia.dal.garment.mua;

import obvatia.bl.garment.mua.MUASettings;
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
import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.stereotype.Repository;

/**
 * muasettings business tier persistence delegate class. 
 * This class takes care of issuing SQL calls to 
 * transfer data between the MUASettings
 * and the database, and of retrieving muasettings 
 * from the database.
 */
@Repository
public final class PDMUASettings extends PersistenceDelegate<MUASettings> implements IPDMUASettings
{
    //SQL scripts common for all !
   //CREATE - SQL to create a record.
   //STORE - SQL to update a record.
   //REMOVE - SQL to remove a record.
   //LOAD - SQL to load one record.
   //LOCK_AND_GET_UPD_INFO - select to lock a record and get update information from the same row

    private static final String customerExist = "select 1  from CUSTOMER  where CUSTOMER_ID = ? ";
    /**
     * Has no where clause, so every setting definition is loaded.
     */
    private static final String settingsMUADefault = "select NAME, DEFAULTVALUE  from MUASETTINGS SETTINGS ";
    /**
     * Joins definitions to one customer's values on MUASETTINGS_ID, so only settings that customer
     * has a row for come back, each under its definition's name.
     */
    private static final String settingsForCustomer = "select SETTINGS.NAME, CUSTSETTINGS.SETTINGVALUE  from MUASETTINGS SETTINGS, MUACUSTOMERSETTINGS  CUSTSETTINGS  where SETTINGS.MUASETTINGS_ID = CUSTSETTINGS.MUASETTINGS_ID  and CUSTSETTINGS.CUSTOMER_ID = ? ";

      public PDMUASettings()
      {
           //generate here all SQL statements 
           CREATE = PDMUASettings.getSQLInsert();
           STORE = PDMUASettings.getSQLUpdate();
           REMOVE = PDMUASettings.getSQLDelete();
           LOAD = PDMUASettings.getSQLSelectOneRecord();
           // The locking select reads only the audit columns that createOrStore rewrites on every
           // write, and locks the row until the transaction ends.
           LOCK_AND_GET_UPD_INFO = PDMUASettings.getLockAndGetUpdateInfo();//for transactional locks
      }
      
    /**
    *   Checks whether the customer exists; any database error counts as not existing.
    */ 
        private boolean customerExist(long custId)
        {
                Connection con = Transaction.getConnection();
                PreparedStatement stmt = null;
                ResultSet rs = null;
                try {
                    // The customer ID is the single parameter; only whether a row comes back
                    // matters.
                    stmt = con.prepareStatement(customerExist);
                    stmt.setLong(1, custId);
                    rs = stmt.executeQuery();
                    if (rs.next())
                        return true;
                } catch (Exception e) {
                    return false;

                } finally {
                    DbUtils.close(rs, stmt);
            }
            return false;
        }
        
        //return name/defaultValue
        private HashMap<String, String> getSettingsMUADefault() throws ServerArchipelException
        {
            Connection con = Transaction.getConnection();
            PreparedStatement stmt = null;
            ResultSet rs = null;
            // The map is created before the query runs, so when the method returns, it returns a
            // map and never null.
            HashMap<String, String> hmSettings = new HashMap<>(); 
            
            try 
            {
                stmt = con.prepareStatement(settingsMUADefault);        
                rs = stmt.executeQuery();

                while(rs.next())
                {
                    // The setting name is the key. If two definitions shared a name, the later row
                    // would replace the earlier one.
                    hmSettings.put(rs.getString(1), rs.getString(2)); //name, defaultValue         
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
            return hmSettings;
        }        
        
    /**
    * Returns the MUA settings of the customer: the defaults overridden by the customer's own values
    * @param custId  customer ID
    * @return name/value map, or null if the customer does not exist or there are no settings
    */
    @Override    
    public HashMap<String, String> getSettingsForCustomer(long custId) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // An unknown customer, or a failed existence check, ends the call here with null before
        // any settings are read.
        if ( !customerExist(custId) )
            return null;
       
        // Defaults come first so the overlay below replaces only the names the customer has set.
        // For example, defaults {A=1, B=2} and one customer row A=5 give {A=5, B=2}.
        HashMap<String, String> hmSettings = getSettingsMUADefault();
 
       // With no setting definitions at all, the result is null rather than an empty map, the same
       // as for an unknown customer.
       if ( hmSettings != null && hmSettings.size() != 0 ) 
       {       
            try 
            {
                stmt = con.prepareStatement(settingsForCustomer);        
                stmt.setLong(1, custId);
                rs = stmt.executeQuery();

                while(rs.next())
                {
                    // put overwrites the default of the same name. Every name from the join is
                    // already a key, because both queries read names from MUASETTINGS.
                    hmSettings.put(rs.getString(1), rs.getString(2)); //name, value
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
        }
        else
            hmSettings = null;

        return hmSettings;
    }

   @Override
   public ArrayList<MUASettings> getCollection(SelectionCriteria sc) throws ServerArchipelException
   {
		Connection con = Transaction.getConnection();
        PreparedStatement stmt         = null;
        ResultSet rs                   = null;
        ArrayList<MUASettings> al = null;
        try
        {
        	String sqlStatement = PDMUASettings.getSQLSelectAll();
			String sqlWhere = this.getSQLWhere(sc);
			if( sqlWhere != null )
				sqlStatement = sqlStatement + " AND " + sqlWhere; 
            stmt = con.prepareStatement(sqlStatement);
			if( sqlWhere != null ) this.doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            // The fetch size is only a driver hint, used here as an initial capacity.
            al = new ArrayList<MUASettings>(rs.getFetchSize());
			
            while(rs.next())
            {
               // Positions 1 to 8 follow the column order of getSQLSelectAll. TYPE is read as an
               // int.
               int index = 1;
               MUASettings  muasettings  = new MUASettings ();            
               muasettings.setID(rs.getLong(index++));
               muasettings.setName(rs.getString(index++));                
               muasettings.setDisplayName(rs.getString(index++));                
               muasettings.setType(rs.getInt(index++));                
               muasettings.setDefaultValue(rs.getString(index++));                
               muasettings.setDescription(rs.getString(index++));                
               muasettings.setSystemUserID(rs.getLong(index++));                
               muasettings.setTimestamp(rs.getTimestamp(index++));                
               al.add(muasettings);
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
   public void loadInfo(PreparedStatement stmt, MUASettings muasettings) throws SQLException
   {
      int index = 1;  
      ResultSet rs = null;
      try
      {
        // Binds the ID to the one-record select's placeholder; without a row, NO_DATA_FOUND is
        // thrown as the SQLException vendor code.
        stmt.setLong(1, muasettings.getID());
         rs = stmt.executeQuery();
         if( rs.next() )
         {
            // Column 1 is the ID already set on the object, so reading starts at column 2.
            index = 2;
            muasettings.setName(rs.getString(index++));
            muasettings.setDisplayName(rs.getString(index++));
            muasettings.setType(rs.getInt(index++));
            muasettings.setDefaultValue(rs.getString(index++));
            muasettings.setDescription(rs.getString(index++));
            muasettings.setSystemUserID(rs.getLong(index++));
            muasettings.setTimestamp(rs.getTimestamp(index++));
         } else
            throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
      } finally {
          DbUtils.close(rs);
      }
   }
   
   /**
    * Does nothing: a MUASettings is loaded entirely from its own row.
    */
   @Override
   public void loadDetails(MUASettings muasettings) throws ServerArchipelException
   {
      
   }
 
  /**
    *Returns nextID, create the muasettings object on the database, or alternativelly store the object (update it).
    * Note! The object is created when createOperation is true, else it is updated on the database
    * @param muasettings an intance of MUASettings  class
    * @exception SQLException, database exception
    * @return long, returns the next ID in the sequence depending on the create operation or an undefined value if update
    */
   //create - store
   public long createOrStore(PreparedStatement stmt,MUASettings muasettings, long sysUserID, boolean createOperation) throws SQLException
   {
       // Remains 0 for an update, and that is the value then returned.
       long id = 0;
       int index = 1;
       if ( createOperation )
       {
           try 
           {
               // A sequence failure of any kind becomes an SQLException with a localized message.
               id = getTableNextID("MUASETTINGS");
           } catch (Exception ex) {
               throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
           }
           // The new ID is set on the object before binding, so the caller's instance holds its
           // key after the insert.
           muasettings.setID(id);           
           stmt.setLong(index++,muasettings.getID());
       }       
       // An insert binds ID, then name through time, at positions 1 to 8. An update binds name
       // through time at 1 to 7 and the ID at 8 for its where clause.
       stmt.setString(index++,muasettings.getName());       
       stmt.setString(index++,muasettings.getDisplayName());       
       stmt.setInt(index++,muasettings.getType());       
       stmt.setString(index++,muasettings.getDefaultValue());       
       stmt.setString(index++,muasettings.getDescription());       
       // The sysUserID argument, not the object's stored user, is written, together with the
       // current time.
       stmt.setLong(index++,sysUserID);       
       stmt.setTimestamp(index++,new Timestamp(System.currentTimeMillis()));          
       if( !createOperation) 
            stmt.setLong(index++,muasettings.getID());
       int rows = stmt.executeUpdate();
       // Zero rows on an update means no record has that ID, reported as NO_DATA_FOUND. Insert row
       // counts are not checked.
       if ( !createOperation && rows == 0 )
           throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
       
       return id;
   }

   //create muasettings into the database.
   @Override
   public long create(PreparedStatement stmt,MUASettings muasettings, long sysUserID) throws SQLException
   {         
       // Returns the newly assigned ID.
       return createOrStore(stmt, muasettings, sysUserID,true);
   }

   //Store muasettings on the database
   @Override
   public void store(PreparedStatement stmt,MUASettings muasettings, long sysUserID) throws SQLException
   {         
       // The 0 returned for an update is discarded.
       createOrStore(stmt, muasettings, sysUserID,false);
   }

   /**
    * Column order must match the positional reads in getCollection. The trailing where 0 = 0 lets
    * getCollection append criteria with AND.
    */
   private static String getSQLSelectAll()
   {
       StringBuilder sql = new StringBuilder();
       sql.append(" select ");         
       sql.append("MUASETTINGS_ID");
       sql.append(", ");         
       sql.append("NAME");
       sql.append(", ");         
       sql.append("DISPLAYNAME");
       sql.append(", ");         
       sql.append("TYPE");
       sql.append(", ");         
       sql.append("DEFAULTVALUE");
       sql.append(", ");         
       sql.append("DESCRIPTION");
       sql.append(", ");         
       sql.append("SYSTEMUSER_ID");
       sql.append(", ");         
       sql.append("TIMESTAMP");
       sql.append("  from MUASETTINGS  where 0 = 0 ");
       
       return  sql.toString();
   }  

   /**
    * Shares the column order of getSQLSelectAll so loadInfo can read fixed positions starting at
    * 2.
    */
   private static String getSQLSelectOneRecord()
   {
    StringBuilder sql = new StringBuilder();
    sql.append(" select ");
      sql.append("MUASETTINGS_ID");
      sql.append(", ");
      sql.append("NAME");
      sql.append(", ");
      sql.append("DISPLAYNAME");
      sql.append(", ");
      sql.append("TYPE");
      sql.append(", ");
      sql.append("DEFAULTVALUE");
      sql.append(", ");
      sql.append("DESCRIPTION");
      sql.append(", ");
      sql.append("SYSTEMUSER_ID");
      sql.append(", ");
      sql.append("TIMESTAMP");
      sql.append("  from MUASETTINGS  where MUASETTINGS_ID = ? ");
    return sql.toString();
   }

   /**
    * The ID is listed first, matching the create binding in createOrStore. getParams is passed 8,
    * the number of columns listed.
    */
   private static String getSQLInsert()
   {
      StringBuilder sql = new StringBuilder();
      sql.append(" insert into MUASETTINGS ");
      sql.append(" (");
      sql.append("MUASETTINGS_ID");
      sql.append(", ");
      sql.append("NAME");
      sql.append(", ");
      sql.append("DISPLAYNAME");
      sql.append(", ");
      sql.append("TYPE");
      sql.append(", ");
      sql.append("DEFAULTVALUE");
      sql.append(", ");
      sql.append("DESCRIPTION");
      sql.append(", ");
      sql.append("SYSTEMUSER_ID");
      sql.append(", ");
      sql.append("TIMESTAMP");
      sql.append(" ) ");
      sql.append(" values ");
      sql.append("( ");
      sql.append(getParams(8));
      sql.append(" )");
      return sql.toString(); 
   }
   
   /**
    * Seven set placeholders, then the ID in the where clause, eight in all, in createOrStore's
    * update order.
    */
   private static String getSQLUpdate()
   {
     StringBuilder sql = new StringBuilder();
     sql.append(" update MUASETTINGS ");
     sql.append(" set ");
     sql.append(" NAME = ?");
     sql.append(", DISPLAYNAME = ?");
     sql.append(", TYPE = ?");
     sql.append(", DEFAULTVALUE = ?");
     sql.append(", DESCRIPTION = ?");
     sql.append(", SYSTEMUSER_ID = ?");
     sql.append(", TIMESTAMP = ?");
     sql.append("  where MUASETTINGS_ID = ? ");
     return sql.toString(); 
   }
   
   private static String getSQLDelete()
   {
     // Its only parameter is the ID.
     return " delete from MUASETTINGS where MUASETTINGS_ID = ? ";
   }
   
   private static String getLockAndGetUpdateInfo()
   {
     StringBuilder sql = new StringBuilder();
     sql.append(" select ");
     sql.append("SYSTEMUSER_ID");
     sql.append(", ");
     sql.append("TIMESTAMP");
     sql.append(" from MUASETTINGS");
     sql.append(" where MUASETTINGS_ID = ? ");
     sql.append("for update ");
     return sql.toString(); 
   }
    
    //name of the MUA setting that holds the system user name
    private static final String  sysUserMUASetting = "SYSTEMUSERNAME"; 

    /**
     * Returns the MUASETTINGS_ID of the setting named by sysUserMUASetting, or 0 when no such row
     * exists. If several rows matched, the first row the database returns is used.
     */
    @Override
    public long getSysUserNameMUASettingID() throws ServerArchipelException
    {
        
        
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        long sysUserNameMUASettingID = 0;


        String sql = " select" +
                     " MUASETTINGS_ID"+
                     " from MUASETTINGS"+
                     " where NAME = ? ";


        try 
        {
            stmt = con.prepareStatement(sql);        
   
            stmt.setString(1, sysUserMUASetting);
  
            rs = stmt.executeQuery();

              if ( rs.next() )
                  sysUserNameMUASettingID = rs.getLong(1);    

        } 
        catch (Exception e) 
        {
            ExceptionHandlerServer.handle(e);
        } 
        finally 
        {
          DbUtils.close(rs, stmt);
        }

        return sysUserNameMUASettingID;
    }
}
