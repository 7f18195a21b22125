package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Dwh_Settings;
import obvatia.bl.customer.Language;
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

import org.springframework.stereotype.Repository;

/**
 * This class contains sql statements for creating,
 * deleting, storing and loading Dwh_Settings object into database.<br>
 */
@Repository
public final class PDDwh_Settings extends PersistenceDelegate<Dwh_Settings> implements IPDDwh_Settings {

    /**
    * Class constructor
    */
    public PDDwh_Settings() {
        // The four statement fields and the lock query are built once per instance; each one's
        // placeholder order has to match the bind order in loadInfo and createOrStore.
        CREATE = getSQLInsert();
        STORE  = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD   = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo() ;
    }

    /**
     * Overridden method to get collection of persistent objects
     * </p>
     * @param  sc SelectionCriteria The selection criteria
     * @return ArrayList The loaded collection
     * @exception ServerArchipelException
     */
     @Override
     public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		     Connection con = Transaction.getConnection();
		     PreparedStatement stmt = null;
		     ResultSet rs = null;
		     ArrayList al = null;
		     try {
		         String sqlStatement = getSQLSelectAll();
		         String sqlWhere = getSQLWhere(sc);
		         if (sqlWhere != null) {
		             // The base query ends in "where 0=0", so any extra condition can always be
		             // joined with " AND ", whether or not other conditions come before it.
		             sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
		         }
		         stmt = con.prepareStatement(sqlStatement);
		         if (sqlWhere != null) {
		             // Binding only happens when a where clause was added; a query without
		             // conditions has no placeholders to fill.
		             doBindVariables(stmt, sc);
		         }
		         rs = stmt.executeQuery();
		         // The fetch size is only a hint for the initial list capacity, and the list still
		         // grows as rows are read.
		         al = new ArrayList(rs.getFetchSize());
		         while (rs.next()) {
		             Dwh_Settings dwh_settings = new Dwh_Settings(rs.getLong(1));
		             // column 1 is the ID, read above
		             readRow(rs, dwh_settings);
		             al.add(dwh_settings);
		         }
		         return al;
		     }
		     catch (Exception e) {
		         // If the handler returns instead of throwing, the method falls through and
		         // returns al, which may be null or only partly filled.
		         ExceptionHandlerServer.handle(e);
		     }
		     finally {
		         DbUtils.close(rs, stmt);
		     }
		     return al;
		 }

    /**
     * Method to load object info (from SQL record)
     * </p>
     * @param  stmt PreparedStatement The statement selecting one record by ID
     * @param  po Dwh_Settings The object to load into
     * @exception Exception
     */
    @Override
    public void loadInfo(PreparedStatement stmt, Dwh_Settings po) throws Exception {
        Dwh_Settings dwh_settings = po;
        // The single placeholder in LOAD is the ID, so it is bound before the query is run.
        stmt.setLong(1, dwh_settings.getID());
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery();
            // When no row matches, the object is left as it was and no error is raised.
            if (rs.next()) {
                // column 1 is the ID
                readRow(rs, dwh_settings);
            }
        }
        finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Reads columns 2 on of a row of getSQLSelectAll or getSQLSelectOneRecord (the same columns);
     * adding or reordering a column there means changing this sequence as well.
     */
    private static void readRow(ResultSet rs, Dwh_Settings dwh_settings) throws SQLException {
        int index = 2;
        dwh_settings.setYearStartDate(rs.getDate(index++));
        dwh_settings.setNumberOfYears(rs.getInt(index++));
        dwh_settings.setFiscalType(rs.getInt(index++));
        long languageId = rs.getLong(index++);
        // wasNull is checked straight after getLong because getLong returns 0 for SQL
        // NULL, so a null language could not be told apart from language ID 0.
        if (rs.wasNull()) {
            dwh_settings.setLanguage(null);
        }
        else {
            dwh_settings.setLanguage(new Language(languageId));
        }
        // Any LOADPIMSYN value other than "Y", including NULL, is read as false.
        dwh_settings.setLoadPimsyn("Y".equals(rs.getString(index++)));
        dwh_settings.setSystemUserID(rs.getLong(index++));
        dwh_settings.setTimestamp(rs.getTimestamp(index++));
        dwh_settings.setPeriodType(rs.getInt(index++));
        dwh_settings.setShortDateFormat(rs.getString(index++));
        dwh_settings.setLongDateFormat(rs.getString(index++));
        dwh_settings.setNlsLanguage(rs.getString(index++));
        dwh_settings.setNlsTeritory(rs.getString(index++));
        dwh_settings.setFiscalWeekOffset(rs.getInt(index++));
        dwh_settings.setFiscalMonthOffset(rs.getInt(index++));
    }

    /**
     * Overriden method to load additional info for this object
     * </p>
     * @param  po PersistentObject Dwh_Settings The object for which to load details
     * @exception ServerArchipelException
     */
     @Override
     public void loadDetails(Dwh_Settings po) throws ServerArchipelException {
        Dwh_Settings dwh_settings = po;
    }

    /**
     * This method will insert or store in DB the current container object
     * and containing fields from object
     * </p>
     * @param  stmt PreparedStatement
     * @param  po PersistentObject Dwh_Settings
     * @param  sysUserID The user making the changes
     * @param  createOperation boolean CREATE or STORE executed
     * @return long The ID (always 1)
     * @exception Exception
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {

        // The settings table holds a single row, so a create always gets ID 1 and the value passed
        // in is overwritten.
        long id = 1;
        int index = 1;
        Dwh_Settings dwh_settings = (Dwh_Settings) po;
        if (createOperation) {
            dwh_settings.setID(id);
            // Only the insert has DWH_SETTINGS_ID as its first placeholder; for an update, binding
            // starts at YEAR_START_DATE.
            stmt.setLong(1, dwh_settings.getID()); //register 1
            index++;
        }
        
    	stmt.setDate(index++, dwh_settings.getYearStartDate()); 
    	stmt.setInt(index++, dwh_settings.getNumberOfYears());
    	stmt.setInt(index++, dwh_settings.getFiscalType());
    	// The language must be set before saving, because getLanguage() is dereferenced without a
    	// null check.
    	stmt.setLong(index++, dwh_settings.getLanguage().getID());
    	stmt.setString(index++, dwh_settings.isLoadPimsyn()?"Y":"N");
        stmt.setLong(index++, sysUserID); //SYSTEMUSER_ID
        // The timestamp comes from the application server clock, not from the database.
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis())); //TIMESTAMP
    	stmt.setInt(index++, dwh_settings.getPeriodType());
    	stmt.setString(index++, dwh_settings.getShortDateFormat());
    	stmt.setString(index++, dwh_settings.getLongDateFormat());
    	stmt.setString(index++, dwh_settings.getNlsLanguage());
    	stmt.setString(index++, dwh_settings.getNlsTeritory());
    	stmt.setInt(index++, dwh_settings.getFiscalWeekOffset()); 
    	stmt.setInt(index++, dwh_settings.getFiscalMonthOffset());
        if (!createOperation) {
            // For an update, the ID fills the trailing placeholder in the where clause, which is
            // number 15 after the 14 set columns.
            stmt.setLong(index++, po.getID());
        }
        int rows = stmt.executeUpdate();
        // An update that matches no rows is treated as a stale or deleted record and reported as
        // NO_DATA_FOUND.
        if (!createOperation && (rows == 0)){
            /*
             * There was no record to be updated, most probably record has been deleted by other user.
             * Throw exception to notify user.
             */
             throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
        }
        return id;
    }

    /**
     * This method will insert in DB the current container object
     * and containing fields from object
     * </p>
     * @param  stmt PreparedStatement
     * @param  po PersistentObject Dwh_Settings
     * @param  sysUserID The user making the changes
     * @return long The ID
     * @exception Exception
     */
     @Override
     public long create(PreparedStatement stmt, Dwh_Settings po, long sysUserID) throws Exception {
        return createOrStore(stmt, (PersistentObject) po, sysUserID, true);
    }

    /**
     * This method will store in DB the current container object
     * and containing fields from object
     * </p>
     * @param  stmt PreparedStatement
     * @param  po PersistentObject Dwh_Settings
     * @param  sysUserID The user making the changes
     * @exception Exception
     */
     @Override
     public void store(PreparedStatement stmt, Dwh_Settings po, long sysUserID) throws Exception {
        createOrStore(stmt, (PersistentObject) po, sysUserID, false);
    }

    /*
     * Helper methods
     */

    /**
    * This method returns the SQL statement selecting all Dwh_Settings records.
    * Further conditions can be appended with " AND ".
    * </p>
    * @return String
    */
    private static String getSQLSelectAll() {
        return "select DWH_SETTINGS_ID, YEAR_START_DATE, NUMBER_OF_YEARS, FISCAL_TYPE, LANGUAGE_ID, LOADPIMSYN, SYSTEMUSER_ID, TIMESTAMP, PERIOD_TYPE,  SHORT_DATE_FORMAT, LONG_DATE_FORMAT, NLS_LANGUAGE, NLS_TERRITORY, FISCAL_WEEK_OFFSET, FISCAL_MONTH_OFFSET from DWH_SETTINGS where 0=0";
    }
    
    private static String getSQLSelectOneRecord() {
        return "select DWH_SETTINGS_ID, YEAR_START_DATE, NUMBER_OF_YEARS, FISCAL_TYPE, LANGUAGE_ID, LOADPIMSYN, SYSTEMUSER_ID, TIMESTAMP, PERIOD_TYPE,  SHORT_DATE_FORMAT, LONG_DATE_FORMAT, NLS_LANGUAGE, NLS_TERRITORY, FISCAL_WEEK_OFFSET, FISCAL_MONTH_OFFSET  from DWH_SETTINGS where DWH_SETTINGS_ID = ?";
    }
    
    private static String getSQLInsert() {
        return new StringBuilder("insert into DWH_SETTINGS (DWH_SETTINGS_ID, YEAR_START_DATE, NUMBER_OF_YEARS, FISCAL_TYPE, LANGUAGE_ID, LOADPIMSYN, SYSTEMUSER_ID, TIMESTAMP, PERIOD_TYPE,  SHORT_DATE_FORMAT, LONG_DATE_FORMAT, NLS_LANGUAGE, NLS_TERRITORY, FISCAL_WEEK_OFFSET, FISCAL_MONTH_OFFSET)  values ( ").append(getParams(15)).append(" )").toString();
    }

    private static String getSQLUpdate() {
        return "update DWH_SETTINGS set YEAR_START_DATE = ?, NUMBER_OF_YEARS= ?,  FISCAL_TYPE = ?, LANGUAGE_ID = ?, LOADPIMSYN = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, PERIOD_TYPE = ?,  SHORT_DATE_FORMAT = ?, LONG_DATE_FORMAT = ?, NLS_LANGUAGE = ?, NLS_TERRITORY = ?, FISCAL_WEEK_OFFSET = ?, FISCAL_MONTH_OFFSET = ? where DWH_SETTINGS_ID = ? ";
    }

    private static String getSQLDelete() {
        return "delete from DWH_SETTINGS where DWH_SETTINGS_ID = ? ";
    }

    private static String getLockAndGetUpdateInfo() {
        // The for update clause locks the row, so the stored user and timestamp can be read and
        // compared before a store.
        return "select SYSTEMUSER_ID, TIMESTAMP from DWH_SETTINGS where DWH_SETTINGS_ID = ? for update ";
    }
    
    /**
     * Overridden method to get a collection of possible Nls Language values
     * </p>
     * @param  nlsParameter The Nls parameter for which we want possible values
     * @return ArrayList The collection of possible values for the given parameter
     * @exception ServerArchipelException
     */
     @Override
     public ArrayList getNlsValue(String nlsParameter) throws ServerArchipelException {
		 Connection con = Transaction.getConnection();
		 PreparedStatement stmt = null;
		 ResultSet rs = null;
		 ArrayList al = null;
		 try {
		     // This view only exists on Oracle; an unknown parameter returns an empty list, not an
		     // error.
		     String sqlStatement = " select VALUE from V$NLS_VALID_VALUES where PARAMETER=? order by VALUE";
		     stmt = con.prepareStatement(sqlStatement);
		     stmt.setString(1, nlsParameter );
		     rs = stmt.executeQuery();
		     al = new ArrayList();
		     while (rs.next()) {
		    	 al.add(rs.getString(1));
		     }
		     return al;
		 }
		 catch (Exception e) {
		     ExceptionHandlerServer.handle(e);
		 }
		 finally {
		     DbUtils.close(rs, stmt);
		 }
		 return al;
	 }
     
     /**
      * Overridden method to get the current date using a certain format
      * </p>
      * @param  dateFormat The format to be used
      * @return String The current date, as string, formatted with the date format
      * @exception ServerArchipelException
      */
      @Override
      public String getDateCurrentFormat(String dateFormat) throws ServerArchipelException {
		 Connection con = Transaction.getConnection();
		 PreparedStatement stmt = null;
		 ResultSet rs = null;
		 try {
		     // trunc drops the time part, so the format is applied to today's date at midnight.
		     String sqlStatement = "select to_char(trunc(sysdate),?) from dual";
		     stmt = con.prepareStatement(sqlStatement);
		     stmt.setString(1, dateFormat );
		     rs = stmt.executeQuery();
		     if (rs.next()) {
		    	 return rs.getString(1);
		     }
		     else
		    	 return "INVALID";
		 }
		//ORA-01821: data invalida pentru formatul datei
		 catch(SQLException sqle){
			 // Every SQLException, including ORA-01821 for an invalid format, ends up as
			 // "INVALID"; the callers only see that sentinel string.
			 if (sqle.getErrorCode() == 1821) {
				 return "INVALID";
			 }
			 return "INVALID";
		 }
		 catch (Exception e) {
		     ExceptionHandlerServer.handle(e);
		 }
		 finally {
		     DbUtils.close(rs, stmt);
		 }
		 return "INVALID";
	 }
     
}
